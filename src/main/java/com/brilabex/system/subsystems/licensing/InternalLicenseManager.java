/*
 * A license manager for the internal license model that reuses the paid manager's behavior, except
 * that checkout and checkin never fail and the license version check is skipped.
 */
package com.brilabex.system.subsystems.licensing;

import com.flexnet.licensing.client.IAdministration;
import com.flexnet.licensing.client.ILicenseManager;
import com.brilabex.logging.LogUtilities;

import org.slf4j.Logger;

public class InternalLicenseManager extends PaidLicenseManager{
    private static Logger LOG = LogUtilities.getInstance().getApplicationLogger(InternalLicenseManager.class);

	public InternalLicenseManager(ILicenseManager flexLicenseManger, IAdministration flexLicenseAdministrator, String licenseFilePath)
			throws Exception {
		super(flexLicenseManger, flexLicenseAdministrator, licenseFilePath);
	}

	@Override
	public LicenseManagerConstants.LicenseModelType getLicenseModelType() throws Exception {
		return LicenseManagerConstants.LicenseModelType.INTERNAL;
	}
	
	/**
	 * Any exception from the paid checkout is logged at debug and dropped, so callers always get
	 * true whether or not a license was taken.
	 */
	@Override
	public Boolean checkOutLicense(String licenseFeature, String entityName){
		try{
			super.checkOutLicense(licenseFeature, entityName);
		}
		catch(Exception ex){
			LOG.debug("disregard error just an internal license");
		}
		return true;
	}
	
	/**
	 * Like checkout, this swallows any exception from the paid checkin and always returns true.
	 */
	@Override
	public Boolean checkInLicense(String licenseFeature, String entityName){
		try{
			super.checkInLicense(licenseFeature, entityName);
		}
		catch(Exception ex){
			LOG.debug("disregard error just an internal license");
		}
		return true;
	}

	@Override
	public void validateLicenseVersion(LicenseFeatureVendorString licenseFeatureVendorString) {
		// internal licenses skip the version check
	}
}
