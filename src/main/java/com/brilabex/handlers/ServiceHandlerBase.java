/*
 * Base for service handlers; it stores the service implementation and definition and wraps service
 * calls in utilization statistics. initialize requires a definition to be set, then calls the
 * initializeHandler hook that subclasses may override. processServiceWithMetrics names a
 * statistic, begins it, delegates to processService and ends the statistic in finally, even when
 * the service throws.
 */
package com.brilabex.handlers;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.implementation.ServiceImplementation;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.system.subsystems.utilization.UtilizationStatistics;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

public abstract class ServiceHandlerBase implements IServiceHandler {
    private ServiceImplementation _serviceImplementation = null;
    private ServiceDefinition _serviceDefinition = null;
    
    @Override
    public void initialize() throws Exception {
    	
        // setServiceDefinition must be called before initialize, or the handler fails here.
        if (_serviceDefinition == null) {
            throw new NullPointerException("Handler " + _serviceImplementation.getName() + " requires a ServiceDefinition");
        }
        
        initializeHandler();
    }
    
    protected void initializeHandler() throws Exception { }
    
    @Override
    public InfoTable processServiceWithMetrics(IServiceProvider provider, ValueCollection params) throws Exception {

        String statisticName = null;
        try {
        	// Calls whose params carry an eventName are counted as subscriptions; all others are
        	// counted under the services characteristic by definition name.
        	if(params != null && params.containsKey("eventName"))
        	{
        		statisticName = UtilizationStatistics.ENTITY.buildStatisticName(provider, "subscriptions", 
                        buildSubscriptionName(params));
        	}
        	else 
        	{
        		statisticName = UtilizationStatistics.ENTITY.buildStatisticName(provider, RESTAPIConstants.Characteristic.Services.toString(), _serviceDefinition.getName());
        	}
        	
        	UtilizationStatistics.ENTITY.beginStatistic(statisticName);
            return this.processService(provider, params);
        }
        finally {
            UtilizationStatistics.ENTITY.endStatistic(statisticName);
        }
    }

    /**
     * Example: source "Pump1", eventName "DataChange" and a blank sourceProperty give
     * ":Pump1:DataChange:nosourceProperty".
     */
    private String buildSubscriptionName(final ValueCollection params) 
    {
    	final StringBuilder subscriptionName = new StringBuilder();
    	
    	subscriptionName.append(buildSubscriptionNamePart(params, "source"));
    	subscriptionName.append(buildSubscriptionNamePart(params, "eventName"));
        subscriptionName.append(buildSubscriptionNamePart(params, "sourceProperty"));
    	
        return subscriptionName.toString();
    }

    private String buildSubscriptionNamePart(final ValueCollection params, String paramName)
    {
    	String partName = "";
    	
    	// A parameter that is absent adds nothing, while one that is present but blank adds ":no"
    	// followed by the parameter name.
    	if(params.has(paramName))
    	{
    		String value =  params.getStringValue(paramName);
    		if(StringUtilities.isNotBlank(value))
    		{
    	    	partName = ":"+value;
    		}
    		else 
    		{
    			partName = ":no" + paramName;
    		}
    	}
    
    	return partName; 
    }
    
    @Override
    public ServiceImplementation getServiceImplementation() {
        return _serviceImplementation;
    }
    @Override
    public void setServiceImplementation(ServiceImplementation value) {
        _serviceImplementation = value;
    }
    
    @Override
    public ServiceDefinition getServiceDefinition() {
        return _serviceDefinition;
    }
    @Override
    public void setServiceDefinition(ServiceDefinition value) {
        _serviceDefinition = value;
    }

}
