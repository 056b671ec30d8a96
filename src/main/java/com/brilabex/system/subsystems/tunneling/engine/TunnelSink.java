/*
 * One side of a tunnel: TunnelSession writes strings to it and closes it with the final status
 * code and reason.
 */
package com.brilabex.system.subsystems.tunneling.engine;

import com.brilabex.common.RESTAPIConstants;

import java.io.IOException;

public interface TunnelSink {
    byte[] SMALL_MESSAGE = new byte[]{0};

    void write(byte[] data) throws IOException;

    void write(String data) throws Exception;

    void write(String data, boolean flush) throws Exception;

    void close(RESTAPIConstants.StatusCode code, String reason);
}
