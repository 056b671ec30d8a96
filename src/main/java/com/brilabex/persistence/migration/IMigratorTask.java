package com.brilabex.persistence.migration;

/**
 * Actual tasks that get performed by the migrator
 *
 */
public interface IMigratorTask<T> {

	/**
	 * Helper method for tracking each task independently.
	 */
	public String getTaskName();
	
	/**
	 * Return the actual object that gets executed, such as the SQL statement or the lambda.
	 */
	public T get();
	
}
