/*
 * Manages a c3p0 connection pool to a Postgres database, built from the connection-information
 * table of a configuration collection. connect builds the pool and reads the fetch size, and it
 * must run before getConnection or getNumConnections, which read the pool field directly. Required
 * string settings throw when absent, while the numeric and boolean tuning settings fall back to
 * defaults declared in the package's ConnectionInformation data shape. Connectivity checks add one
 * row with the url and a status to a caller's info table, using either the live pool or a
 * temporary pool built and closed for the check, and disconnect or shutdown tears the pool down.
 */
package com.brilabex.persistence.postgres;

import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.brilabex.common.utils.ConfigurationTableUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.ConfigurationTableDefinition;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.persistence.ITransactionState;
import com.brilabex.persistence.provider.IPersistenceConnection;
import com.brilabex.persistence.provider.PersistenceProvider;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ConfigurationTableCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.PasswordPrimitive;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;

public class PostgresDatasource implements IPersistenceConnection {

    private static Logger _applicationLogger = LogUtilities.getInstance().getApplicationLogger(PostgresDatasource.class.getName());
    
    private static final String CONFIG_CONNECTIONINFO_JDBCURL = "jdbcUrl";
    private static final String CONFIG_CONNECTIONINFO_USERNAME = "username";
    private static final String CONFIG_CONNECTIONINFO_PASSWORD = "password";
    private static final String CONFIG_CONNECTIONINFO_INITIAL_POOL_SIZE = "initialPoolSize";
    private static final String CONFIG_CONNECTIONINFO_ACQUIRE_INCREMENT = "acquireIncrement";
    private static final String CONFIG_CONNECTIONINFO_MAX_POOL_SIZE = "maxPoolSize";
    private static final String CONFIG_CONNECTIONINFO_MIN_POOL_SIZE = "minPoolSize";
    private static final String CONFIG_CONNECTIONINFO_MAX_STATEMENTS = "maxStatements";
    private static final String CONFIG_CONNECTIONINFO_DRIVER_CLASS = "driverClass";
    private static final String CONFIG_CONNECTIONINFO_RETRY_ATTEMPTS = "acquireRetryAttempts";
    private static final String CONFIG_CONNECTIONINFO_RETRY_DELAY = "acquireRetryDelay";
    private static final String CONFIG_CONNECTIONINFO_CHECKOUT_TIMEOUT = "checkoutTimeout";
    private static final String CONFIG_IDLE_CONNECTION_TEST_PERIOD = "idleConnectionTestPeriod";
    private static final String CONFIG_TEST_CONNECTION_ON_CHECKOUT = "testConnectionOnCheckout";
    private static final String CONFIG_MAX_IDLE_TIME = "maxIdleTime";
    private static final String CONFIG_MAX_CONNECTION_AGE = "maxConnectionAge";
    private static final String CONFIG_NUM_HELPER_THREADS = "numHelperThreads";
    private static final String CONFIG_UNRETURNED_CONNECTION_TIMEOUT = "unreturnedConnectionTimeout";
    private static final String CONFIG_MAX_IDLE_TIME_EXCESS_CONNECTIONS = "maxIdleTimeExcessConnections";
    private static final String CONFIG_FETCH_SIZE = "fetchSize";

    /**
     * The pool every connection comes from; it stays null until connect succeeds, so before then
     * getConnection fails and a check on the live pool reports false.
     */
    private ComboPooledDataSource _cpds;
    // Rows fetched per round trip, read from the configuration in connect; 0 until then.
    private int _fetchSize;

    public PostgresDatasource() throws Exception {
        super();
    }

    @Override
    public Object getConnection() throws Exception {
        // Each call checks a connection out of the pool, and the caller must close it to hand it
        // back.
        return this._cpds.getConnection();
    }
    
    public int getNumConnections() throws SQLException {
    	// Counts the connections the pool holds across all users, busy and idle alike.
    	return this._cpds.getNumConnectionsAllUsers();
    }

    public void connect(ConfigurationTableCollection configuration) throws Exception {
        _applicationLogger.info("Reading configuration from " + "configTableCol");
        
        // The pool is built first, so a missing url, username, password or driver class throws
        // here and leaves the fetch size at 0.
        this._cpds = this.createDataSource(configuration);
        DataShapeDefinition defaultConnectionInfo = (ConfigurationTableUtilities.loadConfigurationTableDefinitions(PostgresPersistenceProviderPackage.class)
                .get("ConnectionInformation")).getDataShape();
        // The fetch size goes through the same non-negative check as the pool settings, so an
        // absent or negative value takes the data shape's default.
        this._fetchSize = checkLegalIntValue(configuration.getConfigurationTable(PersistenceProvider.CONNECTION_INFO), defaultConnectionInfo, CONFIG_FETCH_SIZE);
    }

    @Override
    public int getFetchSize() throws Exception {
        return this._fetchSize;
    }

    public void disconnect() throws Exception {
    	// Does nothing when connect never built a pool; hardReset drops every connection,
    	// including ones checked out, before close releases the pool.
    	if(_cpds != null) {
    		this._cpds.hardReset();
    		this._cpds.close();
    	}
    }

    public void isConnected(ConfigurationTableCollection configuration, boolean persistenceProviderEnabled, InfoTable statusInfoTable) throws Exception {

        boolean testUsingInternalDataSource = true;
        // Checks the running pool itself rather than a fresh one, so the result reflects the pool
        // the provider is actually using.
        this._testConnectivity(configuration, persistenceProviderEnabled, statusInfoTable, true);
    }

    public void testConnectivity(ConfigurationTableCollection configuration, boolean persistenceProviderEnabled, InfoTable statusInfoTable) throws Exception {

        boolean testUsingInternalDataSource = false;
        // Builds a separate pool from the given configuration, which may differ from the one
        // connect used, and closes it after the check.
        this._testConnectivity(configuration, persistenceProviderEnabled, statusInfoTable, false);
    }

    private ComboPooledDataSource createDataSource(ConfigurationTableCollection configuration) throws Exception {
        ComboPooledDataSource cpds = new ComboPooledDataSource();
        InfoTable connectionInfo = configuration.getConfigurationTable(PersistenceProvider.CONNECTION_INFO);

        // The required settings are read first, in this order; the first missing one throws an
        // IllegalArgumentException that names it, before any tuning setting is applied.
        cpds.setJdbcUrl(verifyLegalStringValue(connectionInfo, CONFIG_CONNECTIONINFO_JDBCURL));
        cpds.setUser(verifyLegalStringValue(connectionInfo, CONFIG_CONNECTIONINFO_USERNAME));
        cpds.setPassword(verifyLegalPasswordValue(connectionInfo, CONFIG_CONNECTIONINFO_PASSWORD));
        cpds.setDriverClass(verifyLegalStringValue(connectionInfo, CONFIG_CONNECTIONINFO_DRIVER_CLASS));

        // extract optional parameters, utilizing defaults where not present
        DataShapeDefinition defaultConnectionInfo = (ConfigurationTableUtilities.loadConfigurationTableDefinitions(PostgresPersistenceProviderPackage.class)
                .get("ConnectionInformation")).getDataShape();

        // Each tuning setting falls back to the data shape default when it is absent, not an
        // integer, or negative. For example, a configured maxPoolSize of -1 is replaced by the
        // default and a warning is logged, while 0 is kept as given.
        cpds.setInitialPoolSize(checkLegalIntValue(connectionInfo, defaultConnectionInfo, CONFIG_CONNECTIONINFO_INITIAL_POOL_SIZE));
        cpds.setAcquireIncrement(checkLegalIntValue(connectionInfo, defaultConnectionInfo, CONFIG_CONNECTIONINFO_ACQUIRE_INCREMENT));
        cpds.setMaxPoolSize(checkLegalIntValue(connectionInfo, defaultConnectionInfo, CONFIG_CONNECTIONINFO_MAX_POOL_SIZE));
        cpds.setMinPoolSize(checkLegalIntValue(connectionInfo, defaultConnectionInfo, CONFIG_CONNECTIONINFO_MIN_POOL_SIZE));
        cpds.setMaxStatements(checkLegalIntValue(connectionInfo, defaultConnectionInfo, CONFIG_CONNECTIONINFO_MAX_STATEMENTS));
        cpds.setAcquireRetryAttempts(checkLegalIntValue(connectionInfo, defaultConnectionInfo, CONFIG_CONNECTIONINFO_RETRY_ATTEMPTS));
        cpds.setAcquireRetryDelay(checkLegalIntValue(connectionInfo, defaultConnectionInfo, CONFIG_CONNECTIONINFO_RETRY_DELAY));
        cpds.setCheckoutTimeout(checkLegalIntValue(connectionInfo, defaultConnectionInfo, CONFIG_CONNECTIONINFO_CHECKOUT_TIMEOUT));
        cpds.setIdleConnectionTestPeriod(checkLegalIntValue(connectionInfo, defaultConnectionInfo, CONFIG_IDLE_CONNECTION_TEST_PERIOD));
        cpds.setMaxIdleTime(checkLegalIntValue(connectionInfo, defaultConnectionInfo, CONFIG_MAX_IDLE_TIME));
        cpds.setMaxConnectionAge(checkLegalIntValue(connectionInfo, defaultConnectionInfo, CONFIG_MAX_CONNECTION_AGE));
        // This is the only boolean setting; it has no range check, only a fallback when the value
        // is absent or not a boolean.
        cpds.setTestConnectionOnCheckout(checkLegalBooleanValue(connectionInfo, defaultConnectionInfo, CONFIG_TEST_CONNECTION_ON_CHECKOUT));
        cpds.setNumHelperThreads(checkLegalIntValue(connectionInfo, defaultConnectionInfo, CONFIG_NUM_HELPER_THREADS));
        cpds.setUnreturnedConnectionTimeout(checkLegalIntValue(connectionInfo, defaultConnectionInfo, CONFIG_UNRETURNED_CONNECTION_TIMEOUT));
        cpds.setMaxIdleTimeExcessConnections(checkLegalIntValue(connectionInfo, defaultConnectionInfo, CONFIG_MAX_IDLE_TIME_EXCESS_CONNECTIONS));
        
        return cpds;
    }

    /**
     * Adds one status row once the try block is entered. An exception while building the pool,
     * checking out a connection or validating it is logged, not thrown, and the return in catch
     * still runs the finally block, so the row records status false.
     */
    private final void _testConnectivity(ConfigurationTableCollection configuration, boolean isPersistenceProviderEnabled, InfoTable statusInfoTable, boolean testUsingInternalDataSource) throws Exception {
        if (configuration.containsKey(PersistenceProvider.CONNECTION_INFO)) {
            InfoTable connectionInfo = configuration.getConfigurationTable(PersistenceProvider.CONNECTION_INFO);
            String jdbcUrl = connectionInfo.getRowValue(CONFIG_CONNECTIONINFO_JDBCURL).getStringValue();

            boolean status = false;
            ComboPooledDataSource dataSource = null;
            Connection connection = null; 

            try {
                // With the provider disabled, no connection is attempted and the row reports
                // false.
                if (isPersistenceProviderEnabled) {
                    if (testUsingInternalDataSource) {
                        dataSource = this._cpds;
                    } else {
                        dataSource = this.createDataSource(configuration);
                    }
                    
                    // Covers the live-pool case before connect has run, where _cpds is null and
                    // status stays false.
                    if(null != dataSource) {
                    	connection = dataSource.getConnection();
                    	// A timeout of 0 means isValid waits without a time limit for the driver's
                    	// check.
                    	status = connection.isValid(0);
                    }
                }
            } catch (Exception e) {
                _applicationLogger.warn("Data Source " + jdbcUrl + " connectivity test failed! with " + e.getMessage());
                return;
            } finally {
                if (null != connection) {
                    try {
                        // Runs before the temporary pool is closed below, so the connection goes
                        // back to a pool that still exists.
                        connection.close();
                    } catch (SQLException ex) {} // Not a problem that we can do anything about.
                }
                
                /*
                 * close a data source created only for this test so its connections are not leaked
                 */
                if (!testUsingInternalDataSource && dataSource != null) {
                    try {
                    	dataSource.close();
                    } catch (Exception e) {}
                }

                // The row is added last and only here, so even a failed or skipped check leaves an
                // entry with the url and the status computed so far.
                ValueCollection dsvvc = new ValueCollection();
                dsvvc.SetStringValue("connectionData", jdbcUrl);
                dsvvc.SetBooleanValue("status", status);
                statusInfoTable.addRow(dsvvc);
            }
        } else {
            // Without connection information nothing is checked and no row is added; the caller
            // gets an exception instead.
            throw new Exception("Configuration did not contain " + PersistenceProvider.CONNECTION_INFO);
        }
    }
    
    /**
     * Returns the setting's text, or throws when the row value is null; no check is made on the
     * text itself.
     */
    String verifyLegalStringValue(InfoTable connectionInfo, String configName) throws IllegalArgumentException {
        IPrimitiveType<?, ?> rowValue = connectionInfo.getRowValue(configName);
        if (rowValue == null) {
            throw new IllegalArgumentException("Improper value found for model provider configuration " + configName + ", system cannot start without valid " + configName);
        }
        return rowValue.getStringValue();
    }
    
    String verifyLegalPasswordValue(InfoTable connectionInfo, String configName) throws IllegalArgumentException {
        // The cast runs before the null check, so a value of another primitive type throws a
        // ClassCastException rather than the IllegalArgumentException below.
        PasswordPrimitive rowValue = (PasswordPrimitive)connectionInfo.getRowValue(configName);
        if (rowValue == null) {
            throw new IllegalArgumentException("Improper value found for model provider configuration " + configName + ", system cannot start without valid " + configName);
        }
        return rowValue.getStringValue();
    }

    int checkLegalIntValue(InfoTable connectionInfo, DataShapeDefinition defaultConnectionInfo, String configName) {
        IntegerPrimitive rowValue = null;
        try {
            // Any exception here, including a ClassCastException for a non-integer value, is
            // swallowed and leaves rowValue null, so the default applies below.
            rowValue = (IntegerPrimitive)connectionInfo.getRowValue(configName);
        } catch (Exception ignored) {

        } finally {
            // Zero counts as legal; only null or negative values are replaced, and the default
            // itself is taken as declared without the same check.
            if (rowValue == null || rowValue.getValue() < 0) {
                rowValue = (IntegerPrimitive)defaultConnectionInfo.getFieldDefinition(configName).getDefaultValue();
                _applicationLogger.warn("Undefined or illegal value found when attempting to read " + configName + " as a non-negative Integer in model provider configuration : loading default value of " + rowValue.getStringValue());
            }
        }
        return rowValue.getValue();
    }

    boolean checkLegalBooleanValue(InfoTable connectionInfo, DataShapeDefinition defaultConnectionInfo, String configName) {
        BooleanPrimitive rowValue = null;
        try {
            // A value of another type fails the cast and is treated as absent, like a missing row.
            rowValue = (BooleanPrimitive)connectionInfo.getRowValue(configName);
        } catch (Exception ignored) {

        } finally {
            if (rowValue == null) {
                rowValue = (BooleanPrimitive)defaultConnectionInfo.getFieldDefinition(configName).getDefaultValue();
                _applicationLogger.warn("Undefined or non-boolean value found when attempting to read " + configName + " in model provider configuration : loading default value of " + rowValue.getStringValue());
            }
        }
        return rowValue.getValue();
    }
    
    @Override
    public boolean supportsTransactions() {
    	return true;
    }
    
    @Override
    public ITransactionState createTransaction() throws Exception {
    	// Each call returns a new transaction state built around this data source.
    	return new PostgresTransaction(this);
    }

	@Override
	public boolean supportsParallelProcessing() {
		return true;
	}

	/**
	 * Closes the pool for good, like disconnect.
	 */
	@Override
	public void shutdown() throws Exception {
		disconnect();
	}
    
}
