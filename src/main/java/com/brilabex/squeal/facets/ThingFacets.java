/*
 * Builds facets for thing-related search hits. Every hit counts toward its relationship type.
 * Thing-shape and thing-template hits are listed without raising their counts, while thing hits
 * add their template, every implemented shape and each network row as counted facets. Tags from
 * all hits feed the model-tag facet. toInfoTable then emits these collections plus a facet table
 * derived from the property value shape, which callers may replace beforehand with
 * setPropertyValueShape.
 */
package com.brilabex.squeal.facets;

import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityReference;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.persistence.search.IElement;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.squeal.facets.containers.MultilevelFacetsCollection;
import com.brilabex.squeal.facets.containers.NamedFacetsCollection;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.managers.ThingShapeManager;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.things.Thing;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;

public final class ThingFacets extends BaseFacets {

	private NamedFacetsCollection typeFacets = new NamedFacetsCollection("typeFacets", "");
	private NamedFacetsCollection thingShapeFacets = new NamedFacetsCollection("thingShapeFacets", "");
	private NamedFacetsCollection thingTemplateFacets = new NamedFacetsCollection("thingTemplateFacets", "");
	private MultilevelFacetsCollection modelTagFacets = new MultilevelFacetsCollection("modelTagFacets");
	private NamedFacetsCollection networkFacets = new NamedFacetsCollection("networkFacets", "");
	/**
	 * Starts as an empty definition, so without setPropertyValueShape the property value facets
	 * come from an empty shape.
	 */
	private DataShapeDefinition propertyValueShape = new DataShapeDefinition();
	
	private ThingManager thingManager = ThingManager.getInstance();
	private ThingShapeManager thingShapeManager = ThingShapeManager.getInstance();
	private ThingTemplateManager thingTemplateManager = ThingTemplateManager.getInstance();
	
	public ThingFacets() {
		super();
	}
	
	public String getName() {
		return "ThingFacets";
	}
	
	/**
	 * Returns the live collection, not a copy, so callers see and can change the facets
	 * toInfoTable will emit.
	 */
	public NamedFacetsCollection getThingShapeFacets() {
		return this.thingShapeFacets;
	}
	
	public NamedFacetsCollection getThingTemplateFacets() {
		return thingTemplateFacets;
	}

	/**
	 * Takes effect only if called before toInfoTable, since the shape is read only there.
	 */
	public void setPropertyValueShape(DataShapeDefinition dataShape) {
		this.propertyValueShape = dataShape;
	}
	
	public void addItem(final IElement element, final RelationshipTypes.BrilabexRelationshipTypes type) throws Exception {
		
		//Track the type
		String typeName = type.name();
		this.typeFacets.addItem(typeName, typeName);
		
		//A directly matched thing shape is listed as a facet, but its count is not raised
		if (type == RelationshipTypes.BrilabexRelationshipTypes.ThingShape) {
			ThingShape thingShape = this.thingShapeManager.getEntity(element.getName());
			if (thingShape!=null) {
				// The two decrements below undo the count that addItem adds for this name and for
				// the collection's total. For example, a shape facet already at 3 stays at 3,
				// while a first-time shape appears with a count of 0.
				this.thingShapeFacets.addItem(thingShape.getName(), thingShape.getDescription());
				//Decrement the count by one
				this.thingShapeFacets.getFacet(thingShape.getName()).decrementCount();
				//Decrement the total facets count by one
				this.thingShapeFacets.decrementCount();
			}
		}
		
		//A directly matched thing template is listed as a facet, but its count is not raised
		if (type == RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate) {
			ThingTemplate thingTemplate = this.thingTemplateManager.getEntity(element.getName());
			if (thingTemplate!=null) {
				this.thingTemplateFacets.addItem(thingTemplate.getName(), thingTemplate.getDescription());
				//Decrement the count by one
				this.thingTemplateFacets.getFacet(thingTemplate.getName()).decrementCount();
				//Decrement the total facets count by one
				this.thingTemplateFacets.decrementCount();
			}
		}
		
		if (type == RelationshipTypes.BrilabexRelationshipTypes.Thing) {
			Thing thing = this.thingManager.getEntity(element.getName());
			if (thing!=null) {				
				//Track the thing template - this is a matched thing so increment the count
				ThingTemplate thingTemplate = thing.getThingTemplate();				
				// Unlike the direct template hit above, this call keeps its count, so a template's
				// count tallies the matched things that use it.
				this.thingTemplateFacets.addItem(thingTemplate.getName(), thingTemplate.getDescription());			
								
				//Track the thing shapes that are implemented - these are all matches so increment the count.
				for (EntityReference implementedThingShape : thing.getAllImplementedThingShapes()) {
					// References are read directly, and those that don't resolve are skipped.
					ThingShape thingShape = (ThingShape)implementedThingShape.getReferenceDirect();
					if (thingShape!=null) {
						this.thingShapeFacets.addItem(thingShape.getName(), thingShape.getDescription());
					}
				}
				
				//Track the type of network for the model
				InfoTable networks = thing.GetNetworks();
				// Each network row supplies its "name" as the facet key and its "description" as
				// the label; a thing with no network rows adds nothing here.
				for (ValueCollection networkInfo : networks.getRows()) {
					networkFacets.addItem(networkInfo.getPrimitive("name").getStringValue(), networkInfo.getPrimitive("description").getStringValue());
				}				
			}
		}
		
		//Update the tags
		TagCollection tags = element.getTags();
		// Tags are taken from every hit, whatever its type.
		if (tags!=null) {			
			addModelTagFacets(tags, this.modelTagFacets);
		}
		
		super.addItem(element,type);
	}
	
	public InfoTable toInfoTable() throws Exception {
		ValueCollection tables = new ValueCollection();
		// The property value shape is turned into a table and then into a facet table, rebuilt on
		// each call from whatever shape is set at that time.
		InfoTable propertyValueFacets = InfoTableInstanceFactory.convertToFacetTable(InfoTableInstanceFactory.createInfoTableFromDataShape(this.propertyValueShape));
		tables.put("count", new IntegerPrimitive(getCount()));
		tables.put(this.typeFacets.getName(), new InfoTablePrimitive(this.typeFacets.toInfoTable()));
		tables.put(this.thingShapeFacets.getName(), new InfoTablePrimitive(this.thingShapeFacets.toInfoTable()));
		tables.put(this.thingTemplateFacets.getName(), new InfoTablePrimitive(this.thingTemplateFacets.toInfoTable()));
		tables.put(this.modelTagFacets.getName(), new InfoTablePrimitive(this.modelTagFacets.toInfoTable()));
		tables.put(this.networkFacets.getName(), new InfoTablePrimitive(this.networkFacets.toInfoTable()));
		tables.put("propertyValueFacets",  new InfoTablePrimitive(propertyValueFacets));
		
		InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape(getName());
		result.addRow(tables);
		
		return result;
	}
}
