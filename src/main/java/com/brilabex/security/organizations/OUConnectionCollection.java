/*
 * Keeps an ordered list of connections that can be grouped by either end, written to and read from
 * XML and JSON, and compared with another list. The XML and JSON readers build each entry with
 * OUConnection's matching reader, and the writers call each entry's writer in list order. The
 * grouping methods and the comparison all walk the list from first to last, and the comparison
 * matches entries by position, not by content.
 */
package com.brilabex.security.organizations;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.diff.Difference;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.diff.NamedDifferenceObject;
import com.brilabex.navigation.Menu;
import com.brilabex.relationships.RelationshipTypes;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class OUConnectionCollection extends ArrayList<OUConnection> implements IDiffableObject {
	
	
	/**
	 * Groups the connections by their to value, keeping list order inside each group; for A>G1,
	 * B>G1, A>G2 the result maps G1 to [A>G1, B>G1] and G2 to [A>G2].
	 */
	public OUConnectionMap getToConnectionMap() {
		
		OUConnectionMap connectionMap = new OUConnectionMap();
		for (OUConnection connection : this) {
			
			OUConnectionCollection connections = connectionMap.get(connection.getTo());
			if (connections == null) {
				connections = new OUConnectionCollection();
				connectionMap.put(connection.getTo(), connections);
			}
			connections.add(connection);
		}
		
		return connectionMap;
	}
	
	/**
	 * Same grouping as the to map but keyed by from, so A>G1, A>G2 gives A mapped to both
	 * connections in list order.
	 */
	public OUConnectionMap getFromConnectionMap() {
		
		OUConnectionMap connectionMap = new OUConnectionMap();
		for (OUConnection connection : this) {
			
			OUConnectionCollection connections = connectionMap.get(connection.getFrom());
			if (connections == null) {
				connections = new OUConnectionCollection();
				connectionMap.put(connection.getFrom(), connections);
			}
			connections.add(connection);
		}
		
		return connectionMap;
	}
	
	/**
	 * Only the elements that XMLUtilities returns for the Connection tag name are read, and any
	 * other child is skipped.
	 */
	public static OUConnectionCollection fromXML(Element element) throws Exception {
		OUConnectionCollection collection = new OUConnectionCollection();

		ArrayList<Element> nlElements = XMLUtilities.getChildElementsByTagName(element, RelationshipTypes.BrilabexRelationshipTypes.Connection.name());

		for (int i = 0; i < nlElements.size(); i++) {
			Element eThing = nlElements.get(i);
			OUConnection connection = OUConnection.fromXML(eThing);
			collection.add(connection);
		}

		return collection;

	}

	/**
	 * Each child is named after the Connection relationship type, which is the tag name fromXML
	 * looks for.
	 */
	public Element toXML(Document doc, String name) throws Exception {

		Element eConnections = doc.createElement(name);

		for (OUConnection item : this) {
			Element eConnection = item.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.Connection.name());
			eConnections.appendChild(eConnection);
		}

		return eConnections;
	}

	/**
	 * Every array entry must be an object, and an entry without to throws from
	 * OUConnection.fromJSON, which ends the whole read with no partial result.
	 */
	public static OUConnectionCollection fromJSON(JSONArray jsonArray) throws Exception {
        OUConnectionCollection collection = new OUConnectionCollection();

        int nRows = jsonArray.length();
        for (int rowNo = 0;rowNo < nRows;rowNo++) {
            JSONObject jsonRow = jsonArray.getJSONObject(rowNo);
            OUConnection connection = OUConnection.fromJSON(jsonRow);
            collection.add(connection);
        }

        return collection;
    }
	
    public JSONArray toJSON() throws Exception {
        JSONArray jsonArray = JSONUtilities.createJSONArray();

        for (OUConnection connection : this) {
            jsonArray.put(connection.toJSON());
        }

        return jsonArray;
    }
	
    /**
     * Compares by position: for this [a, b, c] and other [a2, d], a is checked against a2 and b
     * against d, and c is reported as REMOVE; for this [a] and other [a, b, c], b and c are
     * reported as ADD. A reordered list therefore shows up as field changes, not moves. If other
     * is not an OUConnectionCollection, the result is empty.
     */
    @Override
    public DifferenceCollection getDifferences(IDiffableObject other) {
        DifferenceCollection difference = new DifferenceCollection();

        if (other instanceof OUConnectionCollection) {
            OUConnectionCollection otherCollection = (OUConnectionCollection) other;
            
            // Compare the collection elements
            for (int i  = 0; i < this.size(); i++) {
            	OUConnection thisConnection = this.get(i);
            	if (otherCollection.size() > i) {
            		OUConnection otherConnection = otherCollection.get(i);
            		difference.checkCollectionDifference(thisConnection, otherConnection, thisConnection.getClass().getSimpleName(), Menu.class.getSimpleName(), this.getClass().getSimpleName());
            	}
            	else {
            		// Entry was removed
            		difference.add(new Difference(Difference.DiffType.REMOVE, OUConnection.class.getSimpleName(), new NamedDifferenceObject(thisConnection.toString(), "", thisConnection)));
            	}
            }
            // Catch anything that was added
            if (otherCollection.size() > this.size()) {
	            // The loop starts at this list's size, so only the extra tail entries of the other
	            // list count as added.
	            for (int i = this.size(); i < otherCollection.size(); i++) {
	            	OUConnection otherConnection = otherCollection.get(i);
	            	// Entry was added
	        		difference.add(new Difference(Difference.DiffType.ADD, OUConnection.class.getSimpleName(), new NamedDifferenceObject(otherConnection.toString(), "", otherConnection)));
	            }
            }
        }

        return difference;
    }

}
