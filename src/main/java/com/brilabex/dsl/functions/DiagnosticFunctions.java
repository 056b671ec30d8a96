package com.brilabex.dsl.functions;

import com.brilabex.security.authentication.AuthenticationUtilities;
import com.brilabex.webservices.context.ThreadLocalContext;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/**
 * DiagnosticFunctions encapsulates the Data Shape Language functions for enabling and disabling 
 * diagnostic tracing.
 */
public final class DiagnosticFunctions {
	
	/**
	 * Static holder for script callbacks that toggle the trace flag held in ThreadLocalContext.
	 * Both callbacks take no arguments.
	 */
	private DiagnosticFunctions() {}
	
	/**
	 * Enable diagnostic tracing
	 * 
	 * @param cx
	 * 	Java Reference to the Context object
	 * @param thisObj
	 * 	scriptable object
	 * @param args
	 * 	array of objects representing function arguments
	 * @param funObj
	 * 	Function object
	 * @return 
		Boolean indicating whether the trace was already enabled
	 * @throws Exception
	 */
	public static Object enableDiagnosticTrace(Context cx, Scriptable thisObj, Object [] args, Function funObj)
	throws Exception {
		
		// validate the user is authorized
		AuthenticationUtilities.validateUserSecurityContext();
		
		// check # of arguments
		if(args.length != 0)
			throw new Exception("Invalid Number of Arguments in enableDiagnosticTrace");
		
		// Returning the prior state lets a script restore it afterwards: enable the trace, run its
		// work, then disable it only if this call returned false.
		boolean previousState = ThreadLocalContext.isTraceActive();
		ThreadLocalContext.setTraceActive(true);
		return previousState;
	}
	
	/**
	 * Disable diagnostic tracing
	 * 
	 * @param cx
	 * 	Java Reference to the Context object
	 * @param thisObj
	 * 	scriptable object
	 * @param args
	 * 	array of objects representing function arguments
	 * @param funObj
	 * 	Function object
	 * @return 
		Boolean indicating whether the trace was previously enabled
	 * @throws Exception
	 */
	public static Object disableDiagnosticTrace(Context cx, Scriptable thisObj, Object [] args, Function funObj)
	throws Exception {
		
		// validate the user is authorized
		AuthenticationUtilities.validateUserSecurityContext();
		
		// check # of arguments
		if(args.length != 0)
			throw new Exception("Invalid Number of Arguments in disableDiagnosticTrace");
		
		// Returning the prior state lets nested code put back a trace that its caller had enabled.
		boolean previousState = ThreadLocalContext.isTraceActive();
		ThreadLocalContext.setTraceActive(false);
		return previousState;
	}
}
