package com.brilabex.persistence.common;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;

import java.util.List;

/**
 * Write and delete act directly, while the queue methods defer the work. Both delete methods take
 * an entry T, not the String id used by getStreamEntryByID.
 */
@BrilabexExtensionApiClass(since = {6, 6})
public interface StreamServiceProvider<T> extends ServiceProvider {

    /**
     * Get unique identifier
     */
    T getStreamEntryByID(String uid) throws Exception;

    /**
     * Add data to data source
     */
    void writeStreamEntry(T entry) throws Exception;

    /**
     * Remove data from data source
     */
    void deleteStreamEntry(T uid) throws Exception;

    /**
     * Add data to the write queue
     */
    void queueEntry(T entry) throws Exception;

    /**
     * Queue data for remove instead of immediate remove
     */
    void queueEntryForDeletion(T uid) throws Exception;

    /**
     * Get total number of entries held by the implementation
     */
    int getStreamEntryCount() throws Exception;

    /**
     * Clean up resources and data
     */
    void dispose() throws Exception;

    /**
     * Add a list of entries to the data source
     */
    void writeStreamEntries(List<T> entries) throws Exception;
}
