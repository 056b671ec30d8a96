/*
 * Overwrites the fieldDefinitions JSON of the datashape_model row named
 * PropertyDefinitionWithDetails with a fixed 18-field definition. prepareMigration prepares and
 * binds the update at once and returns it inside a single SQLTask, which the framework runs later.
 * The update matches on the shape name alone. If no such row exists, the update changes nothing.
 * The text is stored whole, so any earlier field definitions for the shape are discarded, not
 * merged. The open PreparedStatement is passed to the task rather than closed here.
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
 * Migrator that replaces the field definitions of the PropertyDefinitionWithDetails data shape.
 */
public class PropertyDefinitionWithDetailsMigrator extends BaseSQLMigrator {

    /**
     * Logs the debug trace and the preparation failure.
     */
    private static final Logger logger = LogUtilities.getInstance()
            .getApplicationLogger(com.brilabex.persistence.migrators.PropertyDefinitionWithDetailsMigrator.class);

    /**
     * The value bound to the "name" filter of the update.
     */
    private static final String DATASHAPE = "PropertyDefinitionWithDetails";

    /**
     * Each entry repeats its key as "name" and gives a description, a base type, an aspects object
     * and an ordinal. The ordinals run from 1 to 18 with each used once, starting at name as 1 and
     * baseType as 2 and ending at isIndexed as 18, but the keys appear in a different order. The
     * boolean flags isIndexed, isRemote, isLogged, isReadOnly and isPersistent carry a
     * defaultValue aspect of false, and timeout carries 0. Name is marked isPrimaryKey and
     * baseType isRequired. Five entries describe themselves as for remote properties only. Adding
     * a field means choosing an unused ordinal.
     */
    private static final String NEW_FIELD_DEFINITIONS = "{\n" +
            "    \"isIndexed\": {\n" +
            "        \"name\": \"isIndexed\",\n" +
            "        \"aspects\": {\n" +
            "            \"defaultValue\": false\n" +
            "        },\n" +
            "        \"description\": \"Flag indicating whether or not this field is indexed\",\n" +
            "        \"baseType\": \"BOOLEAN\",\n" +
            "        \"ordinal\": 18\n" +
            "    },\n" +
            "    \"defaultValue\": {\n" +
            "        \"name\": \"defaultValue\",\n" +
            "        \"aspects\": {},\n" +
            "        \"description\": \"The default value for the property\",\n" +
            "        \"baseType\": \"STRING\",\n" +
            "        \"ordinal\": 8\n" +
            "    },\n" +
            "    \"remoteBindingAspects\": {\n" +
            "        \"name\": \"remoteBindingAspects\",\n" +
            "        \"aspects\": {},\n" +
            "        \"description\": \"For remote properties only: Remote binding aspects\",\n" +
            "        \"baseType\": \"JSON\",\n" +
            "        \"ordinal\": 17\n" +
            "    },\n" +
            "    \"isRemote\": {\n" +
            "        \"name\": \"isRemote\",\n" +
            "        \"aspects\": {\n" +
            "            \"defaultValue\": false\n" +
            "        },\n" +
            "        \"description\": \"Flag indicating whether or not this property is bound to a remote property\",\n" +
            "        \"baseType\": \"BOOLEAN\",\n" +
            "        \"ordinal\": 12\n" +
            "    },\n" +
            "    \"isLogged\": {\n" +
            "        \"name\": \"isLogged\",\n" +
            "        \"aspects\": {\n" +
            "            \"defaultValue\": false\n" +
            "        },\n" +
            "        \"description\": \"Flag indicating whether or not this property has a persistent value\",\n" +
            "        \"baseType\": \"BOOLEAN\",\n" +
            "        \"ordinal\": 5\n" +
            "    },\n" +
            "    \"description\": {\n" +
            "        \"name\": \"description\",\n" +
            "        \"aspects\": {},\n" +
            "        \"description\": \"Description of the property\",\n" +
            "        \"baseType\": \"STRING\",\n" +
            "        \"ordinal\": 3\n" +
            "    },\n" +
            "    \"remotePropertyName\": {\n" +
            "        \"name\": \"remotePropertyName\",\n" +
            "        \"aspects\": {},\n" +
            "        \"description\": \"For remote properties only: The name of the remote property\",\n" +
            "        \"baseType\": \"STRING\",\n" +
            "        \"ordinal\": 13\n" +
            "    },\n" +
            "    \"timeout\": {\n" +
            "        \"name\": \"timeout\",\n" +
            "        \"aspects\": {\n" +
            "            \"defaultValue\": 0\n" +
            "        },\n" +
            "        \"description\": \"For remote properties only: Connection timeout\",\n" +
            "        \"baseType\": \"INTEGER\",\n" +
            "        \"ordinal\": 14\n" +
            "    },\n" +
            "    \"baseType\": {\n" +
            "        \"name\": \"baseType\",\n" +
            "        \"aspects\": {\n" +
            "            \"isRequired\": true\n" +
            "        },\n" +
            "        \"description\": \"Base data type of the property\",\n" +
            "        \"baseType\": \"BASETYPENAME\",\n" +
            "        \"ordinal\": 2\n" +
            "    },\n" +
            "    \"pushType\": {\n" +
            "        \"name\": \"pushType\",\n" +
            "        \"aspects\": {},\n" +
            "        \"description\": \"For remote properties only: Push type\",\n" +
            "        \"baseType\": \"STRING\",\n" +
            "        \"ordinal\": 15\n" +
            "    },\n" +
            "    \"isReadOnly\": {\n" +
            "        \"name\": \"isReadOnly\",\n" +
            "        \"aspects\": {\n" +
            "            \"defaultValue\": false\n" +
            "        },\n" +
            "        \"description\": \"Flag indicating whether or not this property is read only\",\n" +
            "        \"baseType\": \"BOOLEAN\",\n" +
            "        \"ordinal\": 7\n" +
            "    },\n" +
            "    \"dataChangeThreshold\": {\n" +
            "        \"name\": \"dataChangeThreshold\",\n" +
            "        \"aspects\": {},\n" +
            "        \"description\": \"Data change threshold\",\n" +
            "        \"baseType\": \"NUMBER\",\n" +
            "        \"ordinal\": 11\n" +
            "    },\n" +
            "    \"isPersistent\": {\n" +
            "        \"name\": \"isPersistent\",\n" +
            "        \"aspects\": {\n" +
            "            \"defaultValue\": false\n" +
            "        },\n" +
            "        \"description\": \"Flag indicating whether or not this property has a persistent value\",\n" +
            "        \"baseType\": \"BOOLEAN\",\n" +
            "        \"ordinal\": 6\n" +
            "    },\n" +
            "    \"name\": {\n" +
            "        \"name\": \"name\",\n" +
            "        \"aspects\": {\n" +
            "            \"isPrimaryKey\": true\n" +
            "        },\n" +
            "        \"description\": \"Name of the property\",\n" +
            "        \"baseType\": \"STRING\",\n" +
            "        \"ordinal\": 1\n" +
            "    },\n" +
            "    \"pushThreshold\": {\n" +
            "        \"name\": \"pushThreshold\",\n" +
            "        \"aspects\": {},\n" +
            "        \"description\": \"For remote properties only: Push threshold\",\n" +
            "        \"baseType\": \"NUMBER\",\n" +
            "        \"ordinal\": 16\n" +
            "    },\n" +
            "    \"dataChangeType\": {\n" +
            "        \"name\": \"dataChangeType\",\n" +
            "        \"aspects\": {},\n" +
            "        \"description\": \"Data change type\",\n" +
            "        \"baseType\": \"STRING\",\n" +
            "        \"ordinal\": 10\n" +
            "    },\n" +
            "    \"category\": {\n" +
            "        \"name\": \"category\",\n" +
            "        \"aspects\": {},\n" +
            "        \"description\": \"Category of the property\",\n" +
            "        \"baseType\": \"STRING\",\n" +
            "        \"ordinal\": 4\n" +
            "    },\n" +
            "    \"dataShape\": {\n" +
            "        \"name\": \"dataShape\",\n" +
            "        \"aspects\": {},\n" +
            "        \"description\": \"DataShape\",\n" +
            "        \"baseType\": \"DATASHAPENAME\",\n" +
            "        \"ordinal\": 9\n" +
            "    }\n" +
            "}";

    @Override
    public String getMigratorName() {
        return "DataShape Migration for BrilaBex 9.3.0+";
    }

    @Override
    public Collection<? extends IMigratorTask<Statement>> prepareMigration(Connection conn) {
        // The statement is built and bound here, at prepare time, rather than when the task runs.
        return Collections.singletonList(migratePropertyDefinitionWithDetailsShape(conn));
    }

    /**
     * Any SQLException from preparing or binding is logged and rethrown before a task is created.
     */
    private SQLTask migratePropertyDefinitionWithDetailsShape(Connection conn) {

        logger.debug("Modifying PropertyDefinitionWithDetails DataShape...");

        // Parameter 1 is the JSON text and parameter 2 the shape name; the quoted identifiers keep
        // the mixed-case column name as written.
        String updateQuery = "update datashape_model set \"fieldDefinitions\" = (?) where \"name\" = (?);";

        try {
            // Not closed in this method, because the returned SQLTask holds it.
            PreparedStatement st = conn.prepareStatement(updateQuery);
            st.setString(1, NEW_FIELD_DEFINITIONS);
            st.setString(2, DATASHAPE);
            // Records the bound pair as one batch entry, so the task carries a single update.
            st.addBatch();

            // The task carries the prepared statement and a label describing the patch.
            return new SQLTask("Patch PropertyDefinitionWithDetails datashapes", st);
        } catch (SQLException e) {
            logger.error("Error preparing task for updating PropertyDefinitionWithDetails datashapes.", e);
            // The failure is rethrown unchecked, so prepareMigration never returns an empty list
            // for this shape.
            throw new BrilabexRuntimeException(e);
        }
    }
}
