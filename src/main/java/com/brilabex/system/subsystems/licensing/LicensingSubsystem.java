package com.brilabex.system.subsystems.licensing;

import com.flexnet.licensing.client.IAdministration;
import com.flexnet.licensing.client.ILicenseManager;
import com.flexnet.licensing.client.ILicensing;
import com.flexnet.licensing.client.LicensingFactory;
import com.flexnet.lm.FlxException;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.collections.EntityReferenceNameMap;
import com.brilabex.extensibility.ExtensionLicenseInfo;
import com.brilabex.extensibility.ExtensionPackage;
import com.brilabex.extensibility.manifest.AssociatedEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.security.groups.Group;
import com.brilabex.system.BrilaBexServer;
import com.brilabex.system.ContextType;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.system.subsystems.Subsystem;
import com.brilabex.system.subsystems.SubsystemSingleton;
import com.brilabex.system.subsystems.UnStoppableSubsystem;
import com.brilabex.things.Thing;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.ux.mashups.Mashup;
import com.brilabex.security.users.User;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * Holds the licence of the platform. At start the licence sources are tried in the order of
 * LicensingStateMachine (license.bin, an online fetch, a capability response file, the client's
 * trusted storage) and the features found are acquired. Without a licence the platform runs on
 * NoLicenseManager, which refuses every check-out, until the installation grace period counted
 * from the installation date is over; then, and on an expired or violated licence, the platform is
 * shut down. The subsystem cannot be stopped or disabled.
 */
public class LicensingSubsystem extends Subsystem implements UnStoppableSubsystem {
    private static final Logger LOG = LogUtilities.getInstance().getApplicationLogger(LicensingSubsystem.class);
    private static final SubsystemSingleton<LicensingSubsystem> singleton = new SubsystemSingleton<>(LicensingSubsystem.class);

    /**
     * Days a new installation may run without a licence. Fixed: no setting changes it.
     */
    private static final int INSTALLATION_GRACE_PERIOD_DAYS = 30;

    /**
     * Thing templates whose things are not counted against the twx_things feature. None are
     * exempt.
     */
    public static final String[] EXCLUSION_LIST = new String[0];

    /**
     * The licence client's manager and administration, handed together to the fetcher and the
     * licence managers.
     */
    public static final class FlexTuple {
        public final ILicenseManager flexLicenseManager;
        public final IAdministration licenseAdministrator;

        FlexTuple(ILicenseManager flexLicenseManager, IAdministration licenseAdministrator) {
            this.flexLicenseManager = flexLicenseManager;
            this.licenseAdministrator = licenseAdministrator;
        }
    }

    private final LicensingSubsystemErrorHandler errorHandler = new LicensingSubsystemErrorHandler();
    /**
     * Starts as a NoLicenseManager, so every delegating method has a manager to call before
     * startSubsystem and after stopSubsystem. It is volatile so other threads see each swap.
     */
    private volatile IBaseLicenseManager licenseManager = new NoLicenseManager();
    private volatile boolean licenseInstalled = false;

    // entity name -> name of the extension licence that covers it
    private final Map<String, String> entityLicenseMap = new ConcurrentHashMap<>();
    // Brilabex group name -> licensed named group of an extension licence
    private final Map<String, LicensedGroup> namedGroupMap = new ConcurrentHashMap<>();

    public static LicensingSubsystem getSubsystemInstance() {
        return singleton.getInstance();
    }

    @Override
    protected void startSubsystem(ContextType contextType) throws Exception {
        String platformDir = getPlatformDir();
        // Built before the try, so the error reports below can name the license.bin path.
        String licenseFilePath = new File(platformDir, LicenseManagerConstants.LICENSE_FILE).getPath();
        try {
            // A licence client that cannot be loaded or started ends the start here with a
            // LicensingException.
            FlexTuple flexTuple = createFlexTuple(platformDir);
            LicensingStateMachine stateMachine = new LicensingStateMachine(
                    PlatformSettings.getInstance().getLicensingConnectionSettings(), INSTALLATION_GRACE_PERIOD_DAYS);
            stateMachine.intializeState(flexTuple);

            IBaseLicenseManager manager = null;
            // Acquisition is tried only when the state machine found some licence source.
            // Otherwise manager stays null and the grace-period check below decides.
            if (stateMachine.getLicenseInstalled()) {
                manager = acquireLicense(flexTuple, stateMachine, licenseFilePath, platformDir);
            }

            // A null manager means either that no licence was found or that every acquisition
            // attempt failed. Both are treated as running without a licence.
            if (manager == null) {
                if (stateMachine.getLicenseState() == LicensingStateMachine.LicenseState.LICENSE_INSTALL_GRACE_PERIOD_OVER) {
                    throw new ViolatedLicenseException("No license was installed within the installation grace period of "
                            + INSTALLATION_GRACE_PERIOD_DAYS + " days. Shutting down the platform!");
                }
                // NO_LICENSE_FILE is reported here even when acquireLicense has already reported
                // why a licence it found could not be used.
                errorHandler.analyzeFlexErrors(LicensingSubsystemErrorHandler.NO_LICENSE_FILE, licenseFilePath, null);
                LOG.warn("No license installed. The platform runs without licensed features until the installation grace period of {} days is over.",
                        INSTALLATION_GRACE_PERIOD_DAYS);
                this.licenseManager = new NoLicenseManager();
                this.licenseInstalled = false;
            } else {
                this.licenseManager = manager;
                this.licenseInstalled = true;
            }
        } catch (ViolatedLicenseException e) {
            // Reached from the grace-period throw above or from a ViolatedLicenseException raised
            // while features were acquired. The manager is reset before the shutdown starts, and
            // the rethrow makes the start fail.
            LOG.error(e.getMessage());
            this.licenseManager = new NoLicenseManager();
            this.licenseInstalled = false;
            BrilaBexServer.getInstance().shutDownPlatform(1);
            throw e;
        }
    }

    @Override
    protected void stopSubsystem(ContextType contextType) throws Exception {
        // The live manager is swapped out before it is closed, so concurrent callers get the
        // NoLicenseManager instead of a closed manager.
        IBaseLicenseManager manager = this.licenseManager;
        this.licenseManager = new NoLicenseManager();
        this.licenseInstalled = false;
        manager.close();
    }

    private FlexTuple createFlexTuple(String platformDir) throws Exception {
        try {
            ILicensing licensing = LicensingFactory.getLicensing(IdentityClient.IDENTITY_DATA, platformDir, LicenseID.getGuid());
            return new FlexTuple(licensing.getLicenseManager(), licensing.getAdministration());
        } catch (UnsatisfiedLinkError e) {
            errorHandler.analyzeFlexErrors(LicensingSubsystemErrorHandler.NO_FLEX_DLLS, platformDir, e);
            throw new LicensingException("Unable to load the licensing client", e);
        } catch (FlxException e) {
            errorHandler.analyzeFlexErrors(LicensingSubsystemErrorHandler.FLX_EXCEPTION, platformDir, e);
            throw new LicensingException("Unable to start the licensing client: " + e.getMessage(), e);
        }
    }

    /**
     * A licence file is tried as a paid licence, then as a trial. Capability responses and trusted
     * storage hold paid licences. Returns null when no licence could be acquired.
     */
    private IBaseLicenseManager acquireLicense(FlexTuple flexTuple, LicensingStateMachine stateMachine, String licenseFilePath,
            String platformDir) throws ViolatedLicenseException {
        // Only the LICENSE_EXISTS state counts as a licence file. Only then is the trial attempt
        // made and the failure reported as BAD_LICENSE_FILE against the file path.
        boolean fromFile = stateMachine.getLicenseState() == LicensingStateMachine.LicenseState.LICENSE_EXISTS;
        IBaseLicenseManager manager = null;
        try {
            manager = new PaidLicenseManager(flexTuple.flexLicenseManager, flexTuple.licenseAdministrator, licenseFilePath);
            manager.setAcquireLicense(stateMachine.getShouldAcquireLicense());
            LOG.info(manager.acquireAllLicenseFeatures());
            return manager;
        } catch (ViolatedLicenseException e) {
            throw e;
        } catch (Throwable e) {
            // The partly built paid manager is closed before the trial manager is created on the
            // same client objects.
            closeQuietly(manager);
            errorHandler.analyzeFlexErrors(fromFile ? LicensingSubsystemErrorHandler.BAD_LICENSE_FILE : LicensingSubsystemErrorHandler.FLX_EXCEPTION,
                    fromFile ? licenseFilePath : platformDir, e);
        }
        if (!fromFile) {
            return null;
        }
        // Cleared so that a failing trial constructor never makes closeQuietly close the paid
        // manager a second time.
        manager = null;
        try {
            manager = new TrialLicenseManager(flexTuple.flexLicenseManager, flexTuple.licenseAdministrator, licenseFilePath);
            LOG.info(manager.acquireAllLicenseFeatures());
            return manager;
        } catch (ViolatedLicenseException e) {
            throw e;
        } catch (Throwable e) {
            closeQuietly(manager);
            errorHandler.analyzeFlexErrors(LicensingSubsystemErrorHandler.BAD_LICENSE_FILE, licenseFilePath, e);
        }
        return null;
    }

    /**
     * A close failure is logged only at debug level, so it cannot replace the acquisition error
     * that is being reported.
     */
    private static void closeQuietly(IBaseLicenseManager manager) {
        if (manager != null) {
            try {
                manager.close();
            } catch (Exception e) {
                LOG.debug("Unable to close license manager: {}", e.getMessage());
            }
        }
    }

    /**
     * The folder of the platform settings, where license.bin and the capability responses lie.
     */
    private static String getPlatformDir() {
        // The environment variable takes precedence over a system property of the same name.
        // LicenseManagerConstants.PLATFORM_DIR is used when neither is set.
        String platformDir = System.getenv(PlatformSettings.ENV_VAR);
        if (platformDir == null) {
            platformDir = System.getProperty(PlatformSettings.ENV_VAR);
        }
        return platformDir != null ? platformDir : LicenseManagerConstants.PLATFORM_DIR;
    }

    //
    // transactions
    //
    public void commit() {
        licenseManager.commit();
    }

    public void rollback() {
        licenseManager.rollback();
    }

    //
    // licence information
    //
    public boolean isLicenseInstalled() {
        return licenseInstalled;
    }

    public boolean isFeatureLicensed(String featureName) {
        return licenseManager.isFeatureLicensed(featureName);
    }

    /**
     * The licence GUID of this installation.
     */
    public String GetInstanceId() throws Exception {
        return LicenseID.getGuid();
    }

    public String GetCustomerId() {
        return licenseManager.getCustomerId();
    }

    /**
     * "paid", "trial" or "internal"; null when no licence is installed.
     */
    public String GetCurrentLicenseModelType() throws Exception {
        LicenseManagerConstants.LicenseModelType type = licenseManager.getLicenseModelType();
        // UNKNOWN becomes null. Any other model is its enum name in lower case, so PAID gives
        // "paid".
        return type == LicenseManagerConstants.LicenseModelType.UNKNOWN ? null : type.name().toLowerCase();
    }

    public Integer GetDaysRemainingInLicense() {
        return licenseManager.getDaysUntilExpiration();
    }

    public InfoTable GetLicenseUsageData() throws Exception {
        return licenseManager.getLicenseUsageData();
    }

    /**
     * The rows of the current licence information for one feature; empty when it is not licensed.
     */
    public InfoTable GetCurrentLicenseFeatureInfo(String featureName) throws Exception {
        InfoTable licenseInfo = licenseManager.getCurrentLicenseInfo();
        // Only the columns are copied, so the result has the licence-info shape even when no row
        // matches.
        InfoTable result = licenseInfo.cloneStructure();
        for (ValueCollection row : licenseInfo.getRows()) {
            // The match is exact and case-sensitive. A null featureName matches no row.
            if (featureName != null && featureName.equals(row.getStringValue(LicenseManagerConstants.FEATURE_NAME))) {
                result.addRow(row);
            }
        }
        return result;
    }

    /**
     * Null when the feature has no row or the row no such field.
     */
    public String getCurrentLicenseInfoFieldValue(String featureName, String fieldName) throws Exception {
        ValueCollection row = GetCurrentLicenseFeatureInfo(featureName).getFirstRow();
        return row != null ? row.getStringValue(fieldName) : null;
    }

    /**
     * Licensing metrics go out with the phone-home report only for installed, non-internal
     * licences.
     */
    public boolean shouldReportMetricsForPhoneHome() {
        try {
            // Any failure while reading the model type means no metrics are reported. It is never
            // passed on to the phone-home caller.
            return licenseInstalled && licenseManager.getLicenseModelType() != LicenseManagerConstants.LicenseModelType.INTERNAL;
        } catch (Exception e) {
            return false;
        }
    }

    //
    // check-out and check-in of entities
    //

    /**
     * The feature an entity counts against: the extension licence that covers it, else
     * twx_things, twx_named_user or twx_mashup_builder; null for other entities.
     */
    public String getFeatureNameFromEntity(RootEntity entity) {
        // A mapping from an extension licence takes precedence over the type-based features, and
        // this includes Things whose template is in EXCLUSION_LIST.
        String extensionLicense = entityLicenseMap.get(entity.getName());
        if (extensionLicense != null) {
            return extensionLicense;
        }
        if (entity instanceof Thing) {
            String templateName = ((Thing) entity).getThingTemplateName();
            // A Thing whose template is listed counts against no feature.
            if (Arrays.asList(EXCLUSION_LIST).contains(templateName)) {
                return null;
            }
            return LicenseManagerConstants.TWX_THINGS;
        }
        if (entity instanceof User) {
            return LicenseManagerConstants.TWX_NAMED_USER;
        }
        if (entity instanceof Mashup) {
            return LicenseManagerConstants.TWX_MASHUP_BUILDER;
        }
        return null;
    }

    public boolean checkOutLicense(String featureName, String entityName) throws Exception {
        // A null answer from the manager counts as a refused check-out.
        return Boolean.TRUE.equals(licenseManager.checkOutLicense(featureName, entityName));
    }

    public void checkInLicense(String featureName, String entityName) throws Exception {
        licenseManager.checkInLicense(featureName, entityName);
    }

    //
    // extension licences
    //
    public boolean checkOutLicense(ExtensionPackage xPackage) {
        return LicenseForExtensionImport.checkOutExtensionLicense(xPackage, licenseManager);
    }

    public void checkInLicenseForExtension(ExtensionPackage xPackage, boolean updateLicenseMap) {
        LicenseForExtensionImport.checkInExtensionLicense(xPackage, licenseManager, updateLicenseMap);
    }

    /**
     * Returns the licences of the package, then maps its licensed entities and groups again.
     */
    public void resetExtensionLicenses(ExtensionPackage xPackage) throws Exception {
        // A package without a manifest or licence information keeps its current mappings.
        if (xPackage.getManifest() == null || xPackage.getManifest().getLicenseInfoColl() == null) {
            return;
        }
        for (ExtensionLicenseInfo licenseInfo : xPackage.getManifest().getLicenseInfoColl()) {
            licenseManager.resetLicenseFeatures(licenseInfo.getLicenseName());
        }
        // The old entries are removed before the reload, so entities that are no longer licensed
        // in the manifest lose their mapping.
        removeEntityFromThingLicenseMap(xPackage);
        loadThingLicenseMap(xPackage, ContextType.NONE);
    }

    /**
     * Records which licence covers each licensed entity of the package, and its licensed named
     * groups.
     */
    public void loadThingLicenseMap(ExtensionPackage xPackage, ContextType contextType) throws Exception {
        // Without licence information nothing is recorded, and this includes the named groups of
        // the associated entities.
        if (xPackage.getManifest() == null || xPackage.getManifest().getLicenseInfoColl() == null) {
            return;
        }
        for (AssociatedEntity associatedEntity : xPackage.getManifest().getAssociatedEntities()) {
            // When several licences list the same entity, the last one in the collection is kept.
            for (ExtensionLicenseInfo licenseInfo : xPackage.getManifest().getLicenseInfoColl()) {
                if (licenseInfo.containsLicensedEntity(associatedEntity.getName())) {
                    entityLicenseMap.put(associatedEntity.getName(), licenseInfo.getLicenseName());
                }
            }
            LicensedGroupCollection licensedGroups = associatedEntity.getLicensedGroupCollection();
            if (licensedGroups != null) {
                for (LicensedGroup licensedGroup : licensedGroups.list()) {
                    // Only named groups are recorded. Other group types are not checked here.
                    if (licensedGroup.getType() == LicensedGroup.LicensedGroupType.named) {
                        // Entries are keyed by group name, so a later package that uses the same
                        // name replaces the earlier entry.
                        namedGroupMap.put(licensedGroup.getName(), licensedGroup);
                    }
                }
            }
        }
    }

    public void removeEntityFromThingLicenseMap(ExtensionPackage xPackage) {
        // Removal needs only a manifest, not licence information.
        if (xPackage.getManifest() == null) {
            return;
        }
        for (AssociatedEntity associatedEntity : xPackage.getManifest().getAssociatedEntities()) {
            entityLicenseMap.remove(associatedEntity.getName());
            LicensedGroupCollection licensedGroups = associatedEntity.getLicensedGroupCollection();
            if (licensedGroups != null) {
                for (LicensedGroup licensedGroup : licensedGroups.list()) {
                    // The two-argument remove deletes the entry only while it still holds this
                    // package's LicensedGroup, by equals. A group that another package registered
                    // later keeps its entry.
                    namedGroupMap.remove(licensedGroup.getName(), licensedGroup);
                }
            }
        }
    }

    /**
     * Name of the extension licence that covers the entity; null when none does.
     */
    public String getEntityAssociatedAppLicenseName(String entityName) {
        return entityLicenseMap.get(entityName);
    }

    /**
     * An entity that no extension licence covers is open to all; otherwise its licence must be
     * licensed.
     */
    public boolean hasLicensedAccess(String entityName) {
        String licenseName = entityLicenseMap.get(entityName);
        // Only entities mapped to an extension licence are restricted.
        return licenseName == null || isFeatureLicensed(licenseName);
    }

    //
    // licensed named groups
    //
    public boolean canAddUserToLicenseNamedGroup(Group group, EntityReference member) throws Exception {
        EntityReferenceCollection newMembers = new EntityReferenceCollection();
        newMembers.add(member);
        return canAddUsersToLicenseNamedGroup(group, newMembers);
    }

    /**
     * A group that is a licensed named group may hold no more users than its licence feature
     * (licence name + "_named") counts, unless that feature is uncounted or not enforced.
     */
    public boolean canAddUsersToLicenseNamedGroup(Group group, EntityReferenceCollection newMembers) throws Exception {
        LicensedGroup licensedGroup = namedGroupMap.get(group.getName());
        if (licensedGroup == null) {
            return true;
        }
        // A named group whose feature has no current licence row accepts no new members.
        ValueCollection feature = GetCurrentLicenseFeatureInfo(licensedGroup.getFeatureName()).getFirstRow();
        if (feature == null) {
            LOG.warn("Group {} is licensed by {}, which is not licensed", group.getName(), licensedGroup.getFeatureName());
            return false;
        }
        String total = feature.getStringValue(LicenseManagerConstants.TOTAL_FEATURE_COUNT);
        // A missing total or UNCOUNTED means the group has no size limit.
        if (total == null || LicenseManagerConstants.UNCOUNTED.equals(total.trim())) {
            return true;
        }
        // The set counts each user name once, so adding an existing member does not use another
        // seat. For example, 4 members plus 2 new users, one of whom is already a member, gives 5,
        // and a total of "5" allows the add.
        Set<String> users = new HashSet<>();
        // Only User members count. New members of any other type are skipped.
        EntityReferenceNameMap currentUsers = group.getMembers().get(BrilabexRelationshipTypes.User);
        if (currentUsers != null) {
            users.addAll(currentUsers);
        }
        for (EntityReference newMember : newMembers) {
            if (newMember.getType() == BrilabexRelationshipTypes.User) {
                users.add(newMember.getName());
            }
        }
        // A total that is neither UNCOUNTED nor a whole number throws NumberFormatException here.
        long licenseCount = Long.parseLong(total.trim());
        if (users.size() <= licenseCount) {
            return true;
        }
        // IS_ENFORCED must be "true", in any case, for the limit to refuse the add. A null value
        // or any other value lets the group grow beyond it, with a warning.
        if (!Boolean.parseBoolean(feature.getStringValue(LicenseManagerConstants.IS_ENFORCED))) {
            LOG.warn("Group {} exceeds its {} licenses of {}, which is not enforced", group.getName(), licenseCount, licensedGroup.getFeatureName());
            return true;
        }
        return false;
    }
}
