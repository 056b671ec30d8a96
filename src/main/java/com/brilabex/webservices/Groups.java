/*
 * Servlet named after the Groups relationship type; everything else it inherits from BaseService.
 */
package com.brilabex.webservices;

import com.brilabex.relationships.RelationshipTypes;

public final class Groups extends BaseService{
	
	/** Servlet name */
	@Override
	public String getServletName(){
		return RelationshipTypes.BrilabexRelationshipTypes.Groups.name();
	}
}
