/*
 * Resamples a time-ordered table onto evenly spaced timestamps between a start and end time, as
 * either a fixed number of buckets or buckets of a fixed width in milliseconds. Defaults are
 * filled, the bucket layout is computed, and the source is scrolled past rows earlier than the
 * start. SMOOTH then pre-creates one row per bucket and fills each column by linear interpolation,
 * rescanning the source once per column. The other types walk the source once, aggregating the
 * rows inside each bucket. The result starts as the source's structure with no rows.
 */
package com.brilabex.types.data.projections;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.NumberPrimitive;

import org.joda.time.DateTime;

/**
 *  Interpolates values.  ALL INPUT MUST BE IN ASCENDING TIMESTAMP ORDER
 */
public final class Interpolator {

	private Interpolator(){ }

	private static final String MODE_ROWCOUNT = "ROWCOUNT";
	private static final String MODE_INTERVAL = "INTERVAL";

	private static final String VALUETYPE_LAST = "LAST";
	private static final String VALUETYPE_SMOOTH = "SMOOTH";
	private static final String VALUETYPE_MIN = "MIN";
	private static final String VALUETYPE_MAX = "MAX";
	private static final String VALUETYPE_AVG = "AVG";
	private static final String VALUETYPE_TAVG = "TAVG";

	private static final int CALC_VALUETYPE_LAST = 1;
	private static final int CALC_VALUETYPE_SMOOTH = 2;
	private static final int CALC_VALUETYPE_MIN = 3;
	private static final int CALC_VALUETYPE_MAX = 4;
	private static final int CALC_VALUETYPE_AVG = 5;
	private static final int CALC_VALUETYPE_TAVG = 6;

	/**
	 * Null type, mode and count default to LAST, ROWCOUNT and 500, and a null start or end takes
	 * the first or last row's timestamp; ignoreMissingValues is read only by SMOOTH.
	 */
	public static InfoTable interpolate(InfoTable t, String timeColumn, String columns, String mode, Double count, String type, DateTime startDate, DateTime endDate, Boolean ignoreMissingValues) throws Exception {

		if(t == null)
			throw new Exception("Invalid InfoTable In Interpolator");

		if(StringUtilities.isNullOrEmpty(timeColumn))
			throw new Exception("Invalid Timestamp Column In Interpolator");

		if(StringUtilities.isNullOrEmpty(columns))
			throw new Exception("Invalid Columns In Interpolator");

		if(t.getField(timeColumn) == null)
			throw new Exception("Invalid Timestamp Column In Interpolator : [" + timeColumn + "]");


		String[] interpolatedColumns = StringUtilities.stringToList(columns);

		if(StringUtilities.isNullOrEmpty(type))
			type = VALUETYPE_LAST;

		if(StringUtilities.isNullOrEmpty(mode))
			mode = MODE_ROWCOUNT;

		if(count == null)
			count = new Double(500);

		// An unrecognised type string keeps the LAST default instead of failing.
		int calcValueType = CALC_VALUETYPE_LAST;
		if(type.equalsIgnoreCase(VALUETYPE_LAST))
			calcValueType = CALC_VALUETYPE_LAST;
		else if(type.equalsIgnoreCase(VALUETYPE_SMOOTH))
			calcValueType = CALC_VALUETYPE_SMOOTH;
		else if(type.equalsIgnoreCase(VALUETYPE_MIN))
			calcValueType = CALC_VALUETYPE_MIN;
		else if(type.equalsIgnoreCase(VALUETYPE_MAX))
			calcValueType = CALC_VALUETYPE_MAX;
		else if(type.equalsIgnoreCase(VALUETYPE_AVG))
			calcValueType = CALC_VALUETYPE_AVG;
		else if(type.equalsIgnoreCase(VALUETYPE_TAVG))
			calcValueType = CALC_VALUETYPE_TAVG;

		if(startDate == null)
			startDate = (DateTime)t.getFirstRow().getValue(timeColumn);

		if(endDate == null)
			endDate = (DateTime)t.getLastRow().getValue(timeColumn);

		long lStart = startDate.getMillis();
		long lEnd = endDate.getMillis();

		long nRows = 0;
		long nIntervalSize = 0;
		// In ROWCOUNT mode count is the bucket count, so 0 to 1000 ms with count 4 gives width
		// 250; any other mode takes count as the width, so 1000 ms with width 300 gives 3 buckets
		// and the last 100 ms fall outside them.
		if(mode.equalsIgnoreCase(MODE_ROWCOUNT)) {
			nRows = count.longValue();
			nIntervalSize = (lEnd - lStart)/nRows;
		} else {
			nIntervalSize = count.longValue();
			nRows = (lEnd - lStart) / nIntervalSize;
		}
		InfoTable result = t.cloneStructure();

		// scroll to the start date
		int rowIndex = 0;
		int nSourceRows = t.getRowCount();
		Long timeValue = null;
		timeValue = (Long) t.getRow(rowIndex).getSerializedValue(timeColumn);
		int nRow = 0;
		// Relies on ascending order: stops at the first row at or after the start, and that
		// rowIndex is the starting point for both branches.
		while(rowIndex < nSourceRows && timeValue < lStart) {
			++rowIndex;
			if(rowIndex < nSourceRows)
				timeValue = (Long) t.getRow(rowIndex).getSerializedValue(timeColumn);
		}

		// All bucket rows exist before values are written, so interpolation can address rows by
		// bucket index and buckets without data still appear with only a timestamp.
		if(calcValueType == CALC_VALUETYPE_SMOOTH) {
			for(int i = 0; i < nRows; i++) {
				ValueCollection values = new ValueCollection();
				values.put(timeColumn, new DatetimePrimitive(lStart + (i * nIntervalSize)));
				result.addRow(values);
			}

			int startRowIndex = rowIndex;
			// Each column rescans from startRowIndex to the end of the table; rows past the end
			// time map beyond the last bucket and are dropped by the bounds check below.
			for(int col = 0; col < interpolatedColumns.length; col++) {
				Double lastValue = null;
				Long lastTime = null;
				int lastPosition = -1;
				long lRange = lEnd - lStart;

				while(rowIndex < nSourceRows) {

					timeValue = (Long) t.getRow(rowIndex).getSerializedValue(timeColumn);
					IPrimitiveType colValue = t.getRow(rowIndex).getPrimitive(interpolatedColumns[col]);
					if(colValue != null){
						double value = (Double) colValue.getSerializedValue();

						// calc timestamp position
						int nPosition = (int)((nRows * (timeValue - lStart))/lRange);
						// On reaching a later bucket, each bucket since the previous sample gets
						// the value interpolated at its end time, written to the next row, whose
						// timestamp is that end time. With 10 at 100 ms and 20 at 600 ms, row 1
						// (250 ms) gets 10+10*150/500 = 13 and row 2 (500 ms) gets 18; row 0 is
						// never written here.
						if(nPosition != lastPosition && lastPosition >= 0) {
							if(lastValue != null) {
								long timeDifference = (timeValue - lastTime);
								if(timeDifference > 0) {
									Double valueDifference = value - lastValue;
									for(int position = lastPosition; position < nPosition; position++) {
										long lStartRange = lStart + (nIntervalSize * position);
										long lEndRange = lStartRange + nIntervalSize;
										Double dEffectiveValue = lastValue + valueDifference * (lEndRange - lastTime)/timeDifference; 
										if(position+1 < nRows && position+1 >= 0) {
											// slow -- may want to populate a list of Doubles and add later
											result.getRow(position + 1).put(interpolatedColumns[col], new NumberPrimitive(dEffectiveValue));
										}
									}
								}
							}
						}
						lastPosition = nPosition;
						lastValue = value;
						lastTime = timeValue;
					} else {
						// Clearing lastValue while keeping lastPosition stops the next present
						// sample from interpolating across the gap; with ignoreMissingValues the
						// gap is bridged from the last present sample.
						if(!ignoreMissingValues) {
							// this value is missing, reset the lastValue so we don't use the last one when we visit a new range
							lastValue = null;
						}
					}
					rowIndex++;
				}
				rowIndex = startRowIndex;

				// backfill any rows between the lastPosition and the end if the last value was valid
				if(lastPosition > 0 && lastPosition != nRows && lastValue != null) {
					for(int position = lastPosition; position < nRows; position++) {
						result.getRow(position).put(interpolatedColumns[col], new NumberPrimitive(lastValue));
					}
				}
			}			
		} else {
			// rowIndex only moves forward, so each source row is consumed by at most one bucket,
			// the one whose range [start, start+width) holds its timestamp.
			while(nRow < nRows) {
				long lStartRange = lStart + (nRow * nIntervalSize);
				long lEndRange = lStartRange + nIntervalSize;

				Double[] interpolatedValues = new Double[interpolatedColumns.length];
				long[] columnDataCount= new long[interpolatedColumns.length];
				Double[] columnData = new Double[interpolatedColumns.length];
				Double[] lastColumnData = new Double[interpolatedColumns.length];
				Long lastTimeValue = null;

				while(rowIndex < nSourceRows && timeValue < lEndRange) {
					lastColumnData = columnData;
					columnData = new Double[interpolatedColumns.length];
					for(int col = 0; col < interpolatedColumns.length; col++) {
						IPrimitiveType colValue = t.getRow(rowIndex).getPrimitive(interpolatedColumns[col]);
						if(colValue != null) {
							columnData[col] = (Double)colValue.getSerializedValue();
							switch(calcValueType) {
							case CALC_VALUETYPE_LAST:
								interpolatedValues[col] = columnData[col];
								break;
							case CALC_VALUETYPE_MIN:
								if(columnData[col] != null) {
									if(interpolatedValues[col] == null)
										interpolatedValues[col] = columnData[col];
									else if(columnData[col] < interpolatedValues[col])
										interpolatedValues[col] = columnData[col];
								};
								break;
							case CALC_VALUETYPE_MAX:
								if(columnData[col] != null) {
									if(interpolatedValues[col] == null)
										interpolatedValues[col] = columnData[col];
									else if(columnData[col] > interpolatedValues[col])
										interpolatedValues[col] = columnData[col];
								}
								break;
							case CALC_VALUETYPE_AVG:
								if(columnData[col] != null) {
									if(interpolatedValues[col] == null)
										interpolatedValues[col] = 0.0;
									interpolatedValues[col] += columnData[col];
									columnDataCount[col]++;
								}
								break;
							// Each value is weighted by the time until the next sample in the same
							// bucket, and columnDataCount holds the weighted milliseconds; a
							// bucket's first sample adds nothing yet since lastTimeValue is null.
							case CALC_VALUETYPE_TAVG:
								if(columnData[col] != null) {
									if(interpolatedValues[col] == null)
										interpolatedValues[col] = 0.0;
									if(lastTimeValue != null) {
										if(lastTimeValue < lStartRange) {
											if(lastColumnData[col] != null) {
												interpolatedValues[col] += (lastColumnData[col] * ((double)timeValue - (double)lStartRange));
												columnDataCount[col] += (timeValue - lStartRange);
											}
										}
										else {
											if(lastColumnData[col] != null) {
												interpolatedValues[col] += (lastColumnData[col] * ((double)timeValue - (double)lastTimeValue));
												columnDataCount[col] += (timeValue - lastTimeValue);
											}
										}
									}
								}
								break;
							default:
								break;
							}
						}

					}
					lastTimeValue = timeValue;
					rowIndex++;
					if(rowIndex < nSourceRows)
						timeValue = (Long) t.getRow(rowIndex).getSerializedValue(timeColumn);
				}
				// Weights the bucket's last row up to the bucket end: samples 10 at 200 ms and 20
				// at 600 ms in a bucket ending at 1000 give (10*400 + 20*400)/800 = 15; time
				// before the first sample is not counted.
				if (calcValueType == CALC_VALUETYPE_TAVG) {
					for(int col = 0; col < interpolatedColumns.length; col++) {
						if(columnData[col] != null && lastTimeValue != null) {
							interpolatedValues[col] += (columnData[col] * ((double)lEndRange - (double)lastTimeValue));
							columnDataCount[col] += (lEndRange - lastTimeValue);
						}					
					}
				}

				// package up the values
				ValueCollection values = new ValueCollection();
				values.put(timeColumn, new DatetimePrimitive(lStartRange));
				for(int col = 0; col < interpolatedColumns.length; col++) {
					switch(calcValueType)
					{
					case CALC_VALUETYPE_LAST:
					case CALC_VALUETYPE_MIN:
					case CALC_VALUETYPE_MAX:
						if(interpolatedValues[col] != null)
							values.put(interpolatedColumns[col], new NumberPrimitive(interpolatedValues[col]));						
						break;
					case CALC_VALUETYPE_AVG:
					case CALC_VALUETYPE_TAVG:
						// A column with no samples or no weighted time is left out rather than set
						// to zero.
						if(columnDataCount[col] > 0)
							values.put(interpolatedColumns[col], new NumberPrimitive(interpolatedValues[col]/((double)columnDataCount[col])));
						break;
					}
				}
				// A row holding only the timestamp had no data, so empty buckets are dropped here,
				// unlike SMOOTH.
				if(values.size() > 1) {
					result.addRow(values);
				}
				nRow++;
			}
		}

		return result;
	}
}
