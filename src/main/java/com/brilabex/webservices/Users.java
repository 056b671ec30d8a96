package com.brilabex.webservices;

import com.brilabex.relationships.RelationshipTypes;

/**
 * The base servlet for users. All functionality is in the BaseService.
 */
public final class Users extends BaseService {
	/**
	 * Returns the enum constant's name, so renaming the constant renames the servlet.
	 */
	@Override
	public String getServletName() {
		return RelationshipTypes.BrilabexRelationshipTypes.Users.name();
	}
}
