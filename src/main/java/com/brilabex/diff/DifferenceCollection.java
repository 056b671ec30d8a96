package com.brilabex.diff;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.INamedObject;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The differences between two objects. The check methods compare one attribute of both sides and
 * add a CHANGE when they differ: a ChangeDifference named after the owner and described by the
 * attribute, or, for a nested diffable object, the nested collection itself (named after the owner,
 * described by the attribute). The collection's own name and description say what it belongs to
 * when it is nested.
 */
public class DifferenceCollection extends ArrayList<Difference> implements INamedObject
{
	/**
	 * Names start empty rather than null: org.json drops a key put with null, so toJSON would
	 * leave out "name" and "description" for a collection nobody named.
	 */
	private String _name = "";
	private String _description = "";

	public DifferenceCollection()
	{
	}

	@Override
	public String getName()
	{
		return _name;
	}

	@Override
	public void setName(String value)
	{
		_name = value;
	}

	@Override
	public String getDescription()
	{
		return _description;
	}

	@Override
	public void setDescription(String value)
	{
		_description = value;
	}

	// ***********************************************************************************
	// checks
	// ***********************************************************************************

	/**
	 * Null-safe equals of two values.
	 */
	public void checkDifference(Object thisValue, Object otherValue, String attributeName, INamedObject owner)
	{
		// The owner must not be null. Its simple class name becomes the objectType of the recorded
		// difference.
		checkDifference(thisValue, otherValue, attributeName, owner.getName(), owner.getClass().getSimpleName());
	}

	public void checkDifference(Object thisValue, Object otherValue, String attributeName, String ownerName, String ownerType)
	{
		// Objects.equals relies on the values' own equals, so arrays compare by reference here;
		// byte arrays go through checkImageDifference instead.
		if (!Objects.equals(thisValue, otherValue))
		{
			addChange(thisValue, otherValue, attributeName, ownerName, ownerType);
		}
	}

	public void checkStringDifference(String thisValue, String otherValue, String attributeName, INamedObject owner)
	{
		checkStringDifference(thisValue, otherValue, attributeName, owner.getName(), owner.getClass().getSimpleName(), false);
	}

	public void checkStringDifference(String thisValue, String otherValue, String attributeName, String ownerName, String ownerType)
	{
		checkStringDifference(thisValue, otherValue, attributeName, ownerName, ownerType, false);
	}

	public void checkStringDifference(String thisValue, String otherValue, String attributeName, INamedObject owner, boolean nullEqualsEmpty)
	{
		checkStringDifference(thisValue, otherValue, attributeName, owner.getName(), owner.getClass().getSimpleName(), nullEqualsEmpty);
	}

	/**
	 * Case-sensitive string compare. With nullEqualsEmpty, a null string and an empty one count as
	 * equal.
	 */
	public void checkStringDifference(String thisValue, String otherValue, String attributeName, String ownerName, String ownerType, boolean nullEqualsEmpty)
	{
		String left = thisValue;
		String right = otherValue;
		if (nullEqualsEmpty)
		{
			// The null values are replaced only for the comparison.
			left = (left == null) ? "" : left;
			right = (right == null) ? "" : right;
		}
		if (!Objects.equals(left, right))
		{
			// The change records the original values, so a null stays null in oldValue or
			// newValue.
			addChange(thisValue, otherValue, attributeName, ownerName, ownerType);
		}
	}

	public void checkCollectionDifference(IDiffableObject thisValue, IDiffableObject otherValue, String attributeName, INamedObject owner)
	{
		checkCollectionDifference(thisValue, otherValue, attributeName, owner.getName(), owner.getClass().getSimpleName());
	}

	/**
	 * Compares two diffable objects. When both exist, their differences are added as one nested
	 * collection named ownerName and described attributeName, and only if there are any. When just
	 * one side exists, the whole value counts as changed.
	 */
	public void checkCollectionDifference(IDiffableObject thisValue, IDiffableObject otherValue, String attributeName, String ownerName, String ownerType)
	{
		if (thisValue == null && otherValue == null)
		{
			return;
		}
		if (thisValue == null || otherValue == null)
		{
			// With only one side present, the whole diffable object is recorded as the old or new
			// value, not a nested collection.
			addChange(thisValue, otherValue, attributeName, ownerName, ownerType);
			return;
		}
		DifferenceCollection nested = thisValue.getDifferences(otherValue);
		// An empty nested result adds nothing, so a CHANGE entry always holds at least one nested
		// difference.
		if (nested != null && !nested.isEmpty())
		{
			// This overwrites whatever name and description the nested collection was given by
			// getDifferences.
			nested.setName(ownerName);
			nested.setDescription(attributeName);
			this.add(new Difference(Difference.DiffType.CHANGE, ownerType, nested));
		}
	}

	public void checkImageDifference(byte[] thisValue, byte[] otherValue, String attributeName, INamedObject owner)
	{
		checkImageDifference(thisValue, otherValue, attributeName, owner.getName(), owner.getClass().getSimpleName());
	}

	/**
	 * Byte-wise compare. No image (null) and an empty image count as equal.
	 */
	public void checkImageDifference(byte[] thisValue, byte[] otherValue, String attributeName, String ownerName, String ownerType)
	{
		// For example, null against new byte[0] is no change, but null against a one-byte array
		// is.
		byte[] left = (thisValue == null) ? new byte[0] : thisValue;
		byte[] right = (otherValue == null) ? new byte[0] : otherValue;
		if (!Arrays.equals(left, right))
		{
			// The original arrays are recorded, so a missing image stays null.
			addChange(thisValue, otherValue, attributeName, ownerName, ownerType);
		}
	}

	/**
	 * Compares two JSON texts by content, so key order and formatting do not count. A text that is
	 * not a JSON object throws.
	 */
	public void checkJSONObjectDifference(String thisValue, String otherValue, String attributeName, String ownerName, String ownerType) throws Exception
	{
		// Empty text counts as no object, so "" against null is no change, while "{}" against null
		// is one.
		JSONObject left = (thisValue == null || thisValue.isEmpty()) ? null : new JSONObject(thisValue);
		JSONObject right = (otherValue == null || otherValue.isEmpty()) ? null : new JSONObject(otherValue);
		checkJSONObjectDifference(left, right, attributeName, ownerName, ownerType);
	}

	/**
	 * Compares two JSON objects by content, so key order does not count.
	 */
	public void checkJSONObjectDifference(JSONObject thisValue, JSONObject otherValue, String attributeName, String ownerName, String ownerType)
	{
		boolean same;
		if (thisValue == null || otherValue == null)
		{
			// Two missing objects are equal; exactly one missing is a change.
			same = (thisValue == otherValue);
		}
		else
		{
			same = thisValue.similar(otherValue);
		}
		if (!same)
		{
			addChange(thisValue, otherValue, attributeName, ownerName, ownerType);
		}
	}

	/**
	 * Compares two dates as instants, so the same moment in two time zones is no change.
	 */
	public void checkDateDifference(DateTime thisValue, DateTime otherValue, String attributeName, INamedObject owner)
	{
		boolean same;
		if (thisValue == null || otherValue == null)
		{
			same = (thisValue == otherValue);
		}
		else
		{
			// isEqual compares only the instant in milliseconds. DateTime.equals would also
			// compare chronology and zone.
			same = thisValue.isEqual(otherValue);
		}
		if (!same)
		{
			addChange(thisValue, otherValue, attributeName, owner.getName(), owner.getClass().getSimpleName());
		}
	}

	private void addChange(Object thisValue, Object otherValue, String attributeName, String ownerName, String ownerType)
	{
		// The ChangeDifference is described by the attribute name, which is the text
		// findEntityObjectDiffsOfTypes matches against.
		this.add(new Difference(Difference.DiffType.CHANGE, ownerType, new ChangeDifference(ownerName, attributeName, thisValue, otherValue)));
	}

	// ***********************************************************************************
	// searching
	// ***********************************************************************************

	/**
	 * The first nested collection, at any depth, described by the given attribute name; null if
	 * there is none.
	 */
	public DifferenceCollection findDifferences(String attributeName)
	{
		// The search is depth-first in list order. A match deep inside an earlier entry wins over
		// a direct match in a later one.
		for (Difference difference : this)
		{
			if (difference.getDiffObject() instanceof DifferenceCollection)
			{
				DifferenceCollection nested = (DifferenceCollection) difference.getDiffObject();
				// Only nested collections are tested. This collection's own description never
				// matches.
				if (Objects.equals(attributeName, nested.getDescription()))
				{
					return nested;
				}
				DifferenceCollection found = nested.findDifferences(attributeName);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Every difference at any depth whose object is not a nested collection and whose description
	 * matches one of the types, ignoring case. Example: "thingShape" finds the ADD and REMOVE of
	 * an entity reference of type ThingShape, "entityReference" the CHANGE of one.
	 */
	public List<Difference> findEntityObjectDiffsOfTypes(String[] types)
	{
		List<Difference> result = new ArrayList<>();
		collectEntityObjectDiffs(types, result);
		return result;
	}

	private void collectEntityObjectDiffs(String[] types, List<Difference> result)
	{
		for (Difference difference : this)
		{
			INamedObject diffObject = difference.getDiffObject();
			// Nested collections are searched but never returned themselves; only leaf differences
			// are collected.
			if (diffObject instanceof DifferenceCollection)
			{
				((DifferenceCollection) diffObject).collectEntityObjectDiffs(types, result);
			}
			else if (diffObject != null)
			{
				for (String type : types)
				{
					// A null description matches no type.
					if (type.equalsIgnoreCase(diffObject.getDescription()))
					{
						result.add(difference);
						// The break adds a difference only once, even when several of the types
						// match it.
						break;
					}
				}
			}
		}
	}

	// ***********************************************************************************
	// output
	// ***********************************************************************************

	/**
	 * One row per difference. A nested collection goes into the "differences" column as its own
	 * table; a change carries its old and new values as text.
	 */
	public InfoTable toInfoTable() throws Exception
	{
		InfoTable it = new InfoTable();
		// Every row shares these seven columns. A column that does not apply to an entry stays
		// unset.
		it.addField(new FieldDefinition("name", BaseTypes.STRING));
		it.addField(new FieldDefinition("description", BaseTypes.STRING));
		it.addField(new FieldDefinition("diffType", BaseTypes.STRING));
		it.addField(new FieldDefinition("objectType", BaseTypes.STRING));
		it.addField(new FieldDefinition("oldValue", BaseTypes.STRING));
		it.addField(new FieldDefinition("newValue", BaseTypes.STRING));
		it.addField(new FieldDefinition("differences", BaseTypes.INFOTABLE));

		for (Difference difference : this)
		{
			ValueCollection values = new ValueCollection();
			INamedObject diffObject = difference.getDiffObject();
			values.SetStringValue("diffType", difference.getDiffType().name());
			values.SetStringValue("objectType", difference.getObjectType());
			if (diffObject != null)
			{
				values.SetStringValue("name", diffObject.getName());
				values.SetStringValue("description", diffObject.getDescription());
			}
			if (diffObject instanceof DifferenceCollection)
			{
				// Each nesting level becomes its own InfoTable in the "differences" cell.
				values.SetInfoTableValue("differences", ((DifferenceCollection) diffObject).toInfoTable());
			}
			else if (diffObject instanceof ChangeDifference)
			{
				ChangeDifference change = (ChangeDifference) diffObject;
				values.SetStringValue("oldValue", valueToString(change.getOldValue()));
				values.SetStringValue("newValue", valueToString(change.getNewValue()));
			}
			it.addRow(values);
		}
		return it;
	}

	/**
	 * The collection's name and description and an array "differences" of the same entries that
	 * toInfoTable writes, nested collections nested likewise.
	 */
	public JSONObject toJSON() throws Exception
	{
		JSONObject json = JSONUtilities.createJSON();
		json.put("name", getName());
		json.put("description", getDescription());
		JSONArray array = new JSONArray();
		for (Difference difference : this)
		{
			JSONObject entry = JSONUtilities.createJSON();
			INamedObject diffObject = difference.getDiffObject();
			entry.put("diffType", difference.getDiffType().name());
			entry.put("objectType", difference.getObjectType());
			// The entry's "differences" holds the nested collection's whole object, with its own
			// name, description and array.
			if (diffObject instanceof DifferenceCollection)
			{
				entry.put("differences", ((DifferenceCollection) diffObject).toJSON());
			}
			if (diffObject != null)
			{
				entry.put("name", diffObject.getName());
				entry.put("description", diffObject.getDescription());
			}
			if (diffObject instanceof ChangeDifference)
			{
				ChangeDifference change = (ChangeDifference) diffObject;
				// When valueToString gives null, org.json leaves the key out of the entry.
				entry.put("oldValue", valueToString(change.getOldValue()));
				entry.put("newValue", valueToString(change.getNewValue()));
			}
			array.put(entry);
		}
		json.put("differences", array);
		return json;
	}

	private static String valueToString(Object value)
	{
		if (value == null)
		{
			return null;
		}
		if (value instanceof byte[])
		{
			// Image content is never written, only its size. For example, a 2048-byte array
			// becomes "[2048 bytes]".
			return "[" + ((byte[]) value).length + " bytes]";
		}
		if (value instanceof INamedObject)
		{
			// Named objects, such as a one-sided diffable value, are written by name only.
			return ((INamedObject) value).getName();
		}
		return value.toString();
	}
}
