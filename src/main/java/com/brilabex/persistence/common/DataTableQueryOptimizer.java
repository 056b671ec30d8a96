package com.brilabex.persistence.common;

import com.brilabex.persistence.provider.DataTableQueryCriteria;
import com.brilabex.types.data.filters.AndFilterCollection;
import com.brilabex.types.data.filters.BetweenFilter;
import com.brilabex.types.data.filters.FilterCollection;
import com.brilabex.types.data.filters.IFilter;
import com.brilabex.types.data.filters.RangeFilter;
import com.brilabex.types.primitives.structs.Timespan;

import org.joda.time.DateTime;

/**
 * Static helpers only; the constructor is private so no instances are made.
 */
public class DataTableQueryOptimizer {

	private DataTableQueryOptimizer() {

	}

	/**
	 * optimizeFiltersIntoQueryCriteria - Method to take a Filter and move the parts the query Criteria can express into it
	 *
	 * @return the remaining filter, or null if nothing remains
	 */
	public static IFilter optimizeFiltersIntoQueryCriteria(final IFilter filter, final DataTableQueryCriteria queryCriteria) {
		if (filter == null) {
			return null;
		}

		if (filter instanceof FilterCollection) {
			final FilterCollection fC = (FilterCollection) filter;
			if (fC instanceof AndFilterCollection) {
				final AndFilterCollection updatedFilterCollection = new AndFilterCollection();

				for (IFilter f : fC.getFilters()) {
					IFilter result = optimizeFiltersIntoQueryCriteria(f, queryCriteria);
					// Children fully absorbed into the criteria return null and are dropped.
					if (result != null) {
						updatedFilterCollection.addFilter(result);
					}
				}
				// if just an AndFilterCollection with nothing in it then return a null filter
				return (updatedFilterCollection.getFilterCount() == 0) ? null : updatedFilterCollection;
			} else {
				// Or collections are returned unchanged
				return filter;
			}
		}

		return processIndividualFilter(filter, queryCriteria);
	}

	private static IFilter processIndividualFilter(IFilter filter, DataTableQueryCriteria queryCriteria) {
		// Field names match case-sensitively, so "Timestamp" is left as a filter.
		if ("timestamp".equals(filter.getFieldName())) {
			return processTimestampFilter(filter, queryCriteria);
		}else if ("source".equals(filter.getFieldName())) {
			return processSourceFilter(filter, queryCriteria);
		}

		return filter;// nothing needs to be done.
	}

	private static IFilter processTimestampFilter(IFilter filter, DataTableQueryCriteria queryCriteria) {
		if (filter instanceof RangeFilter) {
			Timespan queryTimeSpan = queryCriteria.getTimespan();
			if (queryTimeSpan == null) {
				// A new empty timespan is stored on the criteria only when a bound is actually
				// set.
				queryTimeSpan = new Timespan();
			}

			RangeFilter rangeFilter = (RangeFilter) filter;

			// The match value must be a DateTime, otherwise ClassCastException.
			DateTime matchValue = (DateTime) rangeFilter.getMatchValue();
			switch (rangeFilter.getMatchTypeEnum()) {
			case EQ:
				// Equality needs both bounds unset and then sets start and end to the same
				// instant.
				if ((queryTimeSpan.getStart() != null) ||
						(queryTimeSpan.getEnd() != null)){
					return filter;
				} else {
					queryTimeSpan.setStart(matchValue);
					queryTimeSpan.setEnd(matchValue);
					queryCriteria.setTimespan(queryTimeSpan);
					return null;
				}
			case GE:
				// The first condition on a bound wins. With GE 10:00 then GE 11:00, the start
				// becomes 10:00 and the second stays as a filter.
				if (queryTimeSpan.getStart() != null) {// can't reset the start
					return filter;
				}
				queryTimeSpan.setStart(matchValue);
				queryCriteria.setTimespan(queryTimeSpan);
				return null;
			case LE:
				if (queryTimeSpan.getEnd() != null) {// can't reset the end
					return filter;
				}
				queryTimeSpan.setEnd(matchValue);
				queryCriteria.setTimespan(queryTimeSpan);
				return null;
			case GT:
				if (queryTimeSpan.getStart() != null) {// can't reset the start
					return filter;
				}
				// Turns exclusive into inclusive at millisecond precision: > 12:00:00.000 becomes
				// start 12:00:00.001.
				queryTimeSpan.setStart(matchValue.plusMillis(1));
				queryCriteria.setTimespan(queryTimeSpan);
				return null;
			case LT:
				if (queryTimeSpan.getEnd() != null) {// can't reset the end
					return filter;
				}
				// Likewise, < 12:00:00.000 becomes end 11:59:59.999.
				queryTimeSpan.setEnd(matchValue.minusMillis(1));
				queryCriteria.setTimespan(queryTimeSpan);
				return null;
			}

			// Any other match type stays as a filter.
			return filter;

		} else if (filter instanceof BetweenFilter) {
			final BetweenFilter bF = (BetweenFilter) filter;
			// The between filter is optimized through its combined form. If one bound is absorbed,
			// only the other remains. If neither is absorbed, the original between filter is kept.
			final FilterCollection result = (FilterCollection) optimizeFiltersIntoQueryCriteria(bF.getCombinedFilter(), queryCriteria);
			// update the between with the new optimization
			if (result == null) {
				return null;
			} else if (result.getFilterCount() == 1) {
				return result.getFilter(0);
			} else {
				return filter;
			}

		} else {
			return filter;// a filter we don't know how to deal with so just return it without modification
		}
	}

	private static IFilter processSourceFilter(IFilter filter, DataTableQueryCriteria queryCriteria) {
		// A source already on the criteria is not overwritten; the filter stays.
		if (queryCriteria.getSource() != null) {
			return filter;
		} 
		if (filter instanceof RangeFilter) {
			RangeFilter rF = (RangeFilter) filter;
			// Only case-sensitive equality against a String can become the source criterion.
			if ((rF.getMatchTypeEnum() == RangeFilter.Type.EQ) &&
				(rF.getMatchValue() instanceof String) && rF.isCaseSensitive()) {

				queryCriteria.setSource((String) rF.getMatchValue());
				return null;
			}
		}

		return filter;
	}
}
