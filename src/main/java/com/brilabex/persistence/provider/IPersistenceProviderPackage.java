/*
 * Acts as the entry point of a persistence provider package. It supplies connections, an
 * information provider, data providers and processors, a model provider factory, a property
 * provider, search providers and a permission provider. Data providers and processors are picked
 * by relationship type and name, with supported-type sets to check first, and most search
 * providers are fetched by persistence provider name.
 */
package com.brilabex.persistence.provider;

import com.brilabex.contentmanagement.IEntityUnmarshaller;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.collections.AspectCollection;

import java.util.Set;

public interface IPersistenceProviderPackage {
	
	String getPersistenceProviderPackageName() throws Exception;
	
	AspectCollection getModelPersistenceProviderAspectCollection() throws Exception;
	
	IPersistenceConnection getPersistenceConnection(String connectionName) throws Exception;

	boolean canCreatePersistenceProvider();

	IPersistenceInformationProvider getPersistenceInformationProvider(String persistenceProviderName) throws Exception;

	Set<RelationshipTypes.BrilabexRelationshipTypes> getSupportedDataProviders();

	IDataProvider getDataProvider(RelationshipTypes.BrilabexRelationshipTypes brilabexRelationshipType, String dataProviderName) throws Exception;
	
	Set<RelationshipTypes.BrilabexRelationshipTypes> getSupportedDataProcessors();

	/**
	 * Answers for one type, while getSupportedDataProcessors gives the whole set.
	 */
	boolean isDataProcessingSupported(RelationshipTypes.BrilabexRelationshipTypes brilabexRelationshipType);

	IDataProcessor getDataProcessor(RelationshipTypes.BrilabexRelationshipTypes brilabexRelationshipType, String dataProviderName) throws Exception;

	IModelProviderFactory getModelProvider() throws Exception;

	IPersistencePropertyProvider getPropertyProvider() throws Exception;

	ITagSearchProvider getTagSearchProvider(String persistenceProviderName) throws Exception;

	IModelSearchProvider getModelSearchProvider(String persistenceProviderName);

	/**
	 * The default returns null, so callers must check the result before use unless the package
	 * overrides this.
	 */
	default IModelAndIndexedPropertySearchProvider getModelAndIndexedPropertySearchProvider(String persistenceProviderName) {
		return null;
	}
	
	IDataSearchProvider getDataSearchProvider(String persistenceProviderName) throws Exception;

	/**
	 * Takes the PersistenceProvider instance rather than a name and reports the outcome as a
	 * boolean.
	 */
	boolean invalidateCaches(PersistenceProvider persistenceProvider) throws Exception;
	
	/**
	 * Declares no checked exception, unlike most methods of this interface.
	 */
	void migrateImportedEntities(ImportedEntityCollection importedEntities, IEntityUnmarshaller entityUnmarshaller);
	
	boolean isClusteringSupported();
	
	IPermissionProvider getPermissionProvider() throws Exception;
}
