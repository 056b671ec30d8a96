/*
 * Declares the lifecycle of a data processor: initialize it from a configuration table collection,
 * then start, suspend, resume and stop it. It also exposes an auto-start flag and named
 * performance metrics.
 */
package com.brilabex.persistence.provider;

import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ConfigurationTableCollection;

public interface IDataProcessor {
	String getConfigurationTableName();

	String getDataProcessingType();

	void initialize(ConfigurationTableCollection persistenceProviderConfig) throws Exception;

	boolean getAutoStart() throws Exception;

	void setAutoStart(boolean autoStart) throws Exception;

	void start() throws Exception;

	boolean isRunning() throws Exception;

	void suspendProcessing() throws Exception;

	void resumeProcessing() throws Exception;

	void stop() throws Exception;

	/**
	 * registerMetrics is the only member here declared without a checked exception, so callers
	 * need no try block for it.
	 */
	void registerMetrics(String thingName);

	InfoTable getPerformanceMetrics(String metricName) throws Exception;

	void resetPerformanceMetrics() throws Exception;

}
