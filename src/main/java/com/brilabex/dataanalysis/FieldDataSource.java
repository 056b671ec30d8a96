package com.brilabex.dataanalysis;

import com.brilabex.entities.EntityReference;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Represents the configuration for a field which is the separate from the rest of the {@link FieldMapping}
 *
 */
public abstract class FieldDataSource {
    
    /**
     * The entity from which this field will be retrieved
     */
    private EntityReference _entityReference;

    /**
     * The name of the field
     */
    private String _name;

    /**
     * Constructor
     *
     * @param entityReference
     *            entityReference
     * @param name
     *            name
     */
    public FieldDataSource(EntityReference _entityReference, String _name) {
        // Parameters shadow the fields, so the this. prefix is required.
        this._entityReference = _entityReference;
        this._name = _name;
    }

    /**
     * Returns this FieldDataSource's type
     *
     * @return the type
     */
    public abstract String getType();

    /**
     * Returns a JSON representation of this {@link FieldDataSource}
     *
     * @return JSON representation
     * @throws Exception
     */
    public abstract JSONObject toJSON() throws Exception;

    /**
     * Returns an XML representation of this {@link FieldDataSource}
     *
     * @param doc
     *            doc
     * @param name
     *            name
     * @return the Element which represents this {@link FieldDataSource}
     * @throws Exception
     */
    public abstract Element toXML(Document doc, String name) throws Exception;

    /**
     * The entity from which this field will be retrieved
     *
     * @return the associated EntityReference
     */
    public EntityReference getEntityReference() {
        return this._entityReference;
    }

    /**
     * Returns the name of this field
     *
     * @return the field name
     */
    public String getName() {
        return this._name;
    }
}
