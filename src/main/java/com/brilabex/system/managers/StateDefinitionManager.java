/*
 * Singleton manager for state definitions, built on BaseManager. It sets the state definition
 * collection and entity types, hands JSON and XML parsing to StateDefinition, and gets its storage
 * provider from the platform subsystem. Create and update check the name-keyed collection, persist
 * to storage, and only then put the definition into the collection, so a storage failure leaves it
 * unchanged. Deletion uses the inherited behaviour.
 */
package com.brilabex.system.managers;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.provider.IRootEntityModelProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.ux.states.StateDefinition;

import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

public final class StateDefinitionManager extends BaseManager {
  /**
   * getInstance publishes this field through double-checked locking. Marking it volatile ensures
   * that threads which skip the lock see a fully constructed manager.
   */
  private static volatile StateDefinitionManager singleton = null;
  private static Logger _logger =
      LogUtilities.getInstance().getApplicationLogger(StateDefinitionManager.class);

  private StateDefinitionManager() {
    this._collectionType = RelationshipTypes.BrilabexRelationshipTypes.StateDefinitions;
    this._entityType = RelationshipTypes.BrilabexRelationshipTypes.StateDefinition;
    this.initializeAvatar();
  }

  @Override
  public CompletableFuture<StateDefinition> fromJSON(
      JSONObject jsonObject, SerializationOptions options) {
    return StateDefinition.fromJSON(jsonObject, options);
  }

  @Override
  public CompletableFuture<StateDefinition> fromXML(Element element, SerializationOptions options) {
    return StateDefinition.fromXML(element, options);
  }

  @Override
  public StateDefinition getSkeletonInstance() throws Exception {
    return new StateDefinition();
  }

  /**
   * The outer check avoids the lock once the instance exists. The inner check, made under the
   * class lock, ensures that only one manager is built.
   */
  public static StateDefinitionManager getInstance() {
    if (singleton == null) {
      synchronized (StateDefinitionManager.class) {
        if (singleton == null) {
          singleton = new StateDefinitionManager();
        }
      }
    }
    return singleton;
  }

  @Override
  public IRootEntityModelProvider<StateDefinition> getModelProvider() throws Exception {
    return PlatformSubsystem.getModelProvider().getStateDefinitionModelProvider();
  }

  @Override
  public StateDefinition getEntity(String name) {
    return (StateDefinition) super.getEntity(name);
  }

  @Override
  public StateDefinition getEntityDirect(String name) {
    return (StateDefinition) super.getEntityDirect(name);
  }

  @Override
  protected void handleCreateEntity(RootEntity entity) throws Exception {
    StateDefinition stateDefinition = (StateDefinition) entity;

    // Rejects a duplicate name before anything is persisted.
    StateDefinition existingCollection =
        (StateDefinition) this.getEntityCollection().get(stateDefinition.getName());
    if (existingCollection != null) {
      throw new Exception("StateDefinition " + stateDefinition.getName() + " Already Exists");
    }
    try {
      // Storage first, then the collection. Any failure is rethrown as a plain Exception with only
      // the original message, so its type and stack trace are lost.
      getModelProvider().toStorage(stateDefinition);
      this.getEntityCollection().put(stateDefinition.getName(), stateDefinition);
      _logger.debug("*** StateDefinition added successfully ***..");
    } catch (Exception ex) {
      throw new Exception("Unable to create stateDefinition: " + ex.getMessage());
    }
  }

  @Override
  protected void handleUpdateEntity(RootEntity existingEntity, RootEntity entity) throws Exception {
    StateDefinition stateDefinition = (StateDefinition) entity;
    StateDefinition existingStateDefinition =
        (StateDefinition) this.getEntityCollection().get(stateDefinition.getName());
    if (existingStateDefinition == null) {
      throw new Exception("StateDefinition " + stateDefinition.getName() + " Does Not Exist");
    }
    try {
      // The existing definition's ID is carried over to the incoming object, which is then
      // persisted and replaces the collection entry under the same name.
      stateDefinition.setID(existingStateDefinition.getID());
      getModelProvider().toStorage(stateDefinition);
      this.getEntityCollection().put(stateDefinition.getName(), stateDefinition);
      _logger.debug("*** StateDefinition updated successfully ***..");
    } catch (Exception ex) {
      throw new Exception("Unable to update stateDefinition: " + ex.getMessage());
    }
  }
}
