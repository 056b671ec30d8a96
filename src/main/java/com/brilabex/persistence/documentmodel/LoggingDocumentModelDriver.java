/*
 * Wraps another document model driver and forwards every call to it, adding sync-log bookkeeping
 * around most writes. Reads go straight through. Most writes first check whether the current
 * thread is a sync thread. If it is, the write is skipped, an error with a stack trace is logged,
 * and methods that return a value return null. Otherwise the write is forwarded, and for
 * entity-changing operations a create, update or delete entry is appended to the model provider
 * transaction's sync log. Thing group membership changes are always forwarded and logged, with no
 * thread check.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.common.exceptions.ErrorCode;
import com.brilabex.common.exceptions.ModelAccessException;
import com.brilabex.common.interfaces.ICharacteristic;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.EntityDescriptor;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.ITransactionState;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.persistence.common.BaseIdToken;
import com.brilabex.persistence.common.EntityIdTuple;
import com.brilabex.persistence.common.dao.characteristics.ICharacteristicDao;
import com.brilabex.persistence.common.dao.characteristics.IQueryCharacteristicDao;
import com.brilabex.persistence.provider.QueryCriteria;
import com.brilabex.persistence.sync.SyncLogEntry;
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
import com.brilabex.webservices.context.ThreadLocalContext;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public class LoggingDocumentModelDriver implements IDocumentModelDriver
{
    /**
     * Error logger used only by isRunningFromSyncThread to report writes attempted from a sync
     * thread.
     */
    private static final Logger logger = LogUtilities.getInstance().getErrorLogger(LoggingDocumentModelDriver.class);

    /**
     * The wrapped driver does all storage work. It is also used to turn document ids into the
     * entity references that sync log entries need.
     */
    private IDocumentModelDriver driver;

    public LoggingDocumentModelDriver(IDocumentModelDriver driver)
    {
        this.driver = driver;
    }

    /**
     * Looks up the current model provider transaction and appends the entry to it. Any exception
     * from the lookup or the append is rethrown as a ModelAccessException with
     * ERROR_ACCESS_UNKNOWN_ERROR. Exceptions raised while building the entry happen in the caller,
     * before this method runs, so they are not wrapped.
     */
    private void appendSyncLog(SyncLogEntry mod) throws ModelAccessException
    {
        try
        {
            ITransactionState state = TransactionFactory.getModelProviderTransaction();
            state.appendSyncLog(mod);
        }
        catch(Exception e)
        {
            throw new ModelAccessException(ErrorCode.ERROR_ACCESS_UNKNOWN_ERROR,"Could not acquire model provider transaction to update the sync log.",e);
        }
    }

    /**
     * The three helpers differ only in the SyncLogEntry kind. Each resolves the id through the
     * wrapped driver's documentIdToEntityReference, so the entry's reference is whatever that
     * driver maps the id to.
     */
    private void logUpdate(String id) throws ModelAccessException
    {
        appendSyncLog(SyncLogEntry.update(driver.documentIdToEntityReference(id)));
    }

    private void logCreate(String id) throws ModelAccessException
    {
        appendSyncLog(SyncLogEntry.create(driver.documentIdToEntityReference(id)));
    }

    private void logDelete(String id) throws ModelAccessException
    {
        appendSyncLog(SyncLogEntry.delete(driver.documentIdToEntityReference(id)));
    }

    /**
     * Read-only methods like this one delegate with no thread check and no sync entry.
     */
    public Map<String,byte[]> getAvatars(RelationshipTypes.BrilabexRelationshipTypes type) throws ModelAccessException
    {
        return driver.getAvatars(type);
    }

    public boolean entityExists(String id) throws ModelAccessException
    {
        return driver.entityExists(id);
    }

    public boolean modelTagVocabularyExists(String vocabularyName) throws ModelAccessException
    {
        return driver.modelTagVocabularyExists(vocabularyName);
    }

    /**
     * Only non-extended property changes produce an update entry. Extended properties are written
     * but never recorded in the sync log.
     */
    public void setProperty(String documentId, String name, IPrimitiveType value, boolean isExtended) throws ModelAccessException
    {
        if(!isRunningFromSyncThread())
        {
            // The driver call comes before the log call. A write that throws therefore leaves no
            // sync entry behind, while a failed log append surfaces after the write has already
            // been passed to the driver.
            driver.setProperty(documentId, name, value, isExtended);

            if(!isExtended)
            {
                logUpdate(documentId);
            }
        }
    }

    public Object getPropertyValue(String documentId, String name, Object defaultValue, BaseTypes baseType) throws ModelAccessException
    {
        return driver.getPropertyValue(documentId, name, defaultValue, baseType);
    }

    public byte[] getMediaEntityContent(String documentId) throws Exception
    {
        return driver.getMediaEntityContent(documentId);
    }

    /**
     * Forwarded with no sync-thread check and no sync entry.
     */
    public void setMediaEntityContent(String id, byte[] content) throws Exception
    {
        driver.setMediaEntityContent(id, content);
    }

    /**
     * Mirrors setProperty: skipped on a sync thread, and only non-extended removals record an
     * update entry.
     */
    public void removeProperty(String documentId, String name, boolean isExtended) throws ModelAccessException
    {
        if(!isRunningFromSyncThread())
        {
            driver.removeProperty(documentId, name, isExtended);
            if(!isExtended)
            {
                logUpdate(documentId);
            }
        }
    }

    /**
     * A non-empty incoming documentId means an existing document, so an update entry is logged
     * under that id. Otherwise the document is new, and a create entry is logged under the id the
     * driver assigned in the returned tuple. For example, with an empty documentId, temp.getID()
     * supplies the id for logCreate. On a sync thread nothing is stored and null is returned.
     */
    public EntityIdTuple toStorage(String documentId, RelationshipTypes.BrilabexRelationshipTypes type, ValueCollection properties) throws ModelAccessException
    {
        if(!isRunningFromSyncThread())
        {
            EntityIdTuple temp = driver.toStorage(documentId, type, properties);

            if(StringUtilities.isNonEmpty(documentId))
            {
                logUpdate(documentId);
            }
            else
            {
                logCreate(temp.getID());
            }
            return temp;
        }
        return null;
    }

    /**
     * The delete entry is appended before the driver deletes the document. If the append throws,
     * the delete is never attempted.
     */
    public void deleteFromStorage(String documentId) throws ModelAccessException
    {
        if(!isRunningFromSyncThread())
        {
            logDelete(documentId);
            driver.deleteFromStorage(documentId);
        }
    }

    public EntityValueCollection fromStorage(String documentId, List<String> properties) throws ModelAccessException
    {
        return driver.fromStorage(documentId, properties);
    }

    public Iterator<Map.Entry<String, EntityValueCollection>> getAllEntitiesOfType(RelationshipTypes.BrilabexRelationshipTypes type) throws Exception
    {
        return driver.getAllEntitiesOfType(type);
    }

    public List<String> getPropertyKeys(String id) throws ModelAccessException
    {
        return driver.getPropertyKeys(id);
    }

    /**
     * Extension packages are guarded against sync-thread writes but never produce sync entries.
     */
    public void sendExtensionToStorage(String extensionPackageName, InputStream inputStream, String checksum) throws ModelAccessException
    {
        if(!isRunningFromSyncThread())
        {
            driver.sendExtensionToStorage(extensionPackageName, inputStream, checksum);
        }
    }

    public void deleteExtensionFromStorage(String extensionPackageName) throws ModelAccessException
    {
        if(!isRunningFromSyncThread())
        {
            driver.deleteExtensionFromStorage(extensionPackageName);
        }

    }

    public long retrieveExtensionFromStorage(String extensionPackageName, OutputStream outputStream) throws ModelAccessException
    {
        return driver.retrieveExtensionFromStorage(extensionPackageName, outputStream);
    }

    public String retrieveExtensionChecksumFromStorage(String extensionPackageName) throws ModelAccessException
    {
        return driver.retrieveExtensionChecksumFromStorage(extensionPackageName);
    }

    /**
     * Data and model tag writes each log an update entry for the tagged document after the driver
     * call.
     */
    public void writeDataTags(String documentId, TagCollection tags) throws ModelAccessException
    {
        if(!isRunningFromSyncThread())
        {
            driver.writeDataTags(documentId, tags);
            logUpdate(documentId);
        }
    }

    public void writeModelTags(String documentId, TagCollection tags) throws ModelAccessException
    {
        if(!isRunningFromSyncThread())
        {
            driver.writeModelTags(documentId, tags);
            logUpdate(documentId);
        }
    }

    public VocabularyTerm getTerm(Vocabulary vocabulary, String vocabularyTerm) throws ModelAccessException
    {
        return driver.getTerm(vocabulary, vocabularyTerm);
    }

    public int getLinkCount(RelationshipTypes.BrilabexRelationshipTypes vocabularyType, String vocabularyName, String vocabularyTermName) throws ModelAccessException
    {
        return driver.getLinkCount(vocabularyType, vocabularyName, vocabularyTermName);
    }

    /**
     * Term additions are recorded as an update of the vocabulary, identified by the vocabulary's
     * id.
     */
    public void addTerm(Vocabulary vocabulary, VocabularyTerm term) throws ModelAccessException
    {

        if(!isRunningFromSyncThread())
        {
            driver.addTerm(vocabulary, term);
            logUpdate(vocabulary.getID());
        }
    }

    /**
     * The tagged entities are read before the term is deleted, so the list reflects the tags this
     * deletion affects. The -1 maxItems value is passed straight to the driver. After the
     * deletion, each of those entities gets an update entry, and a delete entry is then appended
     * for the vocabulary id.
     */
    public void deleteTerm(Vocabulary vocabulary, VocabularyTerm term) throws ModelAccessException
    {
        if(!isRunningFromSyncThread())
        {
            List<EntityDescriptor> entityDescriptors = driver.getTaggedEntities(term, -1);
            driver.deleteTerm(vocabulary, term);
            for(EntityDescriptor ed : entityDescriptors)
            {
                logUpdate(ed.getID());
            }
            logDelete(vocabulary.getID());
        }
    }

    public VocabularyTermCollection getTerms(Vocabulary vocabulary) throws ModelAccessException
    {
        return driver.getTerms(vocabulary);
    }

    public List<EntityDescriptor> getTaggedEntities(VocabularyTerm vocabularyTerm, int maxItems) throws ModelAccessException
    {
        return driver.getTaggedEntities(vocabularyTerm, maxItems);
    }

    public List<EntityDescriptor> getTaggedEntities(Vocabulary vocabulary, int maxItems) throws ModelAccessException
    {
        return driver.getTaggedEntities(vocabulary, maxItems);
    }

    /**
     * Term updates and bulk term deletion both log a single update entry for the vocabulary id.
     */
    public void updateTerm(Vocabulary vocabulary, VocabularyTerm term) throws ModelAccessException
    {
        if(!isRunningFromSyncThread())
        {
            driver.updateTerm(vocabulary, term);
            logUpdate(vocabulary.getID());
        }
    }

    public void deleteTerms(Vocabulary vocabulary) throws ModelAccessException
    {
        if(!isRunningFromSyncThread())
        {
            driver.deleteTerms(vocabulary);
            logUpdate(vocabulary.getID());
        }
    }

    public IDocumentModelSystemInformation getSystemInformation() throws ModelAccessException
    {
        return driver.getSystemInformation();
    }

    public String getRootEntityCollectionId(RelationshipTypes.BrilabexRelationshipTypes collectionType) throws ModelAccessException
    {
        return driver.getRootEntityCollectionId(collectionType);
    }

    public List<String> getEntityIds(RelationshipTypes.BrilabexRelationshipTypes entityType) throws ModelAccessException
    {
        return driver.getEntityIds(entityType);
    }

    /**
     * File transfer jobs, queued jobs and reservations are guarded against sync-thread writes but
     * not recorded in the sync log.
     */
    public void addFileTransferJob(String jobId, String json) throws ModelAccessException
    {
        if(!isRunningFromSyncThread())
        {
            driver.addFileTransferJob(jobId,json);
        }
    }

    public void removeFileTransferJob(String jobId) throws ModelAccessException
    {
        if(!isRunningFromSyncThread())
        {
            driver.removeFileTransferJob(jobId);
        }
    }

    public void removeFileTransferJobs() throws ModelAccessException
    {
        if(!isRunningFromSyncThread())
        {
            driver.removeFileTransferJobs();
        }
    }

    public List<String> getFileTransferJobs() throws ModelAccessException
    {
        return driver.getFileTransferJobs();
    }

    /**
     * Project assignment logs an update entry for the document after the driver call.
     */
    public void writeProject(String documentId, String projectName) throws ModelAccessException
    {
        if(!isRunningFromSyncThread())
        {
            driver.writeProject(documentId, projectName);
            logUpdate(documentId);
        }
    }

    public void addQueuedFileTransferJob(String jobId, String json) throws ModelAccessException
    {
        if(!isRunningFromSyncThread())
        {
            driver.addQueuedFileTransferJob(jobId,json);
        }
    }

    public void removeQueuedFileTransferJob(String jobId) throws ModelAccessException
    {
        if(!isRunningFromSyncThread())
        {
            driver.removeQueuedFileTransferJob(jobId);
        }
    }

    public List<String> getQueuedFileTransferJobs(QueryCriteria queryCriteria) throws ModelAccessException, IllegalArgumentException, NullPointerException
    {
        return driver.getQueuedFileTransferJobs(queryCriteria);
    }

    public void addReservation(String reservationId, String json) throws ModelAccessException
    {
        if(!isRunningFromSyncThread())
        {
            driver.addReservation(reservationId, json);
        }
    }

    public void removeReservation(String reservationId) throws ModelAccessException
    {
        if(!isRunningFromSyncThread())
        {
            driver.removeReservation(reservationId);
        }
    }

    public void removeReservations(Set<String> reservationIds) throws ModelAccessException
    {
        if(!isRunningFromSyncThread())
        {
            driver.removeReservations(reservationIds);
        }
    }

    public TransferReservation getReservation(String reservationId) throws ModelAccessException
    {
        return driver.getReservation(reservationId);
    }

    public List<TransferReservation> getAllReservations() throws ModelAccessException
    {
        return driver.getAllReservations();
    }

    public EntityReference documentIdToEntityReference(String id)
    {
        return driver.documentIdToEntityReference(id);
    }

    /**
     * Description and last-modified writes are guarded against sync threads but logged to neither
     * the sync log nor the transaction.
     */
    public void setDescription(String id, StringPrimitive description) throws ModelAccessException
    {
        if(!isRunningFromSyncThread())
        {
            driver.setDescription(id, description);
        }
    }

    public void setLastModified(String id, DatetimePrimitive lastModified) throws ModelAccessException
    {
        if(!isRunningFromSyncThread())
        {
            driver.setLastModified(id, lastModified);
        }
    }

    public <C extends ICharacteristic, T extends Comparable<T>> ICharacteristicDao<C> createCharacteristic(BaseIdToken<T> ownerToken, RelationshipTypes.BrilabexRelationshipTypes characteristic)
    {
        return driver.createCharacteristic(ownerToken, characteristic);
    }

    public <C extends ICharacteristic, T extends Comparable<T>> ICharacteristicDao<C> getCharacteristic(RelationshipTypes.BrilabexRelationshipTypes characteristic, BaseIdToken<T> ownerToken, String name)
    {
        return driver.getCharacteristic(characteristic, ownerToken, name);
    }

    public <T extends ICharacteristic, E extends Map<String, T>> IQueryCharacteristicDao<T, E> getQueryCharacteristic(RelationshipTypes.BrilabexRelationshipTypes characteristic)
    {
        return driver.getQueryCharacteristic(characteristic);
    }

    /**
     * Reads the per-thread sync flag from ThreadLocalContext. When the flag is set, logs an error
     * with a freshly created exception so the stack trace shows which caller attempted the change.
     * Returns the flag so every guarded method can skip its write.
     */
    private boolean isRunningFromSyncThread()
    {
        boolean isSyncThread = ThreadLocalContext.isSyncThread();
        if(isSyncThread)
        {
            Exception e = new Exception();
            e.fillInStackTrace();
            logger.error("[BAD SYNC BEHAVIOR] Changing DB from change watcher", e);
        }
        return isSyncThread;
    }

    /**
     * Thing group changes have no sync-thread check. Their entry reference is built directly from
     * the group name with the ThingGroup type instead of going through
     * documentIdToEntityReference. The same update-after-write pattern repeats in the four methods
     * below.
     */
    public void addThingGroupMember(String thinggroupName, String memberEntityName, short memberEntityTypeCode) throws ModelAccessException
    {
        driver.addThingGroupMember(thinggroupName, memberEntityName, memberEntityTypeCode);
        appendSyncLog(SyncLogEntry.update(new EntityReference(thinggroupName, RelationshipTypes.BrilabexRelationshipTypes.ThingGroup)));
    }

    public void addThingGroupMembers(String thinggroupName, EntityReferenceCollection memberReferences) throws ModelAccessException
    {
        driver.addThingGroupMembers(thinggroupName, memberReferences);
        appendSyncLog(SyncLogEntry.update(new EntityReference(thinggroupName, RelationshipTypes.BrilabexRelationshipTypes.ThingGroup)));
    }

    public void deleteThingGroupMember(String thinggroupName, String memberEntityName, short memberEntityTypeCode) throws ModelAccessException
    {
        driver.deleteThingGroupMember(thinggroupName, memberEntityName, memberEntityTypeCode);
        appendSyncLog(SyncLogEntry.update(new EntityReference(thinggroupName, RelationshipTypes.BrilabexRelationshipTypes.ThingGroup)));
    }

    public void deleteThingGroupMembers(String thinggroupName, EntityReferenceCollection memberReferences) throws ModelAccessException
    {
        driver.deleteThingGroupMembers(thinggroupName, memberReferences);
        appendSyncLog(SyncLogEntry.update(new EntityReference(thinggroupName, RelationshipTypes.BrilabexRelationshipTypes.ThingGroup)));
    }

    public void deleteAllThingGroupMembers(String thinggroupName) throws ModelAccessException
    {
        driver.deleteAllThingGroupMembers(thinggroupName);
        appendSyncLog(SyncLogEntry.update(new EntityReference(thinggroupName, RelationshipTypes.BrilabexRelationshipTypes.ThingGroup)));
    }

    public EntityReferenceCollection getThingGroupMembers(String thinggroupName) throws ModelAccessException
    {
        return driver.getThingGroupMembers(thinggroupName);
    }

    public Set<String> getThingGroupParents(String memberEntityName, short memberEntityTypeCode) throws ModelAccessException
    {
        return driver.getThingGroupParents(memberEntityName, memberEntityTypeCode);
    }

    /**
     * Forwarded unchanged, with no thread check and no sync entry.
     */
    public void insertAllBuiltInPropertiesVTQIntoCache(PropertyValueCache propertyValueCache) throws ModelAccessException
    {
        driver.insertAllBuiltInPropertiesVTQIntoCache(propertyValueCache);
    }
}
