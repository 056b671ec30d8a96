/*
 * Shared string names for database code: the table and column collections and their entity types,
 * four service names, and the parameter names those services take.
 */
package com.brilabex.things.database;

public final class DBConstants {

	public static final String TABLES = "Tables";
	public static final String COLUMNS = "Columns";

	public static final String TYPE_DATABASE_TABLE = "DatabaseTable";
	public static final String TYPE_DATABASE_COLUMN = "DatabaseColumn";
	
	// GetTables service
	public static final String GET_TABLES_SERVICE = "GetTables";
	public static final String PARAM_TABLENAME_MASK = "tableNameMask";
	
	// GetColumns service
	public static final String GET_COLUMNS_SERVICE = "GetColumns";
	public static final String PARAM_TABLENAME = "tableName";
	public static final String PARAM_COLUMNNAME_MASK = "columnNameMask";

	// ExecuteQuery service
	public static final String EXEC_QUERY_SERVICE = "ExecuteQuery";

	/**
	 * ExecuteCommand has no parameter block of its own and uses the query parameters defined
	 * below.
	 */
	public static final String EXEC_COMMAND_SERVICE = "ExecuteCommand";
	
	// ExecuteQuery and ExecuteCommand services
	public static final String PARAM_QUERY = "query";
	public static final String PARAM_PARAMETERS = "parameters";
	public static final String PARAM_MAXITEMS = "maxItems";
	
	/**
	 * With the class final and this constructor private, DBConstants cannot be instantiated or
	 * subclassed and only holds static constants.
	 */
	private DBConstants() {
		// Private ctor
	}

}
