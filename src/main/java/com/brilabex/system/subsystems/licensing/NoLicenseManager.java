/*
 * Stands in for a license manager when no license is installed. Most operations that read, change
 * or report license data throw a LicensingException carrying NO_LICENSE_EXCEPTION. Lifecycle calls
 * (close, commit, rollback), updateLicenseInfoTable, the setters and validateLicenseVersion do
 * nothing. Status queries answer without throwing by returning UNKNOWN, false, null or "-1", so
 * callers can check for a missing license without catching an exception.
 */
package com.brilabex.system.subsystems.licensing;

import com.brilabex.types.InfoTable;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;

public class NoLicenseManager implements IBaseLicenseManager {

    /**
     * Shared message for every throwing method here, so callers see the same text whichever
     * operation they attempted.
     */
    public static final String NO_LICENSE_EXCEPTION = "No license installed";

    @Override
    public LicenseManagerConstants.LicenseModelType getLicenseModelType() throws Exception {
        // UNKNOWN rather than PAID or TRIAL lets callers detect that no license model is active
        // without triggering the exception the other methods throw.
        return LicenseManagerConstants.LicenseModelType.UNKNOWN;
    }

    @Override
    public String acquireAllLicenseFeatures() throws Exception {
        throw new LicensingException(NO_LICENSE_EXCEPTION);
    }

    @Override
    public Boolean checkOutLicense(String featureName, String entityName) throws Exception {
        throw new LicensingException(NO_LICENSE_EXCEPTION);
    }

    /**
     * Returns false instead of throwing, unlike checkOutLicense, so an extension import simply
     * gets no checkout.
     */
    @Override
    public boolean checkOutLicenseForExtensionImport(String featureName) {
        return false;
    }

    @Override
    public void checkInLicenseForExtensionImport(String featureName) throws Exception {
        // The matching check-in still throws, so a caller that checks in after a false checkout
        // receives a LicensingException.
        throw new LicensingException(NO_LICENSE_EXCEPTION);
    }

    @Override
    public Boolean checkInLicense(String featureName, String entityName) throws Exception {
        throw new LicensingException(NO_LICENSE_EXCEPTION);
    }

    @Override
    public InfoTable getCurrentLicenseInfo() throws Exception {
        throw new LicensingException(NO_LICENSE_EXCEPTION);
    }

    @Override
    public void updateDaysRemainingField() throws Exception {
        throw new LicensingException(NO_LICENSE_EXCEPTION);
    }

    @Override
    public void updateServerNumberFields() throws Exception {
        throw new LicensingException(NO_LICENSE_EXCEPTION);
    }

    @Override
    public InfoTable getLicenseUsageData() throws Exception {
        throw new LicensingException(NO_LICENSE_EXCEPTION);
    }

    @Override
    public void purgeLicenseUsageData() throws Exception {
        throw new LicensingException(NO_LICENSE_EXCEPTION);
    }

    @Override
    public Integer getDaysUntilExpiration() {
        // Null rather than a day count, because there is no expiry to count down to; callers must
        // test for null before unboxing.
        return null;
    }

    @Override
    public void close() throws Exception {
        // NOOP
    }

    /**
     * Throws, while updateLicenseInfoTable below is a no-op, so only the access-table update
     * reports the missing license.
     */
    @Override
    public void updateLicenseAccessTable(LicensedGroup licensedGroup, String username) throws Exception {
        throw new LicensingException(NO_LICENSE_EXCEPTION);
    }


    @Override
    public void updateLicenseInfoTable(LicensedGroup licensedGroup) throws Exception {
        // NOOP
    }

    @Override
    public Set<String> getLastLoggedInUsers(LicensedGroup existingGroup) throws Exception {
        throw new LicensingException(NO_LICENSE_EXCEPTION);
    }

    @Override
    public InfoTable getUniqueAppNames() throws Exception {
        throw new LicensingException(NO_LICENSE_EXCEPTION);
    }

    @Override
    public InfoTable getUserGroupHighWaterMarkData(LicensedGroup licensedGroup, DateTime fromDate, DateTime toDate) throws Exception {
        throw new LicensingException(NO_LICENSE_EXCEPTION);
    }

    @Override
    public InfoTable getUserGroupUsageInfo(LicensedGroupCollection licensedGroupCollection, DateTime fromDate, DateTime toDate) throws Exception {
        throw new LicensingException(NO_LICENSE_EXCEPTION);
    }

    @Override
    public InfoTable getLastLoggedInUsersFromDate(LicensedGroup existingGroup, DateTime beginDate) throws Exception {
        throw new LicensingException(NO_LICENSE_EXCEPTION);
    }

    @Override
    public void resetLicenseFeatures(String licenseName) throws Exception {
        throw new LicensingException(NO_LICENSE_EXCEPTION);
    }

    @Override
    public void purgeLicensedUserAccessData() throws Exception {
        throw new LicensingException(NO_LICENSE_EXCEPTION);
    }

    @Override
    public Map<String, AtomicInteger> getLicenseUsageDataReportMap() throws Exception {
        throw new LicensingException(NO_LICENSE_EXCEPTION);
    }

    /**
     * Nothing is held that could be persisted, so commit and rollback have no effect.
     */
    @Override
    public void commit() {
        // NOOP
    }

    @Override
    public String getCustomerId() {
        // Fixed placeholder id; it is never derived from any license data.
        return "-1";
    }

    @Override
    public void rollback() {
        // NOOP
    }

    /**
     * The table is discarded, so getCurrentLicenseInfo still throws after this call.
     */
    @Override
    public void setCurrentLicenseInfo(InfoTable licenseInfoTable) {
    }

    /**
     * Never throws, so every vendor string passes validation while no license is installed.
     */
    @Override
    public void validateLicenseVersion(LicenseFeatureVendorString licenseFeatureVendorString) throws ViolatedLicenseException {
    }

    /**
     * The flag is ignored; this class keeps no state.
     */
    @Override
    public void setAcquireLicense(boolean acquireLicense) {
    }

    @Override
    public boolean isFeatureLicensed(String featureName) {
        // Every feature name reports as unlicensed.
        return false;
    }
}
