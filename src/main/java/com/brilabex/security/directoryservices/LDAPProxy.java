/*
 * Checks a user name and password against an LDAP server with two binds. The first binds as the
 * configured admin and searches under the user base DN for the entry whose user id attribute
 * equals the name; the second binds as that entry's distinguished name with the supplied password.
 * The constructor copies every setting from the LDAPProxyConfiguration table and composes the
 * server URL once. Each failure in ValidateCredentials reaches the caller as a plain Exception
 * whose message names the user.
 */
package com.brilabex.security.directoryservices;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.collections.ConfigurationTableCollection;

import java.util.Properties;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.slf4j.Logger;

/**
 * Validates user credentials against an LDAP style directory server.
 */
public final class LDAPProxy {

	private static Logger _securityLogger = LogUtilities.getInstance().getSecurityLogger(LDAPProxy.class); 
/**
 * This class contains all of the relevant Configuration Table and Property Names used by the LDAP settings.
 */
	protected static class ConfigConstants {
		public static final String ServerConfiguration = "LDAPProxyConfiguration";
		public static final String Server = "server";
		public static final String Protocol = "protocol";
		public static final String Port = "port";
		public static final String AdminBindDN = "adminBindDN";
		public static final String AdminPassword = "adminPassword";
		public static final String UserIdAttribute = "userIdAttribute";
		public static final String UserBaseDN = "userBaseDN";
	}
	
	private String _server = "";
	private String _protocol = "";
	private Integer _port = 0;
	private String _adminBindDN = "";
	private String _adminPassword = "";
	private String _uidAttribute = "";
	private String _userBaseDN = "";
	
	private String _ldapServer = "";
	
	/**
	 * Extracts the relevant configuration from the Brilabex ConfigurationTableCollection
	 * @param tables
	 * @throws Exception
	 */
	public LDAPProxy(ConfigurationTableCollection tables) throws Exception {
		
		ConfigurationTable serverConfigurationTable = tables.getConfigurationTable(ConfigConstants.ServerConfiguration);
		
		if(serverConfigurationTable == null)
			throw new Exception("Invalid ConfigurationTable[ " + ConfigConstants.ServerConfiguration + " ]");
		
		 _server = ((String)tables.getValue(ConfigConstants.ServerConfiguration, ConfigConstants.Server));
		 _protocol = ((String)tables.getValue(ConfigConstants.ServerConfiguration, ConfigConstants.Protocol));
		 // The port field is declared NUMBER, so it arrives as a Number and is narrowed with
		 // intValue; for example, 10389.0 becomes 10389.
		 _port = ((Number)tables.getValue(ConfigConstants.ServerConfiguration, ConfigConstants.Port)).intValue();
		 _adminPassword = ((String)tables.getValue(ConfigConstants.ServerConfiguration, ConfigConstants.AdminPassword));
		 _adminBindDN = ((String)tables.getValue(ConfigConstants.ServerConfiguration, ConfigConstants.AdminBindDN));
		 _uidAttribute = ((String)tables.getValue(ConfigConstants.ServerConfiguration, ConfigConstants.UserIdAttribute));
		 _userBaseDN = ((String)tables.getValue(ConfigConstants.ServerConfiguration, ConfigConstants.UserBaseDN));
		 
		 _ldapServer = _protocol + "://" + _server + ":" + Integer.toString(_port);
	}
	
	public void ValidateCredentials(String username, String password) throws Exception {
		// This message doubles as a marker: the NamingException catch checks for it to leave out
		// the userBaseDN hint.
		String passwordExceptionMessage = "Password cannot be blank";
		try {
			//LDAP Compliant servers will still allow a connection without a valid password as part of an unauthenticated bind, so we have to perform 
			// this step ourselves
			if(StringUtilities.isNullOrEmpty(password))
				throw new NamingException(passwordExceptionMessage);

			Properties props = new Properties();        
		    props.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory"); 
		    props.put(Context.PROVIDER_URL, _ldapServer); 
		    props.put(Context.REFERRAL, DirectoryService.REFERRAL_FOLLOW);
		    
		    //Bind as the user's distinguished name, looked up with the admin credentials
		    String qualifiedName = dnFromUser(username);
		    // The principal is the full DN found by the admin search, not the raw name, so this
		    // bind succeeds only for an existing entry with a matching password.
		    props.put(Context.SECURITY_PRINCIPAL, qualifiedName); 
		    props.put(Context.SECURITY_CREDENTIALS, password);
	
		    // Creating the context performs the bind, so success means only that no exception was
		    // thrown. The context is closed at once because nothing else is needed from it.
		    InitialDirContext context = new InitialDirContext(props);
		    context.close();
		} catch(AuthenticationException authEx) {
			// AuthenticationException is a NamingException, so this catch must come first to get
			// its own message. It covers a rejected bind in either the admin search or the user
			// bind.
			StringBuilder reason = new StringBuilder("LDAP authentication for user [" + username + "] failed. ");
			reason.append("Review the LDAP Directory Service configuration settings for adminBindDN.");
			_securityLogger.error(reason.toString());
			throw new Exception(reason.toString());
		}
	    catch(NamingException e) {
			//NOTE: using this string check to tell a blank password apart from other naming errors might not be compatible with all clients
			String explanation = e.getMessage();
			StringBuilder coreReason = new StringBuilder("LDAP authentication for user [" + username + "] failed. ");
			// A blank password gets only the generic sentence; any other naming error adds the
			// userBaseDN hint.
			if(!explanation.contains(passwordExceptionMessage)){
				coreReason.append("Review the LDAP Directory Service configuration settings for userBaseDN.");
			}
			_securityLogger.error(coreReason.toString());
			throw new Exception(coreReason.toString());
	    } 
	    catch (Exception ex) {
	    	// This catches the remaining failures, including the userIdAttribute message from
	    	// dnFromUser, and rewraps them with a prefix.
	    	_securityLogger.error("Failed to validate credentials: {}", ex.getMessage());	            
	    	throw new Exception("Failed to validate credentials: " + ex.getMessage());	    
	    }
	}
	
	/**
	 * Binds as the admin DN, searches the whole subtree under the user base DN with the filter
	 * (attribute=name), escaping both parts, and returns the first match's full DN. Only givenName
	 * and sn are requested because only the entry name is used. The enumeration and the context
	 * are each closed in a finally block.
	 */
	private String dnFromUser(String username) throws NamingException, Exception{
		
	    Properties props = new Properties();        
	    props.put(Context.INITIAL_CONTEXT_FACTORY, LDAPDirectoryService.LDAP_CONTEXT_FACTORY_CLASS); 
	    props.put(Context.PROVIDER_URL, _ldapServer); 
	    props.put(Context.REFERRAL, DirectoryService.REFERRAL_IGNORE);
	    props.put(Context.SECURITY_PRINCIPAL, this._adminBindDN);
	    props.put(Context.SECURITY_CREDENTIALS, this._adminPassword);
		 
	    InitialDirContext context = new InitialDirContext(props);
		
	    // Create the search controls         
	    try {
	    SearchControls ctrls = new SearchControls();
	    // Specify the attributes to return
	    String[] attrIDs = {"givenName", "sn"}; 
	    ctrls.setReturningAttributes(attrIDs);
	    // Specify the search scope
	    ctrls.setSearchScope(SearchControls.SUBTREE_SCOPE);
	 
	    NamingEnumeration<SearchResult> answers = context.search(this._userBaseDN,
	    													 "(" + DirectoryService.encodeFilterString(this._uidAttribute) + "=" + DirectoryService.encodeFilterString(username) + ")",
	                                                         ctrls);
	    SearchResult result;
	    try {
	    	result = answers.next();	    	
	    } catch(NullPointerException ex) {
			throw new Exception("LDAP authentication for user [" + username + "] failed. [reason: Verify your credentials and LDAP Directory Service entity configuration settings for userIdAttribute.]");
		} finally {
			answers.close();
		}
	    return result.getNameInNamespace();	    
	    } finally {
	    	context.close();
	    }
	}
}
