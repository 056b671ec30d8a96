/*
 * Runs a property count search request through an IModelAndIndexedPropertySearchProvider, and both
 * are required at construction. processQuery sets its optimization path to DATABASE_QUERY on each
 * call, so it returns the count from the provider's getPropertyVTQCounts.
 */
package com.brilabex.persistence.search2;

import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.persistence.provider.IModelAndIndexedPropertySearchProvider;

public class PropertyVTQCountsProcessor {

    private enum OptimizationPath {
        DATABASE_QUERY,
        MEMORY_AND_CACHE_QUERY
    }

    private final PropertyVTQCountSearchRequest _searchRequest;
    private final IModelAndIndexedPropertySearchProvider _relationshipSearchProvider;

    public PropertyVTQCountsProcessor(final PropertyVTQCountSearchRequest searchRequest,
                                    final IModelAndIndexedPropertySearchProvider relationshipSearchProvider) {
        ArgumentValidator.validateNotNull(searchRequest, 
        		                          "Argument [searchRequest] can not be null.");
        ArgumentValidator.validateNotNull(relationshipSearchProvider,
                                          "Argument [modelAndIndexedPropertySearchProvider] can not be null.");

        this._searchRequest = searchRequest;
        this._relationshipSearchProvider = relationshipSearchProvider;
    }
    
    /**
     * Exceptions thrown by the provider propagate to the caller.
     */
    public long processQuery() throws Exception
    {
    	// The path is fixed here rather than chosen from the request, so the database branch is
    	// the one taken.
    	OptimizationPath optimizationPath = OptimizationPath.DATABASE_QUERY;

        if ( optimizationPath.equals(OptimizationPath.DATABASE_QUERY)) {        	
        	return this._relationshipSearchProvider.getPropertyVTQCounts( this._searchRequest);
        } 
        
        throw new Exception("process query failed");
    }
}
