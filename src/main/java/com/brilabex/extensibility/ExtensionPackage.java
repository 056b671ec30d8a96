/*
 * Models an extension package as a platform entity. Its persisted fields (manifest, version,
 * vendor, build number, group and artifact ids, migrator class and flags) are read from and
 * written to XML and JSON and compared for differences. Deployment, UI resource content and the
 * list of associated entities are delegated to the ExtensionPackageManifest. The package resolves
 * those entities through the entity manager's ordered managers and returns them in reverse manager
 * order. That resolved list feeds the in-use checks, which look for incoming dependencies from
 * entities outside the package, and the services that report extension details, in-use entities
 * and dependency details as InfoTables.
 */
package com.brilabex.extensibility;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.PathComponentEncoder;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.diff.Difference;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.entities.EntityDescriptor;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.ExtensibleRootEntity;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.annotations.ModelProperty;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.extensibility.collections.ExtensionsInUseCollection;
import com.brilabex.extensibility.manifest.AssociatedEntity;
import com.brilabex.extensibility.manifest.AssociatedEntityCollection;
import com.brilabex.extensibility.manifest.ExtensionPackageManifest;
import com.brilabex.extensibility.resources.FileResource;
import com.brilabex.extensibility.resources.UIResourceRegistrationContent;
import com.brilabex.extensibility.utils.ExtensionPackageUtilities.JarConflict;
import com.brilabex.extensibility.utils.UIResourceUtilities.UITarget;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.migration.ExtensionMigratorBase;
import com.brilabex.platform.common.EntityVersion;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.security.io.ValidationException;
import com.brilabex.system.ContextType;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.system.managers.ExtensionPackageManager;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@BrilabexExtensionApiClass(since = { 7, 0, 3 }, canInstantiate = true)
public class ExtensionPackage extends ExtensibleRootEntity implements IServiceProvider {
	// Shared by every instance; used for the uninstall, in-use and service error messages below.
	private static Logger logger = LogUtilities.getInstance().getApplicationLogger(ExtensionPackage.class);
	// One key serves as the model property key, the XML attribute name and the JSON key, so all
	// three formats stay aligned.
	private static final String PROP_APPLICATION_RUNTIME_REQUIRED = "applicationRuntimeRequired";

	// Neither temp file field carries a ModelProperty annotation, so they are not persisted with
	// the other fields and only hold values set on this instance.
	private File tempUploadFileLocation;
	private File tempUploadedZipFile;

	public void initializeEntity(ContextType context) throws Exception {
		// The base entity is initialized first, and only then are the manifest's jar, UI, web app
		// and localization resources registered. The manifest is a persisted property, so it must
		// be loaded before its resource collections are read.
		super.initializeEntity(context);
		initializeResources(getManifest().getJarResources(), getManifest().getUIResources(),
				getManifest().getWebAppResources(), getManifest().getLocalizationResources());
		setExtensionObject(true);
	}

	@ModelProperty(key = "extensionPackageManifest", dbtype = BaseTypes.JSON)
	private ExtensionPackageManifest manifest = new ExtensionPackageManifest();

	public ExtensionPackageManifest getManifest() {
		return this.manifest;
	}
	
	public void setManifest(ExtensionPackageManifest value) {
		this.manifest = value;
	}	
	
	public void initializeNewManifest() {
		// Builds a fresh manifest from the entity's current fields. Version and dependsOn come
		// from packageVersion, or "" when it is null, so this works before a version is set. The
		// second-to-last argument is passed as null.
		ExtensionPackageManifest manifest = new ExtensionPackageManifest(getName(),
				getInternalPackageVersion(), getVendor(), getInternalDependsOn(), getMinimumBrilabexVersion(),
				getJarResources(), getUIResources(), getWebAppResources(), getLocalizationResources(), null, getLicenseInfo());
		setManifest(manifest);
	}
	
	@BrilabexExtensionApiMethod(since = { 7, 0, 3 })
	public String getNameVersion() {
		// Uses the manifest's name, not the entity name. For example, manifest name "Foo" with
		// version "1.2.0" gives "Foo:1.2.0"; a null packageVersion gives "Foo:".
		return this.manifest.getName() + ":" + getInternalPackageVersion();
	}
	
	// PACKAGE VERSION:
	@ModelProperty(key="packageVersion", dbtype = BaseTypes.STRING)
	private EntityVersion packageVersion;
	
	public void setPackageVersion(EntityVersion value){
		this.packageVersion = value;
	}
	
	@BrilabexExtensionApiMethod(since = { 7, 0, 3 })
	public EntityVersion getPackageVersion(){
		return this.packageVersion;
	}
	
	@ModelProperty(key="buildNumber", dbtype = BaseTypes.STRING)
	private String buildNumber = "";
	
	public void setBuildNumber(String value){
		this.buildNumber = value;
	}
	
	@BrilabexExtensionApiMethod(since = { 7, 0, 3 })
	public String getBuildNumber(){
		return this.buildNumber;
	}

	public void setTempUploadFileLocation(File uploadFileLocation) {
		this.tempUploadFileLocation = uploadFileLocation;
	}

	public File getTempUploadFileLocation() {
		return this.tempUploadFileLocation;
	}

	public void setTempUploadedZipFile(File zipFile) {
		this.tempUploadedZipFile = zipFile;
	}

	public File getTempUploadedZipFile() {
		return this.tempUploadedZipFile;
	}

	public String getInstallLocation() {
		String root = ExtensionPackageConstants.getExtensionPackageRootLocation();
		// The platform's extension root joined with the encoded package name by the OS separator,
		// for example root + "/" + encoded name on Unix-like systems.
		return root + File.separator + getRelativeInstallLocation();
	}

	public String getRelativeInstallLocation() {
		// The entity name is encoded as one path component so that it can form a single directory
		// under the extension root.
		return PathComponentEncoder.encode(getName(), "UTF8");

	}

	@ModelProperty(key="minimumBrilaBexVersion", dbtype = BaseTypes.STRING)
	private String minimumBrilabexVersion = "";
	
	@BrilabexExtensionApiMethod(since = { 7, 0, 3 })
	public String getMinimumBrilabexVersion() {
		return this.minimumBrilabexVersion;
	}

	public void setMinimumBrilabexVersion(String minimumVersion) {
		this.minimumBrilabexVersion = minimumVersion;
	}
		
	@ModelProperty(key="haCompatible", dbtype = BaseTypes.BOOLEAN)
	private boolean haCompatible = false;
	
	@BrilabexExtensionApiMethod(since = { 9, 0 })	
	public boolean getHaCompatible() {
        return this.haCompatible;
    }
    
    public void setHaCompatible(boolean haCompatible) {
        this.haCompatible = haCompatible;
    }

	@ModelProperty(key = "migratorClass", dbtype = BaseTypes.STRING)
	private String migratorClass;

	// Returns null in two cases: when no migrator class is configured, and when loading,
	// instantiating or casting the class fails. The failure is logged, not thrown, so callers must
	// check for null.
	public ExtensionMigratorBase getMigrator() {
		ExtensionMigratorBase migrator = null;
		if (StringUtilities.isNonEmpty(this.migratorClass) == true) {
			try {
				Class<?> clazz = Class.forName(this.migratorClass);
				// Class.newInstance needs an accessible no-argument constructor, and the cast
				// requires the class to extend ExtensionMigratorBase.
				migrator = (ExtensionMigratorBase) clazz.newInstance();
				// The migrator targets this package's own version; packageVersion may still be
				// null here if it was never set.
				migrator.setToVersion(this.packageVersion);
			}
			catch (Exception e) {
				LogUtilities.logExceptionDetails(this.getClass(), e,
						"Could not initialize migrator class: " + this.migratorClass + ". " + e.getMessage());
			}
		}
		return migrator;
	}

	public String getMigratorClass() {
		return this.migratorClass;
	}

	public void setMigratorClass(String migratorClass) {
		this.migratorClass = migratorClass;
	}

	public boolean hasExtension(BrilabexRelationshipTypes relationshipType) {
		return this.getManifest().hasTypedExtensions(relationshipType);
	}
	
	public void deploy(Map<String,JarConflict> strategy) throws IOException, ValidationException {
		// Jar conflict handling is decided by the caller's strategy map; the manifest performs the
		// actual file work, and any IOException or ValidationException propagates.
		this.getManifest().deploy(strategy);
	}
	
	public void undeploy(Map<String,JarConflict> strategy) throws IOException, ValidationException {
		this.getManifest().undeploy(strategy);
	}
	
	// Two checks run in order, and each one aborts by throwing. The first rejects the uninstall
	// when other packages depend on this one. The second rejects it when entities outside the
	// package still reference this package's entities.
	public void checkInUseDependencies() throws Exception {
		logger.info("Preparing to uninstall ExtensionPackage [{}], checking dependent ExtensionPackages as well as Entity dependencies...", getName());

		String dependencyPackage = getName();
		
		List<String> dependentPackages = ExtensionPackageManager.getInstance().getDependentExtensionPackages(dependencyPackage);
		if (dependentPackages.size() > 0) {			
			StringBuilder buffer = new StringBuilder();
			buffer.append("Cannot delete ExtensionPackage [").append(getName());
			buffer.append("] because the following ExtensionPackages depend on it: [");
			for (String s : dependentPackages) {
				buffer.append(s).append(", ");
			}
			int length = buffer.length();
			// Removes the trailing ", " after the last name. This is safe because the list is
			// known to be non-empty. For example, dependents X and Y give "...: [X, Y]".
			buffer.delete(length - 2, length);
			buffer.append("]");

			throw new Exception(buffer.toString());
		}
		
		List<RootEntity> allExtensionEntities = getExtensionEntities();

		ExtensionsInUseCollection extensionsInUse = getExtensionsInUseInternal(allExtensionEntities);
		if (extensionsInUse.size() > 0) {
			StringBuilder buffer = new StringBuilder();

			buffer.append("Cannot delete ExtensionPackage [").append(getName());
			buffer.append("] because the following Extension Entities are still in use: ");
			buffer.append(extensionsInUse.generateInUseExceptionMessage());

			// The detailed in-use list goes only to the log; the thrown exception carries a short
			// generic message.
			logger.error(buffer.toString());

			throw new Exception("Please check Application logs for more details.");
		}
	}
	
	@SuppressWarnings("javadoc")
	public ExtensionsInUseCollection getAllEntitiesInUse() {
		List<RootEntity> allExtensionEntities = getExtensionEntities();
		return getExtensionsInUseInternal(allExtensionEntities);
	}
	
	@SuppressWarnings("javadoc")
	public ExtensionsInUseCollection getRemovedEntitiesStillInUse(List<RootEntity> removedEntities) {
		return getExtensionsInUseInternal(removedEntities);
	}
	
	// Each entity is checked for incoming dependencies. A dependency counts as "in use" only when
	// its source entity resolves to a non-null entity that is neither in the checked list nor
	// among this package's own extension entities. An entity is added to the result only if at
	// least one such outside dependency exists, and only those dependencies are recorded for it.
	private ExtensionsInUseCollection getExtensionsInUseInternal(List<RootEntity> entitiesToCheck) {
		ExtensionsInUseCollection extensionsInUse = new ExtensionsInUseCollection();

		for (RootEntity entity : entitiesToCheck) {
			EntityReferenceTypeMap dependencies = EntityUtilities.getIncomingDependencies(entity);
			
			if (dependencies.size() > 0) {
				boolean found = false;
				EntityReferenceTypeMap inUseDependencies = new EntityReferenceTypeMap();
				for (EntityReference dependency : dependencies.getEntityCollection()) {
					RootEntity dependentEntity = dependency.getReferenceDirect();
					// getExtensionEntities() re-resolves the whole manifest on every evaluation,
					// once per dependency examined. For getRemovedEntitiesStillInUse, this also
					// excludes references coming from entities that remain in the package.
					if ((dependentEntity != null) && (entitiesToCheck.contains(dependentEntity) == false) && (getExtensionEntities().contains(dependentEntity) == false)) {
						logger.warn("\tExtension [{}] is used by: {}", entity.getName(), dependentEntity.getName());
						found = true;
						inUseDependencies.addMember(dependency);
					}
				}
				
				if(found) {
					extensionsInUse.addDependencies(entity, inUseDependencies);
				}
			}
		}
		
		return extensionsInUse;
	}

	@ModelProperty(key = "vendor", dbtype = BaseTypes.STRING)
	private String vendor = "";

	@BrilabexExtensionApiMethod(since = { 7, 0, 3 })
	public String getVendor() {
		return vendor;
	}

	public void setVendor(String value) {
		this.vendor = value;
	}
	
	@ModelProperty(key = "groupId", dbtype = BaseTypes.STRING)
	private String groupId = "";
	
	public void setGroupId(String value) {
		this.groupId = value;
	}
	
	@BrilabexExtensionApiMethod(since = { 8, 5 })
	public String getGroupId() {
		return this.groupId;
	}
	
	@ModelProperty(key = "artifactId", dbtype = BaseTypes.STRING)
	private String artifactId = "";
	
	@ModelProperty(key = PROP_APPLICATION_RUNTIME_REQUIRED, dbtype = BaseTypes.BOOLEAN)
	private boolean applicationRuntimeRequired;
	
	public void setArtifactId(String value) {
		this.artifactId = value;
	}
	
	@BrilabexExtensionApiMethod(since = { 8, 5 })
	public String getArtifactId() {
		return this.artifactId;
	}
	
	public void setApplicationRuntimeRequired(boolean value) {
		applicationRuntimeRequired = value;
	}
	
	@BrilabexExtensionApiMethod(since = { 9, 0 })
	public boolean isApplicationRuntimeRequired() {
		// The boolean field is autoboxed for the comparison, so the result equals the field's
		// value.
		return Boolean.TRUE.equals(applicationRuntimeRequired);
	}
	
	public UIResourceRegistrationContent getUIScriptResourceContent(UITarget target) throws Exception {
		return this.getManifest().getUIScriptResourceContent(target);
	}
	
	public UIResourceRegistrationContent getUIStyleResourceContent(UITarget target) throws Exception {
		return this.getManifest().getUIStyleResourceContent(target);
	}

	public List<RootEntity> getExtensionEntities() {
		return getReverseOrderedEntities(this.getManifest().getAssociatedEntities());
	}

	// Walks the ordered managers from last to first. For each manager, it collects the associated
	// entities whose type matches, keeping manifest order within a type. For example, managers [A,
	// B, C] yield all C-type entities, then B, then A. Entries the manager cannot find are logged
	// at info level and skipped. Entries whose type matches no manager never appear in the result.
	private List<RootEntity> getReverseOrderedEntities(AssociatedEntityCollection entities) {
		List<RootEntity> reversedEntities = new ArrayList<>();
		
		BrilaBexEntityManager entityMgr = BrilaBexEntityManager.getInstance();
		ArrayList<BaseManager> orderedManagers = entityMgr.getOrderedManagers();
		
		for(int x = orderedManagers.size() - 1; x > -1; x--) {
			BaseManager manager = orderedManagers.get(x);

			for (AssociatedEntity ee : entities) {
				if(manager.getEntityType() == ee.getType()) {
					RootEntity entity = manager.getEntity(ee.getEntityName());
					if(entity != null) {
						reversedEntities.add(entity);
					}
					else {
						logger.info("Entity Manager did not return ExtensionEntity [name: {}, type: {}]", ee.getName(), ee.getType());
					}
				}
			}
		}

		return reversedEntities;
	}
	
	public List<RootEntity> getRemovedRootEntities(ExtensionPackage otherPackage) {
		// Resolves the entries that the manifest's findRemovedEntities reports against the other
		// package's manifest, using the same lookup and reverse manager ordering as
		// getExtensionEntities.
		return getReverseOrderedEntities(getManifest().findRemovedEntities(otherPackage.getManifest()));
	}
	
	// Produces one descriptor per resolved extension entity, followed by one Resource descriptor
	// per jar. The jars come first from the package itself and then from each associated entity in
	// manifest order. A jar listed in both places is not merged and appears twice.
	private List<EntityDescriptor> getExtensionEntityDescriptors() {
		List<EntityDescriptor> collection = new ArrayList<>();

		List<RootEntity> entities = getExtensionEntities();
		List<FileResource> jars = new ArrayList<>();

		// get all of the jars that are associated with this package.
		for (FileResource jar : getJarResources().getFileResources()) {
			jars.add(jar);
		}
		
		for(AssociatedEntity associatedEntity : getManifest().getAssociatedEntities()) {
			jars.addAll(associatedEntity.getJarResources().getFileResources());
		}

		for (RootEntity e : entities) {
			collection.add(new EntityDescriptor(e));
		}
		
		for(FileResource jar : jars) {
			// Jar descriptors have an empty name; the jar file goes in the position the next
			// argument occupies and the jar description after it.
			collection.add(new EntityDescriptor("", jar.getFile(), jar.getDescription(), BrilabexRelationshipTypes.Resource, "JarResources", BrilabexRelationshipTypes.Resources));
		}
		
		return collection;
	}

	@Override
	public ValueCollection toValueCollection() {
		// Extends the base values with the package-specific fields. The package version is
		// flattened to its version string, or "" when unset.
		ValueCollection values = super.toValueCollection();

		values.put("vendor", new StringPrimitive(this.getVendor()));
		values.put("buildNumber", new StringPrimitive(this.getBuildNumber()));
		values.put("packageVersion", new StringPrimitive(this.getInternalPackageVersion()));
		values.put("minimumBrilaBexVersion", new StringPrimitive(this.getMinimumBrilabexVersion()));
		values.put("groupId", new StringPrimitive(this.getGroupId()));
		values.put("artifactId", new StringPrimitive(this.getArtifactId()));

		return values;
	}

	public InfoTable toInfoTable() {
		try {
			// Builds a single-row table shaped by the ExtensionPackage type from
			// toValueCollection. Any exception leaves the method returning null.
			InfoTable it = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.ExtensionPackage);
			it.addRow(this.toValueCollection());

			return it;
		} catch (Exception ex) {
		}
		return null;
	}
	
	@BrilabexServiceDefinition(
			name = "GetExtensionDetails", 
			description = "get a list of EntityDescriptors for Extensions associated with this Extension Package", 
			category = "Extensions")
	@BrilabexServiceResult(
			name = "result", 
			description = "Result", 
			baseType = "INFOTABLE", 
			aspects = { "dataShape:EntityDescriptor" })
	@BrilabexExtensionApiMethod(since = { 7, 0, 3 })
	public InfoTable GetExtensionDetails() throws Exception {
		// The table is created outside the try block, so a failure to create the EntityDescriptor
		// shape propagates without the log line below.
		InfoTable result = InfoTableInstanceFactory
				.createInfoTableFromDataShape("EntityDescriptor");

		try {
			List<EntityDescriptor> descriptors = getExtensionEntityDescriptors();
			Iterator<EntityDescriptor> i = descriptors.iterator();

			while (i.hasNext()) {
				EntityDescriptor d = i.next();
				result.addRow(d.toValueCollection());
			}
			return result;
		} catch (Exception e) {
			// Any exception is logged with its stack trace and then rethrown unchanged, so the
			// service caller still sees the failure.
			logger.error("Unable to get Extension details: {}", e.getMessage(), e);
			throw e;
		}
	}
	
	@BrilabexServiceDefinition(
			name = "GetExtensionsInUse", 
			description = "get a list of Entities that are currently using Extensions associated with this Extension Package", 
			category = "Extensions")
	@BrilabexServiceResult(
			name = "result", 
			description = "Result", 
			baseType = "INFOTABLE", 
			aspects = { "dataShape:NetworkConnection" })
	@BrilabexExtensionApiMethod(since = { 7, 0, 3 })
	public InfoTable GetExtensionsInUse() throws Exception {
		try {
			List<RootEntity> allExtensionEntities = getExtensionEntities();
			// Same computation as getAllEntitiesInUse, converted to an InfoTable by the collection
			// itself.
			ExtensionsInUseCollection extensionInUse = getExtensionsInUseInternal(allExtensionEntities);
			return extensionInUse.toInfoTable();
		}
		catch (Exception e) {
			logger.error("Unable to get Extensions that are InUse: {}", e.getMessage(), e);
			throw e;
		}
	}

	@BrilabexServiceDefinition(
			name = "GetExtensionDependencyDetails", 
			description = "Get Extension Dependency Details")
	@BrilabexServiceResult(
			name = "result", 
			description = "Extension Dependency Details", 
			baseType = "INFOTABLE", 
			aspects = { "dataShape:ExtensionDependencyDetails" })
	@BrilabexExtensionApiMethod(since = { 9, 1 })
	public InfoTable GetExtensionDependencyDetails() throws Exception {
		InfoTable table = InfoTableInstanceFactory
				.createInfoTableFromDataShape("ExtensionDependencyDetails");

		ValueCollection prop = new ValueCollection();
		prop.put("name", new StringPrimitive(getName()));
		// getPackageVersion() is dereferenced directly, so this service requires packageVersion to
		// be set.
		prop.put("version", new StringPrimitive(getPackageVersion().getVersion()));
		// dependsOn is taken from the manifest here, while initializeNewManifest seeds the
		// manifest's value from packageVersion.
		prop.put("dependsOn", new StringPrimitive(getManifest().getDependsOn()));
		prop.put("usedBy", new StringPrimitive(getUsedBy()));
		
		table.addRow(prop);
		return table;
	}
	
	public String getUsedBy() {
		// Joins the manager's list with "," and no spaces; when nothing depends on this package
		// the result is "".
		return String.join(",", ExtensionPackageManager.getInstance().getDependentExtensionEntityVersions(getName()));
	}

	@Override
	@BrilabexExtensionApiMethod(since = { 7, 0, 3 })
	public BrilabexRelationshipTypes getEntityType() {
		return BrilabexRelationshipTypes.ExtensionPackage;
	}

	public static CompletableFuture<ExtensionPackage> fromXML(Element element, SerializationOptions options){
		try{
			ExtensionPackage entity = new ExtensionPackage();
			// Root fields such as the name are read first, because EntityVersion.fromXML below is
			// given the entity name.
			entity.readRootEntityFromXML(element, options);
			
			entity.setVendor(element.getAttribute("vendor"));
			entity.setBuildNumber(element.getAttribute("buildNumber"));
			entity.setPackageVersion(EntityVersion.fromXML(element, entity.getName()));
			
			// License data is read only when a non-blank "licensed" attribute is present.
			String licensedStr = element.getAttribute("licensed");
			if(!StringUtils.isBlank(licensedStr)) {
				
				// A "licenseName" attribute on the package element gives exactly one license.
				// Without it, the first Licenses element is used, each of its License children
				// becomes one entry, and a missing Licenses or License element throws.
				// getElementsByTagName matches descendants at any depth, not just direct children.
				String licenseName = element.getAttribute("licenseName");
				String namedLicenseGroup = element.getAttribute("namedLicensedGroup");
				String concurrentLicenseGroup = element.getAttribute("concurrentLicensedGroup");
				
				ExtensionLicenseInfoCollection extensionLicenseInfoColl = null;
				if(!StringUtils.isBlank(licenseName)) {
					extensionLicenseInfoColl = new ExtensionLicenseInfoCollection();
					extensionLicenseInfoColl.addExtensionLicenseInfo(licenseName, namedLicenseGroup, concurrentLicenseGroup);
				}else {
					NodeList licensesElement = element.getElementsByTagName("Licenses");
					if(licensesElement.getLength() <= 0)
						throw new Exception("Licenses element is missing");					
					
					NodeList licenseElements = ((Element)licensesElement.item(0)).getElementsByTagName("License");
					if(licenseElements.getLength() <= 0)
						throw new Exception("License element is mssing");
					
					for (int ii = 0; ii < licenseElements.getLength(); ++ii) {
						Element licenseInfoElm = (Element)licenseElements.item(ii);
						if(licenseInfoElm.hasAttributes() == false || licenseInfoElm.getAttribute("licenseName") == null )
							throw new Exception("License must have a name");
						
						licenseName = licenseInfoElm.getAttribute("licenseName");
						namedLicenseGroup = licenseInfoElm.getAttribute("namedLicensedGroup");
						concurrentLicenseGroup = licenseInfoElm.getAttribute("concurrentLicensedGroup");
						
						// The collection is created lazily on the first License child. The loop
						// above guarantees at least one child, so the collection is non-null after
						// the loop.
						if(extensionLicenseInfoColl == null)
							extensionLicenseInfoColl = new ExtensionLicenseInfoCollection();
						
						extensionLicenseInfoColl.addExtensionLicenseInfo(licenseName, namedLicenseGroup, concurrentLicenseGroup);
					}
					
				}
				
				entity.setLicenseInfo(extensionLicenseInfoColl);
				
				// Each Entity under the first Licensed element that has a "name" attribute is
				// added to every license entry. For example, two licenses and three named entities
				// give six additions.
				NodeList licensedElements = element.getElementsByTagName("Licensed");
				if(extensionLicenseInfoColl != null) {
					if(licensedElements.getLength() > 0) {
						NodeList entityElements = ((Element)licensedElements.item(0)).getElementsByTagName("Entity");							
						for(int ii = 0; ii < entityElements.getLength(); ii++) {
							Node node = entityElements.item(ii);
							if(node.hasAttributes() && node.getAttributes().getNamedItem("name") != null) {														
								for(ExtensionLicenseInfo licenseInfo : entity.getLicenseInfo()) {
									licenseInfo.addLicensedEntity(node.getAttributes().getNamedItem("name").getNodeValue());
								}								
							}									
						}
					}
				}
			}
			
			entity.setMinimumBrilabexVersion(element.getAttribute("minimumBrilaBexVersion"));
			// haCompatible and applicationRuntimeRequired are parsed from attribute text; an
			// absent attribute yields an empty string from getAttribute.
			entity.setHaCompatible(StringUtilities.parseBoolean(element.getAttribute("haCompatible")));
			entity.setMigratorClass(element.getAttribute("migratorClass"));
			entity.setGroupId(element.getAttribute("groupId"));
			entity.setArtifactId(element.getAttribute("artifactId"));
			entity.setApplicationRuntimeRequired(StringUtilities.parseBoolean(element.getAttribute(PROP_APPLICATION_RUNTIME_REQUIRED)));
			entity.readFileResourceCollectionsFromXML(element);
			
			return CompletableFuture.completedFuture(entity);
		}
		catch(Exception ex){
			// Any exception above, including the license structure errors, becomes an
			// exceptionally completed future rather than being thrown to the caller.
			return SerializationUtilities.createExceptionalFuture(ex);
		}
		
	}
	
	// vendor and minimumBrilaBexVersion are read with getString, which throws when the key is
	// missing, so the future completes exceptionally. The other keys are optional and default to
	// "" or false. Unlike fromXML, no license info or file resource collections are read here.
	public static CompletableFuture<ExtensionPackage> fromJSON(JSONObject jsonObject, SerializationOptions options){
		try{
			ExtensionPackage entity = new ExtensionPackage();
			entity.readRootEntityFromJSON(jsonObject, options);
			
			entity.setVendor(jsonObject.getString("vendor"));
			entity.setBuildNumber(jsonObject.optString("buildNumber"));
			// Reads the version from the same JSON object, keyed by the entity name set by
			// readRootEntityFromJSON just above.
			entity.setPackageVersion(EntityVersion.fromJSON(jsonObject, entity.getName()));
			entity.setMinimumBrilabexVersion(jsonObject.getString("minimumBrilaBexVersion"));
			entity.setHaCompatible(jsonObject.optBoolean("haCompatible"));
			entity.setMigratorClass(jsonObject.optString("migratorClass"));
			entity.setGroupId(jsonObject.optString("groupId"));
			entity.setArtifactId(jsonObject.optString("artifactId"));
			entity.setApplicationRuntimeRequired(jsonObject.optBoolean(PROP_APPLICATION_RUNTIME_REQUIRED));
			
			return CompletableFuture.completedFuture(entity);
		}
		catch(Exception ex){
			return SerializationUtilities.createExceptionalFuture(ex);
		}
		
	}
	
	public final CompletableFuture<JSONObject> toJSON(SerializationOptions options){
		// This runs outside the try block, so whatever the validator throws reaches the caller
		// directly instead of being placed in the returned future.
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		try{
			JSONObject jsonObject = JSONUtilities.createJSON();
			writeRootEntityToJSON(jsonObject, options);
			jsonObject.put("vendor", this.getVendor());
			jsonObject.put("buildNumber", this.getBuildNumber());
			jsonObject.put("minimumBrilaBexVersion", this.getMinimumBrilabexVersion());
			// groupId, artifactId and migratorClass are written only when non-null. vendor,
			// buildNumber and minimumBrilaBexVersion are always written, and
			// applicationRuntimeRequired is always written as a boolean.
			if(this.getGroupId() != null)
				jsonObject.put("groupId", this.getGroupId());
			if(this.getArtifactId() != null)
				jsonObject.put("artifactId", this.getArtifactId());
			jsonObject.put(PROP_APPLICATION_RUNTIME_REQUIRED, this.isApplicationRuntimeRequired());
			
			if(getPackageVersion() != null)
				getPackageVersion().toJSON(jsonObject);
			
			if(getMigratorClass() != null)
				jsonObject.put("migratorClass", this.getMigratorClass());
			
			// Configuration changes are included only for export serialization.
			if(options.isExport()) {
				writeConfigurationChangesToJSON(jsonObject);
			}
			
			return CompletableFuture.completedFuture(jsonObject);
		}
		catch(Exception ex){
			return SerializationUtilities.createExceptionalFuture(ex);
		}
	}
	
	public final CompletableFuture<Element> toXML(Document doc, String name, SerializationOptions options){
		// All three argument checks happen before the try block, so their failures are not wrapped
		// in the returned future.
		ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
		ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		try{
			Element element = doc.createElement(name);
			writeRootEntityToXML(element, options);

			element.setAttribute("vendor", this.getVendor());
			element.setAttribute("buildNumber", this.getBuildNumber());
			element.setAttribute("minimumBrilaBexVersion", this.getMinimumBrilabexVersion());
			if(this.getGroupId() != null)
				element.setAttribute("groupId", this.getGroupId());
			
			if(this.getArtifactId() != null)
				element.setAttribute("artifactId", this.getArtifactId());
						
			// Written as the text "true" or "false", which fromXML parses back with
			// StringUtilities.parseBoolean.
			element.setAttribute(PROP_APPLICATION_RUNTIME_REQUIRED, Boolean.toString(this.isApplicationRuntimeRequired()));
			
			if(getPackageVersion() != null)
				getPackageVersion().toXML(element);
			
			if(getMigratorClass() != null)
				element.setAttribute("migratorClass", this.getMigratorClass());
			
			if(options.isExport()) {
				writeConfigurationChangesToXML(element);
			}

			return CompletableFuture.completedFuture(element);
		}
		catch(Exception ex){
			return SerializationUtilities.createExceptionalFuture(ex);
		}
	}	
			
	@Override
	public boolean equals(Object o) {
		// Equality uses only the manifest name and the package version. Other fields, such as
		// vendor or build number, do not affect it. getClass() is compared exactly, so a subclass
		// instance never equals an ExtensionPackage.
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ExtensionPackage that = (ExtensionPackage) o;
		
		if(Objects.equals(manifest.getName(), that.manifest.getName())==false) return false;
		return Objects.equals(packageVersion, that.packageVersion);

	}

	@Override
	public int hashCode() {
		int result;
				
		// Hashes exactly the two fields equals compares, so equal packages hash alike. Either
		// field may be null, which Objects.hashCode maps to 0.
		result = Objects.hashCode(manifest.getName());
		result = 31 * result + Objects.hashCode(packageVersion);
		return result;
	}
	
	@Override
	public DifferenceCollection getDifferences(IDiffableObject other) 
	{
		// Base entity differences come first. Package-specific fields are compared only when the
		// other object is an ExtensionPackage; otherwise only the base differences are returned.
		DifferenceCollection difference = super.getDifferences(other);
		// Now get differences for our fields
		if (other instanceof ExtensionPackage) 
		{	
			ExtensionPackage otherExt = (ExtensionPackage)other;
			
			// The trailing true flag is passed identically for all three string fields.
			difference.checkStringDifference(this.getVendor(), otherExt.getVendor(), "vendor", this, true);			
			difference.checkStringDifference(this.getBuildNumber(), otherExt.getBuildNumber(), "buildNumber", this, true);
			difference.checkStringDifference(this.getMinimumBrilabexVersion(), otherExt.getMinimumBrilabexVersion(), "minimumBrilaBexVersion", this, true);
			
			// The version comparison is skipped when this package has no version. In that case a
			// version present only on the other package is not reported.
			if(this.getPackageVersion() != null) {					
				DifferenceCollection versionDiff = getPackageVersion().getDifferences(otherExt.getPackageVersion());
				if (versionDiff.size() > 0){
					versionDiff.setName(this.getClass().getSimpleName());
					versionDiff.setDescription("packageVersion");
					// Version changes are nested as a single CHANGE entry that wraps the version's
					// own difference collection, which is named after this class and described as
					// "packageVersion".
					difference.add(new Difference(
						Difference.DiffType.CHANGE,
							this.getClass().getSimpleName(),
							versionDiff));
				}
			}
		}
		return difference;
	}
	
	// for Properties
	private String getInternalPackageVersion() {
		// Returns "" instead of null so callers can build strings and primitives without a null
		// check.
		EntityVersion packageVersion = this.getPackageVersion();
		return (packageVersion != null) ? packageVersion.getVersion() : "";
	}
		
	// for Properties
	private String getInternalDependsOn() {
		EntityVersion packageVersion = this.getPackageVersion();
		return (packageVersion != null) ? packageVersion.getDependsOn() : "";
	}
	
	public ExtensionLicenseInfoCollection getLicenseInfo() {
		// Remains null unless fromXML found license data or setLicenseInfo was called. The null
		// can also come from a blank "licensed" attribute on XML input, and nothing is read from
		// JSON, so callers iterating it must check for null.
		return licenseInfoColl;
	}

	public void setLicenseInfo(ExtensionLicenseInfoCollection licenseInfoColl) {
		this.licenseInfoColl = licenseInfoColl;
	}
	
	private ExtensionLicenseInfoCollection licenseInfoColl;
}
