/*
 * Maps organizational unit names to units and converts the whole set to and from an InfoTable, XML
 * and JSON, handing each unit's own conversion to OrganizationalUnit. Both readers key the map by
 * each unit's own name, so two entries with the same name keep only the last one read.
 * getDifferences compares this collection with another key by key and reports removals, additions
 * and per-unit changes.
 */
package com.brilabex.security.organizations;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SimplifiedConcurrentHashMap;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.diff.ChangeDifference;
import com.brilabex.diff.Difference;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.diff.NamedDifferenceObject;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.InfoTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class OrganizationalUnitCollection
extends SimplifiedConcurrentHashMap<String, OrganizationalUnit>
implements IDiffableObject {
	/**
	 * Adds one row per unit in map iteration order. Any failure returns null instead of a partial
	 * table.
	 */
	public InfoTable toInfoTable() {

		try {
			InfoTable it = InfoTableInstanceFactory
					.createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.OrganizationalUnit);

			for (OrganizationalUnit group : this.values()) {
				it.addRow(group.toValueCollection());
			}

			return it;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * @param element
	 *            root node
	 * @return OrganizationalUnitCollection
	 * @throws Exception
	 *             on error
	 */
	public static OrganizationalUnitCollection fromXML(Element element)
			throws Exception {
		OrganizationalUnitCollection collection = new OrganizationalUnitCollection();

		// Reads only the elements named OrganizationalUnit that XMLUtilities finds under the root;
		// other elements are ignored.
		ArrayList<Element> nlElements = XMLUtilities.getChildElementsByTagName(element,
				RelationshipTypes.BrilabexRelationshipTypes.OrganizationalUnit.name());
		for (int i = 0; i < nlElements.size(); i++) {
			Element eOrganizationalUnit = nlElements.get(i);
			OrganizationalUnit organizationalUnit = OrganizationalUnit
					.fromXML(eOrganizationalUnit);
			// The map key comes from the name read out of the element, not from the element's
			// position.
			collection.put(organizationalUnit.getName(),
					organizationalUnit);
		}

		return collection;
	}

	/**
	 * @param doc
	 *            root document node
	 * @param name
	 *            name of node
	 * @return element of the map
	 * @throws Exception
	 *             on error
	 */
	public Element toXML(Document doc, String name) throws Exception {
		Element eCollection = doc.createElement(name);

		ArrayList<String> keys = new ArrayList<String>(this.keySet());
		// Keys are sorted case-insensitively so the XML order does not depend on map iteration
		// order; for example, keys beta and Alpha come out as Alpha, then beta.
		Collections.sort(keys, StringUtilities.getIgnoreCaseComparator());

		for (String key : keys) {
			OrganizationalUnit organizationalUnit = this.get(key);
			Element eOrganizationalUnit = organizationalUnit.toXML(doc,
					RelationshipTypes.BrilabexRelationshipTypes.OrganizationalUnit.name());
			eCollection.appendChild(eOrganizationalUnit);
		}

		return eCollection;
	}

	/**
	 * Creates an organization collection from json.
	 *
	 * @param jsonObject
	 *            JSON to read the collection from
	 *
	 * @return the organization collection
	 *
	 * @throws Exception
	 *             on error
	 */
	public static OrganizationalUnitCollection fromJSON(JSONObject jsonObject)
			throws Exception {
		OrganizationalUnitCollection collection = new OrganizationalUnitCollection();

		// JSONObject.getNames returns null for an object with no keys, which yields an empty
		// collection. Each outer key only locates a unit: the map key is the name read from inside
		// that unit's object.
		String[] keyNames = JSONObject.getNames(jsonObject);
		if (keyNames != null) {
			for (String key : keyNames) {
				OrganizationalUnit organizationalUnit = OrganizationalUnit.fromJSON(jsonObject
						.getJSONObject(key));
				collection.put(organizationalUnit.getName(), organizationalUnit);
			}
		}

		return collection;
	}

	/**
	 * Converts an organization collection into a JSONObject.
	 *
	 * @return JSONObject containing the collection
	 *
	 * @throws Exception
	 *             on error
	 */
	public JSONObject toJSON() throws Exception {
		JSONObject jsonObject = JSONUtilities.createJSON();

		// Keys the output by unit name in map order, and each unit's toJSON also merges that
		// unit's imported members.
		for (OrganizationalUnit organizationalUnit : this.values()) {
			jsonObject.put(organizationalUnit.getName(),
					organizationalUnit.toJSON());
		}

		return jsonObject;
	}

	@Override
	public DifferenceCollection getDifferences(IDiffableObject other) {
		DifferenceCollection difference = new DifferenceCollection();

		// This collection is the baseline: a key only here is a REMOVE, a key only in other is an
		// ADD, and a key in both is compared unit by unit. When other is not a collection, the
		// result is empty.
		if (other instanceof OrganizationalUnitCollection) {
			OrganizationalUnitCollection otherCollection = (OrganizationalUnitCollection) other;
			for (Map.Entry<String, OrganizationalUnit> entry : this.entrySet()) {
				OrganizationalUnit thisUnit = entry.getValue();
				if (otherCollection.containsKey(entry.getKey())) {
					OrganizationalUnit otherUnit = otherCollection.get(entry.getKey());
					if (null != thisUnit) {
						if (null != otherUnit) {
							difference.checkCollectionDifference(thisUnit, otherUnit,
									thisUnit.getName(), entry.getKey(), this.getClass()
									.getSimpleName());
						} else {
							// A key present on both sides with a null value on just one side is
							// reported as a whole-unit CHANGE instead of a member comparison.
							difference.add(new Difference(
									com.brilabex.diff.Difference.DiffType.CHANGE, this
									.getClass().getSimpleName(), new ChangeDifference(entry
													.getKey(), thisUnit.getClass().getSimpleName(),
											thisUnit, otherUnit)));
						}
					} else if (null != otherUnit) {
						difference.add(new Difference(
								com.brilabex.diff.Difference.DiffType.CHANGE, this
								.getClass().getSimpleName(), new ChangeDifference(entry.getKey(),
										otherUnit.getClass().getSimpleName(), thisUnit, otherUnit)));
					}
				} else if (null != thisUnit) {
					difference.add(new Difference(
							com.brilabex.diff.Difference.DiffType.REMOVE, this.getClass()
							.getSimpleName(), new NamedDifferenceObject(entry.getKey(),
									thisUnit.getClass().getSimpleName(), thisUnit)));
				}
			}

			// This second pass looks only for keys missing here, since keys present in both were
			// handled in the first loop.
			for (Map.Entry<String, OrganizationalUnit> entry : otherCollection.entrySet()) {
				OrganizationalUnit otherUnit = entry.getValue();
				if (null != otherUnit && !this.containsKey(entry.getKey())) {
					difference.add(new Difference(
							com.brilabex.diff.Difference.DiffType.ADD, this.getClass()
							.getSimpleName(), new NamedDifferenceObject(entry.getKey(),
									otherUnit.getClass().getSimpleName(), otherUnit)));
				}
			}
		}
		return difference;
	}

}
