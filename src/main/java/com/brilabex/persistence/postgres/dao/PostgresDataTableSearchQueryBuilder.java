/*
 * Supplies the data table's search fragments: field names are mapped to columns through
 * PostgresCollaborationDao's map, and text search runs a Postgres case-insensitive regex match on
 * full_text.
 */
package com.brilabex.persistence.postgres.dao;

public class PostgresDataTableSearchQueryBuilder extends PostgresSearchQueryBuilder
{
    @Override
    public String getDBColumnName(String fieldName)
    {
        if(PostgresCollaborationDao._fieldNameToDBColumnNameMap.containsKey(fieldName))
        {
            return PostgresCollaborationDao._fieldNameToDBColumnNameMap.get(fieldName);
        }
        
        // Names not in the map are used unchanged as column names.
        return fieldName;
    }
    
	@Override
	protected String getPositiveSearchQuery()
	{
		return POSITIVE_SEARCH_QUERY;
	}

	@Override
	protected String getNegativeSearchQuery()
	{
		return NEGATIVE_SEARCH_QUERY;
	}

	@Override
	protected int getSearchQueryParamCount()
	{
		return 1;
	}
	
    /**
     * !~* and ~* are Postgres's case-insensitive regex non-match and match, each taking its single
     * pattern parameter.
     */
    private static final String NEGATIVE_SEARCH_QUERY = "( full_text !~* ? )";
	private static final String POSITIVE_SEARCH_QUERY = "( full_text ~* ? )";
}
