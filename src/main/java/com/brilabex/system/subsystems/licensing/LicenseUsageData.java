/*
 * Records and reports license usage in two data tables that are looked up through ThingManager.
 * LicenseUsageDataTable holds per-feature transactions such as check-ins, check-outs, updates and
 * shutdown records, each keyed by a UsageID. LicensedUserAccessDataTable holds per-feature user
 * access events. Writers derive the next UsageID from the table's current contents and then add a
 * single-row InfoTable built from a data shape; readers query with JSON filter objects and sort
 * the rows in memory, newest first. Date-range reports split the range into days, collect the
 * distinct users seen on each day, and derive high-water marks and per-user day counts from those
 * daily sets, while an in-memory EntityCounter keeps per-feature in-use counts that are changed
 * without touching either table.
 */
package com.brilabex.system.subsystems.licensing;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.datatables.DataTableThing;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.system.ContextType;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.collections.ValueCollectionList;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.IntegerPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;

public class LicenseUsageData {

    /**
     * Page size for user-access queries: each recent-login query, and each recursive step of the
     * last-logged-in search, returns at most this many rows.
     */
    private static final int LOGGED_IN_USER_LIMIT = 100;
    /**
     * Row limit passed to the previous-month report query; rows beyond this count within the month
     * are not fetched or counted.
     */
    private static final Double MAX_ITEMS_IN_USAGE_REPORT = 1e6;
    private static final Logger LOG = LogUtilities.getInstance().getApplicationLogger(LicenseUsageData.class);

    /**
     * Per-feature in-use counts kept in memory, separate from the usage table; changing them
     * writes nothing to either table.
     */
    private EntityCounter entityCounter;

    /**
     * Starts with a counter initialized from an empty transaction list, so no feature begins with
     * recorded transactions.
     */
    LicenseUsageData(){
        entityCounter = new EntityCounter();
        entityCounter.initialize(new ArrayList<>());
    }

    /**
     * Uses the given counter exactly as passed, without initializing it, so the caller is
     * responsible for its starting state.
     */
    LicenseUsageData(EntityCounter entityCounter){
        this.entityCounter = entityCounter;
    }

    /**
     * Reinitializes the existing counter with an empty list, discarding counts built up by
     * increment, decrement, reset or update calls; neither data table is touched.
     */
    public void refreshLicenseUsageData(){
        entityCounter.initialize(new ArrayList<>());
    }

    /**
     * Gets the next usage ID to add to the usage table
     *
     * @return Next usage ID
     * @throws LicensingException If there's a failure
     */
    private int getNewUsageIDFromDataTable(DataTableThing licenseDT) throws LicensingException {
        // Relies on UsageIDs running upward from zero with about one ID per row, so the largest ID
        // sits near entry count minus one. Example: five rows with IDs 0 to 4 give a GE 4 filter,
        // the query returns row 4, and the new ID is 5. An empty table gives GE -1, returns no
        // rows, and yields ID 0. Any failure, including a non-numeric UsageID, surfaces as a
        // LicensingException.
        try {
            int dataTableCount = licenseDT.GetDataTableEntryCount();
            JSONObject filters = new JSONObject().put("filters", new JSONObject()
                    .put("type", "GE").put("fieldName", "UsageID").put("value", dataTableCount - 1));

            // Fetch the rows whose usage ID is at or above the last expected one
            InfoTable tableEntries = licenseDT.QueryDataTableEntries(null, (double) (dataTableCount), null, null, filters);
            int rowsCount = tableEntries.getRowCount();
            int newUsageID;
            if (rowsCount != 0) {
                // Several rows can pass the GE filter when IDs are larger than the row count
                // suggests; sorting by UsageID descending puts the largest ID in the first row.
                if (rowsCount > 1) {
                    SortCollection sorters = new SortCollection();
                    sorters.addSort(new GenericSorter("UsageID", false));
                    tableEntries.sortRows(sorters);
                }
                ValueCollection lastUsageRow = tableEntries.getFirstRow();
                String value = lastUsageRow.getStringValue("UsageID");
                // The ID is read as a string and trimmed before parsing, so surrounding whitespace
                // does not break the increment.
                newUsageID = Integer.parseInt(value.trim()) + 1;
            } else {
                newUsageID = 0;
            }

            return newUsageID;
        } catch (Exception e) {
            throw new LicensingException("Unable to fetch license usage data from data table due to error:" + e.getMessage());
        }
    }

    /**
     * Remove Old data from LicenseUsageDataTable.
     *
     * @param modelType type of license
     * @param features  list of features with its in use count.
     * @throws Exception
     */
    public void purgeLicenseHistory(String modelType, ValueCollectionList features) throws Exception {
        // set cutoff date
        DateTime curDate = DateTime.now();
        // The cutoff is exactly two years before now, down to the current time of day; only rows
        // with earlier timestamps are deleted.
        DateTime toDate = curDate.minusYears(2);

        DataTableThing licenseDT = (DataTableThing) ThingManager.getInstance().getEntityDirect("LicenseUsageDataTable");
        JSONObject filters = new JSONObject().put("filters", new JSONObject().put("type", "LT")
                .put("fieldName", "timestamp").put("value", toDate.toString()));
        // One query-based delete removes every row older than the cutoff across all features.
        licenseDT.DeleteDataTableEntriesWithQuery(null, null, null, null, null, filters);

        // After the purge, any feature left with no rows in the table (whether all were deleted or
        // none existed) gets a new UPDATE row carrying the count from the supplied feature row, so
        // later reads still find a latest count for it. A count of zero or less writes nothing.
        for (ValueCollection row : features) {
            String feature = row.getStringValue("FeatureName");
            JSONObject currentFilter = new JSONObject().put("filters", new JSONObject().put("type", "LIKE")
                    .put("fieldName", "FeatureName").put("value", feature));
            // The LIKE value is the bare feature name with no wildcard added, and no row limit is
            // passed.
            InfoTable rowsFromUsageTable = licenseDT.QueryDataTableEntries(null, null, null, null, currentFilter);

            if (rowsFromUsageTable.getRowCount().intValue() == 0) {
                // The count comes from the supplied features row's InUseFeatureCount column, not
                // from the usage table.
                long inUseCount = getLastInUseCount(row);
                if (inUseCount > 0) {
                    String productName = row.getStringValue("ProductName");
                    writeLicenseUsageData(productName, modelType, feature, inUseCount, LicenseTransactionType.UPDATE);
                }
            }
        }
    }


    /**
     * Writes data to the license usage table
     *
     * @param featureName     Feature name
     * @param inUseCount      In use count
     * @param transactionType {@link com.brilabex.system.subsystems.licensing.LicenseTransactionType}
     * @return True if the data was written
     * @throws Exception If there's a failure
     */
    synchronized public Boolean writeLicenseUsageData(String productName, String modelType, String featureName, Long inUseCount, LicenseTransactionType transactionType) throws Exception {
        // Declared synchronized on this instance so that computing the next UsageID and adding the
        // row happen as one step; two concurrent writers through the same instance could otherwise
        // read the same entry count and produce the same ID.
        DataTableThing licenseDT = (DataTableThing) ThingManager.getInstance().getEntityDirect("LicenseUsageDataTable");
        try {

            ValueCollection row = new ValueCollection();
            // The table's thing is initialized when it has no engine, before the ID query runs.
            if (licenseDT.getEngine() == null) {
                licenseDT.initializeThing(ContextType.NONE);
            }
            int usageID = getNewUsageIDFromDataTable(licenseDT);
            row.SetIntegerValue("UsageID", usageID);
            row.SetStringValue("ProductName", productName);
            row.SetStringValue("LicenseModel", modelType);
            row.SetStringValue("FeatureName", featureName);
            // Stored as the enum's numeric code; readers map it back with
            // getLicenseTransactionType or compare it against a constant's code.
            row.SetIntegerValue("TransactionType", transactionType.code);
            row.SetIntegerValue("InUseFeatureCount", inUseCount);

            // A single-row InfoTable shaped by LicenseUsageDataShape; the field names set on the
            // row must exist in that shape.
            InfoTable table = InfoTableInstanceFactory.createInfoTableFromDataShape("LicenseUsageDataShape");
            table.addRow(row);

            licenseDT.AddDataTableEntry(null, null, null, null, table);
            LOG.info("Added license usage data with UsageID: " + usageID + " to table successfully!");
        } catch (Exception e) {
            // Failures from the ID lookup, the shape lookup or the insert all arrive here and are
            // rethrown as LicensingException with the original message appended.
            throw new LicensingException("Unable to store license usage data in data table due to error:" + e.getMessage());
        }
        // Success is the only way to reach this line, so the result is always true and failure is
        // reported solely by the exception.
        return true;
    }

    /**
     * Get Map with total number of check-in/ check-out for each feature.
     *
     * @return map that contains total number of check ins and check outs per feature.
     */
    public Map<String, AtomicInteger> getPreviousMonthLicenseUsageDataReportMap() {
        // Keys combine feature and transaction type, and only CHECK_IN and CHECK_OUT rows
        // contribute; the map is returned empty when the table lookup or query fails.
        Map<String, AtomicInteger> licenseUsageResultsMap = new HashMap<>();
        DateTime time = DateTime.now();
        try {
            // Both bounds come from the month before now. For example, any moment in March gives
            // the first and last day of February, with Joda supplying 28 or 29 as the last day.
            DateTime endDate = time.minusMonths(1).dayOfMonth().withMaximumValue();
            DateTime startDate = time.minusMonths(1).dayOfMonth().withMinimumValue();
            DataTableThing licenseUsageDataTable = (DataTableThing) ThingManager.getInstance().getEntityDirect("LicenseUsageDataTable");

            JSONObject filters = new JSONObject().put("filters",
                    new JSONObject().put("type", "BETWEEN")
                            .put("fieldName", "timestamp")
                            .put("from", startDate.toString())
                            .put("to", endDate.toString())
            );


            // Rows are filtered by timestamp on the table side; the limit is passed as a double,
            // as the query method expects.
            InfoTable licenseUsageDataResults = licenseUsageDataTable.QueryDataTableEntries(null, MAX_ITEMS_IN_USAGE_REPORT, null, null, filters);
            for (ValueCollection row : licenseUsageDataResults.getRows()) {
                // Each row gets its own try block, so a bad row is logged and skipped without
                // discarding the counts already gathered (for example, a TransactionType that is
                // not an Integer fails the cast below).
                try {
                    String feature = row.getStringValue("FeatureName");
                    IPrimitiveType<?, ?> transactionTypePrimitive = row.getPrimitive("TransactionType");
                    // Rows missing either the feature name or the transaction type are skipped
                    // without a log entry.
                    if (transactionTypePrimitive != null && feature != null) {
                        int licenseTransactionTypeCode = (Integer) transactionTypePrimitive.getValue();
                        LicenseTransactionType licenseTransactionType = LicenseTransactionType.getLicenseTransactionType(licenseTransactionTypeCode);
                        if (licenseTransactionType == LicenseTransactionType.CHECK_IN || licenseTransactionType == LicenseTransactionType.CHECK_OUT) {
                            // The key is the feature name, an underscore, and the transaction
                            // type's string form, so one feature yields at most two keys.
                            String key = feature + "_" + licenseTransactionType;
                            if (licenseUsageResultsMap.containsKey(key)) {
                                licenseUsageResultsMap.get(key).incrementAndGet();
                            } else {
                                licenseUsageResultsMap.put(key, new AtomicInteger(0));
                            }
                        }
                    }
                } catch (Exception ex) {
                    LOG.warn("Unable to collect usage data statistics because {}", ex.getMessage());
                }
            }
        } catch (Exception ex) {
            // The outer catch covers the table lookup and the query; whatever the map already
            // holds is still returned.
            LOG.warn("Unable to collect license usage statistics because {}", ex.getMessage());
        }
        return licenseUsageResultsMap;
    }

    /**
     * Reads only the in-memory counter and never the table's InUseFeatureCount values.
     */
    public Integer getLastInUseCount(String featureName) {
        return entityCounter.getFeatureCount(featureName);
    }

    /**
     * Gets the last in-use count for the feature
     *
     * @return The last in-use count for the feature
     */
    public long getLastInUseCount(ValueCollection tableRow) {
        // A null row counts as zero in use.
        if (tableRow == null) {
            return 0;
        }
        // The value is read as a string and parsed. A blank value logs an error and gives 0, while
        // a non-numeric value throws NumberFormatException to the caller.
        String value = tableRow.getStringValue("InUseFeatureCount");
        if (StringUtilities.isNullOrEmpty(value)) {
            LOG.error("Unable to get last in use count.");
            return 0;
        }
        return Long.parseLong(value.trim());
    }


    /**
     * Gets the row with corresponding to shutdown or availability
     *
     * @param productName  the product name
     * @param featureName  The feature name
     * @param lookForShutdown decides whether data should be retrieved for shutdown event or not.
     * @return row with shutdown or availability
     * @throws Exception If there's a failure
     */
    public ValueCollection readLicenseUsageData(String productName, String featureName, boolean lookForShutdown) throws Exception {
        DataTableThing licenseDT = (DataTableThing) ThingManager.getInstance().getEntityDirect("LicenseUsageDataTable");
        try {

            if (licenseDT.getEngine() == null) {
                licenseDT.initializeThing(ContextType.NONE);
            }
            // Rows come back newest first by timestamp; the list is empty when either name is
            // blank, which leads to a null result.
            ValueCollectionList tableValueList = getSortedLicenseUsageDataList(licenseDT, featureName, productName);

            for (ValueCollection tableValue : tableValueList) {
                // Without the shutdown lookup, the newest matching row of any transaction type is
                // returned.
                if (!lookForShutdown) {
                    return tableValue;
                }
                // The cast expects TransactionType to hold an IntegerPrimitive; any other type
                // throws and is rethrown below as LicensingException.
                int transactionTypeCode = ((IntegerPrimitive) tableValue.get("TransactionType")).getValue();
                // With the shutdown lookup, the newest row of either shutdown variant is returned,
                // whether enforced or not; later rows of other types are skipped.
                if (LicenseTransactionType.SHUTDOWN_ENFORCED.code == transactionTypeCode || LicenseTransactionType.SHUTDOWN_NOT_ENFORCED.code == transactionTypeCode) {
                    return tableValue;
                }
            }
        } catch (Exception e) {
            throw new LicensingException("Could not retrieve data from licensing data table due to error:" + e.getMessage());
        }

        // Null means no matching row: blank names, no rows for the pair, or no shutdown row among
        // them.
        return null;
    }

    /**
     * Gets the list of checkouts corresponding to product name and feature name
     *
     * @param featureName  The feature name
     * @return list of checkouts matching the feature name and product name
     * @throws Exception If there's a failure
     */
    public ValueCollectionList readLicenseUsageDataList (String productName, String featureName) throws Exception {
        DataTableThing licenseDT = (DataTableThing) ThingManager.getInstance().getEntityDirect("LicenseUsageDataTable");
        // Returned empty when either name is blank or no CHECK_OUT rows match.
        ValueCollectionList collectionList = new ValueCollectionList();
        try {
            if (licenseDT.getEngine() == null) {
                licenseDT.initializeThing(ContextType.NONE);
            }
            ValueCollectionList tableValueList = getSortedLicenseUsageDataList(licenseDT, featureName, productName);
            // Only CHECK_OUT rows are kept, in the newest-first order of the sorted list.
            for (ValueCollection tableValue : tableValueList) {
                int transactionTypeCode = ((IntegerPrimitive) tableValue.get("TransactionType")).getValue();
                if (LicenseTransactionType.CHECK_OUT.code == transactionTypeCode) {
                    collectionList.add(tableValue);
                }
            }
        } catch (Exception e) {
            throw new LicensingException("Could not retrieve data from licensing data table due to error:" + e.getMessage());
        }
        return collectionList;
    }

    /**
     * Retrieve user information from dataTableRow
     *
     * @param dtRow the data table row
     * @return the user name stored in data table
     */
    public String getUser(ValueCollection dtRow) throws Exception {
        // A null row gives a null user, but a row with a blank source throws instead.
        if (dtRow == null) {
            return null;
        }
        String userName = dtRow.getStringValue("source");
        if (StringUtilities.isNullOrEmpty(userName)) {
            throw new Exception("Unable to get user name.");
        }
        return userName;
    }

    /**
     * Passing the current entry count as the limit fetches every row, sorted by UsageID
     * descending; unlike the readers above, it skips the engine check and does not wrap
     * exceptions.
     */
    public InfoTable getLicenseUsageData() throws Exception{
        DataTableThing licenseDT = (DataTableThing) ThingManager.getInstance().getEntityDirect("LicenseUsageDataTable");
        int dataTableCount = licenseDT.GetDataTableEntryCount();
        InfoTable licenseUsageInfoTable = licenseDT.GetDataTableEntries((double) (dataTableCount));
        SortCollection sorters = new SortCollection();
        sorters.addSort(new GenericSorter("UsageID", false));
        licenseUsageInfoTable.sortRows(sorters);
        return licenseUsageInfoTable;
    }

    /**
     * Retrieves out if a row contains information about shutdown enforcement.
     */
    public boolean isShutdownEnforced(ValueCollection dtRow) {
        // A missing row counts as enforced, while a row with a blank transaction type logs an
        // error and counts as not enforced.
        if (dtRow == null) {
            return true;
        }

        String transactionType = dtRow.getStringValue("TransactionType");
        if (StringUtilities.isNullOrEmpty(transactionType)) {
            LOG.error("Unable to get value of shutdown enforcement.");
            return false;
        }

        // A non-numeric transaction type string throws NumberFormatException to the caller.
        int value = Integer.valueOf(transactionType);

        // Only SHUTDOWN_ENFORCED gives true; SHUTDOWN_NOT_ENFORCED and every other type give
        // false.
        return (LicenseTransactionType.SHUTDOWN_ENFORCED == LicenseTransactionType.getLicenseTransactionType(value));
    }

    /**
     * Retrieves out if a row contains information about delayed enforcement days.
     */
    public int getDelayedEnforcementDays(ValueCollection dtRow) {
        // A missing row means zero delay days.
        if (dtRow == null) {
            return 0;
        }

        // For these rows the delay in days is read from the InUseFeatureCount column.
        String delayedEnforcementDays = dtRow.getStringValue("InUseFeatureCount");
        if (StringUtilities.isNullOrEmpty(delayedEnforcementDays)) {
            LOG.error("Unable to get Delayed enforcement value.");
            return 0;
        }

        // A non-numeric value throws NumberFormatException to the caller.
        return Integer.valueOf(delayedEnforcementDays);
    }


    /**
     * Returns the rows matching the feature and product name, newest first.
     */
    private ValueCollectionList getSortedLicenseUsageDataList(DataTableThing licenseDT, String featureName, String productName) throws Exception {
        // Returns early without querying when either name is blank.
        if (StringUtils.isBlank(featureName) || StringUtils.isBlank(productName)) {
            return new ValueCollectionList();
        }

        // Both LIKE conditions are joined under an And composite, so a row must match the feature
        // and the product.
        JSONArray filters = new JSONArray();
        filters.put(new JSONObject().put("type", "LIKE").put("fieldName", "FeatureName").put("value", featureName));
        filters.put(new JSONObject().put("type", "LIKE").put("fieldName", "ProductName").put("value", productName));

        final JSONObject compositefilters = new JSONObject();
        compositefilters.put("type", "And");
        compositefilters.put("filters", filters);

        JSONObject query = new JSONObject().put("filters", compositefilters);

        // Using the entry count as the limit lets every matching row be returned.
        int dataTableCount = licenseDT.GetDataTableEntryCount();
        InfoTable tableData = licenseDT.QueryDataTableEntries(null, ((double) (dataTableCount)), null, null, query);
        ValueCollectionList tableValueList = tableData.getRows();
        SortCollection sorters = new SortCollection();
        // Descending timestamp order lets callers treat the first element as the latest event.
        sorters.addSort(new GenericSorter("timestamp", false));
        tableValueList.sort(sorters);
        return tableValueList;
    }

    /**
     * Add new user access event to the LicensedUserAccessDataTable
     *
     * @param licensedGroup license group
     * @param username      username
     * @throws Exception If there's a failure
     */
    public void addUserAccessEvent(LicensedGroup licensedGroup, String username) throws Exception {
        // Each event stores a UsageID, the group's feature name and the current time.
        DataTableThing userAccessDataTable = (DataTableThing) ThingManager.getInstance().getEntityDirect("LicensedUserAccessDataTable");

        try {
            if (userAccessDataTable.getEngine() == null) {
                userAccessDataTable.initializeThing(ContextType.NONE);
            }
            // Uses the same next-ID scheme as the usage table, computed against this table's own
            // rows.
            int usageID = getNewUsageIDFromDataTable(userAccessDataTable);
            ValueCollection row = new ValueCollection();
            row.SetIntegerValue("UsageID", usageID);
            row.SetStringValue("FeatureName", licensedGroup.getFeatureName());
            // The timestamp is set explicitly here; the cutoff, day-window and purge queries all
            // filter on it.
            row.SetDateTimeValue("timestamp", new DateTime());

            InfoTable table = InfoTableInstanceFactory.createInfoTableFromDataShape("LicensedUserAccessDataShape");
            table.addRow(row);

            userAccessDataTable.AddDataTableEntry(null, null, null, null, table);
            LOG.debug("Added user access event for " + licensedGroup.getFeatureName() + " feature and username " + username + " successfully!");
        } catch (Exception e) {
            throw new LicensingException("Unable to store license usage data in data table due to error:" + e.getMessage());
        }
    }


    /**
     * Return the last logged in InfoTable for the given licensedGroup
     *
     * @param existingGroup the existing group
     * @param beginDate     the beginning date
     * @return the ValueCollection
     * @throws Exception If there's a failure
     */
    public InfoTable getLastLoggedInUsersFromDate(LicensedGroup existingGroup, DateTime beginDate) throws Exception {
        // Returns at most LOGGED_IN_USER_LIMIT rows for the feature at or after beginDate, in the
        // order the query yields them, with no in-memory sort.
        DataTableThing userAccessDataTable = (DataTableThing) ThingManager.getInstance().getEntityDirect("LicensedUserAccessDataTable");

        JSONArray filters = new JSONArray();
        filters.put(new JSONObject().put("type", "LIKE").put("fieldName", "FeatureName").put("value", existingGroup.getFeatureName()));
        filters.put(new JSONObject().put("type", "GE").put("fieldName", "timestamp").put("value", beginDate));

        final JSONObject compositefilters = new JSONObject();
        compositefilters.put("type", "And");
        compositefilters.put("filters", filters);

        JSONObject query = new JSONObject().put("filters", compositefilters);

        // Initialization happens after the filter is built but before the query runs.
        if (userAccessDataTable.getEngine() == null) {
            userAccessDataTable.initializeThing(ContextType.NONE);
        }
        return userAccessDataTable.QueryDataTableEntries(null, (double) LOGGED_IN_USER_LIMIT, null, null, query);
    }

    /**
     * Make a request to the LicensedUserAccessDataTable and return the last logged in users for the given feature
     *
     * @param existingGroup the feature of interest
     * @return A set of logged in users
     * @throws Exception If there's a failure
     */
    public Set<String> getLastLoggedInUsers(LicensedGroup existingGroup) throws Exception {
        // The helper starts with now as its cutoff, so only events strictly before the call are
        // considered; the set holds distinct source names.
        Set<String> lastLoggedInUserSet = new HashSet<>();

        DataTableThing userAccessDataTable = (DataTableThing) ThingManager.getInstance().getEntityDirect("LicensedUserAccessDataTable");
        if (userAccessDataTable.getEngine() == null) {
            userAccessDataTable.initializeThing(ContextType.NONE);
        }
        getLastLoggedInUsersFromDataTable(userAccessDataTable, lastLoggedInUserSet, existingGroup, new DateTime());
        return lastLoggedInUserSet;
    }

    /**
     * Query the table for the given feature and populate the set with user entries until the set is large enough
     * This method can be recursively called to access more of the table until the set is large enough or we have reached the end of the table
     *
     * @param userAccessDataTable The data table
     * @param lastLoggedInUserSet The set to be populated with usernames
     * @param existingGroup       The group that includes the feature of interest
     * @param cutoffDate          The date that each retrieved entry's timestamp must be before
     * @throws Exception If there's a failure
     */
    private void getLastLoggedInUsersFromDataTable(DataTableThing userAccessDataTable, Set<String> lastLoggedInUserSet, LicensedGroup existingGroup, DateTime cutoffDate) throws Exception {
        // Each step queries up to LOGGED_IN_USER_LIMIT events for the feature strictly before the
        // cutoff, sorts them newest first, and adds sources until the set reaches the group's
        // license count. Example: with a license count of 3, a batch of users a, a, b leaves {a,
        // b}, so the cutoff moves to b's timestamp and the next call reads older rows; a row for c
        // then brings the size to 3 and ends the search.
        JSONArray filters = new JSONArray();
        filters.put(new JSONObject().put("type", "LIKE").put("fieldName", "FeatureName").put("value", existingGroup.getFeatureName()));
        filters.put(new JSONObject().put("type", "LT").put("fieldName", "timestamp").put("value", cutoffDate));

        final JSONObject compositefilters = new JSONObject();
        compositefilters.put("type", "And");
        compositefilters.put("filters", filters);

        JSONObject query = new JSONObject().put("filters", compositefilters);

        InfoTable tableData = userAccessDataTable.QueryDataTableEntries(null, (double) LOGGED_IN_USER_LIMIT, null, null, query);

        ValueCollectionList tableValueList = tableData.getRows();

        // An empty batch ends the recursion when the license count has not been reached.
        if (tableValueList.size() == 0) {
            return; // No more feature entries left in table. Done looping.
        }

        SortCollection sorters = new SortCollection();
        sorters.addSort(new GenericSorter("timestamp", false));
        tableValueList.sort(sorters);

        for (ValueCollection valueCollection : tableValueList) {
            lastLoggedInUserSet.add(valueCollection.getStringValue("source"));

            // Checked after every add, so a license count of zero or one stops after the first
            // row.
            if (lastLoggedInUserSet.size() >= existingGroup.getLicenseCount()) {
                return;
            }
            // The cutoff follows each processed row, so after a full pass it holds the batch's
            // oldest timestamp and the next query starts below it.
            cutoffDate = (DateTime) valueCollection.getValue("timestamp");
        }

        // Not enough unique users yet; query the older entries before the new cutoff date
        getLastLoggedInUsersFromDataTable(userAccessDataTable, lastLoggedInUserSet, existingGroup, cutoffDate);
    }

    public InfoTable getUserGroupHighWaterMarkData(LicensedGroup licensedGroup, DateTime fromDate,
                                                   DateTime toDate) throws Exception {

        // Maps each active day's number to the distinct users seen that day.
        Map<Integer, Set<String>> licensedUsageMap = getLicensedUsageData(licensedGroup, fromDate, toDate);

        // For concurrent groups this becomes the largest number of distinct users on any single
        // day; for named groups it is replaced by the group size below.
        int highWaterMarkInUseCount = 0;

        InfoTable usageTable = new InfoTable();
        Set<String> uniqueNamedUsers = new HashSet<>();

        // All five columns are declared STRING, and the numeric values below are set through
        // SetStringValue.
        usageTable.addField(new FieldDefinition("GroupName",
                "Name of Licensed Group", BaseTypes.STRING));
        usageTable.addField(new FieldDefinition("ProductName", "Product name", BaseTypes.STRING));
        usageTable.addField(new FieldDefinition("NumberGroupLicenses",
                "Number of Group Licenses", BaseTypes.STRING));
        usageTable.addField(new FieldDefinition("NumberGroupLicensesAllocated",
                "Number of Group licenses allocated", BaseTypes.STRING));
        usageTable.addField(new FieldDefinition("NumberGroupLicensesUnique",
                "Number of unique users", BaseTypes.STRING));

        LicensedGroup.LicensedGroupType groupType = licensedGroup.getType();
        // Example: day 1 {a, b} and day 2 {b, c, d} give a concurrent high-water mark of 3 and 4
        // unique users; a named group reports its group size as allocated and still 4 unique
        // users.
        for (Set<String> value : licensedUsageMap.values()) {
            if (groupType == LicensedGroup.LicensedGroupType.concurrent && value.size() > highWaterMarkInUseCount) {
                highWaterMarkInUseCount = value.size();
            }
            uniqueNamedUsers.addAll(value);
        }

        // For named users, the current group size is reported instead
        if (groupType == LicensedGroup.LicensedGroupType.named) {
            highWaterMarkInUseCount = licensedGroup.getBrilabexGroupSize();
        }


        // The product name comes from the first row of the current license info for the group's
        // feature.
        InfoTable table = LicensingSubsystem.getSubsystemInstance().GetCurrentLicenseFeatureInfo(licensedGroup.getFeatureName());
        String productName = table.getFirstRow().getStringValue("ProductName");

        ValueCollection row = new ValueCollection();

        row.SetStringValue("ProductName", productName);
        row.SetStringValue("GroupName", licensedGroup.getName());
        row.SetStringValue("NumberGroupLicenses", licensedGroup.getLicenseCount());
        row.SetStringValue("NumberGroupLicensesAllocated", highWaterMarkInUseCount);
        row.SetStringValue("NumberGroupLicensesUnique", uniqueNamedUsers.size());

        usageTable.addRow(row);

        return usageTable;
    }

    /*
        Fetch license usage data from LicensedUserAccessDataTable for the requested date range.
    The range is queried one day at a time; each day with matching entries is stored in the map
    under its day number, together with the set of user names seen that day.
     */
    private Map<Integer, Set<String>> getLicensedUsageData(LicensedGroup licensedGroup, DateTime fromDate,
                                                           DateTime toDate) throws Exception {
        DataTableThing licenseDT = (DataTableThing) ThingManager.getInstance().
                getEntityDirect("LicensedUserAccessDataTable");

        // The range runs from the start of fromDate's day to the last millisecond of toDate's day,
        // or of fromDate's day when toDate is null, giving a single day.
        DateTime fDate = fromDate.withTimeAtStartOfDay();

        DateTime tDate;
        if (toDate != null) {
            tDate = toDate.millisOfDay().withMaximumValue();
        }else{
            tDate = fromDate.millisOfDay().withMaximumValue();
        }

        Hours hours = Hours.hoursBetween(fDate, tDate);
        // Days.ONE in standard hours is 24, so the day count is the whole hours divided by 24,
        // rounded up. Example: a single day spans 23 whole hours, so ceil(23/24) = 1; three days
        // span 71 hours, so ceil(71/24) = 3.
        int queryDays = (int) Math.ceil((double) hours.getHours() / Days.ONE.toStandardHours().getHours());

        Map <Integer, Set<String>> licensedUsageDaywise = new HashMap<>();

        for (int i = 0; i < queryDays; i++) {
            // Day i's window runs from the start of day i to the start of day i+1 in the
            // normalized range.
            JSONObject filters = new JSONObject().put("filters", new JSONObject().put("type", "BETWEEN")
                    .put("fieldName", "timestamp").put("from", fDate.plusDays(i).toString())
                    .put("to", fDate.plusDays(i+1).toString()));

            // No row limit is passed; the query filters only by timestamp, and the feature is
            // matched in memory below.
            InfoTable filteredTable = licenseDT.QueryDataTableEntries(null, null, null, null, filters);
            SortCollection sorters = new SortCollection();
            // Rows are sorted by source ascending before their users are collected into the set.
            sorters.addSort(new GenericSorter("source", true));
            filteredTable.sortRows(sorters);
            ValueCollectionList rows = filteredTable.getRows();
            Set<String> userList = new HashSet<>();

            for (ValueCollection row : rows) {
                String currentFeatureName = (String) row.getValue("FeatureName");
                // Rows for other features are skipped using StringUtilities.areEquivalent against
                // the group's feature name.
                if (!StringUtilities.areEquivalent(currentFeatureName, licensedGroup.getFeatureName())) {
                    continue;
                }
                String user = (String) row.getValue("source");
                userList.add(user);
            }

            // Days with no matching users are left out, and keys start at 1 for the first day, so
            // the map's size is the number of active days.
            if(userList.size() > 0) {
                licensedUsageDaywise.put(i+1, userList);
            }
        }
        return licensedUsageDaywise;
    }

    public InfoTable getUserGroupUsageInfo(LicensedGroupCollection licensedGroupCollection,
                                           DateTime fromDate,
                                           DateTime toDate) throws Exception {

        // One output row per user per group, with usage counted in days.
        InfoTable userTable = new InfoTable();
        userTable.addField(new FieldDefinition("LicenseGroupType", "License Group Type", BaseTypes.STRING));
        userTable.addField(new FieldDefinition("UserName", "User Name", BaseTypes.STRING));
        userTable.addField(new FieldDefinition("UsageCount", "Usage Count", BaseTypes.LONG));

        ValueCollectionList rows = new ValueCollectionList();
        for (LicensedGroup licensedGroup : licensedGroupCollection.list()) {

            // Each group reruns the full day-by-day query over the same range.
            Map <Integer, Set<String>> licensedUsageMap = getLicensedUsageData(licensedGroup, fromDate, toDate);
            Map <String, Integer> users = new HashMap<>();
            //licensedUsageMap contains date id as key and list of users as value
            for(Set<String> value: licensedUsageMap.values())
            {
                // Counts the days on which a user appears, not the number of access events.
                // Example: a user seen on days 1 and 3 gets a count of 2.
                for(String user: value)
                {
                    if(users.containsKey(user))
                    {
                        users.put(user, users.get(user) + 1);
                    }
                    else{
                        users.put(user, 1);
                    }
                }
            }

            for(Map.Entry<String, Integer> entry: (users.entrySet()))
            {
                ValueCollection row = new ValueCollection();
                // Concurrent groups are labelled Active Daily User, and every other group type
                // Named User.
                String licenseGroupType = "Named User";
                if (licensedGroup.getType() == LicensedGroup.LicensedGroupType.concurrent) {
                    licenseGroupType = "Active Daily User";
                }
                row.SetStringValue("LicenseGroupType", licenseGroupType);
                row.SetStringValue("UserName", entry.getKey());
                // The int count is stored through SetLongValue to match the LONG column.
                row.SetLongValue("UsageCount", entry.getValue());
                rows.add(row);
            }
        }
        // Rows from all groups go into one table, so a user in two groups appears twice.
        userTable.setRows(rows);
        return userTable;
    }

    public void purgeLicensedUserAccessData() throws Exception{
        DateTime curDate = DateTime.now();
        // Every access event older than exactly two years before now is deleted.
        DateTime toDate = curDate.minusYears(2);

        DataTableThing userAccessDataTable = (DataTableThing) ThingManager.getInstance().
                getEntityDirect("LicensedUserAccessDataTable");
        JSONObject filters = new JSONObject().put("filters", new JSONObject().put("type", "LT")
                .put("fieldName", "timestamp").put("value", toDate.toString()));
        // The table is initialized if needed before the delete runs.
        if (userAccessDataTable.getEngine() == null) {
            userAccessDataTable.initializeThing(ContextType.NONE);
        }

        userAccessDataTable.DeleteDataTableEntriesWithQuery(null, null, null, null, null, filters);
    }

    /******************************************************************************************
     *
     * This will automatically decrement the entity count. Obtain count with getLastInUseCount().
     *
     */
    public void decrementEntityCounter(String featureName) {
        // The new count is discarded here; read it with getLastInUseCount(String).
        entityCounter.decrementAndGetFeatureCount(featureName);
    }

    /******************************************************************************************
     *
     * This will automatically increment the entity count. Obtain count with getLastInUseCount().
     *
     */
    public void incrementEntityCounter(String featureName) {
        // The new count is discarded here; read it with getLastInUseCount(String).
        entityCounter.incrementAndGetFeatureCount(featureName);
    }

    /******************************************************************************************
     *
     * This will refresh the entity count. Obtain count with getLastInUseCount().
     *
     */
    public void resetEntityCounter(List<LicenseFeatureSummary.LicenseUsageTransaction> transactionList) {
        // The counter rebuilds its per-feature counts from the given transaction list.
        entityCounter.reset(transactionList);
    }

    protected void updateCountFeature(String featureName, int initialValue){
        // Sets the feature's count in the counter to initialValue.
        entityCounter.updateCountFeature(featureName, initialValue);
    }
}
