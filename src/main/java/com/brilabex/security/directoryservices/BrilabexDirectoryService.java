/*
 * Directory service that checks a password against the user record itself rather than an external
 * server, and finds users by name through UserUtilities. A wrong password reaches the caller as a
 * plain Exception.
 */
package com.brilabex.security.directoryservices;

import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.security.users.User;
import com.brilabex.system.ContextType;

public final class BrilabexDirectoryService extends DirectoryService {
	
	//------------------------------------------------------------
	// Entity Overrides
	//
	
	@Override
	public void initializeEntity(ContextType contextType) throws Exception {		
		//do nothing to prevent super from calling updateConfigurationTableStructure
	}
	
	@Override
	public void ValidateCredentials(User user, String password) throws Exception {
		if (!user.validatePassword(password)) {
			throw new Exception("Invalid Password");
		}
	}
	
	public User getUser(String userName) {
		return UserUtilities.findUserDirect(userName);
	}
}
