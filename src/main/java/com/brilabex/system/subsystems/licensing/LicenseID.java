/*
 * Keeps a process-wide license GUID and an installation timestamp, stored as epoch milliseconds in
 * a string, and persists both as named secrets through the security manager. initialize loads both
 * values. If either is missing, it reinitializes the secret provider and loads again, then
 * generates and saves whatever is still absent. Until initialize has run, getGuid returns null and
 * getInstallationDate returns null.
 */
package com.brilabex.system.subsystems.licensing;

import com.brilabex.logging.LogUtilities;
import com.brilabex.security.SecurityManagerBootstrapper;

import java.util.UUID;

import org.joda.time.DateTime;
import org.slf4j.Logger;

public final class LicenseID {
  private static final Logger LOG = LogUtilities.getInstance().getApplicationLogger(LicenseID.class);
  private static final String LICENSE_GUID = "licenseGuid";
  private static final String INSTALLATION_DATE = "installationDate";

  /**
   * Static state shared by all callers, filled only by load or generate under the class lock.
   */
  private static String guid = null;
  private static String installationDate = null;

  private LicenseID() {

  }

  /**
   * Synchronized on the class, so concurrent first calls cannot both generate and save different
   * GUIDs.
   */
  public static synchronized void initialize() throws Exception {

    com.brilabex.security.SecurityManager mgr = SecurityManagerBootstrapper.getInstance();
    //Tentatively try to load
    load();
    //If no GUID or no Installation Date was found, the security secrets may never have been initialized
    if (guid == null || installationDate == null) {
      //Retry security secrets initialization, as the secrets might have never been created
      mgr.getSecretProvider().initialize();
      //Re-load the guid and installation Date
      load();
      // generate replaces both values, so a reloaded installation date is overwritten whenever the
      // GUID is missing.
      if (guid == null) {
        LOG.info("License ID does not exist, generating a new license ID");
        generate();
        save();
      } else if (installationDate == null) {
        LOG.info("Installation Date was not set, initializing now");
        installationDate = String.valueOf(DateTime.now().getMillis());
        save();
      }
    }
    // Trimmed parsing accepts stored text such as " 1700000000000 "; a non-numeric stored date
    // makes parseLong throw out of initialize.
    LOG.warn("License ID is {} and Installation Date is {}.", guid, new DateTime(Long.parseLong(installationDate.trim())));
  }


  private static void generate() {
    guid = UUID.randomUUID().toString();
    installationDate = String.valueOf(DateTime.now().getMillis());
  }

  private static void load() throws Exception {
    guid = SecurityManagerBootstrapper.getInstance().getSecret(LICENSE_GUID);
    installationDate = SecurityManagerBootstrapper.getInstance().getSecret(INSTALLATION_DATE);
  }

  private static void save() throws Exception {
    SecurityManagerBootstrapper.getInstance().setSecret(LICENSE_GUID, guid);
    SecurityManagerBootstrapper.getInstance().setSecret(INSTALLATION_DATE, installationDate);
  }

  public static String getGuid() throws Exception {
    return guid;
  }

  /**
   * Returns null while no date has been loaded or set; otherwise it parses the trimmed string on
   * every call.
   */
  public static Long getInstallationDate() {
    return installationDate != null ? Long.parseLong(installationDate.trim()) : null;
  }

}
