package com.brilabex.resources.entities;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.notificationcontent.NotificationContent;
import com.brilabex.notificationdefinitions.NotificationDefinition;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.resources.Resource;
import com.brilabex.security.applicationkeys.ApplicationKey;
import com.brilabex.security.applicationkeys.NonceKey;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.permissions.IInstanceRunTimeSecurable;
import com.brilabex.security.permissions.Permission;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.security.permissions.RunTimePermissionCollection;
import com.brilabex.security.users.User;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.ApplicationKeyManager;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.system.managers.DataTagManager;
import com.brilabex.system.managers.ModelTagManager;
import com.brilabex.system.managers.NonceKeyManager;
import com.brilabex.system.managers.NotificationContentManager;
import com.brilabex.system.managers.NotificationDefinitionManager;
import com.brilabex.system.managers.UserManager;
import com.brilabex.things.Thing;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.queries.Query;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.vocabularies.Vocabulary;
import com.brilabex.webservices.context.ThreadLocalContext;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.function.Consumer;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * This is a resource class to hold EntityServices
 * 
 */
@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate = true)
public class EntityServices extends Resource
{
    // Set replaces an entity's runtime permissions with the given table. Add and Delete change
    // only the entries listed.
    private enum PermissionChange { Add, Delete, Set };

    // logger
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(EntityServices.class);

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
        Query query = new Query(queryObj);        
        // Parsed once, before the Things are visited. Every Thing below is tested against the same
        // filters.
        query.parseQuery();
        
        // Errors for one Thing are logged and swallowed, so the remaining matching Things are
        // still updated.
        final Consumer<Thing> operation = (thing -> { 
            try {
                setPermission(permissions, permissionChange, thing);
            } catch(Exception e) {
                _logger.error("Error setting permission for Thing [{}]", thing.getName(), e);
            }
        });
        
        
        // A Thing whose property values cannot be read counts as not matching and is skipped.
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
        if(StringUtilities.isNullOrEmpty(name)) {
            throw new InvalidRequestException("Name Must Be Specified", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }
        
        if(StringUtilities.isNullOrEmpty(type)) {
            throw new InvalidRequestException("Type Must Be Specified", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }
        
        // Checked before valueOf so an unsupported type yields a bad request error rather than an
        // IllegalArgumentException. The comparison is case-sensitive: only "User" and "Group"
        // pass.
        if(!type.equals("User") && !type.equals("Group")) {
            throw new InvalidRequestException("Type Must Be User or Group", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }
        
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
        RunTimePermissionCollection permissions;
        if(permissionChange == PermissionChange.Set) {
            permissions = new RunTimePermissionCollection();
        } else {
            // Add and Delete edit the entity's current collection. Set starts from an empty one,
            // so the table fully replaces the existing permissions.
            permissions = rootEntity.getRunTimePermissions();
        }
        
        // Update the set of permissions
        getRunTimePermissions(permissionTable, permissionChange, permissions);

        // The collection is set on the entity before persisting. A failure while persisting is
        // only logged below, so callers of this method see no exception.
        rootEntity.setRunTimePermissions(permissions);
        try 
        {
            rootEntity.persistRunTimePermissions();
            
            // Entities that also hold instance runtime permissions get the same table applied to
            // that second collection, with the same Set, Add and Delete meaning.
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
        for(ValueCollection values : permissionTable.getRows()) {
            // An invalid principal throws out of the loop. Rows before it have already been
            // applied to the collection.
            EntityReference principalRef = getPrincipal(values.getStringValue("name"), values.getStringValue("type"));
            // A missing isPermitted value means deny. A non-null value must be a Boolean, or the
            // cast throws.
            boolean allow = false;
            Object allowValue = values.getValue("isPermitted");
            if(allowValue != null) {
                allow = (Boolean) allowValue;
            }
            
            Permission permission = new Permission(principalRef, allow);
            
            // permissionName must be the exact name of a PermissionTypes constant; anything else
            // makes valueOf throw.
            PermissionTypes permissionType = PermissionTypes.valueOf(values.getStringValue("permissionName"));
            
            String resourceName = values.getStringValue("resourceName");
            // A null or empty resource name applies the permission to all resources, written as
            // "*".
            if(StringUtilities.isNullOrEmpty(resourceName)) {
                resourceName = "*";
            }
            
            // Any change other than Delete adds the row, so Set and Add behave alike here and
            // differ only in the starting collection.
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
        InfoTable permissions = new InfoTable();
        
        // Builds one row per runtime permission type, each covering every resource ("*"). The
        // column names match those getRunTimePermissions reads, so the table can be passed
        // straight to it.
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
        if(StringUtilities.isNullOrEmpty(appKeyName))
            throw new InvalidRequestException("The parameter appKeyName cannot be empty", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        
        SecurityContext currentContext = ThreadLocalContext.getSecurityContext();
        // A context and its user name are both required because the user name is part of the key
        // name and is passed when creating the key.
        if(currentContext == null)
            throw new InvalidRequestException("No security context for an Application Key", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        
        String currentUser = currentContext.getName();
        if(currentUser == null)
            throw new InvalidRequestException("No current user for an Application Key", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        
        // Key names join the given name, the user and a random UUID. For example, "Dash" for user
        // "Administrator" becomes "Dash_Administrator_" followed by the UUID, so repeated calls by
        // the same user never clash on a name.
        final String userAppKeyName = appKeyName + "_" + currentUser + "_" + UUID.randomUUID();
        
        // Setup the expiration date
        DateTime expDate = new DateTime();
        // The key is valid for 15 seconds from now. A client has to use the returned key id within
        // that window.
        expDate = expDate.plusSeconds(15);
        
        // Change security context to super user in order to create an Application Key.  
        ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());
        
        // Created under the super user context set above, with the expiry computed above and the
        // current user's name passed in.
        createAppKey(userAppKeyName, "Client app key for " + clientName + " and " + currentUser, currentUser, null, null, null, clientName, expDate, true);
        _logger.debug("Created new app key {} which will expire at {}", userAppKeyName, expDate);
        
        // Look up the created app key
        ApplicationKey appKey = ApplicationKeyManager.getInstance().getEntity(userAppKeyName);
        
        // The lookup above still runs as super user; the context is cleared only after it.
        ThreadLocalContext.clearSecurityContext();
        
        if(appKey != null){
            
            _logger.debug("App key retrieved, scheduled delete task");

            // A new Timer is made on each call. Its thread ends when the task cancels the timer
            // after deleting the key.
            final Timer deleteTimer = new Timer();

            // Runs on the timer's own thread, which carries none of the caller's context. It
            // therefore sets a super user context and opens its own transaction. The finally block
            // cancels the timer so its thread ends after this single run, then closes the
            // transaction and clears the thread's context.
            class DeleteTask extends TimerTask {
                @Override
                public void run() {
                    try {
                        
                        //Our app key may have expired but we want to ensure it has been deleted.
                        ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());
                        TransactionFactory.beginTransactionRequired();
                        
                        ApplicationKeyManager.getInstance().deleteEntity(userAppKeyName, "Temporary application key", true);                     
                        
                    } catch (Exception e) {
                        _logger.error("Unable to delete Application Key {}", userAppKeyName, e);
                        TransactionFactory.failure();
                    } finally {
                        deleteTimer.cancel();
                        TransactionFactory.endTransactionRequired();
                        ThreadLocalContext.cleanupContext();
                    }
                }
            }
        
            // Deletion runs 30000 ms = 30 seconds after scheduling, which is later than the 15
            // second expiry set above. The key is deleted even after it has expired.
            deleteTimer.schedule(new DeleteTask(), 30000L);
        
            String keyId = appKey.getKeyID();
            _logger.debug("Resulting key is {}", keyId);
            return keyId;
        }
        else{
            // Reached only when the lookup found no key, in which case no delete task is
            // scheduled.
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
        if(StringUtilities.isNullOrEmpty(appKeyName))
            throw new InvalidRequestException("The parameter appKeyName cannot be empty", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        
        SecurityContext userContext = ThreadLocalContext.getSecurityContext();
        if(userContext == null)
            throw new InvalidRequestException("No security context for the current user", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        
        String currentUser = userContext.getName();
        if(currentUser == null)
            throw new InvalidRequestException("No current user for an NonceKey", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        
        // Same naming scheme as GetClientApplicationKey, so each nonce name is unique. This method
        // does not switch the security context, so the nonce is created under the caller's own
        // context.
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
            InfoTable lockedUsers = InfoTableInstanceFactory.createInfoTableFromDataShape("LockedUsers");

            // Get all of the users
            UserManager userManager = UserManager.getInstance();
            RootEntityCollection userCollection = userManager.getEntityCollection();
            
            // Iterate the users looking for the ones that are locked
            for(Map.Entry<String, RootEntity> userEntry: userCollection.entrySet())
            {
                User user = (User)userEntry.getValue();
                // Only locked users are listed, so the locked column in the result is always true.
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
        Vocabulary existingModelTag = ModelTagManager.getInstance().getEntity(name);
        // Checked first so a missing vocabulary yields a not-found request error.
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
        Vocabulary existingDataTag = DataTagManager.getInstance().getEntity(name);
        // Checked first so a missing vocabulary yields a not-found request error.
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
        // Older signature without a project. It forwards a null project name to the newer
        // overload.
        CreateNotificationDefinition(name, description, tags, null, notificationContents);
    }

    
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
        // A duplicate name is rejected with not-acceptable status before any other input is
        // validated.
        if(existingNotificationDefinition != null)
            throw new InvalidRequestException("NotificationDefinition [" + name + "] already exists", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);

        // else add a new one
        NotificationDefinition notificationDefinition = new NotificationDefinition();
        
        // validate entity name
        EntityUtilities.validateEntityName(name);
        notificationDefinition.setName(name);
        
        // A null description is stored as an empty string.
        if(description == null)
        	description = "";
        
        notificationDefinition.setDescription(description);
        
        // Tags are validated and set only when non-empty; otherwise this call sets none.
        if (CollectionUtilities.isNonEmpty(tags)) 
        {
            validateTags(tags);
            notificationDefinition.setTags(tags);
        }
        
     // check if projectName is valid
        notificationDefinition.setProjectName(notificationDefinition.validateProjectName(projectName));
        
        // Every row is checked before the import at the end. One bad row aborts the call and
        // nothing is created.
        if(notificationContents != null)
        {
            EntityReferenceCollection entityReferences = new EntityReferenceCollection();
            for(ValueCollection contentValues : notificationContents.getRows())
            {
                String entityName = contentValues.getStringValue("name");
                // Each row needs a name; an empty one rejects the whole call.
                if(StringUtils.isEmpty(entityName))
                    throw new InvalidRequestException("NotificationContent Name Must Be Specified", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
                
                String entityType = contentValues.getStringValue("type");
                // The type must equal the NotificationContent relationship type name exactly. An
                // empty or different type is rejected.
                if(!StringUtils.isEmpty(entityType) && entityType.equals(RelationshipTypes.BrilabexRelationshipTypes.NotificationContent.toString()))
                {
                    EntityReference notificationContentRef = new EntityReference(entityName, entityType);
                    
                    NotificationContent notificationContent = NotificationContentManager.getInstance().getEntity(notificationContentRef.getEntityName());
                    // Each referenced content must already exist when the definition is created.
                    if(notificationContent == null)
                        throw new InvalidRequestException("NotificationContent [" + notificationContentRef.getEntityName() + "] does not exist", 
                                                           RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
                    
                    entityReferences.add(notificationContentRef);
                }
                else
                    throw new InvalidRequestException("NotificationContent Type Must Be Specified", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
            }            
            
            notificationDefinition.importContents(entityReferences.toJSON());
        }
               
        // Holds one empty collection for every managed type, in manager order. Only the
        // notification definitions collection receives an entry.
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
    
    @BrilabexExtensionApiMethod(since = { 7, 4 })
            @BrilabexServiceDefinition(name = "DeleteNotificationDefinition", description = "Delete a notification definition", category = "NotificationDefinitions", aspects = "isAdmin:true")
            public void DeleteNotificationDefinition(
                    @BrilabexServiceParameter(name = "name", description = "New notification definition name", baseType = "STRING") String name)
                            throws Exception
    {
        // check if it already exists
        NotificationDefinition existingNotificationDefinition = NotificationDefinitionManager.getInstance().getEntity(name);
        // Checked first so a missing definition yields a not-found request error.
        if(existingNotificationDefinition == null)
            throw new InvalidRequestException("Notification definition [" + name + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);

        NotificationDefinitionManager.getInstance().deleteEntity(name, "Deleting NotificationDefinition Programmatically", true);
    }
}
