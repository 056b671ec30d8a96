/*
 * Binds the shared stream-processing subsystem to value stream entries and takes processors from
 * providers that support value streams. Its metrics also include the ThingManager rows, which are
 * appended after the rows gathered per provider. Resets cover both sources. Like the plain stream
 * subsystem, it stays enabled whatever value is passed to setEnabled.
 */
package com.brilabex.system.subsystems.streamprocessing;

import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.provider.IStreamEntryDataProcessor;
import com.brilabex.persistence.provider.PersistenceProvider;
import com.brilabex.persistence.provider.StreamEntryMessage;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.subsystems.SubsystemSingleton;
import com.brilabex.types.InfoTable;
import com.brilabex.valuestreams.ValueStreamEntry;

import java.util.Map;

import org.slf4j.Logger;

public class ValueStreamProcessingSubsystem extends
		BaseStreamProcessingSubsystem<ValueStreamEntry, StreamEntryMessage<ValueStreamEntry>> {

	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(
			ValueStreamProcessingSubsystem.class);

	private static final SubsystemSingleton<ValueStreamProcessingSubsystem> singleton = new SubsystemSingleton(
			ValueStreamProcessingSubsystem.class);

	public static ValueStreamProcessingSubsystem getSubsystemInstance() {
		return singleton.getInstance();
	}
	
	@Override
	Logger getLogger() {
		return _logger;
	}
	
	@Override
	public void setEnabled(boolean value) {
		// True is always passed up, so disabling is logged as an error and otherwise ignored.
		super.setEnabled(true);
		if (!value)
			_logger.error("Value Stream Processing Subsystem can not be disabled.");
	}

	@Override
	void getDataProcessor(PersistenceProvider pp,
			Map<String, IStreamEntryDataProcessor<ValueStreamEntry, StreamEntryMessage<ValueStreamEntry>>> processors) {
		// The map key is the provider name, which becomes the description prefix of that
		// provider's metric rows.
		if (pp.isValueStreamDataProcessingSupported()) {
			processors.put(pp.getName(), pp.getValueStreamDataProcessor());
		}		
	}
		
	@Override
	protected InfoTable getSubsystemPerformanceMetrics() throws Exception {
		InfoTable result = super.getSubsystemPerformanceMetrics();
		// ThingManager rows are appended directly to the result, so they do not get the
		// provider-name prefix that the base method adds.
		result.getRows().addAll(ThingManager.getInstance().getPerformanceMetrics().getRows());
		return result;
	}
	
	@Override
	protected void resetSubsystemPerformanceMetrics() {
		super.resetSubsystemPerformanceMetrics();
		// This still runs when a processor reset fails, because the base method catches and logs
		// its own errors.
		ThingManager.getInstance().resetPerformanceMetrics();
	}
}
