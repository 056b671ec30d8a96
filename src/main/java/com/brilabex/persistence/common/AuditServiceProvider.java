package com.brilabex.persistence.common;

import com.brilabex.persistence.provider.AuditQueryCriteria;
import com.brilabex.persistence.provider.IDataEntryCloseableIterator;
import com.brilabex.system.subsystems.audit.data.AuditEntry;
import com.brilabex.types.InfoTable;
import com.brilabex.types.primitives.structs.Timespan;

import java.util.List;

import org.joda.time.DateTime;

public interface AuditServiceProvider extends ServiceProvider {
    String addEntry(AuditEntry argEntry) throws Exception;

    void addEntries(List<AuditEntry> argEntries) throws Exception;

    AuditEntry getEntryById(String argId) throws Exception;

    List<AuditEntry> getEntries(int argLimit) throws Exception;

    List<AuditEntry> getEntriesBetween(Timespan argTimespan) throws Exception;

    InfoTable queryEntries(AuditQueryCriteria argCriteria) throws Exception;

    /**
     * Unlike every other method here, this declares no checked exception, so an implementation can
     * only signal failure with an unchecked one.
     */
    IDataEntryCloseableIterator<AuditEntry> getEntryIterator(Timespan argTimespan);

    void purgeEntries(DateTime argDateTime) throws Exception;

    /**
     * Counts are returned as long while getEntries takes an int limit, so a count may exceed any
     * limit that can be requested.
     */
    long getEntryCount() throws Exception;

    /**
     * Returns the count of entries matching the passed query criteria.
     *
     * @param query AuditQueryCriteria containing the query criteria for searching audit logs
     * @return number of audit entries matching query passed
     * @throws Exception {@link Exception}
     */
    long getEntryCount(AuditQueryCriteria query) throws Exception;
}
