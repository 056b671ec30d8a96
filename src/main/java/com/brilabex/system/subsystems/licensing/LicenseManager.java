/*
 * Provides the shared base for license handling on top of a FlexNet client, leaving
 * acquireAllLicenseFeatures to subclasses. A subclass can call acquireAllFlxFeatures to acquire
 * each eligible non-internal feature, and updateLicenseInfoTable(List) to turn the client's
 * features into rows of the info table held by LicenseFeatureSummary. That second method also
 * captures the model type and customer id. Checkouts and checkins are delegated to the summary
 * using that model type. commit and rollback first recompute in-use and available counts for rows
 * named in the summary's pending transactions. Usage history, user access and high-water-mark
 * queries go to LicenseUsageData, the instance the summary is built on.
 */
package com.brilabex.system.subsystems.licensing;

import com.flexnet.licensing.client.IAdministration;
import com.flexnet.licensing.client.IFeature;
import com.flexnet.licensing.client.ILicense;
import com.flexnet.licensing.client.ILicenseManager;
import com.flexnet.lm.FlxException;
import com.brilabex.cache.CacheProvider;
import com.brilabex.cache.SharedLongCounter;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.platform.common.EntityVersion;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;

/**
 * Class for performing license checkout/checkin
 * Keeps track of number of times licenses are checked out
 */
public abstract class LicenseManager implements IBaseLicenseManager {

    private static Logger LOG = LogUtilities.getInstance().getApplicationLogger(LicenseManager.class);

    protected ILicenseManager flexLicenseManager;
    protected IAdministration licenseAdministrator;
    protected LicenseFeatureSummary licenseFeatureSummary;
    protected LicenseUsageData licenseUsageData;
    /**
     * Default path only; each constructor replaces it with the path it is given.
     */
    protected String absoluteLicenseFileName = LicenseManagerConstants.LICENSE_FILE_ABSOLUTE_PATH;
    protected boolean acquireLicenses = true;
    /**
     * Compared only against "0" in acquireAllFlxFeatures, where that value turns off license
     * version validation.
     */
    String majorVersion = "9";
    String minorVersion = "3";
    /**
     * Taken from the vendor string of the last feature processed by updateLicenseInfoTable(List),
     * and null until then; it is passed to every checkout, checkin, purge and reset call.
     */
    private String modelType;
    /**
     * "-1" marks that no customer id has been read yet, so updateLicenseInfoTable(List) keeps
     * trying features until one has a non-blank notice.
     */
    private String customerId = "-1";
    private SharedLongCounter sharedAuditPerDayCache;
    private static CacheProvider cacheProvider = CacheProvider.getInstance();


    /**
     * Hands the summary the same LicenseUsageData instance this class holds; the other constructor
     * differs only in giving that instance an EntityCounter.
     */
    protected LicenseManager(ILicenseManager flexLicenseManager, IAdministration licenseAdministrator, String absoluteLicenseFilePath) throws Exception{

        this.flexLicenseManager = flexLicenseManager;
        this.licenseAdministrator = licenseAdministrator;
        this.licenseUsageData = new LicenseUsageData();
        this.licenseFeatureSummary = new LicenseFeatureSummary(licenseUsageData);
        this.absoluteLicenseFileName = absoluteLicenseFilePath;
    }

    LicenseManager(ILicenseManager flexLicenseManager, IAdministration licenseAdministrator, String absoluteLicenseFilePath,
                   EntityCounter entityCounter) throws Exception {
        this.flexLicenseManager = flexLicenseManager;
        this.licenseAdministrator = licenseAdministrator;
        this.licenseUsageData = new LicenseUsageData(entityCounter);
        this.licenseFeatureSummary = new LicenseFeatureSummary(licenseUsageData);
        this.absoluteLicenseFileName = absoluteLicenseFilePath;
    }

    public abstract String acquireAllLicenseFeatures() throws Exception;

    /**
     * Checkout and checkin share issueOrReleaseLicense, with the boolean choosing the direction
     * (true checks out); commit and rollback later recompute the table counts from the summary's
     * transaction list.
     */
    public Boolean checkOutLicense(String featureName, String entityName) throws Exception {
        return licenseFeatureSummary.issueOrReleaseLicense(modelType, featureName, true, entityName);
    }

    public boolean checkOutLicenseForExtensionImport(String featureName){
        return licenseFeatureSummary.checkOutLicenseForExtensionImport(modelType, featureName);
    }

    public void checkInLicenseForExtensionImport(String featureName) throws Exception {
        licenseFeatureSummary.checkInLicenseForExtensionImport(modelType, featureName);
    }

    public Boolean checkInLicense(String featureName, String entityName) throws Exception {
        return licenseFeatureSummary.issueOrReleaseLicense(modelType, featureName, false, entityName);
    }

    /**
     * Usage data is refreshed before the summary's table is read.
     */
    public InfoTable getCurrentLicenseInfo() throws Exception {
        refreshLicenseInfo();
        return licenseFeatureSummary.getLicenseInfoTable();
    }

    public void updateDaysRemainingField() throws Exception {
        licenseFeatureSummary.updateDaysRemainingField();
    }

    public void updateServerNumberFields() throws Exception {
        licenseFeatureSummary.updateServerNumberFields();
    }
    public void setCurrentLicenseInfo(InfoTable licenseInfoTable) {
        licenseFeatureSummary.setLicenseInfoTable(licenseInfoTable);
    }

    private void refreshLicenseInfo() throws Exception {
        licenseUsageData.refreshLicenseUsageData();
    }

    public InfoTable getLicenseUsageData() throws Exception {
        return licenseUsageData.getLicenseUsageData();
    }
    void setLicenseUsageData(LicenseUsageData licenseUsageData) {
        this.licenseUsageData =licenseUsageData;
    }

    public Map<String, AtomicInteger> getLicenseUsageDataReportMap() {
    	return licenseUsageData.getPreviousMonthLicenseUsageDataReportMap();
    }

    public InfoTable getUniqueAppNames() throws Exception {
        return licenseFeatureSummary.getUniqueAppNames();
    }

    public InfoTable getUserGroupHighWaterMarkData(LicensedGroup licensedGroup, DateTime fromDate, DateTime toDate) throws Exception {
        return licenseUsageData.getUserGroupHighWaterMarkData(licensedGroup, fromDate, toDate);
    }

    public InfoTable getUserGroupUsageInfo(LicensedGroupCollection licensedGroupCollection, DateTime fromDate, DateTime toDate) throws Exception {
        return licenseUsageData.getUserGroupUsageInfo(licensedGroupCollection, fromDate, toDate);
    }

    public void purgeLicenseUsageData() throws Exception {
        // The purge receives the model type and the rows of the current info table.
        licenseUsageData.purgeLicenseHistory(modelType, licenseFeatureSummary.getLicenseInfoTable().getRows());
    }

    public void purgeLicensedUserAccessData() throws Exception {
        licenseUsageData.purgeLicensedUserAccessData();
    }

    public void updateLicenseAccessTable(LicensedGroup licensedGroup, String username) throws Exception {
        licenseUsageData.addUserAccessEvent(licensedGroup, username);
    }

    public Set<String> getLastLoggedInUsers(LicensedGroup existingGroup) throws Exception {
        return licenseUsageData.getLastLoggedInUsers(existingGroup);
    }

    public InfoTable getLastLoggedInUsersFromDate(LicensedGroup existingGroup, DateTime beginDate) throws Exception {
        return licenseUsageData.getLastLoggedInUsersFromDate(existingGroup, beginDate);
    }

    public void validateLicenseVersion(LicenseFeatureVendorString licenseFeatureVendorString) throws ViolatedLicenseException {
        // Versions must be 8.1 or higher
        EntityVersion version = licenseFeatureVendorString.getEntityVersion();
        // Throws when no version is present, when the major number is below 8, or when it is 8
        // with a minor below 1; for example 8.0 and 7.9 fail while 8.1 and 9.0 pass.
        if (version == null ||
                (version.getEntityMajor() <= 8 && (version.getEntityMajor() != 8  || version.getEntityMinor() < 1))) {
           throw new ViolatedLicenseException("License version " + licenseFeatureVendorString.getVersion() + " must be 8.1 or greater");
        }
    }

    public void setAcquireLicense(boolean acquireLicenses) {
        this.acquireLicenses = acquireLicenses;
    }

    /**
     * Synchronized on this manager, so acquisitions through it never overlap. Returns true only
     * when the client hands back a license object and false for null; a FlxException is logged and
     * rethrown as LicensingException.
     */
    synchronized protected Boolean flxAcquireLicense(String feature, String productName, String version, long count) throws Exception {
        Boolean status = false;
        try {
            ILicense license = flexLicenseManager.acquire(feature, version, count);
            if (license != null) {
                LOG.info("Successfully acquired feature {}, version {}, count {}",license.getName(), license.getVersion(), license.getCount());
                status = true;
            }
            return status;
        } catch (FlxException e) {
            String result =  "Unable to acquire " + feature + ": " + e.getMessage() + e.getStackTrace().toString();
            LOG.error("Unable to acquire {}, error message is {}", feature, e.getMessage());
            LogUtilities.logExceptionDetails(this.getClass(), e);
            throw new LicensingException(result);
        }
    }


    public void updateLicenseInfoTable(LicensedGroup licensedGroup) throws Exception {
        licenseFeatureSummary.updateAvailableCount(licensedGroup);
    }

    // updates the in-memory licenseTable InUseFeatureCount column
    // called on commit and rollback of a checkin/checkout
    private void updateLicenseInfoTable() throws Exception {
        List<LicenseFeatureSummary.LicenseUsageTransaction> licenseUsageTransactionList = licenseFeatureSummary.getTransactionList();
        // Nothing to recompute when no checkins or checkouts are pending.
        if (licenseUsageTransactionList.isEmpty()) return;

        // get features and product names of all checked-in/checked-out features in this transaction
        for(LicenseFeatureSummary.LicenseUsageTransaction licenseUsageTransaction : licenseUsageTransactionList) {
            String usedFeatureName = licenseUsageTransaction.featureName;
            String usedProductName = licenseUsageTransaction.productName;

            // Every row is scanned for each transaction and matched on both product and feature
            // name, so one transaction can update several rows.
            for (ValueCollection valueCollection : licenseFeatureSummary.getLicenseInfoTable().getRows()) {
                String featureName = valueCollection.getStringValue(LicenseManagerConstants.FEATURE_NAME);
                String productName = valueCollection.getStringValue(LicenseManagerConstants.PRODUCT_NAME);

                if (featureName != null && productName != null && productName.equals(usedProductName) && featureName.equals(usedFeatureName)) {
                    // The in-use value is read from the usage data's latest count rather than
                    // adjusted here.
                    Integer inUseCount = licenseUsageData.getLastInUseCount(featureName);
                    valueCollection.SetIntegerValue(LicenseManagerConstants.IN_USE_FEATURE_COUNT, inUseCount);
                    String licenseCountStr = valueCollection.getStringValue(LicenseManagerConstants.TOTAL_FEATURE_COUNT).trim();
                    //check whether there is a limit imposed on concurrent use
                    if (!LicenseManagerConstants.UNCOUNTED.equals(licenseCountStr)) {
                        // Total is stored as text: for a counted feature with total "25" and 4 in
                        // use, available becomes 21, while an "uncounted" row keeps its available
                        // value. A non-numeric total throws, and commit or rollback only logs it.
                        long licenseCount = Long.parseLong(licenseCountStr);
                        long availableCount = licenseCount - inUseCount;
                        valueCollection.SetStringValue(LicenseManagerConstants.AVAILABLE_FEATURE_COUNT, availableCount);
                    }
                }
            }
        }
    }
    /**
     * Returns true, or throws LicensingException when reading a vendor string fails with
     * IOException.
     */
    protected Boolean updateLicenseInfoTable(List<IFeature> features) throws Exception{
        try {
            for (IFeature feature : features) {
                // Features without a vendor string are skipped entirely, including for the
                // customer id.
                if (StringUtilities.isNullOrEmpty(feature.getVendorString())) continue;
                if ("-1".equals(customerId)) {
                    setCustomerId(feature);
                }
                LicenseFeatureVendorString vendorString = new LicenseFeatureVendorString(feature.getVendorString());
                String productName = vendorString.getProductName();
                // Overwritten on every feature, so the last feature with a vendor string decides
                // the model type.
                modelType = vendorString.getModelType();

                // Internal features get no table row; they are written to the database as a
                // shutdown transaction, enforced or not.
                if (Boolean.valueOf(vendorString.getIsInternal())) {
                    LicenseTransactionType transactionType = LicenseTransactionType.SHUTDOWN_NOT_ENFORCED;
                    Long inUseCount = 0L;
                    if (Boolean.valueOf(vendorString.getIsEnforced())) {
                        transactionType = LicenseTransactionType.SHUTDOWN_ENFORCED;
                        String delayedEnforcementDays = vendorString.getDelayedEnforcementDays();
                        if (!StringUtilities.isNullOrEmpty(delayedEnforcementDays)) {
                            try {
                                // For enforced internal features the in-use argument carries the
                                // delayed enforcement days, so " 30 " becomes 30; a blank value
                                // leaves 0, and an unparsable one is logged and also gives 0.
                                inUseCount = Long.valueOf(delayedEnforcementDays.trim());
                            } catch (NumberFormatException ex) {
                                inUseCount = 0L;
                                LOG.error("Unable to parse delayed enforcement days because {} is not a number", delayedEnforcementDays);
                            }
                        }
                    }
                    licenseFeatureSummary.writeLicenseInfoToDB(productName, modelType, feature.getName(), null, inUseCount, transactionType);
                    continue;
                }
                ValueCollection row = new ValueCollection();
                row.SetStringValue(LicenseManagerConstants.PRODUCT_NAME, productName);
                row.SetStringValue(LicenseManagerConstants.IS_ENFORCED, vendorString.getIsEnforced());
                IFeature.AcquisitionStatus status = feature.getAcquisitionStatus();
                // A row is added only when the feature has an acquisition status; otherwise the
                // partly filled row is dropped.
                if (status != null) {
                    row.SetStringValue(LicenseManagerConstants.FEATURE_NAME, feature.getName());
                    Integer inUseCount = licenseUsageData.getLastInUseCount(feature.getName());
                    long availableCount = feature.getAvailableAcquisitionCount();
                    // An availability of Integer.MAX_VALUE marks an unlimited feature, so both
                    // counts show "uncounted"; otherwise available is max minus in use, so a max
                    // of 10 with 3 in use gives 7.
                    if (availableCount == Integer.MAX_VALUE) {
                        row.SetStringValue(LicenseManagerConstants.AVAILABLE_FEATURE_COUNT, LicenseManagerConstants.UNCOUNTED);
                        row.SetStringValue(LicenseManagerConstants.TOTAL_FEATURE_COUNT, LicenseManagerConstants.UNCOUNTED);
                    } else {
                        row.SetStringValue(LicenseManagerConstants.TOTAL_FEATURE_COUNT, feature.getMaxCount());
                        row.SetStringValue(LicenseManagerConstants.AVAILABLE_FEATURE_COUNT, feature.getMaxCount() - inUseCount);
                    }
                    row.SetIntegerValue(LicenseManagerConstants.IN_USE_FEATURE_COUNT, inUseCount);
                    row.SetStringValue(LicenseManagerConstants.VERSION,  feature.getVersion());
                    // print the date in a common format
                    Date expiration = feature.getExpiration();
                    if (expiration != null) {
                        // A new formatter is built for each row because SimpleDateFormat is not
                        // thread-safe.
                        SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd");
                        row.SetStringValue(LicenseManagerConstants.EXPIRATION_DATE, myFormat.format(expiration));
                    }
                    else {
                        // license that has no expiry
                        row.SetStringValue(LicenseManagerConstants.EXPIRATION_DATE, LicenseManagerConstants.PERMANENT);
                    }
                    licenseFeatureSummary.addRow(row);
                }
            }
        } catch (IOException e) {
            LogUtilities.logExceptionDetails(this.getClass(), e);
            throw new LicensingException(e.getMessage());
        }
        return true;
    }

    /**
     * Requests each feature's full max count when the feature has a vendor string, passes version
     * validation and is not internal. A validation or acquisition failure throws and stops the
     * loop, so later features stay unacquired.
     */
    protected void acquireAllFlxFeatures(List<IFeature> trialFeatures) throws Exception {

        // acquire all unacquired features in the list
        for(IFeature feature: trialFeatures) {
            long availableCount = feature.getAvailableAcquisitionCount();
            // Skips features whose whole count is taken; a feature with a max count of 0 is still
            // attempted.
            if((feature.getMaxCount() != 0) && (availableCount == 0)) continue;
            if (StringUtilities.isNullOrEmpty(feature.getVendorString())) continue;

            LicenseFeatureVendorString vendorString = new LicenseFeatureVendorString(feature);

            // Validation is skipped only when majorVersion is "0".
            if (!majorVersion.equals("0")) {
                validateLicenseVersion(vendorString);
            }
            if (Boolean.valueOf(vendorString.getIsInternal())) continue;

            String productName = vendorString.getProductName();

            flxAcquireLicense(feature.getName(), productName, feature.getVersion(), feature.getMaxCount());
        }
    }

    public void resetLicenseFeatures(String licenseName) throws Exception {
        // Null or blank names are ignored rather than passed on.
        if (StringUtils.isNotBlank(licenseName)) {
            licenseFeatureSummary.resetLicenseFeatures(licenseName, modelType);
        }
    }

    public void close() throws Exception {
        licenseFeatureSummary.close();
    }

    public void setLicenseInfoTable(LicenseFeatureSummary licenseFeatureSummary) {
        this.licenseFeatureSummary = licenseFeatureSummary;
    }

    /**
     * Returns null instead of throwing when the summary cannot compute the expiry.
     */
    public Integer getDaysUntilExpiration() {
        try {
            return this.licenseFeatureSummary.getDaysToExpiry();
        } catch (Exception ex) {
            LOG.error("Unable to calculate days to expiration because {}", ex.getMessage());
            return null;
        }
    }

    public String getCustomerId() {
        return this.customerId;
    }

    private void setCustomerId(IFeature feature) {
        String notice = feature.getNotice();
        if (StringUtils.isNotBlank(notice)) {
            // Keeps the trimmed text before the first "~", so "A12 ~ B" gives "A12"; a blank
            // notice leaves the id unchanged.
            this.customerId = notice.split("~")[0].trim();
        }
    }

    /**
     * Retrieves the number of internal features of an Entitlement Token
     */
    protected int getInternalFeaturesCount(List<IFeature> features) throws Exception {
        int internalFeatureCount = 0;
        for (IFeature feature : features) {
            if (StringUtilities.isNullOrEmpty(feature.getVendorString())) continue;
            LicenseFeatureVendorString vendorString = new LicenseFeatureVendorString(feature);
            if (Boolean.valueOf(vendorString.getIsInternal())) {
                internalFeatureCount += 1;
            }
        }
        return internalFeatureCount;
    }

    /**
     * The table is recomputed from the pending transactions before the summary commits. Failures
     * there are only logged, so the summary's commit still runs; rollback below follows the same
     * order.
     */
    public void commit()  {
        try {
            updateLicenseInfoTable();
        } catch (Exception ex) {
            LOG.error("Unable to update license info table because {}", ex.getMessage());
        }
        licenseFeatureSummary.commit();
    }
    public void rollback()  {
        try {
            updateLicenseInfoTable();
        } catch (Exception ex) {
            LOG.error("Unable to update license info table because {}", ex.getMessage());
        }
        licenseFeatureSummary.rollback();
    }

    /**
     * Looks the row up by feature name: no row gives false, and a row without a DaysRemaining
     * column gives true. Otherwise the days must exceed 0, so 0 gives false. Any exception,
     * including a DaysRemaining value that is not an IntegerPrimitive, is logged and gives false.
     */
    public boolean isFeatureLicensed(String featureName) {
        try {
            ValueCollection vc = new ValueCollection();
            StringPrimitive searchParameter = new StringPrimitive();
            searchParameter.setValue(featureName);
            vc.put(LicenseManagerConstants.FEATURE_NAME, searchParameter);
            InfoTable licenseInfoTable = this.licenseFeatureSummary.getLicenseInfoTable();
            ValueCollection featureNameLicenses =  licenseInfoTable.find(vc);
            if (featureNameLicenses == null || featureNameLicenses.isEmpty()) {
                return false;
            }
            if (!featureNameLicenses.containsKey(LicenseManagerConstants.DAYS_REMAINING)) {
                return true;
            }
            IntegerPrimitive daysRemaining =  (IntegerPrimitive) featureNameLicenses.get(LicenseManagerConstants.DAYS_REMAINING);
            if (daysRemaining.getValue() > 0) {
                return true;
            }
            return false;
        } catch (Exception ex) {
            LOG.error("Error reading license feature info for " + featureName, ex);
        }
        return false;
    }
}
