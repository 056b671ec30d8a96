/*
 * Builds facets for search hits that are data items or data shapes. A data-shape hit resolves
 * through the data shape manager and adds a shape facet plus its model tags. Any other hit
 * resolves to its owning thing, whose template, description and tags feed the entity, type and
 * model-tag facets. Data hits also record their source and their own data tags. Two name sets
 * persist across addItem calls, so per-source and per-thing work runs once per instance, and
 * toInfoTable emits everything as one row.
 */
package com.brilabex.squeal.facets;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.datashape.DataShape;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.utils.ContributionUtilities;
import com.brilabex.interfaces.IData;
import com.brilabex.persistence.provider.IModelSearchProvider;
import com.brilabex.persistence.search.IDataElement;
import com.brilabex.persistence.search.IElement;
import com.brilabex.persistence.search.IModelElement;
import com.brilabex.persistence.search.MultiSearchProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.squeal.facets.containers.MultilevelFacetsCollection;
import com.brilabex.squeal.facets.containers.NamedFacetsCollection;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.things.Thing;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;

import java.util.HashSet;

public final class DataFacets extends BaseFacets {

	private MultilevelFacetsCollection dataTagFacets = new MultilevelFacetsCollection("dataTagFacets");
	private NamedFacetsCollection dataTypeFacets = new NamedFacetsCollection("dataTypeFacets", "");
	private MultilevelFacetsCollection dataEntityFacets = new MultilevelFacetsCollection("dataEntityFacets");
	private MultilevelFacetsCollection modelTagFacets = new MultilevelFacetsCollection("modelTagFacets");
	private MultilevelFacetsCollection sourceTagFacets = new MultilevelFacetsCollection("sourceTagFacets");
	private MultilevelFacetsCollection sourceFacets = new MultilevelFacetsCollection("sourceFacets");
	private NamedFacetsCollection dataShapeFacets = new NamedFacetsCollection("dataShapeFacets", "");
	
	private ThingManager thingManager = ThingManager.getInstance();
	private DataShapeManager dataShapeManager = DataShapeManager.getInstance();
	/**
	 * Source names already handled, including ones that could not be resolved, so each source is
	 * looked up at most once per instance.
	 */
	private HashSet<String> sourceNames = new HashSet<>();
	/**
	 * Names of things whose data shape has already been considered, so each thing offers its data
	 * shape to the facet once rather than once per data item.
	 */
	private HashSet<String> containerNames = new HashSet<>();
	
	public DataFacets() {
		super();
	}

	public String getName() {
		return "DataFacets";
	}
	
	public void addItem(final IElement element, final RelationshipTypes.BrilabexRelationshipTypes type) throws Exception {
		final Thing thingEntity;
		final String source;
		
		//Special case for data shape elements
		if (type==RelationshipTypes.BrilabexRelationshipTypes.DataShape) {
			String name = element.getName();
			DataShape dataShape = this.dataShapeManager.getEntityDirect(name);
			//Skip data shapes that can't be resolved
			if (dataShape==null) return; 
			
			// Reached only for resolved shapes; an unresolved one has already returned without
			// reaching super.addItem, so the base class never sees it.
			this.dataShapeFacets.addItem(dataShape.getName(), dataShape.getDescription());
			TagCollection modelTags = dataShape.getTags();
			if (modelTags!=null) addModelTagFacets(modelTags, this.modelTagFacets);
			
		} else {
			
			// Data elements name their owning thing, which is looked up by name; model elements
			// resolve directly to the thing itself.
			if (type.isData()) {
				String parentName = ((IDataElement)element).getParentName(type);
				thingEntity = this.thingManager.getEntity(parentName);
			}
			else {
				thingEntity = (Thing)((IModelElement)element).get();
			}
			
			//Skip elements whose thing can't be resolved
			if (thingEntity==null) return;
			
			Thing parentThing = thingEntity;
			
			//Get the model tags
			TagCollection modelTags = parentThing.getTags();
			if (modelTags!=null) addModelTagFacets(modelTags, this.modelTagFacets);
			
			//Get the thing's type
			String thingDescription = parentThing.getDescription();
			// The template name is passed as key and label to both the entity and type facets,
			// with the thing's name and description also added to the entity facet.
			String parentType = parentThing.getThingTemplateName();
			
			//Update the facets
			this.dataEntityFacets.addItem(parentType, parentType, thingEntity.getName(), thingDescription);
			this.dataTypeFacets.addItem(parentType,parentType);
			
			//Process data only processing
			if(type.isData()) {
				
				//Track the source
				source = ((IDataElement) element).getSource();
	
				// The set check comes before the lookup, so a source seen earlier, resolved or
				// not, skips both ContributionUtilities and the model search.
				if (source!=null && !this.sourceNames.contains(source)) {
					RootEntity sourceEntity = ContributionUtilities.findSource(source);
					
					if (sourceEntity!=null) {
						// The source's model node supplies its relationship type as the source
						// facet's group, e.g. a source whose node type is Thing is listed under
						// "Thing".
						IModelSearchProvider searchProvider = new MultiSearchProvider();
						IModelElement sourceNode = searchProvider.searchModel(sourceEntity.getID());
						RelationshipTypes.BrilabexRelationshipTypes sourceType = sourceNode.getType();
						this.sourceFacets.addItem(sourceType.name(), sourceType.name(), sourceEntity.getName(), sourceEntity.getDescription());
						
						//Process the tags on the source
						TagCollection sourceTags = sourceEntity.getTags();
						if (sourceTags!=null) addModelTagFacets(sourceTags, this.sourceTagFacets);
					}
	
					// Recorded even when findSource returned null, so an unresolvable source is
					// not retried.
					this.sourceNames.add(source);
				}
				
				//Process the tags on the element
				TagCollection dataTags = element.getTags();
				// Data tags come from the element itself, whereas the model tags above come from
				// its thing.
				if (dataTags!=null) addDataTagFacets(dataTags, this.dataTagFacets);
			}
			
			// Only the first element seen for each thing checks its data shape; later elements of
			// the same thing skip this block.
			if (!this.containerNames.contains(thingEntity.getName())) {
				//Process the data shape facets
				if (parentThing instanceof IData) {
					IData dataEntity = (IData)parentThing;
					if (dataEntity != null) {
						String dataShapeName = dataEntity.getDataShapeName();
						// Things that are IData but have no data shape name add no shape facet.
						if (StringUtilities.isNonEmpty(dataShapeName)) {
							this.dataShapeFacets.addItem(dataShapeName, dataShapeName);
						}
					}
				}
				
				this.containerNames.add(thingEntity.getName());
			}
		}
		
		super.addItem(element,type);
	}
	
	/**
	 * Emits one row holding the count from getCount() and each of the seven collections under its
	 * own name.
	 */
	public InfoTable toInfoTable() throws Exception {
		ValueCollection tables = new ValueCollection();
		tables.put("count", new IntegerPrimitive(getCount()));
		tables.put(this.dataTagFacets.getName(), new InfoTablePrimitive(this.dataTagFacets.toInfoTable()));
		tables.put(this.dataTypeFacets.getName(), new InfoTablePrimitive(this.dataTypeFacets.toInfoTable()));
		tables.put(this.dataEntityFacets.getName(), new InfoTablePrimitive(this.dataEntityFacets.toInfoTable()));
		tables.put(this.sourceFacets.getName(), new InfoTablePrimitive(this.sourceFacets.toInfoTable()));
		tables.put(this.modelTagFacets.getName(), new InfoTablePrimitive(this.modelTagFacets.toInfoTable()));
		tables.put(this.sourceTagFacets.getName(), new InfoTablePrimitive(this.sourceTagFacets.toInfoTable()));
		tables.put(this.dataShapeFacets.getName(), new InfoTablePrimitive(this.dataShapeFacets.toInfoTable()));
		
		InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape(getName());
		result.addRow(tables);
		
		return result;
	}
}
