package com.brilabex.persistence.provider;

/**
 * Manager for persistence provider packages
 * 
 *
 */
public interface IPersistenceProviderPackageManager {

	/**
	 * Gets a specific entity direct from the cache/persistence layer without
	 * setting the AllowSaveFlag
	 * 
	 * @param name
	 *            The name of the entity to return
	 * @return
	 */
	PersistenceProviderPackage getEntityDirect(String name);

}
