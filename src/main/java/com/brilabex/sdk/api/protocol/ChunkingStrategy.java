package com.brilabex.sdk.api.protocol;

/**
 * Decides how large one frame of a message may be on the wire. A serialized message larger than
 * this is sent as a multi-part message whose parts, headers included, each fit in one frame.
 */
public interface ChunkingStrategy {

    /**
     * 8192 bytes per frame, the block size of the binary protocol.
     */
    ChunkingStrategy DEFAULT = () -> 8192;

    /**
     * Largest size of one frame in bytes, headers included.
     */
    int getMaxChunkSize();
}
