/*
 * Declares tag access for an object: getTags returns a TagCollection and is marked as extension
 * API, while setTags accepts one.
 */
package com.brilabex.entities.interfaces;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.types.TagCollection;

@BrilabexExtensionApiClass(since = {6,6})
public interface ITaggableObject
{

    @BrilabexExtensionApiMethod(since = {6,6})
    TagCollection getTags();
    void setTags(TagCollection tags);
}
