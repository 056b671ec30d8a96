/*
 * Directory service that checks credentials against an external LDAP server, with its connection
 * settings kept in the single-row configuration table that the annotation declares, along with its
 * field defaults. Initialization builds an LDAPProxy from that table after base initialization,
 * and the two-argument validateCredentials passes straight to the proxy.
 */
package com.brilabex.security.directoryservices;

import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.system.ContextType;

import org.slf4j.Logger;

@BrilabexConfigurationTableDefinitions(tables = { @BrilabexConfigurationTableDefinition(
		name = "LDAPProxyConfiguration",
		description = "LDAP Settings",
		isMultiRow = false,
		dataShape = @BrilabexDataShapeDefinition(fields = {
				@BrilabexFieldDefinition(name="server",description="LDAP Server",baseType="STRING",aspects={"defaultValue:localhost"}),
				@BrilabexFieldDefinition(name="protocol",description="LDAP Protocol",baseType="STRING",aspects={"defaultValue:LDAP"}),
				@BrilabexFieldDefinition(name="port",description="LDAP Server port",baseType="NUMBER",aspects={"defaultValue:10389"}),
				@BrilabexFieldDefinition(name="adminBindDN",description="LDAP Distinguished Name to use when binding",baseType="STRING",aspects={"defaultValue:uid=admin,ou=system"}),
				@BrilabexFieldDefinition(name="adminPassword",description="LDAP administrative password",baseType="PASSWORD"),
				@BrilabexFieldDefinition(name="userIdAttribute",description="LDAP user id attribute to match when looking up a user",baseType="STRING",aspects={"defaultValue:uid"}),
				@BrilabexFieldDefinition(name="userBaseDN",description="User Base DN",baseType="STRING",aspects={"defaultValue:ou=people"})
		})
)})
public final class LDAPDirectoryService extends DirectoryService {

	private static Logger _securityLogger = LogUtilities.getInstance().getSecurityLogger(LDAPDirectoryService.class);
	
	private LDAPProxy _ldapProxy = null;
	
	@Override
	public void initializeEntity(ContextType contextType) throws Exception {
		super.initializeEntity(contextType);
		// This must follow super.initializeEntity, which brings the configuration table structure
		// up to date first. The proxy copies the settings now, so later edits reach it only when
		// the entity is initialized again.
		_ldapProxy = new LDAPProxy(this.getConfigurationData());
	}
	
	@Override
	public void validateCredentials(String userName, String password) throws Exception {
		_securityLogger.debug("Validating " + userName + " using LDAPDirectoryService " + this.getName());
		
		// Only this overload goes to the proxy; the request-taking overload keeps the base
		// behaviour. _ldapProxy stays null until initializeEntity has run.
		_ldapProxy.ValidateCredentials(userName, password);
	}
}
