package com.brilabex.webservices;

import com.brilabex.relationships.RelationshipTypes;

/**
 * The base servlet for persistence provider packages. All functionality is in the BaseService.
 */
public final class PersistenceProviderPackages extends BaseService {
	/**
	 * Returns the enum constant's name, so renaming the constant renames the servlet.
	 */
	@Override
	public String getServletName() {
		return RelationshipTypes.BrilabexRelationshipTypes.PersistenceProviderPackages.name();
	}
}
