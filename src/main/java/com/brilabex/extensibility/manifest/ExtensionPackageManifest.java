package com.brilabex.extensibility.manifest;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.PathComponentEncoder;
import com.brilabex.entities.EntityReference;
import com.brilabex.extensibility.ExtensionLicenseInfo;
import com.brilabex.extensibility.ExtensionLicenseInfoCollection;
import com.brilabex.extensibility.ExtensionPackageConstants;
import com.brilabex.extensibility.resources.FileResource;
import com.brilabex.extensibility.resources.FileResourceType;
import com.brilabex.extensibility.resources.JarResourceCollection;
import com.brilabex.extensibility.resources.LocalizationResourceCollection;
import com.brilabex.extensibility.resources.UIResourceCollection;
import com.brilabex.extensibility.resources.UIResourceRegistrationContent;
import com.brilabex.extensibility.resources.WebAppResourceCollection;
import com.brilabex.extensibility.utils.ExtensionPackageUtilities;
import com.brilabex.extensibility.utils.UIResourceUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.io.SafeFile;
import com.brilabex.security.io.ValidationException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Contains the ExtensionPackage file manifest for the resources in the
 * ExtensionPackage. ExtensionPackageManifest is intended to be consumed by the
 * ExtensionPackage system to drive the installation, uninstallation of
 * ExtensionAssociatedEntities and resources.
 * <p>
 * It is not intended as a configuration manifest that is used by developers to
 * define the deliverables in an ExtensionPackage.
 * </p>
 * 
 */
public final class ExtensionPackageManifest {
	/**
	 * Construct an empty ExtensionPackageManifest
	 */
	public ExtensionPackageManifest() {
	}

	/**
	 * Construct an ExtensionPackageManifest with a fully populated
	 * ExtensionPackage manifest
	 * 
	 * @param name                  - Name of the package
	 * @param version               - Version of the package
	 * @param vendor                - Vendor of the package
	 * @param jarResources          - Package-level JAR resources
	 * @param uiResources           - Package-level UI resources (JS/CSS)
	 * @param webappResources       - Package-level WebApp resources to be deployed
	 *                              to the Extension root
	 * @param localizationResources - Package-level Localization resources to be
	 *                              deployed to the web root
	 * @param associatedEntities    - An AssociatedEntityCollection containing all
	 *                              AssociatedEntities defined in the package
	 * @param licenseInfoColl       - Extension package license information
	 */
	public ExtensionPackageManifest(String name, String version, String vendor, String dependsOn,
			String minimumPlatformVersion, JarResourceCollection jarResources, UIResourceCollection uiResources,
			WebAppResourceCollection webappResources, LocalizationResourceCollection localizationResources,
			AssociatedEntityCollection associatedEntities, ExtensionLicenseInfoCollection licenseInfoColl) {
		// The collection setters replace null arguments with empty collections. licenseInfoColl is
		// stored as given and may be null.
		this.setName(name);
		this.setVersion(version);
		this.setVendor(vendor);
		this.setDependsOn(dependsOn);

		this.setMinimumPlatformVersion(minimumPlatformVersion);

		this.setJarResources(jarResources);
		this.setUIResources(uiResources);
		this.setWebAppResources(webappResources);
		this.setLocalizationResources(localizationResources);
		this.setAssociatedEntities(associatedEntities);
		this.setLicenseInfoColl(licenseInfoColl);
	}

	/**
	 * Helper method to get the root installation location of the ExtensionPackage
	 *
	 * @return The absolute path location of the ExtensionPackage root installation
	 *         directory.
	 */
	public String getInstallLocation() {
		String root = ExtensionPackageConstants.getExtensionPackageRootLocation();
		// Example: with root R, the result is R/<encoded name>. getInstallLibLocation then gives
		// R/<encoded name>/lib, and getCommonFileInstallLocation("ui") gives R/<encoded
		// name>/ui/common.
		return root + File.separator + this.getRelativeInstallLocation();
	}

	/*
	 * Helper method to get the name of the ExtensionPackage installation directory
	 * (the encoded ExtensionPackage name is used here)
	 */
	private String getRelativeInstallLocation() {
		// The name is encoded before it is used as a single directory name, so every install and
		// UI deployment path keys off the encoded form. Changing the encoding moves every existing
		// install location.
		return PathComponentEncoder.encode(this.getName(), "UTF8");
	}

	/**
	 * Helper method to get the library location of the ExtensionPackage
	 * 
	 * @return The absolute path location of the ExtensionPackage lib directory.
	 */
	public String getInstallLibLocation() {
		return this.getInstallLocation() + File.separator + "lib";
	}

	/**
	 * Helper method to get the common UI file resource location for an
	 * ExtensionPackage
	 *
	 * @param relativeFileDir - Typically 'ui', but could be from another directory
	 *                        if we want to include a non-standard resource like
	 *                        "resources"
	 * 
	 * @return The absolute path location of the installed common UI resource files
	 *         for the ExtensionPackage
	 */
	public String getCommonFileInstallLocation(String relativeFileDir) {
		// ExtensionPackage-specific common UI resources installation location is:
		// ${ExtensionPackageRootLocation}/${ExtensionPackageRelativeInstallLocation}/${relativeFileDir}/common
		return this.getInstallLocation() + File.separator + relativeFileDir + File.separator + "common";
	}

	private String getPackageUIResourceDeploymentRootLocation() {
		// ExtensionPackage-level UI (package root)
		// <UIResourceDeploymentRoot>/<packageName>
		return ExtensionPackageConstants.getUIResourceDeploymentRootLocation() + File.separator
				+ this.getRelativeInstallLocation();
	}

	/**
	 * This path uses "/" rather than File.separator because it is a relative URL placed in UI
	 * registration content, not a file-system path. Example: extensions/<encoded name>/ui.
	 */
	private String getRelativeUIResourceDeploymentLocation() {
		// Generates extensions/<ExtensionPackageName>/ui

		return "extensions/" + this.getRelativeInstallLocation() + "/" + "ui";
	}

	/*
	 * Gets the ExtensionPackage-level UI resource deployment location
	 * 
	 * <UIResourceDeploymentRoot>/<packageName>/ui/common
	 */
	private String getUIResourceDeploymentLocation() {
		// Example: with UI root U, the result is U/<encoded name>/ui/common. undeploy deletes the
		// whole U/<encoded name> tree.
		return this.getPackageUIResourceDeploymentRootLocation() + File.separator + "ui" + File.separator
				+ "common";
	}

	/**
	 * Gets a list of all JAR resources across the package and its associated
	 * entities
	 * 
	 * @return A list of the files of all JAR resources contained within this
	 *         ExtensionPackage
	 */
	public List<String> getJarResourceManifest() {
		// Package-level JARs come first, then the JARs of each associated entity. Duplicates are
		// not removed.
		List<String> jarManifest = new ArrayList<String>();

		// Add all JAR resources defined in the package manifest to the JAR
		// manifest
		JarResourceCollection globalJars = this.getJarResources();
		for (FileResource jar : globalJars.getFileResources()) {
			jarManifest.add(jar.getFile());
		}

		// Collect JARs from all associated entities (Mashups, StreamingConnectors,
		// etc.)
		jarManifest.addAll(this.getAssociatedEntities().getJarManifest());

		return jarManifest;
	}

	/**
	 * Copies ExtensionPackage resources (JARs, UI, web app, localization) from the
	 * previously installed locations to their respective web server exposed
	 * deployment locations. Essentially, uses the copy resource functions to mirror
	 * the files to the pre-defined deployment locations for runtime access
	 * 
	 * @param strategy The conflict resolution strategy chosen by the user for this
	 *                 deployment
	 * @throws IOException         Thrown when the JAR location could not be opened
	 *                             for reading
	 * @throws ValidationException
	 */
	public void deploy(Map<String, ExtensionPackageUtilities.JarConflict> strategy)
			throws IOException, ValidationException {
		// Deploy package's JAR resources
		JarResourceCollection jarResources = this.getJarResources();
		// Each resource type is deployed only when the package lists at least one file of that
		// type. Only JARs and associated entities receive the conflict strategy, because JARs go
		// to a location shared across packages.
		if (jarResources.getFileResources().size() > 0) {
			// ExtensionPackage-specific common JAR resources installation location is:
			// ${ExtensionPackageRootLocation}/${ExtensionPackageRelativeInstallLocation}/lib/common
			String from = this.getCommonFileInstallLocation("lib");

			// Package-level JARs are deployed to the common JAR deployment location
			String to = ExtensionPackageConstants.getJarResourceDeploymentLocation();

			if (logger.isDebugEnabled())
				logger.debug("Deploying common ExtensionPackage JAR file resources [package: {}]", this.getName());

			jarResources.deploy(strategy, from, to);
		}

		// Deploy package's UI resources
		UIResourceCollection uiResources = this.getUIResources();
		if (uiResources.getFileResources().size() > 0) {
			// ExtensionPackage-specific common UI resources installation location is:
			// ${ExtensionPackageRootLocation}/${ExtensionPackageRelativeInstallLocation}/ui/common
			String from = this.getCommonFileInstallLocation("ui");

			// Package-level UI resource root:
			// <UIResourceDeploymentRoot>/<packageName>/ui/common
			String to = this.getUIResourceDeploymentLocation();

			if (logger.isDebugEnabled())
				logger.debug("Deploying common ExtensionPackage UI file resources [package: {}]", this.getName());

			uiResources.deploy(from, to);
		}

		// Deploy WebApp resources to the Extension root location
		WebAppResourceCollection webappResources = this.getWebAppResources();
		if (webappResources.getFileResources().size() > 0) {
			// ExtensionPackage-specific common WebApp resources installation
			// location is:
			// ${ExtensionPackageRootLocation}/${ExtensionPackageRelativeInstallLocation}/webapp/common
			String from = this.getCommonFileInstallLocation("webapp");

			// WebApp resources are deployed to the common Extension root
			// location
			String to = ExtensionPackageConstants.getExtensionRootLocation();

			if (logger.isDebugEnabled())
				logger.debug("Deploying common WebApp file resources [package: {}]", this.getName());

			webappResources.deploy(from, to);
		}

		// Deploy Localization resources to the web root
		LocalizationResourceCollection localizationResources = this.getLocalizationResources();
		// Localization files are read from <install>/Localization directly, not from a common
		// subdirectory as the other types are.
		if (localizationResources.getFileResources().size() > 0) {
			// ExtensionPackage-specific Localization resources installation
			// location is:
			// ${ExtensionPackageRootLocation}/${ExtensionPackageRelativeInstallLocation}/Localization
			String from = this.getInstallLocation() + File.separator + "Localization";

			// Localization resources are deployed under the web root
			String to = ExtensionPackageConstants.getWebRootLocation();

			if (logger.isDebugEnabled())
				logger.debug("Deploying localization file resources [package: {}]", this.getName());

			localizationResources.deploy(from, to);
		}

		// Deploy resources of all entities associated to this ExtensionPackage
		this.getAssociatedEntities().deploy(strategy);
	}

	/**
	 * Undeploys ExtensionPackage resources (JARs, UI, web app, localization) from
	 * their respective web server exposed deployment locations as well as performs
	 * undeploy for all associated entities
	 * 
	 * @param strategy The conflict resolution strategy chosen by the user for this
	 *                 undeployment
	 * @throws IOException Thrown when the JAR location could not be opened for
	 *                     reading
	 */
	public void undeploy(Map<String, ExtensionPackageUtilities.JarConflict> strategy)
			throws IOException, ValidationException {
		// Undeploy package's JAR resources from the deployment directory
		if (this.getJarResources().getFileResources().size() > 0) {
			// Undeploy works only on deployment locations; the installed copies under
			// getInstallLocation() are left in place.
			String from = ExtensionPackageConstants.getJarResourceDeploymentLocation();
			this.getJarResources().undeploy(strategy, from);
		}

		// Undeploy package's UI resources
		if (this.getUIResources().getFileResources().size() > 0) {
			String from = this.getUIResourceDeploymentLocation();
			this.getUIResources().undeploy(from);
		}

		// Undeploy common WebApp resources
		if (this.getWebAppResources().getFileResources().size() > 0) {
			String from = ExtensionPackageConstants.getExtensionRootLocation();
			this.getWebAppResources().undeploy(from);
		}

		if (this.getLocalizationResources().getFileResources().size() > 0) {
			// Get web root directory
			String from = ExtensionPackageConstants.getWebRootLocation();
			this.getLocalizationResources().undeploy(from);
		}

		// Undeploy resources of all associated entities
		this.getAssociatedEntities().undeploy(strategy);

		// Remove UI resource directories
		File rootPackageUIDeployment = new SafeFile(this.getPackageUIResourceDeploymentRootLocation());
		FileUtils.deleteDirectory(rootPackageUIDeployment);
	}

	/**
	 * Returns the concatenated UIResourceRegistrationContent entries for all Java
	 * script resources defined in this ExtensionPackage and its associated entities
	 * 
	 * @param target Target context to use for registration (composer, mashup, etc.)
	 * @return List of all UI resource registration entries for the specified target
	 *         context
	 * @throws Exception
	 */
	public UIResourceRegistrationContent getUIScriptResourceContent(UIResourceUtilities.UITarget target)
			throws Exception {
		UIResourceRegistrationContent content = new UIResourceRegistrationContent();

		// Package-level files are registered under .../ui/common, while associated entities
		// receive only the .../ui root.
		String packageRelativePath = this.getRelativeUIResourceDeploymentLocation() + "/" + "common";
		String entityRelativeRootPath = this.getRelativeUIResourceDeploymentLocation();

		// Generate relative path for this content
		// extensions/<packageName>/ui/common/<JavaScriptFile>
		UIResourceRegistrationContent packageContent = this.getUIResources()
				.generateRegistrationContent(FileResourceType.JS, target, packageRelativePath);

		// Generate registration entries for all associated entities
		UIResourceRegistrationContent entityContent = this.getAssociatedEntities()
				.generateRegistrationEntries(FileResourceType.JS, target, entityRelativeRootPath);

		// Now, combine these two into a final set of entries in the proper order
		content.addContent(packageContent);
		content.addContent(entityContent);

		return content;
	}

	/**
	 * Returns the concatenated UIResourceRegistrationContent entries for all style
	 * resources defined in this ExtensionPackage and its associated entities
	 * 
	 * @param target Target context to use for registration (composer, mashup, etc.)
	 * 
	 * @return A List of UIResourceRegistrationEntries that can be registered in the
	 *         UI UIResourceModel subsystem
	 * @throws Exception
	 */
	public UIResourceRegistrationContent getUIStyleResourceContent(UIResourceUtilities.UITarget target)
			throws Exception {
		UIResourceRegistrationContent content = new UIResourceRegistrationContent();

		String packageRelativePath = this.getRelativeUIResourceDeploymentLocation() + "/" + "common";
		String entityRelativeRootPath = this.getRelativeUIResourceDeploymentLocation();

		// Generate relative path for this content
		// extensions/<packageName>/ui/common/<StyleFile>
		UIResourceRegistrationContent packageContent = this.getUIResources()
				.generateRegistrationContent(FileResourceType.CSS, target, packageRelativePath);

		// Generate registration entries for all associated entities
		UIResourceRegistrationContent entityContent = this.getAssociatedEntities()
				.generateRegistrationEntries(FileResourceType.CSS, target, entityRelativeRootPath);

		// Now, combine these two into a final set of entries in the proper order
		content.addContent(packageContent);
		content.addContent(entityContent);

		return content;
	}

	/**
	 * Gets an associated entity for the given entity reference
	 * 
	 * @param entityReference The name and type of the entity
	 * @return Associated entity that was found if it exists within this ExtensionPackage, null if it does not.
	 */
	public AssociatedEntity getEntity(EntityReference entityReference) {
		// The loop returns the first associated entity whose equals accepts the reference, and
		// returns null when none does.
		if (this.associatedEntities != null) {
			// Attempt to find the specified entity
			for (AssociatedEntity associatedEntity : this.associatedEntities) {

				// See if the entity matches the reference
				if (associatedEntity.equals(entityReference)) {
					return associatedEntity;
				}
			}
		}

		return null;
	}

	/**
	 * Generate a diff between the current ExtensionPackageManifest and the
	 * ExtensionPackageManifest passed in as a parameter
	 * 
	 * @param otherManifest The manifest from which a diff is being generated
	 * @return A collection of entities that exist in the otherManifest that do
	 *         not appear in the current manifest
	 * 
	 */
	public AssociatedEntityCollection findRemovedEntities(ExtensionPackageManifest otherManifest) {
		// Find the other manifest's AssociatedEntities that are missing from the
		// current AssociatedEntities

		AssociatedEntityCollection removedEntities = new AssociatedEntityCollection();

		// Direction matters: this collects the entries of otherManifest that are absent from this
		// manifest, not the reverse. The result is never null; it is empty when nothing is
		// missing.
		for (AssociatedEntity otherEntity : otherManifest.getAssociatedEntities()) {
			if (!this.getAssociatedEntities().exists(otherEntity)) {
				removedEntities.add(otherEntity);
			}
		}

		return removedEntities;
	}

	/**
	 * Checks to see if this ExtensionPackage contains any associated entities of
	 * the specified type
	 * 
	 * @param entityType A BrilabexRelationshipType corresponding to a type of
	 *                   entity that could be associated to the ExtensionPackage
	 *                   (i.e. Thing, Mashup, StreamingConnector)
	 * @return True if this ExtensionPackage contains entities of the specified
	 *         type, false otherwise
	 */
	public boolean hasTypedExtensions(RelationshipTypes.BrilabexRelationshipTypes entityType) {
		boolean hasExtensions = false;

		// Stops at the first entity of the requested type. Returns false when there are no
		// associated entities.
		for (AssociatedEntity ee : this.getAssociatedEntities()) {
			if (ee.getType().equals(entityType)) {
				hasExtensions = true;
				break;
			}
		}

		return hasExtensions;
	}

	/**
	 * Converts this ExtensionPackageManifest to a JSONObject form
	 * 
	 * @return The JSONObject containing a JSON representation of
	 *         ExtensionPackageManifest contents
	 */
	public JSONObject toJSON() throws Exception {
		// The keys written here must match the keys fromJSON reads back. org.json's put drops a
		// key whose value is null, so a manifest built with the empty constructor serializes
		// without version, vendor or minimumPlatformVersion and cannot be read back by fromJSON.
		JSONObject jsonObject = JSONUtilities.createJSON();

		jsonObject.put("name", this.getName());
		jsonObject.put("version", this.getVersion());
		jsonObject.put("vendor", this.getVendor());
		jsonObject.put("minimumPlatformVersion", this.getMinimumPlatformVersion());
		jsonObject.put("dependsOn", this.getDependsOn());

		// Licenses are written only in the ExtensionLicenses array form; a single licenseInfo
		// object is accepted on input but never produced.
		if (this.getLicenseInfoColl() != null)
			jsonObject.put("ExtensionLicenses", this.getLicenseInfoColl().toJSON());

		// These collections are never null, because every setter and field initializer substitutes
		// an empty collection, so no null check is needed here.
		jsonObject.put("JarResources", this.getJarResources().toJSON());
		jsonObject.put("UIResources", this.getUIResources().toJSON());
		jsonObject.put("WebAppResources", this.getWebAppResources().toJSON());
		jsonObject.put("LocalizationResources", this.getLocalizationResources().toJSON());
		jsonObject.put("AssociatedEntities", this.getAssociatedEntities().toJSON());

		return jsonObject;
	}

	/**
	 * Creates a new instance of ExtensionPackageManifest given a JSON object
	 * 
	 * @param jsonObject  - Populated LoadedExtensionPackageManifest in a JSONObject
	 * @throws Exception
	 */
	public static ExtensionPackageManifest fromJSON(JSONObject jsonObject) throws Exception {
		ExtensionPackageManifest entity = new ExtensionPackageManifest();

		entity.setName(jsonObject.optString("name"));
		// version, vendor and minimumPlatformVersion use getString, so a missing key throws a
		// JSONException and no manifest is built. name and dependsOn use optString, so they are
		// never null after parsing; dependsOn falls back to "".
		entity.setVersion(jsonObject.getString("version"));
		entity.setVendor(jsonObject.getString("vendor"));
		entity.setMinimumPlatformVersion(jsonObject.getString("minimumPlatformVersion"));
		entity.setDependsOn(jsonObject.optString("dependsOn", ""));

		ExtensionLicenseInfoCollection licenseInfoColl = ExtensionLicenseInfoCollection
				.fromJSON(jsonObject.optJSONArray("ExtensionLicenses"));
		// When the ExtensionLicenses array produces no collection, fall back to a single
		// licenseInfo object and wrap it in a one-entry collection. The cast requires that value
		// to be a JSON object whenever the key is present.
		if (licenseInfoColl == null) {
			Object licenseInfoObj = jsonObject.opt("licenseInfo");
			ExtensionLicenseInfo licenseInfo = ExtensionLicenseInfo.fromJSON((JSONObject) licenseInfoObj);
			if (licenseInfo != null) {
				licenseInfoColl = new ExtensionLicenseInfoCollection();
				licenseInfoColl.addExtensionLicenseInfo(licenseInfo);
			}
		}
		// licenseInfoColl is the one collection stored without a null-to-empty substitution, so it
		// may stay null; toJSON checks for that.
		entity.setLicenseInfoColl(licenseInfoColl);

		// Each resource setter turns a null collection into an empty one, so a missing array key
		// still leaves a usable, empty collection.
		JarResourceCollection jarResources = JarResourceCollection
				.fromJSON(jsonObject.optJSONArray("JarResources"));
		entity.setJarResources(jarResources);

		UIResourceCollection uiResources = UIResourceCollection
				.fromJSON(jsonObject.optJSONArray("UIResources"));
		entity.setUIResources(uiResources);

		WebAppResourceCollection webAppResources = WebAppResourceCollection
				.fromJSON(jsonObject.optJSONArray("WebAppResources"));
		entity.setWebAppResources(webAppResources);

		LocalizationResourceCollection localizationResources = LocalizationResourceCollection
				.fromJSON(jsonObject.optJSONArray("LocalizationResources"));
		entity.setLocalizationResources(localizationResources);

		AssociatedEntityCollection associatedEntities = AssociatedEntityCollection
				.fromJSON(jsonObject.optJSONArray("AssociatedEntities"));
		entity.setAssociatedEntities(associatedEntities);

		return entity;
	}

	/**
	 * Name of the packaged extension. The encoded package name is also used as
	 * the name of the directory in which the resources are installed.
	 */
	public String getName() {
		return this.name;
	}

	private void setName(String value) {
		this.name = value;
	}

	private String name;

	/**
	 * Version of the packaged extension
	 */
	private String getVersion() {
		return this.version;
	}

	private void setVersion(String value) {
		this.version = value;
	}

	private String version;

	/**
	 * Vendor of the packaged extension
	 */
	private String getVendor() {
		return this.vendor;
	}

	private void setVendor(String value) {
		this.vendor = value;
	}

	private String vendor;

	/**
	 * Name of the extension that this package depends on
	 */
	public String getDependsOn() {
		return this.dependsOn;
	}

	private void setDependsOn(String value) {
		this.dependsOn = value;
	}

	private String dependsOn;

	public ExtensionLicenseInfoCollection getLicenseInfoColl() {
		return licenseInfoColl;
	}

	public void setLicenseInfoColl(ExtensionLicenseInfoCollection _licenseInfoColl) {
		this.licenseInfoColl = _licenseInfoColl;
	}

	private ExtensionLicenseInfoCollection licenseInfoColl;

	/**
	 * Platform version on which the extension is intended to run
	 */
	public String getMinimumPlatformVersion() {
		return this.minimumPlatformVersion;
	}

	private void setMinimumPlatformVersion(String value) {
		this.minimumPlatformVersion = value;
	}

	private String minimumPlatformVersion;

	/**
	 * Collection of package-level JAR resources
	 */
	public JarResourceCollection getJarResources() {
		return this.jarResources;
	}

	private void setJarResources(JarResourceCollection value) {
		// Keeping this field non-null is what lets deploy, undeploy and toJSON call
		// getFileResources() without checks.
		if (value == null) {
			value = new JarResourceCollection();
		}

		this.jarResources = value;
	}

	private JarResourceCollection jarResources = new JarResourceCollection();

	/**
	 * Collection of UI resources (javascript, CSS)
	 */
	public UIResourceCollection getUIResources() {
		return this.uiResources;
	}

	private void setUIResources(UIResourceCollection value) {
		if (value == null) {
			value = new UIResourceCollection();
		}

		this.uiResources = value;
	}

	private UIResourceCollection uiResources = new UIResourceCollection();

	/**
	 * Collection of WebApp resources (html, css, javascript, images)
	 */
	public WebAppResourceCollection getWebAppResources() {
		return this.webappResources;
	}

	private void setWebAppResources(WebAppResourceCollection value) {
		if (value == null) {
			value = new WebAppResourceCollection();
		}

		this.webappResources = value;
	}

	private WebAppResourceCollection webappResources = new WebAppResourceCollection();

	/**
	 * Collection of Localization resources
	 */
	public LocalizationResourceCollection getLocalizationResources() {
		return this.localizationResources;
	}

	private void setLocalizationResources(LocalizationResourceCollection value) {
		if (value == null) {
			value = new LocalizationResourceCollection();
		}

		this.localizationResources = value;
	}

	private LocalizationResourceCollection localizationResources = new LocalizationResourceCollection();

	/**
	 * Collection of Exported Brilabex entities (Things, Mashups, Drawings, etc.,
	 * etc...) and their associated resources
	 */
	public AssociatedEntityCollection getAssociatedEntities() {
		return this.associatedEntities;
	}

	/**
	 * Unlike the other collection setters this one is public, but it keeps the same non-null rule
	 * that findRemovedEntities and hasTypedExtensions rely on.
	 */
	public void setAssociatedEntities(AssociatedEntityCollection value) {
		if (value == null) {
			value = new AssociatedEntityCollection();
		}

		this.associatedEntities = value;
	}

	private AssociatedEntityCollection associatedEntities = new AssociatedEntityCollection();

	private static Logger logger = LogUtilities.getInstance()
			.getApplicationLogger(ExtensionPackageManifest.class);
}
