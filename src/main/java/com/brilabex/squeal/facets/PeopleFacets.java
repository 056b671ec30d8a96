/*
 * Builds facets for user search hits: each hit only adds its tags to the model-tag facet before
 * the base class handles it. toInfoTable adds the count, the tag facets and a facet table derived
 * from the user data shape as one row.
 */
package com.brilabex.squeal.facets;

import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.persistence.search.IElement;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.users.User;
import com.brilabex.squeal.facets.containers.MultilevelFacetsCollection;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;

public final class PeopleFacets extends BaseFacets {
	
	private MultilevelFacetsCollection modelTagFacets = new MultilevelFacetsCollection("modelTagFacets");
	
	public PeopleFacets() {
		super();
	}
	
	public String getName() {
		return "PeopleFacets";
	}
	
	public void addItem(final IElement element, final RelationshipTypes.BrilabexRelationshipTypes type) throws Exception {
		TagCollection tags = element.getTags();
		if (tags!=null) {			
			addModelTagFacets(tags, this.modelTagFacets);
		}
		
		super.addItem(element,type);
	}

	public InfoTable toInfoTable() throws Exception {
		ValueCollection tables = new ValueCollection();
		// Derived from User.getUserDataShape() on every call, so this table doesn't depend on the
		// hits added.
		InfoTable extensionFacets = InfoTableInstanceFactory.convertToFacetTable(User.getUserDataShape());
		tables.put("count", new IntegerPrimitive(getCount()));
		tables.put(this.modelTagFacets.getName(), new InfoTablePrimitive(this.modelTagFacets.toInfoTable()));
		tables.put("extensionFacets", new InfoTablePrimitive(extensionFacets));
		
		// The row goes into a table built from the data shape named "PeopleFacets".
		InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape(getName());
		result.addRow(tables);
		
		return result;		
	}

}
