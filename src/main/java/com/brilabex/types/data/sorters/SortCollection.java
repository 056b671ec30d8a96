/*
 * Chains several ISort members into one multi-key sort. Members are kept in the order added,
 * resolveFields is forwarded to each, and transform hands their results to the transformer's
 * collection method.
 */
package com.brilabex.types.data.sorters;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.types.collections.ValueCollection;

import java.util.ArrayList;

public final class SortCollection implements ISort {

    private ArrayList<ISort> sorters;

    public SortCollection() {
        this.sorters = new ArrayList<>();
    }

    public void addSort(ISort sort) {
        this.sorters.add(sort);
    }

    public void clearSorts() {
        this.sorters.clear();
    }

    public ArrayList<ISort> getSorters() {
        return sorters;
    }

    /**
     * A collection has no single field or direction, so these members return fixed values and the
     * setters do nothing.
     */
    @Override
    @SuppressWarnings("unused")
    public boolean isAscending() {
        return false;
    }

    @Override
    public void resolveFields(DataShapeDefinition fields) {
        for (ISort sort : sorters) {
            sort.resolveFields(fields);
        }
    }

    public int compare(final ValueCollection row1, final ValueCollection row2) {

        int result = 1;

        // Members are tried in priority order and the first non-zero result decides. For example,
        // when sorting by "city" then "name", two rows with the same city are ordered by name.
        for (ISort sort : sorters) {
            result = sort.compare(row1, row2);
            if (result != 0) {
                break;
            }
        }

        return result;
    }

    @Override
    @SuppressWarnings("unused")
    public String getFieldName() {
        return null;
    }

    @Override
    @SuppressWarnings("unused")
    public void setAscending(boolean value) {
    }

    @Override
    @SuppressWarnings("unused")
    public void setFieldName(String value) {
    }

    @Override
    public boolean isCaseSensitive() {
        return true;
    }

    /**
     * The members are transformed in priority order.
     */
    @Override
    public <T> T transform(SortTransformer<T> transformer) {
        ArrayList<T> transformed = new ArrayList<>(sorters.size());
        for (ISort sort : sorters) {
            transformed.add(sort.transform(transformer));
        }
        return transformer.collection(transformed);
    }
}
