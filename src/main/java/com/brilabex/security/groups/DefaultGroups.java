/*
 * Holds the names of the built-in groups as string constants; the private constructor stops
 * instances being made outside the class, so the names are only read through its static fields.
 */
package com.brilabex.security.groups;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;

/**
 * Built-in system groups
 * 
 */
@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate = true)
public final class DefaultGroups {

	public static final String ADMINISTRATORS = "Administrators";

	public static final String SECURITYADMINISTRATORS = "SecurityAdministrators";

	public static final String USERS = "Users";

	public static final String GUESTS = "Guests";

	public static final String DEVELOPERS = "Developers";

	public static final String DESIGNERS = "Designers";

	public static final String COMPOSERUSERS = "ComposerUsers";

	public static final String SOLUTIONCENTRALDEVELOPERS = "SolutionCentralDevelopers";

	public static final String AUDITORS = "Auditors";

	private DefaultGroups() {

	}

}
