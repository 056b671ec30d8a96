package com.brilabex.persistence.migration;

import com.brilabex.common.exceptions.ErrorCode;
import com.brilabex.common.exceptions.BrilabexRuntimeException;
import com.brilabex.logging.LogUtilities;

import java.sql.Connection;
import java.util.function.Consumer;

import org.slf4j.Logger;

/**
 * Base implementation for a Java migrator  
 *
 */
public abstract class BaseJavaMigrator implements IJavaMigrator {

	protected Logger dbLogger = LogUtilities.getInstance().getDatabaseLogger(this.getClass());
	
	@Override
	public void execute(Connection conn, IMigratorTask<Consumer<Connection>> task) {
		// Any Throwable, including Errors, is logged and rethrown as an unchecked
		// BrilabexRuntimeException that keeps the cause, so a failing task stops the caller.
		try {
			// The consumer is fetched twice; the debug line uses its toString.
			dbLogger.debug(task.get().toString());
			task.get().accept(conn);
		} catch(Throwable t) {
			dbLogger.error("Error encountered while executing migrator", t);
			LogUtilities.logExceptionDetails(getClass(), t);
			throw new BrilabexRuntimeException(ErrorCode.ERROR_ACCESS_UNKNOWN_ERROR, "Exception occurred on migrator execution", t);
		}
	}
	
}
