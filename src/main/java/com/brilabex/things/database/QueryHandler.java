package com.brilabex.things.database;

import com.brilabex.common.utils.MetadataUtilities;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;

import javax.sql.DataSource;

import org.joda.time.DateTime;
import org.slf4j.Logger;

/**
 * A BrilaBex service handler used to execute queries and map the results to BrilaBex {@link InfoTable InfoTables}
 *
 */
public class QueryHandler extends QueryHandlerBase {

	protected static Logger _dbLogger = LogUtilities.getInstance().getDatabaseLogger(QueryHandler.class);

	@Override
	public final InfoTable processService(IServiceProvider serviceProvider, ValueCollection params) throws Exception {
		InfoTable result = null;
		// The provider must be a DatabaseSystem, which supplies the data source and column
		// aliases.
		DatabaseSystem databaseThing = (DatabaseSystem) serviceProvider;
		result = this.internalExecute(databaseThing.getDataSource(), _query, _queryParams, params, _maxItems,
				MetadataUtilities.getDataShapeDefinition(DataShapeManager.getInstance(), this.getServiceDefinition()),
				databaseThing.getColumnAliases());
		return result;
	}

	/**
	 * Shared code for internal query or query handler.
	 */
	protected InfoTable internalExecute(DataSource dataSource, String query, ArrayList<QueryParam> queryParams, ValueCollection params, Double maxItems,
			DataShapeDefinition dataShape, HashMap<String, String> columnAliases) throws Exception {
		InfoTable result = null;

		Connection conn = null;
		ResultSet rs = null;
		PreparedStatement queryStatement = null;

		try {
			/* Get A Connection */
			conn = dataSource.getConnection();
			// Token replacement changes the SQL text itself, so it happens before preparing, and
			// the remaining placeholders are bound afterward.
			String parsedQuery = DBUtilities.replaceQueryTokens(query, params);

			/* Setup the query statement. */
			queryStatement = conn.prepareStatement(parsedQuery);
			// A missing timeout becomes 60 seconds and is kept on the handler for later calls.
			if (_timeout == null) {
				// If the timeout is null set a default value
				_timeout = new Double(60);
			}
			queryStatement.setQueryTimeout(_timeout.intValue());

			prepareParameterizedQuery(params, queryStatement, queryParams);

			// A missing limit means 500 rows, and zero or less means no limit. The value is
			// truncated, so 12.7 allows 12 rows.
			if (maxItems == null) {
				maxItems = new Double(500);
			}

			// If the user wants to limit the returned items then add that to the query.
			if (maxItems > 0) {
				try {
					queryStatement.setMaxRows(maxItems.intValue());
				} catch (Exception ex) {
					// eh, we'll just go without it I guess.
				}
			}

			rs = queryStatement.executeQuery();

			int rsNumber = 0;
			boolean doneProcessing = false;
			boolean isMultiResult = false;
			InfoTable queryResult;

			// sort fields by ordinal - the 0-index field will contain the first result set
			ArrayList<FieldDefinition> orderedFields = new ArrayList<FieldDefinition>();
			if (dataShape != null) {
				orderedFields = dataShape.getFields().getOrderedFieldsByOrdinal();
			}
			while (!doneProcessing) {
				if (dataShape != null) {
					queryResult = SQLToInfoTableConversion.createTypedInfoTableFromResultset(rs, dataShape, columnAliases);
				} else {
					queryResult = SQLToInfoTableConversion.createInfoTableFromResultset(rs, columnAliases);
				}

				// getMoreResults closes the current ResultSet, so the conversion above must happen
				// first. It also returns false when the next result is an update count, which ends
				// the loop just as running out of results does.
				if (queryStatement.getMoreResults()) {
					// On the first extra result set the output becomes one row whose columns each
					// hold a table, and the already converted first table goes into column 0.
					if (isMultiResult == false) {
						result = new InfoTable();
						result.addRow(new ValueCollection());
						isMultiResult = true;
					}
					rs = queryStatement.getResultSet();
				} else {
					doneProcessing = true;
				}

				// deal with the results
				if (isMultiResult) {
					String tableName;
					// Columns take the data shape's field names by ordinal, and past those they
					// are named "Table" plus the index, e.g. the third set with a two-field shape
					// becomes "Table2".
					if (rsNumber < orderedFields.size()) {
						FieldDefinition field = orderedFields.get(rsNumber);
						tableName = field.getName();
						result.addField(field);
					} else {
						tableName = "Table" + Integer.toString(rsNumber);
						FieldDefinition field = new FieldDefinition(tableName, BaseTypes.INFOTABLE);
						field.setOrdinal(rsNumber);
						result.addField(field);
					}
					result.getRow(0).put(tableName, new InfoTablePrimitive(queryResult));
					rsNumber++;
				} else {// only one table
					result = queryResult;
				}
			}

			if (!conn.getAutoCommit()) {
				conn.commit();
			}

		} catch (SQLException ex) {
			if (conn != null && !conn.getAutoCommit()) {
				conn.rollback();
			}

			ServiceDefinition serviceDefinition = getServiceDefinition();
			String errorMessage = new StringBuilder("Unable to Invoke Service ").append(serviceDefinition.getName()).append(" on ")
					.append(serviceDefinition.getSourceName()).append(" : Execute Query failed. ").append(ex.toString()).toString();
			// The full detail goes only to the database log, and the caller gets a generic
			// message.
			_dbLogger.error(errorMessage, ex);
			throw new Exception("Execute Query failed. Please check Database logs for more details.");
		} finally {
			cleanupConnection(conn, queryStatement, rs);
		}

		return result;
	}

	protected void prepareParameterizedQuery(ValueCollection params, PreparedStatement queryStatement, ArrayList<QueryParam> queryParams)
			throws SQLException {
		queryStatement.clearParameters();

		// JDBC parameters are 1-based and bound in list order, so queryParams must follow the
		// placeholder order. A parameter absent from params is bound as a typed NULL.
		int index = 1;
		for (QueryParam qp : queryParams) {
			// The value must be the Java type its case casts to (Number, DateTime, Boolean or
			// String), or the cast throws.
			Object rawValue = params.getValue(qp.name);

			switch (qp.basetype) {
			case INTEGER:
			case LONG:
				if (rawValue != null) {
					// We can avoid any worry about overflow or underflow in setLong because Type(anyIntegerType) is
					// definitely smaller than long. The only integer type that could overflow is /actually/ a long,
					// which fits properly.
					long longValue = ((Number) rawValue).longValue();
					queryStatement.setLong(index, longValue);
				} else {
					queryStatement.setNull(index, java.sql.Types.INTEGER);
				}
				break;
			case NUMBER:
				if (rawValue != null) {
					double numericValue = ((Number) rawValue).doubleValue();

					// If they give us a BigDecimal, then we will round off its
					// double value, so no assumption is made on its precision, which is subject to loss.
					queryStatement.setDouble(index, numericValue);
				} else {
					queryStatement.setNull(index, java.sql.Types.DOUBLE);
				}
				break;
			case DATETIME:
				if (rawValue != null) {
					Long longValue = ((DateTime) rawValue).getMillis();
					Timestamp timestamp = new Timestamp(longValue);
					queryStatement.setTimestamp(index, timestamp);
				} else {
					queryStatement.setNull(index, java.sql.Types.TIMESTAMP);
				}
				break;
			case BOOLEAN:
				if (rawValue != null) {
					Boolean boolValue = (Boolean) rawValue;
					queryStatement.setBoolean(index, boolValue);
				} else {
					queryStatement.setNull(index, java.sql.Types.BOOLEAN);
				}
				break;
			default:
				if (rawValue != null) {
					String defaultStringValue = (String) rawValue;
					queryStatement.setString(index, defaultStringValue);
				} else {
					queryStatement.setNull(index, java.sql.Types.VARCHAR);
				}
				break;
			}
			index++;
		}

	}
}
