/*
 * Records which kinds of change (create, update, delete, permissions) were made to one entity
 * reference, as a mutable set of change names, and converts that record to and from a JSON object
 * with short keys.
 */
package com.brilabex.persistence.sync;

import com.brilabex.common.util.StreamUtil;
import com.brilabex.entities.EntityReference;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncLogEntry {

	public final static String CREATE_ENTITY = "createEntity";
	public final static String UPDATE_ENTITY = "updateEntity";
	public final static String DELETE_ENTITY = "deleteEntity";
	public final static String PERMISSIONS = "permissions";

	private static final String REFERENCE_KEY = "r";
	private static final String CHANGES_KEY = "c";
	
	EntityReference _ref;
	/**
	 * Being a set, repeated change names collapse: an entry built with UPDATE_ENTITY twice holds a
	 * single name.
	 */
	Set<String> _changeList = new HashSet<>();

	public SyncLogEntry(EntityReference id, String... changes) {
		_ref = id;
		_changeList.addAll(Arrays.asList(changes));
	}

	public EntityReference getReference() {
		return _ref;
	}

	public static SyncLogEntry create(EntityReference ref) {
		return new SyncLogEntry(ref, CREATE_ENTITY);
	}
	public static SyncLogEntry update(EntityReference ref) {
		return new SyncLogEntry(ref, UPDATE_ENTITY);
	}
	public static SyncLogEntry delete(EntityReference ref) {
		return new SyncLogEntry(ref, DELETE_ENTITY);
	}
	public static SyncLogEntry permissions(EntityReference ref) {
		return new SyncLogEntry(ref, PERMISSIONS);
	}
	
	/**
	 * getChanges returns this same live set, so additions made through either path alter this
	 * entry.
	 */
	public void addChanges(Collection<String> changes) {
		_changeList.addAll(changes);
	}

	public Set<String> getChanges() {
		return _changeList;
	}

	public JSONObject toJSON() throws Exception {
		JSONObject obj = new JSONObject();
		obj.put(CHANGES_KEY, new JSONArray(_changeList));
		obj.put(REFERENCE_KEY,_ref.toJSON());
		return obj;
	}

	public static SyncLogEntry fromJSON(JSONObject obj) throws Exception {
		// The entry starts with no change names; they are filled from the array under the changes
		// key, each element cast to String.
		SyncLogEntry entry = new SyncLogEntry(EntityReference.fromJSON(obj.getJSONObject(REFERENCE_KEY)));
		Set<String> changes = StreamUtil.fromIterator(obj.getJSONArray(CHANGES_KEY).iterator())
				.map(x -> (String)x)
				.collect(Collectors.toSet());
		entry.addChanges(changes);
		return entry;
	}

	@Override
	public boolean equals(Object obj){
		if(obj == null) {
			return false;
		}
		if(!(obj instanceof SyncLogEntry)) {
			return false;
		}
		SyncLogEntry entryObj = (SyncLogEntry) obj;
		if(!_ref.equals(entryObj._ref)) {
			return false;
		}
		
		// Equality and the hash both depend on the mutable change set, so adding changes after an
		// entry is placed in a hash-based collection changes its hash.
		if(!Objects.deepEquals(_changeList, entryObj._changeList)) {
			return false;
		}
		return true;
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(_ref,_changeList);
	}
}
