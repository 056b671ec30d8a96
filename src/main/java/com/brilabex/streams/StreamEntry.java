/*
 * A DataEntry that reports StreamEntry as its relationship type. It serializes to XML or JSON
 * through the DataEntry helpers, using a DataShapeDefinition and SerializationOptions, and a
 * static factory rebuilds it from JSON. Its key joins source, source type and timestamp in
 * milliseconds, and it carries an optional parent entity name.
 */
package com.brilabex.streams;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.datastorage.DataEntry;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.relationships.RelationshipTypes;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@BrilabexExtensionApiClass(
    since = {6, 6},
    canInstantiate = true
)
public final class StreamEntry extends DataEntry {

    // Stays null until setParentEntityName is called; only its getter reads it in this class.
    private String parentEntityName = null;

    public StreamEntry() {
    }

    @Override
    @BrilabexExtensionApiMethod(
        since = {7, 0, 1}
    )
    public RelationshipTypes.BrilabexRelationshipTypes getEntryType() {
        return RelationshipTypes.BrilabexRelationshipTypes.StreamEntry;
    }

    public final Element toXML(Document doc, String name, DataShapeDefinition td, SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
        ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");
        ArgumentValidator.validateNotNull(td, "Argument [td] can not be null.");
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
        // createElement only makes a detached node, so the caller must attach the returned element
        // to the document.
        Element element = doc.createElement(name);
        writeDataEntryToXML(element, this, td, options);
        return element;
    }

    public static StreamEntry fromJSON(JSONObject jsonObject, DataShapeDefinition td, SerializationOptions options) throws Exception {
        // Starts from an empty entry and lets readDataEntryFromJSON fill its fields using the
        // shape and options.
        StreamEntry entry = new StreamEntry();
        readDataEntryFromJSON(jsonObject, entry, td, options);
        return entry;
    }

    @Deprecated
    @BrilabexExtensionApiMethod(
        since = {7, 0, 1},
        deprecatedSince = {8, 2, 8}
    )
    public JSONObject toJSON(DataShapeDefinition td) throws Exception {
        // An empty option array gives default options, so this behaves like the two-argument
        // toJSON with no options set.
        SerializationOptions options = new SerializationOptions(new SerializationOption[0]);
        return this.toJSON(td, options);
    }

    public final JSONObject toJSON(DataShapeDefinition td, SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(td, "Argument [td] can not be null.");
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
        JSONObject jsonObject = JSONUtilities.createJSON();
        writeDataEntryToJSON(jsonObject, this, td, options);
        return jsonObject;
    }

    /**
     * @return the parentEntityName
     */
    public String getParentEntityName() {
        return parentEntityName;
    }

    /**
     * @param parentEntityName the parentEntityName to set
     */
    public void setParentEntityName(String parentEntityName) {
        this.parentEntityName = parentEntityName;
    }

    @Override
    public String getKey() {
        // For source s1, source type Thing and timestamp 1000 ms the key is s1_Thing_1000; entries
        // matching in all three share a key, and a null timestamp throws NullPointerException.
        return getSource() + "_" + getSourceType() + "_" + getTimestamp().getMillis();
    }
}
