/*
 * Forwards log management requests for a remote gateway. Each service wraps its arguments in a
 * ValueCollection under the same names and passes them, with the expected result type, to the
 * inherited callService under a service name identical to its own. GetLogLevel unwraps a string
 * from the returned table, SetLogLevel ignores the result, and GetLogEntries fills defaults for
 * missing arguments before forwarding and returns the table as received.
 */
package com.brilabex.things.connected;

import com.brilabex.metadata.annotations.BrilabexBaseTemplateDefinition;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinitions;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import org.joda.time.DateTime;

@BrilabexImplementedShapeDefinitions(shapes = { @BrilabexImplementedShapeDefinition(name = "LogProvider") })
@BrilabexBaseTemplateDefinition(name = "RemoteThing")
public class GenericGatewayThing extends RemoteThing {

	@BrilabexServiceDefinition(name = "GetLogLevel", description = "get current log level")
	@BrilabexServiceResult(name = "result", description = "current log level", baseType = "STRING")
	public String GetLogLevel(
			@BrilabexServiceParameter(name = "logType", description = "log type", baseType = "STRING", aspects = { "defaultValue:ApplicationLog" }) String logType,
			@BrilabexServiceParameter(name = "subLogger", description = "(optional) sub logger name", baseType = "STRING", aspects = { "defaultValue:" }) String subLogger)
			throws Exception {
		// Stays empty when callService returns null, so callers get an empty string rather than
		// null.
		String currentLevel = "";

		ValueCollection params = new ValueCollection();
		params.put("logType", new StringPrimitive(logType));
		params.put("subLogger", new StringPrimitive(subLogger));

		InfoTable result = callService("GetLogLevel", params, BaseTypes.STRING);

		if (result != null) {
			// The value is read from the result column and cast to StringPrimitive, matching the
			// STRING type requested above.
			StringPrimitive primitive = (StringPrimitive) result.getRowValue("result");
			currentLevel = primitive.getStringValue();
		}

		return currentLevel;
	}

	@BrilabexServiceDefinition(name = "SetLogLevel", description = "set specified log level")
	public void SetLogLevel(
			@BrilabexServiceParameter(name = "logType", description = "log type", baseType = "STRING", aspects = { "defaultValue:ApplicationLog" }) String logType,
			@BrilabexServiceParameter(name = "subLogger", description = "(optional) sub logger name", baseType = "STRING", aspects = { "defaultValue:" }) String subLogger,
			@BrilabexServiceParameter(name = "level", description = "log level", baseType = "STRING") String level)
			throws Exception {

		ValueCollection params = new ValueCollection();
		params.put("logType", new StringPrimitive(logType));
		params.put("subLogger", new StringPrimitive(subLogger));
		params.put("level", new StringPrimitive(level));

		// Requested with result type NOTHING, so nothing is read back.
		callService("SetLogLevel", params, BaseTypes.NOTHING);
	}

	@BrilabexServiceDefinition(name = "GetLogEntries", description = "Retrieve a list of all log entries")
	@BrilabexServiceResult(name = "result", description = "Log entries for specified Log type (Application or Communication)", baseType = "INFOTABLE", aspects = { "dataShape:LogEntry" })
	public InfoTable GetLogEntries(
			@BrilabexServiceParameter(name = "logType", description = "log type", baseType = "STRING", aspects = { "defaultValue:ApplicationLog" }) String logType,
			@BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate,
			@BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate,
			@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = { "defaultValue:500" }) Double maxItems,
			@BrilabexServiceParameter(name = "oldestFirst", description = "Search/sort from oldest to newest", baseType = "BOOLEAN") Boolean oldestFirst)
			throws Exception {
		
		// These defaults mirror the annotations and apply when the method receives null: 500 items
		// and oldestFirst false.
		if (maxItems == null) {
			maxItems = new Double(500);
		}
		if (oldestFirst == null) {
			oldestFirst = Boolean.FALSE;
		}
		
		// endDate is defaulted before startDate because the start is derived from it. With both
		// null at 12:00 the window is 11:00 to 12:00; with only endDate 08:30 given, it runs from
		// 07:30 to 08:30.
		if (endDate == null) {
			endDate = new DateTime();
		}
		
		if (startDate == null) {
			startDate = endDate.minusMinutes(60);
		}

		ValueCollection params = new ValueCollection();
		params.put("logType", new StringPrimitive(logType));
		params.put("startDate", new DatetimePrimitive(startDate));
		params.put("endDate", new DatetimePrimitive(endDate));
		// maxItems is sent as a number primitive as given; fractional values are not rounded here.
		params.put("maxItems", new NumberPrimitive(maxItems));
		params.put("oldestFirst", new BooleanPrimitive(oldestFirst));

		return callService("GetLogEntries", params, BaseTypes.INFOTABLE);
	}
}
