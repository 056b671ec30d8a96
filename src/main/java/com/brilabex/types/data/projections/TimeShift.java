/*
 * Shifts each listed timestamp field in every row by the given seconds in place and returns the
 * same table; negative values move times earlier.
 */
package com.brilabex.types.data.projections;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.DatetimePrimitive;

import org.joda.time.DateTime;

/**
 *  This will manipulate the timestamps on a time series by shifting them by a number of seconds.
 */
public final class TimeShift {

	private TimeShift(){}

	public static InfoTable shift(InfoTable t, String timestampFields, int shift) throws Exception{
		String[] fieldNames = StringUtilities.stringToList(timestampFields);

		// All fields are checked before any row changes, so a missing field throws with the table
		// untouched.
		for(String timestampField : fieldNames)
			if (!t.hasField(timestampField)) 
				throw new Exception("Unable to Execute TimeShift: Field [" + timestampField + "] was not found");

		for (ValueCollection row: t.getRows())
			for(String timestampField : fieldNames) 
			{
				DateTime rawValue = (DateTime)row.getValue(timestampField);
				// Null timestamps are left as they are.
				if (rawValue != null)
					row.setValue(timestampField, new DatetimePrimitive(rawValue.plusSeconds(shift)));
			}

		return t;
	}
}
