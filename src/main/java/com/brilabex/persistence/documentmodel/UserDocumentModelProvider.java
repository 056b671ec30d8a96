/*
 * Stores and loads User entities through document models and the underlying document driver.
 * Whole-entity transfers go through UserDocumentModel: fromStorage builds a model for the id and
 * reads it, while toStorage fills the model from the entity and then persists it. The single-field
 * setters bypass the model and write one property straight to the driver, wrapping the value in
 * the primitive type matching the stored field.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.persistence.provider.IUserModelProvider;
import com.brilabex.security.users.User;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import org.joda.time.DateTime;

public class UserDocumentModelProvider extends RootEntityDocumentModelProvider<User> implements IUserModelProvider 
{
	public UserDocumentModelProvider(IDocumentModelDriver driver)
	{
		super(driver);
	}
	
	@Override
	public User fromStorage(String id) throws Exception {
		// The cast expects getDocumentModel to return a UserDocumentModel for the User class.
		UserDocumentModel model = (UserDocumentModel)getDocumentModel(id,User.class);
		model.readEntity();
		return model.getEntityObject();	
	}
	
	@Override
	public String toStorage(User entity) throws Exception {
		// writeEntity only fills the model's property map and toStorage then persists it, so the
		// order matters. The returned id is the one the model was created with, from
		// entity.getID().
		UserDocumentModel model = (UserDocumentModel)getDocumentModel(entity.getID(),entity);
		model.writeEntity();
		model.toStorage();
		return model.getId();
	}
	
	/**
	 * Same as toStorage but uses writeEntityForPrePPBMigration, so the SCIM fields are not
	 * written.
	 */
	public String toStorageForPrePPBMigration(User entity) throws Exception {
		UserDocumentModel model = (UserDocumentModel)getDocumentModel(entity.getID(),entity);
		model.writeEntityForPrePPBMigration();
		model.toStorage();
		return model.getId();
	}

	@Override
	public void removeProperty(String id, String propertyName, boolean isExtended) throws Exception 
	{
			getDriver().removeProperty(id,propertyName,isExtended);
		
	}
	
	@Override
	public void setProperty(String id, String propertyName, Object value, boolean isExtended) throws Exception 
	{
			// value is cast to String, so any non-String value throws ClassCastException; every
			// property set this way is stored as a string primitive.
			getDriver().setProperty(id, propertyName, new StringPrimitive((String)value), isExtended);
	}
	
	@Override
	public void setEnabled(String id, boolean value) throws Exception {
		getDriver().setProperty(id, "enabled", new BooleanPrimitive(value));
	}

	@Override
	public void setLocked(String id, boolean value) throws Exception {
		getDriver().setProperty(id, "locked", new BooleanPrimitive(value));
	}

	@Override
	public void setLockedTime(String id, DateTime time) throws Exception {
		getDriver().setProperty(id, "lockedTime", new DatetimePrimitive(time));
	}

	@Override
	public void setPassword(String id, String password) throws Exception 
	{
		getDriver().setProperty(id, "password", new StringPrimitive(password));
	}
	
	@Override
	public void setHomeMashup(String id, String mashup) throws Exception 
	{
		// Writes homeMashup, a key that UserDocumentModel neither reads nor writes.
		getDriver().setProperty(id, "homeMashup", new StringPrimitive(mashup));
	}

	@Override
	public void setMobileMashup(String id, String mashup) throws Exception 
	{
		getDriver().setProperty(id, "mobileMashup", new StringPrimitive(mashup));
	}

	@Override
	public void removeMobileMashup(String id) throws Exception 
	{
		// Removes the key entirely; when loading, buildModel then leaves the entity's mobileMashup
		// as it was.
		getDriver().removeProperty(id, "mobileMashup");
	}

	@Override
	public void setPasswordHash(String id, String passwordHash) throws Exception {
		getDriver().setProperty(id, "passwordHash", new StringPrimitive(passwordHash));
	}

	@Override
	public void setPasswordHashAlgorithm(String id, String passwordHashAlgorithm) throws Exception {
		getDriver().setProperty(id, "passwordHashAlgorithm", new StringPrimitive(passwordHashAlgorithm));
	}

	/**
	 * The key must match the one UserDocumentModel reads, passwordHashSaltSizeInBytes, or the
	 * value will not be loaded back into the entity.
	 */
	@Override
	public void setPasswordHashSaltSize(String id, Integer passwordHashSaltSizeInBytes) throws Exception {
		getDriver().setProperty(id, "passwordHashSaltSizeInBytes", new IntegerPrimitive(passwordHashSaltSizeInBytes));
	}

	@Override
	public void setPasswordHashSize(String id, Integer passwordHashSizeInBytes) throws Exception {
		getDriver().setProperty(id, "passwordHashSizeInBytes", new IntegerPrimitive(passwordHashSizeInBytes));
	}

	@Override
	public void setPasswordHashIterationCount(String id, Integer passwordHashIterationCount) throws Exception {
		getDriver().setProperty(id, "passwordHashIterationCount", new IntegerPrimitive(passwordHashIterationCount));
	}

	@Override
	public void setScimId(String id, String scimId) throws Exception {
		getDriver().setProperty(id, "scimId", new StringPrimitive(scimId));
	}

	@Override
	public void setScimExternalId(String id, String scimExternalId) throws Exception {
		getDriver().setProperty(id, "scimExternalId", new StringPrimitive(scimExternalId));
	}
}
