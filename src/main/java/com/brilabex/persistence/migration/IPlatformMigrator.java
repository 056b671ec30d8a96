package com.brilabex.persistence.migration;

import java.sql.Connection;
import java.util.Collection;

/**
 * Interface definition the the migrator tasks required from the specific migrator, as well as
 * how to execute them.
 *
 */
public interface IPlatformMigrator<T> {

	/**
	 * Name of the migrator
	 */
	public String getMigratorName();
	
	/**
	 * Actual preparation of the migration tasks for this migrator
	 */
	public Collection<? extends IMigratorTask<T>> prepareMigration(Connection connection);

	/**
	 * How to execute the migrator task
	 */
	public void execute(Connection connection, IMigratorTask<T> task);
	
}
