/*
 * Replaces the stored field definitions of the SolutionInfo data shape with one fixed JSON
 * document. prepareMigration returns a single SQLTask that wraps a prepared and batched UPDATE on
 * datashape_model, keyed by the shape name. The UPDATE is not executed here; the task is handed
 * back to the migration framework. If the statement cannot be prepared, the error is logged and
 * rethrown as a BrilabexRuntimeException, so no task is returned.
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
 * Solution Central 2.1 Datashape changes
 */
public class SolutionCentralDatashapePatch extends BaseSQLMigrator {
    private static final Logger logger = LogUtilities.getInstance().getApplicationLogger(SolutionCentralDatashapePatch.class);
    /**
     * Matched exactly against the "name" column, so only the row for this data shape is rewritten;
     * if no row has this name, the update changes nothing.
     */
    private static final String DATASHAPE_OF_INTEREST = "SolutionInfo";

    /**
     * JSON object keyed by field name with seventeen entries, from groupId at ordinal 0 to
     * repository at ordinal 16. Each entry carries name, description, baseType and an aspects
     * object where isRequired is a string ("true" or "false"). The dependencies and repository
     * entries also name a data shape in their aspects. The whole string replaces the column value
     * rather than merging into it, so every field the shape should keep must appear here.
     */
    private static final String NEW_FIELD_DEFINITIONS = "{\"groupId\": {\"name\": \"groupId\",\n" +
            "        \"description\": \"Group Id of Solution\",\"baseType\": \"STRING\",\"aspects\": {\n" +
            "            \"isRequired\": \"true\"},\"ordinal\": \"0\"},\n" +
            "    \"artifactId\": {\"name\": \"artifactId\",\"description\": \"Artifact Id of Solution\",\n" +
            "        \"baseType\": \"STRING\",\"aspects\": {\"isRequired\": \"true\"},\n" +
            "        \"ordinal\": \"1\"},\"version\": {\"name\": \"version\",\n" +
            "        \"description\": \"Solution version\",\"baseType\": \"STRING\",\"aspects\": {\n" +
            "             \"isRequired\": \"true\"},\"ordinal\": \"2\"},\n" +
            "    \"solutionId\": {\"name\": \"solutionId\",\n" +
            "        \"description\": \"Solution Id on Solution Central\",\"baseType\": \"STRING\",\n" +
            "        \"aspects\": {\"isRequired\": \"true\"},\"ordinal\": \"3\"\n" +
            "    },\"displayName\": {\"name\": \"displayName\",\n" +
            "        \"description\": \"Display name of Solution\",\"baseType\": \"STRING\",\"aspects\": {\n" +
            "            \"isRequired\": \"true\"},\"ordinal\": \"4\"},\n" +
            "    \"description\": {\"name\": \"description\",\"description\": \"Description\",\n" +
            "        \"baseType\": \"STRING\",\"aspects\": {\"isRequired\": \"false\"},\n" +
            "        \"ordinal\": \"5\"},\"targetPlatform\": {\"name\": \"targetPlatform\",\n" +
            "        \"description\": \"Target platform name for the Solution\",\"baseType\": \"STRING\",\n" +
            "        \"aspects\": {\"isRequired\": \"true\"},\"ordinal\": \"6\"\n" +
            "    },\"targetPlatformMinVersion\": {\"name\": \"targetPlatformMinVersion\",\n" +
            "        \"description\": \"Minimum version of targeted platform\",\"baseType\": \"STRING\",\n" +
            "        \"aspects\": {\"isRequired\": \"true\"},\"ordinal\": \"7\"\n" +
            "    },\"downloadURL\": {\"name\": \"downloadURL\",\n" +
            "        \"description\": \"Artifactory download URL of this Solution\",\"baseType\": \"STRING\",\n" +
            "        \"aspects\": {\"isRequired\": \"true\"},\"ordinal\": \"8\"\n" +
            "    },\"publishedBy\": {\"name\": \"publishedBy\",\n" +
            "        \"description\": \"Publisher name of the Solution\",\"baseType\": \"STRING\",\n" +
            "        \"aspects\": {\"isRequired\": \"true\"},\"ordinal\": \"9\"\n" +
            "    },\"publishedAt\": {\"name\": \"publishedAt\",\n" +
            "        \"description\": \"Solution published date\",\"baseType\": \"DATETIME\",\"aspects\": {\n" +
            "            \"isRequired\": \"true\"},\"ordinal\": \"10\"},\n" +
            "    \"otherVersionsCount\": {\"name\": \"otherVersionsCount\",\n" +
            "        \"description\": \"Other version count of this Solution\",\"baseType\": \"INTEGER\",\n" +
            "        \"aspects\": {\"isRequired\": \"false\"},\"ordinal\": \"11\"\n" +
            "    },\"href\": {\"name\": \"href\",\n" +
            "        \"description\": \"Solution Central URL for this Solution\",\"baseType\": \"STRING\",\n" +
            "        \"aspects\": {\"isRequired\": \"true\"},\"ordinal\": \"12\"\n" +
            "    },\"dependencies\": {\"name\": \"dependencies\",\n" +
            "        \"description\": \"GAV of Dependent Solutions\",\"baseType\": \"INFOTABLE\",\n" +
            "        \"aspects\": {\"isRequired\": \"false\",\"datashape\": \"SolutionDependency\"\n" +
            "        },\"ordinal\": \"13\"},\"deployStatus\": {\n" +
            "        \"name\": \"deployStatus\",\"description\": \"Deploy status of the Solution on this instance\",\n" +
            "        \"baseType\": \"BOOLEAN\",\"aspects\": {\"isRequired\": \"false\"},\n" +
            "        \"ordinal\": \"14\"},\"packageMetadata\": {\"name\": \"packageMetadata\",\n" +
            "        \"description\": \"Metadata associated with Solution\",\"baseType\": \"JSON\",\n" +
            "        \"aspects\": {\"isRequired\": \"false\"},\"ordinal\": \"15\"\n" +
            "    },\"repository\": {\"name\": \"repository\",\n" +
            "        \"description\": \"Repository that stores this Solution\",\"baseType\": \"INFOTABLE\",\n" +
            "        \"aspects\": {\"dataShape\": \"SolutionCentralRepository\",\n" +
            "            \"isRequired\": \"false\"},\"ordinal\": \"16\"}}";



    @Override
    public String getMigratorName() {
        return "DataShape Migration for Solution Central 2.1";
    }

    @Override
    public Collection<? extends IMigratorTask<Statement>> prepareMigration(Connection conn) {
        // Exactly one task is produced, and it is built eagerly from the given connection while
        // the migration is being prepared.
        return Collections.singletonList(migrateSolutionInfoShape(conn));
    }

    private SQLTask migrateSolutionInfoShape(Connection conn) {
        logger.debug("Modifying Solution Central DataShapes...");
        // The column names are double-quoted because they are mixed-case identifiers, which must
        // be quoted to keep their case in SQL.
        String sql = "update datashape_model set \"fieldDefinitions\" = (?) where \"name\" = (?);";
        try {
            // The statement is neither executed nor closed in this method; it is passed into the
            // returned SQLTask along with its bound values.
            PreparedStatement st = conn.prepareStatement(sql);
            st.setString(1, NEW_FIELD_DEFINITIONS);
            st.setString(2, DATASHAPE_OF_INTEREST);
            // Adding the single bound row as a batch entry packages the update as a batch of one.
            st.addBatch();
            return new SQLTask("Patch Solution Central datashapes", st);
        } catch (SQLException e) {
            logger.error("Error preparing task for updating Solution Central datashapes.", e);
            throw new BrilabexRuntimeException(e);
        }
    }


}
