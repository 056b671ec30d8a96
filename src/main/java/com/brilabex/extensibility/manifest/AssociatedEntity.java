/*
 * Models one entity that belongs to an extension package, holding its name, relationship type, an
 * install location relative to the extension package root, its jar and UI file resources, and the
 * licensed groups that apply to it. deploy copies jars from the extension's lib/common directory,
 * falling back to lib/<name>, into the shared jar deployment location, and copies UI files from
 * ui/<name> into the UI deployment root. undeploy works only against those deployed locations.
 * toJSON and fromJSON round-trip the same fields. The jar and UI collections are kept non-null by
 * their field initializers and setters, so callers can size them without null checks.
 */
package com.brilabex.extensibility.manifest;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.EntityReference;
import com.brilabex.extensibility.ExtensionLicenseInfo;
import com.brilabex.extensibility.ExtensionLicenseInfoCollection;
import com.brilabex.extensibility.ExtensionPackageConstants;
import com.brilabex.extensibility.resources.FileResource;
import com.brilabex.extensibility.resources.FileResourceType;
import com.brilabex.extensibility.resources.JarResourceCollection;
import com.brilabex.extensibility.resources.UIResourceCollection;
import com.brilabex.extensibility.resources.UIResourceRegistrationContent;
import com.brilabex.extensibility.utils.ExtensionPackageUtilities;
import com.brilabex.extensibility.utils.UIResourceUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.io.ValidationException;
import com.brilabex.system.subsystems.licensing.LicensedGroup;
import com.brilabex.system.subsystems.licensing.LicensedGroupCollection;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Instances come either from the package-private constructor or from fromJSON, which starts from
 * the private no-argument constructor and fills fields through setters.
 */
public final class AssociatedEntity extends EntityReference {
	private static Logger logger = LogUtilities.getInstance().getApplicationLogger(AssociatedEntity.class);

	private AssociatedEntity () {
		
	}
	
	/**
	 * super must run first because the license matching below looks up this.getName(); null jar or
	 * UI collections become empty ones.
	 */
	AssociatedEntity (String name, RelationshipTypes.BrilabexRelationshipTypes type, String relativeInstallLocation, JarResourceCollection jarResources, UIResourceCollection uiResources, ExtensionLicenseInfoCollection licenseInfoColl) {
		super(name, type);
		setRelativeInstallLocation(relativeInstallLocation);
		setJarResources(jarResources);
		setUIResources(uiResources);
		setLicensedGroupCollection(licenseInfoColl);
	}
	
	/**
	 * Builds the groups from the license infos that list this entity by name, and leaves the field
	 * null when none match.
	 */
	private void setLicensedGroupCollection(ExtensionLicenseInfoCollection licenseInfoColl) {
		// Resetting first makes each call replace the previous groups rather than add to them.
		licensedGroupCollection = null;
		if (licenseInfoColl != null) {
	        for ( ExtensionLicenseInfo licenseInfo : licenseInfoColl) {
	        	if (licenseInfo != null && licenseInfo.containsLicensedEntity(this.getName())) {
	        		if (licensedGroupCollection == null) {
	        			licensedGroupCollection = new LicensedGroupCollection();
	        		}
	        		// A matching license adds up to two groups, a named one and a concurrent one,
	        		// each skipped when its group name is blank; a match with both names blank
	        		// still leaves an empty, non-null collection.
	        		if (StringUtilities.isNotBlank(licenseInfo.getNamedLicensedGroup())) {
	        			licensedGroupCollection.add(new LicensedGroup(licenseInfo.getLicenseName(), licenseInfo.getNamedLicensedGroup(), LicensedGroup.LicensedGroupType.named));
	        		}
	        		if (StringUtilities.isNotBlank(licenseInfo.getConcurrentLicensedGroup())) {
	        			licensedGroupCollection.add(new LicensedGroup(licenseInfo.getLicenseName(), licenseInfo.getConcurrentLicensedGroup(), LicensedGroup.LicensedGroupType.concurrent));
	        		}
	        	}
	        }
		}
	}	
	
	/**
	 * Accepts null, in which case toJSON leaves out the licensedGroupCollection key.
	 */
	public void setLicensedGroupCollection(LicensedGroupCollection licensedGroupCollection) {
		this.licensedGroupCollection = licensedGroupCollection;
	}
	
	// Private Methods
	private String getInstallLocation() {
		// For root R and relative location "x" this gives R/x; an empty or null relative location
		// gives just R.
		String installLocation = ExtensionPackageConstants.getExtensionPackageRootLocation();
		String relativeInstallLocation = getRelativeInstallLocation();
		if (!StringUtilities.isNullOrEmpty(relativeInstallLocation)) {
			installLocation += File.separator + relativeInstallLocation;
		}
		return installLocation;
	}
	
	private String getUIFileInstallLocation() {
		// For example R/x/ui/<name>, the source directory for UI files.
		return getInstallLocation() + File.separator + "ui" + File.separator + getName(); 
	}
	
	/**
	 * true selects the legacy per-entity lib/<name> directory and logs a warning each time it is
	 * chosen.
	 */
	private String getJarFileInstallLocation(boolean useBackCompatLocation) {
		if (useBackCompatLocation) {
			logger.warn("Extension jar(s) were not found in lib/common directory of the extension. Looking in deprecated directory: lib/<EntityName>. Please update your extension's metadata.xml file to contain all JarResources in the ExtensionPackage element.");
			return getInstallLocation() + File.separator + "lib" + File.separator + getName();
		} else {
			return getInstallLocation() + File.separator + "lib" + File.separator + "common";
		}
	}

	private String getUIResourceDeploymentLocation() {
		// Unlike getInstallLocation, the relative location is appended without an emptiness check,
		// so an empty value produces two adjacent separators before "ui".
		return ExtensionPackageConstants.getUIResourceDeploymentRootLocation() + File.separator + getRelativeInstallLocation() + File.separator + "ui" + File.separator + getName();
	}

	// Associated Entity Deployment Methods
	void deploy(Map<String, ExtensionPackageUtilities.JarConflict> strategy) throws IOException, ValidationException {
		// Jar deployment is skipped entirely when the entity has no jar resources.
		if (getJarResources().getFileResources().size() > 0) {
			String from = getJarFileInstallLocation(false);
			String to = ExtensionPackageConstants.getJarResourceDeploymentLocation();
				if (logger.isDebugEnabled()) {
					logger.debug("Deploying associated Extension Entity JAR file resources [entity: {}]", this.getName());
				}
				// A FileNotFoundException from lib/common triggers one retry from lib/<name>; if
				// that retry also fails, the exception reaches the caller.
				try {
					getJarResources().deploy(strategy, from, to);	
				} catch (FileNotFoundException fnf) {
					getJarResources().deploy(strategy, getJarFileInstallLocation(true), to);
				}
		}
		// UI files are deployed only after the jar step has finished without throwing.
		if (getUIResources().getFileResources().size() > 0) {
			String from = getUIFileInstallLocation();
			String to = getUIResourceDeploymentLocation();
			if (logger.isDebugEnabled()) {
				logger.debug("Deploying associated Extension Entity UI file resources [entity: {}]", this.getName());
			}
			getUIResources().deploy(from, to);
		}
	}

	/**
	 * Receives only the deployed locations, so the files under the extension's own install
	 * location are not passed here.
	 */
	void undeploy(Map<String, ExtensionPackageUtilities.JarConflict> strategy) throws IOException, ValidationException {
		if (getJarResources().getFileResources().size() > 0) {
			String from = ExtensionPackageConstants.getJarResourceDeploymentLocation();
			getJarResources().undeploy(strategy, from);
		}
		if (getUIResources().getFileResources().size() > 0) {
			String from = getUIResourceDeploymentLocation();
			getUIResources().undeploy(from);
		}
	}

	// UI Resource Methods
	UIResourceRegistrationContent generateRegistrationEntries(FileResourceType type, UIResourceUtilities.UITarget uiTarget, String relativeRootPath) throws Exception {
		// The path is joined with "/" regardless of platform, so "widgets" with name "Foo" gives
		// "widgets/Foo".
		String relativePath = relativeRootPath + "/" + this.getName();
		return getUIResources().generateRegistrationContent(type, uiTarget, relativePath);
	}

    List<String> getJarManifest() {
    	// Collects each jar's getFile() value in collection order.
    	List<String> jarManifest = new ArrayList<String>();

    	JarResourceCollection globalJars = this.getJarResources();
    	for (FileResource jar : globalJars.getFileResources()) {
    		jarManifest.add(jar.getFile());
    	}

    	return jarManifest;
    }
	
	// Properties
	private String getRelativeInstallLocation() {
		return relativeInstallLocation;
	}

	private void setRelativeInstallLocation(String value) {
		relativeInstallLocation = value;
	}

	/**
	 * Defaults to empty so an instance built by the private constructor has a usable location
	 * before fromJSON sets one.
	 */
	private String relativeInstallLocation = "";

	public LicensedGroupCollection getLicensedGroupCollection() {
		return licensedGroupCollection;
	}

	/**
	 * Null means no licensed groups apply; toJSON writes this key only when the field is non-null.
	 */
	private LicensedGroupCollection licensedGroupCollection;
	
	public JarResourceCollection getJarResources() {
		return jarResources;
	}

	private void setJarResources(JarResourceCollection value) {
		// Substituting an empty collection keeps getJarResources() non-null even when construction
		// or JSON supplies null.
		if (value == null) {
			value = new JarResourceCollection();
		}
		jarResources = value;
	}

	private JarResourceCollection jarResources = new JarResourceCollection();

	UIResourceCollection getUIResources() {
		return uiResources;
	}

	private void setUIResources(UIResourceCollection value) {
		if (value == null) {
			value = new UIResourceCollection();
		}
		uiResources = value;
	}

	private UIResourceCollection uiResources = new UIResourceCollection();
	
	// JSON Methods
	@Override
	public JSONObject toJSON() throws Exception {
		JSONObject jsonObject = JSONUtilities.createJSON();
		jsonObject.put("name", getName());
		jsonObject.put("type", getType().name());
		jsonObject.put("relativeInstallLocation", getRelativeInstallLocation());
		// Leaving the key out for null lets fromJSON see an absent array, so a null value can
		// round-trip.
		if (licensedGroupCollection != null) {
			jsonObject.put("licensedGroupCollection", licensedGroupCollection.toJSON());
		}
		jsonObject.put("JarResources", getJarResources().toJSON());
		jsonObject.put("UIResources", getUIResources().toJSON());
		return jsonObject;
	}
	
	/**
	 * getString makes "name" required, and a missing "type" defaults to Unknown, while a type name
	 * that is not an enum constant makes valueOf throw.
	 */
	public static AssociatedEntity fromJSON(JSONObject jsonObject) throws Exception {
		AssociatedEntity entity = new AssociatedEntity();
		entity.setName(jsonObject.getString("name"));
		entity.setType(RelationshipTypes.BrilabexRelationshipTypes.valueOf(jsonObject.optString("type", RelationshipTypes.BrilabexRelationshipTypes.Unknown.name())));
		entity.setRelativeInstallLocation(jsonObject.optString("relativeInstallLocation", ""));
		
		// add each jar resource from json
		JarResourceCollection jarResources = JarResourceCollection.fromJSON(jsonObject.optJSONArray("JarResources"));
		// Missing arrays reach the collection fromJSON methods as null, and the setters replace
		// any null result with an empty collection.
		entity.setJarResources(jarResources); 
		
		LicensedGroupCollection licensedGroupCollection = LicensedGroupCollection.fromJSON(jsonObject.optJSONArray("licensedGroupCollection"));
		// This goes through the public setter, which stores whatever
		// LicensedGroupCollection.fromJSON returns, including null.
		entity.setLicensedGroupCollection(licensedGroupCollection); 
		
		// add each ui resource from json
		UIResourceCollection uiResources = UIResourceCollection.fromJSON(jsonObject.optJSONArray("UIResources"));
		entity.setUIResources(uiResources);
		
		return entity;
	}
}
