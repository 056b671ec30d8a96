/*
 * Converts sync log changes and dependencies between in-memory collections and JSON arrays, and
 * folds several stored JSON array strings into one map keyed by entity reference and one set of
 * references. The add methods accumulate into the collection they are given, creating one when
 * passed null, so the FromJSONStrings methods can chain them across strings.
 */
package com.brilabex.persistence.sync;

import com.brilabex.entities.EntityReference;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public class SyncLogHelper {

	public static JSONArray changesToJSON(Map<EntityReference, SyncLogEntry> changes) throws Exception {
		JSONArray arrChanges = new JSONArray();
		// Only the entries are written, not the map keys, since each entry carries its own
		// reference.
		for(SyncLogEntry change : changes.values()) {
			arrChanges.put(change.toJSON());
		}
		return arrChanges;
	}

	/*
	 * Gets a map of SyncLogEntry's, keyed by their reference, from String representations.
	 * @argument Collection<String> list of String JSONArrays of SyncLogEntries.
	 */
	public static Map<EntityReference, SyncLogEntry> getChangesFromJSONStrings(Collection<String> changes) throws Exception {
		Map<EntityReference, SyncLogEntry> result = new HashMap<>();
		for(String change : changes) {
			result = SyncLogHelper.addChangesFromJSON(new JSONArray(change), result);
		}
		return result;
	}

	public static Map<EntityReference, SyncLogEntry> addChangesFromJSON(JSONArray changes, Map<EntityReference, SyncLogEntry> changeMap) throws Exception {
		Map<EntityReference, SyncLogEntry> result = changeMap;
		if(result == null) {
			result = new HashMap<>();
		}
		for(int i = 0; i < changes.length(); i++) {
			SyncLogEntry entry = SyncLogEntry.fromJSON(changes.getJSONObject(i));
			// When a reference repeats, across strings or within one, the later entry absorbs the
			// earlier entry's change names and replaces it, so [update] then [delete] for the same
			// reference yields one entry holding both.
			result.merge(entry.getReference(), entry, (oldEntry, newEntry) -> {
				newEntry.getChanges().addAll(oldEntry.getChanges());
				return newEntry;
			});
		}
		return result;
	}

	public static JSONArray dependenciesToJSON(Set<EntityReference> dependencies) throws Exception {
		JSONArray arrDependency = new JSONArray();
		for(EntityReference ref : dependencies) {
			arrDependency.put(ref.toJSON());
		}
		return arrDependency;
	}

	public static Set<EntityReference> getDependenciesFromJSONStrings(Collection<String> dependencies) throws Exception {
		Set<EntityReference> remoteDependencies = new HashSet<>();
		for(String dependencySet : dependencies) {
			remoteDependencies = SyncLogHelper.addDependenciesFromJSON(new JSONArray(dependencySet), remoteDependencies);
		}
		return remoteDependencies;
	}
	public static Set<EntityReference> addDependenciesFromJSON(JSONArray dependencies, Set<EntityReference> dependencySet) throws Exception {
		Set<EntityReference> result = dependencySet;
		if(result == null) {
			result = new HashSet<>();
		}

		// References equal to one already in the set are not added again.
		for(int i = 0; i < dependencies.length(); i++) {
			EntityReference ref = EntityReference.fromJSON(dependencies.getJSONObject(i));
			result.add(ref);
		}
		return result;
	}
}
