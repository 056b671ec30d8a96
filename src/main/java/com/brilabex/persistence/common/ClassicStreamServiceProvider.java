package com.brilabex.persistence.common;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.persistence.provider.IDataEntryCloseableIterator;
import com.brilabex.streams.StreamEntry;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.data.queries.Query;
import com.brilabex.types.primitives.structs.Timespan;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Interface for the stream entity service provider
 *
 */
@BrilabexExtensionApiClass(since={6,6})
public interface ClassicStreamServiceProvider extends StreamServiceProvider<StreamEntry> {
    // The stream's user-defined fields. In ClassicStreamEngine, data-only results use them as
    // their columns plus a timestamp. Full results append them after the standard stream entry
    // fields, and entry-only results leave them out.
    DataShapeDefinition getDataShape();

    // Field order that ClassicStreamEngine puts into every execution context, so the provider
    // receives it with each read, write and purge.
    ArrayList<FieldDefinition> getOrderedFields();

    /**
     * Gets all stream entries between the specified time interval
     * @param timespan input timespan
     * @return list of entries
     * @throws Exception if an error occurs
     */
    List<StreamEntry> getEntriesBetween(Timespan timespan)throws Exception ;

    /**
     * Queries the stream with the specified criteria
     *
     * @param maxItems    - specification of maxItems is always recommended for performance
     * @param oldestFirst - set false if you're interested in most recent entries only
     * @return corresponding stream entries
     * @throws Exception if an error occurs
     */
    InfoTable queryEntries(Timespan timespan, String source, TagCollection dataTags,
                           TagCollection sourceTags, Query query, int maxItems, boolean oldestFirst, boolean dataOnly, boolean entriesOnly, boolean dontPopulateDeletedFields)
            throws Exception;

    /**
     * Retrieves stream entries from the Stream, limited by the specified value
     * otherwise all entries are returned. Includes entry details and data fields
     * @param maxItems specification of maxItems is always recommended for performance
     * @param oldestFirst - set false if you're interested in most recent entries only
     * @return InfoTable in format of typed stream entry + added stream fields
     * @throws Exception if an error occurs
     */
    InfoTable getEntriesWithData(int maxItems, boolean oldestFirst) throws Exception;

    /**
     * Retrieves stream entries (entry details only) from the Stream, limited by the specified value otherwise all entries are returned
     * @param maxItems specification of maxItems is always recommended for performance
     * @param oldestFirst - set false if you're interested in most recent entries only
     * @return InfoTable in format of typed stream entry
     * @throws Exception if an error occurs
     */
    InfoTable getEntries(int maxItems, boolean oldestFirst) throws Exception;

    /**
     * Retrieves stream entries (data only) from the Stream, limited by the specified value otherwise all entries are returned
     * @param maxItems specification of maxItems is always recommended for performance
     * @param oldestFirst - set false if you're interested in most recent entries only
     * @return InfoTable in stream definition format
     * @throws Exception if an error occurs
     */
    InfoTable getData(int maxItems, boolean oldestFirst) throws Exception;

    /**
     * Purges all entries between the specified time interval
     * @param start input start time
     * @param end input end time
     * @throws Exception if an error occurs
     */
    void purgeBetween(final DateTime start, final DateTime end, boolean runImmediate)throws Exception ;

    /**
     * Queues the stream entry for update
     *
     * @param entry input stream entry
     * @throws Exception if entry cannot be queued or written
     */
    void queueEntryForUpdate(StreamEntry entry, String streamEntryId)throws Exception ;

    /**
     * Returns an iterator for Stream entries within the specified timespan
     *
     * @param timespan input timespan
     * @return iterator
     * @throws Exception if an error occurs
     */
    IDataEntryCloseableIterator<StreamEntry> getEntryIterator(Timespan timespan)throws Exception;

    /**
     * Returns an iterator for Stream entries within the specified timespan
     *
     * @param timespan input timespan
     * @return iterator
     * @throws Exception if an error occurs
     */
    IDataEntryCloseableIterator<StreamEntry> getEntryIterator(Timespan timespan, SerializationOptions options)throws Exception;

    /**
     * Validates and updates the tags of each of the entries
     *
     * @param entries A list of StreamEntry
     * @throws Exception if an error occurs
     */
    void validateAndUpdateTagsForStreamEntries(List<StreamEntry> entries)throws Exception;

}
