/*
 * Gives an entity service handling by passing each service call and each definition or mapping
 * lookup to an InternalServiceHelper built from the entity's runtime class. The helper is created
 * in preInitializeEntity and again in initializeEntity, each time after the parent's step, so the
 * later call's instance replaces the earlier one. Before either runs, the field is null. The
 * collection getters then return new empty collections, while the request, single-definition and
 * mapping methods dereference the field directly and throw NullPointerException.
 */
package com.brilabex.entities;

import com.brilabex.entities.helpers.InternalServiceHelper;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.implementation.collections.ServiceImplementationCollection;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.ServiceMapping;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.collections.ServiceDefinitionCollection;
import com.brilabex.metadata.collections.ServiceMappingCollection;
import com.brilabex.system.ContextType;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate = true)
public abstract class ServiceProviderEntity extends RootEntity implements IServiceProvider {

	// Null until preInitializeEntity or initializeEntity runs; subclasses may read it directly.
	protected InternalServiceHelper _internalServiceManager;

	protected ServiceProviderEntity() {
		_internalServiceManager = null;
	}

	// Passes the runtime class of the given entity, always this here, so the helper is set up for
	// the concrete subclass.
	private void createInternalServiceManager(RootEntity entity) throws Exception {
		_internalServiceManager = new InternalServiceHelper();
		_internalServiceManager.initializeServiceManager(entity.getClass());
	}

	private boolean isServiceManagerInitialized() {
		return _internalServiceManager != null;
	}

	// Overrides are marked requiresSuper, and an override that skips this call leaves the helper
	// null until initializeEntity runs.
	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 }, canOverride = true, requiresSuper = true)
	public void preInitializeEntity() throws Exception {
		super.preInitializeEntity();

		createInternalServiceManager(this);
	}

	@Override
	@BrilabexExtensionApiMethod(since = { 9, 0 }, canOverride = true, requiresSuper = true)
	public void initializeEntity(ContextType contextType) throws Exception {
		super.initializeEntity(contextType);

		createInternalServiceManager(this);
	}

	// Passes this entity along with the name, so the helper runs the service against this
	// instance.
	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 }, canOverride = true)
	public InfoTable processServiceRequest(String serviceName, ValueCollection params) throws Exception {
		return _internalServiceManager.processServiceRequest(this, serviceName, params);
	}

	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public InfoTable processAPIServiceRequest(String serviceName, ValueCollection params) throws Exception {
		return _internalServiceManager.processAPIServiceRequest(this, serviceName, params);
	}

	@Override
	public InfoTable processServiceRequestDirect(String serviceName, ValueCollection params) throws Exception {
		return _internalServiceManager.processServiceRequestDirect(this, serviceName, params);
	}

	@Override
	public InfoTable processServiceRequestDirect(ServiceDefinition serviceDefinition, ValueCollection params) throws Exception {
		return _internalServiceManager.processServiceRequestDirect(this, serviceDefinition, params);
	}

	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public ServiceDefinition getInstanceServiceDefinition(String serviceName) {
		return _internalServiceManager.getInstanceServiceDefinition(serviceName);
	}

	// Returns an empty collection rather than null before the helper exists, so merging callers
	// such as ModeledServiceProviderEntity can always putAll from it.
	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public ServiceDefinitionCollection getInstanceServiceDefinitions() {
		if (!this.isServiceManagerInitialized()) {
			return new ServiceDefinitionCollection();
		}
		return _internalServiceManager.getInstanceServiceDefinitions();
	}

	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public ServiceDefinitionCollection getInstancePublicServiceDefinitions() {
		if (!this.isServiceManagerInitialized()) {
			return new ServiceDefinitionCollection();
		}
		return _internalServiceManager.getInstancePublicServiceDefinitions();
	}

	public ServiceImplementationCollection getInstanceServiceImplementations() {
		if (!isServiceManagerInitialized()) {
			return new ServiceImplementationCollection();
		}
		return _internalServiceManager.getInstanceServiceImplementations();
	}

	@Override
	public ServiceMapping getInstanceServiceMapping(String characteristicName) {
		return _internalServiceManager.getInstanceServiceMapping(characteristicName);
	}

	@Override
	public ServiceMappingCollection getInstanceServiceMappings() {
		if (!isServiceManagerInitialized()) {
			return new ServiceMappingCollection();
		}
		return _internalServiceManager.getInstanceServiceMappings();
	}
}
