package com.brilabex.persistence.provider;

/**
 * Provides access to methods which read, update, and delete persistence
 * provider objects
 * 
 * 
 */
public interface IPersistenceProviderModelProvider extends IRootEntityModelProvider<PersistenceProvider> {

}
