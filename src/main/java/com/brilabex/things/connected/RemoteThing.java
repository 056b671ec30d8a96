/*
 * Represents a thing whose remote properties, services and events live on an edge device reached
 * through a communication endpoint. Connection state is kept in the isConnected property:
 * bindEndpoint and unbindEndpoint set it, and for routed-egress things each isConnected call
 * recomputes it from the endpoint. Remote property reads and writes and remote service calls
 * become API request messages sent over the endpoint, or through a gateway thing for routed
 * egress. Edge-controlled things must take a permit from a shared egress quota before each
 * outbound message. When the thing is disconnected or out of quota, foldable property writes and
 * queueable async service calls go to a per-thing message store, and sendQueuedPropertyWrites and
 * sendQueuedServiceCalls replay them later. initializeThing must run before anything that touches
 * the message store or the quota, because both are created there.
 */
package com.brilabex.things.connected;

import com.google.common.base.Strings;
import com.brilabex.cache.CacheProvider;
import com.brilabex.cache.SharedPermits;
import com.brilabex.cache.values.Tuple4;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.GenericHTTPException;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.common.utils.MetadataUtilities;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.UniqueID;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.communications.common.contexts.APIRequestContext;
import com.brilabex.communications.common.endpoints.CommunicationEndpoint;
import com.brilabex.communications.common.endpoints.IEndpointBindingObserver;
import com.brilabex.communications.common.messaging.APIRequestMessage;
import com.brilabex.communications.common.messaging.ResponseMessage;
import com.brilabex.communications.platform.modules.DispatchingServerCommunicationModule;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.exceptions.CouldNotConnectException;
import com.brilabex.interfaces.IDynamicServiceShape;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinitions;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.notifications.EventNotificationContext;
import com.brilabex.notifications.EventNotificationManager;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.subscriptions.Subscription;
import com.brilabex.system.ContextType;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.subsystems.alerts.AlertManager;
import com.brilabex.system.subsystems.alerts.data.AlertList;
import com.brilabex.system.subsystems.eventprocessing.OrderedEventProcessingSubsystem;
import com.brilabex.system.subsystems.eventprocessing.QueuedEvents;
import com.brilabex.system.subsystems.messagestore.MessageStoreSubsystem;
import com.brilabex.system.subsystems.messagestore.messages.PropertyMessage;
import com.brilabex.system.subsystems.messagestore.messages.ServiceMessage;
import com.brilabex.system.subsystems.messagestore.store.MessageStore;
import com.brilabex.system.subsystems.messagestore.store.MessageStoreFullException;
import com.brilabex.system.subsystems.websockets.AsyncServiceTask;
import com.brilabex.system.subsystems.websockets.WSCommunicationsSubsystem;
import com.brilabex.things.Thing;
import com.brilabex.things.ThingState;
import com.brilabex.things.bindings.PropertyBindingManager;
import com.brilabex.things.bindings.RemoteEventBinding;
import com.brilabex.things.bindings.RemotePropertyBinding;
import com.brilabex.things.bindings.RemoteServiceBinding;
import com.brilabex.things.bindings.collections.RemoteEventBindingCollection;
import com.brilabex.things.bindings.collections.RemotePropertyBindingCollection;
import com.brilabex.things.events.QueuedEvent;
import com.brilabex.things.events.RemoteThingConnectedEventFactory;
import com.brilabex.things.properties.ThingProperty;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.VTQList;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.constants.DataChangeType;
import com.brilabex.types.constants.FoldTypes;
import com.brilabex.types.constants.QualityStatus;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.JSONPrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.VTQ;
import com.brilabex.types.properties.Property;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.cache.Cache;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.json.JSONObject;
import org.slf4j.Logger;

@BrilabexImplementedShapeDefinitions(shapes = { @BrilabexImplementedShapeDefinition(name = "Connectable"),
		@BrilabexImplementedShapeDefinition(name = "Remotable"),
		@BrilabexImplementedShapeDefinition(name = "RemoteMetadataBrowsing") })
@BrilabexExtensionApiClass(since = { 7, 4 }, canExtendOrImplement = true, canInstantiate = true)
public class RemoteThing extends Thing implements IEndpointBindingObserver, IConnectedDevice {
	// Thrown by the queue services (SendQueuedTasks, SendMaxQueuedTasks, GetQueuedTasks) when
	// getMessageStore returns null.
	public static final String STORE_AND_FORWARD_IS_NOT_ENABLED = "Store and forward is not enabled.";
	// Delay in milliseconds before the NotifyPropertyUpdate call dispatched by
	// notifyPropertyUpdate runs.
	private static final int NOTIFICATION_DELAY = 1000;
	// Shape names passed to implementsShape; each one switches on a different behaviour: egress
	// quota, per-call connection checks, or gateway routing.
	private static final String EDGE_CONTROLLED_THING_SHAPE_NAME = EdgeControlled.class.getSimpleName();
	private static final String ROUTED_EGRESS_SHAPE_NAME = RoutedEgress.SHAPE_NAME;
	private static final String EGRESS_GATEWAY_SHAPE_NAME = EgressGateway.SHAPE_NAME;

	static final Logger _logger = LogUtilities.getInstance().getApplicationLogger(RemoteThing.class);

	// Field and service names shared by the metadata service and the annotated service results.
	public static class Constants {
		public static final String ServiceResultName = "result";
		public static final String Service_GetMetadata = "GetMetadata";
	}

	// Set only by createAndSetMessageStoreToRemoteThing, which initializeThing calls; it is null
	// before that, so callers that may run early check it for null first.
	private MessageStore _messageStore;
	// Computed at construction and again in initializeThing and startThing, so a shape change made
	// after the object is built is still picked up.
	private boolean _isEdgeControlled = implementsShape(EDGE_CONTROLLED_THING_SHAPE_NAME);
	// Stays null until initializeThing creates it. setEdgeControlledEgressQuota, the acquire
	// methods and SendMaxQueuedTasks dereference it, so they require initialization first.
	private SharedPermits edgeControlledEgressQuota = null;
	// Connection state copied from the merged thing in mergeConfiguration. startThing and
	// initializeConnectionAlerts compare it with the current state to decide whether alerts need
	// initializing or processing.
	private boolean _initialConnectionState = false;
	// Only setFederatedOrContinue assigns this field, and it only ever sets it to true; nothing in
	// this class resets it to false.
	private boolean isFederated = false;
	// Maps a (this thing, source thing, event, property) key to the edge service that ForwardEvent
	// calls. The cache name comes from the runtime class name, so all instances of one class share
	// the cache; that is why the key starts with this thing's own name.
	private Cache<Tuple4<String, String, String, String>, String> serviceCache = CacheProvider.getInstance().getCache(((Object) this).getClass().getName() + "--serviceCache");

	@Override @BrilabexExtensionApiMethod(since={9,0}, canOverride = true)
	protected void initializeThing(ContextType contextType) throws Exception {
		// The flag is refreshed before the message store and quota are set up, so base
		// initialization sees the current shape.
		_isEdgeControlled = implementsShape(EDGE_CONTROLLED_THING_SHAPE_NAME);
		createAndSetMessageStoreToRemoteThing();
		// Permits are keyed by class and thing id and start at zero. An edge-controlled thing can
		// send nothing until setEdgeControlledEgressQuota grants permits.
		edgeControlledEgressQuota = CacheProvider.getInstance().getSharedPermits(((Object) this).getClass(), getID() + "_edgeControlledEgressQuota", 0);
		// Base initialization runs last, after the message store and quota exist.
		super.initializeThing(contextType);
	}
	
	@Override
	protected void cleanupThing(ContextType contextType) throws Exception {
		try {
			// The finally block lets the quota be disposed even if base cleanup throws. A
			// secondary shutdown skips disposal and leaves the shared permits in place.
			super.cleanupThing(contextType);
		} finally {
			if (!contextType.isSecondaryShutdown() && edgeControlledEgressQuota != null) {	
				edgeControlledEgressQuota.dispose();	
			}
		}
	}

	@Override @BrilabexExtensionApiMethod(since={9,0}, canOverride = true, requiresSuper = true)
	final protected void startThing(ContextType contextType) throws Exception {
		_isEdgeControlled = implementsShape(EDGE_CONTROLLED_THING_SHAPE_NAME);

		//Initializes the CurrentAlertProperty for isConnected Property if it hadn't been initialized when the system was restarted.
		if (isConnected() == _initialConnectionState) {
			// Equal states mean no connection change since the merge. In that case
			// initializeConnectionAlerts will not call processAlerts, so the alert states of
			// isConnected are initialized here instead.
			AlertManager.getInstance().initializeAlertStates(this, this.getInstancePropertyDefinition("isConnected").getName());
		}
		CommunicationEndpoint endpoint = getCommunicationEndpoint();
		// A null endpoint is normal when no device is connected. The thing then starts
		// disconnected, and bindEndpoint runs later when a binding becomes active.
		if (endpoint == null) {
			if (_logger.isDebugEnabled()) {
				_logger.debug(
						"CommunicationEndpoint could not be resolved, most likely because there is nothing connected");
			}
		} else {
			bindEndpoint(endpoint);
		}			

		//Upon start of the Remote Thing, read the remote properties whose start type aspect asks for the edge value.
		RemotePropertyBindingCollection remoteBindings =
				PropertyBindingManager.getInstance().getEffectiveRemotePropertyBindings(this.getEntityReference());
		if (remoteBindings != null) {
			// Bindings whose property has no instance definition are skipped. The startType aspect
			// is compared ignoring case, so "READEDGEVALUE" also triggers a read.
			for (RemotePropertyBinding binding : remoteBindings.values()) {
				PropertyDefinition definition = getInstancePropertyDefinition(binding.getName());
				if (definition != null && "readEdgeValue".equalsIgnoreCase(binding.getAspects().getStringAspect("startType"))) {
					// The read goes through readPropertyValueFromEdge, so a disconnected thing or
					// a failed read only marks the property quality UNKNOWN and does not stop
					// startup.
					readPropertyValueFromEdge(getProperty(definition.getName()));
				}
			}
		}
		// This runs after bindEndpoint so a transition made during startup is seen. For example, a
		// merged state of false with an endpoint now bound makes isConnected true, and
		// processAlerts gets new value true and old value false.
		initializeConnectionAlerts();
	}

	@Override @BrilabexExtensionApiMethod(since={9,0}, canOverride = true)
	final protected void stopThing(ContextType contextType) throws Exception {
		super.stopThing(contextType);		
	}

/**
 * Initializes the AlertProperty for isConnected Property if it hadn't been initialized when the system was restarted.
 */
	private void initializeConnectionAlerts() {
		// Assumes the isConnected property definition exists; getName is called on it without a
		// null check.
		PropertyDefinition propertyDefinition = getInstancePropertyDefinition("isConnected");
		AlertList alerts = getAlertsForProperty(propertyDefinition.getName());	
						
		// Alerts are processed only when the property has alerts and the state differs from the
		// merged state.
		if (CollectionUtilities.isNonEmpty(alerts) && this.isConnected() != _initialConnectionState) {
			AlertManager.getInstance().processAlerts(this, propertyDefinition.getName(),
					new VTQ(new BooleanPrimitive(this.isConnected())),
					new VTQ(new BooleanPrimitive(_initialConnectionState)));
		}

	}

	

/**
When initializing a thing with mergeConfiguration, this method is invoked.
Keeps the connection state of the merged Remote Thing as the initial connection state.
 */
	@Override
	public void mergeConfiguration(Thing thing) throws Exception {
		super.mergeConfiguration(thing);
		// The cast requires the merged thing to be a RemoteThing; any other Thing raises
		// ClassCastException after the base merge has already run.
		RemoteThing remoteThing = (RemoteThing) thing;
		_initialConnectionState = remoteThing.isConnected();
	}

	/** @return The message store for this Remote Thing */
	public MessageStore getMessageStore() {
		return _messageStore;
	}

	/** Sets the message store for this Remote Thing */
	private void setMessageStore(MessageStore value) {
		_messageStore = value;
	}

	/** Returns true if this Remote Thing is edge controlled */
	public boolean isEdgeControlled() {
		return _isEdgeControlled;
	}

	public boolean isFederated() {
		return isFederated;
	}

	public void setFederatedOrContinue(CommunicationEndpoint endpoint) {
		// Without a named endpoint there is nothing to match against, so the federated flag stays
		// unchanged.
		if (endpoint == null || StringUtilities.isBlank(endpoint.getName())) {
			//Nothing to check without a named endpoint.
			return;
		}
		// Looks up the thing named like the endpoint; its template name decides whether the
		// endpoint is a server that can federate this thing.
		Thing serverThing = ThingManager.getInstance().getEntity(endpoint.getName());
		String suffix = "@" + endpoint.getName();
		boolean isBrilabexServer = (serverThing != null && "BrilabexServer".equals(serverThing.getThingTemplateName()));
		// For endpoint "ServerA", the identifier "ServerA" or "Pump1@ServerA" makes this thing
		// federated, and "Pump1@ServerB" does not. The endpoint's thing must use the
		// BrilabexServer template.
		if (isBrilabexServer && (endpoint.getName().equals(this.getEffectiveIdentifier()) || StringUtilities.isNotBlank(this.getEffectiveIdentifier()) && this.getEffectiveIdentifier().endsWith(suffix))) {
			isFederated = true;
		}
	}

	public void setEdgeControlledEgressQuota(int egressMessageQuota) {
		// Sets the available permits to the given count rather than adding to the current count. A
		// value of 0 blocks all further edge-controlled egress.
		this.edgeControlledEgressQuota.resetAvailable(egressMessageQuota);
	}

	public int getEdgeControlledEgressQuotaPermitsAvailable() {
		return this.edgeControlledEgressQuota.getAvailablePermits();
	}

	// Returns false when the quota cannot supply the permit. Callers turn false into an
	// EdgeControlledEgressQuotaException naming the blocked operation.
	public boolean acquireEdgeControlledEgressQuotaSemaphorePermit() {
		return acquireEdgeControlledEgressQuotaSemaphorePermits(1);
	}

	public boolean acquireEdgeControlledEgressQuotaSemaphorePermits(int permits) {
		return this.edgeControlledEgressQuota.acquire(permits);
	}

	@Override
	@BrilabexExtensionApiMethod(since = { 7, 4 })
	public DateTime getLastConnectionTime() {
		// Returns null when the lastConnection property is missing or has no value; any other
		// value is cast to DateTime.
		ThingProperty thingProperty = this.internalGetProperty("lastConnection");
		IPrimitiveType<?, ?> value = (thingProperty == null)? null : thingProperty.getValue();
		return value == null ? null : (DateTime) value.getValue();
	}

	@Override
	public void deactivate(ContextType contextType) throws Exception {
		// Disabled or stopped things are left untouched, so calling deactivate twice does its work
		// only once.
		if (isEnabled() && isRunning()) {
			removeSubscriptionsOnDeactivate(contextType);
			
			if (_logger.isDebugEnabled()) {
				_logger.debug("Deactivating outbound bindings for : " + getName());
			}
			// Outbound bindings are deactivated and removed from the binding manager before the
			// thing is stopped or cleaned up.
			deactivatePropertyBindings();
			PropertyBindingManager.getInstance().removeRemotePropertyBindings(this.getEntityReference());
			
			if (_logger.isDebugEnabled()) {
				_logger.debug("Deactivating completed for : " + getName());
			}
			// Secondary operations change the state and clean up without calling stop. Primary
			// ones call stop with ContextType.NONE first.
			if (contextType.isSecondaryOperation()) {
				changeStateAndCleanUp(contextType);
			} else {
				stopAndCleanUp();
			}
		}
	}
	
	private void changeStateAndCleanUp(ContextType contextType) throws Exception {
		// An ERROR state is preserved instead of being overwritten with OFF.
		if (this.getState() != ThingState.ERROR) {
			this.changeState(ThingState.OFF);
		}
		super.cleanupEntity(contextType);
		if (_logger.isDebugEnabled()) {
			_logger.debug("Cleanup completed for : " + getName());
		}		
	}
	
	private void stopAndCleanUp() throws Exception {
		stop(ContextType.NONE);
		if (_logger.isDebugEnabled()) {
			_logger.debug("Stop completed for : " + getName());
		}	
		super.cleanupEntity(ContextType.NONE);
		if (_logger.isDebugEnabled()) {
			_logger.debug("Cleanup completed for : " + getName());
		}	
	}

	@Override @BrilabexExtensionApiMethod(since={7,4})
	public boolean isConnected() {
		// Routed-egress things ask the endpoint on every call and update the stored property only
		// when it disagrees. For example, a stored false with a connected endpoint calls
		// setConnected(true), which fires the change events and records lastConnection, so a plain
		// read can have side effects.
		if (implementsShape(ROUTED_EGRESS_SHAPE_NAME)) {
			try {
				checkConnection();
				if (!getInternalConnectedPropertyValue()) {
					setConnected(true);
				}
				return true;
			} catch (CouldNotConnectException ex) {
				if (getInternalConnectedPropertyValue()) {
					setConnected(false);
				}
				return false;
			}
		} else {
			// Other things report the stored property value without contacting the endpoint.
			return getInternalConnectedPropertyValue();
		}
	}

	private boolean getInternalConnectedPropertyValue() {
		ThingProperty thingProperty = this.internalGetProperty("isConnected");
		BooleanPrimitive value = (thingProperty == null)? null : (BooleanPrimitive) thingProperty.getValue();
		// A missing property, a null primitive or a null Boolean all count as disconnected.
		return value != null && value.getValue() != null && value.getValue();
	}

	protected void setConnected(boolean connected) {
		// The timestamp is taken before the write, so lastConnection records when the call began.
		DateTime dt = DateTime.now();
		try {
			ThingProperty thingProperty = this.internalGetProperty("isConnected");

			// Any exception here, including a missing property or a null Boolean, is caught below
			// and only logged; setConnected never throws.
			BooleanPrimitive value = (BooleanPrimitive) thingProperty.getValue();
			// No-op when the state is unchanged, so repeated calls fire no events, leave
			// lastConnection alone and send no report.
			if (value.getValue() == connected) {
				return;
			}

			//save the resulting events in the thread local for later processing 
			List<QueuedEvent> queuedEvents = this.rawSetPropertyVTQ(thingProperty, new VTQ(new BooleanPrimitive(connected)), true, true, true);
			if (!queuedEvents.isEmpty()) {
				// The thread-local queue is created on first use, so events collected earlier in
				// the same thread are kept and appended to.
				if (ThreadLocalContext.getQueuedEvents() == null) {
					ThreadLocalContext.setQueuedEvents(new QueuedEvents());
				}
				ThreadLocalContext.getQueuedEvents().addAll(queuedEvents.stream().map(QueuedEvent::getEvent).collect(Collectors.toList()));
			}

			// lastConnection moves only when the thing connects; disconnecting leaves the previous
			// connection time in place.
			if (connected) {
				updateLastConnection(dt);
			}
			
			// Each real transition, in either direction, is reported to the ordered event
			// processing subsystem.
			OrderedEventProcessingSubsystem.getSubsystemInstance().report(this, connected);
		} catch (Exception e) {
			String msg = "ERROR occurred trying to set IsConnected property: " + e.getMessage();
			LogUtilities.logInstanceError(getName(), _logger, msg);
		}
	}
	/**
	 * Updates the lastConnection property of the Remote Thing.
	 * @param dt : The timestamp to set the latest connection value.
	 */
	private void updateLastConnection(DateTime dt) {
		try {
			ThingProperty thingProperty = this.internalGetProperty("lastConnection");
			// This single-VTQ overload returns one event or null; null means there is nothing to
			// queue.
			QueuedEvent queuedEvent = this.rawSetPropertyVTQ(thingProperty, new VTQ(new DatetimePrimitive(dt)), true);
			if (queuedEvent != null) {
				if (ThreadLocalContext.getQueuedEvents() == null) {
					ThreadLocalContext.setQueuedEvents(new QueuedEvents());
				}
				ThreadLocalContext.getQueuedEvents().add(queuedEvent.getEvent());
			}
		} catch(Exception e) {
			String msg = "ERROR occurred trying to set property 'lastConnection':" + e.getMessage();
			LogUtilities.logInstanceError(getName(), _logger, msg);
		}
	}

	@BrilabexExtensionApiMethod(since={7,4})
	public void checkConnection() throws CouldNotConnectException {
		CommunicationEndpoint endpoint = getCommunicationEndpoint();
		// Both conditions are required: a resolved endpoint whose own connected flag is set.
		if (endpoint != null && endpoint.isConnected()) {
			return;	
		} 
		throw new CouldNotConnectException(getName() + " is not connected");		
	}

	private CommunicationEndpoint getCommunicationEndpoint() {
		// For a routed thing with a resolvable gateway, the gateway's identifier is the binding
		// name, so this thing shares the gateway's endpoint.
		String bindingId = getEffectiveBindingId();
		DispatchingServerCommunicationModule serverCommunicationModule =
				WSCommunicationsSubsystem.getSubsystemInstance().getServerModule();
		CommunicationEndpoint endpoint = serverCommunicationModule.getEndpointForBindingName(bindingId);
		if (endpoint == null) {
			if (_logger.isDebugEnabled()) {
				_logger.debug("No CommunicationEndpoint binding was found [binding id: {}]", bindingId);
			}
		}
		return endpoint;
	}

	
	private String getEffectiveBindingId() {
		// If a gateway name is set but no such thing is found, the binding falls back to this
		// thing's own identifier.
		String gatewayName = getGatewayThingName(this);
		Thing gatewayThing = (gatewayName != null ? ThingUtilities.findThing(gatewayName) : null);
		return gatewayThing != null ? gatewayThing.getEffectiveIdentifier() : getEffectiveIdentifier();
	}

	private String getGatewayThingName(Thing thing) {
		String gatewayThingName = null;
		// A null argument means this thing.
		Thing testThing = (thing == null) ? this : thing;
		try {
			// Only routed-egress things are checked for a gatewayThing property. A missing
			// property or null value yields null.
			if (testThing.implementsShape(ROUTED_EGRESS_SHAPE_NAME)) {
				ThingProperty remoteDelegate = testThing.getProperty("gatewayThing");
				if (remoteDelegate != null) {
					gatewayThingName = (remoteDelegate.getValue() != null) ? remoteDelegate.getValue().getStringValue() : null;
				}
			}
		} catch (Exception ex) {
			_logger.debug("Could not determine remoteDelegateName ({})", ex.getMessage());
		}
		return gatewayThingName;
	}

	/**
	 * A communication binding with the remote thing is now ACTIVE
	 **/
	@Override
	public void bindEndpoint(CommunicationEndpoint activeEndpoint) {
		if (_logger.isInfoEnabled()) {
			String activeBindingMsg = "Communication binding is ACTIVE [endpoint id: {}{}]";
			if(!isEdgeControlled()) {
				_logger.info(activeBindingMsg, activeEndpoint.getId(), "");
			} else {
				_logger.info(activeBindingMsg, activeEndpoint.getId(), ", EdgeControlled");
			}
		}
		//Check whether the activated endpoint makes this thing federated
		setFederatedOrContinue(activeEndpoint);
		setConnected(true);

		// Edge-controlled things skip the connected event, the queued task flush and the property
		// update notice entirely.
		if (!isEdgeControlled()) {
			try {
				EventNotificationManager.notifyListeners(
						RemoteThingConnectedEventFactory.createRemoteThingConnectedEvent(RemoteThing.this),
						new EventNotificationContext(this));
			} catch (Exception e) {
				_logger.error("Error dispatching RemoteThingConnectedEvent for thing:{}", getName());
			}
			// SendQueuedTasks throws when there is no message store. The exception is dropped so
			// that binding still completes and the property notice below is sent.
			try {
				this.SendQueuedTasks();
			} catch (Exception e) {
				//Nothing we can do here.
			}
			this.notifyPropertyUpdate();
		}
	}

	/**
	 * A communication binding with the remote thing is now DE-ACTIVE
	 */
	@Override
	public void unbindEndpoint() {
		if (_logger.isInfoEnabled()) {
			_logger.info("Communication binding is DE-ACTIVATED");
		}
		// Only the connection flag changes on unbind; bindings, store and quota are kept for the
		// next bind.
		setConnected(false);
	}

	@Override
	protected void notifyPropertyUpdate() {
		try {
			// The notice is sent only to a non-edge-controlled, connected thing. Any failure,
			// including a dispatch error, is logged as a warning and not rethrown.
			if (!isEdgeControlled()) { 
				if (isConnected()) {
					callServiceAsync("NotifyPropertyUpdate", null, BaseTypes.NOTHING,
							NOTIFICATION_DELAY);
				}
			}
		} catch (Exception e) {
			_logger.warn("[" + getName() + "] could not notify bound edge thing of startup. " + e.getMessage());
		}
	}

	/**
	 * Checks to see if the property should be read again from the edge if the cache has expired
	 */
	@Override
	public void checkDemandRead(ThingProperty property) throws Exception {
		// A null or zero cacheTime always serves the cached value. A negative one always reads
		// from the edge. A positive one reads when the milliseconds since the property's timestamp
		// exceed it. For example, cacheTime 5000 with the last update 6000 ms ago reads from the
		// edge; exactly 5000 ms ago serves the cache.
		boolean demandRead = false;
		Integer cacheTime = property.getPropertyDefinition().getCacheTime();
		if (cacheTime != null) {
			long currentTime = System.currentTimeMillis();

			// a negative cache time reads the property from the edge every time
			if (cacheTime < 0) {
				demandRead = true;
				readPropertyValueFromEdge(property);
			} else if (cacheTime > 0) {
				long lastTime = property.getTime().getMillis();
				final long diff = currentTime - lastTime;
				if (_logger.isDebugEnabled()) {
					Object[] logParams = { currentTime, lastTime, diff, cacheTime };
					if (_logger.isDebugEnabled()) {
						_logger.debug("Cache property read diagnostics [current: {}, last: {}, diff: {}, cache: {}]", logParams);
					}
				}
				if (diff > cacheTime) {
					demandRead = true;
					readPropertyValueFromEdge(property);
				}
			}
		}
		
		// demandRead only decides whether the cache-read line is logged; the edge read has already
		// happened above.
		if (!demandRead) {
			if (_logger.isDebugEnabled()) {
				_logger.debug("Performing property read from CACHE: [name = {}, value = {}]",
						property.getPropertyDefinition().getName(), property.getValue().getStringValue());
			}
		}
	}

	/**
     * Reads the value of the Property from the Edge if it is a Remote Property.
     *
     * @param property which will be read from the Edge.
	 * @throws Exception 
     */
	private void readPropertyValueFromEdge(ThingProperty property) throws Exception {
		String propertyName = property.getPropertyDefinition().getName();
		// Non-remote properties are left as they are, so their cached value stands.
		if (isPropertyRemote(property.getPropertyDefinition())) {
			if (isConnected()) {
				//If thing is connected.
				try {
					BaseTypes propertyType = property.getPropertyDefinition().getBaseType();
					VTQ propertyVTQ = readProperty(property.getPropertyDefinition().getName(), propertyType);

					if (propertyVTQ != null) {
						if (_logger.isDebugEnabled()) {
							_logger.debug("Performing property read [name = {}, value = {}]",
									propertyName, propertyVTQ.getValue().getStringValue());
						}
						// The read VTQ is applied through handleSetPropertyWithoutUpdate, the same
						// path used for the failure cases below.
						handleSetPropertyWithoutUpdate(property, propertyVTQ, false);
					}

				} catch (Exception ex) {
					Object[] logParams = {getName(), propertyName, ex.getMessage()};
					_logger.error("Error reading property [thing: {}, property: {}] {}", logParams);
					property.setQuality(QualityStatus.UNKNOWN);
					handleSetPropertyWithoutUpdate(property, property, false);
				}
			} else {
				if (_logger.isDebugEnabled()) {
					_logger.debug("Unable to read property [thing: {}, property: {}], because thing is not connected",
							this.getName(), propertyName);
				}
				// When disconnected, no request is attempted and the current value is kept with
				// UNKNOWN quality.
				property.setQuality(QualityStatus.UNKNOWN);
				handleSetPropertyWithoutUpdate(property, property, false);//Reset quality for the property to Unknown but do not throw.
			}
		}// else if property is not remote then value is read from the cache of the property.
	}

	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(isLocalOnly = true, name = "SetPropertyValues", description = "Set a subset of the current property values for this thing", category = "Properties")
	public void SetPropertyValues(@BrilabexServiceParameter(name="values", description="Property values", baseType="INFOTABLE") InfoTable values) throws Exception {
		// A null or empty table does nothing. Only the first row is used, and each of its columns
		// names a property.
		if (values != null && values.getRowCount() > 0) {
			Exception error = null;
			ValueCollection actualValues = values.getFirstRow();
			for (String name : actualValues.keySet()) {
				// An unknown property name aborts with 404 at once; properties set earlier in the
				// loop keep their new values.
				if (!hasProperty(name)) {
					throw new InvalidRequestException("Property [" + name + "] does not exist on Thing [" + getName() + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
				} else {
					IPrimitiveType value = actualValues.getPrimitive(name);
					// Null column values are skipped and leave the property unchanged.
					if (value != null) {
						try {
							this.setPropertyValue(name, value);
						}
						catch (CouldNotConnectException connectExc) {
							// Connection errors keep the first one seen, but a quota error
							// replaces whatever was stored. The loop goes on with the remaining
							// properties and throws afterwards. For example, a fails with
							// not-connected and b with quota, so the quota exception is thrown.
							error = error == null ? connectExc : error;
						}
						catch (EdgeControlledEgressQuotaException quotaExc) {
							error = quotaExc;
						}
					}
				}
			}
			if (error != null) {
				throw error;
			}
		}
	}

	/**
	 * @param property: ThingProperty that is going to be written to
     * @param newValue: New value 
     * @param deferNotifications: whether notifications are deferred
	 * @throws Exception
	 * @return QueuedEvent
	 */
	@Override
	public QueuedEvent handleSetPropertyWithUpdate(ThingProperty property, VTQ newValue, boolean deferNotifications)
			throws Exception {
		// User-initiated writes never force an override.
		return handleSetPropertyWithUpdate(property, newValue, deferNotifications, false);
	}
	
	@Override
	public QueuedEvent handleSetPropertyWithUpdate(ThingProperty property, VTQ newValue, boolean deferNotifications,
			boolean forceOverride) throws Exception {
		QueuedEvent result = null;
		// Remote properties are written to the edge and return null, so no event is queued for
		// them; local properties go through the base implementation.
		if (isPropertyRemote(property.getPropertyDefinition())) {
			// Quota is checked here; replays from the message store call processPropertyUpdate
			// with false so they do not spend a second permit.
			processPropertyUpdate(property.getPropertyDefinition().getName(), newValue, true);
		} else {
			result = super.handleSetPropertyWithUpdate(property, newValue, deferNotifications, forceOverride);
		}// else if the property is not remote, then property should be updated in the cache of the property.
		return result;
	}

	/**
	 * @param propertyName: name of the property that is going to be written on
	 * @param value:  new value that is going to be written in the property
	 * @throws Exception
	 */
	private void processPropertyUpdate(String propertyName, VTQ value, boolean checkEgressQuota) throws Exception {
		Exception failure = null;
		if (isConnected()) {
			try {
				// Errors other than quota from writeProperty, such as a GenericHTTPException for
				// an error response, propagate without being queued.
				writeProperty(propertyName, value, checkEgressQuota);
			} catch (EdgeControlledEgressQuotaException x) {
				// On a quota failure a foldable property is stored and the message says it will be
				// queued; otherwise the original exception is rethrown. A full store throws
				// MessageStoreFullException instead.
				if (propertyIsFoldable(propertyName) && storePropertyUpdate(propertyName, value)) {
					throw new EdgeControlledEgressQuotaException(x.getMessage() + "  It will be queued.");
				}
				throw x;
			}
		} else {
			// A disconnected thing is logged and set up to fail below; no request is attempted.
			String xMsg = String.format("Unable to write property [thing: %s, property: %s] because thing is not connected.", getName(), propertyName);
			LogUtilities.logInstanceError(this.getName(), _logger, xMsg);
			failure = new Exception(xMsg);
		}

		if (failure != null) {
			// If the write was stored, the failure becomes a CouldNotConnectException saying it
			// will be retried. If not, a plain Exception is thrown.
			if (getMessageStore() != null && storePropertyUpdate(propertyName, value)) {
				failure = new CouldNotConnectException(getName()	+ " is not connected.  Last property write will be queued and set when the connection is reestablished.");
			}
			throw failure;	
		}
	}

	/**
	 * @param propertyName: name of the property to check if it is foldable or not
	 * @return: true if property has folding property, false otherwise 
	 */
	private boolean propertyIsFoldable(String propertyName) {
		// Only bindings with fold type FOLD count as foldable; properties without a remote binding
		// are not.
		RemotePropertyBinding remotePropertyBinding = this.getEffectiveRemotePropertyBindings().get(propertyName);
		if(remotePropertyBinding != null && FoldTypes.FOLD.equals(remotePropertyBinding.getFoldType())) {
			return true;
		}
		return false;
	}

	/**
	 * @param propertyName: name of the property to check for the folding property of it 
    * @param value: new value of the property
	 * @return: returns true if the item was added in the message store, 
	 *          throws MessageStoreFullException() to be handled further up the chain
	 * @throws MessageStoreFullException
	 */
	private boolean storePropertyUpdate(String propertyName, VTQ value) throws MessageStoreFullException {
		boolean stored = false;

		if (getMessageStore() != null) {
			RemotePropertyBinding remotePropertyBinding = this.getEffectiveRemotePropertyBindings().get(propertyName);

			if (remotePropertyBinding != null) {
				// Only FOLD bindings are stored. Every other fold type returns false, so the
				// caller reports the failure without queuing.
				switch (remotePropertyBinding.getFoldType()) {
				case FOLD: 
					getMessageStore().addPropertyWrite(propertyName, value);
					stored = true;
					break;

				default: 
					break;
				}
			}
		}
		return stored;
	}

	@Override
	@BrilabexExtensionApiMethod(since = { 7, 4 })
	protected InfoTable processRemoteService(IServiceProvider serviceProvider, ServiceDefinition serviceDefinition,
			ValueCollection params) throws Exception {

		// Remote service calls from the platform are never private and always check quota.
		return executeRemoteService(serviceDefinition, params, false);
	}

	@BrilabexExtensionApiMethod(since = { 7, 4 })
	public InfoTable executeRemoteService(ServiceDefinition def, ValueCollection params, boolean isPrivate)
			throws Exception {
		return executeRemoteService(def, params, isPrivate, true);
	}

	public InfoTable executeRemoteService(ServiceDefinition def, ValueCollection params, boolean isPrivate, 
			boolean checkEgressQuota) throws Exception {
		try {
			// Connection is checked before anything else. When disconnected, an async service with
			// queueing enabled is stored and a not-connected exception saying so is thrown; any
			// other service gets the original exception.
			checkConnection();
		} catch (CouldNotConnectException x) {
			if (queueServiceInvoke(def, params)) {
				throw new CouldNotConnectException(getCouldNotConnectMessageServiceQueued());
			}
			throw x;
		}

		DataShapeDefinition resultShape = null;
		// Things that implement IDynamicServiceShape supply their own data shape to resolve the
		// result shape.
		if (this instanceof IDynamicServiceShape) {
			resultShape = MetadataUtilities.getDataShapeDefinition(DataShapeManager.getInstance(), def,
					((IDynamicServiceShape) this).getDataShape());
		} else {
			resultShape = MetadataUtilities.getDataShapeDefinition(DataShapeManager.getInstance(), def);
		}
		try {
			InfoTable result = callService(def.getName(), params, def.getResultType().getBaseType(), checkEgressQuota);
			// The edge result is converted in place to the result shape before it is returned.
			InfoTableInstanceFactory.convertInfoTableUsingDataShape(result, resultShape);
			return result;
			
		} catch (EdgeControlledEgressQuotaException x) {
			// Out of quota, only an async service whose binding enables queueing is stored.
			// queueServiceInvoke repeats the same check.
			if (serviceIsAsyncAndQueueable(def)) {
				if (queueServiceInvoke(def, params)) {
					throw new EdgeControlledEgressQuotaException(x.getMessage() + "  Service invocation will be queued.");
				}
			}
			throw x;
		} catch (InvalidRequestException x) {
			// A request failing with an error status or 404 is treated as a lost connection: a
			// queueable call is stored and reported as not connected; otherwise the original
			// exception is rethrown.
			if (x.getStatusCode().isError() || x.getStatusCode() == RESTAPIConstants.StatusCode.STATUS_NOT_FOUND) {
				if (queueServiceInvoke(def, params)) {
					throw new CouldNotConnectException(getCouldNotConnectMessageServiceQueued());
				}
			}
			throw x;
		}
	}

	private String getCouldNotConnectMessageServiceQueued() {
		return getName() + " is not connected.  Service invocation will be queued and invoked when the connection is reestablished.";
	}

	private boolean serviceIsAsyncAndQueueable(ServiceDefinition serviceDefinition) {
		// Both conditions must hold: the definition is async and its effective remote binding
		// enables the queue. A service without a binding is never queueable.
		if (serviceDefinition.isAsync()) {
			RemoteServiceBinding binding = getEffectiveRemoteServiceBinding(serviceDefinition.getName());
			if (binding != null && binding.getEnableQueue()) {
				return true;
			}
		}
		return false;
	}

	/** 
	 * @param serviceDefinition
	 * @param params
	 * @return true if service is queued, false if not
	 * @throws MessageStoreFullException
	 *  @throws CouldNotConnectException
	 */
	private boolean queueServiceInvoke(ServiceDefinition serviceDefinition, ValueCollection params) throws MessageStoreFullException, CouldNotConnectException {
		if (serviceIsAsyncAndQueueable(serviceDefinition)) {
			// The message store is used without a null check. A full store throws
			// MessageStoreFullException to the caller.
			getMessageStore().addServiceInvoke(new ServiceMessage(serviceDefinition.getName(), params));
			return true;
		}
		return false;
	}

	@BrilabexServiceDefinition(name = "GetRemoteMetadata", description = "Return the metadata for the connected thing", isLocalOnly = true, category = "Metadata")
	@BrilabexServiceResult(name = Constants.ServiceResultName, description = "Connected Thing metadata", baseType = "JSON")
	@BrilabexExtensionApiMethod(since = { 7, 4 })
	public JSONObject GetRemoteMetadata() throws Exception {
		checkConnection();

		// Calls the edge GetMetadata service through the quota-checking path and returns the
		// result column of the first row as JSON.
		return (JSONObject) callService(RemoteThing.Constants.Service_GetMetadata, null, BaseTypes.JSON).getFirstRow().getValue(Constants.ServiceResultName);
	}

	// Turns a NamedVTQ row into a VTQ. A null value yields null. A missing time becomes now. A
	// missing or unrecognised quality falls back to GOOD. The value is converted to the property's
	// base type, also using the binding's tagAddress.
	private VTQ namedVTQValueCollectionToVTQ(PropertyDefinition propertyDefinition, ValueCollection row) throws Exception {
		ArgumentValidator.validateNotNull(propertyDefinition, "Argument [propertyDefinition] can not be null.");
		ArgumentValidator.validateNotNull(row, "Argument [row] can not be null.");

		Object rawValue = row.getValue("value");
		String propName = propertyDefinition.getName();
		if(rawValue != null) {

			DateTime timestamp = (DateTime) row.getValue("time");
			String rawQuality = (String) row.getValue("quality");
			QualityStatus quality = QualityStatus.GOOD;
			// valueOf throws for null or unknown names; the exception is dropped and GOOD is kept.
			try {
				quality = QualityStatus.valueOf(rawQuality);
			} catch(Exception ex) {}

			if(timestamp == null) {
				timestamp = DateTime.now();
			}

			return new VTQ(BaseTypes.ConvertToPrimitive(rawValue, getPropertyType(propName),
					propName, getTagName(propName)), timestamp, quality);
		}

		return null;
	}


	@BrilabexServiceDefinition(name = "UpdateSubscribedPropertyValues", description = "Write subscribed property values for a connected thing", isLocalOnly = true, category = "Updates")
	@BrilabexExtensionApiMethod(since = { 7, 4 })
	public void UpdateSubscribedPropertyValues(@BrilabexServiceParameter(name = "values", description = "Collection of properties to be updated", baseType = "INFOTABLE", aspects = "dataShape:NamedVTQ") InfoTable values) throws Exception {
		if (values == null) return;

		// The incoming rows are serialized only when info logging is on, because the JSON dump
		// costs time for large batches.
		if (_logger.isInfoEnabled()) {
			DataShapeDefinition dsd = DataShapeManager.getInstance().getDataShapeDefinition("NamedVTQ");
			SerializationOptions options = new SerializationOptions(new SerializationOption[0]);
			String valuesDump = values.getRows().toJSONTyped(dsd, options).toString();
			int count = values.getRowCount();
			_logger.info("Received {} Pushed Properties = {}", count, valuesDump);
		}

		// These maps memoize binding and definition lookups for this call only, so repeated rows
		// for the same edge name resolve once.
		Map<String, PropertyDefinition> propMap = new HashMap<>();
		Map<String, String> propBindMap = new HashMap<>();
		
		//PropertyBatchWrites 
		if (PlatformSettings.getInstance().isOrderBatches()) {
			List<Property> valueList = new ArrayList<>();
			for (ValueCollection row : values.getRows()) {
				String edgePropName = row.getStringValue("name");				
				// The edge name is mapped back to the local property whose remote binding names it
				// as its source.
				String propName = propBindMap.computeIfAbsent(edgePropName, x -> PropertyBindingManager.getInstance().getRemotePropertyBindingNameFromSource(this.getEntityReference(), edgePropName));
				PropertyDefinition def = propMap.computeIfAbsent(propName, name -> getInstancePropertyDefinition(name));
				if (def != null) {
					Property prop = new Property(def);
					prop.setVTQ(this.namedVTQValueCollectionToVTQ(def, row));
					valueList.add(prop);
				} else {
					// Rows whose property cannot be resolved are dropped with only a trace
					// message.
					_logger.trace("An Invalid Property Value Was Sent To [" + getName() + " Property: [" + edgePropName + "]");
				}
			}
			internalHandleBatchWrite(valueList, propMap, false, true);
		} else {
			HashMap<String, VTQList> pendingWrites = new HashMap<>();
			for (ValueCollection row : values.getRows()) {

				String edgePropName = row.getStringValue("name");				
				String propName = propBindMap.computeIfAbsent(edgePropName, x -> PropertyBindingManager.getInstance().getRemotePropertyBindingNameFromSource(this.getEntityReference(), edgePropName));
				PropertyDefinition def = propMap.computeIfAbsent(propName, name -> getInstancePropertyDefinition(name));
				if (def != null) {
					VTQ vtq = this.namedVTQValueCollectionToVTQ(def, row);
					// Rows with a null value produce no VTQ and are skipped in this branch.
					if (vtq != null) {
						VTQList writeQueue = pendingWrites.computeIfAbsent(propName, name -> new VTQList());
						writeQueue.add(vtq);
					}
				} else {
					_logger.trace("An Invalid Property Value Was Sent To [" + getName() + " Property: [" + edgePropName + "]");
				}
			}

			// All grouped writes are applied together after every row has been parsed.
			this.forcePropertiesVTQ(pendingWrites);
		}
	}

	@BrilabexServiceDefinition(name = "ProcessRemoteEvents", description = "Process remote events", isLocalOnly = true, category = "Updates")
	@BrilabexExtensionApiMethod(since = { 7, 4 })
	public void ProcessRemoteEvents(@BrilabexServiceParameter(name = "values", description = "Collection of events to be dispatched", baseType = "INFOTABLE", aspects = "dataShape:RemoteEvent") InfoTable values) throws Exception {
		if (values == null) return;

		// Rows without an event name or with an empty eventData table are skipped. A missing
		// eventTime becomes now, and only the first row of eventData is passed as the event's
		// values.
		for (ValueCollection row : values.getRows()) {
			String eventName = (String) row.getValue("eventName");
			if (StringUtilities.isNonEmpty(eventName)) {
				DateTime eventTime = (DateTime) row.getValue("eventTime");
				if (eventTime == null) eventTime = DateTime.now();

				InfoTable eventData = (InfoTable) row.getValue("eventData");
				if (eventData.getRowCount() > 0) {
					try {
						internalFireEvent(eventName, eventTime, eventData.getFirstRow());
					} catch (Exception e) {
						_logger.error("An Invalid Event Was Sent To [" + getName() + " Property: [" + eventName + "]");
					}
				}
			}
		}
	}

	@BrilabexExtensionApiMethod(since={7,4})
	public InfoTable GetPropertySubscriptions() throws Exception {
		// Without options no deadband support is assumed and no lastUpdated filter is applied.
		return GetPropertySubscriptions(null);
	}

	@BrilabexServiceDefinition(name = "GetPropertySubscriptions", description = "Get the properties plus data change type and data change threshold for the edge Thing", category = "Metadata")
	@BrilabexServiceResult(name = Constants.ServiceResultName, description = "The subscribed properties for the Remote Thing", baseType = "INFOTABLE", aspects = {
			"dataShape:EdgeThingPropertyNotification" })
	@BrilabexExtensionApiMethod(since = { 8, 0 })
	public InfoTable GetPropertySubscriptions(
			@BrilabexServiceParameter(name="options", description="Binding options supported by the calling SDK", baseType="JSON") JSONObject options) throws Exception {
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("EdgeThingPropertyNotification");

		RemotePropertyBindingCollection remoteBindings = PropertyBindingManager.getInstance().getEffectiveRemotePropertyBindings(this.getEntityReference());

		if (remoteBindings != null && !remoteBindings.isEmpty())  {
			boolean addAspects = false;
			boolean hasDeadband = false;
			DateTime lastUpdated = null;

			// hasDeadband says whether the caller can handle DEADBAND push types. lastUpdated is
			// epoch milliseconds and limits the result to properties changed after it.
			if (options != null) {
				if (options.has("hasDeadband")) {
					hasDeadband = options.getBoolean("hasDeadband");
				}
				if (options.has("lastUpdated")) {
					lastUpdated = new DateTime(options.getLong("lastUpdated"));
				}
			}

			for (RemotePropertyBinding binding : remoteBindings.values()) {
				ThingProperty prop = getProperty(binding.getName());
				// With lastUpdated set, only properties whose timestamp is after it are returned.
				// A binding with no matching property is always included.
				if (null == lastUpdated || null == prop || lastUpdated.isBefore(prop.getTime())) {					
					
					//Further optimize the payload through a cascading select logic
					DataChangeType effectivePushType = DataChangeType.NEVER;
					Double effectivePushThreshold = 100000.0;
					
					if (binding.getPushType() == DataChangeType.NEVER) {
						// use default that was just set
					} else if (effectivePushType == DataChangeType.ALWAYS) {
						// nothing lower than always
					} else if (null != binding.getPushType()) {
						effectivePushType = binding.getPushType();
						if (effectivePushType == DataChangeType.DEADBAND && !hasDeadband) {
							effectivePushType = DataChangeType.VALUE;
						}
					} else {
						effectivePushType = DataChangeType.VALUE;
					}

					
					if (binding.getPushType() != DataChangeType.NEVER) {
						if (null != binding.getPushThreshold() && binding.getPushThreshold() < effectivePushThreshold) {
							effectivePushThreshold = binding.getPushThreshold();
						} else if (null == binding.getPushThreshold()) {
							effectivePushThreshold = 0.0;
						}
					}


					ValueCollection values = new ValueCollection();	

					// The edge sees its own name for the property: the binding's source name when
					// set, otherwise the local property name.
					if (StringUtilities.isNonEmpty(binding.getSourceName())) {
						values.put("edgeName", new StringPrimitive(binding.getSourceName()));
					} else {
						values.put("edgeName", new StringPrimitive(binding.getName()));
					}

					values.put("pushType", new StringPrimitive(effectivePushType.name()));
					values.put("pushThreshold", new NumberPrimitive(effectivePushThreshold));

					// Aspects are sent only for bindings that have them. The clone lets isReadOnly
					// be added without changing the binding's own aspect collection.
					if (!binding.getAspects().isEmpty()) {
						addAspects = true;
						PropertyDefinition property = getInstancePropertyDefinition(binding.getName());
						AspectCollection aspects = binding.getAspects().clone();
						if (property != null) {
							aspects.put("isReadOnly", new BooleanPrimitive(property.isReadOnly()));
						} else if (_logger.isDebugEnabled()) {
							_logger.debug("No property defined for binding: {} ", binding.getName());
						}
						values.put("aspects", new JSONPrimitive(aspects.toJSON()));
					}
					
					it.addRow(values);
				}
			}

			// The aspects column is declared after the rows, and only when at least one binding
			// supplied aspects, so a table without aspects keeps the plain shape.
			if (addAspects) {
				it.addField(new FieldDefinition("aspects", BaseTypes.JSON));
			}			
		}

		if (_logger.isDebugEnabled()) {
			int propSubCount = 0;
			if(it != null)
				propSubCount = it.getRowCount();
			_logger.debug("GetPropertySubscriptions service call found {} Property Subscriptions for {}", propSubCount, this.getName());
		}
		return it;
	}

	@BrilabexServiceDefinition(name = "GetEventSubscriptions", description = "Get the events that are bound to the remote Thing", category = "Metadata")
	@BrilabexServiceResult(name = Constants.ServiceResultName, description = "The subscribed events for the Remote Thing", baseType = "INFOTABLE", aspects = {
			"dataShape:EdgeThingEventNotification" })
	@BrilabexExtensionApiMethod(since = { 7, 4 })
	public InfoTable GetEventSubscriptions() throws Exception {
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("EdgeThingEventNotification");

		// Returns one row per effective remote event binding, holding the edge-side name (the
		// source name when set, otherwise the event name).
		RemoteEventBindingCollection remoteBindings = getEffectiveRemoteEventBindings();
		if (remoteBindings != null && !remoteBindings.isEmpty()) {
			for (RemoteEventBinding binding : remoteBindings.values()) {
				ValueCollection values = new ValueCollection();	

				if (StringUtilities.isNonEmpty(binding.getSourceName())) {
					values.put("edgeName", new StringPrimitive(binding.getSourceName()));
				} else {
					values.put("edgeName", new StringPrimitive(binding.getName()));
				}
				it.addRow(values);
			}
		}
		return it;		 
	}


	@BrilabexServiceDefinition(name = "SendQueuedTasks", description = "Sends any queued tasks to the connected thing.", isLocalOnly = true, category = "Queueing")
	@BrilabexExtensionApiMethod(since = { 7, 4 })
	public void SendQueuedTasks() throws Exception {
		// A missing message store is an error here. bindEndpoint relies on this throw being
		// ignored when store and forward is off.
		if (getMessageStore() == null) {
			throw new Exception(STORE_AND_FORWARD_IS_NOT_ENABLED);
		}

		// Processing of this thing's stored writes and calls is handed to the message store
		// subsystem by thing name.
		MessageStoreSubsystem.getSubsystemInstance().queueConnectedThingUpdate(getName());
	}

	/**
	 * Sends a maximum number of queued messages.  
	 * 
	 * If this Remote Thing implements the EdgeControlled shape then the maximum will be a lower number if the quota 
	 * does not have at least maxCount messages available.  The number of queued messages that can be sent is returned.
	 * 
	 * @param maxCount : the maximum number of messages to send
	 * @return : the number of messages sent
	 * @throws Exception
	 */
	@BrilabexServiceDefinition(name = "SendMaxQueuedTasks", description = "Sends up to a specific maximum number of queued tasks to the connected thing.", isLocalOnly = true, category = "Queueing")
	@BrilabexServiceResult(name = Constants.ServiceResultName, description = "The number of queued tasks sent, up to maxCount.", baseType = "INTEGER")
	@BrilabexExtensionApiMethod(since = { 7, 4 })
	public Integer SendMaxQueuedTasks(@BrilabexServiceParameter(name = "maxCount", description = "The maximum number of messages desired by the edge device.", baseType = "INTEGER") Integer maxCount) throws Exception {

		if (getMessageStore() == null) {
			throw new Exception(STORE_AND_FORWARD_IS_NOT_ENABLED);
		}

		MessageStoreSubsystem messageStoreSubsystem = MessageStoreSubsystem.getSubsystemInstance();
		int acquiredPermits = 0;
		int numberSent = 0;
		// Non-edge-controlled things send up to maxCount with no quota involved.
		if (!isEdgeControlled()) {
			numberSent = messageStoreSubsystem.queueConnectedThingUpdate(getName(), maxCount);
		} else {
			// Acquire at most maxCount permits, send, and release the unused ones.
			acquiredPermits = edgeControlledEgressQuota.acquireUpTo(maxCount);
			numberSent = messageStoreSubsystem.queueConnectedThingUpdate(getName(), acquiredPermits, 0);
			// Unused permits go back to the quota. For example, maxCount 10 with only 4 permits
			// free acquires 4; if 3 messages are sent, 1 permit is released.
			if (numberSent < acquiredPermits) {
				edgeControlledEgressQuota.release(acquiredPermits - numberSent);
			}
		}
		return numberSent;
	}


	@BrilabexServiceDefinition(name = "GetQueuedTasks", description = "Retrieve any tasks for this connected thing.", isLocalOnly = true, category = "Queueing")
	@BrilabexServiceResult(name = Constants.ServiceResultName, description = "Edge things", baseType = "INFOTABLE", aspects = {
			"dataShape:MessageStoreList" })
	@BrilabexExtensionApiMethod(since = { 7, 4 })
	public InfoTable GetQueuedTasks() throws Exception {
		// The result table is created before the store check, so a missing store still throws
		// without returning a partial table.
		InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("MessageStoreList");
		String name = getName();

		MessageStore store = getMessageStore();
		if (store == null) {
			throw new Exception(STORE_AND_FORWARD_IS_NOT_ENABLED);
		}

		// Both collections are cleared from the store, so the returned tasks are handed to the
		// caller and will not be sent later by the subsystem.
		HashMap<String, PropertyMessage> properties = store.clearPropertyWrites();
		Queue<ServiceMessage> services = store.clearServiceInvocations();

		// Property writes come first, then service calls in queue order; each row is tagged with
		// this thing's name.
		for(PropertyMessage message : properties.values()) {
			ValueCollection values = message.toValueCollection();
			values.put("ConnectedThing", new StringPrimitive(name));
			result.addRow(values);
		}

		ServiceMessage message = null;
		while((message = services.poll()) != null) {
			ValueCollection values = message.toValueCollection();
			values.put("ConnectedThing", new StringPrimitive(name));
			result.addRow(values);
		}

		return result;
	}

	/**
	 * @param properties: Collection of the EdgeControlled thing write update properties that are queued
	 * @throws Exception
	 */
	public void sendQueuedPropertyWrites(HashMap<String, PropertyMessage> properties) throws Exception {
		if (properties == null) {
			throw new IllegalArgumentException("properties");
		}

		// Replayed writes skip the quota check. A definition that is not remote is only logged.
		for(PropertyMessage message : properties.values()) {
			String propertyName = message.getName();
			VTQ value = (VTQ) message.getValue();

			try {
				PropertyDefinition propertyDefinition = getInstancePropertyDefinition(propertyName);
				if (isPropertyRemote(propertyDefinition)) {
					processPropertyUpdate(propertyName, value, false);
				} else {
					LogUtilities.logInstanceWarn(getName(), _logger, "Property [{}] is not a remote property", propertyName);
				}
			} catch (CouldNotConnectException x) {
				logCouldNotWriteRemoteProperty(propertyName, x);
			} catch (Exception x) {
				logCouldNotWriteRemoteProperty(propertyName, x);
				getMessageStore().addPropertyWrite(message);
			}
		}
	}

	private void logCouldNotWriteRemoteProperty(String propertyName, Exception ex) {
		String msg = "Could not write [property: {}] from the message store: " + ex.getMessage();
		LogUtilities.logInstanceError(getName(), _logger, msg, propertyName);
	}

	/**
	 * @param services: Collection of the EdgeControlled service calls that are queued
	 * @throws Exception
	 */
	public void sendQueuedServiceCalls(Queue<ServiceMessage> services) throws Exception {
		if (services == null) {
			throw new IllegalArgumentException("services");
		}

		ServiceMessage message = null;
		// Drains the queue with poll, so each message is removed before it is tried; failed
		// messages are put back only as described below.
		while((message = services.poll()) != null) {
			try {
				ServiceDefinition definition = getInstanceServiceDefinition(message.getName());
				if (this.isServiceRemote(definition)) {
					// The replay skips the quota check; the connection is still checked, and a
					// disconnected queueable call is stored again inside executeRemoteService.
					executeRemoteService(definition, (ValueCollection) message.getValue(), false, false);
				} else {
					LogUtilities.logInstanceWarn(getName(), _logger, "Service [{}] is not a remote service", message.getName());
				}
			} catch (CouldNotConnectException x) {
				logCouldNotExecuteRemoteService(message);
			} catch (InvalidRequestException x) {
				// Error and 404 statuses were already handled by executeRemoteService, so only
				// other statuses are put back here.
				if (!x.getStatusCode().isError() && x.getStatusCode() != RESTAPIConstants.StatusCode.STATUS_NOT_FOUND) {
					getMessageStore().addServiceInvoke(message);
				}
				logCouldNotExecuteRemoteService(message);
			} catch (EdgeControlledEgressQuotaException | MessageStoreFullException x) {
				LogUtilities.logInstanceWarn(getName(), _logger, x.getMessage(), message.getName());
			} catch (Exception x) {
				logCouldNotExecuteRemoteService(message);
				LogUtilities.logInstanceWarn(getName(), _logger, "Could not execute remote Service [{}]", message.getName());
				getMessageStore().addServiceInvoke(message);
			}
		}
	}

	private void logCouldNotExecuteRemoteService(ServiceMessage message) {
		LogUtilities.logInstanceWarn(getName(), _logger, "Could not execute remote Service [{}]", message.getName());
	}

	/**
	 * @param propertyName: name of the property to check for the binding property value
	 * @return: Returns the property name at the physical Edge, else the given property name if the binding has no source name
	 */
	public String getPropertyEdgeName(String propertyName) {
		// Falls back to the local name when there is no binding or its source name is empty.
		RemotePropertyBinding binding = getEffectiveRemotePropertyBindings().get(propertyName);
		if (binding != null && StringUtilities.isNonEmpty(binding.getSourceName())) {
			return binding.getSourceName();
		}
		return propertyName;
	}

	/**
	 * @param propertyName: name of the property to be returned
	 * @param propertyType: type of the property 
	 * @return: Returns the value of the property in form of VTQ for the edge thing, else throws exception if it has problems
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private VTQ readProperty(String propertyName, BaseTypes propertyType) throws Exception {
		
		// Property reads always spend a quota permit on edge-controlled things; unlike writes and
		// service calls, there is no way to skip it.
		if (isEdgeControlled() && !acquireEdgeControlledEgressQuotaSemaphorePermit()) {
			throw new EdgeControlledEgressQuotaException("Cannot read property [" + propertyName 
					+ "] on EdgeControlled Thing [" + getName() +"] because it lacks adequate egress message quota.");
		}
		
		if (isEdgeControlled()) {
			_logger.debug("Queueing property read of {} to thing {}", propertyName, getName());
		}
		
		String edgeName = propertyName;
		// The subsystem default timeout applies unless the binding sets a positive one.
		// sendRequest treats the value as seconds, so 30 becomes 30000 ms.
		int timeout = WSCommunicationsSubsystem.getSubsystemInstance().getRequestTimeout();

		RemotePropertyBinding binding = getEffectiveRemotePropertyBindings().get(propertyName);
		if (binding != null) {
			if (binding.getTimeout() > 0) {
				timeout = binding.getTimeout();
			}

			if (StringUtilities.isNonEmpty(binding.getSourceName())) {
				edgeName = binding.getSourceName();
			}
		}

		// Builds a GET request for Things/<this identifier>/Properties/<edge name>.
		APIRequestMessage request = createRequestMessage(RelationshipTypes.BrilabexEntityTypes.Things, getEffectiveIdentifier(),
				RESTAPIConstants.Characteristic.Properties, edgeName, RESTAPIConstants.Method.GET, null);

		ResponseMessage response = sendRequest(request, timeout);
		InfoTable result = response.getResponseContext().getResult();
		if (result != null) {
			// The value is read from the first result row's column named after the edge name, not
			// the local name.
			IPrimitiveType value = result.getFirstRow().getPrimitive(edgeName);
			if (value != null) {
				VTQ vtq = new VTQ(BaseTypes.ConvertToPrimitive(value, propertyType));
				AspectCollection aspectCollection = binding != null ? binding.getAspects() : null;
				IPrimitiveType primitiveType = aspectCollection != null ? aspectCollection.getAspect("tagAddress") : null;
				// Without a non-empty tagAddress aspect on the binding, the read value gets
				// UNKNOWN quality; with one, the quality stays as the VTQ was constructed.
				if (null == primitiveType || (null != primitiveType && (null == primitiveType.getStringValue() || "".equals(primitiveType.getStringValue())))) {
					vtq.setQuality(QualityStatus.UNKNOWN);
				}
				if (_logger.isTraceEnabled()) {
					Object[] logParams = { response.getResponseContext().getRequestId(), getName(),vtq.toString() };
					_logger.trace("READ PROPERTY RESPONSE [id: {}, caller: {}] RESULT: {}", logParams);
				}
				return vtq;
			}
			// A result with no matching column and no result at all raise different messages, so
			// the two cases can be told apart.
			throw new Exception("No Value In Property Read Request");
		}

		throw new Exception("No Return From Property Read Request");
	}

	/**
	 * @param propertyName: name of the property to be written
	 * @param value: new value of the property
	 * @param checkEgressQuota: whether an egress quota permit is required
	 * @throws Exception
	 */
	private void writeProperty(String propertyName, VTQ value, boolean checkEgressQuota) throws Exception {
		
		// The quota is spent only when checkEgressQuota is true; message store replays pass false.
		if (isEdgeControlled() && checkEgressQuota && !acquireEdgeControlledEgressQuotaSemaphorePermit()) {
			throw new EdgeControlledEgressQuotaException("Cannot write property [" + propertyName 
					+ "] on EdgeControlled Thing [" + getName() +"] because it lacks adequate egress message quota.");
		}
		
		if (isEdgeControlled()) {
			_logger.debug("Queueing property write of {} to thing {}", propertyName, getName());
		}

		String edgeName = propertyName;
		int timeout = WSCommunicationsSubsystem.getSubsystemInstance().getRequestTimeout();

		RemotePropertyBinding binding = getEffectiveRemotePropertyBindings().get(propertyName);
		if (binding != null) {
			if (binding.getTimeout() > 0) {
				timeout = binding.getTimeout();
			}

			if (StringUtilities.isNonEmpty(binding.getSourceName())) {
				edgeName = binding.getSourceName();
			}
		}

		ValueCollection values = new ValueCollection();
		// Only the value is sent to the edge; the VTQ's time and quality are not.
		values.put(edgeName, value.getValue());

		APIRequestMessage request = createRequestMessage(RelationshipTypes.BrilabexEntityTypes.Things, getEffectiveIdentifier(),
				RESTAPIConstants.Characteristic.Properties, edgeName, RESTAPIConstants.Method.PUT, values);

		ResponseMessage response = sendRequest(request, timeout);
		// An error result code becomes a GenericHTTPException carrying the result code. An empty
		// result message is replaced by one naming the property and thing.
		if (response.getResponseContext().getResultCode().isError()) {
			String resultMessage = response.getResponseContext().getResultMessage();
			if (StringUtils.isEmpty(resultMessage)) {
				resultMessage = "Error sending a write request for property [" + propertyName + "] of Thing [" + getName() + "]";
			}
			throw new GenericHTTPException(resultMessage, resultMessage, response.getResponseContext().getResultCode());
		}

		if (_logger.isTraceEnabled()) {
			Object[] logParams = { response.getResponseContext().getRequestId(), getName(), response.getResponseContext().getResultCode() };
			_logger.trace("WRITE PROPERTY RESPONSE [id: {}, caller: {}] CODE( {} )", logParams);
		}
	}

	@BrilabexExtensionApiMethod(since = { 7, 4 })
	public InfoTable callService(String serviceName, ValueCollection params, BaseTypes resultType) throws Exception {
		// The public overload always checks quota; only executeRemoteService can skip it.
		return callService(serviceName, params, resultType, true);
	}
	
	private InfoTable callService(String serviceName, ValueCollection params, BaseTypes resultType, boolean checkEgressQuota) throws Exception {

		if (isEdgeControlled() && checkEgressQuota && !acquireEdgeControlledEgressQuotaSemaphorePermit()) {
			throw new EdgeControlledEgressQuotaException("Cannot call service [" + serviceName 
					+ "] on EdgeControlled Thing [" + getName() +"] because it lacks adequate egress message quota.");
		}
		
		if (isEdgeControlled() && checkEgressQuota) {
			_logger.debug("Queueing service {} to thing {}", serviceName, getName());
		}

		// An empty table is returned when the response carries no result, so callers never get
		// null.
		InfoTable result = new InfoTable();
		String edgeName = serviceName;
		int timeout = WSCommunicationsSubsystem.getSubsystemInstance().getRequestTimeout();

		// Timeout and edge name come from the service binding exactly as for properties: a
		// positive timeout overrides the default, and a non-empty source name replaces the service
		// name.
		RemoteServiceBinding binding = getEffectiveRemoteServiceBinding(serviceName);
		if (binding != null) {
			if (binding.getTimeout() > 0) {
				timeout = binding.getTimeout();
			}

			if (StringUtilities.isNonEmpty(binding.getSourceName())) {
				edgeName = binding.getSourceName();
			}
		}

		APIRequestMessage request = createRequestMessage(RelationshipTypes.BrilabexEntityTypes.Things, getEffectiveIdentifier(),
				RESTAPIConstants.Characteristic.Services, edgeName, RESTAPIConstants.Method.POST, params);
		ResponseMessage response = sendRequest(request, timeout);
		// An error result code is rethrown as a GenericHTTPException with the edge's own message
		// and code.
		if (response.getResponseContext().getResultCode().isError()) {
			throw new GenericHTTPException(response.getResponseContext().getResultMessage(),
					response.getResponseContext().getResultMessage(), response.getResponseContext().getResultCode());
		}
		if (response.getResponseContext().hasResult()) {
			result = response.getResponseContext().getResult();

			if (_logger.isTraceEnabled()) {
				StringBuilder resultBuffer = new StringBuilder();
				for (ValueCollection vc : result.getRows()) {
					resultBuffer.append("ROW").append(vc.toJSON().toString()).append(" ");
				}

				Object[] logParams = { response.getResponseContext().getRequestId(), getName(), response.getResponseContext().getResultCode(), resultBuffer.toString() };
				_logger.trace("CALL SERVICE RESPONSE [id: {}, caller: {}] CODE( {} ) RESULT: {}", logParams);
			}
		} else {
			if (_logger.isTraceEnabled()) {
				Object[] logParams = { response.getResponseContext().getRequestId(), getName(), response.getResponseContext().getResultCode() };
				_logger.trace("CALL SERVICE RESPONSE [id: {}, caller: {}] CODE( {} )", logParams);
			}
		}
		return result;
	}

	// dispatches the service call to run after the given delay
	void callServiceAsync(String serviceName, ValueCollection params, BaseTypes resultType, int delay)
			throws Exception {
		//The acquired egress quota permit is not released, even if the dispatched call does not use it.
		if (isEdgeControlled() && !acquireEdgeControlledEgressQuotaSemaphorePermit()) {
			throw new EdgeControlledEgressQuotaException("Cannot call async service [" + serviceName 
					+ "] on EdgeControlled Thing [" + getName() +"] because it lacks adequate egress message quota.");
		}
		
		if (isEdgeControlled()) {
			_logger.debug("Queueing ASYNC service {} to thing {}", serviceName, getName());
		}
		
		// The task is handed to the communications subsystem to run after delay milliseconds; the
		// caller does not wait for it or see its result.
		AsyncServiceTask task = new AsyncServiceTask(this, serviceName, params, resultType);
		WSCommunicationsSubsystem.getSubsystemInstance().dispatchAsyncServiceCall(task, delay,
				TimeUnit.MILLISECONDS);
	}

	private APIRequestMessage createRequestMessage(RelationshipTypes.BrilabexEntityTypes entityType, String entityName,
			RESTAPIConstants.Characteristic characteristic, String target, RESTAPIConstants.Method method, ValueCollection parameters) throws Exception {
		// A null parameter set becomes empty, so every request carries a parameter collection and
		// the trace code can call isEmpty.
		if (parameters == null) {
			parameters = new ValueCollection();
		}
		APIRequestMessage request = new APIRequestMessage();
		int requestId = generateNewRequestId();
		APIRequestContext context = request.getRequestContext();
		context.setRequestId(requestId);
		context.setMethod(method);
		context.setEntityType(entityType);
		context.setEntityName(entityName);
		context.setCharacteristic(characteristic);
		// The target is set only when it is non-empty.
		if (StringUtilities.isNonEmpty(target)) {
			context.setTarget(target);
		}
		context.setParameters(parameters);

		// The label only affects trace output: GET on properties is a read, PUT on properties is a
		// write, and anything else is a service call.
		if (_logger.isTraceEnabled()) {
			String prefix = "CALL SERVICE";
			if (characteristic == RESTAPIConstants.Characteristic.Properties && method == RESTAPIConstants.Method.GET) {
				prefix = "READ PROPERTY";
			} else if (characteristic == RESTAPIConstants.Characteristic.Properties && method == RESTAPIConstants.Method.PUT) {
				prefix = "WRITE PROPERTY";
			}

			if (parameters.isEmpty()) {
				Object[] logParams = { prefix, requestId, getName(), method, entityName, characteristic, target };
				_logger.trace("{} REQUEST [id: {}, caller: {}] {} /{}/{}/{}", logParams);
			} else {
				String valueString = parameters.toJSON().toString();
				Object[] logParams = { prefix, requestId, getName(), method, entityName, characteristic, target, valueString };
				_logger.trace("{} REQUEST [id: {}, caller: {}] {} /{}/{}/{} VALUES:{}", logParams);
			}
		}
		return request;
	}

	private int generateNewRequestId() {
		return UniqueID.globalCounter();
	}


	@SuppressWarnings("deprecation")	
	private ResponseMessage sendRequest(APIRequestMessage request, int timeout) throws TimeoutException, Exception {
		// A routed thing whose gateway exists, implements the egress gateway shape and is a
		// RemoteThing sends through that gateway. The entity name is prefixed with the gateway's
		// identifier, so gateway "GW" and thing "Pump1" give "GW::Pump1". The gateway's
		// sendRequest can route again the same way.
		if (implementsShape(ROUTED_EGRESS_SHAPE_NAME) && (getGatewayThingName(this) != null)) {
			Thing gatewayThing = ThingManager.getInstance().getEntity(getGatewayThingName(this));
			if (gatewayThing != null && gatewayThing.implementsShape(EGRESS_GATEWAY_SHAPE_NAME) && (gatewayThing instanceof RemoteThing)) {
				request.getRequestContext().setEntityName(String.format("%s::%s", gatewayThing.getEffectiveIdentifier(), request.getRequestContext().getEntityName()));
				((RemoteThing) gatewayThing).checkConnection();
				return ((RemoteThing) gatewayThing).sendRequest(request, timeout);
			}
		}
		// Otherwise the request goes over this thing's own endpoint. checkConnection ensures the
		// endpoint exists and is connected, and the timeout is converted from seconds to
		// milliseconds.
		checkConnection();
		return getCommunicationEndpoint().sendRequest(request,(int) TimeUnit.SECONDS.toMillis(timeout));
	}

	@BrilabexServiceDefinition(name = "AddDynamicRemoteSubscription", description = "Add a dynamic remote subscription", category="Subscriptions", isPrivate = true)
	@BrilabexExtensionApiMethod(since={7,4})
	public void AddDynamicRemoteSubscription(@BrilabexServiceParameter(name = "thingName", description = "Thing name", baseType = "THINGNAME") String thingName,
			@BrilabexServiceParameter(name = "eventName", description = "Event name", baseType = "STRING") String eventName,
			@BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName,
			@BrilabexServiceParameter(name = "serviceName", description = "Remote service name", baseType = "STRING") String serviceName) throws Exception {

		// The source thing must exist, and a named event must be defined on it; either failure is
		// a 400.
		Thing thing = ThingUtilities.findThingDirect(thingName);
		if (thing == null) {
			throw new InvalidRequestException("Validation Failure: Attempting A Remote Dynamic Subscription To An Invalid Thing [" +  thingName + "]", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}

		if (eventName != null && !thing.hasEventDefinition(eventName)) {
			throw new InvalidRequestException("Validation Failure: Attempting A Remote Dynamic Subscription To An Invalid Event [" + eventName + "] on [" + thingName + "]", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}

		// The caller must be allowed to invoke ForwardEvent on this thing, because the
		// subscription will call it.
		checkRunTimeAuthorization(PermissionTypes.ServiceInvoke, "ForwardEvent", ThreadLocalContext.getSecurityContext(), true);

		// checks read property permission for 'All Events', 'Property Events'
		// in the event of Property Events, property specific permission is observed
		if (!StringUtilities.isNullOrEmpty(propertyName) && PROPERTY_EVENTS.contains(eventName)) {
			thing.checkRunTimeAuthorization(PermissionTypes.PropertyRead, propertyName, ThreadLocalContext.getSecurityContext(), true);
		} else {
			for (String thingPropertyName : thing.getPropertyNames()) {
				thing.checkRunTimeAuthorization(PermissionTypes.PropertyRead, thingPropertyName, ThreadLocalContext.getSecurityContext(), true);
			}
		}

		// The subscription routes events to ForwardEvent, and the cache records which edge service
		// ForwardEvent should call.
		AddDynamicSubscription(thingName, eventName, propertyName, "ForwardEvent");
		serviceCache.put(newRemoteSubscription(thingName, eventName, propertyName), serviceName);
	}

	@BrilabexServiceDefinition(name = "RemoveDynamicRemoteSubscription", description = "Remove a dynamic remote subscription", category="Subscriptions", isPrivate = true)
	@BrilabexExtensionApiMethod(since={7,4})
	public void RemoveDynamicRemoteSubscription(@BrilabexServiceParameter(name = "thingName", description = "Thing name", baseType = "THINGNAME") String thingName,
			@BrilabexServiceParameter(name = "eventName", description = "Event name", baseType = "STRING") String eventName,
			@BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName) throws Exception {
		// The cache entry is removed before the subscription, so an event arriving in between
		// finds no service and is dropped.
		serviceCache.remove(newRemoteSubscription(thingName, eventName, propertyName));
		RemoveDynamicSubscription(thingName, eventName, propertyName, "ForwardEvent");
	}

	@BrilabexServiceDefinition(name = "ForwardEvent", description = "Forward events to the client", category="Subscriptions", isPrivate = true)
	public void ForwardEvent(@BrilabexServiceParameter(name = "eventData", description = "Data of the event", baseType = "INFOTABLE") InfoTable eventData,
			@BrilabexServiceParameter(name = "eventName", description = "Data of the event", baseType = "STRING") String eventName,
			@BrilabexServiceParameter(name = "eventTime", description = "Data of the event", baseType = "DATETIME") DateTime eventTime,
			@BrilabexServiceParameter(name = "source", description = "Data of the event", baseType = "THINGNAME") String source,
			@BrilabexServiceParameter(name = "sourceProperty", description = "Data of the event", baseType = "STRING") String sourceProperty) throws Exception {

		// Events with no cached service are ignored. Otherwise the event fields are passed as
		// parameters to the edge service through the quota-checking call path.
		String serviceName = serviceCache.get(newRemoteSubscription(source, eventName, sourceProperty));
		if (serviceName != null) {
			ValueCollection params = new ValueCollection();
			params.SetInfoTableValue("eventData", eventData);
			params.SetStringValue("eventName", eventName);
			params.SetDateTimeValue("eventTime", eventTime);
			params.SetStringValue("source", source);
			params.SetStringValue("sourceProperty", sourceProperty);
			callService(serviceName, params, BaseTypes.NOTHING);
		}
	}

	/**
	 * Removes the remote services registered for the given dynamic subscriptions from the cache.
	 */
	public void removeRemoteDynamicSubscriptionsFromCache(List<Subscription> subscriptions) {
		// Keys are rebuilt the same way as when they were added; an empty list removes nothing.
		Set<Tuple4<String, String, String, String>> subscriptionsSet = new HashSet<>();
		for (Subscription subscription : subscriptions) {
			subscriptionsSet.add(newRemoteSubscription(subscription.getSource(), subscription.getEventName(), subscription.getSourceProperty()));
		}
		serviceCache.removeAll(subscriptionsSet);
	}

	/* Cache key of a dynamic remote subscription: this Remote Thing, source thing, event and property.
	 */
	private Tuple4<String, String, String, String> newRemoteSubscription(String thingName, String eventName, String propertyName) {
		// Null and empty values map to the same key, so a subscription added with a null property
		// is found again with an empty one.
		return new Tuple4<>(Strings.nullToEmpty(getName()), Strings.nullToEmpty(thingName), Strings.nullToEmpty(eventName), Strings.nullToEmpty(propertyName));
	}

	/**
	 * Creates and sets message Store for new remote things upon their execution and initialization.
	 */
	public void createAndSetMessageStoreToRemoteThing() {
		// The store is created by the message store subsystem under this thing's name;
		// initializeThing calls this before base initialization.
		MessageStore messageStore = MessageStoreSubsystem.getSubsystemInstance().createMessageStore(this.getName());
		this.setMessageStore(messageStore);
	}
	
	private String getTagName(String propName) {
		// Uses the binding registered for this exact property, not the effective collection, and
		// returns its tagAddress aspect or null.
		RemotePropertyBinding remotePropertyBinding =
				PropertyBindingManager.getInstance().getRemotePropertyBinding(this.getEntityReference(), propName);
		AspectCollection aspectCollection = remotePropertyBinding != null ? remotePropertyBinding.getAspects() : null;
		IPrimitiveType tagAddressAspect = aspectCollection != null ? aspectCollection.getAspect("tagAddress") : null;
		if (tagAddressAspect != null) {
			return tagAddressAspect.getStringValue();
		} else {
			return null;
		}
	}
}
