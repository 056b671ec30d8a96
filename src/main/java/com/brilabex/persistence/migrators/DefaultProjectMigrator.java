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
import java.util.List;

import org.slf4j.Logger;

/**
 * Updates the projectName fields of entities with invalid projects to "PTCDefaultProject".
 */

public abstract class DefaultProjectMigrator extends BaseJavaMigrator {
    private static final Logger logger = LogUtilities.getInstance().getApplicationLogger(DefaultProjectMigrator.class);

    /**
     * Types in this list are skipped entirely. Every other BrilabexEntityTypes value has its
     * model_index rows and model table updated.
     */
    private static List<BrilabexEntityTypes> excludedTypes = Arrays.asList(
            BrilabexEntityTypes.ExtensionPackages,
            BrilabexEntityTypes.PersistenceProviderPackages,
            BrilabexEntityTypes.ThingPackages,
            BrilabexEntityTypes.Unknown,
            BrilabexEntityTypes.Projects
    );

    /**
     * Stays 0 unless setSchemaVersion is called, and 0 disables the ThingGroups filter in
     * determineThingGroupException.
     */
    private int schemaVersion;

    @Override
    public String getMigratorName() {
        return "Default Project Migrator";
    }

    @Override
    public Collection<JavaTask> prepareMigration(Connection conn) {
        JavaTask task = new JavaTask("Migrate entities with invalid projects to PTCDefaultProject", this::migrateEntities);
        return Collections.singletonList(task);
    }

    /**
     * Filters a list of entities that fit the migration criteria and migrates each remaining type.
     * @param conn JDBC connection
     */
    private void migrateEntities(Connection conn) {
        // Each remaining type runs its own select and two batched updates on the same connection.
        // An exception for one type stops all types after it.
        Arrays.stream(BrilabexEntityTypes.values())
                .filter(type -> !excludedTypes.contains(type))
                .filter(this::determineThingGroupException)
                .forEach(type -> migrateEntitiesByType(conn, type.getRelationshipType()));
    }

    /**
     * Determines which entities need migrated and runs the migration of that entity
     * @param conn JDBC connection
     * @param type entity type to migrate
     */
    private void migrateEntitiesByType(Connection conn, BrilabexRelationshipTypes type) {
        logger.info("Migrating {} entities to PTCDefaultProject", type);
        String getter = getRetrievalQuery(SQLUtilities.getModelTableName(type));


        // A scroll-insensitive cursor is needed because the same ResultSet is read twice. A
        // forward-only cursor would not allow the beforeFirst call below.
        try (PreparedStatement st = conn.prepareStatement(getter, ResultSet.TYPE_SCROLL_INSENSITIVE,
                ResultSet.CONCUR_READ_ONLY
        )){
            ResultSet entityResults = getEntitiesToMigrate(st);

            // The model_index rows are updated before the model table. Both passes use the entity
            // ids returned by the retrieval query.
            migrateModelIndex(conn, entityResults, type);

            // Rewinds the cursor so migrateEntityModel sees the same ids. Without this, the second
            // loop would find no rows and the model table would keep its invalid project names.
            entityResults.beforeFirst();

            migrateEntityModel(conn, entityResults, type);
        } catch (SQLException e) {
            logger.error("Error executing query to retrieve Entities with invalid Projects : {}", e.getMessage(), e);
            throw new BrilabexRuntimeException(e);
        }
    }

    /**
     * Migrates the model_index table.
     * @param conn JDBC connection
     * @param entityResults results of entity select statement
     * @param type entity type being migrated
     */
    private void migrateModelIndex(Connection conn, ResultSet entityResults, BrilabexRelationshipTypes type) {
        String updateModelIndex = "UPDATE model_index SET project_name = ? WHERE id = ?";

        try (PreparedStatement ps = conn.prepareStatement(updateModelIndex)) {
            logger.debug("Beginning migration of {} references in model_index...", type);
            // Column 1 of the retrieval query must be the entity id. The batch is executed even
            // when no rows matched.
            while (entityResults.next()) {
                int id = entityResults.getInt(1);
                ps.setString(1, "PTCDefaultProject");
                ps.setInt(2, id);
                ps.addBatch();
            }
            SQLStatementUtilities.executeBatch(dbLogger, ps);
            logger.debug("Completed migration of {} references in model_index.", type);
        } catch (SQLException e) {
            logger.error("Error updating model_index table with default Project: {}", e.getMessage(), e);
            throw new BrilabexRuntimeException(e);
        }
    }

    /**
     * Migrates the *_model table for a specified entity type.
     * @param conn JDBC connection
     * @param entityResults results of entity select statement
     * @param type entity type being migrated
     */
    private void migrateEntityModel(Connection conn, ResultSet entityResults, BrilabexRelationshipTypes type) {
        String model_table = SQLUtilities.getModelTableName(type);
        // The table name is concatenated because identifiers cannot be bound. It comes from
        // SQLUtilities, not from the result rows.
        String updateModelTable = "UPDATE " + model_table + " SET \"projectName\" = ? WHERE \"entity_id\" = ?";

        try (PreparedStatement modelStatement = conn.prepareStatement(updateModelTable)) {
            logger.debug("Beginning migration of {} references in {}...", type, model_table);
            while (entityResults.next()) {
                int id = entityResults.getInt(1);
                modelStatement.setString(1, "PTCDefaultProject");
                modelStatement.setInt(2, id);
                modelStatement.addBatch();
            }
            SQLStatementUtilities.executeBatch(dbLogger, modelStatement);
            logger.debug("Completed migration of {} references in {}.", type, model_table);
        } catch (SQLException e) {
            // Three values for two placeholders. SLF4J treats a trailing Throwable as the
            // exception, so the stack trace is logged.
            logger.error("Error updating {} table with default Project: {}", new Object[]{model_table, e.getMessage(), e});
            throw new BrilabexRuntimeException(e);
        }
    }

    /**
     * Builds the query to determine which entities need their Projects migrated.
     * @param modelTableName name of entity's model table
     * @return Select statement used to determine which entities need to be migrated
     */
    protected abstract String getRetrievalQuery(String modelTableName);

    /**
     * Executes the query and returns a ResultSet with the results.
     * @param st prepared select statement
     * @return ResultSet with entities to migrate
     * @throws SQLException if error occurs while executing SQL Statement
     */
    protected ResultSet getEntitiesToMigrate(PreparedStatement st) throws SQLException {
        return SQLStatementUtilities.executeQuery(dbLogger, st);
    }

    public void setSchemaVersion(int version) {
        this.schemaVersion = version;
    }

    /**
     * Checks if the current entity type is a ThingGroup and then if the schema version is 1100.
     * @param type entity type
     * @return true if no schema version is set, if entity is not a ThingGroup or if the schema version is 1100
     */
    boolean determineThingGroupException(BrilabexEntityTypes type) {
        // With no schema version set, every type passes, ThingGroups included. For example,
        // version 1100 migrates ThingGroups, while 1200 skips ThingGroups but still migrates the
        // other types.
        if (this.schemaVersion == 0) {
            return true;
        }
        return !type.equals(BrilabexEntityTypes.ThingGroups) || SchemaVersionInfo.SCHEMA_VERSION_9_0_0 == this.schemaVersion;
    }
}
