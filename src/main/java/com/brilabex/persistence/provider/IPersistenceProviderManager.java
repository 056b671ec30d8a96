package com.brilabex.persistence.provider;

import com.brilabex.entities.collections.RootEntityCollection;

/**
 * Manager which provides CRUD handling for persistence providers
 * 
 *
 */
public interface IPersistenceProviderManager {

	/**
	 * Gets a specific entity direct from the cache/persistence layer without
	 * setting the AllowSaveFlag
	 * 
	 * @param name
	 *            The name of the entity to return
	 * @return
	 */
	PersistenceProvider getEntityDirect(String name);

	/**
	 * Gets all of the persistence provider definitions
	 * 
	 * @return
	 */
	RootEntityCollection getEntityCollection();

}
