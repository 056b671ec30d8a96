/*
 * Loads a root-entity collection of a given relationship type from storage in three ways:
 * normally, for migration, or without its entities.
 */
package com.brilabex.persistence.provider;

import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.relationships.RelationshipTypes;

public interface IRootEntityCollectionModelProvider extends IModelProvider<RootEntityCollection> {
	RootEntityCollection fromStorage(RelationshipTypes.BrilabexRelationshipTypes type) throws Exception;
	RootEntityCollection fromStorageForMigration(RelationshipTypes.BrilabexRelationshipTypes type) throws Exception;
	RootEntityCollection fromStorageWithoutEntities(RelationshipTypes.BrilabexRelationshipTypes type) throws Exception;
}
