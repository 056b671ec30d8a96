package com.brilabex.entities;

import com.brilabex.cache.CacheProvider;
import com.brilabex.cache.SharedValues;
import com.brilabex.cache.values.Tuple2;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.interfaces.IConfigurableObject;
import com.brilabex.common.interfaces.INotScriptFriendly;
import com.brilabex.common.utils.DateUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.datashape.DataShape;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.entities.annotations.ModelProperty;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.entities.interfaces.IAvatar;
import com.brilabex.entities.interfaces.IEntityLifeCycleEvent;
import com.brilabex.entities.interfaces.ITaggableObject;
import com.brilabex.entities.scan.IDependencyScannableObject;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.logging.ConfigurationChange;
import com.brilabex.logging.ConfigurationChangeAction;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.ConfigurationTableDefinition;
import com.brilabex.metadata.IEntityDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceMapping;
import com.brilabex.metadata.annotations.BrilabexServiceMappings;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.persistence.common.PersistableNamedObject;
import com.brilabex.persistence.provider.IRootEntityModelProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.permissions.AuthorizationManager;
import com.brilabex.security.permissions.DesignTimePermissionCollection;
import com.brilabex.security.permissions.IDesignTimeSecurableEntity;
import com.brilabex.security.permissions.IRunTimeSecurableEntity;
import com.brilabex.security.permissions.IVisibilitySecurableEntity;
import com.brilabex.security.permissions.Permission;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.security.permissions.RunTimePermissionCollection;
import com.brilabex.security.permissions.VisibilityPermissionCollection;
import com.brilabex.security.utils.SecurityUtilities;
import com.brilabex.system.ApplicationContext;
import com.brilabex.system.ContextType;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.IAspectContainer;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.webservices.context.ThreadLocalContext;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.joda.time.DateTime;
import org.slf4j.Logger;

@SuppressWarnings({"UnnecessaryCodeBlock", "rawtypes", "unchecked", "unused", "PackageAccessibility"})
@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate = true)
@BrilabexServiceMappings(mappings = {
    @BrilabexServiceMapping(name = "ConfigurationChanges", description = "Configuration change history", queryService = "", deleteService = "", listService = "GetConfigurationChangeHistory"),
    @BrilabexServiceMapping(name = "OutgoingDependencies", description = "Outgoing dependencies", queryService = "", deleteService = "", listService = "GetOutgoingDependencies"),
    @BrilabexServiceMapping(name = "OutgoingDependencyNetwork", description = "Outgoing dependency network", queryService = "", deleteService = "", listService = "GetOutgoingDependenciesAsNetwork"),
    @BrilabexServiceMapping(name = "IncomingDependencies", description = "Incoming dependencies", queryService = "", deleteService = "", listService = "GetIncomingDependencies"),
    @BrilabexServiceMapping(name = "IncomingDependencyNetwork", description = "Incoming dependency network", queryService = "", deleteService = "", listService = "GetIncomingDependenciesAsNetwork")
})
public abstract class RootEntity extends PersistableNamedObject implements INotScriptFriendly, IEntityDefinition, IConfigurableObject, IDesignTimeSecurableEntity, IRunTimeSecurableEntity, IVisibilitySecurableEntity, IAvatar, IAspectContainer, ITaggableObject, IDiffableObject, IEntityLifeCycleEvent, IDependencyScannableObject {
  private AspectCollection _aspects = new AspectCollection();

  // Staged permissions waiting for persistLocalPermissions; null means nothing is staged for that
  // category.
  private volatile DesignTimePermissionCollection _localDesignTimePermissions;
  private volatile RunTimePermissionCollection _localRunTimePermissions;
  private volatile VisibilityPermissionCollection _localVisibilityPermissions;

  private SharedValues preInitEntitySharedValues = CacheProvider.getInstance().getPreInitSharedValues(RootEntity.class);

  @ModelProperty(key = "lastModifiedDate", dbtype = BaseTypes.DATETIME)
  private DateTime _lastModifiedDate;

  private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(RootEntity.class);

  // The set removes duplicates, so several configuration tables on the same DataShape add a single
  // reference. A null definition map adds nothing.
  protected void addConfigurationTableDependencies(EntityReferenceTypeMap dependencies) {
    if (this.getConfigurationTableDefinitions() != null) {
      Set<String> dataShapeNames = new HashSet<>();
      // Create dependencies on the DataShapes of the configuration classes
      this.getConfigurationTableDefinitions().forEach((n, def) -> {
        dataShapeNames.add(def.getDataShapeName());
      });

      for (String name: dataShapeNames) {
        dependencies.addMember(new EntityReference(name, RelationshipTypes.BrilabexRelationshipTypes.DataShape));
      }
    }
  }

  @BrilabexExtensionApiMethod(since = {6, 6})
  public String getEntityTypeAsString() {
    // The enum constant's name, for example "DataShape" for that relationship type.
    return getEntityType().name();
  }

  @BrilabexExtensionApiMethod(since = {6, 6})
  public abstract RelationshipTypes.BrilabexRelationshipTypes getEntityType();

  // The first read on an entity with no date stamps the current time and keeps it, so later reads
  // return the same value.
  public DateTime getLastModifiedDate() {
    if (_lastModifiedDate == null) {
      synchronized (this) {
        if (_lastModifiedDate == null) {
          _lastModifiedDate = new DateTime();
        }
      }
    }
    return _lastModifiedDate;
  }

  @BrilabexExtensionApiMethod(since = {6, 6})
  public void setLastModifiedDate(DateTime value) {
    this._lastModifiedDate = value;
  }

  @SuppressWarnings("rawtypes")
  private Tuple2<String, Long> getCurrentEditor() {
    return (Tuple2<String, Long>) preInitEntitySharedValues.get("currentEdit");
  }

  @SuppressWarnings("rawtypes")
  private void setCurrentEditor(Tuple2<String, Long> editor) {
    preInitEntitySharedValues.put("currentEdit", editor);
  }

  @SuppressWarnings("rawtypes")
  private boolean casCurrentEditor(Tuple2<String, Long> currentEditor, Tuple2<String, Long> newEditor) {
    return preInitEntitySharedValues.compareAndSet("currentEdit", currentEditor, newEditor);
  }

  /**
   * Updates the last modified date of the entity and, if it has an ID, records the configuration change.
   */
  public void updateEntityModelChangeHistory(ConfigurationChangeAction action, String reason, DateTime datetime) throws Exception {
    // The in-memory date is always updated. The model provider and the change history are written
    // only when the entity has a non-blank ID, and the project is notified in both cases.
    setLastModifiedDate(datetime);

    String entityId = getID();
    if (StringUtilities.isNotBlank(entityId)) {
      getEntityModelProvider().setLastModified(entityId, datetime);
      persistConfigurationChange(action, reason);
    }
    notifyProjectChange(false);
  }

  private void persistConfigurationChange(ConfigurationChangeAction action, String reason) throws Exception {
    ConfigurationChange change = new ConfigurationChange(this, reason);
    change.setConfigurationChangeAction(action);
    EntityUtilities.addConfigurationChange(this, change);
  }

  // The project relationships are rebuilt after the new name is set. The name is written to the
  // model provider only when the entity has an ID.
  private void changeProjectName(String projectName) throws Exception {
    setProjectName(projectName);
    BrilaBexEntityManager.getInstance().initializeProjectRelationshipsForEntity(this, ContextType.NONE);

    if (hasID()) {
      getEntityModelProvider().setProject(this.getID(), getProjectName());
    }
  }

  public IRootEntityModelProvider<?> getEntityModelProvider() throws Exception {
    return PlatformSubsystem.getModelProvider().getRootEntityModelProvider(getEntityType());
  }

  @BrilabexServiceDefinition(isLocalOnly = true, name = "GetEditDate", description = "Get the date edit was requested for an entity", isPrivate = true, category = "Editing")
  @BrilabexServiceResult(name = "timestamp", description = "Edit date", baseType = "DATETIME")
  public DateTime GetEditDate() {
    // With no holder, or after CancelEdit, the millis are 0, so the result is the epoch instant,
    // not null.
    return new DateTime(Optional.ofNullable(getCurrentEditor()).map(x -> x._2).orElse(0L));
  }

  @BrilabexServiceDefinition(isLocalOnly = true, name = "GetEditUserName", description = "Get the last user who requested edit for an entity", isPrivate = true, category = "Editing")
  @BrilabexServiceResult(name = "name", description = "Name of most recent editor", baseType = "STRING")
  public String GetEditUserName() {
    // Returns "" rather than null when no one holds the edit.
    return Optional.ofNullable(getCurrentEditor()).map(x -> x._1).orElse("");
  }

  @BrilabexExtensionApiMethod(since = { 6, 6 })
  @BrilabexServiceDefinition(isLocalOnly = true, name = "GetLastModifiedDate", description = "Get the date edit was last modified", category = "Editing")
  @BrilabexServiceResult(name = "lastModifiedDate", description = "Last modified date", baseType = "DATETIME")
  public DateTime GetLastModifiedDate() {
    return getLastModifiedDate();
  }

  @BrilabexServiceDefinition(isLocalOnly = true, name = "RequestEdit", description = "Request editing mode for an entity", isPrivate = true, category = "Editing")
  public void RequestEdit() throws Exception {
      // System objects are refused with STATUS_FORBIDDEN unless internal development mode is on
      // and the caller is an administrative account.
      if (isSystemObject() &&
          !(ApplicationContext.IS_INTERNAL_DEVELOPMENT_MODE && ThreadLocalContext.getSecurityContext().isAdministrativeAccount())) {
          throw new InvalidRequestException("You Cannot Edit System Objects", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
      }
      Tuple2<String, Long> newEditor = new Tuple2(ThreadLocalContext.getSecurityContext().getName(),
          DateTime.now().getMillis());

      Tuple2<String, Long> oldEditor;
      // Retries until the shared "currentEdit" slot moves from the value just read to this caller.
      // If another session swaps the slot in between, the compare fails and the holder is re-read.
      // A holder who is a different user makes getOldEditor throw, so the loop ends in a conflict
      // rather than overwriting them. The same user requesting again just refreshes the timestamp.
      do {
          oldEditor = getOldEditor(newEditor);
      } while (!casCurrentEditor(oldEditor, newEditor));
    }

    // An empty or absent user name means no one holds the edit, so any caller may take it. Only a
    // non-empty name that differs from the caller's raises STATUS_CONFLICT. The value returned is
    // the exact snapshot the compare-and-set in RequestEdit must match.
    private Tuple2<String, Long> getOldEditor(Tuple2<String, Long> newEditor) throws Exception {
        Tuple2<String, Long> oldEditor = getCurrentEditor();

        String oldEditUser = Optional.ofNullable(oldEditor).map(x -> x._1).orElse("");

        if (StringUtilities.isNonEmpty(oldEditUser) &&
                !oldEditUser.equals(ThreadLocalContext.getSecurityContext().getName())) {
            throw new InvalidRequestException(
                    "User " + oldEditUser + " has been editing " + this.getName() + " since " + DateUtilities.formatDateTime(new DateTime(oldEditor._2)),
                    RESTAPIConstants.StatusCode.STATUS_CONFLICT);
        }
        return oldEditor;
    }

    @BrilabexServiceDefinition(isLocalOnly = true, name = "ForceEdit", description = "Force editing mode for an entity", isPrivate = true, category = "Editing")
  public void ForceEdit() throws Exception {
    // Takes the edit slot unconditionally, replacing any other holder without a conflict check,
    // and records the take-over as a FORCEEDIT change.
    setCurrentEditor(new Tuple2<>(ThreadLocalContext.getSecurityContext().getName(), System.currentTimeMillis()));
    // Do persistence
    updateEntityModelChangeHistory(ConfigurationChangeAction.FORCEEDIT, "ForceEdit", DateTime.now());
  }

  @BrilabexServiceDefinition(isLocalOnly = true, name = "CancelEdit", description = "Cancel editing mode for an entity", isPrivate = true, category = "Editing")
  public void CancelEdit() throws Exception {
    Tuple2<String, Long> oldEditor = getCurrentEditor();
    String oldEditUser = Optional.ofNullable(oldEditor).map(x -> x._1).orElse("");
    if (StringUtilities.isBlank(oldEditUser)) {
      return;
    }
    if (!oldEditUser.equals(ThreadLocalContext.getSecurityContext().getName())) {
      throw new InvalidRequestException(
          "User " + oldEditUser + " has been editing " + this.getName() + " since " + DateUtilities.formatDateTime(new DateTime(oldEditor._2)),
          RESTAPIConstants.StatusCode.STATUS_CONFLICT);
    }
    // Resets to ("", 0) rather than removing the entry, the same empty marker initializeEntity
    // stores. The slot is cleared only if it still holds the holder read above.
    casCurrentEditor(oldEditor, new Tuple2<>("", 0l));
  }

  // Copies the other entity's current edit holder, including its timestamp, into this entity's
  // shared slot.
  public void assignEditor(RootEntity entity) {
    setCurrentEditor(entity.getCurrentEditor());
  }

  @BrilabexExtensionApiMethod(since = { 6, 6 })
  public boolean isEditable() {
    // Internal development mode with an administrative account overrides every other rule.
    // Otherwise only system objects are restricted, by their isEditableSystemObject aspect.
    if (ApplicationContext.IS_INTERNAL_DEVELOPMENT_MODE && ThreadLocalContext.getSecurityContext().isAdministrativeAccount()) {
      return true;
    }
    if (isSystemObject()) {
      return isEditableSystemObject();
    }
    return true;
  }

  @BrilabexExtensionApiMethod(since = { 6, 6 })
  public boolean isSystemObject() {
    return getAspects().getBooleanAspect("isSystemObject");
  }

  @BrilabexExtensionApiMethod(since = { 6, 6 })
  public boolean isEditableSystemObject() {
    return getAspects().getBooleanAspect("isEditableSystemObject");
  }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public boolean isEditableExtensionObject() {
        return getAspects().getBooleanAspect("isEditableExtensionObject");
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public boolean isThemeObject() {
        return getAspects().getBooleanAspect("isThemeObject");
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public boolean isExtensionObject() {
        return getAspects().getBooleanAspect("isExtension");
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public void setExtensionObject(boolean value) {
        getAspects().setBooleanAspect("isExtension", value);
    }

  @Override
  public void setAspects(AspectCollection value) {
    _aspects = value;
  }

  /**
   * Whether the entity carries the "isAnonymous" aspect.
   */
  public boolean isAnonymous() {
    return getAspects().getBooleanAspect("isAnonymous");
  }

  // False removes the aspect instead of storing false.
  public void setAnonymous(boolean value) {
    if (value) {
      getAspects().setBooleanAspect("isAnonymous", Boolean.TRUE);
    } else {
      getAspects().remove("isAnonymous");
    }
  }
  
  @Override
  @BrilabexExtensionApiMethod(since = { 6, 6 })
  public AspectCollection getAspects() {
    return _aspects;
  }

  @BrilabexExtensionApiMethod(since = { 6, 6 }, canOverride = true)
  public void preInitializeEntity() throws Exception {

  }

  @BrilabexExtensionApiMethod(since = { 9, 0 }, canOverride = true)
  public void initializeEntity(ContextType contextType) throws Exception {
    // Rebinds the shared values to this entity's name, so every instance with the same name shares
    // one edit slot. Until this runs, the values are keyed by the RootEntity class alone.
    preInitEntitySharedValues = preInitEntitySharedValues.withFixedIdentity(this.getName());
    // only ever sets this once
    preInitEntitySharedValues.putIfAbsent("currentEdit", new Tuple2<>("", 0l));
  }

  // Only definitions whose DataShape is still unresolved are looked up. A missing shape is logged
  // and that table keeps a null shape, while the remaining tables are still processed.
  protected void initializeConfigurationTableDefinitions() {
    if(this.getConfigurationTableDefinitions() != null) {
      for(Map.Entry<String, ConfigurationTableDefinition> entry : this.getConfigurationTableDefinitions().entrySet()) {
        ConfigurationTableDefinition def = entry.getValue();
        if(def.getDataShape() == null) {
          try {
            DataShapeManager.getInstance().checkExists(def.getDataShapeName());
            def.setDataShape(DataShapeManager.getInstance().getEntityDirect(def.getDataShapeName()).getDataShape());
          } catch (Exception exp) {
            _logger.error("Error initializing configuration tables for entity [{}], datashape [{}] not found. {}", getName(), def.getDataShapeName(), exp.getMessage(), exp);
          }
        }
      }
    }
  }

  @BrilabexExtensionApiMethod(since = { 9, 0 }, canOverride = true)
  public void cleanupEntity(ContextType contextType) throws Exception {

  }

  // Returns a new empty map on each call, so a caller adding to it affects nothing else.
  public EntityReferenceTypeMap getDependencies() {
    return new EntityReferenceTypeMap();
  }

  public EntityReferenceTypeMap getImplementations() {
    return new EntityReferenceTypeMap();
  }

  public EntityReferenceTypeMap getDirectImplementations() {
    return new EntityReferenceTypeMap();
  }

  @Override
  @BrilabexExtensionApiMethod(since = {6, 6})
  public void addDesignTimePermission(PermissionTypes permissionType, Permission permission) throws Exception {
    // Validation runs before the add, so a permission that fails it never enters the collection.
    SecurityUtilities.validateDesignTimePermission(permission);
    this.getDesignTimePermissions().addPermission(permissionType, permission);
    persistDesignTimePermissions();
  }

  @Override
  @BrilabexExtensionApiMethod(since = {6, 6})
  public void deleteDesignTimePermission(PermissionTypes permissionType, Permission permission) throws Exception {
    // Removal is not validated. Persisting does nothing when the entity has no ID, leaving the
    // change in memory only.
    this.getDesignTimePermissions().deletePermission(permissionType, permission);
    persistDesignTimePermissions();
  }

  @Override
  @BrilabexExtensionApiMethod(since = {6, 6})
  public void persistRunTimePermissions() throws Exception {
    // Without an ID nothing is written, and the run-time permissions stay in memory only.
    if (hasID()) {
      AuthorizationManager.getInstance().persistPermissionsForEntity(this.getEntityReference(), false, AuthorizationManager.PermissionCategory.RunTime);
    }
  }

  // Applies the staged local permission collections and then clears them. An entity without an ID
  // throws IllegalStateException, because persisting and auditing need its reference.
  public void persistLocalPermissions(boolean isNewEntity) throws Exception {
    if (!hasID()) {
      throw new IllegalStateException("Cannot persist local permissions without an ID: " + this.getEntityReference().toString());
    }

    // A new entity has no stored permissions yet, so a staged collection is applied only if it
    // holds at least one permission. It is then audited against an empty collection as the prior
    // state.
    if (isNewEntity) {
      if (_localDesignTimePermissions != null && _localDesignTimePermissions.countPermissionsInCollection() > 0) {
        this.setDesignTimePermissions(_localDesignTimePermissions);
        persistDesignTimePermissions();

        AuthorizationManager.getInstance().auditPermissionChangesForEntity(this.getEntityReference(), false, AuthorizationManager.PermissionCategory.DesignTime, new DesignTimePermissionCollection());
      }

      if (_localRunTimePermissions != null && _localRunTimePermissions.countPermissionsInCollection() > 0) {
        this.setRunTimePermissions(_localRunTimePermissions);
        persistRunTimePermissions();

        AuthorizationManager.getInstance().auditPermissionChangesForEntity(this.getEntityReference(), false, AuthorizationManager.PermissionCategory.RunTime, new RunTimePermissionCollection());
      }

      if (_localVisibilityPermissions != null && _localVisibilityPermissions.countPermissionsInCollection() > 0) {
        this.setVisibilityPermissions(_localVisibilityPermissions);
        persistVisibilityPermissions();

        AuthorizationManager.getInstance().auditPermissionChangesForEntity(this.getEntityReference(), false, AuthorizationManager.PermissionCategory.Visibility, new VisibilityPermissionCollection());
      }
    } else {
      // The clone is taken before the collection is replaced, so the audit receives the
      // permissions as they were. A staged collection is applied only when it differs from them.
      DesignTimePermissionCollection oldDesignTimePermissions = this.getDesignTimePermissions().clone();
      if (_localDesignTimePermissions != null && !_localDesignTimePermissions.getDifferences(oldDesignTimePermissions).isEmpty()) {
        this.setDesignTimePermissions(_localDesignTimePermissions);
        persistDesignTimePermissions();

        AuthorizationManager.getInstance().auditPermissionChangesForEntity(this.getEntityReference(), false, AuthorizationManager.PermissionCategory.DesignTime, oldDesignTimePermissions);
      }

      RunTimePermissionCollection oldRunTimePermissions = this.getRunTimePermissions().clone();
      if (_localRunTimePermissions != null && !_localRunTimePermissions.getDifferences(oldRunTimePermissions).isEmpty()) {
        this.setRunTimePermissions(_localRunTimePermissions);
        persistRunTimePermissions();

        AuthorizationManager.getInstance().auditPermissionChangesForEntity(this.getEntityReference(), false, AuthorizationManager.PermissionCategory.RunTime, oldRunTimePermissions);
      }

      VisibilityPermissionCollection oldVisibilityPermissions = this.getVisibilityPermissions().clone();
      if (_localVisibilityPermissions != null && !_localVisibilityPermissions.getDifferences(oldVisibilityPermissions).isEmpty()) {
        this.setVisibilityPermissions(_localVisibilityPermissions);
        persistVisibilityPermissions();

        AuthorizationManager.getInstance().auditPermissionChangesForEntity(this.getEntityReference(), false, AuthorizationManager.PermissionCategory.Visibility, oldVisibilityPermissions);
      }
    }

    // Cleared even when nothing was applied, so a later call never reapplies stale staged
    // permissions.
    _localDesignTimePermissions = null;
    _localRunTimePermissions = null;
    _localVisibilityPermissions = null;
  }

  public void persistAllPermissions() throws Exception {
    persistDesignTimePermissions();
    persistRunTimePermissions();
    persistVisibilityPermissions();
  }

  // IDesignTimeSecurableEntity
  // -----------------------------------------------------------------------------------------------------------------------------------------------------

  @Override
  @BrilabexExtensionApiMethod(since = {6, 6})
  public void persistDesignTimePermissions() throws Exception {
    if (hasID()) {
      AuthorizationManager.getInstance().persistPermissionsForEntity(this.getEntityReference(), false, AuthorizationManager.PermissionCategory.DesignTime);
    }
  }

  // IVisibilitySecurableEntity section
  // -----------------------------------------------------------------------------------------------------------
  @Override
  @BrilabexExtensionApiMethod(since = {6, 6})
  public void persistVisibilityPermissions() throws Exception {
    if (hasID()) {
      AuthorizationManager.getInstance().persistPermissionsForEntity(this.getEntityReference(), false, AuthorizationManager.PermissionCategory.Visibility);
    }
  }

  @Override
  @BrilabexExtensionApiMethod(since = {6, 6})
  public void addVisibilityPermission(PermissionTypes permissionType, Permission permission) throws Exception {
    SecurityUtilities.validateVisibilityPermission(permission);
    this.getVisibilityPermissions().addPermission(permissionType, permission);
    persistVisibilityPermissions();
  }

  @Override
  @BrilabexExtensionApiMethod(since = {6, 6})
  public void deleteVisibilityPermission(PermissionTypes permissionType, Permission permission) throws Exception {
    this.getVisibilityPermissions().deletePermission(permissionType, permission);
    persistVisibilityPermissions();
  }
}
