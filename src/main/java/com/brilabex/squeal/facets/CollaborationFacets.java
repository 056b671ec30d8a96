/*
 * Builds collaboration search facets from data elements. For each element, addItem records the
 * parent thing's entity type and name, the contributing source entity and its model tags, and the
 * element's own data tags, then counts the element through the base class. Results accumulate in
 * six named collections. toValueCollection packs the count and each collection's info table under
 * that collection's name, and toInfoTable wraps the result as one row of the CollaborationFacets
 * data shape.
 */
package com.brilabex.squeal.facets;

import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.utils.ContributionUtilities;
import com.brilabex.persistence.provider.ModelProviderUtilities;
import com.brilabex.persistence.search.IDataElement;
import com.brilabex.persistence.search.IElement;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.squeal.facets.containers.DateFacetsCollection;
import com.brilabex.squeal.facets.containers.MultilevelFacetsCollection;
import com.brilabex.squeal.facets.containers.NamedFacetsCollection;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.things.Thing;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;

public final class CollaborationFacets extends BaseFacets 
{
	private MultilevelFacetsCollection dataTagFacets = new MultilevelFacetsCollection("dataTagFacets");
	private NamedFacetsCollection dataTypeFacets = new NamedFacetsCollection("dataTypeFacets", "");
	private MultilevelFacetsCollection dataEntityFacets = new MultilevelFacetsCollection("dataEntityFacets");
	private MultilevelFacetsCollection sourceTagFacets = new MultilevelFacetsCollection("sourceTagFacets");
	private MultilevelFacetsCollection sourceFacets = new MultilevelFacetsCollection("sourceFacets");
	private DateFacetsCollection dateFacets = new DateFacetsCollection("dateFacets");
	
	/**
	 * Also used as the data shape name in toInfoTable.
	 */
	public String getName()
	{
		return "CollaborationFacets";
	}
	
	@Override
	public void addItem(IElement element, RelationshipTypes.BrilabexRelationshipTypes type) throws Exception
	{
		IDataElement dataElement;
		Thing thingEntity;
		String parentType;
		String source;
		RootEntity sourceEntity;
		RelationshipTypes.BrilabexRelationshipTypes sourceType;
		TagCollection tags;
		TagCollection sourceTags;
		
		// The cast throws ClassCastException for any element that is not an IDataElement, before
		// the count is raised.
		dataElement = (IDataElement) element;
		
		// The parent is looked up by the name the element reports for the given relationship type;
		// an unknown name yields no entity or type facet.
		thingEntity = ThingManager.getInstance().getEntity(dataElement.getParentName(type));
		if(thingEntity != null)
		{
			parentType = thingEntity.getEntityTypeAsString();
			
			// The entity type serves as both key and label, followed by the thing's name and
			// description; the same type also goes into the flat type facet.
			dataEntityFacets.addItem(parentType, parentType, thingEntity.getName(), thingEntity.getDescription());
			dataTypeFacets.addItem(parentType, parentType);
		}
		
		source = dataElement.getSource();
		if(source != null)
		{
			// A source that findSource cannot resolve adds no source facet and no source-tag
			// facets.
			sourceEntity = ContributionUtilities.findSource(source);
			if(sourceEntity != null)
			{
				sourceType = ModelProviderUtilities.getEntityModelProvider().getEntityType(sourceEntity.getID());
				// The enum name of the source's entity type is used as both key and label.
				sourceFacets.addItem(sourceType.name(), sourceType.name(), sourceEntity.getName(), sourceEntity.getDescription());
				
				sourceTags = sourceEntity.getTags();
				if(sourceTags != null)
				{
					// Source tags take the model tag path, while the element's own tags below take
					// the data tag path.
					addModelTagFacets(sourceTags, sourceTagFacets);
				}
			}
		}
		
		tags = element.getTags();
		if(tags != null)
		{
			addDataTagFacets(tags, dataTagFacets);
		}
		
		// Because counting comes last, an exception from any lookup above leaves the count
		// unchanged.
		super.addItem(element, type);
	}
	
	public ValueCollection toValueCollection() throws Exception
	{
		// Keys are "count" plus each collection's own name, for example "dataTagFacets".
		ValueCollection tables = new ValueCollection();
		
		tables.put("count", new IntegerPrimitive(this.getCount()));
		tables.put(dataTagFacets.getName(), new InfoTablePrimitive(dataTagFacets.toInfoTable()));
		tables.put(dataTypeFacets.getName(), new InfoTablePrimitive(dataTypeFacets.toInfoTable()));
		tables.put(dataEntityFacets.getName(), new InfoTablePrimitive(dataEntityFacets.toInfoTable()));
		tables.put(sourceTagFacets.getName(), new InfoTablePrimitive(sourceTagFacets.toInfoTable()));
		tables.put(sourceFacets.getName(), new InfoTablePrimitive(sourceFacets.toInfoTable()));
		tables.put(dateFacets.getName(), new InfoTablePrimitive(dateFacets.toInfoTable()));
		
		return tables;
	}

	public InfoTable toInfoTable() throws Exception 
	{
		InfoTable result;
		
		// Creates an empty table from the data shape named by getName, then fills it with a single
		// row.
		result = InfoTableInstanceFactory.createInfoTableFromDataShape(this.getName());
		// The value collection is rebuilt on each call, so the row reflects the facets added so
		// far.
		result.addRow(toValueCollection());
		return result;
	}
}
