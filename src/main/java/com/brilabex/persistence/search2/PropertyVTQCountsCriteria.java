/*
 * Wraps a Query parsed from JSON, or an empty Query when no JSON is given, and checks that its
 * filters fit a property count search. Construction parses at once, so parse errors surface from
 * Builder.build. validate flattens the filter tree with getFilters, which also groups each
 * collection's direct leaf filters under a random key. It then checks each leaf's field name and
 * filter type, and each group for duplicate names and for an indexed flag combined with an
 * unindexable base type, gathering all errors into one logged message and a single
 * IllegalArgumentException.
 */
package com.brilabex.persistence.search2;

import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.provider.QueryCriteria;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.data.filters.FilterCollection;
import com.brilabex.types.data.filters.IFilter;
import com.brilabex.types.data.filters.LikeFilter;
import com.brilabex.types.data.filters.RangeFilter;
import com.brilabex.types.data.queries.Query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.slf4j.Logger;

public final class PropertyVTQCountsCriteria extends QueryCriteria{
	protected static final Logger __errLogger = LogUtilities.getInstance().getErrorLogger(PropertyVTQCountsCriteria.class);
	
    /**
     * Set once in the constructor and never replaced.
     */
    private Query _query;

    /**
     * Use the Builder to create a new instance of this class.
     */
	private PropertyVTQCountsCriteria(JSONObject queryJSON) throws Exception {
		this._query = this.createQueryFromJsonObject(queryJSON);
	}
	
	public Query getQuery() {
		return _query;
	}

	private Query createQueryFromJsonObject(JSONObject queryJSON) throws Exception {
		Query query = null;
        if (queryJSON != null) {
            query = new Query(queryJSON);            
        } else {
            query = new Query();
        }
        
        // parseQuery runs on both paths; any exception it throws propagates out of the constructor
        // and build.
        query.parseQuery();
		return query;
	}
	
	 
	/**
	 * Returns normally when there are no filters or no errors; every error is collected before one
	 * exception is thrown.
	 */
	public void validate() {
		Query query = this.getQuery();
		ArgumentValidator.validateNotNull(query, "criteria query was null");
        
		IFilter filterCollection = query.getFilters();
		if ( filterCollection == null) return;
		
		Map<String, List<IFilter>> collectionFilters = new HashMap<>();
		// The single top filter becomes a one-element stream, and get(0) takes its flattened
		// leaves; example: a collection holding LikeFilter a and a collection with RangeFilter b
		// yields [a, b], with groups {k1:[a], k2:[b]}.
		List<IFilter> filters = Arrays.asList(filterCollection).stream()
			                        .map( f -> this.getFilters(f,collectionFilters))
			                        .collect(Collectors.toList())
			                        .get(0); // ignore outer collection wrapper
        
        StringBuilder strBuilder = new StringBuilder();
        if(filters != null){
            for(IFilter filter: filters){
            	String fieldName = filter.getFieldName();
                //Validate
                if( Arrays.stream(PropertyVTQCountSearchTuple.FieldNames.values()).noneMatch(val -> val.name().equalsIgnoreCase(fieldName))){
                    addValidationError(strBuilder,"Invalid FieldName",fieldName);
                    continue;
                }
                // A LikeFilter must be inclusive and a RangeFilter must use EQ; any other filter
                // type is rejected.
                if(filter instanceof LikeFilter){
                    if(!((LikeFilter) filter).isInclusive()){
                    	addValidationError(strBuilder,"Invalid Filter Type For",fieldName);
                    }
                } else if(filter instanceof RangeFilter){
                    if(!((RangeFilter) filter).getMatchTypeEnum().equals(RangeFilter.Type.EQ)){
                    	addValidationError(strBuilder,"Invalid Filter Type For",fieldName);
                    }
                } else{
                    addValidationError(strBuilder,"Filter Type Not Supported",fieldName);
                }

                //Validate Base Type
                if(PropertyVTQCountSearchTuple.FieldNames.PROPERTYBASETYPE.name().equalsIgnoreCase(fieldName)){
                	String value = filter.getFilterExpression();
                    //it didnt match input base type then error
                    if(BaseTypes.GetPropertyDefinitionBaseTypeList().stream()
                            .noneMatch(val->val.equalsIgnoreCase(value))){
                    	addValidationError(strBuilder,"Invalid Base Type For",fieldName);
                    }
                }

                //Validate Boolean
                if(PropertyVTQCountSearchTuple.FieldNames.PROPERTYISINDEXED.name().equalsIgnoreCase(fieldName)){
                    // Only a RangeFilter is accepted for the indexed flag, so an inclusive
                    // LikeFilter on this field passes the type check above but fails here.
                    if(!(filter instanceof RangeFilter)){
                    	addValidationError(strBuilder,"Invalid Filter Type For",fieldName);
                    }
                }
            }

            // Checks run within each group only, so the same field name in two different
            // collections is not reported; example: two PROPERTYNAMEMASK filters in one collection
            // give "Duplicate FieldName In Same Filter PROPERTYNAMEMASK".
            collectionFilters.forEach((id,filterList) -> {
            	//Validate Duplicates
                List<String> fieldNameDuplicates =
                		filterList.stream()
                		.map(val->val.getFieldName())
                		.collect(Collectors.groupingBy(Function.identity(), Collectors.counting()))
                		.entrySet()
                		.stream()
                		.filter(count-> count.getValue() > 1)
                		.map(Map.Entry::getKey)
                		.collect(Collectors.toList());
                if(!fieldNameDuplicates.isEmpty()){
                	addValidationError(strBuilder,"Duplicate FieldName In Same Filter",String.join(",", fieldNameDuplicates));
                }

                //An indexed-property filter can not be combined with an unindexable base type
                boolean hasPropertyIsIndexed = filterList.stream()
                        .map(item->item.getFieldName())
                        .anyMatch(name -> PropertyVTQCountSearchTuple.FieldNames.PROPERTYISINDEXED.name().equalsIgnoreCase(name) );

                // Base type filters are checked against unindexable types only when their group
                // also filters on the indexed flag.
                if(hasPropertyIsIndexed){

                    for(IFilter indexFilter : filterList){
                        if(PropertyVTQCountSearchTuple.FieldNames.PROPERTYBASETYPE.name().equalsIgnoreCase(indexFilter.getFieldName())){
                        	String value = indexFilter.getFilterExpression();
                            if(BaseTypes.UNINDEXABLE_PROPERTY_TYPES.stream()
                                    .anyMatch(val ->val.friendlyName().equalsIgnoreCase(value))){

                            	addValidationError(strBuilder,"Not Indexable BaseType",indexFilter.getFieldName());
                            }
                        }
                    }
                }
            });
        }
        
        // The detailed errors go to the log, while the exception carries only a general message.
        if(strBuilder.length() > 0){
            __errLogger.error("Validation Errors Found: {}",strBuilder);
            throw new IllegalArgumentException("Invalid Filter Specified");
        }
	}

	/**
	 * Returns the leaf filters depth first; each FilterCollection gets a fresh UUID key so its
	 * direct leaf children form one group, and a collection holding only nested collections adds
	 * no group.
	 */
	private List<IFilter> getFilters(IFilter filter, Map<String, List<IFilter>> collectionFilters){
        List<IFilter> results = new ArrayList<>();
        if (filter instanceof FilterCollection) {
            //Randomize to unique filters
            String idx = UUID.randomUUID().toString();
            List<IFilter> filterList = collectionFilters.get(idx);

            for(IFilter f : ((FilterCollection) filter).getFilters()){
                if(!(f instanceof FilterCollection)){
                    if(filterList == null){
                        filterList = new ArrayList<>();
                    }

                    filterList.add(f);
                    collectionFilters.put(idx,filterList);
                }

                // Leaves are recursed into as well, which returns each one as a single-element
                // list.
                results.addAll(getFilters(f,collectionFilters));
            }
        } else {
            results.add(filter);
        }

        return  results;
    }
	
    private void addValidationError(StringBuilder strBuilder, String msg, String source){
        // Each error starts with a line separator, so the logged text begins with a line break.
        strBuilder.append(System.getProperty("line.separator"));
        strBuilder.append(msg);
        strBuilder.append(" ");
        strBuilder.append(source);
    }

    public static class Builder 
    {
        private JSONObject _queryJson;

        public Builder() {
        }

        public Builder withQueryJSON( final JSONObject queryJson) {
        	// Null is ignored, keeping any JSON set earlier; with none set, build yields an empty
        	// Query.
        	if ( queryJson != null) this._queryJson = queryJson;
        	return this;
        }

        public PropertyVTQCountsCriteria build() throws Exception {
            return new PropertyVTQCountsCriteria(this._queryJson);
        }
    }
}
