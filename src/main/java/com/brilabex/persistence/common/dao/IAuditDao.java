package com.brilabex.persistence.common.dao;

import com.brilabex.common.exceptions.DataAccessException;
import com.brilabex.persistence.common.IAuditQueryBuilder;
import com.brilabex.persistence.common.sql.SqlEntryIterator;
import com.brilabex.common.exceptions.BulkInsertException;
import com.brilabex.system.subsystems.audit.data.AuditEntry;

import java.util.List;

import org.joda.time.DateTime;

/**
 * This interface defines the contract necessary to define any kind of Audit Dao.
 */
public interface IAuditDao {

    /**
     * @return The String ID of the saved entry.
     */
    String save(AuditEntry entity) throws DataAccessException;

    /**
     * Bulk form of save. A failure in the batch is reported as BulkInsertException.
     */
    void save(List<AuditEntry> entries) throws BulkInsertException, DataAccessException;

    AuditEntry getEntryById(String entryId) throws DataAccessException;

    long getEntryCount() throws DataAccessException;

    /**
     * Counts only the entries matching the builder's criteria.
     */
    long getEntryCount(IAuditQueryBuilder queryBuilder) throws DataAccessException;

    /**
     * Deletes entries older than purgeBefore.
     */
    void purgeEntries(DateTime purgeBefore) throws DataAccessException;

    SqlEntryIterator<AuditEntry> getAuditEntries(IAuditQueryBuilder queryBuilder) throws DataAccessException;
}
