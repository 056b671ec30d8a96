/*
 * Declares the operations a license manager offers: reporting its license model, acquiring and
 * resetting features, and checking licenses out and in for named entities and for extension
 * imports. It also covers reading and purging usage and access data as info tables or maps,
 * tracking logged-in users and high-water marks per licensed group over date ranges, and
 * refreshing the days-remaining and server-number fields. Version validation, feature lookup,
 * commit, rollback and close complete the contract. Most methods declare checked exceptions,
 * leaving error handling to callers.
 */
package com.brilabex.system.subsystems.licensing;

import com.brilabex.types.InfoTable;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;

public interface IBaseLicenseManager{
	LicenseManagerConstants.LicenseModelType getLicenseModelType() throws Exception;
	String acquireAllLicenseFeatures() throws Exception;
	Boolean checkOutLicense(String entityType, String entityName) throws Exception;
	/**
	 * Unlike checkOutLicense, this returns a primitive and declares no checked exception.
	 */
	boolean checkOutLicenseForExtensionImport(String entityType);
	void checkInLicenseForExtensionImport(String entityType) throws Exception;
	Boolean checkInLicense(String entityType, String entityName) throws Exception;
	InfoTable getCurrentLicenseInfo() throws Exception;
	void updateDaysRemainingField() throws Exception;
	void updateServerNumberFields() throws Exception;
	public InfoTable getLicenseUsageData()throws Exception;
	void purgeLicenseUsageData()throws Exception;
	Integer getDaysUntilExpiration();
	void close() throws Exception;
	void updateLicenseAccessTable(LicensedGroup userType, String user) throws Exception;
	void updateLicenseInfoTable(LicensedGroup licenseGroup) throws Exception;
	Set<String> getLastLoggedInUsers(LicensedGroup licenseGroup)throws Exception;
	InfoTable getUniqueAppNames() throws Exception;
	InfoTable getUserGroupHighWaterMarkData(LicensedGroup licenseGroup,
			DateTime fromDate, DateTime toDate) throws Exception;
	InfoTable getUserGroupUsageInfo(LicensedGroupCollection licenseGroups,
			DateTime fromDate, DateTime toDate) throws Exception;
	InfoTable getLastLoggedInUsersFromDate(LicensedGroup licenseGroup,
			DateTime date) throws Exception;
	void resetLicenseFeatures(String activationId) throws Exception;
	void setAcquireLicense(boolean acquire);
	void purgeLicensedUserAccessData() throws Exception;
	Map<String, AtomicInteger> getLicenseUsageDataReportMap() throws Exception;
	void commit();
	String getCustomerId();
	void rollback();
	void setCurrentLicenseInfo(InfoTable infoTable);
    /**
     * Reports a failed check by throwing ViolatedLicenseException rather than returning a flag.
     */
    void validateLicenseVersion(LicenseFeatureVendorString licenseFeatureVendorString) throws ViolatedLicenseException;
    boolean isFeatureLicensed(String featureName);
}
