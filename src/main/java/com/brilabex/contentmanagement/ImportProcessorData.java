/*
 * Holds the working state of one import: the entity collections kept as original and as system
 * entities, the names added and updated per collection type, saved property values, dependency
 * sets and a cache of entities' original permissions. All fields are public and filled by the
 * import code. The constructor only seeds an empty set or collection for every collection type the
 * entity manager lists, and copyPermissionDataToCache records copies of an entity's permissions.
 */
package com.brilabex.contentmanagement;

import com.brilabex.datashape.DataShape;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.permissions.AuthorizationCache;
import com.brilabex.security.permissions.IInstanceDesignTimeSecurable;
import com.brilabex.security.permissions.IInstanceRunTimeSecurable;
import com.brilabex.security.permissions.IInstanceVisibilitySecurable;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.things.Thing;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.types.primitives.structs.VTQ;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class ImportProcessorData 
{
	public ImportedEntityCollection	originalEntityCollections = new ImportedEntityCollection();
	public ImportedEntityCollection systemEntityCollections = new ImportedEntityCollection();
	/**
	 * Names of entities added during the import, keyed by collection type.
	 */
	public HashMap<RelationshipTypes.BrilabexRelationshipTypes, HashSet<String>> addedEntityCollections = new HashMap<RelationshipTypes.BrilabexRelationshipTypes, HashSet<String>>();
	
	/**
	 * Names of entities updated during the import, keyed by collection type.
	 */
	public HashMap<RelationshipTypes.BrilabexRelationshipTypes, HashSet<String>> updatedEntityCollections = new HashMap<RelationshipTypes.BrilabexRelationshipTypes, HashSet<String>>();
	public HashMap<String, Map<String, VTQ>> savedThingPropertyValues = new HashMap<String, Map<String, VTQ>>();
	public HashMap<String, Map<String, VTQ>> savedThingPersistentPropertyValues = new HashMap<String, Map<String, VTQ>>();
	public EntityReferenceTypeMap dependencies = new EntityReferenceTypeMap();
	public HashSet<DataShape> dependentDataShapes = new HashSet<DataShape>();
	public HashSet<ThingShape> dependentThingShapes = new HashSet<ThingShape>();
	public HashSet<ThingTemplate> dependentThingTemplates = new HashSet<ThingTemplate>();	
	public HashSet<Thing> dependentThings = new HashSet<Thing>();
	public AuthorizationCache originalPermissions = new AuthorizationCache();

	/**
	 * Because every collection type from getOrderedManagers gets an entry here, lookups by any
	 * managed type find an empty set or collection rather than null.
	 */
	public ImportProcessorData() {
		//initialize the entity collections
		for (final BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
			updatedEntityCollections.put(manager.getCollectionType(), new HashSet<String>());
			addedEntityCollections.put(manager.getCollectionType(), new HashSet<String>());
			originalEntityCollections.put(manager.getCollectionType(), new RootEntityCollection(manager.getCollectionType()));
        	systemEntityCollections.put(manager.getCollectionType(), new RootEntityCollection(manager.getCollectionType()));
		}
	}

	/**
	 * Stores copies made with clone(), so later edits to the entity's permission objects do not
	 * reach the cache; the flag passed is false for the three entity-level sets and true for the
	 * instance-level ones.
	 */
	public void copyPermissionDataToCache(RootEntity entity) {
		EntityReference entityReference = entity.getEntityReference();

		// copy permission data from entity to original permissions AuthorizationCache.
		originalPermissions.setPermissionsForEntity(entityReference, false, entity.getDesignTimePermissions().clone());
		originalPermissions.setPermissionsForEntity(entityReference, false, entity.getRunTimePermissions().clone());
		originalPermissions.setPermissionsForEntity(entityReference, false, entity.getVisibilityPermissions().clone());

		// Instance-level permissions are copied only for entities that implement the matching
		// securable interface.
		if(entity instanceof IInstanceRunTimeSecurable)
			originalPermissions.setPermissionsForEntity(entityReference, true, ((IInstanceRunTimeSecurable) entity).getInstanceRunTimePermissions().clone());
		if(entity instanceof IInstanceDesignTimeSecurable)
			originalPermissions.setPermissionsForEntity(entityReference, true, ((IInstanceDesignTimeSecurable) entity).getInstanceDesignTimePermissions().clone());
		if(entity instanceof IInstanceVisibilitySecurable)
			originalPermissions.setPermissionsForEntity(entityReference, true, ((IInstanceVisibilitySecurable) entity).getInstanceVisibilityPermissions().clone());
	}
}
