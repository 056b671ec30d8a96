/*
 * Holds local property bindings keyed by their bound property name, converts them to and from an
 * InfoTable, XML and JSON, and diffs two such maps. The readers skip entries flagged isRemote, so
 * only local bindings are loaded, and accept older names: propertyName for name, thingReference
 * for sourceThingName and sourcePropertyName for sourceName. Aspects are read with STRING as the
 * base type and written through SerializationUtilities with the caller's options. Diffing is
 * handed to BindingCollectionDiffHelper, which compares bindings key by key.
 */
package com.brilabex.things.bindings.collections;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.things.bindings.LocalPropertyBinding;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public final class LocalPropertyBindingCollection extends HashMap<String, LocalPropertyBinding> implements IDiffableObject {
	
	// ********************************************************
	// Formatter Methods
	// ********************************************************
	
	
	public InfoTable toInfoTable() {
		InfoTable it = null;
		
		try {
			// The table takes the PropertyBinding data shape when the factory supplies it, or else
			// falls back to a table with no data shape; each row comes from the binding's own
			// toValueCollection in map order.
			it = InfoTableInstanceFactory.createInfoTableFromDataShape(RelationshipTypes.BrilabexRelationshipTypes.PropertyBinding.name());
		}
		catch(Exception ex) {
			it = new InfoTable();
		}
		
		for(LocalPropertyBinding binding : values()) {
			it.addRow(binding.toValueCollection());
		}
		return it;
	}
	
	// ********************************************************
	// Xml
	// ********************************************************
		public static LocalPropertyBindingCollection fromXML(Element element, SerializationOptions options) throws Exception {
			LocalPropertyBindingCollection bindings = new LocalPropertyBindingCollection();
		
			ArrayList<Element> nlElements = XMLUtilities.getChildElementsByTagName(element, RelationshipTypes.BrilabexRelationshipTypes.PropertyBinding.name());
			for(int i = 0; i < nlElements.size(); i++) {
				Element eBinding = nlElements.get(i);
				// Any value other than the exact text true keeps the element, so isRemote="TRUE"
				// is read as a local binding.
				if(!eBinding.getAttribute("isRemote").equals("true")) {
					LocalPropertyBinding binding = new LocalPropertyBinding();
					
					//get name
					String boundName = eBinding.getAttribute("name");
					if(StringUtilities.isNullOrEmpty(boundName)) {
						boundName = eBinding.getAttribute("propertyName");
					}
					binding.setName(boundName);
					//get thingName
					String boundThing = eBinding.getAttribute("sourceThingName");
					if(StringUtilities.isNullOrEmpty(boundThing)) {
						boundThing = eBinding.getAttribute("thingReference");
					}
					binding.setSourceThingName(boundThing);
					
					//get sourceName
					String sourceName = eBinding.getAttribute("sourceName");
					if(StringUtilities.isNullOrEmpty(sourceName)) {
						sourceName = eBinding.getAttribute("sourcePropertyName");
					}
					binding.setSourceName(sourceName);
					
					SerializationUtilities.readAspectsFromXML(eBinding, binding, BaseTypes.STRING, options);
					
					// Bindings are keyed by the resolved name, so when two elements share a name
					// only the later one is kept.
					bindings.put(boundName, binding);
				}
			}
			
			return bindings;
		}
	
		public final Element toXML(Document doc, String name, SerializationOptions options) throws Exception {
			// All three arguments are checked before any element is created.
			ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
			ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");
			ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
			
			Element element = doc.createElement(name);
			// Keys are sorted ignoring case so the child elements come out in a stable order; for
			// example Beta, alpha, Gamma are written as alpha, Beta, Gamma.
			ArrayList<String> keys = new ArrayList<String>(this.keySet());
			Collections.sort(keys, StringUtilities.getIgnoreCaseComparator());
			for (String boundName : keys) {
				Element eBinding = doc.createElement(RelationshipTypes.BrilabexRelationshipTypes.PropertyBinding.name());
				LocalPropertyBinding binding = this.get(boundName);
				// The name attribute is taken from the map key, not from the binding, so the key
				// is what fromXML restores.
				eBinding.setAttribute("name", boundName);
				eBinding.setAttribute("sourceThingName", binding.getSourceThingName());
				eBinding.setAttribute("sourceName", binding.getSourceName());
				
				SerializationUtilities.writeAspectsToXML(eBinding, binding, options);

				element.appendChild(eBinding);
			}
			
			return element;
		}

	// ********************************************************
	// JSON
	// ********************************************************
		public static LocalPropertyBindingCollection fromJSON(JSONObject jsonObject, SerializationOptions options) throws Exception {
			LocalPropertyBindingCollection bindings = new LocalPropertyBindingCollection();
			
			// JSONObject.getNames returns null for an object with no keys, which here yields an
			// empty collection.
			String[] keyNames = JSONObject.getNames(jsonObject);
			if(keyNames != null) {
				for(String key : keyNames) {
					// A key whose value is not a JSON object makes getJSONObject throw and aborts
					// the whole read.
					JSONObject jsonBinding = jsonObject.getJSONObject(key);
					// Each top-level key is a binding name; entries with isRemote true are
					// skipped, and a missing isRemote counts as false.
					if(!jsonBinding.optBoolean("isRemote",false)) {
						LocalPropertyBinding binding = new LocalPropertyBinding();
						binding.setName(key);
						
						//get thingName
						String boundThing = jsonBinding.optString("sourceThingName");
						if(StringUtilities.isNullOrEmpty(boundThing)) {
							boundThing = jsonBinding.optString("thingReference");
						}
						if(boundThing == null) {
							boundThing = "";
						}
						binding.setSourceThingName(boundThing);
						
						//get sourceName
						String sourceName = jsonBinding.optString("sourceName");
						if(StringUtilities.isNullOrEmpty(sourceName)) {
							sourceName = jsonBinding.optString("sourcePropertyName");
						}
						if(sourceName == null) {
							sourceName = "";
						}
						binding.setSourceName(sourceName);
						
						
						SerializationUtilities.readAspectsFromJSON(jsonBinding, binding, BaseTypes.STRING, options);
						
						bindings.put(key, binding);
					}
				}
			}

			return bindings;
		}

		public final JSONObject toJSON(SerializationOptions options) throws Exception {
			ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
			JSONObject json = JSONUtilities.createJSON();

			// Keys are written in map order without sorting, unlike toXML.
			for (String boundName : this.keySet()) {
				LocalPropertyBinding binding = this.get(boundName);
				JSONObject jsonBinding = JSONUtilities.createJSON();
				
				jsonBinding.put("name", boundName);
				// An empty source thing name or source name is left out; fromJSON reads each back
				// as an empty string through optString.
				if (StringUtilities.isNonEmpty(binding.getSourceThingName())) {
					jsonBinding.put("sourceThingName", binding.getSourceThingName());
				}
				if (StringUtilities.isNonEmpty(binding.getSourceName())) {
					jsonBinding.put("sourceName", binding.getSourceName());
				}

				SerializationUtilities.writeAspectsToJSON(jsonBinding, binding, options);

				json.put(boundName, jsonBinding);
			}
			return json;
		}
		
		@Override
		public DifferenceCollection getDifferences(IDiffableObject other) {
			// Comparing against anything other than a LocalPropertyBindingCollection yields an
			// empty DifferenceCollection rather than an error.
			if(other instanceof LocalPropertyBindingCollection) {
				return BindingCollectionDiffHelper.getCollectionDifference(this, (LocalPropertyBindingCollection) other);
			}
			else {
				return new DifferenceCollection();
			}
		}
}
