package com.brilabex.metadata;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.types.NamedObject;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A ServiceMapping names the List, Query and Delete service functions
 */
public final class ServiceMapping extends NamedObject implements IDiffableObject {

    /**
     * Name of List Service funciton 
     */
	private String _listService = "";
	/**
	 * Name of Query Service Function
	 */
	private String _queryService = "";
	
	/**
	 * Name of Delete Service  Function
	 */
	private String _deleteService = "";


	/**
	 * A no-arg constructor that creates an empty ServiceMapping with an empty 
	 * name and an empty description.
	 */
	public ServiceMapping() {
		// All three service names start as "".
		super();
	}
	
	/**
	 * Constructs a new ServiceMapping with the given name, description and default Services.
	 *
	 * @param name The name of the service mapping 
	 * @param description The description of the service mapping 
	 * @param listService The name of the List Service
	 * @param queryService The Name of the Query Service
	 * @param deleteService The Name of the Delete Service 
	 */
	public ServiceMapping(String name, String description, String listService, String queryService, String deleteService) {
		// Values are stored as given, with no check for null or empty names.
		super(name,description);
		this._listService = listService;
		this._queryService = queryService;
		this._deleteService = deleteService;
	}

	/**
     * Get the default List Service function name
     * @return The name of the list service function
     */
	public String getListService() {
		return _listService;
	}
    /**
     * Set the List Service function name
     * @param value The name of the list service function
     */
	public void setListService(String value) {
		this._listService = value;
	}
	
    /**
     * Get the default Query Service function name
     * @return The name of the Query service function
     */
	public String getQueryService() {
		return _queryService;
	}
    /**
     * Set the Query Service function name
     * @param value The name of the Query service function
     */
	public void setQueryService(String value) {
		this._queryService = value;
	}

	 /**
     * Get the default Delete Service function name
     * @return The name of the Delete service function
     */
	public String getDeleteService() {
		return _deleteService;
	}
    /**
     * Set the Delete Service function name
     * @param value The name of the Delete service function
     */
	public void setDeleteService(String value) {
		this._deleteService = value;
	}

	/**
	 * Compares name, description and the three service names, each reported under this
	 * mapping's name.
	 */
	@Override
	public DifferenceCollection getDifferences(IDiffableObject other) {
		DifferenceCollection difference = new DifferenceCollection();
		if (other instanceof ServiceMapping) {
			ServiceMapping otherMapping = (ServiceMapping) other;
			difference.checkStringDifference(getName(), otherMapping.getName(), "name", this);
			difference.checkStringDifference(getDescription(), otherMapping.getDescription(), "description", this, true);
			difference.checkStringDifference(getListService(), otherMapping.getListService(), "listService", this, true);
			difference.checkStringDifference(getQueryService(), otherMapping.getQueryService(), "queryService", this, true);
			difference.checkStringDifference(getDeleteService(), otherMapping.getDeleteService(), "deleteService", this, true);
		}
		return difference;
	}

	/**
	 * Missing attributes come back from the DOM as "", which matches the field defaults.
	 */
	public static ServiceMapping fromXML(Element element) throws Exception{
		
		ServiceMapping serviceMapping = new ServiceMapping();
		
        SerializationUtilities.readNameFromXML(element, serviceMapping);
        
        serviceMapping.setListService(element.getAttribute("listService"));
        
        serviceMapping.setQueryService(element.getAttribute("queryService"));
        
        serviceMapping.setDeleteService(element.getAttribute("deleteService"));
        
        return serviceMapping;
	}
	
	/**
	 * All three names are written as attributes of one element, which is the form fromXML reads
	 * back.
	 */
	public Element toXML(Document doc, String name) throws Exception{
		
		Element element = doc.createElement(name);
		
        SerializationUtilities.writeNameToXML(element, this);
        
        element.setAttribute("listService", this.getListService());
        element.setAttribute("queryService", this.getQueryService());
        element.setAttribute("deleteService", this.getDeleteService());
        return  element;     
	}
	
	 /**
	  * Export uses the same form as toXML, so an exported mapping reads back through fromXML.
	  */
	 public Element toXMLExport(Document doc, String name) throws Exception{
			
			return toXML(doc,name);
	 }

	 public static ServiceMapping fromJSON(JSONObject jsonObject) throws Exception {
		  ServiceMapping serviceMapping = new ServiceMapping();
	      
	      SerializationUtilities.readNameFromJSON(jsonObject, serviceMapping);
	      
	      // A missing key gives "", so XML and JSON input both leave absent names empty.
	      serviceMapping.setListService(jsonObject.optString("listService", ""));
	      serviceMapping.setQueryService(jsonObject.optString("queryService", ""));
	      serviceMapping.setDeleteService(jsonObject.optString("deleteService", ""));
	      
	      return serviceMapping;
	 }
	  
	public JSONObject toJSON() throws Exception {
		JSONObject jsonObject = JSONUtilities.createJSON();
	      
	      SerializationUtilities.writeNameToJSON(jsonObject, this);
	      
	      jsonObject.put("listService", this.getListService());
	      jsonObject.put("queryService", this.getQueryService());
	      jsonObject.put("deleteService", this.getDeleteService());
	      
	      return jsonObject;
	}
	
	/**
	 * Export output is identical to toJSON and round-trips through fromJSON.
	 */
	public JSONObject toJSONExport() throws Exception {
		return toJSON();
	}
	
}
