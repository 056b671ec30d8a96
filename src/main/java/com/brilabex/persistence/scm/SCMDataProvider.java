/*
 * Declares the abstract operations that concrete SCM stores implement over ISCMEntry objects with
 * String keys: query, count, add, update, and delete either by entry list or by criteria.
 * getInstance picks the concrete provider at runtime. It maps a persistence provider name to its
 * package name, then looks up that package, then asks the package for the data provider registered
 * under the ScmEntry relationship type for that provider name. The result is cast to
 * SCMDataProvider.
 */
package com.brilabex.persistence.scm;

import com.brilabex.persistence.common.BaseDataProvider;
import com.brilabex.persistence.common.ExecutionContext;
import com.brilabex.persistence.provider.PersistenceProviderManager;
import com.brilabex.persistence.provider.PersistenceProviderPackage;
import com.brilabex.persistence.provider.PersistenceProviderPackageManager;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;

import java.util.List;

/**
 * This class defines the operations for accessing campaign and target data.
 */
public abstract class SCMDataProvider extends BaseDataProvider<ISCMEntry, String>
{
    /**
     * Protected message available to subclasses when rejecting a criteria-based delete that
     * carries no filters.
     */
    protected static final String INVALID_ARGUMENTS_FOR_DELETION_ERROR = "Deletion failed, no filters were specified.";

    public abstract List<ISCMEntry> queryEntries(final SCMQueryCriteria queryCriteria, final ExecutionContext context) throws Exception;

    public abstract long getEntryCount(final SCMQueryCriteria queryCriteria, final ExecutionContext context) throws Exception;

    public abstract List<String> addEntries(final List<ISCMEntry> entries, final ExecutionContext context) throws Exception;

    public abstract void updateEntries(final List<ISCMEntry> entries, final ExecutionContext context) throws Exception;

    public abstract void deleteEntries(final List<ISCMEntry> entries, final ExecutionContext context) throws Exception;

    /**
     * Criteria-based overload that deletes the matching entries instead of an explicit list.
     */
    public abstract void deleteEntries(final SCMQueryCriteria queryCriteria, final ExecutionContext context) throws Exception;

    /**
     * Returns the SCM data provider of the package that backs the given persistence provider
     */
    public static SCMDataProvider getInstance(String persistenceProviderName) throws Exception
    {
        String persistenceProviderPackageName = PersistenceProviderManager.getInstance().getPersistenceProviderPackageName(persistenceProviderName);
        PersistenceProviderPackage persistenceProviderPackage = PersistenceProviderPackageManager.getInstance().getEntityDirect(persistenceProviderPackageName);
        // An unknown package name yields null here, and this is reported as an exception that
        // includes the package name.
        if(persistenceProviderPackage == null)
        {
            throw new Exception("Failed to retrieve DataProvider for PersistenceProviderPackage with name '" + persistenceProviderPackageName +
                    "'. PersistenceProviderPackage does not exist.");
        }
        // The cast assumes the package registered an SCMDataProvider subtype for ScmEntry; any
        // other type throws ClassCastException here.
        return (SCMDataProvider) persistenceProviderPackage.getDataProvider(BrilabexRelationshipTypes.ScmEntry, persistenceProviderName);
    }
}
