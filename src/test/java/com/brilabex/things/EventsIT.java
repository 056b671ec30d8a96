/*
 * Integration tests that build script-driven things over REST and watch the effects by reading
 * properties. JSON is written with single quotes and turned into real JSON by json. Inside script
 * code, script first turns a single quote into a backtick and json later turns it back, so quotes
 * in code survive. thing creates, enables and restarts a thing, subscription embeds a script as a
 * subscription's implementation, and await polls a property until a check passes.
 */
package com.brilabex.things;

import static com.brilabex.testsupport.LicensedServer.call;
import static com.brilabex.testsupport.LicensedServer.createThing;
import static com.brilabex.testsupport.LicensedServer.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Behind the licence check (testsupport/LicensedServer): subscriptions that read the event
 * (jobs 12, 14), configuration tables added to a template (job 13) and a script service that
 * calls a service of another thing (job 11) or keeps its user after a failed client key request
 * (job 6); a service bound (LocalServiceBinding) to an entity that was deleted is refused. JSON is
 * written with ' for ".
 */
public class EventsIT {

	/** A thing of the template, its thing shape (and more) given as JSON, enabled and started. */
	private static void thing(String name, String template, String shape) throws Exception {
		// The shape text sits inside thingShape braces; a shape may close that brace early to add
		// entries at thing level, as timerAndSchedulerThingsFire does.
		call("PUT", "/Things", json("{'name':'" + name + "','thingTemplate':'" + template + "','thingShape':{" + shape + "}}"));
		call("POST", "/Things/" + name + "/Services/EnableThing", "{}");
		call("POST", "/Things/" + name + "/Services/RestartThing", "{}");
	}

	private static String script(String name, String code) {
		// For example, the code eventData.level + '!' is stored as `!` here and comes out of json
		// as '!' again.
		return "{'name':'" + name + "','handlerName':'Script','configurationTables':{'Script':{'name':'Script','dataShape':{'fieldDefinitions':"
				+ "{'code':{'name':'code','baseType':'STRING'}}},'rows':[{'code':'" + code.replace('\'', '`') + "'}]}}}";
	}

	private static String subscription(String event, String property, String code) {
		// sourceProperty is empty for a thing event and names the watched property for DataChange.
		return "'subscriptions':{'On" + event + "':{'name':'On" + event + "','enabled':true,'eventName':'" + event
				+ "','sourceType':'Thing','sourceProperty':'" + property + "','serviceImplementation':" + script("On" + event, code) + "}}";
	}

	private static String json(String quoted) {
		// The order matters: single quotes become double quotes first and backticks become single
		// quotes second; in the other order the restored code quotes would turn into double quotes
		// too.
		return quoted.replace('\'', '"').replace('`', '\'');
	}

	/** The property's value once it satisfies the check, or the last one read after 10 s. */
	private static String await(String thing, String property, java.util.function.Predicate<Object> check) throws Exception {
		Object value = null;
		// Reads every 100 ms for up to 10 seconds; opt gives null while the property has no value,
		// and null is never passed to the check.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			value = new JSONObject(call("GET", "/Things/" + thing + "/Properties/" + property, null)).getJSONArray("rows").getJSONObject(0).opt(property);
			if (value != null && check.test(value)) {
				break;
			}
		}
		// If no value was ever read, the result is the text null.
		return String.valueOf(value);
	}

	@Test
	public void subscriptionWritesAFieldOfTheEventPayloadIntoAProperty() throws Exception {
		call("PUT", "/DataShapes", json("{'name':'EvtAlarm','fieldDefinitions':{'level':{'name':'level','baseType':'STRING'}}}"));
		thing("EvtSiren", "GenericThing", "'propertyDefinitions':{'lastLevel':{'name':'lastLevel','baseType':'STRING'}},"
				+ "'eventDefinitions':{'Alarm':{'name':'Alarm','dataShape':'EvtAlarm'}}," + subscription("Alarm", "", "me.lastLevel = eventData.level + '!';"));
		// Fires Alarm with level high, and the subscription writes high! into lastLevel.
		call("POST", "/Things/EvtSiren/Events/Alarm", "{\"level\":\"high\"}");
		assertEquals("high!", await("EvtSiren", "lastLevel", "high!"::equals));
	}

	@Test
	public void dataChangeSubscriptionReadsTheNewValueFromEventData() throws Exception {
		thing("EvtGauge", "GenericThing", "'propertyDefinitions':{'pressure':{'name':'pressure','baseType':'NUMBER'},"
				+ "'doubled':{'name':'doubled','baseType':'NUMBER'}}," + subscription("DataChange", "pressure", "me.doubled = eventData.newValue.value * 2;"));
		call("PUT", "/Things/EvtGauge/Properties/pressure", "{\"pressure\":21}");
		// The 21 written to pressure arrives as eventData.newValue.value and is doubled to 42.
		assertEquals(42.0, Double.parseDouble(await("EvtGauge", "doubled", v -> ((Number) v).doubleValue() == 42)), 0);
	}

	@Test
	public void configurationTableAddedToATemplateIsSetKeptAndInherited() throws Exception {
		call("PUT", "/DataShapes", json("{'name':'EvtEndpoint','fieldDefinitions':{'host':{'name':'host','baseType':'STRING'},'port':{'name':'port','baseType':'INTEGER'}}}"));
		call("PUT", "/ThingTemplates", json("{'name':'EvtEndpointTemplate','baseThingTemplate':'GenericThing'}"));
		String template = "/ThingTemplates/EvtEndpointTemplate";
		// The table definition is added first so that a table can then be set under the name
		// Endpoint.
		call("POST", template + "/Services/AddConfigurationTableDefinition", json("{'name':'Endpoint','dataShapeName':'EvtEndpoint'}"));
		String table = json("{'tableName':'Endpoint','configurationTable':{'dataShape':{'fieldDefinitions':{'host':{'name':'host','baseType':'STRING'},"
				+ "'port':{'name':'port','baseType':'INTEGER'}}},'rows':[{'host':'h1','port':81}]}}");
		call("POST", template + "/Services/SetConfigurationTable", table);
		JSONObject tables = new JSONObject(call("GET", template, null)).getJSONObject("configurationTables");
		// The configurationTables read from the template are written back through the table's REST
		// path; GetConfigurationTable then shows the round trip kept host h1 and port 81.
		call("PUT", template + "/ConfigurationTables/Endpoint", new JSONObject().put("configurationTables", tables).toString());
		assertTrue(call("POST", template + "/Services/GetConfigurationTable", "{\"tableName\":\"Endpoint\"}").contains("{\"port\":81,\"host\":\"h1\"}"));

		// A thing of the template inherits h1; after it is set to h2 and restarted, the thing must
		// keep its own value.
		createThing("EvtEndpointThing", "EvtEndpointTemplate");
		String thing = "/Things/EvtEndpointThing/Services/";
		assertTrue(call("POST", thing + "GetConfigurationTable", "{\"tableName\":\"Endpoint\"}").contains("\"host\":\"h1\""));
		call("POST", thing + "SetConfigurationTable", table.replace("h1", "h2"));
		call("POST", thing + "RestartThing", "{}");
		assertTrue(call("POST", thing + "GetConfigurationTable", "{\"tableName\":\"Endpoint\"}").contains("\"host\":\"h2\""));
	}

	@Test
	public void timerAndSchedulerThingsFire() throws Exception {
		String count = "'propertyDefinitions':{'count':{'name':'count','baseType':'NUMBER'}},";
		// The leading } closes the thingShape brace opened by thing, so configurationTables sits
		// at thing level. Plain %s takes the arguments in order while %1$s repeats the first, so
		// the timer gets field updateRate, type NUMBER and row value 200.
		String settings = "},'configurationTables':{'Settings':{'name':'Settings','dataShape':{'fieldDefinitions':{'%s':{'name':'%1$s','baseType':'%s'},"
				+ "'runAsUser':{'name':'runAsUser','baseType':'USERNAME'}}},'rows':[{'%1$s':%s,'runAsUser':'Administrator'}]}";
		thing("EvtTimer", "Timer", count + subscription("Timer", "", "me.count = me.count + 1;") + String.format(settings, "updateRate", "NUMBER", "200"));
		thing("EvtScheduler", "Scheduler", count + subscription("ScheduledEvent", "", "me.count = me.count + 1;")
				+ String.format(settings, "schedule", "SCHEDULE", "'0/1 * * * * ?'"));
		try {
			// The timer must raise count to at least 3, and the scheduler's once-a-second cron to
			// at least 2, each within await's 10 seconds.
			assertTrue(Double.parseDouble(await("EvtTimer", "count", v -> ((Number) v).doubleValue() >= 3)) >= 3);
			assertTrue(Double.parseDouble(await("EvtScheduler", "count", v -> ((Number) v).doubleValue() >= 2)) >= 2);
		} finally {
			// Both are disabled in finally so they stop firing after the test.
			call("POST", "/Things/EvtTimer/Services/DisableTimer", "{}");
			call("POST", "/Things/EvtScheduler/Services/DisableScheduler", "{}");
		}
	}

	@Test
	public void scriptServiceCallsAServiceOfAnotherThing() throws Exception {
		String result = "'resultType':{'name':'result','baseType':'NUMBER'}";
		thing("EvtCallee", "GenericThing", "'serviceDefinitions':{'Twice':{'name':'Twice'," + result
				+ ",'parameterDefinitions':{'x':{'name':'x','baseType':'NUMBER'}}}},'serviceImplementations':{'Twice':" + script("Twice", "result = x * 2;") + "}");
		thing("EvtCaller", "GenericThing", "'serviceDefinitions':{'Ask':{'name':'Ask'," + result + "}},"
				+ "'serviceImplementations':{'Ask':" + script("Ask", "result = Things['EvtCallee'].Twice({x: 21}) + 1;") + "}");
		// Twice doubles 21 to 42 and Ask adds 1, so the result must be 43.
		String answer = call("POST", "/Things/EvtCaller/Services/Ask", "{}");
		assertTrue(answer, answer.contains("\"result\":43"));
	}

	@Test
	public void scriptKeepsItsUserAfterAFailedClientKeyRequest() throws Exception {
		thing("EvtKeyAsker", "GenericThing", "'serviceDefinitions':{'Ask':{'name':'Ask','resultType':{'name':'result','baseType':'STRING'}}},'serviceImplementations':{'Ask':"
				+ script("Ask", "try { Resources['EntityServices'].GetClientApplicationKey({appKeyName: 'Plant:North', clientName: 'it'}); } catch (e) {} result = Resources['CurrentSessionInfo'].GetCurrentUser();") + "}");
		String answer = call("POST", "/Things/EvtKeyAsker/Services/Ask", "{}");
		// The script swallows the error of the failed key request; the user it reads afterwards
		// must still be Administrator.
		assertTrue(answer, answer.contains("\"result\":\"Administrator\""));
	}

	@Test
	public void serviceBoundToADeletedEntityIsRefused() throws Exception {
		call("POST", "/Resources/EntityServices/Services/CreateOrganization", "{\"name\":\"EvtBound\",\"topOUName\":\"EvtBound\",\"description\":\"Bound unit\"}");
		// The binding row points the Peer service at GetDescription of the organization EvtBound.
		String binding = "'Binding':{'name':'Binding','dataShape':{'fieldDefinitions':{'EntityName':{'name':'EntityName','baseType':'STRING'},"
				+ "'EntityType':{'name':'EntityType','baseType':'STRING'},'ServiceName':{'name':'ServiceName','baseType':'SERVICENAME'}}},"
				+ "'rows':[{'EntityName':'EvtBound','EntityType':'Organization','ServiceName':'GetDescription'}]}";
		thing("EvtBinder", "GenericThing", "'serviceDefinitions':{'Peer':{'name':'Peer','resultType':{'name':'result','baseType':'STRING'}}},"
				+ "'serviceImplementations':{'Peer':{'name':'Peer','handlerName':'LocalServiceBinding','configurationTables':{" + binding + "}}}");
		String answer = call("POST", "/Things/EvtBinder/Services/Peer", "{}");
		assertTrue(answer, answer.contains("Bound unit"));
		call("DELETE", "/Organizations/EvtBound", "{}");
		// Once the organization is deleted, calling the bound service must give status 400.
		assertEquals(400, status("POST", "/Things/EvtBinder/Services/Peer", "{}"));
	}
}
