/*
 * Maps a User entity to and from the flat property collection of a document model. Reading goes
 * through buildModel or buildPrePPBMigratedModel: the base class builds first, then each known
 * user property is copied from the property map onto the model's entity, and finally keys starting
 * with the PersistentValue prefix are gathered as JSON extended properties. Writing reverses this:
 * the base class writes the root entity attributes, then each user field and extended property is
 * added to _propMap under the keys that reading expects.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.entities.RootEntity;
import com.brilabex.security.users.User;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * Every method casts the held entity to User, so the model must be created for the User class or
 * with a User instance, or a ClassCastException follows.
 */
public class UserDocumentModel extends DocumentModel 
{
	public UserDocumentModel(String id, Class<? extends RootEntity> entityClass) throws Exception
	{
		super(id,entityClass);
	}
	
	public UserDocumentModel(String id, RootEntity entity)
	{
		super(id,entity);
	}
	
	/**
	 * Fills the model's User from propertyMap and returns this model. The buildModel flag is
	 * stored before reading; when true, extended properties come from propertyMap itself, and when
	 * false they are fetched one by one from the driver using _id.
	 */
	@Override
	public DocumentModel buildModel(EntityValueCollection propertyMap, boolean buildModel) throws Exception 
	{
		super.buildModel(propertyMap, buildModel);
		setBuildModelInitialized(buildModel);
		
		User entity = (User)getEntity();
		// The entity's ID is taken from the model's id rather than from the map, which keeps the
		// two equal.
		entity.setID(_id);
		readRootEntityProperties(propertyMap,entity);

		// Keys absent from the map leave the entity's current value untouched. Unlike locked and
		// lockedTime below, enabled and the other keys are applied whenever the key is present,
		// even if its value is null.
		if(propertyMap.containsKey("enabled"))
			entity.setEnabled((Boolean)propertyMap.getValue("enabled"));

		if(propertyMap.containsKey("locked") && propertyMap.getValue("locked") != null) {
			entity.setLocked((Boolean)propertyMap.getValue("locked"));
		}

		if(propertyMap.containsKey("lockedTime") && propertyMap.getValue("lockedTime") != null) {
			entity.setLockedTime((DateTime)propertyMap.getValue("lockedTime"));
		}

		if(propertyMap.containsKey("mobileMashup"))
			entity.setMobileMashup( propertyMap.getStringValue("mobileMashup"));

		if(propertyMap.containsKey("password"))
			entity.setPassword(propertyMap.getStringValue("password"));

		if(propertyMap.containsKey("passwordHash"))
			entity.setPasswordHash(propertyMap.getStringValue("passwordHash"));

		if(propertyMap.containsKey("passwordHashAlgorithm"))
			entity.setPasswordHashAlgorithm(propertyMap.getStringValue("passwordHashAlgorithm"));

		// These casts expect the map to hold Integer values; any other numeric type fails with
		// ClassCastException.
		if(propertyMap.containsKey("passwordHashSaltSizeInBytes"))
			entity.setPasswordHashSaltSizeInBytes((Integer)propertyMap.getValue("passwordHashSaltSizeInBytes"));

		if(propertyMap.containsKey("passwordHashSizeInBytes"))
			entity.setPasswordHashSizeInBytes((Integer)propertyMap.getValue("passwordHashSizeInBytes"));

		if(propertyMap.containsKey("passwordHashIterationCount"))
			entity.setPasswordHashIterationCount((Integer)propertyMap.getValue("passwordHashIterationCount"));

		// The SCIM ids are set without a containsKey check, so a map lacking these keys still
		// overwrites the entity's values with whatever getStringValue yields for a missing key.
		entity.setScimId(propertyMap.getStringValue("scimId"));
		entity.setScimExternalId(propertyMap.getStringValue("scimExternalId"));

		if(isBuildModelInitialized()) {
		}

		if(isBuildModelInitialized()) {
			// Populate the hash map of extended properties for the in memory entity
			propertyMap.entrySet().stream().filter(entry -> entry.getKey().startsWith("PersistentValue"))
					.forEach(filteredEntry -> {
						// Keys look like PersistentValue.<name>; skipping the prefix length plus
						// one also drops the dot, so for PersistentValue.color 15 + 1 = 16
						// characters are skipped, leaving color. A key that is exactly the prefix
						// would make substring throw.
						String propertyName = filteredEntry.getKey().substring("PersistentValue".length() + 1);
						// Each value is the JSON text written by writeEntity, parsed back into a
						// JSONObject; entries are put into the existing extended-properties map,
						// which is not cleared first.
						JSONObject jsonProp = JSONUtilities.readJSON(filteredEntry.getValue().getStringValue());
						entity.getExtendedProperties().put(propertyName, jsonProp);
					});
		}
		else {
			// Otherwise read the extended properties directly from the driver
			List<String> allProperties = getDriver().getPropertyKeys(_id);
			// Asks the driver for every property key of this document, then reads each matching
			// value as a STRING, one driver call per extended property.
			for(String propName : allProperties)
			{
				if(propName.startsWith("PersistentValue"))
				{
					String propertyName = propName.substring("PersistentValue".length()+1);
					String propValue = (String)getDriver().getPropertyValue(_id, propName,null, BaseTypes.STRING);
					JSONObject jsonProp = JSONUtilities.readJSON(propValue);
					entity.getExtendedProperties().put(propertyName, jsonProp);
				}
			}
		}

		return this;
	}
	
	/**
	 * Same mapping as buildModel, but the base-class and root-entity steps use their
	 * pre-PPB-migrated variants. The user fields and extended-property handling are identical, so
	 * a change to one method normally has to be mirrored in the other.
	 */
	@Override
	public DocumentModel buildPrePPBMigratedModel(EntityValueCollection propertyMap, boolean buildModel) throws Exception 
	{
		super.buildPrePPBMigratedModel(propertyMap, buildModel);
		setBuildModelInitialized(buildModel);
		
		User entity = (User)getEntity();
		entity.setID(_id);
		readPrePPBMigratedRootEntityProperties(propertyMap,entity);

		if(propertyMap.containsKey("enabled"))
			entity.setEnabled((Boolean)propertyMap.getValue("enabled"));

		if(propertyMap.containsKey("locked") && propertyMap.getValue("locked") != null) {
			entity.setLocked((Boolean)propertyMap.getValue("locked"));
		}

		if(propertyMap.containsKey("lockedTime") && propertyMap.getValue("lockedTime") != null) {
			entity.setLockedTime((DateTime)propertyMap.getValue("lockedTime"));
		}

		if(propertyMap.containsKey("mobileMashup"))
			entity.setMobileMashup( propertyMap.getStringValue("mobileMashup"));

		if(propertyMap.containsKey("password"))
			entity.setPassword(propertyMap.getStringValue("password"));

		if(propertyMap.containsKey("passwordHash"))
			entity.setPasswordHash(propertyMap.getStringValue("passwordHash"));

		if(propertyMap.containsKey("passwordHashAlgorithm"))
			entity.setPasswordHashAlgorithm(propertyMap.getStringValue("passwordHashAlgorithm"));

		if(propertyMap.containsKey("passwordHashSaltSizeInBytes"))
			entity.setPasswordHashSaltSizeInBytes((Integer)propertyMap.getValue("passwordHashSaltSizeInBytes"));

		if(propertyMap.containsKey("passwordHashSizeInBytes"))
			entity.setPasswordHashSizeInBytes((Integer)propertyMap.getValue("passwordHashSizeInBytes"));

		if(propertyMap.containsKey("passwordHashIterationCount"))
			entity.setPasswordHashIterationCount((Integer)propertyMap.getValue("passwordHashIterationCount"));

		entity.setScimId(propertyMap.getStringValue("scimId"));
		entity.setScimExternalId(propertyMap.getStringValue("scimExternalId"));

		if(isBuildModelInitialized()) {
		}

		if(isBuildModelInitialized()) {
			// Populate the hash map of extended properties for the in memory entity
			propertyMap.entrySet().stream().filter(entry -> entry.getKey().startsWith("PersistentValue"))
					.forEach(filteredEntry -> {
						String propertyName = filteredEntry.getKey().substring("PersistentValue".length() + 1);
						JSONObject jsonProp = JSONUtilities.readJSON(filteredEntry.getValue().getStringValue());
						entity.getExtendedProperties().put(propertyName, jsonProp);
					});
		}
		else {
			// Otherwise read the extended properties directly from the driver
			List<String> allProperties = getDriver().getPropertyKeys(_id);
			for(String propName : allProperties)
			{
				if(propName.startsWith("PersistentValue"))
				{
					String propertyName = propName.substring("PersistentValue".length()+1);
					String propValue = (String)getDriver().getPropertyValue(_id, propName,null, BaseTypes.STRING);
					JSONObject jsonProp = JSONUtilities.readJSON(propValue);
					entity.getExtendedProperties().put(propertyName, jsonProp);
				}
			}
		}

		return this;
	}
	
	/**
	 * Builds from the stored value collection with the flag false, so extended properties are read
	 * from the driver rather than from that collection.
	 */
	@Override
	public DocumentModel readEntity() throws Exception 
	{
		return buildModel(getValueCollection(),false);
	}

	/**
	 * Fills _propMap with the User's fields under the keys buildModel reads; nothing is persisted
	 * here, the caller must call toStorage afterwards, as UserDocumentModelProvider does.
	 */
	@Override
	public DocumentModel writeEntity() throws Exception 
	{
		writeRootEntity(); // Base class will take care of writing out the basic RootEntity attributes

		_propMap.add("enabled", ((User)_entity).isEnabled());
		_propMap.add("locked", ((User)_entity).isLocked());
		_propMap.add("lockedTime",((User)_entity).getLockedTime());
		_propMap.add("mobileMashup",((User)_entity).getMobileMashup());
		_propMap.add("password",((User)_entity).getPassword());
		_propMap.add("passwordHash",((User)_entity).getPasswordHash());
		_propMap.add("passwordHashAlgorithm",((User)_entity).getPasswordHashAlgorithm());
		_propMap.add("passwordHashSaltSizeInBytes",((User)_entity).getPasswordHashSaltSizeInBytes());
		_propMap.add("passwordHashSizeInBytes",((User)_entity).getPasswordHashSizeInBytes());
		_propMap.add("passwordHashIterationCount",((User)_entity).getPasswordHashIterationCount());
				
		_propMap.add("scimId",((User)_entity).getScimId());
		_propMap.add("scimExternalId",((User)_entity).getScimExternalId());
		
		// Each extended property is written as the text of its JSON value under
		// PersistentValue.<name>, the form buildModel parses back.
		for(String propName : ((User)_entity).getExtendedProperties().keySet())
		{
			String propertyName = "PersistentValue." + propName;
			_propMap.add(propertyName, new StringPrimitive((((User)_entity).getExtendedProperties().get(propName)).toString()));
		}
		
		return this;
	}

	/**
	 * Writes the same fields as writeEntity except scimId and scimExternalId, which are left out
	 * of _propMap.
	 */
	public DocumentModel writeEntityForPrePPBMigration() throws Exception 
	{
		writeRootEntity(); // Base class will take care of writing out the basic RootEntity attributes

		_propMap.add("enabled", ((User)_entity).isEnabled());
		_propMap.add("locked", ((User)_entity).isLocked());
		_propMap.add("lockedTime",((User)_entity).getLockedTime());
		_propMap.add("mobileMashup",((User)_entity).getMobileMashup());
		_propMap.add("password",((User)_entity).getPassword());
		_propMap.add("passwordHash",((User)_entity).getPasswordHash());
		_propMap.add("passwordHashAlgorithm",((User)_entity).getPasswordHashAlgorithm());
		_propMap.add("passwordHashSaltSizeInBytes",((User)_entity).getPasswordHashSaltSizeInBytes());
		_propMap.add("passwordHashSizeInBytes",((User)_entity).getPasswordHashSizeInBytes());
		_propMap.add("passwordHashIterationCount",((User)_entity).getPasswordHashIterationCount());
		
		for(String propName : ((User)_entity).getExtendedProperties().keySet())
		{
			String propertyName = "PersistentValue." + propName;
			_propMap.add(propertyName, new StringPrimitive((((User)_entity).getExtendedProperties().get(propName)).toString()));
		}
		
		return this;
	}
		
	/**
	 * Sets the entity's ID to the model id before returning it, so callers get the document's id
	 * even if the entity held another.
	 */
	@Override
	public User getEntityObject() 
	{
		_entity.setID(getId());
		return (User)_entity;
	}
}
