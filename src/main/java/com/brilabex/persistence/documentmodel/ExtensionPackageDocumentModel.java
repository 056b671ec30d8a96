/*
 * Maps an extension package entity to and from the property collection that the document model
 * stores. buildModel first lets the base class handle the map, then copies each known key into the
 * entity, but only when that key is present. writeEntity does the reverse, after writeRootEntity
 * has filled in the common root properties. readEntity rebuilds the entity from the stored value
 * collection, and getEntityObject hands it back with the model's own id. deleteEntity removes the
 * extension metadata before it removes the stored document.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.entities.RootEntity;
import com.brilabex.extensibility.ExtensionPackage;
import com.brilabex.extensibility.manifest.ExtensionPackageManifest;
import com.brilabex.extensibility.utils.ExtensionPackageUtilities;
import com.brilabex.platform.common.utils.EntityVersionUtilities;
import com.brilabex.types.primitives.IPrimitiveType;

import org.json.JSONObject;

public class ExtensionPackageDocumentModel extends DocumentModel {
	public ExtensionPackageDocumentModel(String id, Class<? extends RootEntity> emptyMarker) throws Exception {
		super(id, emptyMarker);
	}

	public ExtensionPackageDocumentModel(String id, RootEntity instMarker) {
		super(id, instMarker);
	}

	/**
	 * Absent keys are skipped, so the entity keeps whatever value the base build or its
	 * constructor gave it. Each present key overwrites that value with the stored string or the
	 * value converted from it.
	 */
	@Override
	public DocumentModel buildModel(EntityValueCollection propertyMap, boolean fromStorage) throws Exception {
		super.buildModel(propertyMap, fromStorage);
		setBuildModelInitialized(fromStorage);

		ExtensionPackage extensionPkg = (ExtensionPackage) getEntity();

		// The entity's ID always comes from the model's id and never from a stored property, so a
		// renamed package still keeps its storage key.
		extensionPkg.setID(_id);

		readRootEntityProperties(propertyMap, extensionPkg);

		if (propertyMap.containsKey("vendor")) {
			extensionPkg.setVendor(propertyMap.getStringValue("vendor"));
		}

		if (propertyMap.containsKey("groupId")) {
			extensionPkg.setGroupId(propertyMap.getStringValue("groupId"));
		}

		if (propertyMap.containsKey("artifactId")) {
			extensionPkg.setArtifactId(propertyMap.getStringValue("artifactId"));
		}

		if (propertyMap.containsKey("buildNumber")) {
			extensionPkg.setBuildNumber(propertyMap.getStringValue("buildNumber"));
		}

		// The version string is decomposed together with the stored name, which is read here even
		// though only the version key was checked.
		if (propertyMap.containsKey("packageVersion")) {
			extensionPkg.setPackageVersion(EntityVersionUtilities.decomposeVersionString(
					propertyMap.getStringValue("packageVersion"), propertyMap.getStringValue("name")));
		}

		if (propertyMap.containsKey("minimumBrilaBexVersion")) {
			extensionPkg.setMinimumBrilabexVersion(propertyMap.getStringValue("minimumBrilaBexVersion"));
		}

		// The flag is stored as text. Boolean.valueOf is true only for "true" in any letter case,
		// so "TRUE" gives true while "yes", "1" or null give false.
		if (propertyMap.containsKey("haCompatible")) {
			extensionPkg.setHaCompatible(Boolean.valueOf(propertyMap.getStringValue("haCompatible")));
		}

		// The manifest is stored as JSON text, the counterpart of the writeJSON call in
		// writeEntity. If no JSON object can be obtained from the value, the entity's manifest is
		// left unset.
		if (propertyMap.containsKey("extensionPackageManifest")) {
			JSONObject manifestJsonObject = JSONUtilities.getJSONObjectValue(propertyMap
					.get("extensionPackageManifest"), false);
			if (manifestJsonObject != null) {
				ExtensionPackageManifest manifest = ExtensionPackageManifest.fromJSON(manifestJsonObject);
				extensionPkg.setManifest(manifest);
			}
		}

		if (propertyMap.containsKey("migratorClass")) {
			extensionPkg.setMigratorClass(propertyMap.getStringValue("migratorClass"));
		}

		return this;
	}

	/**
	 * Rebuilds from the model's current value collection with fromStorage passed as false.
	 */
	@Override
	public DocumentModel readEntity() throws Exception {
		return buildModel(getValueCollection(), false);
	}

	/**
	 * The vendor, build number, package version and minimum version are always written, so the
	 * package version must be non-null because getVersion is called on it directly. Manifest,
	 * migrator class, group id and artifact id are written only when non-null.
	 */
	@Override
	public DocumentModel writeEntity() throws Exception {
		writeRootEntity();
		ExtensionPackage extensionPkg = (ExtensionPackage) getEntity();
		_propMap.add("vendor", extensionPkg.getVendor());
		_propMap.add("buildNumber", extensionPkg.getBuildNumber());
		_propMap.add("packageVersion", extensionPkg.getPackageVersion().getVersion());
		_propMap.add("minimumBrilaBexVersion", extensionPkg.getMinimumBrilabexVersion());
		if (extensionPkg.getManifest() != null) {
			_propMap.add("extensionPackageManifest", JSONUtilities.writeJSON(extensionPkg.getManifest().toJSON()));
		}
		if (extensionPkg.getMigratorClass() != null) {
			_propMap.add("migratorClass", extensionPkg.getMigratorClass());
		}

		if (extensionPkg.getGroupId() != null) {
			_propMap.add("groupId", extensionPkg.getGroupId());
		}

		if (extensionPkg.getArtifactId() != null) {
			_propMap.add("artifactId", extensionPkg.getArtifactId());
		}

		return this;
	}

	/**
	 * The ID is reapplied on every call, so callers always see the model id even if the entity's
	 * ID was changed after the model was built.
	 */
	@Override
	public ExtensionPackage getEntityObject() {
		_entity.setID(getId()); // Need to set the ID again since our ID is not tied to the entity's name.
		return (ExtensionPackage) _entity;
	}

	/*
	 * Because we're going to do additional work when deleting, we don't want to use the base document model's deletion
	 * method. By doing this, here, we have the option to do other work before calling deleteFromStorage
	 */
	public void deleteEntity() throws Exception {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Deleting ExtensionPackage [{}] metadata from storage...", getEntity().getName());
		}
		// Metadata is removed first. If that call throws, deleteFromStorage is never reached and
		// the document stays in storage.
		ExtensionPackageUtilities.deleteExtensionsMetadata((ExtensionPackage) getEntity());
		deleteFromStorage(_id);
	}

}
