/*
 * Persistence engine for SCM deployment and delivery-target records. It wraps a data provider so
 * that each data operation validates its arguments and runs inside a transaction from the base
 * engine. Query filters are built as JSON objects, and static helpers turn them into
 * SCMQueryCriteria. The move-to-history flow reads completed deployments in batches. For each
 * deployment it copies an ID-sorted batch of delivery targets and the deployment into the history
 * tables, deletes the copied targets by ID range, and removes the deployment only once a short
 * batch shows that no targets remain. A single execution context is created lazily and shared by
 * all calls.
 */
package com.brilabex.persistence.scm;

import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.common.BaseEngine;
import com.brilabex.persistence.common.ExecutionContext;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.collections.ValueCollectionList;
import com.brilabex.types.data.filters.RangeFilter;
import com.brilabex.types.data.queries.Query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.collections4.CollectionUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;

public class SCMEngine extends BaseEngine<SCMDataProvider, ISCMModelProvider> {

	private static final Logger APPLICATION_LOG = LogUtilities.getInstance().getApplicationLogger(SCMEngine.class);
	/**
	 * Holds the one engine instance; compareAndSet in createInstance lets only the first
	 * constructed engine be stored if two threads race past the null check.
	 */
	private static final AtomicReference<SCMEngine> scmEngineInstance = new AtomicReference<>();
	private static final String ARGUMENT_S_CANNOT_BE_NULL = "Argument [%s] cannot be null.";
	private static final String ARGUMENT_S_CANNOT_BE_NULL_OR_EMPTY = "Argument [%s] cannot be null or empty";
	private static final String QUERY_CRITERIA = "queryCriteria";
	private static final String ENTRIES = "entries";
	private static final String MOVE_TO_HISTORY_FAILED = "MoveToHistory failed: ";
	private static final String FIELD_NAME = "fieldName";
	private static final String VALUE = "value";
	private static final String IS_CASE_SENSITIVE = "isCaseSensitive";
	private static final String COMPLETED_STATUS = "completed";
	/**
	 * Besides capping each read, this limit marks the last batch: a query that returns fewer than
	 * 500 targets means none were left behind.
	 */
	private static final long MOVE_TO_HISTORY_DELIVERY_TARGET_LIMIT = 500L;
	private static final long MOVE_TO_HISTORY_DEPLOYMENT_LIMIT = 500L;

	private SCMEngine(String id, String name, String persistenceProviderName, SCMDataProvider dataProvider) {
		super(id, name, persistenceProviderName, null, dataProvider, null);
	}

	/**
	 * Arguments are validated only while no instance exists; later calls ignore them and return
	 * the stored engine. If two callers race, both return whichever engine compareAndSet stored
	 * first. dataProvider itself is not validated.
	 */
	protected static SCMEngine createInstance(String id, String name, String persistenceProviderName, SCMDataProvider dataProvider)
	throws Exception {
		SCMEngine currentLayer = scmEngineInstance.get();
		if (currentLayer == null) {
			ArgumentValidator.validateNotNullOrEmpty(id, "Id for SCM engine cannot be null or empty");
			ArgumentValidator.validateNotNullOrEmpty(name, "Name for SCM engine cannot be null or empty");
			ArgumentValidator.validateNotNullOrEmpty(persistenceProviderName, "persistenceProviderName for SCM engine cannot be null or empty");

			scmEngineInstance.compareAndSet(null, new SCMEngine(id, name, persistenceProviderName, dataProvider));
		}

		return scmEngineInstance.get();
	}

	protected static SCMEngine getInstance() {
		return scmEngineInstance.get();
	}

	private ExecutionContext context;

	/**
	 * Created on first use from the engine's id, name and provider name, then reused for every
	 * later operation.
	 */
	private ExecutionContext getExecutionContext() {
		if (context != null)
		{
			return context;
		}

		context = ExecutionContext.createExecutionContext(getId(), getName(), getPersistanceProviderName());
		return context;
	}

	/**
	 * A null list yields an empty table through emptyIfNull; otherwise each entry becomes one row,
	 * in list order.
	 */
	protected static InfoTable toInfoTable(List<ISCMEntry> entries)
	throws Exception {

		InfoTable scmInfoTable = new  InfoTable();

		for (ISCMEntry entry : CollectionUtils.emptyIfNull(entries)) {
			ValueCollection vc = entry.toValueCollection();
			scmInfoTable.addRow(vc);
		}

		return scmInfoTable;
	}

	/**
	 * Live and history tables share an entry class, so the table name from the enum is passed to
	 * each entry as its source. The default branch throws for any other table enum value.
	 */
	public List<ISCMEntry> fromInfoTable(InfoTable infoTable, String tableKey)
	{
		List<ISCMEntry> listOfEntries = new ArrayList<>();

		ValueCollectionList valueCollectionList = infoTable.getRows();

		SCMEnums.SCMTable tableEnum = SCMEnums.SCMTable.getEnumFromTableKey(tableKey);

		switch (tableEnum) {
		case SCM_DELIVERY_TARGET:
		case SCM_DELIVERY_TARGET_HISTORY:
			for (ValueCollection valueCollectionEntry : valueCollectionList) {
				ISCMEntry iscmEntry = new SCMDeliveryTargetEntry(valueCollectionEntry, tableEnum.getTableName());
				listOfEntries.add(iscmEntry);
			}
			break;
		case SCM_DEPLOYMENT:
		case SCM_DEPLOYMENT_HISTORY:
			for (ValueCollection valueCollectionEntry : valueCollectionList) {
				ISCMEntry iscmEntry = new SCMDeploymentEntry(valueCollectionEntry, tableEnum.getTableName());
				listOfEntries.add(iscmEntry);
			}
			break;
		default:
			throw new IllegalArgumentException("Provided incorrect Table name.");
		}
		return listOfEntries;
	}

	/**
	 * The provider call can throw checked exceptions, which the supplier lambda cannot declare, so
	 * they are wrapped in RuntimeException.
	 */
	protected long getEntryCount(final SCMQueryCriteria queryCriteria)
	throws Exception {
		ArgumentValidator.validateNotNull(queryCriteria, String.format(ARGUMENT_S_CANNOT_BE_NULL, QUERY_CRITERIA));
		final ExecutionContext executionContext = getExecutionContext();

		return createTransactionAndReturn(() -> {
			try {
				return getDataProvider().getEntryCount(queryCriteria, executionContext);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, getExecutionContext());
	}

	protected void deleteEntries(final SCMQueryCriteria queryCriteria)
	throws Exception {
		ArgumentValidator.validateNotNull(queryCriteria, String.format(ARGUMENT_S_CANNOT_BE_NULL, QUERY_CRITERIA));
		final ExecutionContext executionContext = getExecutionContext();

		createTransaction(() -> {
			try {
				getDataProvider().deleteEntries(queryCriteria, executionContext);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, executionContext);
	}

	/**
	 * Unlike the criteria overload, this one rejects an empty list before opening a transaction.
	 */
	protected void deleteEntries(final List<ISCMEntry> entries)
	throws Exception {
		ArgumentValidator.validateNotNullOrEmpty(entries, String.format(ARGUMENT_S_CANNOT_BE_NULL_OR_EMPTY, ENTRIES));
		final ExecutionContext executionContext = getExecutionContext();

		createTransaction(() -> {
			try {
				getDataProvider().deleteEntries(entries, executionContext);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, executionContext);
	}

	protected List<ISCMEntry> queryEntries(final SCMQueryCriteria queryCriteria)
	throws Exception {
		ArgumentValidator.validateNotNull(queryCriteria, String.format(ARGUMENT_S_CANNOT_BE_NULL, QUERY_CRITERIA));
		final ExecutionContext executionContext = getExecutionContext();

		return createTransactionAndReturn(() -> {
			try {
				return getDataProvider().queryEntries(queryCriteria, executionContext);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, executionContext);
	}

	/**
	 * Returns the list of strings the provider's addEntries gives back, unchanged.
	 */
	protected List<String> addEntries(final List<ISCMEntry> entries)
	throws SCMDataValueException, Exception {

		ArgumentValidator.validateNotNullOrEmpty(entries, String.format(ARGUMENT_S_CANNOT_BE_NULL_OR_EMPTY, ENTRIES));

		final ExecutionContext executionContext = getExecutionContext();

		return createTransactionAndReturn(() -> {
			try {
				return getDataProvider().addEntries(entries, executionContext);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, executionContext);
	}

	protected void updateEntries(final List<ISCMEntry> entries)
	throws Exception {

		ArgumentValidator.validateNotNullOrEmpty(entries, String.format(ARGUMENT_S_CANNOT_BE_NULL_OR_EMPTY, ENTRIES));

		final ExecutionContext executionContext = getExecutionContext();

		createTransaction(() -> {
			try {
				getDataProvider().updateEntries(entries, executionContext);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, executionContext);
	}

	/**
	 * Selects up to 500 deployments whose status equals "completed", matched case-sensitively. For
	 * each, delivery targets are filtered by a campaign ID equal to the deployment's ID.
	 * Long.parseLong throws NumberFormatException if that ID is not numeric, which stops the loop
	 * for the remaining deployments.
	 */
	protected void moveToHistory() throws Exception {
		JSONObject queryJson = generateQueryFilter(RangeFilter.Type.EQ.name(),
				SCMEnums.SCMDeploymentFieldDefinition.STATUS.getFieldName(), COMPLETED_STATUS, true, true);
		List<ISCMEntry> completedDeploymentEntries = queryEntries(
				generateQueryCriteria(SCMEnums.SCMTable.SCM_DEPLOYMENT.getTableKey(), null,
						queryJson, MOVE_TO_HISTORY_DEPLOYMENT_LIMIT));
		for (ISCMEntry entry : completedDeploymentEntries) {
			JSONObject deliveryTargetsQueryJson = generateQueryFilter(RangeFilter.Type.EQ.name(),
					SCMEnums.SCMDeliveryTargetFieldDefinition.CAMPAIGN_ID.getFieldName(), Long.parseLong(entry.getID()), true, true);

			// The ascending ID sort is required, because moveDeploymentToHistory treats the last
			// entry of the batch as the highest ID.
			addSortToQuery(deliveryTargetsQueryJson, SCMEnums.SCMDeliveryTargetFieldDefinition.ID, true);
			moveDeploymentToHistory((SCMDeploymentEntry) entry, deliveryTargetsQueryJson);
		}
	}

	/**
	 * The target query and the history count run first, each in its own transaction. All writes
	 * then run in one transaction through the WithoutTransaction helpers, so copying and deleting
	 * happen under a single createTransaction call.
	 */
	protected void moveDeploymentToHistory(SCMDeploymentEntry deploymentEntry, JSONObject deliveryTargetsQueryJson)
	throws Exception {
		ExecutionContext executionContext = getExecutionContext();

		SCMQueryCriteria queryDeliveryTargetsQueryCriteria = generateQueryCriteria(
				SCMEnums.SCMTable.SCM_DELIVERY_TARGET.getTableKey(), null, deliveryTargetsQueryJson, MOVE_TO_HISTORY_DELIVERY_TARGET_LIMIT);
		List<ISCMEntry> finalDeliveryTargetsEntries = queryEntries(queryDeliveryTargetsQueryCriteria);

		ValueCollection idFilter = new ValueCollection();
		idFilter.SetLongValue(SCMEnums.SCMDeploymentFieldDefinition.ID.getFieldName(), deploymentEntry.getID());
		SCMQueryCriteria deploymentInHistoryCountCriteria = new SCMQueryCriteria.SCMQueryCriteriaBuilder()
				.addTables(SCMEnums.SCMTable.SCM_DEPLOYMENT_HISTORY)
				.addColumns("*")
				.setQuery(new Query())
				.addEQFilter(idFilter)
				.createQueryCriteria();
		// A deployment with many targets is processed over several runs, so this check keeps it
		// from being inserted into history more than once.
		boolean isDeploymentInHistory = getEntryCount(deploymentInHistoryCountCriteria) > 0;
		createTransaction(() -> {
			try {
				if (!isDeploymentInHistory) {
					// The deployment is inserted into history only here, with its source switched
					// to the history table name so the provider writes it there.
					checkAndRemoveDoubleTimestamp(deploymentEntry);
					deploymentEntry.setSource(SCMEnums.SCMTable.SCM_DEPLOYMENT_HISTORY.getTableName());
					addEntriesWithoutTransaction(Collections.singletonList(deploymentEntry), executionContext);
				}

				if (!finalDeliveryTargetsEntries.isEmpty()) {
					setSourceOfEntries(finalDeliveryTargetsEntries, SCMEnums.SCMTable.SCM_DELIVERY_TARGET_HISTORY.getTableName());
					addEntriesWithoutTransaction(finalDeliveryTargetsEntries, executionContext);
				}

				if (!finalDeliveryTargetsEntries.isEmpty()) {
					// Because of the ascending sort, the last element holds the batch's highest
					// ID. For example, a batch with IDs 10 to 509 gives 509, and the delete then
					// removes this campaign's targets with ID <= 509, exactly the rows just
					// copied.
					long highestId = finalDeliveryTargetsEntries.get(finalDeliveryTargetsEntries.size() - 1)
							.getValueFromEntryValues(SCMEnums.SCMDeliveryTargetFieldDefinition.ID, Long.class);
					deleteEntriesByQueryCriteriaWithoutTransaction(
							generateDeleteDeliveryTargetsQueryCriteriaForMoveToHistory(deliveryTargetsQueryJson, highestId),
							executionContext);
				}

				// the deployment is removed only once its last batch of delivery targets has been moved
				if (finalDeliveryTargetsEntries.size() < MOVE_TO_HISTORY_DELIVERY_TARGET_LIMIT) {
					// Example: a deployment with exactly 500 targets copies and deletes all of
					// them, but the size check fails, so the deployment stays. On the next run the
					// query returns 0 targets, 0 < 500, and the deployment is deleted without
					// being re-added to history.
					deleteEntriesByEntryIdsWithoutTransaction(Collections.singletonList(deploymentEntry), SCMEnums.SCMTable.SCM_DEPLOYMENT, SCMEnums.SCMDeploymentFieldDefinition.ID.getFieldName(),
							executionContext);
				}
			} catch (Exception e) {
				// The error is logged and rethrown wrapped, so the failure propagates out through
				// createTransaction to the caller.
				APPLICATION_LOG.error(MOVE_TO_HISTORY_FAILED + e.getMessage(), e);
				throw new RuntimeException(MOVE_TO_HISTORY_FAILED, e);
			}
		}, executionContext);
	}

	/**
	 * Mutates the passed JSON in place: its "filters" value is replaced by an AND of "ID <=
	 * highestId" and the original campaign filter, and any "sorts" entry is kept.
	 */
	private SCMQueryCriteria generateDeleteDeliveryTargetsQueryCriteriaForMoveToHistory(JSONObject deliveryTargetsQueryJson,
			long highestId) throws Exception {
		JSONObject highIdFilter = generateQueryFilter("LE", SCMEnums.SCMDeliveryTargetFieldDefinition.ID.getFieldName(),
				highestId, true, false);
		JSONArray filterArr = new JSONArray();
		// getJSONObject throws if "filters" is absent. The JSON built in moveToHistory has that
		// key because generateQueryFilter was called with isWithFilters true.
		filterArr.put(highIdFilter).put(deliveryTargetsQueryJson.getJSONObject("filters"));
		JSONObject filters = new JSONObject()
				.put("type", "AND")
				.put("filters", filterArr);
		deliveryTargetsQueryJson.put("filters", filters );

		return generateQueryCriteria(SCMEnums.SCMTable.SCM_DELIVERY_TARGET.getTableKey(), null, deliveryTargetsQueryJson,
				MOVE_TO_HISTORY_DELIVERY_TARGET_LIMIT);
	}

	/**
	 * When both the created date and the timestamp are present, the created-date field is dropped
	 * from the entry values before the history insert.
	 */
	private void checkAndRemoveDoubleTimestamp(SCMDeploymentEntry deploymentEntry) {
		if (deploymentEntry.getDateCreated() != null && deploymentEntry.getTimestamp() != null ) {
			deploymentEntry.getEntryValues().remove(SCMEnums.SCMDeploymentFieldDefinition.DATE_CREATED.getFieldName());
		}
	}
	private void setSourceOfEntries(List<ISCMEntry> entries, String source) {
		for (ISCMEntry entry : entries) {
			entry.setSource(source);
		}
	}

	/**
	 * Opens no transaction of its own; callers must already be inside createTransaction.
	 */
	private void addEntriesWithoutTransaction(final List<ISCMEntry> entries, ExecutionContext executionContext)
	throws Exception {
		ArgumentValidator.validateNotNullOrEmpty(entries, "Argument [entries] cannot be null or empty");

		getDataProvider().addEntries(entries, executionContext);
	}

	/**
	 * Builds one unwrapped EQ filter per entry on fieldName and joins them with OR. The OR group
	 * is wrapped once under "filters" to form the Query, which deletes every listed ID from
	 * scmTable.
	 */
	private void deleteEntriesByEntryIdsWithoutTransaction(List<ISCMEntry> entries, SCMEnums.SCMTable scmTable,
			String fieldName, ExecutionContext executionContext) throws Exception {
		JSONArray idsQueryJsonArr = new JSONArray();
		for (ISCMEntry entry : entries) {
			idsQueryJsonArr.put(generateQueryFilter(RangeFilter.Type.EQ.name(), fieldName,
					entry.getID(), true, false));
		}
		JSONObject orQueryJson = new JSONObject();
		orQueryJson.put("type", "OR");
		orQueryJson.put("filters", idsQueryJsonArr);

		Query orQuery = new Query(new JSONObject().put("filters", orQueryJson));

		SCMQueryCriteria deleteIdsQueryCriteria = new SCMQueryCriteria.SCMQueryCriteriaBuilder()
				.addTables(scmTable)
				.addColumns("*")
				.setQuery(orQuery)
				.createQueryCriteria();

		getDataProvider().deleteEntries(deleteIdsQueryCriteria, executionContext);
	}

	private void deleteEntriesByQueryCriteriaWithoutTransaction(SCMQueryCriteria queryCriteria, ExecutionContext executionContext)
	throws Exception {
		getDataProvider().deleteEntries(queryCriteria, executionContext);
	}

	/**
	 * Shorthand for a non-count query.
	 */
	protected static SCMQueryCriteria generateQueryCriteria(String tableKey, InfoTable queryByValues, JSONObject queryJson, Long limit)
	throws Exception {
		return generateQueryCriteria(tableKey, queryByValues, queryJson, false, limit);
	}

	/**
	 * A null limit leaves the builder's limit unset; any other value is applied as given.
	 */
	protected static SCMQueryCriteria generateQueryCriteria(String tableKey, InfoTable queryByValues, JSONObject queryJson,
			boolean isCount, Long limit) throws Exception {

		SCMQueryCriteria.SCMQueryCriteriaBuilder scmQueryCriteriaBuilder = getScmQueryCriteriaBuilder(tableKey, queryByValues, queryJson, isCount);
		if (limit != null) {
			scmQueryCriteriaBuilder.setLimit(limit);
		}
		return scmQueryCriteriaBuilder.createQueryCriteria();
	}

	/**
	 * A null queryJson gives an empty Query, and a null queryByValues gives no equality filters.
	 * Otherwise each InfoTable row becomes one EQ filter alongside the JSON query.
	 */
	private static SCMQueryCriteria.SCMQueryCriteriaBuilder getScmQueryCriteriaBuilder(String tableKey, InfoTable queryByValues, JSONObject queryJson, boolean isCount) throws Exception {
		Query query = new Query();
		List<ValueCollection> valueListForQuery = Collections.emptyList();
		if (queryJson != null) {
			query = new Query(queryJson);
		}

		if (queryByValues != null) {
			valueListForQuery = queryByValues.getRows();
		}

		SCMEnums.SCMTable scmTableEntry = SCMEnums.SCMTable.getEnumFromTableKey(tableKey);

		return new SCMQueryCriteria.SCMQueryCriteriaBuilder()
				.setQuery(query)
				.addEQFilters(valueListForQuery)
				.setCountReturn(isCount)
				.addTables(scmTableEntry)
				.addColumns("*")
				.addJoin(scmTableEntry);
	}

	/**
	 * Produces {"type", "fieldName", "value", "isCaseSensitive"}. When isWithFilters is true, that
	 * object is nested under a "filters" key, which is the top-level form Query and the
	 * delete-criteria builder expect. Nested filters inside AND/OR arrays use the unwrapped form.
	 */
	protected static JSONObject generateQueryFilter(String type, String fieldName,
			Object value, boolean isCaseSensitive, boolean isWithFilters) {
		JSONObject queryFilter = new JSONObject()
				.put("type", type)
				.put(FIELD_NAME, fieldName)
				.put(VALUE, value)
				.put(IS_CASE_SENSITIVE, isCaseSensitive);

		if (isWithFilters) {
			queryFilter = new JSONObject()
					.put("filters", queryFilter);
		}

		return queryFilter;
	}

	/**
	 * A null query is a no-op. getJSONArray throws when "sorts" is missing or is not an array; the
	 * catch then installs a fresh array, replacing any non-array value. isAscending is stored as
	 * the string "true" or "false", not as a boolean.
	 */
	private void addSortToQuery(JSONObject query, SCMEnums.SCMFieldDefinition fieldDefinition, boolean isAscending) {
		if (query != null) {
			JSONArray sorts;
			try
			{
				sorts = query.getJSONArray("sorts");
			}
			catch (Exception e)
			{
				sorts = new JSONArray();
				query.put("sorts", sorts);
			}
			JSONObject sortObject = new JSONObject();
			sortObject.put(FIELD_NAME, fieldDefinition.getFieldName());
			sortObject.put("isAscending", Boolean.toString(isAscending));

			sorts.put(sortObject);
		}
	}

}
