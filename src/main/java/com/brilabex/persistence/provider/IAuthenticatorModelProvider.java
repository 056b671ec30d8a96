/*
 * Root-entity model provider typed to Authenticator, with no added members.
 */
package com.brilabex.persistence.provider;

import com.brilabex.security.authentication.Authenticator;

public interface IAuthenticatorModelProvider extends IRootEntityModelProvider<Authenticator>
{
}
