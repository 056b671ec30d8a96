/*
 * Property reads and writes keyed by entity key and property name, plus a lookup from an entity
 * name to its relationship type.
 */
package com.brilabex.persistence.provider;

import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.BaseTypes;

public interface IEntityDocumentModelProvider {
    Object getPropertyValue(String entityKey, String propertyName, Object value, BaseTypes type) throws Exception;
    void setProperty(String entityKey, String propertyName, Object value) throws Exception;
    RelationshipTypes.BrilabexRelationshipTypes getEntityType(String entityName) throws Exception;
}
