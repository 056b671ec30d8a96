/*
 * Supplies the shared base for request authenticators. It holds persisted settings (class name,
 * enabled flag, priority), two unpersisted flags, an authentication type and a credentials object.
 * It routes the filter-chain form of authenticate to the two-argument form that subclasses
 * implement. EnableAuthenticator and DisableAuthenticator check update permission, flip the flag
 * and push it to the thing model provider when the entity has an ID. fromXML and fromJSON read the
 * settings into a no-op anonymous subclass; the final toXML and toJSON write the same three values
 * plus base entity data, and getDifferences compares them.
 */
package com.brilabex.security.authentication;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.entities.ServiceProviderEntity;
import com.brilabex.entities.annotations.ModelProperty;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.system.ContextType;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.types.BaseTypes;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.concurrent.CompletableFuture;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@BrilabexExtensionApiClass(since = { 6, 6 })
public abstract class Authenticator extends ServiceProviderEntity implements IAuthenticator {
	// Shared by every instance and subclass and exposed through the getters below, so subclasses
	// log to the application, security and error channels under this class's name.
	protected static Logger _applicationLogger = LogUtilities.getInstance().getApplicationLogger(Authenticator.class);
	protected static Logger _securityLogger = LogUtilities.getInstance().getSecurityLogger(Authenticator.class);
	protected static Logger _errorLogger = LogUtilities.getInstance().getErrorLogger(Authenticator.class);
	
	// Persisted and serialized under "className". fromXML rejects an empty value, although the
	// default here is empty.
	@ModelProperty(key = "className", dbtype = BaseTypes.STRING)
	private String _className = "";
	public String getClassName() { return this._className; }
	public void setClassName(String value) { this._className = value; }
	
	@ModelProperty(key = "enabled", dbtype = BaseTypes.BOOLEAN)
	private boolean _isEnabled = false; 	
	// Defaults to 1, the same fallback fromXML and fromJSON use when the value is missing or
	// unreadable.
	@ModelProperty(key = "priority", dbtype = BaseTypes.INTEGER)
	private int _priority = 1;
	// This flag and the next carry no ModelProperty. They are not written by toJSON or toXML here,
	// nor compared in getDifferences.
	private boolean _requiresChallenge = false;
	private boolean _supportsSession = false;
	
	// No constructor here sets it, so it stays null until setAuthenticationType is called. Like
	// the two flags, it is left out of serialization and diffing.
	private AuthenticationType _AuthenticationType; 
	protected BrilabexUserNamePasswordCredentials _credentials = null;

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	protected Authenticator() {
		// Starts with a no-argument credentials object, so getCredentials does not return null
		// before either setCredentials overload replaces it.
		this._credentials = new BrilabexUserNamePasswordCredentials();
	}

	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public RelationshipTypes.BrilabexRelationshipTypes getEntityType() {
		return RelationshipTypes.BrilabexRelationshipTypes.Authenticator;
	}
	
	@Override
	@BrilabexExtensionApiMethod(since = { 9, 0 })
	public void initializeEntity(ContextType contextType) throws Exception {
		updateConfigurationTableStructure(contextType);
		super.initializeEntity(contextType);
	}
	
	@Override
	@BrilabexExtensionApiMethod(since = { 7, 4 })
	public void authenticate(HttpServletRequest httpRequest, HttpServletResponse httpResponse, FilterChain chain) throws AuthenticatorException {
		// Ignores the filter chain and delegates to the two-argument authenticate. A subclass that
		// must pass the request on down the chain has to override this method.
		authenticate(httpRequest, httpResponse);
	}
	
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public Logger getApplicationLogger() { return _applicationLogger; }
	
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public Logger getSecurityLogger() { return _securityLogger; }
	
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public Logger getErrorLogger() { return _errorLogger; }

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public boolean getEnabled() { return this._isEnabled; }
	
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public void setEnabled(boolean value) { this._isEnabled = value; }
	
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public int getPriority() { return this._priority; }
	
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public void setPriority(int value) { this._priority = value; }
	
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public void setSupportsSession(boolean value) { this._supportsSession = value; }
	
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public boolean getSupportsSession() { return this._supportsSession; }
	
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public boolean getRequiresChallenge() { return this._requiresChallenge; }
	
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public void setRequiresChallenge(boolean value) { this._requiresChallenge = value; }
	
	@BrilabexExtensionApiMethod(since={6, 6})
	public void setAuthenticationType(AuthenticationType value) { this._AuthenticationType=value; }
	
	@BrilabexExtensionApiMethod(since={6, 6})
	public AuthenticationType getAuthenticationType() { return _AuthenticationType; }

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public BrilabexUserNamePasswordCredentials getCredentials() { return this._credentials; }

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public void setCredentials(String userName) { this._credentials = new BrilabexUserNamePasswordCredentials(userName); }
	
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public void setCredentials(String userName, String userPassword) { this._credentials = new BrilabexUserNamePasswordCredentials(userName, userPassword); }

	@BrilabexExtensionApiMethod(since = { 7, 0 })
	@BrilabexServiceDefinition(isLocalOnly = true, name = "DisableAuthenticator", description = "Disable this authenticator", category = "Lifecycle")	
	public void DisableAuthenticator() throws Exception {
		// Runs before the flag changes, so if the permission check throws, the instance is left
		// untouched.
		checkDesignTimeAuthorization(PermissionTypes.Update, ThreadLocalContext.getSecurityContext());
		this.setEnabled(false);
		// Without an ID the change stays in memory only; with one, the stored enabled state is
		// updated to match.
		if (hasID()) {
			PlatformSubsystem.getModelProvider().getThingModelProvider().setEnabled(getID(), getEnabled());
		}
	}

	// Mirror of DisableAuthenticator, with the flag set to true.
	@BrilabexExtensionApiMethod(since = { 7, 0 })
	@BrilabexServiceDefinition(isLocalOnly = true, name = "EnableAuthenticator", description = "Enable this authenticator", category = "Lifecycle")	
	public void EnableAuthenticator() throws Exception {
		checkDesignTimeAuthorization(PermissionTypes.Update, ThreadLocalContext.getSecurityContext());
		this.setEnabled(true);
		if (hasID()) {
			PlatformSubsystem.getModelProvider().getThingModelProvider().setEnabled(getID(), getEnabled());
		}
	}

	public static CompletableFuture<Authenticator> fromXML(Element element, SerializationOptions options) {
		try {
			// An anonymous subclass whose authentication methods do nothing and which never
			// matches a request; it serves only to hold the deserialized settings.
			Authenticator entity = new Authenticator() {
				@Override
				public boolean matchesAuthRequest(HttpServletRequest httpRequest) throws AuthenticatorException {
					return false;
				}

				@Override 
				public void authenticate(HttpServletRequest request, HttpServletResponse response) throws AuthenticatorException {
				}

				@Override
				public void authenticate(HttpServletRequest httpRequest, HttpServletResponse httpResponse, FilterChain chain) throws AuthenticatorException {
				}

				@Override
				public void issueAuthenticationChallenge(HttpServletRequest request, HttpServletResponse response) throws AuthenticatorException {
				}
			};

			// Base entity data is read first, then the three attributes this class owns.
			entity.readRootEntityFromXML(element, options);
			
			// class name
			String className = element.getAttribute("className");
			// A DOM element returns an empty string for a missing attribute. An absent or an empty
			// className therefore both end in the exceptional future returned by the outer catch.
			if (className.equalsIgnoreCase("")) {
				throw new Exception("className was not found");
			} else {
				entity.setClassName(className);
			}
			
			// enabled
			boolean enabled = false;
			try {
				// parseBoolean does not throw. Any value other than "true" in any letter case,
				// including a missing attribute, gives false.
				enabled = Boolean.parseBoolean(element.getAttribute("enabled"));
			} catch (Exception e) { }
			entity.setEnabled(enabled);
			
			// priority
			int priority = 1;
			try {
				// A missing or non-numeric attribute throws NumberFormatException, which is
				// swallowed so priority stays 1. For example "5" gives 5 and "high" gives 1.
				priority = Integer.parseInt(element.getAttribute("priority"));
			} catch (Exception e) {	}
			entity.setPriority(priority);
			
			return CompletableFuture.completedFuture(entity);
		} catch (Exception e) {
			return SerializationUtilities.createExceptionalFuture(e);
		}
	}

	public static CompletableFuture<Authenticator> fromJSON(JSONObject jsonObject, SerializationOptions options) {
		try {
			Authenticator entity = new Authenticator() {
				@Override
				public boolean matchesAuthRequest(HttpServletRequest httpRequest) throws AuthenticatorException {
					return false;
				}

				@Override 
				public void authenticate(HttpServletRequest request, HttpServletResponse response) throws AuthenticatorException {
				}

				@Override
				public void authenticate(HttpServletRequest httpRequest, HttpServletResponse httpResponse, FilterChain chain) throws AuthenticatorException {
				}

				@Override
				public void issueAuthenticationChallenge(HttpServletRequest request, HttpServletResponse response) throws AuthenticatorException {
				}
			};

			entity.readRootEntityFromJSON(jsonObject, options);
			
			// class name
			String className = jsonObject.getString("className");
			entity.setClassName(className);
			
			// enabled
			boolean enabled = jsonObject.optBoolean("enabled", false);
			entity.setEnabled(enabled);
			
			// priority
			int priority = jsonObject.optInt("priority", 1);
			entity.setPriority(priority);

			return CompletableFuture.completedFuture(entity);
		} catch (Exception e) {
			return SerializationUtilities.createExceptionalFuture(e);
		}
	}
	
	@Override
	public final CompletableFuture<JSONObject> toJSON(SerializationOptions options) {
		// Runs outside the try block, so anything it throws reaches the caller directly instead of
		// coming back as an exceptional future. The same holds for the checks in toXML.
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		try {
			JSONObject jsonObject = JSONUtilities.createJSON();
			writeRootEntityToJSON(jsonObject, options);
			jsonObject.put("className", getClassName());
			jsonObject.put("enabled", getEnabled());
			jsonObject.put("priority", getPriority());

			// Configuration changes are written only for exports; other serializations carry just
			// the entity data and the three settings.
			if (options.isExport()) {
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
			
			// Written as attributes with the same names fromXML reads, so a round trip keeps
			// className, enabled and priority.
			element.setAttribute("className", getClassName());
			element.setAttribute("enabled", Boolean.toString(getEnabled()));
			element.setAttribute("priority", Integer.toString(getPriority()));
			
			if (options.isExport()) {
				writeConfigurationChangesToXML(element);
			}
			
			return CompletableFuture.completedFuture(element);
		} catch (Exception e) {
			return SerializationUtilities.createExceptionalFuture(e);
		}
	}
	
	@Override
	public DifferenceCollection getDifferences(IDiffableObject other) {
		DifferenceCollection difference = super.getDifferences(other);
		
		// For an object that is not an Authenticator, the result holds only the base differences.
		// The two unpersisted flags and the authentication type are never compared.
		if(other instanceof Authenticator) {
			Authenticator otherAuth = (Authenticator) other;
			difference.checkStringDifference(this.getClassName(), otherAuth.getClassName(), "className", this);
			difference.checkDifference(this.getEnabled(), otherAuth.getEnabled(), "enabled", this);
			difference.checkDifference(this.getPriority(), otherAuth.getPriority(), "priority", this);
		}
		
		return difference;
	}
}
