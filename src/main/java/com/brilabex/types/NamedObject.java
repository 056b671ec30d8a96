/*
 * Holds a name and a description for model objects, both starting as empty strings and marked as
 * string model properties under the keys "name" and "description". NAME_COMPARATOR sorts any named
 * objects by name without regard to case. getDifferences reports how the two fields differ from
 * another named object. toValueCollection exposes the same two fields under the same keys.
 */
package com.brilabex.types;

import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.entities.annotations.ModelProperty;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

import java.io.Serializable;
import java.util.Comparator;

public abstract class NamedObject implements INamedObject, IDiffableObject, Serializable {
    /**
     * Orders named objects by name, ignoring case.
     */
    public static final Comparator<INamedObject> NAME_COMPARATOR = (first, second) -> first.getName().compareToIgnoreCase(second.getName());

    @ModelProperty(key = "name", dbtype = BaseTypes.STRING)
    private String _name = "";
    @ModelProperty(key = "description", dbtype = BaseTypes.STRING)
    private String _description = "";

    public NamedObject() {
    }

    /**
     * Stores both arguments as given, replacing the empty-string defaults, including when an
     * argument is null.
     */
    public NamedObject(String name, String description) {
        _name = name;
        _description = description;
    }

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public void setName(String value) {
        _name = value;
    }

    @Override
    public String getDescription() {
        return _description;
    }

    @Override
    public void setDescription(String value) {
        _description = value;
    }

    /**
     * Name (exact) and description (null same as empty) against any other named object; subclasses
     * add their own fields.
     */
    @Override
    public DifferenceCollection getDifferences(IDiffableObject other) {
        DifferenceCollection difference = new DifferenceCollection();
        // Anything that is not an INamedObject, including null, yields an empty collection rather
        // than an error.
        if (other instanceof INamedObject) {
            INamedObject otherNamed = (INamedObject) other;
            difference.checkStringDifference(getName(), otherNamed.getName(), "name", this);
            difference.checkStringDifference(getDescription(), otherNamed.getDescription(), "description", this, true);
        }
        return difference;
    }

    /**
     * Keys match the ModelProperty keys of the two fields, so the collection lines up with the
     * declared model properties.
     */
    public ValueCollection toValueCollection() {
        ValueCollection values = new ValueCollection();

        values.put("name", new StringPrimitive(this.getName()));
        values.put("description", new StringPrimitive(this.getDescription()));

        return values;
    }
}
