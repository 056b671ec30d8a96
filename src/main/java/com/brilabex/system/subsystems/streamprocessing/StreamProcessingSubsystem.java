/*
 * Binds the shared stream-processing subsystem to plain stream entries and their messages. It
 * takes processors from providers that report stream processing support. It also refuses to be
 * turned off, and it exposes a single instance through a static accessor.
 */
package com.brilabex.system.subsystems.streamprocessing;

import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.provider.IStreamEntryDataProcessor;
import com.brilabex.persistence.provider.PersistenceProvider;
import com.brilabex.persistence.provider.StreamEntryMessage;
import com.brilabex.streams.StreamEntry;
import com.brilabex.system.subsystems.SubsystemSingleton;

import java.util.Map;

import org.slf4j.Logger;

public class StreamProcessingSubsystem extends
		BaseStreamProcessingSubsystem<StreamEntry, StreamEntryMessage<StreamEntry>> {

	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(
			StreamProcessingSubsystem.class);

	private static final SubsystemSingleton<StreamProcessingSubsystem> singleton = new SubsystemSingleton(
			StreamProcessingSubsystem.class);

	public static StreamProcessingSubsystem getSubsystemInstance() {
		return singleton.getInstance();
	}
	
	@Override
	Logger getLogger() {
		return _logger;
	}
	
	@Override
	public void setEnabled(boolean value) {
		// The superclass always receives true. A request to disable only logs an error, and the
		// subsystem stays enabled.
		super.setEnabled(true);
		if (!value)
			_logger.error("Stream Processing Subsystem can not be disabled.");
	}

	@Override
	void getDataProcessor(PersistenceProvider pp,
			Map<String, IStreamEntryDataProcessor<StreamEntry, StreamEntryMessage<StreamEntry>>> processors) {
		// Providers without stream support are skipped, so their processors add no metrics and are
		// never reset here.
		if (pp.isStreamDataProcessingSupported()) {
			processors.put(pp.getName(), pp.getStreamDataProcessor());
		}				
	}
}
