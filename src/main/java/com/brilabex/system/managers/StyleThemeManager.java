/*
 * Maintains the name-keyed in-memory set of StyleTheme entities and mirrors each create, update
 * and delete into storage through the style-theme model provider. Create and update write to
 * storage before the collection changes. A delete removes the theme from storage, then from the
 * collection, then clears its relationships. JSON and XML parsing and blank themes are delegated
 * to StyleTheme, and getInstance lazily builds the shared manager.
 */
package com.brilabex.system.managers;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.provider.IRootEntityModelProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.ContextType;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.system.subsystems.relationships.RelationshipSubsystem;
import com.brilabex.ux.styles.StyleTheme;

import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

public final class StyleThemeManager extends BaseManager
{

	// Members
	
	private static volatile StyleThemeManager singleton = null;	
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(StyleThemeManager.class);	
	

	// Constructors
	
	private StyleThemeManager()
	{
		// Set before initializeAvatar() is called; the private constructor leaves getInstance as
		// the only entry point.
		_collectionType = RelationshipTypes.BrilabexRelationshipTypes.StyleThemes;
		_entityType = RelationshipTypes.BrilabexRelationshipTypes.StyleTheme;
		
		initializeAvatar();
	}

	
	// Instance Methods	
	
    @Override
    public CompletableFuture<StyleTheme> fromJSON(JSONObject json, SerializationOptions options)
    {
        return StyleTheme.fromJSON(json, options);
    }

    @Override
    public CompletableFuture<StyleTheme> fromXML(Element xmlEl, SerializationOptions options)
    {
        return StyleTheme.fromXML(xmlEl, options);
    }
	
    @Override
    public StyleTheme getSkeletonInstance() throws Exception 
    {
        return new StyleTheme();
    }

	/**
	 * Lazily creates the instance under the class lock. The repeated null check inside the block
	 * keeps two threads that both saw null from each building a manager, and volatile makes the
	 * finished object visible to all threads.
	 */
	public static StyleThemeManager getInstance()
	{
		if (singleton == null)
			synchronized (StyleThemeManager.class)
			{
				if (singleton == null)
					singleton = new StyleThemeManager();
			}

		return singleton;
	}
	
    @Override
    public IRootEntityModelProvider<StyleTheme> getModelProvider() throws Exception 
    {
        return PlatformSubsystem.getModelProvider().getStyleThemeModelProvider();
    }
	
    @Override
    public StyleTheme getEntity(String key) 
    {
        return (StyleTheme)super.getEntity(key);
    }
	
    @Override
    public StyleTheme getEntityDirect(String key) 
    {
        return (StyleTheme)super.getEntityDirect(key);
    }
    
    @Override
    protected void handleDeleteOrPatchRemoveEntity(String entityID, ContextType providerContext) throws Exception
    {
        // Looks the theme up by the ID argument. An absent entry fails here, before storage or the
        // collection is touched.
        StyleTheme styleTheme = (StyleTheme)this.getEntityCollection().get(entityID);
        
        if (styleTheme == null)
            throw new Exception("StyleTheme " + entityID + " Does Not Exist - Cannot Delete");
        
        try
        {
            // Secondary operations skip the storage delete but still drop the cached entry and its
            // relationships.
            if (!providerContext.isSecondaryOperation())
            {
                getModelProvider().deleteFromStorage(styleTheme);
            }
            this.getEntityCollection().remove(entityID);
            RelationshipSubsystem.clearRelationshipsForEntity(styleTheme);
        }
        catch (Exception ex)
        {
            _logger.warn("Unable to delete styleTheme: [" + entityID + "] " + ex.getMessage());
            // Whether the error propagates depends on how far the delete got. If storage deletion
            // failed, the entry is still cached and the exception is rethrown. If the entry was
            // already removed and only clearing relationships failed, the warning is the only
            // trace and the call returns normally.
            if (this.getEntityCollection().containsKey(entityID))
            {
                throw ex;
            }
        }
    }    
    
	@Override
	protected void handleCreateEntity(RootEntity entity) throws Exception
	{
	    StyleTheme theme = (StyleTheme)entity;
		// Rejects a second theme with the same name, since the name is the collection key.
		StyleTheme foundTheme = (StyleTheme)this.getEntityCollection().get(theme.getName());
		if (foundTheme != null) throw new Exception("StyleTheme " + theme.getName() + " Already Exists");	

		try
		{
		    // The collection is updated only after toStorage succeeds. Any failure is rethrown as
		    // a new Exception with the original message prefixed.
		    getModelProvider().toStorage(theme);			
			this.getEntityCollection().put(theme.getName(), theme);

			_logger.debug("*** StyleTheme added successfully ***..");
		}
		catch (Exception e)
		{
			throw new Exception("Unable to create styleTheme: " + e.getMessage());
		}		
	}
	
    @Override
    protected void handleUpdateEntity(RootEntity oldEntity, RootEntity newEntity) throws Exception
    {
        StyleTheme updatedTheme = (StyleTheme)newEntity;
        StyleTheme theme = (StyleTheme)this.getEntityCollection().get(updatedTheme.getName());
        if (theme == null)
            throw new Exception("StyleTheme " + updatedTheme.getName() + " Does Not Exist");

        try
        {
            // The incoming theme inherits the cached theme's ID, so an update replaces the
            // existing entry under the same name rather than adding one.
            updatedTheme.setID(theme.getID());
            
            getModelProvider().toStorage(updatedTheme);
            this.getEntityCollection().put(updatedTheme.getName(), updatedTheme);

            _logger.debug("*** StyleTheme updated successfully ***..");
        }
        catch (Exception e)
        {
            throw new Exception("Unable to update styleTheme: " + e.getMessage());
        }
    }
	
}
