package com.brilabex.dsl.engine;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.GenericHTTPException;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.dsl.engine.adapters.BindingContext;
import com.brilabex.dsl.engine.adapters.BrilabexInfoTableAdapter;
import com.brilabex.dsl.exceptions.DSLRequestProcessingException;
import com.brilabex.dsl.exceptions.ScriptTimeoutException;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.system.subsystems.utilization.UtilizationStatistics;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.valuestreams.QueryContext;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.ArrayList;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrappedException;
import org.mozilla.javascript.debug.Debugger;
import org.slf4j.Logger;

/**
 * This class evaluates a service described in a service definition file using the Rhino JavaScript
 * engine.
 */
public final class DSLProcessor {
	
	private static Logger _logger = LogUtilities.getInstance().getScriptLogger(DSLProcessor.class);

	private static final String ME = "me";
	private static final String PRINCIPAL = "principal";
	private static final String RESULT_VARIABLE_NAME = "result";

	private DSLScript dslScript;
	private String name = null;
	private ServiceDefinition serviceDefinition = null;

	public DSLProcessor(String name) {
		this.name = name;
	}

	/**
	 * Gets the structure of the return value from the service.
	 */
	public FieldDefinition getResultDefinition() {
		// Requires setServiceDefinition to have been called; the definition is not checked for
		// null here.
		return serviceDefinition.getResultType();
	}

	/**
	 * Gets the parameters for the specified service.
	 */
	public FieldDefinitionCollection getParameterDefinitions() {
		return serviceDefinition.getParameters();
	}

	/**
	 * Gets the service definition for the specified service.
	 */
	public ServiceDefinition getServiceDefinition() {
		return serviceDefinition;
	}

	/**
	 * Sets the service definition for a specified service.
	 */
	public void setServiceDefinition(ServiceDefinition value) {
		serviceDefinition = value;
	}

	/**
	 * Checks a script to see if it compiles. Optional plus one int parameter to set the optimization level (-1
	 * = interpreted).
	 */
	public static void testCompilation(String script) throws Exception {
		// Level 0 compiles to bytecode without optimizations; -1 would use the interpreter.
		testCompilation(script, 0);
	}

	/**
	 * Checks a script to see if it compiles by using the JavaScript compiler <i>compileString</i> method.
	 * In addition, the method is called with the optimization level that is passed in (-1 uses the
	 * interpreter).
	 */
	public static void testCompilation(String script, int optimizationLevel) throws Exception {
		// Create the execution context
		Context localContext = RhinoContextFactory.getInstance().enterContext();
		localContext.setOptimizationLevel(optimizationLevel);

		// Save and clear any active debugger
		Debugger savedDebugger = localContext.getDebugger();
		Object savedDebuggerContextData = localContext.getDebuggerContextData();
		if (savedDebugger != null) {
			// The debugger is detached so compiling a test script does not report to an attached
			// debugger.
			localContext.setDebugger(null, null);
		}

		try {
			// Throw away the result, we just want to test compilation
			localContext.compileString(script, "Line", 1, null);
		} finally {
			Context.exit();
		}

		// Put the debugger back
		if (savedDebugger != null) {
			localContext.setDebugger(savedDebugger, savedDebuggerContextData);
		}
	}

	/**
	 * Gets the name of the service to be run.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the script that has been loaded by the DSL engine.
	 */
	public DSLScript getScriptInstance() {
		return dslScript;
	}

	/**
	 * Sets the script that has been loaded by the DSL engine.
	 */
	public void setScriptInstance(DSLScript value) {
		dslScript = value;
	}

	/**
	 * This method will execute the DSL script that describes the service using the Rhino JavaScript engine.
	 */
	@SuppressWarnings("deprecation")
	public InfoTable executeService(IServiceProvider serviceProvider, ValueCollection params)
			throws Exception {

		// Will hold the service result
		InfoTable itResult = null;
		// Trace state is read once, so all trace logging in this run follows the value at entry.
		boolean isTraceActive = ThreadLocalContext.isTraceActive();
		
		QueryContext valueStreamQueryContext = ThreadLocalContext.getQueryContextObj();
		if (valueStreamQueryContext != null) {
			valueStreamQueryContext.setJavaScriptService(true);
		}
		
		// This statistic is measure the amount of time the service was running before it timed out. 
		String timedOutStatisticName = null;
		// An eventName parameter marks a call made by a subscription, so timeouts are counted
		// under subscriptions instead of services.
		if (params != null && params.containsKey("eventName")) {
			// This is due to subscription event.
			timedOutStatisticName = UtilizationStatistics.ENTITY.buildStatisticName(serviceProvider, 
																				   "subscriptions", 
																				   getName(), 
																				   "timedout");
		} else {
			timedOutStatisticName = UtilizationStatistics.ENTITY.buildStatisticName(serviceProvider, 
					   																   RESTAPIConstants.Characteristic.Services.toString(), 
					   																   getName(), 
					   																   "timedout");
		}
		
		
		try {
			// Create the execution context
			Context cx = RhinoContextFactory.getInstance().enterContext();
			// Each run gets a fresh BindingContext in the thread-local slot.
			cx.putThreadLocal(BindingContext.BINDING_CONTEXT_NAME, new BindingContext());

			// Create an object to hold execution state
			// Add the imports from the template, but don't allow side-effects on the
			// template
			Scriptable scopeTemplate = dslScript.getScopeTemplate(cx);
			// A new scope per call inherits the template's names through its prototype; script
			// variables land here, so the shared template is left unchanged between calls.
			Scriptable executionScope = cx.newObject(scopeTemplate);
			executionScope.setPrototype(scopeTemplate);
			executionScope.setParentScope(null);

			// Make the "me" variable available in the script
			if (serviceProvider != null) {
				// me is bound only when a provider is given; otherwise the script has no me
				// binding.
				ScriptableObject.putProperty(executionScope, ME,
						Context.javaToJS(serviceProvider, executionScope));
				if(isTraceActive){
					_logger.trace("Setting me to " + serviceProvider.getName() + " in " + getName());
				}
			}
			
			// Make the "principal" variable available in the script
			ScriptableObject.putProperty(executionScope, PRINCIPAL,
					Context.javaToJS(ThreadLocalContext.getSecurityContext().getName(), executionScope));

			// Set any submitted parameter values
			// TODO_DSL - Handle passing a value into a non-string parameter. JSON?
			for (FieldDefinition inputParameter : getParameterDefinitions().values()) {
				// When params is null no parameter is bound, not even to its default or to
				// undefined.
				if (params != null) {
					Object value = params.getValue(inputParameter.getName());
					// Do we have an explicitly passed value?
					if (value != null) {
						if(isTraceActive){
							_logger.trace("Setting parameter " + inputParameter.getName() + " to " + params.getStringValue(inputParameter.getName()) + " in " + getName());
						}
						executionScope.put(inputParameter.getName(), executionScope,
								Context.javaToJS(value, executionScope));
					} else {
						// Try to grab a default value
						IPrimitiveType defaultValue = inputParameter.getDefaultValue();
						if (defaultValue != null) {
							if(isTraceActive){
								_logger.trace("Setting parameter " + inputParameter.getName() + " to " + defaultValue.getStringValue() + " in " + getName());
							}
							executionScope.put(inputParameter.getName(), executionScope, Context
									.javaToJS(defaultValue.getValue(), executionScope));
						} else {
							if(isTraceActive){
								_logger.trace("Setting parameter " + inputParameter.getName() + " to undefined in " + getName());
							}
							executionScope.put(inputParameter.getName(), executionScope,
									Undefined.instance);
						}
					}
				}
			}

			// Evaluate the compiled script
			UtilizationStatistics.ENTITY.beginStatistic(timedOutStatisticName);
			Object result = null;
			// The statistic started just before exec covers the script run; it is ended only when
			// a ScriptTimeoutException is seen, directly or as the cause of a wrapped exception.
			result = dslScript.getCompiledScript().exec(cx, executionScope);

			// Pull a result variable if it was set
			Object resultVar = executionScope.get(RESULT_VARIABLE_NAME, executionScope);
			// A value bound to result takes precedence over the completion value of exec.
			if (resultVar != null && resultVar != Scriptable.NOT_FOUND) {
				result = resultVar;
			} else {
				if(isTraceActive){
					_logger.trace("Result was null in " + getName());
				}
			}

			// See if we have a result and need to validate it
			FieldDefinition resultDefinition = getResultDefinition();
			if (resultDefinition != null) {
				
				if (result != null && !(result instanceof Undefined)) {
					if(isTraceActive){
						_logger.trace("Result has a value in " + getName());
					}
					if (resultDefinition.getBaseType() != BaseTypes.NOTHING) {

						// An INFOTABLE result type takes the table as is; any other type is filled
						// from the table's first cell.
						if (result instanceof BrilabexInfoTableAdapter || result instanceof InfoTable) {
							
							if(isTraceActive){
								_logger.trace("Result was an INFOTABLE in " + getName());
							}
							
							// Special case - the return type is an infotable, and the returned
							// value can be serialized to one
							if (resultDefinition.getBaseType() == BaseTypes.INFOTABLE) {
								
								if(isTraceActive){
									_logger.trace("Result type was an INFOTABLE in " + getName());
								}
								
								// A JS Infotable built using the native functions
								// or a Java Infotable that this script executed
								itResult = (InfoTable) Context.jsToJava(result, InfoTable.class);
								
								if(isTraceActive){
									_logger.trace("Result INFOTABLE had " + itResult.getRowCount() + " rows in " + getName());
									SerializationOptions options = new SerializationOptions(
											new SerializationOption[]{});
									_logger.trace("Result INFOTABLE in " + getName() + " was " + JSONUtilities
											.writeJSON(itResult.toJSONSubset(options)));
								}
								
							} else {
								
								// See if we can do a simple self-assignment for "primitive" types that are packed into 
								// an infotable like a String or a Number. If this is the case, there should be exactly 
								// one row of data and a single named column.
								if(isTraceActive){
									_logger.trace("Result type was " + resultDefinition.getBaseType().name() + " in " + getName());
								}
								
								InfoTable table = (InfoTable) result;
								if(table.getRowCount() > 0) {
									ArrayList<String> fieldNames = table.getDataShape().getFields().getNames();
									if(fieldNames.size() > 0){
										// Only row 0 and the first field are read; for example a
										// one-row table with column value=5 and a NUMBER result
										// type gives a one-row NUMBER result of 5. With no rows or
										// no fields itResult stays null and an empty InfoTable is
										// returned.
										Object innerValue = table.getRow(0).getValue(fieldNames.get(0));
										
										// Now we can build a result that will match the expected type using 
										// some of the same self-assignment code.
										itResult = convertToInfotableResult(innerValue, resultDefinition, isTraceActive);
										
									} else if(isTraceActive){
										_logger.trace("Result InfoTable had no fields in " + getName());
									}
								} else if(isTraceActive){
									_logger.trace("Result InfoTable had no rows in " + getName());
								}
							}

						} else {

							if(isTraceActive){
								_logger.trace("Result value was a native object in " + getName());
							}
							
							// Now validate the result is the correct type
							result = DSLConverter.convert(result, executionScope);

							// Wrap the converted value in an infotable of the result type
							itResult = convertToInfotableResult(result, resultDefinition, isTraceActive);

						}

					} else {
						if(isTraceActive){
							_logger.trace("Result type was NOTHING in " + getName());
						}
					}

				} else {
					if(isTraceActive){
						if(result == null){
							_logger.trace("Result had a null value in " + getName());
						} else {
							_logger.trace("Result had an undefined value in " + getName());
						}
						
					}
				}

			} else {
				if(isTraceActive){
					_logger.trace("No result type was defined for " + getName());
				}
			}
		
			
		} catch (Exception eEval) {
			
			if (eEval instanceof ScriptTimeoutException) {
				UtilizationStatistics.ENTITY.endStatistic(timedOutStatisticName);
			}
			
			String errorMessage = null;
			// Message for logging
			String loggerMessage = null;
			
			if (eEval instanceof RhinoException) {
				
				if (eEval instanceof WrappedException) {
					WrappedException eWrapped = (WrappedException) eEval;
					Throwable unwrappedException = eWrapped.getWrappedException();
					if (unwrappedException != null) {
						
						if (unwrappedException.getCause() instanceof ScriptTimeoutException) {
							UtilizationStatistics.ENTITY.endStatistic(timedOutStatisticName);
						}
						
						if (unwrappedException instanceof DSLRequestProcessingException) {
							// A DSLRequestProcessingException raised inside the script is rethrown
							// unchanged, keeping its own messages and status, and is not logged
							// here.
							throw (DSLRequestProcessingException) unwrappedException;
						}
						
						if (unwrappedException instanceof GenericHTTPException) {
							// The caller gets the web status message while the log gets the full
							// exception message.
							errorMessage = ((GenericHTTPException)unwrappedException).getWebStatusMessage();
							loggerMessage = unwrappedException.getMessage();
						} else {
							errorMessage = unwrappedException.getMessage();
						}
						
					}
				}
				
				if (errorMessage == null) {
					// Fallback when nothing usable was unwrapped: details() goes to the caller and
					// the full message, which carries the script position, goes to the log.
					errorMessage = ((RhinoException) eEval).details();
					loggerMessage = eEval.getMessage();
				}
				
			} else {
				errorMessage = eEval.getMessage();
			}
			
			// If logger error message is not set, use the node specific error
			if (loggerMessage == null) {
				loggerMessage = errorMessage;
			}
			
			// Every failure reaching this point is reported with the internal error status.
			DSLRequestProcessingException e = new DSLRequestProcessingException(loggerMessage, errorMessage, RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR, eEval);
			
			LogUtilities.logInstanceScriptExceptionDetails(serviceProvider != null ? serviceProvider.getName() : null, DSLProcessor.class, getErrorMessage(serviceProvider, loggerMessage), e);

			throw e;
			
		} catch (Throwable t) {
			// Exceptions thrown from the catch above are not caught here, so this only logs and
			// rethrows Throwables that are not Exceptions, such as Errors.
			_logger.error("'{}' exception is caught in DSLProcessor.executeService when executing '{}' service in thing '{}'", 
					new Object[] { t, getName(), serviceProvider != null ? serviceProvider.getName() : null, t});
			
			throw t;
			
		} finally {
			
			// Always do these steps
			Context.exit();

		}

		// Make sure we return an infotable even if it is empty
		if (itResult == null)
			itResult = new InfoTable();

		return itResult;
	}

	private String getErrorMessage(IServiceProvider serviceProvider, String loggerMessage) {
		// For example "Error in: T1.Svc javascript service. Message ::msg", or "Error in
		// javascript service. Message ::msg" without a provider; with a provider but no script the
		// result is only "Error in: T1" and loggerMessage is dropped.
		String serviceErrorMessage = "Error";
		if(serviceProvider != null){
			serviceErrorMessage += " in: " + serviceProvider.getName();
			if(dslScript != null){
				serviceErrorMessage += "." + dslScript.getName() + " javascript service. Message ::" + loggerMessage;
			}				
		} else {
			serviceErrorMessage += " in javascript service. Message ::" + loggerMessage;
		}
		return serviceErrorMessage;
	}

	/**
	 * Wraps a result value in an infotable shaped by the result definition.
	 */
	public InfoTable convertToInfotableResult(Object result, FieldDefinition resultDefinition, boolean isTraceActive) throws Exception {
		
		InfoTable itResult = null;

		// Returns null when resultDefinition is null.
		if (resultDefinition != null) {
			// The table is shaped from the definition first; an INFOTABLE definition whose value
			// converts to an InfoTablePrimitive replaces it with the converted table.
			itResult = InfoTableInstanceFactory.createInfoTableFromFieldDefinition(resultDefinition);
			
			// Create the primitive member
			IPrimitiveType resultPrimitive = BaseTypes.ConvertToPrimitive(result,
					resultDefinition.getBaseType());
			
			if(isTraceActive){
				// ConvertToPrimitive may yield null, so the trace text is guarded.
				String returnValue = resultPrimitive == null ? null : resultPrimitive.getStringValue();
				_logger.trace("Result value was " + returnValue + " in " + getName());
			}
			
			if (resultDefinition.getBaseType() == BaseTypes.INFOTABLE && resultPrimitive instanceof InfoTablePrimitive) {
					itResult = ((InfoTablePrimitive) resultPrimitive).getValue();
			} else {
				// Result names don't matter
				ValueCollection results = new ValueCollection();
				results.put(resultDefinition.getName(), resultPrimitive);
				itResult.addRow(results);
			}
		}
		
		return itResult;
	}

}
