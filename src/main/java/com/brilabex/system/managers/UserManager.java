package com.brilabex.system.managers;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.persistence.documentmodel.UserDocumentModelProvider;
import com.brilabex.persistence.provider.IRootEntityCollectionModelProvider;
import com.brilabex.persistence.provider.IRootEntityModelProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.security.users.User;
import com.brilabex.system.ContextType;
import com.brilabex.system.BrilaBexServer;
import com.brilabex.system.dependencies.DependencyUtilities;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.system.subsystems.relationships.RelationshipSubsystem;
import com.brilabex.things.Thing;
import com.brilabex.things.scheduler.SchedulerThing;
import com.brilabex.things.timer.TimerThing;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ConfigurationTableCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

/** This is a Brilabex Manager class for dealing solely with User objects
 * @note This class is a singleton, obtained through getInstance()
 */
public final class UserManager extends BaseManager {
	/** The one and only singleton */
	private volatile static UserManager singleton = null;
	
	/** The logger we use for application logging (Info, Debug, Warning, Error .. etc) */
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(UserManager.class);	   
        /** The logger we use for security logging */	
	private static Logger _securitylogger = LogUtilities.getInstance().getSecurityLogger(UserManager.class);    
    
    /**
     * Secondary index of users keyed by SCIM id, holding only users whose SCIM id is non-empty. It
     * must stay in step with the entity collection on create, update, delete and both rollbacks.
     */
    private RootEntityCollection _userCollectionByScimID; 
	
	/** Constructor - note we're a singleton and the only way to obtain the real Manager object
	 * 		is by getInstance() below, so the constructor is marked private as well
	 */
	private UserManager() {
		_collectionType = RelationshipTypes.BrilabexRelationshipTypes.Users;
		_entityType = RelationshipTypes.BrilabexRelationshipTypes.User;
        _userCollectionByScimID = new RootEntityCollection(_collectionType);
		
		this.initializeAvatar();
	}
	
	public void initializeCollection(boolean migratePrePPBPasswords) {
		super.initializeCollection(migratePrePPBPasswords);
		if (migratePrePPBPasswords) {
			this.migratePrePPBPasswords();
		}
        // Rebuilt from scratch after the base collection is reloaded, so entries for users that no
        // longer exist are dropped.
        _userCollectionByScimID = new RootEntityCollection(this.getCollectionType());
        
        for (RootEntity entity : this.getEntityCollection().values()) {
            User user = (User)entity;
            this.addScimIdAssociation(user);
        }
	}
    
    /**
     * Always true, so the collection and the SCIM index are reloaded on every reinitialization.
     */
    public  boolean isCollectionReinitializationRequired()
    {
        return true;
    } 
    
	/**
	 * Users with a null or empty SCIM id are not indexed. If two users share an id, the later put
	 * replaces the earlier one.
	 */
	private void addScimIdAssociation(User user) {
		String scimId = user.getScimId();
		if (StringUtilities.isNonEmpty(scimId)) {
			_userCollectionByScimID.put(scimId, user);
		}		
    }    
	
	@Override
	public CompletableFuture<User> fromJSON(JSONObject jsonObject, SerializationOptions options) {
		CompletableFuture<User> future = User.fromJSON(jsonObject, options);
		// The JSON path converts UserExtensions password fields only when the options ask for
		// password migration. The XML path below converts on any import.
		if (options.needsPasswordMigration()) {
			future = future.thenApply(entity -> {
				try {
					HashMap<String, BaseTypes> passwordPropertyNames = this.getPropertyNamesForPasswordConversion(false);
					this.migrateUserExtension(entity, passwordPropertyNames, options);
					return entity;
				} catch(Exception e){
					// Wrapping in CompletionException makes the returned future complete
					// exceptionally instead of yielding a half-migrated user.
					throw new CompletionException(e);
				}		
			});
		}
		return future;
	}	

	@Override
	public CompletableFuture<User> fromXML(Element element, SerializationOptions options) {
		CompletableFuture<User> future = User.fromXML(element, options);
		if (options.isImport()) {
			future = future.thenApply(entity -> {
				try {
					HashMap<String, BaseTypes> passwordPropertyNames = this.getPropertyNamesForPasswordConversion(false);
					this.migrateUserExtension(entity, passwordPropertyNames, options);
					return entity;
				} catch(Exception e){
					throw new CompletionException(e);
				}		
			});
		}		
		return future;
	}	
	
	/** Gets a skeleton instance of the entity
	 * @return the entity
	 */
	@Override
	public User getSkeletonInstance() throws Exception {
		return new User();
	}		
	
	/** Gets the one and only UserManager object for this class
	 * @return the manager
	 */	
    public static UserManager getInstance() {
    	// Double-checked locking. The volatile field makes sure a thread that skips the lock still
    	// sees a fully constructed manager.
    	if (singleton == null) { 
            synchronized(UserManager.class) {
              // We need to check again in case someone else created one
            	if (singleton == null) {                
                	singleton = new UserManager();
            	}
            }
        }        
        return singleton;
    }    	
    
	/** Gets the model provider for this manager object
	 * @return the provider
     * @throws Exception 
	 */		    
	@Override
	public IRootEntityModelProvider<User> getModelProvider() throws Exception {
		return PlatformSubsystem.getModelProvider().getUserModelProvider();
	}	


	/** Gets the user entity object from the in-memory collection by name
	 * @param userName - name of user
	 * @return the user
	 */	    
	@Override
	public User getEntity(String userName) {
		return (User)super.getEntity(userName);
	}
	
	/** Gets the user entity object directly (i.e. late-bound lut before everything is fully loaded)
	 * @param userName - name of user
	 * @return the user
	 */	    
	@Override
	public User getEntityDirect(String userName) {
		return (User)super.getEntityDirect(userName);
	}
	
	public User getUserByScimID(String scimId) {		
		User user = (User)_userCollectionByScimID.get(scimId);
		if (user == null) {
			_securitylogger.warn("User not found by scimId of " + scimId);
		}
		return user;
	}

	/** Handles a delete user call
	 * @param userName - the user name
	 * @param originContext - the originating context
	 */	
    @Override
	protected void handleDeleteOrPatchRemoveEntity(String userName, ContextType originContext) throws Exception {
		// Grab user
		User user = (User)this.getEntityCollection().get(userName);
		
		// See if there isn't one
		if(user == null) throw new Exception("User " + userName + " Does Not Exist - Cannot Delete");
		
		try 
		{			
			// A secondary operation skips the organization and group cleanup, the storage delete
			// and dispose. It still drops the user from the in-memory collection, the SCIM index
			// and the relationships.
			if (!originContext.isSecondaryOperation()) {
				// Remove the user from all the organizations that they may belong to
				UserUtilities.removeExistingUserFromOrganizations(user, originContext);
				//remove the user from all the groups they may belong to
				UserUtilities.removeExistingUserFromGroups(user, originContext);
				
				// Now - remove the underlying persistent object from the database
				getModelProvider().deleteFromStorage(user);
				
				user.dispose();						
			}
            removeScimIdAssociation(user);
			// Remove it from our collection
			this.getEntityCollection().remove(userName);

			// And from the relationship collection
			RelationshipSubsystem.clearRelationshipsForEntity(user);
			
			if (!originContext.isSecondaryOperation()) 
			{						
				//remove dead user from notification definitions
				NotificationDefinitionManager.getInstance().removeDeletedRecipientsFromNotificationDefinitions(new EntityReference(user), originContext);
			}
		}
		catch (Exception ex)
		{
			// Steps that already ran before a failure are not undone. The failure is rethrown with
			// the original cause attached.
			throw new Exception("Unable to delete user: [" + userName + "] ", ex);
		}
	}
	
	private void removeScimIdAssociation(User user) {
		String scimId = user.getScimId();
		if (StringUtilities.isNonEmpty(scimId)) {
			_userCollectionByScimID.remove(scimId);
		}
	}
	
	@Override
	protected void handlePrePatchInsertEntity(RootEntity entity) {
		// Register the user under its SCIM id before the insert completes
		User user = (User) entity;
		// Registering here means the user can be found by SCIM id before the insert completes.
		this.addScimIdAssociation(user);
	}

	/** Handles a create user call
	 * @param newUserEntity - the user
	 */
	@Override
	protected void handleCreateEntity(RootEntity newUserEntity) throws Exception {
		User newUser = (User)newUserEntity;
		// Grab user
		User user = (User)this.getEntityCollection().get(newUser.getName());
		
		// See if there is one (and - it better not be)
		if (user != null) {
			throw new Exception("User " + newUser.getName() + " Already Exists");
		}
			
			
		try 
		{
			newUser.setInitialUserExtensionsConfigTableUpdateTimesForNewUser();
		
			// Storage is written first. If it throws, the user is added to neither the entity
			// collection nor the SCIM index.
			this.getModelProvider().toStorage(newUser);			
			
			this.getEntityCollection().put(newUser.getName(), newUser);	
            this.addScimIdAssociation(newUser);
			
			if(_logger.isDebugEnabled())
				_logger.debug("*** User added successfully ***..");
		}
		catch (Exception ex)
		{
			throw new Exception("ERROR adding User with name = [" + newUser.getName() + "]: " + ex.getMessage());
		}
	}
	
	/**
	 * Only the SCIM index entry is undone here. The user is looked up directly by name so it can
	 * be found before loading finishes.
	 */
	@Override
	protected final void handleCreateEntityRollback(String entityName) throws Exception {
		if (entityName != null) {
			User user = this.getEntityDirect(entityName);
			if (user != null) {
				removeScimIdAssociation(user);
			}
		}
	}


	
	/** Handles an update user call 
	 * @param existingEntity - existing object
	 * @param newEntity - new object
	 */		
	@Override
	protected void handleUpdateEntity(RootEntity existingEntity, RootEntity newEntity) throws Exception {
		User updatedUser = (User)newEntity;
		User curUser = (User)existingEntity;
		if (curUser == null) {
			throw new Exception("User " + updatedUser.getName() + " Does Not Exist");
		}

		try
		{
			// Keeps the stored ID, so the save overwrites the existing record rather than creating
			// a new one.
			updatedUser.setID(curUser.getID());
			
			// Must run before the timestamp pass, so that lastUpdateTime is computed from the rows
			// that will actually be saved.
			removeUserExtensionsChangesThatFailPropertyPermissionsChecks(curUser, updatedUser);
			
			setNewLastUpdateTimesBasedOnPreviousExtensionsConfigTableValues(curUser, updatedUser);
			
			// Update the persistent object in the DB
			getModelProvider().toStorage(updatedUser);
			
			// Update in memory version in entity collection
			this.getEntityCollection().put(updatedUser.getName(), updatedUser);
			
            // Remove before add: if the SCIM id is unchanged, adding first and then removing would
            // leave the user unindexed. This order also handles an id that changed or was cleared.
            removeScimIdAssociation(curUser);
            addScimIdAssociation(updatedUser);
            
			if(_logger.isDebugEnabled())
				_logger.debug("*** User updated successfully ***..");
		}
		catch(Exception ex)
		{
			throw new Exception("Unable to update user: " + updatedUser.getName(), ex);
		}
	
	}
	
	/**
	 * If the user entity that will be updated contains UserExtensions configuration table, 
	 * this method removes any changes made to the entity's UserExtensions configuration table
	 * that the current user does not have permission to change or remove.
	 * 
	 * Without this method the rows for any Extension fields that the current user doesn't have permission to see or edit 
	 * would be removed from the UserExtensions config table of the edited User, clearing out their values
	 * 
	 * Scope: updatedUser's UserExtensions configuration table
	 * @param existingUser
	 * @param updatedUser
	 * @throws Exception
	 */
	private void removeUserExtensionsChangesThatFailPropertyPermissionsChecks(User existingUser, User updatedUser) throws Exception 
	{
		// The existing user is expected to have a UserExtensions table, because it is dereferenced
		// below without a null check.
		ConfigurationTable existingUserExtensionConfigTable = existingUser.getConfigurationTable("UserExtensions");
		ConfigurationTable updatedUserExtensionsConfigTable = updatedUser.getConfigurationTable("UserExtensions");
	
		//If the updated user doesn't have a UserExtensions configuration table, assign it a copy of the existing user's UserExtensions table and return.
		if(updatedUserExtensionsConfigTable == null) 
		{
			ConfigurationTableCollection newConfigData = updatedUser.getConfigurationData();
			newConfigData.put("UserExtensions", existingUserExtensionConfigTable.clone());
			updatedUser.setConfigurationData(newConfigData);
			return;
		}
		
		//If it's a single-row version of the user extensions table, let's convert it to a multirow for ease
		if(!updatedUserExtensionsConfigTable.isMultiRow()) 
		{
			ValueCollection row = updatedUserExtensionsConfigTable.getRow(0);
			updatedUserExtensionsConfigTable.removeAllRows();
			updatedUserExtensionsConfigTable.setMultiRow(true);
			updatedUserExtensionsConfigTable.setDataShape(existingUserExtensionConfigTable.getDataShape());
			if(row != null) 
				row.keySet().forEach(key -> {
					ValueCollection newRow = new ValueCollection(3);
					newRow.put("name", new StringPrimitive(key));
					newRow.put("value", row.getPrimitive(key));
					// Placeholder time. For names that already exist, the timestamp pass resets it
					// to the previous time when the value is unchanged, or to now when it changed.
					newRow.put("lastUpdateTime", new DatetimePrimitive());
					updatedUserExtensionsConfigTable.addRow(newRow);
				});
		}
		
		// Keyed by field name. If a name appears twice, the last row wins.
		HashMap<String, ValueCollection> existingRowsMap = new HashMap<>();
		existingUserExtensionConfigTable.getRows().forEach(row -> existingRowsMap.put(row.getStringValue("name"), row));
		HashMap<String, ValueCollection> updatedRowsMap = new HashMap<>();
		
		SecurityContext context = ThreadLocalContext.getSecurityContext();
		
		// An explicit iterator is used so that rows for new fields the caller may not access can
		// be removed during the traversal.
		Iterator<ValueCollection> updatedRowsIterator = updatedUserExtensionsConfigTable.getRows().iterator();
		ValueCollection updatedRow = null;
		while(updatedRowsIterator.hasNext()) 
		{
			updatedRow = updatedRowsIterator.next();
			String name = updatedRow.getStringValue("name");
			
			//Check that the current user may read and write this field.
			try 
			{
				// Both read and write permission are required. A thrown exception is the denial
				// signal, and it sends the row to the catch block.
				existingUser.checkRunTimeAuthorization(PermissionTypes.PropertyRead, name, context, false);
				existingUser.checkRunTimeAuthorization(PermissionTypes.PropertyWrite, name, context, false);
				updatedRowsMap.put(name, updatedRow);
			} 
			catch (Exception consume) 
			{
				//Without access to a field that already exists, its existing value is kept.
				if(existingRowsMap.containsKey(name)) 
				{
					//Get the existing value for this field
					IPrimitiveType existingValue = existingRowsMap.get(name).getPrimitive("value");
					//Get our updated value for this field
					IPrimitiveType updatedValue = updatedRow.getPrimitive("value");
					//If they're different, log this, as it's an attempt to edit a value without permission.
					if(!isValueEqual(existingValue, updatedValue)) 
						_logger.debug("User " + context.getEntityName()+" does not have permission to change User values", consume);
					
					// The caller cannot change this field, so the existing value is restored even
					// when an edit was attempted. Cloning keeps the two users from sharing one
					// primitive.
					updatedRow.put("value", existingValue.clone());
					updatedRowsMap.put(name, updatedRow);
					continue;
				}
				//A new field the user has no access to is removed.
				updatedRowsIterator.remove();
			}
		}
		//Now, carry over existing rows missing from the updated table whose properties the user has no access to
		for(String existingRowName : existingRowsMap.keySet()) 
			if(!updatedRowsMap.containsKey(existingRowName)) 
			{
				try 
				{
					existingUser.checkRunTimeAuthorization(PermissionTypes.PropertyRead, existingRowName, context, false);
					existingUser.checkRunTimeAuthorization(PermissionTypes.PropertyWrite, existingRowName, context, false);
				}
				catch (Exception consume) 
				{
					// Cloned so the updated table does not share row objects with the existing
					// user.
					updatedRowsMap.put(existingRowName, existingRowsMap.get(existingRowName).clone());
					updatedUserExtensionsConfigTable.addRow(updatedRowsMap.get(existingRowName));
				}
			}
		//Now let's replace the new configuration table in the updatedUser object
		ConfigurationTableCollection newConfigData = updatedUser.getConfigurationData();
		newConfigData.put("UserExtensions", updatedUserExtensionsConfigTable);
		updatedUser.setConfigurationData(newConfigData);
	}

	/**
	 * Null-safe equality: two nulls are equal, and null never equals a non-null value.
	 */
	private boolean isValueEqual(IPrimitiveType firstPrimitive, IPrimitiveType secondPrimitive) 
	{
		if(firstPrimitive == null) 
		{
			return secondPrimitive == null ? true : false;
		}
		return firstPrimitive.equals(secondPrimitive);
	}

	@Override
	protected final void handleUpdateEntityRollback(RootEntity originalEntity) throws Exception {
		// Drops whatever SCIM id the current in-memory user is indexed under, then re-indexes the
		// original. This restores the mapping even if the id changed.
		if (originalEntity != null) {
			String entityName = originalEntity.getName();
			User user = this.getEntityDirect(entityName);
			if (user != null) {
				removeScimIdAssociation(user);
			}
			user = (User)originalEntity;
			this.addScimIdAssociation(user);
			
		}
	}

	/**
	 * For every row in the UserExtensions configuration table for the updated User entity,
	 * uses the corresponding row in the same configuration table in the currentUser entity to determine
	 * what should be that updatedUser row's new lastUpdateTime value.
	 * 
	 * Scope: updatedUser's UserExtensions configuration table
	 * @param currentUser
	 * @param updatedUser
	 * @throws Exception
	 */
	private void setNewLastUpdateTimesBasedOnPreviousExtensionsConfigTableValues(User currentUser, User updatedUser) throws Exception
	{
		ConfigurationTable previousUserExtensionsConfigTable = currentUser.getConfigurationTable("UserExtensions");
		// Unchanged values keep their previous lastUpdateTime, and changed values get the current
		// time. Rows that exist only in the update are left as they are. The current user must
		// have a UserExtensions table.
		for(ValueCollection prevRow : previousUserExtensionsConfigTable.getRows())
		{
			ValueCollection newRow = updatedUser.getUserExtensionTableRowByName(prevRow.getStringValue("name"));
			if(newRow != null)
			{
				IPrimitiveType prevValue = prevRow.getPrimitive("value");
				IPrimitiveType newValue = newRow.getPrimitive("value");
				
				if(isValueEqual(prevValue, newValue))
				{
					newRow.SetDateTimeValue("lastUpdateTime", prevRow.getValue("lastUpdateTime"));
				}
				else
				{
					newRow.SetDateTimeValue("lastUpdateTime", new DateTime());
				}
			}
		}
	}
	
	public void invalidateAllSecurityContexts() {
		for(RootEntity entity : this.getEntityCollection().values())
		{
			User user = (User)entity;
			user.invalidateSecurityContext();
		}
	}

	public void migrate(ValueCollection systemInformation, boolean persist) throws Exception {
		// Password migration runs only when the stored platform version is below 6.5.0. A failure
		// for one user is logged and the loop moves on to the rest.
		if (!BrilaBexServer.isPlatformVersionGreaterOrEqualTo(systemInformation, 6, 5, 0)) {
			for(RootEntity rootEntity : this.getEntityCollection().values())
			{
				User user = (User)rootEntity;
				try {
					user.migratePassword(persist);
				} catch (Exception e) {
					_logger.error("Failed to migrate password for user " + user.getName() + ": " + e.getMessage() + ". Password may be corrupt and login may fail for this user.");
				}
			}
		}
		// Runs whatever the outcome of the password step, because it applies its own version
		// check.
		migrateUserProfile(systemInformation, persist);
	}
	
	/**
	 * Migrates the user profile configuration of every user when the platform version is older than 8.5.1.
	 * @param systemInformation
	 * @param persist
	 * @throws Exception
	 */
	private void migrateUserProfile(ValueCollection systemInformation, boolean persist) throws Exception {
		_logger.debug("Check if need to migrate user profile configuration ...");
		// Profile migration runs only when the stored platform version is below 8.5.1. Per-user
		// failures are logged and do not stop the loop.
		if (!BrilaBexServer.isPlatformVersionGreaterOrEqualTo(systemInformation, 8, 5, 1)) {
			for(RootEntity rootEntity : this.getEntityCollection().values())
			{
				User user = (User)rootEntity;
				try {
					user.migrateProfileConfiguration(persist);
					_logger.debug("Migrated user profile configurations successfully.");					
				} catch (Exception e) {
					_logger.error("Failed to migrate user profile configuration for user " + user.getName() + ": " 
						+ e.getMessage() 
						+ ". Either the user profile configuration is already in new format or other JSON errors occured.");
				}
			}
		} else {
			// for version 8.5.1 or above, no configuration migration is necessary
			if (_logger.isDebugEnabled()) {
				// Parsing here serves only the debug log. Missing or malformed version fields are
				// swallowed.
				try {
					int majorVersion = Integer
							.parseInt(((IPrimitiveType<?, ?>) systemInformation.get("majorVersion")).getStringValue());
					int minorVersion = Integer
							.parseInt(((IPrimitiveType<?, ?>) systemInformation.get("minorVersion")).getStringValue());
					int revisionVersion = Integer
							.parseInt(((IPrimitiveType<?, ?>) systemInformation.get("revision")).getStringValue());
					_logger.debug("Version is not prior to 8.3.6: majorVersion={}, minorVersion={}, revisionVersion={}",
							majorVersion, minorVersion, revisionVersion);
				} catch (Exception exp) {
					_logger.debug("Exception parsing version {}", exp.getMessage());
				}
			}
		}
	}
	
	@Override
	public void persistMigratedEntitiesInCollection() {		
		try {
			// The cast assumes the user model provider is the document model provider. Any other
			// provider, or a failed save, is logged and the method returns.
			UserDocumentModelProvider provider = (UserDocumentModelProvider) this.getModelProvider();
			
			for (RootEntity entity : this._entityCollection.values()) {
				provider.toStorageForPrePPBMigration((User) entity);
			}
			
		} catch (Exception eStart) {
			eStart.printStackTrace();
			_logger.error("Unable to persisted migrated passwords in collection [" + this.getCollectionType().name() + "] : "+ eStart.getMessage(), eStart);
		}
	}
	
	private void migratePrePPBPasswords() {
		try {
			HashMap<String,BaseTypes> passwordPropertyNames = this.getPropertyNamesForPasswordConversion(true);

			SerializationOptions options = new SerializationOptions(SerializationOptions.ImportOption.MIGRATE_PASSWORDS);
			
			// The try wraps the whole loop, so the first failing user stops migration of all
			// remaining users.
			for (RootEntity entity : this._entityCollection.values()) {
				this.migrateUserExtension(entity, passwordPropertyNames, options);
			}
			
		} catch (Exception eStart) {
			eStart.printStackTrace();
			_logger.error("Unable to migrate passwords in collection [" + this.getCollectionType().name() + "] : "
					+ eStart.getMessage(), eStart);
		} 		
	}	

	
	/**
	 * Returns the UserExtensions property names that need conversion: PASSWORD fields, and
	 * INFOTABLE fields that may hold passwords. With inPlace set, the ThingShape is read from
	 * storage rather than from the manager's loaded collection.
	 */
	private HashMap<String,BaseTypes> getPropertyNamesForPasswordConversion(boolean inPlace) throws Exception {
		HashMap<String,BaseTypes> passwordPropertyNames = new HashMap<String,BaseTypes>();
		
		// The properties to convert are taken from the UserExtensions ThingShape
		ThingShapeManager thingShapeManager = ThingShapeManager.getInstance();
		
		ThingShape userExtensionsThingShape;	
		
		if (inPlace) {
			// During in-place migration, load the ThingShape collection directly from storage
			IRootEntityCollectionModelProvider thingShapeCollectionModelProvider = PlatformSubsystem.getModelProvider().getRootEntityCollectionModelProvider(thingShapeManager.getCollectionType(), thingShapeManager.getEntityType());
	
			RootEntityCollection tempThingShapeEntityCollection = thingShapeCollectionModelProvider.fromStorageForMigration(thingShapeManager.getCollectionType());
			
			userExtensionsThingShape = (ThingShape)tempThingShapeEntityCollection.get("UserExtensions");
		} else {
			// Otherwise take the loaded ThingShape from the ThingShapeManager
			userExtensionsThingShape = thingShapeManager.getEntityDirect("UserExtensions");
		}
		
		for (PropertyDefinition propertyDefinition : userExtensionsThingShape.getEffectivePropertyDefinitionCollection().values()) {
			if (propertyDefinition.getBaseType() == BaseTypes.PASSWORD) {
				passwordPropertyNames.put(propertyDefinition.getName(),BaseTypes.PASSWORD);
			} else if (propertyDefinition.getBaseType() == BaseTypes.INFOTABLE) {
				// Any infotable field is assumed to possibly contain a password field that needs migrating
				passwordPropertyNames.put(propertyDefinition.getName(),BaseTypes.INFOTABLE);
			}
				
		}
		return passwordPropertyNames;
	}
	
	private void migrateUserExtension(RootEntity entity, HashMap<String,BaseTypes> passwordPropertyNames, SerializationOptions options) throws Exception {
		ConfigurationTable userExtensionsConfigTable = entity.getConfigurationTable("UserExtensions");

		for (Map.Entry<String, BaseTypes> entry : passwordPropertyNames.entrySet()) {
			String passwordPropertyName = entry.getKey();
			BaseTypes propertyType = entry.getValue();
			
			ValueCollection findParam = new ValueCollection();
			findParam.put("name", new StringPrimitive( passwordPropertyName));
			
			// Users without a row for this property are skipped.
			ValueCollection propertyRow = userExtensionsConfigTable.find(findParam);
			
			if (propertyRow != null) {
				String value = propertyRow.getStringValue("value");
				Object rowOldValue = null;
				
				if (BaseTypes.INFOTABLE.equals(propertyType) ) {
					// A null or empty stored infotable value is converted as an empty InfoTable.
					if (value != null && !value.isEmpty()) {
						rowOldValue = InfoTable.fromJSON(new JSONObject(value), options);
					} else {
						rowOldValue = new InfoTable();
					}
				} else if (BaseTypes.PASSWORD.equals(propertyType) ) {
					rowOldValue = value;
				}  
									
				// The conversion uses the serialization options, so import and in-place migration
				// convert with their own option.
				IPrimitiveType<?, ?> rowNewValue = BaseTypes.ConvertToPrimitive(rowOldValue, propertyType, options);				
				propertyRow.setValue("value", rowNewValue);	
				entity.getConfigurationData().put("UserExtensions", userExtensionsConfigTable);
			}
		}		
	}
	
	   @Override
	   protected void handlePostPatchInsertEntity(RootEntity entity, ContextType originContext) {
	       super.handlePostPatchInsertEntity(entity, originContext);

	       // After a patch insert, enabled timer and scheduler things that depend on this user are
	       // started.
	       EntityReferenceTypeMap dependencies = EntityUtilities.getAllIncomingDependencies(entity);
	       HashSet<Thing> dependentThings = DependencyUtilities.getDependentThings(dependencies);

	       for (Thing thing : dependentThings) {
	           // Start enabled timer/scheduler things that depend on this entity
	           if ((thing instanceof TimerThing) || (thing instanceof SchedulerThing)) {
	               if (thing.isEnabled()) {
	                   try {
	                       thing.start(originContext);
	                   } catch (Throwable e) {
	                       _logger.warn("Unable to start Timer Thing {}: ", thing.getName());
	                   }
	               }
	           }
	       }
	   }      
	   
}
