package com.brilabex.persistence.provider;

import com.brilabex.security.users.User;

import org.joda.time.DateTime;

/**
 * Provides methods for reading, writing, updating, and deleting users from the
 * underlying storage mechanism/repository.
 * 
 * 
 */
public interface IUserModelProvider extends IRootEntityModelProvider<User> {

	/**
	 * Removes a property from the user
	 * 
	 * @param name
	 *            User Name
	 * @param propertyName
	 *            Name of the property to remove
	 * @param isExtended
	 *            Whether it is an extended (user-defined) property
	 * @throws Exception
	 */
	void removeProperty(String name, String propertyName, boolean isExtended) throws Exception;

	/**
	 * Sets a property on the user
	 * 
	 * @param name
	 *            User name
	 * @param propertyName
	 *            Name of the property to set
	 * @param value
	 *            The new value of the property
	 * @param isExtended
	 *            Whether it is an extended (user-defined) property
	 * @throws Exception
	 */
	void setProperty(String name, String propertyName, Object value, boolean isExtended) throws Exception;

	/**
	 * Sets the enabled flag for this user
	 * 
	 * @param name
	 *            User Name
	 * @param enabledFlag
	 *            Flag indicating whether the user is enabled.
	 * @throws Exception
	 */
	void setEnabled(String name, boolean enabledFlag) throws Exception;

	void setLocked(String name, boolean lockedFlag) throws Exception;

	void setLockedTime(String name, DateTime lockedTime) throws Exception;

	void setMobileMashup(String name, String mobileMashup) throws Exception;

	void removeMobileMashup(String name) throws Exception;

	/**
	 * Sets the password on the user
	 * 
	 * @param name
	 *            User name
	 * @param password
	 *            The plain text password to encrypt and set
	 * @throws Exception
	 */
	void setPassword(String name, String password) throws Exception;

	/**
	 * Sets the password hash on the user
	 * 
	 * @param name
	 *            User name
	 * @param passwordHash
	 *            The base-64 encoded password hash
	 * @throws Exception
	 */
	void setPasswordHash(String name, String passwordHash) throws Exception;

	/**
	 * Sets the hash algorithm
	 * @param name User name
	 * @param algorithm The hash algorithm
	 * @throws Exception
	 */
	void setPasswordHashAlgorithm(String name, String algorithm) throws Exception;

	/**
	 * Sets the password hash salt size
	 *
	 * @param name User name
	 * @param saltSize The salt size of the password hash.
	 * @throws Exception
	 */
	void setPasswordHashSaltSize(String name, Integer saltSize) throws Exception;

	/**
	 * Sets the password hash size
	 * 
	 * @param name User name
	 * @param hashSize The size of thes stored password hash
	 * @throws Exception
	 */
	void setPasswordHashSize(String name, Integer hashSize) throws Exception;

	/**
	 * Sets the iteration count for an individual user.
	 *
	 * @param name User name
	 * @param iterationCount The size of thes stored password hash iteration count
	 * @throws Exception
	 */
	void setPasswordHashIterationCount(String name, Integer iterationCount) throws Exception;

	void setScimId(String name, String scimId) throws Exception;

	void setScimExternalId(String name, String scimExternalId) throws Exception;
}
