/*
 * Holds one row of values as a map from field name to primitive and converts it to and from XML,
 * JSON, an InfoTable and a NamedValueCollection. The typed readers use a data shape to pick each
 * field's base type and fill missing fields from the shape's defaults. Of the writers, typed JSON
 * emits the shape's fields, while XML and untyped JSON emit the row's own keys. Getters return
 * null alike for an absent key and for a key mapped to null. The Set helpers convert any object to
 * the named base type before storing it.
 */
package com.brilabex.types.collections;

import com.brilabex.common.NamedValueCollection;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.primitives.IPrimitiveType;

import java.util.HashMap;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ValueCollection extends HashMap<String, IPrimitiveType> implements Cloneable
{
	private static final long serialVersionUID = 1L;
	
	public ValueCollection()
	{
	}

	public ValueCollection(int initialCapacity)
	{
		super(initialCapacity);
	}

	/**
	 * An absent key and a key mapped to null both give null; otherwise the primitive supplies its
	 * own serialized form.
	 */
	public Object getSerializedValue(String name) throws Exception
	{
	    if (this.containsKey(name))
	    {
	        IPrimitiveType value = this.get(name);
	        if(value != null)
	        {
	            return value.getSerializedValue();
	        }
	        else
	        {
	        	return null;
	        }
	    }
	    else
	    {
	        return null;
	    }
	}
	
	public void setValue(String name, IPrimitiveType value) throws Exception
	{
	    this.put(name, value);
	}

	/**
	 * The value is converted to the field's declared base type, then stored under the field's
	 * name. A failed conversion throws before put, leaving any earlier value in place.
	 */
	public void SetValue(FieldDefinition fieldDefinition, Object value) throws Exception
	{
	    this.put(fieldDefinition.getName(), BaseTypes.ConvertToPrimitive(value, fieldDefinition.getBaseType()));
	}
   
   /**
    * Each typed Set helper below routes here with its own base type.
    */
   public void SetValue(String name, Object value, BaseTypes baseType) throws Exception
   {
       this.put(name, BaseTypes.ConvertToPrimitive(value, baseType));
   }

	public void SetBooleanValue(String name, Object value) throws Exception
	{
		SetValue(name, value, BaseTypes.BOOLEAN);
	}

	public void SetNumberValue(String name, Object value) throws Exception
	{
		SetValue(name, value, BaseTypes.NUMBER);
	}

	public void SetIntegerValue(String name, Object value) throws Exception
	{
		SetValue(name, value, BaseTypes.INTEGER);
	}

	public void SetLongValue(String name, Object value) throws Exception
	{
		SetValue(name, value, BaseTypes.LONG);
	}

	public void SetImageValue(String name, Object value) throws Exception
	{
		SetValue(name, value, BaseTypes.IMAGE);
	}
	
	public void SetTagsValue(String name, Object value) throws Exception
	{
	    SetValue(name, value, BaseTypes.TAGS);
	}
    
    public void SetInfoTableValue(String name, Object value) throws Exception
    {
        SetValue(name, value, BaseTypes.INFOTABLE);
    }

	public void SetDateTimeValue(String name, Object value) throws Exception
	{
		SetValue(name, value, BaseTypes.DATETIME);
	}

	public void SetStringValue(String name, Object value) throws Exception
	{
		SetValue(name, value, BaseTypes.STRING);
	}

    public void SetLocationValue(String name, Object value) throws Exception
    {
        SetValue(name, value, BaseTypes.LOCATION);
    }

	public void SetXMLValue(String name, Object value) throws Exception
	{
		SetValue(name, value, BaseTypes.XML);
	}

	public void SetJSONValue(String name, Object value) throws Exception
	{
		SetValue(name, value, BaseTypes.JSON);
	}
	
	// Returns the JSON-serialized value of the named field, or null if it is absent.
	public Object getJSONSerializedValue(String name) throws Exception
	{
	    if (this.containsKey(name))
	    {
	        IPrimitiveType value = this.get(name);
	        if(value != null)
	        {
	            return value.getJSONSerializedValue();
	        }
	        else
	        {
	        	return null;
	        }
	    }
	    else
	    {
	        return null;
	    }
	}

	public Object getValue(String name)
	{
	    if (this.containsKey(name))
	    {
	        IPrimitiveType value = this.get(name);
	        if(value != null)
	        {
	            return value.getValue();
	        }
	        else
	        {
	        	return null;
	        }
	    }
	    else
	    {
	        return null;
	    }
	}
	
	/**
	 * Returns the string value of the named field, or null if it is absent.
	 */
	public String getStringValue(String name)
	{
	    if (this.containsKey(name))
	    {
	        IPrimitiveType value = this.get(name);
	        if(value != null)
	        {
	            return value.getStringValue();
	        }
	        else
	        {
	        	return null;
	        }
	    }
	    else
	    {
	        return null;
	    }
	}
	
	/**
	 * Returns the stored primitive itself, which is how ConfigurationTableCollection.setValue
	 * changes a row through it.
	 */
	public IPrimitiveType getPrimitive(String name)
	{
		if (this.containsKey(name))
	    {
			return this.get(name);
	    }
	    else
	    {
	        return null;
	    }
	}
	
	/**
	 * Each non-null primitive is replaced by its clone, and keys mapped to null stay mapped to
	 * null.
	 */
	@Override
	public ValueCollection clone()
	{
		ValueCollection values = new ValueCollection();
		for(String col : this.keySet())
		{
			IPrimitiveType value = this.get(col);
			values.put(col, value != null ? this.get(col).clone() : null);
		}
		return values;
	}

	/**
	 * The check is one-sided: only keys of this row are compared. So {a:1} matches {a:1, b:2}, but
	 * the reverse fails at b, which is null on the other side. Both sides null counts as equal,
	 * one null as a mismatch.
	 */
	public boolean matches(ValueCollection valuesToCompare) 
	{
	    for (String key : keySet())
	    {
	        IPrimitiveType myValue = getPrimitive(key);
	        IPrimitiveType otherValue = valuesToCompare.getPrimitive(key);
	        if(myValue == null)
	        {
	            if(otherValue != null)
	                return false;
	            else
	                continue;
	        }
	        else if(otherValue == null)
	        {
	            return false;
	        }
	        
	        try
	        {
    	        // Only a compare result of 0 counts as equal; a compare that throws counts as a
    	        // mismatch.
    	        if (myValue.compare(myValue, otherValue) == 0)
                {
                    // do nothing. This value matches
                }
                else
                {
                    // This doesn't match, so we know that the whole row doesn't.
                    return false;
                }
	        }
	        catch(Exception eCompare)
	        {
	            // Couldn't compare = not a match
	            return false;
	        }
	    }
	    return true;
	}

	public static ValueCollection fromXMLTyped(Element element, DataShapeDefinition type) throws Exception
	{
		return ValueCollection.fromXMLTyped(element, type, new SerializationOptions());
	}

	/**
	 * Each child element's tag is taken as the field name, and tags not in the shape are skipped.
	 * A conversion error is rethrown naming the field, so one bad field fails the whole row.
	 */
	public static ValueCollection fromXMLTyped(Element element, DataShapeDefinition type, SerializationOptions options) throws Exception
	{
		ValueCollection values = new ValueCollection();


		NodeList nlValues = element.getChildNodes();
		for (int i = 0; i < nlValues.getLength(); i++)
		{
			Node nValue = nlValues.item(i);

			if (nValue.getNodeType() == Node.ELEMENT_NODE)
			{
				Element eValue = (Element)nValue;

				String sFieldName = eValue.getNodeName();
				FieldDefinition fieldDefinition = type.getFieldDefinition(sFieldName);
				if(fieldDefinition != null)
				{
					try
					{
						IPrimitiveType value = BaseTypes.ConvertXMLToPrimitive(eValue, fieldDefinition.getBaseType(), options);
						if (value != null)
						{
							values.put(eValue.getNodeName(), value);
						}
					}
					catch(Exception eConvert)
					{
						throw new Exception("Conversion Error on Field " + sFieldName + " : " + eConvert.getMessage());
					}
				}
			}
		}

        // Runs after parsing, so a default fills only fields that had no element or whose
        // conversion returned null.
        for (FieldDefinition field : type.getFields().values())
        {
            if (values.get(field.getName()) == null)
            {
                // There is no data yet.  Check if the field has a default
                if (field.getDefaultValue() != null)
                {
                    values.put(field.getName(), field.getDefaultValue());
                }
            }
        }

		return values;
	}

	public Element toXMLTyped(Document doc, DataShapeDefinition td, String name) throws Exception
	{
		return this.toXMLTyped(doc, td, name, new SerializationOptions());
	}

	/**
	 * td is not consulted: one element is written per key of this row, named after the key, so
	 * keys must be valid XML names or createElement throws. Keys mapped to null are left out. A
	 * value whose toXML returns null still yields an empty element.
	 */
	public Element toXMLTyped(Document doc, DataShapeDefinition td, String name, SerializationOptions options) throws Exception
	{
	    Element eValues = doc.createElement(name);
	    
	    for (String fieldName : this.keySet())
	    {
	    	Element eValue = doc.createElement(fieldName);
	    	
	    	IPrimitiveType value = this.getPrimitive(fieldName);
	    	if(value != null)
	    	{
	    		Node eContent = this.getPrimitive(fieldName).toXML(eValue, options);
	    		if(eContent != null)
	    		{
	    			eValue.appendChild(eContent);
	    		}
	    		
	    		eValues.appendChild(eValue);
	    	}
	    }
	    
		return eValues;
	}
    
	/**
	 * The options do not change how a row is read.
	 */
	public static ValueCollection fromJSONTyped(JSONObject object, DataShapeDefinition type, SerializationOptions options) throws Exception
	{
		return ValueCollection.fromJSONTyped(object, type);
	}

	/**
	 * object must be a JSONObject or the cast throws. Only fields declared in the shape are read,
	 * and extra JSON keys are ignored. A missing, JSON null or unconvertible value falls back to
	 * the field's default if one exists; otherwise the field is left out. Unlike fromXMLTyped, a
	 * bad value never fails the row here.
	 */
	public static ValueCollection fromJSONTyped(Object object, DataShapeDefinition type) throws Exception
	{
		JSONObject jsonRow = (JSONObject)object;

        ValueCollection values = new ValueCollection();  // Allow all fields to contain nulls.

		for (FieldDefinition field : type.getFields().values())
		{
			Object oValue = jsonRow.opt(field.getName());
			// JSONObject.NULL is the sentinel org.json returns for an explicit null, so it is
			// tested by identity.
			if (oValue == null || oValue == JSONObject.NULL)
			{
                // There is no data yet.  Check if the field has a default
                if (field.getDefaultValue() != null)
                {
                    values.put(field.getName(), field.getDefaultValue());
                }
			}
			else
			{
				IPrimitiveType newValue = null;
				try
				{
					newValue = BaseTypes.ConvertToPrimitive(oValue, field.getBaseType());
					if (newValue != null)
					{
						values.put(field.getName(), newValue);
					}
				}
				catch (Exception eConvert)
				{
                    if (field.getDefaultValue() != null)
                    {
                        values.put(field.getName(), field.getDefaultValue());
                    }
				}
			}
		}
		return values;
	}
	
	/**
	 * Reads like fromJSONTyped but ignores defaults, so a missing or null field stays absent. A
	 * conversion error propagates instead of being absorbed.
	 */
	public static ValueCollection fromJSONTypedWithoutDefaults(JSONObject jsonObject, DataShapeDefinition type) throws Exception
	{
	    ValueCollection values = new ValueCollection();  // Allow all fields to contain nulls.
	    // Default values are ignored here.
        for (FieldDefinition field : type.getFields().values())
        {
            Object oValue = jsonObject.opt(field.getName());
            if (oValue == null || oValue == JSONObject.NULL)
            {
            	//do nothing because we don't have a value
            }
            else
            {
                IPrimitiveType newValue = BaseTypes.ConvertToPrimitive(oValue, field.getBaseType());
                if (newValue != null)
                {
                    values.put(field.getName(), newValue);
                }
            }
        }
        return values;
	}

	public JSONObject toJSONTyped(DataShapeDefinition td, SerializationOptions options) throws Exception
	{
		return this.toJSONTyped(td);
	}

	/**
	 * Emits only fields declared in td, skipping those whose serialized value is null; row keys
	 * not in the shape are dropped.
	 */
	public JSONObject toJSONTyped(DataShapeDefinition td) throws Exception
	{
		JSONObject row = JSONUtilities.createJSON();
		for (FieldDefinition field : td.getFields().values())
		{
		    Object value = getJSONSerializedValue(field.getName());
		    if(value != null)
		    {
			row.put(field.getName(), value);
		    }
		}
		return row;
	}
	
	/**
	 * Like toJSONTyped, except each INFOTABLE field's serialized JSON has its dataShape entry
	 * removed before being written.
	 */
	public JSONObject toJSONTypedLite(DataShapeDefinition td) throws Exception
	{
		JSONObject row = JSONUtilities.createJSON();
		for (FieldDefinition field : td.getFields().values())
		{
		    Object value = getJSONSerializedValue(field.getName());
		    if (field.getBaseType() == BaseTypes.INFOTABLE && value != null) {
		    	// The cast requires an INFOTABLE value to serialize to a JSONObject.
		    	JSONObject jsonValue = (JSONObject) value;
		    	jsonValue.remove("dataShape");
		    }
		    if(value != null)
		    {
			row.put(field.getName(), value);
		    }
		}
		return row;
	}

	/**
	 * A single field's JSON from the primitive's own toJSON with options, or null for an absent or
	 * null-valued key.
	 */
	public Object toJSON(String name, SerializationOptions options) throws Exception
	{
		IPrimitiveType value = this.get(name);
		return value == null ? null : value.toJSON(options);
	}

	/**
	 * options is dropped; the row's JSON is the same either way.
	 */
	public JSONObject toJSON(SerializationOptions options) throws Exception
	{
		return this.toJSON();
	}

	/**
	 * The JSON form of one value, or null when the key is absent or holds null.
	 */
	public JSONObject toJSON() throws Exception
	{
		// Writes every key of this row without needing a data shape, leaving out keys whose
		// serialized value is null.
		JSONObject row = JSONUtilities.createJSON();
		for (String fieldName : this.keySet())
		{		    
		    Object value = getJSONSerializedValue(fieldName);
		    if(value != null)
		    {
			row.put(fieldName, value);
		    }
		}
		return row;
	}
	
    public boolean has(String name)
    {
        return this.containsKey(name);
    }
    
    /**
     * Builds a one-row table with a field per key, typed by that key's primitive. Every key must
     * therefore hold a non-null primitive, since its base type defines the column.
     */
    public InfoTable toInfoTable()
    {
        InfoTable dt = new InfoTable();
        
        for(String column: keySet())
        {
            IPrimitiveType value = this.get(column);
            dt.addField(new FieldDefinition(column, value.getBaseType()));
        }
        dt.addRow(this);
        
        return dt;
    }
    
    /**
     * name is ignored; the result is the same as toInfoTable().
     */
    public InfoTable toInfoTable(String name)
    {
        return this.toInfoTable();
    }
    
    /**
     * Each primitive is unwrapped to its plain value through getValue, so a null-valued key is
     * passed on with null.
     */
    public NamedValueCollection toNamedValueCollection()
    {
    	NamedValueCollection namedValues = new NamedValueCollection();
    	
    	for(String key: keySet())
    	{
            namedValues.put(key, getValue(key));
        }
    	
    	return namedValues;
    }
}
