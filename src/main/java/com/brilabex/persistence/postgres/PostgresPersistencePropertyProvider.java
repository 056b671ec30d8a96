/*
 * Stores and reads value, time and quality records for entity properties in the PostgreSQL table
 * property_vtq, keyed by an entity id and a property name. Every public operation follows the same
 * pattern: begin a required transaction, take the JDBC Connection from the property provider
 * transaction, run one statement, and on error mark failure and rethrow a translated exception.
 * Each operation ends the transaction in a finally block. Writes go through updateProperty and a
 * stored procedure call. Reads decode value bytes with BaseTypes and quality from its stored enum
 * name, and the bulk loader streams the whole table into a PropertyValueCache in chunks.
 */
package com.brilabex.persistence.postgres;

import com.brilabex.cache.values.Tuple2;
import com.brilabex.common.exceptions.PropertyAccessException;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.persistence.ITransactionState;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.persistence.common.EntityIdHelper;
import com.brilabex.persistence.provider.IPersistencePropertyProvider;
import com.brilabex.persistence.provider.PersistencePropertyEntry;
import com.brilabex.things.cache.PropertyValueCache;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.constants.QualityStatus;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.structs.VTQ;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;

public class PostgresPersistencePropertyProvider implements IPersistencePropertyProvider {

	/**
	 * Shared by every method, which hands it both the exception from the operation itself and any
	 * exception from ending the transaction.
	 */
	protected static PostgresPropertyExceptionTranslator EXCEPTION_TRANSLATOR = PostgresPropertyExceptionTranslator.getInstance();

	/**
	 * Package-private and empty, because all per-call state comes from TransactionFactory and only
	 * the static translator is shared.
	 */
	PostgresPersistencePropertyProvider() throws Exception {
	}

	/**
	 * Uses prepareCall because the callers pass JDBC escape strings such as {call ...}. It binds
	 * only parameters 1 and 2 as id and name, so the caller must bind 3 to 5 and close the
	 * returned statement.
	 */
	private PreparedStatement prepareSet(Connection connection, String stmtStr, String id, String name) throws SQLException {

		PreparedStatement preparedStatement = connection.prepareCall(stmtStr);

		preparedStatement.setString(1, id);
		preparedStatement.setString(2, name);
		return preparedStatement;
	}

	@Override
	public PersistencePropertyEntry getPropertyVTQ(String id, PropertyDefinition propertyDefinition) throws PropertyAccessException {
		String name = propertyDefinition.getName();

		PersistencePropertyEntry entry = null;
		try {

			// The transaction must be begun before its object is fetched, so the statement runs on
			// the connection of the current property provider transaction; the
			// endTransactionRequired call in finally pairs with this begin.
			TransactionFactory.beginTransactionRequired();
			ITransactionState transaction = TransactionFactory.getPropertyProviderTransaction();
			Connection connection = (Connection) transaction.getTransactionObject();

			try (PreparedStatement stmt = connection.prepareStatement("SELECT value, time, quality FROM property_vtq WHERE id = ? AND name = ?");) {
				stmt.setString(1, id);
				stmt.setString(2, name);

				try (ResultSet resultSet = stmt.executeQuery();) {
					// Only the first matching row is used, and the loop breaks after it; when no
					// row exists, entry stays null and null is returned.
					while (resultSet.next()) {
						Object value = BaseTypes.ReadPrimitiveFromByteArray(resultSet.getBytes("value"));
						long time = resultSet.getLong("time");
						// Quality is stored as the enum constant name, as written by
						// quality.name() in updateProperty; an unknown name makes valueOf throw,
						// which lands in the catch below.
						QualityStatus quality = QualityStatus.valueOf(resultSet.getString("quality"));
						entry = new PersistencePropertyEntry(value, time, quality);
						break;
					}
				}
			}
		} catch (Exception ex) {
			// An exception from failure() itself is swallowed so that the original ex is the one
			// translated in the finally.
			try {
				TransactionFactory.failure();
			} catch (Exception e) {
				/* Ignored; the original exception is rethrown below */
			} finally {
				EXCEPTION_TRANSLATOR.rethrowTranslated(ex);
			}
		} finally {
			// This runs on both success and failure; by Java finally semantics, an exception
			// thrown here replaces one already propagating from the catch.
			try {
				TransactionFactory.endTransactionRequired();
			} catch (Exception e) {
				EXCEPTION_TRANSLATOR.rethrowTranslated(e);
			}
		}
		return entry;
	}

	@Override
	public void setPropertyVTQ(String id, PropertyDefinition propertyDefinition, IPrimitiveType<?, ?> value, long time, QualityStatus quality, boolean threadBatch) throws PropertyAccessException {
		// Both set and add share updateProperty and differ only in which stored procedure is
		// called. Every write runs in its own transaction, so threadBatch changes nothing here.
		updateProperty(id, propertyDefinition.getName(), value, time, quality, "{call upsert_property_vtq(?,?,?,?,?)}");
	}

	@Override
	public void addPropertyVTQ(String id, PropertyDefinition propertyDefinition, IPrimitiveType<?, ?> value, long time, QualityStatus quality, boolean threadBatch) throws PropertyAccessException {
		// Differs from setPropertyVTQ only in the stored procedure name, so any difference between
		// add and set is defined in the database.
		updateProperty(id, propertyDefinition.getName(), value, time, quality, "{call insert_with_upsert_property_vtq(?,?,?,?,?)}");
	}

	public void updateProperty(String id, String name, IPrimitiveType<?, ?> value, long time, QualityStatus quality, String updateStatement) throws PropertyAccessException {

		try {

			TransactionFactory.beginTransactionRequired();

			ITransactionState transaction = TransactionFactory.getPropertyProviderTransaction();
			Connection connection = (Connection) transaction.getTransactionObject();

			try (PreparedStatement stmt = prepareSet(connection, updateStatement, id, name);) {

				// A null value is written as an empty byte array rather than SQL NULL.
				stmt.setBytes(3, (value != null) ? BaseTypes.WritePrimitiveToByteArray(value) : new byte[0]);
				stmt.setLong(4, time);
				// A null quality throws NullPointerException here, which the catch turns into a
				// translated exception after marking the transaction failed.
				stmt.setString(5, quality.name());

				stmt.execute();
			}
		} catch (Exception ex) {
			try {
				TransactionFactory.failure();
			} catch (Exception e) {
				/* Ignored; the original exception is rethrown below */
			} finally {
				EXCEPTION_TRANSLATOR.rethrowTranslated(ex);
			}
		} finally {
			try {
				TransactionFactory.endTransactionRequired();
			} catch (Exception e) {
				EXCEPTION_TRANSLATOR.rethrowTranslated(e);
			}
		}
	}

	@Override
	public Map<String, PersistencePropertyEntry> getPropertiesVTQ(String id, Set<PropertyDefinition> propertyDefinitions) throws PropertyAccessException {
		// Null options makes the import variant read values the plain way.
		return getPropertiesVTQForImport(id, propertyDefinitions, null);
	}

	/**
	 * Values are read with the given options; null reads them as getPropertiesVTQ does.
	 */
	@Override
	public Map<String, PersistencePropertyEntry> getPropertiesVTQForImport(String id, Set<PropertyDefinition> propertyDefinitions, SerializationOptions options) throws PropertyAccessException {

		Map<String, PersistencePropertyEntry> entries = new HashMap<>();
		// Collecting into a set drops duplicates, so two definitions both named "temp" give one
		// array element; an empty set yields an empty array, ANY matches nothing, and an empty map
		// is returned.
		Set<String> names = propertyDefinitions.stream().map(PropertyDefinition::getName).collect(Collectors.toSet());

		try {

			TransactionFactory.beginTransactionRequired();
			ITransactionState transaction = TransactionFactory.getPropertyProviderTransaction();
			Connection connection = (Connection) transaction.getTransactionObject();

			// Casting the bound parameter to TEXT[] and passing a text array from createArrayOf
			// lets a single query match every requested name.
			try (PreparedStatement stmt = connection.prepareStatement("SELECT name, value, time, quality FROM property_vtq WHERE id = ? AND name = ANY( ? ::TEXT[])");) {
				stmt.setString(1, id);
				stmt.setArray(2, connection.createArrayOf("text", names.toArray()));
				try (ResultSet resultSet = stmt.executeQuery();) {

					while (resultSet.next()) {
						String name = resultSet.getString("name");
						Object value = BaseTypes.ReadPrimitiveFromByteArray(resultSet.getBytes("value"), options);
						long time = resultSet.getLong("time");
						QualityStatus quality = QualityStatus.valueOf(resultSet.getString("quality"));

						PersistencePropertyEntry entry = new PersistencePropertyEntry(value, time, quality);
						// Requested names with no stored row are absent from the map rather than
						// mapped to null.
						entries.put(name, entry);
					}
				}
			}
		} catch (Exception ex) {
			try {
				TransactionFactory.failure();
			} catch (Exception e) {
				/* Ignored; the original exception is rethrown below */
			} finally {
				EXCEPTION_TRANSLATOR.rethrowTranslated(ex);
			}
		} finally {

			try {
				TransactionFactory.endTransactionRequired();
			} catch (Exception e) {
				EXCEPTION_TRANSLATOR.rethrowTranslated(e);
			}
		}
		return entries;
	}

	@Override
	public void deletePropertiesVTQById(String id) throws PropertyAccessException {

		try {
			TransactionFactory.beginTransactionRequired();

			ITransactionState transaction = TransactionFactory.getPropertyProviderTransaction();
			Connection connection = (Connection) transaction.getTransactionObject();

			// Removes every property row for the id, whatever its name.
			try (PreparedStatement stmt = connection.prepareStatement("DELETE FROM property_vtq WHERE id = ?");) {
				stmt.setString(1, id);

				stmt.execute();
			}
		} catch (Exception ex) {
			try {
				TransactionFactory.failure();
			} catch (Exception e) {
				/* Ignored; the original exception is rethrown below */
			} finally {
				EXCEPTION_TRANSLATOR.rethrowTranslated(ex);
			}
		} finally {
			try {
				TransactionFactory.endTransactionRequired();
			} catch (Exception e) {
				EXCEPTION_TRANSLATOR.rethrowTranslated(e);
			}
		}
	}

	@Override
	public void deletePropertiesVTQByIdAndName(String id, PropertyDefinition propertyDefinition) throws PropertyAccessException {
		String name = propertyDefinition.getName();

		try {

			TransactionFactory.beginTransactionRequired();
			ITransactionState transaction = TransactionFactory.getPropertyProviderTransaction();
			Connection connection = (Connection) transaction.getTransactionObject();

			try (PreparedStatement stmt = connection.prepareStatement("DELETE FROM property_vtq WHERE id = ? AND name = ?");) {
				stmt.setString(1, id);
				stmt.setString(2, name);

				stmt.execute();
			}
		} catch (Exception ex) {
			try {
				TransactionFactory.failure();
			} catch (Exception e) {
				/* Ignored; the original exception is rethrown below */
			} finally {
				EXCEPTION_TRANSLATOR.rethrowTranslated(ex);
			}
		} finally {
			try {
				TransactionFactory.endTransactionRequired();
			} catch (Exception e) {
				EXCEPTION_TRANSLATOR.rethrowTranslated(e);
			}
		}
	}

	/**
	 * Loads every stored property value into the cache, keyed by thing name (the entity name part
	 * of the stored id) and property name. Rows are handed over in chunks of 10000.
	 */
	@Override
	public void insertAllPropertiesVTQIntoCache(PropertyValueCache persistedProperties) throws PropertyAccessException {

		try {

			TransactionFactory.beginTransactionRequired();
			ITransactionState transaction = TransactionFactory.getPropertyProviderTransaction();
			Connection connection = (Connection) transaction.getTransactionObject();

			try (PreparedStatement stmt = connection.prepareStatement("SELECT id, name, value, time, quality FROM property_vtq");) {
				try (ResultSet resultSet = stmt.executeQuery();) {
					Map<Tuple2<String, String>, VTQ> values = new HashMap<>();
					while (resultSet.next()) {
						// Ids are "name#type"; other ids (e.g. the metrics one) are used whole.
						String id = resultSet.getString("id");
						String thingName = id.lastIndexOf('#') >= 0 ? EntityIdHelper.getNameFromId(id) : id;
						IPrimitiveType value = BaseTypes.ReadPrimitiveFromByteArray(resultSet.getBytes("value"));
						// The stored long is read as epoch milliseconds and becomes a Joda
						// DateTime in the JVM default time zone.
						DateTime time = new DateTime(resultSet.getLong("time"));
						QualityStatus quality = QualityStatus.valueOf(resultSet.getString("quality"));
						// Because thingName drops part of the id, two stored ids can map to the
						// same key; within one chunk the later row replaces the earlier one in the
						// HashMap.
						values.put(persistedProperties.getKey(thingName, resultSet.getString("name")), new VTQ(value, time, quality));
						// Flushing at 10000 entries bounds the map's size; for example, 25000
						// distinct keys give two flushes of 10000 here and a final putAll of 5000.
						if (values.size() >= 10000) {
							persistedProperties.putAll(values);
							values.clear();
						}
					}
					// Hands over the last partial chunk, which is empty when the row count is a
					// multiple of 10000 or the table is empty.
					persistedProperties.putAll(values);
				}
			}
		} catch (Exception ex) {
			try {
				TransactionFactory.failure();
			} catch (Exception e) {
				/* Ignored; the original exception is rethrown below */
			} finally {
				EXCEPTION_TRANSLATOR.rethrowTranslated(ex);
			}
		} finally {
			try {
				TransactionFactory.endTransactionRequired();
			} catch (Exception e) {
				EXCEPTION_TRANSLATOR.rethrowTranslated(e);
			}
		}
	}
}
