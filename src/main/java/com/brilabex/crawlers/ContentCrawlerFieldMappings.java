/*
 * Maps each source field name to its destination field name, taking one entry per row of a
 * configuration table.
 */
package com.brilabex.crawlers;

import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.collections.ValueCollection;

import java.util.HashMap;

public final class ContentCrawlerFieldMappings  extends HashMap<String, ContentCrawlerFieldMapping>
{
	private static final String SOURCEFIELD_FIELD = "sourceFieldName";
	private static final String DESTINATIONFIELD_FIELD = "destinationFieldName";

	void loadFromConfigurationTable(ConfigurationTable table)
	{
		for(ValueCollection values : table.getRows())
		{
			ContentCrawlerFieldMapping mapping = new ContentCrawlerFieldMapping();
			mapping.setSourceField(values.getStringValue(SOURCEFIELD_FIELD));
			mapping.setDestinationField(values.getStringValue(DESTINATIONFIELD_FIELD));
			// Rows are added without clearing earlier entries; a repeated source name replaces its
			// earlier mapping, so the last row wins.
			put(mapping.getSourceField(), mapping);
		}
	}
}
