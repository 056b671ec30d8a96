/*
 * Holds four mutable Double components, x, y, z and w, each 0.0 by default, and converts them to
 * and from a HashMap, a JSON object, a comma-separated string and a binary stream. Each writer has
 * a matching reader that relies on the same keys or the same x, y, z, w order. compare sorts
 * vectors lexicographically by x, then y, z and w.
 */
package com.brilabex.types.primitives.structs;

import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.JSONUtilities;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Object that represents a vector of 4 doubles (x, y, z, w).
 */
public final class Vec4 {

    public static final String X = "x";
    public static final String Y = "y";
    public static final String Z = "z";
    public static final String W = "w";

    private static final Double DEFAULT_VALUE = 0.0;

    private Double x = DEFAULT_VALUE;
    private Double y = DEFAULT_VALUE;
    private Double z = DEFAULT_VALUE;
    private Double w = DEFAULT_VALUE;

    public Vec4() {

    }

    /**
     * Components are stored as given, null included. A null then throws in compare and
     * writeToStream, and toString prints it as "null", which fromString cannot parse.
     */
    public Vec4( Double x, Double y, Double z, Double w ) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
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

    public Double getW( ) {
        return w;
    }

    public void setW( Double value ) {
        w = value;
    }

    /**
     * A non-Vec4 argument throws ClassCastException at the cast, and a null one passes the cast
     * but throws NullPointerException in compare.
     */
    public int compareTo( Object value ) {
        // delegate to compare
        return compare(this, (Vec4)value);
    }

    public int compare( Vec4 v1, Vec4 v2 ) {
        // Orders by x, y, z, w in turn. A null component on either side throws NullPointerException.
        int result = v1.getX().compareTo(v2.getX());
        if (result == 0) {
            result = v1.getY().compareTo(v2.getY());
        }
        if (result == 0) {
            result = v1.getZ().compareTo(v2.getZ());
        }
        if (result == 0) {
            // Only a tie on x, y and z reaches w: (0, 0, 0, -1) against (0, 0, 0, 1) is negative.
            // Double.compareTo also places -0.0 below 0.0.
            result = v1.getW().compareTo(v2.getW());
        }
        return result;
    }

    public static Vec4 fromMap(HashMap<String,Object> props) {
        Vec4 vec = new Vec4();
        // A missing key leaves that component at 0.0.
        if( props.containsKey(X) )
            vec.setX(((Number)props.get(X)).doubleValue());
        if( props.containsKey(Y) )
            vec.setY(((Number)props.get(Y)).doubleValue());
        if( props.containsKey(Z) )
            vec.setZ(((Number)props.get(Z)).doubleValue());
        // A non-Number value throws ClassCastException; Integer or Long values are widened to
        // double.
        if( props.containsKey(W) )
            vec.setW(((Number)props.get(W)).doubleValue());
        return vec;
    }

    public static Vec4 fromJSON(JSONObject props) {
        Vec4 vec = new Vec4();
        // optDouble yields 0.0 when a key is absent or its value cannot be read as a number.
        vec.setX( props.optDouble(X, DEFAULT_VALUE) );
        vec.setY( props.optDouble(Y, DEFAULT_VALUE) );
        vec.setZ( props.optDouble(Z, DEFAULT_VALUE) );
        vec.setW( props.optDouble(W, DEFAULT_VALUE) );
        return vec;
    }

    public HashMap<String, Object> toMap() {
        HashMap<String,Object> props = new HashMap<String, Object>();
        props.put(X, this.getX());
        props.put(Y, this.getY());
        props.put(Z, this.getZ());
        props.put(W, this.getW());
        return props;
    }

    public JSONObject toJSON() {
        JSONObject props = JSONUtilities.createJSON();
        try {
            // put rejects NaN and infinite doubles with a JSONException, which is caught, so the
            // returned object lacks that key and every key after it.
            props.put(X, this.getX());
            props.put(Y, this.getY());
            props.put(Z, this.getZ());
            props.put(W, this.getW());
        } catch( JSONException eParse ) {

        }
        return props;
    }

    /**
     * Double.toString output such as "1.0,2.5,0.0,-3.0" reads back through fromString to the same
     * four values.
     */
    public String toString() {
        StringBuilder sbVec = new StringBuilder();
        sbVec.append(this.x);
        sbVec.append(",");
        sbVec.append(this.y);
        sbVec.append(",");
        sbVec.append(this.z);
        sbVec.append(",");
        sbVec.append(this.w);
        return sbVec.toString();
    }

    public static Vec4 fromString(String value) {
        Vec4 vec = new Vec4();
        if( value != null ) {
            // Components are comma-separated in x, y, z, w order. Missing trailing components stay 0.0,
            // and non-numbers throw NumberFormatException.
            String[] sValues = value.split(",");
            if( sValues.length > 0 )
                vec.x = Double.parseDouble(sValues[0].trim());
            if( sValues.length > 1 )
                vec.y = Double.parseDouble(sValues[1].trim());
            if( sValues.length > 2 )
                vec.z = Double.parseDouble(sValues[2].trim());
            // "1,2,3" leaves w at 0.0 and a fifth part is ignored; an empty string or an empty
            // leading part throws NumberFormatException.
            if( sValues.length > 3 )
                vec.w = Double.parseDouble(sValues[3].trim());
        }
        return vec;
    }

    public static Vec4 readFromStream( EnhancedDataInputStream dis ) throws Exception {
        // Arguments are evaluated left to right, so the reads follow the order of writeToStream.
        return new Vec4(dis.readDouble(), dis.readDouble(), dis.readDouble(), dis.readDouble());
    }

    /**
     * The four doubles go out with no keys or count, so readFromStream must read them in exactly
     * this order.
     */
    public void writeToStream( EnhancedDataOutputStream dos ) throws Exception {
        dos.writeDouble(this.getX());
        dos.writeDouble(this.getY());
        dos.writeDouble(this.getZ());
        dos.writeDouble(this.getW());
    }

}
