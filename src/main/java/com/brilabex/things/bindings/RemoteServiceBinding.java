/*
 * Describes a remote binding to a service, adding a queue flag and timeout to the base name and
 * source name, and reads and writes it as XML, JSON, a value collection and a diff. The readers
 * accept older names, taking propertyName when name is empty and sourcePropertyName when
 * sourceName is empty. toXML writes the attributes fromXML reads, and toJSON writes the keys
 * fromJSONGeneric reads, so each pair round-trips name, source name, queue flag and timeout.
 */
package com.brilabex.things.bindings;

import com.brilabex.common.interfaces.ICharacteristic;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public final class RemoteServiceBinding extends RemoteBinding implements ICharacteristic, Cloneable {
	
	private boolean _enableQueue = false;
	
	public static RemoteServiceBinding fromXML(Element xml) throws Exception {
		RemoteServiceBinding binding = new RemoteServiceBinding();
		
		//get serviceName
		String boundName = xml.getAttribute("name");
		if(StringUtilities.isNullOrEmpty(boundName)) {
			boundName = xml.getAttribute("propertyName");
		}
		binding.setName(boundName);
		
		//get sourceName
		String sourceName = xml.getAttribute("sourceName");
		if(StringUtilities.isNullOrEmpty(sourceName)) {
			sourceName = xml.getAttribute("sourcePropertyName");
		}
		
		//get enableQueue
		try {
			binding.setEnableQueue(Boolean.valueOf(xml.getAttribute("enableQueue")));	
		}catch(Exception e) {
			binding.setEnableQueue(false);
		}
		
		//get timeout
		try {
			binding.setTimeout(Integer.parseInt(xml.getAttribute("timeout")));	
		}catch(Exception e) {
			binding.setTimeout(0);
		}
		
		binding.setSourceName(sourceName);
		
		return binding;
	}
	
	// Reads only the name and source name; the queue flag and timeout stay as a new instance holds
	// them, which for the queue flag is false.
	public static RemoteServiceBinding fromLegacyXML(Element xml) throws Exception {
		RemoteServiceBinding binding = new RemoteServiceBinding();
		
		//get serviceName
		String boundName = xml.getAttribute("name");
		if(StringUtilities.isNullOrEmpty(boundName)) {
			boundName = xml.getAttribute("propertyName");
		}
		binding.setName(boundName);
		
		//get sourceName
		String sourceName = xml.getAttribute("sourceName");
		if(StringUtilities.isNullOrEmpty(sourceName)) {
			sourceName = xml.getAttribute("sourcePropertyName");
		}
		
		binding.setSourceName(sourceName);
		
		return binding;
	}
	
	private static RemoteServiceBinding fromJSONGeneric(JSONObject json, boolean onImport) throws Exception {
		RemoteServiceBinding binding = new RemoteServiceBinding();
		
		// getString throws when name is absent, so a JSON object without a name fails the whole
		// read, while the other keys fall back: sourceName to sourcePropertyName, enableQueue to
		// false and timeout to 0.
		binding.setName(json.getString("name"));
		
		String sourceName = json.optString("sourceName");
		if(StringUtilities.isNullOrEmpty(sourceName)) {
			sourceName = json.optString("sourcePropertyName");
		}
		if(sourceName == null) {
			sourceName = "";
		}
		boolean enableQueue = json.optBoolean("enableQueue", false);
		binding.setEnableQueue(enableQueue);
		
		binding.setTimeout(json.optInt("timeout",0));
		
		binding.setSourceName(sourceName);
		
		return binding;
	}
	
	// fromJSON and fromJSONPersisted both delegate to fromJSONGeneric and differ only in the
	// onImport flag they pass.
	public static RemoteServiceBinding fromJSON(JSONObject json) throws Exception {
		return fromJSONGeneric(json,true);
	}
	
	public static RemoteServiceBinding fromJSONPersisted(JSONObject json) throws Exception {
		return fromJSONGeneric(json,false);
	}
	
	//enableQueue setter/getter
	@BrilabexExtensionApiMethod(since = {6, 6})
	public void setEnableQueue(boolean value) { _enableQueue = value; }
	
	@BrilabexExtensionApiMethod(since = {6, 6})
	public boolean getEnableQueue() { return _enableQueue; }
	
	@Override
	public ValueCollection toValueCollection() {
		
		ValueCollection values = super.toValueCollection();
		values.put("timeout", new IntegerPrimitive(getTimeout()));
		values.put("enableQueue", new BooleanPrimitive(getEnableQueue()));
		return values;
	}
	
	@Override
	public DifferenceCollection getDifferences(IDiffableObject other) {
		DifferenceCollection difference = super.getDifferences(other);
		// Timeout and queue flag are compared only when other is also a RemoteServiceBinding;
		// otherwise just the base differences are returned.
		if (other instanceof RemoteServiceBinding) {
			RemoteServiceBinding otherBinding = (RemoteServiceBinding) other;
			difference.checkDifference(getTimeout(), otherBinding.getTimeout(),"timeout",getName(),getClass().getSimpleName());
			difference.checkDifference(getEnableQueue(), otherBinding.getEnableQueue(),"enableQueue",getName(),getClass().getSimpleName());
		}
		return difference;
	}
	
	// Builds a new instance and copies the four values this class reads and writes elsewhere,
	// instead of calling Object.clone.
	@Override
	public RemoteServiceBinding clone(){
		RemoteServiceBinding binding = new RemoteServiceBinding();
		
		//set serviceName
		binding.setName(getName());
		
		//set sourceName
		binding.setSourceName(getSourceName());
		
		//set enableQueue
		binding.setEnableQueue(this._enableQueue);
		
		//set timeout
		binding.setTimeout(getTimeout());
		
		return binding;
	}
	
	public JSONObject toJSON() throws JSONException {
		JSONObject jsonBinding = JSONUtilities.createJSON();
		
		jsonBinding.put("name",getName());
		// An empty source name is left out of the JSON; fromJSONGeneric then reads it back through
		// optString as an empty source name.
		if(StringUtilities.isNonEmpty(getSourceName())) {
			jsonBinding.put("sourceName", getSourceName());
		}
		jsonBinding.put("enableQueue", getEnableQueue());
		jsonBinding.put("timeout", getTimeout());
		
		return jsonBinding;
	}
	
	public Element toXML(Document doc, String name) throws Exception {
		Element eBinding = doc.createElement(name);
		
		eBinding.setAttribute("name", getName());
		// Unlike toJSON, sourceName is written even when it is empty.
		eBinding.setAttribute("sourceName", getSourceName());
		eBinding.setAttribute("enableQueue", Boolean.toString(getEnableQueue()));
		eBinding.setAttribute("timeout", Integer.toString(getTimeout()));
	
		return eBinding;
	}
}
