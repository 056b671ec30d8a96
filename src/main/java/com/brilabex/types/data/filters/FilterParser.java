package com.brilabex.types.data.filters;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.TagCollection;
import com.brilabex.types.primitives.structs.Location;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a filter tree from the "filters" object of a JSON query. Each object has a "type" (any
 * case) and, for a field filter, a "fieldName":
 * <ul>
 * <li>AND, OR: "filters", an array of filter objects (or a single one)</li>
 * <li>EQ, NE, GT, GE, LT, LE: "value", optional "isCaseSensitive" (default false)</li>
 * <li>BETWEEN, NOTBETWEEN: "from" and "to", either may be left out</li>
 * <li>LIKE, NOTLIKE: "value", an SQL-style pattern; MATCHES, NOTMATCHES: "expression" (or
 * "value"), a regular expression; both with optional "isCaseSensitive" (default false)</li>
 * <li>IN, NOTIN: "values", an array (or a ";"-separated text), optional "isCaseSensitive"</li>
 * <li>MISSINGVALUE, NOTMISSINGVALUE</li>
 * <li>NEAR, NOTNEAR: "location" (object or text), "distance", "units" (K, M or N; default M)</li>
 * <li>TAGGED, NOTTAGGED: "tags", an array or the text form of a tag collection</li>
 * </ul>
 * Values of fields the data shape knows are converted to the field's base type, so a DATETIME
 * field compares as dates and a NUMBER field as numbers.
 */
public final class FilterParser
{
	/**
	 * Only static methods; no instances.
	 */
	private FilterParser()
	{
	}

	/**
	 * A null object gives null, so the caller applies no filtering. An unknown type throws.
	 */
	public static IFilter ParseFilters(JSONObject jsonFilters, DataShapeDefinition dataShape) throws Exception
	{
		if(jsonFilters == null)
		{
			return null;
		}

		// A missing "type" throws JSONException. Upper-casing lets "and", "Eq" and "EQ" pick the
		// same branch.
		String type = jsonFilters.getString("type").toUpperCase();
		if(type.equals("AND") || type.equals("OR"))
		{
			FilterCollection collection = type.equals("AND") ? new AndFilterCollection() : new OrFilterCollection();
			JSONArray jsonMembers = jsonFilters.optJSONArray("filters");
			// "filters" may be an array or a single object. When it is neither, the collection
			// stays empty.
			if(jsonMembers != null)
			{
				for(int i = 0; i < jsonMembers.length(); i++)
				{
					// Members are parsed recursively with the same data shape. An array element
					// that is not an object throws JSONException.
					collection.addFilter(ParseFilters(jsonMembers.getJSONObject(i), dataShape));
				}
			}
			else if(jsonFilters.optJSONObject("filters") != null)
			{
				collection.addFilter(ParseFilters(jsonFilters.getJSONObject("filters"), dataShape));
			}
			return collection;
		}

		// Every single-field type needs "fieldName". Its absence throws before the type is
		// checked, so an unknown type without a field name reports the missing field instead.
		String fieldName = jsonFilters.getString("fieldName");
		boolean caseSensitive = jsonFilters.optBoolean("isCaseSensitive", false);
		switch(type)
		{
			case "EQ":
			case "NE":
			case "GT":
			case "GE":
			case "LT":
			case "LE":
			{
				Object rawValue = jsonFilters.opt("value");
				// valueOf cannot fail here because these case labels are exactly the Type names. A
				// missing or JSON null "value" becomes a null match value.
				RangeFilter filter = new RangeFilter(fieldName, RangeFilter.Type.valueOf(type), convertValue(rawValue, fieldName, dataShape), caseSensitive);
				// The expression keeps the value as sent, not the converted one.
				filter.setFilterExpression(rawValue == null ? null : rawValue.toString());
				return filter;
			}
			case "BETWEEN":
			case "NOTBETWEEN":
				return new BetweenFilter(fieldName, convertValue(jsonFilters.opt("from"), fieldName, dataShape),
						convertValue(jsonFilters.opt("to"), fieldName, dataShape), type.equals("BETWEEN"));
			case "LIKE":
			case "NOTLIKE":
				// LIKE and NOTLIKE take an SQL-style pattern (true), and MATCHES and NOTMATCHES a
				// plain regular expression (false). Patterns are not converted to the field's
				// type.
				return new LikeFilter(fieldName, jsonFilters.getString("value"), true, type.equals("LIKE"), caseSensitive);
			case "MATCHES":
			case "NOTMATCHES":
			{
				// "expression" wins when both keys are present.
				String expression = jsonFilters.has("expression") ? jsonFilters.getString("expression") : jsonFilters.getString("value");
				return new LikeFilter(fieldName, expression, false, type.equals("MATCHES"), caseSensitive);
			}
			case "IN":
			case "NOTIN":
			{
				ArrayList<Object> items = new ArrayList<Object>();
				JSONArray jsonValues = jsonFilters.optJSONArray("values");
				if(jsonValues != null)
				{
					for(int i = 0; i < jsonValues.length(); i++)
					{
						items.add(convertValue(jsonValues.opt(i), fieldName, dataShape));
					}
				}
				else
				{
					// The text form is split on ";" and each piece is converted like an array
					// element. split drops trailing empty pieces, so "a;b;" gives two items.
					for(String value : jsonFilters.getString("values").split(";"))
					{
						items.add(convertValue(value, fieldName, dataShape));
					}
				}
				return new SetFilter(fieldName, items, type.equals("IN"), caseSensitive);
			}
			case "MISSINGVALUE":
			case "NOTMISSINGVALUE":
				return new MissingValueFilter(fieldName, type.equals("MISSINGVALUE"));
			case "NEAR":
			case "NOTNEAR":
			{
				JSONObject jsonLocation = jsonFilters.optJSONObject("location");
				Location location = (jsonLocation != null) ? Location.fromJSON(jsonLocation) : Location.fromString(jsonFilters.getString("location"));
				// getDouble throws when "distance" is missing or not a number. The units are
				// passed on without being checked against K, M and N.
				return new NearFilter(fieldName, location, jsonFilters.getDouble("distance"), jsonFilters.optString("units", "M"), type.equals("NEAR"));
			}
			case "TAGGED":
			case "NOTTAGGED":
			{
				JSONArray jsonTags = jsonFilters.optJSONArray("tags");
				TagCollection tags = (jsonTags != null) ? TagCollection.fromJSON(jsonTags) : TagCollection.fromString(jsonFilters.getString("tags"));
				return new TagFilter(fieldName, tags, type.equals("TAGGED"));
			}
			default:
				// The message shows the type as sent, before upper-casing.
				throw new JSONException("Invalid filter type [" + jsonFilters.getString("type") + "] for field [" + fieldName + "]");
		}
	}

	/**
	 * Converts a JSON value to the base type of the field; a field the shape does not know keeps
	 * the JSON value.
	 */
	private static Object convertValue(Object rawValue, String fieldName, DataShapeDefinition dataShape) throws Exception
	{
		// org.json uses JSONObject.NULL for an explicit null, so an absent key and a null value
		// both give null.
		if(rawValue == null || rawValue == JSONObject.NULL)
		{
			return null;
		}
		// Without a data shape no field is known, so every value stays as sent.
		FieldDefinition field = (dataShape != null) ? dataShape.getFieldDefinition(fieldName) : null;
		if(field == null)
		{
			return rawValue;
		}
		return BaseTypes.ConvertToPrimitive(rawValue, field.getBaseType()).getValue();
	}
}
