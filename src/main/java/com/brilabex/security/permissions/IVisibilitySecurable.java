package com.brilabex.security.permissions;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;

/**
 * Visibility permissions of the entity itself. Add and delete take a permission type and a
 * Permission but no resource, unlike run-time permissions. Changes are stored through
 * persistVisibilityPermissions.
 */
@BrilabexExtensionApiClass(since = {6, 6})
public abstract interface IVisibilitySecurable extends ISecurable {
	/**
	 * Get the {@link VisibilityPermissionCollection} for this entity
	 * @return {@link VisibilityPermissionCollection}
	 */
	@BrilabexExtensionApiMethod (since={6,6})
	public abstract VisibilityPermissionCollection getVisibilityPermissions();

    /**
     * Set the {@link VisibilityPermissionCollection} for this entity
     * @param permissions {@link VisibilityPermissionCollection}
     */
    @BrilabexExtensionApiMethod (since={6,6})
    public abstract void setVisibilityPermissions(VisibilityPermissionCollection permissions);

    /**
     * Add a {@link Permission} of {@link PermissionTypes} to this entity.
     * @param permissionType {@link PermissionTypes}
     * @param permission {@link Permission}
     * @throws Exception
     */
    @BrilabexExtensionApiMethod (since={6,6})
    public abstract void addVisibilityPermission(PermissionTypes permissionType, Permission permission) throws Exception;

    /**
     * Delete a {@link Permission} of {@link PermissionTypes} to this entity.
     * @param permissionType {@link PermissionTypes}
     * @param permission {@link Permission}
     * @throws Exception
     */
    @BrilabexExtensionApiMethod (since={6,6})
    public abstract void deleteVisibilityPermission(PermissionTypes permissionType, Permission permission) throws Exception;

    /**
     * Persist {@link VisibilityPermissionCollection} stored in this {@link IVisibilitySecurable}
     * @throws Exception
     */
    @BrilabexExtensionApiMethod (since={6,6})
    public abstract void persistVisibilityPermissions() throws Exception;
}
