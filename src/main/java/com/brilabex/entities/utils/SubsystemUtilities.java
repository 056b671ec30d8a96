package com.brilabex.entities.utils;

import com.brilabex.logging.LogUtilities;
import com.brilabex.system.subsystems.Subsystem;

import org.slf4j.Logger;

/**
 * 
 * Subsystem-related utilities 
 *
 *
 */
public final class SubsystemUtilities
{
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(SubsystemUtilities.class);
    
    private SubsystemUtilities()
    {
    }
    
    /**
     * Given a subsystem definition, create an instance of the specified subsystem type
     * and initialize its content with the values from the definition
     * 
     * @param subsystemDefinition The generic subsystem definition
     * @return An instance of the specified subsystem type
     */
	public static Subsystem createSubsystemInstance(Subsystem subsystemDefinition) throws Exception {
		// Any Throwable, including a missing class, a failed cast or an error thrown by the
		// constructor, is logged with the class name and rethrown wrapped in a checked Exception.
		try {
			Class c = Class.forName(subsystemDefinition.getClassName());
	        Subsystem subsystem = (Subsystem)(c.newInstance());
	        // The new instance holds none of the definition's state until the fields are copied
	        // over here.
	        assignSubsystemDefinition(subsystemDefinition, subsystem);
	        return subsystem;
		} catch (Throwable e) {
			_logger.error("Unable To Create Subsystem Instance From Class: " + subsystemDefinition.getClassName());
			throw new Exception(e);
		}
	}
	
	/**
	 * Assign all Subsystem definition specific fields to the target subsystem
	 * @param from
	 * @param to
	 */
	private static void assignSubsystemDefinition(Subsystem from, Subsystem to) {		
		EntityUtilities.transferEntityContent(from, to);
		to.setClassName(from.getClassName());
		to.setAutoStart(from.isAutoStart());
		to.setEnabled(from.isEnabled());
		to.setFriendlyName(from.getFriendlyName());
		to.setSubsystemState(from.getSubsystemState());
		to.setConfigurationTableDefinitions(from.getConfigurationTableDefinitions());
	}
}
