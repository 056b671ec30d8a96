/*
 * Holds one tunnel endpoint's settings (name, host, port, description, protocol, connection count
 * and app URI) and turns them into an InfoTable row. The public constructor replaces blank strings
 * and non-positive numbers with defaults. toValueCollection writes each field under its column
 * constant. toInfoTable wraps that single row in a "TunnelEndpoint" table, the same shape
 * TunnelDestinationMap uses for its multi-row table.
 */
package com.brilabex.communications.server.tunnel;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

public final class TunnelEntry {

    /**
     * These are the column keys written by toValueCollection; they are public so other code can
     * refer to the same columns.
     */
    public static final String NAME = "name";
    public static final String HOST = "host";
    public static final String PORT = "port";
    public static final String DESC = "description";
    public static final String PROTO = "proto";
    public static final String NUMCONNECTS = "numConnects";    
    public static final String APP_URI = "appUri";
    
    private static final String DEFAULT_NAME = "vnc";
    private static final String DEFAULT_HOST = "localhost";
    private static final int DEFAULT_PORT = 0;
    private static final String DEFAULT_DESC = "";
    private static final String DEFAULT_PROTO = "";
    private static final int DEFAULT_NUMCONNECTS = 1;
    private static final String DEFAULT_APP_URI = "";
    
    private String name;
    private String host;
    private int port;
    private String desc;
    private String proto;
    private int numConnects;    
    private String appUri;

    private TunnelEntry(String name, String host, int port) {
        // The blanks passed here fall through to the same empty defaults in the main constructor,
        // and 1 matches DEFAULT_NUMCONNECTS.
        this(name, host, port, "", "",1, "");
    }

    public TunnelEntry(String name, String host, int port, String desc, String proto, int numConnects, String appUri) {
        // A null or empty name becomes "vnc", so an unnamed entry still gets a usable key.
        this.name = StringUtilities.isNullOrEmpty(name) ? DEFAULT_NAME: name;
        this.host= StringUtilities.isNullOrEmpty(host) ? DEFAULT_HOST: host;
        // Any port below 1 is stored as 0. For example, -5 becomes 0 and 5900 stays 5900.
        this.port = port < 1 ? DEFAULT_PORT: port;        
        this.desc = StringUtilities.isNullOrEmpty(desc) ? DEFAULT_DESC: desc;
        this.proto = StringUtilities.isNullOrEmpty(proto) ? DEFAULT_PROTO: proto;
        // A connection count of 0 or less becomes 1. For example, 0 gives 1 and 3 stays 3.
        this.numConnects = numConnects < 1 ? DEFAULT_NUMCONNECTS: numConnects;   
        this.appUri = StringUtilities.isNullOrEmpty(appUri) ? DEFAULT_APP_URI: appUri;
    }
    
    private String getName() {
        return(name);
    }
    
    private String getHost() {
        return(host);
    }
    
    private int getPort() {
        return(port);
    }

    private String getDesc() {
        return(desc);
    }

    private String getProto() {
        return(proto);
    }
    
    private int getNumConnects() {
        return(numConnects);
    }

    private String getAppUri() {
        return(appUri);
    }

    
    /**
     * Unlike the constructor, the setters assign the value directly without applying any defaults.
     */
    private void setHost(String host) {
        this.host = host;
    }
    
    private void setPort(int port) {
        this.port = port;
    }
    
    private void setName(String name) {
        this.name = name;
    }
    
    private void setDesc(String desc) {
        this.desc = desc;
    }
    
    private void setProto(String proto) {
        this.proto = proto;
    }

    private void setNumConnects(int numConnects) {
        this.numConnects = numConnects;
    }
    
    private void setAppUri(String appUri) {
        this.appUri = appUri;
    }
    
    /**
     * This method is package-private so TunnelDestinationMap can add one row per entry. Port and
     * numConnects are stored as NumberPrimitive, and the other fields as StringPrimitive.
     */
    ValueCollection toValueCollection() throws Exception {
        ValueCollection values = new ValueCollection();
        values.put(NAME, new StringPrimitive(name));
        values.put(HOST, new StringPrimitive(host));
        values.put(PORT, new NumberPrimitive(port));
        values.put(DESC, new StringPrimitive(desc));
        values.put(PROTO, new StringPrimitive(proto));
        values.put(NUMCONNECTS, new NumberPrimitive(numConnects));
        values.put(APP_URI, new StringPrimitive(appUri));
        
        return(values);                
    }
    
    public InfoTable toInfoTable() throws Exception {
        // The resulting table always holds exactly one row, describing this entry.
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("TunnelEndpoint");
        it.addRow(toValueCollection());
        return(it);
    }
    
}
