/*
 * Collects facets over search hits of mixed relationship types. Each added element counts toward
 * its type's facet and feeds its tags into either the data-tag or the model-tag collection.
 * toInfoTable then packs the overall count and the three collections into a single row shaped by
 * the CommonFacets data shape.
 */
package com.brilabex.squeal.facets;

import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.persistence.search.IElement;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.squeal.facets.containers.MultilevelFacetsCollection;
import com.brilabex.squeal.facets.containers.NamedFacetsCollection;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;

public final class CommonFacets extends BaseFacets {

	private NamedFacetsCollection typeFacets = new NamedFacetsCollection("typeFacets", "");
	private MultilevelFacetsCollection dataTagFacets = new MultilevelFacetsCollection("dataTagFacets");
	private MultilevelFacetsCollection modelTagFacets = new MultilevelFacetsCollection("modelTagFacets");

	public CommonFacets() {
		super();
	}
	
	public String getName() {
		return "CommonFacets";
	}

	public void addItem(final IElement element, final RelationshipTypes.BrilabexRelationshipTypes type) throws Exception {
		final String typeName = type.name();
		typeFacets.addItem(typeName, typeName);
		
		final TagCollection tags = element.getTags();
		if (tags!=null) {			
			// Data and collaboration types carry data tags; every other type, e.g. a Thing, files
			// its tags as model tags.
			if (type.isData()||type.isCollaboration()) {
				addDataTagFacets(tags, dataTagFacets);
			}
			else {
				addModelTagFacets(tags, modelTagFacets);
			}
		}
		
		// Handed on to the base class for every element, tagged or not.
		super.addItem(element, type);
	}
	
	public InfoTable toInfoTable() throws Exception {
		ValueCollection tables = new ValueCollection();
		tables.put("count", new IntegerPrimitive(getCount()));
		// Each collection is stored under its own name, e.g. "typeFacets", as one column of the
		// single result row.
		tables.put(typeFacets.getName(), new InfoTablePrimitive(typeFacets.toInfoTable()));
		tables.put(modelTagFacets.getName(), new InfoTablePrimitive(modelTagFacets.toInfoTable()));
		tables.put(dataTagFacets.getName(), new InfoTablePrimitive(dataTagFacets.toInfoTable()));
		
		InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape(getName());
		result.addRow(tables);
		
		return result;
	}

}
