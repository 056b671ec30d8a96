/*
 * Holds JDBC settings and column aliases read from configuration tables, turns them into a pooled
 * DataSource, and serves that pool to the SQLQuery and SQLCommand handlers as well as to its own
 * metadata services. initializeConnectableThing must run before startConnectableThing, because
 * start builds the pool from the fields that initialize fills in. stopConnectableThing closes the
 * pool and clears both the pool and the DataSource, so getDataSource throws until the next start.
 * isConnected runs the configured verification query through a plain QueryHandler, and any
 * exception counts as disconnected.
 */
package com.brilabex.things.database;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.handlers.IServiceHandler;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexHandlerDefinition;
import com.brilabex.metadata.annotations.BrilabexHandlerDefinitions;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.security.reflection.SecurityReflectionUtilities;
import com.brilabex.things.connections.ConnectableThing;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.ConnectionFactory;
import org.apache.commons.dbcp2.DriverManagerConnectionFactory;
import org.apache.commons.dbcp2.PoolableConnection;
import org.apache.commons.dbcp2.PoolableConnectionFactory;
import org.apache.commons.dbcp2.PoolingDataSource;
import org.apache.commons.pool2.ObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.slf4j.Logger;

/**
 * A BrilaBex entity used to communicate with a configured JDBC connection via a
 * {@link org.apache.commons.dbcp2.PoolingDataSource}.
 *
 */
@BrilabexConfigurationTableDefinitions(
		tables = {
				@BrilabexConfigurationTableDefinition(name = DatabaseSystem.CONNECTION_INFO_CONFIG_TABLE, description = "JDBC Settings", isMultiRow = false,
						ordinal = 0, dataShape = @BrilabexDataShapeDefinition(fields = {
								@BrilabexFieldDefinition(name = DatabaseSystem.JDBCDRIVERURL_FIELD, description = "JDBC Driver Class Name",
										baseType = "STRING", aspects = { "defaultValue:com.yourdatabase.yourDriver",
												"friendlyName:JDBC Driver Class Name" }, ordinal = 0),
								@BrilabexFieldDefinition(name = DatabaseSystem.JDBCCONNECTIONURL_FIELD, description = "JDBC Connection URL",
										baseType = "STRING", aspects = { "defaultValue:jdbc:mydb:/server:port/database?param=value",
												"friendlyName:JDBC Connection String" }, ordinal = 1),
								@BrilabexFieldDefinition(name = DatabaseSystem.CONNECTION_VERIFICATION, description = "Connection test string/query",
										baseType = "STRING", aspects = { "defaultValue:SELECT NOW()" }, ordinal = 2),
								@BrilabexFieldDefinition(name = DatabaseSystem.MAX_CONNECTIONS, description = "Maximum number of connections in the pool",
										baseType = "NUMBER", aspects = { "defaultValue:5", "friendlyName:Maxium Number of Connections" }, ordinal = 3),
								@BrilabexFieldDefinition(name = DatabaseSystem.USERNAME_FIELD, description = "Database user name", baseType = "STRING",
										ordinal = 4, aspects = "friendlyName:Database User Name"),
								@BrilabexFieldDefinition(name = DatabaseSystem.PASSWORD_FIELD, description = "Database password", baseType = "PASSWORD",
										ordinal = 5, aspects = "friendlyName:Database Password") })),
						@BrilabexConfigurationTableDefinition(name = DatabaseSystem.COLUMN_ALIAS_TABLE, description = "Field/Column Name Aliases",
								isMultiRow = true, ordinal = 1,
								dataShape = @BrilabexDataShapeDefinition(fields = {
										@BrilabexFieldDefinition(name = DatabaseSystem.COLUMNNAME_FIELD, description = "Database column name",
												baseType = "STRING", aspects = "friendlyName:Database Column Name", ordinal = 0),
										@BrilabexFieldDefinition(name = DatabaseSystem.FIELDNAME_FIELD, description = "Brilabex field name",
												baseType = "STRING", aspects = "friendlyName:Brilabex Field Name", ordinal = 1) })) })

@BrilabexHandlerDefinitions(
		handlers = {
				@BrilabexHandlerDefinition(name = "SQLQuery", description = "SQL query handler", isUserDefinable = true,
						className = "com.brilabex.things.database.QueryHandler"),
				@BrilabexHandlerDefinition(name = "SQLCommand", description = "SQL command handler", isUserDefinable = true,
						className = "com.brilabex.things.database.CommandHandler") })
public class DatabaseSystem extends ConnectableThing {
	// One logger is shared by every instance, so messages that need to name the instance include
	// getName() themselves.
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(DatabaseSystem.class);

	// These names are used both by the configuration table annotations above and by
	// initializeConnectableThing, so renaming one changes the stored configuration layout as well
	// as the lookup.
	static final String COLUMN_ALIAS_TABLE = "ColumnAliases";
	static final String COLUMNNAME_FIELD = "columnName";
	static final String FIELDNAME_FIELD = "fieldName";

	// These are the single-row JDBC settings table and its field names; the field ordinals in the
	// annotation follow the same order.
	static final String CONNECTION_INFO_CONFIG_TABLE = "ConnectionInfo";
	static final String JDBCDRIVERURL_FIELD = "jDBCDriverClass";
	static final String JDBCCONNECTIONURL_FIELD = "jDBCConnectionURL";
	static final String CONNECTION_VERIFICATION = "connectionValidationString";
	static final String MAX_CONNECTIONS = "maxConnections";
	static final String USERNAME_FIELD = "userName";
	static final String PASSWORD_FIELD = "password";

	// The driver class name must implement this interface before Class.forName is allowed to load
	// it.
	private static final String REQUIRED_DRIVER_INTERFACE = "java.sql.Driver";

	// This stays null until startConnectableThing runs and is reset to null by
	// stopConnectableThing; getDataSource turns the null into an exception.
	private DataSource _dataSource;
	// The pool is kept separately from the DataSource so that stop can close it and isConnected
	// can report its active count.
	private ObjectPool<PoolableConnection> _connectionPool;
	// setupDataSource reads this field directly for the pool's validation query, so initialize
	// must have set it before start runs.
	private String _connectionVerificationQuery = "";
	private String _connectionUrl = "";
	private String _driverClassName = "";
	private String _userName = "";
	private String _password = "";

	// This maps database column names to field names and is handed to the handlers on every call.
	private HashMap<String, String> _columnAliases = new HashMap<String, String>();

	// Limit our connections to 5 at a time.
	private int _maxConnections = 5;

	/**
	 * Initializes the Database entity. We must parse our config table and set the properties we will use while connecting/disconnecting/using the
	 * DataSource.
	 * 
	 */
	@Override
	protected void initializeConnectableThing() throws Exception {

		// The casts rely on the declared base types: STRING and PASSWORD fields come back as
		// String, and NUMBER fields come back as Double.
		_driverClassName = (String) getConfigurationData().getValue(DatabaseSystem.CONNECTION_INFO_CONFIG_TABLE, DatabaseSystem.JDBCDRIVERURL_FIELD);
		_connectionVerificationQuery = (String) getConfigurationData().getValue(DatabaseSystem.CONNECTION_INFO_CONFIG_TABLE,
				DatabaseSystem.CONNECTION_VERIFICATION);
		_connectionUrl = (String) getConfigurationData().getValue(DatabaseSystem.CONNECTION_INFO_CONFIG_TABLE, DatabaseSystem.JDBCCONNECTIONURL_FIELD);
		_userName = (String) getConfigurationData().getValue(DatabaseSystem.CONNECTION_INFO_CONFIG_TABLE, DatabaseSystem.USERNAME_FIELD);
		_password = (String) getConfigurationData().getValue(DatabaseSystem.CONNECTION_INFO_CONFIG_TABLE, DatabaseSystem.PASSWORD_FIELD);

		// When maxConnections is null the default of 5 is kept; intValue truncates, so a
		// configured value of 7.9 gives 7.
		Double maxConnections = (Double) getConfigurationData().getValue(DatabaseSystem.CONNECTION_INFO_CONFIG_TABLE, DatabaseSystem.MAX_CONNECTIONS);
		if (maxConnections != null)
			_maxConnections = maxConnections.intValue();

		// A fresh map is built on each initialization, so aliases from an earlier configuration do
		// not remain. Rows whose column or field name is empty are skipped, and when a column name
		// appears twice, the later row wins.
		InfoTable columnAliases = (InfoTable) getConfigurationData().get(DatabaseSystem.COLUMN_ALIAS_TABLE);
		if (columnAliases != null) {
			_columnAliases = new HashMap<String, String>();

			for (ValueCollection values : columnAliases.getRows()) {
				String columnName = values.getStringValue(DatabaseSystem.COLUMNNAME_FIELD);
				String fieldName = values.getStringValue(DatabaseSystem.FIELDNAME_FIELD);

				if (StringUtilities.isNonEmpty(columnName) && StringUtilities.isNonEmpty(fieldName))
					_columnAliases.put(columnName, fieldName);
			}
		}
	}

	/**
	 * Start our DataSource and required connection pools.
	 * 
	 */
	@Override
	public void startConnectableThing() throws Exception {
		// The pool is built from whatever values the fields hold at this point, so configuration
		// changes take effect only after a stop and a new start.
		_dataSource = setupDataSource(_connectionUrl, _driverClassName, _maxConnections, _connectionVerificationQuery, _userName, _password);
	}

	/**
	 * Closes the connection pool and releases the data source.
	 */
	@Override
	public void stopConnectableThing() throws Exception {
		// If close throws, the two null assignments are skipped and the error is only logged; it
		// is not rethrown.
		try {
			_connectionPool.close();
			_connectionPool = null;
			_dataSource = null;
		} catch (Exception eClosePool) {
			_logger.error("Error Closing Connection Pool in " + getName() + " [" + eClosePool.getMessage() + "]");
		}
	}

	/**
	 * Used at runtime to resolve the database column names to field names.
	 * 
	 * @return the column aliases
	 */
	public HashMap<String, String> getColumnAliases() {
		// This returns the map instance itself, so callers see the same object until the next
		// initialization replaces it.
		return _columnAliases;
	}

	/**
	 * Determines whether we are still connected to the database.
	 */
	@Override
	public boolean isConnected() throws Exception {
		// Starts as false; it becomes true only when the verification query runs without throwing.
		boolean isConnected = false;
		
		try {
			
			// we'll use a query handler to check connectivity
			QueryHandler handler = new QueryHandler();
			ArrayList<QueryParam> queryParams = new ArrayList<QueryParam>();
			_logger.debug("Starting isConnected check...");
			// A null parameter collection, an empty parameter list, maxItems 0 (which sets no row
			// limit) and no data shape or aliases are passed. This works only while the
			// verification query contains no <<token>>, because a token would make
			// replaceQueryTokens read from the null collection. getDataSource throws when the pool
			// is not started, which also lands in the catch and yields false.
			handler.internalExecute(getDataSource(), _connectionVerificationQuery, queryParams, null, new Double(0), null, null);
			isConnected = true;
		} catch (Exception x) {
			isConnected = false;
			LogUtilities.logInstanceDebug(this.getName(), _logger, "connection validation failed: {}", x.getMessage());
			// The active connection count helps tell whether the failure came from pool exhaustion
			// or from the database.
			_logger.debug("Connection pool has {} active connections", _connectionPool.getNumActive());
		}
		return isConnected;
	}

	/**
	 * Service to get the list of tables in this database
	 * 
	 * @param tableNameMask The mask of tables to be returned
	 * @return the InfoTable showing the tables
	 * @throws Exception
	 */
	@BrilabexServiceDefinition(name = "GetTables", description = "Get tables", isPrivate = true, category = "Metadata")
	@BrilabexServiceResult(name = "result", description = "Result", baseType = "INFOTABLE")
	public InfoTable GetTables(@BrilabexServiceParameter(name = "tableNameMask", description = "Name mask", baseType = "STRING") String tableNameMask)
			throws Exception {
		// The rows follow the "DatabaseTable" data shape, filled with name and type below.
		InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("DatabaseTable");

		ResultSet rs = null;

		Connection conn = null;
		try {
			conn = _dataSource.getConnection();

			// Only tables and views are listed; the null catalog and schema arguments mean those
			// criteria are not used to narrow the search.
			String[] tableTypes = { "TABLE", "VIEW" };
			rs = conn.getMetaData().getTables(null, null, tableNameMask, tableTypes);

			while (rs.next()) {
				ValueCollection values = new ValueCollection();
				// In the JDBC getTables result, column 3 is TABLE_NAME and column 4 is TABLE_TYPE.
				values.put("name", new StringPrimitive(rs.getString(3)));
				values.put("type", new StringPrimitive(rs.getString(4)));
				result.addRow(values);
			}
		} catch (SQLException e) {
			// SQL errors are logged rather than thrown, so the caller receives whatever rows were
			// added before the failure, possibly none.
			_logger.error("Error Getting Tables : " + e.getMessage());
		} finally {
			// The connection and result set are handed to the shared cleanup on both the success
			// path and the error path.
			QueryHandlerBase.cleanupConnection(conn, null, rs);
			conn = null;
			rs = null;
		}

		return result;
	}

	/**
	 * Service to get the list of columns for a given table in this database
	 * 
	 * @param tableName The table to return the columns of
	 * @param columnNameMask the mask for column names
	 * @return the InfoTable showing the columns of the table
	 * @throws Exception
	 */
	@BrilabexServiceDefinition(name = "GetColumns", description = "Get columns", isPrivate = true, category = "Metadata")
	@BrilabexServiceResult(name = "result", description = "Result", baseType = "INFOTABLE")
	public InfoTable GetColumns(@BrilabexServiceParameter(name = "tableName", description = "Table name", baseType = "STRING") String tableName,
			@BrilabexServiceParameter(name = "columnNameMask", description = "Name mask", baseType = "STRING") String columnNameMask) throws Exception {
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("DatabaseColumn");
		// A null or empty table name returns an empty table without borrowing a connection.
		if (tableName != null && tableName.length() > 0) {
			ResultSet rs = null;

			Connection conn = null;
			try {
				conn = _dataSource.getConnection();
				rs = conn.getMetaData().getColumns(null, null, tableName, columnNameMask);
				while (rs.next()) {
					ValueCollection values = new ValueCollection();
					// In the JDBC getColumns result, column 4 is COLUMN_NAME and column 5 is
					// DATA_TYPE, a java.sql.Types code. That code is mapped to a platform base
					// type and stored under its enum name.
					values.put("name", new StringPrimitive(rs.getString(4)));
					BaseTypes baseType = BaseTypes.JDBCTypeToBaseType(rs.getInt(5));
					values.put("baseType", new StringPrimitive(baseType.name()));
					it.addRow(values);
				}
			} catch (SQLException e) {
				_logger.error("Error Getting Columns : " + e.getMessage());
			} finally {
				QueryHandlerBase.cleanupConnection(conn, null, rs);
				conn = null;
				rs = null;
			}
		}

		return it;

	}

	/**
	 * Gets the active data source.
	 * 
	 * @return The {@link DataSource} used to connect to the database
	 * @throws Exception if no data source has been set up
	 */
	public DataSource getDataSource() throws Exception {

		// This is null before the first start and after stop.
		if (_dataSource == null)
			throw new Exception("Unable To Obtain JDBC Connection/Data Source On " + getName());
		return _dataSource;
	}

	/**
	 * Set the {@link DataSource}
	 */
	public void setDataSource(DataSource value) {
		// Only the DataSource is replaced; _connectionPool is left untouched, so stop still closes
		// the pool that start created.
		_dataSource = value;
	}

	private DataSource setupDataSource(String connectionUrl, String driverClassName, int maxConnections, String verificationQuery, String userName,
			String password) throws Exception {

		Properties dataSourceProperties = new Properties();

		try {
			// Before trying to force load our driver class make sure it's actually
			// a JDBC driver and not something else the user has erroneously typed in.
			if (SecurityReflectionUtilities.checkClassImplementsInterface(driverClassName, REQUIRED_DRIVER_INTERFACE)) {
				// Loading a JDBC driver class runs its static initializer, which registers it with
				// DriverManager so that DriverManagerConnectionFactory can find it by URL.
				Class.forName(driverClassName);
			} else {
				// A name that is not a driver is reported the same way as a missing class, through
				// the ClassNotFoundException handler below.
				throw new ClassNotFoundException(driverClassName);
			}
		} catch (ClassNotFoundException e) {
			throw new Exception("JDBC Driver Class Not Found: " + driverClassName);
		}

		// Credentials are added only when a user name is configured; otherwise only the URL and
		// the remaining properties reach the driver.
		if (StringUtilities.isNonEmpty(userName)) {
			dataSourceProperties.setProperty("user", userName);
			dataSourceProperties.setProperty("password", password);
		}

		// This Properties object goes to DriverManagerConnectionFactory together with the URL; the
		// pool's own limits are set on GenericObjectPoolConfig below.
		dataSourceProperties.setProperty("maxActive", Long.toString(maxConnections));
		dataSourceProperties.setProperty("maxWait", "30000");
		dataSourceProperties.setProperty("zeroDateTimeBehavior", "convertToNull");

		// Abandoned connection handling.
		dataSourceProperties.setProperty("removeAbandoned", "true");
		dataSourceProperties.setProperty("logAbandoned", "false");
		dataSourceProperties.setProperty("removeAbandonedTimeout", "60");

		// This is where the connection is actually created.
		ConnectionFactory connectionFactory = new DriverManagerConnectionFactory(connectionUrl, dataSourceProperties);

		// Every pooled connection is created with auto-commit off, which is why the handlers
		// commit or roll back whenever getAutoCommit is false. Validation uses the configured
		// query with a 30-second timeout.
		PoolableConnectionFactory poolableConnectionFactory = new PoolableConnectionFactory(connectionFactory, null);
		poolableConnectionFactory.setValidationQuery(_connectionVerificationQuery);
		poolableConnectionFactory.setValidationQueryTimeout(30);
		poolableConnectionFactory.setDefaultAutoCommit(false);

		// These configuration options should be tuned in coordination with those properties set above.
		GenericObjectPoolConfig genericObjectPoolConfig = new GenericObjectPoolConfig();

		// With maxConnections set to 5, at most 5 connections exist and up to 5 may stay idle. A
		// sixth borrower waits up to 30 seconds and then fails. Each connection is validated when
		// it is created and again when it is borrowed.
		genericObjectPoolConfig.setMaxTotal(maxConnections);
		genericObjectPoolConfig.setMaxIdle(maxConnections);
		genericObjectPoolConfig.setMinIdle(1);
		genericObjectPoolConfig.setTestOnBorrow(true);
		genericObjectPoolConfig.setTestOnCreate(true);
		genericObjectPoolConfig.setMaxWaitMillis(30000); // wait up to 30 seconds
		genericObjectPoolConfig.setTimeBetweenEvictionRunsMillis(300000); // 5 minutes
		genericObjectPoolConfig.setMinEvictableIdleTimeMillis(60000); // 60 seconds

		// The factory and the pool refer to each other, so setPool must follow the pool's
		// construction; it is what lets connections made by the factory return to this pool.
		_connectionPool = new GenericObjectPool(poolableConnectionFactory, genericObjectPoolConfig);
		poolableConnectionFactory.setPool(_connectionPool);

		PoolingDataSource<PoolableConnection> dataSource = new PoolingDataSource<PoolableConnection>(_connectionPool);

		_logger.debug("Setting dataSource connection to: '{}', maxConnections: {}", connectionUrl, maxConnections);

		return dataSource;
	}

	/**
	 * Query and command handler services are always treated as local services.
	 */
	@Override
	public boolean isServiceRemote(ServiceDefinition serviceDefinition) {
		// The handler is looked up by service name. SQLQuery and SQLCommand handlers always run
		// here against the local pool, and every other service is left to the superclass to
		// decide.
		IServiceHandler serviceHandler = getInstanceShape().getServiceHandler(serviceDefinition.getName());
		if (serviceHandler instanceof QueryHandler 
				|| serviceHandler instanceof CommandHandler) {
			return false;
		} else {
			return super.isServiceRemote(serviceDefinition);
		}
	}
}
