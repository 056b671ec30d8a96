/*
 * Exposes platform services that create, clone, update and delete model entities, and that change
 * visibility and run-time permissions on many entities at once. Most create and clone services
 * build the new entity in memory and check its name, tags and project. They then put it alone into
 * an ImportedEntityCollection that holds one empty collection per ordered manager, and pass that
 * to processImport, so creation uses the same import path as loaded content. Delete services check
 * that the entity exists, then call the matching manager's deleteEntity. The ...WithOwner services
 * share thread-local owner state, which is set before the wrapped create or clone call and cleared
 * after it.
 */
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
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.datashape.DataShape;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.organizations.OrganizationalUnit;
import com.brilabex.security.permissions.RunTimePermissionCollection;
import com.brilabex.security.permissions.VisibilityPermissionCollection;
import com.brilabex.system.ContextType;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.system.managers.DataTagManager;
import com.brilabex.system.managers.ModelTagManager;
import com.brilabex.vocabularies.DataTagVocabulary;
import com.brilabex.vocabularies.ModelTagVocabulary;
import com.brilabex.vocabularies.Vocabulary;
import java.util.ArrayList;
import java.util.List;
import com.brilabex.common.utils.SerializationOptions.ImportOption;
import com.brilabex.common.utils.SerializationOptions.ModeOption;
import com.brilabex.entities.utils.ThingTemplateUtilities;
import com.brilabex.localization.LocalizationTable;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.managers.LocalizationTableManager;
import com.brilabex.thinggroups.ThingGroup;
import com.brilabex.thinggroups.ThingGroupManager;
import com.brilabex.ux.media.MediaEntity;
import com.brilabex.webservices.context.ThreadLocalContext;
import com.brilabex.entities.utils.EntitySerializationUtilities;
import com.brilabex.platform.common.EntityVersion;
import com.brilabex.platform.common.utils.EntityVersionUtilities;
import com.brilabex.projects.ProjectType;
import com.brilabex.projects.ProjectValidationException;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.security.encryption.SecurityKeys;
import java.util.Iterator;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.filters.AndFilterCollection;
import com.brilabex.types.data.filters.LikeFilter;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.security.permissions.IInstanceVisibilitySecurable;
import com.brilabex.security.permissions.Permission;
import com.brilabex.things.cache.PropertyValueCacheFactory;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.data.queries.Query;
import com.brilabex.types.primitives.structs.VTQ;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import com.brilabex.notificationcontent.NotificationContent;
import com.brilabex.notificationdefinitions.NotificationDefinition;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.security.applicationkeys.NonceKey;
import com.brilabex.security.permissions.IInstanceRunTimeSecurable;
import com.brilabex.system.managers.NonceKeyManager;
import com.brilabex.system.managers.NotificationContentManager;
import com.brilabex.system.managers.NotificationDefinitionManager;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.function.Consumer;
import org.apache.commons.lang.StringUtils;
import com.brilabex.system.managers.StyleDefinitionManager;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.types.TagLink;
import com.brilabex.ux.styles.StyleDefinition;
import com.brilabex.vocabularies.VocabularyTerm;


/**
 * Entity Services
 * Contains common entity management services such as creating and deleting resources.
 */
@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public class EntityServices extends Resource {
    private static final String ALL_RESOURCES = "*";

    // Selects how a bulk permission or visibility change treats the entity's existing collection.
    // Set starts from a new empty collection and adds the given entries, which replaces what the
    // entity had. Add adds the entries to the entity's current collection. Delete removes them
    // from it. updateVisibility and setPermission read this value, and so do the helpers that fill
    // the collections.
    private enum PermissionChange {
        Add,
        Delete,
        Set
    }

    // Static and shared by every instance. It records debug traces while app keys and user
    // permission tables are built. It also records the per-entity errors that bulk permission and
    // visibility updates log instead of throwing, so one bad entity does not stop a bulk run.
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(EntityServices.class);
 
    // Builds the not-found text that loadEntity throws with STATUS_NOT_FOUND. For example, the
    // name Pump1 gives "Entity Not Found : [Pump1]". The name is placed between brackets exactly
    // as passed, with no trimming or escaping.
    private static String buildComposerRegexKeyMessageForEntityNotFound(String entityName) {
        return "Entity Not Found : ["+entityName+']';
    }

    // Looks the key up first, so an unknown name fails with STATUS_NOT_FOUND instead of reaching
    // deleteEntity. Most Delete services below follow the same lookup-then-delete pattern, each
    // passing its own fixed reason text and true to the manager's deleteEntity.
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
        ApplicationKey existingApplicationKey = ApplicationKeyManager.getInstance().getEntity(name);

        if (existingApplicationKey == null) {
            throw new InvalidRequestException("ApplicationKey [" + name + "] does not exist", StatusCode.STATUS_NOT_FOUND);
        }
        ApplicationKeyManager.getInstance().deleteEntity(name, "Deleting ApplicationKey Programmatically",true);
    }
    
    // Legacy overload without client name or expiration date. It forwards null for both, so the
    // key gets no client name and gets the default lifetime that createAppKey computes from the
    // user management subsystem.
    @Deprecated
    public void CreateApplicationKey(
            String name,
            String description,
            String user,
            TagCollection tags,
            String whitelist)
            throws Exception {
        CreateApplicationKey(name, description, user, tags, whitelist, null, null);
    }

    // Legacy overload without a project. It passes null as projectName to the current
    // CreateApplicationKey, which hands it to validateProjectName. Whatever that method returns
    // for null is stored as the key's project.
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
        CreateApplicationKey(name, description, user, tags, null, whitelist, clientName, expirationDate);
    }

    // Public entry point for named application keys. It always passes false for anonymous. Only
    // GetClientApplicationKey creates anonymous keys, by calling createAppKey directly with true.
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
    
    // Builds an ApplicationKey and imports it. The checks run in order: duplicate name
    // (STATUS_NOT_ACCEPTABLE), entity name rules, optional description and tags, project, and then
    // the associated user, which must exist (STATUS_NOT_ACCEPTABLE). The key reaches the import
    // only at the end, so a failed check means processImport is never called for it.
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
        // The anonymous flag is set before any check runs. Only GetClientApplicationKey passes
        // true, for its short-lived per-user keys.
        applicationKey.setAnonymous(anonymous);

        // Make sure we're not already there
        ApplicationKey existingApplicationKey = ApplicationKeyManager.getInstance().getEntity(name);
        if (existingApplicationKey != null) {
            throw new InvalidRequestException("ApplicationKey [" + name + "] already exists", StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        // Name rules are checked after the existence test. A name that is already taken is
        // therefore reported as a duplicate even if it would also fail validation.
        EntityUtilities.validateEntityName(name);

        applicationKey.setName(name);

        if (description != null) {
            applicationKey.setDescription(description);
        }
        // Tags are checked only when the collection is non-empty. validateTags can also remove
        // tags of dynamic vocabularies that have no term from the caller's collection, before that
        // collection is attached to the key.
        if (CollectionUtilities.isNonEmpty(tags)) {
            validateTags(tags);
            applicationKey.setTags(tags);
        }

        // The stored project is whatever validateProjectName returns for the argument, null
        // included, not the raw projectName.
        applicationKey.setProjectName(applicationKey.validateProjectName(projectName));

        // User must exist
        User existingUser = UserManager.getInstance().getEntity(user);
        // The user is checked after tags and project. A request with both a bad tag and an unknown
        // user reports the tag problem first.
        if (existingUser == null) {
            throw new InvalidRequestException("User [" + user + "] does not exist", StatusCode.STATUS_NOT_ACCEPTABLE);
        }
        // Only the user name is stored on the key, as a reference. The User object found above is
        // used only to confirm that the user exists.
        applicationKey.setUserNameReference(user);

        // A null whitelist or clientName leaves that setting at whatever a new ApplicationKey
        // starts with.
        if (whitelist != null) {
            applicationKey.setIPWhitelist(whitelist);
        }
        
        if(clientName != null) {
        	applicationKey.setClientName(clientName);
        }

        // Compute expiration date
        if (expirationDate == null) {
            // Default expiry is the subsystem lifetime multiplied by 1000 to get milliseconds,
            // added to the current time. For example, a lifetime of 3600 gives now plus 3,600,000
            // ms, one hour later. The long literal 1000L keeps the multiplication in long
            // arithmetic, so large lifetimes do not wrap around.
            long appKeyLifetimeInMilliseconds =
                    UserManagementSubsystem.getSubsystemInstance().getAppKeyLifeTime() * 1000L;
            long expirationDateInMilliseconds = System.currentTimeMillis() + appKeyLifetimeInMilliseconds;
            expirationDate = new DateTime(expirationDateInMilliseconds);
        }
        // A caller-supplied expiration date is stored as given, with no comparison against the
        // current time.
        applicationKey.setExpirationDate(expirationDate);

        // Build an empty collection for every managed entity type
        ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
        // Every ordered manager gets an empty collection of its own type, so every collection type
        // is present in the import. Only the ApplicationKeys collection receives an entry.
        for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
            RootEntityCollection entityCollection = new RootEntityCollection(manager.getCollectionType());
            importedEntityCollections.put(manager.getCollectionType(), entityCollection);
        }
        // Alter our imported entities info so they only contain the applicationKey we created
        RootEntityCollection updatedEntityCollection =
                importedEntityCollections.get(BrilabexRelationshipTypes.ApplicationKeys);
        // The key is put in under its own name, which is the name checked for duplicates above.
        updatedEntityCollection.put(applicationKey.getName(), applicationKey);
        
        // The reason text is recorded through the SerializationOptions that processImport builds.
        processImport(importedEntityCollections, "Created Programmatically");
    }
 
    // The single import step shared by most create and clone services and by the shape changes.
    // The options activate new entities, include subsystems, overwrite property values, and set
    // IMPORT and PROGRAMMATIC modes. A new ImportProcessor is created for each call, and any
    // exception it throws propagates unchanged to the calling service.
    private static void processImport(ImportedEntityCollection importedEntityCollections, String reason) throws Exception {

        SerializationOptions importOptions = new SerializationOptions(reason,
                SerializationOptions.ImportOption.ACTIVATE_NEW_ENTITIES, SerializationOptions.ImportOption.INCLUDE_SUBSYSTEMS,
                SerializationOptions.ImportOption.OVERWRITE_PROPERTY_VALUES, SerializationOptions.ModeOption.IMPORT,
                SerializationOptions.ModeOption.PROGRAMMATIC);

        ImportProcessor importer = new ImportProcessor();
        importer.processImport(importedEntityCollections, importOptions);
    }

    // Same check-then-delete sequence as DeleteApplicationKey. An unknown user name fails with
    // STATUS_NOT_FOUND before UserManager.deleteEntity is called.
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
        User existingUser = UserManager.getInstance().getEntity(name);

        if (existingUser == null) {
            throw new InvalidRequestException("User [" + name + "] does not exist", StatusCode.STATUS_NOT_FOUND);
        }
        UserManager.getInstance().deleteEntity(name, "Deleting User Programmatically", true);
    }     

    // Deletes a network by name after confirming through NetworkManager that it exists. An unknown
    // name gives STATUS_NOT_FOUND.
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

    // Decides existence with EntityUtilities.exists and the MediaEntity type instead of a manager
    // lookup, then deletes through MediaEntityManager.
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
        if (!EntityUtilities.exists(name, BrilabexRelationshipTypes.MediaEntity)) {
            throw new InvalidRequestException("Media entity [" + name + "] does not exist", StatusCode.STATUS_NOT_FOUND);
        }
        
        MediaEntityManager.getInstance().deleteEntity(name, "Deleting Media Entity Programmatically", true);
    }    

    // Deletes an organization after an existence check. An unknown name gives STATUS_NOT_FOUND.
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

    // Deletes a group after an existence check against GroupManager.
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
    
    // Finds the thing through ThingUtilities.findThing rather than ThingManager.getEntity, then
    // deletes it through ThingManager. CreateThing also calls this method to clean up after a
    // failed creation; there, a not-found exception from here is caught and only logged.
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
        Thing existingThing = ThingUtilities.findThing(name);

        if (existingThing == null) {
            throw new InvalidRequestException("Thing [" + name + "] does not exist", StatusCode.STATUS_NOT_FOUND);
        }
        ThingManager.getInstance().deleteEntity(name, "Deleting Thing Programmatically", true);
    }   
    
    // Deletes a thing template after an existence check. An unknown name gives STATUS_NOT_FOUND.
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
    
    // Deletes a thing shape after an existence check against ThingShapeManager.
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

    // Deletes a project after an existence check against ProjectManager.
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

    
    // Legacy overload that forwards a null projectName to the current CreateUser.
    @Deprecated
    @BrilabexExtensionApiMethod(since = {6,6}, deprecatedSince = {9,1})
    public void CreateUser(
            String name,
            String description,
            TagCollection tags,
            String password)
            throws Exception {
        CreateUser(name, description, tags, null, password);
    }
    // Checks tags here, then copies the arguments into a UserCRUDOptions. Duplicate checks, name
    // rules and password handling are left to UserUtilities.createUser; this method does not look
    // the user up itself.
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
        if (CollectionUtilities.isNonEmpty(tags)) {
            validateTags(tags);
        }

        // Only name, description, tags, password and project are filled in. Mashups, groups and
        // permissions stay at whatever a new UserCRUDOptions holds.
        UserUtilities.UserCRUDOptions options = new UserUtilities.UserCRUDOptions();
        options.userName = name;
        options.description = description;
        options.tags = tags;
        options.password = password;
        options.projectName = projectName;
        
        UserUtilities.createUser(options);
    }
    
    // Copies the source user under a new name with a new password. Group memberships are not
    // copied; CloneUserWithGroups adds them.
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
    	internalCloneUser(sourceUserName, name, description, tags, password);
    }
    
    // Runs the clone first, so the new user exists when cloneGroupMemberships looks it up by name.
    // Swapping the two calls would make that lookup find no target user.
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
    	internalCloneUser(sourceUserName, name, description, tags, password);
    	// Memberships are copied only after the clone's import has returned. A failure in the
    	// clone therefore stops the call before any group changes.
    	cloneGroupMemberships(sourceUserName, name);
    }

    // Every value comes from the first row of the userOptions table, built by
    // validateAndBuildUserCRUDOptions. Creation itself is done by UserUtilities.createUser.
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
        UserUtilities.UserCRUDOptions options = validateAndBuildUserCRUDOptions(userOptions);
        UserUtilities.createUser(options);
    }
    
    // Uses the same options builder as creation. Fields missing from the table arrive as null
    // strings, empty group arrays and empty permission collections, and UserUtilities.updateUser
    // decides how each is applied to the existing user.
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
        UserUtilities.UserCRUDOptions options = validateAndBuildUserCRUDOptions(userOptions);
        UserUtilities.updateUser(options);
    }

    // Only userName identifies the user, but the full options object is still built first. A
    // nested permissions table that fails to parse therefore fails the call before deleteUser
    // runs.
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
        UserUtilities.UserCRUDOptions options = validateAndBuildUserCRUDOptions(userOptions);
        UserUtilities.deleteUser(options);
    }

    // Builds UserCRUDOptions from a UserOptions InfoTable. The user name is read first, which also
    // rejects a null or empty table. Every other field is optional and read from the first row
    // only. Nested tables in the row supply group names and the three permission collections.
    private UserUtilities.UserCRUDOptions validateAndBuildUserCRUDOptions(InfoTable userOptions) throws Exception {
        String userName = validAndBuildUserName(userOptions);

        UserUtilities.UserCRUDOptions options = new UserUtilities.UserCRUDOptions();
        options.userName = userName;
        options.password = getFieldStringValue(userOptions, "password");
        options.description = getFieldStringValue(userOptions, "description");
        options.homeMashupName = getFieldStringValue(userOptions, "homeMashupName");
        options.mobileMashupName = getFieldStringValue(userOptions, "mobileMashupName");
        options.groupNames = getFieldStringArrayValue(userOptions, "groups", "name");
        // None of the three permission collections is ever null here, because each builder returns
        // an empty collection when its column holds no InfoTable.
        options.designTimePermissions = buildUserDesignTimePermissionCollection(userOptions);
        options.runTimePermissions = buildUserRunTimePermissionCollection(userOptions);
        options.visibilityPermissions = buildUserVisibilityPermissionCollection(userOptions);
        options.projectName = getFieldStringValue(userOptions, "projectName");

        return options;
    }

    // Two failures, both STATUS_NOT_ACCEPTABLE: a null or zero-row table, and a first row whose
    // userName is null. An empty-string userName passes this check.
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

    // Reads the designTimePermissions cell of the first row. When it holds an InfoTablePrimitive,
    // the nested table is turned into JSON and parsed with
    // DesignTimePermissionCollection.fromJSON. Any other value, null included, leaves the empty
    // collection created below.
    private DesignTimePermissionCollection buildUserDesignTimePermissionCollection(InfoTable userOptions) throws Exception {

        Object object = userOptions.getRowValue("designTimePermissions");
        DesignTimePermissionCollection result = new DesignTimePermissionCollection();
        if(object instanceof InfoTablePrimitive) {
            InfoTable permissionsInfoTable = ((InfoTablePrimitive) object).getValue();
            SerializationOptions options = new SerializationOptions();
            JSONObject permissionsJson = permissionsInfoTable.toJSON(options);
            _logger.debug("design time permissionsJson = [{}]", permissionsInfoTable);
            result = DesignTimePermissionCollection.fromJSON(permissionsJson);
        }

        return result;
    }

    // Same conversion as the design-time builder, applied to the runTimePermissions cell and
    // parsed with RunTimePermissionCollection.fromJSON. A missing or non-table cell gives an empty
    // collection.
    private RunTimePermissionCollection buildUserRunTimePermissionCollection(InfoTable userOptions) throws Exception {
        Object object = userOptions.getRowValue("runTimePermissions");
        RunTimePermissionCollection result = new RunTimePermissionCollection();
        if (object instanceof InfoTablePrimitive) {
            InfoTable permissionsInfoTable = ((InfoTablePrimitive)object).getValue();
            SerializationOptions options = new SerializationOptions(new SerializationOption[0]);
            JSONObject permissionsJson = permissionsInfoTable.toJSON(options);
            _logger.debug("run time permissionsJson = [{}]", permissionsInfoTable);
            result = RunTimePermissionCollection.fromJSON(permissionsJson);
        }
        return result;
    }

    // Same conversion again, for the visibilityPermissions cell with
    // VisibilityPermissionCollection.fromJSON. A parse failure propagates to the service that
    // asked for the options.
    private VisibilityPermissionCollection buildUserVisibilityPermissionCollection(InfoTable userOptions) throws Exception {
        Object object = userOptions.getRowValue("visibilityPermissions");
        VisibilityPermissionCollection result = new VisibilityPermissionCollection();
        if (object instanceof InfoTablePrimitive) {
            InfoTable permissionsInfoTable = ((InfoTablePrimitive)object).getValue();
            SerializationOptions options = new SerializationOptions(new SerializationOption[0]);
            JSONObject permissionsJson = permissionsInfoTable.toJSON(options);
            _logger.debug("visibility permissionsJson = [{}]", permissionsInfoTable);
            result = VisibilityPermissionCollection.fromJSON(permissionsJson);
        }
        return result;
    }

    // Returns null for a null table or a table with fewer than one row. Otherwise it returns
    // whatever getStringValue gives for the field on the first row; later rows are never read.
    private String getFieldStringValue(InfoTable userOptions, String fieldName) {
        if (userOptions == null || userOptions.getLength().intValue() < 1) {
            return null;
        }
        return userOptions.getFirstRow().getStringValue(fieldName);
    }

    // Collects subFieldName values from every row of a nested InfoTable stored in fieldName,
    // skipping rows where that value is null. For example, nested rows {name:A}, {name:null},
    // {name:B} give [A, B]. A missing, non-table or empty nested value gives an empty array rather
    // than null.
    private String[] getFieldStringArrayValue(InfoTable userOptions, String fieldName, String subFieldName) {
        Object object = userOptions.getRowValue(fieldName);
        if (object instanceof InfoTablePrimitive) {
            InfoTable infoTable = ((InfoTablePrimitive)object).getValue();
            if (infoTable != null && infoTable.getLength().intValue() > 0) {
                final List<String> list = new ArrayList<>();
                // A row's value is read twice, once for the null test and once when it is added,
                // and rows keep their table order.
                infoTable.getRows().stream().filter(r -> r.getStringValue(subFieldName) != null).forEach(r -> list.add(r.getStringValue(subFieldName)));
                return list.toArray(new String[list.size()]);
            }
            return new String[0];
        }
        return new String[0];
    }

    // Legacy overload that forwards a null projectName to the current CreateGroup.
    @Deprecated
    @BrilabexExtensionApiMethod(since = {6, 6}, deprecatedSince = {9, 1})
    public void CreateGroup(String name, String description, TagCollection tags) throws Exception {
        this.CreateGroup(name, description, tags, null);
    }

    // Creates a group through the import path.
    @BrilabexExtensionApiMethod(since = {9, 1})
    @BrilabexServiceDefinition(name = "CreateGroup", description = "Create a new group", category = "Groups")
    public void CreateGroup(
            @BrilabexServiceParameter(name = "name", description = "New group name", baseType = "STRING") 
                    String name,
            @BrilabexServiceParameter(name = "description", description = "New group description", baseType = "STRING") 
                    String description,
            @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = { "tagType:ModelTags" }) 
                    TagCollection tags,
            @BrilabexServiceParameter(name = "projectName", description = "Name of the Project to add this entity to", baseType = "PROJECTNAME") 
                    String projectName) throws Exception {
        Group existingGroup = GroupManager.getInstance().getEntity(name);
        if (existingGroup != null) {
            throw new InvalidRequestException("Group [" + name + "] already exists",
                                              RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        // Unlike most creators in this class, the name is checked with the Group relationship
        // type, so group-specific name rules apply. The duplicate check above runs first.
        EntityUtilities.validateEntityName(name, RelationshipTypes.BrilabexRelationshipTypes.Group);
        Group group = new Group();
        group.setName(name);
        // The group is initialized right after naming. Description, tags and project are applied
        // to the initialized entity afterwards.
        group.initializeEntity(ContextType.NONE);
        // A null description is stored as an empty string, as in most creators here.
        if (description == null) {
            description = "";
        }
        group.setDescription(description);
        if (CollectionUtilities.isNonEmpty(tags)) {
            this.validateTags(tags);
            group.setTags(tags);
        }
        group.setProjectName(group.validateProjectName(projectName));

        ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
        for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
            RootEntityCollection entityCollection = new RootEntityCollection(manager.getCollectionType());
            importedEntityCollections.put(manager.getCollectionType(), entityCollection);
        }
        RootEntityCollection updatedEntityCollection = importedEntityCollections.get(RelationshipTypes.BrilabexRelationshipTypes.Groups);
        updatedEntityCollection.put(group.getName(), group);
        processImport(importedEntityCollections, "Created Programmatically");
    }

    // Legacy overload that forwards a null projectName to the current CreateDataShape.
    @BrilabexExtensionApiMethod(since = {6, 6}, deprecatedSince = {9, 1})
    @Deprecated
    public void CreateDataShape(String name, String description, TagCollection tags, InfoTable fields) throws Exception {
        this.CreateDataShape(name, description, tags, null, fields);
    }

    // Creates a data shape, optionally with the field definitions taken from an InfoTable.
    @BrilabexExtensionApiMethod(since = {9, 1})
    @BrilabexServiceDefinition(name = "CreateDataShape", description = "Create a new data shape", category = "DataShapes")
    public void CreateDataShape(
            @BrilabexServiceParameter(name = "name", description = "New data shape name", baseType = "STRING") 
                    String name,
            @BrilabexServiceParameter(name = "description", description = "New data shape description", baseType = "STRING") 
                    String description,
            @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = { "tagType:ModelTags" }) 
                    TagCollection tags,
            @BrilabexServiceParameter(name = "projectName", description = "Name of the Project to add this entity to", baseType = "PROJECTNAME") 
                    String projectName,
            @BrilabexServiceParameter(name = "fields", description = "Info table with field definitions", baseType = "INFOTABLE") 
                    InfoTable fields) throws Exception {
        // A null or empty name fails with STATUS_NOT_ACCEPTABLE before the duplicate lookup, so
        // getEntity is never called with an empty name.
        if (StringUtilities.isNullOrEmpty(name)) {
            throw new InvalidRequestException("Invalid name", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
        DataShape existingDataShape = DataShapeManager.getInstance().getEntity(name);
        if (existingDataShape != null) {
            throw new InvalidRequestException("Data Shape [" + name + "] already exists",
                                              RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
        EntityUtilities.validateEntityName(name);
        if (description == null) {
            description = "";
        }

        DataShape dataShape = new DataShape();
        dataShape.setName(name);
        dataShape.setDescription(description);
        if (CollectionUtilities.isNonEmpty(tags)) {
            this.validateTags(tags);
            dataShape.setTags(tags);
        }
        dataShape.setProjectName(dataShape.validateProjectName(projectName));
        // The definitions come from fields.getDataShape(), not from the table's rows. The rows of
        // the argument are ignored. When fields is null, no definitions are set on the new shape.
        if (fields != null) {
            dataShape.setFields((FieldDefinitionCollection) fields.getDataShape().getFields().clone());
        }
        // Initialized after the fields are set, unlike groups and vocabularies, which are
        // initialized right after naming.
        dataShape.initializeEntity(ContextType.NONE);

        ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
        for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
            RootEntityCollection entityCollection = new RootEntityCollection(manager.getCollectionType());
            importedEntityCollections.put(manager.getCollectionType(), entityCollection);
        }
        RootEntityCollection updatedEntityCollection = importedEntityCollections.get(RelationshipTypes.BrilabexRelationshipTypes.DataShapes);
        updatedEntityCollection.put(dataShape.getName(), dataShape);
        processImport(importedEntityCollections, "Created Programmatically");
    }

    // Legacy overload that forwards a null projectName to the current CreateDataTagVocabulary.
    @BrilabexExtensionApiMethod(since = {6, 6}, deprecatedSince = {9, 1})
    @Deprecated
    public void CreateDataTagVocabulary(String name, String description, TagCollection tags, Boolean dynamic)
            throws Exception {
        this.CreateDataTagVocabulary(name, description, tags, null, dynamic);
    }

    // Creates a data tag vocabulary, registered in the DataTags collection and looked up through
    // DataTagManager.
    @BrilabexExtensionApiMethod(since = {9, 1})
    @BrilabexServiceDefinition(name = "CreateDataTagVocabulary", description = "Create a new data tag vocabulary", category = "DataTags")
    public void CreateDataTagVocabulary(
            @BrilabexServiceParameter(name = "name", description = "New vocabulary name", baseType = "STRING") 
                    String name,
            @BrilabexServiceParameter(name = "description", description = "New vocabulary description", baseType = "STRING") 
                    String description,
            @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = { "tagType:ModelTags" }) 
                    TagCollection tags,
            @BrilabexServiceParameter(name = "projectName", description = "Name of the Project to add this entity to", baseType = "PROJECTNAME") 
                    String projectName,
            @BrilabexServiceParameter(name = "dynamic", description = "Make the vocabulary dynamic", baseType = "BOOLEAN") 
                    Boolean dynamic) throws Exception {
        if (StringUtilities.isNullOrEmpty(name)) {
            throw new InvalidRequestException("Invalid name", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
        Vocabulary existingVocabulary = DataTagManager.getInstance().getEntity(name);
        if (existingVocabulary != null) {
            throw new InvalidRequestException("Data Tag Vocabulary [" + name + "] already exists",
                                              RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
        EntityUtilities.validateEntityName(name);

        DataTagVocabulary vocabulary = new DataTagVocabulary();
        vocabulary.setName(name);
        vocabulary.initializeEntity(ContextType.NONE);
        if (description == null) {
            description = "";
        }
        vocabulary.setDescription(description);
        if (CollectionUtilities.isNonEmpty(tags)) {
            vocabulary.setTags(tags);
        }
        vocabulary.setProjectName(vocabulary.validateProjectName(projectName));
        // A null dynamic flag defaults to true. Only an explicit false creates a non-dynamic
        // vocabulary.
        if (dynamic == null) {
            dynamic = true;
        }
        vocabulary.setDynamic(dynamic);

        ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
        for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
            RootEntityCollection entityCollection = new RootEntityCollection(manager.getCollectionType());
            importedEntityCollections.put(manager.getCollectionType(), entityCollection);
        }
        RootEntityCollection updatedEntityCollection = importedEntityCollections.get(RelationshipTypes.BrilabexRelationshipTypes.DataTags);
        updatedEntityCollection.put(vocabulary.getName(), vocabulary);
        processImport(importedEntityCollections, "Created Programmatically");
    }

    // Legacy overload that forwards a null projectName to the current CreateModelTagVocabulary.
    @BrilabexExtensionApiMethod(since = {6, 6}, deprecatedSince = {9, 1})
    @Deprecated
    public void CreateModelTagVocabulary(String name, String description, TagCollection tags, Boolean dynamic)
            throws Exception {
        this.CreateModelTagVocabulary(name, description, tags, null, dynamic);
    }

    // Mirrors CreateDataTagVocabulary for the ModelTags collection. Vocabularies created here are
    // the ones validateTags looks up through ModelTagManager when other services check their tags.
    @BrilabexExtensionApiMethod(since = {9, 1})
    @BrilabexServiceDefinition(name = "CreateModelTagVocabulary", description = "Create a new model tag vocabulary", category = "ModelTags")
    public void CreateModelTagVocabulary(
            @BrilabexServiceParameter(name = "name", description = "New vocabulary name", baseType = "STRING") 
                    String name,
            @BrilabexServiceParameter(name = "description", description = "New vocabulary description", baseType = "STRING") 
                    String description,
            @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = { "tagType:ModelTags" }) 
                    TagCollection tags,
            @BrilabexServiceParameter(name = "projectName", description = "Name of the Project to add this entity to", baseType = "PROJECTNAME") 
                    String projectName,
            @BrilabexServiceParameter(name = "dynamic", description = "Make the vocabulary dynamic", baseType = "BOOLEAN") 
                    Boolean dynamic) throws Exception {
        if (StringUtilities.isNullOrEmpty(name)) {
            throw new InvalidRequestException("Invalid name", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
        Vocabulary existingVocabulary = ModelTagManager.getInstance().getEntity(name);
        if (existingVocabulary != null) {
            throw new InvalidRequestException("Model Tag Vocabulary [" + name + "] already exists",
                                              RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
        EntityUtilities.validateEntityName(name);

        ModelTagVocabulary vocabulary = new ModelTagVocabulary();
        vocabulary.setName(name);
        vocabulary.initializeEntity(ContextType.NONE);
        if (description == null) {
            description = "";
        }
        vocabulary.setDescription(description);
        if (CollectionUtilities.isNonEmpty(tags)) {
            vocabulary.setTags(tags);
        }
        vocabulary.setProjectName(vocabulary.validateProjectName(projectName));
        // As with data tag vocabularies, a null dynamic flag becomes true. In validateTags, a
        // dynamic vocabulary accepts terms that do not yet exist.
        if (dynamic == null) {
            dynamic = true;
        }
        vocabulary.setDynamic(dynamic);

        ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
        for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
            RootEntityCollection entityCollection = new RootEntityCollection(manager.getCollectionType());
            importedEntityCollections.put(manager.getCollectionType(), entityCollection);
        }
        RootEntityCollection updatedEntityCollection = importedEntityCollections.get(RelationshipTypes.BrilabexRelationshipTypes.ModelTags);
        updatedEntityCollection.put(vocabulary.getName(), vocabulary);
        processImport(importedEntityCollections, "Created Programmatically");
    }

    // Legacy overload that forwards a null projectName to the current CreateNetwork.
    @BrilabexExtensionApiMethod(since = {6, 6}, deprecatedSince = {9, 1})
    @Deprecated
    public void CreateNetwork(String name, String description, TagCollection tags, InfoTable connections)
            throws Exception {
        this.CreateNetwork(name, description, tags, null, connections);
    }

    // Creates a network and then, if given, applies its connections.
    @BrilabexExtensionApiMethod(since = {9, 1})
    @BrilabexServiceDefinition(name = "CreateNetwork", description = "Create a new network", category = "Networks")
    public void CreateNetwork(
            @BrilabexServiceParameter(name = "name", description = "New network name", baseType = "STRING") 
                    String name,
            @BrilabexServiceParameter(name = "description", description = "New network description", baseType = "STRING") 
                    String description,
            @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = { "tagType:ModelTags" }) 
                    TagCollection tags,
            @BrilabexServiceParameter(name = "projectName", description = "Name of the Project to add this entity to", baseType = "PROJECTNAME") 
                    String projectName,
            @BrilabexServiceParameter(name = "connections", description = "Connections", baseType = "INFOTABLE", aspects = { "dataShape:NetworkConnection" }) 
                    InfoTable connections) throws Exception {
        Network existingNetwork = NetworkManager.getInstance().getEntity(name);
        if (existingNetwork != null) {
            throw new InvalidRequestException("Network [" + name + "] already exists",
                                              RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
        EntityUtilities.validateEntityName(name);

        Network network = new Network();
        network.setName(name);
        network.initializeEntity(ContextType.NONE);
        if (description == null) {
            description = "";
        }
        network.setDescription(description);
        if (CollectionUtilities.isNonEmpty(tags)) {
            this.validateTags(tags);
            network.setTags(tags);
        }
        network.setProjectName(network.validateProjectName(projectName));

        ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
        for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
            RootEntityCollection entityCollection = new RootEntityCollection(manager.getCollectionType());
            importedEntityCollections.put(manager.getCollectionType(), entityCollection);
        }
        RootEntityCollection updatedEntityCollection = importedEntityCollections.get(RelationshipTypes.BrilabexRelationshipTypes.Networks);
        updatedEntityCollection.put(network.getName(), network);
        // The network is imported first. Connections are applied after the import by calling
        // SetConnections on the Network object that was handed to the import.
        processImport(importedEntityCollections, "Created Programmatically");

        // If setting connections fails, the new network is deleted by name and the original
        // exception is rethrown. An error from that delete is swallowed so it does not replace the
        // original cause. A null connections table skips this step and leaves the network without
        // connections.
        if (connections != null) {
            try {
                network.SetConnections(connections);
            } catch (Exception ex) {
                try {
                    NetworkManager.getInstance().deleteEntity(network.getName(), "Deleting network on failed connections", true);
                } catch (Exception e2) {
                    // do nothing
                }
                throw ex;
            }
        }
    }

    // Legacy overload that forwards a null projectName to the current CreateOrganization.
    @BrilabexExtensionApiMethod(since = {6, 6}, deprecatedSince = {9, 1})
    @Deprecated
    public void CreateOrganization(String name, String description, TagCollection tags, String topOUName,
                                                    String topOUDescription) throws Exception {
        this.CreateOrganization(name, description, tags, null, topOUName, topOUDescription);
    }

    // Creates an organization together with its top organizational unit.
    @BrilabexExtensionApiMethod(since = {9, 1})
    @BrilabexServiceDefinition(name = "CreateOrganization", description = "Create a new organization", category = "Organizations")
    public void CreateOrganization(
            @BrilabexServiceParameter(name = "name", description = "New organization name", baseType = "STRING") 
                    String name,
            @BrilabexServiceParameter(name = "description", description = "New organization description", baseType = "STRING") 
                    String description,
            @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = { "tagType:ModelTags" }) 
                    TagCollection tags,
            @BrilabexServiceParameter(name = "projectName", description = "Name of the Project to add this entity to", baseType = "PROJECTNAME") 
                    String projectName,
            @BrilabexServiceParameter(name = "topOUName", description = "Top level organizational unit in the Organization", baseType = "STRING") 
                    String topOUName,
            @BrilabexServiceParameter(name = "topOUDescription", description = "Description for the top level organizational unit", baseType = "STRING") 
                    String topOUDescription) throws Exception {
        Organization existingOrg = OrganizationManager.getInstance().getEntity(name);
        if (existingOrg != null) {
            throw new InvalidRequestException("Organization [" + name + "] already exists",
                                              RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
        // Both the organization name and the top unit name must pass entity name rules, checked
        // after the duplicate lookup.
        EntityUtilities.validateEntityName(name);
        EntityUtilities.validateEntityName(topOUName);
        // The unit is built and attached as the root before the organization is named and
        // initialized. A null unit description becomes an empty string.
        OrganizationalUnit ouNew = new OrganizationalUnit();
        ouNew.setName(topOUName);
        if (topOUDescription == null) {
            topOUDescription = "";
        }
        ouNew.setDescription(topOUDescription);

        Organization org = new Organization();
        org.setRootOrgUnit(ouNew);
        org.setName(name);
        org.initializeEntity(ContextType.NONE);
        if (description == null) {
            description = "";
        }
        org.setDescription(description);
        if (CollectionUtilities.isNonEmpty(tags)) {
            this.validateTags(tags);
            org.setTags(tags);
        }
        org.setProjectName(org.validateProjectName(projectName));

        ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
        for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
            RootEntityCollection entityCollection = new RootEntityCollection(manager.getCollectionType());
            importedEntityCollections.put(manager.getCollectionType(), entityCollection);
        }
        RootEntityCollection updatedEntityCollection = importedEntityCollections.get(RelationshipTypes.BrilabexRelationshipTypes.Organizations);
        updatedEntityCollection.put(org.getName(), org);
        processImport(importedEntityCollections, "Created Programmatically");
    }

    // Legacy overload that forwards a null projectName to the current CreateLocalizationTable.
    @BrilabexExtensionApiMethod(since = {6, 6}, deprecatedSince = {9, 1})
    @Deprecated
    public void CreateLocalizationTable(String name, String description, TagCollection tags) throws Exception {
        this.CreateLocalizationTable(name, description, tags, null);
    }
	
	/*
    /*
    / LocalizationTables
    /
    */

    @BrilabexExtensionApiMethod(since={9, 1})
	@BrilabexServiceDefinition(name = "CreateLocalizationTable", description = "Create a new localization table", category = "LocalizationTables")
	public void CreateLocalizationTable(@BrilabexServiceParameter(name = "name", description = "New localization table name, i.e. language", baseType = "STRING") String name,
			                            @BrilabexServiceParameter(name = "description", description = "New localization table description", baseType = "STRING") String description,
			                            @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection tags,
			                            @BrilabexServiceParameter(name = "projectName", description = "Name of the Project to add this entity to", baseType = "PROJECTNAME") String projectName) throws Exception
	{
		// The duplicate lookup runs first, then name rules, description, tags and project, then
		// the same single-entry import as the other creators. A null description becomes an empty
		// string.
		LocalizationTable existingTable = LocalizationTableManager.getInstance().getEntity(name);
		
		if(existingTable != null)
		{
			throw new InvalidRequestException("Localization table [" + name + "] already exists", StatusCode.STATUS_NOT_ACCEPTABLE);
		}
		
		EntityUtilities.validateEntityName(name);
		
		LocalizationTable localizationTable = new LocalizationTable();
		localizationTable.setName(name);
		localizationTable.initializeEntity(ContextType.NONE);
		
		if (description == null)
		{
			description = "";
		}
		localizationTable.setDescription(description);
		
		if (CollectionUtilities.isNonEmpty(tags)) {
			// ensure that the tags are valid
			validateTags(tags);
			localizationTable.setTags(tags);
		}
		
		localizationTable.setProjectName(localizationTable.validateProjectName(projectName));
		
		// Create a new import collection we can pass to the entities for safe import
		ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
		
		// Scan all of the managers and attach an entity list for each one
		for(BaseManager manager: BrilaBexEntityManager.getInstance().getOrderedManagers()) {			
			// Create a temporary collection for the entities to be imported
			RootEntityCollection entityCollection;
			entityCollection = new RootEntityCollection(manager.getCollectionType());
			
			importedEntityCollections.put(manager.getCollectionType(), entityCollection);
		}
		
		RootEntityCollection updatedEntityCollection = importedEntityCollections.get(RelationshipTypes.BrilabexRelationshipTypes.LocalizationTables);
		updatedEntityCollection.put(localizationTable.getName(), localizationTable);
		
		processImport(importedEntityCollections, "Created Programmatically");
	}
	
	// Creates the table if no localization table has the locale name, or updates it otherwise. A
	// found table is changed in place and re-imported. Both paths go through processImport, whose
	// options include OVERWRITE_PROPERTY_VALUES.
	@BrilabexExtensionApiMethod(since={7, 4})
	@BrilabexServiceDefinition(name = "SetLocalizationTableNames", description = "Update or create a localization table with native and common name", category = "LocalizationTables")
	public void SetLocalizationTableNames(@BrilabexServiceParameter(name = "locale", description = "Localization table name or language", baseType = "STRING") String locale,
			                              @BrilabexServiceParameter(name = "nativeName", description = "Localization table native name or native language", baseType = "STRING") String nativeName,
			                              @BrilabexServiceParameter(name = "commonName", description = "Localization table common name or common language", baseType = "STRING") String commonName,
			                              @BrilabexServiceParameter(name = "description", description = "Localization table description", baseType = "STRING") String description,
			                              @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection tags) throws Exception
	{
		// nativeName must pass the same entity name rules as locale, so both are checked before
		// any lookup.
		EntityUtilities.validateEntityName(locale);
		EntityUtilities.validateEntityName(nativeName);
		
		LocalizationTable localizationTable = LocalizationTableManager.getInstance().getEntity(locale);
		
		if(localizationTable == null)
		{
			localizationTable = new LocalizationTable();
			localizationTable.setName(locale);
			localizationTable.initializeEntity(ContextType.NONE);
		}
		else
		{
			// A found table was looked up by locale, so setting the name assigns the value it
			// already has.
			localizationTable.setName(locale);
		}
		
		localizationTable.setNativeLanguage(nativeName);
		// A null commonName or description is stored as an empty string, so an update with nulls
		// clears the previous values rather than keeping them.
		if (commonName == null)
		{
			commonName = "";
		}
		localizationTable.setCommonLanguage(commonName);
		
		if (description == null)
		{
			description = "";
		}
		localizationTable.setDescription(description);
		
		// Tags are applied only when non-empty. An update with null or empty tags keeps the
		// table's current tags.
		if (CollectionUtilities.isNonEmpty(tags))
		{
			localizationTable.setTags(tags);
		}
		
		// Create a new import collection we can pass to the entities for safe import
		ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
		
		// Scan all of the managers and attach an entity list for each one
		for(BaseManager manager: BrilaBexEntityManager.getInstance().getOrderedManagers()) {			
			// Create a temporary collection for the entities to be imported
			RootEntityCollection entityCollection;
			entityCollection = new RootEntityCollection(manager.getCollectionType());
			
			importedEntityCollections.put(manager.getCollectionType(), entityCollection);
		}
		
		RootEntityCollection updatedEntityCollection = importedEntityCollections.get(RelationshipTypes.BrilabexRelationshipTypes.LocalizationTables);
		updatedEntityCollection.put(localizationTable.getName(), localizationTable);
		
		processImport(importedEntityCollections, "Created Programmatically");
	}
	
	/*
    /*
    / MediaEntities
    /
    */
	
	@BrilabexExtensionApiMethod(since={6, 6}, deprecatedSince = {9, 1})
	@Deprecated
	public void CreateMediaEntity(String name, String description, TagCollection tags, byte[] content) throws Exception
	{
		// Legacy overload that forwards a null projectName to the current CreateMediaEntity.
		CreateMediaEntity(name, description, tags, null, content);
	}
	
	// Creates a media entity from raw bytes.
	@BrilabexExtensionApiMethod(since={9, 1})
	@BrilabexServiceDefinition(name = "CreateMediaEntity", description = "Create a new media entity", category = "Media")
	public void CreateMediaEntity(@BrilabexServiceParameter(name = "name", description = "New media name", baseType = "STRING") String name,
			                      @BrilabexServiceParameter(name = "description", description = "New media description", baseType = "STRING") String description,
			                      @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection tags,
			                      @BrilabexServiceParameter(name = "projectName", description = "Name of the Project to add this entity to", baseType = "PROJECTNAME") String projectName,
			                      @BrilabexServiceParameter(name = "content", description = "Media content", baseType = "IMAGE") byte[] content) throws Exception
	{		
	    // getEntityDirect finds an existing entity even when the caller cannot see it.
	    MediaEntity entity = MediaEntityManager.getInstance().getEntityDirect(name);
	    
	    if (entity != null)
	    {
	    	// If the caller cannot see the existing entity, the error names neither the entity nor
	    	// says it exists. A visible duplicate gets the usual already-exists message.
	    	if (!EntityUtilities.isVisible(name, RelationshipTypes.BrilabexRelationshipTypes.MediaEntity))
	    	{
	    		throw new InvalidRequestException("Could not create media entity", StatusCode.STATUS_NOT_ACCEPTABLE);
	    	}
	    	
	    	throw new InvalidRequestException("Media entity [" + name + "] already exists", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
	    }
		
		EntityUtilities.validateEntityName(name);
		
		entity = new MediaEntity();
		entity.setName(name);
		entity.initializeEntity(ContextType.NONE);
		// Unlike most creators here, a null description is left unset rather than replaced with an
		// empty string.
		if (description != null)
		{
		    entity.setDescription(description);
		}
		
		if (CollectionUtilities.isNonEmpty(tags))
		{
			// ensure that the tags are valid
			validateTags(tags);
			entity.setTags(tags);
		}
		
		entity.setProjectName(entity.validateProjectName(projectName));
		
		// Null content is stored as a zero-length byte array, so the entity always carries
		// content, even if empty.
		byte[] importedContent = content;
		if (content == null)
		{
			importedContent = new byte[0];
		}
		
		entity.setImportedContent(importedContent);
		
		// Create a new import collection we can pass to the entities for safe import
		ImportedEntityCollection newEntities = new ImportedEntityCollection();
		
		// Scan all of the managers and attach an entity list for each one
		for(BaseManager manager: BrilaBexEntityManager.getInstance().getOrderedManagers())
		{			
			// Create a temporary collection for the entities to be imported
			RootEntityCollection entities;
			entities = new RootEntityCollection(manager.getCollectionType());
			newEntities.put(manager.getCollectionType(), entities);
		}
		
		RootEntityCollection mediaEntities = newEntities.get(RelationshipTypes.BrilabexRelationshipTypes.MediaEntities);
		mediaEntities.put(entity.getName(), entity);
		
		processImport(newEntities, "Created Programmatically");
	}
	
    // Replaces the content of an existing media entity through MediaEntityManager.updateEntity
    // rather than an import. When no entity has the name, the method returns without changing
    // anything.
    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(name = "UpdateMediaEntity", description = "Update a media entity", category = "Media")
    public void UpdateMediaEntity(@BrilabexServiceParameter(name = "name", description = "Existing media name", baseType = "STRING") String name,
                                  @BrilabexServiceParameter(name = "content", description = "Media content", baseType = "IMAGE") byte[] content) throws Exception
    {
        MediaEntity entity = MediaEntityManager.getInstance().getEntityDirect(name);
        if (entity != null)
        {
            // Same visibility rule as creation: an entity the caller cannot see is reported only
            // as "Could not update", without its name.
            if (!EntityUtilities.isVisible(name, RelationshipTypes.BrilabexRelationshipTypes.MediaEntity))
            {
                throw new InvalidRequestException("Could not update media entity", StatusCode.STATUS_NOT_ACCEPTABLE);
            }
            
            
            byte[] importedContent = content;
            if (content == null)
            {
                importedContent = new byte[0];
            }
            
            entity.setImportedContent(importedContent);
            
            // PROGRAMMATIC mode with SKIP_PERMISSION_WRITES, and "Updated content" as the reason
            // recorded for the update.
            SerializationOptions updateOptions = new SerializationOptions("Updated content", new SerializationOption[] {ModeOption.PROGRAMMATIC, ImportOption.SKIP_PERMISSION_WRITES});
            
            MediaEntityManager.getInstance().updateEntity(entity, updateOptions);
        }
    }
    
	/*
    /*
    / Things
    /
    */
	
	@BrilabexExtensionApiMethod(since={6, 6}, deprecatedSince = {9, 1})
	@Deprecated
	public void CreateThing(String name, String description, TagCollection tags, String thingTemplateName) throws Exception
	{
		// Legacy overload that forwards a null projectName to the current CreateThing.
		CreateThing(name, description, tags, null, thingTemplateName);
	}
	
	// Creates a thing from a template with ThingTemplateUtilities.createThingFromTemplate, instead
	// of building an ImportedEntityCollection here. Tags and project are applied after the thing
	// exists, and a failure in that step deletes it again.
	@BrilabexExtensionApiMethod(since={9, 1})
	@BrilabexServiceDefinition(name = "CreateThing", description = "Create a new thing", category = "Things")
	public void CreateThing(@BrilabexServiceParameter(name = "name", description = "New thing name", baseType = "STRING") String name,
			                @BrilabexServiceParameter(name = "description", description = "New thing description", baseType = "STRING") String description,
			                @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection tags,
			                @BrilabexServiceParameter(name = "projectName", description = "Name of the Project to add this entity to", baseType = "PROJECTNAME") String projectName,
	                        @BrilabexServiceParameter(name = "thingTemplateName", description = "Thing template name", baseType = "THINGTEMPLATENAME") String thingTemplateName) throws Exception
	{
        try
        {
            // start by validating tags
            validateTags(tags);

            // create thing from template
            Thing newThing = ThingTemplateUtilities.createThingFromTemplate(thingTemplateName, name, description, true);

            // From here on the thing exists. Any exception in this block triggers the cleanup
            // below before it is rethrown.
            try
            {
                if (CollectionUtilities.isNonEmpty(tags))
                {
                    // ensure that the tags are valid
                    validateTags(tags);
                    newThing.SetTags(tags);
                }

                try
                {
                    // The project name is checked through the new thing and then applied by name.
                    newThing.setProjectByName(newThing.validateProjectName(projectName));
                }
                catch (InvalidRequestException e)
                {
                    // A project error with STATUS_SERVICE_UNAVAILABLE is only logged as a warning,
                    // and the thing is kept. Any other InvalidRequestException is rethrown and
                    // triggers the cleanup.
                    if (e.getStatusCode().equals(StatusCode.STATUS_SERVICE_UNAVAILABLE))
                    {
                        _logger.warn("Project cannot be set on \"{}\"", name);
                    }
                    else
                    {
                        throw e;
                    }
                }
            }
            catch (Exception e)
            {
                // Thing creation failed, attempt cleanup
                try
                {
            		// Cleanup deletes by name through DeleteThing. If that fails too, the failure
            		// is only logged and the original exception is still thrown.
            		this.DeleteThing(name);
                }
                catch (Exception deleteException)
                {
                	_logger.error("Unable to delete Thing \"{}\" when Thing creation failed: {}", name, deleteException.getMessage());
                }

                // re-throw the exception
                throw e;
            }
        }
        catch (IllegalArgumentException exc)
        {
            // An IllegalArgumentException from any step, including one rethrown after cleanup,
            // becomes STATUS_BAD_REQUEST with the same message.
            throw new InvalidRequestException(exc.getMessage(), RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }
	}
	
    
    @BrilabexExtensionApiMethod(since = {8, 4, 13}, deprecatedSince = {9, 1})
    @Deprecated
    public void CreateThingWithOwner(String name, String description, TagCollection tags, String thingTemplateName, String ownerUserName) throws Exception
    {
    	// Legacy overload that forwards a null projectName to the current CreateThingWithOwner.
    	CreateThingWithOwner(name, description, tags, null, thingTemplateName, ownerUserName);
    }
    
    // Only administrative accounts may call this. When ownerUserName is given and differs from the
    // caller's name, that user is stored as the thread-local owner for entities created during the
    // call, and then CreateThing runs. A null owner, or the caller's own name, leaves the owner
    // state untouched.
    @BrilabexExtensionApiMethod(since = {9, 1})
    @BrilabexServiceDefinition(name = "CreateThingWithOwner", description = "Create a new thing and set owner if provided", category = "Things")
    public void CreateThingWithOwner(@BrilabexServiceParameter(name = "name", description = "New thing name", baseType = "STRING") String name,
			                         @BrilabexServiceParameter(name = "description", description = "New thing description", baseType = "STRING") String description,
			                         @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection tags,
                                     @BrilabexServiceParameter(name = "projectName", description = "Project name", baseType = "PROJECTNAME") String projectName,
                                     @BrilabexServiceParameter(name = "thingTemplateName", description = "Thing template name", baseType = "THINGTEMPLATENAME") String thingTemplateName,
                                     @BrilabexServiceParameter(name = "ownerUserName", description = "the user name to set as owner of newly thing", baseType = "USERNAME") String ownerUserName) throws Exception
    {
        SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
        if (!securityContext.isAdministrativeAccount()) {
            throw new InvalidRequestException("CreateThingWithOwner may only be invoked by members of the Administrators group", StatusCode.STATUS_UNAUTHORIZED);
        }
        String contextUserName = securityContext.getEntityName();
        try 
        {
            if (null != ownerUserName && !contextUserName.equals(ownerUserName)) 
            {
            	// The owner must exist. A missing user fails with STATUS_NOT_FOUND inside the try,
            	// so the finally block still runs.
            	User ownerUser = UserUtilities.findUser(ownerUserName);
            	if (ownerUser == null)
            	{
            		throw new InvalidRequestException("User [" + ownerUserName + "] does not exist", StatusCode.STATUS_NOT_FOUND);
            	}
            	
                ThreadLocalContext.setOwnerOfBeingCreatedEntities(ownerUser.getEntityReference());
            }
            
            CreateThing(name, description, tags, projectName, thingTemplateName);
        } 
        finally 
        {
            // Cleared on every path, success or failure, so the owner cannot leak into later work
            // on the same thread.
            ThreadLocalContext.clearOwnerOfBeingCreatedEntities();
        }
    }

    // Creates a thing group.
    @BrilabexServiceDefinition(name = "CreateThingGroup", description = "Create a new thing group", category = "ThingGroups")
    public void CreateThingGroup(@BrilabexServiceParameter(name = "name", description = "New thing group name", baseType = "STRING") String name,
			                     @BrilabexServiceParameter(name = "description", description = "New thing group description", baseType = "STRING") String description,
			                     @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection tags,
			                     @BrilabexServiceParameter(name = "projectName", description = "Name of the Project to add this entity to", baseType = "PROJECTNAME") String projectName) throws Exception
	{
		// Validate the entity name
		EntityUtilities.validateEntityName(name);
		
		// get manager for Resource ThingGroups
		ThingGroupManager thingGroupManager =  ThingGroupManager.getInstance();
		
		// The name is checked against the rules before the duplicate lookup. The group is
		// initialized only after description, tags and project are set.
		ThingGroup thingGroup = thingGroupManager.getEntity(name);
		
		if(thingGroup != null)
		{
			throw new InvalidRequestException("ThingGroup [" + name + "] already exists", StatusCode.STATUS_NOT_ACCEPTABLE);
		}
		
		thingGroup = new ThingGroup();
		thingGroup.setName(name);
		
		if (description == null) {
			description = "";
		}

		thingGroup.setDescription(description);
		
		if (CollectionUtilities.isNonEmpty(tags)) {
			// Ensure that the tags are valid
			validateTags(tags);
			thingGroup.setTags(tags);
		}
		
		thingGroup.setProjectName(thingGroup.validateProjectName(projectName));
		
		thingGroup.initializeEntity(ContextType.NONE);
		
		// Create a new import collection we can pass to the entities for safe import
		ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
		BrilaBexEntityManager entityMgr = BrilaBexEntityManager.getInstance();
		
		// Scan all of the managers and attach an entity list for each one
		for(BaseManager manager: entityMgr.getOrderedManagers()) {			
			// Create a temporary collection for the entities to be imported
			RootEntityCollection entityCollection;
			entityCollection = new RootEntityCollection(manager.getCollectionType());
			
			importedEntityCollections.put(manager.getCollectionType(), entityCollection);
		}
		
		RootEntityCollection updatedEntityCollection = importedEntityCollections.get(RelationshipTypes.BrilabexRelationshipTypes.ThingGroups);
		updatedEntityCollection.put(thingGroup.getName(), thingGroup);
		
		processImport(importedEntityCollections, "Created Programmatically");
	}
    
    // Deletes a thing group.
    @BrilabexServiceDefinition(name = "DeleteThingGroup", description = "Delete a Thing Group", category = "ThingGroups")
    public void DeleteThingGroup(@BrilabexServiceParameter(name = "name", description = "ThingGroup name", baseType = "THINGGROUPNAME") String name) throws Exception
    {
    	// The name is validated before the existence check, so an invalid name fails name
    	// validation instead of returning STATUS_NOT_FOUND.
    	EntityUtilities.validateEntityName(name);
    	
    	ThingGroup existingThingGroup = ThingGroupManager.getInstance().getEntity(name);
    	
    	if(existingThingGroup == null)
    	{
    		throw new InvalidRequestException("ThingGroup [" + name + "] does not exist", StatusCode.STATUS_NOT_FOUND);
    	}
    	
    	ThingGroupManager.getInstance().deleteEntity(name, "Deleting ThingGroup Programmatically", true);
    }
	
	/*
    /*
    / ThingTemplates
    /
    */
	
	@BrilabexExtensionApiMethod(since={6, 6}, deprecatedSince = {9, 1})
	@Deprecated
	public void CreateThingTemplate(String name, String description, TagCollection tags, String thingTemplateName) throws Exception
	{
		// Legacy overload that forwards a null projectName to the current CreateThingTemplate.
		CreateThingTemplate(name, description, tags, null, thingTemplateName);
	}
	
	// Creates a template that extends the base template named thingTemplateName.
	@BrilabexExtensionApiMethod(since={9, 1})
	@BrilabexServiceDefinition(name = "CreateThingTemplate", description = "Create a new thing template from a base template", category = "ThingTemplates")
	public void CreateThingTemplate(@BrilabexServiceParameter(name = "name", description = "New thing template name", baseType = "STRING") String name,
			                        @BrilabexServiceParameter(name = "description", description = "New thing template description", baseType = "STRING") String description,
  			                        @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection tags,
			                        @BrilabexServiceParameter(name = "projectName", description = "Name of the Project to add this entity to", baseType = "PROJECTNAME") String projectName,
	                                @BrilabexServiceParameter(name = "thingTemplateName", description = "Base thing template name", baseType = "THINGTEMPLATENAME") String thingTemplateName) throws Exception
	{
		// An empty name fails with a plain Exception, not an InvalidRequestException, so it
		// carries no status code.
		if (StringUtilities.isNullOrEmpty(name)) {
			throw new Exception("No name provided in CreateThingTemplate");
		}
		
		// Validate the name
		EntityUtilities.validateEntityName(name);
		
		ThingTemplateManager thingTemplateManager = ThingTemplateManager.getInstance();	    
		ThingTemplate existingThingTemplate =  thingTemplateManager.getEntity(name);
		
		if(existingThingTemplate != null)
		{
			throw new InvalidRequestException("Thing Template [" + name + "] already exists", StatusCode.STATUS_NOT_ACCEPTABLE);
		}

		ThingTemplate thingTemplate = ThingTemplateManager.getInstance().getEntity(thingTemplateName);
		// The base template must exist (STATUS_NOT_FOUND). Only its name is stored on the new
		// template, through setBaseThingTemplateName.
		if (thingTemplate == null)
		{
			throw new InvalidRequestException("Base Thing Template [" + thingTemplateName + "] does not exist", StatusCode.STATUS_NOT_FOUND);
		}
		
		ThingTemplate inputObject = new ThingTemplate();
		inputObject.setName(name);

		if (description == null) {
			description = "";
		}

		inputObject.setDescription(description);
		
		if (CollectionUtilities.isNonEmpty(tags)) {
			// Ensure that the tags are valid
			validateTags(tags);
			inputObject.setTags(tags);
		}
		
		inputObject.setProjectName(inputObject.validateProjectName(projectName));
		
		inputObject.setBaseThingTemplateName(thingTemplateName);
		// The template is marked as a non-system object through its isSystemObject aspect, set
		// before initializeEntity so the aspect is present when the entity is initialized.
		inputObject.getAspects().setBooleanAspect("isSystemObject", false);
		
		inputObject.initializeEntity(ContextType.NONE);
		
		// Create a new import collection we can pass to the entities for safe import
        ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
        
        // Scan all of the managers and attach an entity list for each one
        for(BaseManager manager: BrilaBexEntityManager.getInstance().getOrderedManagers()) 
        {           
            // Create a temporary collection for the entities to be imported
            RootEntityCollection entityCollection;
            entityCollection = new RootEntityCollection(manager.getCollectionType());
            
            importedEntityCollections.put(manager.getCollectionType(), entityCollection);
        }
        
        // add the portion of the collection we care about
        RootEntityCollection updatedEntityCollection = importedEntityCollections.get(RelationshipTypes.BrilabexRelationshipTypes.ThingTemplates);
        updatedEntityCollection.put(inputObject.getName(), inputObject);

		processImport(importedEntityCollections, "Created Programmatically");
	}

    /**
     * Create a new Thing Template from a base Thing Template
     *
     * @param name              - new Thing Template name
     * @param description       - new Thing Template description
     * @param thingTemplateName - The thing template from which to extend
     * @param ownerUserName     - the user name to set as owner of the new Thing Template
     * @throws Exception if an error occurs
     */
    @BrilabexExtensionApiMethod(since = {8, 5, 14})
    @BrilabexServiceDefinition(
            name = "CreateThingTemplateWithOwner",
            description = "Create a new thing template from a base template with Owner",
            category = "ThingTemplates")
    public void CreateThingTemplateWithOwner(
            @BrilabexServiceParameter(
                    name = "name",
                    description = "New thing template name",
                    baseType = "STRING") String name,
            @BrilabexServiceParameter(
                    name = "description",
                    description = "New thing template description",
                    baseType = "STRING") String description,
            @BrilabexServiceParameter(
                    name = "tags",
                    description = "Tags",
                    baseType = "TAGS",
                    aspects = "tagType:ModelTags") TagCollection tags,
            @BrilabexServiceParameter(
                    name = "projectName",
                    description = "Name of the Project to add this entity to",
                    baseType = "PROJECTNAME") String projectName,
            @BrilabexServiceParameter(
                    name = "thingTemplateName",
                    description = "Base thing template name",
                    baseType = "THINGTEMPLATENAME") String thingTemplateName,
            @BrilabexServiceParameter(
                    name = "ownerUserName",
                    description = "the User Name to set as owner of this ThingTemplate",
                    baseType = "USERNAME") String ownerUserName)
            throws Exception {
        // An empty name is rejected here before the administrator check, unlike
        // CreateThingWithOwner, which checks the caller first.
        if (StringUtilities.isNullOrEmpty(name)) {
            throw new Exception("No name provided in CreateThingTemplateWithOwner");
        }
        SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
        if (!securityContext.isAdministrativeAccount()) {
            throw new InvalidRequestException(
                    "CreateThingTemplateWithOwner may only be invoked by members of the Administrators group",
                    RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
        }
        String contextUserName = securityContext.getEntityName();
        try {
            // Same owner handling as CreateThingWithOwner. The template is created by
            // CreateThingTemplate while the owner is set, and the owner is cleared in finally.
            if (null != ownerUserName && !contextUserName.equals(ownerUserName)) {
                User ownerUser = UserUtilities.findUser(ownerUserName);
                if (ownerUser == null) {
                    throw new InvalidRequestException(
                            "User [" + ownerUserName + "] does not exist",
                            RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
                } else {
                    ThreadLocalContext.setOwnerOfBeingCreatedEntities(ownerUser.getEntityReference());
                }
            }
            CreateThingTemplate(name, description, tags, projectName, thingTemplateName);
        } finally {
            ThreadLocalContext.clearOwnerOfBeingCreatedEntities();
        }
    }


    /**
     * Create a new Thing Shape
     *
     * @param name        - new thing Shape name
     * @param description - new thing Shape description
     * @throws Exception if an error occurs
     * @see ThingShape
     */
    @BrilabexExtensionApiMethod(since = {6, 6}, deprecatedSince = {9, 1})
    @Deprecated
    public void CreateThingShape(String name, String description, TagCollection tags)
            throws Exception {

        // Legacy overload that forwards a null projectName to the current CreateThingShape.
        CreateThingShape(name, description, tags, null);
    }

    /**
     * Create a new Thing Shape
     *
     * @param name        - new thing Shape name
     * @param description - new thing Shape description
     * @throws Exception if an error occurs
     * @see ThingShape
     */
    @BrilabexExtensionApiMethod(since = {9, 1})
    @BrilabexServiceDefinition(
            name = "CreateThingShape",
            description = "Create a new thing shape",
            category = "ThingShape")
    public void CreateThingShape(
            @BrilabexServiceParameter(
                    name = "name",
                    description = "New thing shape name",
                    baseType = "STRING") String name,
            @BrilabexServiceParameter(
                    name = "description",
                    description = "New thing shape description",
                    baseType = "STRING") String description,
            @BrilabexServiceParameter(
                    name = "tags",
                    description = "Tags",
                    baseType = "TAGS",
                    aspects = "tagType:ModelTags") TagCollection tags,
            @BrilabexServiceParameter(
                    name = "projectName",
                    description = "Name of the Project to add this entity to",
                    baseType = "PROJECTNAME") String projectName)
            throws Exception {
        // Checks run in order: empty name (plain Exception), name rules, then duplicate
        // (STATUS_NOT_ACCEPTABLE). Only then is the shape built.
        if (StringUtilities.isNullOrEmpty(name)) {
            throw new Exception("No name provided in CreateThingShape");
        }

        EntityUtilities.validateEntityName(name);

        ThingShapeManager thingShapeManager = ThingShapeManager.getInstance();
        ThingShape existingThingShape = thingShapeManager.getEntity(name);

        if (existingThingShape != null) {
            throw new InvalidRequestException(
                    "Thing Shape [" + name + "] already exists",
                    RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        ThingShape thingShape = new ThingShape();
        thingShape.setName(name);
        if (description == null) {
            description = "";
        }
        thingShape.setDescription(description);
        if (CollectionUtilities.isNonEmpty(tags)) {
            validateTags(tags);
            thingShape.setTags(tags);
        }
        // Set project if applicable
        thingShape.setProjectName(thingShape.validateProjectName(projectName));

        // As for templates, isSystemObject is set to false before the shape is initialized.
        thingShape.getAspects().setBooleanAspect("isSystemObject", false);
        thingShape.initializeEntity(ContextType.NONE);

        // Hand the new entity to the import process
        ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
        for (BaseManager manager :
                BrilaBexEntityManager.getInstance().getOrderedManagers()) {
            RootEntityCollection entityCollection =
                    new RootEntityCollection(manager.getCollectionType());
            importedEntityCollections.put(manager.getCollectionType(), entityCollection);
        }

        RootEntityCollection updatedEntityCollection =
                importedEntityCollections.get(RelationshipTypes.BrilabexRelationshipTypes.ThingShapes);
        updatedEntityCollection.put(thingShape.getName(), thingShape);
        processImport(importedEntityCollections, "Created Programmatically");
    }

    /**
     * Create a new Thing Shape
     *
     * @param name          - new thing Shape name
     * @param description   - new thing Shape description
     * @param ownerUserName - The user name to set as owner of newly thingShape
     * @throws Exception if an error occurs
     * @see ThingShape
     */
    @BrilabexExtensionApiMethod(since = {8, 5, 14})
    @BrilabexServiceDefinition(
            name = "CreateThingShapeWithOwner",
            description = "Create a new thingShape and set owner if provided",
            category = "ThingShape")
    public void CreateThingShapeWithOwner(
            @BrilabexServiceParameter(
                    name = "name",
                    description = "New thingShape name",
                    baseType = "STRING") String name,
            @BrilabexServiceParameter(
                    name = "description",
                    description = "New thingShape description",
                    baseType = "STRING") String description,
            @BrilabexServiceParameter(
                    name = "tags",
                    description = "Tags",
                    baseType = "TAGS",
                    aspects = "tagType:ModelTags") TagCollection tags,
            @BrilabexServiceParameter(
                    name = "projectName",
                    description = "Project name",
                    baseType = "PROJECTNAME") String projectName,
            @BrilabexServiceParameter(
                    name = "ownerUserName",
                    description = "the user name to set as owner of newly thingShape",
                    baseType = "USERNAME") String ownerUserName)
            throws Exception {
        // Same administrator check and owner handling as CreateThingWithOwner. The shape is
        // created by CreateThingShape while the owner is set.
        SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
        if (!securityContext.isAdministrativeAccount()) {
            throw new InvalidRequestException(
                    "CreateThingShapeWithOwner may only be invoked by members of the Administrators group",
                    RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
        }
        String contextUserName = securityContext.getEntityName();
        try {
            if (null != ownerUserName && !contextUserName.equals(ownerUserName)) {
                User ownerUser = UserUtilities.findUser(ownerUserName);
                if (ownerUser == null) {
                    throw new InvalidRequestException(
                            "User [" + ownerUserName + "] does not exist",
                            RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
                } else {
                    ThreadLocalContext.setOwnerOfBeingCreatedEntities(ownerUser.getEntityReference());
                }
            }
            CreateThingShape(name, description, tags, projectName);
        } finally {
            ThreadLocalContext.clearOwnerOfBeingCreatedEntities();
        }
    }

    /**
     * Create a new Project
     *
     * @param name        - new project name
     * @param description - new project description
     * @param dependsOn   - name of the extensions/packages the new project is dependent on
     * @throws Exception
     * @see Project
     */
    @BrilabexExtensionApiMethod(since = {7, 1}, deprecatedSince = {9, 1})
    @Deprecated
    public void CreateProject(
            String name, String description, String dependsOn, TagCollection tags) throws Exception {

        // Legacy projects are always created with the Component project type.
        CreateProject(name, ProjectType.Component.name(), description, dependsOn, tags);
    }

    /**
     * Create a new Project 
     *
     * @param name        - new project name
     * @param description - new project description
     * @param dependsOn   - name of the extensions/packages the new project is dependent on
     * @throws Exception
     * @see Project
     */
    @BrilabexExtensionApiMethod(since = {9, 1})
    @BrilabexServiceDefinition(
            name = "CreateProject",
            description = "Create a new project",
            category = "Projects")
    public void CreateProject(
            @BrilabexServiceParameter(
                    name = "name",
                    description = "New project name",
                    baseType = "STRING") String name,
            @BrilabexServiceParameter(
                    name = "type",
                    description = "New project Type",
                    baseType = "STRING") String projectType,
            @BrilabexServiceParameter(
                    name = "description",
                    description = "New project description",
                    baseType = "STRING") String description,
            @BrilabexServiceParameter(
                    name = "dependsOn",
                    description = "New extension description",
                    baseType = "STRING") String dependsOn,
            @BrilabexServiceParameter(
                    name = "tags",
                    description = "Tags",
                    baseType = "TAGS",
                    aspects = "tagType:ModelTags") TagCollection tags)
            throws Exception {

        // The duplicate lookup runs first, then the dependsOn restriction, then name, type and tag
        // validation.
        Project existingProject = ProjectManager.getInstance().getEntity(name);

        if (existingProject != null) {
            throw new InvalidRequestException(
                    "Project [" + name + "] already exists",
                    RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
        
		// A case-insensitive substring test on the whole dependsOn text. Any dependency list that
		// contains the fixed default project name, even inside a longer name, is refused with
		// STATUS_FORBIDDEN.
		if(dependsOn!=null && dependsOn.toLowerCase().contains("PTCDefaultProject".toLowerCase())){
            throw new ProjectValidationException("PTCDefaultProject cannot be assigned as a dependency.",
                    RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
        }
        // verify project name
        EntityUtilities.validateEntityName(name);

        // verify project type
        var actualProjectType = ProjectType.validate(projectType);

        // verify tag collection
        validateTags(tags);

        // Create a new project
        Project project = new Project();
        project.setName(name);
        // The validated project type is stored as the projectType string aspect, not the raw
        // argument.
        project.getAspects().put("projectType", new StringPrimitive(actualProjectType.name()));
        project.initializeEntity(ContextType.NONE);

        if (description == null) {
            description = "";
        }
        project.setDescription(description);
        if (CollectionUtilities.isNonEmpty(tags)) {
            project.setTags(tags);
        }

        // Every new project starts at version 1.0.0 under its own name. Dependencies parsed from
        // dependsOn are attached to this version object.
        EntityVersion entityVersion =
                EntityVersionUtilities.decomposeVersionString("1.0.0", name);
        // A null or empty dependsOn leaves the version without a dependency list.
        if (StringUtilities.isNonEmpty(dependsOn)) {
            ArrayList<EntityVersion> dependsOnList = EntityVersionUtilities.getDependsOn(dependsOn);
            entityVersion.setDependencies(dependsOnList);
        }
        project.setEntityVersion(entityVersion);
        // validateConfiguration receives an empty import collection, and it runs before the
        // project is handed to processImport.
        project.validateConfiguration(new ImportedEntityCollection());

        project.initializeEntity(ContextType.NONE);

        // Hand the new entity to the import process
        ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
        for (BaseManager manager :
                BrilaBexEntityManager.getInstance().getOrderedManagers()) {
            RootEntityCollection entityCollection =
                    new RootEntityCollection(manager.getCollectionType());
            importedEntityCollections.put(manager.getCollectionType(), entityCollection);
        }

        RootEntityCollection updatedEntityCollection =
                importedEntityCollections.get(RelationshipTypes.BrilabexRelationshipTypes.Projects);
        updatedEntityCollection.put(project.getName(), project);
        processImport(importedEntityCollections, "Created Programmatically");
    }


    /**
     * Clone an existing thing.
     *
     * @param sourceThingName - existing Thing name to be cloned
     * @param name            - new thing name
     * @param description     - new thing description
     * @throws Exception
     */
    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(
            name = "CloneThing",
            description = "Clone an existing thing with a new name",
            category = "Things")
    public void CloneThing(
            @BrilabexServiceParameter(
                    name = "sourceThingName",
                    description = "Existing thing name",
                    baseType = "THINGNAME") String sourceThingName,
            @BrilabexServiceParameter(
                    name = "name",
                    description = "New thing name",
                    baseType = "STRING") String name,
            @BrilabexServiceParameter(
                    name = "description",
                    description = "New thing description",
                    baseType = "STRING") String description,
            @BrilabexServiceParameter(
                    name = "tags",
                    description = "Tags",
                    baseType = "TAGS",
                    aspects = "tagType:ModelTags") TagCollection tags)
            throws Exception {

        // CloneThing checks run in order: non-empty name (plain Exception), name rules, target
        // name free, then source found.
        if (StringUtilities.isNullOrEmpty(name)) {
            throw new Exception("No name provided in CloneThing");
        }

        EntityUtilities.validateEntityName(name);

        ThingManager thingManager = ThingManager.getInstance();
        // The new name is checked with getEntityDirect, while the source is loaded with
        // readEntity(..., true). Each lookup reports its own failure: already exists, or does not
        // exist.
        Thing existingThing = thingManager.getEntityDirect(name);

        if (existingThing != null) {
            throw new InvalidRequestException(
                    "Thing [" + name + "] already exists",
                    RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        existingThing = (Thing) thingManager.readEntity(sourceThingName, true);
        if (existingThing == null) {
            throw new InvalidRequestException(
                    "Thing [" + sourceThingName + "] does not exist",
                    RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        // The same empty options are used for cloning and later for transferring initialized
        // properties.
        SerializationOptions options = new SerializationOptions(new SerializationOption[0]);

        // Clone existing entity
        Thing inputObject = EntitySerializationUtilities.cloneEntity(existingThing, options);

        // Set name/description/tags
        inputObject.setName(name);
        if (description == null) {
            description = "";
        }
        inputObject.setDescription(description);
        if (CollectionUtilities.isNonEmpty(tags)) {
            inputObject.setTags(tags);
        }

        // initialize the thing
        inputObject.setAspects(new AspectCollection());
        // A new Thing instance is built from the renamed clone after its aspects are cleared.
        // Initial values are then copied across explicitly.
        Thing newThing = ThingUtilities.createThingInstance(inputObject);

        newThing.setInitialValues(inputObject.getInitialValues());
        newThing.initializeEntity(ContextType.NONE);
        // Runs after initializeEntity, on the new instance, with the same options used for the
        // clone.
        ThingUtilities.transferInitializedPropertiesForImport(newThing, options);
        // The cloned thing is imported in the disabled state.
        newThing.setEnabled(false);

        // Hand the new entity to the import process
        ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
        for (BaseManager manager :
                BrilaBexEntityManager.getInstance().getOrderedManagers()) {
            RootEntityCollection entityCollection =
                    new RootEntityCollection(manager.getCollectionType());
            importedEntityCollections.put(manager.getCollectionType(), entityCollection);
        }
        RootEntityCollection updatedEntityCollection =
                importedEntityCollections.get(RelationshipTypes.BrilabexRelationshipTypes.Things);
        updatedEntityCollection.put(newThing.getName(), newThing);
        processImport(importedEntityCollections, "Created Programmatically");
        newThing.initializeEntity(ContextType.NONE);
    }

    /**
     * Clone an existing ThingTemplate.
     *
     * @param sourceThingTemplateName - existing ThingTemplate name to be cloned
     * @param name                    - new thing name
     * @param description             - new thing description
     * @throws Exception
     */
    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(
            name = "CloneThingTemplate",
            description = "Clone an existing thing template with a new name",
            category = "ThingTemplates")
    public void CloneThingTemplate(
            @BrilabexServiceParameter(
                    name = "sourceThingTemplateName",
                    description = "Existing thing template name",
                    baseType = "THINGTEMPLATENAME") String sourceThingTemplateName,
            @BrilabexServiceParameter(
                    name = "name",
                    description = "New thing name",
                    baseType = "STRING") String name,
            @BrilabexServiceParameter(
                    name = "description",
                    description = "New thing description",
                    baseType = "STRING") String description,
            @BrilabexServiceParameter(
                    name = "tags",
                    description = "Tags",
                    baseType = "TAGS",
                    aspects = "tagType:ModelTags") TagCollection tags)
            throws Exception {

        // Same check order as CloneThing: name, name rules, target free via getEntityDirect,
        // source via readEntity(..., true).
        if (StringUtilities.isNullOrEmpty(name)) {
            throw new Exception("No name provided in CloneThingTemplate");
        }

        EntityUtilities.validateEntityName(name);
        ThingTemplateManager thingTemplateManager = ThingTemplateManager.getInstance();
        ThingTemplate existingThingTemplate = thingTemplateManager.getEntityDirect(name);

        if (existingThingTemplate != null) {
            throw new InvalidRequestException(
                    "Thing Template [" + name + "] already exists",
                    RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        existingThingTemplate =
                (ThingTemplate) thingTemplateManager.readEntity(sourceThingTemplateName, true);
        if (existingThingTemplate == null) {
            throw new InvalidRequestException(
                    "Thing Template [" + sourceThingTemplateName + "] does not exist",
                    RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        SerializationOptions options = new SerializationOptions(new SerializationOption[0]);

        // Clone existing entity
        ThingTemplate newThingTemplate = EntitySerializationUtilities.cloneEntity(
                existingThingTemplate, options);

        // Set name/description/tags
        newThingTemplate.setName(name);
        if (description == null) {
            description = "";
        }
        newThingTemplate.setDescription(description);
        if (CollectionUtilities.isNonEmpty(tags)) {
            newThingTemplate.setTags(tags);
        }

        // The aspects are replaced with an empty collection, so aspects of the source template,
        // such as isSystemObject, are not carried into the clone.
        newThingTemplate.setAspects(new AspectCollection());
        newThingTemplate.initializeEntity(ContextType.NONE);

        // Hand the new entity to the import process
        ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
        for (BaseManager manager :
                BrilaBexEntityManager.getInstance().getOrderedManagers()) {
            RootEntityCollection entityCollection =
                    new RootEntityCollection(manager.getCollectionType());
            importedEntityCollections.put(manager.getCollectionType(), entityCollection);
        }
        RootEntityCollection updatedEntityCollection =
                importedEntityCollections.get(RelationshipTypes.BrilabexRelationshipTypes.ThingTemplates);
        updatedEntityCollection.put(newThingTemplate.getName(), newThingTemplate);

        processImport(importedEntityCollections, "Created Programmatically");
    }

    /**
     * Clone an existing ThingTemplate.
     *
     * @param sourceThingTemplateName - existing ThingTemplate name to be cloned
     * @param name                    - new thing name
     * @param description             - new thing description
     * @param tags                    - tags for template
     * @param ownerUserName           - the user name to set As owner of newly cloned thingTemplate.
     * @throws Exception
     */
    @BrilabexExtensionApiMethod(since = {8, 5, 14})
    @BrilabexServiceDefinition(
            name = "CloneThingTemplateWithOwner",
            description = "Clone an existing thing template with a new name and ownerName",
            category = "ThingTemplates")
    public void CloneThingTemplateWithOwner(
            @BrilabexServiceParameter(
                    name = "sourceThingTemplateName",
                    description = "Thing template name",
                    baseType = "THINGTEMPLATENAME") String sourceThingTemplateName,
            @BrilabexServiceParameter(
                    name = "name",
                    description = "New thing name",
                    baseType = "STRING") String name,
            @BrilabexServiceParameter(
                    name = "description",
                    description = "New thing description",
                    baseType = "STRING") String description,
            @BrilabexServiceParameter(
                    name = "tags",
                    description = "Tags",
                    baseType = "TAGS",
                    aspects = "tagType:ModelTags") TagCollection tags,
            @BrilabexServiceParameter(
                    name = "ownerUserName",
                    description = "the user name to set as owner of newly thing",
                    baseType = "USERNAME") String ownerUserName)
            throws Exception {
        // Same administrator check and owner handling as CreateThingWithOwner. The clone is made
        // by CloneThingTemplate while the owner is set.
        SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
        if (!securityContext.isAdministrativeAccount()) {
            throw new InvalidRequestException(
                    "CloneThingTemplateWithOwner may only be invoked by members of the Administrators group",
                    RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
        }
        String contextUserName = securityContext.getEntityName();
        try {
            if (null != ownerUserName && !contextUserName.equals(ownerUserName)) {
                User ownerUser = UserUtilities.findUser(ownerUserName);
                if (ownerUser == null) {
                    throw new InvalidRequestException(
                            "User [" + ownerUserName + "] does not exist",
                            RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
                } else {
                    ThreadLocalContext.setOwnerOfBeingCreatedEntities(ownerUser.getEntityReference());
                }
            }
            CloneThingTemplate(sourceThingTemplateName, name, description, tags);
        } finally {
            ThreadLocalContext.clearOwnerOfBeingCreatedEntities();
        }
    }

    /**
     * Clone an existing ThingShape.
     *
     * @param sourceThingShapeName - existing ThingShape name to be cloned
     * @param name                 - new thing name
     * @param description          - new thing description
     * @throws Exception
     */
    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(
            name = "CloneThingShape",
            description = "Clone an existing thing shape with a new name",
            category = "ThingShapes")
    public void CloneThingShape(
            @BrilabexServiceParameter(
                    name = "sourceThingShapeName",
                    description = "Existing thing shape name",
                    baseType = "THINGSHAPENAME") String sourceThingShapeName,
            @BrilabexServiceParameter(
                    name = "name",
                    description = "New thing name",
                    baseType = "STRING") String name,
            @BrilabexServiceParameter(
                    name = "description",
                    description = "New thing description",
                    baseType = "STRING") String description,
            @BrilabexServiceParameter(
                    name = "tags",
                    description = "Tags",
                    baseType = "TAGS",
                    aspects = "tagType:ModelTags") TagCollection tags)
            throws Exception {

        // Same sequence as CloneThingTemplate, applied to thing shapes, including the empty aspect
        // collection on the clone.
        if (StringUtilities.isNullOrEmpty(name)) {
            throw new Exception("No name provided in CloneThingShape");
        }

        EntityUtilities.validateEntityName(name);
        ThingShapeManager thingShapeManager = ThingShapeManager.getInstance();
        ThingShape existingThingShape = thingShapeManager.getEntityDirect(name);

        if (existingThingShape != null) {
            throw new InvalidRequestException(
                    "Thing Shape [" + name + "] already exists",
                    RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        existingThingShape =
                (ThingShape) thingShapeManager.readEntity(sourceThingShapeName, true);
        if (existingThingShape == null) {
            throw new InvalidRequestException(
                    "Thing Shape [" + sourceThingShapeName + "] does not exist",
                    RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        SerializationOptions options = new SerializationOptions(new SerializationOption[0]);

        // Clone existing entity
        ThingShape newThingShape = EntitySerializationUtilities.cloneEntity(
                existingThingShape, options);

        // Set name/description/tags
        newThingShape.setName(name);
        if (description == null) {
            description = "";
        }
        newThingShape.setDescription(description);
        if (CollectionUtilities.isNonEmpty(tags)) {
            newThingShape.setTags(tags);
        }

        newThingShape.setAspects(new AspectCollection());

        newThingShape.initializeEntity(ContextType.NONE);

        // Hand the new entity to the import process
        ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
        for (BaseManager manager :
                BrilaBexEntityManager.getInstance().getOrderedManagers()) {
            RootEntityCollection entityCollection =
                    new RootEntityCollection(manager.getCollectionType());
            importedEntityCollections.put(manager.getCollectionType(), entityCollection);
        }
        RootEntityCollection updatedEntityCollection =
                importedEntityCollections.get(RelationshipTypes.BrilabexRelationshipTypes.ThingShapes);
        updatedEntityCollection.put(newThingShape.getName(), newThingShape);
        processImport(importedEntityCollections, "Created Programmatically");
    }


    /**
     * Clone an existing thing shape with a new name.
     * @param sourceThingShapeName Existing Thing Shape name
     * @param name New thing name
     * @param description New thing description
     * @param tags New discovery tags
     * @param ownerUserName the user name to set as owner of newly cloned thingShape
     * @throws Exception
     */
    @BrilabexExtensionApiMethod(since={8,5,14})
    @BrilabexServiceDefinition(name="CloneThingShapeWithOwner", description="Clone an existing thing shape with a new name and set owner if provided",category="ThingShapes")
    public void CloneThingShapeWithOwner(
            @BrilabexServiceParameter(name="sourceThingShapeName", description="Existing thing shape name",baseType="THINGSHAPENAME") String sourceThingShapeName,
            @BrilabexServiceParameter(name="name", description="New thing name",baseType="STRING") String name,
            @BrilabexServiceParameter(name="description", description="New thing description",baseType="STRING") String description,
            @BrilabexServiceParameter(name="tags", description="Tags",baseType="TAGS",aspects= {"tagType:ModelTags"}) TagCollection tags,
            @BrilabexServiceParameter(name="ownerUserName", description="the user name to set as owner of newly cloned thingShape",baseType="USERNAME") String ownerUserName
    )throws Exception
    {

        // Owner wrapper around CloneThingShape. Non-administrators get STATUS_UNAUTHORIZED before
        // any lookup.
        SecurityContext securityContext =  ThreadLocalContext.getSecurityContext();

        if (!securityContext.isAdministrativeAccount())
            throw new InvalidRequestException("CloneThingShapeWithOwner may only be invoked by members of the Administrators group",
                    RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);

        String contextUserName = securityContext.getEntityName();
        try{
            if(null != ownerUserName && !contextUserName.equals(ownerUserName)){
                User ownerUser = UserUtilities.findUser(ownerUserName);
                if (ownerUser == null)
                    throw new InvalidRequestException("User ["+ownerUserName+"] does not exist",
                            RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
                ThreadLocalContext.setOwnerOfBeingCreatedEntities(ownerUser.getEntityReference());
            }
            //Clone thing shape
            CloneThingShape(sourceThingShapeName,name,description,tags);
        }finally{
            ThreadLocalContext.clearOwnerOfBeingCreatedEntities();
        }
    }//end of CloneThingShapeWithOwner
    /**
     * Add a thing shape to an existing thing
     * @param name Thing name
     * @param thingShapeName Thing shape name
     * @throws Exception
     */
    @BrilabexExtensionApiMethod(since={6,6})
    @BrilabexServiceDefinition(name="AddShapeToThing",description="Add a thing shape to an existing thing",category="Things")
    public void AddShapeToThing(
            @BrilabexServiceParameter(name="name", description="Thing name",baseType="THINGNAME") String name,
            @BrilabexServiceParameter(name="thingShapeName", description="Thing shape name",baseType="THINGSHAPENAME") String thingShapeName)
    throws Exception
    {
        // Edits a clone of the stored thing rather than the stored object, then applies the change
        // by importing that clone. Fails if the thing or the shape is unknown, or if the shape is
        // already implemented.
        if(StringUtilities.isNullOrEmpty(name))
            throw new Exception("No name provided in AddShapeToThing");

        ThingManager thingManager = ThingManager.getInstance();
        Thing existingThing = (Thing) thingManager.readEntity(name, true);
        if(existingThing == null)
            throw new InvalidRequestException("Thing ["+name+"] does not exist",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        
        SerializationOptions options = new SerializationOptions(new SerializationOption[0]);
        Thing thing = EntitySerializationUtilities.cloneEntity(existingThing, options);
        
        ThingShapeManager thingShapeManager = ThingShapeManager.getInstance();
        ThingShape thingShape = thingShapeManager.getEntity(thingShapeName);
        if(thingShape == null)
            throw new InvalidRequestException("Thing Shape ["+thingShapeName+"] does not exist",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        
        if(thing.implementsShape(thingShape.getName()))
            throw new InvalidRequestException("Thing ["+thing.getName()+"] alread implements Thing Shape ["+thingShape.getName()+"]",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        
        // The shape is added as an EntityReference to the clone's implemented shapes. The stored
        // thing changes only through the import below.
        thing.getImplementedThingShapes().addMember(new EntityReference(thingShape));
        
        ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
        Iterator<BaseManager> managers = BrilaBexEntityManager.getInstance().getOrderedManagers().iterator();
        while(managers.hasNext()) {
            BaseManager manager = managers.next();
            RootEntityCollection entityCollection = new RootEntityCollection(manager.getCollectionType());
            importedEntityCollections.put(manager.getCollectionType(), entityCollection);
        }
        
        importedEntityCollections.get(RelationshipTypes.BrilabexRelationshipTypes.Things).put(thing.getName(), thing);
        // The import reason names both the shape and the thing, e.g. "Adding ThingShape S1 to
        // thing T1".
        processImport(importedEntityCollections,"Adding ThingShape "+thingShapeName+" to thing "+name);        
    }// end of AddShapeToThing

    @BrilabexExtensionApiMethod(since={6,6})
    @BrilabexServiceDefinition(name="AddShapeToThingTemplate",description="Add a thing shape to an existing thing template",category="ThingTemplates")
    public void AddShapeToThingTemplate(
            @BrilabexServiceParameter(name="name", description="Thing template name",baseType="THINGTEMPLATENAME") String name,
            @BrilabexServiceParameter(name="thingShapeName", description="Thing shape name",baseType="THINGSHAPENAME") String thingShapeName)
    throws Exception
    {
        // Template counterpart of AddShapeToThing: clone, add the shape reference, then import the
        // clone into the ThingTemplates collection.
        if(StringUtilities.isNullOrEmpty(name))
            throw new Exception("No name provided in AddShapeToThingTemplate");

        ThingTemplateManager thingTemplateManager = ThingTemplateManager.getInstance();
        ThingTemplate existingThingTemplate = (ThingTemplate) thingTemplateManager.readEntity(name, true);
        if(existingThingTemplate == null)
            throw new InvalidRequestException("Thing Template ["+name+"] does not exist",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        
        SerializationOptions options = new SerializationOptions(new SerializationOption[0]);
        ThingTemplate thingTemplate = EntitySerializationUtilities.cloneEntity(existingThingTemplate, options);
        
        ThingShapeManager thingShapeManager = ThingShapeManager.getInstance();
        ThingShape thingShape = thingShapeManager.getEntity(thingShapeName);
        if(thingShape == null)
            throw new InvalidRequestException("Thing Shape ["+thingShapeName+"] does not exist",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        
        if(thingTemplate.implementsShape(thingShape.getName()))
            throw new InvalidRequestException("Thing Template ["+thingTemplate.getName()+"] alread implements Thing Shape ["+thingShape.getName()+"]",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        
        thingTemplate.getImplementedThingShapes().addMember(new EntityReference(thingShape));
        
        ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
        Iterator<BaseManager> managers = BrilaBexEntityManager.getInstance().getOrderedManagers().iterator();
        while(managers.hasNext()) {
            BaseManager manager = managers.next();
            RootEntityCollection entityCollection = new RootEntityCollection(manager.getCollectionType());
            importedEntityCollections.put(manager.getCollectionType(), entityCollection);
        }
        
        importedEntityCollections.get(RelationshipTypes.BrilabexRelationshipTypes.ThingTemplates).put(thingTemplate.getName(), thingTemplate);
        processImport(importedEntityCollections,"Adding ThingShape "+thingShapeName+" to thing tempalte "+name);        
    }// end of AddShapeToThingTemplate

    @BrilabexExtensionApiMethod(since={6,6})
    @BrilabexServiceDefinition(name="RemoveShapeFromThing",description="Remove a thing shape from an existing thing",category="Things")
    public void RemoveShapeFromThing(
            @BrilabexServiceParameter(name="name", description="Thing name",baseType="THINGNAME") String name,
            @BrilabexServiceParameter(name="thingShapeName", description="Thing shape name",baseType="THINGSHAPENAME") String thingShapeName)
    throws Exception
    {
        // Removes the shape reference from a clone of the thing and imports the clone.
        if(StringUtilities.isNullOrEmpty(name))
            throw new Exception("No name provided in RemoveShapeFromThing");

        ThingManager thingManager = ThingManager.getInstance();
        Thing existingThing = (Thing)thingManager.readEntity(name,true);
        if(existingThing == null)
            throw new InvalidRequestException("Thing ["+name+"] does not exist",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        
        SerializationOptions options = new SerializationOptions(new SerializationOption[0]);
        Thing thing = EntitySerializationUtilities.cloneEntity(existingThing, options);
        
        ThingShapeManager thingShapeManager = ThingShapeManager.getInstance();
        ThingShape thingShape = thingShapeManager.getEntity(thingShapeName);
        if(thingShape == null)
            throw new InvalidRequestException("Thing Shape ["+thingShapeName+"] does not exist",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        
        thing.getImplementedThingShapes().removeMember(new EntityReference(thingShape));
        
        ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
        Iterator<BaseManager> managers = BrilaBexEntityManager.getInstance().getOrderedManagers().iterator();
        while(managers.hasNext()) {
            BaseManager manager = managers.next();
            RootEntityCollection entityCollection = new RootEntityCollection(manager.getCollectionType());
            importedEntityCollections.put(manager.getCollectionType(), entityCollection);
        }
        
        importedEntityCollections.get(RelationshipTypes.BrilabexRelationshipTypes.Things).put(thing.getName(), thing);
        processImport(importedEntityCollections,"Removing ThingShape "+thingShapeName+" from thing "+name);        
    }// end of RemoveShapeFromThing

    @BrilabexExtensionApiMethod(since={6,6})
    @BrilabexServiceDefinition(name="RemoveShapeFromThingTemplate",description="Remove a thing shape from an existing thing template",category="ThingTemplates")
    public void RemoveShapeFromThingTemplate(
            @BrilabexServiceParameter(name="name", description="Thing template name",baseType="THINGTEMPLATENAME") String name,
            @BrilabexServiceParameter(name="thingShapeName", description="Thing shape name",baseType="THINGSHAPENAME") String thingShapeName)
    throws Exception
    {
        // Template counterpart of RemoveShapeFromThing. The template must currently list the shape
        // (STATUS_NOT_FOUND otherwise) before it is removed from the clone.
        if(StringUtilities.isNullOrEmpty(name))
            throw new Exception("No name provided in RemoveShapeFromThingTemplate");

        ThingTemplateManager thingTemplateManager = ThingTemplateManager.getInstance();
        ThingTemplate existingThingTemplate = (ThingTemplate)thingTemplateManager.readEntity(name,true);
        if(existingThingTemplate == null)
            throw new InvalidRequestException("Thing Template ["+name+"] does not exist",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        
        SerializationOptions options = new SerializationOptions(new SerializationOption[0]);
        ThingTemplate thingTemplate = EntitySerializationUtilities.cloneEntity(existingThingTemplate, options);
        
        ThingShapeManager thingShapeManager = ThingShapeManager.getInstance();
        ThingShape thingShape = thingShapeManager.getEntity(thingShapeName);
        if(thingShape == null)
            throw new InvalidRequestException("Thing Shape ["+thingShapeName+"] does not exist",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        
        if(!thingTemplate.getImplementedThingShapes().containsMember(new EntityReference(thingShape)))
            throw new InvalidRequestException("Thing Shape ["+thingShapeName+"] is not implemented by template ["+thingTemplate.getName()+"]",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        
        if(!thingTemplate.getImplementedThingShapes().containsMember(new EntityReference(thingShape)))
            throw new InvalidRequestException("Thing Shape ["+thingShapeName+"] is not implemented by template ["+thingTemplate.getName()+"]",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        
        thingTemplate.getImplementedThingShapes().removeMember(new EntityReference(thingShape));
        
        ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
        Iterator<BaseManager> managers = BrilaBexEntityManager.getInstance().getOrderedManagers().iterator();
        while(managers.hasNext()) {
            BaseManager manager = managers.next();
            RootEntityCollection entityCollection = new RootEntityCollection(manager.getCollectionType());
            importedEntityCollections.put(manager.getCollectionType(), entityCollection);
        }
        
        importedEntityCollections.get(RelationshipTypes.BrilabexRelationshipTypes.ThingTemplates).put(thingTemplate.getName(), thingTemplate);
        processImport(importedEntityCollections,"Remove ThingShape "+thingShapeName+" from thing template "+name);        
    }// end of RemoveShapeFromThingTemplate

    @BrilabexExtensionApiMethod(since={6,6})
    @BrilabexServiceDefinition(name="RestartDependenciesForThingTemplate",description="Restart dependencies for an existing thing template",category="ThingTemplates")
    public void RestartDependenciesForThingTemplate(
            @BrilabexServiceParameter(name="name", description="Thing template name",baseType="THINGTEMPLATENAME") String name)
            throws Exception
    {
        // Re-imports an unchanged clone of the template. Whatever happens to dependents comes from
        // processing that import. The lookup uses readEntityDirect, not readEntity.
        if(StringUtilities.isNullOrEmpty(name))
            throw new Exception("No name provided in RestartDependenciesForThingTemplate");
        
        ThingTemplateManager thingTemplateManager = ThingTemplateManager.getInstance();
        ThingTemplate existingThingTemplate = (ThingTemplate) thingTemplateManager.readEntityDirect(name, true);
        if(existingThingTemplate == null)
            throw new InvalidRequestException("Thing Template ["+name+"] does not exist",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        
        SerializationOptions options = new SerializationOptions(new SerializationOption[0]);
        ThingTemplate thingTemplate = EntitySerializationUtilities.cloneEntity(existingThingTemplate, options);
        
        ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
        Iterator<BaseManager> managers = BrilaBexEntityManager.getInstance().getOrderedManagers().iterator();
        while(managers.hasNext()) {
            BaseManager manager = managers.next();
            RootEntityCollection entityCollection = new RootEntityCollection(manager.getCollectionType());
            importedEntityCollections.put(manager.getCollectionType(), entityCollection);
        }
        
        importedEntityCollections.get(RelationshipTypes.BrilabexRelationshipTypes.ThingTemplates).put(thingTemplate.getName(), thingTemplate);
        processImport(importedEntityCollections,"Restarting Dependencies For Thing Template "+name);        
    }// end of RestartDependenciesForThingTemplate

    @BrilabexExtensionApiMethod(since={6,6})
    @BrilabexServiceDefinition(name="RestartDependenciesForThingShape",description="Restart dependencies for an existing thing template",category="ThingShapes")
    public void RestartDependenciesForThingShape(
            @BrilabexServiceParameter(name="name", description="Thing shape name",baseType="THINGSHAPENAME") String name)
            throws Exception
    {
        // Shape counterpart of RestartDependenciesForThingTemplate. It re-imports an unchanged
        // clone into the ThingShapes collection.
        if(StringUtilities.isNullOrEmpty(name))
            throw new Exception("No name provided in RestartDependenciesForThingShape");
        
        ThingShapeManager thingShapeManager = ThingShapeManager.getInstance();
        ThingShape existingThingShape = (ThingShape) thingShapeManager.readEntityDirect(name, true);
        if(existingThingShape == null)
            throw new InvalidRequestException("Thing Shape ["+name+"] does not exist",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        
        SerializationOptions options = new SerializationOptions(new SerializationOption[0]);
        ThingShape thingShape = EntitySerializationUtilities.cloneEntity(existingThingShape, options);
        
        ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
        Iterator<BaseManager> managers = BrilaBexEntityManager.getInstance().getOrderedManagers().iterator();
        while(managers.hasNext()) {
            BaseManager manager = managers.next();
            RootEntityCollection entityCollection = new RootEntityCollection(manager.getCollectionType());
            importedEntityCollections.put(manager.getCollectionType(), entityCollection);
        }
        
        importedEntityCollections.get(RelationshipTypes.BrilabexRelationshipTypes.ThingShapes).put(thingShape.getName(), thingShape);
        processImport(importedEntityCollections,"Restarting Dependencies For Thing Shape "+name);        
    }// end of RestartDependenciesForThingShape

    // Finds the manager from a collection type name such as Things, not an entity type. An unknown
    // type or an empty name gives STATUS_BAD_REQUEST, and a missing entity gives STATUS_NOT_FOUND.
    // Read permission is checked on the entity found by getEntity, and readEntity then loads the
    // object that is returned.
    private RootEntity loadEntity(String type, String name) throws Exception {
        BaseManager manager = BaseManager.getManagerFromCollectionType(type);
        if(manager == null)
            throw new InvalidRequestException("Invalid Type ["+type+"]", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        RootEntity entity;
        if(StringUtilities.isNullOrEmpty(name)) {
            throw new InvalidRequestException("Invalid Name", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        } else {
            entity = manager.getEntity(name);
            if (entity == null)
            {
                String message = buildComposerRegexKeyMessageForEntityNotFound(name);
                throw new InvalidRequestException(message, RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
            }
            manager.checkReadPermission(entity, false);
            entity = manager.readEntity(name, false);
            return entity;
        }
    }

    @BrilabexExtensionApiMethod(since={6,6})
    @BrilabexServiceDefinition(name="ReadEntityAsJSON",description="Read an entity as JSON")
    @BrilabexServiceResult(name="result",description="Entity definition",baseType="JSON")
    public JSONObject ReadEntityAsJSON(
            @BrilabexServiceParameter(name="type", description="Entity Collection Type (Things, Mashups, Users, etc)",baseType="STRING") String type,
            @BrilabexServiceParameter(name="name", description="Entity Name",baseType="STRING") String name,
            @BrilabexServiceParameter(name="key", description="Encryption-Decryption key name",baseType="STRING", aspects={"defaultValue:"}) String key) throws Exception
    {
        // The entity is loaded before the encryption key is switched, so lookup or permission
        // errors leave the key untouched.
        RootEntity entity = loadEntity(type, name);
        // The previous key name is saved and restored in finally, so the key set from the argument
        // applies only while this entity is serialized, whether that succeeds or fails.
        String originalEncryptionKeyName = SecurityKeys.getEncryptionKeyName();
        try
        {
          SecurityKeys.setEncryptionKeyName(key);
          SerializationOptions options = new SerializationOptions(new SerializationOption[0]);
          // toJSON returns a pending result. get waits for at most 30 units of
          // SerializationUtilities.DEFAULT_UNIT.
          return entity.toJSON(options).get(30L, SerializationUtilities.DEFAULT_UNIT);
        } finally {
          SecurityKeys.setEncryptionKeyName(originalEncryptionKeyName);
        }
    }

    @BrilabexExtensionApiMethod(since={6,6})
    @BrilabexServiceDefinition(name="ReadEntityDefinitionAsJSON",description="Read the definition for an entity as JSON")
    @BrilabexServiceResult(name="result",description="Entity definition",baseType="JSON")
    public JSONObject ReadEntityDefinitionAsJSON(
            @BrilabexServiceParameter(name="type", description="Entity Collection Type (Things, Mashups, Users, etc)",baseType="STRING") String type,
            @BrilabexServiceParameter(name="name", description="Entity Name",baseType="STRING") String name
    ) throws Exception
    {
        RootEntity entity = loadEntity(type, name);
        // DEFINITION_ONLY mode, no encryption key change, and the same 30-unit wait as
        // ReadEntityAsJSON.
        SerializationOptions options = new SerializationOptions(new SerializationOption[]{SerializationOptions.ModeOption.DEFINITION_ONLY});
        return entity.toJSON(options).get(30L, SerializationUtilities.DEFAULT_UNIT);
    }

    // Passes true as the isSql flag of getEntityList. GetEntityListByRegEx passes false; otherwise
    // the two services behave the same.
    @BrilabexExtensionApiMethod(since={6,6})
    @BrilabexServiceDefinition(name="GetEntityList",description="Retrieve a list of all model entities")
    @BrilabexServiceResult(name="result",description="Matching entries",baseType="INFOTABLE",aspects={"dataShape:RootEntityList"})
    public InfoTable GetEntityList(
            @BrilabexServiceParameter(name="type", description="Entity Type (Thing, Mashup, User, etc)",baseType="STRING") String type,
            @BrilabexServiceParameter(name="nameMask", description="Entity name pattern to match",baseType="STRING") String nameMask,
            @BrilabexServiceParameter(name="tags", description="Tags",baseType="TAGS",aspects= {"tagType:ModelTags"}) TagCollection tags,
            @BrilabexServiceParameter(name="maxItems", description="Maximum number of items to return",baseType="NUMBER", aspects={"defaultValue:500"}) Double maxItems
    ) throws Exception
    {
        return getEntityList(type,nameMask,tags,maxItems,true);
    }// end of GetEntityList

    @BrilabexExtensionApiMethod(since={9,0})
    @BrilabexServiceDefinition(name="GetEntityListByRegEx",description="Retrieve a list of all model entities using the nameMask regex expression")
    @BrilabexServiceResult(name="result",description="Matching entries",baseType="INFOTABLE",aspects={"dataShape:RootEntityList"})
    public InfoTable GetEntityListByRegEx(
            @BrilabexServiceParameter(name="type", description="Entity Type (Thing, Mashup, User, etc)",baseType="STRING") String type,
            @BrilabexServiceParameter(name="nameMask", description="Entity name pattern to match",baseType="STRING") String nameMask,
            @BrilabexServiceParameter(name="tags", description="Tags",baseType="TAGS",aspects= {"tagType:ModelTags"}) TagCollection tags,
            @BrilabexServiceParameter(name="maxItems", description="Maximum number of items to return",baseType="NUMBER", aspects={"defaultValue:500"}) Double maxItems
    ) throws Exception
    {
        return getEntityList(type,nameMask,tags,maxItems,false);
    }// end of GetEntityListByRegEx

	// Lists entities of one entity type that are visible, whose tags match, and whose name passes
	// the optional LikeFilter. The list is capped at maxItems and then sorted by name. The manager
	// is found by entity type (e.g. Thing), unlike loadEntity, which uses collection types.
	private InfoTable getEntityList(String type, String nameMask, TagCollection tags, Double maxItems, Boolean isSql) throws Exception {
		if ( StringUtilities.isNullOrEmpty(type) ) {
			throw new InvalidRequestException("You Must Specify An Entity Type", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);				
		}
			
		BaseManager manager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityType(type);
		if (manager == null) {
			throw new InvalidRequestException("Invalid Entity Type [" + type + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);				
		}

		RootEntityCollection collection = manager.getEntityCollection();
		InfoTable entries = InfoTableInstanceFactory.createInfoTableFromDataShape("RootEntityList");
		
		int nItemCount=0;
		int nMaxItems=500;
		// maxItems is truncated to int, so 2.9 becomes 2. The cap is checked after a row is added,
		// so a maxItems of 0 still returns one row when any entity matches.
		if(maxItems!=null) nMaxItems = maxItems.intValue();
		
		try{
			AndFilterCollection allFilters = null;
			if(StringUtilities.isNonEmpty(nameMask)) {
				allFilters = new AndFilterCollection();
				allFilters.addFilter(new LikeFilter("name", nameMask, isSql, true, false)); 
				// The filter's fields are resolved against the RootEntityList data shape, which is
				// the shape the rows are checked and stored in.
				allFilters.resolveFields(entries.getDataShape());
			}
			
			// The cap applies in collection iteration order, before sorting. With a cap of 500,
			// the result is the first 500 matches met, sorted afterwards, not the 500 names that
			// come first alphabetically.
			for(RootEntity entity : collection.values()) {
				RootEntity rootEntity = entity;
				
				// make sure the entity is visible and matches the tags passed in
				if(!rootEntity.isVisible() || !rootEntity.getTags().matches(tags))
					continue;
				
				// The same ValueCollection is used both for the filter test and as the row added
				// to the result.
				ValueCollection entryValues = rootEntity.toEntityValueCollection();
				if(allFilters!=null) {
					if(allFilters.evaluateFilter(entryValues)) {
						entries.addRow(entryValues);
						++nItemCount;
						if(nItemCount>=nMaxItems) {
							break;
						}
					}
				}
				else {
					entries.addRow(entryValues);
					++nItemCount;
					if(nItemCount>=nMaxItems) {
						break;
					}
				}
			}
		}
		catch(Exception ex){
			// Any failure while filtering or building rows is rethrown as a plain Exception that
			// carries only the message text.
			throw new Exception("Unable to get entity list : " + ex.getMessage());
		}
		
		// sort by name
		SortCollection sorts = new SortCollection();
		// Rows are sorted by name in ascending order just before the table is returned.
		sorts.addSort(new GenericSorter("name", true, false));
		entries.sortRows(sorts);		
		
		return entries;
	}

	// Uses the same selection as GetEntityList, with an extra run-time permission check on each
	// entity, and passes true as isSql.
	@BrilabexExtensionApiMethod(since = {6, 6})
	@BrilabexServiceDefinition(name="GetEntityListWithPermissionMask", description = "Retrieve a list of all model entities for which the current user has a specific permission")
	@BrilabexServiceResult(name="result", description="Matching entries", baseType="INFOTABLE", aspects={"dataShape:RootEntityList"})		
	public InfoTable GetEntityListWithPermissionMask(
			@BrilabexServiceParameter(name = "type", description = "Entity Type (Thing, Mashup, User, etc)", baseType="STRING") String type,
			@BrilabexServiceParameter(name="nameMask", description= "Entity name pattern to match", baseType="STRING") String nameMask,
			@BrilabexServiceParameter(name="permissionType", description= "Permission Type (ServiceInvoke, PropertyRead, PropertyWrite, etc.)", baseType="STRING") String permissionType,
			@BrilabexServiceParameter(name="permissionTarget", description= "Permission target", baseType="STRING") String permissionTarget,
			@BrilabexServiceParameter(name="tags", description= "Tags", baseType="TAGS", aspects={"tagType:ModelTags"}) TagCollection tags,
			@BrilabexServiceParameter(name="maxItems", description= "Maximum number of items to return", baseType="NUMBER", aspects={"defaultValue:500"}) Double maxItems)
					throws Exception {
		
		return getEntityListWithPermissionMask(type, nameMask, permissionType, permissionTarget, tags, maxItems, true);
	}

	// Regex-flag variant of GetEntityListWithPermissionMask that passes false as isSql.
	@BrilabexExtensionApiMethod(since = {9, 0})
	@BrilabexServiceDefinition(name="GetEntityListWithPermissionMaskByRegEx", description = "Retrieve a list of all model entities for which the current user has a specific permission")
	@BrilabexServiceResult(name="result", description="Matching entries", baseType="INFOTABLE", aspects={"dataShape:RootEntityList"})		
	public InfoTable GetEntityListWithPermissionMaskByRegEx(
			@BrilabexServiceParameter(name = "type", description = "Entity Type (Thing, Mashup, User, etc)", baseType="STRING") String type,
			@BrilabexServiceParameter(name="nameMask", description= "Entity name pattern to match", baseType="STRING") String nameMask,
			@BrilabexServiceParameter(name="permissionType", description= "Permission Type (ServiceInvoke, PropertyRead, PropertyWrite, etc.)", baseType="STRING") String permissionType,
			@BrilabexServiceParameter(name="permissionTarget", description= "Permission target", baseType="STRING") String permissionTarget,
			@BrilabexServiceParameter(name="tags", description= "Tags", baseType="TAGS", aspects={"tagType:ModelTags"}) TagCollection tags,
			@BrilabexServiceParameter(name="maxItems", description= "Maximum number of items to return", baseType="NUMBER", aspects={"defaultValue:500"}) Double maxItems)
					throws Exception {

		return getEntityListWithPermissionMask(type, nameMask, permissionType, permissionTarget, tags, maxItems, false);
	}

	// Like getEntityList, but also requires a permission type and a target. Invisible entities are
	// not skipped. A matching entity is added only when checkRunTimeAuthorization for the current
	// security context returns without throwing.
	private InfoTable getEntityListWithPermissionMask(String type, String nameMask, String permissionType, String permissionTarget,
													 TagCollection tags, Double maxItems, Boolean isSql) throws Exception {
		if ( StringUtilities.isNullOrEmpty(type) ) {
			throw new InvalidRequestException("You Must Specify An Entity Type", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}

		BaseManager manager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityType(type);
		if (manager == null) {
			throw new InvalidRequestException("Invalid Entity Type [" + type + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		if( StringUtilities.isNullOrEmpty(permissionType) ) {
			throw new InvalidRequestException("You Must Specify A Permission Type", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}
		if( StringUtilities.isNullOrEmpty(permissionTarget) ) {
			throw new InvalidRequestException("You Must Specify A Permission Target", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}

		// permissionType must resolve through PermissionTypes.fromString. A null result gives
		// STATUS_NOT_ACCEPTABLE.
		PermissionTypes permission = PermissionTypes.fromString(permissionType);
		if (permission == null) {
			throw new InvalidRequestException("Invalid Permission Type [" + permissionType + "]", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}

		RootEntityCollection collection = manager.getEntityCollection();
		InfoTable entries = InfoTableInstanceFactory.createInfoTableFromDataShape("RootEntityList");

		int nItemCount=0;
		int nMaxItems=500;
		if(maxItems!=null) nMaxItems = maxItems.intValue();

		try{
			AndFilterCollection allFilters = null;
			if(StringUtilities.isNonEmpty(nameMask)) {
				allFilters = new AndFilterCollection();
				allFilters.addFilter(new LikeFilter("name", nameMask, isSql, true, false));
				allFilters.resolveFields(entries.getDataShape());
			}

			for(RootEntity entity : collection.values()) {
				RootEntity rootEntity = entity;

				// make sure the entity matches the tags passed in (non-visible entities are not filtered out)
				if(!rootEntity.getTags().matches(tags))
					continue;

				ValueCollection entryValues = rootEntity.toEntityValueCollection();
				if(allFilters!=null) {
					if(allFilters.evaluateFilter(entryValues)) {
						// A denied check is detected only by its exception. The exception is
						// ignored, and the row is not added.
						try {
							rootEntity.checkRunTimeAuthorization(permission, permissionTarget, ThreadLocalContext.getSecurityContext(), false);
							entries.addRow(entryValues);
						} catch (Exception ignored) {}

						++nItemCount;
						if(nItemCount>=nMaxItems) {
							break;
						}
					}
				}
				else {

					try {
						rootEntity.checkRunTimeAuthorization(permission, permissionTarget, ThreadLocalContext.getSecurityContext(), false);
						entries.addRow(entryValues);
					} catch (Exception ignored) {}

					++nItemCount;
					if(nItemCount>=nMaxItems) {
						break;
					}
				}
			}
		}
		catch(Exception ex){
			throw new Exception("Unable to get entity list : " + ex.getMessage());
		}

		// sort by name
		SortCollection sorts = new SortCollection();
		sorts.addSort(new GenericSorter("name", true, false));
		entries.sortRows(sorts);

		return entries;
	}

	// True when ThingManager resolves the given name or identifier to an actual thing name, and
	// false when it returns null.
	@BrilabexExtensionApiMethod(since = {6, 6})
	@BrilabexServiceDefinition(name = "IsRemoteThingBound", description = "Check to see if a remote thing is bound")
	@BrilabexServiceResult(name = "result", description = "Binding status", baseType = "BOOLEAN")
	public Boolean IsRemoteThingBound(
			@BrilabexServiceParameter(name = "name", description = "Thing Name or Identifier", baseType = "STRING") String name)
					throws Exception {
		
		return ThingManager.getInstance().getActualThingName(name) != null;
	}
	
	@BrilabexExtensionApiMethod(since = {6, 6})
	@BrilabexServiceDefinition(name = "GetThingNameForIdentifier", description = "Get the thing name associated with an identifier")
	@BrilabexServiceResult(name = "result", description = "Thing name", baseType = "THINGNAME")
	public String GetThingNameForIdentifier(
			@BrilabexServiceParameter(name = "identifier", description = "Identifier", baseType = "STRING") String identifier)
					throws Exception {
		
		// The identifier is prefixed with '*' before the lookup. A null result becomes an empty
		// string, so the service never returns null.
		String thingName = ThingManager.getInstance().getActualThingName('*' + identifier);
		if(thingName == null)
			thingName = "";
		
		return thingName;
	}
	// Shared by CloneUser and CloneUserWithGroups. It requires a non-empty name (plain Exception),
	// a new name that is free via getEntityDirect, and a source found via getEntity. The source is
	// cloned, renamed after name validation with the User type, and given the new password before
	// import. A null description or empty tags keep whatever the clone carried.
	private void internalCloneUser(String sourceUserName, String name, String description,
								   TagCollection tags, String password) throws Exception {
		if(StringUtilities.isNullOrEmpty(name)) {
			throw new Exception("No name provided in CloneUser");
		}

		UserManager userManager = UserManager.getInstance();
		User existingUser = userManager.getEntityDirect(name);
		if(existingUser != null) {
			throw new InvalidRequestException(
					"User [" + name + "] already exists",
					RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}

		existingUser = userManager.getEntity(sourceUserName);
		if(existingUser == null) {
			throw new InvalidRequestException(
					"User [" + sourceUserName + "] does not exist",
					RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		SerializationOptions options = new SerializationOptions(new SerializationOption[]{});
		User newUser = EntitySerializationUtilities.cloneEntity(existingUser, options);
		EntityUtilities.validateEntityName(name,
				RelationshipTypes.BrilabexRelationshipTypes.User);
		newUser.setName(name);
		if(description != null) newUser.setDescription(description);
		if(CollectionUtilities.isNonEmpty(tags)) newUser.setTags(tags);

		// The password is checked after cloning but before anything is imported, so a missing
		// password creates no user.
		if (StringUtilities.isNullOrEmpty(password)) {
			// we can't have a username with a blank password
			throw new Exception("No password provided in CloneUser");
		}
		// The password string is passed on as a char array.
		newUser.setPlainTextPassword(password.toCharArray());

		newUser.initializeEntity(ContextType.NONE);

		// now invoke the processImport to copy this in
		ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
		for(BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
			RootEntityCollection entityCollection = new RootEntityCollection(manager.getCollectionType());
			importedEntityCollections.put(manager.getCollectionType(), entityCollection);
		}

		// add the items to the appropriate collections
		RootEntityCollection updatedEntityCollection =
				importedEntityCollections.get(RelationshipTypes.BrilabexRelationshipTypes.Users);
		updatedEntityCollection.put(newUser.getName(), newUser);
		processImport(importedEntityCollections, "Created Programmatically");
	}

	// Adds the target user to each group the source user belongs to, resolving every reference
	// with getReferenceDirect. A reference that resolves to null is skipped with a warning, so the
	// copy can be partial without the call failing.
	private void cloneGroupMemberships(String sourceUserName, String targetUserName) throws Exception {
		// Now we need to copy over all the group memberships from the source user
		User thisUser = UserUtilities.findUser(sourceUserName);
		if (thisUser == null) {
			throw new InvalidRequestException(
					"User [" + sourceUserName + "] does not exist",
					RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		EntityReferenceCollection  myGroups  = thisUser.getGroups();

		// And add them to our new user if we can
		User targetUser = UserUtilities.findUser(targetUserName);
		for ( EntityReference groupInst : myGroups ) {
			Group myNewGroup = (Group)(groupInst.getReferenceDirect());
			if (myNewGroup == null) {
				_logger.warn("Warning:  Not all Group Memberships assigned due to security restrictions when cloning user: {}", targetUserName);
			} else {
				targetUser.addGroup(myNewGroup);
			}
		}
	}
	
	// Wraps one organization in a reference list and applies PermissionChange.Set, replacing the
	// visibility of every entity matched by tags or project.
	@BrilabexExtensionApiMethod(since = {7, 1})
	@BrilabexServiceDefinition(name = "SetEntityVisibility", description = "Set visibility on a set of entities", category = "Permissions", aspects = {"isAdmin:true"})
	public void SetEntityVisibility(@BrilabexServiceParameter(name = "organizationName", description = "Name of the Organization to use for visibility permissions", baseType = "STRING") String organizationName,
			@BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = { "tagType:ModelTags" }) TagCollection tags,
			@BrilabexServiceParameter(name = "projectName", description = "Project name", baseType = "PROJECTNAME") String projectName,
			@BrilabexServiceParameter(name = "includeDependents", description = "Include dependent projects", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean includeDependents)
					throws Exception {

		EntityReferenceCollection organizationReferences = new EntityReferenceCollection();
		organizationReferences.add(getOrganization(organizationName));
		
		setEntityVisibility(organizationReferences, PermissionChange.Set, tags, projectName, includeDependents);
	}

	// Same as SetEntityVisibility, but adds the organization to each matched entity's existing
	// visibility.
	@BrilabexExtensionApiMethod(since = {7, 2})
	@BrilabexServiceDefinition(name = "AddEntityVisibility", description = "Add visibility to a set of entities", category = "Permissions", aspects = {"isAdmin:true"})
	public void AddEntityVisibility(@BrilabexServiceParameter(name = "organizationName", description = "Name of the Organization to use for visibility permissions", baseType = "STRING") String organizationName,
							  @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = { "tagType:ModelTags" }) TagCollection tags,
							  @BrilabexServiceParameter(name = "projectName", description = "Project name", baseType = "PROJECTNAME") String projectName,
							  @BrilabexServiceParameter(name = "includeDependents", description = "Include dependent projects", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean includeDependents)
			throws Exception {

		EntityReferenceCollection organizationReferences = new EntityReferenceCollection();
		organizationReferences.add(getOrganization(organizationName));

		setEntityVisibility(organizationReferences, PermissionChange.Add, tags, projectName, includeDependents);
	}
	
	// Removes visibility for one organization from every entity matched by tags or project.
	@BrilabexExtensionApiMethod(since = {7, 1})
	@BrilabexServiceDefinition(name = "DeleteEntityVisibility", description = "Delete visibility on a set of entities", category = "Permissions", aspects = {"isAdmin:true"})
	public void DeleteEntityVisibility(@BrilabexServiceParameter(name = "organizationName", description = "Name of the Organization to use for visibility permissions", baseType = "STRING") String organizationName,
			@BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = { "tagType:ModelTags" }) TagCollection tags,
			@BrilabexServiceParameter(name = "projectName", description = "Project name", baseType = "PROJECTNAME") String projectName,
			@BrilabexServiceParameter(name = "includeDependents", description = "Include dependent projects", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean includeDependents)
					throws Exception {

		EntityReferenceCollection organizationReferences = new EntityReferenceCollection();
		organizationReferences.add(getOrganization(organizationName));
		
		setEntityVisibility(organizationReferences, PermissionChange.Delete, tags, projectName, includeDependents);
	}

	// Accepts several organizations or units from an EntityReference table. An empty table gives
	// an empty reference list, and with Set every matched entity then ends up with an empty
	// visibility collection.
	@BrilabexExtensionApiMethod(since = {7, 2})
	@BrilabexServiceDefinition(name = "SetEntityVisibilities", description = "Set visibility on a set of entities for multiple Organizations/OrganizationalUnits. This replaces all existing visibility for the Entities.", category = "Permissions", aspects = {"isAdmin:true"})
	public void SetEntityVisibilities(@BrilabexServiceParameter(name = "organizationReferences", description = "List of Organizations/OrganizationalUnits to use for visibility permissions", baseType = "INFOTABLE", aspects = {"dataShape:EntityReference"}) InfoTable organizationReferences,
			@BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = { "tagType:ModelTags" }) TagCollection tags,
			@BrilabexServiceParameter(name = "projectName", description = "Project name", baseType = "PROJECTNAME") String projectName,
			@BrilabexServiceParameter(name = "includeDependents", description = "Include dependent projects", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean includeDependents)
					throws Exception {

		setEntityVisibility(getOrganizations(organizationReferences), PermissionChange.Set, tags, projectName, includeDependents);
	}

	// Table-based Add. Every row must name an existing organization or unit before any entity is
	// touched.
	@BrilabexExtensionApiMethod(since = {7, 2})
	@BrilabexServiceDefinition(name = "AddEntityVisibilities", description = "Add visibility on a set of entities for multiple Organizations/OrganizationalUnits", category = "Permissions", aspects = {"isAdmin:true"})
	public void AddEntityVisibilities(@BrilabexServiceParameter(name = "organizationReferences", description = "List of Organizations/OrganizationalUnits to use for visibility permissions", baseType = "INFOTABLE", aspects = {"dataShape:EntityReference"}) InfoTable organizationReferences,
			@BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = { "tagType:ModelTags" }) TagCollection tags,
			@BrilabexServiceParameter(name = "projectName", description = "Project name", baseType = "PROJECTNAME") String projectName,
			@BrilabexServiceParameter(name = "includeDependents", description = "Include dependent projects", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean includeDependents)
					throws Exception {

		setEntityVisibility(getOrganizations(organizationReferences), PermissionChange.Add, tags, projectName, includeDependents);

	}

	// Table-based Delete. Each reference is removed from the matched entities' visibility
	// collections.
	@BrilabexExtensionApiMethod(since = {7, 2})
	@BrilabexServiceDefinition(name = "DeleteEntityVisibilities", description = "Delete visibility on a set of entities for multiple Organizations/OrganizationalUnits", category = "Permissions", aspects = {"isAdmin:true"})
	public void DeleteEntityVisibilities(@BrilabexServiceParameter(name = "organizationReferences", description = "List of Organizations/OrganizationalUnits to use for visibility permissions", baseType = "INFOTABLE", aspects = {"dataShape:EntityReference"}) InfoTable organizationReferences,
			@BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = { "tagType:ModelTags" }) TagCollection tags,
			@BrilabexServiceParameter(name = "projectName", description = "Project name", baseType = "PROJECTNAME") String projectName,
			@BrilabexServiceParameter(name = "includeDependents", description = "Include dependent projects", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean includeDependents)
			throws Exception {

		setEntityVisibility(getOrganizations(organizationReferences), PermissionChange.Delete, tags, projectName, includeDependents);
	}

	// Requires non-empty tags or a non-empty project name, otherwise STATUS_BAD_REQUEST. For each
	// ordered manager, entities whose tags match and whose project matches (including dependent
	// projects when includeDependents is true) are passed to updateVisibility.
	private void setEntityVisibility(EntityReferenceCollection organizationReferences, PermissionChange permissionChange, TagCollection tags, String projectName, Boolean includeDependents)
			throws InvalidRequestException {

		if ((tags != null && !tags.isEmpty()) || !StringUtilities.isNullOrEmpty(projectName)) {
			// iterate over all the managers calling operateOnEntities on them
			// with our filter
			for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
				// Both conditions must hold: the entity's tags match the given tags, and its
				// project matches the project rule.
				manager.operateOnEntities(rootEntity -> rootEntity.getTags().matches(tags) && Project.isProjectMatching(rootEntity.getProjectName(), projectName, includeDependents),
						rootEntity -> updateVisibility(permissionChange, organizationReferences ,rootEntity));
			}
		} else {
			throw new InvalidRequestException("Tags or Project Name Must Be Specified", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}
	}

    // Selects things that implement the given shape or template and whose property values pass the
    // query's filters, then replaces their visibility.
    @BrilabexExtensionApiMethod(since = { 7, 2 })
    @BrilabexServiceDefinition(name = "SetThingVisibility", description = "Set visibility on a set of entities. This replaces all existing visibility for the Things.", category = "Permissions", aspects = {"isAdmin:true"})
    public void SetThingVisibility(@BrilabexServiceParameter(name = "organizationReferences", description = "List of Organizations/OrganizationalUnits to use for visibility permissions", baseType = "INFOTABLE", aspects = {"dataShape:EntityReference"}) InfoTable organizationReferences,
                                   @BrilabexServiceParameter(name = "entityName", description = "Thing shape or template name", baseType = "STRING") String entityName,
                                   @BrilabexServiceParameter(name = "entityType", description = "ThingShape or ThingTemplate", baseType = "STRING") String entityType,
                                   @BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query
    ) throws Exception {
        updateThingVisibility(getOrganizations(organizationReferences), PermissionChange.Set, getTemplateOrShape(entityName, entityType), query);
    }

    // Same selection as SetThingVisibility, but adds the references to each thing's existing
    // visibility.
    @BrilabexExtensionApiMethod(since = { 7, 2 })
    @BrilabexServiceDefinition(name = "AddThingVisibility", description = "Add visibility on a set of entities", category = "Permissions", aspects = {"isAdmin:true"})
    public void AddThingVisibility(@BrilabexServiceParameter(name = "organizationReferences", description = "List of Organizations/OrganizationalUnits to use for visibility permissions", baseType = "INFOTABLE", aspects = {"dataShape:EntityReference"}) InfoTable organizationReferences,
                                   @BrilabexServiceParameter(name = "entityName", description = "Thing shape or template name", baseType = "STRING") String entityName,
                                   @BrilabexServiceParameter(name = "entityType", description = "ThingShape or ThingTemplate", baseType = "STRING") String entityType,
                                   @BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query
    ) throws Exception {
        updateThingVisibility(getOrganizations(organizationReferences), PermissionChange.Add, getTemplateOrShape(entityName, entityType), query);
    }

    // Returns one row per visible thing listed in thingReferences. Each row holds the effective
    // data shape's fields read as property values, plus a thingName column. Values are fetched in
    // one bulk call from the property value cache and passed to each thing as prefetched values.
    @BrilabexServiceDefinition(name = "GetThingPropertyValues", description = "Get Bulk properties for all the things of the datashape properties", category = "Properties")
    @BrilabexServiceResult(name = "result", description = "Property values for the given dataShape on all the things", baseType="INFOTABLE", aspects = {"dataShape:RootEntityList"})
    public InfoTable GetThingPropertyValues(@BrilabexServiceParameter(name = "thingReferences", description = "List of Things to use when getting properties", baseType = "INFOTABLE", aspects = {"dataShape:EntityReference"}) InfoTable thingReferences,
                                            @BrilabexServiceParameter(name= "dataShapeName", description="DataShape name", baseType="DATASHAPENAME") String dataShapeName
    ) throws Exception {

        // An unknown data shape gives STATUS_BAD_REQUEST before any thing is looked up.
        DataShape dataShape = DataShapeManager.getInstance().getEntity(dataShapeName);
        if(dataShape == null) {
            throw new InvalidRequestException("DataShape [" + dataShapeName + "] does not exist", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }
        FieldDefinitionCollection fdCollection = dataShape.getEffectiveDataShape().getFields();

        // getVisibleThings drops unknown or invisible things and repeated entries, so the result
        // can have fewer rows than the input table.
        Set<Thing> thingsVisibleSet = getVisibleThings(thingReferences);
        Set<String> thingNames = thingsVisibleSet.stream().map(Thing::getName).collect(Collectors.toSet());
        Set<String> propertyNames = fdCollection.keySet();

        // The thingName column is added only when the data shape has at least one field. Each row
        // still gets a thingName value at the put below. It goes into a copy of the effective
        // fields, so the stored data shape is left unchanged.
        DataShapeDefinition resultShape = dataShape.getEffectiveDataShape();
        if (propertyNames != null && !propertyNames.isEmpty()) {
            if (!propertyNames.contains("thingName")) {
                resultShape.addFieldDefinition(new FieldDefinition("thingName", BaseTypes.STRING));
            }
        }

        InfoTable infoTable = new InfoTable();
        infoTable.setDataShape(resultShape);

        // One bulk cache lookup for every pair of thing and property, keyed by thing name and then
        // by property name.
        Map<String, Map<String, VTQ>> thingPropMap = PropertyValueCacheFactory.getPropertyValueCache().getAll(thingNames, propertyNames);
        for (Thing thing : thingsVisibleSet) {
            Map<String, VTQ> prefetchValues = thingPropMap.get(thing.getName());
            ValueCollection row = thing.getPropertyValuesWithPrefetch(propertyNames, prefetchValues);
            row.put("thingName", new StringPrimitive(thing.getName()));
            infoTable.addRow(row);
        }
        return infoTable;
    }

    // Removes the given visibility references from the things selected by shape or template and
    // query.
    @BrilabexExtensionApiMethod(since = { 7, 2 })
    @BrilabexServiceDefinition(name = "DeleteThingVisibility", description = "Delete visibility on a set of entities", category = "Permissions", aspects = {"isAdmin:true"})
    public void DeleteThingVisibility(@BrilabexServiceParameter(name = "organizationReferences", description = "List of Organizations/OrganizationalUnits to use for visibility permissions", baseType = "INFOTABLE", aspects = {"dataShape:EntityReference"}) InfoTable organizationReferences,
                                      @BrilabexServiceParameter(name = "entityName", description = "Thing shape or template name", baseType = "STRING") String entityName,
                                      @BrilabexServiceParameter(name = "entityType", description = "ThingShape or ThingTemplate", baseType = "STRING") String entityType,
                                      @BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query
    ) throws Exception {
        updateThingVisibility(getOrganizations(organizationReferences), PermissionChange.Delete, getTemplateOrShape(entityName, entityType), query);
    }

    // Parses the query once, then visits the things that implement entityReference. A thing whose
    // property values cannot be read or filtered counts as not matching and is left unchanged.
    private void updateThingVisibility(EntityReferenceCollection organizationReferences, final PermissionChange permissionChange, EntityReference entityReference, JSONObject queryObj) throws Exception {
        Query query = new Query(queryObj);
        query.parseQuery();
        ThingUtilities.operateOnImplementingThings(entityReference, thing -> {
            try {
                ValueCollection values = thing.getPropertyValues();
                return query.getFilters().evaluateFilter(values);
            } catch (Exception e) {
                return false;
            }
        }, thing -> {
            updateVisibility(permissionChange, organizationReferences, thing);
        });
    }

    // An empty name and an unknown organization both give STATUS_BAD_REQUEST. The reference points
    // at the organization itself, not at a unit.
    private EntityReference getOrganization(String organizationName) throws InvalidRequestException {
        if (StringUtilities.isNullOrEmpty(organizationName)) {
            throw new InvalidRequestException("Organization Name Must Be Specified", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }
        Organization organization = OrganizationManager.getInstance().getEntity(organizationName);
        if (organization == null) {
            throw new InvalidRequestException("Organization does not exist", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }
        return new EntityReference(organization);
    }

    // Converts each row of an EntityReference table into a reference. The type must be exactly
    // Organization or OrganizationalUnit. For a unit, the organization part must exist and the
    // sub-entity name must be one of its units. The first bad row stops the whole call before any
    // visibility changes.
    private EntityReferenceCollection getOrganizations(InfoTable organizationReferences) throws InvalidRequestException {
        EntityReferenceCollection entityReferences = new EntityReferenceCollection();
        for (ValueCollection orgValues : organizationReferences.getRows()) {
            String entityName = orgValues.getStringValue("name");
            if (StringUtilities.isNullOrEmpty(entityName)) {
                throw new InvalidRequestException("Organization Name Must Be Specified", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
            }
            String entityType = orgValues.getStringValue("type");
            if (StringUtilities.isNullOrEmpty(entityType) || !(entityType.equals(RelationshipTypes.BrilabexRelationshipTypes.Organization.toString()) || entityType.equals(RelationshipTypes.BrilabexRelationshipTypes.OrganizationalUnit.toString()))) {
                throw new InvalidRequestException("Organization or OrganizationalUnit Type Must Be Specified", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
            }
            EntityReference organizationRef = new EntityReference(entityName, entityType);
            Organization organization = OrganizationManager.getInstance().getEntity(organizationRef.getEntityName());
            if (organization == null) {
                throw new InvalidRequestException("Organization [" + organizationRef.getEntityName() + "] does not exist", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
            }
            if (organizationRef.getType() == RelationshipTypes.BrilabexRelationshipTypes.OrganizationalUnit) {
                if (organization.getOrganizationalUnit(organizationRef.getSubEntityName()) == null) {
                    throw new InvalidRequestException("Organization Unit [" + organizationRef.getName() + "] does not exist", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
                }
            }
            entityReferences.add(organizationRef);
        }
        return entityReferences;
    }

    // Rows must have a name and the exact type Thing, or the call fails. A well-formed row that
    // names a missing or invisible thing is skipped silently. The HashSet collapses entries that
    // are equal under Thing's equals.
    private Set<Thing> getVisibleThings(InfoTable thingReferences) throws InvalidRequestException {
        Set<Thing> things = new HashSet<Thing>();
        for (ValueCollection thingValues : thingReferences.getRows()) {
            String entityName = thingValues.getStringValue("name");
            if (StringUtilities.isNullOrEmpty(entityName)) {
                throw new InvalidRequestException("Thing Name Must Be Specified", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
            }
            String entityType = thingValues.getStringValue("type");
            if (StringUtilities.isNullOrEmpty(entityType) || !entityType.equals(RelationshipTypes.BrilabexRelationshipTypes.Thing.toString())) {
                throw new InvalidRequestException("Thing Type Must Be Specified", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
            }
            Thing thing = ThingManager.getInstance().getEntity(entityName);
            if (thing != null && thing.isVisible()) {
                things.add(thing);
            }
        }
        return things;
    }

    // Set builds a new collection, while Add and Delete edit the entity's current one. The
    // entity's own visibility is set and persisted first. Entities that also carry instance
    // visibility get the same change applied to that collection. A persist failure is logged with
    // the entity type and name, not thrown.
    private void updateVisibility(final PermissionChange permissionChange, EntityReferenceCollection organizationReferences, RootEntity rootEntity) {

        VisibilityPermissionCollection visibility;
        if (permissionChange == PermissionChange.Set) {
            visibility = new VisibilityPermissionCollection();
        } else {
            visibility = rootEntity.getVisibilityPermissions();
        }

        getVisibilityPermissions(permissionChange, organizationReferences, visibility);
        rootEntity.setVisibilityPermissions(visibility);

        try {
            rootEntity.persistVisibilityPermissions();

            if(rootEntity instanceof IInstanceVisibilitySecurable) {
                VisibilityPermissionCollection instanceVisibility;
                if (permissionChange == PermissionChange.Set) {
                    instanceVisibility = new VisibilityPermissionCollection();
                } else {
                    instanceVisibility = ((IInstanceVisibilitySecurable) rootEntity).getInstanceVisibilityPermissions();
                }

                getVisibilityPermissions(permissionChange, organizationReferences, instanceVisibility);
                ((IInstanceVisibilitySecurable) rootEntity).setInstanceVisibilityPermissions(instanceVisibility);
                ((IInstanceVisibilitySecurable) rootEntity).persistInstanceVisibilityPermissions();
            }
        } catch (Exception e) {
            _logger.error("Unable to set visibility on [{}:{}]", rootEntity.getEntityType(), rootEntity.getName(), e);
        }
    }

    // Changes the given collection: each organization reference becomes an allowing Visibility
    // permission. The permission is deleted for Delete and added for both Set and Add.
    private void getVisibilityPermissions(PermissionChange permissionChange, EntityReferenceCollection organizationReferences, VisibilityPermissionCollection visibility) {
        for (EntityReference organizationRef : organizationReferences) {
            Permission permission = new Permission(organizationRef, true);
            if (permissionChange == PermissionChange.Delete) {
                visibility.deletePermission(PermissionTypes.Visibility, permission);
            } else {
                visibility.addPermission(PermissionTypes.Visibility, permission);
            }
        }
    }

    // Only ThingShape or ThingTemplate references pass; any other type gives STATUS_BAD_REQUEST.
    // The named entity is not looked up here.
    protected EntityReference getTemplateOrShape(String entityName, String entityType) throws InvalidRequestException {
        EntityReference entityRef = new EntityReference(entityName, entityType);
        if (entityRef.getType() == RelationshipTypes.BrilabexRelationshipTypes.ThingShape || entityRef.getType() == RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate) {
            return entityRef;
        }
        throw new InvalidRequestException("Entity type must be ThingShape or ThingTemplate", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
    }

    // Builds one row per run-time permission type for the named principal, all on resource "*",
    // and applies them with Set, replacing the run-time permissions of every matched entity.
    @BrilabexExtensionApiMethod(since = { 7, 1 })
    @BrilabexServiceDefinition(name = "SetEntityPermission", description = "Set run time permissions on a set of entities", category = "Permissions", aspects = {"isAdmin:true"})
    public void SetEntityPermission(@BrilabexServiceParameter(name = "name", description = "Name of the User or Group for run time permissions", baseType = "STRING") String name,
                                    @BrilabexServiceParameter(name = "type", description = "User or Group", baseType = "STRING") String type,
                                    @BrilabexServiceParameter(name = "allow", description = "Is the User or Group allowed run time permission", baseType = "BOOLEAN", aspects = {"defaultValue:true"}) Boolean allow,
                                    @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection tags,
                                    @BrilabexServiceParameter(name = "projectName", description = "Project name", baseType = "PROJECTNAME") String projectName,
                                    @BrilabexServiceParameter(name = "includeDependents", description = "Include dependent projects", baseType = "BOOLEAN", aspects = {"defaultValue:false"}) Boolean includeDependents
    ) throws Exception {
        updateEntityPermission(createRunTimePermissions(allow, name, type), PermissionChange.Set, tags, projectName, includeDependents);
    }

    // Table-driven Set. A null table gives STATUS_BAD_REQUEST before any entity is visited.
    @BrilabexExtensionApiMethod(since = { 7, 2 })
    @BrilabexServiceDefinition(name = "SetResourceEntityPermission", description = "Set run time permissions for a resource on a set of entities. This replaces all existing permissions for the entities.", category = "Permissions", aspects = {"isAdmin:true"})
    public void SetResourceEntityPermission(@BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection tags,
                                            @BrilabexServiceParameter(name = "projectName", description = "Project name", baseType = "PROJECTNAME") String projectName,
                                            @BrilabexServiceParameter(name = "includeDependents", description = "Include dependent projects", baseType = "BOOLEAN", aspects = {"defaultValue:false"}) Boolean includeDependents,
                                            @BrilabexServiceParameter(name = "permissions", description = "Resource permissions", baseType = "INFOTABLE", aspects = {"dataShape:RunTimePermissions"}) InfoTable permissions) throws Exception {
        if (permissions == null) {
            throw new InvalidRequestException("Permissions InfoTable should not be null", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }
        updateEntityPermission(permissions, PermissionChange.Set, tags, projectName, includeDependents);
    }

    // Table-driven Add to the run-time permissions of every entity matched by tags or project.
    @BrilabexExtensionApiMethod(since = { 7, 2 })
    @BrilabexServiceDefinition(name = "AddResourceEntityPermission", description = "Add run time permissions for a resource to a set of entities", category = "Permissions", aspects = {"isAdmin:true"})
    public void AddResourceEntityPermission(@BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection tags,
                                            @BrilabexServiceParameter(name = "projectName", description = "Project name", baseType = "PROJECTNAME") String projectName,
                                            @BrilabexServiceParameter(name = "includeDependents", description = "Include dependent projects", baseType = "BOOLEAN", aspects = {"defaultValue:false"}) Boolean includeDependents,
                                            @BrilabexServiceParameter(name = "permissions", description = "Resource permissions", baseType = "INFOTABLE", aspects = {"dataShape:RunTimePermissions"}) InfoTable permissions) throws Exception {
        if (permissions == null) {
            throw new InvalidRequestException("Permissions InfoTable should not be null", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }
        updateEntityPermission(permissions, PermissionChange.Add, tags, projectName, includeDependents);
    }

    // Builds the same per-type rows as SetEntityPermission, but with isPermitted false, and
    // deletes them from the matched entities.
    @BrilabexExtensionApiMethod(since = { 7, 1 })
    @BrilabexServiceDefinition(name = "DeleteEntityPermission", description = "Delete run time permissions on a set of entities", category = "Permissions", aspects = {"isAdmin:true"})
    public void DeleteEntityPermission(@BrilabexServiceParameter(name = "name", description = "Name of the User or Group for run time permissions", baseType = "STRING") String name,
                                       @BrilabexServiceParameter(name = "type", description = "User or Group", baseType = "STRING") String type,
                                       @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection tags,
                                       @BrilabexServiceParameter(name = "projectName", description = "Project name", baseType = "PROJECTNAME") String projectName,
                                       @BrilabexServiceParameter(name = "includeDependents", description = "Include dependent projects", baseType = "BOOLEAN", aspects = {"defaultValue:false"}) Boolean includeDependents
    ) throws Exception {
        updateEntityPermission(createRunTimePermissions(false, name, type), PermissionChange.Delete, tags, projectName, includeDependents);
    }

    // Table-driven Delete of run-time permissions from the matched entities.
    @BrilabexExtensionApiMethod(since = { 7, 2 })
    @BrilabexServiceDefinition(name = "DeleteResourceEntityPermission", description = "Delete run time permissions for a resource on a set of entities", category = "Permissions", aspects = {"isAdmin:true"})
    public void DeleteResourceEntityPermission(@BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection tags,
                                               @BrilabexServiceParameter(name = "projectName", description = "Project name", baseType = "PROJECTNAME") String projectName,
                                               @BrilabexServiceParameter(name = "includeDependents", description = "Include dependent projects", baseType = "BOOLEAN", aspects = {"defaultValue:false"}) Boolean includeDependents,
                                               @BrilabexServiceParameter(name = "permissions", description = "Resource permissions", baseType = "INFOTABLE", aspects = {"dataShape:RunTimePermissions"}) InfoTable permissions) throws Exception {
        if (permissions == null) {
            throw new InvalidRequestException("Permissions InfoTable should not be null", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }
        updateEntityPermission(permissions, PermissionChange.Delete, tags, projectName, includeDependents);
    }

    // Same selection rules as setEntityVisibility. Errors are logged per entity and the walk
    // continues. Principals in the table are resolved inside setPermission for each entity, so an
    // unknown user or group is logged once for every matched entity instead of being rejected up
    // front.
    private void updateEntityPermission(InfoTable permissions, PermissionChange permissionChange, TagCollection tags, String projectName, Boolean includeDependents) throws InvalidRequestException {
        if (tags == null || tags.isEmpty()) {
            if (StringUtilities.isNullOrEmpty(projectName)) {
                throw new InvalidRequestException("Tags or Project Name Must Be Specified", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
            }
        }

        for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
            manager.operateOnEntities(rootEntity -> {
                return rootEntity.getTags().matches(tags) && Project.isProjectMatching(rootEntity.getProjectName(), projectName, includeDependents);
            }, rootEntity -> {
                try {
                    setPermission(permissions, permissionChange, rootEntity);
                } catch (Exception e) {
                    _logger.error("Error setting permission for Entity [{}]", rootEntity.getName(), e);
                }
            });
        }
    }

    // Replaces the run-time permissions of the things selected by shape or template and query.
    @BrilabexExtensionApiMethod(since = { 7, 2 })
    @BrilabexServiceDefinition(name = "SetThingPermission", description = "Set run time permissions on a set of Things. This replaces all existing permissions for the Things.", category = "Permissions", aspects = {"isAdmin:true"})
    public void SetThingPermission(@BrilabexServiceParameter(name = "entityName", description = "Thing shape or template name", baseType = "STRING") String entityName,
                                             @BrilabexServiceParameter(name = "entityType", description = "ThingShape or ThingTemplate", baseType = "STRING") String entityType,
                                             @BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query,
                                             @BrilabexServiceParameter(name = "permissions", description = "Resource permissions", baseType = "INFOTABLE", aspects = {"dataShape:RunTimePermissions"}) InfoTable permissions
    ) throws Exception {
        updateThingPermission(permissions, PermissionChange.Set, getTemplateOrShape(entityName, entityType), query);
    }

    /**
     * Add or update run time permissions for any thing with a matching set of properties
     * 
     * @param entityName
     * @param entityType
     * @param query
     * @param permissions
     * @throws Exception
     */
    @BrilabexExtensionApiMethod(since = { 7, 2 })
    @BrilabexServiceDefinition(name = "AddThingPermission", description = "Add run time permissions to a set of Things", category = "Permissions", aspects = "isAdmin:true")
    public void AddThingPermission(
            @BrilabexServiceParameter(name = "entityName", description = "Thing shape or template name", baseType = "STRING") String entityName,
            @BrilabexServiceParameter(name = "entityType", description = "ThingShape or ThingTemplate", baseType = "STRING") String entityType,
            @BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query,
            @BrilabexServiceParameter(name = "permissions", description = "Resource permissions", baseType = "INFOTABLE",
                    aspects =
                    {
                        "dataShape:RunTimePermissions"
                    }
            ) InfoTable permissions)
            throws Exception
    {
        // Adds the table's permissions to each selected thing's existing collection.
        updateThingPermission(permissions, PermissionChange.Add, getTemplateOrShape(entityName, entityType), query);

    }
    
    /**
     * Delete a set of run time permissions for things with a matching set of properties
     * 
     * @param entityName
     * @param entityType
     * @param query
     * @param permissions
     * @throws Exception
     */
    @BrilabexExtensionApiMethod(since = { 7, 2 })
    @BrilabexServiceDefinition(name = "DeleteThingPermission", description = "Delete run time permissions on a set of entities", category = "Permissions", aspects = "isAdmin:true")
    public void DeleteThingPermission(
            @BrilabexServiceParameter(name = "entityName", description = "Thing shape or template name", baseType = "STRING") String entityName,
            @BrilabexServiceParameter(name = "entityType", description = "ThingShape or ThingTemplate", baseType = "STRING") String entityType,
            @BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query,
            @BrilabexServiceParameter(name = "permissions", description = "Resource permissions", baseType = "INFOTABLE",
                    aspects =
                    {
                        "dataShape:RunTimePermissions"
                    }
            ) InfoTable permissions)
            throws Exception
    {
        // Deletes the table's permissions from each selected thing.
        updateThingPermission(permissions, PermissionChange.Delete, getTemplateOrShape(entityName, entityType), query);
    }
    
    
    /**
     * Set run time permissions for all things implementing the given shape or template that match the given query
     * 
     * @param permissions
     * @param permissionChange
     * @param entityReference
     * @param queryObj
     * @throws Exception
     */
    private void updateThingPermission(InfoTable permissions, PermissionChange permissionChange, EntityReference entityReference, JSONObject queryObj) throws Exception
    {           
        // The query is parsed once and its filters are shared by every thing visited.
        Query query = new Query(queryObj);        
        query.parseQuery();
        
        final Consumer<Thing> operation = (thing -> { 
            try {
                setPermission(permissions, permissionChange, thing);
            } catch(Exception e) {
                _logger.error("Error setting permission for Thing [{}]", thing.getName(), e);
            }
        });
        
        
        // A thing whose property values fail to load is logged and treated as not matching, so the
        // operation above is not applied to it.
        ThingUtilities.operateOnImplementingThings(entityReference, (thing -> {
            try {
                ValueCollection values = thing.getPropertyValues();
                return query.getFilters().evaluateFilter(values);
            } catch(Exception e) {
                _logger.error("Error getting property values from Thing [{}]", thing.getName(), e);
                return false;
            }
        }), operation);
        
    }

    /**
     * Convert a principal's name and type to an {@link EntityReference}
     * 
     * @param name
     * @param type
     * @return EntityReference
     * @throws InvalidRequestException
     */
    private EntityReference getPrincipal(String name, String type) throws InvalidRequestException
    {
        // The type must be exactly User or Group, case-sensitive, and the principal must exist.
        // Every failure is STATUS_BAD_REQUEST.
        if(StringUtilities.isNullOrEmpty(name)) {
            throw new InvalidRequestException("Name Must Be Specified", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }
        
        if(StringUtilities.isNullOrEmpty(type)) {
            throw new InvalidRequestException("Type Must Be Specified", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }
        
        if(!type.equals("User") && !type.equals("Group")) {
            throw new InvalidRequestException("Type Must Be User or Group", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }
        
        // The type string is also the name of the relationship type constant used for the lookup.
        RootEntity principal = EntityUtilities.findEntity(name, RelationshipTypes.BrilabexRelationshipTypes.valueOf(type));
        if(principal == null) {
            throw new InvalidRequestException(type + " " + name + " does not exist", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }
        
        return new EntityReference(principal);
    }
    
    /**
     * Set the given runtime permissions for the entity.
     * 
     * If the entity or runtime permissions are null, NPE will be thrown.
     * 
     * @param permissionTable
     * @param permissionChange
     * @param rootEntity
     * @throws InvalidRequestException
     */
    private void setPermission(InfoTable permissionTable, PermissionChange permissionChange, RootEntity rootEntity) throws InvalidRequestException
    {
        // Set starts from an empty collection, so only the table's rows remain afterwards. Add and
        // Delete edit the entity's current collection.
        RunTimePermissionCollection permissions;
        if(permissionChange == PermissionChange.Set) {
            permissions = new RunTimePermissionCollection();
        } else {
            permissions = rootEntity.getRunTimePermissions();
        }
        
        // Update the set of permissions
        getRunTimePermissions(permissionTable, permissionChange, permissions);

        // The changed collection is set on the entity before the persist call below.
        rootEntity.setRunTimePermissions(permissions);
        try 
        {
            // Persist failures are logged, not thrown. A principal error from the table is raised
            // before this try block and reaches the caller.
            rootEntity.persistRunTimePermissions();
            
            // Entities that also hold instance run-time permissions get the same change, using the
            // same Set-or-edit rule.
            if(rootEntity instanceof IInstanceRunTimeSecurable) 
            {
                RunTimePermissionCollection instancePermissions;
                if(permissionChange == PermissionChange.Set) {
                    instancePermissions = new RunTimePermissionCollection();
                } else {
                    instancePermissions = ((IInstanceRunTimeSecurable)rootEntity).getInstanceRunTimePermissions();
                }
                getRunTimePermissions(permissionTable, permissionChange, instancePermissions);
                
                ((IInstanceRunTimeSecurable)rootEntity).setInstanceRunTimePermissions(instancePermissions);
                ((IInstanceRunTimeSecurable)rootEntity).persistInstanceRunTimePermissions();
            }
        } 
        catch(Exception e) 
        {
            _logger.error("Unable to set permissions on [{}:{}]", rootEntity.getEntityType(), rootEntity.getName(), e);
        }
    }
    
    /**
     * Apply each row of the permission table to the given collection, deleting or adding as requested
     */
    private void getRunTimePermissions(InfoTable permissionTable, PermissionChange permissionChange, RunTimePermissionCollection permissions) throws InvalidRequestException
    {
        // For each row, the principal comes from name and type, allow from isPermitted (false when
        // missing), the permission type from permissionName, and the resource from resourceName,
        // where null or empty means "*". For example, a Group row with isPermitted true,
        // permissionName ServiceInvoke and an empty resourceName adds an allowing ServiceInvoke
        // permission on "*".
        for(ValueCollection values : permissionTable.getRows()) {
            EntityReference principalRef = getPrincipal(values.getStringValue("name"), values.getStringValue("type"));
            boolean allow = false;
            Object allowValue = values.getValue("isPermitted");
            if(allowValue != null) {
                // The value is cast straight to Boolean, so the isPermitted column must hold a
                // Boolean.
                allow = (Boolean) allowValue;
            }
            
            Permission permission = new Permission(principalRef, allow);
            
            PermissionTypes permissionType = PermissionTypes.valueOf(values.getStringValue("permissionName"));
            
            String resourceName = values.getStringValue("resourceName");
            if(StringUtilities.isNullOrEmpty(resourceName)) {
                resourceName = "*";
            }
            
            if(permissionChange == PermissionChange.Delete) {
                permissions.deletePermission(permissionType, resourceName, permission);
            } else {
                permissions.addPermission(permissionType, resourceName, permission);
            }
        }
    }
    
    /**
     * Build a permission table with one row per runtime permission type for the given principal
     */
    private InfoTable createRunTimePermissions(Boolean allow, String name, String type) throws Exception
    {
        // Each row carries the field names that getRunTimePermissions reads, with the same allow
        // value on every row and resource "*".
        InfoTable permissions = new InfoTable();
        
        for(PermissionTypes permType : PermissionTypes.RUNTIME_PERMISSIONS) 
        {
            ValueCollection permission = new ValueCollection();
            permission.SetStringValue("name", name);
            permission.SetStringValue("type", type);
            permission.SetBooleanValue("isPermitted", allow);
            permission.SetStringValue("permissionName", permType.toString());
            permission.SetStringValue("resourceName", "*");
            permissions.addRow(permission);
        }
        
        return permissions;
    }

    /**
     * Get a newly created short term key to be used for client applications logged in with the current user. 
     * Returns the key id of the new {@link ApplicationKey}
     * 
     * @param appKeyName
     * @param clientName
     * @return key id of the short term ApplicationKey
     * @throws InvalidRequestException
     */
    @BrilabexServiceDefinition(name = "GetClientApplicationKey", description = "Get a short term application key for a client application with the current user",
                                category = "ApplicationKeys", isPrivate = true)
    @BrilabexServiceResult(name = "result", description = "Client application key", baseType = "STRING")
    public String GetClientApplicationKey(@BrilabexServiceParameter(name = "appKeyName", description = "Application key name", baseType = "STRING") String appKeyName,
       @BrilabexServiceParameter(name = "clientName", description = "clientName", baseType = "STRING") String clientName) throws Exception
    {
        // Creates a temporary anonymous key for the caller and returns its key id. The key expires
        // 15 seconds after creation, and its deletion is scheduled for 30 seconds after creation.
        if(StringUtilities.isNullOrEmpty(appKeyName))
            throw new InvalidRequestException("The parameter appKeyName cannot be empty", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        
        SecurityContext currentContext = ThreadLocalContext.getSecurityContext();
        if(currentContext == null)
            throw new InvalidRequestException("No security context for an Application Key", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        
        // The caller's name is read before the context is replaced, so the key belongs to the
        // caller, not to the super user.
        String currentUser = currentContext.getName();
        if(currentUser == null)
            throw new InvalidRequestException("No current user for an Application Key", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        
        // The name is unique per call. For example, appKeyName App and user user1 give App_user1_
        // followed by a random UUID.
        final String userAppKeyName = appKeyName + "_" + currentUser + "_" + UUID.randomUUID();
        
        // Setup the expiration date
        DateTime expDate = new DateTime();
        // Expiry is 15 seconds after the current time.
        expDate = expDate.plusSeconds(15);
        
        // Change security context to super user in order to create an Application Key.  
        ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());
        ApplicationKey appKey;
        try {
            // Tags, project and whitelist are null and anonymous is true. createAppKey still
            // requires the current user to exist.
            createAppKey(userAppKeyName, "Client app key for " + clientName + " and " + currentUser, currentUser, null, null, null, clientName, expDate, true);
            _logger.debug("Created new app key {} which will expire at {}", userAppKeyName, expDate);

            // Look up the created app key
            appKey = ApplicationKeyManager.getInstance().getEntity(userAppKeyName);
        } finally {
            // The lookup above still runs as super user; the super user context is removed after it,
            // also when the creation fails, which restores the caller's context.
            ThreadLocalContext.clearSecurityContext();
        }
        
        if(appKey != null){
            
            _logger.debug("App key retrieved, scheduled delete task");

            // A new Timer is created for each key. The task cancels its own timer in finally, so
            // the timer ends after its single run.
            final Timer deleteTimer = new Timer();

            class DeleteTask extends TimerTask {
                @Override
                public void run() {
                    try {
                        
                        //Our app key may have expired but we want to ensure it has been deleted.
                        ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());
                        // The task runs on the timer's thread, which starts without the caller's
                        // thread-local context. It sets a super user context and opens its own
                        // transaction. A failure is logged and marks the transaction as failed.
                        TransactionFactory.beginTransactionRequired();
                        
                        ApplicationKeyManager.getInstance().deleteEntity(userAppKeyName, "Temporary application key", true);                     
                        
                    } catch (Exception e) {
                        _logger.error("Unable to delete Application Key {}", userAppKeyName, e);
                        TransactionFactory.failure();
                    } finally {
                        deleteTimer.cancel();
                        TransactionFactory.endTransactionRequired();
                        // The thread-local context of the timer thread is cleaned after the
                        // transaction ends.
                        ThreadLocalContext.cleanupContext();
                    }
                }
            }
        
            // 30000 ms is 30 seconds, which is 15 seconds after the key's own expiry.
            deleteTimer.schedule(new DeleteTask(), 30000L);
        
            String keyId = appKey.getKeyID();
            _logger.debug("Resulting key is {}", keyId);
            return keyId;
        }
        else{
            // Reached when the key lookup returned null after the create call returned without an
            // exception.
            throw new Exception("Unable to create a new Application Key");
        }
    }


    /**
     * Get a Nonce to be used for client applications logged in with the current user. 
     * Returns the key id of the new {@link NonceKey}
     * 
     * @param appKeyName
     * @param clientName
     * @return key id of the one-time use key
     * @throws InvalidRequestException
     */
    @BrilabexServiceDefinition(name = "GetClientNonce", description = "Get a one-time use application key for a client application with the current user",
                                category = "ApplicationKeys", isPrivate = true)
    @BrilabexServiceResult(name = "result", description = "One-time use client application key", baseType = "STRING")
    public String GetClientNonce(@BrilabexServiceParameter(name = "appKeyName", description = "Application key name", baseType = "STRING") String appKeyName,
       @BrilabexServiceParameter(name = "clientName", description = "clientName", baseType = "STRING") String clientName) throws Exception
    {
        // Builds the same unique name pattern as GetClientApplicationKey, but creates a NonceKey
        // through NonceKeyManager, under the caller's own context and with no scheduled delete.
        if(StringUtilities.isNullOrEmpty(appKeyName))
            throw new InvalidRequestException("The parameter appKeyName cannot be empty", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        
        SecurityContext userContext = ThreadLocalContext.getSecurityContext();
        if(userContext == null)
            throw new InvalidRequestException("No security context for the current user", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        
        String currentUser = userContext.getName();
        if(currentUser == null)
            throw new InvalidRequestException("No current user for an NonceKey", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        
        String userAppKeyName = appKeyName + "_" + currentUser + "_" + UUID.randomUUID();

        // Create the nonce key
        NonceKey nonceKey = NonceKeyManager.getInstance().createNonce(userAppKeyName, clientName);
        
        String keyId = nonceKey.getKeyID();
        _logger.debug("Nonce key retrieved. Resulting key is {}", keyId);
        return keyId;
    }

    /**
     * Get the list of currently locked users
     * @return List of locked users
     */
    @BrilabexExtensionApiMethod(since = { 7, 2 })
        @BrilabexServiceDefinition(name = "GetLockedUsers",
                                category = "Security",
                                description = "Return list of locked users",
                                aspects = "isAdmin:true")
        @BrilabexServiceResult(name = "result",
                                baseType = "INFOTABLE",
                                aspects =
                                {
                                    "dataShape:LockedUsers"
                                },
                                description = "List of locked users")
        public InfoTable GetLockedUsers() throws Exception
        {
            // Walks every user in UserManager's collection, casting each to User, and adds a row
            // with name, locked flag and lockedTime for each locked one. Rows follow collection
            // order, with no sorting.
            InfoTable lockedUsers = InfoTableInstanceFactory.createInfoTableFromDataShape("LockedUsers");

            // Get all of the users
            UserManager userManager = UserManager.getInstance();
            RootEntityCollection userCollection = userManager.getEntityCollection();
            
            // Iterate the users looking for the ones that are locked
            for(Map.Entry<String, RootEntity> userEntry: userCollection.entrySet())
            {
                User user = (User)userEntry.getValue();
                if(user.isLocked())
                {
                    // Create values for adding to result
                    ValueCollection values = new ValueCollection();
                    values.put("name", new StringPrimitive(user.getName()));
                    values.put("locked", new BooleanPrimitive(user.isLocked()));
                    values.put("lockedTime", new DatetimePrimitive(user.getLockedTime()));
                    
                    // Add to result
                    lockedUsers.addRow(values);
                }
            }
            
            return lockedUsers;
        }

    /**
     * Deletes a model tag vocabulary
     * 
     * @param name
     * @throws Exception
     */
    @BrilabexExtensionApiMethod(since = { 7, 2 })
            @BrilabexServiceDefinition(name = "DeleteModelTagVocabulary", description = "Delete a model tag vocabulary", category = "ModelTags")
            public void DeleteModelTagVocabulary(
                    @BrilabexServiceParameter(name = "name", description = "New vocabulary name", baseType = "STRING") String name)
                            throws Exception
    {
        // Deletes a model tag vocabulary after an existence check. An unknown name gives
        // STATUS_NOT_FOUND.
        Vocabulary existingModelTag = ModelTagManager.getInstance().getEntity(name);
        if(existingModelTag == null)
            throw new InvalidRequestException("ModelTagVocabulary [" + name + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);

        ModelTagManager.getInstance().deleteEntity(name, "Deleting ModelTagVocabulary Programmatically", true);
    }

    /**
     * Deletes a data tag vocabulary
     * 
     * @param name
     * @throws Exception
     */
    @BrilabexExtensionApiMethod(since = { 7, 2 })
            @BrilabexServiceDefinition(name = "DeleteDataTagVocabulary", description = "Delete a data tag vocabulary", category = "DataTags")
            public void DeleteDataTagVocabulary(
                    @BrilabexServiceParameter(name = "name", description = "New vocabulary name", baseType = "STRING") String name)
                            throws Exception
    {
        // Deletes a data tag vocabulary after an existence check against DataTagManager.
        Vocabulary existingDataTag = DataTagManager.getInstance().getEntity(name);
        if(existingDataTag == null)
            throw new InvalidRequestException("DataTagVocabulary [" + name + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);

        DataTagManager.getInstance().deleteEntity(name, "Deleting DataTagVocabulary Programmatically", true);
    }

    @BrilabexExtensionApiMethod(since = { 7, 4 }, 
                                          deprecatedSince = { 9, 1 })
    @Deprecated
    public void CreateNotificationDefinition(
            String name,
            String description,
            TagCollection tags,
            InfoTable notificationContents)
            throws Exception
    {
        // Legacy overload that forwards a null projectName to the current
        // CreateNotificationDefinition.
        CreateNotificationDefinition(name, description, tags, null, notificationContents);
    }

    
    // Creates a notification definition with optional content references. Each row of
    // notificationContents needs a name and the exact NotificationContent type, and that content
    // must exist. The first bad row stops the call before anything is imported.
    @BrilabexExtensionApiMethod(since = { 9, 1 })
            @BrilabexServiceDefinition(name = "CreateNotificationDefinition", description = "Create a new notification definition", category = "Notifications", aspects = "isAdmin:true")
            public void CreateNotificationDefinition(
                    @BrilabexServiceParameter(name = "name", description = "New notification definition name", baseType = "STRING") String name,
                    @BrilabexServiceParameter(name = "description", description = "New notification definition description", baseType = "STRING") String description,
                    @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = "tagType:ModelTags") TagCollection tags,
                    @BrilabexServiceParameter(name = "projectName", description = "Name of the Project to add this entity to", baseType = "PROJECTNAME") String projectName,
                    @BrilabexServiceParameter(name = "notificationContents", description = "List of NotificationContents for the new notification definition", baseType = "INFOTABLE", aspects = "dataShape:EntityReference") InfoTable notificationContents)
                            throws Exception
    {
        // check if it already exists
        NotificationDefinition existingNotificationDefinition = NotificationDefinitionManager.getInstance().getEntity(name);
        if(existingNotificationDefinition != null)
            throw new InvalidRequestException("NotificationDefinition [" + name + "] already exists", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);

        // else add a new one
        NotificationDefinition notificationDefinition = new NotificationDefinition();
        
        // validate entity name
        EntityUtilities.validateEntityName(name);
        notificationDefinition.setName(name);
        
        if(description == null)
        	description = "";
        
        notificationDefinition.setDescription(description);
        
        if (CollectionUtilities.isNonEmpty(tags)) 
        {
            validateTags(tags);
            notificationDefinition.setTags(tags);
        }
        
     // check if projectName is valid
        notificationDefinition.setProjectName(notificationDefinition.validateProjectName(projectName));
        
        if(notificationContents != null)
        {
            EntityReferenceCollection entityReferences = new EntityReferenceCollection();
            for(ValueCollection contentValues : notificationContents.getRows())
            {
                String entityName = contentValues.getStringValue("name");
                if(StringUtils.isEmpty(entityName))
                    throw new InvalidRequestException("NotificationContent Name Must Be Specified", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
                
                String entityType = contentValues.getStringValue("type");
                // A row with any other type, or an empty type, is rejected with
                // STATUS_BAD_REQUEST.
                if(!StringUtils.isEmpty(entityType) && entityType.equals(RelationshipTypes.BrilabexRelationshipTypes.NotificationContent.toString()))
                {
                    EntityReference notificationContentRef = new EntityReference(entityName, entityType);
                    
                    NotificationContent notificationContent = NotificationContentManager.getInstance().getEntity(notificationContentRef.getEntityName());
                    if(notificationContent == null)
                        throw new InvalidRequestException("NotificationContent [" + notificationContentRef.getEntityName() + "] does not exist", 
                                                           RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
                    
                    entityReferences.add(notificationContentRef);
                }
                else
                    throw new InvalidRequestException("NotificationContent Type Must Be Specified", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
            }            
            
            // References are passed as JSON. An empty table still calls importContents, with an
            // empty collection.
            notificationDefinition.importContents(entityReferences.toJSON());
        }
               
        ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
        for(BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers())
        {
            RootEntityCollection entityCollection = new RootEntityCollection(manager.getCollectionType());
            importedEntityCollections.put(manager.getCollectionType(), entityCollection);
        }
        RootEntityCollection updatedEntityCollection = importedEntityCollections.get(RelationshipTypes.BrilabexRelationshipTypes.NotificationDefinitions);
        updatedEntityCollection.put(notificationDefinition.getName(), notificationDefinition);
        
        EntityServices.processImport(importedEntityCollections, "Created Programmatically");
    }
    
    // Deletes a notification definition after an existence check. An unknown name gives
    // STATUS_NOT_FOUND.
    @BrilabexExtensionApiMethod(since = { 7, 4 })
            @BrilabexServiceDefinition(name = "DeleteNotificationDefinition", description = "Delete a notification definition", category = "NotificationDefinitions", aspects = "isAdmin:true")
            public void DeleteNotificationDefinition(
                    @BrilabexServiceParameter(name = "name", description = "New notification definition name", baseType = "STRING") String name)
                            throws Exception
    {
        // check if it already exists
        NotificationDefinition existingNotificationDefinition = NotificationDefinitionManager.getInstance().getEntity(name);
        if(existingNotificationDefinition == null)
            throw new InvalidRequestException("Notification definition [" + name + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);

        NotificationDefinitionManager.getInstance().deleteEntity(name, "Deleting NotificationDefinition Programmatically", true);
    }

    /*
     * Notification services
     */

    /**
     * Clone a Notification Definition
     *
     * @param sourceNotificationDefinitionName   Existing notification definition name
     * @param name        New notification definition name
     * @param description New notification definition description
     * @param tags        Tags
     * @throws Exception
     * @since 7.4
     */
    @BrilabexExtensionApiMethod(since = {7, 4})
    @BrilabexServiceDefinition(name = "CloneNotificationDefinition", description = "Clone a notification definition", category = "NotificationDefinitions", aspects = {"isAdmin:true"})
    public void CloneNotificationDefinition(@BrilabexServiceParameter(name = "sourceNotificationDefinitionName", description = "Existing notification definition name", baseType = "STRING") String sourceNotificationDefinitionName,
                                                        @BrilabexServiceParameter(name = "name", description = "New notification definition name", baseType = "STRING") String name,
                                                        @BrilabexServiceParameter(name = "description", description = "New notification definition description", baseType = "STRING") String description,
                                                        @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection tags)
            throws Exception {

        // Same check order as the other clone services: non-empty name, name rules, target name
        // free via getEntityDirect, source read with readEntity(..., true).
        if (StringUtilities.isNullOrEmpty(name)) {
            throw new Exception("No name provided in CloneNotificationDefinition");
        }

        EntityUtilities.validateEntityName(name);

        // Check notification definition's name available
        NotificationDefinition existingNotificationDefinition = NotificationDefinitionManager.getInstance().getEntityDirect(name);
        if (existingNotificationDefinition != null) {
            throw new InvalidRequestException("Notification definition [" + name + "] already exists", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        // Check notification definition source exists
        existingNotificationDefinition = (NotificationDefinition) NotificationDefinitionManager.getInstance().readEntity(sourceNotificationDefinitionName,
                true);
        if (existingNotificationDefinition == null) {
            throw new InvalidRequestException("Notification definition [" + sourceNotificationDefinitionName + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        SerializationOptions options = new SerializationOptions(new SerializationOption[0]);
        NotificationDefinition newNotificationDefinition = EntitySerializationUtilities.cloneEntity(existingNotificationDefinition,
                options);

        // Update to new notification definition
        newNotificationDefinition.setName(name);
        if (description == null) {
            description = "";
        }
        newNotificationDefinition.setDescription(description);

        if (CollectionUtilities.isNonEmpty(tags)) {
            newNotificationDefinition.setTags(tags);
        }

        // Create a collection of all entities to be imported
        ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
        for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
            RootEntityCollection entityCollection = new RootEntityCollection(manager.getCollectionType());
            importedEntityCollections.put(manager.getCollectionType(), entityCollection);
        }

        RootEntityCollection updatedEntityCollection = importedEntityCollections
                .get(RelationshipTypes.BrilabexRelationshipTypes.NotificationDefinitions);
        updatedEntityCollection.put(newNotificationDefinition.getName(), newNotificationDefinition);

        // Import our newly created entity
        processImport(importedEntityCollections, "Created Programmatically");
    }

    /**
     * Create programmatically a new notificationContent
     *
     * @param name        New notification content name
     * @param description New notification content description
     * @param tags        Tags
     * @param handlerID   New notification content handler ID
     * @param handlerEntity New notification content handler name
     * @since 7.4
     */
    @BrilabexExtensionApiMethod(since = {7, 4}, deprecatedSince = {9, 1})
    @Deprecated
    public void CreateNotificationContent(String name, String description, TagCollection tags, String handlerID, String handlerEntity)
            throws Exception {
        // Legacy overload that forwards a null projectName to the current
        // CreateNotificationContent.
        CreateNotificationContent(name, description, tags, null, handlerID, handlerEntity);
    }

    /**
     * Create programmatically a new notificationContent
     *
     * @param name        New notification content name
     * @param description New notification content description
     * @param tags        Tags
     * @param projectName Project name associated to this NotificationContent
     * @param handlerID   New notification content handler ID
     * @param handlerEntity New notification content handler name
     * @since 9.1
     */
    @BrilabexExtensionApiMethod(since = {9, 1})
    @BrilabexServiceDefinition(name = "CreateNotificationContent", description = "Create a new notification content", category = "NotificationContents", aspects = {"isAdmin:true"})
    public void CreateNotificationContent(@BrilabexServiceParameter(name = "name", description = "New notification content name", baseType = "STRING") String name,
                                                  @BrilabexServiceParameter(name = "description", description = "New notification content description", baseType = "STRING") String description,
                                                  @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection tags,
                                                  @BrilabexServiceParameter(name = "projectName", description = "Name of the Project to add this entity to", baseType="PROJECTNAME") String projectName,
                                                  @BrilabexServiceParameter(name = "handlerID", description = "New notification content handler ID", baseType = "STRING") String handlerID,
                                                  @BrilabexServiceParameter(name = "handlerEntity", description = "New notification content handler name", baseType = "STRING") String handlerEntity)
            throws Exception {

        // Check notificationContent name available
        NotificationContent existingNotificationContent = NotificationContentManager.getInstance().getEntity(name);
        // Duplicate check first, then a non-empty handler id and handler entity are required, all
        // with STATUS_NOT_ACCEPTABLE.
        if (existingNotificationContent != null) {
            throw new InvalidRequestException("NotificationContent [" + name + "] already exists", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        // Check notificationContent has the Handler ID
        if (handlerID == null || handlerID.isEmpty()) {
            throw new InvalidRequestException("NotificationContent [" + name + "] needs a handler ID", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        // Check notificationContent has the Handler entity
        if (handlerEntity == null || handlerEntity.isEmpty()) {
            throw new InvalidRequestException("NotificationContent [" + name + "] needs a Thing name that provides handler ID [" + handlerID + "]", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        // Create a new NotificationContent
        NotificationContent notificationContent = new NotificationContent();
        notificationContent.setHandlerID(handlerID);
        // The handler entity is stored as a reference to a Thing with that name. No lookup checks
        // that the thing exists.
        notificationContent.setHandlerEntity(new EntityReference(handlerEntity, RelationshipTypes.BrilabexRelationshipTypes.Thing));

        EntityUtilities.validateEntityName(name);
        notificationContent.setName(name);
        notificationContent.initializeEntity(ContextType.NONE);
        if (description == null) {
            description = "";
        }
        notificationContent.setDescription(description);
        if (CollectionUtilities.isNonEmpty(tags)) {
            validateTags(tags);
            notificationContent.setTags(tags);
        }

        notificationContent.setProjectName(notificationContent.validateProjectName(projectName));

        // Create a collection of all entities to be imported
        ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
        for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
            RootEntityCollection entityCollection = new RootEntityCollection(manager.getCollectionType());
            importedEntityCollections.put(manager.getCollectionType(), entityCollection);
        }

        RootEntityCollection updatedEntityCollection = importedEntityCollections
                .get(RelationshipTypes.BrilabexRelationshipTypes.NotificationContents);
        updatedEntityCollection.put(notificationContent.getName(), notificationContent);

        // Import our newly created entity
        processImport(importedEntityCollections, "Created Programmatically");
    }

    /**
     * Delete a NotificationContent
     *
     * @param name Notification content name
     *
     * @since 7.4
     */
    @BrilabexExtensionApiMethod(since = {7, 4})
    @BrilabexServiceDefinition(name = "DeleteNotificationContent", description = "Delete a notification content", category = "NotificationContents", aspects = {"isAdmin:true"})
    public void DeleteNotificationContent(
            @BrilabexServiceParameter(name = "name", description = "Notification content name", baseType = "STRING") String name)
            throws Exception {

        // Check notificationContent exist
        NotificationContent existingNotificationContent = NotificationContentManager.getInstance().getEntity(name);
        // Deletes a notification content after an existence check. An unknown name gives
        // STATUS_NOT_FOUND.
        if (existingNotificationContent == null) {
            throw new InvalidRequestException("Notification content [" + name + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        // Delete the notificationContent
        NotificationContentManager.getInstance().deleteEntity(name, "Deleting NotificationContent Programmatically", true);
    }

    /**
     * Clone a Notification Content
     *
     * @param sourceNotificationContentName   Existing notification content name
     * @param name        New notification content name
     * @param description New notification content description
     * @param tags        Tags
     * @throws Exception
     * @since 7.4
     */
    @BrilabexExtensionApiMethod(since = {7, 4})
    @BrilabexServiceDefinition(name = "CloneNotificationContent", description = "Clone a notification content", category = "NotificationContents", aspects = {"isAdmin:true"})
    public void CloneNotificationContent(@BrilabexServiceParameter(name = "sourceNotificationContentName", description = "Existing notification content name", baseType = "STRING") String sourceNotificationContentName,
                                                        @BrilabexServiceParameter(name = "name", description = "New notification content name", baseType = "STRING") String name,
                                                        @BrilabexServiceParameter(name = "description", description = "New notification content description", baseType = "STRING") String description,
                                                        @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection tags)
            throws Exception {

        // Same checks as CloneNotificationDefinition. Unlike that service, the clone here is
        // initialized right after renaming, before description and tags are set.
        if (StringUtilities.isNullOrEmpty(name)) {
            throw new Exception("No name provided in CloneNotificationContent");
        }

        EntityUtilities.validateEntityName(name);

        // Check notification content's name available
        NotificationContent existingNotificationContent = NotificationContentManager.getInstance().getEntityDirect(name);
        if (existingNotificationContent != null) {
            throw new InvalidRequestException("Notification content [" + name + "] already exists", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        // Check notification content source exists
        existingNotificationContent = (NotificationContent) NotificationContentManager.getInstance().readEntity(sourceNotificationContentName,
                true);
        if (existingNotificationContent == null) {
            throw new InvalidRequestException("Notification content [" + sourceNotificationContentName + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        SerializationOptions options = new SerializationOptions(new SerializationOption[0]);
        NotificationContent newNotificationContent = EntitySerializationUtilities.cloneEntity(existingNotificationContent, options);

        // Update to new notification content
        newNotificationContent.setName(name);

        newNotificationContent.initializeEntity(ContextType.NONE);

        if (description == null) {
            description = "";
        }
        newNotificationContent.setDescription(description);

        if (CollectionUtilities.isNonEmpty(tags)) {
            newNotificationContent.setTags(tags);
        }

        // Create a collection of all entities to be imported
        ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
        for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
            RootEntityCollection entityCollection = new RootEntityCollection(manager.getCollectionType());
            importedEntityCollections.put(manager.getCollectionType(), entityCollection);
        }

        RootEntityCollection updatedEntityCollection = importedEntityCollections
                .get(RelationshipTypes.BrilabexRelationshipTypes.NotificationContents);
        updatedEntityCollection.put(newNotificationContent.getName(), newNotificationContent);

        // Import our newly created entity
        processImport(importedEntityCollections, "Created Programmatically");
    }

    /**
     * Create a style definition programmatically
     *
     * @param name
     * @param description
     * @param tags
     * @param content
     * @since 7.4
     */
    @BrilabexExtensionApiMethod(since = {7, 4}, deprecatedSince = {9, 1})
    @Deprecated
    public void CreateStyleDefinition(String name, String description, TagCollection tags, JSONObject content) throws Exception {
        // Legacy overload that forwards a null projectName to the current CreateStyleDefinition.
        CreateStyleDefinition(name, description, tags, null, content);
    }
    
    /**
     * Create a style definition programmatically
     *
     * @param name
     * @param description
     * @param tags
     * @param projectName
     * @param content
     * @since 9.1
     */
    @BrilabexExtensionApiMethod(since = {9, 1})
    @BrilabexServiceDefinition(name = "CreateStyleDefinition", description = "Create a new style definition", category = "StyleDefinitions")
    public void CreateStyleDefinition(@BrilabexServiceParameter(name = "name", description = "New style definition name", baseType = "STRING") String name,
                                              @BrilabexServiceParameter(name = "description", description = "New style definition description", baseType = "STRING") String description,
                                              @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection tags,
                                              @BrilabexServiceParameter(name = "projectName", description = "Name of the Project to add this entity to", baseType = "PROJECTNAME") String projectName,
                                              @BrilabexServiceParameter(name = "content", description = "Style definition content in JSON format: { \"content\": {} }", baseType = "JSON") JSONObject content)
            throws Exception {
        // Creates a style definition. With null content an empty StyleDefinition is created;
        // otherwise the entity is parsed from content with StyleDefinition.fromJSON, waiting up to
        // 30 DEFAULT_UNIT. Unlike the other creators, only the style definition manager's
        // collection is put into the import.
        if (StringUtilities.isNullOrEmpty(name)) {
            throw new InvalidRequestException("Invalid name", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        // Check that the style definition doesn't already exist
        StyleDefinition existingStyleDefinition = StyleDefinitionManager.getInstance().getEntity(name);
        if (existingStyleDefinition != null) {
            throw new InvalidRequestException("Style Definition [" + name + "] already exists", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        if (description == null) {
            description = "";
        }

        EntityUtilities.validateEntityName(name);

        StyleDefinition styleDefinition;
        if (content == null) {
            _logger.info("Creating StyleDefinition with empty content because the content parameter passed into service CreateStyleDefinition was null.");
            styleDefinition = new StyleDefinition();
        } else {
            styleDefinition = StyleDefinition.fromJSON(content,
                    new SerializationOptions(new SerializationOption[0])).get(30L, SerializationUtilities.DEFAULT_UNIT);
        }
        styleDefinition.setName(name);
        styleDefinition.setDescription(description);
        if (CollectionUtilities.isNonEmpty(tags)) {
            validateTags(tags);
            styleDefinition.setTags(tags);
        }
        styleDefinition.setProjectName(styleDefinition.validateProjectName(projectName));

        styleDefinition.initializeEntity(ContextType.NONE);

        ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
        StyleDefinitionManager manager = StyleDefinitionManager.getInstance();
        // A single collection, of the style definition manager's type, is all the import receives.
        importedEntityCollections.put(manager.getCollectionType(), new RootEntityCollection(manager.getCollectionType()));

        // Update the collection that will be imported with our created entity
        RootEntityCollection updatedEntityCollection = importedEntityCollections.get(RelationshipTypes.BrilabexRelationshipTypes.StyleDefinitions);
        updatedEntityCollection.put(styleDefinition.getName(), styleDefinition);

        processImport(importedEntityCollections, "Created Programmatically");
    }

    /**
     * Delete a style definition
     *
     * @param name Style definition name
     * @since 7.4
     */
    @BrilabexExtensionApiMethod(since = {7, 4})
    @BrilabexServiceDefinition(name = "DeleteStyleDefinition", description = "Delete a style definition", category = "StyleDefinitions")
    public void DeleteStyleDefinition(@BrilabexServiceParameter(name = "name", description = "Style definition name", baseType = "STYLEDEFINITIONNAME") String name)
            throws Exception {

        // Check that the style definition exists
        StyleDefinition existingStyleDefinition = StyleDefinitionManager.getInstance().getEntity(name);
        // Deletes a style definition after an existence check. An unknown name gives
        // STATUS_NOT_FOUND.
        if (existingStyleDefinition == null) {
            throw new InvalidRequestException("StyleDefinition [" + name + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        StyleDefinitionManager.getInstance().deleteEntity(name, "Deleting StyleDefinition Programmatically", true);
    }
    
    /**
     * Update a style definition
     *
     * @param name Style definition name
     * @param content New content
     * @since 7.4
     */
    @BrilabexExtensionApiMethod(since = {7, 4})
    @BrilabexServiceDefinition(name = "UpdateStyleDefinition", description = "Update a style definition entity", category = "StyleDefinitions")
    public void UpdateStyleDefinition(@BrilabexServiceParameter(name = "name", description = "Existing style definition name", baseType = "STYLEDEFINITIONNAME") String name,
                                              @BrilabexServiceParameter(name = "content", description = "Style definition content in JSON format", baseType = "JSON") JSONObject content)
            throws Exception {
        // Check that the style definition exists
        StyleDefinition entity = StyleDefinitionManager.getInstance().getEntityDirect(name);

        // If we have a match, update its content
        if (entity != null) {
            // The update happens only when the entity exists and the caller can see it; a missing
            // name returns with no change. The new JSON is taken from the "content" key of the
            // argument, and org.json's getJSONObject throws when that key is missing or is not an
            // object.
            if (!EntityUtilities.isVisible(name, RelationshipTypes.BrilabexRelationshipTypes.StyleDefinition)) {
                throw new InvalidRequestException("Could not update style definition", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
            }

            // Update the new content in memory
            entity.setJSONContent(content.getJSONObject("content"));

            // Update the entity through the manager
            SerializationOptions updateOptions = new SerializationOptions("Updated content",
                    new SerializationOption[]{SerializationOptions.ModeOption.PROGRAMMATIC, SerializationOptions.ImportOption.SKIP_PERMISSION_WRITES});

            // Written back through the manager with the same PROGRAMMATIC and
            // SKIP_PERMISSION_WRITES options as UpdateMediaEntity.
            StyleDefinitionManager.getInstance().updateEntity(entity, updateOptions);
        }
    }

    /**
     * Clones a Thing into a new Thing, setting the given user as owner of the created Thing.
     * @param sourceThingName
     * @param name
     * @param description
     * @param tags
     * @param ownerUserName User name to be set as owner of newly created thing.
     * @throws Exception
     * @since 8.5.14
     */
	@BrilabexExtensionApiMethod(since = {8, 5, 14})
	@BrilabexServiceDefinition(name = "CloneThingWithOwner", description = "Clone thing and set owner if provided", category = "Things")
	public void CloneThingWithOwner(
			@BrilabexServiceParameter(name = "sourceThingName", description = "Existing thing name", baseType = "THINGNAME") String sourceThingName,
			@BrilabexServiceParameter(name = "name", description = "New thing name", baseType = "STRING") String name,
			@BrilabexServiceParameter(name = "description", description = "New thing description", baseType = "STRING") String description,
			@BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = {
					"tagType:ModelTags" }) TagCollection tags,
			@BrilabexServiceParameter(name = "ownerUserName", description = "the user name to set as owner of newly thing", baseType = "USERNAME") String ownerUserName)
			throws Exception {
		// Same administrator check and owner handling as CreateThingWithOwner. The clone is made
		// by CloneThing while the owner is set.
		SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
		// only administrators are allowed to call this service
		if (!securityContext.isAdministrativeAccount()) {
			throw new InvalidRequestException(
					"CloneThingWithOwner may only be invoked by members of the Administrators group",
					RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
		}
		String contextUserName = securityContext.getEntityName();
		try {
			if (null != ownerUserName && !contextUserName.equals(ownerUserName)) {
				// find user object
				User ownerUser = UserUtilities.findUser(ownerUserName);
				if (ownerUser == null) {
					throw new InvalidRequestException("User [" + ownerUserName + "] does not exist",
							RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
				}
				// need to set the owner of being created entities in thread local context
				ThreadLocalContext.setOwnerOfBeingCreatedEntities(ownerUser.getEntityReference());
			}
			CloneThing(sourceThingName, name, description, tags);
		} finally {
			ThreadLocalContext.clearOwnerOfBeingCreatedEntities();
		}
	}
	
    // Checks each tag against the model tag vocabularies. The vocabulary must exist, and the term
    // must exist unless the vocabulary is dynamic. Tags of a dynamic vocabulary with a blank term
    // are removed from the caller's collection. For example, with dynamic vocabulary D and static
    // vocabulary S, D:newTerm passes, D with a blank term is removed, and S:missing fails with
    // STATUS_NOT_ACCEPTABLE. Null or empty collections pass unchanged.
    private void validateTags(TagCollection tags) throws Exception {
        HashSet<TagLink> tagsToRemove = new HashSet<>();
        if (CollectionUtilities.isNonEmpty(tags)) {
            // Verify that the vocab and term exist
            for (TagLink tag : tags) {
                String vocab = tag.getVocabulary();
                Vocabulary vocabObj = ModelTagManager.getInstance().<Vocabulary>getEntity(vocab);
                if (vocabObj == null) {
                    throw new InvalidRequestException("Vocabulary [" + vocab + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
                }

                // Verify that term exists unless the vocab is dynamic
                String term = tag.getVocabularyTerm();
                // The term is looked up through the platform model provider's model tag vocabulary
                // provider.
                VocabularyTerm vocabTermObj = PlatformSubsystem.getModelProvider().getModelTagVocabularyModelProvider().getTerm(vocabObj, term);
                if (vocabTermObj == null && !vocabObj.isDynamic()) {
                    throw new InvalidRequestException("Term [" + term + "] does not exist in Vocabulary [" + vocab + "]", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
                }

                // the tag to remove from the tag collection is in a dynamic vocabulary BUT missing term information
                if (vocabObj.isDynamic() && StringUtilities.isBlank(term)) {
                    // Tags are collected during the loop and removed after it, so the collection
                    // is not changed while it is being iterated.
                    tagsToRemove.add(tag);
                }
            }
        }
        // remove from the tag collection any tag of a dynamic vocabulary that has no term specified
        tagsToRemove.forEach(tag -> tags.removeTag(tag));
    }
}
