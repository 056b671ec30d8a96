/*
 * Abstract processor for value stream entries that fixes only the configuration table name,
 * leaving the other behaviour to superclass and subclasses.
 */
package com.brilabex.persistence.provider;

import com.brilabex.valuestreams.ValueStreamEntry;

public abstract class ValueStreamDataProcessor extends DefaultStreamEntryProcessor<ValueStreamEntry, StreamEntryMessage<ValueStreamEntry>> {

    public static final String CONFIGURATION_TABLE_NAME = "ValueStreamProcessorSettings";

    @Override
    public String getConfigurationTableName() {
        return CONFIGURATION_TABLE_NAME;
    }
}
