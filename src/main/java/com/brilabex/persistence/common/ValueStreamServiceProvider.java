/*
 * Declares value-stream storage, specialising StreamServiceProvider to ValueStreamEntry and
 * addressing entries by a source id and a property name. Callers can count entries, list known
 * sources and their property names, read or query a time span, and purge one range or everything.
 * Every method may throw a checked Exception.
 */
package com.brilabex.persistence.common;

import com.brilabex.metadata.collections.PropertyDefinitionCollection;
import com.brilabex.persistence.provider.IDataEntryCloseableIterator;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.data.queries.Query;
import com.brilabex.types.primitives.structs.Timespan;
import com.brilabex.valuestreams.ValueStreamEntry;

import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;

public interface ValueStreamServiceProvider extends StreamServiceProvider<ValueStreamEntry> {

    int getStreamEntryCountBySource(String sourceId) throws Exception;

    int getStreamEntryCountBySourceAndPropertyName(String sourceId, String propertyName) throws Exception;

    Set<String> getSources() throws Exception;

    Set<String> getPropertyNamesForSource(String sourceId) throws Exception;

    void purgeBetween(String sourceId, String propertyName, DateTime startTime, DateTime endTime, boolean immediate) throws Exception;

    InfoTable queryEntries(Timespan daterange, String sourceId, String propertyName, BaseTypes baseType, Query query, int maxItems,
            boolean includeEmpty) throws Exception;

    List<ValueStreamEntry> getEntriesBetween(String sourceId, String propertyName, Timespan timespan) throws Exception;

    /**
     * Hands back the span's entries through an iterator instead of the fully built List that
     * getEntriesBetween returns.
     */
    IDataEntryCloseableIterator<ValueStreamEntry> getEntryIterator(String sourceId, String propertyName, Timespan timespan) throws Exception;

    /**
     * Unlike queryEntries, which takes one property name and a BaseTypes value, this form queries
     * the properties described by a PropertyDefinitionCollection into one InfoTable.
     */
    InfoTable queryMultiPropertyEntries(Timespan daterange, String sourceId, PropertyDefinitionCollection propertyDefinitions, Query query, int maxItems,
            boolean includeEmpty) throws Exception;

    void purgeAll(boolean immediate) throws Exception;

}
