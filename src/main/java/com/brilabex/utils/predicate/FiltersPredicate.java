package com.brilabex.utils.predicate;

import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.filters.IFilter;

import java.util.function.Predicate;

/**
 * This Predicate implementation exposes a test function to verify that dedicated IFilter applies to a provided
 * ValueCollection.
 */
public class FiltersPredicate implements Predicate<ValueCollection> {

    /**
     * Null means no filtering.
     */
    private IFilter filter;

    /**
     * Create a filter test to apply to received inputs
     */
    public FiltersPredicate(IFilter filter) {
        this.filter = filter;
    }

    /**
     * Applies the configured IFilter to the provided ValueCollection and returns true if the latter matches 
     * the filter criteria and false otherwise. Returns true if no filter criteria is defined.
     */
    @Override
    public boolean test(ValueCollection valueCollection) {        
        // With a null filter every collection is accepted.
        return this.filter != null ? this.filter.evaluateFilter(valueCollection) : true;
    }
}
