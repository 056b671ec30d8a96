package com.brilabex.dataanalysis;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.XMLUtilities;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Collection of {@link ParameterMapping}s used in {@link ServiceMapping}s that need parameters.
 *
 */
public class ParameterMappingCollection extends HashMap<String, ParameterMapping> {

    /**
     * Constructor. User the put method to add ParameterMappings.
     */
    public ParameterMappingCollection() {
        super();
    }

    /**
     * Returns the the {@link ParameterMappingCollection} that is created from the provided Element
     *
     * @param aElement the ParamterCollection as an XML Element
     * @return the resulting ParameterMappingCollection
     * @throws Exception if the XML is malformed
     */
    public static ParameterMappingCollection fromXML(Element aElement) throws Exception {
        ParameterMappingCollection parameterMappingCollection = new ParameterMappingCollection();

        // The null check guards against the utility returning null for an element with no
        // children.
        List<Element> childNodes = XMLUtilities.getChildElements(aElement);
        if (childNodes != null) {
            for (Element node : childNodes) {
                // Tag names become the keys, so a repeated tag keeps only the last parameter.
                parameterMappingCollection.put(node.getTagName(), ParameterMapping.fromXML(node));
            }
        }

        return parameterMappingCollection;
    }

    /**
     * Returns an XML representation of this ParameterMappingCollection
     *
     * @param aDocument
     *            Document DOM
     * @param aName
     *            String name of Element returned
     * @return an XML representation of this ParameterMappingCollection
     * @throws Exception
     *             throws an Exception
     */
    public Element toXML(Document aDocument, String aName) throws Exception {
        Element element = aDocument.createElement(aName);
        // Entries are written in sorted key order
        for (Iterator<String> iterator = XMLUtilities.getSortedKeysIterator(keySet()); iterator.hasNext();) {
            String entryKey = iterator.next();
            element.appendChild(this.get(entryKey).toXML(aDocument, entryKey));
        }

        return element;
    }

    /**
     * Returns an ParameterMappingCollection created from the provied JSONObject
     *
     * @param aJSONObject JSON representation of the ParameterMappingCollection
     * @return the resulting ParameterMappingCollection
     * @throws Exception throws an Exception
     */
    public static ParameterMappingCollection fromJSON(JSONObject aJSONObject) throws Exception {
        ParameterMappingCollection parameterMappingCollection = new ParameterMappingCollection();

        for (Iterator<String> parameters = aJSONObject.keys(); parameters.hasNext();) {
            String param = parameters.next();
            // Each entry must be a JSON object, or getJSONObject throws.
            parameterMappingCollection.put(param, ParameterMapping.fromJSON(aJSONObject.getJSONObject(param)));
        }

        return parameterMappingCollection;
    }

    /**
     * Returns a JSON representation of the ParamterMappingCollection
     *
     * @return JSON representation of the ParamterMappingCollection
     * @throws Exception throws an Exception
     */
    public JSONObject toJSON() throws Exception {
        JSONObject jsonObject = JSONUtilities.createJSON();

        // Unlike toXML, output follows HashMap order.
        for (String param : this.keySet()) {
            jsonObject.put(param, this.get(param).toJSON());
        }

        return jsonObject;
    }
}
