/*
 * Wraps one communication endpoint with a message processor and a monitor thread, and builds
 * REST-style API request messages (service calls, property reads and writes, events) that it sends
 * over that endpoint and waits on. Construction runs initialize(), which creates the endpoint and
 * processor. start() starts the processor, attaches a connection factory and launches the
 * single-thread monitor. shutdown() tears these down in reverse. Each API method fills a request
 * context with a fresh global request id, this endpoint's id, an HTTP-style method, entity,
 * characteristic and target. It then goes through sendRequest, which checks the connection and
 * applies the default timeout, and any error result code becomes a GenericHTTPException.
 */
package com.brilabex.communications.client;

import com.brilabex.common.RESTAPIConstants.Characteristic;
import com.brilabex.common.RESTAPIConstants.Method;
import com.brilabex.common.exceptions.GenericHTTPException;
import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.UniqueID;
import com.brilabex.communications.client.connection.IClientConnectionFactory;
import com.brilabex.communications.client.connection.netty.NettyClientConnectionFactory;
import com.brilabex.communications.client.endpoints.ClientCommunicationEndpoint;
import com.brilabex.communications.client.endpoints.DispatchingClientEndpoint;
import com.brilabex.communications.client.processor.ClientMessageProcessor;
import com.brilabex.communications.common.endpoints.monitor.CommunicationEndpointMonitorTask;
import com.brilabex.communications.common.messaging.APIRequestMessage;
import com.brilabex.communications.common.messaging.RequestMessage;
import com.brilabex.communications.common.messaging.ResponseMessage;
import com.brilabex.communications.common.messaging.BrilabexMessage;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.relationships.RelationshipTypes.BrilabexEntityTypes;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.VariantPrimitive;
import com.brilabex.types.primitives.structs.VTQ;
import com.brilabex.types.properties.collections.PendingPropertyUpdatesByProperty;
import com.brilabex.types.properties.collections.PendingPropertyUpdatesByThing;
import com.brilabex.types.properties.collections.PropertyValueList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseClient {

	/**
	 * Service name called by readNamedProperties with a one-column table of property names.
	 */
	public static final String GET_NAMED_PROPERTIES_SERVICE = "GetNamedPropertyValues";

	private static final Logger LOG = LoggerFactory.getLogger(BaseClient.class);
	
	/**
	 * Stays null unless passed to the two-argument constructor, in which case
	 * getClientConnectionFactory returns it instead of building the default Netty factory.
	 */
	private IClientConnectionFactory _customConnectionFactory = null;

	private ClientMessageProcessor _processor;

	/**
	 * Null until start() runs and again after stopEndpointMonitor(), so getEndpointMonitor()
	 * returns null outside a started client.
	 */
	private ExecutorService _endpointMonitorService = null;
	
	private ClientCommunicationEndpoint _endpoint;
	
	/**
	 * False from construction, set true at the end of shutdown() and back to false by start();
	 * isConnected() reports false whenever it is true.
	 */
	private boolean _shutdown = false;
	
	private ClientConfigurator _config = null;

	/**
	 * Copied from the configurator in initialize(), so later changes to the configurator's name
	 * are not seen here; hasGateway() needs both this and the type to be non-empty.
	 */
	private String _gatewayName = "";

	private String _gatewayType = "";

	/**
	 * Milliseconds used by sendRequest when a caller passes null or a non-positive timeout;
	 * setDefaultRequestTimeout only ever replaces it with a positive value.
	 */
	private int _defaultRequestTimeout = 60000;
	
	/**
	 * Static, so the counter is shared by every client in the JVM and monitor thread names keep
	 * increasing across clients, starting at 1.
	 */
	private static AtomicInteger _threadFactoryID = new AtomicInteger();
	
	/**
	 * One static shape shared by all clients, with the four columns writePropertyVTQ fills per
	 * row; the field names here must match the keys put into each row.
	 */
	private static DataShapeDefinition _namedVTQDataShape = new DataShapeDefinition();
	
	static {
		_namedVTQDataShape.addFieldDefinition(new FieldDefinition("name", BaseTypes.STRING));
		_namedVTQDataShape.addFieldDefinition(new FieldDefinition("time", BaseTypes.DATETIME));
		_namedVTQDataShape.addFieldDefinition(new FieldDefinition("value", BaseTypes.VARIANT));
		_namedVTQDataShape.addFieldDefinition(new FieldDefinition("quality", BaseTypes.STRING));
	}
	
	/**
	 * Client constructor that will create the default Client WebSocket factory using the default properties found in {@link ClientConfigurator}.
	 * @param config Configuration for the Client
	 * @throws Exception If the endpoint could not be initialized, or those exceptions thrown from sub-classes
	 */
	public BaseClient(ClientConfigurator config) throws Exception {
		_config = config;
		// Called from the constructor, so a subclass override of initialize() runs before the
		// subclass's own constructor body and field initializers.
		initialize();
	}
	
	/**
	 * Client constructor that will create a Client with a user specified WebSocket factory.
	 * If <code>connectionFactory</code> is null, the default factory is used.
	 * @param config Configuration for the Client
	 * @throws Exception If the endpoint could not be initialized, or those exceptions thrown from sub-classes
	 */
	public BaseClient(ClientConfigurator config, IClientConnectionFactory connectionFactory) throws Exception {
		_config = config;
		_customConnectionFactory = connectionFactory;
		initialize();
	}
	
	/**
	 * Method to access the ClientConfigurator.
	 * @return The configuration for this client.
	 */
	public ClientConfigurator getClientConfigurator() {
		return this._config;
	}
	
	/**
	 * Getter for the default timeout for requests.  This value is used to limit how long requests
	 * {@link #sendRequest(RequestMessage, Integer)} will be blocked waiting for a response if a timeout
	 * value is not specified for the request.
	 * @return default timeout for requests in milliseconds
	 */
	public int getDefaultRequestTimeout() {
		return _defaultRequestTimeout;
	}

	/**
	 * Setter for the default timeout for requests.  This value is used to limit how long calls to {@link #sendRequest(RequestMessage, Integer)}
	 * will be blocked waiting for a response if a timeout value is not specified.
	 * <p>
	 * Note that only timeouts greater than 0 will be set.
	 * 
	 * @param defaultRequestTimeout a positive value to be used as the default timeout
	 */
	public void setDefaultRequestTimeout(int defaultRequestTimeout) {
		// Zero and negative values are silently ignored; for example setDefaultRequestTimeout(-5)
		// leaves the timeout at 60000.
		if (defaultRequestTimeout > 0) {
			_defaultRequestTimeout = defaultRequestTimeout;
		}
	}
	
	/**
	 * Method that should be called to initialize the client.
	 * Invokes the initialization of both ClientMessageProcessor and the WebSockets.
	 * @throws Exception If there is an error
	 */
	protected void initialize() throws Exception {
		// The endpoint must exist before initializeMessageProcessor(), which attaches the
		// processor to it.
		_endpoint = new DispatchingClientEndpoint(UniqueID.globalCounter(), getClientConfigurator());
		_gatewayName = getClientConfigurator().getName();
		_gatewayType = getClientConfigurator().getType();
		
		initializeMessageProcessor();
		
		getEndpoint().setName(getClientConfigurator().getName());
	}
	
	/**
	 * Initialize the Client Message Processor
	 */
	protected void initializeMessageProcessor() {
		// Thread pool bounds, idle timeout and queue size all come from the configurator; the
		// processor is built here but only started in start().
		_processor = new ClientMessageProcessor(getClientConfigurator().getMinThreads(), getClientConfigurator().getMaxThreads(),
				getClientConfigurator().getThreadTimeout(), getClientConfigurator().getQueueSize());
		
		// register the default handlers
		_processor.registerRequestHandler(new DefaultRequestHandler());
		// The defaults only log or do nothing; callers add real handlers through
		// registerRequestHandler and registerResponseHandler.
		_processor.registerResponseHandler(new DefaultResponseHandler());
		
		_endpoint.setMessageProcessor(_processor);
	}
	
	/**
	 * method used to return the default websockets connection factory.
	 * Will create the default connection factory using the default configuration properties found in {@link ClientConfigurator}.
	 * @return A websockets client connection factory that can be used for creating and
	 * establishing websocket connections.
	 */
	private IClientConnectionFactory createDefaultClientConnectionFactory() {
		// Builds a new factory on every call, taking ping rate, connect and ping timeouts and
		// maximum message size from the configurator.
		return new NettyClientConnectionFactory.Builder()
				.setIdlePingRate(getClientConfigurator().getIdlePingRate())
				.setConnectTimeout(getClientConfigurator().getConnectTimeout())
				.setPingTimeout(getClientConfigurator().getPingTimeout())
				.setMaxMessageSize(getClientConfigurator().getMaxMessageSize())
				.build();
	}

	/**
	 * Method used to return the websockets connection factory. Will use a user specified factory
	 * if one was passed into this class' constructor, else the default will be created.
	 * @return A websockets client connection factory that can be used for creating and
	 * establishing websocket connections.
	 */
	private IClientConnectionFactory getClientConnectionFactory() {
		if(_customConnectionFactory != null)
			return _customConnectionFactory;
		// Only reached when no custom factory was supplied; start() is the caller, so each start()
		// without a custom factory gets a freshly built default factory.
		return createDefaultClientConnectionFactory();
	}
	
	public boolean isShutdown() {
		return _shutdown;
	}
	
	public String getGatewayName() {
		return _gatewayName;
	}
	
	public String getGatewayType() {
		return _gatewayType;
	}
	
	public boolean hasGateway() {
		// A gateway is only reported when both the name and the type taken from the configurator
		// are non-empty.
		return StringUtilities.isNonEmpty(_gatewayName) && StringUtilities.isNonEmpty(_gatewayType);
	}
	
	public ExecutorService getEndpointMonitor() {
		return _endpointMonitorService;
	}
	
	public int getId() {
		return _endpoint.getId();
	}
	
	public ClientCommunicationEndpoint getEndpoint() {
		return _endpoint;
	}
	
	public void connect() throws Exception {
		_endpoint.connect();
	}
	
	public void disconnect() throws Exception {
		_endpoint.close();
	}
	
	// API Calls
	
	public InfoTable invokeService(BrilabexEntityTypes entityType, String entityName, String service, ValueCollection parameters, Integer timeout) throws TimeoutException, ConnectionException, Exception {
		// Request body is a POST to the entity's Services characteristic with the service name as
		// target and the given values as its parameters.
		APIRequestMessage message = new APIRequestMessage();
		setMessageAuthentication(message);
		
		message.getRequestContext().setRequestId(UniqueID.globalCounter());
		message.getRequestContext().setEndpointId(_endpoint.getId());
		message.getRequestContext().setMethod(Method.POST);
		message.getRequestContext().setEntityType(entityType);
		message.getRequestContext().setEntityName(entityName);
		message.getRequestContext().setCharacteristic(Characteristic.Services);
		message.getRequestContext().setTarget(service);
		message.getRequestContext().setParameters(parameters);

		// send the request
		ResponseMessage response = sendRequest(message, timeout);
		
		// Any error result code is thrown as GenericHTTPException carrying the whole response;
		// only a non-error response yields the result table.
		if(response.getResponseContext().getResultCode().isError())
			throw new GenericHTTPException(response);
		
		return response.getResponseContext().getResult();
	}
	
	public void writeProperty(BrilabexEntityTypes entityType, String entityId, String name, IPrimitiveType value, Integer timeout) throws TimeoutException, ConnectionException, Exception {
		ValueCollection propertyValues = new ValueCollection();
		// The single name and value become a one-entry collection so the write goes through the
		// same PUT path as multiple properties.
		propertyValues.put(name, value);
		writeProperties(entityType, entityId, propertyValues, timeout);
	}
	
	public void writeProperties(BrilabexEntityTypes entityType, String entityId, ValueCollection propertyValues, Integer timeout) throws TimeoutException, ConnectionException, Exception {
		APIRequestMessage message = new APIRequestMessage();
		setMessageAuthentication(message);
		
		message.getRequestContext().setRequestId(UniqueID.globalCounter());
		message.getRequestContext().setEndpointId(_endpoint.getId());
		message.getRequestContext().setMethod(Method.PUT);
		message.getRequestContext().setEntityType(entityType);
		message.getRequestContext().setEntityName(entityId);
		message.getRequestContext().setCharacteristic(Characteristic.Properties);
		// Target "*" with PUT means the keys of propertyValues name the properties to write,
		// rather than a single property in the target.
		message.getRequestContext().setTarget("*");
		message.getRequestContext().setParameters(propertyValues);

		// send the request
		ResponseMessage response = sendRequest(message, timeout);

		if(response.getResponseContext().getResultCode().isError())
			throw new GenericHTTPException(response);
	}
	
	public void writePropertyVTQ(BrilabexEntityTypes entityType, String entityId, String name, VTQ value, Integer timeout) throws TimeoutException, ConnectionException, Exception {
		InfoTable propertyValues = new InfoTable();
		// Rows must follow the shared shape: name, time, value and quality.
		propertyValues.setDataShape(_namedVTQDataShape);
		
		ValueCollection values = new ValueCollection();
		values.put("name", new StringPrimitive(name));
		values.put("time", new DatetimePrimitive(value.getTime()));
		values.put("value",  new VariantPrimitive(value.getValue()));
		// Quality is sent as the enum constant's name string, with the time and value wrapped in
		// their primitive types.
		values.put("quality", new StringPrimitive(value.getQuality().name()));
				
		propertyValues.addRow(values);
		// Sends a table with exactly one row through the table-based overload.
		writePropertiesVTQ(entityType, entityId, propertyValues, timeout);
	}
	
	public void writePropertiesVTQ(BrilabexEntityTypes entityType, String entityId, InfoTable propertyValues, Integer timeout) throws TimeoutException, ConnectionException, Exception {
		APIRequestMessage message = new APIRequestMessage();
		setMessageAuthentication(message);
		
		message.getRequestContext().setRequestId(UniqueID.globalCounter());
		message.getRequestContext().setEndpointId(_endpoint.getId());
		message.getRequestContext().setMethod(Method.POST);
		message.getRequestContext().setEntityType(entityType);
		message.getRequestContext().setEntityName(entityId);
		message.getRequestContext().setCharacteristic(Characteristic.Services);
		// VTQ writes go through the UpdatePropertyValues service rather than the Properties
		// characteristic, with the table passed under the parameter "values".
		message.getRequestContext().setTarget("UpdatePropertyValues");
		
		ValueCollection params = new ValueCollection();
		params.put("values", new InfoTablePrimitive(propertyValues));
		message.getRequestContext().setParameters(params);

		// send the request
		ResponseMessage response = sendRequest(message, timeout);
		if(response.getResponseContext().getResultCode().isError())
			throw new GenericHTTPException(response);
	}

	/**
	 * For each thing with a non-empty pending list, drains its updates, sends them as a table to
	 * UpdateSubscribedPropertyValues on that Thing, and on failure puts the drained values back
	 * before rethrowing. Things visited before the failure stay sent and drained, while later
	 * things are not attempted; a null list does nothing.
	 */
	public void writePropertiesVTQ(BrilabexEntityTypes entityType, PendingPropertyUpdatesByThing pendingUpdateList, Integer timeout) throws TimeoutException, ConnectionException, Exception {
		if(pendingUpdateList != null) {
			for(String thingName : pendingUpdateList.keySet()) {
				if(CollectionUtilities.isNonEmpty(pendingUpdateList.getPendingUpdates(thingName))) {
					// Draining removes the updates from the pending list before the call, which is
					// why the catch block has to restore them.
					PendingPropertyUpdatesByProperty updates = pendingUpdateList.drainPendingUpdates(thingName);
					ValueCollection parameters = new ValueCollection();
					parameters.put("values", new InfoTablePrimitive(updates.toInfoTable()));

					try {
						// Always addresses Things, whatever entityType was passed, and the timeout
						// rules of sendRequest apply.
						invokeService(BrilabexEntityTypes.Things, thingName, "UpdateSubscribedPropertyValues", parameters, timeout);
					} catch(Exception eUpdate) {
						for(String propertyKey : updates.keySet()) {
							PropertyValueList propertyUpdates = updates.get(propertyKey);
							// Each drained property list is handed back through replaceInQueue on
							// the same thing and property key so that a later call can resend it.
							pendingUpdateList.getPendingUpdates(thingName).get(propertyKey).replaceInQueue(propertyUpdates);
						}
						// Rethrowing stops the loop, so one failing thing prevents updates for the
						// remaining things in this call.
						throw eUpdate;
					}
				}
			}
		}
	}
	
	public void fireEvent(BrilabexEntityTypes entityType, String entityId, String name, ValueCollection eventPayload, Integer timeout) throws TimeoutException, ConnectionException, Exception {
		APIRequestMessage message = new APIRequestMessage();
		setMessageAuthentication(message);
		
		message.getRequestContext().setRequestId(UniqueID.globalCounter());
		message.getRequestContext().setEndpointId(_endpoint.getId());
		message.getRequestContext().setMethod(Method.POST);
		message.getRequestContext().setEntityType(entityType);
		message.getRequestContext().setEntityName(entityId);
		// Events are POSTed with the event name as target and the payload collection as the
		// request parameters.
		message.getRequestContext().setCharacteristic(Characteristic.Events);
		message.getRequestContext().setTarget(name);
		message.getRequestContext().setParameters(eventPayload);
		
		// send the request
		ResponseMessage response = sendRequest(message, timeout);
		if(response.getResponseContext().getResultCode().isError())
			throw new GenericHTTPException(response);
	}
	
	public InfoTable readProperties(BrilabexEntityTypes entityType, String entityId, Integer timeout) throws TimeoutException, ConnectionException, Exception {
		// "*" as the target asks the Properties characteristic for every property of the entity in
		// one GET.
		return readProperty(entityType, entityId, "*", timeout);
	}
	
	public InfoTable readNamedProperties(BrilabexEntityTypes entityType, String entityId, List<String> names, Integer timeout) throws TimeoutException, ConnectionException, Exception {
		ValueCollection params = new ValueCollection();
		
		InfoTable it = new InfoTable();
		// One STRING column "name", with one row per requested name; an empty list sends a table
		// with no rows, and a null list fails with NullPointerException while iterating.
		it.getDataShape().addFieldDefinition(new FieldDefinition("name", BaseTypes.STRING));
		for(String name : names) {
			ValueCollection values = new ValueCollection();
			values.put("name",  new StringPrimitive(name));
			it.addRow(values);
		}
		params.put("propertyNames", new InfoTablePrimitive(it));
		
		return this.invokeService(entityType, entityId, GET_NAMED_PROPERTIES_SERVICE, params, timeout);
	}
	
	public InfoTable readProperty(BrilabexEntityTypes entityType, String entityId, String name, Integer timeout) throws TimeoutException, ConnectionException, Exception {
		APIRequestMessage message = new APIRequestMessage();
		setMessageAuthentication(message);
		
		message.getRequestContext().setRequestId(UniqueID.globalCounter());
		message.getRequestContext().setEndpointId(_endpoint.getId());
		// A GET carries no parameters; the property name alone selects what is read.
		message.getRequestContext().setMethod(Method.GET);
		message.getRequestContext().setEntityType(entityType);
		message.getRequestContext().setEntityName(entityId);
		message.getRequestContext().setCharacteristic(Characteristic.Properties);
		message.getRequestContext().setTarget(name);

		// send the request
		ResponseMessage response = sendRequest(message, timeout);
		if(response.getResponseContext().getResultCode().isError())
			throw new GenericHTTPException(response);
		
		return response.getResponseContext().getResult();
	}

	protected void setMessageAuthentication(BrilabexMessage message) {
		
		// Only an authenticated endpoint supplies a session id; otherwise the message goes out
		// without one and only a warning is logged, so the server decides how to treat it.
		if(getEndpoint().isAuthenticated()){
			Integer sessionId = getEndpoint().getBrilabexSessionId();	
			message.getContext().setSessionId(sessionId);
		} else {
			LOG.warn("Unable to set message authentication because Client CommunicationEndpoint is not authenticated");
		}
	}

	public void registerRequestHandler(IRequestHandler handler) {
		_processor.registerRequestHandler(handler);
	}
	
	public void registerResponseHandler(IResponseHandler handler) {
		_processor.registerResponseHandler(handler);
	}

	/**
	 * Distinguishes a missing endpoint from one that exists but is not connected, throwing
	 * ConnectionException with a different message in each case.
	 */
	public void checkConnection() throws ConnectionException {
		if(_endpoint != null) {
			if(!_endpoint.isConnected()) {
				throw new ConnectionException("Client is not connected");
			}
		} else {
			throw new ConnectionException("Client does not have an endpoint connected");
		}
	}
	
	public boolean isConnected() {
		// After shutdown() this reports false even if the endpoint object still reports a
		// connection.
		if(isShutdown()) return false;
		
		return getEndpoint() != null ? getEndpoint().isConnected() : false;
	}

	protected ResponseMessage sendRequest(RequestMessage message, Integer timeout) throws TimeoutException, ConnectionException, Exception {
		// The connection check runs before any timeout handling, so a disconnected client fails at
		// once with ConnectionException instead of waiting.
		checkConnection();
		// For example, a null or 0 timeout becomes 60000 ms unless setDefaultRequestTimeout
		// changed the default; a positive timeout is passed through unchanged.
		if ((timeout == null) || (timeout <= 0)) {
			timeout = getDefaultRequestTimeout();
		}
		
		return _endpoint.sendRequest(message, timeout);
	}
	
	/**
	 * Returns a new single-element list on each call; this is the list handed to the monitor task,
	 * and a subclass can override it to supply more endpoints.
	 */
	protected List<ClientCommunicationEndpoint> getClientEndpoints() {
		ArrayList<ClientCommunicationEndpoint> endpoints = new ArrayList<ClientCommunicationEndpoint>();
		endpoints.add(getEndpoint());
		return endpoints;
	}
	
	/**
	 * Order matters: the processor is started before the endpoint gets a connection factory and
	 * before the monitor begins, so messages arriving on a new connection find a running
	 * processor.
	 */
	public void start() throws Exception {	
		// start the processing engine
		_processor.start();
		
		// create the client connection factory that will be used for this end point
		_endpoint.setClientConnectionFactory(getClientConnectionFactory());
	
		// Failures while starting the monitor are logged inside startEndpointMonitor and not
		// thrown, so start() still finishes and clears the shutdown flag.
		startEndpointMonitor();
		
		_shutdown = false;
	}

	/**
	 * Reverses start(): the monitor is stopped first, then the endpoint is closed, then the
	 * processor stops, and the endpoint's connection factory is closed last.
	 */
	public void shutdown() throws Exception {
		// stop the endpoint monitor
		stopEndpointMonitor();
		
		// close the endpoint
		disconnect();
		
		// stop the message processor
		_processor.shutdown();		
		
		// close connection factory
		_endpoint.getClientConnectionFactory().close();
		
		// Set only after every step succeeded; an exception in any earlier step leaves the flag
		// false.
		_shutdown = true;
	}
	
	private void startEndpointMonitor() {
		try {
			// A single-thread executor runs exactly one monitor task, on a daemon thread named by
			// the factory below.
			_endpointMonitorService = Executors.newSingleThreadExecutor(new EndpointMonitorThreadFactory());
			// The task gets the endpoint list and the configurator's reconnect interval.
			CommunicationEndpointMonitorTask monitorTask = new CommunicationEndpointMonitorTask(getClientEndpoints(), getClientConfigurator().getReconnectInterval());
			getEndpointMonitor().execute(monitorTask);
		}
		catch(Exception x) {
			LOG.error("ERROR occurred trying to start CommunicationEndpoint Monitor: {}", x.toString());				
		}
	}
	
	private void stopEndpointMonitor() {
		LOG.info("CommunicationEndpoint Monitor - STOPPING...");
		// shutdownNow interrupts the running monitor thread and discards any tasks still queued;
		// the reference is then cleared.
		getEndpointMonitor().shutdownNow();
		_endpointMonitorService = null;
		LOG.info("CommunicationEndpoint Monitor - OFF");	
	}
	
	private class DefaultRequestHandler implements IRequestHandler {

		@Override
		public void handleRequest(APIRequestMessage request, ResponseMessage response) throws Exception {
			// Only logs the request; the response object is left as it is.
			LOG.warn("Using default request handler. {}", request);
		}
	}

	/**
	 * Placeholder that accepts every response and does nothing with it.
	 */
	private class DefaultResponseHandler implements IResponseHandler {

		@Override
		public void handleResponse(ResponseMessage message) throws Exception {
		}
	}
	
	private class EndpointMonitorThreadFactory implements ThreadFactory {

		@Override
		public Thread newThread(Runnable r) {
	           Thread thread = new Thread(r);
	           // Names look like "Client-EndpointMonitor-1", numbered by the shared static
	           // counter.
	           thread.setName("Client-EndpointMonitor-" + Integer.toString(_threadFactoryID.incrementAndGet()));
	           // Daemon threads do not keep the JVM alive, so a client that is never shut down
	           // does not block process exit through this thread.
	           thread.setDaemon(true);
	           return thread;			
		}
	}

}
