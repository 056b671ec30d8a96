package com.brilabex.persistence.provider;

import com.brilabex.system.subsystems.Subsystem;

/**
 * Provides methods for reading, writing, updating, and deleting subsystems from
 * the underlying storage mechanism/repository.
 * 
 * 
 */
public interface ISubsystemModelProvider extends IRootEntityModelProvider<Subsystem> {

	/**
	 * Stores the enabled flag of the given subsystem
	 */
	void setEnabled(String name, boolean enabled) throws Exception;
}
