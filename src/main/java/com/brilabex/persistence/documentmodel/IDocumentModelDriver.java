package com.brilabex.persistence.documentmodel;

import com.brilabex.common.exceptions.ModelAccessException;
import com.brilabex.common.interfaces.ICharacteristic;
import com.brilabex.entities.EntityDescriptor;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.persistence.common.BaseIdToken;
import com.brilabex.persistence.common.EntityIdTuple;
import com.brilabex.persistence.common.dao.characteristics.ICharacteristicDao;
import com.brilabex.persistence.common.dao.characteristics.IQueryCharacteristicDao;
import com.brilabex.persistence.provider.QueryCriteria;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.subsystems.filetransfer.engine.TransferReservation;
import com.brilabex.things.cache.PropertyValueCache;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.vocabularies.Vocabulary;
import com.brilabex.vocabularies.VocabularyTerm;
import com.brilabex.vocabularies.VocabularyTermCollection;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.NotImplementedException;

/**
 *  The driver that directly provides data persistence for the document models
 *
 * @category    JAVA
 *
 */
public interface IDocumentModelDriver{
	/**
	 * Determine if an entity exists with the provided ID
	 * @param id - the provided ID
	 * @return - true if the entity exists in storage, false otherwise
	 * @throws ModelAccessException 
	 */
	public boolean entityExists(String id) throws ModelAccessException;
	
	/**
	 * Does a tagvocabulary exist in the model
	 * @param modelTagVocabularyName
	 * @return
	 * @throws ModelAccessException
	 */
	public boolean modelTagVocabularyExists(String modelTagVocabularyName) throws ModelAccessException;
	
	/**
	 * Sets the value for a property
	 * @param id - id of entity
	 * @param propName - name of property to set value for
	 * @param value - value to set
	 * @throws ModelAccessException 
	 */
	default void setProperty(String id, String propName, IPrimitiveType value) throws ModelAccessException{
		// Two-argument form; always passes bProvider as false.
		setProperty(id, propName, value, false);
	}
	
	
	/**
	 * Sets the value for a property
	 * @param id - id of entity
	 * @param propName - name of property to set value for
	 * @param value - value to set
	 * @param bProvider - whether we are using the persistence provider
	 * @throws ModelAccessException
	 */
	public void setProperty(String id, String propName, IPrimitiveType value, boolean bProvider) throws ModelAccessException;
	/**
	 * Return the value for the desired property
	 * @param id - id of entity
	 * @param propertyName - name of property to get value of
	 * @param defaultObj - default object if no value is found
	 * @param type - the type of the property
	 * @return Object - the default object if no value or the value of the property
	 * @throws ModelAccessException
	 */
	public Object getPropertyValue(String id, String propertyName, Object defaultObj, BaseTypes type) throws ModelAccessException;
	
	/**
	 * Returns the content of a MediaEntity
	 * @param id - id of entity
	 * @return
	 * @throws Exception
	 */
    public byte[] getMediaEntityContent(String id) throws Exception;
    
    /**
	 * Sets the content for an entity
	 * @param id - id of entity
	 * @param content - the content to set
	 * @throws Exception
	 */
    public void setMediaEntityContent(String id, byte[] content) throws Exception;
    
	/**
	 * Returns the avatars of all entities of the provided type
	 * @param type - based on the type it will retrieve the Avatar of the entity.
	 * @return Map containing all the avatars of the entities.
	 * @throws ModelAccessException
	 */
	public default Map<String, byte[]> getAvatars(RelationshipTypes.BrilabexRelationshipTypes type) throws ModelAccessException{
		// Default rejects the call with an unchecked NotImplementedException. Only drivers that
		// override this support fetching all avatars of a type.
		throw new NotImplementedException("Getting all avatars by entity type is not supported with this persistence provider.");
	}
	
	/**
	 * Removes the value (and associated metadata) from the database. This erases
	 * the value completely. To simply set the value to null use
	 * setProperty(InfoTable value).
	 * 
	 * Note, this method is overloaded in this interface to have an optional third parameter. The reason for this
	 * is because we reuse this method which by default will invalidate the VTQ of a property. However there are times within
	 * eventing where we are purely calling this to remove a value. In these cases we do NOT want to invalidate the VTQ, and subsequent times
	 * triggering up a NEVER event. By making bDeleteOnly = true, this will make it so the VTQ is not invalidated and prevents this behavior.
	 * This should just be one thing we can do going forward as things evolve.
	 * 
	 * @category Mutators
	 */
	default void removeProperty(String id, String propName) throws ModelAccessException {
		// Two-argument form; passes bDeleteOnly as false, so by the rule above the property's VTQ
		// is invalidated. Use the three-argument form with true when only the value should be
		// removed.
		removeProperty(id, propName, false);
	}
	
	/**
	 * Removes the value (and associated metadata) from the database. This erases
	 * the value completely. To simply set the value to null use
	 * setProperty(InfoTable value).
	 * 
	 * Note, this method is overloaded in this interface to have an optional third parameter. The reason for this
	 * is because we reuse this method which by default will invalidate the VTQ of a property. However there are times within
	 * eventing where we are purely calling this to remove a value. In these cases we do NOT want to invalidate the VTQ, and subsequent times
	 * triggering up a NEVER event. By making bDeleteOnly = true, this will make it so the VTQ is not invalidated and prevents this behavior.
	 * This should just be one thing we can do going forward as things evolve.
	 * 
	 * @category Mutators
	 */
	public void removeProperty(String id, String propName, boolean bDeleteOnly) throws ModelAccessException;
	
	/**
	 * Serialize the given object to an OEM document
	 * @param id - the OEM ID to write/update
	 * @param type - retained for pre-pbb import support
	 * @param vc - the value collection to convert to a document
	 * @throws ModelAccessException 
	 */
	public EntityIdTuple toStorage(String id, RelationshipTypes.BrilabexRelationshipTypes type, ValueCollection vc) throws ModelAccessException;
	
	/**
	 * Delete the entity corresponding to the ID provided
	 * @param id - the provided ID
	 * @throws ModelAccessException 
	 */
	public void deleteFromStorage(String id) throws ModelAccessException;
	
	/**
	 * Convert the document corresponding to the provided ID into a ValueCollection
	 * @param documentId
	 * @param properties - the properties to be retrieved 
	 * @return - the document represented as a ValueCollection, null if none is found
	 * @throws ModelAccessException 
	 */
	public EntityValueCollection fromStorage(String documentId, List<String> properties) throws ModelAccessException;
	
	/**
	 * Returns an iterator of name, and EntityValueCollection pairs
	 * @param type - based on the type it will retrieve everything of that kind from the persistence layer.
	 * @return Iterator over all of the EntityValueCollections associated with the name.
	 */
	public Iterator<Map.Entry<String, EntityValueCollection>> getAllEntitiesOfType(RelationshipTypes.BrilabexRelationshipTypes type) throws Exception;
    
    /**
     * Returns All property definitions for the oemDoc passed in
     * @param documentId
     * @return
     * @throws ModelAccessException
     */
    public List<String> getPropertyKeys(String documentId) throws ModelAccessException;
    
	/**
	 * Upload a file in chunks to the persistence provider, the driver provides
	 * the interface to backing persistence layers
	 * @param documentId
	 * @param inputStream 
	 * @param sourceId
	 * @throws ModelAccessException 
	 */
	public void sendExtensionToStorage(String documentId, InputStream inputStream, String sourceId) throws ModelAccessException;
	
	/**
	 * Delete the primary extension from persistence
	 * @param documentId
	 * @throws ModelAccessException 
	 */
	public void deleteExtensionFromStorage(String documentId) throws ModelAccessException;
	
	/**
	 * Download the extension from persistence in chunks
	 * @param id
	 * @param response
	 * @throws ModelAccessException 
	 */
	public long retrieveExtensionFromStorage(String id, OutputStream response) throws ModelAccessException;
	
	/**
	 * Retrieve checksum from document model
	 * @param id
	 * @return md5 checksum
	 * @throws ModelAccessException 
	 */
	public String retrieveExtensionChecksumFromStorage(String id) throws ModelAccessException;
	
	/**
     * Sets the DataTags for the Entity.
     * @param entityId
     * @param tags
     * @throws ModelAccessException
     */
	public void writeDataTags(String entityId, TagCollection tags) throws ModelAccessException;
	
	/**
     * Sets the ModelTags for the Entity.
     * @param entityId
     * @param tags
     * @throws ModelAccessException
     */
	public void writeModelTags(String entityId, TagCollection tags) throws ModelAccessException;
	
	/**
	 * Looks up a single term by name within the given vocabulary.
	 */
	public VocabularyTerm getTerm(Vocabulary vocabulary, java.lang.String termName) throws ModelAccessException;
	
	/**
	 * Lookup the number of tag links from the specified source
	 * @param type
	 * @param position
	 * @param vocabularyId
	 * @return
	 * @throws ModelAccessException
	 */
	public int getLinkCount(RelationshipTypes.BrilabexRelationshipTypes type, String position, String vocabularyId) throws ModelAccessException;
	
	/**
	 * Adds a term to the given vocabulary.
	 */
	public void addTerm(Vocabulary vocabulary, VocabularyTerm term) throws ModelAccessException;
	
	/**
	 * Removes one term from the given vocabulary.
	 */
	public void deleteTerm(Vocabulary vocabulary, VocabularyTerm term) throws ModelAccessException;
	
	/**
	 * Returns the terms of the given vocabulary as a collection.
	 */
	public VocabularyTermCollection getTerms(Vocabulary vocabulary) throws ModelAccessException;

	/**
	 * Returns all entities with the provided tag
	 * @param term - the tag associated with the entities to retrieve
	 * @param limit - the max number to return
	 * @return
	 * @throws ModelAccessException
	 */
	public List<EntityDescriptor> getTaggedEntities(VocabularyTerm term, int limit) throws ModelAccessException;
	
	/**
	 * Returns all entities with the provided vocabulary
	 * @param vocabulary - the vocabulary associated with the entities to retrieve
	 * @param limit - the max number to return
	 * @return
	 * @throws ModelAccessException
	 */
	public List<EntityDescriptor> getTaggedEntities(Vocabulary vocabulary, int limit) throws ModelAccessException;

	/**
	 * Updates an existing term in the given vocabulary.
	 */
	public void updateTerm(Vocabulary vocabulary, VocabularyTerm term) throws ModelAccessException;
	
	/**
	 * Removes all terms of the given vocabulary, as opposed to deleteTerm, which removes one.
	 */
	public void deleteTerms(Vocabulary vocabulary) throws ModelAccessException;
	
	/**
	 * Return an interface to do initialization tasks and get/set system-wide values
	 * @return
	 */
	public IDocumentModelSystemInformation getSystemInformation() throws ModelAccessException;
	
	/**
	 * Return the ID of the RootEntityCollection for the provided type
	 * @param type
	 * @return - the collection OEMID
	 * @throws ModelAccessException 
	 */
	public String getRootEntityCollectionId(RelationshipTypes.BrilabexRelationshipTypes type) throws ModelAccessException;
	
	/**
	 * Return a list containing all of the OEM ids of all of the entities of the provided type
	 * @param type
	 * @return
	 * @throws ModelAccessException 
	 */
	public List<String> getEntityIds(RelationshipTypes.BrilabexRelationshipTypes type) throws ModelAccessException;
	
	/**
	 * Add a file transfer job to keep track of all currently proccessing uploads
	 * @param transferId
	 * @param identifier
	 * @throws ModelAccessException 
	 */
	public void addFileTransferJob(String transferId, String identifier) throws ModelAccessException;
	
	/**
	 * Removes a file transfer job from the list of current uploads in processing
	 * @param transferId
	 * @throws ModelAccessException 
	 */
	public void removeFileTransferJob(String transferId) throws ModelAccessException;
	
	/**
	 * Removes all file transfer jobs
	 * @throws ModelAccessException 
	 */
	public void removeFileTransferJobs() throws ModelAccessException;
	
	 /**
     * Returns the file transfer jobs

     * @return
     * @throws ModelAccessException 
     */
	public List<String> getFileTransferJobs() throws ModelAccessException;
		
	/**
	 * Writes the project
	 * @param documentId
	 * @param projectId
	 * @throws ModelAccessException 
	 */
	public void writeProject(String documentId, String projectId) throws ModelAccessException;
	
	/**
	 * Adds a item to the transfer queue to be handles as soon as the current item is done.
	 * @param transferId
	 * @param identifier
	 * @throws ModelAccessException 
	 */
	public void addQueuedFileTransferJob(String transferId, String identifier) throws ModelAccessException;
	
	/**
	 * Removes the queued job from the database, It has been moved into the current active threads
	 * @param transferId
	 * @throws ModelAccessException 
	 */
	public void removeQueuedFileTransferJob(String transferId) throws ModelAccessException;
	
	/**
	 * IllegalArgumentException and NullPointerException are unchecked, so listing them documents
	 * them without forcing callers to catch them. ModelAccessException remains the only checked
	 * exception.
	 */
	public List<String> getQueuedFileTransferJobs(QueryCriteria queryCriteria) throws ModelAccessException, IllegalArgumentException, NullPointerException;
	
	/**
	 * Adds the reservation to the database to be handled when all of the uploads are completed.
	 * @param identifier
	 * @param reservationId
	 * @throws ModelAccessException 
	 */
	public void addReservation(String identifier, String reservationId) throws ModelAccessException;
	
	/**
	 * Removes the reservation after it has completed
	 * @param reservationId
	 * @throws ModelAccessException 
	 */
	public void removeReservation(String reservationId) throws ModelAccessException;
	
	/**
	 * Removes a set of reservations after the reservations are all complete
	 * @param reservationIds The reservations to be removed from the list of reservations
	 */
	public void removeReservations(Set<String> reservationIds) throws ModelAccessException;
		
	/**
	 * @param identifier The identifier of the reservation to be retrieved.
	 */
	public TransferReservation getReservation(String identifier) throws ModelAccessException;
	
	/**
	 * Returns an EntityReference corresponding to the provided document ID
	 * @param id
	 * @return
	 */
	public EntityReference documentIdToEntityReference(String id);
	
	/**
	 * Directly sets the description of a thing, rather than requiring document model
	 * instantiation. There is no backup of this property.
	 * @param documentModelId
	 * @param descriptionPrimitive
	 * @throws ModelAccessException
	 */
	public void setDescription(String documentModelId, StringPrimitive descriptionPrimitive) throws ModelAccessException;
	
	/**
     * Retrieves all of the reservations in the database and returns them in list form
     * @return
     * @throws ModelAccessException
     */
	public default List<TransferReservation> getAllReservations() throws ModelAccessException {
		// Default returns a new empty list rather than throwing. Drivers that don't override this
		// therefore report no reservations, and callers can't tell that apart from there being
		// none.
		return new ArrayList<TransferReservation>();
	}
	
	/**
	 * Default rejects direct last-modified updates with an unchecked NotImplementedException; only
	 * drivers that override this support it.
	 */
	default void setLastModified(String id, DatetimePrimitive datetime) throws ModelAccessException {
		throw new NotImplementedException("Model driver does not support direct characteristic manipulation");
	}
	
	/**
	 * Method used to instantiate a ICharacteristicDao instance that wraps the characteristic described by the parameters. the characteristic
	 * described does not have to exist in persistence for this method to work.
	 * @param characteristicId id of the owner of the relationship being targeted
	 * @param brilabexRelationType Type of the relationship being targeted
	 * @return new ICharacteristicDao instance with the provided identification including the corresponding persistence implementation of ICharacteristicDao for this provider
	 */
	public default <C extends ICharacteristic, T extends Comparable<T>> ICharacteristicDao<C> createCharacteristic(BaseIdToken<T> characteristicId, RelationshipTypes.BrilabexRelationshipTypes brilabexRelationType) {
		// Default throws NotImplementedException, which is unchecked, so callers see a runtime
		// failure unless the driver overrides this.
		throw new NotImplementedException("Model driver does not support direct characteristic manipulation");
	}
	
	/**
	 * Method used to instantiate a ICharacteristicDao instance that wraps an existing characteristic in persistence by system id AND has the
	 * provided characteristic name. if no characteristic can be found, null is returned.
	 * @param brilabexRelationType Type of the relationship being targeted
	 * @param characteristicId id of the owner of the relationship being targeted
	 * @param characteristicName name of the characteristic being targeted
	 * @return new ICharacteristicDao instance with the provided identification and name including the corresponding persistence implementation of ICharacteristicDao for this provider
	 */
	public default <C extends ICharacteristic, T extends Comparable<T>> ICharacteristicDao<C> getCharacteristic(RelationshipTypes.BrilabexRelationshipTypes brilabexRelationType, BaseIdToken<T> characteristicId, String characteristicName) {
		// Same default as createCharacteristic: unsupported unless overridden, and it throws
		// rather than returning null.
		throw new NotImplementedException("Model driver does not support direct characteristic manipulation");
	}
	
	/**
	 * Query variant of the characteristic access above; it has the same unsupported default.
	 */
	public default <T extends ICharacteristic, E extends Map<String, T>> IQueryCharacteristicDao<T, E> getQueryCharacteristic(RelationshipTypes.BrilabexRelationshipTypes brilabexRelationType) {
		throw new NotImplementedException("Model driver does not support direct characteristic manipulation");
	}
	
	/**
	 * 
	 * @param thingName
	 * @param memberName
	 * @param memberType
	 * @throws ModelAccessException
	 */
	void addThingGroupMember(String thingName, String memberName, short memberType) 
        throws ModelAccessException;

	/**
	 * 
	 * @param thingName
	 * @param thingreferenceCollection
	 * @throws ModelAccessException
	 */
	void addThingGroupMembers(String thingName,
			EntityReferenceCollection thingreferenceCollection)
        throws ModelAccessException;
	
	/**
	 * 
	 * @param thingName
	 * @param memberName
	 * @param memberType
	 * @throws ModelAccessException
	 */
	void deleteThingGroupMember(String thingName, String memberName,
			short memberType) throws ModelAccessException;

	/**
	 * 
	 * @param thingName
	 * @param erc
	 * @throws ModelAccessException
	 */
	void deleteThingGroupMembers(String thingName,
			EntityReferenceCollection erc) throws ModelAccessException;

	/**
	 * Delete all members of the thing group memebers.
	 * This is required for synchronizing the mangaed group membership from outside 
	 *  
	 * @param thingGroupMemberId
	 * @throws ModelAccessException 
	 */
	void deleteAllThingGroupMembers(String thingGroupMemberId) throws ModelAccessException;
	
	/**
	 * 
	 * @param thingName
	 * @return
	 * @throws ModelAccessException
	 */
	EntityReferenceCollection getThingGroupMembers(String thingName)
        throws ModelAccessException;
	
	/**
	 * 
	 * @param memberId
	 * @param memberType
	 * @return
	 * @throws ModelAccessException
	 */
	public Set<String> getThingGroupParents(String memberId, short memberType) throws ModelAccessException;

	/**
	 * Be careful in usage - this operation is memory intensive, and should only be used in cases where it's
	 * known a priori to be a relatively reasonable operation
	 */
	void insertAllBuiltInPropertiesVTQIntoCache(PropertyValueCache cache) throws ModelAccessException;
}
