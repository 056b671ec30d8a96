/*
 * Takes extension packages from an uploaded zip to installed entities, and removes them again.
 * extractExtensionPackages unpacks an upload, either one package or several inner zips, into a map
 * from each ExtensionPackage to its imported entity collection. installExtensionPackages then
 * builds a dependency map and validates every package against installed extensions, existing JARs
 * and existing entities; only when the report holds no FAILURE or ALERT row does it install the
 * packages, dependencies first, inside one transaction bracket. Results go into an InfoTable whose
 * rows each carry one phase key, "validate" or "install", holding a nested table of
 * ExtensionReport rows. The static queuedExtensionPackages set is shared by validation and
 * installation to hand packages to the upgrade queue, which
 * installExtensionPackagesFromUpgradeQueue processes as one upload.
 */
package com.brilabex.extensibility.utils;

import com.brilabex.common.interfaces.IConfigurableObject;
import com.brilabex.common.utils.ConfigurationTableUtilities;
import com.brilabex.common.utils.PathComponentEncoder;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationOptions.ImportOption;
import com.brilabex.common.utils.SerializationOptions.ModeOption;
import com.brilabex.common.utils.StreamUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.contentmanagement.ImportProcessor;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.ExtensibleRootEntity;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.extensibility.ExtensibilityException;
import com.brilabex.extensibility.ExtensionPackage;
import com.brilabex.extensibility.ExtensionPackageConstants;
import com.brilabex.extensibility.ExtensionPackageManagementPhase;
import com.brilabex.extensibility.ExtensionReport;
import com.brilabex.extensibility.JarFileFilter;
import com.brilabex.extensibility.collections.ExtensionsInUseCollection;
import com.brilabex.extensibility.manifest.AssociatedEntityCollection;
import com.brilabex.extensibility.manifest.ExtensionPackageManifest;
import com.brilabex.extensibility.resources.JarResourceCollection;
import com.brilabex.extensibility.resources.UIResourceCollection;
import com.brilabex.extensibility.resources.UIResourceRegistrationContent;
import com.brilabex.localization.LocalizationTable;
import com.brilabex.logging.LogUtilities;
import com.brilabex.navigation.Menu;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.persistence.provider.IExtensionPackageModelProvider;
import com.brilabex.persistence.provider.IModelProviderFactory;
import com.brilabex.platform.common.EntityVersion;
import com.brilabex.platform.common.VersionInfo;
import com.brilabex.platform.common.utils.EntityVersionUtilities;
import com.brilabex.projects.Project;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.resources.entities.EntityServices;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.io.SafeFile;
import com.brilabex.security.io.ValidationException;
import com.brilabex.system.BrilaBexServer;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.system.managers.ExtensionPackageManager;
import com.brilabex.system.managers.ProjectManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.system.subsystems.licensing.LicensingException;
import com.brilabex.system.subsystems.licensing.LicensingSubsystem;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.things.Thing;
import com.brilabex.things.connected.ExternalApplication;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.collections.ValueCollectionList;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.webservices.ExtensionPackageUploader;
import com.brilabex.webservices.Importer;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;

/**
 * Holds only static members and cannot be instantiated. Every synchronized method here locks the
 * class object, so a nested call from one synchronized method into another re-enters the same lock
 * rather than blocking. For example, two threads cannot run extractExtensionPackages and
 * installExtensionPackages at the same time.
 */
public final class ExtensionPackageUtilities {

    private ExtensionPackageUtilities() { }

    private static Logger logger = LogUtilities.getInstance().getApplicationLogger(ExtensionPackageUtilities.class);

    /**
     * One shared validator. recurseForInstallPhase calls verifyJar on each package's uploaded zip
     * before any licensing or install step.
     */
    private static SignedValidator signedValidator = new SignedValidator();

    /**
     * Relationship types that may appear as top-level elements of metadata.xml without a
     * deprecation warning. loadExtensionMetadata still loads other types and only logs a warning
     * for each of their entities. The list is filled once in the static block below and is only
     * read afterwards.
     */
    private static List<BrilabexRelationshipTypes> approvedMetadataBrilabexTypes;

    static {
        // Only membership matters, because the list is read with contains(); the order of these
        // adds has no effect.
        approvedMetadataBrilabexTypes = new ArrayList<>();
        approvedMetadataBrilabexTypes.add(BrilabexRelationshipTypes.ExtensionPackages);
        approvedMetadataBrilabexTypes.add(BrilabexRelationshipTypes.ThingPackages);
        approvedMetadataBrilabexTypes.add(BrilabexRelationshipTypes.ThingTemplates);
        approvedMetadataBrilabexTypes.add(BrilabexRelationshipTypes.ThingShapes);
        approvedMetadataBrilabexTypes.add(BrilabexRelationshipTypes.Resources);
        approvedMetadataBrilabexTypes.add(BrilabexRelationshipTypes.Widgets);
        approvedMetadataBrilabexTypes.add(BrilabexRelationshipTypes.Subsystems);
        approvedMetadataBrilabexTypes.add(BrilabexRelationshipTypes.Authenticators);
        approvedMetadataBrilabexTypes.add(BrilabexRelationshipTypes.DirectoryServices);
        approvedMetadataBrilabexTypes.add(BrilabexRelationshipTypes.ScriptFunctionLibraries);
    }

    /**
     * Name-version strings (EntityVersion.toString()) of packages copied into the upgrade queue.
     * When a missing dependency is found here, recurseForValidationPhase queues its dependents
     * instead of failing. checkExtensionInstallRequiresServerRestart reports an ALERT for any
     * package already listed here. An entry is added only after its zip copy succeeds, and entries
     * are removed only by clearQueuedExtensionPackages.
     */
    private static Set<String> queuedExtensionPackages = new HashSet<String>();

    /**
     * Empties the queued set. Afterwards, a package that was already copied to the upgrade queue
     * is no longer recognised as queued by validation or by the restart check.
     */
    static synchronized void clearQueuedExtensionPackages() {
        queuedExtensionPackages.clear();
    }

    /**
     * Parses the dependsOn text of the package manifest with the string overload below.
     */
    static synchronized ArrayList<EntityVersion> getDependsOn(ExtensionPackage xPackage) {
        return getDependsOn(xPackage.getManifest().getDependsOn());
    }

    /**
     * Splits on commas and decomposes every non-blank piece. Blank or whitespace-only pieces are
     * dropped; other pieces are passed on untrimmed. For example, a string made of piece P1, an
     * empty piece and piece P2 yields two EntityVersions in that order. An empty string yields an
     * empty list, because split returns a single empty piece. A null argument throws
     * NullPointerException at split. Each call builds a new list.
     */
    static synchronized ArrayList<EntityVersion> getDependsOn(String dependsOnString) {
        String[] dependsOnStringArray = dependsOnString.split(",");
        ArrayList<EntityVersion> dependsOnList = new ArrayList<EntityVersion>(dependsOnStringArray.length);
        for (String tempDependsOn : dependsOnStringArray) {
            if ( StringUtils.isNotBlank(tempDependsOn) ) {
                dependsOnList.add(EntityVersionUtilities.decomposeDependencyString(tempDependsOn));
            }
        }
        return dependsOnList;
    }

    /**
     * Finds the entry whose package name equals extPackageName, ignoring case. The scan follows
     * the map's iteration order and stops at the first match, returning null when nothing matches.
     * Null arguments are rejected up front with NullPointerException instead of failing partway
     * through the scan. Each call costs one pass over the extracted packages.
     */
    static synchronized Map.Entry<ExtensionPackage, ImportedEntityCollection> lookupExtractedExtensionPackageEntry(Map<ExtensionPackage, ImportedEntityCollection> extractedPackages, String extPackageName) {
        if ( extractedPackages == null ) {
            throw new NullPointerException("extractedPackages was null");
        }
        if ( extPackageName == null ) {
            throw new NullPointerException("extPackageName was null");
        }

        Map.Entry<ExtensionPackage, ImportedEntityCollection> extensionPackage = null;
        for ( Map.Entry<ExtensionPackage, ImportedEntityCollection> tempPackage : extractedPackages.entrySet() ) {
            String tempName = tempPackage.getKey().getName();
            if ( extPackageName.equalsIgnoreCase(tempName) ) {
                extensionPackage = tempPackage;
                break;
            }
        }
        return extensionPackage;
    }

    /**
     * Same case-insensitive, first-match lookup as lookupExtractedExtensionPackageEntry, but over
     * the dependency map built by createDependencyMap. Returns null when the name is not one of
     * the packages in this upload.
     */
    static synchronized Map.Entry<ExtensionPackage, List<EntityVersion>> lookupDependencyMapEntry(Map<ExtensionPackage, List<EntityVersion>> extractedPackagesAndListOfStrings, String extPackageName) {
        if ( extractedPackagesAndListOfStrings == null ) {
            throw new NullPointerException("extractedPackagesAndListOfStrings was null");
        }
        if ( extPackageName == null ) {
            throw new NullPointerException("extPackageName was null");
        }

        Map.Entry<ExtensionPackage, List<EntityVersion>> extensionPackage = null;
        for ( Map.Entry<ExtensionPackage, List<EntityVersion>> tempPackage : extractedPackagesAndListOfStrings.entrySet() ) {
            String tempName = tempPackage.getKey().getName();
            if ( extPackageName.equalsIgnoreCase(tempName) ) {
                extensionPackage = tempPackage;
                break;
            }
        }
        return extensionPackage;
    }

    /**
     * Installs one extracted package. Before that, it recursively installs each declared
     * dependency that is part of the same upload and not yet in allImportedExtensions.
     * allImportedExtensions grows in install order, dependencies before dependents, and serves as
     * the rollback list: on an ExtensibilityException every version in it is deleted in reverse
     * and the list is cleared. Each frame that sees the exception adds its own FAILURE row under
     * "install" and rethrows, so a failure two levels down yields one row per package on the path.
     * The result is a SUCCESS report, or the non-null report from installLeafExtensionPackage.
     */
    static synchronized ValueCollection recurseForInstallPhase(Map<ExtensionPackage, ImportedEntityCollection> extractedPackages, Map<String,
            JarConflict> strategy, Map.Entry<ExtensionPackage, ImportedEntityCollection> extractedPackage,
            Collection<EntityVersion> currentExtensions, InfoTable extensionReports,
            List<EntityVersion> allImportedExtensions, boolean jarIncluded) throws Exception {
        ExtensionPackage xPackage = extractedPackage.getKey();
        ImportedEntityCollection xEntityCollection = extractedPackage.getValue();
        ArrayList<EntityVersion> dependsOnList = getDependsOn(xPackage);

        // The signature check runs before the try block below, so this frame's rollback catch does
        // not handle its failure. When this frame was called recursively, the parent's catch still
        // receives the thrown ExtensibilityException and rolls back. The second argument is true
        // when the package has no manifest or no license info. Any exception from verifyJar is
        // recorded as a FAILURE row under "install" and rethrown as a VALIDATE
        // ExtensibilityException.
        try {
            //validate the signatures
            signedValidator.verifyJar(xPackage.getTempUploadedZipFile().getAbsolutePath(), xPackage.getManifest() == null || xPackage.getManifest().getLicenseInfoColl() == null );
        } catch ( Exception ex ) {
            InfoTable infoTable = InfoTableInstanceFactory.createInfoTableFromDataShape("ExtensionReportDataShape");
            String errorStr = xPackage.getTempUploadedZipFile().getAbsolutePath() + " signed extension file does not match digests";
            infoTable.addRow(new ExtensionReport(xPackage, null, ex, errorStr, ExtensionReport.ExtensionReportStatus.FAILURE).toValueCollection());
            ValueCollection vc = new ValueCollection();
            vc.put("install", new InfoTablePrimitive(infoTable));
            extensionReports.addRow(vc);
            throw new ExtensibilityException(ExtensionPackageManagementPhase.VALIDATE, errorStr);
        }

        //Check extension feature is available in the license file
        if (null != xPackage.getManifest().getLicenseInfoColl() ) {
            // Only packages with non-null license info check out a license. A false result is
            // recorded the same way as a bad signature: a FAILURE row under "install" and a
            // VALIDATE exception, again outside this frame's rollback catch. A license checked out
            // here is checked back in further down when the leaf install returns a report instead
            // of installing.
            if ( !LicensingSubsystem.getSubsystemInstance().checkOutLicense(xPackage)) {
                InfoTable infoTable = InfoTableInstanceFactory.createInfoTableFromDataShape("ExtensionReportDataShape");
                String errorStr = xPackage.getName() + " is licensed but cannot find feature in " + "license_capability_response.bin" + " file";
                infoTable.addRow(new ExtensionReport(xPackage, null, null, errorStr, ExtensionReport.ExtensionReportStatus.FAILURE).toValueCollection());
                ValueCollection vc = new ValueCollection();
                vc.put("install", new InfoTablePrimitive(infoTable));
                extensionReports.addRow(vc);
                throw new ExtensibilityException(ExtensionPackageManagementPhase.VALIDATE, errorStr);
            }
        }

        try {
            logger.debug("Starting to process {}...", xPackage.getNameVersion());

            // Dependencies finish their install before this package's own leaf install begins.
            // Dependencies not in the upload are skipped here, because validation already required
            // them to be installed. Versions already in allImportedExtensions are skipped, so a
            // dependency shared by several packages is installed once. This recursion cannot loop,
            // because recurseForBuildPhase rejected circular dependencies before any install
            // started.
            for (EntityVersion dependsOn : dependsOnList) {
                Map.Entry<ExtensionPackage, ImportedEntityCollection> extensionPackage = lookupExtractedExtensionPackageEntry(extractedPackages, dependsOn.getEntityName());
                if (null != extensionPackage && !allImportedExtensions.contains(extensionPackage.getKey().getPackageVersion())) {
                    recurseForInstallPhase(extractedPackages, strategy, extensionPackage, currentExtensions, extensionReports, allImportedExtensions, jarIncluded);
                }
            }

            // A null report means the package was installed. Any other report means it was
            // skipped, either already installed or queued for restart, and nothing was imported
            // for it.
            ExtensionReport installReport = installLeafExtensionPackage(strategy, xPackage, xEntityCollection, currentExtensions, extractedPackages);
            if (installReport == null) {
                // Only versions actually installed by this run are recorded. The rollback
                // therefore never deletes a package that was installed before the run or that was
                // skipped.
                allImportedExtensions.add(xPackage.getPackageVersion());
                logger.debug("Finished processing {}", xPackage.getNameVersion());
                return new ExtensionReport(xPackage, dependsOnList, null, "", ExtensionReport.ExtensionReportStatus.SUCCESS).toValueCollection();
            } else {
                // The package did not install, so the license checked out above is returned. The
                // boolean is true when this version was not among the extensions installed before
                // the run; currentExtensions is a snapshot taken in installExtensions.
                if (null != xPackage.getManifest().getLicenseInfoColl()) {
                    // check in the license of an extension that was already installed
                    if( currentExtensions.contains(xPackage.getPackageVersion()) ) {
                        LicensingSubsystem.getSubsystemInstance().checkInLicenseForExtension(xPackage, false);
                    } else {
                        // check in the license of a new extension installation
                        LicensingSubsystem.getSubsystemInstance().checkInLicenseForExtension(xPackage, true);
                    }
                }
                return installReport.toValueCollection();
            }
        } catch (ExtensibilityException ex) {
            // The list was built dependencies first, so reversing it puts dependents before their
            // dependencies, and deletion runs in that order. Clearing the list lets the outer
            // recursive frames, which catch the same rethrown exception, skip a second deletion.
            if(!allImportedExtensions.isEmpty()) {
                Collections.reverse(allImportedExtensions);
                deleteExtensionPackage(allImportedExtensions);
                allImportedExtensions.clear();
            }
            InfoTable infoTable = InfoTableInstanceFactory.createInfoTableFromDataShape("ExtensionReportDataShape");
            infoTable.addRow(new ExtensionReport(xPackage, dependsOnList, ex, ex.getMessage(), ExtensionReport.ExtensionReportStatus.FAILURE).toValueCollection());
            ValueCollection vc = new ValueCollection();
            vc.put("install", new InfoTablePrimitive(infoTable));
            extensionReports.addRow(vc);

            // The failure is only logged when the cause chain contains a LicensingException, or
            // when no package in the upload lists a JAR. Otherwise every extracted package, not
            // only the failing one, is copied to the upgrade queue and recorded in
            // queuedExtensionPackages. A failed copy becomes a RuntimeException with the original
            // exception attached as suppressed. That RuntimeException is not an
            // ExtensibilityException, so it passes through the outer frames' catch blocks without
            // adding rows or rolling back.
            boolean rootCauseIsLicensingException = ExceptionUtils.indexOfThrowable(ex, LicensingException.class) !=-1;
            if (jarIncluded && (!rootCauseIsLicensingException)) {
                try {
                    sendExtensionPackagesToUpgradeQueue(extractedPackages);
                } catch (Exception e) {
                    e.addSuppressed(ex);  //add the original exception
                    throw new RuntimeException("Extension upgrade failed. Unable to copy extension package to upgrade queue.", e);
                }
            } else {
                logger.error("Extension <{}> import failed. If this extension is an upgrade of an existing extension, you will need to restart the BrilaBex instance to restore the extension to its previous version."
                             , xPackage.getName());
            }
            // Rethrown so that each caller frame records its own package, and
            // installExtensionPackages marks the transaction as failed.
            throw ex;
        }
    }

    /**
     * Deletes each given extension package entity by name, under a super-user context set on this
     * thread. A failure for one package is logged and the loop moves on, so a partial rollback
     * still removes what it can. The thread's security context is cleared in finally, even if a
     * deletion throws.
     */
    private static void deleteExtensionPackage(List<EntityVersion> entityVersions) {
        try{
            // Set context to Super User
            ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());
            for(EntityVersion version: entityVersions) {
                try {
                    ExtensionPackageManager.getInstance().deleteEntity(version.getEntityName(), "Deleting Extension Package", false);
                } catch (Exception e) {
                    if (logger.isErrorEnabled()) {
                        logger.error("Unable to delete {}.  This is likely due to other errors: {}", version, e.getMessage());
                    }
                }
            }
        }
        finally {
            ThreadLocalContext.clearSecurityContext();
        }
    }

    /**
     * Copies every package in the upload to the upgrade queue. The first copy failure stops the
     * loop and propagates.
     */
    private static void sendExtensionPackagesToUpgradeQueue(Map<ExtensionPackage, ImportedEntityCollection> extractedPackages) throws IOException, ValidationException {
        for( ExtensionPackage xp : extractedPackages.keySet()) {
            sendExtensionPackageToUpgradeQueue(xp);
        }
    }

    /**
     * The queue file is named after the package name alone plus ".zip"; for example, package
     * Gauges goes to Gauges.zip. A later copy of another version with the same name therefore
     * replaces it, because FileUtils.copyFile overwrites an existing target. The name-version
     * string is added to queuedExtensionPackages only after the copy returns.
     */
    private static void sendExtensionPackageToUpgradeQueue(ExtensionPackage xp) throws IOException, ValidationException {
        File upgradeQueueFile = new SafeFile(ExtensionPackageConstants.getExtensionPackageUpgradeQueueLocation()).getChild(xp.getName() + ".zip");
        FileUtils.copyFile(xp.getTempUploadedZipFile(), upgradeQueueFile);
        queuedExtensionPackages.add(xp.getPackageVersion().toString());
    }

    /**
     * Public entry point for installing an upload. createDependencyMap may throw on a circular
     * dependency after adding its own "validate" row, and that exception leaves this method. The
     * validation row is appended next, unless validateDependencyMap itself throws. Installation
     * happens only when at least one package exists, validateOnly is false, and
     * isExtensionReportClean finds no FAILURE or ALERT. Install exceptions are logged and mark the
     * transaction as failed but are not rethrown, so callers learn the outcome from the report
     * rows. The InfoTable passed in is the one returned.
     */
    public static synchronized InfoTable installExtensionPackages(Map<ExtensionPackage, ImportedEntityCollection> extractedPackages, InfoTable extensionReports, boolean validateOnly) throws Exception {
        Map<ExtensionPackage, List<EntityVersion>> extensionDependencyMap = createDependencyMap(extractedPackages, extensionReports);

        extensionReports.addRow(validateDependencyMap(extensionDependencyMap, extractedPackages));

        if (extensionDependencyMap.size() > 0 && !validateOnly && isExtensionReportClean(extensionReports)) {
            // The JAR strategy is computed before the transaction begins. An Abort conflict makes
            // checkJarManifest throw here, which leaves this method without opening a transaction.
            Map<String, JarConflict> jarStrategyMap = createJarStrategyMap(extractedPackages.keySet());
            try {
                // beginTransactionRequired and endTransactionRequired bracket every leaf install
                // of this upload. failure() is called only when an exception reaches the catch,
                // and the bracket is ended in finally on both paths.
                TransactionFactory.beginTransactionRequired();
                installExtensions(extractedPackages, jarStrategyMap, extensionReports);
            } catch (Exception e) {
                logger.error("Failed to install extension packages.", e);
                TransactionFactory.failure();
            } finally {
                TransactionFactory.endTransactionRequired();
            }
        }

        return extensionReports;
    }

    /**
     * Builds the JAR strategy that deploy consults. Packages that need an application runtime get
     * Skip for every listed JAR, with no comparison. Other packages get the checkJarManifest
     * result against system JARs, JARs deployed by installed extensions, and the other packages in
     * this upload. The per-package maps are folded together with mergeStrategies, which keeps the
     * more severe value when two packages list the same JAR name.
     */
    private static Map<String, JarConflict> createJarStrategyMap(Collection<ExtensionPackage> extractedPackages) throws ExtensibilityException {
        Map<String, JarConflict> strategy = new HashMap<String, JarConflict>();
        for (ExtensionPackage xPackage : extractedPackages) {
            ExtensionPackageManifest manifest = xPackage.getManifest();
            if (xPackage.isApplicationRuntimeRequired()) {
                Map<String, JarConflict> externalExtensionConflicts = new HashMap<String, JarConflict>();
                for (String externalJarName : manifest.getJarResourceManifest()) {
                    externalExtensionConflicts.put(externalJarName, JarConflict.Skip);
                }
                strategy = ExtensionPackageUtilities.mergeStrategies(strategy, externalExtensionConflicts);
            } else {
                ExtensionPackageManifest existingManifest = ExtensionPackageUtilities.getExistingManifest(xPackage);
                Set<ExtensionPackageManifest> extractedManifests = getExtractedManifests(extractedPackages);
                Map<String, JarConflict> extension = ExtensionPackageUtilities.checkJarManifest(manifest,
                        existingManifest, extractedManifests);
                strategy = ExtensionPackageUtilities.mergeStrategies(strategy, extension);
            }
        }
        return strategy;
    }

    /**
     * Maps each extracted package to the parsed list of its declared dependencies. The null
     * placeholder put before recursing marks the package as in progress, and recurseForBuildPhase
     * reports a cycle when it meets such a null. If the outer loop reaches a package already
     * filled in by an earlier recursion, it resets that package to null and recomputes it. This
     * does not trigger a false cycle, because the package's finished dependencies still hold
     * non-null lists.
     */
    static Map<ExtensionPackage, List<EntityVersion>> createDependencyMap(
            Map<ExtensionPackage, ImportedEntityCollection> extractedPackages, InfoTable extensionReports)
            throws ExtensibilityException {
        Map<ExtensionPackage, List<EntityVersion>> dependencyMap = new HashMap<ExtensionPackage, List<EntityVersion>>();
        for ( Map.Entry<ExtensionPackage, ImportedEntityCollection> extractedPackage : extractedPackages.entrySet() ) {
            ExtensionPackage extensionPackage = extractedPackage.getKey();
            dependencyMap.put(extensionPackage, null);

            List<EntityVersion> dependencies = recurseForBuildPhase(extensionPackage, extractedPackages, dependencyMap, extensionReports);
            dependencyMap.put(extensionPackage, dependencies);
        }

        logDependencyMap(dependencyMap);
        return dependencyMap;
    }

    /**
     * Depth-first walk over the dependencies that are inside the upload. An unvisited dependency
     * is marked null, walked, then stored; a dependency that is still null is on the current path.
     * Example: A depends on B and B depends on A. createDependencyMap marks A, the walk marks B,
     * and B's dependency A is still null, so the message reads B depends on A, which eventually
     * depends on B. The report is added under "validate" before the throw. The return value is
     * this package's own parsed dependsOn list.
     */
    private static List<EntityVersion> recurseForBuildPhase(ExtensionPackage extensionPackage, Map<ExtensionPackage, ImportedEntityCollection> extractedPackages,
            Map<ExtensionPackage, List<EntityVersion>> dependencyMap, InfoTable extensionReports) throws ExtensibilityException {
        List<EntityVersion> entityVersionList = getDependsOn(extensionPackage);
        for ( EntityVersion entityVersion : entityVersionList ) {
            Map.Entry<ExtensionPackage, ImportedEntityCollection> dependencysPackage = lookupExtractedExtensionPackageEntry(extractedPackages, entityVersion.getEntityName());
            List<EntityVersion> currentPackageDependencies = new ArrayList<>();
            if (null != dependencysPackage) {
                if (!dependencyMap.containsKey(dependencysPackage.getKey())) {
                    dependencyMap.put(dependencysPackage.getKey(), null);
                    currentPackageDependencies = recurseForBuildPhase(dependencysPackage.getKey(), extractedPackages, dependencyMap, extensionReports);
                    dependencyMap.put(dependencysPackage.getKey(), currentPackageDependencies);
                } else if (dependencyMap.get(dependencysPackage.getKey()) == null){
                    ExtensibilityException ex =
                        new ExtensibilityException(ExtensionPackageManagementPhase.VALIDATE, "Extension Circular dependency loop found (" + extensionPackage.getNameVersion()
                                                   + " depends on " + entityVersion.toString() + " which eventually depends on "
                                                   + extensionPackage.getNameVersion() + ")");
                    InfoTable infoTable = new ExtensionReport(extensionPackage, entityVersionList, ex, ex.getMessage(), ExtensionReport.ExtensionReportStatus.FAILURE).
                            toValueCollection().toInfoTable();
                    ValueCollection vc = new ValueCollection();
                    vc.put("validate", new InfoTablePrimitive(infoTable));
                    extensionReports.addRow(vc);
                    throw ex;
                }
                else {
                    entityVersion.setDependencies(dependencyMap.get(dependencysPackage.getKey()));
                }
                entityVersion.setDependencies(currentPackageDependencies);
            } else {
                currentPackageDependencies.add(entityVersion);
            }
        }
        return entityVersionList;
    }
    
    /**
     * Logs one info message: a header, then for each package its name and version with its
     * dependencies indented beneath, then a closing line. Every map value must be non-null here;
     * createDependencyMap fills them all before calling this.
     */
    private static void logDependencyMap(Map<ExtensionPackage, List<EntityVersion>> dependencyMap) {
        String newLine = System.getProperty("line.separator");
        StringBuilder summary = new StringBuilder(newLine + "** Extension Dependency Summary **" + newLine);
        for ( Map.Entry<ExtensionPackage, List<EntityVersion>> entry : dependencyMap.entrySet() ) {
            summary.append("    ").append(entry.getKey().getName()).append(":").append(entry.getKey().getPackageVersion().getVersion()).append(newLine);
            if (entry.getValue().size() > 0) {
                for ( EntityVersion dependency : entry.getValue() ) {
                    summary.append("        ").append(dependency.toString()).append(newLine);
                }
            }
        }
        summary.append("**********************************");
        logger.info(summary.toString());
    }

    /**
     * Validates every package in the map and returns one ValueCollection keyed "validate" that
     * holds one report table. Each non-null report returned for a package becomes a row and
     * suppresses that package's SUCCESS row, so even a WARNING for duplicate entities replaces
     * SUCCESS. An ExtensibilityException becomes a FAILURE row whatever status the exception
     * carries, including the ALERT thrown for packages queued for restart. Other exceptions
     * propagate, and no rows are produced for the remaining packages.
     */
    static ValueCollection validateDependencyMap(Map<ExtensionPackage, List<EntityVersion>> extensionDependencyMap, Map<ExtensionPackage, ImportedEntityCollection> extractedPackages)
            throws Exception {
        InfoTable validationReportInfoTable = InfoTableInstanceFactory.createInfoTableFromDataShape("ExtensionReportDataShape");

        for ( Map.Entry<ExtensionPackage, List<EntityVersion>> entry : extensionDependencyMap.entrySet() ) {
            try {
                List<ExtensionReport> validationResults = recurseForValidationPhase(entry, extensionDependencyMap, extractedPackages);

                boolean valid = true;
                if (validationResults != null) {
                    for (ExtensionReport validationResult : validationResults) {
                        if (validationResult != null) {
                            validationReportInfoTable.addRow(validationResult.toValueCollection());
                            valid = false;
                        }
                    }
                }
                if (valid) {
                    validationReportInfoTable.addRow(new ExtensionReport(entry.getKey(), entry.getValue(), null, "", ExtensionReport.ExtensionReportStatus.SUCCESS).toValueCollection());
                }
            } catch ( ExtensibilityException ex ) {
                LogUtilities.logExceptionDetails(ExtensionPackageUtilities.class, ex, true);
                validationReportInfoTable.addRow(new ExtensionReport(entry.getKey(), entry.getValue(), ex, ex.getMessage(), ExtensionReport.ExtensionReportStatus.FAILURE).toValueCollection());
            }
        }

        ValueCollection vc = new ValueCollection();
        vc.put("validate", new InfoTablePrimitive(validationReportInfoTable));
        return vc;
    }

    /**
     * Validates one package after recursively validating its dependencies that are in this upload.
     * The reports from the recursive calls are discarded and only their exceptions propagate, so a
     * dependency's failure is reported against the top-level package. A dependency outside the
     * upload must be installed at the required version or higher. If it is missing but its
     * name-version is in queuedExtensionPackages, this package is marked for queuing and the loop
     * continues. After the loop, a marked package is copied to the queue and an ALERT is thrown
     * before validateExtensionPackage runs.
     */
    private static List<ExtensionReport> recurseForValidationPhase(Map.Entry<ExtensionPackage, List<EntityVersion>> extensionEntry, Map<ExtensionPackage,List<EntityVersion>> extensionDependencyMap,
            Map<ExtensionPackage,ImportedEntityCollection> extractedPackages) throws ExtensibilityException {
        List<EntityVersion> entityVersions = extensionEntry.getValue();
        ExtensionPackage extensionPackage = extensionEntry.getKey();
        StringBuilder queuedParentExtensions = new StringBuilder();
        boolean queueForInstallInServerRestart= false;

        for ( EntityVersion entityVersion : entityVersions ) {
            Map.Entry<ExtensionPackage, List<EntityVersion>> dependencysMapEntry = lookupDependencyMapEntry(extensionDependencyMap, entityVersion.getEntityName());
            if (null != dependencysMapEntry) {
                recurseForValidationPhase(dependencysMapEntry, extensionDependencyMap, extractedPackages);
            } else {
                try {
                    validateDependencyIsInstalled(entityVersion, extensionPackage);
                } catch (ExtensibilityException ex) {
                    // can't find an installed dependency, if it is in the queue for installation on server restart, put the current
                    // extension in the queue as well.  If it's not in the queue of extension to install on server restart, then
                    // it's a real error, so rethrow the original exception
                    if (queuedExtensionPackages.contains(entityVersion.toString())) {
                        queueForInstallInServerRestart = true;
                        // Each queued dependency is appended in brackets, so two queued
                        // dependencies give two bracketed name-version strings back to back in the
                        // exception message.
                        queuedParentExtensions.append("[" + entityVersion.toString() + "]");
                    } else {
                        throw ex;
                    }
                }
            }
        }

        if (queueForInstallInServerRestart) {
            try {
                sendExtensionPackageToUpgradeQueue(extensionPackage);
            }
            catch (Exception e) {
                StringBuffer message = new StringBuffer("Attempt to copy Extension Package ");
                message.append(extensionPackage.getName());
                message.append(" to the upgrade queue failed: ");
                throw new RuntimeException(message.toString(), e);
            }

            ExtensibilityException ex =
                    new ExtensibilityException(ExtensionPackageManagementPhase.VALIDATE,
                                               "Extension " + extensionPackage.getName() + " is queued for installation on the next " +
                                               "server restart because it depends on extension package(s) " + queuedParentExtensions.toString() +
                                               " also queued for installation on server restart.", ExtensionReport.ExtensionReportStatus.ALERT);
            throw ex;
        }

        return validateExtensionPackage(extensionPackage, extensionDependencyMap, extractedPackages);
    }

    /**
     * Installs every extracted package in one pass. currentExtensions is read once, before
     * anything is installed, so installLeafExtensionPackage can tell packages installed earlier
     * from packages installed during this run. Top-level results go into a local table that
     * becomes the final "install" row. An exception leaves before that row is added, so the report
     * of a failed run holds only the FAILURE rows written by recurseForInstallPhase. After all
     * installs, UI resources are registered again from every package the manager holds.
     */
    private static void installExtensions(Map<ExtensionPackage, ImportedEntityCollection> extractedPackages, Map<String, JarConflict> strategy, InfoTable extensionReports) throws Exception {
        InfoTable infoTable = InfoTableInstanceFactory.createInfoTableFromDataShape("ExtensionReportDataShape");
        Collection<EntityVersion> currentExtensions = EntityVersionUtilities.getInstalledExtensionEntityVersions();
        List<EntityVersion> allImportedExtensions = new ArrayList<>();
        boolean jarIncluded = isJarIncluded(extractedPackages);

        for ( Map.Entry<ExtensionPackage, ImportedEntityCollection> entry : extractedPackages.entrySet() ) {
            // Packages already installed as a dependency of an earlier entry are skipped. The
            // map's iteration order decides which entry reaches them first.
            if (!allImportedExtensions.contains(entry.getKey().getPackageVersion())) {
                infoTable.addRow(recurseForInstallPhase(extractedPackages, strategy, entry, currentExtensions, extensionReports, allImportedExtensions, jarIncluded));
            }
        }

        registerAllUIResources(ExtensionPackageManager.getInstance().getEntityCollection());

        ValueCollection vc = new ValueCollection();
        vc.put("install", new InfoTablePrimitive(infoTable));
        extensionReports.addRow(vc);
    }

    /**
     * True when at least one package in the upload lists a JAR. In that case
     * recurseForInstallPhase queues the whole upload for restart on a non-licensing failure.
     */
    private static boolean isJarIncluded(Map<ExtensionPackage, ImportedEntityCollection> extractedPackages) {
        return extractedPackages.keySet().stream().anyMatch(e -> e.getManifest().getJarResourceManifest().size() > 0);
    }

    /**
     * Passes when this version or a higher version of the named extension is installed. Otherwise
     * it throws a VALIDATE exception that names both the missing dependency and the depending
     * package.
     */
    private static void validateDependencyIsInstalled(EntityVersion entityVersion, ExtensionPackage extensionPackage) throws ExtensibilityException {
        if ( !EntityVersionUtilities.isExtensionInfoVersionOrHigherInstalled(entityVersion) ) {
            throw new ExtensibilityException(ExtensionPackageManagementPhase.VALIDATE, "Could not find extension (" + entityVersion.toString() + ") depended upon by "
                                             + extensionPackage.getNameVersion());
        } else {
            logger.debug("Extension {} found dependency {} was installed", extensionPackage.getNameVersion(), entityVersion.toString());
        }
    }

    /**
     * Installs one package without looking at its dependencies. There are three outcomes, chosen
     * by whether this exact version is installed. If it is not installed, it is installed and null
     * is returned. If it is installed but absent from currentExtensions, it was installed during
     * this run, and a WARNING report is returned. If it was installed before the run, a different
     * WARNING is returned. The install steps run in this order: restart check, removal of dropped
     * entities, configuration and menu merges, directory replacement, JAR deploy, metadata import,
     * storage upload and UI registration.
     */
    private static synchronized ExtensionReport installLeafExtensionPackage(Map<String, JarConflict> strategy, ExtensionPackage xPackage,
            ImportedEntityCollection xPackageEntityCollection, Collection<EntityVersion> currentExtensions, Map<ExtensionPackage, ImportedEntityCollection> extractedPackages)
            throws ExtensibilityException, ValidationException, IOException {

        String extensionPackageName = xPackage.getName();
        String extensionPackageNameVersion = xPackage.getNameVersion();
        EntityVersion extensionPackageVersion = xPackage.getPackageVersion();

        if ( !EntityVersionUtilities.isExtensionInfoInstalled(extensionPackageVersion) ) {
            // let's see if this extension requires a server restart to cleanly install
            try {
                // Needing a restart is not treated as a failure here. The caught exception is
                // turned into a returned report that keeps the exception's status, so
                // recurseForInstallPhase returns that report and no rollback runs.
                checkExtensionInstallRequiresServerRestart(xPackage, extractedPackages);
            }
            catch (ExtensibilityException ex) {
                return new ExtensionReport(xPackage, new ArrayList<EntityVersion>(), null, ex.getMessage(), ex.getStatus());
            }

            logger.debug("BEGIN - installing {}...", extensionPackageNameVersion);

            // Entities that the new version drops are deleted here, because isValidation is false;
            // validation already checked that they are not in use. The configuration and menu
            // merges then combine the installed version's data with the matching incoming entities
            // before the import.
            checkExistingManifest(xPackage, false, extractedPackages);
            mergeConfigurations(xPackage, xPackageEntityCollection);
            mergeMenus(xPackage, xPackageEntityCollection);

            // The install directory is the extension root plus the package name, encoded as a path
            // component. Its old contents are removed before the extracted upload is copied in, so
            // files the new version no longer ships do not remain. deleteDirectory does nothing
            // when the directory is absent, which covers a first install.
            File installTo = new SafeFile(ExtensionPackageConstants.getExtensionPackageRootLocation()).getChild(PathComponentEncoder.encode(extensionPackageName, "UTF8"));
            logger.info("Removing existing ExtensionPackage install contents: {}", installTo);
            deleteExtensionPackageFiles(installTo);

            copyDirectory(xPackage.getTempUploadFileLocation(), installTo);

            // Deploys the package's files according to the JAR strategy. This call sits outside
            // the try block below, so a failure here propagates directly to
            // recurseForInstallPhase.
            deployPackage(xPackage, strategy);

            // alreadyInstalled is taken after the earlier steps but before the import. It is true
            // when an entity with this name already existed, meaning an upgrade, and it decides
            // the failure handling below.
            boolean alreadyInstalled = false;
            try {
                ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());
                ExtensionPackageManager manager = ExtensionPackageManager.getInstance();

                try {
                    if (manager.getEntityDirect(extensionPackageName) != null) {
                        alreadyInstalled = true;
                    }

                    // For packages that need an application runtime, a matching Thing is added to
                    // the incoming Things collection, so importMetadata creates it together with
                    // the other entities.
                    if (xPackage.isApplicationRuntimeRequired()) {
                        checkAddExternalApplicationEntity(xPackage, xPackageEntityCollection);
                    }
                    importMetadata(xPackageEntityCollection);

                    try {
                        IModelProviderFactory modelProviderFactory = PlatformSubsystem.getModelProvider();
                        IExtensionPackageModelProvider modelProvider = modelProviderFactory.getExtensionPackageModelProvider();
                        File zipFile = xPackage.getTempUploadedZipFile();
                        // The uploaded zip is handed to the model provider's storage under the
                        // package name. Any failure is wrapped as INSTALL so that the catch below
                        // runs its cleanup.
                        modelProvider.sendExtensionZipToStorage(extensionPackageName, zipFile);
                    } catch (Exception e) {
                        throw new ExtensibilityException(ExtensionPackageManagementPhase.INSTALL,
                                "Failed sending Extension [" + extensionPackageName + "] to storage: " + e.getMessage(), e);
                    }

                    //Only register the UI resources that come with this new extension
                    RootEntityCollection allPackages = new RootEntityCollection(BrilabexRelationshipTypes.ExtensionPackages);
                    // registerAllUIResources gets a one-package collection here. installExtensions
                    // registers from every package once all installs finish.
                    allPackages.put(xPackage.getName(), xPackage);
                    registerAllUIResources(allPackages);

                } catch (ExtensibilityException x) {
                    // On an upgrade, the failure is rethrown wrapped and nothing is removed. On a
                    // new install, the stored zip and the install directory are removed, the
                    // package entity is deleted, and the original exception is rethrown. Failures
                    // during this cleanup are only logged.
                    if (alreadyInstalled) {
                        throw new ExtensibilityException(ExtensionPackageManagementPhase.INSTALL, x.getMessage(), x);
                    } else {
                        try {
                            IModelProviderFactory modelProviderFactory = PlatformSubsystem.getModelProvider();
                            IExtensionPackageModelProvider modelProvider = modelProviderFactory.getExtensionPackageModelProvider();
                            modelProvider.deleteExtensionZipFromStorage(extensionPackageName);
                            deleteExtensionPackageFiles(installTo);
                        } catch (Exception e) {
                            logger.error(
                                    "Unable to delete {} zip file from storage. This is likely due to other errors: {}",
                                    extensionPackageNameVersion, e.getMessage());
                        }
                        deleteExtensionPackage(Arrays.asList(xPackage.getPackageVersion()));
                        logger.error("Failed to install extension {} because {}", extensionPackageNameVersion,
                                     x.getMessage());
                        throw x;
                    }
                }
            } finally {
                // Clears the super-user context set above, on every path out of the block.
                ThreadLocalContext.clearSecurityContext();
            }


            if (logger.isDebugEnabled()) {
                logger.debug("COMPLETE - installing {}", extensionPackageNameVersion);
            }
            //at this point the extension contents were imported into the system successfully
            return null;
        } else if(!currentExtensions.contains(extensionPackageVersion)){
            String warningMessage = String.format("Installation of Extension %s skipped because it is already installed and is part of the set of extensions currently being installed.", extensionPackageNameVersion);
            if(logger.isWarnEnabled()) {
                logger.warn(warningMessage);
            }
            return new ExtensionReport(xPackage, new ArrayList<EntityVersion>(), null, warningMessage, ExtensionReport.ExtensionReportStatus.WARNING);
        } else {
            StringBuilder buffer = new StringBuilder();
            buffer.append("Extension ").append(extensionPackageNameVersion).append(" skipped because it is already installed.");
            String message = buffer.toString();

            if(logger.isWarnEnabled()) {
                logger.warn(message);
            }

            return new ExtensionReport(xPackage, new ArrayList<EntityVersion>(), null, message, ExtensionReport.ExtensionReportStatus.WARNING);
        }
    }

    /**
     * Creates the application Thing only when no Thing with the package name exists, and marks it
     * as an extension object. checkRemoveExternalApplicationEntity relies on that mark to delete
     * only Things created this way.
     */
    private static void checkAddExternalApplicationEntity(ExtensionPackage extensionPackage, ImportedEntityCollection metadataCollections) {
        RootEntity externalApplicationThing = EntityUtilities.findEntityDirect(extensionPackage.getName()
                , BrilabexRelationshipTypes.Thing);
        if (externalApplicationThing == null) {
            externalApplicationThing = ExternalApplication.createExternalApplicationThing(extensionPackage.getName());
            externalApplicationThing.setExtensionObject(true);
            metadataCollections.get(BrilabexRelationshipTypes.Things).put(extensionPackage.getName(), externalApplicationThing);
        }
    }

    /**
     * Deletes the package-named Thing only when it is marked as an extension object, so a Thing
     * that existed before the install is kept.
     */
    private static void checkRemoveExternalApplicationEntity(ExtensionPackage extensionPackage) throws Exception {
        RootEntity externalApplicationThing = EntityUtilities.findEntityDirect(extensionPackage.getName()
                , BrilabexRelationshipTypes.Thing);
        if(externalApplicationThing != null && externalApplicationThing.isExtensionObject()) {
            new EntityServices().DeleteThing(extensionPackage.getName());
        }
    }

    /**
     * Turns loaded metadata into the ExtensionPackage entity. It requires exactly one
     * ExtensionPackages element, records the temp zip and directory, and builds a fresh manifest.
     * Every entity in every collection is checked against the system-object rules. Each entity
     * outside the ExtensionPackages collection that does not already exist as an editable system
     * object is then recorded in the manifest's associated entities and flagged as an extension
     * object. checkForDuplicateEntities later consults the installed manifest built here.
     */
    private static synchronized ExtensionPackage initializeExtensionPackage(ImportedEntityCollection metadataCollections, File uploadZip, File uploadLocation) throws ExtensibilityException {
        RootEntityCollection xpCollection = metadataCollections.get(BrilabexRelationshipTypes.ExtensionPackages);

        if ( xpCollection != null && !xpCollection.isEmpty() ) {
            if ( xpCollection.size() > 1 ) {
                // Names are joined with ", ", so two elements A and B appear as "A, B" in the
                // message.
                StringBuffer xpNames = new StringBuffer();
                String comma = "";
                for ( Map.Entry<String, RootEntity> entry : xpCollection.entrySet() ) {
                    xpNames.append(comma).append(entry.getKey());
                    comma = ", ";
                }
                throw new ExtensibilityException(ExtensionPackageManagementPhase.INSTALL, "More than one ExtensionPackage element found in extension : " + xpNames);
            }

            ExtensionPackage xPackage = (ExtensionPackage) xpCollection.getOrderedList().get(0);
            xPackage.setTempUploadedZipFile(uploadZip);
            xPackage.setTempUploadFileLocation(uploadLocation);

            //create a clean new manifest for the extension package being imported
            xPackage.initializeNewManifest();

            AssociatedEntityCollection associatedEntities = new AssociatedEntityCollection();

            for ( RootEntityCollection collection : metadataCollections.values() ) {
                BrilabexRelationshipTypes collectionType = collection.getCollectionType();

                // Go through everything first and make sure no system objects are being added/updated
                for ( RootEntity entity : collection.values() ) {
                    // Rejects, for each entity: anything flagged as a system object; a new entity
                    // flagged as an editable system object, except in the LocalizationTables and
                    // ModelTags collections; and turning an existing non-editable entity into an
                    // editable system object. For example, a new localization table flagged
                    // editable passes, while a new Thing flagged editable fails. Within each
                    // collection, all entities are checked before any of them is flagged.
                    RootEntity existingEntity = EntityUtilities.findEntity(entity.getName(), entity.getEntityType());
                    if ( entity.isSystemObject() || (existingEntity == null && entity.isEditableSystemObject() && collectionType != BrilabexRelationshipTypes.LocalizationTables && collectionType != BrilabexRelationshipTypes.ModelTags)) {
                        throw new ExtensibilityException(ExtensionPackageManagementPhase.INSTALL, "Cannot create a system object [" + entity.getName() + "] via extension import");
                    } else if(existingEntity != null && !existingEntity.isEditableSystemObject() && entity.isEditableSystemObject()) {
                        throw new ExtensibilityException(ExtensionPackageManagementPhase.INSTALL, "Cannot change [" + entity.getName() + "] to system object via extension import");
                    }
                }

                if ( collectionType != BrilabexRelationshipTypes.ExtensionPackages ) {
                    for ( RootEntity entity : collection.values() ) {
                        BrilabexRelationshipTypes entityType = entity.getEntityType();

                        RootEntity existingEntity = EntityUtilities.findEntity(entity.getName(), entity.getEntityType());
                        if( existingEntity != null ) {
                            // An existing system object cannot be overridden at all. An existing
                            // editable system object is skipped: it is neither flagged nor
                            // recorded in the manifest.
                            if( existingEntity.isSystemObject() ) {
                                throw new ExtensibilityException(ExtensionPackageManagementPhase.INSTALL, "ExtensionPackage Cannot Override System Objects");
                            } else if( existingEntity.isEditableSystemObject() ) {
                                continue; // if the entity is a system object we do not want to mark it as an extension object
                            }
                        }

                        //collect associated entity resources (if any)
                        if (entity instanceof ExtensibleRootEntity) {
                            ExtensibleRootEntity ere = (ExtensibleRootEntity)entity;
                            JarResourceCollection entityJarFiles = ere.getJarResources();
                            UIResourceCollection entityUIFiles = ere.getUIResources();
                            String relativeInstallLocation = xPackage.getRelativeInstallLocation();
                            associatedEntities.addExtensionEntity(entity.getName(), entityType, relativeInstallLocation, entityJarFiles, entityUIFiles , xPackage.getManifest().getLicenseInfoColl());
                        }
                        else {
                            associatedEntities.addExtensionEntity(entity.getName(), entity.getEntityType(), xPackage.getManifest().getLicenseInfoColl());
                        }
                        entity.setExtensionObject(true);
                    }
                }
            }
            // add all associated entities (all entity resources)
            ExtensionPackageManifest manifest = xPackage.getManifest();
            manifest.setAssociatedEntities(associatedEntities);

            // The manifest is dumped as JSON indented by 4, only at debug level. A serialization
            // failure is logged, not thrown, so this logging cannot stop the install.
            if (logger.isDebugEnabled()) {
                logger.debug("Dumping ExtensionPackage Manifest [package: {}]", xPackage.getName());
                if (xPackage.getManifest() != null) {
                    try {
                        logger.debug(xPackage.getManifest().toJSON().toString(4));
                    }catch (Exception e) {
						logger.debug("And exception occurred while logging the extension package manifest for :{}", xPackage.getName());
					}
                }
            }

            return xPackage;
        }
        else {
            throw new ExtensibilityException(ExtensionPackageManagementPhase.INSTALL, "No ExtensionPackage element defined in extension");
        }
    }

    /**
     * Scans a report table shaped like the ones built here: each row's values are InfoTables, and
     * each of their rows has an "extensionReportStatus". Returns false at the first FAILURE or
     * ALERT. SUCCESS and WARNING rows count as clean, and an empty table is clean. A value that is
     * not an InfoTable throws ClassCastException at the cast. Example: a "validate" row with
     * SUCCESS and WARNING entries is clean, but adding an "install" row with an ALERT entry makes
     * the table not clean.
     */
    public static boolean isExtensionReportClean(InfoTable reports) {
        ValueCollectionList rows = reports.getRows();
        for(ValueCollection phaseRow : rows) {
            for (IPrimitiveType<?, ?> primitiveType : phaseRow.values()) {
                InfoTable infoTable = (InfoTable) primitiveType.getValue();
                for(ValueCollection extensionReportRow : infoTable.getRows()) {
                    Integer status = (Integer) extensionReportRow.getValue("extensionReportStatus");
                    if(status == ExtensionReport.ExtensionReportStatus.FAILURE.getStatusCode() || status == ExtensionReport.ExtensionReportStatus.ALERT.getStatusCode()) {
                       return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Copies the extracted upload into the install directory and creates the directory if needed.
     * Any failure, including a runtime exception, becomes an INSTALL ExtensibilityException.
     */
    private static synchronized void copyDirectory(File src, File dest) throws ExtensibilityException {
        try {
            FileUtils.copyDirectory(src, dest);
        } catch ( Exception e ) {
            throw new ExtensibilityException(ExtensionPackageManagementPhase.INSTALL, "Error while copying Extension package files.", e);
        }
    }

    /**
     * Removes a directory tree; a missing directory is not an error. Only an IOException is
     * wrapped.
     */
    private static synchronized void deleteExtensionPackageFiles(File zipLocation) throws ExtensibilityException {
        try {
            FileUtils.deleteDirectory(zipLocation);
        } catch ( IOException ioe ) {
            throw new ExtensibilityException(ExtensionPackageManagementPhase.INSTALL, "Error while removing existing extension package prior to installing new extension.", ioe);
        }
    }

    /**
     * Runs the package's own deploy with the JAR strategy. IOException and ValidationException
     * become DEPLOY ExtensibilityExceptions, while runtime exceptions pass through unchanged.
     */
    private static void deployPackage(ExtensionPackage xPackage, Map<String, JarConflict> strategy) throws ExtensibilityException {
        try {
            xPackage.deploy(strategy);
        } catch ( IOException | ValidationException e ) {
            throw new ExtensibilityException(ExtensionPackageManagementPhase.DEPLOY, e.getMessage(), e);
        }
    }

    /**
     * Removes an installed package. Two refusals come first, each logging details and throwing
     * UNINSTALL: projects outside the package depend on its projects, or a project in the package
     * holds entities not from the package. Then each package project is emptied. Under a
     * super-user context, the JARs are undeployed (keeping those another package lists), the
     * stored zip and metadata are deleted, the files are removed, the application Thing is removed
     * if install created it, UI resources are re-registered and licenses are reset. Any exception
     * is logged and rethrown.
     */
    public static synchronized void uninstallExtensionPackage(ExtensionPackage xPackage) throws Exception {
        String extensionPackageName = xPackage.getName();
        try {
            logger.info("BEGIN - un-installing Extension Package: {}", extensionPackageName);

            // Before we un-install the package we need to make sure no external projects
            // are using projects from the package being deleted.
            List<RootEntity> projects = new ArrayList<>();
            EntityReferenceCollection extensionEntityRefs = new EntityReferenceCollection();

            // Collects the package's projects and a reference set of all its entities. The set is
            // used below to spot project members that come from elsewhere.
            for (RootEntity entity : xPackage.getExtensionEntities()) {
                if (BrilabexRelationshipTypes.Project.equals(entity.getEntityType())) {
                    projects.add(entity);
                }
                extensionEntityRefs.addMember(entity);
            }

            // A true result means external projects depend on these projects, and the uninstall
            // stops before anything is changed.
            if (ProjectManager.getInstance().validateExternalProjectDependencies(projects)) {
                logger.error(
                        "Projects outside of this extension are depending on projects provided by this extension [{}]. Please remove project dependencies from external projects to projects defined in this extension.",
                        extensionPackageName);
                throw new ExtensibilityException(ExtensionPackageManagementPhase.UNINSTALL, "Please check Application logs for more details.");
            }

            // Next clear all entities from the projects before un-deploying and deleting metadata.
            StringBuilder externalEntities = new StringBuilder();
            // The builder is shared across projects, but the first project with an external entity
            // throws, so when the builder is read it holds only that project's entries. Each entry
            // has the form " TYPE : name,", and the last comma is dropped, giving for example "
            // Thing : T1, Thing : T2".
            for (RootEntity projectEntity : projects) {
                Project project = (Project) projectEntity;
                for (EntityReference entity : project.getProjectEntities()) {
                    if (!extensionEntityRefs.contains(entity)) {
                        externalEntities = externalEntities.append(" " + entity.getType().name() + " : " + entity.getName() + ",");
                    }
                }
                if (null != externalEntities && externalEntities.length() > 0) {
                    externalEntities.deleteCharAt(externalEntities.length() - 1);
                    logger.error("Extension contains a Project that has references to Entities ["+externalEntities+"] outside "
                            + "of this extension. Please remove all Entities from [Project : "+project.getName()+"] that are not "
                                    + "from this extension.");
                    throw new ExtensibilityException(ExtensionPackageManagementPhase.UNINSTALL, "Please check Application logs for more details.");
                }
                // Each project loses both its entities and its entity version dependencies before
                // any metadata or file is removed.
                project.clearEntities();

                // The project's entity version dependencies are cleared as well as its Entities.
                project.setEntityVersionDependencies(new ArrayList<EntityVersion>(0));
            }

            // Set context to Super User
            SecurityContext previousContext = null;

            try {
                // The caller's context is saved so it can be put back in finally. The saved value
                // is set back as it is, even when it is null.
                previousContext = ThreadLocalContext.getSecurityContext();
                SecurityContext overrideContext = SecurityContext.createSuperUserContext();
                ThreadLocalContext.setSecurityContext(overrideContext);

                if (logger.isDebugEnabled()) {
                    logger.debug("Un-deploying Extension Package [name: {}] file resources...", extensionPackageName);
                }
                // JARs that another installed package also lists map to Skip. JARs with no entry
                // get whatever undeploy does by default.
                Map<String, JarConflict> undeployStrategy = getUndeployJarStrategyMap(xPackage);
                xPackage.undeploy(undeployStrategy);

                if (logger.isDebugEnabled()) {
                    logger.debug("Deleting Extension Package [name: {}] metadata...", extensionPackageName);
                }
                IExtensionPackageModelProvider factory = PlatformSubsystem.getModelProvider().getExtensionPackageModelProvider();
                factory.deleteExtensionZipFromStorage(extensionPackageName);
                factory.deleteMetadata(xPackage);

                if (logger.isDebugEnabled()) {
                    logger.debug("Deleting Extension Package [name: {}] files...", extensionPackageName);
                }
                File packageLocation = new SafeFile(xPackage.getInstallLocation());
                deleteExtensionPackageFiles(packageLocation);
                if(xPackage.isApplicationRuntimeRequired()) {
                    checkRemoveExternalApplicationEntity(xPackage);
                }

                // collect all remaining packages except the one being removed
                ExtensionPackageManager manager = ExtensionPackageManager.getInstance();
                // The remaining set is built by comparing names against the manager's full
                // collection, so the removed package is left out whether or not the manager still
                // holds it. UI registration is then rebuilt from that set.
                RootEntityCollection existingPackages = new RootEntityCollection(BrilabexRelationshipTypes.ExtensionPackages);
                for( RootEntity entity : manager.getEntityCollection().getOrderedList()) {
                    ExtensionPackage xp = (ExtensionPackage)entity;
                    if(!xp.getName().equals(extensionPackageName)) {
                        existingPackages.put(xp.getName(),  xp);
                    }
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("Updating all UI Resource registration...", extensionPackageName);
                }
                registerAllUIResources(existingPackages);

                LicensingSubsystem.getSubsystemInstance().resetExtensionLicenses(xPackage);
            }
            finally {
                // Reset security context
                ThreadLocalContext.clearSecurityContext();
                ThreadLocalContext.setSecurityContext(previousContext);
            }

            logger.info("COMPLETED - un-installing Extension Package: {}", extensionPackageName);

        } catch ( Exception x ) {
            String msg = "ERROR - un-installing Extension Package: " + extensionPackageName;
            logger.error(msg);
            throw x;
        }
    }

    /**
     * Builds the undeploy strategy. Only JARs that another installed package also lists get an
     * entry, and that entry is Skip. The check runs on a parallel stream, which is why a
     * ConcurrentHashMap is used. When the check throws for a JAR, the error is logged and that JAR
     * gets no entry, which the log message describes as deletion by default.
     */
    public static Map<String, JarConflict> getUndeployJarStrategyMap(ExtensionPackage xPackage) {
        Map<String, JarConflict> undeployStrategy = new ConcurrentHashMap<String, JarConflict>();
        xPackage.getManifest().getJarResourceManifest().parallelStream().forEach(jarFile -> {
            try {
                if (checkJarFileUsedByOtherExtension(xPackage, jarFile))
                    undeployStrategy.put(jarFile, JarConflict.Skip);
            } catch (Exception ex) {
                StringBuffer message = new StringBuffer("Error occured while checking for conflict");
                message.append(" before undeploying ");
                message.append(jarFile);
                message.append(" of extension package ");
                message.append(xPackage.getName());
                message.append(". This file will be deleted by default.");
                logger.error(message.toString(), ex);
            }
        });
        return undeployStrategy;
    }

    /**
     * True when any installed package with a different name lists a JAR with exactly the same file
     * name; root-name matching is not used here. A failure while reading one package's manifest is
     * logged, and the scan moves on to the next package.
     */
    private static boolean checkJarFileUsedByOtherExtension(ExtensionPackage xPackage, String jarFile) {
        for (RootEntity entity : ExtensionPackageManager.getInstance().getEntityCollection().values()) {
            ExtensionPackage installedXp = (ExtensionPackage) entity;
            try {
                if (!installedXp.getName().equals(xPackage.getName())) {
                    for (String otherJarFile : installedXp.getManifest().getJarResourceManifest()) {
                        if (otherJarFile.equals(jarFile)) {
                            return true;
                        }
                    }
                }
            } catch (Exception ex) {
                StringBuffer message = new StringBuffer("Error occured while checking conflict for ");
                message.append(jarFile);
                message.append("of extension package: ");
                message.append(xPackage.getName());
                message.append(" with jar files of installed extension package: ");
                message.append(installedXp.getName());
                message.append(". This could break dependency for extension package: ");
                message.append(installedXp);
                logger.error(message.toString(), ex);
            }
        }
        return false;
    }

    /**
     * Collects JavaScript and CSS content for the Composer and Runtime targets from the given
     * packages, in the order of the collection's ordered list. Each combined result is handed to
     * UIResourceUtilities in one update per target and kind. Callers choose the package set:
     * installExtensions passes all managed packages, uninstall passes all but the removed one, and
     * a leaf install passes only the new one. A failure reading any package's content throws a
     * REGISTER exception naming that package, before any update call is made.
     */
    public static void registerAllUIResources(RootEntityCollection packages) throws ExtensibilityException {

        UIResourceRegistrationContent composerJSContent = new UIResourceRegistrationContent();
        UIResourceRegistrationContent runtimeJSContent = new UIResourceRegistrationContent();

        UIResourceRegistrationContent composerCSSContent = new UIResourceRegistrationContent();
        UIResourceRegistrationContent runtimeCSSContent = new UIResourceRegistrationContent();

        for ( RootEntity rootEntity : packages.getOrderedList() ) {
            ExtensionPackage xp = (ExtensionPackage) rootEntity;
            // script resources
            try {
                UIResourceRegistrationContent composerScripts = xp.getUIScriptResourceContent(UIResourceUtilities.UITarget.Composer);
                composerJSContent.addContent(composerScripts);
                runtimeJSContent.addContent(xp.getUIScriptResourceContent(UIResourceUtilities.UITarget.Runtime));

                //Composer JS includes new registrations categories which may need to be added in the snippet file for extension package.
                addExtensionWidgetCategoryBlockIfNeeded(composerScripts, composerJSContent);
            } catch ( Exception ioe ) {
                throw new ExtensibilityException(ExtensionPackageManagementPhase.REGISTER, "An error occurred while generating JavsScript resources for " + xp.getNameVersion()+". Check the application log for more details.", ioe);
            }

            // style resources
            try {
                composerCSSContent.addContent(xp.getUIStyleResourceContent(UIResourceUtilities.UITarget.Composer));
                runtimeCSSContent.addContent(xp.getUIStyleResourceContent(UIResourceUtilities.UITarget.Runtime));
            } catch ( Exception ioe ) {
                throw new ExtensibilityException(ExtensionPackageManagementPhase.REGISTER, "An error occurred while generating CSS resources for " + xp.getNameVersion()+". Check the application log for more details.", ioe);
            }
        }

        try {
            // Script registrations are updated before style registrations, so a script failure
            // stops before any style update.
            UIResourceUtilities.updateUIScriptRegistration(UIResourceUtilities.UITarget.Composer, composerJSContent);
            UIResourceUtilities.updateUIScriptRegistration(UIResourceUtilities.UITarget.Runtime, runtimeJSContent);
        } catch ( IOException ioe ) {
            throw new ExtensibilityException(ExtensionPackageManagementPhase.REGISTER, "An error occurred while registering JavaScript resources. Check application log for more details.", ioe);
        }

        try {
            UIResourceUtilities.updateUIStyleRegistration(UIResourceUtilities.UITarget.Composer, composerCSSContent);
            UIResourceUtilities.updateUIStyleRegistration(UIResourceUtilities.UITarget.Runtime, runtimeCSSContent);
        } catch ( IOException ioe ) {
            throw new ExtensibilityException(ExtensionPackageManagementPhase.REGISTER, "An error occurred while registering CSS resources. Check the application log for more details.", ioe);
        }
    }

    /**
     * Appends an underscore and a random UUID to the package name, for example Gauges_ followed by
     * 36 UUID characters. Repeated uploads of one package therefore get distinct directories.
     */
    public static synchronized String generatePackageUploadDirectoryName(String packageName) {
        UUID guid = UUID.randomUUID();
        return packageName + "_" + guid.toString();
    }

    /**
     * Retries once. The first failure is swallowed, with only a retry notice logged, and any
     * exception from the second attempt propagates. Each attempt begins by recreating the target
     * directory, so partial output from the first attempt is removed.
     */
    private static synchronized void extractExtensionPackage(File file, File location) throws ExtensibilityException {
        // try extracting - if it fails once, try once more
        try {
            extractExtensionContents(file, location);
        } catch ( Exception x ) {
            logger.info("RETRY extracting extension package contents...");
            extractExtensionContents(file, location);
            logger.info("SUCCEEDED extracting extension package contents");
        }
    }

    /**
     * Lists the files accepted by ZipFileFilter directly inside the extracted upload; this decides
     * between a single package and a bundle of packages. An upload holding both a metadata.xml and
     * inner zips is rejected with IllegalArgumentException. The order of the returned files is
     * whatever listFiles gives.
     */
    private static synchronized List<File> getContainedPackageZipFiles(File containerLocation) {
        List<File> zipFiles = new ArrayList<File>();
        ZipFileFilter filter = new ZipFileFilter();
        File[] zips = containerLocation.listFiles(filter);
        for (File f : zips) {
            zipFiles.add(f);
        }

        File metadataFile = new File(containerLocation, "metadata.xml");
        if (metadataFile.exists() && zipFiles.size() > 0) {
            String msg = "Attempt to install an incompatible ExtensionPackage.  Please make sure ExtensionPackages are compatible with BrilaBex v4 (or later).";
            throw new IllegalArgumentException(msg);
        }

        return zipFiles;
    }

    /**
     * Extracts an upload and returns each package found, with its loaded entities. With no inner
     * zips, the upload is one package, extracted at uploadLocation. Otherwise each inner zip is
     * extracted, loaded and initialized on its own. When several inner zips carry the same package
     * name, only the highest version is kept. For versions 1 then 2, version 1 is added and then
     * removed when 2 arrives. For 2 then 1, version 1 is skipped. An equal version arriving second
     * is skipped, because compareTo >= 0 counts it as already covered.
     */
    public static synchronized Map<ExtensionPackage, ImportedEntityCollection> extractExtensionPackages(File uploadZip, File uploadLocation) throws ExtensibilityException {
        Map<ExtensionPackage, ImportedEntityCollection> extractedPackageLocations = new HashMap<ExtensionPackage, ImportedEntityCollection>();

        logger.debug("Extracting uploaded ExtensionPackage ZIP [zip: {}]...", uploadZip.getName());
        extractExtensionPackage(uploadZip, uploadLocation);

        List<File> zipFiles = getContainedPackageZipFiles(uploadLocation);

        if (zipFiles.size() == 0) { // single extension
            ImportedEntityCollection xEntityCollection = loadExtensionMetadata(uploadLocation);
            ExtensionPackage xPackage = initializeExtensionPackage(xEntityCollection, uploadZip, uploadLocation);
            extractedPackageLocations.put(xPackage, xEntityCollection);
        } else { // multiple extensions
            for (File zipFile : zipFiles) {
                String zipName = zipFile.getName();
                String packageName = getPackageNameFromZip(zipName);

                File targetZipFile = new File(uploadLocation, zipName);
                File extractTo = new File(uploadLocation, packageName);

                // Each inner zip gets its own directory named after the zip without its extension;
                // for example, Gauges.zip is extracted to uploadLocation/Gauges.
                extractExtensionPackage(targetZipFile, extractTo);

                ImportedEntityCollection xEntityCollection = loadExtensionMetadata(extractTo);
                // For a bundled package, the recorded temp zip is the inner zip, not the outer
                // upload.
                ExtensionPackage xPackage = initializeExtensionPackage(xEntityCollection, zipFile, extractTo);
                boolean higherVersionAlreadyAdded = extractedPackageLocations.entrySet().stream()
                        .filter(x -> x.getKey().getName().equals(xPackage.getName()))
                        .filter(x -> x.getKey().getPackageVersion().compareTo(xPackage.getPackageVersion()) >= 0).findAny()
                        .isPresent();

                if (!higherVersionAlreadyAdded) {
                    extractedPackageLocations.put(xPackage, xEntityCollection);
                    // Older versions with this name are collected first and removed afterwards, so
                    // the map is not changed while its entrySet is being streamed.
                    List<ExtensionPackage> oldPackageToSkip = extractedPackageLocations.entrySet().stream()
                            .filter(x -> x.getKey().getName().equals(xPackage.getName()))
                            .filter(x -> x.getKey().getPackageVersion().compareTo(xPackage.getPackageVersion()) < 0)
                            .map(Map.Entry::getKey)
                            .collect(Collectors.toList());

                    for (ExtensionPackage packageToSkip : oldPackageToSkip) {
                        logger.info("Trying to import multiple versions of same extension, skipping older extension : " + packageToSkip.getPackageVersion());
                        extractedPackageLocations.remove(packageToSkip);
                    }
                } else {
                    logger.info("Trying to import multiple versions of same extension, skipping older/duplicate extension : " + xPackage.getPackageVersion());
                }
            }
        }

        return extractedPackageLocations;
    }

    /**
     * Recreates packageLocation, deleting whatever was there, then writes every zip entry beneath
     * it. The ZipFile is closed in the inner finally. Every exception, including one from closing,
     * is wrapped as an EXTRACT ExtensibilityException.
     */
    private static synchronized void extractExtensionContents(File txp, File packageLocation) throws ExtensibilityException {
        ExtensionPackageManagementPhase currentPhase = ExtensionPackageManagementPhase.EXTRACT;
        ZipFile zipFile = null;
        try {
            try {
                createDir(packageLocation);
                zipFile = new ZipFile(txp);

                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while ( entries.hasMoreElements() ) {
                    ZipEntry zipEntry = entries.nextElement();
                    extractZipEntry(zipFile, zipEntry, packageLocation);
                }
            } finally {
                if ( zipFile != null ) {
                    zipFile.close();
                }
            }
        } catch ( Exception e ) {
            throw new ExtensibilityException(currentPhase, e);
        }
    }

    /**
     * Writes one entry under targetLocation. Entry names are resolved through SafeFile.getChild,
     * which is where this method's ValidationException can arise. Directory entries are created
     * through createDir. For a file entry, missing parent directories are created first, then the
     * bytes are copied in 1024-byte chunks, and both streams are closed in finally.
     */
    private static synchronized void extractZipEntry(ZipFile zip, ZipEntry entry, File targetLocation) throws IOException, ValidationException {

        SafeFile safeTarget = new SafeFile(targetLocation.toString());
        if ( entry.isDirectory() ) {
            createDir(safeTarget.getChild(entry.getName()));
        } else {
            File targetFile = safeTarget.getChild(entry.getName());
            if ( !targetFile.getParentFile().exists() ) {
                createDir(targetFile.getParentFile());
            }
            BufferedInputStream inputStream = null;
            BufferedOutputStream outputStream = null;

            try {
                inputStream = new BufferedInputStream(zip.getInputStream(entry));
                outputStream = new BufferedOutputStream(new FileOutputStream(targetFile));
                int len;
                byte[] buf = new byte[1024];
                while ( (len = inputStream.read(buf)) > 0 ) {
                    outputStream.write(buf, 0, len);
                }
            } finally {
                if ( inputStream != null ) {
                    inputStream.close();
                }
                if ( outputStream != null ) {
                    outputStream.close();
                }
            }
        }
    }

    /**
     * Returns the text before the last dot: "Gauges.zip" gives "Gauges" and "my.ext.zip" gives
     * "my.ext". A name without a dot makes lastIndexOf return -1, and substring then throws
     * StringIndexOutOfBoundsException.
     */
    public static synchronized String getPackageNameFromZip(String zipfileName) {
        int ext = zipfileName.lastIndexOf(".");
        return zipfileName.substring(0, ext);
    }

    /**
     * Runs the per-package checks. The versioning, duplicate-entity and template-change checks
     * return reports. The minimum platform version, JAR existence, JAR conflict,
     * removed-entities-in-use and dependency checks throw VALIDATE exceptions instead. The
     * returned list can hold null entries, since checkForDuplicateEntities returns null when there
     * is nothing to report, and validateDependencyMap skips them. Packages that need an
     * application runtime skip the JAR existence check.
     */
    private static synchronized List<ExtensionReport> validateExtensionPackage(ExtensionPackage xPackage, Map<ExtensionPackage, List<EntityVersion>> extensionDependencyMap,
                                                                               Map<ExtensionPackage, ImportedEntityCollection> extractedPackages) throws ExtensibilityException {

        List<ExtensionReport> results = new ArrayList<>();

        // validate package versioning
        results.add(checkVersioning(xPackage));

        // must have correct minimum version
        ExtensionPackageManifest manifest = xPackage.getManifest();
        checkMinimumBrilabexVersion(manifest);

        // all Jar resources specified by the manifest must exist
        if(!xPackage.isApplicationRuntimeRequired()) {
            checkJarsExist(xPackage);
        }
        ExtensionPackageManifest existingManifest = getExistingManifest(xPackage);
        Set<ExtensionPackageManifest> extractedManifests = getExtractedManifests(extractedPackages.keySet());

        // The strategy returned here is discarded; the call matters only for the exception it
        // throws on an Abort conflict. The strategy used for deploy is rebuilt by
        // createJarStrategyMap.
        checkJarManifest(manifest, existingManifest,
                extractedManifests);

        // on update check for removed entities
        checkExistingManifest(xPackage, true, extractedPackages);

        // check if extension is dependent on any other extensions
        checkExtensionDependencies(xPackage, extensionDependencyMap);

        // check to see if entities from the xPackage already exist
        results.add(checkForDuplicateEntities(xPackage, existingManifest, extractedPackages));

        // make sure no Things in this extension will have their Thing Templates changed
        results.addAll(checkThingTemplateChange(xPackage, extractedPackages));

        return results;
    }

    /**
     * Imports the collected entities with a fixed option set plus the options stored on the
     * collection itself. The thread's import-active flag is set only around processImport and is
     * reset in finally. An empty collection imports nothing. Any exception becomes an INSTALL
     * ExtensibilityException, with the original attached as the cause.
     */
    private static synchronized void importMetadata(ImportedEntityCollection metadataCollections) throws ExtensibilityException {
        try {
            if ( metadataCollections.size() > 0 ) {
                // import collected metadata
                Set<SerializationOption> options = new HashSet<>();
                options.add(ImportOption.ACTIVATE_NEW_ENTITIES);
                options.add(ImportOption.INCLUDE_SUBSYSTEMS);
                options.add(ImportOption.EXTENSION);
                options.add(ImportOption.FORCE_UPDATE);
                options.add(ImportOption.OVERWRITE_PROPERTY_VALUES);
                options.add(ModeOption.IMPORT);
                options.addAll(metadataCollections.getSerializationOptions().getOptions());
                SerializationOptions importOptions = new SerializationOptions("Importing Extension Package Metadata", options);

                ImportProcessor metadataProcessor = new ImportProcessor();
                ThreadLocalContext.setImportActive(true);
                try {
                    metadataProcessor.processImport(metadataCollections, importOptions);
                } finally {
                    ThreadLocalContext.setImportActive(false);
                }
            }
        } catch ( Exception e ) {
            throw new ExtensibilityException(ExtensionPackageManagementPhase.INSTALL, e.getMessage(), e);
        }
    }

    /**
     * metadata.xml is required and is read first. Files under Entities are then added to the same
     * collection. Types outside approvedMetadataBrilabexTypes are still loaded but logged as
     * deprecated, once per entity.
     */
    private static synchronized ImportedEntityCollection loadExtensionMetadata(File extensionDirectory) throws ExtensibilityException {

        // metadata.xml is parsed into a new collection. When the Entities folder exists, its files
        // are parsed into the same collection, so both sources end up in one result. Any parsing
        // exception becomes a VALIDATE exception that carries only the original message, without
        // the cause.
        Importer importer = new Importer(true);

        // First, import metadata.xml
        File metadataFile = new File(extensionDirectory, "metadata.xml");
        File entitiesFolder = new File(extensionDirectory, "Entities");

        if ( !metadataFile.exists() ) {
            throw new ExtensibilityException(ExtensionPackageManagementPhase.VALIDATE, "Extension must have a metadata.xml file.");
        }

        try {
            ImportedEntityCollection metadataCollections = importer.getEntitiesToImport(metadataFile, new ImportedEntityCollection(), true);

            // Check to see if the metadata.xml elements are all Brilabex metadata that is allowed
            for (Map.Entry<BrilabexRelationshipTypes, RootEntityCollection> entry : metadataCollections.entrySet()) {
                BrilabexRelationshipTypes brilabexRelationshipType = entry.getKey();
                if (!approvedMetadataBrilabexTypes.contains(brilabexRelationshipType)) {
                    for (Map.Entry<String, RootEntity> entity : entry.getValue().entrySet()) {
                        logger.warn(
                                "Deprecated extension structure: The element, {}, was found in metadata.xml and is a deprecated pattern for defining {} in an extension. Please refer to Project and Extension File Structure in the BrilaBex Extension Development Guide for more information.",
                                brilabexRelationshipType, brilabexRelationshipType);
                    }
                }
            }

            // Next, import files in Entities folder
            if ( entitiesFolder.exists() ) {
                metadataCollections = importer.getEntitiesToImport(entitiesFolder, metadataCollections);
            }

            return metadataCollections;
        } catch ( Exception e ) {
            throw new ExtensibilityException(ExtensionPackageManagementPhase.VALIDATE, e.getMessage());
        }
    }

    /**
     * Lists the JARs accepted by JarFileFilter directly in sourceLocation, without descending into
     * subdirectories. A missing location or a non-directory yields an empty list, because
     * listFiles returns null.
     */
    private static List<File> getJarFileList(File sourceLocation) {
        List<File> jarList = new ArrayList<File>();
        JarFileFilter jarFilter = new JarFileFilter();
        File[] jars = sourceLocation.listFiles(jarFilter);
        if (jars != null) {
            for (File f : jars) {
                jarList.add(f);
            }
        }
        return jarList;
    }

    /**
     * Opens the sibling archive named after packageLocation plus the given extension; for example,
     * location /x/Gauges with extension zip opens /x/Gauges.zip. Opening it is what raises
     * ZipException or IOException for a missing or unreadable archive. The finally block closes it
     * before returning, so the returned ZipFile is already closed.
     */
    public static synchronized ZipFile getPackageFileFromLocation(File packageLocation, String fileExtension) throws ZipException, IOException {
        ZipFile txp = null;
        try {
            String parentPath = packageLocation.getParent();
            String txpFileName = packageLocation.getName() + "." + fileExtension;
            File txpFile = new File(parentPath, txpFileName);
            txp = new ZipFile(txpFile);
        } finally {
            if ( txp != null ) {
                txp.close();
            }
        }
        return txp;
    }

    /**
     * Deletes an existing directory, logging and carrying on if that fails, then creates it along
     * with any missing parents. The result of mkdirs is not checked.
     */
    public static synchronized void createDir(File directory) {
        if ( directory.exists() ) {
            logger.info("Existing ExtensionPackage folder [ {} ] is being deleted and re-created", directory.getName());
            try {
                FileUtils.deleteDirectory(directory);
            } catch ( IOException x ) {
                logger.warn("Error trying to delete [{}]: {} - will try using existing directory", directory.getName(), x.getMessage());
            }
        }
        directory.mkdirs();
    }

    /**
     * Returns the text after the last dot, without the dot: "pkg.zip" gives "zip". A name with no
     * dot gives the default ".zip", which keeps its leading dot.
     */
    public static String getFileExtension(File txp) {
        String ext = ".zip"; // default
        int index = txp.getName().lastIndexOf(".");
        if ( index != -1 ) {
            ext = txp.getName().substring(index + 1);
        }
        return ext;
    }

    /** Check if the extension's version follows extension versioning rules. **/
    private static ExtensionReport checkVersioning(ExtensionPackage xPackage) throws ExtensibilityException {
        return EntityVersionUtilities.validateExtensionValidWithVersioningRules(xPackage.getPackageVersion());
    }

    private static void checkMinimumBrilabexVersion(ExtensionPackageManifest manifest) throws ExtensibilityException {
        String minimumBrilabexVersion = manifest.getMinimumPlatformVersion();
        String[] versionParts = minimumBrilabexVersion.split("\\.");
        Integer major;
        Integer minor;
        Integer patch;
        try {
            if (versionParts.length == 3) {
                major = Integer.valueOf(versionParts[0]);
                minor = Integer.valueOf(versionParts[1]);
                patch = Integer.valueOf(versionParts[2]);
            } else if (versionParts.length == 2){
                major = Integer.valueOf(versionParts[0]);
                minor = Integer.valueOf(versionParts[1]);
                patch = 0;
            } else {
                throw new NumberFormatException();
            }

            try {
                Integer twxMajorVersion = Integer.valueOf("9");
                if (twxMajorVersion != 0) {
                    if (twxMajorVersion < major) {
                       generateVersionException(minimumBrilabexVersion);
                    } else if (twxMajorVersion.equals(major)) {
                        Integer twxMinorVersion = Integer.valueOf("3");
                        if (twxMinorVersion < minor) {
                            generateVersionException(minimumBrilabexVersion);
                        } else if (twxMinorVersion.equals(minor)) {
                            Integer twxPatchVersion = Integer.valueOf("0");
                            if (twxPatchVersion < patch) {
                                generateVersionException(minimumBrilabexVersion);
                            }
                        }
                    }
                }
            } catch (NumberFormatException e) {
                // This exception should never be thrown; BrilaBex version numbers are standard
                throw new RuntimeException("BrilaBex has encountered a serious error with its version number.", e);
            }
        } catch (NumberFormatException nfe) {
            // Catches only the NumberFormatException from parsing. The ExtensibilityException from
            // generateVersionException is a different type and passes out unchanged.
            throw new ExtensibilityException(ExtensionPackageManagementPhase.VALIDATE,
                    "Extension: " + manifest.getName() +
                    " has an invalid minimumBrilabexVersion value: " + manifest.getMinimumPlatformVersion() +
                    " and does not match \"major.minor.patch\" pattern where major, minor, and patch are all integers. " +
                    "Please fix this in the metadata.xml file of the extension.");
        }
    }

    /**
     * The message contains the required version and the running version from
     * VersionInfo.toString(false).
     */
    private static void generateVersionException(String minRequiredVersion) throws ExtensibilityException {
        String msg = "Minimum Brilabex Version [ " + minRequiredVersion + "] requirements are not met because current version is: " + VersionInfo.toString(false);
        throw new ExtensibilityException(ExtensionPackageManagementPhase.VALIDATE, msg);
    }

    /**
     * Each JAR listed in the manifest must exist directly inside some subdirectory of lib in the
     * extracted upload; a JAR placed directly in lib is not found. Example: a listed a.jar passes
     * with lib/common/a.jar and fails with lib/a.jar. Every missing JAR is logged before the
     * single exception is thrown. A manifest that lists no JARs skips the check entirely, and a
     * missing lib directory fails it.
     */
    protected static void checkJarsExist(ExtensionPackage xPackage) throws ExtensibilityException {
        List<String> packageJars = xPackage.getManifest().getJarResourceManifest();
        if (packageJars.size() > 0) {
            boolean pass = true;
            File[] files;
            try {
                files = new SafeFile(xPackage.getTempUploadFileLocation(), "lib").listFiles();
            } catch (ValidationException e) {
                throw new ExtensibilityException(ExtensionPackageManagementPhase.VALIDATE, "Extension: " + xPackage.getName() + " - " + e.getMessage());
            }
            if (files == null) {
                pass = false;
                logger.error("Extension: {} - the extension's lib directory does not contain any subdirectories that have JAR resources.", xPackage.getName());
            } else {
                for (String packageJar : packageJars) {
                    boolean jarFound = false;
                    for (File subDirectory : files) {
                        if (subDirectory.isDirectory()) {
                            File testExistenceOfJar = new File(subDirectory.getAbsolutePath() + File.separator + packageJar);
                            if (testExistenceOfJar.exists()) {
                                jarFound = true;
                                break;
                            }
                        }
                    }
                    if (!jarFound) {
                        pass = false;
                        logger.error("Extension: {} - could not find {} in extension.", xPackage.getName(), packageJar);
                    }
                }
            }
            if (!pass) {
                throw new ExtensibilityException(ExtensionPackageManagementPhase.VALIDATE, "Extension: " + xPackage.getName() +
                                                                                            " - could not find all specified JAR files. Please check application log for missing JAR errors.");
            }
        }
    }

    /**
     * Compares this package's JARs in three stages: system JARs, JARs deployed by installed
     * extensions, then JARs of the other packages in this upload. Each stage runs only if the
     * earlier one produced no Abort, so comparisonContext names the stage that aborted. JARs of
     * the installed version of this same package count as its own, so a root-name match there
     * gives Continue. In the pending stage, identical names give Continue instead of Skip. With no
     * Abort, the three maps are merged, keeping the more severe value per JAR.
     */
    private static Map<String, JarConflict> checkJarManifest(ExtensionPackageManifest manifest, ExtensionPackageManifest existingManifest,
            Set<ExtensionPackageManifest> extractedManifests) throws ExtensibilityException {
        List<String> packageJars = manifest.getJarResourceManifest();
        List<String> existingPackageJars = new ArrayList<String>();
        if (existingManifest != null) {
            existingPackageJars = existingManifest.getJarResourceManifest();
        }

        String comparisonContext = "Checking BrilaBex system JARS";
        List<String> systemJars = getBrilabexJarNames();
        Map<String, JarConflict> systemStrategy = compareSystemJarManifests(comparisonContext, systemJars, packageJars, false);

        Map<String, JarConflict> extensionStrategy = null;
        Map<String, JarConflict> pendingExtensionsStrategy = null;
        if (!systemStrategy.values().contains(JarConflict.Abort)) {
            comparisonContext = "Checking deployed extension JARS";
            List<String> deployedExtensionJars = getDeployedExtensionJarNames();
            extensionStrategy = compareExtensionJarManifests(comparisonContext, deployedExtensionJars, packageJars, existingPackageJars, false);
        }

        if (extensionStrategy != null && !extensionStrategy.values().contains(JarConflict.Abort)) {
            comparisonContext = "Checking pending extension JARS";
            // The package's own manifest is removed from the set, so its JARs are not compared
            // with themselves.
            Set<ExtensionPackageManifest> otherExtractedManifests = new HashSet<ExtensionPackageManifest>(extractedManifests);
            otherExtractedManifests.remove(manifest);
            List<String> otherExtractedJars = new ArrayList<String>();
            for (ExtensionPackageManifest otherExtractedManifest : otherExtractedManifests) {
                otherExtractedJars.addAll(otherExtractedManifest.getJarResourceManifest());
            }

            pendingExtensionsStrategy = compareExtensionJarManifests(comparisonContext, otherExtractedJars, packageJars, new ArrayList<String>(), true);
        }

        // The || evaluation stops at the first Abort it finds, so a stage map left null because of
        // an earlier Abort is never read. When there is no Abort anywhere, all three maps were
        // filled.
        if (systemStrategy.values().contains(JarConflict.Abort) || extensionStrategy.values().contains(JarConflict.Abort)
            || pendingExtensionsStrategy.values().contains(JarConflict.Abort)) {
            String errorMsg = comparisonContext + " conflict(s) detected [package: " + manifest.getName() + "]. Check application log for details!";
            throw new ExtensibilityException(ExtensionPackageManagementPhase.VALIDATE, errorMsg);
        } else {
            Map<String, JarConflict> extensionAndSystemStrategy = mergeStrategies(systemStrategy, extensionStrategy);
            return mergeStrategies(extensionAndSystemStrategy, pendingExtensionsStrategy); // no conflicts
        }
    }

    /**
     *
     * @param xp The extension being installed
     * @param extractedPackages all the packages and their entities being installed from this upload
     * @return a List containing ExtensionReports describing the issues found
     */
    private static List<ExtensionReport> checkThingTemplateChange(ExtensionPackage xp,
            Map<ExtensionPackage, ImportedEntityCollection> extractedPackages) {
        // Checks the incoming package's own entities. An incoming Thing whose template name
        // differs from the existing Thing of the same name is collected, and so is an incoming
        // template whose base template differs from the existing one. When the incoming name is
        // "GenericThing", the change is only traced and produces no report. All other changes go
        // into one FAILURE report listing every name, for example " [entity: T1] [entity: T2]".
        // Entities with no existing counterpart are ignored.
        List<String> entitiesWithThingTemplateChange = new ArrayList<>();
        List<String> entitiesWithGenericThingTemplateChange = new ArrayList<>();
        List<ExtensionReport> reports = new ArrayList<>();
        ImportedEntityCollection importedEntities = extractedPackages.get(xp);

        if(importedEntities != null) {
            RootEntityCollection thingsCollection = importedEntities.get(BrilabexRelationshipTypes.Things);
            if(thingsCollection != null) {
                ThingManager manager = ThingManager.getInstance();
                thingsCollection.values().forEach(thing -> {
                    Thing otherThing = manager.getEntity(thing.getName());
                    if(otherThing != null && !((Thing) thing).getThingTemplateName().equals(otherThing.getThingTemplateName())) {
                        if(((Thing) thing).getThingTemplateName().equals("GenericThing")) {
                            entitiesWithGenericThingTemplateChange.add(thing.getName());
                        } else {
                            entitiesWithThingTemplateChange.add(thing.getName());
                        }
                    }
                });
            }

            RootEntityCollection thingTemplateCollection = importedEntities.get(BrilabexRelationshipTypes.ThingTemplates);
            if(thingTemplateCollection != null) {
                ThingTemplateManager manager = ThingTemplateManager.getInstance();
                thingTemplateCollection.values().forEach(thingTemplate -> {
                    ThingTemplate otherThingTemplate = manager.getEntity(thingTemplate.getName());
                    if (otherThingTemplate != null && !((ThingTemplate) thingTemplate).getBaseThingTemplateName().equals(otherThingTemplate.getBaseThingTemplateName())) {
                        if(((ThingTemplate)thingTemplate).getBaseThingTemplateName().equals("GenericThing")) {
                            entitiesWithGenericThingTemplateChange.add(thingTemplate.getName());
                        } else {
                            entitiesWithThingTemplateChange.add(thingTemplate.getName());
                        }
                    }
                });
            }

            if (!entitiesWithThingTemplateChange.isEmpty()) {
                StringBuilder buffer = new StringBuilder();
                buffer.append("Cannot update existing Extension Package [").append(xp.getName()).append("] because it is trying to change the template of the following Entities: ");
                entitiesWithThingTemplateChange.forEach(entityName -> buffer.append(" [entity: ").append(entityName).append("]"));
                buffer.append(".");
                reports.add(new ExtensionReport(xp, new ArrayList<EntityVersion>(),null,
                                                buffer.toString(),ExtensionReport.ExtensionReportStatus.FAILURE));
            }

            if(!entitiesWithGenericThingTemplateChange.isEmpty()) {
                entitiesWithGenericThingTemplateChange.forEach(entityName -> logger.trace("Unable to determine if the base thing template has changed for entity [{}] during the import of extension [{}]", entityName, xp.getName()));
            }
        }

        return reports;
    }

    /**
     * Returns one WARNING naming each incoming entity whose name already exists for its type, or
     * null when there are none. Entities listed in this package's installed manifest are skipped,
     * because they belong to the package being upgraded. The package's own ExtensionPackage entity
     * and localization tables are skipped as well. Each duplicate appears in brackets as
     * name:type.
     */
    private static ExtensionReport checkForDuplicateEntities(ExtensionPackage xp, ExtensionPackageManifest existingManifest,
                                                             Map<ExtensionPackage, ImportedEntityCollection> extractedPackages)
            throws ExtensibilityException {

        ExtensionReport result = null;
        List<String> duplicateEntities = new ArrayList<>();
        ImportedEntityCollection importedEntities = extractedPackages.get(xp);

        if(importedEntities != null) {
            for (BrilabexRelationshipTypes collectionType : importedEntities.keySet()) {
                for (RootEntity entity : importedEntities.get(collectionType).values()) {
                    BaseManager manager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityType(entity.getEntityType());
                    EntityReference entityReference = new EntityReference(entity.getName(), entity.getEntityType());
                    RootEntity existingEntity = manager.getEntityDirect(entity.getName());
                    // if there's an exisiting manifest, that means this package is being upgraded so we need to make sure
                    // there aren't entities with the same name that were not previously part of this package
                    if (existingManifest != null && existingManifest.getEntity(entityReference) != null) {
                        continue;
                    }

                    if (null != existingEntity) {
                        BrilabexRelationshipTypes entityType = existingEntity.getEntityType();
                        if (entityType == BrilabexRelationshipTypes.ExtensionPackage && entity.getName().equals(xp.getName())) {
                            continue;
                        }
                        if (entityType == BrilabexRelationshipTypes.LocalizationTable) {
                            continue;
                        }
                        duplicateEntities.add(entity.getName() + ":" + entity.getEntityTypeAsString());
                    }
                }
            }

            if (!duplicateEntities.isEmpty()) {
                StringBuilder buffer = new StringBuilder();
                buffer.append("Extension Package [").append(xp.getName()).append("] is trying to override existing entities: ");
                duplicateEntities.forEach(entityName -> buffer.append(" [").append(entityName).append("]"));
                result = new ExtensionReport(xp, new ArrayList<EntityVersion>(), null, buffer.toString(), ExtensionReport.ExtensionReportStatus.WARNING);
            }
        }
        return result;
    }

    /**
     * Looks at the extension package and determines if extension installation requires a server restart. If so, the extension is placed in the upgrade queue folder.
     */

    private static void checkExtensionInstallRequiresServerRestart(ExtensionPackage xPackage, Map<ExtensionPackage, ImportedEntityCollection> extractedPackages)
            throws ExtensibilityException {
        // Decides whether the package must wait for a restart instead of installing now; this is
        // signalled by an ALERT ExtensibilityException. A package already in
        // queuedExtensionPackages gets the ALERT at once. Packages that need an application
        // runtime never need a restart. Otherwise a restart is needed when the package lists JARs,
        // a package with the same name is installed, the server is running, and the JAR resources
        // do not allow install without restart. In that case every package of the upload is queued
        // before the ALERT is thrown.
        List<String> packageJars = xPackage.getManifest().getJarResourceManifest();

        // The extension is already queued for installation on restart
        if(queuedExtensionPackages.contains(xPackage.getPackageVersion().toString())) {
           throw new ExtensibilityException(
                    ExtensionPackageManagementPhase.VALIDATE,
                    "Extension " + xPackage.getName() + " is queued for installation on the next server restart",
                    ExtensionReport.ExtensionReportStatus.ALERT);
        }

        // Skip extensions that require an application runtime
        if (xPackage.isApplicationRuntimeRequired()) {
            return;
        }

        if (packageJars.size() > 0 && getExistingManifest(xPackage) != null && BrilaBexServer.getInstance().isRunning() && !xPackage.getJarResources().getInstallWithoutRestart()) {
           ExtensibilityException ex = new ExtensibilityException(
                    ExtensionPackageManagementPhase.VALIDATE,
                     "Extension " + xPackage.getName() + " is queued for installation on the next server restart because it contains JAR files, and an older version of this extension is already installed.",
                     ExtensionReport.ExtensionReportStatus.ALERT);

           try {
               sendExtensionPackagesToUpgradeQueue(extractedPackages);
           }
           catch (Exception e) {
               e.addSuppressed(ex); //add the original exception
               StringBuffer message = new StringBuffer("Attempt to copy Extension Package ");
               message.append(xPackage.getName());
               message.append(" to the upgrade queue failed: ");
               throw new RuntimeException(message.toString(), e);
           }
           throw ex;
        }
    }

    /**
     * Merges two JAR strategies. Keys from either side are kept, and for a key present in both,
     * resolveOverlapConflict keeps the more severe value. Example: left {a: Skip, b: Continue} and
     * right {a: Abort, c: Skip} give {a: Abort, b: Continue, c: Skip}. Neither input is modified;
     * a new map is returned. Both maps must be non-null, because new HashMap(null) throws
     * NullPointerException.
     */
    static Map<String, JarConflict> mergeStrategies(Map<String, JarConflict> left, Map<String, JarConflict> right) {
        // map begins as right strategy
        Map<String, JarConflict> strategy = new HashMap<String, JarConflict>(right);
        for (Map.Entry<String, JarConflict> entry : left.entrySet()) {
            String key = entry.getKey();
            if (strategy.containsKey(key)) {
                strategy.put(key, resolveOverlapConflict(strategy.get(key), entry.getValue()));
            } else {
                strategy.put(key, entry.getValue());
            }
        }
        return strategy;
    }

    /**
     * Worked through every pair, the result is the more severe of the two values in the order
     * Continue < Skip < Abort, whichever side each came from. For example, (Skip, Continue) gives
     * Skip and (Continue, Abort) gives Abort.
     */
    private static JarConflict resolveOverlapConflict(JarConflict left, JarConflict right) {
        // conflict mapping is as follows:
        // Continue -> right wins
        // Skip -> right can overwrite or left wins (right's Abort wins)
        // Abort -> left always wins (Abort)
        if (JarConflict.Continue.equals(left)) {
            return right;
        } else if (JarConflict.Skip.equals(left) && JarConflict.Abort.equals(right) ){
            return right;
        } else {
            return left;
        }
    }

    /**
     * For each declared dependency, uses the installed package unless it is missing or older than
     * required; in that case a package with that name in this upload is used instead, when one is
     * present. The chosen package must be at least the required version. Example: X at 2.0 is
     * required and X 1.5 is installed. The check passes when the upload carries X 2.1 and fails
     * when the upload has no X. It also fails when the upload carries X 1.0, since that pending
     * package replaces the installed one. With no dependsOn text, nothing is checked.
     */
    private static void checkExtensionDependencies(ExtensionPackage extensionPackage, Map<ExtensionPackage, List<EntityVersion>> extensionDependencyMap)
            throws ExtensibilityException {
        String dependencyString =extensionPackage.getManifest().getDependsOn();
        if ( StringUtilities.isNonEmpty(dependencyString) ) {
            logger.info("Checking ExtensionPackage dependencies [package: {}, dependsOn: {}]", extensionPackage.getManifest().getName(), dependencyString);
            ArrayList<EntityVersion> dependsOnList = ExtensionPackageUtilities.getDependsOn(dependencyString);
            ExtensionPackageManager manager = ExtensionPackageManager.getInstance();
            ExtensionPackage dependencyPackage;
            for ( EntityVersion dependsOn : dependsOnList ) {
                dependencyPackage = manager.getEntityDirect(dependsOn.getEntityName());

                // Check if the version of the installed extension is older than the version required by the current extension
                if(dependencyPackage == null || isInstalledExtensionVersionOlder(dependencyPackage, dependsOn)) {
                    //check to see if this dependency is in the set of packages to be imported
                    Map.Entry<ExtensionPackage, List<EntityVersion>> dependencyPackageEntry = ExtensionPackageUtilities.lookupDependencyMapEntry(extensionDependencyMap, dependsOn.getEntityName());
                    if (null != dependencyPackageEntry) {
                        dependencyPackage = dependencyPackageEntry.getKey();
                    }
                }

                if ( dependencyPackage == null || !(dependencyPackage.getPackageVersion().compareTo(dependsOn) >= 0) ) {
                        throw new ExtensibilityException(ExtensionPackageManagementPhase.VALIDATE,
                                String.format("ExtensionPackage: [%s]:[%s] depends on [%s]:[%s] which is not installed.",
                                        extensionPackage.getManifest().getName(), extensionPackage.getPackageVersion().getVersion(),
                                        dependsOn.getEntityName(), dependsOn.getVersion()));
                    } // else extension dependency condition satisfied
            }
        }
    }

    /**
     * Older means that compareTo returned -1.
     */
    private static boolean isInstalledExtensionVersionOlder(ExtensionPackage installedExtensionPkg, EntityVersion dependsOnExtensionVersion) {
        return installedExtensionPkg.getPackageVersion().compareTo(dependsOnExtensionVersion) == -1;
    }

    /**
     * Applies only to upgrades, when a package with the same name is installed. The entities the
     * installed package has and the new version lacks are checked for use, both by installed
     * entities and by the incoming package's entities. Any use throws a VALIDATE exception with
     * the in-use details. With no use, the entities are deleted unless isValidation is true.
     * Validation calls pass true; the install path passes false.
     */
    private static void checkExistingManifest(ExtensionPackage xPackage, boolean isValidation,
            Map<ExtensionPackage, ImportedEntityCollection> extractedPackages) throws ExtensibilityException {
        String packageName = xPackage.getName();

        // does this extension have the same name as one that's already installed? If so it's likely an upgrade
        ExtensionPackageManager manager = ExtensionPackageManager.getInstance();
        ExtensionPackage existingPackage = manager.getEntityDirect(packageName);


        if ( existingPackage != null ) {
            List<RootEntity> removedEntities = xPackage.getRemovedRootEntities(existingPackage);
            if ( !removedEntities.isEmpty() ) {
                if(logger.isDebugEnabled())
                    logger.debug("Checking if removed Extension Entities are IN USE [package: {}]...", packageName);
                ExtensionsInUseCollection extensionsInUse = getIncomingExtensionRemovedEntitiesInUse(xPackage, removedEntities, extractedPackages);
                if (extensionsInUse.size() != 0) {
                    StringBuilder buffer = new StringBuilder();
                    buffer.append("Cannot update existing Extension Package [").append(packageName)
                            .append("] because it is trying to remove the following Entities that are still in use: ");
                    buffer.append(extensionsInUse.generateInUseExceptionMessage());

                    throw new ExtensibilityException(ExtensionPackageManagementPhase.VALIDATE, buffer.toString());
                }
                deleteRemovedEntities(packageName, removedEntities, isValidation);
            }
        }
    }

    /**
     * Merge the configuration data of the to-be installed version of the extension and the existing version of the extension
     */
    protected static void mergeConfigurations(ExtensionPackage xPackage, ImportedEntityCollection metadataCollections)
            throws ExtensibilityException {
        // Only entities of the installed version that are IConfigurableObject but not
        // LocalizationTable take part, and only if they also exist in the incoming collection of
        // their container type. ConfigurationTableUtilities.mergeValues receives the incoming
        // entity's configuration data first and the installed entity's second. Any exception
        // becomes an INSTALL exception that carries only the message.
        ExtensionPackageManager manager = ExtensionPackageManager.getInstance();
        ExtensionPackage existingPackage = manager.getEntityDirect(xPackage.getName());
        if (existingPackage != null) {
            List<RootEntity> existingEntities = existingPackage.getExtensionEntities();
            for (RootEntity existingEntity : existingEntities) {
                if (existingEntity instanceof IConfigurableObject && !(existingEntity instanceof LocalizationTable)) {
                    try {
                        RootEntity newEntity = metadataCollections.get(existingEntity.getEntityType().getContainerType()).get(existingEntity.getName());
                        if (newEntity != null) {
                            ConfigurationTableUtilities.mergeValues(newEntity.getConfigurationData(), existingEntity.getConfigurationData());
                        }
                    } catch (Exception e) {
                        throw new ExtensibilityException(ExtensionPackageManagementPhase.INSTALL, e.getMessage());
                    }
                }
            }
        }

    }

    protected static void mergeMenus(ExtensionPackage xPackage, ImportedEntityCollection metadataCollections)
            throws ExtensibilityException {
        // For each Menu of the installed version that has a same-named incoming Menu, the incoming
        // menu merges in the groups of the installed menu. Any exception becomes an INSTALL
        // exception that carries only the message.
        ExtensionPackageManager manager = ExtensionPackageManager.getInstance();
        ExtensionPackage existingPackage = manager.getEntityDirect(xPackage.getName());
        if (existingPackage != null) {
            List<RootEntity> existingEntities = existingPackage.getExtensionEntities();
            for (RootEntity existingEntity : existingEntities) {
                if (existingEntity instanceof Menu) {
                    try {
                        RootEntity newEntity = metadataCollections.get(existingEntity.getEntityType().getContainerType()).get(existingEntity.getName());
                        if (newEntity != null) {
                            Menu newMenu = (Menu)newEntity;
                            newMenu.mergeGroups((Menu)existingEntity);
                        }
                    } catch (Exception e) {
                        throw new ExtensibilityException(ExtensionPackageManagementPhase.INSTALL, e.getMessage());
                    }
                }
            }
        }

    }

    /**
     * Returns the manifest of the installed package with exactly the same name, or null on a first
     * install. Several checks read null as "no upgrade".
     */
    private static ExtensionPackageManifest getExistingManifest(ExtensionPackage xPackage) {
        String packageName = xPackage.getName();

        // does this extension have the same name as one that's already installed? If so it's likely an upgrade
        ExtensionPackageManager manager = ExtensionPackageManager.getInstance();
        ExtensionPackage existingPackage = manager.getEntityDirect(packageName);

        if ( existingPackage != null ) {
            return existingPackage.getManifest();
        }

        return null;
    }

    private static Set<ExtensionPackageManifest> getExtractedManifests(Collection<ExtensionPackage> extractedPackages) {
        return extractedPackages.stream().map(ExtensionPackage::getManifest).collect(Collectors.toSet());
    }

    /**
     * Deletes entities only outside validation. The deletion runs under a super-user context, and
     * the caller's context is put back afterwards, even if a deletion throws.
     */
    private static void deleteRemovedEntities(String packageName, List<RootEntity> removedEntities, boolean isValidation)
            throws ExtensibilityException {
        if ( !isValidation ) {
            if (logger.isDebugEnabled()) {
                logger.debug("Attempting to delete removed Extension Entities from Extension Package [name: {}]...", packageName);
            }

            // Set context to Super User
            SecurityContext previousContext = ThreadLocalContext.getSecurityContext();
            SecurityContext overrideContext = SecurityContext.createSuperUserContext();
            ThreadLocalContext.setSecurityContext(overrideContext);
            try {
                deleteRemovedEntities(removedEntities);
            } finally {
                // Reset security context
                ThreadLocalContext.clearSecurityContext();
                ThreadLocalContext.setSecurityContext(previousContext);
            }
        }
    }

    /**
     * Deletes the entities one by one; the first failure stops the rest.
     */
    private static void deleteRemovedEntities(List<RootEntity> removedEntities) throws ExtensibilityException {
        for ( RootEntity extensionEntity : removedEntities ) {
            deleteExtensionMetadataByManager(extensionEntity);
        }
    }

    /**
     * Public comparison against system JARs only: identical names give Skip, the same root with a
     * different name gives Abort, and anything else gives Continue. Other extensions are not
     * considered.
     */
    public static Map<String, JarConflict> getSystemStrategyForManifest(ExtensionPackage xPackage) {
        List<String> systemJars = getBrilabexJarNames();
        List<String> packageJars = xPackage.getManifest().getJarResourceManifest();
        return compareSystemJarManifests("Deployment of extension", systemJars, packageJars, false);
    }

    /**
     * For each pending JAR, finds the first system JAR with the same root name (see getRootName).
     * The same full name gives Skip, or Continue when allowDuplicateOverride is set. The same root
     * with a different name gives Abort and is logged. No match gives Continue. Example: pending
     * util-1.3.jar shares the root "util-" with system util-1.2.jar and gives Abort; against
     * system util-1.3.jar it gives Skip.
     */
    private static Map<String, JarConflict> compareSystemJarManifests(String comparisonContext, List<String> system, List<String> pending, boolean allowDuplicateOverride) {
        Map<String, JarConflict> result = new HashMap<String, JarConflict>(pending.size());
        for (String pendingJarName : pending) {
            String rootName = getRootName(pendingJarName);
            String matchedJarName = collectionContainsValue(system, rootName);
            if (!StringUtilities.isNullOrEmpty(matchedJarName)) {
                if (matchedJarName.equals(pendingJarName)) {
                    if (allowDuplicateOverride) {
                        result.put(pendingJarName, JarConflict.Continue);
                    } else {
                        result.put(pendingJarName, JarConflict.Skip);
                    }
                } else {
                    result.put(pendingJarName, JarConflict.Abort);

                    Object logParams[] = new Object[]{comparisonContext, matchedJarName, pendingJarName};
                    logger.error("JAR conflict {} [existing: {}, package: {}]", logParams);
                }
            } else {
                // Custom extension development use-case where their logic needs other managed jars
                result.put(pendingJarName, JarConflict.Continue);
            }
        }

        return result;
    }

    /**
     * Works like compareSystemJarManifests, with one prior step: a root-name match in existing,
     * the installed version of the same package, gives Continue whatever the version. Example:
     * upgrading from util-1.2.jar to util-1.3.jar within one package gives Continue. The same pair
     * against another extension's deployed util-1.2.jar gives Abort.
     */
    private static Map<String, JarConflict> compareExtensionJarManifests(String comparisonContext, List<String> installed, List<String> pending, List<String> existing,
                                                                         boolean allowDuplicateOverride) {
        Map<String, JarConflict> result = new HashMap<String, JarConflict>(pending.size());
        for (String pendingJarName : pending) {
            String rootName = ExtensionPackageUtilities.getRootName(pendingJarName);
            String existingJarName = collectionContainsValue(existing, rootName);
            if (StringUtilities.isNonEmpty(existingJarName)) {
                result.put(pendingJarName, JarConflict.Continue);
            } else {
                String matchedJarName = collectionContainsValue(installed, rootName);
                if (StringUtilities.isNonEmpty(matchedJarName)) {
                    if (matchedJarName.equals(pendingJarName)) {
                        if (allowDuplicateOverride) {
                            result.put(pendingJarName, JarConflict.Continue);
                        } else {
                            result.put(pendingJarName, JarConflict.Skip);
                        }
                    } else {
                        result.put(pendingJarName, JarConflict.Abort);

                        Object logParams[] = new Object[]{comparisonContext, matchedJarName, pendingJarName};
                        logger.error("JAR conflict {} [existing: {}, package: {}]", logParams);
                    }
                } else {
                    result.put(pendingJarName, JarConflict.Continue);
                }
            }
        }

        return result;
    }

    /**
     * Keeps characters up to the first digit that is not followed by a letter, or that is the last
     * character, and drops that digit and everything after it. Example: "util-1.2.jar" gives
     * "util-". "x2y-1.0.jar" keeps the 2 because y follows it, giving "x2y-". "plain.jar" has no
     * such digit and is returned whole. "abc1" gives "abc".
     */
    private static String getRootName(String fullName) {
        int length = fullName.length();
        StringBuilder buffer = new StringBuilder();
        for (int index = 0; index < length; ++index) {
            char current = fullName.charAt(index);
            if ((index + 1) < length) {
                char next = fullName.charAt(index + 1);
                if (Character.isDigit(current) && !Character.isLetter(next)) {
                    break;
                }
            } else if (Character.isDigit(current)) {
                break;
            }
            buffer.append(current);
        }

        return buffer.toString();
    }

    /**
     * Returns the first element, in iteration order, whose root name equals value, or null when
     * none matches. The full element name is returned, not its root.
     */
    private static String collectionContainsValue(Collection<String> collection, String value) {
        String matchedValue = null;
        for (String s : collection) {
            String sRoot = getRootName(s);
            if (sRoot.equals(value)) {
                matchedValue = s;
                break;
            }
        }

        return matchedValue;
    }

    private static List<String> getBrilabexJarNames() {
        List<String> jarList = new ArrayList<String>();
        List<File> jarFiles = getBrilabexJarFiles();
        for (File f : jarFiles) {
            jarList.add(f.getName());
        }
        return jarList;
    }

    /**
     * Force-deletes every JAR accepted by JarFileFilter directly in the JAR deployment directory.
     * A failed deletion is logged and the loop continues. A missing directory makes listFiles
     * return null, and nothing is done.
     */
    public static void cleanJarDeploymentLocation() {
        File deploymentDir = new File(ExtensionPackageConstants.getJarResourceDeploymentLocation());
        JarFileFilter jarFilter = new JarFileFilter();
        File[] jars = deploymentDir.listFiles(jarFilter);
        if (jars != null) {
            for (File jar : jars) {
                try {
                    logger.info("Removing Extension JAR FileResource [jar: {}], which was probably loaded when associated ExtensionPackage was uninstalled.", jar.getName());
                    FileUtils.forceDelete(jar);
                } catch (IOException x) {
                    logger.warn("Problem removing Extension JAR FileResource [jar: {}] : {}", new Object[]{jar.getName(), x.getMessage(), x});
                }
            }
        }
    }


    /**
     * Per-JAR decisions. Abort is the only value that makes checkJarManifest throw. Skip marks a
     * JAR already present under the same name, or one to keep at undeploy. Continue covers new
     * JARs and replacements within one package. When strategies are merged, the more severe value
     * wins, in the order Continue < Skip < Abort.
     */
    public enum JarConflict {
        Continue,
        Skip,
        Abort
    }

    private static List<File> getBrilabexJarFiles() {
        // The container gives no real path for a WEB-INF/lib it serves from elsewhere (Jetty's
        // Maven plugin serves it from the project's dependencies): no jars are listed then.
        String tworxLibLocation = ExtensionPackageConstants.getWebInfLibLocation();
        // A null location yields an empty list. compareSystemJarManifests then finds no match and
        // gives Continue for every pending JAR.
        return tworxLibLocation == null ? new ArrayList<File>() : getJarFileList(new File(tworxLibLocation));
    }

    private static List<String> getDeployedExtensionJarNames() {
        List<String> jarList = new ArrayList<String>();
        List<File> jarFiles = getDeployedExtensionJarFiles();
        for (File f : jarFiles) {
            jarList.add(f.getName());
        }

        return jarList;
    }

    /**
     * Deployed extension JARs are read from the top level of the JAR deployment directory, the
     * same place cleanJarDeploymentLocation empties.
     */
    private static List<File> getDeployedExtensionJarFiles() {
        File deploymentDir = new File(ExtensionPackageConstants.getJarResourceDeploymentLocation());
        return getJarFileList(deploymentDir);
    }

    /**
     * Deletes each entity of the package through the manager for its type, skipping system objects
     * and localization tables. The first failure stops the rest.
     */
    public static void deleteExtensionsMetadata(ExtensionPackage entity) throws Exception {
        List<RootEntity> extensionEntities = entity.getExtensionEntities();
        for ( RootEntity extensionEntity : extensionEntities ) {
            deleteExtensionMetadataByManager(extensionEntity);
        }
    }

    /**
     * Entities that isDeletableEntity refuses are only logged. Otherwise the manager for the
     * entity type deletes the entity by name. A missing manager or a failed deletion is reported
     * as an INSTALL ExtensibilityException.
     */
    private static void deleteExtensionMetadataByManager(RootEntity entity) throws ExtensibilityException {
        String entityName = entity.getName();
        BrilabexRelationshipTypes entityType = entity.getEntityType();

        if ( isDeletableEntity(entity, entityType) ) {

            if (logger.isInfoEnabled()) {
                logger.info("Deleting [{}] Extension [{}] metadata...", entityType.toString(), entityName);
            }

            // delegate deletion to specific manager
            BaseManager manager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityType(entityType);
            if ( manager == null ) {
                String errorMsg = String.format("No EntityManager could be found [type: %s, entity: %s]", entityType.name(), entityName);
                throw new ExtensibilityException(ExtensionPackageManagementPhase.INSTALL, errorMsg);
            }

            try {
                manager.deleteEntity(entityName, "Deleting Extension Entity", false);
            } catch ( Exception e ) {
                throw new ExtensibilityException(ExtensionPackageManagementPhase.INSTALL, "Error occurred while deleting old extension entities prior to installation of new extension.", e);
            }
        } else if (logger.isInfoEnabled()) {
            logger.warn("Not Deleting Extension Entity [{}]/[{}]", entityType.toString(), entityName);
        }
    }

    /**
     * Returns false for system objects, editable system objects and localization tables, and true
     * for everything else.
     */
    private static Boolean isDeletableEntity(RootEntity entity, BrilabexRelationshipTypes entityType) {
        if ( entity.isSystemObject() || entity.isEditableSystemObject() ) {
            return Boolean.FALSE;
        } else if (entityType.equals(BrilabexRelationshipTypes.LocalizationTable)) {
            // localization tables are never removed by extension installation
            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }

    /**
     * Lists the upgrade-queue files whose names end in ".zip"; the match is case-sensitive. A
     * missing folder gives an empty array, because listFiles returns null. A ValidationException
     * while building the path is logged and also gives an empty array.
     */
    public static File[] getExtensionFilesFromUpgradeQueue() {
        File upgradeQueueFolder = null;
        try {
            upgradeQueueFolder = new SafeFile(ExtensionPackageConstants.getExtensionPackageUpgradeQueueLocation());
            File[] extensionUpgradeQueueZipFiles = upgradeQueueFolder.listFiles(new FilenameFilter(){
                @Override
                public boolean accept(File dir, String fileName) {
                    return fileName.endsWith(".zip");
                }    
            });
            return extensionUpgradeQueueZipFiles == null ? new File[0] : extensionUpgradeQueueZipFiles;
        } catch (ValidationException e) {
            logger.error("Error occurred while installing Extensions from the upgrade queue: {}", e.getMessage());
            return new File[0];
        }
    }

    /**
     * Installs everything in the upgrade queue as one upload. Each queued zip is extracted into a
     * subfolder of the queue named after it, and all packages are merged into one map, so
     * dependencies between queued packages are resolved together. Install errors are only logged.
     * Afterwards the queue folder, including zips and extracted folders, is deleted whatever the
     * install outcome. An extraction failure happens before the try, propagates, and leaves the
     * folder in place.
     */
    public static void installExtensionPackagesFromUpgradeQueue() throws Exception {
        Map<ExtensionPackage, ImportedEntityCollection> extractedPackages = new HashMap<ExtensionPackage, ImportedEntityCollection>();
        InfoTable extensionReports = ExtensionPackageUploader.createExtensionReportObject();
        String extensionPackageUpgradeQueueLocation = ExtensionPackageConstants.getExtensionPackageUpgradeQueueLocation();
        File extractTo;

        for( File extensionUpgradeQueueZipFile: getExtensionFilesFromUpgradeQueue()) {
            String fileName = extensionUpgradeQueueZipFile.getName();
            String packageName = getPackageNameFromZip(fileName);
            extractTo = new SafeFile(extensionPackageUpgradeQueueLocation).getChild(packageName);
            extractedPackages.putAll(extractExtensionPackages(extensionUpgradeQueueZipFile, extractTo));
        }

        try {
            if( ! extractedPackages.isEmpty()) {
                extensionReports = installExtensionPackages(extractedPackages, extensionReports, false);
                if(extensionReports != null)
                    logger.info(extensionReports.toJSON(new SerializationOptions()).toString());
            }
        } catch (Exception e) {
            logger.error("Error occurred while installing Extensions from the upgrade queue: {}", e.getMessage());
        } finally {
            FileUtils.deleteQuietly(new SafeFile(extensionPackageUpgradeQueueLocation));
        }
    }

    /**
     * Starts from the package's own report of removed entities that installed entities still use.
     * Then, for each removed entity, it adds every incoming entity whose dependencies reference
     * it. Example: a new version drops Thing T while its incoming entity E still depends on T. E
     * is added under T, and checkExistingManifest then refuses the upgrade.
     */
    protected static ExtensionsInUseCollection getIncomingExtensionRemovedEntitiesInUse(ExtensionPackage xPackage, List<RootEntity> removedEntities,
                                                                                        Map<ExtensionPackage, ImportedEntityCollection> extractedPackages) {
        ExtensionsInUseCollection extensionsInUse = xPackage.getRemovedEntitiesStillInUse(removedEntities);
        ImportedEntityCollection importedEntities = extractedPackages.get(xPackage);
        if(removedEntities != null && importedEntities != null) {
            for (RootEntity removedEntity : removedEntities) {
                EntityReferenceTypeMap inUseDependencies = new EntityReferenceTypeMap();
                EntityReference entityReference = new EntityReference(removedEntity);
                importedEntities.values().stream().
                        flatMap(collection -> collection.values().stream()).
                        filter(rootEntity -> rootEntity.getDependencies().containsMember(entityReference)).
                        forEach(inUseDependencies::addMember);

                if (inUseDependencies.size() > 0) {
                    extensionsInUse.addDependencies(removedEntity, inUseDependencies);
                }
            }
        }

        return extensionsInUse;
    }

    /**
     * Only optimized content is scanned. Each match of widgetRegex adds one category snippet,
     * built from group 3, the widget name. Example: "TW.IDE.Widgets.gauge = function" and
     * "TW.IDE.Widgets['gauge'] = FUNCTION" both yield "gauge". The pattern is compiled on each
     * call.
     */
    private static void addExtensionWidgetCategoryBlockIfNeeded(UIResourceRegistrationContent sourceContent, UIResourceRegistrationContent targetContent){
        String contentString;
        if(sourceContent.hasOptimizedContent()){
            contentString = sourceContent.getOptimizedContent().toString();
            Matcher m = Pattern.compile(widgetRegex).matcher(contentString);
            while(m.find()){
                targetContent.addContent(genExtensionWidgetCategoryCode(m.group(3)));
            }
        }
    }

    /**
     * Matches a widget defined as a property of TW.IDE.Widgets, either by dot or by quoted
     * bracket. It must be followed by optional spaces, "=", optional spaces and the word function
     * in any case; the lookahead checks this without consuming it. Group 3 excludes dots,
     * brackets, spaces, quotes and "=". The field is declared below its only user, but it is read
     * at call time, after class initialization has set it.
     */
    private static String widgetRegex = "TW\\.IDE\\.Widgets((\\.|\\[ *['|\"])([^\\.\\[\\] \"'=]+)( *['|\"] *\\])?)(?=( )*=( )*(?i:function))";

    private static UIResourceRegistrationContent genExtensionWidgetCategoryCode(String widgetName) {

        String snippet;
        UIResourceRegistrationContent content = new UIResourceRegistrationContent();
        // Reads the template file on every call and replaces each ${extension-name} placeholder
        // with the widget name; the match ignores case and allows spaces inside the braces. For
        // example, "${ Extension-Name }" becomes "gauge". If the template cannot be read, the
        // snippet is empty.
        snippet = getExtensionWidgetCategorySnippetTemplate().replaceAll("(?i)\\$\\{\\s*extension-name\\s*\\}", widgetName);
        content.addOptimizedContent(new StringBuilder(snippet));
        return content;
    }

    private static String getExtensionWidgetCategorySnippetTemplate() {
        try {
            // Any failure reading the template is logged as a warning, and an empty string is
            // returned instead of an exception.
            return StreamUtilities.readStreamToString(new FileInputStream(ExtensionPackageConstants.getExtensionCategorySnippetFilePath()));
        } catch (Exception ex) {
            logger.warn("Could not load extension category snippet template file.");
            return "";
        }
    }

    /**
     * Write the files from given extensionRoot path to a zip file
     */
    public static void writeZipFile(Path extensionRoot, SafeFile destZipLocation, Stream<Path> fileList) throws Exception {
        
        // Writes each path of fileList as an entry named by its path relative to extensionRoot.
        // Under root /a/ext, the relative path lib\x.jar becomes the entry "lib/x.jar". Each
        // path's bytes are copied with Files.copy, so a directory in the stream makes that call
        // fail. IOExceptions are wrapped in RuntimeException, because the forEach lambda cannot
        // throw checked exceptions. Both output streams are closed by try-with-resources; the
        // caller's fileList stream is not closed here.
        try (FileOutputStream fileOpStream = new FileOutputStream(destZipLocation); ZipOutputStream zipOpStream = new ZipOutputStream(fileOpStream);) {
            
            fileList.forEach(path -> {
                try {
                    String zipFilePath = extensionRoot.relativize(path).toString();
                    // The regex \\\\ matches one backslash, so backslash separators become the
                    // forward slashes used in zip entry names.
                    zipFilePath = zipFilePath.replaceAll("\\\\", "/");
                    zipOpStream.putNextEntry(new ZipEntry(zipFilePath));
                    Files.copy(path, zipOpStream);
                    zipOpStream.closeEntry();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                } 
            });
        }
    }
}
