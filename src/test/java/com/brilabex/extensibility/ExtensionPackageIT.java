/*
 * Packs an extension package in memory as a zip holding one metadata.xml that declares the package
 * and one data shape with a single string field, then sends it to two servers. On the server
 * reached through the shared README helpers, the upload must succeed and its JSON report must name
 * the package. The data shape and the package listing must then be readable, the details service
 * must match the name case-sensitively, and deleting the package must remove the shape. On the
 * licensed server the same bytes are refused with 406, and the shape never appears.
 */
package com.brilabex.extensibility;

import static com.brilabex.contentmanagement.ExportImportIT.readmeCall;
import static com.brilabex.contentmanagement.ExportImportIT.readmeServer;
import static com.brilabex.contentmanagement.ExportImportIT.upload;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brilabex.testsupport.LicensedServer;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/**
 * An extension package of one data shape uploads to the server started the README way, whose
 * settings turn the import policy on as the README says; the answer names the package and its
 * status, and it is listed (its installed details answer to its exact name only) and deleted. The
 * licensed server keeps the shipped settings and refuses the upload.
 */
public class ExtensionPackageIT {

	/**
	 * Closing the ZipOutputStream at the end of try-with-resources writes the archive's central
	 * directory, so toByteArray must run after the block or the bytes would be an incomplete zip.
	 */
	private static byte[] extensionZip() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("metadata.xml"));
			// The XML is encoded as UTF-8 so that the escaped non-ASCII vendor characters survive
			// the upload and match the report, which is decoded as UTF-8 below.
			out.write(("<Entities><ExtensionPackages><ExtensionPackage name=\"XpExtension\" packageVersion=\"1.0.0\" vendor=\"Xp \u0141\u00f3d\u017a\" minimumBrilaBexVersion=\"9.0.0\"/>"
					+ "</ExtensionPackages><DataShapes><DataShape name=\"XpExtensionShape\"><FieldDefinitions>"
					+ "<FieldDefinition name=\"note\" baseType=\"STRING\" ordinal=\"0\"/></FieldDefinitions></DataShape></DataShapes></Entities>").getBytes(UTF_8));
		}
		return zip.toByteArray();
	}

	@Test
	public void packageUploadsIsListedAndDeleted() throws Exception {
		HttpURLConnection uploader = readmeServer("POST", "/ExtensionPackageUploader");
		assertEquals(200, upload(uploader, "XpExtension.zip", "application/zip", extensionZip()));
		String report = new String(uploader.getInputStream().readAllBytes(), UTF_8);
		assertTrue(report, report.contains("\"name\":\"XpExtension\"") && report.contains("\"extensionReportStatus\":0"));
		assertTrue(report, report.contains("\"vendor\":\"Xp \u0141\u00f3d\u017a\""));
		assertTrue(readmeCall("GET", "/DataShapes/XpExtensionShape", null).contains("\"note\""));
		assertTrue(readmeCall("GET", "/ExtensionPackages", null).contains("\"XpExtension\""));
		String details = "/Subsystems/PlatformSubsystem/Services/GetInstalledExtensionDetails";
		// This is a JSON infotable with one STRING column named element and a single row; %s takes
		// the package name to look up.
		String names = "{\"extensionNames\":{\"dataShape\":{\"fieldDefinitions\":{\"element\":{\"name\":\"element\",\"baseType\":\"STRING\"}}},\"rows\":[{\"element\":\"%s\"}]}}";
		assertTrue(readmeCall("POST", details, String.format(names, "XpExtension")).contains("\"name\":\"XpExtension\""));
		// The all-lowercase name gives an empty rows array, which shows that the installed-details
		// lookup does not ignore case.
		assertTrue(readmeCall("POST", details, String.format(names, "xpextension")).contains("\"rows\":[]"));
		readmeCall("POST", "/Subsystems/PlatformSubsystem/Services/DeleteExtensionPackage", "{\"packageName\":\"XpExtension\"}");
		assertEquals(404, readmeServer("GET", "/DataShapes/XpExtensionShape").getResponseCode());
	}

	@Test
	public void uploadIsRefusedWithThePolicyOff() throws Exception {
		assertEquals(406, upload(LicensedServer.request("POST", "/ExtensionPackageUploader"), "XpExtension.zip", "application/zip", extensionZip()));
		assertEquals(404, LicensedServer.status("GET", "/DataShapes/XpExtensionShape", null));
	}
}
