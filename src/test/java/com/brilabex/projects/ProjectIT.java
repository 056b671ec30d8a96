/*
 * Drives a running server over HTTP through the readme helpers: it creates a project and a data
 * shape, adds the shape to the project by a search expression, then requests the project's export
 * as XML and checks what it holds. The order matters, since AddEntities can only find a shape that
 * already exists, and the export is read only after both steps.
 */
package com.brilabex.projects;

import static com.brilabex.contentmanagement.ExportImportIT.readmeCall;
import static com.brilabex.contentmanagement.ExportImportIT.readmeServer;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brilabex.testsupport.LicensedServer;

import java.net.HttpURLConnection;

import org.junit.Test;

/**
 * A project gathers a data shape by AddEntities, and the export by project holds it and nothing
 * outside the project.
 */
public class ProjectIT {

	@Test
	public void projectExportHoldsTheEntitiesAdded() throws Exception {
		readmeCall("PUT", "/Projects", "{\"name\":\"XpProject\"}");
		readmeCall("PUT", "/DataShapes", "{\"name\":\"XpProjectShape\",\"fieldDefinitions\":{\"note\":{\"name\":\"note\",\"baseType\":\"STRING\"}}}");
		readmeCall("POST", "/Projects/XpProject/Services/AddEntities", "{\"searchExpression\":\"XpProjectShape\"}");
		HttpURLConnection export = readmeServer("GET", "/Exporter?projectName=XpProject");
		// The Accept header has to be set before LicensedServer.read uses the connection, because
		// HttpURLConnection refuses request properties once it is connected.
		export.setRequestProperty("Accept", "text/xml");
		String entities = LicensedServer.read(export);
		assertTrue(entities, entities.contains("<DataShape") && entities.contains("name=\"XpProjectShape\""));
		// SecurityMonitor was never added to the project, so finding it would show the export
		// reaching past the project.
		assertFalse(entities.contains("name=\"SecurityMonitor\""));
	}
}
