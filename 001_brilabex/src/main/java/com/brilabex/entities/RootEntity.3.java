package com.brilabex.entities;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.interfaces.IConfigurableObject;
import com.brilabex.common.interfaces.INotScriptFriendly;
import com.brilabex.common.utils.ConfigurationTableUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.datashape.DataShape;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.entities.interfaces.IAvatar;
import com.brilabex.entities.interfaces.IEntityLifeCycleEvent;
import com.brilabex.entities.interfaces.ITaggableObject;
import com.brilabex.entities.scan.IDependencyScannableObject;
import com.brilabex.entities.utils.ThingShapeUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.ConfigurationTableDefinition;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.IEntityDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.metadata.collections.ConfigurationTableDefinitionCollection;
import com.brilabex.persistence.common.PersistableNamedObject;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.groups.Group;
import com.brilabex.security.permissions.DesignTimePermissionCollection;
import com.brilabex.security.permissions.IDesignTimeSecurableEntity;
import com.brilabex.security.permissions.IRunTimeSecurableEntity;
import com.brilabex.security.permissions.IVisibilitySecurableEntity;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.security.permissions.RunTimePermissionCollection;
import com.brilabex.security.permissions.VisibilityPermissionCollection;
import com.brilabex.security.users.User;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.system.managers.GroupManager;
import com.brilabex.system.managers.UserManager;
import com.brilabex.types.IAspectContainer;
import com.brilabex.types.InfoTable;
import com.brilabex.webservices.context.ThreadLocalContext;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.slf4j.Logger;

/**
 * Each mapping names a list service on this entity that supplies the named collection. Query and
 * delete services are left empty.
 */
@com.brilabex.metadata.annotations.BrilabexServiceMappings( mappings = { 
		@com.brilabex.metadata.annotations.BrilabexServiceMapping(name = "ConfigurationChanges", description = "Configuration change history", queryService = "", deleteService = "", listService = "GetConfigurationChangeHistory"),
		@com.brilabex.metadata.annotations.BrilabexServiceMapping(name = "OutgoingDependencies", description = "Outgoing dependencies", queryService = "", deleteService = "", listService = "GetOutgoingDependencies"),
		@com.brilabex.metadata.annotations.BrilabexServiceMapping(name = "OutgoingDependencyNetwork", description = "Outgoing dependency network", queryService = "", deleteService = "", listService = "GetOutgoingDependenciesAsNetwork"),
		@com.brilabex.metadata.annotations.BrilabexServiceMapping(name = "IncomingDependencies", description = "Incoming dependencies", queryService = "", deleteService = "", listService = "GetIncomingDependencies"),
		@com.brilabex.metadata.annotations.BrilabexServiceMapping(name = "IncomingDependencyNetwork", description = "Incoming dependency network", queryService = "", deleteService = "", listService = "GetIncomingDependenciesAsNetwork")
	}
)
@com.brilabex.metadata.annotations.BrilabexExtensionApiClass( since = {6, 6}, canInstantiate = true)
public abstract class RootEntity extends PersistableNamedObject implements INotScriptFriendly, IEntityDefinition, IConfigurableObject, IDesignTimeSecurableEntity, IRunTimeSecurableEntity,
        IVisibilitySecurableEntity, IAvatar , IAspectContainer, ITaggableObject, IDiffableObject, IEntityLifeCycleEvent, IDependencyScannableObject {

    // Authorization failures are traced to the security logger below; general entity messages go
    // to this application logger.
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(RootEntity.class);
    private static Logger _loggerSecurity = LogUtilities.getInstance().getSecurityLogger(RootEntity.class);

	@com.brilabex.metadata.annotations.BrilabexServiceDefinition( isLocalOnly = true,  name = "GetVisibilityPermissionsAsJSON", description = "Get a list of assigned visibility permissions", category = "Permissions")
	@com.brilabex.metadata.annotations.BrilabexServiceResult( name = "result",
			description = "Permission list", baseType = "JSON")
	@com.brilabex.metadata.annotations.BrilabexExtensionApiMethod( since = {6, 6})
	public org.json.JSONObject GetVisibilityPermissionsAsJSON() throws Exception
    {
        return this.getVisibilityPermissions().toJSON();
    }	
	
	@com.brilabex.metadata.annotations.BrilabexServiceDefinition( isLocalOnly = true,  name = "SetVisibilityPermissionsAsJSON", description = "Set a list of assigned visibility permissions", category = "Permissions")
	@com.brilabex.metadata.annotations.BrilabexExtensionApiMethod( since = {6, 6})
    public void SetVisibilityPermissionsAsJSON(@com.brilabex.metadata.annotations.BrilabexServiceParameter( name = "permissions", description = "Permissions in JSON format", baseType = "JSON") org.json.JSONObject permissions) throws Exception
    {
        // Parsing and validation happen before anything changes, so invalid JSON or permissions
        // leave the current permissions untouched.
        com.brilabex.security.permissions.VisibilityPermissionCollection permissionCollection = com.brilabex.security.permissions.VisibilityPermissionCollection.fromJSON(permissions);
        com.brilabex.security.utils.SecurityUtilities.validateVisibilityPermissions(permissionCollection);
        // Captured before the setter so the audit below can compare the old permissions with the
        // new ones.
        com.brilabex.security.permissions.VisibilityPermissionCollection oldPermissions = getVisibilityPermissions();
        this.setVisibilityPermissions(permissionCollection);
        this.persistVisibilityPermissions();
        updateEntityModelChangeHistory(com.brilabex.logging.ConfigurationChangeAction.MODIFY, "SetVisibilityPermissionsAsJSON", DateTime.now());
        // The audit is skipped when hasID() is false. The permissions are still set, persisted and
        // recorded in the change history.
        if (hasID()) {
            com.brilabex.security.permissions.AuthorizationManager.getInstance()
                    .auditPermissionChangesForEntity(getEntityReference(), false, com.brilabex.security.permissions.AuthorizationManager.PermissionCategory.Visibility, oldPermissions);
        }
    }	
	
	@com.brilabex.metadata.annotations.BrilabexServiceDefinition( isLocalOnly = true,  name = "GetVisibilityPermissions", description = "Get a list of assigned visibility permissions", category = "Permissions")
	@com.brilabex.metadata.annotations.BrilabexServiceResult( name = "result",
			description = "Permission list", baseType = "INFOTABLE", aspects = "dataShape:Permissions")
	@com.brilabex.metadata.annotations.BrilabexExtensionApiMethod( since = {6, 6})
	public InfoTable GetVisibilityPermissions() throws Exception
    {
        return this.getVisibilityPermissions().toInfoTable();
    }
	
	@com.brilabex.metadata.annotations.BrilabexServiceDefinition(isLocalOnly = true, name = "CheckPermission", description = "Check to see if an entity has a specific run time permission for the current user", category = "Permissions")
	@BrilabexServiceResult(name = "result", description = "True/false based on if the user has the specified permission",
	                        baseType = "BOOLEAN")
	@com.brilabex.metadata.annotations.BrilabexExtensionApiMethod( since = {6, 6})
	public Boolean CheckPermission(@BrilabexServiceParameter(name = "type", description = "Permission type", baseType = "STRING") String type,
	                               @BrilabexServiceParameter(name = "name",
	                                                          description = "Name of the resource (i.e. property, service, event) to check",
	                                                          baseType = "STRING") String name) throws java.lang.Exception {
		// Every failure becomes false: an unknown type string, a design time type, or a denial.
		// This service never reports an error to the caller.
		try {
			PermissionTypes permissionType = PermissionTypes.fromString(type);
			if (permissionType == null) {
				throw new Exception("Invalid Permission Type : [" + type + "]");
			}

			if (!PermissionTypes.isRunTimePermission(permissionType.code())) {
				throw new Exception("Not a Run Time Permission");
			}

			this.checkRunTimeAuthorization(permissionType, name, ThreadLocalContext.getSecurityContext(), false);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	@com.brilabex.metadata.annotations.BrilabexServiceDefinition(isLocalOnly = true, name = "CheckPermissionForUser", description = "Check to see if an entity has a specific run time permission for a specific user", category = "Permissions")
	@BrilabexServiceResult(name = "result", description = "True/false based on if the user has the specified permission",
	                        baseType = "BOOLEAN")
	@com.brilabex.metadata.annotations.BrilabexExtensionApiMethod( since = {6, 6})
	public Boolean CheckPermissionForUser(@BrilabexServiceParameter(name = "user", description = "User name", baseType = "USERNAME") String user,
	                                      @BrilabexServiceParameter(name = "type", description = "Permission type", baseType = "STRING") String type,
	                                      @BrilabexServiceParameter(name = "name",
	                                                                 description = "Name of the resource (i.e. property, service, event) to check",
	                                                                 baseType = "STRING") String name) throws java.lang.Exception {
		// An unknown user name returns false, just like a missing permission. The check runs in a
		// context built for that user, not for the caller.
		try {
			User userEntity = UserManager.getInstance().getEntity(user);
			if (userEntity == null) {
				throw new Exception("Invalid User Name : " + user);
			}

			PermissionTypes permissionType = PermissionTypes.fromString(type);
			if (permissionType == null) {
				throw new Exception("Invalid Permission Type : [" + type + "]");
			}

			if (!PermissionTypes.isRunTimePermission(permissionType.code())) {
				throw new Exception("Not a Run Time Permission");
			}

			this.checkRunTimeAuthorization(permissionType, name, SecurityContext.createUserContext(userEntity), false);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	@com.brilabex.metadata.annotations.BrilabexServiceDefinition(isLocalOnly = true, name = "CheckPermissionForGroup", description = "Check to see if an entity has a specific run time permission for a specific group", category = "Permissions")
	@BrilabexServiceResult(name = "result", description = "True/false based on if the group has the specified permission",
	                        baseType = "BOOLEAN")
	@com.brilabex.metadata.annotations.BrilabexExtensionApiMethod( since = {6, 6})
	public Boolean CheckPermissionForGroup(@BrilabexServiceParameter(name = "group", description = "Group name", baseType = "GROUPNAME") String group,
	                                       @BrilabexServiceParameter(name = "type", description = "Permission type", baseType = "STRING") String type,
	                                       @BrilabexServiceParameter(name = "name",
	                                                                  description = "Name of the resource (i.e. property, service, event) to check",
	                                                                  baseType = "STRING") String name) throws java.lang.Exception {
		// An unknown group name returns false, and the check runs in a context built for the group
		// rather than the caller.
		try {
			Group groupEntity = GroupManager.getInstance().getEntity(group);
			if (groupEntity == null) {
				throw new Exception("Invalid Group Name : " + group);
			}

			PermissionTypes permissionType = PermissionTypes.fromString(type);
			if (permissionType == null) {
				throw new Exception("Invalid Permission Type : [" + type + "]");
			}

			if (!PermissionTypes.isRunTimePermission(permissionType.code())) {
				throw new Exception("Not a Run Time Permission");
			}

			this.checkRunTimeAuthorization(permissionType, name, SecurityContext.createGroupContext(groupEntity), false);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	@com.brilabex.metadata.annotations.BrilabexServiceDefinition(isLocalOnly = true, name = "CheckDesignTimePermission", description = "Check to see if an entity has a specific design time permission for the current user", category = "Permissions")
	@BrilabexServiceResult(name = "result", description = "True/false based on if the user has the specified permission",
	                        baseType = "BOOLEAN")
	@com.brilabex.metadata.annotations.BrilabexExtensionApiMethod( since = {6, 6})
	public Boolean CheckDesignTimePermission(@BrilabexServiceParameter(name = "type", description = "Permission type", baseType = "STRING") String type) throws java.lang.Exception {
		// Only design time types are accepted. A run time type that CheckPermission would accept
		// returns false here.
		try {
			PermissionTypes permissionType = PermissionTypes.fromString(type);
			if (permissionType == null) {
				throw new Exception("Invalid Permission Type : [" + type + "]");
			}

			if (!PermissionTypes.isDesignTimePermission(permissionType.code())) {
				throw new Exception("Not a Design Time Permission");
			}

			this.checkDesignTimeAuthorization(permissionType, ThreadLocalContext.getSecurityContext());
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	@com.brilabex.metadata.annotations.BrilabexServiceDefinition(isLocalOnly = true, name = "CheckDesignTimePermissionForUser", description = "Check to see if an entity has a specific design time permission for a specific user", category = "Permissions")
	@BrilabexServiceResult(name = "result", description = "True/false based on if the user has the specified permission",
	                        baseType = "BOOLEAN")
	@com.brilabex.metadata.annotations.BrilabexExtensionApiMethod( since = {6, 6})
	public Boolean CheckDesignTimePermissionForUser(@BrilabexServiceParameter(name = "user", description = "User name", baseType = "USERNAME") String user,
	                                                @BrilabexServiceParameter(name = "type", description = "Permission type", baseType = "STRING") String type)
		throws java.lang.Exception {
		try {
			User userEntity = UserManager.getInstance().getEntity(user);
			if (userEntity == null) {
				throw new Exception("Invalid User Name : " + user);
			}

			PermissionTypes permissionType = PermissionTypes.fromString(type);
			if (permissionType == null) {
				throw new Exception("Invalid Permission Type : [" + type + "]");
			}

			if (!PermissionTypes.isDesignTimePermission(permissionType.code())) {
				throw new Exception("Not a Design Time Permission");
			}

			this.checkDesignTimeAuthorization(permissionType, SecurityContext.createUserContext(userEntity));
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	@com.brilabex.metadata.annotations.BrilabexServiceDefinition(isLocalOnly = true, name = "CheckDesignTimePermissionForGroup", description = "Check to see if an entity has a specific design time permission for a specific group", category = "Permissions")
	@BrilabexServiceResult(name = "result", description = "True/false based on if the group has the specified permission",
	                        baseType = "BOOLEAN")
	@com.brilabex.metadata.annotations.BrilabexExtensionApiMethod( since = {6, 6})
	public Boolean CheckDesignTimePermissionForGroup(@BrilabexServiceParameter(name = "group", description = "Group name", baseType = "GROUPNAME") String group,
	                                                 @BrilabexServiceParameter(name = "type", description = "Permission type", baseType = "STRING") String type)
		throws java.lang.Exception {
		try {
			Group groupEntity = GroupManager.getInstance().getEntity(group);
			if (groupEntity == null) {
				throw new Exception("Invalid Group Name : " + group);
			}

			PermissionTypes permissionType = PermissionTypes.fromString(type);
			if (permissionType == null) {
				throw new Exception("Invalid Permission Type : [" + type + "]");
			}

			if (!PermissionTypes.isDesignTimePermission(permissionType.code())) {
				throw new Exception("Not a Design Time Permission");
			}

			this.checkDesignTimeAuthorization(permissionType, SecurityContext.createGroupContext(groupEntity));
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	protected com.brilabex.system.managers.BaseManager getManager() {
		// The manager is resolved from the entity type string on every call. The permission checks
		// use it only for its collection type.
		return com.brilabex.system.managers.BaseManager.getManagerFromEntityType(this.getEntityTypeAsString());
	}

	@Override
	public void checkDesignTimeAuthorization(PermissionTypes permission, SecurityContext securityContext) throws Exception {
		try {
			if ( !this.checkDesignTimePermissions( permission, securityContext, false ) ) {
				this.generateSecurityException(permission);
			}
		}
		catch (Exception ex) {
			// A false result and any exception from the check both end in the same unauthorized
			// exception. Callers cannot tell a lookup error from a denial.
			_loggerSecurity.trace("Design time authorization check failed due to Exception: {}", ex.getMessage());
			this.generateSecurityException(permission);
		}

	}

	@Override
	public boolean checkDesignTimePermissions(PermissionTypes permission, SecurityContext securityContext, boolean isProgrammatic) throws Exception {
		// Entity level permissions are checked first, then the permissions of the entity's collection

		if ( DesignTimePermissionCollection.checkEntityPermissions( this.getEntityReference(), this, permission, securityContext, isProgrammatic ) )
			return true;
		else
			return DesignTimePermissionCollection.checkCollectionPermissions( this.getManager().getCollectionType(), this, permission, securityContext, isProgrammatic );
	}

	@Override
	@BrilabexExtensionApiMethod( since = {6, 6} )
	public boolean isVisible() {
		// Uses the current thread's security context and treats the call as non-programmatic.
		return this.isVisible(ThreadLocalContext.getSecurityContext(), false);
	}

	@BrilabexExtensionApiMethod( since = {6, 6} )
	public boolean isVisible(SecurityContext securityContext) {
		return this.isVisible(securityContext, false);
	}

	@Override
	public boolean isVisible( boolean isProgrammatic )
	{
		return this.isVisible(ThreadLocalContext.getSecurityContext(), isProgrammatic);
	}

	// Order matters here. A null context is denied before anything else, and administrative or
	// super-user contexts are visible without consulting any permission collection.
	public boolean isVisible(SecurityContext securityContext, boolean isProgrammatic) {
		if (securityContext == null){
			_loggerSecurity.trace("isVisible() failed due to null Security Context.");
			return false;
		}

		if (securityContext.isAdministrativeAccount()) {
			return true;
		}

		if (securityContext.isSuperUserContext()) {
			return true;
		}

		try {
			this.checkVisibilityAuthorization(PermissionTypes.Visibility, securityContext, isProgrammatic);
			return true;
		} catch (Exception eSecurity) {
			// A denial is only traced to the application log. The reason was already traced to the
			// security log by checkVisibilityAuthorization.
			_logger.trace("{} is not visible. See security log for more details.", this.getName());
		}

		return false;
	}

	@Override
	public void checkVisibilityAuthorization( PermissionTypes permission, SecurityContext context ) throws Exception {
		this.checkVisibilityAuthorization( permission, context, false );
	}

	@Override
	public void checkVisibilityAuthorization( PermissionTypes permission, SecurityContext context, boolean isProgrammatic ) throws Exception {
		try
		{
			// Entity-level permissions are tried first. The collection-level check runs only when
			// they do not grant access, because || short-circuits. A denial thrown here is caught
			// just below and thrown again, so every failure leaves as the same unauthorized
			// InvalidRequestException.
			if ( !(VisibilityPermissionCollection.checkEntityPermissions( this.getEntityReference(), this, permission, context, isProgrammatic ) ||
					VisibilityPermissionCollection.checkCollectionPermissions( this.getManager().getCollectionType(), this, permission, context, isProgrammatic ) ) )
			{
				this.generateSecurityException(permission);
			}
		}
		catch (Exception ex){
			_loggerSecurity.trace("Visibility authorization check failed due to Exception: {}", ex.getMessage());
			this.generateSecurityException(permission);
		}
	}

	@Override
	public void checkRunTimeAuthorization( PermissionTypes permission, String name, SecurityContext context, boolean isProgrammatic ) throws Exception
	{
		try
		{
			// Works like the visibility check, with the resource name passed to both levels.
			// Either level granting access is enough.
			if ( !(RunTimePermissionCollection.checkEntityPermissions( this.getEntityReference(), this, permission, name, context, isProgrammatic ) ||
					RunTimePermissionCollection.checkCollectionPermissions( this.getManager().getCollectionType(), this, permission, name, context, isProgrammatic ) ) )
			{
				this.generateSecurityException(permission, name);
			}
		}
		catch (Exception ex)
		{
			// Reached both for real errors and for the denial thrown inside the try, so a plain
			// denial is also traced here before the final exception.
			_loggerSecurity.trace("Run time authorization check failed due to Exception: {}", ex.getMessage());
			this.generateSecurityException(permission, name);
		}
	}

	// Always throws. The void return only lets callers use it as the last statement of a failed
	// check.
	protected void generateSecurityException(PermissionTypes permission, String name) throws Exception {

		 throw new InvalidRequestException( "Not authorized for " + permission.name() + " on " + name + " in " + this.getName(),
		 		 RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED );
	}
	
	protected void generateSecurityException(PermissionTypes permission) throws Exception {

		throw new InvalidRequestException( "Not authorized for " + permission.name() + " in " + this.getName(), RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED );
	}
	
	@BrilabexExtensionApiMethod( since = {6, 6} )
	public void validateConfiguration(ImportedEntityCollection importedEntityCollections)  throws Exception{
		validateConfigurationTableDefinitions(importedEntityCollections);
	}
	
	// Returns without work when there are no configuration table definitions, whether the
	// collection is null or empty. Otherwise validation stops at the first invalid table. Tables
	// handled before it may already have had their data shape replaced.
	protected void validateConfigurationTableDefinitions(ImportedEntityCollection importedEntities) throws Exception {
		ConfigurationTableDefinitionCollection configTableDefCollection = getConfigurationTableDefinitions();
		if(configTableDefCollection == null || configTableDefCollection.size() == 0) {
			return;
		}
		
		Set<String> annotatedConfigTableNames = ConfigurationTableUtilities.loadAnnotatedConfigurationTableNames(this.getClass());
		
		_logger.info("Validating configuration table for entity {}", this.getName());
		
		for (Map.Entry<String, ConfigurationTableDefinition> entry : configTableDefCollection.entrySet()) {
			String name = entry.getKey();
			ConfigurationTableDefinition def = entry.getValue();
			
			// The name format is checked before the duplicate check, so an invalid name fails with
			// the naming error first.
			ThingShapeUtilities.validateName(name);
			// A name already declared through annotations on this class cannot be reused by a
			// configuration table definition.
			if(annotatedConfigTableNames.contains(name)) {
				throw new RuntimeException("Validation Error: Configuration Table with the name [ "+ 
						name + " ] already exists. Cannot create Configuration Table with duplicate name.");
			}
			
			String datashapeName = def.getDataShapeName();
			DataShapeDefinition dataShapeDefinition = null;
			if(StringUtilities.isNullOrEmpty(datashapeName)) {
				// Without a data shape name, the definition has to carry its own data shape
				if(def.getDataShape() == null) {
					throw new RuntimeException("Validation Error: Datashape name is null or empty for ConfigutionTableDefinition [" + name + "]");
				}
				dataShapeDefinition = def.getDataShape();
				// This label is used only in the error messages below, because the inline data
				// shape has no name.
				datashapeName = "unnamed";
			} else {
				// Check if the datashape is among the imported entities or currently on the server
				if(importedEntities.get(RelationshipTypes.BrilabexRelationshipTypes.DataShapes).get(datashapeName) != null) {
					dataShapeDefinition = ((DataShape) importedEntities.get(RelationshipTypes.BrilabexRelationshipTypes.DataShapes).get(datashapeName)).getDataShape();
				}
				// Imported data shapes take precedence. The server is consulted only when the
				// import does not supply the named shape.
				if(dataShapeDefinition == null) {
					try {
						// A missing data shape makes checkExists throw. Any failure in this lookup
						// is logged and rethrown as a validation error with the cause attached.
						DataShapeManager.getInstance().checkExists(datashapeName);
						dataShapeDefinition = DataShapeManager.getInstance().getEntity(datashapeName).getDataShape();
					} catch (Exception e) {
						_logger.error("Could not find datashape [{}] for ConfigutionTableDefinition [{}]", datashapeName, name, e);
						throw new RuntimeException("Validation Error: Could not find datashape ["+datashapeName+"] for ConfigutionTableDefinition [" + name + "]", e);
					} 
				}
				// The resolved data shape is written back onto the definition, replacing whatever
				// it carried. An inline shape survives only when no data shape name is given.
				def.setDataShape(dataShapeDefinition);
			}
			
			// A multirow table needs a primary key in its data shape. Single-row tables skip this
			// check.
			if(def.isMultiRow()) {
				// check datashape has primary key
				if(!dataShapeDefinition.hasPrimaryKey()) {
					throw new RuntimeException("Validation Error: Configuration Table [ "+ name +" ] is multirow but its datashape [ " + datashapeName + " ]"
							+ " does not have a primary key. A multirow Configuration Table's datashape must have a primary key.");
				}
			}
			
			// The ANNOTATION source is rejected for every definition validated here. The message
			// asks for a blank source or IMPORT.
			if(ConfigurationTableDefinition.ConfigurationTableSource.ANNOTATION.equals(def.getConfigurationTableSource())) {
				throw new RuntimeException("Validation Error: Incorrect source" + def.getConfigurationTableSource() + " provided for ConfigutionTableDefinition [" + name + "]. "
						+ "Leave it blank if you are not sure or use IMPORT as value");
			}
		}
	}
}
