/*
 * Value-stream variant of the batching processor: it fixes the entry type to ValueStreamEntry and
 * reports its own configuration table name and processing type through the two overrides.
 */
package com.brilabex.persistence.provider;

import com.brilabex.valuestreams.ValueStreamEntry;

/**
 * A version of the DataProcessor specifically for value streams
 */
public class BatchValueStreamDataProcessor extends
        BatchStreamEntryProcessor<ValueStreamEntry, StreamEntryMessage<ValueStreamEntry>> {

    public final static String CONFIGURATION_TABLE_NAME = "ValueStreamProcessorSettings";
    public final static String VALUE_STREAM_TYPE = "ValueStreamProcessing";

    @Override
    public String getConfigurationTableName() {
        return CONFIGURATION_TABLE_NAME;
    }

    @Override
    public String getDataProcessingType() {
        return VALUE_STREAM_TYPE;
    }

}
