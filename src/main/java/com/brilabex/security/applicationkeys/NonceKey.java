/*
 * Holds a serializable key record with a name, key ID, client name, user name reference,
 * expiration date and description. A key is valid only when its expiration date is set and still
 * in the future, and its user exists, is enabled and is not locked. Expiry is logged to the
 * security log, and user problems to the application log.
 */
package com.brilabex.security.applicationkeys;

import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.security.users.User;

import java.io.Serializable;

import org.joda.time.DateTime;
import org.slf4j.Logger;

public class NonceKey implements Serializable {
	private static final long serialVersionUID = 1L;

	private static Logger LOGGER = LogUtilities.getInstance().getApplicationLogger(NonceKey.class);
	private static Logger SECURITY_LOGGER = LogUtilities.getInstance().getSecurityLogger(NonceKey.class);
	
	private String name;
	private String keyID;
	private String clientName;
	private String userNameReference;
	private DateTime expirationDate;
	private String description;
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public String getKeyID() {
		return keyID;
	}

	public void setKeyID(String keyID) {
		this.keyID = keyID;
	}

	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public String getUserNameReference() {
		return userNameReference;
	}

	public void setUserNameReference(String userNameReference) {
		this.userNameReference = userNameReference;
	}
	
	public DateTime getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(DateTime expirationDate) {
		this.expirationDate = expirationDate;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * Expiry is checked first, so an expired key skips the user lookup.
	 */
	public boolean isValidKey() {
		return (!this.isExpired()) && this.isUserValid();
	}
	
	public boolean isExpired() {
		// Unlike ApplicationKey.IsExpired, a missing date counts as expired here.
		if (expirationDate == null) {
			return true;
		}
		
		if (System.currentTimeMillis() > expirationDate.getMillis()) {
			SECURITY_LOGGER.info("NonceKey name={} keyID={} is invalid, expired at {}", name, keyID, expirationDate);
			return true;
		}
		
		return false;
	}
	
	public boolean isUserValid(){
		// Any exception from the lookup is treated the same as a missing user, so this method
		// never throws.
		try {
			User user = UserUtilities.findUserDirect(this.getUserNameReference());
			if (user == null) {
				LOGGER.debug("NonceKey {} invalid: no associated user", this.getName());
				return false;
			} else if (user.isEnabled() && !user.isLocked()) {
				return true;
			} else {
				LOGGER.debug("NonceKey {} invalid: user is {}", this.getName(), user.isLocked() ? "locked" : "disabled");
				return false;
			}
		} catch(Exception e) {
			LOGGER.debug("NonceKey {} invalid: no associated user", this.getName());
			return false;
		}
	}
}
