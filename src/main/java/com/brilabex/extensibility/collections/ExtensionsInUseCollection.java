package com.brilabex.extensibility.collections;

import com.brilabex.connections.Connection;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.persistence.common.EntityIdHelper;
import com.brilabex.types.InfoTable;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks, per referenced entity, the entities that use it. Keys are ids generated from the
 * entity's name and type, so same-named entities of different types stay separate.
 */
public final class ExtensionsInUseCollection {

	private HashMap<String, EntityReferenceTypeMap> inUseDependencies = new HashMap<String, EntityReferenceTypeMap>();

	private HashMap<String, EntityReferenceTypeMap> getInUseDependencies() {
		return inUseDependencies;
	}

	/***
	 * Get the number of entities currently in use by references
	 * 
	 * @return int size
	 */
	public int size() {
		return inUseDependencies.size();
	}

	/***
	 * add the list of referencing dependencies (used by) to the collection
	 * 
	 * @param entity
	 *            the entity being referenced
	 * @param dependencies
	 *            the referencing entities
	 */
	public void addDependencies(RootEntity entity, EntityReferenceTypeMap dependencies) {
		// A null entity is ignored rather than recorded.
		if (entity != null) {
			String key = EntityIdHelper.generateId(entity.getName(), entity.getEntityType());
			// The first call stores the caller's map itself. Later calls for the same entity merge
			// into that object, so the caller's map changes too.
			if (!inUseDependencies.containsKey(key)) {
				inUseDependencies.put(key, dependencies);
			} else {
				EntityReferenceTypeMap existingMap = inUseDependencies.get(key);
				existingMap.addMembers(dependencies);
			}
		}
	}

	/***
	 * convert the collection to an info table
	 * 
	 * @return the network connection info table representation of the collection
	 * @throws Exception
	 */
	public InfoTable toInfoTable() throws Exception {
		String connectionType = "USED_BY";
		InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("NetworkConnection");
		for (Map.Entry<String, EntityReferenceTypeMap> entry : inUseDependencies.entrySet()) {
			// Only the name is recovered from the key, so same-named entities of different types
			// yield rows with the same "from" value.
			String from = EntityIdHelper.getNameFromId(entry.getKey());
			for (EntityReference dependency : entry.getValue().getEntityCollection()) {
				Connection dependencyConnection = new Connection(from, dependency.getName(), connectionType);
				result.addRow(dependencyConnection.toValueCollection());
			}
		}
		return result;
	}

	/***
	 * Generate a message describing the entities that are in use and what uses them
	 * 
	 * @return A string describing the entities that are using the entities in the collection
	 */
	public String generateInUseExceptionMessage() {
		StringBuilder buffer = new StringBuilder();
		for (Map.Entry<String, EntityReferenceTypeMap> usedEntity : getInUseDependencies().entrySet()) {
			String nodeName = EntityIdHelper.getNameFromId(usedEntity.getKey());
			final String messageSeperator = " : ";
			buffer.append("[entity: " + nodeName + ", used-by:");
			for (EntityReference dependency : usedEntity.getValue().getEntityCollection()) {
				buffer.append(" " + dependency.getType().name() + messageSeperator + dependency.getName()).append(',');
			}
			// Drops the trailing comma after the last dependency, e.g. "[entity: A, used-by: T :
			// B, T : C]". With no dependencies the last character is ':' and nothing is removed.
			if (buffer.charAt(buffer.length() - 1) == ',') {
				buffer.deleteCharAt(buffer.length() - 1);
			}
			buffer.append("]");
		}
		return buffer.toString();
	}
}
