/*
 * Applies queued data table operations (add, upsert, delete, update, purge) through each entry's
 * DataTableServiceProvider and reports the outcome through the future carried by each message. The
 * base processEntries wraps the work in a transaction and calls the persistEntries override here.
 * Per-entry failures are caught and put on that entry's future, while a failure escaping the batch
 * is put on every entry's future in processEntries. The finally block then completes each future
 * with the message's return id, so every message's future receives a completion call.
 */
package com.brilabex.persistence.provider;

import com.brilabex.datatables.DataTableEntry;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.common.DataTableServiceProvider;
import com.brilabex.types.collections.ConfigurationTableCollection;

import java.util.ArrayList;

import org.slf4j.Logger;

/**
 * Processes data table add, delete and update methods
 */
public class DataTableDataProcessor
        extends DefaultStreamEntryProcessor<DataTableEntry, StreamEntryMessageWithCompletableFuture<DataTableEntry>> {

    public final static String CONFIGURATION_TABLE_NAME = "DataTableProcessorSettings";
    public final static String DATA_TABLE_TYPE = "DataTableProcessing";

    /** Logger to use in this class */
    private static Logger LOG = LogUtilities.getInstance().getApplicationLogger(DataTableDataProcessor.class);

    @Override
    public String getConfigurationTableName() {
        return CONFIGURATION_TABLE_NAME;
    }

    @Override
    public String getDataProcessingType() {
        return DATA_TABLE_TYPE;
    }

    @Override
    public void initialize(ConfigurationTableCollection configuration) {
        super.initialize(configuration);

        // Set after the base initialization, so this value is the one in force once initialize
        // returns.
        blockOnFullQueue = true;
    }

    @Override
    public void processEntries(ArrayList<StreamEntryMessageWithCompletableFuture<DataTableEntry>> entries)
            throws Exception {
        try {

            // Failures from the transaction or from persistEntries reach the catch below; the
            // exception is not rethrown, so the caller of processEntries sees it only through the
            // futures.
            super.processEntries(entries);

        } catch (Exception ex) {
            for (StreamEntryMessageWithCompletableFuture<DataTableEntry> entryMessage : entries) {
                entryMessage.completeExceptionally(ex);
            }
        } finally {
            // Complete all future entries as a last step
            for (StreamEntryMessageWithCompletableFuture<DataTableEntry> entryMessage : entries) {
                // Runs for every message, including ones already completed exceptionally; DELETE
                // and PURGE set no return id, so they complete with whatever getReturnId holds.
                entryMessage.complete(entryMessage.getReturnId());
            }
        }
    }

    @Override
    protected void persistEntries(ArrayList<StreamEntryMessageWithCompletableFuture<DataTableEntry>> entries) {

        try {

            for (StreamEntryMessageWithCompletableFuture<DataTableEntry> entryMessage : entries) {

                DataTableEntry entry = entryMessage.getStreamEntry();
                // Each message carries its own service provider, so one batch can span several
                // data tables.
                DataTableServiceProvider dsp = (DataTableServiceProvider) entryMessage.getServiceProvider();
                StreamEntryMessageWithCompletableFuture.OperationType operationType = entryMessage.getOperationType();
                String id;
                switch (operationType) {
                case ADD:

                    // Each operation has its own try, so a failing entry is logged and marked
                    // exceptionally while the loop goes on to the next entry.
                    try {
                        id = dsp.addEntry(entry);
                        entryMessage.setReturnId(id);
                    } catch (Exception ex) {
                        LOG.error("Unable to add data table entry because {}", ex.getMessage());
                        entryMessage.completeExceptionally(ex);
                    }

                    break;

                case UPSERT:
                    try {
                        entryMessage.setReturnId(dsp.upsertEntry(entry));
                    } catch (Exception ex) {
                        LOG.error("Unable to upsert data table entry because {}", ex.getMessage());
                        entryMessage.completeExceptionally(ex);
                    }

                    break;

                case DELETE:
                    try {
                        dsp.deleteEntry(entry.getKey());
                    } catch (Exception ex) {
                        LOG.error("Unable to delete data table entry because {}", ex.getMessage());
                        entryMessage.completeExceptionally(ex);
                    }

                    break;

                case UPDATE:
                    try {
                        id = dsp.updateEntry(entry);
                        entryMessage.setReturnId(id);
                    } catch (Exception ex) {
                        LOG.error("Unable to update data table entry because {}", ex.getMessage());
                        entryMessage.completeExceptionally(ex);
                    }

                    break;

                case PURGE:
                    try {
                        dsp.purgeEntries();
                    } catch (Exception ex) {
                        LOG.error("Unable to purge data table entries because {}", ex.getMessage());
                        entryMessage.completeExceptionally(ex);
                    }

                    break;

                // An unknown operation is only logged; its future is left for the finally block in
                // processEntries.
                default:
                    LOG.error("Operation not supported: {}", operationType);
                    break;
                }
            }
        } catch (Exception ex) {
            LOG.error("Failed to persist entries because {}", ex.getMessage());
            // Rethrowing is allowed without a throws clause because the try body throws only
            // unchecked exceptions.
            throw ex;
        }

    }

    @Override
    public String getCollationKey(StreamEntryMessageWithCompletableFuture<DataTableEntry> dataTableEntryMessage) {
        DataTableEntry dataTableEntry = dataTableEntryMessage.getStreamEntry();
        return dataTableEntry.getKey();
    }
}
