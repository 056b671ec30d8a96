/*
 * Contract for an entity whose instances carry visibility permissions. An implementer can read or
 * replace the whole VisibilityPermissionCollection, add or delete one permission of a given type,
 * and persist what is stored. Unlike the instance run-time methods, add and delete take no
 * resource string.
 */
package com.brilabex.security.permissions;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;

@BrilabexExtensionApiClass(since = {6, 6})
public abstract interface IInstanceVisibilitySecurable extends ISecurable {
	@BrilabexExtensionApiMethod (since={6,6})
	public abstract VisibilityPermissionCollection getInstanceVisibilityPermissions();

    @BrilabexExtensionApiMethod (since={6,6})
    public abstract void setInstanceVisibilityPermissions(VisibilityPermissionCollection permissions);

    @BrilabexExtensionApiMethod (since={6,6})
    public abstract void addInstanceVisibilityPermission(PermissionTypes permissionType, Permission permission) throws Exception;

    @BrilabexExtensionApiMethod (since={6,6})
    public abstract void deleteInstanceVisibilityPermission(PermissionTypes permissionType, Permission permission) throws Exception;

    @BrilabexExtensionApiMethod (since={6,6})
    public abstract void persistInstanceVisibilityPermissions() throws Exception;
}
