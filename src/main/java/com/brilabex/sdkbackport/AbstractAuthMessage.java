/*
 * Encodes and decodes the security claims of an auth message after the shared message header, with
 * one pair of methods for a ByteBuffer (through StringCodingHelper) and one for an
 * EnhancedDataOutputStream or EnhancedDataInputStream. Both writers produce the same layout: the
 * header, one count byte, then each claim as a UTF-8 key followed by its UTF-8 value. The readers
 * start at the count byte, so the caller must already have consumed the header. Each read builds a
 * new SecurityClaims and replaces the one held. Equality and hash code depend only on the claims.
 */
package com.brilabex.sdkbackport;

import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Objects;

public abstract class AbstractAuthMessage extends AbstractMessage implements AuthRequest {

    private SecurityClaims securityClaims;

    public AbstractAuthMessage() { }

    @Override
    public SecurityClaims getSecurityClaims() {
        return securityClaims;
    }

    public void setSecurityClaims(SecurityClaims securityClaims) {
        this.securityClaims = securityClaims;
    }

    public void write(ByteBuffer buffer) {
        getMessageHeader().write(buffer);

        // securityClaims must be set before writing; a null value throws NullPointerException
        // here. The count is cast to one byte and read back signed, so a round trip holds for 0 to
        // 127 claims. For example, 200 claims are written as byte -56, and the reader's loop then
        // runs zero times.
        Map<String, String> claims = this.securityClaims.getClaims();
        buffer.put((byte)claims.size());
        for (Map.Entry<String, String> entry : claims.entrySet()) {
            StringCodingHelper.writeUTF8(buffer, entry.getKey());
            StringCodingHelper.writeUTF8(buffer, entry.getValue());
        }
    }

    @Override
    public void write(EnhancedDataOutputStream out) throws IOException {
        getMessageHeader().write(out);

        Map<String, String> claims = this.securityClaims.getClaims();
        out.writeByte(claims.size());
        for (Map.Entry<String, String> entry : claims.entrySet()) {
            out.writeUTF8(entry.getKey());
            out.writeUTF8(entry.getValue());
        }
    }

    public void read(ByteBuffer buffer) {
        SecurityClaims newSecurityClaims = new SecurityClaims();
        // get() returns a signed byte widened to int, so count bytes from 0x80 upward come back
        // negative and no claims are read.
        int claimCount = buffer.get();
        for(int i = 0; i < claimCount; i ++) {
            String key = StringCodingHelper.readUTF8(buffer);
            String value = StringCodingHelper.readUTF8(buffer);
            newSecurityClaims.addClaim(key, value);
        }
        setSecurityClaims(newSecurityClaims);
    }

    @Override
    public void read(EnhancedDataInputStream in) throws IOException {
        SecurityClaims newSecurityClaims = new SecurityClaims();
        // Same signed one-byte count as the ByteBuffer reader, so the two readers agree on every
        // input.
        int claimCount = in.readByte();
        for(int i = 0; i < claimCount; i ++) {
            String key = in.readUTF8();
            String value = in.readUTF8();
            newSecurityClaims.addClaim(key, value);
        }
        setSecurityClaims(newSecurityClaims);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.securityClaims == null) ? 0 : this.securityClaims.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Only instances of exactly the same runtime class can be equal, so two different
        // subclasses holding the same claims are never equal.
        if (getClass() != obj.getClass()) {
            return false;
        }

        AbstractAuthMessage other = (AbstractAuthMessage)obj;
        if (this.securityClaims == null) {
            if (other.securityClaims != null) {
                return false;
            }
        }
        else if(other.securityClaims == null || !Objects.equals(this.securityClaims.getClaims(), other.securityClaims.getClaims())){
            return false;
        }
        return true;
    }
}
