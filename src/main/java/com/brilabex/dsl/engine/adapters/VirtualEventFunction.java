/*
 * Lets a script fire a named event on an event provider by calling it like a function. call checks
 * visibility and event invoke authorization, then takes exactly one argument. A script object or
 * array is converted to JSON and typed against the event's data shape, and the event fires with
 * the current time. Any failure, including a missing or wrong-typed argument or an unknown event,
 * is rethrown as a script runtime error. The remaining Scriptable members are empty stubs, so the
 * object supports only being called.
 */
package com.brilabex.dsl.engine.adapters;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.MetadataUtilities;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.dsl.engine.DSLProcessor;
import com.brilabex.dsl.utils.ValueConverter;
import com.brilabex.entities.interfaces.IEventProvider;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.security.permissions.IVisibilitySecurableEntity;
import com.brilabex.security.utils.SecurityUtilities;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.webservices.context.ThreadLocalContext;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.slf4j.Logger;

public class VirtualEventFunction implements Function
{

	/**
	 * The logger is the script logger keyed on DSLProcessor, so event calls log next to other
	 * script output.
	 */
	private static Logger _logger = LogUtilities.getInstance().getScriptLogger(DSLProcessor.class);

	private String _name;
	private IEventProvider _target;

	/**
	 * Holds the target provider and event name only; the event definition is looked up again on
	 * each call.
	 */
	VirtualEventFunction(IEventProvider target, String name)
	{
		this._target = target;
		this._name = name;
	}

	@Override
	public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
	{
		try
		{
			// The trace flag is read once per call and, with debug level, gates every debug line
			// below.
			boolean isTraceActive = ThreadLocalContext.isTraceActive(); 
			if(isTraceActive && _logger.isDebugEnabled())
				_logger.debug("Calling event " + _name + " on " + _target.getName());

			// Ensure that the current user has authorization to invoke the specified event
			if(_target instanceof IVisibilitySecurableEntity && !(((IVisibilitySecurableEntity)_target).isVisible(false)))
			{
				// A target the user cannot see is reported as not existing, so the error does not
				// reveal that it exists.
				_logger.error("User does not have visibility permission for " + _target.getName());
				throw new RuntimeException("Entity [" + _target.getName() + "] does not exist");
			}
			// The authorization check runs before the argument is read, so no payload conversion
			// happens first.
			SecurityUtilities.checkEventInvokeAuthorization(_target, _name, ThreadLocalContext.getSecurityContext(), false);

			// This function can have a single parameter (which is properties of the event object)
			if(args.length == 1)
			{
				// An argument that comes out null, such as null or undefined, is reported as a
				// missing parameter; any value other than a script object or array is rejected as
				// the wrong type.
				Object paramValue = Context.jsToJava(args[0], ScriptRuntime.ObjectClass);
				SerializationOptions options = new SerializationOptions(new SerializationOption[0]);
				if(paramValue != null)
				{
					JSONObject jsonObject = null;
					if(paramValue instanceof NativeObject)
					{
						// Convert the JavaScript object to a JSONObject
						jsonObject = ValueConverter.NativeObjectToJSON((NativeObject) paramValue, scope);
					}
					else if(paramValue instanceof NativeArray)
					{
						// Convert input array into a JSONObject with generated name 
						jsonObject = JSONUtilities.wrapJSONArray(ValueConverter.NativeArrayToJSON((NativeArray)paramValue, scope));
					}
					else
						throw new Exception("Invalid parameter type for event : [" + this._name + "] on " + this._target.getName());

					// The JSON payload is written to the log only while tracing, since serializing
					// it costs time.
					if(isTraceActive && _logger.isDebugEnabled())
						_logger.debug("Firing event " + _name + " on " + _target.getName() + " with data " + JSONUtilities.writeJSON(jsonObject));
					// The event definition is resolved only after the payload converts, so a bad
					// payload fails before an unknown event name would.
					EventDefinition eventDefinition = _target.getInstanceEventDefinition(_name);
					if(eventDefinition != null)
					{
						ValueCollection valueCollection = new ValueCollection();
						try
						{
							// The JSON is read against the event's data shape, so fields get that
							// shape's types; any conversion failure is replaced by one generic
							// message.
							valueCollection = ValueCollection.fromJSONTyped(jsonObject, MetadataUtilities.getDataShapeDefinition(DataShapeManager.getInstance(), eventDefinition), options);
						}
						catch(Exception ex)
						{
							throw new Exception("Unable to Fire Event: Error Converting JSON To Value Collection");
						}
						// The event is stamped with the current time at firing, not a time
						// supplied by the script.
						_target.fireEvent(eventDefinition, new DateTime(), valueCollection);
					}
					else
						throw new Exception("Event [" + this._name + "] does not exist for thing " + this._target.getName());
				}
				else
					throw new Exception("Missing parameter for event : [" + this._name + "] on " + this._target.getName());
			}
			else
				throw new Exception("Too many parameters for event : [" + this._name + "] on " + this._target.getName());
		}
		catch(Exception e)
		{
			// Every exception, checked or not, reaches the script as a runtime error; on success
			// the call falls through and returns null.
			Context.throwAsScriptRuntimeEx(e);
		}
		return null;
	}

	/**
	 * Property access, prototype and scope members are no-ops that return null or false, because
	 * this object is never used as a container.
	 */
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

	/**
	 * Calling with new gives null; only plain calls do anything.
	 */
	@Override
	public Scriptable construct(Context cx, Scriptable scope, Object[] args)
	{
		return null;
	}

}
