/*
 * Builds one thing, ScriptPump, on a temporary platform under a super-user security context, gives
 * it five script services and calls them through processServiceRequest. addService registers each
 * service twice on the instance shape: once as a definition with its parameters and result type,
 * and once as an implementation bound to the script handler, whose Script table holds the code in
 * one row. Handlers are initialised only after every service has been added. The security context
 * is cleared once all tests have run.
 */
package com.brilabex.dsl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brilabex.dsl.exceptions.DSLRequestProcessingException;
import com.brilabex.implementation.ServiceImplementation;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.testsupport.TemporaryPlatform;
import com.brilabex.things.Thing;
import com.brilabex.things.ThingState;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.webservices.context.ThreadLocalContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 11: a JavaScript service of a thing runs through the script handler in Rhino with its
 * parameters, "me" and "result" (or its last value where it never assigns "result"); a failing
 * script fails the call, and scripts reach no Java class.
 */
public class ScriptServiceTest {

	private static Thing pump;

	@BeforeClass
	public static void pumpWithServices() throws Exception {
		TemporaryPlatform.start();
		// The security context is set on this thread before the thing is built or called, so every
		// call below runs as a super user.
		ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());
		pump = new Thing();
		pump.setName("ScriptPump");
		pump.setEnabled(true);
		pump.changeState(ThingState.ON);
		// Flow compares me.name with the thing's name and returns -1 on a mismatch, so a correct
		// answer also shows that "me" is bound to this thing.
		addService("Flow", BaseTypes.NUMBER,
				"var perMinute = litres / minutes;\n"
				+ "result = me.name == 'ScriptPump' ? Math.round(perMinute * 10) / 10 : -1;",
				new FieldDefinition("litres", BaseTypes.NUMBER), new FieldDefinition("minutes", BaseTypes.NUMBER));
		addService("Label", BaseTypes.STRING, "result = [site, me.name].join('/').toUpperCase();",
				new FieldDefinition("site", BaseTypes.STRING));
		addService("Joined", BaseTypes.STRING, "['a', 'b'].join('-');");
		addService("Sandbox", BaseTypes.STRING, "result = [typeof java, typeof Packages, typeof getClass].join();");
		addService("Broken", BaseTypes.NUMBER, "var x = 1;\nresult = x.no.such.member;");
		// as a starting thing does for the services it defines itself
		pump.getInstanceShape().initializeHandlers(pump, null, null, null, pump.getEntityReference());
	}

	@AfterClass
	public static void leave() {
		ThreadLocalContext.clearSecurityContext();
	}

	private static void addService(String name, BaseTypes resultType, String code, FieldDefinition... parameters) throws Exception {
		ServiceDefinition definition = new ServiceDefinition(name, name + " of the pump");
		for (FieldDefinition parameter : parameters) {
			// Parameters are keyed by their own names, which are the names the scripts use, as
			// litres and minutes are in Flow.
			definition.getParameters().put(parameter.getName(), parameter);
		}
		// The result field is named "result", the variable the scripts assign.
		definition.setResultType(new FieldDefinition("result", resultType));
		definition.setSourceType(BrilabexRelationshipTypes.Thing);
		pump.getInstanceShape().getServiceDefinitions().put(name, definition);

		ServiceImplementation implementation = new ServiceImplementation(name, name);
		// Binding the implementation to the script handler's name is what makes the code in the
		// Script table run for this service.
		implementation.setHandlerName(DSLServiceHandler.HANDLER_NAME);
		ConfigurationTable script = new ConfigurationTable();
		// One table named Script with a single string field, code, whose one row holds the whole
		// source.
		script.setName("Script");
		script.addField(new FieldDefinition("code", BaseTypes.STRING));
		ValueCollection row = new ValueCollection();
		row.put("code", new StringPrimitive(code));
		script.addRow(row);
		implementation.getConfigurationData().put("Script", script);
		pump.getInstanceShape().getServiceImplementations().put(name, implementation);
	}

	@Test
	public void scriptComputesTheResultFromParametersAndMe() throws Exception {
		ValueCollection params = new ValueCollection();
		params.put("litres", new NumberPrimitive(125.0));
		params.put("minutes", new NumberPrimitive(4.0));
		// 125 / 4 = 31.25; times 10 is 312.5; Math.round gives 313; divided by 10 that is 31.3.
		assertEquals(31.3, pump.processServiceRequest("Flow", params).getFirstRow().getValue("result"));

		ValueCollection site = new ValueCollection();
		site.put("site", new StringPrimitive("north"));
		// "north" and "ScriptPump" joined with "/" and upper-cased give NORTH/SCRIPTPUMP.
		assertEquals("NORTH/SCRIPTPUMP", pump.processServiceRequest("Label", site).getFirstRow().getValue("result"));

		// a script that never assigns result returns its last value
		assertEquals("a-b", pump.processServiceRequest("Joined", null).getFirstRow().getValue("result"));

		// scripts get no way into Java
		assertEquals("undefined,undefined,undefined", pump.processServiceRequest("Sandbox", null).getFirstRow().getValue("result"));
	}

	@Test
	public void failingScriptFailsTheCall() throws Exception {
		try {
			pump.processServiceRequest("Broken", new ValueCollection());
			fail("a failing script returned a result");
		} catch (DSLRequestProcessingException expected) {
			// names the service and the script line
			assertTrue(expected.getMessage(), expected.getMessage().contains("(Broken#2)"));
		}
	}
}
