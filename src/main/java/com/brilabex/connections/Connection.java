/*
 * Holds one directed link between data sets as three strings (from, to and connection type), and
 * converts it to and from ValueCollection, XML attributes and JSON. getDifferences compares two
 * links field by field. The package-level XML and JSON methods are driven by ConnectionCollection,
 * which serializes whole lists. Only from is normalized from null to empty; to and connection type
 * keep whatever value they are given.
 */
package com.brilabex.connections;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The representation of a single connection between data sets.
 */
public final class Connection implements IDiffableObject {
	/**
	 * Fields start empty so that a connection built with the no-argument constructor serializes to
	 * empty strings rather than null.
	 */
	private String _from = "";
	private String _to = "";
	private String _connectionType = "";

	public Connection() {
		super();
	}

	public Connection(String from, String to, String type) {
		// From is optional on every import path, so null becomes the empty string; to and type are
		// stored as passed, null included.
		if (from != null)
			this._from = from;
		else
			this._from = "";
		this._to = to;
		this._connectionType = type;
	}

	public void setFrom(String value) {
		this._from = value;
	}

	public String getFrom() {
		return this._from;
	}

	public void setTo(String value) {
		this._to = value;
	}

	public String getTo() {
		return this._to;
	}

	public void setConnectionType(String value) {
		this._connectionType = value;
	}

	public String getConnectionType() {
		return this._connectionType;
	}

	public static Connection fromValueCollection(ValueCollection values) throws Exception {
		String from = values.getStringValue("from");
		String to = values.getStringValue("to");
		String connectionType = values.getStringValue("connectionType");

		// A missing from is allowed and ends up empty through the constructor; a missing to or
		// connection type stops the import.
		if (to == null)
			throw new Exception("Missing To Field in Connection");
		if (connectionType == null)
			throw new Exception("Missing ConnectionType Field in Connection");
		
		return new Connection(from, to, connectionType);
	}

	public ValueCollection toValueCollection() {
		ValueCollection values = new ValueCollection();
		values.put("from", new StringPrimitive(getFrom()));
		values.put("to", new StringPrimitive(getTo()));
		values.put("connectionType", new StringPrimitive(getConnectionType()));

		return values;
	}

	/* XML Import/Export */
	static Connection fromXML(Element element) throws Exception {
		// DOM getAttribute returns the empty string for an absent attribute, so XML import never
		// fails on a missing field, and a connection with no to attribute comes back with to set
		// to empty.
		String sFrom = element.getAttribute("from");
		String sTo = element.getAttribute("to");
		String sConnectionType = element.getAttribute("connectionType");
		return new Connection(sFrom, sTo, sConnectionType);
	}

	Element toXML(Document doc, String name) {
		Element element = doc.createElement(name);
		element.setAttribute("from", this.getFrom());
		element.setAttribute("to", this.getTo());
		element.setAttribute("connectionType", this.getConnectionType());
		return element;
	}

	/* JSON Import/Export */
	static Connection fromJSON(JSONObject jsonObject) throws Exception {
		// Unlike XML, JSON import requires to and connectionType: getString throws JSONException
		// when either key is absent, while from defaults to empty.
		String sFrom = jsonObject.optString("from", "");
		String sTo = jsonObject.getString("to");
		String sConnectionType = jsonObject.getString("connectionType");
		return new Connection(sFrom, sTo, sConnectionType);
	}

	JSONObject toJSON() throws Exception {
		JSONObject jsonObject = JSONUtilities.createJSON();
		jsonObject.put("from", this.getFrom());
		jsonObject.put("to", this.getTo());
		jsonObject.put("connectionType", this.getConnectionType());
		return jsonObject;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		// The result also serves as the identifying label in difference reports; for example, from
		// a, to b and type c give from a>to b:connectionTypec.
		buf.append("from").append(" ").append(this.getFrom()).append(">");
		buf.append("to").append(" ").append(this.getTo()).append(":");
		buf.append("connectionType").append(this.getConnectionType());
		return buf.toString();
	}

	@Override
	public DifferenceCollection getDifferences(IDiffableObject other) {
		DifferenceCollection difference = new DifferenceCollection();
		// Anything that is not a Connection, null included, yields an empty difference collection.
		if (other instanceof Connection) {
			Connection otherConnection = (Connection) other;
			String thisString = this.toString();
			// From
			difference.checkStringDifference(this.getFrom(), otherConnection.getFrom(), "from", thisString, this.getClass().getSimpleName());
			// To
			difference.checkStringDifference(this.getTo(), otherConnection.getTo(), "to", thisString, this.getClass().getSimpleName());
			// Connectiontype
			difference.checkStringDifference(this.getConnectionType(), otherConnection.getConnectionType(), "connectionType", thisString, this.getClass().getSimpleName());
		}
		return difference;
	}
}
