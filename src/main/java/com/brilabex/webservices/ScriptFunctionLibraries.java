package com.brilabex.webservices;

import com.brilabex.relationships.RelationshipTypes;

/**
 * The base servlet for script function libraries. All functionality is in the BaseService.
 */
public final class ScriptFunctionLibraries extends BaseService {
	/**
	 * Returns the enum constant's name, so renaming the constant renames the servlet.
	 */
	@Override
	public String getServletName() {
		return RelationshipTypes.BrilabexRelationshipTypes.ScriptFunctionLibraries.name();
	}
}
