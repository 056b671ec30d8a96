/*
 * A serializable holder for one category's metrics as string-to-string pairs, stamped with its
 * creation time. The map starts empty and its getter returns the field itself, so callers fill it
 * directly; category and timestamp have no setters.
 */
package com.brilabex.metrics;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

public class MetricsCollectionData implements Serializable {

	private static final long serialVersionUID = 8329398335189436258L;

	private String category;
	private DateTime timestamp;
	private Map<String, String> metricsCollection;

	public MetricsCollectionData(String category) {
		super();
		this.category = category;
		this.metricsCollection = new HashMap<>();
		// Records when the object was built, in the default time zone, not when entries are added.
		timestamp = new DateTime();
	}

	/**
	 * @return the timestamp
	 */
	public DateTime getTimestamp() {
		return timestamp;
	}

	/**
	 * @return the category
	 */
	public String getCategory() {
		return category;
	}

	/**
	 * @return the metricsCollection
	 */
	public Map<String, String> getMetricsCollection() {
		return metricsCollection;
	}

}
