package com.brilabex.dataanalysis;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.XMLUtilities;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Stores the collection of result mapping per service.
 *
 */

public class ResultMappingCollection extends HashMap<String, String> {

    /**
     * Constructor. Use the put method to add mappings to this collection
     */
    public ResultMappingCollection() {
        super();
    }

    /**
     * Returns the the {@link ResultMappingCollection} that is created from the provided {@link Element}
     *
     * @param aElement
     *            the ResultMappingCollection as an XML {@link Element}
     * @return the resulting ResultMappingCollection
     * @throws Exception if the XML is malformed
     */
    public static ResultMappingCollection fromXML(Element aElement) throws Exception {
        ResultMappingCollection resultMappingCollection = new ResultMappingCollection();
        // Every attribute on the element becomes one mapping, so the element can carry no
        // attributes of its own.
        NamedNodeMap el = aElement.getAttributes();
        for (int i = 0; i < el.getLength(); i++) {
            Node node = el.item(i);
            resultMappingCollection.put(node.getNodeName(), node.getNodeValue());
        }
        return resultMappingCollection;
    }

    /**
     * Returns an XML representation of this ResultMappingCollection
     *
     * @param aDocument Document DOM
     * @param aName String name of XML Element
     * @return an XML representation of this ResultMappingCollection
     * @throws Exception
     *             throws an Exception
     */
    public Element toXML(Document aDocument, String aName) throws Exception {

        Element element = aDocument.createElement(aName);

        for (Iterator<String> iterator = XMLUtilities.getSortedKeysIterator(this.keySet()); iterator.hasNext();) {
            String key = iterator.next();
            // Keys become attribute names and must be valid XML names; a null value would be
            // written as an attribute the DOM may reject.
            element.setAttribute(key, this.get(key));
        }

        return element;
    }

    /**
     * Returns an ResultMappingCollection created from the provided JSON object
     *
     * @param aJSONObject the JSON-described ResultMappingCollection
     * @return the resulting ResultMappingCollection
     * @throws Exception throws an Exception
     */
    public static ResultMappingCollection fromJSON(JSONObject aJSONObject) throws Exception {
        ResultMappingCollection resultMappingCollection = new ResultMappingCollection();

        for (Iterator<String> keys = aJSONObject.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // getString requires string values; other JSON types throw.
            resultMappingCollection.put(key, aJSONObject.getString(key));
        }

        return resultMappingCollection;
    }

    /**
     * Returns a JSON representation of the ResultMappingCollection
     *
     * @return JSON representation of the ResultMappingCollection
     * @throws Exception throws an Exception
     */
    public JSONObject toJSON() throws Exception {
        JSONObject jsonObject = JSONUtilities.createJSON();

        for (String target: this.keySet()) {
            jsonObject.put(target, this.get(target));
        }

        return jsonObject;
    }
}
