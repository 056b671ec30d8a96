/*
 * Narrows a streamable message's header type to V1MessageHeader.
 */
package com.brilabex.sdkbackport;

public interface V1Message extends StreamSerializableMessage {
    V1MessageHeader getMessageHeader();
}
