/*
 * Works out where the platform's license comes from and records the outcome as a LicenseState.
 * intializeState tries sources in order: a license.bin file in the platform directory, a download
 * through LicenseFetcher using the server GUID, a license_capability_response.bin placed in that
 * directory, then features already in trusted storage. If all of these fail, it writes a request
 * file and may mark the installation grace period as over. canAcquireLicense repeats the first
 * three checks later but skips trusted storage and grace handling. The boolean getters report
 * whether the current state is a member of fixed EnumSets.
 */
package com.brilabex.system.subsystems.licensing;

import com.brilabex.logging.LogUtilities;
import com.brilabex.system.configuration.PlatformSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.net.UnknownHostException;
import java.util.EnumSet;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.slf4j.Logger;

public class LicensingStateMachine {

    private static Logger LOG = LogUtilities.getInstance().getApplicationLogger(LicensingStateMachine.class);

    private LicenseFetcher licenseFetcher;
    /**
     * Measured in whole days and compared with the days elapsed since the recorded installation
     * date.
     */
    private int installationGracePeriod;


    enum LicenseState {
        LICENSE_EXISTS,                                             //License file found
        LICENSE_CAPABILITY_RESPONSE_EXISTS,                         //Capability Response found
        LICENSE_CAPABILITY_RESPONSE_PROCESSING_ERROR,               //Capability Response found but not successfully processed
        LICENSE_FROM_TRUSTED_STORAGE,                               //Found previously downloaded response in secure storage
        GUID_EXISTS,
        LICENSE_IN_GRACE_PERIOD,
        LICENSE_INSTALL_GRACE_PERIOD_OVER,                          //No license installed within the configured installation grace period
        UNINITIALIZED
    }

    /**
     * Remains UNINITIALIZED after intializeState when no source is found and the grace period has
     * not expired.
     */
    private LicenseState licenseState = LicenseState.UNINITIALIZED;


    private final PlatformSettings.LicensingConnectionSettings licensingConnectionSettings;

    private final EnumSet<LicenseState> useTrustedStorage = EnumSet.of(LicenseState.LICENSE_CAPABILITY_RESPONSE_EXISTS, LicenseState.LICENSE_FROM_TRUSTED_STORAGE);
    private final EnumSet<LicenseState> licenseInstalled = EnumSet.of(LicenseState.LICENSE_EXISTS, LicenseState.LICENSE_CAPABILITY_RESPONSE_EXISTS, LicenseState.LICENSE_FROM_TRUSTED_STORAGE);
    /**
     * Holds every state except LICENSE_FROM_TRUSTED_STORAGE, so UNINITIALIZED and the error states
     * also ask for licenses.
     */
    private final EnumSet<LicenseState> shouldAcquireLicenses =  EnumSet.complementOf(EnumSet.of(LicenseState.LICENSE_FROM_TRUSTED_STORAGE));

    /**
     * Constructor used in Test mode only
     * @param licenseState
     */
    LicensingStateMachine(LicenseState licenseState) {
        // licenseFetcher stays null and the grace period stays 0, so any path that reaches the
        // fetcher throws NullPointerException until setLicenseFetcher is called.
        this.licenseState = licenseState;
        this.licensingConnectionSettings = null;
    }

    public LicensingStateMachine(PlatformSettings.LicensingConnectionSettings licensingConnectionSettings, int installationGracePeriod) throws Exception {
        this.licensingConnectionSettings = licensingConnectionSettings;
        // The platform directory is read here for the fetcher; the file helpers below resolve it
        // again on every call.
        this.licenseFetcher = new LicenseFetcher(licensingConnectionSettings, getPlatformDir());
        this.installationGracePeriod = installationGracePeriod;
    }

    public void intializeState(LicensingSubsystem.FlexTuple flexTuple) throws Exception {
        // The finally block copies this local into licenseState, so each return stores the value
        // chosen on that path. An exception escaping the method stores whatever the local held,
        // usually UNINITIALIZED.
        LicenseState tmpLicenseState = LicenseState.UNINITIALIZED;
        try {
            if (getLicenseFile().exists()) {
                tmpLicenseState = LicenseState.LICENSE_EXISTS;
                LOG.info("Found existing {} file", "license.bin");
                return;
            }
            try {

                // getGuid may throw; that lands in the generic catch below and falls through to
                // the disconnected checks, as a false return does.
                if (licenseFetcher.fetchLicenseFile(flexTuple, getGuid())) {
                    tmpLicenseState = LicenseState.LICENSE_CAPABILITY_RESPONSE_EXISTS;
                    LOG.info("Download capability response file");
                    return;
                }
                LOG.warn("Unable to fetch license file with device id {} (It's OK if system is in disconnected mode)", getGuid());

            } catch (LicensingException ex) {
                // A LicensingException from the download ends initialization at once, without
                // trying the disconnected file or trusted storage.
                tmpLicenseState = LicenseState.LICENSE_CAPABILITY_RESPONSE_PROCESSING_ERROR;
                LOG.error("Error Initializing License:  {}", ex.getMessage(), ex);
                return;
            } catch (UnknownHostException ex) {
                LOG.error("Unable to retrieve license from FNO server.  Invalid hostname: {}", this.licenseFetcher.getHostName());
            } catch (Exception ex) {
                LOG.error("Unable to retrieve license from FNO server because {}", ex.getMessage(), ex);
            }

            File capabilityReponseFile = getDisconnectedCapabilityResponseFile();
            if (capabilityReponseFile.exists()) {
                try {
                    // A false result and a LicensingException both give the processing error
                    // state; any other exception propagates out of the method.
                    if (!this.licenseFetcher.validateCapabilityResponse(flexTuple, capabilityReponseFile)) {
                        tmpLicenseState = LicenseState.LICENSE_CAPABILITY_RESPONSE_PROCESSING_ERROR;
                        return;
                    }
                } catch (LicensingException ex) {
                    tmpLicenseState = LicenseState.LICENSE_CAPABILITY_RESPONSE_PROCESSING_ERROR;
                    LOG.error("Error Initializing License:  {}", ex.getMessage());
                    return;
                }
                tmpLicenseState = LicenseState.LICENSE_CAPABILITY_RESPONSE_EXISTS;
                return;
            } else if (this.licenseFetcher.trustedStorageHasFeatures(flexTuple)) {
                LOG.info("Found previously loaded features in trusted storage");
                tmpLicenseState = LicenseState.LICENSE_FROM_TRUSTED_STORAGE;
                return;
            }
            LOG.error("Unable to connect to the PTC license server.  Please make sure the LicensingConnectionSettings settings in the platform-settings.json in the BrilabexPlatform directory are correct. "
                    + "If your server is not connected to the internet please use the request file {} created in the BrilabexPlatform directory to do a manual install of the license", "licenseRequestFile.txt");
            createLicenseRequestFile();
            // Only an expired grace period changes the state; otherwise it stays UNINITIALIZED.
            if (isInstallationGracePeriodExpired()) {
                tmpLicenseState = LicenseState.LICENSE_INSTALL_GRACE_PERIOD_OVER;
            }
            return;
        } finally {
            this.licenseState = tmpLicenseState;
        }

    }


    /**
     * Unlike intializeState, this writes licenseState directly, treats every download exception
     * (including LicensingException) as a fall-through to the disconnected file, and never checks
     * trusted storage. A false return after finding no file leaves the state unchanged.
     */
    boolean canAcquireLicense(LicensingSubsystem.FlexTuple flexTuple) {

        if (getLicenseFile().exists()) {
            this.licenseState = LicenseState.LICENSE_EXISTS;
            LOG.info("Acquiring features from {}", "license.bin");
            return true;
        } else {
            try {
                if (this.licenseFetcher.fetchLicenseFile(flexTuple, getGuid())) {
                    this.licenseState = LicenseState.LICENSE_CAPABILITY_RESPONSE_EXISTS;
                    LOG.info("Downloaded {} from FNO server", "license_capability_response.bin");
                    return true;
                } else {
                    LOG.warn("Failed downloading {} from FNO server.  This will be expected if the BrilaBex Platform is running in disconnected mode.", "license_capability_response.bin");
                }
            } catch (Exception ex) {
                LOG.error("Failed downloading {} from FNO server. Error: {}", "license_capability_response.bin", ex.getMessage(), ex);
            }

            LOG.info("Brilabex Platform is running in disconnected mode.  Checking for a {} file in the /BrilabexPlatform directory", "license_capability_response.bin");
            File capabilityResponseFile = getDisconnectedCapabilityResponseFile();
            if(capabilityResponseFile.exists()) {
                try {
                    if (!this.licenseFetcher.validateCapabilityResponse(flexTuple, capabilityResponseFile)) {
                        this.licenseState = LicenseState.LICENSE_CAPABILITY_RESPONSE_PROCESSING_ERROR;
                        return false;
                    }
                } catch (LicensingException ex) {
                    this.licenseState = LicenseState.LICENSE_CAPABILITY_RESPONSE_PROCESSING_ERROR;
                    LOG.error("Error Acquiring License:  {}", ex.getMessage());
                    return false;
                }
                this.licenseState = LicenseState.LICENSE_CAPABILITY_RESPONSE_EXISTS;
                LOG.info("Acquiring features from {}", "license_capability_response.bin");
                return true;
            }

            LOG.warn("No license changes, because neither {} or {} could be found", "license.bin", "license_capability_response.bin");
            return false;
        }

    }

    private void createLicenseRequestFile() {
        File requestFile = new File(getPlatformDir(), "licenseRequestFile.txt");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(requestFile);
            // FileOutputStream creates or truncates the file before getGuid runs, so a getGuid
            // failure leaves an empty request file and is only logged.
            fos.write(("PTC device id:  " + getGuid() + "\n").getBytes());
        } catch (Exception ex) {
            LOG.error("Unable to create license request file because {}", ex.getMessage());
        } finally {
            try {
                // If opening the stream failed, fos is null here, and the resulting exception is
                // swallowed along with any close error.
                fos.close();
            } catch (Exception ex) {
            }
        }
    }


    private boolean isInstallationGracePeriodExpired() throws Exception {
        Long installationDate = LicenseID.getInstallationDate();
        if (null != installationDate) {
            // toDays truncates: 10 days 23 hours counts as 10, which with a grace period of 10 is
            // not expired (10 > 10 is false); 11 full days is expired. With no installation date
            // the period never expires.
            long timeDifference = TimeUnit.MILLISECONDS.toDays(DateTime.now().getMillis() - installationDate);
            return timeDifference > this.installationGracePeriod;
        }
        else {
            return false;
        }
    }


    /**
     *
     * @return the GUID of the server
     * @throws Exception
     */
    protected String getGuid() throws Exception {
        return LicenseID.getGuid();
    }

    /**
     * The environment variable takes precedence over the system property; otherwise
     * /BrilabexPlatform is used.
     */
    private String getPlatformDir() {
        // Resolved on each call, so a system property set while running changes where later file
        // checks look when the environment variable is absent.
        String platformDir = "/BrilabexPlatform";
        if (System.getenv("BRILABEX_PLATFORM_SETTINGS") != null) {
            platformDir = System.getenv("BRILABEX_PLATFORM_SETTINGS");
        } else if (System.getProperty("BRILABEX_PLATFORM_SETTINGS") != null) {
            platformDir = System.getProperty("BRILABEX_PLATFORM_SETTINGS");
        }

        return platformDir;

    }

    private File getLicenseFile() {
        return new File(getPlatformDir(), "license.bin");
    }

    private File getDisconnectedCapabilityResponseFile() {
        return new File(getPlatformDir(), "license_capability_response.bin");
    }


    public PlatformSettings.LicensingConnectionSettings getLicensingConnectionSettings() {
        return licensingConnectionSettings;
    }

    public LicenseState getLicenseState() {
        return licenseState;
    }


    void setLicenseFetcher(LicenseFetcher mockLicenseFetcher) {
        this.licenseFetcher = mockLicenseFetcher;
    }

    public boolean getLicenseInstalled() {
        // Example: LICENSE_EXISTS counts as installed, while LICENSE_IN_GRACE_PERIOD and
        // UNINITIALIZED do not.
        return this.licenseInstalled.contains(this.licenseState);
    }


    public boolean getUseTrustedStorage() {
        return this.useTrustedStorage.contains(this.licenseState);
    }

    public boolean getShouldAcquireLicense() {
        return this.shouldAcquireLicenses.contains(this.licenseState);
    }
}
