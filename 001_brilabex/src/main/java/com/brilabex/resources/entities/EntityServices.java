package com.brilabex.resources.entities;

import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.contentmanagement.ImportProcessor;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.networks.Network;
import com.brilabex.projects.Project;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.resources.Resource;
import com.brilabex.security.applicationkeys.ApplicationKey;
import com.brilabex.security.groups.Group;
import com.brilabex.security.organizations.Organization;
import com.brilabex.security.permissions.DesignTimePermissionCollection;
import com.brilabex.security.users.User;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.ApplicationKeyManager;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.system.managers.GroupManager;
import com.brilabex.system.managers.MediaEntityManager;
import com.brilabex.system.managers.NetworkManager;
import com.brilabex.system.managers.OrganizationManager;
import com.brilabex.system.managers.ProjectManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.managers.ThingShapeManager;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.system.managers.UserManager;
import com.brilabex.system.subsystems.users.UserManagementSubsystem;
import com.brilabex.things.Thing;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import org.joda.time.DateTime;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Entity Services
 * Contains common entity management services such as creating and deleting resources.
 */
@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public class EntityServices extends Resource {
    private static final String ALL_RESOURCES = "*";

    private enum PermissionChange {
        Add,
        Delete,
        Set
    }

    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(EntityServices.class);
 
    // A String on the left makes the char ']' join as text. For "Pump1" this gives "Entity Not
    // Found : [Pump1]".
    private static String buildComposerRegexKeyMessageForEntityNotFound(String entityName) {
        return "Entity Not Found : ["+entityName+']';
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(
        name = "DeleteApplicationKey",
        description = "Delete an application key",
        category="ApplicationKeys"
    )
    public void DeleteApplicationKey(
            @BrilabexServiceParameter(
            		name = "name",
                    description = "ApplicationKey name", 
                    baseType = "APPLICATIONKEYNAME"
            ) String name)
            throws Exception {
        // The key is looked up before deleting, so a missing name fails with 404 and names the key
        // in the message.
        ApplicationKey existingApplicationKey = ApplicationKeyManager.getInstance().getEntity(name);

        if (existingApplicationKey == null) {
            throw new InvalidRequestException("ApplicationKey [" + name + "] does not exist", StatusCode.STATUS_NOT_FOUND);
        }
        ApplicationKeyManager.getInstance().deleteEntity(name, "Deleting ApplicationKey Programmatically",true);
    }
    
    @Deprecated
    public void CreateApplicationKey(
            String name,
            String description,
            String user,
            TagCollection tags,
            String whitelist)
            throws Exception {
        // The deprecated short form passes a null clientName and a null expiration date. A null
        // date makes createAppKey compute the default lifetime.
        CreateApplicationKey(name, description, user, tags, whitelist, null, null);
    }

    @Deprecated
    @BrilabexExtensionApiMethod(since = {6,6}, deprecatedSince ={9,1})
    public void CreateApplicationKey(
            String name,
            String description,
            String user,
            TagCollection tags,
            String whitelist,
            String clientName,
            DateTime expirationDate
            )
            throws Exception {
        // Argument order matters here. This signature has whitelist before clientName, but the
        // full overload expects projectName before whitelist. Since both are Strings, a swap would
        // still compile. The null passed here is projectName.
        CreateApplicationKey(name, description, user, tags, null, whitelist, clientName, expirationDate);
    }

    @BrilabexExtensionApiMethod(since = {9,1})
    @BrilabexServiceDefinition(
        name = "CreateApplicationKey",
        description = "Create a new application key",
        category="ApplicationKeys"
    )
    public void CreateApplicationKey(
            @BrilabexServiceParameter(
                    name = "name",
                    description = "Application key name", 
                    baseType = "STRING"
            ) String name,
            @BrilabexServiceParameter(
                    name = "description",
                    description = "Application key description", 
                    baseType = "STRING"
            ) String description,
            @BrilabexServiceParameter(
                    name = "user",
                    description = "Associated user name", 
                    baseType = "USERNAME"
            ) String user,
            @BrilabexServiceParameter(
                    name = "tags",
                    description = "Tags", 
                    baseType = "TAGS",
                    aspects = "tagType:ModelTags"
            ) TagCollection tags,
            @BrilabexServiceParameter(
                    name = "projectName",
                    description = "Name of the Project to add this entity to",
                    baseType = "PROJECTNAME"
            ) String projectName,
            @BrilabexServiceParameter(
                    name = "whitelist",
                    description = "IP whitelist", 
                    baseType = "STRING"
            ) String whitelist,
            @BrilabexServiceParameter(
                    name = "clientName",
                    description = "clientName", 
                    baseType = "STRING"
            ) String clientName,
            @BrilabexServiceParameter(
                    name = "expirationDate",
                    description = "Expiration date",
                    baseType = "DATETIME"
            ) DateTime expirationDate
            )
            throws Exception {
        createAppKey(name, description, user, tags, projectName, whitelist, clientName, expirationDate, false);
    }
    
    // Builds an application key in memory and stores it through an import, not a direct manager
    // create. Every check throws before line 241, so a rejected request leaves nothing stored.
    // Until the import runs, the key exists only as a local object.
    private void createAppKey(
            String name,
            String description,
            String user,
            TagCollection tags,
            String projectName,
            String whitelist,
            String clientName,
            DateTime expirationDate,
            boolean anonymous)
            throws Exception {

        ApplicationKey applicationKey = new ApplicationKey();
        // Always false on the public CreateApplicationKey path. Only callers of createAppKey that
        // pass true make an anonymous key.
        applicationKey.setAnonymous(anonymous);

        // Make sure we're not already there
        ApplicationKey existingApplicationKey = ApplicationKeyManager.getInstance().getEntity(name);
        if (existingApplicationKey != null) {
            throw new InvalidRequestException("ApplicationKey [" + name + "] already exists", StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        EntityUtilities.validateEntityName(name);

        applicationKey.setName(name);

        // A null description, whitelist or clientName is skipped rather than set. The key keeps
        // its defaults for those fields.
        if (description != null) {
            applicationKey.setDescription(description);
        }
        // A null or empty tag collection is neither validated nor set. The key then keeps whatever
        // tags a new ApplicationKey starts with.
        if (CollectionUtilities.isNonEmpty(tags)) {
            validateTags(tags);
            applicationKey.setTags(tags);
        }

        // The project name is stored as returned by validateProjectName, not as passed in. This
        // also covers a null projectName.
        applicationKey.setProjectName(applicationKey.validateProjectName(projectName));

        // User must exist
        User existingUser = UserManager.getInstance().getEntity(user);
        if (existingUser == null) {
            throw new InvalidRequestException("User [" + user + "] does not exist", StatusCode.STATUS_NOT_ACCEPTABLE);
        }
        applicationKey.setUserNameReference(user);

        if (whitelist != null) {
            applicationKey.setIPWhitelist(whitelist);
        }
        
        if(clientName != null) {
        	applicationKey.setClientName(clientName);
        }

        // Compute expiration date
        if (expirationDate == null) {
            // The lifetime is in seconds and is scaled to milliseconds. The 1000L literal keeps
            // the product in long arithmetic. For example, a lifetime of 3600 gives 3,600,000 ms,
            // so the key expires one hour after this call, measured on the server clock.
            long appKeyLifetimeInMilliseconds =
                    UserManagementSubsystem.getSubsystemInstance().getAppKeyLifeTime() * 1000L;
            long expirationDateInMilliseconds = System.currentTimeMillis() + appKeyLifetimeInMilliseconds;
            // The expiration is fixed once, at creation. It is not recomputed when the key is
            // imported.
            expirationDate = new DateTime(expirationDateInMilliseconds);
        }
        applicationKey.setExpirationDate(expirationDate);

        // Build an empty collection for every managed entity type
        ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
        // The import is handed a collection for every managed type, in the managers' order. All of
        // them are empty except the application key collection filled below, so this import adds
        // only the one key.
        for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
            RootEntityCollection entityCollection = new RootEntityCollection(manager.getCollectionType());
            importedEntityCollections.put(manager.getCollectionType(), entityCollection);
        }
        // Alter our imported entities info so they only contain the applicationKey we created
        RootEntityCollection updatedEntityCollection =
                importedEntityCollections.get(BrilabexRelationshipTypes.ApplicationKeys);
        // The collection is keyed by the key's name. This is the same name checked for duplicates
        // and validated above.
        updatedEntityCollection.put(applicationKey.getName(), applicationKey);
        
        // This reason is given to the import options for this programmatic creation.
        processImport(importedEntityCollections, "Created Programmatically");
    }
 
    // Runs a programmatic import. New entities are activated, subsystems are included, and
    // property values are overwritten. The reason string is recorded with the import options.
    private static void processImport(ImportedEntityCollection importedEntityCollections, String reason) throws Exception {

        SerializationOptions importOptions = new SerializationOptions(reason,
                SerializationOptions.ImportOption.ACTIVATE_NEW_ENTITIES, SerializationOptions.ImportOption.INCLUDE_SUBSYSTEMS,
                SerializationOptions.ImportOption.OVERWRITE_PROPERTY_VALUES, SerializationOptions.ModeOption.IMPORT,
                SerializationOptions.ModeOption.PROGRAMMATIC);

        ImportProcessor importer = new ImportProcessor();
        importer.processImport(importedEntityCollections, importOptions);
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(
        name = "DeleteUser",
        description = "Delete a user",
        category="Users"
    )
    public void DeleteUser(
            @BrilabexServiceParameter(
            		name = "name",
                    description = "User name", 
                    baseType = "USERNAME"
            ) String name)
            throws Exception {
        // As with the other Delete services, existence is checked first so a missing name maps to
        // 404. The message and status match the other types.
        User existingUser = UserManager.getInstance().getEntity(name);

        if (existingUser == null) {
            throw new InvalidRequestException("User [" + name + "] does not exist", StatusCode.STATUS_NOT_FOUND);
        }
        UserManager.getInstance().deleteEntity(name, "Deleting User Programmatically", true);
    }     

    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(
        name = "DeleteNetwork",
        description = "Delete a network",
        category="Networks"
    )
    public void DeleteNetwork(
            @BrilabexServiceParameter(
            		name = "name",
                    description = "Network name", 
                    baseType = "NETWORKNAME"
            ) String name)
            throws Exception {
        Network existingNetwork = NetworkManager.getInstance().getEntity(name);

        if (existingNetwork == null) {
            throw new InvalidRequestException("Network [" + name + "] does not exist", StatusCode.STATUS_NOT_FOUND);
        }
        NetworkManager.getInstance().deleteEntity(name, "Deleting Network Programmatically", true);
    }    

    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(
        name = "DeleteMediaEntity",
        description = "Delete a media entity",
        category="Media"
    )
    public void DeleteMediaEntity(
            @BrilabexServiceParameter(
            		name = "name",
                    description = "Media entity name", 
                    baseType = "MEDIAENTITYNAME"
            ) String name)
            throws Exception {
        // Media entities are checked through EntityUtilities.exists rather than a manager lookup.
        // A missing one still gets 404.
        if (!EntityUtilities.exists(name, BrilabexRelationshipTypes.MediaEntity)) {
            throw new InvalidRequestException("Media entity [" + name + "] does not exist", StatusCode.STATUS_NOT_FOUND);
        }
        
        MediaEntityManager.getInstance().deleteEntity(name, "Deleting Media Entity Programmatically", true);
    }    

    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(
        name = "DeleteOrganization",
        description = "Delete an organization",
        category="Organizations"
    )
    public void DeleteOrganization(
            @BrilabexServiceParameter(
            		name = "name",
                    description = "Organization name", 
                    baseType = "ORGANIZATIONNAME"
            ) String name)
            throws Exception {
        Organization existingOrganization = OrganizationManager.getInstance().getEntity(name);

        if (existingOrganization == null) {
            throw new InvalidRequestException("Organization [" + name + "] does not exist", StatusCode.STATUS_NOT_FOUND);
        }
        OrganizationManager.getInstance().deleteEntity(name, "Deleting Organization Programmatically", true);
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(
        name = "DeleteGroup",
        description = "Delete a group",
        category="Groups"
    )
    public void DeleteGroup(
            @BrilabexServiceParameter(
            		name = "name",
                    description = "Group name", 
                    baseType = "GROUPNAME"
            ) String name)
            throws Exception {
        Group existingGroup = GroupManager.getInstance().getEntity(name);

        if (existingGroup == null) {
            throw new InvalidRequestException("Group [" + name + "] does not exist", StatusCode.STATUS_NOT_FOUND);
        }
        GroupManager.getInstance().deleteEntity(name, "Deleting Group Programmatically", true);
    }   
    
    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(
        name = "DeleteThing",
        description = "Delete a thing",
        category="Things"
    )
    public void DeleteThing(
            @BrilabexServiceParameter(
            		name = "name",
                    description = "Thing name", 
                    baseType = "THINGNAME"
            ) String name)
            throws Exception {
        // The lookup goes through ThingUtilities.findThing, but the delete goes through
        // ThingManager. Both use the same name.
        Thing existingThing = ThingUtilities.findThing(name);

        if (existingThing == null) {
            throw new InvalidRequestException("Thing [" + name + "] does not exist", StatusCode.STATUS_NOT_FOUND);
        }
        ThingManager.getInstance().deleteEntity(name, "Deleting Thing Programmatically", true);
    }   
    
    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(
        name = "DeleteThingTemplate",
        description = "Delete a thing template",
        category="ThingTemplates"
    )
    public void DeleteThingTemplate(
            @BrilabexServiceParameter(
            		name = "name",
                    description = "Thing template name", 
                    baseType = "THINGTEMPLATENAME"
            ) String name)
            throws Exception {
        ThingTemplate existingThingTemplate = ThingTemplateManager.getInstance().getEntity(name);

        if (existingThingTemplate == null) {
            throw new InvalidRequestException("Thing Template [" + name + "] does not exist", StatusCode.STATUS_NOT_FOUND);
        }
        ThingTemplateManager.getInstance().deleteEntity(name, "Deleting Thing Template Programmatically", true);
    }   
    
    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(
        name = "DeleteThingShape",
        description = "Delete a thing shape",
        category="ThingShapes"
    )
    public void DeleteThingShape(
            @BrilabexServiceParameter(
            		name = "name",
                    description = "Thing shape name", 
                    baseType = "THINGSHAPENAME"
            ) String name)
            throws Exception {
        ThingShape existingThingShape = ThingShapeManager.getInstance().getEntity(name);

        if (existingThingShape == null) {
            throw new InvalidRequestException("Thing Shape [" + name + "] does not exist", StatusCode.STATUS_NOT_FOUND);
        }
        ThingShapeManager.getInstance().deleteEntity(name, "Deleting Thing Shape Programmatically", true);
    }

    @BrilabexExtensionApiMethod(since = {7, 1})
    @BrilabexServiceDefinition(
        name = "DeleteProject",
        description = "Delete a Project",
        category="Projects"
    )
    public void DeleteProject(
            @BrilabexServiceParameter(
                    name = "name",
                    description = "Project name",
                    baseType = "PROJECTNAME"
            ) String name)
            throws Exception {
        Project existingProject = ProjectManager.getInstance().getEntity(name);

        if (existingProject == null) {
            throw new InvalidRequestException("Project [" + name + "] does not exist", StatusCode.STATUS_NOT_FOUND);
        }
        ProjectManager.getInstance().deleteEntity(name, "Deleting Project Programmatically", true);
    }

    
    @Deprecated
    @BrilabexExtensionApiMethod(since = {6,6}, deprecatedSince = {9,1})
    public void CreateUser(
            String name,
            String description,
            TagCollection tags,
            String password)
            throws Exception {
        // The deprecated form has no project. It passes null as projectName, which sits before the
        // password in the full signature.
        CreateUser(name, description, tags, null, password);
    }
    @BrilabexExtensionApiMethod(since = {9,1})
    @BrilabexServiceDefinition(
        name = "CreateUser",
        description = "Create a new user",
        category="Users"
    )
    public void CreateUser(
            @BrilabexServiceParameter(
		       	name = "name",
		        description = "New user name",
		        baseType = "STRING"
            ) String name,
            @BrilabexServiceParameter(
			    name = "description",
			    description = "New user description",
			    baseType = "STRING"
            ) String description,
            @BrilabexServiceParameter(
            	    name = "tags",
            	    description = "Tags",
            	    baseType = "TAGS",
            	    aspects = "tagType:ModelTags"
            ) TagCollection tags,
            @BrilabexServiceParameter(
            	    name = "projectName",
            	    description = "Name of the Project to add this entity to",
                    baseType = "PROJECTNAME"
            ) String projectName,
            @BrilabexServiceParameter(
            	    name = "password",
            	    description = "New user password",
            	    baseType = "STRING"
            ) String password)
            throws Exception {
        // Tags are checked only when non-empty. Unlike createAppKey, they are passed to createUser
        // in every case, including null or empty.
        if (CollectionUtilities.isNonEmpty(tags)) {
            validateTags(tags);
        }

        // Every value is passed to UserUtilities.createUser as given. The name, password and
        // project are not checked here.
        UserUtilities.UserCRUDOptions options = new UserUtilities.UserCRUDOptions();
        options.userName = name;
        options.description = description;
        options.tags = tags;
        options.password = password;
        options.projectName = projectName;
        
        UserUtilities.createUser(options);
    }
    
    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(
        name = "CloneUser",
        description = "Clone an existing user",
        category="Users"
    )
    public void CloneUser(
            @BrilabexServiceParameter(
				   name = "sourceUserName",
				   description = "Existing user name",
				   baseType = "USERNAME"
            ) String sourceUserName,
            @BrilabexServiceParameter(
			       name = "name",
			       description = "New user name",
			       baseType = "STRING"
            ) String name,
            @BrilabexServiceParameter(
				name = "description",
				description = "New user description",
				baseType = "STRING"
            ) String description,
            @BrilabexServiceParameter(
            	    name = "tags",
            	    description = "Tags",
            	    baseType = "TAGS",
            	    aspects = "tagType:ModelTags"
            ) TagCollection tags,
            @BrilabexServiceParameter(
            	    name = "password",
            	    description = "New user password",
            	    baseType = "STRING"
            ) String password)
            throws Exception {
    	// Unlike CloneUserWithGroups, this copies the user only, not the source user's group
    	// memberships.
    	internalCloneUser(sourceUserName, name, description, tags, password);
    }
    
    @BrilabexExtensionApiMethod(since = {6,6})
    @BrilabexServiceDefinition(
        name = "CloneUserWithGroups",
        description = "Clone an existing user and clone group memberships",
        category="Users"
    )
    public void CloneUserWithGroups(
            @BrilabexServiceParameter(
				   name = "sourceUserName",
				   description = "Existing user name",
				   baseType = "USERNAME"
            ) String sourceUserName,
            @BrilabexServiceParameter(
			       name = "name",
			       description = "New user name",
			       baseType = "STRING"
            ) String name,
            @BrilabexServiceParameter(
				name = "description",
				description = "New user description",
				baseType = "STRING"
            ) String description,
            @BrilabexServiceParameter(
            	    name = "tags",
            	    description = "Tags",
            	    baseType = "TAGS",
            	    aspects = "tagType:ModelTags"
            ) TagCollection tags,
            @BrilabexServiceParameter(
            	    name = "password",
            	    description = "New user password",
            	    baseType = "STRING"
            ) String password)
            throws Exception {
    	// The clone runs first. If it throws, no group memberships are copied to the new name.
    	internalCloneUser(sourceUserName, name, description, tags, password);
    	cloneGroupMemberships(sourceUserName, name);
    }

    @BrilabexExtensionApiMethod(since = {7, 4})
    @BrilabexServiceDefinition(
            name = "CreateUserWithOptions",
            description = "Creates a user",
            category="Users"
    )
    public void CreateUserWithOptions(
            @BrilabexServiceParameter(
                name = "userOptions",
                description = "Create a user according to the given user options. The userName in the UserOptions is required.",
                baseType = "INFOTABLE",
                aspects = { "dataShape:UserOptions" }
            ) InfoTable userOptions)
            throws Exception {
        // Options are built and validated before anything is created. A missing userName fails
        // with 406 before UserUtilities is called.
        UserUtilities.UserCRUDOptions options = validateAndBuildUserCRUDOptions(userOptions);
        UserUtilities.createUser(options);
    }
    
    @BrilabexExtensionApiMethod(since = {7, 4})
    @BrilabexServiceDefinition(
            name = "UpdateUserWithOptions",
            description = "Updates a user",
            category="Users"
    )
    public void UpdateUserWithOptions(
            @BrilabexServiceParameter(
                name = "userOptions",
                description = "Update the user for the given user options. The userName in the UserOptions is required.",
                baseType = "INFOTABLE",
                aspects = { "dataShape:UserOptions" }
            ) InfoTable userOptions)
            throws Exception {
        // An update uses the same field mapping as a create. Fields left out of the table reach
        // updateUser as whatever getFieldStringValue returns for them.
        UserUtilities.UserCRUDOptions options = validateAndBuildUserCRUDOptions(userOptions);
        UserUtilities.updateUser(options);
    }

    @BrilabexExtensionApiMethod(since = {7, 4})
    @BrilabexServiceDefinition(
            name = "DeleteUserWithOptions",
            description = "Delete a user",
            category="Users"
    )
    public void DeleteUserWithOptions(
            @BrilabexServiceParameter(
                name = "userOptions",
                description = "Delete the user for the given user options. The userName in the UserOptions is required.",
                baseType = "INFOTABLE",
                aspects = { "dataShape:UserOptions" }
            ) InfoTable userOptions)
            throws Exception {
        // A delete still builds the full options, permissions included, but it needs only the
        // userName to pass validation.
        UserUtilities.UserCRUDOptions options = validateAndBuildUserCRUDOptions(userOptions);
        UserUtilities.deleteUser(options);
    }

    // Create, update and delete all go through this same mapping. Every one of them therefore
    // needs a non-empty table with a userName. Each also reads the password, permission and group
    // fields, even when it has no use for them.
    private UserUtilities.UserCRUDOptions validateAndBuildUserCRUDOptions(InfoTable userOptions) throws Exception {
        String userName = validAndBuildUserName(userOptions);

        UserUtilities.UserCRUDOptions options = new UserUtilities.UserCRUDOptions();
        options.userName = userName;
        options.password = getFieldStringValue(userOptions, "password");
        options.description = getFieldStringValue(userOptions, "description");
        options.homeMashupName = getFieldStringValue(userOptions, "homeMashupName");
        options.mobileMashupName = getFieldStringValue(userOptions, "mobileMashupName");
        // Group names come from the "name" column of the nested "groups" table in userOptions.
        options.groupNames = getFieldStringArrayValue(userOptions, "groups", "name");
        options.designTimePermissions = buildUserDesignTimePermissionCollection(userOptions);
        options.runTimePermissions = buildUserRunTimePermissionCollection(userOptions);
        options.visibilityPermissions = buildUserVisibilityPermissionCollection(userOptions);
        options.projectName = getFieldStringValue(userOptions, "projectName");

        return options;
    }

    // Rejects a null table or a table with zero rows with 406. Only a null userName is refused
    // after that. An empty string passes this check.
    private String validAndBuildUserName(InfoTable userOptions) throws InvalidRequestException {
        if (userOptions == null || userOptions.getLength() == 0) {
            throw new InvalidRequestException("The userOptions InfoTable cannot be null or empty", StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        String userName = getFieldStringValue(userOptions, "userName");
        if (userName == null) {
            throw new InvalidRequestException("Field [userName] must be specified", StatusCode.STATUS_NOT_ACCEPTABLE);
        }
        return userName;
    }

    // Returns an empty collection, never null, when designTimePermissions is absent or is not an
    // InfoTable. A nested table is converted by going through JSON.
    private DesignTimePermissionCollection buildUserDesignTimePermissionCollection(InfoTable userOptions) throws Exception {

        Object object = userOptions.getRowValue("designTimePermissions");
        DesignTimePermissionCollection result = new DesignTimePermissionCollection();
        if(object instanceof InfoTablePrimitive) {
            InfoTable permissionsInfoTable = ((InfoTablePrimitive) object).getValue();
            SerializationOptions options = new SerializationOptions();
            // Default serialization options are used for the JSON handed to
            // DesignTimePermissionCollection.fromJSON.
            JSONObject permissionsJson = permissionsInfoTable.toJSON(options);
            _logger.debug("design time permissionsJson = [{}]", permissionsInfoTable);
            result = DesignTimePermissionCollection.fromJSON(permissionsJson);
        }

        return result;
    }
}
