/*
 * Keeps a name-keyed collection of data analysis definitions in step with the model provider that
 * the platform subsystem returns. Create, update and delete first check the collection by name.
 * They then write to storage and change the collection only after the storage call returns. A read
 * uses the cached entry only for its ID and returns the object rebuilt by fromStorage. JSON and
 * XML deserialization and skeleton creation are passed straight to DataAnalysisDefinition.
 */
package com.brilabex.system.managers;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.dataanalysis.DataAnalysisDefinition;
import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.provider.IRootEntityModelProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.ContextType;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

public final class DataAnalysisDefinitionManager extends BaseManager 
{    
	/**
	 * volatile is needed by the double-checked locking in getInstance, so another thread cannot
	 * see the reference before the constructor has finished.
	 */
	private volatile static DataAnalysisDefinitionManager singleton = null;
	
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(DataAnalysisDefinitionManager.class);
    
    
    //**************************************************************************
    // DataAnalysisDefinition Manager Singleton Management
    //**************************************************************************
    
    /**
     * Local Constructor.  <br>
	 * By making this private the class can only be instantiated by its internal methods.  
	 * This forces an DataAnalysisDefinitionManager singleton pattern.
     */
    private DataAnalysisDefinitionManager()
    {
        // These relationship types are given to the base manager for the collection and for each
        // entity, and both are set before initializeAvatar runs.
        _collectionType = RelationshipTypes.BrilabexRelationshipTypes.DataAnalysisDefinitions;
        _entityType =  RelationshipTypes.BrilabexRelationshipTypes.DataAnalysisDefinition;
        
        initializeAvatar();
    }

    @Override
    public CompletableFuture<DataAnalysisDefinition> fromJSON(JSONObject entityElt,
                    SerializationOptions serializationOptions) {
        return DataAnalysisDefinition.fromJSON(entityElt, serializationOptions);

    }
    
    @Override
    public CompletableFuture<DataAnalysisDefinition> fromXML(Element entityElt,
                    SerializationOptions serializationOptions){
        return DataAnalysisDefinition.fromXML(entityElt, serializationOptions);
    }
    
    @Override
    public DataAnalysisDefinition getSkeletonInstance() throws Exception {
        return new DataAnalysisDefinition();
    }
    
    /**
     * DataAnalysisDefinition Manager Singleton get method.  <br>
     * This method creates the singleton instance if one does not already exist, otherwise 
     * it returns the singleton instance.
     * @return DataAnalysisDefinitionManager
     */
    public static DataAnalysisDefinitionManager getInstance()
    {
        // The unlocked check skips the lock once the instance exists. The second check inside the
        // lock stops two threads that both saw null from each building an instance.
        if (singleton == null)
        {
            synchronized (DataAnalysisDefinitionManager.class)
            {
            	if (singleton == null)
                    singleton = new DataAnalysisDefinitionManager();
            }
        }
        return singleton;
    }
    
    @Override
    public IRootEntityModelProvider<DataAnalysisDefinition> getModelProvider() throws Exception {
    	// The provider is looked up again on each call rather than held in a field.
    	return PlatformSubsystem.getModelProvider().getDataAnalysisDefinitionModelProvider();
    }
    
    //**************************************************************************
    // Cache Management Methods for the DataAnalysisDefinition Objects Managed By This Manager
    //**************************************************************************
    
    public DataAnalysisDefinition getEntity(String entityName)
    {
        // The base manager's result is narrowed by a cast, so an entry of any other type would
        // throw ClassCastException here.
        return (DataAnalysisDefinition)super.getEntity(entityName);
    }
    
    public DataAnalysisDefinition getEntityDirect(String entityName)
    {
        return (DataAnalysisDefinition)super.getEntityDirect(entityName);
    }
    
    @Override
	public DataAnalysisDefinition handleReadEntity(String entityName) {
        // The collection is keyed by name. The cached entity supplies only the ID, and the object
        // returned comes from fromStorage, not from the collection.
        RootEntity entity = getEntityCollection().get(entityName);

        DataAnalysisDefinition readDataAnalysisDefinition = null;
        // The result is null when the name is not in the collection or when any step fails,
        // including a null from fromStorage reaching initializeEntity. Failures are logged, not
        // thrown, so callers must handle null.
        if (entity != null) {
            try {
                readDataAnalysisDefinition = getModelProvider()
                                .fromStorage(entity.getID());
                readDataAnalysisDefinition.initializeEntity(ContextType.NONE);
                
            } catch (Exception e) {
                _logger.error("Unable to read data analysis definintion : " + entityName + " : " + e.getMessage());
            }
        }
        return readDataAnalysisDefinition;
    }
    
    
    @Override
    protected void handleDeleteOrPatchRemoveEntity(String DataAnalysisDefinitionID, ContextType contextType) throws Exception 
    {
        // The parameter is used as the collection key, and create and update put entries under
        // getName().
        DataAnalysisDefinition dataAnalysisDefinition = (DataAnalysisDefinition)this.getEntityCollection().get(DataAnalysisDefinitionID);        
        if (dataAnalysisDefinition == null) {
            // A missing entry fails before any storage call is made.
            throw new Exception("DataAnalysisDefinition " + DataAnalysisDefinitionID + " Does Not Exist - Cannot Delete");                                         
        } 
        // A storage failure is logged and rethrown, and the cache entry is kept because remove is
        // skipped.
        try {
            this.getModelProvider().deleteFromStorage(dataAnalysisDefinition);
            getEntityCollection().remove(DataAnalysisDefinitionID);
        } catch (Exception ex) {
            _logger.warn("Unable to delete DataAnalysisDefinition: ["+DataAnalysisDefinitionID+"] " + ex.getMessage());
            throw ex;
        }
    }
    
    @Override
    protected void handleUpdateEntity(RootEntity existingEntity, RootEntity entity) throws Exception
    {
        DataAnalysisDefinition dataAnalysisDefinition = (DataAnalysisDefinition)entity;
        
        // The stored counterpart is looked up by the incoming entity's name. A name that is not
        // already in the collection therefore fails here, before storage is touched.
        DataAnalysisDefinition existingDataAnalysisDefinition = (DataAnalysisDefinition)this.getEntityCollection().get(dataAnalysisDefinition.getName());
        if (existingDataAnalysisDefinition == null) {
            throw new Exception("DataAnalysisDefinition " + dataAnalysisDefinition.getName() + " Does Not Exist");                                         
        }
        
        // During an import, the existing entity's permissions are merged into the incoming one
        // before it is saved. Outside an import, the incoming permissions are saved as they
        // arrived.
        if(ThreadLocalContext.isImportActive()) {
            dataAnalysisDefinition.mergePermissions(existingDataAnalysisDefinition);
        }

        try {
            // The incoming entity takes the stored ID so the storage write refers to the existing
            // record. The collection entry is then replaced under the same name.
            dataAnalysisDefinition.setID(existingDataAnalysisDefinition.getID());
            this.getModelProvider().toStorage(dataAnalysisDefinition);
            this.getEntityCollection().put(dataAnalysisDefinition.getName(), dataAnalysisDefinition); 
            
            if(_logger.isDebugEnabled()) {
                _logger.debug("*** DataAnalysisDefinition updated successfully ***..");
            }
        } catch (Exception ex) {
            // The collection is left unchanged when storage fails. Only the original message is
            // kept, because the original exception type and stack trace are not chained.
            throw new Exception("Unable to update data analysis definition: " + ex.getMessage());
        }
        
    }
    
    
    @Override
    protected void handleCreateEntity(RootEntity entity) throws Exception 
    {
        DataAnalysisDefinition dad = (DataAnalysisDefinition)entity;
        
        // A duplicate name is rejected before storage is touched.
        DataAnalysisDefinition existingDataAnalysisDefinition = (DataAnalysisDefinition)this.getEntityCollection().get(dad.getName());

        if (existingDataAnalysisDefinition != null) 
        {
            throw new Exception("DataAnalysisDefinition " + dad.getName() + " Already Exists");                                         
        }
        try {
            // The storage write comes first, and the entity enters the collection only if it
            // succeeds, so a failed create leaves the collection unchanged.
            this.getModelProvider().toStorage(dad);
            this.getEntityCollection().put(dad.getName(), dad);
            
            if(_logger.isDebugEnabled()) {
                _logger.debug("*** Data Analysis Definition added successfully ***..");
            }
            
        } catch (Exception eStart) { 
                // The wrapper keeps only the message of the storage failure, not its type or stack
                // trace.
                throw new Exception("Unable to create DataAnalysisDefinition: " + eStart.getMessage());
        }
    }   
}
