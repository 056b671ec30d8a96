/*
 * Loads a handler's query settings from the "Query" configuration table and prepares the SQL for
 * execution. initializeHandler reads the raw SQL, the item limit and the timeout. It then has
 * QueryParser replace each [[name]] marker with a ? and record a QueryParam for it, and gives each
 * parameter a type from the service's parameter definitions. cleanupConnection releases the JDBC
 * resources after a query has run.
 */
package com.brilabex.things.database;

import com.brilabex.handlers.ServiceHandlerBase;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.BaseTypes;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.slf4j.Logger;

public abstract class QueryHandlerBase extends ServiceHandlerBase {
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(QueryHandlerBase.class);

	private static final String QUERY_CONFIG_TABLE = "Query";
	private static final String QUERY_STRING_FIELD = "sql";
	private static final String MAX_ITEMS_FIELD = "maxItems";
	private static final String TIMEOUT_FIELD = "timeout";
	
	protected String _rawQuery;
	protected String _query;
	protected Double _maxItems;
	protected Double _timeout;
	protected ArrayList<QueryParam> _queryParams = new ArrayList<>();

	@Override
	protected void initializeHandler() throws Exception {
		// Reset so that a repeated initialization does not keep parameters from an earlier parse.
		_queryParams = new ArrayList<QueryParam>();
		
		_rawQuery = (String) getServiceImplementation().getConfigurationData().getValue(QUERY_CONFIG_TABLE,
				QUERY_STRING_FIELD);

		_maxItems = (Double) getServiceImplementation().getConfigurationData().getValue(QUERY_CONFIG_TABLE,
				MAX_ITEMS_FIELD);
		// Missing settings default to 500 items and, below, to a timeout of 60.
		if (_maxItems == null)
			_maxItems = new Double(500);
		
		_timeout = (Double) getServiceImplementation().getConfigurationData().getValue(QUERY_CONFIG_TABLE,
				TIMEOUT_FIELD);
		if (_timeout == null)
			_timeout = new Double(60);

		_logger.debug("BEFORE parse: {}", _rawQuery);
		
		// With false, an unterminated quote, comment or parameter only logs a warning instead of
		// throwing.
		_query = QueryParser.parseQueryAndPopulateParams(_rawQuery, _queryParams, false, getServiceDefinition());
		
		_logger.debug("AFTER parse: {}", _query);
		
		// There is one QueryParam per marker, kept in order, so each list position matches a ?
		// position even when a name repeats.
		for(QueryParam qp : _queryParams) {
			qp.basetype = findParamType(qp.name);
		}
	}

	/**
	 * Each close failure is only logged, so the resources after it still get closed.
	 */
	public static void cleanupConnection(Connection conn, PreparedStatement queryStatement, ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (Exception e) {
				_logger.warn("Error Closing ResultSet : " + e.getMessage());
			}
		}
		if (queryStatement != null) {
			try {
				queryStatement.close();
			} catch (Exception e) {
				_logger.warn("Error Closing Query Statement : " + e.getMessage());
			}
		}
		if (conn != null) {
			try {
				conn.close();
			} catch (Exception e) {
				_logger.warn("Error Closing Database Connection: " + e.getMessage());
			}
		}
	}

	/**
	 * Parameters with no definition default to STRING.
	 */
	protected BaseTypes findParamType(String paramName) {

		BaseTypes basetype = BaseTypes.STRING;
		FieldDefinition fieldDef = getServiceDefinition().getParameters().getFieldDefinition(paramName);
		if (fieldDef != null) {
			basetype = fieldDef.getBaseType();
		}
		return basetype;
	}
}
