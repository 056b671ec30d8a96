/*
 * Manages the single in-memory set of Mashup entities, keyed by mashup name, persisting them
 * through the platform's mashup model provider. It also holds one default preview image, loaded
 * once in the constructor from a classpath resource named after the entity type and shared by all
 * callers. Create and update check the name against the cache, write to storage, then put the
 * object in the cache, with the stored ID carried over on update.
 */
package com.brilabex.system.managers;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StreamUtilities;
import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.provider.IRootEntityModelProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.ux.mashups.Mashup;

import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

public final class MashupManager extends BaseManager {
   // Singleton Pattern implementation
   private static volatile MashupManager singleton = null;
   
   private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(MashupManager.class);

   /**
    * Starts as an empty array, so it is never null even if every load attempt in the constructor
    * fails.
    */
   private byte[] _defaultPreview = new byte[0];

   private MashupManager() {
      _collectionType = RelationshipTypes.BrilabexRelationshipTypes.Mashups;
      _entityType = RelationshipTypes.BrilabexRelationshipTypes.Mashup;
      
      initializeAvatar();
      // Must run after _entityType is set, because the resource name is built from
      // getEntityType().name().
      initializePreview();
   }

   public static MashupManager getInstance() {
      if (singleton == null) {
         synchronized (MashupManager.class) {
            if (singleton == null) {
               singleton = new MashupManager();
            }
         }
      }
      return singleton;
   }

   @Override
   public CompletableFuture<Mashup> fromJSON(JSONObject jsonObject,SerializationOptions options) {
      return Mashup.fromJSON(jsonObject,options);
   }
   
   @Override
   public CompletableFuture<Mashup> fromXML(Element element,SerializationOptions options) {
      return Mashup.fromXML(element,options);
   }
   
   @Override
   public Mashup getSkeletonInstance() throws Exception {
      return new Mashup();
   }
   
   @Override
   public IRootEntityModelProvider<Mashup> getModelProvider() throws Exception {
      return PlatformSubsystem.getModelProvider().getMashupModelProvider();
   }
   
   @Override
   public Mashup getEntity(String name) {
      return (Mashup) super.getEntity(name);
   }
   
   @Override
   public Mashup getEntityDirect(String name) {
      return (Mashup) super.getEntityDirect(name);
   }
   
   /**
    * Returns the field itself, not a copy, so every caller shares one array; it is empty when
    * neither image could be read.
    */
   public byte[] getPreviewContent() {
      return _defaultPreview;
   }

   @Override
   protected  void handleUpdateEntity(RootEntity existingEntity,RootEntity entity) throws Exception {
      Mashup mashup = (Mashup) entity;

      // The lookup is by the incoming mashup's name, so a mashup whose name is not cached cannot
      // be updated.
      Mashup existingMashup = (Mashup) getEntityCollection().get(
            mashup.getName());

      if (existingMashup == null) {
         throw new Exception("Mashup " + mashup.getName() + " Does Not Exist");
      }

      try {
         // The stored ID is kept so the written object replaces the existing one. The cache entry
         // is replaced only once toStorage succeeds.
         mashup.setID(existingMashup.getID());
         getModelProvider().toStorage(mashup);
         getEntityCollection().put(mashup.getName(), mashup);
         
         _logger.debug("*** Mashup updated successfully ***..");
      } catch (Exception ex) {
         throw new Exception("Unable to update mashup: " + ex.getMessage());
      }
   }
   
   @Override
   protected  void handleCreateEntity(RootEntity entity) throws Exception {
      Mashup mashup = (Mashup)entity;
      
      // Determine is a mashup object of the same name exists, we cannot duplicates in our system
      Mashup existingMashup = (Mashup)getEntityCollection().get(mashup.getName());
      
      if (existingMashup != null) {
         throw new Exception("Mashup " + mashup.getName() + " Already Exists");
      }
      
      try {
         // Writing first means a failed write leaves no cache entry; the rethrown message names
         // the mashup.
         getModelProvider().toStorage(mashup);
         getEntityCollection().put(mashup.getName(), mashup);
         
         _logger.debug("*** Mashup added successfully ***..");
      } catch (Exception ex) {
         throw new Exception("Unable to create mashup [" + mashup.getName() + "]: " + ex.getMessage());
      }
   }

   /**
    * Loads "<entity type>Preview.png" from /com/brilabex/images, for example MashupPreview.png.
    * It falls back to Unknown.png and then to an empty array, so it never throws.
    */
   private void initializePreview() {
      try {
         _defaultPreview = StreamUtilities
               .readStreamToByteArray(this.getClass().getResourceAsStream("/com/brilabex/images/" + getEntityType().name() + "Preview.png"));
      } catch (Exception ex) {
         // Reached for any exception from the first read, including a missing resource; a failure
         // here as well leaves an empty array.
         try {
            _defaultPreview = StreamUtilities.readStreamToByteArray(this.getClass().getResourceAsStream(
               "/com/brilabex/images/Unknown.png"));
         } catch (Exception exDefault) {
            _defaultPreview = new byte[0];
         }
      }
   }
   
}
