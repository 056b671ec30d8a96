/*
 * Integration tests that drive a licensed server over REST only, through the static helpers
 * createThing and call, and check outcomes by substring search on the response text that call
 * returns. Each test uses its own thing and template names. Property definitions are always added
 * before any binding or write touches that property.
 */
package com.brilabex.things;

import static com.brilabex.testsupport.LicensedServer.call;
import static com.brilabex.testsupport.LicensedServer.createThing;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Behind the licence check (testsupport/LicensedServer): a thing that is not a system object is
 * created, enabled and started, and keeps a property value written over REST.
 */
public class LicensedThingIT {

	@Test
	public void createdThingKeepsAPropertyValue() throws Exception {
		createThing("ITPump", "GenericThing");
		// The property has to be defined first, or the PUT below has nothing to write to.
		call("POST", "/Things/ITPump/Services/AddPropertyDefinition", "{\"name\":\"pressure\",\"type\":\"NUMBER\"}");
		call("PUT", "/Things/ITPump/Properties/pressure", "{\"pressure\":4.5}");
		String value = call("GET", "/Things/ITPump/Properties/pressure", null);
		// The raw response is the failure message, so a failing run shows what the server actually
		// returned.
		assertTrue(value, value.contains("4.5"));
	}

	@Test
	public void reboundPropertyNoLongerFollowsItsFormerSource() throws Exception {
		for (String name : new String[] { "ITTankA", "ITTankB", "ITGauge" }) {
			createThing(name, "GenericThing");
			call("POST", "/Things/" + name + "/Services/AddPropertyDefinition", "{\"name\":\"level\",\"type\":\"NUMBER\"}");
		}
		// The second call binds the same property of ITGauge to ITTankB; the test expects it to
		// replace the ITTankA binding rather than add to it.
		call("POST", "/Things/ITGauge/Services/SetLocalPropertyBinding", "{\"propertyName\":\"level\",\"sourceThingName\":\"ITTankA\",\"sourcePropertyName\":\"level\"}");
		call("POST", "/Things/ITGauge/Services/SetLocalPropertyBinding", "{\"propertyName\":\"level\",\"sourceThingName\":\"ITTankB\",\"sourcePropertyName\":\"level\"}");
		// ITTankB is written before ITTankA, so a binding to ITTankA that had not been dropped
		// would deliver 3.5 last and the check below would fail.
		call("PUT", "/Things/ITTankB/Properties/level", "{\"level\":1.5}");
		call("PUT", "/Things/ITTankA/Properties/level", "{\"level\":3.5}");
		String value = call("GET", "/Things/ITGauge/Properties/level", null);
		assertTrue(value, value.contains("1.5") && !value.contains("3.5"));
	}

	@Test
	public void thingsOwnBindingOverridesItsTemplatesBinding() throws Exception {
		call("PUT", "/ThingTemplates", "{\"name\":\"ITGaugeTemplate\",\"baseThingTemplate\":\"GenericThing\"}");
		call("POST", "/ThingTemplates/ITGaugeTemplate/Services/AddPropertyDefinition", "{\"name\":\"level\",\"type\":\"NUMBER\"}");
		for (String name : new String[] { "ITSiloA", "ITSiloB" }) {
			createThing(name, "GenericThing");
			call("POST", "/Things/" + name + "/Services/AddPropertyDefinition", "{\"name\":\"level\",\"type\":\"NUMBER\"}");
		}
		// The template binding is set before ITSiloGauge is created from the template, so the
		// gauge starts with a binding to ITSiloA for level.
		call("POST", "/ThingTemplates/ITGaugeTemplate/Services/SetLocalPropertyBinding", "{\"propertyName\":\"level\",\"sourceThingName\":\"ITSiloA\",\"sourcePropertyName\":\"level\"}");
		createThing("ITSiloGauge", "ITGaugeTemplate");
		// The gauge's own binding for the same property names ITSiloB and is expected to take
		// precedence over the template's.
		call("POST", "/Things/ITSiloGauge/Services/SetLocalPropertyBinding", "{\"propertyName\":\"level\",\"sourceThingName\":\"ITSiloB\",\"sourcePropertyName\":\"level\"}");
		// The override is checked from the source side: ITSiloA must no longer list the gauge as
		// an incoming binding, while ITSiloB must.
		String incoming = call("POST", "/Things/ITSiloA/Services/GetIncomingLocalPropertyBindings", "{}");
		assertFalse(incoming, incoming.contains("ITSiloGauge"));
		assertTrue(call("POST", "/Things/ITSiloB/Services/GetIncomingLocalPropertyBindings", "{}").contains("ITSiloGauge"));
	}
}
