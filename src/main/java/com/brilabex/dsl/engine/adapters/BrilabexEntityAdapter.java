/*
 * Exposes a wrapped entity to Rhino scripts as an object whose members are the entity's services,
 * events and properties. Reads resolve a name first as a service, then as an event, then as a
 * property, and return a callable wrapper or a wrapped copy of the property value. Writes convert
 * the script value to the property's base type and store it either through the normal setter or,
 * when reached from notifyOnChange, through the cache-only setter. When the entity is
 * visibility-securable, a failed visibility check stops both reads and writes, and failures are
 * rethrown to the script as runtime errors.
 */
package com.brilabex.dsl.engine.adapters;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.dsl.engine.DSLConverter;
import com.brilabex.dsl.engine.DSLProcessor;
import com.brilabex.dsl.utils.ValueConverter;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.interfaces.IEventProvider;
import com.brilabex.entities.interfaces.IPropertyProvider;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.security.permissions.IVisibilitySecurableEntity;
import com.brilabex.security.users.RunAsUserUtilities;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.INamedObject;
import com.brilabex.types.InfoTable;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.JSONPrimitive;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.ArrayList;

import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.slf4j.Logger;

public final class BrilabexEntityAdapter extends BaseAdapter {

	
	/**
	 * The logger is registered under the DSLProcessor class, so trace output from this adapter
	 * appears in that processor's script log category.
	 */
	private static Logger _logger = LogUtilities.getInstance().getScriptLogger(DSLProcessor.class);

	/*
	 * ID array returned for enumeration; never populated
	 */
	private Object[] _ids = null;
	
	
	/**
	 * Constructs a script object of an entity.
	 * @param scope
	 * @param javaObject
	 * @param staticType
	 * @param propertyName
	 */
	BrilabexEntityAdapter(Scriptable scope, Object javaObject, Class staticType, String propertyName) {
		super(scope, javaObject, staticType, propertyName);
	}
	
	
	/**
	 * Does nothing; deleting members of an entity is not supported.
	 * @param name
	 */
	public void delete(String name) {
	}
	
	
	/**
	 * returns the brilabex entity object for this adapter
	 * @return
	 */
	INamedObject getEntity() {
		return (INamedObject)javaObject;	
	}
	
	
	/**
	 * gets the industrial object as a property provider
	 * @return
	 */
	private IPropertyProvider getPropertyProvider() {
		return (IPropertyProvider)javaObject;
	}
	
	/**
	 * gets the industrial object as a service provider
	 * @return
	 */
	private IServiceProvider getServiceProvider() {
		return (IServiceProvider)javaObject;
	}
	
	/**
	 * gets the industrial object as an event provider
	 * @return
	 */
	private IEventProvider getEventProvider() {
		return (IEventProvider)javaObject;
	}
	
	/**
	 * tests to see if the industrial object is a property provider
	 * @return
	 */
	private boolean isPropertyProvider() {
		return javaObject instanceof IPropertyProvider;
	}
	
	/**
	 * tests to see if the industrial object is a service provider
	 * @return
	 */
	private boolean isServiceProvider() {
		return javaObject instanceof IServiceProvider;
	}
	
	/**
	 * tests to see if the industrial object is an event provider
	 * @return
	 */
	private boolean isEventProvider() {
		return javaObject instanceof IEventProvider;
	}
	
	
	/**
	 * checks whether the entity is visible to the logged
	 * in user. If it's not visible, throws an exception.
	 */
	
	private void returnIfVisible()
	{
		// A hidden entity raises the same "does not exist" message a script would see for a
		// missing one, so scripts cannot tell the two apart; the real reason is only logged.
		if (!(((IVisibilitySecurableEntity) javaObject).isVisible(true))) { 
			_logger.error("User does not have visibility permission for " + getEntity().getName());
			throw new RuntimeException("Entity [" + getEntity().getName() + "] does not exist");
		}
	}
	
	private boolean isVisibilitySecurable() {
		return javaObject instanceof IVisibilitySecurableEntity;
	}
	
	
	/**
	 * retrieves a property or a service/method from the object.
	 */
	public Object get(String name, Scriptable start) {
		Object value = Scriptable.NOT_FOUND;
		
		boolean isTraceActive = ThreadLocalContext.isTraceActive();

		// trace the code
		if (isTraceActive && _logger.isDebugEnabled()) {
			_logger.debug("Getting " + name +  " from entity " + getEntity().getName());
		}
		
		try {
			if (isVisibilitySecurable()) {
				// The check runs before any member lookup, so a hidden entity exposes no services,
				// events or properties at all.
				returnIfVisible();
			}
			
			// Lookup order matters: if a name is defined both as a service and as a property, the
			// service wins and the property is unreachable through this method.
			if (isServiceProvider()) {
				ServiceDefinition serviceDefinition = getServiceProvider().getInstanceServiceDefinition(name);
				if (serviceDefinition != null) {
					if (isTraceActive && _logger.isDebugEnabled()) {
						_logger.debug("Found a service " + name +  " in entity " + getEntity().getName());
					}
					
					// The service is not invoked here; the script receives a function object that
					// runs the service only when the script calls it.
					return new VirtualFunction(getServiceProvider(), name);
				}
			}
			if (isEventProvider()) {
				EventDefinition eventDefinition = getEventProvider().getInstanceEventDefinition(name);
				if (eventDefinition != null) {
					if (isTraceActive && _logger.isDebugEnabled()) {
						_logger.debug("Found an event " + name +  " in entity " + getEntity().getName());
					}
					
					return new VirtualEventFunction(getEventProvider(), name);
				}
			}
			if (isPropertyProvider() && getPropertyProvider().hasProperty(name)) {
				if (isTraceActive && _logger.isDebugEnabled()) {
					_logger.debug("Found a property " + name +  " in entity " + getEntity().getName());
				}
				
				// work on a clone of the property value
				IPrimitiveType rawValue = getPropertyProvider().getPropertyValue(name).clone();
				if (rawValue != null) {
					
					if (isTraceActive && _logger.isDebugEnabled()) {
						_logger.debug("The value for property " + name + " in entity " + getEntity().getName() + " was " + rawValue.getStringValue());
					}
					
					// Setting value here marks the lookup as found, but both branches below return
					// before the check after this block is reached.
					value = rawValue.getValue();
					
					Context cx = Context.getCurrentContext();
					// Boolean and numeric values are wrapped directly so scripts get plain
					// primitives; every other type is wrapped in a WrappableProperty that also
					// keeps this adapter and the property name alongside the value.
					if (rawValue.getBaseType() == BaseTypes.BOOLEAN || rawValue.getBaseType() == BaseTypes.NUMBER || rawValue.getBaseType() == BaseTypes.LONG || rawValue.getBaseType() == BaseTypes.INTEGER) {
						return cx.getWrapFactory().wrap(cx, this, value, null);
					}
					else {
						return cx.getWrapFactory().wrap(cx, this, new WrappableProperty(this, value, name), null);
					}
				}
			}

			if (value != Scriptable.NOT_FOUND) {
				if (isTraceActive && _logger.isDebugEnabled()) {
					_logger.debug("Getting " + name +  " in entity " + getEntity().getName() + " was unsuccessful - the name was not found");
				}
				return value;
			}
		} catch (Exception e) {
			// Any exception, including the visibility failure, becomes a Rhino script runtime
			// exception; that call always throws, so the NOT_FOUND return below is only reached
			// when no member matched.
			Context.throwAsScriptRuntimeEx(e);
		}
		
		// return not found
		return Scriptable.NOT_FOUND;
	}


	/**
	 * gets the class name
	 */
	
	public String getClassName() {
		// This is the class name Rhino reports for the wrapped entity, independent of the Java
		// class name.
		return "BrilabexThingObject";
	}


	/**
	 * gets the list of ID names
	 */
	
	public Object[] getIds() {
		return _ids;
	}


	/**
	 * delegates the membership check to the base adapter
	 */
	public boolean has(String name, Scriptable start) {

		return super.has(name, start);
	}



	/**
	 * puts a value into the object or sets a slot
	 */

	public void put(String name, Scriptable start, Object value)  {
		// Ordinary script assignment writes through setPropertyValue rather than the cache-only
		// setter.
		put(name, start, value, false);
	}
		
	
	/**
	 * Entities that are not property providers ignore writes silently. For property providers, the
	 * order is: visibility check, property existence check, enabled-user check, then type
	 * conversion and store.
	 */
	public void put(String name, Scriptable start, Object value, boolean setValueInCache)  {
		try {			
			if (isPropertyProvider()) {		
				if (isVisibilitySecurable()) {
					returnIfVisible();
				}
				
				if (!getPropertyProvider().hasProperty(name)) {
					// Assigning an unknown name fails rather than creating a new member, because
					// entity properties are fixed by the provider.
					throw new Exception("Property : [" + name + "] not found on " + getPropertyProvider().getName());
				}

				// verify the running user is enabled
				RunAsUserUtilities.isUserEnabled(ThreadLocalContext.getSecurityContext().getName());
				
				boolean isTraceActive = ThreadLocalContext.isTraceActive();
			
				// trace the code
				if (isTraceActive && _logger.isDebugEnabled()) {
					_logger.debug("Putting " + name +  " on entity " + getEntity().getName());
				}
				
				// An InfoTable is stored whole only into an INFOTABLE property. For any other
				// property type, the first field of the first row is used. For example, fields
				// [temp, unit] with row 0 temp=21.5 store 21.5 converted to the property's type. A
				// table with no rows or no fields writes nothing and only traces.
				if (value instanceof InfoTable) {
					if (isTraceActive && _logger.isDebugEnabled()) {
						_logger.debug("In put " + name +  " on entity " + getEntity().getName() + ", the value was an infotable");
					}
					
					// just handle the INFOTABLE value
					InfoTable table = (InfoTable)value;
					if (getPropertyProvider().getPropertyType(name) == BaseTypes.INFOTABLE) {
						if (isTraceActive && _logger.isDebugEnabled()) {
							_logger.debug("In put " + name +  " on entity " + getEntity().getName() + ", the destination was also an infotable");
						}
						
						setPropertyValue(name, new InfoTablePrimitive(table), setValueInCache);
					} else if (table.getRowCount() > 0) {
						ArrayList<String> fieldNames = table.getDataShape().getFields().getNames();
						if (fieldNames.size() > 0) {
							// The first field is taken from the data shape's name list, so which
							// column is used depends on that list's order.
							Object rawValue = table.getRow(0).getValue(fieldNames.get(0));
							rawValue = DSLConverter.convert(rawValue, start);
							IPrimitiveType convertedValue = BaseTypes.ConvertToPrimitive(rawValue, getPropertyProvider().getPropertyType(name));
							
							if (isTraceActive && _logger.isDebugEnabled()) {
								_logger.debug("In put " + name +  " on entity " + getEntity().getName() + ", the converted value was " + convertedValue.getStringValue());
							}
							
							setPropertyValue(name, convertedValue, setValueInCache);
						} else {
							if (isTraceActive && _logger.isDebugEnabled()) {
								_logger.debug("In put " + name +  " on entity " + getEntity().getName() + ", the value infotable had no fields");
							}
						}
					} else {
						if (isTraceActive && _logger.isDebugEnabled()) {
							_logger.debug("In put " + name +  " on entity " + getEntity().getName() + ", the value infotable had no rows");
						}
					}
				} else {
					// otherwise set directly to the primitive value
					BaseTypes baseType = getPropertyProvider().getPropertyType(name);
					
					if (isTraceActive && _logger.isDebugEnabled()) {
						_logger.debug("In put " + name +  " on entity " + getEntity().getName() + ", the field type was " + baseType.name());
					}
					
					// JSON and QUERY properties accept script objects and arrays by converting
					// them to org.json structures; any other value falls through to generic
					// conversion.
					if (baseType == BaseTypes.JSON  || baseType == BaseTypes.QUERY) {
						if (value instanceof NativeObject) {
							JSONObject jsonObject = ValueConverter.NativeObjectToJSON((NativeObject)value, start);
							
							if (isTraceActive && _logger.isDebugEnabled()) {
								_logger.debug("In put " + name +  " on entity " + getEntity().getName() + ", the JSONObject value was " + JSONUtilities.writeJSON(jsonObject));
							}
							
							setPropertyValue(name, new JSONPrimitive(jsonObject), setValueInCache);
						}
						else if (value instanceof NativeArray) {
							// The JSON array is passed through wrapJSONArray before being stored,
							// because the primitive is built from that wrapped result rather than
							// from the raw array.
							IPrimitiveType jsonPrim = 
									new JSONPrimitive(JSONUtilities.wrapJSONArray(ValueConverter.NativeArrayToJSON((NativeArray)value, start))); 
							setPropertyValue(name, jsonPrim, setValueInCache);
						}
						else {
							// this will get as accurate a conversion as it can make
							Object rawValue = Context.jsToJava(value, ScriptRuntime.ObjectClass);

							// Here jsToJava runs before DSLConverter, whereas the non-JSON branch
							// below applies DSLConverter first and jsToJava second.
							rawValue = DSLConverter.convert(rawValue, start);
							IPrimitiveType convertedValue = BaseTypes.ConvertToPrimitive(rawValue, baseType);
							
							if (isTraceActive && _logger.isDebugEnabled()) {
								_logger.debug("In put " + name +  " on entity " + getEntity().getName() + ", the converted value was " + convertedValue.getStringValue());
							}
							
							setPropertyValue(name, convertedValue, setValueInCache);
						}
					} else {
						
						// When another adapter is assigned, a binding between that adapter, this
						// adapter and the property name is recorded in BindingContext before the
						// value is converted and stored.
						if (value instanceof BaseAdapter) {
							BindingContext.addMappingToContext((BaseAdapter)value, this, name);
						} 

						// The value is unwrapped by DSLConverter, turned into a Java object by
						// jsToJava, and then coerced by ConvertToPrimitive to the property's
						// declared base type.
						IPrimitiveType convertedValue = BaseTypes.ConvertToPrimitive(Context.jsToJava(DSLConverter.convert(value, start), ScriptRuntime.ObjectClass), baseType);
						
						if (isTraceActive && _logger.isDebugEnabled()) {
							_logger.debug("In put " + name +  " on entity " + getEntity().getName() + ", the converted value was " + convertedValue.getStringValue());
						}

						setPropertyValue(name, convertedValue, setValueInCache);
					}
				}
			}
		} catch (Exception e) {
			// Missing properties, visibility failures, disabled users and conversion errors all
			// reach the script as a single script runtime exception.
			Context.throwAsScriptRuntimeEx(e);
		}
	}
	
	/**
	 * This is the only place the flag is used: true stores through setPropertyValueInCache and
	 * false through setPropertyValue.
	 */
	private void setPropertyValue(String name, IPrimitiveType convertedValue, boolean setValueInCache) throws Exception
	{
		if (setValueInCache)
		{
			getPropertyProvider().setPropertyValueInCache(name, convertedValue);
		}
		else
		{
			getPropertyProvider().setPropertyValue(name, convertedValue);
		}
	}
	
	/**
	 * returns the string form of the wrapped entity
	 */
	
	public String toString() {
		return javaObject.toString();
	}


	
	/**
	 * notifyOnChange runs the same checks and conversions as put, but stores the result with the
	 * cache-only setter.
	 */
	public void notifyOnChange(String name, Scriptable start, Object value) {
		put(name, start, value, true);	
	}
	
	
	/**
	 * Two adapters are equal when they are the same instance, or when base-class equality holds
	 * and both wrapped objects, cast to RootEntity, have equal names; a non-RootEntity wrapped
	 * object would fail the cast.
	 */
	public boolean equals(Object o) {
		if ( o == this ) {
			return true;
		}
		else if ( !(o instanceof BrilabexEntityAdapter) ) {
			return false;
		}
		else {
			BrilabexEntityAdapter adapter = (BrilabexEntityAdapter)o;
			// Both wrapped objects are cast to RootEntity here, so a wrapped object of another
			// type fails at this point instead of comparing as unequal.
			return super.equals(o) && ( ((RootEntity)javaObject).getName().equals(((RootEntity)adapter.javaObject).getName()) );
		}
	}
}
