package com.brilabex.webservices;

import com.brilabex.relationships.RelationshipTypes;

public final class DataAnalysisDefinitions extends BaseService
{
	/**
	 * Default constructor
	 */
	public DataAnalysisDefinitions(){}

	/**
	 * Returns the name of the servlet. For services, this should be the executable relationship type (<What>.<To>.<Name>)
	 */
	@Override
	public String getServletName()
	{
		// Unlike the status probes, this servlet is named after its relationship type.
		return RelationshipTypes.BrilabexRelationshipTypes.DataAnalysisDefinitions.name();
	}

}
