/*
 * Runs services by reflection through a ReflectionProcessor that is built in initialize from the
 * handler's class and service definition. Each call pushes the caller as the ME context, runs the
 * processor, and pops the context in a finally block. When a singleton provider was given, it
 * replaces the caller as the object the service runs on.
 */
package com.brilabex.handlers;

import com.brilabex.common.processors.ReflectionProcessor;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.logging.LogUtilities;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.webservices.context.ThreadLocalContext;

public final class ReflectionServiceHandler extends ServiceHandlerBase
{
    public static final String HANDLER_NAME = "Reflection";
    
    private ReflectionProcessor _processor;
    private Class<?> _class;
    private Object _singletonServiceProvider;
    
    public ReflectionServiceHandler(Object provider, Class<?> clazz)
    {
        _singletonServiceProvider = provider;
        _class = clazz;
    }
    
    public ReflectionServiceHandler(Class<?> clazz)
    {
        this(null, clazz);
    }
    
    /**
     * This overrides the base initialize entirely, so the base check that a ServiceDefinition is
     * set and the initializeHandler hook do not run here.
     */
    @Override
    public void initialize() throws Exception
    {
        _processor = ReflectionProcessor.getInstance(_class, this.getServiceDefinition());
    }   
   
    @Override
    public InfoTable processService(IServiceProvider serviceProvider, ValueCollection params) throws Exception
    {
        try {
            // Push the ME context for the service provider; it is always popped again afterwards
            try {
            	ThreadLocalContext.pushMeContext(serviceProvider);
            }
            catch (Exception ex) {
            	// A failed push is logged and the service still runs.
            	LogUtilities.logExceptionDetails(this.getClass(), ex);
            }
        
    		if (_singletonServiceProvider == null) {
            	return _processor.processService(serviceProvider, params); 
            }
            else {
            	// Even with a singleton target, the ME context pushed above is the caller's
            	// provider, not the singleton.
            	return _processor.processService(_singletonServiceProvider, params); 
            }
        }
        finally {
        	try {
        		ThreadLocalContext.popMeContext();
        	}
        	catch (Exception ex) {
        		LogUtilities.logExceptionDetails(this.getClass(), ex);
        	}
        }
    }
}
