/*
 * Caches, for each entity reference, the names of the thing groups that list it directly as a
 * member. On a cache miss it scans every thing group in the manager's collection under
 * ThingGroupCacheLock and keeps the names of the groups whose members contain the entity. The
 * result is stored only when it is non-empty. The compute path is timed with its own statistic,
 * and the same statistic name is passed to the lock for its lock timings.
 */
package com.brilabex.thinggroups;

import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.system.subsystems.utilization.UtilizationStatistics;

import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;

public class ThingGroupCacheMapDirectParents
	extends ThingGroupCacheMapBase<EntityReference, Set<String>>
{	
	// === PRIVATE STATIC DATA ===
	private static final Logger _errorLogger = LogUtilities.getInstance().getErrorLogger(ThingGroupCacheMapDirectParents.class);
	private static final Logger _securityLogger = LogUtilities.getInstance().getSecurityLogger(ThingGroupCacheMapDirectParents.class);
	private static final String STAT_NODE_PARENTS = "parents";
	private static final String STAT_NODE_COMPUTE = "compute";
	
	/**
	 * Stays null if building the name fails in the static block below; the failure is logged
	 * instead of stopping class loading.
	 */
	private static String PARENT_THINGGROUP_NAMES_COMPUTE;
	
	static
	{
		try
		{
			PARENT_THINGGROUP_NAMES_COMPUTE = UtilizationStatistics.VISIBILITYPERMISSIONS.buildStatisticName("tg", "vpd", STAT_NODE_PARENTS, STAT_NODE_COMPUTE);
		}
		catch(Exception e)
		{
			_errorLogger.error("Failed to initialize ThingGroup statistics", e);
			_securityLogger.warn("Failed to initialize ThingGroup statistics");
		}
	}
	
	ThingGroupCacheMapDirectParents(IThingGroupCacheProvider<EntityReference, Set<String>> cacheProvider)
	{
		super(STAT_NODE_PARENTS, cacheProvider);
	}
	
	/**
	 * On a hit the set held by the provider is returned as stored; on a miss the parents are
	 * computed and, when non-empty, cached.
	 */
	Set<String> getThingGroupDirectParentNames(EntityReference entityReference) throws ThingGroupGetParentException
	{
		Optional<Set<String>> cachedParents = get(entityReference);
		if(cachedParents.isPresent()) return cachedParents.get();
		return computeDirectParents(entityReference);
	}
	
	private Set<String> computeDirectParents(EntityReference entityReference) throws ThingGroupGetParentException
	{
    	try
    	{
    		UtilizationStatistics.VISIBILITYPERMISSIONS.beginStatistic(PARENT_THINGGROUP_NAMES_COMPUTE);
    		
    		Set<String> thingGroupParentNames = new HashSet<String>();
    		
			// compute parents from the ThingGroup collection and cache them
			Set<String> dbResult = getParents(entityReference);
			if(dbResult != null) {
				thingGroupParentNames = dbResult;
				storeParentsInCache(entityReference, thingGroupParentNames);
			}
			
			return thingGroupParentNames;
    	}
    	finally { UtilizationStatistics.VISIBILITYPERMISSIONS.endStatistic(PARENT_THINGGROUP_NAMES_COMPUTE); }
	}
	
	/*
	 * gets the parents of an entity in a thread-safe manner
	 */
	private Set<String> getParents(EntityReference entityReference) throws ThingGroupGetParentException
	{
		// Supplier cannot throw checked exceptions, so ThingGroupGetParentException is wrapped and
		// leaves this method as a RuntimeException rather than as the declared checked type.
		@SuppressWarnings("unchecked")
		Set<String> result = (Set<String>) ThingGroupCacheLock.createEntryInLock(PARENT_THINGGROUP_NAMES_COMPUTE, () -> {
			try {
				Collection<RootEntity> allGroups = ThingGroupManager.getInstance().getEntityCollection().values();
				return getParents(entityReference, allGroups);
			} catch (ThingGroupGetParentException e) {
				throw new RuntimeException(e);
			}
		});
		
        return result;
	}
	
	private static Set<String> getParents(EntityReference entityReference, Collection<RootEntity> possibleThingGroupsParents) 
		throws ThingGroupGetParentException
	{
	
		Set<String> thingGroupNames = new HashSet<String>();
		try {
			// Every entity is cast to ThingGroup; a failed cast or any error from the member check
			// is rethrown as ThingGroupGetParentException. Example: if entity E is a member of
			// groups A and C out of A, B and C, the result is {A, C}.
			for(RootEntity entity : possibleThingGroupsParents) {
				ThingGroup thingGroup = ((ThingGroup)entity);
				EntityReference thingGroupReference = new EntityReference(thingGroup);
				if(thingGroup.getMembers().containsMember(entityReference)) {
					thingGroupNames.add(thingGroupReference.getName());
				}
			}
		} catch (Exception e) {
			throw new ThingGroupGetParentException("Failed to get model provider", e);
		}
		
		return thingGroupNames;
	}
	
	private void storeParentsInCache(EntityReference entityReference, Set<String> thingGroupParentNames)
	{
        // An empty set is not stored, so an entity with no parent groups is rescanned on every
        // lookup.
        if (thingGroupParentNames.size() > 0)
        {
        	insert(entityReference, thingGroupParentNames);
        }
	}

}
