/*
 * Groups facet items two levels deep. addItem files each item under a category, creating a
 * NamedFacetsCollection the first time a category name is seen, and lets that collection count the
 * item. toInfoTable turns each category into one row whose items column nests that category's own
 * table, then sorts the rows by count, highest first. The collection's own count rises once per
 * addItem call, so it matches the total number of items added unless it is changed through the
 * count methods.
 */
package com.brilabex.squeal.facets.containers;

import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.HashMap;

/* Facets Collection containing of descriptions of the items (Key - FacetKey1, Value - NamedFacetsCollection)
   E.g. { Tag Name, {Tags[], Counts []}} */
public final class MultilevelFacetsCollection {
    /**
     * Keyed by category name; the description given on a name's first add is kept, and later
     * descriptions for that name are ignored.
     */
    private HashMap<String, NamedFacetsCollection> _members = new HashMap<>();
    private String _name;
    private String _description;
    /**
     * Counts addItem calls in total, not distinct categories; decrementCount and resetCount change
     * only this number and leave the members as they are.
     */
    private int _count;

    public MultilevelFacetsCollection(String name, String description) {
        this._name = name;
        this._description = description;
        this._count = 0;
    }

    public MultilevelFacetsCollection(String name) {
        this._name = name;
        this._description = "";
        this._count = 0;
    }

    public String getName() {
        return _name;
    }

    public String getDescription() {
        return _description;
    }

    public int getCount() {
        return _count;
    }

    public void incrementCount() {
        this._count++;
    }

    public void decrementCount() {
        this._count--;
    }

    public void resetCount() {
        this._count = 0;
    }

    /*
      name | description | count | items {name, description, count}
     */

    public InfoTable toInfoTable() throws Exception {
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("MultilevelFacets");
        // Add all FacetKey1 with multiple FacetKey2s and counts in each
        for (NamedFacetsCollection collection : _members.values()) {
            ValueCollection values = new ValueCollection();
            values.put("name", new StringPrimitive(collection.getName()));
            values.put("description", new StringPrimitive(collection.getDescription()));
            values.put("count", new IntegerPrimitive(collection.getCount()));
            // Nests the category's own count-sorted table inside this row, which is what makes the
            // result two-level.
            values.put("items", new InfoTablePrimitive(collection.toInfoTable()));
            result.addRow(values);
        }

        // Multilevel facet counts descending order
        GenericSorter sorter = new GenericSorter("count", false);
        // HashMap iteration has no set order, so only this sort orders the rows; categories with
        // counts 1 and 3 come out as 3, then 1.
        result.sortRows(sorter);

        return result;
    }

    public void addItem(String categoryName, String categoryDescription, String itemName, String itemDescription) {
        NamedFacetsCollection categoryCollection = this._members.get(categoryName);
        if (categoryCollection == null) {
            categoryCollection = new NamedFacetsCollection(categoryName, categoryDescription);
            this._members.put(categoryName, categoryCollection);
        }

        categoryCollection.addItem(itemName, itemDescription);

        // Counted once per call even when the category is new, so adding items under A, A and B
        // gives a count of 3 while members holds 2 categories.
        incrementCount();
    }

}
