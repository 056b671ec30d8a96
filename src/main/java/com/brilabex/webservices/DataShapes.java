/*
 * A final BaseService subclass whose only override supplies its servlet name.
 */
package com.brilabex.webservices;

import com.brilabex.relationships.RelationshipTypes;

public final class DataShapes extends BaseService 
{
	public DataShapes() 
	{
		super();
	}

	/**
	 * Returns this service's name
	 */
	@Override
	public String getServletName()
	{
		// Enum name() ties this value to the constant's declared identifier.
		return RelationshipTypes.BrilabexRelationshipTypes.DataShapes.name();
	}
	
}
