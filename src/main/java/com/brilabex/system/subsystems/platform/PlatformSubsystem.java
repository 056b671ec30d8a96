/*
 * Provides the platform-wide subsystem. It owns the PlatformInformation and MetricsReporting
 * configuration tables and exposes services for statistics, export listings, extension packages,
 * style, state and theme definitions, base types, aspects and persistence providers.
 * initializeSubsystem records the start time, version and metrics opt-in flag and registers lazily
 * evaluated gauges. startSubsystem starts the metrics log reporter, completes enrollment on
 * cluster nodes when needed, starts or stops the scheduled reporting executor, and enables the
 * derived-property broker; stopSubsystem undoes these steps. Enrollment runs from
 * AttemptMetricsAutoEnrollment or StartMetricsEnrollment through startMetricsEnrollment, which
 * calls RequestReportingConfiguration, stores the returned key and bind id as secrets and the URL,
 * name and number as settings, and then has validateMetricsRequestConfig check them. The two
 * executors and the report shape are static, so every instance shares them.
 */
package com.brilabex.system.subsystems.platform;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricFilter;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.HttpUtilities;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.entities.interfaces.IEntityCustomProcessEvent;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.extensibility.ExtensionPackage;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.metrics.CachedGaugeMap;
import com.brilabex.metrics.DerivativeGaugeMapValue;
import com.brilabex.metrics.MetricInfo;
import com.brilabex.metrics.MetricsStateManager;
import com.brilabex.metrics.reporter.PhoneHomeReporter;
import com.brilabex.metrics.reporter.SystemMetricsLogReporter;
import com.brilabex.persistence.provider.IModelAndIndexedPropertySearchProvider;
import com.brilabex.persistence.provider.IModelProviderFactory;
import com.brilabex.persistence.provider.IModelSearchProvider;
import com.brilabex.persistence.provider.IPersistenceInformationProvider;
import com.brilabex.persistence.provider.IPersistencePropertyProvider;
import com.brilabex.persistence.provider.IPersistenceProviderPackage;
import com.brilabex.persistence.provider.IStreamEntryDataProcessor;
import com.brilabex.persistence.provider.PersistenceProvider;
import com.brilabex.persistence.provider.PersistenceProviderManager;
import com.brilabex.persistence.provider.PersistenceProviderPackage;
import com.brilabex.persistence.provider.PersistenceProviderPackageManager;
import com.brilabex.persistence.provider.StreamEntryMessage;
import com.brilabex.platform.common.VersionInfo;
import com.brilabex.projects.Project;
import com.brilabex.projects.ProjectType;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.reporting.EntityUsageReport;
import com.brilabex.reporting.PropertyWriteReport;
import com.brilabex.security.SecurityManagerBootstrapper;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.encryption.SecureInternal;
import com.brilabex.security.groups.Group;
import com.brilabex.security.permissions.AuthorizationManager;
import com.brilabex.security.permissions.Permission;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.security.permissions.RunTimePermissionCollection;
import com.brilabex.streams.StreamEntry;
import com.brilabex.system.ApplicationContext;
import com.brilabex.system.ContextType;
import com.brilabex.system.ServiceDiscovery;
import com.brilabex.system.BrilaBexPersistenceHandler;
import com.brilabex.system.BrilaBexServer;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.system.managers.ExtensionPackageManager;
import com.brilabex.system.managers.GroupManager;
import com.brilabex.system.managers.ProjectManager;
import com.brilabex.system.managers.StateDefinitionManager;
import com.brilabex.system.managers.StyleDefinitionManager;
import com.brilabex.system.managers.StyleThemeManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.subsystems.Subsystem;
import com.brilabex.system.subsystems.SubsystemSingleton;
import com.brilabex.system.subsystems.SubsystemState;
import com.brilabex.system.subsystems.derivedproperties.DerivedPropertyRouter;
import com.brilabex.system.subsystems.eventprocessing.EventProcessingSubsystem;
import com.brilabex.system.subsystems.licensing.LicensingException;
import com.brilabex.system.subsystems.licensing.LicensingSubsystem;
import com.brilabex.system.subsystems.solutioncentral.SolutionCentralSubsystem;
import com.brilabex.system.subsystems.solutioncentral.solutions.SolutionIdentity;
import com.brilabex.system.subsystems.users.UserManagementSubsystem;
import com.brilabex.things.events.EntityEventProcessor;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.collections.ValueCollectionList;
import com.brilabex.types.constants.Aspects;
import com.brilabex.types.data.filters.LikeFilter;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.ux.states.StateDefinition;
import com.brilabex.ux.styles.StyleDefinition;
import com.brilabex.ux.styles.StyleTheme;
import com.brilabex.valuestreams.ValueStreamEntry;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URI;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Declares two configuration tables. PlatformInformation is single-row, and its field names must
 * match the string constants below, because the getters read values by those names.
 * MetricsReporting is hidden. The metrics application key and remote bind id are not columns of
 * either table; they are kept as secrets under keys built from the platform id.
 */
@BrilabexConfigurationTableDefinitions(
        tables = {
                @BrilabexConfigurationTableDefinition(name = "PlatformInformation", description = "Platform Subsystem Settings", isMultiRow = false,
                        dataShape = @BrilabexDataShapeDefinition(
                                fields = {
                                        @BrilabexFieldDefinition(name = "dataPersistenceProvider", description = "The Persistence Provider that contains the active data provider.", baseType = "PERSISTENCEPROVIDERNAME", ordinal = 1, aspects = {"defaultValue:BrilabexPersistenceProvider", "friendlyName:Data Persistence Provider"}),
                                        @BrilabexFieldDefinition(name = "allowMethodSwitch", description = "Allow method switching with request parameters (true is insecure).", baseType = "BOOLEAN", ordinal = 2, aspects = {"defaultValue:false", "friendlyName:Allow method switching"}),
                                        @BrilabexFieldDefinition(name = "filterContentType", description = "Filter content type on requests (false is insecure)", baseType = "BOOLEAN", ordinal = 3, aspects = {"defaultValue:true", "friendlyName:Filter content type"}),
                                        @BrilabexFieldDefinition(name = "learningConnectorEnabled", description = "Enable support for the Learning Connector", baseType = "BOOLEAN", ordinal = 4, aspects = {"defaultValue:false", "friendlyName:Enable Learning Connector"}),
                                        @BrilabexFieldDefinition(name = "learningConnectorSystem", description = "The location of the Universal Learning Connector", baseType = "HYPERLINK", ordinal = 5, aspects = {"defaultValue:https://lms.vendor.example/ulc/ulc.html", "friendlyName:Learning Connector location"}),
                                        @BrilabexFieldDefinition(name = "propertyPersistenceProvider", description = "The Persistence Provider that contains the active property provider.", baseType = "PERSISTENCEPROVIDERNAME", ordinal = 6, aspects = {"defaultValue:BrilabexPersistenceProvider", "friendlyName:Property Persistence Provider"}),
                                        @BrilabexFieldDefinition(name = "documentationEnabled", description = "Enable support for the Documentation Help Center", baseType = "BOOLEAN", ordinal = 10, aspects = {"defaultValue:true", "friendlyName:Enable Documentation Help Center"}),
                                        @BrilabexFieldDefinition(name = "allowAppKeyAsURLParam", description = "Allow Application Key as URL Parameter (false is not allowed)", baseType = "BOOLEAN", ordinal = 11, aspects = {"defaultValue:false", "friendlyName:Allow Applicaiton key as URL Parameter"}),
                                        @BrilabexFieldDefinition(name = "googleMapsConnectionString", description = "Required string to connect with Google for Google widgets", baseType = "STRING", ordinal = 12, aspects = {"friendlyName:Required string to connect with Google for Google widgets"}),
                                        @BrilabexFieldDefinition(name = "betaMashupFeaturesEnabled", description = "Enable beta features in mashup builder", baseType = "BOOLEAN", ordinal = 13, aspects = {"defaultValue:false", "friendlyName:Enable Beta Mashup Features"}),
                                        @BrilabexFieldDefinition(name = "excludeInvalidMembers", description = "Exclude Invalid Users and User Groups as members in Imports of Organization and User Groups", baseType = "BOOLEAN", ordinal = 14, aspects = {"defaultValue:true", "friendlyName:Exclude Invalid Users and User Groups in Imports"}),
                                        @BrilabexFieldDefinition(name = "systemName", description = "Defines a friendly name used to identify this system", baseType = "STRING", ordinal = 15, aspects = {"defaultValue:BrilaBex", "friendlyName:System Name"}),
                                        @BrilabexFieldDefinition(name = "dataConnectUrl", description = "Base URL of the DataConnect service used by data analysis definitions", baseType = "STRING", ordinal = 16, aspects = {"friendlyName:DataConnect URL"})
                                }
                        )
                ),
                @BrilabexConfigurationTableDefinition(name = "MetricsReporting", description = "BrilaBex Metrics Reporting Services Configuration", isHidden = true, ordinal = 1,
                        dataShape = @BrilabexDataShapeDefinition(
                                fields = {
                                        @BrilabexFieldDefinition(name = "optIn", description = "Opt in to metrics reporting", baseType = "BOOLEAN", ordinal = 1, aspects = {"defaultValue:false", "friendlyName:Opt in to metrics reporting"}),
                                        @BrilabexFieldDefinition(name = "scn", description = "Customer number", baseType = "INTEGER", ordinal = 2, aspects = {"isReadyOnly:true", "friendlyName:Customer Number"}),
                                        @BrilabexFieldDefinition(name = "trialScn", description = "Trial edition customer number", baseType = "STRING", ordinal = 2, aspects = {"isReadyOnly:true", "friendlyName:Customer Number"}),
                                        @BrilabexFieldDefinition(name = "customerName", description = "Customer name", baseType = "STRING", ordinal = 3, aspects = {"isReadOnly:true", "friendlyName:Customer name"}),
                                        @BrilabexFieldDefinition(name = "remoteUrl", description = "Metrics server URL", baseType = "HYPERLINK", ordinal = 7, aspects = {"isHidden:true", "friendlyName:Metrics Reporting Server"}),
                                        @BrilabexFieldDefinition(name = "metricsReportingPeriodHours", description = "Period (hours) between metrics reporting.", baseType = "NUMBER", ordinal = 8, aspects = {"isHidden:true", "defaultValue:24.0", "friendlyName:Metrics Reporting Period"}),
                                        @BrilabexFieldDefinition(name = "metricsEnrollmentDelayMinutes", description = "Delay period (minutes) between metrics enrollment attempts.", baseType = "NUMBER", ordinal = 9, aspects = {"isHidden:true", "defaultValue:15.0", "friendlyName:Metrics Enrollment Delay"})
                                }
                        )
                )
        }
)
@BrilabexExtensionApiClass(since = {7, 2, 0}, canInstantiate = true)
public class PlatformSubsystem extends Subsystem implements IEntityCustomProcessEvent {
    // Data shape name used both by GetExtensionPackageList and by the extension-package gauge
    // registered in registerMetrics.
    public static final String EXTENSION_PACKAGE_DATASHAPE_NAME = "ExtensionPackage";

    // Properties
    private static final String PROPERTY_STREAMQUEUESIZE = "streamQueueSize";
    // Property names matched case-insensitively by getPropertyValue; the same names key the single
    // row that GetPlatformStats builds.
    private static final String PROPERTY_VALUESTREAMQUEUESIZE = "valueStreamQueueSize";
    private static final String PROPERTY_SYSTEMSTARTTIME = "systemStartTime";
    private static final String PROPERTY_THINGWORXSOFTWAREVERSION = "brilabexSoftwareVersion";
    private static final String PROPERTY_THINGWORXSCHEMAVERSION = "brilabexSchemaVersion";
    private static final String PROPERTY_NAMEDUSERCOUNT = "namedUserCount";
    // Column names in PlatformInformation read by the lazy config getters and the validation step;
    // renaming one here without renaming the annotated field makes the getters fall back to their
    // defaults.
    private static final String PROPERTY_ALLOW_METHOD_SWITCH = "allowMethodSwitch";
    private static final String PROPERTY_FILTER_CONTENT_TYPE = "filterContentType";
    private static final String PROPERTY_ALLOW_APPKEY_AS_URL_PARAM = "allowAppKeyAsURLParam";
    private static final String PROPERTY_EXCLUDE_INVALID_MEMBERS = "excludeInvalidMembers";

    // Must equal the name of the second configuration table, since every metrics setting is read
    // and written through it.
    private static final String METRICS_REPORTING = "MetricsReporting";
    // optIn is mirrored in _metricOptIn and also adjusted by adjustedMetricsOptInValue, which may
    // rewrite it when enrollment state disagrees with the requested value.
    private static final String PROPERTY_METRICS_OPT_IN = "optIn";
    private static final String PROPERTY_METRICS_SCN = "scn";
    private static final String PROPERTY_METRICS_TRIAL_SCN = "trialScn";
    private static final String PROPERTY_METRICS_CUSTOMER_NAME = "customerName";
    // Not a table column: appended to the platform id to form a secret key. For a platform id
    // "node1" the key is "node1applicationKey".
    private static final String PROPERTY_METRICS_APP_KEY = "applicationKey";
    // Likewise a secret-key suffix; with platform id "node1" the remote bind id is stored under
    // "node1remoteBindId".
    private static final String PROPERTY_METRICS_BIND_ID = "remoteBindId";
    private static final String PROPERTY_METRICS_REMOTE_URL = "remoteUrl";
    // Read as a double by startMetricsReportingService; a value of zero or less falls back to 24
    // hours.
    private static final String PROPERTY_METRICS_PERIOD_HOURS = "metricsReportingPeriodHours";
    // Read as a double by startMetricsEnrollmentDelayService; a value of zero or less falls back
    // to 15 minutes.
    private static final String PROPERTY_METRICS_DELAY_MINUTES = "metricsEnrollmentDelayMinutes";

    // Order of evaluation and keys for the single row GetPlatformStats returns. It is an instance
    // field, so the static constants it lists are already initialized even where they are declared
    // further down. systemUpTime and thingCount are not included, so they appear only as gauges.
    private String[] propertyNames = {
            PROPERTY_EVENTQUEUESIZE,
            PROPERTY_STREAMQUEUESIZE,
            PROPERTY_MEMORYINUSE,
            PROPERTY_TOTALMEMORYALLOCATED,
            PROPERTY_SYSTEMSTARTTIME,
            PROPERTY_SYSTEMRUNTIMESINCELASTSTART,
            PROPERTY_THINGWORXSOFTWAREVERSION,
            PROPERTY_THINGWORXSCHEMAVERSION,
            PROPERTY_NAMEDUSERCOUNT,
            PROPERTY_VALUESTREAMQUEUESIZE
    };

    // Type characteristics
    private static final String CHARACTERISTIC_RETURNTYPES = "ReturnTypes";
    // Characteristic names accepted by GetBaseTypes and GetAspects besides the relationship-type
    // names and the "*" wildcard.
    private static final String CHARACTERISTIC_ROOTENTITIES = "RootEntities";

    // Properties
    private static final String DOCUMENTATION_ENABLED = "documentationEnabled";
    // Column names read directly by GetMashupConfiguration and GetLearningConnectorConfiguration;
    // they bypass the cached Boolean getters, so edits to the table show up on the next call.
    private static final String BETA_MASHUP_FEATURES_ENABLED = "betaMashupFeaturesEnabled";
    private static final String LEARNING_CONNECTOR_ENABLED = "learningConnectorEnabled";
    private static final String LEARNING_CONNECTOR_SERVER = "learningConnectorSystem";

    // Datashapes
    private static final String DATASHAPE_STATS_WITH_DATATYPES = "SystemStatisticsByDataType";

    // Datashapes
    private static final String TYPE_DATASHAPE_ALLPERSISTENCEINFORMATION = "AllPersistenceInformation";

    // Properties
    public static final String PROPERTY_EVENTQUEUESIZE = "eventQueueSize";
    // Public property names that other code can use; PROPERTY_SYSTEMRUNTIMESINCELASTSTART resolves
    // to a text value such as "3 hours", not a number.
    public static final String PROPERTY_SYSTEMRUNTIMESINCELASTSTART = "systemRunTime";
    public static final String PROPERTY_SYSTEMUPTIME = "systemUpTime";
    public static final String PROPERTY_MEMORYINUSE = "memoryInUse";
    public static final String PROPERTY_TOTALMEMORYALLOCATED = "totalMemoryAllocated";
    public static final String PROPERTY_THING_COUNT = "thingCount";

    // Table and column names shared with callers that read or write platform settings through
    // getConfigurationData.
    public static final String PLATFORM_INFORMATION = "PlatformInformation";
    public static final String DATA_PERSISTENCE_PROVIDER = "dataPersistenceProvider";
    public static final String GOOGLE_MAPS_CONNECTION_STRING = "googleMapsConnectionString";
    public static final String PROPERTY_PERSISTENCE_PROVIDER = "propertyPersistenceProvider";
    public static final String DATA_CONNECT_URL = "dataConnectUrl";

    // Rebuilds the shared static shape on every construction. The field names must match the keys
    // that RequestReportingConfiguration leaves in the provisioning response and that
    // startMetricsEnrollment reads back: BrilabexURL, CustomerAppKey, CustomerRemoteThingName,
    // CustomerName, CustomerNumber and TrialCustomerNumber.
    public PlatformSubsystem() {
        // Each field added here becomes a column of the InfoTable RequestReportingConfiguration
        // fills from the provisioning response, so a response key with no field here has no column
        // to land in.
        _reportConfiguration = new DataShapeDefinition();
        _reportConfiguration.addFieldDefinition(new FieldDefinition("BrilabexURL", "The Report Server URL", BaseTypes.HYPERLINK));
        _reportConfiguration.addFieldDefinition(new FieldDefinition("CustomerAppKey", "Server Authentication ID", BaseTypes.GUID));
        _reportConfiguration.addFieldDefinition(new FieldDefinition("CustomerRemoteThingName", "Server Remote Thing Name", BaseTypes.THINGNAME));
        _reportConfiguration.addFieldDefinition(new FieldDefinition("AccountValidated", "Whether Customer Account Found", BaseTypes.BOOLEAN));
        _reportConfiguration.addFieldDefinition(new FieldDefinition("CustomerNumber", "Customer SCN", BaseTypes.INTEGER));
        _reportConfiguration.addFieldDefinition(new FieldDefinition("TrialCustomerNumber", "Trial Customer SCN", BaseTypes.STRING));
        _reportConfiguration.addFieldDefinition(new FieldDefinition("CustomerName", "Customer Name", BaseTypes.STRING));
        _reportConfiguration.addFieldDefinition(new FieldDefinition("runtime", "Runtime", BaseTypes.INTEGER));
    }

    // The static initializer gives the shape a value before any instance exists; each later
    // construction replaces it with a fully populated one.
    private static DataShapeDefinition _reportConfiguration = new DataShapeDefinition();

    // Holds the one subsystem instance that getSubsystemInstance returns and that the static
    // persistence helpers use.
    private static final SubsystemSingleton<PlatformSubsystem> singleton = new SubsystemSingleton<>(PlatformSubsystem.class);
    // Set in initializeSubsystem; until then getPropertyValue returns null for the version and
    // schema properties.
    private StringPrimitive _version;
    private StringPrimitive _schema;
    // The Boolean config caches use null to mean not yet loaded; the matching is... getter fills
    // the cache from the table on first use and keeps that value until a setter or restart changes
    // it.
    private Boolean _allowMethodSwitch;
    private Boolean _filterContentType;
    // Zero until initializeSubsystem runs, so getSystemUpTime before that returns the full
    // epoch-millisecond clock value.
    private long _startTime = 0;
    // Last known opt-in value; persistConfigurationTables compares it with the table to detect a
    // change and then restart or stop reporting.
    private boolean _metricOptIn = false;
    private Boolean _allowAppKeyAsURLParam;
    // Reset to null on every start so the exclude-invalid-members setting is read fresh from the
    // table after a restart.
    private Boolean excludeInvalidMembers;

    // Built lazily by getPlatformInstanceId and kept for the life of the instance once set.
    private String instanceId;

    // Non-null exactly while the log reporter started by startMetricsCollectionService is running;
    // both start and stop test this field.
    private transient SystemMetricsLogReporter metricsLogReporter;

    // Static executors shared by all instances; null means the service is not running, and the
    // start methods do nothing while one exists.
    private static ScheduledExecutorService _metricsReporterExecutor = null;
    private static ScheduledExecutorService _metricsEnrollmentDelayExecutor = null;
    private static Logger _applicationLogger = LogUtilities.getInstance().getApplicationLogger(PlatformSubsystem.class);

    // Returns the shared instance the static helpers below also rely on.
    public static PlatformSubsystem getSubsystemInstance() {
        return singleton.getInstance();
    }

    @Override
    public void initializeSubsystem() throws Exception {
        super.initializeSubsystem();
        // The start time captured here feeds getSystemStartTime, getSystemUpTime and the
        // run-time-in-hours property.
        _startTime = System.currentTimeMillis();
        _version = new StringPrimitive(VersionInfo.toString(true));
        // The schema version is a fixed literal, reported as the brilabexSchemaVersion property.
        _schema = new StringPrimitive(Integer.toString(1130));
        // The opt-in value read here decides, in startSubsystem, whether the reporting executor is
        // started or stopped.
        _metricOptIn = getBooleanConfigurationSetting(METRICS_REPORTING, PROPERTY_METRICS_OPT_IN);
        registerMetrics();
    }

    // Every gauge is a lambda evaluated each time the registry is read, so values reflect the
    // state at read time rather than at registration. Counters are created here so they exist at
    // zero before anything increments them.
    private void registerMetrics() {
        MetricsStateManager.registerGauge(MetricInfo.PLATFORM_EVENT_QUEUE_SIZE, () -> getEventQueueSize().getValue());
        MetricsStateManager.registerGauge(MetricInfo.PLATFORM_MEMORY_IN_USE, () -> getMemoryInUse().getValue());
        MetricsStateManager.registerGauge(MetricInfo.PLATFORM_TOTAL_MEMORY_ALLOCATED, () -> getTotalMemoryAllocated().getValue());
        MetricsStateManager.registerGauge(MetricInfo.PLATFORM_THING_COUNT, this::getThingCount);
        MetricsStateManager.registerGauge(MetricInfo.PLATFORM_SYSTEM_UPTIME, this::getSystemUpTime);
        registerEntityUsageMetrics();
        MetricsStateManager.registerGauge(MetricInfo.SERVER_PLATFORM_VERSION, () -> VersionInfo.toString(true));
        // A failure to list extension packages is logged and an empty InfoTable is returned, so
        // reading this gauge never throws.
        MetricsStateManager.registerGauge(MetricInfo.EXTENSION_PACKAGE, () -> {
            InfoTable result = new InfoTable();
            try {
                result = getSubsystemInstance().GetExtensionPackageList();
            } catch (Exception e) {
                _applicationLogger.warn("Failed to get Extension Package list", e);
            }
            return result;
        });
        registerPersistenceProviderPackageMetrics();
        MetricsStateManager.addOrGetCounter(MetricInfo.TOTAL_PROPERTY_COUNT);
        MetricsStateManager.addOrGetCounter(MetricInfo.TOTAL_REMOTE_THING_PROPERTY_COUNT);
        MetricsStateManager.registerGauge(MetricInfo.COMPONENT_TYPE_PROJECTS, () -> getProjectTypeCount(ProjectType.Component));
        MetricsStateManager.registerGauge(MetricInfo.SOLUTION_TYPE_PROJECTS, () -> getProjectTypeCount(ProjectType.Solution));
        MetricsStateManager.addOrGetCounter(MetricInfo.MANUAL_PROJECT_DEPENDENCY_UPDATES);
        MetricsStateManager.addOrGetCounter(MetricInfo.AUTOMATIC_PROJECT_DEPENDENCY_UPDATES);
        MetricsStateManager.addOrGetCounter(MetricInfo.PROJECT_DEPENDENCY_UPDATES_BY_ADDENTITIES_OR_SETENTITIES_SERVICE);
    }

    // One CachedGaugeMap feeds all five gauges, so a single report generation supplies every
    // entity-usage value. Each derivative gauge picks its own entry out of the map by its
    // registered metric name. If generation fails, the map built from the partly filled report is
    // still returned.
    private void registerEntityUsageMetrics() {
        Gauge<Map<String, IPrimitiveType>> mapGauge = new CachedGaugeMap<>(
                () -> {
                    EntityUsageReport entityUsageReport = new EntityUsageReport();
                    try {
                        entityUsageReport.generate();
                    } catch (Exception e) {
                        _applicationLogger.warn("Failed to generate Entity Usage Report", e);
                    }
                    return entityUsageReport.toValueMap();
                }
        );
        MetricsStateManager.registerGauge(MetricInfo.ENTITY_USAGE_TOTAL_THINGS, new DerivativeGaugeMapValue<>(mapGauge, MetricInfo.ENTITY_USAGE_TOTAL_THINGS.getRegisteredName()));
        MetricsStateManager.registerGauge(MetricInfo.ENTITY_USAGE_ENABLED_THINGS, new DerivativeGaugeMapValue<>(mapGauge, MetricInfo.ENTITY_USAGE_ENABLED_THINGS.getRegisteredName()));
        MetricsStateManager.registerGauge(MetricInfo.ENTITY_USAGE_DISABLED_THINGS, new DerivativeGaugeMapValue<>(mapGauge, MetricInfo.ENTITY_USAGE_DISABLED_THINGS.getRegisteredName()));
        MetricsStateManager.registerGauge(MetricInfo.ENTITY_USAGE_USER, new DerivativeGaugeMapValue<>(mapGauge, MetricInfo.ENTITY_USAGE_USER.getRegisteredName()));
        MetricsStateManager.registerGauge(MetricInfo.ENTITY_USAGE_ENTITIES, new DerivativeGaugeMapValue<>(mapGauge, MetricInfo.ENTITY_USAGE_ENTITIES.getRegisteredName()));
    }

    // Casts every entity in the project manager's collection to Project and counts those whose
    // type equals the argument, e.g. three components and one solution give 3 for Component.
    private long getProjectTypeCount(ProjectType projectType) {
        return ProjectManager.getInstance()
                .getEntityCollection()
                .values()
                .stream()
                .filter(rootEntity->((Project)rootEntity).getProjectType() == projectType)
                .count();
    }

    @Override
    public void startSubsystem(ContextType contextType) throws Exception {
        // Order matters: cluster enrollment is completed before setUpMetricsReporting, so the
        // reporting service reads a stored key, URL and bind id.
        startMetricsCollectionService();
        validateClusterMetricEnrollmentConfiguration();
        setUpMetricsReporting();
        DerivedPropertyRouter.enableBroker();
        // Clears the cached setting so isExcludeInvalidMembers reloads it from the table on next
        // use.
        excludeInvalidMembers = null;
    }

    // Exceptions are logged and swallowed, so a reporting setup failure never fails subsystem
    // start or a configuration save.
    private void setUpMetricsReporting() {
        try {
            if (_metricOptIn) {
                startMetricsReportingService();
            } else {
                stopMetricsReportingService();
            }
        } catch (Exception e) {
            _applicationLogger.error("Error setting up Metrics system", e);
        }
    }

    @Override
    public void stopSubsystem(ContextType contextType) throws Exception {
        // Stops the broker first, then the log reporter, the reporting executor and the enrollment
        // retry executor; the last two wait up to five seconds each.
        DerivedPropertyRouter.close();
        stopMetricsCollectionService();
        stopMetricsReportingService();
        stopMetricsEnrollmentDelayService();
    }

    @Override
    public void validateConfiguration(final ImportedEntityCollection importedEntityCollections) throws Exception {
        super.validateConfiguration(importedEntityCollections);

        // Checks the stored metrics settings only when opt-in (after adjustment) is true, and may
        // rewrite optIn to match the enrollment state.
        validateMetricsRequestConfig(false);
        // issue a warning whenever allowMethodSwitch is configured
        Boolean allowMethodSwitch = getBooleanConfigurationSetting(PLATFORM_INFORMATION, PROPERTY_ALLOW_METHOD_SWITCH);
        // Logs a warning for either value whenever the setting is present, so every configuration
        // import records the method-switch state.
        if (allowMethodSwitch != null) {
            logMethodSwitchWarning(allowMethodSwitch.booleanValue());
        }
    }

    @Override
    public void persistConfigurationTables() throws Exception {
        super.persistConfigurationTables();
        // Reacts only while running and only when the saved opt-in differs from the cached one.
        // For example, a cached false and a saved true updates the cache and starts reporting.
        if (getSubsystemState() == SubsystemState.RUNNING && _metricOptIn != getBooleanConfigurationSetting(METRICS_REPORTING, PROPERTY_METRICS_OPT_IN).booleanValue()) {
            _metricOptIn = getBooleanConfigurationSetting(METRICS_REPORTING, PROPERTY_METRICS_OPT_IN);
            setUpMetricsReporting();
        }
    }

    @Override
    public void process() throws Exception {
        // This is the IEntityCustomProcessEvent handler; it does the same deletion
        // DeleteGhostEntities performs locally.
        GhostEntitiesUtilities.deleteGhostEntities();
    }

    // Only in clustered mode, and only when a customer name is already stored: a node with that
    // name but no app key secret, or with a stored SCN that differs from the license customer id,
    // requests the metrics configuration again.
    private void validateClusterMetricEnrollmentConfiguration() throws Exception {
        if (PlatformSettings.getInstance().isClusteredModeEnabled()) {
            String customerName = (String) getConfigurationSetting(METRICS_REPORTING, PROPERTY_METRICS_CUSTOMER_NAME);
            if (customerName != null && !customerName.isEmpty() && needsEnrollment()) {
                _applicationLogger.debug("incomplete configuration found in cluster node. Attempting to obtain missing metric info...");
                updateMetricsConfiguration();
            }
        }
    }

    // True only when the license feature's first row has IsEnforced equal to the string "true";
    // false when there is no licensing subsystem or the feature has no row.
    public boolean isMetricsReportingExceptionEnabled() throws Exception {
        boolean isEnforced = false;
        if (LicensingSubsystem.getSubsystemInstance() != null) {
            InfoTable licenseFeature = LicensingSubsystem.getSubsystemInstance().GetCurrentLicenseFeatureInfo("twx_telemetry_data_exception");
            if (licenseFeature.getFirstRow() != null) {
                isEnforced = "true".equals(licenseFeature.getFirstRow().getValue("IsEnforced"));
            }
        }
        return isEnforced;
    }

    // Builds a name/description table sorted ascending by name; "STRING" gives the description
    // "Built In Base Type: STRING". An empty list yields a table with the two fields and no rows.
    protected InfoTable createBaseTypeInfoTableFromList(List<String> list) {
        InfoTable infoTable = new InfoTable();
        infoTable.addField(new FieldDefinition("name", BaseTypes.STRING));
        infoTable.addField(new FieldDefinition("description", BaseTypes.STRING));

        for (String baseType : list) {
            ValueCollection values = new ValueCollection();
            values.put("name", new StringPrimitive(baseType));
            values.put("description", new StringPrimitive("Built In Base Type: " + baseType));
            infoTable.addRow(values);
        }

        SortCollection sorters = new SortCollection();
        sorters.addSort(new GenericSorter("name", true));
        infoTable.sortRows(sorters);

        return infoTable;
    }


    // Adds one row per entry of the given map, then, when baseType is set, the aspects that
    // BaseTypes has for that type. An aspect present in both maps appears twice, since nothing
    // removes duplicates.
    protected InfoTable createAspectInfoTableFromList(HashMap<String, BaseTypes> list, String baseType) {
        InfoTable infoTable = new InfoTable();
        infoTable.addField(new FieldDefinition("name", BaseTypes.STRING));
        infoTable.addField(new FieldDefinition("baseType", BaseTypes.STRING));

        for (String aspectName : list.keySet()) {
            ValueCollection values = new ValueCollection();
            values.put("name", new StringPrimitive(aspectName));
            values.put("baseType", new StringPrimitive(list.get(aspectName).name()));
            infoTable.addRow(values);
        }

        // If type isn't null, add all mapped default values to the list
        if (baseType != null) {
            // baseType must be the exact name of a BaseTypes constant, otherwise valueOf throws
            // IllegalArgumentException.
            BaseTypes actualBaseType = BaseTypes.valueOf(baseType);
            HashMap<String, BaseTypes> aspectCollection = Aspects.ASPECTS_BY_BASETYPE.get(actualBaseType);
            for (String aspectName : aspectCollection.keySet()) {
                ValueCollection values = new ValueCollection();
                values.put("name", new StringPrimitive(aspectName));
                values.put("baseType", new StringPrimitive(aspectCollection.get(aspectName).name()));
                infoTable.addRow(values);
            }
        }

        SortCollection sorters = new SortCollection();
        sorters.addSort(new GenericSorter("name", true));
        infoTable.sortRows(sorters);

        return infoTable;
    }

    // Lists plain files in the export directory that pass the name filter, plus subdirectories
    // that look like exports. A missing or unreadable directory leaves listFiles returning null,
    // which gives an empty table.
    public InfoTable getExportListing(String type) throws Exception {
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("ExportFile");
        File fileDirectory = new File(ApplicationContext.getInstance().getExportDirectory() + "/");
        String expression = "*" + type + "(.xml|.twx|.json)";
        LikeFilter nameFilter = new LikeFilter("name", expression, true, true, false);
        nameFilter.resolveFields(it.getDataShape());
        File[] filesAndDirs = fileDirectory.listFiles();

        if (filesAndDirs != null) {
            for (File file : filesAndDirs) {
                if (file.isFile()) { // if it's a file do normal stuff
                    getExportFile(type, null, it, nameFilter, file);
                } else if (file.isDirectory()) { // if it's a directory
                    ExportFilter filter = new ExportFilter();
                    // listFiles is called only for its side effect: the filter records whether
                    // entity files and data folders were seen, and the returned array is ignored.
                    file.listFiles(filter);
                    // Data listings need both an entity file and a data folder in the directory;
                    // entity listings accept either one.
                    if (type.startsWith("Data")) {
                        if (filter.isDataExportDirectory()) {
                            addExportDirectory(it, file);
                        }
                    } else {
                        if (filter.isExportDirectory()) {
                            addExportDirectory(it, file);
                        }
                    }
                }
            }
        }
        return it;
    }

    // accept is used to set flags, and the flags accumulate over calls, so a fresh filter is
    // needed per directory, as getExportListing creates.
    private static class ExportFilter implements FilenameFilter {
        private static final String[] _validSubDirectoryNames = {"Blogs", "DataTables", "Streams", "Wikis", "ValueStreams"};
        private boolean _entityFileExists = false;
        private boolean _dataFolderExists = false;

        @Override
        public boolean accept(File dir, String name) {
            // A subdirectory counts only if its name is one of the listed data folder names; a
            // file counts only if its name contains "Entities" and ends with ".twx".
            File file = new File(dir, name);
            if (file.isDirectory()) {
                if (ArrayUtils.contains(_validSubDirectoryNames, name)) {
                    _dataFolderExists = true;
                } else {
                    return false;
                }
            } else if (name.contains("Entities") && name.endsWith(".twx")) {
                _entityFileExists = true;
            } else {
                return false;
            }
            return true;
        }

        public boolean isDataExportDirectory() {
            return _entityFileExists && _dataFolderExists;
        }

        public boolean isExportDirectory() {
            return _entityFileExists || _dataFolderExists;
        }
    }

    // Adds a row for a file whose name passes the filter. With no newDir, the name is cut by the
    // type length plus four characters: "MyEntities.xml" with type "Entities" has length 14, minus
    // 12, giving "My".
    private void getExportFile(String type, String newDir, InfoTable it, LikeFilter nameFilter, File file) {
        ValueCollection values = new ValueCollection();
        values.put("name", new StringPrimitive(file.getName()));
        values.put("size", new NumberPrimitive(file.length()));
        values.put("lastModifiedDate", new DatetimePrimitive(file.lastModified()));
        if (nameFilter.evaluateFilter(values)) {
            if (StringUtilities.isNullOrEmpty(newDir)) {
                String trimmedName = file.getName().substring(0, file.getName().length() - (type.length() + 4));
                values.put("name", new StringPrimitive(trimmedName));
            } else {
                values.put("name", new StringPrimitive(newDir));
            }
            it.addRow(values);
        }
    }

    // Directories are listed under their own name with no trimming and skip the name filter.
    private void addExportDirectory(InfoTable it, File file) {
        ValueCollection values = new ValueCollection();
        values.put("name", new StringPrimitive(file.getName()));
        values.put("size", new NumberPrimitive(file.length()));
        values.put("lastModifiedDate", new DatetimePrimitive(file.lastModified()));
        it.addRow(values);
    }

    public long getStartTime() {
        return this._startTime;
    }

    // Dispatches on the name ignoring case, e.g. "MEMORYINUSE" matches memoryInUse. An unknown
    // name returns null, which GetPlatformStats then stores as that column's value.
    public IPrimitiveType getPropertyValue(String strName) throws Exception {
        if (strName.equalsIgnoreCase(PROPERTY_EVENTQUEUESIZE)) {
            return getEventQueueSize();
        } else if (strName.equalsIgnoreCase(PROPERTY_STREAMQUEUESIZE)) {
            return getStreamQueueSize();
        } else if (strName.equalsIgnoreCase(PROPERTY_VALUESTREAMQUEUESIZE)) {
            return getValueStreamQueueSize();
        } else if (strName.equalsIgnoreCase(PROPERTY_MEMORYINUSE)) {
            return getMemoryInUse();
        } else if (strName.equalsIgnoreCase(PROPERTY_TOTALMEMORYALLOCATED)) {
            return getTotalMemoryAllocated();
        } else if (strName.equalsIgnoreCase(PROPERTY_SYSTEMSTARTTIME)) {
            return getSystemStartTime();
        } else if (strName.equalsIgnoreCase(PROPERTY_SYSTEMRUNTIMESINCELASTSTART)) {
            return getSystemRunTimeHours();
        } else if (strName.equalsIgnoreCase(PROPERTY_THINGWORXSOFTWAREVERSION)) {
            return _version;
        } else if (strName.equalsIgnoreCase(PROPERTY_THINGWORXSCHEMAVERSION)) {
            return _schema;
        } else if (strName.equalsIgnoreCase(PROPERTY_NAMEDUSERCOUNT)) {
            return UserManagementSubsystem.getSubsystemInstance().getNamedUserCount();
        }
        // in case cant find a property
        return null;
    }

    public NumberPrimitive getEventQueueSize() {
        return new NumberPrimitive(EventProcessingSubsystem.getSubsystemInstance().getEventRouter().getQueueSize());
    }

    // Stays zero when the default data provider does not process streams or has no processor;
    // otherwise it reports that processor's queue size.
    public NumberPrimitive getStreamQueueSize() throws Exception {
        NumberPrimitive np = new NumberPrimitive(0);
        PersistenceProvider pp = getDefaultDataPersistenceProvider();
        if (pp.isStreamDataProcessingSupported()) {
            IStreamEntryDataProcessor<StreamEntry, StreamEntryMessage<StreamEntry>> sep = pp.getStreamDataProcessor();
            if (sep != null) {
                np = new NumberPrimitive(sep.getQueueSize());
            }
        }
        return np;
    }

    public NumberPrimitive getValueStreamQueueSize() throws Exception {
        NumberPrimitive np = new NumberPrimitive(0);
        PersistenceProvider pp = getDefaultDataPersistenceProvider();
        if (pp.isValueStreamDataProcessingSupported()) {
            IStreamEntryDataProcessor<ValueStreamEntry, StreamEntryMessage<ValueStreamEntry>> vsep = pp.getValueStreamDataProcessor();
            if (vsep != null) {
                np = new NumberPrimitive(vsep.getQueueSize());
            }
        }
        return np;
    }

    // Memory in use is the JVM's currently reserved heap minus its free part, not a share of the
    // maximum heap.
    public NumberPrimitive getMemoryInUse() {
        return new NumberPrimitive(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
    }

    public NumberPrimitive getTotalMemoryAllocated() {
        return new NumberPrimitive(Runtime.getRuntime().totalMemory());
    }

    public DatetimePrimitive getSystemStartTime() {
        return new DatetimePrimitive(getStartTime());
    }

    public long getSystemUpTime() {
        return System.currentTimeMillis() - getStartTime();
    }

    // Truncates rather than rounds: an uptime of 9,000,000 ms is 2.5 hours and is reported as "2
    // hours".
    public StringPrimitive getSystemRunTimeHours() {
        Long lg = getSystemUpTime();
        Double db = new Double(lg.toString());
        // Hours is 60 min * 60 sec * 1000 milliseconds
        db = db / (60 * 60 * 1000);
        Integer i = db.intValue();
        StringBuilder sblong = new StringBuilder(i.toString());
        sblong.append(" hours");
        return new StringPrimitive(sblong.toString());
    }

    public String getDataConnectUrl() {
        return getStringConfigurationSetting(PLATFORM_INFORMATION, DATA_CONNECT_URL);
    }

    // The DataConnect requests carry no headers of their own; the HTTP call sets the content type.
    public static JSONObject getDataConnectHeader() {
        return new JSONObject();
    }

    // A failure while building the id is logged and null is returned;
    // RequestReportingConfiguration and the enrollment methods treat null as "instance id not
    // available".
    public String getPlatformInstanceId() {
        try {
            if (instanceId == null) {
                initializePlatformInstanceId();
            }
        } catch (Exception e) {
            _applicationLogger.warn("Unable to get Platform instance ID. Subsystem may not be started.", e);
        }
        return instanceId;
    }

    // The licensing instance id must parse as a UUID or UUID.fromString throws. With a platform id
    // set, the result is the canonical lowercase UUID text plus "_" plus that id; without one it
    // is the UUID text alone.
    private void initializePlatformInstanceId() throws Exception {
        String platformIdFromSettings = PlatformSettings.getInstance().getPlatformId();
        if (StringUtilities.isNonEmpty(platformIdFromSettings)) {
            instanceId = UUID.fromString(getLicensingInstanceId()) + "_" + platformIdFromSettings;
        } else {
            // without a platform id the licensing instance id is used as is
            instanceId = UUID.fromString(getLicensingInstanceId()).toString();
        }
        _applicationLogger.warn("Platform instance ID is {}.", instanceId);
    }

    //region Config settings

    public void setAllowMethodSwitch(Boolean allowMethodSwitch) {
        // Overrides the cached value without touching the table; SetAllowMethodSwitch writes the
        // table separately.
        this._allowMethodSwitch = allowMethodSwitch;
    }

    public Boolean isAllowMethodSwitch() {
        // Defaults to false when the table has no value; once cached, later table edits are not
        // seen until the setter runs again.
        if (this._allowMethodSwitch == null) {
            _allowMethodSwitch = (Boolean) getConfigurationData().getValueWithDefault(PLATFORM_INFORMATION, PROPERTY_ALLOW_METHOD_SWITCH, Boolean.FALSE);
        }
        return _allowMethodSwitch;
    }

    public void setFilterContentType(Boolean filterContentType) {
        this._filterContentType = filterContentType;
    }

    public Boolean isFilterContentType() {
        // Defaults to true when the table has no value, and is cached like the method-switch flag.
        if (this._filterContentType == null) {
            _filterContentType = (Boolean) getConfigurationData().getValueWithDefault(PLATFORM_INFORMATION, PROPERTY_FILTER_CONTENT_TYPE, Boolean.TRUE);
        }
        return _filterContentType;
    }

    public Boolean isAllowAppKeyAsURLParam() {
        // Defaults to false and is cached; this class has no setter for it.
        if (this._allowAppKeyAsURLParam == null) {
            _allowAppKeyAsURLParam = (Boolean) getConfigurationData().getValueWithDefault(PLATFORM_INFORMATION, PROPERTY_ALLOW_APPKEY_AS_URL_PARAM, Boolean.FALSE);
        }
        return _allowAppKeyAsURLParam;
    }

    public Boolean isExcludeInvalidMembers() {
        // Defaults to true; startSubsystem clears the cache so a restart rereads it.
        if (excludeInvalidMembers == null) {
            excludeInvalidMembers = (Boolean) getConfigurationData().getValueWithDefault(PLATFORM_INFORMATION, PROPERTY_EXCLUDE_INVALID_MEMBERS, Boolean.TRUE);
        }
        return excludeInvalidMembers;
    }

    //endregion

    //region Thing Services

    @BrilabexServiceDefinition(
            name = "GetThingCount",
            description = "Return a count of things",
            category = "Entities"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "Count of things",
            baseType = "INTEGER"
    )
    @BrilabexExtensionApiMethod(since = {7, 2, 0})
    public Integer GetThingCount() throws Exception {
        return getThingCount();
    }

    // Counts every entity held by the thing manager, whatever its state.
    private Integer getThingCount() {
        return ThingManager.getInstance().getEntityCollection().size();
    }

    //endregion

    //region Imports/Exports services

    @BrilabexServiceDefinition(
            name = "GetEntityExportListing",
            description = "Return a list of entity exports",
            category = "Exports"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "List of entity exports",
            baseType = "INFOTABLE",
            aspects = {"dataShape:ExportFile"}
    )
    @BrilabexExtensionApiMethod(since = {7, 2, 0})
    public InfoTable GetEntityExportListing() throws Exception {
        // Entity exports are the files and directories whose names carry "Entities" before the
        // extension.
        return getExportListing("Entities");
    }

    @BrilabexServiceDefinition(
            name = "GetDataExportListing",
            description = "Return a list of data exports",
            category = "Exports"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "List of data exports",
            baseType = "INFOTABLE",
            aspects = {"dataShape:ExportFile"}
    )
    @BrilabexExtensionApiMethod(since = {7, 2, 0})
    public InfoTable GetDataExportListing() throws Exception {
        // The "Data" type also makes directory entries require both an entity file and a data
        // folder.
        return getExportListing("Data");
    }

    //endregion

    //region Platform Stats services

    @BrilabexServiceDefinition(
            name = "GetBrilabexVersion",
            description = "Return the current software version",
            category = "SystemInfo"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "Software version",
            baseType = "STRING"
    )
    @BrilabexExtensionApiMethod(since = {7, 2, 0})
    public String GetBrilabexVersion() throws Exception {
        // Same text as the software-version property and the version gauge.
        return VersionInfo.toString(true);
    }

    @BrilabexServiceDefinition(
            name = "GetPlatformStatsList",
            description = "Return a list of available statistics for the server",
            category = "Statistics"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "List of available statistics",
            baseType = "INFOTABLE",
            aspects = {"dataShape:PropertyDefinition"}
    )
    @BrilabexExtensionApiMethod(since = {7, 2, 0})
    public InfoTable GetPlatformStatsList() throws Exception {

        // Create the result infotable
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");

        // Create the result infotable to get the field list from
        InfoTable dataShape = InfoTableInstanceFactory.createInfoTableFromDataShape(PlatformSubsystem.DATASHAPE_STATS_WITH_DATATYPES);

        //setup the result infotable fields and add to the infotable
        for (String pName : dataShape.getDataShape().getFields().getNames()) {
            ValueCollection values = new ValueCollection();
            values.put("name", new StringPrimitive(pName));

            // get the fielddefinition to get the rest of the metadata
            FieldDefinition pd = dataShape.getDataShape().getFieldDefinition(pName);

            // Populate the result infotable with values from the field definition
            values.put("description", new StringPrimitive(pd.getDescription()));
            values.put("baseType", new StringPrimitive(pd.getBaseType().name()));

            values.put("isPersistent", new BooleanPrimitive(pd.getAspects().getBooleanAspect("isPersistent")));
            values.put("isReadOnly", new BooleanPrimitive(pd.getAspects().getBooleanAspect("isReadOnly")));
            values.put("tags", new StringPrimitive(""));

            result.addRow(values);
        }
        return result;
    }

    @BrilabexServiceDefinition(
            name = "GetPlatformStats",
            description = "Return a list of values for statistics on the server",
            category = "Statistics"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "Statistics List",
            baseType = "INFOTABLE",
            aspects = {"dataShape:SystemStatisticsByDataType"}
    )
    @BrilabexExtensionApiMethod(since = {7, 2, 0})
    public InfoTable GetPlatformStats() throws Exception {
        // Create the result infotable
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape(DATASHAPE_STATS_WITH_DATATYPES);
        // All statistics go into one row whose columns are the names in propertyNames, each filled
        // by getPropertyValue.
        ValueCollection values = new ValueCollection();
        //populate the values
        for (String pName : propertyNames) {
            values.put(pName, getPropertyValue(pName));
        }
        result.addRow(values);
        return result;
    }

    @BrilabexServiceDefinition(
            name = "GetPlatforms",
            description = "Return a list of platform identifiers"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "List containing platform identifiers",
            baseType = "INFOTABLE",
            aspects = {"dataShape:PropertyList"}
    )
    @BrilabexExtensionApiMethod(since = {8, 4, 0})
    public InfoTable GetPlatforms() throws Exception {
        // Without clustering, the result is the single local platform id; in clustered mode it has
        // one row per id service discovery knows.
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("PropertyList");
        if (!PlatformSettings.getInstance().isClusteredModeEnabled()) {
            ValueCollection row = new ValueCollection();
            row.put("propertyName", new StringPrimitive(PlatformSettings.getInstance().getPlatformId()));
            result.addRow(row);
        } else {
            Set<String> instanceIds = ServiceDiscovery.getPlatformIds();
            for (String instanceId : instanceIds) {
                ValueCollection row = new ValueCollection();
                row.put("propertyName", new StringPrimitive(instanceId));
                result.addRow(row);
            }
        }
        return result;
    }

    // Entity Usage Reporting Services
    @BrilabexServiceDefinition(
            name = "WriteEntityUsageReport",
            description = "Generates and writes an entity usage report to Brilabex storage",
            category = "Statistics"
    )
    @BrilabexServiceResult(name = "reportFileName", description = "Path of the generated report", baseType = "STRING")
    public String WriteEntityUsageReport() throws Exception {
        // Admin membership is checked before any report work; the report covers system templates
        // only and is written to storage, and its file name is returned.
        UserUtilities.validateAdminMembership();
        EntityUsageReport entityUsageReport = new EntityUsageReport();
        entityUsageReport.setSystemTemplatesOnly(true);
        entityUsageReport.generate();
        return entityUsageReport.writeReport();
    }

    @BrilabexServiceDefinition(
            name = "GetEntityUsageReport",
            description = "Returns entity usage report",
            category = "Statistics",
            aspects = {"isAdmin:true"}
    )
    @BrilabexServiceResult(
            name = "result",
            description = "entity usage",
            baseType = "INFOTABLE",
            aspects = {"dataShape:EntityUsageReport"}
    )
    @BrilabexExtensionApiMethod(since = {7, 2, 0})
    public InfoTable GetEntityUsageReport() throws Exception {

        // Same report as WriteEntityUsageReport, returned as a table instead of being written out.
        UserUtilities.validateAdminMembership();
        EntityUsageReport entityUsageReport = new EntityUsageReport();
        entityUsageReport.setSystemTemplatesOnly(true);
        entityUsageReport.generate();

        return entityUsageReport.toInfoTable();
    }

    @BrilabexServiceDefinition(
            name = "GetPropertyWriteReport",
            description = "Returns property write report",
            category = "Statistics",
            aspects = {"isAdmin:true"}
    )
    @BrilabexServiceResult(
            name = "result",
            description = "property write report",
            baseType = "INFOTABLE",
            aspects = {"dataShape:PropertyWriteReport"}
    )
    @BrilabexExtensionApiMethod(since = {7, 0, 6})
    public InfoTable GetPropertyWriteReport() throws Exception {

        // Admin only; the property write report is computed on each call.
        UserUtilities.validateAdminMembership();
        PropertyWriteReport propertyWriteReport = new PropertyWriteReport();
        propertyWriteReport.computeReport();

        return propertyWriteReport.toInfoTable();
    }

    //endregion

    //region Extension services

    @BrilabexServiceDefinition(
            name = "GetExtensionPackageList",
            description = "Return a list of Extension Packages",
            category = "Extensions"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "list of ExtensionPackages",
            baseType = "INFOTABLE",
            aspects = {"dataShape:ExtensionPackage"}
    )
    @BrilabexExtensionApiMethod(since = {7, 2, 0})
    public InfoTable GetExtensionPackageList() throws Exception {
        // Each package's own value collection is extended with group and artifact ids derived
        // through SolutionIdentity before being added as a row.
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape(EXTENSION_PACKAGE_DATASHAPE_NAME);
        ExtensionPackageManager manager = ExtensionPackageManager.getInstance();

        // iterate through all extensionpackages and add them to the result
        for (RootEntity entity : manager.getEntityCollection().values()) {
            // get the value collection from the extensionpackage
            ExtensionPackage extension = (ExtensionPackage) entity;
            ValueCollection vc = extension.toValueCollection();

            // add the bits that are unique to solution center
            SolutionIdentity id = new SolutionIdentity(extension);
            vc.SetStringValue("groupId", id.getGroupId());
            vc.SetStringValue("artifactId", id.getArtifactId());

            result.addRow(vc);
        }

        return result;
    }

    //endregion

    //region Learning Connector services

    @BrilabexServiceDefinition(
            name = "GetLearningConnectorConfiguration",
            description = "Return the learning connector configuration",
            category = "Configuration"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "Properties of the Learning Connector configuration",
            baseType = "JSON"
    )
    public JSONObject GetLearningConnectorConfiguration() throws Exception {
        // The three values are read under a superuser context. The finally clears the thread's
        // context rather than restoring an earlier one, so no context remains on the thread after
        // this call.
        JSONObject jsonResult = JSONUtilities.createJSON();
        try {
            ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());
            jsonResult.put(DOCUMENTATION_ENABLED, getConfigurationData().getValue(PLATFORM_INFORMATION, DOCUMENTATION_ENABLED));
            jsonResult.put(LEARNING_CONNECTOR_ENABLED, getConfigurationData().getValue(PLATFORM_INFORMATION, LEARNING_CONNECTOR_ENABLED));
            jsonResult.put(LEARNING_CONNECTOR_SERVER, getConfigurationData().getValue(PLATFORM_INFORMATION, LEARNING_CONNECTOR_SERVER));

        } finally {
            ThreadLocalContext.clearSecurityContext();
        }
        return jsonResult;
    }
    //endregion

    @BrilabexServiceDefinition(
            name = "GetMashupConfiguration",
            description = "Return the configuration settings for enabling/disabling mashup features",
            category = "Configuration",
            isOpen = true
    )
    @BrilabexServiceResult(
            name = "result",
            description = "JSON object with mashup configuration values",
            baseType = "JSON"
    )
    @BrilabexExtensionApiMethod(since = {8, 4, 2})
    public JSONObject GetMashupConfiguration() throws Exception {
        // Marked open, so it returns only the beta-features flag from the table.
        JSONObject jsonResult = JSONUtilities.createJSON();
        jsonResult.put(BETA_MASHUP_FEATURES_ENABLED, getConfigurationData().getValue(PLATFORM_INFORMATION, BETA_MASHUP_FEATURES_ENABLED));
        return jsonResult;
    }

    //region Deprecated style/state/theme services

    @Deprecated
    @BrilabexExtensionApiMethod(since = {7, 2, 0}, deprecatedSince = {8, 4, 2})
    public JSONObject GetAllStyleDefinitions() throws Exception {
        // Deprecated form that always uses full serialization.
        return GetAllStyleDefinitions(false);
    }

    @BrilabexServiceDefinition(
            name = "GetAllStyleDefinitions",
            description = "Return a list of all style definitions",
            category = "StyleDefinitions"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "List of style definitions",
            baseType = "JSON"
    )
    @BrilabexExtensionApiMethod(since = {8, 4, 2})
    public JSONObject GetAllStyleDefinitions(
            @BrilabexServiceParameter(
                    name = "minimalSerialization",
                    description = "Indicates if content should be minimized for mashup runtime",
                    baseType = "BOOLEAN",
                    aspects = {"defaultValue:false"}
            ) Boolean minimalSerialization) throws Exception {

        // An empty or null collection returns an empty JSON object before the avatar store is
        // queried.
        Collection<RootEntity> entities = StyleDefinitionManager.getInstance().getEntityCollection().values();
        JSONObject jsonResult = JSONUtilities.createJSON();
        if (entities == null || entities.isEmpty()) {
            return jsonResult;
        }

        // Both modes exclude avatars from the entity serialization; the avatars are then filled in
        // from one bulk fetch rather than per definition.
        SerializationOptions options;
        if (minimalSerialization) {
            options = new SerializationOptions(SerializationOptions.ModeOption.MINIMIZE, SerializationOptions.ModeOption.EXCLUDE_AVATAR);
        } else {
            options = new SerializationOptions(SerializationOptions.ModeOption.EXCLUDE_AVATAR);
        }

        final Map<String, byte[]> avatarsFromDB = getModelProvider().getStyleDefinitionModelProvider().getAvatars();

        for (RootEntity entity : entities) {
            StyleDefinition styleDefinition = (StyleDefinition) entity;
            String styleDefName = styleDefinition.getName();
            // toJSON returns a future; each definition waits up to 30 units of
            // SerializationUtilities.DEFAULT_UNIT and a timeout aborts the whole call.
            JSONObject jsonObject = styleDefinition.toJSON(options)
                    .get(30L, SerializationUtilities.DEFAULT_UNIT);

            byte[] avatarBytes = avatarsFromDB.get(styleDefName);
            // A definition with no stored avatar gets an empty byte array, so every entry has an
            // avatar key.
            if (avatarBytes == null) {
                avatarBytes = new byte[0];
            }
            jsonObject.put("avatar", avatarBytes);
            jsonResult.put(styleDefName, jsonObject);
        }
        return jsonResult;
    }

    @Deprecated
    @BrilabexExtensionApiMethod(since = {7, 2, 0}, deprecatedSince = {8, 4, 2})
    public JSONObject GetAllStyleThemes() throws Exception {
        // Deprecated form that always uses full serialization.
        return GetAllStyleThemes(false);
    }

    @BrilabexServiceDefinition(
            name = "GetAllStyleThemes",
            description = "Return a list of all style themes",
            category = "StyleThemes"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "List of style themes",
            baseType = "JSON"
    )
    @BrilabexExtensionApiMethod(since = {8, 4, 2})
    public JSONObject GetAllStyleThemes(
            @BrilabexServiceParameter(
                    name = "minimalSerialization",
                    description = "Indicates if content should be minimized for mashup runtime",
                    baseType = "BOOLEAN",
                    aspects = {"defaultValue:false"}
            ) Boolean minimalSerialization) throws Exception {
        // Themes are keyed by name in the result; each serialization waits on its future the same
        // way style definitions do.
        JSONObject jsonResult = JSONUtilities.createJSON();

        SerializationOptions options;
        if (minimalSerialization) {
            options = new SerializationOptions(SerializationOptions.ModeOption.MINIMIZE);
        } else {
            options = new SerializationOptions();
        }

        for (Object entity : StyleThemeManager.getInstance().getEntityCollection().values()) {
            StyleTheme styleTheme = (StyleTheme) entity;
            JSONObject jsonObject = styleTheme.toJSON(options)
                    .get(30L, SerializationUtilities.DEFAULT_UNIT);
            jsonResult.put(styleTheme.getName(), jsonObject);
        }
        return jsonResult;
    }

    @Deprecated
    @BrilabexExtensionApiMethod(since = {7, 2, 0}, deprecatedSince = {8, 4, 2})
    public JSONObject GetAllStateDefinitions() throws Exception {
        // Deprecated form that always uses full serialization.
        return GetAllStateDefinitions(false);
    }

    @BrilabexServiceDefinition(
            name = "GetAllStateDefinitions",
            description = "Return a list of all state definitions",
            category = "StateDefinitions"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "List of state definitions",
            baseType = "JSON"
    )
    @BrilabexExtensionApiMethod(since = {8, 4, 2})
    public JSONObject GetAllStateDefinitions(
            @BrilabexServiceParameter(
                    name = "minimalSerialization",
                    description = "Indicates if content should be minimized for mashup runtime",
                    baseType = "BOOLEAN",
                    aspects = {"defaultValue:false"}
            ) Boolean minimalSerialization) throws Exception {
        // Same pattern as the theme listing, keyed by state definition name.
        JSONObject jsonResult = JSONUtilities.createJSON();

        SerializationOptions options;
        if (minimalSerialization) {
            options = new SerializationOptions(SerializationOptions.ModeOption.MINIMIZE);
        } else {
            options = new SerializationOptions();
        }

        for (Object entity : StateDefinitionManager.getInstance().getEntityCollection().values()) {
            StateDefinition stateDefinition = (StateDefinition) entity;
            JSONObject jsonObject = stateDefinition.toJSON(options)
                    .get(30L, SerializationUtilities.DEFAULT_UNIT);

            jsonResult.put(stateDefinition.getName(), jsonObject);
        }
        return jsonResult;
    }
    //endregion

    //region Entity services

    @BrilabexServiceDefinition(
            name = "GetEntityCount",
            description = "Return a list of entity types and a count of how many are implemented",
            category = "Entities"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "List of entity types",
            baseType = "INFOTABLE",
            aspects = {"dataShape:EntityCount"}
    )
    @BrilabexExtensionApiMethod(since = {7, 2, 0})
    public InfoTable GetEntityCount(
            @BrilabexServiceParameter(
                    name = "type",
                    description = "Entity type (*, Things, DataShapes, etc.)",
                    baseType = "STRING"
            )
                    String type,
            @BrilabexServiceParameter(
                    name = "modelTags",
                    description = "Model Tags",
                    baseType = "TAGS",
                    aspects = {"tagType:ModelTags"}
            )
                    TagCollection modelTags
    ) throws Exception {
        InfoTable result;

        // A null, empty or wildcard type returns counts for every entity type; otherwise only the
        // named type is counted, both filtered by the model tags.
        if (StringUtilities.isNullOrEmptyOrWildcard(type)) {
            result = BrilaBexEntityManager.getInstance().getAllEntityCounts(modelTags);
        } else {
            result = BrilaBexEntityManager.getInstance().getEntityCount(type, modelTags);
        }

        return result;
    }

    @BrilabexServiceDefinition(
            name = "GetEntityUsageCount",
            description = "Return a list of entity types and a count of how many are implemented",
            category = "Entities"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "List of entity types",
            baseType = "INFOTABLE",
            aspects = {"dataShape:EntityUsageCount"}
    )
    @BrilabexExtensionApiMethod(since = {7, 2, 0})
    public InfoTable GetEntityUsageCount() throws Exception {
        return BrilaBexEntityManager.getInstance().getEntityUsageCounts();
    }

    @BrilabexServiceDefinition(
            name = "IsEvaluationVersion",
            description = "Is this an evaluation license",
            category = "Entities"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "Evaluation status",
            baseType = "BOOLEAN"
    )
    public Boolean IsEvaluationVersion() throws Exception {
        // True when the current license model type is equivalent to "trial"; see
        // licenseTypeMatches for the not-running case.
        return licenseTypeMatches("trial");
    }

    @BrilabexServiceDefinition(
            name = "IsInternalVersion",
            description = "Is this an evaluation license",
            category = "Entities"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "Evaluation status",
            baseType = "BOOLEAN"
    )
    public Boolean IsInternalVersion() throws Exception {
        // True when the license model type is equivalent to "internal".
        return licenseTypeMatches("internal");
    }

    @BrilabexServiceDefinition(
            name = "GetLicenseState",
            description = "Return the license state of the platform",
            category = "Licensing"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "The platform license's state",
            baseType = "INFOTABLE",
            aspects = {"dataShape:LicenseStatusShape"}
    )
    public InfoTable GetLicenseState() throws Exception {
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("LicenseStatusShape");
        ValueCollection licenseRow = new ValueCollection();
        // Expiration is the number of days remaining, or -1 when licensing reports no value.
        licenseRow.SetBooleanValue("evaluation", IsEvaluationVersion());
        Integer daysRemaining = LicensingSubsystem.getSubsystemInstance().GetDaysRemainingInLicense();
        if (daysRemaining != null) {
            licenseRow.SetNumberValue("expiration", daysRemaining);
        } else {
            licenseRow.SetNumberValue("expiration", -1);
        }
        it.addRow(licenseRow);
        return it;
    }

    //endregion

    //region  Base Types/Aspects services

    @BrilabexServiceDefinition(
            name = "GetBaseTypes",
            description = "Return a list of valid base types",
            category = "BaseTypes"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "List of base types",
            baseType = "INFOTABLE",
            aspects = {"dataShape:EntityList"}
    )
    @BrilabexExtensionApiMethod(since = {7, 2, 0})
    public InfoTable GetBaseTypes(
            @BrilabexServiceParameter(
                    name = "characteristic",
                    description = "Usage type (PropertyDefinition, FieldDefinition, etc.)",
                    baseType = "STRING"
            )
                    String characteristic
    ) throws Exception {
        // Matching ignores case; a characteristic not listed here returns an InfoTable with no
        // fields and no rows.
        if (characteristic.equalsIgnoreCase("*")) {
            return createBaseTypeInfoTableFromList(BaseTypes.GetBaseTypeList());
        } else if (characteristic.equalsIgnoreCase(RelationshipTypes.BrilabexRelationshipTypes.PropertyDefinitions.name())) {
            return createBaseTypeInfoTableFromList(BaseTypes.GetPropertyDefinitionBaseTypeList());
        } else if (characteristic.equalsIgnoreCase(RelationshipTypes.BrilabexRelationshipTypes.ParameterDefinitions.name())) {
            return createBaseTypeInfoTableFromList(BaseTypes.GetParameterDefinitionBaseTypeList());
        } else if (characteristic.equalsIgnoreCase(RelationshipTypes.BrilabexRelationshipTypes.FieldDefinitions.name())) {
            return createBaseTypeInfoTableFromList(BaseTypes.GetFieldDefinitionBaseTypeList());
        } else if (characteristic.equalsIgnoreCase(CHARACTERISTIC_RETURNTYPES)) {
            return createBaseTypeInfoTableFromList(BaseTypes.GetResultTypeBaseTypeList());
        }

        // no other types supported - return an empty info table.
        return new InfoTable();
    }

    @BrilabexServiceDefinition(
            name = "GetAspects",
            description = "Return a list of valid aspects",
            category = "Aspects"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "List of aspects",
            baseType = "INFOTABLE",
            aspects = {"dataShape:EntityList"}
    )
    @BrilabexExtensionApiMethod(since = {7, 2, 0})
    public InfoTable GetAspects(
            @BrilabexServiceParameter(
                    name = "baseType",
                    description = "Base type (STRING, NUMBER, BOOLEAN, etc.)",
                    baseType = "STRING"
            )
                    String baseType,
            @BrilabexServiceParameter(
                    name = "characteristic",
                    description = "Usage type (PropertyDefinition, FieldDefinition, etc.)",
                    baseType = "STRING"
            )
                    String characteristic
    ) throws Exception {
        // "*" and RootEntities ignore baseType; the other characteristics add the aspects specific
        // to baseType on top of their own list.
        if (characteristic.equalsIgnoreCase("*")) {
            return createAspectInfoTableFromList(Aspects.ALL_ASPECTS, null);
        } else if (characteristic.equalsIgnoreCase(RelationshipTypes.BrilabexRelationshipTypes.PropertyDefinitions.name())) {
            return createAspectInfoTableFromList(Aspects.PROPERTY_DEFINITION_ASPECTS, baseType);
        } else if (characteristic.equalsIgnoreCase(RelationshipTypes.BrilabexRelationshipTypes.EventDefinitions.name())) {
            return createAspectInfoTableFromList(Aspects.EVENT_DEFINITION_ASPECTS, baseType);
        } else if (characteristic.equalsIgnoreCase(RelationshipTypes.BrilabexRelationshipTypes.ServiceDefinitions.name())) {
            return createAspectInfoTableFromList(Aspects.SERVICE_DEFINITION_ASPECTS, baseType);
        } else if (characteristic.equalsIgnoreCase(RelationshipTypes.BrilabexRelationshipTypes.ParameterDefinitions.name())) {
            return createAspectInfoTableFromList(Aspects.PARAMETER_DEFINITION_ASPECTS, baseType);
        } else if (characteristic.equalsIgnoreCase(RelationshipTypes.BrilabexRelationshipTypes.FieldDefinitions.name())) {
            return createAspectInfoTableFromList(Aspects.FIELD_DEFINITION_ASPECTS, baseType);
        } else if (characteristic.equalsIgnoreCase(CHARACTERISTIC_ROOTENTITIES)) {
            return createAspectInfoTableFromList(Aspects.ROOT_ENTITY_ASPECTS, null);
        } else if (characteristic.equalsIgnoreCase(RelationshipTypes.BrilabexRelationshipTypes.RemotePropertyBindings.name())) {
            return createAspectInfoTableFromList(Aspects.REMOTE_PROPERTY_BINDING_ASPECTS, baseType);
        }

        // no other types supported - return an empty info table.
        return new InfoTable();
    }

    //endregion

    //region Package/Extension services

    @BrilabexServiceDefinition(
            name = "GetExtensionPackageDetails",
            description = "Return a list of Extensions associated with the specified ExtensionPackage",
            category = "Extensions"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "list of ExtensionPackages",
            baseType = "INFOTABLE",
            aspects = {"dataShape:EntityDescriptor"}
    )
    @BrilabexExtensionApiMethod(since = {7, 2, 0})
    public InfoTable GetExtensionPackageDetails(
            @BrilabexServiceParameter(
                    name = "packageName",
                    description = "ExtensionPackage name",
                    baseType = "STRING"
            )
                    String packageName
    ) throws Exception {
        ExtensionPackageManager manager = ExtensionPackageManager.getInstance();
        ExtensionPackage xPackage;
        InfoTable result;
        // An unknown package name yields an empty table rather than an error.
        xPackage = manager.getEntityDirect(packageName);
        if (xPackage != null) {
            result = xPackage.GetExtensionDetails();
        } else {
            result = new InfoTable();
        }

        return result;
    }

    @BrilabexServiceDefinition(
            name = "GetExtensionsInUse",
            description = "Return a list of Extensions associated with the specified ExtensionPackage that are being used",
            category = "Extensions"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "list of Extensions being used",
            baseType = "INFOTABLE",
            aspects = {"dataShape:NetworkConnection"}
    )
    @BrilabexExtensionApiMethod(since = {7, 2, 0})
    public InfoTable GetExtensionsInUse(
            @BrilabexServiceParameter(
                    name = "packageName",
                    description = "ExtensionPackage name",
                    baseType = "STRING"
            )
                    String packageName
    ) throws Exception {
        ExtensionPackageManager manager = ExtensionPackageManager.getInstance();
        ExtensionPackage xPackage;
        InfoTable result;
        // Same lookup as GetExtensionPackageDetails; an unknown package gives an empty table.
        xPackage = manager.getEntityDirect(packageName);
        if (xPackage != null) {
            result = xPackage.GetExtensionsInUse();
        } else {
            result = new InfoTable();
        }

        return result;
    }

    @BrilabexServiceDefinition(
            name = "DeleteExtensionPackage",
            description = "Deletes the specified ExtensionPackage and all associated Extensions if not in use",
            category = "Extensions"
    )
    public void DeleteExtensionPackage(
            @BrilabexServiceParameter(
                    name = "packageName",
                    description = "ExtensionPackage name",
                    baseType = "STRING"
            )
                    String packageName) throws Exception {
        // The caller's admin membership is checked before elevating to a superuser context; the
        // context is cleared in finally even if deletion or reporting fails.
        UserUtilities.validateAdminMembership();
        try{
            ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());
            ExtensionPackageManager manager = ExtensionPackageManager.getInstance();

            // delete the package
            manager.deleteEntity(packageName, "Deleting extension package", false);

            // report the remaining installed solutions
            SolutionCentralSubsystem.getSubsystemInstance().reportInstalledSolutions();
        } finally{
            ThreadLocalContext.clearSecurityContext();
        }
    }

    @BrilabexServiceDefinition(
            name = "GetInstalledExtensionDetails",
            description = "Get Installed Extension Details"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "Get Installed Extension Details",
            baseType = "INFOTABLE",
            aspects = {"dataShape:ExtensionDependencyDetails"}
    )
    @BrilabexExtensionApiMethod(since = {9, 1})
    public InfoTable GetInstalledExtensionDetails(
            @BrilabexServiceParameter(
                    name = "extensionNames",
                    description = "extension name(s)",
                    baseType = "INFOTABLE",
                    aspects = {
                            "dataShape:StringArrayElement",
                            "isRequired:true"
                    }
            )
                    InfoTable extensionNames) throws Exception {

        // Each input row's "element" names a package. Blank names are logged and skipped, unknown
        // names are skipped silently, and only the first row of each dependency response is kept.
        ValueCollectionList collections = extensionNames.getRows();
        ExtensionPackageManager manager = ExtensionPackageManager.getInstance();
        InfoTable table = InfoTableInstanceFactory.createInfoTableFromDataShape("ExtensionDependencyDetails");

        for (ValueCollection extension : collections) {

            String extensionName = extension.getStringValue("element");
            if (StringUtilities.isNotBlank(extensionName)) {

                ValueCollection prop = new ValueCollection();
                ExtensionPackage installedExtPackage = (ExtensionPackage) manager.getEntityCollection().get(extensionName);
                if (installedExtPackage != null) {
                    try {
                        InfoTable responseTable = installedExtPackage.GetExtensionDependencyDetails();
                        prop = responseTable.getRow(0);
                    } catch (Exception e) {
                        // One failing package aborts the whole call with an internal-error status;
                        // rows added for earlier packages are not returned.
                        _applicationLogger.error("Unable to get extension dependency details. {}", e.getMessage(), e);
                        throw new InvalidRequestException("Failed when getting extension dependency detail.", RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR, e);
                    }
                    table.addRow(prop);
                }
            }else{
                _applicationLogger.warn("Ignoring Empty extension name passed to GetInstalledExtensionDetails service");
            }
        }
        return table;
    }

    @BrilabexServiceDefinition(
            name = "GetPersistenceInformation",
            description = "Reports the persistence store information of the specified persistence provider",
            isPrivate = false
    )
    @BrilabexServiceResult(
            name = "result",
            description = "An infotable containing persistence store information for the specified persistence provider",
            baseType = "INFOTABLE",
            aspects = {"dataShape:PersistenceInformation"}
    )
    public InfoTable GetPersistenceInformation(
            @BrilabexServiceParameter(
                    name = "persistenceProviderName",
                    description = "Persistence Provider Entity Name",
                    baseType = "PERSISTENCEPROVIDERNAME"
            )
                    String persistenceProviderName
    ) throws Exception {
        // The lookup runs before the null check, and a null or unknown name both end in the same
        // NOT_ACCEPTABLE error.
        PersistenceProvider persistenceProvider = PersistenceProviderManager.getInstance().getEntityDirect(persistenceProviderName);
        if (persistenceProviderName == null || persistenceProvider == null) {
            throw new InvalidRequestException("Invalid persistence provider name", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
        return persistenceProvider.GetPersistenceInformation();
    }

    @BrilabexServiceDefinition(
            name = "GetPersistenceSchemaMetadata",
            description = "Reports the persistence store schema metadata of the specified persistence provider",
            isPrivate = false
    )
    @BrilabexServiceResult(
            name = "result",
            description = "An infotable containing persistence store schema metadata for the specified persistence provider",
            baseType = "INFOTABLE",
            aspects = {"dataShape:PersistenceSchemaMetadata"}
    )
    public InfoTable GetPersistenceSchemaMetadata(
            @BrilabexServiceParameter(
                    name = "persistenceProviderName",
                    description = "Persistence Provider Entity Name",
                    baseType = "PERSISTENCEPROVIDERNAME"
            )
                    String persistenceProviderName
    ) throws Exception {
        // Same validation as GetPersistenceInformation, then delegates to the provider for its
        // schema metadata.
        PersistenceProvider persistenceProvider = PersistenceProviderManager.getInstance().getEntityDirect(persistenceProviderName);
        if (persistenceProviderName == null || persistenceProvider == null) {
            throw new InvalidRequestException("Invalid persistence provider name", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
        return persistenceProvider.GetPersistenceSchemaMetadata();
    }

    @BrilabexServiceDefinition(
            name = "GetAllPersistenceInformation",
            description = "Reports the persistence store information for all current persistence providers",
            isPrivate = false
    )
    @BrilabexServiceResult(
            name = "result",
            description = "An infotable containing persistence store information for all persistence providers",
            baseType = "INFOTABLE",
            aspects = {"dataShape:AllPersistenceInformation"}
    )
    public InfoTable GetAllPersistenceInformation() throws Exception {
        // For each provider in ordered-list order, adds up to three rows, one for each of data,
        // model and property schema versions the provider's information object says it supports.
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape(PlatformSubsystem.TYPE_DATASHAPE_ALLPERSISTENCEINFORMATION);
        PersistenceProviderManager ppm = PersistenceProviderManager.getInstance();
        RootEntityCollection rec = ppm.getEntityCollection();
        for (RootEntity entity : rec.getOrderedList())
        {
            PersistenceProvider pp = (PersistenceProvider) entity;

            String persistenceProviderName = pp.getName();
            String persistenceProviderPackageName = pp.getPersistenceProviderPackageName();
            // The package is found by the name the provider reports, and the information provider
            // is then looked up by the provider's own name.
            PersistenceProviderPackage persistenceProviderPackage = PersistenceProviderPackageManager.getInstance().getEntityDirect(persistenceProviderPackageName);
            IPersistenceInformationProvider pip = persistenceProviderPackage.getPersistenceInformationProvider(persistenceProviderName);

            if(pip.isDataProviderSupported()) {
                ValueCollection dsvvc = new ValueCollection();
                dsvvc.SetStringValue("persistenceProvider", persistenceProviderName);
                dsvvc.SetStringValue("persistenceProviderPackage", persistenceProviderPackageName);
                dsvvc.SetStringValue("name", "DataSchemaVersion");
                dsvvc.SetStringValue("description", "DataSchemaVersion");
                dsvvc.SetStringValue("value", pip.getDataSchemaVersion());
                it.addRow(dsvvc);
            }

            if(pip.isModelProviderSupported()) {
                ValueCollection msvvc = new ValueCollection();
                msvvc.SetStringValue("persistenceProvider", persistenceProviderName);
                msvvc.SetStringValue("persistenceProviderPackage", persistenceProviderPackageName);
                msvvc.SetStringValue("name", "ModelSchemaVersion");
                msvvc.SetStringValue("description", "ModelSchemaVersion");
                msvvc.SetStringValue("value", pip.getModelSchemaVersion());
                it.addRow(msvvc);
            }

            if(pip.isPropertyProviderSupported()){
                ValueCollection msvvc = new ValueCollection();
                msvvc.SetStringValue("persistenceProvider", persistenceProviderName);
                msvvc.SetStringValue("persistenceProviderPackage", persistenceProviderPackageName);
                msvvc.SetStringValue("name", "PropertySchemaVersion");
                msvvc.SetStringValue("description", "PropertySchemaVersion");
                msvvc.SetStringValue("value", pip.getPropertySchemaVersion());
                it.addRow(msvvc);
            }
        }
        return it;
    }

    @BrilabexServiceDefinition(
            name = "SetGoogleMapsConnectionString",
            description = "Set the Google Api Url",
            category = "Permissions"
    )
    public static void SetGoogleMapsConnectionString(
            @BrilabexServiceParameter(
                    name = "googleMapsConnectionString",
                    description = "Required string to connect with Google",
                    baseType = "STRING"
            )
                    String googleAPIUrl
    ) throws Exception {
        // Null is ignored; any other value, including an empty string, is stored and the tables
        // are persisted at once.
        if (googleAPIUrl != null) {
            getSubsystemInstance().getConfigurationData().setValue(PLATFORM_INFORMATION, GOOGLE_MAPS_CONNECTION_STRING, googleAPIUrl);
            getSubsystemInstance().persistConfigurationTables();
        }
    }

    //endregion

    //region Config services

    @BrilabexServiceDefinition(
            isLocalOnly = true,
            name = "SetAllowMethodSwitch",
            description = "Allow method switching with request parameters (true is insecure)",
            category = "Permissions"
    )
    public void SetAllowMethodSwitch(
            @BrilabexServiceParameter(
                    name = "allowMethodSwitch",
                    description = "True if method switching is allowed (true is insecure)",
                    baseType = "BOOLEAN",
                    aspects = {"defaultValue:false"}
            )
                    Boolean allowMethodSwitch
    ) throws Exception {
        // Only administrative accounts may call this; a null value is rejected with NOT_FOUND
        // before anything changes.
        SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
        if (!securityContext.isAdministrativeAccount()) {
            throw new InvalidRequestException("SetAllowMethodSwitch may only be invoked by members of the Administrators group",
                    RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
        }

        if (allowMethodSwitch == null) {
            throw new InvalidRequestException("No parameter was provided", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        // The cache is updated before the table and the save, so request handling sees the new
        // value even if persisting then fails.
        setAllowMethodSwitch(allowMethodSwitch);
        getConfigurationData().setValue(PLATFORM_INFORMATION, PROPERTY_ALLOW_METHOD_SWITCH, allowMethodSwitch);
        logMethodSwitchWarning(allowMethodSwitch);
        persistConfigurationTables();
    }


    // Logs at warn level for both values so every change to the setting is recorded.
    private void logMethodSwitchWarning(boolean allowMethodSwitch) {
        if (allowMethodSwitch) {
            _applicationLogger.warn("PlatformSubSystem configuration - Allow Method Switch is being set to true");
        } else {
            _applicationLogger.warn("PlatformSubSystem configuration - Allow Method Switch is being set to false");
        }
    }

    @Deprecated
    @BrilabexServiceDefinition(
            isLocalOnly = true,
            name = "SetFilterContentType",
            description = "Filter content type on requests (false is insecure)",
            category = "Permissions"
    )
    public void SetFilterContentType(
            @BrilabexServiceParameter(
                    name = "filterContentType",
                    description = "False if content type is not filtered (false is insecure)",
                    baseType = "BOOLEAN",
                    aspects = {"defaultValue:true"}
            )
                    Boolean filterContentType
    ) throws Exception {
        // Same admin and null checks as SetAllowMethodSwitch, but no warning is logged.
        SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
        if (!securityContext.isAdministrativeAccount()) {
            throw new InvalidRequestException("SetFilterContentType may only be invoked by members of the Administrators group",
                    RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
        }

        if (filterContentType == null) {
            throw new InvalidRequestException("No parameter was provided", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        setFilterContentType(filterContentType);
        getConfigurationData().setValue(PLATFORM_INFORMATION, PROPERTY_FILTER_CONTENT_TYPE, filterContentType);
        persistConfigurationTables();
    }

    @BrilabexServiceDefinition(
            name = "GetModelPersistenceProviderName",
            description = "Returns the one and only model persistence provider name",
            category = "Settings"
    )
    @BrilabexServiceResult(
            name = "modelPersistenceProvider",
            description = "The model persistence provider name",
            baseType = "STRING"
    )
    public String GetModelPersistenceProviderName() {
        // The model provider name comes from the persistence handler, not from the configuration
        // table.
        return BrilaBexPersistenceHandler.getInstance().getModelPersistenceProviderName();
    }

    @BrilabexServiceDefinition(
            name = "GetModelPersistenceProviderPackageName",
            description = "Returns the one and only model persistence provider package name",
            category = "Settings"
    )
    @BrilabexServiceResult(
            name = "modelPersistenceProviderPackage",
            description = "The model persistence provider package name",
            baseType = "STRING"
    )
    public String GetModelPersistenceProviderPackageName() {
        return BrilaBexPersistenceHandler.getInstance().getModelPersistenceProviderPackageName();
    }

    @BrilabexServiceDefinition(
            name = "GetDefaultPropertyPersistenceProviderName",
            description = "Returns the default property persistence provider name",
            category = "Settings"
    )
    @BrilabexServiceResult(
            name = "propertyPersistenceProvider",
            description = "Default property persistence provider name",
            baseType = "STRING"
    )
    public String GetDefaultPropertyPersistenceProviderName() throws Exception {
        // Falls back to the model persistence provider when the table value is null or empty.
        String persistenceProviderName = (String) getConfigurationData().getValue(PLATFORM_INFORMATION, PROPERTY_PERSISTENCE_PROVIDER);
        if(StringUtilities.isNullOrEmpty(persistenceProviderName)){
            persistenceProviderName = BrilaBexPersistenceHandler.getInstance().getModelPersistenceProviderName();
        }
        return persistenceProviderName;
    }

    @BrilabexServiceDefinition(
            name = "GetDefaultPropertyPersistenceProviderPackageName",
            description = "Returns the default property persistence provider package name",
            category = "Settings"
    )
    @BrilabexServiceResult(
            name = "propertyPersistenceProviderPackage",
            description = "Default property persistence provider package name",
            baseType = "STRING"
    )
    public String GetDefaultPropertyPersistenceProviderPackageName() throws Exception {
        // Looks up the provider by the default property provider name and returns its package
        // name; a name with no matching provider leaves persistenceProvider null.
        PersistenceProvider persistenceProvider = getDefaultPropertyPersistenceProvider();
        return persistenceProvider.getPersistenceProviderPackageName();
    }

    @BrilabexServiceDefinition(
            name = "GetDefaultDataPersistenceProviderName",
            description = "Returns the default data persistence provider name",
            category = "Settings"
    )
    @BrilabexServiceResult(
            name = "dataPersistenceProvider",
            description = "Default data persistence provider name",
            baseType = "STRING"
    )
    public String GetDefaultDataPersistenceProviderName() throws Exception {
        // Falls back to the model persistence provider when the dataPersistenceProvider value is
        // null or empty.
        String persistenceProviderName = (String) getConfigurationData().getValue(PLATFORM_INFORMATION, DATA_PERSISTENCE_PROVIDER);
        if(StringUtilities.isNullOrEmpty(persistenceProviderName)){
            persistenceProviderName = BrilaBexPersistenceHandler.getInstance().getModelPersistenceProviderName();
        }
        return persistenceProviderName;
    }

    @BrilabexServiceDefinition(
            name = "GetGoogleMapsConnectionString",
            description = "Return the URL with API key to connect with Google",
            category = "Settings"
    )
    @BrilabexServiceResult(
            name = "GetGoogleMapsConnectionString",
            description = "Return the Url API Key to connect with Google",
            baseType = "STRING"
    )

    public String GetGoogleMapsConnectionString() throws Exception {
        // Returns the stored value as is, or null when none has been set.
        return (String) getConfigurationData().getValue(PLATFORM_INFORMATION, GOOGLE_MAPS_CONNECTION_STRING);
    }
    @BrilabexServiceDefinition(
            name = "GetDefaultDataPersistenceProviderPackageName",
            description = "Returns the default data persistence provider package name",
            category = "Settings"
    )
    @BrilabexServiceResult(
            name = "dataPersistenceProviderPackage",
            description = "Default data persistence provider package name",
            baseType = "STRING"
    )
    public String GetDefaultDataPersistenceProviderPackageName() throws Exception {
        // Resolves the default data provider and returns its package name.
        PersistenceProvider persistenceProvider = getDefaultDataPersistenceProvider();
        return persistenceProvider.getPersistenceProviderPackageName();
    }

    //endregion

    //region Metrics services

    @BrilabexServiceDefinition(
            name = "StartMetricsCollectionService",
            description = "Start background metrics collection",
            category = "Settings"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "Status of the background metrics collection thread",
            baseType = "STRING"
    )
    public String StartMetricsCollectionService() throws Exception {
        // Returns the status text from startMetricsCollectionService, which does nothing if the
        // reporter is already running.
        return startMetricsCollectionService();
    }

    @BrilabexServiceDefinition(
            name = "StopMetricsCollectionService",
            description = "Stop background metrics collection",
            category = "Settings"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "Status of the background metrics collection thread",
            baseType = "STRING"
    )
    public String StopMetricsCollectionService() throws Exception {
        return stopMetricsCollectionService();
    }

    @BrilabexServiceDefinition(
            name = "RequestReportingConfiguration",
            description = "Request reporting configuration from Vendor",
            isPrivate = true,
            category = "Settings"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "Configuration result",
            baseType = "INFOTABLE",
            aspects = {"dataShape:MetricsReportingConfiguration"}
    )
    public InfoTable RequestReportingConfiguration(
            @BrilabexServiceParameter(
                    name = "username",
                    description = "Customer username for Vendor portal",
                    baseType = "STRING"
            )
                    String username,
            @BrilabexServiceParameter(
                    name = "password",
                    description = "Customer password for Vendor",
                    baseType = "STRING"
            )
                    String password
    ) throws Exception {
        // Needs a platform instance id, which also goes into the request as "guid".
        if (getPlatformInstanceId() == null) {
            throw new InvalidRequestException("Instance ID is not available.", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        JSONObject content = new JSONObject();
        // Evaluation licenses identify themselves by the trial GUID under "prsptid"; other
        // licenses by the customer id under "custno". Missing either value stops the request with
        // NOT_ACCEPTABLE.
        if (IsEvaluationVersion()) {
            UUID id = getTrialEditionMetricsGUID();

            if (id == null) {
                throw new InvalidRequestException("Trial Edition metrics guid is not available.", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
            }

            content.put("prsptid", id);
        } else {
            String id = getLicensingCustomerId();

            if (StringUtils.isBlank(id)) {
                throw new InvalidRequestException("Customer id is not available.", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
            }

            content.put("custno", id);
        }

        content.put("username", username);
        content.put("password", password);
        content.put("guid", getPlatformInstanceId());

        try {
            JSONObject headers = new JSONObject();
            // The request carries one extra header whose value is decrypted at call time.
            headers.put("PTC_PSK", SecureInternal.decrypt("qyioSPlojo02XbjYGbFL+eJNihRNGcPUl/GPMn2y/aRp8yvYmFyZN0OTiG9/NcNd"));

            JSONObject config = requestMetricsConfig(headers, content, username, password);

            // A status of 400 or above in responseStatus is turned into an InvalidRequestException
            // with the matching REST status and the server's reason phrase.
            if (config.getJSONObject("responseStatus").getInt("statusCode") >= 400) {
                RESTAPIConstants.StatusCode resultStatus = RESTAPIConstants.StatusCode.fromHttpCode((short) config.getJSONObject("responseStatus").getInt("statusCode"));

                throw new InvalidRequestException("Error received from provision server: " + config.getJSONObject("responseStatus").getString("reasonPhrase"), resultStatus);
            }

            if (!config.getBoolean("AccountValidated")) {
                throw new InvalidRequestException("Account not recognized.", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
            } else if (config.has("CustomerNumber") && IsEvaluationVersion()) {
                config.put("TrialCustomerNumber", config.getString("CustomerNumber"));
                config.remove("CustomerNumber");
            }

            // Transport keys are dropped so that only the configuration values remain when the
            // JSON is added as a row.
            config.remove("_cookies");
            config.remove("headers");
            config.remove("responseStatus");

            InfoTable result = new InfoTable(_reportConfiguration);
            result.AddRow(config);

            return result;
        } catch (IOException e) {
            // Only IOException is mapped to "could not reach provision server"; other failures
            // propagate unchanged.
            throw new InvalidRequestException("Could not reach provision server.", RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR, e);
        }
    }

    @BrilabexServiceDefinition(
            name = "AttemptMetricsAutoEnrollment",
            description = "Attempts to automatically opt in users to brilabex metrics reporting.",
            isPrivate = true,
            category = "Settings"
    )
    public void AttemptMetricsAutoEnrollment() throws Exception {
        // Without an installed license, the retry executor is started and the method returns; each
        // retry calls this method again.
        Boolean ready = isLicenseInstalled();
        if (!ready) {
            startMetricsEnrollmentDelayService();
            return;
        }

        // Already enrolled and internal licenses leave every setting unchanged; either way the
        // retry executor is stopped.
        if (isEnrolledInMetricsReporting()) {
            _applicationLogger.info("Automatic metrics enrollment canceled. Appears enrollment has already occurred.");
        } else if (IsInternalVersion()) {
            _applicationLogger.info("Automatic metrics enrollment canceled. Does not apply to internal developer licenses.");
        } else {
            // Enrollment is tried only when PlatformSettings allows it and an instance id exists.
            // Any enrollment or validation failure turns the result to false.
            Boolean isMetricsReportingAllowed = getMetricsAutoReportingEnabled();
            if (getPlatformInstanceId() == null) {
                isMetricsReportingAllowed = Boolean.FALSE;
            }
            try {
                if (isMetricsReportingAllowed) {
                    startMetricsEnrollment();
                    validateMetricsRequestConfig(true);
                }
            } catch (Exception ex) {
                _applicationLogger.error("Was not able to complete metrics auto enrollment. {}", ex.getMessage(), ex);
                isMetricsReportingAllowed = Boolean.FALSE;
            }
            // The outcome is written to both the table and PlatformSettings and then saved; the
            // save also starts or stops reporting if the subsystem is running and the value
            // changed.
            setConfigurationSetting(METRICS_REPORTING, PROPERTY_METRICS_OPT_IN, isMetricsReportingAllowed);
            setMetricsAutoReportingEnabled(isMetricsReportingAllowed);
            persistConfigurationTables();
        }
        stopMetricsEnrollmentDelayService();
    }

    @BrilabexExtensionApiMethod(since = {9, 0})
    @BrilabexServiceDefinition(name = "GetGhostEntities", description = "Get the entities which have not been persisted", category = "Entities")
    @BrilabexServiceResult(name = "result", description = "List of entity references in the project", baseType = "INFOTABLE", aspects = {"dataShape:EntityReference"})
    public InfoTable GetGhostEntities() throws Exception {
        // Lists entities that exist in memory but have not been persisted.
        return GhostEntitiesUtilities.getGhostEntities();
    }

    @BrilabexExtensionApiMethod(since = {9, 0})
    @BrilabexServiceDefinition(name = "DeleteGhostEntities", description = "Delete the entities which have not been persisted", category = "Entities")
    public void DeleteGhostEntities(@BrilabexServiceParameter(name = "deleteGhostEntitiesInAllInstances", description = "Delete all ghost entities in all instances", baseType = "BOOLEAN", aspects = {"defaultValue:false"} ) Boolean deleteGhostEntitiesInAllInstances) throws Exception {
        // Deletes local ghost entities first; with the flag set, it then queues an entity event
        // named after this subsystem and IEntityCustomProcessEvent, which process() handles.
        GhostEntitiesUtilities.deleteGhostEntities();

        if(deleteGhostEntitiesInAllInstances)
        {
            EntityEventProcessor.getInstance().addEntityEventToCache(Collections.singletonList(this.getName() + ":" + IEntityCustomProcessEvent.class.getSimpleName()));
        }
    }

    @BrilabexServiceDefinition(
            name = "StartMetricsEnrollment",
            description = "Attempts to opt in users to brilabex metrics reporting.",
            isPrivate = true,
            category = "Settings"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "An infotable with the values of the Metrics Reporting Configuration",
            baseType = "INFOTABLE"
    )
    public InfoTable StartMetricsEnrollment() throws Exception {
        // Unlike AttemptMetricsAutoEnrollment, this leaves the opt-in flag untouched, rethrows
        // enrollment failures, and without a license only logs a warning.
        Boolean ready = isLicenseInstalled();
        if (ready) {

            boolean isMetricsReportingAllowed = true;
            if (getPlatformInstanceId() == null) {
                isMetricsReportingAllowed = Boolean.FALSE;
            }
            try {
                if (isMetricsReportingAllowed) {
                    startMetricsEnrollment();
                    validateMetricsRequestConfig(true);
                    persistConfigurationTables();
                }
            } catch (Exception ex) {
                _applicationLogger.error("Was not able to complete metrics auto enrollment. {}", ex.getMessage(), ex);
                throw ex;
            }
        } else {
           _applicationLogger.warn("License not currently installed. Unable to start metrics enrollment.");
        }
        // Returns the MetricsReporting table whether or not enrollment ran.
        return GetConfigurationTable(METRICS_REPORTING);
    }

    private void startMetricsEnrollment() throws Exception {
        // Uses the metrics credentials from PlatformSettings; the first row of the result holds
        // the provisioning values.
        InfoTable config = RequestReportingConfiguration(getMetricsUser(), getMetricsPassword());

        ValueCollection configData = config.getFirstRow();

        String platformId = PlatformSettings.getInstance().getPlatformId();
        // Key and bind id are stored as secrets under the platform id plus a suffix, matching what
        // getMetricsAppKey and getRemoteBindId read back.
        SecurityManagerBootstrapper.getInstance().setSecret(platformId + PROPERTY_METRICS_APP_KEY, (String) configData.getValue("CustomerAppKey"));
        SecurityManagerBootstrapper.getInstance().setSecret(platformId + PROPERTY_METRICS_BIND_ID, (String) configData.getValue("CustomerRemoteThingName"));
        setConfigurationSetting(METRICS_REPORTING, PROPERTY_METRICS_REMOTE_URL, configData.getValue("BrilabexURL"));
        setConfigurationSetting(METRICS_REPORTING, PROPERTY_METRICS_CUSTOMER_NAME, configData.getValue("CustomerName"));
        // Evaluation licenses store the trial number in trialScn; all others store the customer
        // number in scn.
        if (IsEvaluationVersion()) {
            setConfigurationSetting(METRICS_REPORTING, PROPERTY_METRICS_TRIAL_SCN, configData.getValue("TrialCustomerNumber"));
        } else {
            setConfigurationSetting(METRICS_REPORTING, PROPERTY_METRICS_SCN, configData.getValue("CustomerNumber"));
        }
    }

    @BrilabexServiceDefinition(
            name = "IsEnrolledInMetricsReporting",
            description = "Gets the authorization status of metrics enrollment",
            isPrivate = true,
            category = "Settings"
    )
    @BrilabexServiceResult(
            name = "result",
            baseType = "BOOLEAN"
    )
    public boolean IsEnrolledInMetricsReporting() throws Exception {
        // Enrolled means a non-blank app key secret exists.
        return isEnrolledInMetricsReporting();
    }

    @BrilabexServiceDefinition(
            name = "IsPropertyIndexingEnabled",
            description = "Indicates whether or not property indexing is enabled",
            isPrivate = true,
            category = "Configuration"
    )
    @BrilabexServiceResult(
            name = "result",
            baseType = "BOOLEAN"
    )
    public boolean IsPropertyIndexingEnabled() throws Exception {
        // Always true.
        return true;
    }
    //end region

    // Persistence Utility methods

    public static IModelProviderFactory getModelProvider() throws Exception {
        // Throws when no model persistence provider package can be found;
        // getDefaultModelPersistenceProvider returns null in that case instead.
        IPersistenceProviderPackage ppp = getModelPersistenceProviderPackage();
        if (null == ppp) {
            throw new NullPointerException("ModelPersistenceProviderPackage is null.");
        }
        return ppp.getModelProvider();
    }

    /**
     * The model provider of the configured model persistence provider package, or null when no
     * package (or provider) can be had yet, so that callers can fall back to the built-in one.
     */
    public IModelProviderFactory getDefaultModelPersistenceProvider() {
        try {
            IPersistenceProviderPackage ppp = getModelPersistenceProviderPackage();
            return ppp != null ? ppp.getModelProvider() : null;
        } catch (Exception e) {
            _applicationLogger.warn("Unable to get the model provider of the model persistence provider package", e);
            return null;
        }
    }

    public static IModelSearchProvider getSearchProvider() {
        // Needs both the package and the model provider; the search provider is chosen by the
        // provider's name within that package.
        IPersistenceProviderPackage ppp = getModelPersistenceProviderPackage();
        if (null == ppp) {
            throw new NullPointerException("ModelPersistenceProviderPackage is null.");
        }

        PersistenceProvider pp = getModelPersistenceProvider();
        if ( null == pp ) {
            throw new NullPointerException("ModelPersistenceProvider is null.");
        }

        return ppp.getModelSearchProvider(pp.getName());
    }

    public static IModelAndIndexedPropertySearchProvider getModelAndIndexedPropertySearchProvider() {
        // Same checks as getSearchProvider, returning the provider that searches model data and
        // indexed properties together.
        IPersistenceProviderPackage ppp = getModelPersistenceProviderPackage();
        if (null == ppp) {
            throw new NullPointerException("ModelPersistenceProviderPackage is null.");
        }

        PersistenceProvider pp = getModelPersistenceProvider();
        if ( null == pp ) {
            throw new NullPointerException("ModelPersistenceProvider is null.");
        }

        return ppp.getModelAndIndexedPropertySearchProvider(pp.getName());
    }

    private static IPersistenceProviderPackage getModelPersistenceProviderPackage() {
        // While the server runs, the package is looked up by the name the subsystem reports;
        // before that it comes straight from the persistence handler.
        if (BrilaBexServer.getInstance().isRunning()) {
            String persistenceProviderPackageName = getSubsystemInstance().GetModelPersistenceProviderPackageName();
            PersistenceProviderPackageManager pppMgr = PersistenceProviderPackageManager.getInstance();
            return pppMgr.getEntityDirect(persistenceProviderPackageName);
        } else {
            return BrilaBexPersistenceHandler.getInstance().getModelPersistenceProviderPackage();
        }
    }

    public static PersistenceProvider getModelPersistenceProvider() {
        // Same running/not-running split as the package lookup, for the provider itself.
        if (BrilaBexServer.getInstance().isRunning()) {
            String persistenceProviderName = getSubsystemInstance().GetModelPersistenceProviderName();
            PersistenceProviderManager ppMgr = PersistenceProviderManager.getInstance();
            return ppMgr.getEntityDirect(persistenceProviderName);
        } else {
            return BrilaBexPersistenceHandler.getInstance().getModelPersistenceProvider();
        }
    }

    public static IPersistencePropertyProvider getDefaultPropertyProvider() throws Exception {
        // Resolves the default property provider's package and returns its property provider.
        return getDefaultPropertyPersistenceProvidePackage().getPropertyProvider();
    }

    private static PersistenceProviderPackage getDefaultPropertyPersistenceProvidePackage() throws Exception {
        // Finds the package by the name that GetDefaultPropertyPersistenceProviderPackageName
        // reports.
        String persistenceProviderPackageName = getSubsystemInstance().GetDefaultPropertyPersistenceProviderPackageName();
        PersistenceProviderPackageManager pppMgr = PersistenceProviderPackageManager.getInstance();
        return pppMgr.getEntityDirect(persistenceProviderPackageName);
    }

    public static PersistenceProvider getDefaultPropertyPersistenceProvider() throws Exception {
        // Returns null when the configured name has no provider entity.
        String persistenceProviderName = getSubsystemInstance().GetDefaultPropertyPersistenceProviderName();
        PersistenceProviderManager ppMgr = PersistenceProviderManager.getInstance();
        return ppMgr.getEntityDirect(persistenceProviderName);
    }

    public static PersistenceProvider getDefaultDataPersistenceProvider() throws Exception {
        // Uses the configured data provider name, or the model provider name when none is set.
        String persistenceProviderName = getSubsystemInstance().GetDefaultDataPersistenceProviderName();
        PersistenceProviderManager ppMgr = PersistenceProviderManager.getInstance();
        return ppMgr.getEntityDirect(persistenceProviderName);
    }

    public static void setDefaultDataPersistenceProvider(String dataPersistenceProviderName) throws Exception {
        // Null is ignored; otherwise the name is stored and the tables are persisted at once.
        if (dataPersistenceProviderName != null) {
            getSubsystemInstance().getConfigurationData().setValue(PLATFORM_INFORMATION, DATA_PERSISTENCE_PROVIDER, dataPersistenceProviderName);
            getSubsystemInstance().persistConfigurationTables();
        }
    }

    // Any exception, or a null on either side, gives false; otherwise the names are compared
    // exactly, case included.
    public static boolean isDefaultDataPersistenceProvider(String dataPersistenceProviderName) {

        boolean result = false;
        try {
            PlatformSubsystem platform = getSubsystemInstance();
            String defaultDataPersistenceProviderName = platform.GetDefaultDataPersistenceProviderName();
            if (defaultDataPersistenceProviderName != null && dataPersistenceProviderName != null) {
                result = defaultDataPersistenceProviderName.equals(dataPersistenceProviderName);
            } else {
                result = false;
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    public static void resetDefaultDataPersistenceProvider() throws Exception {
        // Points the data provider setting back at the model persistence provider's name.
        String defaultDataPersistenceProviderName = BrilaBexPersistenceHandler.getInstance().getModelPersistenceProviderName();
        setDefaultDataPersistenceProvider(defaultDataPersistenceProviderName);
    }

    //Metrics utilities
    private String startMetricsCollectionService() {
        // Does nothing if a reporter is already running, and only starts one when the logging
        // frequency in PlatformSettings is positive.
        String response = "Metrics Collection Service is running.";
        if (metricsLogReporter == null) {
            Integer loggingFrequency = PlatformSettings.getInstance().getMetricsLoggingFrequency();
            if (loggingFrequency > 0) {
                String loglevel = PlatformSettings.getInstance().getMetricsLoggingLevel();
                // Only metrics whose names start with the subsystem or persistence-provider
                // prefixes are logged.
                MetricFilter filter = ((name, metric) -> name.startsWith("Platform.Core.Subsystems") || name.startsWith("Platform.Core.PersistenceProvider"));
                metricsLogReporter = SystemMetricsLogReporter.forRegistry(MetricsStateManager.getInstance().getRegistry())
                        .outputTo(LogUtilities.getInstance().getApplicationLogger(getClass()))
                        .filter(filter).withLoggingLevel(loglevel).build();
                // The frequency is in minutes: a setting of 5 logs every five minutes.
                metricsLogReporter.start(loggingFrequency, TimeUnit.MINUTES);
                response = "Metrics Collection Service started.";
            } else {
                response = "The configuration setting for Metrics logging restricts the metrics logging service from being started.";
            }
        }
        return response;
    }

    private String stopMetricsCollectionService() {
        // Stops and clears the reporter so a later start builds a new one.
        String response = "Metrics Collection Service is not running.";

        if (metricsLogReporter != null) {
            metricsLogReporter.stop();
            metricsLogReporter = null;
            response = "Metrics Collection Service stopped.";
        }

        return response;
    }

    private void startMetricsReportingService() throws Exception {
        // The executor is created before the configuration is read, so concurrent start calls see
        // it as already running.
        if (_metricsReporterExecutor == null) {
            _metricsReporterExecutor = Executors.newSingleThreadScheduledExecutor();

            // Re-requests configuration if there is no app key or the stored SCN no longer matches
            // the license customer id.
            if(needsEnrollment())
            {
                updateMetricsConfiguration();
            }

            // The stored app key must parse as a UUID, or UUID.fromString throws and the error is
            // logged by setUpMetricsReporting.
            UUID appKey = UUID.fromString(getMetricsAppKey());
            URI url = new URI(getStringConfigurationSetting(METRICS_REPORTING, PROPERTY_METRICS_REMOTE_URL));
            String bindId = getRemoteBindId();

            SecureRandom random = new SecureRandom();
            byte[] values = new byte[128]; //the number of bytes to produce
            random.nextBytes(values);

            // The first report starts after a random offset in [0, 3,600,000) ms, so nodes started
            // together do not report at the same moment.
            int offset = (int) (60 * 60 * 1000 * random.nextDouble());
            double periodHrs = (double) getConfigurationSetting(METRICS_REPORTING, PROPERTY_METRICS_PERIOD_HOURS);
            if (periodHrs <= 0) {
                periodHrs = 24;
            }
            // The period is converted to milliseconds: 24 hours gives 86,400,000 ms and 0.5 gives
            // 1,800,000 ms.
            long period = (long) (60 * 60 * 1000 * periodHrs);

            _metricsReporterExecutor.scheduleAtFixedRate(new PhoneHomeReporter(appKey, url, bindId, getMetricsReportingMaxMessageSize()), offset, period, TimeUnit.MILLISECONDS);
        }
    }

    private void updateMetricsConfiguration() throws Exception {
        // The up-to-date check runs before enrollment changes the stored SCN; tables are saved
        // only when it was stale.
        boolean isLicenseConfigurationUpToDate = isLicenseConfigurationUpToDate();

        startMetricsEnrollment();
        validateMetricsRequestConfig(true);

        if (!isLicenseConfigurationUpToDate) {
            persistConfigurationTables();
        }
    }

    private String getMetricsAppKey() throws Exception {
        // Reads the app key secret under platform id plus "applicationKey".
        return SecurityManagerBootstrapper.getInstance().getSecret(PlatformSettings.getInstance().getPlatformId() + PROPERTY_METRICS_APP_KEY);
    }

    private String getRemoteBindId() throws Exception {
        // Reads the bind id secret under platform id plus "remoteBindId".
        return SecurityManagerBootstrapper.getInstance().getSecret(PlatformSettings.getInstance().getPlatformId() + PROPERTY_METRICS_BIND_ID);
    }

    private void stopMetricsReportingService() throws InterruptedException {
        // Asks running reports to finish, waits up to five seconds, then interrupts; the field is
        // cleared so a later start creates a new executor.
        if (_metricsReporterExecutor != null) {

            _metricsReporterExecutor.shutdown();
            if (!_metricsReporterExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                _metricsReporterExecutor.shutdownNow();
            }
            _metricsReporterExecutor = null;
        }
    }

    private void startMetricsEnrollmentDelayService() {
        // Schedules AttemptMetricsAutoEnrollment with a fixed delay; the first attempt waits one
        // full period, e.g. 15 minutes is 900,000 ms.
        if (_metricsEnrollmentDelayExecutor == null) {
            _metricsEnrollmentDelayExecutor = Executors.newSingleThreadScheduledExecutor();

            double delayMins = (double) getConfigurationSetting(METRICS_REPORTING, PROPERTY_METRICS_DELAY_MINUTES);
            if (delayMins <= 0) {
                delayMins = 15;
            }
            long period = (long) (60 * 1000 * delayMins);

            _metricsEnrollmentDelayExecutor.scheduleWithFixedDelay(
                    () -> {
                        final Logger logger = LogUtilities.getInstance().getApplicationLogger(PlatformSubsystem.class);
                        // Errors are logged inside the task, so one failed attempt does not cancel
                        // later ones.
                        try {
                            logger.info("Triggering AttemptMetricsAutoEnrollment service after scheduled delay.");
                            getSubsystemInstance().AttemptMetricsAutoEnrollment();
                        } catch (Exception ex) {
                            logger.error("Error triggering AttemptMetricsAutoEnrollment service via scheduled delay.", ex);
                        }
                    },
                    period, period, TimeUnit.MILLISECONDS);
        }
    }

    private void stopMetricsEnrollmentDelayService() throws InterruptedException {
        // Same shutdown pattern as the reporting executor, clearing the field at the end.
        if (_metricsEnrollmentDelayExecutor != null) {

            _metricsEnrollmentDelayExecutor.shutdown();
            if (!_metricsEnrollmentDelayExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                _metricsEnrollmentDelayExecutor.shutdownNow();
            }
            _metricsEnrollmentDelayExecutor = null;
        }
    }

    // Opting in without enrollment becomes false; opting out while enrolled on an evaluation
    // license becomes true; every other case is returned unchanged. The table is written only when
    // the value changed and setConfigIfAdjusted is true.
    protected Boolean adjustedMetricsOptInValue(Boolean desiredValue, Boolean setConfigIfAdjusted) throws Exception {

        Boolean adjustedValue = desiredValue;

        // Opting in requires enrollment; enrolled evaluation licenses stay opted in
        if (desiredValue && !isEnrolledInMetricsReporting()) {
            adjustedValue = Boolean.FALSE;
        } else if (!desiredValue && isEnrolledInMetricsReporting() && IsEvaluationVersion()) {
            adjustedValue = Boolean.TRUE;
        }

        if (!adjustedValue.equals(desiredValue) && setConfigIfAdjusted) {
            setConfigurationSetting(METRICS_REPORTING, PROPERTY_METRICS_OPT_IN, adjustedValue);
        }

        return adjustedValue;
    }

    private String getMetricsUser() {
        return PlatformSettings.getInstance().getMetricsUsername();
    }

    private String getMetricsPassword() {
        return PlatformSettings.getInstance().getMetricsPassword();
    }

    private JSONObject requestMetricsConfig(JSONObject headers, JSONObject content, String username, String password) throws Exception {
        // Posts the content JSON to the request URL from PlatformSettings with the given
        // credentials and headers; the returned JSON includes responseStatus, which the caller
        // checks.
        return HttpUtilities.PostJSON(PlatformSettings.getInstance().getMetricsRequestURL(), content, username, StringUtilities.stringToByteArray(password), headers, false, true, 2000.0, false, null, null, true, null, null, null, true);
    }

    private UUID getTrialEditionMetricsGUID() {
        // Comes from PlatformSettings; null makes RequestReportingConfiguration refuse evaluation
        // requests.
        return PlatformSettings.getInstance().getTrialInstanceGUID();
    }

    private Boolean getMetricsAutoReportingEnabled() {
        // Whether PlatformSettings allows automatic enrollment; AttemptMetricsAutoEnrollment
        // writes its outcome back through the setter below.
        return PlatformSettings.getInstance().isMetricsReportingEnabled();
    }

    private void setMetricsAutoReportingEnabled(boolean enabled) {
        PlatformSettings.getInstance().setMetricsReportingEnabled(enabled);
    }

    private String getLicensingCustomerId() throws LicensingException {
        return LicensingSubsystem.getSubsystemInstance().GetCustomerId();
    }

    private String getLicensingInstanceId() throws Exception {
        return LicensingSubsystem.getSubsystemInstance().GetInstanceId();
    }

    private Boolean isLicenseInstalled() throws Exception {
        return LicensingSubsystem.getSubsystemInstance().isLicenseInstalled();
    }

    private Boolean isEnrolledInMetricsReporting() {
        try {
            // Errors while reading the secret are logged and count as not enrolled.
            return StringUtils.isNotBlank(getMetricsAppKey());
        } catch (Exception e) {
            _applicationLogger.warn("Error occurred while getting Metrics App Key", e);
        }
        return false;
    }

    private boolean needsEnrollment() throws Exception {
        // True when the app key is missing or the stored SCN differs from the license customer id.
        return !isEnrolledInMetricsReporting() || !isLicenseConfigurationUpToDate();
    }

    private boolean isLicenseConfigurationUpToDate() throws Exception
    {
        // Compares the license customer id with the stored scn as strings: "12345" and "12345"
        // match.
        String customerId = getLicensingCustomerId();
        String customerNumber = getStringConfigurationSetting(METRICS_REPORTING, PROPERTY_METRICS_SCN);

        return customerId.equals(customerNumber);
    }

    private Boolean licenseTypeMatches(String type) throws Exception {
        // Returns false only when neither the server nor the licensing subsystem is running;
        // otherwise it compares the license model type with the given type.
        if (!BrilaBexServer.getInstance().isRunning() && !LicensingSubsystem.getSubsystemInstance().isRunning()) {
            return false;
        }
        return StringUtilities.areEquivalent(LicensingSubsystem.getSubsystemInstance().GetCurrentLicenseModelType(), type);
    }


    private void validateMetricsRequestConfig(boolean forceValidation) throws Exception {
        // The stored opt-in, default false, is adjusted to match enrollment and written back if
        // changed; checks run only when the result is true or forceValidation is set.
        boolean metricsOptIn = adjustedMetricsOptInValue(getBooleanConfigurationSettingWithDefault(METRICS_REPORTING, PROPERTY_METRICS_OPT_IN, Boolean.FALSE), Boolean.TRUE);

        if (metricsOptIn == true || forceValidation) {
            String name = getStringConfigurationSetting(METRICS_REPORTING, PROPERTY_METRICS_CUSTOMER_NAME);

            try {
                // Only the vendor's metrics hosts are accepted
                UUID.fromString(getMetricsAppKey());
                URI remoteUrl = new URI(getStringConfigurationSetting(METRICS_REPORTING, PROPERTY_METRICS_REMOTE_URL));
                if (!remoteUrl.getHost().endsWith(".vendor.example") && !remoteUrl.getHost().endsWith(".platform.example")) {
                    throw new InvalidRequestException("Invalid parameters", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
                }
            } catch (IllegalArgumentException e) {
                throw new InvalidRequestException("Invalid parameters", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE, e);
            }


            // Licenses that are neither evaluation nor internal need an SCN of at least 1,
            // evaluation licenses need a trial SCN that parses as a UUID, and internal ones need a
            // non-zero SCN.
            if (!IsEvaluationVersion() && !IsInternalVersion()) {
                int scn = (int) getConfigurationSetting(METRICS_REPORTING, PROPERTY_METRICS_SCN);
                if (scn < 1) {
                    throw new InvalidRequestException("Invalid SCN set", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
                }
            } else if (IsEvaluationVersion()) {
                String trialSCN = getStringConfigurationSetting(METRICS_REPORTING, PROPERTY_METRICS_TRIAL_SCN);
                try {
                    UUID.fromString(trialSCN);
                } catch (IllegalArgumentException e) {
                    throw new InvalidRequestException("Invalid Trial SCN set", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE, e);
                }
            } else if (IsInternalVersion()) {
                int scn = (int) getConfigurationSetting(METRICS_REPORTING, PROPERTY_METRICS_SCN);
                if (scn == 0) {
                    throw new InvalidRequestException("Invalid Internal SCN set", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
                }
            }

            // The name must be non-empty and free of control, format and other \p{C} characters: a
            // name containing a tab is rejected.
            if (name == null || !name.matches("[\\P{C}]+")) {
                throw new InvalidRequestException("Customer name is empty or contains illegal characters", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
            }

            try {
                // The bind id must pass the entity name rules, since it names a remote thing.
                EntityUtilities.validateEntityName(getRemoteBindId());
            } catch (Exception e) {
                throw new InvalidRequestException("Invalid parameters", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE, e);
            }
        }
    }

    private int getMetricsReportingMaxMessageSize() {
        // Passed to each PhoneHomeReporter as its maximum message size.
        return PlatformSettings.getInstance().getMetricsMaxMessageSize();
    }

    //endregion

    //region Migration Helper Methods

    @Override
    public void migrateHomeMashup(final boolean persist) throws Exception {
        // Migrates this subsystem's home mashup under a fixed mashup name.
        migrateHomeMashup(persist, "PlatformSubsystemHomeMashup");
    }

    public void migrate(ValueCollection systemInformation) throws Exception {
        // Runs only for systems whose recorded platform version is below 9.2.4, removing the
        // ComposerUsers invoke permission on GetDataConnectSettings and persisting that group's
        // runtime permissions. Errors are logged and not rethrown, so migration continues.
        if (!BrilaBexServer.isPlatformVersionGreaterOrEqualTo(systemInformation, 9, 2, 4)) {
            try {
                // remove the GetDataConnectSettings service permission for Composer Users
                final RunTimePermissionCollection permissions = getRunTimePermissions();
                if (permissions != null) {
                    Group group = GroupManager.getInstance().getEntityDirect("ComposerUsers");
                    EntityReference entityReference = new EntityReference(group);
                    Permission permissionToDelete = new Permission(entityReference, false);
                    if (permissionToDelete != null) {
                        permissions.deletePermission(PermissionTypes.ServiceInvoke, "GetDataConnectSettings", permissionToDelete);
                        AuthorizationManager.getInstance().persistPermissionsForEntity(entityReference, false, AuthorizationManager.PermissionCategory.RunTime);
                    }
                }
            } catch (Exception eRemove) {
                LogUtilities.logExceptionDetails(this.getClass(), eRemove);
                _applicationLogger.error("Error occurred migrating the PlatformSubsystem");
            }
        }
    }

    // Builds an EntityList table with one name/description row per installed persistence provider
    // package, for the packages gauge.
    private InfoTable getPersistenceProviderPackages() {

        RootEntityCollection packages = PersistenceProviderPackageManager.getInstance().getEntityCollection();

        InfoTable result = new InfoTable(DataShapeManager.getInstance().getDataShapeDefinition("EntityList"));
        for (RootEntity entity : packages.values()) {
            PersistenceProviderPackage provider = (PersistenceProviderPackage) entity;
            ValueCollection row = new ValueCollection();
            row.put("name", StringPrimitive.convertFromObject(provider.getName()));
            row.put("description", StringPrimitive.convertFromObject(provider.getDescription()));

            result.addRow(row);

        }
        return result;
    }

    private void registerPersistenceProviderPackageMetrics() {
        // The data and property package gauges return an empty string and log a warning when the
        // lookup fails, so reading them never throws.
        MetricsStateManager.registerGauge(MetricInfo.MODEL_PROVIDER_PACKAGE, () -> getSubsystemInstance().GetModelPersistenceProviderPackageName());
        MetricsStateManager.registerGauge(MetricInfo.DEFAULT_DATA_PROVIDER_PACKAGE, () -> {
            String result = "";
            try {
                result = getSubsystemInstance().GetDefaultDataPersistenceProviderPackageName();
            } catch (Exception e) {
                _applicationLogger.warn("Could not register {} metric", MetricInfo.DEFAULT_DATA_PROVIDER_PACKAGE.getName(), e);
            }
            return result;
        });
        MetricsStateManager.registerGauge(MetricInfo.DEFAULT_PROPERTY_PROVIDER_PACKAGE, () -> {
            String result = "";
            try {
                result = getSubsystemInstance().GetDefaultPropertyPersistenceProviderPackageName();
            } catch (Exception e) {
                _applicationLogger.warn("Could not register {} metric", MetricInfo.DEFAULT_PROPERTY_PROVIDER_PACKAGE.getName(), e);
            }
            return result;
        });
        MetricsStateManager.registerGauge(MetricInfo.PERSISTENCE_PROVIDER_PACKAGES, ()-> getSubsystemInstance().getPersistenceProviderPackages());
    }

    //endregion
}
