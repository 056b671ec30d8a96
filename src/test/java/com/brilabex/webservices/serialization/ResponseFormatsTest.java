/*
 * Round-trip tests for the table response converters. A shared builder makes a two-row table with
 * string, number, boolean and datetime columns. Each test writes it with one converter and reads
 * it back, or, for HTML, checks the rendered text. A shared assertion compares the copy that was
 * read back against the original table.
 */
package com.brilabex.webservices.serialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brilabex.common.NamedValueCollection;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.security.utils.ESAPIUtilities;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.VariantPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.nio.file.Files;

import org.joda.time.DateTime;
import org.junit.Test;

/**
 * Jobs 9-11 over REST: a result table written in the JSON, XML and binary response formats is read
 * back with its types and values.
 */
public class ResponseFormatsTest {

	/**
	 * The first row's name contains angle brackets, an ampersand and double quotes, which
	 * exercises escaping in the XML and HTML output. The second row sets only name.
	 */
	private static InfoTable result() throws Exception {
		InfoTable table = new InfoTable();
		table.addField(new FieldDefinition("name", BaseTypes.STRING));
		table.addField(new FieldDefinition("temp", BaseTypes.NUMBER));
		table.addField(new FieldDefinition("running", BaseTypes.BOOLEAN));
		table.addField(new FieldDefinition("seen", BaseTypes.DATETIME));
		ValueCollection row = new ValueCollection();
		row.SetStringValue("name", "Pump <1> & \"2\"");
		row.SetNumberValue("temp", 21.5);
		row.SetBooleanValue("running", true);
		// The datetime is built from fixed epoch millis and compared through getMillis, so the
		// check does not depend on time zone.
		row.SetDateTimeValue("seen", new DateTime(1700000000000L));
		table.addRow(row);
		// a row with missing values
		ValueCollection empty = new ValueCollection();
		empty.SetStringValue("name", "Tank1");
		table.addRow(empty);
		return table;
	}

	/**
	 * Checks that the seen column keeps its DATETIME type and that both rows survive, including
	 * the nearly empty one. It also checks the first row's values. The final JSON comparison
	 * covers the second row's missing values as well.
	 */
	private static void assertSameTable(InfoTable expected, InfoTable actual) throws Exception {
		assertEquals(BaseTypes.DATETIME, actual.getField("seen").getBaseType());
		assertEquals(2, actual.getRowCount().intValue());
		ValueCollection row = actual.getRow(0);
		assertEquals("Pump <1> & \"2\"", row.getStringValue("name"));
		// Both arguments are compared as objects, so temp must come back as a Double equal to
		// 21.5, not just as some number.
		assertEquals(21.5, row.getValue("temp"));
		assertEquals(Boolean.TRUE, row.getValue("running"));
		assertEquals(1700000000000L, ((DateTime) row.getValue("seen")).getMillis());
		assertEquals(expected.toJSON().toString(), actual.toJSON().toString());
	}

	@Test
	public void jsonResponseReadsBack() throws Exception {
		InfoTable table = result();
		StringWriter json = new StringWriter();
		new InfoTableJSONConverter().toWriter(json, table, null, null);
		// read as the platform reads request bodies
		assertSameTable(table, InfoTable.fromJSON(JSONUtilities.readJSON(json.toString())));
	}

	@Test
	public void xmlResponseReadsBack() throws Exception {
		InfoTable table = result();
		StringWriter xml = new StringWriter();
		new InfoTableXMLConverter().toWriter(xml, table, null, null);
		// Confirms that the root element is an InfoTable before the text is parsed back.
		assertTrue(xml.toString().contains("<InfoTable"));
		assertSameTable(table, InfoTable.fromXML(XMLUtilities.createDocument(xml.toString()).getDocumentElement()));
	}

	@Test
	public void xmlResponseKeepsAVariantValue() throws Exception {
		InfoTable table = new InfoTable();
		table.addField(new FieldDefinition("reading", BaseTypes.VARIANT));
		ValueCollection row = new ValueCollection();
		// The variant wraps a number, and the inner base type must still be NUMBER after the XML
		// round trip.
		row.put("reading", new VariantPrimitive(new NumberPrimitive(21.5)));
		table.addRow(row);
		StringWriter xml = new StringWriter();
		new InfoTableXMLConverter().toWriter(xml, table, null, null);
		VariantPrimitive read = (VariantPrimitive) InfoTable.fromXML(XMLUtilities.createDocument(xml.toString()).getDocumentElement()).getRow(0).getPrimitive("reading");
		assertEquals(BaseTypes.NUMBER, read.getValue().getBaseType());
		assertEquals(21.5, read.getValue().getValue());
	}

	@Test
	public void htmlResponseShowsADisplayFieldMissingFromTheShape() throws Exception {
		// ESAPI is initialized before the HTML converter runs, using a new temporary directory on
		// each run.
		ESAPIUtilities.initialize(Files.createTempDirectory("esapi").toString(), 4096, 8192);
		NamedValueCollection properties = new NamedValueCollection();
		// The display field list is separated by a semicolon and includes a space.
		properties.put(InfoTableHTMLConverter.DISPLAYFIELDS, "name; temp");
		StringWriter html = new StringWriter();
		new InfoTableHTMLConverter().toWriter(html, result(), properties, null);
		// Only substrings are checked: the second row's Tank1 name and the text "---" must appear,
		// whatever the table layout.
		assertTrue(html.toString().contains("Tank1"));
		assertTrue(html.toString().contains("---"));
	}

	@Test
	public void binaryResponseReadsBack() throws Exception {
		InfoTable table = result();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The bytes written to the in-memory stream are read straight back with fromBinary.
		new InfoTableBinaryConverter().toStream(bytes, table, null, null);
		assertSameTable(table, InfoTable.fromBinary(bytes.toByteArray()));
	}
}
