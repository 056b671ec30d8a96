/*
 * Gives a BaseService subclass the MediaEntities relationship-type constant's name as servlet
 * name, with an explicit empty constructor.
 */
package com.brilabex.webservices;

import com.brilabex.relationships.RelationshipTypes;

public final class MediaEntities extends BaseService {

	public MediaEntities() {
	}

	public String getServletName() {
		return RelationshipTypes.BrilabexRelationshipTypes.MediaEntities.name();
	}
}
