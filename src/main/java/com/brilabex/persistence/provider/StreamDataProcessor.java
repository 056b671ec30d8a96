/*
 * Binds the generic stream entry processor to plain stream entries. It reports its own settings
 * table name, shares its processing type with BatchStreamDataProcessor and declares
 * multi-threading supported.
 */
package com.brilabex.persistence.provider;

import com.brilabex.streams.StreamEntry;

/**
 * Class that processes Stream Data entries.
 */
public class StreamDataProcessor extends DefaultStreamEntryProcessor<StreamEntry, StreamEntryMessage<StreamEntry>> {

    public static final String CONFIGURATION_TABLE_NAME = "StreamProcessorSettings";

    @Override
    public String getConfigurationTableName() {
        return CONFIGURATION_TABLE_NAME;
    }

    @Override
    public String getDataProcessingType() {
        return BatchStreamDataProcessor.STREAM_TYPE;
    }

    @Override
    public boolean isMultiThreadingSupported() {
        return true;
    }
}
