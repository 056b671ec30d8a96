/*
 * Singleton manager for ThingGroup entities: it creates, reads, updates and deletes groups against
 * the model provider and the in-memory entity collection, and owns two caches, direct parents and
 * inherited visibility permissions, the second built on the first. Caches are built only after
 * initializeCollection loads the collection, cleared on primary deletes, and rebuilt by
 * reinitializeCaches. Visibility checks hand both caches to ThingGroupPermissionsChecker and
 * report not visible on any error. Parent and inherited-permission lookups read these caches, so
 * initializeCollection must have run before them.
 */
package com.brilabex.thinggroups;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.DatabaseEntryNotFoundException;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.provider.IThingGroupModelProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.permissions.ISecurable;
import com.brilabex.security.permissions.Permission;
import com.brilabex.system.ContextType;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.system.managers.SubsystemManager;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.system.subsystems.users.UserManagementSubsystem;
import com.brilabex.system.subsystems.utilization.UtilizationStatistics;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

public final class ThingGroupManager extends BaseManager
{
	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
	 * to other threads.
	 */
	private volatile static ThingGroupManager singleton = null;
	private static final Logger _appLogger = LogUtilities.getInstance().getApplicationLogger(ThingGroupManager.class);
	private static final Logger _errorLogger = LogUtilities.getInstance().getErrorLogger(ThingGroupManager.class);
	private static final Logger _securityLogger = LogUtilities.getInstance().getSecurityLogger(ThingGroupManager.class);
	
	// The name of the root node representing ThingGroups in the Cache.
	static final String STAT_NODE_TG = "tg";
	// The name of the node representing the Visibility Permissions in the Cache.
	static final String STAT_NODE_VPD = "vpd";
	// The Statistic name to begin and end.
	private static String TGVPD;
	/**
	 * If building the statistic name throws, TGVPD stays null and the failure is only logged;
	 * class loading still completes.
	 */
	static
	{
		try {
			TGVPD = UtilizationStatistics.VISIBILITYPERMISSIONS.buildStatisticName(STAT_NODE_TG, STAT_NODE_VPD);
		} catch (Exception e) {
			_errorLogger.error("Failed to initialize ThingGroup statistics", e);
			_securityLogger.warn("Failed to initialize ThingGroup statistics");
		}
	}
	
	// The Cache.
	private ThingGroupCacheMapDirectParents cacheMapDirectParents;
	/**
	 * Created together with cacheMapDirectParents and handed that same instance, so
	 * inherited-permission computations walk parents through it.
	 */
	private ThingGroupCacheMapInheritedVisPerm cacheMapInheritedVisPerm;
	// Whether Caches were initialized successfully.
	private boolean cachesInitializedSuccessfully = false;

	/**
	 * Private so instances come only from getInstance; caches are not built here but wait for
	 * initializeCollection.
	 */
	private ThingGroupManager() {
		super();
		_collectionType = RelationshipTypes.BrilabexRelationshipTypes.ThingGroups;
		_entityType = RelationshipTypes.BrilabexRelationshipTypes.ThingGroup;
		initializeAvatar();
	}
	
	@Override
	public void initializeCollection(boolean migratePrePPBPasswords)
	{
		// The base collection is initialized first, then the caches.
		super.initializeCollection(migratePrePPBPasswords);
		initializeCaches();
	}

	/**
	 * Initialize Caches.
	 * Passes down the reference to the 'DirectParents' Cache so the 'InheritedVisibilityPermissions' can be constructed with it.
	 */
	private void initializeCaches()
	{
		/*
		 * Only initialize the cache if not already initialized
		 */
		if (cacheMapDirectParents == null && cacheMapInheritedVisPerm == null)
		{
			// Double-checked: the outer test skips locking once caches exist, and the repeated
			// test inside the lock keeps two threads from both building them.
			synchronized (this) {
				if (cacheMapDirectParents == null && cacheMapInheritedVisPerm == null)
				{
					try { 
						// Defaults used when the UserManagementSubsystem entity is not found:
						// 100000 parent entries, 10000 inherited-permission entries, concurrency
						// level 5 for each.
						Long parentsCacheMaxSize = 100000L;
						Long inheritedVisPermCacheMaxSize = 10000L;
						Integer parentsCacheConcurrencyLevel = 5;
						Integer inheritedVisPermCacheConcurrencyLevel = 5;
						UserManagementSubsystem subsystem = (UserManagementSubsystem)SubsystemManager.getInstance().getEntityDirect("UserManagementSubsystem");
						if (subsystem != null) {
							parentsCacheMaxSize = subsystem.GetThingGroupDirectParentsPermissionsCacheMaxSize();
							inheritedVisPermCacheMaxSize = UserManagementSubsystem.getSubsystemInstance().GetThingGroupInheritedVisibilityPermissionsCacheMaxSize();
							
							parentsCacheConcurrencyLevel = subsystem.GetThingGroupDirectParentsCacheConcurrencyLevel();
							inheritedVisPermCacheConcurrencyLevel = subsystem.GetThingGroupInheritedVisibilityPermissionsCacheConcurrencyLevel();
						}
						// The parents cache is keyed by EntityReference and holds sets of parent
						// names; the inherited cache below is keyed by group name.
						IThingGroupCacheProvider<EntityReference, Set<String>> parentsCacheProvider = LRUThingGroupCacheProvider.newInstance(parentsCacheMaxSize, parentsCacheConcurrencyLevel);
						cacheMapDirectParents = new ThingGroupCacheMapDirectParents(parentsCacheProvider);
						
						IThingGroupCacheProvider<String, Set<Permission>> inheritedVisPermCacheProvider = LRUThingGroupCacheProvider.newInstance(inheritedVisPermCacheMaxSize, inheritedVisPermCacheConcurrencyLevel);
						// Must follow the parents cache assignment, because the inherited cache is
						// constructed with that instance.
						cacheMapInheritedVisPerm = new ThingGroupCacheMapInheritedVisPerm(inheritedVisPermCacheProvider, cacheMapDirectParents);
						
						cachesInitializedSuccessfully = true;

						_securityLogger.info("ThingGroup caches initialized successfully");
					} catch (Exception e) {
						// On failure the flag stays false; if the parents cache was already
						// assigned, later initializeCaches calls skip building because not both
						// fields are null, until reinitializeCaches resets them.
						_errorLogger.error("ThingGroup caches initialization failed", e);
						cachesInitializedSuccessfully = false;
					}
				}
			}			
		}
	}
	
	/**
	 * Clears entries but keeps the cache objects; the null checks let this run before caches are
	 * built.
	 */
	public void invalidateCaches()
	{
		synchronized(this)
		{
			if(cacheMapDirectParents != null)
				cacheMapDirectParents.clear();
			if(cacheMapInheritedVisPerm != null)
				cacheMapInheritedVisPerm.clear();
		}
	}
	
	/**
	 * Invalidate just the InheritedVisPerm cache.
	 */
	void invalidateInheritedVisPermCache() 
	{
		// Only inherited-permission entries are dropped; the direct-parents cache keeps its
		// entries.
		synchronized(this)
		{
			cacheMapInheritedVisPerm.clear();
		}
	}
	
	/**
	 * Clears, then nulls both caches and resets the flag so initializeCaches passes its null
	 * checks and builds fresh caches with the current subsystem sizes; re-entering the lock on
	 * this inside initializeCaches works because Java monitors are reentrant.
	 */
	public void reinitializeCaches()
	{		
		synchronized (this) 
		{
			invalidateCaches();
			cacheMapDirectParents = null;
			cacheMapInheritedVisPerm = null;
			cachesInitializedSuccessfully = false;
			initializeCaches();
		}
	}

	@Override
	public CompletableFuture<ThingGroup> fromJSON(JSONObject jsonObject, SerializationOptions options)
	{
		return ThingGroup.fromJSON(jsonObject,  options);
	}

    @Override
	public CompletableFuture<ThingGroup> fromXML(Element element, SerializationOptions options)
	{
		return ThingGroup.fromXML(element, options);
	}
	
	@Override
	public ThingGroup getSkeletonInstance() throws Exception
	{
		return new ThingGroup();
	}
	
	/**
	 * Singleton Accessor Method
	 * 
	 * @return ThingGroupManager
	 */
	public static ThingGroupManager getInstance() 
	{
		if (ThingGroupManager.singleton == null) 
		{
			synchronized (ThingGroupManager.class)
			{
				if (ThingGroupManager.singleton == null) 
				{
					ThingGroupManager.singleton = new ThingGroupManager();
				}
			}
		}
		return ThingGroupManager.singleton;
	}

	@Override
	public IThingGroupModelProvider getModelProvider() throws Exception 
	{
		return PlatformSubsystem.getModelProvider().getThingGroupModelProvider();
	}

	@Override
	public ThingGroup getEntity(String name) 
	{
		// The cast assumes the entity collection holds only ThingGroups.
		return (ThingGroup) super.getEntity(name);
	}

	@Override
	public ThingGroup getEntityDirect(String name) 
	{
		return (ThingGroup) super.getEntityDirect(name);
	}

	@Override
	protected void handleCreateEntity(RootEntity entity) throws Exception {
		
		ThingGroup thingGroup = (ThingGroup)entity;
		
		String thingGroupName = thingGroup.getName();

		// Duplicate names are rejected against the in-memory collection before anything is stored.
		ThingGroup existingThingGroup = (ThingGroup)(getEntityCollection().get(thingGroupName));
		
		if(existingThingGroup != null) {
			throw new Exception(String.format("ThingGroup [%s] already exists",thingGroupName));
		}
		
		try {

			// On import, the Members are set properly. Start with no members otherwise.
			if(!ThreadLocalContext.isImportActive())
			{
            // Outside an import a new group always starts empty, discarding any members sent with
            // it.
            thingGroup.setMembers(new EntityReferenceTypeMap());
			}
			
            // Storage is written before the collection put, so a storage failure leaves the group
            // out of the collection.
            getModelProvider().toStorage(thingGroup);
            
            getEntityCollection().put(thingGroupName,thingGroup); //would rather not do this direct put
			
			_appLogger.debug("*** ThingGroup [{}] added successfully ***",thingGroupName);

		} catch (Exception ex) {
			_errorLogger.error(ex.getMessage(), ex);
			// The cause is logged above; the thrown exception carries only the group name.
			throw new Exception(String.format("Unable to create ThingGroup [%s]",thingGroupName));
		}		
		
	}
	
	@Override
	protected void handleUpdateEntity(RootEntity existingEntity, RootEntity entity) throws Exception {
		
		ThingGroup newThingGroup = (ThingGroup)entity;
		
		String thingGroupName = newThingGroup.getName();

		// The existing group is found by the new entity's name, so an update cannot rename a
		// group.
		ThingGroup existingThingGroup = (ThingGroup)(getEntityCollection().get(thingGroupName));
		
		if(existingThingGroup == null) {
			throw new InvalidRequestException(String.format("Entity Not Found : [%s]",thingGroupName),RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		
		try {
			
			// Copying the existing id makes toStorage write under the existing group's id.
			newThingGroup.setID(existingThingGroup.getID());
			// On import, the Members are set properly. Use the existing members otherwise.
			if(!ThreadLocalContext.isImportActive())
			{
				// Outside an import, members sent with the update are ignored and the stored
				// members are carried over.
				newThingGroup.setMembers(existingThingGroup.getMembers()); 
			}
			
			getModelProvider().toStorage(newThingGroup);
			
			getEntityCollection().put(newThingGroup.getName(),newThingGroup); //would rather not do this direct put
			
			_appLogger.debug("*** ThingGroup [{}] updated successfully ***",thingGroupName);
			
		} catch (Exception ex) {
			_errorLogger.error(ex.getMessage(), ex);
			throw new Exception(String.format("Unable to update ThingGroup [%s]",thingGroupName));
		}
	}
	
    @Override
    public ThingGroup handleReadEntity(String name) throws InvalidRequestException
    {
        // Returns null when the name is unknown or when loading fails with anything other than
        // DatabaseEntryNotFoundException, which is only logged as a warning.
        RootEntity entity = getEntityCollection().get(name);
		ThingGroup readThingGroup = null;
        if (entity != null) 
        {
        	try 
        	{
				readThingGroup = getModelProvider().fromStorage(entity.getID());
				readThingGroup.initializeEntity(ContextType.NONE);
			} 
        	catch(DatabaseEntryNotFoundException e) {
                // A group present in the collection whose document is missing is reported as a
                // conflict, since it is mid-create or mid-delete.
                throw new InvalidRequestException(
    					String.format("%s %s cannot be read while it is being created or deleted.", getEntityType().name(), name),
    					RESTAPIConstants.StatusCode.STATUS_CONFLICT
    				);
            }
            catch (Exception e) 
			{
        		_appLogger.warn("Unable to read ThingGroup : {} : {}",name,e.getMessage());
			}
        }
        return readThingGroup;
    }	

    @Override
	protected void handleDeleteOrPatchRemoveEntity(String thingGroupName, ContextType contextType) throws Exception
	{
    	try { 
	    	// Primary operations do the full delete; patch deletes only run the base removal;
	    	// patch updates only check the group exists; any other secondary context does nothing.
	    	if (!contextType.isSecondaryOperation()) {
	    		handlePrimaryDeleteOperation(thingGroupName, contextType);
	    	} else if (contextType.isPatchDeleteOperation()) {
	    		handlePatchDeleteOperation(thingGroupName, contextType);
	    	} else if (contextType.isPatchUpdateOperation()) {
	    		handlePatchUpdateOperation(thingGroupName, contextType);
	    	}
    	} catch (Exception ex) {
			_errorLogger.error(ex.getMessage(), ex);
			// Every failure is rethrown with the same generic message, without the group name.
			throw new Exception(String.format("Unable to delete ThingGroup"));
		}	
	}
    
    private void handlePrimaryDeleteOperation(String thingGroupName, ContextType contextType) throws Exception
    {
    	ThingGroup existingThingGroup = (ThingGroup)(getEntityCollection().get(thingGroupName));
		
		if(existingThingGroup == null) {
			throw new Exception("ThingGroup " + thingGroupName + " Does Not Exist - Cannot Delete");
		}
		
		EntityReference existingThingGroupEntityReference = existingThingGroup.getEntityReference();
		// The group is detached from its parents and emptied before the base deletion, and caches
		// are cleared afterwards so no parent or permission entries for it remain.
		ThingGroupUtilities.removeAsMemberFromThingGroupDirectParents(existingThingGroupEntityReference);
		
		existingThingGroup.deleteAllMembers();

		super.handleDeleteOrPatchRemoveEntity(thingGroupName,contextType);
		
		//Invalidate caches
		invalidateCaches();
    }
    
    private void handlePatchDeleteOperation(String thingGroupName, ContextType contextType) throws Exception
    {
    	ThingGroup existingThingGroup = (ThingGroup)(getEntityCollection().get(thingGroupName));
		
		if (existingThingGroup == null) {
			throw new Exception("ThingGroup " + thingGroupName + " Does Not Exist - Cannot Delete");
		}
		
		// Unlike a primary delete, parents, members and caches are left untouched.
		super.handleDeleteOrPatchRemoveEntity(thingGroupName,contextType);
    }
    
    private void handlePatchUpdateOperation(String thingGroupName, ContextType contextType) throws Exception
    {
    	ThingGroup existingThingGroup = (ThingGroup)(getEntityCollection().get(thingGroupName));
		
		// Only an existence check; nothing is changed.
		if(existingThingGroup == null) {
			throw new Exception("ThingGroup " + thingGroupName + " Does Not Exist - Cannot Delete");
		}
    }
    
	// ************************************************************************
	// Visibility Permissions Checking
    // ************************************************************************
	
	/**
	 * Check whether a given Entity is Visible to the current Security Context.
	 * Will return false if any issue while calculating (to ensure it is secure).
	 *
	 * @param entity the entity to check
	 * @param context the security context to check against
	 * @return true if the entity is visible through ThingGroup visibility permissions
	 */
	public boolean checkVisibilityPermissions(ISecurable entity, SecurityContext context)
	{
		// Starts false, so an entity that needs no check is reported as not visible.
		boolean visible = false;
		
		try {
			// Only check if the entity should be checked for visibility permissions
			if (ThingGroupPermissionsChecker.shouldCheckPermissions(entity, context)) {
				try {
					// Start Statistic.
					UtilizationStatistics.VISIBILITYPERMISSIONS.beginStatistic(TGVPD);
					// Check visibility permissions of a thinggroup
					visible = ThingGroupPermissionsChecker.checkVisibilityPermissions(entity, context, cacheMapDirectParents, cacheMapInheritedVisPerm);
				} finally {
					// End Statistic.
					UtilizationStatistics.VISIBILITYPERMISSIONS.endStatistic(TGVPD);
				}
			}
		} catch (Exception e) {
			_errorLogger.error("ThingGroup Visibility Permission Delegation check failed", e);
			// Any failure, including an uninitialized cache, yields not visible.
			visible = false;
		}
		
		return visible;
	}

	/**
	 * Get immediate parent ThingGroups of a Thing Group from the cache
	 *
	 * @param entityReference the entity whose parents are requested
	 * @return A set of the names of the immediate parent Thing Groups, or null if the caches are not initialized.
	 * @throws ThingGroupGetParentException
	 */
	Set<String> getThingGroupDirectParentsCache(EntityReference entityReference) throws ThingGroupGetParentException {
		Set<String> directThingGroupParentsSet = null;
		// Returns null rather than throwing when caches failed or are not yet built, so callers
		// must handle null.
		if (cachesInitializedSuccessfully) {
			directThingGroupParentsSet = cacheMapDirectParents.getThingGroupDirectParentNames(entityReference);
		}
		return directThingGroupParentsSet;
	}
	
	/**
	 * Get cached inherited ThingGroup Permissions.
	 * 
	 * @param thingGroupName the name of the ThingGroup
	 * @return the Set<Permission> of inherited permissions
	 * @throws Exception 
	 */
	public Set<Permission> getCachedInheritedThingGroupPermissions(String thingGroupName) throws Exception
	{
		// On a miss the permissions are computed from all ancestors and cached only when
		// non-empty, so a group with no inherited visibility permissions is recomputed on every
		// call.
		return cacheMapInheritedVisPerm.getInheritedVisibilityPermissions(thingGroupName);
	}
}
