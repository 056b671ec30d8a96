package com.brilabex.dataanalysis;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.entities.EntityReference;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Represents a configuration for a field retrieved directly from a Property.
 *
 */

public class PropertyMapping extends FieldDataSource {
    
    /**
     * Constructor
     *
     * @param aEntityReference
     *            entity reference
     * @param aName
     *            name
     */
    public PropertyMapping(EntityReference aEntityReference, String aName) {
        super(aEntityReference, aName);
    }

    /**
     * Returns the the PropertyMapping that is created from the provided Element
     *
     * @param aElement
     *            the PropertyMapping as an XML Element
     * @return the resulting PropertyMapping
     * @throws Exception
     *             if the XML is malformed
     */
    public static PropertyMapping fromXML(Element aElement) throws Exception {
        // A missing attribute arrives as an empty string, not null, so EntityReference receives ""
        // for absent entity data.
        EntityReference entityRefernce = new EntityReference(aElement.getAttribute("entityName"),
                aElement.getAttribute("entityType"));
        return new PropertyMapping(entityRefernce, aElement.getAttribute("name"));
    }

    /**
     * Returns an XML representation of this PropertyMapping
     *
     * @param aDocument
     *            Document DOM
     * @param aName
     *            String Name of Element in return
     * @return an XML representation of this PropertyMapping
     * @throws Exception
     *             throws an Exception
     */
    @Override
    public Element toXML(Document aDocument, String aName) throws Exception {
        Element element = aDocument.createElement(aName);

        // Entity Information
        element.setAttribute("entityName", getEntityReference().getEntityName());
        // Written as the enum name of the type, so fromXML must accept that same form for round
        // trips to work.
        element.setAttribute("entityType", getEntityReference().getType().name());

        // Name
        element.setAttribute("name", getName());

        return element;
    }

    /**
     * Returns a PropertyMapping that is created from the provided JSON
     *
     * @param aJSONObject property mapping JSON description
     * @return the resulting PropertyMapping
     * @throws Exception throws an Exception
     */
    public static PropertyMapping fromJSON(JSONObject aJSONObject) throws Exception {
        // getString throws when any of the three keys is missing.
        EntityReference entityRefernce = new EntityReference(aJSONObject.getString("entityName"),
                aJSONObject.getString("entityType"));
        return new PropertyMapping(entityRefernce, aJSONObject.getString("name"));
    }

    /**
     * Returns a JSONObject based on this PropertyMapping
     *
     * @return JSONObject from PropertyMapping
     * @throws Exception
     *             throws an Exception
     */
    @Override
    public JSONObject toJSON() throws Exception {
        JSONObject jsonObject = JSONUtilities.createJSON();

        // Entity Information
        jsonObject.put("entityName", getEntityReference().getEntityName());
        jsonObject.put("entityType", getEntityReference().getType().name());

        // Name
        jsonObject.put("name", getName());

        return jsonObject;
    }

    /**
     * The type of a PropertyMapping is property
     */
    @Override
    public String getType() {
        // Must match the "property" value that FieldMapping.fromXML and fromJSON test.
        return "property";
    }
}
