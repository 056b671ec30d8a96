/*
 * Loads paid license features from the license file on disk or, when that file does not exist,
 * from trusted storage through the FlexNet client. It then checks them for expiry, acquires them,
 * and records them in the license info table. Expiry is taken from the first feature's date. Once
 * that date has passed, the twx_shutdown feature's vendor string decides whether a grace period
 * applies, and a ViolatedLicenseException is thrown after the grace period has also run out.
 * Features are acquired only when the state is valid and the inherited acquireLicenses flag is
 * set, but the info table is updated in both states.
 */
package com.brilabex.system.subsystems.licensing;

import com.flexnet.licensing.client.IAdministration;
import com.flexnet.licensing.client.IFeature;
import com.flexnet.licensing.client.ILicenseManager;
import com.brilabex.logging.LogUtilities;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;

/**
 * This class of license manager is used for paid licenses.
 */
public class PaidLicenseManager extends LicenseManager {
    /**
     * Used for feature date mismatches, a missing expiry, and the shutdown error.
     */
    private static Logger LOG = LogUtilities.getInstance().getApplicationLogger(PaidLicenseManager.class);

    /**
     * Result of the expiry check: only valid allows features to be acquired, while
     * expiredButExtended still records them in the info table.
     */
    private enum CheckoutState {
        valid,
        expiredButExtended,
    }

    public PaidLicenseManager(ILicenseManager flexLicenseManager, IAdministration licenseAdministrator,
            String absoluteLicenseFilePath) throws Exception {
        super(flexLicenseManager, licenseAdministrator, absoluteLicenseFilePath);
    }

    @Override
    public LicenseManagerConstants.LicenseModelType getLicenseModelType() throws Exception {
        return LicenseManagerConstants.LicenseModelType.PAID;
    }

    @Override
    public String acquireAllLicenseFeatures() throws Exception {
        String result = null;

        // Clears the summary first, so rows from an earlier call do not stay beside the newly
        // loaded features.
        licenseFeatureSummary.deleteRows();

        /**
         * check if we have a binary file and need to use the paid license checkout method
         */
        File licenseBinFile = new File(absoluteLicenseFileName);

        try {
            List<IFeature> features = null;

            // The presence of the file decides the source: the file buffer when it exists, trusted
            // storage otherwise.
            if (licenseBinFile.exists()) {
                // get the paid lic binary file
                byte[] trialBuffer = Files.readAllBytes(Paths.get(absoluteLicenseFileName));
                // add the license source module
                flexLicenseManager.addBufferLicenseSource(trialBuffer);
                // read the license features from the buffer
                features = flexLicenseManager.getFeaturesFromBuffer(trialBuffer, true);
            } else {
                // no binary file, read the features from trusted storage
                features = flexLicenseManager.getFeaturesFromTrustedStorage(true);
            }

            // A ViolatedLicenseException from the expiry check is not one of the caught types, so
            // it leaves this method unchanged.
            CheckoutState checkoutState = checkForLicenseExpiry(features);
            if (checkoutState == CheckoutState.valid && acquireLicenses) {
                acquireAllFlxFeatures(features);
            }
            // Runs for both checkout states, so an expired but extended license is still shown
            // even though its features were not acquired.
            updateLicenseInfoTable(features);

            // Internal features are left out of the reported count; for example, 5 features with 2
            // internal ones give 3.
            int featureCount = features.size() - getInternalFeaturesCount(features);

            result = "Successfully acquired all " + featureCount + " features.";
            return result;
        } catch (NoSuchFileException e) {
            // NoSuchFileException is a subclass of IOException, so it must be caught first to get
            // its own "missing" message, for example when the file disappears between the exists
            // check and the read.
            result = "License file missing: " + e.getMessage() + e;
            throw new LicensingException(result);
        } catch (IOException e) {
            result = "IOException: " + e.getMessage() + e;
            throw new LicensingException(result);
        } catch (NumberFormatException e) {
            result = "NumberFormatException: " + e.getMessage() + e;
            throw new LicensingException(result);
        }
    }

    /**
     * The first feature's date serves as the license expiry; if that feature has none, null is
     * returned even when later features have dates. Later dates are compared only by calendar day,
     * and mismatches are logged, never rejected. The caller guarantees that the list is not empty.
     */
    private DateTime getExpirationDate(List<IFeature> features) {
        DateTime expirationDate = null;
        if (features.get(0).getExpiration() != null) {
            expirationDate = new DateTime(features.get(0).getExpiration());
        }
        if (expirationDate == null) {
            return null;
        }
        
        for(int ii = 1; ii < features.size(); ii++) {
            if (features.get(ii).getExpiration() != null) {
                DateTime otherExpirationDate = new DateTime(features.get(ii).getExpiration());
                if (!isEqualDateMonthYear(expirationDate, otherExpirationDate)) {
                    LOG.warn("{} feature expiration date {} does not match other feature {} {}", features.get(0).getName(), expirationDate.toString(), features.get(ii).getName(), otherExpirationDate);
                }
            }
        }
        return expirationDate;
    }
    
    private boolean isEqualDateMonthYear(DateTime firstDate, DateTime secondDate) {
        // Compares day, month and year only, so two expirations on the same date at different
        // hours count as equal.
        return firstDate.getDayOfMonth() == secondDate.getDayOfMonth() &&
                firstDate.getMonthOfYear() == secondDate.getMonthOfYear() &&
                firstDate.getYear() == secondDate.getYear();
    }

    private CheckoutState checkForLicenseExpiry(List<IFeature> features) throws Exception {
        // An empty feature list is rejected here, before getExpirationDate reads index 0.
        if (features.isEmpty()) {
            throw new LicensingException("No license feature found.");
        }

        DateTime expirationDate = getExpirationDate(features);
        if (expirationDate == null) {
            LOG.warn("Failed to get expiry date for paid license feature ");
            // A license without an expiry date is treated as non-expiring and stays valid.
            return CheckoutState.valid;
        } else {
            if (expirationDate.isBeforeNow()) {
                for (IFeature feature : features) {
                    // Only the twx_shutdown feature's vendor string controls enforcement; the loop
                    // returns at the first match.
                    if ("twx_shutdown".equals(feature.getName())) {
                        LicenseFeatureVendorString vendorString = new LicenseFeatureVendorString(feature);
                        int delayedEnforcementDays = vendorString.getDelayedEnforcementDaysInt();
                        if (vendorString.isEnforced()) {
                            // Example: expired 10 days ago with 30 delayed-enforcement days gives
                            // a cutoff 20 days ahead, so the result is expiredButExtended; with 5
                            // days, the cutoff was 5 days ago and the exception is thrown.
                            DateTime delayedExpiryDate = expirationDate.plusDays(delayedEnforcementDays);

                            if (delayedExpiryDate.isBeforeNow()) {
                                // the current license is expired and the delayed enforcement days are over.
                                // Shutdown the server now
                                String error = "Current license is past expiration date. Shutting down the platform!";
                                LOG.error(error);
                                throw new ViolatedLicenseException(error);
                            }
                            return CheckoutState.expiredButExtended;
                        } else {
                            // When enforcement is off, an expired license stays in
                            // expiredButExtended with no cutoff date.
                            return CheckoutState.expiredButExtended;
                        }
                    }
                }
            } else {
                return CheckoutState.valid;
            }
        }
        // Reached only when the license has expired and no twx_shutdown feature exists; the
        // license is then treated as valid and its features are acquired.
        return CheckoutState.valid;
    }
}
