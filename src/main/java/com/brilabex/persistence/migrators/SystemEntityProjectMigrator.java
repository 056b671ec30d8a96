/*
 * Clears the project assignment of system entities, one entity type at a time, in each type's
 * model table and in model_index. prepareMigration returns one JavaTask whose callback walks every
 * BrilabexEntityTypes value except Unknown and may drop ThingGroups depending on the schema
 * version. For each remaining relationship type, it runs the subclass's entity query once and
 * reuses the result rows for two batched updates. setSchemaVersion must be called before the task
 * runs, because a version of 0 includes every type. Any SQLException aborts the task as a
 * BrilabexRuntimeException.
 */
package com.brilabex.persistence.migrators;

import com.brilabex.common.exceptions.BrilabexRuntimeException;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.common.SQLStatementUtilities;
import com.brilabex.persistence.common.sql.SQLUtilities;
import com.brilabex.persistence.migration.BaseJavaMigrator;
import com.brilabex.persistence.migration.JavaTask;
import com.brilabex.platform.common.SchemaVersionInfo;
import com.brilabex.relationships.RelationshipTypes.BrilabexEntityTypes;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.slf4j.Logger;

public abstract class SystemEntityProjectMigrator extends BaseJavaMigrator {
  private static final Logger logger = LogUtilities.getInstance().getApplicationLogger(SystemEntityProjectMigrator.class);
  private static final String UPDATE_MODEL_INDEX = "UPDATE model_index SET project_name = ? WHERE id = ?";
  /**
   * %s is filled with the per-type model table name from SQLUtilities.getModelTableName before the
   * statement is prepared.
   */
  private static final String UPDATE_MODEL_TEMPLATE = "UPDATE %s SET \"projectName\" = ? WHERE \"entity_id\" = ?";
  private int schemaVersion;

  @Override
  public String getMigratorName() {
    return "System Entities Project Migrator";
  }

  @Override
  public Collection<JavaTask> prepareMigration(Connection conn) {
    JavaTask task = new JavaTask("Migrate System entities with No Project assignment", this::migrateSystemEntities);
    return Collections.singletonList(task);
  }

  private void migrateSystemEntities(Connection conn) {
    logger.info("STARTED: Migrating System entities to No Project");
    Arrays.stream(BrilabexEntityTypes.values())
        .filter(type -> !BrilabexEntityTypes.Unknown.equals(type))
        .filter(this::determineThingGroupException)
        .forEach(type -> migrateEntitiesByType(conn, type.getRelationshipType()));
    logger.info("COMPLETED: Migrating System entities to No Project");

  }


  private void migrateEntitiesByType(Connection conn, BrilabexRelationshipTypes type) {
    // Entity types that map to no relationship type are skipped silently.
    if (type == null) {
      return;
    }
    logger.info("Migrating {} System entities to No Project", type);
    String getter = getEntitiesQuery();
    // The result set must be scroll-insensitive, because updateEntity reads it to the end and
    // beforeFirst then rewinds it for updateModelIndex. A forward-only cursor would leave the
    // second pass with no rows.
    try (PreparedStatement st = conn.prepareStatement(getter, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
      ResultSet entityResults = executeQuery(st, type);
      updateEntity(conn, entityResults, type);
      entityResults.beforeFirst();
      updateModelIndex(conn, entityResults, type);
    } catch (SQLException e) {
      logger.error("SQL Error {} for read system entities with project assignment", e.getMessage(), e);
      throw new BrilabexRuntimeException(e);
    }
  }

  private void updateModelIndex(Connection conn, ResultSet entityResults, BrilabexRelationshipTypes type) {
    logger.debug("STARTED: Updating model_index for {}", type);
    try (PreparedStatement ps = conn.prepareStatement(UPDATE_MODEL_INDEX)) {
      while (entityResults.next()) {
        long id = entityResults.getLong(1);
        // Each id from column 1 of the entity query gets an empty-string project_name. All rows go
        // into one batch, which is executed once after the loop.
        ps.setString(1, "");
        ps.setLong(2, id);
        ps.addBatch();
      }
      SQLStatementUtilities.executeBatch(dbLogger, ps);
    } catch (SQLException e) {
      logger.error("Error updating model_index table with no Project: {}", e.getMessage(), e);
      throw new BrilabexRuntimeException(e);
    }
    logger.debug("COMPLETED: Updating model_index for {}", type);
  }

  private void updateEntity(Connection conn, ResultSet entityResults, BrilabexRelationshipTypes type) {
    logger.debug("STARTED: Updating Entity project name for {}", type);
    String model_table = SQLUtilities.getModelTableName(type);
    String updateModelTable = String.format(UPDATE_MODEL_TEMPLATE, model_table);
    try (PreparedStatement modelStatement = conn.prepareStatement(updateModelTable)) {
      // Consumes the whole cursor, which is why the caller rewinds it before the model_index pass.
      while (entityResults.next()) {
        long id = entityResults.getLong(1);
        modelStatement.setString(1, "");
        modelStatement.setLong(2, id);
        modelStatement.addBatch();
      }
      SQLStatementUtilities.executeBatch(dbLogger, modelStatement);
    } catch (SQLException e) {
      logger.error("Error updating {} table with no Project: {}", model_table, e.getMessage(), e);
      throw new BrilabexRuntimeException(e);
    }
    logger.debug("COMPLETED: Updating Entity project name for {}", type);
  }

  /**
   * The query must return the entity id in column 1 and take two integer parameters, both bound to
   * the relationship type's code by executeQuery.
   */
  protected abstract String getEntitiesQuery();

  protected ResultSet executeQuery(PreparedStatement statement, BrilabexRelationshipTypes type) throws SQLException {
    statement.setInt(1, type.code());
    statement.setInt(2, type.code());
    return SQLStatementUtilities.executeQuery(dbLogger, statement);
  }

  public void setSchemaVersion(int version) {
    this.schemaVersion = version;
  }

  /**
   * Thing groups are only migrated when no schema version is set or the schema version is 1100.
   */
  private boolean determineThingGroupException(BrilabexEntityTypes type) {
    // An unset version (0) lets every type through, including ThingGroups.
    if (schemaVersion == 0) {
      return true;
    }
    // With a version set, ThingGroups passes only when the version equals
    // SchemaVersionInfo.SCHEMA_VERSION_9_0_0; every other type always passes.
    return (SchemaVersionInfo.SCHEMA_VERSION_9_0_0 == schemaVersion || !BrilabexEntityTypes.ThingGroups.equals(type));
  }

}
