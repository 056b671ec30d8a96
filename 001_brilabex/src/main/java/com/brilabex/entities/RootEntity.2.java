package com.brilabex.entities;
import com.brilabex.common.interfaces.IConfigurableObject;
import com.brilabex.common.interfaces.INotScriptFriendly;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.entities.interfaces.IAvatar;
import com.brilabex.entities.interfaces.IEntityLifeCycleEvent;
import com.brilabex.entities.interfaces.ITaggableObject;
import com.brilabex.entities.scan.IDependencyScannableObject;
import com.brilabex.logging.ConfigurationChangeAction;
import com.brilabex.metadata.IEntityDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceMapping;
import com.brilabex.metadata.annotations.BrilabexServiceMappings;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.persistence.common.PersistableNamedObject;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.groups.Group;
import com.brilabex.security.permissions.AuthorizationManager;
import com.brilabex.security.permissions.DesignTimePermissionCollection;
import com.brilabex.security.permissions.IDesignTimeSecurableEntity;
import com.brilabex.security.permissions.IRunTimeSecurableEntity;
import com.brilabex.security.permissions.IVisibilitySecurableEntity;
import com.brilabex.security.permissions.Permission;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.security.permissions.RunTimePermissionCollection;
import com.brilabex.security.permissions.VisibilityPermissionCollection;
import com.brilabex.security.users.User;
import com.brilabex.security.utils.SecurityUtilities;
import com.brilabex.system.managers.GroupManager;
import com.brilabex.system.managers.UserManager;
import com.brilabex.types.IAspectContainer;
import com.brilabex.types.InfoTable;

import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * Abstract base for the platform's entities. It exposes permission management as services. Each
 * mapping names a list service that backs the named collection; query and delete services are left
 * empty.
 */
@BrilabexServiceMappings(mappings = {
		@BrilabexServiceMapping(name = "ConfigurationChanges", description = "Configuration change history", queryService = "", deleteService = "", listService = "GetConfigurationChangeHistory"),
		@BrilabexServiceMapping(name = "OutgoingDependencies", description = "Outgoing dependencies", queryService = "", deleteService = "", listService = "GetOutgoingDependencies"),
		@BrilabexServiceMapping(name = "OutgoingDependencyNetwork", description = "Outgoing dependency network", queryService = "", deleteService = "", listService = "GetOutgoingDependenciesAsNetwork"),
		@BrilabexServiceMapping(name = "IncomingDependencies", description = "Incoming dependencies", queryService = "", deleteService = "", listService = "GetIncomingDependencies"),
		@BrilabexServiceMapping(name = "IncomingDependencyNetwork", description = "Incoming dependency network", queryService = "", deleteService = "", listService = "GetIncomingDependenciesAsNetwork") })
@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate = true)
public abstract class RootEntity extends PersistableNamedObject
		implements INotScriptFriendly, IEntityDefinition, IConfigurableObject, IDesignTimeSecurableEntity,
		IRunTimeSecurableEntity, IVisibilitySecurableEntity, IAvatar, IAspectContainer, ITaggableObject,
		IDiffableObject, IEntityLifeCycleEvent, IDependencyScannableObject {


	/***************************************************************
	 *************** Security Services ****************
	 ***************************************************************/

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "AddRunTimePermission", description = "Add a run time permission", category = "Permissions", isLocalOnly = true)
	public void AddRunTimePermission(
			@BrilabexServiceParameter(name = "type", description = "Permission type (PropertyRead PropertyWrite ServiceInvoke EventInvoke EventSubscribe)", baseType = "STRING") String type,
			@BrilabexServiceParameter(name = "resource", description = "Resource name (* = all or enter a specific resource (i.e. Service, Property, Event) to override)", baseType = "STRING") String resource,
			@BrilabexServiceParameter(name = "principal", description = "Principal name (name of user or group)", baseType = "STRING") String principal,
			@BrilabexServiceParameter(name = "principalType", description = "Principal type (User or Group)", baseType = "STRING") String principalType,
			@BrilabexServiceParameter(name = "allow", description = "Permission (true = allow, false = deny)", baseType = "BOOLEAN") Boolean allow)
			throws Exception {
		// Runs the steps in this order: parse the type, validate it against the resource, resolve
		// the principal, then mutate, log the change and audit it. Any failure before the mutation
		// leaves the permissions untouched.
		PermissionTypes permissionType = null;
		// fromString can either throw or return null for an unknown type. Both cases end in the
		// same "Invalid Permission Type" message.
		try {
			permissionType = PermissionTypes.fromString(type);
		} catch (Exception eType) {
			throw new Exception("Invalid Permission Type : [" + type + "]");
		}
		if (permissionType == null) {
			throw new Exception("Invalid Permission Type : [" + type + "]");
		}

		// Validation happens before the principal lookup and before any change, so a rejected
		// type/resource pair never reaches the collection.
		validateRunTimePermission(permissionType, resource, false);

		EntityReference entityReference = null;
		// principalType must equal the enum name exactly ("User" or "Group"). Any other spelling
		// or case falls through to "Invalid Principal Type".
		if (principalType.equals(RelationshipTypes.BrilabexRelationshipTypes.User.name())) {
			// The principal must already exist. An unknown name is rejected rather than stored as
			// a dangling reference.
			User user = UserManager.getInstance().getEntityDirect(principal);
			if (user == null) {
				throw new Exception("Invalid User Name : [" + principal + "]");
			}
			entityReference = new EntityReference(user);
		} else if (principalType.equals(RelationshipTypes.BrilabexRelationshipTypes.Group.name())) {
			Group group = GroupManager.getInstance().getEntityDirect(principal);
			if (group == null) {
				throw new Exception("Invalid Group Name : [" + principal + "]");
			}
			entityReference = new EntityReference(group);
		} else {
			throw new Exception("Invalid Principal Type : [" + principalType + "]");
		}

		// A missing allow flag means allow. Only an explicit false creates a deny entry.
		if (allow == null)
			allow = true;
		Permission permission = new Permission(entityReference, allow);

		// The snapshot is a clone because addRunTimePermission changes the live collection in
		// place. Without the clone, the audit would compare the new state with itself.
		RunTimePermissionCollection oldPermissions = null;
		// Entities without an ID get no snapshot and no audit, and oldPermissions stays null. The
		// change history is still written for them.
		if (this.hasID())
			oldPermissions = getRunTimePermissions().clone();
		addRunTimePermission(permissionType, resource, permission);

		updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, "AddRunTimePermission", DateTime.now());

		// The audit must run after the mutation, since it compares the current collection with the
		// snapshot taken before it.
		if (this.hasID())
			AuthorizationManager.getInstance().auditPermissionChangesForEntity(getEntityReference(), false,
					AuthorizationManager.PermissionCategory.RunTime, oldPermissions);
	}

	// Mirrors AddRunTimePermission but removes an entry. Type, resource and principal are
	// validated the same way.
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "DeleteRunTimePermission", description = "Delete a run time permission", category = "Permissions", isLocalOnly = true)
	public void DeleteRunTimePermission(
			@BrilabexServiceParameter(name = "type", description = "Permission type", baseType = "STRING") String type,
			@BrilabexServiceParameter(name = "resource", description = "Resource name", baseType = "STRING") String resource,
			@BrilabexServiceParameter(name = "principal", description = "Principal name (name of user or group)", baseType = "STRING") String principal,
			@BrilabexServiceParameter(name = "principalType", description = "Principal type (User or Group)", baseType = "STRING") String principalType)
			throws Exception {
		PermissionTypes permissionType = null;
		try {
			permissionType = PermissionTypes.fromString(type);
		} catch (Exception eType) {
			throw new Exception("Invalid Permission Type : [" + type + "]");
		}
		if (permissionType == null) {
			throw new Exception("Invalid Permission Type : [" + type + "]");
		}

		validateRunTimePermission(permissionType, resource, false);

		EntityReference entityReference = null;
		if (principalType.equals(RelationshipTypes.BrilabexRelationshipTypes.User.name())) {
			User user = UserManager.getInstance().getEntityDirect(principal);
			if (user == null) {
				throw new Exception("Invalid User Name : [" + principal + "]");
			}
			entityReference = new EntityReference(user);
		} else if (principalType.equals(RelationshipTypes.BrilabexRelationshipTypes.Group.name())) {
			Group group = GroupManager.getInstance().getEntityDirect(principal);
			if (group == null) {
				throw new Exception("Invalid Group Name : [" + principal + "]");
			}
			entityReference = new EntityReference(group);
		} else {
			throw new Exception("Invalid Principal Type : [" + principalType + "]");
		}

		// The allow flag is fixed to false here. The caller has no say in it; it only fills the
		// Permission passed to deletePermission.
		Permission permission = new Permission(entityReference, false);

		RunTimePermissionCollection oldPermissions = null;
		if (this.hasID())
			oldPermissions = getRunTimePermissions().clone();
		deleteRunTimePermission(permissionType, resource, permission);

		updateEntityModelChangeHistory(ConfigurationChangeAction.DELETE, "DeleteRunTimePermissions", DateTime.now());

		if (this.hasID())
			AuthorizationManager.getInstance().auditPermissionChangesForEntity(getEntityReference(), false,
					AuthorizationManager.PermissionCategory.RunTime, oldPermissions);
	}

	// Checks the single permission before it touches the collection, then persists, so a rejected
	// permission is neither stored nor saved.
	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public void addRunTimePermission(PermissionTypes permissionType, String resourceName, Permission permission)
			throws Exception
	{
		SecurityUtilities.validateRunTimePermission(permission);
		
		this.getRunTimePermissions().addPermission(permissionType, resourceName, permission);
		persistRunTimePermissions();
	}

	// Unlike the add path, this runs no permission validation before removing and persisting.
	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public void deleteRunTimePermission(PermissionTypes permissionType, String resourceName, Permission permission)
			throws Exception
	{
		this.getRunTimePermissions().deletePermission(permissionType, resourceName, permission);
		persistRunTimePermissions();
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "GetRunTimePermissionsAsJSON", description = "Get a list of assigned runtime permissions", category = "Permissions", isLocalOnly = true)
	@BrilabexServiceResult(name = "result", description = "Permission list", baseType = "JSON")
	public JSONObject GetRunTimePermissionsAsJSON() throws Exception {
		return this.getRunTimePermissions().toJSON();
	}

	// Replaces the whole runtime set from JSON. Both checks run before setRunTimePermissions, so a
	// payload that fails either one leaves the current set in place.
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "SetRunTimePermissionsAsJSON", description = "Set a list of assigned runtime permissions", category = "Permissions", isLocalOnly = true)
	public void SetRunTimePermissionsAsJSON(
			@BrilabexServiceParameter(name = "permissions", description = "Permissions in JSON format", baseType = "JSON") JSONObject permissions)
			throws Exception {
		RunTimePermissionCollection permissionCollection = RunTimePermissionCollection.fromJSON(permissions);
		SecurityUtilities.validateRunTimePermissions(permissionCollection);
		validateRunTimePermissionsForEntity(permissionCollection, true);
		// This is not cloned, unlike the add and delete paths. The audit sees the prior state only
		// if setRunTimePermissions installs the new collection rather than altering this one.
		RunTimePermissionCollection oldPermissions = getRunTimePermissions();

		this.setRunTimePermissions(permissionCollection);
		// Persisting comes before the history entry and the audit, so both describe a change that
		// has already been saved.
		this.persistRunTimePermissions();

		// Log this change
		updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, "SetRunTimePermissionsAsJSON", DateTime.now());

		if (this.hasID())
			AuthorizationManager.getInstance().auditPermissionChangesForEntity(getEntityReference(), false,
					AuthorizationManager.PermissionCategory.RunTime, oldPermissions);
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "GetRunTimePermissions", description = "Get a list of assigned runtime permissions", category = "Permissions", isLocalOnly = true)
	@BrilabexServiceResult(name = "result", description = "Permission list", baseType = "INFOTABLE", aspects = {
			"dataShape:Permissions" })
	public InfoTable GetRunTimePermissions() throws Exception {
		return this.getRunTimePermissions().toInfoTable();
	}

	// Accepts only types that isDesignTimePermission approves. There is no resource argument; the
	// permission applies to the entity as a whole.
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "AddDesignTimePermission", description = "Add a design time permission", category = "Permissions", isLocalOnly = true)
	public void AddDesignTimePermission(
			@BrilabexServiceParameter(name = "type", description = "Permission type (Create, Read, Update, Delete)", baseType = "STRING") String type,
			@BrilabexServiceParameter(name = "principal", description = "Principal name (name of user or group)", baseType = "STRING") String principal,
			@BrilabexServiceParameter(name = "principalType", description = "Principal type (User or Group)", baseType = "STRING") String principalType,
			@BrilabexServiceParameter(name = "allow", description = "Permission (true = allow, false = deny)", baseType = "BOOLEAN") Boolean allow)
			throws Exception {
		PermissionTypes permissionType = null;
		try {
			permissionType = PermissionTypes.fromString(type);
		} catch (Exception eType) {
			throw new Exception("Invalid Permission Type : [" + type + "]");
		}
		if (permissionType == null) {
			throw new Exception("Invalid Permission Type : [" + type + "]");
		}
		// This check takes the place of the runtime resource validation. A runtime-only type is
		// refused here even though fromString parsed it.
		if (!PermissionTypes.isDesignTimePermission(permissionType.code())) {
			throw new Exception("Not a Design Time Permission");
		}

		EntityReference entityReference = null;
		if (principalType.equals(RelationshipTypes.BrilabexRelationshipTypes.User.name())) {
			User user = UserManager.getInstance().getEntityDirect(principal);
			if (user == null) {
				throw new Exception("Invalid User Name : [" + principal + "]");
			}
			entityReference = new EntityReference(user);
		} else if (principalType.equals(RelationshipTypes.BrilabexRelationshipTypes.Group.name())) {
			Group group = GroupManager.getInstance().getEntityDirect(principal);
			if (group == null) {
				throw new Exception("Invalid Group Name : [" + principal + "]");
			}
			entityReference = new EntityReference(group);
		} else {
			throw new Exception("Invalid Principal Type : [" + principalType + "]");
		}

		if (allow == null)
			allow = true;
		Permission permission = new Permission(entityReference, allow);

		// Cloned for the same reason as the runtime path: addDesignTimePermission is given the
		// live collection's owner and the audit needs the before state.
		DesignTimePermissionCollection oldPermissions = null;
		if (this.hasID())
			oldPermissions = getDesignTimePermissions().clone();
		addDesignTimePermission(permissionType, permission);

		// Log this change
		updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, "AddDesignTimePermissions", DateTime.now());

		if (this.hasID())
			AuthorizationManager.getInstance().auditPermissionChangesForEntity(getEntityReference(), false,
					AuthorizationManager.PermissionCategory.DesignTime, oldPermissions);
	}

	// Same checks as AddDesignTimePermission. The Permission built below always carries allow =
	// false.
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "DeleteDesignTimePermission", description = "Delete a design time permission", category = "Permissions", isLocalOnly = true)
	public void DeleteDesignTimePermission(
			@BrilabexServiceParameter(name = "type", description = "Permission type", baseType = "STRING") String type,
			@BrilabexServiceParameter(name = "principal", description = "Principal name (name of user or group)", baseType = "STRING") String principal,
			@BrilabexServiceParameter(name = "principalType", description = "Principal type (User or Group)", baseType = "STRING") String principalType)
			throws Exception {
		PermissionTypes permissionType = null;
		try {
			permissionType = PermissionTypes.fromString(type);
		} catch (Exception eType) {
			throw new Exception("Invalid Permission Type : [" + type + "]");
		}
		if (permissionType == null) {
			throw new Exception("Invalid Permission Type : [" + type + "]");
		}

		if (!PermissionTypes.isDesignTimePermission(permissionType.code())) {
			throw new Exception("Not a Design Time Permission");
		}

		EntityReference entityReference = null;
		if (principalType.equals(RelationshipTypes.BrilabexRelationshipTypes.User.name())) {
			User user = UserManager.getInstance().getEntityDirect(principal);
			if (user == null) {
				throw new Exception("Invalid User Name : [" + principal + "]");
			}
			entityReference = new EntityReference(user);
		} else if (principalType.equals(RelationshipTypes.BrilabexRelationshipTypes.Group.name())) {
			Group group = GroupManager.getInstance().getEntityDirect(principal);
			if (group == null) {
				throw new Exception("Invalid Group Name : [" + principal + "]");
			}
			entityReference = new EntityReference(group);
		} else {
			throw new Exception("Invalid Principal Type : [" + principalType + "]");
		}

		Permission permission = new Permission(entityReference, false);

		DesignTimePermissionCollection oldPermissions = null;
		if (this.hasID())
			oldPermissions = getDesignTimePermissions().clone();
		deleteDesignTimePermission(permissionType, permission);

		updateEntityModelChangeHistory(ConfigurationChangeAction.DELETE, "DeleteDesignTimePermissions", DateTime.now());

		if (hasID())
			AuthorizationManager.getInstance().auditPermissionChangesForEntity(getEntityReference(), false,
					AuthorizationManager.PermissionCategory.DesignTime, oldPermissions);
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "GetDesignTimePermissionsAsJSON", description = "Get a list of assigned designtime permissions", category = "Permissions", isLocalOnly = true)
	@BrilabexServiceResult(name = "result", description = "Permission list", baseType = "JSON")
	public JSONObject GetDesignTimePermissionsAsJSON() throws Exception {
		return this.getDesignTimePermissions().toJSON();
	}

	// Design-time replacement runs only the generic validation. There is no entity-specific check
	// like the runtime setter has.
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "SetDesignTimePermissionsAsJSON", description = "Set a list of assigned design time permissions", category = "Permissions", isLocalOnly = true)
	public void SetDesignTimePermissionsAsJSON(
			@BrilabexServiceParameter(name = "permissions", description = "Permissions in JSON format", baseType = "JSON") JSONObject permissions)
			throws Exception {
		DesignTimePermissionCollection permissionCollection = DesignTimePermissionCollection.fromJSON(permissions);
		SecurityUtilities.validateDesignTimePermissions(permissionCollection);
		// Held by reference, not cloned. The same condition as the runtime setter applies to what
		// the audit sees as the old state.
		DesignTimePermissionCollection oldPermissions = getDesignTimePermissions();

		this.setDesignTimePermissions(permissionCollection);
		this.persistDesignTimePermissions();

		// Log this change
		updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, "SetDesignTimePermissionsasJSON",
				DateTime.now());

		if (hasID())
			AuthorizationManager.getInstance().auditPermissionChangesForEntity(getEntityReference(), false,
					AuthorizationManager.PermissionCategory.DesignTime, oldPermissions);
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "GetDesignTimePermissions", description = "Get a list of assigned design time permissions", category = "Permissions", isLocalOnly = true)
	@BrilabexServiceResult(name = "result", description = "Permission list", baseType = "INFOTABLE", aspects = {
			"dataShape:Permissions" })
	public InfoTable GetDesignTimePermissions() throws Exception {
		return this.getDesignTimePermissions().toInfoTable();
	}

	// Visibility entries are always allow = true; there is no deny form. The principal name is not
	// looked up here, unlike users and groups.
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "AddVisibilityPermission", description = "Add a visibility permission", category = "Permissions", isLocalOnly = true)
	public void AddVisibilityPermission(
			@BrilabexServiceParameter(name = "principal", description = "Principal name (name of organization or organization unit)", baseType = "STRING") String principal,
			@BrilabexServiceParameter(name = "principalType", description = "Principal type (Organization or Organization Unit)", baseType = "STRING") String principalType)
			throws Exception {
		RelationshipTypes.BrilabexRelationshipTypes actualType = null;
		try {
			// valueOf requires the exact enum constant name and is case-sensitive. A null or
			// unknown name becomes "Invalid principal Type".
			actualType = RelationshipTypes.BrilabexRelationshipTypes.valueOf(principalType);
		} catch (Exception eType) {
			throw new Exception("Invalid principal Type : [" + principalType + "]");
		}

		EntityReference entityReference = new EntityReference(principal, actualType);
		Permission permission = new Permission(entityReference, true);

		VisibilityPermissionCollection oldPermissions = null;
		if (this.hasID())
			oldPermissions = getVisibilityPermissions().clone();
		// The type is always PermissionTypes.Visibility, whatever the principal type.
		addVisibilityPermission(PermissionTypes.Visibility, permission);

		updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, "AddVisibilityPermission", DateTime.now());

		if (this.hasID()) {
			AuthorizationManager.getInstance().auditPermissionChangesForEntity(getEntityReference(), false,
					AuthorizationManager.PermissionCategory.Visibility, oldPermissions);
		}
	}

	// Removes a visibility entry for the given principal. As with the add, the name is not checked
	// against existing organizations.
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "DeleteVisibilityPermission", description = "Delete a visibility permission", category = "Permissions", isLocalOnly = true)
	public void DeleteVisibilityPermission(
			@BrilabexServiceParameter(name = "principal", description = "Principal name (name of organization or organization unit)", baseType = "STRING") String principal,
			@BrilabexServiceParameter(name = "principalType", description = "Principal type (Organization or Organization Unit)", baseType = "STRING") String principalType)
			throws Exception {
		RelationshipTypes.BrilabexRelationshipTypes actualType = null;
		try {
			actualType = RelationshipTypes.BrilabexRelationshipTypes.valueOf(principalType);
		} catch (Exception eType) {
			throw new Exception("Invalid principal Type : [" + principalType + "]");
		}

		EntityReference entityReference = new EntityReference(principal, actualType);
		Permission permission = new Permission(entityReference, false);

		VisibilityPermissionCollection oldPermissions = null;
		if (this.hasID())
			oldPermissions = getVisibilityPermissions().clone();
		deleteVisibilityPermission(PermissionTypes.Visibility, permission);

		updateEntityModelChangeHistory(ConfigurationChangeAction.DELETE, "DeleteVisibilityPermissions", DateTime.now());

		if (this.hasID())
			AuthorizationManager.getInstance().auditPermissionChangesForEntity(getEntityReference(), false,
					AuthorizationManager.PermissionCategory.Visibility, oldPermissions);
	}
}
