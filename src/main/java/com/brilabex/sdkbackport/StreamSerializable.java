package com.brilabex.sdkbackport;

import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.sdk.api.protocol.ChunkingStrategy;

import java.io.IOException;

/**
 * Interface for a class that can be written to an output stream and provides a hashCode value
 * to be used for determining message routing.
 * 
 *
 */
public interface StreamSerializable {
    void write(EnhancedDataOutputStream out) throws IOException;
    /**
     * The routing decision is based on this value, so it should stay the same for the life of the
     * message.
     */
    int getAffinityHash();
    ChunkingStrategy getChunkingStrategy();
}
