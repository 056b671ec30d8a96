package com.brilabex.persistence.provider;

import com.brilabex.common.exceptions.ModelAccessException;
import com.brilabex.common.interfaces.ICharacteristic;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.logging.collections.ConfigurationChangeCollection;
import com.brilabex.metadata.collections.ConfigurationTableDefinitionCollection;
import com.brilabex.persistence.common.BaseIdToken;
import com.brilabex.persistence.common.dao.characteristics.ICharacteristicDao;
import com.brilabex.persistence.common.dao.characteristics.IQueryCharacteristicDao;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ConfigurationTableCollection;

import java.util.Map;

import org.joda.time.DateTime;

/**
 * Defines permissions CRUD operations for the BrilaBex Core platform model.
 * These methods are used for persisting and retrieving model information in the
 * underlying data storage.
 * 
 *
 * @param <T>
 *            The type of BrilabexBaseTypes.RootEntity the model provider
 *            provides access to
 */
public interface IRootEntityModelProvider<T extends Object> extends IModelProvider<T> {

	/**
	 * Sets the description of the given entity
	 * 
	 * @param name
	 *            The name of the entity
	 * @param description
	 *            The description of the entity
	 * @throws Exception
	 */
	void setDescription(String name, String description) throws Exception;

	/**
	 * Clears the home mashup for a given entity
	 * 
	 * @param entityName
	 *            The name of the entity
	 * @throws Exception
	 */
	void removeHomeMashup(String entityName) throws Exception;

	/**
	 * Sets the home mashup for the given entity
	 * 
	 * @param entityName
	 *            The name of the entity
	 * @param homeMashup
	 *            The name of the home mashup
	 * @throws Exception
	 */
	void setHomeMashup(String entityName, String homeMashup) throws Exception;

	/**
	 * Sets the owner for the given entity
	 * 
	 * @param name
	 *            The name of the entity
	 * @param owner
	 *            The owner
	 * @throws Exception
	 */
	void setOwner(String name, EntityReference owner) throws Exception;

	/**
	 * Updates or adds the avatar of the given entity
	 * 
	 * @param name
	 *            The name of the entity
	 * @param avatar
	 *            The avatar to add
	 * @throws Exception
	 */
	void setImportedAvatar(String name, byte[] avatar) throws Exception;

	/**
	 * Disassociate existing configuration table and associate new configuration
	 * table to entity.
	 * 
	 * @param entityName
	 *            The Entity which configuration table needs to be associate.
	 * @param configurationTables
	 *            The ConfigurationTableCollection which needs to be associate.
	 * @throws Exception
	 */
	void setConfigurationTables(String entityName, ConfigurationTableCollection configurationTables) throws Exception;

	/**
	 * Gets the configuration changes for a given entity
	 * 
	 * @param entityName
	 * @return
	 * @throws Exception
	 */
	ConfigurationChangeCollection getConfigurationChanges(String entityName) throws Exception;

	/**
	 * Adds configuration changes for a given entity
	 * 
	 * @param entityName
	 * @param changes
	 * @throws Exception
	 */
	void setConfigurationChanges(String entityName, ConfigurationChangeCollection changes) throws Exception;

	/**
	 * Updates or adds the tags of the given entity
	 * 
	 * @param entity
	 *            The entity who's tags should be stored in the DB.
	 * @throws Exception
	 */
	void setModelTags(RootEntity entity) throws Exception;

	/**
	 * Updates or adds the data tags for the given entity
	 * 
	 * @param name
	 *            The name of the entity
	 * @param tags
	 *            The tags to add
	 * @throws Exception
	 */
	void setDataTags(String name, TagCollection tags) throws Exception;

	/**
	 * Returns the avatar for the provided entity
	 * 
	 * @param entityName
	 *            The name of the entity whose avatar should be returned
	 * @return The avatar
	 * @throws Exception
	 */
	byte[] getAvatar(String entityName) throws Exception;

	/**
	 * Gets all entities of the given type
	 * 
	 * @param relationshipType
	 *            The relationship type
	 * @param migratePrePPBPasswords
	 *            Whether passwords stored before per-platform encryption are migrated on reading
	 * @return The entities keyed by name
	 * @throws Exception
	 */
	Map<String, RootEntity> getAllEntities(BrilabexRelationshipTypes relationshipType, boolean migratePrePPBPasswords) throws Exception;

	void setConfigurationTableDefinitions(String id, ConfigurationTableDefinitionCollection definitions) throws Exception;

	void setLastModified(String id, DateTime lastModified) throws ModelAccessException;

	void setProject(String id, String project) throws Exception;

	<C extends ICharacteristic, TK extends Comparable<TK>> ICharacteristicDao<C> createCharacteristic(BaseIdToken<TK> ownerToken, BrilabexRelationshipTypes characteristic);

	<C extends ICharacteristic, TK extends Comparable<TK>> ICharacteristicDao<C> getCharacteristic(BrilabexRelationshipTypes characteristic, BaseIdToken<TK> ownerToken, String name);

	<T extends ICharacteristic, E extends Map<String, T>> IQueryCharacteristicDao<T, E> getQueryCharacteristic(BrilabexRelationshipTypes characteristic);
}
