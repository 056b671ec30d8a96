package com.brilabex.persistence.common;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.persistence.search.IDataElement;
import com.brilabex.types.TagCollection;

import java.util.LinkedHashSet;

import org.joda.time.DateTime;

/**
 * Encapsulates a whole implementations of data service
 */
@BrilabexExtensionApiClass(since = {6, 6})
public interface SearchableDataServiceProvider extends ServiceProvider {

    /**
     * Queries a source for entries with the supplied search criteria
     */
    LinkedHashSet<IDataElement> queryEntries(int maxItems, String source, TagCollection query, LinkedHashSet<String> fieldsToReturn, TagCollection sortFields, DateTime minDate, DateTime maxDate) throws Exception;
    
    /**
     * Queries all sources for enteries with the supplied search criteria
     */
    LinkedHashSet<IDataElement> queryEntries(int maxItems, TagCollection query, LinkedHashSet<String> fieldsToReturn, TagCollection sortFields, DateTime minDate, DateTime maxDate) throws Exception;
}
