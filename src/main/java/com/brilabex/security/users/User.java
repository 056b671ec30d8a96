/*
 * Models one user account as an entity that offers services: it holds the enabled and locked
 * flags, the salted password hash and its settings, a mobile mashup name, SCIM identifiers and a
 * map of named JSON persistent values, and exposes them through annotated services. Property
 * access goes through a definition collection that initializeProperties builds from the
 * UserExtensions shape plus five fixed properties, while current values live in two static caches
 * keyed by user name, so initializeEntity must run before any property is read or written. Writes
 * to persistent properties are copied into the UserExtensions or Settings configuration table and
 * then persisted. Serialization reads the cache back into a clone of those tables and drops the
 * rows the caller may not read. Password changes pass policy validation, then
 * computeHashedPassword, then a model transaction, and fromJSON and fromXML rebuild a user while
 * keeping an existing user's hash fields when the options filter them.
 */
package com.brilabex.security.users;

import com.brilabex.cache.CacheProvider;
import com.brilabex.cache.SharedValues;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.Base64Encoder;
import com.brilabex.common.utils.ConfigurationTableUtilities;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.MetadataUtilities;
import com.brilabex.common.utils.ScriptFriendlyArrayList;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.datashape.DataShape;
import com.brilabex.diff.Difference;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.diff.NamedDifferenceObject;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.ExtendedPropertyMap;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.ServiceProviderEntity;
import com.brilabex.entities.annotations.ModelProperty;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.entities.interfaces.IAvatar;
import com.brilabex.entities.interfaces.IPropertyProvider;
import com.brilabex.entities.scan.EntityDependencyContext;
import com.brilabex.entities.scan.EntityDependencyHelper;
import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.exceptions.NotImplementedException;
import com.brilabex.json.SortedJSONObject;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.ConfigurationTableDefinition;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.ThingShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.metadata.collections.ConfigurationTableDefinitionCollection;
import com.brilabex.metadata.collections.PropertyDefinitionCollection;
import com.brilabex.migration.Migrator_840To840;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.persistence.provider.IUserModelProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.resources.entities.EntityServices;
import com.brilabex.security.applicationkeys.ApplicationKey;
import com.brilabex.security.applicationkeys.ApplicationKeyCollection;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.encryption.SecureInternal;
import com.brilabex.security.groups.Group;
import com.brilabex.security.hashing.SaltedHashUtilities;
import com.brilabex.security.organizations.Organization;
import com.brilabex.security.organizations.OrganizationalUnit;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.system.ApplicationContext;
import com.brilabex.system.ContextType;
import com.brilabex.system.managers.ApplicationKeyManager;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.system.managers.OrganizationManager;
import com.brilabex.system.managers.SubsystemManager;
import com.brilabex.system.managers.ThingShapeManager;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.system.subsystems.users.UserManagementSubsystem;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.VTQList;
import com.brilabex.types.collections.ConfigurationTableCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.collections.ValueCollectionList;
import com.brilabex.types.constants.QualityStatus;
import com.brilabex.types.primitives.BlobPrimitive;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.TagCollectionPrimitive;
import com.brilabex.types.primitives.structs.VTQ;
import com.brilabex.types.properties.Property;
import com.brilabex.utils.passwordvalidation.PasswordValidationResult;
import com.brilabex.utils.passwordvalidation.PasswordValidationResultDetail;
import com.brilabex.utils.passwordvalidation.PasswordValidationUtility;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javax.cache.Cache;

import org.joda.time.DateTime;
import org.joda.time.Minutes;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Instances can be created directly, and fromJSON, fromXML and clone all do so. A new instance has
 * only default field values, with an empty property set and nothing in the caches, until
 * initializeEntity runs.
 */
@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public class User extends ServiceProviderEntity implements IAvatar, IPropertyProvider, Cloneable {
    // Persistent values are stored with the model provider under this text, a dot and the value
    // name, as SetPersistentValue builds it, so a value named "theme" is stored as
    // "PersistentValue.theme".
    public static final String EXTENDED_PROPERTY_PREFIX = "PersistentValue";
    // One name serves three roles: the key of the map in the user's shared values, the XML element
    // that wraps the values, and the JSON key that holds them in toJSON and fromJSON.
    private static final String EXTENDED_PROPERTY_COLLECTION = "PersistentValues";
    // Multi-row table with one row per extension property, holding the columns name, value and
    // lastUpdateTime named below. internalSetPropertyVTQ keeps these rows in step with the
    // property cache, which is why the configuration-table services below refuse to touch it.
    public static final String USER_EXTENSIONS_TABLE_NAME = "UserExtensions";
    private static final String USER_EXTENSIONS_CATEGORY = "UserExtensionsData";
    private static final String USER_EXTENSIONS_DATASHAPE = "UserExtensionsData";
    // Single-row table from the UserConfiguration data shape; its "language" column backs the
    // language property, and migratePassword reads and clears its "password" column.
    public static final String SETTINGS_TABLE_NAME = "Settings";
    private static final String USER_CONFIGURATION_CATEGORY = "UserConfiguration";
    private static final String USER_CONFIGURATION_DATASHAPE = "UserConfiguration";
    public static final String USER_EXTENSIONS_THINGSHAPE = "UserExtensions";
    // Column names of each UserExtensions row; a row with name "phone", value "123" and
    // lastUpdateTime at epoch 0 feeds the cached property "phone".
    public static final String USER_EXTENSIONS_NAME_ROW = "name";
    public static final String USER_EXTENSIONS_VALUE_ROW = "value";
    public static final String USER_EXTENSIONS_DATE_ROW = "lastUpdateTime";
    // The security logger receives password, lock and unlock events; the application logger gets
    // everything else.
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(User.class);
    private static Logger _securityLogger = LogUtilities.getInstance().getSecurityLogger(User.class);
    // Both caches are static and shared by every User, so each key carries the user name (see
    // getCacheIdForProperty). The values cache holds login bookkeeping: first failed login time,
    // failed attempt count and last connection time. The property cache holds the VTQ of every
    // defined property.
    private static final String VALUE_CACHE_NAME = User.class.getName() + "_values";
    private static Cache<String, VTQ> _cachedValues = CacheProvider.getInstance().getCache(VALUE_CACHE_NAME);
    private static final String PROPERTY_CACHE_NAME = User.class.getName() + "_property_values";
    private static Cache<String, VTQ> _cachedProperties = CacheProvider.getInstance().getCache(PROPERTY_CACHE_NAME);
    // Fields marked with ModelProperty are tied to the model store under the given key and base
    // type. Only some setters in this class also write through the model provider themselves, such
    // as the enable, lock and password paths.
    @ModelProperty(key = "enabled", dbtype = BaseTypes.BOOLEAN)
    private boolean _isEnabled = false;
    @ModelProperty(key = "locked", dbtype = BaseTypes.BOOLEAN)
    private boolean _isLocked = false;
    // Epoch 0 means there is no timed lock: verifyUserLock never auto-unlocks while the lock time
    // equals epoch 0, and UnlockUser puts it back to epoch 0.
    @ModelProperty(key = "lockedTime", dbtype = BaseTypes.DATETIME)
    private DateTime _lockTime = new DateTime(0L);
    // Volatile so that the double-checked locking in getSecurityContext publishes a fully built
    // context to other threads; null means it must be rebuilt on the next call.
    private volatile com.brilabex.security.context.SecurityContext _securityContext = null;
    @ModelProperty(key = "mobileMashup", dbtype = BaseTypes.STRING)
    private String _mobileMashup = "";
    // Starts as a pre-initialization instance and is rebound to the user's name in
    // initializeEntity. Persistent values read before that point are therefore not tied to this
    // user's identity.
    private SharedValues _userSharedValues = CacheProvider.getInstance().getPreInitSharedValues(User.class);
    // Replaced as a whole by initializeProperties; hasProperty, getPropertyDefinitions and every
    // permission-checked read or write look names up here.
    private PropertyDefinitionCollection _propertyDefinitions = new PropertyDefinitionCollection();
    // Holds an encrypted password text that migratePassword turns into the hash fields before
    // clearing it to empty; persistPassword writes it together with the hash fields.
    @ModelProperty(key = "password", dbtype = BaseTypes.STRING)
    private String _password = "";
    // The hash and its four settings change together: computeHashedPassword sets all five and
    // restores all five if persisting fails, and the import paths copy all five from one source.
    @ModelProperty(key = "passwordHash", dbtype = BaseTypes.STRING)
    private String _passwordHash = "";
    @ModelProperty(key = "passwordHashAlgorithm", dbtype = BaseTypes.STRING)
    private String _passwordHashAlgorithm = "";
    @ModelProperty(key = "passwordHashSaltSizeInBytes", dbtype = BaseTypes.INTEGER)
    private Integer _passwordHashSaltSizeInBytes = Integer.valueOf(0);
    @ModelProperty(key = "passwordHashSizeInBytes", dbtype = BaseTypes.INTEGER)
    private Integer _passwordHashSizeInBytes = Integer.valueOf(0);
    @ModelProperty(key = "passwordHashIterationCount", dbtype = BaseTypes.INTEGER)
    private Integer _passwordHashIterationCount = Integer.valueOf(0);
    // Stored as given; the setters accept null, while fromJSON supplies "" and fromXML supplies
    // the attribute text for a missing value.
    @ModelProperty(key = "scimId", dbtype = BaseTypes.STRING)
    private String _scimId = "";
    @ModelProperty(key = "scimExternalId", dbtype = BaseTypes.STRING)
    private String _scimExternalId = "";

    // Guards only the creation of the security context, so building it never holds the entity's
    // own monitor.
    private final Object securityContextLockObject = new Object();
    // When true, persistentPropertiesIterator returns names in sorted order;
    // getPersistentPropertiesElement sets it, and nothing in this class turns it back off.
    private boolean sortedKeySet;

    // Starts from the inherited metadata and then adjusts the output shapes of the property
    // services for this user's properties.
    @Override
    public ThingShapeDefinition getMetadata() throws Exception {
        ThingShapeDefinition metadata = super.getMetadata();
        enrichMetadata(metadata);

        return metadata;
    }

    // Gives the four property-read services an output data shape built from the metadata's own
    // property definitions: plain fields for the two value services and VTQ fields for the two VTQ
    // services. Each definition is cloned, changed and put back under the same name, so only this
    // metadata's service map gets the new shapes.
    protected void enrichMetadata(ThingShapeDefinition metadata) throws Exception {
        DataShapeDefinition propertyDataShape = metadata.getPropertyDefinitions().toDataShape();

        ServiceDefinition effectiveServiceDefinition = metadata.getServiceDefinition("GetPropertyValues").clone();
        effectiveServiceDefinition.setOutputDataShape(propertyDataShape);
        metadata.getServiceDefinitions().put(effectiveServiceDefinition.getName(), effectiveServiceDefinition);

        effectiveServiceDefinition = metadata.getServiceDefinition("GetNamedPropertyValues").clone();
        effectiveServiceDefinition.setOutputDataShape(propertyDataShape);
        metadata.getServiceDefinitions().put(effectiveServiceDefinition.getName(), effectiveServiceDefinition);

        DataShapeDefinition propertyVTQDataShape = metadata.getPropertyDefinitions().toVTQDataShape();

        effectiveServiceDefinition = metadata.getServiceDefinition("GetPropertyValuesVTQ").clone();
        effectiveServiceDefinition.setOutputDataShape(propertyVTQDataShape);
        metadata.getServiceDefinitions().put(effectiveServiceDefinition.getName(), effectiveServiceDefinition);

        effectiveServiceDefinition = metadata.getServiceDefinition("GetNamedPropertyValuesVTQ").clone();
        effectiveServiceDefinition.setOutputDataShape(propertyVTQDataShape);
        metadata.getServiceDefinitions().put(effectiveServiceDefinition.getName(), effectiveServiceDefinition);
    }

    // Order matters: the base class is set up first, and then the shared values are bound to the
    // user name. Configuration tables are created next, because initializeProperties reads the
    // UserExtensions rows and the Settings language. Finally the three login bookkeeping entries
    // in the static cache are reset to epoch 0 and zero.
    @Override
    public void initializeEntity(ContextType contextType) throws Exception {
        super.initializeEntity(contextType);
        this._userSharedValues = this._userSharedValues.withFixedIdentity(getName());
        initializeUserConfigurationTables();
        initializeProperties();
        setInitialFailedLoginTime(new DateTime(0L));
        setFailedLoginAttempts(Integer.valueOf(0));
        // setLastConnectionTime also rewrites the cached "lastConnection" property, replacing the
        // value initializeProperties just stored with epoch 0.
        setLastConnectionTime(new DateTime(0L));
    }

    // Starts from the table definitions declared for this class and adds two more: UserExtensions
    // as multi-row and Settings as single-row. Each gets the data shape looked up by name from the
    // data shape manager, and an existing definition with the same name is replaced.
    private final ConfigurationTableDefinitionCollection buildConfigurationTableDefinitions() throws Exception {
        ConfigurationTableDefinitionCollection configTableDefs = ConfigurationTableUtilities
                .loadConfigurationTableDefinitions(getClass(), this);
        DataShapeManager dataShapeManager = DataShapeManager.getInstance();
        DataShape dataShape = dataShapeManager
                .getEntityDirect("UserExtensionsData");
        DataShapeDefinition dataShapeDefinition = dataShape.getDataShape();
        ConfigurationTableDefinition configTableDef = new ConfigurationTableDefinition("UserExtensions",
                "UserExtensions", "UserExtensionsData", dataShapeDefinition, true,
                1);
        configTableDefs.put("UserExtensions", configTableDef);

        DataShapeDefinition dataShapeDef = DataShapeManager.getInstance()
                .getEntityDirect("UserConfiguration").getDataShape();
        configTableDef = new ConfigurationTableDefinition("Settings", "Settings", "UserConfiguration", dataShapeDef,
                false, 2);
        configTableDefs.put("Settings", configTableDef);

        return configTableDefs;
    }

    // Ensures the configuration tables exist and match their definitions, and handles three cases
    // for UserExtensions: the table is missing, it is current (same shape and multi-row), or it is
    // in an older layout. The result is persisted only when a step reports a change or when a
    // migration ran.
    public void initializeUserConfigurationTables() throws Exception {
        boolean needPersistence = false;

        ConfigurationTableDefinitionCollection configTableDefs = buildConfigurationTableDefinitions();
        ConfigurationTableCollection configurationTables = getConfigurationData();
        ConfigurationTable userExtensionsTable = configurationTables.get("UserExtensions");

        if (userExtensionsTable == null) {
            // The populate call returns true when it changed structure, and the flags from each
            // step are ORed together to decide whether to persist.
            needPersistence |= ConfigurationTableUtilities.populateConfigurationTableStructure(configurationTables,
                    configTableDefs);
        } else if ((configTableDefs.get("UserExtensions").getDataShape()
                .equals(userExtensionsTable.getDataShape())) && (userExtensionsTable.isMultiRow())) {
            // The current table and its definition are taken out for the duration of the populate
            // call, so that call sees neither and works only on the other tables. Both are then
            // put back unchanged.
            configurationTables.remove("UserExtensions");
            ConfigurationTableDefinition userExtensionsConfigTableDef = configTableDefs
                    .remove("UserExtensions");

            needPersistence |= ConfigurationTableUtilities.populateConfigurationTableStructure(configurationTables,
                    configTableDefs);
            configurationTables.put("UserExtensions", userExtensionsTable);
            configTableDefs.put("UserExtensions", userExtensionsConfigTableDef);
        } else {
            // Converts the older single-row layout into name and value rows: each column of the
            // first row becomes one row. For example, {phone:"123", city:"Oslo"} turns into two
            // rows, (phone, "123", epoch 0) and (city, "Oslo", epoch 0).
            ValueCollectionList migratedRows = new ValueCollectionList();
            ValueCollection oldSingleRow = userExtensionsTable.getFirstRow();

            if (oldSingleRow != null) {
                // populate a row for each old single row property pair
                for (String fieldName : oldSingleRow.keySet()) {
                    String fieldValue = oldSingleRow.getStringValue(fieldName);
                    // Migrated rows get epoch 0 as their update time;
                    // setInitialUserExtensionsConfigTableUpdateTimesForNewUser is the method in
                    // this class that stamps non-empty rows with the current time.
                    DateTime fieldDateTime = new DateTime(0L);
                    ValueCollection migratedRow = new ValueCollection();

                    migratedRow.SetStringValue("name", fieldName);
                    migratedRow.SetStringValue("value", fieldValue);
                    migratedRow.SetDateTimeValue("lastUpdateTime", fieldDateTime);
                    migratedRows.add(migratedRow);
                }
            }
            // An empty or missing first row leaves the new row list empty. The structure pass then
            // runs over all tables, including this one, and persisting is forced whether or not it
            // reports a change.
            userExtensionsTable.setRows(migratedRows);
            ConfigurationTableUtilities.populateConfigurationTableStructure(configurationTables, configTableDefs);
            needPersistence = true;
        }

        // Read again because in the first case the populate call created the table, so the earlier
        // reference is still null.
        userExtensionsTable = configurationTables.get("UserExtensions");

        // Adds or adjusts rows to match the UserExtensions shape's property definitions and
        // reports whether anything changed.
        needPersistence |= UserUtilities.updateUserExtensionByThingShapePropertyDefinitions(userExtensionsTable);

        if (needPersistence) {
            persistConfigurationTables();
        }
    }

    // Rebuilds the property set in three passes. First come clones of the UserExtensions shape's
    // effective properties plus five fixed properties. Then every definition gets a default VTQ
    // through addProperty. Last, the real values overwrite the defaults, taken from the entity,
    // the Settings language and each UserExtensions row, so stored values win.
    public void initializeProperties() throws Exception {
        ThingShape userExtensions = ThingShapeManager.getInstance()
                .getEntityDirect("UserExtensions");
        this._propertyDefinitions = new PropertyDefinitionCollection();

        for (PropertyDefinition propertyDefinition : userExtensions.getEffectiveShape().getPropertyDefinitions()
                .values()) {
            // Cloned so that changes to this user's definitions do not reach the shared shape's
            // own definitions.
            this._propertyDefinitions.put(propertyDefinition.getName(), propertyDefinition.clone());
        }

        PropertyDefinition nameProperty = new PropertyDefinition("name", "Name", BaseTypes.STRING);
        nameProperty.getAspects().setBooleanAspect("isReadOnly", true);
        this._propertyDefinitions.put(nameProperty.getName(), nameProperty);

        PropertyDefinition descriptionProperty = new PropertyDefinition("description", "Description", BaseTypes.STRING);
        descriptionProperty.getAspects().setBooleanAspect("isReadOnly", true);
        this._propertyDefinitions.put(descriptionProperty.getName(), descriptionProperty);

        PropertyDefinition languageProperty = new PropertyDefinition("language", "Primary language", BaseTypes.STRING);
        // language is the only fixed property that is writable and persistent;
        // internalSetPropertyVTQ sends its writes to the Settings table rather than to
        // UserExtensions.
        languageProperty.getAspects().setBooleanAspect("isPersistent", true);
        this._propertyDefinitions.put(languageProperty.getName(), languageProperty);

        PropertyDefinition tagsProperty = new PropertyDefinition("tags", "Tags", BaseTypes.TAGS);
        tagsProperty.getAspects().setBooleanAspect("isReadOnly", true);
        this._propertyDefinitions.put(tagsProperty.getName(), tagsProperty);

        PropertyDefinition lastConnectionProperty = new PropertyDefinition("lastConnection", "Last connection time",
                BaseTypes.DATETIME);
        lastConnectionProperty.getAspects().setBooleanAspect("isReadOnly", true);
        this._propertyDefinitions.put(lastConnectionProperty.getName(), lastConnectionProperty);

        // getInstancePropertyDefinitions returns the collection just built, so this loop seeds a
        // default cache entry for every definition, the five fixed ones included.
        for (PropertyDefinition propertyDefinition : getInstancePropertyDefinitions().values()) {
            addProperty(propertyDefinition);
        }
        setVTQ("name", new VTQ((IPrimitiveType) new StringPrimitive(getName())));
        setVTQ("description", new VTQ((IPrimitiveType) new StringPrimitive(getDescription())));
        setVTQ("tags", new VTQ((IPrimitiveType) new TagCollectionPrimitive(getTags())));
        setVTQ("language", new VTQ((IPrimitiveType) new StringPrimitive(getLanguage())));
        setVTQ("lastConnection", new VTQ((IPrimitiveType) new DatetimePrimitive(getLastConnectionTime())));

        // Each row writes its value with its own lastUpdateTime and GOOD quality. The row's name
        // is used as the cache key whether or not a definition with that name exists.
        for (ValueCollection row : getConfigurationData().getConfigurationTable("UserExtensions").getRows()) {
            IPrimitiveType value = row.get("value");
            DatetimePrimitive dateTimePrimitive = (DatetimePrimitive) row.get("lastUpdateTime");
            DateTime lastUpdateTime = dateTimePrimitive.getValue();
            setVTQ(row.getStringValue("name"), new VTQ(value, lastUpdateTime, QualityStatus.GOOD));
        }
    }

    // Builds a Property for the definition, sets its initial state and stores the Property itself
    // as the cached VTQ under the definition's name. It does not add the definition to
    // _propertyDefinitions, so hasProperty and permission-checked reads see the name only if the
    // caller has already put it there.
    public Property addProperty(PropertyDefinition propertyDefinition) {
        Property prop = new Property();
        prop.setPropertyDefinition(propertyDefinition);
        IPrimitiveType defaultValue = propertyDefinition.getDefaultValue();
        // With a default value, the state is a clone of that default, timestamped now with GOOD
        // quality. Without one, the type's empty value is used, timestamped epoch 0 with UNKNOWN
        // quality.
        if (defaultValue != null) {
            if (propertyDefinition.getBaseType() == BaseTypes.INFOTABLE) {
                String infoTableDataShape = propertyDefinition.getDataShapeName();

                if (infoTableDataShape != null) {
                    try {
                        // Adapts an InfoTable default to the property's data shape; if the shape
                        // cannot be resolved, a warning is logged and the default is still used as
                        // it is.
                        ConfigurationTableUtilities.reconfigureInfoTable(((InfoTablePrimitive) defaultValue).getValue(),
                                MetadataUtilities.getDataShapeDefinition(DataShapeManager.getInstance(),
                                        propertyDefinition));
                    } catch (Exception e) {
                        _logger.warn("Unable To Initialize Default Value for InfoTable Property "
                                + propertyDefinition.getDataShapeName() + " : DataShape Not Found ["
                                + infoTableDataShape + "]");
                    }

                }
            }
            prop.initializeState(defaultValue.clone(), new DateTime(), QualityStatus.GOOD);
        } else {
            if (propertyDefinition.getBaseType() == BaseTypes.INFOTABLE) {
                String infoTableDataShape = propertyDefinition.getDataShapeName();

                if (infoTableDataShape != null) {
                    try {
                        // For an InfoTable property with a named data shape, the empty table is
                        // built with that shape's fields; if the shape is missing, a warning is
                        // logged and an InfoTable with no fields is used instead.
                        prop.initializeState((IPrimitiveType) new InfoTablePrimitive(
                                InfoTableInstanceFactory.createInfoTableFromDataShape(infoTableDataShape)),
                                new DateTime(0L), QualityStatus.UNKNOWN);
                    } catch (Exception e) {
                        _logger.warn("Unable To Initialize InfoTable Property "
                                + propertyDefinition.getDataShapeName() + " : DataShape Not Found ["
                                + infoTableDataShape + "]");
                        prop.initializeState((IPrimitiveType) new InfoTablePrimitive(), new DateTime(0L),
                                QualityStatus.UNKNOWN);
                    }
                } else {
                    prop.initializeState((IPrimitiveType) new InfoTablePrimitive(), new DateTime(0L),
                            QualityStatus.UNKNOWN);
                }
            } else {

                prop.initializeState(BaseTypes.GetDefault(propertyDefinition.getBaseType()),
                        new DateTime(0L), QualityStatus.UNKNOWN);
            }
        }
        setVTQ(propertyDefinition.getName(), prop);
        return prop;
    }

    // Drops the cached context so that the next getSecurityContext call builds a new one, for
    // example after group membership changes.
    public void invalidateSecurityContext() {
        this._securityContext = null;
    }

    // Double-checked locking: the first null check avoids the lock on the common path, and the
    // second check under the lock makes sure that racing threads build at most one context.
    public com.brilabex.security.context.SecurityContext getSecurityContext() {
        if (this._securityContext == null) {
            synchronized (this.securityContextLockObject) {
                if (this._securityContext == null) {
                    this._securityContext = com.brilabex.security.context.SecurityContext.createUserContext(this);
                }
            }
        }
        return this._securityContext;
    }

    public PropertyDefinitionCollection getPropertyDefinitions() {
        return this._propertyDefinitions;
    }

    // Collects the value of every defined property into one collection. Each read goes through
    // getPropertyValue and its read permission check, so a property the caller may not read makes
    // this method throw instead of skipping it; null values are left out.
    public ValueCollection getPropertyValues() throws Exception {
        ValueCollection values = new ValueCollection();
        for (PropertyDefinition propertyDefinition : getPropertyDefinitions().values()) {
            IPrimitiveType value = getPropertyValue(propertyDefinition.getName());
            if (value != null) {
                values.put(propertyDefinition.getName(), value);
            }
        }
        return values;
    }

    // Each call wraps the map held under "PersistentValues" in the user's shared values. Code in
    // this class changes stored values by putting into or removing from the returned wrapper.
    public Map<String, JSONObject> getExtendedProperties() {
        return new ExtendedPropertyMap(this._userSharedValues.getMap("PersistentValues"));
    }

    public String getMobileMashup() {
        return this._mobileMashup;
    }

    // Turns null into "", so the getter and the serializers never see a null mashup name.
    public void setMobileMashup(String name) throws Exception {
        if (name == null) {
            name = "";
        }
        this._mobileMashup = name;
    }

    public String getScimId() {
        return this._scimId;
    }

    public void setScimId(String scimId) {
        this._scimId = scimId;
    }

    public String getScimExternalId() {
        return this._scimExternalId;
    }

    public void setScimExternalId(String scimExternalId) {
        this._scimExternalId = scimExternalId;
    }

    // After the inherited update, the cached "description" property is refreshed so that property
    // reads return the new text; SetTags and AddTags do the same for "tags".
    @Override
    @BrilabexServiceDefinition(name = "SetDescription", description = "Overwrite/set the description for an entity", isLocalOnly = true, category = "Metadata")
    @BrilabexExtensionApiMethod(since = {6, 6})
    public void SetDescription(
            @BrilabexServiceParameter(name = "description", description = "Description for an entity", baseType = "STRING") String description)
            throws Exception {
        super.SetDescription(description);
        setVTQ("description", new VTQ((IPrimitiveType) new StringPrimitive(getDescription())));
    }

    @Override
    @BrilabexServiceDefinition(name = "SetTags", description = "Overwrite/set the tags for an entity", isLocalOnly = true, category = "Metadata")
    @BrilabexExtensionApiMethod(since = {6, 6})
    public void SetTags(
            @BrilabexServiceParameter(
                    name = "tags",
                    description = "Tags for an entity",
                    baseType = "TAGS",
                    aspects = {"tagType:ModelTags"}) TagCollection tags)
            throws Exception {
        super.SetTags(tags);
        setVTQ("tags", new VTQ((IPrimitiveType) new TagCollectionPrimitive(getTags())));
    }

    @Override
    @BrilabexServiceDefinition(name = "AddTags", description = "Append additional tags to an entity", isLocalOnly = true, category = "Metadata")
    @BrilabexExtensionApiMethod(since = {6, 6})
    public void AddTags(
            @BrilabexServiceParameter(
                    name = "tags",
                    description = "Tags for an entity",
                    baseType = "TAGS",
                    aspects = {"tagType:ModelTags"}) TagCollection tags)
            throws Exception {
        super.AddTags(tags);
        setVTQ("tags", new VTQ((IPrimitiveType) new TagCollectionPrimitive(getTags())));
    }

    @BrilabexServiceDefinition(name = "ResetSecurityContext", description = "Reset cached security context", category = "Security")
    @BrilabexExtensionApiMethod(since = {6, 6})
    public void ResetSecurityContext() {
        invalidateSecurityContext();
    }

    // Returns "" rather than null when no mashup is set, so the service result is always a string.
    @BrilabexServiceDefinition(name = "GetMobileMashup", description = "Get mobile mashup", category = "Mashups")
    @com.brilabex.metadata.annotations.BrilabexServiceResult(name = "MobileMashup", description = "Mobile mashup", baseType = "MASHUPNAME")
    @BrilabexExtensionApiMethod(since = {6, 6})
    public String GetMobileMashup() {
        String mobileMashup = getMobileMashup();
        if (StringUtilities.isNullOrEmpty(mobileMashup)) {
            return "";
        }
        return mobileMashup;
    }

    // Updates the field first, then writes to the model store only when the entity already has an
    // ID. A null or empty name removes the stored mashup, and any failure of that removal is
    // swallowed. Any other name is stored through the setter's normalized value.
    @BrilabexServiceDefinition(name = "SetMobileMashup", description = "Set mobile mashup", category = "Mashups")
    @BrilabexExtensionApiMethod(since = {6, 6})
    public void SetMobileMashup(
            @BrilabexServiceParameter(name = "name", description = "Mobile mashup name", baseType = "MASHUPNAME") String name)
            throws Exception {
        setMobileMashup(name);
        if (hasID()) {
            if (StringUtilities.isNullOrEmpty(name)) {
                try {
                    (PlatformSubsystem.getModelProvider().getUserModelProvider())
                            .removeMobileMashup(getID());
                } catch (Exception exception) {
                }
            } else {
                PlatformSubsystem.getModelProvider().getUserModelProvider().setMobileMashup(getID(),
                        getMobileMashup());
            }
        }
    }

    // A name with no stored value returns an empty JSON object rather than null, so callers can
    // test keys without a null check.
    @BrilabexServiceDefinition(name = "GetPersistentValue", description = "Get persistent value", category = "SessionInfo")
    @com.brilabex.metadata.annotations.BrilabexServiceResult(name = "result", description = "Parameter value", baseType = "JSON")
    @BrilabexExtensionApiMethod(since = {6, 6})
    public JSONObject GetPersistentValue(
            @BrilabexServiceParameter(name = "name", description = "Parameter name", baseType = "STRING") String name)
            throws Exception {
        JSONObject value = getExtendedProperties().get(name);
        if (value == null) {
            value = new JSONObject();
        }
        if (value.has("array")) {
            JSONArray existingArray = value.getJSONArray("array");
            for (int i = 0; i < existingArray.length(); i++) {
                JSONObject object = (JSONObject) existingArray.get(i);
            }
        }
        return value;
    }

    // A non-null value is written first to the model store, as sorted JSON under
    // "PersistentValue.<name>", and only then to the in-memory map as a SortedJSONObject. A failed
    // store write therefore leaves the map unchanged. A null value deletes the stored entry and
    // then removes the name from the map if it is present.
    @BrilabexServiceDefinition(name = "SetPersistentValue", description = "Set persistent value", category = "SessionInfo")
    @BrilabexExtensionApiMethod(since = {6, 6})
    public void SetPersistentValue(
            @BrilabexServiceParameter(name = "name", description = "Parameter name", baseType = "STRING") String name,
            @BrilabexServiceParameter(name = "value", description = "Parameter value", baseType = "JSON") JSONObject value)
            throws Exception {
        String propName = "PersistentValue." + name;
        if (value != null) {
            (PlatformSubsystem.getModelProvider().getUserModelProvider())
                    .setProperty(
                            getID(), propName, JSONUtilities.writeJSONSorted(value), true);
            getExtendedProperties().put(name, new SortedJSONObject(value));
        } else {
            PlatformSubsystem.getModelProvider().getUserModelProvider().removeProperty(getID(),
                    propName, true);
            if (getExtendedProperties().containsKey(name))
                getExtendedProperties().remove(name);
        }
    }

    // Checks the old password against the stored hash, then checks the new password against the
    // policy, then checks the confirmation. Any failure, including a NullPointerException from a
    // null old or new password, is logged once with the user name and rethrown unchanged. A null
    // confirmation fails as "Passwords Did Not Match". The hash is replaced and persisted only
    // after all three checks pass.
    @BrilabexServiceDefinition(name = "ChangePassword", description = "Change password", category = "Security")
    @BrilabexExtensionApiMethod(since = {6, 6})
    public void ChangePassword(
            @BrilabexServiceParameter(name = "oldPassword", description = "Previous Password", baseType = "STRING") String oldPassword,
            @BrilabexServiceParameter(name = "newPassword", description = "New Password", baseType = "STRING") String newPassword,
            @BrilabexServiceParameter(name = "newPasswordConfirm", description = "New Password Confirmation", baseType = "STRING") String newPasswordConfirm)
            throws Exception {
        try {
            if (!SaltedHashUtilities.validateData(oldPassword.toCharArray(), getPasswordHashAlgorithm(),
                    getPasswordHash())) {
                throw new Exception("Invalid Password");
            }
            validateNewPassword(newPassword.toCharArray());
            if (!newPassword.equals(newPasswordConfirm)) {
                throw new Exception("Passwords Did Not Match");
            }
        } catch (Exception e) {
            _securityLogger.warn("User [{}] tried to update a password but failed", getName());
            throw e;
        }
        computeHashedPassword(newPassword.toCharArray(), true);
        generatePasswordChangedLog();
    }

    // Unlike ChangePassword, no old password is needed, but the thread's caller must be a security
    // administrator. That refusal is thrown before the try block, so it is not logged as a failed
    // password update.
    @BrilabexServiceDefinition(name = "AssignNewPassword", description = "Assign new password", category = "Security")
    @BrilabexExtensionApiMethod(since = {6, 6})
    public void AssignNewPassword(
            @BrilabexServiceParameter(name = "newPassword", description = "New Password", baseType = "STRING") String newPassword,
            @BrilabexServiceParameter(name = "newPasswordConfirm", description = "New Password Confirmation", baseType = "STRING") String newPasswordConfirm)
            throws Exception {
        SecurityContext securityContext = com.brilabex.webservices.context.ThreadLocalContext.getSecurityContext();
        if (!securityContext.isSecurityAdministratorAccount()) {
            throw new InvalidRequestException("Only Administrators and Security Administrators Can Perform This Function",
                    RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
        }
        try {
            validateNewPassword(newPassword.toCharArray());
            if (!newPassword.equals(newPasswordConfirm)) {
                throw new IllegalArgumentException("Passwords Did Not Match");
            }
        } catch (Exception e) {
            _securityLogger.warn("User [{}] tried to update a password but failed", getName());
            throw e;
        }
        computeHashedPassword(newPassword.toCharArray(), true);
        generatePasswordChangedLog();
    }

    // Runs the subsystem's policy checks. Only an IllegalArgumentException is caught: it is logged
    // and rethrown with the policy text appended, and any message starting with "Password contains
    // a commonly used value" is cut down to that fixed sentence, so whatever followed it is
    // dropped. Other exception types pass through as they are.
    public static void validateNewPassword(char[] password) throws IllegalArgumentException {
        UserManagementSubsystem userManagmentSubsystem = UserManagementSubsystem.getSubsystemInstance();
        try {
            userManagmentSubsystem.checkForPasswordValidationErrors(password);
        } catch (IllegalArgumentException e) {
            String errorMessage = e.getMessage();
            _securityLogger.error(
                    "Password entered did not pass validation. Please try again while following correct password policies. {}",
                    errorMessage);
            throw new IllegalArgumentException(
                    (!errorMessage.startsWith("Password contains a commonly used value") ? errorMessage
                            : "Password contains a commonly used value.")
                            + " Please try again while following correct password policies: "
                            + UserManagementSubsystem.getPasswordPolicy());
        }
    }

    // A null or empty startup admin password is refused at once. Otherwise the password is checked
    // with a validation utility built from the arguments 14 and 128 and the system blacklist, and
    // for a failed result the first detail that carries an error code chooses among the three
    // messages below.
    public static void validateInitialAdminPasswordOnStartup(char[] password) throws Exception {
        if (StringUtilities.isNullOrEmpty(password)) {
            _securityLogger
                    .error("Admin Password entered did not pass validation. Check initial admin password set in platform-settings.json");
            throw new IllegalArgumentException(
                    "Password was blank or null. Please try again while following correct password policies: "
                            + UserManagementSubsystem.getPasswordPolicy());
        } else {
            PasswordValidationUtility passwordValidationUtility = PasswordValidationUtility.createInstance(14, 128,
                    UserManagementSubsystem.loadSystemBlackList());
            PasswordValidationResult result = passwordValidationUtility.validatePassword(password);
            if (!result.isValid()) {
                PasswordValidationResultDetail detail = result.getDetails().stream()
                        .filter(row -> row.getErrorCode() != null).findFirst().get();
                String loggerMessage = "Admin Password entered did not pass validation. Check initial admin password set in platform-settings.json";
                switch (detail.getErrorCode()) {
                    case TOO_SHORT:
                        _securityLogger.error(loggerMessage);
                        throw new IllegalArgumentException(
                                "Password was less than the minimum required characters. Please try again while following correct password policies: "
                                        + UserManagementSubsystem.getPasswordPolicy());

                    case TOO_LONG:
                        _securityLogger.error(loggerMessage);
                        throw new IllegalArgumentException(
                                "Password was more than the max allowed characters. Please try again while following correct password policies: "
                                        + UserManagementSubsystem.getPasswordPolicy());

                    case BLACKLIST_VALUE:
                        _securityLogger.error(loggerMessage);
                        throw new IllegalArgumentException(
                                "Password contains a commonly used value. Please try again while following correct password policies: "
                                        + UserManagementSubsystem.getPasswordPolicy());
                }
            }
        }
    }

    // Allowed for a security administrator or for the user whose name matches this entity. A null
    // value becomes "". The write then goes through setPropertyValue, which checks property-write
    // permission again and, because language is persistent, stores it in Settings; for example
    // "en-US,fr" lists the preferred languages best first.
    @BrilabexServiceDefinition(
            name = "SetLanguagePreferences", description = "Set the user's language preferences",
    category = "Properties")
    @BrilabexExtensionApiMethod(since = {6, 6, 5})
    public void SetLanguagePreferences(@BrilabexServiceParameter(
            name = "preferences",
            description = "New preferences, ordered best first, comma separated",
            baseType = "STRING") String preferences)
            throws Exception {
        SecurityContext context = com.brilabex.webservices.context.ThreadLocalContext.getSecurityContext();

        boolean allowed = context.isSecurityAdministratorAccount();
        allowed = (allowed || context.getName().equals(getName()));
        if (!allowed) {
            throw new InvalidRequestException("Language preferences can be changed only by the user or an administrator",
                    RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
        }

        if (preferences == null) {
            preferences = "";
        }
        setPropertyValue("language", (IPrimitiveType) new StringPrimitive(preferences));
    }

    // Uses the same access rule as SetLanguagePreferences and returns three rows in the
    // SystemInformation shape: name, avatar and language. The language row is read directly from
    // the Settings table, not from the property cache.
    @BrilabexServiceDefinition(
            name = "GetUserPreferenceInfo", description = "Get the attributes of the User entity that an unprivileged user may see",
    category = "Properties")
    @BrilabexServiceResult(
            name = "result", description = "Preference-related user attributes",
    baseType = "INFOTABLE", aspects = {"dataShape:SystemInformation"})
    @BrilabexExtensionApiMethod(since = {6, 6, 5})
    public InfoTable GetUserPreferenceInfo()
            throws Exception {
        SecurityContext context = com.brilabex.webservices.context.ThreadLocalContext.getSecurityContext();

        boolean allowed = context.isSecurityAdministratorAccount();
        allowed = (allowed || context.getName().equals(getName()));
        if (!allowed) {
            throw new InvalidRequestException("GetUserPreferenceInfo may be called only by the user or an administrator",
                    RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);

        }

        ValueCollection userName = new ValueCollection();
        userName.put("name", new StringPrimitive("name"));
        userName.put("description", new StringPrimitive("User name"));
        userName.put("value", new StringPrimitive(getName()));

        InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("SystemInformation");
        result.addRow(userName);

        ValueCollection avatar = new ValueCollection();
        avatar.put("name", new StringPrimitive("avatar"));
        avatar.put("description", new StringPrimitive("Avatar (Base 64 encoded)"));
        avatar.put("value", new BlobPrimitive(getAvatarContent()));
        result.addRow(avatar);

        ValueCollection languages = new ValueCollection();
        languages.put("name", new StringPrimitive("language"));
        languages.put("description", new StringPrimitive("Language preferences"));
        languages.put("value", new StringPrimitive(getConfigurationData().getValue("Settings", "language").toString()));
        result.addRow(languages);

        return result;
    }

    // The in-memory flag changes first, and setEnabled(false) ends the user's open sessions; the
    // model store is updated afterwards.
    @BrilabexServiceDefinition(
            name = "DisableUser", description = "Service to disable a user.",
    category = "Security")
    @BrilabexExtensionApiMethod(since = {6, 6})
    public void DisableUser()
            throws Exception {
        setEnabled(false);
        PlatformSubsystem.getModelProvider().getUserModelProvider().setEnabled(getID(), false);
    }

    @BrilabexServiceDefinition(
            name = "EnableUser", description = "Service to enable a user.",
    category = "Security")
    @BrilabexExtensionApiMethod(since = {6, 6})
    public void EnableUser()
            throws Exception {
        setEnabled(true);
        PlatformSubsystem.getModelProvider().getUserModelProvider().setEnabled(getID(), true);
    }

    @BrilabexServiceDefinition(
            name = "IsEnabled", description = "Get Enabled Status",
    category = "Security")
    @BrilabexServiceResult(
            name = "enabled", description = "Enabled status",
    baseType = "BOOLEAN")
    @BrilabexExtensionApiMethod(since = {6, 6})
    public boolean IsEnabled()
            throws Exception {
        return isEnabled();
    }

    // One timestamp serves as both the lock time and the last-modified date, so the two match
    // exactly. The flag and the lock time are written to the model store, and the log names the
    // initiating caller when the thread has a security context.
    @BrilabexServiceDefinition(
            name = "LockUser", description = "Service to lock a user.",
    category = "Security")
    @BrilabexExtensionApiMethod(since = {7, 2})
    public void LockUser()
            throws Exception {
        DateTime timeNow = DateTime.now();
        setLocked(true);
        setLockedTime(timeNow);
        setLastModifiedDate(timeNow);
        PlatformSubsystem.getModelProvider().getUserModelProvider().setLocked(getID(), true);
        PlatformSubsystem.getModelProvider().getUserModelProvider().setLockedTime(getID(),
                timeNow);

        SecurityContext tlc = com.brilabex.webservices.context.ThreadLocalContext.getSecurityContext();
        String byWho = "";
        if (tlc != null) {
            byWho = " initiated by: " + tlc.getName();
        }
        _securityLogger.warn("User: " + getName() + " was LOCKED by service call" + byWho);
    }

    // Clears the failed-login bookkeeping in the static cache and resets the lock time to epoch 0,
    // which verifyUserLock reads as no timed lock, then persists both. verifyUserLock calls this
    // on timeout, and when the thread has no security context the log line has no initiator.
    @BrilabexServiceDefinition(
            name = "UnlockUser", description = "Service to unlock a user.",
    category = "Security")
    @BrilabexExtensionApiMethod(since = {7, 2})
    public void UnlockUser()
            throws Exception {
        DateTime dummyTime = new DateTime(0L);
        setInitialFailedLoginTime(new DateTime(0L));
        setFailedLoginAttempts(Integer.valueOf(0));
        setLocked(false);
        setLockedTime(dummyTime);
        setLastModifiedDate(DateTime.now());
        PlatformSubsystem.getModelProvider().getUserModelProvider().setLocked(getID(), false);
        PlatformSubsystem.getModelProvider().getUserModelProvider().setLockedTime(getID(),
                dummyTime);

        SecurityContext tlc = com.brilabex.webservices.context.ThreadLocalContext.getSecurityContext();
        String byWho = "";
        if (tlc != null) {
            byWho = " initiated by: " + tlc.getName();
        }
        _securityLogger.warn("User: " + getName() + " was UNLOCKED by service call" + byWho);
    }

    // verifyUserLock runs before the flag is read, so an expired lock is lifted and persisted
    // before the answer is returned.
    @BrilabexServiceDefinition(
            name = "IsLocked", description = "Get Locked Status",
    category = "Security")
    @BrilabexServiceResult(
            name = "result", description = "Locked status",
    baseType = "BOOLEAN")
    @BrilabexExtensionApiMethod(since = {7, 2})
    public boolean IsLocked()
            throws Exception {
        verifyUserLock();
        return isLocked();
    }

    // Lists the groups returned by UserUtilities for this user, one row of name and description
    // per group in the EntityList shape.
    @BrilabexServiceDefinition(
            name = "GetGroups", description = "Get list of groups that this user is a member of",
    category = "Groups")
    @BrilabexServiceResult(
            name = "result", description = "Result",
    baseType = "INFOTABLE", aspects = {"dataShape:EntityList"})
    @BrilabexExtensionApiMethod(since = {6, 6})
    public InfoTable GetGroups() throws Exception {
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");
        EntityReferenceCollection groups = getGroups();
        for (EntityReference principal : groups) {
            ValueCollection values = new ValueCollection();
            values.put("name", new StringPrimitive(principal.getName()));
            values.put("description", new StringPrimitive(principal.getDescription()));
            it.addRow(values);
        }
        return it;
    }

    // Organizational units are worked out through getOrganizationalEntities, from this user and
    // from each of its groups.
    @BrilabexServiceDefinition(
            name = "GetOrganizationalUnits", description = "Get list of organizational units that this user is a member of",
    category = "OrgUnits")
    @BrilabexServiceResult(
            name = "result", description = "Result",
    baseType = "INFOTABLE", aspects = {"dataShape:EntityList"})
    @BrilabexExtensionApiMethod(since = {6, 6})
    public InfoTable GetOrganizationalUnits() throws Exception {
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");
        EntityReferenceCollection organizations = getOrganizationalUnits();
        for (EntityReference principal : organizations) {
            ValueCollection values = new ValueCollection();
            values.put("name", new StringPrimitive(principal.getName()));
            values.put("description", new StringPrimitive(principal.getDescription()));
            it.addRow(values);
        }
        return it;
    }

    @BrilabexServiceDefinition(
            name = "GetOrganizations", description = "Get list of organizations that this user is a member of",
    category = "Organizations")
    @BrilabexServiceResult(
            name = "result", description = "Result",
    baseType = "INFOTABLE", aspects = {"dataShape:EntityList"})
    @BrilabexExtensionApiMethod(since = {6, 6})
    public InfoTable GetOrganizations() throws Exception {
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");
        EntityReferenceCollection organizations = getOrganizations();
        for (EntityReference principal : organizations) {
            ValueCollection values = new ValueCollection();
            values.put("name", new StringPrimitive(principal.getName()));
            values.put("description", new StringPrimitive(principal.getDescription()));
            it.addRow(values);
        }
        return it;
    }

    // Which keys are returned depends on the two flags: expiredKeys selects expired keys and
    // unexpiredKeys selects unexpired ones. If both are false the table is empty. For example,
    // with one expired and one current key, (true, false) returns only the expired key's row.
    @BrilabexServiceDefinition(
            name = "GetApplicationKeyExpirationInfo", description = "Get application key expiration info associated with this user.  Must specify true to at least one parameter to return any application keys, true to both parameters if you want to return all application keys",
    category = "ApplicationKeys")
    @BrilabexServiceResult(
            name = "result", description = "Result",
    baseType = "INFOTABLE", aspects = {"dataShape:ApplicationKeyExpirationInfo"})
    @BrilabexExtensionApiMethod(since = {6, 6})
    public InfoTable GetApplicationKeyExpirationInfo(
            @BrilabexServiceParameter(name = "expiredKeys", description = "Expired keys", baseType = "BOOLEAN") Boolean expiredKeys,
            @BrilabexServiceParameter(name = "unexpiredKeys", description = "Unexpired keys", baseType = "BOOLEAN") Boolean unexpiredKeys)
            throws Exception {
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("ApplicationKeyExpirationInfo");
        ApplicationKeyManager appKeyMgr = ApplicationKeyManager.getInstance();
        ApplicationKeyCollection applicationKeys = appKeyMgr.getApplicationKeysForUser(this);
        if (applicationKeys != null) {
            for (ApplicationKey appKey : applicationKeys.values()) {
                ValueCollection values = new ValueCollection();
                boolean writeInfo = false;
                if (appKey.IsExpired().booleanValue() && expiredKeys.booleanValue()) {
                    writeInfo = true;
                } else if (!appKey.IsExpired().booleanValue() && unexpiredKeys.booleanValue()) {
                    writeInfo = true;
                }
                if (writeInfo) {
                    values.put("name", new StringPrimitive(appKey.getName()));
                    values.put("description", new StringPrimitive(appKey.GetDescription()));
                    values.put("key", new StringPrimitive(appKey.GetKeyID()));
                    values.put("expirationDate", new DatetimePrimitive(appKey.GetExpirationDate()));
                    values.put("expired", new BooleanPrimitive(appKey.IsExpired()));
                    it.addRow(values);
                }
            }
        }

        return it;
    }

    // True only when the collection returned for this user has an entry under keyId; a user with
    // no key collection gets false.
    @BrilabexServiceDefinition(
            name = "DoesApplicationKeyWithKeyIdExist", description = "Returns true if the specified key id associated with this user exists",
    category = "ApplicationKeys")
    @BrilabexServiceResult(
            name = "result", description = "Result",
    baseType = "BOOLEAN")
    @BrilabexExtensionApiMethod(since = {6, 6})
    public Boolean DoesApplicationKeyWithKeyIdExist(
            @BrilabexServiceParameter(name = "keyId", description = "The Key Id", baseType = "STRING") String keyId)
            throws Exception {
        boolean result = false;
        ApplicationKeyManager appKeyMgr = ApplicationKeyManager.getInstance();
        ApplicationKeyCollection applicationKeys = appKeyMgr.getApplicationKeysForUser(this);
        if (applicationKeys != null) {
            ApplicationKey appKey = applicationKeys.get(keyId);
            if (appKey != null) {
                result = true;
            }
        }

        return Boolean.valueOf(result);
    }

    // Uses the same two-flag selection as GetApplicationKeyExpirationInfo. Every selected key is
    // tried: any Throwable from one deletion is logged and its name collected, and the loop moves
    // on to the next key. After the loop, one exception lists all the keys that failed, so keys
    // deleted earlier stay deleted; two failures give a message ending "k1 k2 ".
    @BrilabexServiceDefinition(
            name = "DeleteApplicationKeys", description = "Delete application keys associated with this user. Must specify true to at least one parameter to delete any application keys, true to both parameters if you want to delete all application keys.",
    category = "ApplicationKeys")
    @BrilabexExtensionApiMethod(since = {6, 6})
    public void DeleteApplicationKeys(
            @BrilabexServiceParameter(name = "deleteExpiredKeys", description = "Delete expired keys", baseType = "BOOLEAN") Boolean deleteExpiredKeys,
            @BrilabexServiceParameter(name = "deleteUnexpiredKeys", description = "Delete unexpired keys", baseType = "BOOLEAN") Boolean deleteUnexpiredKeys)
            throws Exception {
        EntityServices es = new EntityServices();

        ApplicationKeyManager appKeyMgr = ApplicationKeyManager.getInstance();
        ApplicationKeyCollection applicationKeys = appKeyMgr.getApplicationKeysForUser(this);
        if (applicationKeys != null) {
            List<String> names = new ArrayList();
            for (ApplicationKey appKey : applicationKeys.values()) {
                try {
                    if (appKey.IsExpired().booleanValue() && deleteExpiredKeys.booleanValue()) {
                        es.DeleteApplicationKey(appKey.getName());
                    } else if (!appKey.IsExpired().booleanValue() && deleteUnexpiredKeys.booleanValue()) {
                        es.DeleteApplicationKey(appKey.getName());
                    }
                } catch (Throwable t) {
                    if (_logger.isErrorEnabled()) {
                        String msg = "Error occurred while attempting to delete application key = " + appKey.getName()
                                + ".  msg=" + t.getMessage();
                        _logger.error(msg);
                    }
                    names.add(appKey.getName());
                }
            }

            if (names.size() != 0) {
                StringBuilder sb = new StringBuilder();
                sb.append("Could not delete the following application keys, see logs for details:  ");
                for (String name : names) {
                    sb.append(name).append(" ");
                }

                throw new Exception(sb.toString());
            }
        }
    }

    // Stamps the current time on every UserExtensions row whose value is non-empty, while rows
    // with empty values keep their time; the tables are not persisted here.
    public void setInitialUserExtensionsConfigTableUpdateTimesForNewUser() throws Exception {
        for (ValueCollection row : getConfigurationData().getConfigurationTable("UserExtensions").getRows()) {
            if ((row != null) && (StringUtilities.isNonEmpty(row.getStringValue("value")))) {
                row.SetDateTimeValue("lastUpdateTime", new DateTime());
            }
        }
    }

    // Pairs the definition with the currently cached VTQ without any permission check. Returns
    // null only when the name has no definition, and every call returns a new Property object.
    public Property internalGetProperty(String propertyName) {
        if (this._propertyDefinitions.get(propertyName) != null) {
            Property prop = new Property();
            prop.setPropertyDefinition(this._propertyDefinitions.get(propertyName));
            prop.setVTQ(getVTQ(propertyName));
            return prop;
        }
        return null;
    }

    // Walks the group tree depth-first and adds each user member to the map once by name. Member
    // groups whose reference resolves are searched recursively, while other member types and
    // groups whose reference does not resolve are skipped.
    public void loadGroupMembers(Group group, EntityReferenceTypeMap users) {
        if (group != null) {
            EntityReferenceCollection members = group.getMembers().getEntityCollection();

            for (EntityReference member : members) {
                if (member.getType() == RelationshipTypes.BrilabexRelationshipTypes.User) {
                    if (!users.contains(member.getName())) {
                        users.addMember(member);
                    }
                } else if (member.getType() == RelationshipTypes.BrilabexRelationshipTypes.Group) {
                    Group memberGroup = (Group) member.getReferenceDirect();

                    if (memberGroup != null) {
                        loadGroupMembers(memberGroup, users);
                    }
                }
            }
        }
    }

    public boolean isEnabled() {
        return this._isEnabled;
    }

    // Sessions are ended before the flag turns false, and only on disabling; enabling changes just
    // the flag.
    public void setEnabled(boolean value) {
        if (!value) {
            ApplicationContext.getInstance().terminateUserSessions(getName());
        }
        this._isEnabled = value;
    }

    // Returns the stored flag without the timeout check; isLocked first runs verifyUserLock, which
    // may unlock and persist.
    public boolean readLock() {
        return this._isLocked;
    }

    public boolean isLocked() {
        verifyUserLock();

        return this._isLocked;
    }

    public void setLocked(boolean value) {
        this._isLocked = value;
    }

    public DateTime getLockedTime() {
        return this._lockTime;
    }

    public void setLockedTime(DateTime time) {
        this._lockTime = time;
    }

    // Read from the static values cache; returns null when no entry exists, for example after
    // dispose removed it.
    public DateTime getInitialFailedLoginTime() {
        VTQ vtq = _cachedValues
                .get(getCacheIdForProperty(VALUE_CACHE_NAME, "initialFailedLoginTime"));
        if ((vtq != null) && (vtq.getValue() != null)) {
            return (DateTime) vtq.getValue().getValue();
        }
        return null;
    }

    public void setInitialFailedLoginTime(DateTime value) {
        VTQ vtq = new VTQ((IPrimitiveType) new DatetimePrimitive(value));
        _cachedValues.put(getCacheIdForProperty(VALUE_CACHE_NAME, "initialFailedLoginTime"),
                vtq);
    }

    public void removeInitialFailedLoginTime() {
        _cachedValues
                .remove(getCacheIdForProperty(VALUE_CACHE_NAME, "initialFailedLoginTime"));
    }

    public DateTime getLastConnectionTime() {
        VTQ vtq = _cachedValues.get(getCacheIdForProperty(VALUE_CACHE_NAME,
                "lastConnectionTime"));
        if ((vtq != null) && (vtq.getValue() != null)) {
            return (DateTime) vtq.getValue().getValue();
        }
        return null;
    }

    // Writes the same VTQ to the values cache and to the property cache, so the read-only
    // "lastConnection" property always matches the login bookkeeping.
    public void setLastConnectionTime(DateTime value) {
        VTQ vtq = new VTQ((IPrimitiveType) new DatetimePrimitive(value));
        _cachedValues.put(getCacheIdForProperty(VALUE_CACHE_NAME, "lastConnectionTime"),
                vtq);
        setVTQ("lastConnection", vtq);
    }

    public void removeLastConnectionTime() {
        _cachedValues.remove(getCacheIdForProperty(VALUE_CACHE_NAME, "lastConnectionTime"));
    }

    public void setFailedLoginAttempts(Integer value) {
        VTQ vtq = new VTQ((IPrimitiveType) new IntegerPrimitive((Number) value));
        _cachedValues.put(getCacheIdForProperty(VALUE_CACHE_NAME, "failedLoginAttempts"),
                vtq);
    }

    public void removeFailedLoginAttempts() {
        _cachedValues.remove(getCacheIdForProperty(VALUE_CACHE_NAME, "failedLoginAttempts"));
    }

    // Returns null, not zero, when no count is cached; initializeEntity and UnlockUser store zero.
    public Integer getFailedLoginAttempts() {
        VTQ vtq = _cachedValues.get(getCacheIdForProperty(VALUE_CACHE_NAME,
                "failedLoginAttempts"));
        if ((vtq != null) && (vtq.getValue() != null)) {
            return (Integer) vtq.getValue().getValue();
        }
        return null;
    }

    // Every property value is kept only in the shared static cache, under a key built from the
    // user name and the property name.
    private void setVTQ(String name, VTQ property) {
        _cachedProperties.put(getCacheIdForProperty(PROPERTY_CACHE_NAME, name), property);
    }

    // Removes cache entries only for the names defined now; dispose calls this to drop this user's
    // property values.
    private void clearVTQs() {
        for (PropertyDefinition propertyDefintion : getPropertyDefinitions().values()) {
            _cachedProperties.remove(getCacheIdForProperty(PROPERTY_CACHE_NAME,
                    propertyDefintion.getName()));
        }
    }

    private VTQ getVTQ(String name) {
        return _cachedProperties.get(getCacheIdForProperty(PROPERTY_CACHE_NAME, name));
    }

    // Throws rather than returning false when either the given password or the stored hash is
    // empty. A user with no hash can never pass BrilaBex authentication here.
    public boolean validatePassword(String providedPassword) throws Exception {
        if ((StringUtilities.isNullOrEmpty(providedPassword)) || (StringUtilities.isNullOrEmpty(getPasswordHash()))) {
            throw new Exception("Cannot Login Using BrilaBex Authentication With an Empty Password");
        }

        // On success the password is hashed again with the current subsystem settings and
        // persisted. computeHashedPassword returns false without writing anything when the
        // settings and hash already match, so a successful login rewrites the hash only after the
        // hash settings have changed.
        boolean validationPassed = SaltedHashUtilities.validateData(providedPassword.toCharArray(),
                getPasswordHashAlgorithm(), getPasswordHash());

        if (validationPassed) {
            computeHashedPassword(providedPassword.toCharArray(), true);
        }

        return validationPassed;
    }

    // Hashes with the subsystem's current algorithm, sizes and iteration count. It returns false
    // and changes nothing when the stored hash already uses those settings and verifies the
    // password. Otherwise it replaces all five hash fields, persists them if asked to, and returns
    // true. With persist false, as in setPlainTextPassword, the caller must persist the new fields
    // later.
    public boolean computeHashedPassword(char[] plainTextPassword, boolean persist) throws Exception {
        UserManagementSubsystem userManagmentSubsystem = (UserManagementSubsystem) SubsystemManager.getInstance()
                .getEntityDirect(UserManagementSubsystem.class.getSimpleName());
        String algorithm = userManagmentSubsystem.getHashAlgorithm();
        Integer saltSizeInBytes = userManagmentSubsystem.getHashSaltSizeInBytes();
        Integer hashSizeInBytes = userManagmentSubsystem.getHashHashSizeInBytes();
        Integer iterationCount = userManagmentSubsystem.getHashIterationCount();

        String oldPasswordHash = getPasswordHash();
        String oldPasswordHashAlgorithm = getPasswordHashAlgorithm();
        Integer oldPasswordHashSaltSizeInBytes = getPasswordHashSaltSizeInBytes();
        Integer oldPasswordHashSizeInBytes = getPasswordHashSizeInBytes();
        Integer oldPasswordHashIterationCount = getPasswordHashIterationCount();

        // Salt and hash sizes below 24 bytes are raised to 64, while the iteration count is used
        // as configured. For example, a salt size of 16 becomes 64 and a hash size of 32 stays 32.
        if (hashSizeInBytes.intValue() < 24)
            hashSizeInBytes = Integer.valueOf(64);
        if (saltSizeInBytes.intValue() < 24) {
            saltSizeInBytes = Integer.valueOf(64);
        }
        // All four settings must equal the stored ones, the stored hash must fit the expected
        // pattern, and the password must verify against it. If any condition fails, a new hash is
        // created.
        if ((algorithm.equals(oldPasswordHashAlgorithm))
                && (saltSizeInBytes.equals(oldPasswordHashSaltSizeInBytes))
                && (hashSizeInBytes.equals(oldPasswordHashSizeInBytes))
                && (iterationCount.equals(oldPasswordHashIterationCount))
                && (SaltedHashUtilities.matchesHashPattern(oldPasswordHash))
                && (SaltedHashUtilities.validateData(plainTextPassword, oldPasswordHashAlgorithm, oldPasswordHash))) {
            return false;
        }

        String newPasswordHash = SaltedHashUtilities.createHash(plainTextPassword, algorithm, saltSizeInBytes,
                hashSizeInBytes, iterationCount);
        setPasswordHash(newPasswordHash);
        setPasswordHashAlgorithm(algorithm);
        setPasswordHashSaltSizeInBytes(saltSizeInBytes);
        setPasswordHashSizeInBytes(hashSizeInBytes);
        setPasswordHashIterationCount(iterationCount);

        // If persisting fails, all five old values are restored before the exception is rethrown,
        // so the in-memory fields keep describing the hash that is still stored.
        try {
            if (persist) {
                persistPassword();
            }
            return true;
        } catch (Exception e) {
            setPasswordHash(oldPasswordHash);
            setPasswordHashAlgorithm(oldPasswordHashAlgorithm);
            setPasswordHashSaltSizeInBytes(oldPasswordHashSaltSizeInBytes);
            setPasswordHashSizeInBytes(oldPasswordHashSizeInBytes);
            setPasswordHashIterationCount(oldPasswordHashIterationCount);

            _logger.error(
                    "Failed to compute and persist new user password for user [" + getName() + "]. User password set to old state. " + e.getMessage());

            throw e;
        }
    }

    // Writes the password field and all five hash fields inside one model transaction. The lambda
    // cannot throw checked exceptions, so any failure is rethrown wrapped in a RuntimeException.
    private void persistPassword() throws Exception {
        TransactionFactory.createModelTransaction(() -> {
            try {
                IUserModelProvider userModelProvider = PlatformSubsystem.getModelProvider().getUserModelProvider();
                userModelProvider.setPassword(getID(), getPassword());
                userModelProvider.setPasswordHash(getID(), getPasswordHash());
                userModelProvider.setPasswordHashAlgorithm(getID(), getPasswordHashAlgorithm());
                userModelProvider.setPasswordHashSaltSize(getID(), getPasswordHashSaltSizeInBytes());
                userModelProvider.setPasswordHashSize(getID(), getPasswordHashSizeInBytes());
                userModelProvider.setPasswordHashIterationCount(getID(), getPasswordHashIterationCount());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    // The plain text is never kept; only the hash and its settings are.
    public String getPlainTextPassword() throws NotImplementedException {
        throw new NotImplementedException();
    }

    // Policy validation comes first, so a password that breaks the rules never reaches the hash
    // fields. The new hash is kept in memory only (persist false), and the import paths call this
    // before the entity is stored.
    public void setPlainTextPassword(char[] plainTextPassword) throws Exception {
        validateNewPassword(plainTextPassword);

        computeHashedPassword(plainTextPassword, false);
        generatePasswordChangedLog();
    }

    public String getPassword() {
        return this._password;
    }

    public void setPassword(String password) {
        this._password = password;
    }

    public String getPasswordHash() {
        return this._passwordHash;
    }

    public void setPasswordHash(String passwordHash) {
        this._passwordHash = passwordHash;
    }

    public String getPasswordHashAlgorithm() {
        return this._passwordHashAlgorithm;
    }

    public void setPasswordHashAlgorithm(String passwordHashAlgorithm) {
        this._passwordHashAlgorithm = passwordHashAlgorithm;
    }

    public Integer getPasswordHashSaltSizeInBytes() {
        return this._passwordHashSaltSizeInBytes;
    }

    public void setPasswordHashSaltSizeInBytes(Integer passwordHashSaltSizeInBytes) {
        this._passwordHashSaltSizeInBytes = passwordHashSaltSizeInBytes;
    }

    public Integer getPasswordHashSizeInBytes() {
        return this._passwordHashSizeInBytes;
    }

    public void setPasswordHashSizeInBytes(Integer passwordHashSizeInBytes) {
        this._passwordHashSizeInBytes = passwordHashSizeInBytes;
    }

    public Integer getPasswordHashIterationCount() {
        return this._passwordHashIterationCount;
    }

    public void setPasswordHashIterationCount(Integer passwordHashIterationCount) {
        this._passwordHashIterationCount = passwordHashIterationCount;
    }

    // When the subsystem allows self-bypass, a caller whose name equals this user's name passes
    // every permission check on this entity. Any other caller goes to the inherited check.
    @Override
    public void checkRunTimeAuthorization(PermissionTypes permission, String name, SecurityContext context,
            boolean allowSystemUser) throws Exception {
        if ((UserManagementSubsystem.getSubsystemInstance().isUserServiceSelfBypass())
                && (context.getName().equals(getName()))) {
            return;
        }
        super.checkRunTimeAuthorization(permission, name, context, allowSystemUser);
    }

    @com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since = {6, 6})
    public EntityReferenceCollection getGroups() {
        return UserUtilities.getGroups(new EntityReference(this));
    }

    // Membership is kept on the group; this method and deleteGroup only pass this user's reference
    // to the group.
    @com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since = {6, 6})
    public void addGroup(Group group) throws Exception {
        group.addGroupMember(new EntityReference(this));
    }

    @com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since = {6, 6})
    public void deleteGroup(Group group) throws Exception {
        group.deleteGroupMember(new EntityReference(this), ContextType.NONE);
    }

    @com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since = {6, 6})
    public ScriptFriendlyArrayList<String> getOrganizationalUnitNames() {
        EntityReferenceCollection organizationalUnits = getOrganizationalUnits();
        ScriptFriendlyArrayList<String> organizationNames = new ScriptFriendlyArrayList();
        for (EntityReference reference : organizationalUnits) {
            organizationNames.add(reference.getName());
        }
        return organizationNames;
    }

    @com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since = {6, 6})
    public ScriptFriendlyArrayList<String> getOrganizationNames() {
        EntityReferenceCollection organizations = getOrganizations();
        ScriptFriendlyArrayList<String> organizationNames = new ScriptFriendlyArrayList();
        for (EntityReference reference : organizations) {
            organizationNames.add(reference.getName());
        }
        return organizationNames;
    }

    // Both helpers split the same organizational map by relationship type: units here, whole
    // organizations in getOrganizations.
    private EntityReferenceCollection getOrganizationalUnits() {
        return getOrganizationalEntities()
                .getEntityCollection(RelationshipTypes.BrilabexRelationshipTypes.OrganizationalUnit);
    }

    private EntityReferenceCollection getOrganizations() {
        return getOrganizationalEntities()
                .getEntityCollection(RelationshipTypes.BrilabexRelationshipTypes.Organization);
    }

    public EntityReferenceTypeMap getOrganizationalEntities() {
        EntityReferenceCollection groups = getGroups();
        return getOrganizationalEntities(groups);
    }

    // For each organization, collects the units where this user is a principal and the units where
    // any of the given groups is a principal. An exception anywhere is logged, and the map
    // gathered so far is returned instead of an error.
    public EntityReferenceTypeMap getOrganizationalEntities(EntityReferenceCollection groups) {
        EntityReferenceTypeMap organizations = new EntityReferenceTypeMap();
        EntityReference me = new EntityReference(this);
        try {
            for (RootEntity entity : OrganizationManager.getInstance().getEntityCollection().values()) {
                Organization organization = (Organization) entity;
                organizations.addMembers(organization.getOrganizationalUnitsForPrincipal(me));
                for (EntityReference group : groups) {
                    organizations.addMembers(organization.getOrganizationalUnitsForPrincipal(group));
                }
            }
        } catch (Exception e) {
            LogUtilities.logInstanceError(getName(), _logger, "Unable to load organizations : " + e.getMessage());
        }
        return organizations;
    }

    @com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since = {6, 6})
    public void addOrganizationalUnit(OrganizationalUnit organization) throws Exception {
        organization.addMember(new EntityReference(this));
    }

    @com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since = {6, 6})
    public void deleteOrganizationalUnit(OrganizationalUnit organization) throws Exception {
        organization.deleteMember(new EntityReference(this));
    }

    // The caches are static and keyed by name, so leaving these entries would let a later User
    // with the same name read this user's login bookkeeping and property values.
    @Override
    public void dispose() throws Exception {
        super.dispose();
        removeInitialFailedLoginTime();
        removeFailedLoginAttempts();
        removeLastConnectionTime();
        clearVTQs();
    }

    // Adds every group member of the group to the collection and descends into those whose
    // reference resolves. A reference that does not resolve is still added; nested groups reached
    // by several paths are added once per path.
    public void loadSubgroups(Group group, EntityReferenceCollection groups) {
        EntityReferenceCollection members = group.getMembers()
                .getEntityCollection(RelationshipTypes.BrilabexRelationshipTypes.Group);
        for (EntityReference member : members) {
            Group memberGroup = (Group) member.getReferenceDirect();
            groups.add(member);

            if (memberGroup != null)
                loadSubgroups(memberGroup, groups);
        }
    }

    @Override
    @com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since = {6, 6})
    public PropertyDefinition getInstancePropertyDefinition(String name) {
        return this._propertyDefinitions.get(name);
    }

    // Same lookup as getInstancePropertyDefinition, but the read permission check comes first and
    // throws when the caller may not read the property.
    @Override
    @com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since = {9, 0})
    public PropertyDefinition getInstancePropertyDefinitionIfVisible(String name)
            throws Exception {
        checkRunTimeAuthorization(PermissionTypes.PropertyRead, name,
                com.brilabex.webservices.context.ThreadLocalContext.getSecurityContext(), true);
        return this._propertyDefinitions.get(name);
    }

    @Override
    @com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since = {6, 6})
    public PropertyDefinitionCollection getInstancePropertyDefinitions() {
        return this._propertyDefinitions;
    }

    // Read directly from the Settings table, so it reflects the last persistent write of
    // "language" rather than the cache.
    @BrilabexExtensionApiMethod(since = {7, 4})
    public String getLanguage() {
        return getConfigurationData().getPrimitive("Settings", "language").getStringValue();
    }

    // An undefined name returns null with no permission check. A defined name is checked for read
    // permission and then read through getProperty, which checks again before taking the cached
    // value.
    @Override
    @com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since = {6, 6})
    public IPrimitiveType getPropertyValue(String propertyName) throws Exception {
        PropertyDefinition propertyDefinition = getInstancePropertyDefinition(propertyName);
        if (propertyDefinition != null) {
            checkRunTimeAuthorization(PermissionTypes.PropertyRead, propertyName,
                    com.brilabex.webservices.context.ThreadLocalContext.getSecurityContext(), true);
            return internalGetPropertyValue(propertyDefinition.getName());
        }
        return null;
    }

    private IPrimitiveType internalGetPropertyValue(String propertyName)
            throws Exception {
        PropertyDefinition propertyDefinition = getInstancePropertyDefinition(propertyName);
        if (propertyDefinition == null) {
            throw new InvalidRequestException("Property Not Found: [" + propertyName + "]",
                    RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }
        return getProperty(propertyName).getValue();
    }

    // No extra privilege: the same permission checks as setPropertiesVTQ apply.
    @Override
    public void forcePropertiesVTQ(HashMap<String, VTQList> pendingWrites) throws Exception {
        setPropertiesVTQ(pendingWrites);
    }

    @Override
    @com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since = {6, 6})
    public BaseTypes getPropertyType(String propertyName) {
        PropertyDefinition propertyDefinition = getInstancePropertyDefinition(propertyName);
        if (propertyDefinition != null) {
            return propertyDefinition.getBaseType();
        }
        return BaseTypes.NOTHING;
    }

    @Override
    @com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since = {6, 6})
    public boolean hasProperty(String propertyName) {
        return getInstancePropertyDefinition(propertyName) != null;
    }

    @Override
    @com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since = {9, 0})
    public boolean hasPropertyAndIsVisible(String propertyName)
            throws Exception {
        checkRunTimeAuthorization(PermissionTypes.PropertyRead, propertyName,
                com.brilabex.webservices.context.ThreadLocalContext.getSecurityContext(), true);
        return getInstancePropertyDefinition(propertyName) != null;
    }

    // Write permission is checked for every name before any value is written, so one refused name
    // stops the whole batch with nothing changed. Then each VTQ list is applied in order, so the
    // last entry of a list ends up in the cache, and persistent properties are persisted once per
    // entry.
    @Override
    public void setPropertiesVTQ(HashMap<String, VTQList> pendingWrites) throws Exception {
        if (pendingWrites.size() > 0) {
            for (String propName : pendingWrites.keySet()) {
                checkRunTimeAuthorization(PermissionTypes.PropertyWrite, propName,
                        com.brilabex.webservices.context.ThreadLocalContext.getSecurityContext(), false);
            }
        }
        if (pendingWrites.size() > 0)
            for (String propName : pendingWrites.keySet()) {
                VTQList values = pendingWrites.get(propName);
                for (VTQ vtq : values)
                    internalSetPropertyVTQ(propName, vtq);
            }
    }

    // Checks that the property exists and is writable, converts the value to the property's base
    // type, and for a persistent property copies it into its backing table and persists. For
    // example, a STRING "42" written to an INTEGER property is converted before storage.
    private void internalSetPropertyVTQ(String propertyName, VTQ vtq) throws Exception {
        PropertyDefinition propertyDefinition = getInstancePropertyDefinition(propertyName);
        if (propertyDefinition == null) {
            throw new InvalidRequestException("Property Not Found: [" + propertyName + "]",
                    RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        if (propertyDefinition.isReadOnly()) {
            throw new Exception("Property [" + propertyName + "] is Read Only");
        }

        IPrimitiveType value = vtq.getValue();

        if (value.getBaseType() != propertyDefinition.getBaseType()) {
            value = BaseTypes.ConvertToPrimitive(value.getValue(), propertyDefinition.getBaseType());
        }

        if (propertyDefinition.isPersistent()) {
            // language is stored in Settings; every other persistent property goes into its
            // UserExtensions row with the VTQ's time. If no row has that name, only the cache is
            // updated, although the tables are still persisted.
            if (propertyDefinition.getName().equals("language")) {
                getConfigurationData().setValue("Settings", "language", value.getValue());
            } else {
                ValueCollection row = getUserExtensionTableRowByName(propertyName);
                if (row != null) {
                    row.setValue("value", value);
                    row.SetDateTimeValue("lastUpdateTime", vtq.getTime());
                }
            }
            persistConfigurationTables();
        }

        // The cache gets the converted value with the VTQ's own time and quality. A non-persistent
        // property exists only in this cache.
        setVTQ(propertyName, new VTQ(value, vtq.getTime(), vtq.getQuality()));
    }

    // Linear scan that returns the first row whose name matches, or null for a null or unknown
    // name; the row returned is the live row, not a copy.
    public ValueCollection getUserExtensionTableRowByName(String name) {
        if (name == null) {
            return null;
        }

        for (ValueCollection row : getConfigurationData().getConfigurationTable("UserExtensions").getRows()) {
            if (name.equals(row.getStringValue("name"))) {
                return row;
            }
        }

        return null;
    }

    // The not-found and read-only errors come before the permission check, so an unknown or
    // read-only name fails the same way for every caller.
    public void setPropertyVTQ(String propertyName, VTQ vtq) throws Exception {
        PropertyDefinition propertyDefinition = getInstancePropertyDefinition(propertyName);
        if (propertyDefinition == null) {
            throw new InvalidRequestException("Property Not Found: [" + propertyName + "]",
                    RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        if (propertyDefinition.isReadOnly()) {
            throw new Exception("Property [" + propertyName + "] is Read Only");
        }
        checkRunTimeAuthorization(PermissionTypes.PropertyWrite, propertyName,
                com.brilabex.webservices.context.ThreadLocalContext.getSecurityContext(), true);

        internalSetPropertyVTQ(propertyName, vtq);
    }

    // No bypass despite the name: this runs exactly the checks of setPropertyVTQ.
    public void forcePropertyVTQ(String propertyName, VTQ value) throws Exception {
        setPropertyVTQ(propertyName, value);
    }

    // One field and one row. A permission refusal from getPropertyValue is passed on to the
    // caller, not hidden.
    @Override
    public InfoTable getPropertyValueAsInfoTable(String propertyName) throws Exception {
        InfoTable it = new InfoTable();

        PropertyDefinition propertyDefinition = getInstancePropertyDefinition(propertyName);
        if (propertyDefinition == null) {
            throw new InvalidRequestException("Property [" + propertyName + "] not found in [" + getName() + "]",
                    RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        it.addField(propertyDefinition);

        ValueCollection values = new ValueCollection();
        values.put(propertyDefinition.getName(), getPropertyValue(propertyName));

        it.addRow(values);

        return it;
    }

    // Properties the caller may not read are skipped, while other request errors are rethrown. The
    // field is added before the value is read, so a skipped property still has a column, with no
    // value in the row.
    @Override
    @com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since = {6, 6})
    public InfoTable getPropertyValuesAsInfoTable() throws Exception {
        InfoTable it = new InfoTable();

        ValueCollection values = new ValueCollection();

        for (PropertyDefinition propertyDefinition : getInstancePropertyDefinitions().values()) {
            try {
                it.addField(propertyDefinition);
                values.put(propertyDefinition.getName(), getPropertyValue(propertyDefinition.getName()));
            } catch (InvalidRequestException ex) {
                if (ex.getStatusCode() != RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED) {
                    throw ex;
                }
            }
        }
        it.addRow(values);

        return it;
    }

    @Override
    public InfoTable getPropertyValueAsVTQInfoTable(String propertyName) throws Exception {
        PropertyDefinition propertyDefinition = getInstancePropertyDefinition(propertyName);
        if (propertyDefinition == null) {
            throw new InvalidRequestException("Property [" + propertyName + "] not found in [" + getName() + "]",
                    RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }
        // Reuses the multi-property builder with a single-element list, so the result has the same
        // layout as the all-properties VTQ table.
        return getPropertyValuesForSpecificProperties(Arrays.asList(new PropertyDefinition[]{propertyDefinition}));
    }

    @Override
    public InfoTable getPropertyValuesAsVTQInfoTable() throws Exception {
        return getPropertyValuesForSpecificProperties(getInstancePropertyDefinitions().values());
    }

    // Each readable property becomes an INFOTABLE field whose value is a one-row table of value,
    // property time and quality. The quality is always GOOD here, whatever the cached quality is.
    // The field is added only for a non-null value, while the value entry is added in both cases.
    // Unauthorized reads are skipped, and any other request error is rethrown.
    private InfoTable getPropertyValuesForSpecificProperties(Collection<PropertyDefinition> properties)
            throws Exception {
        InfoTable it = new InfoTable();

        ValueCollection values = new ValueCollection();
        for (PropertyDefinition propertyDefinition : properties) {
            String propertyName = propertyDefinition.getName();
            try {
                IPrimitiveType<?, ?> value = getPropertyValue(propertyName);
                DateTime time = GetPropertyTime(propertyName);
                if (value != null) {
                    it.addField(new FieldDefinition(propertyName, propertyDefinition.getDescription(),
                            BaseTypes.INFOTABLE));
                }
                values.put(propertyName,
                        new InfoTablePrimitive(
                                InfoTableInstanceFactory
                                        .createInfoTableFromVTQ(new VTQ((IPrimitiveType) value, time,
                                                QualityStatus.GOOD))));
            } catch (InvalidRequestException ex) {
                if (ex.getStatusCode() != RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED) {
                    throw ex;
                }
            }
        }
        it.addRow(values);

        return it;
    }

    // Null is refused with NOT_ACCEPTABLE. Any other value is wrapped in a new VTQ and goes
    // through the full checks in setPropertyVTQ.
    @Override
    @com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since = {6, 6})
    public void setPropertyValue(String propertyName, IPrimitiveType value) throws Exception {
        if (value != null) {
            setPropertyVTQ(propertyName, new VTQ(value));
        } else {
            throw new InvalidRequestException("Cannot assign a null value to a property",
                    RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
    }

    // Writes only to the property cache, with no definition lookup, permission check, type
    // conversion or persistence. getCurrentConfigurationData later copies such values into the
    // serialized tables.
    @Override
    public void setPropertyValueInCache(String propertyName, IPrimitiveType value) throws Exception {
        setVTQ(propertyName, new VTQ(value));
    }

    // Builds a field layout for user data from the UserExtensions shape's properties plus the same
    // five fixed names that initializeProperties defines. The shape's data shape is cloned first,
    // so adding the fields leaves the shape itself unchanged.
    public static DataShapeDefinition getUserDataShape() {
        ThingShape userExtensions = ThingShapeManager.getInstance()
                .getEntityDirect("UserExtensions");
        DataShapeDefinition userDataShape = userExtensions.propertiesToDataShape().clone();

        FieldDefinition nameProperty = new FieldDefinition("name", "Name", BaseTypes.STRING);
        userDataShape.addFieldDefinition(nameProperty);

        FieldDefinition descriptionProperty = new FieldDefinition("description", "Description", BaseTypes.STRING);
        userDataShape.addFieldDefinition(descriptionProperty);

        FieldDefinition tagsProperty = new FieldDefinition("tags", "Tags", BaseTypes.TAGS);
        userDataShape.addFieldDefinition(tagsProperty);

        FieldDefinition languageProperty = new FieldDefinition("language", "Primary language", BaseTypes.STRING);
        userDataShape.addFieldDefinition(languageProperty);

        FieldDefinition lastConnectionProperty = new FieldDefinition("lastConnection", "Last connection time",
                BaseTypes.DATETIME);
        userDataShape.addFieldDefinition(lastConnectionProperty);

        return userDataShape;
    }

    @Override
    @com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since = {6, 6})
    public RelationshipTypes.BrilabexRelationshipTypes getEntityType() {
        return RelationshipTypes.BrilabexRelationshipTypes.User;
    }

    @BrilabexServiceDefinition(name = "GetPropertyValues", description = "Get the current property values for this thing", isLocalOnly = true, category = "Properties")
    @BrilabexServiceResult(name = "result", description = "Property values", baseType = "INFOTABLE")
    @BrilabexExtensionApiMethod(since = {6, 6})
    public InfoTable GetPropertyValues() throws Exception {
        return getPropertyValuesAsInfoTable();
    }

    // Only the first row is used. Every name must be a defined property: an undefined name throws,
    // but names handled earlier in the row's iteration order have already been written. Null
    // values are skipped.
    @BrilabexServiceDefinition(
            name = "SetPropertyValues", description = "Get a subset of the current property values for this thing", isLocalOnly = true,
            category = "Properties")
    @BrilabexExtensionApiMethod(since = {6, 6})
    public void SetPropertyValues(
            @BrilabexServiceParameter(name = "values", description = "Property values", baseType = "INFOTABLE") InfoTable values)
            throws Exception {
        if ((values != null) && (values.getRowCount().intValue() > 0)) {
            ValueCollection actualValues = values.getFirstRow();

            for (String name : actualValues.keySet()) {
                if (!hasProperty(name)) {
                    throw new InvalidRequestException(
                            "Property [" + name + "] does not exist on Thing [" + getName() + "]",
                            RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
                }

                IPrimitiveType value = actualValues.getPrimitive(name);
                if (value != null)
                    setPropertyValue(name, value);
            }
        }
    }

    // The "name" column is collected into a set, so duplicate names are read once. A null table
    // gives an empty set, which yields a table with no fields and one empty row.
    @BrilabexServiceDefinition(
            name = "GetNamedPropertyValues", description = "Get a subset of the current property values for this thing", isLocalOnly = true,
            category = "Properties")
    @BrilabexServiceResult(
            name = "result", description = "Property values",
    baseType = "INFOTABLE")
    @BrilabexExtensionApiMethod(since = {6, 6})
    public InfoTable GetNamedPropertyValues(
            @BrilabexServiceParameter(
                    name = "propertyNames",
                    description = "Property names",
                    baseType = "INFOTABLE",
                    aspects = {"dataShape:EntityList"}) InfoTable propertyNames)
            throws Exception {
        HashSet<String> names = new HashSet();

        if (propertyNames != null) {
            for (ValueCollection row : propertyNames.getRows()) {
                names.add(row.getStringValue("name"));
            }
        }
        return getNamedPropertyValuesAsInfoTable(names);
    }

    @BrilabexServiceDefinition(name = "GetPropertyValuesVTQ", description = "Get the current property values for this thing as VTQ", isLocalOnly = true, category = "Properties")
    @BrilabexServiceResult(name = "result", description = "Property values", baseType = "INFOTABLE")
    @BrilabexExtensionApiMethod(since = {6, 6})
    public InfoTable GetPropertyValuesVTQ() throws Exception {
        return getPropertyValuesAsVTQInfoTable();
    }

    @BrilabexServiceDefinition(
            name = "GetNamedPropertyValuesVTQ", description = "Get the current property values for this thing as VTQ", isLocalOnly = true,
            category = "Properties")
    @BrilabexServiceResult(
            name = "result", description = "Property values",
    baseType = "INFOTABLE", aspects = {"isMultiRow: false"})
    @BrilabexExtensionApiMethod(since = {6, 6})
    public InfoTable GetNamedPropertyValuesVTQ(
            @BrilabexServiceParameter(
                    name = "propertyNames",
                    description = "Property names",
                    baseType = "INFOTABLE",
                    aspects = {"dataShape:EntityList"}) InfoTable propertyNames)
            throws Exception {
        HashSet<String> names = new HashSet();

        if (propertyNames != null) {
            for (ValueCollection row : propertyNames.getRows()) {
                names.add(row.getStringValue("name"));
            }
        }
        return getNamedPropertyValuesAsVTQInfoTable(names);
    }

    // getProperty checks read permission first and returns null only for an undefined name, which
    // is reported as NOT_FOUND.
    @BrilabexServiceDefinition(name = "GetPropertyQuality", description = "Get the quality for a specific property", isLocalOnly = true, category = "Properties")
    @BrilabexServiceResult(name = "Quality", description = "Quality value", baseType = "STRING")
    @BrilabexExtensionApiMethod(since = {6, 6})
    public String GetPropertyQuality(
            @BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName)
            throws Exception {
        Property property = getProperty(propertyName);
        if (property == null)
            throw new InvalidRequestException("Property [" + propertyName + "] not found in [" + getName() + "]",
                    RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        return property.getQuality().name();
    }

    @BrilabexServiceDefinition(name = "GetPropertyTime", description = "Get the timestamp for a specific property", isLocalOnly = true, category = "Properties")
    @BrilabexServiceResult(name = "Time", description = "Time value", baseType = "DATETIME")
    @BrilabexExtensionApiMethod(since = {6, 6})
    public DateTime GetPropertyTime(
            @BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName)
            throws Exception {
        Property property = getProperty(propertyName);
        if (property == null)
            throw new InvalidRequestException("Property [" + propertyName + "] not found in [" + getName() + "]",
                    RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        return property.getTime();
    }

    // UserExtensions is refused without regard to case ("userextensions" is also refused), because
    // its rows are kept in step with the property cache by internalSetPropertyVTQ and this service
    // would bypass that. The final modifier keeps subclasses from lifting the guard; the other
    // table services below apply the same rule.
    @Override
    @com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(
            name = "SetConfigurationTable", description = "Set an entire configuration table",
    isLocalOnly = true, category = "Configuration")
    public final void SetConfigurationTable(
            @BrilabexServiceParameter(
                    name = "tableName",
                    description = "Configuration table name",
                    baseType = "STRING") String tableName,
            @BrilabexServiceParameter(
                    name = "configurationTable",
                    description = "Configuration table content",
                    baseType = "INFOTABLE") InfoTable configurationTable,
            @BrilabexServiceParameter(
                    name = "persistent",
                    description = "Persist these changes",
                    baseType = "BOOLEAN",
                    aspects = {"defaultValue:true"}) Boolean persistent)
            throws Exception {
        if ("UserExtensions".equalsIgnoreCase(tableName)) {
            throw new Exception("Calling the SetConfigurationTable service on a User's " + "UserExtensions"
                    + " configuration table is not supported");
        }
        super.SetConfigurationTable(tableName, configurationTable, persistent);
    }

    // UserExtensions is returned as a clone, so a caller's edits cannot change the live rows
    // behind the properties; other tables are returned as the base class gives them.
    @Override
    public ConfigurationTable getConfigurationTable(String table) throws Exception {
        ConfigurationTable it = super.getConfigurationTable(table);
        if ("UserExtensions".equalsIgnoreCase(table)) {
            return it.clone();
        }
        return it;
    }

    @Override
    @com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(
            name = "SetMultiRowConfigurationTable", description = "Set an entire multi-row configuration table",
    isLocalOnly = true, category = "Configuration")
    public final void SetMultiRowConfigurationTable(
            @BrilabexServiceParameter(
                    name = "tableName",
                    description = "Configuration table name",
                    baseType = "STRING") String tableName,
            @BrilabexServiceParameter(
                    name = "configurationTable",
                    description = "Configuration table content",
                    baseType = "INFOTABLE") InfoTable configurationTable,
            @BrilabexServiceParameter(
                    name = "persistent",
                    description = "Persist these changes",
                    baseType = "BOOLEAN",
                    aspects = {"defaultValue:false"}) Boolean persistent)
            throws Exception {
        if ("UserExtensions".equalsIgnoreCase(tableName)) {
            throw new Exception("Calling the SetMultiRowConfigurationTable service on a User's" + " "
                    + "UserExtensions" + " configuration table is not supported");
        }
        super.SetMultiRowConfigurationTable(tableName, configurationTable, persistent);
    }

    @Override
    @com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(
            name = "SetConfigurationTableRows", description = "Update/add one or more rows in a multi-row configuration table",
    isLocalOnly = true, category = "Configuration")
    public final void SetConfigurationTableRows(
            @BrilabexServiceParameter(
                    name = "tableName",
                    description = "Configuration table name",
                    baseType = "STRING") String tableName,
            @BrilabexServiceParameter(
                    name = "values",
                    description = "Configuration table rows to modify",
                    baseType = "INFOTABLE") InfoTable values,
            @BrilabexServiceParameter(
                    name = "persistent",
                    description = "Persist these changes",
                    baseType = "BOOLEAN",
                    aspects = {"defaultValue:false"}) Boolean persistent)
            throws Exception {
        if ("UserExtensions".equalsIgnoreCase(tableName)) {
            throw new Exception("Calling the SetConfigurationTableRows service on a User's" + " "
                    + "UserExtensions" + " configuration table is not supported");
        }
        super.SetConfigurationTableRows(tableName, values, persistent);
    }

    @Override
    @com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(
            name = "DeleteConfigurationTable", description = "Delete an entire configuration table",
    isLocalOnly = true, category = "Configuration")
    public final void DeleteConfigurationTable(
            @BrilabexServiceParameter(
                    name = "tableName",
                    description = "Configuration table name",
                    baseType = "STRING") String tableName,
            @BrilabexServiceParameter(
                    name = "persistent",
                    description = "Persist these changes",
                    baseType = "BOOLEAN",
                    aspects = {"defaultValue:false"}) Boolean persistent)
            throws Exception {
        if ("UserExtensions".equalsIgnoreCase(tableName)) {
            throw new Exception("Calling the DeleteConfigurationTable service on a User's" + " "
                    + "UserExtensions" + " configuration table is not supported");
        }
        super.DeleteConfigurationTable(tableName, persistent);
    }

    @Override
    @BrilabexServiceDefinition(
            name = "DeleteConfigurationTableRows", description = "Delete one or more rows from a multi-row configuration table",
    isLocalOnly = true, category = "Configuration")
    @BrilabexExtensionApiMethod(since = {6, 6})
    public final void DeleteConfigurationTableRows(
            @BrilabexServiceParameter(
                    name = "tableName",
                    description = "Configuration table name",
                    baseType = "STRING") String tableName,
            @BrilabexServiceParameter(
                    name = "values",
                    description = "Configuration table rows to modify",
                    baseType = "INFOTABLE") InfoTable values,
            @BrilabexServiceParameter(
                    name = "persistent",
                    description = "Persist these changes",
                    baseType = "BOOLEAN",
                    aspects = {"defaultValue:false"}) Boolean persistent)
            throws Exception {
        if ("UserExtensions".equalsIgnoreCase(tableName)) {
            throw new Exception("Calling the DeleteConfigurationTableRows service on a User's" + " "
                    + "UserExtensions" + " configuration table is not supported");
        }
        super.DeleteConfigurationTableRows(tableName, values, persistent);
    }

    @Override
    @BrilabexServiceDefinition(
            name = "DeleteAllConfigurationTableRows", description = "Delete all rows from a multi-row configuration table",
    isLocalOnly = true, category = "Configuration")
    @BrilabexExtensionApiMethod(since = {6, 6})
    public final void DeleteAllConfigurationTableRows(
            @BrilabexServiceParameter(
                    name = "tableName",
                    description = "Configuration table name",
                    baseType = "STRING") String tableName,
            @BrilabexServiceParameter(
                    name = "persistent",
                    description = "Persist these changes",
                    baseType = "BOOLEAN",
                    aspects = {"defaultValue:false"}) Boolean persistent)
            throws Exception {
        if ("UserExtensions".equalsIgnoreCase(tableName)) {
            throw new Exception("Calling the DeleteAllConfigurationTableRows service on a User's" + " "
                    + "UserExtensions" + " configuration table is not supported");
        }
        super.DeleteAllConfigurationTableRows(tableName, persistent);
    }

    // Read permission is checked before the lookup, so a caller without access gets an exception
    // even for a name that does not exist.
    public Property getProperty(String propertyName) throws Exception {
        checkRunTimeAuthorization(PermissionTypes.PropertyRead, propertyName,
                com.brilabex.webservices.context.ThreadLocalContext.getSecurityContext(), true);
        return internalGetProperty(propertyName);
    }

    // An undefined name is reported as NOT_FOUND and rethrown, and an unauthorized name is
    // skipped. Values are cloned into the result so the caller cannot change cached values.
    public InfoTable getNamedPropertyValuesAsInfoTable(HashSet<String> names) throws Exception {
        InfoTable it = new InfoTable();

        ValueCollection values = new ValueCollection();
        for (String propertyName : names) {
            try {
                Property prop = getProperty(propertyName);
                if (prop == null) {
                    throw new InvalidRequestException("Property [" + propertyName + "] not found in [" + getName() + "]",
                            RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
                }
                it.addField(prop.getPropertyDefinition());
                values.put(propertyName, prop.getValue().clone());
            } catch (InvalidRequestException ex) {
                if (ex.getStatusCode() != RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED) {
                    throw ex;
                }
            }
        }
        it.addRow(values);

        return it;
    }

    // The cached Property is turned into a table with its stored time and quality, unlike the
    // all-properties VTQ builder, which always reports GOOD. Permission here is checked with
    // allowSystemUser false.
    public InfoTable getNamedPropertyValuesAsVTQInfoTable(HashSet<String> names) throws Exception {
        InfoTable it = new InfoTable();
        ValueCollection values = new ValueCollection();
        for (String propertyName : names) {
            try {
                Property prop = internalGetProperty(propertyName);
                checkRunTimeAuthorization(PermissionTypes.PropertyRead, propertyName,
                        com.brilabex.webservices.context.ThreadLocalContext.getSecurityContext(), false);
                it.addField(new FieldDefinition(propertyName, prop.getPropertyDefinition().getDescription(),
                        BaseTypes.INFOTABLE));
                values.put(propertyName, new InfoTablePrimitive(InfoTableInstanceFactory.createInfoTableFromVTQ(prop)));
            } catch (InvalidRequestException ex) {
                if (ex.getStatusCode() != RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED) {
                    throw ex;
                }
            }
        }
        it.addRow(values);

        return it;
    }

    // Works on a clone of the configuration tables and refreshes every UserExtensions row from the
    // property cache, which can be newer than the table after cache-only writes. A row whose
    // property cannot be read keeps its stored value and time, because every exception is ignored.
    private ConfigurationTableCollection getCurrentConfigurationData() {
        ConfigurationTableCollection config = getConfigurationData().clone();
        ConfigurationTable userExtensionTable = config.getConfigurationTable("UserExtensions");
        if ((userExtensionTable != null) && (!userExtensionTable.isEmpty())) {
            for (ValueCollection row : userExtensionTable.getRows()) {
                try {
                    Property property = getProperty(row.getStringValue("name"));
                    row.setValue("value", property.getValue());
                    row.SetDateTimeValue("lastUpdateTime", property.getTime());
                } catch (Exception ignored) {
                }
            }
        }
        return config;
    }

    // Acts only when the stored flag is set and the lock time is not epoch 0, and a configured
    // limit of 0 disables auto-unlock. Elapsed time is counted in whole minutes and must exceed
    // the limit: with a 30-minute limit and a lock at 10:00, the user is still locked at 10:30:59
    // and is unlocked at 10:31. A failed unlock is logged, not thrown.
    private void verifyUserLock() {
        if ((readLock()) && (getLockedTime().compareTo(new DateTime(0L)) != 0)) {
            Integer maxLockedMinutes = UserManagementSubsystem.getSubsystemInstance().getLoginLockedMinutes();

            if (maxLockedMinutes.intValue() != 0) {
                Minutes timeSinceLockout = Minutes.minutesBetween(getLockedTime(), DateTime.now());

                if (timeSinceLockout.getMinutes() > maxLockedMinutes.intValue()) {
                    try {
                        _securityLogger.warn(
                                "User: " + getName() + " was UNLOCKED after timeout of " + maxLockedMinutes + " Minutes");
                        UnlockUser();
                    } catch (Exception e) {
                        _logger.error("Unlock User Failed", e);
                    }
                }
            }
        }
    }

    // Turns an older stored password into a salted hash, and does nothing when neither case
    // applies. In one case the password field is empty and Settings holds plain text: it is
    // hashed, and the Settings column is cleared. In the other, the password field holds Base64
    // text: it is decrypted and hashed. With persist true, persistPassword also writes the now
    // empty password field.
    public void migratePassword(boolean persist) throws Exception {
        String plainTextPropertyPassword = (String) getConfigurationData().getValue("Settings", "password");
        String encryptedPassword = getPassword();
        try {
            if ((StringUtilities.isNullOrEmpty(encryptedPassword))
                    && (StringUtilities.isNonEmpty(plainTextPropertyPassword))) {
                setPassword("");
                computeHashedPassword(plainTextPropertyPassword.toCharArray(), persist);
                getConfigurationData().setValue("Settings", "password", "");
                if (persist) {
                    persistConfigurationTables();
                }

            } else if ((StringUtilities.isNonEmpty(encryptedPassword))
                    && (Base64Encoder.matchesBase64Pattern(encryptedPassword))) {
                String oldPassword = SecureInternal.decrypt(encryptedPassword);
                setPassword("");
                computeHashedPassword(oldPassword.toCharArray(), persist);
            }
        } catch (Exception e) {
            _logger.error("Failed to migrate password for user [" + getName()
                    + "]. Password may be corrupt which will result in login failures for this user");
            setPassword(encryptedPassword);
            throw e;
        }
    }

    // Changes the object in place and returns it: the boolean under "Media" in the chosen
    // sub-object moves to "MediaEntities". For example, {"collections":{"Media":true}} becomes
    // {"collections":{"MediaEntities":true}}. A null or empty object, a blank key or a key whose
    // value is not an object is refused with an exception.
    private JSONObject changeMediaToMediaEntities(JSONObject jsonValue, String collectionKey) throws Exception {
        ArgumentValidator.validateNotNull(jsonValue, "expecting a non null json object as argument");
        ArgumentValidator.validateNotBlank(collectionKey, "expecting non empty or non null string as argument");

        if (jsonValue.length() == 0) {
            throw new IllegalArgumentException("expecting a non empty json object");
        }

        JSONObject collections = jsonValue.optJSONObject(collectionKey);

        ArgumentValidator.validateNotNull(collections, "the value corresponding to collectionKey is not a json object");

        String toBeReplaced = "Media";
        String replaceWith = "MediaEntities";

        if (collections.has(toBeReplaced)) {
            collections.put(replaceWith, collections.getBoolean(toBeReplaced));
        }

        collections.remove(toBeReplaced);

        return jsonValue;
    }

    // Rewrites the stored "profileConfiguration" value, whose content is nested under the same
    // key, into a new map-based form. Arrays of enabled collection and top-menu names become keys
    // set to true in the disabled template. For example, collections ["Media","Things"] become
    // {"MediaEntities":true,"Things":true} on top of the template's entries. The result is stored
    // only if at least one part was migrated.
    public void migrateProfileConfiguration(boolean persist) throws Exception {
        JSONObject persistedProfile = getExtendedProperties().get("profileConfiguration");
        if ((persistedProfile == null) || (persistedProfile.length() == 0)) {
            _logger.info(
                    "Skip the migration; the persisted user profile configuration is either null or empty for user " + getName());
            return;
        }

        String name = "profileConfiguration";
        try {
            JSONObject profileBeforeMigration = persistedProfile.getJSONObject(name);
            JSONObject defaultProfileValue = Migrator_840To840.getDisabledProfileTemplateForMigration()
                    .getJSONObject(name);

            boolean collectionsMigrated = false;
            String collectionKey = "collections";
            if (profileBeforeMigration.has(collectionKey)) {
                if ((profileBeforeMigration.get(collectionKey) instanceof JSONArray)) {
                    _logger.debug("Try to get collections before migration as JSONArray.");
                    JSONArray featuresBefore = profileBeforeMigration.getJSONArray(collectionKey);
                    for (int i = 0; i < featuresBefore.length(); i++) {
                        defaultProfileValue.getJSONObject(collectionKey)
                                .put(featuresBefore.getString(i), Boolean.TRUE);
                    }

                    defaultProfileValue = changeMediaToMediaEntities(defaultProfileValue, collectionKey);
                } else if ((profileBeforeMigration.get(collectionKey) instanceof JSONObject)) {
                    defaultProfileValue = changeMediaToMediaEntities(profileBeforeMigration, collectionKey);
                }
                collectionsMigrated = true;
            }
            boolean menusMigrated = false;
            String menuKey = "topMenus";
            if ((profileBeforeMigration.has(menuKey)) && ((profileBeforeMigration.get(menuKey) instanceof JSONArray))) {
                _logger.debug("Try to get topMenus before migration as JSONArray.");
                JSONArray topMenusBefore = profileBeforeMigration.getJSONArray(menuKey);
                for (int i = 0; i < topMenusBefore.length(); i++) {
                    String key = topMenusBefore.getString(i);
                    defaultProfileValue.getJSONObject(menuKey).put(key, Boolean.TRUE);
                }
                menusMigrated = true;
            }
            if ((collectionsMigrated) || (menusMigrated)) {
                JSONObject migratedProfile = new JSONObject();
                migratedProfile.put(name, defaultProfileValue);

                // With persist true the result goes through SetPersistentValue, so both the model
                // store and the map are updated; otherwise only the in-memory map changes.
                if (persist) {
                    SetPersistentValue(name, migratedProfile);
                } else {
                    getExtendedProperties().put(name, migratedProfile);
                }
                _logger.debug("User profile configuration migration is successful for user " + getName());
            }
        } catch (Exception e) {
            _logger.error("Failed to migrate user profile configuration for user [" + getName()
                    + "]. Either the user profile configuration has already migrated or other JSON failure.");
            throw e;
        }
    }

    // Serializes the cache-refreshed, permission-filtered clone rather than the live tables, so
    // cache-only values appear and rows the caller may not read do not.
    @Override
    protected final void writeConfigurationDataToJSON(JSONObject jsonObject,
            SerializationOptions options) throws Exception {

        ArgumentValidator.validateNotNull(jsonObject, "Argument [jsonObject] can not be null.");
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

        ConfigurationTableCollection configurationDataCopy = getScrubbedConfigurationDataClone();
        JSONObject jsonTables = configurationDataCopy.toJSON(options);

        jsonObject.put("configurationTables", jsonTables);
    }

    // Starts from the refreshed clone and removes each UserExtensions row whose property the
    // thread's caller may not read. Because every change is made on the clone, the live tables
    // keep all their rows.
    private final ConfigurationTableCollection getScrubbedConfigurationDataClone() {
        ConfigurationTableCollection configDataClone = getCurrentConfigurationData();
        ConfigurationTable userExtensionConfigTable = configDataClone.getConfigurationTable("UserExtensions");
        if (userExtensionConfigTable != null) {
            Iterator<ValueCollection> rows = userExtensionConfigTable.getRows().iterator();
            ValueCollection updatedRow = null;

            SecurityContext context = com.brilabex.webservices.context.ThreadLocalContext.getSecurityContext();

            while (rows.hasNext()) {
                updatedRow = rows.next();
                String rowName = updatedRow.getStringValue("name");

                try {
                    checkRunTimeAuthorization(PermissionTypes.PropertyRead, rowName, context, false);
                } catch (Exception consume) {
                    _logger.debug("User does not have permission to read " + rowName
                            + " on another User. Hiding property value from User for this read request");
                    rows.remove();
                }
            }

            configDataClone.put("UserExtensions", userExtensionConfigTable);
        }
        return configDataClone;
    }

    // Uses the same refreshed and filtered clone as the JSON writer, appended under the
    // ConfigurationTables element name.
    @Override
    protected final void writeConfigurationDataToXML(Element element,
            SerializationOptions options) throws Exception {

        ArgumentValidator.validateNotNull(element, "Argument [element] can not be null.");
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

        ConfigurationTableCollection configurationDataCopy = getScrubbedConfigurationDataClone();
        Document document = element.getOwnerDocument();

        Element configurationTableElement = configurationDataCopy.toXML(document,
                RelationshipTypes.BrilabexRelationshipTypes.ConfigurationTables.name(), options);

        element.appendChild(configurationTableElement);
    }

    // Errors are returned as an exceptionally completed future, not thrown. A non-empty
    // plainTextPassword attribute is checked against the policy and hashed. Without one, an
    // existing user with the same trimmed name and options that filter hash info keep that user's
    // hash fields, and supplied values are ignored with a warning. Otherwise the attributes are
    // used as given, and DOM returns "" for a missing attribute.
    public static CompletableFuture<User> fromXML(Element element, SerializationOptions options) {

        try {
            User entity = new User();
            entity.readRootEntityFromXML(element, options);
            entity.setMobileMashup(element.getAttribute("mobileMashup"));

            char[] plainTextPassword = element.getAttribute("plainTextPassword").toCharArray();

            if (!StringUtilities.isNullOrEmpty(plainTextPassword)) {
                entity.setPlainTextPassword(plainTextPassword);
            } else {
                User user = UserUtilities.findUserDirect(element.getAttribute("name").trim());

                if ((user == null) || (!options.isFilterPasswordHashInfo())) {
                    entity.setPassword(element.getAttribute("password"));

                    entity.setPasswordHash(element.getAttribute("passwordHash"));
                    entity.setPasswordHashAlgorithm(element.getAttribute("passwordHashAlgorithm"));

                    String passwordHashSaltSizeInBytes = element.getAttribute("passwordHashSaltSizeInBytes");
                    // The size and count attributes are applied only when they are non-empty and
                    // numeric, so text such as "abc" leaves the field's default of 0.
                    if ((!StringUtilities.isNullOrEmpty(passwordHashSaltSizeInBytes))
                            && (StringUtilities.isNumber(passwordHashSaltSizeInBytes))) {
                        entity.setPasswordHashSaltSizeInBytes(new Integer(passwordHashSaltSizeInBytes));
                    }

                    String passwordHashSizeInBytes = element.getAttribute("passwordHashSizeInBytes");
                    if ((!StringUtilities.isNullOrEmpty(passwordHashSizeInBytes))
                            && (StringUtilities.isNumber(passwordHashSizeInBytes))) {
                        entity.setPasswordHashSizeInBytes(new Integer(passwordHashSizeInBytes));
                    }

                    String passwordHashIterationCount = element.getAttribute("passwordHashIterationCount");
                    if ((!StringUtilities.isNullOrEmpty(passwordHashIterationCount))
                            && (StringUtilities.isNumber(passwordHashIterationCount))) {
                        entity.setPasswordHashIterationCount(new Integer(passwordHashIterationCount));
                    }
                } else {
                    if (element.hasAttribute("passwordHash")
                            || element.hasAttribute("passwordHashAlgorithm")
                            || element.hasAttribute("passwordHashSaltSizeInBytes")
                            || element.hasAttribute("passwordHashSizeInBytes")
                            || element.hasAttribute("passwordHashIterationCount")) {
                        _securityLogger.warn(
                                "An attempt was made to modify the password hash fields of the user [{}] - Ignoring them.",
                                element.getAttribute("name"));
                    }
                    entity.setPasswordHash(user.getPasswordHash());
                    entity.setPasswordHashAlgorithm(user.getPasswordHashAlgorithm());
                    entity.setPasswordHashSaltSizeInBytes(user.getPasswordHashSaltSizeInBytes());
                    entity.setPasswordHashSizeInBytes(user.getPasswordHashSizeInBytes());
                    entity.setPasswordHashIterationCount(user.getPasswordHashIterationCount());
                }
            }

            entity.setScimId(element.getAttribute("scimId"));
            entity.setScimExternalId(element.getAttribute("scimExternalId"));

            // Missing or unreadable values fall back to enabled, unlocked and a lock time of epoch
            // 0.
            try {
                entity.setEnabled(StringUtilities.parseBoolean(element.getAttribute("enabled")));
            } catch (Exception eParse) {
                entity.setEnabled(true);
            }

            try {
                entity.setLocked(StringUtilities.parseBoolean(element.getAttribute("locked")));
            } catch (Exception eParse) {
                entity.setLocked(false);
            }

            try {
                entity.setLockedTime(DateTime.parse(element.getAttribute("lockedTime")));
            } catch (Exception eParse) {
                entity.setLockedTime(new DateTime(0L));
            }

            Element elementPersistentProperties = XMLUtilities.getChildElementByTagName(element, "PersistentValues");
            if (elementPersistentProperties != null) {
                ArrayList<Element> elements = XMLUtilities.getChildElementsByTagName(elementPersistentProperties,
                        "PersistentValue");
                for (Element elementPersistentProperty : elements) {
                    String name = elementPersistentProperty.getAttribute("name");
                    String content = XMLUtilities.getNodeValue(elementPersistentProperty);
                    // A persistent value whose CDATA text is not valid JSON is skipped silently,
                    // and the rest are still loaded.
                    try {
                        JSONObject jsonContent = JSONUtilities.readJSON(content);
                        entity.getExtendedProperties().put(name, jsonContent);
                    } catch (Exception ignored) {
                    }
                }
            }
            return CompletableFuture.completedFuture(entity);
        } catch (Exception e) {
            return SerializationUtilities.createExceptionalFuture(e);
        }
    }

    // Sets the sorted flag before iterating, so exported XML lists persistent values by name in
    // sorted order, and later iterations on this object stay sorted. Each value is written as the
    // CDATA text of its JSON.
    protected Element getPersistentPropertiesElement(Document doc) throws JSONException {
        Element elementPersistentProperties = doc.createElement("PersistentValues");

        setSortedKeySet(true);

        Iterator<String> iterator = persistentPropertiesIterator();

        while (iterator.hasNext()) {
            String propName = iterator.next();
            Element elementPersistentProperty = doc.createElement("PersistentValue");
            elementPersistentProperty.setAttribute("name", propName);
            CDATASection content = doc
                    .createCDATASection(getExtendedProperties().get(propName).toString());
            elementPersistentProperty.appendChild(content);
            elementPersistentProperties.appendChild(elementPersistentProperty);
        }
        return elementPersistentProperties;
    }

    // Mirrors fromXML with JSON defaults: enabled true, locked false, lock time epoch 0, and "" or
    // 0 for missing text and numbers. One difference: here a persistent value that is not a JSON
    // object makes getJSONObject throw, so the whole import fails instead of skipping that entry.
    public static CompletableFuture<User> fromJSON(JSONObject jsonObject, SerializationOptions options) {
        try {
            User entity = new User();
            entity.readRootEntityFromJSON(jsonObject, options);
            entity.setEnabled(jsonObject.optBoolean("enabled", true));
            entity.setLocked(jsonObject.optBoolean("locked", false));
            entity.setLockedTime(DateTime.parse(jsonObject.optString("lockedTime", new DateTime(0L).toString())));
            entity.setMobileMashup(jsonObject.optString("mobileMashup", ""));

            char[] plainTextPassword = jsonObject.optString("plainTextPassword", "").toCharArray();
            if (!StringUtilities.isNullOrEmpty(plainTextPassword)) {
                entity.setPlainTextPassword(plainTextPassword);
            } else {
                User user = UserUtilities.findUserDirect(jsonObject.optString("name").trim());

                if ((user == null) || (!options.isFilterPasswordHashInfo())) {
                    entity.setPassword(jsonObject.optString("password", ""));

                    entity.setPasswordHash(jsonObject.optString("passwordHash", ""));
                    entity.setPasswordHashAlgorithm(jsonObject.optString("passwordHashAlgorithm", ""));
                    entity.setPasswordHashSaltSizeInBytes(jsonObject.optInt("passwordHashSaltSizeInBytes", 0));
                    entity.setPasswordHashSizeInBytes(jsonObject.optInt("passwordHashSizeInBytes", 0));
                    entity.setPasswordHashIterationCount(jsonObject.optInt("passwordHashIterationCount", 0));
                } else {
                    if (jsonObject.has("passwordHash")
                            || jsonObject.has("passwordHashAlgorithm")
                            || jsonObject.has("passwordHashSaltSizeInBytes")
                            || jsonObject.has("passwordHashSizeInBytes")
                            || jsonObject.has("passwordHashIterationCount")) {
                        _securityLogger.warn(
                                "An attempt was made to modify the password hash fields of the user [{}] - Ignoring them.",
                                jsonObject.optString("name"));
                    }
                    entity.setPasswordHash(user.getPasswordHash());
                    entity.setPasswordHashAlgorithm(user.getPasswordHashAlgorithm());
                    entity.setPasswordHashSaltSizeInBytes(user.getPasswordHashSaltSizeInBytes());
                    entity.setPasswordHashSizeInBytes(user.getPasswordHashSizeInBytes());
                    entity.setPasswordHashIterationCount(user.getPasswordHashIterationCount());
                }
            }

            entity.setScimId(jsonObject.optString("scimId", ""));
            entity.setScimExternalId(jsonObject.optString("scimExternalId", ""));

            JSONObject jsonPersistentProperties = jsonObject.optJSONObject("PersistentValues");
            if (jsonPersistentProperties != null) {
                Iterator<String> iProperties = jsonPersistentProperties.keys();
                while (iProperties.hasNext()) {
                    String propName = iProperties.next();
                    entity.getExtendedProperties().put(propName,
                            jsonPersistentProperties.getJSONObject(propName));
                }
            }
            return CompletableFuture.completedFuture(entity);
        } catch (Exception e) {
            return SerializationUtilities.createExceptionalFuture(e);
        }
    }

    // Booleans and hash sizes are written as strings, such as "true" and "64". The hash fields are
    // left out when the options filter hash info or strip secrets, and the password field is never
    // written. isLocked runs verifyUserLock, so serializing a user whose lock has expired unlocks
    // and persists it.
    @Override
    public final CompletableFuture<JSONObject> toJSON(SerializationOptions options) {
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

        try {
            JSONObject jsonObject = JSONUtilities.createJSON();

            writeRootEntityToJSON(jsonObject, options);

            jsonObject.put("enabled", Boolean.toString(isEnabled()));
            jsonObject.put("locked", Boolean.toString(isLocked()));
            jsonObject.put("lockedTime", String.valueOf(getLockedTime()));
            jsonObject.put("mobileMashup", getMobileMashup());
            if ((!options.isFilterPasswordHashInfo()) && (!options.mustStripSecrets())) {
                jsonObject.put("passwordHash", getPasswordHash());
                jsonObject.put("passwordHashAlgorithm", getPasswordHashAlgorithm());
                jsonObject.put("passwordHashSaltSizeInBytes", String.valueOf(getPasswordHashSaltSizeInBytes()));
                jsonObject.put("passwordHashSizeInBytes", String.valueOf(getPasswordHashSizeInBytes()));
                jsonObject.put("passwordHashIterationCount", String.valueOf(getPasswordHashIterationCount()));
            }
            jsonObject.put("scimId", getScimId());
            jsonObject.put("scimExternalId", getScimExternalId());
            JSONObject jsonPersistentProperties = JSONUtilities.createJSON();
            for (String propName : getExtendedProperties().keySet()) {
                jsonPersistentProperties.put(propName, getExtendedProperties().get(propName));
            }
            jsonObject.put("PersistentValues", jsonPersistentProperties);

            if (options.isExport()) {
                writeConfigurationChangesToJSON(jsonObject);
            }
            return CompletableFuture.completedFuture(jsonObject);
        } catch (Exception e) {
            return SerializationUtilities.createExceptionalFuture(e);
        }
    }

    // Writes the same attributes as toJSON, and the lock time uses DateTime's text form, which
    // fromXML reads back with DateTime.parse.
    @Override
    public final CompletableFuture<Element> toXML(Document doc, String name, SerializationOptions options) {
        ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
        ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

        try {
            Element element = doc.createElement(name);
            writeRootEntityToXML(element, options);

            element.setAttribute("enabled", Boolean.toString(isEnabled()));
            element.setAttribute("locked", Boolean.toString(isLocked()));
            element.setAttribute("lockedTime", String.valueOf(getLockedTime()));
            element.setAttribute("mobileMashup", getMobileMashup());
            if ((!options.isFilterPasswordHashInfo())
                    && (!options.mustStripSecrets())) {
                element.setAttribute("passwordHash", getPasswordHash());
                element.setAttribute("passwordHashAlgorithm", getPasswordHashAlgorithm());
                element.setAttribute("passwordHashSaltSizeInBytes", String.valueOf(getPasswordHashSaltSizeInBytes()));
                element.setAttribute("passwordHashSizeInBytes", String.valueOf(getPasswordHashSizeInBytes()));
                element.setAttribute("passwordHashIterationCount", String.valueOf(getPasswordHashIterationCount()));
            }
            element.setAttribute("scimId", getScimId());
            element.setAttribute("scimExternalId", getScimExternalId());

            Element elementPersistentProperties = getPersistentPropertiesElement(doc);
            element.appendChild(elementPersistentProperties);

            if (options.isExport()) {
                writeConfigurationChangesToXML(element);
            }
            return CompletableFuture.completedFuture(element);
        } catch (Exception e) {
            return SerializationUtilities.createExceptionalFuture(e);
        }
    }

    // Adds user-specific differences to the inherited ones, including all five hash fields.
    // Persistent values are compared per name: a name on both sides gets a JSON comparison, one
    // only here is a REMOVE, and one only on the other side is an ADD. For example, {a,b} against
    // {b,c} gives REMOVE a, a comparison of b, and ADD c, all grouped under one CHANGE named after
    // the user.
    @Override
    public DifferenceCollection getDifferences(IDiffableObject other) {
        DifferenceCollection difference = super.getDifferences(other);

        if ((other instanceof User)) {
            User otherUser = (User) other;

            difference.checkDifference(Boolean.valueOf(isEnabled()), Boolean.valueOf(otherUser.isEnabled()), "enabled",
                    this);
            difference.checkDifference(Boolean.valueOf(isLocked()), Boolean.valueOf(otherUser.isLocked()), "locked", this);
            difference.checkDateDifference(getLockedTime(), otherUser.getLockedTime(), "lockedTime", this);
            difference.checkStringDifference(getMobileMashup(), otherUser.getMobileMashup(), "mobileMashup",
                    this);

            difference.checkDifference(getPasswordHash(), otherUser.getPasswordHash(), "passwordHash", this);
            difference.checkDifference(getPasswordHashAlgorithm(), otherUser.getPasswordHashAlgorithm(),
                    "passwordHashAlgorithm", this);
            difference.checkDifference(getPasswordHashSaltSizeInBytes(), otherUser.getPasswordHashSaltSizeInBytes(),
                    "passwordHashSaltSizeInBytes", this);
            difference.checkDifference(getPasswordHashSizeInBytes(), otherUser.getPasswordHashSizeInBytes(),
                    "passwordHashSizeInBytes", this);
            difference.checkDifference(getPasswordHashIterationCount(), otherUser.getPasswordHashIterationCount(),
                    "passwordHashIterationCount", this);

            difference.checkStringDifference(getScimId(), otherUser.getScimId(), "scimId",
                    this);
            difference.checkStringDifference(getScimExternalId(), otherUser.getScimExternalId(),
                    "scimExternalId", this);

            DifferenceCollection persistentPropertyDiff = new DifferenceCollection();

            for (Map.Entry<String, JSONObject> entry : getExtendedProperties().entrySet()) {
                JSONObject thisObject = entry.getValue();
                JSONObject otherObject = otherUser.getExtendedProperties().get(entry.getKey());
                if (thisObject != null) {
                    if (otherObject != null) {
                        try {
                            persistentPropertyDiff.checkJSONObjectDifference(thisObject, otherObject,
                                    "PersistentValues", entry.getKey(), JSONObject.class.getSimpleName());
                        } catch (Exception e) {
                            _logger.warn("Error parsing persistent property collection during difference operation",
                                    e.getMessage());
                        }
                    } else {
                        persistentPropertyDiff.add(new Difference(Difference.DiffType.REMOVE,
                                JSONObject.class.getSimpleName(),
                                new NamedDifferenceObject(entry.getKey(), JSONObject.class.getSimpleName(), thisObject)));
                    }
                } else if (otherObject != null) {
                    persistentPropertyDiff.add(new Difference(Difference.DiffType.ADD,
                            JSONObject.class.getSimpleName(),
                            new NamedDifferenceObject(entry.getKey(), JSONObject.class.getSimpleName(), otherObject)));
                }
            }

            // The first loop sees only this user's names, so names present only on the other user
            // are found by this second pass.
            for (Map.Entry<String, JSONObject> otherEntry : otherUser.getExtendedProperties().entrySet()) {
                JSONObject thisObject = getExtendedProperties().get(otherEntry.getKey());
                if (thisObject == null) {
                    persistentPropertyDiff.add(
                            new Difference(Difference.DiffType.ADD, JSONObject.class.getSimpleName(), new NamedDifferenceObject(
                                    otherEntry.getKey(), JSONObject.class.getSimpleName(), otherEntry.getValue())));
                }
            }

            if (persistentPropertyDiff.size() > 0) {
                persistentPropertyDiff.setName(getName());
                persistentPropertyDiff.setDescription("PersistentValues");
                difference.add(new Difference(Difference.DiffType.CHANGE, getClass().getSimpleName(),
                        persistentPropertyDiff));
            }
        }

        return difference;
    }

    // Without the sorted flag, names come in the map's own order. With it, they come from a sorted
    // copy, so removing through the returned iterator does not change the map.
    public Iterator<String> persistentPropertiesIterator() {
        if (!isSortedKeySet()) {
            return getExtendedProperties().keySet().iterator();
        }

        TreeSet<String> sortedKeys = new TreeSet(getExtendedProperties().keySet());
        return sortedKeys.iterator();
    }

    public void setSortedKeySet(boolean sortKeys) throws JSONException {
        this.sortedKeySet = sortKeys;
    }

    protected boolean isSortedKeySet() {
        return this.sortedKeySet;
    }

    // Logged at trace level, naming the user and the caller returned by
    // UserUtilities.getCurrentUser.
    private void generatePasswordChangedLog() throws Exception {
        _securityLogger.trace("The user password for [{}] was set by [{}]", getName(), UserUtilities.getCurrentUser());
    }

    // Cache key for one user's value. For a user "u1" and the value "lastConnectionTime", the key
    // is "com.brilabex.security.users.User_values_u1_lastConnectionTime". The caches are static
    // and shared by all User instances, so entries are tied to the user name, not to the object.
    private String getCacheIdForProperty(String cacheName, String propertyName) {
        return cacheName + "_" + getName() + "_" + propertyName;
    }

    // Adds user-specific dependencies through the helper after the inherited scan.
    @Override
    public void scanDependencies(EntityDependencyContext entityDependencyContext) throws Exception {
        super.scanDependencies(entityDependencyContext);
        EntityDependencyHelper.scanUser(this, entityDependencyContext);
    }

    // Copies by round-tripping through toJSON and fromJSON with empty options, so the copy holds
    // only what those two methods carry. Its password field is "" in every branch of fromJSON. The
    // InterruptedException and ExecutionException that get() declares are rethrown wrapped in a
    // RuntimeException.
    @Override
    public User clone() {
        try {
            SerializationOptions serializationOptions = new SerializationOptions(new SerializationOption[0]);
            JSONObject userJSONObject = toJSON(serializationOptions).get();
            return fromJSON(userJSONObject, serializationOptions).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    // The three value-cache names used by the login bookkeeping methods, which pass the same
    // strings as literals.
    private static abstract interface ValueCacheFields {
        public static final String LastConnectionTime = "lastConnectionTime";
        public static final String InitialFailedLoginTime = "initialFailedLoginTime";
        public static final String FailedLoginAttempts = "failedLoginAttempts";
    }
}
