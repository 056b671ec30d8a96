package com.brilabex.dataanalysis;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.XMLUtilities;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Collection of {@link FieldMapping} for use in Data Analysis Gateway create or update call. The key of the
 * collection entries is a unique field ID
 *
 */
public class FieldMappingCollection extends HashMap<String, FieldMapping> {

    public FieldMappingCollection() {
        super();
    }

    /**
     * Returns the {@link FieldMappingCollection} that is created from the provided Element
     *
     * @param aElement
     *            the FieldMappingCollection as an XML Element
     * @return the resulting FieldMappingCollection
     * @throws Exception
     *             throws an Exception
     */
    public static FieldMappingCollection fromXML(Element aElement) throws Exception {
        FieldMappingCollection fieldMappingCollection = new FieldMappingCollection();
        // Each child element's tag name becomes the field ID, so IDs must be valid XML names, and
        // a repeated tag keeps only the last mapping.
        for (Element el : XMLUtilities.getChildElements(aElement)) {
            fieldMappingCollection.put(el.getTagName(), FieldMapping.fromXML(el));
        }
        return fieldMappingCollection;
    }

    /**
     * Returns an XML representation of this FieldMappingCollection
     *
     * @param aDocument
     *            Document DOM
     * @param aName
     *            String name of the Element returned
     * @return Element the XML representation of this FieldMappingCollection
     * @throws Exception
     *             throws an Exception
     */
    public Element toXML(Document aDocument, String aName) throws Exception {
        Element element = aDocument.createElement(aName);

        // Sorted keys give stable XML output regardless of HashMap order.
        for (Iterator<String> iterator = XMLUtilities.getSortedKeysIterator(this.keySet()); iterator.hasNext();) {
            String entryKey = iterator.next();
            Element eField = this.get(entryKey).toXML(aDocument, entryKey);
            element.appendChild(eField);
        }

        return element;
    }

    /**
     * Returns a FieldMappingCollection created from the provided JSONObject
     *
     * @param aJSONObject
     *            a JSON-described FieldMappingCollection
     * @return the resulting FieldMappingCollection
     * @throws Exception
     *             throws an Exception
     */
    public static FieldMappingCollection fromJSON(JSONObject aJSONObject) throws Exception {
        FieldMappingCollection fieldMappingCollection = new FieldMappingCollection();
        for (Iterator<String> fields = aJSONObject.keys(); fields.hasNext();) {
            String field = fields.next();
            // Every value must be a JSON object, or getJSONObject throws.
            fieldMappingCollection.put(field, FieldMapping.fromJSON(aJSONObject.getJSONObject(field)));
        }
        return fieldMappingCollection;
    }

    /**
     * Creates a new JSONObject based on this FieldMappingCollection
     *
     * @return New JSONObject representing this collection
     * @throws Exception
     *             throws an Exception
     */
    public JSONObject toJSON() throws Exception {
        JSONObject jsonObject = JSONUtilities.createJSON();

        // JSON output follows HashMap order; only the XML output is sorted.
        for (String field : this.keySet()) {
            jsonObject.put(field, this.get(field).toJSON());
        }

        return jsonObject;
    }
}
