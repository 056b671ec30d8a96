/*
 * Inherits request handling from BaseService, naming the servlet after the Projects relationship
 * type.
 */
package com.brilabex.webservices;

import com.brilabex.relationships.RelationshipTypes;

public final class Projects extends BaseService {

	@Override
	public String getServletName() {
		return RelationshipTypes.BrilabexRelationshipTypes.Projects.name();
	}
}
