/*
 * Builds regex text-search clauses for one collaboration type: an entry matches through its title,
 * its content, or any comment row linked to it. Sort field names are mapped to columns through the
 * shared map in PostgresCollaborationDao. For Blog, the comment table is "blog_comment" and its
 * link column is "blog_entry_id".
 */
package com.brilabex.persistence.postgres.dao;

import com.brilabex.relationships.RelationshipTypes;

public class PostgresCollaborationSearchQueryBuilder extends PostgresSearchQueryBuilder {
    private String negativeSearchQuery;
    private String positiveSearchQuery;


    public PostgresCollaborationSearchQueryBuilder(RelationshipTypes.BrilabexRelationshipTypes entityType) {
        String commentTableName = entityType.name().toLowerCase() + "_comment";
        String collaborationEntryIdColumnName = entityType.name().toLowerCase() + "_entry_id";

        // ~* is PostgreSQL's case-insensitive regex match and !~* is its negation. The negative
        // clause requires that no field matches, the positive clause that any one field does, and
        // each clause has three placeholders.
        negativeSearchQuery =
                "(" + PostgresCollaborationDao.TITLE + " !~* ?" + " AND " + PostgresCollaborationDao.CONTENT + " !~* ?"
                        + " AND " + PostgresCollaborationDao.ENTRY_ID + " NOT IN (SELECT " + collaborationEntryIdColumnName + " FROM "+commentTableName +" WHERE content ~* ?))";

        positiveSearchQuery =
                "(" + PostgresCollaborationDao.TITLE + " ~* ?" + " OR " + PostgresCollaborationDao.CONTENT + " ~* ?" + " OR "
                        + PostgresCollaborationDao.ENTRY_ID + " IN (SELECT " + collaborationEntryIdColumnName + " FROM "+commentTableName+" WHERE content ~* ?))";
    }

    @Override
    public String getDBColumnName(String fieldName) {
        // Fields outside the map pass through unchanged, e.g. "isSticky" becomes "is_sticky" but
        // "title" stays "title". The map is null until a PostgresCollaborationDao has been
        // constructed.
        if (PostgresCollaborationDao._fieldNameToDBColumnNameMap.containsKey(fieldName)) {
            return PostgresCollaborationDao._fieldNameToDBColumnNameMap.get(fieldName);
        }
        return fieldName;
    }


    @Override
    protected String getPositiveSearchQuery() {
        return positiveSearchQuery;
    }

    @Override
    protected String getNegativeSearchQuery() {
        return negativeSearchQuery;
    }

    @Override
    protected int getSearchQueryParamCount() {
        // Matches the three ? placeholders in each clause built in the constructor.
        return 3;
    }
}
