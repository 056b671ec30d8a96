/*
 * Answers a query for the things that implement a parent entity, returning a map with an InfoTable
 * under "data" and, when one is reported, a total under "count". processQuery first rejects
 * filters or sorts on basic-only properties. interrogateAndRecommend then picks one of two paths:
 * gathering all implementing things in memory, or paging thing names out of the search provider
 * and adding things with no ID. Both paths drop things that fail the name mask, tags, network and
 * permission checks in applyInMemoryFilters. Both then end in cacheSearch, where the property
 * value cache applies the exact filter, sort, offset and limit and createResultRow builds each
 * row. Each instance is built around one request and is meant for a single processQuery call.
 */
package com.brilabex.entities.utils;

import com.brilabex.cache.values.Tuple2;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.connections.ConnectionCollection;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.collections.PropertyDefinitionCollection;
import com.brilabex.networks.Network;
import com.brilabex.persistence.provider.IModelAndIndexedPropertySearchProvider;
import com.brilabex.persistence.search2.ThingModelAndIndexedPropertySearchRequest;
import com.brilabex.persistence.search2.hint.IHint;
import com.brilabex.persistence.search2.hint.ParentNodeNameHint;
import com.brilabex.persistence.search2.instruction.DefaultSortInstruction;
import com.brilabex.persistence.search2.instruction.FilterInstruction;
import com.brilabex.persistence.search2.instruction.Instruction;
import com.brilabex.persistence.search2.instruction.LimitInstruction;
import com.brilabex.persistence.search2.instruction.NameMaskInstruction;
import com.brilabex.persistence.search2.instruction.NetworkNameInstruction;
import com.brilabex.persistence.search2.instruction.OffsetInstruction;
import com.brilabex.persistence.search2.instruction.ParentEntityPerspectiveInstruction;
import com.brilabex.persistence.search2.instruction.PerspectiveInstruction;
import com.brilabex.persistence.search2.instruction.PropertyDefinitionPerspectiveInstruction;
import com.brilabex.persistence.search2.instruction.ReducedFilterInstruction;
import com.brilabex.persistence.search2.instruction.ResultDefinitionInstruction;
import com.brilabex.persistence.search2.instruction.SortInstruction;
import com.brilabex.persistence.search2.instruction.SupportState;
import com.brilabex.persistence.search2.instruction.TagsInstruction;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.NetworkManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.things.Thing;
import com.brilabex.things.cache.PropertyValueCache;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.NamedObject;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.filters.IFilter;
import com.brilabex.types.data.filters.LikeFilter;
import com.brilabex.types.data.sorters.ISort;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;

/**
 * Processes implementing-things queries using a combination of in-memory processing, database operations and
 * the property value cache.
 */
class QueryImplementingThingsOptimizedProcessor {

	private static final Logger LOG = LogUtilities.getInstance().getApplicationLogger(QueryImplementingThingsOptimizedProcessor.class);

	/**
	 * Size of the first database page; LinearOffsetAndLimitIterator grows each later page from
	 * this value.
	 */
	private static final int MAX_DATABASE_RESULT_SIZE = 50000;
	/**
	 * Key used both in the returned map and in the map the property value cache returns from
	 * query.
	 */
	private static final String DATA = "data";
	private static final String COUNT = "count";
	/**
	 * The request whose instructions drive both paths; its support states are read after the
	 * provider has interrogated it.
	 */
	private final ThingModelAndIndexedPropertySearchRequest searchRequest;
	/**
	 * May be null, in which case interrogateAndRecommend always chooses the memory path.
	 */
	private final IModelAndIndexedPropertySearchProvider modelAndIndexedPropertySearchProvider;
	private final PropertyValueCache propertyValueCache;
	private final BrilaBexEntityManager brilaBexEntityManager;
	private final ThingManager thingManager;
	private final NetworkManager networkManager;
	/**
	 * Names that are basic entity properties but not built-in thing properties; processQuery
	 * refuses to filter or sort on these.
	 */
	private final Set<String> basicOnlyPropertyNames;
	/**
	 * Holds the one parent entity of a parent-entity perspective, or is empty, in which case the
	 * memory path and the ephemeral lookup find no things.
	 */
	private final List<EntityReference> parentEntities;
	/**
	 * Definitions that requested, filter and sort property names are resolved against in
	 * cacheSearch; empty unless the perspective carries property definitions.
	 */
	private final PropertyDefinitionCollection propertyDefinitions;

	/**
	 * The search provider is the one collaborator not checked for null.
	 */
	public QueryImplementingThingsOptimizedProcessor(ThingModelAndIndexedPropertySearchRequest searchRequest,
			IModelAndIndexedPropertySearchProvider modelAndIndexedPropertySearchProvider,
			PropertyValueCache propertyValueCache, BrilaBexEntityManager brilaBexEntityManager, ThingManager thingManager,
			NetworkManager networkManager) {
		ArgumentValidator.validateNotNull(searchRequest, "Argument [searchRequest] can not be null.");
		ArgumentValidator.validateNotNull(propertyValueCache, "Argument [propertyValueCache] can not be null.");
		ArgumentValidator.validateNotNull(brilaBexEntityManager, "Argument [brilaBexEntityManager] can not be null.");
		ArgumentValidator.validateNotNull(thingManager, "Argument [thingManager] can not be null.");
		ArgumentValidator.validateNotNull(networkManager, "Argument [networkManager] can not be null.");

		this.searchRequest = searchRequest;
		this.modelAndIndexedPropertySearchProvider = modelAndIndexedPropertySearchProvider;
		this.propertyValueCache = propertyValueCache;
		this.brilaBexEntityManager = brilaBexEntityManager;
		this.thingManager = thingManager;
		this.networkManager = networkManager;

		// For example, a name found in RootEntity.BASIC_PROPERTY_DEFINITIONS and also in
		// Thing.BUILT_IN_PROPERTY_DEFINITIONS is left out of the set.
		this.basicOnlyPropertyNames = RootEntity.BASIC_PROPERTY_DEFINITIONS.keySet().stream()
				.filter(basicPropertyName -> !Thing.BUILT_IN_PROPERTY_DEFINITIONS.containsKey(basicPropertyName)).collect(
						Collectors.toSet());

		// The two instanceof checks are independent, so each field falls back to an empty value
		// when its perspective type does not match.
		PerspectiveInstruction perspectiveInstruction = this.searchRequest.getPerspectiveInstruction();
		if (perspectiveInstruction instanceof ParentEntityPerspectiveInstruction) {
			this.parentEntities = Collections.singletonList(((ParentEntityPerspectiveInstruction) perspectiveInstruction).getParentEntity());
		} else {
			this.parentEntities = Collections.emptyList();
		}
		if (perspectiveInstruction instanceof PropertyDefinitionPerspectiveInstruction) {
			this.propertyDefinitions = ((PropertyDefinitionPerspectiveInstruction) perspectiveInstruction)
					.getPropertyDefinitions();
		} else {
			this.propertyDefinitions = new PropertyDefinitionCollection();
		}
	}

	/**
	 * This class is not reusable.  This should be the only call that happens after constructing this class.
	 *
	 * Depending on what the search provider supports, either the database is queried for thing names and the
	 * remaining instructions are applied in memory, or all implementing things are sifted in memory.  A final
	 * cache search applies the filter, sort, offset and limit.
	 */
	public Map<String, Object> processQuery() throws Exception {
		Optional<ResultDefinitionInstruction> resultDefinitionInstructionOptional = this.searchRequest.getInstruction(
				ResultDefinitionInstruction.class);
		Optional<FilterInstruction> filterInstructionOptional = this.searchRequest
				.getInstruction(FilterInstruction.class);
		Optional<SortInstruction> sortInstructionOptional = this.searchRequest
				.getInstruction(SortInstruction.class);
		Optional<LimitInstruction> limitInstructionOptional = this.searchRequest
				.getInstruction(LimitInstruction.class);

		// The result definition instruction must be present; Optional.get throws
		// NoSuchElementException otherwise.
		InfoTable data = new InfoTable(resultDefinitionInstructionOptional.get().getResultDefinition());

		//If a request comes in for a limit of 0, just return an empty result so not to waste resources. Short circuit at start.
		if (limitInstructionOptional.filter(limitInstruction -> limitInstruction.getLimit() <= 0).isPresent()) {
			// The map returned here cannot be modified and never has a count entry.
			return Collections.singletonMap(DATA, data);
		}

		// Filter and sort field names are merged so that permission checks, cache column selection
		// and the basic-property ban all see the same set.
		Set<String> filterOrSortPropertyNames = new HashSet<>();
		filterInstructionOptional.ifPresent(
				filterInstruction -> filterOrSortPropertyNames.addAll(filterInstruction.getResolvedFieldNames()));
		if (sortInstructionOptional.isPresent()) {
			filterOrSortPropertyNames.addAll(sortInstructionOptional.get().getResolvedFieldNames());
		}
		if (filterOrSortPropertyNames.stream().anyMatch(basicOnlyPropertyNames::contains)) {
			throw new IllegalArgumentException("Filtering or sorting on basic properties is not allowed");
		}

		// Must run before either path, since the database path and the in-memory checks read the
		// support states present after interrogation.
		OptimizationPath optimizationPath = interrogateAndRecommend();

		Tuple2<List<ValueCollection>, Integer> resultRowsAndCount;
		if (optimizationPath.equals(OptimizationPath.DATABASE_THING_NAME_SEARCH)) {
			resultRowsAndCount = executeDatabaseThingNameSearch(filterOrSortPropertyNames);
		} else {
			resultRowsAndCount = executeMemoryAndCacheSearch(filterOrSortPropertyNames);
		}

		// A mutable map is built here so the count entry can be added; it is left out when
		// cacheSearch returned a null count, as it does when no things were visible.
		Map<String, Object> result = new HashMap<>();
		// Rows keep the order cacheSearch returned them in, which is the order the cache produced.
		for (ValueCollection resultRow : resultRowsAndCount._1) {
			data.addRow(resultRow);
		}
		result.put(DATA, data);
		if (resultRowsAndCount._2 != null) {
			result.put(COUNT, resultRowsAndCount._2);
		}

		return result;
	}

	/**
	 * Gathers every thing implementing the parent entities and applies all name mask, tags,
	 * network and permission checks in memory, regardless of support state, since no database
	 * search is used on this path.
	 */
	private Tuple2<List<ValueCollection>, Integer> executeMemoryAndCacheSearch(Set<String> filterOrSortPropertyNames)
			throws Exception {
		Optional<FilterInstruction> filterInstructionOptional = this.searchRequest
				.getInstruction(FilterInstruction.class);
		Optional<SortInstruction> sortInstructionOptional = this.searchRequest.getInstruction(SortInstruction.class);
		Optional<OffsetInstruction> offsetInstructionOptional = this.searchRequest.getInstruction(
				OffsetInstruction.class);
		Optional<LimitInstruction> limitInstructionOptional = this.searchRequest.getInstruction(
				LimitInstruction.class);

		Set<EntityReference> entityReferences = new HashSet<>();
		this.parentEntities.stream().forEach(parentEntityReference -> entityReferences
				.addAll(this.brilaBexEntityManager.getImplementingEntities(parentEntityReference,
						RelationshipTypes.BrilabexRelationshipTypes.Thing)));

		// References whose target does not resolve yield null and are dropped before filtering.
		Stream<Thing> thingStream = entityReferences.parallelStream()
				.map(entityReference -> (Thing) entityReference.getReferenceDirect())
				.filter(thing -> thing != null);
		thingStream = applyInMemoryFilters(thingStream, filterOrSortPropertyNames, true);

		// Keyed by thing name; Collectors.toConcurrentMap throws IllegalStateException if two
		// things share a name.
		Map<String, Thing> visibleImplementingThings = thingStream.collect(
				Collectors.toConcurrentMap(NamedObject::getName, Function.identity()));
		IFilter filter = filterInstructionOptional.map(FilterInstruction::getFilter).orElse(null);
		ISort sort = sortInstructionOptional.map(SortInstruction::getSort).orElse(null);
		// Missing offset and limit fall back to 0 and 500 rows; a zero or negative limit was
		// already handled in processQuery.
		int offset = offsetInstructionOptional.map(OffsetInstruction::getOffset).orElse(0);
		int limit = limitInstructionOptional.map(LimitInstruction::getLimit).orElse(500);

		return cacheSearch(visibleImplementingThings, this.propertyDefinitions, filterOrSortPropertyNames, filter, sort,
				offset, limit);
	}

	/**
	 * Uses the provider only to narrow the set of thing names, fetching every matching name page
	 * by page. It then hands the full set to cacheSearch, which applies the request's own filter,
	 * sort, offset and limit exactly.
	 */
	private Tuple2<List<ValueCollection>, Integer> executeDatabaseThingNameSearch(
			Set<String> filterOrSortPropertyNames) throws Exception {
		Optional<FilterInstruction> filterInstructionOptional = this.searchRequest
				.getInstruction(FilterInstruction.class);
		Optional<SortInstruction> sortInstructionOptional = this.searchRequest.getInstruction(SortInstruction.class);
		Optional<OffsetInstruction> offsetInstructionOptional = this.searchRequest.getInstruction(
				OffsetInstruction.class);
		Optional<LimitInstruction> limitInstructionOptional = this.searchRequest.getInstruction(
				LimitInstruction.class);

		// Offset and limit must both be present and SUPPORTED, otherwise IllegalArgumentException
		// is thrown; interrogateAndRecommend does not check this before choosing this path.
		Optional<Integer> filteredOffsetInstructionOptional = offsetInstructionOptional
				.filter(offsetInstruction -> SupportState.SUPPORTED.equals(offsetInstruction.getSupportState()))
				.map(offsetInstruction -> offsetInstruction.getOffset());
		int requestedOffset = filteredOffsetInstructionOptional.orElseThrow(
				() -> new IllegalArgumentException("Argument [offsetInstructionOptional] can not be empty or unsupported."));

		Optional<Integer> filteredLimitInstructionOptional = limitInstructionOptional
				.filter(limitInstruction -> SupportState.SUPPORTED.equals(limitInstruction.getSupportState()))
				.map(limitInstruction -> limitInstruction.getLimit());
		int requestedLimit = filteredLimitInstructionOptional.orElseThrow(
				() -> new IllegalArgumentException("Argument [limitInstructionOptional] can not be empty or unsupported."));

		// A missing filter or sort counts as not fully supported.
		boolean filterFullySupported = filterInstructionOptional
				.map(filterInstruction -> SupportState.SUPPORTED.equals(filterInstruction.getSupportState()))
				.orElse(false);
		boolean sortFullySupported = sortInstructionOptional
				.map(sortInstruction -> SupportState.SUPPORTED.equals(sortInstruction.getSupportState()))
				.orElse(false);

		// All instruction changes below are made on this clone, which is the request passed to the
		// provider.
		ThingModelAndIndexedPropertySearchRequest databaseSearchRequest = (ThingModelAndIndexedPropertySearchRequest) searchRequest.clone();
		//Use the reduced filter when the full filter isn't supported
		if (!filterFullySupported) {
			// When the filter is not fully supported, the reduced filter, if one is present, takes
			// the filter's place so the database can still narrow the names; the full filter is
			// applied later by the cache.
			databaseSearchRequest.getInstruction(ReducedFilterInstruction.class).ifPresent(reducedFilterInstruction -> {
				FilterInstruction newfilterInstruction = new FilterInstruction(reducedFilterInstruction);
				databaseSearchRequest.removeInstruction(ReducedFilterInstruction.class);
				databaseSearchRequest.addInstruction(newfilterInstruction, true);
			});
		}
		//Use the default sort as the sort instruction when the requested sort isn't fully supported
		if (!sortFullySupported) {
			// A DefaultSortInstruction must be present whenever the sort is missing or not fully
			// supported, as Optional.get throws otherwise.
			DefaultSortInstruction defaultSortInstruction = (databaseSearchRequest
					.getInstruction(DefaultSortInstruction.class).get());
			SortInstruction newSortInstruction = new SortInstruction(defaultSortInstruction);
			databaseSearchRequest.removeInstruction(DefaultSortInstruction.class);
			databaseSearchRequest.addInstruction(newSortInstruction, true);

		}

		//Remove all not-supported and partially supported instructions; those are honored in memory.
		List<Instruction> irrelevantInstructions = databaseSearchRequest
				.getInstructions(SupportState.NOT_SUPPORTED);
		// Instructions are removed by class, so every instruction sharing the class of an
		// unsupported one goes; the result definition is kept for the provider.
		irrelevantInstructions.addAll(databaseSearchRequest.getInstructions(SupportState.PARTIALLY_SUPPORTED));
		for (Instruction irrelevantInstruction : irrelevantInstructions) {
			//Don't want to lose the result definition
			if (!(irrelevantInstruction instanceof ResultDefinitionInstruction)) {
				databaseSearchRequest.removeInstruction(irrelevantInstruction.getClass());
			}
		}

		//Get all visible implementing things from the database until we either run out or reach limit
		Map<String, Thing> visibleImplementingThings = new HashMap<>();

		// Starts at offset 0 with a first page of 50000; with Integer.MAX_VALUE as the cap, paging
		// stops only by the loop's size checks.
		Iterator<Tuple2<Integer, Integer>> offsetAndLimitIterator = new LinearOffsetAndLimitIterator(0,
				MAX_DATABASE_RESULT_SIZE);
		fillVisibleDatabaseImplementingThings(visibleImplementingThings, databaseSearchRequest, offsetAndLimitIterator,
				filterOrSortPropertyNames, Integer.MAX_VALUE);

		// Things with no ID are looked up in memory and merged by name into the same map.
		fillVisibleEphemeralImplementingThings(visibleImplementingThings, filterOrSortPropertyNames);

		//Necessary for final apply of filter and sort and limit and offset
		IFilter cacheFilter = filterInstructionOptional.map(filterInstruction -> filterInstruction.getFilter())
				.orElse(null);
		ISort cacheSort = sortInstructionOptional.map(sortInstruction -> sortInstruction.getSort()).orElse(null);

		// requestedOffset and requestedLimit from the original request are applied here, not by
		// the database.
		return cacheSearch(visibleImplementingThings, this.propertyDefinitions, filterOrSortPropertyNames, cacheFilter,
				cacheSort, requestedOffset, requestedLimit);
	}

	/**
	 * Requests successive windows from offsetAndLimitIterator and merges the surviving things by
	 * name into visibleImplementingThings. Each page is counted after in-memory filtering, so
	 * permission or name checks can shrink a page.
	 */
	private void fillVisibleDatabaseImplementingThings(Map<String, Thing> visibleImplementingThings,
			ThingModelAndIndexedPropertySearchRequest databaseSearchRequest,
			Iterator<Tuple2<Integer, Integer>> offsetAndLimitIterator, Set<String> filterOrSortPropertyNames,
			int actualLimit) throws Exception {
		Tuple2<Integer, Integer> offsetAndLimit;
		Map<String, Thing> nextVisibleImplementingThings;
		do {
			offsetAndLimit = offsetAndLimitIterator.next();
			nextVisibleImplementingThings = searchDatabaseAndMemoryForThings(databaseSearchRequest,
					filterOrSortPropertyNames, new OffsetInstruction(offsetAndLimit._1, Collections.emptyList()),
					new LimitInstruction(offsetAndLimit._2, Collections.emptyList()));
			// An empty page, whether from the database or after filtering, ends paging at once.
			if (nextVisibleImplementingThings.size() == 0) {
				break;
			}
			// After merging, the loop continues while the filtered page holds at least limit minus
			// offset things and fewer than actualLimit things are collected; for the first window
			// (0, 50000) a page of 49999 stops it.
			visibleImplementingThings.putAll(nextVisibleImplementingThings);
		}
		//Break when the response size is less than the limit requested.
		while (nextVisibleImplementingThings.size() >= offsetAndLimit._2 - offsetAndLimit._1
				&& visibleImplementingThings.size() < actualLimit);
	}

	/**
	 * Retrieve all ephemeral things that implement the parent entities of this query, apply filter to them,
	 * and add them to the set of visible implementing things.
	 */
	private void fillVisibleEphemeralImplementingThings(Map<String, Thing> visibleImplementingThings,
			Set<String> filterOrSortPropertyNames) throws Exception {
		// Same lookup as the memory path; the hasID test below narrows it to things with no ID.
		Set<EntityReference> entityReferences = new HashSet<>();
		this.parentEntities.stream().forEach(parentEntityReference -> entityReferences
				.addAll(this.brilaBexEntityManager.getImplementingEntities(parentEntityReference,
						RelationshipTypes.BrilabexRelationshipTypes.Thing)));

		Stream<Thing> thingStream = entityReferences.parallelStream()
				.map(entityReference -> (Thing) entityReference.getReferenceDirect())
				.filter(thing -> thing != null && !thing.hasID());
		// Support states are ignored, so every present name mask, tags and network check is
		// applied to these things in memory.
		thingStream = applyInMemoryFilters(thingStream, filterOrSortPropertyNames, true);

		Map<String, Thing> visibleEphemeralImplementingThings = thingStream.collect(
				Collectors.toConcurrentMap(NamedObject::getName, Function.identity()));
		visibleImplementingThings.putAll(visibleEphemeralImplementingThings);
	}

	/**
	 * Builds a lazily filtered stream. With ignoreSupportCheck false, name mask, tags and network
	 * checks marked SUPPORTED are skipped, matching the instructions kept in the database request;
	 * with true every present check is applied. The permission check is always added. The network
	 * lookup and its validation run when this method is called, so a missing network or empty
	 * connection set throws here rather than during stream evaluation.
	 */
	private Stream<Thing> applyInMemoryFilters(Stream<Thing> initialThingStream, Set<String> filterOrSortPropertyNames,
			boolean ignoreSupportCheck) throws Exception {
		Optional<NameMaskInstruction> nameMaskInstructionOptional = this.searchRequest
				.getInstruction(NameMaskInstruction.class);
		Optional<TagsInstruction> tagsInstructionOptional = this.searchRequest.getInstruction(TagsInstruction.class);
		Optional<NetworkNameInstruction> networkNameInstructionOptional = this.searchRequest
				.getInstruction(NetworkNameInstruction.class);

		Stream<Thing> thingStream = initialThingStream;

		//Name Mask filter
		if (nameMaskInstructionOptional.isPresent() && (ignoreSupportCheck || !SupportState.SUPPORTED.equals(
				nameMaskInstructionOptional.get().getSupportState()))) {
			// The mask is matched against each thing name wrapped as a StringPrimitive.
			LikeFilter nameFilter = new LikeFilter("name",
					nameMaskInstructionOptional.get().getNameMask(), true, true, false);
			thingStream = thingStream
					.filter(thing -> nameFilter.evaluateValue(new StringPrimitive(thing.getName())));
		}

		//Tags filter
		if (tagsInstructionOptional.isPresent() && (ignoreSupportCheck || !SupportState.SUPPORTED.equals(
				tagsInstructionOptional.get().getSupportState()))) {
			thingStream = thingStream
					.filter(thing -> thing.getTags().matches(tagsInstructionOptional.get().getTags()));
		}

		//Only allow things which are part of the given network
		if (networkNameInstructionOptional.isPresent() && (ignoreSupportCheck || !SupportState.SUPPORTED.equals(
				networkNameInstructionOptional.get().getSupportState()))) {
			// ArgumentValidator throws if the network name does not resolve.
			Network network = networkManager.getEntity(networkNameInstructionOptional.get().getNetworkName());
			ArgumentValidator.validateNotNull(network, "Specified networkName doesn't exist");
			// Only the first ParentNodeNameHint is used; without one, all of the network's
			// connections are used.
			Optional<IHint> parentNodeNameHintOptional = networkNameInstructionOptional.get().getHints().stream()
					.filter(hint -> hint instanceof ParentNodeNameHint).findFirst();
			ConnectionCollection connections = null;
			if (parentNodeNameHintOptional.isPresent()) {
				ParentNodeNameHint parentNodeNameHint = ((ParentNodeNameHint) parentNodeNameHintOptional.get());
				int networkMaxDepth = parentNodeNameHint.getMaxDepth();
				// A max depth of zero or less means no depth limit, e.g. a hint depth of 0 becomes
				// Integer.MAX_VALUE.
				if (networkMaxDepth <= 0) {
					networkMaxDepth = Integer.MAX_VALUE;
				}
				connections = network.getSubNetwork(parentNodeNameHint.getParentNodeName(), networkMaxDepth);
			} else {
				connections = network.getAllConnections();
			}
			// A null or empty connection set throws instead of yielding an empty result.
			ArgumentValidator.validateNotNullOrEmpty(connections,
					"No result in current network or under current parent node");
			// Copied into a HashSet once, so each thing's membership test is a set lookup.
			Set<String> entityNodes = new HashSet<>(connections.getToConnectionMap().keySet());
			thingStream = thingStream
					.filter(thing -> entityNodes.contains(thing.getName()));
		}

		// Captured on the calling thread because parallel stream stages may run on fork-join
		// worker threads, where the caller's thread-local context is not available.
		SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
		thingStream = thingStream.filter(thing -> thing != null &&
				validateThingAndFilteredPropertyPermissions(thing, securityContext, filterOrSortPropertyNames));
		return thingStream;
	}

	/**
	 * Sets the page window on the shared database request and asks the provider for matching thing
	 * names. It then resolves each name to a thing and applies the in-memory checks the database
	 * did not cover.
	 */
	private Map<String, Thing> searchDatabaseAndMemoryForThings(
			ThingModelAndIndexedPropertySearchRequest databaseSearchRequest, Set<String> filterOrSortPropertyNames,
			OffsetInstruction offsetInstruction, LimitInstruction limitInstruction) throws Exception {
		// Each page adds its own offset and limit to the same databaseSearchRequest, which is
		// reused across pages.
		databaseSearchRequest.addInstruction(offsetInstruction, true);
		databaseSearchRequest.addInstruction(limitInstruction, true);

		List<String> thingNames = this.modelAndIndexedPropertySearchProvider
				.searchForThingNames(databaseSearchRequest);
		// Names whose entity reference does not resolve to a thing are dropped.
		Stream<Thing> thingStream = thingNames.parallelStream().map(thingName -> (Thing) new EntityReference(thingName,
				RelationshipTypes.BrilabexRelationshipTypes.Thing).getReferenceDirect())
				.filter(thing -> thing != null);
		// With false, only instructions not marked SUPPORTED are checked again here.
		thingStream = applyInMemoryFilters(thingStream, filterOrSortPropertyNames, false);
		// Duplicate names within one page make toConcurrentMap throw IllegalStateException.
		return thingStream.collect(Collectors.toConcurrentMap(NamedObject::getName, Function.identity()));
	}

	/**
	 * Asks the property value cache to filter, sort and page the visible things by their property
	 * values, then turns each returned entry into a result row. The columns passed to the cache
	 * are the requested properties plus any filter or sort properties not already requested. With
	 * no visible things the cache is not called and the count stays null.
	 */
	private Tuple2<List<ValueCollection>, Integer> cacheSearch(Map<String, Thing> visibleImplementingThings,
			PropertyDefinitionCollection propertyDefinitions, Set<String> filterOrSortPropertyNames, IFilter filter,
			ISort sort, int offset, int limit) throws Exception {
		final List<ValueCollection> resultRows = new ArrayList<>();
		Integer count = null;
		if (visibleImplementingThings.size() > 0) {
			Set<String> requestedPropertyNames = this.searchRequest.getRequestedPropertyNames();
			Set<String> thingNames = visibleImplementingThings.keySet();
			Set<PropertyDefinition> propertyDefinitionSet =
					requestedPropertyNames.stream().map(propertyDefinitions::get).collect(Collectors.toSet());

			// A built-in property that is also requested falls into the else branch, so it must
			// then be found in propertyDefinitions.
			for (String filterOrSortPropertyName : filterOrSortPropertyNames) {
				if (Thing.isBuiltInProperty(filterOrSortPropertyName) && !requestedPropertyNames.contains(
						filterOrSortPropertyName)) {
					propertyDefinitionSet
							.add(Thing.BUILT_IN_PROPERTY_DEFINITIONS.get(filterOrSortPropertyName));
				} else {
					PropertyDefinition property = propertyDefinitions.get(filterOrSortPropertyName);
					// An unknown filter or sort property, or a password-typed one, throws before
					// the cache is queried.
					ArgumentValidator.validateNotNull(property,
							"A property specified in the filter or sort doesn't exist");
					if (property.getBaseType() == BaseTypes.PASSWORD) {
						throw new IllegalArgumentException("Filtering or sorting on password is not allowed");
					}
					if (!requestedPropertyNames.contains(filterOrSortPropertyName)) {
						propertyDefinitionSet.add(property);
					}
				}
			}
			// The cache takes limit before offset.
			final Map<String, Object> queryResult = this.propertyValueCache
					.query(thingNames, propertyDefinitionSet, filter, sort, limit, offset);

			final List<Tuple2<String, Map<String, IPrimitiveType<?, ?>>>> thingResults = (List<Tuple2<String, Map<String, IPrimitiveType<?, ?>>>>) queryResult
					.get(DATA);
			// The cache's count is returned as-is; processQuery only adds it when it is not null.
			count = (Integer) queryResult.get(COUNT);
			try {
				ResultDefinitionInstruction resultDefinitionInstruction = this.searchRequest
						.getInstruction(ResultDefinitionInstruction.class).get();
				for (Tuple2<String, Map<String, IPrimitiveType<?, ?>>> thingResult : thingResults) {
					// The cache returns thing names, which are mapped back to the Thing objects
					// collected earlier.
					Thing thing = visibleImplementingThings.get(thingResult._1);
					Map<String, IPrimitiveType<?, ?>> prefetch = thingResult._2;
					ValueCollection resultRow = createResultRow(resultDefinitionInstruction, thing, prefetch);
					resultRows.add(resultRow);
				}
			} catch (Exception ex) {
				// Only the message of the failure is carried into the new exception.
				throw new Exception("Unable to query implementing things : " + ex.getMessage());
			}
		}

		return new Tuple2<>(resultRows, count);
	}

	/**
	 * Validate that the requester has permission to access the thing itself and has permission to filter or sort
	 * on these properties.
	 */
	private boolean validateThingAndFilteredPropertyPermissions(Thing thing, SecurityContext securityContext,
			Collection<String> filterOrSortPropertyNames) {
		// An invisible thing is rejected before any property check.
		if (!thing.isVisible(securityContext)) {
			return false;
		}
		for (String filterOrSortPropertyName : filterOrSortPropertyNames) {
			try {
				// An exception from the read check on any one filter or sort property drops the
				// whole thing from the result.
				thing.checkRunTimeAuthorization(PermissionTypes.PropertyRead, filterOrSortPropertyName,
						securityContext, false);
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}

	private ValueCollection createResultRow(ResultDefinitionInstruction resultDefinitionInstruction, Thing thing,
			Map<String, IPrimitiveType<?,?>> prefetch) {
		// Basic property values are read from the thing itself, not from the cache's prefetched
		// values.
		ValueCollection thingEntryValues = new ValueCollection();

		this.searchRequest.getRequestedBasicPropertyNames().stream().forEach(
				name -> thingEntryValues.put(name, thing.getBasicPropertyValue(name)));

		if (this.searchRequest.isWithData()) {
			for (String propertyName : this.searchRequest.getRequestedPropertyNames()) {
				try {
					// A property the caller may not read is skipped, so that column is left out of
					// this row rather than set to a default.
					thing.checkRunTimeAuthorization(PermissionTypes.PropertyRead, propertyName,
							ThreadLocalContext.getSecurityContext(), true);
				} catch (Exception ex) {
					continue;
				}
				// A requested property the cache did not return is filled with the default for the
				// base type of its result field.
				if (prefetch.containsKey(propertyName)) {
					thingEntryValues.put(propertyName, prefetch.get(propertyName));
				} else {
					FieldDefinition resultFieldDefinition = resultDefinitionInstruction
							.getResultDefinition().getFields().get(propertyName);
					thingEntryValues.put(propertyName, BaseTypes.GetDefault(resultFieldDefinition.getBaseType()));
				}
			}
		}
		if (this.searchRequest.isWithPermissions()) {
			// Permission details are added to the same row after the data columns.
			ThingQueryUtilities.addPermissionDetails(this.thingManager, thing, thingEntryValues);
		}
		return thingEntryValues;
	}

	/**
	 * The two strategies processQuery can follow.
	 */
	private enum OptimizationPath {
		DATABASE_THING_NAME_SEARCH, MEMORY_AND_CACHE_SEARCH
	}

	/**
	 * Chooses the database path only when the provider can help narrow things: a filter that is
	 * fully or partially supported, or a tags instruction that is fully supported. Support for
	 * name mask or network instructions alone does not choose it.
	 */
	private OptimizationPath interrogateAndRecommend() {
		if (this.modelAndIndexedPropertySearchProvider == null) {
			return OptimizationPath.MEMORY_AND_CACHE_SEARCH;
		}
		if (searchRequest.isWithQueryOptimizationDisabled()) {
			LOG.debug("Query optimization disabled, using {}", OptimizationPath.MEMORY_AND_CACHE_SEARCH);
			return OptimizationPath.MEMORY_AND_CACHE_SEARCH;
		}
		// The support states read below are those on searchRequest after interrogation;
		// executeDatabaseThingNameSearch and applyInMemoryFilters read the same states later.
		this.modelAndIndexedPropertySearchProvider.interrogate(this.searchRequest);

		// PARTIALLY_SUPPORTED counts here because the database path can still send the reduced
		// filter in its place.
		boolean isRequestedFilterInstructionBeneficial = searchRequest.getInstruction(FilterInstruction.class)
				.map(Instruction::getSupportState)
				.filter(((Predicate<SupportState>) SupportState.SUPPORTED::equals)
						.or(SupportState.PARTIALLY_SUPPORTED::equals))
				.map(x -> true).orElse(false);
		// Unlike the filter, tags count only when fully supported.
		boolean isTagsInstructionSupported = this.searchRequest.getInstruction(TagsInstruction.class)
				.map(Instruction::getSupportState).map(SupportState.SUPPORTED::equals).orElse(false);

		OptimizationPath optimizationPath;
		if (!isRequestedFilterInstructionBeneficial && !isTagsInstructionSupported) {
			//If the database doesn't help with filtering, we should follow the in memory and then to the
			// cache path.
			optimizationPath = OptimizationPath.MEMORY_AND_CACHE_SEARCH;
		} else {
			optimizationPath = OptimizationPath.DATABASE_THING_NAME_SEARCH;
		}
		LOG.debug("Recommendation for query is {}", optimizationPath);

		return optimizationPath;
	}

	/**
	 * Produces an endless sequence of (offset, limit) windows, where the nth limit is n times the
	 * initial limit and each offset is the sum of all earlier limits. With an initial limit of
	 * 50000 the windows are (0, 50000), (50000, 100000), (150000, 150000), (300000, 200000).
	 */
	private static class LinearOffsetAndLimitIterator implements Iterator<Tuple2<Integer, Integer>> {
		final int initialLimit;
		int currentOffset;
		int iteration;

		public LinearOffsetAndLimitIterator(int intialOffset, int initialLimit) {
			this.initialLimit = initialLimit;
			this.currentOffset = intialOffset;
			this.iteration = 1;
		}

		@Override
		public boolean hasNext() {
			// Never exhausted; callers stop by their own conditions.
			return true;
		}

		@Override
		public Tuple2<Integer, Integer> next() {
			// The post-increment uses the current iteration before advancing it, so the first call
			// multiplies by 1.
			int currentLimit = this.iteration++ * this.initialLimit;
			Tuple2<Integer, Integer> result = new Tuple2<>(this.currentOffset, currentLimit);
			// The next window starts right after this one ends.
			this.currentOffset += currentLimit;
			return result;
		}
	}
}
