package com.brilabex.things.cache;

import com.brilabex.cache.CacheProvider;
import com.brilabex.cache.CacheType;
import com.brilabex.things.cache.ignite.IgnitePropertyValueCache;
import com.brilabex.things.cache.jsr107.Jsr107PropertyValueCache;

public class PropertyValueCacheFactory {
	
	/* The cache name */
	public static final String CACHE_NAME = "thing_propertyValueCache";
	
	/**
	 * Creates an implementation of the property cache suitable to work with
	 * the current cache provider service
	 * 
	 * @return Returns an implementation of the property cache
	 */
	public static PropertyValueCache getPropertyValueCache(){
		// The implementation follows the active cache provider's type: Ignite gets
		// IgnitePropertyValueCache, and every other type uses the JSR 107 one. Both wrap the same
		// named cache, and each call builds a new wrapper.
		CacheProvider cacheProvider = CacheProvider.getInstance();
		CacheType cacheType = cacheProvider.getCacheType();

		/*
		 * Apache Ignite
		 */
		if(CacheType.IGNITE.equals(cacheType)){
			// Apache Ignite Implementation
			return new IgnitePropertyValueCache(cacheProvider.getCache(CACHE_NAME));
			
		}

		/*
		 * Default - everything else
		 */
		// JSR107 Implementation
		return new Jsr107PropertyValueCache(cacheProvider.getCache(CACHE_NAME));
	}
}
