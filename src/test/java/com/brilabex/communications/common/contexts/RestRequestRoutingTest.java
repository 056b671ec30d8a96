/*
 * Checks how a request context parsed from an HTTP method and a URL path settles on a function
 * type, and what entity, characteristic and target it reads from the path. Every case goes through
 * parse, which builds a fresh context for each call. assertFunction compares only the function
 * type. assertRefused expects the parse itself to throw an InvalidRequestException with a
 * method-not-allowed status. The routing cases show that PUT on a collection creates while PUT on
 * a single entity updates. Services take both POST and PUT.
 */
package com.brilabex.communications.common.contexts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.brilabex.common.RESTAPIConstants.Characteristic;
import com.brilabex.common.RESTAPIConstants.FunctionType;
import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.relationships.RelationshipTypes.BrilabexEntityTypes;
import com.brilabex.types.collections.ValueCollection;

import org.junit.Test;

/**
 * The REST surface (jobs 9-11): what a URL and an HTTP method ask for.
 */
public class RestRequestRoutingTest {

	private static APIRequestContext parse(String method, String uri) throws Exception {
		APIRequestContext context = new APIRequestContext();
		// Both value collections start empty and the last argument is null, so the outcome depends
		// on the method and the URI alone.
		context.initializeFromURI(uri, method, new ValueCollection(), new ValueCollection(), null);
		return context;
	}

	private static void assertFunction(FunctionType expected, String method, String uri) throws Exception {
		assertEquals(method + " " + uri, expected, parse(method, uri).getFunctionType());
	}

	private static void assertRefused(String method, String uri) throws Exception {
		try {
			parse(method, uri);
			fail(method + " " + uri + " must be refused");
		} catch (InvalidRequestException expected) {
			// An InvalidRequestException with any other status fails here, and any other exception
			// type escapes the test, so only a method-not-allowed refusal passes.
			assertEquals(StatusCode.STATUS_METHOD_NOT_ALLOWED, expected.getStatusCode());
		}
	}

	@Test
	public void methodAndPathGiveTheFunction() throws Exception {
		assertFunction(FunctionType.LIST, "GET", "/Brilabex/Things");
		// The lowercase "put" still gives CREATE, so the method name is matched without regard to
		// case.
		assertFunction(FunctionType.CREATE, "put", "/Brilabex/Things");
		assertFunction(FunctionType.READ, "GET", "/Brilabex/Things/Pump1");
		assertFunction(FunctionType.UPDATE, "PUT", "/Brilabex/Things/Pump1");
		assertFunction(FunctionType.DELETE, "DELETE", "/Brilabex/Things/Pump1");
		assertFunction(FunctionType.LIST, "GET", "/Brilabex/Things/Pump1/Properties");
		assertFunction(FunctionType.QUERY, "GET", "/Brilabex/Things/Pump1/Properties/temp");
		assertFunction(FunctionType.WRITE, "PUT", "/Brilabex/Things/Pump1/Properties/temp");
		assertFunction(FunctionType.INVOKE, "POST", "/Brilabex/Things/Pump1/Services/Run");
		assertFunction(FunctionType.INVOKE, "PUT", "/Brilabex/Things/Pump1/Services/Run");
		assertFunction(FunctionType.INVOKE, "POST", "/Brilabex/Things/Pump1/Events/Alarm");

		// The %20 in the entity segment comes back as a space in the entity name, so path segments
		// are percent-decoded before use.
		APIRequestContext context = parse("GET", "/Brilabex/Things/My%20Pump/Properties/temp");
		assertEquals(BrilabexEntityTypes.Things, context.getEntityType());
		assertEquals("My Pump", context.getEntityName());
		assertEquals(Characteristic.Properties, context.getCharacteristic());
		assertEquals("temp", context.getTarget());
	}

	@Test
	public void methodsThatDoNotFitAreRefused() throws Exception {
		assertRefused("GET", "/Brilabex");
		// GET is accepted on the last three of these paths above, so here the method is the only
		// thing that makes each one unfit.
		assertRefused("DELETE", "/Brilabex/Things");
		assertRefused("POST", "/Brilabex/Things/Pump1");
		assertRefused("PUT", "/Brilabex/Things/Pump1/Properties");
	}
}
