/*
 * Adds service definitions and implementations, stored as model properties, to an entity that
 * provides services. It checks the two against each other, turns the implementations into handlers
 * at initialization, and consults them before the inherited service lookup. validateConfiguration
 * requires both collections to hold exactly the same service names, and initializeEntity then
 * builds at most one handler per implementation, keyed by service name. Each request method first
 * looks up the name in _serviceDefs and falls back to the parent's handling when it is absent. The
 * definition and implementation getters merge both sources into a new collection.
 */
package com.brilabex.entities;

import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.dsl.DSLServiceHandler;
import com.brilabex.entities.annotations.ModelProperty;
import com.brilabex.handlers.ExtensionServiceHandler;
import com.brilabex.handlers.ServiceHandlerBase;
import com.brilabex.implementation.ServiceImplementation;
import com.brilabex.implementation.collections.ServiceImplementationCollection;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.collections.ServiceDefinitionCollection;
import com.brilabex.security.utils.SecurityUtilities;
import com.brilabex.system.ContextType;
import com.brilabex.things.services.ServiceHandlerCollection;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.ArrayList;
import java.util.Collection;

public abstract class ModeledServiceProviderEntity extends ServiceProviderEntity {

    /**
     * Both collections are keyed by service name and stored as JSON under the given keys.
     * _serviceHandlers is not a model property and is rebuilt from them on each initializeEntity.
     */
    @ModelProperty(dbtype = BaseTypes.JSON, key = "serviceDefinitions")
    protected ServiceDefinitionCollection _serviceDefs;
    @ModelProperty(dbtype = BaseTypes.JSON, key = "serviceImplementations")
    protected ServiceImplementationCollection _serviceImpls;

    protected ServiceHandlerCollection _serviceHandlers;

    /**
     * Starts with empty collections, so validation and request lookups work before any definitions
     * are set.
     */
    public ModeledServiceProviderEntity()
    {
        _serviceDefs = new ServiceDefinitionCollection();
        _serviceImpls = new ServiceImplementationCollection();
        _serviceHandlers = new ServiceHandlerCollection();
    }

    @Override
    public void validateConfiguration(ImportedEntityCollection importedEntityCollections) throws Exception {
        super.validateConfiguration(importedEntityCollections);

        // Computes the set difference in both directions. With definitions {A, B} and
        // implementations {B, C}, missingImpls ends as [A] and missingDefs as [C]. Missing
        // implementations are checked first, so in that case only the message about A is thrown.
        Collection<String> missingImpls = new ArrayList  <>(_serviceDefs.keySet());
        Collection<String> missingDefs = new ArrayList<>(_serviceImpls.keySet());

        missingImpls.removeAll(_serviceImpls.keySet());
        missingDefs.removeAll(_serviceDefs.keySet());

        if(!missingImpls.isEmpty()){
            throw new Exception("Service definitions " + missingImpls.toString() + " do not have implementations");
        }

        if(!missingDefs.isEmpty()){
            throw new Exception("Service implementations " + missingDefs.toString() + " do not have definitions");
        }

    }

    /**
     * The parent's initialization runs first, which also creates the inherited service helper,
     * before handlers are built from the current implementations.
     */
    @Override
    public void initializeEntity(ContextType contextType) throws Exception {
        super.initializeEntity(contextType);
        createServiceHandlers();
    }

    /**
     * Replaces the handler collection with a new one sized to the implementation count, so
     * handlers from an earlier initialization are dropped even if the loop later throws. Each
     * handler receives its implementation and the definition of the same name before initialize is
     * called and before it is stored.
     */
    private void createServiceHandlers() throws Exception {
        _serviceHandlers = new ServiceHandlerCollection(_serviceImpls.size());

        for (ServiceImplementation impl : _serviceImpls.values()) {
            String serviceName = impl.getName();
            ServiceHandlerBase handler = null;
            final String handlerName = impl.getHandlerName();
            // A Reflection implementation gets no handler, so its requests later go to the parent
            // in processServiceRequestDirect. Any other unlisted name aborts initialization, and a
            // null name throws NullPointerException from the switch.
            switch (handlerName) {
                case "Extension":
                    handler = new ExtensionServiceHandler(null);
                    break;
                case "Reflection":
                    break;
                case "Script":
                    handler = new DSLServiceHandler();
                    break;
                default:
                    throw new RuntimeException("Unsupported handled name: " + handlerName);
            }
            if (handler != null) {
                handler.setServiceImplementation(impl);
                handler.setServiceDefinition(_serviceDefs.get(serviceName));
                handler.initialize();
                _serviceHandlers.put(serviceName, handler);
            }
        }
    }

    /**
     * Copies the modeled definitions and then the inherited public ones into a fresh collection,
     * so callers can add or remove entries without changing _serviceDefs.
     */
    @Override
    public ServiceDefinitionCollection getInstancePublicServiceDefinitions() {
        ServiceDefinitionCollection defs = new ServiceDefinitionCollection();
        defs.putAll(_serviceDefs);
        defs.putAll(super.getInstancePublicServiceDefinitions());
        return defs;
    }

    /**
     * Prefers the modeled definition and asks the parent only when no entry exists for the name.
     */
    @Override
    public ServiceDefinition getInstanceServiceDefinition(String serviceName) {
        ServiceDefinition def = _serviceDefs.get(serviceName);
        if(def != null)
            return def;

        return super.getInstanceServiceDefinition(serviceName);
    }

    @Override
    public ServiceDefinitionCollection getInstanceServiceDefinitions() {
        ServiceDefinitionCollection defs = new ServiceDefinitionCollection();
        defs.putAll(_serviceDefs);
        defs.putAll(super.getInstanceServiceDefinitions());
        return defs ;
    }

    /**
     * Replaces the collection without validating it or rebuilding handlers; existing handlers keep
     * the definitions they were given until initializeEntity runs again.
     */
    public void setInstanceServiceDefinitions(ServiceDefinitionCollection definitions) {
        _serviceDefs = definitions;
    }

    @Override
    public ServiceImplementationCollection getInstanceServiceImplementations() {
        ServiceImplementationCollection impls = new ServiceImplementationCollection();
        impls.putAll(_serviceImpls);
        impls.putAll(super.getInstanceServiceImplementations());
        return impls;
    }

    /**
     * As with definitions, handlers are not rebuilt here, so a new implementation has no handler
     * until the next initializeEntity.
     */
    public void setInstanceServiceImplementations(ServiceImplementationCollection implementations) {
        _serviceImpls = implementations;
    }

    @Override
    public InfoTable processAPIServiceRequest(String serviceName, ValueCollection params) throws Exception {
        ServiceDefinition def = _serviceDefs.get(serviceName);
        if (def == null) {
            return super.processAPIServiceRequest(serviceName, params);
        }

        // Authorizes against the current thread's security context and then calls the definition
        // overload directly, so the name is not looked up again. The only difference from
        // processServiceRequest below is the final flag, false here and true there.
        SecurityUtilities.checkServiceInvokeAuthorization(this, def, ThreadLocalContext.getSecurityContext(), false);
        return processServiceRequestDirect(def, params);
    }

    @Override
    public InfoTable processServiceRequest(String serviceName, ValueCollection params) throws Exception {
        ServiceDefinition def = _serviceDefs.get(serviceName);
        if (def == null) {
            return super.processServiceRequest(serviceName, params);
        }

        SecurityUtilities.checkServiceInvokeAuthorization(this, def, ThreadLocalContext.getSecurityContext(), true);
        return processServiceRequestDirect(def, params);
    }

    @Override
    public InfoTable processServiceRequestDirect(String serviceName, ValueCollection params) throws Exception {
        if(!_serviceDefs.containsKey(serviceName)){
           return super.processServiceRequestDirect(serviceName, params);
        }

        return processServiceRequestDirect(_serviceDefs.get(serviceName), params);
    }

    /**
     * Fills in defaults only for services that have a modeled implementation, writing them into
     * the caller's params collection, or into a new one when params is null. For example, a
     * parameter count with a default of 10 that the caller omitted is added as count=10. A
     * supplied count is left unchanged, and a parameter with no default stays absent.
     */
    @Override
    public InfoTable processServiceRequestDirect(ServiceDefinition service, ValueCollection params) throws Exception {
        if (params == null)
        {
            params = new ValueCollection();
        }

        if (_serviceImpls.containsKey(service.getName()))
        {
            // Process any parameters with default values that were not provided
            for (FieldDefinition parameter : service.getParameters().values())
            {
                if (!params.containsKey(parameter.getName()))
                {
                    IPrimitiveType<?, ?> defaultValue = parameter.getDefaultValue();
                    if (defaultValue != null)
                    {
                        params.put(parameter.getName(), defaultValue);
                    }
                }
            }

            // An implementation without a handler, such as Reflection, goes to the parent with the
            // filled parameters; otherwise the stored handler runs the service with this entity as
            // the target.
            if (!_serviceHandlers.containsKey(service.getName()))
            {
                return super.processServiceRequestDirect(service, params);
            }
            return _serviceHandlers.get(service.getName()).processServiceWithMetrics(this, params);
        }
        else {
            return super.processServiceRequestDirect(service, params);
        }
    }
}
