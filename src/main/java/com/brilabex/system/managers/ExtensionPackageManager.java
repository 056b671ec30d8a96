package com.brilabex.system.managers;

import com.google.common.io.Files;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.entities.RootEntity;
import com.brilabex.extensibility.ExtensionLicenseInfo;
import com.brilabex.extensibility.ExtensionPackage;
import com.brilabex.extensibility.utils.ExtensionPackageUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.provider.IExtensionPackageModelProvider;
import com.brilabex.persistence.provider.IModelProviderFactory;
import com.brilabex.persistence.provider.IRootEntityModelProvider;
import com.brilabex.platform.common.EntityVersion;
import com.brilabex.platform.common.utils.EntityVersionUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.io.SafeFile;
import com.brilabex.security.io.ValidationException;
import com.brilabex.system.ContextType;
import com.brilabex.system.BrilaBexServer;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.system.subsystems.licensing.LicensingException;
import com.brilabex.system.subsystems.licensing.LicensingSubsystem;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.system.subsystems.relationships.RelationshipSubsystem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

/**
 * ExtensionPackageManager
 * <p>
 * Manager for Extension Packages
 */
public final class ExtensionPackageManager extends BaseManager
{
    /**
     * The field is volatile because getInstance uses double-checked locking.
     */
    private static volatile ExtensionPackageManager singleton = null;

    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ExtensionPackageManager.class);

    /**
     * Constructor is private for singleton pattern
     */
    private ExtensionPackageManager()
    {
        // Setup base class attributes
        _collectionType = RelationshipTypes.BrilabexRelationshipTypes.ExtensionPackages;
        _entityType = RelationshipTypes.BrilabexRelationshipTypes.ExtensionPackage;

        // Gen up avatars for extension package
        initializeAvatar();
    }

    @Override
    public CompletableFuture<ExtensionPackage> fromJSON(JSONObject json, SerializationOptions options)
    {
        return ExtensionPackage.fromJSON(json, options);
    }

    @Override
    public CompletableFuture<ExtensionPackage> fromXML(Element xmlElement, SerializationOptions options)
    {
        return ExtensionPackage.fromXML(xmlElement, options);
    }

    /**
     * Creates/opens all the Extension Packages on server startup
     * This is NOT a Patch Operation (works like a CREATE)
     */
    @Override
    public void initializeCollection(boolean migratePrePPBPasswords)
    {
        // Just pass context through
        patchInitializeCollection(migratePrePPBPasswords, ContextType.NONE);
    }

    /**
     * Creates/opens all the Extension Packages on server startup
     */
    public void patchInitializeCollection(boolean migratePrePPBPasswords, ContextType contextType)
    {
        // Call the base class implementation that gets all entities from DB & puts
        // them in our collection
        super.initializeCollection(migratePrePPBPasswords);

        // Now, call initialize to properly initialize them and open the JAR/creating classloaders at startup
        // NOTE: some packages might not be successfully initialized.
        if(getEntityCollection().size() > 0)
        {
            // Undeploy all the extension packages
            Collection<RootEntity> entities = getEntityCollection().values();
            // Every package is undeployed, and the jar deployment location is cleaned, before
            // anything is refreshed or deployed again.
            undeployExtensionPackages(entities);

            // Check if any packages are on upgrade queue to retrieve their new zips
            IModelProviderFactory modelProviderFactory = getModelProviderIgnoreError();
            // This defaults to empty so deployment below still runs when the model provider or
            // settings cannot be obtained.
            Map<String, ExtensionPackage> upgradedPackageList = new HashMap<String, ExtensionPackage>();
            if(null!=modelProviderFactory)
            {
                PlatformSettings platformSettings = getPlatformSettingsIgnoreError();
                if(null!=platformSettings)
                {
                    // Secondary operations leave the upgrade queue alone. The upgraded list stays
                    // empty, so every package is refreshed from storage.
                    if(!contextType.isSecondaryOperation())
                    {
                        upgradedPackageList = extractPackagesFromUpgradeQueueAndReturnUpgradedList(platformSettings);
                    }
                    // Upgraded packages are skipped so the copies just extracted from their zips
                    // are not overwritten by the stored copies.
                    refreshNonUpgradedPackagesFromStorage(entities, modelProviderFactory, upgradedPackageList, platformSettings);
                }
            }

            // Deploy the packages
            deployUpgradedPackages(upgradedPackageList, contextType);

            // Synchronize license feature mappings in database and on filesystem
            if (contextType.isPatchOperation())
            {
                // Each package is synchronized in its own try, so one failure does not skip the
                // rest. Entries are cast, so the collection must hold only ExtensionPackage
                // instances.
                Iterator<RootEntity> iterator = getEntityCollection().values().iterator();
                while(iterator.hasNext())
                {
                    try
                    {
                        LicensingSubsystem.getSubsystemInstance().loadThingLicenseMap((ExtensionPackage)iterator.next(), contextType);
                    }
                    catch(Exception e)
                    {
                        _logger.error("Error during synchronization of license feature mappings", e);
                    }
                }
            }
        }
        else
        {
            // Perform clean up of extensions directory
            ExtensionPackageUtilities.cleanJarDeploymentLocation();
        }

        //If this is a patch operation we need to refresh to clear out any old UI resources and register new UI resources with the Resource Manager
        if (contextType.isPatchOperation())
        {
            // This is done after deployment so registrations reflect the packages that are now
            // deployed.
            try
            {
                // Update all the UI resource registrations
                ExtensionPackageUtilities.registerAllUIResources(this.getEntityCollection());
            }
            catch (Exception e)
            {
                // Only the message is logged; the stack trace is dropped.
                _logger.error("Unable To Register All UI Resources : {}", e.getMessage());
            }
        }



    }

    private void deployUpgradedPackages(Map<String, ExtensionPackage> upgradedPackageList, ContextType contextType)
    {
        Map<String, RootEntity> extensionsToDeploy = new HashMap<>();
        // Copying into a new map keeps the swaps below out of the managed collection, which still
        // holds the entities loaded from storage.
        extensionsToDeploy.putAll(getEntityCollection());

        // An upgraded package replaces an entry only if a package of that name is already in the
        // collection. A name found only in the upgrade queue is not deployed here.
        for (String key : upgradedPackageList.keySet()) {
            if (extensionsToDeploy.containsKey(key)) {
                extensionsToDeploy.put(key, upgradedPackageList.get(key));
            }
        }

        // Phase 2 receives only the packages deferred by phase 1. A failed deployment in phase 1
        // is logged and does not stop phase 2.
        Map<String, RootEntity> phase2Deployment = deployExtensionPackages(ExtensionPackageDeploymentPhase._1, extensionsToDeploy, contextType);
        deployExtensionPackages(ExtensionPackageDeploymentPhase._2, phase2Deployment, contextType);
    }

    private Map<String, RootEntity> deployExtensionPackages(ExtensionPackageDeploymentPhase phase, Map<String, RootEntity> upgradedPackageList, ContextType contextType)
    {
        Map<String, RootEntity> futureDeployment = new HashMap<>();

        for (RootEntity entity : upgradedPackageList.values())
        {
            ExtensionPackage xp = (ExtensionPackage)entity;
            String dependsOn = xp.getManifest().getDependsOn();

            // The condition reduces to "phase 1 and dependsOn is not empty". In phase 1, packages
            // that declare dependencies are held back and returned for phase 2. Phase 2 deploys
            // everything it is given. Within a phase, order follows HashMap iteration, not
            // dependency order.
            if (phase.isPhase1() && (!phase.isPhase1() || (!StringUtilities.isNullOrEmpty(dependsOn)))) {
                futureDeployment.put(xp.getName(), xp);
                continue;
            }

            try
            {
                if(_logger.isDebugEnabled())
                {
                    // The arguments are wrapped in an array to match the varargs overload. The
                    // phase prints as "PHASE 1" or "PHASE 2".
                    _logger.debug("{} ExtensionPackage deployment [package: {}, dependsOn: {}]", new Object[] { phase, xp.getName(), dependsOn});
                }
                // Deploy the Extension Package, and any included Extensions
                // (Warnings are printed if there are any conflicts, already logged
                // by the methods that throw the exception)
                xp.deploy(ExtensionPackageUtilities.getSystemStrategyForManifest(xp));
                // initialize entity
                xp.initializeEntity(contextType);
            }
            catch(Exception e)
            {
                // Because the exception is the extra last argument after two placeholders, SLF4J
                // logs its stack trace.
                _logger.error("Unable To Deploy {} : {}",
                        xp.getName(), e.getMessage(), e);
            }

        }

        // returns all future deployments
        return futureDeployment;
    }


    /**
     * Extension Package Deployment Phases
     */
    public enum ExtensionPackageDeploymentPhase {
        _1("1"),
        _2("2")
                ;
        private String phase;
        ExtensionPackageDeploymentPhase(final String s) { phase = s; }
        private boolean isPhase1() { return this == _1; }
        public String toString() { return "PHASE " + phase; }
    }

    /**
     * REturns platform settings.  Ignores exception errors on retrieval to ensure that Extension Package start up is not interrupted
     *
     * @return PlatformSettings or null if unable to get settings
     */
    private PlatformSettings getPlatformSettingsIgnoreError() {
        PlatformSettings platformSettings = null;
        try
        {
            // A failure here is only logged, and null is returned so startup continues.
            platformSettings = PlatformSettings.getInstance();
        }
        catch (Exception consume) {
            if (_logger.isErrorEnabled()) {
                _logger.error("Unable to refresh any potentially stale Extensions (with up-to-date copies from the persistence layer) because PlatformSettings can not be retrieved: " + consume.getMessage());
            }
        }
        return platformSettings;
    }

    /**
     * Gets Model Provider and ignores error during retrieval to ensure that Extension Package start up is not interrupted
     *
     * @return model provider factory or null if unable to get
     */
    private IModelProviderFactory getModelProviderIgnoreError()
    {
        IModelProviderFactory modelProviderFactory = null;

        try
        {
            // A failure here is only logged, and null is returned so startup continues.
            modelProviderFactory = PlatformSubsystem.getModelProvider();
        }
        catch (Exception consume)
        {
            if (_logger.isErrorEnabled())
            {
                _logger.error("Unable to refresh any potentially stale Extensions (with up-to-date copies from the persistence layer) because error occurred retrieving PlatformSubsystem's ModelProviderFactory: " + consume.getMessage());
            }
        }
        return modelProviderFactory;
    }

    /**
     * Refresh packages from DB/Storage
     *
     * @param entities
     * @param modelProviderFactory
     * @param upgradedPackageList
     * @param platformSettings
     */
    private void refreshNonUpgradedPackagesFromStorage(Collection<RootEntity> entities, IModelProviderFactory modelProviderFactory, Map<String, ExtensionPackage> upgradedPackageList, PlatformSettings platformSettings) {
        IExtensionPackageModelProvider modelProvider = modelProviderFactory.getExtensionPackageModelProvider();

        for (RootEntity entity : entities) {
            ExtensionPackage xp = (ExtensionPackage)entity;
            String extensionPackageName = xp.getName();

            if(!upgradedPackageList.keySet().contains(extensionPackageName))
            {
                try
                {
                    // If the refresh fails, the in-memory copy is kept and still deployed.
                    modelProvider.refreshExtensionFromStorage(xp, platformSettings);
                }
                catch (Exception consume) {
                    if (_logger.isErrorEnabled()) {
                        _logger.error("Potentially stale copy of Extension [" + xp.getName() + "] will be allowed to deploy because error occurred refreshing it with up-to-date copy from the persistence layer: " + consume.getMessage());
                    }
                }
            }
        }
    }

    private Map<String, ExtensionPackage> extractPackagesFromUpgradeQueueAndReturnUpgradedList(PlatformSettings platformSettings) {
        Map<String, ExtensionPackage> upgradedPackageList = new HashMap<String, ExtensionPackage>();
        final File[] extensionUpgradeQueueZipFiles = ExtensionPackageUtilities.getExtensionFilesFromUpgradeQueue();
        for(File extensionUpgradeQueueZipFile : extensionUpgradeQueueZipFiles)
        {
            String fileName = extensionUpgradeQueueZipFile.getName();
            // The target folder is named from the zip file name, not from the package names found
            // inside the zip.
            String packageName = ExtensionPackageUtilities.getPackageNameFromZip(fileName);
            String extensionLocation = platformSettings.getExtensionLocation();
            try
            {
                // We can nuke the folders in the extensions directory
                final File extractToDir = new SafeFile(extensionLocation, packageName);
                // The old folder is removed first so files from the previous version do not remain
                // beside the new ones.
                FileUtils.deleteQuietly(extractToDir);
                Map<ExtensionPackage, ImportedEntityCollection> extractedPackages = ExtensionPackageUtilities.extractExtensionPackages(extensionUpgradeQueueZipFile, extractToDir);
                // A copy of the queued zip is kept inside the extracted folder.
                Files.copy(extensionUpgradeQueueZipFile, new File(extractToDir, extensionUpgradeQueueZipFile.getName()));
                for(final ExtensionPackage xp : extractedPackages.keySet())
                {
                    // One zip may yield several packages, keyed by name. A later zip with the same
                    // package name overwrites an earlier entry.
                    upgradedPackageList.put(xp.getName(), xp);
                }
            }
            catch(Exception e)
            {
                if(_logger.isErrorEnabled())
                {
                    // A zip that fails here leaves its package out of the upgraded list. That
                    // package is then refreshed from storage instead.
                    _logger.error("Error occurred while unpacking ZIP file [" + extensionUpgradeQueueZipFile.getAbsolutePath() + "] of Extension [" + packageName + "] to filesystem: " + e.getMessage());
                }
            }
        }
        return upgradedPackageList;
    }

    /**
     * Undeploy packages
     *
     * @param entities
     */
    private void undeployExtensionPackages(Collection<RootEntity> entities) {
        for(RootEntity entity : entities)
        {
            // Undeploy the extension package
            final ExtensionPackage xp = (ExtensionPackage)entity;
            try
            {
                // Only these two exception types are caught. Any other exception from undeploy
                // propagates out of startup.
                xp.undeploy(Collections.emptyMap());
            }
            catch(IOException|ValidationException consume)
            {
                ExtensionPackageManager._logger.error("Unable To UnDeploy {} : {}",
					xp.getName(), consume.getMessage(), consume);
            }
        }
        ExtensionPackageUtilities.cleanJarDeploymentLocation();
    }

    /**
     * Returns a skeleton Extension Package
     */
    @Override
    public ExtensionPackage getSkeletonInstance()
    {
        return new ExtensionPackage();
    }

    /**
     * Gets singleton instance
     */
    public static ExtensionPackageManager getInstance()
    {
        if(singleton == null)
        {
            synchronized(ExtensionPackageManager.class)
            {
                // This is checked again under the lock so two threads racing past the first check
                // create only one instance.
                if(singleton == null)
                {
                    singleton = new ExtensionPackageManager();
                }
            }
        }
        return singleton;
    }

    /**
     * Gets the Extension Package model provider
     */
    @Override
    public IRootEntityModelProvider<ExtensionPackage> getModelProvider() throws Exception
    {
        return PlatformSubsystem.getModelProvider().getExtensionPackageModelProvider();
    }

    /**
     * Add a "typed" get method
     */
    @Override
    public ExtensionPackage getEntity(String name)
    {
        return (ExtensionPackage)super.getEntity(name);
    }

    /**
     * Add a "typed" get method
     */
    @Override
    public ExtensionPackage getEntityDirect(String name)
    {
        return (ExtensionPackage)super.getEntityDirect(name);
    }

    /**
     * Handle deletion from storage and remove the extension from the in-memory collection
     */
    @Override
    protected void handleDeleteOrPatchRemoveEntity(String extensionName, ContextType contextType) throws Exception
    {
        // Get the extension and throw an exception if it doesn't exist
        ExtensionPackage extension = (ExtensionPackage)getEntityCollection().get(extensionName);
        // Existence is checked before in-use dependencies, so a missing name fails with this
        // message.
        if(extension == null)
        {
            throw new Exception("Extension " + extensionName + " Does Not Exist - Cannot Delete");
        }

        // See if there are any TW.Thing.or TW.Resource entities from this Extension Still in use
        extension.checkInUseDependencies();

        // Delete from storage
        try
        {
            // Secondary operations skip storage deletion but still remove the package from memory
            // and from the relationship cache.
            if(!contextType.isSecondaryOperation())
            {
                getModelProvider().deleteFromStorage(extension);
            }

            // The package is removed from memory before the relationship cache is cleared. If
            // clearing fails, the package stays removed and the error is rethrown.
            getEntityCollection().remove(extensionName);

            //	delete from relationship cache if exist
            RelationshipSubsystem.clearRelationshipsForEntity(extension);
        }
        catch(Exception ex)
        {
            ExtensionPackageManager._logger.warn("Unable to delete Extension: [" + extensionName + "] " + ex.getMessage());
            // The message is rethrown with the original exception kept as its cause.
            throw new Exception(ex.getMessage(), ex);
        }
    }

    @Override
    protected void handleUpdateEntity(RootEntity existingEntity, RootEntity entity) throws Exception
    {

        final ExtensionPackage extension = (ExtensionPackage)entity;
        final ExtensionPackage existingExtension = (ExtensionPackage)getEntityCollection().get(extension.getName());
        if(existingExtension == null)
        {
            throw new Exception("Extension " + extension.getName() + " Does Not Exist");
        }

        // Add to storage and then to the in-memory collection
        try
        {
            // The existing ID is reused so the storage write replaces the same record.
            extension.setID(existingExtension.getID());
            // Storage is written before the collection is updated. If the write fails, the
            // in-memory entry is left unchanged.
            getModelProvider().toStorage(extension);
            getEntityCollection().put(extension.getName(), extension);
            ExtensionPackageManager._logger.debug("*** Extension updated successfully ***..");
        }
        catch(Exception ex)
        {
            // Only the message is carried over; the original exception is not attached.
            throw new Exception("Unable to update Extension: " + ex.getMessage());
        }
    }

    @Override
    protected void handleCreateEntity(RootEntity entity) throws Exception
    {

        final ExtensionPackage extension = (ExtensionPackage)entity;
        final ExtensionPackage existingExtension = (ExtensionPackage)getEntityCollection().get(extension.getName());
        if(existingExtension != null)
        {
            throw new Exception("ExtensionPackage [ " + extension.getName() + " ]: already exists");
        }

        // Add to storage and then to the in-memory collection
        try
        {

            // Storage is written first, so a failed write leaves nothing in the collection.
            getModelProvider().toStorage(extension);
            getEntityCollection().put(extension.getName(), extension);
            ExtensionPackageManager._logger.debug("*** Extension added successfully ***..");
        }
        catch(Exception ex)
        {
            throw new Exception("Unable to create Extension: " + ex.getMessage());
        }
    }

    /**
     * We need to override checkOutLicense for Extension Packages
     * so that Entity Type is used instead of ExtensionPackage Entity Type
     */
    @Override
    public boolean checkOutLicense(RootEntity entity) throws Exception
    {
        LicensingSubsystem licenseSubsystem = LicensingSubsystem.getSubsystemInstance();

        // Licenses are checked out only for non-system, non-editable-system packages, and only
        // while the server is running. Otherwise true is returned with nothing checked out.
        if (entity.isSystemObject() == false && entity.isEditableSystemObject() == false && BrilaBexServer.getInstance().isRunning()) {
            if(licenseSubsystem == null) {
                String	result = "Brilabex Platform failed to load License Subsystem!";
                throw new Exception(result);
            } else {
                ExtensionPackage extensionPackage = (ExtensionPackage) entity;
                // A package without license info needs no license and passes.
                if (extensionPackage.getLicenseInfo() != null) {
                    boolean isOneCheckedOut = false;
                    boolean isOneLicenseExists = false;

                    Iterator<ExtensionLicenseInfo> iterator = extensionPackage.getLicenseInfo().iterator();

                    while(iterator.hasNext())
                    {
                        ExtensionLicenseInfo licenseInfo = iterator.next();
                        String featureName = licenseInfo.getLicenseName();

                        // Entries with a null or empty license name are ignored and do not count
                        // toward the rule below.
                        if(StringUtilities.isNullOrEmpty(featureName)) {
                            continue;
                        }

                        isOneLicenseExists = true;

                        try {
                            // A false status throws at once. That exception is not a
                            // LicensingException, so it leaves the method and skips the remaining
                            // entries.
                            boolean status = licenseSubsystem.checkOutLicense(featureName, entity.getName());
                            if(!status) {
                                String result = "Allowable limit for licensed feature " + entity.getEntityType() + " is reached.";
                                throw new Exception(result);
                            }
                            isOneCheckedOut = true;
                        } catch (LicensingException ex) {
                            _logger.warn("Unable to find license " + licenseInfo.getLicenseName() + " for " + extensionPackage.getName());
                        }
                    }

                    // This fails only when at least one named license exists and none was checked
                    // out. For example, two named licenses where one is missing and one succeeds
                    // still pass.
                    if(isOneLicenseExists && (!isOneCheckedOut)) {
                        String result = "Unable to find any license for " + entity.getEntityType() + ".";
                        throw new Exception(result);
                    }
                }
            }
        }
        return true;
    }

    /**
     * We need to override checkInLicense for Extension Packages
     * so that Entity Type is used instead of ExtensionPackage Entity Type
     */
    @Override
    public boolean checkInLicense(RootEntity entity) throws Exception
    {
        if(LicensingSubsystem.getSubsystemInstance() != null)
        {
            ExtensionPackage extensionPackage = (ExtensionPackage)entity;

            if(extensionPackage.getLicenseInfo() != null)
            {
                Iterator<ExtensionLicenseInfo> iterator = extensionPackage.getLicenseInfo().iterator();

                while(iterator.hasNext())
                {
                    ExtensionLicenseInfo licenseInfo = iterator.next();
                    String featureName = licenseInfo.getLicenseName();

                    // Only null names are skipped here, while check-out also skips empty names. An
                    // empty name is therefore passed to checkInLicense.
                    if ( featureName != null)
                    {
                        LicensingSubsystem.getSubsystemInstance().checkInLicense(featureName, extensionPackage.getName());
                    }
                }
            }
        }
        return true;
    }

    /**
     * This method returns list of Extension Packages that depend on given dependencyPackage
     *
     * @param dependencyPackage - package to check dependency count
     *
     * @return list of dependent packages
     *
     */
    public List<String> getDependentExtensionPackages(String dependencyPackage){
        final List<String> dependentPackages = new ArrayList<>();

        for (RootEntity entity : getEntityCollection().values())
        {
            ExtensionPackage xp = (ExtensionPackage) entity;

            // dont count self
            if (xp.getName().equals(dependencyPackage)) {
                continue;
            }

            // The manifest's dependsOn string is parsed into name/version entries.
            ArrayList<EntityVersion> dependsOnList = EntityVersionUtilities.getDependsOn(xp.getManifest().getDependsOn());
            for (EntityVersion dependsOn : dependsOnList)
            {
                // There is no break, so a package listing the same dependency more than once
                // appears more than once in the result.
                if (dependsOn.getEntityName().equals(dependencyPackage)) {
                    dependentPackages.add(xp.getName());
                }
            }
        }

        return dependentPackages;
    }

    /**
     * This method returns list of Extension Packages that depend on given dependencyPackage
     * The package version of each dependent package will be returned
     *
     * @param dependencyPackage - package to check dependency count
     *
     * @return list of dependent package versions
     *
     */
    public List<String> getDependentExtensionEntityVersions(String dependencyPackage){
        final List<String> dependentPackages = new ArrayList<>();

        for (RootEntity entity : getEntityCollection().values())
        {
            ExtensionPackage xp = (ExtensionPackage) entity;

            // dont count self
            if (xp.getName().equals(dependencyPackage)) {
                continue;
            }

            ArrayList<EntityVersion> dependsOnList = EntityVersionUtilities.getDependsOn(xp.getManifest().getDependsOn());
            for (EntityVersion dependsOn : dependsOnList)
            {
                if (dependsOn.getEntityName().equals(dependencyPackage)) {

                    dependentPackages.add(xp.getPackageVersion().toString());
                    // The break adds each dependent package's version at most once.
                    break;

                }
            }
        }

        return dependentPackages;
    }
}
