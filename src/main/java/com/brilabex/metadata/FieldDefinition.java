/*
 * Describes one typed field: a name and description from NamedObject, a base type that is STRING
 * unless set, an ordinal giving its position, an aspect collection of named flags and settings,
 * and, for INFOTABLE fields, an optional local data shape. Most flag getters read Boolean aspects,
 * and the INFOTABLE-only queries give false or null for any other base type. Fields are read and
 * written as XML elements and JSON objects carrying name, baseType, ordinal and aspects. Both
 * readers set the base type before reading aspects, because the aspect reader is passed that type.
 * getDifferences and toValueCollection expose the same core values for comparison and for table
 * rows.
 */
package com.brilabex.metadata;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.IAspectContainer;
import com.brilabex.types.NamedObject;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.Set;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FieldDefinition extends NamedObject implements IAspectContainer, IDiffableObject, Cloneable
{
	/**
	 * Base type starts as STRING, which the no-argument constructor and the name-and-description
	 * constructor keep.
	 */
	private BaseTypes _baseType = BaseTypes.STRING;
	protected AspectCollection _aspects = new AspectCollection();
	
	/**
	 * Position of the field among its siblings; both readers fall back to 0 when the serialized
	 * value is missing or not a number.
	 */
	private int _ordinal = 0;
	
	/**
	 * Shape held inline for an INFOTABLE field, as opposed to the dataShape aspect that names a
	 * shape; hasDataShape accepts either one, and clone copies this one.
	 */
	private DataShapeDefinition _localDataShape = null;
	
	// ***********************************************************************************
	// constructors
	// ***********************************************************************************
	public FieldDefinition()
	{
	}
	
	public FieldDefinition(String name, String description)
	{
		super(name, description);
	}
	
	public FieldDefinition(String name, String description, BaseTypes baseType)
	{
		super(name, description);
		_baseType = baseType;
	}
    
    /**
     * Uses the name as the description too. The given aspect collection is kept by reference, so
     * later changes made through the caller's collection show up in this field.
     */
    public FieldDefinition(String name, BaseTypes baseType, AspectCollection aspects)
    {
        this.setName(name);
        this.setDescription(name);
        _baseType = baseType;
        _aspects = aspects;
    }
	
	/**
	 * Like the constructor above, keeps the passed aspect collection by reference rather than
	 * building a new one.
	 */
	public FieldDefinition(String name, String description, BaseTypes baseType, AspectCollection aspects)
	{
		this.setName(name);
		this.setDescription(description);
		_baseType = baseType;
		_aspects = aspects;
	}
	
	/**
	 * The description is set to the name, so new FieldDefinition("id", BaseTypes.INTEGER) has the
	 * description "id".
	 */
	public FieldDefinition(String name, BaseTypes baseType)
	{
		this.setName(name);
		this.setDescription(name);
		_baseType = baseType;
	}
	
	// ***********************************************************************************
	// getters and setters
	// ***********************************************************************************
	public BaseTypes getBaseType()
	{
		return _baseType;
	}
	
	public void setBaseType(BaseTypes value)
	{
		_baseType = value;
	}
	
	public Integer getOrdinal()
	{
		return _ordinal;
	}
	
	public void setOrdinal(Integer value)
	{
		_ordinal = value;
	}
	
	public Boolean isPrivate()
	{
		// Returns the raw Boolean aspect, which can be null when isPrivate was never set;
		// isRequired and isEntityDataShape below read their aspects the same way.
		return this.getAspects().getBooleanAspect("isPrivate");
	}
	
	public Boolean isRequired()
	{
		return this.getAspects().getBooleanAspect("isRequired");
	}
	
	public Boolean isEntityDataShape()
	{
		return this.getAspects().getBooleanAspect("isEntityDataShape");
	}
	
	/**
	 * A missing isQueryParameter aspect means false.
	 */
	public boolean isQueryParameter()
	{
		return Boolean.TRUE.equals(this.getAspects().getBooleanAspect("isQueryParameter"));
	}
	
	public boolean isPrimaryKey()
	{
        return this.getAspects().getBooleanAspect("isPrimaryKey");
    }
	
	public IPrimitiveType getDefaultValue()
	{
        // Reads the defaultValue aspect straight from the collection; hasDefaultValue tests the
        // same key for null.
        return _aspects.get("defaultValue");
    }
	
	public boolean hasDefaultValue()
	{
		return (_aspects.get("defaultValue") != null);
	}
	
	@Override
    public void setAspects(AspectCollection _aspects)
    {
        this._aspects = _aspects;
    }
    
    @Override
    public AspectCollection getAspects()
    {
        return _aspects;
    }
    
    public DataShapeDefinition getLocalDataShape()
    {
    	return _localDataShape;
    }
    
    public void setLocalDataShape(DataShapeDefinition value)
    {
    	_localDataShape = value;
    }
    
    /**
     * True only when both collections have exactly the same key set and AspectCollection.matches
     * then accepts the values. Comparing key sets first means an extra or missing aspect fails
     * without any value check.
     */
    public boolean aspectsMatch(AspectCollection aspects)
    {
        boolean match = false;
        Set<String> thisKeyset = this.getAspects().keySet();
        Set<String> otherKeyset = aspects.keySet();
        if (thisKeyset.equals(otherKeyset))
        {
            AspectCollection thisValues = this.getAspects();
            AspectCollection otherValues = aspects;
            if (thisValues.matches(otherValues)) match = true;
        }
        
        return match;
    }
	
	/**
	 * Builds an INFOTABLE field that refers to its shape by name through the dataShape aspect,
	 * which hasDataShape and getDataShapeName then report.
	 */
	public static FieldDefinition createInfoTableFieldDefinition(String name, String description, String dataShape)
    {
        FieldDefinition field = new FieldDefinition(name, description, BaseTypes.INFOTABLE);
        field.getAspects().put("dataShape", new StringPrimitive(dataShape));
        
        return field;
    }
	
	// ***********************************************************************************
	// public methods
	// ***********************************************************************************
	@Override
	public FieldDefinition clone()
	{
		// Builds the copy through setters from this field's values, giving it _aspects.clone()
		// rather than this collection. The local data shape is cloned only when one is set;
		// otherwise the copy keeps null.
		FieldDefinition fd = new FieldDefinition(this.getName(), this.getDescription());
		fd.setBaseType(this.getBaseType());
		fd.setOrdinal(this.getOrdinal());
		fd.setAspects(_aspects.clone());
		
		if(this.getLocalDataShape() != null)
		{
			fd.setLocalDataShape(this.getLocalDataShape().clone());
		}
		return fd;
	}
	
	public boolean hasDataShape()
	{
		// Only INFOTABLE fields can have a shape; a named dataShape aspect or a local data shape
		// each count on their own.
		if(this.getBaseType() == BaseTypes.INFOTABLE)
		{
			String aspectDataShape = this.getAspects().getStringAspect("dataShape");
			if(aspectDataShape != null) return true;
			else if(this.getLocalDataShape() != null) return true;
			else return false;
		}
		else
		{
			return false;
		}
	}
	
	public boolean isStreamEntry()
	{
		// A missing isStreamEntry aspect means false, and a non-INFOTABLE field is never a stream
		// entry even if the aspect is set.
		if(this.getBaseType() == BaseTypes.INFOTABLE)
		{
			Boolean isStreamEntry = this.getAspects().getBooleanAspect("isStreamEntry");
			if(isStreamEntry != null)
			{
				return isStreamEntry.booleanValue();
			}
			return false;
		}
		else
		{
			return false;
		}
	}
	
	public boolean isNullable()
	{
		// A missing isNullable aspect means not nullable; isDeleted below treats a missing
		// isDeleted aspect the same way.
		Boolean isNullable = this.getAspects().getBooleanAspect("isNullable");
        if(isNullable != null) return isNullable.booleanValue();
        else return false;
	}
    
    public boolean isDeleted()
    {
        Boolean isDeleted = this.getAspects().getBooleanAspect("isDeleted");
        if(isDeleted != null) return isDeleted.booleanValue();
        else return false;
    }
    
    public void setDeleted(boolean value)
    {
        // Stores false as an explicit aspect rather than removing the key, so the key set seen by
        // aspectsMatch differs from a field that never had isDeleted, even though isDeleted reads
        // both as false.
        this.getAspects().put("isDeleted", new BooleanPrimitive(value));
    }
	
	public boolean isDataTableEntry()
	{
		// Same rule as isStreamEntry: only an INFOTABLE field with the aspect set to true counts.
		if(this.getBaseType() == BaseTypes.INFOTABLE)
		{
			Boolean isDataTableEntry = this.getAspects().getBooleanAspect("isDataTableEntry");
			if(isDataTableEntry != null)
			{
				return isDataTableEntry.booleanValue();
			}
			return false;
		}
		else
		{
			return false;
		}
	}
	
	public String getDataShapeName()
	{
		// Null for any non-INFOTABLE field, and also for an INFOTABLE field whose shape is only
		// held locally.
		if(this.getBaseType() == BaseTypes.INFOTABLE)
		{
			return this.getAspects().getStringAspect("dataShape");
		}
		else
		{
			return null;
		}
	}
	
	// ***********************************************************************************
	// standard methods
	// ***********************************************************************************
	public static FieldDefinition fromXML(Element element) throws Exception
	{
		FieldDefinition field = new FieldDefinition();
		// The name is read first so the base type error below can include it.
		SerializationUtilities.readNameFromXML(element, field);

		String sBaseType = element.getAttribute("baseType");
		try
		{
			// valueOf needs the exact constant name; an unknown or empty attribute is rethrown as
			// an Exception naming the field and the bad value.
			field.setBaseType(BaseTypes.valueOf(sBaseType));
		}
		catch(Exception eType) 
		{
			throw new Exception("Invalid Base Type for field " + field.getName() + " [" + sBaseType + "]");
		}
		
		String sOrdinal = element.getAttribute("ordinal");
		try 
		{
			// Parsed as a double and truncated, so "3.0" and "3.7" both give 3; a missing
			// attribute reads as an empty string, fails to parse and gives 0.
			field.setOrdinal((new Double(Double.parseDouble(sOrdinal))).intValue());
		}
		catch(Exception ex)
		{
			field.setOrdinal(0);
		}
		
		// Runs after the base type is set because the aspect reader is passed that type.
		SerializationUtilities.readAspectsFromXML(element, field, field.getBaseType());
		
		return field;
	}
	
	public Element toXML(Document doc, String name) throws Exception
	{
		Element element = doc.createElement(name);
		SerializationUtilities.writeNameToXML(element, this);
		// Attribute names match the ones fromXML reads, so a written field reads back with the
		// same base type and ordinal.
		element.setAttribute("baseType", this.getBaseType().name());
		element.setAttribute("ordinal", Integer.toString(this.getOrdinal()));
		SerializationUtilities.writeAspectsToXML(element, this);

		return element;
	}
	
	// Forms with serialization options; the options do not change how a field is read or written
	public static FieldDefinition fromXML(Element element, SerializationOptions options) throws Exception
	{
		return fromXML(element);
	}
	public Element toXML(Document doc, String name, SerializationOptions options) throws Exception
	{
		return this.toXML(doc, name);
	}
	public static FieldDefinition fromJSON(JSONObject jsonObject, SerializationOptions options) throws Exception
	{
		return fromJSON(jsonObject);
	}
	public JSONObject toJSON(SerializationOptions options) throws Exception
	{
		return this.toJSON();
	}
	
	// Export forms; currently the same as toXML / toJSON
	public Element toXMLExport(Document doc, String name) throws Exception
	{
		return this.toXML(doc, name);
	}
	public JSONObject toJSONExport() throws Exception
	{
		return this.toJSON();
	}
	
	public static FieldDefinition fromJSON(Object object) throws Exception
	{
		// The argument must be a JSONObject; any other type fails this cast with a
		// ClassCastException.
		JSONObject jsonObject = (JSONObject)object;
		FieldDefinition field = new FieldDefinition();
		SerializationUtilities.readNameFromJSON(jsonObject, field);
		
		try 
		{
			// optInt gives 0 when ordinal is missing or cannot be read as a number.
			field.setOrdinal(jsonObject.optInt("ordinal", 0));
		}
		catch (Exception ex)
		{
			field.setOrdinal(0);
		}

		// getString sits outside the try, so a missing baseType key throws the JSON library's
		// exception rather than the Invalid Base Type message.
		String sBaseType = jsonObject.getString("baseType");
		try
		{
			field.setBaseType(BaseTypes.valueOf(sBaseType));
		}
		catch (Exception ex) 
		{
			throw new Exception("Invalid Base Type for field " + field.getName() + " [" + sBaseType + "]");
		}
		
		// As in fromXML, aspects are read only once the base type is known.
		SerializationUtilities.readAspectsFromJSON(jsonObject, field, field.getBaseType());
		
		return field;
	}

	public JSONObject toJSON() throws Exception
	{
		JSONObject jsonObject = JSONUtilities.createJSON();
		SerializationUtilities.writeNameToJSON(jsonObject, this);
		jsonObject.put("baseType", this.getBaseType().name());
		jsonObject.put("ordinal", this.getOrdinal());
		SerializationUtilities.writeAspectsToJSON(jsonObject, this);
		return jsonObject;
	}
	
	/**
	 * Compares name, description, base type, ordinal and aspects, each reported under this
	 * field's name. Any other kind of object gives no differences.
	 */
	@Override
	public DifferenceCollection getDifferences(IDiffableObject other)
	{
		DifferenceCollection difference = new DifferenceCollection();
		if (other instanceof FieldDefinition)
		{
			FieldDefinition otherField = (FieldDefinition) other;
			difference.checkStringDifference(getName(), otherField.getName(), "name", this);
			difference.checkStringDifference(getDescription(), otherField.getDescription(), "description", this, true);
			difference.checkDifference(getBaseType(), otherField.getBaseType(), "baseType", this);
			difference.checkDifference(getOrdinal(), otherField.getOrdinal(), "ordinal", this);
			difference.checkCollectionDifference(getAspects(), otherField.getAspects(), "aspects", this);
		}
		return difference;
	}
	
	@Override
	public ValueCollection toValueCollection()
	{
		ValueCollection values = super.toValueCollection();
        values.put("baseType", new StringPrimitive(this.getBaseType().name()));

        // dataShape is added only for an INFOTABLE field with a non-empty named shape; a field
        // whose shape is only local adds nothing here.
        if(StringUtilities.isNonEmpty(getDataShapeName()))
        {
        	values.put("dataShape", new StringPrimitive(getDataShapeName()));
        }
        
        // The ordinal goes in as a NumberPrimitive; PropertyDefinition overwrites this key with an
        // IntegerPrimitive.
        values.put("ordinal", new NumberPrimitive(getOrdinal()));
		return values;
	}
}
