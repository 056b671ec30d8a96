package com.brilabex.analytics.ccc.data.ref;

/**
 * Stand-in for an anomaly-detection library that is not available: a dataset reference whose
 * data travels in the request body rather than at a storage location.
 */
public final class BodyRef {
	/**
	 * Dataset URI that means "the data is inline, in this request".
	 */
	public static final String BODY_URI = "body://";

	private BodyRef() {
	}
}
