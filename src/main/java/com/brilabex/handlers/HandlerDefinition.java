/*
 * A named metadata record holding a service handler's class name and whether users may define it.
 * The same two values can be written to and read from XML attributes and JSON keys named
 * "className" and "isUserDefinable", with the name handled by SerializationUtilities in both
 * formats. Both values are also added to the base ValueCollection and are compared in
 * getDifferences alongside the base differences.
 */
package com.brilabex.handlers;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.types.NamedObject;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A class that identifies an IServiceHandler class, its name, whether or not it is user definable,
 * and other metadata.
 * 
 * Usage: individual services reference the HandlerDefinition.
 */
public final class HandlerDefinition extends NamedObject {

    /**
     * Defaults to the empty string, so a definition that has not been set up still serializes a
     * className value.
     */
    private String _className = "";

    /**
     * False unless set through setUserDefinable or a fromXML/fromJSON read.
     */
    private boolean _isUserDefinable = false;

    public String getClassName() {
        return this._className;
    }

    public void setClassName(String value) {
        this._className = value;
    }

    /**
     * Private, so other classes can set this flag but cannot read it directly; they see it through
     * the serialized forms.
     */
    private boolean isUserDefinable() {
        return this._isUserDefinable;
    }

    public void setUserDefinable(boolean value) {
        this._isUserDefinable = value;
    }

    /**
     * Adds both values to the base collection. If put throws, the exception is dropped and the
     * collection is returned as far as it was filled.
     */
    @Override
    public ValueCollection toValueCollection() {
        ValueCollection values = super.toValueCollection();
        try {
            values.put("className", new StringPrimitive(getClassName()));
            values.put("isUserDefinable", new BooleanPrimitive(isUserDefinable()));
        } catch (Exception e) {
            // Shouldn't occur
        }
        return values;
    }

    /**
     * DOM getAttribute returns "" for a missing attribute, so an element without className gives
     * an empty class name, not null.
     */
    public static HandlerDefinition fromXML(Element element) throws Exception {
        HandlerDefinition handlerDefinition = new HandlerDefinition();
        SerializationUtilities.readNameFromXML(element, handlerDefinition);

        // Set class name and user definable
        handlerDefinition.setClassName(element.getAttribute("className"));
        handlerDefinition.setUserDefinable(StringUtilities.parseBoolean(element
                .getAttribute("isUserDefinable")));

        return handlerDefinition;
    }

    public Element toXML(Document doc, String name) throws Exception {
        Element element = doc.createElement(name);
        SerializationUtilities.writeNameToXML(element, this);

        // Write out class name and user definable
        element.setAttribute("className", getClassName());
        element.setAttribute("isUserDefinable", Boolean.toString(isUserDefinable()));

        return element;
    }

    /**
     * org.json getString and getBoolean throw a JSONException when the key is absent, so both keys
     * are required here.
     */
    public static HandlerDefinition fromJSON(JSONObject jsonObject) throws Exception {
        HandlerDefinition handlerDefinition = new HandlerDefinition();

        SerializationUtilities.readNameFromJSON(jsonObject, handlerDefinition);

        // Set class name and user definable
        handlerDefinition.setClassName(jsonObject.getString("className"));
        handlerDefinition.setUserDefinable(jsonObject.getBoolean("isUserDefinable"));

        return handlerDefinition;
    }

    /**
     * Mirrors fromJSON, writing the name first and then the two keys.
     */
    public JSONObject toJSON() throws Exception {
        JSONObject jsonObject = JSONUtilities.createJSON();

        SerializationUtilities.writeNameToJSON(jsonObject, this);

        jsonObject.put("className", getClassName());

        jsonObject.put("isUserDefinable", isUserDefinable());

        return jsonObject;
    }

    /**
     * The class name and flag are compared only when other is also a HandlerDefinition; otherwise
     * only the base differences are returned.
     */
    @Override
    public DifferenceCollection getDifferences(IDiffableObject other) {
        DifferenceCollection difference = super.getDifferences(other);
        if (other instanceof HandlerDefinition) {
            HandlerDefinition otherHandler = (HandlerDefinition) other;

            difference.checkStringDifference(getClassName(), otherHandler.getClassName(), "className", this);

            difference.checkDifference(Boolean.valueOf(isUserDefinable()), Boolean.valueOf(otherHandler.isUserDefinable()),
                    "isUserDefinable", this);
        }
        return difference;
    }

}
