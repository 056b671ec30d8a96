/*
 * Blog-specific collaboration entry that adds a sticky flag and a last-updated time to the shared
 * entry fields. Each output form (value collection, info table, JSON, XML) first lets the base
 * class write its fields, then appends isSticky and lastUpdated; toInfoTable builds its single row
 * from toValueCollection. fromJSON reads the base fields before the two extras, so the lastUpdated
 * fallback can use the timestamp already read.
 */
package com.brilabex.collaboration.blogs;

import com.brilabex.collaboration.CollaborationEntry;
import com.brilabex.common.utils.DateUtilities;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class BlogEntry extends CollaborationEntry {
    private Boolean _sticky = false;
    /**
     * Defaults to the construction time; fromJSON always overwrites it.
     */
    private DateTime _lastUpdated = new DateTime();
    /**
     * Starts empty rather than null, and none of this class's own output methods write it.
     */
    private String blogName = new String();


    public BlogEntry() {
    }

    public String getBlogName() {
        return this.blogName;
    }

    public void setBlogName(String blogName) {
        this.blogName = blogName;
    }

    public boolean isSticky() {
        return this._sticky;
    }

    public void setSticky(boolean value) {
        this._sticky = value;
    }

    public DateTime getLastUpdated() {
        return this._lastUpdated;
    }

    public void setLastUpdated(DateTime value) {
        this._lastUpdated = value;
    }

    public ValueCollection toValueCollection() {
        ValueCollection values = super.toValueCollection();
        values.put("isSticky", new BooleanPrimitive(this.isSticky()));
        values.put("lastUpdated", new DatetimePrimitive(this.getLastUpdated()));
        return values;
    }

    public InfoTable toInfoTable() {
        try {
            InfoTable it = InfoTableInstanceFactory.createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.BlogEntry);
            it.addRow(this.toValueCollection());
            return it;
        } catch (Exception ex) {
            // Any failure building the table yields null, so callers must check for it.
            return null;
        }
    }

    public RelationshipTypes.BrilabexRelationshipTypes getEntryType() {
        return RelationshipTypes.BrilabexRelationshipTypes.BlogEntry;
    }

    public static BlogEntry fromJSON(JSONObject jsonObject) throws Exception {
        BlogEntry entry = new BlogEntry();
        entry.readCollaborationEntryFromJSON(jsonObject);
        entry.setSticky(jsonObject.optBoolean("isSticky", false));
        // Must run after readCollaborationEntryFromJSON: when "lastUpdated" is absent, the entry's
        // own timestamp is used, e.g. a timestamp of 5000 ms gives lastUpdated 5000 ms.
        entry.setLastUpdated(new DateTime(jsonObject.optLong("lastUpdated", entry.getTimestamp().getMillis())));
        return entry;
    }

    public JSONObject toJSON() throws Exception {
        JSONObject jsonObject = JSONUtilities.createJSON();
        this.writeCollaborationEntryToJSON(jsonObject);
        jsonObject.put("isSticky", this.isSticky());
        // Written as epoch milliseconds, matching the optLong read in fromJSON.
        jsonObject.put("lastUpdated", this.getLastUpdated().getMillis());
        return jsonObject;
    }

    public Element toXML(Document doc, String name) {
        Element element = doc.createElement(name);
        this.writeCollaborationEntryToXML(element);
        element.setAttribute("isSticky", Boolean.toString(this.isSticky()));
        // XML carries a formatted date string, unlike the millisecond number in JSON.
        element.setAttribute("lastUpdated", DateUtilities.formatDate(this.getLastUpdated()));
        return element;
    }
}
