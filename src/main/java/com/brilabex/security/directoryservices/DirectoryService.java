/*
 * Base entity for a pluggable credential-checking directory service: it holds a class name, an
 * enabled flag and a priority, serializes them to and from XML and JSON, and reports differences
 * between two instances. The string-based validateCredentials overloads wrap the name in a new
 * User and forward to the deprecated ValidateCredentials overloads, which throw
 * NotImplementedException here, so a subclass must override one level or the other. Group and
 * domain lookups return empty defaults so callers can treat every subclass alike, and static
 * helpers build LDAP URLs and escape filter values.
 */
package com.brilabex.security.directoryservices;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.entities.ExtensibleRootEntity;
import com.brilabex.entities.annotations.ModelProperty;
import com.brilabex.exceptions.NotImplementedException;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.users.User;
import com.brilabex.system.ContextType;
import com.brilabex.types.BaseTypes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.owasp.esapi.ESAPI;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@BrilabexExtensionApiClass(since={6,6},canExtendOrImplement=true,canInstantiate=true)
public class DirectoryService extends ExtensibleRootEntity {
	
	// Values for the JNDI Context.REFERRAL property; LDAPProxy follows referrals on the user bind
	// and ignores them during the admin search.
	static final String REFERRAL_IGNORE			= "ignore";
	static final String REFERRAL_FOLLOW			= "follow";
	
	static final String LDAP_CONTEXT_FACTORY_CLASS    = "com.sun.jndi.ldap.LdapCtxFactory";
	
	// The defaults of these persisted fields (empty class name, disabled, priority 1) match the
	// fallbacks that fromXML and fromJSON use when enabled or priority is missing.
	@ModelProperty(key="className",dbtype=BaseTypes.STRING)
	private String _className = "";

	@ModelProperty(key="enabled",dbtype=BaseTypes.BOOLEAN)
	private boolean _isEnabled = false;
	
	@ModelProperty(key="priority",dbtype=BaseTypes.INTEGER)
	private int _priority = 1;
	
	//---------
	// Methods
	//---------
	@BrilabexExtensionApiMethod(since={6,6})
	public boolean isEnabled() {
		return _isEnabled;
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	public void setEnabled(boolean value) {
		_isEnabled = value;
	}
		
	@BrilabexExtensionApiMethod(since={6,6})
	public int getPriority() {
		return _priority;
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	public void setPriority(int value) {
		_priority = value;
	}
	
	@BrilabexExtensionApiMethod(since={7,3},canOverride=true)
	public void validateCredentials(String userName,String password) throws Exception {		
		User user = new User();
		user.setName(userName);
		
		ValidateCredentials(user,password);
	}

	@BrilabexExtensionApiMethod(since={7,3},canOverride=true)
	public void validateCredentials(String userName,String password, HttpServletRequest req) throws Exception {	
		User user = new User();
		user.setName(userName);
		
		ValidateCredentials(user,password,req);
	}
	
	@BrilabexExtensionApiMethod(since={6,6},canOverride=true)
	@Deprecated
	public void ValidateCredentials(User user, String password) throws Exception {
		// Default for a subclass that overrides neither this method nor validateCredentials; on a
		// plain DirectoryService, validateCredentials ends here.
		throw new NotImplementedException();
	}
	
	@BrilabexExtensionApiMethod(since={6,6},canOverride=true)
	@Deprecated
	public void ValidateCredentials(User user, String password, HttpServletRequest req) throws Exception {
		// The request-aware path has its own stub, so a subclass that overrides only the
		// two-argument ValidateCredentials still throws here when called with a request.
		throw new NotImplementedException();
	}
	
	//-----------
	// Accessors
	//-----------
	
	public String getClassName() {
		return _className;
	}
	
	public void setClassName(String value) {
		_className = value;
	}
	
	//------------------------------------------------------------
	// Entity Overrides
	//
	
	@Override
	@BrilabexExtensionApiMethod(since={9,0},canOverride=true)
	public void initializeEntity(ContextType contextType) throws Exception {		
		// Brings the configuration table structure up to date before base entity initialization
		// runs. BrilabexDirectoryService skips both by overriding this method.
		updateConfigurationTableStructure(contextType);
		super.initializeEntity(contextType);
	}

	@Override
	@BrilabexExtensionApiMethod(since={6,6})
	public RelationshipTypes.BrilabexRelationshipTypes getEntityType() {
		return RelationshipTypes.BrilabexRelationshipTypes.DirectoryService;
	}
	
	//------------------------------------------------------------
	// Serialization
	//
	
	public static CompletableFuture<DirectoryService>  fromXML(Element element, SerializationOptions options) {
		// Reads root entity fields first, then the three attributes, then file resources. A
		// missing enabled attribute reads as the empty string and parses to false, and a missing
		// or non-numeric priority keeps 1; for example, priority="high" yields 1.
		try {
			DirectoryService entity = new DirectoryService();
			entity.readRootEntityFromXML(element, options);

			String className = element.getAttribute("className");
			
			boolean enabled = false;
			enabled = Boolean.parseBoolean(element.getAttribute("enabled"));
			
			int priority = 1;
			
			try{
				priority = Integer.parseInt(element.getAttribute("priority"));
			} catch (NumberFormatException ignore) {
			}
			
			entity.setClassName(className);
			entity.setEnabled(enabled);
			entity.setPriority(priority);
			entity.readFileResourceCollectionsFromXML(element);
			return CompletableFuture.completedFuture(entity);
		} catch (Exception e) {
			return SerializationUtilities.createExceptionalFuture(e);
		}
		
	}
	
	public static CompletableFuture<DirectoryService> fromJSON(JSONObject jsonObject, SerializationOptions options) {
			try {
				DirectoryService entity = new DirectoryService();
				entity.readRootEntityFromJSON(jsonObject, options);
				
				// Unlike fromXML, this requires className: getString throws when it is absent, and
				// the catch turns that into an exceptional future. No file resource collections
				// are read here.
				String className = jsonObject.getString("className");
				boolean enabled = jsonObject.optBoolean("enabled", false);
				int priority = jsonObject.optInt("priority", 1);
				
				entity.setClassName(className);
				entity.setEnabled(enabled);
				entity.setPriority(priority);
				return CompletableFuture.completedFuture(entity);
			} catch (Exception e) {
				return SerializationUtilities.createExceptionalFuture(e);
			}
	}

	@Override
	public final CompletableFuture<JSONObject> toJSON(SerializationOptions options) {
		// This runs before the try block, so whatever validateNotNull throws is not turned into an
		// exceptional future.
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		
		try {
			JSONObject jsonObject = JSONUtilities.createJSON();

			writeRootEntityToJSON(jsonObject,options);
			jsonObject.put("className",getClassName());
			jsonObject.put("priority",getPriority());
			jsonObject.put("enabled",isEnabled());

			// Configuration changes are written only for exports, so a plain serialization carries
			// just the entity fields.
			if(options.isExport()) {
				writeConfigurationChangesToJSON(jsonObject);
			}
		
			return CompletableFuture.completedFuture(jsonObject);
		} catch (Exception e) {
			return SerializationUtilities.createExceptionalFuture(e);
		}
	}
	
	@Override
	public final CompletableFuture<Element> toXML(Document doc, String name, SerializationOptions options) {
		ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
		ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		
		try {
			Element element = doc.createElement(name);

			writeRootEntityToXML(element, options);	
			
			element.setAttribute("className",getClassName());
			// XML attributes are text, so priority and enabled are written as strings such as "3"
			// and "true", and fromXML parses them back.
			element.setAttribute("priority",Integer.toString(getPriority()));
			element.setAttribute("enabled",Boolean.toString(isEnabled()));

			if(options.isExport()) {
				writeConfigurationChangesToXML(element);
			}
			
			return CompletableFuture.completedFuture(element);
		} catch (Exception e) {
			return SerializationUtilities.createExceptionalFuture(e);
		}
	}

	/*
	 * Compares two objects and returns the differences.
	 */
	@Override
	public DifferenceCollection getDifferences(IDiffableObject other) {
		// Starts from the inherited differences and adds the three fields only when other is a
		// DirectoryService; for any other type, only the root entity differences come back.
		DifferenceCollection difference = super.getDifferences(other);
		if (other instanceof DirectoryService) {
			DirectoryService otherDirectory = (DirectoryService)other;
			difference.checkStringDifference(this.getClassName(), otherDirectory.getClassName(), "className", this);
			difference.checkDifference(this.getPriority(), otherDirectory.getPriority(), "priority", this);
			difference.checkDifference(this.isEnabled(), otherDirectory.isEnabled(), "enabled", this);			
		}
		return difference;
	}
	
	// Some methods used by the active directory subclass are stubbed out in the base class so that 
	// we can use the AD proxy throughout the security subsystem without having to constantly check 
	// if it is of AD type
	
	/**
	 * Returns the list of possible groups of a given user; the base implementation returns an empty list
	 * @param username
	 * @param password
	 * @throws NamingException
	 */
	public List<String> getDomainGroups(String username, String password) throws NamingException, IOException {
		// Returns a new mutable list on each call, so a caller can add to it without touching
		// shared state.
		return new ArrayList<String>();
	}
	
	/**
	 * Returns the domain identifier of the extending Directory Service if one exists on this object.
	 * The base implementation returns the empty string
	 */
	public String getDomainIdentifier(){
		return "";
	}
	
	// Helper functions available to any subclasses
	
	static String encodeFilterString(String input) {
		// Escapes LDAP filter metacharacters through ESAPI, so a value can be placed inside a
		// filter such as (uid=value) as a literal.
		return ESAPI.encoder().encodeForLDAP(input);
	}
	
	protected static String buildLDAPServerURL(String protocol, String server, int port) {
		StringBuilder sb = new StringBuilder();
		sb.append(protocol);
		sb.append(':');
		sb.append("/");
		sb.append("/");
		sb.append(server);
		sb.append(':');
		sb.append(port);
		return sb.toString();
	}

	void markConfigurationError(Logger logger, String msg) {
		logger.error("Directory Service Error: " + msg);
		// Only the in-memory flag is changed; nothing in this method persists it.
		_isEnabled = false;
	}
}
