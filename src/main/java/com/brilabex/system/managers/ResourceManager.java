/*
 * Singleton manager for resource entities, built on BaseManager. It sets the resource collection
 * and entity types, hands JSON and XML parsing to Resource, and gets its storage provider from the
 * platform subsystem. Create and update persist to storage first and only then put the resource
 * into the name-keyed collection, so a storage failure leaves that collection as it was. Deletion
 * is not overridden here and uses the inherited behaviour.
 */
package com.brilabex.system.managers;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.provider.IRootEntityModelProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.resources.Resource;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;

import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

public final class ResourceManager extends BaseManager {
  /**
   * getInstance publishes this field through double-checked locking. Marking it volatile ensures
   * that threads which skip the lock see a fully constructed manager.
   */
  private static volatile ResourceManager singleton = null;
  private static Logger _logger =
      LogUtilities.getInstance().getApplicationLogger(ResourceManager.class);

  private ResourceManager() {
    this._collectionType = RelationshipTypes.BrilabexRelationshipTypes.Resources;
    this._entityType = RelationshipTypes.BrilabexRelationshipTypes.Resource;
    this.initializeAvatar();
  }

  /**
   * The outer null check avoids the lock on the common path. The inner check ensures that only one
   * manager is created when threads race.
   */
  public static ResourceManager getInstance() {
    if (singleton == null) {
      synchronized (ResourceManager.class) {
        if (singleton == null) {
          singleton = new ResourceManager();
        }
      }
    }
    return singleton;
  }

  @Override
  public CompletableFuture<Resource> fromJSON(JSONObject jsonObject, SerializationOptions options) {
    return Resource.fromJSON(jsonObject, options);
  }

  @Override
  public CompletableFuture<Resource> fromXML(Element element, SerializationOptions options) {
    return Resource.fromXML(element, options);
  }

  @Override
  public Resource getSkeletonInstance() throws Exception {
    return new Resource();
  }

  @Override
  public IRootEntityModelProvider<Resource> getModelProvider() throws Exception {
    return PlatformSubsystem.getModelProvider().getResourceModelProvider();
  }

  @Override
  public Resource getEntity(String name) {
    return (Resource) super.getEntity(name);
  }

  @Override
  public Resource getEntityDirect(String name) {
    return (Resource) super.getEntityDirect(name);
  }

  @Override
  protected void handleCreateEntity(RootEntity entity) throws Exception {
    Resource resource = (Resource) entity;

    // Rejects a second resource with the same name before anything is written to storage.
    Resource existingCollection = (Resource) this.getEntityCollection().get(resource.getName());
    if (existingCollection != null) {
      throw new Exception("Resource " + resource.getName() + " Already Exists");
    }
    try {
      // A save failure skips the put, and the error is rethrown as a plain Exception that carries
      // only the original message.
      getModelProvider().toStorage(resource);
      this.getEntityCollection().put(resource.getName(), resource);
      _logger.debug("*** Resource added successfully ***..");
    } catch (Exception ex) {
      throw new Exception("Unable to create resource: " + ex.getMessage());
    }
  }

  @Override
  protected void handleUpdateEntity(RootEntity existingEntity, RootEntity entity) throws Exception {
    Resource resource = (Resource) entity;
    Resource existingResource = (Resource) this.getEntityCollection().get(resource.getName());
    if (existingResource == null) {
      throw new Exception("Resource " + resource.getName() + " Does Not Exist");
    }
    try {
      // The stored resource's ID is copied onto the incoming object, which is then persisted and
      // replaces the collection entry under the same name.
      resource.setID(existingResource.getID());
      getModelProvider().toStorage(resource);
      this.getEntityCollection().put(resource.getName(), resource);
      _logger.debug("*** Resource updated successfully ***..");
    } catch (Exception ex) {
      throw new Exception("Unable to update resource: " + ex.getMessage());
    }
  }
}
