/*
 * Stores and loads root entities through a document model driver. The per-property setters each
 * write one named value, such as a description string, owner JSON, avatar blob or configuration
 * tables, straight through getDriver(). getAllEntities reads every entity of a relationship type
 * in parallel: all ForkJoin tasks share one driver iterator, the synchronized
 * getNextBatchOfEntities hands each task its own batch, and a shared AtomicInteger counts queued
 * batch tasks so splitting can be throttled. Each row is turned into a DocumentModel by a
 * replaceable converter function, built, and collected into a map keyed by entity name.
 * fromStorage and toStorage return null here and are overridden by
 * ScriptFunctionLibraryDocumentModelProvider.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.common.exceptions.ModelAccessException;
import com.brilabex.common.interfaces.ICharacteristic;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.logging.collections.ConfigurationChangeCollection;
import com.brilabex.metadata.collections.ConfigurationTableDefinitionCollection;
import com.brilabex.persistence.common.BaseIdToken;
import com.brilabex.persistence.common.dao.characteristics.ICharacteristicDao;
import com.brilabex.persistence.common.dao.characteristics.IQueryCharacteristicDao;
import com.brilabex.persistence.provider.IRootEntityModelProvider;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ConfigurationTableCollection;
import com.brilabex.types.primitives.BlobPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.JSONPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.RecursiveTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.joda.time.DateTime;
import org.slf4j.Logger;

/**
 * T is the provider's entity type, and at runtime it must be a RootEntity, because
 * deleteFromStorage casts to RootEntity.
 */
public abstract class RootEntityDocumentModelProvider<T> extends BasePersistenceDocumentModelProvider<T> implements IRootEntityModelProvider<T>
{
    protected static final Logger _logger = LogUtilities.getInstance().getApplicationLogger(RootEntityDocumentModelProvider.class);

    /**
     * This is the number of rows each leaf task takes from the shared iterator. For example,
     * 12,000 entities give batches of 5000, 5000 and 2000.
     */
    private static final int ALL_ENTITIES_DEFAULT_BATCH_SIZE = 5000;
    /**
     * This is the parallelism passed to the ForkJoinPool that getAllEntities creates for each
     * call.
     */
    private static final int ALL_ENTITIES_POOL_SIZE = 10;
    /**
     * When more than this many forked batch tasks are still unfinished, a splitting task sleeps
     * once before it forks the next one.
     */
    private static final int ALL_ENTITIES_QUEUED_TASK_LIMIT = 20;
    /**
     * This is the length of the single throttle sleep. It is not repeated until the count drops.
     */
    private static final int ALL_ENTITIES_QUEUE_WAIT_TIME_IN_MILLIS = 10;

    public RootEntityDocumentModelProvider(IDocumentModelDriver driver)
    {
        super(driver);
    }

    @Override
    public void deleteFromStorage(T entity) throws Exception
    {
        // Deletion is by ID, so the entity must be a RootEntity or the cast throws
        // ClassCastException.
        getDriver().deleteFromStorage(((RootEntity)entity).getID());
    }

    @Override
    public T fromStorage(String id) throws Exception
    {
        // The base implementation loads nothing and returns null. Concrete providers override it.
        return null;
    }

    @Override
    public String toStorage(T entity) throws Exception
    {
        // The base implementation stores nothing and returns null. Concrete providers override it.
        return null;
    }

    @Override
    public void setDescription(String id, String description) throws Exception
    {
        getDriver().setDescription(id, new StringPrimitive(description));
    }

    @Override
    public void removeHomeMashup(String id) throws Exception
    {
        getDriver().removeProperty(id, "homeMashup");
    }
    
    @Override
    public void setHomeMashup(String id, String homeMashup) throws Exception
    {
        getDriver().setProperty(id, "homeMashup", (IPrimitiveType)new StringPrimitive(homeMashup));
    }

    @Override
    public void setOwner(String entityId, EntityReference owner) throws Exception
    {
        // The owner reference is saved as JSON text in a string primitive under the "owner"
        // property.
        getDriver().setProperty(entityId, "owner", (IPrimitiveType)new StringPrimitive(JSONUtilities.writeJSON(owner.toJSON())));
    }

    @Override
    public void setImportedAvatar(String id, byte[] avatar) throws Exception
    {
        getDriver().setProperty(id, "avatar", (IPrimitiveType)new BlobPrimitive(avatar));
    }

    @Override
    public void setConfigurationTables(String id, ConfigurationTableCollection ctc) throws Exception
    {
        // An empty option array means the collection is serialized with default options.
        SerializationOptions options = new SerializationOptions(new SerializationOption[0]);
        getDriver().setProperty(id, "configurationTables", (IPrimitiveType)new JSONPrimitive(ctc.toJSON(options)));
    }

    @Override
    public void setConfigurationTableDefinitions(String id, ConfigurationTableDefinitionCollection ctdc) throws Exception
    {
        SerializationOptions options = new SerializationOptions(new SerializationOption[0]);
        getDriver().setProperty(id, "configurationTableDefinitions", (IPrimitiveType)new JSONPrimitive(ctdc.toJSON(options)));
    }
    
    @Override
    public ConfigurationChangeCollection getConfigurationChanges(String id) throws Exception
    {
        // The default passed here is null, so a missing property arrives as null and takes the
        // else branch.
        String configChanges = (String)getDriver().getPropertyValue(id, "configurationChanges", null, BaseTypes.STRING);
        ConfigurationChangeCollection changes = null;
        if(configChanges != null)
        {
            try
            {
                changes = ConfigurationChangeCollection.fromJSON(JSONUtilities.readJSONArray(configChanges));
            }
            catch(Exception e)
            {
                changes = new ConfigurationChangeCollection();
            }
        }
        else
        {
            changes = new ConfigurationChangeCollection();
        }
        
        return changes;
    }
    
    @Override
    public void setConfigurationChanges(String entityId, ConfigurationChangeCollection ccc) throws Exception
    {
        getDriver().setProperty(entityId, "configurationChanges", (IPrimitiveType)new StringPrimitive(JSONUtilities.writeJSONArray(ccc.toJSON())));
    }
    
    @Override
    public void setModelTags(RootEntity entity) throws Exception
    {
        // Model tags are written through the entity's document model rather than directly through
        // the driver.
        DocumentModel dm = getDocumentModel(entity);
        dm.writeModelTags();
    }

    @Override
    public void setDataTags(String entityId, TagCollection tags) throws Exception
    {
        getDriver().writeDataTags(entityId, tags);
    }

    @Override
    public void setLastModified(String id, DateTime lastModified) throws ModelAccessException
    {
        getDriver().setLastModified(id, new DatetimePrimitive(lastModified));
    }

    @Override
    public byte[] getAvatar(String id) throws Exception
    {
        // An empty byte array is passed as the default for a missing avatar property.
        return (byte[])getDriver().getPropertyValue(id, "avatar", new byte[0], BaseTypes.BLOB);
    }
    
    public Iterator<Entry<String, EntityValueCollection>> getAllEntitiesOfType(BrilabexRelationshipTypes type) throws Exception
    {
        // Every task in getAllEntities shares this single iterator, so it must only be advanced
        // through the synchronized getNextBatchOfEntities.
        return getDriver().getAllEntitiesOfType(type);
    }
    
    
    @Override
    public Map<String, RootEntity> getAllEntities(BrilabexRelationshipTypes type, boolean migratePrePPBPasswords) throws Exception
    {
        long start = System.nanoTime();
        Iterator<Entry<String, EntityValueCollection>> entityIterator = getAllEntitiesOfType(type);
        // A new pool is created for each call and shut down once the root task has joined.
        ForkJoinPool pool = new ForkJoinPool(ALL_ENTITIES_POOL_SIZE);
        AtomicInteger counter = new AtomicInteger(0);
        
        RecursiveTask<Map<String,RootEntity>> getAllEntities;
        if(migratePrePPBPasswords)
        {
            // The root task is given null rows, so it acts as a splitter and begins by pulling the
            // first batch.
            getAllEntities = new MigrateAllEntitiesFromPrePPBTask(null, entityIterator, counter);
        }
        else
        {
            getAllEntities = new AllEntitiesTask(null, entityIterator, counter);
        }
        
        pool.execute(getAllEntities);
        // join blocks until the whole chain of splitters and leaves has finished. It returns their
        // merged map keyed by entity name.
        Map<String, RootEntity> rootEntityMap = getAllEntities.join();
        pool.shutdown();
        
        long end = System.nanoTime();
        // Logs the type, the number of entities loaded and the elapsed time converted from
        // nanoseconds to milliseconds.
        _logger.debug("**FromStorageToRootEntity - Type [{}] : Count [{}] : TimeTakenMillis [{}]", type.name(), rootEntityMap.size(), TimeUnit.MILLISECONDS.convert(end - start, TimeUnit.NANOSECONDS));
                
        return rootEntityMap;
    }
    
    /**
     * The method is synchronized on the provider so that concurrent tasks never interleave hasNext
     * and next on the shared iterator. It returns at most batchSize entries, because counter is
     * compared before it is incremented (0 through 4999 for 5000). Once the iterator is exhausted
     * it returns an empty map. A key that repeats within one batch overwrites its earlier row.
     */
    protected synchronized Map<String, EntityValueCollection> getNextBatchOfEntities(Iterator<Entry<String, EntityValueCollection>> entities, int batchSize)
    {
        Map<String, EntityValueCollection> batch = new HashMap<String, EntityValueCollection>(batchSize);
        
        int counter = 0;
        while(counter++ < batchSize && entities.hasNext())
        {
            Entry<String, EntityValueCollection> entityRow = entities.next();
            batch.put(entityRow.getKey(), entityRow.getValue());
        }
        
        return batch;
    }
    
    /**
     * A task with rows is a leaf that converts its batch. A task without rows is a splitter: it
     * pulls a batch, forks a leaf for it, then runs a new splitter inline. For 12,000 entities
     * this makes three leaves and four nested splitters, the last of which finds the iterator
     * empty. Stack depth therefore grows by one for each batch.
     */
    protected class AllEntitiesTask extends RecursiveTask<Map<String, RootEntity>>
    {
        private static final long serialVersionUID = 1L;
        /**
         * This counter of forked, unfinished leaves is shared by every task of one getAllEntities
         * call.
         */
        private AtomicInteger _taskCounter;
        Map<String, EntityValueCollection> _rows;
        Iterator<Entry<String, EntityValueCollection>> _entityIterator;
        
        public AllEntitiesTask(Map<String, EntityValueCollection> rows, Iterator<Entry<String, EntityValueCollection>> entityIterator, AtomicInteger taskCounter)
        {
            this._rows = rows;
            this._entityIterator = entityIterator;
            this._taskCounter = taskCounter;
            
            // A null counter is rejected at construction because both compute and doThrottle
            // dereference it.
            if(this._taskCounter == null)
            {
                throw new RuntimeException("TaskCounter cannot be null");
            }
        }
        
        @Override
        protected Map<String, RootEntity> compute()
        {
            Map<String, RootEntity> returnVal = null;
            // Null or empty rows mark this task as a splitter.
            if(null == _rows || 0 == _rows.size())
            {
                Map<String, EntityValueCollection> entityRows = getNextBatchOfEntities(_entityIterator, ALL_ENTITIES_DEFAULT_BATCH_SIZE);
                if(null != entityRows && entityRows.size() > 0)
                {
                    // throttle
                    doThrottle();
                    AllEntitiesTask taskLeft = new AllEntitiesTask(entityRows, _entityIterator, _taskCounter);
                    // since entityRows is passed in to the AllEntitiesTask.. set it to null so it can be GCed
                    entityRows = null;
                    // The counter is incremented before the fork, so a throttle check made by the
                    // next splitter already counts this leaf. The leaf decrements it when it
                    // finishes.
                    _taskCounter.incrementAndGet();
                    taskLeft.fork();
                    AllEntitiesTask taskRight = new AllEntitiesTask(null, _entityIterator, _taskCounter);
                    returnVal = new HashMap<String, RootEntity>();
                    // The right splitter runs inline before the left leaf is joined, so this
                    // thread keeps pulling batches while the leaf runs in the pool. The left
                    // results are added after the right ones, so on a duplicate entity name the
                    // left leaf's entity wins.
                    returnVal.putAll(taskRight.compute());
                    returnVal.putAll(taskLeft.join());
                }
                else
                {
                    // This branch is reached once the iterator is exhausted. _rows is null or
                    // empty here, so the call returns an empty map and ends the recursion.
                    returnVal = allEntitiesCompute(_rows);
                }
            }
            else
            {
                returnVal = allEntitiesCompute(_rows);
                // The batch reference is dropped after conversion, and the leaf is then removed
                // from the outstanding count.
                _rows = null;
                _taskCounter.decrementAndGet();
            }
    
            return returnVal;
        }
       
        private void doThrottle()
        {
            // The counter is checked only once per split, so at most one sleep happens however far
            // over the limit the count is.
            if(_taskCounter.intValue() > ALL_ENTITIES_QUEUED_TASK_LIMIT)
            {
                try
                {
                    Thread.sleep(ALL_ENTITIES_QUEUE_WAIT_TIME_IN_MILLIS);
                }
                catch(Exception exp)
                {
                    // An interrupted sleep is only logged, and splitting continues.
                    _logger.debug("Sleep interuppted {}", exp.getMessage());
                }
            }
        }
    }
    
    /**
     * Each row is converted independently. A row whose model cannot be created, is incomplete or
     * throws is logged and skipped, so one bad entity never drops the rest of its batch. Results
     * are keyed by getEntity().getName() but hold getEntityObject(). Null or empty input yields an
     * empty map.
     */
    protected Map<String,RootEntity> allEntitiesCompute(Map<String, EntityValueCollection> rows)
    {
        if(null == rows || 0 == rows.size())
        {
            return new HashMap<String, RootEntity>(0);
        }
        
        Map<String, RootEntity> results = new HashMap<String, RootEntity>(rows.size());
        for(Entry<String, EntityValueCollection> entry : rows.entrySet())
        {
            EntityValueCollection vc = entry.getValue();
            try
            {
                DocumentModel documentModel = null;
                // Whatever converter function is currently set is used. The default calls
                // createDocumentModelFromValueCollection.
                documentModel = documentModelConverterFunction.apply(entry);
                if(documentModel == null)
                {
                    _logger.warn("Could not create document model for {}", entry.getKey());
                    continue;
                }
                // The true flag is passed in bulk loading. readEntity in the document models shown
                // passes false instead.
                documentModel.buildModel(vc, true);
                RootEntity rootEntity = documentModel.getEntity();
                RootEntity rootEntityObject = documentModel.getEntityObject();
                // Both objects are required. Otherwise the entity is left out of the results, and
                // whichever names are available are logged.
                if(rootEntity != null && rootEntityObject != null)
                {
                    results.put(rootEntity.getName(), rootEntityObject);
                }
                else
                {
                    String rootEntityName = null;
                    if(rootEntity != null)
                    {
                        rootEntityName = rootEntity.getName();
                    }
                    String rootEntityObjectName = null;
                    if(rootEntityObject != null)
                    {
                        rootEntityObjectName = rootEntityObject.getName();
                    }
                    _logger.error("Invalid documentmodel for entity found. rootEntity = {}, rootEntityObject = {}", rootEntityName, rootEntityObjectName);
                }
            }
            catch(Exception e)
            {
                // The stored "name" value identifies the failed row in the log, and the exception
                // is passed for its stack trace.
                _logger.error("Error building a model for entry {}: {}", vc.getStringValue("name"), e.getMessage(), e);
            }
        }
        return results;
    }
    
    /**
     * This task uses the same splitter and leaf scheme, counter handling and throttle as
     * AllEntitiesTask. The only difference is that its leaves convert rows with
     * migrateAllEntitiesFromPrePPBCompute.
     */
    protected class MigrateAllEntitiesFromPrePPBTask extends RecursiveTask<Map<String, RootEntity>>
    {
        private static final long serialVersionUID = 1L;
        private AtomicInteger _taskCounter;
        Map<String, EntityValueCollection> _rows;
        Iterator<Entry<String, EntityValueCollection>> _entityIterator;
        
        public MigrateAllEntitiesFromPrePPBTask(Map<String, EntityValueCollection> rows, Iterator<Entry<String, EntityValueCollection>> entityIterator, AtomicInteger taskCounter)
        {
            this._rows = rows;
            this._entityIterator = entityIterator;
            this._taskCounter = taskCounter;
            
            if(this._taskCounter == null)
            {
                throw new RuntimeException("TaskCounter cannot be null");
            }
        }
        
        @Override
        protected Map<String, RootEntity> compute()
        {
            Map<String, RootEntity> returnVal = null;
            if(null == _rows || 0 == _rows.size())
            {
                Map<String, EntityValueCollection> entityRows = getNextBatchOfEntities(_entityIterator, ALL_ENTITIES_DEFAULT_BATCH_SIZE);
                if(null != entityRows && entityRows.size() > 0)
                {
                    // throttle
                    doThrottle();
                    MigrateAllEntitiesFromPrePPBTask taskLeft = new MigrateAllEntitiesFromPrePPBTask(entityRows, _entityIterator, _taskCounter);
                    // since entityRows is passed in to the MigrateAllEntitiesFromPrePPBTask.. set it to null so it can be GCed
                    entityRows = null;
                    // The increment happens before the fork, and the matching decrement is made by
                    // the leaf after it converts its rows.
                    _taskCounter.incrementAndGet();
                    taskLeft.fork();
                    MigrateAllEntitiesFromPrePPBTask taskRight = new MigrateAllEntitiesFromPrePPBTask(null, _entityIterator, _taskCounter);
                    returnVal = new HashMap<String, RootEntity>();
                    returnVal.putAll(taskRight.compute());
                    // The left leaf's results are merged last, so they win on a duplicate entity
                    // name.
                    returnVal.putAll(taskLeft.join());
                }
                else
                {
                    // The iterator is exhausted here, so the empty rows produce an empty map and
                    // end the recursion.
                    returnVal = migrateAllEntitiesFromPrePPBCompute(_rows);
                }
            }
            else
            {
                returnVal = migrateAllEntitiesFromPrePPBCompute(_rows);
                _rows = null;
                _taskCounter.decrementAndGet();
            }
    
            return returnVal;
        }
       
        private void doThrottle()
        {
            if(_taskCounter.intValue() > ALL_ENTITIES_QUEUED_TASK_LIMIT)
            {
                try
                {
                    Thread.sleep(ALL_ENTITIES_QUEUE_WAIT_TIME_IN_MILLIS);
                }
                catch(Exception exp)
                {
                    _logger.debug("Sleep interuppted {}", exp.getMessage());
                }
            }
        }
    }
    
    /**
     * The per-row handling, error logging and keying are the same as in allEntitiesCompute, except
     * that models are built with buildPrePPBMigratedModel.
     */
    protected Map<String,RootEntity> migrateAllEntitiesFromPrePPBCompute(Map<String, EntityValueCollection> rows)
    {
        if(null == rows || 0 == rows.size())
        {
            return new HashMap<String, RootEntity>(0);
        }
        
        Map<String, RootEntity> results = new HashMap<String, RootEntity>(rows.size());
        for(Entry<String, EntityValueCollection> entry : rows.entrySet())
        {
            EntityValueCollection vc = entry.getValue();
            try
            {
                DocumentModel documentModel = null;
                documentModel = documentModelConverterFunction.apply(entry);
                if(documentModel == null)
                {
                    _logger.warn("Could not create document model for " + entry.getKey());
                    continue;
                }
                // This is the only step that differs from allEntitiesCompute.
                documentModel.buildPrePPBMigratedModel(vc, true);
                RootEntity rootEntity = documentModel.getEntity();
                RootEntity rootEntityObject = documentModel.getEntityObject();
                if(rootEntity != null && rootEntityObject != null)
                {
                    results.put(rootEntity.getName(), rootEntityObject);
                }
                else
                {
                    String rootEntityName = null;
                    if(rootEntity != null)
                    {
                        rootEntityName = rootEntity.getName();
                    }
                    String rootEntityObjectName = null;
                    if(rootEntityObject != null)
                    {
                        rootEntityObjectName = rootEntityObject.getName();
                    }
                    _logger.error("Invalid documentmodel for entity found.  rootEntity = " + rootEntityName + ", rootEntityObject = " + rootEntityObjectName);
                }
            }
            catch(Exception e)
            {
                _logger.error("Error building a model for entry {} {}", vc.getStringValue("name"), e.getMessage(), e);
            }
        }
        return results;
    }
    
    /**
     * By default the entry key is the entity ID and the value holds its stored properties, both
     * passed to createDocumentModelFromValueCollection. Subclasses may replace this function, as
     * ScriptFunctionLibraryDocumentModelProvider does in its constructor.
     */
    private Function<Entry<String, EntityValueCollection>, DocumentModel> documentModelConverterFunction = new Function<Entry<String, EntityValueCollection>, DocumentModel>()
    {
        @Override
        public DocumentModel apply(Entry<String, EntityValueCollection> entry)
        {
            return createDocumentModelFromValueCollection(entry.getKey(), entry.getValue());
        }
    };

    public Function<Map.Entry<String,EntityValueCollection>,DocumentModel> getDocumentModelConverterFunction()
    {
        return documentModelConverterFunction;
    }

    /**
     * Bulk-load tasks read this field while they run, so the converter should be set before
     * getAllEntities is called.
     */
    public void setDocumentModelConverterFunction(Function<Map.Entry<String,EntityValueCollection>,DocumentModel> documentModelConverterFunction)
    {
        this.documentModelConverterFunction = documentModelConverterFunction;
    }

    @Override
    public void setProject(String id, String project) throws Exception
    {
        getDriver().writeProject(id, project);
    }

    @Override
    public <C extends ICharacteristic, TK extends Comparable<TK>> ICharacteristicDao<C> createCharacteristic(BaseIdToken<TK> ownerToken, BrilabexRelationshipTypes characteristic)
    {
        // Creating, looking up and querying characteristics is delegated entirely to the driver.
        return this.getDriver().createCharacteristic(ownerToken, characteristic);
    }

    @Override
    public <C extends ICharacteristic, TK extends Comparable<TK>> ICharacteristicDao<C> getCharacteristic(BrilabexRelationshipTypes characteristic, BaseIdToken<TK> ownerToken, String name)
    {
        return this.getDriver().getCharacteristic(characteristic, ownerToken, name);
    }

    @Override
    public <T extends ICharacteristic, E extends Map<String, T>> IQueryCharacteristicDao<T,E> getQueryCharacteristic(BrilabexRelationshipTypes characteristic)
    {
        return this.getDriver().getQueryCharacteristic(characteristic);
    }
    
    
}
