/*
 * Represents one time-stamped value of a named property from a source, and converts it to and from
 * a ValueCollection, JSON and XML. setValue stores every value as a VariantPrimitive, wrapping
 * other primitives. ValueStreamCombiner reshapes the toValueCollection output into multi-property
 * rows, and getKey joins source, name and timestamp millis into one string.
 */
package com.brilabex.valuestreams;

import com.brilabex.common.utils.DateUtilities;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.datastorage.IEntry;
import com.brilabex.persistence.common.IPersistableObject;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.VariantPrimitive;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class ValueStreamEntry implements IPersistableObject<String>, IEntry
{
	private String _id;
	private DateTime _timestamp;
	private String _source;
	private String _name;
	/**
	 * Null until setValue runs; toJSON calls toJSON on this value, so it needs a value set first.
	 */
	private VariantPrimitive _value = null;
    private String _entryId;
    private String rootThingTemplateName=null;
    private String baseTemplateName=null;
	
	public ValueStreamEntry() {}
	
	@Override
	public String getSource()
	{
		return _source;
	}
	
	public void setSource(String value)
	{
		_source = value;
	}
	
	public String getName()
	{
		return _name;
	}
	
	public void setName(String value)
	{
		_name = value;
	}
	
	@Override
	public String getID()
	{
		return _id;
	}
	
	@Override
	public void setID(String value)
	{
		_id = value;
	}
	
	@Override
	public DateTime getTimestamp()
	{
		return _timestamp;
	}
	
	@Override
	public void setTimestamp(DateTime value)
	{
		_timestamp = value;
	}
	
	public VariantPrimitive getValue()
	{
		return _value;
	}
	
	public void setValue(IPrimitiveType value)
	{
		// A value that already is a VariantPrimitive is stored as is rather than wrapped a second
		// time.
		if (value instanceof VariantPrimitive)
			_value = (VariantPrimitive) value;
		else
			_value = new VariantPrimitive(value);
	}
	
	/**
	 * Constructs a ValueCollection to store this instance.
	 */
	public ValueCollection toValueCollection() 
	{
		ValueCollection entryValues = new ValueCollection();
		entryValues.put("timestamp", new DatetimePrimitive(this.getTimestamp()));
		entryValues.put("id", new StringPrimitive(this.getID()));
		entryValues.put("source", new StringPrimitive(this.getSource()));
		entryValues.put("name", new StringPrimitive(this.getName()));
		// Stores the VariantPrimitive wrapper itself; the combiner unwraps it with getValue().
		entryValues.put("value", this.getValue());
		return entryValues;
	}
	
	public ValueStreamEntry fromValueCollection(ValueCollection vc) throws Exception 
	{
		// A missing timestamp, source or name falls back to the assignValues defaults; the id is
		// set afterwards with no default.
		assignValues(
				(DateTime) vc.getValue("timestamp"),
				(String) vc.getValue("source"),
				(String) vc.getValue("name"),
				(IPrimitiveType) vc.getValue("value"));
		
		this.setID((String) vc.getValue("id"));
		return this;
	}

	/**
	 * Assigns the given values to this entry, using defaults for a missing
	 * timestamp, source or name.
	 */
	public void assignValues(
			DateTime timestamp, 
			String source, 
			String name, 
			IPrimitiveType value) throws Exception {
		
		if(timestamp == null) {
			// A null timestamp becomes the current time at the moment of assignment.
			this.setTimestamp(DateTime.now());
		} else {
			this.setTimestamp(timestamp);
		}
		
		
		// Sources that StringUtilities.isNonEmpty rejects fall back to the name of the Unknown
		// relationship type.
		if (StringUtilities.isNonEmpty(source) == true) {
			this.setSource(source);
		} else {
			this.setSource(RelationshipTypes.BrilabexRelationshipTypes.Unknown.name());
		}
		
		// Unlike the source, an empty name is kept; only null becomes the empty string.
		if (name != null) {
			this.setName(name);
		} else {
			this.setName("");
		}
		
		this.setValue(value);
	}
	
	public final JSONObject toJSON(SerializationOptions options)
        throws Exception
    {
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
        JSONObject jsonObject = JSONUtilities.createJSON();
        jsonObject.put("id", getID());
        // Written as epoch millis, which fromJSON reads back with getLong.
        jsonObject.put("timestamp", getTimestamp().getMillis());
        jsonObject.put("source", getSource());
        jsonObject.put("name", getName());
        jsonObject.put("value", getValue().toJSON(options));
        return jsonObject;
    }
    public final Element toXML(Document doc, String name, SerializationOptions options)
        throws Exception
    {
        ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
        ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
        Element element = doc.createElement(name);
        element.setAttribute("id", getID());
        // XML carries the timestamp as DateUtilities-formatted text rather than millis.
        element.setAttribute("timestamp", DateUtilities.formatDateTime(getTimestamp()));
        element.setAttribute("source", getSource());
        element.setAttribute("name", getName());
        // The held value is wrapped in a fresh VariantPrimitive before being serialised into the
        // element.
        element.appendChild(new VariantPrimitive((IPrimitiveType) getValue()).toXML(element, options));
        return element;
    }
    /**
     * Restores timestamp, source, name and value only; a missing source or name becomes an empty
     * string, while a missing timestamp or value makes getLong or get throw.
     */
    public static ValueStreamEntry fromJSON(JSONObject jsonObject)
        throws Exception
    {
        ValueStreamEntry entry = new ValueStreamEntry();
        entry.setTimestamp(new DateTime(jsonObject.getLong("timestamp")));
        entry.setSource(jsonObject.optString("source", ""));
        entry.setName(jsonObject.optString("name", ""));
        // convertFromObject yields a variant whose inner value is passed to setValue, which wraps
        // it again.
        entry.setValue(VariantPrimitive.convertFromObject(jsonObject.get("value")).getValue());
        return entry;
    }

    public String getEntryId() {
        return _entryId;
    }

    public void setEntryId(String _entryId) {
        this._entryId = _entryId;
    }

	@Override
	public String getKey() 
	{
		// For example, source Pump1, name temp and timestamp 1000 ms give Pump1_temp_1000; a null
		// timestamp throws here.
		return this.getSource() + "_" + this.getName() + "_" + this.getTimestamp().getMillis();
	}


}
