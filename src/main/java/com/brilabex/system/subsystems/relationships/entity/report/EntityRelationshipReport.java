/*
 * Turns a set of relationships into a paged JSON table plus a "response" block of metadata.
 * getReport first adds one row per relationship that passes the characteristic filter, recording
 * every relationship's characteristic type and name along the way. It then parses the JSON query
 * and filters and sorts the table in place. Rows whose entity the current user may not both see
 * and read are removed, and the survivors are counted before one page is copied out. The filter
 * map, the visibility flag and the row count are instance state filled during that pass, then read
 * back when the response block is built.
 */
package com.brilabex.system.subsystems.relationships.entity.report;

import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityReference;
import com.brilabex.logging.LogUtilities;
import com.brilabex.security.permissions.DesignTimePermissionCollection;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.security.permissions.VisibilityPermissionCollection;
import com.brilabex.system.subsystems.relationships.entity.EntityRelationshipConfiguration;
import com.brilabex.system.subsystems.relationships.entity.manager.data.IEntityRelationship;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.collections.ValueCollectionList;
import com.brilabex.types.data.filters.IFilter;
import com.brilabex.types.data.pagination.IPagination;
import com.brilabex.types.data.queries.Query;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.ISort;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * This creates a in memory report containing all available relationship data along with available characteristics
 */
public class EntityRelationshipReport
{
    /**
     * Application log receives unexpected build errors; the security log receives the list of
     * entities hidden by permission checks.
     */
    private static final Logger APPLICATION_LOG = LogUtilities.getInstance().getApplicationLogger(EntityRelationshipReport.class);
    private static final Logger SECURITY_LOG = LogUtilities.getInstance().getSecurityLogger(EntityRelationshipReport.class);

    /**
     * Name of the data shape that gives both the full table and the paged result their columns;
     * the seven column keys below must match its fields.
     */
    public static final String ENTITY_RELATIONSHIP_REPORT_DATASHAPE = "EntityRelationshipReport";
    public static final String ENTITY_PROJECT = "entityProject";
    public static final String ENTITY_TYPE = "entityType";
    public static final String ENTITY_NAME = "entityName";
    public static final String CHARACTERISTIC_TYPE = "characteristicType";
    public static final String CHARACTERISTIC_NAME = "characteristicName";
    public static final String LOCATION = "location";
    public static final String LOCATION_NAME = "locationName";

    public static final String RESPONSE_PARAM = "response";
    public static final String RESPONSE_MESSAGE_PARAM = "message";
    public static final String RESPONSE_REPORT_ENABLED_PARAM = "reportEnabled";
    public static final String RESPONSE_AVAILABLE_CHARACTERISTICS_PARAM = "availableCharacteristics";
    public static final String RESPONSE_ALL_ROWS_VISIBLE_PARAM = "allRowsVisible";
    public static final String RESPONSE_TOTAL_ROWS_PARAM = "totalRows";

    public static final String BUILD_REPORT_ERROR = "There was an unexpected error while building the report: {}";

    /**
     * Matched case-insensitively against the requested characteristic type, so "all" and "ALL"
     * behave the same.
     */
    private static final String ALL_CHARACTERISTIC_TYPE_FILTER = "All";

    /**
     * These five fields are set only by Builder, which replaces nulls with empty values, so the
     * filter code can call methods on them directly.
     */
    private Set<IEntityRelationship> relationships;
    private JSONObject query;
    private String characteristicType;
    private String characteristicName;
    private String message;

    // map of available characteristic type as key and their corresponding characteristic names as value
    private HashMap<String, HashSet<String>> availableCharacteristics = new HashMap<>();
    /**
     * Starts true and is set false by applyPermissions as soon as one row is removed; it never
     * flips back.
     */
    private boolean allRowsVisible = true;
    /**
     * Holds the row count after permission removal but before paging, so it reports the total
     * across all pages, not the page size.
     */
    private int totalRows = 0;

    /**
     * Gets the entity relationship report for the given entity consisting of info
     * table rows each containing entity,characteristic and location information.
     *
     * If a query is provided it will filter, sort, and page results accordingly.
     * @return json representation of the entity where used in the following format:
     *   {
     *       "dataShape": {
     *       "fieldDefinitions": {
     *           "entityProject": {
     *               "name": "entityProject",
     *               "description": "",
     *               "baseType": "STRING",
     *               "ordinal": 0
     *           },
     *           "entityType": {
     *               "name": "entityType",
     *               "description": "",
     *               "baseType": "STRING",
     *               "ordinal": 1
     *           },
     *           "entityName": {
     *               "name": "entityName",
     *               "description": "",
     *               "baseType": "STRING",
     *               "ordinal": 2
     *           },
     *           "characteristicType": {
     *               "name": "characteristicType",
     *               "description": "",
     *               "baseType": "STRING",
     *               "ordinal": 3
     *           },
     *           "characteristicName": {
     *               "name": "characteristicName",
     *               "description": "",
     *               "baseType": "STRING",
     *               "ordinal": 4
     *           },
     *           "location": {
     *               "name": "location",
     *               "description": "",
     *               "baseType": "STRING",
     *               "ordinal": 5
     *           },
     *           "locationName": {
     *               "name": "locationName",
     *               "description": "",
     *               "baseType": "STRING",
     *               "ordinal": 6
     *           }
     *       }
     *    },
     *       "isEmpty": false,
     *       "rows": [
     *         {
     *           "entityProject": "DefaultProject",
     *           "entityType": "Thing",
     *           "entityName": "Area",
     *           "characteristicType": "Thing",
     *           "characteristicName": "Line",
     *           "location": "DataChange.Property Value",
     *           "locationName": "PropertyValue"
     *         },
     *         {
     *           "entityProject": "DefaultProject",
     *           "entityType": "Thing",
     *           "entityName": "Area",
     *           "characteristicType": "Thing",
     *           "characteristicName": "Line 2",
     *           "location": "DataChange.Property Value",
     *           "locationName": "PropertyValue"
     *         }
     *       ],
     *       "response": {
     *           "reportEnabled": true,
     *           "availableCharacteristics": {
     *               "Thing": [
     *                   "Line",
     *                   "Line 2"
     *               ]
     *           },
     *           "allRowsVisible": true,
     *           "totalRows": 2
     *       }
     *   }
     * @throws Exception
     */
    public JSONObject getReport() throws Exception
    {
        try
        {
            // A fresh table per call; only relationships passing the characteristic filter become
            // rows.
            InfoTable table = InfoTableInstanceFactory.createInfoTableFromDataShape(ENTITY_RELATIONSHIP_REPORT_DATASHAPE);
            relationships.forEach(entry ->
            {
                //check characteristic filter here
                if (matchesCharacteristicFilter(entry))
                {
                    ValueCollection vc = new ValueCollection();
                    // Role B supplies the entity columns; those accessors may return empty strings
                    // instead of failing.
                    vc.put(ENTITY_PROJECT, new StringPrimitive(entry.getProjectForRoleB()));
                    vc.put(ENTITY_TYPE, new StringPrimitive(entry.getEntityTypeForRoleB()));
                    vc.put(ENTITY_NAME, new StringPrimitive(entry.getEntityNameForRoleB()));
                    vc.put(CHARACTERISTIC_TYPE, new StringPrimitive(entry.getUsedCharacteristicType()));
                    vc.put(CHARACTERISTIC_NAME, new StringPrimitive(entry.getUsedCharacteristicName()));
                    vc.put(LOCATION, new StringPrimitive(entry.getWhereUsedLocation()));
                    vc.put(LOCATION_NAME, new StringPrimitive(entry.getWhereUsedLocationName()));
                    table.addRow(vc);
                }
            });

            // Order matters: the query is applied only after all rows exist, and the response is
            // built only after applyQuery has set totalRows and allRowsVisible.
            InfoTable report = applyQuery(table);
            return buildResponse(report);
        } catch (Exception e) {
            // The error is logged and rethrown, so callers still see the failure.
            APPLICATION_LOG.error(BUILD_REPORT_ERROR, e);
            throw e;
        }
    }

    /**
     * Also records each entry's characteristic under its type before any test, so
     * availableCharacteristics lists every relationship seen, including ones filtered out.
     * Characteristic types are compared ignoring case and names are compared exactly. Example:
     * type "thing" with name "Line" matches an entry of type "Thing" named "Line" (filter 3) but
     * not one named "line".
     */
    boolean matchesCharacteristicFilter(IEntityRelationship entry) {
        String entityCharacteristicType = entry.getUsedCharacteristicType();
        String entityCharacteristicName = entry.getUsedCharacteristicName();

        //for all rows capture availableCharacteristics
        HashSet<String> availableCharacteristicNames = availableCharacteristics.getOrDefault(entityCharacteristicType, new HashSet<>());
        // A set per type, so a name repeated across relationships is listed once.
        availableCharacteristicNames.add(entityCharacteristicName);
        availableCharacteristics.put(entityCharacteristicType, availableCharacteristicNames);


        // filter 1: show everything
        if (characteristicType.equalsIgnoreCase(ALL_CHARACTERISTIC_TYPE_FILTER) && StringUtilities.isNonEmpty(entityCharacteristicType) && StringUtilities.isNullOrEmpty(characteristicName)) {
            return true;
        }

        //filter 2: We have characteristic type Name (i.e "All") and Characteristic Name (i.e "test")
        if (characteristicType.equalsIgnoreCase(ALL_CHARACTERISTIC_TYPE_FILTER) && StringUtilities.isNonEmpty(entityCharacteristicType) && StringUtilities.isNonEmpty(characteristicName) && entityCharacteristicName.equals(characteristicName)) {
            return true;
        }

        //filter 3: Match both characteristic type and name
        if (entityCharacteristicType.equalsIgnoreCase(characteristicType) && entityCharacteristicName.equals(characteristicName)) {
            return true;
        }

        //filter 4: Match the entered characteristic type only
        if (entityCharacteristicType.equalsIgnoreCase(characteristicType) && StringUtilities.isNullOrEmpty(characteristicName)) {
            return true;
        }

        //filter 5: Match the entered characteristic name only
        if (entityCharacteristicName.equals(characteristicName) && StringUtilities.isNullOrEmpty(characteristicType)) {
            return true;
        }
        return false;
    }

    /**
     * Applies a Query on the initial InfoTable and returns back a filtered -> sorted -> paged InfoTable.
     * If Query.getFilters() is null, skip filtering.
     * If Query.getSorters() is null, sort by entity name in ascending order.
     * If Query.getPagination is null, return table as is (no paging beyond default of 100 rows).
     * @param table - InfoTable as described in getReport
     * @return - InfoTable filtered -> sorted -> paged per the Query parameters;
     * @throws Exception
     */
    InfoTable applyQuery(InfoTable table) throws Exception
    {
        // The builder's default empty JSON object gives a Query with no filters, sorters or
        // pagination, which drives the defaults below.
        Query query = new Query(this.query);
        query.parseQuery(table);

        // Filtering and sorting change this table itself; pageTable later reads from the same
        // object.
        filterTable(table, query);
        sortTable(table, query);
        applyPermissions(table);

        // Counted after filtering and permission removal and before paging; see totalRows.
        totalRows = table.getRowCount();
        return pageTable(table, query);
    }

    void filterTable(InfoTable table, Query query)
    {
        // No filters means every row is kept.
        if (query.getFilters() != null)
        {
            IFilter filters = query.getFilters();
            table.filterRows(filters);
        }
    }

    void sortTable(InfoTable table, Query query)
    {
        if (query.getSorters() == null)
        {
            // Without sorters, rows are ordered by entity name ascending, so the order across
            // pages is stable.
            table.sortRows(new GenericSorter(ENTITY_NAME, true)); //by default sort in ascending order
        }
        else
        {
            ISort sorters = query.getSorters();
            table.sortRows(sorters);
        }
    }

    /**
     * Each row's entity is rebuilt from its type and name columns and checked against the current
     * thread's security context. Rows that fail are removed and their entities are collected for a
     * single security log entry.
     */
    private void applyPermissions(InfoTable report) throws Exception {
        List<EntityReference> accessDeniedEntityList = new ArrayList<>();

        int rowSize = report.getRowCount();
        // Walks from the last row down, so removing a row does not shift the indexes still to
        // visit. Example: with rows 0 to 2, removing row 2 leaves rows 0 and 1 where they were.
        for (int row = rowSize - 1; row >= 0; row--) {
            ValueCollection values = report.getRow(row);

            String entityType = values.getStringValue(ENTITY_TYPE);
            String entityName = values.getStringValue(ENTITY_NAME);

            EntityReference entityReference = new EntityReference(entityName, entityType);

            if(!userHasVisibilityAndReadPermission(entityReference)) {
                allRowsVisible = false;
                report.removeRow(row);

                // An entity that appears in several rows is added to the log list only once.
                if(!accessDeniedEntityList.contains(entityReference)) {
                    accessDeniedEntityList.add(entityReference);
                }
            }
        }

        if(!accessDeniedEntityList.isEmpty()) {
            StringBuilder securityMessage = new StringBuilder("User has insufficient permission for ");
            for(EntityReference entityReference: accessDeniedEntityList) {
                securityMessage.append(entityReference);
                securityMessage.append(", ");
            }
            // Removes the comma of the final ", " separator, leaving a trailing space. Example:
            // "A, B, " becomes "A, B ".
            securityMessage.deleteCharAt(securityMessage.length() - 2);
            // More than 50 denied entities add an extra sentence; the full list is still written.
            if(accessDeniedEntityList.size() > 50) {
                securityMessage.append(". User has insufficient permissions for over 50 entities. Please review User's permissions");
            }

            SECURITY_LOG.error(String.valueOf(securityMessage));
        }
    }

    /**
     * Access requires visibility, at entity or collection level, and design-time read, at entity
     * or collection level. Example: entity visibility true, collection visibility false, entity
     * read false, collection read true gives (true or false) and (false or true), which is true.
     */
    private boolean userHasVisibilityAndReadPermission(EntityReference entityReference) {
        boolean hasAccess;

        try {
            boolean entityDesignTimeReadPermission;
            try {
                entityDesignTimeReadPermission = DesignTimePermissionCollection.checkEntityPermissions(entityReference,
                        entityReference.getReference(), PermissionTypes.Read, ThreadLocalContext.getSecurityContext(), false);
            } catch (InvalidRequestException e) {
                // An invalid request on the entity read check denies at once, without trying the
                // collection checks.
                return false;
            }

            boolean entityCollectionDesignTimeReadPermission;
            try {
                entityCollectionDesignTimeReadPermission = DesignTimePermissionCollection.checkCollectionPermissions(entityReference.getType().getContainerType(),
                        entityReference.getReference(), PermissionTypes.Read, ThreadLocalContext.getSecurityContext(), false);
            } catch (InvalidRequestException e) {
                // An invalid request on the collection read check counts only as a missing
                // collection grant; entity-level read can still allow access.
                entityCollectionDesignTimeReadPermission = false;
            }

            boolean entityVisibilityPermission = VisibilityPermissionCollection.checkEntityPermissions(entityReference,
                    entityReference.getReference(), PermissionTypes.Visibility, ThreadLocalContext.getSecurityContext(), false);

            boolean entityCollectionVisibilityPermission = VisibilityPermissionCollection.checkCollectionPermissions(entityReference.getType().getContainerType(),
                    entityReference.getReference(), PermissionTypes.Visibility, ThreadLocalContext.getSecurityContext(), false);

           hasAccess = (entityVisibilityPermission || entityCollectionVisibilityPermission) && (entityDesignTimeReadPermission || entityCollectionDesignTimeReadPermission);

        } catch (Exception e) {
            // Any other failure in the checks is logged and treated as no access, so the row is
            // hidden.
            APPLICATION_LOG.error("Error checking Visibility and Design time READ permissions.", e);
            hasAccess = false;
        }
        return hasAccess;
    }

    /**
     * Returns a System-Table paged as described by the Query parameter.
     * @param table - System-Table having Entity Relationship Report Datashape
     * @param query - Query instance containing pagination instructions.
     * @return - InfoTable paged per the Query parameters;
     * @throws Exception
     */
    InfoTable pageTable(InfoTable table, Query query) throws Exception
    {
        // The page is copied into a new table with the same data shape, leaving the sorted full
        // table unchanged.
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape(ENTITY_RELATIONSHIP_REPORT_DATASHAPE);
        ValueCollectionList rowList = table.getRows();
        int numRows = rowList.getRowCount();

        int startingRow = 0;
        // Without pagination only the first 100 rows are returned, while totalRows still counts
        // them all.
        int pageSize = 100; //default page size

        if(query != null && query.getPagination() != null) {
            IPagination pagination = query.getPagination();
            // Page numbers start at 1. Example: page 3 with size 20 gives startingRow 40 and rows
            // 40 to 59.
            startingRow = (pagination.getPageNumber() - 1) * pagination.getPageSize();
            pageSize = pagination.getPageSize();
        }
        // Stops at the end of the data, so a short last page or a start beyond numRows just gives
        // fewer rows or none.
        for(int i = startingRow; i < startingRow + pageSize && i < numRows; i++)
        {
            ValueCollection row = rowList.get(i);
            result.addRow(row);
        }
        return result;
    }

    private JSONObject buildResponse(InfoTable report) throws Exception {
        // Serialized with no serialization options, then the metadata is added under the
        // "response" key next to the table's own keys.
        JSONObject response = report.toJSON(new SerializationOptions(new SerializationOption[0]));
        response.put(RESPONSE_PARAM, getResponseParams());
        return response;
    }

    private JSONObject getResponseParams()
    {
        JSONObject responseParams = new JSONObject();

        // reportEnabled reads the configuration at response time, not at build time.
        addReportEnabledFlag(responseParams);
        addMessage(responseParams);
        addAvailableCharacteristicsInfo(responseParams);
        addAllRowsVisibleFlag(responseParams);
        addTotalRows(responseParams);

        return responseParams;
    }

    private void addReportEnabledFlag(JSONObject response)
    {
        response.put(RESPONSE_REPORT_ENABLED_PARAM, EntityRelationshipConfiguration.isReferencedByEnabled());
    }

    private void addMessage(JSONObject response) {
        // An empty message is left out, so the "message" key appears only when a reason was given,
        // such as the feature being disabled.
        if(message != null && !message.equals("")) {
            response.put(RESPONSE_MESSAGE_PARAM, message);
        }
    }

    private void addAvailableCharacteristicsInfo(JSONObject response) {
        JSONObject types = new JSONObject();
        // Every characteristic type seen becomes a key whose value is its set of names.
        availableCharacteristics.forEach(types::put);
        response.put(RESPONSE_AVAILABLE_CHARACTERISTICS_PARAM, types);
    }

    private void addAllRowsVisibleFlag(JSONObject response) {
        response.put(RESPONSE_ALL_ROWS_VISIBLE_PARAM, allRowsVisible);
    }

    private void addTotalRows(JSONObject response) {
        response.put(RESPONSE_TOTAL_ROWS_PARAM, totalRows);
    }

    /**
     * Every field has an empty default and each setter ignores null, so a built report never holds
     * null inputs. Only the relationship set is required, and only through the constructor.
     */
    public static class Builder {
        private JSONObject query = new JSONObject();
        private String characteristicType = "";
        private String characteristicName = "";
        private Set<IEntityRelationship> relationships = Collections.emptySet();
        private String message = "";

        public Builder(Set<IEntityRelationship> relationships) {
            if (relationships != null) {
                this.relationships = relationships;
            }
        }

        public Builder query(JSONObject query) {
            if (query != null) {
                this.query = query;
            }
            return this;
        }

        public Builder characteristicType(String characteristicType) {
            if (characteristicType != null) {
                this.characteristicType = characteristicType;
            }
            return this;
        }

        public Builder characteristicName(String characteristicName) {
            if (characteristicName != null) {
                this.characteristicName = characteristicName;
            }
            return this;
        }

        public Builder message(String message) {
            if (message != null) {
                this.message = message;
            }
            return this;
        }

        /**
         * Assigns fields directly on a new report; the state that getReport derives, such as the
         * row count, keeps its initial value.
         */
        public EntityRelationshipReport build() {
            EntityRelationshipReport report = new EntityRelationshipReport();
            report.query = this.query;
            report.characteristicType = this.characteristicType;
            report.characteristicName = this.characteristicName;
            report.relationships = this.relationships;
            report.message = this.message;
            return report;
        }
    }
}
