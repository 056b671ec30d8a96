package com.brilabex.persistence.migrators;

import com.brilabex.common.exceptions.BrilabexRuntimeException;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.common.SQLStatementUtilities;
import com.brilabex.persistence.migration.BaseJavaMigrator;
import com.brilabex.persistence.migration.IMigratorTask;
import com.brilabex.persistence.migration.JavaTask;
import com.brilabex.security.SecurityManagerBootstrapper;
import com.brilabex.system.configuration.PlatformSettings;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Copies the platform subsystem metrics reporting configuration values applicationKey and remoteBindId
 * from the database to the platform secret store.
 */
public class PlatformSubsystemConfigurationMigrator extends BaseJavaMigrator {
    private static final Logger logger = LogUtilities.getInstance().getApplicationLogger(PlatformSubsystemConfigurationMigrator.class);
    private static final String METRICS_CONFIGURATION_TABLE_NAME = "MetricsReporting";
    private static final String APPLICATION_KEY_FIELD = "applicationKey";
    private static final String REMOTE_BIND_ID_FIELD = "remoteBindId";
    private static final String ROWS_FIELD = "rows";

    @Override
    public String getMigratorName() {
        return "PlatformSubsystem Configuration Migrator";
    }

    @Override
    public Collection<? extends IMigratorTask<Consumer<Connection>>> prepareMigration(Connection conn) {
        List<JavaTask> tasks = new ArrayList<>();
        tasks.add(new JavaTask("Move metrics reporting values to secret store", this::moveValuesToSecretStore));
        return tasks;
    }

    /**
     * This method will parse the metrics reporting configuration from the Platform Subsystem and copy the secret
     * values from the database to the secret store. The database values are left unchanged.
     * @param conn JDBC connection
     */
    private void moveValuesToSecretStore(Connection conn) {
        logger.debug("Moving current values to secret store...");
        // Rows are selected by friendlyName, and every matching row is processed.
        String selectQuery = "SELECT \"configurationTables\" FROM subsystem_model WHERE \"friendlyName\" = (?)";

        try (PreparedStatement st = conn.prepareStatement(selectQuery)) {
            st.setString(1, "Platform Subsystem");
            ResultSet results = SQLStatementUtilities.executeQuery(dbLogger, st);

            while (results.next()) {
                // org.json throws if the column is not JSON or lacks the MetricsReporting table.
                // The cast below throws if rows is not an array. All of these are caught below and
                // abort the migration.
                JSONObject migrationConfigurationTable = new JSONObject(results.getString(1));
                // Get the configuration table for the metrics reporting configuration
                JSONObject metricReportingConfigTable = migrationConfigurationTable.getJSONObject(METRICS_CONFIGURATION_TABLE_NAME);
                JSONArray configurationRows = (JSONArray) metricReportingConfigTable.get(ROWS_FIELD);
                // Only the first row of MetricsReporting is read. An empty rows array throws.
                JSONObject config = (JSONObject) configurationRows.get(0);

                // get platform id
                String platformId = PlatformSettings.getInstance().getPlatformId();
                writeToStore(config, platformId, APPLICATION_KEY_FIELD);
                writeToStore(config, platformId, REMOTE_BIND_ID_FIELD);
            }
        } catch (Exception e) {
            // Any failure, including a secret store error, is rethrown unchecked. A secret already
            // written for an earlier field or row stays written.
            logger.error("Error running migration on platform subsystem while moving fields to secret store.", e);
            throw new BrilabexRuntimeException(e);
        }
    }

    /**
     * Takes a specified secret field from a configuration table and writes the value stored in the database to the
     * secret store.
     * @param config first row of the metrics reporting configuration table
     * @param platformId platform id used as the prefix of the secret name
     * @param fieldName name of the field that is being secured in the secret store
     * @throws Exception if there is an error setting the secret in the secret store
     */
    private void writeToStore(JSONObject config, String platformId, String fieldName) throws Exception {
        // get value from config and use bootstrapper setSecret
        if (config.has(fieldName)) {
            logger.debug("Found {}, moving field to secret store...", fieldName);
            String fieldToMigrate = config.getString(fieldName);
            //Validate field value
            if(fieldToMigrate != null && !fieldToMigrate.isEmpty()) {
                SecurityManagerBootstrapper.getInstance().setSecret(platformId + fieldName, fieldToMigrate);
            }
        } else {
            logger.debug("{} was not found in the current configuration definitions.", fieldName);
        }
    }
}
