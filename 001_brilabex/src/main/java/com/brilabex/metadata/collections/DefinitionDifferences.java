package com.brilabex.metadata.collections;

import com.brilabex.diff.Difference;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.types.INamedObject;

import java.util.Map;

/**
 * The comparison all definition collections share: by key, a definition only here is a REMOVE of
 * that definition, one only in the other collection an ADD, and one in both that differs a CHANGE
 * holding the definition's own differences, named by the key.
 */
final class DefinitionDifferences
{
	private DefinitionDifferences()
	{
	}

	static <T extends IDiffableObject & INamedObject> DifferenceCollection compare(Map<String, T> mine, Map<String, T> others, String itemType, String collectionType)
	{
		DifferenceCollection difference = new DifferenceCollection();
		for (Map.Entry<String, T> entry : mine.entrySet())
		{
			T other = others.get(entry.getKey());
			if (other == null)
			{
				difference.add(new Difference(Difference.DiffType.REMOVE, itemType, entry.getValue()));
			}
			else
			{
				difference.checkCollectionDifference(entry.getValue(), other, itemType, entry.getKey(), collectionType);
			}
		}
		for (Map.Entry<String, T> entry : others.entrySet())
		{
			if (!mine.containsKey(entry.getKey()))
			{
				difference.add(new Difference(Difference.DiffType.ADD, itemType, entry.getValue()));
			}
		}
		return difference;
	}
}
