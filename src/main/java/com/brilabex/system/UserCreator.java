/*
 * Creates default users in the platform's user store when they do not already exist, and returns
 * the existing user otherwise. A new user gets a name, a description, the enabled flag, a Settings
 * configuration table whose single row sets language to "en", a system-object aspect and SuperUser
 * as owner. It is then written through the model provider's user storage, put into UserManager's
 * collection and given its relationships. For the names Administrator and MetricsUser, the
 * supplied password is validated and stored as a PBKDF2WithHmacSHA512 hash, with the hash
 * parameters recorded on the user.
 */
package com.brilabex.system;

import com.brilabex.entities.EntityReference;
import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.persistence.provider.IUserModelProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.hashing.SaltedHashUtilities;
import com.brilabex.security.users.DefaultUsers;
import com.brilabex.security.users.User;
import com.brilabex.system.managers.UserManager;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.system.subsystems.relationships.RelationshipSubsystem;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import org.slf4j.Logger;

/**
 * Utility class for creating default users.
 *
 */
public class UserCreator {
	
	private static Logger LOG = LogUtilities.getInstance().getSecurityLogger(UserCreator.class);
	
	/**
	 * Gets or creates a default user
	 * @param username
	 * @param password
	 * @param isEditableSystemObject
	 * @return
	 * @throws Exception
	 */
	protected static User getOrCreateDefaultUser(String username, char[] password, boolean isEditableSystemObject) throws Exception {
		   // Gives the same result as calling createDefaultUserIfAbsent directly, which repeats
		   // this lookup.
		   User user = UserUtilities.findUserDirect(username);
		   
		   if (user == null) {
		       user = createDefaultUserIfAbsent(username, password, isEditableSystemObject);
		       
		   }
		   
		   return user;
	   }

	/**
	 * Creates a default user if absent
	 * @param username
	 * @param password
	 * @param isEditableSystemObject
	 * @return
	 * @throws Exception
	 */
	public static User createDefaultUserIfAbsent(String username, char[] password, boolean isEditableSystemObject) throws Exception {
		   User user = UserUtilities.findUserDirect(username);
       
		   // An existing user is returned unchanged, and the password and aspect arguments are
		   // ignored.
		   if (user != null) {
		       return user;
		       
		   } else {
			   user = new User();

			   // This is an exact, case-sensitive match; users with any other name get no password
			   // hash.
			   if (username.equals("Administrator") || username.equals("MetricsUser") ) {
			        try {
			        	User.validateInitialAdminPasswordOnStartup(password);
		            
			            String passwordHash = SaltedHashUtilities.createHash(password, "PBKDF2WithHmacSHA512", DefaultUsers.INITIAL_ADMINISTRATOR_PASSWORD_HASH_SALT_SIZE_IN_BYTES, DefaultUsers.INITIAL_ADMINISTRATOR_PASSWORD_HASH_SIZE_IN_BYTES, DefaultUsers.INITIAL_ADMINISTRATOR_PASSWORD_HASH_ITERATION_COUNT);
			        
			            user.setPasswordHash(passwordHash);
			    
			            
			        } catch (Exception ex) {
			        	// A validation or hashing failure is logged to the security log together
			        	// with the matching settings section, then rethrown without the cause. The
			        	// user is neither stored nor cached.
			        	String userSectionName = username.equals("Administrator")? "AdministratorUserSettings" : "MetricsUserSettings";
			    		LOG.error("Check the InitialPassword setting in the {} section in platform-settings.json. {}", userSectionName, ex.getMessage(), ex);
		        
			    		throw new IllegalArgumentException("Error creating " + username + " user. See security log for details." );
			        }
			        
			        // These are the same constants used to build the hash, so the stored
			        // parameters match it.
			        user.setPasswordHashAlgorithm("PBKDF2WithHmacSHA512");
			        user.setPasswordHashSaltSizeInBytes(DefaultUsers.INITIAL_ADMINISTRATOR_PASSWORD_HASH_SALT_SIZE_IN_BYTES);
			        user.setPasswordHashSizeInBytes(DefaultUsers.INITIAL_ADMINISTRATOR_PASSWORD_HASH_SIZE_IN_BYTES);
			        user.setPasswordHashIterationCount(DefaultUsers.INITIAL_ADMINISTRATOR_PASSWORD_HASH_ITERATION_COUNT);
			    }

			   user.setName(username);
			   user.setDescription(username);
			   user.setEnabled(true);
    
			   // create user settings
			   ConfigurationTable configData = new ConfigurationTable();
			   configData.setName("Settings");
			   configData.addField(new FieldDefinition("language", BaseTypes.STRING));
			   user.getConfigurationData().put("Settings", configData);
    
			   // create a row of data
			   ValueCollection values = new ValueCollection();
			   // Each field in the shape starts as an empty string, and language is then
			   // overwritten. Because the table has only that one field, the row ends up as
			   // language = "en".
			   for (FieldDefinition field : configData.getDataShape().getFields().values()) {
				   values.put(field.getName(), new StringPrimitive(""));
			   }
			   values.put("language", new StringPrimitive("en"));
			   configData.addRow(values);

			   String aspect = isEditableSystemObject ? "isEditableSystemObject" : "isSystemObject";
			   
			   user.getAspects().put(aspect, new BooleanPrimitive(true));
    
			   user.setOwner(new EntityReference("SuperUser", RelationshipTypes.BrilabexRelationshipTypes.User));
    
			   IUserModelProvider userModelProvider = PlatformSubsystem.getModelProvider().getUserModelProvider();
    
			   // Storage happens first, so if toStorage throws, UserManager's collection and the
			   // relationships are left untouched.
			   userModelProvider.toStorage(user);
			   
			   UserManager.getInstance().getEntityCollection().put(user.getName(), user);
			   RelationshipSubsystem.initializeRelationshipsForEntity(user);

			   return user;
		    }
   	}

}
