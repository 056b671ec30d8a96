/*
 * Exposes one named public method of a Java target to Rhino scripts as a callable function. call
 * first checks the target's visibility, then picks a reflective overload from the argument count
 * and type. With no argument it uses the no-argument method; with one argument it tries a
 * JSONObject, Double, Integer and then String overload, in that order. Methods whose upper-cased
 * name starts with a read prefix are invoked directly. Every other invocation goes through
 * callInternal, which tells BindingContext that the owning adapter changed after a successful
 * call. Failures reach the script as Rhino runtime errors.
 */
package com.brilabex.dsl.engine.adapters;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.dsl.engine.DSLProcessor;
import com.brilabex.dsl.utils.ValueConverter;
import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.security.permissions.IVisibilitySecurableEntity;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.structs.Location;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.slf4j.Logger;

public final class BaseFunction implements Function 
{

    /**
     * Object whose method is invoked. Its runtime class, not a declared type, is searched for
     * overloads.
     */
    private Object _target;
    /**
     * Name of the method to look up. Overloads are resolved again on every call, not cached.
     */
    private String _method;
    /**
     * Upper-case prefixes that mark read methods, matched with startsWith against the upper-cased
     * method name.
     */
    private static List<String> readMethods = new ArrayList<String>();
    
    /**
     * Publisher handed to BindingContext after a non-read call. A null value skips notification.
     */
    ChangeStatePublisher adapter;
    
    static
    {
    	readMethods.add("FIND");
    	readMethods.add("FILTER");
    	readMethods.add("GET");
    	readMethods.add("CHECK");
    	readMethods.add("HAS");
    	readMethods.add("HAVE");
    	readMethods.add("IS");
    	readMethods.add("QUERY");
    	readMethods.add("READ");
    	readMethods.add("SEARCH");
    	readMethods.add("SORT");
    	readMethods.add("TOJSON");
    }
    /**
     * Logs under the DSLProcessor class. Debug output also needs the thread's trace flag to be
     * active.
     */
    private static Logger _logger = LogUtilities.getInstance().getScriptLogger(DSLProcessor.class);
    BaseFunction(Object target, String method,ChangeStatePublisher adapter)
    {
        super();
        _target = target;
        _method = method;
        this.adapter = adapter;
    }
    
    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) 
    {
        try
        {
            Class<?> thingClass = _target.getClass();
            // Read once, so every debug check in this call sees the same value.
            boolean isTraceActive = ThreadLocalContext.isTraceActive();
            if(isTraceActive && _logger.isDebugEnabled())
                _logger.debug("Calling base function " + _method + " with " + args.length + " parameters " + thingClass.getCanonicalName());
            
            // Hidden entities are reported to the script as nonexistent rather than as a
            // permission error. The name is empty when the target is not a RootEntity.
            if(_target instanceof IVisibilitySecurableEntity)
            {
                boolean isValidEntity = ((IVisibilitySecurableEntity)_target).isVisible();
                if(!isValidEntity)
                {
                    String name = "";
                    if (_target instanceof RootEntity) 
                        name=((RootEntity)_target).getName();
                    _logger.error("User does not have visibility permission " + name);
                    throw new RuntimeException("Entity [" + name+ "] does not exist");
                }
            }

            int iParams = args.length;

            if (iParams > 0)
            {
                // only a single parameter is supported
                if(iParams == 1)
                {
                    // Converts the script value to a Java object. If the result is null, none of
                    // the branches below runs and call ends by returning null.
                    Object paramValue = Context.jsToJava(args[0], ScriptRuntime.ObjectClass);
                    Method m = null;
                    if (null != paramValue)
                    {

                        // check for an overload taking a JSONObject
                        try
                        {
                            // getMethod finds only public methods, inherited ones included. A
                            // failed lookup is swallowed, so m stays null and the next overload is
                            // tried.
                            m = thingClass.getMethod(_method, org.json.JSONObject.class);

                        }
                        catch (Exception e)
                        {
                        }
                        // Once a JSONObject overload exists, the Double, Integer and String
                        // overloads are never tried, even if the argument would fit one of them.
                        if (m != null)
                        {
                            JSONObject jsonObject = null;
                            if (paramValue instanceof JSONObject)
                            {
                                if(isTraceActive && _logger.isDebugEnabled()) _logger.debug("BaseFunction argument was a JSONObject in " + _method);
                                jsonObject = (JSONObject)paramValue;
                            }
                            else if(paramValue instanceof NativeObject) {
                                if(isTraceActive && _logger.isDebugEnabled()) _logger.debug("BaseFunction argument was a Native Object in " + _method);
                                // Plain script objects and arrays are converted through
                                // ValueConverter. An array is then wrapped by JSONUtilities so it
                                // fits the single JSONObject parameter.
                                jsonObject = ValueConverter.NativeObjectToJSON((NativeObject) paramValue, scope);
                            }
                            else if (paramValue instanceof NativeArray)
                            {
                                JSONArray col = ValueConverter.NativeArrayToJSON((NativeArray)paramValue, scope);
                                jsonObject = JSONUtilities.wrapJSONArray(col);
                            }
                            else if (paramValue instanceof ValueCollection)
                            {
                                if(isTraceActive && _logger.isDebugEnabled()) _logger.debug("BaseFunction argument was a ValueCollection in " + _method);
                                jsonObject = ((ValueCollection)paramValue).toJSON();
                            }
                            else if(paramValue instanceof InfoTable)
                            {
                                if(isTraceActive && _logger.isDebugEnabled()) _logger.debug("BaseFunction argument was an InfoTable in " + _method);
                                // An empty option set is passed, so the table is serialized with
                                // no SerializationOption flags.
                                SerializationOptions options = new SerializationOptions(new SerializationOption[] {});
                                jsonObject = ((InfoTable)paramValue).toJSON(options);
                            }
                            else if(paramValue instanceof Location)
                            {
                            	if(isTraceActive && _logger.isDebugEnabled()) _logger.debug("BaseFunction argument was a Location in " + _method);
                                jsonObject = ((Location)paramValue).toJSON();
                            }
                            
                            // jsonObject stays null when the argument is none of the handled
                            // types, such as a plain number or string. The call then returns null
                            // without invoking the method.
                            if(jsonObject != null)
                            {
                                if(isTraceActive && _logger.isDebugEnabled()) _logger.debug("Calling BaseFunction " + _method + " with JSONObject " + JSONUtilities.writeJSON(jsonObject));
                                boolean isRead = false;
                                // read methods are invoked directly without notifying bindings
                                for(String name : readMethods)
                                {
                                	// For example, a method named findAll upper-cases to FINDALL
                                	// and matches FIND. It is invoked and its result returned at
                                	// once, with no binding notification.
                                	if(_method.toUpperCase().startsWith(name))
                                	{
                                		isRead = true;
                                		return m.invoke(_target, jsonObject);
                                	}
                                }
                                // Reached only when no prefix matched, since a match returns from
                                // inside the loop.
                                if(isRead == false)
                                {
                                	return callInternal(m,new Object[] { jsonObject });
                                }
                            }
                            else
                            {
                                if(isTraceActive && _logger.isDebugEnabled()) _logger.debug("BaseFunction argument was null in " + _method);
                                return null;
                            }
                        }

                        // check for an overload taking a Double
                        else
                        {
                            try
                            {
                                // Tried only when no public JSONObject overload exists.
                                m = thingClass.getMethod(_method, Double.class);

                            }catch (Exception e){}

                            if(m != null)
                            {
                                // The Double overload goes through callInternal, so bound
                                // listeners are notified. A non-Double argument, such as a string,
                                // fails the cast and surfaces as a script error.
                                if(isTraceActive && _logger.isDebugEnabled()) _logger.debug("Calling BaseFunction " + _method + " with Double " + ((Double)paramValue).toString());
                            	return callInternal(m,new Object[] { (Double)paramValue });

                            }

                            // check for an overload taking an Integer
                            else
                            {
                                try
                                {
                                    m = thingClass.getMethod(_method, Integer.class);

                                }catch (Exception e){}

                                if(m != null)
                                {
                                    if(isTraceActive && _logger.isDebugEnabled()) _logger.debug("Calling BaseFunction " + _method + " with Integer " + ((Double)paramValue).toString());
                                    // The argument is read as a Double and truncated toward zero,
                                    // so 3.7 arrives as Integer 3.
                                    return callInternal(m,new Object[] { new Integer(((Double)paramValue).intValue()) });

                                }

                                // check for an overload taking a String
                                else
                                {
                                    try
                                    {
                                        // This is the last overload tried. The argument is cast to
                                        // String, so a number passed here fails the cast and
                                        // becomes a script error.
                                        m = thingClass.getMethod(_method, String.class);

                                    }catch (Exception e){}

                                    if(m != null)
                                    {
                                        if(isTraceActive && _logger.isDebugEnabled()) _logger.debug("Calling BaseFunction " + _method + " with String " + (String)paramValue);
                                        return callInternal(m,new Object[] { (String)paramValue });
                                    }
                                    // No public overload taking any of the four supported
                                    // parameter types exists.
                                    throw new Exception("Cannot find function : [" + _method + "]");
                                }
                            }
                        }

                    }
                }
                else
                {
                    // Two or more arguments are rejected outright; no multi-argument overload is
                    // looked up.
                    throw new Exception("Too many parameters for function : [" + _method + "]");
                }
            }
            else
            {
                Method m = null;
                // getMethod throws NoSuchMethodException when no public no-argument method exists.
                // The catch below turns that into a script error.
                m = thingClass.getMethod(_method);
                if (null != m)
                {
                    if(isTraceActive && _logger.isDebugEnabled()) _logger.debug("Calling BaseFunction " + _method + " with no arguments");
                    return callInternal(m,null);
                }
                throw new Exception("Cannot find function : [" + _method + "]");
            }
        }
        catch(Exception e)
        {
            // Rethrows as a Rhino runtime exception. The return below is therefore reached only
            // when the single argument converted to null.
            Context.throwAsScriptRuntimeEx(e);
        }

        return null;
    }
    
    /**
     * Invokes m on the target and, only if the invocation succeeds, notifies BindingContext about
     * the adapter. A null params array means no arguments.
     */
    private Object callInternal(Method m,Object[] params)
    {
    	Object result = null;
        try {
             result = m.invoke(_target, params);
            // A failed invocation jumps straight to the catch, so listeners are not told about a
            // change that did not happen.
            if(adapter != null)
            	BindingContext.notifyInContext(adapter);
        } catch (Exception e) {
            Context.throwAsScriptRuntimeEx(e);
        }
        return result;
    }

    /**
     * The Scriptable members are stubs. The function exposes no properties, prototype, parent
     * scope or ids, and it ignores writes and deletes.
     */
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
    public void put(String name, Scriptable start, Object value) 
    {

    }

    @Override
    public void put(int index, Scriptable start, Object value) 
    {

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
    public Scriptable getPrototype() 
    {
        return null;
    }

    @Override
    public void setPrototype(Scriptable prototype) 
    {

    }

    @Override
    public Scriptable getParentScope() 
    {
        return null;
    }

    @Override
    public void setParentScope(Scriptable parent) 
    {

    }

    @Override
    public Object[] getIds() 
    {
        return null;
    }

    /**
     * Returns null for every hint.
     */
    @Override
    public Object getDefaultValue(Class<?> hint) 
    {
        return null;
    }

    @Override
    public boolean hasInstance(Scriptable instance) 
    {
        return false;
    }

    /**
     * Using the function with new yields null instead of an object.
     */
    @Override
    public Scriptable construct(Context cx, Scriptable scope, Object[] args) 
    {
        return null;
    }

    @Override
    public String getClassName() 
    {
        return null;
    }

}
