package com.brilabex.security.permissions;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;

/**
 * Run-time permissions of the entity itself. Each add or delete names a resource string along with
 * the type, so one principal may hold separate permissions per resource under the same
 * PermissionTypes value.
 */
@BrilabexExtensionApiClass(since = {6, 6})
public abstract interface IRunTimeSecurable extends ISecurable {
	/**
	 * Get the {@link RunTimePermissionCollection} for this entity
	 * @return {@link RunTimePermissionCollection}
	 */
	@BrilabexExtensionApiMethod (since={6,6})
	public abstract RunTimePermissionCollection getRunTimePermissions();

    /**
     * Set the {@link RunTimePermissionCollection} for this entity
     * @param permissions {@link RunTimePermissionCollection}
     */
    @BrilabexExtensionApiMethod (since={6,6})
    public abstract void setRunTimePermissions(RunTimePermissionCollection permissions);

    /**
     * Add a {@link Permission} of {@link PermissionTypes} to this entity.
     * @param permissionType {@link PermissionTypes}
     * @param resource {@link String} specifies what instances(resources) the permissions is used for
     * @param permission {@link Permission}
     * @throws Exception
     */
    @BrilabexExtensionApiMethod (since={6,6})
    public abstract void addRunTimePermission(PermissionTypes permissionType, String resource, Permission permission) throws Exception;

    /**
     * Delete a {@link Permission} of {@link PermissionTypes} to this entity.
     * @param permissionType {@link PermissionTypes}
     * @param resource {@link String} specifies what instances(resources) the permissions is used for
     * @param permission {@link Permission}
     * @throws Exception
     */
    @BrilabexExtensionApiMethod (since={6,6})
    public abstract void deleteRunTimePermission(PermissionTypes permissionType, String resource, Permission permission) throws Exception;

    /**
     * Persist {@link RunTimePermissionCollection} stored in this {@link IRunTimeSecurable}
     * @throws Exception
     */
    @BrilabexExtensionApiMethod (since={6,6})
    public abstract void persistRunTimePermissions() throws Exception;
}
