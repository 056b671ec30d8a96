package com.brilabex.things.cache.ignite.filter;

import com.brilabex.things.cache.ignite.IgniteHelper;
import com.brilabex.types.data.filters.NearFilter;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.structs.Location;

import java.util.List;
import java.util.Map;

/**
 * Filter for determining if a value falls near a certain location, given an
 * anchor location, a distance and the units of that distance.
 * 
 */
public class IgniteNearFilter implements IgniteFilter {
	/**
	 * Kept for the value lookup on each evaluation; NearFilter is also given the name when it is
	 * built.
	 */
	private String fieldName;
	private NearFilter nearFilter = null;
	
    /**
     * Constructs a new near filter with the specified field name, location,
     * range, and units for the range.
     * 
     * @param fieldName
     *            Field name used to extract location
     * @param anchorLocation
     *            Anchor location around which to search
     * @param distance
     *            Range for the search.
     * @param units
     *            Units that distance is specified in.
     * @param inclusive
     *            Indicates if the filter is to be inclusive
     */
	public IgniteNearFilter(String fieldName, Location anchorLocation, Object distance, 
			String units, boolean inclusive) {
		this.fieldName = fieldName;
		// Distance is an Object here while the transformer passes a double, which arrives boxed.
		// The units name the scale of that distance and are interpreted by NearFilter.
		nearFilter = new NearFilter(fieldName, anchorLocation, distance, units, inclusive);
	}
	
    @Override
    public boolean evaluate(Map<String, Integer> fieldIndex, List<IPrimitiveType<?, ?>> defaults, 
            IPrimitiveType<?, ?> [] values) {
        // The anchor, distance, units and inclusive flag are all applied inside NearFilter to the
        // resolved value.
        return nearFilter.evaluateValue(IgniteHelper.getValue(fieldName, fieldIndex, defaults, values));
	}
}
