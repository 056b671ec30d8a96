/*
 * Message that exposes its header and can both write itself to and read itself from the SDK's data
 * streams.
 */
package com.brilabex.sdkbackport;

import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;

import java.io.IOException;

public interface StreamSerializableMessage extends Message, StreamSerializable {
    MessageHeader getMessageHeader();
    void write(EnhancedDataOutputStream out) throws IOException;
    void read(EnhancedDataInputStream in) throws IOException;
}
