/*
 * Keeps the single shared set of data tag vocabularies. It stamps each Vocabulary with the
 * manager's collection type wherever one enters: after the collection loads, after JSON or XML
 * parsing, and before a create or update is written. Create and update look up the in-memory
 * collection by vocabulary name and reject a duplicate or missing name. They then write through
 * the model provider from PlatformSubsystem and only afterwards put the vocabulary into the
 * collection.
 */
package com.brilabex.system.managers;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.provider.IRootEntityModelProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.vocabularies.Vocabulary;

import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

/**
 * The Class DataTagManager is a singleton that manages Data Tag definitions.
 */
public final class DataTagManager extends BaseManager {

	/**
	 * Volatile so that the double-checked lock in getInstance never hands out a partly constructed
	 * manager.
	 */
	private static volatile DataTagManager singleton = null;
	protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(DataTagManager.class);

	/**
	 * DataTagManager is a singleton, the constructor will assign the collection
	 * type for this manager and initialize the avatar
	 */
	private DataTagManager() {
		// Vocabularies are stamped with this collection type, DataTags, not with the entity type
		// assigned below.
		_collectionType = RelationshipTypes.BrilabexRelationshipTypes.DataTags;
		_entityType = RelationshipTypes.BrilabexRelationshipTypes.DataTagVocabulary;
		initializeAvatar();
	}

	@Override
	public void initializeCollection(boolean migratePrePPBPasswords) {
		super.initializeCollection(migratePrePPBPasswords);

		// Runs after the base load so that every vocabulary read from storage carries the same
		// type as those produced by fromJSON, fromXML, create and update.
		for(RootEntity entity : getEntityCollection().values()){
			((Vocabulary)entity).setVocabularyType(getCollectionType());
		}
	}

	@Override
	public CompletableFuture<Vocabulary> fromJSON(JSONObject jsonObject, SerializationOptions options) {
		// The type is set inside thenApply, so callers see it once the future completes; if
		// parsing fails, this step is skipped.
		return Vocabulary.fromJSON(jsonObject, options).thenApply(vocabulary -> {
			vocabulary.setVocabularyType(getCollectionType());
			return vocabulary;
		});
	}
	
	@Override
	public CompletableFuture<Vocabulary> fromXML(Element element, SerializationOptions options) {
		return Vocabulary.fromXML(element, options).thenApply(vocabulary -> {
			vocabulary.setVocabularyType(getCollectionType());
			return vocabulary;
		});
	}
	
	
	/* (non-Javadoc)
	 * @see com.brilabex.system.managers.BaseManager#getSkeletonInstance()
	 */
	@Override
	public Vocabulary getSkeletonInstance() throws Exception {
		// Returns a Vocabulary with no vocabulary type set.
		return new Vocabulary();
	}

	/**
	 * Gets the single instance of DataTagManager.
	 *
	 * @return single instance of DataTagManager
	 */
	public static DataTagManager getInstance() {
		// The first check skips the lock once the manager is built; the second stops two threads
		// that both saw null from building two instances.
		if (singleton == null) {
			synchronized (DataTagManager.class) {
				if (singleton == null)
					singleton = new DataTagManager();
			}
		}
		return singleton;
	}

	/**
	 * Gets the model provider.
	 *
	 * @return the model provider
	 */
	@Override
	public IRootEntityModelProvider<Vocabulary> getModelProvider() throws Exception {
		return PlatformSubsystem.getModelProvider().getDataTagVocabularyModelProvider();
	}

	/**
	 * Gets an entity by name.
	 *
	 * @param name
	 *            the name of the Data tag vocabulary
	 * @return the Vocabulary
	 */
	@Override
	public Vocabulary getEntity(String name) {
		// The cast assumes every entry in the collection is a Vocabulary.
		return (Vocabulary) super.getEntity(name);
	}
	
	@Override
	public Vocabulary getEntityDirect(String name) {
		return (Vocabulary)super.getEntityDirect(name);
	}

	@Override
	protected void handleCreateEntity(RootEntity entity) throws Exception {
		Vocabulary vocabulary = (Vocabulary)entity;
		// The collection is keyed by name, so duplicates are detected by name alone.
		Vocabulary existingVocabulary = (Vocabulary)getEntityCollection().get(vocabulary.getName());
		if (existingVocabulary != null) {
			// Thrown before the try, so this message is not rewrapped as "Unable to create".
			throw new Exception("Vocabulary " + vocabulary.getName() + " Already Exists");
		}
		try {
			vocabulary.setVocabularyType(getCollectionType());
			// Storage is written before the in-memory put, so a failed write leaves the collection
			// unchanged.
			getModelProvider().toStorage(vocabulary);
			getEntityCollection().put(vocabulary.getName(), vocabulary);
			_logger.debug("*** Vocabulary added successfully ***..");
		}
		catch (Exception ex) {
			// The wrapper carries only the cause's message text, not the cause itself.
			throw new Exception("Unable to create vocabulary: " + ex.getMessage());
		}
	}

	@Override
	protected void handleUpdateEntity(RootEntity existingEntity,RootEntity entity) throws Exception {
		Vocabulary vocabulary = (Vocabulary)entity;
		Vocabulary existingVocabulary = (Vocabulary)getEntityCollection().get(vocabulary.getName());
		if (existingVocabulary == null) {
			throw new Exception("Vocabulary " + vocabulary.getName() + " Does Not Exist");
		}
		try {
			vocabulary.setVocabularyType(getCollectionType());
			// Any ID the incoming object held is overwritten by the ID of the cached vocabulary
			// with the same name.
			vocabulary.setID(existingVocabulary.getID());
			getModelProvider().toStorage(vocabulary);
			getEntityCollection().put(vocabulary.getName(), vocabulary);
			_logger.debug("*** Vocabulary updated successfully ***..");
		}
		catch (Exception ex) {
			throw new Exception("Unable to update vocabulary: " + ex.getMessage());
		}
	}

}
