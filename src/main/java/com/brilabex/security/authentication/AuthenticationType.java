/*
 * Lists the authentication schemes as enum constants and offers static helpers that match strings
 * against constant names. Each is…Authentication pair has an enum overload that passes name() to
 * its string version. The string version does a case-insensitive equality test and returns false
 * on null. isValidType ORs all nine string checks, and authorizationHeader2AuthType maps a string
 * back to its constant, or to null.
 */
package com.brilabex.security.authentication;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;

@BrilabexExtensionApiClass(since= {6,6})
public enum AuthenticationType {
	AUTH_HTTP_BASIC,
	AUTH_BRILABEX_APPKEY,
	AUTH_BRILABEX_BASIC,
	AUTH_BRILABEX_METRIC,
	AUTH_BRILABEX_FORM,
	AUTH_BRILABEX_CUSTOM,
	AUTH_BRILABEX_MOBILE_AUTH,
	AUTH_BRILABEX_MOBILE_TOKEN,
	AUTH_BRILABEX_ESSO;
	
	// True when the string equals any constant's name, ignoring case. For example,
	// "auth_brilabex_appkey" is valid. A null argument gives false, because every check handles
	// null.
	public static boolean isValidType(String authType) {
		// Starts false, so it stays false when no check matches, as for a value like "Basic xyz".
		boolean isValid = false;
		// Order does not matter: the constant names are distinct, so at most one check can be
		// true, and the chain stops at the first true one.
		if(isHttpBasicAuthentication(authType) 
				|| isBrilabexBasicAuthentication(authType)
				|| isBrilabexMetricAuthentication(authType)
				|| isBrilabexMobileTokenHeaderAuthentication(authType)
				|| isBrilabexMobileAuthHeaderAuthentication(authType)
				|| isBrilabexAppKeyAuthentication(authType)
				|| isBrilabexFormAuthentication(authType)
				|| isBrilabexESSOAuthentication(authType)
				|| isBrilabexCustomAuthentication(authType)) {
			isValid = true;
		}
		return isValid;
	}
	
	// Matches the whole string against each constant name, ignoring case, and returns the first
	// match or null. For example "auth_brilabex_form" gives AUTH_BRILABEX_FORM. "AUTH_HTTP_BASIC
	// abc" gives null, because no prefix or token parsing is done.
	public static AuthenticationType authorizationHeader2AuthType(String authorizationHeader){
		AuthenticationType authType = null;
		
		// A null header skips every branch and leaves the result null.
		if(authorizationHeader != null){
			if (authorizationHeader.equalsIgnoreCase(AUTH_HTTP_BASIC.name()))
			{
				authType = AUTH_HTTP_BASIC;
			}
			else if (authorizationHeader.equalsIgnoreCase(AUTH_BRILABEX_APPKEY.name()))
			{
				authType = AUTH_BRILABEX_APPKEY;
			}
			else if (authorizationHeader.equalsIgnoreCase(AUTH_BRILABEX_BASIC.name()))
			{
				authType = AUTH_BRILABEX_BASIC;
			}
			else if (authorizationHeader.equalsIgnoreCase(AUTH_BRILABEX_MOBILE_AUTH.name()))
			{
				authType = AUTH_BRILABEX_MOBILE_AUTH;
			}
			else if (authorizationHeader.equalsIgnoreCase(AUTH_BRILABEX_METRIC.name()))
			{
				authType = AUTH_BRILABEX_METRIC;
			}
			else if (authorizationHeader.equalsIgnoreCase(AUTH_BRILABEX_MOBILE_TOKEN.name()))
			{
				authType = AUTH_BRILABEX_MOBILE_TOKEN;
			}
			else if (authorizationHeader.equalsIgnoreCase(AUTH_BRILABEX_FORM.name()))
			{
				authType = AUTH_BRILABEX_FORM;
			}
			else if (authorizationHeader.equalsIgnoreCase(AUTH_BRILABEX_ESSO.name()))
			{
				authType = AUTH_BRILABEX_ESSO;
			}
			else if (authorizationHeader.equalsIgnoreCase(AUTH_BRILABEX_CUSTOM.name()))
			{
				authType = AUTH_BRILABEX_CUSTOM;
			}
		}
		return authType;
	}
	
	// Passes the constant's name to the string overload, so a null argument throws
	// NullPointerException here instead of returning false. The other enum overloads below behave
	// the same way.
	public static boolean isHttpBasicAuthentication(AuthenticationType authType) {
		return isHttpBasicAuthentication(authType.name());
	}
	
	// Returns false for null, and for any string that differs from AUTH_HTTP_BASIC by more than
	// letter case. The string overloads below follow this same pattern, each with its own
	// constant.
	public static boolean isHttpBasicAuthentication(String authType) {
		boolean isValid = false;
		if(authType != null){
			if(authType.toUpperCase().equalsIgnoreCase(AUTH_HTTP_BASIC.name())) {
				isValid = true;
			}
		}
		return isValid;
	}

	
	public static boolean isBrilabexBasicAuthentication(AuthenticationType authType) {
		return isBrilabexBasicAuthentication(authType.name());
	}
	
	public static boolean isBrilabexBasicAuthentication(String authType) {
		boolean isValid = false;
		if(authType != null){
			if(authType.toUpperCase().equalsIgnoreCase(AUTH_BRILABEX_BASIC.name())) {
				isValid = true;
			}
		}
		return isValid;
	}
	
	public static boolean isBrilabexMetricAuthentication(AuthenticationType authType) {
		return isBrilabexMetricAuthentication(authType.name());
	}
	
	// Private, unlike the other string checks, so outside callers can test a string for METRIC
	// only through isValidType or by passing the enum constant.
	private static boolean isBrilabexMetricAuthentication(String authType) {
		boolean isValid = false;
		if(authType != null){
			if(authType.toUpperCase().equalsIgnoreCase(AUTH_BRILABEX_METRIC.name())) {
				isValid = true;
			}
		}
		return isValid;
	}
	
	public static boolean isBrilabexMobileTokenHeaderAuthentication(AuthenticationType authType) {
		return isBrilabexMobileTokenHeaderAuthentication(authType.name());
	}
	
	public static boolean isBrilabexMobileTokenHeaderAuthentication(String authType) {
		boolean isValid = false;
		if(authType != null){
			if(authType.toUpperCase().equalsIgnoreCase(AUTH_BRILABEX_MOBILE_TOKEN.name())) {
				isValid = true;
			}
		}
		return isValid;
	}

	public static boolean isBrilabexMobileAuthHeaderAuthentication(AuthenticationType authType) {
		return isBrilabexMobileAuthHeaderAuthentication(authType.name());
	}
	
	// Matches AUTH_BRILABEX_MOBILE_AUTH only; a string naming AUTH_BRILABEX_MOBILE_TOKEN fails
	// here and passes the check above.
	public static boolean isBrilabexMobileAuthHeaderAuthentication(String authType) {
		boolean isValid = false;
		if(authType != null){
			if(authType.toUpperCase().equalsIgnoreCase(AUTH_BRILABEX_MOBILE_AUTH.name())) {
				isValid = true;
			}
		}
		return isValid;
	}
	
	public static boolean isBrilabexAppKeyAuthentication(AuthenticationType authType) {
		return isBrilabexAppKeyAuthentication(authType.name());
	}
	
	public static boolean isBrilabexAppKeyAuthentication(String authType) {
		boolean isValid = false;
		if(authType != null){
			if(authType.toUpperCase().equalsIgnoreCase(AUTH_BRILABEX_APPKEY.name())) {
				isValid = true;
			}
		}
		return isValid;
	}
	
	public static boolean isBrilabexFormAuthentication(AuthenticationType authType) {
		return isBrilabexFormAuthentication(authType.name());
	}
	
	public static boolean isBrilabexFormAuthentication(String authType) {
		boolean isValid = false;
		if(authType != null){
			if(authType.toUpperCase().equalsIgnoreCase(AUTH_BRILABEX_FORM.name())) {
				isValid = true;
			}
		}
		return isValid;
	}
	
	public static boolean isBrilabexESSOAuthentication(AuthenticationType authType) {
		return isBrilabexESSOAuthentication(authType.name());
	}
	
	public static boolean isBrilabexESSOAuthentication(String authType) {
		boolean isValid = false;
		if(authType != null){
			if(authType.toUpperCase().equalsIgnoreCase(AUTH_BRILABEX_ESSO.name())) {
				isValid = true;
			}
		}
		return isValid;
	}
	
	public static boolean isBrilabexCustomAuthentication(AuthenticationType authType) {
		return isBrilabexCustomAuthentication(authType.name());
	}
	
	public static boolean isBrilabexCustomAuthentication(String authType) {
		boolean isValid = false;
		if(authType != null){
			if(authType.toUpperCase().equalsIgnoreCase(AUTH_BRILABEX_CUSTOM.name())) {
				isValid = true;
			}
		}
		return isValid;
	}
}
