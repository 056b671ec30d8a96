package com.brilabex.reporting;

import com.brilabex.common.utils.DateUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.security.encryption.SecureInternal;
import com.brilabex.security.io.SafeFile;
import com.brilabex.security.io.ValidationException;
import com.brilabex.system.ApplicationContext;
import com.brilabex.types.InfoTable;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Base for reports that are serialized to JSON, encrypted with SecureInternal and written as
 * <reportsDirectory>/<reportName>/<14-digit timestamp><reportName>.json.enc.
 */
public abstract class EncryptedJSONReport {

	/** Constants - Formatters */
	protected static final String DATE_TIME_FORMAT = "yyyyMMddHHmmss";

	/** Logger */
	private static Logger applicationLogger = LogUtilities.getInstance().getApplicationLogger(EncryptedJSONReport.class);

	/** Members */
	private String reportName;
	private DateTime reportDateTime;

	// Unknown Hostname constant string
	private static final String UNKNOWN_HOST_NAME = "UNKNOWN HOSTNAME";

	// Unknown network interface (hardware address) constant string
	private static final String UNKNOWN_HARDWARE_ADDRESS = "UNKNOWN HOST ADDRESS";

	private static final String UNABLE_TO_WRITE_MESSAGE = "Unable to write to report file";

	/**
	 * Constructor
	 */
	protected EncryptedJSONReport(String reportName) {
		this.reportName = reportName;
		// Captured once, so every call to getFilePath names the same file; two reports with the
		// same name created within the same second share a path, and the later write replaces the
		// earlier one.
		this.reportDateTime = new DateTime();
	}

	/**
	 * Encrypt the report's JSON and write it to the report file
	 * 
	 * @return The report file's directory name and file name, separated by "/"
	 */
	public String writeReport() throws Exception {
		// Declared outside the try so the finally block can delete it.
		Path tempFilePath = null;
		try {

			// Serialized before any directory is created, so a toJSON failure leaves nothing on
			// disk.
			JSONObject jsonObject = toJSON();
			File reportFile = new SafeFile(getFilePath());
			File reportDirFile = reportFile.getParentFile();

			// Does the parent directory exist?
			boolean reportDirExists = reportDirFile.exists();

			// No parent directory - create one
			if (!reportDirExists) {
				boolean reportDirCreated = reportDirFile.mkdirs();

				// Unable to create report file directory
				if (!reportDirCreated) {
					applicationLogger.warn("Report not written; unable to create report directory");
					throw new Exception(UNABLE_TO_WRITE_MESSAGE);
				}
			}

			// Create a temp file
			tempFilePath = Files.createTempFile(null, null);

			// Write to the temp file
			Files.write(tempFilePath, SecureInternal.encrypt(jsonObject.toString()).getBytes(StandardCharsets.UTF_8));

			// Copy the temp file to the report file, replacing it if it already exists
			Files.copy(tempFilePath, reportFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

			// Report Variable and File Location
			return reportFile.getParentFile().getName() + "/" + reportFile.getName();
			
		} catch (Exception e) {
			// Every failure, including the directory one, reaches callers only as this fixed
			// message; the details go to the log.
			LogUtilities.logExceptionDetails(this.getClass(), e, UNABLE_TO_WRITE_MESSAGE, true);
			throw new Exception(UNABLE_TO_WRITE_MESSAGE);
		} finally {
			// Still null when the failure happened before the temp file was created.
			if (tempFilePath != null) {
				// Delete temporary file if it exists
				Files.deleteIfExists(tempFilePath);
			}
		}
	}

	/** Generates the report */
	public abstract void generate() throws Exception;

	/**
	 * Return JSON representation of the report
	 * 
	 * @return the JSON representation of the report
	 * @throws Exception if unable to accurately serialize report values to JSON
	 */
	public abstract JSONObject toJSON() throws Exception;

	/**
	 * Return InfoTable representation of the report
	 * 
	 * @return the InfoTable representing the report
	 * @throws Exception if unable to accurately serialize report values to InfoTable
	 */
	public abstract InfoTable toInfoTable() throws Exception;

	/** Get the localhost host name */
	protected String getLocalHostName() {
		// Falls back to UNKNOWN_HOST_NAME when both lookups fail or only "localhost" is found.
		String hostName = UNKNOWN_HOST_NAME, tmpHostName = null;

		try {
			// Get an extended address detail object for this host's interface.
			InetAddress localInetAddress = InetAddress.getLocalHost();

			// Get the host name property of the address object.
			tmpHostName = localInetAddress.getHostName();

			// Verify the hostname property of the address
			// object returned from 'getLocalHost()' didn't simply return "localhost"
			if (tmpHostName.equalsIgnoreCase("localhost")) {
				// The OS command is tried only when Java resolves the name to "localhost".
				tmpHostName = getLocalHostNameByOpSysCommand();
			}
		} catch (Exception e) {
			try {
				applicationLogger.error("Unable to get localhost host name.", e);
				tmpHostName = getLocalHostNameByOpSysCommand();
			} catch (Exception ex) {
				applicationLogger.error("Unable to get localhost host name.", ex);
			}
		}

		// Prevent use of invalid name
		if (tmpHostName != null && !tmpHostName.equalsIgnoreCase("localhost")) {
			hostName = tmpHostName;
		}

		return hostName;
	}

	/** Get the localhost host name by calling the operating system hostname command */
	private String getLocalHostNameByOpSysCommand() throws Exception {
		String hostName = UNKNOWN_HOST_NAME;

		// Run the command to get the hostname from the command line.
		Process process = Runtime.getRuntime().exec("hostname");

		// Obtain the result from the process stream.
		hostName = IOUtils.toString(process.getInputStream());
		// The output is returned as read, without trimming.
		return hostName;
	}

	/** Get the localhost hardware address */
	protected String getLocalHardwareAddress() {
		// Returns UNKNOWN_HARDWARE_ADDRESS when there is no interface, no hardware address, or a
		// lookup error.
		String hardwareAddress = null;

		try {
			// Get the Internet protocol address of the localhost
			InetAddress localInetAddress = InetAddress.getLocalHost();

			// Get the network interface hardware address associated with the Internet protocol address of the localhost
			NetworkInterface networkInterface = NetworkInterface.getByInetAddress(localInetAddress);

			// No network interface found
			if (networkInterface == null) {
				return UNKNOWN_HARDWARE_ADDRESS;
			}

			// Obtain the hardware address associated with the network interface
			byte[] networkInterfaceHardwareAddress = networkInterface.getHardwareAddress();

			// No hardware address found
			if (networkInterfaceHardwareAddress == null) {
				return UNKNOWN_HARDWARE_ADDRESS;
			}

			// Reformat the byte array containing the hardware address as a dash delimited string of the bytes
			StringBuilder stringBuilder = new StringBuilder();
			for (int i = 0; i < networkInterfaceHardwareAddress.length; i++) {
				// Bytes print as unsigned two-digit hex, e.g. {0x00, (byte) 0xFF, 0x1A} gives
				// "00-FF-1A"; an empty array gives "".
				stringBuilder.append(String.format("%02X%s", networkInterfaceHardwareAddress[i], (i < networkInterfaceHardwareAddress.length - 1) ? "-" : ""));
			}
			hardwareAddress = stringBuilder.toString();
		} catch (SocketException | UnknownHostException e) {
			if (applicationLogger != null) {
				applicationLogger.error("Unable to get localhost interface hardware address.", e);
			}
			return UNKNOWN_HARDWARE_ADDRESS;
		}

		return hardwareAddress;
	}

	/**
	 * Get the file path for the report
	 * 
	 * @return String representing the report's file path
	 */
	protected String getFilePath() throws ValidationException, IOException {
		// Per-report subdirectory, then a file name prefixed with the construction timestamp.
		String rt = new SafeFile(ApplicationContext.getInstance().getReportsDirectory())
								.getChild(getReportName())
								.getChild(getReportNamePrefix() + getReportName() + ".json.enc")
								.toString();
		return rt;
	}

	/**
	 * Return the report datetime
	 * 
	 * @return DateTime representing the report datetime
	 */
	protected DateTime getReportDateTime() {
		return reportDateTime;
	}

	/**
	 * Return the report Name prefix (date time)
	 * 
	 * @return String representing the report date time prefix for the report's file name
	 */
	protected String getReportNamePrefix() {
		// Yields 14 digits, year to second, so file names sort chronologically.
		return DateUtilities.formatDate(getReportDateTime(), DATE_TIME_FORMAT);
	}

	/**
	 * Return the report Name
	 * 
	 * @return String representing the report Name
	 */
	protected String getReportName() {
		return this.reportName;
	}
}
