package com.brilabex.dsl.engine;

import com.brilabex.dsl.engine.adapters.BindingContext;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrappedException;

/**
 * This class evaluates a JavaScript expression and returns the resulting value,
 * with an optional FieldDefinition describing the expected result type.
 *
 * Initialize this class with a DSL script, a FieldDefinitionCollection 
 * describing any required parameters, and an optional FieldDefinition describing 
 * what kind of value to return.
 */
public final class DSLCompiledExpressionProcessor {

	private static final String RESULT_VARIABLE_NAME = "result";
	
	private DSLScript dslScript;
	private FieldDefinition resultType;
	private FieldDefinitionCollection parameters;
	
	
	/**
	 * Create a new CompiledExpressionProcessor object.
	 * 
	 * @param scriptContent The JavaScript to execute
	 * @param parameters A FieldDefinitionCollection describing required parameters.
	 * @param resultType An optional FieldDefinition describing the result type.
	 */
	public DSLCompiledExpressionProcessor(String scriptContent, FieldDefinitionCollection parameters, FieldDefinition resultType) {
		this.parameters = parameters;
		this.resultType = resultType;
		this.dslScript = new DSLScript("DSLCompiledExpressionProcessor");
		this.dslScript.setScriptContent(scriptContent);
	}
	
	/**
	 * Returns the result definition
	 */
	private FieldDefinition getResultDefinition() {
		return resultType;
	}

	/**
	 * Returns the parameters to be passed into the service.
	 */
	private FieldDefinitionCollection getParameterDefinitions() {
		return parameters;
	}
	
	/**
	 * This method will execute the DSL script
	 */
	@SuppressWarnings("deprecation")
	public InfoTable executeService(ValueCollection params) throws Exception {
		
		// Will hold the service result
		InfoTable itResult = null;
		
		try {
			// Create the execution context
			Context cx = RhinoContextFactory.getInstance().enterContext();
			// Each run puts a fresh BindingContext in the context's thread-local slot, so binding
			// state from an earlier run on the same thread is not reused.
			cx.putThreadLocal(BindingContext.BINDING_CONTEXT_NAME, new BindingContext());

			// Create an object to hold execution state
			//   Add the imports from the template, but don't allow side-effects on the
			//   template
			Scriptable scopeTemplate = dslScript.getScopeTemplate(cx);
			// A new scope per call sees the template's names through its prototype, while
			// variables the script defines land on this object and leave the shared template
			// unchanged between calls.
			Scriptable executionScope = cx.newObject(scopeTemplate);			
			executionScope.setPrototype(scopeTemplate);
			// A null parent makes this object the top-level scope of the run.
			executionScope.setParentScope(null);
			
			// Set any submitted parameter values
			// TODO_DSL - Handle passing a value into a non-string parameter. JSON?
			for(FieldDefinition inputParameter : getParameterDefinitions().values()) {
				// When params is null, no parameter is bound at all, not even to its default or to
				// undefined.
				if (params != null) {
					Object value = params.getValue(inputParameter.getName());
					// Do we have an explicitly passed value?
					if(value != null){
						executionScope.put(inputParameter.getName(), executionScope, Context.javaToJS(value, executionScope));
					} else {
						// Try to grab a default value
						IPrimitiveType defaultValue = inputParameter.getDefaultValue();
						if(defaultValue != null){
							executionScope.put(inputParameter.getName(), executionScope, Context.javaToJS(defaultValue.getValue(), executionScope));
						} else {
							// Binding undefined keeps a declared parameter readable by name
							// instead of raising a reference error in the script.
							executionScope.put(inputParameter.getName(), executionScope, Undefined.instance);
						}
					}
				}
			}

			
			// Evaluate the compiled script
			Object result = null;
			result = this.dslScript.getCompiledScript().exec(cx, executionScope);
			
			// Pull a result variable if it was set
			Object resultVar = executionScope.get(RESULT_VARIABLE_NAME, executionScope);
			// A value bound to result replaces the completion value returned by exec.
			if(resultVar != null && resultVar != Scriptable.NOT_FOUND) result = resultVar;
			
			// See if we have a result and need to validate it
			FieldDefinition resultDefinition = getResultDefinition();
			// No table is built when there is no result definition, the value is null or
			// undefined, or the declared type is NOTHING; an empty InfoTable is returned instead.
			if(resultDefinition != null && result != null && !(result instanceof Undefined) && resultDefinition.getBaseType() != BaseTypes.NOTHING){
				
				// Now validate the result is the correct type
				result = DSLConverter.convert(result, executionScope);
				
				// Create the primitive member
				itResult = new InfoTable();
				itResult.addField(resultDefinition);
				IPrimitiveType resultPrimitive = BaseTypes.ConvertToPrimitive(result, resultDefinition.getBaseType());
				
				// Result names don't matter
				ValueCollection results = new ValueCollection();
				// The single row holds the converted value under the result definition's field
				// name.
				results.put(resultDefinition.getName(),resultPrimitive);
				itResult.addRow(results);
			}	


		} catch(WrappedException eWrapped){
			
			StringBuilder sbErrorMessage = new StringBuilder();
			
			// First, see if we can grab the lineSource from the script that failed
			if(eWrapped.lineSource() != null){
				sbErrorMessage.append(eWrapped.details() + " [" + eWrapped.lineSource() + "]");
			} else {
				sbErrorMessage.append(eWrapped.details());
			}
			
			// Next, see if it is wrapping something
			if(eWrapped.getWrappedException() != null){
				sbErrorMessage.append(" Cause: " + eWrapped.getWrappedException().getMessage());
			}
			
			// This exception is not caught by the following catch, so the caller gets the message
			// without the evaluation-error prefix, for example "details [lineSource] Cause:
			// message".
			throw new Exception(sbErrorMessage.toString());
			
		} catch(Exception eEval){
			
			throw new Exception("Script evaluation error : " + eEval.getMessage());
			
		} finally {
			
			// Always do these steps
			Context.exit();

		}
		
		// Make sure we return an infotable even if it is empty
		if(itResult == null) itResult = new InfoTable();
		
		return itResult;
	}
	
}
