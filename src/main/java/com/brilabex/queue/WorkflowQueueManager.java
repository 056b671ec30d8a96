package com.brilabex.queue;

import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.exceptions.TriggerInvocationException;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.queue.rabbit.ConsumerRabbitQueue;
import com.brilabex.queue.rabbit.PublisherRabbitQueue;
import com.brilabex.queue.rabbit.RabbitUtilities;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.subsystems.licensing.LicensingSubsystem;
import com.brilabex.things.Thing;
import com.brilabex.things.events.BrilabexEvent;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.JSONPrimitive;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Singleton which reads/writes to queue used for Workflow Orchestration jobs.
 */
public final class WorkflowQueueManager implements IQueueManager<RabbitMQService> {

  /*
   * -- Types ---------------------------------------------------------------------------
   */

  public enum PublisherQueueType implements IQueueType {
    /**
     * Read from the settings on every call, so each publisher built later uses the current
     * setting.
     */
    FLOW_EXECUTION(
        () -> PlatformSettings.getInstance().getOrchestrationSettings().getFlowQueueName()),
    FLOW_IMPORT(() -> "flow-import"),
    FLOW_EXPORT(() -> "flow-export");

    private Supplier<String> nameGenerator;

    PublisherQueueType(Supplier<String> supplier) {
      this.nameGenerator = supplier;
    }

    @Override
    public String getQueueName() {
      return this.nameGenerator.get();
    }
  }

  /**
   * Reply queue names embed this instance's id, so each instance consumes only its own replies.
   */
  public enum ConsumerQueueType implements IQueueType {
    FLOW_EXECUTION_RESPONSE(
        () -> "flow-exec-reply-" + WorkflowQueueManager.getInstance().getInstanceId()),
    FLOW_EXPORT_RESPONSE(
        () -> "flow-export-reply-" + WorkflowQueueManager.getInstance().getInstanceId()),
    FLOW_IMPORT_RESPONSE(
        () -> "flow-import-reply-" + WorkflowQueueManager.getInstance().getInstanceId()),
    /**
     * Prefers the licensing instance id alone; if that throws, the fallback calls the same lookup
     * again through getInstanceId and can fail with IllegalStateException.
     */
    TRIGGER(() -> {
      try {
        return "twx-trigger-" + LicensingSubsystem.getSubsystemInstance().GetInstanceId();
      }
      catch (Exception e) {
        return "twx-trigger-" + WorkflowQueueManager.getInstance().getInstanceId();
      }
    });

    private Supplier<String> nameGenerator;

    ConsumerQueueType(Supplier<String> supplier) {
      this.nameGenerator = supplier;
    }

    @Override
    public String getQueueName() {
      return this.nameGenerator.get();
    }
  }

  /*
   * -- Static Fields --------------------------------------------------------------------
   */

  private static final Logger LOG =
      LogUtilities.getInstance().getApplicationLogger(WorkflowQueueManager.class);

  /**
   * Created eagerly at class load. The constructor is package-private, so same-package code can
   * still create instances.
   */
  private static final WorkflowQueueManager INSTANCE = new WorkflowQueueManager();

  /*
   * -- Fields ---------------------------------------------------------------------------
   */

  private final Map<ConsumerQueueType, ConsumerRabbitQueue> consumerQueues = new HashMap<>();
  private final AtomicBoolean started = new AtomicBoolean(false);

  /*
   * -- Construction & Initialization ----------------------------------------------------
   */

  WorkflowQueueManager() {
    // Prevents external instantiation.
  }

  public static WorkflowQueueManager getInstance() {
    return INSTANCE;
  }

  /*
   * -- Lifecycle Method -----------------------------------------------------------------
   */

  public void start() {
    if (this.getOrchestrationSettings().isEnabled()) {
      // compareAndSet lets only one caller make the stopped-to-started transition, so consumers
      // are declared and the listener attached once per start. While orchestration is disabled,
      // start does nothing and both queue getters keep throwing.
      boolean updated = this.started.compareAndSet(false, true);

      // If we transitioned from stopped to started...
      if (updated) {
        // Order matters: readyTriggerQueue reads the trigger queue from the cache filled here,
        // through getConsumerQueue, which needs started to be true already.
        this.declareOrchestrationConsumers();
        this.readyTriggerQueue();
      }
    }
  }

  public void stop() {
    if (this.getOrchestrationSettings().isEnabled()) {
      boolean updated = this.started.compareAndSet(true, false);

      // If we transitioned from started to stopped...
      if (updated) {
        // The consumer cache is not cleared; the next start replaces every entry.
        RabbitUtilities.getInstance().closeConnections(this.getOrchestrationSettings());
      }
    }
  }

  public boolean isStarted() {
    return this.started.get();
  }

  public Class<RabbitMQService> getServiceType() {
    return RabbitMQService.class;
  }

  /*
   * -- Public Methods -------------------------------------------------------------------
   */

  @Override
  public PublisherRabbitQueue getPublisherQueue(IQueueType type) {
    if (!this.started.get()) {
      throw new IllegalStateException("Workflow queues have not been started.");
    }
    // A new publisher queue is built on each call; nothing is cached.
    return RabbitUtilities.getInstance()
        .buildPublisherQueue(this.getOrchestrationSettings()).name(type.getQueueName()).build();
  }

  @Override
  public ConsumerRabbitQueue getConsumerQueue(IQueueType type) {
    if (!this.started.get()) {
      throw new IllegalStateException("Workflow queues have not been started.");
    }
    // Returns null for any type that is not cached, such as a PublisherQueueType.
    return this.consumerQueues.get(type);
  }

  /**
   * Instantiate and cache the ConsumerQueues for flow orchestration.
   */
  private void declareOrchestrationConsumers() {
    ConsumerRabbitQueue flowExecQueue =
        RabbitUtilities.getInstance()
            .buildConsumerQueue(this.getOrchestrationSettings())
            .name(ConsumerQueueType.FLOW_EXECUTION_RESPONSE.getQueueName()).build();
    ConsumerRabbitQueue flowImportQueue =
        RabbitUtilities.getInstance()
            .buildConsumerQueue(this.getOrchestrationSettings())
            .name(ConsumerQueueType.FLOW_IMPORT_RESPONSE.getQueueName()).build();
    ConsumerRabbitQueue flowExportQueue =
        RabbitUtilities.getInstance()
            .buildConsumerQueue(this.getOrchestrationSettings())
            .name(ConsumerQueueType.FLOW_EXPORT_RESPONSE.getQueueName()).build();
    ConsumerRabbitQueue triggerQueue =
        RabbitUtilities.getInstance()
            .buildConsumerQueue(this.getOrchestrationSettings())
            .name(ConsumerQueueType.TRIGGER.getQueueName()).durable(true).build();

    this.consumerQueues.put(ConsumerQueueType.FLOW_EXECUTION_RESPONSE, flowExecQueue);
    this.consumerQueues.put(ConsumerQueueType.FLOW_IMPORT_RESPONSE, flowImportQueue);
    this.consumerQueues.put(ConsumerQueueType.FLOW_EXPORT_RESPONSE, flowExportQueue);
    this.consumerQueues.put(ConsumerQueueType.TRIGGER, triggerQueue);

    flowExecQueue.declare();
    flowImportQueue.declare();
    flowExportQueue.declare();
    triggerQueue.declare();
  }

  /**
   * Set a listener for the trigger queue.
   */
  private void readyTriggerQueue() {
    // Only TriggerInvocationException is caught and logged here; other runtime exceptions
    // propagate out of this callback.
    this.getConsumerQueue(ConsumerQueueType.TRIGGER).listen((message, err) -> {

      try {
        if (err != null) {
          // An error was produced while receiving
          throw new TriggerInvocationException(err);
        }
        this.processTriggerMessage(message);
      }
      catch (TriggerInvocationException e) {
        LOG.error("Could not invoke trigger: {}", e.getMessage(), e);
        LogUtilities.logExceptionDetails(this.getClass(), e);
      }
    });
  }

  /**
   * Get the orchestration settings associated with this manager.
   */
  private PlatformSettings.OrchestrationSettings getOrchestrationSettings() {
    return PlatformSettings.getInstance().getOrchestrationSettings();
  }

  /**
   * @return the platform id and licensing instance id of this BrilaBex instance, joined by "-".
   */
  public String getInstanceId() {

    try {
      String platformId = PlatformSettings.getInstance().getPlatformId();
      String instanceId = LicensingSubsystem.getSubsystemInstance().GetInstanceId();

      return platformId + "-" + instanceId;
    }
    catch (Exception e) {
      LOG.error("Error attempting to create reply queue name", e);
      LogUtilities.logExceptionDetails(WorkflowQueueManager.class, e);
      throw new IllegalStateException(e);
    }
  }

  /**
   * Invoke the trigger given by the message.
   *
   * <pre>
   *   The trigger message is encoded as follows.
   *   {
   *     "triggerInfo": json data about the trigger being fired,
   *     "eventData": json data to pass as the payload of the BrilabexEvent
   *   }
   * </pre>
   *
   * @param message the message containing the trigger.
   * @throws TriggerInvocationException if the information about the trigger is insufficient
   */
  void processTriggerMessage(String message) throws TriggerInvocationException {

    // Both null and "" are rejected before parsing.
    if (StringUtils.isEmpty(message)) {
      throw new TriggerInvocationException("Message was empty");
    }
    // Malformed JSON, or a non-object "triggerInfo" or "eventData", throws JSONException rather
    // than TriggerInvocationException.
    JSONObject messageJSON = new JSONObject(message);

    if (!messageJSON.has("triggerInfo") || !messageJSON.has("eventData")) {
      throw new TriggerInvocationException("Invalid trigger message: " + message);
    }

    JSONObject triggerJSON = messageJSON.getJSONObject("triggerInfo");

    if (!triggerJSON.has("provider") || !triggerJSON.has("version") || !triggerJSON.has("event")
        || !triggerJSON.has("uid")) {

      throw new TriggerInvocationException("Invalid trigger info: " + triggerJSON);
    }

    String thingEventName = this.getEventName(triggerJSON);
    String triggerUid = triggerJSON.getString("uid");

    // Events go to the "Workflows" thing unless triggerInfo names another.
    String thingName = "Workflows";
    if (triggerJSON.has("thingName")) {
      thingName = triggerJSON.getString("thingName");
    }

    this.dispatchBrilaBexEvent(thingEventName, thingName, triggerUid,
        messageJSON.getJSONObject("eventData"));
  }

  /**
   * Get the name of the event resource.
   *
   * @param triggerJSON the JSON containing the information about the resource.
   * @return the unique name for the given resource
   * @throws TriggerInvocationException if the given triggerJSON does not produce a name.
   */
  String getEventName(JSONObject triggerJSON) throws TriggerInvocationException {

    String provider = triggerJSON.getString("provider");
    String version = triggerJSON.getString("version");
    String event = triggerJSON.getString("event");

    // Throws only when all three parts are empty; if just some are empty, a name is still built
    // with empty segments.
    if (StringUtils.isEmpty(provider) && StringUtils.isEmpty(version) && StringUtils.isEmpty(event)) {
      throw new TriggerInvocationException("Unable to determine event name from data: " + triggerJSON);
    }

    // Drops a trailing "-<version>" so the version appears once: provider "slack-v1", version
    // "v1", event "post" gives "slack_post_v1", the same as provider "slack".
    if (provider.endsWith("-" + version)) {
      provider = provider.substring(0, provider.length() - version.length() - 1);
    }

    return provider + "_" + event + "_" + version;
  }

  /**
   * Build an InfoTable from the WorkflowTriggerData DataShape. Add a single row to the table with
   * the JSONObject payload being the only item in the row.
   *
   * @param eventDefinition The target event definition
   * @param eventDataJSON json payload for the event.
   * @return Payload JSON encoded in an InfoTable.
   */
  InfoTable getTriggerEventData(EventDefinition eventDefinition, JSONObject eventDataJSON)
      throws TriggerInvocationException {

    if (eventDefinition == null) {
      throw new TriggerInvocationException("No event definition found");
    }

    try {

      JSONObject eventDataRow = eventDataJSON;

      DataShapeDefinition dataShapeDefinition = DataShapeManager.getInstance()
          .getDataShapeDefinition("WorkflowTriggerData");
      InfoTable eventData =
          InfoTableInstanceFactory.createInfoTableFromDataShape(dataShapeDefinition);

      ValueCollection row = new ValueCollection();
      // The whole eventData object goes into the "payload" column of a single row; it is not split
      // into columns.
      row.put("payload", new JSONPrimitive(eventDataRow));
      eventData.addRow(row);

      return eventData;
    }
    catch (Exception ex) {
      // The raw payload is logged at debug level before the error is wrapped.
      LOG.debug("Error converting the provided JSON event data: " + eventDataJSON);
      throw new TriggerInvocationException("Error Converting JSON Event Data: " + ex.getMessage(), ex);
    }
  }

  /**
   * Invokes the Trigger represented by the source Thing and event name, passing the JSON payload
   * as the event data.
   *
   * @param thingEventName the name of the thing event to dispatch.
   * @param thingName the name of the thing entity on which to dispatch the event.
   * @param triggerUid unique identifier of the trigger, set as the trigger of the event.
   * @param eventDataJSON json payload for the event.
   * @throws TriggerInvocationException if an exception occurs dispatching the event.
   */
  void dispatchBrilaBexEvent(String thingEventName, String thingName, String triggerUid,
      JSONObject eventDataJSON) throws TriggerInvocationException {

    Thing thing = ThingManager.getInstance().getEntityDirect(thingName);
    if (Objects.isNull(thing)) {
      throw new TriggerInvocationException("No thing entity found: " + thingName);
    }

    EventDefinition eventDef = thing.getEffectiveEventDefinition(thingEventName);
    if (Objects.isNull(eventDef)) {
      throw new TriggerInvocationException(
          "No event '" + thingEventName + "' on thing entity: " + thingName);
    }

    try {
      // build the event data table from the local payload.
      InfoTable eventData = this.getTriggerEventData(eventDef, eventDataJSON);
      BrilabexEvent event = new BrilabexEvent();
      event.setEventName(thingEventName);
      // The trace flag is taken from the thread running the listener.
      event.setTraceActive(ThreadLocalContext.isTraceActive());
      // The event is dispatched under a superuser context.
      event.setSecurityContext(SecurityContext.createSuperUserContext());
      event.setSource(thingName);
      event.setTrigger(triggerUid);
      event.setEventData(eventData);
      thing.dispatchEvent(event);
    }
    catch (Exception e) {
      // Failures from getTriggerEventData are wrapped again here, so the cause chain can hold two
      // TriggerInvocationExceptions.
      String message = String.format("Unable to dispatch Trigger event '%s' for %s", thingEventName, thingName);
      throw new TriggerInvocationException(message, e);
    }
  }
}
