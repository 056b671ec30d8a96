package com.brilabex.webservices;

import com.brilabex.relationships.RelationshipTypes;

/**
 * The base servlet for Model Tags. All functionality is in the BaseService.
 */
public class ModelTags extends BaseService {

	/**
	 * Returns the enum constant's name, so renaming the constant renames the servlet.
	 */
	@Override
	public String getServletName() {
		return RelationshipTypes.BrilabexRelationshipTypes.ModelTags.name();
	}


}
