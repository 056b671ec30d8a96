/*
 * Builds and parses name#type ids, splitting at the last '#' so names may contain '#' themselves,
 * e.g. "a#b#T" gives name "a#b" and type T.
 */
package com.brilabex.persistence.common;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.relationships.RelationshipTypes;

import java.security.InvalidParameterException;

public class EntityIdHelper {

	public static RelationshipTypes.BrilabexRelationshipTypes getTypeFromId(String id) {
		if (StringUtilities.isNullOrEmpty(id)) {
			throw new InvalidParameterException("id cannot be null or empty.");
		}
		final int sepIndex = id.lastIndexOf("#");
		// Returns null when there is no '#' or it is the final character; a suffix that is not a
		// type name throws IllegalArgumentException.
		if (sepIndex > -1 && sepIndex + 1 < id.length()) {
			return RelationshipTypes.BrilabexRelationshipTypes.valueOf(id.substring(sepIndex + 1));
		}
		return null;
	}
	
	public static String getNameFromId(String id) {
		if (StringUtilities.isNullOrEmpty(id)) {
			throw new InvalidParameterException("id cannot be null or empty.");
		}
		final int sepIndex = id.lastIndexOf("#");
		// With no '#' sepIndex is -1 and substring throws StringIndexOutOfBoundsException.
		return id.substring(0, sepIndex);
	}
	
	public static String generateId(String name, RelationshipTypes.BrilabexRelationshipTypes type) {
		return name + "#" + type.toString();
	}
}
