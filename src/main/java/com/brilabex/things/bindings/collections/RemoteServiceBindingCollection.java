/*
 * Holds remote service bindings and converts them to and from an InfoTable, XML and JSON. Each
 * binding's own format is handled by RemoteServiceBinding's fromLegacyXML, fromXML, fromJSON,
 * toXML and toJSON. The XML readers key each entry by the parsed binding's name, while the JSON
 * reader keys it by the top-level JSON key. getDifferences hands comparison to
 * BindingCollectionDiffHelper.
 */
package com.brilabex.things.bindings.collections;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.things.bindings.RemoteServiceBinding;
import com.brilabex.types.InfoTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * RemoteServiceBindingCollection is a HashMap<String, RemoteServiceBinding> with XML and JSON serialization helpers.
 * 
 */
@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate = true)
public final class RemoteServiceBindingCollection extends HashMap<String, RemoteServiceBinding> implements IDiffableObject {
	
	public InfoTable toInfoTable() {
		
		InfoTable it;
		try {
			// If the data shape lookup throws, a plain InfoTable is used instead and the exception
			// is swallowed.
			it = InfoTableInstanceFactory.createInfoTableFromDataShape(RelationshipTypes.BrilabexRelationshipTypes.RemoteServiceBinding.name());
		}
		catch (Exception ex) {
			it = new InfoTable();
		}
		
		// One row per binding, in HashMap iteration order.
		for (RemoteServiceBinding binding : values()) {
			
			it.addRow(binding.toValueCollection());
		}
		
		return it;
	}
	
	/**
	 * Parse out the service bindings from an XML repository element
	 */
	public static RemoteServiceBindingCollection fromLegacyXML(Element element) throws Exception { 
		
		// Reads GenericBinding children and passes each remote one to
		// RemoteServiceBinding.fromLegacyXML.
		RemoteServiceBindingCollection bindings = new RemoteServiceBindingCollection();
		
		ArrayList<Element> nlElements = XMLUtilities.getChildElementsByTagName(element,RelationshipTypes.BrilabexRelationshipTypes.GenericBinding.name());
		for(int i = 0; i < nlElements.size(); i++) {
			
			// An absent isRemote attribute reads as an empty string, so only an explicit "false"
			// skips the element.
			Element eBinding = nlElements.get(i);
			
			// ignore local bindings
			if(!eBinding.getAttribute("isRemote").equals("false")) {
				
				RemoteServiceBinding binding = RemoteServiceBinding.fromLegacyXML(eBinding);
				// Keyed by the name the binding parsed for itself; a repeated name keeps the later
				// binding.
				bindings.put(binding.getName(), binding);
			}
		}
		
		return bindings;
	}

	/**
	 * Parse out the service bindings from an XML repository element
	 */
	public static RemoteServiceBindingCollection fromXML(Element element) throws Exception { 
		
		RemoteServiceBindingCollection bindings = new RemoteServiceBindingCollection();
		
		// Reads only RemoteServiceBinding children, with no isRemote check.
		ArrayList<Element> nlElements = XMLUtilities.getChildElementsByTagName(element,RelationshipTypes.BrilabexRelationshipTypes.RemoteServiceBinding.name());
		for(int i = 0; i < nlElements.size(); i++) {
			
			Element eBinding = nlElements.get(i);
			RemoteServiceBinding binding = RemoteServiceBinding.fromXML(eBinding);
			
			bindings.put(binding.getName(), binding);
		}
		
		return bindings;
	}
	
	public Element toXML(Document doc, String name) throws Exception {
		
		Element element = doc.createElement(name);
		
		// We sort our keys so that the serialization is always in alphabetical order
		ArrayList<String> keys = new ArrayList<String>(keySet());
		// Case-insensitive order, e.g. beta, Alpha, gamma are written as Alpha, beta, gamma.
		Collections.sort(keys,StringUtilities.getIgnoreCaseComparator());
		for(String boundName : keys) {
			
			RemoteServiceBinding binding = get(boundName);
			// Each child element is built by the binding itself under the RemoteServiceBinding
			// tag.
			element.appendChild(binding.toXML(doc,RelationshipTypes.BrilabexRelationshipTypes.RemoteServiceBinding.name()));
		}
		
		return element;
	}
	
	public static RemoteServiceBindingCollection fromJSON(JSONObject jsonObject) throws Exception {
		RemoteServiceBindingCollection bindings = new RemoteServiceBindingCollection();
		String[] keyNames = JSONObject.getNames(jsonObject);
		// getNames gives null for an empty object, which yields an empty collection.
		if ( keyNames != null ) {
			for(String key : keyNames) {
				
				JSONObject jsonBinding = jsonObject.getJSONObject(key);
				
				RemoteServiceBinding binding = RemoteServiceBinding.fromJSON(jsonBinding);
				
				// Keyed by the JSON key, not by the name the parsed binding holds.
				bindings.put(key, binding);
			}
		}
		
		return bindings;
	}
	
	public JSONObject toJSON() throws Exception {
		JSONObject json = JSONUtilities.createJSON();
		
		for( String boundName : keySet()) {
			
			RemoteServiceBinding binding = get(boundName);
			// Entries are written in HashMap order, each serialized by the binding itself under
			// its key.
			json.put(boundName, binding.toJSON());
		}
		
		return json;
	}

	@Override
	public DifferenceCollection getDifferences(IDiffableObject other) {
		
		// Any other type, including null, yields an empty DifferenceCollection.
		if( other instanceof RemoteServiceBindingCollection) {
			
			return BindingCollectionDiffHelper.getCollectionDifference(this, (RemoteServiceBindingCollection) other);
		}
		else {
			
			return new DifferenceCollection();
		}
	}

}
