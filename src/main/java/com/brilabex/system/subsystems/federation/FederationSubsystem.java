/*
 * Publishes this server's enabled, published things to a set of configured federation subscriber
 * servers, and receives the matching bulk pushes from other servers. Startup reads the
 * configuration tables and builds one FederationClient per subscriber row. It then maps each
 * published thing to a bound name of the form *thing@server, binds the visible ones on each
 * enabled client and starts a daemon timer. Property changes and events are queued per subscriber
 * under the bound name by notifyPropertyChanged and notifyEvent. Each timer tick drains those
 * queues into one bulk service call per connected subscriber, and a failed call returns the
 * drained items to the queues. The notification callbacks, the timer thread and the monitoring
 * services all share the two name maps, the subscription maps and the pending queues.
 */
package com.brilabex.system.subsystems.federation;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.communications.client.ClientConfigurator;
import com.brilabex.communications.client.things.properties.PropertySubscription;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.metrics.MetricInfo;
import com.brilabex.metrics.MetricsStateManager;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.ContextType;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.subsystems.Subsystem;
import com.brilabex.system.subsystems.SubsystemSingleton;
import com.brilabex.system.subsystems.federation.subscriptions.ThingEventSubscriptionMap;
import com.brilabex.system.subsystems.federation.subscriptions.ThingPropertySubscriptionMap;
import com.brilabex.things.Thing;
import com.brilabex.things.connected.RemoteThing;
import com.brilabex.things.events.BrilabexEvent;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.projections.GenericQuery;
import com.brilabex.types.events.collections.PendingEvents;
import com.brilabex.types.events.collections.PendingEventsBySubscriber;
import com.brilabex.types.events.collections.PendingEventsByThing;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.VTQ;
import com.brilabex.types.properties.PropertyValue;
import com.brilabex.types.properties.collections.PendingPropertyUpdatesByProperty;
import com.brilabex.types.properties.collections.PendingPropertyUpdatesBySubscriber;
import com.brilabex.types.properties.collections.PendingPropertyUpdatesByThing;
import com.brilabex.types.properties.collections.PropertyValueList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Three configuration tables drive initializeSubsystem. The multi-row Subscribers table yields one
 * client per row. The single-row identification and settings tables supply the server name used in
 * bound names and the update timer's flush interval in milliseconds.
 */
@BrilabexConfigurationTableDefinitions(
	tables = {
			@BrilabexConfigurationTableDefinition(
				name=FederationSubsystem.FEDERATION_SUBSCRIBERS, 
				description="Federation subscribers this server publishes to", 
				isMultiRow = true,
				dataShape=@BrilabexDataShapeDefinition(
					fields= {
						@BrilabexFieldDefinition(name="name", description="Logical Server name", baseType="STRING", aspects="friendlyName:Logical Server Name",ordinal=0),
						@BrilabexFieldDefinition(name="description", description="Logical Server Description", baseType="STRING", aspects="friendlyName:Logical Server Description",ordinal=1),
						@BrilabexFieldDefinition(name="enabled", description="Enable or disable publishing to this federated server", baseType="BOOLEAN", aspects={"defaultValue:true","friendlyName:Enable Publishing"},ordinal=2),
						@BrilabexFieldDefinition(name="uri", description="Server URI", baseType="STRING", aspects={"defaultValue:wss://127.0.0.1:443/Brilabex/WS", "friendlyName:Server URI"},ordinal=3),
						@BrilabexFieldDefinition(name="applicationKey", description="Application key required to access subscriber server", baseType="PASSWORD", aspects="friendlyName:Application Key",ordinal=4),
						@BrilabexFieldDefinition(name="userName", description="User name/account whose entities are published based on visibility", baseType="USERNAME", aspects="friendlyName:Publish As User",ordinal=5),
						@BrilabexFieldDefinition(name="pipeCount", description="Pipe count", baseType="INTEGER", aspects={"defaultValue:10", "friendlyName:Pipe Count"},ordinal=6),
						@BrilabexFieldDefinition(name="reconnectInterval", description="Reconnect interval", baseType="INTEGER", aspects={"defaultValue:60", "friendlyName:Reconnection Interval (seconds)"},ordinal=7),
						@BrilabexFieldDefinition(name="timeout", description="Timeout (milliseconds) to execute a request", baseType="NUMBER", aspects={"defaultValue:60000", "friendlyName:Request Timout (milliseconds)"},ordinal=8)
					}
				)
			),
			@BrilabexConfigurationTableDefinition(
					name=FederationSubsystem.SERVER_IDENTIFICATION,
					description="Server identification",
					isMultiRow = false,
					dataShape=@BrilabexDataShapeDefinition(
						fields= {
								@BrilabexFieldDefinition(name="name", description="My server name", baseType="STRING",aspects="friendlyName:My Server Name",ordinal=0),
								@BrilabexFieldDefinition(name="description", description="My server description", baseType="STRING", aspects="friendlyName:My Server Description",ordinal=1)
								}
					)
			),
			@BrilabexConfigurationTableDefinition(
					name=FederationSubsystem.SERVER_SETTINGS,
					description="Server settings",
					isMultiRow = false,
					dataShape=@BrilabexDataShapeDefinition(
						fields= {
								@BrilabexFieldDefinition(name=FederationSubsystem.UPDATE_INTERVAL, description="Flush/send interval for property and event updates (milliseconds)", baseType="INTEGER",aspects= {"friendlyName:Update Interval","defaultValue:100"},ordinal=0)
								}
					)
			)
		}
)
public class FederationSubsystem extends Subsystem {

	/** Initialize static logger */
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(FederationSubsystem.class);
	// These thread pool bounds are copied into every subscriber's ClientConfigurator in
	// initializeSubsystem; they are fixed here and not read from the Subscribers table.
	private static final int FEDERATION_CLIENT_DEFAULT_MIN_THREAD_COUNT = 16;
	private static final int FEDERATION_CLIENT_DEFAULT_MAX_THREAD_COUNT = 32;
	
	// The class annotation uses these table and field names, so the lookups in initializeSubsystem
	// address the same tables the annotation declares.
	static final String FEDERATION_SUBSCRIBERS = "Subscribers";
	static final String SERVER_IDENTIFICATION = "ServerIdentification";
	static final String SERVER_SETTINGS = "ServerSettings";
	static final String UPDATE_INTERVAL = "updateInterval";
	
	private static final String CLIENT_COUNT = "clientCount";
	private static final String PUBLISHED_COUNT = "publishedCount";
	
	//Map server name to federated server
	private HashMap<String, FederationClient> _clients = new HashMap<String, FederationClient>();
	
	// Outgoing queues are keyed first by subscriber name and then by bound thing name, and
	// property updates are further split per property. The notify methods fill them and the
	// timer's send methods drain them.
	private PendingPropertyUpdatesBySubscriber _pendingPropertyUpdates = new PendingPropertyUpdatesBySubscriber();
	private PendingEventsBySubscriber _pendingEvents = new PendingEventsBySubscriber();
	
	//Map a thing name to a bound name or vice versa
	private HashMap<String, String> _publishedThingsByThingName = new HashMap<String, String>();	//Map thing name to bound name
	// This is the reverse of the thing-name map; services and isBound use it to turn a bound name
	// such as *Pump1@Plant back into Pump1. initializePublishedThings replaces both maps as a
	// pair, and the publish and delete callbacks keep them in step.
	HashMap<String, String> _publishedThingsByBoundName = new HashMap<String, String>();
	
	//Cached data shapes
	private DataShapeDefinition _propertyUpdateShape = null;
	// Both shapes are loaded lazily by the getRemote...DataShape getters on first use and then
	// reused for every bulk send.
	private DataShapeDefinition _eventUpdateShape = null;
	
	// This stays empty until initializeSubsystem runs, and createIdentifier appends it, so a bound
	// name built before then ends in a bare @.
	private String _serverName = "";
	private String _serverDescription = "";
	
	// These subscription maps are queried and cleared with bound names: notifyPropertyChanged
	// looks up subscribers by one and notifyThingDeleted removes by one.
	private ThingPropertySubscriptionMap _thingPropertySubscriptions = new ThingPropertySubscriptionMap();
	private ThingEventSubscriptionMap _thingEventSubscriptions = new ThingEventSubscriptionMap();
	
	//Timer
    private static final Long DEFAULT_TIMER_RATE = 100l;
    // The timer is non-null only between startTimer and stopTimer, and IsLocalRunning treats its
    // presence as the timer running.
    private Timer _timer;
    // The timer period in milliseconds; initializeSubsystem overwrites it from ServerSettings
    // before startSubsystem creates the timer.
    private long _updateInterval = DEFAULT_TIMER_RATE;
    
    // Holds the single subsystem instance; the metric gauges read their values through it rather
    // than through this.
    private static final SubsystemSingleton<FederationSubsystem> singleton = new SubsystemSingleton<FederationSubsystem>(FederationSubsystem.class);
    
    // The metric lambdas call this on every read to reach the current instance.
    public static FederationSubsystem getSubsystemInstance() {
    	return singleton.getInstance();
    }
    
	@Override
	public void initializeSubsystem() throws Exception {
				
		// The server name must be read before the subscriber loop because each client's configured
		// name is set from getServerName().
		_serverName = (String)getConfigurationData().getValue("ServerIdentification", "name");
		_serverDescription = (String)getConfigurationData().getValue("ServerIdentification", "description");
		// A missing updateInterval falls back to 100 ms. The Number cast accepts either an Integer
		// or a Long stored value.
		_updateInterval = ((Number)getConfigurationData().getValueWithDefault(FederationSubsystem.SERVER_SETTINGS, FederationSubsystem.UPDATE_INTERVAL, DEFAULT_TIMER_RATE)).longValue();
		
		//Create a client for each configured subscriber
		ConfigurationTable subscribers = getConfigurationData().getConfigurationTable(FederationSubsystem.FEDERATION_SUBSCRIBERS);
		// Each row becomes one FederationClient. A row whose client cannot be built is logged and
		// skipped, so the remaining subscribers are still created.
		Iterator<ValueCollection> it = subscribers.getRows().iterator();
		while (it.hasNext()) {
			ValueCollection subscriberInfo = it.next();
			
			String name = subscriberInfo.getStringValue("name");
			String description = subscriberInfo.getStringValue("description");
			String uri = subscriberInfo.getStringValue("uri");
			String applicationKey = subscriberInfo.getStringValue("applicationKey");
			// The field aspects declare defaults of 10 pipes and a 60 second reconnect interval;
			// this code takes whatever value the row holds.
			Integer pipeCount = (Integer)subscriberInfo.getValue("pipeCount");
			Integer reconnectInterval = (Integer)subscriberInfo.getValue("reconnectInterval");
			Boolean isEnabled = (Boolean)subscriberInfo.getValue("enabled");
			String userName = subscriberInfo.getStringValue("userName");

			try {
				ClientConfigurator config = new ClientConfigurator();
				config.setUri(uri);
				// The subscriber's application key is attached to the client configuration as the
				// appKey security claim.
				config.getSecurityClaims().addClaim("appKey",applicationKey);
				config.setPipeCount(pipeCount);
				// Identifies this server to the subscriber by this server's own name, not by the
				// subscriber row's name.
				config.setName(getServerName());	//Override defaults 
				config.setAsBrilabexServerType();
				config.setReconnectInterval(reconnectInterval);
				config.setMinThreads(FederationSubsystem.FEDERATION_CLIENT_DEFAULT_MIN_THREAD_COUNT);
				config.setMaxThreads(FederationSubsystem.FEDERATION_CLIENT_DEFAULT_MAX_THREAD_COUNT);
				
                // Clients are keyed by the row's name, so if two rows share a name only the later
                // client stays in the map.
                _clients.put(name, new FederationClient(name, description,userName,this,config,isEnabled));	

			}
			catch (Exception eCreate) {
				_logger.error("Unable To Initialize Connection To [" + name + "] at [" + uri + "] : " + eCreate.getMessage());
			}
		}
		// The gauges read live values through the singleton, so later changes to the clients and
		// published maps show up without re-registering.
		registerMetrics();
	}
	
	// Registers three gauges whose lambdas fetch the singleton on every read, so they report
	// current sizes even after initializePublishedThings replaces the maps. A registration failure
	// is logged only at debug level and does not stop initialization.
	private void registerMetrics() {
		try {
			MetricsStateManager.registerGauge(MetricInfo.FEDERATION_CLIENT_COUNT,
							() ->
								FederationSubsystem.getSubsystemInstance()._clients.size());
			MetricsStateManager.registerGauge(MetricInfo.FEDERATION_PUBLISHED_COUNT,
							() ->
								FederationSubsystem.getSubsystemInstance()._publishedThingsByThingName.size());
			MetricsStateManager.registerGauge(MetricInfo.FEDERATION_UPDATE_INTERVAL,
							() ->
							    FederationSubsystem.getSubsystemInstance()._updateInterval);
		} catch (Exception e) {
            _logger.debug("Failed to register metrics", e);
		}		
	}
	
	public String getServerName() {
		return _serverName;
	}
	
	public String getServerDescription() {
		return _serverDescription;
	}
	
	public FederationClient getClient(String subscriberName) {
		return _clients.get(subscriberName);
	}

	// Returns the live map rather than a copy, so callers share it with the binding and send
	// loops.
	public HashMap<String, FederationClient> getClients() {
		return _clients;
	}
	
	// Rebuilds both name maps from scratch by scanning every entity the ThingManager holds,
	// casting each to Thing; only enabled, published things get an entry. For a thing named Pump1
	// on server Plant, both maps gain the pair Pump1 and *Pump1@Plant. Binding to clients happens
	// separately, in startSubsystem or initializePublishedThing.
	public void initializePublishedThings() throws Exception {
		_publishedThingsByThingName = new HashMap<String, String>();
		_publishedThingsByBoundName = new HashMap<String, String>();
		
		Iterator<RootEntity> things = ThingManager.getInstance().getEntityCollection().values().iterator();
		
		while (things.hasNext()) {
			RootEntity entity = things.next();
			Thing thing = (Thing)entity;
			
			if (thing.isEnabled() && thing.isPublished()) {	//Skip things that are disabled or not published
				String boundName = createIdentifier(entity.getName());
				_publishedThingsByBoundName.put(boundName, entity.getName());
				_publishedThingsByThingName.put(entity.getName(), boundName);
			}
		}
	}
	
	// Returns the live queue object, the same instance the timer thread drains.
	public PendingPropertyUpdatesBySubscriber getPendingUpdates() {
		return _pendingPropertyUpdates;
	}
	
	// Returns the live event queue, the same instance the timer thread drains.
	public PendingEventsBySubscriber getPendingEvents() {
		return _pendingEvents;
	}
	
	/**
	 * Called back on a thread posting an entity change event
	 * 
	 * @param entity
	 * @throws Exception
	 */
	public void notifyThingDeleted(Thing entity) throws Exception {
		//Map thing to a bind name - no need remove subscribers by thing name
		String boundName = createIdentifier(entity.getName());
		
		// The bound name is recomputed from the thing name rather than looked up, so subscriptions
		// are cleared even for a thing absent from the maps. Failures here are swallowed so the
		// unbind step below still runs.
		try {
			removeAllEventSubscriptionsForThing(boundName);
			removeAllPropertySubscriptionsForThing(boundName);
		} catch (Exception ignore) {}	//No need for a warning
		
		try {
			// Unbinding happens only for things in the published map. The map entries are removed
			// before the client loop, so a failing client cannot leave them behind.
			if (isBound(boundName)) {
				_publishedThingsByBoundName.remove(boundName);
				_publishedThingsByThingName.remove(entity.getName());
				
				//Unbind from all servers
				for (String subscriberName : _clients.keySet()) {
					FederationClient client = getClient(subscriberName);
					try {	
						// Uses the same visibility test as binding, so each client unbinds only
						// things it could have bound.
						if (entity.isVisible(client.getSecurityContext())) {
							client.unbindThing(boundName);
						}
					}
					catch (Exception eUnbind) {
						if (_logger.isWarnEnabled()) {
							_logger.warn("Unable to unbind [{}] on [{}] : {}",entity.getName(),subscriberName,eUnbind.getMessage());
						}
					}
				}
			}
		}
		catch (Exception eAdd) {
			if (_logger.isWarnEnabled()) {
				_logger.warn("Unable to add [{}] {}",entity.getName(),eAdd.getMessage());
			}
		}
	}
	
	// A thing counts as bound once it is in the published map, whether or not any client has
	// actually bound it.
	public boolean isBound(String boundName) {
		return _publishedThingsByBoundName.containsKey(boundName) ? true : false;
	}
	
	/**
	 * Called back on a thread posting an entity change event
	 * 
	 * @param entity
	 * @throws Exception
	 */
	public void notifyThingUpdated(Thing entity) throws Exception {
		String boundName = createIdentifier(entity.getName());
		
		//If thing has been unpublished or disabled then let's treat this as a delete
		if (isBound(boundName) && (!entity.isEnabled() || !entity.isPublished())) {
			// A thing that was bound but is now disabled or unpublished goes through the full
			// delete path. That removes its subscriptions and unbinds it from every client that
			// can see it.
			notifyThingDeleted(entity);
		}
		// This runs in every case. For a thing that is still eligible it rewrites both map entries
		// and calls bindThing again on each client that can see it; for an ineligible thing it
		// does nothing.
		initializePublishedThing(entity);
	}
	
	// Adds one enabled, published thing to both maps and binds it on every client whose security
	// context can see it. A bind failure on one client is logged and the loop moves on to the
	// others; disabled or unpublished things are ignored.
	public void initializePublishedThing(Thing entity) {
		if (entity.isEnabled() && entity.isPublished()) {
			String boundName = createIdentifier(entity.getName());
			
			try {
				//Map name to bound name and bound name to name
				_publishedThingsByBoundName.put(boundName, entity.getName());
				_publishedThingsByThingName.put(entity.getName(), boundName);

				//Bind to all servers
				for (String subscriberName : _clients.keySet()) {
					FederationClient client = getClient(subscriberName);
					try {	
						if (entity.isVisible(client.getSecurityContext())) {
							client.bindThing(boundName);
						}
					}
					catch (Exception eUnbind) {
						if (_logger.isWarnEnabled()) {
							_logger.warn("Unable to bind [{}] on [{}] : {}",entity.getName(),subscriberName,eUnbind.getMessage());
						}
					}
				}
			}
			catch (Exception eAdd) {
				if (_logger.isWarnEnabled()) {
					_logger.warn("Unable to add [{}] {}",entity.getName(),eAdd.getMessage());
				}
			}
		}
	}
	
	// Runs on the thread that reports the change and only queues work. The thing name is mapped to
	// its bound name, and one shared PropertyValue is queued once per subscriber of that bound
	// name and property, for the next timer tick to send. With no subscribers, nothing is created
	// or queued.
	public void notifyPropertyChanged(String thingName, String propertyName, VTQ value) {
		String boundName = _publishedThingsByThingName.get(thingName);
		HashSet<String> subscribers = getPropertySubscribers(boundName,propertyName);
		if (CollectionUtilities.isNonEmpty(subscribers)) {
			PropertyValue propertyValue = new PropertyValue(propertyName,value);
			
			Iterator<String> it = subscribers.iterator();
			while (it.hasNext()) {
				String subscriberName = it.next();
				_pendingPropertyUpdates.queuePropertyUpdate(subscriberName, boundName, propertyValue);
			}
		}
	}
	

	// Event counterpart of notifyPropertyChanged: the event's source is taken as the thing name,
	// and the event object itself is queued for each subscriber of that bound name and event name.
	public void notifyEvent(BrilabexEvent event) {
		String thingName = event.getSource();
		String boundName = _publishedThingsByThingName.get(thingName);		
		HashSet<String> subscribers = getEventSubscribers(boundName,event.getEventName());	
		if (CollectionUtilities.isNonEmpty(subscribers)) {			
			Iterator<String> it = subscribers.iterator();
			while (it.hasNext()) {
				String subscriberName = it.next();
				_pendingEvents.addEvent(subscriberName,boundName, event);
			}
		}
	}
	
    // Creates a daemon timer, so it does not keep the JVM alive. The first delay is the current
    // second of the minute used as milliseconds, giving 0 to 59 ms. For example, a start at 12
    // seconds past the minute fires first after 12 ms and then every _updateInterval ms at a fixed
    // rate.
    protected Timer createTimer() {
        DateTime dt = new DateTime();
        
        Timer timer = new Timer(true);
        timer.scheduleAtFixedRate(new UpdateTimerHandler(), dt.getSecondOfMinute(), _updateInterval);
        return timer;
    }
    
    protected void startTimer() {
        if (_logger.isDebugEnabled()) {
        	_logger.debug("Starting update timer in federated server subsystem " + getName());
        }        
        // Stops any existing timer first, so a repeated start never leaves two timers sending from
        // the same queues.
        stopTimer();
        _timer = createTimer();        
    }
    
    protected void stopTimer() { 
        if (_logger.isDebugEnabled() ) {
        	_logger.debug("Stopping update timer in federated server subsystem" + getName());
        }
        // Cancelling a Timer also ends its thread. Clearing the field lets IsLocalRunning report
        // false and lets a later startTimer create a fresh timer.
        if (_timer != null) {
            _timer.cancel();            
            if (_logger.isDebugEnabled() ) {
            	_logger.debug("Stopped update timer in federated server subsystem " + getName());
            }                
            _timer = null;
        }
    }
	
	// Per-thing variant of the property send. For each connected subscriber it issues one
	// UpdateSubscribedPropertyValues call per bound thing with queued updates, addressed to the
	// Thing with that bound name. Subscribers with no client, or a disconnected one, keep their
	// queues untouched.
	public void sendPropertyUpdates(int timeout) throws Exception {
		
		//Sort based on subscriber
		Iterator<String> subscribers = _pendingPropertyUpdates.keySet().iterator();
		while (subscribers.hasNext()) {
			String subscriberName = subscribers.next();
			
			FederationClient client = getClient(subscriberName);
			if (client != null && client.isConnected()) {
				PendingPropertyUpdatesByThing pendingUpdates = _pendingPropertyUpdates.getUpdatesForSubscriber(subscriberName);
				if (pendingUpdates != null) {
					
					//Process the things for this subscriber
					Iterator<String> things = pendingUpdates.keySet().iterator();
					while (things.hasNext()) {
						String thingName = things.next();
						
						// Checks for emptiness before draining, so things without updates cost no
						// service call.
						if (CollectionUtilities.isNonEmpty(pendingUpdates.getPendingUpdates(thingName))) {
							//Drain the queue
							PendingPropertyUpdatesByProperty updates = pendingUpdates.drainPendingUpdates(thingName);
							
							//Write values
							ValueCollection parameters = new ValueCollection();
							parameters.put("values", new InfoTablePrimitive(updates.toInfoTable()));
							
							try {
								// The call is addressed by bound name, the same key the updates
								// were queued under.
								client.invokeService(RelationshipTypes.BrilabexEntityTypes.Things, thingName, "UpdateSubscribedPropertyValues", parameters, timeout);
							}
							catch (Exception eUpdate) {
								
								//Swap all of the properties into the queue
								Iterator<String> properties = updates.keySet().iterator();
								while (properties.hasNext()) {
									String propertyKey = properties.next();
									PropertyValueList propertyUpdates = updates.get(propertyKey);
									
									// Hands each drained list back to the matching live property
									// queue through replaceInQueue. The lookup chain requires that
									// queue to still exist for this thing and property.
									pendingUpdates.getPendingUpdates(thingName).get(propertyKey).replaceInQueue(propertyUpdates);
								}
								_logger.error("Unable To Send Property Updates: " + eUpdate.getMessage());
							}
						}
					}
				}
			}
		}
	}
	
	// Event counterpart of sendPropertyUpdates, making one ProcessRemoteEvents call per bound
	// thing. Unlike the property version, it drains first and tests the result afterwards, so an
	// empty or absent drain result sends nothing.
	public void sendEventNotifications(int timeout) throws Exception {
		
		
		
		//Sort based on subscriber
		Iterator<String> subscribers = _pendingEvents.keySet().iterator();
		while (subscribers.hasNext()) {
			String subscriberName = subscribers.next();
			
			FederationClient client = getClient(subscriberName);
			if (client != null && client.isConnected()) {
				PendingEventsByThing pendingEvents = _pendingEvents.getEventsForSubscriber(subscriberName);
				if (pendingEvents != null) {
					
					//Process the things for this subscriber
					Iterator<String> things = pendingEvents.keySet().iterator();
					while (things.hasNext()) {
						String thingName = things.next();
						
						
						
						//Drain the queue
						PendingEvents events = pendingEvents.drainPendingEvents(thingName);
						if (CollectionUtilities.isNonEmpty(events)) {
							//Write values
							ValueCollection parameters = new ValueCollection();
							parameters.put("values", new InfoTablePrimitive(events.toInfoTable()));
							
							try {
								client.invokeService(RelationshipTypes.BrilabexEntityTypes.Things, thingName, "ProcessRemoteEvents", parameters, timeout);
							}
							catch (Exception eUpdate) {
								// Returns the drained events to the live per-thing queue through
								// replaceEvents.
								pendingEvents.getPendingEvents(thingName).replaceEvents(events);
								_logger.error("Unable To Send Events: " + eUpdate.getMessage());
							}
						}
					}
				}
			}
		}
	}

	// Looks up the RemotePropertyUpdates shape on the first call and caches it for every later
	// bulk send.
	public DataShapeDefinition getRemotePropertyUpdateDataShape() {
		if (_propertyUpdateShape == null) {
			_propertyUpdateShape = DataShapeManager.getInstance().getEntityDirect("RemotePropertyUpdates").getDataShape();	
		}
		return _propertyUpdateShape;
	}
	
	// Same lazy lookup and caching for the RemoteEventUpdates shape.
	public DataShapeDefinition getRemoteEventUpdateDataShape() {
		if (_eventUpdateShape == null) {
			_eventUpdateShape = DataShapeManager.getInstance().getEntityDirect("RemoteEventUpdates").getDataShape();	
		}
		return _eventUpdateShape;
	}

	// This is the send the timer uses. For each connected subscriber, it drains every bound thing
	// with pending updates into one row of a RemotePropertyUpdates table, holding the name plus a
	// nested values table. The whole table goes in a single ProcessRemotePropertyUpdates call. A
	// snapshot of what was drained lets a failed call put every list back, and the outer catch
	// keeps one subscriber's failure from stopping the loop.
	public void sendBulkPropertyUpdates(int timeout) throws Exception {
		
		//Sort based on subscriber
		Iterator<String> subscribers = _pendingPropertyUpdates.keySet().iterator();
		while (subscribers.hasNext()) {
			String subscriberName = subscribers.next();
			
			FederationClient client = getClient(subscriberName);
			if (client != null && client.isConnected()) {
				try {
					
					InfoTable itUpdates = InfoTableInstanceFactory.createInfoTableFromDataShape(getRemotePropertyUpdateDataShape());
					// This is null when nothing has been queued for this subscriber; the empty
					// table built above is then simply dropped.
					PendingPropertyUpdatesByThing pendingUpdates = _pendingPropertyUpdates.getUpdatesForSubscriber(subscriberName);
										
					//Create a snapshot
					PendingPropertyUpdatesByThing updatesByThing = new PendingPropertyUpdatesByThing();
					
					if (pendingUpdates != null) {
						
						//Process the things for this subscriber
						Iterator<String> things = pendingUpdates.keySet().iterator();
						while (things.hasNext()) {
							
							String thingName = things.next();
							
		
							//Only check not empty
							if (pendingUpdates.hasPendingPropertyUpdates(thingName)) {
								
								//Drain the queue
								PendingPropertyUpdatesByProperty updates = pendingUpdates.drainPendingUpdates(thingName);
									
								//Save snapshot
								updatesByThing.put(thingName, updates);
								
								// Each row pairs the bound name with that thing's drained updates.
								// If *Pump1@Plant and *Valve2@Plant both changed, the table gets
								// two rows and still only one service call is made.
								ValueCollection values = new ValueCollection();
								values.put("name", new StringPrimitive(thingName));
								values.put("values", new InfoTablePrimitive(updates.toInfoTable()));
								itUpdates.addRow(values);
							}
						}
						
						// Skips the remote call when no thing had pending updates, so idle ticks
						// send nothing.
						if (itUpdates.getRowCount().intValue() > 0) {
							//Write values
							ValueCollection parameters = new ValueCollection();
							parameters.put("updates", new InfoTablePrimitive(itUpdates));
							
							try {
								// Targets the subsystem on the subscriber that has this
								// subsystem's own name, whose ProcessRemotePropertyUpdates is
								// defined below.
								client.invokeService(RelationshipTypes.BrilabexEntityTypes.Subsystems, getName(), "ProcessRemotePropertyUpdates", parameters, timeout);
							}
							catch (Exception eUpdate) {
								
								//Sync back the updates
								Iterator<String> processedThings = updatesByThing.keySet().iterator();
								
								// Restores every thing in the snapshot, not just one, because the
								// whole table was sent in one failed call.
								while (processedThings.hasNext()) {
									String thingName = processedThings.next();
									
									//Swap all of the properties into the queue
									PendingPropertyUpdatesByProperty thingUpdates = updatesByThing.get(thingName);
									
									Iterator<String> properties = thingUpdates.keySet().iterator();
									while (properties.hasNext()) {
										String propertyKey = properties.next();
										PropertyValueList propertyUpdates = thingUpdates.get(propertyKey);
										
										// Requires the live per-property queue to still exist for
										// each snapshot entry, since the values are handed back
										// through it.
										pendingUpdates.getPendingUpdates(thingName).get(propertyKey).replaceInQueue(propertyUpdates);
									}
								}
								_logger.error("Unable To Send Federated Property Updates To " + client.getSubscriberName() + " : " + eUpdate.getMessage());
							}
						}
					}
				}
				catch (Exception ex) {
					// Catches failures outside the send itself, such as building the table or
					// restoring the queues, per subscriber, so the next subscriber is still
					// processed.
					_logger.error("Unable To Send Federated Property Updates To " + client.getSubscriberName() + " : " + ex.getMessage());
				}
			}
		}
	}

	// Bulk event counterpart of sendBulkPropertyUpdates: one ProcessRemoteEvents call per
	// connected subscriber. The call carries a RemoteEventUpdates table with one row per bound
	// thing that had pending events. On failure, every drained PendingEvents set goes back to the
	// live queue through replaceEvents.
	public void sendBulkEventNotifications(int timeout) throws Exception {
		
		
		//Sort based on subscriber
		Iterator<String> subscribers = _pendingEvents.keySet().iterator();
		while (subscribers.hasNext()) {
			String subscriberName = subscribers.next();
			
			FederationClient client = getClient(subscriberName);
			if (client != null && client.isConnected()) {
				
				try {
					InfoTable itUpdates = InfoTableInstanceFactory.createInfoTableFromDataShape(getRemoteEventUpdateDataShape());
					PendingEventsByThing pendingEvents = _pendingEvents.getEventsForSubscriber(subscriberName);
					if (pendingEvents != null) {
						
						//Create a snapshot
						PendingEventsByThing updatesByThing = new PendingEventsByThing();
						
						
						
						
						//Process the things for this subscriber
						Iterator<String> things = pendingEvents.keySet().iterator();
						while (things.hasNext()) {
							String thingName = things.next();
							
							//Only check not empty
							if (pendingEvents.hasPendingEvents(thingName)) {
								//Drain the queue
								PendingEvents events = pendingEvents.drainPendingEvents(thingName);
								
								//Save snapshot
								updatesByThing.put(thingName, events);
									
								// Uses the same row layout as the property table: the bound name
								// in name and the drained events as a nested values table.
								ValueCollection values = new ValueCollection();
								values.put("name", new StringPrimitive(thingName));
								values.put("values", new InfoTablePrimitive(events.toInfoTable()));
								itUpdates.addRow(values);						
							}
						}
												
						// An empty table means no thing had pending events, so no call is made.
						if (itUpdates.getRowCount().intValue() > 0) {
							
							//Write values
							ValueCollection parameters = new ValueCollection();
							parameters.put("updates", new InfoTablePrimitive(itUpdates));
							
							try {
								client.invokeService(RelationshipTypes.BrilabexEntityTypes.Subsystems, getName(), "ProcessRemoteEvents", parameters, timeout);
							}
							catch (Exception eUpdate) {
								
								//Sync back the updates
								Iterator<String> processedThings = updatesByThing.keySet().iterator();
								
								// All drained things go back together, matching the single call
								// that carried them.
								while (processedThings.hasNext()) {
									String thingName = processedThings.next();
									
									//Swap the events back into the queue
									PendingEvents eventUpdates = updatesByThing.get(thingName);
									pendingEvents.getPendingEvents(thingName).replaceEvents(eventUpdates);
								}
								_logger.error("Unable To Send Federated Property Updates To " + client.getSubscriberName() + " : " + eUpdate.getMessage());
							}
						}
					}
				}
				catch (Exception ex) {
					_logger.error("Unable To Send Federated Property Updates To " + client.getSubscriberName() + " : " + ex.getMessage());
				}
			}
		}
	}
	
	// Receiving side of sendBulkPropertyUpdates. Each row's name is the sender's bound name, for
	// example *Pump1@Plant, and is looked up directly as a local thing. Only a RemoteThing gets
	// the nested values table; rows naming a missing or ordinary thing are skipped without error,
	// and a null table does nothing.
	@BrilabexServiceDefinition(
			name="ProcessRemotePropertyUpdates", 
			description="Write property values",
			isPrivate = true,
			category="Updates"
	)
	public void ProcessRemotePropertyUpdates(
			@BrilabexServiceParameter(name="updates", description="Collection of properties to be updated", baseType="INFOTABLE",aspects={"dataShape:RemotePropertyUpdates"}) InfoTable updates
			) throws Exception {
		
		if (updates == null) return;
		
		Iterator<ValueCollection> it = updates.getRows().iterator();
		while (it.hasNext()) {
			ValueCollection row = it.next();
			
			String thingName = row.getStringValue("name");
			Thing thing = ThingManager.getInstance().getEntityDirect(thingName);
			
			if (thing instanceof RemoteThing) {
				// The values column holds a nested InfoTable, unwrapped from its primitive with
				// getValue.
				InfoTable values = (InfoTable)row.get("values").getValue();
				((RemoteThing)thing).UpdateSubscribedPropertyValues(values);
			}
		}
	}
	
	// Receiving side of sendBulkEventNotifications, with the same row handling as
	// ProcessRemotePropertyUpdates: each row's bound name is resolved locally and only a
	// RemoteThing receives its nested events table.
	@BrilabexServiceDefinition(
			name="ProcessRemoteEvents", 
			description="Process remote events",
			isPrivate = true,
			category="Update"
	)
	public void ProcessRemoteEvents(
			@BrilabexServiceParameter(name="updates", description="Collection of events to be dispatched", baseType="INFOTABLE",aspects={"dataShape:RemoteEventUpdates"}) InfoTable updates
			) throws Exception {
		
		if (updates == null) return;
		
		Iterator<ValueCollection> it = updates.getRows().iterator();
		while (it.hasNext()) {
			ValueCollection row = it.next();
			
			String thingName = row.getStringValue("name");
			Thing thing = ThingManager.getInstance().getEntityDirect(thingName);
			
			if (thing instanceof RemoteThing) {
				InfoTable values = (InfoTable)row.get("values").getValue();
				((RemoteThing)thing).ProcessRemoteEvents(values);
			}
		}
	}
	
	// Lists the local things one subscriber has property or event subscriptions for, taken from
	// that client's own subscription maps. Bound names from both maps are merged in a set, so a
	// thing subscribed both ways appears once, and then translated back to thing names. Names that
	// no longer resolve are dropped, and an unknown subscriber raises a not-found request error.
	@BrilabexServiceDefinition(
			name="GetActiveSubscriptions", 
			description="Get a list of subscribed things for a specific subscriber",
			category="Monitoring"
	)
	@BrilabexServiceResult(
			name="result",
			description="List of subscribed things",
			baseType="INFOTABLE",
			aspects={"dataShape:EntityList"}
	)
	public InfoTable GetActiveSubscriptions(
			@BrilabexServiceParameter(name="subscriberName", description="Subscriber name", baseType="STRING") String subscriberName,			
			@BrilabexServiceParameter(name="maxItems", description="Maximum number of items to return", baseType="NUMBER", aspects={"defaultValue:500"}) Double maxItems
			) throws Exception {
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");
			
			FederationClient client = getClient(subscriberName);
			if (client==null) {
				throw new InvalidRequestException("Subscriber [" + subscriberName + "] not found", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);				
			}
			
			HashSet<String> boundNames = new HashSet<String>();
			boundNames.addAll(client.getPropertySubscriptions().keySet());
			boundNames.addAll(client.getEventSubscriptions().keySet());
			
			ThingManager thingManager = ThingManager.getInstance();
			
			// A null maxItems means 500. A fractional value is truncated by intValue, so 12.7
			// returns at most 12 rows.
			int nMaxItems = 500;
			if (maxItems != null)
				nMaxItems = maxItems.intValue();
			
			//Iterate subscribed things 
			Iterator<String> names = boundNames.iterator();
			while (names.hasNext()) {
				String boundName = names.next();
				String thingName = _publishedThingsByBoundName.get(boundName);
				Thing thing = thingManager.getEntity(thingName);
				if (thing != null) {
					it.addRow(thing.toValueCollection());
				}
			}
			// The limit is applied after all rows are built, so every subscribed thing is looked
			// up before trimming.
			it.topN(nMaxItems);
		return it;
	}
	
	// Lists the things one subscriber's client has recorded as bound, returning only each thing's
	// name and description rather than its full value collection.
	@BrilabexServiceDefinition(
			name="GetPublishedThings", 
			description="Get a list of things published to a specific subscriber (based on visibility permissions)",
			category="Monitoring"
	)
	@BrilabexServiceResult(
			name="result",
			description="List of published things",
			baseType="INFOTABLE",
			aspects={"dataShape:EntityList"}
	)	
	public InfoTable GetPublishedThings(
			@BrilabexServiceParameter(name="subscriberName", description="Subscriber name", baseType="STRING") String subscriberName,				
			@BrilabexServiceParameter(name="maxItems", description="Maximum number of items to return", baseType="NUMBER", aspects={"defaultValue:500"}) Double maxItems
			) throws Exception {
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");
		
		FederationClient client = getClient(subscriberName);
		if (client==null) {
			throw new InvalidRequestException("Subscriber [" + subscriberName + "] not found", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);				
		}
				
		HashSet<String> boundNames = new HashSet<String>();
		// The bound names are copied into a new set and then mapped back to thing names through
		// the bound-name map.
		boundNames.addAll(client.getBoundThings());
		
		ThingManager thingManager = ThingManager.getInstance();
		
		// Same limit rule as GetActiveSubscriptions: null gives 500 rows and fractions are
		// truncated.
		int nMaxItems = 500;
		if (maxItems != null)
			nMaxItems = maxItems.intValue();
		
		//Iterate bound things
		Iterator<String> names = boundNames.iterator();
		while (names.hasNext()) {
			String boundName = names.next();
			String thingName = _publishedThingsByBoundName.get(boundName);
			Thing thing = thingManager.getEntity(thingName);
			
			if (thing != null) {
				ValueCollection values = new ValueCollection();
				values.put("name", new StringPrimitive(thing.getName()));
				values.put("description", new StringPrimitive(thing.getDescription()));
				it.addRow(values);
			}
		}
		it.topN(nMaxItems);
		
		return it;
	}
	
	// Lists every published thing regardless of subscriber or visibility, returning each thing's
	// full value collection. The keys are copied into a set first, so the loop does not walk the
	// live map that the notify callbacks modify.
	@BrilabexServiceDefinition(
			name="GetAllPublishedThings", 
			description="Get a list of all published things",
			category="Monitoring"
	)
	@BrilabexServiceResult(
			name="result",
			description="List of all published things",
			baseType="INFOTABLE",
			aspects={"dataShape:EntityList"}
	)	
	public InfoTable GetAllPublishedThings(
			@BrilabexServiceParameter(name="maxItems", description="Maximum number of items to return", baseType="NUMBER", aspects={"defaultValue:500"}) Double maxItems
		) throws Exception {
			InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");
			HashSet<String> things = new HashSet<String>();
			things.addAll(_publishedThingsByThingName.keySet());
			
			ThingManager thingManager = ThingManager.getInstance();
			
			int nMaxItems = 500;
			if (maxItems != null)
				nMaxItems = maxItems.intValue();
			
			//Iterate published things
			Iterator<String> names = things.iterator();
			while (names.hasNext()) {
				String thingName = names.next();
				Thing thing = thingManager.getEntity(thingName);
				if (thing != null) {
					it.addRow(thing.toValueCollection());
				}
			}
			it.topN(nMaxItems);
			
			return it;
	}

	// Server-wide version of GetActiveSubscriptions. It merges the bound names from this
	// subsystem's own property and event subscription maps, so a thing subscribed by any
	// subscriber appears once.
	@BrilabexServiceDefinition(
			name="GetAllActiveSubscriptions", 
			description="Get a list of subscribed things for a specific subscriber",
			category="Monitoring"
	)
	@BrilabexServiceResult(
			name="result",
			description="List of subscribed things",
			baseType="INFOTABLE",
			aspects={"dataShape:EntityList"}
	)
	public InfoTable GetAllActiveSubscriptions(			
			@BrilabexServiceParameter(name="maxItems", description="Maximum number of items to return", baseType="NUMBER", aspects={"defaultValue:500"}) Double maxItems
			) throws Exception {
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");

		HashSet<String> boundNames = new HashSet<String>();
		boundNames.addAll(getPropertySubscriptions().keySet());
		boundNames.addAll(getEventSubscriptions().keySet());
		
		ThingManager thingManager = ThingManager.getInstance();
		
		int nMaxItems = 500;
		if (maxItems != null)
			nMaxItems = maxItems.intValue();
		
		//Iterate subscribed things 
		Iterator<String> names = boundNames.iterator();
		while (names.hasNext()) {
			String boundName = names.next();
			String thingName = _publishedThingsByBoundName.get(boundName);
			Thing thing = thingManager.getEntity(thingName);
			if (thing != null) {
				it.addRow(thing.toValueCollection());
			}
		}
		it.topN(nMaxItems);
		return it;
	}

	// Filters published things by thing shape before running the JSON query, so the query sees
	// only the name and description columns. The row limit is applied last, after the query, and a
	// null thingShape keeps every published thing that still resolves.
	@BrilabexServiceDefinition(
			name="SearchPublishedThings", 
			description="Get a list of published things",
			category="Monitoring"
	)
	@BrilabexServiceResult(
			name="result",
			description="List of published things",
			baseType="INFOTABLE",
			aspects={"dataShape:EntityList"}
	)	
	public InfoTable SearchPublishedThings(
			@BrilabexServiceParameter(name="query", description="Query definition", baseType="QUERY") JSONObject query,				
			@BrilabexServiceParameter(name="thingShape", description="Filter only for devices that implement this shape", baseType="THINGSHAPENAME") String thingShape,
			@BrilabexServiceParameter(name="maxItems", description="Maximum number of items to return", baseType="NUMBER", aspects={"defaultValue:500"}) Double maxItems
			) throws Exception {
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");
		
		ThingManager thingManager = ThingManager.getInstance();
		
		int nMaxItems = 500;
		if (maxItems != null)
			nMaxItems = maxItems.intValue();
		
		//Iterate published things 
		Iterator<String> names = _publishedThingsByThingName.keySet().iterator();
		while (names.hasNext()) {
			String thingName = names.next();
			Thing thing = thingManager.getEntity(thingName);

			if (thing != null && (thingShape == null || thing.implementsShape(thingShape))) {
				ValueCollection values = new ValueCollection();
				values.put("name", new StringPrimitive(thing.getName()));
				values.put("description", new StringPrimitive(thing.getDescription()));
				it.addRow(values);
			}
		}
		
		//Run query
		it = GenericQuery.query(it, query);
		it.topN(nMaxItems);
		
		return it;
	}
	
	// Returns one row per configured client, including disabled ones, built from each client's own
	// value collection.
	@BrilabexServiceDefinition(
			name="GetSubscriberStatus", 
			description="Get the subscriber status",
			category="Monitoring"
	)
	@BrilabexServiceResult(
			name="result",
			description="Current subscriber status",
			baseType="INFOTABLE",
			aspects={"dataShape:SubscriberStatus"}
	)
	public InfoTable GetSubscriberStatus() throws Exception {
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("SubscriberStatus");
		
		Iterator<FederationClient> clients = getClients().values().iterator();
		while (clients.hasNext()) {
			FederationClient subscriber = clients.next();
			it.addRow(subscriber.toValueCollection());
		}
		return it;
	}
	
	// Exposes the name read from ServerIdentification, the same value that createIdentifier uses
	// as the suffix of bound names.
	@BrilabexServiceDefinition(
			name="GetServerName", 
			description="Get this server's name",
			category="Monitoring"
	)
	@BrilabexServiceResult(
			name="result",
			description="Server name",
			baseType="STRING"
	)
	public String GetServerName() throws Exception {
		return getServerName();
	}
	
	// This class queries and clears the subscription maps with bound names (notifyPropertyChanged,
	// notifyThingDeleted), so the value passed here has to be in that form to match.
	public boolean hasSubscribers(String thingName) {
		return  _thingPropertySubscriptions.isSubscribedToThing(thingName) || _thingEventSubscriptions.isSubscribedToThing(thingName);
	}
	
	public ThingPropertySubscriptionMap getPropertySubscriptions() {
		return _thingPropertySubscriptions;
	}

	public boolean hasPropertySubscribers(String thingName) {
		return _thingPropertySubscriptions.isSubscribedToThing(thingName);
	}	

	public boolean isSubscribedToProperty(String thingName, String propertyName) {
		return _thingPropertySubscriptions.isSubscribedToProperty(thingName, propertyName);
	}
	
	// Adds subscriberName to the set that getPropertySubscribers later returns for this thing and
	// property, which decides who receives the value in notifyPropertyChanged.
	public void addPropertySubscription(String subscriberName, String thingName, String propertyName, PropertySubscription propertySubscription) {
		_thingPropertySubscriptions.addSubscription(subscriberName, thingName, propertyName);
	}

	public HashSet<String> getPropertySubscribers(String thingName, String propertyName) {
		return _thingPropertySubscriptions.getSubscribers(thingName, propertyName);
	}
	
	public void removePropertySubscription(String subscriberName, String thingName, String propertyName) {
		_thingPropertySubscriptions.removeSubscription(subscriberName, thingName, propertyName);
	}
	
	// Clears the server-wide map and then each client's own record of this thing's property
	// subscriptions, so the monitoring services built on either one stop listing it.
	public void removeAllPropertySubscriptionsForThing(String thingName) {
		_thingPropertySubscriptions.removeAllForThing(thingName);
		
		//Remove references from all clients
		Iterator<String> subscribers = _clients.keySet().iterator();
		while (subscribers.hasNext()) {
			String subscriberName = subscribers.next();
			// getClient needs no null check here because the key comes from the same map.
			getClient(subscriberName).removeAllPropertySubscriptionsForThing(thingName);
		}
	}

	public ThingEventSubscriptionMap getEventSubscriptions() {
		return _thingEventSubscriptions;
	}
	
	public boolean hasEventSubscribers(String thingName) {
		return _thingEventSubscriptions.isSubscribedToThing(thingName);
	}	

	public boolean isSubscribedToEvent(String thingName, String eventName) {
		return _thingEventSubscriptions.isSubscribedToEvent(thingName, eventName);
	}

	// Adds subscriberName to the set that notifyEvent uses to queue this thing's events for that
	// subscriber.
	public void addEventSubscription(String subscriberName, String thingName, String eventName) {
		_thingEventSubscriptions.addSubscription(subscriberName, thingName, eventName);
	}

	public HashSet<String> getEventSubscribers(String thingName, String eventName) {
		return _thingEventSubscriptions.getSubscribers(thingName, eventName);
	}
	
	public void removeEventSubscription(String subscriberName, String thingName, String eventName) {
		_thingEventSubscriptions.removeSubscription(subscriberName, thingName, eventName);
	}
	
	// Event counterpart of removeAllPropertySubscriptionsForThing, clearing the server-wide map
	// before each client's.
	public void removeAllEventSubscriptionsForThing(String thingName) {
		_thingEventSubscriptions.removeAllForThing(thingName);
		
		//Remove references from all clients
		Iterator<String> subscribers = _clients.keySet().iterator();
		while (subscribers.hasNext()) {
			String subscriberName = subscribers.next();
			getClient(subscriberName).removeAllEventSubscriptionsForThing(thingName);
		}
	}
	
	// Runs in a fixed order: the publish maps are built first. Then each enabled client binds the
	// published things its security context can see and is started. Only after every client is
	// handled does the update timer begin. Disabled clients are neither bound nor started, and a
	// failure on one client is logged while the others still start.
	@Override
	public void startSubsystem(ContextType contextType) throws Exception {
		
        //Identify all things to be bound
		initializePublishedThings();
		
		//Let's connect to all servers
		Iterator<String> it = _clients.keySet().iterator();
		while (it.hasNext()) {
			String subscriberName = it.next();
			FederationClient client = getClient(subscriberName);
			
			if (client.isEnabled()) {

				//Bind every entity
				SecurityContext securityContext = client.getSecurityContext();
				try {
					//Get all bound names -and make sure that we can access the things
					ArrayList<String> thingsToBind = new ArrayList<String>();
					
					Iterator<String> things = _publishedThingsByThingName.keySet().iterator();
					while (things.hasNext()) {
						String thingName = things.next();
						Thing thing = ThingUtilities.findThingDirect(thingName);
						// A null lookup, meaning the name has gone since the maps were built, or a
						// thing hidden from this subscriber's security context is left out.
						if (thing != null && thing.isVisible(securityContext)) {
							thingsToBind.add(_publishedThingsByThingName.get(thingName));
						}
					}
					
					// Bind the things to the remote server
					client.bindThings(thingsToBind);
	
					//Connect
					client.start();	
				}
				catch (Exception ex) {
					_logger.error("Unable To Connect To Federated Server [" + subscriberName + "] : " + ex.getMessage());
				}
			}
		}
		
		//Start timer thread
		startTimer();
		
	}

	// Shuts down only enabled clients, matching startSubsystem, which starts no others, and then
	// stops the timer. Each shutdown failure is logged and the loop continues.
	@Override
	public void stopSubsystem(ContextType contextType) throws Exception {
		
		
		//Let's disconnect from all servers
				Iterator<String> it = _clients.keySet().iterator();
				while (it.hasNext()) {
					String subscriberName = it.next();
					try {
						FederationClient client = getClient(subscriberName);
						if (client != null) {
							if (client.isEnabled()) {
								getClient(subscriberName).shutdown();
							}
						}
					}
					catch (Exception ex) {
						_logger.warn("Unable To Disconnect From Federated Server [" + subscriberName + "] : " + ex.getMessage());
					}
				}		
			
		//Stop timer thread
		stopTimer();
	}

	@Override
	public Boolean IsLocalRunning() throws Exception {
        // Reports running only when the base check passes and the update timer exists, so the
        // result turns false after stopTimer.
        boolean result = super.IsLocalRunning() && _timer != null;
        return Boolean.valueOf(result);		
	}

	// Builds the bound name by adding an asterisk prefix and an @server suffix; thing Pump1 on
	// server Plant gives *Pump1@Plant. The char joins as text because the next operand is a
	// String.
	public String createIdentifier(String thingName) {
		return '*' + thingName + "@" + _serverName;
	}
	
    // Timer task that runs one bulk property send and then one bulk event send per tick. The event
    // send sits in finally, so it still runs if the property send throws. Both use a fixed 60000
    // ms call timeout, and inside the task toString() is the task's own while getName() resolves
    // to the subsystem's.
    class UpdateTimerHandler extends TimerTask {
    	
        @Override
        public void run() {
        	try { sendBulkPropertyUpdates(60000); } catch (Exception e) {

				_logger.error("Unable to Send Bulk Property Updates " + toString() + " " + getName() + " : " + e.getMessage());
				LogUtilities.logInstanceExceptionDetails(getName(), FederationSubsystem.class, e);
        	}
        	finally {
        		try { sendBulkEventNotifications(60000); } catch (Exception e) { 
    				_logger.error("Unable to Send Bulk Event Updates " + toString() + " " + getName() + " : " + e.getMessage());	
    				LogUtilities.logInstanceExceptionDetails(getName(), FederationSubsystem.class, e);
        		}
        	}
        }
    }	
    
	// Points the home mashup at MonitoringFederationStatus through the base class's two-argument
	// overload.
	@Override
	public void migrateHomeMashup(boolean persist) throws Exception {
		this.migrateHomeMashup(persist, "MonitoringFederationStatus");
	}	
}
