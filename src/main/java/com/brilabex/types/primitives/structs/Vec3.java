/*
 * Holds three mutable Double components, x, y and z, each 0.0 by default, and converts them to and
 * from a HashMap, a JSON object, a comma-separated string and a binary stream. Every writer is
 * paired with a reader that uses the same keys or the same component order, and compare gives a
 * lexicographic order over x, y, z.
 */
package com.brilabex.types.primitives.structs;

import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.JSONUtilities;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Object that represents a vector of 3 doubles (x, y, z).
 */
public final class Vec3 {

    public static final String X = "x";
    public static final String Y = "y";
    public static final String Z = "z";

    private static final Double DEFAULT_VALUE = 0.0;

    private Double x = DEFAULT_VALUE;
    private Double y = DEFAULT_VALUE;
    private Double z = DEFAULT_VALUE;

    public Vec3() {

    }

    /**
     * Nulls are accepted here. A null component is dropped from toJSON output because
     * JSONObject.put with null removes the key, and it then reads back as 0.0 through fromJSON.
     */
    public Vec3( Double x, Double y, Double z ) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Double getX( ) {
        return x;
    }

    public void setX( Double value ) {
        x = value;
    }

    public Double getY( ) {
        return y;
    }

    public void setY( Double value ) {
        y = value;
    }

    public Double getZ( ) {
        return z;
    }

    public void setZ( Double value ) {
        z = value;
    }

    public int compareTo( Object value ) {
        // delegate to compare
        return compare(this, (Vec3)value);
    }

    public int compare( Vec3 v1, Vec3 v2 ) {
        // Orders by x, y, z in turn. A null component on either side throws NullPointerException.
        int result = v1.getX().compareTo(v2.getX());
        if (result == 0) {
            result = v1.getY().compareTo(v2.getY());
        }
        if (result == 0) {
            // This is reached only when x and y tie: (1, 2, 3) against (1, 2, 4) gets a negative
            // result from z alone.
            result = v1.getZ().compareTo(v2.getZ());
        }
        return result;
    }

    public static Vec3 fromMap(HashMap<String,Object> props) {
        Vec3 vec = new Vec3();
        // A missing key leaves that component at 0.0.
        if( props.containsKey(X) )
            vec.setX(((Number)props.get(X)).doubleValue());
        if( props.containsKey(Y) )
            vec.setY(((Number)props.get(Y)).doubleValue());
        // A non-Number value throws ClassCastException. A key mapped to null, as toMap writes for
        // a null component, throws NullPointerException at doubleValue.
        if( props.containsKey(Z) )
            vec.setZ(((Number)props.get(Z)).doubleValue());
        return vec;
    }

    public static Vec3 fromJSON(JSONObject props) {
        Vec3 vec = new Vec3();
        // optDouble returns 0.0 for a missing key or for a value that cannot be read as a number.
        vec.setX( props.optDouble(X, DEFAULT_VALUE) );
        vec.setY( props.optDouble(Y, DEFAULT_VALUE) );
        vec.setZ( props.optDouble(Z, DEFAULT_VALUE) );
        return vec;
    }

    public HashMap<String, Object> toMap() {
        HashMap<String,Object> props = new HashMap<String, Object>();
        props.put(X, this.getX());
        props.put(Y, this.getY());
        props.put(Z, this.getZ());
        return props;
    }

    public JSONObject toJSON() {
        JSONObject props = JSONUtilities.createJSON();
        try {
            // NaN or infinite components make put throw a JSONException, which is caught, so that
            // key and the ones after it are missing from the result.
            props.put(X, this.getX());
            props.put(Y, this.getY());
            props.put(Z, this.getZ());
        } catch( JSONException eParse ) {

        }
        return props;
    }

    public String toString() {
        StringBuilder sbVec = new StringBuilder();
        sbVec.append(this.x);
        sbVec.append(",");
        sbVec.append(this.y);
        sbVec.append(",");
        sbVec.append(this.z);
        return sbVec.toString();
    }

    public static Vec3 fromString(String value) {
        Vec3 vec = new Vec3();
        if( value != null ) {
            // Components are comma-separated in x, y, z order. Missing trailing components stay 0.0,
            // and non-numbers throw NumberFormatException.
            String[] sValues = value.split(",");
            // With "1,2" z stays 0.0, and "1,2," gives the same because split drops trailing
            // empties. An empty string or a leading comma yields an empty part that throws.
            if( sValues.length > 0 )
                vec.x = Double.parseDouble(sValues[0].trim());
            if( sValues.length > 1 )
                vec.y = Double.parseDouble(sValues[1].trim());
            if( sValues.length > 2 )
                vec.z = Double.parseDouble(sValues[2].trim());
        }
        return vec;
    }

    public static Vec3 readFromStream( EnhancedDataInputStream dis ) throws Exception {
        // Arguments are evaluated left to right, so the reads follow the order of writeToStream.
        return new Vec3(dis.readDouble(), dis.readDouble(), dis.readDouble());
    }

    public void writeToStream( EnhancedDataOutputStream dos ) throws Exception {
        dos.writeDouble(this.getX());
        dos.writeDouble(this.getY());
        dos.writeDouble(this.getZ());
    }

}
