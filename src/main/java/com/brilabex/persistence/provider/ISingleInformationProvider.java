package com.brilabex.persistence.provider;

import com.brilabex.types.collections.ValueCollection;

/**
 * Represents a common information provider class that is never associated with
 * a specific identifier like a name or id. These information providers are
 * global one-offs that are generally linked with singletons.
 * 
 *
 */
interface ISingleInformationProvider {

	/**
	 * Returns boolean indicating if the entity represented by this information
	 * provider exists in the underlying storage. "Existence" may vary depending
	 * on how the concrete implementation of the provider sets up its storage
	 */
	boolean exists();

	/**
	 * Deletes the representation of the entity from underlying storage
	 * 
	 * @param values
	 *            Additional information about the entity being deleted, if any
	 * @throws Exception
	 */
	void deleteFromStorage(ValueCollection values) throws Exception;

	/**
	 * Returns a value collection containing the global model information
	 * 
	 * @throws Exception
	 */
	ValueCollection fromStorage() throws Exception;

	/**
	 * Saves values to underlying model storage
	 * 
	 * @param systemInformation
	 *            The system information to write to storage
	 * @throws Exception
	 */
	void toStorage(ValueCollection systemInformation) throws Exception;
}
