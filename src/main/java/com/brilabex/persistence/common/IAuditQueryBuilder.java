package com.brilabex.persistence.common;

import com.brilabex.types.data.filters.IFilter;
import com.brilabex.types.data.pagination.IPagination;
import com.brilabex.types.data.sorters.ISort;
import com.brilabex.types.primitives.structs.Timespan;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Fluent builder for audit queries. Each with* method returns a builder so calls can be chained
 * before building.
 */
public interface IAuditQueryBuilder
{
    /** Sets the name of the time field used for the basic time filter of the query */
    IAuditQueryBuilder withTimeFieldName(String name);
    /** Sets the limit on the Query */
    IAuditQueryBuilder withLimit(long limit);
    /** Sets the offset within in the result set to begin the query */
    IAuditQueryBuilder withOffset(long offset);

    /** Set any filters that should be added as part of the query. */
    IAuditQueryBuilder withFilters(IFilter filter);
    /** Set any sorters that should be added as part of the query. */
    IAuditQueryBuilder withSorters(ISort sorter);
    
    /** Sets the minimum time of the records to be queried. */
    IAuditQueryBuilder withStartDate(DateTime startDate);
    /** Sets the maximum time of the records to be queried. */
    IAuditQueryBuilder withEndDate(DateTime endDate);
    /** Sets the minimum and maximum date times of the records to be queried using a Timespan. */
    IAuditQueryBuilder withTimespan(Timespan timespan); 

    /** Restricts the query to records of a single source. */
    IAuditQueryBuilder withSource(String sourceName);
    /** Restricts the query to records from any source provided in the list. */
    IAuditQueryBuilder withSources(Collection<String> sourceNames);
    /** Restricts the query to records from any source matching one of the ids in the list. */
    IAuditQueryBuilder withSourceIds(List<Long> sourceIds);

    /** Selects only those records auditing the given user */
    IAuditQueryBuilder withUserId(Long userId);
    /** Selects only those records in the given category */
    IAuditQueryBuilder withCategory(String category);

    /** Sorts the results on sortField according to ascending and optionally treating text as case insensitive. */
    IAuditQueryBuilder withSort(String sortField, boolean ascending, boolean ignoreCase);
    /** Provides pagination capabilities for auditing entries */
    IAuditQueryBuilder withPagination(IPagination pagination);
    
    /**
     * Binds this builder's values into stmt, starting at parameter index firstPos. JDBC parameter
     * indexes start at 1.
     */
    void setParameters(int firstPos, PreparedStatement stmt, Connection conn) throws SQLException;
    /**
     * Returns SQL whose placeholders setParameters fills, so both must come from the same builder
     * state.
     */
    String buildQuery();
    
}
