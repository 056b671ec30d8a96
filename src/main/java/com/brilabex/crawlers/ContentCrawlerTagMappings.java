/*
 * Maps each source field name to a vocabulary name, taking one entry per row of a configuration
 * table.
 */
package com.brilabex.crawlers;

import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.collections.ValueCollection;

import java.util.HashMap;

public final class ContentCrawlerTagMappings  extends HashMap<String, ContentCrawlerTagMapping>
{
	private static final String SOURCEFIELD_FIELD = "sourceFieldName";
	private static final String VOCABULARYNAME_FIELD = "vocabularyName";

	void loadFromConfigurationTable(ConfigurationTable table)
	{
		for(ValueCollection values : table.getRows())
		{
			ContentCrawlerTagMapping mapping = new ContentCrawlerTagMapping();
			mapping.setSourceField(values.getStringValue(SOURCEFIELD_FIELD));
			mapping.setVocabularyName(values.getStringValue(VOCABULARYNAME_FIELD));
			// Loading adds to any existing entries rather than clearing them; a repeated source
			// name replaces its earlier mapping, so the last row wins.
			put(mapping.getSourceField(), mapping);
		}
	}
}
