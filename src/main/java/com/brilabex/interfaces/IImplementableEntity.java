package com.brilabex.interfaces;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.data.filters.IFilter;

import java.util.Collection;

import org.json.JSONObject;

/**
 * Capitalized methods take service-style boxed arguments and JSON filters. Lowercase overloads
 * take a typed int limit and a parsed IFilter.
 */
@BrilabexExtensionApiClass(since={6,6})
public interface IImplementableEntity {
    /**
     * GetImplementingThings
     * Returns an Infotable with a list of all the Things that implement this Thing Build
     */
    @BrilabexExtensionApiMethod(since={6,6})
    public InfoTable GetImplementingThings() throws Exception;

    @BrilabexExtensionApiMethod(since = {6,6})
    public InfoTable GetImplementingThingsWithData() throws Exception;

    /**          
    * QueryImplementingThings
    * Returns an Infotable with a list of all the Things that implement this Thing Build
    * @param maxItems { baseType : "NUMBER", "aspect" : { "defaultValue" : 1000 } } 
    * @param tags { baseType : "TAGS", "aspect" : { } } 
    * @param query { baseType : "STRING", "aspect" : { } } 
    * @result INFOTABLE
    */
    @BrilabexExtensionApiMethod(since={6,6})
    public InfoTable QueryImplementingThings(Double maxItems, TagCollection tags, String query, JSONObject queryFilters) throws Exception;

    /**          
    * QueryImplementingThingsWithData
    * Returns an Infotable with a list of all the Things that implement this Thing Build along with recent data
    * @param maxItems { baseType : "NUMBER", "aspect" : { "defaultValue" : 1000 } } 
    * @param tags { baseType : "TAGS", "aspect" : { } } 
    * @param query { baseType : "STRING", "aspect" : { } } 
    * @result INFOTABLE
    */
    @BrilabexExtensionApiMethod(since={6,6})
    public InfoTable QueryImplementingThingsWithData(Double maxItems, TagCollection tags, String query, JSONObject queryFilters) throws Exception;

    // Adds dataQuery and sortSpec info tables to choose which data is returned and how rows are
    // sorted.
    @BrilabexExtensionApiMethod(since = {8, 1})
    public InfoTable QueryImplementingThingsWithNamedData(Double maxItems, TagCollection tags, String query, JSONObject filters, InfoTable dataQuery, InfoTable sortSpec) throws Exception;
   
    // Carries the same inputs as the named-data variant, but as name collections instead of info
    // tables.
    public InfoTable queryImplementingThingsWithNamedData(int maxItems, TagCollection tags, IFilter filters, boolean enableSearch, Collection<String> dataQueryNames, Collection<String> sortSpecNames) throws Exception;
    
    public InfoTable queryImplementingThings(int maxItems, TagCollection tags, IFilter filters, boolean enableSearch) throws Exception;
    
    public InfoTable queryImplementingThingsWithData(int maxItems, TagCollection tags, IFilter filters, boolean enableSearch) throws Exception;
    
    // Adds grouping, a count field, a column-collapse threshold and a search level to the
    // named-data inputs.
    @BrilabexExtensionApiMethod(since = {9, 1})
    public InfoTable QueryImplementingThingsOptimized(Double maxItems, TagCollection tags, String query,
                                                         JSONObject queryFilters, Boolean enableSearch, InfoTable dataQuery, InfoTable sortSpec,
                                                         String groupBy, String countField, Integer columnCollapseThreshold, Double searchLevel) throws Exception;
    
    // Takes the same parameters as QueryImplementingThingsOptimized.
    @BrilabexExtensionApiMethod(since = {9, 1})
    public InfoTable QueryImplementingThingsOptimizedWithTotalCount(Double maxItems, TagCollection tags, String query,
            JSONObject queryFilters, Boolean enable_search, InfoTable dataQuery, InfoTable sortSpec,
            String groupBy, String countField, Integer columnCollapseThreshold, Double searchLevel) throws Exception;
}
