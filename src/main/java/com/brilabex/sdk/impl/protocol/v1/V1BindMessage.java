package com.brilabex.sdk.impl.protocol.v1;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.sdk.api.protocol.message.Request;
import com.brilabex.sdkbackport.AbstractBindMessage;
import com.brilabex.sdkbackport.SDKUtil;
import com.brilabex.sdkbackport.V1Message;
import com.brilabex.sdkbackport.V1MessageHeader;
import com.brilabex.sdkbackport.V1ResponseMessage;

import java.io.IOException;

/**
 * V1 bind or unbind request. After the bind body (gateway flag, gateway name and type, names) it
 * carries the routing group: a flag byte, and the group name when the flag is 1. A body that ends
 * after the names has no routing group.
 */
public class V1BindMessage extends AbstractBindMessage implements V1Message, Request {

    private V1MessageHeader header;
    /**
     * Set only by read(). write() sends it as the flag byte followed by the name.
     */
    private String routingGroup;

    public V1BindMessage(V1MessageHeader header) {
        super();
        this.header = header;
    }

    @Override
    public V1MessageHeader getMessageHeader() {
        return header;
    }

    /**
     * The routing group the sender belongs to, or null.
     */
    public String getRoutingGroup() {
        return routingGroup;
    }

    @Override
    public void write(EnhancedDataOutputStream out) throws IOException {
        super.write(out);
        // Null and empty groups are both written as flag 0, so an empty group reads back as null.
        if (SDKUtil.isEmpty(routingGroup)) {
            out.writeByte(0);
        }
        else {
            out.writeByte(1);
            out.writeUTF8(routingGroup);
        }
    }

    @Override
    public void read(EnhancedDataInputStream in) throws IOException {
        super.read(in);
        // Cleared first so a reused instance does not keep the group from an earlier read.
        routingGroup = null;
        // A body with no bytes left after the names has no group. Any nonzero flag, not only 1,
        // means a group name follows.
        if (in.available() > 0 && in.readByte() != 0) {
            routingGroup = in.readUTF8();
        }
    }

    @Override
    public V1ResponseMessage createResponse(RESTAPIConstants.StatusCode statusCode, String resultMessage) {
        return new V1ResponseMessage(this, statusCode, resultMessage);
    }

    @Override
    public V1ResponseMessage createResponse(RESTAPIConstants.StatusCode statusCode) {
        return new V1ResponseMessage(this, statusCode, null);
    }

    @Override
    public V1ResponseMessage createSuccessResponse() {
        return new V1ResponseMessage(this, RESTAPIConstants.StatusCode.STATUS_SUCCESS, null);
    }

    @Override
    public String toString() {
        return "V1BindMessage [header=" + header + ", gatewayName=" + getGatewayName() + ", gatewayType=" + getGatewayType()
                + ", routingGroup=" + routingGroup + ", names=" + getNames() + "]";
    }
}
