/*
 * Abstract base for SQL generators over SCM tables. A fluent API collects tables, columns,
 * filters, sorters, limit, offset, a join and per-key values. Subclasses read that state through
 * protected getters to build clauses and full statements, and to bind values into
 * PreparedStatements. Tables and columns accumulate across calls rather than being replaced. Bound
 * parameters gather in a shared list that subclasses fill with addStatementParameters and read
 * with getStatementParameters.
 */
package com.brilabex.persistence.scm;

import com.google.common.collect.Sets;
import com.brilabex.common.util.Pair;
import com.brilabex.types.data.filters.IFilter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.IPrimitiveType;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class SCMSQLStatementBuilder {
    private boolean countStatement;
    private final LinkedHashSet<SCMEnums.SCMTable> tables;
    private final LinkedHashSet<String> columns;
    /**
     * Null until a join is set; subclasses receive it through getJoinOn.
     */
    private Pair<SCMEnums.SCMTable, Pair<String, String>> joinOn;
    
    private IFilter filters ;
    private SortCollection sorts;// could be null
    
    private long limit;
    private long offset;
    
    // only one value per sqlKey is stored
    private final Map<String, IPrimitiveType<?,?>> values;
    
    /**
     * Only grows; nothing in this class clears it, so it holds every parameter added over the
     * builder's life.
     */
    private final List<Object> statementParameters;

    protected SCMSQLStatementBuilder() {
        tables = new LinkedHashSet<>();
        columns = new LinkedHashSet<>();
        filters = null;
        sorts = null;
        countStatement = false;
        joinOn = null;
        values = new LinkedHashMap<>();
        statementParameters = new ArrayList<>();
    }

    //region Fluent API


    public SCMSQLStatementBuilder setLimit(long limit) {
        // Negative values are ignored and the previous limit is kept, starting at 0.
        if(limit >= 0) this.limit = limit;
        return this;
    }

    public SCMSQLStatementBuilder setOffset(long offset) {
        if(offset >= 0) this.offset = offset;
        return this;
    }

    public SCMSQLStatementBuilder setFilters(IFilter filters) {
        this.filters = filters;
        return this;
    }

    public SCMSQLStatementBuilder addSorters(SortCollection sorters) {
        // Replaces any earlier sorters rather than merging; passing null removes them.
        this.sorts = sorters;
        return this;
    }

    public void setCountStatement(boolean countStatement) {
        this.countStatement = countStatement;
    }

    public SCMSQLStatementBuilder setColumns(Set<String> columns) {
        // Adds to the columns already held and drops duplicates, so repeated calls widen the
        // selection.
        this.columns.addAll(columns);
        return this;
    }

    public SCMSQLStatementBuilder setTables(Set<SCMEnums.SCMTable> tableNames) {
        this.tables.addAll(tableNames);
        return this;
    }
    public SCMSQLStatementBuilder addColumns(String ... columns) {
        // Wraps the arguments in an ordered set to reuse setColumns, keeping argument order.
        setColumns(Sets.newLinkedHashSet(Arrays.asList(columns)));
        return this;
    }
    public SCMSQLStatementBuilder addTables(SCMEnums.SCMTable... tableNames) {
        setTables(Sets.newLinkedHashSet(Arrays.asList(tableNames)));
        return this;
    }

    public SCMSQLStatementBuilder addValue(String sqlKey,IPrimitiveType<?,?> value) {
        // A null value is skipped, so an earlier value for the same key survives. A non-null value
        // overwrites it.
        if (value != null)
            values.put(sqlKey, value);
        return this;
    }

    //endregion
    //region Statement Properties

    protected SortCollection getSorters() {
        return sorts;
    }

    protected long getOffset() {
        return offset;
    }

    protected long getLimit() {
        return limit;
    }

    protected IFilter getFilters() {
        return filters;
    }

    protected LinkedHashSet<String> getColumns() {
        return columns;
    }

    protected LinkedHashSet<SCMEnums.SCMTable> getTables() {
        return tables;
    }

    public boolean isCountStatement() {
        return countStatement;
    }

    protected Pair<SCMEnums.SCMTable, Pair<String, String>> getJoinOn() {
        return joinOn;
    }

    public void setJoinOn(SCMEnums.SCMTable onTable, String fromId, String toId) {
        // Overwrites any earlier join.
        this.joinOn = Pair.of(onTable,Pair.of(fromId,toId));
    }

    public void setJoinOn(Pair<SCMEnums.SCMTable, Pair<String, String>> join){
        // A null pair leaves the current join untouched; otherwise it is unpacked into table,
        // from-column and to-column.
        if(join != null)
            setJoinOn(join.left(),join.right().left(),join.right().right());
    }

    protected Map<String, IPrimitiveType<?,?>> getValues() {
        return values;
    }
    //endregion
    //region Builder Methods

    public abstract String getWhereClause();
    public abstract String getOrderByClause();
    public abstract String getLimitClause();
    public abstract String getSelectClause();
    public abstract String getDeleteClause();
    public abstract String getFromClause();
    public abstract String getJoinOnClause();
    public abstract String getInsertIntoClause();
    public abstract String getUpdateClause();
    public abstract String getReturningClause();


    public abstract String buildSelectStatement();
    public abstract String buildInsertStatement();
    public abstract String buildUpdateStatement();

    public abstract String buildDeleteStatement();
    public abstract String buildDeleteByIdStatement(String id);

    public abstract PreparedStatement updateQueryStatementParameters (PreparedStatement preparedStatement) throws SQLException;
    public abstract PreparedStatement updateInsertStatementValues(PreparedStatement preparedStatement) throws SQLException;
    public abstract PreparedStatement updateUpdateStatementValues(PreparedStatement preparedStatement) throws SQLException;

    /**
     * Appends other to the shared list and returns that same list, so callers see, and can change,
     * every parameter gathered so far. With null it simply returns the list.
     */
    protected List<Object> getStatementParameters(List<Object> other) {
        if(other != null)
            statementParameters.addAll(other);
        return statementParameters;
    }

    protected void addStatementParameters(Object ... objects) {
        statementParameters.addAll(Arrays.asList(objects));
    }

    //endregion
}
