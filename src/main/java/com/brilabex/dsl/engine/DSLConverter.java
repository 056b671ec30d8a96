/*
 * Turns values returned from a Rhino script into plain Java values before they leave the script
 * engine. convert picks a conversion by the value's runtime type: Rhino strings become Java
 * strings, script objects and arrays become JSON through ValueConverter, dates become millisecond
 * numbers, and XML becomes a standalone DOM Document. Wrapped Java objects are unwrapped, but
 * entities, entity collections and function objects are rejected with a forbidden-status
 * exception. convertValues applies convert to each element of an array in place.
 */
package com.brilabex.dsl.engine;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.dsl.engine.adapters.BaseFunction;
import com.brilabex.dsl.engine.adapters.BrilabexInfoTableAdapter;
import com.brilabex.dsl.engine.adapters.VirtualEventFunction;
import com.brilabex.dsl.engine.adapters.VirtualFunction;
import com.brilabex.dsl.utils.ValueConverter;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.RootEntityCollection;

import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.xmlimpl.XMLLibImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public final class DSLConverter {
	private DSLConverter() {}
	
	/**
	 * Null comes back as null, and a value that matches no branch is returned unchanged, including
	 * an unwrapped Java object that passes every check below.
	 */
	public static Object convert(Object result, Scriptable scope) throws Exception
	{
		if(result == null) {
			return result;
		}
		else if (result instanceof ConsString) {
			return ((ConsString) result).toString();
		}
		else if (result instanceof NativeJavaObject) {
			// if it is a Java object, pass it through jsToJava to convert the objects
			result = Context.jsToJava(result, Object.class);
			// entities and functions must not be passed back out of the script
			if(result instanceof RootEntity) {
				throw new InvalidRequestException("Invalid Reference to BrilaBex Entity", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
			}
			else if(result instanceof RootEntityCollection) {
				throw new InvalidRequestException("Invalid Reference to BrilaBex Entity Collection", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
			}
			else if(result.getClass().getName().startsWith("org.mozilla.javascript.gen")) {
				throw new InvalidRequestException("Invalid Reference to Function", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
			}
			else if (result instanceof BaseFunction) {
				throw new InvalidRequestException("Invalid Reference to Function", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
			}
			else if (result instanceof VirtualFunction) {
				throw new InvalidRequestException("Invalid Reference to Function",
						RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
			}
			else if (result instanceof VirtualEventFunction) {
				throw new InvalidRequestException("Invalid Reference to Function",
						RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
			}
		}
		else if (result instanceof NativeObject) {
			// convert the native object into JSON objects
			return ValueConverter.NativeObjectToJSON((NativeObject)result,scope);
		}
		else if (result instanceof NativeArray) {
			// convert the native array into JSON objects
			return ValueConverter.NativeArrayToJSON((NativeArray)result,scope);
		}
		else if (result instanceof BrilabexInfoTableAdapter) {
			return ((BrilabexInfoTableAdapter)result).getInfoTable();
		}
		else if (result.getClass().getName().endsWith("NativeDate")) {
			// toNumber yields the date's time value as a double in milliseconds, which is
			// truncated to a long, so 1.5e12 becomes 1500000000000; an invalid date gives NaN,
			// which longValue turns into 0.
			return new Long(new Double(ScriptRuntime.toNumber(result)).longValue());
		}
		else if (result.getClass().getName().endsWith("XML")) {
			// convert the dom node
			Node node = XMLLibImpl.toDomNode(result);
			// create the document
		    Document doc = XMLUtilities.createDocument();
		    // clone the node and add it to the document
		    doc.appendChild( doc.importNode( node, true ) );
			return doc;
		}
		
		return result;
	}
	
	public static void convertValues(Object[] values, Scriptable scope) throws Exception {		
		// convert the array
		if(values != null) {
			int nValues = values.length;
			for(int i = 0; i < nValues; i++) {
				// Elements are replaced in place, so if one conversion throws, the earlier
				// elements stay converted and the later ones stay as they were.
				values[i] = convert(values[i], scope);
			}
		}
	}
	
}
