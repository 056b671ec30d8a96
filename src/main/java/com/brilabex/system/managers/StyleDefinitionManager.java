/*
 * Keeps the one in-memory set of StyleDefinition entities, keyed by name, in step with storage.
 * Create and update write through the style-definition model provider first, and only then put the
 * entity into the manager's entity collection. If the write fails, the collection is left
 * unchanged. Parsing from JSON or XML and building blank instances are handed to StyleDefinition,
 * and callers reach the shared manager through getInstance.
 */
package com.brilabex.system.managers;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.provider.IRootEntityModelProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.ux.styles.StyleDefinition;

import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

public final class StyleDefinitionManager extends BaseManager
{

	// Members
	
	private static volatile StyleDefinitionManager singleton = null;	
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(StyleDefinitionManager.class);	
	

	// Constructors
	
	private StyleDefinitionManager()
	{
		// The constructor is private, so getInstance is the only way to get a manager. The
		// collection and entity relationship types are assigned before initializeAvatar() runs as
		// the last construction step.
		_collectionType = RelationshipTypes.BrilabexRelationshipTypes.StyleDefinitions;
		_entityType = RelationshipTypes.BrilabexRelationshipTypes.StyleDefinition;
		
		initializeAvatar();
	}

	
	// Instance Methods	
	
    @Override
    public CompletableFuture<StyleDefinition> fromJSON(JSONObject json, SerializationOptions options)
    {
        return StyleDefinition.fromJSON(json, options);
    }

    @Override
    public CompletableFuture<StyleDefinition> fromXML(Element xmlEl, SerializationOptions options)
    {
        return StyleDefinition.fromXML(xmlEl, options);
    }
	
    @Override
    public StyleDefinition getSkeletonInstance() throws Exception 
    {
        return new StyleDefinition();
    }

	/**
	 * Double-checked locking. The first null test skips the class lock once the instance exists.
	 * The second test inside the lock stops two racing first callers from both building one. The
	 * volatile field publishes the fully constructed instance to other threads.
	 */
	public static StyleDefinitionManager getInstance()
	{
		if (singleton == null)
			synchronized (StyleDefinitionManager.class)
			{
				if (singleton == null)
					singleton = new StyleDefinitionManager();
			}

		return singleton;
	}
	
    @Override
    public IRootEntityModelProvider<StyleDefinition> getModelProvider() throws Exception 
    {
        return PlatformSubsystem.getModelProvider().getStyleDefinitionModelProvider();
    }
	
    @Override
    public StyleDefinition getEntity(String key) 
    {
        // Narrows the base lookup to StyleDefinition; a null result passes through the cast
        // unchanged.
        return (StyleDefinition)super.getEntity(key);
    }
	
    @Override
    public StyleDefinition getEntityDirect(String key) 
    {
        return (StyleDefinition)super.getEntityDirect(key);
    }
    
	@Override
	protected void handleCreateEntity(RootEntity entity) throws Exception
	{
	    StyleDefinition definition = (StyleDefinition)entity;
		// Duplicates are detected by name, the same key the definition is stored under below.
		StyleDefinition foundDefinition = (StyleDefinition)this.getEntityCollection().get(definition.getName());
		if (foundDefinition != null) throw new Exception("StyleDefinition " + definition.getName() + " Already Exists");	

		try
		{
		    // Storage is written before the collection, so if toStorage throws, the put is
		    // skipped. The failure is rethrown as a new Exception that carries only the original
		    // message text.
		    getModelProvider().toStorage(definition);			
			this.getEntityCollection().put(definition.getName(), definition);

			_logger.debug("*** StyleDefinition added successfully ***..");
		}
		catch (Exception e)
		{
			throw new Exception("Unable to create styleDefinition: " + e.getMessage());
		}		
	}
	
    @Override
    protected void handleUpdateEntity(RootEntity oldEntity, RootEntity newEntity) throws Exception
    {
        StyleDefinition updatedDefinition = (StyleDefinition)newEntity;
        StyleDefinition definition = (StyleDefinition)this.getEntityCollection().get(updatedDefinition.getName());
        if (definition == null)
            throw new Exception("StyleDefinition " + updatedDefinition.getName() + " Does Not Exist");

        try
        {
            // The incoming object takes the cached entry's ID, so the replacement keeps the
            // identity of the definition it overwrites under the same name.
            updatedDefinition.setID(definition.getID());
            
            getModelProvider().toStorage(updatedDefinition);
            this.getEntityCollection().put(updatedDefinition.getName(), updatedDefinition);

            _logger.debug("*** StyleDefinition updated successfully ***..");
        }
        catch (Exception e)
        {
            throw new Exception("Unable to update styleDefinition: " + e.getMessage());
        }
    }
	
}
