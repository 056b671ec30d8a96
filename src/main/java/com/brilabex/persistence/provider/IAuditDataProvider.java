package com.brilabex.persistence.provider;

import com.brilabex.common.exceptions.DataAccessException;
import com.brilabex.persistence.common.ExecutionContext;
import com.brilabex.common.exceptions.BulkInsertException;
import com.brilabex.system.subsystems.audit.data.AuditEntry;
import com.brilabex.types.primitives.structs.Timespan;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Audit trail storage. Supports bulk insert with per-entry failure reporting, purge by age,
 * timespan retrieval and criteria queries.
 */
public interface IAuditDataProvider extends IDataProvider<AuditEntry, String> {

    /**
     * Deletes audit trail entries older than the given date
     */
    void purgeEntries(DateTime before) throws DataAccessException;

    /**
     * Retrieves entries between a timespan
     */
    List<AuditEntry> getEntriesBetween(Timespan timespan) throws DataAccessException;

    /**
     * Retrieve AuditEntries that match some query.
     * Set parameters in the queryCriteria of the query
     *
     */
    List<AuditEntry> queryEntries(AuditQueryCriteria queryCriteria, ExecutionContext executionContext) throws Exception;


    /**
     * Adds a collection of LogEntries to the persistance layer for auditing purposes. If any of the entries fail, they should be collected and a bulkinsertexeption thrown. The client
     * will then be able to try again an insert for only those items that were not persisted successfully
     *
     * @throws DataAccessException
     * @throws BulkInsertException
     */
    void addEntries(List<AuditEntry> entries) throws DataAccessException, BulkInsertException;

    /**
     * Returns an estimate of how many total entries are in the audittrail table
     *
     * @throws DataAccessException
     */
    long getEntryCount() throws DataAccessException;

    /**
     * Count limited by the given criteria and execution context. The no-argument overload returns
     * an estimate for the whole table.
     */
    long getEntryCount(AuditQueryCriteria filter, ExecutionContext executionContext) throws Exception;
}
