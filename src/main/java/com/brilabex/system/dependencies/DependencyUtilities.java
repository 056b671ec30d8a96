/*
 * Static helpers that turn a dependency map into a set of live entities of one kind. Each method
 * reads the map's collection for one relationship type, resolves every reference and casts it to
 * the matching entity class. The four methods differ only in that type and class.
 */
package com.brilabex.system.dependencies;

import com.brilabex.datashape.DataShape;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.things.Thing;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.thingtemplates.ThingTemplate;

import java.util.HashSet;

public final class DependencyUtilities {

	private DependencyUtilities() {
	}

	/**
	 * Resolves each Thing reference with getReferenceDirect and keeps the non-null results.
	 * References that resolve to null are skipped, so the set can be smaller than the collection,
	 * or empty. Because the result is a HashSet, two references to the same Thing yield one
	 * element.
	 */
	public static HashSet<Thing> getDependentThings(EntityReferenceTypeMap dependencies) {
		HashSet<Thing> dependentEntities = new HashSet<>();
		for (EntityReference dependency : dependencies
				.getEntityCollection(RelationshipTypes.BrilabexRelationshipTypes.Thing)) {
			// The cast relies on the map filing only Thing entities under the Thing relationship
			// type; anything else fails here with ClassCastException.
			Thing entity = (Thing) dependency.getReferenceDirect();
			if (entity != null)
				dependentEntities.add(entity);
		}
		return dependentEntities;
	}

	/**
	 * Same pattern as getDependentThings, for DataShape references.
	 */
	public static HashSet<DataShape> getDependentDataShapes(EntityReferenceTypeMap dependencies) {
		HashSet<DataShape> dependentEntities = new HashSet<>();
		for (EntityReference dependency : dependencies
				.getEntityCollection(RelationshipTypes.BrilabexRelationshipTypes.DataShape)) {
			DataShape entity = (DataShape) dependency.getReferenceDirect();
			if (entity != null)
				dependentEntities.add(entity);
		}
		return dependentEntities;
	}

	/**
	 * Same pattern, for ThingShape references.
	 */
	public static HashSet<ThingShape> getDependentThingShapes(EntityReferenceTypeMap dependencies) {
		HashSet<ThingShape> dependentEntities = new HashSet<>();
		for (EntityReference dependency : dependencies
				.getEntityCollection(RelationshipTypes.BrilabexRelationshipTypes.ThingShape)) {
			ThingShape entity = (ThingShape) dependency.getReferenceDirect();
			if (entity != null)
				dependentEntities.add(entity);
		}
		return dependentEntities;
	}

	/**
	 * Same pattern, for ThingTemplate references.
	 */
	public static HashSet<ThingTemplate> getDependentThingTemplates(EntityReferenceTypeMap dependencies) {
		HashSet<ThingTemplate> dependentEntities = new HashSet<>();
		for (EntityReference dependency : dependencies
				.getEntityCollection(RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate)) {
			ThingTemplate entity = (ThingTemplate) dependency.getReferenceDirect();
			if (entity != null)
				dependentEntities.add(entity);
		}
		return dependentEntities;
	}
}
