package com.brilabex.types.data.filters;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;

import java.util.regex.Pattern;

/**
 * Keeps a row when the text of one field matches a pattern as a whole. The pattern is a regular
 * expression; as an SQL-style pattern its unescaped "*" and "%" also stand for any run of
 * characters and "?" for one character (a backslash-escaped one stays literal). Exclusive keeps the
 * rows that do not match. It rejects every row until resolveFields finds the field.
 */
public final class LikeFilter implements IFilter
{
	private String _fieldName = "";
	private String _expression = "";
	private boolean _isSQLPattern = true;
	private boolean _inclusive = true;
	private boolean _caseSensitive = false;
	private boolean _isValidField = false;
	private Pattern _pattern = null;

	public LikeFilter(String fieldName, String expression, boolean isSQLPattern, boolean inclusive, boolean caseSensitive)
	{
		_fieldName = fieldName;
		_expression = expression;
		_isSQLPattern = isSQLPattern;
		_inclusive = inclusive;
		_caseSensitive = caseSensitive;
	}

	public String getFieldName()
	{
		return _fieldName;
	}

	public String getFilterExpression()
	{
		return _expression;
	}

	public boolean isInclusive()
	{
		return _inclusive;
	}

	public void resolveFields(DataShapeDefinition metadata)
	{
		// Only the field's presence is checked, not its type. Any value is matched through its
		// string form.
		_isValidField = metadata.getFields().containsEntity(_fieldName);
	}

	/**
	 * A null value, or a null expression, is rejected whether the filter is inclusive or
	 * exclusive.
	 */
	public boolean evaluateValue(IPrimitiveType value)
	{
		if(value == null || value.getValue() == null || _expression == null)
		{
			return false;
		}
		// matches() needs the whole text to match, so a pattern without wildcards acts as an
		// equality test: "abc" does not match "xabc".
		boolean isMatch = getPattern().matcher(value.getStringValue()).matches();
		return _inclusive ? isMatch : !isMatch;
	}

	public boolean evaluateFilter(ValueCollection row)
	{
		if(!_isValidField)
		{
			return false;
		}
		return evaluateValue(row.getPrimitive(_fieldName));
	}

	public <T> T transform(FilterTransformer<T> transformer)
	{
		return transformer.like(_fieldName, _expression, _isSQLPattern, _inclusive, _caseSensitive);
	}

	private Pattern getPattern()
	{
		// Compiled on first use; the expression never changes afterwards.
		if(_pattern == null)
		{
			// UNICODE_CASE extends case-insensitive matching beyond ASCII letters.
			int flags = _caseSensitive ? 0 : (Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
			if(_isSQLPattern)
			{
				// DOTALL lets the SQL wildcards span line breaks. A plain regular expression keeps
				// the default, where "." does not match a line terminator.
				_pattern = Pattern.compile(sqlToRegex(_expression), flags | Pattern.DOTALL);
			}
			else
			{
				// An invalid regular expression throws PatternSyntaxException at the first
				// evaluated row, not at construction.
				_pattern = Pattern.compile(_expression, flags);
			}
		}
		return _pattern;
	}

	/**
	 * Turns the unescaped wildcards into their regular expression form and leaves everything else,
	 * escapes included, as it is. Example: "*Thing\\?" gives ".*Thing\\?".
	 */
	private static String sqlToRegex(String expression)
	{
		StringBuilder regex = new StringBuilder(expression.length() + 8);
		int length = expression.length();
		for(int i = 0; i < length; i++)
		{
			char c = expression.charAt(i);
			// A backslash and the character after it are copied as a pair, so an escaped wildcard
			// never becomes ".*" or ".". A lone trailing backslash falls through and is copied as
			// is.
			if(c == '\\' && i + 1 < length)
			{
				regex.append(c).append(expression.charAt(++i));
			}
			else if(c == '*' || c == '%')
			{
				regex.append(".*");
			}
			else if(c == '?')
			{
				regex.append('.');
			}
			else
			{
				// Other regex metacharacters such as "." or "[" keep their regex meaning.
				regex.append(c);
			}
		}
		return regex.toString();
	}
}
