/*
 * Holds the gateway name, gateway type and list of names of a bind or unbind request, and encodes
 * them after the message header. The layout is: the header; a flag byte that is 1 only when both
 * gateway fields are non-empty; the two gateway strings as UTF-8 when the flag is 1; a two-byte
 * name count; then each name as UTF-8. The ByteBuffer and stream writers produce identical bytes.
 * The readers start at the flag byte, so the header must already have been consumed. Equality and
 * hash code cover all three fields.
 */
package com.brilabex.sdkbackport;

import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractBindMessage extends AbstractMessage implements BindRequest {

    private String gatewayName;
    private String gatewayType;
    private List<String> names;

    public AbstractBindMessage() { }

    /****************************************************************
     * BindRequest Interface Methods
     *
     ***************************************************************/

    @Override
    public String getGatewayName() {
        return gatewayName;
    }

    public void setGatewayName(String gatewayName) {
        this.gatewayName = gatewayName;
    }

    @Override
    public String getGatewayType() {
        return gatewayType;
    }

    public void setGatewayType(String gatewayType) {
        this.gatewayType = gatewayType;
    }

    public void setNames(List<String> names) {
        this.names = names;
    }

    @Override
    public List<String> getNames() {
        return this.names;
    }

    public void write(ByteBuffer buffer) {
        getMessageHeader().write(buffer);

        // Gateway data is written only when both fields are present. If one is empty, neither is
        // sent. For example, with name "gw" and an empty type, only a 0 flag is written, and "gw"
        // is lost on the receiving side.
        if (SDKUtil.isEmpty(this.gatewayName) || SDKUtil.isEmpty(this.gatewayType)) {
            buffer.put((byte)0);
        }
        else {
            buffer.put((byte)1);
            StringCodingHelper.writeUTF8(buffer, this.gatewayName);
            StringCodingHelper.writeUTF8(buffer, this.gatewayType);
        }

        // names must be non-null. The count is cast to a short and read back signed, so a round
        // trip holds for up to 32767 names.
        buffer.putShort((short)this.names.size());
        for (String s : this.names) {
            StringCodingHelper.writeUTF8(buffer, s);
        }
    }

    @Override
    public void write(EnhancedDataOutputStream out) throws IOException {
        getMessageHeader().write(out);

        // Mirrors the ByteBuffer writer byte for byte, so a message written either way decodes the
        // same.
        if (SDKUtil.isEmpty(this.gatewayName) || SDKUtil.isEmpty(this.gatewayType)) {
            out.writeByte(0);
        }
        else {
            out.writeByte(1);
            out.writeUTF8(this.gatewayName);
            out.writeUTF8(this.gatewayType);
        }

        out.writeShort(this.names.size());
        for (String s : this.names) {
            out.writeUTF8(s);
        }
    }

    public void read(ByteBuffer buffer) {
        byte isGateway = buffer.get();
        // With a 0 flag the gateway fields are left as they are. Reading into a reused instance
        // therefore keeps its earlier gateway values, and a fresh instance keeps null.
        if (isGateway != 0) {
            this.gatewayName = StringCodingHelper.readUTF8(buffer);
            this.gatewayType = StringCodingHelper.readUTF8(buffer);
        }

        // getShort is signed, so counts from 32768 to 65535 come back negative. ArrayList rejects
        // a negative initial capacity with IllegalArgumentException.
        int nameCount = buffer.getShort();
        ArrayList<String> names = new ArrayList<>(nameCount);
        for(int i = 0; i < nameCount; ++i) {
            names.add(StringCodingHelper.readUTF8(buffer));
        }
        // The list read is always a new ArrayList, which replaces whatever list was set before.
        setNames(names);
    }

    @Override
    public void read(EnhancedDataInputStream in) throws IOException {
        byte isGateway = in.readByte();
        if (isGateway != 0) {
            this.gatewayName = in.readUTF8();
            this.gatewayType = in.readUTF8();
        }

        // Same signed two-byte count as the ByteBuffer reader.
        int nameCount = in.readShort();
        ArrayList<String> names = new ArrayList<>(nameCount);
        for(int i = 0; i < nameCount; ++i) {
            names.add(in.readUTF8());
        }
        setNames(names);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.gatewayName == null) ? 0 : this.gatewayName.hashCode());
        result = prime * result + ((this.gatewayType == null) ? 0 : this.gatewayType.hashCode());
        result = prime * result + ((this.names == null) ? 0 : this.names.hashCode());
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
        if (getClass() != obj.getClass()) {
            return false;
        }

        AbstractBindMessage other = (AbstractBindMessage)obj;
        // Each field is compared in turn, and a null field equals only a null field. The list
        // comparison uses List.equals, so order matters.
        if (this.gatewayName == null) {
            if (other.gatewayName != null) {
                return false;
            }
        }
        else if (!this.gatewayName.equals(other.gatewayName)) {
            return false;
        }
        if (this.gatewayType == null) {
            if (other.gatewayType != null) {
                return false;
            }
        }
        else if (!this.gatewayType.equals(other.gatewayType)) {
            return false;
        }
        if (this.names == null) {
            if (other.names != null) {
                return false;
            }
        }
        else if (!this.names.equals(other.names)) {
            return false;
        }
        return true;
    }
}
