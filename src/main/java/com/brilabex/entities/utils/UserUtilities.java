package com.brilabex.entities.utils;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.contentmanagement.ImportProcessor;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.datashape.DataShape;
import com.brilabex.diff.Difference;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.locking.Lock;
import com.brilabex.locking.LockHelper;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.groups.Group;
import com.brilabex.security.organizations.Organization;
import com.brilabex.security.organizations.OrganizationalUnit;
import com.brilabex.security.permissions.DesignTimePermissionCollection;
import com.brilabex.security.permissions.RunTimePermissionCollection;
import com.brilabex.security.permissions.VisibilityPermissionCollection;
import com.brilabex.security.scim.SCIMIdGenerator;
import com.brilabex.security.users.User;
import com.brilabex.system.ContextType;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.system.managers.GroupManager;
import com.brilabex.system.managers.OrganizationManager;
import com.brilabex.system.managers.ThingShapeManager;
import com.brilabex.system.managers.UserManager;
import com.brilabex.system.subsystems.users.UserManagementSubsystem;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.collections.ValueCollectionList;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.PasswordPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Utility class for User operations.
 */
@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate = true)
public final class UserUtilities
{
	/**
	 * Logger
	 */
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(UserUtilities.class);

	/**
	 * Lock string for modifying/adding user
	 */
	public static final String USER_EDIT_LOCK = "User-Edit-Lock";

	//
	// Private enum for types of modification
	//
	private enum ModificationType
	{
		CREATE,
		UPDATE;
	}

	private UserUtilities()
	{
	}

	/**
	 * Finds all groups that a user belongs to
	 * 
	 * @param userReference
	 *            reference to a user
	 * @return EntityReferenceCollection of all groups
	 */
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public static EntityReferenceCollection getGroups(EntityReference userReference)
	{
		// A set is used, so each group name appears only once in the result.
		final HashSet<String> groupNames = new HashSet<>();
		final Collection<RootEntity> allGroups = GroupManager.getInstance().getEntityCollection().values();
		GroupUtilities.getSubGroups(userReference, allGroups, groupNames);

		// Convert to EntityReferenceCollection of Group EntityType
		EntityReferenceCollection groups = new EntityReferenceCollection();
		for(String name : groupNames)
		{
			groups.addMember(new EntityReference(name, BrilabexRelationshipTypes.Group));
		}

		return groups;
	}

	/**
	 * @return the system user
	 */
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public static User getSystemUser()
	{
		return UserUtilities.findUserDirect("System");
	}

	private static String _systemUserID = null;

	/**
	 * @return the ID of the system user, cached after the first lookup
	 */
	public static String getSystemUserID()
	{
		// The ID is looked up once and then reused for the lifetime of the class.
		if(_systemUserID == null)
		{
			_systemUserID = getSystemUser().getID();
		}
		return _systemUserID;
	}

	/**
	 * Finds a user by name bypasses the augmenter
	 * 
	 * @param name
	 *            the name of the user to find
	 * @return returns the user by name (Raw Entity)
	 */
	public static User findUserDirect(String name)
	{
		return UserManager.getInstance().getEntityDirect(name);
	}

	/**
	 * Finds a user by name, returning null for disabled users
	 * 
	 * @param name
	 *            the name of the user to find
	 * @return returns the user by name or null
	 */
	public static User findEnabledUser(String name)
	{
		User user = UserUtilities.findUserDirect(name);
		// Disabled users are reported the same way as users that do not exist.
		return user != null && user.isEnabled() ? user : null;
	}

	/**
	 * Finds a user by name
	 * 
	 * @param name
	 *            the name of the user to find
	 * @return returns the user by name (Augmented Entity)
	 */
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public static User findUser(String name)
	{
		return UserManager.getInstance().getEntity(name);
	}

	/**
	 * Checks if the current user is a member of Administrators group
	 * 
	 * @throws InvalidRequestException
	 */
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public static void validateAdminMembership() throws InvalidRequestException
	{
		SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
		// A missing security context is rejected the same way as a non-administrative one.
		if(securityContext == null || !securityContext.isAdministrativeAccount())
		{
			throw new InvalidRequestException("Server Configuration Can Only be Updated By Administrators",
					RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
		}
	}

	/**
	 * Options that may be set when creating or updating a User Account. A permission value that is null clears that permission.
	 * userExtensionData - A map of property names to string values for the UserExtensions properties. If a name is used that is
	 * not an existing property, it will be ignored. Set clearUserExtensionData to true to reset all user extension properties
	 * to their default values.
	 */
	public static class UserCRUDOptions
	{
		public String userName;
		public String password;
		public boolean removeSelfFromExistingGroups = true;
		public String[] groupNames;
		public String description;
		public String projectName;
		public String deleteReason;
		public TagCollection tags;
		public String homeMashupName;
		public String mobileMashupName;
		public DesignTimePermissionCollection designTimePermissions;
		public RunTimePermissionCollection runTimePermissions;
		public VisibilityPermissionCollection visibilityPermissions;
		public Boolean disabled;
		public Boolean lockedOut;
		public boolean clearUserExtensionData;
		public Map<String, String> userExtensionData = new HashMap<String, String>();
		public String scimId;
		public String scimExternalId;

		@Override
		public String toString()
		{
			StringBuilder buffer = new StringBuilder(this.getClass().getCanonicalName());
			buffer.append("::");
			buffer.append("userName=");
			buffer.append(userName);
			if(groupNames != null)
			{
				buffer.append(",groupNames=");
				buffer.append(Arrays.toString(groupNames));
			}
			buffer.append(",description=");
			buffer.append(description);
			buffer.append(",projectName=");
			buffer.append(projectName);
			buffer.append(",deleteReason=");
			buffer.append(deleteReason);
			if(tags != null)
			{
				buffer.append(",tags=");
				buffer.append(tags.toString());
			}
			buffer.append(",homeMashupName=");
			buffer.append(homeMashupName);
			buffer.append(",mobileMashupName=");
			buffer.append(mobileMashupName);
			if(designTimePermissions != null)
			{
				buffer.append(",designTimePermissions=");
				buffer.append(designTimePermissions.toString());
			}
			if(runTimePermissions != null)
			{
				buffer.append(",runTimePermissions=");
				buffer.append(runTimePermissions.toString());
			}
			if(visibilityPermissions != null)
			{
				buffer.append(",visibilityPermissions=");
				buffer.append(visibilityPermissions.toString());
			}
			buffer.append(",disabled=");
			buffer.append(disabled);
			buffer.append(",lockedOut=");
			buffer.append(lockedOut);
			buffer.append(",clearUserExtensionData=");
			buffer.append(clearUserExtensionData);
			buffer.append(",scimExternalId=");
			buffer.append(scimExternalId);
			buffer.append(",scimId=");
			buffer.append(scimId);
			return buffer.toString();
		}
	}

	/**
	 * Common method used to add/update a user
	 * 
	 * @param modification
	 *            Whether the modification type is to create/update
	 * @param options
	 *            Options when creating/updating a User Account
	 * @return the user that was added/updated
	 * @throws Exception
	 */
	private static User modifyUser(ModificationType modification, UserCRUDOptions options) throws Exception
	{
		boolean bCreateNewUser = false;
		boolean bUpdateGroups = false;
		boolean bUserChanged = false;
		String userName = options.userName;
		User currentUser = null;

		// Initialize variables as per modification type
		User user = null;
		if(ModificationType.CREATE.equals(modification))
		{
			user = new User();
			user.setName(userName);
			user.initializeEntity(ContextType.NONE);
			user.setScimId(SCIMIdGenerator.generateUserSCIMId());
			bCreateNewUser = true;
		}
		else if(ModificationType.UPDATE.equals(modification))
		{
			currentUser = readUser(options);
			if(currentUser == null)
			{
				throw new Exception("User '" + userName + "' doesn't exist.  Cannot modify.");
			}
			// The update works on a clone, so currentUser stays the unmodified stored entity for
			// the difference check that follows.
			user = currentUser.clone();
		}

		// Set the User's properties from the options set by the user
		fillUserByOptions(user, options);
		if(bCreateNewUser && StringUtilities.isNullOrEmpty(options.scimId))
		{
			user.setScimId(SCIMIdGenerator.generateUserSCIMId());
		}

		// Check if all the assigned groups of the existing user is same as the given options.
		if(!bCreateNewUser)
		{
			// A group change forces an import even when no other property differs, so the property
			// diff is skipped in that case.
			bUpdateGroups = isGroupsListForUserChanged(currentUser, options);
		}

		// If it is not new user and if the groups are unchanged as well, check if the user is completely unchanged
		if(!bCreateNewUser && !bUpdateGroups)
		{
			DifferenceCollection differenceCollection = currentUser.getDifferences(user);
			int differenceCount = differenceCollection.size();
			bUserChanged = differenceCount > 0;
			if(bUserChanged && _logger.isDebugEnabled())
			{
				List<String> differenceStrings = new ArrayList<>();
				for(Difference difference : differenceCollection)
				{
					differenceStrings.add(
							"[diffType=" + difference.getDiffType() + ",diffDescription=" + difference.getDiffObject().getDescription() + "]");
				}
				_logger.debug("Found differences since last login; updating user {}. Differences {}", userName, String.join(",", differenceStrings));
			}
		}

		if(!bCreateNewUser && !bUpdateGroups && !bUserChanged)
		{
			_logger.debug("No update required for user {}", userName);
			// Nothing changed, so no lock is taken and no import runs; the stored user is returned
			// as is.
			return currentUser;
		}

		// Acquire the user edit lock before importing the user back.
		Lock lock = acquireUserEditLock();

		try
		{
			// If the User is new or its groups changed, fill the group collection again
			if(bCreateNewUser || bUpdateGroups)
			{
				// Group membership is rebuilt only for a new user or a changed group list;
				// otherwise the clone keeps its current groups.
				updateGroupsForUser(user, options);
			}

			// Import the object back
			String reason = ModificationType.CREATE.equals(modification) ? "Created Programatically" : "Updated Programatically";
			return importUser(user, reason);
		}
		finally
		{
			releaseUserEditLock(lock);
		}
	}

	/**
	 * Acquires the user edit lock by finding the Mutex and then attempting to lock it.
	 * @return the lock object for user edit lock
	 */
	private static Lock acquireUserEditLock()
	{
		Lock lock = null;
		try
		{
			lock = LockHelper.getMutex(USER_EDIT_LOCK);
		}
		catch(Exception ex)
		{
			throw new RuntimeException("Failed to find mutex for user edit lock due to exception.", ex);
		}

		boolean lockAcquired = false;

		try
		{
			// Waits at most the configured user edit lock time in milliseconds; a timeout is
			// raised as a RuntimeException, so callers only ever get a held lock.
			lockAcquired = lock.tryLock(PlatformSettings.getInstance().getUserEditLockMaxWaitTime().intValue(), TimeUnit.MILLISECONDS);
		}
		catch(Exception ex)
		{
			throw new RuntimeException("Exception occurred while trying to acquire user edit lock.", ex);
		}

		if(!lockAcquired)
		{
			throw new RuntimeException("Failed to acquire user edit lock.");
		}

		return lock;
	}

	/**
	 * Releases the lock that was acquired
	 * @param lock - the lock to release
	 */
	private static void releaseUserEditLock(Lock lock)
	{
		// A null lock is accepted, so callers can release in finally even when acquisition failed.
		if(lock == null)
		{
			return;
		}
		try
		{
			lock.unlock();
		}
		catch(Exception ex)
		{
			throw new RuntimeException("Exception occurred while trying to release user edit lock.", ex);
		}
	}

	/**
	 * Checks if the groups are same for the existing user and the current update user request
	 * @param currentUser - Current user on the system
	 * @param options - Requested user details
	 * @return whether the groups are different or not
	 * @throws Exception
	 */
	private static boolean isGroupsListForUserChanged(User currentUser, UserCRUDOptions options) throws Exception
	{
		boolean bUpdateGroups = false;

		if(currentUser == null)
		{
			return true;
		}

		String userName = options.userName;
		// Create the EntityReference for the current user to compare the groups
		EntityReference curUserEntity = new EntityReference(userName, BrilabexRelationshipTypes.User);

		// Retrieve all the groups of the current user except "Users" as it is available for all users and query directly to
		// GroupMembers if that particular group contains the current user
		List<String> brilabexUserGroupNames = currentUser.getGroups().stream().filter((group) -> {
			// "Users" is left out of the current list, so a requested list that names "Users"
			// never equals it and always counts as a change.
			boolean isUsersGroup = "Users".equals(group.getName());
			// Only groups that list this user as a direct member are counted.
			boolean containsCurUserDirectly = ((Group)group.getReferenceDirect()).getMembers().containsMember(curUserEntity);
			return !isUsersGroup && containsCurUserDirectly;
		}).map(EntityReference::getName).collect(Collectors.toList());

		// If no groups are requested, the groups changed only if the user currently has any
		if(options.groupNames == null || options.groupNames.length == 0)
		{
			if(brilabexUserGroupNames.size() != 0)
			{
				bUpdateGroups = true;
			}
		}
		else
		{
			// Arrays.asList is backed by options.groupNames, so the sort below also reorders the
			// caller's array.
			List<String> updatedUserGroupNames = Arrays.asList(options.groupNames);

			// Sort both lists before comparing
			Collections.sort(brilabexUserGroupNames);
			Collections.sort(updatedUserGroupNames);

			// If the groups are different, import the user again anyway
			if(!brilabexUserGroupNames.equals(updatedUserGroupNames))
			{
				bUpdateGroups = true;
			}
		}

		return bUpdateGroups;
	}

	/**
	 * Performs the setting of various properties in the user object by using the properties provided in options
	 * @param user - user object to set all the properties
	 * @param options - the properties set by the user
	 * @throws Exception
	 */
	private static void fillUserByOptions(User user, UserCRUDOptions options) throws Exception
	{
		//
		// Set Optional Info. Copy values from the method to the User object.
		//
		if(options.password != null)
		{
			user.setPlainTextPassword(options.password.toCharArray());
		}
		if(!StringUtilities.isNullOrEmpty(options.description))
		{
			user.setDescription(options.description);
		}
		else
		{
			// reset description field if it is not specified in update flow
			user.setDescription("");
		}
		if(!StringUtilities.isBlank(options.projectName))
		{
			user.setProjectName(options.projectName);
		}
		else
		{
			_logger.warn("No Project was supplied when creating User {}. Setting Project to {}.", user.getName(),
					"PTCDefaultProject");
			// A blank project name falls back to PTCDefaultProject, and a warning is logged.
			user.setProjectName("PTCDefaultProject");
		}
		// Empty or null tags keep whatever tags the user already has.
		if(CollectionUtilities.isNonEmpty(options.tags))
		{
			user.setTags(options.tags.clone());
		}
		// A mashup name that does not resolve to an existing mashup is cleared just like a missing
		// one.
		if(!StringUtilities.isNullOrEmpty(options.homeMashupName) && MashupUtilities.findMashup(options.homeMashupName) != null)
		{
			user.setHomeMashup(options.homeMashupName);
		}
		else
		{
			// reset homeMashup field if it is not specified in update flow
			user.setHomeMashup("");
		}
		if(!StringUtilities.isNullOrEmpty(options.mobileMashupName) && MashupUtilities.findMashup(options.mobileMashupName) != null)
		{
			user.setMobileMashup(options.mobileMashupName);
		}
		else
		{
			// reset mobileMashup field if it is not specified in update flow
			user.setMobileMashup("");
		}
		if(!StringUtilities.isNullOrEmpty(options.scimId))
		{
			user.setScimId(options.scimId);
		}
		else
		{
			// reset scimId field if it is not specified in update flow
			user.setScimId("");
		}
		if(!StringUtilities.isNullOrEmpty(options.scimExternalId))
		{
			user.setScimExternalId(options.scimExternalId);
		}
		else
		{
			// reset scimExternalId field if it is not specified in update flow
			user.setScimExternalId("");
		}
		//
		// Reset UserExtensionData
		//
		ConfigurationTable userExtensionsTable = user.getConfigurationData().getConfigurationTable("UserExtensions");
		// Clearing blanks every value and then rebuilds the table from the thing shape, so values
		// that do not convert from "" fall back to their type defaults.
		if(options.clearUserExtensionData)
		{
			for(ValueCollection row : userExtensionsTable.getRows())
			{
				row.put("value", new StringPrimitive(""));
			}
			updateUserExtensionByThingShapePropertyDefinitions(userExtensionsTable);
		}
		//
		// Override global reset if someone added data explicitly.
		//
		if(options.userExtensionData != null && options.userExtensionData.size() > 0)
		{
			for(Map.Entry<String, String> entry : options.userExtensionData.entrySet())
			{
				ValueCollection row = user.getUserExtensionTableRowByName(entry.getKey());
				if(row != null)
				{
					StringPrimitive sp = new StringPrimitive(entry.getValue());
					row.put("value", sp);
				}
				else
				{
					_logger.warn("Property name: {} not found in UserExtensions properties", entry.getKey());
				}
			}
		}

		//
		// Copy Permissions Changed Permission to null if new value is null to clear the permission
		//
		if(options.designTimePermissions != null)
		{
			// The JSON round trip builds a new collection, so later changes to the options object
			// do not reach the user.
			user.setDesignTimePermissions(DesignTimePermissionCollection.fromJSON(options.designTimePermissions.toJSON()));
		}
		else
		{
			user.setDesignTimePermissions(null);
		}
		if(options.runTimePermissions != null)
		{
			user.setRunTimePermissions(RunTimePermissionCollection.fromJSON((options.runTimePermissions.toJSON())));
		}
		else
		{
			user.setRunTimePermissions(null);
		}
		if(options.visibilityPermissions != null)
		{
			user.setVisibilityPermissions(VisibilityPermissionCollection.fromJSON(options.visibilityPermissions.toJSON()));
		}
		else
		{
			user.setVisibilityPermissions(null);
		}

		//
		// Copy Security Info - Set the default value for lockedout if passed in value is null else copy value to the User Object.
		//
		if(options.lockedOut != null && options.lockedOut)
		{
			user.setLocked(true);
			user.setLockedTime(DateTime.now());
			// Set the FailLoginAttempts Count to the Administrators Maximum.
			user.setFailedLoginAttempts(UserManagementSubsystem.getSubsystemInstance().getLoginAttemptsMax());
		}
		else
		{
			user.setLocked(false);
		}

		//
		// Set the default value for disabled if passed in value is null or sets the User object with the passed in value.
		//
		if(options.disabled != null)
		{
			user.setEnabled(!options.disabled);
		}
		else
		{
			user.setEnabled(true);
		}

	}

	/**
	 * Used to fill the groups collection for the current user object
	 * @param user - User object to add the groups collection
	 * @param options - Options containing all the groups to add for this user
	 * @throws Exception
	 */
	private static void updateGroupsForUser(User user, UserCRUDOptions options) throws Exception
	{
		//
		// Remove from existing groups (if requested)
		//
		if(options.removeSelfFromExistingGroups)
		{
			removeExistingUserFromGroups(user, ContextType.NONE);
		}

		//
		// Add to new Groups and Deal with Groups (now that they are removed)
		//
		if(options.groupNames != null)
		{
			for(String groupName : options.groupNames)
			{
				Group group = GroupManager.getInstance().getEntity(groupName);
				if(group == null)
				{
					// One unknown group aborts the whole operation before anything is imported.
					throw new InvalidRequestException("Group [" + groupName + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
				}
				user.addGroup(group);
			}
		}
	}

	/**
	 * Used to persist the user object by importing it
	 * @param user - the user object to persist
	 * @param reason - the reason to log for this request
	 * @return the persisted user object reread from the user manager
	 * @throws Exception
	 */
	private static User importUser(User user, String reason) throws Exception
	{
		//
		// Create and populate importedEntityCollections with only user changes
		//
		ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
		// Populate the collection with empty objects for each Entity Type
		for(BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers())
		{
			RootEntityCollection entityCollection = new RootEntityCollection(manager.getCollectionType());
			importedEntityCollections.put(manager.getCollectionType(), entityCollection);
		}
		// Add our update user to the Collection
		RootEntityCollection updatedEntityCollection = importedEntityCollections.get(BrilabexRelationshipTypes.Users);
		updatedEntityCollection.put(user.getName(), user);

		SerializationOptions importOptions = new SerializationOptions(reason, new SerializationOption[]
				{
						SerializationOptions.ImportOption.ACTIVATE_NEW_ENTITIES, SerializationOptions.ImportOption.INCLUDE_SUBSYSTEMS,
						SerializationOptions.ImportOption.OVERWRITE_PROPERTY_VALUES, SerializationOptions.ModeOption.IMPORT,
						SerializationOptions.ModeOption.PROGRAMMATIC
				});
		ImportProcessor p = new ImportProcessor();
		p.processImport(importedEntityCollections, importOptions);
		// Returns the entity read back from the manager after the import, not the object that was
		// passed in.
		return UserManager.getInstance().getEntity(user.getName());
	}

	/**
	 * Create a user on the server.
	 * 
	 * @param options
	 *            - Options when creating a User Account
	 * @throws Exception
	 */
	public static User createUser(UserCRUDOptions options) throws Exception
	{
		// The name is validated and checked for an existing user before modifyUser, which never
		// checks for duplicates itself.
		userOptionsNullCheck(options);

		_logger.debug("createUser: {}", options);

		//
		// Make sure that the name doesn't have any invalid characters here
		//
		EntityUtilities.validateEntityName(options.userName, BrilabexRelationshipTypes.User);

		// Check if the user exists first
		User existingUser = UserUtilities.findUser(options.userName);
		if(existingUser != null)
		{
			throw new InvalidRequestException("User [" + options.userName + "] already exists", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}

		return modifyUser(ModificationType.CREATE, options);
	}

	/**
	 * Read user on the server
	 * 
	 * @param options
	 *            - Options when reading a User Account
	 * @throws InvalidRequestException
	 */
	public static User readUser(UserCRUDOptions options) throws InvalidRequestException
	{
		userOptionsNullCheck(options);

		_logger.debug("readUser: {}", options);

		//
		// Make sure that the name doesn't have any invalid characters here
		//
		EntityUtilities.validateEntityName(options.userName, BrilabexRelationshipTypes.User);

		//
		// Check to see if the user exists
		//
		User existingUser = UserUtilities.findUser(options.userName);
		if(existingUser == null)
		{
			throw new InvalidRequestException("User [" + options.userName + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}

		return existingUser;
	}

	/**
	 * Update user on the server
	 * 
	 * @param options - Options when updating a User Account
	 * @throws Exception
	 */
	public static User updateUser(UserCRUDOptions options) throws Exception
	{
		userOptionsNullCheck(options);

		_logger.debug("updateUser: {}", options);

		return modifyUser(ModificationType.UPDATE, options);
	}

	/**
	 * Deletes user on the Server.
	 * 
	 * @param options
	 *            - options
	 * @throws InvalidRequestException
	 */
	public static void deleteUser(UserCRUDOptions options) throws Exception
	{

		// Existence is checked before the lock; a missing user fails here and no lock is taken.
		User existingUser = readUser(options);
		Lock lock = null;

		try
		{
			// Acquired inside the try, so if it throws, lock stays null and the release in finally
			// does nothing.
			lock = acquireUserEditLock();
			// Check to see if we should remove references and if we should then do that
			if(options.removeSelfFromExistingGroups)
			{
				removeExistingUserFromGroups(existingUser, ContextType.NONE);
			}

			UserManager.getInstance().deleteEntity(existingUser.getName(), options.deleteReason, true);
		}
		finally
		{
			releaseUserEditLock(lock);
		}
	}

	public static void removeExistingUserFromGroups(User existingUser, ContextType contextType) throws Exception
	{
		// Runs only for a user that is still stored; otherwise nothing changes and no caches are
		// cleared.
		if(UserUtilities.findUserDirect(existingUser.getName()) != null)
		{
			EntityReference userReference = EntityReference.findByNameDirect(existingUser.getName(), BrilabexRelationshipTypes.User);
			EntityReferenceCollection groupCollection = existingUser.getGroups();
			if(groupCollection != null)
			{
				for(EntityReference groupReference : groupCollection)
				{
					if(groupReference != null)
					{
						Group group = GroupManager.getInstance().getEntity(groupReference.getName());
						if(group != null)
						{
							group.deleteGroupMember(userReference, contextType);
						}
					}
				}
			}
			// Data has changed so we need to update the cache
			UserManager.getInstance().invalidateAllSecurityContexts();
		}
	}

	
	public static void removeExistingUserFromOrganizations(User existingUser, ContextType contextType) throws Exception
	{
		if(UserUtilities.findUserDirect(existingUser.getName()) != null)
		{
			EntityReferenceCollection entityReferenceCollection = existingUser.getOrganizationalEntities()
					.getEntityCollection(BrilabexRelationshipTypes.OrganizationalUnit);

			for(EntityReference entityReference : entityReferenceCollection)
			{
				if(entityReference != null)
				{
					try
					{
						Organization organization = OrganizationManager.getInstance()
								.getEntity(entityReference.getEntityName());

						OrganizationalUnit organizationalUnit = organization.getOrganizationalUnit(entityReference.getSubEntityName());

						organization.deleteMember(organizationalUnit, existingUser.getName(), existingUser.getEntityTypeAsString(), contextType);
					}
					catch(Exception e)
					{
						_logger.error("User [{}] could not be removed from OrganizationalUnit [{}]", existingUser.getName(),
								entityReference.getSubEntityName());
					}
				}
			}

			// Data has changed so we need to update the cache
			UserManager.getInstance().invalidateAllSecurityContexts();
		}
	}

	/**
	 * Null check for the options passed to user CRUD APIs
	 * @param options user options
	 * @throws InvalidRequestException
	 */
	private static void userOptionsNullCheck(UserCRUDOptions options) throws InvalidRequestException
	{
		if(options == null)
		{
			throw new InvalidRequestException("User options cannot be null", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}
	}

	/**
	 * Retrieves the current user name
	 * @return the name from the current security context
	 * @throws Exception
	 */
	@BrilabexExtensionApiMethod(since = { 7, 4 })
	public static String getCurrentUser() throws Exception
	{
		SecurityContext context = ThreadLocalContext.getSecurityContext();

		if(context == null)
		{
			throw new Exception("No security context ");
		}

		return context.getName();
	}

	/**
	 * Finds a user by scimId
	 *
	 * @param scimId
	 *            whose user name is required
	 * @return returns the user corresponding to scim id
	 */
	public static User findUserByScimId(String scimId)
	{
		return UserManager.getInstance().getUserByScimID(scimId);
	}

	/**
	 * Update UserExtensions configuration table based on UserExtensions Thingshape definition
	 *
	 * @return true if configuration table has been updated false otherwise
	 * @throws Exception in case of parsing errors
	 */
	public static boolean updateUserExtensionByThingShapePropertyDefinitions(ConfigurationTable userExtensionsTable) throws Exception
	{
		// Keep track if configuration table has been updated
		boolean isConfigurationTableUpdated = false;


		// Hold old rows in a map
		Map<String, ValueCollection> existingRowsByFieldName = new HashMap<>();
		userExtensionsTable.getRows().forEach(row -> existingRowsByFieldName.put(row.getStringValue("name"), row));

		// Initialize table with new rows
		ValueCollectionList newRows = new ValueCollectionList();

		// Go over fields of UserExtensions thing shape
		Collection<FieldDefinition> newFieldDefinitions =  ThingShapeManager.getInstance().getEntityDirect("UserExtensions").propertiesToDataShape().getFields().values();
		for(FieldDefinition newFieldDefinition : newFieldDefinitions)
		{
			String newFieldName = newFieldDefinition.getName();

			// Get existing value with same field name from map
			ValueCollection oldRow = existingRowsByFieldName.remove(newFieldName);

			// Initialize variables
			IPrimitiveType<?, ?> newFieldValue;
			DateTime newFieldDateTime;

			if(null == oldRow)
			{
				// No config table entry exist with same name- hence set default value
				IPrimitiveType<?, ?> fieldDefaultValue = newFieldDefinition.getDefaultValue();
				// A nullable field with no default keeps a null value; only non-nullable fields
				// get a typed default.
				if(null == fieldDefaultValue && !newFieldDefinition.isNullable())
				{
					// Field default value is not present and field is not nullable. Hence create default value object.
					BaseTypes baseType = newFieldDefinition.getBaseType();
					if(baseType == BaseTypes.INFOTABLE)
					{
						// setting newFieldValue to InfoTablePrimitive. Use it's corresponding dataShape if any.
						DataShape dataShape = DataShapeManager.getInstance().getEntityDirect(newFieldDefinition.getDataShapeName());
						// When the named data shape is not found, the default is an
						// InfoTablePrimitive built without a shape.
						if(dataShape == null)
						{
							fieldDefaultValue = new InfoTablePrimitive();
						}
						else
						{
							fieldDefaultValue = new InfoTablePrimitive(new InfoTable(dataShape.getDataShape()));
						}
					}
					else
					{
						fieldDefaultValue = BaseTypes.GetDefault(baseType);
					}
				}

				// Set new value and defaults
				newFieldValue = fieldDefaultValue;
				// Rows created here get the epoch (0 ms) as their update time.
				newFieldDateTime = new DateTime(0L);
				isConfigurationTableUpdated = true;
			}
			else
			{
				// Extract base type from ThingShape field
				BaseTypes baseType = newFieldDefinition.getBaseType();

				// Extract existing value from the existing row
				Object value = oldRow.getValue("value");

				IPrimitiveType<?, ?> primitiveValue;
				try
				{
					// A LOCATION stored as a plain string of three comma-separated numbers, e.g.
					// "40.5,-73.2,10", is converted as it stands; any other string is parsed as a
					// JSON object first.
					if(BaseTypes.LOCATION.equals(baseType) && ((value instanceof String)) && !(value.toString()
							.matches("(-?[0-9]\\d*(\\.\\d+)?),(-?[0-9]\\d*(\\.\\d+)?),(-?[0-9]\\d*(\\.\\d+)?)")))
					{
						primitiveValue = BaseTypes.ConvertToPrimitive(new JSONObject(value.toString()), baseType);
					}
					else if(BaseTypes.PASSWORD.equals(baseType))
					{
						SerializationOptions importOptions = new SerializationOptions(
								new SerializationOption[] { SerializationOptions.ModeOption.IMPORT });
						try
						{
							PasswordPrimitive.getDecryptedValue(value.toString());
						}
						catch(Exception e)
						{
							// Only this exact decryption failure message adds the PASSWORD option
							// to the conversion; a successful decrypt or any other failure
							// converts with the import mode alone.
							if(e.getMessage().equals("Encoded value does not match expected format"))
							{
								importOptions = importOptions.cloneWith(new SerializationOption[] { SerializationOptions.UniversalOption.PASSWORD });
							}
						}

						primitiveValue = BaseTypes.ConvertToPrimitive(value, baseType, importOptions);
					}
					else
				{
					// Convert value to primitive so we can actually read it and verify its type.
					primitiveValue = BaseTypes.ConvertToPrimitive(value, baseType);
				}
				}
				catch(Exception consume)
				{
					// value in DB is different from supposed type- create default primitive
					primitiveValue = BaseTypes.GetDefault(baseType);
					isConfigurationTableUpdated = true;
				}

				// Set new value and defaults
				newFieldValue = primitiveValue;
				// Existing rows keep their stored timestamp, so only added or defaulted rows look
				// new.
				newFieldDateTime = (DateTime) oldRow.getValue("lastUpdateTime");
			}

			// Create new row for ConfigurationTable and add to list
			ValueCollection newRow = new ValueCollection();
			newRow.SetStringValue("name", newFieldName);
			newRow.setValue("value", newFieldValue);
			newRow.SetDateTimeValue("lastUpdateTime", newFieldDateTime);
			newRows.add(newRow);
		}

		// Set table new rows and return status
		userExtensionsTable.setRows(newRows);
		if(0 < existingRowsByFieldName.size())
		{
			// If remaining existingFields than there exist table entries not present in ThingShape. Hence table has been updated
			isConfigurationTableUpdated = true;
		}

		return isConfigurationTableUpdated;
	}
}
