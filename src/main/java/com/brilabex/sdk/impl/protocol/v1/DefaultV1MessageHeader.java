package com.brilabex.sdk.impl.protocol.v1;

import com.brilabex.sdkbackport.V1MessageHeader;

/**
 * The standard 15-byte V1 message header.
 */
public class DefaultV1MessageHeader extends V1MessageHeader {
}
