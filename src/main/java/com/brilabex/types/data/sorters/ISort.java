/*
 * A sort is a Comparator over rows that also exposes its field, direction and case flag.
 * resolveFields binds it to a data shape, and transform rebuilds it through a SortTransformer.
 */
package com.brilabex.types.data.sorters;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.types.collections.ValueCollection;

import java.util.Comparator;

public interface ISort extends Comparator<ValueCollection>  {

    public String getFieldName();

    public void setFieldName(String value);

    public boolean isAscending();

    public boolean isCaseSensitive();

    public void setAscending(boolean value);

    public void resolveFields(DataShapeDefinition metadata);

    /**
     * Rebuilds this sort through the transformer, for example into another query language.
     */
    public <T> T transform(SortTransformer<T> transformer);
}
