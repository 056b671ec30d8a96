package com.brilabex.metadata;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.interfaces.ICharacteristic;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.system.subsystems.audit.data.AuditCategory;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.IAspectContainer;
import com.brilabex.types.InfoTable;
import com.brilabex.types.NamedObject;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * EventDefinition objects are used as the template to create the actual
 * event objects. These objects define the data definition, not only for the
 * event itself, but for the event data
 */
public final class EventDefinition extends NamedObject implements ICategorizedObject,IAspectContainer,IDiffableObject,ICharacteristic
{
    //Properties
    private String _category = "";
    /**
     * Null until set. toXML and toJSON omit dataShape when it is null or empty.
     */
    private String _dataShapeName = null;
    /**
     * These are boxed, so the setters accept null, and a caller unboxing the result would then
     * throw.
     */
    private Boolean _isInvocable = true;
    private Boolean _isPropertyEvent = false;
    private Boolean _isLocalOnly = false;
    private AspectCollection _aspects = new AspectCollection();
    private String _sourceName = "";
    /**
     * The default is Unknown, not null, so toJSON and toValueCollection can call name() on it.
     * Passing null to setSourceType breaks both.
     */
    private RelationshipTypes.BrilabexRelationshipTypes _sourceType = RelationshipTypes.BrilabexRelationshipTypes.Unknown;
    
    /**
     * The localization token of the audit message written when the event fires; null until one
     * is generated.
     */
    private String _auditMessageLocalizationToken = null;
    
    //Constructor
    public EventDefinition()
    {
        super();
    }
    
    public EventDefinition(String name, String description)
    {
        super(name, description);
    }
    
    //Properties

    public String getDataShapeName()
    {
        return _dataShapeName;
    }
    
    /**
     * Gets the category for this event definition
     */
    @Override
    public String getCategory()
    {
    	return _category;
    }
    
    /**
     * Sets the category for this event definition
     * @param category
     */
    @Override
    public void setCategory(String category)
    {
    	_category = category;
    }
    
    
    
    /**
     * Sets the name of the single DataShape this event definition uses.
     * This name is passed as the "dataShape" attribute when this event
     * definition is serialized to an EntityDefinition XML file.
     *
     * @param value  the name of the single DataShape which will be used
     *               for this EventDefinition.
     */
    public void setDataShapeName(String value)
    {
    	this._dataShapeName = value;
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
    
    /**
     * This method sets the aspects for this EventDefinition
     *
     * @param value the AspectCollection to use as aspects for this
     * 			EventDefinition
     */
    @Override
    public void setAspects(AspectCollection value)
    {
    	// Stored by reference. A null collection makes isRemote and toValueCollection throw.
    	_aspects = value;
    }    
    
    /**
     * This method returns the aspects for this EventDefinition
     *
     * @return the AspectCollection with the aspects for this
     * 			EventDefinition
     */
    @Override
    public AspectCollection getAspects()
    {
        return _aspects;
    }
    
    public Boolean isInvocable()
    {
    	return _isInvocable;
    }
    
    public void setInvocable(Boolean value)
    {
    	_isInvocable = value;
    }
    
    public Boolean isLocalOnly()
    {
    	return _isLocalOnly;
    }
    
    public void setLocalOnly(Boolean value)
    {
    	_isLocalOnly = value;
    }
    
    public Boolean isPropertyEvent()
    {
        return _isPropertyEvent;
    }
    
    public void setPropertyEvent(Boolean value)
    {
        _isPropertyEvent = value;
    }
    
    /**
     * An event is audited when it names its audit category in an auditCategoryKey aspect.
     */
    public boolean isAuditable()
    {
        return StringUtilities.isNonEmpty(this.getAspects().getStringAspect("auditCategoryKey"));
    }
    
    /**
     * The auditCategoryKey aspect, or the general audit category when it is not set.
     */
    public String getAuditCategoryLocalizationToken()
    {
        String category = this.getAspects().getStringAspect("auditCategoryKey");
        return StringUtilities.isNonEmpty(category) ? category : AuditCategory.AUDIT;
    }
    
    public String getAuditMessageLocalizationToken()
    {
        return _auditMessageLocalizationToken;
    }
    
    public void setAuditMessageLocalizationToken(String value)
    {
        _auditMessageLocalizationToken = value;
    }
    
    /**
     * Sets the audit message token for an event declared by a class: its auditMessageKey aspect, or
     * the class name, the event name and "Audit", for example
     * "com.brilabex.things.security.SecurityMonitorThing.LoginSucceeded.Audit".
     */
    public void generateAuditMessageLocalizationToken(Class clazz)
    {
        String messageKey = this.getAspects().getStringAspect("auditMessageKey");
        _auditMessageLocalizationToken = StringUtilities.isNonEmpty(messageKey) ? messageKey : clazz.getName() + "." + this.getName() + ".Audit";
    }
    
    /**
     * Compares name, description, category, data shape, the local-only, invocable and property
     * event flags and aspects, each reported under this event's name.
     */
    @Override
    public DifferenceCollection getDifferences(IDiffableObject other)
    {
        DifferenceCollection difference = new DifferenceCollection();
        if (other instanceof EventDefinition)
        {
            EventDefinition otherEvent = (EventDefinition) other;
            difference.checkStringDifference(getName(), otherEvent.getName(), "name", this);
            difference.checkStringDifference(getDescription(), otherEvent.getDescription(), "description", this, true);
            difference.checkStringDifference(getCategory(), otherEvent.getCategory(), "category", this, true);
            difference.checkStringDifference(getDataShapeName(), otherEvent.getDataShapeName(), "dataShape", this, true);
            difference.checkDifference(isLocalOnly(), otherEvent.isLocalOnly(), "isLocalOnly", this);
            difference.checkDifference(isInvocable(), otherEvent.isInvocable(), "isInvocable", this);
            difference.checkDifference(isPropertyEvent(), otherEvent.isPropertyEvent(), "isPropertyEvent", this);
            difference.checkCollectionDifference(getAspects(), otherEvent.getAspects(), "aspects", this);
        }
        return difference;
    }
    
    public boolean isRemote()
    {
    	// Derived from the "isRemote" aspect, not from a field of this class.
    	return this.getAspects().getBooleanAspect("isRemote");
    }
    
    //Serialization
    
    public static EventDefinition fromXML(Element element) throws Exception
    {
        // first instantiate an event definition object
        EventDefinition eventDefinition = new EventDefinition();
        
        // next read the name, category and aspects from the XML (common functionality with other objects)
        SerializationUtilities.readNameFromXML(element, eventDefinition);
        // Only the name, category, aspects and dataShape are read. The source name, source type
        // and boolean flags keep their defaults.
        SerializationUtilities.readCategoryFromXML(element, eventDefinition);
        SerializationUtilities.readAspectsFromXML(element, eventDefinition);
        // read in the data shape from the XML
        String sDataShape = element.getAttribute("dataShape");
        // DATA SHAPE
        // set the data shape name from the DOM
        eventDefinition.setDataShapeName(sDataShape);
        
        // DOM getAttribute returns "" for a missing attribute, so the data shape name is "" here
        // rather than null. toXML treats both as absent.
        return eventDefinition;
    }
    
    public Element toXML(Document doc, String name) throws Exception
    {
        // instantiate the DOM event definition element object
        Element element = doc.createElement(name);
        
        // invoke the helpers to write the name, category and aspects
        SerializationUtilities.writeNameToXML(element, this);
        // The source name and source type are not written to XML, although toJSON writes them.
        SerializationUtilities.writeCategoryToXML(element, this);
        SerializationUtilities.writeAspectsToXML(element, this);
        
        // DATA SHAPE
        // set the data shape name to the DOM
        if(StringUtilities.isNonEmpty(this.getDataShapeName()))
        {
            element.setAttribute("dataShape", this.getDataShapeName());
        }

        return element;
    }
    
    public static EventDefinition fromJSON(Object object) throws Exception
    {
    	// Any argument that is not a JSONObject fails this cast with ClassCastException.
    	JSONObject jsonObject = (JSONObject)object;
        // first instantiate an event definition object
        EventDefinition eventDefinition = new EventDefinition();
        
        // next read the name, category and aspects from the JSON (common functionality with other objects)
        SerializationUtilities.readNameFromJSON(jsonObject, eventDefinition);
        SerializationUtilities.readCategoryFromJSON(jsonObject, eventDefinition);
        SerializationUtilities.readAspectsFromJSON(jsonObject, eventDefinition, BaseTypes.STRING);
        // read in the data shape from the JSON
        String sDataShape = jsonObject.optString("dataShape");
        // DATA SHAPE
        // set the data shape name from the JSON
        eventDefinition.setDataShapeName(sDataShape);
        
        // optString returns "" for a missing key, so the name is "" rather than null, as in
        // fromXML.
        return eventDefinition;
    }

	/**
	 * The options do not change how an event definition is written.
	 */
	public JSONObject toJSON(SerializationOptions options) throws Exception
	{
		return this.toJSON();
	}
	
	/**
	 * The options do not change how an event definition is written.
	 */
	public Element toXML(Document doc, String name, SerializationOptions options) throws Exception
	{
		return this.toXML(doc, name);
	}

	public JSONObject toJSON() throws Exception
	{
    	JSONObject jsonObject = JSONUtilities.createJSON(); 
        
        // invoke the helpers to write the name, category and aspects
        SerializationUtilities.writeNameToJSON(jsonObject, this);
        SerializationUtilities.writeCategoryToJSON(jsonObject, this);
        SerializationUtilities.writeAspectsToJSON(jsonObject, this);
        
        // DATA SHAPE
        // set the data shape name to the JSON
        if(StringUtilities.isNonEmpty(this.getDataShapeName()))
        {
        	jsonObject.put("dataShape", this.getDataShapeName());
        }
        
        // fromJSON does not read sourceName or sourceType, so a JSON round trip resets them to ""
        // and Unknown.
        jsonObject.put("sourceName", this.getSourceName());
        jsonObject.put("sourceType", this.getSourceType().name());

		return jsonObject;
	}

	/**
	 * These column names must match the keys put by toValueCollection, so any change has to be
	 * made in both places.
	 */
	public static InfoTable createInfoTable()
	{
		InfoTable it = new InfoTable();
		it.addField(new FieldDefinition("name", BaseTypes.STRING));	
		it.addField(new FieldDefinition("description", BaseTypes.STRING));
		it.addField(new FieldDefinition("aspects", BaseTypes.INFOTABLE));
		it.addField(new FieldDefinition("sourceName", BaseTypes.STRING));
		it.addField(new FieldDefinition("sourceType", BaseTypes.STRING));
		it.addField(new FieldDefinition("category", BaseTypes.STRING));
		it.addField(new FieldDefinition("dataShape", BaseTypes.DATASHAPENAME));

		return it;
	}

	@Override
	public ValueCollection toValueCollection()
	{
		ValueCollection values = super.toValueCollection();
		// The aspects are flattened into a nested InfoTable under the "aspects" column declared in
		// createInfoTable.
		values.put("aspects", new InfoTablePrimitive(this.getAspects().toInfoTable()));
		values.put("sourceName", new StringPrimitive(this.getSourceName()));
		values.put("sourceType", new StringPrimitive(this.getSourceType().name()));
		values.put("category", new StringPrimitive(this.getCategory()));
		values.put("dataShape", new StringPrimitive(this.getDataShapeName()));
		return values;
	}

}
