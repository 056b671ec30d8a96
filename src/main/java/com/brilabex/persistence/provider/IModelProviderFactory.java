/*
 * Hands out one model provider for each kind of platform entity, so persistence callers reach
 * things, shapes, mashups, users, groups, packages and the rest through a single factory object.
 * Most getters take no arguments, while getRootEntityModelProvider and
 * getRootEntityCollectionModelProvider select by relationship type. Only the system-information
 * and file-transfer getters declare a checked exception.
 */
package com.brilabex.persistence.provider;

import com.brilabex.collaboration.blogs.BlogThing;
import com.brilabex.collaboration.wikis.WikiThing;
import com.brilabex.relationships.RelationshipTypes;

public interface IModelProviderFactory {
	
	/**
	 * Returns a wildcard-typed provider chosen by relationship type, so a caller needing a
	 * specific entity class must use a typed getter below or cast.
	 */
	IRootEntityModelProvider<?> getRootEntityModelProvider(RelationshipTypes.BrilabexRelationshipTypes type);
	
	IApplicationKeyModelProvider getApplicationKeyModelProvider(); 
	IThingShapeModelProvider getThingShapeModelProvider();
	IThingModelProvider getThingModelProvider();
	IDataShapeModelProvider getDataShapeModelProvider();
	INetworkModelProvider getNetworkModelProvider();
	IMashupModelProvider getMashupModelProvider(); 
	
	IDashboardModelProvider getDashboardModelProvider();
	
	IMenuModelProvider getMenuModelProvider();
	IMediaEntityModelProvider getMediaEntityModelProvider();
	
	IStyleDefinitionModelProvider getStyleDefinitionModelProvider();
	IStyleThemeModelProvider getStyleThemeModelProvider();	
	IStateDefinitionModelProvider getStateDefinitionModelProvider();
	/**
	 * Takes two relationship types: the type of the collection, and the type of the entities it
	 * targets.
	 */
	IRootEntityCollectionModelProvider getRootEntityCollectionModelProvider(RelationshipTypes.BrilabexRelationshipTypes collectionType, RelationshipTypes.BrilabexRelationshipTypes targetType);
	IThingTemplateModelProvider getThingTemplateModelProvider();
	IDataTableModelProvider getDataTableModelProvider();
	IStreamModelProvider getStreamModelProvider();
	IPersistenceProviderModelProvider getPersistenceProviderModelProvider();
	IPersistenceProviderPackageModelProvider getPersistenceProviderPackageModelProvider();
	IUserModelProvider getUserModelProvider();
	/**
	 * Wikis and blogs share the generic collaboration provider and are told apart only by its type
	 * argument.
	 */
	ICollaborationModelProvider<WikiThing> getWikiModelProvider();
	ICollaborationModelProvider<BlogThing> getBlogModelProvider();
	IGroupModelProvider getGroupModelProvider();
	IOrganizationModelProvider getOrganizationModelProvider();
	IDirectoryServiceModelProvider getDirectoryServiceModelProvider();
	ILocalizationTableModelProvider getLocalizationTableModelProvider(); 
	ILogModelProvider getLogModelProvider();
	ISubsystemModelProvider getSubsystemModelProvider();
	IResourceModelProvider getResourceModelProvider();
	IAuthenticatorModelProvider getAuthenticatorModelProvider();
	IWidgetModelProvider getWidgetModelProvider();
	/**
	 * Model tags and data tags use the same vocabulary provider type through two separate getters,
	 * so picking the wrong getter still compiles.
	 */
	IVocabularyModelProvider getModelTagVocabularyModelProvider();
	IVocabularyModelProvider getDataTagVocabularyModelProvider();
	
	IExtensionPackageModelProvider getExtensionPackageModelProvider();
	IThingPackageModelProvider getThingPackageModelProvider();
	IScriptFunctionLibraryModelProvider getScriptFunctionLibraryModelProvider();

	IEntityDocumentModelProvider getEntityModelProvider();
	
	/**
	 * This getter and the file-transfer one declare Exception, so callers must handle a failure to
	 * obtain the provider itself.
	 */
	ISystemInformationModelProvider getSystemInformationModelProvider() throws Exception;
	
	IFileTransferModelProvider getFileTransferModelProvider() throws Exception;

	IProjectModelProvider getProjectModelProvider();
	IFileTransferOfflineQueueModelProvider getFileTransferOfflineQueueModelProvider();
	INotificationDefinitionModelProvider getNotificationDefinitionModelProvider();
	INotificationContentModelProvider getNotificationContentModelProvider();
	IDataAnalysisDefinitionModelProvider getDataAnalysisDefinitionModelProvider();
	IThingGroupModelProvider getThingGroupModelProvider();
	IThingGroupMembersModelProvider getThingGroupMembersModelProvider();
}
