/*
 * Mutable holder for one directory user's lookup results: identity strings, a password, two
 * integer status flags, two group lists and a free-form attribute map. Every accessor is
 * package-private, so only code in this package fills or reads it, and each field stays null, zero
 * or empty until its setter runs.
 */
package com.brilabex.security.directoryservices;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * This class is used to help flesh out midway results from the process of fetching AD User by Common Name
 */
public class ActiveDirectoryUser {
	
	private String distinguishedName = null;
	private String username;
	private String password;
	private String userID;
	private String samAccountName;
	private int lockedOutBit;
	private int disabledBit;
	/**
	 * Both lists start as the shared immutable empty list, so adding to them throws
	 * UnsupportedOperationException. Callers must hand a new list to setGroups or
	 * setGroupCommonNames, and the getters return the stored list itself.
	 */
	private List<String> groups = Collections.emptyList();
	private List<String> groupCommonNames = Collections.emptyList();
	/**
	 * addAttribute overwrites an earlier value for the same name, and getAttributeValue returns
	 * null for a name never added. getAttributesMap exposes this live map itself, so changes made
	 * through it show up here.
	 */
	private HashMap<String, String> attributes = new HashMap<String, String>();
	
	void setDistinguishedName(String dn) {
		this.distinguishedName = dn;
	}
	
	String getDistinguishedName() {
		return this.distinguishedName;
	}
	
	String getUsername() {
		return username;
	}
	
	void setUsername(String username) {
		this.username = username;
	}
	
	String getSamAccountName() {
		return samAccountName;
	}
	
	void setSamAccountName(String samAccountName) {
		this.samAccountName = samAccountName;
	}
	
	String getPassword() {
		return password;
	}
	
	void setPassword(String password) {
		this.password = password;
	}

	void setDisableBit(int disabledBit) {
		this.disabledBit = disabledBit;
	}
	int getDisabledBit() {
		return this.disabledBit;
	}
	
	void setLockedOutBit(int lockedOutBit) {
		this.lockedOutBit = lockedOutBit;
	}
	int getLockedOutBit() {
		return this.lockedOutBit;
	}
	
	void setGroups(List<String> groups) {
		this.groups = groups;
	}
	
	List<String> getGroups() {
		return this.groups;
	}

	String getUserID() {
		return userID;
	}

	void setUserID(String userID) {
		this.userID = userID;
	}
	
	List<String> getGroupCommonNames() {
		return groupCommonNames;
	}

	void setGroupCommonNames(List<String> groupCommonNames) {
		this.groupCommonNames = groupCommonNames;
	}
	
	String getAttributeValue(String attributeName) {
		return attributes.get(attributeName);
	}
	
	HashMap<String, String> getAttributesMap() {
		return attributes;
	}
	
	void addAttribute(String attribute, String value) {
		attributes.put(attribute, value);
	}
}
