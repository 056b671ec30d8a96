package com.brilabex.dsl.functions;

import com.brilabex.common.utils.DateUtilities;
import com.brilabex.dsl.engine.DSLConverter;
import com.brilabex.security.authentication.AuthenticationUtilities;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/**
 * DateFunctions encapsulates the Data Shape Language functions for manipulating Date
 * values.
 */
public final class DateFunctions {
	
	/**
	 * Static holder for script callbacks. Each callback validates the security context and checks
	 * the argument count, then converts the arguments in place through DSLConverter before reading
	 * them.
	 */
	private DateFunctions() {}
	
	/**
	 * Calculate the difference between two date values...
	 * 
	 * @param cx
	 * 	Java Reference to the Context object
	 * @param thisObj
	 * 	scriptable object
	 * @param args
	 * 	array of objects representing function arguments
	 * @param funObj
	 * 	Function object
	 * @return 
		A Long value containing the difference in milliseconds between two date values
	 * @throws Exception
	 */
	public static Object dateDifference(Context cx, Scriptable thisObj, Object [] args, Function funObj)
	throws Exception {
		
		// validate the user is authorized
		AuthenticationUtilities.validateUserSecurityContext();
		
		// check # of arguments
		if(args.length != 2)
			throw new Exception("Invalid Number of Arguments in dateAddSeconds");
		
		// convert JavaScript values to DataShape types...
		DSLConverter.convertValues(args, thisObj);
		
		DatetimePrimitive dateValue1 = (DatetimePrimitive)BaseTypes.ConvertToPrimitive(args[0], BaseTypes.DATETIME);
		DatetimePrimitive dateValue2 = (DatetimePrimitive)BaseTypes.ConvertToPrimitive(args[1], BaseTypes.DATETIME);
		// First minus second, in milliseconds. For example, 10:00:05 minus 10:00:00 gives 5000;
		// the result is negative when the first date is earlier.
		return dateValue1.getValue().getMillis() - dateValue2.getValue().getMillis();
	}
	
	/**
	 * Returns the timezone offset from a date in milliseconds
	 * 
	 * @param cx
	 * 	Java Reference to the Context object
	 * @param thisObj
	 * 	scriptable object
	 * @param args
	 * 	array of objects representing function arguments
	 * @param funObj
	 * 	Function object
	 * @return
	 * 	A Double value containing the difference between default time zone for this instance of 
	 * JVM and UTC time.
	 * @throws Exception
	 */
	public static Object dateOffset(Context cx, Scriptable thisObj, Object [] args, Function funObj)
	throws Exception {
		
		// validate the user is authorized
		AuthenticationUtilities.validateUserSecurityContext();
		
		// check # of arguments
		if(args.length != 1)
			throw new Exception("Invalid Number of Arguments in dateOffset");
		
		// convert JavaScript values to DataShape types...
		DSLConverter.convertValues(args, thisObj);
		
		DatetimePrimitive dateValue = (DatetimePrimitive)BaseTypes.ConvertToPrimitive(args[0], BaseTypes.DATETIME);
		// This is the offset of the JVM default zone at that instant, so it follows daylight
		// saving; the argument's own zone is ignored. A zone at UTC+2 gives 7200000.0 and one at
		// UTC-5 gives -18000000.0.
		return new Double(DateTimeZone.getDefault().getOffset(dateValue.getValue().getMillis()));
	}
	
	/**
	 * Add number of milliseconds to a date value
	 * 
	 * @param cx
	 * 	Java Reference to the Context object
	 * @param thisObj
	 * 	scriptable object
	 * @param args
	 * 	array of objects representing function arguments
	 * @param funObj
	 * 	Function object
	 * @return
	 * 	A JavaScript Date Value
	 * @throws Exception
	 */
	public static Object dateAddMilliseconds(Context cx, Scriptable thisObj, Object [] args, Function funObj)
	throws Exception {
		
		// validate the user is authorized
		AuthenticationUtilities.validateUserSecurityContext();
		
		// check # of arguments
		if(args.length != 2)
			throw new Exception("Invalid Number of Arguments in dateAddMilliseconds");
		
		// convert JavaScript values to DataShape types...
		DSLConverter.convertValues(args, thisObj);
		
		DatetimePrimitive dateValue = (DatetimePrimitive)BaseTypes.ConvertToPrimitive(args[0], BaseTypes.DATETIME);
		NumberPrimitive amount = (NumberPrimitive)BaseTypes.ConvertToPrimitive(args[1], BaseTypes.NUMBER);
		
		// intValue narrows the amount to an int and drops any fraction, so 1.9 adds 1 millisecond.
		// An int holds at most 2147483647 ms, about 24.8 days, so larger spans need a coarser
		// unit.
		return convertDate(cx, thisObj, dateValue.getValue().plusMillis(amount.getValue().intValue()));
	}
	
	/**
	 * Adds number of seconds to a date value
	 * 
	 * @param cx
	 * 	Java Reference to the Context object
	 * @param thisObj
	 * 	Scriptable Object
	 * @param args
	 * 	Array of objects representing function arguments
	 * @param funObj
	 * 	Function Object
	 * @return
	 * 	JavaScript Date value
	 * @throws Exception
	 */
	public static Object dateAddSeconds(Context cx, Scriptable thisObj, Object [] args, Function funObj)
	throws Exception {
		
		// validate the user is authorized
		AuthenticationUtilities.validateUserSecurityContext();
		
		// check # of arguments
		if(args.length != 2)
			throw new Exception("Invalid Number of Arguments in dateAddSeconds");
		
		// convert JavaScript values to DataShape types...
		DSLConverter.convertValues(args, thisObj);
		
		DatetimePrimitive dateValue = (DatetimePrimitive)BaseTypes.ConvertToPrimitive(args[0], BaseTypes.DATETIME);
		NumberPrimitive amount = (NumberPrimitive)BaseTypes.ConvertToPrimitive(args[1], BaseTypes.NUMBER);
		
		// Same narrowing as in dateAddMilliseconds: 90.5 adds 90 seconds.
		return convertDate(cx, thisObj, dateValue.getValue().plusSeconds(amount.getValue().intValue()));
	}
	
	/**
	 * Adds minutes to a date value and returns it as a JavaScript Date value
	 * @param cx
	 * 	Java Reference to the Context Object
	 * @param thisObj
	 * 	Scriptable Object
	 * @param args
	 * 	array of objects representing function arguments
	 * @param funObj
	 * 	Function Object
	 * @return
	 * 	JavaScript Date Value
	 * @throws Exception
	 */
	public static Object dateAddMinutes(Context cx, Scriptable thisObj, Object [] args, Function funObj)
	throws Exception {
		
		// validate the user is authorized
		AuthenticationUtilities.validateUserSecurityContext();
		
		// check # of arguments
		if(args.length != 2)
			throw new Exception("Invalid Number of Arguments in dateAddMinutes");
		
		// convert JavaScript values to DataShape types...
		DSLConverter.convertValues(args, thisObj);
		
		DatetimePrimitive dateValue = (DatetimePrimitive)BaseTypes.ConvertToPrimitive(args[0], BaseTypes.DATETIME);
		NumberPrimitive amount = (NumberPrimitive)BaseTypes.ConvertToPrimitive(args[1], BaseTypes.NUMBER);
		
		return convertDate(cx, thisObj, dateValue.getValue().plusMinutes(amount.getValue().intValue()));
	}
	
	/**
	 * Adds hours to a date value
	 * 
	 * @param cx
	 * 	Java reference to the Context
	 * @param thisObj
	 * 	Scriptable Object
	 * @param args
	 * 	Array of arguments
	 * @param funObj
	 * 	Function object
	 * @return
	 * 	JavaScript Date value.
	 * @throws Exception
	 */
	public static Object dateAddHours(Context cx, Scriptable thisObj, Object [] args, Function funObj)
	throws Exception {
		
		// validate the user is authorized
		AuthenticationUtilities.validateUserSecurityContext();
		
		// check # of arguments
		if(args.length != 2)
			throw new Exception("Invalid Number of Arguments in dateAddHours");
		
		// convert JavaScript values to DataShape types...
		DSLConverter.convertValues(args, thisObj);
		
		DatetimePrimitive dateValue = (DatetimePrimitive)BaseTypes.ConvertToPrimitive(args[0], BaseTypes.DATETIME);
		NumberPrimitive amount = (NumberPrimitive)BaseTypes.ConvertToPrimitive(args[1], BaseTypes.NUMBER);
		
		// Hours are added as an exact duration. Across a daylight-saving change, adding 24 hours
		// can land on a different wall-clock hour than dateAddDays with 1.
		return convertDate(cx, thisObj, dateValue.getValue().plusHours(amount.getValue().intValue()));
	}
	
	/**
	 * Adds days to a date value
	 * 
	 * @param cx
	 * 	Java reference to the Context
	 * @param thisObj
	 * 	Scriptable Object
	 * @param args
	 * 	Array of arguments
	 * @param funObj
	 * 	Function object
	 * @return
	 * 	JavaScript Date value.
	 * @throws Exception
	 */
	public static Object dateAddDays(Context cx, Scriptable thisObj, Object [] args, Function funObj)
	throws Exception {
		
		// validate the user is authorized
		AuthenticationUtilities.validateUserSecurityContext();
		
		// check # of arguments
		if(args.length != 2)
			throw new Exception("Invalid Number of Arguments in dateAddDays");
		
		// convert JavaScript values to DataShape types...
		DSLConverter.convertValues(args, thisObj);
		
		DatetimePrimitive dateValue = (DatetimePrimitive)BaseTypes.ConvertToPrimitive(args[0], BaseTypes.DATETIME);
		NumberPrimitive amount = (NumberPrimitive)BaseTypes.ConvertToPrimitive(args[1], BaseTypes.NUMBER);
		
		// plusDays keeps the local time of day across daylight-saving changes, unlike adding the
		// same span in hours.
		return convertDate(cx, thisObj, dateValue.getValue().plusDays(amount.getValue().intValue()));
	}
	
	/**
	 * Adds months to a date value
	 * 
	 * @param cx
	 * 	Java reference to the Context
	 * @param thisObj
	 * 	Scriptable Object
	 * @param args
	 * 	Array of arguments
	 * @param funObj
	 * 	Function object
	 * @return
	 * 	JavaScript Date value.
	 * @throws Exception
	 */
	public static Object dateAddMonths(Context cx, Scriptable thisObj, Object [] args, Function funObj)
	throws Exception {
		
		// validate the user is authorized
		AuthenticationUtilities.validateUserSecurityContext();
		
		// check # of arguments
		if(args.length != 2)
			throw new Exception("Invalid Number of Arguments in dateAddMonths");
		
		// convert JavaScript values to DataShape types...
		DSLConverter.convertValues(args, thisObj);
		
		DatetimePrimitive dateValue = (DatetimePrimitive)BaseTypes.ConvertToPrimitive(args[0], BaseTypes.DATETIME);
		NumberPrimitive amount = (NumberPrimitive)BaseTypes.ConvertToPrimitive(args[1], BaseTypes.NUMBER);
		
		// When the target month is shorter, the day is clamped to that month's last day: 31
		// January plus 1 month gives 28 or 29 February.
		return convertDate(cx, thisObj, dateValue.getValue().plusMonths(amount.getValue().intValue()));
	}
	
	/**
	 * Adds years to a date value
	 * 
	 * @param cx
	 * 	Java reference to the Context
	 * @param thisObj
	 * 	Scriptable Object
	 * @param args
	 * 	Array of arguments
	 * @param funObj
	 * 	Function object
	 * @return
	 * 	JavaScript Date value.
	 * @throws Exception
	 */
	public static Object dateAddYears(Context cx, Scriptable thisObj, Object [] args, Function funObj)
	throws Exception {
		
		// validate the user is authorized
		AuthenticationUtilities.validateUserSecurityContext();
		
		// check # of arguments
		if(args.length != 2)
			throw new Exception("Invalid Number of Arguments in dateAddYears");
		
		// convert JavaScript values to DataShape types...
		DSLConverter.convertValues(args, thisObj);
		
		DatetimePrimitive dateValue = (DatetimePrimitive)BaseTypes.ConvertToPrimitive(args[0], BaseTypes.DATETIME);
		NumberPrimitive amount = (NumberPrimitive)BaseTypes.ConvertToPrimitive(args[1], BaseTypes.NUMBER);
		
		// 29 February plus 1 year clamps to 28 February.
		return convertDate(cx, thisObj, dateValue.getValue().plusYears(amount.getValue().intValue()));
	}
	
	/**
	 * Returns a number containing the day of the week represented by a date value
	 * 
	 * @param cx
	 * 	Java Reference to the Context object
	 * @param thisObj
	 * 	Scriptable Object
	 * @param args
	 * 	array of objects representing function arguments
	 * @param funObj
	 * 	Function object
	 * @return
	 * 	JavaScript Number Value
	 * @throws Exception
	 */
	public static Object dateDayOfWeek(Context cx, Scriptable thisObj, Object [] args, Function funObj)
	throws Exception {
		
		// validate the user is authorized
		AuthenticationUtilities.validateUserSecurityContext();
		
		// check # of arguments
		if(args.length != 1)
			throw new Exception("Invalid Number of Arguments in dateDayOfWeek");
		
		// convert JavaScript values to DataShape types...
		DSLConverter.convertValues(args, thisObj);
		
		DatetimePrimitive dateValue = (DatetimePrimitive)BaseTypes.ConvertToPrimitive(args[0], BaseTypes.DATETIME);
		// Joda numbering runs from 1 for Monday to 7 for Sunday. This differs from JavaScript
		// getDay, where Sunday is 0.
		return dateValue.getValue().getDayOfWeek();
	}
	
	/**
	 * Returns a number containing the day of the year represented by a date value
	 * 
	 * @param cx
	 * 	Java Reference to the Context object
	 * @param thisObj
	 * 	Scriptable Object
	 * @param args
	 * 	array of objects representing function arguments
	 * @param funObj
	 * 	Function object
	 * @return
	 * 	JavaScript Number Value
	 * @throws Exception
	 */
	public static Object dateDayOfYear(Context cx, Scriptable thisObj, Object [] args, Function funObj)
	throws Exception {
		
		// validate the user is authorized
		AuthenticationUtilities.validateUserSecurityContext();
		
		// check # of arguments
		if(args.length != 1)
			throw new Exception("Invalid Number of Arguments in dateDayOfYear");
		
		// convert JavaScript values to DataShape types...
		DSLConverter.convertValues(args, thisObj);
		
		DatetimePrimitive dateValue = (DatetimePrimitive)BaseTypes.ConvertToPrimitive(args[0], BaseTypes.DATETIME);
		// Ranges from 1 for 1 January up to 365, or 366 in a leap year.
		return dateValue.getValue().getDayOfYear();
	}
	
	/**
	 * Returns the smallest value of two JavaScript dates. The function will take [null] dates
	 * and if one is passed the non [null] value will be returned.  If both are [null], then 
	 * [null] will be returned.
	 * 
	 * @param cx
	 * 	Java Reference to the Context object
	 * @param thisObj
	 * 	Scriptable Object
	 * @param args
	 * 	array of objects representing function arguments
	 * @param funObj
	 * 	Function object
	 * @return
	 * 	JavaScript Date Value
	 * @throws Exception
	 */
	public static Object dateMin(Context cx, Scriptable thisObj, Object [] args, Function funObj)
	throws Exception {
		
		// validate the user is authorized
		AuthenticationUtilities.validateUserSecurityContext();
		
		DateTime result = null;
		
		// check # of arguments
		if(args.length != 2)
			throw new Exception("Invalid Number of Arguments in dateAddHours");
		
		// convert JavaScript values to DataShape types...
		DSLConverter.convertValues(args, thisObj);
		
		DateTime dateValue1 = null;
		DateTime dateValue2 = null;
		
		// Null arguments are skipped rather than converted, so either date may be left out.
		if(args[0] != null)
			dateValue1 = (DateTime)BaseTypes.ConvertToObject(args[0], BaseTypes.DATETIME);
		
		if(args[1] != null)
			dateValue2 = (DateTime)BaseTypes.ConvertToObject(args[1], BaseTypes.DATETIME);
		
		// A null date loses to any date, and two nulls give null, which convertDate passes
		// through. When both instants are equal, the second argument is returned.
		if(dateValue1 == null) {
			if(dateValue2 == null)
				result = null;
			else 
				result = dateValue2;
		}
		else if(dateValue2 == null)
			result = dateValue1;
		else if(dateValue1.getMillis() < dateValue2.getMillis())
			result = dateValue1;
		else 
			result = dateValue2;
		
		return convertDate(cx, thisObj, result);
	}
	
	/**
	 * Returns the largest value of two JavaScript dates. The function will take [null] dates
	 * and if one is passed the non [null] value will be returned.  If both are [null], then 
	 * [null] will be returned.
	 * 
	 * @param cx
	 * 	Java Reference to the Context object
	 * @param thisObj
	 * 	Scriptable Object
	 * @param args
	 * 	array of objects representing function arguments
	 * @param funObj
	 * 	Function object
	 * @return
	 * 	JavaScript Date Value
	 * @throws Exception
	 */
	public static Object dateMax(Context cx, Scriptable thisObj, Object [] args, Function funObj)
	throws Exception {
		
		// validate the user is authorized
		AuthenticationUtilities.validateUserSecurityContext();
		
		DateTime result = null;
		
		// check # of arguments
		if(args.length != 2)
			throw new Exception("Invalid Number of Arguments in dateAddHours");
		
		// convert JavaScript values to DataShape types...
		DSLConverter.convertValues(args, thisObj);
		
		DateTime dateValue1 = null;
		DateTime dateValue2 = null;
		
		if(args[0] != null)
			dateValue1 = (DateTime)BaseTypes.ConvertToObject(args[0], BaseTypes.DATETIME);
		
		if(args[1] != null)
			dateValue2 = (DateTime)BaseTypes.ConvertToObject(args[1], BaseTypes.DATETIME);
		
		// Same null rules as dateMin. When both instants are equal, the second argument is
		// returned here too.
		if(dateValue1 == null) {
			if(dateValue2 == null)
				result = null;
			else 
				result = dateValue2;
		}
		else if(dateValue2 == null)
			result = dateValue1;
		else if(dateValue1.getMillis() > dateValue2.getMillis())
			result = dateValue1;
		else 
			result = dateValue2;
		
		return convertDate(cx, thisObj, result);
	}
	
	/**
	 * Formats a JavaScript date value using the provided format string and returns the 
	 * formatted value as a string.
	 * 
	 * @param cx
	 * 	Java Reference to the Context object
	 * @param thisObj
	 * 	Scriptable Object
	 * @param args
	 * 	array of objects representing function arguments
	 * @param funObj
	 * 	Function object
	 * @return
	 * 	JavaScript String value containing the formatted date string
	 * @throws Exception
	 */
	public static Object dateFormat(Context cx, Scriptable thisObj, Object [] args, Function funObj)
	throws Exception {
		
		// validate the user is authorized
		AuthenticationUtilities.validateUserSecurityContext();
		
		// check # of arguments
		if(args.length != 2)
			throw new Exception("Invalid Number of Arguments in dateFormat");
		
		// convert JavaScript values to DataShape types...
		DSLConverter.convertValues(args, thisObj);
		
		// A null date formats to an empty string, whereas parseDate maps null input to null.
		if(args[0] == null)
			return "";
		
		DatetimePrimitive dateValue = (DatetimePrimitive)BaseTypes.ConvertToPrimitive(args[0], BaseTypes.DATETIME);
		StringPrimitive format = (StringPrimitive)BaseTypes.ConvertToPrimitive(args[1], BaseTypes.STRING);
		// The pattern uses Joda-Time syntax such as yyyy-MM-dd HH:mm, and an invalid pattern
		// throws IllegalArgumentException. The output is printed in the date's own zone.
		DateTimeFormatter formatter = DateTimeFormat.forPattern(format.getValue());
		return formatter.print(dateValue.getValue());
	}
	
	/**
	 * Take a String value containing a formatted date string and convert it to a JavaScript date value
	 * using the string supplied in the format parameter of the function. Returns parsed string as a 
	 * JavaScript Date.
	 * 
	 * @param cx
	 * 	Java Reference to the Context object
	 * @param thisObj
	 * 	Scriptable Object
	 * @param args
	 * 	array of objects representing function arguments
	 * @param funObj
	 * 	Function object
	 * @return
	 * 	JavaScript Date value representing the parsed date string
	 * @throws Exception
	 */
	public static Object parseDate(Context cx, Scriptable thisObj, Object [] args, Function funObj)
	throws Exception {
		
		// validate the user is authorized
		AuthenticationUtilities.validateUserSecurityContext();
		
		// check # of arguments
		if(args.length != 2)
			throw new Exception("Invalid Number of Arguments in parseDate");
		
		// convert JavaScript values to DataShape types...
		DSLConverter.convertValues(args, thisObj);
		
		if(args[0] == null)
			return null;
		
		String stringDateValue = (String)BaseTypes.ConvertToObject(args[0], BaseTypes.STRING);
		
		// An empty string is treated like null and returns null instead of reaching the parser.
		if(stringDateValue.length() == 0)
			return null;
		
		String format = (String)BaseTypes.ConvertToObject(args[1], BaseTypes.STRING);
		DateTimeFormatter formatter = DateTimeFormat.forPattern(format);
		// Text that does not match the pattern throws IllegalArgumentException. The resulting
		// DateTime carries the JVM default zone.
		DateTime result = formatter.parseDateTime(stringDateValue);
		return convertDate(cx, thisObj, result);
	}

	/**
	 * Returns the DateTime in ISO time format
	 * 
	 * @param cx
	 * 	Java Reference to the Context object
	 * @param thisObj
	 * 	Scriptable Object
	 * @param args
	 * 	array of objects representing function arguments
	 * @param funObj
	 * 	Function object
	 * @return
	 * 	JavaScript String value containing the formatted date string
	 * @throws Exception
	 */
	public static Object dateFormatISO(Context cx, Scriptable thisObj, Object [] args, Function funObj)
	throws Exception {
		
		// validate the user is authorized
		AuthenticationUtilities.validateUserSecurityContext();
		
		// check # of arguments
		if(args.length != 1)
			throw new Exception("Invalid Number of Arguments in dateFormatISO");
		
		// convert JavaScript values to DataShape types...
		DSLConverter.convertValues(args, thisObj);
		
		// A null date gives an empty string, matching dateFormat.
		if(args[0] == null)
			return "";
		
		DatetimePrimitive dateValue = (DatetimePrimitive)BaseTypes.ConvertToPrimitive(args[0], BaseTypes.DATETIME);
		return DateUtilities.formatDateTime(dateValue.getValue());
	}

	/**
	 * Take a String value containing an ISO formatted date string and convert it to a JavaScript 
	 * date value. Returns parsed string as a JavaScript Date.
	 * 
	 * @param cx
	 * 	Java Reference to the Context object
	 * @param thisObj
	 * 	Scriptable Object
	 * @param args
	 * 	array of objects representing function arguments
	 * @param funObj
	 * 	Function object
	 * @return
	 * 	JavaScript Date value representing the parsed date string
	 * @throws Exception
	 */
	public static Object parseDateISO(Context cx, Scriptable thisObj, Object [] args, Function funObj)
	throws Exception {
		
		// validate the user is authorized
		AuthenticationUtilities.validateUserSecurityContext();
		
		// check # of arguments
		if(args.length != 1)
			throw new Exception("Invalid Number of Arguments in parseDateISO");
		
		// convert JavaScript values to DataShape types...
		DSLConverter.convertValues(args, thisObj);
		
		if(args[0] == null)
			return null;
		
		String stringDateValue = (String)BaseTypes.ConvertToObject(args[0], BaseTypes.STRING);
		
		if(stringDateValue.length() == 0)
			return null;
		
		DateTime result = DateUtilities.parseDateTime(stringDateValue);
		return convertDate(cx, thisObj, result);
	}
	
	/**
	 * Convert a DataShape Language DateTime value to a JavaScript Date
	 * 
	 * @param cx	JavaScript Context
	 * @param scope JavaScript Scope
	 * @param date DataShape DateTime
	 * @return     JavaScript Date
	 */
	public static Object convertDate(Context cx, Scriptable scope, DateTime date) {
		
		try {
			// The callback signature declares no checked exceptions, so a failed security check is
			// rethrown wrapped in a RuntimeException.
			AuthenticationUtilities.validateUserSecurityContext();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		if(date == null)
			return null;
		
		// Only the epoch milliseconds cross into the script, so the DateTime's zone is dropped.
		// For example, 1970-01-01T00:00:01Z becomes new Date(1000).
		Object [] args = {new Long(date.getMillis())};
		return cx.newObject(scope, "Date", args);
	}
}
