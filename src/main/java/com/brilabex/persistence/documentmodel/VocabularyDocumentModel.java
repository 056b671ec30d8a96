package com.brilabex.persistence.documentmodel;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.EntityDescriptor;
import com.brilabex.entities.RootEntity;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.TagCollection;
import com.brilabex.types.TagLink;
import com.brilabex.vocabularies.Vocabulary;
import com.brilabex.vocabularies.VocabularyTerm;
import com.brilabex.vocabularies.VocabularyTermCollection;

import java.util.List;

/**
 * Stores a Vocabulary's root attributes, dynamic flag and class name. It also keeps the
 * vocabulary's terms, and the tags that reference it, in step with the driver.
 */
public abstract class VocabularyDocumentModel extends DocumentModel 
{
	public VocabularyDocumentModel(String id, Class<? extends RootEntity> entityClass) throws Exception
	{
		super(id,entityClass);
	}
	
	public VocabularyDocumentModel(String id, RootEntity obj)
	{
		super(id,obj);
	}
	
	public abstract String getClassName();
	
	@Override
	public DocumentModel buildModel(EntityValueCollection propertyMap, boolean buildModel) throws Exception 
	{
		super.buildModel(propertyMap, buildModel);
		setBuildModelInitialized(buildModel);
		
		Vocabulary vocabulary = (Vocabulary)getEntity();
		vocabulary.setID(_id);
		
		readRootEntityProperties(propertyMap,vocabulary);
		if(propertyMap.containsKey("isDynamic"))
			vocabulary.setDynamic((Boolean)propertyMap.getValue("isDynamic"));
		
		if (propertyMap.containsKey("className")) {
			vocabulary.setClassName(propertyMap.getStringValue("className"));
		}
		
		return this;
	}
	
	@Override
	public DocumentModel readEntity() throws Exception 
	{
		return buildModel(getValueCollection(),false);
	}
	
	@Override
	public DocumentModel writeEntity() throws Exception 
	{
		writeRootEntity();
		Vocabulary vocabulary = (Vocabulary)getEntity();
		_propMap.add("isDynamic", vocabulary.isDynamic());
		// Records the runtime class of this document model, not of the vocabulary. buildModel
		// reads it back into the vocabulary's className.
		_propMap.add("className", getClass().getName());

		return this;
	}
	
	public DocumentModel indexOperation() throws Exception
	{
		Vocabulary vocabulary = (Vocabulary)getEntity();
		VocabularyTermCollection importedTerms = vocabulary.getImportedTerms();
		// A null or empty import leaves the stored terms untouched.
		if(importedTerms != null && importedTerms.size()>0)
		{
			//Get all of the current terms in the index.
			VocabularyTermCollection currentTerms = getDriver().getTerms(vocabulary);
			//Check to see if each of the current terms exists among the imported terms.
			for(VocabularyTerm currentTerm : currentTerms.values())
			{
				// Copying the stored ID onto the matching imported term lets the second loop
				// update the existing entry, so this loop must run first.
				VocabularyTerm newTerm = importedTerms.get(currentTerm.getName());
				if(newTerm != null)
					newTerm.setID(currentTerm.getID());
				else
				{
					// Dynamic vocabularies keep stored terms missing from the import; only other
					// vocabularies drop them.
					if(!vocabulary.isDynamic())
					{
						//Delete the term from the index.
						getDriver().deleteTerm(vocabulary, currentTerm);
					}
				}
			}
				
			//Check to see if each of the new terms exists in the index. 
			for(VocabularyTerm newTerm : importedTerms.values())
			{
				// Terms are matched by name only. Each imported term is either added or updated,
				// never both.
				VocabularyTerm currentTerm = currentTerms.get(newTerm.getName());
				//Add the term to the index if the term is not in the index. 
				if(currentTerm == null) 
				{ 
					getDriver().addTerm(vocabulary, newTerm);
				}
				else
				{
					//Update the term in the index if it already exists. 
					getDriver().updateTerm(vocabulary, newTerm);
				}
			}
		}
		return this;
	}
	
	@Override
	public Vocabulary getEntityObject() 
	{
		_entity.setID(getId());
		return (Vocabulary)_entity;
	}	
	
	public DocumentModel deleteEntity() throws Exception
	{
		Vocabulary vocabulary = (Vocabulary)getEntity();
		
		// Terms go first and tag references next; the vocabulary document itself is removed last.
		getDriver().deleteTerms(vocabulary);
		
		/* Get each entity that was associated with this vocabulary. Need to 
		   remove this tag from that object's list of tags */
		List<EntityDescriptor> entities = getDriver().getTaggedEntities(vocabulary, -1);
		
		// For model tag vocabularies the loaded in-memory entities are edited; otherwise the
		// tags JSON is read from storage.
		boolean bUpdateInMemoryEntities = vocabulary.getVocabularyType() == RelationshipTypes.BrilabexRelationshipTypes.ModelTags;
		
		for ( EntityDescriptor entity : entities )
		{
			TagCollection tags = new TagCollection();
			// A new collection is built instead of removing from tags, so the collection being
			// iterated is never modified.
			TagCollection remainingTags = new TagCollection();
			boolean bUpdatedInMemory = false;
			
			if ( bUpdateInMemoryEntities )
			{
				//Get the in memory entity
				String entityName = entity.getName();
				RelationshipTypes.BrilabexRelationshipTypes type = entity.getType();
				BaseManager manager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityType(type);
				//Without a manager there is no in memory entity to update
				if ( manager != null )
				{
					RootEntity rootEntity = manager.getEntityDirect(entityName);
					if(rootEntity!=null)
					{
						tags = rootEntity.getTags();
					
						//Remove the references to this vocabulary
						for ( TagLink tag : tags )
						{
							// Vocabulary names match ignoring case, so a tag for "Colors" is
							// dropped when deleting vocabulary "colors".
							if ( !tag.getVocabulary().equalsIgnoreCase(vocabulary.getName()) )
								remainingTags.add(tag);
								
						}
						
						rootEntity.setTags(remainingTags);
						bUpdatedInMemory = true;
					}
				}
			}
			if ( !bUpdatedInMemory )
			{
				String sTags = (String)getDriver().getPropertyValue(entity.getID(), "tags", null, BaseTypes.STRING);
				// A missing or empty tags value leaves tags empty, so an empty tag set is written
				// for that entity.
				if(StringUtilities.isNonEmpty(sTags)) 
					tags = TagCollection.fromJSON(JSONUtilities.readJSONArray(sTags));
			
				//Remove the references to this vocabulary
				for ( TagLink tag : tags )
				{
					if ( !tag.getVocabulary().equalsIgnoreCase(vocabulary.getName()) )
						remainingTags.add(tag);
							
				}
				
			}
			// Runs for every tagged entity in both branches.
			getDriver().writeModelTags(entity.getID(), remainingTags);
		}
		
		getDriver().deleteFromStorage(getId());
		
		return this;
	}

}
