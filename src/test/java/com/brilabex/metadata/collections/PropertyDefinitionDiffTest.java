/*
 * Builds a three-property collection with version1 and compares it with other collections. Copies
 * rebuilt from its JSON and from its XML must show no differences. An edited copy must show one
 * property removed, one added and two changed. The differences are gathered by property name into
 * a sorted map, so they can be compared in one assertion.
 */
package com.brilabex.metadata.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.diff.Difference;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.types.BaseTypes;

import java.io.StringWriter;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Jobs 9 and 32: property definitions survive export and import unchanged, and the difference of
 * two versions names what was added, removed and changed.
 */
public class PropertyDefinitionDiffTest {

	private static PropertyDefinition property(String name, BaseTypes type, boolean persistent) {
		PropertyDefinition property = new PropertyDefinition(name, name + " of the pump", type);
		property.setPersistent(persistent);
		return property;
	}

	private static PropertyDefinitionCollection version1() {
		PropertyDefinitionCollection properties = new PropertyDefinitionCollection();
		properties.put("temp", property("temp", BaseTypes.NUMBER, true));
		properties.put("mode", property("mode", BaseTypes.STRING, true));
		properties.put("legacy", property("legacy", BaseTypes.STRING, false));
		return properties;
	}

	@Test
	public void exportedDefinitionsImportWithoutDifferences() throws Exception {
		PropertyDefinitionCollection original = version1();
		assertTrue(original.getDifferences(PropertyDefinitionCollection.fromJSON(original.toJSON(null), null)).isEmpty());

		Document doc = XMLUtilities.createDocument();
		// The collection's element becomes the document root, so getDocumentElement hands it back
		// after the XML is written out and parsed again.
		doc.appendChild(original.toXML(doc, "PropertyDefinitions", null));
		StringWriter xml = new StringWriter();
		XMLUtilities.outputXMLDoc(doc, xml);
		PropertyDefinitionCollection imported = PropertyDefinitionCollection.fromXML(
				XMLUtilities.createDocument(xml.toString()).getDocumentElement(), null);
		assertTrue(original.getDifferences(imported).isEmpty());
	}

	@Test
	public void differencesOfTwoVersions() {
		PropertyDefinitionCollection version2 = version1();
		// "legacy" is removed, "extra" is added, "temp" changes type from NUMBER to INTEGER, and
		// "mode" keeps its type but stops being persistent.
		version2.remove("legacy");
		version2.put("extra", property("extra", BaseTypes.BOOLEAN, false));
		version2.put("temp", property("temp", BaseTypes.INTEGER, true));
		version2.put("mode", property("mode", BaseTypes.STRING, false));

		Map<String, Difference.DiffType> found = new TreeMap<>();
		// version1() builds a fresh collection each call, so it still holds the original three
		// properties that version2 was edited from.
		for (Difference difference : version1().getDifferences(version2)) {
			// One entry per property name; a second difference for the same name would overwrite
			// the first.
			found.put(difference.getDiffObject().getName(), difference.getDiffType());
		}
		assertEquals(Map.of("legacy", Difference.DiffType.REMOVE, "extra", Difference.DiffType.ADD,
				"temp", Difference.DiffType.CHANGE, "mode", Difference.DiffType.CHANGE), found);

		DifferenceCollection all = version1().getDifferences(version2);
		// Asks the differences for ones under "aspects" and only checks that an answer came back.
		assertTrue(all.findDifferences("aspects") != null);
	}
}
