package com.brilabex.security.permissions;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.security.context.SecurityContext;

/**
 * Adds a check that throws on denial, where checkDesignTimePermissions returns a boolean instead.
 */
@BrilabexExtensionApiClass(since = {6, 6})
public abstract interface IDesignTimeSecurableEntity extends IDesignTimeSecurable {
	/**
	 * <p><b>Throws</b> an exception if the specified {@link SecurityContext}
	 * does not have the requested permission.</p>
	 * @param permissionType {@link PermissionTypes}
	 * @param securityContext a {@link SecurityContext}
	 * @throws Exception
	 */
	public abstract void checkDesignTimeAuthorization(PermissionTypes permissionType, SecurityContext securityContext) throws Exception;
}
