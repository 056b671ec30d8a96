/*
 * Makes value stream operations run on a remote thing by turning each call into a named service
 * that is executed remotely. Each interface method (purge, query, add, get, delete) puts its
 * non-null arguments into a ValueCollection, looks up a service definition by name, and passes
 * both to executeRemoteService, which comes from RemoteThing. Some of those names are fixed;
 * others are built from a base type, as in "Query" + type + "StreamEntries". The annotated,
 * type-specific services work the other way round: they wrap their typed arguments and call the
 * interface methods, which then look up a service with the matching Add/Get/Query pattern name.
 * All four add overloads end in writeEntry, and the class declares no fields of its own.
 */
package com.brilabex.things.connected;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinitions;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.metadata.collections.PropertyDefinitionCollection;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.ImagePrimitive;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.JSONPrimitive;
import com.brilabex.types.primitives.LocationPrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.ThingCodePrimitive;
import com.brilabex.types.primitives.Vec2Primitive;
import com.brilabex.types.primitives.Vec3Primitive;
import com.brilabex.types.primitives.Vec4Primitive;
import com.brilabex.types.primitives.structs.Location;
import com.brilabex.types.primitives.structs.ThingCode;
import com.brilabex.types.primitives.structs.VTQ;
import com.brilabex.types.primitives.structs.Vec2;
import com.brilabex.types.primitives.structs.Vec3;
import com.brilabex.types.primitives.structs.Vec4;
import com.brilabex.types.properties.Property;
import com.brilabex.valuestreams.IValueStream;
import com.brilabex.valuestreams.ValueStreamEntry;

import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * Handles all IValueStream operations by executing them as services
 * on the remote thing.
 */
@BrilabexImplementedShapeDefinitions(shapes = { @BrilabexImplementedShapeDefinition(name = "ValueStream") })
public class RemoteValueStream extends RemoteThing implements IValueStream
{
	// Forwards a purge to the remote PurgeStreamEntries service. Each filter argument is optional:
	// a null source, name or date is left out of the parameter collection instead of being sent as
	// null, so the remote side treats it as unset. Only immediate is always present. It defaults
	// to false, which matches the defaultValue:false aspect declared on the PurgeStreamEntries
	// service parameter.
	@Override
	public void purgeBetween(String source, String name, DateTime startDate, DateTime endDate, Boolean immediate) throws Exception 
	{
		// Execute this service remotely
	    ValueCollection params = new ValueCollection();

	    // Each of the four filters is added only when non-null, so a call with all of them null
	    // sends only the immediate flag.
	    if(startDate != null) {
	    	params.put("startDate", new DatetimePrimitive(startDate));
	    }
	    if(endDate != null) {
	        params.put("endDate", new DatetimePrimitive(endDate));
	    }
	    if(source != null) {
	        params.put("source", new StringPrimitive(source));
	    }
	    if(name != null) {
	        params.put("name", new StringPrimitive(name));
	    }
	    // A null immediate becomes false here so that the BooleanPrimitive below always wraps a
	    // real value. Without this line, auto-unboxing a null Boolean would throw before any
	    // remote call was made.
	    if(immediate == null) {
	    	immediate = false;
	    }
	    // Unlike the filters above, immediate is sent on every call, even when the caller passed
	    // null.
	    params.put("immediate", new BooleanPrimitive(immediate));

	    // Looks up the definition by the same name as the annotated PurgeStreamEntries service
	    // declared at the end of this class. A call to that service therefore ends up executing
	    // PurgeStreamEntries on the remote thing. The result is ignored because the service
	    // returns nothing.
	    ServiceDefinition def = this.getInstanceServiceDefinition("PurgeStreamEntries");
	    this.executeRemoteService(def, params, true);
	}

	// Builds a query for a single-type value stream and runs it remotely, returning the InfoTable
	// the remote service produces. maxItems and oldestFirst get defaults, and the remaining
	// filters are sent only when present. The base type chooses which typed query service is
	// called, so one method serves every Query<Type>StreamEntries service in this class.
	@Override
	public InfoTable queryStreamEntries(Double maxItems, String source, String name, DateTime startDate, DateTime endDate, Boolean oldestFirst, JSONObject query, BaseTypes baseType) throws Exception 
	{
		// The default of 500 matches the defaultValue:500 aspect on each Query service's maxItems
		// parameter, so a direct Java caller and a service caller get the same limit.
		if(maxItems == null) {
	        maxItems = new Double(500);
	    }

	    // After this default, oldestFirst is never null, so the null check on it further down
	    // always passes and the flag is always sent. A caller who omits it gets newest-first
	    // ordering (false).
	    if(oldestFirst == null) {
	        oldestFirst = false;
	    }

	    ValueCollection params = new ValueCollection();
	    // maxItems is always included, either as the caller's value or as the default of 500. A
	    // fractional value is passed through unchanged inside the NumberPrimitive.
	    params.put("maxItems", new NumberPrimitive(maxItems));
	    if(startDate != null) {
	        params.put("startDate", new DatetimePrimitive(startDate));

	    }
	    if(endDate != null) {
	        params.put("endDate", new DatetimePrimitive(endDate));

	    }
	    if(source != null) {
	        params.put("source", new StringPrimitive(source));

	    }
	    if(name != null) {
	        params.put("name", new StringPrimitive(name));

	    }
	    // This branch always runs because oldestFirst was defaulted above. The parameter ends up
	    // with either the caller's value or false.
	    if(oldestFirst != null) {
	        params.put("oldestFirst", new BooleanPrimitive(oldestFirst));
	     
	    }
	    // The query JSON is sent as a JSONPrimitive only when given. A null query leaves the key
	    // out, so the remote side applies no extra filter or sort from it.
	    if(query != null ) {
	        params.put("query", new JSONPrimitive(query));
	    }

	    // The service name is "Query" + the stream type name for baseType + "StreamEntries". The
	    // typed services declared here follow the same pattern: if the type name for
	    // BaseTypes.VEC3 is "Vec3", this looks up "QueryVec3StreamEntries". A baseType whose name
	    // does not match a declared service will not find a definition that fits.
	    ServiceDefinition def = this.getInstanceServiceDefinition("Query" + BaseTypes.GetValueStreamTypeName(baseType) + "StreamEntries");
	    // Returns whatever InfoTable the remote execution yields. No check or conversion is done
	    // on the result here.
	    return this.executeRemoteService(def, params, true);
	}

	// Queries a stream that holds several properties at once, sending the property definitions to
	// the remote QueryMultiPropertyStreamEntries service as JSON. The defaults and optional
	// filters work as in queryStreamEntries, with one difference: no name filter exists here,
	// because the property definition collection takes that role.
	@Override
	public InfoTable queryMultiPropertyStreamEntries(Double maxItems, String source, PropertyDefinitionCollection propertyDefinitionCollection, DateTime startDate, DateTime endDate, Boolean oldestFirst, JSONObject query) throws Exception {
		if(maxItems == null) {
			maxItems = new Double(500);
	    }

	    if(oldestFirst == null) {
	        oldestFirst = false;
	    }

	    // From here the parameter collection mirrors queryStreamEntries, but no name key is ever
	    // added.
	    ValueCollection params = new ValueCollection();
	    // maxItems is always sent and holds 500 when the caller passed null.
	    params.put("maxItems", new NumberPrimitive(maxItems));

	    if(startDate != null) {
	    	params.put("startDate", new DatetimePrimitive(startDate));
	    }
	    if(endDate != null) {
	    	params.put("endDate", new DatetimePrimitive(endDate));
	    }
	    if(source != null) {
	    	params.put("source", new StringPrimitive(source));
	    }
	    // As in queryStreamEntries, oldestFirst is non-null by this point, so the flag is always
	    // sent.
	    if(oldestFirst != null) {
	    	params.put("oldestFirst", new BooleanPrimitive(oldestFirst));
	    }
	    if(query != null ) {
	    	params.put("query", new JSONPrimitive(query));
	    }

	    // An empty SerializationOption array gives toJSON no extra options, so the definitions are
	    // written in their default JSON form.
	    SerializationOptions options = new SerializationOptions(new SerializationOption[0]);
	    // propertyDefinitionCollection must be non-null: toJSON is called on it directly. A null
	    // collection throws a NullPointerException before any remote call is made.
	    JSONObject jsonPropertyDefinitions = propertyDefinitionCollection.toJSON(options);
	    // The definitions travel as a JSONPrimitive under a fixed key. Unlike the other filters,
	    // this key is present on every successful call.
	    params.put("propertyDefinitionCollection", new JSONPrimitive(jsonPropertyDefinitions));

	    // The name is fixed rather than built from a base type, because a multi-property stream is
	    // not tied to one value type.
	    ServiceDefinition def = this.getInstanceServiceDefinition("QueryMultiPropertyStreamEntries");
	    return this.executeRemoteService(def, params, true);
	}

	// Adds an entry from separate timestamp, source, name and value arguments. The typed Add
	// services call this overload after wrapping their value in the matching primitive. The remote
	// service is chosen later, in writeEntry, from the value's own base type, so the same method
	// writes integers, strings, images and so on.
	@Override
	public void addStreamEntry(DateTime timestamp, String source, String name, IPrimitiveType value) throws Exception 
	{
		// A fresh ValueStreamEntry is made for every call. It only carries the four fields to
		// writeEntry and is not kept afterwards.
		ValueStreamEntry streamEntry = new ValueStreamEntry();
		streamEntry.assignValues(timestamp, source, name, value);

		// writeEntry reads the fields back out of the entry, so it is the one place where add
		// parameters are named and the service is chosen.
		writeEntry(streamEntry);
	}

	// Adds an entry from a VTQ. Its time becomes the entry's timestamp and its value becomes the
	// entry's value, and the caller supplies source and name. value must be non-null because both
	// getters are called on it.
	@Override
	public void addStreamEntry(String source, String name, VTQ value) throws Exception 
	{
		ValueStreamEntry streamEntry = new ValueStreamEntry();
		streamEntry.assignValues(value.getTime(), source, name, value.getValue());

		writeEntry(streamEntry);
	}

	// Same as the VTQ overload, except that the entry name is taken from the property definition's
	// name instead of being passed in. Both propertyDefinition and value are dereferenced, so
	// neither may be null.
	public void addStreamEntry(String source, PropertyDefinition propertyDefinition, VTQ value) throws Exception 
	{
		ValueStreamEntry streamEntry = new ValueStreamEntry();
		streamEntry.assignValues(value.getTime(), source, propertyDefinition.getName(), value.getValue());

		writeEntry(streamEntry);
	}

	// Builds an entry from a live Property. Time and value come from the property itself, and the
	// name comes from its definition. The entry therefore records the property's current time and
	// value at the moment of the call.
	@Override
	public void addStreamEntry(String source, Property property) throws Exception 
	{
		ValueStreamEntry streamEntry = new ValueStreamEntry();

		streamEntry.assignValues(property.getTime(), source, property.getPropertyDefinition().getName(), property.getValue());

		writeEntry(streamEntry);
	}

	//Shared by all addStreamEntry overloads: sends the entry to the matching remote Add service
	private void writeEntry(ValueStreamEntry streamEntry) throws Exception 
	{
		// All four keys are always set, including timestamp, even when the entry carries no
		// timestamp. Whatever getTimestamp returns is wrapped as it is.
		ValueCollection params = new ValueCollection();

		params.put("source", new StringPrimitive(streamEntry.getSource()));
		params.put("name", new StringPrimitive(streamEntry.getName()));
		params.put("timestamp", new DatetimePrimitive(streamEntry.getTimestamp()));
		// The value is stored as the entry's own primitive object, without re-wrapping, so the
		// remote service receives the same primitive type the caller built.
		params.put("value", streamEntry.getValue());

		// The service name comes from the base type reached through
		// streamEntry.getValue().getValue().getBaseType(), placed between "Add" and "StreamEntry".
		// If the entry has no value, this chain throws a NullPointerException before lookup. If
		// the type name for BaseTypes.INTEGER is "Integer", for example, this selects
		// AddIntegerStreamEntry.
		ServiceDefinition def = this.getInstanceServiceDefinition("Add" + BaseTypes.GetValueStreamTypeName(streamEntry.getValue().getValue().getBaseType()) + "StreamEntry");
		// Nothing is returned: any failure from the remote call comes back to the caller as the
		// thrown exception.
		this.executeRemoteService(def, params, true);
		
	}
 
	// Fetches one entry by id from the typed remote Get service and returns its InfoTable. The
	// name is "Get" + the type name for baseType + "StreamEntry". The typed Get services pass
	// their own BaseTypes constant here after checking that id is not null.
	@Override
	public InfoTable getStreamEntry(String id, BaseTypes baseType) throws Exception 
	{
		// The definition is looked up before the parameters are built. The order makes no
		// difference to the result, because both are needed before the remote call.
		ServiceDefinition def = this.getInstanceServiceDefinition("Get" + BaseTypes.GetValueStreamTypeName(baseType) + "StreamEntry");

		ValueCollection params = new ValueCollection();
		// The id is the only parameter. It is sent as a StringPrimitive, with no check on its
		// format.
		params.put("id", new StringPrimitive(id));

		return this.executeRemoteService(def, params, true);
	}

	// Deletes one entry by id through the fixed DeleteStreamEntry service. Unlike the typed Get
	// services, no base type is involved, so a single service deletes entries of any type.
	@Override
	public void deleteStreamEntry(String id) throws Exception 
	{
		ServiceDefinition def = this.getInstanceServiceDefinition("DeleteStreamEntry");

		ValueCollection params = new ValueCollection();
		// Unlike the Get services, this path has no null check, so whatever id was given is
		// wrapped and sent.
		params.put("id", new StringPrimitive(id));

		this.executeRemoteService(def, params, true);
	}


	// Service entry point for deleting an entry. It hands the id to deleteStreamEntry, which looks
	// up the remote service of this same name, so the delete runs on the remote thing.
	@BrilabexServiceDefinition(
			name = "DeleteStreamEntry",
			description = "Delete a specific stream entry given a stream entry ID",
			category = "StreamEntries",
			isPrivate = true
	)
	public void DeleteStreamEntry(
			@BrilabexServiceParameter(
					name = "id",
					description = "Stream entry ID",
					baseType = "STRING"
			)
			
			String id
	) throws Exception {
		// Delegates directly with no check of its own. Any validation of the id is left to the
		// remote service.
		deleteStreamEntry(id);
	}


	// Service that adds an integer entry. It wraps the raw Integer in an IntegerPrimitive so that
	// writeEntry can take the Add service name from that primitive's base type.
	@BrilabexServiceDefinition(
			name = "AddIntegerStreamEntry",
			description = "Add a new stream entry",
			category = "StreamEntries",
			isPrivate = true
	)
	public void AddIntegerStreamEntry(
			@BrilabexServiceParameter(
					name = "timestamp",
					description = "Event time (optional)",
					baseType = "DATETIME"
			)
			DateTime timestamp,
			@BrilabexServiceParameter(
					name = "source",
					description = "Source of the data",
					baseType = "STRING"
			)
			String source,
			@BrilabexServiceParameter(
					name = "name",
					description = "Name of the value",
					baseType = "STRING"
			)
			String name,
			@BrilabexServiceParameter(
					name = "value",
					description = "Data value",
					baseType = "INTEGER"
			)
			Integer value
	) throws Exception {
		// The upcast matches the IPrimitiveType parameter of the four-argument addStreamEntry
		// overload, which builds the entry and calls writeEntry.
		addStreamEntry(timestamp, source, name, (IPrimitiveType) new IntegerPrimitive(value));
	}
	
	// Service that returns one integer entry by id. It rejects a null id locally and otherwise
	// delegates with BaseTypes.INTEGER, so the remote Get service chosen matches the
	// IntegerValueStream data shape declared on the result.
	@BrilabexServiceDefinition(
			name = "GetIntegerStreamEntry",
			description = "Retrieve a specific integer stream entry given a stream entry ID",
			category = "StreamEntries",
			isPrivate = true
	)
	@BrilabexServiceResult(
			name = "result",
			description = "Stream entry",
			baseType = "INFOTABLE",
			aspects = { "dataShape:IntegerValueStream" }
	)
	public InfoTable GetIntegerStreamEntry(
			@BrilabexServiceParameter(
					name = "id",
					description = "Stream entry ID",
					baseType = "STRING"
			)
			String id
	) throws Exception {
		// A missing id is rejected here with a bad-request InvalidRequestException, so no remote
		// lookup or call is attempted. An empty string is not caught by this check and is passed
		// on.
		if(id == null) {
			throw new InvalidRequestException("No Stream Entry ID Was Provided", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}

		// Passing BaseTypes.INTEGER fixes the "Get…StreamEntry" name that getStreamEntry builds.
		return getStreamEntry(id, BaseTypes.INTEGER);
	}

	// Typed query service for integer streams. Each argument is passed through unchanged, and the
	// defaults for maxItems and oldestFirst are applied inside queryStreamEntries instead of here.
	@BrilabexServiceDefinition(
			name = "QueryIntegerStreamEntries",
			description = "Query stream entries (without data), along with filter and sort criteria",
			category = "Queries",
			isPrivate = true
	)
	@BrilabexServiceResult(
			name = "result",
			description = "Table entries",
			baseType = "INFOTABLE",
			aspects = { "dataShape:IntegerValueStream" }
	)
	public InfoTable QueryIntegerStreamEntries(
			@BrilabexServiceParameter(
					name = "maxItems",
					description = "Maximum number of items to return",
					baseType = "NUMBER",
					aspects = { "defaultValue:500" }
			)
			Double maxItems,
			@BrilabexServiceParameter(
					name = "source",
					description = "Source of this entry",
					baseType = "STRING"
			)
			String source, 
			@BrilabexServiceParameter(
					name = "name",
					description = "Name of this entry",
					baseType = "STRING"
			)
			String name,
			@BrilabexServiceParameter(
					name = "startDate",
					description = "Start time",
					baseType = "DATETIME"
			)
			DateTime startDate,
			@BrilabexServiceParameter(
					name = "endDate",
					description = "End time",
					baseType = "DATETIME"
			)
			DateTime endDate,
			@BrilabexServiceParameter(
					name = "oldestFirst",
					description = "Search/sort from oldest to newest",
					baseType = "BOOLEAN"
			)
			Boolean oldestFirst,
			@BrilabexServiceParameter(
					name = "query",
					description = "Query definition",
					baseType = "QUERY"
			)
			JSONObject query
	) throws Exception { 
		// BaseTypes.INTEGER makes queryStreamEntries look up the integer variant of the Query
		// service on the remote thing.
		return queryStreamEntries(maxItems, source, name, startDate, endDate, oldestFirst, query, BaseTypes.INTEGER);
	}
	


	// Service that returns one entry of a long-valued stream. It checks the id the same way as the
	// integer Get service and differs only in the base type it passes on.
	@BrilabexServiceDefinition(
			name = "GetLongStreamEntry",
			description = "Retrieve a specific integer stream entry given a stream entry ID",
			category = "StreamEntries",
			isPrivate = true
	)
	@BrilabexServiceResult(
			name = "result",
			description = "Stream entry",
			baseType = "INFOTABLE",
			aspects = { "dataShape:LongValueStream" }
	)
	public InfoTable GetLongStreamEntry(
			@BrilabexServiceParameter(
					name = "id",
					description = "Stream entry ID",
					baseType = "STRING"
			)
			String id
	) throws Exception {
		// Rejects a null id before any remote work, reporting a bad request.
		if(id == null) 
		{
			throw new InvalidRequestException("No Stream Entry ID Was Provided", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}
		// BaseTypes.LONG selects the long variant of the Get service, whose result is declared
		// with the LongValueStream data shape.
		return getStreamEntry(id, BaseTypes.LONG);
	}

	// Query service for long streams. It forwards its filters with BaseTypes.LONG so that the
	// remote query and its result shape match long-valued entries.
	@BrilabexServiceDefinition(
			name = "QueryLongStreamEntries",
			description = "Query stream entries (without data), along with filter and sort criteria",
			category = "Queries",
			isPrivate = true
	)
	@BrilabexServiceResult(
			name = "result",
			description = "Table entries",
			baseType = "INFOTABLE",
			aspects = { "dataShape:LongValueStream" }
	)
	public InfoTable QueryLongStreamEntries(
			@BrilabexServiceParameter(
					name = "maxItems",
					description = "Maximum number of items to return",
					baseType = "NUMBER",
					aspects = { "defaultValue:500" }
			)
			Double maxItems,
			@BrilabexServiceParameter(
					name = "source",
					description = "Source of this entry",
					baseType = "STRING"
			)
			String source, 
			@BrilabexServiceParameter(
					name = "name",
					description = "Name of this entry",
					baseType = "STRING"
			)
			String name,
			@BrilabexServiceParameter(
					name = "startDate",
					description = "Start time",
					baseType = "DATETIME"
			)
			DateTime startDate,
			@BrilabexServiceParameter(
					name = "endDate",
					description = "End time",
					baseType = "DATETIME"
			)
			DateTime endDate,
			@BrilabexServiceParameter(
					name = "oldestFirst",
					description = "Search/sort from oldest to newest",
					baseType = "BOOLEAN"
			)
			Boolean oldestFirst,
			@BrilabexServiceParameter(
					name = "query",
					description = "Query definition",
					baseType = "QUERY"
			)
			JSONObject query
	) throws Exception {
		// Defaults for a null maxItems or oldestFirst are filled in by queryStreamEntries, so
		// nulls pass through here as they are.
		return queryStreamEntries(maxItems, source, name, startDate, endDate, oldestFirst, query, BaseTypes.LONG);
	}

	// Service that adds a numeric entry. The Double value is wrapped in a NumberPrimitive, which
	// is the primitive type writeEntry uses to pick the number Add service.
	@BrilabexServiceDefinition(
			name = "AddNumberStreamEntry",
			description = "Add a new stream entry",
			category = "StreamEntries",
			isPrivate = true
	)
	public void AddNumberStreamEntry(
			@BrilabexServiceParameter(
					name = "timestamp",
					description = "Event time (optional)",
					baseType = "DATETIME"
			)
			DateTime timestamp,
			@BrilabexServiceParameter(
					name = "source",
					description = "Source of the data",
					baseType = "STRING"
			)
			String source,
			@BrilabexServiceParameter(
					name = "name",
					description = "Name of the value",
					baseType = "STRING"
			)
			String name,
			@BrilabexServiceParameter(
					name = "value",
					description = "Data value",
					baseType = "NUMBER"
			)
			Double value
	) throws Exception {
		// A null Double is wrapped as it is; this method does not check it before building the
		// entry.
		addStreamEntry(timestamp, source, name, (IPrimitiveType) new NumberPrimitive(value));
	}

	// Service that returns one entry of a number stream by id. It uses the same local null check
	// as the other Get services, then delegates with BaseTypes.NUMBER.
	@BrilabexServiceDefinition(
			name = "GetNumberStreamEntry",
			description = "Retrieve a specific integer stream entry given a stream entry ID",
			category = "StreamEntries",
			isPrivate = true
	)
	@BrilabexServiceResult(
			name = "result",
			description = "Stream entry",
			baseType = "INFOTABLE",
			aspects = { "dataShape:NumberValueStream" }
	)
	public InfoTable GetNumberStreamEntry(
			@BrilabexServiceParameter(
					name = "id",
					description = "Stream entry ID",
					baseType = "STRING"
			)
			String id
	) throws Exception {
		// Without an id there is nothing to fetch, so the request fails early with a bad-request
		// status.
		if(id == null) 
		{
			throw new InvalidRequestException("No Stream Entry ID Was Provided", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);

		}
		// The NUMBER constant makes getStreamEntry build the number Get service name, whose result
		// shape is NumberValueStream.
		return getStreamEntry(id, BaseTypes.NUMBER);
	}

	// Query service for number streams. It passes its seven arguments in the same order that
	// queryStreamEntries expects, followed by BaseTypes.NUMBER.
	@BrilabexServiceDefinition(
			name = "QueryNumberStreamEntries",
			description = "Query stream entries (without data), along with filter and sort criteria",
			category = "Queries",
			isPrivate = true
	)
	@BrilabexServiceResult(
			name = "result",
			description = "Table entries",
			baseType = "INFOTABLE",
			aspects = { "dataShape:NumberValueStream" }
	)
	public InfoTable QueryNumberStreamEntries(
			@BrilabexServiceParameter(
					name = "maxItems",
					description = "Maximum number of items to return",
					baseType = "NUMBER",
					aspects = { "defaultValue:500" }
			)
			Double maxItems,
			@BrilabexServiceParameter(
					name = "source",
					description = "Source of this entry",
					baseType = "STRING"
			)
			String source, 
			@BrilabexServiceParameter(
					name = "name",
					description = "Name of this entry",
					baseType = "STRING"
			)
			String name,
			@BrilabexServiceParameter(
					name = "startDate",
					description = "Start time",
					baseType = "DATETIME"
			)
			DateTime startDate,
			@BrilabexServiceParameter(
					name = "endDate",
					description = "End time",
					baseType = "DATETIME"
			)
			DateTime endDate,
			@BrilabexServiceParameter(
					name = "oldestFirst",
					description = "Search/sort from oldest to newest",
					baseType = "BOOLEAN"
			)
			Boolean oldestFirst,
			@BrilabexServiceParameter(
					name = "query",
					description = "Query definition",
					baseType = "QUERY"
			)
			JSONObject query
	) throws Exception {
		// The remote InfoTable is returned unchanged to the service caller.
		return queryStreamEntries(maxItems, source, name, startDate, endDate, oldestFirst, query, BaseTypes.NUMBER);
	}

	// Service that adds a boolean entry. It wraps the value in a BooleanPrimitive, whose base type
	// makes writeEntry select the boolean Add service.
	@BrilabexServiceDefinition(
			name = "AddBooleanStreamEntry",
			description = "Add a new stream entry",
			category = "StreamEntries",
			isPrivate = true
	)
	public void AddBooleanStreamEntry(
			@BrilabexServiceParameter(
					name = "timestamp",
					description = "Event time (optional)",
					baseType = "DATETIME"
			)
			DateTime timestamp,
			@BrilabexServiceParameter(
					name = "source",
					description = "Source of the data",
					baseType = "STRING"
			)
			String source,
			@BrilabexServiceParameter(
					name = "name",
					description = "Name of the value",
					baseType = "STRING"
			)
			String name,
			@BrilabexServiceParameter(
					name = "value",
					description = "Data value",
					baseType = "BOOLEAN"
			)
			Boolean value
	) throws Exception {
		// A null Boolean is handed to the BooleanPrimitive constructor unchecked. What happens
		// next depends on that constructor.
		addStreamEntry(timestamp, source, name, (IPrimitiveType) new BooleanPrimitive(value));
	}
	
	// Service that returns one entry of a boolean stream by id. Its result uses the
	// BooleanValueStream data shape.
	@BrilabexServiceDefinition(
			name = "GetBooleanStreamEntry",
			description = "Retrieve a specific integer stream entry given a stream entry ID",
			category = "StreamEntries",
			isPrivate = true
	)
	@BrilabexServiceResult(
			name = "result",
			description = "Stream entry",
			baseType = "INFOTABLE",
			aspects = { "dataShape:BooleanValueStream" }
	)
	public InfoTable GetBooleanStreamEntry(
			@BrilabexServiceParameter(
					name = "id",
					description = "Stream entry ID",
					baseType = "STRING"
			)
			String id
	) throws Exception {
		// The null check comes first so that a missing id never reaches getStreamEntry or the
		// remote thing.
		if(id == null) 
		{
			throw new InvalidRequestException("No Stream Entry ID Was Provided", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}
		// BaseTypes.BOOLEAN decides which Get service getStreamEntry looks up.
		return getStreamEntry(id, BaseTypes.BOOLEAN);
	}
	
	// Query service for boolean streams. Its filters go straight to queryStreamEntries, which
	// sends only the ones that are non-null.
	@BrilabexServiceDefinition(
			name = "QueryBooleanStreamEntries",
			description = "Query stream entries (without data), along with filter and sort criteria",
			category = "Queries",
			isPrivate = true
	)
	@BrilabexServiceResult(
			name = "result",
			description = "Table entries",
			baseType = "INFOTABLE",
			aspects = { "dataShape:BooleanValueStream" }
	)
	public InfoTable QueryBooleanStreamEntries(
			@BrilabexServiceParameter(
					name = "maxItems",
					description = "Maximum number of items to return",
					baseType = "NUMBER",
					aspects = { "defaultValue:500" }
			)
			Double maxItems,
			@BrilabexServiceParameter(
					name = "source",
					description = "Source of this entry",
					baseType = "STRING"
			)
			String source, 
			@BrilabexServiceParameter(
					name = "name",
					description = "Name of this entry",
					baseType = "STRING"
			)
			String name,
			@BrilabexServiceParameter(
					name = "startDate",
					description = "Start time",
					baseType = "DATETIME"
			)
			DateTime startDate,
			@BrilabexServiceParameter(
					name = "endDate",
					description = "End time",
					baseType = "DATETIME"
			)
			DateTime endDate,
			@BrilabexServiceParameter(
					name = "oldestFirst",
					description = "Search/sort from oldest to newest",
					baseType = "BOOLEAN"
			)
			Boolean oldestFirst,
			@BrilabexServiceParameter(
					name = "query",
					description = "Query definition",
					baseType = "QUERY"
			)
			JSONObject query
	) throws Exception {
		// BaseTypes.BOOLEAN picks the boolean Query service, so the returned rows follow the
		// BooleanValueStream shape.
		return queryStreamEntries(maxItems, source, name, startDate, endDate, oldestFirst, query, BaseTypes.BOOLEAN);
	}

	// Service that adds a location entry. The Location struct is wrapped in a LocationPrimitive
	// before it joins the shared add path.
	@BrilabexServiceDefinition(
			name = "AddLocationStreamEntry",
			description = "Add a new stream entry",
			category = "StreamEntries",
			isPrivate = true
	)
	public void AddLocationStreamEntry(
			@BrilabexServiceParameter(
					name = "timestamp",
					description = "Event time (optional)",
					baseType = "DATETIME"
			)
			DateTime timestamp,
			@BrilabexServiceParameter(
					name = "source",
					description = "Source of the data",
					baseType = "STRING"
			)
			String source,
			@BrilabexServiceParameter(
					name = "name",
					description = "Name of the value",
					baseType = "STRING"
			)
			String name,
			@BrilabexServiceParameter(
					name = "value",
					description = "Data value",
					baseType = "LOCATION"
			)
			Location value
	) throws Exception {
		// The LocationPrimitive's base type is what later turns into the location Add service name
		// in writeEntry.
		addStreamEntry(timestamp, source, name, (IPrimitiveType) new LocationPrimitive(value));
	}
	
	// Service that returns one entry of a location stream by id. It validates the id locally and
	// then delegates with BaseTypes.LOCATION.
	@BrilabexServiceDefinition(
			name = "GetLocationStreamEntry",
			description = "Retrieve a specific integer stream entry given a stream entry ID",
			category = "StreamEntries",
			isPrivate = true
	)
	@BrilabexServiceResult(
			name = "result",
			description = "Stream entry",
			baseType = "INFOTABLE",
			aspects = { "dataShape:LocationValueStream" }
	)
	public InfoTable GetLocationStreamEntry(
			@BrilabexServiceParameter(
					name = "id",
					description = "Stream entry ID",
					baseType = "STRING"
			)
			String id
	) throws Exception {
		// A null id ends the call with a bad-request error before any service lookup.
		if(id == null) 
		{
			throw new InvalidRequestException("No Stream Entry ID Was Provided", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}
		
		// The location Get service is chosen from BaseTypes.LOCATION, matching the
		// LocationValueStream result shape.
		return getStreamEntry(id, BaseTypes.LOCATION);
	}
	
	// Query service for location streams. Note that name here filters entries by their stored
	// name; it is unrelated to the service name.
	@BrilabexServiceDefinition(
			name = "QueryLocationStreamEntries",
			description = "Query stream entries (without data), along with filter and sort criteria",
			category = "Queries",
			isPrivate = true
	)
	@BrilabexServiceResult(
			name = "result",
			description = "Table entries",
			baseType = "INFOTABLE",
			aspects = { "dataShape:LocationValueStream" }
	)
	public InfoTable QueryLocationStreamEntries(
			@BrilabexServiceParameter(
					name = "maxItems",
					description = "Maximum number of items to return",
					baseType = "NUMBER",
					aspects = { "defaultValue:500" }
			)
			Double maxItems,
			@BrilabexServiceParameter(
					name = "source",
					description = "Source of this entry",
					baseType = "STRING"
			)
			String source, 
			@BrilabexServiceParameter(
					name = "name",
					description = "Name of this entry",
					baseType = "STRING"
			)
			String name,
			@BrilabexServiceParameter(
					name = "startDate",
					description = "Start time",
					baseType = "DATETIME"
			)
			DateTime startDate,
			@BrilabexServiceParameter(
					name = "endDate",
					description = "End time",
					baseType = "DATETIME"
			)
			DateTime endDate,
			@BrilabexServiceParameter(
					name = "oldestFirst",
					description = "Search/sort from oldest to newest",
					baseType = "BOOLEAN"
			)
			Boolean oldestFirst,
			@BrilabexServiceParameter(
					name = "query",
					description = "Query definition",
					baseType = "QUERY"
			)
			JSONObject query
	) throws Exception {
		// Forwards with BaseTypes.LOCATION, and queryStreamEntries turns that into the location
		// Query service name.
		return queryStreamEntries(maxItems, source, name, startDate, endDate, oldestFirst, query, BaseTypes.LOCATION);
	}

	// Service that adds a string entry. The string value is wrapped in a StringPrimitive, the same
	// wrapper writeEntry uses for the source and name parameters.
	@BrilabexServiceDefinition(
			name = "AddStringStreamEntry",
			description = "Add a new stream entry",
			category = "StreamEntries",
			isPrivate = true
	)
	public void AddStringStreamEntry(
			@BrilabexServiceParameter(
					name = "timestamp",
					description = "Event time (optional)",
					baseType = "DATETIME"
			)
			DateTime timestamp,
			@BrilabexServiceParameter(
					name = "source",
					description = "Source of the data",
					baseType = "STRING"
			)
			String source,
			@BrilabexServiceParameter(
					name = "name",
					description = "Name of the value",
					baseType = "STRING"
			)
			String name,
			@BrilabexServiceParameter(
					name = "value",
					description = "Data value",
					baseType = "STRING"
			)
			String value
	) throws Exception {
		// Only the value decides the Add service: a StringPrimitive here selects the string
		// variant in writeEntry.
		addStreamEntry(timestamp, source, name, (IPrimitiveType) new StringPrimitive(value));
	}
	
	// Service that returns one entry of a string stream by id, with the result in the
	// StringValueStream data shape.
	@BrilabexServiceDefinition(
			name = "GetStringStreamEntry",
			description = "Retrieve a specific integer stream entry given a stream entry ID",
			category = "StreamEntries",
			isPrivate = true
	)
	@BrilabexServiceResult(
			name = "result",
			description = "Stream entry",
			baseType = "INFOTABLE",
			aspects = { "dataShape:StringValueStream" }
	)
	public InfoTable GetStringStreamEntry(
			@BrilabexServiceParameter(
					name = "id",
					description = "Stream entry ID",
					baseType = "STRING"
			)
			String id
	) throws Exception {
		// Stops a null id with InvalidRequestException and a bad-request status code.
		if(id == null) 
		{
			throw new InvalidRequestException("No Stream Entry ID Was Provided", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}
		
		// BaseTypes.STRING gives the string variant of the Get service name.
		return getStreamEntry(id, BaseTypes.STRING);
	}
	
	// Query service for string streams. maxItems falls back to 500 and oldestFirst to false inside
	// queryStreamEntries.
	@BrilabexServiceDefinition(
			name = "QueryStringStreamEntries",
			description = "Query stream entries (without data), along with filter and sort criteria",
			category = "Queries",
			isPrivate = true
	)
	@BrilabexServiceResult(
			name = "result",
			description = "Table entries",
			baseType = "INFOTABLE",
			aspects = { "dataShape:StringValueStream" }
	)
	public InfoTable QueryStringStreamEntries(
			@BrilabexServiceParameter(
					name = "maxItems",
					description = "Maximum number of items to return",
					baseType = "NUMBER",
					aspects = { "defaultValue:500" }
			)
			Double maxItems,
			@BrilabexServiceParameter(
					name = "source",
					description = "Source of this entry",
					baseType = "STRING"
			)
			String source, 
			@BrilabexServiceParameter(
					name = "name",
					description = "Name of this entry",
					baseType = "STRING"
			)
			String name,
			@BrilabexServiceParameter(
					name = "startDate",
					description = "Start time",
					baseType = "DATETIME"
			)
			DateTime startDate,
			@BrilabexServiceParameter(
					name = "endDate",
					description = "End time",
					baseType = "DATETIME"
			)
			DateTime endDate,
			@BrilabexServiceParameter(
					name = "oldestFirst",
					description = "Search/sort from oldest to newest",
					baseType = "BOOLEAN"
			)
			Boolean oldestFirst,
			@BrilabexServiceParameter(
					name = "query",
					description = "Query definition",
					baseType = "QUERY"
			)
			JSONObject query
	) throws Exception {
		// The base type argument is the only thing that sets this service apart from the other
		// typed query services.
		return queryStreamEntries(maxItems, source, name, startDate, endDate, oldestFirst, query, BaseTypes.STRING);
	}
	

	// Service that adds an entry whose value is a whole InfoTable. The table is wrapped in an
	// InfoTablePrimitive so that it can go through the same add path as scalar values.
	@BrilabexServiceDefinition(
			name = "AddInfoTableStreamEntry",
			description = "Add a new stream entry",
			category = "StreamEntries",
			isPrivate = true
	)
	public void AddInfoTableStreamEntry(
			@BrilabexServiceParameter(
					name = "timestamp",
					description = "Event time (optional)",
					baseType = "DATETIME"
			)
			DateTime timestamp,
			@BrilabexServiceParameter(
					name = "source",
					description = "Source of the data",
					baseType = "STRING"
			)
			String source,
			@BrilabexServiceParameter(
					name = "name",
					description = "Name of the value",
					baseType = "STRING"
			)
			String name,
			@BrilabexServiceParameter(
					name = "value",
					description = "Data value",
					baseType = "INFOTABLE"
			)
			InfoTable value
	) throws Exception {
		// The InfoTablePrimitive's base type makes writeEntry pick the info table Add service. The
		// table is passed in the value parameter as the primitive itself.
		addStreamEntry(timestamp, source, name, (IPrimitiveType) new InfoTablePrimitive(value));
	}


	// Service that adds a two-component vector entry. The Vec2 struct is wrapped in a
	// Vec2Primitive.
	@BrilabexServiceDefinition(
			name = "AddVec2StreamEntry",
			description = "Add a new stream entry",
			category = "StreamEntries",
			isPrivate = true
	)
	public void AddVec2StreamEntry(
			@BrilabexServiceParameter(
					name = "timestamp",
					description = "Event time (optional)",
					baseType = "DATETIME"
			)
			DateTime timestamp,
			@BrilabexServiceParameter(
					name = "source",
					description = "Source of the data",
					baseType = "STRING"
			)
			String source,
			@BrilabexServiceParameter(
					name = "name",
					description = "Name of the value",
					baseType = "STRING"
			)
			String name,
			@BrilabexServiceParameter(
					name = "value",
					description = "Data value",
					baseType = "VEC2"
			)
			Vec2 value
	) throws Exception {
		// writeEntry takes the Add service name from the Vec2Primitive's base type, so this call
		// ends at the Vec2 Add service.
		addStreamEntry(timestamp, source, name, (IPrimitiveType) new Vec2Primitive(value));
	}
	
	// Service that returns one Vec2 entry by id, with the result in the Vec2ValueStream data
	// shape.
	@BrilabexServiceDefinition(
			name = "GetVec2StreamEntry",
			description = "Retrieve a specific Vec2 stream entry given a stream entry ID",
			category = "StreamEntries",
			isPrivate = true
	)
	@BrilabexServiceResult(
			name = "result",
			description = "Stream entry",
			baseType = "INFOTABLE",
			aspects = { "dataShape:Vec2ValueStream" }
	)
	public InfoTable GetVec2StreamEntry(
			@BrilabexServiceParameter(
					name = "id",
					description = "Stream entry ID",
					baseType = "STRING"
			)
			String id
	) throws Exception {
		// A null id is refused locally with a bad-request status.
		if(id == null) 
		{
			throw new InvalidRequestException("No Stream Entry ID Was Provided", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}
		// BaseTypes.VEC2 selects the Vec2 Get service.
		return getStreamEntry(id, BaseTypes.VEC2);
	}
	
	// Query service for Vec2 streams. The filters are forwarded unchanged, and queryStreamEntries
	// leaves out any that are null.
	@BrilabexServiceDefinition(
			name = "QueryVec2StreamEntries",
			description = "Query stream entries (without data), along with filter and sort criteria",
			category = "Queries",
			isPrivate = true
	)
	@BrilabexServiceResult(
			name = "result",
			description = "Table entries",
			baseType = "INFOTABLE",
			aspects = { "dataShape:Vec2ValueStream" }
	)
	public InfoTable QueryVec2StreamEntries(
			@BrilabexServiceParameter(
					name = "maxItems",
					description = "Maximum number of items to return",
					baseType = "NUMBER",
					aspects = { "defaultValue:500" }
			)
			Double maxItems,
			@BrilabexServiceParameter(
					name = "source",
					description = "Source of this entry",
					baseType = "STRING"
			)
			String source, 
			@BrilabexServiceParameter(
					name = "name",
					description = "Name of this entry",
					baseType = "STRING"
			)
			String name,
			@BrilabexServiceParameter(
					name = "startDate",
					description = "Start time",
					baseType = "DATETIME"
			)
			DateTime startDate,
			@BrilabexServiceParameter(
					name = "endDate",
					description = "End time",
					baseType = "DATETIME"
			)
			DateTime endDate,
			@BrilabexServiceParameter(
					name = "oldestFirst",
					description = "Search/sort from oldest to newest",
					baseType = "BOOLEAN"
			)
			Boolean oldestFirst,
			@BrilabexServiceParameter(
					name = "query",
					description = "Query definition",
					baseType = "QUERY"
			)
			JSONObject query
	) throws Exception {
		// BaseTypes.VEC2 is turned into the Vec2 Query service name before the remote call.
		return queryStreamEntries(maxItems, source, name, startDate, endDate, oldestFirst, query, BaseTypes.VEC2);
	}
	

	// Service that adds a three-component vector entry, wrapping the Vec3 struct in a
	// Vec3Primitive.
	@BrilabexServiceDefinition(
			name = "AddVec3StreamEntry",
			description = "Add a new stream entry",
			category = "StreamEntries",
			isPrivate = true
	)
	public void AddVec3StreamEntry(
			@BrilabexServiceParameter(
					name = "timestamp",
					description = "Event time (optional)",
					baseType = "DATETIME"
			)
			DateTime timestamp,
			@BrilabexServiceParameter(
					name = "source",
					description = "Source of the data",
					baseType = "STRING"
			)
			String source,
			@BrilabexServiceParameter(
					name = "name",
					description = "Name of the value",
					baseType = "STRING"
			)
			String name,
			@BrilabexServiceParameter(
					name = "value",
					description = "Data value",
					baseType = "VEC3"
			)
			Vec3 value
	) throws Exception {
		// The Vec3Primitive's base type routes the write to the Vec3 Add service.
		addStreamEntry(timestamp, source, name, (IPrimitiveType) new Vec3Primitive(value));
	}
	
	// Service that returns one Vec3 entry by id. Its result is declared with the Vec3ValueStream
	// data shape.
	@BrilabexServiceDefinition(
			name = "GetVec3StreamEntry",
			description = "Retrieve a specific Vec3 stream entry given a stream entry ID",
			category = "StreamEntries",
			isPrivate = true
	)
	@BrilabexServiceResult(
			name = "result",
			description = "Stream entry",
			baseType = "INFOTABLE",
			aspects = { "dataShape:Vec3ValueStream" }
	)
	public InfoTable GetVec3StreamEntry(
			@BrilabexServiceParameter(
					name = "id",
					description = "Stream entry ID",
					baseType = "STRING"
			)
			String id
	) throws Exception {
		// Guards against a null id before delegating, so the remote thing never receives a missing
		// id.
		if(id == null) 
		{
			throw new InvalidRequestException("No Stream Entry ID Was Provided", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}
		// BaseTypes.VEC3 makes getStreamEntry look up the Vec3 Get service.
		return getStreamEntry(id, BaseTypes.VEC3);
	}
	
	// Query service for Vec3 streams, forwarding every filter together with BaseTypes.VEC3.
	@BrilabexServiceDefinition(
			name = "QueryVec3StreamEntries",
			description = "Query stream entries (without data), along with filter and sort criteria",
			category = "Queries",
			isPrivate = true
	)
	@BrilabexServiceResult(
			name = "result",
			description = "Table entries",
			baseType = "INFOTABLE",
			aspects = { "dataShape:Vec3ValueStream" }
	)
	public InfoTable QueryVec3StreamEntries(
			@BrilabexServiceParameter(
					name = "maxItems",
					description = "Maximum number of items to return",
					baseType = "NUMBER",
					aspects = { "defaultValue:500" }
			)
			Double maxItems,
			@BrilabexServiceParameter(
					name = "source",
					description = "Source of this entry",
					baseType = "STRING"
			)
			String source, 
			@BrilabexServiceParameter(
					name = "name",
					description = "Name of this entry",
					baseType = "STRING"
			)
			String name,
			@BrilabexServiceParameter(
					name = "startDate",
					description = "Start time",
					baseType = "DATETIME"
			)
			DateTime startDate,
			@BrilabexServiceParameter(
					name = "endDate",
					description = "End time",
					baseType = "DATETIME"
			)
			DateTime endDate,
			@BrilabexServiceParameter(
					name = "oldestFirst",
					description = "Search/sort from oldest to newest",
					baseType = "BOOLEAN"
			)
			Boolean oldestFirst,
			@BrilabexServiceParameter(
					name = "query",
					description = "Query definition",
					baseType = "QUERY"
			)
			JSONObject query
	) throws Exception {
		// The remote service's InfoTable is returned directly; no rows are reshaped here.
		return queryStreamEntries(maxItems, source, name, startDate, endDate, oldestFirst, query, BaseTypes.VEC3);
	}
	

	// Service that adds a four-component vector entry, wrapping the Vec4 struct in a
	// Vec4Primitive.
	@BrilabexServiceDefinition(
			name = "AddVec4StreamEntry",
			description = "Add a new stream entry",
			category = "StreamEntries",
			isPrivate = true
	)
	public void AddVec4StreamEntry(
			@BrilabexServiceParameter(
					name = "timestamp",
					description = "Event time (optional)",
					baseType = "DATETIME"
			)
			DateTime timestamp,
			@BrilabexServiceParameter(
					name = "source",
					description = "Source of the data",
					baseType = "STRING"
			)
			String source,
			@BrilabexServiceParameter(
					name = "name",
					description = "Name of the value",
					baseType = "STRING"
			)
			String name,
			@BrilabexServiceParameter(
					name = "value",
					description = "Data value",
					baseType = "VEC4"
			)
			Vec4 value
	) throws Exception {
		// The Vec4Primitive's base type decides that writeEntry calls the Vec4 Add service.
		addStreamEntry(timestamp, source, name, (IPrimitiveType) new Vec4Primitive(value));
	}
	
	// Service that returns one Vec4 entry by id, with the result in the Vec4ValueStream data
	// shape.
	@BrilabexServiceDefinition(
			name = "GetVec4StreamEntry",
			description = "Retrieve a specific Vec4 stream entry given a stream entry ID",
			category = "StreamEntries",
			isPrivate = true
	)
	@BrilabexServiceResult(
			name = "result",
			description = "Stream entry",
			baseType = "INFOTABLE",
			aspects = { "dataShape:Vec4ValueStream" }
	)
	public InfoTable GetVec4StreamEntry(
			@BrilabexServiceParameter(
					name = "id",
					description = "Stream entry ID",
					baseType = "STRING"
			)
			String id
	) throws Exception {
		// A null id gets a bad-request error here instead of a remote failure.
		if(id == null) 
		{
			throw new InvalidRequestException("No Stream Entry ID Was Provided", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}
		// BaseTypes.VEC4 chooses the Vec4 Get service.
		return getStreamEntry(id, BaseTypes.VEC4);
	}
	
	// Query service for Vec4 streams. It forwards the same seven filter arguments as the other
	// typed queries.
	@BrilabexServiceDefinition(
			name = "QueryVec4StreamEntries",
			description = "Query stream entries (without data), along with filter and sort criteria",
			category = "Queries",
			isPrivate = true
	)
	@BrilabexServiceResult(
			name = "result",
			description = "Table entries",
			baseType = "INFOTABLE",
			aspects = { "dataShape:Vec4ValueStream" }
	)
	public InfoTable QueryVec4StreamEntries(
			@BrilabexServiceParameter(
					name = "maxItems",
					description = "Maximum number of items to return",
					baseType = "NUMBER",
					aspects = { "defaultValue:500" }
			)
			Double maxItems,
			@BrilabexServiceParameter(
					name = "source",
					description = "Source of this entry",
					baseType = "STRING"
			)
			String source, 
			@BrilabexServiceParameter(
					name = "name",
					description = "Name of this entry",
					baseType = "STRING"
			)
			String name,
			@BrilabexServiceParameter(
					name = "startDate",
					description = "Start time",
					baseType = "DATETIME"
			)
			DateTime startDate,
			@BrilabexServiceParameter(
					name = "endDate",
					description = "End time",
					baseType = "DATETIME"
			)
			DateTime endDate,
			@BrilabexServiceParameter(
					name = "oldestFirst",
					description = "Search/sort from oldest to newest",
					baseType = "BOOLEAN"
			)
			Boolean oldestFirst,
			@BrilabexServiceParameter(
					name = "query",
					description = "Query definition",
					baseType = "QUERY"
			)
			JSONObject query
	) throws Exception {
		// Passing BaseTypes.VEC4 fixes the Query service name built in queryStreamEntries.
		return queryStreamEntries(maxItems, source, name, startDate, endDate, oldestFirst, query, BaseTypes.VEC4);
	}
	

	// Service that adds an entry whose value is a ThingCode, wrapping it in a ThingCodePrimitive.
	@BrilabexServiceDefinition(
			name = "AddThingCodeStreamEntry",
			description = "Add a new stream entry",
			category = "StreamEntries",
			isPrivate = true
	)
	public void AddThingCodeStreamEntry(
			@BrilabexServiceParameter(
					name = "timestamp",
					description = "Event time (optional)",
					baseType = "DATETIME"
			)
			DateTime timestamp,
			@BrilabexServiceParameter(
					name = "source",
					description = "Source of the data",
					baseType = "STRING"
			)
			String source,
			@BrilabexServiceParameter(
					name = "name",
					description = "Name of the value",
					baseType = "STRING"
			)
			String name,
			@BrilabexServiceParameter(
					name = "value",
					description = "Data value",
					baseType = "THINGCODE"
			)
			ThingCode value
	) throws Exception {
		// The ThingCodePrimitive's base type makes writeEntry pick the ThingCode Add service.
		addStreamEntry(timestamp, source, name, (IPrimitiveType) new ThingCodePrimitive(value));
	}
	
	// Service that returns one ThingCode entry by id, with the result in the ThingCodeValueStream
	// data shape.
	@BrilabexServiceDefinition(
			name = "GetThingCodeStreamEntry",
			description = "Retrieve a specific ThingCode stream entry given a stream entry ID",
			category = "StreamEntries",
			isPrivate = true
	)
	@BrilabexServiceResult(
			name = "result",
			description = "Stream entry",
			baseType = "INFOTABLE",
			aspects = { "dataShape:ThingCodeValueStream" }
	)
	public InfoTable GetThingCodeStreamEntry(
			@BrilabexServiceParameter(
					name = "id",
					description = "Stream entry ID",
					baseType = "STRING"
			)
			String id
	) throws Exception {
		// A null id fails here with InvalidRequestException.
		if(id == null) 
		{
			throw new InvalidRequestException("No Stream Entry ID Was Provided", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}
		// BaseTypes.THINGCODE selects the ThingCode Get service.
		return getStreamEntry(id, BaseTypes.THINGCODE);
	}
	
	// Query service for ThingCode streams. Its defaults and optional filters are handled in
	// queryStreamEntries.
	@BrilabexServiceDefinition(
			name = "QueryThingCodeStreamEntries",
			description = "Query stream entries (without data), along with filter and sort criteria",
			category = "Queries",
			isPrivate = true
	)
	@BrilabexServiceResult(
			name = "result",
			description = "Table entries",
			baseType = "INFOTABLE",
			aspects = { "dataShape:ThingCodeValueStream" }
	)
	public InfoTable QueryThingCodeStreamEntries(
			@BrilabexServiceParameter(
					name = "maxItems",
					description = "Maximum number of items to return",
					baseType = "NUMBER",
					aspects = { "defaultValue:500" }
			)
			Double maxItems,
			@BrilabexServiceParameter(
					name = "source",
					description = "Source of this entry",
					baseType = "STRING"
			)
			String source, 
			@BrilabexServiceParameter(
					name = "name",
					description = "Name of this entry",
					baseType = "STRING"
			)
			String name,
			@BrilabexServiceParameter(
					name = "startDate",
					description = "Start time",
					baseType = "DATETIME"
			)
			DateTime startDate,
			@BrilabexServiceParameter(
					name = "endDate",
					description = "End time",
					baseType = "DATETIME"
			)
			DateTime endDate,
			@BrilabexServiceParameter(
					name = "oldestFirst",
					description = "Search/sort from oldest to newest",
					baseType = "BOOLEAN"
			)
			Boolean oldestFirst,
			@BrilabexServiceParameter(
					name = "query",
					description = "Query definition",
					baseType = "QUERY"
			)
			JSONObject query
	) throws Exception {
		// BaseTypes.THINGCODE gives the ThingCode Query service name.
		return queryStreamEntries(maxItems, source, name, startDate, endDate, oldestFirst, query, BaseTypes.THINGCODE);
	}

	// Service that returns one entry of an info table stream by id. Its result uses the
	// InfoTableValueStream data shape.
	@BrilabexServiceDefinition(
			name = "GetInfoTableStreamEntry",
			description = "Retrieve a specific integer stream entry given a stream entry ID",
			category = "StreamEntries",
			isPrivate = true
	)
	@BrilabexServiceResult(
			name = "result",
			description = "Stream entry",
			baseType = "INFOTABLE",
			aspects = { "dataShape:InfoTableValueStream" }
	)
	public InfoTable GetInfoTableStreamEntry(
			@BrilabexServiceParameter(
					name = "id",
					description = "Stream entry ID",
					baseType = "STRING"
			)
			String id
	) throws Exception {
		// A missing id is rejected locally before any service lookup.
		if(id == null) 
		{
			throw new InvalidRequestException("No Stream Entry ID Was Provided", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}
		// BaseTypes.INFOTABLE selects the info table Get service. The entry comes back wrapped in
		// the returned InfoTable.
		return getStreamEntry(id, BaseTypes.INFOTABLE);
	}
	
	// Query service for info table streams, which returns its matching entries as rows of an
	// InfoTable.
	@BrilabexServiceDefinition(
			name = "QueryInfoTableStreamEntries",
			description = "Query stream entries (without data), along with filter and sort criteria",
			category = "Queries",
			isPrivate = true
	)
	@BrilabexServiceResult(
			name = "result",
			description = "Table entries",
			baseType = "INFOTABLE",
			aspects = { "dataShape:InfoTableValueStream" }
	)
	public InfoTable QueryInfoTableStreamEntries(
			@BrilabexServiceParameter(
					name = "maxItems",
					description = "Maximum number of items to return",
					baseType = "NUMBER",
					aspects = { "defaultValue:500" }
			)
			Double maxItems,
			@BrilabexServiceParameter(
					name = "source",
					description = "Source of this entry",
					baseType = "STRING"
			)
			String source, 
			@BrilabexServiceParameter(
					name = "name",
					description = "Name of this entry",
					baseType = "STRING"
			)
			String name,
			@BrilabexServiceParameter(
					name = "startDate",
					description = "Start time",
					baseType = "DATETIME"
			)
			DateTime startDate,
			@BrilabexServiceParameter(
					name = "endDate",
					description = "End time",
					baseType = "DATETIME"
			)
			DateTime endDate,
			@BrilabexServiceParameter(
					name = "oldestFirst",
					description = "Search/sort from oldest to newest",
					baseType = "BOOLEAN"
			)
			Boolean oldestFirst,
			@BrilabexServiceParameter(
					name = "query",
					description = "Query definition",
					baseType = "QUERY"
			)
			JSONObject query
	) throws Exception {
		// Forwards with BaseTypes.INFOTABLE so that queryStreamEntries looks up the info table
		// Query service.
		return queryStreamEntries(maxItems, source, name, startDate, endDate, oldestFirst, query, BaseTypes.INFOTABLE);
	}
	

	// Service that adds an image entry. The raw byte array is wrapped in an ImagePrimitive.
	@BrilabexServiceDefinition(
			name = "AddImageStreamEntry",
			description = "Add a new stream entry",
			category = "StreamEntries",
			isPrivate = true
	)
	public void AddImageStreamEntry(
			@BrilabexServiceParameter(
					name = "timestamp",
					description = "Event time (optional)",
					baseType = "DATETIME"
			)
			DateTime timestamp,
			@BrilabexServiceParameter(
					name = "source",
					description = "Source of the data",
					baseType = "STRING"
			)
			String source,
			@BrilabexServiceParameter(
					name = "name",
					description = "Name of the value",
					baseType = "STRING"
			)
			String name,
			@BrilabexServiceParameter(
					name = "value",
					description = "Data value",
					baseType = "IMAGE"
			)
			byte[] value
	) throws Exception {
		// The ImagePrimitive's base type routes the write to the image Add service. The byte array
		// itself goes in the value parameter.
		addStreamEntry(timestamp, source, name, (IPrimitiveType) new ImagePrimitive(value));
	}
	
	// Service that returns one image entry by id, with the result in the ImageValueStream data
	// shape.
	@BrilabexServiceDefinition(
			name = "GetImageStreamEntry",
			description = "Retrieve a specific integer stream entry given a stream entry ID",
			category = "StreamEntries",
			isPrivate = true
	)
	@BrilabexServiceResult(
			name = "result",
			description = "Stream entry",
			baseType = "INFOTABLE",
			aspects = { "dataShape:ImageValueStream" }
	)
	public InfoTable GetImageStreamEntry(
			@BrilabexServiceParameter(
					name = "id",
					description = "Stream entry ID",
					baseType = "STRING"
			)
			String id
	) throws Exception {
		// A null id is answered with a bad-request error without contacting the remote thing.
		if(id == null) 
		{
			throw new InvalidRequestException("No Stream Entry ID Was Provided", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}
		// BaseTypes.IMAGE selects the image Get service.
		return getStreamEntry(id, BaseTypes.IMAGE);
	}
	
	// Query service for image streams, forwarding its filters with BaseTypes.IMAGE.
	@BrilabexServiceDefinition(
			name = "QueryImageStreamEntries",
			description = "Query stream entries (without data), along with filter and sort criteria",
			category = "Queries",
			isPrivate = true
	)
	@BrilabexServiceResult(
			name = "result",
			description = "Table entries",
			baseType = "INFOTABLE",
			aspects = { "dataShape:ImageValueStream" }
	)
	public InfoTable QueryImageStreamEntries(
			@BrilabexServiceParameter(
					name = "maxItems",
					description = "Maximum number of items to return",
					baseType = "NUMBER",
					aspects = { "defaultValue:500" }
			)
			Double maxItems,
			@BrilabexServiceParameter(
					name = "source",
					description = "Source of this entry",
					baseType = "STRING"
			)
			String source, 
			@BrilabexServiceParameter(
					name = "name",
					description = "Name of this entry",
					baseType = "STRING"
			)
			String name,
			@BrilabexServiceParameter(
					name = "startDate",
					description = "Start time",
					baseType = "DATETIME"
			)
			DateTime startDate,
			@BrilabexServiceParameter(
					name = "endDate",
					description = "End time",
					baseType = "DATETIME"
			)
			DateTime endDate,
			@BrilabexServiceParameter(
					name = "oldestFirst",
					description = "Search/sort from oldest to newest",
					baseType = "BOOLEAN"
			)
			Boolean oldestFirst,
			@BrilabexServiceParameter(
					name = "query",
					description = "Query definition",
					baseType = "QUERY"
			)
			JSONObject query
	) throws Exception {
		// The returned InfoTable comes straight from the remote image Query service.
		return queryStreamEntries(maxItems, source, name, startDate, endDate, oldestFirst, query, BaseTypes.IMAGE);
	}


	// Service that adds an entry whose value is itself a date-time. The value is wrapped in a
	// DatetimePrimitive, the same wrapper writeEntry uses for the separate timestamp parameter.
	@BrilabexServiceDefinition(
			name = "AddDateTimeStreamEntry",
			description = "Add a new stream entry",
			category = "StreamEntries",
			isPrivate = true
	)
	public void AddDateTimeStreamEntry(
			@BrilabexServiceParameter(
					name = "timestamp",
					description = "Event time (optional)",
					baseType = "DATETIME"
			)
			DateTime timestamp,
			@BrilabexServiceParameter(
					name = "source",
					description = "Source of the data",
					baseType = "STRING"
			)
			String source,
			@BrilabexServiceParameter(
					name = "name",
					description = "Name of the value",
					baseType = "STRING"
			)
			String name,
			@BrilabexServiceParameter(
					name = "value",
					description = "Data value",
					baseType = "DATETIME"
			)
			DateTime value
	) throws Exception {
		// The event time and the stored value are separate: timestamp fills the entry's time, and
		// value becomes a DatetimePrimitive whose base type selects the date-time Add service.
		addStreamEntry(timestamp, source, name, (IPrimitiveType) new DatetimePrimitive(value));
	}
	
	// Service that returns one date-time entry by id, with the result in the DateTimeValueStream
	// data shape.
	@BrilabexServiceDefinition(
			name = "GetDateTimeStreamEntry",
			description = "Retrieve a specific integer stream entry given a stream entry ID",
			category = "StreamEntries",
			isPrivate = true
	)
	@BrilabexServiceResult(
			name = "result",
			description = "Stream entry",
			baseType = "INFOTABLE",
			aspects = { "dataShape:DateTimeValueStream" }
	)
	public InfoTable GetDateTimeStreamEntry(
			@BrilabexServiceParameter(
					name = "id",
					description = "Stream entry ID",
					baseType = "STRING"
			)
			String id
	) throws Exception {
		// A null id is turned down with a bad-request status.
		if(id == null) 
		{
			throw new InvalidRequestException("No Stream Entry ID Was Provided", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}
		// BaseTypes.DATETIME decides the Get service name that getStreamEntry builds.
		return getStreamEntry(id, BaseTypes.DATETIME);
	}
	
	// Query service for date-time streams. startDate and endDate filter by entry time, not by the
	// stored date-time values.
	@BrilabexServiceDefinition(
			name = "QueryDateTimeStreamEntries",
			description = "Query stream entries (without data), along with filter and sort criteria",
			category = "Queries",
			isPrivate = true
	)
	@BrilabexServiceResult(
			name = "result",
			description = "Table entries",
			baseType = "INFOTABLE",
			aspects = { "dataShape:DateTimeValueStream" }
	)
	public InfoTable QueryDateTimeStreamEntries(
			@BrilabexServiceParameter(
					name = "maxItems",
					description = "Maximum number of items to return",
					baseType = "NUMBER",
					aspects = { "defaultValue:500" }
			)
			Double maxItems,
			@BrilabexServiceParameter(
					name = "source",
					description = "Source of this entry",
					baseType = "STRING"
			)
			String source, 
			@BrilabexServiceParameter(
					name = "name",
					description = "Name of this entry",
					baseType = "STRING"
			)
			String name,
			@BrilabexServiceParameter(
					name = "startDate",
					description = "Start time",
					baseType = "DATETIME"
			)
			DateTime startDate,
			@BrilabexServiceParameter(
					name = "endDate",
					description = "End time",
					baseType = "DATETIME"
			)
			DateTime endDate,
			@BrilabexServiceParameter(
					name = "oldestFirst",
					description = "Search/sort from oldest to newest",
					baseType = "BOOLEAN"
			)
			Boolean oldestFirst,
			@BrilabexServiceParameter(
					name = "query",
					description = "Query definition",
					baseType = "QUERY"
			)
			JSONObject query
	) throws Exception {
		// BaseTypes.DATETIME makes queryStreamEntries call the date-time Query service.
		return queryStreamEntries(maxItems, source, name, startDate, endDate, oldestFirst, query, BaseTypes.DATETIME);
	}
	
	// Service entry point for purging. The parameters are declared in a different order from
	// purgeBetween's signature, but the call below passes them in the order purgeBetween expects.
	@BrilabexServiceDefinition(
			name = "PurgeStreamEntries",
			description = "Purge stream entries for a specified date range",
			category = "Maintenance",
			isPrivate = true
	)
	public void PurgeStreamEntries(
			@BrilabexServiceParameter(
					name = "source",
					description = "Source of this entry",
					baseType = "STRING"
			)
			String source,
			@BrilabexServiceParameter(
					name = "name",
					description = "Name of this entry",
					baseType = "STRING"
			)
			String name,
			@BrilabexServiceParameter(
					name = "startDate",
					description = "Start time",
					baseType = "DATETIME"
			)
			DateTime startDate,
			@BrilabexServiceParameter(
					name = "endDate",
					description = "End time",
					baseType = "DATETIME"
			)
			DateTime endDate,
			@BrilabexServiceParameter(
					name = "immediate",
					description = "Delete immediately",
					baseType = "BOOLEAN",
					aspects = { "defaultValue:false" }
			)
			Boolean immediate		
	) throws Exception {
		// purgeBetween defaults a null immediate to false and then runs the remote
		// PurgeStreamEntries service of the same name.
		purgeBetween(source, name, startDate, endDate, immediate);
	}
	
}
