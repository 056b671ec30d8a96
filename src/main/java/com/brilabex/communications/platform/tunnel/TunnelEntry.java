/*
 * Describes one tunnel destination and turns it into a row, or a one-row InfoTable under the
 * TunnelEndpoint data shape, using the public string constants as column names. The public
 * constructor replaces null or empty strings and numbers below 1 with defaults, so the fields it
 * sets are never null. Every getter and setter is private.
 */
package com.brilabex.communications.platform.tunnel;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

public final class TunnelEntry {
	public static final String NAME = "name";
	public static final String HOST = "host";
	public static final String PORT = "port";
	public static final String DESC = "description";
	public static final String PROTO = "proto";
	public static final String NUMCONNECTS = "numConnects";
	public static final String APP_URI = "appUri";
	
	/**
	 * These fallbacks are applied by the constructor for null, empty or below-1 input.
	 */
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
		// Passes empty strings and 1, which the main constructor maps to the same defaults a null
		// or zero would get.
		this(name, host, port, "", "", 1, "");
	}
	
	public TunnelEntry(String name, String host, int port, String desc, String proto, int numConnects, String appUri) {
		this.name = StringUtilities.isNullOrEmpty(name) ? DEFAULT_NAME : name;
		this.host = StringUtilities.isNullOrEmpty(host) ? DEFAULT_HOST : host;
		// Any port below 1 becomes 0: for example, -5 and 0 both give 0, while 8080 is kept. By
		// the same rule, a numConnects below 1 becomes 1, so 0 turns into 1.
		this.port = (port < 1) ? DEFAULT_PORT : port;
		this.desc = StringUtilities.isNullOrEmpty(desc) ? DEFAULT_DESC : desc;
		this.proto = StringUtilities.isNullOrEmpty(proto) ? DEFAULT_PROTO : proto;
		this.numConnects = (numConnects < 1) ? DEFAULT_NUMCONNECTS : numConnects;
		this.appUri = StringUtilities.isNullOrEmpty(appUri) ? DEFAULT_APP_URI : appUri;
	}
	
	private String getName() {
		return this.name;
	}

	private String getHost() {
		return this.host;
	}

	private int getPort() {
		return this.port;
	}

	private String getDesc() {
		return this.desc;
	}

	private String getProto() {
		return this.proto;
	}

	private int getNumConnects() {
		return numConnects;
	}

	private String getAppUri() {
		return appUri;
	}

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
	 * The keys match the public constants, which TunnelDestinationMap also uses for its name-only
	 * rows; port and numConnects go in as numbers, the other fields as strings.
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

        return values;
	}

	public InfoTable toInfoTable() throws Exception {
	    // Builds a new table on each call, holding only this entry's single row.
	    InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("TunnelEndpoint");
	    it.addRow(toValueCollection());
	    return it;
	}
}
