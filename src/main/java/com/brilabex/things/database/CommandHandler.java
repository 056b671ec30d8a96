package com.brilabex.things.database;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.NumberPrimitive;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.sql.DataSource;

public final class CommandHandler extends QueryHandler {

	@Override
	protected InfoTable internalExecute(DataSource dataSource, String query, ArrayList<QueryParam> queryParams, ValueCollection params, Double maxItems,
			DataShapeDefinition dataShape, HashMap<String, String> columnAliases) throws Exception {
		InfoTable result = null;

		Connection conn = null;
		PreparedStatement queryStatement = null;

		try {

			/* Get A Connection */
			conn = dataSource.getConnection();
			String parsedQuery = DBUtilities.replaceQueryTokens(query, params);

			/* Setup the query statement. */
			queryStatement = conn.prepareStatement(parsedQuery);
			// A missing timeout becomes 60 seconds and is stored on the handler, so later calls
			// reuse it.
			if (_timeout == null) {
				// If the timeout is null set a default value
				_timeout = new Double(60);
			}
			queryStatement.setQueryTimeout(_timeout.intValue());

			/* Add the parameters */
			prepareParameterizedQuery(params, queryStatement, queryParams);

			/* Execute and get the updated row count */
			int queryResult = queryStatement.executeUpdate();

			/*
			 * We will always return a single row with the result
			 */
			result = new InfoTable();
			// The single column is named after the service's result type, and its one row holds
			// the affected-row count, e.g. 3 updated rows give 3.0.
			String fieldName = getServiceDefinition().getResultType().getName();
			result.getDataShape().addFieldDefinition(new FieldDefinition(fieldName, BaseTypes.NUMBER));

			ValueCollection values = new ValueCollection();
			values.put(fieldName, new NumberPrimitive(Double.valueOf(queryResult)));
			result.addRow(values);

			// With auto-commit on, the driver has already committed, so an explicit commit is only
			// needed for manual transactions.
			if (!conn.getAutoCommit()) {
				conn.commit();
			}

		} catch (SQLException ex) {
			/*
			 * If something went wrong and we are not autocommitting then we will rollback any work we did on this connection
			 */
			if (conn != null && !conn.getAutoCommit()) {
				conn.rollback();
			}
			throw new Exception("Execute Update failed: " + ex);
		} finally {
			cleanupConnection(conn, queryStatement, null);
		}

		return result;

	}

}
