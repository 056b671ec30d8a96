/*
 * Singleton manager for organization entities, built on BaseManager. It sets the organization
 * collection and entity types, hands JSON and XML parsing to Organization, and gets its storage
 * provider from the platform subsystem. Create, update and delete each write to storage before
 * they change the in-memory collection, which is keyed by organization name, so a storage failure
 * leaves that collection as it was. Create and update always invalidate all security contexts
 * through UserManager, while delete does so only for primary operations. Update always cleans up
 * organizational-unit permissions through AuthorizationManager, and delete does so only for
 * primary operations.
 */
package com.brilabex.system.managers;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.provider.IRootEntityModelProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.organizations.Organization;
import com.brilabex.security.permissions.AuthorizationManager;
import com.brilabex.system.ContextType;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.system.subsystems.relationships.RelationshipSubsystem;

import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

public final class OrganizationManager extends BaseManager {
  /**
   * getInstance publishes this field through double-checked locking. Marking it volatile ensures
   * that a thread which skips the lock sees a fully constructed manager, not a partly initialised
   * one.
   */
  private static volatile OrganizationManager singleton = null;
  private static Logger _logger =
      LogUtilities.getInstance().getApplicationLogger(OrganizationManager.class);

  /**
   * The constructor is private, so getInstance is the only way to obtain the manager.
   */
  private OrganizationManager() {
    this._collectionType = RelationshipTypes.BrilabexRelationshipTypes.Organizations;
    this._entityType = RelationshipTypes.BrilabexRelationshipTypes.Organization;
    this.initializeAvatar();
  }

  @Override
  public CompletableFuture<Organization> fromJSON(
      JSONObject jsonObject, SerializationOptions options) {
    return Organization.fromJSON(jsonObject, options);
  }

  @Override
  public CompletableFuture<Organization> fromXML(Element element, SerializationOptions options) {
    return Organization.fromXML(element, options);
  }

  @Override
  public Organization getSkeletonInstance() throws Exception {
    return new Organization();
  }

  /**
   * Double-checked locking: the outer null check keeps the common path free of the lock. The inner
   * check stops two threads that both saw null from each constructing a manager.
   */
  public static OrganizationManager getInstance() {
    if (singleton == null) {
      synchronized (OrganizationManager.class) {
        if (singleton == null) {
          singleton = new OrganizationManager();
        }
      }
    }
    return singleton;
  }

  @Override
  public IRootEntityModelProvider<Organization> getModelProvider() throws Exception {
    // The provider is looked up on every call rather than cached, so each call uses whatever model
    // provider the platform subsystem holds at that moment.
    return PlatformSubsystem.getModelProvider().getOrganizationModelProvider();
  }

  @Override
  public Organization getEntity(String name) {
    // Narrows the inherited result with a cast. A null result passes through the cast unchanged.
    return (Organization) super.getEntity(name);
  }

  @Override
  public Organization getEntityDirect(String name) {
    return (Organization) super.getEntityDirect(name);
  }

  /**
   * Secondary operations only change in-memory state: storage deletion, permission cleanup and
   * security-context invalidation run only for primary operations. Any exception inside the try is
   * logged as a warning; it is rethrown while the organization is still in the collection. Steps
   * already done stay done.
   */
  @Override
  protected void handleDeleteOrPatchRemoveEntity(String organizationID, ContextType contextType)
      throws Exception {
    // The collection is keyed by the name that handleCreateEntity puts, so this lookup only finds
    // an organization when organizationID equals that name key.
    Organization organization = (Organization) this.getEntityCollection().get(organizationID);
    if (organization == null) {
      throw new Exception("Organization " + organizationID + " Does Not Exist - Cannot Delete");
    } else {
      try {
        if (!contextType.isSecondaryOperation()) {
          // Storage deletion and permission cleanup run before the removal from the collection. If
          // either one throws, the organization is still present, so the catch rethrows.
          getModelProvider().deleteFromStorage(organization);
          AuthorizationManager.getInstance().cleanupOrganizationalUnitPermissions(organization, true);
        }
        // After this removal the key is gone, so a later failure in clearRelationshipsForEntity or
        // in the security-context invalidation is only logged by the catch and is not rethrown.
        this.getEntityCollection().remove(organizationID);
        RelationshipSubsystem.clearRelationshipsForEntity(organization);
        if (!contextType.isSecondaryOperation()) {
          UserManager.getInstance().invalidateAllSecurityContexts();
        }
      } catch (Exception ex) {
        _logger.warn("Unable to delete organization: [" + organizationID + "] " + ex.getMessage());
        if (this.getEntityCollection().containsKey(organizationID)) {
          throw ex;
        }
      }
    }
  }

  @Override
  protected void handleCreateEntity(RootEntity entity) throws Exception {
    Organization organization = (Organization) entity;

    // Duplicate check by name, made before anything is persisted.
    Organization existingCollection =
        (Organization) this.getEntityCollection().get(organization.getName());
    if (existingCollection != null) {
      throw new Exception("Organization " + organization.getName() + " Already Exists");
    }
    try {
      // Persisting before the put means a failed save never leaves an unsaved organization in the
      // collection. The catch rewraps any error as a plain Exception that carries only the
      // message, so the original type and stack trace are dropped.
      getModelProvider().toStorage(organization);
      this.getEntityCollection().put(organization.getName(), organization);
      // If this call throws, the organization is already stored and in the collection, yet the
      // caller still receives the "Unable to create" exception.
      UserManager.getInstance().invalidateAllSecurityContexts();
      _logger.debug("*** Organization added successfully ***..");
    } catch (Exception ex) {
      throw new Exception("Unable to create organization: " + ex.getMessage());
    }
  }

  @Override
  protected void handleUpdateEntity(RootEntity existingEntity, RootEntity entity) throws Exception {
    Organization updatedOrganization = (Organization) entity;
    Organization existingOrganization =
        (Organization) this.getEntityCollection().get(updatedOrganization.getName());
    if (existingEntity == null) {
      throw new Exception("Organization " + updatedOrganization.getName() + " Does not exist.");
    }
    try {
      // The incoming object takes the stored organization's ID before it is persisted and before
      // it replaces the collection entry under the same name.
      updatedOrganization.setID(existingOrganization.getID());
      getModelProvider().toStorage(updatedOrganization);
      // Passes false here, whereas a primary delete passes true for the same cleanup.
      AuthorizationManager.getInstance().cleanupOrganizationalUnitPermissions(updatedOrganization, false);
      this.getEntityCollection().put(updatedOrganization.getName(), updatedOrganization);
      UserManager.getInstance().invalidateAllSecurityContexts();
      _logger.debug("*** Organization updated successfully ***..");
    } catch (Exception ex) {
      throw new Exception("Unable to update organization: " + ex.getMessage());
    }
  }
}
