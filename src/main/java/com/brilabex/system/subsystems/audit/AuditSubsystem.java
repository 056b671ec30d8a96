/*
 * Records audit entries and serves the audit services (query, count, pagination metadata, archive,
 * purge, export and offline cleanup) over two storage paths: an AuditEngine when the
 * direct-persistence setting is on, otherwise the AuditDataTable thing. The setting is re-read on
 * every call, so each service routes per call, and most services first pass
 * validateAndAuditServiceUsage, which writes an audit entry about the service itself.
 * Initialization checks the provider, resolves its name and custom configuration, builds the
 * engine and schedules a daily reset of the audit counters. Archive export unzips dated chunk
 * files from the archive repository, localizes their rows and zips the result under an "audit"
 * mutex.
 */
package com.brilabex.system.subsystems.audit;

import com.codahale.metrics.Counter;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.ExecutorServiceUtilities;
import com.brilabex.common.utils.PathUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.communications.client.utilities.FileUtilities;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.localization.LocalizationUtils;
import com.brilabex.locking.Lock;
import com.brilabex.locking.LockHelper;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.metrics.MetricInfo;
import com.brilabex.metrics.MetricsStateManager;
import com.brilabex.persistence.common.AuditEngine;
import com.brilabex.persistence.provider.AuditQueryCriteria;
import com.brilabex.persistence.provider.PersistenceProvider;
import com.brilabex.persistence.provider.PersistenceProviderManager;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.resources.localization.RuntimeLocalizationFunctions;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.io.SafeFile;
import com.brilabex.system.ContextType;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.subsystems.Subsystem;
import com.brilabex.system.subsystems.SubsystemSingleton;
import com.brilabex.system.subsystems.audit.data.AuditCategory;
import com.brilabex.system.subsystems.audit.data.AuditDataTableThing;
import com.brilabex.system.subsystems.audit.data.AuditEntry;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.things.Thing;
import com.brilabex.things.repository.FileRepositoryThing;
import com.brilabex.things.scheduler.SchedulerThing;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ConfigurationTableCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.constants.QualityStatus;
import com.brilabex.types.data.filters.AndFilterCollection;
import com.brilabex.types.data.filters.BetweenFilter;
import com.brilabex.types.data.filters.IFilter;
import com.brilabex.types.data.filters.RangeFilter;
import com.brilabex.types.data.pagination.IPagination;
import com.brilabex.types.data.queries.Query;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.ISort;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.LongPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.Timespan;
import com.brilabex.types.primitives.structs.VTQ;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Declares the single-row AuditSettings configuration table, whose field names match the
 * AuditSettings constants below. The getters in this class cast these values straight to boolean,
 * Number, double and int, so a changed baseType breaks those casts. validateAuditSubsystemConfig
 * adds limits beyond the minimumValue aspect declared here: maxEntriesOnlineAuditData at least 0,
 * offlineAuditArchiveChunkSize at least 10000 and maxItemsQueryUpperLimit at least 500.
 */
@BrilabexConfigurationTableDefinitions(tables = {
        @BrilabexConfigurationTableDefinition(
                name = "AuditSettings",
                description = "Audit Processing Settings",
                isMultiRow = false,
                dataShape = @BrilabexDataShapeDefinition(fields = {
                        @BrilabexFieldDefinition(name = "enableDirectAuditPersistenceProvider", description = "Enable Direct Persistence for Audit Subsystem", baseType = "BOOLEAN", ordinal=0, aspects = {
                                "defaultValue:false", "friendlyName:Enable Direct Persistence for Audit Subsystem", }),
                        @BrilabexFieldDefinition(name = "auditPersistenceProvider", description = "The Persistence Provider where audit entries will be stored.", baseType = "PERSISTENCEPROVIDERNAME", ordinal = 1, aspects = {
                                "isReadOnly:true", "defaultValue:BrilabexPersistenceProvider",
                                "friendlyName:Audit Persistence Provider", }),
                        @BrilabexFieldDefinition(name = "offlineAuditArchiveChunkSize", description = "Number of audit entries that will be processed at a time, for a given day, when archiving Audit Messages offline.", baseType = "NUMBER", ordinal = 2, aspects = {
                                "defaultValue:50000.0", "friendlyName:Archive Audit Chunk Size", }),
                        @BrilabexFieldDefinition(name = "maxEntriesOnlineAuditData", description = "Maximum number of audit entries that will be kept online.", baseType = "NUMBER", ordinal = 3, aspects = {
                                "defaultValue:0", "friendlyName:Maximum entries for online audit data", }),
                        @BrilabexFieldDefinition(name = "maxItemsQueryUpperLimit", description = "Highest value that can be set for maxItems parameter for QueryAuditHistory.", baseType = "INTEGER", ordinal = 4, aspects = {
                                "defaultValue:5000", "friendlyName:Highest value that can be set for maxItems parameter for QueryAuditHistory", }),
                        @BrilabexFieldDefinition(name = "daysOnline", description = "Number of days of online audit data to maintain. "
                                + "Audit entries older than this will be removed from online storage.", baseType = "INTEGER", ordinal = 5, aspects = {
                                "defaultValue:60",
                                "friendlyName:Number of days of online audit data to maintain. "
                                + "Audit entries older than this will be removed from online storage.",
                                "minimumValue:0",
                        }),
                }))})
public class AuditSubsystem extends Subsystem {
	private static final Logger APPLICATION_LOG = LogUtilities.getInstance()
			.getApplicationLogger(AuditSubsystem.class);
	private static final Logger ERROR_LOG = LogUtilities.getInstance().getErrorLogger(AuditSubsystem.class);

	// Shared instance returned by getSubsystemInstance. The static isAuditEntryAllowed and the
	// metric gauges read through it rather than through a captured this.
	private static final SubsystemSingleton<AuditSubsystem> singleton = new SubsystemSingleton<>(AuditSubsystem.class);

	static final String AUDIT_SETTINGS = "AuditSettings";
	private static final String METRICS_RESET_EXECUTOR = "ResetPerformanceMetricsExecutor";

	public static final String AUDIT_CORE_APPLICATION_ID = "BrilaBexCore";
	// Delimiter passed to LocalizationUtils.applySubstitutions when message arguments are filled
	// into localized audit messages, both in query results and in archive exports.
	private static final String LOCALIZATION_TOKEN_DELIMITER = "__";
	// Suffix appended to a message key that has no localization, so an unresolved key K shows as
	// "K not found" instead of failing the row.
	private static final String MESSAGE_KEY_NOT_FOUND = " not found";

	private static final String AUDIT_ARCHIVE_FOLDER_NAME = "AuditArchive";
	private static final String TEMP_FOLDER = "temp";
	private static final String EXPORT_FOLDER = "export";
	// Matches names made of four, two and two digits separated by hyphens. It selects dated
	// archive folders, and validateArchivePath also uses it to require that a chunk file carries
	// the same date as its folder.
	private static final String ARCHIVE_DATE_REGEX = "\\d{4}-\\d{2}-\\d{2}";
	public static final String AUDIT_DATA_TABLE = "AuditDataTable";
	private static final String AUDIT_ARCHIVE_SCHEDULER = "AuditArchiveScheduler";
	private static final String AUDIT_ARCHIVE_SCHEDULER_DIRECT_PERSISTENCE = "AuditArchiveSchedulerDirectPersistence";
	private static final String LAST_ARCHIVED_TIME = "LastArchivedTime";
	private static final String LAST_ARCHIVED_TIME_DIRECT_PERSISTENCE = "LastArchivedTimeDirectPersistence";
	private static final String AUDIT_ARCHIVE_DIRECT_PERSISTENCE = "AuditArchiveDirectPersistence";
	private static final String AUDIT_ARCHIVE_FILE_REPOSITORY = "AuditArchiveFileRepository";
	// Prefix of usage message keys. addUsageAuditEntry appends '.' and the service name, so
	// QueryAuditHistory gives audit.Audit.ExecutedService.QueryAuditHistory.
	private static final String AUDIT_EXECUTED_SERVICE_MESSAGE = "audit.Audit.ExecutedService";
	private static final String ARCHIVE_AUDIT_HISTORY_DIRECT_PERSISTENCE = "ArchiveAuditHistoryDirectPersistence";
	private static final String QUERY_AUDIT_HISTORY = "QueryAuditHistory";
    private static final String QUERY_AUDIT_HISTORY_WITH_QUERY_CRITERIA = "QueryAuditHistoryWithQueryCriteria";
	private static final String GET_AUDIT_ENTRY_COUNT = "GetAuditEntryCount";
	private static final String ARCHIVE_AUDIT_HISTORY = "ArchiveAuditHistory";
	private static final String PURGE_AUDIT_DATA = "PurgeAuditData";
	private static final String EXPORT_AUDIT_DATA = "ExportAuditData";
	private static final String EXPORT_ONLINE_AUDIT_DATA = "ExportOnlineAuditData";
	private static final String CLEAN_UP_OFFLINE_AUDIT = "CleanUpOfflineAudit";

    // Optional thing whose AuditFailureData infotable property collects the entries that
    // insertAudit failed to store, each with a FailureMessage column.
    private static final String AUDIT_FAILURE_THING_NAME = "AuditFailure";
	private static final String AUDIT_FAILURE_PROPERTY_NAME = "AuditFailureData";
	private static final String FAILURE_MESSAGE = "FailureMessage";

	// Lower bound for offlineAuditArchiveChunkSize, checked by validateAuditArchiveChunkSize. The
	// declared default of 50000 lies above it.
	private static final double MIN_CHUNK_SIZE = 10000.0;
	// Page size used by getTimeStampToDeleteTheOnlineAuditData when it walks the legacy data table
	// newest-first. A page shorter than this marks the end of the table.
	private static final double ROW_COUNT_CHUNK_SIZE = 500.0;
	// Parses and prints the dated archive folder names. Joda formatters are immutable, so one
	// shared instance serves all threads.
	private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd");
	// Duration of the last audit archive run, exposed through the AUDIT_ARCHIVE_EXECUTION_TIME
	// gauge. It is assigned only through the package-private setter and reset methods below.
	private Long executionTimeForAuditArchive = 0L;
	// Created once in initializeSubsystem to run the daily counter reset, and shut down in
	// stopSubsystem.
	private ScheduledExecutorService metricsResetExecutor = null;
	// Built by createAuditEngine during initialization. Every direct-persistence path (insert,
	// query, count, purge and the ONLINE_AUDITS_DIRECT gauge) goes through it, and so does the
	// data shape set by applyTranslation, so those calls need initialization to have finished.
	private AuditEngine auditEngine;
	private String persistenceProviderName;
	// Holds either the provider defaults from the AuditSubsystemDefaults table or the subsystem's
	// own non-empty PersistenceProviderCustomSettings table. It is resolved once and handed to
	// AuditEngine.createInstance.
	private InfoTable persistenceProviderCustomConfig;
	// Name of the provider configuration table that defaults are read from. It must be set before
	// populatePersistenceProviderCustomSettings runs, and initializeSubsystem assigns it just
	// before that call.
	private String persistenceProviderDefaultSettingsTableName;

	public static AuditSubsystem getSubsystemInstance() {
		return singleton.getInstance();
	}

	// Any failure is logged and rethrown unchecked, so initialization aborts instead of leaving
	// auditEngine null. It uses persistenceProviderName and persistenceProviderCustomConfig, so
	// getPersistenceProviderAndCustomConfig must run first.
	private void createAuditEngine() {
		try {
			auditEngine = AuditEngine.createInstance(getID(), getName(), persistenceProviderName,
					persistenceProviderCustomConfig, getItemEntityType());
		} catch (Exception e) {
			APPLICATION_LOG.error("Unable to create auditEngine: {}", e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}

	// Runs before super.initializeSubsystem. The provider matters only with direct persistence on:
	// its package must then be one of the two named SQL provider packages, or initialization stops
	// with a not-implemented status. With direct persistence off, any provider passes.
	private void validatePersistenceProvider() throws InvalidRequestException {
		String persistenceProviderPackageName = PersistenceProviderManager.getInstance().getPersistenceProviderPackageName((String) getConfigurationSetting(AUDIT_SETTINGS, AuditSettings.AUDIT_PERSISTENCE_PROVIDER));

		if(isDirectPersistenceAuditEnabled() && !(persistenceProviderPackageName.equals("PostgresPersistenceProviderPackage") || persistenceProviderPackageName.equals("MssqlPersistenceProviderPackage"))){
			ERROR_LOG.error("Cannot enable direct audit implementation. Currently Data Provider must be set to Microsoft SQL Server or PostgreSQL.");
			throw new InvalidRequestException("Cannot enable direct audit implementation. Currently Data Provider must be set to Microsoft SQL Server or PostgreSQL.", RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		}
	}

	// Fills persistenceProviderName. A null or empty setting is replaced by the platform default,
	// which is saved into the AuditSettings table and persisted so later reads see it. Failures
	// here are only logged, so createAuditEngine may then run with an empty name or a null custom
	// config.
	private void getPersistenceProviderAndCustomConfig() {
		try {
			this.persistenceProviderName = getPersistenceProviderName();
			boolean shouldAddPersisitenceProviderToConfiguration = this.persistenceProviderName == null || this.persistenceProviderName.isEmpty();
			if (shouldAddPersisitenceProviderToConfiguration) {
				this.persistenceProviderName = getDefaultPersistenceProvider();
				getConfigurationData().setValue(AUDIT_SETTINGS, AuditSettings.AUDIT_PERSISTENCE_PROVIDER, this.persistenceProviderName);
                this.persistConfigurationTables();
			}

			populatePersistenceProviderCustomSettings();
		} catch (Exception e) {
			APPLICATION_LOG.error("Unable to get Persistence Provider and Custom Config", e);
		}
	}

	// Maps a missing setting to the empty string, so the caller tests a single emptiness
	// condition.
	private String getPersistenceProviderName() {
		String name = (String) getConfigurationSetting(AUDIT_SETTINGS, AuditSettings.AUDIT_PERSISTENCE_PROVIDER);
		if (name == null) {
			name = "";
		}
		return name;
	}

	private String getDefaultPersistenceProvider() throws Exception {
		return PlatformSubsystem.getSubsystemInstance().GetDefaultDataPersistenceProviderName();
	}

	// Resolves custom settings once; a non-null value skips everything. The provider is found by
	// the configured name and its defaults table is read first. If that read throws, the stored
	// PersistenceProviderCustomSettings table is dropped. If the stored table still exists, a
	// non-empty one replaces the defaults and an empty one is filled with them. A null
	// customConfigTable value makes requireNonNull throw, which the caller only logs.
	private void populatePersistenceProviderCustomSettings() throws Exception {
		if (this.persistenceProviderCustomConfig == null) {
			PersistenceProvider persistenceProvider = PersistenceProviderManager.getInstance().getEntity((String) getConfigurationData().getValue(AUDIT_SETTINGS, AuditSettings.AUDIT_PERSISTENCE_PROVIDER));
			try {
				this.persistenceProviderCustomConfig = persistenceProvider
						.getConfigurationTable(persistenceProviderDefaultSettingsTableName);
			} catch (Exception ex) {
				getConfigurationData().remove("PersistenceProviderCustomSettings");
			}

			if (getConfigurationData().containsEntity("PersistenceProviderCustomSettings")) {
				InfoTable customConfig = (InfoTable) getConfigurationData().getValue("PersistenceProviderCustomSettings",
						"customConfigTable");
				if (Objects.requireNonNull(customConfig).getRowCount().intValue() > 0) {
					this.persistenceProviderCustomConfig = customConfig;
				} else {
					getConfigurationData().setValue("PersistenceProviderCustomSettings", "customConfigTable",
							this.persistenceProviderCustomConfig);
				}
			}
		}
	}

	// Gate at the top of most public services. It rejects a blank service name with bad-request
	// and a disabled subsystem with service-unavailable, then records a usage entry. The entry is
	// written before the service does its work, so a request that later fails still appears in the
	// audit trail.
	private void validateAndAuditServiceUsage(String serviceName)
			throws InvalidRequestException {
		if (StringUtils.isBlank(serviceName)) {
			throw new InvalidRequestException("Argument [" + serviceName + "] cannot be null, empty or blank.",
					RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}

		if (!isEnabled()) {
			throw new InvalidRequestException(serviceName + " Service not available. Audit is disabled.",
					RESTAPIConstants.StatusCode.STATUS_SERVICE_UNAVAILABLE);
		}

		addUsageAuditEntry(serviceName);
	}

	// Builds a usage entry in the Audit category, keyed by service, with user and service
	// arguments. It is skipped when isAuditEntryAllowed rejects the category and key pair. With no
	// thread security context the user argument is the empty string. The entry goes through
	// insertAudit, so a storage failure never reaches the calling service.
	private void addUsageAuditEntry(String service) {
		String messageKey = AUDIT_EXECUTED_SERVICE_MESSAGE + '.' + service;
		if (isAuditEntryAllowed("audit.AuditCategory.Audit", messageKey)) {
			SecurityContext context = ThreadLocalContext.getSecurityContext();
			AuditEntry auditEntry = new AuditEntry("audit.AuditCategory.Audit", messageKey,
					generateServiceMessageArguments(context == null ? "" : context.getName(), service));
			auditEntry.setEntityReference(new EntityReference(this));
			insertAudit(auditEntry);
		}
	}

	// The keys user and service become columns of the entry's messageArgs. applyTranslation and
	// the archive export later substitute them into the localized message by these names.
	private ValueCollection generateServiceMessageArguments(String user, String service) {
		ValueCollection valueCollection = new ValueCollection();
		valueCollection.put("user", new StringPrimitive(user));
		valueCollection.put("service", new StringPrimitive(service));
		return valueCollection;
	}

	// Passed to AuditEngine.createInstance as the entity type of the entries the engine stores.
	@BrilabexExtensionApiMethod(since = {9, 0})
	public RelationshipTypes.BrilabexRelationshipTypes getItemEntityType() {
		return RelationshipTypes.BrilabexRelationshipTypes.AuditEntry;
	}

	public Long getExecutionTimeAuditArchive() {
		return this.executionTimeForAuditArchive;
	}

	void setExecutionTimeAuditArchive(Long value) {
		this.executionTimeForAuditArchive = value;
	}

	void resetExecutionTimeAuditArchive() {
		this.executionTimeForAuditArchive = 0L;
	}

	// Start and Stop always throw method-not-allowed. The subsystem's lifecycle runs through
	// initializeSubsystem and stopSubsystem instead.
	@Override
	@BrilabexServiceDefinition(name = "Start", description = "Starts the sub-system", category = "Lifecycle")
	public void Start()
			throws InvalidRequestException {
		throw new InvalidRequestException("Start is not supported on this Subsystem!",
				RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
	}

	@Override
	@BrilabexServiceDefinition(name = "Stop", description = "Stops the sub-system", category = "Lifecycle")
	public void Stop()
			throws InvalidRequestException {
		throw new InvalidRequestException("Stop is not supported on this Subsystem!",
				RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
	}

	// Order matters here. The provider check runs before the base initialization, and metrics are
	// registered before the engine exists, so the direct-count gauge yields null until then. The
	// defaults table name is set before the provider config is read, and the engine is built last
	// from that config.
	@Override
	protected void initializeSubsystem() throws Exception {
		validatePersistenceProvider();

		super.initializeSubsystem();

		registerMetrics();
		persistenceProviderDefaultSettingsTableName = "AuditSubsystemDefaults";
		getPersistenceProviderAndCustomConfig();
		createAuditEngine();

		// The reset executor is created only on the first initialization. The initial delay is the
		// gap from now to the instant built in nextMidnight, and the reset then repeats one day
		// after each run ends. scheduleWithFixedDelay measures from completion, so a slow reset
		// pushes later ones back slightly.
		if (this.metricsResetExecutor == null) {
			this.metricsResetExecutor = Executors.newSingleThreadScheduledExecutor();

			Calendar now = Calendar.getInstance();
			Calendar nextMidnight = Calendar.getInstance();
			nextMidnight.add(5, 1);
			nextMidnight.set(11, 0);
			nextMidnight.set(12, 0);
			nextMidnight.set(13, 0);
			nextMidnight.set(14, 0);

			long metricsResetExecutorInitialDelay = nextMidnight.getTimeInMillis() - now.getTimeInMillis();
			long metricsResetExecutorDelay = TimeUnit.DAYS.toMillis(1L);

			this.metricsResetExecutor.scheduleWithFixedDelay(new Runnable() {
				@Override
				public void run() {
					AuditSubsystem.this.resetSubsystemPerformanceMetrics();
				}
			}, metricsResetExecutorInitialDelay, metricsResetExecutorDelay, TimeUnit.MILLISECONDS);
		}
	}

	// Looked up by name on each call. A missing thing yields null, and any legacy call made on it
	// throws; insertAudit turns that into a failure entry.
	protected AuditDataTableThing getAuditDataTable() {
		return (AuditDataTableThing) ThingUtilities.findThingDirect(AUDIT_DATA_TABLE);
	}

	// MetricRegistry.counter returns the existing counter for the name or registers a new one, so
	// the first increment also creates it.
	private void incrementCounter(String name) {
		Counter counter = MetricsStateManager.getInstance().getRegistry().counter(name);
		counter.inc();
	}

	// Zeroes the counter by decrementing it by its current count, since Counter has no reset
	// method.
	private void resetCounter(String name) {
		Counter counter = MetricsStateManager.getInstance().getRegistry().counter(name);
		counter.dec(counter.getCount());
	}

	// Never throws to the caller. Until the subsystem runs (and while it is disabled) it does
	// nothing: before the start its audit storage is not initialized. Counters are
	// raised only after a successful write. On any failure the entry is logged and, if the
	// AuditFailure thing exists and is enabled, copied into its failure table with the error text.
	public void insertAudit(AuditEntry auditEntry) {
		try {
			if (isRunning()) {
				if (isDirectPersistenceAuditEnabled()) {
					insertAuditDirectPersistence(auditEntry);
				} else {
					insertAuditLegacy(auditEntry);
				}
				incrementCounter(MetricInfo.AUDIT_COUNT.getRegisteredName());
				// Only categories present in the metric map have a per-category counter. Entries
				// in any other category count only toward the total.
				MetricInfo categoryMetric = AuditCategory
						.getAuditCategoryMetricInfoMap().get(auditEntry.getCategory());

				if (categoryMetric != null) {
					incrementCounter(categoryMetric.getRegisteredName());
				}
			}
		} catch (Exception auditFailureException) {
			APPLICATION_LOG.error("Error while persisting audit logs : {}", auditEntry, auditFailureException);
			final Thing auditThing = ThingManager.getInstance().getEntityDirect(AUDIT_FAILURE_THING_NAME);
			if (auditThing == null || !auditThing.isEnabled()) {
				APPLICATION_LOG.error("Audit Subsytem failure entry failed: {}", auditFailureException);
				return;
			}
            // A null or empty exception message is replaced by a fixed text, so the FailureMessage
            // column is never blank.
            String errorMessage;
            if (auditFailureException.getMessage() != null && !auditFailureException.getMessage().isEmpty()) {
                errorMessage = auditFailureException.getMessage();
            } else {
                errorMessage = "Error while saving Audit Entry data";
            }
            addFailedAuditEntry(auditThing, auditEntry, errorMessage);
		}
	}

	// Rethrows after logging, so insertAudit skips the counters and records a failure entry
	// instead.
	private void insertAuditDirectPersistence(AuditEntry auditEntry) throws Exception {
		ArgumentValidator.validateNotNull(auditEntry, "Audit entry cannot be null");
		try {
			auditEngine.addEntry(auditEntry);
		} catch (Exception e) {
			APPLICATION_LOG.error("Unable to write audit entry for: {}", auditEntry, e);
			throw e;
		}
	}

	// Flattens the entry into the data table's values: messageArgs as a nested infotable, the
	// message key (not its text) in message, plus category and user. The entity name and type
	// become the source columns, so an entry without an entity reference fails here. Localization
	// happens only at read time, in applyTranslation.
	private void insertAuditLegacy(AuditEntry auditEntry) throws Exception {
		try {
			ValueCollection values = new ValueCollection();
			values.put("messageArgs", new InfoTablePrimitive(auditEntry.getMessageArgs().toInfoTable()));
			values.put("message", new StringPrimitive(auditEntry.getMessageKey()));
			values.put("auditCategory", new StringPrimitive(auditEntry.getCategory()));
			values.put("user", new StringPrimitive(auditEntry.getUsername()));
			getAuditDataTable().addDataTableEntry(null, null, auditEntry.getEntityReference().getEntityName(),
					auditEntry.getEntityReference().getType().toString(), values.toInfoTable());
		} catch (Exception eLog) {
			APPLICATION_LOG.error("Unable to write audit entry for: {}", auditEntry);
			throw eLog;
		}
	}

	// Steps run in this order: usage entry, maxItems check, date defaults, then query parsing.
	// Direct persistence builds newest-first criteria that include the category filter. The legacy
	// path instead passes the raw JSON query and the timespan ends to QueryAuditHistoryLegacy,
	// which merges them into filters. Either way the rows are localized for locale.
	@Deprecated
	@BrilabexServiceDefinition(name = QUERY_AUDIT_HISTORY, description = "Query the historical audit entries. This service is deprecated since release 8.3. Please use QueryAuditHistoryWithQueryCriteria service instead.", category = "Audit")
	@BrilabexServiceResult(name = "result", description = "Historical Audits", baseType = "INFOTABLE", aspects = {
			"dataShape:AuditHistory" })

	public InfoTable QueryAuditHistory(@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {
			"defaultValue:500", "minimumValue:1" }) Double maxItems,
									   @BrilabexServiceParameter(name = "startDate", description = "The earliest audit date to query", baseType = "DATETIME") DateTime startDate,
									   @BrilabexServiceParameter(name = "endDate", description = "The latest audit date to query", baseType = "DATETIME") DateTime endDate,
									   @BrilabexServiceParameter(name = "auditCategory", description = "Limit results to the specified audit category localization token", baseType = "STRING") String auditCategory,
									   @BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query,
									   @BrilabexServiceParameter(name = "locale", description = "The localizationTable locale that is used to localize the results", baseType = "STRING") String locale)
			throws Exception {
		validateAndAuditServiceUsage(QUERY_AUDIT_HISTORY);
		maxItems = checkMaxItemsParameter(maxItems);

		Timespan timespan = validateDatesAndGetTimespan(startDate, endDate);
		Query parsedQuery = createQueryFromJsonObject(query);

		if (isDirectPersistenceAuditEnabled()) {
			AuditQueryCriteria queryCriteria = new AuditQueryCriteria.AuditQueryCriteriaBuilder()
					.withTimespan(timespan).withQuery(parsedQuery).withOldestFirst(false).withMaxItems(maxItems.intValue())
					.withAuditCategory(auditCategory).createAuditQueryCriteria();
			return QueryAuditHistoryDirectPersistence(queryCriteria, locale);
		}	else {
			return QueryAuditHistoryLegacy(maxItems, auditCategory, query, timespan.getStart(), timespan.getEnd(), locale);
		}
	}

	// Works like QueryAuditHistory but takes no category. The legacy path passes null, so
	// updateQuery adds no category filter.
	@BrilabexServiceDefinition(name = QUERY_AUDIT_HISTORY_WITH_QUERY_CRITERIA, description = "Query the historical audit entries", category = "Audit")
	@BrilabexServiceResult(name = "result", description = "Historical Audits", baseType = "INFOTABLE", aspects = {
			"dataShape:AuditHistory" })

	public InfoTable QueryAuditHistoryWithQueryCriteria(@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {
			"defaultValue:500", "minimumValue:1" }) Double maxItems,
										@BrilabexServiceParameter(name = "startDate", description = "The earliest audit date to query", baseType = "DATETIME") DateTime startDate,
										@BrilabexServiceParameter(name = "endDate", description = "The latest audit date to query", baseType = "DATETIME") DateTime endDate,
										@BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query,
										@BrilabexServiceParameter(name = "locale", description = "The localizationTable locale that is used to localize the results", baseType = "STRING") String locale)
			throws Exception {
		validateAndAuditServiceUsage(QUERY_AUDIT_HISTORY_WITH_QUERY_CRITERIA);
		maxItems = checkMaxItemsParameter(maxItems);
		Timespan timespan = validateDatesAndGetTimespan(startDate, endDate);
		Query parsedQuery = createQueryFromJsonObject(query);
		if (isDirectPersistenceAuditEnabled()) {
			AuditQueryCriteria queryCriteria = new AuditQueryCriteria.AuditQueryCriteriaBuilder()
					.withTimespan(timespan).withQuery(parsedQuery).withOldestFirst(false).withMaxItems(maxItems.intValue())
					.createAuditQueryCriteria();
			return QueryAuditHistoryDirectPersistence(queryCriteria, locale);
		}	else {
			return QueryAuditHistoryLegacy(maxItems, null, query, timespan.getStart(), timespan.getEnd(), locale);
		}
	}

	// A null maxItems returns 500 without consulting the limit. Otherwise the value must lie
	// between 1 and the configured upper limit, both inclusive: with the default limit of 5000,
	// 5000 passes while 5001 and 0.5 throw not-acceptable. The result is a primitive double that
	// callers box back into maxItems.
	private double checkMaxItemsParameter(Double maxItems) throws InvalidRequestException {
		if (maxItems == null) {
			return 500;
		}
		int maxItemsQueryUpperLimit = getMaxItemsQueryUpperLimit();
		int maxItemsQueryLowerLimit = 1;

		if (maxItems < maxItemsQueryLowerLimit || maxItems > maxItemsQueryUpperLimit) {
			throw new InvalidRequestException(
					String.format("Maximum number of items (maxItems) to be returned cannot be greater than %s or less than %s",
							maxItemsQueryUpperLimit,maxItemsQueryLowerLimit),
					RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}

		return maxItems;
	}

	// Defaults the start to daysOnline plus one days before now, and the end to now. For example,
	// daysOnline 60 gives a start 61 days back, while an unreadable setting (-1) gives a start of
	// now. The order check runs only when both dates were supplied, so a given end that falls
	// before a defaulted start is not rejected here.
	private Timespan validateDatesAndGetTimespan(DateTime startDate, DateTime endDate) throws InvalidRequestException {
		DateTime now = DateTime.now();
		Timespan timespan = new Timespan();
		if (startDate == null) {
			timespan.setStart(now.minusDays(getAuditOnlineDaysToPersist() + 1));
		} else {
			timespan.setStart(startDate);
		}

		if (endDate == null) {
			timespan.setEnd(now);
		} else {
			timespan.setEnd(endDate);
			if (startDate != null && endDate.isBefore(startDate)) {
				throw new InvalidRequestException("EndDate cannot be before startDate.",
						RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
			}
		}
		return timespan;
	}

	// A null query becomes an empty Query, so the criteria builders always receive an object.
	private Query createQueryFromJsonObject(JSONObject query) {
		Query parsedQuery;
		if (query != null) {
			parsedQuery = new Query(query);
		} else {
			parsedQuery = new Query();
		}
		return parsedQuery;
	}

	// Queries through the engine, then localizes the rows for locale.
	private InfoTable QueryAuditHistoryDirectPersistence(AuditQueryCriteria queryCriteria, String locale) throws Exception {
		InfoTable results = queryEntriesWithCriteria(queryCriteria);
		return applyTranslation(results, locale);
	}

	// Shared by the direct-persistence query path and ExportOnlineAuditData.
	InfoTable queryEntriesWithCriteria(AuditQueryCriteria queryCriteria) throws Exception {
		return auditEngine.queryEntries(queryCriteria);
	}

	// Works only with direct persistence. Unlike the query services, it checks enablement through
	// the singleton and writes no usage entry. It counts the entries that match the timespan,
	// query and category, then reports pages for the effective page size. Any engine failure
	// becomes an internal-error response without the original cause.
	@BrilabexServiceDefinition(name = "GetPaginationMetadata", description = "Returns the base pagination metadata.",
            category = "Metadata")
	@BrilabexServiceResult(name = "result", description = "Number of pages and entries in database for specified page size.",
            baseType = "INFOTABLE", aspects = {"dataShape:AuditHistoryMetadata" })
    public InfoTable GetPaginationMetadata(@BrilabexServiceParameter(name = "startDate", description = "The earliest audit date to query", baseType = "DATETIME") DateTime startDate,
                                           @BrilabexServiceParameter(name = "endDate", description = "The latest audit date to query", baseType = "DATETIME") DateTime endDate,
                                           @BrilabexServiceParameter(name = "auditCategory", description = "Limit results to the specified audit category localization token", baseType = "STRING") String auditCategory,
                                           @BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query,
                                           @BrilabexServiceParameter(name = "pageSize", description = "Optional. Size of the returned page. Overrides information contained in the JSON Query paging attribute.", baseType = "INTEGER", aspects = {"minimumValue:1", "maximumValue:500"}) Integer pageSize) throws InvalidRequestException {
        if (!AuditSubsystem.getSubsystemInstance().isEnabled()) {
            throw new InvalidRequestException("GetPaginationMetadata Service not available. Audit is disabled.",
                    RESTAPIConstants.StatusCode.STATUS_SERVICE_UNAVAILABLE);
        }

        if (isDirectPersistenceAuditEnabled()) {
            validatePageSize(pageSize);
            Timespan timespan = validateDatesAndGetTimespan(startDate, endDate);
            Query parsedQuery = createQueryFromJsonObject(query);

            AuditQueryCriteria queryCriteria = new AuditQueryCriteria.AuditQueryCriteriaBuilder()
                    .withTimespan(timespan).withQuery(parsedQuery).withOldestFirst(false).withAuditCategory(auditCategory).createAuditQueryCriteria();

            try {
                long auditEntryCount = auditEngine.getEntryCount(queryCriteria);
                return createPaginatedMetadataInfoTable(pageSize, queryCriteria, auditEntryCount);
            } catch (Exception e) {
                throw new InvalidRequestException("Problem with getting entries count occurred",
                        RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
            }

        }
        else {
            throw new InvalidRequestException("Paginated Audit querying is available only for Direct Persistence implementation",
                    RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
        }
    }

    // A null size passes, because it may still come from the query's pagination. Any given size
    // must lie between 1 and 500 inclusive.
    private void validatePageSize(Integer pageSize) throws InvalidRequestException {
        if (pageSize != null && (pageSize < 1 || pageSize > 500)) {
            throw new InvalidRequestException(
                    "Page size must be greater than 0 and less or equal to 500",
                    RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
    }

    // Pages are the row count divided by the page size, rounded up. For example, 1201 rows at 500
    // per page give 2.402, so 3 pages; 0 rows give 0 pages.
    private InfoTable createPaginatedMetadataInfoTable(Integer pageSize, AuditQueryCriteria queryCriteria, long auditEntryCount) {
        InfoTable result = new InfoTable();
        DataShapeDefinition auditHistoryMetadata = DataShapeManager.getInstance().getDataShapeDefinition("AuditHistoryMetadata");
        result.setDataShape(auditHistoryMetadata);

        pageSize = validateAndGetPageSize(pageSize, queryCriteria);

        ValueCollection metadata = new ValueCollection();
        metadata.put("totalNumberOfRows", new LongPrimitive(auditEntryCount));
        metadata.put("totalNumberOfPages", new IntegerPrimitive(Math.ceil((double) auditEntryCount / pageSize)));

        result.addRow(metadata);
        return result;
    }

    // The page size is taken in this order: the explicit pageSize, then the size inside the
    // query's pagination, then 500.
    private Integer validateAndGetPageSize(Integer pageSize, AuditQueryCriteria queryCriteria) {
        if (pageSize == null) {
            IPagination pagination = queryCriteria.getQuery().getPagination();
            if (pagination != null) {
                pageSize = pagination.getPageSize();
            } else {
                pageSize = 500;
            }
        }
        return pageSize;
    }

    // Carries no service annotation; callers pass a source entity and may force user scoping. It
    // needs direct persistence and a non-empty thread security context. The source filter applies
    // only when both name and type are non-empty. Entries are limited to the caller's own user id
    // when forceUserContext is set or the caller is not an auditor, so only an auditor without
    // forcing sees every user's entries.
    public InfoTable queryAuditHistoryContextConstrained(Double maxItems, DateTime startDate, DateTime endDate, JSONObject query, String locale, String sourceName, String sourceType, boolean forceUserContext) throws Exception {
        if (!AuditSubsystem.getSubsystemInstance().isEnabled()) {
            throw new InvalidRequestException("queryAuditHistoryContextConstrained not available. Audit is disabled.",
                    RESTAPIConstants.StatusCode.STATUS_SERVICE_UNAVAILABLE);
        }
        maxItems = checkMaxItemsParameter(maxItems);
        Timespan timespan = validateDatesAndGetTimespan(startDate, endDate);
        Query parsedQuery = createQueryFromJsonObject(query);
        if (isDirectPersistenceAuditEnabled()) {
            SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
            if (securityContext != null && !securityContext.isEmpty()) {
                AuditQueryCriteria.AuditQueryCriteriaBuilder auditQueryCriteriaBuilder = new AuditQueryCriteria.AuditQueryCriteriaBuilder()
                        .withTimespan(timespan).withQuery(parsedQuery).withOldestFirst(false).withMaxItems(maxItems.intValue());
                if (sourceName != null && !sourceName.isEmpty() && sourceType != null && !sourceType.isEmpty()) {
                    auditQueryCriteriaBuilder.withSourceIds(getSourceId(sourceName, sourceType));
                }
                if (forceUserContext || !securityContext.isAuditor()) {
                    auditQueryCriteriaBuilder.withUserId(getUserId(securityContext));
                }
                AuditQueryCriteria queryCriteria = auditQueryCriteriaBuilder.createAuditQueryCriteria();
                return QueryAuditHistoryDirectPersistence(queryCriteria, locale);
            } else {
                throw new InvalidRequestException("User Security Context could not be retrieved.",
                        RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
            }
        } else {
            throw new InvalidRequestException("Querying audit data with context constraint is possible only for Direct Persistence.",
                    RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
        }
    }

    // Finds the user entity by the context's name and takes its reference key token as the Long id
    // the criteria filter on.
    private Long getUserId(SecurityContext securityContext) {
        RootEntity userEntity = BrilaBexEntityManager.getInstance().getEntityByEntityType(RelationshipTypes.BrilabexRelationshipTypes.User, securityContext.getName());
        return (Long) userEntity.getReferenceKey().token();
    }

    // An unknown entity throws not-acceptable before any query runs. The type string goes to the
    // entity manager exactly as given.
    private Long getSourceId(String sourceName, String sourceType) throws InvalidRequestException {
        RootEntity sourceEntity = BrilaBexEntityManager.getInstance().getEntityByEntityType(sourceType, sourceName);
        if (sourceEntity == null) {
            throw new InvalidRequestException(
                    String.format("Entity named '%s' with type '%s' not found.", sourceName, sourceType),
                    RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
        return (Long) sourceEntity.getReferenceKey().token();
    }

    // updateQuery merges the JSON query with the date range and category. The result is sent to
    // the data table with maxItems as its limit.
    private InfoTable QueryAuditHistoryLegacy(Double maxItems, String auditCategory, JSONObject query, DateTime startDate, DateTime endDate, String locale) throws Exception {
		InfoTable results = getAuditDataTable().QueryDataTableEntries(null, maxItems, null, null,
				(updateQuery(query, startDate, endDate, auditCategory).toJSON()));
		return applyTranslation(results, locale);
	}

    // Changes and returns the same table. It sets the engine's AuditHistory data shape, then in
    // each row replaces the category token with its localized form and the message key with
    // localized text filled from messageArgs. A failure on one field logs a warning and keeps the
    // stored value. A null table passes through as null.
    private InfoTable applyTranslation(InfoTable results, String locale) {
        if (results == null) {
            return null;
        }

        results.setDataShape(auditEngine.getAuditHistoryDataShape());

        results.getRows().forEach(auditEntry -> {
                    String categoryKey = auditEntry.getStringValue("auditCategory");
                    try {
                        auditEntry.setValue("auditCategory", new StringPrimitive(AuditCategory.getFormattedString(categoryKey, locale)));
                    } catch (Exception e) {
                        APPLICATION_LOG.warn("Unable to set the translated audit category for an entry", e);
                    }

                    String messageKey = auditEntry.getStringValue("message");
                    String translatedMessage = LocalizationUtils.applySubstitutions(this.getLocalizedMessage(messageKey, locale), getMessageArgsFromAuditEntryVC(auditEntry), LOCALIZATION_TOKEN_DELIMITER);
                    try {
                        auditEntry.setValue("message", new StringPrimitive(translatedMessage));
                    } catch (Exception e) {
                        APPLICATION_LOG.warn("Unable to set the translated audit message for an entry", e);
                    }
                }
        );
        return results;
    }

    // A null end stays an open bound. A given end is converted to epoch milliseconds for the
    // timestamp field.
    private IFilter createTimestampBetweenFilter(DateTime startDate, DateTime endDate) {
        return new BetweenFilter("timestamp", startDate == null ? null : Long.valueOf(startDate.getMillis()),
                endDate == null ? null : Long.valueOf(endDate.getMillis()), true);
    }

    // Keeps the caller's filters and ANDs the new constraints onto them. For example, a query with
    // filter F plus a start date and category C becomes AND(F, timestamp between start and an open
    // end, auditCategory EQ C). With no dates and no category, the filters are left untouched. A
    // query without sorters gets timestamp descending, so newest first.
    private Query updateQuery(JSONObject userQuery, DateTime startDate, DateTime endDate, String auditCategory) throws Exception {
        Query query = new Query(userQuery);
        query.parseQuery();

        if (startDate != null || endDate != null || StringUtilities.isNonEmpty(auditCategory)) {
            IFilter origFilters = query.getFilters();

            AndFilterCollection newFilters = new AndFilterCollection();
            if (origFilters != null) {
                newFilters.addFilter(origFilters);
            }

            if (startDate != null || endDate != null) {
                newFilters.addFilter(createTimestampBetweenFilter(startDate, endDate));
            }

            if (StringUtilities.isNonEmpty(auditCategory)) {
                newFilters.addFilter(
                        new RangeFilter("auditCategory", RangeFilter.Type.valueOf("EQ"), auditCategory, true));
            }
            query.setFilters(newFilters);
        }

        if (query.getSorters() == null) {
            query.setSorters(new GenericSorter("timestamp", Boolean.FALSE.booleanValue()));
        }

        return query;
    }

    // Both the lookup's "???" result and any exception become the key plus " not found"; key K
    // yields "K not found". One missing token therefore never fails a whole query or export.
    private String getLocalizedMessage(String messageKey, String locale) {
        String exceptionMessage = messageKey + MESSAGE_KEY_NOT_FOUND;

        try {
            String localizedMessage = RuntimeLocalizationFunctions.getEffectiveTokenForLanguage(locale, messageKey);
            if (localizedMessage.equals("???")) {
                localizedMessage = exceptionMessage;
            }
            return localizedMessage;
        } catch (Exception e) {
            return exceptionMessage;
        }
    }

    // Returns null when messageArgs is absent, is not an infotable or holds a null table.
    // Otherwise it returns the table's first row, whose columns are the substitution values.
    private ValueCollection getMessageArgsFromAuditEntryVC(ValueCollection auditEntry) {
        IPrimitiveType<?, ?> messageArgsPrim = auditEntry.getPrimitive("messageArgs");
        if (!(messageArgsPrim instanceof InfoTablePrimitive)) {
            return null;
        }

        InfoTable infoTable = ((InfoTablePrimitive) messageArgsPrim).getValue();
        return infoTable == null?null:infoTable.getFirstRow();
    }

	@Override
	public InfoTable GetClusterPerformanceMetrics() throws Exception {
		InfoTable metrics = super.GetClusterPerformanceMetrics();
		localizePerformanceMetricDisplayName(metrics);
		return metrics;
	}

	@Override
	protected InfoTable getSubsystemPerformanceMetrics() throws Exception {
		InfoTable metrics = super.getSubsystemPerformanceMetrics();
		localizePerformanceMetricDisplayName(metrics);
		return metrics;
	}

	// Only rows whose name starts with audit.AuditCategory. are renamed, using the formatted
	// display name from the overload that takes no locale. Other rows, and rows whose formatting
	// fails, keep their names. The table is changed in place.
	private InfoTable localizePerformanceMetricDisplayName(InfoTable infoTable) {
		infoTable.getRows().stream().filter((row) -> row.getStringValue("name").startsWith("audit.AuditCategory."))
				.forEach((row) -> {
					try {
						row.setValue("name", StringPrimitive.convertFromObject(
								(AuditCategory.getFormattedString(row.getStringValue("name"))),
								(new SerializationOptions())));
					} catch (Exception e) {
						APPLICATION_LOG.warn("Could not localize and add the metric: {}", row.getStringValue("name"));
					}
				});
		return infoTable;
	}

	// Returns -1 when daysOnline is unset or unreadable, and callers treat that differently. The
	// query default start becomes now, the legacy purge cutoff loses its day limit, and the gauge
	// reports -1.
	private int getAuditOnlineDaysToPersist() {
		Number auditOnlineDaysToPersist = -1;
		try {
			Object auditOnlineDays = getConfigurationData().getValue(AUDIT_SETTINGS, AuditSettings.DAYS_ONLINE);
			if(auditOnlineDays!=null) {
				auditOnlineDaysToPersist = (Number) auditOnlineDays;
			}
		} catch (Exception ex) {
			APPLICATION_LOG.warn("Not able to get the value of Days Online from AuditSubsytem configuration."  + ex.getMessage(), ex);
		}
		return auditOnlineDaysToPersist.intValue();
	}

	// Counts regular files anywhere under AuditArchive in the archive repository's root. It
	// returns 0 when the folder is missing and -1 when the count fails, and feeds the
	// AUDIT_ARCHIVE_FILES_COUNT gauge.
	private long getArchiveFilesCount() {
		long archiveFilesCount = -1;
		try {
			File auditArchiveFolder = new SafeFile(getConfiguredArchiveFileRepository()
					.getRootPath(), AUDIT_ARCHIVE_FOLDER_NAME);
			if (!auditArchiveFolder.exists()) {
				return 0;
			}

			try (Stream<Path> resources = Files.walk(auditArchiveFolder.toPath())) {
				archiveFilesCount = resources.filter((p) -> p.toFile().isFile()).count();
			}
		} catch (Exception ex) {
			APPLICATION_LOG.warn("Not Able to get the Audit Archive files Count." + ex.getMessage(), ex);
		}
		return archiveFilesCount;
	}

	// Returns -1.0 when the setting is unset or unreadable. In this class the value only feeds the
	// AUDIT_ARCHIVE_CHUNK_SIZE gauge.
	private double getArchiveChunkSize() {
		Number chunkSize = -1.0;
		try {
			Object configValue = getConfigurationData().getValue(AUDIT_SETTINGS, AuditSettings.OFFLINE_AUDIT_ARCHIVE_CHUNK_SIZE);
			if(configValue!=null) {
				chunkSize = (Number) configValue;
			}
		} catch (Exception ex) {
			APPLICATION_LOG.warn("Not Able to get the Audit Archive Chunk Size from AuditSubsystem configuration. " + ex.getMessage(), ex);
		}
		return chunkSize.doubleValue();
	}

	// Runs daily from metricsResetExecutor and zeroes the total counter and every per-category
	// counter in the metric map.
	@Override
	protected void resetSubsystemPerformanceMetrics() {
		resetCounter(MetricInfo.AUDIT_COUNT.getRegisteredName());
		AuditCategory.getAuditCategoryMetricInfoMap()
				.forEach((category, metricInfo) -> resetCounter(metricInfo.getRegisteredName()));
	}

	// Counts every stored entry on the active path, with no date range applied.
	@BrilabexServiceDefinition(name = GET_AUDIT_ENTRY_COUNT, description = "Get a count of audit table entries", category = "Audit")
	@BrilabexServiceResult(name = "result", description = "Audit entry count", baseType = "LONG")
	public Long GetAuditEntryCount()
			throws Exception {
		validateAndAuditServiceUsage(GET_AUDIT_ENTRY_COUNT);

		if(isDirectPersistenceAuditEnabled()) {
			return auditEngine.getEntryCount();
		} else {
			return getAuditDataTable().GetDataTableEntryCount().longValue();
		}
	}

	// olderThanDate is required. The LegacyAuditArchiver, built with the LastArchivedTime property
	// name and the AuditArchiveScheduler thing, runs only when direct persistence is off.
	// Otherwise the method logs a warning and returns normally, so the caller gets no error even
	// though nothing was archived.
	@BrilabexServiceDefinition(name = ARCHIVE_AUDIT_HISTORY, description = "Put all the audit entries older than the given date in Offline storage", category = "Audit")
	@BrilabexServiceResult(name = "result", baseType = "NOTHING")
	public void ArchiveAuditHistory(@BrilabexServiceParameter(name = "olderThanDate", description = "Archive all entries older than this date", baseType = "DATETIME") DateTime olderThanDate)
			throws Exception {
		validateAndAuditServiceUsage(ARCHIVE_AUDIT_HISTORY);

		if (olderThanDate == null) {
			throw new InvalidRequestException("olderThanDate cannot be null.",
					RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}
		if(!isDirectPersistenceAuditEnabled()) {
			LegacyAuditArchiver legacyAuditArchiver =  new LegacyAuditArchiver(LAST_ARCHIVED_TIME, getConfiguredArchiveScheduledThing());
			legacyAuditArchiver.archiveAuditHistory(olderThanDate);
		} else {
			APPLICATION_LOG.warn("AuditArchiveHistory did not run for legacy implementation because direct persistence was enabled");
		}
	}

	// Mirrors ArchiveAuditHistory for direct persistence, using the
	// LastArchivedTimeDirectPersistence property and its own scheduler thing. When direct
	// persistence is off it only logs a warning.
	@BrilabexServiceDefinition(name = ARCHIVE_AUDIT_HISTORY_DIRECT_PERSISTENCE, description = "Put all the audit entries older than the given date in Offline storage", category = "Audit")
	@BrilabexServiceResult(name = "result", baseType = "NOTHING")
	public void ArchiveAuditHistoryDirectPersistence(@BrilabexServiceParameter(name = "olderThanDate", description = "Archive all entries older than this date", baseType = "DATETIME") DateTime olderThanDate)
			throws Exception {
		validateAndAuditServiceUsage(ARCHIVE_AUDIT_HISTORY_DIRECT_PERSISTENCE);
		if (olderThanDate == null) {
			throw new InvalidRequestException("olderThanDate cannot be null.",
					RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}
		if(isDirectPersistenceAuditEnabled()) {
			DirectPersistenceAuditArchiver directPersistenceAuditArchiver =  new DirectPersistenceAuditArchiver(LAST_ARCHIVED_TIME_DIRECT_PERSISTENCE, getConfiguredArchiveDirectPersistenceScheduledThing());
			directPersistenceAuditArchiver.archiveAuditHistory(olderThanDate);
		} else {
			APPLICATION_LOG.warn("AuditArchiveHistory did not run for direct persistence implementation because legacy was enabled");
		}
	}

	// Takes no date; the cutoff comes from configuration. The legacy table uses getPurgeTimestamp
	// and direct persistence uses daysOnline. Each path archives entries up to the cutoff before
	// it deletes anything.
	@BrilabexServiceDefinition(name = PURGE_AUDIT_DATA, description = "Remove all the audit entries older than the given date from database.", category = "Audit")
	@BrilabexServiceResult(name = "result", baseType = "NOTHING")
	public void PurgeAuditData() throws Exception {
		validateAndAuditServiceUsage(PURGE_AUDIT_DATA);

		if (isDirectPersistenceAuditEnabled()) {
			purgeAuditDataDirectPersistence();
		}	else {
			purgeAuditDataLegacy();
		}
	}

	// Archives first, so entries at or before the cutoff reach offline storage before the LE
	// delete removes them. A delete failure is rethrown as not-acceptable, with the cutoff in the
	// message.
	private void purgeAuditDataLegacy() throws Exception {
		DateTime purgeTimeStamp = getPurgeTimestamp();
		archiveEntriesIfNeededLegacy(purgeTimeStamp);
		try {
			JSONObject filters = new JSONObject().put("filters", new JSONObject().put("type", "LE").put("fieldName", "timestamp").put("value",
					purgeTimeStamp.toString()));
			getAuditDataTable().deleteOnlineAuditData(filters);
		} catch (Exception e) {
			APPLICATION_LOG.error("Error while deleting the online audit entries older than" + purgeTimeStamp + " " + e.getMessage());
			throw new InvalidRequestException("Error while deleting the online audit entries older than " + purgeTimeStamp + " " + e.getMessage(),
					RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}
	}

	// Builds a newest-first query of the entries up to now and derives the cutoff from
	// maxEntriesOnlineAuditData and daysOnline. A null cutoff aborts the purge with
	// not-acceptable. One way to get null is daysOnline unset while the entry limit is 0 or not
	// reached.
	private DateTime getPurgeTimestamp() throws Exception {
		ISort timestampSorter = new GenericSorter();
		timestampSorter.setFieldName("timestamp");
		timestampSorter.setAscending(false);
		BetweenFilter betweenFilter = new BetweenFilter("timestamp", null, new DateTime(), true);
		Query query = new Query();
		query.setFilters(betweenFilter);
		query.setSorters(timestampSorter);

		double maxEntriesAuditOnlineDataConfig = getMaxEntriesOnlineAuditData();
		DateTime purgeTimeStamp = getTimeStampToDeleteTheOnlineAuditData(maxEntriesAuditOnlineDataConfig, query);

		if (purgeTimeStamp == null) {
			APPLICATION_LOG.error("Not able to calculate the time to purge the online audit entries. Not able to delete online audit entries");
			throw new InvalidRequestException("Not able to get the timestamp to delete audit entries.",
					RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}

		return purgeTimeStamp;
	}

	// Runs the archive service only if the last archive time is not after the cutoff. Because it
	// calls the public service, this also writes a usage entry for ArchiveAuditHistory.
	private void archiveEntriesIfNeededLegacy(DateTime purgeTimeStamp) throws Exception {
		DateTime lastArchiveTime = new DateTime(getLastArchiveTimeStamp());
		if (!lastArchiveTime.isAfter(purgeTimeStamp)) {
			ArchiveAuditHistory(purgeTimeStamp);
		}
	}

	// The cutoff is daysOnline days before now. Archiving runs first, then the engine purges the
	// entries older than the cutoff.
	private void purgeAuditDataDirectPersistence() throws Exception {
		int auditOnlineDaysToPersist = getAuditOnlineDaysToPersist();
		archiveEntriesIfNeededDirectPersistence(auditOnlineDaysToPersist);
		try {
			auditEngine.purgeEntries(DateTime.now().minusDays(auditOnlineDaysToPersist));
		} catch (Exception e) {
			APPLICATION_LOG.error("Error while deleting the online audit entries older than " + auditOnlineDaysToPersist + " days" + e.getMessage());
			throw new InvalidRequestException("Error while deleting the online audit entries older than " + auditOnlineDaysToPersist + " days: " + e.getMessage(),
					RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}
	}

	// Archives up to the cutoff only when the engine finds at least one entry ending before it and
	// the last direct archive is not after it. Calling the public service also adds a usage entry
	// for ArchiveAuditHistoryDirectPersistence.
	private void archiveEntriesIfNeededDirectPersistence(int auditOnlineDaysToPersist) throws Exception {
		DateTime lastArchiveTime = new DateTime(getLastArchiveDirectPersistenceTimeStamp());
		DateTime purgeNeededDate = new DateTime().minusDays(auditOnlineDaysToPersist);
		Timespan timespan = new Timespan();
		timespan.setEnd(purgeNeededDate);
		AuditQueryCriteria queryCriteria = new AuditQueryCriteria.AuditQueryCriteriaBuilder()
				.withQuery(new Query()).withTimespan(timespan).createAuditQueryCriteria();
		if (auditEngine.queryEntries(queryCriteria).getRowCount() > 0 && !lastArchiveTime.isAfter(purgeNeededDate)) {
			ArchiveAuditHistoryDirectPersistence(purgeNeededDate);
		}
	}

	// Walks the table newest-first in pages of 500, keeping a running count. The cutoff is the
	// newest timestamp of the page where the count first exceeds the limit, or reaches it on a
	// short final page, so entries in earlier pages stay online. If the daysOnline cutoff is
	// later, that wins. For example, with limit 800 and full pages, the count is 500 after page
	// one and 1000 after page two, so page two's first timestamp is returned. With fewer entries
	// than the limit, the daysOnline cutoff is returned, possibly null.
	private DateTime getTimeStampToDeleteTheOnlineAuditData(double maxRowCountPurgeValue, Query query)
			throws Exception {
		int rowCount = 0;
		int auditOnlineDaysToPersist = getAuditOnlineDaysToPersist();
		DateTime deleteAuditEntriesTimeOnline = null;
		if(auditOnlineDaysToPersist>=0) {
			deleteAuditEntriesTimeOnline = new DateTime().minusDays(auditOnlineDaysToPersist);
		}
		// A maximum of zero or less sets no entry limit, so only the day-based cutoff applies.
		if (maxRowCountPurgeValue <= 0) {
			return deleteAuditEntriesTimeOnline;
		}
		InfoTable auditEntriesInfoTable = getAuditDataTable().SearchDataTableEntries(ROW_COUNT_CHUNK_SIZE, null, null,
				query.toJSON(), null);

		while (auditEntriesInfoTable.getRowCount() > 0) {
			int iterationCount = auditEntriesInfoTable.getRowCount();
			rowCount = rowCount + iterationCount;
			// A page shorter than 500 is the last one, so the count now covers the whole table.
			if (iterationCount < ROW_COUNT_CHUNK_SIZE) {
				if (maxRowCountPurgeValue > rowCount) {
					return deleteAuditEntriesTimeOnline;
				}
				if (deleteAuditEntriesTimeOnline != null && deleteAuditEntriesTimeOnline.isAfter((DateTime) (auditEntriesInfoTable.getFirstRow().get("timestamp").getValue()))) {
					return deleteAuditEntriesTimeOnline;
				}
				return (DateTime) auditEntriesInfoTable.getFirstRow().get("timestamp").getValue();
			}

			if (rowCount > maxRowCountPurgeValue) {
				if (deleteAuditEntriesTimeOnline != null && deleteAuditEntriesTimeOnline.isAfter((DateTime) (auditEntriesInfoTable.getFirstRow().get("timestamp").getValue()))) {
					return deleteAuditEntriesTimeOnline;
				}
				return (DateTime) auditEntriesInfoTable.getFirstRow().get("timestamp").getValue();
			}
			// The next page is bounded above by this page's last, and thus oldest, timestamp, and
			// keeps the original sorters so the walk stays newest-first.
			DateTime updatedEndDate = (DateTime) auditEntriesInfoTable.getLastRow().get("timestamp").getValue();
			BetweenFilter betweenFilterUpdated = new BetweenFilter("timestamp", null, updatedEndDate, true);
			Query updatedQuery = new Query();
			updatedQuery.setFilters(betweenFilterUpdated);
			updatedQuery.setSorters(query.getSorters());

			auditEntriesInfoTable = getAuditDataTable().SearchDataTableEntries(ROW_COUNT_CHUNK_SIZE, null, null,
					updatedQuery.toJSON(), null);
		}
		return deleteAuditEntriesTimeOnline;
	}

	// Runs in this order: usage entry, parameter checks, end date defaulted to now, then archiving
	// of everything up to the end date. Only after that is the "audit" mutex taken. Under it, an
	// existing target zip is refused, and matching chunk rows are streamed into a temporary JSON
	// file in the target repository, which is finally zipped. Temporary folders are removed in
	// finally blocks whose errors are ignored, and the mutex is released last.
	@BrilabexServiceDefinition(name = EXPORT_AUDIT_DATA, description = "Creates a localized zip archive of all the provided archived audit history chunks.", category = "Audit")
	@BrilabexServiceResult(name = "result", baseType = "NOTHING")
	public void ExportAuditData(@BrilabexServiceParameter(name = "locale", description = "The localizationTable locale that is used to localize the results. Defaults to the Default locale.", baseType = "STRING", aspects = {"defaultValue:Default" }) String locale,
								@BrilabexServiceParameter(name = "targetRepositoryName", description = "Which FileRepository the Export will be stored in.", baseType = "THINGNAME", aspects = {"thingTemplate:FileRepository" }) String targetRepositoryName,
								@BrilabexServiceParameter(name = "targetPath", description = "The path where the export will be stored, defaults to \"/AuditArchiveExport/\"", baseType = "STRING", aspects = {"defaultValue:/AuditArchiveExport/" }) String targetPath,
								@BrilabexServiceParameter(name = "targetFileName", description = "The filename of the export. Defaults to AuditArchiveExport", baseType = "STRING", aspects = {"defaultValue:AuditArchiveExport" }) String targetFileName,
								@BrilabexServiceParameter(name = "startDate", description = "The earliest audit date to export archive data", baseType = "DATETIME") DateTime startDate,
								@BrilabexServiceParameter(name = "endDate", description = "The latest audit date to export archive data", baseType = "DATETIME") DateTime endDate)
			throws Exception {
		validateAndAuditServiceUsage(EXPORT_AUDIT_DATA);
		validatePathParameters(targetRepositoryName, targetPath, targetFileName);
		FileRepositoryThing targetFileRepository = (FileRepositoryThing) ThingUtilities.findThingDirect(targetRepositoryName);
		if (targetFileRepository == null) {
			throw new InvalidRequestException("The targetRepositoryName \"" + targetRepositoryName + "\" is invalid.",
					RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}
		// A missing end defaults to now. A start after the end is rejected, while equal dates
		// pass.
		endDate = endDate == null ? new DateTime() : endDate;
		if (startDate != null && startDate.isAfter(endDate)) {
			throw new InvalidRequestException("Start date must be before the end date.",
					RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}

		archiveDataBeforeExport(endDate);

		// Held through file listing, extraction and zipping, and released in the outer finally
		// even when the export fails.
		Lock archiveLock = LockHelper.getMutex("audit");
		archiveLock.lock();
		try {
			// .zip is appended unless already present, and the existence check uses the target
			// path joined with that name.
			String exportName = targetFileName.endsWith(".zip") ? targetFileName : targetFileName + ".zip";
			validateExportPathFree(PathUtilities.concatPaths(targetPath, exportName), targetFileRepository);

			FileRepositoryThing archiveFileRepository = getConfiguredArchiveFileRepository();
			// Collects chunk files from the dated folders between start and end, ordered by date
			// and then by chunk number. A missing start then defaults to the first file's date.
			SortedSet<String> filesToExport = parseArchiveFileList(startDate, endDate, archiveFileRepository);
			startDate = getStartDateTime(startDate, filesToExport);
			try {
				String tempUncompressedExportPath = createInitialUncompressedExportFile(targetFileName, targetFileRepository);
				boolean firstLoop = true;
				// Ids already written. The set is shared across all chunks, so a row that appears
				// in two chunks is exported once.
				Set<String> alreadyExported = new HashSet<>();

				// Group 1 is the date folder name and group 2 the "-chunkN" suffix of the file.
				// For a path ending D/D-chunk3.zip, where D is a day folder name, they give D and
				// -chunk3, which getExportedAuditFilePath uses to find the extracted JSON.
				Pattern dateAndFileNamePattern = Pattern.compile(".+?(\\d{4}-\\d{2}-\\d{2})/+\\d{4}-\\d{2}-\\d{2}(-chunk\\d+)\\.zip");
				for (String exportFile : filesToExport) {
					extractArchivedData(archiveFileRepository, exportFile);

					Matcher fileMatcher = dateAndFileNamePattern.matcher(exportFile);
					if (!fileMatcher.find()) {
						APPLICATION_LOG.error("Unexpected error when parsing Audit Archive filename. Path in error is:" + exportFile);
						throw new InvalidRequestException("Unexpected error when parsing Audit Archive filename. Path in error is:" + exportFile,
								RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
					}
					String archiveDateStr = fileMatcher.group(1);
					String archiveChunkStr = fileMatcher.group(2);
					String jsonArchiveFile = getExportedAuditFilePath(exportFile, archiveDateStr, archiveChunkStr);
					JSONObject jsonContents = getJsonWithData(archiveFileRepository, exportFile, jsonArchiveFile);

					// A chunk without a rows array is logged and skipped. Its extracted JSON is
					// left for the temp-folder cleanup in finally.
					if (jsonContents.opt("rows") == null) {
						APPLICATION_LOG.error("ExportArchivedAuditHistory: Empty or bad archive entered. Check " + exportFile);
						continue;
					}
					JSONArray rows = jsonContents.getJSONArray("rows");

					// Filters and localizes the rows in place before they are appended. A false
					// result means a row past the end date was seen, so the chunks later in the
					// sort order are not read.
					boolean isMoreFilesToExport = isMoreEntriesToReformatAndLocalizeJSONArray(rows, locale, alreadyExported, startDate, endDate);
					appendAuditDataToExportFile(targetFileRepository, tempUncompressedExportPath, firstLoop, rows);
					// The JSON extracted for this chunk is deleted before the next chunk is
					// unzipped.
					archiveFileRepository.DeleteFile(jsonArchiveFile);
					firstLoop = false;

					if (!isMoreFilesToExport) {
						break;
					}
				}
				// Closes the array and object opened by createInitialUncompressedExportFile, then
				// zips the file into targetPath under exportName.
				targetFileRepository.AppendToTextFile(tempUncompressedExportPath, "]}");
				targetFileRepository.CreateZipArchive(exportName, targetPath, tempUncompressedExportPath);
			} finally {
				try {
					deleteFolder(archiveFileRepository, TEMP_FOLDER);
				} catch (Exception e) {
					// ignored; a leftover temp folder can be cleaned up manually
				}
				try {
					deleteTemporaryExportFolder(targetRepositoryName, targetFileRepository, archiveFileRepository);
				} catch (Exception e) {
					// ignored; a leftover export folder can be cleaned up manually
				}
			}
		}	finally{
			try {
				archiveLock.unlock();
			} catch (Exception e) {
				ERROR_LOG.error("Could not unlock mutex: " + e.getMessage());
			}
		}
	}

	// Rejects a null, empty or blank repository name, path or file name with bad-request, before
	// any repository lookup.
	private void validatePathParameters(String repositoryName, String path, String fileName) throws InvalidRequestException {
		if (StringUtilities.isBlank(repositoryName)) {
			throw new InvalidRequestException("targetRepositoryName cannot be null, blank or empty", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}

		if (StringUtilities.isBlank(path)) {
			throw new InvalidRequestException("targetPath cannot be null, blank or empty", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}

		if (StringUtilities.isBlank(fileName)) {
			throw new InvalidRequestException("targetFileName cannot be null, blank or empty", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}
	}

	// When the export went to the archive repository itself, only the export subfolder of the
	// mode's archive folder is removed. For another repository, the whole mode-named folder in
	// that repository, which held the temporary export file, is deleted.
	private void deleteTemporaryExportFolder(String targetRepositoryName, FileRepositoryThing targetFileRepository, FileRepositoryThing archiveFileRepository) throws Exception {
		if (targetRepositoryName.equals(archiveFileRepository.getName())) {
			deleteFolder(targetFileRepository, EXPORT_FOLDER);
		}	else {
			if (isDirectPersistenceAuditEnabled()) {
				targetFileRepository.DeleteFolder(AUDIT_ARCHIVE_DIRECT_PERSISTENCE);
			} else {
				targetFileRepository.DeleteFolder(AUDIT_ARCHIVE_FOLDER_NAME);
			}
		}
	}

	// Deletes the named subfolder of the mode's archive folder. The parameter shadows the
	// TEMP_FOLDER constant, so a caller's EXPORT_FOLDER argument is the folder removed.
	private void deleteFolder(FileRepositoryThing fileRepository, String TEMP_FOLDER) throws Exception {
		if (isDirectPersistenceAuditEnabled()) {
			fileRepository.DeleteFolder(AUDIT_ARCHIVE_DIRECT_PERSISTENCE + "/" + TEMP_FOLDER);
		} else {
			fileRepository.DeleteFolder(AUDIT_ARCHIVE_FOLDER_NAME + "/" + TEMP_FOLDER);
		}
	}

	// Only an InvalidRequestException from LoadJSON is rewrapped, as an internal error naming the
	// archive. Other exceptions propagate unchanged.
	private JSONObject getJsonWithData(FileRepositoryThing archiveFileRepository, String exportFile, String jsonArchiveFile) throws Exception {
		try {
			return archiveFileRepository.LoadJSON(jsonArchiveFile);
		} catch (InvalidRequestException ire) {
			APPLICATION_LOG.error("The archive " + exportFile + " had a problem with it's JSON contents.", ire);
			throw new InvalidRequestException("The archive " + exportFile + " had a problem with it's JSON contents.",
					RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR, ire);
		}
	}

	// Archives everything up to the export end so the newest online entries land in chunk files.
	// The call for the active mode is chosen, since the other would only log a warning, and either
	// call writes its own usage entry.
	private void archiveDataBeforeExport(DateTime endDate) throws Exception {
		if (isDirectPersistenceAuditEnabled()) {
			ArchiveAuditHistoryDirectPersistence(endDate);
		} else {
			ArchiveAuditHistory(endDate);
		}
	}

	// A chunk with no remaining rows appends nothing. Every append made after the first loop
	// starts with a comma, to separate it from the rows already written.
	private void appendAuditDataToExportFile(FileRepositoryThing targetFileRepository, String tempUncompressedExportPath, boolean firstLoop, JSONArray rows) throws Exception {
		if (rows.length() > 0) {
			targetFileRepository.AppendToTextFile(tempUncompressedExportPath, firstLoop ? rows.join(",") : "," + rows.join(","));
		}
	}

	// Points at the JSON extracted from a chunk: the mode folder, then temp, then the mode folder
	// again, the date and the date with the chunk suffix plus .json. In legacy mode that gives
	// AuditArchive/temp/AuditArchive/D/D-chunk3.json.
	private String getExportedAuditFilePath(String exportFile, String archiveDateStr, String archiveChunkStr) {
		return ((isDirectPersistenceAuditEnabled()) ? AUDIT_ARCHIVE_DIRECT_PERSISTENCE + "/" + TEMP_FOLDER + "/" + AUDIT_ARCHIVE_DIRECT_PERSISTENCE + "/"
				+ archiveDateStr + "/" + archiveDateStr + archiveChunkStr + ".json" :
				AUDIT_ARCHIVE_FOLDER_NAME + "/" + TEMP_FOLDER + "/" + AUDIT_ARCHIVE_FOLDER_NAME + "/" + archiveDateStr + "/" + archiveDateStr + archiveChunkStr + ".json");
	}

	// Unzips one chunk into the temp subfolder of the mode's archive folder in the archive
	// repository, where getExportedAuditFilePath expects it.
	private void extractArchivedData(FileRepositoryThing archiveFileRepository, String exportFile) throws Exception {
		if (isDirectPersistenceAuditEnabled()) {
			archiveFileRepository.ExtractArchive(exportFile, AUDIT_ARCHIVE_DIRECT_PERSISTENCE + "/" + TEMP_FOLDER + "/", "zip");
		} else {
			archiveFileRepository.ExtractArchive(exportFile, AUDIT_ARCHIVE_FOLDER_NAME + "/" + TEMP_FOLDER + "/", "zip");
		}
	}

	// Creates the mode folder's export/<name>.json in the target repository holding only the
	// opening {"rows":[. The chunk rows are then appended without all of them being held in memory
	// at once.
	private String createInitialUncompressedExportFile(String targetFileName, FileRepositoryThing targetFileRepository) throws Exception {
		String tempUncompressedExportPath = isDirectPersistenceAuditEnabled() ? AUDIT_ARCHIVE_DIRECT_PERSISTENCE
				: AUDIT_ARCHIVE_FOLDER_NAME;
		tempUncompressedExportPath += "/" + EXPORT_FOLDER + "/" + (targetFileName.endsWith(".json") ? targetFileName : targetFileName + ".json");
		targetFileRepository.CreateTextFile(tempUncompressedExportPath, "{\"rows\":[", true);
		return tempUncompressedExportPath;
	}

	// Used only when no start was given. It takes the text between the last '/' and the last '-'
	// of the first file, which for D/D-chunk3.zip is the date D, and parses it as the start of
	// that day.
	private DateTime getStartDateTime(DateTime startDate, SortedSet<String> filesToExport) {
		if (filesToExport.size() > 0) {
			String startDateStr = filesToExport.first();
			startDate = startDate == null ? DATE_FORMATTER.parseDateTime(startDateStr.substring(startDateStr.lastIndexOf('/') + 1, startDateStr.lastIndexOf('-'))) : startDate;
		}
		return startDate;
	}

	// Works only with direct persistence, though the usage entry is written first. It queries
	// oldest first with row ids over the defaulted timespan and localizes the rows. It then writes
	// them as one zipped JSON file to the target repository. No maxItems is passed to the
	// criteria.
	@BrilabexServiceDefinition(name = EXPORT_ONLINE_AUDIT_DATA, description = "Creates a localized zip archive of the queried online audit.", category = "Audit")
	@BrilabexServiceResult(name = "result", baseType = "NOTHING")
	public void ExportOnlineAuditData(@BrilabexServiceParameter(name = "locale", description = "The localizationTable locale that is used to localize the results", baseType = "STRING", aspects = {"defaultValue:Default" }) String locale,
								@BrilabexServiceParameter(name = "targetRepositoryName", description = "Which FileRepository the Export will be stored in.", baseType = "THINGNAME", aspects = {"thingTemplate:FileRepository" }) String targetRepositoryName,
								@BrilabexServiceParameter(name = "targetPath", description = "The path where the export will be stored, defaults to \"/AuditOnlineExport/\"", baseType = "STRING", aspects = {"defaultValue:/AuditOnlineExport/" }) String targetPath,
								@BrilabexServiceParameter(name = "targetFileName", description = "The filename of the export. Defaults to AuditOnlineExport", baseType = "STRING", aspects = {"defaultValue:AuditOnlineExport" }) String targetFileName,
								@BrilabexServiceParameter(name = "startDate", description = "The earliest audit date to query", baseType = "DATETIME") DateTime startDate,
								@BrilabexServiceParameter(name = "endDate", description = "The latest audit date to query", baseType = "DATETIME") DateTime endDate,
								@BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query)
			throws Exception {
		validateAndAuditServiceUsage(EXPORT_ONLINE_AUDIT_DATA);

		if (!isDirectPersistenceAuditEnabled()) {
			throw new InvalidRequestException("Exporting online audit data is possible only for Direct Persistence implementation", RESTAPIConstants.StatusCode.STATUS_SERVICE_UNAVAILABLE);
		}

		validatePathParameters(targetRepositoryName, targetPath, targetFileName);

		FileRepositoryThing fileRepository;
		fileRepository = (FileRepositoryThing) ThingUtilities.findThingDirect(targetRepositoryName);
		if (fileRepository == null) {
            throw new InvalidRequestException("The targetRepositoryName \"" + targetRepositoryName + "\" is invalid.",
                    RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        Timespan timespan = validateDatesAndGetTimespan(startDate, endDate);
		Query parsedQuery = createQueryFromJsonObject(query);

		AuditQueryCriteria queryCriteria = new AuditQueryCriteria.AuditQueryCriteriaBuilder()
                .withTimespan(timespan).withQuery(parsedQuery).withOldestFirst(true).withReturnedId(true).createAuditQueryCriteria();

		InfoTable resultInfoTable = applyTranslation(queryEntriesWithCriteria(queryCriteria), locale);
		// messageArgs is dropped because its values are already substituted into message.
		resultInfoTable.RemoveField("messageArgs");
		String fileContent = prepareExportFileContent(resultInfoTable);
		archiveOnlineData(targetPath, targetFileName, fileRepository, fileContent);
	}

	// Wraps the serialized rows as {"rows":[...]}; an empty result gives {"rows":[]}.
	private String prepareExportFileContent(InfoTable resultInfoTable) throws Exception {
		String fileContent = "{\"rows\":";
		if(resultInfoTable.getRowCount()>0){
			JSONObject jsonContent = resultInfoTable.toJSON(new SerializationOptions());
			if (jsonContent.opt("rows") != null) {
				JSONArray rows = jsonContent.getJSONArray("rows");
				fileContent += rows.toString() + "}";
			}
		} else {
			fileContent += "[]}";
		}
		return fileContent;
	}

	// Stages the JSON under AuditArchive/AuditArchiveDirectPersistence/export in the target
	// repository and zips it into path. The existing-export check runs before anything is written.
	// The temporary file and folder are removed even when zipping fails, and deleteFile ignores a
	// file that is already gone.
	private void archiveOnlineData(String path, String fileName, FileRepositoryThing fileRepository, String values) throws Exception {
		String zipExtension = ".zip";
		String folderPath = path + "/";
		String tempFolderPath = AUDIT_ARCHIVE_FOLDER_NAME + "/" + AUDIT_ARCHIVE_DIRECT_PERSISTENCE + "/" + EXPORT_FOLDER;
		String tempFilePath = tempFolderPath + '/' + fileName + ".json";

		String archiveFileName = fileName.endsWith(zipExtension) ? fileName : fileName + zipExtension;
		validateExportPathFree(PathUtilities.concatPaths(folderPath, archiveFileName),
                fileRepository);
		try {
			fileRepository.CreateTextFile(tempFilePath, values, false);
			fileRepository.CreateZipArchive(archiveFileName, folderPath, tempFilePath);
		} finally{
			deleteFile(fileRepository, tempFilePath);
			fileRepository.DeleteFolder(tempFolderPath);
		}
	}


	// Deletes the dated folders of the mode's archive folder whose date is before the start of
	// olderThanDate's day. Any time on day D removes the folders for earlier days and keeps D
	// itself. A failing delete is recorded instead of stopping the run. The result row holds
	// comma-joined succeeded and failed folder names, or empty strings when there are none.
	@BrilabexServiceDefinition(name = CLEAN_UP_OFFLINE_AUDIT, description = "clean up all the audit archive data older than the given date", category = "Audit")
	@BrilabexServiceResult(name = "result", description = " Offline Audit Archive Cleanup", baseType = "INFOTABLE", aspects = {"dataShape:OfflineAuditArchiveCleanUpShape" })
	public InfoTable CleanUpOfflineAudit(@BrilabexServiceParameter(name = "olderThanDate", description = "clean up all Audit Archive data older than this date", baseType = "DATETIME") DateTime olderThanDate)
			throws Exception {
		validateAndAuditServiceUsage(CLEAN_UP_OFFLINE_AUDIT);

		if (olderThanDate == null) {
			throw new InvalidRequestException("olderThanDate cannot be null.", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}

		String auditArchiveFolderName = isDirectPersistenceAuditEnabled() ? AUDIT_ARCHIVE_DIRECT_PERSISTENCE
                : AUDIT_ARCHIVE_FOLDER_NAME;
		List<String> cleanupDirectories = new ArrayList<>();
		List<String> failedCleanupDirectories = new ArrayList<>();
		FileRepositoryThing fileRepository = getConfiguredArchiveFileRepository();
		DateTime inputDateTime = olderThanDate.withTimeAtStartOfDay();

		InfoTable directories = fileRepository.ListDirectories(auditArchiveFolderName, null);
		// Only names that match the date pattern are considered, so other folders in the archive
		// root are left alone.
		List<String> archiveFolderList = directories.getRows().stream()
				.filter(vc -> vc.getStringValue("name").matches(ARCHIVE_DATE_REGEX))
				.map(vc -> vc.getStringValue("name")).collect(Collectors.toList());
		for (String folderName : archiveFolderList) {
			DateTime folderTime = DATE_FORMATTER.parseDateTime(folderName);
			if(folderTime.isBefore(inputDateTime)) {
				try {
					fileRepository.DeleteFolder(auditArchiveFolderName + "/" +  folderName);
					cleanupDirectories.add(folderName);
				} catch (Exception ex) {
					failedCleanupDirectories.add(folderName);
				}
			}
		}

		ValueCollection params = new ValueCollection();
		params.put("CleanupDirectories", new StringPrimitive(String.join(",", cleanupDirectories)));
		params.put("FailedCleanupDirectories", new StringPrimitive(String.join(",", failedCleanupDirectories)));

		DataShapeDefinition dataShape = DataShapeManager.getInstance().getEntity("OfflineAuditArchiveCleanUpShape").getDataShape();
		InfoTable results = InfoTableInstanceFactory.createInfoTableFromDataShape(dataShape);
		results.addRow(params);

		return results;
	}

	// Lists the dated folders of the mode's archive folder sorted by name, which for zero-padded
	// dates is chronological. It keeps the folders between the start and end day names, both
	// inclusive; a missing start uses the earliest folder. Files under each kept folder are
	// collected recursively and validated, so one misnamed file aborts the export with
	// not-acceptable.
	SortedSet<String> parseArchiveFileList(DateTime startDate, DateTime endDate, FileRepositoryThing fileRepository)
			throws Exception {
		SortedSet<String> parsedFileSet = getTreeSetWithPathSortingComparator();

		// Folder names are compared as yyyy-MM-dd strings, so the end is reduced to its day name.
		String endDateFolder = endDate.withTimeAtStartOfDay().toString("yyyy-MM-dd");
        String archiveFolderName = isDirectPersistenceAuditEnabled() ? AUDIT_ARCHIVE_DIRECT_PERSISTENCE
                : AUDIT_ARCHIVE_FOLDER_NAME;
        InfoTable directories = fileRepository.ListDirectories(archiveFolderName, null);
		List<ValueCollection> collectionList = directories.getRows().stream()
				.filter(vc -> vc.getStringValue("name").matches(ARCHIVE_DATE_REGEX))
				.sorted((vc1, vc2) -> vc1.getStringValue("name").compareTo(vc2.getStringValue("name")))
				.collect(Collectors.toList());
		if(collectionList.size() > 0) {
			String startDateFolder = startDate != null ? startDate.withTimeAtStartOfDay().toString("yyyy-MM-dd") : collectionList.get(0).getStringValue("name");

			List<String> directoryList = collectionList.stream()
					.filter(vc -> vc.getStringValue("name").compareTo(startDateFolder) >= 0)
					.filter(vc -> vc.getStringValue("name").compareTo(endDateFolder) <= 0)
					.map(vc -> vc.getStringValue("path")).collect(Collectors.toList());

			for (String fileResult : directoryList) {
				if(!fileResult.trim().isEmpty()) {
				    String filePath = FileUtilities.separatorsToUnix(fileResult);
					parsedFileSet.addAll(findArchiveFilesFromBasePath(filePath, fileRepository));
				}
			}
		}
		return parsedFileSet;
	}

	// A row with fileType F is a file; it is validated and its separators are turned into forward
	// slashes. Any other row is treated as a directory and descended into.
	private List<String> findArchiveFilesFromBasePath(String path, FileRepositoryThing repository) throws Exception {
		List<String> fileResults = new ArrayList<>();
		InfoTable browseDirectoryResult = repository.BrowseDirectory(path);
		for (ValueCollection row : browseDirectoryResult.getRows()) {
			if (row.getStringValue("fileType").equals("F")) {
				String archiveFilePath = row.getStringValue("path") +
						'/' + row.getStringValue("name");
				validateArchivePath(archiveFilePath);
				fileResults.add(FileUtilities.separatorsToUnix(archiveFilePath));
			}	else {
				fileResults.addAll(findArchiveFilesFromBasePath(row.getStringValue("path"), repository));
			}
		}
		return fileResults;
	}

	// Orders by date folder and then numerically by chunk, so chunk10 follows chunk9 rather than
	// chunk1. Paths with the same date and chunk number compare as equal, and the TreeSet keeps
	// only the first of them.
	SortedSet<String> getTreeSetWithPathSortingComparator() {
		return new TreeSet<>((archivePath1, archivePath2) -> {
			DateTime date1 = getDateTimeFromArchivePath(archivePath1);
			DateTime date2 = getDateTimeFromArchivePath(archivePath2);
			int folderResult = date1.compareTo(date2);
			if (folderResult != 0) {
				return folderResult;
			}

			int chunk1 = getChunkNumberFromArchivePath(archivePath1);
			int chunk2 = getChunkNumberFromArchivePath(archivePath2);
			return Integer.compare(chunk1, chunk2);
		});
	}

	// Takes the second-to-last path segment, the date folder, and parses it as an ISO date. The
	// comparator therefore needs paths of the form .../date/file.
	private DateTime getDateTimeFromArchivePath(String archivePath){
		String[] splitPath = archivePath.split("/");
		String dateFolderString = splitPath[splitPath.length - 2];
		return DateTime.parse(dateFolderString);
	}

	// Reads the digits between "chunk" and .zip. A path without them yields -1, which sorts ahead
	// of the numbered chunks of the same date.
	private int getChunkNumberFromArchivePath(String archivePath){
		Pattern pattern = Pattern.compile(".*?chunk(\\d+)\\.zip");
		Matcher matcher = pattern.matcher(archivePath);
		if (matcher.find()){
			return Integer.parseInt(matcher.group(1));
		}
		APPLICATION_LOG.error("Unexpected result when searching for Audit Archive Offline chunk file number.");
		return -1;
	}

	// Treats rows as ordered by timestamp within a chunk: the first row after endDate ends the
	// export and false is returned. Rows already exported or older than startDate are removed.
	// Kept rows get a localized category and message and lose key, location, tags and messageArgs.
	private boolean isMoreEntriesToReformatAndLocalizeJSONArray(JSONArray jsonArray, String locale, Set<String> alreadyExported, DateTime startDate,
			DateTime endDate) throws Exception {
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				JSONObject row = jsonArray.getJSONObject(i);
				Long entryTimeStamp = row.getLong("timestamp");

				if (endDate.isBefore(entryTimeStamp)) {
					// j is incremented and decremented in the same step, so it stays at i and each
					// pass removes index i until the array holds exactly i rows.
					for (int j = i; j < jsonArray.length(); j++, j--) {
						jsonArray.remove(j);
					}
					return false;

				} else {
					String guid = row.getString("id");
					// A row is kept when its id is new and its timestamp is at or after startDate.
					if (!alreadyExported.contains(guid) && (new DateTime(entryTimeStamp).isAfter(startDate)
							|| startDate.isEqual(entryTimeStamp))) {
						alreadyExported.add(guid);
						try {
							String localizedCategory = AuditCategory.getFormattedString(row.getString("auditCategory"), locale);
							row.put("auditCategory", localizedCategory);
						} catch (Exception e) {
							APPLICATION_LOG.warn("Archive Export: Unable to set the translated audit category for an entry", e);
						}

						// messageArgs holds a serialized infotable; its first row supplies the
						// substitution values.
						ValueCollection messageArgs = InfoTable.fromJSON(row.getJSONObject("messageArgs")).getFirstRow();
						String messageKey = row.getString("message");
						String translatedMessage = LocalizationUtils.applySubstitutions(this.getLocalizedMessage(messageKey, locale), messageArgs, LOCALIZATION_TOKEN_DELIMITER);
						try {
							row.put("message", translatedMessage);
						} catch (Exception e) {
							APPLICATION_LOG.warn("Archive Export: Unable to set the translated audit message for an entry", e);
						}

						row.remove("key");
						row.remove("location");
						row.remove("tags");
						row.remove("messageArgs");

					}	else {
						// Removing a row shifts the later rows down by one, so i is decremented to
						// read the same index again.
						jsonArray.remove(i);
						i--;
					}
				}
			} catch (JSONException jsonException) {
				APPLICATION_LOG.error("Unexpected row format when parsing export JSON!");
				throw new InvalidRequestException("Unexpected row format when parsing export JSON!", RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR,
						jsonException);
			}
		}

		return true;
	}

	// Accepts paths of the form mode folder, date, then the same date with -chunkN.zip, allowing
	// leading and repeated slashes. The backreference \1 forces the file's date to equal its
	// folder's.
	private void validateArchivePath(String filePath) throws InvalidRequestException {
		Pattern fileValidationPattern = isDirectPersistenceAuditEnabled() ? Pattern
				.compile("^/*" + AUDIT_ARCHIVE_DIRECT_PERSISTENCE + "/+(" + ARCHIVE_DATE_REGEX + ")/+(\\1)" + "-chunk\\d+\\.zip$")
                : Pattern.compile("^/*" + AUDIT_ARCHIVE_FOLDER_NAME + "/+(" + ARCHIVE_DATE_REGEX + ")/+(\\1)-chunk\\d+\\.zip$");
		Matcher exportNameMatcher = fileValidationPattern.matcher(filePath);

		if (!exportNameMatcher.find()) {
			throw new InvalidRequestException(
					"The specified file or directory \"" + filePath + "\" must be in the "

					+ getConfiguredArchiveFileRepository().getName() + " FileRepository in the /"
							+ AUDIT_ARCHIVE_FOLDER_NAME
							+ " directory with the proper parent folder and file names: " + "/"
							+ AUDIT_ARCHIVE_FOLDER_NAME
							+ "/YYYY-MM-dd/YYYY-MM-dd-chunk#.zip",
					RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}
	}

	// Uses GetFileInfo as an existence probe. Not-found means the path is free, any other error
	// becomes an internal error, and a successful lookup means a file exists, which is reported as
	// conflict.
	private void validateExportPathFree(String exportPath, FileRepositoryThing targetFileRepository) throws Exception {
		try {
			targetFileRepository.GetFileInfo(exportPath);
		} catch (InvalidRequestException ire) {
			if (ire.getStatusCode() == RESTAPIConstants.StatusCode.STATUS_NOT_FOUND) {
				return;
			}
			throw new InvalidRequestException("Error validating if file already exists at export location.", RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR,
					ire);
		}
		throw new InvalidRequestException(
                "Export already exists in the repository " + targetFileRepository.getName() + " at path " + exportPath,
                RESTAPIConstants.StatusCode.STATUS_CONFLICT);
	}

	// Looked up by name on each call. Callers use the result directly, so a missing repository
	// surfaces as an exception at the first call on it.
	FileRepositoryThing getConfiguredArchiveFileRepository() {
		return (FileRepositoryThing) ThingUtilities.findThingDirect(AUDIT_ARCHIVE_FILE_REPOSITORY);
	}

	// Returns false when the subsystem is missing or disabled. Otherwise it returns false only
	// when the platform's disabled-categories map lists this category with ALL or with this exact
	// message key. If reading that map fails, the entry stays allowed. For example,
	// audit.AuditCategory.Audit mapped to [ALL] blocks every usage entry.
	public static boolean isAuditEntryAllowed(String category, String messageKey) {
		AuditSubsystem auditSubsystem = getSubsystemInstance();
		boolean isAuditEntryAllowed = auditSubsystem != null && auditSubsystem.isEnabled();

		if (isAuditEntryAllowed) {
			try {
				isAuditEntryAllowed = PlatformSettings.getInstance().getAuditDisabledCategories().entrySet().stream()
						.noneMatch(e -> e.getKey().equals(category) && (e.getValue().contains("ALL") || e.getValue().contains(messageKey)));
			}
			catch (Exception e) {
				APPLICATION_LOG.warn("Not able to get audit disable categories!", e);
			}
		}

		return isAuditEntryAllowed;
	}

	// A lookup failure is rewrapped as not-acceptable. A missing thing is returned as null and
	// fails at its first use.
	private SchedulerThing getConfiguredArchiveScheduledThing() throws InvalidRequestException{
		try {
			return (SchedulerThing) ThingUtilities.findThingDirect(AUDIT_ARCHIVE_SCHEDULER);
		} catch (Exception ex) {
			throw new InvalidRequestException("Error in getting the auditArchiveSchedulerThing." + ex.getMessage(), RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}
	}

	private SchedulerThing getConfiguredArchiveDirectPersistenceScheduledThing() throws InvalidRequestException{
		try {
			return (SchedulerThing) ThingUtilities.findThingDirect(AUDIT_ARCHIVE_SCHEDULER_DIRECT_PERSISTENCE);
		} catch (Exception ex) {
			throw new InvalidRequestException("Error in getting the auditArchiveSchedulerThing." + ex.getMessage(), RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}
	}

	// Reads the scheduler's LastArchivedTime property as a Long that callers turn into a DateTime.
	// Any failure, including a missing scheduler, becomes not-acceptable.
	private Long getLastArchiveTimeStamp() throws InvalidRequestException{
		try {
			return (Long) getConfiguredArchiveScheduledThing().getPropertyValue(LAST_ARCHIVED_TIME).getValue();
		} catch (Exception ex) {
			throw new InvalidRequestException("Error in getting the lastArchivedTime." + ex.getMessage(), RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}
	}

	private Long getLastArchiveDirectPersistenceTimeStamp() throws InvalidRequestException{
		try {
			return (Long) getConfiguredArchiveDirectPersistenceScheduledThing().getPropertyValue(LAST_ARCHIVED_TIME_DIRECT_PERSISTENCE).getValue();
		} catch (Exception ex) {
			throw new InvalidRequestException("Error in getting the lastArchivedTime. "+ ex.getMessage(), RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}
	}

	// Sums the byte lengths of the regular files under the folder. An IOException during the walk
	// is logged, and 0.0 is returned.
	double getArchiveDiskSpace(File archiveFolder) {
		double size = 0.0;
		Path folder = archiveFolder.toPath();

		//It has to use try with because details are provided in Java doc
		try (Stream<Path> resources = Files.walk(folder)) {
			size = resources.filter((p) -> p.toFile().isFile()).mapToLong((p) -> p.toFile().length()).sum();
		} catch (IOException e) {
			APPLICATION_LOG.warn("Not able to calculate the size of archived repository for audit!" + e.getMessage());
		}
		return size;
	}

	// Rounds half up to the given number of places. BigDecimal(double) takes the exact binary
	// value, so 2.125, which is exact in binary, becomes 2.13 at two places.
	double roundTo2Decimal(double value, int places) {
		BigDecimal bd = new BigDecimal(value);
		bd = bd.setScale(places, RoundingMode.HALF_UP);
		return bd.doubleValue();
	}

	// Any failure, including an unset value, leaves 0.0, which
	// getTimeStampToDeleteTheOnlineAuditData treats as no entry limit.
	private double getMaxEntriesOnlineAuditData() {
		double maxRowCountConfig = 0.0;
		try {
			maxRowCountConfig = (double) getConfigurationData().getValue(AUDIT_SETTINGS, AuditSettings.MAX_ENTRIES_ONLINE_AUDIT_DATA);
		} catch (Exception ex) {
			APPLICATION_LOG.error("Error in getting Online Max Row Count Configuration for Audit." + ex.getMessage(), ex);
		}
		return maxRowCountConfig;
	}

	// Falls back to 5000 when the setting is absent.
	public int getMaxItemsQueryUpperLimit() {
		int defaultMaxAuditItemsQueryUpperLimit = 5000;
		return (int)getConfigurationData().getValueWithDefault(AUDIT_SETTINGS, AuditSettings.MAX_ITEMS_QUERY_UPPER_LIMIT, defaultMaxAuditItemsQueryUpperLimit);
	}

	// The audit-specific checks run before the base validation, so an invalid audit setting fails
	// first.
	@Override
	public void validateConfiguration(ImportedEntityCollection importedEntityCollections) throws Exception {
		validateAuditSubsystemConfig();
		super.validateConfiguration(importedEntityCollections);
	}

	// Reads the first row of the AuditSettings table and checks that maxEntriesOnlineAuditData is
	// at least 0, offlineAuditArchiveChunkSize at least 10000 and maxItemsQueryUpperLimit at least
	// 500. A missing collection or table skips all three checks.
	void validateAuditSubsystemConfig() throws Exception {
		ConfigurationTableCollection tableCollection = getConfigurationData();
		if (tableCollection != null) {
			ConfigurationTable table = tableCollection.getConfigurationTable(AUDIT_SETTINGS);
			if (table != null) {
				Double maxEntriesOnlineAuditData = (Double) table.getFirstRow().getValue(AuditSettings.MAX_ENTRIES_ONLINE_AUDIT_DATA);
				validateMaxEntriesOnlineAuditData(maxEntriesOnlineAuditData);
				Double chunkSize = (Double) table.getFirstRow().getValue(AuditSettings.OFFLINE_AUDIT_ARCHIVE_CHUNK_SIZE);
				validateAuditArchiveChunkSize(chunkSize);
				Integer maxItemsQueryUpperLimit = (Integer) table.getFirstRow().getValue(AuditSettings.MAX_ITEMS_QUERY_UPPER_LIMIT);
				validateMaxItemsQueryUpperLimit(maxItemsQueryUpperLimit);
			}
		}
	}

	private void validateMaxEntriesOnlineAuditData(Double auditOnlineRowCountPurgeValue) throws Exception {
		if (auditOnlineRowCountPurgeValue < 0.0) {
			throw new InvalidRequestException("Audit Data Table Threshold Value for row count to Purge Online Audit entries can't be less than 0",
                    RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}
	}

	private void validateAuditArchiveChunkSize(Double chunkSize) throws Exception {
		if (chunkSize < MIN_CHUNK_SIZE) {
			throw new InvalidRequestException("offlineAuditArchiveChunkSize must be greater than " + MIN_CHUNK_SIZE, RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}
	}

	private void validateMaxItemsQueryUpperLimit(Integer maxItemsQueryUpperLimit) throws Exception {
		if (maxItemsQueryUpperLimit < 500) {
			throw new InvalidRequestException("maxItemsQueryUpperLimit parameter can't be less than 500",
					RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}
	}

	// Not-found is ignored, so cleaning up a file that is already missing succeeds. Other failures
	// are rethrown as internal errors with a hint about space and permissions.
	private void deleteFile(FileRepositoryThing fileRepository, String tempFilePath) throws Exception {
		try {
			fileRepository.DeleteFile(tempFilePath);
		} catch (InvalidRequestException ire) {
			if (ire.getStatusCode() != RESTAPIConstants.StatusCode.STATUS_NOT_FOUND) {
				APPLICATION_LOG.error("Unable to delete Temp Audit Archive file.", ire);
				throw new InvalidRequestException("An error was encountered when deleting Audit Archive temp file on the Audit Archive FileRepository. "
						+ "Make sure there is sufficient space (at least the size of two unzipped archives for temp work) and proper permissions "
						+ "(create, edit, delete) on the repository. Original error message: {" + ire.getMessage() +
						"} Original Status Code: {" + ire.getStatusCode().getStatusMessage() + "}", RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR, ire);
			}
		}
	}

	// Each gauge resolves the singleton when it is read, so it reports the current instance's
	// state. The ONLINE_AUDITS_DIRECT gauge reads this instance's auditEngine and yields null
	// until createAuditEngine has run, and both count gauges yield null on failure. The counters
	// are registered up front rather than on first increment.
	private void registerMetrics() {
		MetricsStateManager.registerGauge(MetricInfo.AUDIT_ARCHIVE_FREE_DISK_SPACE,
				() -> getSubsystemInstance().getFreeDiskSpaceInformation());
		MetricsStateManager.registerGauge(MetricInfo.AUDIT_ARCHIVE_USED_DISK_SPACE,
				() -> getSubsystemInstance().getArchiveDiskSpaceInformation());
		MetricsStateManager.registerGauge(MetricInfo.AUDIT_ARCHIVE_EXECUTION_TIME,
				() -> getSubsystemInstance().getExecutionTimeAuditArchive());
		MetricsStateManager.registerGauge(MetricInfo.AUDIT_ONLINE_DAYS_TO_PERSIST,
				() -> getSubsystemInstance().getAuditOnlineDaysToPersist());
		MetricsStateManager.registerGauge(MetricInfo.AUDIT_ARCHIVE_FILES_COUNT,
				() -> getSubsystemInstance().getArchiveFilesCount());
		MetricsStateManager.registerGauge(MetricInfo.AUDIT_ARCHIVE_CHUNK_SIZE,
				() -> getSubsystemInstance().getArchiveChunkSize());
		MetricsStateManager.registerGauge(MetricInfo.ONLINE_AUDITS, () -> {
			try {
				return getSubsystemInstance().getAuditDataTable().GetDataTableEntryCount();
			} catch (Exception e) {
				APPLICATION_LOG.warn("Could not register online audit metric");
				return null;
			}
		});
		MetricsStateManager.registerGauge(MetricInfo.ONLINE_AUDITS_DIRECT, () -> {
			try {
				return auditEngine.getEntryCount();
			} catch (Exception e) {
				APPLICATION_LOG.warn("Could not register online direct persistence audit metric");
				return null;
			}
		});
		MetricsStateManager.addOrGetCounter(MetricInfo.AUDIT_COUNT);
		AuditCategory.getAuditCategoryMetricInfoMap()
				.forEach((category, metricInfo) -> MetricsStateManager.addOrGetCounter(metricInfo));
	}

	// Size in megabytes of the AuditArchive folder, rounded to two places. It is 0.0 when the
	// folder is missing and null on failure.
	private Double getArchiveDiskSpaceInformation() {
		try {
			FileRepositoryThing fileRepositoryThing = getConfiguredArchiveFileRepository();
			File archiveRepositoryDirectory = new SafeFile(fileRepositoryThing.getRootPath(), AUDIT_ARCHIVE_FOLDER_NAME);
			if (archiveRepositoryDirectory.exists()) {
				// bytes to megabytes
				return roundTo2Decimal(getArchiveDiskSpace(archiveRepositoryDirectory) / 1048576.0, 2);
			}
			return 0.0;
		} catch (Exception ex) {
			APPLICATION_LOG.warn("Failed to get used space information for AuditArchive folder");
			return null;
		}
	}

	// Free space in megabytes on the AuditArchive folder's volume, or on the repository root when
	// that folder is missing. It is null on failure.
	private Double getFreeDiskSpaceInformation() {
		try {
			FileRepositoryThing fileRepositoryThing = getConfiguredArchiveFileRepository();
			File archiveRepositoryDirectory = new SafeFile(fileRepositoryThing.getRootPath(), AUDIT_ARCHIVE_FOLDER_NAME);
			if (archiveRepositoryDirectory.exists()) {
				return roundTo2Decimal(archiveRepositoryDirectory.getFreeSpace() / 1048576.0, 2);
			}
			// no archive folder yet, fall back to the repository root
			fileRepositoryThing.ListDirectories("/", null);
			return roundTo2Decimal(new SafeFile(fileRepositoryThing.getRootPath()).getFreeSpace() / 1048576.0, 2);
		} catch (Exception ex) {
			APPLICATION_LOG.warn("Failed to get free disk space information for AuditArchive folder");
			return null;
		}
	}

	// Column names of the AuditSettings configuration table declared on the class.
	static class AuditSettings {

		public static final String AUDIT_PERSISTENCE_PROVIDER = "auditPersistenceProvider";
		public static final String OFFLINE_AUDIT_ARCHIVE_CHUNK_SIZE = "offlineAuditArchiveChunkSize";
		public static final String MAX_ENTRIES_ONLINE_AUDIT_DATA = "maxEntriesOnlineAuditData";
		public static final String MAX_ITEMS_QUERY_UPPER_LIMIT = "maxItemsQueryUpperLimit";
		public static final String DAYS_ONLINE = "daysOnline";

		public static final String ENABLE_DIRECT_AUDIT_PERSISTENCE_PROVIDER = "enableDirectAuditPersistenceProvider";
		public static final double DEFAULT_CHUNK_SIZE = 50000.0d;
	}

	// Shuts down the daily counter reset after the base subsystem has stopped.
	@Override
	protected void stopSubsystem(final ContextType contextType) throws Exception {
		super.stopSubsystem(contextType);
		ExecutorServiceUtilities.attemptShutdown(metricsResetExecutor).logDefaultMessages(APPLICATION_LOG,
				METRICS_RESET_EXECUTOR);
	}

	// Read from configuration on every call, so routing follows the current setting, while
	// auditEngine remains the one built at initialization. An unset or unreadable value counts as
	// false.
	private boolean isDirectPersistenceAuditEnabled() {
		boolean useNew = false;
		try {
			useNew = (boolean)getConfigurationData().getValue(AUDIT_SETTINGS, AuditSettings.ENABLE_DIRECT_AUDIT_PERSISTENCE_PROVIDER);
		} catch (Exception ex) {
			APPLICATION_LOG.warn("Not able to get the Direct Persistence state from AuditSubsystem configuration."  + ex.getMessage(), ex);
		} return useNew;
	}

	// Appends to a clone of the failure table and writes the clone back as a new value stamped now
	// with GOOD quality, so the property's old table is not changed in place. Failures here are
	// only logged, so insertAudit still never throws.
	private void addFailedAuditEntry(Thing auditThing, AuditEntry auditEntry, String errorMessage) {
		try {
			InfoTable infotable = (InfoTable) auditThing.getPropertyValue(AUDIT_FAILURE_PROPERTY_NAME).getValue();
			ValueCollection vCollection = auditEntry.toValueCollection(false);
			vCollection.put(FAILURE_MESSAGE, new StringPrimitive(errorMessage));
			InfoTable cloneInfoTable = infotable.clone();
			cloneInfoTable.addRow(vCollection);
			IPrimitiveType<?, ?> iPrimitiveTyp = new InfoTablePrimitive(cloneInfoTable);
			auditThing.setPropertyVTQ(AUDIT_FAILURE_PROPERTY_NAME, new VTQ((IPrimitiveType<?, ?>) iPrimitiveTyp, DateTime.now(), QualityStatus.GOOD), true);
		} catch (Exception failedAuditLogException) {
			APPLICATION_LOG.error("Error while persisting failed audit logs : {}", auditEntry, failedAuditLogException);
		}
	}
}
