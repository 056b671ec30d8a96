/*
 * Manages the registry of Subsystem entities. It persists and caches them on create and update,
 * stops and removes them on delete, and answers queries over the cached set. A delete first stops
 * the subsystem, then removes it from storage, the collection and the relationship graph; failures
 * in either phase are logged and not rethrown. getSubsystemStatus turns the cached subsystems into
 * a sorted status table. migrate updates the workflow subsystem's configuration when the metadata
 * comes from an older platform version. getSubsystemSingletonName finds a cached subsystem's name
 * by its class.
 */
package com.brilabex.system.managers;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.provider.IRootEntityModelProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.ContextType;
import com.brilabex.system.BrilaBexServer;
import com.brilabex.system.subsystems.Subsystem;
import com.brilabex.system.subsystems.flow.WorkflowSubsystem;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.system.subsystems.relationships.RelationshipSubsystem;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

public final class SubsystemManager extends BaseManager
{

	// Members
	
	private static volatile SubsystemManager singleton = null;	
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(SubsystemManager.class);	
	

	// Constructors
	
	private SubsystemManager()
	{
		// Assigned before initializeAvatar() runs. Because the constructor is private, instances
		// come only from getInstance.
		_collectionType = RelationshipTypes.BrilabexRelationshipTypes.Subsystems;
		_entityType = RelationshipTypes.BrilabexRelationshipTypes.Subsystem;
		
		initializeAvatar();
	}

	
	// Instance Methods	
	
    @Override
    public CompletableFuture<Subsystem> fromJSON(JSONObject json, SerializationOptions options)
    {
        return Subsystem.fromJSON(json, options);
    }

    @Override
    public CompletableFuture<Subsystem> fromXML(Element xmlEl, SerializationOptions options)
    {
        return Subsystem.fromXML(xmlEl, options);
    }
	
    @Override
    public Subsystem getSkeletonInstance() throws Exception 
    {
        return new Subsystem();
    }

	/**
	 * Double-checked locking: only the first callers that see null contend for the class lock, and
	 * the volatile field keeps other threads from seeing a partly built manager.
	 */
	public static SubsystemManager getInstance()
	{
		if (singleton == null)
			synchronized (SubsystemManager.class)
			{
				if (singleton == null)
					singleton = new SubsystemManager();
			}

		return singleton;
	}
	
    @Override
    public IRootEntityModelProvider<Subsystem> getModelProvider() throws Exception 
    {
        return PlatformSubsystem.getModelProvider().getSubsystemModelProvider();
    }
	
    @Override
    public Subsystem getEntity(String key) 
    {
        return (Subsystem)super.getEntity(key);
    }
	
    @Override
    public Subsystem getEntityDirect(String key) 
    {
        return (Subsystem)super.getEntityDirect(key);
    }
    
    @Override
    protected void handleDeleteOrPatchRemoveEntity(String entityID, ContextType providerContext) throws Exception
    {
        // The subsystem is looked up by the ID argument. An unknown ID throws before any stop or
        // delete is attempted.
        Subsystem subsystem = (Subsystem)this.getEntityCollection().get(entityID);
        
        if (subsystem == null)
            throw new Exception("Subsystem " + entityID + " Does Not Exist - Cannot Delete");

        // stop the subsystem first
        try
        {
        	// The stop flag follows the same rule as the storage delete below: false for a
        	// secondary operation, true otherwise.
        	if (providerContext.isSecondaryOperation())
        	{
        		subsystem.stopInternal(false, providerContext);
        	}
        	else
        	{
        		subsystem.stopInternal(true, providerContext);
        	}
        }
        catch (Exception ex)
        {
            // A failed stop is logged with full exception details but does not prevent the delete
            // from going ahead.
            _logger.warn("Failed to stop subsystem : [" + entityID + "] because " + ex.getMessage());
            LogUtilities.logExceptionDetails(this.getClass(), ex);
        }
        
        // now delete it
        try
        {
            // Storage is touched only for primary operations; the cached entry and its
            // relationships are removed in both cases.
            if (!providerContext.isSecondaryOperation())
            {
                getModelProvider().deleteFromStorage(subsystem);
            }
            this.getEntityCollection().remove(entityID);
            RelationshipSubsystem.clearRelationshipsForEntity(subsystem);
        }
        catch (Exception ex)
        {
            // Unlike the create and update paths, delete failures end here. Callers return
            // normally even when the subsystem may still be cached or stored.
            _logger.warn("Unable to delete subsystem : [" + entityID + "] " + ex.getMessage());
            // we do not throw an exception
        }
    }    
    
	@Override
	protected void handleCreateEntity(RootEntity entity) throws Exception
	{
	    Subsystem subsystem = (Subsystem)entity;
		// Name-based duplicate check; the name is also the key used by the put below.
		Subsystem foundSubsystem = (Subsystem)this.getEntityCollection().get(subsystem.getName());
		if (foundSubsystem != null) throw new Exception("Subsystem " + subsystem.getName() + " Already Exists");	

		try
		{
		    // Writing storage first means a failed write leaves the cache without the new
		    // subsystem, and the error is rethrown with its message prefixed.
		    getModelProvider().toStorage(subsystem);			
			this.getEntityCollection().put(subsystem.getName(), subsystem);

			_logger.debug("*** Subsystem added successfully ***..");
		}
		catch (Exception e)
		{
			throw new Exception("Unable to create subsystem: " + e.getMessage());
		}		
	}
	
    @Override
    protected void handleUpdateEntity(RootEntity oldEntity, RootEntity newEntity) throws Exception
    {
        Subsystem updatedSubsystem = (Subsystem)newEntity;
        Subsystem subsystem = (Subsystem)this.getEntityCollection().get(updatedSubsystem.getName());
        if (subsystem == null)
            throw new Exception("Subsystem " + updatedSubsystem.getName() + " Does Not Exist");

        try
        {
            // Carries the cached subsystem's ID over to the replacement before it is written and
            // cached under the same name.
            updatedSubsystem.setID(subsystem.getID());
            
            getModelProvider().toStorage(updatedSubsystem);
            this.getEntityCollection().put(updatedSubsystem.getName(), updatedSubsystem);

            _logger.debug("*** Subsystem updated successfully ***..");
        }
        catch (Exception e)
        {
            throw new Exception("Unable to update subsystem: " + e.getMessage());
        }
    }
    
    /**
     * Iterates over all the configured subsystems and creates an infotable containing the current
     * status of each
     * 
     * 
     * @return InfoTable containing entries of current subsystem state
     * @throws Exception
     */
    public InfoTable getSubsystemStatus() throws Exception 
    {
        // Rows are built from the SubsystemStatus data shape. Each cached subsystem adds one row
        // with seven values, so an empty collection yields an empty table.
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("SubsystemStatus");

        for (RootEntity e : this.getEntityCollection().values())
        {
            Subsystem subsystem = (Subsystem)e;
            ValueCollection values = new ValueCollection();
            values.put("name", new StringPrimitive(subsystem.getName()));
            values.put("description", new StringPrimitive(subsystem.getDescription()));
            values.put("friendlyName", new StringPrimitive(subsystem.getFriendlyName()));
            values.put("isRunning", new BooleanPrimitive(subsystem.isRunning()));
            values.put("autoStart", new BooleanPrimitive(subsystem.isAutoStart()));
            values.put("enabled", new BooleanPrimitive(subsystem.isEnabled()));
            values.put("state", new StringPrimitive(subsystem.getSubsystemState().name()));
            result.addRow(values);
        }
        // Rows are added in collection iteration order, so this sort on the name column is what
        // gives the table a predictable order.
        result.sortRows(new GenericSorter("name", true));
        
        return result;
    }

    public void migrate(ValueCollection metadata, boolean persist) throws Exception
    {
        
        // Metadata reporting platform 9.1.0 or later needs no migration. For example, 9.0.5 or
        // 8.4.0 falls through to the workflow update, while 9.1.0 and 9.2.0 return here.
        if (BrilaBexServer.isPlatformVersionGreaterOrEqualTo(metadata, 9, 1, 0))
            return; // Workflow Subsystem config table does not need migration 

        // Find Workflow Subsystem
        for(RootEntity entity : getEntityCollection().values())
        {
            // Only the first entity named exactly WorkflowSubsystem is updated, and null entries
            // are skipped. If no such entity is cached, the method does nothing. The cast below
            // throws ClassCastException if an entity with that name is of another class.
            if (entity != null && entity.getName().equals("WorkflowSubsystem"))
            {
                WorkflowSubsystem workflowSubsystem = (WorkflowSubsystem) entity;
                // Update config table for Workflow Subsystem 
                workflowSubsystem.UpdateConfigTable("MigrationInformation");

                return;
            }
        }
    }
    
    /**
     * Get the name of a singleton instance from the singleton subsystems cached in the entity collection
     * 
     * @return singleton name
     */
    public <T extends Subsystem> String getSubsystemSingletonName(Class<T> clazz)
    {
        // Returns the name of the first cached entity whose class is clazz or a subclass of it, in
        // collection iteration order. When several match, that order decides which name comes
        // back; null means none matched.
        for(RootEntity entity : this.getEntityCollection().values())
        {
            if (clazz.isAssignableFrom(entity.getClass()))
            {
                return entity.getName();
            }
        }
        
        return null;
    }
}
