/*
 * Base class for one side of a message link: it holds a list of connections, sends each message
 * over a connection picked at random, and pairs outbound requests with their replies. sendRequest
 * stores a ResponseSynchronizationContext under a long key before sending, then blocks on it until
 * it is completed elsewhere or the timeout runs out. Inbound API requests are tracked by compound
 * id in a second map, and cleanupDeadRequests sweeps out the ones that have gone quiet.
 * Connections are added and removed under the instance lock, and removing the last one notifies
 * the observer and the container.
 */
package com.brilabex.communications.common.endpoints;

import com.brilabex.common.utils.SimplifiedConcurrentHashMap;
import com.brilabex.communications.common.ObjectToString;
import com.brilabex.communications.common.connections.IConnection;
import com.brilabex.communications.common.coordination.RequestSynchronizationContext;
import com.brilabex.communications.common.coordination.ResponseSynchronizationContext;
import com.brilabex.communications.common.messaging.APIRequestMessage;
import com.brilabex.communications.common.messaging.AuthRequestMessage;
import com.brilabex.communications.common.messaging.RequestMessage;
import com.brilabex.communications.common.messaging.ResponseMessage;
import com.brilabex.communications.common.messaging.BrilabexMessage;
import com.brilabex.communications.common.protocol.PacketCollection;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CommunicationEndpoint {

	private static Logger _logger = LoggerFactory.getLogger(CommunicationEndpoint.class);
	
	// the amount of time since the last packet after which a request is considered dead
	private static int DEAD_REQUEST_REMOVAL_TIME = 60000;
	
	// the amount of time that needs to pass before checking if requests are dead.
	private static int DEAD_REQUEST_CHECK_FREQUENCY = 60000;
	
	/**
	 * Shared by every endpoint in the process, so ids from generateID are unique across instances
	 * until the counter wraps.
	 */
	private static AtomicInteger _idGenerator = new AtomicInteger();
	/**
	 * One shared no-op observer, used as the starting value of _observer for every instance.
	 */
	private static DefaultObserver _defaultObserver = new DefaultObserver();
	
	/**
	 * Stays -1 when the no-argument constructor is used and setId is never called.
	 */
	private Integer _id = -1;
	/**
	 * Identifies the endpoint across the cluster; null for endpoints that have none, such as
	 * client endpoints.
	 */
	private UUID _globalId = null;
	private String _name = null;
	/**
	 * When true, every sent message is followed by a ping on the same connection.
	 */
	private boolean _pingAfterSend = false;
	/**
	 * Lock held while connections are registered with or unregistered from this endpoint.
	 */
	private final Object _endpointLifecycleSync = new Object();
	
	/**
	 * The -1 default makes isAuthenticated false until a session id of zero or more is set.
	 */
	private Integer _brilabexSessionId = -1;
	
	/**
	 * In milliseconds; this is the default for _timeout and so for the one-argument sendRequest.
	 */
	private static int SYNCHRONOUS_TIMEOUT = 60000; //60 secs
	
	private IMessageProcessor _messageProcessor = null;
	/**
	 * Starts as the shared no-op observer, so hasEndpointObserver is true until
	 * unregisterEndpointObserver sets it to null.
	 */
	private ICommunicationEndpointObserver _observer = _defaultObserver;
	private int _timeout = SYNCHRONOUS_TIMEOUT;
	
	/**
	 * Set at construction, so the first sweep in cleanupDeadRequests cannot run until more than
	 * DEAD_REQUEST_CHECK_FREQUENCY ms after the endpoint is created.
	 */
	private long _lastCleanupScan = System.currentTimeMillis();
	
	/**
	 * CopyOnWriteArrayList lets ping, close and getOpenConnectionCount iterate or count without
	 * the lock while other threads register or unregister; each iteration sees the list as it was
	 * when it began.
	 */
	private List<IConnection> _connections = new CopyOnWriteArrayList<IConnection>();
	
	private IEndpointContainer _container = null;
	
	private int _maxBinaryMessageSize = 8192;
	private int _maxTextMessageSize = 1024;
	
	/**
	 * Entries exist only while a sendRequest or sendConnectionAuthRequest call is waiting; each
	 * call removes its key in its finally block.
	 */
	private SimplifiedConcurrentHashMap<Long, ResponseSynchronizationContext> _pendingOutboundRequests = new SimplifiedConcurrentHashMap<Long, ResponseSynchronizationContext>();
	/**
	 * Keyed by the message context's compound id; entries are removed only by cleanupDeadRequests.
	 */
	private SimplifiedConcurrentHashMap<Long, RequestSynchronizationContext> _pendingInboundRequests = new SimplifiedConcurrentHashMap<Long, RequestSynchronizationContext>();

	public int getMaxBinaryMessageSize() { return _maxBinaryMessageSize; }
	public void setMaxBinaryMessageSize(int value) { _maxBinaryMessageSize = value; }
	public int getMaxTextMessageSize() { return _maxTextMessageSize; }
	public void setMaxTextMessageSize(int value) { _maxTextMessageSize = value; }
	
	protected SimplifiedConcurrentHashMap<Long, ResponseSynchronizationContext> getPendingOutboundRequests() { return _pendingOutboundRequests; }
	protected SimplifiedConcurrentHashMap<Long, RequestSynchronizationContext> getPendingInboundRequests() { return _pendingInboundRequests; }
	
	protected CommunicationEndpoint() {}
	
	protected CommunicationEndpoint(Integer id) {
		
		setId(id);
	}
	
	protected CommunicationEndpoint(Integer id, UUID globalId) {
		
		setId(id);
		_globalId = globalId;
	}
	
	/**
	 * Get-or-create: the first packet of a request creates its context, and later packets with the
	 * same compound id reuse it. Locking the map makes the check and the put one step, so two
	 * threads cannot create two contexts for one id.
	 */
	protected RequestSynchronizationContext checkPendingInboundRequest(APIRequestMessage message) {
		
		RequestSynchronizationContext sync = null;
		
		long contextId = message.getContext().getCompoundId();
		
		synchronized(getPendingInboundRequests()) {
			
			if (getPendingInboundRequests().containsKey(contextId)) {
				sync = getPendingInboundRequests().get(contextId);
			}
			else {
				sync = new RequestSynchronizationContext(message);
				getPendingInboundRequests().put(contextId, sync);
			}
		}
			
		return sync;
	}
	
	/**
	 * The first call returns 1. When the counter has reached Integer.MAX_VALUE, it is reset to 1
	 * before the increment, so the next id is 2. Ids therefore never become negative or zero after
	 * wrapping. The method is also synchronized so the reset and the increment do not interleave
	 * between threads.
	 */
	public static synchronized int generateID() {
		
		_idGenerator.compareAndSet(Integer.MAX_VALUE, 1);
		
		int generatedID = _idGenerator.incrementAndGet();
		
		if (_logger.isDebugEnabled())
			_logger.debug("Generating Endpoint ID [{}]", generatedID);
		
		return generatedID;
			
	}
	
	/**
	 * Id of the endpoint.
	 */
	public Integer getId() {
		return _id;
	}
	
	/**
	 * @param value The id value to set.
	 */
	protected void setId(Integer value) {
		_id = value;
	}
	
	public UUID getGlobalId() { return _globalId; }
	
	public Object getEndpointLifecycleSync() { return _endpointLifecycleSync; }
	
	public String getName() { return _name; }
	public void setName(String value) { _name = value; }
	
	/**
	 * Authenticated means the session id is non-null and at least 0. For example, a value of 0
	 * counts as authenticated, while the default of -1 does not.
	 */
	public boolean isAuthenticated() {
		
		boolean isAuthenticated = false;
		
		if ((getBrilabexSessionId() != null) && (getBrilabexSessionId().intValue() > -1)) {
			isAuthenticated = true;
		}
		
		return isAuthenticated;
	}
	
	/**
	 * Returns true if this instance is a client endpoint.
	 */
	public abstract boolean isClientEndpoint();
	
	public Integer getBrilabexSessionId() { return _brilabexSessionId; }
	
	/**
	 * Sets the Brilabex session id of this endpoint.
	 * @param value The session id
	 */
	public void setBrilabexSessionId(Integer value) {
		_brilabexSessionId = value;
	}
	
	/**
	 * Rate-limited sweep. With the last scan at t=0, a call at t=59000 does nothing, while a call
	 * at t=61000 scans and drops every inbound context whose last packet is more than 60000 ms
	 * old. The scan time is updated only when a scan actually runs.
	 */
	protected void cleanupDeadRequests() {
		
		long now = System.currentTimeMillis();
		
		long diff = now - _lastCleanupScan;
		
		if (diff > DEAD_REQUEST_CHECK_FREQUENCY) {
			
			if (_logger.isTraceEnabled())
				_logger.trace("checking for dead requests [endpoint id: {}]", getId());
			
			// Contexts are collected first and removed in a second loop, keeping the map unchanged
			// while its values are being iterated.
			ArrayList<RequestSynchronizationContext> requestsToRemove = new ArrayList<RequestSynchronizationContext>();
			
			for (RequestSynchronizationContext syncContext : getPendingInboundRequests().values()) {
				
				long lastPacketTime = syncContext.getLastPacketTime();
				
				long deadWindow = now - lastPacketTime;
				
				if (deadWindow > DEAD_REQUEST_REMOVAL_TIME) {
					
					// we found a dead request, remove it
					if (_logger.isWarnEnabled())
						_logger.warn("Dead RequestSynchronizationContext found [request id: {}]", syncContext.getSyncRequestId());
					
					requestsToRemove.add(syncContext);
				}
			}
			
			for (RequestSynchronizationContext syncContext : requestsToRemove) {
				
				getPendingInboundRequests().remove(syncContext.getSyncRequestId());
			}
			
			_lastCleanupScan = now;
		}
	}
	
	/**
	 * Closes all connections of this endpoint.
	 */
	public void close() {
		
		// Runs under the same instance lock as registerConnection and unregisterConnection. A
		// connection whose close throws is logged and the loop carries on with the rest. The list
		// itself is not emptied here.
		synchronized(this) {
			
			if (_logger.isDebugEnabled()) _logger.debug("[Endpoint id: {}] closing", getId());
			
			for (IConnection connection : getConnections()){
				
				try {
					connection.close();
				}
				catch(Exception e) {
					
					_logger.error("Error attempting to close connection {}: ", connection, e);
				}
				connection = null;
			}
		}
	}
	
	/**
	 * Gets a value indicating if the endpoint has open connections and is authenticated.
	 */
	public boolean isConnected() {
		
		// Both conditions must hold: an endpoint with open connections but a session id of -1
		// reports false.
		return (getOpenConnectionCount() > 0 && this.isAuthenticated()) ? true : false;
	}
	
	private IEndpointContainer getContainer() { return _container; }
	
	/**
	 * Registers the given container as the container this endpoint
	 * belongs to.
	 */
	public void registerContainer(IEndpointContainer value) {
		
		_container = value;
	}
	
	/**
	 * Unregisters the container this instance was added to.
	 */
	public void unregisterContainer() {
		
		_container = null;
	}
	
	/**
	 * Returns true if this instance has a container.
	 */
	public boolean hasContainer() {
	
		return (getContainer() != null);
	}
	
	protected List<IConnection> getConnections() {
		return _connections;
	}
	
	public int getOpenConnectionCount() {
		
		return getConnections().size();
	}
	
	/**
	 * Takes the instance lock, like unregisterConnection and getConnection. A connection
	 * registered twice appears twice in the list, which doubles its chance of being picked in
	 * getConnection.
	 */
	public void registerConnection(IConnection connection) {
		
		synchronized(this) {
		
			boolean added = getConnections().add(connection);
			
			if (added) {
				
				if (_logger.isDebugEnabled())
					_logger.debug("[Endpoint id: {}, connection id: {}] added Connection", getId(), connection.getId());
			}
			else {
				
				_logger.error("[Endpoint id: {}, connection id: {}] FAILED to add Connection", getId(), connection.getId());
			}
		}
	}

	/**
	 * Removes one occurrence of the connection. Only when the list becomes empty does it call
	 * endpointClosed on the observer, whose errors are logged at info level and swallowed, and
	 * then ask the container to remove this endpoint by id. A container failure is rethrown as a
	 * plain Exception. Both callbacks run while the instance lock is still held.
	 */
	public void unregisterConnection(IConnection connection) throws Exception {
		
		synchronized(this) {
		
			boolean removed = getConnections().remove(connection);
			
			if (removed) {
				
				if (_logger.isDebugEnabled()) 
					_logger.debug("[Endpoint id: {}, connection id: {}] removed Connection", getId(), connection.getId());

				// Starts at 0, so if reading the count fails, the endpoint is treated as having no
				// connections and the closing callbacks still run.
				int openConnectionCount = 0;
				
				try {
					openConnectionCount = getOpenConnectionCount();
				}
				catch (Exception eGetCount) {
					_logger.error("Unable To Get Open Connection Count on [endpoint id: {}] : {}", getId(), eGetCount.getMessage());
				}
				
				// if there are no more connections for this endpoint, close it and issue callbacks
				if (openConnectionCount == 0) {
						
					if (_logger.isInfoEnabled()) _logger.info("All Connections are closed [endpoint id: {}]", getId());
					
					// issue the Endpoint Observer callback
					if (hasEndpointObserver()) {
						try {
							getEndpointObserver().endpointClosed(this);
						}
						catch(Exception e) {
							
							if (_logger.isInfoEnabled()) _logger.info("Error notifying CommunicationEndpoint Observer of Closed on Endpoint [id: {}]", getId());
						}
					}
					
					// notify the Container
					if (hasContainer()) {
						
						if (_logger.isInfoEnabled()) _logger.info("Notifying CommunicationEndpoint Container to remove Endpoint [id: {}]", getId());
						
						try {
							getContainer().removeEndpoint(getId());
						}
						catch (Exception e) {
							
							final String errorMsg = String.format("Error Removing Communication Endpoint From Container [id: %d, error: %s]", getId(), e.getMessage());
							
							_logger.error(errorMsg);
							throw new Exception(errorMsg);
						}
					}
				}
			}
			else {
				
				_logger.error("[Endpoint id: {}, connection id: {}, connection name: {}] FAILED to remove Connection - was not found", getId(), connection.getId(), getName());
			}
		}
	}	
	
	private void releaseConnection(IConnection connection) {
	}
	
	/**
	 * Picks a connection uniformly at random under the instance lock, so the size it reads and the
	 * get it does stay consistent with concurrent register and unregister calls. For example, with
	 * 3 connections the index is 0, 1 or 2. With none, it throws instead of returning null.
	 */
	public IConnection getConnection() throws Exception {
		
		IConnection connection = null;
		
		if (_logger.isTraceEnabled()) _logger.trace("attempting to acquire LOCK on CommunicationEndpoint [endpoint id: {}]", getId());
		synchronized(this) {
			
			if (_logger.isTraceEnabled()) _logger.trace("LOCK acquired successfully on CommunicationEndpoint [endpoint id: {}]", getId());
			// get a random connection 
			int lo = 0;
			int hi = getConnections().size();
			
			if (hi > 0) {
			
				// The upper bound is exclusive, so randomIndex is always a valid index below hi.
				int randomIndex = ThreadLocalRandom.current().nextInt(lo, hi);
				
				connection = getConnections().get(randomIndex);
				
				if (_logger.isTraceEnabled()) _logger.trace("using websocket connection [endpoint id: {}, connection index: {}]", getId(), randomIndex);
			}
			else {
				throw new Exception("No open connections were available on endpoint " + getId());
			}
		}
		
        return connection;
	}
	/**
	 * Messages of up to 8192 bytes are written in one go. Larger ones are split by
	 * PacketCollection, so 8192 goes out as a single packet and 8193 as several. If no connection
	 * is open, getConnection throws before the try block is entered.
	 */
	public void sendMessage(BrilabexMessage message) throws Exception {
	
		if (_logger.isTraceEnabled()) _logger.trace("[msg id: {}] attempting to get available websocket connection", message.getContext().getRequestId());
		
		IConnection connection = getConnection();
		
		try {
		
			if (message.getMessageSize() <= 8192) {
				
				if (_logger.isTraceEnabled()) _logger.trace("[msg id: {}] sending single-packet message", message.getContext().getRequestId());
				
				message.writeContent(connection);
			}
			else {
				PacketCollection packets = new PacketCollection(message);
				
				if (_logger.isTraceEnabled()) _logger.trace("[msg id: {}] sending multi-packet message", message.getContext().getRequestId());
				
				packets.sendMessages(connection);
			}
			
			// When enabled, the ping goes to the same connection that carried the message, not to
			// every connection.
			if (_pingAfterSend) {
				connection.ping();
			}
		}
		catch(Exception e) {
			throw e;
		}
		finally {
			
			// Runs whether the send succeeded or threw.
			releaseConnection(connection);
		}
	}
	
	public void sendResponse(ResponseMessage message) throws Exception {
		
		if (_logger.isTraceEnabled()) _logger.trace("sending response message [{}]", message);
		sendMessage(message);
	}
	/**
	 * @param message A populated message that is ready to be sent to the
	 * 		listening server.
	 */
	public ResponseMessage sendRequest(RequestMessage message) throws TimeoutException, Exception {
		
		return sendRequest(message, getTimeout());
	}
	
	/**
	 * The request id is widened to long and used as the key under which the reply is matched.
	 */
	public ResponseMessage sendRequest(RequestMessage message, int timeout) throws TimeoutException, Exception {

		Long syncContextKey = (long)message.getContext().getRequestId();

		return sendRequest(message, timeout, syncContextKey);
	}
		
	/**
	 * The caller-supplied key lets a reply be matched under an id other than the message's request
	 * id.
	 */
	public ResponseMessage sendRequest(RequestMessage message, int timeout, long syncContextKey) throws TimeoutException, Exception {
		
		ResponseMessage response = null;
		
		ResponseSynchronizationContext sync = new ResponseSynchronizationContext(message);
		
		try {
			
			// The context is stored before sending so that a reply arriving quickly finds it.
			// Reusing a key that is still pending replaces that context, and its waiter then times
			// out.
			ResponseSynchronizationContext orphanedSyncContext = getPendingOutboundRequests().put(syncContextKey, sync);
			
			if (orphanedSyncContext != null) {
				
				_logger.warn(  "Response SynchronizationContext [key: {}] has been OPRHANED by new Request [new key: {}] {}  **NOTE** If there was a pending request, it will time out."
							  ,orphanedSyncContext.getSyncRequestId()
							  ,syncContextKey
							  ,message
							);
			}
	
			if (_logger.isDebugEnabled()) _logger.debug("Sending synchronous message, waiting for response [sync key: {}, message: {}]", syncContextKey, message);
			
			this.sendMessage(message);
			
			// await returns false when the timeout elapses first, which becomes a
			// TimeoutException; the finally block still removes the key.
			if (!sync.await(timeout, TimeUnit.MILLISECONDS)) {
				
				throw new TimeoutException("Timed out " + message);
			}
			
			response = sync.getResponse();
		}
		finally {
			
			getPendingOutboundRequests().remove(syncContextKey);
		}
		
		// Runs only after a successful await, once the key has already been removed from the
		// pending map.
		response.populateFromMessage();
		
		return response;
	}
	
	/**
	 * Same request and reply matching as sendRequest, but it writes straight to the given
	 * connection. It skips random selection, packet splitting and ping-after-send, and always keys
	 * on the request id.
	 */
	protected ResponseMessage sendConnectionAuthRequest(IConnection connection, AuthRequestMessage message, int timeout) throws TimeoutException, Exception {
		
		ResponseMessage response = null;
		
		ResponseSynchronizationContext sync = new ResponseSynchronizationContext(message);
		
		Long syncContextKey = (long)message.getContext().getRequestId();
		
		try {
			
			ResponseSynchronizationContext orphanedSyncContext = getPendingOutboundRequests().put(syncContextKey, sync);
			
			if (orphanedSyncContext != null) {
				
				_logger.warn(  "Response SynchronizationContext [key: {}] has been OPRHANED by new Request [new key: {}] {}  **NOTE** If there was a pending request, it will time out."
							  ,orphanedSyncContext.getSyncRequestId()
							  ,syncContextKey
							  ,message
							);
			}
	
			if (_logger.isDebugEnabled()) _logger.debug("Sending connection authentication message, waiting for response [sync key: {}, message: {}]", syncContextKey, message);
			
			message.writeContent(connection);
			
			if (!sync.await(timeout, TimeUnit.MILLISECONDS)) {
				
				throw new TimeoutException("Timed out " + message);
			}
			
			response = sync.getResponse();
		}
		finally {
			
			getPendingOutboundRequests().remove(syncContextKey);
		}
		
		response.populateFromMessage();
		
		return response;
	}
	
	/**
	 * Sends a ping to all open connections.
	 * @throws Exception
	 */
	public void ping() throws Exception {
		
		// Iterates a snapshot of the list; the first ping that throws stops the loop, and the
		// remaining connections are not pinged.
		for (IConnection connection : getConnections()) {
			connection.ping();
		}
	}
	
	public abstract void messageReceived(BrilabexMessage message) throws Exception;
	
	public void setMessageProcessor(IMessageProcessor value) {
		
		_messageProcessor = value;
	}
	protected IMessageProcessor getMessageProcessor() { return _messageProcessor; }
	
	/**
	 * True by default because _observer starts as the shared no-op observer.
	 */
	protected boolean hasEndpointObserver() {
		return (_observer != null);
	}
	
	/**
	 * Registers the given observer with this instance.
	 */
	public void registerEndpointObserver(ICommunicationEndpointObserver value) {
		
		_observer = value;
	}
	
	/**
	 * Unregisters this instances endpoint observer.
	 */
	public void unregisterEndpointObserver() {
		
		// After this, unregisterConnection skips the endpointClosed callback.
		_observer = null;
	}
	
	protected ICommunicationEndpointObserver getEndpointObserver() { return _observer; }
	
	public void setPingAfterSend(boolean value) { _pingAfterSend = value; }
	
	public int getTimeout() { return _timeout; }
	/**
	 * In milliseconds.
	 */
	public void setTimeout(int value) { _timeout = value; }
	
	/**
	 * Calls isConnected, so the output also reflects the current session id.
	 */
	@Override
	public String toString() {
		
		ObjectToString buf = new ObjectToString(this.getClass().getSimpleName());
		buf.append("id", getId());
		buf.append("isConnected", isConnected());
		buf.append("open connections", getOpenConnectionCount());
		
		return buf.toString();
	}
	
	/**
	 * Default observer whose callbacks do nothing, so unregisterConnection can notify without a
	 * real observer registered.
	 */
	private static class DefaultObserver implements ICommunicationEndpointObserver {

		@Override
		public void endpointOpened(CommunicationEndpoint endpoint) {
			// do nothing
		}

		@Override
		public void endpointClosed(CommunicationEndpoint endpoint) {
			// do nothing
		}
	}
}
