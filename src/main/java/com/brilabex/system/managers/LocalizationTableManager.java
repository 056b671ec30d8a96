/*
 * Manages the single in-memory set of LocalizationTable entities, keyed by table name, and
 * persists them through the platform's localization table model provider. After the base load each
 * table is initialized on its own, and a failure is logged while the rest are still processed.
 * Both createEntity overloads check the name and its language tag before delegating to the base
 * class, and create and update clear the extension-object flag before storing. An optional
 * "prefix" request parameter narrows a read to a copy holding only matching localization tokens.
 */
package com.brilabex.system.managers;

import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.utils.EntitySerializationUtilities;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.localization.LocalizationTable;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.provider.IRootEntityModelProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.ContextType;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.collections.ValueCollectionList;
import com.brilabex.webservices.LocalizationTables;
import com.brilabex.webservices.context.HttpExecutionContext;

import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

public final class LocalizationTableManager extends BaseManager {
   // Singleton Pattern implementation
   private static volatile LocalizationTableManager singleton = null;

   private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(LocalizationTableManager.class);

   private LocalizationTableManager() {
      _collectionType = RelationshipTypes.BrilabexRelationshipTypes.LocalizationTables;
      _entityType = RelationshipTypes.BrilabexRelationshipTypes.LocalizationTable;
      
      initializeAvatar();
   }

   @Override
   public void initializeCollection(boolean migratePrePPBPasswords) {
      super.initializeCollection(migratePrePPBPasswords);

      // Each table is initialized with ContextType.NONE after the base class has loaded it. An
      // exception is logged with the table name and the loop moves on, so one bad table does not
      // stop the others.
      for (RootEntity entity : getEntityCollection().values()) {
         LocalizationTable localization = (LocalizationTable)entity;
         try {
            localization.initializeEntity(ContextType.NONE);
         }
         catch (Exception e) {
            _logger.error("Unable To Initialize LocalizationTable [" + localization.getName() + "] : " + e.getMessage());
         }
      }
   }

   @Override
   public CompletableFuture<LocalizationTable> fromJSON(JSONObject jsonObject, SerializationOptions options) {
      return LocalizationTable.fromJSON(jsonObject, options);
   }

   @Override
   public CompletableFuture<LocalizationTable> fromXML(Element element, SerializationOptions options) {
      return LocalizationTable.fromXML(element, options);
   }

   @Override
   public LocalizationTable getSkeletonInstance() throws Exception {
      return new LocalizationTable();
   }
   
   /**
    * Same double-checked locking as the other managers; the volatile field lets threads that skip
    * the lock still see the fully built instance.
    */
   public static LocalizationTableManager getInstance() {
      if (singleton == null) {
         synchronized (LocalizationTableManager.class) {
            if (singleton == null) {
               singleton = new LocalizationTableManager();
            }
         }
      }
      return singleton;
   }

   @Override
   public IRootEntityModelProvider<LocalizationTable> getModelProvider() throws Exception {
      return PlatformSubsystem.getModelProvider().getLocalizationTableModelProvider();
   }

   @Override
   public LocalizationTable getEntity(String name) {
      return (LocalizationTable) super.getEntity(name);
   }

   @Override
   public LocalizationTable getEntityDirect(String name) {
      return (LocalizationTable) super.getEntityDirect(name);
   }

   @Override
   protected void handleCreateEntity(RootEntity entity) throws Exception {
      LocalizationTable localizationTable = (LocalizationTable) entity;

      // Determine is a LocalizationTable object of the same name exists, we cannot duplicates in
      // our system
      LocalizationTable existingCollection = (LocalizationTable) getEntityCollection().get(localizationTable.getName());
      
      // The flag is cleared before the duplicate check, so it changes on the passed object even
      // when the create is then rejected. Tables stored through this path are never marked as
      // extensions.
      if(localizationTable.isExtensionObject())
      {
         localizationTable.setExtensionObject(false);
      }

      if (existingCollection != null) {
         throw new Exception("LocalizationTable " + localizationTable.getName() + " Already Exists");
      }

      // Storage is written before the cache, so a failed write leaves the name free and nothing
      // cached.
      try {
         getModelProvider().toStorage(localizationTable);
         getEntityCollection().put(localizationTable.getName(), localizationTable);
         _logger.debug("*** LocalizationTable added successfully ***..");
      }
      catch (Exception ex) {
         throw new Exception("Unable to create localizationTable: " + ex.getMessage());
      }
   }

   @Override
   protected void handleUpdateEntity(RootEntity existingEntity, RootEntity entity) throws Exception {
      LocalizationTable localizationTable = (LocalizationTable) entity;

      // A table whose name is not already cached is rejected.
      LocalizationTable existingLocalizationTable = (LocalizationTable) getEntityCollection().get(localizationTable.getName());

      if (existingLocalizationTable == null) {
         throw new Exception("LocalizationTable " + localizationTable.getName() + " Does Not Exist");
      }
      
      if(localizationTable.isExtensionObject())
      {
         localizationTable.setExtensionObject(false);
      }

      try {
         // The new object takes over the stored table's ID before toStorage, so it stands for the
         // existing table.
         localizationTable.setID(existingLocalizationTable.getID());
         getModelProvider().toStorage(localizationTable);
         getEntityCollection().put(localizationTable.getName(), localizationTable);
         _logger.debug("*** LocalizationTable updated successfully ***..");
      }
      catch (Exception ex) {
         throw new Exception("Unable to update localizationTable: " + ex.getMessage());
      }
   }
   
   /**
    * Runs before the base create in both overloads, so an invalid name or language tag raises
    * InvalidRequestException before anything is stored. The table name itself must pass the
    * language tag check, with isProgrammatic passed through.
    */
   private void createEntityPreChecks(RootEntity entity, boolean isProgrammatic) 
         throws InvalidRequestException {
      String tableName = entity.getName();
      EntityUtilities.validateEntityName(tableName);
      LocalizationTables.validateLanguageTag(tableName, isProgrammatic);
   }
   
   
   @Override
   public void createEntity(RootEntity entity, SerializationOptions importOptions) throws Exception {
      // The programmatic flag comes from the import options here and from the parameter in the
      // other overload.
      createEntityPreChecks(entity, importOptions.isProgrammatic());
      super.createEntity(entity, importOptions);
   }
   
   @Override
   public void createEntity(RootEntity entity, String reason, boolean isProgrammatic) throws Exception {
      createEntityPreChecks(entity, isProgrammatic);
      super.createEntity(entity, reason, isProgrammatic);
   }

   @Override
   public RootEntity readEntityFiltered(String entityName, boolean isProgrammatic, HttpExecutionContext context)
         throws Exception {
      // The base read runs first, so its checks and any exception apply whether or not a prefix is
      // given.
      RootEntity originalLocTable = super.readEntityFiltered(entityName, isProgrammatic, context);
      String tokenPrefix = "";
      if (context.getRequestContext().hasParameter("prefix")) {
         tokenPrefix = ((String) context.getRequestContext().getParameter("prefix").getValue());
      }

      // An empty or absent prefix returns the table from the base read as is, without cloning.
      if (StringUtilities.isNullOrEmpty(tokenPrefix)) {
         return originalLocTable;
      }

      SerializationOptions options = new SerializationOptions(new SerializationOption[0]);
      // Filtering happens on a clone made with default options, so the new token rows are set on
      // the copy's table rather than on the object the base read returned.
      LocalizationTable modifiedLocTable = (LocalizationTable) EntitySerializationUtilities.cloneEntity(originalLocTable,
            options);

      ConfigurationTable tokenTable = originalLocTable.getConfigurationTable("LocalizationTokens");
      ValueCollectionList localizationTokensOriginal = tokenTable.getRows();
      ValueCollectionList localizationTokensFiltered = new ValueCollectionList();

      // Matching is a case-sensitive startsWith on the name column. With prefix "btn.", rows named
      // "btn.ok", "lbl.title" and "btn.cancel" leave "btn.ok" and "btn.cancel", in their original
      // order.
      for (ValueCollection locToken : localizationTokensOriginal) {
         String tokenName = locToken.getStringValue("name");
         if (tokenName.startsWith(tokenPrefix)) {
            localizationTokensFiltered.add(locToken);
         }
      }
      // The clone's LocalizationTokens rows are replaced as a whole; its other configuration
      // tables stay as cloned.
      modifiedLocTable.getConfigurationTable("LocalizationTokens").setRows(localizationTokensFiltered);

      return modifiedLocTable;
   }
}
