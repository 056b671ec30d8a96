/*
 * Adds an identifier pair, hasID and getID, to the named-object contract; it is the base that
 * several provider interfaces in this package extend.
 */
package com.brilabex.entities.interfaces;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.types.INamedObject;

@BrilabexExtensionApiClass(since = {6,6})
public interface IPersistable extends INamedObject
{
    @BrilabexExtensionApiMethod(since = {6,6})
    boolean hasID();

    @BrilabexExtensionApiMethod(since = {6,6})
    String getID();
}
