package com.brilabex.types.collections;

import com.brilabex.diff.Difference;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.INamedObject;
import com.brilabex.types.InfoTable;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * A map from name to entry. Methods that read names cast entries to INamedObject, so other value
 * types fail with ClassCastException.
 */
public class NamedObjectCollection<T> extends HashMap<String, T> implements IDiffableObject
{
	private String _name;
	private String _description;

	
	/**
	 * Name and description start as empty strings rather than null.
	 */
	public NamedObjectCollection()
	{
		_name = "";
		_description = "";
	}
	
	public NamedObjectCollection(String name, String description)
	{
		_name = name;
		_description = description;
	}

	public String getName()
	{
		return _name;
	}

	public void setName(String value)
	{
		_name = value;
	}

	public String getDescription()
	{
		return _description;
	}

	public void setDescription(String value)
	{
		_description = value;
	}
	
	public boolean containsEntity(String name)
	{
		return this.containsKey(name);
	}
	
	/**
	 * Sorted copy of the keys in case-sensitive order, unlike getOrderedList.
	 */
	public ArrayList<String> getNames()
	{
		ArrayList<String> alNames = new ArrayList<String>();
		for(String s: this.keySet())
		{
			alNames.add(s);
		}
		Collections.sort(alNames);
		return alNames;
	}
	
	/**
	 * Produces an infotable which contains all the names of the entries in this collection sorted alphabetically
	 * 
	 * @return InfoTable
	 */
	
    public InfoTable getNamesAsInfoTable()
    {
        return this.getNamesAsInfoTable(Integer.MAX_VALUE);
    }

	/**
	 * Produces an infotable which contains the names of the entries in this collection sorted alphabetically
	 * and the item count less or equal then limit.
	 * 
	 * @return InfoTable
	 */
	
    public InfoTable getNamesAsInfoTable(int maxItems)
    {
		// Entries are taken in map iteration order before sorting. With a limit, the rows are an
		// arbitrary subset, which is then sorted by name. Because the limit is checked after
		// adding, a limit of zero or less still returns one row from a non-empty collection.
		InfoTable dt = new InfoTable();
		dt.getDataShape().addFieldDefinition(new FieldDefinition("name", BaseTypes.STRING));
		dt.getDataShape().addFieldDefinition(new FieldDefinition("description", BaseTypes.STRING));
		int nItems = 0;
		
		for(T item:  this.values())
		{
			ValueCollection values = new ValueCollection();
			values.put("name", new StringPrimitive(((INamedObject)item).getName()));
			values.put("description", new StringPrimitive(((INamedObject)item).getDescription()));
			dt.addRow(values);
			++nItems;
			if (nItems >= maxItems) break;
		}
		
		SortCollection sorters = new SortCollection();
		sorters.addSort(new GenericSorter("name", true, false));
		dt.sortRows(sorters);
		
		return dt;
    }
    
	/**
	 * The collection's own name (exact) and description (null same as empty) against another
	 * collection. Subclasses add the entries with getCollectionDifferences.
	 */
	@Override
	public DifferenceCollection getDifferences(IDiffableObject other)
	{
		DifferenceCollection difference = new DifferenceCollection();
		if (other instanceof NamedObjectCollection)
		{
			NamedObjectCollection<?> otherCollection = (NamedObjectCollection<?>) other;
			String collectionType = getClass().getSimpleName();
			difference.checkStringDifference(getName(), otherCollection.getName(), "name", getName(), collectionType);
			difference.checkStringDifference(getDescription(), otherCollection.getDescription(), "description", getName(), collectionType, true);
		}
		return difference;
	}

	/**
	 * The entries compared by key: an entry only here is a REMOVE of that entry, one only in the
	 * other collection an ADD, and one in both that differs a CHANGE holding the entry's own
	 * differences, named by the key. Entries must be INamedObject and IDiffableObject.
	 */
	protected DifferenceCollection getCollectionDifferences(NamedObjectCollection<T> other)
	{
		DifferenceCollection difference = new DifferenceCollection();
		String collectionType = getClass().getSimpleName();
		for (Map.Entry<String, T> entry : this.entrySet())
		{
			T mine = entry.getValue();
			T otherItem = other.get(entry.getKey());
			if (otherItem == null)
			{
				difference.add(new Difference(Difference.DiffType.REMOVE, itemType(mine), (INamedObject) mine));
			}
			else
			{
				difference.checkCollectionDifference((IDiffableObject) mine, (IDiffableObject) otherItem, itemType(otherItem), entry.getKey(), collectionType);
			}
		}
		for (Map.Entry<String, T> entry : other.entrySet())
		{
			if (!this.containsKey(entry.getKey()))
			{
				difference.add(new Difference(Difference.DiffType.ADD, itemType(entry.getValue()), (INamedObject) entry.getValue()));
			}
		}
		return difference;
	}

	private static String itemType(Object item)
	{
		return (item == null) ? null : item.getClass().getSimpleName();
	}

    /*
     * Returns a sorted list of the Entries ordered by name
     * */
    public ArrayList<T> getOrderedList()
    {
		int nItems = this.size();
		ArrayList<T> alFields = new ArrayList<T>(nItems);
		
		for(T t: this.values())
		{
			alFields.add(t);
		}
		
		// sort the entries by name, ignoring case
		Comparator<T> comparator = new Comparator<T>() 
		{	
	        @Override
	        public int compare(T entry1, T entry2) 
	        {
	        	// Case-insensitive order. A null name throws NullPointerException here.
	        	return ((INamedObject)entry1).getName().compareToIgnoreCase(((INamedObject)entry2).getName());
	        }
	    };
	    
	    Collections.sort(alFields, comparator);
	    
	    return alFields;
    }
}
