/*
 * Manages the single in-memory set of Log entities, keyed by log name, and persists them through
 * the platform's log model provider. Create rejects a name already in the collection, writes to
 * storage, then caches the log. Update requires a cached log of the same name, takes over its ID,
 * then writes and replaces the cached entry. In both cases a storage failure is rethrown with only
 * the original message and leaves the cache unchanged.
 */
package com.brilabex.system.managers;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.entities.RootEntity;
import com.brilabex.logging.Log;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.provider.IRootEntityModelProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;

import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

public final class LogManager extends BaseManager {

   // Singleton Pattern implementation
   private static volatile LogManager singleton = null;

   private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(LogManager.class);

   private LogManager() {
      _collectionType = RelationshipTypes.BrilabexRelationshipTypes.Logs;
      _entityType = RelationshipTypes.BrilabexRelationshipTypes.Log;
      
      initializeAvatar();
   }

   /**
    * Double-checked locking on the class; the volatile field ensures a thread reading it without
    * the lock sees a fully built manager.
    */
   public static LogManager getInstance() {
      if (singleton == null) {
         synchronized (LogManager.class) {
            if (singleton == null) {
               singleton = new LogManager();
            }
         }
      }
      return singleton;
   }

   @Override
   public CompletableFuture<Log> fromJSON(JSONObject jsonObject, SerializationOptions options) {
      return Log.fromJSON(jsonObject, options);
   }

   @Override
   public CompletableFuture<Log> fromXML(Element element, SerializationOptions options) {
      return Log.fromXML(element, options);
   }

   @Override
   public Log getSkeletonInstance() throws Exception {
      return new Log();
   }

   @Override
   public IRootEntityModelProvider<Log> getModelProvider() throws Exception {
      return PlatformSubsystem.getModelProvider().getLogModelProvider();
   }

   @Override
   public Log getEntity(String name) {
      return (Log) super.getEntity(name);
   }

   @Override
   public Log getEntityDirect(String name) {
      return (Log) super.getEntityDirect(name);
   }

   @Override
   protected void handleCreateEntity(RootEntity entity) throws Exception {
      Log log = (Log) entity;

      // Determine is a Log object of the same name exists, we cannot duplicates in
      // our system
      Log existingCollection = (Log) getEntityCollection().get(log.getName());

      // A duplicate name is rejected before storage is touched.
      if (existingCollection != null) {
         throw new Exception("Log " + log.getName() + " Already Exists");
      }

      try {
         // toStorage runs before put, so a failed write never leaves an unsaved log in the
         // collection.
         getModelProvider().toStorage(log);
         getEntityCollection().put(log.getName(), log);
         _logger.debug("*** Log added successfully ***..");
      }
      catch (Exception ex) {
         throw new Exception("Unable to create log: " + ex.getMessage());
      }
   }

   @Override
   protected void handleUpdateEntity(RootEntity existingEntity, RootEntity entity) throws Exception {
      Log log = (Log) entity;

      Log existingLog = (Log) getEntityCollection().get(log.getName());

      if (existingLog == null) {
         // A log whose name is not already cached cannot be updated through this path.
         throw new Exception("Log " + log.getName() + " Does Not Exist");
      }

      try {
         // The new object inherits the stored log's ID before being written, and the put replaces
         // the cached entry under the same name.
         log.setID(existingLog.getID());
         getModelProvider().toStorage(log);
         getEntityCollection().put(log.getName(), log);
         _logger.debug("*** Log updated successfully ***..");
      }
      catch (Exception ex) {
         throw new Exception("Unable to update log: " + ex.getMessage());
      }
   }

}
