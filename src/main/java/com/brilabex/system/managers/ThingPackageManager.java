/*
 * Holds the name-keyed collection of ThingPackage entities and writes them through the
 * thing-package model provider on create and update. It can also initialize every cached package.
 * initializeAllThingPackages runs each package's initializeThingPackage concurrently and turns a
 * failure into an unchecked exception for the caller. Deserialization and blank instances come
 * from ThingPackage, and getInstance supplies the shared manager.
 */
package com.brilabex.system.managers;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.provider.IRootEntityModelProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.ContextType;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.thingpackages.ThingPackage;

import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

public class ThingPackageManager extends BaseManager
{

	// Members
	
	private static volatile ThingPackageManager singleton = null;	
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ThingPackageManager.class);
    
	// Constructors
	
	private ThingPackageManager()
	{
		// Both relationship types are in place before initializeAvatar() runs, the last step of
		// the private constructor.
		_collectionType = RelationshipTypes.BrilabexRelationshipTypes.ThingPackages;
		_entityType = RelationshipTypes.BrilabexRelationshipTypes.ThingPackage;
		
		initializeAvatar();
	}

	
	// Instance Methods	
	
    @Override
    public CompletableFuture<ThingPackage> fromJSON(JSONObject json, SerializationOptions options)
    {
        return ThingPackage.fromJSON(json, options);
    }

    @Override
    public CompletableFuture<ThingPackage> fromXML(Element xmlEl, SerializationOptions options)
    {
        return ThingPackage.fromXML(xmlEl, options);
    }
	
    @Override
    public ThingPackage getSkeletonInstance() throws Exception 
    {
        return new ThingPackage();
    }

	/**
	 * Double-checked locking on the class. The inner null test stops two threads that raced past
	 * the outer test from creating two managers, and volatile makes the constructed instance
	 * visible to every thread.
	 */
	public static ThingPackageManager getInstance()
	{
		if (singleton == null)
			synchronized (ThingPackageManager.class)
			{
				if (singleton == null)
					singleton = new ThingPackageManager();
			}

		return singleton;
	}
    
    public void initializeAllThingPackages(ContextType providerContext) throws Exception
    {
        // Packages are initialized on a parallel stream, so order is unspecified and initializers
        // may run at the same time on different threads. No package can count on another having
        // been initialized first.
        this.getEntityCollection().values().parallelStream().map(e -> (ThingPackage)e).forEach(tp ->
        {
            try
            {
                // The guard skips building the message string when debug logging is off.
                if (_logger.isDebugEnabled())
                {
                    _logger.debug("Initializing " + tp.getName());
                }
                tp.initializeThingPackage();
            }
            catch (Exception e)
            {
                _logger.error("Failed to initialize package " + tp.getName(), e);
                // Checked exceptions cannot leave the lambda, so the failure is logged and wrapped
                // in a RuntimeException, which forEach rethrows to the caller. Other packages may
                // already have been initialized by the time it surfaces.
                throw new RuntimeException("Failed to initialize package " + tp.getName(), e);
            }
        });
    }
	
    @Override
    public IRootEntityModelProvider<ThingPackage> getModelProvider() throws Exception 
    {
        return PlatformSubsystem.getModelProvider().getThingPackageModelProvider();
    }
	
    @Override
    public ThingPackage getEntity(String key) 
    {
        // Narrows the base lookup to ThingPackage; a null result passes through the cast
        // unchanged.
        return (ThingPackage)super.getEntity(key);
    }
	
    @Override
    public ThingPackage getEntityDirect(String key) 
    {
        return (ThingPackage)super.getEntityDirect(key);
    }
    
	@Override
	protected void handleCreateEntity(RootEntity entity) throws Exception
	{
	    ThingPackage thingPackage = (ThingPackage)entity;
		// Package names are the collection keys, so a name already cached is rejected before
		// storage is touched.
		ThingPackage foundPackage = (ThingPackage)this.getEntityCollection().get(thingPackage.getName());
		if (foundPackage != null) throw new Exception("ThingPackage " + thingPackage.getName() + " Already Exists");	

		try
		{
		    // Storage is written first, so the collection gains the package only if toStorage
		    // succeeds. A failure is rethrown as a new Exception with the original message
		    // appended.
		    getModelProvider().toStorage(thingPackage);			
			this.getEntityCollection().put(thingPackage.getName(), thingPackage);

            if (_logger.isDebugEnabled())
            {
                _logger.debug("*** ThingPackage added successfully ***..");
            }
		}
		catch (Exception e)
		{
			throw new Exception("Unable to create thingPackage: " + e.getMessage());
		}		
	}
	
    @Override
    protected void handleUpdateEntity(RootEntity oldEntity, RootEntity newEntity) throws Exception
    {
        ThingPackage updatedPackage = (ThingPackage)newEntity;
        ThingPackage thingPackage = (ThingPackage)this.getEntityCollection().get(updatedPackage.getName());
        if (thingPackage == null)
            throw new Exception("ThingPackage " + updatedPackage.getName() + " Does Not Exist");

        try
        {
            // The replacement keeps the cached package's ID. An update for a name not yet cached
            // is rejected above rather than treated as a create.
            updatedPackage.setID(thingPackage.getID());
            
            getModelProvider().toStorage(updatedPackage);
            this.getEntityCollection().put(updatedPackage.getName(), updatedPackage);

            if (_logger.isDebugEnabled())
            {
                _logger.debug("*** ThingPackage updated successfully ***..");
            }
        }
        catch (Exception e)
        {
            throw new Exception("Unable to update thingPackage: " + e.getMessage());
        }
    }
}
