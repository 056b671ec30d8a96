package com.brilabex.handlers.collections;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.handlers.HandlerDefinition;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.NamedObjectCollection;

import java.util.ArrayList;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Used to hold a collection of handler definitions.
 *
 */
public final class HandlerDefinitionCollection extends NamedObjectCollection<HandlerDefinition> {
    /**
     * Creates a new instance of HandlerDefinitionCollection.
     *
     */
    public HandlerDefinitionCollection() {
        super();
    }

    /**
     * Converts the collection into an InfoTable of handler definitions
     *
     * @return the handler definitions in an InfoTable object.
     */
    public InfoTable toInfoTable() {
        // Any failure, including one on a single row, returns null rather than a partial table, so
        // callers must check for null.
        try {
            InfoTable dt = InfoTableInstanceFactory
                    .createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.HandlerDefinition);

            for (HandlerDefinition handlerDefinition : this.values()) {
                dt.addRow(handlerDefinition.toValueCollection());
            }

            return dt;
        } catch (Exception eBadType) {
            return null;
        }
    }

    /**
     * Creates a collection of handler definitions from XML
     *
     * @param element The main element with the collection
     * @return The HandlerDefinitionCollection instance created
     * @throws Exception Throws an exception if there is a problem creating the HandlerDefinitionCollection
     */
    public static HandlerDefinitionCollection fromXML(Element element) throws Exception {
        HandlerDefinitionCollection collection = new HandlerDefinitionCollection();

        // The tag name is the enum constant's name, the same one toXML writes, so output from
        // toXML reads back here.
        ArrayList<Element> nlElements = XMLUtilities.getChildElementsByTagName(element,
                RelationshipTypes.BrilabexRelationshipTypes.HandlerDefinition.name());
        for (int i = 0; i < nlElements.size(); i++) {
            Element eThing = nlElements.get(i);

            HandlerDefinition handlerDefinition = HandlerDefinition.fromXML(eThing);
            // Keyed by the name read from inside the element, not by its tag.
            collection.put(handlerDefinition.getName(), handlerDefinition);
        }

        return collection;
    }

    /**
     * Converts the collection to XML.
     *
     * @param doc Doc to add the handler definition
     * @param name The name of the tag.
     * @return The wrapper XML tag holding the handler definitions.
     * @throws Exception
     */
    public Element toXML(Document doc, String name) throws Exception {
        Element eHandlerDefinitions = doc.createElement(name);

        for (HandlerDefinition item : values()) {
            Element eHandlerDefinition = item.toXML(doc,
                    RelationshipTypes.BrilabexRelationshipTypes.HandlerDefinition.name());
            eHandlerDefinitions.appendChild(eHandlerDefinition);
        }
        return eHandlerDefinitions;
    }

    /**
     * Creates a collection of handler definitions from JSON
     *
     * @param object The main JSONObject with the collection
     * @return The HandlerDefinitionCollection instance created
     * @throws Exception Throws an exception if there is a problem creating the HandlerDefinitionCollection
     */
    public static HandlerDefinitionCollection fromJSON(Object object) throws Exception {
        // Throws ClassCastException when the argument is not a JSONObject.
        JSONObject jsonObject = (JSONObject) object;
        HandlerDefinitionCollection collection = new HandlerDefinitionCollection();
        // getNames returns null for an object with no keys, so an empty object gives an empty
        // collection.
        String[] keyNames = JSONObject.getNames(jsonObject);
        if (keyNames != null) {
            for (String key : keyNames) {
                // Each value must itself be a JSONObject, or getJSONObject throws. The outer key
                // is only used for lookup, and the entry is stored under the name read from inside
                // it.
                HandlerDefinition handlerDefinition = HandlerDefinition
                        .fromJSON(jsonObject.getJSONObject(key));
                collection.put(handlerDefinition.getName(), handlerDefinition);
            }
        }
        return collection;
    }

    /**
     * Converts the collection to JSON.
     *
     * @return The wrapper JSON object containing the handler definitions.
     * @throws Exception
     */
    public JSONObject toJSON() throws Exception {
        JSONObject jsonObject = JSONUtilities.createJSON();

        for (HandlerDefinition handlerDefinition : values()) {
            // Each definition's name becomes its key, which is the layout fromJSON expects.
            // Definitions sharing a name would leave only the last one in the JSON.
            jsonObject.put(handlerDefinition.getName(), handlerDefinition.toJSON());
        }

        return jsonObject;
    }
}
