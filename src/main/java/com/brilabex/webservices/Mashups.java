/*
 * Gives a BaseService subclass the name of the Mashups relationship-type constant as its servlet
 * name.
 */
package com.brilabex.webservices;

import com.brilabex.relationships.RelationshipTypes;

public final class Mashups extends BaseService {

	public String getServletName() {
		return RelationshipTypes.BrilabexRelationshipTypes.Mashups.name();
	}
}
