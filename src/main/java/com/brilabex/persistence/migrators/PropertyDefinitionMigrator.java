/*
 * Overwrites the fieldDefinitions JSON of the datashape_model row whose name is PropertyDefinition
 * with a fixed definition. prepareMigration builds and binds the update at once and wraps it in a
 * single SQLTask for the framework to run. The open PreparedStatement is handed to that task
 * rather than closed here.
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
 * Migrator that replaces the field definitions of the PropertyDefinition data shape.
 */
public class PropertyDefinitionMigrator extends BaseSQLMigrator {

    private static final Logger logger = LogUtilities.getInstance()
            .getApplicationLogger(com.brilabex.persistence.migrators.PropertyDefinitionMigrator.class);

    /**
     * The value matched against the "name" column; if no row has this name, the update changes
     * zero rows.
     */
    private static final String DATASHAPE = "PropertyDefinition";

    /**
     * Seven fields keyed by name, each with ordinal 0; only name carries an aspect, isPrimaryKey,
     * and the stored text replaces the old column value whole.
     */
    private static final String NEW_FIELD_DEFINITIONS = "{\n" +
            "    \"isIndexed\": {\n" +
            "        \"name\": \"isIndexed\",\n" +
            "        \"aspects\": {},\n" +
            "        \"description\": \"Flag indicating whether or not this field is indexed\",\n" +
            "        \"baseType\": \"BOOLEAN\",\n" +
            "        \"ordinal\": 0\n" +
            "    },\n" +
            "    \"isReadOnly\": {\n" +
            "        \"name\": \"isReadOnly\",\n" +
            "        \"aspects\": {},\n" +
            "        \"description\": \"Flag indicating whether or not this field is read only\",\n" +
            "        \"baseType\": \"BOOLEAN\",\n" +
            "        \"ordinal\": 0\n" +
            "    },\n" +
            "    \"isPersistent\": {\n" +
            "        \"name\": \"isPersistent\",\n" +
            "        \"aspects\": {},\n" +
            "        \"description\": \"Flag indicating whether or not this field has a persistent value\",\n" +
            "        \"baseType\": \"BOOLEAN\",\n" +
            "        \"ordinal\": 0\n" +
            "    },\n" +
            "    \"isLogged\": {\n" +
            "        \"name\": \"isLogged\",\n" +
            "        \"aspects\": {},\n" +
            "        \"description\": \"Flag indicating whether or not this field has a persistent value\",\n" +
            "        \"baseType\": \"BOOLEAN\",\n" +
            "        \"ordinal\": 0\n" +
            "    },\n" +
            "    \"name\": {\n" +
            "        \"name\": \"name\",\n" +
            "        \"aspects\": {\n" +
            "            \"isPrimaryKey\": true\n" +
            "        },\n" +
            "        \"description\": \"Name\",\n" +
            "        \"baseType\": \"STRING\",\n" +
            "        \"ordinal\": 0\n" +
            "    },\n" +
            "    \"description\": {\n" +
            "        \"name\": \"description\",\n" +
            "        \"aspects\": {},\n" +
            "        \"description\": \"Description\",\n" +
            "        \"baseType\": \"STRING\",\n" +
            "        \"ordinal\": 0\n" +
            "    },\n" +
            "    \"baseType\": {\n" +
            "        \"name\": \"baseType\",\n" +
            "        \"aspects\": {},\n" +
            "        \"description\": \"Base data type\",\n" +
            "        \"baseType\": \"BASETYPENAME\",\n" +
            "        \"ordinal\": 0\n" +
            "    }\n" +
            "}";

    @Override
    public String getMigratorName() {
        return "DataShape Migration for BrilaBex 9.3.0+";
    }

    @Override
    public Collection<? extends IMigratorTask<Statement>> prepareMigration(Connection conn) {
        // The statement is built and bound here, at prepare time, rather than when the task runs.
        return Collections.singletonList(migratePropertyDefinitionShape(conn));
    }


    /**
     * Failures to prepare or bind surface immediately as BrilabexRuntimeException, before any task
     * is returned.
     */
    private SQLTask migratePropertyDefinitionShape(Connection conn) {

        logger.debug("Modifying PropertyDefinition DataShape...");

        // Parameter 1 is the JSON text and parameter 2 the shape name; the quoted identifiers keep
        // the mixed-case column name as written.
        String updateQuery = "update datashape_model set \"fieldDefinitions\" = (?) where \"name\" = (?);";

        try {
            PreparedStatement st = conn.prepareStatement(updateQuery);
            st.setString(1, NEW_FIELD_DEFINITIONS);
            st.setString(2, DATASHAPE);
            // Adds the bound values as a single batch entry, so the statement carries one update.
            st.addBatch();

            // The SQLTask receives the statement still open with its batch pending.
            return new SQLTask("Patch PropertyDefinition datashapes", st);
        } catch (SQLException e) {
            // The exception is logged with its stack trace and then rethrown, so a failed prepare
            // stops this migrator instead of yielding an empty task list.
            logger.error("Error preparing task for updating PropertyDefinition datashapes.", e);
            throw new BrilabexRuntimeException(e);
        }
    }

}
