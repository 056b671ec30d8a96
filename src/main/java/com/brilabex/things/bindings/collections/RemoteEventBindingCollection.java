/*
 * Holds remote event bindings keyed by bound name and converts them to and from an InfoTable, XML
 * elements and JSON objects. The static readers fromLegacyXML, fromXML and fromJSON each build a
 * fresh collection, create one binding per child element or JSON key, and put it under its bound
 * name, so a repeated name replaces the earlier binding. The instance writers toInfoTable, toXML
 * and toJSON read the current entries back out. getDifferences hands comparison to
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
import com.brilabex.things.bindings.RemoteEventBinding;
import com.brilabex.types.InfoTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * RemoteEventBindingCollection is a HashMap<String, RemoteEventBinding> with XML and JSON serialization helpers.
 * 
 * Keys of the hashmap are the bound names
 * 
 */
@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate = true)
public final class RemoteEventBindingCollection extends HashMap<String, RemoteEventBinding> implements IDiffableObject {
	
	// Builds one row per binding from its value collection; row order follows HashMap iteration,
	// not key order.
	public InfoTable toInfoTable() {
		
		InfoTable it;
		try {
			// If the data shape lookup throws, the exception is swallowed and a plain InfoTable is
			// used, so the lookup failure never escapes and rows are still added.
			it = InfoTableInstanceFactory.createInfoTableFromDataShape(RelationshipTypes.BrilabexRelationshipTypes.RemoteEventBinding.name());
		}
		catch (Exception ex) {
			it = new InfoTable();
		}
		
		for (RemoteEventBinding binding : values()) {
			
			it.addRow(binding.toValueCollection());
		}
		
		return it;
	}
	
	/**
	 * Parse out the event bindings from an XML repository element
	 */
	public static RemoteEventBindingCollection fromLegacyXML(Element element) throws Exception { 
		
		// Reads GenericBinding child elements, which can describe both local and remote bindings.
		RemoteEventBindingCollection bindings = new RemoteEventBindingCollection();
		
		ArrayList<Element> nlElements = XMLUtilities.getChildElementsByTagName(element,RelationshipTypes.BrilabexRelationshipTypes.GenericBinding.name());
		for(int i = 0; i < nlElements.size(); i++) {
			
			// A DOM attribute that is absent reads as an empty string, so only an explicit
			// isRemote="false" skips the element; a missing or any other value is treated as
			// remote.
			Element eBinding = nlElements.get(i);
			
			// ignore local bindings
			if(!eBinding.getAttribute("isRemote").equals("false")) {
				
				RemoteEventBinding binding = new RemoteEventBinding();
				
				String boundName = eBinding.getAttribute("name");
				// Falls back to the propertyName attribute when name is empty or absent; e.g. an
				// element with only propertyName="Alarm" gets bound name Alarm.
				if ( StringUtilities.isNullOrEmpty(boundName) ) {
					boundName = eBinding.getAttribute("propertyName");
				}
				
				binding.setName(boundName);
				
				String sourceName = eBinding.getAttribute("sourceName");
				// Same fallback for the source: sourcePropertyName is used when sourceName is
				// empty or absent.
				if ( StringUtilities.isNullOrEmpty(sourceName) ) {
					sourceName = eBinding.getAttribute("sourcePropertyName");
				}
				
				binding.setSourceName(sourceName);
				
				// Keyed by bound name, so two elements with the same name leave only the later
				// one.
				bindings.put(boundName, binding);
			}
		}
		
		return bindings;
	}

	/**
	 * Parse out the event bindings from an XML repository element
	 */
	public static RemoteEventBindingCollection fromXML(Element element) throws Exception { 
		
		RemoteEventBindingCollection bindings = new RemoteEventBindingCollection();
		
		// Reads only RemoteEventBinding children, and unlike fromLegacyXML makes no isRemote
		// check; the propertyName and sourcePropertyName fallbacks are still accepted.
		ArrayList<Element> nlElements = XMLUtilities.getChildElementsByTagName(element,RelationshipTypes.BrilabexRelationshipTypes.RemoteEventBinding.name());
		for(int i = 0; i < nlElements.size(); i++) {
			
			Element eBinding = nlElements.get(i);
			RemoteEventBinding binding = new RemoteEventBinding();
			
			String boundName = eBinding.getAttribute("name");
			if ( StringUtilities.isNullOrEmpty(boundName) ) {
				boundName = eBinding.getAttribute("propertyName");
			}
			
			binding.setName(boundName);
			
			String sourceName = eBinding.getAttribute("sourceName");
			if ( StringUtilities.isNullOrEmpty(sourceName) ) {
				sourceName = eBinding.getAttribute("sourcePropertyName");
			}
			
			binding.setSourceName(sourceName);
			
			bindings.put(boundName, binding);
		}
		
		return bindings;
	}
	
	// Writes an element called name holding one RemoteEventBinding child per entry, each with only
	// name and sourceName attributes.
	public Element toXML(Document doc, String name) throws Exception {
		
		Element element = doc.createElement(name);
		
		// We sort our keys so that the serialization is always in alphabetical order
		ArrayList<String> keys = new ArrayList<String>(keySet());
		// The comparator ignores case, e.g. keys beta, Alpha, gamma come out as Alpha, beta,
		// gamma; keys that differ only in case keep their HashMap order because the sort is
		// stable.
		Collections.sort(keys,StringUtilities.getIgnoreCaseComparator());
		for(String boundName : keys) {
			
			Element eBinding = doc.createElement(RelationshipTypes.BrilabexRelationshipTypes.RemoteEventBinding.name());
			RemoteEventBinding binding = get(boundName);

			eBinding.setAttribute("name", boundName);
			eBinding.setAttribute("sourceName", binding.getSourceName());
			
			element.appendChild(eBinding);
		}
		
		return element;
	}

	// Each top-level key becomes the bound name; no name field inside the nested object is read.
	public static RemoteEventBindingCollection fromJSON(JSONObject jsonObject) throws Exception {
		
		RemoteEventBindingCollection bindings = new RemoteEventBindingCollection();
		String[] keyNames = JSONObject.getNames(jsonObject);
		// getNames gives null for an object with no keys, in which case an empty collection is
		// returned.
		if ( keyNames != null ) {
			for(String key : keyNames) {
				
				// Throws if a value is not a JSON object, which aborts the whole parse.
				JSONObject jsonBinding = jsonObject.getJSONObject(key);
				
				RemoteEventBinding binding = new RemoteEventBinding();
				binding.setName(key);
				
				// optString yields an empty string for a missing key, so an absent sourceName
				// falls back to sourcePropertyName and otherwise ends as an empty string.
				String sourceName = jsonBinding.optString("sourceName");
				if ( StringUtilities.isNullOrEmpty(sourceName) ) {
					sourceName = jsonBinding.optString("sourcePropertyName");
				}
				if ( sourceName == null ) {
					sourceName = "";
				}
				
				binding.setSourceName(sourceName);
				
				bindings.put(key, binding);
			}
		}
		
		return bindings;
	}

	// Entries are written in HashMap order, each keyed by bound name with the name repeated
	// inside.
	public JSONObject toJSON() throws Exception {
		
		JSONObject json = JSONUtilities.createJSON();
		
		for( String boundName : keySet()) {
			
			RemoteEventBinding binding = get(boundName);
			
			JSONObject jsonBinding = JSONUtilities.createJSON();
			jsonBinding.put("name", boundName);
			// An empty source name is left out; fromJSON reads its absence back as an empty
			// string, so the round trip keeps it.
			if ( StringUtilities.isNonEmpty(binding.getSourceName()) ) {
				jsonBinding.put("sourceName", binding.getSourceName());
			}
			
			json.put(boundName, jsonBinding);
		}
		
		return json;
	}

	@Override
	public DifferenceCollection getDifferences(IDiffableObject other) {
		
		// Any other type, including null, yields an empty DifferenceCollection rather than an
		// error.
		if( other instanceof RemoteEventBindingCollection) {
			
			return BindingCollectionDiffHelper.getCollectionDifference(this, (RemoteEventBindingCollection) other);
		}
		else {
			return new DifferenceCollection();
		}
	}
}
