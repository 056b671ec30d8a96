/*
 * Declares a read-write entity version property for entities whose version is tracked.
 */
package com.brilabex.interfaces;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.platform.common.EntityVersion;

@BrilabexExtensionApiClass(since={6,6})
public interface IVersionedEntity {
    public void setEntityVersion(EntityVersion version);
    public EntityVersion getEntityVersion();
}
