/*
 * Converts a JDBC ResultSet into an InfoTable, with one field per column and one row per result
 * row. Column labels can be renamed through an alias map before use.
 * createTypedInfoTableFromResultset takes each column's type from a data shape when the shape has
 * that name, falls back to the JDBC type, and converts values where the two differ.
 * createInfoTableFromResultset uses JDBC types only. In both methods, SQL NULL values are left out
 * of the row rather than stored.
 */
package com.brilabex.things.database;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BlobPrimitive;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.LongPrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;

/**
 * Establish an utility class for the purpose of accurately mapping SQL type to primitive types
 *
 */
public final class SQLToInfoTableConversion {

	// private constructor to prevent instantiation
	private SQLToInfoTableConversion() {
	}

	/**
	 * Reads the metadata once to fix each column's name and target type, then walks every
	 * remaining row; the cursor is consumed and the result set is not closed here.
	 */
	public static InfoTable createTypedInfoTableFromResultset(ResultSet resultset, DataShapeDefinition td,
			HashMap<String, String> columnAliases) throws Exception {
		InfoTable table = new InfoTable();
		ResultSetMetaData rsMetaData = resultset.getMetaData();
		int nColumns = rsMetaData.getColumnCount();
		// jdbcTypes holds the type the driver reports and types holds the type to store; where the
		// two differ, the value is converted.
		BaseTypes[] jdbcTypes = new BaseTypes[nColumns];
		BaseTypes[] types = new BaseTypes[nColumns];
		String[] names = new String[nColumns];

		for (int col = 1; col <= nColumns; ++col) {
			names[col - 1] = rsMetaData.getColumnLabel(col);

			// Aliases map a column label to a field name; for example, label "ID" with alias {"ID"
			// -> "deviceId"} makes both the shape lookup and the row key use "deviceId".
			if (columnAliases != null && columnAliases.containsKey(names[col - 1])) {
				names[col - 1] = columnAliases.get(names[col - 1]);
			}

			FieldDefinition fd = td.getFieldDefinition(names[col - 1]);
			if (fd != null) {
				types[col - 1] = fd.getBaseType();
			} else {
				// The datashape does not have the column, let's make a field definition for it
				types[col - 1] = BaseTypes.JDBCTypeToBaseType(rsMetaData.getColumnType(col));
				// A column absent from the shape still gets a field, typed from its JDBC type, so
				// no column is dropped from the output.
				fd = new FieldDefinition(names[col - 1], types[col - 1]);
			}

			// we need to make sure fields are ordered
			fd.setOrdinal(col - 1);

			table.addField(fd);
			jdbcTypes[col - 1] = BaseTypes.JDBCTypeToBaseType(rsMetaData.getColumnType(col));
		}

		while (resultset.next()) {
			ValueCollection values = new ValueCollection();
			for (int col = 1; col <= nColumns; col++) {
				try {
					switch (types[col - 1]) {

					// Primitive getters return false or zero for SQL NULL, so wasNull is checked
					// right after each read and no entry is put for a null column.
					case BOOLEAN:
						Boolean boolVal = resultset.getBoolean(col);
						if (!resultset.wasNull()) {
							// The getter is chosen by the shape type, so the driver does the first
							// conversion; ConvertToPrimitive then builds the shape's primitive
							// only when the driver's own type differs.
							if (jdbcTypes[col - 1] == types[col - 1]) {
								values.put(names[col - 1], new BooleanPrimitive(boolVal));
							} else {
								values.put(names[col - 1],
									BaseTypes.ConvertToPrimitive(boolVal, types[col - 1]));
							}
						}
						break;
					case INTEGER:
						Integer intVal = resultset.getInt(col);
						if (!resultset.wasNull()) {
							if (jdbcTypes[col - 1] == types[col - 1]) {
								values.put(names[col - 1], new IntegerPrimitive(intVal));
							} else {
								values.put(names[col - 1],
									BaseTypes.ConvertToPrimitive(intVal, types[col - 1]));
							}
						}
						break;
					case LONG:
						Long longVal = resultset.getLong(col);
						if (!resultset.wasNull()) {
							if (jdbcTypes[col - 1] == types[col - 1]) {
								values.put(names[col - 1], new LongPrimitive(longVal));
							} else {
								values.put(names[col - 1],
									BaseTypes.ConvertToPrimitive(longVal, types[col - 1]));
							}
						}
						break;
					case NUMBER:
						double doubleVal = resultset.getDouble(col);
						if (!resultset.wasNull()) {
							if (jdbcTypes[col - 1] == types[col - 1]) {
								values.put(names[col - 1], new NumberPrimitive(doubleVal));
							} else {
								values.put(names[col - 1],
									BaseTypes.ConvertToPrimitive(doubleVal, types[col - 1]));
							}
						}
						break;
					case DATETIME:
						Timestamp dateVal = resultset.getTimestamp(col);
						// getTimestamp returns null for SQL NULL; the stored value is epoch
						// milliseconds from Timestamp.getTime.
						if (dateVal != null && !resultset.wasNull()) {
							long timeVal = dateVal.getTime();
							if (jdbcTypes[col - 1] == types[col - 1]) {
								values.put(names[col - 1], new DatetimePrimitive(timeVal));
							} else {
								values.put(names[col - 1],
										BaseTypes.ConvertToPrimitive(timeVal, types[col - 1]));
							}
						}
						break;
					// Blobs are stored as raw bytes with no conversion, whatever type the driver
					// reports.
					case BLOB:
						byte[] bytesVal;
						bytesVal = resultset.getBytes(col);
						if (bytesVal != null && !resultset.wasNull()) {
							values.put(names[col - 1], new BlobPrimitive(bytesVal));
						}
						break;
					// Every other shape type, STRING included, is read as text and converted to
					// that type when the driver's type differs.
					default:
						String stringVal = resultset.getString(col);
						if (!resultset.wasNull()) {
							if (jdbcTypes[col - 1] == types[col - 1]) {
								values.put(names[col - 1], new StringPrimitive(stringVal));
							} else {
								values.put(names[col - 1],
									BaseTypes.ConvertToPrimitive(stringVal, types[col - 1]));
							}
						}
						break;
					}
				} catch (Exception e) {
					// columns that cannot be read or converted are ignored
				}
			}
			// A row is added even if every column was null or failed, which gives a row with no
			// values.
			table.addRow(values);
		}
		return table;
	}

	/**
	 * Field types here come only from the driver's column types; unlike the typed method, a read
	 * failure outside the default branch propagates to the caller.
	 */
	public static InfoTable createInfoTableFromResultset(ResultSet resultset,
			HashMap<String, String> columnAliases) throws Exception {
		InfoTable table = new InfoTable();
		ResultSetMetaData rsMetaData = resultset.getMetaData();
		int nColumns = rsMetaData.getColumnCount();
		BaseTypes[] types = new BaseTypes[nColumns];
		String[] names = new String[nColumns];

		for (int col = 1; col <= nColumns; ++col) {
			names[col - 1] = rsMetaData.getColumnLabel(col);

			if (columnAliases != null && columnAliases.containsKey(names[col - 1])) {
				names[col - 1] = columnAliases.get(names[col - 1]);
			}

			types[col - 1] = BaseTypes.JDBCTypeToBaseType(rsMetaData.getColumnType(col));
			FieldDefinition fd = new FieldDefinition(names[col - 1],types[col - 1]);

			//we need to make sure fields are ordered
			fd.setOrdinal(col - 1);

			table.addField(fd);
		}
		while (resultset.next()) {
			ValueCollection values = new ValueCollection();
			for (int col = 1; col <= nColumns; col++) {
				// Types without their own case, such as INTEGER, LONG or STRING, fall to default
				// and go through string conversion.
				switch (types[col - 1]) {
				
				case BOOLEAN:
					Boolean boolVal = resultset.getBoolean(col);
					if (!resultset.wasNull()) {
						values.put(names[col - 1], new
							BooleanPrimitive(boolVal));
					}
					break;
				case NUMBER:
					double doubleVal = resultset.getDouble(col);
					if (!resultset.wasNull()) {
						values.put(names[col - 1], new NumberPrimitive(doubleVal));
					}
					break;
				case DATETIME:
					Timestamp dateVal = resultset.getTimestamp(col);
					if (dateVal != null && !resultset.wasNull()) {
						long timeVal = dateVal.getTime();
						 values.put(names[col - 1], new DatetimePrimitive(timeVal));
					}
					break;
				case BLOB:
					byte[] bytesVal;
					bytesVal = resultset.getBytes(col);
					if (bytesVal != null && !resultset.wasNull()) {
						values.put(names[col - 1], new BlobPrimitive(bytesVal));
					}
					break;
				default:
					// read the raw value first so wasNull reflects this column
					resultset.getObject(col);
					// Only SQLException is caught here; other exceptions still propagate.
					if (!resultset.wasNull()) {
						try {
							String stringVal = resultset.getString(col);
							values.put(names[col - 1], 
									BaseTypes.ConvertToPrimitive(stringVal, types[col - 1]));
						} catch (SQLException e) {
							// columns that cannot be read are ignored
						}
					}
					break;
				}
			}
			table.addRow(values);
		}
		return table;
	}
}
