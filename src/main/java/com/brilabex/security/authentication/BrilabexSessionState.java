/*
 * Names three session lifecycle states, create, timeout and renew, passed into authentication
 * validation.
 */
package com.brilabex.security.authentication;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;

@BrilabexExtensionApiClass(since = {6, 6})
public enum BrilabexSessionState
{
    SESSION_CREATE,
    SESSION_TIMEOUT,
    SESSION_RENEW
}
