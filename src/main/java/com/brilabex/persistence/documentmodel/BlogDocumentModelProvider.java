/*
 * Provides document-model persistence for BlogThing by reusing the root-entity document provider
 * and meeting the collaboration provider contract, while bulk listing returns nothing.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.collaboration.blogs.BlogThing;
import com.brilabex.entities.RootEntity;
import com.brilabex.persistence.provider.ICollaborationModelProvider;
import com.brilabex.relationships.RelationshipTypes;

import java.util.HashMap;
import java.util.Map;

/**
 * Contains functionality to support reading and writing of the BlogThing 
 */
public class BlogDocumentModelProvider extends RootEntityDocumentModelProvider<BlogThing> 
	implements ICollaborationModelProvider<BlogThing>
{

	public BlogDocumentModelProvider(IDocumentModelDriver driver) {
		super(driver);
	}

	@Override
	public Map<String, RootEntity> getAllEntities(RelationshipTypes.BrilabexRelationshipTypes entityType, boolean migratePrePPBPasswords) {
		// Returns a new empty map on every call, whatever entityType or migratePrePPBPasswords is
		// passed, so callers listing blog entities always get none.
		return new HashMap<String, RootEntity>();
	}
	
}
