/*
 * Inherits request handling from BaseService, naming the servlet after the NotificationContents
 * relationship type.
 */
package com.brilabex.webservices;

import com.brilabex.relationships.RelationshipTypes;

public final class NotificationContents extends BaseService {

	@Override
	public String getServletName() {
		return RelationshipTypes.BrilabexRelationshipTypes.NotificationContents.name();
	}
}
