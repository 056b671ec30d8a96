/*
 * Identifies a notification subscriber as an entity reference plus a handler name and a dynamic
 * flag. toString joins name, type, handler and flag with colons, and fromString splits such a
 * string back into a new instance. equals and hashCode use those same four parts.
 */
package com.brilabex.notifications;

import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.relationships.RelationshipTypes;

import java.util.Arrays;

import org.apache.commons.lang.StringUtils;

public class SubscriberReference extends EntityReference {

	private boolean _isDynamic;
	private String _handlerName;

	public SubscriberReference(RootEntity rootEntity, String handlerName, boolean isDynamic) {
		super(rootEntity);

		this._handlerName = handlerName;
		this._isDynamic = isDynamic;
	}

	public SubscriberReference(String name, RelationshipTypes.BrilabexRelationshipTypes type, String handlerName, boolean isDynamic) {
		super(name, type);
		this._handlerName = handlerName;
		this._isDynamic = isDynamic;
	}

	public boolean getIsDynamic() {
		return this._isDynamic;
	}

	public String getHandler() {
		return this._handlerName;
	}

	public static SubscriberReference fromString(String reference) {

		if (StringUtils.isEmpty(reference)) {
			throw new IllegalArgumentException("SubscriberReference string cannot be null or empty");
		}

		// No part may contain ':'. Each extra colon adds a part, and the length check then rejects
		// the string.
		String[] splitRef = reference.split(":");
		if (splitRef.length != 4) {
			throw new IllegalArgumentException("SubscriberReference string is not correct. Must have 4 parts.");
		}

		String entityName = splitRef[0];
		String type = splitRef[1];
		String handler = splitRef[2];
		// Boolean.valueOf gives true only for true in any letter case; any other text means false.
		Boolean isDynamic = Boolean.valueOf(splitRef[3]);

		// valueOf throws IllegalArgumentException when the type text is not the exact name of an
		// enum constant.
		return new SubscriberReference(entityName, RelationshipTypes.BrilabexRelationshipTypes.valueOf(type), handler, isDynamic);
	}

	@Override
	public String toString() {
		return StringUtils.join(Arrays.asList(this.getName(), this.getType().name(), this.getHandler(), Boolean.toString(this.getIsDynamic())), ":");
	}

	@Override
	public boolean equals(Object ref) {
		if (!(ref instanceof SubscriberReference)) {
			return false;
		}

		SubscriberReference that = (SubscriberReference) ref;
		boolean sameType = this.getType().equals(that.getType());
		boolean sameName = StringUtils.equals(this.getName(), that.getName());
		boolean sameHandler = StringUtils.equals(this.getHandler(), that.getHandler());
		boolean sameIsDynamic = this.getIsDynamic() == that.getIsDynamic();

		return (sameType && sameName && sameHandler && sameIsDynamic);
	}

	@Override
	public int hashCode() {
		// A null name or handler hashes like an empty string, which stays consistent with
		// StringUtils.equals treating two nulls as equal.
		String name = getName() != null ? getName() : "";
		String handler = getHandler() != null ? getHandler() : "";
		int hashCode = this.getType().hashCode();
		hashCode = hashCode ^ Integer.rotateLeft(-name.hashCode(), 8);
		hashCode = hashCode ^ Integer.rotateLeft(-handler.hashCode(), 8);
		hashCode = hashCode ^ Boolean.hashCode(this._isDynamic);
		return hashCode;
	}
}
