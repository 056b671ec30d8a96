/*
 * Holds a facet name and builds a table from the "DateFacets" data shape; toInfoTable adds no rows
 * and does not use the stored name.
 */
package com.brilabex.squeal.facets.containers;

import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.types.InfoTable;

public final class DateFacetsCollection {
    private String _name;

    public DateFacetsCollection(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    public InfoTable toInfoTable() throws Exception {
        return InfoTableInstanceFactory.createInfoTableFromDataShape("DateFacets");
    }
}
