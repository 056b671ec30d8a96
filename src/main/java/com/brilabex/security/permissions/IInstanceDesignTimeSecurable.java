package com.brilabex.security.permissions;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;

/**
 * Interface representing ISecurable functionality for InstanceDesignTime permissions
 *
 */
@BrilabexExtensionApiClass(since = {6, 6})
public abstract interface IInstanceDesignTimeSecurable extends ISecurable {
	/**
	 * Get the {@link DesignTimePermissionCollection} for this entity
	 * @return {@link DesignTimePermissionCollection}
	 */
	@BrilabexExtensionApiMethod (since={6,6})
	public abstract DesignTimePermissionCollection getInstanceDesignTimePermissions();

    /**
     * Set the {@link DesignTimePermissionCollection} for this entity
     * @param permissions {@link DesignTimePermissionCollection}
     */
    @BrilabexExtensionApiMethod (since={6,6})
    public abstract void setInstanceDesignTimePermissions(DesignTimePermissionCollection permissions);

    /**
     * Add a {@link Permission} of {@link PermissionTypes} to this entity.
     * @param permissionType {@link PermissionTypes}
     * @param permission {@link Permission}
     * @throws Exception
     */
    @BrilabexExtensionApiMethod (since={6,6})
    public abstract void addInstanceDesignTimePermission(PermissionTypes permissionType, Permission permission) throws Exception;

    /**
     * Delete a {@link Permission} of {@link PermissionTypes} to this entity.
     * @param permissionType {@link PermissionTypes}
     * @param permission {@link Permission}
     * @throws Exception
     */
    @BrilabexExtensionApiMethod (since={6,6})
    public abstract void deleteInstanceDesignTimePermission(PermissionTypes permissionType, Permission permission) throws Exception;

    /**
     * Persist {@link DesignTimePermissionCollection} stored in this {@link IInstanceDesignTimeSecurable}
     * @throws Exception
     */
    @BrilabexExtensionApiMethod (since={6,6})
    public abstract void persistInstanceDesignTimePermissions() throws Exception;
}
