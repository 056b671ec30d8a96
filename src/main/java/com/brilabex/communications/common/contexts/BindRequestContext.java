/*
 * Converts a bind request between its fields and the binary body that follows the shared header.
 * readHeader and writeHeader in the parent class handle the header. writeBinary and
 * initializeFromBinary lay out the same fields in the same order, so a written context reads back
 * to the same names, routing group and, when both are set, gateway.
 */
package com.brilabex.communications.common.contexts;

import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.StringUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Context of a bind or unbind request. The body is a gateway flag byte with the gateway name and
 * type when both are set, a short count of names and the names, then a routing group flag byte
 * with the routing group when it is set.
 */
public class BindRequestContext extends RequestContext {

	/**
	 * The gateway name and type are written only as a pair, so each needs the other to be sent.
	 */
	private String _gatewayName = null;
	private String _gatewayType = null;
	private List<String> _names = new ArrayList<String>();
	/**
	 * Optional, and it may be absent from a received message.
	 */
	private String _routingGroup = null;

	public String getGatewayName() {
		return _gatewayName;
	}

	public void setGatewayName(String value) {
		_gatewayName = value;
	}

	public String getGatewayType() {
		return _gatewayType;
	}

	public void setGatewayType(String value) {
		_gatewayType = value;
	}

	public List<String> getNames() {
		return _names;
	}

	public void setNames(List<String> value) {
		_names = value;
	}

	public void setRoutingGroup(String value) {
		_routingGroup = value;
	}

	@Override
	public void initializeFromBinary(byte[] message) throws Exception {
		EnhancedDataInputStream dis = readHeader(message);
		try {
			// Any nonzero flag byte counts as set.
			if (dis.readByte() != 0) {
				_gatewayName = dis.readUTF8();
				_gatewayType = dis.readUTF8();
			}
			int nameCount = dis.readShort();
			List<String> names = new ArrayList<String>();
			for (int i = 0; i < nameCount; i++) {
				names.add(dis.readUTF8());
			}
			_names = names;
			// Reset first, so a body without a routing group does not keep the value from an
			// earlier read.
			_routingGroup = null;
			// The available() check lets a body that ends right after the names parse with no
			// routing group.
			if (dis.available() > 0 && dis.readByte() != 0) {
				_routingGroup = dis.readUTF8();
			}
		}
		finally {
			// The stream is closed in finally, so a body cut off mid-field still releases it.
			dis.close();
		}
	}

	@Override
	public void writeBinary(EnhancedDataOutputStream dos) throws Exception {
		writeHeader(dos);
		// If only one of the two is set, flag 0 is written and neither travels. For example, name
		// "gw1" with a null type writes just the byte 0.
		if (StringUtilities.isNonEmpty(_gatewayName) && StringUtilities.isNonEmpty(_gatewayType)) {
			dos.writeByte(1);
			dos.writeUTF8(_gatewayName);
			dos.writeUTF8(_gatewayType);
		}
		else {
			dos.writeByte(0);
		}
		dos.writeShort(_names.size());
		for (String name : _names) {
			dos.writeUTF8(name);
		}
		// The writer always ends with this flag, so its output always has the trailing byte the
		// reader checks for.
		if (StringUtilities.isNonEmpty(_routingGroup)) {
			dos.writeByte(1);
			dos.writeUTF8(_routingGroup);
		}
		else {
			dos.writeByte(0);
		}
		dos.flush();
	}

	@Override
	public String toString() {
		return "[ method = " + getMethod() + ", requestId = " + getRequestId() + ", gatewayName = " + _gatewayName
				+ ", gatewayType = " + _gatewayType + ", routingGroup = " + _routingGroup + ", names = " + _names + " ]";
	}
}
