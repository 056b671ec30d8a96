package com.brilabex.communications.common.contexts;

import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.communications.common.SecurityClaims;

import java.util.Map;

/**
 * Context of an authentication or clear-authentication request. The body is a one-byte claim count
 * followed by the name and value of each claim.
 */
public class AuthRequestContext extends RequestContext {

	private SecurityClaims _securityClaims = new SecurityClaims();

	public SecurityClaims getSecurityClaims() {
		return _securityClaims;
	}

	public void setSecurityClaims(SecurityClaims value) {
		_securityClaims = value;
	}

	@Override
	public void initializeFromBinary(byte[] message) throws Exception {
		EnhancedDataInputStream dis = readHeader(message);
		try {
			SecurityClaims claims = new SecurityClaims();
			int claimCount = dis.readByte();
			for (int i = 0; i < claimCount; i++) {
				String name = dis.readUTF8();
				String value = dis.readUTF8();
				claims.addClaim(name, value);
			}
			// The claims replace the current ones only once the whole body has been read, so a
			// failed read leaves the old claims in place.
			_securityClaims = claims;
		}
		finally {
			// readHeader hands over the stream, so it is closed here even when reading fails.
			dis.close();
		}
	}

	/**
	 * No claims are written as a count of 0.
	 */
	@Override
	public void writeBinary(EnhancedDataOutputStream dos) throws Exception {
		writeHeader(dos);
		if (_securityClaims == null) {
			// A null claim set goes out as an empty one, so the reader sees no claims.
			dos.writeByte(0);
		}
		else {
			dos.writeByte(_securityClaims.count());
			for (Map.Entry<String, String> claim : _securityClaims.getClaims().entrySet()) {
				dos.writeUTF8(claim.getKey());
				dos.writeUTF8(claim.getValue());
			}
		}
		dos.flush();
	}

	/**
	 * Claims are left out, since they may hold credentials.
	 */
	@Override
	public String toString() {
		return "[ type = " + getType() + ", requestId = " + getRequestId() + ", endpointId = " + getEndpointId()
				+ ", sessionId = " + getSessionId() + " ]";
	}
}
