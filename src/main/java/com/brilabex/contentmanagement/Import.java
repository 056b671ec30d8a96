package com.brilabex.contentmanagement;

import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.entities.interfaces.IShapeProvider;
import com.brilabex.handlers.WorkflowServiceHandler;
import com.brilabex.logging.LogUtilities;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.thingshape.ThingShapeInstance;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * This class provides the logic related to importing entities into an ImportedEntityCollection.
 */
public class Import
{
    private static Logger logger = LogUtilities.getInstance().getApplicationLogger(Import.class);

    /**
     * Parsing the input document associated with a {@link IEntityUnmarshaller}.
     * Not ordered by import dependencies.
     *
     * @return An {@link ImportedEntityCollection} of the imported entities.
     */
    public static ImportedEntityCollection parseImportDocument( IEntityUnmarshaller entityUnmarshaller ) throws Exception {
        // Starts from an empty collection, so every permission set is taken directly from the
        // document rather than merged.
        ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
        return parseImportDocument( entityUnmarshaller, importedEntityCollections );
    }

    /**
     * Async parsing of the input document associated with a {@link IEntityUnmarshaller}.
     * Not ordered by import dependencies.
     *
     * @param entityUnmarshaller A {@link IEntityUnmarshaller} that wraps the input document for the import.
     * @return The given {@link ImportedEntityCollection} filled with the imported entities.
     * @throws Exception if not all documents were processed in 1 hour.
     */
    public static ImportedEntityCollection parseImportDocument(IEntityUnmarshaller entityUnmarshaller,
                                                               ImportedEntityCollection importedEntityCollections) throws Exception
    {
        // The try exists only to log; the original exception is rethrown unchanged.
        try
        {
            logger.info( "*** Importing entities" );

            // One future per manager; all are awaited together below.
            List<CompletableFuture<Void>> entityFutures = new LinkedList<>();

            //grab some import related parameters that are important to keep in the importEntityCollection
            importedEntityCollections.setSerializationOptions( entityUnmarshaller.getSerializationOptions() );

            //request one collection per manager in entity order.
            for( BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers() ) {

                BrilabexRelationshipTypes collectionType = manager.getCollectionType();
                // The enum name of the collection type is the key used to find the collection in
                // the document.
                String collectionName = manager.getCollectionType().name();

                // Asynchronous; the future may complete with null when the document has no such
                // collection.
                CompletableFuture<RootEntityCollection> futureEntityCollection = entityUnmarshaller.getRootEntityCollectionByName( collectionName, manager );

                //ensure that the entry on importedEntityCollections is not null.
                RootEntityCollection previousImportedEntityCollection = importedEntityCollections.putIfAbsent( collectionType, new RootEntityCollection( manager.getCollectionType() ) );

                // A null result from the unmarshaller leaves the entry empty; nothing else is
                // recorded for that type.
                CompletableFuture<Void> entityAcceptFuture = futureEntityCollection.thenAccept( entityCollection -> {

                    //verify flows exist in thing shapes, shapes or things and report a warning if found on importing
                    if(entityCollection != null) {
                        verifyFlowsInCollectionWillImportSafely(entityCollection);

                        logger.info("*** Importing {}", collectionName);

                        RootEntityCollection importedEntityCollection = importedEntityCollections.get( collectionType );
                        importedEntityCollection.putAll( entityCollection );

                        // A freshly created entry takes the document's permissions as they are; a
                        // pre-existing one merges them with what it already holds.
                        if( previousImportedEntityCollection == null ) {
                            importedEntityCollection.setVisibilityPermissions( entityCollection.getVisibilityPermissions() );
                            importedEntityCollection.setDesignTimePermissions( entityCollection.getDesignTimePermissions() );
                            importedEntityCollection.setRunTimePermissions( entityCollection.getRunTimePermissions() );
                        }
                        else
                        {
                            importedEntityCollection.mergePermissions( entityCollection );
                        }
                    }

                });

                entityFutures.add(entityAcceptFuture);

            }

            // If any future fails, get throws ExecutionException. If the hour passes first, it
            // throws TimeoutException. Either way the exception is logged and rethrown, and
            // entities already put remain in the collection.
            CompletableFuture.allOf( entityFutures.toArray( new CompletableFuture[0]) )
                    .get( 1, TimeUnit.HOURS );

            logger.info( "*** Initial import of entities completed successfully" );
            return importedEntityCollections;

        }
        catch( Exception eImport )
        {
            logger.error( "Unable to process import {}", eImport.getMessage() );
            throw eImport;
        }
    }

    /**
     * Only Things, ThingShapes and ThingTemplates are checked. The result only produces a warning
     * and never stops the import.
     */
    private static void verifyFlowsInCollectionWillImportSafely(RootEntityCollection entityCollection) {
        BrilabexRelationshipTypes entityCollectionType = entityCollection.getCollectionType();

        if (entityCollectionType.equals(BrilabexRelationshipTypes.Things) ||
            entityCollectionType.equals(BrilabexRelationshipTypes.ThingShapes) ||
            entityCollectionType.equals(BrilabexRelationshipTypes.ThingTemplates)) {

            long entitiesWithFlowsCount = entityCollection.values()
                .stream()
                .map(
                    (entity) -> {
                      // Entities that are not IShapeProvider get a new ThingShapeInstance instead
                      // of being dropped, so the stream stays free of nulls.
                      if (entity instanceof IShapeProvider) {
                          IShapeProvider shapeProvider = (IShapeProvider) entity;
                          return shapeProvider.getInstanceShape();
                      }
                      return new ThingShapeInstance();
                    })
                .filter(Import::doesShapeContainFlows)
                .count();

            // Warns only while orchestration is disabled; the import continues in every case.
            if (entitiesWithFlowsCount > 0) {
                if (!PlatformSettings.getInstance().getOrchestrationSettings().isEnabled()) {
                    logger.warn("WARNING: Attempting to import an entity that contains workflows when Platform orchestration functionality is disabled.  Importing the workflows may cause errors when Orchestration functionality is enabled.");
                }
            }

        }
    }

    /**
     * True if any service implementation is a workflow service or any subscription is a workflow
     * subscription.
     */
    private static boolean doesShapeContainFlows(ThingShapeInstance shape) {

        boolean implsContainFlows = shape.getServiceImplementations().values().stream().anyMatch(WorkflowServiceHandler::isWorkflowService);
        boolean subsContainFlows = shape.getSubscriptions().values().stream().anyMatch(WorkflowServiceHandler::isWorkflowSubscription);

        return implsContainFlows || subsContainFlows;
    }

}
