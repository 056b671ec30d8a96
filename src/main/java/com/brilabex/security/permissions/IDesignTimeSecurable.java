package com.brilabex.security.permissions;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.security.context.SecurityContext;

/**
 * Interface representing ISecurable functionality for DesignTime permissions
 *
 */
@BrilabexExtensionApiClass(since = {6, 6})
public abstract interface IDesignTimeSecurable extends ISecurable {
	/**
	 * Get the {@link DesignTimePermissionCollection} for this entity
	 * @return {@link DesignTimePermissionCollection}
	 */
	@BrilabexExtensionApiMethod (since={6,6})
	public abstract DesignTimePermissionCollection getDesignTimePermissions();

    /**
     * Set the {@link DesignTimePermissionCollection} for this entity
     * @param permissions {@link DesignTimePermissionCollection}
     */
    @BrilabexExtensionApiMethod (since={6,6})
    public abstract void setDesignTimePermissions(DesignTimePermissionCollection permissions);

    /**
     * Add a {@link Permission} of {@link PermissionTypes} to this entity.
     * @param permissionType {@link PermissionTypes}
     * @param permission {@link Permission}
     * @throws Exception
     */
    @BrilabexExtensionApiMethod (since={6,6})
    public abstract void addDesignTimePermission(PermissionTypes permissionType, Permission permission) throws Exception;

    /**
     * Delete a {@link Permission} of {@link PermissionTypes} to this entity.
     * @param permissionType {@link PermissionTypes}
     * @param permission {@link Permission}
     * @throws Exception
     */
    @BrilabexExtensionApiMethod (since={6,6})
    public abstract void deleteDesignTimePermission(PermissionTypes permissionType, Permission permission) throws Exception;

    /**
     * Persist {@link DesignTimePermissionCollection} stored in this {@link IDesignTimeSecurable}
     * @throws Exception
     */
    @BrilabexExtensionApiMethod (since={6,6})
    public abstract void persistDesignTimePermissions() throws Exception;

    /**
     * Check a given {@link SecurityContext} has the passed provided {@link PermissionTypes} for this {@link IDesignTimeSecurable}
     * @param permissionType {@link PermissionTypes}
     * @param context {@link SecurityContext}
     * @param isProgrammatic
     * @return whether the permission is granted
     * @throws Exception
     */
    public abstract boolean checkDesignTimePermissions(PermissionTypes permissionType, SecurityContext context, boolean isProgrammatic) throws Exception;
}
