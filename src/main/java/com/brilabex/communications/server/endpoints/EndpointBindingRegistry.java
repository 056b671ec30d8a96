/*
 * Maps binding names to the global id of the endpoint that owns them, keeping the mapping in a
 * named cache from CacheProvider rather than in fields of this object. A binding name belongs to
 * at most one endpoint: adding it for a different endpoint throws, while re-adding it for the same
 * endpoint is accepted. Reverse lookups from an endpoint to its names scan every cache entry.
 * Turning a name into a live endpoint goes through the lookup function supplied by the creator.
 */
package com.brilabex.communications.server.endpoints;

import com.brilabex.cache.CacheProvider;
import com.brilabex.communications.common.endpoints.CommunicationEndpoint;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.cache.Cache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a helper to manage endpoint binding registrations
 */


public final class EndpointBindingRegistry {
    private static Logger _logger = LoggerFactory.getLogger(EndpointBindingRegistry.class);

    public static final String BINDING_TO_ENDPOINT_CACHE_NAME = "endpointBindingRegistry_bindingToEndpoint";
    private Cache<String, UUID> bindingToEndpointMap;
    private final Function<UUID, CommunicationEndpoint> endpointLookup;

    /**
     * Fetches the cache by its fixed name, so the bindings are whatever that cache holds, not
     * state private to this instance.
     */
    public EndpointBindingRegistry(final Function<UUID, CommunicationEndpoint> endpointLookup) {
        this.endpointLookup = endpointLookup;
        bindingToEndpointMap = CacheProvider.getInstance().getCache(BINDING_TO_ENDPOINT_CACHE_NAME);
    }

    /**
     * The returned Iterable wraps a single stream, so it can be iterated only once; a second
     * iterator() call throws IllegalStateException.
     */
    public Iterable<String> getBoundNames() {
        return StreamSupport.stream(bindingToEndpointMap.spliterator(), false)
                .map(entry -> entry.getKey())::iterator;
    }

    /**
     * The same single-use rule applies here; limit caps how many names are produced, in cache
     * iteration order.
     */
    public Iterable<String> getBoundNames(int limit) {
        return StreamSupport.stream(bindingToEndpointMap.spliterator(), false)
                .limit(limit)
                .map(entry -> entry.getKey())::iterator;
    }

    /**
     * A name is refused only when it is bound to a different endpoint. For example, binding
     * "orders" held by endpoint A and requested for B throws, while requesting it again for A just
     * rewrites the same value. The check and the put are two separate cache calls.
     */
    public void addBinding(String binding, CommunicationEndpoint endpoint) {
        UUID existingBinding = bindingToEndpointMap.get(binding);
        if (existingBinding != null && !existingBinding.equals(endpoint.getGlobalId())) {
            if (_logger.isWarnEnabled())
                _logger.warn("Unable to bind endpoint, binding already exists [endpoint id: {}, binding: {}]", endpoint.getGlobalId(), binding);
            throw new RuntimeException("Binding failed, see server log for more information");
        } else {
            bindingToEndpointMap.put(binding, endpoint.getGlobalId());
        }
    }

    /**
     * Bindings are added in list order and the first conflict throws, leaving the earlier names in
     * the list bound.
     */
    public void addBindings(List<String> bindings, CommunicationEndpoint endpoint) {
        for (String binding : bindings)
            addBinding(binding, endpoint);
    }

    /**
     * A missing name is not an error: Cache.remove returns false and only a warning is logged.
     */
    public void removeBinding(String binding) {
        _logger.debug("preparing to remove BindingToEndpoint entry [binding: {}]", binding);
        boolean removed = bindingToEndpointMap.remove(binding);
        if (!removed) {
            _logger.warn("Unable to remove CommunicationEndpoint binding entry [target: {}], no entry found", binding);
        }
    }

    public Set<String> getEndpointBindings(CommunicationEndpoint endpoint) {
        return getEndpointBindings(endpoint.getGlobalId());
    }

    /**
     * Scans the whole cache comparing values, so the cost grows with the total number of bindings;
     * an endpoint with no bindings gets an empty set.
     */
    public Set<String> getEndpointBindings(UUID endpointGlobalId) {
        return StreamSupport.stream(bindingToEndpointMap.spliterator(), false)
                .filter(entry -> Objects.equals(entry.getValue(), endpointGlobalId))
                .map(entry -> entry.getKey())
                .collect(Collectors.toSet());
    }

    /**
     * Returns null when the name is unbound; otherwise the result is whatever the lookup function
     * returns for that id.
     */
    public CommunicationEndpoint findEndpointForBinding(String binding) {
        UUID endpointGlobalId = getEndpointGlobalIdForBinding(binding);
        return endpointGlobalId == null ? null : endpointLookup.apply(endpointGlobalId);
    }

    public UUID getEndpointGlobalIdForBinding(String binding) {
        return bindingToEndpointMap.get(binding);
    }

    public boolean hasBinding(String binding) {
        return bindingToEndpointMap.containsKey(binding);
    }

    /**
     * Collects the endpoint's names first and then removes each one, so the cache is not changed
     * while it is being streamed.
     */
    public void removeAllEndpointBindings(UUID endpointGlobalId) {
        _logger.debug("removing ALL EndpointToBinding bindings for [endpoint id: {}]", endpointGlobalId);
        Set<String> bindings = getEndpointBindings(endpointGlobalId);
        _logger.debug("iterating over [# {}] bindings for removal", bindings.size());
        for (String binding : bindings) {
            removeBinding(binding);
        }
        _logger.debug("removing Endpoint from EndpointToBinding [endpoint id: {}]", endpointGlobalId);
    }

    /**
     * Copies every entry into a new HashMap, so later changes to the cache do not show in the
     * returned map.
     */
    public Map<String, UUID> getBindingsMap() {
        Map<String, UUID> bindings = new HashMap<>();
        Iterator<Cache.Entry<String, UUID>> iterator = bindingToEndpointMap.iterator();
        while (iterator.hasNext()) {
            Cache.Entry<String, UUID> entry = iterator.next();
            bindings.put(entry.getKey(), entry.getValue());
        }
        return bindings;
    }
}
