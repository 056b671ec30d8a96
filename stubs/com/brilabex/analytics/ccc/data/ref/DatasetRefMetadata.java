package com.brilabex.analytics.ccc.data.ref;

/**
 * Stand-in for an anomaly-detection library that is not available: the description of one field
 * of a training dataset.
 */
public class DatasetRefMetadata {
	public String fieldName;
	public String dataType;
	public String opType;
	/**
	 * Milliseconds between samples of the field.
	 */
	public long timeSamplingInterval;
	public boolean isStatic;
}
