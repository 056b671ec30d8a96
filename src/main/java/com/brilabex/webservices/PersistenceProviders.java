package com.brilabex.webservices;

import com.brilabex.relationships.RelationshipTypes;

/**
 * The base servlet for persistence providers. All functionality is in the BaseService.
 */
public final class PersistenceProviders extends BaseService {
	/**
	 * Returns the enum constant's name, so renaming the constant renames the servlet.
	 */
	@Override
	public String getServletName() {
		return RelationshipTypes.BrilabexRelationshipTypes.PersistenceProviders.name();
	}
}
