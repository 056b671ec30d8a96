/*
 * Exposes platform services that add, delete and list the permissions attached to a whole entity
 * collection, and services that export and import collection and entity permissions as an XML file
 * in a file repository. Each permission service first turns the collection name into its manager
 * through BrilaBexEntityManager. It then validates the permission type and the principal, wraps
 * the principal in a Permission and hands that to the manager's RootEntityCollection. Export walks
 * every manager in getOrderedManagers order, builds one element per collection through
 * getCollectionPermissions, writes the document under the repository root and may record an audit
 * entry. Import reads the same layout back, so the tag constants below must match on both sides
 * for a file to round-trip.
 */
package com.brilabex.resources.collections;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.PathUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.projects.Project;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.resources.Resource;
import com.brilabex.security.groups.Group;
import com.brilabex.security.permissions.DesignTimePermissionCollection;
import com.brilabex.security.permissions.IInstanceDesignTimeSecurable;
import com.brilabex.security.permissions.IInstanceRunTimeSecurable;
import com.brilabex.security.permissions.IInstanceVisibilitySecurable;
import com.brilabex.security.permissions.Permission;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.security.permissions.RunTimePermissionCollection;
import com.brilabex.security.permissions.VisibilityPermissionCollection;
import com.brilabex.security.users.User;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.system.managers.GroupManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.managers.UserManager;
import com.brilabex.system.subsystems.audit.AuditSubsystem;
import com.brilabex.system.subsystems.audit.data.AuditEntry;
import com.brilabex.things.repository.FileRepositoryThing;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;

import java.io.File;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The class declares no instance fields, only static constants and a static logger. Every service
 * works through getInstance() managers and its own arguments, so an instance carries no state
 * between calls.
 */
@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate = true)
public class CollectionsServices extends Resource {

	// Export uses this as the name of the document's root element. Import never checks the root's
	// name; it only iterates the root's child elements.
	private static final String COLLECTIONS = "Collections";
	// Export writes this child under each collection element to hold the per-entity entries.
	// Import looks it up by this exact name.
	private static final String ENTITIES = "Entities";

	// These three tags name the permission sections written at both collection level and entity
	// level. Import finds each section by the same exact tag.
	private static final String VISIBILITY = "VisibilityPermissions";
	private static final String DESIGN_TIME = "DesignTimePermissions";
	private static final String RUN_TIME = "RunTimePermissions";
	// The instance-level sections are written and read only for entities that implement the
	// matching IInstance*Securable interface.
	private static final String VISIBILITY_INSTANCE = "VisibilityInstancePermissions";
	private static final String DESIGN_TIME_INSTANCE = "DesignTimeInstancePermissions";
	private static final String RUN_TIME_INSTANCE = "RunTimeInstancePermissions";

	// This message key is paired with the "audit.AuditCategory.ImportExport" category. Only the
	// export service writes an audit entry with it, and only when isAuditEntryAllowed approves the
	// pair.
	private static final String EXPORT_ENTITY_AUDIT_KEY = "audit.Export.Entities.All";

	// The logger is used only by the import service, to report entity entries it skips.
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(CollectionsServices.class);

	// Grants or denies one runtime permission type on one named resource of a collection to a user
	// or group. Checks run in a fixed order: collection name, manager, type, runtime kind,
	// resource, principal. The first failing check throws, so nothing is added to the collection
	// unless every check passes.
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "AddCollectionRunTimePermission", description = "Add a run time permission", category = "Permissions")
	public void AddCollectionRunTimePermission(@BrilabexServiceParameter(name = "collectionName", description = "Collection name (Things, Users, ThingShapes, etc.)", baseType = "STRING") String collectionName,
			@BrilabexServiceParameter(name = "type", description = "Permission type (PropertyRead PropertyWrite ServiceInvoke EventInvoke EventSubscribe)", baseType = "STRING") String type,
			@BrilabexServiceParameter(name = "resource", description = "Resource name (* = all or enter a specific resource to override)", baseType = "STRING") String resource,
			@BrilabexServiceParameter(name = "principal", description = "Principal name (name of user or group)", baseType = "STRING") String principal,
			@BrilabexServiceParameter(name = "principalType", description = "Principal type (User or Group)", baseType = "STRING") String principalType,
			@BrilabexServiceParameter(name = "allow", description = "Permission (true = allow, false = deny)", baseType = "BOOLEAN") Boolean allow) throws Exception {

		// A null or empty name is rejected with NOT_ACCEPTABLE before the manager lookup, so the
		// lookup only ever sees a non-empty name.
		if (StringUtilities.isNullOrEmpty(collectionName))
			throw new InvalidRequestException("Invalid Collection Name", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);

		// The lookup uses the collection name as given, for example "Things". A null result means
		// no manager is registered under that name.
		BaseManager manager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityCollectionName(collectionName);

		if (manager == null)
			throw new InvalidRequestException("Collection [" + collectionName + " does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);

		PermissionTypes permissionType;
		// An unknown type string can fail in two ways: fromString throws, or it returns null
		// below. Both paths report the same message, so the caller sees one error for any
		// unparseable type.
		try {
			permissionType = PermissionTypes.fromString(type);
		} catch (Exception eType) {
			throw new Exception("Invalid Permission Type : [" + type + "]");
		}
		if (permissionType == null)
			throw new Exception("Invalid Permission Type : [" + type + "]");

		// A type that parses but is not a runtime code is rejected here. This keeps the runtime
		// permission set limited to runtime types.
		if (!PermissionTypes.isRunTimePermission(permissionType.code()))
			throw new Exception("Not a Runtime Permission");

		// The resource must be non-empty. This method does not check that the name refers to an
		// existing resource; the parameter description gives "*" as the value meaning all
		// resources.
		if (StringUtilities.isNullOrEmpty(resource))
			throw new Exception("Invalid Resource Name");

		EntityReference entityReference;
		// The principal type is compared case-sensitively with the enum constant names through
		// name(). A value such as "user" therefore falls through to the final else and throws
		// Invalid Principal Type.
		if (principalType.equals(RelationshipTypes.BrilabexRelationshipTypes.User.name())) {
			// The user is resolved by name before anything is stored. The EntityReference is built
			// from the resolved entity, so only an existing user can receive the permission.
			User user = UserManager.getInstance().getEntityDirect(principal);
			if (user == null)
				throw new Exception("Invalid User Name : [" + principal + "]");
			entityReference = new EntityReference(user);

		} else if (principalType.equals(RelationshipTypes.BrilabexRelationshipTypes.Group.name())) {
			// Groups are resolved the same way as users; an unknown group name throws before the
			// collection is touched.
			Group group = GroupManager.getInstance().getEntityDirect(principal);
			if (group == null)
				throw new Exception("Invalid Group Name : [" + principal + "]");

			entityReference = new EntityReference(group);

		} else {
			throw new Exception("Invalid Principal Type : [" + principalType + "]");
		}

		// An omitted allow flag means grant. Passing false explicitly records a deny for the
		// principal.
		if (allow == null)
			allow = true;

		Permission permission = new Permission(entityReference, allow);

		RootEntityCollection entityCollection = manager.getEntityCollection();

		// The collection receives the type and resource separately from the permission. These two
		// values pick where in its runtime set the principal's allow or deny goes.
		entityCollection.addRunTimePermission(permissionType, resource, permission);
	}

	// Removes a principal's runtime permission of one type on one resource. It runs the same
	// validation chain as the add service, so an unknown user or group fails here even when
	// removal is all that is asked.
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "DeleteCollectionRunTimePermission", description = "Delete a run time permission", category = "Permissions")
	public void DeleteCollectionRunTimePermission(@BrilabexServiceParameter(name = "collectionName", description = "Collection name (Things, Users, ThingShapes, etc.)", baseType = "STRING") String collectionName,
			@BrilabexServiceParameter(name = "type", description = "Permission type", baseType = "STRING") String type,
			@BrilabexServiceParameter(name = "resource", description = "Resource name", baseType = "STRING") String resource,
			@BrilabexServiceParameter(name = "principal", description = "Principal name (name of user or group)", baseType = "STRING") String principal,
			@BrilabexServiceParameter(name = "principalType", description = "Principal type (User or Group)", baseType = "STRING") String principalType) throws Exception {

		if (StringUtilities.isNullOrEmpty(collectionName))
			throw new InvalidRequestException("Invalid Collection Name", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);

		BaseManager manager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityCollectionName(collectionName);

		if (manager == null)
			throw new InvalidRequestException("Collection [" + collectionName + " does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);

		PermissionTypes permissionType;
		try {
			permissionType = PermissionTypes.fromString(type);
		} catch (Exception eType) {
			throw new Exception("Invalid Permission Type : [" + type + "]");
		}
		if (permissionType == null)
			throw new Exception("Invalid Permission Type : [" + type + "]");

		if (!PermissionTypes.isRunTimePermission(permissionType.code()))
			throw new Exception("Not a Runtime Permission");

		if (StringUtilities.isNullOrEmpty(resource))
			throw new Exception("Invalid Resource Name");

		EntityReference entityReference;
		if (principalType.equals(RelationshipTypes.BrilabexRelationshipTypes.User.name())) {
			User user = UserManager.getInstance().getEntityDirect(principal);
			if (user == null)
				throw new Exception("Invalid User Name : [" + principal + "]");
			entityReference = new EntityReference(user);

		} else if (principalType.equals(RelationshipTypes.BrilabexRelationshipTypes.Group.name())) {
			Group group = GroupManager.getInstance().getEntityDirect(principal);
			if (group == null)
				throw new Exception("Invalid Group Name : [" + principal + "]");

			entityReference = new EntityReference(group);

		} else {
			throw new Exception("Invalid Principal Type : [" + principalType + "]");
		}

		// The delete service takes no allow parameter, so the flag is fixed at false. Besides the
		// type and resource, the principal reference in this Permission is what identifies the
		// entry handed to deleteRunTimePermission.
		Boolean allow = false;
		Permission permission = new Permission(entityReference, allow);

		RootEntityCollection entityCollection = manager.getEntityCollection();

		entityCollection.deleteRunTimePermission(permissionType, resource, permission);
	}

	// Returns the collection's whole runtime permission set, converted to an InfoTable that uses
	// the Permissions data shape. No filtering by principal, type or resource happens here.
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "GetCollectionRunTimePermissions", description = "Get a list of assigned runtime permissions", category = "Permissions")
	@BrilabexServiceResult(name = "result", description = "Permission list", baseType = "INFOTABLE", aspects = "dataShape:Permissions")
	public InfoTable GetCollectionRunTimePermissions(@BrilabexServiceParameter(name = "collectionName", description = "Collection name (Things, Users, ThingShapes, etc.)", baseType = "STRING") String collectionName) throws Exception {

		if (StringUtilities.isNullOrEmpty(collectionName))
			throw new InvalidRequestException("Invalid Collection Name", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);

		BaseManager manager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityCollectionName(collectionName);

		if (manager == null)
			throw new InvalidRequestException("Collection [" + collectionName + " does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);

		// The manager is validated first, so an unknown collection name gives NOT_FOUND rather
		// than an empty table.
		RootEntityCollection entityCollection = manager.getEntityCollection();

		return entityCollection.getRunTimePermissions().toInfoTable();
	}

	// Design-time permissions take no resource argument. Each one applies to the collection as a
	// whole, keyed only by permission type.
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "AddCollectionDesignTimePermission", description = "Add a design time permission", category = "Permissions")
	public void AddCollectionDesignTimePermission(@BrilabexServiceParameter(name = "collectionName", description = "Collection name (Things, Users, ThingShapes, etc.)", baseType = "STRING") String collectionName,
			@BrilabexServiceParameter(name = "type", description = "Permission type (Create, Read, Update and Delete)", baseType = "STRING") String type,
			@BrilabexServiceParameter(name = "principal", description = "Principal name (name of user or group)", baseType = "STRING") String principal,
			@BrilabexServiceParameter(name = "principalType", description = "Principal type (User or Group)", baseType = "STRING") String principalType,
			@BrilabexServiceParameter(name = "allow", description = "Permission (true = allow, false = deny)", baseType = "BOOLEAN") Boolean allow) throws Exception {

		if (StringUtilities.isNullOrEmpty(collectionName))
			throw new InvalidRequestException("Invalid Collection Name", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);

		BaseManager manager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityCollectionName(collectionName);

		if (manager == null)
			throw new InvalidRequestException("Collection [" + collectionName + " does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);

		PermissionTypes permissionType;
		try {
			permissionType = PermissionTypes.fromString(type);
		} catch (Exception eType) {
			throw new Exception("Invalid Permission Type : [" + type + "]");
		}
		if (permissionType == null)
			throw new Exception("Invalid Permission Type : [" + type + "]");

		// This is the design-time counterpart of the runtime check. A runtime type name that
		// parses is still rejected here with "Not a Design Time Permission".
		if (!PermissionTypes.isDesignTimePermission(permissionType.code()))
			throw new Exception("Not a Design Time Permission");

		EntityReference entityReference;
		// Principal resolution is the same as in the runtime services: an exact, case-sensitive
		// match on User or Group, and an existing entity is required.
		if (principalType.equals(RelationshipTypes.BrilabexRelationshipTypes.User.name())) {
			User user = UserManager.getInstance().getEntityDirect(principal);
			if (user == null)
				throw new Exception("Invalid User Name : [" + principal + "]");
			entityReference = new EntityReference(user);

		} else if (principalType.equals(RelationshipTypes.BrilabexRelationshipTypes.Group.name())) {
			Group group = GroupManager.getInstance().getEntityDirect(principal);
			if (group == null)
				throw new Exception("Invalid Group Name : [" + principal + "]");

			entityReference = new EntityReference(group);

		} else {
			throw new Exception("Invalid Principal Type : [" + principalType + "]");
		}

		// As with runtime permissions, a null allow flag defaults to a grant.
		if (allow == null)
			allow = true;

		Permission permission = new Permission(entityReference, allow);

		RootEntityCollection entityCollection = manager.getEntityCollection();

		// The permission is stored under its type alone, with no resource key, unlike
		// addRunTimePermission.
		entityCollection.addDesignTimePermission(permissionType, permission);
	}

	// Removes a principal's design-time permission of one type from the collection. It uses the
	// same validation as the add service but takes no allow flag.
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "DeleteCollectionDesignTimePermission", description = "Delete a design time permission", category = "Permissions")
	public void DeleteCollectionDesignTimePermission(@BrilabexServiceParameter(name = "collectionName", description = "Collection name (Things, Users, ThingShapes, etc.)", baseType = "STRING") String collectionName,
			@BrilabexServiceParameter(name = "type", description = "Permission type", baseType = "STRING") String type,
			@BrilabexServiceParameter(name = "principal", description = "Principal name (name of user or group)", baseType = "STRING") String principal,
			@BrilabexServiceParameter(name = "principalType", description = "Principal type (User or Group)", baseType = "STRING") String principalType) throws Exception {

		if (StringUtilities.isNullOrEmpty(collectionName))
			throw new InvalidRequestException("Invalid Collection Name", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);

		BaseManager manager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityCollectionName(collectionName);

		if (manager == null)
			throw new InvalidRequestException("Collection [" + collectionName + " does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);

		PermissionTypes permissionType;
		try {
			permissionType = PermissionTypes.fromString(type);
		} catch (Exception eType) {
			throw new Exception("Invalid Permission Type : [" + type + "]");
		}
		if (permissionType == null)
			throw new Exception("Invalid Permission Type : [" + type + "]");

		if (!PermissionTypes.isDesignTimePermission(permissionType.code()))
			throw new Exception("Not a Design Time Permission");

		EntityReference entityReference;
		if (principalType.equals(RelationshipTypes.BrilabexRelationshipTypes.User.name())) {
			User user = UserManager.getInstance().getEntityDirect(principal);
			if (user == null)
				throw new Exception("Invalid User Name : [" + principal + "]");
			entityReference = new EntityReference(user);

		} else if (principalType.equals(RelationshipTypes.BrilabexRelationshipTypes.Group.name())) {
			Group group = GroupManager.getInstance().getEntityDirect(principal);
			if (group == null)
				throw new Exception("Invalid Group Name : [" + principal + "]");

			entityReference = new EntityReference(group);

		} else {
			throw new Exception("Invalid Principal Type : [" + principalType + "]");
		}

		// The allow flag is fixed at false because deletion takes no flag. The principal and the
		// type are what deleteDesignTimePermission receives to find the entry.
		Boolean allow = false;
		Permission permission = new Permission(entityReference, allow);

		RootEntityCollection entityCollection = manager.getEntityCollection();

		entityCollection.deleteDesignTimePermission(permissionType, permission);
	}

	// Returns the collection's entire design-time permission set as a Permissions-shaped
	// InfoTable.
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "GetCollectionDesignTimePermissions", description = "Get a list of assigned design time permissions", category = "Permissions")
	@BrilabexServiceResult(name = "result", description = "Permission list", baseType = "INFOTABLE", aspects = "dataShape:Permissions")
	public InfoTable GetCollectionDesignTimePermissions(@BrilabexServiceParameter(name = "collectionName", description = "Collection name (Things, Users, ThingShapes, etc.)", baseType = "STRING") String collectionName) throws Exception {

		if (StringUtilities.isNullOrEmpty(collectionName))
			throw new InvalidRequestException("Invalid Collection Name", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);

		BaseManager manager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityCollectionName(collectionName);

		if (manager == null)
			throw new InvalidRequestException("Collection [" + collectionName + " does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);

		RootEntityCollection entityCollection = manager.getEntityCollection();

		return entityCollection.getDesignTimePermissions().toInfoTable();
	}

	// Adds a visibility grant for a principal to a collection. Unlike the runtime and design-time
	// services, the principal is not looked up in UserManager or GroupManager: any name is
	// accepted together with a principal type parsed from its enum constant name.
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "AddCollectionVisibilityPermission", description = "Add a visibility permission", category = "Permissions")
	public void AddCollectionVisibilityPermission(@BrilabexServiceParameter(name = "collectionName", description = "Collection name (Things, Users, ThingShapes, etc.)", baseType = "STRING") String collectionName,
			@BrilabexServiceParameter(name = "principal", description = "Principal name (name of organization or organization unit)", baseType = "STRING") String principal,
			@BrilabexServiceParameter(name = "principalType", description = "Principal type (Organization or Organization Unit)", baseType = "STRING") String principalType) throws Exception {

		if (StringUtilities.isNullOrEmpty(collectionName))
			throw new InvalidRequestException("Invalid Collection Name", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);

		BaseManager manager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityCollectionName(collectionName);

		if (manager == null)
			throw new InvalidRequestException("Collection [" + collectionName + " does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);

		// The collection is fetched before the principal type is parsed. An invalid type therefore
		// fails only after the collection checks have passed, and nothing has been modified by
		// then.
		RootEntityCollection entityCollection = manager.getEntityCollection();

		RelationshipTypes.BrilabexRelationshipTypes actualType;
		try {
			// valueOf needs the exact constant name; a different case or extra spaces throw
			// IllegalArgumentException. A null principalType makes valueOf throw
			// NullPointerException. The catch turns both into the same "Invalid principal Type"
			// message.
			actualType = RelationshipTypes.BrilabexRelationshipTypes.valueOf(principalType);
		} catch (Exception eType) {
			throw new Exception("Invalid principal Type : [" + principalType + "]");
		}

		// The reference is built straight from the name and type. Whether the principal exists, or
		// whether the name is empty, is not checked here.
		EntityReference entityReference = new EntityReference(principal, actualType);

		// Visibility has no deny option in this service; the permission is always built with allow
		// set to true.
		Permission permission = new Permission(entityReference, true);

		// The permission type is always PermissionTypes.Visibility, so callers do not choose a
		// type for visibility.
		entityCollection.addVisibilityPermission(PermissionTypes.Visibility, permission);
	}

	// Removes a visibility entry for a principal from a collection. Parsing and validation match
	// the add service, and the principal is again not resolved against any manager.
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "DeleteCollectionVisibilityPermission", description = "Delete a visibility permission", category = "Permissions")
	public void DeleteCollectionVisibilityPermission(@BrilabexServiceParameter(name = "collectionName", description = "Collection name (Things, Users, ThingShapes, etc.)", baseType = "STRING") String collectionName,
			@BrilabexServiceParameter(name = "principal", description = "Principal name (name of organization or organization unit)", baseType = "STRING") String principal,
			@BrilabexServiceParameter(name = "principalType", description = "Principal type (Organization or Organization Unit)", baseType = "STRING") String principalType) throws Exception {

		if (StringUtilities.isNullOrEmpty(collectionName))
			throw new InvalidRequestException("Invalid Collection Name", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);

		BaseManager manager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityCollectionName(collectionName);

		if (manager == null)
			throw new InvalidRequestException("Collection [" + collectionName + " does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);

		RootEntityCollection entityCollection = manager.getEntityCollection();

		RelationshipTypes.BrilabexRelationshipTypes actualType;
		try {
			actualType = RelationshipTypes.BrilabexRelationshipTypes.valueOf(principalType);
		} catch (Exception eType) {
			throw new Exception("Invalid principal Type : [" + principalType + "]");
		}

		EntityReference entityReference = new EntityReference(principal, actualType);

		// The flag is fixed at false for removal. The reference built from the principal name and
		// type is what deleteVisibilityPermission receives.
		Permission permission = new Permission(entityReference, false);

		entityCollection.deleteVisibilityPermission(PermissionTypes.Visibility, permission);
	}

	// Returns the collection's visibility permission set as a Permissions-shaped InfoTable.
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "GetCollectionVisibilityPermissions", description = "Get a list of assigned visibility permissions", category = "Permissions")
	@BrilabexServiceResult(name = "result", description = "Permission list", baseType = "INFOTABLE", aspects = "dataShape:Permissions")
	public InfoTable GetCollectionVisibilityPermissions(@BrilabexServiceParameter(name = "collectionName", description = "Collection name (Things, Users, ThingShapes, etc.)", baseType = "STRING") String collectionName) throws Exception {

		if (StringUtilities.isNullOrEmpty(collectionName))
			throw new InvalidRequestException("Invalid Collection Name", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);

		BaseManager manager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityCollectionName(collectionName);

		if (manager == null)
			throw new InvalidRequestException("Collection [" + collectionName + " does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);

		RootEntityCollection entityCollection = manager.getEntityCollection();

		return entityCollection.getVisibilityPermissions().toInfoTable();
	}

	// Writes the chosen collection-level and entity-level permissions of every managed collection
	// into one XML file in a file repository. Entity entries can be narrowed by tags and by
	// project. The file is what ImportUserPermissions reads back.
	@BrilabexExtensionApiMethod(since = { 7, 1 })
	@BrilabexServiceDefinition(name = "ExportUserPermissions", description = "Export permissions for entities and collections", category = "Permissions", aspects = { "isAdmin:true" })
	public void ExportUserPermissions(@BrilabexServiceParameter(name = "repositoryName", description = "File repository to which to export the permissions", baseType = "THINGNAME", aspects = { "thingTemplate:FileRepository",
			"defaultValue:SystemRepository" }) String repositoryName,
			@BrilabexServiceParameter(name = "path", description = "Path to which to write the permissions", baseType = "STRING", aspects = { "defaultValue:/" }) String path,
			@BrilabexServiceParameter(name = "fileName", description = "Name of the file in which to write the permissions", baseType = "STRING", aspects = { "defaultValue:permissions.xml" }) String fileName,
			@BrilabexServiceParameter(name = "includeCollectionPermissions", description = "Export the collection permissions", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean includeCollectionPermissions,
			@BrilabexServiceParameter(name = "includeEntityPermissions", description = "Export the entity permissions", baseType = "BOOLEAN", aspects = { "defaultValue:true" }) Boolean includeEntityPermissions,
			@BrilabexServiceParameter(name = "tags", description = "Tags (optional)", baseType = "TAGS", aspects = { "tagType:ModelTags" }) TagCollection tags,
			@BrilabexServiceParameter(name = "projectName", description = "Project Name (optional)", baseType = "PROJECTNAME") String projectName,
			@BrilabexServiceParameter(name = "includeDependents", description = "Include dependent projects", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean includeDependents) throws Exception {

		// Requesting neither collection nor entity permissions is rejected before any repository
		// lookup or file work happens.
		if (!includeCollectionPermissions && !includeEntityPermissions)
			throw new InvalidRequestException("No collection or entity permissions included", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);

		if (StringUtilities.isNullOrEmpty(repositoryName)) {
			throw new InvalidRequestException("File Repository Must Be Specified", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}

		// The repository is looked up among things by name and cast to a file repository. A null
		// result means no thing has that name.
		FileRepositoryThing fileRepo = (FileRepositoryThing) ThingManager.getInstance().getEntity(repositoryName);
		if (fileRepo == null)
			throw new InvalidRequestException("File Repository [" + repositoryName + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);

		// Blank path and file name fall back to the same values as the parameters' default
		// aspects. This makes an empty string behave like an omitted argument.
		if (StringUtilities.isNullOrEmpty(path)) {
			path = "/";
		}

		if (StringUtilities.isNullOrEmpty(fileName)) {
			fileName = "permissions.xml";
		}

		// The file path is built in two joins: the repository root with the path, then that result
		// with the file name. With the defaults "/" and "permissions.xml", the file is the
		// repository root joined with "/" and then with "permissions.xml". Import composes its
		// path the same way.
		String basePath = PathUtilities.concatPaths(fileRepo.getRootPath(), path);
		String xmlPath = PathUtilities.concatPaths(basePath, fileName);
		// The full file path is validated before any directory is created. Directories are only
		// made after validatePath returns.
		PathUtilities.validatePath(xmlPath);

		File file = new File(basePath);

		// Missing directories on basePath are created together with their parents. If mkdirs
		// returns false, the export stops before any XML is written.
		if (!file.exists()) {
			boolean created = file.mkdirs();
			if (!created)
				throw new Exception("Failed to make parent directory structure [path: " + file.getAbsolutePath() + "]");
		}

		// The whole document is built in memory first and written in a single step at the end. A
		// failure while collecting permissions therefore writes no file.
		org.w3c.dom.Document doc = XMLUtilities.createDocument();
		org.w3c.dom.Element collections = doc.createElement(COLLECTIONS);

		// Each manager adds exactly one collection element, in getOrderedManagers order. This
		// happens even when no entity of that collection passes the filters.
		for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
			collections.appendChild(getCollectionPermissions(doc, manager, tags, projectName, includeDependents, includeCollectionPermissions, includeEntityPermissions));
		}

		// The root is attached to the document only after all collection children are built.
		doc.appendChild(collections);

		XMLUtilities.outputXMLDocFormatted(doc, xmlPath);

		// The audit entry is written only after the file has been written, and it carries no
		// message arguments.
		if (AuditSubsystem.isAuditEntryAllowed("audit.AuditCategory.ImportExport", EXPORT_ENTITY_AUDIT_KEY)) {
			ValueCollection messageArgs = new ValueCollection();
			AuditEntry auditEntry = new AuditEntry("audit.AuditCategory.ImportExport", EXPORT_ENTITY_AUDIT_KEY, messageArgs);
			AuditSubsystem.getSubsystemInstance().insertAudit(auditEntry);
		}

	}

	// Builds the element for one manager. Its tag is the entity type's container type string.
	// Import passes this tag name to getEntityManagerByEntityCollectionName, so a round trip
	// requires that string to be a collection name that lookup accepts.
	private org.w3c.dom.Element getCollectionPermissions(org.w3c.dom.Document doc, BaseManager manager, TagCollection tags, String projectName, Boolean includeDependents,
			Boolean includeCollectionPermissions, Boolean includeEntityPermissions) throws Exception {

		RelationshipTypes.BrilabexRelationshipTypes entityType = manager.getEntityType();

		String collection = entityType.getContainerType().toString();

		org.w3c.dom.Element type = doc.createElement(collection);

		// Collection-level sections are appended in the order visibility, design time, runtime.
		// Import finds them by tag, so the order does not matter there.
		if (includeCollectionPermissions) {
			RootEntityCollection entityCollection = manager.getEntityCollection();

			type.appendChild(entityCollection.getVisibilityPermissions().toXML(doc, VISIBILITY));
			type.appendChild(entityCollection.getDesignTimePermissions().toXML(doc, DESIGN_TIME));
			type.appendChild(entityCollection.getRunTimePermissions().toXML(doc, RUN_TIME));
		}

		// The Entities element is created whenever entity permissions are requested. Import
		// expects it under each collection element.
		if (includeEntityPermissions) {
			org.w3c.dom.Element entities = doc.createElement(ENTITIES);
			RootEntityCollection entityCollection = manager.getEntityCollection();
			for (RootEntity rootEntity : entityCollection.values()) {
				// An entity is exported only if its tags match the tag filter and its project
				// matches projectName. includeDependents extends the project match to dependent
				// projects.
				if (rootEntity.getTags().matches(tags) && Project.isProjectMatching(rootEntity.getProjectName(), projectName, includeDependents)) {

					// The name attribute is what import uses, together with type, to find the
					// entity again.
					org.w3c.dom.Element entity = doc.createElement("Entity");
					entity.setAttribute("name", rootEntity.getName());
					// Import turns this attribute back into a type with
					// BrilabexRelationshipTypes.valueOf. That only works while toString returns
					// the enum constant name.
					entity.setAttribute("type", entityType.toString());

					// The three base sections are appended for every entity that passes the
					// filters, whatever its kind.
					entity.appendChild(rootEntity.getVisibilityPermissions().toXML(doc, VISIBILITY));
					entity.appendChild(rootEntity.getDesignTimePermissions().toXML(doc, DESIGN_TIME));
					entity.appendChild(rootEntity.getRunTimePermissions().toXML(doc, RUN_TIME));

					// Each instance-level section is written only when the entity implements the
					// corresponding interface. An entity may implement any combination of the
					// three.
					if (rootEntity instanceof IInstanceVisibilitySecurable) {
						entity.appendChild(((IInstanceVisibilitySecurable) rootEntity).getInstanceVisibilityPermissions().toXML(doc, VISIBILITY_INSTANCE));
					}

					if (rootEntity instanceof IInstanceDesignTimeSecurable) {
						entity.appendChild(((IInstanceDesignTimeSecurable) rootEntity).getInstanceDesignTimePermissions().toXML(doc, DESIGN_TIME_INSTANCE));
					}

					if (rootEntity instanceof IInstanceRunTimeSecurable) {
						entity.appendChild(((IInstanceRunTimeSecurable) rootEntity).getInstanceRunTimePermissions().toXML(doc, RUN_TIME_INSTANCE));
					}

					entities.appendChild(entity);
				}
			}

			// The Entities element is attached even when no entity matched, so the collection
			// element then holds an empty Entities list.
			type.appendChild(entities);
		}

		return type;
	}

	// Reads a file in the export layout and replaces permission sets wherever a section is
	// present. A section missing from the file leaves that permission set as it is. Processing
	// stops at the first failing section, and every section already applied stays persisted.
	@BrilabexExtensionApiMethod(since = { 7, 1 })
	@BrilabexServiceDefinition(name = "ImportUserPermissions", description = "Import permissions for entities and collections", category = "Permissions", aspects = { "isAdmin:true" })
	public void ImportUserPermissions(@BrilabexServiceParameter(name = "repositoryName", description = "File repository from which to import the permissions", baseType = "THINGNAME", aspects = { "thingTemplate:FileRepository",
			"defaultValue:SystemRepository" }) String repositoryName,
			@BrilabexServiceParameter(name = "path", description = "Path from which to read the permissions", baseType = "STRING", aspects = { "defaultValue:/" }) String path,
			@BrilabexServiceParameter(name = "fileName", description = "Name of the file from which to read the permissions", baseType = "STRING", aspects = { "defaultValue:permissions.xml" }) String fileName) throws Exception {

		// Repository checks and path defaults mirror the export service, so calling both with
		// defaults reads back the file the export wrote.
		if (StringUtilities.isNullOrEmpty(repositoryName)) {
			throw new InvalidRequestException("File Repository Must Be Specified", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}

		FileRepositoryThing fileRepo = (FileRepositoryThing) ThingManager.getInstance().getEntity(repositoryName);
		if (fileRepo == null)
			throw new InvalidRequestException("File Repository [" + repositoryName + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);

		if (StringUtilities.isNullOrEmpty(path))
			path = "/";

		if (StringUtilities.isNullOrEmpty(fileName))
			fileName = "permissions.xml";

		// The path is composed the same way as in export: repository root, then path, then file
		// name.
		String xmlPath = PathUtilities.concatPaths(PathUtilities.concatPaths(fileRepo.getRootPath(), path), fileName);

		// The path is validated before the existence check, so the existence check only runs on a
		// path that validatePath accepted.
		PathUtilities.validatePath(xmlPath);

		File xmlFile = new File(xmlPath);
		// A missing file is reported as BAD_REQUEST rather than NOT_FOUND.
		if (!xmlFile.exists())
			throw new InvalidRequestException("Import file does not exist", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);

		// If getDocument returns null, the service returns without changing anything and without
		// reporting an error.
		org.w3c.dom.Document doc = XMLUtilities.getDocument(xmlFile);

		if (doc != null) {
			// Only the root's children are read, so the root element's own tag name plays no part
			// in import.
			ArrayList<org.w3c.dom.Element> collections = XMLUtilities.getChildElements(doc.getDocumentElement());
			if (collections != null) {
				for (org.w3c.dom.Element collection : collections) {
					// Each child's tag name is used directly as the collection name for the
					// manager lookup. This matches the container type string that export wrote.
					String collectionName = collection.getTagName();
					BaseManager manager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityCollectionName(collectionName);
					RootEntityCollection entityCollection = manager.getEntityCollection();

					org.w3c.dom.Element visibility = XMLUtilities.getChildElementByTagName(collection, VISIBILITY);
					// Each section follows the same pattern: parse it, replace the whole set with
					// setVisibilityPermissions, then persist. Any parse or persist failure becomes
					// a BAD_REQUEST naming the collection, and the original exception's message is
					// not kept.
					if (visibility != null)
						try {
							entityCollection.setVisibilityPermissions(VisibilityPermissionCollection.fromXML(visibility));
							entityCollection.persistVisibilityPermissions();
						} catch (Exception e) {
							throw new InvalidRequestException("Error importing visibility permssions of collection " + collectionName, RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
						}

					// The design-time section follows the same replace-then-persist pattern as
					// visibility.
					org.w3c.dom.Element designTime = XMLUtilities.getChildElementByTagName(collection, DESIGN_TIME);
					if (designTime != null)
						try {
							entityCollection.setDesignTimePermissions(DesignTimePermissionCollection.fromXML(designTime));
							entityCollection.persistDesignTimePermissions();
						} catch (Exception e) {
							throw new InvalidRequestException("Error importing design time permssions of collection " + collectionName, RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
						}

					// The runtime section is applied last among the collection-level sections,
					// after visibility and design time may already have been persisted.
					org.w3c.dom.Element runTime = XMLUtilities.getChildElementByTagName(collection, RUN_TIME);
					if (runTime != null)
						try {
							entityCollection.setRunTimePermissions(RunTimePermissionCollection.fromXML(runTime));
							entityCollection.persistRunTimePermissions();
						} catch (Exception e) {
							throw new InvalidRequestException("Error importing run time permssions of collection " + collectionName, RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
						}

					// The entity entries are the child elements of this collection's Entities
					// element.
					ArrayList<org.w3c.dom.Element> entities = XMLUtilities.getChildElements(XMLUtilities.getChildElementByTagName(collection, ENTITIES));
					for (org.w3c.dom.Element entity : entities) {

						// Name and type come from the attributes export wrote on each Entity
						// element.
						String entityName = entity.getAttribute("name");
						String entityType = entity.getAttribute("type");

						// An entry is skipped with an error log only on this check. The loop
						// continues with the next entity rather than aborting the import.
						if (entityName == null || entityType == null) {
							_logger.error("Error importing permssions of entity " + entityName + " of type " + entityType);
							continue;
						}

						// The type attribute must be an exact enum constant name for valueOf. The
						// entity is then found by both name and type, so two entities with the
						// same name but different types stay distinct.
						RootEntity rootEntity = EntityUtilities.findEntity(entityName, RelationshipTypes.BrilabexRelationshipTypes.valueOf(entityType));
						if (rootEntity != null) {
							// Entity sections use the same replace-then-persist pattern as
							// collection sections. Their errors name the entity rather than the
							// collection.
							org.w3c.dom.Element entityVisibility = XMLUtilities.getChildElementByTagName(entity, VISIBILITY);
							if (entityVisibility != null)
								try {
									rootEntity.setVisibilityPermissions(VisibilityPermissionCollection.fromXML(entityVisibility));
									rootEntity.persistVisibilityPermissions();
								} catch (Exception e) {
									throw new InvalidRequestException("Error importing visibility permssions of entity " + entityName, RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
								}

							// Design-time permissions for the entity are replaced and persisted
							// only if the file has the section.
							org.w3c.dom.Element entityDesignTime = XMLUtilities.getChildElementByTagName(entity, DESIGN_TIME);
							if (entityDesignTime != null)
								try {
									rootEntity.setDesignTimePermissions(DesignTimePermissionCollection.fromXML(entityDesignTime));
									rootEntity.persistDesignTimePermissions();
								} catch (Exception e) {
									throw new InvalidRequestException("Error importing design time permssions of entity " + entityName, RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
								}

							// The runtime section for the entity is handled the same way.
							org.w3c.dom.Element entityRunTime = XMLUtilities.getChildElementByTagName(entity, RUN_TIME);
							if (entityRunTime != null)
								try {
									rootEntity.setRunTimePermissions(RunTimePermissionCollection.fromXML(entityRunTime));
									rootEntity.persistRunTimePermissions();
								} catch (Exception e) {
									throw new InvalidRequestException("Error importing run time permssions of entity " + entityName, RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
								}

							// Instance sections are applied only when the entity currently
							// implements the interface. A section in the file for an entity that
							// does not implement it is ignored without any log entry.
							if (rootEntity instanceof IInstanceVisibilitySecurable) {
								// Only the instance visibility section under this Entity element
								// is used; it replaces and then persists the entity's instance
								// visibility set.
								org.w3c.dom.Element entityInstanceVisibility = XMLUtilities.getChildElementByTagName(entity, VISIBILITY_INSTANCE);
								if (entityInstanceVisibility != null)
									try {
										((IInstanceVisibilitySecurable) rootEntity).setInstanceVisibilityPermissions(VisibilityPermissionCollection.fromXML(entityInstanceVisibility));
										((IInstanceVisibilitySecurable) rootEntity).persistInstanceVisibilityPermissions();
									} catch (Exception e) {
										throw new InvalidRequestException("Error importing instance visibility permssions of entity " + entityName,
												RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
									}
							}

							// The instance design-time section follows the same pattern, applied
							// only to IInstanceDesignTimeSecurable entities.
							if (rootEntity instanceof IInstanceDesignTimeSecurable) {
								org.w3c.dom.Element entityInstanceDesignTime = XMLUtilities.getChildElementByTagName(entity, DESIGN_TIME_INSTANCE);
								if (entityInstanceDesignTime != null)
									try {
										((IInstanceDesignTimeSecurable) rootEntity).setInstanceDesignTimePermissions(DesignTimePermissionCollection.fromXML(entityInstanceDesignTime));
										((IInstanceDesignTimeSecurable) rootEntity).persistInstanceDesignTimePermissions();
									} catch (Exception e) {
										throw new InvalidRequestException("Error importing instance design time permssions of entity " + entityName,
												RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
									}
							}

							// The instance runtime section is last; it is applied only to
							// IInstanceRunTimeSecurable entities.
							if (rootEntity instanceof IInstanceRunTimeSecurable) {
								org.w3c.dom.Element entityInstanceRunTime = XMLUtilities.getChildElementByTagName(entity, RUN_TIME_INSTANCE);
								if (entityInstanceRunTime != null)
									try {
										((IInstanceRunTimeSecurable) rootEntity).setInstanceRunTimePermissions(RunTimePermissionCollection.fromXML(entityInstanceRunTime));
										((IInstanceRunTimeSecurable) rootEntity).persistInstanceRunTimePermissions();
									} catch (Exception e) {
										throw new InvalidRequestException("Error importing instance run time permssions of entity " + entityName, RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
									}
							}
						} else {
							// An entity named in the file but absent from the system is logged and
							// skipped, so the import continues with the remaining entries.
							_logger.error("Entity " + entityName + " of type " + entityType + " not found.");
						}
					}
				}
			}
		}
	}
}
