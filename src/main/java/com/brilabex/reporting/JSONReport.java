package com.brilabex.reporting;

import com.brilabex.common.utils.DateUtilities;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.security.encryption.SecureData;
import com.brilabex.system.ApplicationContext;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Abstract class used to generate JSON reports, which can be written to disk.
 */
public abstract class JSONReport< T > {
	/** The format for outputting the date time string in the report name. */
	private static final String DATE_TIME_FORMAT = "yyyyMMddHHmmss";

	/** The logger used by the report. */
	private Logger applicationLogger;
	/** The name of the report. */
	private String reportName;

	/**
	 * Constructs a new JSON report object.
	 *
	 * @param logger The logger to be used by the report.
	 * @param reportName The name of the report.
	 */
	protected JSONReport( Logger logger, String reportName ) {
		this.applicationLogger = logger;
		this.reportName = reportName;
	}

	/**
	 * A method used to generate the report contents.
	 *
	 * @throws Exception Thrown if there is an issue generating the report.
	 */
	public abstract void generate() throws Exception;

	/**
	 * A method used to convert the generated report to a {@link JSONObject}.
	 *
	 * @return A {@link JSONObject} representing the report.
	 * @throws Exception Thrown if there is an issue converting the report to JSON.
	 */
	public abstract JSONObject toJSON() throws Exception;

	/**
	 * A method used to load the JSON representation of the report.
	 *
	 * @param jsonObject The JSON representation of the report to be loaded.
	 * @throws Exception Thrown if there is an issue loading the report.
	 */
	public abstract void fromJSON( JSONObject jsonObject ) throws Exception;

	/**
	 * Writes the report to disk.
	 *
	 * @param encryptFile Whether or not to encrypt the report in the file.
	 * @return The name of the file where the report was written.
	 * @throws Exception Thrown if there is an issue writing the report.
	 */
	public String writeReport( boolean encryptFile ) throws Exception {
		// The report is serialized before any directory or file is touched, so a failing toJSON
		// leaves nothing on disk.
		JSONObject reportJSON = toJSON();

		checkReportDirectory();

		// With the yyyyMMddHHmmss prefix, a report named "Usage" written at 14:05:09 on a given
		// day becomes e.g. "20240102140509Usage.json"; two writes of the same report within one
		// second get the same name and the later overwrites the earlier.
		String dateTimeString = DateUtilities.formatDate( new DateTime(), DATE_TIME_FORMAT );
		String fileName = getFilePath( dateTimeString + this.reportName + ".json" );
		if ( encryptFile ) {
			// The ".enc" suffix is added after the ".json" name, so encrypted files end in
			// ".json.enc".
			fileName += ".enc";
		}

		File reportFile = new File( fileName );

		// The file is opened (and truncated) before formatting, so an exception while formatting
		// or encrypting leaves an empty or partial file behind.
		try ( PrintWriter fileWriter = new PrintWriter( fileName ); StringWriter stringWriter = new StringWriter(); PrintWriter stringPrintWriter = new PrintWriter( stringWriter ) ) {
			// JSON is formatted into memory first so that the whole text can be encrypted as one
			// string before it reaches the file.
			JSONUtilities.printJSONFormatted( stringPrintWriter, reportJSON );
			String outString = stringWriter.getBuffer().toString();
			if ( encryptFile ) {
				outString = SecureData.encryptBase64Internal( outString );
			}
			fileWriter.write( outString );

			// Only the bare file name is returned, not the full path inside the reports directory.
			return reportFile.getName();
		}
	}

	/**
	 * Gets the local host name that generated the report.
	 *
	 * @return The name of the localhost computer, or <code>null</code> if it cannot be determined.
	 */
	protected String getLocalHostName() {
		try {
			InetAddress localInetAddress = InetAddress.getLocalHost();
			return localInetAddress.getHostName();
		} catch ( UnknownHostException ex ) {
			// The logger may be null; failures are then silent and only signalled by the null
			// return.
			if ( this.applicationLogger != null ) {
				this.applicationLogger.warn( "Unable to get localhost host name." );
			}
			return null;
		}
	}

	/**
	 * Gets the hardware address for the machine that generated the report.
	 *
	 * @return The hardware/MAC address of the localhost computer, an empty string if the interface has none, or
	 * <code>null</code> if it cannot be determined.
	 */
	protected String getLocalHardwareAddress() {
		try {
			InetAddress localInetAddress = InetAddress.getLocalHost();
			NetworkInterface networkInterface = NetworkInterface.getByInetAddress( localInetAddress );

			// getByInetAddress can return null when no interface holds the address; the address
			// cannot then be determined.
			if ( networkInterface == null ) {
				return null;
			}
			byte bth[] = networkInterface.getHardwareAddress();
			if ( bth == null ) {
				return "";
			}
			StringBuilder sb = new StringBuilder();
			for ( int i = 0; i < bth.length; i++ ) {
				// Each byte is printed as two upper-case hex digits joined by dashes, e.g. bytes
				// 0x0A,0x1B give "0A-1B"; no dash after the last byte.
				sb.append( String.format( "%02X%s", bth[ i ], ( i < bth.length - 1 ) ? "-" : "" ) );
			}

			return sb.toString();

		} catch ( SocketException | UnknownHostException ex ) {
			if ( this.applicationLogger != null ) {
				this.applicationLogger.warn( "Unable to get localhost interface hardware address." );
			}
			return null;
		}
	}

	/**
	 * Creates the reports directory if it does not exist.
	 */
	private void checkReportDirectory() {
		String rootPath = ApplicationContext.getInstance().getReportsDirectory();
		File dirFile = new File( rootPath );

		if ( !dirFile.exists() ) {
			// The result of mkdirs is ignored; a directory that cannot be created only shows up
			// when the file is opened.
			dirFile.mkdirs();
		}
	}

	/**
	 * Builds the full path of the report file inside the reports directory.
	 *
	 * @param fileName The name of the report file.
	 * @return The full file path.
	 */
	private String getFilePath( String fileName ) {
		String rootPath = ApplicationContext.getInstance().getReportsDirectory();
		// Avoids a doubled separator when the configured directory already ends with "/".
		if ( rootPath.endsWith( "/" ) ) {
			rootPath = rootPath + fileName;
		}
		else {
			rootPath = rootPath + "/" + fileName;
		}
		return rootPath;
	}
}
