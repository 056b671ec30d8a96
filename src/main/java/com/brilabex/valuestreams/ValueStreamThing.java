/*
 * Exposes a persisted stream of timestamped values as a platform thing and turns its service calls
 * into work for a value stream engine built in initializeServiceProvider. Writes wrap a value in a
 * ValueStreamEntry stamped with this thing's ID, then either queue it or write it at once. Reads
 * and queries build a Timespan and an optional Query and return InfoTables, while purges and
 * deletes pass date ranges or looked-up entries to the same engine. Each annotated service per
 * base type, such as Integer, Vec3 or Image, only fixes the primitive wrapper or the BaseTypes
 * value and then delegates to the shared methods. Every call reaches the engine through
 * getEngine(), so the service provider set up in initializeServiceProvider is the state they all
 * share.
 */
package com.brilabex.valuestreams;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.datastorage.DataThing;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinitions;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.metadata.collections.PropertyDefinitionCollection;
import com.brilabex.persistence.common.ValueStreamEngine;
import com.brilabex.persistence.common.ValueStreamServiceProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.ContextType;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.queries.Query;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.ImagePrimitive;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.LocationPrimitive;
import com.brilabex.types.primitives.LongPrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.ThingCodePrimitive;
import com.brilabex.types.primitives.Vec2Primitive;
import com.brilabex.types.primitives.Vec3Primitive;
import com.brilabex.types.primitives.Vec4Primitive;
import com.brilabex.types.primitives.structs.Location;
import com.brilabex.types.primitives.structs.ThingCode;
import com.brilabex.types.primitives.structs.Timespan;
import com.brilabex.types.primitives.structs.VTQ;
import com.brilabex.types.primitives.structs.Vec2;
import com.brilabex.types.primitives.structs.Vec3;
import com.brilabex.types.primitives.structs.Vec4;
import com.brilabex.types.properties.Property;

import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * Declares that this thing implements the ValueStream shape and registers one configuration table,
 * PersistenceProviderCustomSettings. Its only field, customConfigTable, is itself an INFOTABLE.
 * Because isMultiRow is false, the settings form a single row rather than a list.
 */
@BrilabexImplementedShapeDefinitions(shapes = {@BrilabexImplementedShapeDefinition(name="ValueStream")
		})

@BrilabexConfigurationTableDefinitions(
		tables = {
				@BrilabexConfigurationTableDefinition(
						name = "PersistenceProviderCustomSettings",
						description = "Configurable options to tune Value Stream performance",
						ordinal = 2,
						isMultiRow = false,
						dataShape = @BrilabexDataShapeDefinition(
							fields = {
								@BrilabexFieldDefinition(
										name = "customConfigTable", 
										description= "Persistence Provider Custom Config Table", 
										baseType = "INFOTABLE", 
										ordinal = 0,
										aspects = {
											"friendlyName:Persistence Provider Custom Settings Table"
										}
								)
							}
						)
				)
		}
)

public class ValueStreamThing extends DataThing<ValueStreamServiceProvider> implements IValueStream {
	// Fixed Java serialization version for the class; changing it makes instances serialized under
	// the old value fail to deserialize.
	private static final long serialVersionUID = -3113250914735145352L;

	// The default settings table name is assigned after super() returns, so it replaces any value
	// the DataThing constructor may have put in that inherited field.
	public ValueStreamThing() {
		super();
		_persistenceProviderDefaultSettingsTableName = "ValueStreamDefaults";
	}

	// Delegates entirely to DataThing; the context type is passed through unchanged and no
	// stream-specific setup happens here.
	@Override
	public void initializeThing(ContextType contextType) throws Exception {
		super.initializeThing(contextType);
	}

	// Builds the engine that every other method reaches through getEngine(). It is keyed by this
	// thing's ID and name and receives the provider name, the entity type from getItemEntityType
	// and the custom config table.
	@Override
	protected void initializeServiceProvider() throws Exception {
		super.initializeServiceProvider();
		// The inherited fields are read only after super.initializeServiceProvider() returns, so
		// any values that step assigns to _persistenceProviderName or
		// _persistenceProviderCustomConfig are the ones the engine receives. Any provider the
		// superclass stored in _serviceProvider is replaced by this assignment.
		_serviceProvider = ValueStreamEngine.createInstance(getID(), getName(), _persistenceProviderName,
				getItemEntityType(), _persistenceProviderCustomConfig);
	}

	// Releases superclass state first and the engine second. An exception from super.dispose()
	// propagates before getEngine().dispose() runs.
	@Override
	public void dispose() throws Exception {
		super.dispose();
		getEngine().dispose();
	}

	// Removes entries matching a source and name within a date range. Missing bounds are filled in
	// before the range and the immediate flag go to the engine.
	@Override
	public void purgeBetween(String source, String name, DateTime startDate, DateTime endDate, Boolean immediate)
			throws Exception {
		// A disabled stream rejects the purge with a bad-request InvalidRequestException rather
		// than ignoring it, unlike the add methods, which return silently.
		if (!this.isEnabled()) {
			throw new InvalidRequestException("The Value Stream [" + this.getName() + "] is not enabled",
					RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}

		// A null start opens the range at epoch millisecond 0, so everything up to endDate
		// qualifies.
		if (startDate == null)
			startDate = new DateTime(0);

		// A null end becomes one day before the current time, so the latest day of entries is
		// kept. Called at 12:00 with both bounds null, the purge covers epoch millisecond 0
		// through 12:00 of the previous day.
		if (endDate == null)
			endDate = new DateTime().minusDays(1);

		// Source, name and immediate pass through unchanged, null included; how null filters are
		// read is up to the engine.
		getEngine().purgeBetween(source, name, startDate, endDate, immediate);
	}

	// Service entry that asks the engine to purge all entries of this stream, after the same
	// enabled check used by purgeBetween.
	@BrilabexServiceDefinition(name = "purgeAll", description = "Purge all entries for a given entity", category = "Maintenance", isPrivate = true)
	public void purgeAll(Boolean immediate) throws Exception {
		if (!this.isEnabled()) {
			throw new InvalidRequestException("The Value Stream [" + this.getName() + "] is not enabled",
					RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}
		// Always purges immediately, regardless of the argument
		getEngine().purgeAll(true);
	}

	// Returns a table with id, timestamp and value columns and at most one row; the value column
	// takes the base type the caller asks for. No enabled check is made, so lookups also work on a
	// disabled stream.
	@Override
	public InfoTable getStreamEntry(String id, BaseTypes baseType) throws Exception {
		InfoTable streamEntries = new InfoTable();
		// The columns are declared before the lookup, so the result keeps its shape even when no
		// entry matches.
		streamEntries.addField(new FieldDefinition("id", BaseTypes.STRING));
		streamEntries.addField(new FieldDefinition("timestamp", BaseTypes.DATETIME));
		streamEntries.addField(new FieldDefinition("value", baseType));

		ValueStreamEntry streamEntry = getEngine().getStreamEntryByID(id);
		// An unknown ID leaves the table with zero rows instead of raising an error. Callers can
		// detect a miss only by the empty row count.
		if (streamEntry != null) {
			ValueCollection values = new ValueCollection();
			values.put("id", new StringPrimitive(streamEntry.getID()));
			values.put("timestamp", new DatetimePrimitive(streamEntry.getTimestamp()));
			// The stored value goes through BaseTypes.ConvertToPrimitive so that it matches the
			// value column declared above. The typed Get services decide that type; for example,
			// GetNumberStreamEntry passes NUMBER.
			values.put("value", BaseTypes.ConvertToPrimitive(streamEntry.getValue(), baseType));
			streamEntries.addRow(values);
		}

		return streamEntries;
	}

	// Shared query behind every typed Query service. It fills in defaults, sets the fetch size and
	// passes one source and name filter to the engine with a value type.
	@Override
	public InfoTable queryStreamEntries(Double maxItems, String source, String name, DateTime startDate, DateTime endDate,
			Boolean oldestFirst, JSONObject query, BaseTypes baseType) throws Exception {
		// Queries on a disabled stream fail with a bad-request error before any default is applied
		// or the fetch size is set.
		if (!this.isEnabled()) {
			throw new InvalidRequestException("The Value Stream [" + this.getName() + "] is not enabled",
					RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}

		// A missing maxItems becomes 500, the same number as the defaultValue aspect on the
		// services, so direct Java callers get that limit too.
		if (maxItems == null)
			maxItems = new Double(500);
		// The Double is truncated by intValue, so 12.9 asks for 12 rows. The same truncated count
		// sets the fetch size here and is the row limit in the engine call below, and setFetchSize
		// also receives the raw query JSON.
		setFetchSize(maxItems.intValue(), query);

		// A null oldestFirst becomes false, so the engine always receives a definite ordering
		// flag.
		if (oldestFirst == null)
			oldestFirst = false;

		// The start and end dates enter the Timespan as given, even when null. Unlike
		// purgeBetween, no default bounds are filled in here, and the third argument is always an
		// empty string.
		Timespan timespan = new Timespan(startDate, endDate, "");
		Query rawQuery = null;
		// The Query wrapper is built only when filter JSON was sent; otherwise the engine receives
		// null.
		if (query != null)
			rawQuery = new Query(query);

		// The engine gets the truncated limit again, alongside the Timespan, the filters and
		// baseType, which types the value column of the result.
		return getEngine().queryEntries(timespan, source, name, baseType, rawQuery, maxItems.intValue(), oldestFirst);
	}

	// Service form of the multi-property query. The property list arrives as JSON and becomes a
	// PropertyDefinitionCollection before the shared method runs.
	@BrilabexServiceDefinition(name = "QueryMultiPropertyStreamEntries", description = "Query value stream history as one collection of properties along with filter and sort criteria", category = "Queries", isPrivate = true)
	@BrilabexServiceResult(name = "result", description = "Table entries", baseType = "INFOTABLE")
	public InfoTable QueryMultiPropertyStreamEntries(
			@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {
					"defaultValue:500" }) Double maxItems,
			@BrilabexServiceParameter(name = "source", description = "Source of this entry", baseType = "STRING") String source,
			@BrilabexServiceParameter(name = "propertyDefinitionCollection", description = "Name of this entry", baseType = "JSON") JSONObject jsonPropertyDefinitionCollection,
			@BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate,
			@BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate,
			@BrilabexServiceParameter(name = "oldestFirst", description = "Search/sort from oldest to newest", baseType = "BOOLEAN") Boolean oldestFirst,
			@BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query)
			throws Exception {
		// The JSON is parsed with an empty set of serialization options. Parsing happens before
		// the enabled check in queryMultiPropertyStreamEntries, so malformed JSON surfaces as a
		// parse error even on a disabled stream.
		PropertyDefinitionCollection  propertyDefinitionCollection = PropertyDefinitionCollection.fromJSON(jsonPropertyDefinitionCollection, new SerializationOptions(new SerializationOption[0]));
		return queryMultiPropertyStreamEntries(maxItems, source, propertyDefinitionCollection, startDate, endDate, oldestFirst, query);
		  
	  }
	
	// Applies the same rules as queryStreamEntries: an enabled check, a default of 500 items,
	// false when oldestFirst is null, and an optional Query. It takes a whole collection of
	// property definitions instead of one name and base type, and passes no source-name pair.
	@Override
	public InfoTable queryMultiPropertyStreamEntries(Double maxItems, String source, PropertyDefinitionCollection propertyDefinitionCollection, DateTime startDate, DateTime endDate, Boolean oldestFirst, JSONObject query) throws Exception {
		if (!this.isEnabled()) {
			throw new InvalidRequestException("The Value Stream [" + this.getName() + "] is not enabled",
					RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}
		
		if (maxItems == null)
			maxItems = new Double(500);
		// As in queryStreamEntries, the truncated maxItems feeds both setFetchSize and the engine
		// limit below, so a change to the default has to keep the two in step.
		setFetchSize(maxItems.intValue(), query);
		
		if (oldestFirst == null)
			oldestFirst = false;
		
		// Null start and end dates go into the Timespan unchanged; this path fills in no default
		// bounds either.
		Timespan timespan = new Timespan(startDate,endDate,"");
		Query rawQuery = null;
		if (query!=null)
			rawQuery = new Query(query);
		
		// The collection object is passed to the engine as received, without a copy or filtering
		// here.
		return getEngine().queryMultiPropertyEntries(timespan, source, propertyDefinitionCollection, rawQuery, maxItems.intValue(), oldestFirst);
	}
	

	// Central write path that the other addStreamEntry overloads and every typed Add service end
	// in.
	@Override
	public void addStreamEntry(DateTime timestamp, String source, String name, IPrimitiveType value) throws Exception {
		// Unlike queries and purges, a disabled stream drops writes silently, so a caller cannot
		// tell a skipped write from a queued one.
		if (!this.isEnabled())
			return;

		ValueStreamEntry streamEntry = new ValueStreamEntry();
		// The entry is stamped with this thing's ID before its values are assigned, so the engine
		// only ever receives entries already tied to this stream.
		streamEntry.setEntryId(getID());
		streamEntry.assignValues(timestamp, source, name, value);

		// The entry goes to the engine's queue rather than to writeStreamEntry, which the
		// Immediately variants use.
		getEngine().queueEntry(streamEntry);
	}

	// Splits a VTQ into its time and value; only those two parts reach the stored entry. A null
	// VTQ fails with a NullPointerException before the enabled check is reached.
	@Override
	public void addStreamEntry(String source, String name, VTQ value) throws Exception {
		addStreamEntry(value.getTime(), source, name, value.getValue());
	}

	// Takes the entry name from the property's definition and the time and value from the property
	// itself. A null property or definition throws a NullPointerException before the enabled
	// check.
	@Override
	public void addStreamEntry(String source, Property property) throws Exception {
		addStreamEntry(property.getTime(), source, property.getPropertyDefinition().getName(), property.getValue());
	}

	// Same as the VTQ overload, except that the entry name comes from the given PropertyDefinition
	// instead of a string.
	public void addStreamEntry(String source, PropertyDefinition propertyDefinition, VTQ value) throws Exception {
		addStreamEntry(value.getTime(), source, propertyDefinition.getName(), value.getValue());
	}

	// Builds the entry exactly as addStreamEntry does but hands it to writeStreamEntry, bypassing
	// the queue. A disabled stream still returns without writing anything.
	public void addStreamEntryImmediately(DateTime timestamp, String source, String name, IPrimitiveType value)
			throws Exception {
		if (!this.isEnabled())
			return;

		ValueStreamEntry streamEntry = new ValueStreamEntry();
		streamEntry.setEntryId(getID());
		streamEntry.assignValues(timestamp, source, name, value);

		getEngine().writeStreamEntry(streamEntry);
	}

	// Accepts an entry the caller has already prepared and overwrites its entry ID with this
	// thing's ID. The caller's object is therefore changed, and any ID it held before is lost.
	public void addStreamEntryImmediately(ValueStreamEntry streamEntry) throws Exception {
		if (!this.isEnabled())
			return;

		streamEntry.setEntryId(getID());
		getEngine().writeStreamEntry(streamEntry);
	}

	// Batch form of the immediate write: every entry is restamped with this thing's ID, then the
	// whole list goes to writeStreamEntries in one call. A null list throws a NullPointerException
	// in the loop, and an empty list still reaches the engine.
	public void addStreamEntries(List<ValueStreamEntry> entries) throws Exception {
		if (!this.isEnabled())
			return;

		// Every entry is stamped before the write, so the list objects the caller holds carry this
		// stream's ID afterwards.
		for (ValueStreamEntry streamEntry : entries)
			streamEntry.setEntryId(getID());

		getEngine().writeStreamEntries(entries);
	}

	// Looks the entry up first because queueEntryForDeletion takes an entry object, not an ID. No
	// enabled check is made, so deletions are queued on a disabled stream too.
	@Override
	public void deleteStreamEntry(String id) throws Exception {
		ValueStreamEntry streamEntry = getEngine().getStreamEntryByID(id);
		// An ID with no stored entry ends the call quietly, so deleting twice is harmless at this
		// level.
		if (streamEntry == null)
			return;

		getEngine().queueEntryForDeletion(streamEntry);
	}

	// Service wrapper around deleteStreamEntry. Unlike the Get services it does not reject a null
	// ID, which goes straight to the engine lookup.
	@BrilabexServiceDefinition(name = "DeleteStreamEntry", description = "Delete a specific stream entry given a stream entry ID", category = "StreamEntries", isPrivate = true)
	public void DeleteStreamEntry(
			@BrilabexServiceParameter(name = "id", description = "Stream entry ID", baseType = "STRING") String id)
			throws Exception {
		deleteStreamEntry(id);
	}

	// Wraps the Integer in an IntegerPrimitive and joins the queued write path, so the write is
	// skipped on a disabled stream. The timestamp is passed on as given, null included.
	@BrilabexServiceDefinition(name = "AddIntegerStreamEntry", description = "Add a new stream entry", category = "StreamEntries", isPrivate = true)
	public void AddIntegerStreamEntry(
			@BrilabexServiceParameter(name = "timestamp", description = "Event time (optional)", baseType = "DATETIME") DateTime timestamp,
			@BrilabexServiceParameter(name = "source", description = "Source of the data", baseType = "STRING") String source,
			@BrilabexServiceParameter(name = "name", description = "Name of the property", baseType = "STRING") String name,
			@BrilabexServiceParameter(name = "value", description = "Data value", baseType = "INTEGER") Integer value)
			throws Exception {
		addStreamEntry(timestamp, source, name, (IPrimitiveType) new IntegerPrimitive(value));
	}

	// A null ID is refused with a bad-request error before any lookup. An empty string passes the
	// check and yields an empty table when no entry has that ID.
	@BrilabexServiceDefinition(name = "GetIntegerStreamEntry", description = "Retrieve a specific integer stream entry given a stream entry ID", category = "StreamEntries", isPrivate = true)
	@BrilabexServiceResult(name = "result", description = "Stream entry", baseType = "INFOTABLE", aspects = {
			"dataShape:IntegerValueStream" })
	public InfoTable GetIntegerStreamEntry(
			@BrilabexServiceParameter(name = "id", description = "Stream entry ID", baseType = "STRING") String id)
			throws Exception {
		if (id == null) {
			throw new InvalidRequestException("No Stream Entry ID Was Provided", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}

		// INTEGER sets both the declared value column and the conversion applied to the stored
		// value in getStreamEntry.
		return getStreamEntry(id, BaseTypes.INTEGER);
	}

	// All defaults and the enabled check live in queryStreamEntries; this wrapper only fixes the
	// value type to INTEGER.
	@BrilabexServiceDefinition(name = "QueryIntegerStreamEntries", description = "Query stream entries (without data), along with filter and sort criteria", category = "Queries", isPrivate = true)
	@BrilabexServiceResult(name = "result", description = "Table entries", baseType = "INFOTABLE", aspects = {
			"dataShape:IntegerValueStream" })
	public InfoTable QueryIntegerStreamEntries(
			@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {
					"defaultValue:500" }) Double maxItems,
			@BrilabexServiceParameter(name = "source", description = "Source of this entry", baseType = "STRING") String source,
			@BrilabexServiceParameter(name = "name", description = "Name of this entry", baseType = "STRING") String name,
			@BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate,
			@BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate,
			@BrilabexServiceParameter(name = "oldestFirst", description = "Search/sort from oldest to newest", baseType = "BOOLEAN") Boolean oldestFirst,
			@BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query)
			throws Exception {
		return queryStreamEntries(maxItems, source, name, startDate, endDate, oldestFirst, query, BaseTypes.INTEGER);
	}

	// Wraps the Long in a LongPrimitive; otherwise identical to AddIntegerStreamEntry, including
	// the silent skip on a disabled stream.
	@BrilabexServiceDefinition(name = "AddLongStreamEntry", description = "Add a new stream entry", category = "StreamEntries", isPrivate = true)
	public void AddLongStreamEntry(
			@BrilabexServiceParameter(name = "timestamp", description = "Event time (optional)", baseType = "DATETIME") DateTime timestamp,
			@BrilabexServiceParameter(name = "source", description = "Source of the data", baseType = "STRING") String source,
			@BrilabexServiceParameter(name = "name", description = "Name of the value", baseType = "STRING") String name,
			@BrilabexServiceParameter(name = "value", description = "Data value", baseType = "LONG") Long value)
			throws Exception {
		addStreamEntry(timestamp, source, name, (IPrimitiveType) new LongPrimitive(value));
	}

	// Null IDs are refused with a bad-request error; otherwise the entry is read back with a LONG
	// value column.
	@BrilabexServiceDefinition(name = "GetLongStreamEntry", description = "Retrieve a specific integer stream entry given a stream entry ID", category = "StreamEntries", isPrivate = true)
	@BrilabexServiceResult(name = "result", description = "Stream entry", baseType = "INFOTABLE", aspects = {
			"dataShape:LongValueStream" })
	public InfoTable GetLongStreamEntry(
			@BrilabexServiceParameter(name = "id", description = "Stream entry ID", baseType = "STRING") String id)
			throws Exception {
		if (id == null) {
			throw new InvalidRequestException("No Stream Entry ID Was Provided", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}

		return getStreamEntry(id, BaseTypes.LONG);
	}

	// Delegates with LONG as the value type; a null maxItems becomes 500 inside
	// queryStreamEntries.
	@BrilabexServiceDefinition(name = "QueryLongStreamEntries", description = "Query stream entries (without data), along with filter and sort criteria", category = "Queries", isPrivate = true)
	@BrilabexServiceResult(name = "result", description = "Table entries", baseType = "INFOTABLE", aspects = {
			"dataShape:LongValueStream" })
	public InfoTable QueryLongStreamEntries(
			@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {
					"defaultValue:500" }) Double maxItems,
			@BrilabexServiceParameter(name = "source", description = "Source of this entry", baseType = "STRING") String source,
			@BrilabexServiceParameter(name = "name", description = "Name of this entry", baseType = "STRING") String name,
			@BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate,
			@BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate,
			@BrilabexServiceParameter(name = "oldestFirst", description = "Search/sort from oldest to newest", baseType = "BOOLEAN") Boolean oldestFirst,
			@BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query)
			throws Exception {
		return queryStreamEntries(maxItems, source, name, startDate, endDate, oldestFirst, query, BaseTypes.LONG);
	}

	// NUMBER services carry Double values, which are wrapped in a NumberPrimitive before joining
	// the shared queued write.
	@BrilabexServiceDefinition(name = "AddNumberStreamEntry", description = "Add a new stream entry", category = "StreamEntries", isPrivate = true)
	public void AddNumberStreamEntry(
			@BrilabexServiceParameter(name = "timestamp", description = "Event time (optional)", baseType = "DATETIME") DateTime timestamp,
			@BrilabexServiceParameter(name = "source", description = "Source of the data", baseType = "STRING") String source,
			@BrilabexServiceParameter(name = "name", description = "Name of the value", baseType = "STRING") String name,
			@BrilabexServiceParameter(name = "value", description = "Data value", baseType = "NUMBER") Double value)
			throws Exception {
		addStreamEntry(timestamp, source, name, (IPrimitiveType) new NumberPrimitive(value));
	}

	// Reads one entry back with its value converted to NUMBER. A null ID fails with a bad-request
	// error before the engine is touched.
	@BrilabexServiceDefinition(name = "GetNumberStreamEntry", description = "Retrieve a specific integer stream entry given a stream entry ID", category = "StreamEntries", isPrivate = true)
	@BrilabexServiceResult(name = "result", description = "Stream entry", baseType = "INFOTABLE", aspects = {
			"dataShape:NumberValueStream" })
	public InfoTable GetNumberStreamEntry(
			@BrilabexServiceParameter(name = "id", description = "Stream entry ID", baseType = "STRING") String id)
			throws Exception {
		if (id == null) {
			throw new InvalidRequestException("No Stream Entry ID Was Provided", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}

		return getStreamEntry(id, BaseTypes.NUMBER);
	}

	// Runs the shared query with NUMBER as the value type; dates, limit and ordering follow the
	// defaults in queryStreamEntries.
	@BrilabexServiceDefinition(name = "QueryNumberStreamEntries", description = "Query stream entries (without data), along with filter and sort criteria", category = "Queries", isPrivate = true)
	@BrilabexServiceResult(name = "result", description = "Table entries", baseType = "INFOTABLE", aspects = {
			"dataShape:NumberValueStream" })
	public InfoTable QueryNumberStreamEntries(
			@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {
					"defaultValue:500" }) Double maxItems,
			@BrilabexServiceParameter(name = "source", description = "Source of this entry", baseType = "STRING") String source,
			@BrilabexServiceParameter(name = "name", description = "Name of this entry", baseType = "STRING") String name,
			@BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate,
			@BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate,
			@BrilabexServiceParameter(name = "oldestFirst", description = "Search/sort from oldest to newest", baseType = "BOOLEAN") Boolean oldestFirst,
			@BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query)
			throws Exception {
		return queryStreamEntries(maxItems, source, name, startDate, endDate, oldestFirst, query, BaseTypes.NUMBER);
	}

	// Wraps the Boolean in a BooleanPrimitive and queues it through the shared write path.
	@BrilabexServiceDefinition(name = "AddBooleanStreamEntry", description = "Add a new stream entry", category = "StreamEntries", isPrivate = true)
	public void AddBooleanStreamEntry(
			@BrilabexServiceParameter(name = "timestamp", description = "Event time (optional)", baseType = "DATETIME") DateTime timestamp,
			@BrilabexServiceParameter(name = "source", description = "Source of the data", baseType = "STRING") String source,
			@BrilabexServiceParameter(name = "name", description = "Name of the value", baseType = "STRING") String name,
			@BrilabexServiceParameter(name = "value", description = "Data value", baseType = "BOOLEAN") Boolean value)
			throws Exception {
		addStreamEntry(timestamp, source, name, (IPrimitiveType) new BooleanPrimitive(value));
	}

	// Same null-ID guard as the other Get services, then a lookup whose value column is BOOLEAN.
	@BrilabexServiceDefinition(name = "GetBooleanStreamEntry", description = "Retrieve a specific integer stream entry given a stream entry ID", category = "StreamEntries", isPrivate = true)
	@BrilabexServiceResult(name = "result", description = "Stream entry", baseType = "INFOTABLE", aspects = {
			"dataShape:BooleanValueStream" })
	public InfoTable GetBooleanStreamEntry(
			@BrilabexServiceParameter(name = "id", description = "Stream entry ID", baseType = "STRING") String id)
			throws Exception {
		if (id == null) {
			throw new InvalidRequestException("No Stream Entry ID Was Provided", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}

		return getStreamEntry(id, BaseTypes.BOOLEAN);
	}

	// Shared query with a BOOLEAN value column; a null oldestFirst becomes false there.
	@BrilabexServiceDefinition(name = "QueryBooleanStreamEntries", description = "Query stream entries (without data), along with filter and sort criteria", category = "Queries", isPrivate = true)
	@BrilabexServiceResult(name = "result", description = "Table entries", baseType = "INFOTABLE", aspects = {
			"dataShape:BooleanValueStream" })
	public InfoTable QueryBooleanStreamEntries(
			@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {
					"defaultValue:500" }) Double maxItems,
			@BrilabexServiceParameter(name = "source", description = "Source of this entry", baseType = "STRING") String source,
			@BrilabexServiceParameter(name = "name", description = "Name of this entry", baseType = "STRING") String name,
			@BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate,
			@BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate,
			@BrilabexServiceParameter(name = "oldestFirst", description = "Search/sort from oldest to newest", baseType = "BOOLEAN") Boolean oldestFirst,
			@BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query)
			throws Exception {
		return queryStreamEntries(maxItems, source, name, startDate, endDate, oldestFirst, query, BaseTypes.BOOLEAN);
	}

	// The Location struct is wrapped in a LocationPrimitive, so the whole location is stored as
	// the value of a single entry.
	@BrilabexServiceDefinition(name = "AddLocationStreamEntry", description = "Add a new stream entry", category = "StreamEntries", isPrivate = true)
	public void AddLocationStreamEntry(
			@BrilabexServiceParameter(name = "timestamp", description = "Event time (optional)", baseType = "DATETIME") DateTime timestamp,
			@BrilabexServiceParameter(name = "source", description = "Source of the data", baseType = "STRING") String source,
			@BrilabexServiceParameter(name = "name", description = "Name of the value", baseType = "STRING") String name,
			@BrilabexServiceParameter(name = "value", description = "Data value", baseType = "LOCATION") Location value)
			throws Exception {
		addStreamEntry(timestamp, source, name, (IPrimitiveType) new LocationPrimitive(value));
	}

	// Rejects a null ID, then returns the entry with its value converted to LOCATION.
	@BrilabexServiceDefinition(name = "GetLocationStreamEntry", description = "Retrieve a specific integer stream entry given a stream entry ID", category = "StreamEntries", isPrivate = true)
	@BrilabexServiceResult(name = "result", description = "Stream entry", baseType = "INFOTABLE", aspects = {
			"dataShape:LocationValueStream" })
	public InfoTable GetLocationStreamEntry(
			@BrilabexServiceParameter(name = "id", description = "Stream entry ID", baseType = "STRING") String id)
			throws Exception {
		if (id == null) {
			throw new InvalidRequestException("No Stream Entry ID Was Provided", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}

		return getStreamEntry(id, BaseTypes.LOCATION);
	}

	// Delegates to queryStreamEntries with LOCATION; the disabled-stream error is raised there.
	@BrilabexServiceDefinition(name = "QueryLocationStreamEntries", description = "Query stream entries (without data), along with filter and sort criteria", category = "Queries", isPrivate = true)
	@BrilabexServiceResult(name = "result", description = "Table entries", baseType = "INFOTABLE", aspects = {
			"dataShape:LocationValueStream" })
	public InfoTable QueryLocationStreamEntries(
			@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {
					"defaultValue:500" }) Double maxItems,
			@BrilabexServiceParameter(name = "source", description = "Source of this entry", baseType = "STRING") String source,
			@BrilabexServiceParameter(name = "name", description = "Name of this entry", baseType = "STRING") String name,
			@BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate,
			@BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate,
			@BrilabexServiceParameter(name = "oldestFirst", description = "Search/sort from oldest to newest", baseType = "BOOLEAN") Boolean oldestFirst,
			@BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query)
			throws Exception {
		return queryStreamEntries(maxItems, source, name, startDate, endDate, oldestFirst, query, BaseTypes.LOCATION);
	}

	// Stores a Vec2 struct as one entry value through a Vec2Primitive on the queued path.
	@BrilabexServiceDefinition(name = "AddVec2StreamEntry", description = "Add a new stream entry", category = "StreamEntries", isPrivate = true)
	public void AddVec2StreamEntry(
			@BrilabexServiceParameter(name = "timestamp", description = "Event time (optional)", baseType = "DATETIME") DateTime timestamp,
			@BrilabexServiceParameter(name = "source", description = "Source of the data", baseType = "STRING") String source,
			@BrilabexServiceParameter(name = "name", description = "Name of the value", baseType = "STRING") String name,
			@BrilabexServiceParameter(name = "value", description = "Data value", baseType = "VEC2") Vec2 value)
			throws Exception {
		addStreamEntry(timestamp, source, name, (IPrimitiveType) new Vec2Primitive(value));
	}

	// Reads back a single entry as VEC2 after the null-ID guard.
	@BrilabexServiceDefinition(name = "GetVec2StreamEntry", description = "Retrieve a specific Vec2 stream entry given a stream entry ID", category = "StreamEntries", isPrivate = true)
	@BrilabexServiceResult(name = "result", description = "Stream entry", baseType = "INFOTABLE", aspects = {
			"dataShape:Vec2DataShape" })
	public InfoTable GetVec2StreamEntry(
			@BrilabexServiceParameter(name = "id", description = "Stream entry ID", baseType = "STRING") String id)
			throws Exception {
		if (id == null) {
			throw new InvalidRequestException("No Stream Entry ID Was Provided", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}

		return getStreamEntry(id, BaseTypes.VEC2);
	}

	// Query wrapper that fixes the value column to VEC2.
	@BrilabexServiceDefinition(name = "QueryVec2StreamEntries", description = "Query stream entries (without data), along with filter and sort criteria", category = "Queries", isPrivate = true)
	@BrilabexServiceResult(name = "result", description = "Table entries", baseType = "INFOTABLE", aspects = {
			"dataShape:Vec2DataShape" })
	public InfoTable QueryVec2StreamEntries(
			@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {
					"defaultValue:500" }) Double maxItems,
			@BrilabexServiceParameter(name = "source", description = "Source of this entry", baseType = "STRING") String source,
			@BrilabexServiceParameter(name = "name", description = "Name of this entry", baseType = "STRING") String name,
			@BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate,
			@BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate,
			@BrilabexServiceParameter(name = "oldestFirst", description = "Search/sort from oldest to newest", baseType = "BOOLEAN") Boolean oldestFirst,
			@BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query)
			throws Exception {
		return queryStreamEntries(maxItems, source, name, startDate, endDate, oldestFirst, query, BaseTypes.VEC2);
	}

	// Same as AddVec2StreamEntry but with a Vec3 struct wrapped in a Vec3Primitive.
	@BrilabexServiceDefinition(name = "AddVec3StreamEntry", description = "Add a new stream entry", category = "StreamEntries", isPrivate = true)
	public void AddVec3StreamEntry(
			@BrilabexServiceParameter(name = "timestamp", description = "Event time (optional)", baseType = "DATETIME") DateTime timestamp,
			@BrilabexServiceParameter(name = "source", description = "Source of the data", baseType = "STRING") String source,
			@BrilabexServiceParameter(name = "name", description = "Name of the value", baseType = "STRING") String name,
			@BrilabexServiceParameter(name = "value", description = "Data value", baseType = "VEC3") Vec3 value)
			throws Exception {
		addStreamEntry(timestamp, source, name, (IPrimitiveType) new Vec3Primitive(value));
	}

	// Reads back a single entry as VEC3 after the null-ID guard.
	@BrilabexServiceDefinition(name = "GetVec3StreamEntry", description = "Retrieve a specific Vec3 stream entry given a stream entry ID", category = "StreamEntries", isPrivate = true)
	@BrilabexServiceResult(name = "result", description = "Stream entry", baseType = "INFOTABLE", aspects = {
			"dataShape:Vec3DataShape" })
	public InfoTable GetVec3StreamEntry(
			@BrilabexServiceParameter(name = "id", description = "Stream entry ID", baseType = "STRING") String id)
			throws Exception {
		if (id == null) {
			throw new InvalidRequestException("No Stream Entry ID Was Provided", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}

		return getStreamEntry(id, BaseTypes.VEC3);
	}

	// Query wrapper that fixes the value column to VEC3.
	@BrilabexServiceDefinition(name = "QueryVec3StreamEntries", description = "Query stream entries (without data), along with filter and sort criteria", category = "Queries", isPrivate = true)
	@BrilabexServiceResult(name = "result", description = "Table entries", baseType = "INFOTABLE", aspects = {
			"dataShape:Vec3DataShape" })
	public InfoTable QueryVec3StreamEntries(
			@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {
					"defaultValue:500" }) Double maxItems,
			@BrilabexServiceParameter(name = "source", description = "Source of this entry", baseType = "STRING") String source,
			@BrilabexServiceParameter(name = "name", description = "Name of this entry", baseType = "STRING") String name,
			@BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate,
			@BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate,
			@BrilabexServiceParameter(name = "oldestFirst", description = "Search/sort from oldest to newest", baseType = "BOOLEAN") Boolean oldestFirst,
			@BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query)
			throws Exception {
		return queryStreamEntries(maxItems, source, name, startDate, endDate, oldestFirst, query, BaseTypes.VEC3);
	}

	// Same as AddVec2StreamEntry but with a Vec4 struct wrapped in a Vec4Primitive.
	@BrilabexServiceDefinition(name = "AddVec4StreamEntry", description = "Add a new stream entry", category = "StreamEntries", isPrivate = true)
	public void AddVec4StreamEntry(
			@BrilabexServiceParameter(name = "timestamp", description = "Event time (optional)", baseType = "DATETIME") DateTime timestamp,
			@BrilabexServiceParameter(name = "source", description = "Source of the data", baseType = "STRING") String source,
			@BrilabexServiceParameter(name = "name", description = "Name of the value", baseType = "STRING") String name,
			@BrilabexServiceParameter(name = "value", description = "Data value", baseType = "VEC4") Vec4 value)
			throws Exception {
		addStreamEntry(timestamp, source, name, (IPrimitiveType) new Vec4Primitive(value));
	}

	// Reads back a single entry as VEC4; a null ID is a bad request.
	@BrilabexServiceDefinition(name = "GetVec4StreamEntry", description = "Retrieve a specific Vec4 stream entry given a stream entry ID", category = "StreamEntries", isPrivate = true)
	@BrilabexServiceResult(name = "result", description = "Stream entry", baseType = "INFOTABLE", aspects = {
			"dataShape:Vec4DataShape" })
	public InfoTable GetVec4StreamEntry(
			@BrilabexServiceParameter(name = "id", description = "Stream entry ID", baseType = "STRING") String id)
			throws Exception {
		if (id == null) {
			throw new InvalidRequestException("No Stream Entry ID Was Provided", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}

		return getStreamEntry(id, BaseTypes.VEC4);
	}

	// Query wrapper that fixes the value column to VEC4.
	@BrilabexServiceDefinition(name = "QueryVec4StreamEntries", description = "Query stream entries (without data), along with filter and sort criteria", category = "Queries", isPrivate = true)
	@BrilabexServiceResult(name = "result", description = "Table entries", baseType = "INFOTABLE", aspects = {
			"dataShape:Vec4DataShape" })
	public InfoTable QueryVec4StreamEntries(
			@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {
					"defaultValue:500" }) Double maxItems,
			@BrilabexServiceParameter(name = "source", description = "Source of this entry", baseType = "STRING") String source,
			@BrilabexServiceParameter(name = "name", description = "Name of this entry", baseType = "STRING") String name,
			@BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate,
			@BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate,
			@BrilabexServiceParameter(name = "oldestFirst", description = "Search/sort from oldest to newest", baseType = "BOOLEAN") Boolean oldestFirst,
			@BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query)
			throws Exception {
		return queryStreamEntries(maxItems, source, name, startDate, endDate, oldestFirst, query, BaseTypes.VEC4);
	}

	// Wraps the ThingCode struct in a ThingCodePrimitive and queues it like every other typed add.
	@BrilabexServiceDefinition(name = "AddThingCodeStreamEntry", description = "Add a new stream entry", category = "StreamEntries", isPrivate = true)
	public void AddThingCodeStreamEntry(
			@BrilabexServiceParameter(name = "timestamp", description = "Event time (optional)", baseType = "DATETIME") DateTime timestamp,
			@BrilabexServiceParameter(name = "source", description = "Source of the data", baseType = "STRING") String source,
			@BrilabexServiceParameter(name = "name", description = "Name of the value", baseType = "STRING") String name,
			@BrilabexServiceParameter(name = "value", description = "Data value", baseType = "THINGCODE") ThingCode value)
			throws Exception {
		addStreamEntry(timestamp, source, name, (IPrimitiveType) new ThingCodePrimitive(value));
	}

	// Null-ID guard, then a lookup whose value column is THINGCODE.
	@BrilabexServiceDefinition(name = "GetThingCodeStreamEntry", description = "Retrieve a specific ThingCode stream entry given a stream entry ID", category = "StreamEntries", isPrivate = true)
	@BrilabexServiceResult(name = "result", description = "Stream entry", baseType = "INFOTABLE", aspects = {
			"dataShape:ThingCodeDataShape" })
	public InfoTable GetThingCodeStreamEntry(
			@BrilabexServiceParameter(name = "id", description = "Stream entry ID", baseType = "STRING") String id)
			throws Exception {
		if (id == null) {
			throw new InvalidRequestException("No Stream Entry ID Was Provided", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}

		return getStreamEntry(id, BaseTypes.THINGCODE);
	}

	// Delegates to the shared query with THINGCODE as the value type.
	@BrilabexServiceDefinition(name = "QueryThingCodeStreamEntries", description = "Query stream entries (without data), along with filter and sort criteria", category = "Queries", isPrivate = true)
	@BrilabexServiceResult(name = "result", description = "Table entries", baseType = "INFOTABLE", aspects = {
			"dataShape:ThingCodeDataShape" })
	public InfoTable QueryThingCodeStreamEntries(
			@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {
					"defaultValue:500" }) Double maxItems,
			@BrilabexServiceParameter(name = "source", description = "Source of this entry", baseType = "STRING") String source,
			@BrilabexServiceParameter(name = "name", description = "Name of this entry", baseType = "STRING") String name,
			@BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate,
			@BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate,
			@BrilabexServiceParameter(name = "oldestFirst", description = "Search/sort from oldest to newest", baseType = "BOOLEAN") Boolean oldestFirst,
			@BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query)
			throws Exception {
		return queryStreamEntries(maxItems, source, name, startDate, endDate, oldestFirst, query, BaseTypes.THINGCODE);
	}

	// Wraps the string in a StringPrimitive; the value is passed on as given, with no check for
	// null or empty text here.
	@BrilabexServiceDefinition(name = "AddStringStreamEntry", description = "Add a new stream entry", category = "StreamEntries", isPrivate = true)
	public void AddStringStreamEntry(
			@BrilabexServiceParameter(name = "timestamp", description = "Event time (optional)", baseType = "DATETIME") DateTime timestamp,
			@BrilabexServiceParameter(name = "source", description = "Source of the data", baseType = "STRING") String source,
			@BrilabexServiceParameter(name = "name", description = "Name of the value", baseType = "STRING") String name,
			@BrilabexServiceParameter(name = "value", description = "Data value", baseType = "STRING") String value)
			throws Exception {
		addStreamEntry(timestamp, source, name, (IPrimitiveType) new StringPrimitive(value));
	}

	// Null-ID guard, then a lookup that converts the stored value to STRING.
	@BrilabexServiceDefinition(name = "GetStringStreamEntry", description = "Retrieve a specific integer stream entry given a stream entry ID", category = "StreamEntries", isPrivate = true)
	@BrilabexServiceResult(name = "result", description = "Stream entry", baseType = "INFOTABLE", aspects = {
			"dataShape:StringValueStream" })
	public InfoTable GetStringStreamEntry(
			@BrilabexServiceParameter(name = "id", description = "Stream entry ID", baseType = "STRING") String id)
			throws Exception {
		if (id == null) {
			throw new InvalidRequestException("No Stream Entry ID Was Provided", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}

		return getStreamEntry(id, BaseTypes.STRING);
	}

	// Delegates to the shared query with STRING as the value type.
	@BrilabexServiceDefinition(name = "QueryStringStreamEntries", description = "Query stream entries (without data), along with filter and sort criteria", category = "Queries", isPrivate = true)
	@BrilabexServiceResult(name = "result", description = "Table entries", baseType = "INFOTABLE", aspects = {
			"dataShape:StringValueStream" })
	public InfoTable QueryStringStreamEntries(
			@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {
					"defaultValue:500" }) Double maxItems,
			@BrilabexServiceParameter(name = "source", description = "Source of this entry", baseType = "STRING") String source,
			@BrilabexServiceParameter(name = "name", description = "Name of this entry", baseType = "STRING") String name,
			@BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate,
			@BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate,
			@BrilabexServiceParameter(name = "oldestFirst", description = "Search/sort from oldest to newest", baseType = "BOOLEAN") Boolean oldestFirst,
			@BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query)
			throws Exception {
		return queryStreamEntries(maxItems, source, name, startDate, endDate, oldestFirst, query, BaseTypes.STRING);
	}

	// An entire InfoTable becomes the value of one entry through an InfoTablePrimitive, so a
	// multi-row table is stored and returned as a single row of the stream.
	@BrilabexServiceDefinition(name = "AddInfoTableStreamEntry", description = "Add a new stream entry", category = "StreamEntries", isPrivate = true)
	public void AddInfoTableStreamEntry(
			@BrilabexServiceParameter(name = "timestamp", description = "Event time (optional)", baseType = "DATETIME") DateTime timestamp,
			@BrilabexServiceParameter(name = "source", description = "Source of the data", baseType = "STRING") String source,
			@BrilabexServiceParameter(name = "name", description = "Name of the value", baseType = "STRING") String name,
			@BrilabexServiceParameter(name = "value", description = "Data value", baseType = "INFOTABLE") InfoTable value)
			throws Exception {
		addStreamEntry(timestamp, source, name, (IPrimitiveType) new InfoTablePrimitive(value));
	}

	// Null-ID guard, then a lookup whose value column is itself of type INFOTABLE, nested inside
	// the result table.
	@BrilabexServiceDefinition(name = "GetInfoTableStreamEntry", description = "Retrieve a specific integer stream entry given a stream entry ID", category = "StreamEntries", isPrivate = true)
	@BrilabexServiceResult(name = "result", description = "Stream entry", baseType = "INFOTABLE", aspects = {
			"dataShape:InfoTableValueStream" })
	public InfoTable GetInfoTableStreamEntry(
			@BrilabexServiceParameter(name = "id", description = "Stream entry ID", baseType = "STRING") String id)
			throws Exception {
		if (id == null) {
			throw new InvalidRequestException("No Stream Entry ID Was Provided", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}

		return getStreamEntry(id, BaseTypes.INFOTABLE);
	}

	// Delegates with INFOTABLE, so each result row carries a nested table in its value column.
	@BrilabexServiceDefinition(name = "QueryInfoTableStreamEntries", description = "Query stream entries (without data), along with filter and sort criteria", category = "Queries", isPrivate = true)
	@BrilabexServiceResult(name = "result", description = "Table entries", baseType = "INFOTABLE", aspects = {
			"dataShape:InfoTableValueStream" })
	public InfoTable QueryInfoTableStreamEntries(
			@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {
					"defaultValue:500" }) Double maxItems,
			@BrilabexServiceParameter(name = "source", description = "Source of this entry", baseType = "STRING") String source,
			@BrilabexServiceParameter(name = "name", description = "Name of this entry", baseType = "STRING") String name,
			@BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate,
			@BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate,
			@BrilabexServiceParameter(name = "oldestFirst", description = "Search/sort from oldest to newest", baseType = "BOOLEAN") Boolean oldestFirst,
			@BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query)
			throws Exception {
		return queryStreamEntries(maxItems, source, name, startDate, endDate, oldestFirst, query, BaseTypes.INFOTABLE);
	}

	// The image arrives as a byte array and is wrapped in an ImagePrimitive; the bytes are not
	// inspected here.
	@BrilabexServiceDefinition(name = "AddImageStreamEntry", description = "Add a new stream entry", category = "StreamEntries", isPrivate = true)
	public void AddImageStreamEntry(
			@BrilabexServiceParameter(name = "timestamp", description = "Event time (optional)", baseType = "DATETIME") DateTime timestamp,
			@BrilabexServiceParameter(name = "source", description = "Source of the data", baseType = "STRING") String source,
			@BrilabexServiceParameter(name = "name", description = "Name of the value", baseType = "STRING") String name,
			@BrilabexServiceParameter(name = "value", description = "Data value", baseType = "IMAGE") byte[] value)
			throws Exception {
		addStreamEntry(timestamp, source, name, (IPrimitiveType) new ImagePrimitive(value));
	}

	// Null-ID guard, then a lookup that converts the stored value to IMAGE.
	@BrilabexServiceDefinition(name = "GetImageStreamEntry", description = "Retrieve a specific integer stream entry given a stream entry ID", category = "StreamEntries", isPrivate = true)
	@BrilabexServiceResult(name = "result", description = "Stream entry", baseType = "INFOTABLE", aspects = {
			"dataShape:ImageValueStream" })
	public InfoTable GetImageStreamEntry(
			@BrilabexServiceParameter(name = "id", description = "Stream entry ID", baseType = "STRING") String id)
			throws Exception {
		if (id == null) {
			throw new InvalidRequestException("No Stream Entry ID Was Provided", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}

		return getStreamEntry(id, BaseTypes.IMAGE);
	}

	// Delegates to the shared query with IMAGE as the value column type.
	@BrilabexServiceDefinition(name = "QueryImageStreamEntries", description = "Query stream entries (without data), along with filter and sort criteria", category = "Queries", isPrivate = true)
	@BrilabexServiceResult(name = "result", description = "Table entries", baseType = "INFOTABLE", aspects = {
			"dataShape:ImageValueStream" })
	public InfoTable QueryImageStreamEntries(
			@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {
					"defaultValue:500" }) Double maxItems,
			@BrilabexServiceParameter(name = "source", description = "Source of this entry", baseType = "STRING") String source,
			@BrilabexServiceParameter(name = "name", description = "Name of this entry", baseType = "STRING") String name,
			@BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate,
			@BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate,
			@BrilabexServiceParameter(name = "oldestFirst", description = "Search/sort from oldest to newest", baseType = "BOOLEAN") Boolean oldestFirst,
			@BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query)
			throws Exception {
		return queryStreamEntries(maxItems, source, name, startDate, endDate, oldestFirst, query, BaseTypes.IMAGE);
	}

	// The DateTime value is stored as data and is separate from the timestamp parameter, which
	// dates the entry itself, so the two may hold different instants.
	@BrilabexServiceDefinition(name = "AddDateTimeStreamEntry", description = "Add a new stream entry", category = "StreamEntries", isPrivate = true)
	public void AddDateTimeStreamEntry(
			@BrilabexServiceParameter(name = "timestamp", description = "Event time (optional)", baseType = "DATETIME") DateTime timestamp,
			@BrilabexServiceParameter(name = "source", description = "Source of the data", baseType = "STRING") String source,
			@BrilabexServiceParameter(name = "name", description = "Name of the value", baseType = "STRING") String name,
			@BrilabexServiceParameter(name = "value", description = "Data value", baseType = "DATETIME") DateTime value)
			throws Exception {
		addStreamEntry(timestamp, source, name, (IPrimitiveType) new DatetimePrimitive(value));
	}

	// Null-ID guard, then a lookup whose value column is DATETIME alongside the entry's own
	// timestamp column.
	@BrilabexServiceDefinition(name = "GetDateTimeStreamEntry", description = "Retrieve a specific integer stream entry given a stream entry ID", category = "StreamEntries", isPrivate = true)
	@BrilabexServiceResult(name = "result", description = "Stream entry", baseType = "INFOTABLE", aspects = {
			"dataShape:DateTimeValueStream" })
	public InfoTable GetDateTimeStreamEntry(
			@BrilabexServiceParameter(name = "id", description = "Stream entry ID", baseType = "STRING") String id)
			throws Exception {
		if (id == null) {
			throw new InvalidRequestException("No Stream Entry ID Was Provided", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}

		return getStreamEntry(id, BaseTypes.DATETIME);
	}

	// Delegates with DATETIME; the startDate and endDate filters apply to entry timestamps passed
	// into the Timespan, not to the stored values.
	@BrilabexServiceDefinition(name = "QueryDateTimeStreamEntries", description = "Query stream entries (without data), along with filter and sort criteria", category = "Queries", isPrivate = true)
	@BrilabexServiceResult(name = "result", description = "Table entries", baseType = "INFOTABLE", aspects = {
			"dataShape:DateTimeValueStream" })
	public InfoTable QueryDateTimeStreamEntries(
			@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {
					"defaultValue:500" }) Double maxItems,
			@BrilabexServiceParameter(name = "source", description = "Source of this entry", baseType = "STRING") String source,
			@BrilabexServiceParameter(name = "name", description = "Name of this entry", baseType = "STRING") String name,
			@BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate,
			@BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate,
			@BrilabexServiceParameter(name = "oldestFirst", description = "Search/sort from oldest to newest", baseType = "BOOLEAN") Boolean oldestFirst,
			@BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query)
			throws Exception {
		return queryStreamEntries(maxItems, source, name, startDate, endDate, oldestFirst, query, BaseTypes.DATETIME);
	}

	// Service form of purgeBetween, so null dates get the defaults filled in there. This method
	// does not replace a null immediate itself; it reaches the engine as given.
	@BrilabexServiceDefinition(name = "PurgeStreamEntries", description = "Purge stream entries for a specified date range", category = "Maintenance", isPrivate = true)
	public void PurgeStreamEntries(
			@BrilabexServiceParameter(name = "source", description = "Source of this entry", baseType = "STRING") String source,
			@BrilabexServiceParameter(name = "name", description = "Name of this entry", baseType = "STRING") String name,
			@BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate,
			@BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate,
			@BrilabexServiceParameter(name = "immediate", description = "Delete immediately", baseType = "BOOLEAN", aspects = {
					"defaultValue:false" }) Boolean immediate)
			throws Exception {
		purgeBetween(source, name, startDate, endDate, immediate);
	}

	// Identifies this data thing as a ValueStream in relationship terms.
	@Override
	public RelationshipTypes.BrilabexRelationshipTypes getDataType() {
		return RelationshipTypes.BrilabexRelationshipTypes.ValueStream;
	}

	// Entity type of the stored items; initializeServiceProvider passes it to
	// ValueStreamEngine.createInstance, so changing it changes how the engine is created.
	@Override
	public RelationshipTypes.BrilabexRelationshipTypes getItemEntityType() {
		return RelationshipTypes.BrilabexRelationshipTypes.ValueStreamEntry;
	}
	
	// Returns the inherited custom config field itself rather than a copy, so changes made to the
	// returned table also change the object that field refers to.
	public InfoTable exportPersistenceProviderCustomConfig() throws Exception {
		return _persistenceProviderCustomConfig;
	}
	
}
