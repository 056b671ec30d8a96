/*
 * Holds a latitude, longitude and elevation as Double values that default to 0.0, and converts
 * them to and from maps, JSON, comma-separated text and a binary stream. The formats do not share
 * one field order. The stream and the constructors use longitude, latitude, elevation. The text
 * form uses latitude, longitude, elevation. Each reader must be paired with its own writer.
 */
package com.brilabex.types.primitives.structs;

import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.JSONUtilities;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Object that represents a Latitude/Longitude/Elevation Location.
 */
public final class Location {

    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String ELEVATION = "elevation";
    
    /**
     * Used both as field defaults and by fromJSON and isDefaultValue, so changing one moves all
     * three.
     */
    private static final Double DEFAULT_LATITUDE = 0.0;
    private static final Double DEFAULT_LONGITUDE = 0.0;
    private static final Double DEFAULT_ELEVATION = 0.0;

    private Double latitude = DEFAULT_LATITUDE;
    private Double longitude = DEFAULT_LONGITUDE;
    private Double elevation = DEFAULT_ELEVATION;

    public Location() {

    }
    
    /**
     * Elevation is set to 0.0 through the five-argument constructor.
     */
    public Location( Double longitude, Double latitude ) {
    	this(longitude, latitude, 0.0, 0.0, 0.0);
    }
    
    public Location( Double longitude, Double latitude, Double elevation ) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.elevation = elevation;        
    }
    
    public Location( Double longitude, Double latitude, Double elevation, Double heading, Double speed ) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.elevation = elevation;
        
        // TODO: Handle Heading and Speed
    }

    /**
     * @return the longitude
     */
    public Double getLongitude( ) {
        return longitude;
    }

    /**
     * @param value the longitude to set
     */
    public void setLongitude( Double value ) {
        longitude = value;
    }

    /**
     * @return the latitude
     */
    public Double getLatitude( ) {
        return latitude;
    }

    /**
     * @param value the latitude to set
     */
    public void setLatitude( Double value ) {
        latitude = value;
    }

    /**
     * @return the elevation
     */
    public Double getElevation( ) {
        return elevation;
    }

    /**
     * @param value the elevation to set
     */
    public void setElevation( Double value ) {
        elevation = value;
    }

    /**
     * Compare locations
     */
    public int compareTo( Object value ) {
        // delegate to compare
        return compare(this, (Location)value);
    }

    /**
     * Compare locations
     */
    public int compare( Location v1, Location v2 ) {
        // Orders by longitude first, then latitude, then elevation, each compared only on a tie in
        // the previous one.
        int result = v1.getLongitude().compareTo(v2.getLongitude());
        if (result == 0) {
            result = v1.getLatitude().compareTo(v2.getLatitude());
        }
        if (result == 0) {
            result = v1.getElevation().compareTo(v2.getElevation());
        }
        return result; 
    }

    public static Location fromMap(HashMap<String,Object> props) {
        Location location = new Location();
        // Latitude and longitude are required here: a missing key gives null, and calling
        // doubleValue on it throws NullPointerException.
        location.setLatitude( ((Number)props.get(LATITUDE)).doubleValue() );
        location.setLongitude( ((Number)props.get(LONGITUDE)).doubleValue() );
        // Elevation is optional and keeps 0.0 when absent.
        if( props.containsKey(ELEVATION) ) 
            location.setElevation(((Number)props.get(ELEVATION)).doubleValue());
        return location;
    }

    public static Location fromJSON(JSONObject props) {
        Location location = new Location();
        // Unlike fromMap, every missing key falls back to 0.0, so an empty JSONObject yields the
        // default location.
        location.setLatitude( props.optDouble(LATITUDE,DEFAULT_LATITUDE) );
        location.setLongitude( props.optDouble(LONGITUDE,DEFAULT_LONGITUDE) );
        location.setElevation( props.optDouble(ELEVATION, DEFAULT_ELEVATION));
        return location;
    }

    public HashMap<String, Object> toMap() {
        HashMap<String,Object> props = new HashMap<String, Object>();
        props.put(LATITUDE, this.getLatitude());
        props.put(LONGITUDE, this.getLongitude()); 
        props.put(ELEVATION, this.getElevation());
        return props;
    }
    
    public JSONObject toJSON() {
        JSONObject props = JSONUtilities.createJSON();
        // If a put throws JSONException, the object is returned holding only the keys added before
        // it.
        try {
            props.put(LATITUDE, this.getLatitude());
            props.put(LONGITUDE, this.getLongitude());
            props.put(ELEVATION, this.getElevation());
        } catch( JSONException eParse ) {
            
        }
        return props;
    }
    
    public String toString() {
    	StringBuilder sbLocation = new StringBuilder();
    	// Latitude comes first, the order fromString expects, e.g. latitude 45.5, longitude
    	// -122.6, elevation 0.0 gives "45.5,-122.6,0.0".
    	sbLocation.append(this.latitude);
    	sbLocation.append(",");
    	sbLocation.append(this.longitude);
    	sbLocation.append(",");
    	sbLocation.append(this.elevation);
    	return sbLocation.toString();
    }
    
    public String toShortString() {
    	StringBuilder sbLocation = new StringBuilder();
    	sbLocation.append(this.latitude);
    	sbLocation.append(",");
    	sbLocation.append(this.longitude);
    	return sbLocation.toString();
    }
    
    public boolean isDefaultValue() {
    	// Double.equals tells -0.0 apart from 0.0, so a coordinate stored as -0.0 makes this
    	// false.
    	return DEFAULT_LATITUDE.equals(latitude) && DEFAULT_LONGITUDE.equals(this.longitude) && DEFAULT_ELEVATION.equals(this.elevation);
    }
    
    public static Location fromString(String value) {
        Location location = new Location();
        if( value != null ) {
	        // Fewer than two parts throws ArrayIndexOutOfBoundsException, and a part that is not a
	        // number throws NumberFormatException. A null value returns the default location.
	        String[] sValues = value.split(",");
	        
	    	location.latitude = Double.parseDouble(sValues[0]);
	    	location.longitude = Double.parseDouble(sValues[1]);
	    	
	    	// "45.5,-122.6" sets latitude 45.5 and longitude -122.6 and leaves elevation at 0.0.
	    	if( sValues.length > 2 )
	    		location.elevation = Double.parseDouble(sValues[2]);
        }
        
        return location;
    }
    
    public static Location readFromStream( EnhancedDataInputStream dis ) throws Exception {
    	// Java evaluates arguments left to right, so the doubles are read in writeToStream's
    	// order: longitude, latitude, elevation.
    	return new Location(dis.readDouble(), dis.readDouble(), dis.readDouble());
    }
    
    public void writeToStream( EnhancedDataOutputStream dos ) throws Exception {
    	dos.writeDouble(this.getLongitude());
    	dos.writeDouble(this.getLatitude());
    	dos.writeDouble(this.getElevation());
    }
    
}
