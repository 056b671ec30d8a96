/*
 * A final ModelTags variant that changes only the servlet name it reports.
 */
package com.brilabex.webservices;

import com.brilabex.relationships.RelationshipTypes;

public final class DataTags extends ModelTags 
{
	public DataTags() 
	{
		super();
	}
	
	/**
	 * Returns this service's name
	 */
	@Override
	public String getServletName()
	{
		// Uses the DataTags constant's declared identifier as the name.
		return RelationshipTypes.BrilabexRelationshipTypes.DataTags.name();
	}

}
