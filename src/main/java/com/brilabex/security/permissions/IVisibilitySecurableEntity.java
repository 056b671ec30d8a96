package com.brilabex.security.permissions;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.security.context.SecurityContext;

@BrilabexExtensionApiClass(since = {6, 6})
public abstract interface IVisibilitySecurableEntity extends IVisibilitySecurable {
	// Kept for existing callers. New code should call the overload that states whether the call is
	// programmatic.
	@Deprecated
	/**
	 * Use {@link IVisibilitySecurableEntity#checkVisibilityAuthorization(PermissionTypes permissionType, SecurityContext securityContext, boolean i_bIsProgrammatic)}
	 */
	abstract void checkVisibilityAuthorization(PermissionTypes permissionType, SecurityContext securityContext) throws Exception;
	

	// Preferred overload; the caller states whether the call is programmatic.
	abstract void checkVisibilityAuthorization(PermissionTypes permissionType,	SecurityContext securityContext, boolean i_bIsProgrammatic) throws Exception;


	
	// Kept for existing callers; isVisible(boolean) is the preferred form.
	@Deprecated
	/**
	 * Use {@link IVisibilitySecurableEntity#isVisible(boolean i_bIsProgrammatic)}
	 */
	abstract boolean isVisible();
	/**
	 * Is this entity visible?
	 * @return {@link Boolean}
	 */
	abstract boolean isVisible(boolean i_bIsProgrammatic);

}
