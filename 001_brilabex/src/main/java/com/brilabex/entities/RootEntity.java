package com.brilabex.entities;

import com.brilabex.cache.CacheProvider;
import com.brilabex.cache.SharedValues;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.interfaces.IConfigurableObject;
import com.brilabex.common.interfaces.INotScriptFriendly;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.entities.annotations.ModelProperty;
import com.brilabex.entities.interfaces.IAvatar;
import com.brilabex.entities.interfaces.IEntityLifeCycleEvent;
import com.brilabex.entities.interfaces.IEventProvider;
import com.brilabex.entities.interfaces.IPropertyProvider;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.entities.interfaces.ITaggableObject;
import com.brilabex.entities.scan.IDependencyScannableObject;
import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.exceptions.ValidationException;
import com.brilabex.extensibility.ExtensionPackage;
import com.brilabex.logging.ConfigurationChangeAction;
import com.brilabex.logging.LogUtilities;
import com.brilabex.logging.collections.ConfigurationChangeCollection;
import com.brilabex.metadata.IEntityDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.ThingShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceMapping;
import com.brilabex.metadata.annotations.BrilabexServiceMappings;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.metadata.collections.ConfigurationTableDefinitionCollection;
import com.brilabex.metadata.collections.PropertyDefinitionCollection;
import com.brilabex.persistence.common.PersistableNamedObject;
import com.brilabex.persistence.provider.ModelProviderUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.permissions.AuthorizationManager;
import com.brilabex.security.permissions.DesignTimePermissionCollection;
import com.brilabex.security.permissions.IDesignTimeSecurableEntity;
import com.brilabex.security.permissions.IRunTimeSecurableEntity;
import com.brilabex.security.permissions.IVisibilitySecurableEntity;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.security.permissions.RunTimePermissionCollection;
import com.brilabex.security.permissions.VisibilityPermissionCollection;
import com.brilabex.security.users.User;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.IAspectContainer;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.collections.ConfigurationTableCollection;
import com.brilabex.utils.ThreadSafeLazyInitializer;
import com.brilabex.webservices.context.ThreadLocalContext;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.joda.time.DateTime;
import org.slf4j.Logger;

/**
 * RootEntity is the abstract base model entity type for the modeling system.
 */
@BrilabexServiceMappings(mappings = {@BrilabexServiceMapping(name = "ConfigurationChanges", description = "Configuration change history", queryService = "", deleteService = "", listService = "GetConfigurationChangeHistory"),
        @BrilabexServiceMapping(name = "OutgoingDependencies", description = "Outgoing dependencies", queryService = "", deleteService = "", listService = "GetOutgoingDependencies"),
        @BrilabexServiceMapping(name = "OutgoingDependencyNetwork", description = "Outgoing dependency network", queryService = "", deleteService = "", listService = "GetOutgoingDependenciesAsNetwork"),
        @BrilabexServiceMapping(name = "IncomingDependencies", description = "Incoming dependencies", queryService = "", deleteService = "", listService = "GetIncomingDependencies"),
        @BrilabexServiceMapping(name = "IncomingDependencyNetwork", description = "Incoming dependency network", queryService = "", deleteService = "", listService = "GetIncomingDependenciesAsNetwork")})
@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public abstract class RootEntity extends PersistableNamedObject implements INotScriptFriendly, IEntityDefinition,
        IConfigurableObject, IDesignTimeSecurableEntity, IRunTimeSecurableEntity, IVisibilitySecurableEntity, IAvatar,
        IAspectContainer, ITaggableObject, IDiffableObject, IEntityLifeCycleEvent, IDependencyScannableObject {
    private static final long serialVersionUID = 1L;

    // LOG and _logger are both application loggers for this class. The static block uses _logger.
    private static final Logger LOG = LogUtilities.getInstance().getApplicationLogger(RootEntity.class);

    // The two %s placeholders are filled in order.
    private static final String AVATAR_FORMAT_STRING = "/Brilabex/%s/%s/Avatar";
    private static final String USERPERMISSIONS_SHAPE = "UserPermissions";
    private static final String CURRENT_EDITOR_CACHE_FIELD = "currentEdit";
    // This uses {0}/{1} placeholders, not %s like the avatar format above.
    private static final String PROJECT_UPDATE_ERROR_MESSAGE = "Can not update project name for [{0} : {1}]";

    @ModelProperty(key = "tags", dbtype = BaseTypes.STRING)
    private TagCollection _modelTags;

    @ModelProperty(key = "owner", dbtype = BaseTypes.JSON)
    private EntityReference _owner = new EntityReference();

    /**
     * Tenant of this entity
     */
    @ModelProperty(key = "tenantId", dbtype = BaseTypes.STRING)
    private String _tenantId = "0";

    private AspectCollection _aspects = new AspectCollection();

    // These are read and filled through ThreadSafeLazyInitializer with this entity as the lock,
    // and only while the entity has no ID. They are volatile so a collection created on one thread
    // is seen on another.
    private volatile DesignTimePermissionCollection _localDesignTimePermissions;
    private volatile RunTimePermissionCollection _localRunTimePermissions;
    private volatile VisibilityPermissionCollection _localVisibilityPermissions;

    @ModelProperty(key = "configurationTables", dbtype = BaseTypes.JSON)
    private ConfigurationTableCollection _configurationTables = new ConfigurationTableCollection();

    @ModelProperty(key = "configurationTableDefinitions", dbtype = BaseTypes.JSON)
    private ConfigurationTableDefinitionCollection _configurationTableDefinitions =
            new ConfigurationTableDefinitionCollection();

    // The avatar starts as an empty array, not null.
    @ModelProperty(key = "avatar", dbtype = BaseTypes.BLOB)
    private byte[] _importedAvatar = new byte[0];
    // This is not a model property, so it is not stored with the entity's model properties.
    private byte[] _importedContent = new byte[0];

    @ModelProperty(key = "homeMashup", dbtype = BaseTypes.STRING)
    private String _homeMashup = "";

    @ModelProperty(key = "documentationContent", dbtype = BaseTypes.STRING)
    private String _documentationContent = "";

    // Cache for shared values set before initialization
    private SharedValues preInitEntitySharedValues = CacheProvider.getInstance()
            .getPreInitSharedValues(RootEntity.class);

    // Only subclasses can construct an entity.
    protected RootEntity() {
    }

    @ModelProperty(key = "lastModifiedDate", dbtype = BaseTypes.DATETIME)
    private DateTime _lastModifiedDate;


    @ModelProperty(key = "configurationChanges", dbtype = BaseTypes.STRING)
    private ConfigurationChangeCollection _configurationChanges;

    @ModelProperty(key = "projectName", dbtype = BaseTypes.STRING)
    private String _projectName = "";

    // Names are matched exactly and are case-sensitive.
    private static final Set<String> ENTITY_EDITING_SERVICES = new HashSet<>(
            Arrays.asList("GetEditDate", "GetEditUserName", "CancelEdit", "RequestEdit", "ForceEdit"));

    // Logger instances for loggers
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(RootEntity.class);
    // Security logger for this class, kept separate from the application loggers.
    private static Logger _loggerSecurity = LogUtilities.getInstance().getSecurityLogger(RootEntity.class);

    // This static map is filled once by the static block below and is public and mutable.
    public static final PropertyDefinitionCollection BASIC_PROPERTY_DEFINITIONS =
            new PropertyDefinitionCollection();
    public static final Set<RelationshipTypes.BrilabexRelationshipTypes> EXCLUDED_ENTITY_TYPES_IN_PROJECT;

    // Defaults to true. Only setCacheReady changes it here.
    protected boolean cacheReady = true;

    static {
        // The block uses _logger, which is declared above it and so is already set. If that field
        // moved below this block, the error path would get a null logger.
        PropertyDefinition name = new PropertyDefinition("name", "Entity name", BaseTypes.STRING);
        PropertyDefinition description = new PropertyDefinition("description", "Entity description", BaseTypes.STRING);
        PropertyDefinition tags = new PropertyDefinition("tags", "Tags", BaseTypes.TAGS);

        try {
            // This builds an aspect string of the form "tagType:" plus the relationship type name.
            tags.setAspects(AspectCollection.fromArray(new String[]{"tagType:"
                    + RelationshipTypes.BrilabexRelationshipTypes.ModelTags}, BaseTypes.TAGS));
        } catch (Exception e) {
            // On failure the tags definition is still registered below, only without its tagType
            // aspect.
            _logger.error("Unable to parse aspect collection");
        }

        PropertyDefinition isSystemObject = new PropertyDefinition("isSystemObject",
                "Indicates if a system object or not", BaseTypes.BOOLEAN);
        PropertyDefinition homeMashup = new PropertyDefinition("homeMashup", "Home mashup", BaseTypes.MASHUPNAME);
        PropertyDefinition avatar = new PropertyDefinition("avatar", "Avatar image", BaseTypes.IMAGELINK);
        PropertyDefinition projectName = new PropertyDefinition("projectName", "Project name", BaseTypes.PROJECTNAME);
        BASIC_PROPERTY_DEFINITIONS.put(name.getName(), name);
        BASIC_PROPERTY_DEFINITIONS.put(description.getName(), description);
        BASIC_PROPERTY_DEFINITIONS.put(tags.getName(), tags);
        BASIC_PROPERTY_DEFINITIONS.put(isSystemObject.getName(), isSystemObject);
        BASIC_PROPERTY_DEFINITIONS.put(homeMashup.getName(), homeMashup);
        BASIC_PROPERTY_DEFINITIONS.put(avatar.getName(), avatar);
        BASIC_PROPERTY_DEFINITIONS.put(projectName.getName(), projectName);


        // Entity types that are kept out of project membership.
        EXCLUDED_ENTITY_TYPES_IN_PROJECT = new HashSet<>(Arrays.asList(
                RelationshipTypes.BrilabexRelationshipTypes.ThingPackage,
                RelationshipTypes.BrilabexRelationshipTypes.PersistenceProviderPackage,
                RelationshipTypes.BrilabexRelationshipTypes.ExtensionPackage));
    }

    public void setCacheReady(boolean value) {
        cacheReady = value;
    }

    // Lets subclasses tell entity-editing services apart by exact name.
    protected static boolean isEntityEditingService(String name) {
        return ENTITY_EDITING_SERVICES.contains(name);
    }

    /**
     * Gets the unique name that identifies this Entity
     *
     * @return the entity name
     */
    public String getPersistanceId() {
        // The persistence ID is the entity name, so renaming the entity changes its ID.
        return this.getName();
    }

    /**
     * Sets the unique identifier (the name) of this Entity.
     *
     * @param id the new identifier
     */
    public void setPersistanceId(String id) {
        this.setName(id);
    }

    // This is the same as getMetadata, so subclasses that override getMetadata change this too.
    public ThingShapeDefinition getInstanceMetadata() throws Exception {

        return getMetadata();

    }

    @Override
    public ThingShapeDefinition getMetadata() throws Exception {
        // A new definition is built on each call. An entity that is none of the three provider
        // types gets an empty definition.
        ThingShapeDefinition metadata = new ThingShapeDefinition();

        if (this instanceof IServiceProvider) {
            IServiceProvider sp = (IServiceProvider) this;
            metadata.getServiceDefinitions().putAll(sp.getInstancePublicServiceDefinitions());
        }

        if (this instanceof IEventProvider) {
            IEventProvider sp = (IEventProvider) this;
            metadata.getEventDefinitions().putAll(sp.getInstanceEventDefinitions());
        }

        if (this instanceof IPropertyProvider) {
            IPropertyProvider sp = (IPropertyProvider) this;
            metadata.getPropertyDefinitions().putAll(sp.getInstancePropertyDefinitions());
        }

        return metadata;
    }

    /**
     * Merges the design time, run time and visibility permissions of the given
     * entity into the permissions of this entity.
     *
     * @param entity The entity to merge the permissions with
     */
    public void mergePermissions(RootEntity entity) {
        // The collections of this entity are changed in place. For an entity without an ID, each
        // getter may create an empty local collection first, so merging never starts from null.
        getDesignTimePermissions().mergePermissions(entity.getDesignTimePermissions());
        getRunTimePermissions().mergePermissions(entity.getRunTimePermissions());
        getVisibilityPermissions().mergePermissions(entity.getVisibilityPermissions());
    }

    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public DesignTimePermissionCollection getDesignTimePermissions() {
        // Permissions have two homes. Once the entity has an ID they are read from and written to
        // the AuthorizationManager, and the local field is ignored. Before that, a collection is
        // created lazily on first read and held on the entity.
        if (hasID()) {
            return AuthorizationManager.getInstance().getDesignTimePermissionsForEntity(getEntityReference(), false);
        } else {
            // Initialize Permissions
            return ThreadSafeLazyInitializer.get(
                    () -> _localDesignTimePermissions,
                    DesignTimePermissionCollection::new,
                    lazySetPerms -> _localDesignTimePermissions = lazySetPerms,
                    this);
        }

    }

    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public void setDesignTimePermissions(DesignTimePermissionCollection value) {
        // Writes go to the same place reads come from. Once the entity has an ID, the value goes
        // to the AuthorizationManager and the local field is left as it was.
        if (hasID()) {
            AuthorizationManager.getInstance().setPermissionsForEntity(getEntityReference(), false, value);
        } else {
            _localDesignTimePermissions = value;
        }
    }

    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public VisibilityPermissionCollection getVisibilityPermissions() {

        if (this.hasID()) {
            return AuthorizationManager.getInstance().getVisibilityPermissionsForEntity(this.getEntityReference(), false);
        } else {
            // Initialize Permissions
            return ThreadSafeLazyInitializer.get(
                    () -> _localVisibilityPermissions,
                    VisibilityPermissionCollection::new,
                    lazySetPerms -> _localVisibilityPermissions = lazySetPerms,
                    this);
        }

    }

    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public void setVisibilityPermissions(VisibilityPermissionCollection value) {

        if (this.hasID()) {
            AuthorizationManager.getInstance().setPermissionsForEntity(this.getEntityReference(), false, value);
        } else {
            _localVisibilityPermissions = value;
        }
    }

    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public RunTimePermissionCollection getRunTimePermissions() {
        if (this.hasID()) {
            return AuthorizationManager.getInstance().getRunTimePermissionsForEntity(this.getEntityReference(), false);
        } else {
            // Initialize Permissions
            return ThreadSafeLazyInitializer.get(
                    () -> _localRunTimePermissions,
                    RunTimePermissionCollection::new,
                    lazySetPerms -> _localRunTimePermissions = lazySetPerms,
                    this);
        }

    }

    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public void setRunTimePermissions(RunTimePermissionCollection value) {
        if (this.hasID()) {
            AuthorizationManager.getInstance().setPermissionsForEntity(this.getEntityReference(), false, value);
        } else {
            _localRunTimePermissions = value;
        }
    }

    @BrilabexExtensionApiMethod(since = {8, 4})
    @BrilabexServiceDefinition(isLocalOnly = true,
            name = "GetOwner",
            description = "Get an owner to this entity",
            category = "Permissions")
    @BrilabexServiceResult(name = "result", description = "User name", baseType = "USERNAME")
    public String GetOwner() throws Exception {
        SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
        // The admin check comes before any argument checks. A non-admin caller is refused even
        // when the name is null or unknown.
        if (!securityContext.isAdministrativeAccount()) {
            throw new InvalidRequestException("GetOwner may only be invoked by members of the Administrators group",
                    RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
        }
        // Returns the name of the stored owner reference.
        return getOwner().getName();

    }


    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(isLocalOnly = true,
            name = "SetOwner",
            description = "Assign an owner to this entity",
            category = "Permissions")

    public void SetOwner(@BrilabexServiceParameter(name = "name", description = "User name", baseType = "USERNAME") String name)
            throws Exception {
        SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
        if (!securityContext.isAdministrativeAccount()) {
            throw new InvalidRequestException("SetOwner may only be invoked by members of the Administrators group",
                    RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
        }

        // A missing name is reported as not found, the same status as an unknown user.
        if (name == null) {
            throw new InvalidRequestException("No user name was provided", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);

        }
        User user = UserUtilities.findUser(name);
        if (user == null) {
            throw new InvalidRequestException("User [" + name + "] does not exist",
                    RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);

        }

        // The old owner is captured before it is replaced, so the audit below gets both the old
        // and the new owner.
        EntityReference previousOwner = this.getOwner();
        // The owner is always stored as a User reference built from the given name, after that
        // user was found to exist.
        EntityReference newOwner = new EntityReference(name, RelationshipTypes.BrilabexRelationshipTypes.User);
        this.setOwner(newOwner);

        // The owner is written straight to the stored "owner" JSON by ID before the history and
        // audit entries are made. If this write throws, neither record is made, but the in-memory
        // owner has already changed.
        ModelProviderUtilities.setJSONPropertyFromID(this.getID(), "owner", this.getOwner().toJSON());
        this.updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, String.format("SetOwner : [%s]", name), DateTime.now());
        getManager().auditOwnerShipChange(this, previousOwner, newOwner);
    }




    /**
     * Validates the given runTimePermissionCollection entity
     *
     * @param runTimePermissionCollection
     * @param allowWildcard
     */
    public void validateRunTimePermissionsForEntity(RunTimePermissionCollection runTimePermissionCollection, boolean allowWildcard)
            throws ValidationException {
        // A null collection is rejected before the walk starts.
        ArgumentValidator.validateNotNull(runTimePermissionCollection, "runTimePermissionCollection cannot be null");
        runTimePermissionCollection
                .getResourcePermissionCollection()
                .entrySet()
                .forEach(resourceEntry -> resourceEntry.getValue().getPermissions().entrySet().forEach(permissionEntry -> {
                    // Only entries with a non-empty permission list are checked. An empty entry
                    // passes even if its resource name is invalid.
                    if (permissionEntry.getValue().size() > 0) {
                        try {
                            validateRunTimePermission(permissionEntry.getKey(),
                                    resourceEntry.getKey(),
                                    allowWildcard);
                        } catch (Exception validationException) {
                            // The first invalid entry stops the whole walk. Only the message of
                            // the underlying exception is kept.
                            throw new ValidationException(validationException.getMessage());
                        }
                    }
                }));
    }

    // Failures are plain Exceptions carrying a message. The public validator turns them into a
    // ValidationException.
    private void validateRunTimePermission(PermissionTypes permissionType, String resource, boolean allowWildcard) throws Exception {
        // The type must be a run-time permission and the resource must be non-empty before the
        // per-type checks run.
        if (!PermissionTypes.isRunTimePermission(permissionType.code())) {
            throw new Exception("Not a Runtime Permission");
        } else if (StringUtilities.isNullOrEmpty(resource)) {
            throw new Exception("Invalid Resource Name");
        }
        switch (permissionType) {
            case PropertyRead:
            case PropertyWrite:
                // With allowWildcard true, "*" passes even on an entity that is not a property
                // provider. With it false, "*" still passes here for a property provider, because
                // the lookup below is skipped for "*", but it fails on other entities.
                if (allowWildcard && resource.equals("*")) break;
                if (this instanceof IPropertyProvider) {
                    if (!resource.equals("*") && ((IPropertyProvider) this).getInstancePropertyDefinition(resource) == null)
                        throw new Exception("Invalid property [" + resource + "]");
                } else {
                    throw new Exception("This entity does not support property permissions");
                }
                break;

            case ServiceInvoke:
                if (allowWildcard && resource.equals("*")) break;
                if (this instanceof IServiceProvider) {
                    if (!resource.equals("*") && ((IServiceProvider) this).getInstanceServiceDefinition(resource) == null)
                        throw new Exception("Invalid service [" + resource + "]");
                } else {
                    throw new Exception("This entity does not support service permissions");
                }
                break;

            case EventInvoke:
            case EventSubscribe:
                if (allowWildcard && resource.equals("*")) break;
                if (this instanceof IEventProvider) {
                    if (!resource.equals("*") && ((IEventProvider) this).getInstanceEventDefinition(resource) == null)
                        throw new Exception("Invalid event [" + resource + "]");
                } else {
                    throw new Exception("This entity does not support event permissions");
                }
                break;

            // A run-time permission type other than the five handled above is rejected here.
            default:
                throw new Exception("Not a Runtime Permission");
        }
    }

}
