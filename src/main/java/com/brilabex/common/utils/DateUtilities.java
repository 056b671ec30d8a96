package com.brilabex.common.utils;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.joda.time.format.ISOPeriodFormat;
import org.joda.time.format.PeriodFormatter;

/*
 * Date Related Functions Class
 */
public final class DateUtilities 
{		
    private static final String RFC_1123_FORMAT = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";
    
    private DateUtilities() { }

    /**
     * Joda formatters are immutable, so these shared static instances serve every caller.
     */
    private static DateTimeFormatter fmtParse = ISODateTimeFormat.dateTimeParser();
    private static DateTimeFormatter fmtPrint = ISODateTimeFormat.dateTime();
    private static DateTimeFormatter fmtDatePrint = ISODateTimeFormat.date();
    /**
     * Prints in GMT and in the US locale, so day and month names are always English.
     */
    private static DateTimeFormatter fmtExpiresDate = DateTimeFormat.forPattern(RFC_1123_FORMAT)
            .withLocale(Locale.US).withZone(DateTimeZone.UTC);
    private static PeriodFormatter fmtPeriod = ISOPeriodFormat.standard();

    /**
     * Accepts the ISO 8601 forms taken by the Joda ISO parser, with or without a time part and
     * offset.
     */
    public static DateTime parseDateTime(String value) throws Exception
    {
        return fmtParse.parseDateTime(value);
    }
    /**
     * Uses the given pattern to parse the date string.
     * 
     * @param value
     * @param format
     * @return
     * @throws Exception
     */
    public static DateTime parseDateTime(String value, String format) throws Exception
    {
        // The value is cut to the number of non-quote pattern characters, so trailing text after
        // the formatted part is ignored. This assumes each pattern character matches one value
        // character: yyyyMMdd'T'HHmm counts 8 + 1 + 4 = 13, so only the first 13 characters are
        // parsed. A shorter value throws StringIndexOutOfBoundsException.
        int formatChars = 0;
        for (int i = 0; i < format.length(); i++)
            if (format.charAt(i) != '\'')
                formatChars++;
        DateTimeFormatter formatter = DateTimeFormat.forPattern(format);
        return formatter.parseDateTime(value.substring(0, formatChars));
    }
    public static String formatDate(DateTime value, String format)
    {
        DateTimeFormatter formatter = DateTimeFormat.forPattern(format);
        return formatter.print(value);
    }
    /**
     * Formats a date using the Expires http header format.
     * 
     * @param value
     * @return
     */
    public static String formatExpiresDate(DateTime value)
    {
        return fmtExpiresDate.print(value);
    }
    /**
     * Parses a date from the Expires HTTP header format.
     * 
     * @param value
     * @return
     */
    public static DateTime parseExpiresDate(String value)
    {
        return fmtExpiresDate.parseDateTime(value);
    }
    /**
     * Formats a date to a standard date/time stamp (no separators)
     * @param value
     * @return
     */
    public static String formatDateTimeStamp(DateTime value)
    {
        // Fields are read in the value's own zone. The result has the form yyyyMMdd_HHmmss, so a
        // time of 9:05:03 ends in _090503.
        int year = value.year().get();
        int month = value.monthOfYear().get();
        int day = value.dayOfMonth().get();
        int hour = value.hourOfDay().get();
        int minute = value.minuteOfHour().get();
        int second = value.secondOfMinute().get();
        
        String timestamp = String.format("%04d", year) +
                           String.format("%02d", month) +
                           String.format("%02d", day) +
                           "_" +
                           String.format("%02d", hour) +
                           String.format("%02d", minute) +
                           String.format("%02d", second);
        return timestamp;
    }
    public static String formatDateTime(DateTime value)
    {
        return fmtPrint.print(value);
    }
    public static String formatDate(DateTime value)
    {
        return fmtDatePrint.print(value);
    }
    public static Period parsePeriod(String value) throws Exception
    {
        return fmtPeriod.parsePeriod(value);
    }
    public static String formatPeriod(Period value)
    {
        return fmtPeriod.print(value);
    }
    /**
     * The value is epoch milliseconds and is printed in the formatter's default zone.
     */
    public static String formatRawDateTime(long value)
    {
        return fmtPrint.print(value);
    }
    /**
     *  Compare date only for inclusion
     * 
     * @param value
     * @param start
     * @param end
     * @return
     */
    public static boolean dateIsIncluded(DateTime value, DateTime start, DateTime end)
    {
        // Compares calendar dates only and includes both ends, so any time on the end day counts.
        boolean includeDate = false;
        DateTimeComparator dateOnlyComparator = DateTimeComparator.getDateOnlyInstance();
        int c1 = dateOnlyComparator.compare(value, start);
        int c2 = dateOnlyComparator.compare(end,value);
        if ((c1 >= 0) && (c2 >= 0)) 
            includeDate = true;
        return includeDate;
    }
    /**
     * Compare date time for inclusion
     * 
     * @param value
     * @param start
     * @param end
     * @return 
     */
    public static boolean dateTimeIsIncluded(DateTime value, DateTime start, DateTime end)
    {
    	// Includes both ends, to the millisecond. A null value is never included.
    	boolean includeDateTime = false;
    	if(value != null) {
	        DateTimeComparator dtComparator = DateTimeComparator.getInstance();
	        int c1 = dtComparator.compare(value, start);
	        int c2 = dtComparator.compare(end, value);
	        if ((c1 >= 0) && (c2 >= 0)) 
	        	includeDateTime = true;
    	}
    	return includeDateTime;
    }
}
