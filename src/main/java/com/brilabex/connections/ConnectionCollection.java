/*
 * Keeps connections as an ordered list, groups them into maps keyed by their to or from value, and
 * diffs two lists. It serializes the whole list to an XML element or a JSON array by delegating
 * each entry to Connection. List order matters: imports preserve document order, and
 * getDifferences pairs connections by index, so the same connections in a different order are
 * reported as changes rather than as no difference.
 */
package com.brilabex.connections;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.diff.Difference;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.diff.NamedDifferenceObject;
import com.brilabex.relationships.RelationshipTypes;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A collection of connections.
 */
public final class ConnectionCollection extends ArrayList<Connection> implements IDiffableObject {
	/**
	 * Builds a fresh map grouping connections by their to value, keeping list order inside each
	 * group; ConnectionMap is a ConcurrentHashMap, which rejects null keys, so a connection whose
	 * to is null makes this throw NullPointerException.
	 */
	public ConnectionMap getToConnectionMap() {
		ConnectionMap connectionMap = new ConnectionMap();
		Iterator<Connection> itConnection = this.iterator();
		while (itConnection.hasNext()) {
			Connection connection = itConnection.next();
			ConnectionCollection connections = connectionMap.get(connection.getTo());
			if (connections == null) {
				connections = new ConnectionCollection();
				connectionMap.put(connection.getTo(), connections);
			}
			connections.add(connection);
		}
		return connectionMap;
	}
	
	/**
	 * Same grouping keyed by from; connections created without a from share the empty-string key.
	 */
	public ConnectionMap getFromConnectionMap() {
		ConnectionMap connectionMap = new ConnectionMap();
		Iterator<Connection> itConnection = this.iterator();
		while (itConnection.hasNext()) {
			Connection connection = itConnection.next();
			ConnectionCollection connections = connectionMap.get(connection.getFrom());
			if (connections == null) {
				connections = new ConnectionCollection();
				connectionMap.put(connection.getFrom(), connections);
			}
			connections.add(connection);
		}
		return connectionMap;
	}

	/* XML Import/Export */
	public static ConnectionCollection fromXML(Element element) throws Exception {
		ConnectionCollection collection = new ConnectionCollection();
		// Children are matched by the name of the Connection relationship type, the same tag toXML
		// writes, so a round trip reads back every exported entry in order.
		ArrayList<Element> nlElements = XMLUtilities.getChildElementsByTagName(element, RelationshipTypes.BrilabexRelationshipTypes.Connection.name());

		for (int i = 0; i < nlElements.size(); i++) {
			Element eConnection = nlElements.get(i);
			Connection connection = Connection.fromXML(eConnection);
			collection.add(connection);
		}

		return collection;
	}

	/**
	 * The caller picks the wrapper element name; each child element is named after the Connection
	 * relationship type.
	 */
	public Element toXML(Document doc, String name) throws Exception {
		Element eConnections = doc.createElement(name);

		Iterator<Connection> itConnection = this.iterator();
		while (itConnection.hasNext()) {
			Connection connection = itConnection.next();
			Element eConnection = connection.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.Connection.name());
			eConnections.appendChild(eConnection);
		}

		return eConnections;
	}

	/* JSON Import/Export */
	public static ConnectionCollection fromJSON(JSONArray jsonArray) throws Exception {
		ConnectionCollection collection = new ConnectionCollection();
		int nRows = jsonArray.length();
		for (int rowNo = 0; rowNo < nRows; rowNo++) {
			// Each row must be a JSON object holding to and connectionType, otherwise
			// JSONException aborts the whole import.
			JSONObject jsonRow = jsonArray.getJSONObject(rowNo);

			Connection connection = Connection.fromJSON(jsonRow);
			collection.add(connection);
		}

		return collection;
	}

	public JSONArray toJSON() throws Exception {
		JSONArray jsonArray = JSONUtilities.createJSONArray();
		Iterator<Connection> itConnection = this.iterator();
		while (itConnection.hasNext()) {
			Connection connection = itConnection.next();
			jsonArray.put(connection.toJSON());
		}
		return jsonArray;
	}

	/**
	 * getDifferences
	 *
	 * Compare this collection with another and determine the differences between them including orphaned connections.
	 *
	 * @param other
	 *            IDiffableObject The other collection to compare this one against.
	 * @return DifferenceCollection Returnes a collection of differences between the two sets.
	 */
	@Override
	public DifferenceCollection getDifferences(IDiffableObject other) {
		DifferenceCollection difference = new DifferenceCollection();
		// An argument that is not a ConnectionCollection returns an empty result.
		if (other instanceof ConnectionCollection) {
			// Entries are paired by position: with 3 here and 5 in other, indexes 0 to 2 are
			// compared and 3 to 4 become ADD differences; with 4 here and 2 in other, indexes 0 to
			// 1 are compared and 2 to 3 become REMOVE differences.
			ConnectionCollection otherCollection = (ConnectionCollection) other;

			// Track down any possible Value changes.
			for (int i = 0; i < this.size(); i++) {
				Connection thisConnection = this.get(i);
				if (otherCollection.size() > i) {
					Connection otherConnection = otherCollection.get(i);
					difference.checkCollectionDifference(thisConnection, otherConnection, thisConnection.getClass().getSimpleName(), Connection.class.getSimpleName(), this.getClass().getSimpleName());
				} else {
					// Add the Remove Difference
					difference.add(new Difference(Difference.DiffType.REMOVE, Connection.class.getSimpleName(), new NamedDifferenceObject(thisConnection.toString(), "", thisConnection)));
				}
			}
			// The other collection may have more connections than this one, add those to the set.
			if (otherCollection.size() > this.size()) {
				// Add the tail of this other collection

				for (int i = this.size(); i < otherCollection.size(); i++) {
					Connection otherConnection = otherCollection.get(i);
					difference.add(new Difference(Difference.DiffType.ADD, Connection.class.getSimpleName(), new NamedDifferenceObject(otherConnection.toString(), "", otherConnection)));
				}
			}
		}
		return difference;
	}
}
