/*
 * Base for communication modules that combines a start/stop life cycle with an endpoint container.
 * initialize() stores the configuration before the subclass's initializeModule() runs, and start()
 * and stop() call the subclass hooks only when the running flag says a change is needed. Endpoints
 * are kept in two maps, one by local id and one by global id, which addEndpoint and removeEndpoint
 * keep in step. Removing an endpoint also clears its bindings and then calls the
 * fireEndpointRemoved hook. Adding or removing a single binding updates the local binding registry
 * first and then notifies every registered observer.
 */
package com.brilabex.communications.common.modules;

import com.brilabex.common.utils.SimplifiedConcurrentHashMap;
import com.brilabex.communications.common.ObjectToString;
import com.brilabex.communications.common.endpoints.CommunicationEndpoint;
import com.brilabex.communications.common.endpoints.EndpointBindingRegistry;
import com.brilabex.communications.common.endpoints.IEndpointBindingRegistryObserver;
import com.brilabex.communications.common.endpoints.IEndpointContainer;
import com.brilabex.types.collections.ConfigurationTableCollection;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CommunicationModuleBase implements IEndpointContainer {
    protected static Logger _logger = LoggerFactory.getLogger(CommunicationModuleBase.class);

    /**
     * Changed by start() and stop() and by the protected setter; it is a plain field with no
     * synchronisation of its own.
     */
    private boolean _isRunning = false;
    protected final boolean isRunning() {
        return _isRunning;
    }
    protected void isRunning(boolean value) {
        _isRunning = value;
    }

    /**
     * Stays null until initialize() is called.
     */
    private ConfigurationTableCollection _configurator = null;
    protected ConfigurationTableCollection getConfiguration() {
        return _configurator;
    }
    private void setConfiguration(ConfigurationTableCollection value) {
        _configurator = value;
    }

    /**
     * Starts at 8192, and the text limit below at 1024; subclasses may override either through the
     * setters.
     */
    private int _maxBinaryMessageSize = CommunicationConfigConstants.DefaultValues.MaxBinaryMessageSize;
    protected int getMaxBinaryMessageSize() {
        return _maxBinaryMessageSize;
    }
    protected void setMaxBinaryMessageSize(int value) {
        _maxBinaryMessageSize = value;
    }

    private int _maxTextMessageSize = CommunicationConfigConstants.DefaultValues.MaxTextMessageSize;
    protected int getMaxTextMessageSize() {
        return _maxTextMessageSize;
    }
    protected void setMaxTextMessageSize(int value) {
        _maxTextMessageSize = value;
    }

    /* module name is the class simple name */
    protected String getName() {
        return this.getClass().getSimpleName();
    }
    //=====================================================
    // Initialization
    //=====================================================
    protected abstract void initializeModule() throws Exception;

    /**
     * The configuration is stored before initializeModule() runs, so the subclass can read it
     * through getConfiguration(). Being final, this order cannot be changed by an override.
     */
    public final void initialize(ConfigurationTableCollection configuration) throws Exception {
        setConfiguration(configuration);
        initializeModule();
    }
    //=====================================================
    // Life-cycle
    //=====================================================
    protected abstract void startModule() throws Exception;

    /**
     * Calling start() again while running skips startModule() but still logs "Started". If
     * startModule() throws, the flag is forced back to false and the same exception is rethrown,
     * so a later start() retries.
     */
    public final void start() throws Exception {
        try {
            if (!isRunning()) {
                startModule();
                isRunning(true);
            }
        } catch (Exception x) {
            isRunning(false);
            throw x;
        }
        if (_logger.isInfoEnabled())
            _logger.info("Started {}", this);
    }

    protected abstract void stopModule() throws Exception;

    /**
     * stopModule() runs only while the module is running. If it throws, the flag stays true and
     * nothing is logged, so stop() can be called again.
     */
    public final void stop() throws Exception {
        if (isRunning()) {
            stopModule();
            isRunning(false);
        }
        if (_logger.isInfoEnabled())
            _logger.info("Stopped {}", this);
    }

    /**
     * If stop() throws, start() is not attempted.
     */
    private final void restart() throws Exception {
        stop();
        start();
    }
    //=====================================================
    // Monitoring
    //=====================================================
    @Override
    public String toString() {
        // Produces the text that start() and stop() log: the class's simple name plus the running
        // flag.
        ObjectToString buf = new ObjectToString(this.getClass().getSimpleName());
        buf.append("Running", isRunning());
        return buf.toString();
    }
    //=====================================================
    // CommunicationEndpoint Container
    //=====================================================
    protected CommunicationModuleBase() {
        // Field initialisers run before this body whatever their position in the file, so the map
        // created here replaces the null that _endpoints is declared with.
        _endpoints = new SimplifiedConcurrentHashMap<>();
    }

    private SimplifiedConcurrentHashMap<Integer, CommunicationEndpoint> _endpoints = null;
    protected SimplifiedConcurrentHashMap<Integer, CommunicationEndpoint> getEndpoints() {
        return _endpoints;
    }

    /**
     * The endpoints keyed by their local id; the same map as getEndpoints().
     */
    protected SimplifiedConcurrentHashMap<Integer, CommunicationEndpoint> getEndpointsByLocalId() {
        return _endpoints;
    }

    /**
     * Endpoints that have a global id, keyed by it.
     */
    private Map<UUID, CommunicationEndpoint> _endpointsByGlobalId = new ConcurrentHashMap<>();
    protected Map<UUID, CommunicationEndpoint> getEndpointsByGlobalId() {
        return _endpointsByGlobalId;
    }

    /**
     * Registers the endpoint under its local id, and under its global id when it has one.
     */
    protected void addEndpoint(CommunicationEndpoint endpoint) {
        // A second endpoint with the same local id replaces the first in the local-id map.
        // Endpoints without a global id are reachable only by local id.
        getEndpoints().put(endpoint.getId(), endpoint);
        if (endpoint.getGlobalId() != null) {
            getEndpointsByGlobalId().put(endpoint.getGlobalId(), endpoint);
        }
    }

    /**
     * An unknown id raises EndpointNotFoundException rather than returning null. Passing a null id
     * makes ConcurrentHashMap.get throw NullPointerException.
     */
    public CommunicationEndpoint lookupEndpointByGlobalId(UUID globalId) throws EndpointNotFoundException {
        CommunicationEndpoint endpoint = getEndpointsByGlobalId().get(globalId);
        if (endpoint == null) {
            throw new EndpointNotFoundException("could not find CommunicationEndpoint with global ID = " + globalId);
        }
        return endpoint;
    }

    /**
     * Adds up the open connection count of every endpoint in the local-id map; for example,
     * endpoints with 3 and 2 connections give 5. The result is 0 when the map is empty.
     */
    public int getActiveWebsockets() {
        int activeWebsockets = 0;
        for (CommunicationEndpoint ep : getEndpoints().values()) {
            activeWebsockets += ep.getOpenConnectionCount();
        }
        return activeWebsockets;
    }

    /**
     * Bindings of the endpoints in this module's own memory. Server modules keep theirs in their
     * own registry.
     */
    private EndpointBindingRegistry _bindingRegistry = new EndpointBindingRegistry();
    protected EndpointBindingRegistry getLocalEndpointBindingRegistry() {
        return _bindingRegistry;
    }

    /**
     * Duplicates are allowed, so an observer registered twice is notified twice. A
     * ConcurrentLinkedQueue lets observers be added or removed while a notification loop is
     * iterating.
     */
    private ConcurrentLinkedQueue<IEndpointBindingRegistryObserver> _observers = new ConcurrentLinkedQueue<>();
    private ConcurrentLinkedQueue<IEndpointBindingRegistryObserver> getContainerObservers() {
        return _observers;
    }

    /**
     * A missing id raises a plain Exception whose message includes the id.
     */
    public CommunicationEndpoint lookupEndpoint(Integer endpointId) throws Exception {
        CommunicationEndpoint endpoint = null;

        if (getEndpoints().containsKey(endpointId)) {
            endpoint = getEndpoints().get(endpointId);
        } else {
            String errorMsg = String.format("could find CommunicationEndpoint with ID = %d", endpointId);
            throw new Exception(errorMsg);
        }

        return endpoint;
    }

    /**
     * Clean-up order: the local-id map, then the global-id map, then the endpoint's bindings, and
     * last the fireEndpointRemoved hook. An unknown id is only logged as an error, and neither the
     * bindings nor the hook are touched.
     */
    public void removeEndpoint(Integer endpointId) throws Exception {
       if (_logger.isDebugEnabled())
           _logger.debug("CommunicationEndpoint is being removed [endpoint id: {}]", endpointId);

        CommunicationEndpoint removedEndpoint = getEndpoints().remove(endpointId);
        if (removedEndpoint != null) {
            if (removedEndpoint.getGlobalId() != null) {
                getEndpointsByGlobalId().remove(removedEndpoint.getGlobalId());
            }
            removeEndpointFromBindingRegistry(removedEndpoint);
            fireEndpointRemoved(removedEndpoint);
        }
        else{
            _logger.error("Could not find CommunicationEndpoint [id: {}] for removal", endpointId);
        }
    }

    /**
     * Delegates by id, so whatever endpoint is currently stored under this endpoint's id is the
     * one removed.
     */
    public void removeEndpoint(CommunicationEndpoint endpoint) throws Exception {
        removeEndpoint(endpoint.getId());
    }

    /**
     * Called after an endpoint has been removed; subclasses release what they keep for it.
     */
    protected void fireEndpointRemoved(CommunicationEndpoint endpoint) throws Exception {
    }

    public void registerObserver(IEndpointBindingRegistryObserver observer) {
        getContainerObservers().add(observer);
    }

    /**
     * ConcurrentLinkedQueue.remove drops only one occurrence. If the observer was never
     * registered, it returns false and a warning is logged.
     */
    public void unregisterObserver(IEndpointBindingRegistryObserver observer) {
        boolean removed = getContainerObservers().remove(observer);
        if(!removed){
            _logger.warn("Failed to removed EndpointContainerObserver");
        }
    }

    /**
     * Adds the bindings in list order, and each one triggers its own observer notification.
     */
    protected void addEndpointRegistryBindings(List<String> bindings, CommunicationEndpoint endpoint) {
        for (String target : bindings) {
            addEndpointRegistryBinding(target, endpoint);
        }
    }

    /**
     * The registry is updated before observers are notified, so an observer that looks the binding
     * up finds it.
     */
    private void addEndpointRegistryBinding(String binding, CommunicationEndpoint endpoint) {
        if (_logger.isTraceEnabled())
            _logger.trace("Adding endpoint resolver entry [binding: {}, endpoint: {}]", binding, endpoint.getId());

        getLocalEndpointBindingRegistry().addBinding(binding, endpoint);
        fireEndpointRegistryBindingAdded(binding, endpoint);
    }

    /**
     * Drops every binding of the endpoint from the local registry in one call, without any
     * per-binding observer notifications.
     */
    protected void removeEndpointFromBindingRegistry(CommunicationEndpoint removedEndpoint) throws Exception {
        getLocalEndpointBindingRegistry().removeAllEndpointBindings(removedEndpoint);
    }

    /**
     * Removes each binding in list order through removeEndpointBinding, so each removal also
     * notifies observers.
     */
    private void removeEndpointBindings(List<String> bindings) {
        for (String target : bindings) {
            removeEndpointBinding(target);
        }
    }

    /**
     * As with adding, the registry changes first and observers hear about it afterwards.
     */
    protected void removeEndpointBinding(String binding) {
        if (_logger.isTraceEnabled())
            _logger.trace("Removing endpoint resolver entry [binding: {}]", binding);

        getLocalEndpointBindingRegistry().removeBinding(binding);
        fireEndpointRegistryBindingRemoved(binding);
    }

    /**
     * The size check only avoids the debug log when nobody is registered. An observer that throws
     * stops the loop, so later observers miss the event and the exception reaches the caller that
     * added the binding.
     */
    private void fireEndpointRegistryBindingAdded(String target, CommunicationEndpoint endpoint) {
        if (getContainerObservers().size() > 0) {
            if (_logger.isDebugEnabled())
                _logger.debug("Firing endpointBindingAdded event notification [binding id: {}, endpoint: {}]",
                        target, endpoint);

            for (IEndpointBindingRegistryObserver o : getContainerObservers()) {
                o.endpointBindingAdded(target, endpoint);
            }
        }
    }

    /**
     * Behaves like the binding-added notification: with no observers nothing is logged, and an
     * exception from one observer ends the loop and propagates to the caller of
     * removeEndpointBinding.
     */
    private void fireEndpointRegistryBindingRemoved(String target) {
        if (getContainerObservers().size() > 0) {
            if (_logger.isDebugEnabled())
                _logger.debug("Firing endpointBindingRemoved event notification [binding id: {}]", target);

            for (IEndpointBindingRegistryObserver o : getContainerObservers()) {
                o.endpointBindingRemoved(target);
            }
        }
    }
}
