/*
 * Updates the workflow subsystem's config table after an import at 9.1.0; doMigration does
 * nothing, and all the work happens in doPostMigration. A static flag shared by every instance
 * records a successful update, so later post-migrations skip it. When the subsystem instance is
 * null or UpdateConfigTable returns false, the flag stays false and the next post-migration tries
 * again.
 */
package com.brilabex.migration;

import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.logging.LogUtilities;
import com.brilabex.system.subsystems.flow.WorkflowSubsystem;

import org.slf4j.Logger;

public final class Migrator_910To910 extends MigratorBase
{
	private final Version _fromVersion = new Version(9, 1, 0);
	private final Version _toVersion = new Version(9, 1, 0);
    private static boolean isWorkflowSubsystemMigrated = false;
    private static Object lock = new Object();
	
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(Migrator_910To910.class.getName());
	
	Migrator_910To910()
	{
	}

	public Version getFromVersion()
	{
		return _fromVersion;
	}

	public Version getToVersion()
	{
		return _toVersion;
	}
	
	public void doMigration(ImportedEntityCollection importedEntityCollection) throws Exception
	{
		
	}
   
	/**
	 * Updates the required subsystems after the import.
	 */
	public void doPostMigration() throws Exception 
	{
	    updateRequiredSubsystems();
	}

    private void updateRequiredSubsystems()  throws Exception
    {
        if(!isWorkflowSubsystemMigrated)
        {
            /** 
             * Update the config table of the workflow subsystem once; the flag is only set
             * when the update succeeds.
             */	        
            WorkflowSubsystem workflowsubsystem = WorkflowSubsystem.getSubsystemInstance();
            
            // The null check runs first, so a missing workflow subsystem is skipped without
            // calling UpdateConfigTable, and the flag stays false.
            if ( workflowsubsystem != null && workflowsubsystem.UpdateConfigTable("MigrationInformation")){
            	synchronized(lock) {
	                isWorkflowSubsystemMigrated = true;
            	}

            }
        }
    }   
}
