/*
 * Keeps the in-memory collection of application keys in step with storage and enforces
 * key-specific rules on create, update and delete. One lazily built instance serves all callers.
 * BaseManager invokes the create, update and delete hooks, and each one checks the cached
 * collection, writes to the model provider, then updates the cache. Lookups by key id scan the
 * whole collection, and that scan backs both the public lookups and the uniqueness checks on
 * create and update. The migrate method runs at startup and repairs expiration dates and
 * undecodable key ids according to the recorded platform version.
 */
package com.brilabex.system.managers;

import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.provider.IApplicationKeyModelProvider;
import com.brilabex.persistence.provider.IRootEntityModelProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.SecurityManagerBootstrapper;
import com.brilabex.security.applicationkeys.ApplicationKey;
import com.brilabex.security.applicationkeys.ApplicationKeyCollection;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.users.User;
import com.brilabex.system.ContextType;
import com.brilabex.system.BrilaBexServer;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.types.collections.ValueCollection;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

/**
 * Manages ApplicationKeys
 */
public final class ApplicationKeyManager extends BaseManager {
	
	/**
	 * Routine messages go to the application log. Missing keys, duplicate key ids and
	 * administrative user assignments go to the separate security log below.
	 */
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ApplicationKeyManager.class);
	private static Logger _securitylogger = LogUtilities.getInstance().getSecurityLogger(ApplicationKeyManager.class);
	/**
	 * Private so that getInstance is the only way to obtain a manager.
	 */
	private ApplicationKeyManager() {
		_collectionType = RelationshipTypes.BrilabexRelationshipTypes.ApplicationKeys;
		_entityType = RelationshipTypes.BrilabexRelationshipTypes.ApplicationKey;
		initializeAvatar();
	}

	/**
	 * volatile makes the double-checked locking in getInstance publish a fully constructed manager
	 * to other threads.
	 */
	private static volatile ApplicationKeyManager singleton = null;
	/**
	 * Obtains singleton manager instance.
	 */
	public static ApplicationKeyManager getInstance() {
		// The unlocked check skips the lock once the instance exists. The second check inside the
		// lock stops two racing threads from both constructing one.
		if (singleton == null) {
			synchronized (ApplicationKeyManager.class) {
				if (singleton == null) {
					singleton = new ApplicationKeyManager();
				}
			}
		}

		return singleton;
	}

	/**
	 * Called at startup time to initialize entity collection
	 * 
	 * @see com.brilabex.system.managers.BaseManager#initializeCollection()
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void initializeCollection(boolean migratePrePPBPasswords) {
		super.initializeCollection(migratePrePPBPasswords);
	}

	/**
	 * Creates an ApplicationKey from a JSON representation
	 */
	@Override
	public CompletableFuture<ApplicationKey> fromJSON(JSONObject jsonObject, SerializationOptions options) {
		return ApplicationKey.fromJSON(jsonObject, options);
	}

	/**
	 * Creates an ApplicationKey from an XML representation
	 */
	@Override
	public CompletableFuture<ApplicationKey> fromXML(Element element, SerializationOptions options) {
		return ApplicationKey.fromXML(element, options);
	}

	/**
	 * Creates an empty ApplicationKey instance for factory use
	 */
	@Override
	public ApplicationKey getSkeletonInstance() throws Exception {
		return new ApplicationKey();
	}
	
	/**
	 * migrate casts this provider to IApplicationKeyModelProvider to write key ids directly.
	 */
	@Override
	public IRootEntityModelProvider<ApplicationKey> getModelProvider() throws Exception {
		return PlatformSubsystem.getModelProvider().getApplicationKeyModelProvider();
	}

	/**
	 * Returns an AppKeyCollection matching the user name
	 * @param user
	 * @return AppKeyCollection 
	 * @throws Exception
	 */
	public ApplicationKeyCollection getApplicationKeysForUser(User user) throws Exception {
		
		// user must be non-null. Only its name is used, so keys are matched by their user name
		// reference, not by object identity.
		String userName = user.getName();
		return getApplicationKeysForUserName(userName);		
	}

	/**
	 * Returns an AppKeyCollection matching the user name
	 * @param userName
	 * @return AppKeyCollection 
	 * @throws Exception
	 */
	public ApplicationKeyCollection getApplicationKeysForUserName(String userName) throws Exception {
		
		// Example: key A (user "bob", key id k1) and key B (user "ann", key id k2), queried with
		// "bob", give a collection holding only k1 to A. The result is keyed by key id, not entity
		// name. Objects.equals lets a null user name match keys whose user reference is null.
		ApplicationKeyCollection appKeys = new ApplicationKeyCollection();
	
		for(RootEntity entity : this.getEntityCollection().values())
		{
			ApplicationKey applicationKey = (ApplicationKey)entity;
			
			String keyID = applicationKey.getKeyID();

			if(Objects.equals(applicationKey.getUserNameReference(), userName)) {
				appKeys.put(keyID, applicationKey);
			}
		}		
		return appKeys;
	}

	/**
	 * Returns an application key specified by its key id
	 * @param keyId
	 * @return Application key
	 */
	public ApplicationKey getApplicationKeyByKeyID(String keyId) {
		// Defaults to logging a security warning when no key matches.
		return getApplicationKeyByKeyID(keyId, true);
	}

	/**
	 * Returns an application key specified by its key id, choose whether or not you want to log errors
	 * @param keyId
	 * @return Application key
	 */
	public ApplicationKey getApplicationKeyByKeyID(String keyId, boolean logNotFound) {
		// There are three outcomes. No match returns null, with a warning only when logNotFound is
		// set. A match whose key id is marked as failing to decode returns null and always warns.
		// Any other match is returned.
		ApplicationKey applicationKey = filterApplicationKeys(keyId);
		if (applicationKey == null) {
			if (logNotFound)
				_securitylogger.warn("*** ApplicationKey not found ***");
		} else if (applicationKey.getPropertyDecodeFailures().contains("keyId")) {
			_securitylogger.warn("*** ApplicationKey found but keyId used was a value that failed to decode ***");
			return null;
		}
		return applicationKey;
	}

	/**
	 * Obtains an ApplicationKey using its name
	 */
	@Override
	public ApplicationKey getEntity(String name) {
		return (ApplicationKey) super.getEntity(name);
	}	

	@Override
	public ApplicationKey getEntityDirect(String name) {		
		return (ApplicationKey) super.getEntityDirect(name);
	}

	@Override
	protected void handleDeleteOrPatchRemoveEntity(String entityName, ContextType contextType) throws Exception {
		ApplicationKey applicationKey = getEntity(entityName);

		if (applicationKey == null) throw new Exception("ApplicationKey " + entityName + " does not exist - cannot delete." );

		// Failures after the existence check are logged and then rethrown, so the caller sees
		// that the delete failed.
		try {
			// Secondary operations skip the storage delete and only drop the cached entry.
			if (!contextType.isSecondaryOperation()) {
				// Delete ApplicationKey from persistence
				getModelProvider().deleteFromStorage(applicationKey);
			}
			// The cache entry is removed only after the storage delete returns, so a storage
			// failure leaves the key still in the collection.
			getEntityCollection().remove(entityName);
			_logger.info("ApplicationKey " + applicationKey.getName() + " was deleted");
		} catch (Exception ex) {
			_logger.warn("Unable to delete applicationKey: [" + entityName + "] " + ex.getMessage());
			throw new Exception("Unable to delete applicationKey: " + ex.getMessage(), ex);
		}
	}

	@Override
	protected void handleCreateEntity(RootEntity entity) throws Exception {
		ApplicationKey applicationKey = (ApplicationKey) entity;
		String name = applicationKey.getName();

		// Duplicate names are refused before any key id work, so a rejected create neither
		// generates nor alters a key id.
		ApplicationKey existingApplicationKey = getEntityDirect(name);
		if (existingApplicationKey != null) 
			throw new Exception("ApplicationKey " + name + " already exists - cannot create." );

		try {			
			// assign a key id (or verify that "client generated" key id is unique - internally, that other application keys do not contain the "matched key id")
			String keyID = applicationKey.getKeyID();
			// For a blank key id, the server draws random UUIDs until one matches no existing key.
			// Collisions are unlikely, so this is normally a single pass.
			if(StringUtilities.isBlank(keyID)){
				//server side generation of keyId and not client side
				do {
					keyID = generateKeyId();
				}while(null != getApplicationKeyByKeyID(keyID, false ));
				applicationKey.setKeyID(keyID);
			}
			else{
				// A client-supplied key id is accepted if no key holds it, or if the key holding
				// it has this same name.
				existingApplicationKey = getApplicationKeyByKeyID(keyID, false );
				if (null != existingApplicationKey && !existingApplicationKey.getName().equals(name)){
					_securitylogger.warn("Attempt was made to create ApplicationKey {} with a duplicate KeyID (i.e. that KeyID is already associated with ApplicationKey {}).", name, existingApplicationKey.getName());
					throw new Exception("Failed to create ApplicationKey " + name + ". See Security Log for more information.");
				}
			}

			// Superuser and system user names are refused after the key id is assigned but before
			// anything is stored. A refusal therefore leaves storage and the cache untouched,
			// although a generated key id is already set on the passed entity.
			String userName = ((ApplicationKey)entity).getUserNameReference();
			if(isSuperUser(userName) || isSystemLevelUser(userName)) 
				throw new Exception(userName + " cannot be assigned to ApplicationKey");

			//Add ApplicationKey to persistence
			this.getModelProvider().toStorage(applicationKey);
			// The storage write comes before the cache put, so a failed write leaves the cache
			// without the new key. The administrator check only logs and never blocks creation.
			updateLogIfUserIsAdministrator(applicationKey);
			this.getEntityCollection().put(name, applicationKey);
			_logger.info("ApplicationKey " + name + " was created");
		} catch (Exception eStart) {
			// Every failure in the try is rewrapped under this prefix, including the duplicate key
			// id and reserved-user refusals. Only the message is kept, not the original exception
			// as cause.
			throw new Exception("Unable to create applicationKey: " + eStart.getMessage());
		}
	}

	@Override
	protected void handleUpdateEntity(RootEntity existingEntityX, RootEntity entity) throws Exception {
		ApplicationKey applicationKey = (ApplicationKey) entity;
		String name = applicationKey.getName();
		ApplicationKey existingApplicationKey = getEntityDirect(name);
		if (existingApplicationKey == null) 
			throw new Exception("ApplicationKey " + name + " does not exist - cannot update." );
		
		// Any recorded decode failure on the stored key blocks the update. migrate clears the
		// keyId marker once it has re-encoded that value.
		Set<String> existingPropertyDecodeFailures = existingApplicationKey.getPropertyDecodeFailures();
		if(null != existingPropertyDecodeFailures && existingPropertyDecodeFailures.size() != 0)
			throw new Exception("Existing ApplicationKey property decode fail, cannot update");

		try {
			// was the key id explicitly changed
			String keyID = applicationKey.getKeyID();
			// A null or empty key id keeps the stored one, so callers can change other fields
			// without resending it.
			if(StringUtilities.isNullOrEmpty(keyID)){
				applicationKey.setKeyID(existingApplicationKey.getKeyID());	
			}
			else {
				// Example: updating "K1" with key id "x" fails if "K2" already holds "x", and
				// succeeds if "K1" itself holds it.
				ApplicationKey applicationKeyWithMatchingKeyID = getApplicationKeyByKeyID(keyID, false );
				if(null != applicationKeyWithMatchingKeyID && !applicationKeyWithMatchingKeyID.getName().equals(existingApplicationKey.getName())){
					_securitylogger.warn("Attempt was made to update ApplicationKey {} with a duplicate KeyID (i.e. that KeyID is already associated with ApplicationKey {}).", name, applicationKeyWithMatchingKeyID.getName());
					throw new Exception("Failed to update ApplicationKey " + name +  ". See Security Log for more information.");
				}
			}

			String userName = ((ApplicationKey)entity).getUserNameReference();
			if(isSuperUser(userName) || isSystemLevelUser(userName))
				throw new Exception(userName + " cannot be assigned to ApplicationKey" );

			// Copies the stored entity's ID onto the incoming object before writing, so the stored
			// ID survives when the cache entry is replaced.
			applicationKey.setID(existingApplicationKey.getID());
			//Update ApplicationKey in persistence
			this.getModelProvider().toStorage(applicationKey);			
			updateLogIfUserIsAdministrator(applicationKey);
			this.getEntityCollection().put(name, applicationKey);
			_logger.info("ApplicationKey " + name + " was updated");
		} catch (Exception ex) {
			throw new Exception("Unable to update applicationKey: " + ex.getMessage(),ex);
		}
	}

	/**
	 * Method at startup to migrate application keys from platform versions older than 6.6.0 and 8.0.0
	 * @throws Exception 
	 */
	@SuppressWarnings("deprecation")
	public void migrate(ValueCollection systemInformation, boolean persist) throws Exception {
		// The expiration pass runs only when the recorded platform version is below 6.6.0, and it
		// touches only keys without an expiration date. persist chooses which of the key's two
		// reset methods is called. A failure on one key is logged and the loop moves on.
		if (!BrilaBexServer.isPlatformVersionGreaterOrEqualTo(systemInformation, 6, 6, 0)) {
			for (RootEntity rootEntity : this.getEntityCollection().values()) {
				ApplicationKey applicationKey = (ApplicationKey)rootEntity;
				try {
					if (applicationKey.getExpirationDate() == null) {
						if (persist) {
							applicationKey.ResetExpirationDateToDefault();
						} else {
							applicationKey.resetExpirationDateToDefault();
						}
					}
				} catch (Exception e) {
					if (_logger.isErrorEnabled()) {
						_logger.error("Failed to migrate expiration date for application key {}: {}. Setting application key expiration to DateTime.now(), please manually set the expiration date.", applicationKey.getName(), e.getMessage());
					}
				}
			}
		}
		// re-encode and store key ids that failed to decode on versions older than 8.0.0
		if (!BrilaBexServer.isPlatformVersionGreaterOrEqualTo(systemInformation, 8, 0, 0)) {
			// Unlike the first pass, this loop has no catch, so a failure on one key aborts
			// migrate and leaves the keys after it unrepaired.
			for (RootEntity rootEntity : this.getEntityCollection().values()) {
				ApplicationKey applicationKey = (ApplicationKey)rootEntity;
				if (applicationKey.getPropertyDecodeFailures().contains("keyId")) {

					((IApplicationKeyModelProvider) this.getModelProvider())
							.setKeyId(applicationKey.getID(), SecurityManagerBootstrapper.getInstance().encode(applicationKey.getKeyID(), StandardCharsets.UTF_8));
					// The marker is cleared only after the encoded id is written. Only then does
					// getApplicationKeyByKeyID start returning this key.
					applicationKey.removePropertyDecodeFailure("keyId");
				}
			}
		}
	}

	/**
	 * Produces the standard 36-character UUID text. Uniqueness among existing keys is enforced by
	 * the caller's retry loop, not here.
	 */
	private String generateKeyId() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Returns the first key whose key id equals the argument, or null. The argument must be
	 * non-null because equals is called on it. Cost grows with the number of keys, and
	 * handleCreateEntity repeats the scan for each generated id.
	 */
	private final ApplicationKey filterApplicationKeys(String inputKeyId) {
		ApplicationKey appKey = null;

		for(RootEntity entity : this.getEntityCollection().values()) {
			ApplicationKey applicationKey  = (ApplicationKey)entity;

			if (inputKeyId.equals(applicationKey.getKeyID())){
				appKey = applicationKey;
				break;
			}
		}
		return appKey;
	}

	/**
	 * Only logs, so creation and update go ahead whether or not the user is administrative. An
	 * InvalidRequestException from building the user context is swallowed, so a reference to an
	 * unknown user just skips the warning.
	 */
	private void updateLogIfUserIsAdministrator(ApplicationKey applicationKey){
		try{
			String userNameReference = applicationKey.getUserNameReference();
			SecurityContext securityContext = SecurityContext.createUserContext(userNameReference);
			if(securityContext.isAdministrativeAccount()){
				_securitylogger.warn("ApplicationKey [{}] was assigned an administrative User [{}].", applicationKey.getName(), userNameReference);
			}
		}catch(InvalidRequestException e1){
			// user does not exist
		}
	}

	// method to prevent any possible system corruption
	private boolean isSuperUser(String userName){
		// Compares against the superuser context's entity name. On a match it logs an error and
		// returns true, and the callers then throw. userName must be non-null since equals is
		// called on it.
		SecurityContext securityContext = SecurityContext.createSuperUserContext();
		if(userName.equals(securityContext.getEntityName())) {
			_logger.error("SuperUser [{}] cannot be assigned to ApplicationKey", userName); 
			return true;
		}
		return false;
	}

	// method to prevent any possible system corruption
	private boolean isSystemLevelUser(String userName){
		// Same check as isSuperUser, against the system user context's entity name.
		SecurityContext securityContext = SecurityContext.createSystemUserContext();
		if(userName.equals(securityContext.getEntityName())) {
			_logger.error("System user [{}] cannot be assigned to ApplicationKey", userName); 
			return true;
		}
		return false;	
	}
}
