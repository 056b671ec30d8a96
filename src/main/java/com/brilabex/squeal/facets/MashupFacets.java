/*
 * Builds facets for mashup search hits. Each hit is looked up by name as a mashup. The thing
 * shapes, thing templates and things it references are resolved through their managers and counted
 * in separate named facets. The hit's tags feed the model-tag facet. toInfoTable combines the
 * count and the four collections into one row shaped by the MashupFacets data shape.
 */
package com.brilabex.squeal.facets;

import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.persistence.search.IElement;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.squeal.facets.containers.MultilevelFacetsCollection;
import com.brilabex.squeal.facets.containers.NamedFacetsCollection;
import com.brilabex.system.managers.MashupManager;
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
import com.brilabex.ux.mashups.Mashup;

public final class MashupFacets extends BaseFacets {

	private NamedFacetsCollection thingFacets = new NamedFacetsCollection("thingFacets", "");
	private NamedFacetsCollection thingShapeFacets = new NamedFacetsCollection("thingShapeFacets", "");
	private NamedFacetsCollection thingTemplateFacets = new NamedFacetsCollection("thingTemplateFacets", "");
	private MultilevelFacetsCollection modelTagFacets = new MultilevelFacetsCollection("modelTagFacets");
	
	/**
	 * Managers are fetched once when the instance is created and reused by every addItem call.
	 */
	private MashupManager mashupManager = MashupManager.getInstance();
	private ThingManager thingManager = ThingManager.getInstance();
	private ThingShapeManager thingShapeManager = ThingShapeManager.getInstance();
	private ThingTemplateManager thingTemplateManager = ThingTemplateManager.getInstance();
	
	public MashupFacets() {
		super();
	}

	public String getName() {
		return "MashupFacets";
	}
	
	public void addItem(final IElement element, final RelationshipTypes.BrilabexRelationshipTypes type) throws Exception {
		Mashup mashup = mashupManager.getEntity(element.getName());
		// A name with no mashup contributes no related-entity facets, but its tags and the
		// base-class call below still apply.
		if (mashup!=null) {
			EntityReferenceCollection relatedThingShapes = mashup.getRelatedThingShapes();
			// Each reference is resolved by name, and references the manager can't find are
			// skipped, so the facet only lists shapes that resolve.
			for (EntityReference thingShapeName : relatedThingShapes) {
				ThingShape thingShape = this.thingShapeManager.getEntity(thingShapeName.getName());
				if (thingShape!=null)
					this.thingShapeFacets.addItem(thingShape.getName(), thingShape.getDescription());
			}
			
			EntityReferenceCollection relatedThingTemplates = mashup.getRelatedThingTemplates();
			for (EntityReference thingTemplateName: relatedThingTemplates) {
				ThingTemplate thingTemplate = this.thingTemplateManager.getEntity(thingTemplateName.getName());
				if (thingTemplate!=null)
					this.thingTemplateFacets.addItem(thingTemplate.getName(), thingTemplate.getDescription());
			}
			
			EntityReferenceCollection relatedThings = mashup.getRelatedThings();
			// Same pattern as the shapes and templates above; a thing referenced by several hits
			// is passed to addItem once for each hit that references it.
			for (EntityReference thingName: relatedThings) {
				Thing thing = this.thingManager.getEntity(thingName.getName());
				if (thing!=null)
					this.thingFacets.addItem(thing.getName(), thing.getDescription());
			}
		}
		
		// Tags are read from the search element rather than the resolved mashup, so they apply
		// even when the lookup failed.
		TagCollection tags = element.getTags();
		if (tags!=null) {			
			addModelTagFacets(tags, this.modelTagFacets);
		}
		
		super.addItem(element,type);
	}
	
	public InfoTable toInfoTable() throws Exception {
		ValueCollection tables = new ValueCollection();
		tables.put("count", new IntegerPrimitive(getCount()));
		// Columns are keyed by each collection's name, e.g. "thingFacets", next to the "count"
		// from getCount().
		tables.put(this.thingFacets.getName(), new InfoTablePrimitive(this.thingFacets.toInfoTable()));
		tables.put(this.thingTemplateFacets.getName(), new InfoTablePrimitive(this.thingTemplateFacets.toInfoTable()));
		tables.put(this.thingShapeFacets.getName(), new InfoTablePrimitive(this.thingShapeFacets.toInfoTable()));
		tables.put(this.modelTagFacets.getName(), new InfoTablePrimitive(this.modelTagFacets.toInfoTable()));
		
		InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape(getName());
		result.addRow(tables);
		
		return result;
	}

}
