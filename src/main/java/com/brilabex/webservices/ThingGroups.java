/*
 * Inherits request handling from BaseService, naming the servlet after the ThingGroups
 * relationship type.
 */
package com.brilabex.webservices;

import com.brilabex.relationships.RelationshipTypes;

public class ThingGroups extends BaseService {

	@Override
	public String getServletName() {
		return RelationshipTypes.BrilabexRelationshipTypes.ThingGroups.name();
	}
}
