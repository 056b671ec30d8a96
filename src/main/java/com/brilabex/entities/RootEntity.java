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
import com.brilabex.security.groups.Group;
import com.brilabex.security.permissions.Permission;
import com.brilabex.security.utils.SecurityUtilities;
import com.brilabex.system.managers.GroupManager;
import com.brilabex.system.managers.UserManager;
import com.brilabex.types.InfoTable;
import org.json.JSONObject;
import com.brilabex.common.utils.ConfigurationTableUtilities;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.datashape.DataShape;
import com.brilabex.entities.utils.ThingShapeUtilities;
import com.brilabex.metadata.ConfigurationTableDefinition;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.system.managers.DataShapeManager;
import java.util.Map;
import com.brilabex.cache.values.Tuple2;
import com.brilabex.common.utils.DateUtilities;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.logging.ConfigurationChange;
import com.brilabex.persistence.provider.IRootEntityModelProvider;
import com.brilabex.system.ApplicationContext;
import com.brilabex.system.ContextType;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import java.util.Optional;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.system.managers.ModelTagManager;
import com.brilabex.system.subsystems.relationships.RelationshipSubsystem;
import com.brilabex.types.TagLink;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.ImagePrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.TagCollectionPrimitive;
import com.brilabex.utils.ImageUtilities;
import com.brilabex.vocabularies.Vocabulary;
import com.brilabex.vocabularies.VocabularyTerm;
import java.util.Collection;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.errors.EncodingException;
import com.brilabex.system.BrilaBexServer;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.collections.EventDefinitionCollection;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.MetadataUtilities;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.collections.ServiceDefinitionCollection;
import com.brilabex.security.permissions.IDesignTimeSecurable;
import com.brilabex.security.permissions.IInstanceDesignTimeSecurable;
import com.brilabex.security.permissions.IInstanceRunTimeSecurable;
import com.brilabex.security.permissions.IInstanceVisibilitySecurable;
import com.brilabex.security.permissions.IRunTimeSecurable;
import com.brilabex.security.permissions.IVisibilitySecurable;
import com.brilabex.security.permissions.PermissionCollectionUtilities;
import com.brilabex.system.subsystems.licensing.LicensingSubsystem;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.entities.utils.EntitySerializationUtilities;
import java.util.concurrent.CompletableFuture;
import org.json.JSONArray;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.entities.scan.EntityDependencyContext;
import com.brilabex.entities.scan.EntityDependencyHelper;
import com.brilabex.entities.scan.ScannerUtilities;
import com.brilabex.entities.utils.ProjectUtilities;
import com.brilabex.metrics.MetricInfo;
import com.brilabex.metrics.MetricsStateManager;
import com.brilabex.projects.Project;
import com.brilabex.system.managers.ProjectManager;
import java.text.MessageFormat;
import java.util.Collections;


/**
 * RootEntity is the abstract base model entity type for the modeling system.
 */
@SuppressWarnings({"UnnecessaryCodeBlock", "rawtypes", "unchecked", "unused", "PackageAccessibility"})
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

    // Application logger used only by checkPersistentFlagDeprecation; the rest of the class logs
    // through _logger, which is obtained from the same factory call with the same class.
    private static final Logger LOG = LogUtilities.getInstance().getApplicationLogger(RootEntity.class);

    // Avatar path pattern: the first %s takes the container type name and the second the
    // double-encoded entity name. GetAvatarURL builds the same path from an inline copy of this
    // literal, so the two must be changed together.
    private static final String AVATAR_FORMAT_STRING = "/Brilabex/%s/%s/Avatar";
    // Data shape name for the permission report; getUserPermissionsAsInfoTable passes the same
    // text inline to the InfoTable factory.
    private static final String USERPERMISSIONS_SHAPE = "UserPermissions";
    // Key of the edit-lock entry in the shared-values store. The edit methods and dispose use the
    // literal "currentEdit" directly, so renaming this constant alone changes nothing.
    private static final String CURRENT_EDITOR_CACHE_FIELD = "currentEdit";
    // MessageFormat pattern in which {0} is the entity name and {1} the entity type;
    // checkProjectNameEditable formats an identical inline literal.
    private static final String PROJECT_UPDATE_ERROR_MESSAGE = "Can not update project name for [{0} : {1}]";

    // Model tags; may be null after loading, so readers go through getTags, which creates an empty
    // collection on first use, and setTags, which turns null into an empty collection.
    @ModelProperty(key = "tags", dbtype = BaseTypes.STRING)
    private TagCollection _modelTags;

    // Starts as an empty reference rather than null, so isOwner can call matches on it before any
    // owner has been assigned.
    @ModelProperty(key = "owner", dbtype = BaseTypes.JSON)
    private EntityReference _owner = new EntityReference();

    /**
     * Tenant of this entity
     */
    @ModelProperty(key = "tenantId", dbtype = BaseTypes.STRING)
    private String _tenantId = "0";

    // Holds the entity's boolean flags (isSystemObject, isExtension, isAnonymous and others) read
    // by the is... methods; setAspects replaces the whole collection instead of merging into it.
    private AspectCollection _aspects = new AspectCollection();

    // Design-time permissions held while hasID() is false. It is volatile so a collection created
    // through ThreadSafeLazyInitializer on one thread is seen by others; persistLocalPermissions
    // hands it to AuthorizationManager and then sets it back to null.
    private volatile DesignTimePermissionCollection _localDesignTimePermissions;
    // Local run-time permissions with the same lifecycle as the design-time field above: used only
    // before the entity has an ID and cleared by persistLocalPermissions.
    private volatile RunTimePermissionCollection _localRunTimePermissions;
    // Local visibility permissions, following the same pre-ID lifecycle as the other two local
    // permission fields.
    private volatile VisibilityPermissionCollection _localVisibilityPermissions;

    // Configuration table data, keyed by table name; the typed get/set configuration setting
    // methods read and write this collection directly, and persistConfigurationTables stores it.
    @ModelProperty(key = "configurationTables", dbtype = BaseTypes.JSON)
    private ConfigurationTableCollection _configurationTables = new ConfigurationTableCollection();

    // Definitions of the tables this entity created itself. Inherited or annotated definitions are
    // reached through getEffectiveConfigurationTableDefinitions and the class-loading helpers
    // instead.
    @ModelProperty(key = "configurationTableDefinitions", dbtype = BaseTypes.JSON)
    private ConfigurationTableDefinitionCollection _configurationTableDefinitions =
            new ConfigurationTableDefinitionCollection();

    // Avatar bytes carried in from an import. getAvatarContent does not read this field; it asks
    // the model provider. getDifferences compares the stored avatar against another entity's
    // imported bytes.
    @ModelProperty(key = "avatar", dbtype = BaseTypes.BLOB)
    private byte[] _importedAvatar = new byte[0];
    // Imported content bytes; like the avatar, it defaults to an empty array and
    // clearImportedContent resets it to a new empty array rather than null.
    private byte[] _importedContent = new byte[0];

    // Home mashup name; setHomeMashup maps null to the empty string, so the empty string is what
    // stands for no home mashup.
    @ModelProperty(key = "homeMashup", dbtype = BaseTypes.STRING)
    private String _homeMashup = "";

    // Documentation text. setDocumentationContent rewrites embedded image figures whose link
    // changes under URL decoding before storing the text here.
    @ModelProperty(key = "documentationContent", dbtype = BaseTypes.STRING)
    private String _documentationContent = "";

    // Cache for shared values set before initialization
    private SharedValues preInitEntitySharedValues = CacheProvider.getInstance()
            .getPreInitSharedValues(RootEntity.class);

    // Subclasses only; every field is set by its initializer, and the shared-values store starts
    // as the one obtained for RootEntity.class until initializeEntity rebinds it.
    protected RootEntity() {
    }

    // Null until first read or set; getLastModifiedDate fills it with the current time on first
    // read.
    @ModelProperty(key = "lastModifiedDate", dbtype = BaseTypes.DATETIME)
    private DateTime _lastModifiedDate;


    // Configuration changes waiting to be stored. Null until addConfigurationChange creates the
    // collection, and clearConfigurationChanges sets it back to null rather than emptying it.
    @ModelProperty(key = "configurationChanges", dbtype = BaseTypes.STRING)
    private ConfigurationChangeCollection _configurationChanges;

    // Project name; the empty string means no project, and setProjectName turns null into the
    // empty string.
    @ModelProperty(key = "projectName", dbtype = BaseTypes.STRING)
    private String _projectName = "";

    // Names of the edit-lock services; isEntityEditingService tests exact, case-sensitive
    // membership.
    private static final Set<String> ENTITY_EDITING_SERVICES = new HashSet<>(
            Arrays.asList("GetEditDate", "GetEditUserName", "CancelEdit", "RequestEdit", "ForceEdit"));

    // Logger instances for loggers
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(RootEntity.class);
    // Security logger; the authorization checks write trace messages here when a check throws
    // before it is turned into an authorization error.
    private static Logger _loggerSecurity = LogUtilities.getInstance().getSecurityLogger(RootEntity.class);

    // Seven basic property definitions shared by every entity type, filled once by the static
    // block below and keyed by property name.
    public static final PropertyDefinitionCollection BASIC_PROPERTY_DEFINITIONS =
            new PropertyDefinitionCollection();
    // Entity types that never carry a project; isNoProjectRequired consults this set.
    public static final Set<RelationshipTypes.BrilabexRelationshipTypes> EXCLUDED_ENTITY_TYPES_IN_PROJECT;

    // Defaults to true; setCacheReady is the only writer in this class.
    protected boolean cacheReady = true;

    static {
        // Builds the basic property definitions; each put below uses the definition's own name as
        // the key, so getBasicPropertyValue, which switches on the same names, lines up with these
        // entries.
        PropertyDefinition name = new PropertyDefinition("name", "Entity name", BaseTypes.STRING);
        PropertyDefinition description = new PropertyDefinition("description", "Entity description", BaseTypes.STRING);
        PropertyDefinition tags = new PropertyDefinition("tags", "Tags", BaseTypes.TAGS);

        // The tags definition carries a tagType aspect naming the ModelTags relationship type. If
        // the aspect text fails to parse, the error is logged and the definition is still
        // registered, just without that aspect.
        try {
            tags.setAspects(AspectCollection.fromArray(new String[]{"tagType:"
                    + RelationshipTypes.BrilabexRelationshipTypes.ModelTags}, BaseTypes.TAGS));
        } catch (Exception e) {
            // Only a fixed message is logged; the exception itself is discarded.
            _logger.error("Unable to parse aspect collection");
        }

        PropertyDefinition isSystemObject = new PropertyDefinition("isSystemObject",
                "Indicates if a system object or not", BaseTypes.BOOLEAN);
        PropertyDefinition homeMashup = new PropertyDefinition("homeMashup", "Home mashup", BaseTypes.MASHUPNAME);
        PropertyDefinition avatar = new PropertyDefinition("avatar", "Avatar image", BaseTypes.IMAGELINK);
        PropertyDefinition projectName = new PropertyDefinition("projectName", "Project name", BaseTypes.PROJECTNAME);
        // Seven entries in all: name, description, tags, isSystemObject, homeMashup, avatar and
        // projectName.
        BASIC_PROPERTY_DEFINITIONS.put(name.getName(), name);
        BASIC_PROPERTY_DEFINITIONS.put(description.getName(), description);
        BASIC_PROPERTY_DEFINITIONS.put(tags.getName(), tags);
        BASIC_PROPERTY_DEFINITIONS.put(isSystemObject.getName(), isSystemObject);
        BASIC_PROPERTY_DEFINITIONS.put(homeMashup.getName(), homeMashup);
        BASIC_PROPERTY_DEFINITIONS.put(avatar.getName(), avatar);
        BASIC_PROPERTY_DEFINITIONS.put(projectName.getName(), projectName);


        // Package entity types (thing, persistence provider and extension packages) cannot be
        // assigned to a project.
        EXCLUDED_ENTITY_TYPES_IN_PROJECT = new HashSet<>(Arrays.asList(
                RelationshipTypes.BrilabexRelationshipTypes.ThingPackage,
                RelationshipTypes.BrilabexRelationshipTypes.PersistenceProviderPackage,
                RelationshipTypes.BrilabexRelationshipTypes.ExtensionPackage));
    }

    public void setCacheReady(boolean value) {
        cacheReady = value;
    }

    // Exact match against ENTITY_EDITING_SERVICES: "RequestEdit" returns true, "requestedit"
    // returns false.
    protected static boolean isEntityEditingService(String name) {
        return ENTITY_EDITING_SERVICES.contains(name);
    }

    /**
     * Gets the unique name that identifies this Entity
     *
     * @return the entity name
     */
    public String getPersistanceId() {
        // The entity name doubles as its persistence identifier, so renaming an entity changes
        // this value as well.
        return this.getName();
    }

    /**
     * Sets the unique identifier (the name) of this Entity.
     *
     * @param id the new identifier
     */
    public void setPersistanceId(String id) {
        // Writes through to the name; there is no separate ID field behind this setter.
        this.setName(id);
    }

    // Returns the same shape as getMetadata. GetInstanceMetadataAsJSON and
    // GetInstanceMetadataWithPermissionsAsJSON read through this method, while the other metadata
    // services call getMetadata directly, so an override here changes only the instance variants.
    public ThingShapeDefinition getInstanceMetadata() throws Exception {

        return getMetadata();

    }

    @Override
    public ThingShapeDefinition getMetadata() throws Exception {
        // A new definition is built on each call and filled from whichever provider interfaces
        // this entity implements; an entity implementing none of the three gets a definition with
        // empty service, event and property collections.
        ThingShapeDefinition metadata = new ThingShapeDefinition();

        // putAll copies the instance definitions into the new shape; a later putAll with the same
        // key would replace an earlier entry, but services, events and properties go into separate
        // collections.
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
        // Merges category by category: design-time, then run-time, then visibility. For an entity
        // with an ID, each target collection is the one AuthorizationManager returns; otherwise it
        // is the local collection.
        getDesignTimePermissions().mergePermissions(entity.getDesignTimePermissions());
        getRunTimePermissions().mergePermissions(entity.getRunTimePermissions());
        getVisibilityPermissions().mergePermissions(entity.getVisibilityPermissions());
    }

    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public DesignTimePermissionCollection getDesignTimePermissions() {
        // With an ID, permissions come from AuthorizationManager by entity reference. The false
        // argument is passed unchanged in every AuthorizationManager call in this class. Without
        // an ID, ThreadSafeLazyInitializer receives a getter, a factory for an empty collection, a
        // setter and this entity as the lock, so the first caller creates the local collection and
        // later callers receive that same instance.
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
        // With an ID the collection is handed straight to AuthorizationManager; without one it
        // replaces the local field. Nothing is persisted here; callers follow up with
        // persistDesignTimePermissions.
        if (hasID()) {
            AuthorizationManager.getInstance().setPermissionsForEntity(getEntityReference(), false, value);
        } else {
            _localDesignTimePermissions = value;
        }
    }

    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public VisibilityPermissionCollection getVisibilityPermissions() {

        // Same split as getDesignTimePermissions: AuthorizationManager once the entity has an ID,
        // otherwise a lazily created local collection.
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

        // Mirrors setDesignTimePermissions: hands the value to AuthorizationManager or stores it
        // locally, without persisting.
        if (this.hasID()) {
            AuthorizationManager.getInstance().setPermissionsForEntity(this.getEntityReference(), false, value);
        } else {
            _localVisibilityPermissions = value;
        }
    }

    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public RunTimePermissionCollection getRunTimePermissions() {
        // Same split as the other permission getters; before an ID exists, the run-time collection
        // is local and created on first request.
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
        // Mirrors the other permission setters; persistence is left to persistRunTimePermissions.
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
        // Administrators only; any other caller gets an unauthorized error before the owner is
        // read.
        SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
        if (!securityContext.isAdministrativeAccount()) {
            throw new InvalidRequestException("GetOwner may only be invoked by members of the Administrators group",
                    RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
        }
        // Returns the owner reference's name, which is empty for an entity whose owner was never
        // set, because _owner starts as an empty reference.
        return getOwner().getName();

    }


    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(isLocalOnly = true,
            name = "SetOwner",
            description = "Assign an owner to this entity",
            category = "Permissions")

    public void SetOwner(@BrilabexServiceParameter(name = "name", description = "User name", baseType = "USERNAME") String name)
            throws Exception {
        // The administrator check comes before any argument validation, so a non-administrator
        // gets unauthorized even for a null name.
        SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
        if (!securityContext.isAdministrativeAccount()) {
            throw new InvalidRequestException("SetOwner may only be invoked by members of the Administrators group",
                    RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
        }

        // A null name is reported with the not-found status rather than bad request.
        if (name == null) {
            throw new InvalidRequestException("No user name was provided", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);

        }
        // Confirms that the user exists; the new owner reference is built from the name string,
        // not from the found User.
        User user = UserUtilities.findUser(name);
        if (user == null) {
            throw new InvalidRequestException("User [" + name + "] does not exist",
                    RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);

        }

        // The previous owner is captured before it is replaced so the audit call below can report
        // both the old and the new reference.
        EntityReference previousOwner = this.getOwner();
        EntityReference newOwner = new EntityReference(name, RelationshipTypes.BrilabexRelationshipTypes.User);
        this.setOwner(newOwner);

        // The owner is written as JSON keyed by the entity ID, then the change is recorded in
        // history, and the manager audits the ownership change last.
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
        // Walks the resource-to-permission-type map and validates each type that has at least one
        // permission. The lambda cannot throw a checked exception, so ValidationException, thrown
        // from inside it, must be unchecked; any validation failure is wrapped in it with the
        // original message.
        ArgumentValidator.validateNotNull(runTimePermissionCollection, "runTimePermissionCollection cannot be null");
        runTimePermissionCollection
                .getResourcePermissionCollection()
                .entrySet()
                .forEach(resourceEntry -> resourceEntry.getValue().getPermissions().entrySet().forEach(permissionEntry -> {
                    // Empty permission lists are skipped, so a resource entry whose lists are all
                    // empty is accepted even if the resource name does not exist on this entity.
                    if (permissionEntry.getValue().size() > 0) {
                        try {
                            validateRunTimePermission(permissionEntry.getKey(),
                                    resourceEntry.getKey(),
                                    allowWildcard);
                        } catch (Exception validationException) {
                            throw new ValidationException(validationException.getMessage());
                        }
                    }
                }));
    }

    // Rejects non-run-time types and null or empty resources, then checks that this entity
    // provides the resource kind and that the named resource exists. For "*": with allowWildcard
    // it passes at once; without it, it still passes on an entity that provides that kind, because
    // the existence check skips "*". The flag therefore only changes the result for entities that
    // do not provide the kind at all.
    private void validateRunTimePermission(PermissionTypes permissionType, String resource, boolean allowWildcard) throws Exception {
        if (!PermissionTypes.isRunTimePermission(permissionType.code())) {
            throw new Exception("Not a Runtime Permission");
        } else if (StringUtilities.isNullOrEmpty(resource)) {
            throw new Exception("Invalid Resource Name");
        }
        // Example: ServiceInvoke on "Restart" passes only if this entity is an IServiceProvider
        // and getInstanceServiceDefinition("Restart") is non-null; otherwise it fails with
        // "Invalid service [Restart]".
        switch (permissionType) {
            case PropertyRead:
            case PropertyWrite:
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

            // Run-time types that are not listed above end up here and are rejected like
            // non-run-time types.
            default:
                throw new Exception("Not a Runtime Permission");
        }
    }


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
		// fromString may either throw or return null for an unknown type; both cases produce the
		// same "Invalid Permission Type" message.
		PermissionTypes permissionType = null;
		try {
			permissionType = PermissionTypes.fromString(type);
		} catch (Exception eType) {
			throw new Exception("Invalid Permission Type : [" + type + "]");
		}
		if (permissionType == null) {
			throw new Exception("Invalid Permission Type : [" + type + "]");
		}

		// Wildcards are not allowed here, so "*" passes only on an entity that provides the
		// matching resource kind.
		validateRunTimePermission(permissionType, resource, false);

		// The principal type must match the enum constant name exactly ("User" or "Group"), and
		// the principal must resolve through the manager's direct lookup; anything else fails
		// before the permission collection is touched.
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

		// A missing allow flag means grant.
		if (allow == null)
			allow = true;
		Permission permission = new Permission(entityReference, allow);

		RunTimePermissionCollection oldPermissions = null;
		// A snapshot is taken only when an ID exists, because only then is the change audited
		// against the previous state.
		if (this.hasID())
			oldPermissions = getRunTimePermissions().clone();
		// Validates the permission, adds it to the current collection and persists it; persistence
		// does nothing before the entity has an ID.
		addRunTimePermission(permissionType, resource, permission);

		// Recorded in change history before the audit, so a failure in the audit call comes after
		// the permission is already stored.
		updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, "AddRunTimePermission", DateTime.now());

		// The audit compares the snapshot with the collection now held by AuthorizationManager.
		if (this.hasID())
			AuthorizationManager.getInstance().auditPermissionChangesForEntity(getEntityReference(), false,
					AuthorizationManager.PermissionCategory.RunTime, oldPermissions);
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "DeleteRunTimePermission", description = "Delete a run time permission", category = "Permissions", isLocalOnly = true)
	public void DeleteRunTimePermission(
			@BrilabexServiceParameter(name = "type", description = "Permission type", baseType = "STRING") String type,
			@BrilabexServiceParameter(name = "resource", description = "Resource name", baseType = "STRING") String resource,
			@BrilabexServiceParameter(name = "principal", description = "Principal name (name of user or group)", baseType = "STRING") String principal,
			@BrilabexServiceParameter(name = "principalType", description = "Principal type (User or Group)", baseType = "STRING") String principalType)
			throws Exception {
		// Type parsing and resource validation are the same as in AddRunTimePermission, so
		// deleting a permission for a resource that no longer exists fails validation.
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

		// The permission is built with allow set to false whatever the stored grant was;
		// deletePermission receives it together with the type and resource and decides how it
		// matches.
		Permission permission = new Permission(entityReference, false);

		RunTimePermissionCollection oldPermissions = null;
		// The old state is cloned only for entities with an ID, the same as in the add service.
		if (this.hasID())
			oldPermissions = getRunTimePermissions().clone();
		deleteRunTimePermission(permissionType, resource, permission);

		// Logged with the DELETE action, unlike the add service, which uses MODIFY.
		updateEntityModelChangeHistory(ConfigurationChangeAction.DELETE, "DeleteRunTimePermissions", DateTime.now());

		if (this.hasID())
			AuthorizationManager.getInstance().auditPermissionChangesForEntity(getEntityReference(), false,
					AuthorizationManager.PermissionCategory.RunTime, oldPermissions);
	}

	// Validates the permission through SecurityUtilities before adding it, then persists; for an
	// entity without an ID the add changes only the local collection.
	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public void addRunTimePermission(PermissionTypes permissionType, String resourceName, Permission permission)
			throws Exception
	{
		// Validation happens before the collection is touched, so a rejected permission leaves the
		// collection unchanged.
		SecurityUtilities.validateRunTimePermission(permission);
		
		this.getRunTimePermissions().addPermission(permissionType, resourceName, permission);
		persistRunTimePermissions();
	}

	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public void deleteRunTimePermission(PermissionTypes permissionType, String resourceName, Permission permission)
			throws Exception
	{
		// Unlike the add path, no SecurityUtilities validation runs before deletion.
		this.getRunTimePermissions().deletePermission(permissionType, resourceName, permission);
		persistRunTimePermissions();
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "GetRunTimePermissionsAsJSON", description = "Get a list of assigned runtime permissions", category = "Permissions", isLocalOnly = true)
	@BrilabexServiceResult(name = "result", description = "Permission list", baseType = "JSON")
	public JSONObject GetRunTimePermissionsAsJSON() throws Exception {
		// Returns the JSON of whichever collection is current: the AuthorizationManager copy with
		// an ID, or the local one without.
		return this.getRunTimePermissions().toJSON();
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "SetRunTimePermissionsAsJSON", description = "Set a list of assigned runtime permissions", category = "Permissions", isLocalOnly = true)
	public void SetRunTimePermissionsAsJSON(
			@BrilabexServiceParameter(name = "permissions", description = "Permissions in JSON format", baseType = "JSON") JSONObject permissions)
			throws Exception {
		// Parses the JSON, runs the generic run-time checks, then the entity-specific checks with
		// wildcards allowed, so "*" is accepted as a resource even on an entity that lacks that
		// resource kind.
		RunTimePermissionCollection permissionCollection = RunTimePermissionCollection.fromJSON(permissions);
		SecurityUtilities.validateRunTimePermissions(permissionCollection);
		validateRunTimePermissionsForEntity(permissionCollection, true);
		// The old collection is captured before replacement but, unlike in the add and delete
		// services, it is not cloned.
		RunTimePermissionCollection oldPermissions = getRunTimePermissions();

		// Replaces the whole collection and then persists it; permissions missing from the JSON
		// are therefore removed.
		this.setRunTimePermissions(permissionCollection);
		this.persistRunTimePermissions();

		// Log this change
		updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, "SetRunTimePermissionsAsJSON", DateTime.now());

		// The audit runs only for entities with an ID; change history is updated in both cases.
		if (this.hasID())
			AuthorizationManager.getInstance().auditPermissionChangesForEntity(getEntityReference(), false,
					AuthorizationManager.PermissionCategory.RunTime, oldPermissions);
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "GetRunTimePermissions", description = "Get a list of assigned runtime permissions", category = "Permissions", isLocalOnly = true)
	@BrilabexServiceResult(name = "result", description = "Permission list", baseType = "INFOTABLE", aspects = {
			"dataShape:Permissions" })
	public InfoTable GetRunTimePermissions() throws Exception {
		// Permissions as an InfoTable shaped by the Permissions data shape.
		return this.getRunTimePermissions().toInfoTable();
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "AddDesignTimePermission", description = "Add a design time permission", category = "Permissions", isLocalOnly = true)
	public void AddDesignTimePermission(
			@BrilabexServiceParameter(name = "type", description = "Permission type (Create, Read, Update, Delete)", baseType = "STRING") String type,
			@BrilabexServiceParameter(name = "principal", description = "Principal name (name of user or group)", baseType = "STRING") String principal,
			@BrilabexServiceParameter(name = "principalType", description = "Principal type (User or Group)", baseType = "STRING") String principalType,
			@BrilabexServiceParameter(name = "allow", description = "Permission (true = allow, false = deny)", baseType = "BOOLEAN") Boolean allow)
			throws Exception {
		// Same type parsing as the run-time services, followed by a check that the type is a
		// design-time permission; design-time permissions take no resource name.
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
		// Principal resolution matches the run-time services: exact "User" or "Group", and the
		// principal must exist.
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

		// A null allow defaults to grant, as in AddRunTimePermission.
		if (allow == null)
			allow = true;
		Permission permission = new Permission(entityReference, allow);

		DesignTimePermissionCollection oldPermissions = null;
		if (this.hasID())
			oldPermissions = getDesignTimePermissions().clone();
		// Validates the permission, adds it and persists it; a no-op persistence before the entity
		// has an ID.
		addDesignTimePermission(permissionType, permission);

		// Log this change
		updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, "AddDesignTimePermissions", DateTime.now());

		if (this.hasID())
			AuthorizationManager.getInstance().auditPermissionChangesForEntity(getEntityReference(), false,
					AuthorizationManager.PermissionCategory.DesignTime, oldPermissions);
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "DeleteDesignTimePermission", description = "Delete a design time permission", category = "Permissions", isLocalOnly = true)
	public void DeleteDesignTimePermission(
			@BrilabexServiceParameter(name = "type", description = "Permission type", baseType = "STRING") String type,
			@BrilabexServiceParameter(name = "principal", description = "Principal name (name of user or group)", baseType = "STRING") String principal,
			@BrilabexServiceParameter(name = "principalType", description = "Principal type (User or Group)", baseType = "STRING") String principalType)
			throws Exception {
		// Design-time type checks are the same as in the add service; a run-time type is rejected
		// with "Not a Design Time Permission".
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

		// As in the run-time delete, the permission is built with allow set to false and is used
		// only to name what to remove.
		Permission permission = new Permission(entityReference, false);

		DesignTimePermissionCollection oldPermissions = null;
		if (this.hasID())
			oldPermissions = getDesignTimePermissions().clone();
		// Persists after removal; the snapshot above is what the audit compares against.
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
		// JSON of the current design-time collection, local or managed.
		return this.getDesignTimePermissions().toJSON();
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "SetDesignTimePermissionsAsJSON", description = "Set a list of assigned design time permissions", category = "Permissions", isLocalOnly = true)
	public void SetDesignTimePermissionsAsJSON(
			@BrilabexServiceParameter(name = "permissions", description = "Permissions in JSON format", baseType = "JSON") JSONObject permissions)
			throws Exception {
		// Parsed and validated generically; there is no entity-specific step because design-time
		// permissions name no resource.
		DesignTimePermissionCollection permissionCollection = DesignTimePermissionCollection.fromJSON(permissions);
		SecurityUtilities.validateDesignTimePermissions(permissionCollection);
		// Captured before replacement without cloning, the same as in the run-time JSON setter.
		DesignTimePermissionCollection oldPermissions = getDesignTimePermissions();

		// Full replacement followed by persistence; entries absent from the JSON are dropped.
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
		// Design-time permissions as a Permissions-shaped InfoTable.
		return this.getDesignTimePermissions().toInfoTable();
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "AddVisibilityPermission", description = "Add a visibility permission", category = "Permissions", isLocalOnly = true)
	public void AddVisibilityPermission(
			@BrilabexServiceParameter(name = "principal", description = "Principal name (name of organization or organization unit)", baseType = "STRING") String principal,
			@BrilabexServiceParameter(name = "principalType", description = "Principal type (Organization or Organization Unit)", baseType = "STRING") String principalType)
			throws Exception {
		// The principal type must equal a BrilabexRelationshipTypes constant name exactly; any
		// other text, including a different letter case, makes valueOf throw, which is reported as
		// an invalid principal type.
		RelationshipTypes.BrilabexRelationshipTypes actualType = null;
		try {
			actualType = RelationshipTypes.BrilabexRelationshipTypes.valueOf(principalType);
		} catch (Exception eType) {
			throw new Exception("Invalid principal Type : [" + principalType + "]");
		}

		// Unlike the run-time and design-time services, the principal name is not looked up, so a
		// reference to a nonexistent principal is passed on to validateVisibilityPermission.
		EntityReference entityReference = new EntityReference(principal, actualType);
		// Visibility grants are always created with allow set to true.
		Permission permission = new Permission(entityReference, true);

		VisibilityPermissionCollection oldPermissions = null;
		if (this.hasID())
			oldPermissions = getVisibilityPermissions().clone();
		// Validated by SecurityUtilities inside addVisibilityPermission, then persisted.
		addVisibilityPermission(PermissionTypes.Visibility, permission);

		updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, "AddVisibilityPermission", DateTime.now());

		if (this.hasID()) {
			AuthorizationManager.getInstance().auditPermissionChangesForEntity(getEntityReference(), false,
					AuthorizationManager.PermissionCategory.Visibility, oldPermissions);
		}
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "DeleteVisibilityPermission", description = "Delete a visibility permission", category = "Permissions", isLocalOnly = true)
	public void DeleteVisibilityPermission(
			@BrilabexServiceParameter(name = "principal", description = "Principal name (name of organization or organization unit)", baseType = "STRING") String principal,
			@BrilabexServiceParameter(name = "principalType", description = "Principal type (Organization or Organization Unit)", baseType = "STRING") String principalType)
			throws Exception {
		// Same exact-name parsing of the principal type as in AddVisibilityPermission.
		RelationshipTypes.BrilabexRelationshipTypes actualType = null;
		try {
			actualType = RelationshipTypes.BrilabexRelationshipTypes.valueOf(principalType);
		} catch (Exception eType) {
			throw new Exception("Invalid principal Type : [" + principalType + "]");
		}

		EntityReference entityReference = new EntityReference(principal, actualType);
		// Built with allow false and used to identify the entry to remove.
		Permission permission = new Permission(entityReference, false);

		VisibilityPermissionCollection oldPermissions = null;
		if (this.hasID())
			oldPermissions = getVisibilityPermissions().clone();
		// Removes the entry and persists; the history entry uses the DELETE action.
		deleteVisibilityPermission(PermissionTypes.Visibility, permission);

		updateEntityModelChangeHistory(ConfigurationChangeAction.DELETE, "DeleteVisibilityPermissions", DateTime.now());

		if (this.hasID())
			AuthorizationManager.getInstance().auditPermissionChangesForEntity(getEntityReference(), false,
					AuthorizationManager.PermissionCategory.Visibility, oldPermissions);
	}

	@com.brilabex.metadata.annotations.BrilabexServiceDefinition( isLocalOnly = true,  name = "GetVisibilityPermissionsAsJSON", description = "Get a list of assigned visibility permissions", category = "Permissions")
	@com.brilabex.metadata.annotations.BrilabexServiceResult( name = "result",
			description = "Permission list", baseType = "JSON")
	@com.brilabex.metadata.annotations.BrilabexExtensionApiMethod( since = {6, 6})
	public org.json.JSONObject GetVisibilityPermissionsAsJSON() throws Exception
    {
        // JSON of the current visibility collection.
        return this.getVisibilityPermissions().toJSON();
    }	
	
	@com.brilabex.metadata.annotations.BrilabexServiceDefinition( isLocalOnly = true,  name = "SetVisibilityPermissionsAsJSON", description = "Set a list of assigned visibility permissions", category = "Permissions")
	@com.brilabex.metadata.annotations.BrilabexExtensionApiMethod( since = {6, 6})
    public void SetVisibilityPermissionsAsJSON(@com.brilabex.metadata.annotations.BrilabexServiceParameter( name = "permissions", description = "Permissions in JSON format", baseType = "JSON") org.json.JSONObject permissions) throws Exception
    {
        // Parses the JSON, validates it, captures the old collection without cloning, replaces and
        // persists it, then records history and audits when an ID exists.
        com.brilabex.security.permissions.VisibilityPermissionCollection permissionCollection = com.brilabex.security.permissions.VisibilityPermissionCollection.fromJSON(permissions);
        com.brilabex.security.utils.SecurityUtilities.validateVisibilityPermissions(permissionCollection);
        com.brilabex.security.permissions.VisibilityPermissionCollection oldPermissions = getVisibilityPermissions();
        this.setVisibilityPermissions(permissionCollection);
        this.persistVisibilityPermissions();
        updateEntityModelChangeHistory(com.brilabex.logging.ConfigurationChangeAction.MODIFY, "SetVisibilityPermissionsAsJSON", DateTime.now());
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
        // Visibility permissions as a Permissions-shaped InfoTable.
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
		// Every failure, from an unknown or non-run-time type to a denial, is caught and turned
		// into false, so callers cannot tell a bad argument from a refusal.
		try {
			PermissionTypes permissionType = PermissionTypes.fromString(type);
			if (permissionType == null) {
				throw new Exception("Invalid Permission Type : [" + type + "]");
			}

			if (!PermissionTypes.isRunTimePermission(permissionType.code())) {
				throw new Exception("Not a Run Time Permission");
			}

			// The check runs for the calling thread's security context; the false argument marks
			// the call as non-programmatic.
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
		// Uses getEntity rather than the direct lookup used by the add services. An unknown user,
		// like any other failure, yields false.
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

			// Evaluates the permission as if the named user were calling, through a context
			// created for that user.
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
		// Same pattern for a group: an unknown group, a bad type or a denial all return false.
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

			// Checks the permission for a context created from the group.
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
		// Design-time counterpart of CheckPermission; takes no resource name, and every failure
		// returns false.
		try {
			PermissionTypes permissionType = PermissionTypes.fromString(type);
			if (permissionType == null) {
				throw new Exception("Invalid Permission Type : [" + type + "]");
			}

			if (!PermissionTypes.isDesignTimePermission(permissionType.code())) {
				throw new Exception("Not a Design Time Permission");
			}

			// Checks against the calling thread's security context.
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
		// Resolves the user with getEntity; an unknown user returns false instead of throwing.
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

			// Runs the design-time check in a context created for that user.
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
		// Group variant; the group's context is used for the design-time check.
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

	// The manager is found from the entity type's name string, so getEntityType must be
	// implemented by the subclass before this can work.
	protected com.brilabex.system.managers.BaseManager getManager() {
		return com.brilabex.system.managers.BaseManager.getManagerFromEntityType(this.getEntityTypeAsString());
	}

	@Override
	public void checkDesignTimeAuthorization(PermissionTypes permission, SecurityContext securityContext) throws Exception {
		// A false result and an exception both end in generateSecurityException. The exception
		// thrown at the first call is itself caught below, logged at trace level, and replaced by
		// a second, identical authorization error.
		try {
			if ( !this.checkDesignTimePermissions( permission, securityContext, false ) ) {
				this.generateSecurityException(permission);
			}
		}
		catch (Exception ex) {
			_loggerSecurity.trace("Design time authorization check failed due to Exception: {}", ex.getMessage());
			this.generateSecurityException(permission);
		}

	}

	// Entity-level permissions are consulted first; the collection-level permissions of the
	// manager's collection type are consulted only when the entity-level check returns false.
	@Override
	public boolean checkDesignTimePermissions(PermissionTypes permission, SecurityContext securityContext, boolean isProgrammatic) throws Exception {
		// Entity level permissions are checked first, then the permissions of the entity's collection

		if ( DesignTimePermissionCollection.checkEntityPermissions( this.getEntityReference(), this, permission, securityContext, isProgrammatic ) )
			return true;
		else
			return DesignTimePermissionCollection.checkCollectionPermissions( this.getManager().getCollectionType(), this, permission, securityContext, isProgrammatic );
	}

	// Uses the calling thread's security context and a non-programmatic check.
	@Override
	@BrilabexExtensionApiMethod( since = {6, 6} )
	public boolean isVisible() {
		return this.isVisible(ThreadLocalContext.getSecurityContext(), false);
	}

	// Visibility for an explicit context, non-programmatic.
	@BrilabexExtensionApiMethod( since = {6, 6} )
	public boolean isVisible(SecurityContext securityContext) {
		return this.isVisible(securityContext, false);
	}

	// Calling thread's context with the caller's programmatic flag.
	@Override
	public boolean isVisible( boolean isProgrammatic )
	{
		return this.isVisible(ThreadLocalContext.getSecurityContext(), isProgrammatic);
	}

	// Null context returns false. Administrative and super-user contexts are always visible
	// without a permission lookup; otherwise visibility is the outcome of
	// checkVisibilityAuthorization, with any exception treated as not visible.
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
			// The reason is not logged here; the security log records why the check failed.
			_logger.trace("{} is not visible. See security log for more details.", this.getName());
		}

		return false;
	}

	// Defaults the programmatic flag to false.
	@Override
	public void checkVisibilityAuthorization( PermissionTypes permission, SecurityContext context ) throws Exception {
		this.checkVisibilityAuthorization( permission, context, false );
	}

	@Override
	public void checkVisibilityAuthorization( PermissionTypes permission, SecurityContext context, boolean isProgrammatic ) throws Exception {
		try
		{
			// Passes if either the entity-level or the collection-level visibility check grants
			// access; the collection check runs only when the entity check returns false. Any
			// exception from either check is logged and replaced with an authorization error.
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
			// Same either-level rule as visibility, with the resource name passed to both checks,
			// so a collection-wide grant is enough even when the entity has no entry for that
			// resource.
			if ( !(RunTimePermissionCollection.checkEntityPermissions( this.getEntityReference(), this, permission, name, context, isProgrammatic ) ||
					RunTimePermissionCollection.checkCollectionPermissions( this.getManager().getCollectionType(), this, permission, name, context, isProgrammatic ) ) )
			{
				this.generateSecurityException(permission, name);
			}
		}
		catch (Exception ex)
		{
			_loggerSecurity.trace("Run time authorization check failed due to Exception: {}", ex.getMessage());
			this.generateSecurityException(permission, name);
		}
	}

	// Produces messages such as "Not authorized for ServiceInvoke on Restart in Pump1", with the
	// unauthorized status code.
	protected void generateSecurityException(PermissionTypes permission, String name) throws Exception {

		 throw new InvalidRequestException( "Not authorized for " + permission.name() + " on " + name + " in " + this.getName(),
		 		 RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED );
	}
	
	// Variant without a resource name, used by the design-time and visibility checks.
	protected void generateSecurityException(PermissionTypes permission) throws Exception {

		throw new InvalidRequestException( "Not authorized for " + permission.name() + " in " + this.getName(), RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED );
	}
	
	// The only validation in this class covers configuration table definitions;
	// importedEntityCollections lets a data shape arriving in the same import satisfy a
	// definition.
	@BrilabexExtensionApiMethod( since = {6, 6} )
	public void validateConfiguration(ImportedEntityCollection importedEntityCollections)  throws Exception{
		validateConfigurationTableDefinitions(importedEntityCollections);
	}
	
	// For each locally defined table: the name must be valid and must not clash with an annotated
	// table; a data shape is resolved from the definition itself, from the imported data shapes,
	// or from the server; multi-row tables need a primary key in that shape; and a definition
	// whose source is ANNOTATION is rejected.
	protected void validateConfigurationTableDefinitions(ImportedEntityCollection importedEntities) throws Exception {
		ConfigurationTableDefinitionCollection configTableDefCollection = getConfigurationTableDefinitions();
		// A null or empty collection means there is nothing to validate.
		if(configTableDefCollection == null || configTableDefCollection.size() == 0) {
			return;
		}
		
		// Names defined by annotations on this class are reserved, so an imported definition may
		// not reuse them.
		Set<String> annotatedConfigTableNames = ConfigurationTableUtilities.loadAnnotatedConfigurationTableNames(this.getClass());
		
		_logger.info("Validating configuration table for entity {}", this.getName());
		
		for (Map.Entry<String, ConfigurationTableDefinition> entry : configTableDefCollection.entrySet()) {
			String name = entry.getKey();
			ConfigurationTableDefinition def = entry.getValue();
			
			ThingShapeUtilities.validateName(name);
			if(annotatedConfigTableNames.contains(name)) {
				throw new RuntimeException("Validation Error: Configuration Table with the name [ "+ 
						name + " ] already exists. Cannot create Configuration Table with duplicate name.");
			}
			
			String datashapeName = def.getDataShapeName();
			DataShapeDefinition dataShapeDefinition = null;
			// Without a data shape name the definition must carry an embedded shape; "unnamed"
			// then stands in only for the error text below.
			if(StringUtilities.isNullOrEmpty(datashapeName)) {
				// Without a data shape name, the definition has to carry its own data shape
				if(def.getDataShape() == null) {
					throw new RuntimeException("Validation Error: Datashape name is null or empty for ConfigutionTableDefinition [" + name + "]");
				}
				dataShapeDefinition = def.getDataShape();
				datashapeName = "unnamed";
			} else {
				// Check if the datashape is among the imported entities or currently on the server
				if(importedEntities.get(RelationshipTypes.BrilabexRelationshipTypes.DataShapes).get(datashapeName) != null) {
					dataShapeDefinition = ((DataShape) importedEntities.get(RelationshipTypes.BrilabexRelationshipTypes.DataShapes).get(datashapeName)).getDataShape();
				}
				// Falls back to the server only when the import did not supply the shape; if it is
				// absent there too, validation fails with the cause attached.
				if(dataShapeDefinition == null) {
					try {
						DataShapeManager.getInstance().checkExists(datashapeName);
						dataShapeDefinition = DataShapeManager.getInstance().getEntity(datashapeName).getDataShape();
					} catch (Exception e) {
						_logger.error("Could not find datashape [{}] for ConfigutionTableDefinition [{}]", datashapeName, name, e);
						throw new RuntimeException("Validation Error: Could not find datashape ["+datashapeName+"] for ConfigutionTableDefinition [" + name + "]", e);
					} 
				}
				// The resolved shape is stored on the definition, so later code can use it without
				// another lookup.
				def.setDataShape(dataShapeDefinition);
			}
			
			// Multi-row tables locate rows by primary key (see findConfigurationTableRow), so
			// their data shape must declare one.
			if(def.isMultiRow()) {
				// check datashape has primary key
				if(!dataShapeDefinition.hasPrimaryKey()) {
					throw new RuntimeException("Validation Error: Configuration Table [ "+ name +" ] is multirow but its datashape [ " + datashapeName + " ]"
							+ " does not have a primary key. A multirow Configuration Table's datashape must have a primary key.");
				}
			}
			
			// Annotation-sourced definitions come from class annotations, not from import data, so
			// one arriving here is rejected.
			if(ConfigurationTableDefinition.ConfigurationTableSource.ANNOTATION.equals(def.getConfigurationTableSource())) {
				throw new RuntimeException("Validation Error: Incorrect source" + def.getConfigurationTableSource() + " provided for ConfigutionTableDefinition [" + name + "]. "
						+ "Leave it blank if you are not sure or use IMPORT as value");
			}
		}
	}

  // Adds one DataShape dependency per distinct data shape name; for example, three tables over two
  // shapes add two dependencies, because the set removes repeats.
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

  // Enum constant name of the entity type, which getManager uses to find the manager.
  @BrilabexExtensionApiMethod(since = {6, 6})
  public String getEntityTypeAsString() {
    return getEntityType().name();
  }

  // Implemented by each concrete entity; getManager, getEntityModelProvider and the type checks
  // all depend on it.
  @BrilabexExtensionApiMethod(since = {6, 6})
  public abstract RelationshipTypes.BrilabexRelationshipTypes getEntityType();

  // The first read without a stored date stamps the current time and keeps it, so an entity that
  // was never modified reports the time it was first asked.
  public DateTime getLastModifiedDate() {
    if (_lastModifiedDate == null) {
      // Locking on this entity keeps two first readers from stamping different times.
      synchronized (this) {
        if (_lastModifiedDate == null) {
          _lastModifiedDate = new DateTime();
        }
      }
    }
    return _lastModifiedDate;
  }

  // Sets the date in memory only; updateEntityModelChangeHistory also writes it through the model
  // provider.
  @BrilabexExtensionApiMethod(since = {6, 6})
  public void setLastModifiedDate(DateTime value) {
    this._lastModifiedDate = value;
  }

  // Reads the edit-lock pair (user name, milliseconds) from the shared store; null before
  // initializeEntity has seeded it.
  @SuppressWarnings("rawtypes")
  private Tuple2<String, Long> getCurrentEditor() {
    return (Tuple2<String, Long>) preInitEntitySharedValues.get("currentEdit");
  }

  @SuppressWarnings("rawtypes")
  private void setCurrentEditor(Tuple2<String, Long> editor) {
    // Unconditional write, used by ForceEdit and assignEditor.
    preInitEntitySharedValues.put("currentEdit", editor);
  }

  @SuppressWarnings("rawtypes")
  private boolean casCurrentEditor(Tuple2<String, Long> currentEditor, Tuple2<String, Long> newEditor) {
    // Atomic swap that succeeds only if the stored pair is still currentEditor; RequestEdit
    // retries on failure and CancelEdit ignores the result.
    return preInitEntitySharedValues.compareAndSet("currentEdit", currentEditor, newEditor);
  }

  /**
   * Updates the last modified date of the entity and, if it has an ID, records the configuration change.
   */
  public void updateEntityModelChangeHistory(ConfigurationChangeAction action, String reason, DateTime datetime) throws Exception {
    // The date is set in memory for every entity; the store write and the change record happen
    // only when the ID is not blank; the project is notified in both cases.
    setLastModifiedDate(datetime);

    String entityId = getID();
    if (StringUtilities.isNotBlank(entityId)) {
      getEntityModelProvider().setLastModified(entityId, datetime);
      persistConfigurationChange(action, reason);
    }
    notifyProjectChange(false);
  }

  private void persistConfigurationChange(ConfigurationChangeAction action, String reason) throws Exception {
    // Builds a change record with the given reason and action and adds it through EntityUtilities.
    ConfigurationChange change = new ConfigurationChange(this, reason);
    change.setConfigurationChangeAction(action);
    EntityUtilities.addConfigurationChange(this, change);
  }

  private void changeProjectName(String projectName) throws Exception {
    // setProjectName may refuse the name for entities that cannot join a project; its result is
    // not checked here, so the relationship rebuild and the store write use whatever name the
    // field then holds.
    setProjectName(projectName);
    BrilaBexEntityManager.getInstance().initializeProjectRelationshipsForEntity(this, ContextType.NONE);

    if (hasID()) {
      // Persisted only once the entity has an ID; before that only the in-memory name and
      // relationships change.
      getEntityModelProvider().setProject(this.getID(), getProjectName());
    }
  }

  public IRootEntityModelProvider<?> getEntityModelProvider() throws Exception {
    // Looks up the provider for this entity type on each call; nothing is cached.
    return PlatformSubsystem.getModelProvider().getRootEntityModelProvider(getEntityType());
  }

  @BrilabexServiceDefinition(isLocalOnly = true, name = "GetEditDate", description = "Get the date edit was requested for an entity", isPrivate = true, category = "Editing")
  @BrilabexServiceResult(name = "timestamp", description = "Edit date", baseType = "DATETIME")
  public DateTime GetEditDate() {
    // With no editor recorded, the result is the epoch (0 milliseconds); after CancelEdit the
    // stored pair also holds 0, so it reports the epoch too.
    return new DateTime(Optional.ofNullable(getCurrentEditor()).map(x -> x._2).orElse(0L));
  }

  @BrilabexServiceDefinition(isLocalOnly = true, name = "GetEditUserName", description = "Get the last user who requested edit for an entity", isPrivate = true, category = "Editing")
  @BrilabexServiceResult(name = "name", description = "Name of most recent editor", baseType = "STRING")
  public String GetEditUserName() {
    // Empty string when no editor is recorded or after CancelEdit.
    return Optional.ofNullable(getCurrentEditor()).map(x -> x._1).orElse("");
  }

  @BrilabexExtensionApiMethod(since = { 6, 6 })
  @BrilabexServiceDefinition(isLocalOnly = true, name = "GetLastModifiedDate", description = "Get the date edit was last modified", category = "Editing")
  @BrilabexServiceResult(name = "lastModifiedDate", description = "Last modified date", baseType = "DATETIME")
  public DateTime GetLastModifiedDate() {
    // Same value as getLastModifiedDate, including the first-read stamp when no date was set.
    return getLastModifiedDate();
  }

  @BrilabexServiceDefinition(isLocalOnly = true, name = "RequestEdit", description = "Request editing mode for an entity", isPrivate = true, category = "Editing")
  public void RequestEdit() throws Exception {
      // System objects cannot be edited unless internal development mode is on and the caller is
      // an administrator.
      if (isSystemObject() &&
          !(ApplicationContext.IS_INTERNAL_DEVELOPMENT_MODE && ThreadLocalContext.getSecurityContext().isAdministrativeAccount())) {
          throw new InvalidRequestException("You Cannot Edit System Objects", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
      }
      // New lock pair: the caller's name and the current time in milliseconds.
      Tuple2<String, Long> newEditor = new Tuple2(ThreadLocalContext.getSecurityContext().getName(),
          DateTime.now().getMillis());

      Tuple2<String, Long> oldEditor;
      // getOldEditor throws a conflict if someone else holds the lock; otherwise the swap is
      // attempted against the value just read, and the loop rereads and retries whenever another
      // thread changed the entry in between.
      do {
          oldEditor = getOldEditor(newEditor);
      } while (!casCurrentEditor(oldEditor, newEditor));
    }

    // Returns the current pair when it is free (empty user name) or already held by the caller.
    // Example: user A holds the lock since 10:00 and user B asks; B gets a conflict error naming A
    // and that time.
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
    // Overwrites the lock without checking the current holder, then records a FORCEEDIT change,
    // which is the only edit service here that writes history.
    setCurrentEditor(new Tuple2<>(ThreadLocalContext.getSecurityContext().getName(), System.currentTimeMillis()));
    // Do persistence
    updateEntityModelChangeHistory(ConfigurationChangeAction.FORCEEDIT, "ForceEdit", DateTime.now());
  }

  @BrilabexServiceDefinition(isLocalOnly = true, name = "CancelEdit", description = "Cancel editing mode for an entity", isPrivate = true, category = "Editing")
  public void CancelEdit() throws Exception {
    // Nothing to release when no editor is recorded.
    Tuple2<String, Long> oldEditor = getCurrentEditor();
    String oldEditUser = Optional.ofNullable(oldEditor).map(x -> x._1).orElse("");
    if (StringUtilities.isBlank(oldEditUser)) {
      return;
    }
    // Only the holder may cancel; anyone else gets a conflict error naming the holder and the time
    // the lock was taken.
    if (!oldEditUser.equals(ThreadLocalContext.getSecurityContext().getName())) {
      throw new InvalidRequestException(
          "User " + oldEditUser + " has been editing " + this.getName() + " since " + DateUtilities.formatDateTime(new DateTime(oldEditor._2)),
          RESTAPIConstants.StatusCode.STATUS_CONFLICT);
    }
    // Resets to an empty name and 0 ms instead of removing the entry; the swap result is ignored,
    // so if another thread changed the lock in between, the cancel does nothing.
    casCurrentEditor(oldEditor, new Tuple2<>("", 0l));
  }

  // Copies the lock pair from another entity, for example a replacement instance of the same
  // entity, so an edit in progress carries over.
  public void assignEditor(RootEntity entity) {
    setCurrentEditor(entity.getCurrentEditor());
  }

  @BrilabexExtensionApiMethod(since = { 6, 6 })
  public boolean isEditable() {
    // Administrators in internal development mode may edit anything; otherwise a system object is
    // editable only if it also carries the isEditableSystemObject aspect.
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
    // Aspect flag lookups such as this one read the aspect collection on each call, so replacing
    // the aspects changes the answer.
    return getAspects().getBooleanAspect("isSystemObject");
  }

  @BrilabexExtensionApiMethod(since = { 6, 6 })
  public boolean isEditableSystemObject() {
    // Marks a system object that may still be edited; isEditable and isNoProjectRequired both
    // consult it.
    return getAspects().getBooleanAspect("isEditableSystemObject");
  }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public boolean isEditableExtensionObject() {
        // Consulted by the project rules: an editable extension object may only move to a project
        // of the extension that contains it.
        return getAspects().getBooleanAspect("isEditableExtensionObject");
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public boolean isThemeObject() {
        return getAspects().getBooleanAspect("isThemeObject");
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public boolean isExtensionObject() {
        // Extension membership; it blocks project-name edits and dependency updates.
        return getAspects().getBooleanAspect("isExtension");
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public void setExtensionObject(boolean value) {
        // Writes the flag into the current aspect collection, whichever one setAspects last
        // installed.
        getAspects().setBooleanAspect("isExtension", value);
    }

  @Override
  public void setAspects(AspectCollection value) {
    // Replaces the whole collection, discarding flags such as isSystemObject and isExtension
    // unless the new collection carries them.
    _aspects = value;
  }

  /**
   * Whether the entity carries the "isAnonymous" aspect.
   */
  public boolean isAnonymous() {
    return getAspects().getBooleanAspect("isAnonymous");
  }

  // Clearing removes the aspect rather than storing false, so a later getBooleanAspect sees the
  // entry as absent.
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
    // Returns the live collection, not a copy; changes made by callers go straight into this
    // entity's flags.
    return _aspects;
  }

  // Empty hook for subclasses.
  @BrilabexExtensionApiMethod(since = { 6, 6 }, canOverride = true)
  public void preInitializeEntity() throws Exception {

  }

  @BrilabexExtensionApiMethod(since = { 9, 0 }, canOverride = true)
  public void initializeEntity(ContextType contextType) throws Exception {
    // Rebinds the shared store to this entity's name, so edit locks are kept per entity name. A
    // rename after this call does not rebind it.
    preInitEntitySharedValues = preInitEntitySharedValues.withFixedIdentity(this.getName());
    // only ever sets this once
    preInitEntitySharedValues.putIfAbsent("currentEdit", new Tuple2<>("", 0l));
  }

  // Attaches a data shape to each definition that lacks one, using the data shape manager. A
  // missing shape is logged and that definition is left without a shape instead of failing
  // initialization.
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

  // Empty hook for subclasses.
  @BrilabexExtensionApiMethod(since = { 9, 0 }, canOverride = true)
  public void cleanupEntity(ContextType contextType) throws Exception {

  }

  // Returns a new empty map on each call; subclasses that have dependencies supply them.
  public EntityReferenceTypeMap getDependencies() {
    return new EntityReferenceTypeMap();
  }

  // New empty map on each call.
  public EntityReferenceTypeMap getImplementations() {
    return new EntityReferenceTypeMap();
  }

  // New empty map on each call.
  public EntityReferenceTypeMap getDirectImplementations() {
    return new EntityReferenceTypeMap();
  }

  @Override
  @BrilabexExtensionApiMethod(since = {6, 6})
  public void addDesignTimePermission(PermissionTypes permissionType, Permission permission) throws Exception {
    // Validated before the add, so a rejected permission leaves the collection unchanged;
    // persistence does nothing before the entity has an ID.
    SecurityUtilities.validateDesignTimePermission(permission);
    this.getDesignTimePermissions().addPermission(permissionType, permission);
    persistDesignTimePermissions();
  }

  @Override
  @BrilabexExtensionApiMethod(since = {6, 6})
  public void deleteDesignTimePermission(PermissionTypes permissionType, Permission permission) throws Exception {
    // Removes without validation, then persists.
    this.getDesignTimePermissions().deletePermission(permissionType, permission);
    persistDesignTimePermissions();
  }

  @Override
  @BrilabexExtensionApiMethod(since = {6, 6})
  public void persistRunTimePermissions() throws Exception {
    // Nothing is written for an entity without an ID; its run-time permissions stay local until
    // persistLocalPermissions.
    if (hasID()) {
      AuthorizationManager.getInstance().persistPermissionsForEntity(this.getEntityReference(), false, AuthorizationManager.PermissionCategory.RunTime);
    }
  }

  // Requires an ID and moves the three local collections into AuthorizationManager. For a new
  // entity, each non-empty local collection is stored and audited against an empty collection. For
  // an existing one, a local collection is stored and audited only if it differs from the managed
  // one. The local fields are cleared at the end in both cases.
  public void persistLocalPermissions(boolean isNewEntity) throws Exception {
    if (!hasID()) {
      throw new IllegalStateException("Cannot persist local permissions without an ID: " + this.getEntityReference().toString());
    }

    if (isNewEntity) {
      // Empty local collections are skipped, so a new entity with no local grants creates no audit
      // entries.
      if (_localDesignTimePermissions != null && _localDesignTimePermissions.countPermissionsInCollection() > 0) {
        // hasID() is now true, so this setter hands the local collection to AuthorizationManager
        // instead of storing it back in the field.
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
      // With an ID, this getter returns the managed collection; the clone keeps the pre-change
      // state for the difference test and the audit.
      DesignTimePermissionCollection oldDesignTimePermissions = this.getDesignTimePermissions().clone();
      // A null local collection means nothing was set before the ID existed, so the managed
      // permissions are left alone.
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

    // Clearing the local fields means a later call cannot apply the same local collections again.
    _localDesignTimePermissions = null;
    _localRunTimePermissions = null;
    _localVisibilityPermissions = null;
  }

  // Persists all three categories; each persist call does nothing for an entity without an ID.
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
    // Stored only for an entity with an ID; before that, design-time permissions remain local.
    if (hasID()) {
      AuthorizationManager.getInstance().persistPermissionsForEntity(this.getEntityReference(), false, AuthorizationManager.PermissionCategory.DesignTime);
    }
  }

  // IVisibilitySecurableEntity section
  // -----------------------------------------------------------------------------------------------------------
  @Override
  @BrilabexExtensionApiMethod(since = {6, 6})
  public void persistVisibilityPermissions() throws Exception {
    // No-op before the entity has an ID, as for the other categories.
    if (hasID()) {
      AuthorizationManager.getInstance().persistPermissionsForEntity(this.getEntityReference(), false, AuthorizationManager.PermissionCategory.Visibility);
    }
  }

  @Override
  @BrilabexExtensionApiMethod(since = {6, 6})
  public void addVisibilityPermission(PermissionTypes permissionType, Permission permission) throws Exception {
    // Validated before it is added, then persisted.
    SecurityUtilities.validateVisibilityPermission(permission);
    this.getVisibilityPermissions().addPermission(permissionType, permission);
    persistVisibilityPermissions();
  }

  @Override
  @BrilabexExtensionApiMethod(since = {6, 6})
  public void deleteVisibilityPermission(PermissionTypes permissionType, Permission permission) throws Exception {
    // Removed without validation, then persisted.
    this.getVisibilityPermissions().deletePermission(permissionType, permission);
    persistVisibilityPermissions();
  }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(
                                isLocalOnly = true,
                                name = "GetConfigurationChangeHistory",
                                description = "Get the configuration change history",
                                category = "Editing")
    @BrilabexServiceResult(name = "result",
                            description = "Configuration changes",
                            baseType = "INFOTABLE",
                            aspects = { "dataShape:ConfigurationChange" })
    public InfoTable GetConfigurationChangeHistory() throws Exception {
        // Change history comes from EntityUtilities for this entity, not from the pending
        // collection held in _configurationChanges.
        return EntityUtilities.getConfigurationChangeHistory(this);
    }

    public InfoTable toInfoTable() {
        // The base class returns an empty table with no fields or rows.
        return new InfoTable();
    }

    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public boolean isOwner(EntityReference principal) {
        // Safe to call before an owner is assigned, because _owner starts as an empty reference.
        return _owner.matches(principal);
    }

    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public void setOwner(EntityReference principal) {
        // In memory only, and the value is stored as given, including null; SetOwner is what
        // persists and audits an ownership change.
        _owner = principal;
    }

    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public EntityReference getOwner() {
        return _owner;
    }

    public String getTenantId() {
        // Defaults to "0" when never set.
        return _tenantId;
    }

    public void setTenantId(String tenantId) {
        _tenantId = tenantId;
    }

    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public TagCollection getTags() {
        // Created on first access, so callers always receive a collection they can add to.
        if (_modelTags == null) {
            _modelTags = new TagCollection();
        }
        return _modelTags;
    }

    @Override
    public void setTags(TagCollection value) {
        // Null becomes an empty collection, so an entity never ends up holding null tags.
        if (value == null) {
            value = new TagCollection();
        }
        _modelTags = value;
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public String getDocumentationContent() {
        // Returns the text exactly as stored after setDocumentationContent's rewriting.
        return _documentationContent;
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public void setDocumentationContent(String value) {
        // For each opening figure tag, only the first closing tag after it is examined. The link
        // between them is URL-decoded; if decoding changes it, the whole figure up to that closing
        // tag is replaced with "Wrong image link!". Example: src="a%20b.png" decodes to "a b.png",
        // so that figure is replaced; src="a.png" is unchanged and stays.
        String imgPrefix = "<figure><img src=\"";
        int imgPrefixLength = imgPrefix.length();
        String endOfImg = "\"></figure>";
        int endOfImgLength = endOfImg.length();
        boolean findOnlyFirst = true;
        String decodedValue;
        // Scanning continues over the rewritten string, so positions after a replacement refer to
        // the shortened text.
        for (int i = -1; ((i = value.indexOf(imgPrefix, i + 1)) != -1); i++) {
            for (int j = i; ((j = value.indexOf(endOfImg, j + 1)) != -1); j++) {
                // The flag makes the inner loop act on the first closing tag only; later closing
                // tags are passed over until the next opening tag resets it.
                if (findOnlyFirst) {
                    try {
                        decodedValue = ESAPI.encoder()
                                .decodeFromURL(value.substring(i + imgPrefixLength, j));
                        if (!decodedValue.equals(value.substring(i + imgPrefixLength, j))) {
                            // String.replace swaps every identical copy of that figure text in the
                            // document, not just the one found at this position.
                            value = value.replace(value.substring(i, j + endOfImgLength), "Wrong image link!");
                        }
                    } catch (EncodingException e) {
                        // A decoding failure is logged and that figure is kept unchanged.
                        _logger.error("Error while encoding image link: {}", e.toString());
                    }
                    findOnlyFirst = false;
                }
            }
            findOnlyFirst = true;
        }
        _documentationContent = value;
    }

    public void changeDescription(String value) throws Exception {
        // Sets the description in memory and writes it through the model provider only when the
        // entity has an ID.
        setDescription(value);
        if (hasID()) {
            getEntityModelProvider().setDescription(getID(), getDescription());
        }
    }

    private void changeTags(TagCollection value) throws Exception {
        // Unlike the other persisting helpers, persistTags is called whether or not the entity has
        // an ID.
        setTags(value);
        persistTags();
    }

    public void persistTags() throws Exception {
        // The provider receives the whole entity and reads the tags from it, so setTags must come
        // before this call.
        getEntityModelProvider().setModelTags(this);
    }

    public String getHomeMashup() {
        // Never null, because setHomeMashup turns null into the empty string.
        return _homeMashup;
    }

    public void setHomeMashup(String name) {
        // Null is stored as the empty string, which GetHomeMashup and SetHomeMashup read as no
        // mashup.
        if (name == null) {
            name = "";
        }
        _homeMashup = name;
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true,
                                name = "GetSummaryInformation",
                                description = "Get summary information",
                                category = "Metadata")
    @BrilabexServiceResult(name = "Summary",
                            description = "Summary information",
                            baseType = "INFOTABLE",
                            aspects = { "dataShape:EntitySummary" })
    public InfoTable GetSummaryInformation() throws Exception {

        // One row built from toValueCollection, shaped by the EntitySummary data shape.
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("EntitySummary");
        ValueCollection values = this.toValueCollection();
        it.addRow(values);

        return it;

    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true,
                                name = "GetDescription",
                                description = "Get the description for an entity",
                                category = "Metadata")
    @BrilabexServiceResult(name = "description",
                            description = "description",
                            baseType = "STRING")
    public String GetDescription() {
        // Same value as getDescription.
        return getDescription();
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true,
                                name = "SetDescription",
                                description = "Overwrite/set the description for an entity",
                                category = "Metadata")
    public void SetDescription(@BrilabexServiceParameter(
                                                          name = "description",
                                                          description = "Description for an entity",
                                                          baseType = "STRING") String description)
            throws Exception {
        // Null becomes the empty string, so the stored description is never null through this
        // service.
        if (description == null) {
            description = "";
        }
        changeDescription(description);
        // The history reason embeds the new description, e.g. "SetDescription : [Main pump]".
        updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, String.format("SetDescription : [%s]", description),
                                       DateTime.now());
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true,
                                name = "GetTags",
                                description = "Get the tags for an entity",
                                category = "Metadata")
    @BrilabexServiceResult(name = "tags",
                            description = "tags",
                            baseType = "TAGS",
                            aspects = { "tagType:ModelTags" })
    public TagCollection GetTags() {
        return getTags();
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true,
                                name = "SetTags",
                                description = "Overwrite/set the tags for an entity",
                                category = "Metadata")
    public void SetTags(@BrilabexServiceParameter(
                                                   name = "tags",
                                                   description = "Tags for an entity",
                                                   baseType = "TAGS",
                                                   aspects = { "tagType:ModelTags" }) TagCollection tags) throws Exception {
        // A null argument clears all tags, because it is replaced with an empty collection before
        // the tags are overwritten.
        if (tags == null) {
            tags = new TagCollection();
        }

        // Replace and persist, then rebuild relationships so the tag links match, then record
        // history.
        changeTags(tags);
        RelationshipSubsystem.initializeRelationshipsForEntity(this);
        updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, String.format("SetTags : [%s]", tags.toString()),
                                       DateTime.now());
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true,
                                name = "GetTagsAsInfoTable",
                                description = "Get the tags for an entity as an InfoTable",
                                category = "Metadata")
    @BrilabexServiceResult(name = "tags",
                            description = "tags",
                            baseType = "INFOTABLE",
                            aspects = { "dataShape:VocabularyTermList" })
    public InfoTable GetTagsAsInfoTable() throws Exception {
        // One VocabularyTermList row per tag, in the collection's iteration order.
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("VocabularyTermList");
        for (TagLink tag : getTags()) {
            it.addRow(tag.toValueCollection());
        }
        return it;
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true,
                                name = "AddTags",
                                description = "Append additional tags to an entity",
                                category = "Metadata")
    public void AddTags(@BrilabexServiceParameter(
                                                   name = "tags",
                                                   description = "Tags for an entity",
                                                   baseType = "TAGS",
                                                   aspects = { "tagType:ModelTags" }) TagCollection tags) throws Exception {

        // Every tag is checked before any change is made, so one bad tag leaves the entity's tags
        // untouched. A term missing from a dynamic vocabulary is accepted; any lookup failure is
        // reported as an invalid tag link with not-found status.
        for (TagLink tag : tags) {
            try {
                Vocabulary vocabulary = ModelTagManager.getInstance().getEntity(tag.getVocabulary());
                if (vocabulary == null) {
                    throw new Exception("Invalid Vocabulary");
                }

                VocabularyTerm term = PlatformSubsystem.getModelProvider().getModelTagVocabularyModelProvider().getTerm(vocabulary,
                                                                                                                        tag.getVocabularyTerm());
                if (term == null && !vocabulary.isDynamic()) {
                    throw new Exception("Invalid Vocabulary Term");
                }
            } catch (Exception eInvalidTerm) {
                throw new InvalidRequestException("Invalid Tag Link : Vocabulary [" + tag.getVocabulary() + "] Term ["
                        + tag.getVocabularyTerm() + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
            }
        }

        // Adds to the live collection, persists, rebuilds tag relationships and records history,
        // in that order.
        getTags().addTags(tags);
        persistTags();
        RelationshipSubsystem.initializeRelationshipsForEntity(this);
        updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, String.format("AddTags : [%s]", tags.toString()),
                                       DateTime.now());
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true,
                                name = "RemoveTags",
                                description = "Remove tags from an entity",
                                category = "Metadata")
    public void RemoveTags(@BrilabexServiceParameter(
                                                      name = "tags",
                                                      description = "Tags to remove from the entity",
                                                      baseType = "TAGS",
                                                      aspects = { "tagType:ModelTags" }) TagCollection tags) throws Exception {
        // A null argument is a no-op, with no history entry.
        if (tags == null) {
            return;
        }

        //validate tags
        for (TagLink tag : tags) {
            try {
                //validate term
                Vocabulary vocabulary = ModelTagManager.getInstance().getEntity(tag.getVocabulary());
                if (vocabulary == null) {
                    throw new Exception("Invalid Vocabulary");
                }
                VocabularyTerm term = PlatformSubsystem.getModelProvider().getModelTagVocabularyModelProvider().getTerm(vocabulary,
                                                                                                                        tag.getVocabularyTerm());
                if (term == null && !vocabulary.isDynamic()) {
                    throw new Exception("Invalid Vocabulary Term");
                }
            } catch (Exception eInvalidTerm) {
                throw new InvalidRequestException("Invalid Tag Link : Vocabulary [" + tag.getVocabulary() + "] Term ["
                        + tag.getVocabularyTerm() + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
            }
        }

        TagCollection existingTags = getTags();
        // Removes tags one at a time from the live collection.
        for (TagLink tag : tags) {
            existingTags.removeTag(tag);
        }

        // Here relationships are rebuilt before persisting, the reverse of AddTags' order; both
        // steps run before history is recorded.
        RelationshipSubsystem.initializeRelationshipsForEntity(this);

        persistTags();

        updateEntityModelChangeHistory(ConfigurationChangeAction.DELETE,
                                       String.format("RemoveTags : [%s]", tags.toString()), DateTime.now());

    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true,
                                name = "GetHomeMashup",
                                description = "Get home mashup",
                                category = "Mashups")
    @BrilabexServiceResult(name = "HomeMashup",
                            description = "Home mashup",
                            baseType = "MASHUPNAME")
    public String GetHomeMashup() {
        String homeMashup = getHomeMashup();
        // Empty string for both null and empty values.
        if (StringUtilities.isNullOrEmpty(homeMashup)) {
            return "";
        } else {
            return homeMashup;
        }
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true,
                                name = "SetHomeMashup",
                                description = "Set home mashup",
                                category = "Mashups")
    public void SetHomeMashup(@BrilabexServiceParameter(
                                                         name = "name",
                                                         description = "Home mashup name",
                                                         baseType = "MASHUPNAME") String name) throws Exception {
        // The in-memory value is always set. With an ID, an empty name removes the stored mashup,
        // ignoring any failure, and a non-empty one is written; history is recorded with or
        // without an ID.
        setHomeMashup(name);
        if (hasID()) {
            if (StringUtilities.isNullOrEmpty(name)) {

                try {
                    getEntityModelProvider().removeHomeMashup(getID());
                } catch (Exception e) {
                    //Failures while removing the home mashup are ignored.
                }
            } else {
                getEntityModelProvider().setHomeMashup(getID(), getHomeMashup());
            }
        }
        updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, String.format("SetHomeMashup : [%s]", name),
                                       DateTime.now());
    }

    public DateTime GetAvatarDate() throws Exception {
        // The avatar date is the entity's last modified date, including the first-read stamp when
        // none was set.
        return this.getLastModifiedDate();
    }

    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true,
                                name = "GetAvatar",
                                description = "Get avatar image",
                                category = "Metadata")
    @BrilabexServiceResult(name = "Avatar",
                            description = "Entity avatar",
                            baseType = "IMAGE")
    public ImagePrimitive GetAvatar() throws Exception {
        // The stored avatar is empty for entities without an ID or without an uploaded image; the
        // manager's default avatar is used in that case.
        byte[] content = getAvatarContent();
        if (content.length == 0) {

            //
            // Default content not set. Get it from the getManager()
            //
            content = getManager().getAvatarContent();
        }

        return (new ImagePrimitive(content));
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true,
                                name = "GetAvatarURL",
                                description = "Get avatar image url",
                                category = "Metadata")
    @BrilabexServiceResult(name = "result",
                            description = "Entity avatar URL",
                            baseType = "IMAGELINK")
    public String GetAvatarURL() {
        // Example: an entity named "My Thing" gets its name double-encoded so the path survives
        // two rounds of URL decoding; the container type name from the entity type fills the
        // middle segment.
        return String.format("/Brilabex/%s/%s/Avatar", getEntityType().getContainerType().name(),
                             StringUtilities.doubleEncode(getName()));
    }

    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true,
                                name = "SetAvatar",
                                description = "Set the avatar icon for the entity",
                                category = "Metadata")
    public void SetAvatar(@BrilabexServiceParameter(
                                                     name = "content",
                                                     description = "Base 64 Encoded Content",
                                                     baseType = "IMAGE") byte[] content) throws Exception {

        // The image is resized to 48 by 48 before storage. Without an ID nothing is stored, yet
        // history is still recorded.
        if (hasID()) {
            getEntityModelProvider().setImportedAvatar(getID(), ImageUtilities.resizeImage(content, 48, 48));
        }
        updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, "SetAvatar", DateTime.now());
    }

    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public byte[] getAvatarContent() throws Exception {
        // Read from the model provider by ID; an entity without an ID reports an empty array,
        // which GetAvatar replaces with the manager's default.
        if (this.hasID()) {
            return getEntityModelProvider().getAvatar(getID());
        }
        return new byte[0];
    }

    @Override
    public byte[] getImportedAvatar() {
        // Imported bytes only; may differ from what the store holds.
        return _importedAvatar;
    }

    @Override
    public void setImportedAvatar(byte[] value) {
        // Stored as given, including null.
        _importedAvatar = value;

    }

    @Override
    public void clearImportedAvatar() {
        // Reset to an empty array rather than null.
        _importedAvatar = new byte[0];
    }

    public byte[] getImportedContent() {
        return _importedContent;
    }

    public void setImportedContent(byte[] value) {
        // Stored as given.
        _importedContent = value;
    }

    public void clearImportedContent() {
        _importedContent = new byte[0];
    }

    @Override
    public ValueCollection toValueCollection() {
        // Adds the five basic values the parent does not supply; name and description come from
        // the parent collection.
        ValueCollection values = super.toValueCollection();
        values.put("tags", new TagCollectionPrimitive(getTags()));
        values.put("isSystemObject", new BooleanPrimitive(this.isSystemObject()));
        values.put("homeMashup", new StringPrimitive(this.GetHomeMashup()));
        values.put("avatar", new StringPrimitive(this.GetAvatarURL()));
        values.put("projectName", new StringPrimitive(this.getProjectName()));
        return values;
    }

    public ValueCollection toEntityValueCollection() {
        // All seven basic values, built independently of the parent's collection.
        ValueCollection values = new ValueCollection();
        values.put("name", new StringPrimitive(this.getName()));
        values.put("description", new StringPrimitive(this.getDescription()));
        values.put("tags", new TagCollectionPrimitive(getTags()));
        values.put("isSystemObject", new BooleanPrimitive(this.isSystemObject()));
        values.put("homeMashup", new StringPrimitive(this.GetHomeMashup()));
        values.put("avatar", new StringPrimitive(this.GetAvatarURL()));
        values.put("projectName", new StringPrimitive(this.getProjectName()));

        return values;
    }

    public ValueCollection toEntityValueCollection(Collection<String> basicPropertyNameCollection) {
        // Null means all basic values. Names that getBasicPropertyValue does not know are skipped
        // rather than rejected, so ["name", "foo"] yields only the name.
        if (basicPropertyNameCollection == null) {
            return this.toEntityValueCollection();
        }
        ValueCollection valueCollection = new ValueCollection();
        for (String basicPropertyName : basicPropertyNameCollection) {
            IPrimitiveType<?, ?> value = getBasicPropertyValue(basicPropertyName);
            if (value != null) {
                valueCollection.put(basicPropertyName, value);
            }
        }
        return valueCollection;
    }

    public IPrimitiveType<?, ?> getBasicPropertyValue(String basicPropertyName) {
        // Covers the seven keys registered in BASIC_PROPERTY_DEFINITIONS; any other name returns
        // null.
        switch (basicPropertyName) {
        case "name":
            return (IPrimitiveType<?, ?>) new StringPrimitive(this.getName());
        case "description":
            return (IPrimitiveType<?, ?>) new StringPrimitive(this.getDescription());
        case "isSystemObject":
            return (IPrimitiveType<?, ?>) new BooleanPrimitive(this.isSystemObject());
        case "tags":
            return (IPrimitiveType<?, ?>) new TagCollectionPrimitive(getTags());
        case "homeMashup":
            return (IPrimitiveType<?, ?>) new StringPrimitive(this.GetHomeMashup());
        case "avatar":
            return (IPrimitiveType<?, ?>) new StringPrimitive(this.GetAvatarURL());
        case "projectName":
            return (IPrimitiveType<?, ?>) new StringPrimitive(this.getProjectName());
        default:
            return null;
        }
    }

    @Override
    public ConfigurationTableCollection getConfigurationData() {
        // Live collection; changes through it are persisted only by persistConfigurationTables.
        return _configurationTables;
    }

    @Override
    public void setConfigurationData(ConfigurationTableCollection configuration) {
        // Replaces the data wholesale, without persisting.
        _configurationTables = configuration;
    }
    
    @Override
    public ConfigurationTableDefinitionCollection getConfigurationTableDefinitions() {
        // Definitions created on this entity only; see getEffectiveConfigurationTableDefinitions
        // for the wider set.
        return _configurationTableDefinitions;
    }
    
    @Override
    public void setConfigurationTableDefinitions(ConfigurationTableDefinitionCollection ctc) {
        // Replaces the definitions wholesale, without persisting.
        _configurationTableDefinitions = ctc;
    }
    
    /**
     * Override this method to customize the complete set of configuration tables
     * including anything not specified on this entity directly (e.g. tables
     * inherited from a parent entity)
     */
    public ConfigurationTableDefinitionCollection getEffectiveConfigurationTableDefinitions() {
        // The base class has no inherited tables, so the effective set is just the local
        // definitions.
        return this.getConfigurationTableDefinitions();
    }
    
    @BrilabexExtensionApiMethod(since = {6, 6})
    public ConfigurationTable getConfigurationTable(String table) throws Exception {
        // A missing table is reported with not-found status rather than returned as null.
        ConfigurationTable it = this.getConfigurationData().getConfigurationTable(table);
        if(it == null) {
            throw new InvalidRequestException(this.getName() + " does not have a configuration table named [" + table + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }
        return it;
    }
    
    public void updateConfigurationTableStructure(ContextType contextType) throws Exception {
        // Reloads the definitions from the class and inherits no tables.
        this.updateConfigurationTableStructure(contextType, null, null);
    }
    
    protected void updateConfigurationTableStructure(ContextType contextType, 
                                                     ConfigurationTableDefinitionCollection definitions,
                                                     ConfigurationTableCollection tablesToInherit) throws Exception {
        // With no definitions passed, they are reloaded from the class and this entity. The
        // populate step reports whether the stored structure changed, and the change is persisted
        // only for a primary operation.
        _logger.debug("Updating configuration table structure for entity {} {}", getEntityTypeAsString(),  this.getName());
        // Get the current configuration table definitions using this entity's class
        if(definitions == null) {
            definitions = ConfigurationTableUtilities.loadConfigurationTableDefinitions(this.getClass(), this);
        }
        // Populate the table structure of this entity from the definitions
        boolean needPersistence = ConfigurationTableUtilities.populateConfigurationTableStructure(this.getName(), this.getEntityType(), 
                this.getConfigurationData(), definitions, tablesToInherit);
        // If any of the tables has changed and this is a primary operation, persist the change
        if(!contextType.isSecondaryOperation() && needPersistence) {
            // Secondary operations never persist here, even when the structure changed.
            this.persistConfigurationTables();
        }
    }
    

    public void persistConfigurationTables() throws Exception {
        // Nothing is persisted on a sync thread, without an ID or while passwords are being migrated
        if(!ThreadLocalContext.isSyncThread() && this.hasID() && !BrilaBexServer.getInstance().isMigratingPrePPBPasswordsWithinConfigurationTables()) {
            this.getEntityModelProvider().setConfigurationTableDefinitions(this.getID(), this.getConfigurationTableDefinitions());
            this.getEntityModelProvider().setConfigurationTables(this.getID(), this.getConfigurationData());
        }
    }
    
    @BrilabexExtensionApiMethod(since = {6, 6})
    public Object getConfigurationSetting(String table, String property) {
        // Raw value with no conversion; the typed helpers below cast or convert it.
        return _configurationTables.getValue(table, property);
    }
    
    @BrilabexExtensionApiMethod(since = {6, 6})
    public String getStringConfigurationSetting(String table, String property) {
        // A missing value stays null rather than becoming a string.
        return this.getStringConfigurationSettingWithDefault(table, property, null);
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public String getStringConfigurationSettingWithDefault(String table, String property, String defaultValue) {
        // Non-null values are converted with toString, so a stored number 5 comes back as "5".
        Object returnValue = _configurationTables.getValueWithDefault(table, property, defaultValue);
        if(returnValue == null) {
            return null;
        }
        return returnValue.toString();
    }
    
    // Delegates with a null default.
    public Integer getIntegerConfigurationSetting(String table, String property) {
        return this.getIntegerConfigurationSettingWithDefault(table, property, null);
    }
    
    public Integer getIntegerConfigurationSettingWithDefault(String table, String property, Integer defaultValue) {
        // The value is treated as a Number and truncated by intValue, so a stored 2.7 comes back
        // as 2.
        return ((Number) _configurationTables.getValueWithDefault(table, property, defaultValue)).intValue();
    }
    
    // Delegates with a null default; the result is a primitive long.
    public long getLongConfigurationSetting(String table, String property) {
        return this.getLongConfigurationSettingWithDefault(table, property, null);
    }

    public long getLongConfigurationSettingWithDefault(String table, String property, Long defaultValue) {
        // Converted through Number.longValue, truncating any fraction.
        return ((Number) _configurationTables.getValueWithDefault(table, property, defaultValue)).longValue();
    }
    
    // Delegates with a null default.
    public Double getNumberConfigurationSetting(String table, String property) {
        return this.getNumberConfigurationSettingWithDefault(table, property, null);
    }
    
    public Double getNumberConfigurationSettingWithDefault(String table, String property, Double defaultValue) {
        // Converted through Number.doubleValue.
        return ((Number) _configurationTables.getValueWithDefault(table, property, defaultValue)).doubleValue();
    }
    
    // Delegates with a null default.
    public Boolean getBooleanConfigurationSetting(String table, String property) {
        return this.getBooleanConfigurationSettingWithDefault(table, property, null);
    }

    public Boolean getBooleanConfigurationSettingWithDefault(String table, String property, Boolean defaultValue) {
        // A plain cast; the stored value must already be a Boolean.
        return (Boolean) _configurationTables.getValueWithDefault(table, property, defaultValue);
    }
    
    // In-memory change only; call persistConfigurationTables to store it.
    @BrilabexExtensionApiMethod(since = {6, 6})
    public void setConfigurationSetting(String table, String property, Object value) throws Exception {
        _configurationTables.setValue(table, property, value);
    }
    
    @BrilabexExtensionApiMethod(since = {6, 6})
    public void setStringConfigurationSetting(String table, String property, String value) throws Exception {
        // In-memory change only, like setConfigurationSetting.
        _configurationTables.setValue(table, property, value);
    }
    
    public void setNumberConfigurationSetting(String table, String property, Double value) throws Exception {
        // In-memory change only.
        _configurationTables.setValue(table, property, value);
    }
    
    public void setBooleanConfigurationSetting(String table, String property, Boolean value) throws Exception {
        // In-memory change only.
        _configurationTables.setValue(table, property, value);
    }
    
    /**
     * Add ConfigurationTableDefinition and add ConfigurationTable from this definition
     */
    @BrilabexExtensionApiMethod(since = {8, 3})
    @BrilabexServiceDefinition(name="AddConfigurationTableDefinition", description="Adds a ConfigurationTableDefinition and creates and ConfigurationTable from the definition", category="Configuration", isLocalOnly=true)
    public void AddConfigurationTableDefinition(
    		@BrilabexServiceParameter(name="name", description = "The name of the configuration table. This name should be used when retrieving values from the configuration table during execution. Configuration tables must have unique names that obey standard BrilaBex entity naming conventions. It is strongly recommended that you always specify a non-empty configuration table name", baseType="STRING", aspects={"isRequired:true"}) String name,
    		@BrilabexServiceParameter(name="description", description = "A short description of the configuration table and its purpose", baseType="STRING", aspects={"defaultValue:"}) String description,
    		@BrilabexServiceParameter(name="category", description = "A category that conceptually groups together related configuration tables.", baseType="STRING") String category,
    		@BrilabexServiceParameter(name="ordinal", description = "Controls the order in which the configuration tables should be rendered. Any non-negative integer is permitted, where lower values take higher precedence over larger values. If several tables share the same ordinal, then the order is non-deterministic", baseType="INTEGER", aspects={"defaultValue:0"}) Integer ordinal,
    		@BrilabexServiceParameter(name="isHidden", description = "Controls whether the configuration table should be hidden by Composer (e.g. if the configuration is for internal purposes only) ", baseType="BOOLEAN", aspects={"defaultValue:false"}) Boolean isHidden,
    		@BrilabexServiceParameter(name="isMultiRow", description = "Controls whether the configuration table should accept tabular entry of data or key/value entry. When set to true, the fields in the data shape provided will be interpreted as column descriptors. When set to false or omitted, the fields are interpreted as row descriptors", baseType="BOOLEAN", aspects={"defaultValue:false"}) Boolean isMultiRow,
    		@BrilabexServiceParameter(name="dataShapeName", description = "This datashape will be used as the data shape for the Configuration table. Any changes to the datashape like adding or deleting fields will reflect on the configuration table.", baseType="DATASHAPENAME", aspects={"isRequired:true"}) String dataShapeName) 
    				throws Exception 
	{
    	// Validate name
		ThingShapeUtilities.validateName(name);
    	
    	// A data shape name is required here, unlike during import validation, where an embedded
    	// shape may stand in.
    	if (StringUtilities.isNullOrEmpty(dataShapeName)) {
            throw new InvalidRequestException("DataShapeName cannot be null or empty", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }
    	
    	// Does it already exist?
        ConfigurationTableDefinitionCollection allEffectiveConfigTableDefinitions = ConfigurationTableUtilities.loadConfigurationTableDefinitions(this.getClass(), this);
    	// The duplicate check covers the full definition set loaded from the class and this
    	// entity, so annotated and inherited table names are taken as well.
    	if (allEffectiveConfigTableDefinitions.containsKey(name)) {
    		throw new InvalidRequestException("Configuration Table by name [ " + name + " ] already exist.", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
    	}
    	
        // Get DataShape from Datashape manager
        DataShape dataShape = DataShapeManager.getInstance().getEntity(dataShapeName);
        // The shape must already exist on the server; a missing shape is a bad request.
        if (dataShape == null) {
            throw new InvalidRequestException("DataShape by name [ " + dataShapeName + " ] does not exist. Cannot create Configuration Table without a valid datashape", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }
        
        // Multi-row tables need a primary key, because row lookups and upserts go by key.
        if (isMultiRow && !dataShape.hasPrimaryKey()) {
            throw new InvalidRequestException("A multi-row Configuration Table must have a primary key defined on its dataShape [ " + dataShapeName + " ].", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        } 

        // The definition is marked as REST-sourced and carries the resolved shape.
        ConfigurationTableDefinition definition = new ConfigurationTableDefinition(
        		name, 
        		description, 
        		category, 
        		dataShapeName, 
        		dataShape.getDataShape(), 
               isMultiRow, 
               ordinal, 
              ConfigurationTableDefinition.ConfigurationTableSource.REST, 
              isHidden);
 
        // Added to the local definitions, so DeleteConfigurationTable can later remove it.
        this.getConfigurationTableDefinitions().put(definition.getName(), definition);
        
        // The matching table is created from the definition's own fields and then reshaped to the
        // definition's data shape before it is stored.
        ConfigurationTable configTable = new ConfigurationTable(definition.getName(), definition.getDescription(), definition.getDataShapeName(), definition.isMultiRow(), definition.isHidden(), definition.getOrdinal());
        ConfigurationTableUtilities.reconfigureConfigurationTable(configTable, definition.getDataShape());
        this.getConfigurationData().put(configTable.getName(), configTable);        
        // Persisted before history is recorded; persistence is skipped for entities without an ID.
        persistConfigurationTables();
        updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, "AddConfigurationTableDefinition", DateTime.now());
	}
    
    
    /**
     * This service will fetch the configuration table definition. This will go through all the list.
     * if the definition is not in any of the list, it will throw not exists in the entity
     * @param tableName
     * @return  Configuration table defintion as infotable
     * @throws InvalidRequestException if configuration table defintion does not exist.
     */
    @BrilabexExtensionApiMethod(since = {8, 3})
	@BrilabexServiceDefinition(name = "GetConfigurationTableDefinition", description = "Get a specific configuration table definition as an InfoTable", category = "Configuration", isLocalOnly=true)
	@BrilabexServiceResult(name = "result", description = "Configuration Table Definition", baseType = "INFOTABLE")
	public InfoTable GetConfigurationTableDefinition(
			@BrilabexServiceParameter(name = "tableName", description = "Configuration table name", baseType = "STRING") String tableName) throws Exception {
		
		// Lookups go from narrowest to widest: local definitions, then the effective set, then
		// definitions loaded from the class. The first match is returned.
		if(StringUtilities.isNullOrEmpty(tableName)) {
			throw new InvalidRequestException("tableName cannot be null or empty", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST); 
		}
		
		ConfigurationTableDefinition tableDef = null;
		
		// Get table definition from this entity
		if (this.getConfigurationTableDefinitions().containsKey(tableName)) {
			tableDef = this.getConfigurationTableDefinitions().get(tableName);
			return tableDef.asInfoTable();
		}
		
		// Get table definition from all configuration table definitions list
		ConfigurationTableDefinitionCollection ctc = this.getEffectiveConfigurationTableDefinitions();
		if (ctc != null && ctc.containsKey(tableName)) {
			tableDef = ctc.get(tableName);
			return tableDef.asInfoTable();
		}
		
		// Get the configuration table definitions from the class
		ctc = this.loadConfigurationTableDefinitionsFromClass();
		if(ctc != null && ctc.containsKey(tableName)) {
			tableDef = ctc.get(tableName);
			return tableDef.asInfoTable();
		}
		
		// if none of these lists has it, it does not exist in the entity
		throw new InvalidRequestException("Table [" + tableName + "]  does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
	}
    
    
    
    /**
     * Return all configuration table definitions from the class
     */
    protected ConfigurationTableDefinitionCollection loadConfigurationTableDefinitionsFromClass() throws Exception {
    	
    	// Loads from the class alone, without passing this entity, unlike the loader used by
    	// AddConfigurationTableDefinition.
    	return ConfigurationTableUtilities.loadConfigurationTableDefinitions(this.getClass());
    }
    
    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(name="GetConfigurationTables", description="Get a list of configuration tables", category="Configuration", isLocalOnly=true)
    @BrilabexServiceResult(name="result", description="Configuration Tables", baseType="INFOTABLE", aspects={"dataShape:EntityList"})
    public InfoTable GetConfigurationTables() throws Exception {
        // Table names only, shaped by EntityList.
        return this.getConfigurationData().getNamesAsInfoTable();
    }
    
    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(name="GetConfigurationTable", description="Get a specific configuration table as an InfoTable", category="Configuration", isLocalOnly=true)
    @BrilabexServiceResult(name="table", description="table", baseType="INFOTABLE")
    public InfoTable GetConfigurationTable(@BrilabexServiceParameter(name="tableName", description="Configuration table name", baseType="STRING") String tableName) throws Exception {
        // Runs the cleaning hook and returns a clone of the result rather than the stored table
        // itself.
        return this.cleanConfigurationTable(this.getConfigurationTable(tableName)).clone();
    }
    
    protected InfoTable cleanConfigurationTable(ConfigurationTable config) throws Exception {
        // Returns the table unchanged; subclasses may strip content before the table is returned.
        return config; // do nothing
    }
    
    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(name="GetConfigurationTableRow", description="Get a specific configuration table row as an InfoTable", category="Configuration", isLocalOnly=true)
    @BrilabexServiceResult(name="table", description="table", baseType="INFOTABLE")
    public InfoTable GetConfigurationTableRow(
            @BrilabexServiceParameter(name = "tableName", description = "Configuration table name", baseType = "STRING") String tableName,
            @BrilabexServiceParameter(name = "key", description = "Row key value", baseType = "STRING") String key) throws Exception {

        ConfigurationTable table = this.getConfigurationTable(tableName);
        // Uses the utility lookup rather than the instance helper below. A negative result means
        // no row with that key.
        int row = ConfigurationTableUtilities.findConfigurationTableRow(table, key);
        if(row < 0) {
            throw new InvalidRequestException(this.getName() + " does not have a key of [" + key + " in table [" + tableName + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }
        
        // Returns the values of the matched row.
        return table.CopyValues(row);
    }
    
    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(name="IsMultiRowTable", description="Check if a configuration table is a multi-row table", category="Configuration", isLocalOnly=true)
    @BrilabexServiceResult(name="result", description="Flag if table is multi-row or not", baseType="BOOLEAN")
    public Boolean IsMultiRowTable(@BrilabexServiceParameter(name="tableName", description="Configuration table name", baseType="STRING") String tableName) throws Exception {
        // Throws not-found through getConfigurationTable if the table does not exist.
        return this.getConfigurationTable(tableName).isMultiRow();
    }
    
    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(name="SetConfigurationTable", description="Set an entire configuration table", category="Configuration", isLocalOnly=true)
    public void SetConfigurationTable(
            @BrilabexServiceParameter(name="tableName", description="Configuration table name", baseType="STRING") String tableName,
            @BrilabexServiceParameter(name="configurationTable", description="Configuration table content", baseType="INFOTABLE") InfoTable configurationTable,
            @BrilabexServiceParameter(name="persistent", description="Persist these changes", baseType="BOOLEAN", aspects={"defaultValue:true"}) Boolean persistent) throws Exception {

        // Intended for single-row tables: more than one incoming row is rejected. Order: table
        // exists, preprocess hook, data shape match, prevalidate hook, then the rows are replaced.
        if(tableName == null) {
            throw new InvalidRequestException("Invalid Table Name", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST); 
        }
        if(configurationTable == null) {
            throw new InvalidRequestException("Invalid Configuration Table Content", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST); 
        }
        if(configurationTable.getRows().size() > 1) {
            throw new InvalidRequestException("Multiple rows not permitted in this configuration table", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST); 
        }
        // check the deprecated persistent flag
        this.checkPersistentFlagDeprecation(persistent);
        
        // check that the destination table exists
        ConfigurationTable existingTable = this.getConfigurationData().getConfigurationTable(tableName);
        if(existingTable == null) {
            throw new InvalidRequestException(this.getName() + " does not have a configuration table named [" + tableName + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }
        
        // Call pre-process for any initial modifications to the table
        this.preProcessConfigurationTable(tableName, configurationTable);
        
        // check that the data shape of the existing and new tables match
        if(!existingTable.getDataShape().matches(configurationTable.getDataShape())) {
            throw new InvalidRequestException("The configuration table structure does not match", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        // Call pre-validate for any final checks on the table before integrating it into the entity
        this.preValidateConfigurationTable(tableName, configurationTable);
        
        // set new values
        existingTable.setRows(configurationTable.getRows());
        
        // Persistence happens when the flag is true; the history entry is written either way.
        if(persistent) {
            this.persistConfigurationTables();
        }
        updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, "SetConfigurationTable", DateTime.now());
    }
    
    public void preProcessConfigurationTableCollection(ConfigurationTableCollection tables) throws Exception {
        // Applies the preprocess hook to each table in the collection, using the table's own name.
        for(ConfigurationTable table : tables.values()) {
            this.preProcessConfigurationTable(table.getName(), table);
        }
    }
    
    // Empty hook run after the data shape match; it may throw to reject the content.
    protected void preValidateConfigurationTable(String tableName, InfoTable configurationTable) throws Exception {
        // do nothing
    }
    
    // Empty hook run before the data shape match; it may adjust the incoming table.
    protected void preProcessConfigurationTable(String tableName, InfoTable configurationTable) throws Exception {
        // do nothing
    }
    @BrilabexExtensionApiMethod(since={6,6})
    @BrilabexServiceDefinition(
            isLocalOnly = true,
            name = "SetMultiRowConfigurationTable",
            description = "Set an entire multi-row configuration table",
            category="Configuration")
    /**
     * Set this configurationTable's rows to match the specified infotable.
     * @param tableName The name of the configurationTable to set the rows on (must be a multi-row table)
     * @param configurationTable InfoTable who's rows should be the rows in the ConfigurationTable
     * @param persistent Persist these changes
     * @throws Exception
     */
    public void SetMultiRowConfigurationTable(
            @BrilabexServiceParameter(name = "tableName", description = "Configuration table name", baseType = "STRING") String tableName,
            @BrilabexServiceParameter(name = "configurationTable", description = "Configuration table content", baseType = "INFOTABLE") InfoTable configurationTable,
            @BrilabexServiceParameter(name = "persistent", description = "Persist these changes", baseType = "BOOLEAN", aspects = { "defaultValue:true" }) Boolean persistent) throws Exception
    {
        // Null arguments raise plain exceptions without a status code, unlike the
        // InvalidRequestException used by SetConfigurationTable.
        if (tableName == null)
            throw new Exception("Invalid Table Name");

        if (configurationTable == null)
            throw new Exception("Invalid Configuration Table Content");

        checkPersistentFlagDeprecation(persistent);

        // Unlike SetConfigurationTable, there is no row-count limit and no check that the target
        // table is multi-row.
        ConfigurationTable existingTable = getConfigurationData().getConfigurationTable(tableName);
        if (existingTable == null)
        {
            throw new InvalidRequestException(this.getName() + " does not have a configuration table named [" + tableName + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        // Same hook order as SetConfigurationTable: preprocess, shape match, prevalidate, replace
        // rows.
        preProcessConfigurationTable(tableName, configurationTable);

        if (!existingTable.getDataShape().matches(configurationTable.getDataShape()))
        {
            throw new InvalidRequestException("The configuration table structure does not match", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        preValidateConfigurationTable(tableName, configurationTable);

        existingTable.setRows(configurationTable.getRows());

        // Persists when the flag is true; history is recorded regardless.
        if (persistent)
        {
            this.persistConfigurationTables();
        }

        updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, "SetMultiRowConfigurationTable", DateTime.now());
    }

    @BrilabexExtensionApiMethod(since={6,6})
    @BrilabexServiceDefinition(
            isLocalOnly = true,
            name = "SetConfigurationTableRows",
            description = "Update/add one or more rows in a multi-row configuration table",
            category="Configuration")
    /**
     * Update or add the specified rows in this configurationTable.
     * @param tableName The name of the configurationTable to set the rows on (must be a multi-row table)
     * @param values Rows values to update or add
     * @param persistent Persist these changes
     * @throws Exception
     */
    public void SetConfigurationTableRows(
            @BrilabexServiceParameter(name = "tableName", description = "Configuration table name", baseType = "STRING") String tableName,
            @BrilabexServiceParameter(name = "values", description = "Configuration table rows to modify", baseType = "INFOTABLE") InfoTable values,
            @BrilabexServiceParameter(name = "persistent", description = "Persist these changes", baseType = "BOOLEAN", aspects = { "defaultValue:true" }) Boolean persistent) throws Exception
    {
        // Rows are upserted by primary key. Example: incoming keys "a" (already present) and "b"
        // (new) replace row "a" in place and append "b".
        ConfigurationTable table = getConfigurationTable(tableName);
        if (!table.isMultiRow())
            throw new InvalidRequestException("Configuration Table [" + tableName + "] is not a multi-row table", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);

        if (values == null)
            throw new Exception("Invalid Configuration Table Content");

        // The flag only triggers the warning; this service persists unconditionally below.
        checkPersistentFlagDeprecation(persistent);

        String primaryKeyField = ConfigurationTableUtilities.getKeyField(table);

        // Add or update all of the specified rows
        for (ValueCollection rowValues : values.getRows())
        {
            String key = rowValues.getStringValue(primaryKeyField);
            // A negative index means the key is absent, so the row is appended.
            int row = ConfigurationTableUtilities.findConfigurationTableRow(table, key);
            if (row < 0)
            {
                table.addRow(rowValues);
            }
            else
            {
                table.setRow(row, rowValues);
            }
        }

        // Persisted after every row has been applied, followed by one history entry for the whole
        // batch.
        persistConfigurationTables();
        updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, "SetConfigurationTableRows", DateTime.now());
    }

    @BrilabexExtensionApiMethod(since={6,6})
    @BrilabexServiceDefinition(
            isLocalOnly = true,
            name = "DeleteConfigurationTable",
            description = "Delete an entire configuration table",
            category="Configuration")
    /**
     * @param tableName The name of the configurationTable to delete
     * @param persistent Persist these changes
     * @throws Exception
     */
    public void DeleteConfigurationTable(
            @BrilabexServiceParameter(name = "tableName", description = "Configuration table name", baseType = "STRING") String tableName,
            @BrilabexServiceParameter(name = "persistent", description = "Persist these changes", baseType = "BOOLEAN", aspects = { "defaultValue:true" }) Boolean persistent) throws Exception
    {
        // Only tables this entity created can be deleted: an inherited table or an annotated one
        // is a bad request, and a table that exists nowhere is not found.
        if (StringUtilities.isNullOrEmpty(tableName))
        {
            throw new InvalidRequestException("Table Name cannot be null or empty", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }

        checkPersistentFlagDeprecation(persistent);

        // find the table definition in question
        ConfigurationTableDefinition tableToDelete = getConfigurationTableDefinitions().get(tableName);
        if (tableToDelete == null)
        {
            // A table present only in the effective set was inherited, so it is refused below.
            tableToDelete = getEffectiveConfigurationTableDefinitions().get(tableName);
            if (tableToDelete == null)
            {
                // the annotations are aware of all configuration tables and if the entity is new and has tables defined in annotations we would say the table does not exist
                // at which point we want to check if they are trying to delete a table from the annotations
                Set<String> annotatedConfigTableNames = ConfigurationTableUtilities.loadAnnotatedConfigurationTableNames(this.getClass());
                if (annotatedConfigTableNames != null && annotatedConfigTableNames.contains(tableName))
                {
                    throw new InvalidRequestException("Cannot delete a table that was created from annotation.", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
                }
                throw new InvalidRequestException("The table [" + tableName + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
            }
            else
            {
                throw new InvalidRequestException("Entity inherited the table [" + tableName + "] from another entity. A configuration table can only be deleted from the entity that created it.",
                        RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
            }
        }

        // remove it from the definitions and from the data
        getConfigurationTableDefinitions().remove(tableName);
        // Removes both the definition and the data, then persists.
        getConfigurationData().remove(tableName);

        // persist the configuration data
        persistConfigurationTables();

        updateEntityModelChangeHistory(ConfigurationChangeAction.DELETE, "DeleteConfigurationTable", DateTime.now());
    }

    @BrilabexExtensionApiMethod(since={6,6})
    @BrilabexServiceDefinition(
            isLocalOnly = true,
            name = "DeleteConfigurationTableRows",
            description = "Delete one or more rows from a multi-row configuration table",
            category="Configuration")
    /**
     * Remove the specified rows from this configurationTable.
     * @param tableName The name of the configurationTable to set the rows on (must be a multi-row table)
     * @param values Row values to use to match against the primary key of a row
     * @param persistent Persist these changes
     * @throws Exception
     */
    public void DeleteConfigurationTableRows(
            @BrilabexServiceParameter(name = "tableName", description = "Configuration table name", baseType = "STRING") String tableName,
            @BrilabexServiceParameter(name = "values", description = "Configuration table rows to modify", baseType = "INFOTABLE") InfoTable values,
            @BrilabexServiceParameter(name = "persistent", description = "Persist these changes", baseType = "BOOLEAN", aspects = { "defaultValue:true" }) Boolean persistent) throws Exception
    {
        // The flag only triggers the warning; deletion is persisted regardless.
        checkPersistentFlagDeprecation(persistent);

        ConfigurationTable table = getConfigurationTable(tableName);
        if (!table.isMultiRow())
            throw new InvalidRequestException("Configuration Table [" + tableName + "] is not a multi-row table", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);

        // Each incoming row supplies a key, and the row with that key is removed. The first
        // missing key aborts with not-found, leaving earlier removals in memory but unpersisted,
        // since the persist call comes after the loop.
        String primaryKeyField = ConfigurationTableUtilities.getKeyField(table);

        // remove all of the specified rows
        for (ValueCollection rowValues : values.getRows())
        {
            String key = rowValues.getStringValue(primaryKeyField);
            int row = ConfigurationTableUtilities.findConfigurationTableRow(table, key);
            if (row < 0)
            {
                throw new InvalidRequestException(this.getName() + " does not have a key of [" + key + " in table [" + tableName + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
            }
            else
            {
                // Rows are removed one by one, so each lookup searches the table as shortened by
                // earlier removals.
                table.RemoveRow(row);
            }
        }

        persistConfigurationTables();
        updateEntityModelChangeHistory(ConfigurationChangeAction.DELETE, "DeleteConfigurationTableRows", DateTime.now());
    }

    @BrilabexExtensionApiMethod(since={6,6})
    @BrilabexServiceDefinition(
            isLocalOnly = true,
            name = "DeleteAllConfigurationTableRows",
            description = "Delete all rows from a multi-row configuration table",
            category="Configuration")
    /**
     * Remove all of the rows from this multi-row table.
     * @param tableName The name of the configurationTable to set the rows on (must be a multi-row table)
     * @param persistent Persist these changes
     * @throws Exception
     */
    public void DeleteAllConfigurationTableRows(
            @BrilabexServiceParameter(name = "tableName", description = "Configuration table name", baseType = "STRING") String tableName,
            @BrilabexServiceParameter(name = "persistent", description = "Persist these changes", baseType = "BOOLEAN", aspects = { "defaultValue:true" }) Boolean persistent) throws Exception
    {
        checkPersistentFlagDeprecation(persistent);

        // Only multi-row tables can be emptied this way; a single-row table is a bad request.
        ConfigurationTable table = getConfigurationTable(tableName);
        if (!table.isMultiRow())
            throw new InvalidRequestException("Configuration Table [" + tableName + "] is not a multi-row table", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);

        // Empties the table, persists, and records a DELETE change.
        table.removeAllRows();
        persistConfigurationTables();
        updateEntityModelChangeHistory(ConfigurationChangeAction.DELETE, "DeleteAllConfigurationTableRows", DateTime.now());
    }


    @BrilabexExtensionApiMethod(since={6,6})
    @BrilabexServiceDefinition(
            isLocalOnly = true,
            name = "SaveConfigurationTables",
            description = "Save any changes to configuration tables",
            category="Configuration")
    /**
     * Persists all configuration data changes made to the current entity to the backing store.
     * @throws Exception
     */
    public void SaveConfigurationTables() throws Exception
    {
        // Persists the current configuration data and records a MODIFY change, even if nothing was
        // modified.
        persistConfigurationTables();
        updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, "SaveConfigurationTables", DateTime.now());
    }

    ///////////////////////
    // HELPER METHODS
    //////////////////

    public int findConfigurationTableRow(ConfigurationTable table, String key) throws Exception
    {
        // Linear search by primary key. If the data shape marks more than one field as a primary
        // key, the last one iterated is used.
        if(!table.isMultiRow())
            throw new Exception(table.getName() + " is not a multi-row table");

        String primaryKeyField = null;
        for(FieldDefinition field : table.getDataShape().getFields().values())
            if (field.isPrimaryKey())
                primaryKeyField = field.getName();

        if (primaryKeyField == null)
                throw new InvalidRequestException(table.getName() + " does not have a primary key field assigned", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);

        // Returns the index of the first matching row, or -1. Example: keys ["x", "y"] and key "y"
        // give 1.
        int rowNo = 0;
        int nRows = table.getRowCount();

        for (rowNo = 0; rowNo < nRows; rowNo++)
        {
            ValueCollection row = table.getRow(rowNo);
            String value = row.getStringValue(primaryKeyField);
            if (value.equals(key))
                return rowNo;
        }

        return -1;
    }

    @BrilabexExtensionApiMethod(since={6,6})
    @BrilabexServiceDefinition(
            isLocalOnly = true,
            name = "GetPropertyDefinitions",
            description = "Get the current property definitions for this thing",
            category="Metadata")
    @BrilabexServiceResult(
            name = "result",
            description = "Property definitions",
            baseType = "INFOTABLE",
            aspects = { "dataShape:PropertyDefinition" })
    public InfoTable GetPropertyDefinitions(
            @BrilabexServiceParameter(
                    name = "category",
                    description = "Category to filter on",
                    baseType = "STRING"
            )String category,
            @BrilabexServiceParameter(
                    name = "type",
                    description = "Type to filter on",
                    baseType = "BASETYPENAME"
            )String type,
            @BrilabexServiceParameter(
                    name = "dataShape",
                    description = "Data shape to filter on if InfoTable base type",
                    baseType = "DATASHAPENAME"
            )String dataShape
    ) throws Exception
    {
        // retrieve property definitions based on filter parameters (must implement IPropertyProvider)
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromTypeWithClone(RelationshipTypes.BrilabexRelationshipTypes.PropertyDefinition);

        // A non-provider returns an empty table that is still sorted by name. The licensed routing
        // column is added only inside this branch.
        if(this instanceof IPropertyProvider)
        {
            IPropertyProvider provider = (IPropertyProvider) this;
            PropertyDefinitionCollection propertyDefinitions =  provider.getInstancePropertyDefinitions();

            optionallyAddIsExternallyRoutedField(result);

            // go through property definitions one at a time
            for (PropertyDefinition propertyDefinition : propertyDefinitions.values())
            {
                boolean include = true;

                // apply type filter
                if (StringUtilities.isNonEmpty(type) && !propertyDefinition.getBaseType().name().equalsIgnoreCase(type))
                    include = false;

                // apply dataShape filter
                if (include && StringUtilities.isNonEmpty(dataShape) && !dataShape.equals(propertyDefinition.getDataShapeName()))
                    include = false;

                // apply category filter
                if (include && StringUtilities.isNonEmpty(category) && !propertyDefinition.getCategory().equalsIgnoreCase(category))
                    include = false;

                if (include)
                {
                    // Create a map of property value pairs and add to result table
                    ValueCollection values = new ValueCollection();
                    values.put("name", new StringPrimitive(propertyDefinition.getName()));
                    values.put("description", new StringPrimitive(propertyDefinition.getDescription()));
                    values.put("baseType", new StringPrimitive(propertyDefinition.getBaseType().name()));
                    values.put("isReadOnly", new BooleanPrimitive(propertyDefinition.isReadOnly()));
                    values.put("isPersistent", new BooleanPrimitive(propertyDefinition.isPersistent()));
                    values.put("isLogged", new BooleanPrimitive(propertyDefinition.isLogged()));
                    values.put("isIndexed", new BooleanPrimitive(propertyDefinition.isIndexed()));
                    optionallyAddIsExternallyRoutedData(values, propertyDefinition);
                    result.addRow(values);
                }
            }
        }

        // Rows are sorted by name in ascending order.
        SortCollection sorts = new SortCollection();
        sorts.addSort(new GenericSorter("name", true));
        result.sortRows(sorts);
        return result;
    }

    @BrilabexExtensionApiMethod(since={6,6})
    @BrilabexServiceDefinition(
            isLocalOnly = true,
            name = "GetPropertyDefinition",
            description = "Get the current property definitions for this thing",
            category="Metadata")
    @BrilabexServiceResult(
            name = "result",
            description = "Property definition",
            baseType = "INFOTABLE",
            aspects = { "dataShape:PropertyDefinition" })
    public InfoTable GetPropertyDefinition(@BrilabexServiceParameter(name = "name", description = "Name", baseType = "STRING" )
                                                  String name) throws Exception
    {
        // Retrieve property definition based on the name parameter (must implement IPropertyProvider)
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.PropertyDefinition);
        // Here the licensed routing column is added whether or not the entity provides properties.
        optionallyAddIsExternallyRoutedField(result);

        if(this instanceof IPropertyProvider) {
            IPropertyProvider provider = (IPropertyProvider) this;
            PropertyDefinition propertyDefinition = provider.getInstancePropertyDefinition(name);
            // An unknown property on a provider is not found; a non-provider returns an empty
            // table instead of an error.
            if (propertyDefinition != null)
            {
                // Create a map of property value pairs and add to result table
                ValueCollection values = new ValueCollection();
                values.put("name", new StringPrimitive(propertyDefinition.getName()));
                values.put("description", new StringPrimitive(propertyDefinition.getDescription()));
                values.put("baseType", new StringPrimitive(propertyDefinition.getBaseType().name()));
                values.put("isReadOnly", new BooleanPrimitive(propertyDefinition.isReadOnly()));
                values.put("isPersistent", new BooleanPrimitive(propertyDefinition.isPersistent()));
                values.put("isLogged", new BooleanPrimitive(propertyDefinition.isLogged()));
                values.put("isIndexed", new BooleanPrimitive(propertyDefinition.isIndexed()));
                optionallyAddIsExternallyRoutedData(values, propertyDefinition);
                result.addRow(values);
            }
            else
                throw new InvalidRequestException("Property definition [" + name + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        return result;
    }

    @BrilabexExtensionApiMethod(since={6,6})
    @BrilabexServiceDefinition(
            isLocalOnly = true,
            name = "GetEventDefinitions",
            description = "Get the current event definitions for this thing",
            category="Metadata")
    @BrilabexServiceResult(
            name = "result",
            description = "Event definitions",
            baseType = "INFOTABLE",
            aspects = { "dataShape:EventDefinition" })
    /**
     * Get a list of event definition, filtered by category and/or dataShape
     */
    public InfoTable GetEventDefinitions(
            @BrilabexServiceParameter(
                    name = "category",
                    description = "Category to filter on",
                    baseType = "STRING"
            )String category,
            @BrilabexServiceParameter(
                    name = "dataShape",
                    description = "Data shape to filter on if InfoTable base type",
                    baseType = "DATASHAPENAME"
            )String dataShape
    ) throws Exception
    {
        // Retrieve event definitions based on filter parameters (must implement IEventProvider)
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.EventDefinition);

        // Filters by data shape (exact) and category (ignoring case); events have no type filter.
        // A non-provider gets an empty table.
        if(this instanceof IEventProvider)
        {
            IEventProvider provider = (IEventProvider) this;
            EventDefinitionCollection eventDefinitions =  provider.getInstanceEventDefinitions();

            // go through event definitions one at a time
            for (EventDefinition eventDefinition : eventDefinitions.values())
            {
                boolean include = true;

                if (include && StringUtilities.isNonEmpty(dataShape) && !dataShape.equals(eventDefinition.getDataShapeName()))
                    include = false;

                // apply category filter
                if (include && StringUtilities.isNonEmpty(category) && !eventDefinition.getCategory().equalsIgnoreCase(category))
                    include = false;

                if (include)
                {
                    // Create a map of event value pairs and add to result table
                    result.addRow(eventDefinition.toValueCollection());
                }
            }
        }

        // Sorted by name in ascending order.
        SortCollection sorts = new SortCollection();
        sorts.addSort(new GenericSorter("name", true));
        result.sortRows(sorts);
        return result;
    }

    @BrilabexExtensionApiMethod(since={6,6})
    @BrilabexServiceDefinition(
            isLocalOnly = true,
            name = "GetEventDefinition",
            description = "Get ann event definitions for this thing",
            category="Metadata")
    @BrilabexServiceResult(
            name = "result",
            description = "Event definition",
            baseType = "INFOTABLE",
            aspects = { "dataShape:EventDefinition" })
    public InfoTable GetEventDefinition(@BrilabexServiceParameter(name = "name", description = "Name", baseType = "STRING" )
                                                  String name) throws Exception
    {
        // Retrieve event definition based on the name parameter (must implement IEventProvider)
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.EventDefinition);

        if(this instanceof IEventProvider) {
            IEventProvider provider = (IEventProvider) this;
            EventDefinition eventDefinition = provider.getInstanceEventDefinition(name);
            // An unknown event is reported as not found; a non-provider returns an empty table.
            if (eventDefinition != null)
            {
                result.addRow(eventDefinition.toValueCollection());
            }
            else
                throw new InvalidRequestException("Event definition [" + name + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        return result;
    }
	
	@BrilabexExtensionApiMethod(since={6,6})
  @BrilabexServiceDefinition(
	    name="GetServiceDefinitions", 
	    description = "Get the current service definitions for this thing",
	    category = "Metadata",
	    isLocalOnly = true
	)
	@BrilabexServiceResult(name="result", description="Service definitions", baseType = "INFOTABLE", aspects = {"dataShape:ServiceDefinition"})
	public InfoTable GetServiceDefinitions
	(
		@BrilabexServiceParameter(name="category", description="Category to filter on", baseType="STRING") String category,
		@BrilabexServiceParameter(name="type", description="Type to filter on", baseType = "BASETYPENAME") String type,
		@BrilabexServiceParameter(name="dataShape", description="Data shape to filter on if InfoTable base type", baseType="DATASHAPENAME") String dataShape		
	) throws Exception 
	{
		// The type and data shape filters apply to each service's result type, not its inputs;
		// category ignores case and data shape is exact.
		InfoTable result = InfoTableInstanceFactory.createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.ServiceDefinition);
		if (this instanceof IServiceProvider) 
	    {
			IServiceProvider provider = (IServiceProvider)this;
			ServiceDefinitionCollection serviceDefinitions = provider.getInstanceServiceDefinitions();
			
			for(ServiceDefinition serviceDefinition : serviceDefinitions.values())
	    	{
	    		
	    		boolean include = true;
	    		
	    		if( StringUtilities.isNonEmpty(type) && ( !serviceDefinition.getResultType().getBaseType().name().equalsIgnoreCase(type)))
	    		{
	    			include = false;
	    		}
	    		
	    		if(include && StringUtilities.isNonEmpty(dataShape) && (!dataShape.equals(serviceDefinition.getResultType().getDataShapeName())))
	    		{
	    			include = false;
	    		}
	    		
	    		if(include && StringUtilities.isNonEmpty(category) && ( !serviceDefinition.getCategory().equalsIgnoreCase(category)))
	    		{
	    			include = false;
	    		}
	    		
	    		if(include)
	    		{
	    			result.addRow(serviceDefinition.toValueCollection());
	    		}
	    	}
	    }
		
		// Sorted by name in ascending order.
		SortCollection sorts = new SortCollection();
  		
  		sorts.addSort(new GenericSorter("name", true));
  		result.sortRows(sorts);
		return result;
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
  @BrilabexServiceDefinition(
	    name="GetServiceDefinition", 
	    description = "Get a service definition for this thing",
	    category = "Metadata",
	    isLocalOnly = true
	)
	@BrilabexServiceResult(name="result", description="Service definition", baseType = "INFOTABLE", aspects = {"dataShape:ServiceDefinition"})
	public InfoTable GetServiceDefinition
	(
		@BrilabexServiceParameter(name="name", description="Name", baseType="STRING") String name
	) throws Exception 
	{
		// An invalid name is rejected with the not-acceptable status before any lookup.
		try {
			ThingShapeUtilities.validateName(name);
		} catch(Exception ex) {
			throw new InvalidRequestException("Invalid service name for service definition", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}
		
		InfoTable result = InfoTableInstanceFactory.createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.ServiceDefinition);
		
		if ( this instanceof IServiceProvider ) {
			IServiceProvider provider = (IServiceProvider)this;
			
			ServiceDefinition serviceDefinition = provider.getInstanceServiceDefinition(name);
			// An unknown service is reported as not found; a non-provider returns an empty table.
			if ( serviceDefinition == null ) {
				throw new InvalidRequestException("Service definition [" + name + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
			}
			
			result.addRow( serviceDefinition.toValueCollection() );
		}
		
		return result;
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
  @BrilabexServiceDefinition(
	    name="GetMetadata", 
	    description = "Get the metadata in InfoTable format",
	    category = "Metadata",
	    isLocalOnly = true
	)
	@BrilabexServiceResult(name="result", description=" metadata", baseType = "INFOTABLE")
	public InfoTable GetMetadata() throws Exception 
	{
		InfoTable result;
		
		// Whether a named feature is licensed decides whether the metadata includes
		// realtime-related details.
		boolean realtimeFeatureAvailable = LicensingSubsystem.getSubsystemInstance().isFeatureLicensed("twx_realtime_data_sub");
		
		result = MetadataUtilities.createMetadata(DataShapeManager.getInstance(),this, getEntityType(), getMetadata(), false, realtimeFeatureAvailable);
		
		return result;
	}

	@BrilabexExtensionApiMethod(since={6,6})
  @BrilabexServiceDefinition(
	    name="GetMetadataAsJSON", 
	    description = "Get the metadata in JSON format",
	    category = "Metadata",
	    isLocalOnly = true
	)
	@BrilabexServiceResult(name="result", description=" metadata", baseType = "JSON")
	public JSONObject GetMetadataAsJSON() throws Exception 
	{
		// Entity metadata without permissions and with empty serialization options.
		SerializationOptions options = new SerializationOptions(new SerializationOption[] {});
		return createJSONMetadata(getMetadata(), false, false, options);
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
  @BrilabexServiceDefinition(
	    name="GetMetadataWithPermissionsAsJSON", 
	    description = "Get the metadata in JSON format",
	    category = "Metadata",
	    isLocalOnly = true
	)
	@BrilabexServiceResult(name="result", description=" metadata", baseType = "JSON")
	public JSONObject GetMetadataWithPermissionsAsJSON() throws Exception 
	{
		// Same as GetMetadataAsJSON but with the three permission sections added.
		SerializationOptions options = new SerializationOptions(new SerializationOption[] {});
		return createJSONMetadata(getMetadata(), true, false, options);
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
  @BrilabexServiceDefinition(
	    name="GetInstanceMetadataAsJSON", 
	    description = "Get the instance metadata in JSON format",
	    category = "Metadata",
	    isLocalOnly = true
	)
	@BrilabexServiceResult(name="result", description="Instance metadata", baseType = "JSON")
	public JSONObject GetInstanceMetadataAsJSON() throws Exception 
	{
		// Instance metadata, no permissions.
		SerializationOptions options = new SerializationOptions(new SerializationOption[] {});
		return createJSONMetadata(getInstanceMetadata(), false, true, options);
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
  @BrilabexServiceDefinition(
	    name="GetInstanceMetadataWithPermissionsAsJSON", 
	     description = "Get the instance metadata in JSON format",
	    category = "Metadata",
	    isLocalOnly = true
	)
	@BrilabexServiceResult(name="result", description="Instance metadata", baseType = "JSON")
	public JSONObject GetInstanceMetadataWithPermissionsAsJSON() throws Exception 
	{
		// Instance metadata with the instance permission sections.
		SerializationOptions options = new SerializationOptions(new SerializationOption[] {});
		return createJSONMetadata(getInstanceMetadata(), true, true, options);
	}
	
	private final JSONObject createJSONMetadata(ThingShapeDefinition metadata, boolean withPermissions, boolean isInstance, SerializationOptions options) throws Exception
	{
		// The result holds name, description, type and the system flag, then one object each for
		// service, event and property definitions, keyed by definition name. With permissions,
		// each permission section appears only if this entity implements the matching securable
		// interface.
		ArgumentValidator.validateNotNull(metadata, "Argument [metadata] cannot be null.");
		ArgumentValidator.validateNotNull(options, "Argument [options] cannot be null.");
		
		JSONObject jsonObject = JSONUtilities.createJSON();
		jsonObject.put("name", this.getName());
		jsonObject.put("description", this.getDescription());
		jsonObject.put("type", this.getEntityType().name());
		jsonObject.put("isSystemObject", this.isSystemObject());
		
		JSONObject jsonServices = JSONUtilities.createJSON();
		JSONObject jsonEvents = JSONUtilities.createJSON();
		JSONObject jsonProperties = JSONUtilities.createJSON();
		
		jsonObject.put("serviceDefinitions", jsonServices);
		jsonObject.put("eventDefinitions", jsonEvents);
		jsonObject.put("propertyDefinitions", jsonProperties);
		
		// Each definition is converted by MetadataUtilities; a later definition with the same name
		// would replace an earlier one in the JSON object.
		for(ServiceDefinition serviceDefinition : metadata.getServiceDefinitions().values()) 
		{
			JSONObject jsonServiceDefinition = MetadataUtilities.toJSONSimpleMetadata(DataShapeManager.getInstance(), serviceDefinition, options);
			jsonServices.put(serviceDefinition.getName(), jsonServiceDefinition);
		}
		
		for(EventDefinition eventDefinition : metadata.getEventDefinitions().values()) 
		{
			JSONObject jsonEventDefinition = MetadataUtilities.toJSONSimpleMetadata(DataShapeManager.getInstance(), eventDefinition, options);
			jsonEvents.put(eventDefinition.getName(), jsonEventDefinition);
		}
		
		for(PropertyDefinition propertyDefinition : metadata.getPropertyDefinitions().values()) 
		{
			JSONObject jsonPropertyDefinition = MetadataUtilities.toJSONSimpleMetadata(DataShapeManager.getInstance(), propertyDefinition, options);
			jsonProperties.put(propertyDefinition.getName(), jsonPropertyDefinition);
		}
		
		if(withPermissions)
		{
			// The instance variants read permissions through the instance-securable interfaces;
			// the others use this entity's own collections.
			if(isInstance){
				if(this instanceof IInstanceRunTimeSecurable){
					RunTimePermissionCollection permissions = ((IInstanceRunTimeSecurable)this).getInstanceRunTimePermissions();
					RunTimePermissionCollection filteredPerms = PermissionCollectionUtilities.filterPermissionsCollection(permissions);
					jsonObject.put("runTimePermissions", filteredPerms.toJSON());
				}
				if(this instanceof IInstanceDesignTimeSecurable){
					DesignTimePermissionCollection permissions = ((IInstanceDesignTimeSecurable)this).getInstanceDesignTimePermissions();
					DesignTimePermissionCollection filteredPerms = PermissionCollectionUtilities.filterPermissionsCollection(permissions);
					jsonObject.put("designTimePermissions", filteredPerms.toJSON());
				}
				if(this instanceof IInstanceVisibilitySecurable){
					VisibilityPermissionCollection permissions = ((IInstanceVisibilitySecurable)this).getInstanceVisibilityPermissions();
					VisibilityPermissionCollection filteredPerms = PermissionCollectionUtilities.filterPermissionsCollection(permissions);
					jsonObject.put("visibilityPermissions", filteredPerms.toJSON());
				}
			} else
			{
				if(this instanceof IRunTimeSecurable){
					RunTimePermissionCollection permissions;
					// An entity without a name falls back to the manager's collection-level
					// permissions; a named entity uses its own.
					if(StringUtilities.isNullOrEmpty(this.getName())){
						// unnamed entity: use the manager's collection permissions
						permissions = getManager().getEntityCollection().getRunTimePermissions();
					} else {
						permissions = this.getRunTimePermissions();
					}
					// Every section is passed through filterPermissionsCollection before it is
					// serialized.
					RunTimePermissionCollection filteredPerms = PermissionCollectionUtilities.filterPermissionsCollection(permissions);
					jsonObject.put("runTimePermissions", filteredPerms.toJSON());
				}
				if(this instanceof IDesignTimeSecurable){
					DesignTimePermissionCollection permissions;
					if(StringUtilities.isNullOrEmpty(this.getName())){
						permissions = getManager().getEntityCollection().getDesignTimePermissions();
					} else {
						permissions = this.getDesignTimePermissions();
					}
					DesignTimePermissionCollection filteredPerms = PermissionCollectionUtilities.filterPermissionsCollection(permissions);
					jsonObject.put("designTimePermissions", filteredPerms.toJSON());
				}
				if(this instanceof IVisibilitySecurable){
					VisibilityPermissionCollection permissions;
					if(StringUtilities.isNullOrEmpty(this.getName())){
						permissions = getManager().getEntityCollection().getVisibilityPermissions();
					} else {
						permissions = this.getVisibilityPermissions();
					}
					VisibilityPermissionCollection filteredPerms = PermissionCollectionUtilities.filterPermissionsCollection(permissions);
					jsonObject.put("visibilityPermissions", filteredPerms.toJSON());
				}
			}
		}
		
		return jsonObject;
		
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
  @BrilabexServiceDefinition(
	    name="GetIncomingDependencies", 
	    description = "Get the incoming dependencies",
	    category = "Dependencies",
	    isLocalOnly = true
	)
	@BrilabexServiceResult(name="result", description="Related entities", baseType="INFOTABLE", aspects={"dataShape:EntityDescriptor"})
	public InfoTable GetIncomingDependencies
	(
		@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = { "defaultValue:500" }) Double maxItems
    ) throws Exception 
	{
		// A null limit becomes 500. The double is truncated to an int, so 12.9 becomes 12.
		if(maxItems == null) {
			maxItems = new Double(500);
		}
		return EntityUtilities.getIncomingDependenciesAsInfoTable(this, (int)(double)maxItems);
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
  @BrilabexServiceDefinition(
	    name="GetOutgoingDependencies", 
	    description = "Get the outgoing dependencies",
	    category = "Dependencies",
	    isLocalOnly = true
	)
	@BrilabexServiceResult(name="result", description="Related entities", baseType="INFOTABLE", aspects={"dataShape:EntityDescriptor"})
	public InfoTable GetOutgoingDependencies
	(
		@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = { "defaultValue:500" }) Double maxItems
    ) throws Exception 
	{
		// Same default and truncation as the incoming variant.
		if(maxItems == null) {
			maxItems = new Double(500);
		}
		return EntityUtilities.getOutgoingDependenciesAsInfoTable(this, (int)(double)maxItems);
	}
		
	@BrilabexExtensionApiMethod(since={6,6})
  @BrilabexServiceDefinition(
	    name="GetIncomingDependenciesAsNetwork", 
	    description = "Get the incoming dependencies as a network",
	    category = "Dependencies",
	    isLocalOnly = true
	)
	@BrilabexServiceResult(name="result", description="Related entities", baseType="INFOTABLE", aspects={"dataShape:EntityNetwork"})
	public InfoTable GetIncomingDependenciesAsNetwork
	(
		@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = { "defaultValue:500" }) Double maxItems,
		@BrilabexServiceParameter(name = "maxDepth", description = "Maximum depth to traverse", baseType = "NUMBER", aspects = { "defaultValue:10" }) Double maxDepth
	) throws Exception 
	{
		// Defaults are 500 items and a depth of 10; both are truncated to int.
		if(maxItems == null) {
			maxItems = new Double(500);
		}
		if(maxDepth == null) {
			maxDepth = 10.0;
		}
		return EntityUtilities.getIncomingDependencyNetworkAsInfoTable(this, (int)(double)maxItems, (int)(double)maxDepth);
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
  @BrilabexServiceDefinition(
	    name="GetOutgoingDependenciesAsNetwork", 
	    description = "Get the outgoing dependencies as a network",
	    category = "Dependencies",
	    isLocalOnly = true
	)
	@BrilabexServiceResult(name="result", description="Related entities", baseType="INFOTABLE", aspects={"dataShape:EntityNetwork"})
	public InfoTable GetOutgoingDependenciesAsNetwork
	(
		@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = { "defaultValue:500" }) Double maxItems,
		@BrilabexServiceParameter(name = "maxDepth", description = "Maximum depth to traverse", baseType = "NUMBER", aspects = { "defaultValue:10" }) Double maxDepth
	) throws Exception 
	{
		// Same defaults as the incoming network: 500 items, depth 10.
		if(maxItems == null) {
			maxItems = new Double(500);
		}
		if(maxDepth == null) {
			maxDepth = 10.0;
		}
		return EntityUtilities.getOutgoingDependencyNetworkAsInfoTable(this, (int)(double)maxItems, (int)(double)maxDepth);
	}
		
	@BrilabexExtensionApiMethod(since={6,6})
  @BrilabexServiceDefinition(
	    name="HasIncomingDependencies", 
	    description = "Has incoming dependencies",
	    category = "Dependencies",
	    isLocalOnly = true
	)
	@BrilabexServiceResult(name="result", description="Has dependencies", baseType="BOOLEAN")
	public Boolean HasIncomingDependencies () throws Exception 
	{
		// Delegates to EntityUtilities.
		return EntityUtilities.hasIncomingDependencies(this);
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
  @BrilabexServiceDefinition(
	    name="HasOutgoingDependencies", 
	    description = "Has outgoing dependencies",
	    category = "Dependencies",
	    isLocalOnly = true
	)
	@BrilabexServiceResult(name="result", description="Has dependencies", baseType="BOOLEAN")
	public Boolean HasOutgoingDependencies () throws Exception 
	{
		// Delegates to EntityUtilities.
		return EntityUtilities.hasOutgoingDependencies(this);
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
  @BrilabexServiceDefinition(
	    name="GetPermissionsForCurrentUser", 
	    description = "Get current user permissions",
	    category = "Permissions",
	    isLocalOnly = true
	)
	@BrilabexServiceResult(name="result", description="Permissions", baseType="INFOTABLE", aspects={"dataShape:UserPermissions"})
	public InfoTable GetPermissionsForCurrentUser
	(
		@BrilabexServiceParameter(name = "permissionName", description = "Permission name", baseType = "STRING") String permissionName,
		@BrilabexServiceParameter(name = "name", description = "Target name (or wildcard)", baseType = "STRING") String name
    ) throws Exception

	{
		// Permissions evaluated for the calling thread's security context.
		return getUserPermissionsAsInfoTable(permissionName, name, ThreadLocalContext.getSecurityContext());
	}

    @BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(	
			isLocalOnly = true,
			name = "GetPermissionsForUser",
			description = "Get user permissions",
			category = "Permissions")
    @BrilabexServiceResult(
    		name = "result",
			description = "Permissions",
			baseType = "INFOTABLE",
			aspects = {"dataShape:UserPermissions"})
	public InfoTable GetPermissionsForUser(
			@BrilabexServiceParameter(name = "user", description = "User name", baseType = "STRING") String user,
			@BrilabexServiceParameter(name = "permissionName", description = "Permission name", baseType = "STRING") String permissionName,
			@BrilabexServiceParameter(name = "name", description = "Target name (or wildcard)", baseType = "STRING") String name
	) throws Exception {
    	// An unknown user is a plain exception, unlike the check services, which return false.
    	User userEntity = UserManager.getInstance().getEntity(user);
    	if(userEntity == null) {
    		throw new Exception("Invalid User Name : " + user);
    	}
    	
    	return getUserPermissionsAsInfoTable(
				permissionName,
				name,
				SecurityContext.createUserContext(userEntity));
    }
	
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(	
			isLocalOnly = true,
			name = "GetPermissionsForGroup",
			description = "Get group permissions",
			category = "Permissions")
    @BrilabexServiceResult(
    		name = "result",
			description = "Permissions",
			baseType = "INFOTABLE",
			aspects = {"dataShape:UserPermissions"})
	public InfoTable GetPermissionsForGroup(
			@BrilabexServiceParameter(name = "group", description = "Group name", baseType = "STRING") String group,
			@BrilabexServiceParameter(name = "permissionName", description = "Permission name", baseType = "STRING") String permissionName,
			@BrilabexServiceParameter(name = "name", description = "Target name (or wildcard)", baseType = "STRING") String name
	) throws Exception {
    	// An unknown group is a plain exception.
    	Group groupEntity = GroupManager.getInstance().getEntity(group);
    	if(groupEntity == null) {
    		throw new Exception("Invalid Group Name : " + group);
    	}
    	
    	return getUserPermissionsAsInfoTable(
    			permissionName,
    			name,
    			SecurityContext.createGroupContext(groupEntity));
    }
    
    // Builds one UserPermissions row per matching definition, holding its name and an isPermitted
    // flag. A null, empty or wildcard name matches every definition. Only InvalidRequestException
    // counts as a denial, which is what generateSecurityException throws; run-time types not
    // listed in the switch return an empty table.
    public InfoTable getUserPermissionsAsInfoTable(String permissionName, String name, SecurityContext securityContext) throws Exception {
    	RootEntity entity = this;
    	
    	if(entity instanceof IRunTimeSecurableEntity) {
    		IRunTimeSecurableEntity securableEntity = (IRunTimeSecurableEntity)entity;
    		
    		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("UserPermissions");
    		ValueCollection values = null;
    		
    		// An unknown permission name is a bad request; a known design-time type falls through
    		// to the default case and returns an empty table.
    		PermissionTypes permissionType = PermissionTypes.fromString(permissionName);
    		if(permissionType == null) {
    			throw new InvalidRequestException("Invalid Permission Type : [" + permissionName + "]", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
    		}
    		
    		switch(permissionType) {
	    		case PropertyRead :
	    			if(entity instanceof IPropertyProvider) {
	    				IPropertyProvider propertyProvider = (IPropertyProvider)entity;
	    				
	    				for(PropertyDefinition propertyDefinition : propertyProvider.getInstancePropertyDefinitions().values()) {
	    					// Definitions other than the requested name are skipped; for a
	    					// wildcard request every definition is included.
	    					if(!StringUtilities.isNullOrEmptyOrWildcard(name) && !propertyDefinition.getName().equals(name)) {
								continue;
	    					}
	    					else {
	    						values = new ValueCollection();
	    						values.put("name", new StringPrimitive(propertyDefinition.getName()));
	    						
	    						// An authorization failure sets isPermitted to false instead of
	    						// ending the report.
	    						try {
	    							securableEntity.checkRunTimeAuthorization(
	    	    							PermissionTypes.PropertyRead,
	    	    							propertyDefinition.getName(),
	    	    							securityContext,
	    	    							false);
	    							values.put("isPermitted", new BooleanPrimitive(true));
	    						}
	    						catch(InvalidRequestException ex) {
	    							values.put("isPermitted", new BooleanPrimitive(false));
	    						}
	    						
	    						it.addRow(values);
	    					}
	    				}
	    			}
	    			else {
	    				// Asking about properties on an entity that provides none is
	    				// method-not-allowed rather than an empty result.
	    				throw new InvalidRequestException("Invalid Request : This Entity Does Not Provide Properties", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
	    			}
	    			break;
	    			
	    		case PropertyWrite :
	    			if(entity instanceof IPropertyProvider) {
	    				IPropertyProvider propertyProvider = (IPropertyProvider)entity;

	    				for(PropertyDefinition propertyDefinition : propertyProvider.getInstancePropertyDefinitions().values()) {
	    					// Same name matching as the read case.
	    					if(!StringUtilities.isNullOrEmptyOrWildcard(name) && !propertyDefinition.getName().equals(name)) {
								continue;
	    					}
	    					else {
	    						values = new ValueCollection();
	    						values.put("name", new StringPrimitive(propertyDefinition.getName()));
	    						
	    						try {
	    							// Checked with the write permission for each property.
	    							securableEntity.checkRunTimeAuthorization(
	    	    							PermissionTypes.PropertyWrite,
	    	    							propertyDefinition.getName(),
	    	    							securityContext,
	    	    							false);
	    							values.put("isPermitted", new BooleanPrimitive(true));
	    						}
	    						catch(InvalidRequestException ex) {
	    							values.put("isPermitted", new BooleanPrimitive(false));
	    						}
	    						
	    						it.addRow(values);
	    					}
	    				}
	    			}
	    			else {
	    				throw new InvalidRequestException("Invalid Request : This Entity Does Not Provide Properties", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
	    			}
	    			break;
	    			
	    		case ServiceInvoke :
	    			if(entity instanceof IServiceProvider) {
	    				IServiceProvider serviceProvider = (IServiceProvider)entity;
	    				
	    				for(ServiceDefinition serviceDefinition : serviceProvider.getInstanceServiceDefinitions().values()) {
	    					// Services are matched by exact name or by wildcard.
	    					if(!StringUtilities.isNullOrEmptyOrWildcard(name) && !serviceDefinition.getName().equals(name)) {
								continue;
	    					}
	    					else {
	    						values = new ValueCollection();
	    						values.put("name", new StringPrimitive(serviceDefinition.getName()));
	    						
	    						try {
	    							// One invoke check per service.
	    							securableEntity.checkRunTimeAuthorization(
	    	    							PermissionTypes.ServiceInvoke,
	    	    							serviceDefinition.getName(),
	    	    							securityContext,
	    	    							false);
	    							values.put("isPermitted", new BooleanPrimitive(true));
	    						}
	    						catch(InvalidRequestException ex) {
	    							values.put("isPermitted", new BooleanPrimitive(false));
	    						}
	    						
	    						it.addRow(values);
	    					}
	    				}
	    			}
	    			else {
	    				throw new InvalidRequestException("Invalid Request : This Entity Does Not Provide Services", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
	    			}
	    			break;
	    			
	    		case EventInvoke :
	    			if(entity instanceof IEventProvider) {
	    				IEventProvider eventProvider = (IEventProvider)entity;
	    				
	    				for(EventDefinition eventDefinition : eventProvider.getInstanceEventDefinitions().values()) {
	    					// Events use the same name matching.
	    					if(!StringUtilities.isNullOrEmptyOrWildcard(name) && !eventDefinition.getName().equals(name)) {
								continue;
	    					}
	    					else {
	    						values = new ValueCollection();
	    						values.put("name", new StringPrimitive(eventDefinition.getName()));
	    						
	    						try {
	    							// Checked with the invoke permission for each event.
	    							securableEntity.checkRunTimeAuthorization(
	    	    							PermissionTypes.EventInvoke,
	    	    							eventDefinition.getName(),
	    	    							securityContext,
	    	    							false);
	    							values.put("isPermitted", new BooleanPrimitive(true));
	    						}
	    						catch(InvalidRequestException ex) {
	    							values.put("isPermitted", new BooleanPrimitive(false));
	    						}
	    						
	    						it.addRow(values);
	    					}
	    				}
	    			}
	    			else {
	    				throw new InvalidRequestException("Invalid Request : This Entity Does Not Provide Events", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
	    			}
	    			break;
	    			
	    		case EventSubscribe :
	    			if(entity instanceof IEventProvider) {
	    				IEventProvider eventProvider = (IEventProvider)entity;
	    				
	    				for(EventDefinition eventDefinition : eventProvider.getInstanceEventDefinitions().values()) {
	    					// Same event iteration, checked here with the subscribe permission.
	    					if(!StringUtilities.isNullOrEmptyOrWildcard(name) && !eventDefinition.getName().equals(name)) {
								continue;
	    					}
	    					else {
	    						values = new ValueCollection();
	    						values.put("name", new StringPrimitive(eventDefinition.getName()));
	    						
	    						try {
	    							securableEntity.checkRunTimeAuthorization(
	    	    							PermissionTypes.EventSubscribe,
	    	    							eventDefinition.getName(),
	    	    							securityContext,
	    	    							false);
	    							values.put("isPermitted", new BooleanPrimitive(true));
	    						}
	    						catch(InvalidRequestException ex) {
	    							values.put("isPermitted", new BooleanPrimitive(false));
	    						}
	    						
	    						it.addRow(values);
	    					}
	    				}
	    			}
	    			else {
	    				throw new InvalidRequestException("Invalid Request : This Entity Does Not Provide Events", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
	    			}
	    			break;

	    		default:
	    			// Run-time types without a case return the empty table.
	    			break;
    		}
    		return it;
    	}
    	else {
    		// Reached only when this entity is not run-time securable.
    		throw new InvalidRequestException("Invalid Request : This Entity Does Not Provide RunTime Security", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
    	}
    }
    
    @BrilabexExtensionApiMethod(since={6,6})
    public void dispose() throws Exception {
        //Make sure we purge any shared caches
    	preInitEntitySharedValues.remove("currentEdit");
    }
    
    /*
     * IConfigurableObject methods
     */
    public void addConfigurationChange(ConfigurationChange change) {
    	// Created on first use; null means no pending changes.
    	if(_configurationChanges == null) {
    		_configurationChanges = new ConfigurationChangeCollection();
    	}
    	
    	_configurationChanges.add(change);
    }
    
    public ConfigurationChangeCollection getPendingConfigurationChanges() {
        // May return null when no change has been added.
        return _configurationChanges;
    }
    
    public void setPendingConfigurationChanges(ConfigurationChangeCollection value) {
    	// Replaces the pending collection; the readers below install an empty collection when no
    	// changes are present.
    	_configurationChanges = value;
    }
    
    public void clearConfigurationChanges() {
    	// Sets the field to null rather than emptying it, so the next add creates a new
    	// collection.
    	_configurationChanges = null;
    }
    
    public CompletableFuture<JSONObject> toJSON(SerializationOptions options) {
        // Argument validation sits outside the try block, so a null options argument throws
        // directly. Any later failure is returned as an exceptionally completed future; a
        // successful result is already completed.
        ArgumentValidator.validateNotNull(options, "Argument [options] cannot be null.");

        try {
            JSONObject jsonObject = JSONUtilities.createJSON();
            writeRootEntityToJSON(jsonObject, options);

            // Change history is appended only for exports.
            if (options.isExport()) {
                writeConfigurationChangesToJSON(jsonObject);
            }

            return CompletableFuture.completedFuture(jsonObject);
        } catch (Exception e) {
            return SerializationUtilities.createExceptionalFuture(e);
        }
    }

    @BrilabexExtensionApiMethod(since={6,6}, deprecatedSince={8,4})
    @Deprecated
    public JSONObject toJSON() throws Exception {
        // Waits at most 30 of SerializationUtilities' default unit on a future that is already
        // complete.
        SerializationOptions options = new SerializationOptions(new SerializationOption[0]);
        return toJSON(options).get(30L, SerializationUtilities.DEFAULT_UNIT);
    }

    @BrilabexExtensionApiMethod(since={6,6}, deprecatedSince={8,4})
    @Deprecated
    public JSONObject toJSONDefinition() throws Exception {
        // Definition-only serialization; waits the same way.
        SerializationOptions options = new SerializationOptions(new SerializationOption[]{SerializationOptions.ModeOption.DEFINITION_ONLY});
        return toJSON(options).get(30L, SerializationUtilities.DEFAULT_UNIT);
    }

    public CompletableFuture<Element> toXML(Document doc, String name, SerializationOptions options) {
        // The element is created from doc with the given name, then filled. Validation failures
        // throw directly; later failures come back as an exceptional future.
        ArgumentValidator.validateNotNull(doc, "Argument [doc] cannot be null.");
        ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] cannot be null or empty.");
        ArgumentValidator.validateNotNull(options, "Argument [options] cannot be null.");

        try {
            Element element = doc.createElement(name);
            writeRootEntityToXML(element, options);

            // Change history only on export, as in toJSON.
            if (options.isExport()) {
                writeConfigurationChangesToXML(element);
            }

            return CompletableFuture.completedFuture(element);
        } catch (Exception e) {
            return SerializationUtilities.createExceptionalFuture(e);
        }
    }
    
    
    /*
     * Configuration change methods
     */

    public void writeConfigurationChangesToXML(Element element) {
        // Writes the history loaded from the model provider, not the pending collection; it is
        // empty if loading fails.
        ConfigurationChangeCollection changes = loadConfigurationChanges();

        Element eConfigurationChanges = changes.toXML(
                element.getOwnerDocument(),
                RelationshipTypes.BrilabexRelationshipTypes.ConfigurationChanges.name());

        element.appendChild(eConfigurationChanges);
    }

    public void readConfigurationChangesFromXML(Element element) throws Exception {
        // With no change history element, an empty collection is installed, replacing any earlier
        // pending changes.
        ConfigurationChangeCollection changes = new ConfigurationChangeCollection();

        Element elementConfigurationChanges = XMLUtilities.getChildElementByTagName(
                element,
                RelationshipTypes.BrilabexRelationshipTypes.ConfigurationChanges.name());

        if (elementConfigurationChanges != null) {
            changes = ConfigurationChangeCollection.fromXML(elementConfigurationChanges);
        }

        setPendingConfigurationChanges(changes);
    }

    public void writeConfigurationChangesToJSON(JSONObject jsonObject) throws Exception {
        // Like the XML writer, this serializes the stored history, not the pending changes.
        ConfigurationChangeCollection changes = loadConfigurationChanges();
        JSONArray jsonTables = changes.toJSON();

        jsonObject.put("configurationChanges", jsonTables);
    }

    public void readConfigurationChangesFromJSON(JSONObject jsonObject) throws Exception {
        // A missing array installs an empty pending collection, not null.
        JSONArray jsonTables = jsonObject.optJSONArray("configurationChanges");

        if (jsonTables != null) {
            ConfigurationChangeCollection changes = ConfigurationChangeCollection.fromJSON(jsonTables);
            setPendingConfigurationChanges(changes);
        } else {
            setPendingConfigurationChanges(new ConfigurationChangeCollection());
        }
    }

    @SuppressWarnings("unchecked")
    public ConfigurationChangeCollection loadConfigurationChanges() {
        // Any failure, including an entity without an ID, gives an empty collection instead of an
        // exception.
        try {
            return getEntityModelProvider().getConfigurationChanges(getID());
        } catch (Exception e) {
            return new ConfigurationChangeCollection();
        }
    }

    /**
     * Writes this entity's configuration data into the given JSON object.
     */
    protected void writeConfigurationDataToJSON(JSONObject jsonObject, SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(jsonObject, "Argument [jsonObject] cannot be null.");
        ArgumentValidator.validateNotNull(options, "Argument [options] cannot be null.");

        // Delegates the configuration data to the serialization utilities.
        EntitySerializationUtilities.writeConfigurationDataToJSON(jsonObject, this, options);
    }

    /**
     * Writes this entity's configuration data into the given XML element.
     */
    protected void writeConfigurationDataToXML(Element element, SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(element, "Argument [element] cannot be null.");
        ArgumentValidator.validateNotNull(options, "Argument [options] cannot be null.");

        // XML counterpart of the JSON writer.
        EntitySerializationUtilities.writeConfigurationDataToXML(element, this, options);
    }

    protected void readRootEntityFromXML(Element element, SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(element, "Argument [element] cannot be null.");
        ArgumentValidator.validateNotNull(options, "Argument [options] cannot be null.");

        // Fields are read in a fixed order; table definitions are read before table data, and
        // change history comes last.
        SerializationUtilities.readNameFromXML(element, this);
        EntitySerializationUtilities.readLastModifiedDateFromXML(element, this);
        EntitySerializationUtilities.readTagsFromXML(element, this);
        EntitySerializationUtilities.readDocumentationFromXML(element, this);
        SerializationUtilities.readAspectsFromXML(element, this, options);
        EntitySerializationUtilities.readHomeMashupFromXML(element, this);
        EntitySerializationUtilities.readAvatarFromXML(element, this);
        EntitySerializationUtilities.readPermissionsFromXML(element,this);
        EntitySerializationUtilities.readConfigurationTableDefinitionFromXML(element, this, options);
        EntitySerializationUtilities.readConfigurationDataFromXML(element, this, options);
        EntitySerializationUtilities.readProjectFromXML(element,this);

        readConfigurationChangesFromXML(element);
    }

    protected void readRootEntityFromJSON(JSONObject jsonObject, SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(jsonObject, "Argument [jsonObject] cannot be null.");
        ArgumentValidator.validateNotNull(options, "Argument [options] cannot be null.");

        // Same field order as the XML reader.
        SerializationUtilities.readNameFromJSON(jsonObject, this);
        EntitySerializationUtilities.readLastModifiedDateFromJSON(jsonObject, this);
        EntitySerializationUtilities.readTagsFromJSON(jsonObject, this);
        EntitySerializationUtilities.readDocumentationFromJSON(jsonObject, this);
        SerializationUtilities.readAspectsFromJSON(jsonObject, this, options);
        EntitySerializationUtilities.readHomeMashupFromJSON(jsonObject, this);
        EntitySerializationUtilities.readAvatarFromJSON(jsonObject, this);
        EntitySerializationUtilities.readPermissionsFromJSON(jsonObject, this);
        EntitySerializationUtilities.readConfigurationTableDefinitionFromJSON(jsonObject, this, options);
        EntitySerializationUtilities.readConfigurationDataFromJSON(jsonObject, this, options);
        EntitySerializationUtilities.readProjectFromJSON(jsonObject, this);

        readConfigurationChangesFromJSON(jsonObject);
    }

    // Reason text for project changes, e.g. "SetProjectName : [Plant1]".
    private static final String CONFIGURATION_CHANGE_REASON_MESSAGE = "SetProjectName : [%s]";

    protected final void writeRootEntityToJSON(JSONObject jsonObject, SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(jsonObject, "Argument [jsonObject] cannot be null.");
        ArgumentValidator.validateNotNull(options, "Argument [options] cannot be null.");

        // Name, aspects and permissions are always written; a minimized serialization stops there.
        SerializationUtilities.writeNameToJSON(jsonObject, this, options);
        SerializationUtilities.writeAspectsToJSON(jsonObject, this, options);
        EntitySerializationUtilities.writePermissionsToJSON(jsonObject, this, options);

        if (!options.isMinimized()) {
            EntitySerializationUtilities.writeOwnerToJSON(jsonObject, this);
            EntitySerializationUtilities.writeTagsToJSON(jsonObject, this);
            EntitySerializationUtilities.writeLastModifiedDateToJSON(jsonObject, this);
            EntitySerializationUtilities.writeDocumentationToJSON(jsonObject, this);

            // The avatar is left out when the options exclude it.
            if (!options.isExcludeAvatar()) {
                EntitySerializationUtilities.writeAvatarToJSON(jsonObject, this);
            }

            EntitySerializationUtilities.writeHomeMashupToJSON(jsonObject, this);
            EntitySerializationUtilities.writeProjectToJSON(jsonObject, this);
            EntitySerializationUtilities.writeConfigurationTableDefinitionToJSON(jsonObject, this, options);

            // Configuration data goes through the overridable writer, so subclasses can change how
            // their data is serialized.
            writeConfigurationDataToJSON(jsonObject, options);
        }
    }

    protected final void writeRootEntityToXML(Element element, SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(element, "Argument [element] cannot be null.");
        ArgumentValidator.validateNotNull(options, "Argument [options] cannot be null.");

        // XML has no minimized mode, and its field order differs from JSON: owner and tags come
        // before aspects, and permissions come near the end.
        SerializationUtilities.writeNameToXML(element, this);
        EntitySerializationUtilities.writeOwnerToXML(element, this);
        EntitySerializationUtilities.writeTagsToXML(element, this);
        EntitySerializationUtilities.writeLastModifiedDateToXML(element, this);
        EntitySerializationUtilities.writeDocumentationToXML(element, this);

        SerializationUtilities.writeAspectsToXML(element, this, options);

        if (!options.isExcludeAvatar()) {
            EntitySerializationUtilities.writeAvatarToXML(element, this);
        }

        EntitySerializationUtilities.writeHomeMashupToXML(element, this);
        EntitySerializationUtilities.writePermissionsToXML(element, this);
        EntitySerializationUtilities.writeProjectToXML(element, this);
        EntitySerializationUtilities.writeConfigurationTableDefinitionToXML(element, this, options);

        writeConfigurationDataToXML(element, options);
    }

    @Override
    public DifferenceCollection getDifferences(IDiffableObject other) {
        // Adds RootEntity fields to the parent's differences only when the other object is a
        // RootEntity; otherwise the parent's result is returned unchanged.
        DifferenceCollection difference = super.getDifferences(other);
        if (other instanceof RootEntity) {
            RootEntity otherRoot = (RootEntity)other;
            difference.checkCollectionDifference(getAspects(), otherRoot.getAspects(), "aspects", this);
            difference.checkCollectionDifference(getTags(), otherRoot.getTags(), "tags", this);
            difference.checkCollectionDifference(getVisibilityPermissions(), otherRoot.getVisibilityPermissions(), "visibilityPermissions", this);
            difference.checkCollectionDifference(getDesignTimePermissions(), otherRoot.getDesignTimePermissions(), "designTimePermissions", this);
            difference.checkCollectionDifference(getRunTimePermissions(), otherRoot.getRunTimePermissions(), "runTimePermissions", this);
            difference.checkCollectionDifference(getConfigurationTableDefinitions(), otherRoot.getConfigurationTableDefinitions(), "configurationTableDefinitions", this);
            difference.checkCollectionDifference(getConfigurationData(), otherRoot.getConfigurationData(), "configurationTables", this);
            difference.checkStringDifference(getHomeMashup(), otherRoot.getHomeMashup(), "homeMashup", this);
            difference.checkStringDifference(getDocumentationContent(), otherRoot.getDocumentationContent(), "documentationContent", this);
            difference.checkStringDifference(getProjectName(), otherRoot.getProjectName(), "projectName", this, true);

            try {
                // Compares this entity's stored avatar with the other entity's imported avatar
                // bytes. A read failure is logged as a warning and the avatar is left out of the
                // differences.
                difference.checkImageDifference(getAvatarContent(), otherRoot.getImportedAvatar(), "avatar", this);
            } catch (Exception e) {
                _logger.warn("Error accessing avatar for " + this.getName(), e.getMessage());
            }

        }
        return difference;
    }

    @BrilabexServiceDefinition(name = "GetDifferences", description = "Get the difference between this entity and another", category = "Queries")
    @BrilabexServiceResult(
            name = "result",
            description = "Created Infotable",
            baseType = "INFOTABLE",
            aspects = {"dataShape:Difference"}
    )
    public InfoTable GetDifferences(@BrilabexServiceParameter(name = "otherEntity", description = "Entity to compare", baseType = "STRING") String otherEntity) throws Exception {
        // Looks up the other entity by name within this entity's type; an unknown name gives an
        // empty Difference table.
        RootEntity other = BrilaBexEntityManager.getInstance().getEntityByEntityType(this.getEntityType(), otherEntity);

        if (other != null) {
            return ((IDiffableObject)this).getDifferences(other).toInfoTable();
        }

        return InfoTableInstanceFactory.createInfoTableFromDataShape("Difference");
    }

    @BrilabexServiceDefinition(name = "GetDifferencesAsJSON", description = "Get the difference between this entity and another", category = "Queries")
    @BrilabexServiceResult(
            name = "result",
            description = "Created Infotable",
            baseType = "JSON",
            aspects = {"dataShape:Difference"}
    )
    public JSONObject GetDifferencesAsJSON(@BrilabexServiceParameter(name = "otherEntity", description = "Entity to compare", baseType = "STRING") String otherEntity) throws Exception {
        // An unknown name gives an empty JSON object.
        RootEntity other = BrilaBexEntityManager.getInstance().getEntityByEntityType(this.getEntityType(), otherEntity);

        if (other != null) {
            return ((IDiffableObject)this).getDifferences(other).toJSON();
        }

        return new JSONObject();
    }


    public String getProjectName() {
        // Empty string means no project.
        return this._projectName;
    }

    /**
     * Sets the project name w/o update the Project dependencies
     *
     * @return true if the project name is set
     */
    public boolean setProjectName(String projectName) {
        // For an entity that cannot carry a project, the field is left unchanged and false is
        // returned. A warning is logged only when a non-blank, different name was offered, so
        // clearing or repeating the name stays silent.
        if (!this.isAcceptableProjectEntity()) {
            if (StringUtilities.isNotBlank(projectName) && !projectName.equals(this._projectName)) {
                _logger.warn("Cannot set Project on Entity {}. Ignoring value.", getEntityReference());
            }
            return false;
        }
        // A change away from an existing project is logged at debug level.
        if(StringUtilities.isNotBlank(this._projectName) && !this._projectName.equals(projectName)) {
            _logger.debug("Entity [{}] changed its project name from [{}] to [{}]", this.getName(), this._projectName,
                    projectName);
        }
        this._projectName = projectName == null ? "" : projectName;
        return true;
    }

    public String validateProjectName(String projectName) throws InvalidRequestException {
        // Entities that cannot carry a project get an empty name. A blank name becomes the fixed
        // default project name; the project must exist and must not be a non-editable extension
        // project.
        if (!this.isAcceptableProjectEntity()) {
            return "";
        }
        if (StringUtilities.isBlank(projectName)) {
            _logger.warn("Cannot set Project Name to Empty. Setting Project value for [{}] to {}",
                    this.getName(),
                    "PTCDefaultProject");
            projectName = "PTCDefaultProject";
        }
        Project project = ProjectManager.getInstance().getEntity(projectName);
        if (project == null) {
            throw new InvalidRequestException(
                    "Invalid Project Name '" + projectName + "' Specified",
                    RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }

        if (project.isExtensionObject() && !project.isEditableExtensionObject()) {
            throw new InvalidRequestException(
                    "Entity cannot be created with non editable Extension Project: " + projectName,
                    RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }
        return projectName;
    }

    public boolean isAcceptableProjectEntity() {
        // True when none of the no-project conditions hold.
        return !this.isNoProjectRequired();
    }

    private boolean isNoProjectRequired() {
        // Any one of these suffices: system object, editable system object, anonymous entity, or
        // one of the excluded package types.
        return this.isSystemObject()
                || this.isEditableSystemObject()
                || this.isAnonymous()
                || EXCLUDED_ENTITY_TYPES_IN_PROJECT.contains(this.getEntityType());
    }

    public boolean isProjectNameEditable() {
        // Extension objects, including editable ones, cannot have their project name edited, nor
        // can entities that require no project.
        return !this.isExtensionObject()
                && !this.isEditableExtensionObject()
                && !this.isNoProjectRequired();
    }

    public void checkProjectNameEditable() throws Exception {
        if (isProjectNameEditable()) {
            return;
        }
        // Example message: "Can not update project name for [Pump1 : Thing]".
        String errorMsg = MessageFormat.format("Can not update project name for [{0} : {1}]",
                this.getName(),
                this.getEntityTypeAsString());
        throw new InvalidRequestException(errorMsg, RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
    }

    public boolean isUpdateProjectDependenciesAllowed() {
        // Dependencies are updated only for non-extension entities whose project is set and is not
        // the default project.
        return !this.isExtensionObject()
                && !this.isEditableExtensionObject()
                && !StringUtilities.isBlank(this.getProjectName())
                && !Project.isPTCDefaultProject(this.getProjectName()) ;
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(name="SetProjectName", description="Set the project name of this entity", category="Projects")
    public void SetProjectName(
            @BrilabexServiceParameter(
                    name="projectName",
                    description="Project name",
                    baseType="PROJECTNAME"
            ) String projectName)
            throws Exception {
        // Projects themselves and entities that carry no project are refused with forbidden; so
        // are extension entities that isProjectInvalid rejects.
        if (this.isNoProjectRequired()
                || this.getEntityTypeAsString().equals(RelationshipTypes.BrilabexRelationshipTypes.Project.name())) {
            throw new InvalidRequestException("Unsupported operation on this entity",RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
        } else if (isProjectInvalid(projectName)){
            throw new InvalidRequestException("Unsupported operation on this entity",RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
        } else {
            setProjectByName(projectName);
        }
    }

    public boolean isProjectInvalid(String projectName) {
        // Non-extension entities are never invalid here. A non-editable extension object always
        // is. An editable one is valid when the target project is missing or is not an extension
        // project; otherwise it is valid only if that project's extension package contains this
        // entity.
        if (this.isExtensionObject()) {
            if (this.isEditableExtensionObject()) {
                Project entityProject = ProjectManager.getInstance().getEntityDirect(projectName);
                if (entityProject == null || !entityProject.isExtensionObject()) {
                    return false;
                }
                ExtensionPackage extensionPackage = ScannerUtilities.findExtensionMembership(entityProject);
                return !ScannerUtilities.extensionContains(extensionPackage, this);
            } else {
                return true;
            }
        }
        return false;
    }

    public void setProjectByName( String projectName) throws Exception {
        // Order: update and record the name, run the subclass hook, then recompute project
        // dependencies and metrics for this entity.
        updateProjectName(projectName);
        projectNameUpdatePostProcess();
        ProjectUtilities.UpdateProjectDependenciesAndMetric( Collections.singletonList(this), MetricInfo.AUTOMATIC_PROJECT_DEPENDENCY_UPDATES);
    }

    // Empty hook for subclasses.
    protected void projectNameUpdatePostProcess () {

    }

    public void updateProjectName(String projectName) throws Exception {
        // A non-empty name must name an existing project (not-acceptable otherwise). An empty name
        // becomes the fixed default project name, with a warning unless the entity is already
        // there.
        if (StringUtilities.isNonEmpty(projectName)) {
            Project existingProject = ProjectManager.getInstance().getEntity(projectName);
            if (existingProject == null) {
                throw new InvalidRequestException(
                        "Project [" + projectName + "] does not exist",
                        RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
            }
        } else {
            if (!this.getProjectName().equals(
                    "PTCDefaultProject")) {
                _logger.warn("Cannot set Project Name to Empty. Setting Project value for [{}] to {}",
                        this.getName(),
                        "PTCDefaultProject");
            }
            projectName = "PTCDefaultProject";
        }

        // The old project is notified before the name changes; the history update below notifies
        // the new project, because it reads the name after the change.
        notifyProjectChange(false); // notify old
        changeProjectName(projectName); // set project name
        updateEntityModelChangeHistory(
                ConfigurationChangeAction.MODIFY,
                String.format(RootEntity.CONFIGURATION_CHANGE_REASON_MESSAGE, this.getProjectName()),
                DateTime.now());
    }

    @BrilabexExtensionApiMethod(since = {9, 1})
    @BrilabexServiceDefinition(name="UpdateProjectDependencies", description="Updates Project's 'dependends-on Projects' by scanning current entity's external dependencies", category="Projects")
    public void UpdateProjectDependencies() throws Exception {
        // Refused with forbidden for extension entities and entities with no project or the
        // default project.
        if (this.isUpdateProjectDependenciesAllowed()) {
            ProjectUtilities.UpdateProjectDependenciesAndMetric(Collections.singletonList(this), MetricInfo.MANUAL_PROJECT_DEPENDENCY_UPDATES);
        } else {
            throw new InvalidRequestException("Can't update dependencies on this project.", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
        }
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(name="GetProjectName", description="Get the project name of this entity", category="Projects")
    @BrilabexServiceResult(name="result", description="The project name of this entity", baseType="STRING")
    public String GetProjectName() throws Exception {
        // Same as getProjectName.
        return this.getProjectName();
    }

    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetWhereUsed", description = "Find locations where this entity is being used.", category = "Relationships")
    @BrilabexServiceResult(name = "result", description = "WhereUsedReport", baseType = "JSON", aspects = { "dataShape:EntityRelationshipReport" })
    public JSONObject GetWhereUsed(
            @BrilabexServiceParameter(name="query", description="Query parameter for filtering, sorting, and paging.", baseType="QUERY", aspects={"isRequired:false"}) JSONObject query,
            @BrilabexServiceParameter(name="characteristicType", description="Find all locations where a specific characteristic type is used:  All, Property, Service/Event, or LocalizationToken.", baseType="STRING", aspects={"isRequired:false"}) String characteristicType,
            @BrilabexServiceParameter(name="characteristicName", description="Find locations where a specific characteristic is used.", baseType="STRING", aspects={"isRequired:false"}) String characteristicName
    ) throws Exception {
        // Each call increments the where-used counter before the query runs.
        MetricsStateManager.getInstance().getRegistry().counter(MetricInfo.WHERE_USED_API_COUNT.getRegisteredName()).inc();
        return RelationshipSubsystem.getSubsystemInstance().getEntityRelationshipProvider().getWhereUsed(this.getEntityReference(), query, characteristicType, characteristicName);
    }

    @Override
    public void scanDependencies(EntityDependencyContext entityDependencyContext) throws Exception {
        ArgumentValidator.validateNotNull(entityDependencyContext, "Argument [entityDependencyContext] cannot be null.");
        // Scans providers, the three permission categories, configuration definitions,
        // configuration data, tags and the home mashup, in that order, into the given context.
        EntityDependencyHelper.scanProviders(this, entityDependencyContext);
        EntityDependencyHelper.scanDesignTimePermissions(this, entityDependencyContext);
        EntityDependencyHelper.scanRunTimePermissions(this, entityDependencyContext);
        EntityDependencyHelper.scanVisibilityPermissions(this, entityDependencyContext);
        EntityDependencyHelper.scanConfigurations(this, entityDependencyContext);
        EntityDependencyHelper.scanConfigurationData(this, entityDependencyContext);
        EntityDependencyHelper.scanTags(this, entityDependencyContext);
        EntityDependencyHelper.scanHomeMashupName(this, entityDependencyContext);
    }

    private void checkPersistentFlagDeprecation(Boolean persistent) {
        // Both null and false trigger the warning; only an explicit true is silent.
        if (persistent == null || persistent != true){
            LOG.warn("Non-persistent configuration tables are no longer supported, persistent flag value of false will be ignored");
        }
    }
    public void notifyProjectChange(boolean versionChange) throws Exception {
        // No-op when the entity has no project or the project does not exist.
        String projectName = this.getProjectName();
        if (!StringUtilities.isNullOrEmpty(projectName)) {
            Project project = ProjectManager.getInstance().getEntity(projectName);
            if (project != null) {
                project.updateOnMemberEdit(versionChange);
            }
        }
    }

    // Empty hook for subclasses that register metrics.
    public void unregisterMetrics() {
    }

    public EntityReference getEntityReference() {
        // Creates a new reference on each call.
        return new EntityReference(this);
    }

    // Empty hook; subclasses may throw to reject an update.
    public void validateOnUpdate(RootEntity entity) throws Exception {
    }

    protected void optionallyAddIsExternallyRoutedField(InfoTable infoTable) throws Exception {
        // The column is added only when the licensing subsystem reports the named feature as
        // licensed; the helper below checks the same feature, so the column and its values appear
        // together.
        if (LicensingSubsystem.getSubsystemInstance().isFeatureLicensed("twx_realtime_data_sub")) {
            infoTable.addField(new FieldDefinition("isExternallyRouted", BaseTypes.BOOLEAN));
        }

    }

    protected void optionallyAddIsExternallyRoutedData(ValueCollection values, PropertyDefinition propertyDefinition) throws Exception {
        // Adds the routing flag to a row under the same license check as the column.
        if (LicensingSubsystem.getSubsystemInstance().isFeatureLicensed("twx_realtime_data_sub")) {
            values.put("isExternallyRouted", new BooleanPrimitive(propertyDefinition.isExternallyRouted()));
        }

    }
}
