/*
 * A service handler that forwards a call to an extension class through the extension subsystem. It
 * packs the service name, the caller's parameters as an InfoTable and the service definition,
 * serialized in definition-only mode, into one ValueCollection. It wraps the calling provider in
 * an EntityReference. The subsystem's InfoTable is returned as is.
 */
package com.brilabex.handlers;

import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.system.subsystems.extensions.ExtensionSubsystem;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

public class ExtensionServiceHandler extends ServiceHandlerBase {

    public static final String HANDLER_NAME = "Extension";

    /**
     * Fixed at construction and passed unchanged on every call, telling the subsystem which
     * extension class should handle the service.
     */
    private final String serviceClassName;

    public ExtensionServiceHandler(String serviceClassName) {
        this.serviceClassName = serviceClassName;

    }

    @Override
    public InfoTable processService(IServiceProvider provider, ValueCollection params) throws Exception {
        String service = getServiceDefinition().getName();
        InfoTable parameters = params.toInfoTable();
        ValueCollection invokeParams = new ValueCollection();
        // DEFINITION_ONLY mode serializes just the definition, not runtime values, for the
        // serviceDefinition entry.
        SerializationOptions options = new SerializationOptions("",new SerializationOption[]{SerializationOptions.ModeOption.DEFINITION_ONLY});

        invokeParams.SetStringValue("service", service);
        invokeParams.SetInfoTableValue("parameters", parameters);
        invokeParams.SetJSONValue("serviceDefinition", getServiceDefinition().toJSON(options));

        // The provider must be a RootEntity; any other IServiceProvider fails here with
        // ClassCastException.
        EntityReference entity = new EntityReference((RootEntity)provider);
        return ExtensionSubsystem.getSubsystemInstance().invokeExtensionService(serviceClassName, entity,invokeParams);
    }
}
