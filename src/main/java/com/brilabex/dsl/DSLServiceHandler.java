/*
 * Runs a service by executing script text stored in its configuration. initializeHandler builds
 * the processor and loads the script. processService then passes each call, with its provider and
 * parameters, to that processor, so initializeHandler must run first.
 */
package com.brilabex.dsl;

import com.brilabex.dsl.engine.DSLProcessor;
import com.brilabex.dsl.engine.DSLScript;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.handlers.ServiceHandlerBase;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

public final class DSLServiceHandler extends ServiceHandlerBase {
    public static final String HANDLER_NAME = "Script";
    private static final String SCRIPT_CONFIGURATION_TABLE = "Script";
    private static final String CODE_FIELD = "code";

    /**
     * Stays null until initializeHandler runs.
     */
    private DSLProcessor _processor;

    public DSLServiceHandler() { }

    @Override
    protected void initializeHandler() throws Exception {
        _processor = new DSLProcessor(getServiceImplementation().getName());
        _processor.setServiceDefinition(this.getServiceDefinition());
        DSLScript scriptInstance = new DSLScript(getServiceDefinition().getName());
        // The cast expects the configured code value to be a String. Any other type throws
        // ClassCastException here.
        scriptInstance.setScriptContent((String) getServiceImplementation()
                .getConfigurationData().getValue(
						SCRIPT_CONFIGURATION_TABLE, CODE_FIELD));
        _processor.setScriptInstance(scriptInstance);
    }

    @Override
    public InfoTable processService(IServiceProvider serviceProvider, ValueCollection params) throws Exception {
        // On success the processor returns an InfoTable, empty when the script yields no typed
        // result.
        return _processor.executeService(serviceProvider, params);
    }
}
