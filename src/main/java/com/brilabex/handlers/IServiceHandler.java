package com.brilabex.handlers;

import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.implementation.ServiceImplementation;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

/**
 * An interface representing the implementation of a service
 */
@BrilabexExtensionApiClass(since = { 6, 6 })
public interface IServiceHandler {

    /**
     * Do all the work necessary to take the configuration of the service implementation and convert it into logic necessary to
     * process the service.
     */
    public void initialize() throws Exception;

    /**
     * This method must use the parameters collection from the service and return results defined by the service that owns this resource
     * object.
     */
    public InfoTable processService(IServiceProvider provider, ValueCollection params) throws Exception;

    // Takes the same provider and parameters as processService.
    public InfoTable processServiceWithMetrics(IServiceProvider provider, ValueCollection params) throws Exception;

    public ServiceImplementation getServiceImplementation();

    // The implementation supplies the configuration that initialize converts into processing
    // logic.
    public void setServiceImplementation(ServiceImplementation implementation);

    // This is the only accessor of the interface marked as extension API since 6.6.
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public ServiceDefinition getServiceDefinition();

    public void setServiceDefinition(ServiceDefinition definition);
}
