package com.brilabex.extensibility;

import com.brilabex.common.utils.JSONUtilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A plain ArrayList, so insertion order and duplicate entries are both kept.
 */
public final class ExtensionLicenseInfoCollection extends ArrayList<ExtensionLicenseInfo> {
   
	public static final String CollectionName = "ExtensionLicenses";

    public ExtensionLicenseInfoCollection() {
    	super();
    }

	
	/**
	 * Throws before adding when the name is blank, leaving the collection unchanged.
	 */
	public void addExtensionLicenseInfo(String name, String namedGroupName, String concurrentGroupName) throws Exception {
		ExtensionLicenseInfo eli = new ExtensionLicenseInfo(name, namedGroupName,concurrentGroupName);
	    addExtensionLicenseInfo(eli);
	}
	
	public void addExtensionLicenseInfo(ExtensionLicenseInfo eli) {
		this.add(eli);
	}

	
    /**
     * Return this collection as a JSON array.  This method may return an empty array, but will not return null.
     * 
     * @return a JSONArray representing the collection
     * @throws Exception
     * 			if the insertions into the JSONArray fail
     */
	public JSONArray toJSON() throws Exception {
		JSONArray jsonArray = JSONUtilities.createJSONArray();
        for (ExtensionLicenseInfo licenseInfo : this) {
            jsonArray.put(licenseInfo.toJSON());
        }
		return jsonArray;
	}

    /**
     * Return an {@link ExtensionLicenseInfoCollection}, or null if jsonCollection is null.
     * 
     * @param jsonCollection
     * 			  a JSONArray of license info objects
     * @return an ExtensionLicenseInfoCollection
     * @throws Exception
     * 			  if the constructors for {@link ExtensionLicenseInfo} or {@link ExtensionLicenseInfoCollection} throw
     */
	public static ExtensionLicenseInfoCollection fromJSON(JSONArray jsonCollection) throws Exception {
        // Returns null for null input but an empty collection for an empty array, so callers can
        // tell absent from empty.
        ExtensionLicenseInfoCollection collection = null;
		
        if(jsonCollection != null) {
            collection = new ExtensionLicenseInfoCollection();
			int nResources = jsonCollection.length();
			
			for(int i = 0; i < nResources; i++) {
				// getJSONObject throws if an element is not an object, so one bad element fails
				// the whole load. ExtensionLicenseInfo.fromJSON therefore never receives null
				// here.
				JSONObject jsonEntity = jsonCollection.getJSONObject(i);

                ExtensionLicenseInfo licenseInfo = ExtensionLicenseInfo.fromJSON(jsonEntity);
                collection.add(licenseInfo);
			}
		}
		
		return collection;
	}
}
