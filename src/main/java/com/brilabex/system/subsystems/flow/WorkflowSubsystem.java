/*
 * Runs the workflow subsystem: when the orchestration settings enable it, it finds or creates the
 * Workflows thing, registers usage gauges, and starts the workflow message queues, deferring the
 * start until the platform reports it has started. Its service methods let the workflow editor
 * create, read, update and delete flows kept as services or subscriptions on things, check flow
 * permissions, and manage trigger events, subscriptions and webhook registrations. A second group
 * forwards OAuth, connector and metadata requests to the Flow HTTP services and checks the
 * returned status codes. ValidateFlowSetup probes the queues, those services and the stored Flow
 * keys, gathering coded messages. Marker rows in a hidden configuration table let a one-time meta
 * migration of older flows run once.
 */
package com.brilabex.system.subsystems.flow;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.exceptions.ModelAccessException;
import com.brilabex.common.utils.HttpUtilities;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.MetadataUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.utils.ThingShapeUtilities;
import com.brilabex.entities.utils.ThingTemplateUtilities;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.implementation.ServiceImplementation;
import com.brilabex.logging.ConfigurationChangeAction;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.metadata.collections.ServiceDefinitionCollection;
import com.brilabex.metrics.MetricInfo;
import com.brilabex.metrics.MetricsStateManager;
import com.brilabex.notifications.SubscriberReference;
import com.brilabex.persistence.common.BaseIdToken;
import com.brilabex.persistence.common.SqlResultSetIteratorWithCount;
import com.brilabex.persistence.common.dao.characteristics.ICharacteristicDao;
import com.brilabex.persistence.provider.IModelSearchProvider;
import com.brilabex.persistence.provider.IRootEntityModelProvider;
import com.brilabex.persistence.search.ModelSearchCriteria;
import com.brilabex.queue.WorkflowQueueManager;
import com.brilabex.queue.rabbit.ConsumerRabbitQueue;
import com.brilabex.queue.rabbit.PublisherRabbitQueue;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.resources.entities.EntityServices;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.store.IStoreCache;
import com.brilabex.store.subscription.ISubscriptionStoreCache;
import com.brilabex.subscriptions.Subscription;
import com.brilabex.subscriptions.SubscriptionBuilder;
import com.brilabex.subscriptions.collections.SubscriptionCollection;
import com.brilabex.system.ContextType;
import com.brilabex.system.BrilaBexServer;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.subsystems.Subsystem;
import com.brilabex.system.subsystems.SubsystemSingleton;
import com.brilabex.system.subsystems.licensing.LicensingSubsystem;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.things.Thing;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.InfoTable;
import com.brilabex.types.PagedInfoTable;
import com.brilabex.types.collections.ConfigurationTableCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.filters.AndFilterCollection;
import com.brilabex.types.data.filters.LikeFilter;
import com.brilabex.types.data.filters.RangeFilter;
import com.brilabex.types.data.queries.Query;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.GUIDPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Declares the hidden, multi-row MigrationInformation table that the subsystem carries. Name is
 * the primary key, so marker rows are found by Name in updateOldFlowInfo and UpdateConfigTable.
 * Both methods write Value as an empty string and stamp CreatedAt with the time the row object is
 * built.
 */
@BrilabexConfigurationTableDefinitions(
  tables = { @BrilabexConfigurationTableDefinition(
    name = WorkflowSubsystem.MIGRATION_TABLE,
    isMultiRow = true,
    isHidden = true,
    dataShape = @BrilabexDataShapeDefinition(fields = {
      @BrilabexFieldDefinition(name = "Name", baseType = "STRING", ordinal = 0, aspects = {"isPrimaryKey: true"}),
      @BrilabexFieldDefinition(name = "Value", baseType = "STRING", ordinal = 1),
      @BrilabexFieldDefinition(name = "CreatedAt", baseType = "DATETIME", ordinal = 2) }
    ))
  }
)
public class WorkflowSubsystem extends Subsystem {
  // The annotation above refers to this constant for the table name, so the declared table and the
  // lookups in updateOldFlowInfo and UpdateConfigTable stay in step.
  public static final String MIGRATION_TABLE = "MigrationInformation";

  /* migration table markers for flows created before 9.1 */
  private static final String NEED_MIGRATION_91x = "migrateFromBefore9.1To9.1Plus";
  // Written by updateOldFlowInfo once its meta pass has finished. Its presence makes later calls
  // skip the pass. The companion need-marker above is added by UpdateConfigTable.
  private static final String RAN_MIGRATION_91x = "ranMigrateFromBefore9.1To9.1Plus";

  // These three are the keys of the JSON that RegisterWebhook Base64-encodes into a webhook id and
  // UnregisterWebhook decodes. UnregisterWebhook rejects JSON that lacks any one of them, so
  // renaming a key makes previously issued ids unusable.
  private static final String SUBSCRIPTION_NAME = "subscriptionName";
  private static final String TARGET_NAME = "targetName";
  private static final String TARGET_COLLECTION_TYPE = "targetCollectionType";

  // Adds the one query column and the one result column to the static category shapes that
  // GetCategories uses. Because the shapes are static, these fields go onto state shared by the
  // class, not onto this instance.
  public WorkflowSubsystem() {
    WorkflowSubsystem.CATEGORY_QUERY.addFieldDefinition(new FieldDefinition("service.category", BaseTypes.STRING));
    WorkflowSubsystem.CATEGORY_RESULT.addFieldDefinition(new FieldDefinition("category", BaseTypes.STRING));
  }

  private static final long serialVersionUID = 1L;

  private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(WorkflowSubsystem.class);

  // Backs getSubsystemInstance, which static callers use to reach the subsystem.
  private static final SubsystemSingleton<WorkflowSubsystem> singleton = new SubsystemSingleton<>(
          WorkflowSubsystem.class);

  // Serves as the key read from flow JSON in UpdateFlows and as the first column of the
  // CheckFlowPermissions result. updateOldFlowInfo uses the same literal when it builds its meta
  // request.
  public static final String FLOW_ID = "uid";

  // Key of the trigger object inside flow JSON. UpdateFlows reads its eventName to find the
  // workflow, and updateOldFlowInfo copies the whole object into the meta request.
  public static final String TRIGGER = "trigger";

  // Characteristic path of a service's category. GetCategories filters and sorts on it and reads
  // it back from each search row. The constructor names the query column with the same literal, so
  // the two must match, or the rows would not carry the value read here.
  private static final String SERVICE_CATEGORY = "service.category";

  // Set to true inside the platform-started callback that initializeSubsystem registers. It stays
  // false when the platform was already running at initialization, because no callback is
  // registered then.
  private static final AtomicBoolean PLATFORM_STARTED = new AtomicBoolean(false);

  public static WorkflowSubsystem getSubsystemInstance() {
    return singleton.getInstance();
  }

  // The subsystem counts as enabled exactly when the platform settings' orchestration section says
  // so. initializeSubsystem does nothing but log when this is false.
  @Override
  public boolean isEnabled() {
    return isOrchestrationEnabled();
  }

  // The base initialization runs first. The Workflows thing is then found or created, and the
  // gauges are registered. If the server is not yet running, starting the queues waits for a
  // platform-started listener. If it is already running, no listener is added and this method
  // leaves the queue start to startSubsystem.
  @Override
  public void initializeSubsystem() throws Exception {
    if(isEnabled()) {
      super.initializeSubsystem();
      createOrchestrationThing();
      registerMetrics();
      // start the workflow queues once the platform has started
      if(!BrilaBexServer.getInstance().isRunning()) {
        // The callback records that the platform start was seen before starting the queue manager.
        // WorkflowQueueManager.start can therefore be reached both from here and from
        // startSubsystem.
        BrilaBexServer.getInstance().addPlatformStartedListener(() -> {
          PLATFORM_STARTED.set(true);
          WorkflowQueueManager.getInstance().start();
        });
      }
    } else {
      _logger.info("Workflow Subsystem is not enabled");
    }
  }

  // Name of the GenericThing that createOrchestrationThing finds or creates to hold data for flows
  // defined in the stand-alone editor.
  public static final String ORCHESTRATION_MANAGER_THING = "Workflows";

  // Filled in by the constructor. CATEGORY_QUERY names the service.category column pulled from
  // each search hit, and CATEGORY_RESULT is the single-column shape of the GetCategories result.
  private static final DataShapeDefinition CATEGORY_QUERY = new DataShapeDefinition();
  private static final DataShapeDefinition CATEGORY_RESULT = new DataShapeDefinition();
  // Returned by ValidateFlowSetup when no check failed. ValidateFlowSetupInternal decides validity
  // by exact string equality with this text, so both depend on this one value.
  private static final String VALIDATE_SETUP_MSG = "Successfully validated Flow connectivity.";

  // Ties the queue manager to the subsystem's start and stop. IsLocalRunning reports false while
  // the manager is not started.
  @Override
  protected void startSubsystem(final ContextType ctxType) throws Exception {
    WorkflowQueueManager.getInstance().start();
  }

  @Override
  protected void stopSubsystem(final ContextType ctxType) throws Exception {
    WorkflowQueueManager.getInstance().stop();
  }

  // Looks the thing up directly. If it is absent, the method creates it from the GenericThing
  // template, enables and activates it, and writes it to storage through the thing model provider.
  // An existing thing is returned unchanged, so repeated initialization neither duplicates it nor
  // resets its enabled state.
  private Thing createOrchestrationThing() throws Exception {
    Thing orchestrationThing = null;

    orchestrationThing = ThingUtilities.findThingDirect(ORCHESTRATION_MANAGER_THING);
    if (orchestrationThing == null) {
      orchestrationThing = ThingTemplateUtilities.createThingFromTemplate("GenericThing", ORCHESTRATION_MANAGER_THING,
              "This entity contains the data for all workflows defined in the stand-alone workflow editor. WARNING: Modifying this entity directly may result in corrupted workflows.", false);
      orchestrationThing.setEnabled(true);
      orchestrationThing.activate();
      PlatformSubsystem.getModelProvider().getThingModelProvider().toStorage(orchestrationThing);
    }
    return orchestrationThing;
  }

  // Registers one gauge per metric key and workflow category. The lambdas call FlowMetricHelper
  // when the metrics manager reads the gauge, not at registration, so Flow availability at startup
  // does not affect registration. Four category strings recur throughout: three fixed product
  // categories plus Custom.
  private void registerMetrics() {
    // A failure to read the version is logged at warn level and reported as the string "-1", so
    // the gauge yields a string in both branches.
    MetricsStateManager.registerGauge(MetricInfo.SERVER_FLOW_VERSION, () -> {
      try {
        return FlowMetricHelper.getFlowVersion();
      } catch(Exception e) {
        _logger.warn("Encountered exception while fetching Flow version metric: {}", e.getMessage(), e);
        return "-1";
      }
    });

    // Authored-workflow counts per category come from getWorkflowCountForThingEntities. An
    // exception is logged and turned into -1, so a failing category reports -1 instead of throwing
    // into the metrics reader.
    MetricsStateManager.registerGauge(MetricInfo.NAVIGATE_AUTHORED_WORKFLOWS_COUNT, () -> {
      try {
        return FlowMetricHelper.getWorkflowCountForThingEntities("PTC.Navigate");
      } catch(Exception e) {
        _logger.warn("Encountered exception while fetching PTC.Navigate Authored Workflow Count: {}", e.getMessage(), e);
        return -1;
      }
    });

    MetricsStateManager.registerGauge(MetricInfo.SCO_AUTHORED_WORKFLOWS_COUNT, () -> {
      try {
        return FlowMetricHelper.getWorkflowCountForThingEntities("PTC.SCO");
      } catch(Exception e) {
        _logger.warn("Encountered exception while fetching PTC.SCO Authored Workflow Count: {}", e.getMessage(), e);
        return -1;
      }
    });

    MetricsStateManager.registerGauge(MetricInfo.DPT_AUTHORED_WORKFLOWS_COUNT, () -> {
      try {
        return FlowMetricHelper.getWorkflowCountForThingEntities("PTC.DPT");
      } catch(Exception e) {
        _logger.warn("Encountered exception while fetching PTC.DPT Categorized Authored Workflow Count: {}", e.getMessage(), e);
        return -1;
      }
    });

    MetricsStateManager.registerGauge(MetricInfo.CUSTOM_AUTHORED_WORKFLOWS_COUNT, () -> {
      try {
        return FlowMetricHelper.getWorkflowCountForThingEntities("Custom");
      } catch(Exception e) {
        _logger.warn("Encountered exception while fetching custom Authored Workflow Count: {}", e.getMessage(), e);
        return -1;
      }
    });

    // The executed, used and failed counts, and the per-workflow connector and action counts
    // below, call getWorkflowExecutionMetric with a metric key plus a category. The result is cast
    // to int for these count gauges, and -1 is returned when the fetch throws.
    MetricsStateManager.registerGauge(MetricInfo.NAVIGATE_EXECUTED_WORKFLOWS_COUNT, () -> {
      try {
        return (int) FlowMetricHelper.getWorkflowExecutionMetric("Flow.ExecutedWorkflowsCount", "PTC.Navigate");
      } catch(Exception e) {
        _logger.warn("Encountered exception while fetching PTC.Navigate Executed Workflow Count: {}", e.getMessage(), e);
        return -1;
      }
    });

    MetricsStateManager.registerGauge(MetricInfo.SCO_EXECUTED_WORKFLOWS_COUNT, () -> {
      try {
        return (int) FlowMetricHelper.getWorkflowExecutionMetric("Flow.ExecutedWorkflowsCount", "PTC.SCO");
      } catch(Exception e) {
        _logger.warn("Encountered exception while fetching PTC.SCO Executed Workflow Count: {}", e.getMessage(), e);
        return -1;
      }
    });

    MetricsStateManager.registerGauge(MetricInfo.DPT_EXECUTED_WORKFLOWS_COUNT, () -> {
      try {
        return (int) FlowMetricHelper.getWorkflowExecutionMetric("Flow.ExecutedWorkflowsCount", "PTC.DPT");
      } catch(Exception e) {
        _logger.warn("Encountered exception while fetching PTC.DPT Categorized Executed Workflow Count: {}", e.getMessage(), e);
        return -1;
      }
    });

    MetricsStateManager.registerGauge(MetricInfo.CUSTOM_EXECUTED_WORKFLOWS_COUNT, () -> {
      try {
        return (int) FlowMetricHelper.getWorkflowExecutionMetric("Flow.ExecutedWorkflowsCount", "Custom");
      } catch(Exception e) {
        _logger.warn("Encountered exception while fetching Custom Executed Workflow Count: {}", e.getMessage(), e);
        return -1;
      }
    });

    // Used-workflow counts follow the same pattern with the Flow.UsedWorkflowsCount key for each
    // of the four categories.
    MetricsStateManager.registerGauge(MetricInfo.NAVIGATE_USED_WORKFLOWS_COUNT, () -> {
      try {
        return (int) FlowMetricHelper.getWorkflowExecutionMetric("Flow.UsedWorkflowsCount", "PTC.Navigate");
      } catch(Exception e) {
        _logger.warn("Encountered exception while fetching PTC.Navigate Used Workflow Count: {}", e.getMessage(), e);
        return -1;
      }

    });

    MetricsStateManager.registerGauge(MetricInfo.SCO_USED_WORKFLOWS_COUNT, () -> {
      try {
        return (int) FlowMetricHelper.getWorkflowExecutionMetric("Flow.UsedWorkflowsCount", "PTC.SCO");
      } catch(Exception e) {
        _logger.warn("Encountered exception while fetching PTC.SCO Used Workflow Count: {}", e.getMessage(), e);
        return -1;
      }
    });

    MetricsStateManager.registerGauge(MetricInfo.DPT_USED_WORKFLOWS_COUNT, () -> {
      try {
        return (int) FlowMetricHelper.getWorkflowExecutionMetric("Flow.UsedWorkflowsCount", "PTC.DPT");
      } catch(Exception e) {
        _logger.warn("Encountered exception while fetching PTC.DPT Categorized Used Workflow Count: {}", e.getMessage(), e);
        return -1;
      }
    });

    MetricsStateManager.registerGauge(MetricInfo.CUSTOM_USED_WORKFLOWS_COUNT, () -> {
      try {
        return (int) FlowMetricHelper.getWorkflowExecutionMetric("Flow.UsedWorkflowsCount", "Custom");
      } catch(Exception e) {
        _logger.warn("Encountered exception while fetching Custom Used Workflow Count: {}", e.getMessage(), e);
        return -1;
      }
    });

    // Failed-workflow counts use the Flow.FailedWorkflowsCount key, with the same int cast and -1
    // on failure.
    MetricsStateManager.registerGauge(MetricInfo.NAVIGATE_FAILED_WORKFLOWS_COUNT, () -> {
      try {
        return (int) FlowMetricHelper.getWorkflowExecutionMetric("Flow.FailedWorkflowsCount", "PTC.Navigate");
      } catch(Exception e) {
        _logger.warn("Encountered exception while fetching PTC.Navigate Failed Workflow Count: {}", e.getMessage(), e);
        return -1;
      }
    });

    MetricsStateManager.registerGauge(MetricInfo.SCO_FAILED_WORKFLOWS_COUNT, () -> {
      try {
        return (int) FlowMetricHelper.getWorkflowExecutionMetric("Flow.FailedWorkflowsCount", "PTC.SCO");
      } catch(Exception e) {
        _logger.warn("Encountered exception while fetching PTC.SCO Failed Workflow Count: {}", e.getMessage(), e);
        return -1;
      }
    });

    MetricsStateManager.registerGauge(MetricInfo.DPT_FAILED_WORKFLOWS_COUNT, () -> {
      try {
        return (int) FlowMetricHelper.getWorkflowExecutionMetric("Flow.FailedWorkflowsCount", "PTC.DPT");
      } catch(Exception e) {
        _logger.warn("Encountered exception while fetching PTC.DPT Categorized Failed Workflow Count: {}", e.getMessage(), e);
        return -1;
      }
    });

    MetricsStateManager.registerGauge(MetricInfo.CUSTOM_FAILED_WORKFLOWS_COUNT, () -> {
      try {
        return (int) FlowMetricHelper.getWorkflowExecutionMetric("Flow.FailedWorkflowsCount", "Custom");
      } catch(Exception e) {
        _logger.warn("Encountered exception while fetching Custom Failed Workflow Count: {}", e.getMessage(), e);
        return -1;
      }
    });

    // Counts of connectors used per executed workflow, keyed
    // Flow.UsedConnectorsPerExecutedWorkflowCount and cast to int like the counts above.
    MetricsStateManager.registerGauge(MetricInfo.NAVIGATE_TOTAL_USED_CONNECTORS_PER_EXECUTED_WORKFLOW_COUNT, () -> {
      try {
        return (int) FlowMetricHelper.getWorkflowExecutionMetric("Flow.UsedConnectorsPerExecutedWorkflowCount", "PTC.Navigate");
      } catch(Exception e) {
        _logger.warn("Encountered exception while fetching used Connectors count in PTC.Navigate Executed Workflows: {}", e.getMessage(), e);
        return -1;
      }
    });

    MetricsStateManager.registerGauge(MetricInfo.SCO_TOTAL_USED_CONNECTORS_PER_EXECUTED_WORKFLOW_COUNT, () -> {
      try {
        return (int) FlowMetricHelper.getWorkflowExecutionMetric("Flow.UsedConnectorsPerExecutedWorkflowCount", "PTC.SCO");
      } catch(Exception e) {
        _logger.warn("Encountered exception while fetching used Connectors count in PTC.SCO Executed Workflows: {}", e.getMessage(), e);
        return -1;
      }
    });

    MetricsStateManager.registerGauge(MetricInfo.DPT_TOTAL_USED_CONNECTORS_PER_EXECUTED_WORKFLOW_COUNT, () -> {
      try {
        return (int) FlowMetricHelper.getWorkflowExecutionMetric("Flow.UsedConnectorsPerExecutedWorkflowCount", "PTC.DPT");
      } catch(Exception e) {
        _logger.warn("Encountered exception while fetching used Connectors count in PTC.DPT  Executed Workflows: {}", e.getMessage(), e);
        return -1;
      }
    });

    MetricsStateManager.registerGauge(MetricInfo.CUSTOM_TOTAL_USED_CONNECTORS_PER_EXECUTED_WORKFLOW_COUNT, () -> {
      try {
        return (int) FlowMetricHelper.getWorkflowExecutionMetric("Flow.UsedConnectorsPerExecutedWorkflowCount", "Custom");
      } catch(Exception e) {
        _logger.warn("Encountered exception while fetching used Connectors count in Custom Executed Workflows: {}", e.getMessage(), e);
        return -1;
      }
    });

    // Counts of executed actions per executed workflow, keyed
    // Flow.ExecutedActionsPerWorkflowCount, again cast to int with -1 on failure.
    MetricsStateManager.registerGauge(MetricInfo.NAVIGATE_TOTAL_OF_EXECUTED_ACTIONS_PER_EXECUTED_WORKFLOW, () -> {
      try {
        return (int) FlowMetricHelper.getWorkflowExecutionMetric("Flow.ExecutedActionsPerWorkflowCount", "PTC.Navigate");
      } catch(Exception e) {
        _logger.warn("Encountered exception while fetching total of executed actions count in PTC.Navigate Workflows: {}", e.getMessage(), e);
        return -1;
      }
    });

    MetricsStateManager.registerGauge(MetricInfo.SCO_TOTAL_OF_EXECUTED_ACTIONS_PER_EXECUTED_WORKFLOW, () -> {
      try {
        return (int) FlowMetricHelper.getWorkflowExecutionMetric("Flow.ExecutedActionsPerWorkflowCount", "PTC.SCO");
      } catch(Exception e) {
        _logger.warn("Encountered exception while fetching total executed actions count in PTC.SCO Workflows: {}", e.getMessage(), e);
        return -1;
      }
    });

    MetricsStateManager.registerGauge(MetricInfo.DPT_TOTAL_OF_EXECUTED_ACTIONS_PER_EXECUTED_WORKFLOW, () -> {
      try {
        return (int) FlowMetricHelper.getWorkflowExecutionMetric("Flow.ExecutedActionsPerWorkflowCount", "PTC.DPT");
      } catch(Exception e) {
        _logger.warn("Encountered exception while fetching total executed actions count in PTC.DPT Workflows: {}", e.getMessage(), e);
        return -1;
      }
    });

    MetricsStateManager.registerGauge(MetricInfo.CUSTOM_TOTAL_OF_EXECUTED_ACTIONS_PER_EXECUTED_WORKFLOW, () -> {
      try {
        return (int) FlowMetricHelper.getWorkflowExecutionMetric("Flow.ExecutedActionsPerWorkflowCount", "Custom");
      } catch(Exception e) {
        _logger.warn("Encountered exception while fetching total executed actions count in Custom Workflows: {}", e.getMessage(), e);
        return -1;
      }
    });

    // Connector and action totals across authored workflows come from their own helpers rather
    // than the execution metric. They are returned uncast, and -1 is returned on failure.
    MetricsStateManager.registerGauge(MetricInfo.NAVIGATE_TOTAL_AUTHORED_CONNECTORS_COUNT, () -> {
      try {
        return FlowMetricHelper.getTotalUsedConnectorsCountInAuthoredWorkflows("PTC.Navigate");
      } catch(Exception e) {
        _logger.warn("Encountered exception while fetching PTC.Navigate Total Authored Connectors Count: {}", e.getMessage(), e);
        return -1;
      }
    });

    MetricsStateManager.registerGauge(MetricInfo.SCO_TOTAL_AUTHORED_CONNECTORS_COUNT, () -> {
      try {
        return FlowMetricHelper.getTotalUsedConnectorsCountInAuthoredWorkflows("PTC.SCO");
      } catch(Exception e) {
        _logger.warn("Encountered exception while fetching PTC.SCO Total Authored Connectors Count: {}", e.getMessage(), e);
        return -1;
      }
    });

    MetricsStateManager.registerGauge(MetricInfo.DPT_TOTAL_AUTHORED_CONNECTORS_COUNT, () -> {
      try {
        return FlowMetricHelper.getTotalUsedConnectorsCountInAuthoredWorkflows("PTC.DPT");
      } catch(Exception e) {
        _logger.warn("Encountered exception while fetching PTC.DPT Total Authored Connectors Count: {}", e.getMessage(), e);
        return -1;
      }
    });

    MetricsStateManager.registerGauge(MetricInfo.CUSTOM_TOTAL_AUTHORED_CONNECTORS_COUNT, () -> {
      try {
        return FlowMetricHelper.getTotalUsedConnectorsCountInAuthoredWorkflows("Custom");
      } catch(Exception e) {
        _logger.warn("Encountered exception while fetching Custom Total Authored Connectors Count: {}", e.getMessage(), e);
        return -1;
      }
    });

    MetricsStateManager.registerGauge(MetricInfo.NAVIGATE_TOTAL_AUTHORED_ACTIONS_COUNT, () -> {
      try {
        return FlowMetricHelper.getTotalUsedActionsCountInAuthoredWorkflows("PTC.Navigate");
      } catch(Exception e) {
        _logger.warn("Encountered exception while fetching PTC.Navigate Total Authored Actions Count: {}", e.getMessage(), e);
        return -1;
      }
    });

    MetricsStateManager.registerGauge(MetricInfo.SCO_TOTAL_AUTHORED_ACTIONS_COUNT, () -> {
      try {
        return FlowMetricHelper.getTotalUsedActionsCountInAuthoredWorkflows("PTC.SCO");
      } catch(Exception e) {
        _logger.warn("Encountered exception while fetching PTC.SCO Total Authored Actions Count: {}", e.getMessage(), e);
        return -1;
      }
    });

    MetricsStateManager.registerGauge(MetricInfo.DPT_TOTAL_AUTHORED_ACTIONS_COUNT, () -> {
      try {
        return FlowMetricHelper.getTotalUsedActionsCountInAuthoredWorkflows("PTC.DPT");
      } catch(Exception e) {
        _logger.warn("Encountered exception while fetching PTC.DPT Total Authored Actions Count: {}", e.getMessage(), e);
        return -1;
      }
    });

    MetricsStateManager.registerGauge(MetricInfo.CUSTOM_TOTAL_AUTHORED_ACTIONS_COUNT, () -> {
      try {
        return FlowMetricHelper.getTotalUsedActionsCountInAuthoredWorkflows("Custom");
      } catch(Exception e) {
        _logger.warn("Encountered exception while fetching Custom Total Authored Actions Count: {}", e.getMessage(), e);
        return -1;
      }
    });

    // The per-connector gauges pass the helper call straight through with no try/catch. An
    // exception from getWorkflowExecutionPerConnectorMetric therefore reaches the metrics reader
    // instead of becoming -1.
    MetricsStateManager.registerGauge(MetricInfo.NAVIAGTE_EXECUTED_WORKFLOW_COUNT_PER_CONNECTOR, () -> FlowMetricHelper
            .getWorkflowExecutionPerConnectorMetric("Flow.Connector-ExecutedWorkflowsCount", "PTC.Navigate"));

    MetricsStateManager.registerGauge(MetricInfo.SCO_EXECUTED_WORKFLOW_COUNT_PER_CONNECTOR, () -> FlowMetricHelper
            .getWorkflowExecutionPerConnectorMetric("Flow.Connector-ExecutedWorkflowsCount", "PTC.SCO"));

    MetricsStateManager.registerGauge(MetricInfo.DPT_EXECUTED_WORKFLOW_COUNT_PER_CONNECTOR, () -> FlowMetricHelper
            .getWorkflowExecutionPerConnectorMetric("Flow.Connector-ExecutedWorkflowsCount", "PTC.DPT"));

    MetricsStateManager.registerGauge(MetricInfo.CUSTOM_EXECUTED_WORKFLOW_COUNT_PER_CONNECTOR, () -> FlowMetricHelper
            .getWorkflowExecutionPerConnectorMetric("Flow.Connector-ExecutedWorkflowsCount", "Custom"));

    MetricsStateManager.registerGauge(MetricInfo.NAVIAGTE_EXECUTED_ACTIONS_COUNT_PER_CONNECTOR, () -> FlowMetricHelper
            .getWorkflowExecutionPerConnectorMetric("Flow.Connector-ExecutedActionsCount", "PTC.Navigate"));

    MetricsStateManager.registerGauge(MetricInfo.SCO_EXECUTED_ACTIONS_COUNT_PER_CONNECTOR, () -> FlowMetricHelper
            .getWorkflowExecutionPerConnectorMetric("Flow.Connector-ExecutedActionsCount", "PTC.SCO"));

    MetricsStateManager.registerGauge(MetricInfo.DPT_EXECUTED_ACTIONS_COUNT_PER_CONNECTOR, () -> FlowMetricHelper
            .getWorkflowExecutionPerConnectorMetric("Flow.Connector-ExecutedActionsCount", "PTC.DPT"));

    MetricsStateManager.registerGauge(MetricInfo.CUSTOM_EXECUTED_ACTIONS_COUNT_PER_CONNECTOR, () -> FlowMetricHelper
            .getWorkflowExecutionPerConnectorMetric("Flow.Connector-ExecutedActionsCount", "Custom"));

    MetricsStateManager.registerGauge(MetricInfo.NAVIGATE_EXECUTED_TRIGGER_COUNT_PER_CONNECTOR, () -> FlowMetricHelper
            .getWorkflowExecutionPerConnectorMetric("Flow.Connector-ExecutedTriggerCount", "PTC.Navigate"));

    MetricsStateManager.registerGauge(MetricInfo.SCO_EXECUTED_TRIGGER_COUNT_PER_CONNECTOR, () -> FlowMetricHelper
            .getWorkflowExecutionPerConnectorMetric("Flow.Connector-ExecutedTriggerCount", "PTC.SCO"));

    MetricsStateManager.registerGauge(MetricInfo.DPT_EXECUTED_TRIGGER_COUNT_PER_CONNECTOR, () -> FlowMetricHelper
            .getWorkflowExecutionPerConnectorMetric("Flow.Connector-ExecutedTriggerCount", "PTC.DPT"));

    MetricsStateManager.registerGauge(MetricInfo.CUSTOM_EXECUTED_TRIGGER_COUNT_PER_CONNECTOR, () -> FlowMetricHelper
            .getWorkflowExecutionPerConnectorMetric("Flow.Connector-ExecutedTriggerCount", "Custom"));

    // Execution time gauges return the helper's value without a cast and use -1d on failure,
    // giving a double in both branches, unlike the int count gauges above.
    MetricsStateManager.registerGauge(MetricInfo.NAVIGATE_WORKFLOW_TOTAL_EXECUTION_TIME, () -> {
      try {
        return FlowMetricHelper
                .getWorkflowExecutionMetric("Flow.TotalExecutionTimeOfWorkflows", "PTC.Navigate");
      } catch(Exception e) {
        _logger.warn("Encountered exception while fetching total execution time in PTC.Navigate Workflows: {}", e.getMessage(), e);
        return -1d;
      }
    });

    MetricsStateManager.registerGauge(MetricInfo.SCO_WORKFLOW_TOTAL_EXECUTION_TIME, () -> {
      try {
        return FlowMetricHelper
                .getWorkflowExecutionMetric("Flow.TotalExecutionTimeOfWorkflows", "PTC.SCO");
      } catch(Exception e) {
        _logger.warn("Encountered exception while fetching total execution time in PTC.SCO Workflows: {}", e.getMessage(), e);
        return -1d;
      }
    });

    MetricsStateManager.registerGauge(MetricInfo.DPT_WORKFLOW_TOTAL_EXECUTION_TIME, () -> {
      try {
        return FlowMetricHelper
                .getWorkflowExecutionMetric("Flow.TotalExecutionTimeOfWorkflows", "PTC.DPT");
      } catch(Exception e) {
        _logger.warn("Encountered exception while fetching total execution time in PTC.DPT Workflows: {}", e.getMessage(), e);
        return -1d;
      }
    });

    MetricsStateManager.registerGauge(MetricInfo.CUSTOM_WORKFLOW_TOTAL_EXECUTION_TIME, () -> {
      try {
        return FlowMetricHelper
                .getWorkflowExecutionMetric("Flow.TotalExecutionTimeOfWorkflows", "Custom");
      } catch(Exception e) {
        _logger.warn("Encountered exception while fetching total execution time in Custom Workflows: {}", e.getMessage(), e);
        return -1d;
      }
    });

    MetricsStateManager.registerGauge(MetricInfo.NAVIGATE_WORKFLOW_MINIMUM_EXECUTION_TIME, () -> {
      try {
        return FlowMetricHelper
                .getWorkflowExecutionMetric("Flow.MinimumExecutionTimeOfWorkflows", "PTC.Navigate");
      } catch(Exception e) {
        _logger.warn("Encountered exception while fetching minimum execution time in PTC.Navigate Workflows: {}", e.getMessage(), e);
        return -1d;
      }
    });

    MetricsStateManager.registerGauge(MetricInfo.SCO_WORKFLOW_MINIMUM_EXECUTION_TIME, () -> {
      try {
        return FlowMetricHelper
                .getWorkflowExecutionMetric("Flow.MinimumExecutionTimeOfWorkflows", "PTC.SCO");
      } catch(Exception e) {
        _logger.warn("Encountered exception while fetching minimum execution time in PTC.SCO Workflows: {}", e.getMessage(), e);
        return -1d;
      }
    });

    MetricsStateManager.registerGauge(MetricInfo.DPT_WORKFLOW_MINIMUM_EXECUTION_TIME, () -> {
      try {
        return FlowMetricHelper
                .getWorkflowExecutionMetric("Flow.MinimumExecutionTimeOfWorkflows", "PTC.DPT");
      } catch(Exception e) {
        _logger.warn("Encountered exception while fetching minimum execution time in PTC.DPT Workflows: {}", e.getMessage(), e);
        return -1d;
      }
    });

    MetricsStateManager.registerGauge(MetricInfo.CUSTOM_WORKFLOW_MINIMUM_EXECUTION_TIME, () -> {
      try {
        return FlowMetricHelper
                .getWorkflowExecutionMetric("Flow.MinimumExecutionTimeOfWorkflows", "Custom");
      } catch(Exception e) {
        _logger.warn("Encountered exception while fetching minimum execution time in Custom Workflows: {}", e.getMessage(), e);
        return -1d;
      }
    });

    MetricsStateManager.registerGauge(MetricInfo.NAVIGATE_WORKFLOW_MAXIMUM_EXECUTION_TIME, () -> {
      try {
        return FlowMetricHelper
                .getWorkflowExecutionMetric("Flow.MaximumExecutionTimeOfWorkflows", "PTC.Navigate");
      } catch(Exception e) {
        _logger.warn("Encountered exception while fetching maximum execution time in PTC.Navigate Workflows: {}", e.getMessage(), e);
        return -1d;
      }
    });

    MetricsStateManager.registerGauge(MetricInfo.SCO_WORKFLOW_MAXIMUM_EXECUTION_TIME, () -> {
      try {
        return FlowMetricHelper
                .getWorkflowExecutionMetric("Flow.MaximumExecutionTimeOfWorkflows", "PTC.SCO");
      } catch(Exception e) {
        _logger.warn("Encountered exception while fetching maximum execution time in PTC.SCO Workflows: {}", e.getMessage(), e);
        return -1d;
      }
    });

    MetricsStateManager.registerGauge(MetricInfo.DPT_WORKFLOW_MAXIMUM_EXECUTION_TIME, () -> {
      try {
        return FlowMetricHelper
                .getWorkflowExecutionMetric("Flow.MaximumExecutionTimeOfWorkflows", "PTC.DPT");
      } catch(Exception e) {
        _logger.warn("Encountered exception while fetching maximum execution time in PTC.DPT Workflows: {}", e.getMessage(), e);
        return -1d;
      }
    });

    MetricsStateManager.registerGauge(MetricInfo.CUSTOM_WORKFLOW_MAXIMUM_EXECUTION_TIME, () -> {
      try {
        return FlowMetricHelper
                .getWorkflowExecutionMetric("Flow.MaximumExecutionTimeOfWorkflows", "Custom");
      } catch(Exception e) {
        _logger.warn("Encountered exception while fetching maximum execution time in Custom Workflows: {}", e.getMessage(), e);
        return -1d;
      }
    });

  }

  // Service form of isOrchestrationEnabled, marked private in its definition. It simply delegates
  // and returns the same setting.
  @SuppressWarnings("RedundantThrows")
  @BrilabexServiceDefinition(name = "IsOrchestrationEnabled",
          description = "Checks to see if Orchestration function has been enabled.",
          isPrivate = true)
  @BrilabexServiceResult(name = "result", description = "Boolean indicating Orchestration state.",
          baseType = "BOOLEAN")
  public final boolean IsOrchestrationEnabled() {
    return isOrchestrationEnabled();
  }

  // Reads the setting on every call instead of caching it, so isEnabled, initializeSubsystem and
  // ValidateFlowSetup see the current platform settings object.
  public boolean isOrchestrationEnabled() {
      return PlatformSettings.getInstance().getOrchestrationSettings().isEnabled();
  }


  // Running requires both the base subsystem and a started workflow queue manager. A subsystem
  // whose queues are still waiting for the platform-started callback therefore reads as not
  // running.
  @Override
  public Boolean IsLocalRunning() throws Exception {
    return super.IsLocalRunning() && WorkflowQueueManager.getInstance().isStarted();
  }


  // Validates the thing and the optional event, checks design-time Update on the thing, then lets
  // Workflow.createNewFlow build and store the flow and returns that workflow's info table.
  @BrilabexServiceDefinition(name = "CreateFlow", description = "Creates a new flow service or subscription on the provided Thing name", isPrivate = true)
  @BrilabexServiceResult(name = "result", description = "Created flow service or subscription", baseType = "INFOTABLE")
  public final InfoTable CreateFlow(
      @BrilabexServiceParameter(name = "thingName", description = "Thing name to create the workflow service or subscription", baseType = "STRING", aspects = {
          "isRequired:true" }) String thingName,
      @BrilabexServiceParameter(name = "eventName", description = "The event the workflow should subscribe to", baseType = "EVENTNAME", aspects = {
          "isRequired:false" }) String eventName,
      @BrilabexServiceParameter(name = "flow", description = "The workflow object to create the workflow service or subscription from", baseType = "JSON", aspects = {
          "isRequired:true" }) JSONObject flow)
      throws Exception {

    // A blank name is rejected before lookup. An unknown name gets the same 400 status with a
    // different message.
    if (StringUtils.isBlank(thingName)) {
      throw new InvalidRequestException("thingName parameter is required", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
    }

    Thing thingInstance = ThingUtilities.findThing(thingName);
    if (thingInstance == null) {
      throw new InvalidRequestException("Invalid Thing Name", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
    }

    // Authorization runs before the event lookup, so a caller without Update is refused whether or
    // not the named event exists.
    thingInstance.checkDesignTimeAuthorization(PermissionTypes.Update, ThreadLocalContext.getSecurityContext());

    // The event is optional. When one is given, it must resolve through
    // getEffectiveEventDefinition on the thing, so the new flow can subscribe to it. When none is
    // given, createNewFlow receives the blank or null value as passed.
    if (StringUtils.isNotBlank(eventName)) {
      if (thingInstance.getEffectiveEventDefinition(eventName) == null) {
        throw new InvalidRequestException("Event [" + eventName + "] does not exist",
            RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
      }
    }

    Workflow workflow = Workflow.createNewFlow(thingInstance, eventName, flow);
    return workflow.getInfoTable();
  }

  // Loads the workflow by id first and then checks design-time Read on the thing that owns it,
  // because the owner is only known after the lookup.
  @BrilabexServiceDefinition(name = "GetFlowByUID", description = "Gets a workflow service or subscription for the workflow UUID", isPrivate = true)
  @BrilabexServiceResult(name = "result", description = "workflow service or subscription", baseType = "INFOTABLE")
  public final InfoTable GetFlowByUID(
      @BrilabexServiceParameter(name = "flowId", description = "The workflow uuid", baseType = "STRING", aspects = {
          "isRequired:true" }) String flowId)
      throws Exception {

    if (StringUtils.isBlank(flowId)) {
      throw new InvalidRequestException("flowId parameter is required", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
    }
    Workflow workFlow = Workflow.getWorkflow(flowId);
    workFlow.getFlowOwner().checkDesignTimeAuthorization(PermissionTypes.Read, ThreadLocalContext.getSecurityContext());

    return workFlow.getInfoTable();
  }

  // Lists flows on one thing, or across things when thingName is blank. Optional filtering,
  // sorting and paging are applied to the resulting info table.
  @BrilabexServiceDefinition(name = "GetFlows", description = "Gets all workflow services or subscriptions for the Thing name and fitler criteria", isPrivate = true)
  @BrilabexServiceResult(name = "result", description = "workflow service or subscription", baseType = "INFOTABLE")
  public final InfoTable GetFlows(
      @BrilabexServiceParameter(name = "thingName", description = "Thing name where the workflow services or subscriptions live", baseType = "STRING", aspects = {
          "isRequired:false" }) String thingName,
      @BrilabexServiceParameter(name = "filter", description = "Criteria to filter the list of flows.", baseType = "QUERY", aspects = {
          "isRequired:false" }) JSONObject filter,
      @BrilabexServiceParameter(name = "skip", description = "Number of flows to skip", baseType = "INTEGER", aspects = {
          "isRequired:false" }) Integer skip,
      @BrilabexServiceParameter(name = "limit", description = "Maximum number of flows to return", baseType = "INTEGER", aspects = {
          "isRequired:false" }) Integer limit,
      @BrilabexServiceParameter(name = "isGetFlowsForGrantPage", description = "Get flows for grant page", baseType = "BOOLEAN", aspects = {
          "isRequired:false" }) Boolean isGetFlowsForGrantPage)
      throws Exception {

    // A missing flag is treated as false before it is passed to getFlows.
    if (isGetFlowsForGrantPage == null) {
      isGetFlowsForGrantPage = false;
    }

    // A named thing that cannot be found makes getFlows return null, and that null is returned as
    // is rather than raised as an error.
    WorkflowCollection workFlows = getFlows(thingName, isGetFlowsForGrantPage);

    if (workFlows == null) {
      return null;
    }

    PagedInfoTable workflowInfoTable = workFlows.getInfoTable();

    // The filter is parsed against the full table before removeFilterFields drops the filter-only
    // columns. Queries may therefore use those columns even though they do not appear in the
    // returned rows.
    if (filter != null) {
      Query filterQuery = new Query(filter);
      filterQuery.parseQuery(workflowInfoTable);
      workflowInfoTable.filterRows(filterQuery.getFilters());
    }
    WorkflowCollection.removeFilterFields(workflowInfoTable);
    // Sorting on lastModifiedDate happens after filtering and before paging, so a page is cut from
    // the filtered, sorted rows.
    workflowInfoTable.quickSort("lastModifiedDate", false);

    // Paging is set when either value is supplied, so setPaging can receive one of them as null.
    // With neither value, every filtered row is returned.
    if (limit != null || skip != null) {
      workflowInfoTable.setPaging(limit, skip);
    }
    return workflowInfoTable;

  }

  // Pages through distinct Workflow service categories on one thing, optionally narrowed by a
  // substring pattern. Callers need design-time Read on the thing.
  @BrilabexServiceDefinition(
    name = "GetCategories",
    description = "Returns the list of categories for Workflow services on the provided entity.",
    isPrivate = true
  )
  @BrilabexServiceResult(
    baseType = "INFOTABLE",
    description = "The list of categories"
  )
  public final InfoTable GetCategories(
    @BrilabexServiceParameter(
      name = "thingName",
      description = "The name of the entity containing the Workflow services of interest",
      baseType = "THINGNAME",
      aspects = {
        "isRequired:true"
      }
    )
    String thingName,
    @BrilabexServiceParameter(
      name = "pattern",
      description = "The pattern by which to filter the results.",
      baseType = "STRING"
    )
    String pattern,
    @BrilabexServiceParameter(
      name = "offset",
      description = "An offset to apply against the results returned.",
      baseType = "INTEGER"
    )
    Integer offset,
    @BrilabexServiceParameter(
      name = "limit",
      description = "The maximum number of results to return.",
      baseType = "INTEGER"
    )
    Integer limit) throws Exception {

    //Test parameters
    ArgumentValidator.validateNotNullOrEmpty(thingName, "thingName is required");

    //Validate offset
    if( offset != null && offset < 0 ) {
      throw new InvalidRequestException("offset cannot be a negative value", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
    }

    // Offset defaults to 0 after the negative check. Negative values were already refused with
    // 400.
    offset = (offset != null) ? offset : 0;

    //Validate limit
    if( limit != null && limit <= 0) {
      throw new InvalidRequestException("limit must be a positive value", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
    }

    // A missing limit becomes Integer.MAX_VALUE. For example, offset 20 with no limit returns
    // every matching category after the first 20.
    limit = (limit != null ? limit : Integer.MAX_VALUE);

    // Wraps the pattern for a LIKE match. "pump" becomes "%pump%", matching categories that
    // contain it, and a blank pattern becomes "%", which matches every category.
    pattern = StringUtils.isNotBlank(pattern) ? '%' + pattern + '%' : "%";

    //Target Thing
    BaseIdToken<?> id = null;
    // When a name is present, the thing must exist (404 otherwise) and the caller needs
    // design-time Read. Its reference key then scopes the search to that thing.
    if( StringUtils.isNotBlank(thingName) ) {
      Thing thing = ThingManager.getInstance().getEntity(thingName);
      if( thing == null ) {
        throw new InvalidRequestException("Could not find Thing named [" + thingName + "].", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
      }

      thing.checkDesignTimeAuthorization(PermissionTypes.Read, ThreadLocalContext.getSecurityContext());

      id = thing.getReferenceKey();
    }

    // The search provider runs the characteristic query against the model store.
    IModelSearchProvider searchProvider = PlatformSubsystem.getSearchProvider();

    //Build the search criteria
    AndFilterCollection filters = new AndFilterCollection();
    // The three filters are combined with AND. The implementation handler must equal Workflow, the
    // category must match the pattern, and the category must differ from the empty string, so
    // services without a category add no blank row.
    filters.addFilter(new RangeFilter("impl.handlerName", RangeFilter.Type.EQ, "Workflow", true));
    filters.addFilter(new LikeFilter(SERVICE_CATEGORY, pattern, true, true, false));
    filters.addFilter(new RangeFilter(SERVICE_CATEGORY, RangeFilter.Type.NE, "", true));

    // Results are ordered by category before the offset and limit are applied by the search.
    GenericSorter sort = new GenericSorter(SERVICE_CATEGORY, true);

    ModelSearchCriteria criteria = new ModelSearchCriteria(filters, sort, true);

    //Build the results table
    PagedInfoTable results = new PagedInfoTable();
    results.setDataShape(CATEGORY_RESULT);

    // Searches both the service implementations and the service definitions of the thing,
    // projecting through CATEGORY_QUERY. Try-with-resources closes the iterator on success and on
    // failure.
    try(SqlResultSetIteratorWithCount<ValueCollection> categories = searchProvider
        .searchCharacteristics(id,
            new HashSet<>(Arrays.asList(
                RelationshipTypes.BrilabexRelationshipTypes.ServiceImplementations,
                RelationshipTypes.BrilabexRelationshipTypes.ServiceDefinitions
            )),
            criteria, CATEGORY_QUERY, offset, limit)) {

      // Each search row becomes one result row whose category column copies the service.category
      // value.
      categories.forEachRemaining(category -> {
        ValueCollection row = new ValueCollection();
        row.put("category", category.get(SERVICE_CATEGORY));
        results.addRow(row);
      });

      // The total counts matching rows across all pages, not only this page. Math.toIntExact
      // throws ArithmeticException above int range, and the generic catch below turns that into a
      // 500.
      results.setTotalRowCount(Math.toIntExact(categories.getTotalRowCount()));
    } catch( ModelAccessException e ) {
      // A model access failure becomes a 500 without logging here. Other failures are logged with
      // details first, and both reach the caller as the same generic message.
      throw new InvalidRequestException("Error occurred while processing search request", RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
    } catch( Exception e ) {
      _logger.error("Encountered exception while interating over category search results: {}", e.getMessage(), e);
      LogUtilities.logExceptionDetails(this.getClass(), e);
      throw new InvalidRequestException("Error occurred while processing search request", RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
    }

    return results;
  }

  // Applies a batch of flow updates from a JSON object whose rows array holds one flow each.
  @BrilabexServiceDefinition(name = "UpdateFlows", description = "Updates an existing workflow service or subscription on the provided Thing name", isPrivate = true)
  public final void UpdateFlows(
			@BrilabexServiceParameter(name = "flows", description = "The array of workflow objects to update", baseType = "JSON", aspects = {
					"isRequired:true" }) JSONObject flows)
			throws Exception {

		// This checks that the object has at least one key, not that rows is non-empty. A missing
		// rows key makes getJSONArray throw JSONException in the loop, and an empty rows array
		// updates nothing.
		if (flows.length() == 0) {
			throw new InvalidRequestException("flows parameter is required", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}

		// Rows are handled in order with no rollback: each flow is authorized and updated before
		// the next is read, so a failure on the third row leaves the first two already updated.
		// Every row needs a trigger object with eventName and a uid, or org.json throws.
		for (int i = 0; i < flows.getJSONArray("rows").length(); i++) {
			JSONObject flow = (JSONObject) flows.getJSONArray("rows").get(i);
			JSONObject trigger = flow.getJSONObject(TRIGGER);
			String eventName = trigger.getString("eventName");
			String flowId = flow.getString(FLOW_ID);
			Workflow workFlow = Workflow.getWorkflow(eventName, flowId);
			workFlow.getFlowOwner().checkDesignTimeAuthorization(PermissionTypes.Update, ThreadLocalContext.getSecurityContext());
			workFlow.update(flow);
		}
	}

  // Updates one flow found by id and optional event name, after checking design-time Update on the
  // owning thing.
  @BrilabexServiceDefinition(name = "UpdateFlow", description = "Updates an existing workflow service or subscription on the provided Thing name", isPrivate = true)
  public final void UpdateFlow(
      @BrilabexServiceParameter(name = "flowId", description = "The ID for the workflow", baseType = "STRING", aspects = {
          "isRequired:true" }) String flowId,
      @BrilabexServiceParameter(name = "eventName", description = "The event the workflow should be subscribed to", baseType = "EVENTNAME", aspects = {
          "isRequired:false" }) String eventName,
      @BrilabexServiceParameter(name = "flow", description = "The workflow object to update", baseType = "JSON", aspects = {
          "isRequired:true" }) JSONObject flow)
      throws Exception {

    if (StringUtils.isBlank(flowId)) {
      throw new InvalidRequestException("flowId parameter is required", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
    }

    // eventName is optional in the service definition, so the lookup can receive null or blank
    // here.
    Workflow workFlow = Workflow.getWorkflow(eventName, flowId);
    workFlow.getFlowOwner().checkDesignTimeAuthorization(PermissionTypes.Update, ThreadLocalContext.getSecurityContext());
    workFlow.update(flow);
  }

  // Deletes one flow after checking design-time Delete on the thing that owns it.
  @BrilabexServiceDefinition(name = "DeleteFlow", description = "Deletes the workflow service or subscription.", isPrivate = true)
  public final void DeleteFlow(
      @BrilabexServiceParameter(name = "flowId", description = "The Id of the workflow to delete", baseType = "STRING", aspects = {
          "isRequired:true" }) String flowId,
      @BrilabexServiceParameter(name = "eventName", description = "The event the workflow has subscribed to", baseType = "EVENTNAME", aspects = {
          "isRequired:false" }) String eventName)
      throws Exception {

    if (StringUtils.isBlank(flowId)) {
      throw new InvalidRequestException("flowId parameter is required", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
    }

    Workflow workFlow = Workflow.getWorkflow(eventName, flowId);
    // The owner is known only after the lookup, so authorization follows getWorkflow and precedes
    // the delete.
    workFlow.getFlowOwner().checkDesignTimeAuthorization(PermissionTypes.Delete, ThreadLocalContext.getSecurityContext());
    workFlow.delete();
  }

  // Builds one row per flow id with a boolean per requested permission, so the editor can enable
  // actions without a call per flow.
  @BrilabexServiceDefinition(name = "CheckFlowPermissions", description = "Checks the permissions of the workflow ids for the current user", isPrivate = true)
  @BrilabexServiceResult(name = "result", description = "workflow permission set", baseType = "INFOTABLE")
  public final InfoTable CheckFlowPermissions(
      @BrilabexServiceParameter(name = "flowIds", description = "The array of workflow ids", baseType = "JSON", aspects = {
          "isRequired:true" }) JSONObject flowIds,
      @BrilabexServiceParameter(name = "permissionTypes", description = "A list of permission types to check", baseType = "JSON", aspects = {
          "isRequired:true"}) JSONObject permissionTypes)
      throws Exception {

    if (flowIds.length() == 0) {
      throw new InvalidRequestException("flowIds parameter is required", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
    }
    if (permissionTypes.length() == 0) {
      throw new InvalidRequestException("permissionTypes parameter is required", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
    }

    // The result has a uid column followed by one BOOLEAN column per requested permission type,
    // named by that type's string form.
    InfoTable resultInfoTable = new InfoTable();
    resultInfoTable.addField(new FieldDefinition(FLOW_ID, BaseTypes.STRING));
    JSONArray permissionTypeJSONArray = permissionTypes.getJSONArray("rows");
    Set<PermissionTypes> permissionSet = new HashSet<>();

    // An unrecognized type string aborts the request with 400 before any flow is checked. Repeated
    // types collapse in the set, so each distinct type is checked once per flow.
    for (int i = 0; i < permissionTypeJSONArray.length(); i++) {
      PermissionTypes permissionType = PermissionTypes.fromString(permissionTypeJSONArray.getString(i));
      if (permissionType == null) {
        throw new InvalidRequestException("Permission type is not valid", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
      }
      permissionSet.add(permissionType);
      resultInfoTable.addField(new FieldDefinition(permissionType.toString(), BaseTypes.BOOLEAN));
    }

    // Caches design-time results per thing and permission pair, using a two-element List as the
    // key, which works through List equality. For 50 flows on one thing asking Update,
    // checkDesignTimePermissions runs once and the other 49 rows reuse the answer. The cache lasts
    // for this call only.
    Map<List<Object>, Boolean> entityDesignTimePermissionCache = new HashMap<>();
    JSONArray flowIdJSONArray = flowIds.getJSONArray("rows");
    for (int i = 0; i < flowIdJSONArray.length(); i++) {
      String flowId = flowIdJSONArray.getString(i);
      ValueCollection row = new ValueCollection();
      row.put(FLOW_ID, new StringPrimitive(flowId));
      // Decoding the flow id yields the entityName and flowName values used below.
      ValueCollection decodedFlowIdResult = Workflow.getDecodedFlowId(flowId);

      Thing flowThing = ThingUtilities.findThing((String) decodedFlowIdResult.getValue("entityName"));
      for (PermissionTypes permissionType : permissionSet) {
        Boolean permissionValue = null;
        // A flow whose thing cannot be found reports false for every requested type instead of
        // failing the whole request.
        if (flowThing == null) {
          permissionValue = false;
        } else if (PermissionTypes.isRunTimePermission(permissionType.toString())) {
          permissionValue = flowThing.CheckPermission(permissionType.toString(),
                  (String) decodedFlowIdResult.getValue("flowName"));
        }
        else {

          permissionValue = entityDesignTimePermissionCache.get(Arrays.asList(flowThing, permissionType));

          if (permissionValue == null) {
            permissionValue = flowThing.checkDesignTimePermissions(permissionType,
                    ThreadLocalContext.getSecurityContext(), false);

            entityDesignTimePermissionCache.put(Arrays.asList(flowThing, permissionType), permissionValue);
          }
        }
        row.put(permissionType.toString(), new BooleanPrimitive(permissionValue));
      }
      resultInfoTable.addRow(row);

    }
    return resultInfoTable;
  }

  // Returns service metadata for the webhook-enabled flows on a thing, in the JSON form of simple
  // metadata.
  @SuppressWarnings("unchecked")
	@BrilabexServiceDefinition(name = "GetWebhookFlowServiceDefinitions",
			description = "Gets the metadata for all service definitions for flows which have webhooks defined",
			category = "Metadata", isPrivate = true)
	@BrilabexServiceResult(name = "result", description = "Instance metadata", baseType = "JSON")
	public final JSONObject GetWebhookFlowServiceDefinitions(
			@BrilabexServiceParameter(name = "thingName", description = "Thing name where the workflow services live", baseType = "STRING", aspects = {
					"isRequired:true" }) String thingName)
			throws Exception {

      Thing flowThing = ThingUtilities.findThing(thingName);

			WorkflowCollection webhookFlows = new WorkflowCollection();

			// An unknown thing leaves the collection empty, so the result is an empty
			// serviceDefinitions object rather than an error. Otherwise only flows whose
			// hasWebhook is true are kept.
			if (flowThing != null) {
        WorkflowCollection workFlows = WorkflowCollection.getWorkflows(flowThing, false);
        for(Workflow workflow: workFlows) {
          if(workflow.hasWebhook()) {
			      webhookFlows.add(workflow);
          }
        }
      }

			JSONObject serviceMetaData = new JSONObject();

			final JSONObject jsonServices = JSONUtilities.createJSON();
			serviceMetaData.put("serviceDefinitions", jsonServices);

			final ServiceDefinitionCollection serviceDefinitions = webhookFlows.getServiceDefinitions();

			final SerializationOptions options = new SerializationOptions();
			// Each service definition is serialized with default options against the data shape
			// manager and stored under its name, giving {"serviceDefinitions": {name: metadata}}.
			for (final Map.Entry<String, ServiceDefinition> serviceDefinitionEntry : serviceDefinitions
					.entrySet()) {
				final JSONObject jsonServiceDefinition = MetadataUtilities
						.toJSONSimpleMetadata(DataShapeManager.getInstance(),
								serviceDefinitionEntry.getValue(), options);
				jsonServices.put(serviceDefinitionEntry.getKey(), jsonServiceDefinition);
			}
			return serviceMetaData;

	}

	// Removes the trigger subscription of one flow and records the change on the thing that holds
	// it.
	@BrilabexServiceDefinition(name = "DeleteSubscriptionForTrigger", description = "Deletes the subscription for the trigger event on a specified workflow", isPrivate = true)
	public final void DeleteSubscriptionForTrigger(
			@BrilabexServiceParameter(name = "flowId", description = "The workflow name to update the event on", baseType = "STRING", aspects = {
					"isRequired:true" }) String flowId,
			@BrilabexServiceParameter(name = "eventName", description = "The event the workflow has subscribed to", baseType = "STRING", aspects = {
					"isRequired:true" }) String eventName)
			throws Exception {

    if (StringUtils.isBlank(flowId)) {
      throw new InvalidRequestException("flowId parameter is required", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
    }
		if (StringUtils.isBlank(eventName)) {
			throw new InvalidRequestException("Event name is required", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}

		// The thing name comes from the decoded flow id, and that thing must exist before the
		// workflow is looked up.
		String thingName = getThingNameFromFlowId(flowId);
		Thing flowThing = ThingUtilities.findThing(thingName);

		if (flowThing == null) {
			throw new InvalidRequestException("Invalid Thing Name", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}

		Workflow workflow = Workflow.getWorkflow(eventName, flowId);

		workflow.getFlowOwner().checkDesignTimeAuthorization(PermissionTypes.Delete, ThreadLocalContext.getSecurityContext());
		// The subscription is removed with the flag false, then the change is recorded on the
		// thing.
		workflow.deleteSubscriptionForTrigger(false);
		// The last-modified update holds the thing's monitor, the same one createEventDef holds,
		// so these updates do not interleave on one thing.
		synchronized (flowThing) {
			workflow.updateEntityLastModified(flowThing,
					String.format("Removed Trigger on Workflow '%s' from Workflow Editor", workflow.getName()));
		}
	}

	// Rebinds a flow's trigger subscription to the event named in the trigger JSON and records the
	// change on the owning thing.
	@BrilabexServiceDefinition(name = "UpdateSubscriptionForTrigger", description = "Updates the event and subscription related to the specified trigger", isPrivate = true)
	public final void UpdateSubscriptionForTrigger(
			@BrilabexServiceParameter(name = "flowId", description = "The workflow id to update the event on", baseType = "STRING", aspects = {
					"isRequired:true" }) String flowId,
			@BrilabexServiceParameter(name = "trigger", description = "The trigger JSON", baseType = "JSON", aspects = {
					"isRequired:true" }) JSONObject trigger)
			throws Exception {

		// getString throws JSONException when the trigger lacks eventName, so the blank check
		// below catches only empty or whitespace values.
		String eventName = trigger.getString("eventName");

		if (StringUtils.isBlank(eventName)) {
			throw new InvalidRequestException("Event name is not provided", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}

		if(StringUtils.isBlank(flowId)) {
			throw new InvalidRequestException("Invalid Workflow ID", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}

		Workflow workflow = Workflow.getWorkflow(eventName, flowId);

		workflow.getFlowOwner().checkDesignTimeAuthorization(PermissionTypes.Update, ThreadLocalContext.getSecurityContext());
		// Refreshes the subscription's event, saves it, then updates the in-memory entity, in that
		// order, so memory reflects what was stored.
		workflow.updateSubscriptionEvent().save().updateInMemoryEntity();
		// The thing is found through the thing manager by the name decoded from the flow id, and
		// its monitor guards the last-modified update, as in DeleteSubscriptionForTrigger.
		Thing thingInstance = ThingManager.getInstance().getEntity(Workflow.getThingNameFromFlowId(flowId));

		synchronized (thingInstance) {
			workflow.updateEntityLastModified(thingInstance,
					String.format("Updated Trigger on Workflow '%s' from WorkFlow Editor", workflow.getName()));
		}
	}

	// Ensures a thing has an instance event for a workflow trigger, creating the
	// WorkflowTriggerData shape first if needed.
	@BrilabexServiceDefinition(name = "CreateEventForTrigger", description = "Creates Event and datashape from given trigger", isPrivate = true)
	public final void CreateEventForTrigger(
			@BrilabexServiceParameter(name = "thingName", description = "Thing name to the workflow service or subscription", baseType = "STRING", aspects = {
					"isRequired:true" }) String thingName,
			@BrilabexServiceParameter(name = "eventName", description = "The trigger event name", baseType = "STRING", aspects = {
					"isRequired:true" }) String eventName)
			throws Exception {

		if (StringUtils.isBlank(eventName)) {
			throw new InvalidRequestException("Event name is not provided", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}

    if (StringUtils.isBlank(thingName)) {
      throw new InvalidRequestException("thingName parameter is required", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
    }

    Thing flowThing = ThingUtilities.findThing(thingName);
    if (flowThing == null) {
      throw new InvalidRequestException("Invalid Thing Name", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
    }

    flowThing.checkDesignTimeAuthorization(PermissionTypes.Update, ThreadLocalContext.getSecurityContext());

    // Acts only when the thing has no instance-level event of that name, so repeating the call
    // changes nothing. The shape must exist before createEventDef, because the new event refers to
    // WorkflowTriggerData by name.
    EventDefinition event = flowThing.getInstanceEventDefinition(eventName);
    if(event == null) {
      ensureTriggerDataShape();
      createEventDef(flowThing, eventName);
    }
	}

	// Creates WorkflowTriggerData, a shape with one JSON field named payload, through
	// EntityServices when the data shape manager has none. An existing shape is left as it is.
	private void ensureTriggerDataShape() throws Exception {
		DataShapeDefinition triggerDataShape = DataShapeManager.getInstance()
				.getDataShapeDefinition("WorkflowTriggerData");
		if (Objects.isNull(triggerDataShape)) {
			FieldDefinitionCollection fieldDefCol = new FieldDefinitionCollection();
			FieldDefinition fieldDef = new FieldDefinition("payload", BaseTypes.JSON);
			fieldDefCol.addFieldDefinition(fieldDef);

			DataShapeDefinition dsDef = new DataShapeDefinition(fieldDefCol);

			InfoTable dataShapeTable = new InfoTable(dsDef);
			EntityServices entityServices = new EntityServices();

			entityServices.CreateDataShape("WorkflowTriggerData", null, null, dataShapeTable);
		}
	}

	// Subscribes a target thing to a source entity's event with a Webhook implementation that
	// carries the URL, and returns an id from which UnregisterWebhook can find the subscription
	// again.
	@BrilabexServiceDefinition(name = "RegisterWebhook", description = "Registers a new subscription to a BrilaBex Event", category = "EventQueueing", isPrivate = true)
	@BrilabexServiceResult(name = "id", description = "The registered webhook ID", baseType = "STRING")
	public String RegisterWebhook(
			@BrilabexServiceParameter(name = "sourceCollectionType", description = "BrilaBex Entity Collection Type of the sourceName(Things, ThingTemplates, or ThingShapes only)", baseType = "STRING", aspects = {
					"isRequired:true" }) String sourceCollectionType,
			@BrilabexServiceParameter(name = "sourceName", description = "BrilaBex Entity the Event emits from", baseType = "STRING", aspects = {
					"isRequired:true" }) String sourceName,
			@BrilabexServiceParameter(name = "targetCollectionType", description = "BrilaBex Entity Collection Type of the targetName(Things only)", baseType = "STRING", aspects = {
					"isRequired:true" }) String targetCollectionType,
			@BrilabexServiceParameter(name = "targetName", description = "BrilaBex Entity the to subscribe the source event on", baseType = "STRING", aspects = {
					"isRequired:true" }) String targetName,
			@BrilabexServiceParameter(name = "eventName", description = "BrilaBex Event name to create subscription for", baseType = "STRING", aspects = {
					"isRequired:true" }) String eventName,
			@BrilabexServiceParameter(name = "sourceProperty", description = "BrilaBex Property the Event is limited to", baseType = "STRING") String sourceProperty,
			@BrilabexServiceParameter(name = "url", description = "URL to invoke when the Event is fired", baseType = "STRING", aspects = {
					"isRequired:true" }) String url)
			throws Exception {

		// Maps the plural collection name to its singular type. A string that is not an enum name
		// fails earlier, inside valueOf.
		RelationshipTypes.BrilabexRelationshipTypes type = validateTriggerSourceType(sourceCollectionType);

		// Confirms that the source entity exists and has the event. For alert and data-change
		// events, it also confirms the property.
		validateTriggerSources(sourceName, type, eventName, sourceProperty);

		if (StringUtils.isBlank(url)) {
			_logger.error("A URL must be provided when registering a trigger.");
			throw new InvalidRequestException("A URL must be provided when registering a trigger.", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}

		// The URL travels as a one-row configuration table named Webhook Config Data with a single
		// webhookUrl column, attached to the implementation the subscription runs.
		ValueCollection vc = new ValueCollection();
		vc.SetStringValue("webhookUrl", url);
		DataShapeDefinition dataShapeDefinition = new DataShapeDefinition();
		dataShapeDefinition.addFieldDefinition(new FieldDefinition("webhookUrl", BaseTypes.STRING));
		ConfigurationTable configTable = new ConfigurationTable();
		configTable.setName("Webhook Config Data");
		configTable.setDataShape(dataShapeDefinition);
		configTable.addRow(vc);

		ConfigurationTableCollection configTableCollection = new ConfigurationTableCollection();
		configTableCollection.put("Webhook Config Data", configTable);

		// The GUID suffix keeps names distinct across registrations of the same event and
		// property. Event DataChange with property Temp gives DataChange_Temp_ followed by a new
		// GUID, and a null property is concatenated as the text null.
		String subscriptionName = eventName + "_" + sourceProperty +"_"+ GUIDPrimitive.getNewGUID().getValue();
		ServiceImplementation serviceImplementation = new ServiceImplementation(subscriptionName,
				"Service handler for executing webhooks");
		serviceImplementation.setConfigurationData(configTableCollection);
		// The handler name Webhook selects which handler executes this implementation when the
		// event fires.
		serviceImplementation.setHandlerName("Webhook");

		// The target type is checked after the implementation is built. Only Things is accepted,
		// and other values raise a 406.
		validateTriggerTargetType(targetCollectionType);

		Thing targetEntity = ThingManager.getInstance().getEntity(targetName);

		// The subscription is built on the target thing for the event and implementation, with the
		// source named by sourceName and type. A source property is added only when it is not
		// blank.
		SubscriptionBuilder subscriptionBuilder = new SubscriptionBuilder(targetEntity, eventName, subscriptionName)
				.source(sourceName, type)
				.implementation(serviceImplementation);
		if (StringUtils.isNotBlank(sourceProperty)) {
			subscriptionBuilder.sourceProperty(sourceProperty);
		}
		// Saving and then updating the in-memory entity puts the subscription into effect without
		// reloading the target. A MODIFY change-history entry follows.
		subscriptionBuilder.save().updateInMemoryEntity();
		targetEntity.updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, "RegisterWebhook", DateTime.now());

		JSONObject webhookJSON = new JSONObject();
		webhookJSON.put(TARGET_COLLECTION_TYPE, targetCollectionType);
		webhookJSON.put(TARGET_NAME, targetName);
		webhookJSON.put(SUBSCRIPTION_NAME, subscriptionName);

		// The id is the URL-safe Base64 form of the JSON {targetCollectionType, targetName,
		// subscriptionName}, so it can travel in URLs and holds everything UnregisterWebhook
		// needs.
		return Base64.encodeBase64URLSafeString(webhookJSON.toString().getBytes());
	}

	// Reverses RegisterWebhook: it decodes the id, removes the subscription from the thing and the
	// subscription store, persists the thing and restarts it.
	@BrilabexServiceDefinition(name = "UnregisterWebhook", description = "Unregisters an existing subscription to a BrilaBex Event", category = "EventQueueing", isPrivate = true)
	public void UnregisterWebhook(
			@BrilabexServiceParameter(name = "id", description = "A registered webhook id", baseType = "STRING", aspects = {
					"isRequired:true" }) String id)
			throws Exception {

    if (StringUtils.isBlank(id)) {
      throw new InvalidRequestException("id parameter is required", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
    }

		JSONObject webhookJSON = null;
		try {
			// A decode or parse failure is only logged at debug level, and the key check below
			// then rejects the id with 406. Base64.decodeBase64 also accepts the URL-safe alphabet
			// that RegisterWebhook produces.
			String webhookId = new String(Base64.decodeBase64(id));
			webhookJSON = new JSONObject(webhookId);
		} catch (Exception e) {
      _logger.debug("Invalid webhook id string", e);
		}
    // The decoded JSON must carry all three keys written by RegisterWebhook. The target type is
    // then revalidated against Things.
    if (webhookJSON == null || !webhookJSON.has(TARGET_COLLECTION_TYPE) || !webhookJSON.has(TARGET_NAME) || !webhookJSON.has(SUBSCRIPTION_NAME)) {
      throw new InvalidRequestException("Invalid webhook id", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
    }
		String targetCollectionType = webhookJSON.getString(TARGET_COLLECTION_TYPE);
		String targetName = webhookJSON.getString(TARGET_NAME);
		String subscriptionName = webhookJSON.getString(SUBSCRIPTION_NAME);

		validateTriggerTargetType(targetCollectionType);

		Thing targetEntity = ThingManager.getInstance().getEntity(targetName);

		SubscriptionCollection subscriptions = targetEntity.getInstanceShape().getSubscriptions();
    // An unknown subscription name returns without error, so unregistering the same id twice
    // succeeds quietly.
    if(!subscriptions.containsKey(subscriptionName)) {
      _logger.debug("Webhook not found");
      return;
    }
    // Removal happens in three places in turn: the instance shape, the subscription store cache,
    // and the stored model through updateEntity.
    Subscription subscription = subscriptions.remove(subscriptionName);

    if (subscription == null) {
      return;
    }
    // The publisher and subscriber references are rebuilt from the removed subscription and the
    // target, so the store entry matches the one registered for it.
    final EntityReference publisher = new EntityReference(subscription.getSource(), subscription.getSourceType());
    final SubscriberReference subscriber = new SubscriberReference(targetEntity.getName(), RelationshipTypes.BrilabexRelationshipTypes.Thing, subscriptionName, false);
    IStoreCache.getInstance(ISubscriptionStoreCache.class).getStore().removeSubscription(publisher, subscriber, subscription.getEventDescriptor(), ContextType.NONE);

    String source;
    // The change label uses Me for a local subscription and the event descriptor otherwise, giving
    // for example "subscriptions : Me : removed".
    if (ThingShapeUtilities.isLocalSubscription(subscription)) {
      source = "Me";
    } else {
      source = subscription.getEventDescriptor();
    }

    // The update is forced and skips permission writes, so only the subscription change is
    // persisted.
    SerializationOptions importOptions = new SerializationOptions("subscriptions : " + source + " : removed",
            SerializationOptions.ImportOption.FORCE_UPDATE, SerializationOptions.ImportOption.SKIP_PERMISSION_WRITES);

		ThingManager.getInstance().updateEntity(targetEntity, importOptions);

		// The thing is restarted after the stored update.
		targetEntity.restart();
	}

  // Fetches one connector's record from the Flow service and returns only its name, url and type.
  @BrilabexServiceDefinition(name = "GetConnector", description = "Get Connector Details", category = "Configuration")
  @BrilabexServiceResult(name = "result", description = "", baseType = "JSON")
  public JSONObject GetConnector(
      @BrilabexServiceParameter(name = "Connector Name", description = "Name of the connector", baseType = "STRING") String connectorName
  ) throws Exception {

    try {
      ArgumentValidator.validateNotNullOrEmpty(connectorName, "Argument [Connector Name] can not be null or empty");

      // The path is the Flow service URL plus /connector/ and the name; a connector called mail
      // gives that URL followed by /connector/mail.
      String API_URL = FlowUtilities.buildFlowServiceURL(FlowUtilities.FLOW_SERVICE.FLOW, false);
      URIBuilder builder = new URIBuilder(API_URL + "/connector" + "/" + connectorName);
      URI getConnectorUrl = builder.build();

      String instanceId = LicensingSubsystem.getSubsystemInstance().GetInstanceId();
      JSONObject headers = FlowUtilities.getHeaders(API_URL, instanceId);
      // Adds the cluster validation key header when clustered mode is on.
      addFlowSecretIfRequired(headers);
      JSONObject response = HttpUtilities.LoadJSON(getConnectorUrl.toString(), null, null, headers, true, true, null,
          null, null, null, null, null, null, null, Boolean.TRUE);

      JSONObject resStatus = response.getJSONObject("responseStatus");

      int statusCode = resStatus.getInt("statusCode");
      String errMessage;

      // A non-success status becomes an exception whose message comes from error.message when the
      // body has an error object holding one, and is Unknown Error otherwise.
      if (statusCode != RESTAPIConstants.StatusCode.STATUS_SUCCESS.httpCode()) {
        resStatus.getString("reasonPhrase");
        errMessage = "Unknown Error";

        if (response.has("error") && response.get("error") instanceof JSONObject) {
          JSONObject errorObject = response.getJSONObject("error");
          if (errorObject.has("message")) {
            errMessage = errorObject.getString("message");
          }
        }

        throw new Exception(errMessage);
      }
      // getString throws when name, url or type is missing, and the catch below reports that like
      // any other failure.
      String name = response.getString("name");
      String url = response.getString("url");
      String type = response.getString("type");

      JSONObject result = new JSONObject();
      result.put("name", name);
      result.put("url", url);
      result.put("type", type);

      return result;

    } catch (Exception error) {
      // Every failure in the try, including argument validation and the status exception above, is
      // rewrapped with the Failed to Get Connector Details prefix. Only the message text survives,
      // not the cause or the exception type.
      throw new Exception("Failed to Get Connector Details : " + error.getMessage());
    }
  }

  // Lists the OAuth providers loaded in Flow, grouped by connector config name; only
  // administrators may call it.
  @BrilabexExtensionApiMethod(since = { 9, 0 })
  @BrilabexServiceDefinition(name = "GetOAuthConfiguration", description = "Gets the list of currently loaded oauth providers", category = "Configuration")
  @BrilabexServiceResult(name = "result", description = "Result as JSON", baseType = "JSON")
  public JSONObject GetOAuthConfiguration() throws Exception {
    UserUtilities.validateAdminMembership();

    try {
      String API_URL = FlowUtilities.buildFlowServiceURL(FlowUtilities.FLOW_SERVICE.FLOW, false);
      String oauthLoadUrl = API_URL + "/oauth";
      String instanceId = LicensingSubsystem.getSubsystemInstance().GetInstanceId();
      JSONObject headers = FlowUtilities.getHeaders(API_URL, instanceId);
      addFlowSecretIfRequired(headers);

      JSONObject response = HttpUtilities.LoadJSON(oauthLoadUrl, null, null, headers, true, true, null, null, null,
          null, null, null, null, null, Boolean.TRUE);

      JSONObject resStatus = response.getJSONObject("responseStatus");
      int statusCode = resStatus.getInt("statusCode");

      if (statusCode != RESTAPIConstants.StatusCode.STATUS_SUCCESS.httpCode()) {
        String errDesc = resStatus.getString("reasonPhrase");
        String resMessage = FlowUtilities.getErrorMessage(response, "message");
        throw new Exception("Failed to fetch Oauth(s) from Flow: " + errDesc + " " + resMessage);
      }
      // Titles are grouped by name. Entries {name a, title A1} and {name a, title A2} give {"a":
      // ["A1", "A2"]}, and entries with neither a name nor the matching title are skipped.
      JSONArray oauthConfigurations = response.getJSONArray("array");
      JSONObject result = new JSONObject();
      for (int i = 0; i < oauthConfigurations.length(); i++) {
        JSONObject oauth = oauthConfigurations.getJSONObject(i);
        if (oauth.has("name")) {
          if (result.has(oauth.getString("name"))) {
            JSONArray providers = result.getJSONArray(oauth.getString("name"));
            providers.put(oauth.getString("title"));
            result.put(oauth.getString("name"), providers);
          } else {
            result.put(oauth.getString("name"), new JSONArray().put(oauth.getString("title")));
          }
        } else if (oauth.has("title") && oauth.getString("title").equals("Google")) {
          // An entry without a name whose title matches that one fixed title carries a child
          // array. Its children are grouped by their own name and title exactly as top-level
          // entries are.
          JSONArray googleFamily = oauth.getJSONArray("child");
          for(int j =0; j< googleFamily.length(); j++) {
            JSONObject child = googleFamily.getJSONObject(j);
            if (result.has(child.getString("name"))) {
              JSONArray providers = result.getJSONArray(child.getString("name"));
              providers.put(child.getString("title"));
              result.put(child.getString("name"), providers);
            } else {
              result.put(child.getString("name"), new JSONArray().put(child.getString("title")));
            }
          }
        }
      }
      _logger.debug("Oauths fetched successfully from Flow: {}", response);
      return result;
    } catch (WorkflowException error) {
      // Only WorkflowException is rewrapped here. JSON and HTTP exceptions, including the status
      // exception above, propagate unchanged.
      throw new WorkflowException("Failed to get Oauth(s) from Flow: " + error.getMessage());
    }
  }

  // Uploads OAuth provider settings to Flow. The long default value is a template with one entry
  // per provider.
  @BrilabexExtensionApiMethod(since = { 9, 0 })
  @BrilabexServiceDefinition(name = "LoadOAuthConfiguration", description = "Loads the OAuth configuration", category = "Configuration")
  @BrilabexServiceResult(name = "message", description = "Message", baseType = "STRING")
  public String LoadOAuthConfiguration(
      @BrilabexServiceParameter(name = "oauthConfigurations", description = "OAuth configurations to be loaded for flow", baseType = "JSON", aspects = {
    "defaultValue:{\"azure\":{\"Azure\":{\"CLIENT_ID\":\"<client id here>\",\"CLIENT_SECRET\":\"<client secret here>\"}},\"bitly\":{\"Bitly\":{\"CLIENT_ID\":\"<client id here>\",\"CLIENT_SECRET\":\"<client secret here>\"}},\"box\":{\"Box\":{\"CLIENT_ID\":\"<client id here>\",\"CLIENT_SECRET\":\"<client secret here>\"}},\"dropbox\":{\"Dropbox\":{\"CLIENT_ID\":\"<client id here>\",\"CLIENT_SECRET\":\"<client secret here>\"}},\"dynamics365\":{\"Dynamics365\":{\"CLIENT_ID\":\"<client id here>\",\"CLIENT_SECRET\":\"<client secret here>\"}},\"excel\":{\"Excel Online\":{\"CLIENT_ID\":\"<client id here>\",\"CLIENT_SECRET\":\"<client secret here>\"}},\"github\":{\"Github\":{\"CLIENT_ID\":\"<client id here>\",\"CLIENT_SECRET\":\"<client secret here>\"}},\"google_drive\":{\"Google Drive\":{\"CLIENT_ID\":\"<client id here>\",\"CLIENT_SECRET\":\"<client secret here>\"}},\"google_gmail\":{\"Gmail\":{\"CLIENT_ID\":\"<client id here>\",\"CLIENT_SECRET\":\"<client secret here>\"}},\"google_sheet\":{\"Google Sheet\":{\"CLIENT_ID\":\"<client id here>\",\"CLIENT_SECRET\":\"<client secret here>\"}},\"google_form\":{\"Google Form\":{\"CLIENT_ID\":\"<client id here>\",\"CLIENT_SECRET\":\"<client secret here>\"}},\"google_task\":{\"Google Tasks\":{\"CLIENT_ID\":\"<client id here>\",\"CLIENT_SECRET\":\"<client secret here>\"}},\"google_translator\":{\"Google Translator\":{\"CLIENT_ID\":\"<client id here>\",\"CLIENT_SECRET\":\"<client secret here>\"}},\"microsoft_365\":{\"Office 365\":{\"CLIENT_ID\":\"<client id here>\",\"CLIENT_SECRET\":\"<client secret here>\"}},\"onedrive\":{\"OneDrive\":{\"CLIENT_ID\":\"<client id here>\",\"CLIENT_SECRET\":\"<client secret here>\"}},\"salesforce\":{\"Salesforce\":{\"CLIENT_ID\":\"<client id here>\",\"CLIENT_SECRET\":\"<client secret here>\"}},\"servicemax\":{\"Servicemax\":{\"CLIENT_ID\":\"<client id here>\",\"CLIENT_SECRET\":\"<client secret here>\"}},\"slack\":{\"Slack\":{\"CLIENT_ID\":\"<client id here>\",\"CLIENT_SECRET\":\"<client secret here>\"}},\"trello\":{\"Trello\":{\"CONSUMER_KEY\":\"<client id here>\",\"CONSUMER_SECRET\":\"<client secret here>\"}},\"youtube\":{\"Youtube\":{\"CLIENT_ID\":\"<client id here>\",\"CLIENT_SECRET\":\"<client secret here>\"}},\"windchill\":{\"Windchill\":{\"CLIENT_ID\":\"<client id here>\",\"CLIENT_SECRET\":\"<client secret here>\",\"base_url\":\"<base url here>\",\"SCOPE\":\"<scopes seperated by space>\"}},\"zendesk\":{\"Zendesk\":{\"CLIENT_ID\":\"<client id here>\",\"CLIENT_SECRET\":\"<client secret here>\"}},\"jira\":{\"JIRA\":{\"CLIENT_ID\":\"<client id here>\",\"CLIENT_SECRET\":\"<client secret here>\"}},\"gitlab\":{\"Gitlab\":{\"CLIENT_ID\":\"<client id here>\",\"CLIENT_SECRET\":\"<client secret here>\"}},\"apiai\":{\"Dialogflow\":{\"CLIENT_ID\":\"<client id here>\",\"CLIENT_SECRET\":\"<client secret here>\"}},\"brilabex\":{\"Brilabex\":{\"CLIENT_ID\":\"<client id here>\",\"CLIENT_SECRET\":\"<client secret here>\",\"BASE_URL\":\"<Pingfederate URL in format https://<Pingfederate FQDN>:<port>/as>\",\"RESOURCE_URL\":\"<Brilabex URL in format https://<Brilabex FQDN>:<port>/Brilabex>\"}},\"sap_odata\":{\"SAP_OData\":{\"CLIENT_ID\":\"<client id here>\",\"CLIENT_SECRET\":\"<client secret here>\",\"BASE_URL\":\"<SAP OAuth url in format https://<host>:<port>/sap/bc/sec/oauth2>\",\"SCOPE\":\"<scopes seperated by space>\",\"CONNECTION_URL\":\"<SAP OData url in format https://<host>:<port>/>\"}},\"devtools\":{\"HTTP\":{\"CLIENT_ID\":\"<client id here>\",\"CLIENT_SECRET\":\"<client secret here>\",\"BASE_URL\":\"<base url here>\",\"AUTH_URL\":\"<auth url here>\",\"TOKEN_URL\":\"<token url here>\",\"REFRESH_URL\":\"<refresh url here>\",\"VALIDATE_URL\":\"<validate url here>\",\"NEED_RESOURCE_URL\":\"<boolean value>\",\"RESOURCE_URL\":\"<resource url here>\",\"SCOPE\":\"<scopes seperated by space>\"}},\"oslc\":{\"OSLC\":{\"CLIENT_ID\":\"<client id here>\",\"CLIENT_SECRET\":\"<client secret here>\",\"BASE_URL\":\"<base url here>\",\"VALIDATE_URL\":\"<validate url here>\",\"VALIDATE_QUERY\":\"<stringified validate query object here in format <token>:<access_token>>\",\"VALIDATE_AUTH\":\"<stringified validate auth object here in format <auth>:<authObject>, authObject should be a stringified json object>\",\"VALIDATE_METHOD\":\"<validate method here>\",\"OAUTH_URL\":\"<oauth url here>\",\"REFRESH_URL\":\"<refresh url here>\",\"TOKEN_URL\":\"<token url here>\",\"RESOURCE_URL\":\"<resource url here, either provide RESOURCE_URL or provide OAUTH_URL, REFRESH_URL,TOKEN_URL>\",\"OAUTH_CONFIGURATION_URL\":\"<provide unauthenticated catalog url which returns oauthConfiguration>\"}}}"
      }) JSONObject oauthConfigurations,
      @BrilabexServiceParameter(name = "Force merge", description = "Whether oauth should be overwritten irrespective if access tokens are present for that config", baseType = "BOOLEAN"
    , aspects = {"defaultValue:false"}
    ) Boolean forceMerge)
      throws Exception {

    ArgumentValidator.validateNotNullOrEmpty(oauthConfigurations, "Argument [oauthConfigurations] can not be null or empty.");

    // The admin check, HTTP call and status handling live in loadOAuthConfigurationInternal, which
    // also accepts a null forceMerge.
    return loadOAuthConfigurationInternal(oauthConfigurations, forceMerge);
  }

  // Removes one connector config's OAuth entry from Flow for the named provider.
  @BrilabexExtensionApiMethod(since = { 9, 0 })
  @BrilabexServiceResult(name = "message", description = "Message", baseType = "STRING")
  @BrilabexServiceDefinition(name = "DeleteOAuthConfiguration", description = "Delete an OAuth configuration", category = "Configuration")
  public String DeleteOAuthConfiguration(
      @BrilabexServiceParameter(name = "Connector config name", description = "Connector config name whose OAuth is to be deleted", baseType = "STRING") String connectorConfigName,
      @BrilabexServiceParameter(name = "OAuth provider", description = "OAuth provider for the connector", baseType = "STRING") String oauthProvider)
      throws Exception {

    ArgumentValidator.validateNotNullOrEmpty(connectorConfigName, "Argument [connectorConfigName] can not be null or empty.");
    ArgumentValidator.validateNotNullOrEmpty(oauthProvider, "Argument [oauthProvider] can not be null or empty.");

    // The internal method repeats the non-empty checks and adds the admin check before sending the
    // delete.
    return deleteOAuthConfigurationInternal(connectorConfigName, oauthProvider);
  }

  // Asks the Flow exchange service to refresh a connector's metadata on behalf of the calling
  // user.
  @BrilabexServiceDefinition(name = "RefreshMetadata", description = "Refresh metaData for given connector")
  @BrilabexServiceResult(name = "message", description = "Message", baseType = "STRING")
  public final String RefreshMetadata(
      @BrilabexServiceParameter(name = "connectorName", description = "connector name for which metadata is to be refreshed", baseType = "STRING") String connectorName)
      throws Exception {
    UserUtilities.validateAdminMembership();
    ArgumentValidator.validateNotNullOrEmpty(connectorName, "Argument [connectorName] can not be null or empty.");

    try {
      // The connector name is sent as a query parameter, giving the exchange URL followed by
      // /refreshMetaData?connectorName=name, with URIBuilder encoding the value.
      String EXCHANGE_URL = FlowUtilities.buildFlowServiceURL(FlowUtilities.FLOW_SERVICE.EXCHANGE, false);
      URIBuilder builder = new URIBuilder(EXCHANGE_URL + "/refreshMetaData");
      builder.setParameter("connectorName", connectorName);
      URI refreshMetaDataUrl = builder.build();
      refreshMetadata(connectorName, refreshMetaDataUrl.toString());
      return "Metadata refreshed successfully.";
    } catch (WorkflowException error) {
      _logger.error("Failed to refresh metadata : " + error.getMessage());
      throw new WorkflowException("Failed to refresh metadata " + error.getMessage());
    }
  }

  // Posts a connector's new auth type and data to Flow; only an administrative security context
  // may call it.
  @BrilabexExtensionApiMethod(since = { 9, 0 })
  @BrilabexServiceDefinition(
    name = "UpdateConnector", 
    description = "Update the flow connector", 
    category = "Configuration", 
    isPrivate = true
  )
  @BrilabexServiceResult(
    name = "result", 
    description = "Response", 
    baseType = "STRING"
  )
  public String UpdateConnector(
    @BrilabexServiceParameter(name = "name", description = "name of the connector", baseType = "STRING", aspects = {
      "isRequired:true"
    }) 
    String name, 
    @BrilabexServiceParameter(name = "authType", description = "Auth type to which the connector would be updated", baseType = "STRING", aspects = {
      "isRequired:true"
    }) 
    String authType,
    @BrilabexServiceParameter(name = "data", description = "User data ", baseType = "JSON") 
    JSONObject data
    ) throws Exception {

    ArgumentValidator.validateNotBlank(name, "Argument [connector name] can not be null or empty.");
    ArgumentValidator.validateNotBlank(authType, "Argument [Auth Type] can not be null or empty.");
    
    SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
    // Admin status comes from the thread's security context. A missing context is refused with
    // 401, exactly like a non-admin caller.
    if (securityContext != null && securityContext.isAdministrativeAccount()) {
      String flowUrl = FlowUtilities.buildFlowServiceURL(FlowUtilities.FLOW_SERVICE.FLOW, false);
      // The connector name goes into the path, so a connector called mail posts to the Flow URL
      // followed by /auth/mail.
      URIBuilder builder = new URIBuilder(flowUrl + String.format("/auth/%s", name));
      URI requestUrl = builder.build();

      String instanceId = LicensingSubsystem.getSubsystemInstance().GetInstanceId();
      JSONObject headers = FlowUtilities.getHeaders(flowUrl, instanceId);

      // The body is {authType, data}. data may be null, since it is not marked required.
      JSONObject body = JSONUtilities.createJSON();
      body.put("authType", authType);
      body.put("data", data);

      JSONObject response =  HttpUtilities.PostJSON(requestUrl.toString(), body, null, null, headers, true, true, null, null, null, null, null, null, null, null, Boolean.TRUE);
			// validateResponse checks the reply, then Flow's own message is returned, falling back
			// to Connector Updated when it is empty.
			FlowUtilities.validateResponse(response, "UpdateConnector", name);
			String message = response.optString("message");
			return StringUtilities.isNonEmpty(message) ? message : "Connector Updated";
			
    } else {
      throw new InvalidRequestException("UpdateConnector may only be used by members of the Administrators group!", RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
    }
  }


  // Deletes stored OAuth access tokens for a provider, optionally for one named user; only an
  // administrative security context may call it.
  @BrilabexExtensionApiMethod(since = { 9, 0 })
  @BrilabexServiceResult(name = "message", description = "Response Message", baseType = "STRING")
  @BrilabexServiceDefinition(name = "DeleteOAuthAccessToken", description = "Delete access token for OAuth provider", category = "Configuration")
  public String DeleteOAuthAccessToken(
      @BrilabexServiceParameter(name = "OAuth Provider", description = "OAuth provider for the connector", baseType = "STRING") String oauthProvider,
      @BrilabexServiceParameter(name = "User Name", description = "User for whom access token is to be deleted", baseType = "STRING") String userName)
      throws Exception {

    ArgumentValidator.validateNotNullOrEmpty(oauthProvider, "Argument [oauthProvider] can not be null or empty.");

    // The same security-context admin test as UpdateConnector; refusal gives 401 before any
    // request is built.
    SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
    if (securityContext != null && securityContext.isAdministrativeAccount()) {
      return deleteAccessToken(oauthProvider, userName);
    } else {
      throw new InvalidRequestException("DeleteOAuthToken may only be used by members of the Administrators group!", RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
    }
  }

	// Turns the ValidateFlowSetup text into JSON with a valid flag and a map from message code to
	// message text.
	@BrilabexServiceDefinition(name = "ValidateFlowSetupInternal", description = "Validates Flow connectivity with RabbitMQ and Flow services", category = "Configuration", isPrivate = true)
	@BrilabexServiceResult(name = "result", description = "Validatation result object with string message and boolean validation flag", baseType = "JSON")
	public JSONObject ValidateFlowSetupInternal() {
		JSONObject result = JSONUtilities.createJSON();
		JSONObject errorMessages = JSONUtilities.createJSON();
		String validationResult = ValidateFlowSetup();
		// The report is split into lines. Only lines holding exactly one closing bracket become
		// entries, so the Found N issues header and the closing help line are dropped.
		String[] arrOfStr = validationResult.split("\n");

		for (int i = 0; i < arrOfStr.length; i++) {
			String errMsg = arrOfStr[i];
			// For "  [FLOW-RABBIT-01] - Failed to connect..." the key is "[FLOW-RABBIT-01]"
			// (trimmed, with the bracket re-added) and the value is the text after the bracket
			// with " - " removed.
			String[] splitArr = errMsg.split("]");
			if (splitArr != null && splitArr.length == 2) {
				errorMessages.put(splitArr[0].trim() + "]", splitArr[1].replace(" - ", ""));
			}
		}
		result.put("messages", errorMessages);
		// Validity is exact equality with the success message; any other report, even an empty
		// one, yields valid false.
		if (validationResult.equals(WorkflowSubsystem.VALIDATE_SETUP_MSG)) {
			result.put("valid", true);
		} else {
			result.put("valid", false);
		}
		return result;
	}

  // Runs independent checks of the settings, both queues, the Flow API, three stored keys, the
  // exchange service and the OAuth service, collecting a coded message for each failure.
  @BrilabexServiceDefinition(name = "ValidateFlowSetup", description = "Validates Flow connectivity with RabbitMQ and Flow services", category = "Configuration")
  @BrilabexServiceResult(name = "message", description = "Response Message", baseType = "STRING")
  public String ValidateFlowSetup() {
    List<String> errorMessages = new ArrayList<>();
    String API_URL = "";

    // A disabled setting is recorded but does not end the run, so the remaining checks still
    // report.
    if( ! isOrchestrationEnabled() ) {
      errorMessages.add("[FLOW-CONFIG-01] - BrilaBex Flow is not enabled. Add the OrchestrationSettings section to the platform-settings.json file to enable BrilaBex Flow");
    }

    // Each check has its own try block, so one failing service does not hide failures in the
    // others.
    try {
      PublisherRabbitQueue executionQueue = WorkflowQueueManager.getInstance().getPublisherQueue(WorkflowQueueManager.PublisherQueueType.FLOW_EXECUTION);
      executionQueue.verifyExists();
    } catch (Exception exception) {
      errorMessages.add("  [FLOW-RABBIT-01] - Failed to connect to Publisher RabbitMQ. Check whether RabbitMQ service is running and is accessible");
      _logger.error("Failed to connect to RabbitMQ" + exception.getMessage());
    }

    try {
      ConsumerRabbitQueue replyQueue = WorkflowQueueManager.getInstance().getConsumerQueue(WorkflowQueueManager.ConsumerQueueType.FLOW_EXECUTION_RESPONSE);
      replyQueue.verifyExists();
    } catch (Exception exception) {
      errorMessages.add("  [FLOW-RABBIT-02] - Failed to connect to Consumer RabbitMQ. Check whether RabbitMQ service is running and is accessible");
      _logger.error("Failed to connect to RabbitMQ" + exception.getMessage());
    }

    // API_URL is set here and reused for the OAuth service headers below. If building it fails,
    // API_URL keeps the empty string it started with.
    try {
      API_URL = FlowUtilities.buildFlowServiceURL(FlowUtilities.FLOW_SERVICE.FLOW, false);
      String oauthLoadUrl = API_URL + "/oauth";
      String instanceId = LicensingSubsystem.getSubsystemInstance().GetInstanceId();
      JSONObject headers = FlowUtilities.getHeaders(API_URL, instanceId);

      JSONObject response = HttpUtilities.LoadJSON(oauthLoadUrl, null, null, headers, true, true, null, null, null,
          null, null, null, null, null, Boolean.TRUE);

      JSONObject resStatus = response.getJSONObject("responseStatus");
      int statusCode = resStatus.getInt("statusCode");

      if (statusCode != RESTAPIConstants.StatusCode.STATUS_SUCCESS.httpCode()) {
        String errDesc = resStatus.getString("reasonPhrase");
        String resMessage = FlowUtilities.getErrorMessage(response, "message");
        errorMessages.add("  [FLOW-API-01] - Failed to connect to Flow: " + errDesc + " " + resMessage);
      }

    } catch (Exception exception) {
      errorMessages.add("  [FLOW-API-02] - Failed to connect to Flow. Ensure that you are accessing BrilaBex via Nginx URL. Ensure that all Flow services are running and are healthy. In case of self-signed certificate, make sure that correct CN is provided.");
      _logger.error("Failed to connect to Flow " + exception.getMessage());
    }

    String admin_key = "";

    // The three key lookups share one try block. A blank key adds its own message and the run
    // continues, while an exception stops the remaining lookups and adds only FLOW-KEY-04.
    try {
      admin_key = FlowUtilities.getFlowSecret("exchange.admin_key");
      if (StringUtilities.isBlank(admin_key)) {
        errorMessages.add(
            "  [FLOW-KEY-01] - Exchange admin key not found in the KeyStore."
            + " Need to import Flow keys in the BrilaBex KeyStore."
            + " For more information, refer to the 'Rotating the BrilaBex Flow Encryption Key' "
            + " topic in the Help Center. ");
      }

      admin_key = FlowUtilities.getFlowSecret("ui.admin_key");
      if (StringUtilities.isBlank(admin_key)) {
        errorMessages.add(
            "  [FLOW-KEY-02] - UI admin key not found in the KeyStore."
            + " Need to import Flow keys in the BrilaBex KeyStore."
            + " For more information, refer to the 'Rotating the BrilaBex Flow Encryption Key' topic in the Help Center. ");
      }

      admin_key = FlowUtilities.getFlowSecret("oauth.admin_key");
      if (StringUtilities.isBlank(admin_key)) {
        errorMessages.add("  [FLOW-KEY-03] - OAuth admin key not found in the KeyStore"
                                            + "Need to import Flow keys in the BrilaBex KeyStore."
                                            + " For more information, refer to the 'Rotating the BrilaBex Flow Encryption Key'"
                                            + "topic in the Help Center.");
      }
    } catch (Exception e) {
      errorMessages.add("  [FLOW-KEY-04] - Failed to get Flow keys from the BrilaBex KeyStore."
                                          + " Need to import Flow keys in the BrilaBex KeyStore."
                                          + " For more information, refer to the 'Rotating the BrilaBex Flow Encryption Key'"
                                          + "topic in the Help Center.");
      _logger.error("Failed to get Flow keys in BrilaBex KeyStore" + e.getMessage());
    }

    // The exchange check builds exchange-specific headers for its /version endpoint and treats a
    // non-success status as FLOW-EXCHANGE-01.
    try {
      String EXCHANGE_URL = FlowUtilities.buildFlowServiceURL(FlowUtilities.FLOW_SERVICE.EXCHANGE, false);
      String exchagneAPI = EXCHANGE_URL + "/version";
      String instanceId = LicensingSubsystem.getSubsystemInstance().GetInstanceId();
      JSONObject headers = FlowUtilities.getExchangeHeaders(exchagneAPI, instanceId);

      JSONObject response = HttpUtilities.LoadJSON(exchagneAPI, null, null, headers, true, true, null, null, null, null, null, null, null, null,
          Boolean.TRUE);

      JSONObject resStatus = response.getJSONObject("responseStatus");
      int statusCode = resStatus.getInt("statusCode");

      if (statusCode != RESTAPIConstants.StatusCode.STATUS_SUCCESS.httpCode()) {
        String errDesc = resStatus.getString("reasonPhrase");
        String resMessage = FlowUtilities.getErrorMessage(response, "message");
        errorMessages.add("  [FLOW-EXCHANGE-01] - Failed to connect to Flow exchange service " + errDesc + " " + resMessage);
      }

    } catch (Exception exception) {
      errorMessages.add("  [FLOW-EXCHANGE-02] - Failed to connect to Flow exchange service. Check whether Flow keys are imported in BrilaBex KeyStore.");
      _logger.error("Failed to connect to Flow exchange service " + exception.getMessage());
    }

    // The OAuth service's /version endpoint is probed the same way, with a non-success status
    // giving FLOW-OAUTH-01 and an exception giving FLOW-OAUTH-02.
    try {
      String OAUTH_URL = FlowUtilities.buildFlowServiceURL(FlowUtilities.FLOW_SERVICE.OAUTH, true);
      String oauthAPI = OAUTH_URL + "/version";
      String instanceId = LicensingSubsystem.getSubsystemInstance().GetInstanceId();
      JSONObject headers = FlowUtilities.getHeaders(API_URL, instanceId);

      JSONObject response = HttpUtilities.LoadJSON(oauthAPI, null, null, headers, true, true, null, null, null, null, null, null, null, null,
          Boolean.TRUE);

      JSONObject resStatus = response.getJSONObject("responseStatus");
      int statusCode = resStatus.getInt("statusCode");
      if (statusCode != RESTAPIConstants.StatusCode.STATUS_SUCCESS.httpCode()) {
        String errDesc = resStatus.getString("reasonPhrase");
        String resMessage = FlowUtilities.getErrorMessage(response, "message");
        errorMessages.add("  [FLOW-OAUTH-01] - Failed to connect to Flow OAuth service " + errDesc + " " + resMessage);
      }
    } catch (Exception exception) {
      errorMessages.add(
          "  [FLOW-OAUTH-02] - Failed to connect to Flow OAuth service. Check whether Flow keys are imported in BrilaBex KeyStore.");
      _logger.error("Failed to connect to Flow OAuth service " + exception.getMessage());
    }

    // The count is taken before the help line is appended. Two failures give "Found 2 issues. "
    // followed by the two messages and the help line, each ending in a newline.
    if (errorMessages.size() > 0) {
      String consolidatedErrorMsg = "Found " + errorMessages.size() + " issues. " + "\n";
      errorMessages.add(" For more information, refer to the 'Troubleshooting Your Installation' topic in the Help Center." + "");

      for (int counter = 0; counter < errorMessages.size(); counter++) {
        consolidatedErrorMsg += errorMessages.get(counter) + "\n";
      }
      _logger.error(consolidatedErrorMsg);
      return consolidatedErrorMsg;
    }

    return WorkflowSubsystem.VALIDATE_SETUP_MSG;
  }

  // Sends a DELETE for a provider's access tokens, adding the user name as a query parameter when
  // given, and returns Flow's message or a default.
  private String deleteAccessToken(String oauthProvider, String userName) throws Exception {
    String flowUrl = FlowUtilities.buildFlowServiceURL(FlowUtilities.FLOW_SERVICE.FLOW, false);
    // The provider goes into the path, giving the Flow URL followed by /userauth/<provider>/token
    // and, with a user, ?userName=<user>.
    URIBuilder builder = new URIBuilder(flowUrl + String.format("/userauth/%s/token", oauthProvider));
    if (StringUtilities.isNotBlank(userName)) {
      builder.setParameter("userName", userName);
    }
    URI requestUrl = builder.build();

    String instanceId = LicensingSubsystem.getSubsystemInstance().GetInstanceId();
    JSONObject headers = FlowUtilities.getHeaders(flowUrl, instanceId);
    addFlowSecretIfRequired(headers);

    JSONObject response = HttpUtilities.Delete(requestUrl.toString(), null, null, headers, Boolean.TRUE, Boolean.TRUE, null, Boolean.FALSE, null, null, Boolean.FALSE,
        null, null, null, Boolean.TRUE);
    FlowUtilities.validateResponse(response, "DeleteOAuthAccessToken", oauthProvider);
    String message = response.optString("message");
    return StringUtilities.isNonEmpty(message) ? message : "OAuth token deleted";
  }

  // Public entry point that LoadOAuthConfiguration uses. It can also be called directly, and it
  // performs its own admin check.
  public String loadOAuthConfigurationInternal(JSONObject oauthConfigurations, Boolean forceMerge) throws Exception {

    // A null or key-less object is refused before the admin check and before any request is made.
    if (oauthConfigurations == null || oauthConfigurations.length() == 0) {
      throw new Exception("Please specify OAuth configurations");
    }

    UserUtilities.validateAdminMembership();

    try {
      String API_URL = FlowUtilities.buildFlowServiceURL(FlowUtilities.FLOW_SERVICE.FLOW, false);
      String oauthLoadUrl = API_URL + "/oauths";

      String instanceId = LicensingSubsystem.getSubsystemInstance().GetInstanceId();
      JSONObject headers = FlowUtilities.getHeaders(API_URL, instanceId);
      // forceMerge travels as a header. A null value leaves the header out, because org.json's put
      // with a null value removes the key.
      headers.put("forceMerge", forceMerge);
      addFlowSecretIfRequired(headers);

      JSONObject response = HttpUtilities.PutJSON(oauthLoadUrl, oauthConfigurations, null, null, headers, true,
          true, null, null, null, null, null, null, null, null, Boolean.TRUE);

      JSONObject resStatus = response.getJSONObject("responseStatus");
      int statusCode = resStatus.getInt("statusCode");

      // A non-success status is reported with the reason phrase and Flow's message field. Only
      // WorkflowException is rewrapped by the catch below.
      if (statusCode != RESTAPIConstants.StatusCode.STATUS_SUCCESS.httpCode()) {
        String errDesc = resStatus.getString("reasonPhrase");
        String resMessage = FlowUtilities.getErrorMessage(response, "message");
        throw new Exception("Failed to upload OAuth(s) to Flow: " + errDesc + " " + resMessage);
      }
      _logger.debug("OAuths uploaded successfully to Flow: " + response);

      return "OAuths loaded successfully.";
    } catch (WorkflowException error) {
      throw new WorkflowException("Failed to upload OAuth(s) to Flow: " + error.getMessage());
    }

  }

  // Public entry point behind DeleteOAuthConfiguration. It sends a DELETE to /oauths with name and
  // title as query parameters.
  public String deleteOAuthConfigurationInternal(String name, String title) throws Exception {

    // Each argument must be non-empty, checked before the admin check.
    if (!StringUtilities.isNonEmpty(name)) {
      throw new Exception("Please specify Connector Config name");
    }

    if (!StringUtilities.isNonEmpty(title)) {
      throw new Exception("Please specify Oauth provider");
    }

    UserUtilities.validateAdminMembership();

    try {

      String API_URL = FlowUtilities.buildFlowServiceURL(FlowUtilities.FLOW_SERVICE.FLOW, false);
      URIBuilder builder = new URIBuilder(API_URL + "/oauths");
      // Both values become query parameters, giving for example the Flow URL followed by
      // /oauths?name=cfg&title=Mail.
      builder.setParameter("name", name).setParameter("title", title);
      URI oauthLoadUrl = builder.build();

      String instanceId = LicensingSubsystem.getSubsystemInstance().GetInstanceId();
      JSONObject headers = FlowUtilities.getHeaders(API_URL, instanceId);
      addFlowSecretIfRequired(headers);

      JSONObject response = HttpUtilities.Delete(oauthLoadUrl.toString(), null, null, headers, true, true, null,
          false, null, null, false, null, null, null, Boolean.TRUE);

      JSONObject resStatus = response.getJSONObject("responseStatus");
      int statusCode = resStatus.getInt("statusCode");

      if (statusCode != RESTAPIConstants.StatusCode.STATUS_SUCCESS.httpCode()) {
        String errDesc = resStatus.getString("reasonPhrase");
        // On failure, Flow's error text is read from the result field, not from message as in the
        // other calls.
        String resMessage = FlowUtilities.getErrorMessage(response, "result");
        throw new Exception(errDesc + " " + resMessage);
      }
      _logger.debug("OAuth deleted successfully from Flow");

      return "OAuth deleted successfully.";
    } catch (WorkflowException error) {
      throw new WorkflowException("Failed to delete OAuth from Flow: " + error.getMessage());
    }

  }

  // Collects the OAuth provider ids delegated to the current user, plus providers reached through
  // user auths used by flows, and returns them sorted in a concurrent queue.
  public Queue<String> getDelegatedOAuthProvidersForCurrentUser(boolean validateWithAdminKey) throws Exception {
    String API_URL = FlowUtilities.buildFlowServiceURL(FlowUtilities.FLOW_SERVICE.FLOW, false);

    // Headers are built with a null instance id, unlike the other Flow calls in this class.
    JSONObject headers = FlowUtilities.getHeaders(API_URL, null);
    Set<String> providerIds = new HashSet<>();

    // With admin-key validation, the ui.admin_key secret is sent as validatekey, and the session's
    // __userName attribute is sent as username when it is present and not blank.
    if (validateWithAdminKey) {
      headers.put("validatekey", FlowUtilities.getFlowSecret("ui.admin_key"));
      if (ThreadLocalContext.getSession() != null) {
        final Object user = ThreadLocalContext.getSession().getAttribute("__userName");
        if (null != user && StringUtilities.isNotBlank((String) user)) {
          headers.put("username", (String) user);
        }
      }
    }

    // A non-success status is logged and thrown. Only Flow's message reaches the exception text.
    JSONObject response = HttpUtilities.LoadJSON(API_URL + "/userauth" + "/delegated", null, null,
        headers, true, true, null,
        null, null, null, null, null, null, null, Boolean.TRUE);
    JSONObject resStatus = response.getJSONObject("responseStatus");
    if (resStatus.getInt("statusCode") != RESTAPIConstants.StatusCode.STATUS_SUCCESS.httpCode()) {
      String errDesc = resStatus.getString("reasonPhrase");
      String resMessage = FlowUtilities.getErrorMessage(response, "message");
      _logger.error("Failed to get Delegated UserOAuths : " + errDesc + " " + resMessage);
      throw new Exception("Failed to get Delegated UserOAuths : " + resMessage);
    }

    // Provider ids are the values of the first object in the providers array, whose keys are
    // connector names. An empty array makes getJSONObject(0) throw.
    JSONObject providers = response.getJSONArray("providers").getJSONObject(0);
    for (Iterator<String> connectorNames = providers.keys(); connectorNames.hasNext(); ) {
      providerIds.add(providers.getString(connectorNames.next()));
    }

    // userAuths is optional in the reply, and its absence is mapped to null, which the helper
    // treats as nothing to add.
    JSONArray userAuths;
    try {
      userAuths = response.getJSONArray("userAuths");
    } catch (Exception e) {
      userAuths = null;
    }
    AddProvidersForUserAuths(userAuths, providerIds);

    // The set removes duplicates, and sorting gives callers the ids in natural string order.
    Queue<String> providersQueue = new ConcurrentLinkedQueue<>();
    providerIds.stream().sorted().forEach(providersQueue::add);
    return providersQueue;
  }

  // Adds to providerIds the provider of every user auth that some flow references, stopping early
  // once all user auths are accounted for.
  private void AddProvidersForUserAuths(JSONArray userAuths, Set<String> providerIds) throws Exception {
    if ((userAuths == null) || (userAuths.length() == 0)) {
      return;
    }
    // Flows are listed across things in grant-page mode. getFlows with a blank name performs no
    // per-thing Read check.
    WorkflowCollection allFlows = getFlows(null, true);
    if ((allFlows == null) || (allFlows.size() == 0)) {
      return;
    }
    // For auths u1→p1, u2→p1 and u3→p2, a flow listing u2 adds p1 and drops u1 and u2 from the
    // lookup, leaving u3. A later flow listing u3 adds p2, empties the map and returns.
    Map<String, String> userAuthIdToProviderId = new HashMap<>();
    Map<String, Set<String>> providerIdToUserAuths = new HashMap<>();
    for (int iUserAuth = 0; iUserAuth < userAuths.length(); iUserAuth += 1) {
      JSONObject userAuth = userAuths.getJSONObject(iUserAuth);
      String userAuthUid = userAuth.getString("uid");
      String providerUid = userAuth.getString("oauthUid");
      userAuthIdToProviderId.put(userAuthUid, providerUid);
      final Set<String> userAuthsForProvider = providerIdToUserAuths.computeIfAbsent(providerUid, k -> new HashSet<>());
      userAuthsForProvider.add(userAuthUid);
    }
    for (Workflow flow : allFlows) {
      ArrayList<String> flowConnAuthUids = new ArrayList<>();
      ValueCollection infoTableRow = flow.getInfoTableRow();
      // Each connection-auth field holds a JSON array string of auth uids, and the uids from all
      // of these fields are pooled for the flow.
      for (String fieldName : WorkflowCollection.CONNECTIONS_AUTHS_FIELD_NAMES) {
        String fieldValue = infoTableRow.getStringValue(fieldName);
        _logger.debug("Flow " + flow.getName() + "." + fieldName + ": " + fieldValue);
        JSONArray fieldValueJsonArr = new JSONArray(fieldValue);
        for (int iFlowAuth = 0; iFlowAuth < fieldValueJsonArr.length(); iFlowAuth += 1) {
          flowConnAuthUids.add(fieldValueJsonArr.getString(iFlowAuth));
        }
      }
      // Once a provider is added, all of its auths leave the lookup, so later references to the
      // same provider cost nothing.
      for (String flowAuthId : flowConnAuthUids) {
        String providerUid = userAuthIdToProviderId.get(flowAuthId);
        if (providerUid != null) {
          providerIds.add(providerUid);
          Set<String> userAuthsForProvider = providerIdToUserAuths.remove(providerUid);
          if (userAuthsForProvider != null) {
            for (String userAuthUid : userAuthsForProvider) {
              userAuthIdToProviderId.remove(userAuthUid);
            }
          }
        }
        // The inner break and the outer return end the scan as soon as no unmatched user auth
        // remains.
        if (userAuthIdToProviderId.isEmpty()) {
          break;
        }
      }
      if (userAuthIdToProviderId.isEmpty()) {
        return;
      }
    }
  }

  // A blank name lists flows across things with no authorization check here. A named thing that is
  // missing returns null, and a found one requires design-time Read.
  private WorkflowCollection getFlows(String thingName, boolean isGetFlowsForGrantPage) throws Exception {
    WorkflowCollection workFlows;
    if (StringUtils.isBlank(thingName)) {
      workFlows = WorkflowCollection.getWorkflows(null, isGetFlowsForGrantPage);
    } else {

      Thing flowThing = ThingUtilities.findThing(thingName);
      if (flowThing == null) {
        return null;
      }

      flowThing.checkDesignTimeAuthorization(PermissionTypes.Read, ThreadLocalContext.getSecurityContext());
      workFlows = WorkflowCollection.getWorkflows(flowThing, isGetFlowsForGrantPage);
    }
    return workFlows;
  }

  // Persists a new instance event on the thing, using WorkflowTriggerData as its shape, and adds
  // it to the thing's in-memory event map.
  private void createEventDef(Thing flowThing, String eventName) throws Exception {
    // Holds the thing's monitor, which the trigger services also hold when updating last-modified,
    // so event creation does not interleave with them.
    synchronized (flowThing) {
      // get the DAO
      @SuppressWarnings("unchecked")
      IRootEntityModelProvider<Thing> modelProvider = (IRootEntityModelProvider<Thing>) PlatformSubsystem
          .getModelProvider()
          .getRootEntityModelProvider(RelationshipTypes.BrilabexRelationshipTypes.Thing);

      if (StringUtils.isBlank(eventName)) {
        throw new InvalidRequestException("Must specify a event Name", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
      }

      // The event has an empty description. Its data shape is named, not embedded, which is why
      // ensureTriggerDataShape runs first.
      EventDefinition eventDefinition = new EventDefinition(eventName, "");
      eventDefinition.setDataShapeName("WorkflowTriggerData");
      BaseIdToken<?> idToken = flowThing.getReferenceKey();

      // The event is stored as a characteristic under the thing's reference key, and the stored
      // object replaces the local one before it is cached.
      ICharacteristicDao<EventDefinition> eventDefCharacteristicDao = modelProvider.createCharacteristic(idToken,
          RelationshipTypes.BrilabexRelationshipTypes.EventDefinition);
      eventDefinition = eventDefCharacteristicDao.create(eventDefinition);

      // Storage happens first and the in-memory map second, so the map holds only an event that
      // was persisted.
      flowThing.getInstanceShape().getEventDefinitions().put(eventDefinition.getName(), eventDefinition);
    }
  }

	// Decodes the Base64 id and returns the second colon-separated part; a decoded "a:Pump1:b"
	// yields Pump1. An id without a colon makes the index throw ArrayIndexOutOfBoundsException.
	private static String getThingNameFromFlowId (String flowId) {
		flowId = new String(Base64.decodeBase64(flowId));
		String[] flowIdStr = flowId.split(":");
		return flowIdStr[1];
	}

	// Things, ThingTemplates and ThingShapes map to Thing, ThingTemplate and ThingShape. Any other
	// enum name is logged and refused with 406, and a non-enum string makes valueOf throw
	// IllegalArgumentException first.
	private RelationshipTypes.BrilabexRelationshipTypes validateTriggerSourceType(String sourceType) throws Exception {
		RelationshipTypes.BrilabexRelationshipTypes collectionType = RelationshipTypes.BrilabexRelationshipTypes.valueOf(sourceType);

		if (collectionType.name().equals(RelationshipTypes.BrilabexRelationshipTypes.Things.name())) {
			return RelationshipTypes.BrilabexRelationshipTypes.Thing;
		}
		if (collectionType.name().equals(RelationshipTypes.BrilabexRelationshipTypes.ThingTemplates.name())) {
			return RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate;
		}
		if (collectionType.name().equals(RelationshipTypes.BrilabexRelationshipTypes.ThingShapes.name())) {
			return RelationshipTypes.BrilabexRelationshipTypes.ThingShape;
		}
		_logger.error("Invalid sourceCollectionType. Please specify Things, ThingTemplates, or ThingShapes.");
		throw new InvalidRequestException("Invalid sourceCollectionType. Please specify Things, ThingTemplates, or ThingShapes.",
				RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
	}

	// Accepts only Things, mapping it to Thing. Other enum names are refused with 406, and
	// non-enum strings fail in valueOf.
	private RelationshipTypes.BrilabexRelationshipTypes validateTriggerTargetType(String targetType) throws Exception {
		RelationshipTypes.BrilabexRelationshipTypes collectionType = RelationshipTypes.BrilabexRelationshipTypes.valueOf(targetType);

		if (collectionType.name().equals(RelationshipTypes.BrilabexRelationshipTypes.Things.name())) {
			return RelationshipTypes.BrilabexRelationshipTypes.Thing;
		}
		_logger.error("Invalid sourceCollectionType. Please specify Things.");
		throw new InvalidRequestException("Invalid sourceCollectionType. Please specify Things.",
				RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
	}

	// Resolves the source by type name and entity name, then checks the event and, where it
	// applies, the property. The entity is returned.
	private RootEntity validateTriggerSources(String sourceName, RelationshipTypes.BrilabexRelationshipTypes type, String eventName, String sourceProperty) throws Exception {

		RootEntity rootEntity = BrilaBexEntityManager.getInstance().getEntityByEntityType(type.name(), sourceName);

		if (rootEntity == null) {
			_logger.error("Unable to find the given Entity. Please check the eventName and sourceCollectionType.");
			throw new InvalidRequestException("Unable to find the given Entity. Please check the sourceName and sourceCollectionType.",
					RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}

		validateTriggerEventName(eventName, rootEntity);

		// The property is checked only when one is given and the event is Alert, AlertAck,
		// AlertReset or DataChange; for other events a given property is not checked here.
		if (StringUtils.isNotBlank(sourceProperty) && (eventName.equals("Alert") ||
				eventName.equals("AlertAck") || eventName.equals("AlertReset") ||
				eventName.equals("DataChange"))) {

			validateTriggerSourceProperty(sourceProperty, rootEntity);
		}
		return rootEntity;
	}

	// The event must be defined in the entity's instance metadata; otherwise the call is refused
	// with 406.
	private void validateTriggerEventName(String eventName, RootEntity rootEntity) throws Exception {
		if (rootEntity.getInstanceMetadata().getEventDefinition(eventName) == null) {
			_logger.error("The given event was not found on the entity. Please check the eventName and sourceCollectionType.");
			throw new InvalidRequestException("The given event was not found on the entity. Please check the eventName and sourceCollectionType.",
					RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}
	}

	// The property must be defined in the entity's instance metadata; otherwise the call is
	// refused with 406.
	private void validateTriggerSourceProperty(String sourceProperty, RootEntity rootEntity) throws Exception {
		if (rootEntity.getInstanceMetadata().getPropertyDefinition(sourceProperty) == null) {
			_logger.error("The given source property was not found on the entity. Please check the sourceProperty and sourceName.");
			throw new InvalidRequestException("The given source property was not found on the entity. Please check the sourceProperty and sourceName.",
					RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}
	}

  // Performs a GET on the refresh URL with exchange headers and the caller's name. A non-success
  // status is thrown with the reason phrase and Flow's message.
  private void refreshMetadata(String connectorName, String refreshMetaDataUrl) throws Exception {

    String instanceId = LicensingSubsystem.getSubsystemInstance().GetInstanceId();
    JSONObject headers = FlowUtilities.getExchangeHeaders(FlowUtilities.buildFlowServiceURL(FlowUtilities.FLOW_SERVICE.FLOW, false), instanceId);
    // The caller's name comes from the thread's security context and is sent as the username
    // header.
    headers.put("username", ThreadLocalContext.getSecurityContext().getName());

    JSONObject response = HttpUtilities.LoadJSON(refreshMetaDataUrl.toString(), null, null, headers, true, true, null, null, null, null,
        null, null, null, null, Boolean.TRUE);
    JSONObject resStatus = response.getJSONObject("responseStatus");
    int statusCode = resStatus.getInt("statusCode");

    if (statusCode != RESTAPIConstants.StatusCode.STATUS_SUCCESS.httpCode()) {
      String errDesc = resStatus.getString("reasonPhrase");
      String resMessage = FlowUtilities.getErrorMessage(response, "message");
      _logger.debug("Failed to refresh metadata : " + errDesc + " " + resMessage);
      throw new Exception("Failed to refresh metadata : " + errDesc + " " + resMessage);
    }
    _logger.info("Successfully refreshed metadata", response);
  }

  // Runs the one-time meta pass: only when the need-marker row exists and the ran-marker row does
  // not. It then fills in meta for flows that lack it and records the ran-marker.
  public void updateOldFlowInfo() throws Exception {
    final ConfigurationTable configTable = getConfigurationTable(MIGRATION_TABLE);

    ValueCollection filterValue = new ValueCollection();
    filterValue.put("Name", new StringPrimitive(NEED_MIGRATION_91x));

    // find returns null when no row matches, as the checks here rely on, so a non-null result
    // means the need-marker is present.
    ValueCollection filteredRows = configTable.find(filterValue);
    if (filteredRows != null) {
      filterValue = new ValueCollection();
      filterValue.put("Name", new StringPrimitive(RAN_MIGRATION_91x));
      filteredRows = configTable.find(filterValue);
      // With no ran-marker yet, the ran row is built now, so its CreatedAt is stamped before the
      // HTTP call below.
      if (filteredRows == null) {
        ValueCollection rowToAdd = new ValueCollection();
        rowToAdd.put("Name", new StringPrimitive(RAN_MIGRATION_91x));
        rowToAdd.put("Value", new StringPrimitive(""));
        rowToAdd.put("CreatedAt", new DatetimePrimitive(new DateTime()));

        // Flows whose data has no meta key are collected as {uid, trigger, activities} for the
        // exchange request.
        JSONArray encryptedFlows = JSONUtilities.createJSONArray();
        boolean oldFlowExists = false;
        WorkflowCollection workFlows = WorkflowCollection.getWorkflows(null, false);
        for (int counter = 0; counter < workFlows.size(); counter++) {
          JSONObject flowData = workFlows.get(counter).getFlowData();
          // Presence of a meta key is what separates flows already handled from older ones.
          if (!flowData.has("meta")) {
            oldFlowExists = true;
            JSONObject customFlowObject = JSONUtilities.createJSON();
            customFlowObject.put("uid", flowData.getString("uid"));
            customFlowObject.put("trigger", flowData.getJSONObject(TRIGGER));
            customFlowObject.put("activities", flowData.getString("activities"));
            encryptedFlows.put(customFlowObject);
          }
        }

        // Both service URLs must be configured. A blank one throws before any request is sent, and
        // no marker row is written.
        if (oldFlowExists) {
          String exchangeURL = FlowUtilities.buildFlowServiceURL(FlowUtilities.FLOW_SERVICE.EXCHANGE, true);
          String flowAPIURL = FlowUtilities.buildFlowServiceURL(FlowUtilities.FLOW_SERVICE.FLOW, true);
          if (StringUtilities.isBlank(exchangeURL) || StringUtilities.isBlank(flowAPIURL)) {
            throw new Exception("Expected FlowUrl and ExchangeUrl to be present in OrchestrationSettings in platform settings");
          }
          String instanceId = LicensingSubsystem.getSubsystemInstance().GetInstanceId();
          JSONObject headers = FlowUtilities.getExchangeHeaders(flowAPIURL, instanceId);
          JSONObject body = JSONUtilities.createJSON();
          body.put("workflows", encryptedFlows);
          URIBuilder builder = new URIBuilder(exchangeURL + "/getMeta");
          URI getMetaURL = builder.build();
          JSONObject response = HttpUtilities.PostJSON(getMetaURL.toString(), body, null, null, headers, true, true, null, null, null, null,
                  null, null, null, null, Boolean.TRUE);
          // The whole pass is recorded only after a success status. Any other status writes
          // nothing, so the pass runs again on the next call.
          if (response.getJSONObject("responseStatus").getInt("statusCode") == RESTAPIConstants.StatusCode.STATUS_SUCCESS.httpCode()) {
            JSONObject updatedMeta = response.getJSONObject("updatedMeta");
            for (int counter = 0; counter < workFlows.size(); counter++) {
              JSONObject flowData = workFlows.get(counter).getFlowData();
              if (!flowData.has("meta")) {
                // Meta is looked up by each flow's uid in updatedMeta, and a missing uid makes
                // getJSONObject throw. Flows updated before that point stay updated, and the
                // ran-marker is not written.
                flowData.put("meta", updatedMeta.getJSONObject(flowData.getString("uid")));
                workFlows.get(counter).update(flowData);
              }
            }
            // The marker row is added and the tables are persisted after all flow updates.
            configTable.addRow(rowToAdd);
            persistConfigurationTables();
          }
        } else { // either flows don't exist or flows already have meta. no need to update meta
          configTable.addRow(rowToAdd);
          persistConfigurationTables();
        }
      }
    }
  }

  // Adds the need-marker row when the table has none, persists the tables, and returns true. A
  // missing table raises an exception.
  public boolean UpdateConfigTable(String configTableName) throws Exception {
    try {
      final ConfigurationTable configTable = getConfigurationTable(configTableName);
      if (configTable == null) {
        throw new Exception ("MigrationInformation configuration table is not initialized");
      }
      ValueCollection filterValue = new ValueCollection();
      filterValue.put("Name", new StringPrimitive(NEED_MIGRATION_91x));
      ValueCollection filteredRows = configTable.find(filterValue);
      // A null or empty match means the marker is absent. An existing marker is left untouched, so
      // repeated calls add no duplicate rows.
      if (filteredRows == null || filteredRows.size() == 0) {
        ValueCollection values = new ValueCollection();
        values.put("Name", new StringPrimitive(NEED_MIGRATION_91x));
        values.put("Value", new StringPrimitive(""));
        values.put("CreatedAt", new DatetimePrimitive(new DateTime()));
        configTable.addRow(values);
        persistConfigurationTables();
      }
      return true;
    } catch (Exception e) {
      throw e;
    }
  }

  // In clustered mode, adds the ui.admin_key secret as the validatekey header. Otherwise the
  // headers are left as they are.
  private void addFlowSecretIfRequired(JSONObject headers) throws Exception {
    try {
      if (PlatformSettings.getInstance().isClusteredModeEnabled()) {
        headers.put("validatekey", FlowUtilities.getFlowSecret("ui.admin_key"));
      }
    } catch (Exception e) {
      throw e;
    }
  }
}
