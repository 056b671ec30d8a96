package com.brilabex.sdkbackport;

import java.io.Closeable;

/**
 * Stream helpers used while decoding messages.
 */
public class IOUtil {

    /**
     * Closes the given stream, ignoring a null stream and any failure to close it.
     */
    public static void closeQuietly(Closeable closeable) {
        // Callers can close in a finally block without first checking whether the stream was ever
        // opened.
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        }
        catch (Exception e) {
            // nothing to do, the stream is no longer used
        }
    }
}
