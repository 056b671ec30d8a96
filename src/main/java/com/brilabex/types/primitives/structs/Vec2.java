/*
 * Holds a mutable pair of Double components, x and y, both 0.0 by default, and moves it between a
 * HashMap, a JSON object, a comma-separated string and a binary stream. Each writer is matched by
 * a reader that uses the same keys or order, and compare orders vectors by x, then y.
 */
package com.brilabex.types.primitives.structs;

import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.JSONUtilities;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Object that represents a vector of 2 doubles (x, y).
 */
public final class Vec2 {

    public static final String X = "x";
    public static final String Y = "y";

    private static final Double DEFAULT_VALUE = 0.0;

    private Double x = DEFAULT_VALUE;
    private Double y = DEFAULT_VALUE;

    public Vec2() {

    }

    public Vec2( Double x, Double y ) {
        this.x = x;
        this.y = y;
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

    public int compareTo( Object value ) {
        // delegate to compare
        return compare(this, (Vec2)value);
    }

    public int compare( Vec2 v1, Vec2 v2 ) {
        // Orders by x, y in turn. A null component on either side throws NullPointerException.
        int result = v1.getX().compareTo(v2.getX());
        // Double.compareTo ranks -0.0 below 0.0 and NaN above every other value, so (1, NaN) sorts
        // after (1, 5).
        if (result == 0) {
            result = v1.getY().compareTo(v2.getY());
        }
        return result;
    }

    public static Vec2 fromMap(HashMap<String,Object> props) {
        Vec2 vec = new Vec2();
        // A missing key leaves that component at 0.0.
        if( props.containsKey(X) )
            vec.setX(((Number)props.get(X)).doubleValue());
        // A value that is not a Number throws ClassCastException; an Integer 3 is widened to 3.0.
        if( props.containsKey(Y) )
            vec.setY(((Number)props.get(Y)).doubleValue());
        return vec;
    }

    public static Vec2 fromJSON(JSONObject props) {
        Vec2 vec = new Vec2();
        // optDouble gives 0.0 when the key is missing or its value cannot be read as a number.
        vec.setX( props.optDouble(X, DEFAULT_VALUE) );
        vec.setY( props.optDouble(Y, DEFAULT_VALUE) );
        return vec;
    }

    public HashMap<String, Object> toMap() {
        HashMap<String,Object> props = new HashMap<String, Object>();
        props.put(X, this.getX());
        props.put(Y, this.getY());
        return props;
    }

    public JSONObject toJSON() {
        JSONObject props = JSONUtilities.createJSON();
        try {
            // JSONObject.put throws JSONException for NaN or infinite doubles and the exception is
            // caught, so a NaN x leaves both keys out and a NaN y leaves only y out.
            props.put(X, this.getX());
            props.put(Y, this.getY());
        } catch( JSONException eParse ) {

        }
        return props;
    }

    /**
     * Double.toString gives "1.5,2.0" for (1.5, 2), and fromString parses that back to the same
     * values.
     */
    public String toString() {
        StringBuilder sbVec = new StringBuilder();
        sbVec.append(this.x);
        sbVec.append(",");
        sbVec.append(this.y);
        return sbVec.toString();
    }

    public static Vec2 fromString(String value) {
        Vec2 vec = new Vec2();
        if( value != null ) {
            // Components are comma-separated in x, y order. Missing trailing components stay 0.0,
            // and non-numbers throw NumberFormatException.
            String[] sValues = value.split(",");
            // split drops trailing empty parts, so "1.5," leaves y at 0.0. ",2" or an empty string
            // yields an empty first part that throws, and a third part is ignored.
            if( sValues.length > 0 )
                vec.x = Double.parseDouble(sValues[0].trim());
            if( sValues.length > 1 )
                vec.y = Double.parseDouble(sValues[1].trim());
        }
        return vec;
    }

    public static Vec2 readFromStream( EnhancedDataInputStream dis ) throws Exception {
        // Arguments are evaluated left to right, so the reads follow the order of writeToStream.
        return new Vec2(dis.readDouble(), dis.readDouble());
    }

    public void writeToStream( EnhancedDataOutputStream dos ) throws Exception {
        dos.writeDouble(this.getX());
        dos.writeDouble(this.getY());
    }

}
