/*
 * Holds the associated entities of an extension package in insertion order and fans each operation
 * out to every member: deploy, undeploy, UI registration, the jar manifest and JSON conversion.
 * Nothing stops two entries from sharing a name, and exists is the only name check. A member that
 * throws during deploy or undeploy stops the loop, so the members before it stay processed.
 * fromJSON rebuilds the list element by element from the array that toJSON writes.
 */
package com.brilabex.extensibility.manifest;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.extensibility.ExtensionLicenseInfoCollection;
import com.brilabex.extensibility.resources.FileResourceType;
import com.brilabex.extensibility.resources.JarResourceCollection;
import com.brilabex.extensibility.resources.UIResourceCollection;
import com.brilabex.extensibility.resources.UIResourceRegistrationContent;
import com.brilabex.extensibility.utils.ExtensionPackageUtilities;
import com.brilabex.extensibility.utils.UIResourceUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.io.ValidationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AssociatedEntityCollection extends ArrayList<AssociatedEntity> {
	/**
	 * Name of this collection, kept here for code elsewhere in the package to use.
	 */
	static final String CollectionName = "AssociatedEntities";

	/**
	 * Matches on name only and ignores the relationship type; the loop scans the whole list even
	 * after a match.
	 */
	boolean exists(AssociatedEntity entity) {
		boolean exists = false;
		for (AssociatedEntity ee : this) {
			if (ee.getName().equals(entity.getName())) {
				exists = true;
			}
		}
		return exists;
	}

	/**
	 * Members deploy in list order, and the first exception ends the loop.
	 */
	void deploy(Map<String, ExtensionPackageUtilities.JarConflict> strategy) throws IOException, ValidationException {
		for (AssociatedEntity ee : this) {
			ee.deploy(strategy);
		}
	}

	void undeploy(Map<String, ExtensionPackageUtilities.JarConflict> strategy) throws IOException, ValidationException {
		for (AssociatedEntity ee : this) {
			ee.undeploy(strategy);
		}
	}

	// UI Resource Methods
	UIResourceRegistrationContent generateRegistrationEntries(FileResourceType type, UIResourceUtilities.UITarget uiTarget, String relativeRootPath) throws Exception {
		// Each member's content is merged into one result, and an empty collection returns empty
		// content.
		UIResourceRegistrationContent registrationContent = new UIResourceRegistrationContent();
		for (AssociatedEntity ee : this) {
			UIResourceRegistrationContent content = ee.generateRegistrationEntries(type, uiTarget, relativeRootPath);
			registrationContent.addContent(content);
		}
		return registrationContent;
	}
	
	/**
	 * Member manifests are concatenated in list order, keeping any duplicate file names.
	 */
	List<String> getJarManifest() {
    	List<String> jarManifest = new ArrayList<String>();
    	
		for (AssociatedEntity ee : this) {
			List<String> jars = ee.getJarManifest();
			jarManifest.addAll(jars);
		}
		
		return jarManifest;
	}

	/**
	 * Stops at the first member with at least one jar resource.
	 */
	boolean hasJarResources() {
		boolean hasResources = false;
		for (AssociatedEntity ee : this) {
			if (ee.getJarResources().getFileResources().size() > 0) {
				hasResources = true;
				break;
			}
		}		
		return hasResources;
	}

	boolean hasUIResources() {
		boolean hasResources = false;
		for (AssociatedEntity ee : this) {
			if (ee.getUIResources().getFileResources().size() > 0) {
				hasResources = true;
				break;
			}
		}		
		return hasResources;
	}

	// Helper Methods
	public void addExtensionEntity(String name, RelationshipTypes.BrilabexRelationshipTypes entityType, ExtensionLicenseInfoCollection licenseInfoColl) {
		// Gives the entity no install location and no resources; the null relative location is
		// stored as is, while the null jar and UI collections become empty.
		AssociatedEntity ee = new AssociatedEntity(name, entityType, null, null, null, licenseInfoColl);
		addExtensionEntity(ee);
	}
	
	public void addExtensionEntity(String name, RelationshipTypes.BrilabexRelationshipTypes entityType, String relativeInstallLocation, JarResourceCollection jarResources, UIResourceCollection uiResources, ExtensionLicenseInfoCollection licenseInfoColl) {
		AssociatedEntity ee = new AssociatedEntity(name, entityType, relativeInstallLocation, jarResources, uiResources, licenseInfoColl);
		addExtensionEntity(ee);
	}
	
	/**
	 * Appends without a duplicate check, so callers that need unique names must call exists first.
	 */
	private void addExtensionEntity(AssociatedEntity ee) {
		add(ee);
	}

	JSONArray toJSON() throws Exception {
		JSONArray jsonArray = JSONUtilities.createJSONArray();
		for (AssociatedEntity entity : this) {
			jsonArray.put(entity.toJSON());
		}
		return jsonArray;
	}

	static AssociatedEntityCollection fromJSON(JSONArray jsonCollection) throws Exception {
		AssociatedEntityCollection collection = new AssociatedEntityCollection();
		// A null array yields an empty collection, and each element must be a JSON object or
		// getJSONObject throws.
		if (jsonCollection != null) {
			final int nResources = jsonCollection.length();
			for (int i = 0; i < nResources; i++) {
				JSONObject jsonEntity = jsonCollection.getJSONObject(i);
				AssociatedEntity entity = AssociatedEntity.fromJSON(jsonEntity);
				collection.add(entity);			
			}
		}
		return collection;
	}
}
