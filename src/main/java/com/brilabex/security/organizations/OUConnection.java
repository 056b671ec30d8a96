/*
 * Stores one connection as a pair of strings, from and to, and converts it to and from a
 * ValueCollection, an XML element with from and to attributes, and a JSON object with from and to
 * keys. Each reader handles a missing field in its own way, then passes both values to the
 * two-argument constructor, which turns a null from into an empty string. toString builds the
 * label that getDifferences attaches to each field difference.
 */
package com.brilabex.security.organizations;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds a contains link from an organization to a group
 *
 */
public final class OUConnection implements IDiffableObject {

	private String _from = "";
	private String _to = "";

	public OUConnection() {

	}

	/**
	 * A null from is stored as an empty string, but to is kept as given, so on this path it can
	 * still be null.
	 */
	public OUConnection(String from, String to) {
		if (from != null) {
			_from = from;
		} else {
			_from = "";
		}
		_to = to;
	}

	public void setFrom(String from) {
		_from = from;
	}

	public String getFrom() {
		return _from;
	}

	public void setTo(String to) {
		_to = to;
	}

	public String getTo() {
		return _to;
	}

	/**
	 * A missing to fails the read, while a missing from becomes an empty string through the
	 * constructor.
	 */
	public static OUConnection fromValueCollection(ValueCollection values) throws Exception {
		String from = values.getStringValue("from");
		String to = values.getStringValue("to");
		if (to == null) {
			throw new Exception("Missing To Field in Connection");
		}
		return new OUConnection(from, to);
	}

	public ValueCollection toValueCollection() {
		ValueCollection values = new ValueCollection();
		values.put("from", new StringPrimitive(this.getFrom()));
		values.put("to", new StringPrimitive(this.getTo()));
		return values;
	}

	/**
	 * DOM getAttribute returns an empty string for an absent attribute, so neither field is null
	 * on this path.
	 */
	public static OUConnection fromXML(Element element) throws Exception {

		String sFrom = element.getAttribute("from");
		String sTo = element.getAttribute("to");

		return new OUConnection(sFrom, sTo);
	}

	public Element toXML(Document doc, String name) {
		Element element = doc.createElement(name);
		element.setAttribute("from", this.getFrom());
		element.setAttribute("to", this.getTo());
		return element;
	}

	/**
	 * optString gives an empty string when from is absent, while getString throws a JSONException
	 * when to is absent.
	 */
	public static OUConnection fromJSON(JSONObject jsonObject) throws Exception {
		String sFrom = jsonObject.optString("from");
		String sTo = jsonObject.getString("to");

		return new OUConnection(sFrom, sTo);
	}

	public JSONObject toJSON() throws Exception {
		JSONObject jsonObject = JSONUtilities.createJSON();
		jsonObject.put("from", this.getFrom());
		jsonObject.put("to", this.getTo());
		return jsonObject;
	}

    /**
     * For from "Org" and to "Grp" the result is "from Org>to Grp".
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("from");
        buf.append(" ");
        buf.append(getFrom());
        buf.append(">");
        buf.append("to");
        buf.append(" ");
        buf.append(getTo());
        return buf.toString();
    }
    
    /**
     * If other is not an OUConnection, including when it is null, the result is an empty
     * collection; otherwise from and to are compared as separate named fields.
     */
    @Override
    public DifferenceCollection getDifferences(IDiffableObject other) {
        DifferenceCollection difference = new DifferenceCollection();

        if (other instanceof OUConnection) {
        	OUConnection otherConnection = (OUConnection) other;
        	String thisString = this.toString();
            difference.checkStringDifference(getFrom(), otherConnection.getFrom(), "from", thisString, this.getClass().getSimpleName());
            difference.checkStringDifference(getTo(), otherConnection.getTo(), "to", thisString, this.getClass().getSimpleName());
        }

        return difference;
    }
    
}
