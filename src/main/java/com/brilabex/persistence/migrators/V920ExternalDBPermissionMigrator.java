/*
 * Copies permissions into new tables for an external database by running one subclass-supplied
 * query and replaying its rows through six inherited copy methods. The cursor is rewound before
 * each of the six passes. Afterwards it marks the migration status as successful through another
 * subclass-supplied statement.
 */
package com.brilabex.persistence.migrators;

import com.brilabex.common.exceptions.BrilabexRuntimeException;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.common.SQLStatementUtilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.slf4j.Logger;

public abstract class V920ExternalDBPermissionMigrator extends V920PermissionMigrator {
  private static final Logger LOGGER = LogUtilities.getInstance().getApplicationLogger(V920ExternalDBPermissionMigrator.class);

  @Override
  protected void copyAllPermissions(Connection conn) {
    LOGGER.debug("copyAllPermissions()");
    LOGGER.info("STARTED: Copy permission to new Tables.");
    String sql = getTempTablePermissionsSql();
    // The cursor is scrollable so the same rows can be replayed six times with beforeFirst, since
    // each copy method reads it to the end.
    try (PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
      ps.setFetchSize(super.getFetchSize());
      ResultSet rs = SQLStatementUtilities.executeQuery(dbLogger, ps);
      // Copy Visibility Permission
      copyVisibilityPermissions(conn, rs);

      rs.beforeFirst();
      // Copy Design Time Permission
      copyDesignTimePermissions(conn, rs);

      rs.beforeFirst();
      // Copy Run Time Permission
      copyRunTimePermissions(conn, rs);

      rs.beforeFirst();
      // Copy Instance Visibility Permission
      copyInstanceVisibilityPermissions(conn, rs);

      rs.beforeFirst();
      // Copy Instance Design Time Permission
      copyInstanceDesignTimePermissions(conn, rs);

      rs.beforeFirst();
      // Copy Instance Run Time Permission
      copyInstanceRunTimePermissions(conn, rs);
    } catch (Throwable e) {
      LOGGER.error("Error in copying permissions: {}", e.getMessage(), e);
      throw new BrilabexRuntimeException(e);
    }
    LOGGER.info("COMPLETED: Copy permission to new Tables.");
  }

  @Override
  protected void postDataMigration(Connection conn) {
    LOGGER.debug("postDataMigration()");
    String updateSql = getUpdateMigrationStatusSql();
    try (PreparedStatement ps = conn.prepareStatement(updateSql)) {
      // Sets the status statement's single boolean parameter to true to mark the migration as
      // successful.
      ps.setBoolean(1, true);
      SQLStatementUtilities.executeUpdate(dbLogger, ps);
    } catch (Throwable e) {
      LOGGER.warn("Failed to update v9.2.0 permission migration status as success: {}", e.getMessage(), e);
    }
  }

  protected abstract String getTempTablePermissionsSql();

  protected abstract String getUpdateMigrationStatusSql();
}
