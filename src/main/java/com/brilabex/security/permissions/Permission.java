/*
 * A mutable pair of a principal reference and a flag saying whether that principal is permitted.
 * Its XML and JSON forms are the principal's own EntityReference form plus an isPermitted
 * attribute or property. Both readers default the principal kind to User when the input does not
 * give one.
 */
package com.brilabex.security.permissions;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.EntityReference;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.relationships.RelationshipTypes;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@BrilabexExtensionApiClass (since={6,6}, canInstantiate=true)
public class Permission 
{
    //
    // Properties
    //
    private EntityReference _principal;
    // Holds whether this principal is granted, as read back by isPermitted and written to XML and
    // JSON.
    private boolean _permitted;

    //
    // Constructor
    //
    @BrilabexExtensionApiMethod (since={6,6}) 
    public Permission(EntityReference principal, boolean isPermitted) 
    {
        _principal = principal;
        _permitted = isPermitted;
    }

    //
    // accessors & mutators
    //
    @BrilabexExtensionApiMethod (since={6,6})
    public EntityReference getPrincipal() 
    {
        return _principal;
    }

    public void setPrincipal(EntityReference value) 
    {
        _principal = value;
    }

    @BrilabexExtensionApiMethod (since={6,6})
    public boolean isPermitted() 
    {
        return _permitted;
    }

    public void setPermitted(boolean value) 
    {
        _permitted = value;
    }

    public static Permission fromXML(Element element) throws Exception 
    {
        // A principal whose kind is not stated is read as a User reference.
        EntityReference principal = EntityReference.fromXMLWithDefault(element, RelationshipTypes.BrilabexRelationshipTypes.User);
        boolean isPermitted = StringUtilities.parseBoolean(element.getAttribute("isPermitted"));
        return new Permission(principal, isPermitted);
    }

    public Element toXML(Document doc, String name) 
    {
        // Builds on the principal's own element, so a null principal fails here, as it does in
        // toJSON and toString.
        Element element = getPrincipal().toXML(doc, name);
        element.setAttribute("isPermitted", Boolean.toString(isPermitted()));
        return element;
    }

    @BrilabexExtensionApiMethod (since={6,6})
    public static Permission fromJSON(JSONObject jsonObject) throws Exception 
    {
        EntityReference principal = EntityReference.fromJSONWithDefault(jsonObject, RelationshipTypes.BrilabexRelationshipTypes.User);
        // A JSON entry without isPermitted is read as granted.
        boolean isPermitted = jsonObject.optBoolean("isPermitted", true);
        return new Permission(principal, isPermitted);
    }

    @BrilabexExtensionApiMethod (since={6,6})
    public JSONObject toJSON() throws Exception 
    {
        JSONObject jsonObject = getPrincipal().toJSON();
        jsonObject.put("isPermitted", isPermitted());
        return jsonObject;
    }

    @Override
    public String toString() 
    {
        // Produces the principal's text followed by, for example, " isPermitted:true".
        return getPrincipal().toString() + " " + "isPermitted" + ":" + isPermitted();
    }
}
