package com.brilabex.system.subsystems.licensing;

import com.brilabex.extensibility.ExtensionLicenseInfo;
import com.brilabex.extensibility.ExtensionPackage;
import com.brilabex.logging.LogUtilities;
import com.brilabex.system.ContextType;

import org.slf4j.Logger;

/**
 * Static helpers that check extension licenses in and out around an extension import.
 */
public class LicenseForExtensionImport {

    private static Logger LOG = LogUtilities.getInstance().getApplicationLogger(LicensingSubsystem.class);
    private static final String LICENSE_MESSAGE_EXCEPTION = "Unable to check In license for {}";
    private static final String UNABLE_TO_FIND_LICENSE_FOR = "Unable to check In license {} for {}";

    private LicenseForExtensionImport() {
        //Empty Constructor
    }

    /**
     * Check out the licenses declared in the extension's manifest.
     * @return true if the manifest declares no licenses or at least one license was checked out.
     */
    public static boolean checkOutExtensionLicense(ExtensionPackage xPackage,
            IBaseLicenseManager licenseManager) {
        // A manifest with no license collection needs nothing checked out, so it passes without
        // calling the license manager.
        return ((xPackage.getManifest().getLicenseInfoColl() == null)
            || checkOutLicense(xPackage, licenseManager));
    }

    /**
     * Succeeds if any single license checks out. Each failing license is logged and skipped. If
     * loading the license map fails, this returns false, and the licenses already checked out are
     * not checked back in here.
     */
    private static boolean checkOutLicense(ExtensionPackage xPackage,
            IBaseLicenseManager licenseManager) {
        boolean isCheckedOut = false;
        // Attempt to check out licenses from the platform that are being used by the extension package
        // being imported.
        for (ExtensionLicenseInfo licenseInfo : xPackage.getManifest().getLicenseInfoColl()) {
            try {
                if (licenseManager.checkOutLicenseForExtensionImport(licenseInfo.getLicenseName())) {
                    isCheckedOut = true;
                }
            } catch (Exception ex) {
                LOG.warn(UNABLE_TO_FIND_LICENSE_FOR, licenseInfo.getLicenseName(), xPackage.getName());
            }
        }
        if (isCheckedOut) {
            try {
                LicensingSubsystem.getSubsystemInstance().loadThingLicenseMap(xPackage, ContextType.NONE);
            } catch (Exception ex) {
                LOG.error(LICENSE_MESSAGE_EXCEPTION, xPackage.getName());
                return false;
            }
        }
        return isCheckedOut;
    }

    /**
     * Expects a non-null license collection in the manifest. Unlike check-out, there is no null
     * check here.
     */
    public static void checkInExtensionLicense(ExtensionPackage xPackage,
            IBaseLicenseManager licenseManager, boolean updateLicenseMap) {
        boolean isCheckedIn = false;
        // Attempt to check in licenses from the platform that are being used by the extension package
        // being imported.
        for (ExtensionLicenseInfo licenseInfo : xPackage.getManifest().getLicenseInfoColl()) {
            try {
                licenseManager.checkInLicenseForExtensionImport(licenseInfo.getLicenseName());
                isCheckedIn = true;
            } catch (Exception ex) {
                LOG.warn(UNABLE_TO_FIND_LICENSE_FOR, licenseInfo.getLicenseName(), xPackage.getName());
            }
        }
        try {
            // The map is updated only when at least one check-in did not throw and the caller
            // asked for it. Errors are logged, not rethrown.
            if (isCheckedIn && updateLicenseMap) {
                LicensingSubsystem.getSubsystemInstance().removeEntityFromThingLicenseMap(xPackage);
            }
        } catch (Exception ex) {
            LOG.error(LICENSE_MESSAGE_EXCEPTION, xPackage.getName());
        }
    }
}
