/*
 * Builds filter objects for testing cache entries, with one factory method per filter kind, each
 * returning the matching Ignite filter wrapper. Every method except alwaysTrue rejects a null
 * first argument through ArgumentValidator before constructing, and passes its other arguments on
 * unchecked. The and and or methods take child filters made by earlier calls, so a filter tree is
 * built leaves first. A single shared instance is exposed through getInstance, since the
 * transformer holds no instance state.
 */
package com.brilabex.things.cache.ignite.filter;

import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.types.TagCollection;
import com.brilabex.types.data.filters.FilterTransformer;
import com.brilabex.types.data.filters.IFilter;
import com.brilabex.types.data.filters.RangeFilter;
import com.brilabex.types.primitives.structs.Location;

import java.util.List;
import java.util.Set;

/**
 * Transformer for creating relevant Apache Ignite filters from the BrilaBex API filters. This class
 * generates the relevant filters to parse through an Ignite entry and identify a matching result.
 * 
 */
public class IgniteFilterTransformer implements FilterTransformer<IgniteFilter> {
    /**
     * Created eagerly at class load; the class keeps no per-call state, so one instance serves all
     * callers.
     */
    private static IgniteFilterTransformer instance = new IgniteFilterTransformer();

    public static IgniteFilterTransformer getInstance() {
        return instance;
    }

    @Override
    public IgniteFilter and(List<IgniteFilter> filters) {
        // The list is stored by reference in the AND filter, not copied, so later changes to it
        // alter evaluation.
        ArgumentValidator.validateNotNull(filters, "Argument [filters] cannot be null.");
        return new IgniteAndFilter(filters);
    }

    @Override
    public IgniteFilter or(List<IgniteFilter> filters) {
    	ArgumentValidator.validateNotNull(filters, "Argument [filters] cannot be null.");
        return new IgniteOrFilter(filters);
    }

    /**
     * The range type and value are not checked here; RangeFilter receives them as given.
     */
    @Override
    public IgniteFilter range(String fieldName, RangeFilter.Type type, Object value, boolean caseSensitive) {
    	ArgumentValidator.validateNotNull(fieldName, "Argument [fieldName] cannot be null.");
        return new IgniteRangeFilter(fieldName, type, value, caseSensitive);
    }

    @Override
    public IgniteFilter between(String fieldName, Object from, Object to, boolean inclusive) {
    	ArgumentValidator.validateNotNull(fieldName, "Argument [fieldName] cannot be null.");
        return new IgniteBetweenFilter(fieldName, from, to, inclusive);
    }

    @Override
    public IgniteFilter like(String fieldName, String expression, boolean isSQLPattern,
                                   boolean inclusive, boolean caseSensitive) {
    	ArgumentValidator.validateNotNull(fieldName, "Argument [fieldName] cannot be null.");
        return new IgniteLikeFilter(fieldName, expression, isSQLPattern, inclusive, caseSensitive);
    }

    @Override
    public IgniteFilter missingValue(String fieldName, boolean inclusive) {
    	ArgumentValidator.validateNotNull(fieldName, "Argument [fieldName] cannot be null.");
        return new IgniteMissingValueFilter(fieldName, inclusive);
    }

    @Override
    public IgniteFilter near(String fieldName, Location anchorLocation, double distance, String units,
            boolean inclusive) {
    	// distance is a double here and is boxed into the Object parameter that the near filter's
    	// constructor declares.
    	ArgumentValidator.validateNotNull(fieldName, "Argument [fieldName] cannot be null.");
        return new IgniteNearFilter(fieldName, anchorLocation, distance, units, inclusive);
    }

    @Override
    public IgniteFilter set(String fieldName, Set<Object> matchItems, boolean inclusive, boolean caseSensitive) {
    	ArgumentValidator.validateNotNull(fieldName, "Argument [fieldName] cannot be null.");
        return new IgniteSetFilter(fieldName, matchItems, inclusive, caseSensitive);
    }

    @Override
    public IgniteFilter tag(String fieldName, TagCollection tags, boolean inclusive) {
    	ArgumentValidator.validateNotNull(fieldName, "Argument [fieldName] cannot be null.");
        return new IgniteTagFilter(fieldName, tags, inclusive);
    }
    
    @Override
    public IgniteFilter alwaysTrue() {
    	// No validation is needed since this filter takes no arguments; a new instance is returned
    	// on each call.
    	return new IgniteAlwaysTrueFilter();
    }
    
    @Override
    public IgniteFilter unknown(IFilter filter) {
    	// The wrapped filter is evaluated later against every field of an entry, so it cannot be
    	// null here.
    	ArgumentValidator.validateNotNull(filter, "Argument [filter] cannot be null.");
    	
    	return new IgniteUnknownFilter(filter);
    }

}
