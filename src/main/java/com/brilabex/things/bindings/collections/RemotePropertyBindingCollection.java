/*
 * Holds remote property bindings keyed by bound name and converts them to and from an InfoTable,
 * XML and JSON. Besides name and source name, each binding carries push type, push threshold, fold
 * type and timeout. It also carries aspects, which SerializationUtilities reads and writes under
 * the caller's SerializationOptions. The XML and JSON readers replace unparsable push type and
 * fold type values with defaults. The writers emit the same fields so the readers can take them
 * back. getDifferences hands comparison to BindingCollectionDiffHelper.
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
import com.brilabex.things.bindings.RemotePropertyBinding;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.constants.DataChangeType;
import com.brilabex.types.constants.FoldTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * RemotePropertyBindingCollection is a HashMap<String, RemotePropertyBinding> with XML and JSON serialization helpers.
 * 
 * Keys of the hashmap are propertyNames
 * 
 */
@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate = true)
public final class RemotePropertyBindingCollection extends HashMap<String, RemotePropertyBinding> implements IDiffableObject {
	
	// One row per binding from its value collection, in HashMap iteration order.
	public InfoTable toInfoTable() {
		
		InfoTable it;
		try {
			// Any exception from the data shape lookup is swallowed and a plain InfoTable is used
			// instead.
			it = InfoTableInstanceFactory.createInfoTableFromDataShape(RelationshipTypes.BrilabexRelationshipTypes.RemotePropertyBinding.name());
		}
		catch (Exception ex) {
			it = new InfoTable();
		}
		
		for (RemotePropertyBinding binding : values()) {
			
			it.addRow(binding.toValueCollection());
		}
		
		return it;
	}

	/**
	 * Parse out the property bindings from an XML repository element
	 */
	@SuppressWarnings("deprecation")
	public static RemotePropertyBindingCollection fromLegacyXML(Element element) throws Exception { 
		
		// Reads GenericBinding children but takes only name and source name, so push, fold and
		// timeout settings stay as the RemotePropertyBinding constructor leaves them.
		RemotePropertyBindingCollection bindings = new RemotePropertyBindingCollection();
		
		ArrayList<Element> nlElements = XMLUtilities.getChildElementsByTagName(element,RelationshipTypes.BrilabexRelationshipTypes.GenericBinding.name());
		for(int i = 0; i < nlElements.size(); i++) {
			
			// An absent isRemote attribute reads as an empty string, so only an explicit "false"
			// skips the element.
			Element eBinding = nlElements.get(i);
			
			// ignore local bindings
			if(!eBinding.getAttribute("isRemote").equals("false")) {
				
				RemotePropertyBinding binding = new RemotePropertyBinding();
				
				String boundName = eBinding.getAttribute("name");
				// name falls back to propertyName and sourceName to sourcePropertyName when empty
				// or absent.
				if ( StringUtilities.isNullOrEmpty(boundName) ) {
					boundName = eBinding.getAttribute("propertyName");
				}
				
				binding.setName(boundName);
				
				String sourceName = eBinding.getAttribute("sourceName");
				if ( StringUtilities.isNullOrEmpty(sourceName) ) {
					sourceName = eBinding.getAttribute("sourcePropertyName");
				}
				
				binding.setSourceName(sourceName);

				// A repeated bound name replaces the earlier binding.
				bindings.put(boundName, binding);
			}
		}
		
		return bindings;
	}

	/**
	 * Parse out the property bindings from an XML repository element
	 */
	public static RemotePropertyBindingCollection fromXML(Element element, 
																 SerializationOptions options) throws Exception { 
		
		// Unlike fromLegacyXML, this takes options, which are passed on to aspect reading.
		RemotePropertyBindingCollection bindings = new RemotePropertyBindingCollection();
		
		// Reads only RemotePropertyBinding children, with no isRemote check.
		ArrayList<Element> nlElements = XMLUtilities.getChildElementsByTagName(element,RelationshipTypes.BrilabexRelationshipTypes.RemotePropertyBinding.name());
		for(int i = 0; i < nlElements.size(); i++) {
			
			Element eBinding = nlElements.get(i);
			
			RemotePropertyBinding binding = new RemotePropertyBinding();
			
			String boundName = eBinding.getAttribute("name");
			// Same name and source fallbacks as fromLegacyXML.
			if ( StringUtilities.isNullOrEmpty(boundName) ) {
				boundName = eBinding.getAttribute("propertyName");
			}
			
			binding.setName(boundName);
			
			String sourceName = eBinding.getAttribute("sourceName");
			if ( StringUtilities.isNullOrEmpty(sourceName) ) {
				sourceName = eBinding.getAttribute("sourcePropertyName");
			}
			
			binding.setSourceName(sourceName);

			// A missing attribute reads as an empty string, which Integer.valueOf rejects, so an
			// absent or non-numeric timeout becomes 0; e.g. timeout="30" gives 30, timeout="abc"
			// gives 0.
			try { binding.setTimeout(Integer.valueOf(eBinding.getAttribute("timeout"))); } catch ( Exception ex ) { binding.setTimeout(0); };
			// valueOf needs the exact constant name, so an absent or misspelled pushType leaves
			// the push type null.
			try { binding.setPushType(DataChangeType.valueOf(eBinding.getAttribute("pushType"))); } catch ( Exception ex ) { binding.setPushType(null); };
			// An absent threshold parses as an empty string and fails, leaving null; e.g. "0.5" is
			// kept as 0.5.
			try { binding.setPushThreshold(Double.parseDouble(eBinding.getAttribute("pushThreshold"))); } catch ( Exception ex ) { binding.setPushThreshold(null); };
			// Upper-casing lets the constant be written in any case; an absent or unknown value
			// becomes FoldTypes.NONE.
			try { binding.setFoldType(FoldTypes.valueOf(eBinding.getAttribute("foldType").toUpperCase())); } catch ( Exception ex ) { binding.setFoldType(FoldTypes.NONE); };

			// Aspects are read after the fixed attributes, with BaseTypes.STRING passed as the
			// base type.
			SerializationUtilities.readAspectsFromXML(eBinding, binding, BaseTypes.STRING, options);
			bindings.put(boundName, binding);
		}
		
		return bindings;
	}
	
	// Writes one RemotePropertyBinding element per entry, sorted case-insensitively by key, with
	// attributes that fromXML reads back.
	public final Element toXML(Document doc, 
										String name, 
										SerializationOptions options) throws Exception {
		// All three arguments are checked before any element is created, so a rejected call leaves
		// doc untouched.
		ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
		ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		
		Element element = doc.createElement(name);
		
		// We sort our keys so that the serialization is always in alphabetical order
		ArrayList<String> keys = new ArrayList<String>(keySet());
		Collections.sort(keys,StringUtilities.getIgnoreCaseComparator());
		for(String boundName : keys) {
			
			Element eBinding = doc.createElement(RelationshipTypes.BrilabexRelationshipTypes.RemotePropertyBinding.name());
			RemotePropertyBinding binding = get(boundName);

			eBinding.setAttribute("name", boundName);
			eBinding.setAttribute("sourceName", binding.getSourceName());
			// pushType and pushThreshold are written only when set, and fromXML turns their
			// absence back into null.
			if( binding.getPushType() != null ) {
				eBinding.setAttribute("pushType", binding.getPushType().name());
			}
			if( binding.getPushThreshold() != null ) {
				eBinding.setAttribute("pushThreshold", binding.getPushThreshold().toString());
			}
			// foldType and timeout are always written; e.g. a timeout of 0 becomes "0", which
			// fromXML parses back to 0.
			eBinding.setAttribute("foldType", binding.getFoldType().toString());
			eBinding.setAttribute("timeout", Integer.toString(binding.getTimeout()));

			// Aspects are added to the same element after the fixed attributes.
			SerializationUtilities.writeAspectsToXML(eBinding, binding, options);
			
			element.appendChild(eBinding);
		}
		
		return element;
	}
	
	// Each top-level key becomes the bound name; the nested name field is not read.
	public static RemotePropertyBindingCollection fromJSON(JSONObject jsonObject, 
																	SerializationOptions options) throws Exception {
		RemotePropertyBindingCollection bindings = new RemotePropertyBindingCollection();
		String[] keyNames = JSONObject.getNames(jsonObject);
		// getNames gives null for an object with no keys, which yields an empty collection.
		if ( keyNames != null ) {
			for(String key : keyNames) {
				
				JSONObject jsonBinding = jsonObject.getJSONObject(key);
				
				RemotePropertyBinding binding = new RemotePropertyBinding();
				binding.setName(key);
				
				String sourceName = jsonBinding.optString("sourceName");
				if ( StringUtilities.isNullOrEmpty(sourceName) ) {
					sourceName = jsonBinding.optString("sourcePropertyName");
				}
				if ( sourceName == null ) {
					sourceName = "";
				}
				
				binding.setSourceName(sourceName);
				
				// optString gives an empty string when pushType is absent, which valueOf rejects,
				// so the push type becomes null.
				try { binding.setPushType(DataChangeType.valueOf(jsonBinding.optString("pushType"))); } catch ( Exception ex ) { binding.setPushType(null); };
				// Unlike fromXML, a present but non-numeric pushThreshold makes getDouble throw,
				// and the whole parse fails.
				if ( jsonBinding.has("pushThreshold") ) {
					binding.setPushThreshold(jsonBinding.getDouble("pushThreshold")); 
				} else {
					binding.setPushThreshold(null);
				}
				// Upper-cased before valueOf; an absent or unknown value becomes FoldTypes.NONE.
				try { binding.setFoldType(FoldTypes.valueOf(jsonBinding.optString("foldType").toUpperCase())); } catch ( Exception ex ) { binding.setFoldType(FoldTypes.NONE); };
				
				// A missing or non-integer timeout falls back to 0.
				binding.setTimeout(jsonBinding.optInt("timeout",0));
				
				SerializationUtilities.readAspectsFromJSON(jsonBinding, binding, BaseTypes.STRING, options);
				
				bindings.put(key, binding);
			}
		}
		
		return bindings;
	}
	
	// Checks options first, then writes every entry in HashMap order, keyed by bound name.
	public final JSONObject toJSON(SerializationOptions options) throws Exception {
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		
		JSONObject json = JSONUtilities.createJSON();
		
		for( String boundName : keySet()) {
			
			RemotePropertyBinding binding = get(boundName);
			
			JSONObject jsonBinding = JSONUtilities.createJSON();
			jsonBinding.put("name", boundName);
			// pushType and pushThreshold are written only when set, and fromJSON maps their
			// absence back to null.
			if( binding.getPushType() != null ) {
				jsonBinding.put("pushType", binding.getPushType().name());
			}
			if( binding.getPushThreshold() != null ) {
				jsonBinding.put("pushThreshold", binding.getPushThreshold());
			}
			jsonBinding.put("timeout", binding.getTimeout());			
			// An empty source name is omitted; fromJSON reads it back as an empty string.
			if ( StringUtilities.isNonEmpty(binding.getSourceName()) ) {
				jsonBinding.put("sourceName", binding.getSourceName());
			}
			// fromJSON upper-cases before valueOf, so this constant name reads back unchanged.
			jsonBinding.put("foldType", binding.getFoldType().name());

			SerializationUtilities.writeAspectsToJSON(jsonBinding, binding, options);
			
			json.put(boundName, jsonBinding);
		}
		
		return json;
	}

	@Override
	public DifferenceCollection getDifferences(IDiffableObject other) {
		
		// Any other type, including null, yields an empty DifferenceCollection.
		if( other instanceof RemotePropertyBindingCollection) {
			
			return BindingCollectionDiffHelper.getCollectionDifference(this, (RemotePropertyBindingCollection) other);
		}
		else {
			
			return new DifferenceCollection();
		}
	}
}
