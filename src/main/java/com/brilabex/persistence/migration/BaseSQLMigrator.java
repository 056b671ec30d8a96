/*
 * Runs the statement batch of a SQL migration task, logging the statement at debug level first. An
 * SQLException is logged with its details and rethrown as an unchecked BrilabexRuntimeException.
 */
package com.brilabex.persistence.migration;

import com.brilabex.common.exceptions.ErrorCode;
import com.brilabex.common.exceptions.BrilabexRuntimeException;
import com.brilabex.logging.LogUtilities;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;

/**
 * Base implementation for a SQL migrator
 *
 */
public abstract class BaseSQLMigrator implements ISQLMigrator {

	protected Logger dbLogger = LogUtilities.getInstance().getDatabaseLogger(this.getClass());
	
	/**
	 * Being final, subclasses supply tasks through prepareMigration but cannot change how a batch
	 * is run.
	 */
	@Override
	public final void execute(Connection conn, IMigratorTask<Statement> task) {
		try {
			dbLogger.debug(task.get().toString());
			task.get().executeBatch();
		} catch (SQLException e) {
			dbLogger.error("Error encountered while executing migrator", e);
			LogUtilities.logExceptionDetails(getClass(), e);
			throw new BrilabexRuntimeException(ErrorCode.ERROR_ACCESS_UNKNOWN_ERROR, "SQL exception occurred on migrator execution");
		}
	}
	
}
