/*
 * Contract for entities that can add and remove themselves as SSO resource providers; both methods
 * may throw request, SSO or general exceptions.
 */
package com.brilabex.system.managers;

import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.security.sso.SSOException;

public interface ISSOEntity {
   
   public void addResourceProvider() throws InvalidRequestException, SSOException, Exception;
   
   public void removeResourceProvider(boolean unregister) throws InvalidRequestException, SSOException, Exception;
   
}
