/*
 * Describes one service: its input parameters as a field collection, its result as a single field
 * definition, four on/off flags, a set of aspects, a category and a source name and type. The same
 * state is turned into XML, JSON and a ValueCollection, is read back from XML and JSON, and is
 * compared with another definition for differences. isAsync, isRemote, isAdminService and
 * isEditable are read from the aspects, not from the flag fields. On both read paths the result
 * type has to be set before the aspects are read, because the aspect reader is given the result's
 * base type.
 */
package com.brilabex.metadata;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.MetadataUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.interfaces.ICharacteristic;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.IAspectContainer;
import com.brilabex.types.InfoTable;
import com.brilabex.types.NamedObject;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class ServiceDefinition extends NamedObject implements ICategorizedObject, IAspectContainer, IDiffableObject, ICharacteristic, Cloneable {
	/**
	 * Each call to getInputDataShape builds a new shape from this collection, and clone adds a
	 * clone of each field to the copy's own collection.
	 */
	private FieldDefinitionCollection _parameters = new FieldDefinitionCollection();
	/**
	 * This default result is kept when clone fails to copy the result, or when neither XML nor
	 * JSON input carries one. Its base type NOTHING is then what the aspect readers receive.
	 */
	private FieldDefinition _result = new FieldDefinition("result", "result", BaseTypes.NOTHING);
	/**
	 * The four flags are boxed Booleans that start false. Both readers also fall back to false
	 * when a flag is absent, so a definition read from sparse input matches a new one.
	 */
	private Boolean _isOpen = false;
	private Boolean _isPrivate = false;
	private Boolean _isLocalOnly = false;
	private Boolean _isAllowOverride = false;
	/**
	 * The aspects back the boolean queries further down. clone passes this same collection object
	 * to the copy, so a change to one copy's aspects shows in the other.
	 */
	private AspectCollection _aspects = new AspectCollection();
	private String _category = "";
	private String _sourceName = "";
	/**
	 * Source name and type go into toJSON and toValueCollection but not into toXML, and neither
	 * reader sets them, so a definition read back always has the empty name and Unknown type.
	 */
	private BrilabexRelationshipTypes _sourceType = BrilabexRelationshipTypes.Unknown;
	
	public ServiceDefinition() {
		super();
	}

	public ServiceDefinition(String name, String description) {
		super(name,description);
	}

	
	public FieldDefinitionCollection getParameters() {
		return this._parameters;
	}
	
	public String getCategory() {
		return this._category;
	}
	
	public void setCategory(String category) {
		this._category = category;
	}
	
	public Boolean isOpen() {
		return this._isOpen;
	}
	
	public void setOpen(Boolean value) {
		this._isOpen = value;
	}

	public Boolean isPrivate() {
		return this._isPrivate;
	}
	
	public void setPrivate(Boolean value) {
		this._isPrivate = value;
	}
	
	public Boolean isLocalOnly() {
		return this._isLocalOnly;
	}
	
	public void setLocalOnly(Boolean value) {
		this._isLocalOnly = value;
	}
	
	public Boolean isAllowOverride() {
		return this._isAllowOverride;
	}
	
	public void setAllowOverride(Boolean value) {
		this._isAllowOverride = value;
	}
	
	
	/**
	 * The shape is stored on the current result field rather than kept here, so a later
	 * setResultType with a new field drops it.
	 */
	public void setOutputDataShape(DataShapeDefinition value) {
		this._result.setLocalDataShape(value);
	}
	
	/**
	 * The parameters collection is wrapped in a new DataShapeDefinition on every call, so the
	 * input shape always reflects the current parameters.
	 */
	public DataShapeDefinition getInputDataShape() {
		return new DataShapeDefinition(this.getParameters());
	}
	
	public void setParameters(FieldDefinitionCollection value) {
		this._parameters = value;
	}
	public FieldDefinition getResultType() {
		return this._result;
	}
	
	public void setResultType(FieldDefinition value) {
		this._result = value;
	}
	
	/**
	 * Builds a new definition and copies every property across. Parameters and the result are
	 * cloned field by field, while scalar values and the aspects collection are assigned directly.
	 */
	public ServiceDefinition clone() {
	
		ServiceDefinition sd = new ServiceDefinition();
		sd.setName(this.getName());
		sd.setDescription(this.getDescription());
		sd.setCategory(this.getCategory());
		sd.setAspects(this.getAspects());
		sd.setSourceName(this.getSourceName());
		sd.setSourceType(this.getSourceType());
		sd.setOpen(this.isOpen());
		sd.setPrivate(this.isPrivate());
		sd.setLocalOnly(this.isLocalOnly());
		sd.setAllowOverride(this.isAllowOverride());
		// Adding each clone to the copy's own empty collection keeps later parameter edits on the
		// copy from reaching this definition's fields.
		for(FieldDefinition field : this.getParameters().values()) {
			sd.getParameters().addFieldDefinition(field.clone());
		}
		// If the result cannot be cloned, the copy keeps its constructor default, the field named
		// result with base type NOTHING, and no error reaches the caller.
		try {
			sd.setResultType(this.getResultType().clone()); 
		} catch (Exception x) {
			//Keep the default result type if cloning fails
		}
		return sd;
	}
	
	public BrilabexRelationshipTypes getSourceType() {
		return this._sourceType;
	}
	
	public void setSourceType(BrilabexRelationshipTypes value) {
		this._sourceType = value;
	}
	
	public String getSourceName() {
		return this._sourceName;
	}
	
	public void setSourceName(String value) {
		this._sourceName = value;
	}
	
	public void setAspects(AspectCollection value) {
		this._aspects = value;
	}
	
	public AspectCollection getAspects() {
		return this._aspects;
	}
	
    /**
     * The four queries below each read one named boolean aspect, so their values change only
     * through the aspect collection.
     */
    public boolean isAsync() {
    	return this.getAspects().getBooleanAspect("isAsync");
    }
	
    public boolean isRemote() {
    	return this.getAspects().getBooleanAspect("isRemote");
    }

    public boolean isAdminService() {
    	return this.getAspects().getBooleanAspect("isAdmin");
    }
    
    public boolean isEditable(){
        return this.getAspects().getBooleanAspect("isEditable");
    }
    
	/**
	 * Compares name, description, category, the parameters, the result and aspects, each reported
	 * under this service's name.
	 */
	@Override
	public DifferenceCollection getDifferences(IDiffableObject other) {
		DifferenceCollection difference = new DifferenceCollection();
		// Anything that is not a ServiceDefinition gives an empty collection. The four flags and
		// the source name and type are never compared, so two definitions that differ only there
		// report no differences.
		if (other instanceof ServiceDefinition) {
			ServiceDefinition otherService = (ServiceDefinition) other;
			difference.checkStringDifference(getName(), otherService.getName(), "name", this);
			difference.checkStringDifference(getDescription(), otherService.getDescription(), "description", this, true);
			difference.checkStringDifference(getCategory(), otherService.getCategory(), "category", this, true);
			difference.checkCollectionDifference(getParameters(), otherService.getParameters(), "parameterDefinitions", this);
			difference.checkCollectionDifference(getResultType(), otherService.getResultType(), "resultType", this);
			difference.checkCollectionDifference(getAspects(), otherService.getAspects(), "aspects", this);
		}
		return difference;
	}
    
	/**
	 * Reads the name, then the category, then an optional result child, optional parameters, four
	 * flag attributes and finally the aspects. A missing result or parameters child leaves the
	 * defaults from the constructor in place.
	 */
	public static ServiceDefinition fromXML(Element element) throws Exception {
		ServiceDefinition serviceDefinition = new ServiceDefinition();
        
        SerializationUtilities.readNameFromXML(element, serviceDefinition);
               
        SerializationUtilities.readCategoryFromXML(element, serviceDefinition);
        
        
        // The child tag names come from the enum constant names, the same names toXML uses when it
        // writes them.
        Element eResultFieldDefinition = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.ResultType.name());
        
        if(eResultFieldDefinition != null) {
	        FieldDefinition field = FieldDefinition.fromXML(eResultFieldDefinition);
	        serviceDefinition.setResultType(field);
        }
        //Handle any parameters for this service definition
        Element eFieldDefinitionCollection = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.ParameterDefinitions.name());
		if(eFieldDefinitionCollection != null) {
			FieldDefinitionCollection parameters = FieldDefinitionCollection.fromXML(eFieldDefinitionCollection);
			serviceDefinition.setParameters(parameters);
		}
        
        //Parse the LocalOnly attribute
        String sLocalOnly = element.getAttribute("isLocalOnly");
        
        // DOM getAttribute returns an empty string for an absent attribute, and parseBoolean
        // returns true only for "true" in any case. So a missing flag, or values such as "yes" or
        // "1", yield false.
        try {
        	serviceDefinition.setLocalOnly(Boolean.parseBoolean(sLocalOnly));
        }catch(Exception ex) {
        	serviceDefinition.setLocalOnly(false);
        }
        
        String sOpen = element.getAttribute("isOpen");
        
        try {
        	serviceDefinition.setOpen(Boolean.parseBoolean(sOpen));
        }catch(Exception ex) {
        	serviceDefinition.setOpen(false);
        }
        
        //Parse the AllowOverride attribute
        String sAllowOverride = element.getAttribute("isAllowOverride");
        
        try {
        	serviceDefinition.setAllowOverride(Boolean.parseBoolean(sAllowOverride));
        }catch(Exception ex) {
        	serviceDefinition.setAllowOverride(false);
        }
        
        String sPrivate = element.getAttribute("isPrivate");
        try {
        	serviceDefinition.setPrivate(Boolean.parseBoolean(sPrivate));
        }catch(Exception ex) {
        	serviceDefinition.setPrivate(false);
        }

        
        // This must run after setResultType: the result's base type is handed to the aspect
        // reader. Running it earlier would always pass NOTHING.
        SerializationUtilities.readAspectsFromXML(element,serviceDefinition,serviceDefinition.getResultType().getBaseType());
        	    		
		return serviceDefinition;
	}
	
	/**
	 * Writes the name, category and aspects, then appends the result and the parameters as child
	 * elements named after the enum constants, then sets the four flags as attributes.
	 */
	public Element toXML(Document doc, String name) throws Exception {
		Element element = doc.createElement(name);
        
        SerializationUtilities.writeNameToXML(element, this);
        
        SerializationUtilities.writeCategoryToXML(element, this);
        
        SerializationUtilities.writeAspectsToXML(element, this);
        
        
        // Using the element's owner document keeps the child nodes in the same document as the
        // element, so appendChild accepts them.
        Element eResult = getResultType().toXML(element.getOwnerDocument(), BrilabexRelationshipTypes.ResultType.name());
        element.appendChild(eResult);
        
        Element eFieldDefinitionCollection = getParameters().toXML(element.getOwnerDocument(), BrilabexRelationshipTypes.ParameterDefinitions.name());      
        element.appendChild(eFieldDefinitionCollection);
        
        // Flags are written as the strings "true" and "false", which parseBoolean in fromXML turns
        // back into the same values.
        element.setAttribute("isLocalOnly", Boolean.toString(this.isLocalOnly()));
        element.setAttribute("isPrivate", Boolean.toString(this.isPrivate()));
        element.setAttribute("isAllowOverride", Boolean.toString(this.isAllowOverride()));
        element.setAttribute("isOpen", Boolean.toString(this.isOpen()));
        
        return element;
	}
	
	/**
	 * The options do not change how a service definition is written.
	 */
	public Element toXML(Document doc, String name, SerializationOptions options) throws Exception {
		return this.toXML(doc, name);
	}

	public static ServiceDefinition fromJSON(JSONObject jsonObject) throws Exception {
		ServiceDefinition serviceDefinition = new ServiceDefinition();
        
        SerializationUtilities.readNameFromJSON(jsonObject, serviceDefinition);
               
        SerializationUtilities.readCategoryFromJSON(jsonObject, serviceDefinition);
        
        
        // optJSONObject yields null when the key is absent or not a JSON object, and in that case
        // the default result is kept.
        JSONObject jsonFieldDefinition = jsonObject.optJSONObject("resultType");
        
        if(jsonFieldDefinition != null) {
	        FieldDefinition type = FieldDefinition.fromJSON(jsonFieldDefinition);
	        serviceDefinition.setResultType(type);
        }
        
      //Handle any parameters for this service definition
        JSONObject jsonFieldDefinitionCollection = jsonObject.optJSONObject("parameterDefinitions");
		if(jsonFieldDefinitionCollection != null) {
			FieldDefinitionCollection parameters = FieldDefinitionCollection.fromJSON(jsonFieldDefinitionCollection);
			serviceDefinition.setParameters(parameters);
		}
        
        
        // As in fromXML, aspects are read only after the result type is known, because its base
        // type is passed in.
        SerializationUtilities.readAspectsFromJSON(jsonObject,serviceDefinition,serviceDefinition.getResultType().getBaseType());
        
        // A missing key gives false here, matching the field defaults.
        serviceDefinition.setLocalOnly(jsonObject.optBoolean("isLocalOnly", false));
        serviceDefinition.setPrivate(jsonObject.optBoolean("isPrivate", false));
        serviceDefinition.setAllowOverride(jsonObject.optBoolean("isAllowOverride", false));
        serviceDefinition.setOpen(jsonObject.optBoolean("isOpen", false));
        	    		
		return serviceDefinition;
	}
	
	/**
	 * The options do not change how a service definition is written.
	 */
	public JSONObject toJSON(SerializationOptions options) throws Exception {
		return this.toJSON();
	}

	/**
	 * Produces the same content as toXML, plus the source name and the source type enum name,
	 * which fromJSON does not read back.
	 */
	public JSONObject toJSON() throws Exception {
		JSONObject jsonObject = JSONUtilities.createJSON();
        
        SerializationUtilities.writeNameToJSON(jsonObject, this);
        
        SerializationUtilities.writeCategoryToJSON(jsonObject, this);
        
        SerializationUtilities.writeAspectsToJSON(jsonObject, this);
        
        
        JSONObject jsonFieldDefinition = getResultType().toJSON();
        jsonObject.put("resultType", jsonFieldDefinition);
        
        JSONObject jsonFieldDefinitionCollection = getParameters().toJSON();      
        jsonObject.put("parameterDefinitions", jsonFieldDefinitionCollection);
        
        jsonObject.put("isLocalOnly", this.isLocalOnly());
        jsonObject.put("isPrivate", this.isPrivate());
        jsonObject.put("isAllowOverride", this.isAllowOverride());
        jsonObject.put("isOpen", this.isOpen());
        jsonObject.put("sourceName", this.getSourceName());
        jsonObject.put("sourceType", this.getSourceType().name());
        
        return jsonObject;
	}
	
    /**
     * Builds an empty table with twelve columns. The ten after name and description carry the same
     * names and types as the entries toValueCollection adds, so those rows line up with these
     * columns.
     */
    public static InfoTable createInfoTable() {
        InfoTable it = new InfoTable();
        
        it.addField(new FieldDefinition("name", BaseTypes.STRING));
        it.addField(new FieldDefinition("description", BaseTypes.STRING));
        it.addField(new FieldDefinition("aspects", BaseTypes.INFOTABLE));
        it.addField(new FieldDefinition("sourceName", BaseTypes.STRING));
        it.addField(new FieldDefinition("sourceType", BaseTypes.STRING));
        it.addField(new FieldDefinition("category", BaseTypes.STRING));
        it.addField(new FieldDefinition("isLocalOnly", BaseTypes.BOOLEAN));
        it.addField(new FieldDefinition("isPrivate", BaseTypes.BOOLEAN));
        it.addField(new FieldDefinition("isAllowOverride", BaseTypes.BOOLEAN));
        it.addField(new FieldDefinition("isOpen", BaseTypes.BOOLEAN));
        it.addField(new FieldDefinition("resultType", BaseTypes.INFOTABLE));
        it.addField(new FieldDefinition("parameterDefinitions", BaseTypes.INFOTABLE));
        return it;
    }

	
	@Override
	public ValueCollection toValueCollection() {
		// Adds, on top of the inherited values, one entry per column of createInfoTable beyond
		// name and description. Aspects, result and parameters are nested as InfoTable values.
		ValueCollection values = super.toValueCollection();
		values.put("aspects", new InfoTablePrimitive(getAspects().toInfoTable()));
		values.put("sourceName", new StringPrimitive(this.getSourceName()));
		values.put("sourceType", new StringPrimitive(this.getSourceType().name()));
		values.put("category", new StringPrimitive(this.getCategory()));
		values.put("isLocalOnly", new BooleanPrimitive(this.isLocalOnly()));
		values.put("isPrivate", new BooleanPrimitive(this.isPrivate()));
		values.put("isAllowOverride", new BooleanPrimitive(this.isAllowOverride()));
		values.put("isOpen", new BooleanPrimitive(this.isOpen()));
		// A single result field is turned into a table through the same utility as the parameter
		// collection, so both nested values have the same table form.
		values.put("resultType", new InfoTablePrimitive(MetadataUtilities.createInfoTable(this.getResultType())));
		values.put("parameterDefinitions", new InfoTablePrimitive(MetadataUtilities.createInfoTable(this.getParameters())));
		return values;
	}
}
