package com.brilabex.analytics;

import com.brilabex.things.Thing;
import com.brilabex.types.InfoTable;
import com.brilabex.webservices.context.ThreadLocalContext;

import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * This class provides common static methods used by analytics features.
 */
public class StatisticalUtils
{
    public static final String ANALYTICS_STATS_CATEGORY = "AnalyticsStats";
    public final static boolean OLDEST_FIRST_FALSE = false;
    public final static boolean OLDEST_FIRST_TRUE = true;
    /**
     * The %d placeholder is filled with the required minimum, so a minimum of 3 reads "at least 3
     * data points".
     */
    public static final String MIN_VALUE_INFOTABLE_ERROR = "Cannot perform computations on empty, null or insufficient data. Must provide at least %d data points to perform computation";
    private static final String EMPTY_TIMED_VALUE_INFOTABLE_ERROR = "timedValues cannot be null or empty.";
    protected static final String ERR_NO_INSTALL = "To execute this service, the Descriptive Analytics Microservice must be installed and running. For more information about obtaining the necessary entitlement, contact BrilaBex Analytics Technical Support.";
    protected static final String ERR_MICROSERVER_NOT_CONNECTED = "The %s is not connected. To execute this service, start the Descriptive Analytics Microservice which contains the microserver.";
    
    
    /**
     * Returns timestamp and value pairs from the number property history of the current thing,
     * limited to maxItems and to the range between startTime and endTime.
     * @param oldestFirst
     * 			- based on sortDirection parameter values according to timestamp
     * @return InfoTable containing timestamp and values
     */		
    public static InfoTable getPropertiesFromValueStream(String propertyName, Double maxItems, DateTime startTime, DateTime endTime, Boolean oldestFirst, JSONObject query) throws Exception
    {
        // The current context is cast to Thing, so this only works when it runs on behalf of a
        // Thing; any other context fails with a ClassCastException.
        Thing myThing = (Thing) ThreadLocalContext.getMeContext();
        
        // All limits and the sort direction go to the property history query unchanged, and its
        // result is returned as is.
        return myThing.QueryNumberPropertyHistory(maxItems, propertyName, startTime, endTime, oldestFirst, query);
    }
    
    /**
     * A null table counts as having too few rows. A minimum of zero or less accepts any non-null
     * table, even an empty one.
     */
    public final static void validateInfoTableHasMinNumberOfValues(final InfoTable timedValues, final int minValueCount)
    {
        if (timedValues == null || timedValues.getRowCount() < minValueCount)
        {
            throw new IllegalArgumentException(String.format(MIN_VALUE_INFOTABLE_ERROR, minValueCount));
        }
    }

    /**
     * Validation that the timedValues infotable is not null and has rows
     * @param timedValues
     */
    public final static void validateTimedValueInfoTableHasValues(final InfoTable timedValues)
    {
        if (timedValues == null || timedValues.getRowCount() == 0)
        {
            throw new IllegalArgumentException(EMPTY_TIMED_VALUE_INFOTABLE_ERROR);
        }
    }

}
