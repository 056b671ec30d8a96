/*
 * Exposes an InfoTable to Rhino scripts as an object whose numeric indexes address rows and whose
 * names address either a built-in table function or a field of the first row. Reads wrap each row
 * or field value in a WrappableProperty before handing it to the context's wrap factory. Writes
 * convert script values into typed primitives chosen by the field definition's base type. Each
 * change to the row list or to row 0 goes through notifyOnUpdate, and Java failures reach the
 * script as Rhino script runtime exceptions.
 */
package com.brilabex.dsl.engine.adapters;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.dsl.engine.DSLConverter;
import com.brilabex.dsl.engine.DSLProcessor;
import com.brilabex.dsl.utils.ValueConverter;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.JSONPrimitive;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.slf4j.Logger;

public final class BrilabexInfoTableAdapter extends BaseAdapter {
	/**
	 * Names in this set win over fields: get returns a new BaseFunction for them before any field
	 * lookup, so a field called, for example, Sort cannot be read by name through this adapter.
	 */
	private static final HashSet<String> BUILTIN_FUNCTIONS = new HashSet<String>(Arrays.asList("AddField", "AddRow",
			"RemoveField", "RemoveRow", "RemoveAllRows", "RowCount", "Sort", "Filter", "Find", "Delete", "ToJSON"));
	
	/**
	 * Messages go to the script logger obtained for DSLProcessor; each debug call below is guarded
	 * by both the thread's trace flag and the logger level, so message strings are only built when
	 * they will be written.
	 */
	private static Logger _logger = LogUtilities.getInstance().getScriptLogger(DSLProcessor.class);

	BrilabexInfoTableAdapter(Scriptable scope, Object prop, Class staticType, String propertyName) {
		super(scope, prop, staticType, propertyName);
	}

	public InfoTable getInfoTable() {
		return (InfoTable) javaObject;
	}

	@Override
    public boolean has(int index, Scriptable start) {
        // An index counts as present only within the current row list, so a negative index or one
        // equal to the row count reports false.
        return index >= 0 && index < getInfoTable().getRows().size();
    }
	
	@Override
	public boolean has(String name, Scriptable start) {
		// Properties known to the base adapter are checked first; otherwise the name is present
		// when the table defines a field of that name, even if the table has no rows.
		if (super.has(name, start)) {
			return true;
		}

		return getInfoTable().getField(name) != null;
	}

	@Override
	public void delete(int index) {
		try {
			// Removing a row shifts later rows down; any RuntimeException from the row list is
			// rethrown to the script as a script runtime exception.
			getInfoTable().getRows().remove(index);
			notifyOnUpdate();
		} catch (RuntimeException e) {
			Context.throwAsScriptRuntimeEx(e);
		}
	}

	@Override
	public Object get(int index, Scriptable start) {
		Context cx = Context.getCurrentContext();

		try {
			// The row is wrapped together with this adapter and its index, so the script receives
			// the wrap factory's object for that row rather than the raw ValueCollection.
			return cx.getWrapFactory().wrap(cx, this, new WrappableProperty(this, getInfoTable().getRows().get(index), index), null);
		} catch (RuntimeException e) {
			Context.throwAsScriptRuntimeEx(e);
			// Context.throwAsScriptRuntimeEx always throws, so this return only satisfies the
			// compiler.
			return Scriptable.NOT_FOUND;
		}
	}
	
	@Override
	public Object get(String name, Scriptable start) {
		if (BUILTIN_FUNCTIONS.contains(name)) {
			return new BaseFunction(getInfoTable(), name, this);
		}
		
		boolean isTraceActive = ThreadLocalContext.isTraceActive();
		if (isTraceActive && _logger.isDebugEnabled()) {
			_logger.debug("Getting field " + name + " from infotable");
		}

		// Field names resolve against row 0 only; for example, with a field Temp and two rows
		// holding 5 and 9, t.Temp yields the wrapped 5.
		if (getInfoTable().getField(name) != null) {
			Context cx = Context.getCurrentContext();

			try {
				// A defined field on an empty table reads as null rather than falling through to
				// the base adapter.
				if (getInfoTable().getRowCount() <= 0) {
					if (isTraceActive && _logger.isDebugEnabled()) {
						_logger.debug("In get, field " + name + " was found, but the table had no rows");
					}
					
					return null;
				} else {
					if (isTraceActive && _logger.isDebugEnabled()) {
						_logger.debug("In get, field " + name + " was found with a value of " + getInfoTable().getRows().get(0).getStringValue(name));
					}
					
					return cx.getWrapFactory().wrap(cx, this, new WrappableProperty(this, getInfoTable().getRows().get(0).getValue(name), name), null);
				}
			} catch (RuntimeException e) {
				Context.throwAsScriptRuntimeEx(e);
			}
		} else {
			if (isTraceActive && _logger.isDebugEnabled()) {
				_logger.debug("Field " + name + " was not found");
			}
		}
		
		// Names that are not fields of the table fall back to the base adapter's lookup.
		return super.get(name, start);
	}

	@Override
	public void put(String name, Scriptable start, Object value) {
		boolean isTraceActive = ThreadLocalContext.isTraceActive();
		if (isTraceActive && _logger.isDebugEnabled()) {
			_logger.debug("Putting field " + name + " with a value of " + value.toString());
		}
		
		// Unlike get, put accepts only defined field names; any other name ends in the Invalid
		// Field Name error below instead of creating a property.
		FieldDefinition fieldDefinition = getInfoTable().getField(name);
		if (fieldDefinition != null) {
			if (isTraceActive && _logger.isDebugEnabled()) {
				_logger.debug("In put, field " + name + " was of type " + fieldDefinition.getBaseType().name());
			}
			
			try {
				// Writing a field on an empty table first appends an empty row, so the assignment
				// below has a row 0 to target; for example, t.Temp = 5 on a table with no rows
				// leaves one row holding Temp.
				if (getInfoTable().getRowCount() <= 0) {
					if (isTraceActive && _logger.isDebugEnabled()) {
						_logger.debug("In put of " + name + ", the table had no rows, so a row is being added");
					}
					
					ValueCollection values = new ValueCollection();
					getInfoTable().addRow(values);
					notifyOnUpdate();
				}

				if (value instanceof InfoTable) {
					if (isTraceActive && _logger.isDebugEnabled()) {
						_logger.debug("In put of " + name + ", the value being assigned was an InfoTable");
					}
					
					InfoTable table = (InfoTable) value;

					// An InfoTable may only be stored in an INFOTABLE field; the Exception thrown
					// here is caught below and surfaces as a script error.
					if (fieldDefinition.getBaseType() != BaseTypes.INFOTABLE) {
						throw new Exception("Unable To Assign InfoTable To Field " + name);
					}

					// The key comes from the field definition rather than from the name the script
					// used.
					getInfoTable().getRow(0).put(fieldDefinition.getName(), new InfoTablePrimitive(table));
					
					notifyOnUpdate();
				} else {
					BaseTypes baseType = fieldDefinition.getBaseType();

					// If this dest type is JSON , handle it here.
					if ((baseType == BaseTypes.JSON) || (baseType == BaseTypes.QUERY)) {
						// Script objects are converted straight to a JSONObject, keeping their
						// nested structure, instead of going through jsToJava.
						if (value instanceof NativeObject) {
							if (isTraceActive && _logger.isDebugEnabled()) {
								_logger.debug("In put of " + name + ", the value being assigned was a NativeObject");
							}
							
							JSONObject jsonObject = ValueConverter.NativeObjectToJSON((NativeObject) value, start);
							
							if (isTraceActive && _logger.isDebugEnabled()) {
								_logger.debug("In put of " + name + ", the value being assigned was converted to " + JSONUtilities.writeJSON(jsonObject));
							}
							
							getInfoTable().getRow(0).put(fieldDefinition.getName(), new JSONPrimitive(jsonObject));
						}
						else if (value instanceof NativeArray) {
							if (isTraceActive && _logger.isDebugEnabled()) {
								_logger.debug("In put of " + name + ", the value being assigned was a NativeArray");
							}
							
							// A script array becomes a JSONArray, which passes through
							// JSONUtilities.wrapJSONArray before it is stored as a JSONPrimitive.
							JSONArray jsonArray = ValueConverter.NativeArrayToJSON((NativeArray) value, start);

							if (isTraceActive && _logger.isDebugEnabled()) {
								_logger.debug("In put of " + name + ", the value being assigned was converted to " + jsonArray.toString(4));
							}
							
							getInfoTable().getRow(0).put(fieldDefinition.getName(), new JSONPrimitive(JSONUtilities.wrapJSONArray(jsonArray)));
							
						}
						else {
							// Any other value, such as a string, is unwrapped to a Java object and
							// normalized by DSLConverter before ConvertToPrimitive builds the
							// primitive for this base type.
							Object javaObject = Context.jsToJava(value, ScriptRuntime.ObjectClass);
							
							if (isTraceActive && _logger.isDebugEnabled()) {
								_logger.debug("In put of " + name + ", the value being assigned was a generic Object");
							}
							
							javaObject = DSLConverter.convert(javaObject, start);
		
							JSONPrimitive convertedValue = (JSONPrimitive)BaseTypes.ConvertToPrimitive(javaObject, baseType);
		
							if (isTraceActive && _logger.isDebugEnabled()) {
								_logger.debug("In put of " + name + ", the value being assigned was converted to " + JSONUtilities.writeJSON(convertedValue.getValue()));
							}
							
							getInfoTable().getRow(0).put(fieldDefinition.getName(), convertedValue);
						}
						
						// One notification covers all three JSON branches above.
						notifyOnUpdate();

					} else {
						// in this case we are trying to assign a value to a simple type InfoTable.
						
						if (isTraceActive && _logger.isDebugEnabled()) {
							_logger.debug("In put, trying to convert the value of " + name);
						}
						
						// For every other base type the value is unwrapped, normalized and
						// converted to the field's base type, so the stored primitive's type
						// follows the field definition, not the script value.
						Object javaObject = Context.jsToJava(value, ScriptRuntime.ObjectClass);
						javaObject = DSLConverter.convert(javaObject, start);

						IPrimitiveType convertedValue = BaseTypes.ConvertToPrimitive(javaObject, baseType);
						
						if (isTraceActive && _logger.isDebugEnabled()) {
							_logger.debug("In put, the value is being assigned from an InfoTable to an InfoTable");
						}
						
						getInfoTable().getRow(0).put(fieldDefinition.getName(), convertedValue);
						
						notifyOnUpdate();
					}
				}
			} catch (Exception e) {
				// Any failure, including conversion errors and the INFOTABLE type check above, is
				// rethrown as a script runtime exception.
				Context.throwAsScriptRuntimeEx(e);
			}
		} else {
			Context.throwAsScriptRuntimeEx(new Exception("Invalid Field Name: " + name));
		}
	}

	@Override
	public void put(int index, Scriptable start, Object value) {
		boolean isTraceActive = ThreadLocalContext.isTraceActive();
		if (isTraceActive && _logger.isDebugEnabled()) {
			_logger.debug("Putting row " + index + " to table with a value of " + value.toString());
		}
		
		try {
			// Assigning by index replaces the row at that index rather than appending; the
			// unwrapped value must be a ValueCollection, otherwise the cast's ClassCastException
			// is rethrown as a script error.
			getInfoTable().getRows().set(index, (ValueCollection) Context.jsToJava(value, ScriptRuntime.ObjectClass));
			notifyOnUpdate();
		} catch (RuntimeException e) {
			Context.throwAsScriptRuntimeEx(e);
		}
	}

	@Override
	public String getClassName() {
		return "BrilabexInfoTableObject";
	}

	@Override
	public Object[] getIds() {
		// No ids are reported, so enumerating the adapter in script lists neither rows nor fields.
		return new Object[0];
	}

	@Override
	public String toString() {
		return javaObject.toString();
	}
	
	private void notifyOnUpdate() {
		// Skip the binding notification when the parent is a plain NativeObject.
		if (!(parent instanceof NativeObject)) {
			// Any parent that is not a NativeObject, including a null parent, leads to
			// BindingContext being told that this adapter changed.
			BindingContext.notifyInContext(this);
		}
	}
	
	@Override
    public void notifyOnChange(String name , Scriptable start,  Object value ) { 
		// Both notifyOnChange overloads ignore the name or index and the value, and report the
		// table as a whole through notifyOnUpdate.
		notifyOnUpdate();
 	}		
	
	@Override
	public void notifyOnChange(int name, Scriptable start, Object value) {
		notifyOnUpdate();
	}
}
