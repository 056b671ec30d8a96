/*
 * Defines a fixed catalogue of metric descriptors, each holding a prefix, a category, a level, a
 * short name, a description and an aggregatable flag. The constructor turns those parts into a
 * dotted registered name once, when the descriptor is built. The descriptors are public static
 * constants created when the class initializes, so every caller shares the same instances. The
 * nested MetricLevel supplies the level label and MetricConstants supplies the prefixes and
 * category names used in the names. elementOf maps a registered name back to a descriptor through
 * MetricsStateManager, and builds a generic server-level descriptor when that lookup yields null.
 */
package com.brilabex.metrics;

import com.codahale.metrics.MetricRegistry;
import com.brilabex.handlers.RealTimeStreamProcessingMessageHandler;
import com.brilabex.system.subsystems.alerts.AlertProcessingSubsystem;
import com.brilabex.system.subsystems.audit.AuditSubsystem;
import com.brilabex.system.subsystems.clustering.ClusteringSubsystem;
import com.brilabex.system.subsystems.eventprocessing.EventProcessingSubsystem;
import com.brilabex.system.subsystems.eventprocessing.OrderedEventProcessingSubsystem;
import com.brilabex.system.subsystems.federation.FederationSubsystem;
import com.brilabex.system.subsystems.filetransfer.FileTransferSubsystem;
import com.brilabex.system.subsystems.integration.IntegrationSubsystem;
import com.brilabex.system.subsystems.messagestore.MessageStoreSubsystem;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.system.subsystems.relationships.RelationshipSubsystem;
import com.brilabex.system.subsystems.streamprocessing.ValueStreamProcessingSubsystem;
import com.brilabex.system.subsystems.tunneling.TunnelSubsystem;
import com.brilabex.system.subsystems.users.UserManagementSubsystem;
import com.brilabex.system.subsystems.websockets.WSCommunicationsSubsystem;
import com.brilabex.system.subsystems.wsexecution.WSExecutionProcessingSubsystem;

/**
 * Metrics can belong to same category.
 * Metrics are registered either at CLUSTER level or at SERVER level; the registered name is built from
 * prefix, category, level and name.
 */
public class MetricInfo {
    /**
     * Alert descriptors take their category from AlertProcessingSubsystem.getSimpleName().
     * Renaming that class therefore changes every registered name in this group.
     * MetricRegistry.name joins prefix, category, level label and name with dots, so this one
     * registers as Platform.Core.Subsystems.AlertProcessingSubsystem.Cluster.maximumQueueSize. The
     * JVM finishes class initialization before other threads can use the class, so these constants
     * are fully built before any reader sees them.
     */
    public static final MetricInfo ALERT_MAXIMUM_QUEUE_SIZE =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, AlertProcessingSubsystem.class.getSimpleName(),
                    MetricLevel.CLUSTER, "maximumQueueSize",
                    "Maximum number of alert summary entries to queue");
    /**
     * The short name queueSize also appears under MessageStoreSubsystem, FileTransferSubsystem and
     * the other pool groups further down. Registered names stay distinct because category and
     * level differ. This one becomes
     * Platform.Core.Subsystems.AlertProcessingSubsystem.Cluster.queueSize, while the message store
     * one becomes Platform.Core.Subsystems.MessageStoreSubsystem.Server.queueSize. Uniqueness
     * rests on the whole tuple, not on the short name.
     */
    public static final MetricInfo ALERT_QUEUE_SIZE =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, AlertProcessingSubsystem.class.getSimpleName(),
                    MetricLevel.CLUSTER, "queueSize",
                    "Number of alert summary entries currently queued");
    /**
     * This is the first constant that passes true as the sixth argument, so isAggregatable returns
     * true for it. The constants that omit the argument go through the five-argument constructor
     * and get false. At SERVER level it registers as
     * Platform.Core.Subsystems.AlertProcessingSubsystem.Server.totalAlertsQueued. Every constant
     * in this class that passes true is declared at SERVER level, but not every SERVER constant
     * passes true.
     */
    public static final MetricInfo ALERT_TOTAL_ALERTS_QUEUED =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, AlertProcessingSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "totalAlertsQueued",
                    "Number of alert entries that have been queued by each server", true);
    /**
     * The enabled and disabled counts here and on the next entries are separate CLUSTER-level
     * descriptors with distinct short names. A total has to be added up by whoever reads them; the
     * descriptor only names the value and holds no count.
     */
    public static final MetricInfo ALERT_TOTAL_ENABLED_ANOMALY_ALERT =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, AlertProcessingSubsystem.class.getSimpleName(),
                    MetricLevel.CLUSTER, "enabledAnomalyAlert",
                    "Number of enabled anomaly alert");
    public static final MetricInfo ALERT_TOTAL_DISABLED_ANOMALY_ALERT =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, AlertProcessingSubsystem.class.getSimpleName(),
                    MetricLevel.CLUSTER, "disabledAnomalyAlert",
                    "Number of disabled anomaly alert");
    public static final MetricInfo ALERT_TOTAL_THINGS_WITH_ENABLED_ANOMALY_ALERT =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, AlertProcessingSubsystem.class.getSimpleName(),
                    MetricLevel.CLUSTER, "thingsWithEnabledAnomalyAlert",
                    "Number of Things configured with an enabled anomaly alert");
    public static final MetricInfo ALERT_TOTAL_THINGS_WITH_DISABLED_ANOMALY_ALERT =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, AlertProcessingSubsystem.class.getSimpleName(),
                    MetricLevel.CLUSTER, "thingsWithDisabledAnomalyAlert",
                    "Number of Things configured with an disabled anomaly alert");
    /**
     * This description and the next read as yes or no questions, but MetricInfo carries no value
     * type. Whether a boolean, a number or something else is registered under
     * Platform.Core.Subsystems.AlertProcessingSubsystem.Cluster.thingWatcherTrainingService is up
     * to the code that registers the metric.
     */
    public static final MetricInfo ALERT_THING_WATCHER_TRAINING_SERVICE =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, AlertProcessingSubsystem.class.getSimpleName(),
                    MetricLevel.CLUSTER, "thingWatcherTrainingService",
                    "Is analytics training connected");
    public static final MetricInfo ALERT_THING_WATCHER_RESULT_SERVICE =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, AlertProcessingSubsystem.class.getSimpleName(),
                    MetricLevel.CLUSTER, "thingWatcherResultService",
                    "Is analytics results connected");
    /**
     * The day window appears only in the description text. Nothing in the descriptor records a
     * time span or resets a value.
     */
    public static final MetricInfo ALERT_THINGS_ANOMALY_IN_LAST_DAY =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, AlertProcessingSubsystem.class.getSimpleName(),
                    MetricLevel.CLUSTER, "anomalyAlertsInLastDay",
                    "Number of anomaly alerts in last day");
    /**
     * Integration descriptors use IntegrationSubsystem's simple name as category. This one
     * registers as Platform.Core.Subsystems.IntegrationSubsystem.Cluster.numberOfConnectors.
     */
    public static final MetricInfo INTEGRATION_NUMBER_OF_CONNECTORS =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, IntegrationSubsystem.class.getSimpleName(),
                    MetricLevel.CLUSTER, "numberOfConnectors",
                    "Number of Connectors");
    /**
     * The short name begins with capitals and is copied verbatim into the registered name,
     * Platform.Core.Subsystems.IntegrationSubsystem.Cluster.IRConnectedInstanceCount. Readers that
     * match registered names as strings see that exact casing.
     */
    public static final MetricInfo INTEGRATION_NUMBER_OF_IR_INSTANCES =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, IntegrationSubsystem.class.getSimpleName(),
                    MetricLevel.CLUSTER, "IRConnectedInstanceCount",
                    "The number of connected Integration Runtime instances");
    /**
     * This is a server-level request counter flagged as aggregatable through the six-argument
     * constructor.
     */
    public static final MetricInfo INTEGRATION_REQUEST_COUNT =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, IntegrationSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "requestCount",
                    "Number of service requests", true);
    /**
     * The audit group computes the class simple name once and shares it across all its
     * descriptors. It must stay above the first constant that reads it. Static fields initialize
     * in textual order, and getSimpleName() is not a compile-time constant, so moving the field
     * below its uses would break those initializers.
     */
    private static final String AUDIT_SUBSYSTEM_CLASS_NAME = AuditSubsystem.class.getSimpleName();
    /**
     * The unit, megabytes, lives only in the description. The descriptor does no conversion.
     * Registered name: Platform.Core.Subsystems.AuditSubsystem.Cluster.AuditArchiveFreeDiskSpace.
     */
    public static final MetricInfo AUDIT_ARCHIVE_FREE_DISK_SPACE =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, AUDIT_SUBSYSTEM_CLASS_NAME,
                    MetricLevel.CLUSTER, "AuditArchiveFreeDiskSpace",
                    "Free Disk space for Audit Archive Repository in MB");
    public static final MetricInfo AUDIT_ARCHIVE_USED_DISK_SPACE =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, AUDIT_SUBSYSTEM_CLASS_NAME,
                    MetricLevel.CLUSTER, "AuditArchiveDiskSpaceUsed",
                    "Audit Archive File Repository space usage in MB");
    /**
     * This descriptor is SERVER level but uses the five-argument constructor, so isAggregatable is
     * false. Compare AUDIT_COUNT below, which passes true.
     */
    public static final MetricInfo AUDIT_ARCHIVE_EXECUTION_TIME =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, AUDIT_SUBSYSTEM_CLASS_NAME,
                    MetricLevel.SERVER, "AuditArchiveExecutionTime",
                    "Last execution time for audit archive service in milliseconds");
    /**
     * The registered name ends in AuditOnlineRetentionTime, not in the constant's own wording.
     * Anything locating this metric by string must use
     * Platform.Core.Subsystems.AuditSubsystem.Cluster.AuditOnlineRetentionTime.
     */
    public static final MetricInfo AUDIT_ONLINE_DAYS_TO_PERSIST =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, AUDIT_SUBSYSTEM_CLASS_NAME,
                    MetricLevel.CLUSTER, "AuditOnlineRetentionTime",
                    "Number of days that audit data is retained in online database");

    /**
     * This group of cluster-level audit archive descriptors shares the cached AuditSubsystem
     * category.
     */
    public static final MetricInfo AUDIT_ARCHIVE_FILES_COUNT =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, AUDIT_SUBSYSTEM_CLASS_NAME,
                    MetricLevel.CLUSTER, "AuditArchiveFilesCount",
                    "Number of Files in  Audit Archive File Repository");

    public static final MetricInfo AUDIT_ARCHIVE_CHUNK_SIZE =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, AUDIT_SUBSYSTEM_CLASS_NAME,
                    MetricLevel.CLUSTER, "AuditArchiveChunkSize",
                    "Number of audit messages contained in each archived file");

    /**
     * The two online audit totals are separate descriptors with distinct short names. They
     * register as ...AuditSubsystem.Cluster.OnlineAudits and
     * ...AuditSubsystem.Cluster.OnlineAuditsDirectPersistence.
     */
    public static final MetricInfo ONLINE_AUDITS =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, AUDIT_SUBSYSTEM_CLASS_NAME,
                    MetricLevel.CLUSTER, "OnlineAudits",
                    "Total Number of Online Audits");

    public static final MetricInfo ONLINE_AUDITS_DIRECT =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, AUDIT_SUBSYSTEM_CLASS_NAME,
                    MetricLevel.CLUSTER, "OnlineAuditsDirectPersistence",
                    "Total Number of Online Audits in direct AuditSubsystem implementation");
    /**
     * This is the overall server-level audit counter and is flagged aggregatable. The per-category
     * counters below are separate descriptors, and nothing here ties their values to this one.
     */
    public static final MetricInfo AUDIT_COUNT =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, AUDIT_SUBSYSTEM_CLASS_NAME,
                    MetricLevel.SERVER, "AuditCount",
                    "Number of Audits", true);
    /**
     * The short name itself contains dots, and MetricRegistry.name appends it as given. The
     * registered name is therefore
     * Platform.Core.Subsystems.AuditSubsystem.Server.audit.AuditCategory.Audit, with three more
     * dot segments than a plain name. Code that needs the short name should call getName instead
     * of taking the last segment of getRegisteredName.
     */
    public static final MetricInfo AUDIT_CATEGORY_AUDIT =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, AUDIT_SUBSYSTEM_CLASS_NAME,
                    MetricLevel.SERVER, "audit.AuditCategory.Audit",
                    "Number of audits for Audit", true);
    /**
     * Each audit category entry from here on follows the same pattern. The prefix is
     * audit.AuditCategory., the level is SERVER, and aggregatable is true. For example, this one
     * registers as ...AuditSubsystem.Server.audit.AuditCategory.Analytics.
     */
    public static final MetricInfo AUDIT_CATEGORY_ANALYTICS =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, AUDIT_SUBSYSTEM_CLASS_NAME,
                    MetricLevel.SERVER, "audit.AuditCategory.Analytics",
                    "Number of audits for Analytics", true);
    public static final MetricInfo AUDIT_CATEGORY_AUTHENTICATION =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, AUDIT_SUBSYSTEM_CLASS_NAME,
                    MetricLevel.SERVER, "audit.AuditCategory.Authentication",
                    "Number of audits for Authentication", true);
    public static final MetricInfo AUDIT_CATEGORY_COLLABORATION =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, AUDIT_SUBSYSTEM_CLASS_NAME,
                    MetricLevel.SERVER, "audit.AuditCategory.Collaboration",
                    "Number of audits for Collaboration", true);
    public static final MetricInfo AUDIT_CATEGORY_DATA_MANAGEMENT =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, AUDIT_SUBSYSTEM_CLASS_NAME,
                    MetricLevel.SERVER, "audit.AuditCategory.DataManagement",
                    "Number of audits for Data Management", true);
    public static final MetricInfo AUDIT_CATEGORY_DATA_STORAGE =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, AUDIT_SUBSYSTEM_CLASS_NAME,
                    MetricLevel.SERVER, "audit.AuditCategory.DataStorage",
                    "Number of audits for Data Storage", true);
    public static final MetricInfo AUDIT_CATEGORY_DEVICE_COMMUNICATION =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, AUDIT_SUBSYSTEM_CLASS_NAME,
                    MetricLevel.SERVER, "audit.AuditCategory.DeviceCommunication",
                    "Number of audits for Device Communication", true);
    public static final MetricInfo AUDIT_CATEGORY_FILE_TRANSFER =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, AUDIT_SUBSYSTEM_CLASS_NAME,
                    MetricLevel.SERVER, "audit.AuditCategory.FileTransfer",
                    "Number of audits for File Transfer", true);
    public static final MetricInfo AUDIT_CATEGORY_IMPORT_EXPORT =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, AUDIT_SUBSYSTEM_CLASS_NAME,
                    MetricLevel.SERVER, "audit.AuditCategory.ImportExport",
                    "Number of audits for Import and Export", true);
    public static final MetricInfo AUDIT_CATEGORY_LIFECYCLE =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, AUDIT_SUBSYSTEM_CLASS_NAME,
                    MetricLevel.SERVER, "audit.AuditCategory.Lifecycle",
                    "Number of audits for Lifecycle", true);
    public static final MetricInfo AUDIT_CATEGORY_MODELING =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, AUDIT_SUBSYSTEM_CLASS_NAME,
                    MetricLevel.SERVER, "audit.AuditCategory.Modeling",
                    "Number of audits for Modeling", true);
    public static final MetricInfo AUDIT_CATEGORY_REMOTE_ACCESS =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, AUDIT_SUBSYSTEM_CLASS_NAME,
                    MetricLevel.SERVER, "audit.AuditCategory.RemoteAccess",
                    "Number of audits for Remote Access", true);
    /**
     * The registered name is built from the literal short name
     * audit.AuditCategory.SoftwareManagement, independent of the description text. The description
     * is returned by getDescription and plays no part in the name.
     */
    public static final MetricInfo AUDIT_CATEGORY_SCM =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, AUDIT_SUBSYSTEM_CLASS_NAME,
                    MetricLevel.SERVER, "audit.AuditCategory.SoftwareManagement",
                    "Number of audits for Security Configuration Storage", true);
    public static final MetricInfo AUDIT_CATEGORY_SECURITY_CONFIGURATION =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, AUDIT_SUBSYSTEM_CLASS_NAME,
                    MetricLevel.SERVER, "audit.AuditCategory.SecurityConfiguration",
                    "Number of audits for Security Configuration", true);
    public static final MetricInfo AUDIT_CATEGORY_SYSTEM =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, AUDIT_SUBSYSTEM_CLASS_NAME,
                    MetricLevel.SERVER, "audit.AuditCategory.System",
                    "Number of audits for System", true);
    public static final MetricInfo AUDIT_CATEGORY_VISUALIZATION =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, AUDIT_SUBSYSTEM_CLASS_NAME,
                    MetricLevel.SERVER, "audit.AuditCategory.Visualization",
                    "Number of audits for Visualization", true);
    /**
     * Unlike the other audit category entries, this one uses the five-argument constructor, so
     * isAggregatable returns false for it. It still registers as
     * ...AuditSubsystem.Server.audit.AuditCategory.ThingGroupMemberships.
     */
    public static final MetricInfo AUDIT_CATEGORY_THING_GROUP_MEMBERSHIPS =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, AUDIT_SUBSYSTEM_CLASS_NAME,
                    MetricLevel.SERVER, "audit.AuditCategory.ThingGroupMemberships",
                    "To facilitate the ability to provide explicit audit messages that describe ThingGroup membership modifications");

    /**
     * User management counts are cluster-level and take UserManagementSubsystem's simple name as
     * category. This one gives Platform.Core.Subsystems.UserManagementSubsystem.Cluster.userCount.
     */
    public static final MetricInfo USER_MANAGEMENT_USER_COUNT =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, UserManagementSubsystem.class.getSimpleName(),
                    MetricLevel.CLUSTER, "userCount",
                    "User count");

    public static final MetricInfo USER_MANAGEMENT_ACTIVE_USERS =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, UserManagementSubsystem.class.getSimpleName(),
                    MetricLevel.CLUSTER, "activeUsers",
                    "Active users count");

    public static final MetricInfo USER_MANAGEMENT_ACTIVE_SESSIONS =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, UserManagementSubsystem.class.getSimpleName(),
                    MetricLevel.CLUSTER, "activeSessions",
                    "Active sessions count");

    /**
     * The session-initiated counter is server-level and aggregatable. The active sessions count
     * above is cluster-level, so the two land under different level segments, Server and Cluster.
     */
    public static final MetricInfo USER_MANAGEMENT_USER_SESSIONS =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, UserManagementSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "userSessions",
                    "Number of sessions initiated", true);
    /**
     * This starts the thread pool group for the message store. The same eight short names recur
     * for FileTransferSubsystem, EventProcessingSubsystem and WSExecutionProcessingSubsystem.
     * OrderedEventProcessingSubsystem repeats them too and adds two more. The literals
     * curentPoolSize and submitedTaskCount are copied verbatim into registered names. Editing
     * their spelling would change the published names, for example
     * Platform.Core.Subsystems.MessageStoreSubsystem.Server.curentPoolSize.
     */
    public static final MetricInfo MESSAGE_STORE_CORE_POOL_SIZE =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, MessageStoreSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "corePoolSize",
                    "Core pool size", true);
    public static final MetricInfo MESSAGE_STORE_MAX_POOL_SIZE =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, MessageStoreSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "maxPoolSize",
                    "Max threads that will be created", true);
    public static final MetricInfo MESSAGE_STORE_CURRENT_POOL_SIZE =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, MessageStoreSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "curentPoolSize",
                    "Threads currently in pool", true);
    public static final MetricInfo MESSAGE_STORE_ACTIVE_THREADS =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, MessageStoreSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "activeThreads",
                    "Active threads", true);
    public static final MetricInfo MESSAGE_STORE_QUEUE_SIZE =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, MessageStoreSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "queueSize",
                    "Tasks awaiting execution", true);
    /**
     * In each pool group, largestPoolSize is the one member built with the five-argument
     * constructor. So isAggregatable is false here, while the other seven in the group return
     * true.
     */
    public static final MetricInfo MESSAGE_STORE_LARGEST_POOL_SIZE =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, MessageStoreSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "largestPoolSize",
                    "Max number of threads that existed at one time");
    public static final MetricInfo MESSAGE_STORE_TASK_COUNT =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, MessageStoreSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "submitedTaskCount",
                    "Total number of tasks submitted", true);
    public static final MetricInfo MESSAGE_STORE_COMPLETED_TASK_COUNT =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, MessageStoreSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "completedTaskCount",
                    "Total number of tasks completed", true);
    /**
     * This is the file transfer pool group. It mirrors the message store group's short names and
     * flags, with FileTransferSubsystem as the category segment.
     */
    public static final MetricInfo FILE_TRANSFER_CORE_POOL_SIZE =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, FileTransferSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "corePoolSize",
                    "TransferExecutor extends MonitoredThreadPoolExecutor's core number of threads", true);
    public static final MetricInfo FILE_TRANSFER_MAX_POOL_SIZE =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, FileTransferSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "maxPoolSize",
                    "Maximum allowed number of threads", true);
    public static final MetricInfo FILE_TRANSFER_CURRENT_POOL_SIZE =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, FileTransferSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "curentPoolSize",
                    "Number of current threads", true);
    public static final MetricInfo FILE_TRANSFER_ACTIVE_THREADS =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, FileTransferSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "activeThreads",
                    "Number of threads that are actively running", true);
    public static final MetricInfo FILE_TRANSFER_QUEUE_SIZE =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, FileTransferSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "queueSize",
                    "Task queue size being used by Transfer Executor", true);
    public static final MetricInfo FILE_TRANSFER_LARGEST_POOL_SIZE =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, FileTransferSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "largestPoolSize",
                    "Largest number of threads that have ever simultaneously been in the pool");
    /**
     * The description speaks of a delta since the last execution, but the descriptor stores only
     * that text. Computing a delta, if any, falls to whoever registers and updates the value under
     * ...FileTransferSubsystem.Server.submitedTaskCount.
     */
    public static final MetricInfo FILE_TRANSFER_TASK_COUNT =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, FileTransferSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "submitedTaskCount",
                    "Delta from last execution of total number of tasks that have ever been scheduled for execution", true);
    public static final MetricInfo FILE_TRANSFER_COMPLETED_TASK_COUNT =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, FileTransferSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "completedTaskCount",
                    "Delta from last execution of total number of tasks that have completed execution", true);
    /**
     * Tunnel counts are cluster-level. The active count and the running total are separate
     * descriptors: ...TunnelSubsystem.Cluster.activeTunnelCount and
     * ...TunnelSubsystem.Cluster.totalTunnelCount.
     */
    public static final MetricInfo TUNNEL_ACTIVE_TUNNEL_COUNT =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, TunnelSubsystem.class.getSimpleName(),
                    MetricLevel.CLUSTER, "activeTunnelCount",
                    "Number of active tunnels");

    public static final MetricInfo TUNNEL_TOTAL_TUNNEL_COUNT =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, TunnelSubsystem.class.getSimpleName(),
                    MetricLevel.CLUSTER, "totalTunnelCount",
                    "Total number of tunnels performed");

    /**
     * This is the event processing pool group. It has the same eight short names and the same
     * aggregatable pattern as the message store group, so it registers under
     * ...EventProcessingSubsystem.Server.
     */
    public static final MetricInfo EVENT_CORE_POOL_SIZE =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, EventProcessingSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "corePoolSize",
                    "Core pool size", true);
    public static final MetricInfo EVENT_MAX_POOL_SIZE =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, EventProcessingSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "maxPoolSize",
                    "Max threads that will be created", true);
    public static final MetricInfo EVENT_CURRENT_POOL_SIZE =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, EventProcessingSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "curentPoolSize",
                    "Threads currently in pool", true);
    public static final MetricInfo EVENT_ACTIVE_THREADS =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, EventProcessingSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "activeThreads",
                    "Active threads", true);
    public static final MetricInfo EVENT_QUEUE_SIZE =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, EventProcessingSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "queueSize",
                    "Tasks awaiting execution", true);
    public static final MetricInfo EVENT_LARGEST_POOL_SIZE =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, EventProcessingSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "largestPoolSize",
                    "Max number of threads that existed at one time");
    public static final MetricInfo EVENT_TASK_COUNT =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, EventProcessingSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "submitedTaskCount",
                    "Total number of tasks submitted", true);
    public static final MetricInfo EVENT_COMPLETED_TASK_COUNT =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, EventProcessingSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "completedTaskCount",
                    "Total number of tasks completed", true);

    /**
     * The websocket group mixes levels. The active websocket count is SERVER level and
     * aggregatable, while the bound and unbound thing counts below are CLUSTER level and not
     * aggregatable.
     */
    public static final MetricInfo WS_COMMUNICATIONS_ACTIVE_WEBSOCKETS =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, WSCommunicationsSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "activeWebsockets",
                    "Number of active websockets", true);
    public static final MetricInfo WS_COMMUNICATIONS_BOUND_THING_COUNT =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, WSCommunicationsSubsystem.class.getSimpleName(),
                    MetricLevel.CLUSTER, "BoundConnectedThings",
                    "Number of bound connected things");
    /**
     * The capitalised short names UnBoundConnectedThings and BoundConnectedThings go into
     * registered names as written.
     */
    public static final MetricInfo WS_COMMUNICATIONS_UNBOUND_THING_COUNT =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, WSCommunicationsSubsystem.class.getSimpleName(),
                    MetricLevel.CLUSTER, "UnBoundConnectedThings",
                    "Number of unbound connected things");
    /**
     * This is the websocket execution pool group. It reuses the eight pool short names under the
     * WSExecutionProcessingSubsystem category.
     */
    public static final MetricInfo WSEXECUTION_CORE_POOL_SIZE =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, WSExecutionProcessingSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "corePoolSize",
                    "Core pool size", true);
    public static final MetricInfo WSEXECUTION_MAX_POOL_SIZE =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, WSExecutionProcessingSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "maxPoolSize",
                    "Max threads that will be created", true);
    public static final MetricInfo WSEXECUTION_CURRENT_POOL_SIZE =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, WSExecutionProcessingSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "curentPoolSize",
                    "Threads currently in pool", true);
    public static final MetricInfo WSEXECUTION_ACTIVE_THREADS =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, WSExecutionProcessingSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "activeThreads",
                    "Active threads", true);
    public static final MetricInfo WSEXECUTION_QUEUE_SIZE =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, WSExecutionProcessingSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "queueSize",
                    "Tasks awaiting execution", true);
    public static final MetricInfo WSEXECUTION_LARGEST_POOL_SIZE =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, WSExecutionProcessingSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "largestPoolSize",
                    "Max number of threads that existed at one time");
    public static final MetricInfo WSEXECUTION_TASK_COUNT =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, WSExecutionProcessingSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "submitedTaskCount",
                    "Total number of tasks submitted", true);
    public static final MetricInfo WSEXECUTION_COMPLETED_TASK_COUNT =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, WSExecutionProcessingSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "completedTaskCount",
                    "Total number of tasks completed", true);

    /**
     * All clustering timing descriptors are SERVER level and built with five arguments, so none of
     * them is aggregatable. The nanosecond unit is stated only in the descriptions. This one
     * registers as Platform.Core.Subsystems.ClusteringSubsystem.Server.eventWatcherExecutionTime.
     */
    public static final MetricInfo CLUSTERING_EVENT_WATCHER_EXECUTION_TIME =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, ClusteringSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "eventWatcherExecutionTime",
                    "Time consumed (nanosecond) per execution for EntityEventWatcher");
    public static final MetricInfo CLUSTERING_CHANGE_WATCHER_EXECUTION_TIME =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, ClusteringSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "changeWatcherExecutionTime",
                    "Time consumed (nanosecond) per execution for ChangeWatcher");
    public static final MetricInfo CLUSTERING_CHANGE_WATCHER_RELOAD_ENTITIES_EXECUTION_TIME =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, ClusteringSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "reloadEntitiesExecutionTime",
                    "Time consumed (nanosecond) per execution to reload entities");
    public static final MetricInfo CLUSTERING_CHANGE_WATCHER_SPECIAL_ENTITIES_EXECUTION_TIME =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, ClusteringSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "specialEntityExecutionTime",
                    "Time consumed (nanosecond) per execution to handle special entities");
    public static final MetricInfo CLUSTERING_CHANGE_WATCHER_DYNAMIC_SUBSCRIPTION_EXECUTION_TIME =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, ClusteringSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "dynamicSubscriptionExecutionTime",
                    "Time consumed (nanosecond) per execution to replay dynamic subscription");
    public static final MetricInfo CLUSTERING_CHANGE_WATCHER_REPLAY_EPHEMERAL_EXECUTION_TIME =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, ClusteringSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "replayEphemeralExecutionTime",
                    "Time consumed (nanosecond) per execution to replay ephemeral thing");
    /**
     * singletonServer is reported per server, while activeServers below is a single cluster-level
     * figure. Their registered names differ in the level segment as well as the short name.
     */
    public static final MetricInfo CLUSTERING_SINGLE_SERVER =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, ClusteringSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "singletonServer",
                    "Singleton server or not");
    public static final MetricInfo CLUSTERING_ACTIVE_SERVERS =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, ClusteringSubsystem.class.getSimpleName(),
                    MetricLevel.CLUSTER, "activeServers",
                    "Number of servers are currently active.");
    /**
     * The three entity event cache timings that follow are distinct SERVER-level descriptors. No
     * relation between their values is encoded here.
     */
    public static final MetricInfo CLUSTERING_EVENT_WATCHER_EVENT_CACHE_PROCESSING_TIME =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, ClusteringSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "entityEventCacheProcessingTime",
                    "Time taken to process entity event cache entries");
    public static final MetricInfo CLUSTERING_EVENT_WATCHER_LIFECYCLE_EVENT_PROCESSING_TIME =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, ClusteringSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "lifecycleEventProcessingTime",
                    "Time taken to process lifecycle events in entity event cache");
    public static final MetricInfo CLUSTERING_EVENT_WATCHER_CUSTOM_EVENT_PROCESSING_TIME =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, ClusteringSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "customEventProcessingTime",
                    "Time taken to process custom events in entity event cache");

    /**
     * The ordered event processing pool group has ten members. It holds the eight shared pool
     * names plus blockedTaskCount and rejectedTaskCount, and both extra members pass true for
     * aggregatable.
     */
    public static final MetricInfo ORDERED_EVENT_PROCESSING_CORE_POOL_SIZE =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, OrderedEventProcessingSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "corePoolSize",
                    "Core pool size", true);
    public static final MetricInfo ORDERED_EVENT_PROCESSING_MAX_POOL_SIZE =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, OrderedEventProcessingSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "maxPoolSize",
                    "Max threads that will be created", true);
    public static final MetricInfo ORDERED_EVENT_PROCESSING_CURRENT_POOL_SIZE =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, OrderedEventProcessingSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "curentPoolSize",
                    "Threads currently in pool", true);
    public static final MetricInfo ORDERED_EVENT_PROCESSING_ACTIVE_THREADS =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, OrderedEventProcessingSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "activeThreads",
                    "Active threads", true);
    public static final MetricInfo ORDERED_EVENT_PROCESSING_QUEUE_SIZE =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, OrderedEventProcessingSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "queueSize",
                    "Tasks awaiting execution", true);
    public static final MetricInfo ORDERED_EVENT_PROCESSING_LARGEST_POOL_SIZE  =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, OrderedEventProcessingSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "largestPoolSize",
                    "Max number of threads that existed at one time");
    public static final MetricInfo ORDERED_EVENT_PROCESSING_TASK_COUNT =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, OrderedEventProcessingSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "submitedTaskCount",
                    "Total number of tasks submitted", true);
    public static final MetricInfo ORDERED_EVENT_PROCESSING_COMPLETED_TASK_COUNT =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, OrderedEventProcessingSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "completedTaskCount",
                    "Total number of tasks completed", true);
    /**
     * This registers as
     * Platform.Core.Subsystems.OrderedEventProcessingSubsystem.Server.blockedTaskCount. The
     * in-order rule it counts against lives outside this descriptor.
     */
    public static final MetricInfo ORDERED_EVENT_PROCESSING_BLOCKED_TASK_COUNT =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, OrderedEventProcessingSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "blockedTaskCount",
                    "Number of tasks blocked by in-order requirement", true);
    public static final MetricInfo ORDERED_EVENT_PROCESSING_REJECTED_TASK_COUNT =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, OrderedEventProcessingSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "rejectedTaskCount",
                    "Number of tasks rejected", true);

    /**
     * The platform group mixes levels and flags. The event queue size is SERVER and aggregatable,
     * memory and uptime are SERVER without the flag, and thing and project counts are CLUSTER.
     */
    public static final MetricInfo PLATFORM_EVENT_QUEUE_SIZE =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, PlatformSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "eventQueueSize",
                    "Event queue size", true);
    /**
     * Memory descriptors state bytes in their descriptions. They use the five-argument
     * constructor, so isAggregatable is false.
     */
    public static final MetricInfo PLATFORM_MEMORY_IN_USE =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, PlatformSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "memoryInUse",
                    "Memory in use (bytes)");
    public static final MetricInfo PLATFORM_TOTAL_MEMORY_ALLOCATED =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, PlatformSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "totalMemoryAllocated",
                    "Total memory allocated (bytes)");
    public static final MetricInfo PLATFORM_THING_COUNT =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, PlatformSubsystem.class.getSimpleName(),
                    MetricLevel.CLUSTER, "thingCount",
                    "Thing count");
    public static final MetricInfo PLATFORM_SYSTEM_UPTIME =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, PlatformSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "systemUpTime",
                    "Amount of time the server has been running (milliseconds)");

    /**
     * Project type counts also use the PlatformSubsystem category, giving
     * Platform.Core.Subsystems.PlatformSubsystem.Cluster.componentProjects.
     */
    public static final MetricInfo COMPONENT_TYPE_PROJECTS =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, PlatformSubsystem.class.getSimpleName(),
                    MetricLevel.CLUSTER, "componentProjects",
                    "Number of component type projects");
    public static final MetricInfo SOLUTION_TYPE_PROJECTS =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, PlatformSubsystem.class.getSimpleName(),
                    MetricLevel.CLUSTER, "solutionProjects",
                    "Number of solution type projects");
    /**
     * The three dependency update counters are SERVER level and aggregatable. Each has its own
     * short name, so the manual, automatic and AddEntities or SetEntities counts register
     * separately. The automatic one's description says it excludes the AddEntities and SetEntities
     * updates.
     */
    public static final MetricInfo MANUAL_PROJECT_DEPENDENCY_UPDATES =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, PlatformSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "manualProjectDependencyUpdates",
                    "Number of times project dependencies were updated  through UpdateProjectDependencies service", true);
    public static final MetricInfo AUTOMATIC_PROJECT_DEPENDENCY_UPDATES =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, PlatformSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "automaticProjectDependencyUpdates",
                    "Number of times project dependencies were updated automatically. This count excludes updates done by AddEntities and SetEntities services", true);
    public static final MetricInfo PROJECT_DEPENDENCY_UPDATES_BY_ADDENTITIES_OR_SETENTITIES_SERVICE =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, PlatformSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "automaticProjectDependencyUpdatesByAddEntitiesOrSetEntitiesService",
                    "Number of times Project dependencies were updated through AddEntities and SetEntities services", true);

    /** Metric for Flow */
    public static final MetricInfo NAVIGATE_AUTHORED_WORKFLOWS_COUNT =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.FLOW_USAGE,
                    MetricLevel.CLUSTER, "Flow.Navigate.AuthoredWorkflowsCount",
                    "Count of Authored Workflows under 'Thing' entities with PTC.Navigate category");
    /**
     * The flow descriptors, beginning with the one above, swap the subsystem prefix for
     * PLATFORM_USAGE_PREFIX and use FLOW_USAGE as category. All of them are CLUSTER level and not
     * aggregatable. Their short names carry their own Flow. path, so this one registers as
     * Platform.Usage.FlowUsage.Cluster.Flow.SCO.AuthoredWorkflowsCount.
     */
    public static final MetricInfo SCO_AUTHORED_WORKFLOWS_COUNT =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.FLOW_USAGE,
                    MetricLevel.CLUSTER, "Flow.SCO.AuthoredWorkflowsCount",
                    "Count of Authored Workflows under 'Thing' entities with PTC.SCO category");
    public static final MetricInfo DPT_AUTHORED_WORKFLOWS_COUNT =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.FLOW_USAGE,
                    MetricLevel.CLUSTER, "Flow.DPT.AuthoredWorkflowsCount",
                    "Count of Authored Workflows under 'Thing' entities with PTC.DPT category");
    public static final MetricInfo CUSTOM_AUTHORED_WORKFLOWS_COUNT =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.FLOW_USAGE,
                    MetricLevel.CLUSTER, "Flow.Custom.AuthoredWorkflowsCount",
                    "Count of Authored Workflows under 'Thing' entities with no/custom category");
    /**
     * Executed, used and failed workflow counts follow the same four-way split as the authored
     * counts: Navigate, SCO, DPT and Custom. Each split value is its own descriptor, such as
     * Platform.Usage.FlowUsage.Cluster.Flow.Navigate.ExecutedWorkflowsCount.
     */
    public static final MetricInfo NAVIGATE_EXECUTED_WORKFLOWS_COUNT =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.FLOW_USAGE,
                    MetricLevel.CLUSTER, "Flow.Navigate.ExecutedWorkflowsCount",
                    "Count of all Executed Workflows with PTC.Navigate category");
    public static final MetricInfo SCO_EXECUTED_WORKFLOWS_COUNT =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.FLOW_USAGE,
                    MetricLevel.CLUSTER, "Flow.SCO.ExecutedWorkflowsCount",
                    "Count of all Executed Workflows with PTC.SCO category");
    public static final MetricInfo DPT_EXECUTED_WORKFLOWS_COUNT =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.FLOW_USAGE,
                    MetricLevel.CLUSTER, "Flow.DPT.ExecutedWorkflowsCount",
                    "Count of all Executed Workflows with PTC.DPT category");
    public static final MetricInfo CUSTOM_EXECUTED_WORKFLOWS_COUNT =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.FLOW_USAGE,
                    MetricLevel.CLUSTER, "Flow.Custom.ExecutedWorkflowsCount",
                    "Count of all Executed Workflows with no/custom category");
    /**
     * These descriptors close their constructor call on a separate line. That is only layout; they
     * are built exactly like the single-line flow entries.
     */
    public static final MetricInfo NAVIGATE_USED_WORKFLOWS_COUNT =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.FLOW_USAGE,
                    MetricLevel.CLUSTER, "Flow.Navigate.UsedWorkflowsCount",
                    "Count of all Used Workflows with PTC.Navigate category"
            );
    public static final MetricInfo SCO_USED_WORKFLOWS_COUNT =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.FLOW_USAGE,
                    MetricLevel.CLUSTER, "Flow.SCO.UsedWorkflowsCount",
                    "Count of all Used Workflows with PTC.SCO category"
            );
    public static final MetricInfo DPT_USED_WORKFLOWS_COUNT =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.FLOW_USAGE,
                    MetricLevel.CLUSTER, "Flow.DPT.UsedWorkflowsCount",
                    "Count of all Used Workflows with PTC.DPT category"
            );
    public static final MetricInfo CUSTOM_USED_WORKFLOWS_COUNT =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.FLOW_USAGE,
                    MetricLevel.CLUSTER, "Flow.Custom.UsedWorkflowsCount",
                    "Count of all Used Workflows with no/custom category"
            );
    public static final MetricInfo NAVIGATE_FAILED_WORKFLOWS_COUNT =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.FLOW_USAGE,
                    MetricLevel.CLUSTER, "Flow.Navigate.FailedWorkflowsCount",
                    "Count of all Failed Workflows with PTC.Navigate category"
            );
    public static final MetricInfo SCO_FAILED_WORKFLOWS_COUNT =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.FLOW_USAGE,
                    MetricLevel.CLUSTER, "Flow.SCO.FailedWorkflowsCount",
                    "Count of all Failed Workflows with PTC.SCO category"
            );
    public static final MetricInfo DPT_FAILED_WORKFLOWS_COUNT =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.FLOW_USAGE,
                    MetricLevel.CLUSTER, "Flow.DPT.FailedWorkflowsCount",
                    "Count of all Failed Workflows with PTC.DPT category"
            );
    public static final MetricInfo CUSTOM_FAILED_WORKFLOWS_COUNT =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.FLOW_USAGE,
                    MetricLevel.CLUSTER, "Flow.Custom.FailedWorkflowsCount",
                    "Count of all Failed Workflows with no/custom category"
            );
    /**
     * The per-workflow connector and action figures are named with a PerWorkflowCount suffix. How
     * the per-workflow figure is computed is left to the code that registers the value.
     */
    public static final MetricInfo NAVIGATE_TOTAL_USED_CONNECTORS_PER_EXECUTED_WORKFLOW_COUNT =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.FLOW_USAGE,
                    MetricLevel.CLUSTER, "Flow.Navigate.ExecutedConnectorsPerWorkflowCount",
                    "The total of number of different connectors is being executed per a workflow with PTC.Navigate category");
    public static final MetricInfo SCO_TOTAL_USED_CONNECTORS_PER_EXECUTED_WORKFLOW_COUNT =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.FLOW_USAGE,
                    MetricLevel.CLUSTER, "Flow.SCO.ExecutedConnectorsPerWorkflowCount",
                    "The total of number of different connectors is being executed per a workflow with PTC.SCO category");
    public static final MetricInfo DPT_TOTAL_USED_CONNECTORS_PER_EXECUTED_WORKFLOW_COUNT =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.FLOW_USAGE,
                    MetricLevel.CLUSTER, "Flow.DPT.ExecutedConnectorsPerWorkflowCount",
                    "The total of number of different connectors is being executed per a workflow with PTC.DPT category");
    public static final MetricInfo CUSTOM_TOTAL_USED_CONNECTORS_PER_EXECUTED_WORKFLOW_COUNT =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.FLOW_USAGE,
                    MetricLevel.CLUSTER, "Flow.Custom.ExecutedConnectorsPerWorkflowCount",
                    "The total of number of different connectors is being executed per a workflow with no/custom category");
    public static final MetricInfo NAVIGATE_TOTAL_OF_EXECUTED_ACTIONS_PER_EXECUTED_WORKFLOW =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.FLOW_USAGE,
                    MetricLevel.CLUSTER, "Flow.Navigate.ExecutedActionsPerWorkflowCount",
                    "The total of number of executed actions per a workflow with PTC.Navigate category"
            );
    public static final MetricInfo SCO_TOTAL_OF_EXECUTED_ACTIONS_PER_EXECUTED_WORKFLOW =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.FLOW_USAGE,
                    MetricLevel.CLUSTER, "Flow.SCO.ExecutedActionsPerWorkflowCount",
                    "The total of number of executed actions per a workflow with PTC.SCO category"
            );
    public static final MetricInfo DPT_TOTAL_OF_EXECUTED_ACTIONS_PER_EXECUTED_WORKFLOW =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.FLOW_USAGE,
                    MetricLevel.CLUSTER, "Flow.DPT.ExecutedActionsPerWorkflowCount",
                    "The total of number of executed actions per a workflow with PTC.DPT category"
            );
    public static final MetricInfo CUSTOM_TOTAL_OF_EXECUTED_ACTIONS_PER_EXECUTED_WORKFLOW =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.FLOW_USAGE,
                    MetricLevel.CLUSTER, "Flow.Custom.ExecutedActionsPerWorkflowCount",
                    "The total of number of executed actions per a workflow with no/custom category"
            );
    /**
     * Authored connector and action figures repeat the four-way category split. For example, this
     * one gives Platform.Usage.FlowUsage.Cluster.Flow.Navigate.AuthoredConnectorsPerWorkflowCount.
     */
    public static final MetricInfo NAVIGATE_TOTAL_AUTHORED_CONNECTORS_COUNT =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.FLOW_USAGE,
                    MetricLevel.CLUSTER, "Flow.Navigate.AuthoredConnectorsPerWorkflowCount",
                    "Total number of different authored connector being used per a workflow with PTC.Navigate category");
    public static final MetricInfo SCO_TOTAL_AUTHORED_CONNECTORS_COUNT =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.FLOW_USAGE,
                    MetricLevel.CLUSTER, "Flow.SCO.AuthoredConnectorsPerWorkflowCount",
                    "Total number of different authored connector being used per a workflow with PTC.SCO category");
    public static final MetricInfo DPT_TOTAL_AUTHORED_CONNECTORS_COUNT =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.FLOW_USAGE,
                    MetricLevel.CLUSTER, "Flow.DPT.AuthoredConnectorsPerWorkflowCount",
                    "Total number of different authored connector being used per a workflow with PTC.DPT category");
    public static final MetricInfo CUSTOM_TOTAL_AUTHORED_CONNECTORS_COUNT =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.FLOW_USAGE,
                    MetricLevel.CLUSTER, "Flow.Custom.AuthoredConnectorsPerWorkflowCount",
                    "Total number of different authored connector being used per a workflow with no/custom category");
    public static final MetricInfo NAVIGATE_TOTAL_AUTHORED_ACTIONS_COUNT =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.FLOW_USAGE,
                    MetricLevel.CLUSTER, "Flow.Navigate.AuthoredActionsPerWorkflowCount",
                    "Total number of authored actions per a workflow with PTC.Navigate category");
    public static final MetricInfo SCO_TOTAL_AUTHORED_ACTIONS_COUNT =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.FLOW_USAGE,
                    MetricLevel.CLUSTER, "Flow.SCO.AuthoredActionsPerWorkflowCount",
                    "Total number of authored actions per a workflow with PTC.SCO category");
    public static final MetricInfo DPT_TOTAL_AUTHORED_ACTIONS_COUNT =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.FLOW_USAGE,
                    MetricLevel.CLUSTER, "Flow.DPT.AuthoredActionsPerWorkflowCount",
                    "Total number of authored actions per a workflow with PTC.DPT category");
    public static final MetricInfo CUSTOM_TOTAL_AUTHORED_ACTIONS_COUNT =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.FLOW_USAGE,
                    MetricLevel.CLUSTER, "Flow.Custom.AuthoredActionsPerWorkflowCount",
                    "Total number of authored actions per a workflow with no/custom category");

    //COUNT OF CONNECTORS
    public static final MetricInfo NAVIGATE_EXECUTED_TRIGGER_COUNT_PER_CONNECTOR =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.FLOW_USAGE,
                    MetricLevel.CLUSTER, "Flow.Navigate.ConnectorName-ExecutedTriggersCount",
                    "Total of Executed Triggers that have been fired for ConnectorName with PTC.Navigate category workflows");
    /**
     * ConnectorName in these short names is literal text. The constructor passes the name straight
     * to MetricRegistry.name without substitution, so the registered name is
     * Platform.Usage.FlowUsage.Cluster.Flow.SCO.ConnectorName-ExecutedTriggersCount as written.
     */
    public static final MetricInfo SCO_EXECUTED_TRIGGER_COUNT_PER_CONNECTOR =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.FLOW_USAGE,
                    MetricLevel.CLUSTER, "Flow.SCO.ConnectorName-ExecutedTriggersCount",
                    "Total of Executed Triggers that have been fired for ConnectorName with PTC.SCO category workflows");
    public static final MetricInfo DPT_EXECUTED_TRIGGER_COUNT_PER_CONNECTOR =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.FLOW_USAGE,
                    MetricLevel.CLUSTER, "Flow.DPT.ConnectorName-ExecutedTriggersCount",
                    "Total of Executed Triggers that have been fired for ConnectorName with PTC.DPT category workflows");
    public static final MetricInfo CUSTOM_EXECUTED_TRIGGER_COUNT_PER_CONNECTOR =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.FLOW_USAGE,
                    MetricLevel.CLUSTER, "Flow.Custom.ConnectorName-ExecutedTriggersCount",
                    "Total of Executed Triggers that have been fired for ConnectorName with no/custom category workflows");
    /**
     * The per-connector workflow and action counts follow the same category split. Each registered
     * name includes the literal ConnectorName- segment.
     */
    public static final MetricInfo NAVIAGTE_EXECUTED_WORKFLOW_COUNT_PER_CONNECTOR =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.FLOW_USAGE,
                    MetricLevel.CLUSTER, "Flow.Navigate.ConnectorName-ExecutedWorkflowsCount",
                    "Total of Executed Workflows with PTC.Navigate category that ConnectorName has been used in");
    public static final MetricInfo SCO_EXECUTED_WORKFLOW_COUNT_PER_CONNECTOR =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.FLOW_USAGE,
                    MetricLevel.CLUSTER, "Flow.SCO.ConnectorName-ExecutedWorkflowsCount",
                    "Total of Executed Workflows with PTC.SCO category that ConnectorName has been used in");
    public static final MetricInfo DPT_EXECUTED_WORKFLOW_COUNT_PER_CONNECTOR =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.FLOW_USAGE,
                    MetricLevel.CLUSTER, "Flow.DPT.ConnectorName-ExecutedWorkflowsCount",
                    "Total of Executed Workflows with PTC.DPT category that ConnectorName has been used in");
    public static final MetricInfo CUSTOM_EXECUTED_WORKFLOW_COUNT_PER_CONNECTOR =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.FLOW_USAGE,
                    MetricLevel.CLUSTER, "Flow.Custom.ConnectorName-ExecutedWorkflowsCount",
                    "Total of Executed Workflows with custom/no category that ConnectorName has been used in");
    public static final MetricInfo NAVIAGTE_EXECUTED_ACTIONS_COUNT_PER_CONNECTOR =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.FLOW_USAGE,
                    MetricLevel.CLUSTER, "Flow.Navigate.ConnectorName-ExecutedActionsCount",
                    "Total of Executed Actions for ConnectorName across all workflows with PTC.Navigate category");
    public static final MetricInfo SCO_EXECUTED_ACTIONS_COUNT_PER_CONNECTOR =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.FLOW_USAGE,
                    MetricLevel.CLUSTER, "Flow.SCO.ConnectorName-ExecutedActionsCount",
                    "Total of Executed Actions for ConnectorName across all workflows with PTC.SCO category");
    public static final MetricInfo DPT_EXECUTED_ACTIONS_COUNT_PER_CONNECTOR=
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.FLOW_USAGE,
                    MetricLevel.CLUSTER, "Flow.DPT.ConnectorName-ExecutedActionsCount",
                    "Total of Executed Actions for ConnectorName across all workflows with PTC.DPT category");
    public static final MetricInfo CUSTOM_EXECUTED_ACTIONS_COUNT_PER_CONNECTOR =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.FLOW_USAGE,
                    MetricLevel.CLUSTER, "Flow.Custom.ConnectorName-ExecutedActionsCount",
                    "Total of Executed Actions for ConnectorName across all workflows with no/custom category");

    //EXECUTION TIMES OF WORKFLOWS
    public static final MetricInfo NAVIGATE_WORKFLOW_TOTAL_EXECUTION_TIME =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.FLOW_USAGE,
                    MetricLevel.CLUSTER, "Flow.Navigate.TotalExecutionTimeOfWorkflows",
                    "Total Execution Time of Run Workflows per a day with PTC.Navigate category");
    /**
     * The execution time descriptors come as total, minimum and maximum for each of the four
     * categories. The per-day window appears only in the descriptions.
     */
    public static final MetricInfo SCO_WORKFLOW_TOTAL_EXECUTION_TIME =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.FLOW_USAGE,
                    MetricLevel.CLUSTER, "Flow.SCO.TotalExecutionTimeOfWorkflows",
                    "Total Execution Time of Run Workflows per a day with PTC.SCO category");
    public static final MetricInfo DPT_WORKFLOW_TOTAL_EXECUTION_TIME =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.FLOW_USAGE,
                    MetricLevel.CLUSTER, "Flow.DPT.TotalExecutionTimeOfWorkflows",
                    "Total Execution Time of Run Workflows per a day with PTC.DPT category");
    public static final MetricInfo CUSTOM_WORKFLOW_TOTAL_EXECUTION_TIME =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.FLOW_USAGE,
                    MetricLevel.CLUSTER, "Flow.Custom.TotalExecutionTimeOfWorkflows",
                    "Total Execution Time of Run Workflows per a day with no/custom category");
    /**
     * The minimum and maximum entries are separate descriptors from the totals. For example, this
     * one gives Platform.Usage.FlowUsage.Cluster.Flow.Navigate.MinimumExecutionTimeOfWorkflows.
     */
    public static final MetricInfo NAVIGATE_WORKFLOW_MINIMUM_EXECUTION_TIME =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.FLOW_USAGE,
                    MetricLevel.CLUSTER, "Flow.Navigate.MinimumExecutionTimeOfWorkflows",
                    "Minimum Execution Time of Run Workflows per a day with PTC.Navigate category");
    public static final MetricInfo SCO_WORKFLOW_MINIMUM_EXECUTION_TIME =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.FLOW_USAGE,
                    MetricLevel.CLUSTER, "Flow.SCO.MinimumExecutionTimeOfWorkflows",
                    "Minimum Execution Time of Run Workflows per a day with PTC.SCO category");
    public static final MetricInfo DPT_WORKFLOW_MINIMUM_EXECUTION_TIME =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.FLOW_USAGE,
                    MetricLevel.CLUSTER, "Flow.DPT.MinimumExecutionTimeOfWorkflows",
                    "Minimum Execution Time of Run Workflows per a day with PTC.DPT category");
    public static final MetricInfo CUSTOM_WORKFLOW_MINIMUM_EXECUTION_TIME =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.FLOW_USAGE,
                    MetricLevel.CLUSTER, "Flow.Custom.MinimumExecutionTimeOfWorkflows",
                    "Minimum Execution Time of Run Workflows per a day with no/custom category");
    public static final MetricInfo NAVIGATE_WORKFLOW_MAXIMUM_EXECUTION_TIME =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.FLOW_USAGE,
                    MetricLevel.CLUSTER, "Flow.Navigate.MaximumExecutionTimeOfWorkflows",
                    "Maximum Execution Time of Run Workflows per a day with PTC.Navigate category");
    public static final MetricInfo SCO_WORKFLOW_MAXIMUM_EXECUTION_TIME =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.FLOW_USAGE,
                    MetricLevel.CLUSTER, "Flow.SCO.MaximumExecutionTimeOfWorkflows",
                    "Maximum Execution Time of Run Workflows per a day with PTC.SCO category");
    public static final MetricInfo DPT_WORKFLOW_MAXIMUM_EXECUTION_TIME =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.FLOW_USAGE,
                    MetricLevel.CLUSTER, "Flow.DPT.MaximumExecutionTimeOfWorkflows",
                    "Maximum Execution Time of Run Workflows per a day with PTC.DPT category");
    public static final MetricInfo CUSTOM_WORKFLOW_MAXIMUM_EXECUTION_TIME =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.FLOW_USAGE,
                    MetricLevel.CLUSTER, "Flow.Custom.MaximumExecutionTimeOfWorkflows",
                    "Maximum Execution Time of Run Workflows per a day with no/custom category");

    /** Metric for Usage */
    public static final MetricInfo ENTITY_USAGE_TOTAL_THINGS =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.ENTITY_USAGE_CATEGORY,
                    MetricLevel.CLUSTER, "totalThings",
                    "Total things");

    /**
     * The entity usage descriptors, starting with totalThings above, use PLATFORM_USAGE_PREFIX and
     * ENTITY_USAGE_CATEGORY at CLUSTER level. This one registers as
     * Platform.Usage.EntityUsage.Cluster.enabledThings.
     */
    public static final MetricInfo ENTITY_USAGE_ENABLED_THINGS =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.ENTITY_USAGE_CATEGORY,
                    MetricLevel.CLUSTER, "enabledThings",
                    "Total things enabled");

    public static final MetricInfo ENTITY_USAGE_DISABLED_THINGS =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.ENTITY_USAGE_CATEGORY,
                    MetricLevel.CLUSTER, "disabledThings",
                    "Total things disabled");
    /**
     * The capitalised short name User is copied verbatim, giving
     * Platform.Usage.EntityUsage.Cluster.User.
     */
    public static final MetricInfo ENTITY_USAGE_USER =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.ENTITY_USAGE_CATEGORY,
                    MetricLevel.CLUSTER, "User",
                    "Total users count");
    public static final MetricInfo ENTITY_USAGE_ENTITIES =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.ENTITY_USAGE_CATEGORY,
                    MetricLevel.CLUSTER, "entities",
                    "Total entities count");

    /**
     * The persistence provider descriptors use PLATFORM_USAGE_PREFIX with the
     * PersistenceProviderPackage category rather than METRIC_PERSISTENCE_PROVIDER_PREFIX. They
     * register as Platform.Usage.PersistenceProviderPackage.Cluster.modelProviderPackage. Their
     * descriptions name packages, and the descriptor places no limit on what value type is
     * registered.
     */
    public static final MetricInfo MODEL_PROVIDER_PACKAGE =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.PERSISTENCE_PROVIDER_PACKAGE,
                    MetricLevel.CLUSTER, "modelProviderPackage",
                    "Model persistence provider package name");
    public static final MetricInfo DEFAULT_DATA_PROVIDER_PACKAGE =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.PERSISTENCE_PROVIDER_PACKAGE,
                    MetricLevel.CLUSTER, "defaultDataProviderPackage",
                    "Default data persistence provider package name");
    public static final MetricInfo DEFAULT_PROPERTY_PROVIDER_PACKAGE =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.PERSISTENCE_PROVIDER_PACKAGE,
                    MetricLevel.CLUSTER, "defaultPropertyProviderPackage",
                    "Default property persistence provider package name");
    /**
     * This descriptor covers a whole list of packages under one registered name,
     * Platform.Usage.PersistenceProviderPackage.Cluster.persistenceProviderPackages.
     */
    public static final MetricInfo PERSISTENCE_PROVIDER_PACKAGES =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.PERSISTENCE_PROVIDER_PACKAGE,
                    MetricLevel.CLUSTER, "persistenceProviderPackages",
                    "List of all persistence provider packages available");

    /** Metric for Value stream processing subsystem */
    public static final MetricInfo QUERY_NAMED_PROPERTY_HISTORY_CALLS_PER_SECONDS =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, ValueStreamProcessingSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "QueryNamedPropertyHistory_callsPerSecond",
                    "Average calls per second of method QueryNamedPropertyHistory");
    /**
     * The value stream descriptors, starting with callsPerSecond above, use the
     * ValueStreamProcessingSubsystem category at SERVER level without the aggregatable flag. Short
     * names carry the service name and an underscore, so this one registers as
     * Platform.Core.Subsystems.ValueStreamProcessingSubsystem.Server.QueryNamedPropertyHistory_averageRowCount.
     */
    public static final MetricInfo QUERY_NAMED_PROPERTY_HISTORY_MEDIAN_ROW_COUNT =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, ValueStreamProcessingSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "QueryNamedPropertyHistory_averageRowCount",
                    "Median number of rows returned by QueryNamedPropertyHistory");
    public static final MetricInfo QUERY_NAMED_PROPERTY_HISTORY_MEDIAN_EXECUTION_TIME =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, ValueStreamProcessingSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "QueryNamedPropertyHistory_averageExecutionTime",
                    "Median execution time of call method in millis by QueryNamedPropertyHistory");
    public static final MetricInfo QUERY_NAMED_PROPERTY_HISTORY_LAST_ROW_COUNT =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, ValueStreamProcessingSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "QueryNamedPropertyHistory_lastRowCount",
                    "Last row count of QueryNamedPropertyHistory");
    public static final MetricInfo QUERY_NAMED_PROPERTY_HISTORY_LAST_EXECUTION_TIME =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, ValueStreamProcessingSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "QueryNamedPropertyHistory_lastExecutionTime",
                    "Last execution time of QueryNamedPropertyHistory");

    /**
     * These are the same five figures repeated for QueryPropertyHistory. The distinct name prefix
     * keeps them apart from the QueryNamedPropertyHistory entries under the same category and
     * level.
     */
    public static final MetricInfo QUERY_PROPERTY_HISTORY_CALLS_PER_SECONDS =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, ValueStreamProcessingSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "QueryPropertyHistory_callsPerSecond",
                    "Average calls per second of method QueryPropertyHistory");
    public static final MetricInfo QUERY_PROPERTY_HISTORY_MEDIAN_ROW_COUNT =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, ValueStreamProcessingSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "QueryPropertyHistory_averageRowCount",
                    "Median number of rows returned by QueryPropertyHistory");
    public static final MetricInfo QUERY_PROPERTY_HISTORY_MEDIAN_EXECUTION_TIME =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, ValueStreamProcessingSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "QueryPropertyHistory_averageExecutionTime",
                    "Median execution time of call method in millis by QueryPropertyHistory");
    public static final MetricInfo QUERY_PROPERTY_HISTORY_LAST_ROW_COUNT =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, ValueStreamProcessingSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "QueryPropertyHistory_lastRowCount",
                    "Last row count of QueryPropertyHistory");
    public static final MetricInfo QUERY_PROPERTY_HISTORY_LAST_EXECUTION_TIME =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, ValueStreamProcessingSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "QueryPropertyHistory_lastExecutionTime",
                    "Last execution time of QueryPropertyHistory");

    /**
     * The category here is the literal Server, not a MetricConstants value, and the level is
     * CLUSTER. The registered name is therefore Platform.Usage.Server.Cluster.platformVersion,
     * where Server is a category segment rather than the level label.
     */
    public static final MetricInfo SERVER_PLATFORM_VERSION =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, "Server",
                    MetricLevel.CLUSTER, "platformVersion",
                    "BrilaBex version");
    public static final MetricInfo SERVER_FLOW_VERSION =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, "Server",
                    MetricLevel.CLUSTER, "flowVersion",
                    "BrilaBex Flow version");
    /**
     * Category and short name are the same literal, so the registered name repeats it:
     * Platform.Usage.ExtensionPackages.Cluster.ExtensionPackages.
     */
    public static final MetricInfo EXTENSION_PACKAGE =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, "ExtensionPackages",
                    MetricLevel.CLUSTER, "ExtensionPackages",
                    "A list of extension packages installed on the server");

    /**
     * The property write counts use the PropertyWriteCount category at SERVER level. They are
     * built with five arguments, so isAggregatable is false:
     * Platform.Usage.PropertyWriteCount.Server.totalPropertyCount.
     */
    public static final MetricInfo TOTAL_PROPERTY_COUNT =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.PROPERTY_WRITE_COUNT,
                    MetricLevel.SERVER, "totalPropertyCount",
                    "Total property write count");
    public static final MetricInfo TOTAL_REMOTE_THING_PROPERTY_COUNT =
            new MetricInfo(MetricConstants.PLATFORM_USAGE_PREFIX, MetricConstants.PROPERTY_WRITE_COUNT,
                    MetricLevel.SERVER, "totalRemoteThingPropertyCount",
                    "Total property write count for remote things.");

    /** Metric for Federation subsystem */
    public static final MetricInfo FEDERATION_CLIENT_COUNT =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, FederationSubsystem.class.getSimpleName(),
                    MetricLevel.CLUSTER, "clientCount",
                    "Number of configured clients");
    /**
     * The federation descriptors, starting with clientCount above, are CLUSTER level under
     * FederationSubsystem's simple name. This one gives
     * Platform.Core.Subsystems.FederationSubsystem.Cluster.publishedCount.
     */
    public static final MetricInfo FEDERATION_PUBLISHED_COUNT =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, FederationSubsystem.class.getSimpleName(),
                    MetricLevel.CLUSTER, "publishedCount",
                    "Number of published things");
    public static final MetricInfo FEDERATION_UPDATE_INTERVAL =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, FederationSubsystem.class.getSimpleName(),
                    MetricLevel.CLUSTER, "updateInterval",
                    "Update interval");

    /** Metric for Real-time Processing */
    public static final MetricInfo REALTIME_PROCESSING_SEND_COUNT =
            new MetricInfo(MetricConstants.METRIC_REALTIME_PROCESSING_PREFIX, RealTimeStreamProcessingMessageHandler.class.getSimpleName(),
                    MetricLevel.SERVER, "count",
                    "Total messages sent");
    /**
     * The real-time descriptors use METRIC_REALTIME_PROCESSING_PREFIX and the simple name of
     * RealTimeStreamProcessingMessageHandler. So this one registers as
     * Platform.Core.RealtimeProcessing.RealTimeStreamProcessingMessageHandler.Server.success. The
     * count, success and failed values are three separate descriptors.
     */
    public static final MetricInfo REALTIME_PROCESSING_SEND_SUCCESS_COUNT =
            new MetricInfo(MetricConstants.METRIC_REALTIME_PROCESSING_PREFIX, RealTimeStreamProcessingMessageHandler.class.getSimpleName(),
                    MetricLevel.SERVER, "success",
                    "Total successful messages sent");
    public static final MetricInfo REALTIME_PROCESSING_SEND_FAILED_COUNT =
            new MetricInfo(MetricConstants.METRIC_REALTIME_PROCESSING_PREFIX, RealTimeStreamProcessingMessageHandler.class.getSimpleName(),
                    MetricLevel.SERVER, "failed",
                    "Total failed messages");

    /** Relationship Subsystem **/
    public static final MetricInfo WHERE_USED_API_COUNT =
            new MetricInfo(MetricConstants.METRIC_SUBSYSTEM_PREFIX, RelationshipSubsystem.class.getSimpleName(),
                    MetricLevel.SERVER, "GetWhereUsedCount",
                    "Number of times GetWhereUsed API was called");

    /**
     * The prefix is the first part of the registered name. It usually comes from MetricConstants,
     * though any string the caller passes is accepted.
     */
    private String prefix;
    /**
     * The category is the second name part. For subsystem metrics it is a class simple name; for
     * usage metrics it is a MetricConstants category or a literal.
     */
    private String categoryName;
    /**
     * The level is kept as the enum; its label, not the constant name, goes into the registered
     * name.
     */
    private MetricLevel metricLevel;
    private String name;
    /**
     * The description is informational only and never feeds the registered name. The fallback
     * built by elementOf leaves it null.
     */
    private String description;
    /**
     * The registered name is derived from the four name parts in the constructor and stored
     * instead of being recomputed in the getter. Only setRegisteredName changes it, so it can
     * differ from the parts if that setter is called later.
     */
    private String registeredName;
    /**
     * This flag is set once by the constructor; the five-argument form passes false. The class
     * only stores it and exposes it through isAggregatable.
     */
    private boolean aggregatable;

    /**
     * The constructor copies all parts, then builds the registered name with MetricRegistry.name
     * as prefix.category.level-label.name. For example, Platform.Core.Subsystems,
     * UserManagementSubsystem, SERVER and userSessions give
     * Platform.Core.Subsystems.UserManagementSubsystem.Server.userSessions. A null metricLevel
     * throws NullPointerException at metricLevel.get().
     */
    public MetricInfo(final String prefix, final String categoryName, final MetricLevel metricLevel, final String name,
                      final String description, final boolean aggregatable) {
        this.prefix = prefix;
        this.categoryName = categoryName;
        this.metricLevel = metricLevel;
        this.name = name;
        this.description = description;
        this.aggregatable = aggregatable;
        // The name is assigned through the protected setter rather than directly. A subclass that
        // overrides setRegisteredName therefore runs during this constructor, before the
        // subclass's own field initializers.
        this.setRegisteredName(MetricRegistry.name(prefix, categoryName, metricLevel.get(), name));
    }

    /**
     * The five-argument form delegates with aggregatable set to false. Every constant above that
     * omits the last argument reports false from isAggregatable.
     */
    public MetricInfo(final String prefix, final String categoryName, final MetricLevel metricLevel, final String name,
                      final String description) {
        this(prefix, categoryName, metricLevel, name, description, false);
    }

    public String getPrefix() {
        return prefix;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getName() {
        return name;
    }

    public MetricLevel getMetricLevel() {
        return metricLevel;
    }

    public String getDescription() {
        return description;
    }

    /**
     * This returns the name stored at construction, or the last value given to setRegisteredName.
     * It is not rebuilt from the current parts.
     */
    public String getRegisteredName() {
        return registeredName;
    }

    /**
     * This is true only for descriptors built with true as the sixth constructor argument.
     */
    public boolean isAggregatable() {
        return aggregatable;
    }

    /**
     * The protected access makes this setter reachable from this package and from subclasses. It
     * is the only member that changes a field after construction, and the shared static constants
     * are affected if it is called on them.
     */
    protected void setRegisteredName(final String registeredName) {
        this.registeredName = registeredName;
    }

    /**
     * elementOf resolves a registered name to a descriptor by asking MetricsStateManager first.
     * When that yields null, it builds a generic SERVER-level descriptor that has no description
     * and is not aggregatable. The fallback is created per call and not stored by this method.
     */
    public static MetricInfo elementOf (final String registeredName) {
        MetricInfo metricInfo = MetricsStateManager.getRegisteredMetricInfo(registeredName);
        if (metricInfo == null) {
            // The fallback passes the whole incoming registered name as its short name, so its own
            // registered name gains another prefix. For example, input foo.bar gives
            // Platform.Core.General.Server.foo.bar from getRegisteredName, while getName returns
            // foo.bar.
            metricInfo = new MetricInfo(MetricConstants.PLATFORM_CORE_PREFIX,
                    MetricConstants.GENERIC_CATEGORY, MetricLevel.SERVER, registeredName, null);
        }
        return metricInfo;
    }

    /**
     * Level at which a metric is registered; its label becomes part of the registered name.
     */
    public enum MetricLevel {
        /**
         * The label, not the constant name, becomes the level segment. CLUSTER contributes Cluster
         * and SERVER contributes Server to every registered name.
         */
        CLUSTER("Cluster"),
        SERVER("Server");

        /**
         * Each label is set once by the enum constructor, and no method reassigns it.
         */
        private String level;

        MetricLevel(final String level) {
            this.level = level;
        }

        /**
         * The constructor of MetricInfo calls this to fill the third segment of the registered
         * name.
         */
        public String get() {
            return level;
        }
    }

    /**
     * Prefixes and category names used to build metric names.
     */
    public static class MetricConstants {
        /**
         * Each prefix is a compile-time constant built by concatenation, so the values are fixed
         * strings inlined where they are used. Reading them does not require MetricConstants to be
         * initialized first. The chain gives Platform, then Platform.Core and Platform.Usage, then
         * the deeper prefixes below.
         */
        public static final String PLATFORM_PREFIX = "Platform";
        public static final String PLATFORM_CORE_PREFIX = PLATFORM_PREFIX + ".Core";
        public static final String PLATFORM_USAGE_PREFIX = PLATFORM_PREFIX + ".Usage";
        /**
         * This resolves to Platform.Core.Subsystems and is the prefix of every subsystem
         * descriptor in MetricInfo.
         */
        public static final String METRIC_SUBSYSTEM_PREFIX = PLATFORM_CORE_PREFIX + ".Subsystems";
        /**
         * This resolves to Platform.Core.PersistenceProvider. It is distinct from the
         * Platform.Usage prefix that the PersistenceProviderPackage descriptors use.
         */
        public static final String METRIC_PERSISTENCE_PROVIDER_PREFIX = PLATFORM_CORE_PREFIX + ".PersistenceProvider";
        /**
         * This resolves to Platform.Core.RealtimeProcessing and is used by the real-time send
         * descriptors.
         */
        public static final String METRIC_REALTIME_PROCESSING_PREFIX = PLATFORM_CORE_PREFIX + ".RealtimeProcessing";
        /**
         * This resolves to Platform.Usage.MediaEntity, a usage-side prefix like the flow and
         * entity usage groups.
         */
        public static final String METRIC_MEDIA_ENTITY_PREFIX = PLATFORM_USAGE_PREFIX + ".MediaEntity";

        // category names
        public static final String GENERIC_CATEGORY = "General";
        /**
         * These category names fill the second name segment. General is what elementOf's fallback
         * uses, while EntityUsage, FlowUsage, PersistenceProviderPackage and PropertyWriteCount
         * back the usage descriptors above.
         */
        public static final String ENTITY_USAGE_CATEGORY = "EntityUsage";
        public static final String FLOW_USAGE = "FlowUsage";
        public static final String PERSISTENCE_PROVIDER_PACKAGE = "PersistenceProviderPackage";
        public static final String PROPERTY_WRITE_COUNT = "PropertyWriteCount";

        /**
         * These four strings are plain names kept alongside the prefixes. No descriptor in
         * MetricInfo builds its registered name from them.
         */
        public static final String PTC_METRICS = "PTC_Metrics";
        public static final String CONTENT_PROXY_METRICS = "ContentProxyMetrics";
        public static final String METRICS_DATA_SHAPE = "BrilabexMetric";
        public static final String UI_TELEMETRY = "UI_Telemetry";

        /**
         * This is a short lowercase prefix string, separate from the Platform-rooted prefix chain
         * above.
         */
        public static final String UTILIZATION_STATISTICS_UI_TELEMETRY_PREFIX = "ui";

        /**
         * The private constructor prevents instances, so MetricConstants serves only as a holder
         * for its static strings.
         */
        private MetricConstants() {}
    }
}
