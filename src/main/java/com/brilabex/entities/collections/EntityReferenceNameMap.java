package com.brilabex.entities.collections;

import com.brilabex.entities.EntityReference;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;

import java.util.HashSet;
import java.util.Iterator;

@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate = true)
public final class EntityReferenceNameMap extends HashSet<String> {
	public void addMember(EntityReference member) {
		this.add(member.getName());
	}

	// On a set, removing then adding leaves the same content as a plain add.
	public void addUniqueMember(EntityReference member) {
		this.removeMember(member);
		addMember(member);
	}

	/**
	 * Returns true if the entity is a member of the collection
	 * 
	 * @param member
	 *            - the entity to check
	 */
	public boolean hasMember(EntityReference member) {
		return hasMember(member.getName());
	}

	/**
	 * Returns true if the entity is a member of the collection
	 * 
	 * @param name
	 *            - the entity's name to check
	 */
	public boolean hasMember(String name) {
		return this.contains(name);
	}

	// Removes by name regardless of type, which also affects members added through a reference of
	// another type.
	public void removeMember(EntityReference member) {
		this.remove(member.getName());
	}

	public void addMembers(EntityReferenceCollection members) {
		Iterator<EntityReference> it = members.iterator();
		while (it.hasNext()) {
			addMember(it.next());
		}
	}

	public void removeMembers(EntityReferenceCollection members) {
		Iterator<EntityReference> it = members.iterator();
		while (it.hasNext()) {
			removeMember(it.next());
		}
	}

}
