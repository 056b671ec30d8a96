package com.brilabex.persistence.provider;

import com.brilabex.datastorage.IEntry;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.TransactionFactory;

import java.sql.BatchUpdateException;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Runs the default per-entry persistence inside a batch, then executes each collected prepared
 * statement. All of this happens within the transaction opened by processEntries.
 */
public abstract class BatchStreamEntryProcessor<T extends IEntry, M extends IStreamEntryMessage<T>> extends
        DefaultStreamEntryProcessor<T, M> {

    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(BatchStreamEntryProcessor.class);

    @Override
    protected void persistEntries(ArrayList<M> entries) {

        //Attempt to sort the entries
        try {
            // Sorting is best effort. If the messages cannot be compared, entries are persisted in
            // arrival order.
            Collections.sort(entries);
        } catch (Exception e) {
            _logger.warn("Unable to sort stream data entries: {}",e.getMessage());
        }

        // Let the batch process work here.
        TransactionFactory.startBatch();
        try {
            // Writes made here accumulate in the batch's prepared statements and are not executed
            // one by one.
            super.persistEntries(entries);

            Map<String, PreparedStatement> batch = TransactionFactory.getBatch();
            RuntimeException failure = null;
            for (PreparedStatement st : batch.values()) {
                // execute each batch insert, the return type can be ignored as
                // we don't really care about 'what went wrong'. We need to get
                // all the
                // statements out
                try {
                    st.executeBatch();
                } catch (BatchUpdateException e) {
                    // don't know if this can occur,
                    // need to pick through the results array and pull out the non-0 items
                    _logger.error("Error executing batch", e);
                    if (failure == null) {
                        failure = new RuntimeException("Error executing batch", e);
                    }
                } catch (Exception e) {
                    _logger.error("Error executing batch", e);
                    if (failure == null) {
                        failure = new RuntimeException("Error executing batch", e);
                    }
                } finally {
                    try {
                        st.close();
                    } catch (Exception e) {
                        _logger.error("Error closing statement", e);
                    }
                }
            }
            if (failure != null) {
                throw failure;
            }
        }
        finally {
            // Always end the batch, even when persisting throws.
            TransactionFactory.endBatch();
        }
    }

}
