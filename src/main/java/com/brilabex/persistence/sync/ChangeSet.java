package com.brilabex.persistence.sync;

import com.brilabex.entities.EntityReference;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * The maps passed in are stored as given and the getters return them directly, so callers that
 * modify them change this object.
 */
public class ChangeSet {
	// this can be used to denote the current version of the BrilaBex server
	final int _currentVersion;
	
	// this is the set of SyncLog changes that have been applied to the BrilaBex server
	final Map<EntityReference, SyncLogEntry> _changes;
	
	// this is the set of dependencies of the applied SyncLog entries
	final Set<EntityReference> _dependencies;

	/**
	 * Private, so instances come only from buildChangeSet.
	 */
	private ChangeSet(int _currentVersion, Map<EntityReference, SyncLogEntry> _changes, Set<EntityReference> _dependencies) {
		this._currentVersion = _currentVersion;
		this._changes = _changes;
		this._dependencies = _dependencies;
	}

	/**
	 * Construct the SyncLog changes and dependencies from a list
	 * JSON changes and dependencies.
	 */
	public static ChangeSet buildChangeSet(int currentVersion, Collection<String> changeString, Collection<String> depString) throws Exception {
		// Entries for the same reference across several strings merge into one entry holding the
		// union of their change names.
		Map<EntityReference, SyncLogEntry> changes = SyncLogHelper.getChangesFromJSONStrings(changeString);
		Set<EntityReference> dependencies = SyncLogHelper.getDependenciesFromJSONStrings(depString);
		return new ChangeSet(currentVersion, changes, dependencies);
	}

	public int getCurrentVersion() {
		return _currentVersion;
	}

	public Map<EntityReference, SyncLogEntry> getChanges() {
		return _changes;
	}

	public Set<EntityReference> getDependencies() {
		return _dependencies;
	}
}
