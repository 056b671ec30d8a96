package com.brilabex.types.data.sorters;

import java.util.Collection;

/**
 * Visitor that turns a sort into another form. A collection first transforms its members and
 * passes on the results in priority order.
 */
public interface SortTransformer<T> {

    /**
     * sorts holds the members already transformed, and is empty for an empty collection.
     */
    T collection(Collection<T> sorts);

    T generic(String fieldName, boolean ascending, boolean caseSensitive);

    /**
     * For a sort the transformer has no method for.
     */
    T unknown(ISort sort);
}
