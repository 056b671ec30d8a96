package com.brilabex.entities.helpers;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.entities.annotations.AnnotationParser;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.handlers.IServiceHandler;
import com.brilabex.handlers.ReflectionServiceHandler;
import com.brilabex.implementation.collections.ServiceImplementationCollection;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.ServiceMapping;
import com.brilabex.metadata.collections.ServiceDefinitionCollection;
import com.brilabex.metadata.collections.ServiceMappingCollection;
import com.brilabex.security.utils.SecurityUtilities;
import com.brilabex.thingshape.ThingShapeInstance;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.HashMap;

/**
 * A generic service helper for a resource that is implemented in Java. A
 * service handler (IServiceHandler) is created for each service in a
 * ThingShape instance built from the provider class annotations.
 */
public final class InternalServiceHelper  {

	// Has an resource implementation
	private ThingShapeInstance _internalShape;
	// And finally. a collection of found service handlers ...
	private HashMap<String, IServiceHandler> _internalServiceHandlers;
	/**
	 * This is set before the shape is built. If initializeServiceManager throws, it stays true
	 * while the lookups below return null or empty results.
	 */
	private boolean _isInitialized = false;

	public Boolean isInitialized() {
		return _isInitialized;
	}

	/**
	 * Each call replaces the shape and all handlers with ones built from the given class.
	 */
	public void initializeServiceManager(Class providerClass) throws Exception {
		_isInitialized = true;
		
		// Initialize, this will throw if there is an error
		_internalShape = new ThingShapeInstance(AnnotationParser.createInternalShape(providerClass));

		// Final steps, read through the services and lookup their service handlers ..
		ServiceDefinitionCollection services = _internalShape.getServiceDefinitions();
		// Sized to the number of services, since each service gets exactly one handler.
		_internalServiceHandlers = new HashMap<String, IServiceHandler>(services.size());
		for (ServiceDefinition serviceDefinition : services.values()) {

			// Each service gets its own handler bound to the provider class and that service's
			// definition, then is cached by service name.
			ReflectionServiceHandler handler = new ReflectionServiceHandler(providerClass);
			handler.setServiceDefinition(serviceDefinition);
			handler.initialize();
			
			// Cache this service handler as well ...
			_internalServiceHandlers.put(serviceDefinition.getName(), handler);
		}
	}

	/**
	 * This is the main service dispatcher for the manager, it will take the name
	 * of the service, the params for that service and some entity, and process the
	 * service. This method is used for programmatic calls.
	 * 
	 * @param serviceProvider
	 *          - The entity that the service is being executed against
	 * @param serviceName
	 *          - String serviceName - The name of the service being executed
	 * @param params
	 *          - A ValueCollection of input parameters to be passed into the
	 *          service via the context
	 * @return - An InfoTable as the result
	 * @throws Exception
	 */
	public InfoTable processServiceRequest(IServiceProvider serviceProvider, String serviceName, ValueCollection params) throws Exception {
		// Verify that the [entity] supports the given [serviceName]
		ServiceDefinition serviceDefinition = getInstanceServiceDefinition(serviceName);
		if (serviceDefinition == null) {
			throw new InvalidRequestException("Entity [" + serviceProvider.getName() + "] does not implement service [" + serviceName + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		// This is the only difference from processAPIServiceRequest, which passes false for the
		// programmatic flag.
		boolean isProgrammatic = true;
		SecurityUtilities.checkServiceInvokeAuthorization(serviceProvider, serviceDefinition, ThreadLocalContext.getSecurityContext(), isProgrammatic);
		return processServiceRequestDirect(serviceProvider, serviceDefinition, params);
	}

	/**
	 * This is the main service dispatcher for the manager, it will take the name
	 * of the service, the params for that service and some entity, and process the
	 * service. This method is used by the REST Implementation. Private services (or
	 * things that are programmatic) cannot be accessed via the REST API.
	 * 
	 * @param serviceProvider
	 *          - The entity that the service is being executed against
	 * @param serviceName
	 *          - The name of the service being executed
	 * @param params
	 *          - A ValueCollection of input parameters to be passed into the
	 *          service via the context
	 * @return - An InfoTable as the result
	 * @throws Exception
	 */
	public InfoTable processAPIServiceRequest(IServiceProvider serviceProvider, String serviceName, ValueCollection params) throws Exception {
		// Verify that the [entity] supports the given [serviceName]
		ServiceDefinition serviceDefinition = getInstanceServiceDefinition(serviceName);
		if (serviceDefinition == null) {
			throw new InvalidRequestException("Entity [" + serviceProvider.getName() + "] does not implement service [" + serviceName + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		// False marks a REST call; the authorization check decides what a non-programmatic caller
		// may invoke.
		SecurityUtilities.checkServiceInvokeAuthorization(serviceProvider, serviceDefinition, ThreadLocalContext.getSecurityContext(), false);
		return processServiceRequestDirect(serviceProvider, serviceDefinition, params);
	}

	/**
	 * No authorization check is made here. Both request dispatchers check before calling this, as
	 * does nothing in the name-based overload below.
	 */
	public InfoTable processServiceRequestDirect(IServiceProvider serviceProvider, ServiceDefinition serviceDefinition, ValueCollection params) throws Exception {
		//
		// Before we invoke the service, we want want to take a quick look and if any parameters
		// are not in the incoming params ValueCollection, add the default values assuming
		// they were provided.
		//
		for (final FieldDefinition parameter : serviceDefinition.getParameters().values()) {
			// Defaults only fill keys that are absent. A key present with any value, including
			// null, is left alone. The caller's params collection is modified in place.
			if (!params.containsKey(parameter.getName())) {
				final IPrimitiveType defaultValue = parameter.getDefaultValue();
				if (defaultValue != null) {
					params.put(parameter.getName(),defaultValue);
				}
			}
		}

		// Before initialization there is no handler map, so every call ends in NOT_FOUND.
		IServiceHandler handler = _internalServiceHandlers == null ? null : _internalServiceHandlers.get(serviceDefinition.getName());
		if (handler == null) {
			throw new InvalidRequestException("Entity [" + serviceProvider.getName() + "] does not have a handler defined for service [" + serviceDefinition.getName() + "]",
					RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		
		return handler.processServiceWithMetrics(serviceProvider, params);
	}

	/**
	 * The easiest way to invoke services, looks up the service definition given
	 * the name, then processes the service on the provider.
	 * 
	 * @param serviceProvider
	 *          - The entity that the service is being executed against
	 * @param serviceName
	 *          - String of the service we want to invoke on the instance
	 * @param params
	 *          - ValueCollection of params that will be translated into a context
	 * @return
	 * @throws Exception
	 */
	public InfoTable processServiceRequestDirect(IServiceProvider serviceProvider, String serviceName, ValueCollection params) throws Exception {
		// Verify that the [entity] supports the given [serviceName]
		ServiceDefinition serviceDefinition = getInstanceServiceDefinition(serviceName);
		// Unlike the other entry points, this lookup does no authorization check before
		// dispatching.
		if (serviceDefinition == null) {
			throw new InvalidRequestException("Entity [" + serviceProvider.getName() + "] does not have a service named [" + serviceName + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		return processServiceRequestDirect(serviceProvider, serviceDefinition, params);
	}

	/**
	 * Looks for a service definition that matches the name and returns it if
	 * found, otherwise null.
	 * 
	 * @param serviceName
	 *          - The internal name of the service within this model
	 * @return the service definition, or null if not found
	 */
	public ServiceDefinition getInstanceServiceDefinition(String serviceName) {
		// Returns null before initialization. The lookup includes private services.
		return _internalShape == null ? null : _internalShape.getServiceDefinitions().get(serviceName);
	}

	/**
	 * Gets a list of the public (non-private) services
	 * 
	 * @return ServiceDefinitionCollection of all service definitions filtered
	 *         out by access
	 */
	public ServiceDefinitionCollection getInstancePublicServiceDefinitions() {
		ServiceDefinitionCollection services = new ServiceDefinitionCollection();
		for (ServiceDefinition service : getInstanceServiceDefinitions().values()) {
			if (!service.isPrivate()) {
				services.put(service.getName(), service);
			}
		}
		return services;
	}

	/**
	 * Returns null if the helper has not been initialized
	 * 
	 * @return INCLUDES private services, service definition collection
	 */
	public ServiceDefinitionCollection getInstanceServiceDefinitions() {
		return _internalShape == null ? null : _internalShape.getServiceDefinitions();
	}

	/**
	 * @return the instance's service implementations, empty if not initialized
	 */
	public ServiceImplementationCollection getInstanceServiceImplementations() {
		// Unlike the other getters, this returns an empty collection rather than null before
		// initialization.
		return _internalShape == null ? new ServiceImplementationCollection() : _internalShape.getServiceImplementations();
	}

	/**
	 * Retrieves a ServiceMapping from this specific instance based on the field name
	 * The field name should match an entry in a characteristic pdo.
	 * @param characteristicName - the name of the field
	 * @return - ServiceMapping for the corresponding field, null if entry does not exist
	 */
	public ServiceMapping getInstanceServiceMapping(String characteristicName) {
		return _internalShape == null ? null : _internalShape.getServiceMapping(characteristicName);
	}

	/**
	 * Returns null if the helper has not been initialized
	 * @return ServiceMappingCollection of the instance's service mappings
	 */
	public ServiceMappingCollection getInstanceServiceMappings() {
		return _internalShape == null ? null : _internalShape.getServiceMappings();
	}
	
}
