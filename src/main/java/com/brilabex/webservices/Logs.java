/*
 * Gives a BaseService subclass the name of the Logs relationship-type constant as its servlet
 * name.
 */
package com.brilabex.webservices;

import com.brilabex.relationships.RelationshipTypes;

public final class Logs extends BaseService {

	public String getServletName() {
		return RelationshipTypes.BrilabexRelationshipTypes.Logs.name();
	}
}
