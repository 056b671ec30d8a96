/*
 * Manages the single in-memory set of Group entities and keeps a second index, keyed by scimId, in
 * step with it. The base collection holds groups by name, and create, update, delete, their
 * rollbacks and patch inserts each add or drop the matching scimId entry alongside that change.
 * Create and update write to storage through the model provider before the cache is touched, then
 * call UserManager to invalidate all security contexts. Groups with a null or empty scimId live
 * only in the name-keyed collection.
 */
package com.brilabex.system.managers;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.entities.utils.GroupUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.documentmodel.GroupDocumentModelProvider;
import com.brilabex.persistence.provider.IGroupModelProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.groups.Group;
import com.brilabex.system.ContextType;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.system.subsystems.relationships.RelationshipSubsystem;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

public final class GroupManager extends BaseManager {
   // Singleton Pattern implementation
   private static volatile GroupManager singleton = null;
   
   private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(GroupManager.class);
   /**
    * Receives only the warning for a failed scimId lookup; errors and debug messages go to
    * _logger.
    */
   private static Logger _securitylogger = LogUtilities.getInstance().getSecurityLogger(GroupManager.class);

   
   private GroupManager() {
      // The scimId index below is built with this collection type, so it has to be assigned first.
      _collectionType = RelationshipTypes.BrilabexRelationshipTypes.Groups;
      _entityType = RelationshipTypes.BrilabexRelationshipTypes.Group;
      _groupCollectionByScimID = new RootEntityCollection(_collectionType);
      
      initializeAvatar();
   }
   
   /**
    * Secondary index from scimId to the same Group objects held in the base collection. It is
    * rebuilt from scratch in initializeCollection and otherwise changed only by the handle methods
    * of this class.
    */
   private RootEntityCollection _groupCollectionByScimID;
   
   @Override
   public void initializeCollection(boolean migratePrePPBPasswords) {
      // Base Manager Code
      super.initializeCollection(migratePrePPBPasswords);
      
      // Rebuild the scimId lookup from the loaded groups
      _groupCollectionByScimID = new RootEntityCollection(getCollectionType());
      // Runs after the base load, so every loaded group with a scimId gets an entry, and the fresh
      // map means entries for groups no longer loaded do not survive a reload.
      for (RootEntity entity : getEntityCollection().values()) {
         Group group = (Group) entity;
         addScimIdAssociation(group);
      }
   }
   
   /**
    * Groups whose scimId is null or empty are skipped, so getGroupByScimID can never find them.
    */
   private void addScimIdAssociation(Group group) {
      String scimId = group.getScimId();
      if(StringUtilities.isNonEmpty(scimId))
      {
         _groupCollectionByScimID.put(scimId, group);
      }
   }
   
   @Override
   public CompletableFuture<Group> fromJSON(JSONObject jsonObject,SerializationOptions options) {
      return Group.fromJSON(jsonObject,options);
   }
   
   @Override
   public CompletableFuture<Group> fromXML(Element element,SerializationOptions options) {
      return Group.fromXML(element,options);
   }
   
   @Override
   public Group getSkeletonInstance() throws Exception {
      return new Group();
   }
   
   /**
    * The unsynchronized check avoids locking once the instance exists, and the second check inside
    * the lock stops two threads that both saw null from each building a manager.
    */
   public static GroupManager getInstance() {
      if (singleton == null) {
         synchronized (GroupManager.class) {
            if (singleton == null) {
               singleton = new GroupManager();
            }
         }
      }
      return singleton;
   }

   @Override
   public IGroupModelProvider getModelProvider() throws Exception {
      return PlatformSubsystem.getModelProvider().getGroupModelProvider();
   }
   
   @Override
   public Group getEntity(String name) {
      return (Group) super.getEntity(name);
   }
   
   @Override
   public Group getEntityDirect(String name) {
      return (Group) super.getEntityDirect(name);
   }
   
   /**
    * Returns null when no group has that scimId and logs a warning to the security log instead of
    * throwing, so callers must handle a null result.
    */
   public Group getGroupByScimID(String scimId) {
      Group group = (Group) _groupCollectionByScimID.get(scimId);
      if (group == null) {
         _securitylogger.warn("Group not found by scimId of " + scimId);
      }
      return group;
   }
   
   /**
    * Special case for User & Group migration
    * Ensure that when we have special/migration code
    * that we call the specialized code in the GroupDocumentModelProvider.
    */
   @Override
   public void persistMigratedEntitiesInCollection() {
      try{
         // The cast requires the platform's group provider to be a GroupDocumentModelProvider; any
         // other provider type raises ClassCastException, which the catch below logs.
         GroupDocumentModelProvider provider = (GroupDocumentModelProvider) getModelProvider();
         // An exception on one group ends the loop, so groups after it in the collection are not
         // written.
         for (RootEntity entity : _entityCollection.values()) {
            Group entity_converted = (Group)entity;
            provider.toStorageForPrePPBMigration(entity_converted);
         }
   	} catch(Exception eStart) {
   		
   		eStart.printStackTrace();
   		_logger.error("Unable to persisted migrated passwords in collection ["
   				+ getCollectionType().name() + "] : " + eStart.getMessage(),eStart);
   	}
   }

   /**
    * A missing group throws. Any later failure is logged as a warning and rethrown, so the
    * caller can tell a partial delete from a full one.
    */
   @Override
   protected void handleDeleteOrPatchRemoveEntity(String groupID,ContextType contextType) throws Exception {     
      // Look up the group to delete
      Group group = (Group) getEntityCollection().get(groupID);

      // groupID is used as the collection key, which handleCreateEntity fills with the group name.
      if (group == null) {
         throw new Exception("Group " + groupID + " Does Not Exist - Cannot Delete");
      }

      try {
         // Remove the group from all existing groups as well
         if (!contextType.isSecondaryOperation()) {
            // For a primary delete the group is detached from other groups and organizations and
            // removed from storage before dispose. A secondary operation skips all four steps and
            // only clears in-memory state below.
            GroupUtilities.removeExistingGroupFromOtherGroups(group, contextType);
            GroupUtilities.removeExistingGroupFromOrganizations(group, contextType);
            getModelProvider().deleteFromStorage(group);
            group.dispose();
         }
         
         // These steps run for both primary and secondary operations: first the scimId entry goes,
         // then the name entry, then any relationships held for the group.
         removeScimIdAssociation(group);
         getEntityCollection().remove(groupID);
         RelationshipSubsystem.clearRelationshipsForEntity(group);

         // Only a primary delete invalidates the security contexts.
         if (!contextType.isSecondaryOperation()) {
            UserManager.getInstance().invalidateAllSecurityContexts();
         }
      } catch (Exception ex) {
         _logger.warn("Unable to delete group: [" + groupID + "] " + ex.getMessage());
         throw ex;
      }
   }
   
   /**
    * Removes whatever group the index holds under this scimId.
    */
   private void removeScimIdAssociation(Group group) {
      String scimId = group.getScimId();
      if (StringUtilities.isNonEmpty(scimId)) {
         _groupCollectionByScimID.remove(scimId);
      }
   }

   @Override
   protected void handleCreateEntity(RootEntity entity) throws Exception {
      Group group = (Group) entity;

      // Determine is a group object of the same name exists, we cannot duplicates in
      // our system
      Group existingGroup = (Group) getEntityCollection().get(
            group.getName());

      // A name clash is rejected before any state is touched.
      if (existingGroup != null) {
         throw new Exception("Group " + group.getName() + " Already Exists");
      }

      try {
         // During an import the members supplied with the group are kept as given.
         if (!ThreadLocalContext.isImportActive()) {
            // Outside an import, a new group starts without members
            group.clearImportedMembers();
            group.setMembers(new EntityReferenceTypeMap());
         }
         
         // Storage is written before the in-memory put, so if toStorage throws, the collection and
         // the scimId index stay unchanged. The rethrown exception keeps only the original
         // message.
         getModelProvider().toStorage(group);
         getEntityCollection().put(group.getName(), group);
         addScimIdAssociation(group);
         UserManager.getInstance().invalidateAllSecurityContexts();
         
         _logger.debug("*** Group added successfully ***..");
      } catch (Exception ex) {
         ex.printStackTrace();
         throw new Exception("Unable to create group: " + ex.getMessage());
      }
   }
   
   @Override
   protected final void handleCreateEntityRollback(String entityName) throws Exception {
      // Only the scimId index is undone here. A null name, or a name that is not cached, leaves it
      // unchanged.
      if(entityName != null)
      {
         Group group = getEntityDirect(entityName);
         if(group != null)
         {
            removeScimIdAssociation(group);
         }
      }
   }

   @Override
   protected void handleUpdateEntity(RootEntity existingEntity, RootEntity entity) throws Exception {
      Group group = (Group) entity;

      // The lookup uses the incoming group's name, so a group whose name is not cached is rejected
      // rather than updated.
      Group existingGroup = (Group) getEntityCollection().get(group.getName());

      if (existingGroup == null) {
         throw new Exception("Group " + group.getName() + " Does Not Exist");
      }

      try {
         if (!ThreadLocalContext.isImportActive()) {
            // Outside an import, keep the existing members; during an import, merge them in
            group.clearImportedMembers();
            group.setMembers(existingGroup.getMembers());
         }
         else {
            group.addMembers(existingGroup.getMembers());
         }
         // The incoming object takes the stored group's ID before it is written.
         group.setID(existingGroup.getID());

         getModelProvider().toStorage(group);
         getEntityCollection().put(group.getName(), group);
         // The order matters. When the scimId is unchanged, say "abc" on both, removing first and
         // then adding leaves "abc" pointing at the new object, while the reverse order would
         // delete the fresh entry.
         removeScimIdAssociation(existingGroup);
         addScimIdAssociation(group);
         UserManager.getInstance().invalidateAllSecurityContexts();
         
         _logger.debug("*** Group updated successfully ***..");
      } catch (Exception ex) {
         throw new Exception("Unable to update group: " + ex.getMessage());
      }
   }
   
   @Override
   protected final void handleUpdateEntityRollback(RootEntity originalEntity) throws Exception {
      // Receives the entity as it was before the update. The entry for the currently cached group
      // is removed, then the original's scimId is put back, so a change from "old" to "new" is
      // reversed.
      if(originalEntity != null)
      {
         String entityName = originalEntity.getName();
         Group group = getEntityDirect(entityName);
         if(group != null)
         {
            removeScimIdAssociation(group);
         }
         group = (Group)originalEntity;
         addScimIdAssociation(group);
      }
   }

   @Override
   protected void handlePrePatchInsertEntity(RootEntity entity) {
      // Indexes the scimId of a group that a patch is about to insert; the matching removal is in
      // handleDeleteOrPatchRemoveEntity.
      Group group = (Group)entity;
      addScimIdAssociation(group);
   }

}
