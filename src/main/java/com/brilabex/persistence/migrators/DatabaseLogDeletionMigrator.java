/*
 * Builds one prepared-statement task that deletes the log_model rows named "DatabaseLog", and
 * prepareMigration returns it as a one-element list. The statement is prepared and batched here
 * but not executed; it runs when the returned task is run.
 */
package com.brilabex.persistence.migrators;

import com.brilabex.common.exceptions.BrilabexRuntimeException;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.migration.BaseSQLMigrator;
import com.brilabex.persistence.migration.IMigratorTask;
import com.brilabex.persistence.migration.SQLTask;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Collections;

import org.slf4j.Logger;

/**
 * DatabaseLogDeletionMigrator deletes the DatabaseLog entity.
 */
public class DatabaseLogDeletionMigrator extends BaseSQLMigrator {
    private static final Logger logger = LogUtilities.getInstance().getApplicationLogger(DatabaseLogDeletionMigrator.class);

    @Override
    public String getMigratorName() {
        return "Database Log Deletion Migrator";
    }

    @Override
    public Collection<? extends IMigratorTask<Statement>> prepareMigration(Connection conn) {
        // The task is built eagerly, so a failure to prepare the statement surfaces from
        // prepareMigration itself as a BrilabexRuntimeException.
        return Collections.singletonList(this.buildDeleteStatement(conn));
    }

    /**
     * This method will prepare and return a SQLTask to delete the DatabaseLog entity from the database.
     * @param conn JDBC connection
     * @return SQL Task to delete the DatabaseLog entity
     */
    private SQLTask buildDeleteStatement(Connection conn)  {
        logger.debug("Deleting DatabaseLog...");
        String deleteQuery = "DELETE FROM log_model WHERE \"name\" = (?)";
        PreparedStatement st;
        try {
            st = conn.prepareStatement(deleteQuery);
            // Every row with exactly this name is deleted; if none match, the table is left
            // unchanged.
            st.setString(1, "DatabaseLog");
            st.addBatch();
            return new SQLTask("Delete DatabaseLog", st);
        } catch (SQLException e) {
            logger.error("Error running migration on logs to remove exposed DatabaseLog entity.", e);
            // prepareMigration declares no checked exceptions, so the SQLException is logged and
            // rethrown wrapped.
            throw new BrilabexRuntimeException(e);
        }
    }
}
