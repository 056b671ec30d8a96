/*
 * Overwrites the stored field definitions of the datashape named "ExtensionPackage" with a fixed
 * JSON document, using one batched update statement wrapped in an SQLTask. prepareMigration builds
 * that task immediately and returns it as a one-element list. The statement is only prepared and
 * bound here, and it runs when the task is executed.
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
 * Replaces the field definitions of the ExtensionPackage datashape with the current definition.
 */
public class ExtensionPackageDatabasePatch extends BaseSQLMigrator {
    private static final Logger logger = LogUtilities.getInstance().getApplicationLogger(ExtensionPackageDatabasePatch.class);
    /**
     * Matched exactly against the "name" column of datashape_model; if no row has this name, the
     * update changes nothing.
     */
    private static final String DATASHAPE_OF_INTEREST = "ExtensionPackage";
    /**
     * JSON object keyed by field name, holding nine fields, all of base type STRING, and only
     * "name" carries the isPrimaryKey aspect. The update replaces the column's previous value as a
     * whole rather than merging, so any field not listed here is dropped from the stored shape.
     */
    private static final String NEW_FIELD_DEFINITIONS =
            "{\n" +
            "    \"name\": {\n" +
            "        \"name\": \"name\",\n" +
            "        \"description\": \"extension package name\",\n" +
            "        \"baseType\": \"STRING\",\n" +
            "        \"aspects\": {\n" +
            "            \"isPrimaryKey\": \"true\"\n" +
            "        }\n" +
            "    },\n" +
            "    \"description\": {\n" +
            "        \"name\": \"description\",\n" +
            "        \"description\": \"extension package description\",\n" +
            "        \"baseType\": \"STRING\"\n" +
            "    },\n" +
            "    \"vendor\": {\n" +
            "        \"name\": \"vendor\",\n" +
            "        \"description\": \"vendor who created extension package\",\n" +
            "        \"baseType\": \"STRING\"\n" +
            "    },\n" +
            "    \"buildNumber\": {\n" +
            "        \"name\": \"buildNumber\",\n" +
            "        \"description\": \"value for vendor to use for their own build purposes\",\n" +
            "        \"baseType\": \"STRING\"\n" +
            "    },\n" +
            "    \"packageVersion\": {\n" +
            "        \"name\": \"packageVersion\",\n" +
            "        \"description\": \"version of extension package\",\n" +
            "        \"baseType\": \"STRING\"\n" +
            "    },\n" +
            "    \"minimumBrilaBexVersion\": {\n" +
            "        \"name\": \"minimumBrilaBexVersion\",\n" +
            "        \"description\": \"minimum version of BrilaBex this extension package can be used with\",\n" +
            "        \"baseType\": \"STRING\"\n" +
            "    },\n" +
            "    \"haCompatible\": {\n" +
            "        \"name\": \"haCompatible\",\n" +
            "        \"description\": \"flag for extension compatibility with HA\",\n" +
            "        \"baseType\": \"STRING\"\n" +
            "    },\n" +
            "    \"groupId\": {\n" +
            "        \"name\": \"groupId\",\n" +
            "        \"description\": \"extension package groupId\",\n" +
            "        \"baseType\": \"STRING\"\n" +
            "    },\n" +
            "    \"artifactId\": {\n" +
            "        \"name\": \"artifactId\",\n" +
            "        \"description\": \"extension package artifactId\",\n" +
            "        \"baseType\": \"STRING\"\n" +
            "    }\n" +
            "}";

    @Override
    public String getMigratorName() {
        return "DataShape Migration for BrilaBex 9.2.0+";
    }

    @Override
    public Collection<? extends IMigratorTask<Statement>> prepareMigration(Connection conn) {
        return Collections.singletonList(this.migrateExtensionPackageShape(conn));
    }

    /**
     * This method will prepare and return a SQL task to update the existing definition of the old extension package
     * datashape and update it with the new definition.
     * @param conn JDBC connection
     * @return SQL Task that updates the ExtensionPackage datashape
     */
    private SQLTask migrateExtensionPackageShape(Connection conn) {
        logger.debug("Modifying ExtensionPackage DataShape...");
        // The first parameter takes the new definitions and the second the datashape name, and the
        // bindings below must follow that order.
        String updateQuery = "update datashape_model set \"fieldDefinitions\" = (?) where \"name\" = (?);";
        PreparedStatement st;
        try {
            st = conn.prepareStatement(updateQuery);
            st.setString(1, NEW_FIELD_DEFINITIONS);
            st.setString(2, DATASHAPE_OF_INTEREST);
            // One set of bindings is added to the batch, so the task carries exactly one update.
            st.addBatch();

            // The PreparedStatement stays open here because the returned task holds it for later
            // execution.
            return new SQLTask("Patch ExtensionPackage datashapes", st);
        } catch (SQLException e) {
            logger.error("Error preparing task for updating ExtensionPackage datashapes.", e);
            // A failure during prepare or binding is logged and rethrown unchecked, because
            // prepareMigration declares no checked exceptions, so no partly bound task is ever
            // returned.
            throw new BrilabexRuntimeException(e);
        }
    }
}
