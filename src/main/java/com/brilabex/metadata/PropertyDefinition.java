/*
 * Extends a field definition into a property: it adds a category, a local-only flag and a source
 * name and type, and reads property flags such as persistent, read-only, logged and remote from
 * the aspect collection. The flag setters store an aspect only when true and remove it when false.
 * Data change settings come from aspects with fallbacks of VALUE and 0.0. The XML and JSON readers
 * and writers add category and isLocalOnly to the field format, and createInfoTable with
 * toValueCollection give the row layout for listing properties.
 */
package com.brilabex.metadata;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.constants.DataChangeType;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class PropertyDefinition extends FieldDefinition implements ICategorizedObject, Cloneable
{
    /**
     * Source name and type start as an empty string and Unknown; toJSON writes them, but neither
     * reader sets them and clone leaves them at these starting values.
     */
    private String _sourceName = "";
    private RelationshipTypes.BrilabexRelationshipTypes _sourceType = RelationshipTypes.BrilabexRelationshipTypes.Unknown;
    private String _category = "";
    /**
     * Kept as a field rather than an aspect, so it is serialized as its own isLocalOnly attribute
     * or key and compared on its own in getDifferences.
     */
    private Boolean _isLocalOnly = false;

    // ***********************************************************************************
    // no argument constructor for serialization
    // ***********************************************************************************
	private PropertyDefinition()
	{
	}
    
	// ***********************************************************************************
	// overloaded constructors
	// ***********************************************************************************
	private PropertyDefinition(String name, String description)
	{
		super(name, description);
	}
	
    /**
     * The only public constructor; in the shown code the private ones are used by the readers and
     * clone, so outside code must supply a base type.
     */
    public PropertyDefinition(String name, String description, BaseTypes baseType)
    {
        super(name, description, baseType);
    }
    
    // ***********************************************************************************
    // getters and setters
    // ***********************************************************************************
    @Override
    public String getCategory() {
        return _category;
    }

    @Override
    public void setCategory(String category) {
        _category = category;
    }
    
    public Boolean isPersistent()
    {
        // Returns the raw aspect value; since setPersistent(false) removes the aspect, a cleared
        // flag gives whatever the collection returns for a missing key, not a stored false.
        return this.getAspects().getBooleanAspect("isPersistent");
    }
    
    public Boolean isBuiltIn()
    {
        return this.getAspects().getBooleanAspect("isBuiltIn");
    }
    
    public Boolean isReadOnly()
    {
        return this.getAspects().getBooleanAspect("isReadOnly");
    }
    
    public boolean isRemote() {
        return this.getAspects().getBooleanAspect("isRemote");
    }
    
    public Boolean isLogged()
    {
        return this.getAspects().getBooleanAspect("isLogged");
    }
    
    public void setLogged(Boolean value)
    {
        // Only true is stored and false removes the key, so the aspects hold just the flags that
        // are on; this also shapes the key-set check in aspectsMatch.
        if(value) this.getAspects().put("isLogged", new BooleanPrimitive(true));
        else this.getAspects().remove("isLogged");
    }
    
    public void setRemote(Boolean value)
    {
        if(value) this.getAspects().put("isRemote", new BooleanPrimitive(true));
        else this.getAspects().remove("isRemote");
    }

    public void setPersistent(Boolean value)
    {
        if(value) this.getAspects().put("isPersistent", new BooleanPrimitive(true));
        else this.getAspects().remove("isPersistent");
    }
    
    public void setReadOnly(Boolean value)
    {
        if(value) this.getAspects().put("isReadOnly", new BooleanPrimitive(true));
        else this.getAspects().remove("isReadOnly");
    }
    
    /**
     * A missing isIndexed aspect means not indexed.
     */
    public boolean isIndexed()
    {
        return Boolean.TRUE.equals(this.getAspects().getBooleanAspect("isIndexed"));
    }
    
    /**
     * A missing isExternallyRouted aspect means not routed.
     */
    public boolean isExternallyRouted()
    {
        return Boolean.TRUE.equals(this.getAspects().getBooleanAspect("isExternallyRouted"));
    }
    
    /**
     * Stored only when true, like the flags above.
     */
    public void setExternallyRouted(Boolean value)
    {
        if(value) this.getAspects().put("isExternallyRouted", new BooleanPrimitive(true));
        else this.getAspects().remove("isExternallyRouted");
    }
    
    /**
     * A local-only property keeps its value on this server alone, outside the shared cache.
     */
    public boolean isLocalProperty()
    {
        // Boolean.TRUE.equals turns a null local-only flag into false instead of unboxing it.
        return Boolean.TRUE.equals(this.isLocalOnly());
    }
    
    /**
     * Checks that the definition is usable: it needs a name and a base type, and a default value
     * must be of that base type.
     */
    public void validate() throws Exception
    {
        // Checks run in order: name, then base type, then default value. For example, an INTEGER
        // property whose defaultValue aspect holds a STRING primitive passes the first two and
        // fails the third, with a message naming both types.
        if (StringUtilities.isNullOrEmpty(this.getName()))
        {
            throw new Exception("Property definition has no name");
        }
        if (this.getBaseType() == null)
        {
            throw new Exception("Property definition [" + this.getName() + "] has no base type");
        }
        if (this.hasDefaultValue() && this.getDefaultValue().getBaseType() != this.getBaseType())
        {
            throw new Exception("Default value of property [" + this.getName() + "] is of base type " + this.getDefaultValue().getBaseType().name() + ", not " + this.getBaseType().name());
        }
    }
    
    public Integer getCacheTime()
    {
        // The cacheTime aspect as stored; no default is applied here, unlike the data change
        // settings below.
        return this.getAspects().getIntegerAspect("cacheTime");
    }
    
    public DataChangeType getDataChangeType()
    {
        String stringType = this.getAspects().getStringAspect("dataChangeType");
        try
        {
            // An unknown name, or a missing aspect (valueOf throws on null), both fall back to
            // VALUE.
            return DataChangeType.valueOf(stringType);
        }
        catch (Exception eParse)
        {
            return DataChangeType.VALUE;
        }
    }

    public Double getDataChangeThreshold()
    {
        Double threshold = this.getAspects().getDoubleAspect("dataChangeThreshold");
        // A missing threshold is treated as 0.0.
        if (threshold == null)
        {
            threshold = 0.0;
        }
        return threshold;
    }
    
    @Override
    public PropertyDefinition clone()
    {
        // Copies name, description, base type, a clone of the aspects, category and the local-only
        // flag; the ordinal, source fields and local data shape keep their constructor values on
        // the copy.
        PropertyDefinition pd = new PropertyDefinition(this.getName(), this.getDescription());
        pd.setBaseType(this.getBaseType());
        pd.setAspects(_aspects.clone());
        pd.setCategory(this.getCategory());
        pd.setLocalOnly(this.isLocalOnly());
        return pd;
    }
    
    public RelationshipTypes.BrilabexRelationshipTypes getSourceType()
    {
        return _sourceType;
    }
    
    public void setSourceType(RelationshipTypes.BrilabexRelationshipTypes value)
    {
        _sourceType = value;
    }
    
    public String getSourceName()
    {
        return _sourceName;
    }
    
    public void setSourceName(String value)
    {
        _sourceName = value;
    }
    
    public Boolean isLocalOnly()
    {
        return _isLocalOnly;
    }
    
    public void setLocalOnly(Boolean value)
    {
        _isLocalOnly = value;
    }
	
    /**
     * The field comparison plus category and the local-only flag.
     */
    @Override
    public DifferenceCollection getDifferences(IDiffableObject other)
    {
        // Starts from the field comparison, which is empty when the other object is not a
        // FieldDefinition; the category and local-only checks run only when it is also a property.
        DifferenceCollection difference = super.getDifferences(other);
        if (other instanceof PropertyDefinition)
        {
            PropertyDefinition otherProperty = (PropertyDefinition) other;
            difference.checkStringDifference(getCategory(), otherProperty.getCategory(), "category", this, true);
            difference.checkDifference(isLocalOnly(), otherProperty.isLocalOnly(), "isLocalOnly", this);
        }
        return difference;
    }
	
	// ***********************************************************************************
	// standard methods
	// ***********************************************************************************
	public static PropertyDefinition fromXML(Element element) throws Exception
	{
		PropertyDefinition propertyDefinition = new PropertyDefinition();
		SerializationUtilities.readNameFromXML(element, propertyDefinition);
		// Category is read right after the name, before the base type.
		SerializationUtilities.readCategoryFromXML(element, propertyDefinition);
		
		String sBaseType = element.getAttribute("baseType");
		try
		{
			propertyDefinition.setBaseType(BaseTypes.valueOf(sBaseType));
		}
		catch (Exception ex) 
		{
			throw new Exception("Invalid Base Type for parameter " + propertyDefinition.getName() + " [" + sBaseType + "]");
		}
		
		String sOrdinal = element.getAttribute("ordinal");
		try 
		{
		    // As in FieldDefinition.fromXML, "2.9" gives 2 and a missing or non-numeric attribute
		    // gives 0.
		    propertyDefinition.setOrdinal((new Double(Double.parseDouble(sOrdinal))).intValue());
		}
		catch(Exception ex)
		{
		    propertyDefinition.setOrdinal(0);
		}
		
		String sLocalOnly = element.getAttribute("isLocalOnly"); 
        try 
        {
        	// parseBoolean gives true only for "true" in any letter case; a missing attribute
        	// reads as an empty string and gives false.
        	propertyDefinition.setLocalOnly(Boolean.parseBoolean(sLocalOnly));
        }
        catch(Exception ex)
        {
        	propertyDefinition.setLocalOnly(false);        
        }
		
		// Read last because the aspect reader needs the base type.
		SerializationUtilities.readAspectsFromXML(element, propertyDefinition, propertyDefinition.getBaseType());
		
		return propertyDefinition;
	}
	
	@Override
	public Element toXML(Document doc, String name) throws Exception
	{
		Element element = doc.createElement(name);
		SerializationUtilities.writeNameToXML(element, this);
		SerializationUtilities.writeCategoryToXML(element, this);
		SerializationUtilities.writeAspectsToXML(element, this);
    	// Attribute names match what fromXML reads; source name and type are not written to XML.
    	element.setAttribute("baseType", this.getBaseType().name());
    	element.setAttribute("ordinal", Integer.toString(this.getOrdinal()));
		element.setAttribute("isLocalOnly", Boolean.toString(this.isLocalOnly()));

    	return element;
	}

	public static PropertyDefinition fromJSON(JSONObject jsonObject) throws Exception
	{
		PropertyDefinition propertyDefinition = new PropertyDefinition();
		SerializationUtilities.readNameFromJSON(jsonObject, propertyDefinition);
		SerializationUtilities.readCategoryFromJSON(jsonObject, propertyDefinition);		
		
		// Optional fields must consider missing, null, and actual values
		propertyDefinition.setOrdinal(jsonObject.optInt("ordinal", 0));
        // optBoolean gives false when the key is missing or cannot be read as a boolean.
        propertyDefinition.setLocalOnly(jsonObject.optBoolean("isLocalOnly", false));

        // As in FieldDefinition.fromJSON, a missing baseType key throws from getString, outside
        // the try.
        String sBaseType = jsonObject.getString("baseType");
		try
		{
			propertyDefinition.setBaseType(BaseTypes.valueOf(sBaseType));
		}
		catch (Exception ex) 
		{
			throw new Exception("Invalid Base Type for parameter " + propertyDefinition.getName() + " [" + sBaseType + "]");
		}

        SerializationUtilities.readAspectsFromJSON(jsonObject, propertyDefinition, propertyDefinition.getBaseType());
		
		return propertyDefinition;
	}
	
	@Override
	public JSONObject toJSON() throws Exception
    {
		JSONObject jsonObject = JSONUtilities.createJSON();
		SerializationUtilities.writeNameToJSON(jsonObject, this);
		SerializationUtilities.writeCategoryToJSON(jsonObject, this);
	    SerializationUtilities.writeAspectsToJSON(jsonObject, this);
	    
		jsonObject.put("baseType", this.getBaseType().name());
		jsonObject.put("ordinal", this.getOrdinal());
	    jsonObject.put("isLocalOnly", this.isLocalOnly());
	    // sourceName and sourceType are output only; fromJSON does not read them back.
	    jsonObject.put("sourceName", this.getSourceName());
	    jsonObject.put("sourceType", this.getSourceType().name());
	    return jsonObject;
    }
	
	public static InfoTable createInfoTable()
	{
		// Builds an empty table whose columns describe one property per row; each column after
		// name and description is a key that toValueCollection below puts itself.
		InfoTable it = new InfoTable();
		
		// add columns
		it.addField(new FieldDefinition("name", BaseTypes.STRING));
		it.addField(new FieldDefinition("description", BaseTypes.STRING));
		it.addField(new FieldDefinition("aspects", BaseTypes.INFOTABLE));        
		it.addField(new FieldDefinition("sourceName", BaseTypes.STRING));
		it.addField(new FieldDefinition("sourceType", BaseTypes.STRING));
		it.addField(new FieldDefinition("category", BaseTypes.STRING));
		it.addField(new FieldDefinition("baseType", BaseTypes.BASETYPENAME));
		it.addField(new FieldDefinition("ordinal", BaseTypes.INTEGER));
		it.addField(new FieldDefinition("isPersistent", BaseTypes.BOOLEAN));
		it.addField(new FieldDefinition("isReadOnly", BaseTypes.BOOLEAN));
		it.addField(new FieldDefinition("isLocalOnly", BaseTypes.BOOLEAN));
		it.addField(new FieldDefinition("isLogged", BaseTypes.BOOLEAN));
		
		
		return it;
	}
	
	@Override
	public ValueCollection toValueCollection()
	{
		// The field values come first and some keys are then overwritten: ordinal becomes an
		// IntegerPrimitive to fit the INTEGER column, and baseType is written again with the same
		// name.
		ValueCollection values = super.toValueCollection();
        // The aspects are embedded as a nested table, to fit the INFOTABLE aspects column.
        values.put("aspects", new InfoTablePrimitive(this.getAspects().toInfoTable()));
        values.put("sourceName", new StringPrimitive(this.getSourceName()));
        values.put("sourceType", new StringPrimitive(this.getSourceType().name()));
        values.put("category", new StringPrimitive(this.getCategory()));
        values.put("baseType", new StringPrimitive(this.getBaseType().name()));
        values.put("ordinal", new IntegerPrimitive(this.getOrdinal()));
        values.put("isPersistent", new BooleanPrimitive(this.isPersistent()));
        values.put("isReadOnly", new BooleanPrimitive(this.isReadOnly()));
        values.put("isLocalOnly", new BooleanPrimitive(this.isLocalOnly()));
        values.put("isLogged", new BooleanPrimitive(this.isLogged()));
		return values;
	}
}
