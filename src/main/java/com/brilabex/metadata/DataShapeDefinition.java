package com.brilabex.metadata;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.entities.annotations.ModelProperty;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.BaseTypes;

import java.util.ArrayList;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Defines a set of named, typed fields, such as the fields of an InfoTable
 */
public final class DataShapeDefinition implements Cloneable
{
    //Fields
    @ModelProperty(key = "fieldDefinitions",
            dbtype = BaseTypes.JSON)
    private FieldDefinitionCollection _fields;
    
    /**
     * The name of the data shape entity this definition belongs to; null when it has none.
     */
    private String _name;

    //Constructors
    public DataShapeDefinition()
    {
        super();
        _fields = new FieldDefinitionCollection();
    }
    
    /**
     * The collection is used as given. A null one makes hasField, getFieldDefinition and the other
     * field accessors throw.
     */
    public DataShapeDefinition(FieldDefinitionCollection fields)
    {
        _fields = fields;
    }

    public String getName()
    {
    	return _name;
    }
    
    public void setName(String value)
    {
    	_name = value;
    }

    public boolean hasField(String name)
    {
        return _fields.containsKey(name);
    }

    /**
     * Determine if dataShapeDefinition object has a primary key field, i.e
     * any existing field with primary key aspect set to true.
     *
     * @return boolean flag that indicates
     *      that dataShapeDefinition has a primary key field
     *      To determine which field is primary within
     *      DataShapeDefinition call getFieldDefinition(name) to return the field
     *      and if isPrimary flag is set to true this is a primary key field.
     */
    public boolean hasPrimaryKey()
    {
        boolean isPrimary = false;
        // Iterate over the data shape fields to check aspects
        for(FieldDefinition field : _fields.values()) {
            if(field.isPrimaryKey()) {
                isPrimary = true;
                break;
            }
        }
        return isPrimary;
    }

    //Methods
    public void addFieldDefinition(FieldDefinition field)
    {
        // Keyed by field name, so adding a field with an existing name replaces the earlier field.
        _fields.put(field.getName(), field);
    }

    public FieldDefinition getFieldDefinition(String name)
    {
        return _fields.get(name);
    }

    public FieldDefinitionCollection getFields()
    {
    	return _fields;
    }

    public void setFields(FieldDefinitionCollection fields)
    {
    	_fields = fields;
    }

    @Override
    public DataShapeDefinition clone()
	{
    	// Deep copy: each field is cloned in getOrderedList order into a fresh collection.
    	DataShapeDefinition td = new DataShapeDefinition();

    	ArrayList<FieldDefinition> fields = _fields.getOrderedList();
    	for(FieldDefinition field : fields)
    	{
    		td.addFieldDefinition(field.clone()); 
    	}

    	return td;
	}
    
    public DataShapeDefinition shallowClone()
    {
    	// Makes a new collection but shares the FieldDefinition objects, so changing a field
    	// through either shape changes both.
    	DataShapeDefinition td = new DataShapeDefinition();
    
    	ArrayList<FieldDefinition> fields = _fields.getOrderedList();
    	for (FieldDefinition field : fields)
    	{
    		td.addFieldDefinition(field);
    	}
    
    	return td;
    }
	
	/**
	 * Determines if two data shape definitions have the same fields (names/types) regardless of any other characteristics
	 * @param ds1
	 * @return true if they match
	 */
	public boolean matches(DataShapeDefinition ds1)
	{
		// Only field names and base types are compared. Ordinals, aspects, deleted flags and
		// descriptions are ignored.
		return compare(ds1, this);
	}
    
   /**
    * Shallow comparison of datashape definitions
    * @param ds1
    * @param ds2
    * @return true if both have the same field names and base types
    */
    private static boolean compare(DataShapeDefinition ds1, DataShapeDefinition ds2)
    {
    	// The size check plus the lookup of every ds1 name in ds2 makes the two name sets equal,
    	// since fields are keyed by name. Example: {A,B} against {A,B,C} fails on size alone.
    	if(ds1.getFields().size() != ds2.getFields().size())
    		return false;
    	for(FieldDefinition field : ds1.getFields().values())
    	{
    		FieldDefinition field2 = ds2.getFieldDefinition(field.getName());
    		if(field2 == null)
    			return false;
    		else if(field2.getBaseType() != field.getBaseType())
    			return false;
    	}
    	return true;
    }

	/** Determines if the datashape has any TEXT or HTML fields **/
	public boolean hasTextContent() 
	{
		boolean textContent = false;
		for(FieldDefinition field : this.getFields().values())
		{
			if(field.getBaseType()==BaseTypes.TEXT || field.getBaseType()==BaseTypes.HTML)
				textContent = true;
		}
		return textContent;
	}
	
    //Returns a flattened copy of this Data Shape
    public DataShapeDefinition toSimpleDataShape()
    {
    	return this.clone();
    }
    
    //Serialization  
    public static DataShapeDefinition fromXML(Element element) throws Exception
    {        
    	DataShapeDefinition dataShape = new DataShapeDefinition();
    	try
    	{
	        Element eFields = XMLUtilities.getChildElementByTagName(element, RelationshipTypes.BrilabexRelationshipTypes.FieldDefinitions.name());
	        // A missing FieldDefinitions element gives an empty data shape rather than an error.
	        if(eFields != null)
	        {
	            FieldDefinitionCollection fields = FieldDefinitionCollection.fromXML(eFields);
	            dataShape.setFields(fields);
	        }
			
			return dataShape;
    	}
    	catch(Exception err)
    	{
    		// Any failure is rethrown as a plain Exception whose message carries the element's
    		// name attribute.
    		throw new Exception("Error in reading datashape " + element.getAttribute("name") + " from XML.");
    	}
    }
    
    public Element toXML(Document doc, String name) throws Exception
    {
        Element element = doc.createElement(name);

        Element elementFields = doc.createElement(RelationshipTypes.BrilabexRelationshipTypes.FieldDefinitions.name()); 
        for (FieldDefinition field : getFields().values())
        {
            Element eField = field.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.FieldDefinition.name());
            elementFields.appendChild(eField);
        }
        element.appendChild(elementFields);

        return element;
    }
    
	public static DataShapeDefinition fromJSON(JSONObject jsonObject) throws Exception
	{
		DataShapeDefinition dataShape = new DataShapeDefinition();
		
		// Unlike fromXML, a missing "fieldDefinitions" key throws here.
		JSONObject jsonFields = jsonObject.getJSONObject("fieldDefinitions");
		FieldDefinitionCollection fields = FieldDefinitionCollection.fromJSON(jsonFields);
		dataShape.setFields(fields);
		
		return dataShape;
	} 
    
	/**
	 * The options do not change how a data shape is read or written.
	 */
	public static DataShapeDefinition fromJSON(JSONObject jsonObject, SerializationOptions options) throws Exception
	{
		return fromJSON(jsonObject);
	}
	
	public JSONObject toJSON(SerializationOptions options) throws Exception
	{
		return this.toJSON();
	}
	
	public Element toXML(Document doc, String name, SerializationOptions options) throws Exception
	{
		return this.toXML(doc, name);
	}
    
	public JSONObject toJSON() throws Exception
	{
		JSONObject jsonObject = JSONUtilities.createJSON();
    	
        JSONObject jsonFields = JSONUtilities.createJSON();
        for (FieldDefinition field : getFields().values())
        {
            JSONObject jsonField = field.toJSON();
            // Fields are keyed by name, which is the form fromJSON reads back.
            jsonFields.put(field.getName(), jsonField);
        }
        jsonObject.put("fieldDefinitions", jsonFields);
        
		return jsonObject;
	}
	
	//Merges this data shape into a copy of the existing one: new fields are appended, missing ones are marked deleted
	public DataShapeDefinition getAccumulatedDataShape(DataShapeDefinition existingDataShape)
	{
		// With nothing to merge into, a copy of this shape is renumbered 0..n-1 in ordered-field
		// order. Example: fields A,B,C get ordinals 0,1,2.
		if(existingDataShape == null)
		{
			existingDataShape = this.toSimpleDataShape();
			ArrayList<FieldDefinition> currentFields = existingDataShape.getFields().getOrderedFields();
			int ordinal=0;
			for(FieldDefinition fieldDefinition : currentFields)
			{
				fieldDefinition.setOrdinal(ordinal++);
			}
		}
		else
		{
			// The shape that was passed in is cloned, so it is never modified.
			existingDataShape = existingDataShape.clone();
			ArrayList<FieldDefinition> addedFields = new ArrayList<>();
			for(FieldDefinition field : this.getFields().values())
			{
				FieldDefinition existingField = existingDataShape.getFieldDefinition(field.getName());
				if(existingField == null)
				{
					addedFields.add(field);
				}
				else
				{
					// Only the base type is taken from the incoming field. The existing field
					// keeps its other settings.
					if(existingField.getBaseType() != field.getBaseType())
					{
						existingField.setBaseType(field.getBaseType());
					}
					// A field that reappears is undeleted and keeps its old ordinal.
					if(existingField.isDeleted())
					{
						existingField.setDeleted(false);
					}
				}
			}
			
			for(FieldDefinition field : existingDataShape.getFields().values())
			{
				// Fields absent from this shape are flagged as deleted, never removed, so their
				// ordinals stay reserved.
				if(this.getFieldDefinition(field.getName()) == null && field.isDeleted() == false)
				{
					field.setDeleted(true);
				}
			}
			if(addedFields.size() > 0)
			{
				// Ordinals continue from the total count, including deleted fields. Example: A(0),
				// B(1) and deleted C(2), plus new D, gives D ordinal 3.
				int nextOrdinal = existingDataShape.getFields().size();
				for(FieldDefinition field : addedFields)
				{
					// The field is cloned so the returned shape shares no field object with this
					// shape.
					FieldDefinition newField = field.clone();
					newField.setOrdinal(nextOrdinal++);
					existingDataShape.addFieldDefinition(newField);
				}
			}
		}
		return existingDataShape;
	}
}
