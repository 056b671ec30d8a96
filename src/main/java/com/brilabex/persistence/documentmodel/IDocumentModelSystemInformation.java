package com.brilabex.persistence.documentmodel;

import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.types.collections.ValueCollection;

import java.util.List;

/**
 * Provides system information about the persistence provider
 */
public interface IDocumentModelSystemInformation {

	/**
	 * Whether the persistence layer has been initialized
	 * @throws Exception
	 */
	public boolean isInitialized() throws Exception;
	
	/**
	 * Get basic system information
	 * @return
	 * @throws Exception
	 */
	public ValueCollection getSystemInformation() throws Exception;
	
	/**
	 * Initialize root entity collection(s) for provided types.
	 * @param types
	 * @param ctx
	 * @throws Exception
	 */
	public void initializeRootEntityCollection(List<RelationshipTypes.BrilabexRelationshipTypes> types, SecurityContext ctx) throws Exception;

	/**
	 * Update system information.
	 * @param values
	 * @throws Exception
	 */
	public void setSystemInformation(ValueCollection values) throws Exception;

	/**
	 * Back up the database before any data corruption occurs.
	 * @param snapshotName
	 * @throws Exception
	 */
	public void backup(String snapshotName) throws Exception;

	/**
	 * Initialize any structures that need initialization including collections and entities
	 * that is required to configure the database.
	 * @throws Exception
	 */
	void beginInitialization() throws Exception;

	/**
	 * Flag initialization as complete
	 * @throws Exception
	 */
	void endInitialization() throws Exception;

	/**
	 * Sets the owner record to the current running instance 
	 * 
	 * @return
	 */
	Object takeSystemOwnership();

	/**
	 * Ensures that the current thread is the owner of the system
	 * 
	 * @throws Exception
	 */
	void failIfNotSystemOwner(Object currentThread) throws Exception;
}
