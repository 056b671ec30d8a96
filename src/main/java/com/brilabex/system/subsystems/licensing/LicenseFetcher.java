/*
 * Downloads a license capability response from the licensing server, stores it as a file under the
 * license directory, has the FlexNet license manager process it, and replaces the manager's
 * acquired features with the ones in that response. fetchLicenseFile only contacts the server when
 * a username is configured. It posts the device and credential form fields and, on a 200 with a
 * body, streams the body to the unprocessed file through createLicenseFile, which then calls
 * validateCapabilityResponse. After processing, the file is moved to the successful name, or to
 * the ignored name when processing fails. All three names sit in licenseFilePath, and each move
 * overwrites the previous file.
 */
package com.brilabex.system.subsystems.licensing;

import static org.apache.http.HttpStatus.SC_FORBIDDEN;
import static org.apache.http.HttpStatus.SC_OK;

import com.flexnet.licensing.client.ICapabilityResponseData;
import com.flexnet.licensing.client.IFeature;
import com.flexnet.licensing.client.ILicenseManager;
import com.flexnet.licensing.client.IResponseStatus;
import com.flexnet.lm.FlxException;
import com.brilabex.common.utils.HttpUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.system.configuration.PlatformSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;

public class LicenseFetcher {
  private static final String USER_NAME = "userName";
  private static final String PASSWORD = "password";
  private static final String DEVICE_ID = "deviceId";
  private static final String PRODUCT = "product";
  private static final String PRODUCT_NAME = "BRILABEX";
  /**
   * Bare file names resolved against licenseFilePath, so at most one file of each kind is kept.
   */
  private static final String UNPROCESSED_CAPABILITY_RESPONSE_BIN = "unprocessed_license_capability_response.bin";
  private static final String SUCCESSFUL_CAPABILITY_RESPONSE_BIN = "successful_license_capability_response.bin";
  private static final String IGNORED_CAPABILITY_RESPONSE_BIN = "ignored_license_capability_response.bin";
  private static Logger LOG = LogUtilities.getInstance().getApplicationLogger(LicenseFetcher.class);
  private static Logger errorLOG =
      LogUtilities.getInstance().getErrorLogger(LicenseFetcher.class);
  /**
   * Supplies the server protocol, host and credentials, the timeout and the optional proxy
   * settings read during each fetch.
   */
  private final PlatformSettings.LicensingConnectionSettings licensingConnectionSettings;
  /**
   * Directory the response files are written to and moved within; if it is missing or unwritable,
   * createLicenseFile returns false.
   */
  private String licenseFilePath;

  public LicenseFetcher(PlatformSettings.LicensingConnectionSettings licensingConnectionSettings, String licenseFilePath) {
    this.licenseFilePath = licenseFilePath;
    this.licensingConnectionSettings = licensingConnectionSettings;
  }

  /**
   * Returns false without any network call when the username is null or empty; otherwise
   * exceptions from building the client or executing the request propagate to the caller.
   */
  public boolean fetchLicenseFile(LicensingSubsystem.FlexTuple flexTuple, String deviceId)
      throws Exception {
    if (StringUtilities.isNullOrEmpty(this.licensingConnectionSettings.getUsername())) {
      LOG.debug("Escaping fetching step since no userName was set");
      return false;
    }
    return fetchLicenseFileFromFNO(flexTuple, deviceId);
  }

  private boolean fetchLicenseFileFromFNO(LicensingSubsystem.FlexTuple flexTuple, String deviceId)
      throws Exception {
    Double timeout = this.licensingConnectionSettings.getTimeout();
    // A null flag is treated like false, so every proxy value below stays null and is passed to
    // the client factory as null.
    Boolean useProxyForFNOConnection = this.licensingConnectionSettings.isUseProxy();
    String proxyHost = null;
    Integer proxyPort = null;
    String proxyScheme = null;
    Boolean proxyUseNTLM = null;
    String proxyUsername = null;
    String proxyPassword = null;
    String proxyWorkstation = null;
    String proxyDomain = null;
    if (useProxyForFNOConnection != null && useProxyForFNOConnection) {
      proxyHost = this.licensingConnectionSettings.getProxyHost();
      proxyPort = this.licensingConnectionSettings.getProxyPort();
      proxyScheme = this.licensingConnectionSettings.getProxyScheme();
      proxyUseNTLM = this.licensingConnectionSettings.isProxyUseNTLM();
      proxyUsername = this.licensingConnectionSettings.getProxyUsername();
      proxyPassword = this.licensingConnectionSettings.getProxyPassword();
      proxyWorkstation = this.licensingConnectionSettings.getProxyWorkstation();
      proxyDomain = this.licensingConnectionSettings.getProxyDomain();
    }
    // The client is closed when the block exits, including the early return from the 200 case
    // after the file has been written and processed.
    try (CloseableHttpClient client = HttpUtilities.createHttpClient(
        proxyUsername,
        StringUtilities.stringToByteArray(proxyPassword),
        true,
        timeout,
        proxyUseNTLM,
        proxyWorkstation,
        proxyDomain,
        useProxyForFNOConnection,
        proxyHost,
        proxyPort,
        proxyScheme)) {
      // The URL is the configured protocol, "://", the host and the fixed path /rest/capResponse.
      String url = getCapabilityResponseUrl(deviceId, this.licensingConnectionSettings);
      HttpPost httpPost = new HttpPost(url);
      EntityBuilder entityBuilder = EntityBuilder.create();
      List<NameValuePair> parameters = new ArrayList<>();
      parameters.add(new BasicNameValuePair(DEVICE_ID, deviceId));
      parameters.add(new BasicNameValuePair(USER_NAME, this.licensingConnectionSettings.getUsername()));
      parameters.add(new BasicNameValuePair(PASSWORD, this.licensingConnectionSettings.getPassword()));
      parameters.add(new BasicNameValuePair(PRODUCT, PRODUCT_NAME));
      // The parameters become a URL-encoded form body carrying device id, username, password and
      // the fixed product name.
      entityBuilder.setParameters(parameters);
      httpPost.setEntity(entityBuilder.build());

      HttpResponse response = client.execute(httpPost);
      //Status code, Status Line
      //When FNO Enabled, status
      // HTTP/1.1 200 => Request succeeded, content returned in body
      // HTTP/1.1 403 => Authentication Failed - Probably wrong username/password
      // * => Provide Log for 4xx and 5xx
      int statusCode = response.getStatusLine().getStatusCode();
      // Only a 200 can produce true. A 403 and every other status break out to the warning below
      // and return false.
      switch (statusCode) {
        case SC_OK:
          LOG.debug("Successfully authenticated to license server");
          // Only a length of exactly 0 is rejected; an unknown length is reported as -1 and still
          // goes on to file creation.
          if (0 != response.getEntity().getContentLength()) {
            return createLicenseFile(flexTuple, response.getEntity().getContent());
          } else {
            LOG.error("License Capability Response cannot be 0 bytes");
          }
          break;
        case SC_FORBIDDEN:
          LOG.warn("Failed authenticating to license server");
          break;
        default:
          LOG.error("Failed communicating with the license server. Status Code: {}",
              statusCode);
          LOG.debug("Status Line: {}", response.getStatusLine());
      }
    }
    LOG.warn("Unable to retrieve License capabilities from license server");
    return false;
  }

  private String getCapabilityResponseUrl(String deviceId, PlatformSettings.LicensingConnectionSettings licenseConnection) {
    return licenseConnection.getProtocol() + "://" + licenseConnection.getHost() + "/rest/capResponse";
  }

  /**
   * Copies the whole stream into the unprocessed file, overwriting any earlier one. A write
   * failure is logged and returns false instead of throwing.
   */
  private boolean createLicenseFile(LicensingSubsystem.FlexTuple flexTuple, InputStream is) throws LicensingException {
    File unprocessedCapabilityResponseFile = new File(licenseFilePath, UNPROCESSED_CAPABILITY_RESPONSE_BIN);
    try (FileOutputStream fos = new FileOutputStream(unprocessedCapabilityResponseFile)) {
      IOUtils.copy(is, fos);
    } catch (IOException e) {
      LOG.error("Failed to create license file at {}", licenseFilePath);
      return false;
    }
    return validateCapabilityResponse(flexTuple, unprocessedCapabilityResponseFile);
  }

  /**
   * Returns true only when the response processes without error status, lists at least one
   * feature, the features are acquired and the file is moved to the successful name. With no
   * features it returns false and leaves the file under the unprocessed name.
   */
  boolean validateCapabilityResponse(LicensingSubsystem.FlexTuple flexTuple, File capabilityResponseFile)
      throws LicensingException {
    try {
      ICapabilityResponseData capabilityResponse =
          processCapabilityResponse(flexTuple, capabilityResponseFile);
      List<IFeature> features = capabilityResponse.getFeatures();
      if (features.isEmpty()) {
        LOG.error("License capability response returned a license with no features");
        return false;
      }
      resetFlexState(flexTuple, features);
      return backupProcessedCapabilityFile(capabilityResponseFile);
    } catch (Exception ex) {
      String exMessage = ex.getMessage();
      // This message is rethrown as a LicensingException before the backup step, so the file is
      // not moved to the ignored name.
      if (exMessage != null && exMessage.contains("Failed file open")) {
        throw new LicensingException("Platform cannot process license capabilities. The HOME directory for tomcat user may not exist or tomcat user may not have 'write' permissions on its own HOME directory. Please refer to Brilabex Help Center 'Troubleshooting for Licensing' chapter for more information.", ex);
      } else {
        LOG.error("Unable to process capability response. Please check ErrorLog for more information.");
        errorLOG.error("Unable to process capability response because {}", exMessage);
      }
      // Other failures, including a status error from processCapabilityResponse or a failed
      // acquire, move the file to the ignored name and return false.
      backupFailedCapabilityFile(capabilityResponseFile);
    }
    return false;
  }

  /**
   * Returns every held license first and then acquires each listed feature at its maximum count,
   * so trusted storage ends up matching this response. An exception partway through leaves the
   * earlier licenses returned and only some new ones acquired.
   */
  private void resetFlexState(LicensingSubsystem.FlexTuple flexTuple, List<IFeature> features)
      throws FlxException {
    flexTuple.flexLicenseManager.returnAllLicenses();
    for (IFeature feature : features) {
      flexTuple.flexLicenseManager.acquire(feature.getName(), feature.getVersion(), feature.getMaxCount());
    }
    // Reads trusted storage again only to log each feature's available and total counts.
    if (LOG.isDebugEnabled()) {
      List<IFeature> savedFeatures = flexTuple.flexLicenseManager.getFeaturesFromTrustedStorage(true);
      for (IFeature feature : savedFeatures) {
        LOG.debug("LicenseFetcher GetAvailable: Feature Name: " + feature.getName()
            + "; Feature Count: " + feature.getAvailableAcquisitionCount());
        LOG.debug("LicenseFetcher GetCount: Feature Name: " + feature.getName()
            + "; Feature Count: " + feature.getCount());
      }
    }
  }

  /**
   * True when trusted storage lists at least one feature. A FlxException is logged and treated as
   * no features.
   */
  boolean trustedStorageHasFeatures(LicensingSubsystem.FlexTuple flexTuple) {
    try {
      List<IFeature> features = flexTuple.flexLicenseManager.getFeaturesFromTrustedStorage(true);
      return !features.isEmpty();
    } catch (FlxException e) {
      LOG.error("Flexara threw exception when checking for previously acquired license: {}", e.getMessage());
    }
    return false;
  }

  private boolean backupProcessedCapabilityFile(File capabilityResponseFile) {
    return moveResponse(capabilityResponseFile, SUCCESSFUL_CAPABILITY_RESPONSE_BIN);
  }

  private boolean backupFailedCapabilityFile(File capabilityResponseFile) {
    return moveResponse(capabilityResponseFile, IGNORED_CAPABILITY_RESPONSE_BIN);
  }

  /**
   * REPLACE_EXISTING overwrites an older file of the same name. An IOException is logged with the
   * source and target names, and the method returns false.
   */
  private boolean moveResponse(File capabilityResponseFile, String destination) {
    try {
      Files.move(capabilityResponseFile.toPath(),
          new File(licenseFilePath, destination).toPath(),
          StandardCopyOption.REPLACE_EXISTING);
      return true;
    } catch (IOException ioe) {
      LOG.error("Caught exception while moving capability response file {} to {}",
          capabilityResponseFile.getName(),
          destination,
          ioe
      );
    }
    return false;
  }

  /**
   * Any entry in the response status list counts as failure. Only the first entry's details go
   * into the exception message.
   */
  private ICapabilityResponseData processCapabilityResponse(LicensingSubsystem.FlexTuple flexTuple, File unprocessedCapabilityResponseFile)
      throws Exception {
    ILicenseManager flexLicenseManager = flexTuple.flexLicenseManager;
    try(FileInputStream fis = new FileInputStream(unprocessedCapabilityResponseFile)) {
        ICapabilityResponseData response = flexLicenseManager.processCapabilityResponse(fis);
        if (!response.getResponseStatus().isEmpty()) {
          throw new LicensingException("Unable to process capability response because " +
              response.getResponseStatus().get(0).getDetails());
        }
        return response;
    }
  }

  /**
   * Exposes the configured server host; the same value is used to build the request URL.
   */
  String getHostName() {
    return this.licensingConnectionSettings.getHost();
  }

}
