/*
 * Loads the developer trial license through the FlexNet trial source. It reads the trial file and
 * asks the client whether that trial is already loaded and how many seconds remain. It then either
 * reports the existing expiry or wipes trial storage and loads the file fresh. An already loaded
 * trial with under a day left on a first-time server start is reloaded to extend it. Both paths
 * pass through the expiry check and then acquire and record all features. Client, native-link,
 * file and null-pointer failures are rethrown as LicensingException.
 */
package com.brilabex.system.subsystems.licensing;

import com.flexnet.licensing.client.IAdministration;
import com.flexnet.licensing.client.IFeature;
import com.flexnet.licensing.client.ILicenseManager;
import com.flexnet.licensing.exceptions.TrialAlreadyLoadedException;
import com.flexnet.lm.FlxException;
import com.brilabex.common.utils.DateUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.system.BrilaBexServer;
import com.brilabex.types.collections.ValueCollection;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;

public class TrialLicenseManager extends LicenseManager {
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(TrialLicenseManager.class);
	
	public TrialLicenseManager(ILicenseManager flexLicenseManager, IAdministration licenseAdministrator, String absoluteLicenseFilePath) throws Exception {
		super(flexLicenseManager, licenseAdministrator, absoluteLicenseFilePath);
	}
	
	/**
	 * Package-private constructor taking an explicit {@link EntityCounter}.
	 */
	TrialLicenseManager(ILicenseManager flexLicenseManager, IAdministration licenseAdministrator, String absoluteLicenseFilePath, EntityCounter entityCounter) throws Exception {
		super(flexLicenseManager, licenseAdministrator, absoluteLicenseFilePath, entityCounter);
	}
	
	@Override
	public LicenseManagerConstants.LicenseModelType getLicenseModelType() {
		return LicenseManagerConstants.LicenseModelType.TRIAL;
	}
	
	@Override
	public String acquireAllLicenseFeatures() throws Exception {
		// Clears the previous feature summary before the trial features are recorded again.
		licenseFeatureSummary.deleteRows();

		String result;
		try {
			//make sure this is also added as the license source:
			flexLicenseManager.addTrialLicenseSource();

			List<IFeature> trialFeatures = flexLicenseManager.getFeaturesFromTrials();
			
			// get the trial license buffer
			byte[] trialBuffer = Files.readAllBytes(Paths.get(absoluteLicenseFileName));

			// check if the trial is loaded
			Long expirationInSeconds = flexLicenseManager.trialIsLoaded(trialBuffer);
		
			// Null means this trial buffer has not been loaded yet; a number gives the seconds
			// remaining, where 0 means expired.
			if(expirationInSeconds != null) {
			    //trial already loaded
			    
			    if(acquireLicenses && allowToExtendTrialLicense(expirationInSeconds))
			    {
			        // Reloading the trial refreshes both the remaining seconds and the feature
			        // list, so later steps use the extended trial.
			        try {
                        flexLicenseManager.processTrial(trialBuffer);
                        expirationInSeconds = flexLicenseManager.trialIsLoaded(trialBuffer);
                        trialFeatures = flexLicenseManager.getFeaturesFromTrials();
                        // An unknown reload result is forced to 0, so checkForLicenseExpiry
                        // applies the shutdown rule instead of unboxing null.
                        if(expirationInSeconds == null){
                            _logger.warn("Re-loading expired trial license failed for unknown reason");
                            // This will trigger to enforce the trial license expiration next
                            expirationInSeconds = new Long(0);
                        }else if(expirationInSeconds != 0){
                            int featureCount = trialFeatures.size() - getInternalFeaturesCount(trialFeatures);
                            _logger.warn("Successfully re-load trial license. Acquired all {} features.", featureCount);                   
                        }
                    } catch (TrialAlreadyLoadedException e) {
                        // The client refused the reload; forcing 0 makes the expiry check below
                        // decide whether to shut down.
                        _logger.warn("Cannot re-load expired trial license");
                        // This will trigger to enforce the trial license expiration next
                        expirationInSeconds = new Long(0);
                    }
			    }
			    checkForLicenseExpiry(expirationInSeconds);

			    // Example: 3600 remaining seconds give a date one hour from now. The Long unboxes,
			    // so the multiplication is done in long arithmetic. An expired trial that is not
			    // enforced shows the current time.
			    DateTime exp = new DateTime(System.currentTimeMillis() + (expirationInSeconds * 1000));
			    
			    // Format uses a 12-hour clock with an AM/PM marker.
			    result = "Trial has already been loaded and will expire on " + DateUtilities.formatDate(exp, "MM/dd/yyyy hh:mm:ss a");
	            _logger.warn(result);
			}else{
                //clear the trial storage
                licenseAdministrator.delete(IAdministration.AdminDeleteSourceOption.DELETE_TRIAL_STORAGE);

                //load the trial license  file
			    flexLicenseManager.processTrial(trialBuffer);

			    // Features and remaining seconds are read only after processTrial, so they
			    // describe the freshly loaded trial.
			    trialFeatures = flexLicenseManager.getFeaturesFromTrials();
			    
			    expirationInSeconds = flexLicenseManager.trialIsLoaded(trialBuffer);
			    // If the client still reports null here, the comparison with 0 in
			    // checkForLicenseExpiry raises a NullPointerException, which is caught below.
			    checkForLicenseExpiry(expirationInSeconds);

			    int featureCount = trialFeatures.size() - getInternalFeaturesCount(trialFeatures);
			    result = "Successfully acquired all " + featureCount + " features.";
			}

			// Unlike the paid manager, acquisition here does not depend on acquireLicenses; the
			// flag only gates the reload above.
			acquireAllFlxFeatures(trialFeatures);
			updateLicenseInfoTable(trialFeatures);
			
		}catch(FlxException e){
			result = "Licensing exception: " + e.getMessage();

			LogUtilities.logExceptionDetails(getClass(), e);

			throw new LicensingException(result);
		}
		catch(UnsatisfiedLinkError e){
			// An UnsatisfiedLinkError means the native FlexNet library could not be linked, so the
			// message points to the library search path.
			result = "Failed to load FlxCore library. Ensure it's in PATH (Windows) or LD_LIBRARY_PATH (other platforms).";
			
			LogUtilities.logExceptionDetails(getClass(), e);
			
			throw new LicensingException(result);
		} catch (NoSuchFileException e) {
			// Adds the expected file path, because the exception message alone may not say where
			// the file was looked for.
			result = "License file missing: " + e.getMessage() + "Expected location is " + absoluteLicenseFileName;

			throw new LicensingException(result);
		} catch (IOException e) {
			result = "IOException: " + e.getMessage();

			throw new LicensingException(result);
		} catch (NullPointerException e) {
			// Also covers a null remaining-seconds value that reaches checkForLicenseExpiry.
			result = "Null pointer exception: " + e.getMessage();

			throw new LicensingException(result);
		}

		return result;
	}
	/**
	 * 86400 seconds is one day. Example: 3600 seconds left on a first-time start allows the
	 * extension; 90000 seconds left, or any amount on a later start, does not.
	 */
	private boolean allowToExtendTrialLicense(long leftSeconds) {
        // less than one day left on a first-time start is treated as a re-install,
	    // which allows the trial license to be extended
        if(leftSeconds < 86400 && BrilaBexServer.getInstance().isFirstTimeStart()){
            _logger.warn("Seems we are in re-install case. Allow trial license to be extended");
            return true;
        }
        return false;
    }
	
	/**
	 * Only exactly 0 remaining seconds counts as expired; positive values pass silently. When
	 * expired, a missing twx_shutdown usage row for TWX_PLATFORM is treated the same as an
	 * enforced one.
	 */
	private void checkForLicenseExpiry(Long expirationInSeconds) throws Exception {
		if(expirationInSeconds == 0) {
			String result = "Trial has already been loaded and has expired.";
			_logger.warn(result);

			ValueCollection tableRow = licenseUsageData.readLicenseUsageData("TWX_PLATFORM", "twx_shutdown", true);
			if(tableRow == null || licenseUsageData.isShutdownEnforced(tableRow)){
				result = "Developer Trial Edition License expired. Shutting down the platform!";
				throw new ViolatedLicenseException(result);
			}
		}
	}
}
