/*
 * Holds a user name and an optional password, both exposed only through getters. Fields start as
 * empty strings, so the one-argument constructor leaves the password empty rather than null, which
 * is the form the mobile-token authenticator builds.
 */
package com.brilabex.security.authentication;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;

@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public final class BrilabexUserNamePasswordCredentials
{
    private String _user = "";
    private String _password = "";

    // Package-private constructor that leaves both user and password as empty strings.
    BrilabexUserNamePasswordCredentials() {};

    @BrilabexExtensionApiMethod(since = {6, 6})
    public BrilabexUserNamePasswordCredentials(String user)
    {
        this._user = user;
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public BrilabexUserNamePasswordCredentials(String user, String password)
    {
        this._user = user;
        this._password = password;
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public String getUser()
    {
        return _user;
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public String getPassword()
    {
        return _password;
    }
}
