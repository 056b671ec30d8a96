/*
 * Exposes database maintenance as a resource service; Backup hands the caller's mode string to the
 * platform's system-information model provider, which performs the backup.
 */
package com.brilabex.resources.admin;

import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.resources.Resource;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;

public class DataManagement extends Resource
{	
	/**
	 * The mode parameter declares FULL as its default value and is passed on unchanged.
	 */
	@BrilabexServiceDefinition(name="Backup", description="Backup the BrilaBex Database", category="Maintenance")
	public void Backup(
		@BrilabexServiceParameter(name="mode", description="Backup mode", baseType="STRING", aspects={"defaultValue:FULL"}) String mode
	) throws Exception {
		// Any exception thrown by the provider propagates out of Backup.
		PlatformSubsystem.getModelProvider().getSystemInformationModelProvider().backup(mode);
	}
	
	public void Restore() throws Exception {
		throw new Exception("The [Restore] DataManagement service is currently not implemented.  Please follow the manual steps if you wish to restore Brilabex from a previous backup.");
	}
}
