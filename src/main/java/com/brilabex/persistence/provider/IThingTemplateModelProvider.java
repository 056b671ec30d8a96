package com.brilabex.persistence.provider;

import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.types.collections.ConfigurationTableCollection;

/**
 * Provides access to providers which handle CRUD for Thing Templates.
 * 
 * 
 */
public interface IThingTemplateModelProvider extends IRootEntityModelProvider<ThingTemplate> {

	/**
	 * Sets the value stream of a thing template
	 * 
	 * @param name
	 *            The ThingTemplat name
	 * @param streamName
	 *            The new value stream name
	 * @throws Exception
	 */
	public void setValueStream(String name, String streamName) throws Exception;

	/**
	 * Disassociate existing shared configuration tables and associate new
	 * Shared configuration table to thing template.
	 * 
	 * @param thingTemplateName
	 *            The Thing template which configuration table needs to be
	 *            associate.
	 * @param sharedConfigurationTables
	 *            The collection which needs to be associate.
	 * @throws Exception
	 */
	void setSharedConfigurationTables(String thingTemplateName,
			ConfigurationTableCollection sharedConfigurationTables) throws Exception;
}
