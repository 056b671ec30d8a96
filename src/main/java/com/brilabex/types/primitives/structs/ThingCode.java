/*
 * Holds a mutable pair of integer ids, domain and instance, both 0 by default, and converts it to
 * and from a HashMap, a JSON object, a "domain:instance" string and a binary stream. Each writer
 * has a reader that uses the same keys or order, so output from toMap, toJSON, toString and
 * writeToStream reads back through fromMap, fromJSON, fromString and readFromStream. compare
 * orders codes by domain id first.
 */
package com.brilabex.types.primitives.structs;

import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.JSONUtilities;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Object that identifies a thing by a domain id and an instance id within that domain.
 */
public final class ThingCode {

    /**
     * The map and JSON forms share these key names, so the readers find exactly what the writers
     * put.
     */
    public static final String DOMAIN_ID = "domainId";
    public static final String INSTANCE_ID = "instanceId";

    private static final Integer DEFAULT_ID = 0;

    private Integer domainId = DEFAULT_ID;
    private Integer instanceId = DEFAULT_ID;

    public ThingCode() {

    }

    public ThingCode( Integer domainId, Integer instanceId ) {
        this.domainId = domainId;
        this.instanceId = instanceId;
    }

    public Integer getDomainId( ) {
        return domainId;
    }

    public void setDomainId( Integer value ) {
        domainId = value;
    }

    public Integer getInstanceId( ) {
        return instanceId;
    }

    public void setInstanceId( Integer value ) {
        instanceId = value;
    }

    /**
     * A value that is not a ThingCode throws ClassCastException at the cast; null passes the cast
     * and then throws NullPointerException inside compare.
     */
    public int compareTo( Object value ) {
        // delegate to compare
        return compare(this, (ThingCode)value);
    }

    public int compare( ThingCode v1, ThingCode v2 ) {
        // Orders by domain, then instance. A null id on either side throws NullPointerException.
        int result = v1.getDomainId().compareTo(v2.getDomainId());
        if (result == 0) {
            result = v1.getInstanceId().compareTo(v2.getInstanceId());
        }
        return result;
    }

    public static ThingCode fromMap(HashMap<String,Object> props) {
        ThingCode code = new ThingCode();
        // A missing key leaves that id at 0.
        if( props.containsKey(DOMAIN_ID) )
            code.setDomainId(((Number)props.get(DOMAIN_ID)).intValue());
        // A present key whose value is not a Number throws ClassCastException, and intValue
        // narrows wider values: a Long 4294967297 becomes 1 and a Double 3.9 becomes 3.
        if( props.containsKey(INSTANCE_ID) )
            code.setInstanceId(((Number)props.get(INSTANCE_ID)).intValue());
        return code;
    }

    public static ThingCode fromJSON(JSONObject props) {
        ThingCode code = new ThingCode();
        // optInt falls back to 0 when the key is missing or its value cannot be read as an int.
        code.setDomainId( props.optInt(DOMAIN_ID, DEFAULT_ID) );
        code.setInstanceId( props.optInt(INSTANCE_ID, DEFAULT_ID) );
        return code;
    }

    public HashMap<String, Object> toMap() {
        HashMap<String,Object> props = new HashMap<String, Object>();
        props.put(DOMAIN_ID, this.getDomainId());
        props.put(INSTANCE_ID, this.getInstanceId());
        return props;
    }

    public JSONObject toJSON() {
        JSONObject props = JSONUtilities.createJSON();
        try {
            props.put(DOMAIN_ID, this.getDomainId());
            props.put(INSTANCE_ID, this.getInstanceId());
        } catch( JSONException eParse ) {

        }
        return props;
    }

    /**
     * Text form is "domainId:instanceId", e.g. "12:345".
     */
    public String toString() {
        StringBuilder sbCode = new StringBuilder();
        sbCode.append(this.domainId);
        sbCode.append(":");
        sbCode.append(this.instanceId);
        return sbCode.toString();
    }

    public static ThingCode fromString(String value) {
        ThingCode code = new ThingCode();
        // A null string gives the default code 0:0.
        if( value != null ) {
            // A missing instance id stays 0, and non-numbers throw NumberFormatException.
            String[] sValues = value.split(":");
            // Parts past the second are ignored, so "12:345:6" gives 12 and 345; an empty string
            // splits into one empty part, which throws.
            code.domainId = Integer.parseInt(sValues[0].trim());
            if( sValues.length > 1 )
                code.instanceId = Integer.parseInt(sValues[1].trim());
        }
        return code;
    }

    public static ThingCode readFromStream( EnhancedDataInputStream dis ) throws Exception {
        // Arguments are evaluated left to right, so the reads follow the order of writeToStream.
        return new ThingCode(dis.readInt(), dis.readInt());
    }

    /**
     * Only the two ints go out, with no keys or count, so readFromStream must read them in this
     * same order; a null id throws NullPointerException on unboxing.
     */
    public void writeToStream( EnhancedDataOutputStream dos ) throws Exception {
        dos.writeInt(this.getDomainId());
        dos.writeInt(this.getInstanceId());
    }

}
