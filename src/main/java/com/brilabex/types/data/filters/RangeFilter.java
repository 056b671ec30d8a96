/*
 * Tests one named field of a row against a single match value using one of six comparisons.
 * resolveFields must run first: it records whether the field exists in the data shape, and
 * evaluateFilter rejects every row until it does. evaluateFilter looks up the row's primitive and
 * hands it to evaluateValue, which compares it with the match value and maps the sign of the
 * result through the stored comparison code. transform passes the filter's settings to a
 * FilterTransformer, and getMode turns a two-letter text code into one of the int codes.
 */
package com.brilabex.types.data.filters;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;

public final class RangeFilter implements IFilter
{		
	private static final String FILTER_GT = "GT";
	private static final String FILTER_LT = "LT";
	private static final String FILTER_GE = "GE";
	private static final String FILTER_LE = "LE";
	private static final String FILTER_NOT_EQUAL = "NE";
	private static final String FILTER_EQUAL = "EQ";
	
	/**
	 * These int codes are what _matchType holds, what getMode returns and what the switch in
	 * evaluateValue tests.
	 */
	static public final int LESSTHANOREQUALS = 2;
	static public final int LESSTHAN = 1;
	static public final int EQUALS = 0;
	static public final int GREATERTHAN = -1;
	static public final int GREATERTHANOREQUALS = -2;
	static public final int NOTEQUALS = -3;
	
	/**
	 * The match types by name; each stands for one of the codes above.
	 */
	public enum Type
	{
		EQ(EQUALS),
		NE(NOTEQUALS),
		GT(GREATERTHAN),
		GE(GREATERTHANOREQUALS),
		LT(LESSTHAN),
		LE(LESSTHANOREQUALS);
		
		private final int _code;
		
		Type(int code)
		{
			_code = code;
		}
		
		public int getCode()
		{
			return _code;
		}
	}
	
	private Object _matchItem = null;
	private String _fieldName = "";
	/**
	 * The int constructor stores any int unchecked; a code outside the six constants makes
	 * evaluateValue return false and getMatchTypeEnum return null.
	 */
	private int _matchType = EQUALS;
	/**
	 * Stays false until resolveFields finds the field, and setFieldName does not reset it, so
	 * resolveFields should run again after a rename.
	 */
	private boolean _isValidField = false;
	/**
	 * Only stored and returned; no evaluation path reads it.
	 */
	private String _expression = "";
	private boolean _caseSensitive = true;
	
	/**
	 * Case sensitivity stays at its default of true here.
	 */
	public RangeFilter(String fieldName, int matchType, Object value)
	{
		_fieldName = fieldName;
		_matchType = matchType;
		_matchItem = value;
	}
	
	/**
	 * Without case sensitivity, a string field and a string value compare ignoring case.
	 */
	public RangeFilter(String fieldName, Type matchType, Object value, boolean caseSensitive)
	{
		_fieldName = fieldName;
		_matchType = matchType.getCode();
		_matchItem = value;
		_caseSensitive = caseSensitive;
	}
	
	public void setMatchValue(Object value)
	{
		_matchItem = value;
	}
	
	public String getFieldName()
	{
		return _fieldName;
	}
	
	public int getMatchType()
	{
		return _matchType;
	}
	
	/**
	 * The match type as a Type, or null for a code outside the six constants.
	 */
	public Type getMatchTypeEnum()
	{
		for (Type type : Type.values())
		{
			if (type.getCode() == _matchType)
			{
				return type;
			}
		}
		return null;
	}
	
	public Object getMatchValue()
	{
		return _matchItem;
	}
	
	public boolean isCaseSensitive()
	{
		return _caseSensitive;
	}
	
	public void setFieldName(String value)
	{
		_fieldName = value;
	}
	
	public void setFilterExpression(String expression)
	{
		_expression = expression;
	}
	
	public String getFilterExpression()
	{
		return _expression;
	}

	public void resolveFields(DataShapeDefinition metadata) 
	{
		_isValidField = metadata.getFields().containsEntity(_fieldName);
	}
	
	public boolean evaluateValue(IPrimitiveType value)
	{	
		if(value == null)
		{
			return false;
		}
		
		// The cast needs the primitive to be Comparable. The comparison is field value against
		// match value, so a field of 7 with a match of 5 gives a positive result, and GREATERTHAN
		// then passes.
		Comparable comparer = (Comparable) value;
		int result;
		// The ignore-case path needs all three conditions; any other case, including a
		// case-sensitive string, goes through compareTo.
		if(!_caseSensitive && BaseTypes.isStringBaseType(value.getBaseType()) && _matchItem instanceof String)
		{
			result = value.getStringValue().compareToIgnoreCase((String) _matchItem);
		}
		else
		{
			result = comparer.compareTo(this._matchItem);
		}
		// Each case returns true only when the result's sign fits it; a failed case and an unknown
		// code both fall through to false.
		switch(_matchType)
		{
			case NOTEQUALS:
				if(result != 0)
				{
					return true;
				}
				break;
			case GREATERTHANOREQUALS:
				if(result >= 0)
				{
					return true;
				}
				break;
			case GREATERTHAN:
				if(result > 0)
				{
					return true;
				}
				break;
			case EQUALS:
				if(result == 0)
				{
					return true;
				}
				break;
			case LESSTHAN:
				if(result < 0)
				{
					return true;
				}
				break;
			case LESSTHANOREQUALS:
				if(result <= 0)
				{
					return true;
				}
				break;
				
		}
		return false;
	}
	

	
	public boolean evaluateFilter(ValueCollection row)
	{
		if(!_isValidField)
		{
			return false;
		}
		// A field missing from the row gives a null primitive, which evaluateValue rejects.
		return evaluateValue(row.getPrimitive(_fieldName));
		
	}
	
	/**
	 * A code outside the six constants has no transformer method and goes to unknown.
	 */
	public <T> T transform(FilterTransformer<T> transformer)
	{
		Type type = getMatchTypeEnum();
		if(type == null)
		{
			return transformer.unknown(this);
		}
		return transformer.range(_fieldName, type, _matchItem, _caseSensitive);
	}
	
	/**
	 * Matching ignores case, so "ge" and "GE" both give GREATERTHANOREQUALS; unrecognised text
	 * falls back to EQUALS instead of failing, and a null argument throws NullPointerException.
	 */
	public static int getMode(String filterType)
	{
		if (filterType.equalsIgnoreCase(FILTER_EQUAL)) 
		{
			return RangeFilter.EQUALS;
		} 
		else if (filterType.equalsIgnoreCase(FILTER_GT)) 
		{
			return RangeFilter.GREATERTHAN;
		} 
		else if (filterType.equalsIgnoreCase(FILTER_GE)) 
		{
			return RangeFilter.GREATERTHANOREQUALS;
		} 
		else if (filterType.equalsIgnoreCase(FILTER_LT)) 
		{
			return RangeFilter.LESSTHAN;
		} 
		else if (filterType.equalsIgnoreCase(FILTER_LE)) 
		{
			return RangeFilter.LESSTHANOREQUALS;
		} 
		else if (filterType.equalsIgnoreCase(FILTER_NOT_EQUAL)) 
		{
			return RangeFilter.NOTEQUALS;
		}
		return RangeFilter.EQUALS;
		
	}
}
