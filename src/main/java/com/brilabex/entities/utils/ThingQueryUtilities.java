package com.brilabex.entities.utils;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.collections.PropertyDefinitionCollection;
import com.brilabex.persistence.search2.ThingModelAndIndexedPropertySearchRequest;
import com.brilabex.persistence.search2.hint.ParentNodeNameHint;
import com.brilabex.persistence.search2.instruction.ParentEntityPerspectiveInstruction;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.NetworkManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.things.Thing;
import com.brilabex.things.cache.PropertyValueCache;
import com.brilabex.things.cache.PropertyValueCacheFactory;
import com.brilabex.types.InfoTable;
import com.brilabex.types.NamedObject;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.filters.FilterCollection;
import com.brilabex.types.data.filters.IFilter;
import com.brilabex.types.data.filters.LikeFilter;
import com.brilabex.types.data.queries.Query;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.ISort;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.VTQ;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Static helpers that query the Things implementing a parent entity: one path hands the work to
 * the indexed search provider, the other filters in memory in batches.
 */
public class ThingQueryUtilities
{
    private static final Logger LOG = LogUtilities.getInstance().getApplicationLogger(ThingQueryUtilities.class);
    
    private static final PropertyValueCache PROPERTY_VALUE_CACHE = PropertyValueCacheFactory.getPropertyValueCache();
    
    /**
     * Optimized version of queryImplementingThings, using indexed property search service to gather Thing model and initial property values
     * 
     * @param parentEntity The RootEntity with respect to which the Thing is queried. It must be non-null.
     * @param nMaxItems The maximum number of items that should be returned. Must be between 0 and Integer.MAX_VALUE (inclusive).
     * @param tagsToCompare The Tags or TagCollection by which to filter.
     * @param nameMask The nameMask argument is specified, we will further filter the things by name.
     * @param query Filters and sorts to apply.
     * @param withData Whether to retrieve the property values
     * @param withPermissions Whether to return read, update, and delete permission details as well
     * @param basicPropertyNames Basic properties (value, dataChangeThreshold, etc.) to retrieve. If null, all base props are retrieved.
     * @param propertyNames (optional) names of the properties to query, if null all are used
     * @param networkName the name of the network to apply when verifying visibility
     * @param networkParentNode the name of the parent node on the network to be used to determine visibility
     * @param networkMaxDepth the max levels on a network a node can be from the source to be considered within the network
     * @param offset the index offset for paging results
     * @return the query result
     * @throws Exception upon error during query operation
     */
    public static final Map<String, Object> queryImplementingThingsOptimized(EntityReference parentEntity, int nMaxItems, TagCollection tagsToCompare, String nameMask, Query query, boolean withData, boolean withPermissions, Collection<String> basicPropertyNames, Collection<String> propertyNames, String networkName, String networkParentNode, int networkMaxDepth, int offset) throws Exception{
        ArgumentValidator.validateNotNull(parentEntity, "parentEntity cannot be null");
        // Zero is accepted here; the value is passed through unchanged as the search limit.
        ArgumentValidator.validateRange(nMaxItems, 0, Integer.MAX_VALUE, "nMaxItems must be between (inclusive) 0 and 2147483647");
        ParentEntityPerspectiveInstruction parentEntityPerspectiveInstruction = new ParentEntityPerspectiveInstruction(parentEntity);
        PropertyDefinitionCollection propertyDefinitions = parentEntityPerspectiveInstruction.getPropertyDefinitions();
        Set<String> requestedBasicPropertyNames;
        // A null argument means every basic property. The names are copied into a new set, so the
        // caller's collection is never changed.
        if (basicPropertyNames == null) {
            requestedBasicPropertyNames = new HashSet<>(RootEntity.BASIC_PROPERTY_DEFINITIONS.keySet());
        }
        else {
            requestedBasicPropertyNames = new HashSet<>(basicPropertyNames);
        }
        
        Set<String> requestedPropertyNames;
        // A null argument means every property defined on the parent. Otherwise each name must
        // exist on the parent, and the first unknown name fails the call. Duplicate names collapse
        // in the set.
        if(propertyNames == null){
            requestedPropertyNames = propertyDefinitions.values().stream().map(NamedObject::getName).collect(Collectors.toSet());
        }else{
            requestedPropertyNames = new HashSet<>();
            for(String property : propertyNames){
                PropertyDefinition propertyDef = propertyDefinitions.get(property);
                
                ArgumentValidator.validateNotNull(propertyDef, "A property specified in propertyNames doesn't exist on the entity");
                requestedPropertyNames.add(property);
            }
        }
        
        // Built before the query is parsed, because parseQuery needs this shape.
        DataShapeDefinition resultDefinition = buildResultDefinition(parentEntity, propertyDefinitions, withData, withPermissions, requestedBasicPropertyNames, requestedPropertyNames);
        
        ThingModelAndIndexedPropertySearchRequest.Builder searchRequestBuilder = new ThingModelAndIndexedPropertySearchRequest.Builder(parentEntityPerspectiveInstruction, resultDefinition)
            .requestedBasicPropertyNames(requestedBasicPropertyNames)
            .requestedPropertyNames(requestedPropertyNames)
            .withData(withData)
            .withPermissions(withPermissions)
            .tags(tagsToCompare)
            .nameMask(nameMask)
            .offset(offset)
            .limit(nMaxItems);
        
        // With a parent node given, visibility on the network is limited to nodes at most
        // networkMaxDepth levels from it.
        if (networkParentNode != null)
        {
            searchRequestBuilder.networkName(networkName, new ParentNodeNameHint(networkParentNode, networkMaxDepth));
        }
        else
        {
            searchRequestBuilder.networkName(networkName);
        }
        
        if (query != null) {
            query.parseQuery(resultDefinition);
            
            searchRequestBuilder.sort(query.getSorters())
                .filter(query.getFilters())
                .withQueryOptimizationDisabled(query.shouldHaveQueryOptimizationDisabled());
        }
        
        ThingModelAndIndexedPropertySearchRequest thingModelAndIndexedPropertySearchRequest = searchRequestBuilder.build();
        QueryImplementingThingsOptimizedProcessor queryImplementingThingsOptimizedProcessor = new QueryImplementingThingsOptimizedProcessor(
                    thingModelAndIndexedPropertySearchRequest,
                    PlatformSubsystem.getModelAndIndexedPropertySearchProvider(),
                    PROPERTY_VALUE_CACHE, 
                    BrilaBexEntityManager.getInstance(),
                    ThingManager.getInstance(),
                    NetworkManager.getInstance()
                    );
        
        return queryImplementingThingsOptimizedProcessor.processQuery();
    }
    
    /**
     * Converts service inputs and runs queryImplementingThingsOptimized with them
     * 
     * @param parentEntity The parent entity
     * @param maxItems The maximum number of items to return
     * @param tags The tags of the entity
     * @param nameMask The expression used to filter the items by name
     * @param query The query to apply
     * @param withPermissions Whether to return read, update, and delete permission details as well.
     * @param basicPropertyNames Basic properties (value, dataChangeThreshold, etc.) to retrieve. If null, all base props are retrieved.
     * @param propertyNames (optional) InfoTable of the property definitions to query, if null all are used
     * @param networkName the name of the network to apply when verifying visibility
     * @param networkParentNode the name of the parent node on the network to be used to determine visibility
     * @param networkMaxDepth the max levels on a network a node can be from the source to be considered within the network
     * @param offset the index offset for paging results
     * @return the query result
     * @throws Exception If a problem occurs
     */
    public static Map<String, Object> executeQueryImplementedThingsOptimized(EntityReference parentEntity, Double maxItems, TagCollection tags, String nameMask, JSONObject query, Boolean withPermissions, InfoTable basicPropertyNames,
            InfoTable propertyNames, String networkName, String networkParentNode, int networkMaxDepth, Double offset)
            throws Exception
    {
        // A null maxItems means 500. A fractional value is truncated, for example 10.9 becomes 10.
        int nMaxItems = (maxItems == null) ? 500 : maxItems.intValue();
        Query rawQuery = null;

        if (query != null)
        {
            rawQuery = new Query(query);
        }

        Set<String> basicPropertyNameSet = getSetFromInfoTable(basicPropertyNames);
        Set<String> propertyNamesSet = getSetFromInfoTable(propertyNames);

        // Data is always requested on this path. withPermissions and offset are unboxed, so both
        // must be non-null.
        return queryImplementingThingsOptimized(parentEntity, nMaxItems, tags, nameMask, rawQuery, true, withPermissions.booleanValue(), basicPropertyNameSet, propertyNamesSet, networkName, networkParentNode, networkMaxDepth, offset.intValue());

    }
    
    /**
     * Helper function to get set of strings from Infotable
     * @param propertyInfoTable - Infotable with property names
     * @return property name Set
     */
    private static Set<String> getSetFromInfoTable(InfoTable propertyInfoTable)
    {
        // A null table yields null rather than an empty set, which the callee reads as "all". An
        // empty table yields an empty set, which requests none.
        Set<String> propertyNameSet = null;

        if (propertyInfoTable != null)
        {
            propertyNameSet = new HashSet<>();
            for (ValueCollection row : propertyInfoTable.getRows())
            {
                String name = row.getStringValue("name");
                propertyNameSet.add(name);
            }
        }

        return propertyNameSet;
    }
    
    /**
	 * Queries Thing and ConfiguredThing instances using the specified filter, returning those that match and whose Tags match the
	 * provided list of Tags. In addition, a nameMask argument is specified, we will further filter the things by name
	 * @param parentEntity
	 *            The RootEntity with respect to which the Thing is queried. It must be non-null.
	 * @param propertyDefinitions
	 *            Table of the Property definitions in the parent
	 * @param nMaxItems
	 *            The maximum number of items that should be returned. Must be between 0 and Integer.MAX_VALUE (inclusive).
	 * @param tagsToCompare
	 *            The Tags or TagCollection by which to filter.
	 * @param query
	 *            Filters and sorts to apply
	 * @param withData
	 *            Whether to retrieve the property values
	 * @param withPermissions Whether to return read, update, and delete permission details as well.
	 * @param basicPropertyNames
	 *            Basic properties (value, dataChangeThreshold, etc.) to retrieve. If null, all base props are retrieved.
	 * @return The query results, if any. Note that the return InfoTable will never be null, even if
	 *         no objects are returned.
	 * @throws Exception
	 */
	public static final InfoTable queryImplementingThings(EntityReference parentEntity, PropertyDefinitionCollection propertyDefinitions, int nMaxItems, TagCollection tagsToCompare, String nameMask, Query query, boolean withData, boolean withPermissions, Collection<String> basicPropertyNames, Collection<String> propertyNames) throws Exception {
		ArgumentValidator.validateNotNull(parentEntity, "parentEntity cannot be null");
		ArgumentValidator.validateNotNull(propertyDefinitions, "propertyDefinitions cannot be null");
		ArgumentValidator.validateRange(nMaxItems, 0, Integer.MAX_VALUE, "nMaxItems must be between (inclusive) 0 and 2147483647");
		
		Set<String> requestedBasicPropertyNames;
		if (basicPropertyNames == null) {
			requestedBasicPropertyNames = new HashSet<>(RootEntity.BASIC_PROPERTY_DEFINITIONS.keySet());
		} else {
			requestedBasicPropertyNames = new HashSet<>(basicPropertyNames);
		}
		
		Set<String> requestedPropertyNames;
		if(propertyNames == null){
			requestedPropertyNames = propertyDefinitions.values().stream().map(NamedObject::getName).collect(Collectors.toSet());
		}else{
			// Unlike the optimized path, names are not checked against the parent here.
			// buildResultDefinition rejects unknown names only when withData is true.
			requestedPropertyNames = new HashSet<>(propertyNames);
		}
		
		DataShapeDefinition resultDefinition = buildResultDefinition(parentEntity, propertyDefinitions, withData, withPermissions, requestedBasicPropertyNames, requestedPropertyNames);
		InfoTable result = new InfoTable(resultDefinition);
		
        IFilter filters;
        ISort sorters;
        if (query == null) {
        	filters = null;
        	sorters = null;
        } else {
            query.parseQuery(result);
            filters = query.getFilters();
            sorters = query.getSorters();
        }
        
        // We need to check to see if any filter properties haven't been requested and figure out if we need custom base properties
        Set<String> propertyNamesRequestedInFilter = getFieldNamesFromFilter(filters);
        final Set<String> basicPropertyNamesInFilter = new HashSet<>();
        final Set<String> propertyNamesInFilter = new HashSet<>();
        propertyNamesRequestedInFilter.forEach(propertyName -> {
        	if (RootEntity.BASIC_PROPERTY_DEFINITIONS.keySet().contains(propertyName)) {
        		basicPropertyNamesInFilter.add(propertyName);
        	} else {
        		propertyNamesInFilter.add(propertyName);
        	}
        });
        
        // Parallel streams started from a task in this pool run on its workers rather than the
        // common pool. The pool is shut down in the finally block whether or not the query
        // succeeds.
        ForkJoinPool forkJoinPool = new ForkJoinPool();
    	try {
			// ThreadLocal values do not pass to pool threads, so the caller's context is captured
			// here and set again inside each stream lambda.
			SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
			ThingManager thingManager = ThingManager.getInstance();
			
			List<Thing> visibleImplementingThings = queryVisibleImplementingThings(parentEntity, nameMask, tagsToCompare, securityContext);
			
			// Requested and filter-only properties are read in one cache call per batch.
			Set<String> prefetchPropertyNames = new HashSet<>();
			prefetchPropertyNames.addAll(requestedPropertyNames);
			prefetchPropertyNames.addAll(propertyNamesInFilter);
			
			int prefetchBatchSize = PlatformSettings.getInstance().getQueryPrefetchBatchSize();
			// Example: 5 Things with a batch size of 2 give batches of 2, 2 and 1.
			List<List<Thing>> thingBatches = buildThingBatches(visibleImplementingThings, prefetchBatchSize);
			
			int nItemCount = 0; 
			LOG.debug("Beginning Thing query over {} Things with batch sizes of {}.", visibleImplementingThings.size(), prefetchBatchSize);
			for (List<Thing> thingBatch : thingBatches) {
				LOG.debug("Processing query batch containing {} Things.", thingBatch.size());
				
				Set<String> thingNames = thingBatch.stream().map(NamedObject::getName).collect(Collectors.toSet());
				
				Map<String, Map<String, VTQ>> thingPrefetches = PROPERTY_VALUE_CACHE.getAll(thingNames, prefetchPropertyNames);
				
				Stream<Thing> filteredThingStream;
				if (filters != null) {
					filteredThingStream = thingBatch.parallelStream().filter(thing -> {
						Map<String, VTQ> prefetch = thingPrefetches.get(thing.getName());
						
						// A worker thread may still hold a context left by an earlier task. It is
						// compared by reference and replaced whenever it differs.
						if (ThreadLocalContext.getSecurityContext() == null || ThreadLocalContext.getSecurityContext() != securityContext) {
							ThreadLocalContext.setSecurityContext(securityContext);
						}
						
						try {
							return evaluateFilter(thing, withData, filters, basicPropertyNamesInFilter, propertyNamesInFilter, prefetch);
						} catch (Exception e) {
							// Lambdas cannot throw checked exceptions. The wrapper reaches the
							// outer catch through get().
							throw new RuntimeException("Error occurred while evaluating filter", e);
						}
					});
				} else {
					filteredThingStream = thingBatch.parallelStream();
				}
				
				Stream<ValueCollection> resultRowStream = filteredThingStream.map(thing -> {
					Map<String, VTQ> prefetch = thingPrefetches.get(thing.getName());
					if (ThreadLocalContext.getSecurityContext() == null || ThreadLocalContext.getSecurityContext() != securityContext) {
						ThreadLocalContext.setSecurityContext(securityContext);
					}
					
					try {
						return createResultRow(thing, withData, withPermissions, requestedBasicPropertyNames, requestedPropertyNames, thingManager, prefetch);
					} catch (Exception e) {
						throw new RuntimeException("Error occurred while creating result row", e);
					}
				}).limit(nMaxItems <= 0 ? 1 : nMaxItems);
				
				// get() blocks until the batch is done and rethrows any row failure as an
				// ExecutionException.
				List<ValueCollection> resultRows = forkJoinPool.submit(
						() -> resultRowStream.collect(Collectors.toList()))
						.get();
				
				for (ValueCollection resultRow : resultRows) {
					result.addRow(resultRow);
					++nItemCount;
					if (nItemCount >= nMaxItems) {
						break;
					}
				}
				
				if (nItemCount >= nMaxItems) {
					break;
				}
			}
		} catch (Exception ex) {
            LOG.error("Error occured while querying implementing things.", ex);
            // The rethrown exception carries only the message. The full cause is logged just
            // above.
            throw new Exception("Unable to query implementing things : " + ex.getMessage());
        } finally {
    		forkJoinPool.shutdownNow();
    	}
		
		LOG.debug("Query on implementing Things complete, sorting and returning results.");
		
		// Sorting runs after the limit. It orders only the rows already collected in
		// implementing-entity order and does not decide which rows are kept.
		if (sorters == null) {
			// Sort by name by default only if there is no sorter
			SortCollection sorts = new SortCollection();
			sorts.addSort(new GenericSorter("name", true, false));
			result.sortRows(sorts);
		} else {
			result.sortRows(sorters);
		}
		
		return result;
	}
    
    /**
     * Splits the list into consecutive chunks of batchSize, with the last chunk holding the
     * remainder. An empty list gives no batches. batchSize must be positive, because the modulo
     * fails on zero.
     */
    private static List<List<Thing>> buildThingBatches(List<Thing> things, int batchSize) {
    	List<List<Thing>> thingBatches = new ArrayList<>();
    	List<Thing> thingBatch = null;
    	
    	for (int thingIndex = 0; thingIndex < things.size(); ++thingIndex) {
    		if (thingIndex % batchSize == 0) {
    			thingBatch = new ArrayList<>();
    			thingBatches.add(thingBatch);
    		}
    		
    		thingBatch.add(things.get(thingIndex));
    	}
    	
    	return thingBatches;
    }

	/**
	 * Starts from the permissions or plain list shape. Requested properties are added as fields
	 * only when withData is true. Every requested basic name must be a known basic property. Basic
	 * fields that were not requested are removed, so rows and shape match.
	 */
	private static DataShapeDefinition buildResultDefinition(EntityReference parentEntity, PropertyDefinitionCollection propertyDefinitions, boolean withData, boolean withPermissions, Collection<String> requestedBasicPropertyNames, Collection<String> requestedPropertyNames) throws Exception, InvalidRequestException {
		String dataShapeName;
		if(withPermissions) {
		    dataShapeName = "RootEntityListWithPermissions";
		} else {
		    dataShapeName = "RootEntityList";
		}
		
		//set the default DS
		InfoTable infoTable = InfoTableInstanceFactory.createInfoTableFromDataShape(dataShapeName);
		DataShapeDefinition dataShapeDefinition = infoTable.getDataShape();

		if (withData) {
		    for (String propertyName : requestedPropertyNames) {
		        PropertyDefinition propertyDefinition = propertyDefinitions.get(propertyName);
		        // A name that is already a field of the list shape passes without a property
		        // definition and adds no new field.
		        if (propertyDefinition == null && !dataShapeDefinition.hasField(propertyName)) {
		            throw new InvalidRequestException("Requested property [" + propertyName + "] not found in " + parentEntity.getType() + " [" + parentEntity.getName() + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		        }
		
		        if (!dataShapeDefinition.hasField(propertyName)) {
		            dataShapeDefinition.addFieldDefinition(new FieldDefinition(propertyDefinition.getName(), propertyDefinition.getBaseType()));
		        }
		    }
		}
		
		//Second validate basic properties
		for (String basicPropertyName : requestedBasicPropertyNames) {
		    if(!RootEntity.BASIC_PROPERTY_DEFINITIONS.keySet().contains(basicPropertyName)) {
		        throw new InvalidRequestException("Requested property [" + basicPropertyName + "] is not a valid basic property", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		    }
		}
		
		for (String basicPropertyName : RootEntity.BASIC_PROPERTY_DEFINITIONS.keySet()) {
			if (!requestedBasicPropertyNames.contains(basicPropertyName)) {
				dataShapeDefinition.getFields().remove(basicPropertyName);
			}
		}
		return dataShapeDefinition;
	}
	
	/**
	 * References that resolve to null are dropped. Visibility is checked against the context
	 * passed in, not the worker thread's context. The name mask and tags then narrow the result
	 * further.
	 */
	private static List<Thing> queryVisibleImplementingThings(EntityReference parentEntity, String nameMask, TagCollection tagsToCompare, SecurityContext securityContext) {
		EntityReferenceCollection implementingThings = BrilaBexEntityManager.getInstance().getImplementingEntities(parentEntity, RelationshipTypes.BrilabexRelationshipTypes.Thing);
		
		Stream<Thing> thingStream = implementingThings.parallelStream().map(entityReference -> (Thing) entityReference.getReferenceDirect()).filter(thing -> thing != null && thing.isVisible(securityContext));
		
		if (!StringUtilities.isNullOrEmpty(nameMask)) {
			// build filter to mask names
			LikeFilter nameFilter = new LikeFilter("name", nameMask, true, true, false);
			thingStream = thingStream.filter(thing -> nameFilter.evaluateValue(new StringPrimitive(thing.getName())));
		}
		if (tagsToCompare != null) {
			thingStream = thingStream.filter(thing -> thing.getTags().matches(tagsToCompare));
		}
		return thingStream.collect(Collectors.toList());
	}
	
	/**
	 * A null filter gives an empty set. Nested filter collections are flattened recursively, and
	 * repeated field names appear once.
	 */
	static final Set<String> getFieldNamesFromFilter(IFilter filter) {
		Set<String> fieldNames = new HashSet<>();
		getFieldNamesFromFilter(filter, fieldNames);
		return fieldNames;
	}
	
	/**
	 * Helper function that goes thru a filter to get the names of the property
	 * @param filter
	 * @param fieldNames
	 */
	private static final void getFieldNamesFromFilter(IFilter filter, Set<String> fieldNames) {
		ArgumentValidator.validateNotNull(fieldNames, "Argument [" + "fieldNames" + "] can not be null.");
		if (filter instanceof FilterCollection) {
			for (IFilter filt : ((FilterCollection)filter).getFilters()) {
				getFieldNamesFromFilter(filt, fieldNames);
			}
		} else if (null != filter) {
			fieldNames.add(filter.getFieldName());
		}
	}
	
	private static boolean evaluateFilter(Thing thing, boolean withData, IFilter filter, Set<String> basicPropertyNamesInFilter, Set<String> propertyNamesInFilter, Map<String, VTQ> prefetch) throws Exception {
		// The row holds only the fields the filter reads, not the full result row.
		ValueCollection resultRow = new ValueCollection();
		resultRow.putAll(thing.toEntityValueCollection(basicPropertyNamesInFilter));
		
		if (withData) {
			// The cast holds because the set passed in is created as a HashSet in
			// queryImplementingThings.
			ValueCollection values = thing.getNamedPropertyValuesAsInfoTableWithPrefetch((HashSet<String>)propertyNamesInFilter, prefetch).getFirstRow();
			
			for (String propertyName : values.keySet()) {
				resultRow.put(propertyName, values.get(propertyName));
			}
		}
		
		return filter.evaluateFilter(resultRow);
	}
	
	private static ValueCollection createResultRow(Thing thing, boolean withData, boolean withPermissions, Set<String> requestedBasicPropertyNames, Set<String> requestedPropertyNames, ThingManager thingManager, Map<String, VTQ> prefetch) throws Exception {
		ValueCollection resultRow = new ValueCollection();
		resultRow.putAll(thing.toEntityValueCollection(requestedBasicPropertyNames));
		if(withData) {
		    ValueCollection values = thing.getPropertyValuesWithPrefetch(requestedPropertyNames, prefetch);
		    for (String propertyName : values.keySet()) {
		    	resultRow.put(propertyName, values.get(propertyName));
		    }
		}
		
		if(withPermissions){
		    addPermissionDetails(thingManager, thing, resultRow);
		}
		
		return resultRow;
	}
    
    /**
     * Adds the read, update and delete permission details of the thing to the result row
     * @param thingManager
     * @param thing
     * @param resultRow
     */
    static final void addPermissionDetails(ThingManager thingManager, Thing thing, ValueCollection resultRow){
        boolean isReadAllowed = false;
        try{
            thingManager.checkReadPermission(thing, false);
            isReadAllowed = true;
        }catch(Exception e){
            //Do Nothing
        }

        boolean isUpdateAllowed = false;
        try{
            thingManager.checkUpdatePermission(thing, false);
            isUpdateAllowed = true;
        }catch(Exception e){
            //Do Nothing
        }

        boolean isDeleteAllowed = false;
        try{
            thingManager.checkDeletePermission(thing, false);
            isDeleteAllowed = true;
        }catch(Exception e){
            //Do Nothing
        }
        
        resultRow.put(PermissionTypes.Read.name().toLowerCase(), new BooleanPrimitive(isReadAllowed));
        resultRow.put(PermissionTypes.Update.name().toLowerCase(), new BooleanPrimitive(isUpdateAllowed));
        resultRow.put(PermissionTypes.Delete.name().toLowerCase(), new BooleanPrimitive(isDeleteAllowed));
    }
}
