/*
 * Static helpers shared by the SDK for string emptiness, request ID generation and unwrapping
 * ExecutionException causes.
 */
package com.brilabex.sdkbackport;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Contains various utility methods used throughout the SDK.
 * 
 *
 */
public class SDKUtil {
	private static final AtomicInteger requestIdGenerator = new AtomicInteger();

    public static boolean isEmpty(String string) {
        return string == null || string.length() == 0;
    }

    public static int nextRequestId() {
        // Atomic, so concurrent callers get distinct IDs; the first is 1, and after
        // Integer.MAX_VALUE the values wrap to negatives.
        return requestIdGenerator.incrementAndGet();
    }

    /**
     * Never returns normally: it rethrows a RequestException, TimeoutException, unchecked
     * exception or Error cause directly, and otherwise rethrows the original exception.
     */
    public static void unwrap(ExecutionException ee) throws RequestException, ExecutionException, TimeoutException {
		if (ee.getCause() instanceof RequestException){
			throw (RequestException) ee.getCause() ;
		}
		else if (ee.getCause() instanceof TimeoutException){
			throw (TimeoutException) ee.getCause() ;
		}
		else if (ee.getCause() instanceof RuntimeException){
			throw (RuntimeException) ee.getCause() ;
		}
		else if (ee.getCause() instanceof Error){
			throw (Error) ee.getCause() ;
		}
		throw ee;
    }

}
