package com.brilabex.persistence.postgres.dao;

import com.brilabex.types.TagCollection;
import com.brilabex.types.data.sorters.ISort;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.structs.Timespan;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.postgresql.util.PGobject;

/**
 * Builds the tail of an entry query that follows "WHERE entity_id = ?": search criteria joined
 * with AND, then ORDER BY, LIMIT and OFFSET. Every value is a bind parameter; setParameters binds
 * them in the order they appear in getString. Column names come from the code (or getDBColumnName)
 * and are never taken from values.
 */
public class PostgresSearchQueryBuilder
{
	private static final Pattern PLAIN_IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
	private static final String TIME = "time";
	private static final String SOURCE_ID = "source_id";
	private static final String TAGS = "tags";

	/** Parameters of the search criteria, in the order of the criteria */
	protected List<Object> _parameters = new ArrayList<>();

	private final StringBuilder _criteria = new StringBuilder();
	private final List<String> _sorts = new ArrayList<>();
	private final List<Object> _sortParameters = new ArrayList<>();
	/**
	 * A null limit or offset adds no clause and binds no parameter.
	 */
	private Integer _limit;
	private Integer _offset;

	/**
	 * Adds one criterion; its parameters must be added to _parameters right after.
	 */
	protected void addSearchCriteria(String criteria)
	{
		// Every criterion starts with " AND ", so the statement text must already end in a WHERE
		// condition.
		_criteria.append(" AND ").append(criteria);
	}

	/**
	 * The column that holds a field of the entries; by default the field name itself.
	 */
	public String getDBColumnName(String fieldName)
	{
		return fieldName;
	}

	/**
	 * The criterion that matches one search term. Builders that support addSearchExpression
	 * override it and the two methods below.
	 */
	protected String getPositiveSearchQuery()
	{
		throw new UnsupportedOperationException("This query does not support search expressions");
	}

	/** The criterion that excludes one search term */
	protected String getNegativeSearchQuery()
	{
		throw new UnsupportedOperationException("This query does not support search expressions");
	}

	/** How many times a search criterion binds its term */
	protected int getSearchQueryParamCount()
	{
		throw new UnsupportedOperationException("This query does not support search expressions");
	}

	/**
	 * Adds a case-insensitive search. The expression is split at white space; every term must
	 * match, and a term that starts with "-" must not match. "*" in a term matches any text. A
	 * null, empty or "*" expression adds nothing.
	 */
	public PostgresSearchQueryBuilder addSearchExpression(String searchExpression)
	{
		if (searchExpression == null || searchExpression.trim().isEmpty() || searchExpression.trim().equals("*"))
		{
			return this;
		}
		for (String term : searchExpression.trim().split("\\s+"))
		{
			// A lone "-" stays a positive term that matches a literal hyphen. "-draft" excludes
			// draft, while "-" searches for "-".
			boolean negative = term.startsWith("-") && term.length() > 1;
			String pattern = toRegularExpression(negative ? term.substring(1) : term);
			addSearchCriteria(negative ? getNegativeSearchQuery() : getPositiveSearchQuery());
			// The pattern is added as many times as the criterion binds it, so the number of
			// values matches its "?" marks. For example, a count of 2 adds the same pattern twice.
			for (int i = 0; i < getSearchQueryParamCount(); i++)
			{
				_parameters.add(pattern);
			}
		}
		return this;
	}

	/** A PostgreSQL regular expression matching the term literally, with "*" as a wildcard */
	private static String toRegularExpression(String term)
	{
		StringBuilder pattern = new StringBuilder();
		for (char c : term.toCharArray())
		{
			if (c == '*')
			{
				pattern.append(".*");
			}
			else
			{
				// Regex metacharacters are escaped, so "a.b*" becomes "a\.b.*". No ^ or $ is
				// added, so a term matches anywhere in the text.
				if ("\\.^$|?+()[]{}".indexOf(c) >= 0)
				{
					pattern.append('\\');
				}
				pattern.append(c);
			}
		}
		return pattern.toString();
	}

	/** Entries at or after the date; null adds nothing */
	public PostgresSearchQueryBuilder addStartDate(DateTime startDate)
	{
		if (startDate != null)
		{
			addSearchCriteria(TIME + " >= ?");
			_parameters.add(new Timestamp(startDate.getMillis()));
		}
		return this;
	}

	/** Entries at or before the date; null adds nothing */
	public PostgresSearchQueryBuilder addEndDate(DateTime endDate)
	{
		if (endDate != null)
		{
			addSearchCriteria(TIME + " <= ?");
			_parameters.add(new Timestamp(endDate.getMillis()));
		}
		return this;
	}

	/** Entries within the timespan; a null timespan or bound adds nothing for that side */
	public PostgresSearchQueryBuilder addTimespan(Timespan timespan)
	{
		if (timespan != null)
		{
			addStartDate(timespan.getStart());
			addEndDate(timespan.getEnd());
		}
		return this;
	}

	/** Entries of the source; null or empty adds nothing */
	public PostgresSearchQueryBuilder addSource(String source)
	{
		if (source != null && !source.isEmpty())
		{
			addSearchCriteria(SOURCE_ID + " = ?");
			_parameters.add(source);
		}
		return this;
	}

	/** Entries of any of the sources; null or empty adds nothing */
	public PostgresSearchQueryBuilder addSources(Collection<String> sources)
	{
		if (sources != null && !sources.isEmpty())
		{
			addSearchCriteria(SOURCE_ID + " = ANY(?)");
			// The array stays a String[] so setParameters binds it as a varchar array, which
			// ANY(?) needs.
			_parameters.add(sources.toArray(new String[0]));
		}
		return this;
	}

	/** Entries that carry all the tags; null or empty adds nothing */
	public PostgresSearchQueryBuilder addTags(TagCollection tags) throws Exception
	{
		if (tags != null && !tags.isEmpty())
		{
			addSearchCriteria(TAGS + " @> ?");
			_parameters.add(toJsonb(tags.toJSON().toString()));
		}
		return this;
	}

	/** Entries whose JSON column holds the value under the key */
	public PostgresSearchQueryBuilder addJsonFilter(String column, String key, IPrimitiveType<?, ?> value) throws Exception
	{
		addSearchCriteria(identifier(column) + " @> ?");
		JSONObject match = new JSONObject();
		// A null value becomes a JSON null under the key. Containment then needs the key to be
		// present with a null value, so a missing key does not match.
		match.put(key, value == null ? JSONObject.NULL : value.getJSONSerializedValue());
		_parameters.add(toJsonb(match.toString()));
		return this;
	}

	private static PGobject toJsonb(String json) throws SQLException
	{
		PGobject jsonb = new PGobject();
		jsonb.setType(BasePostgresDao.TYPE_JSONB);
		jsonb.setValue(json);
		return jsonb;
	}

	private static String identifier(String name)
	{
		// Only plain identifiers pass this check, because column names are concatenated into the
		// SQL, not bound. "field_values" is accepted; "a b" and "x;y" throw.
		if (name == null || !PLAIN_IDENTIFIER.matcher(name).matches())
		{
			throw new IllegalArgumentException("Invalid column name: " + name);
		}
		return name;
	}

	/**
	 * Sorts on a column or SQL expression given by the code.
	 */
	public PostgresSearchQueryBuilder addSort(String column, boolean ascending)
	{
		// The column is not passed through identifier here, so it can be an SQL expression.
		_sorts.add(column + (ascending ? " ASC" : " DESC"));
		return this;
	}

	/**
	 * Sorts on the fields of the collection, in order, through getDBColumnName. A null collection
	 * adds nothing.
	 */
	public PostgresSearchQueryBuilder addSort(SortCollection sortOrder)
	{
		if (sortOrder != null)
		{
			for (ISort sort : sortOrder.getSorters())
			{
				addSort(identifier(getDBColumnName(sort.getFieldName())), sort.isAscending());
			}
		}
		return this;
	}

	/**
	 * Sorts on a field stored in a JSON column. Case-sensitive sorts compare the JSON values (numbers
	 * by value); case-insensitive ones compare the lower-cased text.
	 */
	public PostgresSearchQueryBuilder addJSONFieldSort(String column, String fieldName, boolean ascending, boolean caseSensitive)
	{
		// The field name is a bind parameter in _sortParameters. ORDER BY follows the criteria, so
		// it binds after every criterion parameter.
		String expression = caseSensitive ? identifier(column) + " -> ?" : "lower(" + identifier(column) + " ->> ?)";
		_sorts.add(expression + (ascending ? " ASC" : " DESC"));
		_sortParameters.add(fieldName);
		return this;
	}

	/**
	 * Sorts on the fields of the sort (or of each sort of a collection) in a JSON column; the
	 * entry's own timestamp is the time column.
	 */
	public PostgresSearchQueryBuilder addJSONFieldSort(String column, ISort sorters)
	{
		// Nested collections are walked recursively, and a null sort adds nothing.
		if (sorters instanceof SortCollection)
		{
			for (ISort sort : ((SortCollection) sorters).getSorters())
			{
				addJSONFieldSort(column, sort);
			}
		}
		else if (sorters != null && "timestamp".equals(sorters.getFieldName()))
		{
			addSort(TIME, sorters.isAscending());
		}
		else if (sorters != null)
		{
			addJSONFieldSort(column, sorters.getFieldName(), sorters.isAscending(), sorters.isCaseSensitive());
		}
		return this;
	}

	public PostgresSearchQueryBuilder setLimit(int limit)
	{
		_limit = limit;
		return this;
	}

	public PostgresSearchQueryBuilder setOffset(int offset)
	{
		_offset = offset;
		return this;
	}

	/**
	 * The SQL that follows the entity filter, starting with " AND", " ORDER BY", " LIMIT" or
	 * " OFFSET", or empty.
	 */
	public String getString()
	{
		StringBuilder sql = new StringBuilder(_criteria);
		if (!_sorts.isEmpty())
		{
			sql.append(" ORDER BY ").append(String.join(", ", _sorts));
		}
		if (_limit != null)
		{
			sql.append(" LIMIT ?");
		}
		if (_offset != null)
		{
			sql.append(" OFFSET ?");
		}
		return sql.toString();
	}

	/**
	 * Binds the parameters of getString, the first at startIndex.
	 *
	 * @return the index after the last parameter bound
	 */
	public int setParameters(int startIndex, PreparedStatement statement, Connection connection) throws SQLException
	{
		int index = startIndex;
		for (Object parameter : _parameters)
		{
			if (parameter instanceof String[])
			{
				statement.setArray(index++, connection.createArrayOf("varchar", (String[]) parameter));
			}
			else
			{
				statement.setObject(index++, parameter);
			}
		}
		// The binding order follows getString: criteria, then JSON sort fields, then LIMIT, then
		// OFFSET. With one criterion, one JSON sort and a limit, starting at 2 binds indexes 2, 3
		// and 4 and returns 5.
		for (Object parameter : _sortParameters)
		{
			statement.setObject(index++, parameter);
		}
		if (_limit != null)
		{
			statement.setInt(index++, _limit);
		}
		if (_offset != null)
		{
			statement.setInt(index++, _offset);
		}
		return index;
	}
}
