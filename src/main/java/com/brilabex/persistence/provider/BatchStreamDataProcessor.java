/*
 * Stream-entry variant of the batching processor: it fixes the entry type to StreamEntry and
 * reports the configuration table and processing type names below through the two overrides.
 */
package com.brilabex.persistence.provider;

import com.brilabex.streams.StreamEntry;

/**
 * Processes stream data entries
 */
public class BatchStreamDataProcessor extends BatchStreamEntryProcessor<StreamEntry, StreamEntryMessage<StreamEntry>>{

    public final static String CONFIGURATION_TABLE_NAME = "StreamProcessorSettings";
    public final static String STREAM_TYPE = "StreamProcessing";

    @Override
    public String getConfigurationTableName() {
        return CONFIGURATION_TABLE_NAME;
    }

    @Override
    public String getDataProcessingType() {
        return STREAM_TYPE;
    }
}
