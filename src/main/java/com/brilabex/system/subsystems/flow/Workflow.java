/*
 * Manages a flow that is stored as a service on a thing, a thing template or a thing shape. Each
 * flow has a service definition holding its inputs, output and aspects, and a service
 * implementation whose "Workflow" configuration table holds the flow JSON. It may also have a
 * subscription that binds an owner event to the flow through a local service binding. An instance
 * is built either from an owner plus an event, for creation, or from a flow id, which is URL-safe
 * Base64 of "type:owner:name"; decoding the id finds the owner and loads the stored definition,
 * the implementation and any existing subscription. Create, update and delete lock on the owner
 * and write through characteristic DAOs first. They then copy the change into the owner's
 * in-memory instance shape, record a configuration change and rebuild the shape's handlers.
 */
package com.brilabex.system.subsystems.flow;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.exceptions.ModelAccessException;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.interfaces.IEventMetadataProvider;
import com.brilabex.entities.interfaces.IServiceMetadataProvider;
import com.brilabex.entities.interfaces.IShapeProvider;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.entities.utils.ThingShapeUtilities;
import com.brilabex.handlers.LocalServiceBindingHandler;
import com.brilabex.implementation.ServiceImplementation;
import com.brilabex.implementation.ThingShapeImplementation;
import com.brilabex.logging.ConfigurationChange;
import com.brilabex.logging.ConfigurationChangeAction;
import com.brilabex.logging.LogUtilities;
import com.brilabex.logging.collections.ConfigurationChangeCollection;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.notifications.SubscriberReference;
import com.brilabex.persistence.common.BaseIdToken;
import com.brilabex.persistence.common.dao.characteristics.ICharacteristicDao;
import com.brilabex.persistence.provider.IRootEntityModelProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.store.IStoreCache;
import com.brilabex.store.subscription.ISubscriptionStore;
import com.brilabex.store.subscription.ISubscriptionStoreCache;
import com.brilabex.subscriptions.Subscription;
import com.brilabex.subscriptions.SubscriptionBuilder;
import com.brilabex.subscriptions.collections.SubscriptionCollection;
import com.brilabex.system.ContextType;
import com.brilabex.system.subsystems.licensing.LicensingSubsystem;
import com.brilabex.things.Thing;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.thingshape.ThingShapeInstance;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.collections.ConfigurationTableCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.JSONPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 *
 * The class represents the basic Flow Object that is instantiated and used internally
 * for every workflow created.
 *
 */
@SuppressWarnings("unchecked")
public class Workflow {

	private static final Logger LOG = LogUtilities.getInstance().getApplicationLogger(Workflow.class);

	/**
	 * Column names under which getInfoTableRow exposes the flow's connection and auth resources.
	 */
	public static final String AUTHS = "Auths";
	public static final String CONNECTIONS = "Connections";
	public static final String FLOW_NAME = "flowName";
	/**
	 * Keys read inside the flow JSON's "resources" object when building an info table row.
	 */
	private static final String RESOURCE_AUTH = "auth";
	private static final String RESOURCE_CONNECTION = "connection";
	private static final String RESOURCES = "resources";

	/*
	 * the underlying service implementation configuration
	 */
	private ServiceImplementation serviceImplementation;
	/*
	 * the underlying service definition
	 */
	private ServiceDefinition serviceDefinition;
	/*
	 * the underlying subscription for the event trigger
	 */
	private Subscription subscription;

	/*
	 * the Characteristic DAO used to store the workflow service definition
	 */
	private ICharacteristicDao<ServiceDefinition> serviceDefCharacteristicDao;
	/*
	 * the Characteristic DAO used to store the workflow service implementation
	 */
	private ICharacteristicDao<ServiceImplementation> serviceImplCharacteristicDao;
	/*
	 * the model provider used to interact with the entity instance.
	 */
	private IRootEntityModelProvider<?> modelProvider;

	/*
	 * the root entity instance
	 */
	private RootEntity flowOwner;

	/*
	 * the belonging flow event name
	 */
	private String eventName;

	/**
	 * Initialize a new workflow object with the target instance
	 * and the flow event name.
	 *
	 * @param owner
	 * @param event
	 * @throws Exception
	 */
	protected Workflow(RootEntity owner, String event) throws Exception {
		// This constructor sets only the owner, the model provider and the event; the definition,
		// the implementation and both DAOs are filled in afterwards by createNewFlow through the
		// create and save helpers.
		RelationshipTypes.BrilabexRelationshipTypes type = owner.getEntityType();
		if (type.equals(RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate)) {
			this.flowOwner = (ThingTemplate) owner;
		}
		else if (type.equals(RelationshipTypes.BrilabexRelationshipTypes.ThingShape)) {
			this.flowOwner = (ThingShape) owner;
		}
		else if (type.equals(RelationshipTypes.BrilabexRelationshipTypes.Thing)) {
			this.flowOwner = (Thing) owner;
		}
		// The model provider is kept for DAO lookups, last-modified stamps and configuration
		// change records in every later operation.
		this.modelProvider = flowOwner.getEntityModelProvider();
		this.eventName = event;
	}

	/**
	 * Create a new workflow object with the flow event name, and flow id.
	 *
	 * @param event the event name
	 * @param flowId the flow id
	 * @throws Exception
	 */
	protected Workflow(String event, String flowId) throws Exception {
		// Decoding yields entityType, entityName and flowName; for example, an id built from
		// Thing, Pump and Start resolves the Thing named Pump and the flow Start. A malformed id
		// raises a bad-request InvalidRequestException, and an unknown type name makes valueOf
		// throw IllegalArgumentException.
		ValueCollection decodedFlowIdResult = getDecodedFlowId(flowId);
		this.flowOwner = EntityUtilities.findEntity(decodedFlowIdResult.getStringValue("entityName"), RelationshipTypes.BrilabexRelationshipTypes.valueOf(decodedFlowIdResult.getStringValue("entityType")));

		// An id that decodes correctly but names no existing entity is also reported as a bad
		// request.
		if (this.flowOwner == null) {
			throw new InvalidRequestException("FlowId is not valid", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}

		this.modelProvider = flowOwner.getEntityModelProvider();
		// Throws an internal-error InvalidRequestException when the owner has no reference key.
		BaseIdToken<?> idToken = getThingReference(this.flowOwner);

		String flowName = (String) decodedFlowIdResult.getValue("flowName");

		// The implementation DAO is looked up before the implementation is loaded, so that update
		// and delete can later write through it.
		this.serviceImplCharacteristicDao = modelProvider.getCharacteristic(RelationshipTypes.BrilabexRelationshipTypes.ServiceImplementation, idToken, flowName);
		//flows owned by the "Workflows" entity are read from the DAO, others from the owner's extended shape
		if("Workflows".equals(this.flowOwner.getName())){
			this.serviceImplementation = serviceImplCharacteristicDao.get();
		} else {
			// For owners other than "Workflows", the implementation is looked up by flow name in
			// the extended shape (templates and things) or the effective shape (shapes).
			this.serviceImplementation = getRootEntityExtendedShape(this.flowOwner).getServiceImplementation(flowName);
		}
		// A flow name that resolves to no implementation is reported with an internal-error
		// status, not a bad-request status.
		if (this.serviceImplementation == null) {
			throw new InvalidRequestException("Workflow with name " + flowName + " does not exist",
					RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
		}

		LOG.debug("Successfully retrieved service Implemenatation", this.serviceImplementation.getName());
		// The definition is resolved by the implementation's name through the owner's effective
		// service metadata, and its DAO is keyed by that definition's name.
		this.serviceDefinition = getRootEntityEffectiveServiceDefinition(this.flowOwner, this.serviceImplementation.getName());
		this.serviceDefCharacteristicDao = modelProvider.getCharacteristic(RelationshipTypes.BrilabexRelationshipTypes.ServiceDefinition, idToken, this.serviceDefinition.getName());
		this.eventName = event;
		// When the event is blank, no lookup happens and the subscription stays null.
		this.subscription = getExistingSubscription();
	}

	/**
	 * Templates and things return their extended shape and shapes return their effective shape;
	 * any other entity type returns null.
	 */
	private ThingShapeImplementation getRootEntityExtendedShape(RootEntity owner) throws Exception {
		ThingShapeImplementation thingShapeImplementation = null;
		RelationshipTypes.BrilabexRelationshipTypes type = owner.getEntityType();
		if (type.equals(RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate)) {
			ThingTemplate entity = (ThingTemplate) owner;
			thingShapeImplementation = entity.getExtendedShape();
		}
		else if (type.equals(RelationshipTypes.BrilabexRelationshipTypes.ThingShape)) {
			ThingShape entity = (ThingShape) owner;
			thingShapeImplementation = entity.getEffectiveShape();
		}
		else if (type.equals(RelationshipTypes.BrilabexRelationshipTypes.Thing)) {
			Thing entity = (Thing) owner;
			thingShapeImplementation = entity.getExtendedShape();
		}
		return thingShapeImplementation;
	}

	/**
	 * The owner must implement IShapeProvider, or the cast throws ClassCastException.
	 */
	private static ThingShapeInstance getRootEntityInstanceShape(RootEntity owner) {
		IShapeProvider shapeProvider = (IShapeProvider) owner;
		return shapeProvider.getInstanceShape();
	}

	/**
	 * Templates and shapes read subscriptions from their instance shape, and things read them from
	 * getInstanceSubscriptions; other entity types return null.
	 */
	private static SubscriptionCollection getRootEntityInstanceSubscriptions(RootEntity owner){
		SubscriptionCollection subscriptionCollection = null;
		RelationshipTypes.BrilabexRelationshipTypes type = owner.getEntityType();
		if (type.equals(RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate)) {
			ThingTemplate entity = (ThingTemplate) owner;
			subscriptionCollection = entity.getInstanceShape().getSubscriptions();
		}
		else if (type.equals(RelationshipTypes.BrilabexRelationshipTypes.ThingShape)) {
			ThingShape entity = (ThingShape) owner;
			subscriptionCollection = entity.getInstanceShape().getSubscriptions();
		}
		else if (type.equals(RelationshipTypes.BrilabexRelationshipTypes.Thing)) {
			Thing entity = (Thing) owner;
			subscriptionCollection = entity.getInstanceSubscriptions();
		}
		return subscriptionCollection;
	}

	/**
	 * Returns the owner's effective definition of the event, or whatever the provider gives for an
	 * unknown name; deleteSubscriptionForTrigger treats null as a missing event.
	 */
	private EventDefinition getRootInstanceEventDefinition(RootEntity owner, String eventName){
		IEventMetadataProvider eventMetadataProvider = (IEventMetadataProvider) owner;
		return eventMetadataProvider.getEffectiveEventDefinition(eventName);
	}

	/**
	 * Resolves the definition by name through the owner's service metadata, which requires the
	 * owner to implement IServiceMetadataProvider.
	 */
	private ServiceDefinition getRootEntityEffectiveServiceDefinition(RootEntity owner, String serviceImplName) {
		IServiceMetadataProvider serviceMetadataProvider = (IServiceMetadataProvider) owner;
		return serviceMetadataProvider.getEffectiveServiceDefinition(serviceImplName);
	}

	/**
	 * Returns a workflow for the given flow id
	 *
	 * @param flowId the flow id
	 * @return the workflow with the given flow id and no event
	 * @throws Exception
	 */
	public static Workflow getWorkflow(String flowId) throws Exception {
		// The cast picks the (String, String) constructor, because a bare null would match both
		// constructors and fail to compile.
		return new Workflow((String) null, flowId);
	}

	/**
	 * Returns a workflow for the given flow id
	 *
	 * @param event the event name
	 * @param flowId the flow id
	 * @return the workflow with the given event name and flow id
	 * @throws Exception
	 */
	public static Workflow getWorkflow(String event, String flowId) throws Exception {
		return new Workflow(event, flowId);
	}

	/**
	 * Creates a new flow through the flow editor
	 *
	 * @param thingInstance the target entity instance
	 * @param event the event name
	 * @param flow the flow definition
	 * @return a workflow initialized with the target entity and event
	 * @throws Exception
	 */
	public static Workflow createNewFlow(Thing thingInstance, String event, JSONObject flow) throws Exception {
		// The workflow starts with only the owner and event set; the definition, implementation
		// and DAOs are built and saved inside the synchronized block.
		Workflow workFlow = new Workflow(thingInstance, event);
		SubscriptionBuilder subscriptionBuilder = null;
		synchronized (thingInstance){
			// The order matters: the definition must exist before the implementation, which takes
			// its name, and both must exist before subscribe, which reads the definition name and
			// takes the trigger id from the implementation's flow data.
			workFlow.createServiceDefinition(thingInstance, flow);
			workFlow.createServiceImplementation(thingInstance, flow);

			// For a blank event no subscription builder is created, and the later save and
			// in-memory steps for the subscription are skipped.
			if (!StringUtils.isBlank(event)) {
				subscriptionBuilder = workFlow.subscribe();
			}

			// Each save replaces the in-memory definition and implementation with the objects
			// returned by the DAO, so the shape entries below hold the persisted objects.
			workFlow.saveServiceDefinition(thingInstance);
			workFlow.saveServiceImplementation(thingInstance);
			if (subscriptionBuilder != null) {
				subscriptionBuilder.save();
			}

			// Changes to the live instance shape happen only after every DAO write has succeeded;
			// an exception during saving leaves the in-memory shape unchanged.
			thingInstance.getInstanceShape().getServiceImplementations().put(workFlow.serviceImplementation.getName(), workFlow.serviceImplementation);
			thingInstance.getInstanceShape().getServiceDefinitions().put(workFlow.serviceDefinition.getName(), workFlow.serviceDefinition);

			if (subscriptionBuilder != null) {
				subscriptionBuilder.updateInMemoryEntity();
			}

			// Handlers are rebuilt last, on a fresh copy of the instance shape, so the new service
			// and subscription are bound.
			workFlow.updateEntityLastModified(thingInstance, String.format(
					"Workflow '%s' Created from Flow Editor", workFlow.serviceDefinition.getName()));
			resetInstanceHandlers(thingInstance);
		}
		return workFlow;
	}

	public void updateEntityLastModified(RootEntity entity, String reason) throws ModelAccessException {
		// The change's own timestamp is used for both the stored and the in-memory last-modified
		// date, so the two agree.
		ConfigurationChange change = new ConfigurationChange(entity, reason);
		change.setConfigurationChangeAction(ConfigurationChangeAction.MODIFY);
		this.modelProvider.setLastModified(entity.getID(), change.getTimestamp());
		entity.setLastModifiedDate(change.getTimestamp());


		// A failure to append the change record is only logged; the last-modified updates above
		// have already been made and are not rolled back.
		try
		{
			ConfigurationChangeCollection configChangeCollection = this.modelProvider.getConfigurationChanges(entity.getID());

			configChangeCollection.add(change);
			this.modelProvider.setConfigurationChanges(entity.getID(), configChangeCollection);
		}
		catch(Exception e)
		{
			LOG.error("Unable to save the change record on " + entity.getEntityTypeAsString() + " [" + entity.getName() + "] with reason '" + reason + "'", e);
		}
	}

	/**
	 * Updates the flow object
	 *
	 * @param flow the flow definition
	 * @throws Exception
	 */
	public void update(JSONObject flow) throws Exception {
		// optString returns an empty string for a missing key, so a flow without a name fails the
		// rename check below unless the current name is also empty.
		String serviceName = flow.optString("name");
		String description = flow.optString("description");
		String category = flow.optString("category");

		String originalName = serviceImplementation.getName();
		if(!originalName.equals(serviceName)){
			throw new InvalidRequestException("Updating workflow name is not allowed", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}

		// The category is checked before any field changes, so a rejected category leaves the
		// definition as it was.
		validateFlowCategory(category);

		if (StringUtils.isNotEmpty(serviceName)) {
			serviceDefinition.setName(serviceName);
			serviceImplementation.setName(serviceName);
		}
		// The description and category are always overwritten, so a flow that omits them clears
		// the previous values.
		serviceDefinition.setDescription(description);
		serviceDefinition.setCategory(category);

		SubscriptionBuilder updatedSubscription = null;
		synchronized (flowOwner){
			// Parameters, result and aspects are rebuilt from the flow's serviceDefinition object,
			// or reset to defaults when that object is absent.
			setServiceDefinition(serviceDefinition,flow);
			// The incoming JSON replaces the flow cell in the first row of the implementation's
			// Workflow table.
			getFlowConfiguration().put("flow", new JSONPrimitive(flow));

			// With an event and no subscription, a new one is built; with an event and an existing
			// subscription, every subscription bound to this flow is removed and a new one is
			// built; with a blank event, existing subscriptions are left as they are.
			if (this.subscription == null && !StringUtils.isBlank(this.eventName)) {
				updatedSubscription = subscribe();
			} else if (this.subscription != null && !StringUtils.isBlank(this.eventName)){
				updatedSubscription = updateSubscriptionEvent();
			}

			// Persistence comes before the in-memory shape update, as in createNewFlow, so a
			// failed write leaves the live shape unchanged.
			serviceDefCharacteristicDao.put(serviceDefinition);
			serviceImplCharacteristicDao.put(serviceImplementation);
			if(updatedSubscription != null){
				updatedSubscription.save();
			}

			getRootEntityInstanceShape(flowOwner).getServiceDefinitions().put(serviceDefinition.getName(), serviceDefinition);
			getRootEntityInstanceShape(flowOwner).getServiceImplementations().put(serviceImplementation.getName(), serviceImplementation);

			if(updatedSubscription != null){
				updatedSubscription.updateInMemoryEntity();
			}

			updateEntityLastModified(flowOwner, String.format(
					"Workflow '%s' Updated from Flow Editor", flow.getString("name")));
			resetInstanceHandlers(flowOwner);
		}
	}

	/**
	 *
	 * Creates a new subscription builder with properties set to bind to this flow's specified event
	 *
	 * @return a new subscription builder with properties set to bind to this flow's specified event
	 * @throws Exception
	 */
	public SubscriptionBuilder subscribe() throws Exception {
		// The subscription is named event__flowName; for example, event DataChange and flow Start
		// give DataChange__Start. Its trigger is the first handler listed under the flow's
		// trigger. The builder is returned unsaved, and callers save it and then update the
		// in-memory entity.
		String subscriptionName = getSubscriptionName();
		ServiceImplementation implementation = createServiceImplementation(subscriptionName);
		String owner = flowOwner.getName();
		SubscriptionBuilder builder =  new SubscriptionBuilder(owner, eventName, subscriptionName)
				.source(owner, flowOwner.getEntityType())
					.implementation(implementation)
					.trigger(getTriggerId());
		return builder;
	}

	/**
	 * Requires serviceDefinition to be set, so this works only after the definition has been
	 * created or loaded.
	 */
	private String getSubscriptionName() {
		return eventName + "__" + serviceDefinition.getName();
	}

	/**
	 * Deletes this flow instance
	 *
	 * @throws Exception
	 */
	public void delete() throws Exception {
		// Removes the DAO records first, then the subscriptions for the current event when one is
		// set, then the shape entries, and finally rebuilds the handlers.
		LOG.trace("beginning deletion of flow {}...", this.getName());
		synchronized (flowOwner){
			this.serviceImplCharacteristicDao.delete();
			this.serviceDefCharacteristicDao.delete();
			// With isUpdate false, only subscriptions bound to this flow on the current event are
			// removed, and the call throws if the owner has no such event.
			if (!StringUtils.isBlank(eventName)) {
				deleteSubscriptionForTrigger(false);
			}
			getRootEntityInstanceShape(flowOwner).getServiceDefinitions().remove(serviceDefinition.getName());
			getRootEntityInstanceShape(flowOwner).getServiceImplementations().remove(serviceImplementation.getName());
			updateEntityLastModified(flowOwner, String.format(
					"Workflow '%s' Deleted from Flow Editor",  this.getName()));
			resetInstanceHandlers(flowOwner);
		}
		LOG.trace("completed deletion of flow...");
	}

	/**
	 * Gets an InfoTable containing the single flow instance
	 *
	 * @return an InfoTable containing the single flow instance
	 * @throws Exception
	 */
	public InfoTable getInfoTable() throws Exception {
		// Wraps this flow in a one-element collection so that the table uses the collection's
		// column layout.
		WorkflowCollection workflows = new WorkflowCollection();
		workflows.add(this);
		return workflows.getInfoTable();
	}

	/**
	 * Gets a ValueCollection containing the properties for this flow instance
	 *
	 * @return a ValueCollection containing the properties for this flow instance
	 * @throws Exception
	 */
	protected ValueCollection getInfoTableRow() throws Exception {
		// getFlowData supplies the derived properties, so uid here is the encoded flow id and the
		// flow column includes name, category and the permissions.
		JSONObject flow = getFlowData();
		String flowUID = flow.getString("uid");
		ValueCollection row = new ValueCollection();
		row.put("name", new StringPrimitive(this.serviceDefinition.getName()));
		row.put("description", new StringPrimitive(this.serviceDefinition.getDescription()));
		row.put("category", new StringPrimitive(this.serviceDefinition.getCategory()));
		row.put("lastModifiedDate", new DatetimePrimitive(this.serviceImplementation.getLastModifiedDate()));
		row.put("uid", new StringPrimitive(flowUID));
		row.put("flow", new JSONPrimitive(flow));

		// The connection and auth resources are copied out as text through toString, so an object
		// or array value becomes its JSON string.
		if(flow.has(RESOURCES)){
			JSONObject resources = flow.getJSONObject(RESOURCES);
			if(resources.has(RESOURCE_CONNECTION)){
				String connections = resources.get(RESOURCE_CONNECTION).toString();
				row.put(CONNECTIONS, new StringPrimitive(connections));
			}
			if(resources.has(RESOURCE_AUTH)){
				String auths = resources.get(RESOURCE_AUTH).toString();
				row.put(AUTHS, new StringPrimitive(auths));
			}
		}

		return row;
	}


	/**
	 * Assumes the implementation has a Workflow configuration table, as
	 * createServiceImplementation(RootEntity, JSONObject) builds it, and returns that table's
	 * first row.
	 */
	private ValueCollection getFlowConfiguration(){
		ConfigurationTable configurationTable = this.serviceImplementation.getConfigurationData().get("Workflow");
		return configurationTable.getFirstRow();
	}

	/**
	 * Replaces the instance shape with a new ThingShapeInstance built from the current one and
	 * initializes its handlers against the entity, so changed services and subscriptions take
	 * effect. The entity must implement both IShapeProvider and IServiceMetadataProvider.
	 */
	private static void resetInstanceHandlers(RootEntity flowThing) throws Exception {
		IShapeProvider provider = ((IShapeProvider)flowThing);
		provider.setInstanceShape(new ThingShapeInstance(provider.getInstanceShape()));
		provider.getInstanceShape().initializeHandlers(((IServiceMetadataProvider)flowThing), null, null, null,
				new EntityReference(flowThing));
	}

	private void createServiceDefinition(RootEntity flowOwner, JSONObject flow) throws Exception {
		// getString throws JSONException when "name" is absent, so the empty check below only
		// catches a name that is present but empty.
		String serviceName = flow.getString("name");
		if(StringUtilities.isNullOrEmpty(serviceName)){
			throw new InvalidRequestException("Must Specify A Service Name", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}

		validateFlowCategory(flow.optString("category"));

		String description = "";
		// A missing or empty description defaults to an empty string.
		if (flow.has("description") && !StringUtilities.isNullOrEmpty(flow.getString("description"))) {
			description = flow.getString("description");
		}

		ServiceDefinition serviceDefinition = new ServiceDefinition(serviceName, description);
		// The new name is validated against the owner's current instance shape together with a
		// temporary shape that holds only the new definition.
		validateFlowName(flowOwner, serviceDefinition);
		String category = flow.optString("category");
		// An empty category leaves the definition's default category in place.
		if(!StringUtilities.isNullOrEmpty(category)){
			serviceDefinition.setCategory(category);
		}
		setServiceDefinition(serviceDefinition, flow);
		// The field is assigned only after validation and setup succeed, so a rejected flow leaves
		// the previous value.
		this.serviceDefinition = serviceDefinition;
	}

	private void setServiceDefinition(ServiceDefinition serviceDefinition, JSONObject flow) throws Exception {
		// When a serviceDefinition object is present, each missing part falls back to a default:
		// no parameters, a result named "result" of type NOTHING, and an empty aspect collection.
		// Without that object the same parameter and result defaults apply, but the existing
		// aspects are kept and isAsync is set to true.
		if (flow.has("serviceDefinition")) {
			LOG.debug("processing service definition input and output");
			JSONObject serviceDefinitionJSON = flow.getJSONObject("serviceDefinition");
			SerializationOptions options = new SerializationOptions();
			FieldDefinitionCollection fieldDefinitionCollection = new FieldDefinitionCollection();
			if (serviceDefinitionJSON.has("parameterDefinitions")) {
				LOG.debug("setting input");
				fieldDefinitionCollection = FieldDefinitionCollection.fromJSON(
						serviceDefinitionJSON.getJSONObject("parameterDefinitions"), options);
			}
            serviceDefinition.setParameters(fieldDefinitionCollection);
			FieldDefinition returnField = new FieldDefinition("result", BaseTypes.NOTHING);
			if (serviceDefinitionJSON.has("resultType")) {
				LOG.debug("setting output");
				returnField = FieldDefinition.fromJSON(serviceDefinitionJSON.getJSONObject("resultType"), options);
			}
			serviceDefinition.setResultType(returnField);
			AspectCollection aspects = new AspectCollection();
			if (serviceDefinitionJSON.has("aspects")) {
				LOG.debug("setting aspects");
				aspects = AspectCollection.fromJSON(serviceDefinitionJSON.getJSONObject("aspects"), BaseTypes.STRING, options);
			}
			serviceDefinition.setAspects(aspects);
		} else {
			LOG.debug("No service definition input or output found");
			serviceDefinition.setParameters(new FieldDefinitionCollection());
			serviceDefinition.setResultType(new FieldDefinition("result", BaseTypes.NOTHING));
			serviceDefinition.getAspects().setBooleanAspect("isAsync", true);
		}
	}

	/**
	 * A new characteristic DAO is created for the owner and replaces any earlier one in the field;
	 * the definition returned by create becomes the current definition.
	 */
	private void saveServiceDefinition(RootEntity flowOwner) throws InvalidRequestException, ModelAccessException {
		BaseIdToken<?> idToken = getThingReference(flowOwner);
		serviceDefCharacteristicDao = modelProvider.createCharacteristic(idToken,
				RelationshipTypes.BrilabexRelationshipTypes.ServiceDefinition);
		ServiceDefinition serviceDefResult = this.serviceDefCharacteristicDao.create(serviceDefinition);
		serviceDefinition = serviceDefResult;
	}

	private void validateFlowName(RootEntity flowOwner, ServiceDefinition serviceDefinition) throws Exception {
		ThingShapeInstance effectiveThingShape = getRootEntityInstanceShape(flowOwner);
		ThingShapeInstance addedFlowThingShape = new ThingShapeInstance();
		addedFlowThingShape.getServiceDefinitions().put(serviceDefinition.getName(), serviceDefinition);
		ThingShapeUtilities.validateNamesInShape(flowOwner.getName(), flowOwner.getEntityType(), Arrays.asList(effectiveThingShape, addedFlowThingShape));
	}

	/**
	 * Empty or null categories pass. When the license model type is non-empty and not "internal",
	 * a category whose lowercase form starts with the reserved prefix raises WorkflowException.
	 * When the license model type is empty or "internal", every category is accepted.
	 */
	public static void validateFlowCategory(String categoryName) throws Exception {
		if(!StringUtilities.isNonEmpty(categoryName)) {
			return;
		}
        LicensingSubsystem licensingSubsystem = LicensingSubsystem.getSubsystemInstance();
        String currentLicenseModelType = licensingSubsystem.GetCurrentLicenseModelType();
		if (StringUtilities.isNonEmpty(currentLicenseModelType) && !currentLicenseModelType.equals("internal") && categoryName.toLowerCase().startsWith("ptc")) {
			throw new WorkflowException("Please choose different category as it is not allowed to use OOTB categories which start with 'PTC'");
		}
	}

	/**
	 * Builds a one-row Workflow table with a JSON flow column and a sourceName column set to the
	 * owner's name. The passed JSON is changed in place by removing its derived keys, which is why
	 * createNewFlow builds the definition from the same object before this runs.
	 */
	private ConfigurationTable getConfigurationTableFromJson(RootEntity flowOwner, JSONObject flow) throws JSONException {
		ConfigurationTable configTable = new ConfigurationTable();
		configTable.setName("Workflow");
		configTable.addField(new FieldDefinition("flow", BaseTypes.JSON));
		configTable.addField(new FieldDefinition("sourceName", BaseTypes.STRING));
		ValueCollection row = new ValueCollection(configTable.getFieldCount());
		removeDerivedFlowProperties(flow);
		row.put("flow", new JSONPrimitive(flow));
		row.put("sourceName", new StringPrimitive(flowOwner.getName()));
		configTable.addRow(row);
		return configTable;
	}

	/**
	 * Like saveServiceDefinition, this creates a new DAO and adopts the implementation returned by
	 * create.
	 */
	private void saveServiceImplementation(RootEntity flowOwner) throws ModelAccessException, InvalidRequestException {
		BaseIdToken<?> idToken = getThingReference(flowOwner);
		serviceImplCharacteristicDao = modelProvider.createCharacteristic(idToken,
				RelationshipTypes.BrilabexRelationshipTypes.ServiceImplementation);
		this.serviceImplementation = this.serviceImplCharacteristicDao.create(serviceImplementation);
	}

	/**
	 * The implementation takes the name of the definition already built, uses the Workflow
	 * handler, and records the owner as its source, so createServiceDefinition must run first.
	 */
	private ServiceImplementation createServiceImplementation(RootEntity flowOwner, JSONObject flow) throws Exception {
		ServiceImplementation serviceImpl = new ServiceImplementation(this.serviceDefinition.getName(), "");
		serviceImpl.setHandlerName("Workflow");
		serviceImpl.setSourceName(flowOwner.getName());
		serviceImpl.setSourceType(flowOwner.getEntityType());
		ConfigurationTable configurationTable = getConfigurationTableFromJson(flowOwner, flow);
		serviceImpl.getConfigurationData().put("Workflow", configurationTable);
		this.serviceImplementation = serviceImpl;
		return serviceImpl;
	}

	/**
	 * Builds the subscription's handler: a LocalServiceBinding implementation whose Binding table
	 * declares type, name and service columns, with only ServiceName filled, set to this flow's
	 * name. deleteSubscriptionForTrigger and getExistingSubscription match subscriptions to flows
	 * through that value.
	 */
	private ServiceImplementation createServiceImplementation(String name) {
		ServiceImplementation implementation = new ServiceImplementation();
		implementation.setName(name);
		implementation.setHandlerName("LocalServiceBinding");
		implementation.setSourceName(flowOwner.getName());
		implementation.setSourceType(flowOwner.getEntityType());
		ConfigurationTable config = new ConfigurationTable();
		config.setName("Binding");
		config.addField(LocalServiceBindingHandler.TYPE_FIELD);
		config.addField(LocalServiceBindingHandler.NAME_FIELD);
		config.addField(LocalServiceBindingHandler.SERVICE_FIELD);
		ValueCollection row = new ValueCollection();
		row.put(LocalServiceBindingHandler.Configuration.ServiceName.toString(), new StringPrimitive(serviceDefinition.getName()));
		config.addRow(row);
		implementation.getConfigurationData().put("Binding", config);
		return implementation;
	}

	/**
	 * Throws when the owner has no effective definition for the current event. Otherwise it walks
	 * the owner's subscriptions and removes those whose Binding ServiceName equals this flow's
	 * name. Names are collected during the walk and removed from the shape afterwards, so the
	 * collection being iterated is not changed mid-loop.
	 */
	public void deleteSubscriptionForTrigger(boolean isUpdate) throws Exception {
		synchronized (this.flowOwner) {
			EventDefinition event = getRootInstanceEventDefinition(flowOwner,this.eventName);

			if (event == null) {
				throw new Exception("Event "+ this.eventName + " Does Not Exist");
			}

			ArrayList<String> removedSubscriptions = new ArrayList<String>();
			SubscriptionCollection subscriptionCollection = getRootEntityInstanceSubscriptions(flowOwner);
			for (String name : subscriptionCollection.getNames()) {
				Subscription subscription = subscriptionCollection.get(name);
				String currentEventName = subscription.getEventName();
				String serviceName = (String) subscription.getServiceImplementation().getConfigurationData().getValue("Binding", "ServiceName");
				String flowName = getName();

				if (serviceName != null && serviceName.equals(flowName)) {
					// Because && binds tighter than ||, isUpdate true removes every subscription
					// bound to this flow, whatever its event; for example, an old subscription on
					// Timer is removed when the event is now DataChange. With isUpdate false, only
					// subscriptions on the current event are removed.
					if (isUpdate && !this.eventName.equals(currentEventName) || currentEventName.equals(this.eventName)) {

						removedSubscriptions.add(subscription.getName());
						// Each match is deleted from persistence and from the runtime subscription
						// store, with the owner registered as a Thing-type subscriber under the
						// subscription's name.
						ICharacteristicDao<Subscription> subscriptionCharacteristicDao = this.modelProvider.getCharacteristic(RelationshipTypes.BrilabexRelationshipTypes.Subscription, flowOwner.getReferenceKey(), subscription.getName());
						subscriptionCharacteristicDao.delete();

						EntityReference publisher = new EntityReference(subscription.getSource(), subscription.getSourceType());
						SubscriberReference subscriber = new SubscriberReference(flowOwner.getName(), RelationshipTypes.BrilabexRelationshipTypes.Thing, subscription.getName(), false);
						ISubscriptionStore store = IStoreCache.getInstance(ISubscriptionStoreCache.class).getStore();
						store.removeSubscription(publisher, subscriber, subscription.getEventDescriptor(), ContextType.NONE);
					}
				}
			}
			for (String removedSubscription : removedSubscriptions) {
				getRootEntityInstanceShape(flowOwner).getSubscriptions().remove(removedSubscription);
			}
			resetInstanceHandlers(flowOwner);
		}
	}

	/**
	 * Removes every subscription bound to this flow and returns an unsaved builder for the current
	 * event; the caller must save it.
	 */
	public SubscriptionBuilder updateSubscriptionEvent() throws Exception {
		deleteSubscriptionForTrigger(true);
		return subscribe();
	}

	/**
	 * Owners without a reference key are rejected with an internal-error status.
	 */
	private BaseIdToken<?> getThingReference(RootEntity flowOwner) throws InvalidRequestException {
		BaseIdToken<?> idToken = flowOwner.getReferenceKey();
		if (idToken == null) {
			throw new InvalidRequestException("Invalid Thing", RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
		}
		return idToken;
	}

	public String getName() {
		return this.serviceDefinition.getName();
	}

	public ServiceDefinition getServiceDefinition() {
		return this.serviceDefinition;
	}

	/**
	 * Serializes the flow cell from the first row of the Workflow table to a JSONObject, then adds
	 * the derived properties back. The result therefore carries uid, name, description, category,
	 * runTimePermissions and, when applicable, serviceDefinition. Each call repeats the permission
	 * check for the current user.
	 */
	public JSONObject getFlowData() throws Exception {
		ConfigurationTableCollection configTableCollection = this.serviceImplementation.getConfigurationData();
		ConfigurationTable configTable = configTableCollection.getConfigurationTable("Workflow");
		JSONObject flowData = (JSONObject) configTable.getRow(0).toJSON("flow",new SerializationOptions());
		addDerivedFlowProperties(flowData);
		return flowData;
	}

	/**
	 * Expects the flow data to contain trigger.handlers[0] as a string; a missing key or an entry
	 * of the wrong type is rethrown as a generic Exception that wraps the cause.
	 */
	public String getTriggerId() throws Exception {
		try {
			return this.getFlowData().getJSONObject("trigger").getJSONArray("handlers").getString(0);
		} catch (Exception e) {
			throw new Exception("Error Attempting to get the trigger uid from flow data.", e);
		}
	}

	public String getType() {
		return "brilabex";
	}

	public boolean isAsync() {
		return this.serviceDefinition.isAsync();
	}

	/**
	 * A missing is_live key means the flow is disabled.
	 */
	public boolean isEnabled() throws Exception {
		boolean isEnabled = false;
		JSONObject flowData = getFlowData();
		if(flowData.has("is_live")) {
			isEnabled = flowData.getBoolean("is_live");
		}
		return isEnabled;
	}

	/**
	 * Reads settings.url_execution; a missing value, or any error while reading the flow data,
	 * yields false instead of an exception.
	 */
	public boolean hasWebhook(){
		boolean hasWebhook = false;
		try {
			JSONObject settings = this.getFlowData().optJSONObject("settings");
			if(settings != null){
				hasWebhook = settings.optBoolean("url_execution");
			}
		} catch (Exception e) {
			LOG.debug("Error Attempting to get the trigger uid from flow data.", e);
		}
		if(LOG.isDebugEnabled()){
			LOG.debug("Flow has webhook ? " + hasWebhook);
		}
		return hasWebhook;
	}

	/**
	 * Joins the entity type, owner name and implementation name with colons and encodes the UTF-8
	 * bytes as URL-safe Base64 without padding; for example, Thing, Pump and Start are encoded
	 * from Thing:Pump:Start. getDecodedFlowId reverses this.
	 */
	public static String getFlowId(RootEntity serviceProvider, ServiceImplementation serviceImpl) throws Exception {
		String flowId = serviceProvider.getEntityType().toString()
				+ ":" + serviceProvider.getName() + ":" + serviceImpl.getName();
		return new String (Base64.encodeBase64URLSafe(flowId.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
	}

	public RootEntity getFlowOwner() {
		return flowOwner;
	}

	/**
	 * decodeBase64 accepts both the standard and the URL-safe alphabet. Fewer than three
	 * colon-separated parts, or any other failure, becomes a bad-request InvalidRequestException,
	 * and parts beyond the third are ignored.
	 */
	public static ValueCollection getDecodedFlowId(String flowId) throws InvalidRequestException {
		try{
			String decodedFlowId = new String(Base64.decodeBase64(flowId), StandardCharsets.UTF_8);
			String [] flowIdStr = decodedFlowId.split(":");
			if(flowIdStr.length < 3){
				throw new Exception("Invalid flow id string");
			}
			ValueCollection result = new ValueCollection();
			result.put("entityType", new StringPrimitive(flowIdStr[0]));
			result.put("entityName", new StringPrimitive(flowIdStr[1]));
			result.put("flowName", new StringPrimitive(flowIdStr[2]));
			return result;
		} catch (Exception e) {
			throw new InvalidRequestException("FlowId is not valid",
					RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST, e);
		}
	}

	public static String getThingNameFromFlowId(String flowId) throws InvalidRequestException{
		return (String)getDecodedFlowId(flowId).getValue("entityName");
	}

	/**
	 * With a blank event this returns null. Otherwise it first looks up the event__flowName entry,
	 * and failing that takes the first subscription whose Binding ServiceName equals this flow's
	 * name, whatever its event.
	 */
	private Subscription getExistingSubscription() {
		Subscription subscription = null;
		if (!StringUtils.isBlank(eventName)) {
			SubscriptionCollection subscriptions =  getRootEntityInstanceSubscriptions(this.flowOwner);
			subscription = subscriptions.get(getSubscriptionName());
			if (subscription == null) {
				for (Subscription thingSubscription : subscriptions.values()) {
					String serviceName = (String)thingSubscription.getServiceImplementation().getConfigurationData().getValue("Binding", "ServiceName");
					if(getName().equals(serviceName)){
						subscription = thingSubscription;
						break;
					}
				}
			}
		}
		return subscription;
	}

	private void removeDerivedFlowProperties(JSONObject flow){
		// These keys are recomputed from the definition, the owner and the current user by
		// addDerivedFlowProperties, so they are left out of the stored flow JSON.
		String [] derivedProperties = new String[] {"uid", "name", "description", "category", "serviceDefinition", "runTimePermissions", "designTimePermissions"};
		for (String derivedProperty : derivedProperties) {
			if(flow.has(derivedProperty)){
				flow.remove(derivedProperty);
			}
		}
	}

	/**
	 * The serviceDefinition block is added when there are parameters or a result type, and its
	 * aspects are included only when non-empty.
	 */
	private void addDerivedFlowProperties(JSONObject flow) throws Exception{
		String flowUID = this.getFlowId(this.flowOwner, this.serviceImplementation);
		flow.put("uid", flowUID);
		flow.put("name", this.serviceDefinition.getName());
		flow.put("description", this.serviceDefinition.getDescription());
		flow.put("category", this.serviceDefinition.getCategory());
		addFlowUserPermissions(flow);
		if (!this.serviceDefinition.getParameters().isEmpty() || this.serviceDefinition.getResultType() != null) {
			JSONObject serviceDefinitionJSON = new JSONObject();
			SerializationOptions options = new SerializationOptions();
			if (!this.serviceDefinition.getParameters().isEmpty()) {
				serviceDefinitionJSON.put("parameterDefinitions", this.serviceDefinition.getParameters().toJSON(options));
			}
			if (this.serviceDefinition.getResultType() != null) {
				serviceDefinitionJSON.put("resultType", this.serviceDefinition.getResultType().toJSON(options));
			}
			if (!this.serviceDefinition.getAspects().isEmpty()) {
				serviceDefinitionJSON.put("aspects", this.serviceDefinition.getAspects().toJSON(options));
			}
			flow.put("serviceDefinition", serviceDefinitionJSON);
		}
	}

	/**
	 * Only ServiceInvoke is checked: a passing check records true and an InvalidRequestException
	 * records false, while any other exception propagates to the caller.
	 */
	private void addFlowUserPermissions(JSONObject flow) throws Exception {
		SecurityContext currentUser = ThreadLocalContext.getSecurityContext();
		JSONObject runTime = new JSONObject();
		try
		{
			this.flowOwner.checkRunTimeAuthorization(PermissionTypes.ServiceInvoke, this.serviceDefinition.getName(), currentUser, false);
			runTime.put(PermissionTypes.ServiceInvoke.toString(), true);
		}
		catch (InvalidRequestException ex)
		{
			LOG.debug("User does not have ServiceInvoke permission", ex);
			runTime.put(PermissionTypes.ServiceInvoke.toString(), false);
		}

		flow.put("runTimePermissions", runTime);
	}
}
