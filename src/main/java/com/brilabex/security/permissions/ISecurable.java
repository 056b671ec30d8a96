package com.brilabex.security.permissions;

import com.brilabex.entities.EntityReference;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;

/**
 * Interface representing higher level ISecurable functionality.
 *
 */
@BrilabexExtensionApiClass(since = {6, 6})
public abstract interface ISecurable {
    // Root of every securable interface in this package. Identity and owner are therefore
    // available wherever an ISecurable is passed to a permission check.
    @BrilabexExtensionApiMethod(since = {6, 6})
	public abstract String getName();
    @BrilabexExtensionApiMethod(since = {6, 6})
    public abstract String getID();
    /**
     * Get the owner of this entity.
     * @return {@link EntityReference}
     */
    @BrilabexExtensionApiMethod (since={6,6})
    public abstract EntityReference getOwner();
    /**
     * Set the owner of this entity.
     * @param owner {@link EntityReference}
     * @throws Exception
     */
    public abstract void setOwner(EntityReference owner) throws Exception;
    /**
     * Is the specified {@link EntityReference} the owner of this entity?
     * @param owner {@link EntityReference}
     * @return {@link Boolean}
     */
    @BrilabexExtensionApiMethod(since = {6, 6})
    public abstract boolean isOwner(EntityReference owner);
}
