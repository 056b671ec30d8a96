/*
 * Adds or normalizes the aspect.projectType row in aspect_model for every row read from
 * project_model. prepareMigration only wraps addProjectTypeToAspectModel in one JavaTask, so no
 * database work happens until the framework runs that task with a connection. For each project
 * name the task looks for an existing aspect row. If one exists, its value is reset to the default
 * ProjectType unless it is Component or Solution. If none exists, an insert is queued in a batch
 * that runs once after the scan. Any SQLException is logged and rethrown as
 * BrilabexRuntimeException, which stops the task.
 */
package com.brilabex.persistence.migrators;

import com.brilabex.common.exceptions.BrilabexRuntimeException;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.common.SQLStatementUtilities;
import com.brilabex.persistence.migration.BaseJavaMigrator;
import com.brilabex.persistence.migration.IMigratorTask;
import com.brilabex.persistence.migration.JavaTask;
import com.brilabex.projects.ProjectType;
import com.brilabex.relationships.RelationshipTypes;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Collections;
import java.util.function.Consumer;

import org.slf4j.Logger;

/**
 * Migrator implementation to add the new <b>aspect.projectType</b> aspect to existing projects.
 */
public class ProjectTypeMigrator extends BaseJavaMigrator {

    /**
     * Application logger for failures; the SQL itself is logged through the dbLogger handed to
     * SQLStatementUtilities.
     */
    private static final Logger logger = LogUtilities.getInstance()
            .getApplicationLogger(ProjectTypeMigrator.class);

    @Override
    public String getMigratorName() {
        return "Project Type Aspect Migrator";
    }

    @Override
    public Collection<? extends IMigratorTask<Consumer<Connection>>> prepareMigration(Connection conn) {
        // The method reference defers all work, and the conn given to prepareMigration is not used
        // here.
        JavaTask task =
                new JavaTask("Add aspect.projectType for all existing Projects", this::addProjectTypeToAspectModel);

        return Collections.singletonList(task);
    }

    /**
     * Every statement filters or writes on entity name, aspect key and project entity type, so a
     * project is matched only under the Project relationship code.
     */
    private void addProjectTypeToAspectModel(Connection conn) {
        final String ASPECT_MODEL_TABLE_NAME = "aspect_model";
        final String ASPECT_MODEL_VALUE_COLUMN_NAME = "value";
        final String ASPECT_MODEL_ENTITY_NAME_COLUMN_NAME = "entity_name";
        final String ASPECT_MODEL_ENTITY_TYPE_COLUMN_NAME = "entity_type";
        final String PROJECT_MODEL_TABLE_NAME = "project_model";
        final String PROJECT_MODEL_NAME_COLUMN_NAME = "name";

        // The double quotes make "name" a quoted identifier rather than a bare word.
        String query = "SELECT \"name\" FROM " + PROJECT_MODEL_TABLE_NAME;
        // The column order here fixes parameter positions 1 to 4 bound through columnCount below.
        String batchAspectInsert = "INSERT INTO " +
                ASPECT_MODEL_TABLE_NAME +
                "( " + ASPECT_MODEL_ENTITY_NAME_COLUMN_NAME + ", " + ASPECT_MODEL_ENTITY_TYPE_COLUMN_NAME
                + ", " + getAspectKeyColumnName() + ", " + ASPECT_MODEL_VALUE_COLUMN_NAME + ")"
                + " VALUES (?, ?, ?, ?)";

        // code() yields a short, and Short.toUnsignedInt widens it without sign, so a short of -1
        // would become 65535 instead of -1.
        Integer projectEntityTypeCode = Short.toUnsignedInt(RelationshipTypes.BrilabexRelationshipTypes.Project.code());
        // The parameters are name, aspect key and entity type, in that order.
        String aspectModelQuery = "SELECT " + ASPECT_MODEL_VALUE_COLUMN_NAME + " FROM " + ASPECT_MODEL_TABLE_NAME +
                " WHERE " + ASPECT_MODEL_ENTITY_NAME_COLUMN_NAME + " = ?" + " AND " +
                getAspectKeyColumnName() + " = ?" + " AND " + ASPECT_MODEL_ENTITY_TYPE_COLUMN_NAME + " = ?";
        // The new value is parameter 1, followed by the same three filters as the lookup, shifted
        // to positions 2 to 4.
        String aspectModelUpdateString = "UPDATE " + ASPECT_MODEL_TABLE_NAME +
                " SET " + ASPECT_MODEL_VALUE_COLUMN_NAME + " = ?" + " WHERE " +
                ASPECT_MODEL_ENTITY_NAME_COLUMN_NAME + " = ?" + " AND " + getAspectKeyColumnName() + " = ?" +
                " AND " + ASPECT_MODEL_ENTITY_TYPE_COLUMN_NAME + " = ?";
        final String projectTypeAspect = "aspect.projectType";

        // The batch statement stays open across the whole scan so that inserts for all projects
        // accumulate before one execution.
        try (PreparedStatement st = conn.prepareStatement(batchAspectInsert)) {
            try (Statement link = conn.createStatement()) {
                // The listing statement is closed when the inner try ends, before the batch runs.
                ResultSet results = SQLStatementUtilities.executeQuery(dbLogger, link, query);
                while (results.next()) {
                    // Reset for each project, so each addBatch binds positions 1 to 4 again.
                    int columnCount = 1;
                    String projectName = results.getString(1);

                    /* ********** Check for existing aspect.projectType for project before inserting ********** */
                    try(PreparedStatement aspectModelStmt = conn.prepareStatement(aspectModelQuery)) {
                        // A fresh lookup statement is prepared per project and closed by its
                        // try-with-resources before the next row.
                        aspectModelStmt.setString(1, projectName);
                        aspectModelStmt.setString(2, projectTypeAspect);
                        aspectModelStmt.setShort(3, RelationshipTypes.BrilabexRelationshipTypes.Project.code());
                        ResultSet aspectModelResults = SQLStatementUtilities.executeQuery(dbLogger, aspectModelStmt);
                        // Only the first matching row is examined, even if several rows match.
                        if(aspectModelResults.next()) {
                            String value = aspectModelResults.getString(1);
                            /* If current value is other than Component or Solution the value is changed to the default project type. */
                            if(!value.equals(ProjectType.Component.name()) && !value.equals(ProjectType.Solution.name())) {
                                // For example, a stored value of anything other than the Component
                                // or Solution names is overwritten with
                                // ProjectType.getDefault().name().
                                try(PreparedStatement aspectModelUpdateStmt = conn.prepareStatement(aspectModelUpdateString)) {
                                    aspectModelUpdateStmt.setString(1, ProjectType.getDefault().name());
                                    aspectModelUpdateStmt.setString(2, projectName);
                                    aspectModelUpdateStmt.setString(3, projectTypeAspect);
                                    aspectModelUpdateStmt.setShort(4, RelationshipTypes.BrilabexRelationshipTypes.Project.code());
                                    SQLStatementUtilities.executeUpdate(dbLogger, aspectModelUpdateStmt);
                                }
                                catch(SQLException e) {
                                    logger.error("Error updating up existing projectType aspect for project {} : {}",
                                            projectName, e.getMessage(), e);
                                    throw new BrilabexRuntimeException(e);
                                }
                            }
                            // Skips the insert for every project that already had the aspect,
                            // whether or not its value was changed.
                            continue;
                        }
                    }
                    catch (SQLException e) {
                        logger.error("Error looking up existing aspects for project {} : {}",
                                projectName, e.getMessage(), e);
                        throw new BrilabexRuntimeException(e);
                    }

                    // Reached only when no aspect row was found, so a single run of the task adds
                    // at most one insert per project row read.
                    st.setString(columnCount++, projectName);
                    st.setInt(columnCount++, projectEntityTypeCode);
                    st.setString(columnCount++, projectTypeAspect);
                    st.setString(columnCount++, ProjectType.getDefault().name());
                    st.addBatch();
                }
            }
            catch (SQLException e) {
                // Covers both the project scan and the batch building; the batch is never executed
                // once this path throws.
                logger.error("Error getting existing Projects and building batch query to insert Project Type aspect : {}",
                        e.getMessage(), e);
                throw new BrilabexRuntimeException(e);
            }
            // Runs every queued insert in one batch; updates were already applied one by one
            // during the scan.
            SQLStatementUtilities.executeBatch(dbLogger, st);
        }
        catch (SQLException e) {
            // Also catches failures from preparing the insert statement and from executing the
            // batch.
            logger.error("Error executing batch query to insert Project Type aspect : {}", e.getMessage(), e);
            throw new BrilabexRuntimeException(e);
        }
    }

    /**
     * Public and non-final, so a subclass can override this column name, and the change then
     * applies to the insert, the lookup and the update together.
     */
    public String getAspectKeyColumnName() {
        return "key";
    }
}
