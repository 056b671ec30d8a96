/*
 * Declares an SDK gateway that, when it is disposed, also removes its executor registration from
 * the extension subsystem, if that subsystem exists.
 */
package com.brilabex.things.connected;

import com.brilabex.entities.EntityReference;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexBaseTemplateDefinition;
import com.brilabex.system.subsystems.extensions.ExtensionSubsystem;

import org.slf4j.Logger;

@BrilabexBaseTemplateDefinition(name = "SDKGateway")
public class ExtensionGateway extends SDKGateway{

    /**
     * Each instance creates its own logger when it is constructed.
     */
    private Logger _logger = LogUtilities.getInstance().getApplicationLogger(ExtensionGateway.class);

	@Override
	public void dispose() throws Exception {
		// The inherited disposal runs first, and only after it finishes is the executor
		// unregistered.
		super.dispose();
	    ExtensionSubsystem subsystemInstance = ExtensionSubsystem.getSubsystemInstance();
	    // If the subsystem instance is null, nothing is unregistered and only an info message is
	    // logged.
	    if(subsystemInstance != null){
	        subsystemInstance.unregisterExecutor(new EntityReference(this));
	    } else {
        _logger.info("ExtensionSubsystem not initialized, no need to unregister executor.");
      }
	}

}
