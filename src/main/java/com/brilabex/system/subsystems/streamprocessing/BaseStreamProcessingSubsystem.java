/*
 * Collects the stream data processors of the enabled persistence providers and exposes their
 * performance metrics as one subsystem table. Each metrics read or reset rebuilds the processor
 * map from the provider collection, so providers enabled or disabled since the last call are
 * picked up. Subclasses decide which processor kind a provider contributes through the
 * getDataProcessor hook and supply their own logger. Rows are labelled with their map key before
 * they are merged into a table built from the BrilabexMetric data shape.
 */
package com.brilabex.system.subsystems.streamprocessing;

import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.datastorage.IEntry;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.persistence.provider.IStreamEntryDataProcessor;
import com.brilabex.persistence.provider.IStreamEntryMessage;
import com.brilabex.persistence.provider.PersistenceProvider;
import com.brilabex.persistence.provider.PersistenceProviderManager;
import com.brilabex.system.subsystems.Subsystem;
import com.brilabex.system.subsystems.UnStoppableSubsystem;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

public abstract class BaseStreamProcessingSubsystem<T extends IEntry, M extends IStreamEntryMessage<T>>
		extends Subsystem implements UnStoppableSubsystem {

	abstract Logger getLogger();
	
	/**
	 * Hook called once for each enabled provider. It may add that provider's processor to the
	 * shared map or leave the map unchanged when the provider lacks the needed support.
	 */
	abstract void getDataProcessor(PersistenceProvider pp,
			Map<String, IStreamEntryDataProcessor<T, M>> processors);
	
	@Override
	protected InfoTable getSubsystemPerformanceMetrics() throws Exception {
		InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("BrilabexMetric");
		Map<String, IStreamEntryDataProcessor<T, M>> processors = getDataProcessors();
		for (Map.Entry<String, IStreamEntryDataProcessor<T, M>> entry: processors.entrySet()) {
			InfoTable performanceMetrics = entry.getValue().getPerformanceMetrics(entry.getKey());
			for (ValueCollection row : performanceMetrics.getRows()) {
				// Prefixing keeps rows from different providers apart in the merged table; for
				// example, key "pg" and description "queue size" become "pg: queue size".
				row.SetStringValue("description", entry.getKey() + ": " + row.getStringValue("description"));
			}
			result.addRowsFrom(performanceMetrics, false);
		}
		return result;
	}

	@Override
	protected void resetSubsystemPerformanceMetrics() {
		// Any Throwable is caught and logged, so a failing provider lookup or processor reset
		// never escapes to the caller. Processors after the failing one are not reset.
		try {
			for (IStreamEntryDataProcessor<T, M> processor : getDataProcessors().values()) {
				if (processor != null) {
					processor.resetPerformanceMetrics();
				}
			}
		} catch (Throwable t) {
			getLogger().error("Error occurred resetting Stream Data Processing performance metrics", t);
		}
	}
	
	/**
	 * Builds a new map on every call and lets the subclass hook fill it. The result is empty when
	 * no provider is enabled or none supports this processor kind.
	 */
	private Map<String, IStreamEntryDataProcessor<T, M>> getDataProcessors() {
		RootEntityCollection pps = PersistenceProviderManager.getInstance().getEntityCollection();
		Map<String, IStreamEntryDataProcessor<T, M>> processors = new HashMap<>();
		for (RootEntity entity: pps.values()) {
			PersistenceProvider pp = (PersistenceProvider)entity;
			if (pp.getEnabled()) {
				getDataProcessor(pp, processors);
			}
		}
		return processors;
	}
}
