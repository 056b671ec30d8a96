package com.brilabex.persistence.provider;

import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.types.collections.ValueCollection;

import java.util.List;

/**
 * Persistence provider specifically designed to handle reading and writing of
 * system information from underlying storage.
 * 
 *
 */
public interface ISystemInformationModelProvider {

	/**
	 * Determines if the current repository has been initialized.
	 * 
	 * @return boolean indicator
	 * @throws Exception
	 */
	boolean isInitialized() throws Exception;

	/**
	 * Returns a ValueCollection representing the global metadata stored in the
	 * underlying storage
	 * 
	 * @return A ValueCollection containing metadata about the current model
	 * 
	 * @throws Exception
	 */
	public ValueCollection getSystemInformation() throws Exception;

	/**
	 * Updates system information with values from a ValueCollection. This is usually
	 * used after an initialization to indicate that values like "Initialized"
	 * should be set to true.
	 * 
	 * @param systemInformation
	 *            ValueCollection containing the information to set for the system
	 * @throws Exception
	 */
	public void setSystemInformation(ValueCollection systemInformation) throws Exception;

	/**
	 * Initializes collections for any unique root entity types
	 * 
	 * @param initializationTypes
	 * @throws Exception
	 */
	public void initializeRootEntityCollection(
			List<BrilabexRelationshipTypes> initializationTypes, SecurityContext context)
			throws Exception;

	/**
	 * Creates a backup of the underlying model data to represent the persistence of the model before installation
	 * or new data are added.
	 * @throws Exception
	 */
	void backup(String identifier) throws Exception;

	/**
	 * Called to indicate that an initialization is beginning - locks system information to
	 * force any other instances to pause until initialization is over
	 * @throws Exception
	 */
	public void beginInitialization() throws Exception;

	/**
	 * Unlocks system information so that other instances can read system metadata
	 * @throws Exception
	 */
	public void endInitialization() throws Exception;

	/**
	 * Claims ownership of the system storage for this server
	 * 
	 * @return The ownership id, to pass to failIfNotSystemOwner
	 */
	Object takeSystemOwnership();

	/**
	 * Throws when this server no longer owns the system storage
	 * 
	 * @param systemOwnershipId
	 *            The id returned by takeSystemOwnership
	 */
	void failIfNotSystemOwner(Object systemOwnershipId) throws Exception;
}
