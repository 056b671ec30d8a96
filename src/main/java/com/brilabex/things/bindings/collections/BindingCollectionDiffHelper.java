/*
 * Compares two maps of bindings keyed by name and collects the added, removed and changed entries
 * into one DifferenceCollection, labelling each with the simple class name of the first map.
 */
package com.brilabex.things.bindings.collections;

import com.brilabex.diff.ChangeDifference;
import com.brilabex.diff.Difference;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.NamedDifferenceObject;
import com.brilabex.things.bindings.GenericBinding;

import java.util.HashMap;
import java.util.Map;

public class BindingCollectionDiffHelper {

	@SuppressWarnings("unchecked")
	public static <T extends HashMap<String, R>, R extends GenericBinding > DifferenceCollection getCollectionDifference(T thisCollection, T otherCollection) {
		DifferenceCollection difference = new DifferenceCollection();
		
		// Check for differences, changes, and removes
		for(Map.Entry<String, R> entry : thisCollection.entrySet()) {
			R thisBinding = entry.getValue();
			if(otherCollection.containsKey(entry.getKey())) {
				R otherBinding = otherCollection.get(entry.getKey());
				// When both values are set they are compared field by field; when exactly one is
				// null a single CHANGE is recorded, and when both are null nothing is.
				if(thisBinding != null) {
					if(otherBinding != null) {
						difference.checkCollectionDifference(thisBinding, otherBinding, thisBinding.getName(),entry.getKey(), thisCollection.getClass().getSimpleName());
					}
					else {
						
						difference.add(new Difference(Difference.DiffType.CHANGE,thisCollection.getClass().getSimpleName(),new ChangeDifference(entry.getKey(),thisBinding.getClass().getSimpleName(),thisBinding,otherBinding)));
					}
				}
				else {
					if(otherBinding != null) {
						difference.add(new Difference(Difference.DiffType.CHANGE,thisCollection.getClass().getSimpleName(),new ChangeDifference(entry.getKey(),otherBinding.getClass().getSimpleName(),thisBinding,otherBinding)));
					}
				}
			}
			else if(thisBinding != null) {
				difference.add(new Difference(Difference.DiffType.REMOVE, thisCollection.getClass().getSimpleName(), new NamedDifferenceObject(entry.getKey(), entry.getValue().getClass().getSimpleName(), entry.getValue())));
			}
		}
		
		//Check for adds
		for(Map.Entry<String, R> entry : otherCollection.entrySet()) {
			R otherBinding = otherCollection.get(entry.getKey());
			// A null value in otherCollection is never reported as added, just as a null value
			// only in thisCollection is not reported as removed.
			if(otherBinding != null) {
				if(!thisCollection.containsKey(entry.getKey())) {
					difference.add(new Difference(Difference.DiffType.ADD, thisCollection.getClass().getSimpleName(), new NamedDifferenceObject(entry.getKey(), entry.getValue().getClass().getSimpleName(), entry.getValue())));
				}
			}
		}
		return difference;
	}
}
