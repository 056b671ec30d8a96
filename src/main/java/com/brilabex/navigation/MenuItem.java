/*
 * Models one navigation menu entry: link type, destination and target, a default flag, group
 * references, title, description and image URL. All setters except setGroups are private, so a
 * populated item comes only from fromXML or fromJSON here. A bare new MenuItem holds empty
 * strings, false and an empty group collection. toXML and toJSON write the same names their
 * readers expect, so an item survives a round trip. getDifferences compares two items field by
 * field in that same order.
 */
package com.brilabex.navigation;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@BrilabexExtensionApiClass(since = { 7, 0, 3 }, canInstantiate = true)
public final class MenuItem implements IDiffableObject {

    // Every string field starts as the empty string, and both readers store empty strings for
    // absent attributes or keys, so getters and toXML see no null from items built in this class.
    private String _linkType = "";

    @BrilabexExtensionApiMethod(since = { 7, 0, 3 })
    public String getLinkType() {
        return _linkType;
    }

    private void setLinkType( String value ) {
        this._linkType = value;
    }

    private String _linkDestination = "";

    @BrilabexExtensionApiMethod(since = { 7, 0, 3 })
    public String getLinkDestination() {
        return _linkDestination;
    }

    private void setLinkDestination( String value ) {
        this._linkDestination = value;
    }

    // Only ever assigned a parsed or defaulted primitive, so it is never null in items built here.
    // Its getter is private, so callers see the value only through the value collection, XML, JSON
    // and diffs.
    private Boolean _isDefault = false;

    private Boolean isDefault() {
        return _isDefault;
    }

    private void setDefault( Boolean value ) {
        this._isDefault = value;
    }
    
    private String _linkTarget = "";

    @BrilabexExtensionApiMethod(since = { 7, 0, 3 })
    public String  getLinkTarget() {
    	return _linkTarget;
    }
    
    private void setLinkTarget(String value ) { 
    	this._linkTarget = value;
    }
     
    // getGroups returns this same collection object, so changes a caller makes to it change the
    // item; both readers replace it through the package-private setGroups.
    private EntityReferenceCollection _groups = new EntityReferenceCollection();

    void setGroups( EntityReferenceCollection value ) {
        this._groups = value;
    }

    @BrilabexExtensionApiMethod(since = { 7, 0, 3 })
    public EntityReferenceCollection getGroups() {
        return _groups;
    }
    
    private String _title = "";

    @BrilabexExtensionApiMethod(since = { 7, 0, 3 })
    public String getTitle() {
    	return _title;
    }
    
    private void setTitle( String value ) {
    	this._title = value;
    }

    private String _description = "";

    @BrilabexExtensionApiMethod(since = { 7, 0, 3 })
    public String getDescription() {
    	return _description;
    }
    
    private void setDescription( String value ) {
    	this._description = value;
    }
    
    private String _imageURL = "";

    @BrilabexExtensionApiMethod(since = { 7, 0, 3 })
    public String getImageURL() {
    	return _imageURL;
    }
    
    private void setImageURL( String value ) {
    	this._imageURL = value;
    }
    
    @BrilabexExtensionApiMethod(since = { 7, 0, 3 })
    public ValueCollection toValueCollection() {

        // Starts from the seven entry fields and then adds the group references as a nested
        // InfoTable under groups, so the two methods differ only in that one key.
        ValueCollection values = this.toEntryValueCollection();
        
        values.put("groups",
                new InfoTablePrimitive(this._groups.toInfoTable()));
        
        return values;
    }
    
    /*
     * Does the part of the work of toValueCollection that excludes the group references
     */
    @BrilabexExtensionApiMethod(since = { 7, 0, 3 })
    ValueCollection toEntryValueCollection() {

        // Keys match the XML attribute and JSON key names; MenuItemCollection.toEntryInfoTable
        // adds these collections as rows of the MenuEntry data shape.
        ValueCollection values = new ValueCollection();
        
        values.put("linkType",
                new StringPrimitive(this._linkType));
        values.put("linkDestination",
                new StringPrimitive(this._linkDestination));
        values.put("linkTarget",
                new StringPrimitive(this._linkTarget));
        values.put("isDefault",
                new BooleanPrimitive(this._isDefault));
        
        values.put("title",
                new StringPrimitive(this._title));
        
        values.put("description",
                new StringPrimitive(this._description));
        
        values.put("imageURL",
                new StringPrimitive(this._imageURL));
        
        return values;
    }

    static MenuItem fromXML( Element element ) throws Exception {


        MenuItem item = new MenuItem();

        // DOM getAttribute returns an empty string for a missing attribute, so absent link, title,
        // description and image attributes leave empty strings rather than null.
        String value = element.getAttribute("linkType");
        item.setLinkType(value);
        
        value = element.getAttribute("linkDestination");
        item.setLinkDestination(value);
        
        value = element.getAttribute("linkTarget");
        item.setLinkTarget(value);
        
        // Boolean.parseBoolean yields true only for a case-insensitive true: TRUE gives true,
        // while yes, 1 or an empty attribute all give false.
        value = element.getAttribute("isDefault");
        try {
            item.setDefault(Boolean.parseBoolean(value));
        } catch (Exception eParse) {
            item.setDefault(false);
        }

        // Starts empty so an item without a GroupReferences child still ends up with a non-null
        // group collection.
        EntityReferenceCollection groups = new EntityReferenceCollection();

        Element elementGroups = XMLUtilities.getChildElementByTagName(element,
                RelationshipTypes.BrilabexRelationshipTypes.GroupReferences.name());

        if (elementGroups != null) {

            // Rename legacy group reference elements to member elements
            NodeList nlLegacyMembers = elementGroups.getElementsByTagName(RelationshipTypes.BrilabexRelationshipTypes.GroupReference.name());
            // getElementsByTagName matches GroupReference elements at any depth under
            // GroupReferences, and they are renamed inside the caller's own document before
            // fromXMLWithDefault reads them, so parsing changes the input DOM.
            for ( int j = 0; j < nlLegacyMembers.getLength(); j++ ) {

                Element eMember = (Element)nlLegacyMembers.item(j);
                eMember.getOwnerDocument().renameNode(eMember, null, RelationshipTypes.BrilabexRelationshipTypes.Member.name());

            }

            // Group is passed as the relationship type argument of the default reader, and its
            // result replaces the empty collection.
            groups = EntityReferenceCollection.fromXMLWithDefault(elementGroups,
                    RelationshipTypes.BrilabexRelationshipTypes.Group);
        }
        item.setGroups(groups);

        value = element.getAttribute("title");
        item.setTitle(value);
        
        value = element.getAttribute("description");
        item.setDescription(value);
       
        value = element.getAttribute("imageURL");
        item.setImageURL(value);

        return item;
    }

    // Writes the attributes fromXML reads and appends the groups as a GroupReferences child, so
    // fromXML on this element restores every field; the caller chooses the tag, which
    // MenuItemCollection sets to MenuItem.
    Element toXML( Document doc, String name ) throws Exception {

        Element element = doc.createElement(name);

        element.setAttribute("linkType", this.getLinkType());
        element.setAttribute("linkDestination", this.getLinkDestination());
        element.setAttribute("linkTarget", this.getLinkTarget());
        // Boolean.toString writes true or false, which parseBoolean in fromXML reads back
        // unchanged.
        element.setAttribute("isDefault", Boolean.toString(this
                .isDefault()));

        Element eEntityReferences = this.getGroups().toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.GroupReferences.name());
        element.appendChild(eEntityReferences);

        element.setAttribute("title",
                this.getTitle());
        
        element.setAttribute("description",
                this.getDescription());
        
        element.setAttribute("imageURL",
                this.getImageURL());

        return element;
    }

    // optString returns an empty string and optBoolean the given false for a missing key, so an
    // empty object {} yields an item with the same values as a new MenuItem.
    static MenuItem fromJSON( JSONObject jsonObject ) throws Exception {

        MenuItem item = new MenuItem();

        item.setLinkType(jsonObject.optString("linkType"));
        item.setLinkDestination(jsonObject.optString("linkDestination"));
        item.setLinkTarget(jsonObject.optString("linkTarget"));
        item.setDefault(jsonObject.optBoolean("isDefault", false));

        EntityReferenceCollection groups = new EntityReferenceCollection();
        // optJSONArray returns null when groupReferences is absent or not an array, leaving the
        // item with an empty group collection.
        JSONArray jsonEntityReferences = jsonObject.optJSONArray("groupReferences");
        if (jsonEntityReferences != null) {
            groups = EntityReferenceCollection.fromJSONWithDefault(jsonEntityReferences,
                    RelationshipTypes.BrilabexRelationshipTypes.Group);
        }
        item.setGroups(groups);

        item.setTitle(jsonObject.optString("title"));
        item.setDescription(jsonObject.optString("description"));
        item.setImageURL(jsonObject.optString("imageURL"));

        return item;
    }

    @BrilabexExtensionApiMethod(since = { 7, 0, 3 })
    JSONObject toJSON() throws Exception {

        // Uses the same keys fromJSON reads, including groupReferences for the group array, so the
        // output parses back into an item with the same values.
        JSONObject jsonObject = JSONUtilities.createJSON();
        jsonObject.put("linkType", this.getLinkType());
        jsonObject.put("linkDestination", this.getLinkDestination());
        jsonObject.put("linkTarget", this.getLinkTarget());
        jsonObject.put("isDefault", this.isDefault());

        JSONArray jsonEntityReferences = this.getGroups().toJSON();
        jsonObject.put("groupReferences", jsonEntityReferences);
        jsonObject.put("title", this.getTitle());
        jsonObject.put("description", this.getDescription());
        jsonObject.put("imageURL", this.getImageURL());

        return jsonObject;
    }

    // A null or non-MenuItem argument fails the instanceof test and yields an empty collection.
    // Otherwise each field is checked in serialization order under its XML and JSON name. Every
    // check is tagged with this item's link target and the simple class name MenuItem.
    @Override
    public DifferenceCollection getDifferences( IDiffableObject other ) {

    	DifferenceCollection difference = new DifferenceCollection();
    	
        if (other instanceof MenuItem) {

        	MenuItem otherMenu = (MenuItem)other;
        	difference.checkStringDifference(this.getLinkType(), otherMenu.getLinkType(), "linkType", this.getLinkTarget(), this.getClass().getSimpleName());
        	difference.checkStringDifference(this.getLinkDestination(), otherMenu.getLinkDestination(), "linkDestination", this.getLinkTarget(), this.getClass().getSimpleName());
        	difference.checkStringDifference(this.getLinkTarget(), otherMenu.getLinkTarget(), "linkTarget", this.getLinkTarget(), this.getClass().getSimpleName());
        	// The default flag is a Boolean, so it goes through checkDifference rather than the
        	// string check used for the other scalar fields.
        	difference.checkDifference(this.isDefault(), otherMenu.isDefault(), "isDefault", this.getLinkTarget(), this.getClass().getSimpleName());
        	
        	// Groups are compared as a collection under groupReferences, the same name used as the
        	// JSON key.
        	difference.checkCollectionDifference(this.getGroups(), otherMenu.getGroups(), "groupReferences", this.getLinkTarget(), this.getClass().getSimpleName());
        	
        	difference.checkStringDifference(this.getTitle(), otherMenu.getTitle(), "title", this.getLinkTarget(), this.getClass().getSimpleName());
        	difference.checkStringDifference(this.getDescription(), otherMenu.getDescription(), "description", this.getLinkTarget(), this.getClass().getSimpleName());
        	difference.checkStringDifference(this.getImageURL(), otherMenu.getImageURL(), "imageURL", this.getLinkTarget(), this.getClass().getSimpleName());
        }
        return difference;
    }

}
