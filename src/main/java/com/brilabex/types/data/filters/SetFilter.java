/*
 * Tests whether a row's field value is among a list of match items, passing matches when inclusive
 * and passing non-matches when exclusive. resolveFields records whether the field exists, and
 * evaluateFilter rejects every row until it does. evaluateValue scans the items in order, and the
 * first equal item decides the result.
 */
package com.brilabex.types.data.filters;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;

public final class SetFilter implements IFilter
{		
	private ArrayList<Object> _matchItems = new ArrayList<Object>();
	private String _fieldName = "";
	private boolean _isValidField = false;
	/**
	 * True lets a match pass; false makes a match fail and a non-match pass.
	 */
	private boolean _inclusive = true;
	private String _expression;
	private boolean _caseSensitive = true;
	
	/**
	 * The list is stored as given, not copied, so later changes by the caller show up in the
	 * filter; a null inclusive flag throws NullPointerException on unboxing.
	 */
	public SetFilter(String fieldName, ArrayList<Object>items, Boolean inclusive)
	{
		_fieldName = fieldName;
		_matchItems = items;
		_inclusive = inclusive;
	}
	
	/**
	 * The items are copied. Without case sensitivity, a string field matches string items
	 * ignoring case.
	 */
	public SetFilter(String fieldName, Collection<Object> items, boolean inclusive, boolean caseSensitive)
	{
		_fieldName = fieldName;
		_matchItems = new ArrayList<Object>(items);
		_inclusive = inclusive;
		_caseSensitive = caseSensitive;
	}

	public void resolveFields(DataShapeDefinition metadata) 
	{
		_isValidField = metadata.getFields().containsEntity(_fieldName);
	}
	
	public boolean isInclusive()
	{
		return _inclusive;
	}
	
	public boolean isCaseSensitive()
	{
		return _caseSensitive;
	}
	
	public Collection<Object> getMatchItems()
	{
		return _matchItems;
	}
	
	public String getFieldName()
	{
		return _fieldName;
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
	
	public boolean evaluateValue(IPrimitiveType value)
	{	
		if(value == null)
		{
			return false;
		}
		
		Comparable comparer = (Comparable) value;
		// Computed once per value; the non-null check keeps equalsIgnoreCase from being called on
		// a null string.
		boolean ignoreCase = !_caseSensitive && BaseTypes.isStringBaseType(value.getBaseType()) && value.getStringValue() != null;
		Iterator<Object> it = this._matchItems.iterator();
		while(it.hasNext())
		{
			Object matchItem = it.next();
			// String items use equalsIgnoreCase only when ignoreCase holds; every other item is
			// equal when compareTo returns 0.
			boolean equal = (ignoreCase && matchItem instanceof String)
					? value.getStringValue().equalsIgnoreCase((String) matchItem)
					: comparer.compareTo(matchItem) == 0;
			// With items {1, 2}, a value of 2 and an exclusive filter, this returns false at the
			// second item.
			if(equal)
			{
				if(_inclusive)
					return true;
				else
					return false;
				
			}
		}
		// No item matched; with an empty list, an inclusive filter rejects every value and an
		// exclusive one accepts every value.
		if(_inclusive)
			return false;
		else
			return true;
	}
	
	public boolean evaluateFilter(ValueCollection row)
	{
		// An unresolved field rejects the row even for an exclusive filter.
		if(!_isValidField)
		{
			return false;
		}
		return evaluateValue(row.getPrimitive(_fieldName));
		
	}
	
	public <T> T transform(FilterTransformer<T> transformer)
	{
		// The LinkedHashSet copy drops duplicate items and keeps first-seen order.
		return transformer.set(_fieldName, new LinkedHashSet<Object>(_matchItems), _inclusive, _caseSensitive);
	}

}
