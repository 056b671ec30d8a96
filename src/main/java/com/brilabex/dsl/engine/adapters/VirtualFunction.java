/*
 * Lets a script call a named service on a service provider as if it were a function. call checks
 * visibility and looks up the service definition. It copies the declared parameters out of a
 * single script object or array into a ValueCollection, typing each to its base type, and invokes
 * the service. It then maps the InfoTable result back to a script value according to the
 * definition's result type. Errors are rethrown as script runtime errors, and the Scriptable
 * members are empty stubs.
 */
package com.brilabex.dsl.engine.adapters;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.dsl.engine.DSLConverter;
import com.brilabex.dsl.engine.DSLProcessor;
import com.brilabex.dsl.utils.ValueConverter;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.security.permissions.IVisibilitySecurableEntity;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.webservices.context.ThreadLocalContext;

import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.json.JsonParser;
import org.slf4j.Logger;

/**
 * This class is used to proxy service calls
 */
public final class VirtualFunction implements Function
{

	/**
	 * Shares the DSLProcessor script logger, so service traces land with other script logging.
	 */
	private static Logger _logger = LogUtilities.getInstance().getScriptLogger(DSLProcessor.class);

	private String _name;
	private IServiceProvider _target;

	/**
	 * Keeps only the provider and service name; the definition is resolved anew on every call.
	 */
	VirtualFunction(IServiceProvider target, String name)
	{
		this._target = target;
		this._name = name;

	}

	@SuppressWarnings({ "deprecation" })
	@Override
	public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
	{
		// Read once so that every debug line in this call sees the same trace state.
		boolean isTraceActive = ThreadLocalContext.isTraceActive(); 
		if(isTraceActive && _logger.isDebugEnabled())
		{
			_logger.debug("Calling service " + _name + " on " + _target.getName());
		}
		try
		{
			// Visibility is checked with true here, unlike the event path, and a hidden entity is
			// reported as not existing.
			if(_target instanceof IVisibilitySecurableEntity && !((IVisibilitySecurableEntity)_target).isVisible(true))
			{
				_logger.error("User does not have visibility permission for " + _target.getName());
				throw new RuntimeException("Entity [" + _target.getName() + "] does not exist");
			}
			// Get the parameters for the service definition
			ValueCollection values = new ValueCollection();
			// A null definition skips everything below and ends in the not-found exception.
			ServiceDefinition serviceDefinition = this._target.getInstanceServiceDefinition(this._name);
			if(serviceDefinition != null)
			{
				// Params is an object full of key values
				if(args.length > 0)
				{
					// With zero arguments the service runs with an empty collection; a single
					// argument that comes out null does the same, since no branch then adds
					// values.
					if(args.length == 1)
					{
						Object paramValue = Context.jsToJava(args[0], ScriptRuntime.ObjectClass);
						if(paramValue != null)
						{
							IPrimitiveType convertedValue = null;
							FieldDefinitionCollection parameters = null;
							JSONObject jsonObject = null;
							// Only parameters declared by the service are read, so extra keys are
							// ignored. For example, with parameter count declared, the input
							// {count: 5, other: 1} yields just count converted to count's base
							// type.
							if(paramValue instanceof NativeObject)
							{
								parameters = serviceDefinition.getParameters();
								// Convert the JavaScript object to a JSONObject
								jsonObject = ValueConverter.NativeObjectToJSON((NativeObject) paramValue, scope);
								if(isTraceActive && _logger.isDebugEnabled())
									_logger.debug("Calling service " + _name + " on " + _target.getName() + " with data " + JSONUtilities.writeJSON(jsonObject));
								// Process each of its parameter keys
								for(FieldDefinition parameter : parameters.values())
								{
									String paramName = parameter.getName();
									Object oValue = jsonObject.opt(paramName);
									if((oValue != null) && (oValue != JSONObject.NULL))
									{
										// Convert the script value before converting it to the parameter's base type
										oValue = DSLConverter.convert(oValue, scope);

										// ConvertToPrimitive coerces the script-converted value to
										// the declared base type; a failure here is caught below
										// and rethrown to the script.
										convertedValue = BaseTypes.ConvertToPrimitive(oValue, parameter.getBaseType());
										if(isTraceActive && _logger.isDebugEnabled())
											_logger.debug("When calling service " + _name + " on " + _target.getName() + " parameter " + paramName + " had a value of " + convertedValue.getStringValue());
										// Absent keys and JSON nulls never get an entry, so the
										// service sees those parameters as unset rather than as
										// null values.
										values.put(paramName, convertedValue);
									}
									else
									{
										if(isTraceActive && _logger.isDebugEnabled())
											_logger.debug("When calling service " + _name + " on " + _target.getName() + " parameter " + paramName + " had no value assigned");
									}
								}
							}
							else if(paramValue instanceof NativeArray)
							{
								// The array is stored under a generated key, so it matches only a
								// parameter whose name equals that key.
								parameters = serviceDefinition.getParameters();
								// Convert input array into a JSONObject with generated name
								jsonObject = JSONUtilities.wrapJSONArray(ValueConverter.NativeArrayToJSON((NativeArray) paramValue, scope));
								if(isTraceActive && _logger.isDebugEnabled())
									_logger.debug("Calling service " + _name + " on " + _target.getName() + " with data " + JSONUtilities.writeJSON(jsonObject));

								for(FieldDefinition parameter : parameters.values())
								{
									String paramName = parameter.getName();
									Object oValue = jsonObject.opt(paramName);
									if((oValue != null) && (oValue != JSONObject.NULL))
									{
										// Unlike the object branch, values here skip
										// DSLConverter.convert and go straight to the base-type
										// conversion.
										convertedValue = BaseTypes.ConvertToPrimitive(oValue, parameter.getBaseType());
										if(isTraceActive && _logger.isDebugEnabled())
											_logger.debug("When calling service " + _name + " on " + _target.getName() + " parameter " + paramName + " had a value of " + convertedValue.getStringValue());
										values.put(paramName, convertedValue);
									}
									else
									{
										if(isTraceActive && _logger.isDebugEnabled())
											_logger.debug("When calling service " + _name + " on " + _target.getName() + " parameter " + paramName + " had no value assigned");
									}
								}
							}
							else
								throw new Exception("Invalid parameter type for service : [" + this._name + "] on " + this._target.getName());
						}
					}
					else
						throw new Exception("Too many parameters for service : [" + this._name + "] on " + this._target.getName());
				}
				// Call the service
				InfoTable serviceResult = this._target.processServiceRequest(this._name, values);
				// The raw result is serialized to JSON only while tracing; a null result is logged
				// as such.
				if(isTraceActive && _logger.isDebugEnabled())
				{
					if(serviceResult == null)
					{
						_logger.debug("Service " + _name + " on " + _target.getName() + " had a null raw result value");
					}
					else
					{
						SerializationOptions options = new SerializationOptions(new SerializationOption[0]);
						JSONObject jsonObject = serviceResult.toJSON(options);
						_logger.debug("Service " + _name + " on " + _target.getName() + " had a raw result value of " + JSONUtilities.writeJSON(jsonObject));
					}
				}

				// Handle return value
				FieldDefinition fd = serviceDefinition.getResultType();

				if(isTraceActive && _logger.isDebugEnabled())
				{
					_logger.debug("Service " + _name + " on " + _target.getName() + " has a return type of " + fd.getBaseType().name());
				}
				// A NOTHING result type falls through to the final return null, whatever the
				// service returned.
				if(fd.getBaseType() != BaseTypes.NOTHING)
				{
					// An INFOTABLE result is handed whole to the context's wrap factory rather
					// than being unpacked.
					if(fd.getBaseType() == BaseTypes.INFOTABLE)
						return cx.getWrapFactory().wrap(cx, scope, serviceResult, null);
					else
					{
						// For a single-valued type the answer is row 0's field named by the result
						// definition. For example, if the result field is result and row 0 holds
						// result = "ok", the script receives the wrapped "ok".
						int rows = serviceResult.getRowCount();
						// An empty result table gives null, the same as a row without the result
						// field.
						if(rows > 0)
						{
							ValueCollection returnValues = serviceResult.getRow(0);
							IPrimitiveType returnValuePrimitives = returnValues.get(fd.getName());
							if(returnValuePrimitives == null)
							{
								if(isTraceActive && _logger.isDebugEnabled())
								{
									_logger.debug("Service " + _name + " on " + _target.getName() + " had a result value of null");
								}
								return null;
							}
							else
							{
								if(isTraceActive && _logger.isDebugEnabled())
								{
									_logger.debug("Service " + _name + " on " + _target.getName() + " had a result value of " + returnValuePrimitives.getStringValue());
								}
								// JSON and QUERY results are stored as strings, so Rhino's
								// JsonParser turns them into native script objects instead of Java
								// wrappers.
								if((fd.getBaseType() == BaseTypes.JSON) || (fd.getBaseType() == BaseTypes.QUERY))
								{
									return new JsonParser(cx, scope).parseValue(returnValuePrimitives.getStringValue());
								}
								else
									return cx.getWrapFactory().wrap(cx, scope, returnValuePrimitives.getValue(), null);
							}
						}
						else
						{
							if(isTraceActive && _logger.isDebugEnabled())
							{
								_logger.debug("Service " + _name + " on " + _target.getName() + " had no rows in the result infotable, so null is being returned");
							}
							return null;
						}
					}
				}
				else
				{
					if(isTraceActive && _logger.isDebugEnabled())
						_logger.debug("Service " + _name + " on " + _target.getName() + " had no return type (was NOTHING)");
				}
			}
			else
				throw new Exception("Service : [" + this._name + "] not found on " + this._target.getName());
		}
		catch(Exception e)
		{
			// throwAsScriptRuntimeEx always throws, so the final return is reached only on the
			// NOTHING path.
			Context.throwAsScriptRuntimeEx(e);
		}
		return null;
	}

	/**
	 * Calling with new gives null, and the Scriptable members below are no-ops, so only direct
	 * calls do anything.
	 */
	@Override
	public Scriptable construct(Context cx, Scriptable scope, Object[] args)
	{
		return null;
	}

	@Override
	public void delete(String name)
	{
	}

	@Override
	public void delete(int index)
	{
	}

	@Override
	public Object get(String name, Scriptable start)
	{
		return null;
	}

	@Override
	public Object get(int index, Scriptable start)
	{
		return null;
	}

	@Override
	public String getClassName()
	{
		return null;
	}

	@Override
	public Object getDefaultValue(Class<?> hint)
	{
		return null;
	}

	@Override
	public Object[] getIds()
	{
		return null;
	}

	@Override
	public Scriptable getParentScope()
	{
		return null;
	}

	@Override
	public Scriptable getPrototype()
	{
		return null;
	}

	@Override
	public boolean has(String name, Scriptable start)
	{
		return false;
	}

	@Override
	public boolean has(int index, Scriptable start)
	{
		return false;
	}

	@Override
	public boolean hasInstance(Scriptable instance)
	{
		return false;
	}

	@Override
	public void put(String name, Scriptable start, Object value)
	{
	}

	@Override
	public void put(int index, Scriptable start, Object value)
	{
	}

	@Override
	public void setParentScope(Scriptable parent)
	{
	}

	@Override
	public void setPrototype(Scriptable prototype)
	{
	}

}
