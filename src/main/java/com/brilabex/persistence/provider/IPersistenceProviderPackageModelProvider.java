package com.brilabex.persistence.provider;

/**
 * Provides access to methods which read, update, and delete persistence
 * provider package objects
 * 
 * 
 */
public interface IPersistenceProviderPackageModelProvider
		extends IRootEntityModelProvider<PersistenceProviderPackage> {
}
