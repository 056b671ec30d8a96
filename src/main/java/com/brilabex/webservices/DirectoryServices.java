/*
 * A final BaseService subclass that overrides nothing except the servlet name it reports.
 */
package com.brilabex.webservices;

import com.brilabex.relationships.RelationshipTypes;

public final class DirectoryServices extends BaseService
{
	public DirectoryServices()
	{
		super();
	}
	
	/**
	 * Returns this service's name
	 */
	@Override
	public String getServletName()
	{
		// Renaming the DirectoryServices constant changes this name.
		return RelationshipTypes.BrilabexRelationshipTypes.DirectoryServices.name();
	}
	
}
