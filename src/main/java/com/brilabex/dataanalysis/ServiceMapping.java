/*
 * Describes a service-type field data source made of an entity reference, a name and an optional
 * collection of parameter mappings, and converts it to and from XML elements and JSON objects.
 * fromXML and fromJSON read the entityName, entityType and name attributes or keys plus an
 * optional parameters child, and toXML and toJSON write the same keys back. The writers always
 * emit a parameters entry, because getParameters substitutes an empty collection when none was
 * supplied.
 */
package com.brilabex.dataanalysis;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.entities.EntityReference;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Concrete implementation for mapping field names to an data sources from a wide list of possible type
 */
public class ServiceMapping extends FieldDataSource {
	
	/**
	 * Null when the mapping was built without parameters, until getParameters first replaces it
	 * with an empty collection.
	 */
	private ParameterMappingCollection _parameterMappingCollection = null;

	public ServiceMapping(EntityReference entityReference, String name, ParameterMappingCollection parameterMappingCollection) {
		super(entityReference, name);
		_parameterMappingCollection = parameterMappingCollection;
	}
	
	/**
	 * Creates the collection on first call, so callers and both serializers get an object rather
	 * than null.
	 */
	public ParameterMappingCollection getParameters() {
		if(_parameterMappingCollection == null) {
			synchronized (this) {
				_parameterMappingCollection = new ParameterMappingCollection();
			}
		}
		
		return _parameterMappingCollection;
	}
	
	
	
	public static ServiceMapping fromXML(Element element) throws Exception{
		EntityReference entityRefernce = new EntityReference(element.getAttribute("entityName"), element.getAttribute("entityType"));
		
		
		// Only the first descendant named parameters is read; item(0) returns null when there is
		// none, and the collection then stays null.
		Element parametersElement = (Element) element.getElementsByTagName("parameters").item(0);
		ParameterMappingCollection parameterMappingCollection = null;
		if(parametersElement != null) {
			parameterMappingCollection = ParameterMappingCollection.fromXML(parametersElement);
		}
		 
		return new ServiceMapping(entityRefernce, element.getAttribute("name"),parameterMappingCollection); 
	}

	@Override
	public Element toXML(Document doc, String name) throws Exception {
		Element element = doc.createElement(name);
		element.setAttribute("entityName", getEntityReference().getEntityName());
		element.setAttribute("entityType", getEntityReference().getType().name());
		element.setAttribute("name", getName());
		
		// Always appended, even when empty, so an element written here and read back by fromXML
		// yields a non-null collection.
		element.appendChild(getParameters().toXML(doc, "parameters"));
		
		return element;
	}
	
	@Override
	public JSONObject toJSON() throws Exception{
		JSONObject jsonObject = JSONUtilities.createJSON();
		jsonObject.put("entityName", getEntityReference().getEntityName());
		jsonObject.put("entityType", getEntityReference().getType().name());
		jsonObject.put("name", getName());
		jsonObject.put("parameters", getParameters().toJSON());
		
		return jsonObject; 

	}

	public static ServiceMapping fromJSON(JSONObject jsonObject) throws Exception{
		// org.json getString throws when a key is missing, so entityName, entityType and name are
		// required, while parameters is optional.
		EntityReference entityRefernce = new EntityReference(jsonObject.getString("entityName"), jsonObject.getString("entityType"));
		ParameterMappingCollection parameterMappingCollection = null;
		 
		if(jsonObject.has("parameters")) {
			parameterMappingCollection = ParameterMappingCollection.fromJSON(jsonObject.getJSONObject("parameters"));
		}
		
		 
		
		return new ServiceMapping(entityRefernce, jsonObject.getString("name"), parameterMappingCollection);
	}

	@Override
	public String getType() {
		// Fixed type tag for this kind of data source.
		return "service";
	}
}
