/*
 * Singleton manager for script function libraries, built on BaseManager. It follows the same order
 * as the other managers for create and update: a name-keyed duplicate or existence check, then
 * storage, then the in-memory collection. After a successful create or update, a completed
 * inherited delete or patch-remove, and every post-patch insert, it calls
 * DSLScopeBuilder.invalidateScriptableObjects. As a result, the DSL's scriptable objects are
 * invalidated whenever the set of libraries changes through this manager.
 */
package com.brilabex.system.managers;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.dsl.engine.DSLScopeBuilder;
import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.provider.IRootEntityModelProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.scriptfunctionlibraries.ScriptFunctionLibrary;
import com.brilabex.system.ContextType;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;

import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

public final class ScriptFunctionLibraryManager extends BaseManager {
  /**
   * getInstance publishes this field through double-checked locking. Marking it volatile ensures
   * that threads which skip the lock see a fully constructed manager.
   */
  private static volatile ScriptFunctionLibraryManager singleton = null;
  private static Logger _logger =
      LogUtilities.getInstance().getApplicationLogger(ScriptFunctionLibraryManager.class);

  private ScriptFunctionLibraryManager() {
    this._collectionType =
        RelationshipTypes.BrilabexRelationshipTypes.ScriptFunctionLibraries;
    this._entityType = RelationshipTypes.BrilabexRelationshipTypes.ScriptFunctionLibrary;
    this.initializeAvatar();
  }

  @Override
  public CompletableFuture<ScriptFunctionLibrary> fromJSON(
      JSONObject jsonObject, SerializationOptions options) {
    return ScriptFunctionLibrary.fromJSON(jsonObject, options);
  }

  @Override
  public CompletableFuture<ScriptFunctionLibrary> fromXML(
      Element element, SerializationOptions options) {
    return ScriptFunctionLibrary.fromXML(element, options);
  }

  @Override
  public ScriptFunctionLibrary getSkeletonInstance() {
    return new ScriptFunctionLibrary();
  }

  /**
   * Double-checked locking: the lock is taken only while the instance is still null, and the
   * second check prevents a duplicate construction.
   */
  public static ScriptFunctionLibraryManager getInstance() {
    if (singleton == null) {
      synchronized (ScriptFunctionLibraryManager.class) {
        if (singleton == null) {
          singleton = new ScriptFunctionLibraryManager();
        }
      }
    }
    return singleton;
  }

  @Override
  public IRootEntityModelProvider<ScriptFunctionLibrary> getModelProvider() throws Exception {
    return PlatformSubsystem.getModelProvider().getScriptFunctionLibraryModelProvider();
  }

  @Override
  public ScriptFunctionLibrary getEntity(String name) {
    return (ScriptFunctionLibrary) super.getEntity(name);
  }

  @Override
  public ScriptFunctionLibrary getEntityDirect(String name) {
    return (ScriptFunctionLibrary) super.getEntityDirect(name);
  }

  @Override
  protected void handleCreateEntity(RootEntity entity) throws Exception {
    IRootEntityModelProvider<ScriptFunctionLibrary> factory;
    ScriptFunctionLibrary scriptFunctionLibrary = (ScriptFunctionLibrary) entity;

    ScriptFunctionLibrary existingScriptFunctionLibrary =
        (ScriptFunctionLibrary) this.getEntityCollection().get(scriptFunctionLibrary.getName());
    if (existingScriptFunctionLibrary != null) {
      throw new Exception(
          "ScriptFunctionLibrary " + scriptFunctionLibrary.getName() + " Already Exists");
    }
    try {
      // The provider is obtained inside the try, so a failure to get it is also reported as
      // "Unable to create scriptFunctionLibrary".
      factory = this.getModelProvider();
      factory.toStorage(scriptFunctionLibrary);

      this.getEntityCollection().put(scriptFunctionLibrary.getName(), scriptFunctionLibrary);
      // Invalidation runs only after storage and the collection both hold the new library. If
      // either step throws, it is skipped and only the message-only exception reaches the caller.
      DSLScopeBuilder.invalidateScriptableObjects();
      _logger.debug("*** ScriptFunctionLibrary added successfully ***..");
    } catch (Exception ex) {
      throw new Exception("Unable to create scriptFunctionLibrary: " + ex.getMessage());
    }
  }

  @Override
  protected void handleUpdateEntity(RootEntity existingEntity, RootEntity entity) throws Exception {
    IRootEntityModelProvider<ScriptFunctionLibrary> factory;
    ScriptFunctionLibrary scriptFunctionLibrary = (ScriptFunctionLibrary) entity;
    ScriptFunctionLibrary existingScriptFunctionLibrary =
        (ScriptFunctionLibrary) this.getEntityCollection().get(scriptFunctionLibrary.getName());
    if (existingScriptFunctionLibrary == null) {
      throw new Exception(
          "ScriptFunctionLibrary " + scriptFunctionLibrary.getName() + " Does Not Exist");
    }
    try {
      factory = this.getModelProvider();
      // The incoming library takes the stored ID before it is persisted and before it replaces the
      // collection entry under the same name.
      scriptFunctionLibrary.setID(existingScriptFunctionLibrary.getID());
      factory.toStorage(scriptFunctionLibrary);
      this.getEntityCollection().put(scriptFunctionLibrary.getName(), scriptFunctionLibrary);
      // Invalidated after the replacement, so the updated library is already in the collection at
      // that point.
      DSLScopeBuilder.invalidateScriptableObjects();
      _logger.debug("*** ScriptFunctionLibrary updated successfully ***..");
    } catch (Exception ex) {
      throw new Exception("Unable to update scriptFunctionLibrary: " + ex.getMessage());
    }
  }

  @Override
  protected void handleDeleteOrPatchRemoveEntity(String entityName, ContextType contextType)
      throws Exception {
    // Invalidation happens only if the inherited delete returns normally. An exception from it
    // propagates and the invalidation is skipped.
    super.handleDeleteOrPatchRemoveEntity(entityName, contextType);
    DSLScopeBuilder.invalidateScriptableObjects();
  }

  @Override
  protected void handlePostPatchInsertEntity(RootEntity entity, ContextType contextType) {
    // Both the entity and the contextType are ignored, so every post-patch insert invalidates,
    // whatever kind of operation it was.
    DSLScopeBuilder.invalidateScriptableObjects();
  }
  
  @Override
  public void patchRemoveEntity(String entityName, ContextType contextType) throws Exception {
    // As with delete, invalidation runs only once the inherited patch removal has completed
    // without throwing.
    super.patchRemoveEntity(entityName, contextType);
    DSLScopeBuilder.invalidateScriptableObjects();
  }
}
