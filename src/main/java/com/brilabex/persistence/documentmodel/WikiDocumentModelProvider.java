/*
 * Provides wiki persistence through the root-entity document-model base, and answers the
 * collaboration interface's getAllEntities without consulting the type or migratePrePPBPasswords.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.collaboration.wikis.WikiThing;
import com.brilabex.entities.RootEntity;
import com.brilabex.persistence.provider.ICollaborationModelProvider;
import com.brilabex.relationships.RelationshipTypes;

import java.util.HashMap;
import java.util.Map;

public class WikiDocumentModelProvider extends RootEntityDocumentModelProvider<WikiThing> implements ICollaborationModelProvider<WikiThing> {
	public WikiDocumentModelProvider(IDocumentModelDriver driver) {
		super(driver);
	}
	
	@Override
	public Map<String, RootEntity> getAllEntities(RelationshipTypes.BrilabexRelationshipTypes type, boolean migratePrePPBPasswords)
	{ // always returns an empty map
		// A new map is built on each call, so callers can add to it without affecting later calls.
		return new  HashMap<String, RootEntity>();
	}
}
