package com.brilabex.persistence.provider;

/**
 * Storage contract for entities of type T: lookups and existence checks go by name, while saving
 * and deleting take the entity itself.
 */
public interface IModelProvider<T>
{

    /**
     * Test whether the entity exists in the data store
     */
    boolean entityExists(String name) throws Exception;

    /**
     * Delete the entity from the data store
     */
    void deleteFromStorage(T entity) throws Exception;

    /**
     * Retrieve entity from storage by name
     */
    T fromStorage(String name) throws Exception;

    /**
     * Save the entity to storage and return a String representation of the entity
     */
    String toStorage(T entity) throws Exception;

}
