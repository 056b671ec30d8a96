/*
 * Holds everything needed to build one SCM SQL statement: a parsed Query with its filters, a row
 * limit and offset, tables, columns, a count flag, a return-id flag and an optional join.
 * Instances come only from the nested builder. Callers chain its setters and call
 * createQueryCriteria, whose constructor checks that the query is non-null, that tables and
 * columns are non-empty, and that the limit fits in an int. The EQ filter methods change the
 * filter tree of the Query given to setQuery, so setQuery must be called before them.
 */
package com.brilabex.persistence.scm;

import com.brilabex.common.util.Pair;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.persistence.provider.QueryCriteria;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.filters.AndFilterCollection;
import com.brilabex.types.data.filters.IFilter;
import com.brilabex.types.data.filters.RangeFilter;
import com.brilabex.types.data.queries.Query;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * SCM (Source Control Management) SQL query criteria used for building SQL statements
 * query: filter to apply, cannot be null
 */
public final class SCMQueryCriteria extends QueryCriteria
{
    private Query query;
    private long offset;
    private LinkedHashSet<SCMEnums.SCMTable> tables;
    private LinkedHashSet<String> columns;
    private boolean countQuery;
    private boolean shouldReturnId;

    /**
     * Left is the table to join. Right holds the two fully qualified column names the join
     * compares. Null means no join.
     */
    private Pair<SCMEnums.SCMTable, Pair<String, String>> joinOn = null;

    private SCMQueryCriteria(Query query, long limit, String entryId, long offset, boolean shouldReturnId, LinkedHashSet<SCMEnums.SCMTable> tables, LinkedHashSet<String> columns, boolean isCount, Pair<SCMEnums.SCMTable, Pair<String, String>> joinOn)
    {
        super();
        ArgumentValidator.validateNotNull(query, "Query for SCM cannot be null");
        ArgumentValidator.validateNotNullOrEmpty(tables, "Must provide table name");
        ArgumentValidator.validateNotNullOrEmpty(columns, "must provide columns or '*'");
        // The builder accepts limits up to Long.MAX_VALUE, but this check narrows the range to
        // Integer.MAX_VALUE because the value is cast to int below. For example, 3000000000 passes
        // setLimit and fails here.
        ArgumentValidator.validateRange(
                limit,
                0,
                Integer.MAX_VALUE,
                String.format(
                        "Maximum number of items (limit) to be returned should be greater than %s and lower than %s",
                        0, Integer.MAX_VALUE
                )
        );
        this.setQuery(query);
        this.setShouldReturnId(shouldReturnId);
        this.setOffset(offset);
        // The range check above keeps this cast from truncating.
        this.setMaxItems((int) limit);
        this.setSource(entryId);
        this.setColumns(columns);
        this.setTables(tables);
        this.setCountQuery(isCount);
        // the source is finally the name of the first table
        this.setSource(tables.iterator().next().getTableName());
        this.setJoinOn(joinOn);
    }

    private void setJoinOn(Pair<SCMEnums.SCMTable, Pair<String, String>> joinOn)
    {
        this.joinOn = joinOn;
    }

    public Pair<SCMEnums.SCMTable, Pair<String, String>> getJoinOn()
    {
        return joinOn;
    }

    public long getOffset()
    {
        return offset;
    }

    private void setOffset(long offset)
    {
        this.offset = offset;
    }

    public Query getQuery()
    {
        return query;
    }

    private void setQuery(Query query)
    {
        this.query = query;
    }

    public boolean isShouldReturnId()
    {
        return shouldReturnId;
    }

    private void setShouldReturnId(boolean shouldReturnId)
    {
        this.shouldReturnId = shouldReturnId;
    }

    /**
     * Returns the stored set itself, which is the builder's own set.
     */
    public Set<SCMEnums.SCMTable> getTables()
    {
        return tables;
    }

    private void setTables(LinkedHashSet<SCMEnums.SCMTable> tables)
    {
        this.tables = tables;
    }

    public Set<String> getColumns()
    {
        return columns;
    }

    private void setColumns(LinkedHashSet<String> columns)
    {
        this.columns = columns;
    }

    public boolean isCountQuery()
    {
        return this.countQuery;
    }

    private void setCountQuery(boolean countQuery)
    {
        this.countQuery = countQuery;
    }

    public static class SCMQueryCriteriaBuilder
    {
        /**
         * Has no default; if setQuery is never given a non-null query, createQueryCriteria fails
         * its null check.
         */
        private Query query;//required
        /**
         * Stays 0 when setLimit is never called.
         */
        private long maxItems;
        private String entryId;
        private long offset;
        private boolean shouldReturnId;
        private boolean countReturn;
        private final LinkedHashSet<SCMEnums.SCMTable> tables = new LinkedHashSet<>();//required
        private final LinkedHashSet<String> columns = new LinkedHashSet<>();//required
        private Pair<SCMEnums.SCMTable, Pair<String, String>> joinOn = null;

        /**
         * A null argument is ignored and any earlier query is kept. A non-null query is parsed at
         * once, which may throw. This same instance is later changed by addEQFilter.
         */
        public SCMQueryCriteriaBuilder setQuery(Query query) throws Exception
        {
            if (query != null) {
                this.query = query;
                this.query.parseQuery();
            }
            return this;
        }

        /**
         * The range here is wider than the int range enforced by the criteria constructor.
         */
        public SCMQueryCriteriaBuilder setLimit(long maxItems)
        {
            long lowerLimit = 0L;
            long upperLimit = Long.MAX_VALUE;
            ArgumentValidator.validateRange(
                    maxItems,
                    lowerLimit,
                    upperLimit,
                    String.format(
                            "Maximum number of items(maxItems) to be returned should be greater than %s and lower than %s",
                            lowerLimit, upperLimit
                    )
            );

            this.maxItems = maxItems;
            return this;
        }

        /**
         * Blank or null ids are ignored, so an earlier value is kept.
         */
        public SCMQueryCriteriaBuilder setEntryId(final String entryId)
        {
            if (StringUtilities.isNotBlank(entryId)) {
                this.entryId = entryId;
            }
            return this;
        }

        public SCMQueryCriteriaBuilder setOffset(final long offset)
        {
            // Negative offsets are skipped silently, so the offset stays at its previous value,
            // starting at 0.
            if (offset >= 0) {
                this.offset = offset;
            }
            return this;
        }

        public SCMQueryCriteriaBuilder setReturnedId(boolean shouldReturnId)
        {
            this.shouldReturnId = shouldReturnId;
            return this;
        }

        public SCMQueryCriteriaBuilder setCountReturn(boolean countReturn)
        {
            this.countReturn = countReturn;
            return this;
        }

        /**
         * Duplicates collapse and insertion order is kept; the first table added becomes the
         * criteria's source.
         */
        public SCMQueryCriteriaBuilder addTables(SCMEnums.SCMTable... tables)
        {
            this.tables.addAll(Arrays.asList(tables));
            return this;
        }

        public SCMQueryCriteriaBuilder addColumns(String... columns)
        {
            this.columns.addAll(Arrays.asList(columns));
            return this;
        }

        /**
         * Each key/value pair in vc becomes an EQ RangeFilter, and all pairs form one AND group
         * that is merged into the query's filters. For example, {a=1,b=2} on a query with no
         * filters gives root AND(a=1,b=2). A second call with {c=3} finds an AND root and nests
         * into it, giving AND(a=1,b=2,AND(c=3)). The query must already be set. A null or empty vc
         * leaves it unchanged.
         */
        public SCMQueryCriteriaBuilder addEQFilter(final ValueCollection vc)
        {
            final AndFilterCollection andFilter = new AndFilterCollection();
            //EQ filter means field eq'ed to some value, and all should be true together => And filter
            if (vc != null && !vc.isEmpty()) {
                vc.forEach((key, iPrimitiveType) ->
                        andFilter.addFilter(new RangeFilter(key, RangeFilter.Type.EQ, iPrimitiveType.getValue(), true))
                );
            }

            if (andFilter.getFilterCount() > 0) {//means filters set
                // when filters added multiple times first should be added as And filters
                IFilter filters = query.getFilters();
                if (filters instanceof AndFilterCollection) { //if first filters where also eq in collection we can add to same And filter
                    ((AndFilterCollection) filters).addFilter(andFilter);
                } else { // if already such filters has been added, we will have a chained tree of filters
                    // With no earlier filters, the new group alone becomes the root.
                    if (filters != null) {
                        andFilter.addFilter(filters);
                    }
                    query.setFilters(andFilter);
                }
            }
            return this;
        }

        /**
         * Applies each collection in list order, each as its own AND group; the list itself must
         * not be null.
         */
        public SCMQueryCriteriaBuilder addEQFilters(final List<ValueCollection> valueCollections)
        {
            valueCollections.forEach(this::addEQFilter);
            return this;
        }

        /**
         * Each call creates a new criteria that shares this builder's table and column sets.
         */
        public SCMQueryCriteria createQueryCriteria()
        {
            return new SCMQueryCriteria(query, maxItems, entryId, offset, shouldReturnId, tables, columns, countReturn, joinOn);
        }

        public SCMQueryCriteriaBuilder addJoin(final SCMEnums.SCMTable scmTable)
        {
            // Only the two delivery target tables set a join; any other table leaves joinOn as it
            // was. A later call replaces an earlier join.
            switch (scmTable) {
                case SCM_DELIVERY_TARGET:
                    this.joinOn = buildJoinOnPair(SCMEnums.SCMTable.SCM_DEPLOYMENT, scmTable);
                    break;
                case SCM_DELIVERY_TARGET_HISTORY:
                    this.joinOn = buildJoinOnPair(SCMEnums.SCMTable.SCM_DEPLOYMENT_HISTORY, scmTable);
                    break;
            }
            return this;
        }

        /**
         * Pairs the deployment table with a join condition. The delivery table's CAMPAIGN_ID
         * column, qualified by the delivery table, is matched to the deployment table's ID column,
         * qualified by the deployment table.
         */
        private static Pair<SCMEnums.SCMTable, Pair<String, String>> buildJoinOnPair(final SCMEnums.SCMTable deploymentTableName, final SCMEnums.SCMTable delivetyTableName)
        {
            return Pair.of(
                    deploymentTableName,
                    Pair.of(
                            SCMEnums.SCMDeliveryTargetFieldDefinition.CAMPAIGN_ID.getTableField().getFullName(delivetyTableName),
                            SCMEnums.SCMDeploymentFieldDefinition.ID.getTableField().getFullName(deploymentTableName)
                    )
            );
        }
    }
}
