/*
 * Exposes the subsystem manager's status report as a resource service. The one service call asks
 * the shared SubsystemManager instance for its status and returns the resulting info table, which
 * is described by the SubsystemStatus data shape declared on the result.
 */
package com.brilabex.resources.subsystems;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.resources.Resource;
import com.brilabex.system.managers.SubsystemManager;
import com.brilabex.types.InfoTable;

@BrilabexExtensionApiClass(canInstantiate=true, since={6,6})
public class SubsystemMonitoring extends Resource {

	public SubsystemMonitoring() {
		super();
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name = "GetSubsystemStatus", description = "Get subsystem status", category = "Subsystems")
    @BrilabexServiceResult(name = "result", description = "Subsystem status", baseType = "INFOTABLE", aspects = {"dataShape:SubsystemStatus"})
	public InfoTable GetSubsystemStatus() throws Exception {	
		// No copying or filtering happens here, so callers see exactly the rows the manager
		// builds.
		return SubsystemManager.getInstance().getSubsystemStatus();
	}
}
