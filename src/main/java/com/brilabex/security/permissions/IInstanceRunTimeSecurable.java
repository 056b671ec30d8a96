package com.brilabex.security.permissions;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;

/**
 * Run-time permissions kept on an entity for its instances. Unlike the instance design-time and
 * visibility variants, add and delete take a resource string. The same principal can therefore
 * hold different permissions for different resources under one permission type.
 */
@BrilabexExtensionApiClass(since = {6, 6})
public abstract interface IInstanceRunTimeSecurable extends ISecurable {
	/**
	 * Get the {@link RunTimePermissionCollection} for this entity
	 * @return {@link RunTimePermissionCollection}
	 */
	@BrilabexExtensionApiMethod (since={6,6})
	public abstract RunTimePermissionCollection getInstanceRunTimePermissions();

    /**
     * Set the {@link RunTimePermissionCollection} for this entity
     * @param permissions {@link RunTimePermissionCollection}
     */
    @BrilabexExtensionApiMethod (since={6,6})
    public abstract void setInstanceRunTimePermissions(RunTimePermissionCollection permissions);

    /**
     * Add a {@link Permission} of {@link PermissionTypes} to this entity.
     * @param permissionType {@link PermissionTypes}
     * @param resource {@link String} specifies what instances(resources) the permissions is used for
     * @param permission {@link Permission}
     * @throws Exception
     */
    @BrilabexExtensionApiMethod (since={6,6})
    public abstract void addInstanceRunTimePermission(PermissionTypes permissionType, String resource, Permission permission) throws Exception;

    /**
     * Delete a {@link Permission} of {@link PermissionTypes} to this entity.
     * @param permissionType {@link PermissionTypes}
     * @param resource {@link String} specifies what instances(resources) the permissions is used for
     * @param permission {@link Permission}
     * @throws Exception
     */
    @BrilabexExtensionApiMethod (since={6,6})
    public abstract void deleteInstanceRunTimePermission(PermissionTypes permissionType, String resource, Permission permission) throws Exception;

    /**
     * Persist {@link RunTimePermissionCollection} stored in this {@link IInstanceRunTimeSecurable}
     * @throws Exception
     */
    @BrilabexExtensionApiMethod (since={6,6})
    public abstract void persistInstanceRunTimePermissions() throws Exception;
}
