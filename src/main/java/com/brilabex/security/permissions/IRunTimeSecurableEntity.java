/*
 * A run-time securable that can also check authorization for a permission type and resource under
 * a SecurityContext, with a programmatic flag. It restates the run-time permission getter and
 * setter inherited from IRunTimeSecurable.
 */
package com.brilabex.security.permissions;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.security.context.SecurityContext;

@BrilabexExtensionApiClass(since = {6, 6})
public abstract interface IRunTimeSecurableEntity extends IRunTimeSecurable {
	
	abstract void checkRunTimeAuthorization(PermissionTypes permissionType,	String resource, SecurityContext securityContext, boolean i_bIsProgrammatic) throws Exception;
	
	@Override
	public abstract RunTimePermissionCollection getRunTimePermissions();

    @Override
    public abstract void setRunTimePermissions(RunTimePermissionCollection i_oPermissions);
}
