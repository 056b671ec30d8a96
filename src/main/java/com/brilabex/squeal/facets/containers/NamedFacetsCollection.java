/*
 * Counts how often each named facet value is added. addItem looks up a NamedFacet by name, creates
 * it with the given description the first time, and raises both that facet's count and this
 * collection's total. toInfoTable writes one row per facet with name, description and count, then
 * sorts the rows by count, highest first. getMembers returns the map field itself, so a caller
 * that changes it also changes what toInfoTable reports.
 */
package com.brilabex.squeal.facets.containers;

import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.HashMap;

public final class NamedFacetsCollection {
    /**
     * Facet name to facet; each name appears once, and its description is fixed by its first add.
     */
    private HashMap<String, NamedFacet> _members = new HashMap<>();
    private String _name;
    private String _description;
    /**
     * Total of all addItem calls; adding x, x and y gives 3 here, with x at 2 and y at 1.
     */
    private int _count;

    public NamedFacetsCollection(String name, String description) {
        _name = name;
        _description = description;
        _count = 0;
    }

    public String getName() {
        return _name;
    }

    public String getDescription() {
        return _description;
    }

    public HashMap<String, NamedFacet> getMembers() {
        return _members;
    }

    public int getCount() {
        return _count;
    }

    public void incrementCount() {
        _count++;
    }

    public void decrementCount() {
        _count--;
    }

    public void resetCount() {
        _count = 0;
    }

    public InfoTable toInfoTable() throws Exception {
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("NamedFacets");
        for (NamedFacet facet : _members.values()) {
            ValueCollection values = new ValueCollection();
            values.put("name", new StringPrimitive(facet.getName()));
            values.put("description", new StringPrimitive(facet.getDescription()));
            values.put("count", new IntegerPrimitive(facet.getCount()));
            result.addRow(values);
        }

        // Facet counts descending order
        GenericSorter sorter = new GenericSorter("count", false);
        result.sortRows(sorter);

        return result;
    }

    public NamedFacet getFacet(String name) {
        return _members.get(name);
    }

    /**
     * A repeated name only raises the existing facet's count; the description passed with it is
     * not used.
     */
    public void addItem(String categoryName, String categoryDescription) {
        NamedFacet categoryFacet = _members.get(categoryName);
        if (categoryFacet == null) {
            categoryFacet = new NamedFacet(categoryName, categoryDescription);
            _members.put(categoryName, categoryFacet);
        }

        categoryFacet.incrementCount();

        incrementCount();
    }

}
