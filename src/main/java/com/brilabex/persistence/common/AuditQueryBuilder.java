/*
 * Translates audit search options into SQL fragments (WHERE conditions, an ORDER BY list and
 * OFFSET/FETCH paging) and collects the ordered values for the statement's "?" placeholders. The
 * fluent with* methods append conditions to a shared builder and push their values into parameters
 * as they are called. Filters, sorts and paging are stored and only rendered when buildQuery runs.
 * Logical field names are resolved through a static table to qualified columns and base types, and
 * the type decides whether LOWER(...) wrapping and case-sensitive sorting apply. Parameter order
 * is therefore: with* criteria in call order, then filter values, then offset and limit.
 */
package com.brilabex.persistence.common;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.data.filters.AndFilterCollection;
import com.brilabex.types.data.filters.BetweenFilter;
import com.brilabex.types.data.filters.FilterCollection;
import com.brilabex.types.data.filters.IFilter;
import com.brilabex.types.data.filters.LikeFilter;
import com.brilabex.types.data.filters.OrFilterCollection;
import com.brilabex.types.data.filters.RangeFilter;
import com.brilabex.types.data.filters.SetFilter;
import com.brilabex.types.data.pagination.IPagination;
import com.brilabex.types.data.sorters.ISort;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.structs.Timespan;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;

/**
 * Builds the WHERE, ORDER BY and paging clauses of an audit query. The sorter expression,
 * LIKE filter and parameter binding are not implemented here and throw an
 * UnsupportedOperationException; concrete sub-classes must provide them.
 */
public class AuditQueryBuilder implements IAuditQueryBuilder {

    private static final String QUERY_OR = " OR ";
    private static final String QUERY_WHERE = " WHERE ";
    private static final String QUERY_AND = " AND ";
    private static final String QUERY_ORDER_BY = " ORDER BY ";
    private static final String QUERY_OFFSET = " OFFSET ";
    private static final String QUERY_ROWS = " ROWS ";
    private static final String QUERY_FETCH_NEXT = "FETCH NEXT";
    private static final String QUERY_ONLY = "ONLY";
    /**
     * The parentheses around the placeholder give paging the form " OFFSET (?) ROWS FETCH NEXT (?)
     * ROWS ONLY", and binds offset then limit in that order.
     */
    private static final String QUERY_PARAMETER_OFFSET_FETCH_SAFE = "(?)";
    private static final String QUERY_PARAMETER_ANY = "ANY(?)";
    private static final String QUERY_GE = " >= ";
    private static final String QUERY_GT = " > ";
    private static final String QUERY_LE = " <= ";
    private static final String QUERY_LT = " < ";
    private static final String QUERY_NE = " != ";
    /**
     * Internal lookup keys, not user-facing field names. They resolve to the id columns
     * audit."source" and audit."user" as LONG, whereas "source" and "user" resolve to the name
     * columns model.entity_name and users.name.
     */
    private static final String AUDIT_SOURCE_AS_ID = "_AUDIT_SOURCE_AS_ID_";
    private static final String AUDIT_USER_AS_ID = "_AUDIT_USER_AS_ID_";

    protected static final String QUERY_IN = " IN ";
    protected static final String QUERY_LIKE = " LIKE ";
    protected static final String QUERY_NOT = "NOT";
    protected static final String QUERY_ASCENDING = "ASC";
    protected static final String QUERY_DESCENDING = "DESC";
    protected static final String QUERY_CASE_INSENSITIVE = "LOWER(";
    protected static final String QUERY_PARAMETER_CASE_SENSITIVE = "?";
    protected static final String QUERY_PARAMETER_CASE_INSENSITIVE = "LOWER(?)";
    protected static final String ROUND_BRACKET_LEFT = "(";
    protected static final String ROUND_BRACKET_RIGHT = ")";
    protected static final String QUERY_EQ = " = ";


    /**
     * Maps a logical field name to its column expression and base type. It is filled once in the
     * static block and is read-only afterwards, so it can be shared across all builder instances.
     */
    private static final Map<String, FieldMetadata> fieldMetadata;

    static {
        final Map<String, FieldMetadata> fieldMetadataTemporary = new HashMap<>();

        fieldMetadataTemporary.put("timestamp", new FieldMetadata("audit.\"timestamp\"", BaseTypes.DATETIME));
        fieldMetadataTemporary.put("auditCategory", new FieldMetadata("audit.\"auditCategory\"", BaseTypes.STRING));
        fieldMetadataTemporary.put("user", new FieldMetadata("users.name", BaseTypes.STRING));
        fieldMetadataTemporary.put("source", new FieldMetadata("model.entity_name", BaseTypes.STRING));
        fieldMetadataTemporary.put("sourceType", new FieldMetadata("audit.\"sourceType\"", BaseTypes.INTEGER));
        fieldMetadataTemporary.put("application", new FieldMetadata("audit.application", BaseTypes.STRING));
        fieldMetadataTemporary.put(AUDIT_SOURCE_AS_ID, new FieldMetadata("audit.\"source\"", BaseTypes.LONG));
        fieldMetadataTemporary.put(AUDIT_USER_AS_ID, new FieldMetadata("audit.\"user\"", BaseTypes.LONG));

        fieldMetadata = Collections.unmodifiableMap(fieldMetadataTemporary);
    }

    /**
     * Known names come from the table. Any other name is passed to unknownFieldMetadata, so
     * callers always get a FieldMetadata back or an IllegalArgumentException.
     */
    protected final static Function<String, FieldMetadata> fieldMetadataResolver =
            field ->
                fieldMetadata.containsKey(field) ? fieldMetadata.get(field) : unknownFieldMetadata(field);

    private static FieldMetadata unknownFieldMetadata(final String field) {
        // A non-blank name must look like an identifier or dotted path, for example
        // "audit.app_id", because it is placed in the SQL text as written. Blank names skip the
        // check.
        if (StringUtilities.isNotBlank(field) && !field.matches("[A-Za-z_][A-Za-z0-9_.]*")) {
            throw new IllegalArgumentException("Unsupported field name: " + field);
        }
        // Unknown fields keep their name unchanged and get NOTHING as type. isNonTextBaseType then
        // reports them as non-text, so they are never wrapped in LOWER(...), and processSorter
        // drops their case-sensitivity flag.
        return new FieldMetadata(field, BaseTypes.NOTHING);
    }

    /**
     * Pairs the SQL column expression that is written into the query with the base type that
     * decides how comparisons and sorting treat it.
     */
    protected static class FieldMetadata {
        private final String name;
        private final BaseTypes baseType;

        FieldMetadata(final String name, final BaseTypes baseType) {
            this.name = name;
            this.baseType = baseType;
        }

        /**
         * The name of the database field
         * @return The actual field name in the database
         */
        public String getName() {
            return name;
        }

        /**
         * The base type of the database field
         * @return The actual field type in the database
         */
        public BaseTypes getBaseType() {
            return baseType;
        }
    }

    /**
     * Holds the " WHERE a AND b ..." conditions built by the with* methods. An empty builder tells
     * withSearchCriteria and buildQuery that no WHERE keyword has been written yet.
     */
    private StringBuilder stringBuilder = new StringBuilder();
    /**
     * Holds the finished query fragment and also acts as a cache. Once it is non-empty, buildQuery
     * returns it unchanged and adds no more parameters.
     */
    private StringBuilder searchCriteria = new StringBuilder();
    /**
     * Maps a resolved column to its direction expression. The linked map keeps ORDER BY terms in
     * the order they were first added, and a later sort on the same column is ignored.
     */
    private Map<String, String> sorts = new LinkedHashMap<>();

    private IFilter filters;
    private IPagination pagination;
    /**
     * A logical name, not a column. It is resolved when the date criteria are built and is
     * compared as is against range filter field names in filterRange.
     */
    private String timeFieldName;
    /**
     * Zero means no FETCH clause. Negative values are refused by withLimit and withOffset, so both
     * fields stay at or above zero.
     */
    private long limit;
    private long offset;

    /**
     * Holds the parameters found in the prepared statement.
     *
     * For example, if the query is
     * <code>SELECT * FROM some_table WHERE table_field = ?</code>
     * the value for parameterIndex 1 would be stored as the 1st element in the list.
     */
    protected List<Object> parameters = new ArrayList<>();

    public AuditQueryBuilder() {
        this.timeFieldName = "timestamp";
    }

    @Override
    public IAuditQueryBuilder withTimeFieldName(String timeFieldName) {
        // A blank name leaves the current value, which defaults to "timestamp".
        if (StringUtilities.isNotBlank(timeFieldName)) {
            this.timeFieldName = timeFieldName;
        }
        return this;
    }

    @Override
    public IAuditQueryBuilder withLimit(long limit) {
        // Negative values are ignored. Zero is accepted and turns paging off in
        // prepareLimitClause.
        if (limit >= 0) {
            this.limit = limit;
        }
        return this;
    }

    @Override
    public IAuditQueryBuilder withOffset(long offset) {
        if (offset >= 0) {
            this.offset = offset;
        }
        return this;
    }

    @Override
    public IAuditQueryBuilder withFilters(IFilter filters) {
        // A null argument keeps any filter set earlier, and a second non-null call replaces it.
        // Filters are only turned into SQL inside buildQuery.
        if (filters != null) {
            this.filters = filters;
        }
        return this;
    }

    @Override
    public IAuditQueryBuilder withSorters(ISort sorters) {
        if (sorters != null) {
            // The members of a collection are added one by one in order, so the first sort named
            // for a column decides its direction.
            if (sorters instanceof SortCollection) {
                ((SortCollection) sorters).getSorters().forEach(this::processSorter);
            } else {
                processSorter(sorters);
            }
        }
        return this;
    }

    @Override
    public IAuditQueryBuilder withPagination(IPagination pagination) {
        // A null is stored but changes nothing else. If the size or number is not positive, any
        // earlier limit and offset stay in place.
        this.pagination = pagination;

        if (this.pagination != null) {
            final int pageSize = this.pagination.getPageSize();
            final int pageNumber = this.pagination.getPageNumber();

            // Page numbers start at 1. For example, page 3 with size 20 gives limit 20 and offset
            // (3-1)*20 = 40.
            if (pageSize > 0 && pageNumber > 0) {
                withLimit(pageSize);
                withOffset(calculateOffset(pageNumber, pageSize));
            }
        }

        return this;
    }

    private long calculateOffset(final int pageNumber, final int pageSize) {
        // Page 1, and any lower number, maps to offset 0.
        return (pageNumber > 1) ? (pageNumber - 1) * pageSize : 0;
    }

    @Override
    public IAuditQueryBuilder withStartDate(DateTime startDate) {
        if (startDate != null) {
            // This condition is inclusive, and the DateTime is bound as a java.sql.Timestamp built
            // from its epoch milliseconds. The parameter is added right after the condition so
            // that its position matches the placeholder.
            withSearchCriteria(fieldMetadataResolver.apply(timeFieldName).getName() + QUERY_GE + QUERY_PARAMETER_CASE_SENSITIVE);
            parameters.add(new Timestamp(startDate.getMillis()));
        }
        return this;
    }

    @Override
    public IAuditQueryBuilder withEndDate(DateTime endDate) {
        if (endDate != null) {
            // This condition is also inclusive, so an entry stamped exactly at endDate matches.
            withSearchCriteria(fieldMetadataResolver.apply(timeFieldName).getName() + QUERY_LE + QUERY_PARAMETER_CASE_SENSITIVE);
            parameters.add(new Timestamp(endDate.getMillis()));
        }
        return this;
    }

    @Override
    public IAuditQueryBuilder withTimespan(Timespan timespan) {
        if (timespan != null) {
            // Each bound is handled separately, and the null checks in the delegates skip a
            // missing one, so an open-ended span adds only one condition.
            withStartDate(timespan.getStart());
            withEndDate(timespan.getEnd());
        }
        return this;
    }

    @Override
    public IAuditQueryBuilder withSource(String source) {
        if (StringUtilities.isNotBlank(source)) {
            withSearchCriteria(fieldMetadataResolver.apply("source").getName() + QUERY_EQ + QUERY_PARAMETER_CASE_SENSITIVE);
            parameters.add(source);
        }
        return this;
    }

    @Override
    public IAuditQueryBuilder withSources(Collection<String> sources) {
        if (sources != null && !sources.isEmpty()) {
            // Duplicates and blank names are removed. The whole array is bound as one value to "=
            // ANY(?)", so the placeholder count does not depend on the number of sources.
            String[] filteredSources =
                    sources.stream().distinct().filter(StringUtilities::isNotBlank).toArray(String[]::new);
            withSearchCriteria(fieldMetadataResolver.apply("source").getName() + QUERY_EQ + QUERY_PARAMETER_ANY);
            parameters.add(filteredSources);
        }
        return this;
    }

    @Override
    public IAuditQueryBuilder withSourceIds(final List<Long> sources) {
        if (sources != null && !sources.isEmpty()) {
            final StringBuilder parametersList = new StringBuilder();
            // Each distinct non-null id adds one "?" and one parameter. For example, [5, 5, null,
            // 7] gives "audit."source" IN (?,?)" with parameters 5 and 7.
            sources
                .stream()
                .distinct()
                .filter(Objects::nonNull)
                .forEach(source -> {
                    if (parametersList.length() > 0) {
                        parametersList.append(",");
                    }

                    parametersList.append(QUERY_PARAMETER_CASE_SENSITIVE);
                    parameters.add(source);
                });

            // If every id was null, no condition is added and no parameter was pushed.
            if (parametersList.length() > 0) {
                parametersList.insert(0, ROUND_BRACKET_LEFT);
                parametersList.append(ROUND_BRACKET_RIGHT);

                withSearchCriteria(fieldMetadataResolver.apply(AUDIT_SOURCE_AS_ID).getName() + QUERY_IN + parametersList.toString());
            }
        }
        return this;
    }


    /**
     * {@inheritDoc}
     *
     * @param userId Filters audit entries so that only entries
     * created by the given user are returned.
     * @return this builder instance
     */
    @Override
    public IAuditQueryBuilder withUserId(final Long userId) {
        // Both null and 0 mean no user filter.
        if (userId != null && userId != 0) {
            withSearchCriteria(fieldMetadataResolver.apply(AUDIT_USER_AS_ID).getName() + QUERY_EQ + QUERY_PARAMETER_CASE_SENSITIVE);
            parameters.add(userId);
        }
        return this;
    }

    @Override
    public IAuditQueryBuilder withCategory(String category) {
        if (StringUtilities.isNotBlank(category)) {
            withSearchCriteria(fieldMetadataResolver.apply("auditCategory").getName() + QUERY_EQ + QUERY_PARAMETER_CASE_SENSITIVE);
            parameters.add(category);
        }
        return this;
    }

    @Override
    public IAuditQueryBuilder withSort(String sortFieldName, boolean ascending, boolean caseSensitive) {

        // The name is resolved before the blank check, so an unsupported name throws even when the
        // method would otherwise return early.
        final String resolvedSortFieldName = fieldMetadataResolver.apply(sortFieldName).getName();

        if (StringUtilities.isBlank(sortFieldName)) {
            return this;
        }

        // The sort expression is requested only for a column not yet present, so earlier sorts
        // take priority over later ones.
        if (!sorts.containsKey(resolvedSortFieldName)) {
            sorts.put(resolvedSortFieldName, getSorterExpression(ascending, caseSensitive));
        }
        return this;
    }

    protected String getSorterExpression(boolean ascending, boolean caseSensitive) {
        throw new UnsupportedOperationException("Cannot execute method getSorterExpression of generic class instance");
    }

    @Override
    public void setParameters(int startPos, PreparedStatement st, Connection conn) throws SQLException {
        throw new UnsupportedOperationException("Cannot execute method setParameters of generic class instance");
    }

    @Override
    public String buildQuery() {
        // The query is built only once. Later calls return the cached text and leave parameters
        // alone, so with* calls made after the first build do not change the result.
        if (searchCriteria.length() == 0) {
            searchCriteria.append(stringBuilder);

            if (filters != null) {
                // The filter tree is joined with AND when with* criteria already opened a WHERE
                // clause, and otherwise it starts one. Its values are added after the with*
                // values, matching their placeholder order.
                searchCriteria.append((stringBuilder.length() > 0) ? QUERY_AND : QUERY_WHERE)
                        .append(prepareWhereClause());
            }

            // ORDER BY adds no parameters. Paging comes last, so offset and limit are the final
            // two parameters.
            searchCriteria.append(prepareOrderByClause());
            searchCriteria.append(prepareLimitClause());
        }
        return searchCriteria.toString();
    }

    private String prepareWhereClause() {
        final Pair<String, List<Object>> clause = filterToSQL(filters);

        // Values are added in the same left-to-right order as the placeholders in the returned
        // text.
        parameters.addAll(clause.getRight());

        return clause.getLeft();
    }

    private String prepareOrderByClause() {

        final StringBuilder resultBuilder = new StringBuilder();

        if (!sorts.isEmpty()) {
            resultBuilder.append(QUERY_ORDER_BY);

            // Terms are written in map insertion order and separated by ", ", for example " ORDER
            // BY audit."timestamp" DESC, users.name ASC". The direction text comes from
            // getSorterExpression.
            Iterator<String> sortIterator = sorts.keySet().iterator();
            while (sortIterator.hasNext()) {
                final String field = sortIterator.next();
                resultBuilder.append(field).append(" ").append(sorts.get(field));
                if (sortIterator.hasNext()) {
                    resultBuilder.append(",").append(" ");
                }
            }
        }

        return resultBuilder.toString();
    }

    private String prepareLimitClause() {
        final StringBuilder resultBuilder = new StringBuilder();

        // When a limit is set, both offset and limit are bound as parameters, even when the offset
        // is 0.
        if (limit > 0) {
            resultBuilder.append(QUERY_OFFSET).append(QUERY_PARAMETER_OFFSET_FETCH_SAFE).append(QUERY_ROWS)
                .append(QUERY_FETCH_NEXT).append(" ").append(QUERY_PARAMETER_OFFSET_FETCH_SAFE).append(QUERY_ROWS)
                .append(QUERY_ONLY);
            parameters.add(offset);
            parameters.add(limit);
        } else if (offset > 0) {
            // When there is only an offset, it is written into the SQL as a number and no
            // parameter is added.
            resultBuilder.append(QUERY_OFFSET).append(offset).append(QUERY_ROWS);
        }

        return resultBuilder.toString();
    }

    private void withSearchCriteria(String criteria) {
        if (StringUtilities.isNotBlank(criteria)) {
            // The first condition opens the clause with WHERE, and every later one is joined with
            // AND.
            if (stringBuilder.length() == 0) {
                stringBuilder.append(QUERY_WHERE).append(criteria);
            } else {
                stringBuilder.append(QUERY_AND).append(criteria);
            }
        }
    }

    private void processSorter(ISort sort) {
        // Only STRING, THINGNAME and USERNAME fields keep the caller's case-sensitivity flag.
        switch (fieldMetadataResolver.apply(sort.getFieldName()).getBaseType()) {
            case STRING:
            case THINGNAME:
            case USERNAME:
                withSort(sort.getFieldName(), sort.isAscending(), sort.isCaseSensitive());
                break;
            default:
                // If the field isn't a base string type, ignore the case sensitive flag
                withSort(sort.getFieldName(), sort.isAscending(), false);
        }
    }

    @SuppressWarnings("unchecked")
    private Pair<String, List<Object>> filterToSQL(IFilter filter) {
        // The filter tree is walked recursively. Each branch returns its SQL text together with
        // the values for its placeholders, in matching order.
        if (filter instanceof AndFilterCollection) {
            AndFilterCollection collection = ((AndFilterCollection) filter);
            return filterCollection(collection, QUERY_AND);
        } else if (filter instanceof OrFilterCollection) {
            OrFilterCollection collection = ((OrFilterCollection) filter);
            return filterCollection(collection, QUERY_OR);
        } else if (filter instanceof BetweenFilter) {
            BetweenFilter between = (BetweenFilter) filter;
            // A between filter is rendered through its combined filter rather than through its own
            // fields.
            return filterToSQL(between.getCombinedFilter());
        } else if (filter instanceof LikeFilter) {
            LikeFilter like = (LikeFilter) filter;
            return filterLike(like);
        } else if (filter instanceof RangeFilter) {
            RangeFilter range = (RangeFilter) filter;
            return filterRange(range);
        } else if (filter instanceof SetFilter) {
            SetFilter set = (SetFilter) filter;
            return filterSet(set);
        } else {
            throw new IllegalArgumentException("Unsupported filter type");
        }
    }

    protected Pair<String, List<Object>> filterLike(LikeFilter like) {
        throw new UnsupportedOperationException("Cannot execute method filterLike of generic class instance");
    }

    private Pair<String, List<Object>> filterCollection(FilterCollection collection, String type) {
        // Each collection is wrapped in parentheses, which keeps the nesting as written. For
        // example, And(A, Or(B, C)) gives "(A AND (B OR C))", with values in the order A, B, C.
        StringBuilder sql = new StringBuilder(ROUND_BRACKET_LEFT);
        List<Object> params = new ArrayList<>();
        for (int i = 0; i < collection.getFilterCount(); i++) {

            IFilter filter = collection.getFilter(i);

            Pair<String, List<Object>> filterOutput = filterToSQL(filter);

            // The joining operator goes only between members, never before the first one.
            if (i > 0) {
                sql.append(type);
            }

            sql.append(filterOutput.getLeft());
            params.addAll(filterOutput.getRight());
        }
        sql.append(ROUND_BRACKET_RIGHT);
        return new ImmutablePair<>(sql.toString(), params);
    }

    private Pair<String, List<Object>> filterRange(RangeFilter range) {
        StringBuilder sql = new StringBuilder();
        // The resolved column goes into the text, while the raw filter name is still used below to
        // check the type and the special fields.
        final String field = fieldMetadataResolver.apply(range.getFieldName()).getName();

        // Non-string and case sensitive fields don't need to use the LOWER select, but all other string fields do
        if (range.isCaseSensitive() || isNonTextBaseType(range.getFieldName())) {
            sql.append(field);
        } else {
            sql.append(QUERY_CASE_INSENSITIVE).append(field).append(ROUND_BRACKET_RIGHT);
        }

        // Convert the type of match to the SQL representation
        switch (range.getMatchTypeEnum()) {
            case EQ:
                sql.append(QUERY_EQ);
                break;
            case NE:
                sql.append(QUERY_NE);
                break;
            case GE:
                sql.append(QUERY_GE);
                break;
            case GT:
                sql.append(QUERY_GT);
                break;
            case LE:
                sql.append(QUERY_LE);
                break;
            case LT:
                sql.append(QUERY_LT);
                break;
            default:
                break;
        }

        // Non-string and case sensitive fields don't need to use the LOWER select, but all other string fields do
        if (range.isCaseSensitive() || isNonTextBaseType(range.getFieldName())) {
            sql.append(QUERY_PARAMETER_CASE_SENSITIVE);
        } else {
            sql.append(QUERY_PARAMETER_CASE_INSENSITIVE);
        }

        final List<Object> param;
        // Source type is stored as a number in the database. The filter value is assumed to be an enum value and needs to be converted to a short here.
        if (range.getFieldName().equals("sourceType")) {
            // The enum name is converted to its numeric code before binding.
            param = Collections.singletonList(convertSourceType(range.getMatchValue()));
        } else if (timeFieldName.equals(range.getFieldName())) {
            if (range.getMatchValue() instanceof DateTime) {
                param = Collections.singletonList(new Timestamp(((DateTime) range.getMatchValue()).getMillis()));
            } else {
                param = Collections.singletonList(range.getMatchValue());
            }
        } else {
            param = Collections.singletonList(range.getMatchValue());
        }

        return new ImmutablePair<>(sql.toString(), param);
    }

    @SuppressWarnings("unchecked")
    private Pair<String, List<Object>> filterSet(SetFilter set) {
        StringBuilder sql = new StringBuilder();
        final String field = fieldMetadataResolver.apply(set.getFieldName()).getName();

        // Build the field operand, wrapped in LOWER( ... ) when needed.
        // Non-string and case sensitive fields don't need to use the LOWER select, but all other string based fields do.
        if (set.isCaseSensitive() || isNonTextBaseType(set.getFieldName())) {
            sql.append(field);
        } else {
            sql.append(QUERY_CASE_INSENSITIVE).append(field).append(ROUND_BRACKET_RIGHT);
        }

        // Translate the inclusive flag to either IN or NOT IN
        if (!set.isInclusive()) {
            // With the leading space this gives " NOT IN ", for example "LOWER(users.name) NOT IN
            // (LOWER(?),LOWER(?))" for a case-insensitive exclusion of two names.
            sql.append(" ").append(QUERY_NOT);
        }
        sql.append(QUERY_IN);

        // The set is just a list of items, its fairly easy to build
        sql.append(ROUND_BRACKET_LEFT);
        // One placeholder is written per match item, and each item later supplies one parameter,
        // so the two counts always agree.
        for (int i = 0; i < set.getMatchItems().size(); i++) {
            if (i > 0) {
                sql.append(",");
            }
            // For each entry, its either case sensitive or case insensitive, match this with the same filter as the field operand
            if (set.isCaseSensitive() || isNonTextBaseType(set.getFieldName())) {
                // Each placeholder uses the same case handling as the field operand, so both sides
                // are lowered or neither is.
                sql.append(QUERY_PARAMETER_CASE_SENSITIVE);
            } else {
                sql.append(QUERY_PARAMETER_CASE_INSENSITIVE);
            }
        }
        sql.append(ROUND_BRACKET_RIGHT);

        final List<Object> param;
        // Source type is stored as a number in the database. The Set values are assumed to be enum values and need to be converted to short values here.
        if (set.getFieldName().equals("sourceType")) {
            param = new ArrayList<>();
            // Each item is converted one by one, so unknown names become the fallback code instead
            // of failing the query.
            set.getMatchItems().forEach(o -> param.add(convertSourceType(o)));
        } else {
            // The items are copied into a new list, in their iteration order.
            param = new ArrayList<>(set.getMatchItems());
        }

        return new ImmutablePair<>(sql.toString(), param);
    }

    protected short convertSourceType(final Object sourceType) {

        try {
            // The lookup uses the value's toString() as an enum constant name. It is exact and
            // case-sensitive, and any name without a matching constant falls to the catch.
            return RelationshipTypes.BrilabexRelationshipTypes.valueOf(sourceType.toString()).code();
        } catch (final IllegalArgumentException iae) {
            // Unknown source types map to -99
            return -99;
        }
    }

    protected List<Object> convertSourceTypeForLikeFilter(final String sourceType) {

        final ArrayList<Object> codes = new ArrayList<>();

        // A source type containing wildcards matches every relationship type name that fits the pattern

        if (sourceType.contains("*") || sourceType.contains("?")) {
            // this 'sourceType' value contains wildcards and therefore must be matched against all relationship types
            final String pattern = StringUtilities.wildcardToRegex(sourceType);

            // for each brilabex relationship type
            for (final RelationshipTypes.BrilabexRelationshipTypes type : RelationshipTypes.BrilabexRelationshipTypes.values()) {
                // if that type matches the users input
                if (type.name().matches(pattern)) {
                    // then convert it to a code and count it as valid
                    codes.add(RelationshipTypes.BrilabexRelationshipTypes.valueOf(type.toString()).code());
                }
            }
        } else {
            // this 'sourceType' value does not contain wildcards and therefore can be matched against directly
            try {
                // Without wildcards the text must equal a constant name exactly.
                codes.add(RelationshipTypes.BrilabexRelationshipTypes.valueOf(sourceType.toString()).code());
            } catch (final IllegalArgumentException iae) {
                // Unknown source types add no code
            }
        }

        // it only makes sense to zero-out the codes if no valid matches were found
        if (codes.isEmpty()) {
            // The returned list is therefore never empty. It holds either the matched codes or the
            // single fallback code.
            codes.add(Short.valueOf((short) -99));
        }

        return codes;
    }

    protected boolean isNonTextBaseType(String fieldName) {
        // Text types are the ones that get LOWER(...) wrapping. All other types, including NOTHING
        // for unknown fields, count as non-text.
        switch (fieldMetadataResolver.apply(fieldName).getBaseType()) {
            case STRING:
            case THINGNAME:
            case USERNAME:
            case TEXT:
            case HTML:
                return false;
            default:
                return true;
        }
    }

    protected boolean isNumericBaseType(String fieldName) {
        // Only NUMBER, INTEGER and LONG count as numeric. The known audit fields that qualify are
        // sourceType and the two internal id keys.
        switch (fieldMetadataResolver.apply(fieldName).getBaseType()) {
            case NUMBER:
            case INTEGER:
            case LONG:
                return true;
            default:
                return false;
        }
    }
}
