package com.brilabex.communications.common.endpoints;

import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.common.utils.SimplifiedConcurrentHashMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Maintains a registry of Endpoint and Binding relationships.
 *
 */
public final class EndpointBindingRegistry {

	private static Logger _logger = LoggerFactory.getLogger(EndpointBindingRegistry.class);

	/**
	 * Binding name to its single endpoint. Kept in step with _endpointToBindingMap.
	 */
	private ConcurrentHashMap<String, CommunicationEndpoint> _bindingToEndpointMap = new SimplifiedConcurrentHashMap<String, CommunicationEndpoint>();
	public ConcurrentHashMap<String, CommunicationEndpoint> getBindingToEndpointMap() { return _bindingToEndpointMap; }

	/**
	 * Endpoint id to the bindings it owns. A set may stay behind empty after removeBinding.
	 */
	private ConcurrentHashMap<Integer, HashSet<String>> _endpointToBindingMap = new SimplifiedConcurrentHashMap<Integer, HashSet<String>>();

	private ConcurrentHashMap<Integer, HashSet<String>> getEndpointToBindingMap() { return _endpointToBindingMap; }

	/**
	 * The binding is stored exactly as given. If another endpoint held it, the binding is first
	 * dropped from that endpoint's set, so each binding belongs to one endpoint. Re-adding a
	 * binding to the same endpoint removes it and adds it back, leaving it present.
	 */
	public void addBinding(String binding, CommunicationEndpoint endpoint) {

		String bindName = binding;
		if (binding.charAt(0) == '*') {

			bindName = bindName.substring(1);
		}

		CommunicationEndpoint existingEndpoint = getBindingToEndpointMap().put(binding, endpoint);

		if (existingEndpoint != null) {

			if (_logger.isInfoEnabled()) {
				_logger.info("Replacing an existing CommunicationEndpoint binding registry entry [binding: {}, existing ep: {}]", binding, existingEndpoint);
			}

			HashSet<String> bindings = getEndpointToBindingMap().get(existingEndpoint.getId());

			if (bindings != null) {
				bindings.remove(binding);
			}
		}

		// now hook in the EndpointToBinding structures
		HashSet<String> bindings = getEndpointToBindingMap().get(endpoint.getId());

		if (bindings == null) {
			bindings = new HashSet<String>();
			getEndpointToBindingMap().put(endpoint.getId(), bindings);
		}

		bindings.add(binding);
	}

	public void addBindings(List<String> bindings, CommunicationEndpoint endpoint) {

		for (String binding : bindings) {

			addBinding(binding, endpoint);
		}
	}

	/**
	 * Removes the binding from both maps but leaves the endpoint's set in place, even when it
	 * becomes empty. An unknown binding only logs a warning.
	 */
	public void removeBinding(String binding) {

		if(_logger.isDebugEnabled()) _logger.debug("preparing to remove BindingToEndpoint entry [binding: {}]", binding);
		CommunicationEndpoint endpointBinding = getBindingToEndpointMap().remove(binding);

		if (endpointBinding != null) {

			if(_logger.isDebugEnabled()) _logger.debug("checking if RemovedEndpoint has EndpointToBinding bindings for removal [endpoint id: {}, binding: {}]", endpointBinding.getId(), binding);
			HashSet<String> bindings = getEndpointToBindingMap().get(endpointBinding.getId());

			if (bindings != null) {

				if(_logger.isDebugEnabled()) _logger.debug("removing EndpointToBinding binding that was found for RemovedEndpoint [endpoint id: {}, binding: {}]", endpointBinding.getId(), binding);
				boolean removed = bindings.remove(binding);

				if (!removed && _logger.isDebugEnabled()) {
					_logger.debug("Binding NOT FOUND in EndpointToBinding bindings [endpoint id: {}, binding: {}]", endpointBinding.getId(), binding);
				}
			}
		}
		else {

			_logger.warn("Unable to remove CommunicationEndpoint binding entry [target: {}], no entry found", binding);
		}
	}

	/**
	 * Retrieves the set of bindings for the given endpoint.
	 *
	 * @param endpoint
	 * @return A set of bindings that the given endpoint is registered with, or null if there are none.
	 */
	public HashSet<String> getEndpointBindings(CommunicationEndpoint endpoint) {

		return getEndpointToBindingMap().get(endpoint.getId());
	}

	/**
	 * Finds and returns the Communication Endpoint registered with the given
	 * binding.
	 *
	 * @param binding
	 */
	public CommunicationEndpoint findEndpointForBinding(final String binding) {

		return getBindingToEndpointMap().get(binding);
	}

	public void clear() {
		getBindingToEndpointMap().clear();
		getEndpointToBindingMap().clear();
	}

	public boolean hasBinding(final String binding) {
		return getBindingToEndpointMap().containsKey(binding);
	}

	/**
	 * Checks for a non-empty set rather than a key, because removeBinding can leave an empty set
	 * behind.
	 */
	public boolean hasBindingsForEndpoint(CommunicationEndpoint endpoint) {

		return CollectionUtilities.isNonEmpty(getEndpointToBindingMap().get(endpoint.getId()));
	}

	/**
	 * Removes all bindings of the given endpoint from the Binding to Endpoint map and the Endpoint to Binding map.
	 * @param endpoint
	 * @return The bindings that were removed, or null if there were none
	 */
	public HashSet<String> removeAllEndpointBindings(CommunicationEndpoint endpoint) {

		// Drops every binding of the endpoint and then its set entry. Returns null if the endpoint
		// had none.
		if(_logger.isDebugEnabled()) _logger.debug("removing ALL EndpointToBinding bindings for [endpoint id: {}]", endpoint.getId());

		HashSet<String> bindings = getEndpointToBindingMap().get(endpoint.getId());

		if (bindings != null) {

			if(_logger.isDebugEnabled()) _logger.debug("iterating over [# {}] bindings for removal", bindings.size());

			// copy the bindings first, since removeBinding modifies the set
			List<String> bindingsToRemove = new ArrayList<String>();
			for (String binding : bindings) {
				bindingsToRemove.add(binding);
			}

			bindings = new HashSet<String>(bindingsToRemove);

			for (String binding : bindingsToRemove) {
				removeBinding(binding);
			}
		}

		if(_logger.isDebugEnabled()) _logger.debug("removing Endpoint from EndpointToBinding [endpoint id: {}]", endpoint.getId());

		getEndpointToBindingMap().remove(endpoint.getId());

		return bindings;
	}

	/**
	 * Returns the first endpoint found in the registry. If the registry is empty, null will be returned.
	 */
	public CommunicationEndpoint getFirstEndpoint() {

		// ConcurrentHashMap iteration order is unspecified, so "first" is any registered endpoint.
		// One endpoint with many bindings is still a single candidate per binding.
		Iterator<CommunicationEndpoint> iterator = getBindingToEndpointMap().values().iterator();

		if (iterator.hasNext()) {

			return iterator.next();
		}
		else {
			return null;
		}
	}

}
