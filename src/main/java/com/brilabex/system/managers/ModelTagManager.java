/*
 * Manages the cached collection of model-tag vocabularies. Every vocabulary is stamped with this
 * manager's collection type as its vocabulary type on each path by which it enters: after loading,
 * after JSON or XML parsing, and on create and update. Creates and updates write to storage first
 * and then put the vocabulary into the shared collection by name, so a failed write leaves the
 * cache as it was. A single lazily built instance serves all callers.
 */
package com.brilabex.system.managers;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.provider.IRootEntityModelProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.vocabularies.Vocabulary;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

public final class ModelTagManager extends BaseManager {

	/**
	 * Volatile so a non-null value read without the lock in getInstance refers to a fully
	 * constructed manager.
	 */
	private static volatile ModelTagManager singleton = null;

	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ModelTagManager.class);

	private ModelTagManager() {
		super();
		_collectionType = RelationshipTypes.BrilabexRelationshipTypes.ModelTags;
		_entityType = RelationshipTypes.BrilabexRelationshipTypes.ModelTagVocabulary;
		initializeAvatar();
	}

	@Override
	public void initializeCollection(boolean migratePrePPBPasswords) {
		// After the base class loads the collection, each loaded vocabulary is given the
		// collection type here. Nothing catches per-entity failures, so an exception ends the
		// loop.
		super.initializeCollection(migratePrePPBPasswords);

		Collection<RootEntity> entities = this.getEntityCollection().values();
		for (RootEntity entity : entities) {
			Vocabulary vocabulary = (Vocabulary) entity;
			vocabulary.setVocabularyType(this.getCollectionType());
		}
	}

	@Override
	public CompletableFuture<Vocabulary> fromJSON(JSONObject jsonObject, SerializationOptions options) {
		// thenApply stamps the type only when parsing completes normally. A failed future passes
		// its exception through, and the lambda does not run.
		return Vocabulary.fromJSON(jsonObject, options).thenApply(vocabulary -> {
			vocabulary.setVocabularyType(getCollectionType());
			return vocabulary;
		});
	}

	@Override
	public CompletableFuture<Vocabulary> fromXML(Element element, SerializationOptions options) {
		// Same stamping as the JSON path, so both formats yield vocabularies carrying the
		// collection type.
		return Vocabulary.fromXML(element, options).thenApply(vocabulary -> {
			vocabulary.setVocabularyType(getCollectionType());
			return vocabulary;
		});
	}

	@Override
	public Vocabulary getSkeletonInstance() throws Exception {
		return new Vocabulary();
	}

	/**
	 * Double-checked locking: only the first caller, or callers racing with it, take the class
	 * lock, and the inner check keeps the instance unique.
	 */
	public static ModelTagManager getInstance() {
		if (singleton == null) {
			synchronized (ModelTagManager.class) {
				if (singleton == null) {
					singleton = new ModelTagManager();
				}
			}
		}
		return singleton;
	}

	@Override
	public IRootEntityModelProvider<Vocabulary> getModelProvider() throws Exception {
		return PlatformSubsystem.getModelProvider().getModelTagVocabularyModelProvider();
	}

	@Override
	public Vocabulary getEntity(String name) {
		return (Vocabulary) super.getEntity(name);
	}

	@Override
	public Vocabulary getEntityDirect(String name) {
		return (Vocabulary) super.getEntityDirect(name);
	}

	@Override
	protected void handleCreateEntity(RootEntity entity) throws Exception {
		Vocabulary vocabulary = (Vocabulary) entity;
		// Vocabulary names key the collection, so creating a name that is already cached is
		// refused before anything is written.
		Vocabulary existingVocabulary = (Vocabulary) getEntityCollection().get(vocabulary.getName());
		if(existingVocabulary != null) {
			throw new Exception("Vocabulary " + vocabulary.getName() + " Already Exists");
		}
		try {
			// Stamped before the write, so storage receives the vocabulary with its collection
			// type even if the caller did not set it.
			vocabulary.setVocabularyType(getCollectionType());
			getModelProvider().toStorage(vocabulary);
			getEntityCollection().put(vocabulary.getName(), vocabulary);

			_logger.debug("*** Vocabulary added successfully ***..");

		} catch (Exception ex) {
			throw new Exception("Unable to create vocabulary: " + ex.getMessage());
		}
	}

	@Override
	protected void handleUpdateEntity(RootEntity existingEntity, RootEntity entity) throws Exception {
		Vocabulary vocabulary = (Vocabulary) entity;
		// The existingEntity argument is not used; the cached vocabulary is found by the new one's
		// name, and an unknown name fails early.
		Vocabulary existingVocabulary = (Vocabulary) getEntityCollection().get(vocabulary.getName());
		if(existingVocabulary == null) {
			throw new Exception("Vocabulary " + vocabulary.getName() + " Does Not Exist");
		}

		try {
			vocabulary.setVocabularyType(getCollectionType());
			// Copies the cached vocabulary's ID so the stored record keeps its identifier.
			vocabulary.setID(existingVocabulary.getID());
			getModelProvider().toStorage(vocabulary);
			// Only reached after storage succeeds, so on failure the cache keeps the previous
			// vocabulary.
			getEntityCollection().put(vocabulary.getName(), vocabulary);

			_logger.debug("*** Vocabulary updated successfully ***..");

		} catch (Exception ex) {
			throw new Exception("Unable to update vocabulary [ " + vocabulary.getName() + " ]: " + ex.getMessage());
		}
	}
}
