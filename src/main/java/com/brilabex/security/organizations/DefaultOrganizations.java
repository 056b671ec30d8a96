/*
 * Holds the names of the built-in organizations as string constants, read through the static
 * fields because the private constructor blocks outside instances.
 */
package com.brilabex.security.organizations;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;

/**
 * Built-in system organizations
 *
 */
@BrilabexExtensionApiClass(since = {6,6}, canInstantiate = true)
public final class DefaultOrganizations {

	public static final String EVERYONE = "Everyone";
	
	public static final String DEVELOPMENT = "Development";
	
	public static final String COMPOSER = "Composer";
	
	private DefaultOrganizations() { 
		
	}
	

}
