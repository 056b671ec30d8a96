/*
 * Runs a property count for given criteria in one call. It builds a perspective instruction from
 * an empty list and a request with an empty DataShapeDefinition and the criteria, then fetches the
 * search provider from PlatformSubsystem and hands both to PropertyVTQCountsProcessor.
 */
package com.brilabex.persistence.search2;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.persistence.provider.IModelAndIndexedPropertySearchProvider;
import com.brilabex.persistence.search2.instruction.PropertyVTQCountPerspectiveInstruction;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;

import java.util.Collections;

public final class PropertyVTQCountsUtilities {
    /**
     * Does not call validate on the criteria; callers that need the filter checks call it first,
     * and null criteria leave the request without criteria.
     */
    public static final long executePropertyValueCount(final PropertyVTQCountsCriteria criteria) throws Exception 
    {
        PropertyVTQCountPerspectiveInstruction perspectiveInstruction = null;
        perspectiveInstruction = new PropertyVTQCountPerspectiveInstruction(Collections.emptyList());

        PropertyVTQCountSearchRequest.Builder searchRequestBuilder = null;
        searchRequestBuilder = new PropertyVTQCountSearchRequest.Builder(perspectiveInstruction,new DataShapeDefinition());
        searchRequestBuilder.withCriteria(criteria);
        
        PropertyVTQCountSearchRequest searchRequest = null;
        searchRequest = searchRequestBuilder.build();    

        IModelAndIndexedPropertySearchProvider provider = null;
        // The provider is fetched on each call, and the processor constructor applies
        // validateNotNull to it.
        provider = PlatformSubsystem.getModelAndIndexedPropertySearchProvider();
        
        // this class uses the provider to process the query
        PropertyVTQCountsProcessor queryProcessor = null;
        queryProcessor = new PropertyVTQCountsProcessor(searchRequest,provider);
        
        return queryProcessor.processQuery();
    }
}
