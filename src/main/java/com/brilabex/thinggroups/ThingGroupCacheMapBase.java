/*
 * Base for named thing group caches. It wraps an IThingGroupCacheProvider and times insert, get,
 * remove and clear as hierarchical statistics under tg, cache and the cache name. Subclasses call
 * the protected methods. The provider decides eviction, validation and duplicate handling, and its
 * exceptions pass through after the statistic has ended.
 */
package com.brilabex.thinggroups;

import com.brilabex.system.subsystems.utilization.UtilizationStatistics;

import java.util.Optional;
import java.util.Set;

public abstract class ThingGroupCacheMapBase<K, D>
{  
	// === PRIVATE STATIC DATA ===
	private static final String STAT_NODE_CACHE = "cache";
	private static final String STAT_NODE_INSERT = "insert";
	private static final String STAT_NODE_GET = "get";
	private static final String STAT_NODE_REMOVE = "remove";
	private static final String STAT_NODE_CLEAR = "clear";
	
	// === PRIVATE DATA ===
	private String insertStatName;
	private String getStatName;
	private String removeStatName;
	private String clearStateName;
	private String name;
	/**
	 * Supplied by the subclass and never replaced after construction.
	 */
	private IThingGroupCacheProvider<K, D> cacheProvider;
	
	// === PROTECTED CONSTRUCTOR ===
	protected ThingGroupCacheMapBase(String name, IThingGroupCacheProvider<K,D> cacheProvider)
	{
		// The name becomes a node of every statistic name; for the name parents, the insert
		// statistic is built from tg, cache, parents and insert.
		this.name = name;
		this.cacheProvider = cacheProvider;
		
		// Initialize hierarchical stats name
		 insertStatName = UtilizationStatistics.VISIBILITYPERMISSIONS.buildStatisticName("tg", STAT_NODE_CACHE, this.name, STAT_NODE_INSERT);			
		 getStatName = UtilizationStatistics.VISIBILITYPERMISSIONS.buildStatisticName("tg", STAT_NODE_CACHE, this.name, STAT_NODE_GET);			
		 removeStatName = UtilizationStatistics.VISIBILITYPERMISSIONS.buildStatisticName("tg", STAT_NODE_CACHE, this.name, STAT_NODE_REMOVE);			
		 clearStateName = UtilizationStatistics.VISIBILITYPERMISSIONS.buildStatisticName("tg", STAT_NODE_CACHE, this.name, STAT_NODE_CLEAR);			
	}

    protected void insert(K key, D data)
	{
    	try
    	{
    		// begin sits inside the try, so the finally ends the statistic even when the provider
    		// throws, for example on a duplicate key.
    		UtilizationStatistics.VISIBILITYPERMISSIONS.beginStatistic(insertStatName);
    		cacheProvider.insert(key, data);
    	} finally {
    		UtilizationStatistics.VISIBILITYPERMISSIONS.endStatistic(insertStatName);
    	}
	}
    
	protected Optional<D> get(K key)
	{
    	try
    	{
    		UtilizationStatistics.VISIBILITYPERMISSIONS.beginStatistic(getStatName);
    		// Optional.ofNullable turns a missing key, which the providers report as null, into an
    		// empty Optional.
    		return Optional.ofNullable(cacheProvider.get(key));
    	} finally {
    		UtilizationStatistics.VISIBILITYPERMISSIONS.endStatistic(getStatName);
    	}
	}

	protected void remove(K key)
	{
    	try
    	{
    		UtilizationStatistics.VISIBILITYPERMISSIONS.beginStatistic(removeStatName);
    		cacheProvider.remove(key);
    	} finally {
    		UtilizationStatistics.VISIBILITYPERMISSIONS.endStatistic(removeStatName);
    	}
	}
	
	protected void clear()
	{
    	try
    	{
    		UtilizationStatistics.VISIBILITYPERMISSIONS.beginStatistic(clearStateName);
    		cacheProvider.clear();
    	} finally {
    		UtilizationStatistics.VISIBILITYPERMISSIONS.endStatistic(clearStateName);
    	}
	}

	protected long size()
	{
		// size and keys are not timed, and keys returns whatever set the provider hands back.
		return this.cacheProvider.size();
	}
	
	protected Set<K> keys()
	{
		return this.cacheProvider.keys();
	}
	
}
