/*
 * Reads and writes property value-time-quality entries for things, one at a time or as a
 * String-keyed map, and bulk-loads all stored values into a PropertyValueCache. Deletion,
 * collation keys and definition-change handling have default bodies, so implementers may leave
 * them out.
 */
package com.brilabex.persistence.provider;

import com.brilabex.common.exceptions.PropertyAccessException;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.entities.helpers.PropertyDifferenceValueCarrier;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.things.PersistentPropertyEntry;
import com.brilabex.things.Thing;
import com.brilabex.things.cache.PropertyValueCache;
import com.brilabex.types.constants.QualityStatus;
import com.brilabex.types.primitives.IPrimitiveType;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IPersistencePropertyProvider {
	PersistencePropertyEntry getPropertyVTQ(String thingName, PropertyDefinition propertyDefinition) throws PropertyAccessException;
	Map<String, PersistencePropertyEntry> getPropertiesVTQ(String thingName, Set<PropertyDefinition> propertyDefs) throws PropertyAccessException;
	/**
	 * Same lookup as getPropertiesVTQ, with SerializationOptions added for the import path.
	 */
	Map<String, PersistencePropertyEntry> getPropertiesVTQForImport(final String thingName, final Set<PropertyDefinition> propertyDefs, final SerializationOptions options) throws PropertyAccessException;
	/**
	 * set and add take the same parameters: a primitive value, a long timestamp, a quality status
	 * and a threadBatch flag passed through by the caller.
	 */
	void setPropertyVTQ(String thingName, PropertyDefinition propertyDefinition, IPrimitiveType<?, ?> value, long timestamp, QualityStatus quality, boolean threadBatch) throws PropertyAccessException;
	void addPropertyVTQ(String thingName, PropertyDefinition propertyDefinition, IPrimitiveType<?, ?> value, long timestamp, QualityStatus quality, boolean threadBatch) throws PropertyAccessException;
	/**
	 * The default does nothing, so a provider that does not override it leaves stored values in
	 * place.
	 */
	default void deletePropertiesVTQById(String id) throws PropertyAccessException {}
	/**
	 * The default does nothing for the single named property, like deletePropertiesVTQById.
	 */
	default void deletePropertiesVTQByIdAndName(String id, PropertyDefinition propertyDefinition) throws PropertyAccessException {}
	/**
	 * The default uses the entry's getKey() unchanged; override it to derive a different collation
	 * key.
	 */
	default String getCollationKey(PersistentPropertyEntry propertyEntry) { return propertyEntry.getKey(); }

	void insertAllPropertiesVTQIntoCache(PropertyValueCache persistedProperties) throws PropertyAccessException;
	/**
	 * The default ignores definition changes, so stored values stay as they were unless a provider
	 * overrides this.
	 */
	default void handlePropertyDefinitionChanges(Thing thing, List<PropertyDifferenceValueCarrier> changes) {}
}
