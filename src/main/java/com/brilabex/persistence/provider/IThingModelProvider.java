package com.brilabex.persistence.provider;

import com.brilabex.things.Thing;
import com.brilabex.things.cache.PropertyValueCache;

/**
 * Provides access to providers which handle CRUD for Things
 * 
 *
 */
public interface IThingModelProvider extends IRootEntityModelProvider<Thing> {

	/**
	 * Sets the stream name for a thing
	 * 
	 * @param name
	 *            The name of the entity
	 * @param streamName
	 *            The name of the stream
	 * @throws Exception
	 */
	public void setValueStreamName(String name, String streamName) throws Exception;

	/**
	 * Sets the whether the entity is enabled
	 * 
	 * @param name
	 *            The name of the entity
	 * @param enabled
	 *            The enabled state of the entity
	 * @throws Exception
	 */
	public void setEnabled(String name, boolean enabled) throws Exception;

	/**
	 * Sets the identifier for a thing
	 * 
	 * @param name
	 *            The name of the entity
	 * @param identifier
	 *            The identifier to set
	 * @throws Exception
	 */
	public void setIdentifier(String name, String identifier) throws Exception;

	/**
	 * Sets the whether the entity is published
	 * 
	 * @param name
	 *            The name of the entity
	 * @param published
	 *            The published state of the entity
	 * @throws Exception
	 */
	public void setPublished(String name, boolean published) throws Exception;

	/**
	 * Puts the built-in property values (name, description, thingTemplate, tags) of every thing
	 * into the cache. Reads all things at once.
	 */
	public void insertAllBuiltInPropertiesVTQIntoCache(PropertyValueCache propertyValueCache) throws Exception;
}
