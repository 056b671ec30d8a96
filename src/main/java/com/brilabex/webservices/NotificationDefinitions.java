/*
 * Inherits request handling from BaseService, naming the servlet after the NotificationDefinitions
 * relationship type.
 */
package com.brilabex.webservices;

import com.brilabex.relationships.RelationshipTypes;

public final class NotificationDefinitions extends BaseService {

	@Override
	public String getServletName() {
		return RelationshipTypes.BrilabexRelationshipTypes.NotificationDefinitions.name();
	}
}
