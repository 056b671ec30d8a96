package com.brilabex.analytics.ccc.apipojos;

/**
 * Stand-in for an anomaly-detection library that is not available: a numeric value observed at a
 * time in epoch milliseconds.
 */
public class TimedValue {
	private final long timestamp;
	private final double value;

	public TimedValue(long timestamp, double value) {
		this.timestamp = timestamp;
		this.value = value;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public double getValue() {
		return value;
	}
}
