/*
 * Builds prefixed identifiers for SCIM users and groups from random UUIDs, and exposes each prefix
 * so callers can tell the two kinds of identifier apart.
 */
package com.brilabex.security.scim;

import java.util.UUID;

public class SCIMIdGenerator {
	public static String getUserPrefix() {
		return USER_PREFIX;
	}
	
	public static String getGroupPrefix() {
		return GROUP_PREFIX;
	}

	public static String generateUserSCIMId() {
		return USER_PREFIX + UUID.randomUUID().toString();
	}
	
	public static String generateGroupSCIMId() {
		return GROUP_PREFIX + UUID.randomUUID().toString();
	}

	private static final String USER_PREFIX = "USER:";
	private static final String GROUP_PREFIX = "GROUP:";
}
