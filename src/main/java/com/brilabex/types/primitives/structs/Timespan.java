package com.brilabex.types.primitives.structs;

import com.brilabex.common.utils.DateUtilities;
import com.brilabex.types.primitives.DatetimePrimitive;

import java.util.HashMap;

import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * Defines a Start / Optional End / Optional Period.
 */
public final class Timespan {

    /**
     * A null start or end means the span is open on that side.
     */
    public static final String START = "start";
    public static final String END = "end";
    public static final String PERIOD = "period";

    public static final String DEFAULT_PERIOD = "00:00:00:00:01:00";
    
    private DateTime _start = null;
    private DateTime _end = null;
    /**
     * Only the no-argument constructor starts with DEFAULT_PERIOD.
     */
    private String _period = DEFAULT_PERIOD;

    public Timespan() {

    }
    
    public Timespan( DateTime start, DateTime end ) {
        _start = start;
        _end = end;
        // An empty period, not DEFAULT_PERIOD.
        _period = "";
    }
    
    public Timespan( DateTime start, DateTime end, String period ) {
        _start = start;
        _end = end;
        _period = period;
    }

    /**
     * @return the value
     */
    public DateTime getStart( ) {
        return _start;
    }

    /**
     * @param value the value to set
     */
    public void setStart( DateTime value ) {
        _start = value;
    }

    /**
     * @return the value
     */
    public DateTime getEnd( ) {
        return _end;
    }

    /**
     * @param value the value to set
     */
    public void setEnd( DateTime value ) {
        _end = value;
    }

    /**
     * @return the value
     */
    public String getPeriod( ) {
        return _period;
    }

    /**
     * @param value the value to set
     */
    public void setPeriod( String value ) {
        _period = value;
    }

    // Return the start time of provided period time limits
    public DateTime getEffectiveStart() {
        return this.getStart();
    }

    // Return the end time of provided period time limits
    public DateTime getEffectiveEnd() {
        return this.getEnd();
    }

    // Return the start time of provided period time limits or null if the unbounded start
    public Long getEffectiveStartTimeWithNull() {
        if (this.getStart() != null) {
            return this.getStart().getMillis();
        } else {
            return null;
        }
    }

    // Return the end time of provided period time limits or null if the unbounded end
    public Long getEffectiveEndTimeWithNull() {
        if (this.getEnd() != null) {
            return this.getEnd().getMillis();
        } else {
            return null;
        }
    }

    // Return the start time of provided period time limits or MIN if the unbounded start
    public long getEffectiveStartTime() {
        if (this.getStart() != null) {
            return this.getStart().getMillis();
        } else {
            // Long.MIN_VALUE and Long.MAX_VALUE stand for an open side, so containsInstant and
            // intersects need no null checks.
            return Long.MIN_VALUE;
        }
    }

    // Return the end time of provided period time limits or MAX if the unbounded end
    public long getEffectiveEndTime() {
        if (this.getEnd() != null) {
            return this.getEnd().getMillis();
        } else {
            return Long.MAX_VALUE;
        }
    }

    // Returns true if there are no bounds to this timespan
    public boolean isUnbounded() {
        return this.getStart() == null && this.getEnd() == null;
    }

    /**
     * Compare timespans
     */
    public int compareTo( Object value ) {
        // delegate to compare
        return compare(this, (Timespan) value);
    }
    
    /**
     * Check if this timespan contains the provided instant
     *
     * @param time DateTime to check for containment
     * @return boolean result
     */
    public boolean containsInstant(DateTime time) {
        long millis = time.getMillis();

        return containsInstant(millis);
    }

    /**
     * Check if this timespan contains the provided instant
     *
     * @param time to check for containment as a Long UNIX time in milliseconds
     * @return boolean result
     */
    public boolean containsInstant(long time) {
        // Both bounds are inclusive. Example: [1000, 2000] contains 1000 and 2000. With a null end
        // it contains every time from 1000 on.
        if (time >= this.getEffectiveStartTime() && time <= this.getEffectiveEndTime()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Check if this timespan intersects with the provided timespan
     *
     * @param interval
     */
    public boolean intersects(Timespan interval) {
        // intersects if we contain the intervals start or the end
        if (this.containsInstant(interval.getEffectiveStartTime())) return true;
        if (this.containsInstant(interval.getEffectiveEndTime())) return true;
        // The reverse checks catch a span lying wholly inside interval, e.g. this [5,6] inside
        // interval [0,10], where neither end of interval falls in this. Because bounds are
        // inclusive, [0,10] and [10,20] intersect.
        if (interval.containsInstant(this.getEffectiveStartTime())) return true;
        if (interval.containsInstant(this.getEffectiveEndTime())) return true;

        // If nothing overlaps then return false
        return false;
    }

    public static Timespan fromMap(HashMap<String,Object> props) {
        Timespan timespan = new Timespan();
        Object oStart = props.get(START);
        Object oEnd = props.get(END);
        if( oStart != null ) {
            try { 
                // A value that fails to convert is dropped, leaving that side open.
                timespan.setStart(DatetimePrimitive.convertFromObject(oStart).getValue());
            } catch( Exception eParse ) {
                // Ignore for now
            }
        }
        if( oEnd != null ) {
            try {
                timespan.setEnd(DatetimePrimitive.convertFromObject(oEnd).getValue());
            } catch( Exception eParse ) {
                // Ignore for now
            }
        }
        // The period is taken as given: an absent key gives null, not DEFAULT_PERIOD as in
        // fromJSON. A non-String value throws ClassCastException.
        timespan.setPeriod((String)props.get(PERIOD));
        return timespan;
    }

    public static Timespan fromJSON(JSONObject props) {
        Timespan timespan = new Timespan();
        Object oStart = props.opt(START);
        Object oEnd = props.opt(END);
        if( oStart != null ) {
            try { 
                timespan.setStart(DatetimePrimitive.convertFromObject(oStart).getValue());
            } catch( Exception eParse ) {
                // Ignore for now
            }
        }
        if( oEnd != null ) {
            try {
                timespan.setEnd(DatetimePrimitive.convertFromObject(oEnd).getValue());
            } catch( Exception eParse ) {
                // Ignore for now
            }
        }
        timespan.setPeriod(props.optString(PERIOD,DEFAULT_PERIOD));
        return timespan;
    }
    
    public HashMap<String, Object> toMap() {
        HashMap<String,Object> props = new HashMap<String, Object>();
        if( this.getStart() != null )
            props.put(START, this.getStart().getMillis());
        if( this.getEnd() != null ) 
            props.put(END, this.getEnd().getMillis());
        props.put(PERIOD, this.getPeriod());
        return props;
    }
             
    /**
     * Compare timespans
     */
    public int compare( Timespan v1, Timespan v2 ) {
        // Returns 0 only when period, start and end are all non-null and equal on both sides.
        // Every other case, including a null field on either side, returns -1, so the result gives
        // no ordering.
        if( v1 .getPeriod() != null ) {
            if( v2 .getPeriod() != null ) {
                int result = v1.getPeriod().compareTo(v2.getPeriod());
                if( result != 0 )
                    return -1;
                
                if( v1 .getStart() != null ) {
                    if( v2 .getStart() != null ) {
                        int result1 = v1.getStart().compareTo(v2.getStart());
                        if( result1 != 0 )
                            return -1;
                        
                        if( v1 .getEnd() != null ) {
                            if( v2 .getEnd() != null ) {
                                int result2 = v1.getEnd().compareTo(v2.getEnd());
                                if( result2 != 0 )
                                    return -1;
                                
                                return 0;
                            } else {
                                return -1;
                            }
                        } else {
                            return -1;
                        }
                    } else {
                        return -1;
                    }
                } else {
                    return -1;
                }
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    public String toString() {
    	StringBuilder sbLocation = new StringBuilder();
    	// Null fields become empty text and both commas are always written. The default span
    	// prints ",,00:00:00:00:01:00".
    	if( this._start != null )
    		sbLocation.append(DateUtilities.formatDateTime(this._start));
    	sbLocation.append(",");
    	if( this._end != null )
    		sbLocation.append(DateUtilities.formatDateTime(this._end));
    	sbLocation.append(",");
    	if( this._period != null )
    		sbLocation.append(this._period);
    	return sbLocation.toString();
    }
    
    public static Timespan fromString(String value) {
        Timespan timespan = new Timespan();
        
        // A null value throws. String.split drops trailing empty fields, so "start,end," yields
        // two parts. Any count other than three leaves the default Timespan.
        String[] sValues = value.split(",");
        if( sValues.length == 3) {
	        if( sValues[0].trim().length() > 0 ) {
	        	// An unparsable date leaves that side open instead of failing.
	        	try { timespan._start = DateUtilities.parseDateTime(sValues[0]);  } catch( Exception eStart ) {  timespan._start = null; }        		
	        }
	        if( sValues[1].trim().length() > 0 ) {
	        	try { timespan._end = DateUtilities.parseDateTime(sValues[1]);  } catch( Exception eEnd ) {  timespan._end = null; }        		
	        }
	        // A blank period keeps DEFAULT_PERIOD.
	        if( sValues[2].trim().length() > 0 ) {
	        	try { timespan._period = sValues[2];  } catch( Exception ePeriod ) { timespan._period = null; }        		
	        }
        }
        return timespan;
    }
           
}
