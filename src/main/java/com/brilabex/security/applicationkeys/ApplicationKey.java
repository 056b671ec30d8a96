/*
 * Models an application key entity: a key ID tied to a user name, with a client name, an optional
 * IP whitelist and an expiration date. Each service setter updates the in-memory field, writes
 * only that field through the application key model provider when the key already has an ID, and
 * then rebuilds the key's dependency relationships. Validity combines expiry, the property decode
 * failures recorded during loading, and the state of the associated user. The JSON and XML readers
 * and writers round-trip the same five properties. When secrets must be stripped, or the key ID
 * failed to decode, the writers output an empty key ID.
 */
package com.brilabex.security.applicationkeys;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.DateUtilities;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.ServiceProviderEntity;
import com.brilabex.entities.annotations.ModelProperty;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.entities.scan.EntityDependencyContext;
import com.brilabex.entities.scan.EntityDependencyHelper;
import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.users.User;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.UserManager;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.system.subsystems.users.UserManagementSubsystem;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@BrilabexExtensionApiClass(since={6,6}, canInstantiate=true)
public class ApplicationKey extends ServiceProviderEntity {
	
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ApplicationKey.class);
	// Security log that receives the expiry and near-expiry notices from IsExpired.
	private static Logger _logInvalidAttempt = LogUtilities.getInstance().getSecurityLogger(ApplicationKey.class);
	
	// Warning window in days: IsExpired logs an upcoming expiry when less than this much time
	// remains.
	private static final long THIRTY_DAYS = 30L;

	@ModelProperty(key = "keyId", dbtype = BaseTypes.STRING)
	private String _keyID = "";
	
	@ModelProperty(key = "clientName", dbtype = BaseTypes.STRING)
	private String _clientName = "";
	
	@ModelProperty(key = "userNameReference", dbtype = BaseTypes.STRING)
	private String _userNameReference = "";
	
	@ModelProperty(key = "ipWhitelist", dbtype = BaseTypes.STRING)
	private String _ipWhitelist = "";
	
	// Rebuilt from _ipWhitelist by setIPWhitelist. An empty array means no whitelist is defined,
	// so validateIPAddress accepts every address.
	private String[] _permittedIPAddresses = new String[0]; //we want to cache the splitting of the whitelist
																						  //also used as an internal quick-check
	@ModelProperty(key = "expirationDate", dbtype = BaseTypes.DATETIME)
	private DateTime _expirationDate;
	
	//Names of the properties that could not be decoded.
	private Set<String> _propertyDecodeFailures = new HashSet<>();
	
	/*
	 * Service Methods
	 */
	
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name="SetClientName", description="Set the client name for this application key", category="ApplicationKeys")
	public void SetClientName(
			 @BrilabexServiceParameter(name="name", description="Client name", baseType="STRING") String name
			)
		throws Exception 
	{
		// The field is set before persisting because persistClientName reads the value back
		// through getClientName.
		setClientName(name);
		_logger.info("ApplicationKey " + getName() + " was updated");
		
		// A key with no ID yet changes only in memory. A stored key gets just this one field
		// written by the model provider.
		if (hasID()) {
			persistClientName();
		}
		
		// Removes and rebuilds this key's dependency relationships so the entity manager reflects
		// the new value.
		reinitializeDependencyRelationships();
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name="GetKeyID", description="Access the key ID", category="ApplicationKeys")
	@BrilabexServiceResult(name="KeyID", description="Key ID", baseType="STRING")
	public String GetKeyID() throws Exception {
		return getKeyID();
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name="GetUserName", description="Get the associated user name", category="ApplicationKeys")
	@BrilabexServiceResult(name="UserName", description="Key ID", baseType="STRING")
	public String GetUserName()
			throws Exception
	{
		// Returns the stored name as is, without checking that the user still exists.
		return getUserNameReference();
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name="SetUserName", description="Set the associated user name for this application key", category="ApplicationKeys")
	public void SetUserName(
			 @BrilabexServiceParameter(name="name", description="User name", baseType="USERNAME") String name
			)
		throws Exception 
	{
		// A null or empty name is ignored: nothing is set, persisted, logged or rebuilt.
		if (StringUtilities.isNonEmpty(name)) {
			// The user must exist before it is referenced. Otherwise the call fails with a
			// not-found status and the key is left unchanged.
			User user = UserManager.getInstance().getEntity(name);
			if (user == null) {
				throw new InvalidRequestException("User [" + name + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
			}
			
			setUserNameReference(name);
			
			_logger.info("ApplicationKey " + getName() + " was updated");
			
			if (hasID()) {
				persistUserNameReference();
			}
			
			// Rebuilding here drops the dependency on the previous user, because getDependencies
			// resolves the newly set name.
			reinitializeDependencyRelationships();
		}
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name="SetIPWhitelist", description="Set the IP whitelist for this application key", category="ApplicationKeys")
	public void SetIPWhitelist(
			 @BrilabexServiceParameter(name="list", description="IP whitelist (IP addresses ", baseType="STRING") String list
			)
		throws Exception 
	{
		// setIPWhitelist also recomputes the parsed address array, so validateIPAddress applies
		// the new list at once.
		setIPWhitelist(list);
		_logger.info("ApplicationKey " + getName() + " was updated");
		
		if (hasID()) {
			persistIPWhitelist();
		}
		
		reinitializeDependencyRelationships();
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name="SetExpirationDate", description="Set the expiration date", category="ApplicationKeys")
	public void SetExpirationDate(
			 @BrilabexServiceParameter(name="expirationDate", description="The expiration date of the application key", baseType="DATETIME") DateTime expirationDate
			)
		throws Exception 
	{
		// A null date is accepted and makes IsExpired report the key as never expiring.
		setExpirationDate(expirationDate);
		_logger.info("ApplicationKey " + getName() + " was updated");
		
		if (hasID()) {
			persistExpirationDate();
		}
		
		reinitializeDependencyRelationships();
	}
	
	/**
	 * Resets the expiration date to the default lifetime and persists it if the key is stored
	 * @throws Exception if the expiration date cannot be persisted
	 */
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name="ResetExpirationDateToDefault", description="Resets the expiration date to the default set in the UserManagementSubsystem configuration", category="ApplicationKeys")
	public void ResetExpirationDateToDefault() 
			throws Exception 
	{
		// Computes the new date from the configured lifetime, or uses the current time, before the
		// same persist and rebuild steps as the other setters.
		resetExpirationDateToDefault();
		_logger.info("ApplicationKey " + getName() + " was updated");
		
		if (hasID()) {
			persistExpirationDate();
		}
		
		reinitializeDependencyRelationships();
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name="GetExpirationDate", description="Get the expiration date", category="ApplicationKeys")
	@BrilabexServiceResult(name="ExpirationDate", description="The expiration date of the application key", baseType="DATETIME")
	public DateTime GetExpirationDate() {
		return getExpirationDate();
	}
	
	// Returns true only once the current time is past the expiration date. While the key is within
	// thirty days of expiring, it logs a notice but still returns false.
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name="IsExpired", description="Returns if the application key is expired", category="ApplicationKeys")
	@BrilabexServiceResult(name="expired", description="true if the application key is expired", baseType="BOOLEAN")
	public Boolean IsExpired() {
		// A key without an expiration date never expires.
		if(_expirationDate == null) {
			return false;
		}
		
		boolean result = false;
		
		// The number of millis since 1970
		final long currentTimeMillis = System.currentTimeMillis();
		final long expirationTimeMillis= _expirationDate.getMillis();
		// Thirty days is 2,592,000,000 ms, the width of the warning window.
		final long thirtyDaysInMillis = TimeUnit.DAYS.toMillis(THIRTY_DAYS);
		
		// Example: for a key expiring ten days from now, this test fails. The remaining
		// 864,000,000 ms is below the window, so a notice is logged and the result stays false.
		if (currentTimeMillis > expirationTimeMillis) {
			_logInvalidAttempt.info("Application key " + getName() + ", is invalid, expired at " + _expirationDate);
			result = true;
		} else if (thirtyDaysInMillis > expirationTimeMillis - currentTimeMillis) {
			_logInvalidAttempt.info("Application key " + getName() + ", will expire on " + _expirationDate);
			result = false;
		}
		return result;
	}

	/*
	 * Public Methods
	 */
	
	public String getClientName() {
		return _clientName;
	}
	
	public void setClientName(String clientName) {
		_clientName = clientName;
	}
	
	private void persistClientName() throws Exception {
		PlatformSubsystem.getModelProvider().getApplicationKeyModelProvider().setClientName(getID(), getClientName());
	}

	public String getKeyID() {
		return _keyID;
	}
	
	public void setKeyID(String id) {
		_keyID = id;
	}
	
	public String getUserNameReference() {
		return _userNameReference;
	}
	
	public void setUserNameReference(String userNameReference) {
		_userNameReference = userNameReference;
	}

	private void persistUserNameReference() throws Exception {
		PlatformSubsystem.getModelProvider().getApplicationKeyModelProvider().setUserNameReference(getID(), getUserNameReference());
	}
	
	public String getIPWhitelist() {
		return _ipWhitelist;
	}
	
	public void setIPWhitelist(String ipWhitelist) {
		_ipWhitelist = ipWhitelist;
		// Re-parses the whole list on every call, replacing the previous array.
		_permittedIPAddresses = StringUtilities.splitStringAndTrim(_ipWhitelist);
		for (int address = 0; address < _permittedIPAddresses.length; address++) {
			String permittedAddress = _permittedIPAddresses[address];
			// Example: in "10.0.*" the last '*' is at index 5, so the entry becomes "10.0.".
			// Entries with no '*', or with it at index 0 or 1, are kept unchanged and later
			// require an exact match.
			int wildcardPosition = permittedAddress.lastIndexOf('*');
			if (wildcardPosition > 1) {
				//keep the prefix up to and including the dot before the wildcard
				_permittedIPAddresses[address] = permittedAddress.substring(0, wildcardPosition);
			}
		}
	}
	
	// Any recorded failure makes isValidKey return false. A "keyId" failure makes toJSON and toXML
	// write an empty key ID.
	public void addPropertyDecodeFailure(String propertyName) {
		_propertyDecodeFailures.add(propertyName);
	}
	
	public void removePropertyDecodeFailure(String propertyName) {
		_propertyDecodeFailures.remove(propertyName);
	}
	
	public Set<String> getPropertyDecodeFailures() {
		// Returns a copy, so callers cannot change the recorded failures through it.
		return new HashSet<>(_propertyDecodeFailures);
	}
	
	private void persistIPWhitelist() throws Exception {
		PlatformSubsystem.getModelProvider().getApplicationKeyModelProvider().setIPWhitelist(getID(), getIPWhitelist());
	}
	
	public boolean validateIPAddress(String ipAddress) {
		if (_permittedIPAddresses.length > 0) { //a whitelist is defined
			for (String permittedAddress : _permittedIPAddresses) {
				if (permittedAddress.endsWith(".")) {
					//See if the caller's address starts with this permitted value
					if (ipAddress.startsWith(permittedAddress)) {
						return true;
					}
				} else if (ipAddress.equals(permittedAddress)) {
					return true;
				}
			}
			
			return false; //permitted addresses are defined, but we found none that match
		}
		
		//by default, all IP addresses are allowed
		return true;
	}

	public DateTime getExpirationDate() {
		return _expirationDate;
	}
	
	public void setExpirationDate(DateTime expirationDate) {
		_expirationDate = expirationDate;
	}
	
	private void persistExpirationDate() throws Exception {
		PlatformSubsystem.getModelProvider().getApplicationKeyModelProvider().setExpirationDate(getID(), getExpirationDate());
	}
	
	/**
	 * Sets the expiration date from the default lifetime in the UserManagementSubsystem, or to now if no default is available
	 */
	public void resetExpirationDateToDefault() {
		UserManagementSubsystem ums = UserManagementSubsystem.getSubsystemInstance();

		//without the user management subsystem there is no default, so we fall back to now
		if(ums == null) {
			//fall back to now
			_logger.error("UserManagementSubsystem not available. Setting application key expiration date to DateTime.now(). Please manually set the expiration date.");			
			_expirationDate = DateTime.now();
		}else {
			Long defaultAppKeyLifeTime = ums.getAppKeyLifeTime();
			// A missing configured lifetime falls back to the current time, just like a missing
			// subsystem, so the key becomes expired almost at once.
			if (defaultAppKeyLifeTime != null) {
				//add the default lifetime (in seconds) to the current time
				long lExpirationDate = DateTime.now().getMillis() + (defaultAppKeyLifeTime * 1000L);				
				_expirationDate = new DateTime(lExpirationDate);
			} else {
				//fall back to now
				_logger.error("UserManagementSubsystem not available. Setting application key expiration date to DateTime.now(). Please manually set the expiration date.");
				_expirationDate = DateTime.now();
			}			
		}
	}
	
	// Valid means not expired, no undecoded properties, and an associated user that exists, is
	// enabled and is not locked.
	public boolean isValidKey() {
		// Expired keys and keys with any undecoded property fail at once, before any user lookup.
		if (!(this.IsExpired() || this.getPropertyDecodeFailures().size() != 0)) {
			//if we didn't fail lets make sure there are no other issues
			User associatedUser;
			
			try {
				//even if its valid, we should make sure it is associated with a valid user!
				associatedUser = getAssociatedUser();
			}catch(Exception e) {
				_logger.debug("Application key {} invalid: no associated user", this.getName());
				return false;
			}
			
			// Both user conditions must hold. A locked user fails even if enabled, and the log
			// names which condition failed.
			if(associatedUser.isEnabled() && !associatedUser.isLocked()){
				_logger.debug("Application key {} is valid.", this.getName());
				return true;
			}else {
				_logger.debug("Application key {} invalid: user is {}", this.getName(), associatedUser.isLocked() ? "locked" : "disabled");
				return false;
			}
		}
		return false;
	}

	@BrilabexExtensionApiMethod(since={6,6})
	public User getAssociatedUser() throws Exception{
		// A missing user raises an exception instead of returning null. isValidKey catches it and
		// treats the key as invalid.
		User user = UserUtilities.findUserDirect(this.getUserNameReference());
		if(user == null) throw new Exception("Invalid User Account Assigned to Application Key");
		return user;
	}
	
	@Override
	@BrilabexExtensionApiMethod(since={6,6})
	public EntityReferenceTypeMap getDependencies() {
		EntityReferenceTypeMap dependencies = super.getDependencies();
		
		// The referenced user, when found, is added as a dependency. An unknown name adds nothing
		// and raises no error.
		User user = UserUtilities.findUserDirect(getUserNameReference());
		if (user != null) {
			dependencies.addMember(user);
		}
		
		return dependencies;
	}
	
	@Override
	public ValueCollection toValueCollection() {
		// Adds the five key properties to the base values, using the same names as the model
		// properties and the serialized forms.
		ValueCollection values = super.toValueCollection();
		values.put("keyId", new StringPrimitive(getKeyID()));
		values.put("clientName", new StringPrimitive(getClientName()));
        values.put("userNameReference", new StringPrimitive(getUserNameReference()));
        values.put("ipWhitelist", new StringPrimitive(getIPWhitelist()));
        values.put("expirationDate", new DatetimePrimitive(getExpirationDate()));
		return values;
	}
	
	@Override
	public InfoTable toInfoTable() {
		try {
			// Builds a one-row table of the ApplicationKey type. Any failure yields null instead
			// of an exception.
			InfoTable it = InfoTableInstanceFactory.createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.ApplicationKey);
			it.addRow(this.toValueCollection());
			return it;
		} catch(Exception ex) {
			return null;
		}
	}
	 
	@Override
	@BrilabexExtensionApiMethod(since={6,6})
	public RelationshipTypes.BrilabexRelationshipTypes getEntityType() {
		return RelationshipTypes.BrilabexRelationshipTypes.ApplicationKey;
	}
	 
	// Builds a key from an XML element. Any failure is returned as an exceptionally completed
	// future rather than thrown.
	public static CompletableFuture<ApplicationKey> fromXML(Element element, SerializationOptions options) {
		try {
			ApplicationKey applicationKey = new ApplicationKey();
			// Base entity fields are read first, then the key's own attributes.
			applicationKey.readRootEntityFromXML(element, options);
			applicationKey.setClientName(element.getAttribute("clientName"));
			applicationKey.setKeyID(element.getAttribute("keyId"));
			applicationKey.setUserNameReference(element.getAttribute("userNameReference"));
			
			String ipWhitelist = element.getAttribute("ipWhitelist");
			if (ipWhitelist == null) {
				ipWhitelist = "";
			}
			// Going through setIPWhitelist fills the parsed address array as well as the raw
			// string.
			applicationKey.setIPWhitelist(ipWhitelist);
			
			// A missing or empty expirationDate attribute gets the default lifetime instead of
			// staying null.
			fromStringToExiprationDate(applicationKey, element.getAttribute("expirationDate"));
			
			return CompletableFuture.completedFuture(applicationKey);
		} catch (Exception e) {
			return SerializationUtilities.createExceptionalFuture(e);
		}
	}

	public static CompletableFuture<ApplicationKey> fromJSON(JSONObject jsonObject, SerializationOptions options) {
		try {
			ApplicationKey applicationKey = new ApplicationKey();
			applicationKey.readRootEntityFromJSON(jsonObject, options);
			// clientName and userNameReference are read with getString, so a JSON object missing
			// either one yields a failed future. The other fields are optional.
			applicationKey.setClientName(jsonObject.getString("clientName"));
			applicationKey.setKeyID(jsonObject.optString("keyId"));
			applicationKey.setIPWhitelist(jsonObject.optString("ipWhitelist", ""));
			applicationKey.setUserNameReference(jsonObject.getString("userNameReference"));
			fromStringToExiprationDate(applicationKey, jsonObject.optString("expirationDate"));

			return CompletableFuture.completedFuture(applicationKey);
		} catch (Exception e) {
			return SerializationUtilities.createExceptionalFuture(e);
		}
	}

	@Override
	public final CompletableFuture<JSONObject> toJSON(SerializationOptions options) {
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		try {
			JSONObject jsonObject = JSONUtilities.createJSON();
			this.writeRootEntityToJSON(jsonObject, options);
			jsonObject.put("clientName", getClientName());
			// The key ID is written as an empty string when secrets must be stripped or when it
			// failed to decode. An exported key then carries no key ID.
			if(options.mustStripSecrets() || this.getPropertyDecodeFailures().contains("keyId")) {
				jsonObject.put("keyId", "");
			} else {
				jsonObject.put("keyId", getKeyID());
			}
			jsonObject.put("userNameReference", getUserNameReference());
			jsonObject.put("ipWhitelist", getIPWhitelist());
			jsonObject.put("expirationDate", DateUtilities.formatDateTime(this.GetExpirationDate()));
			// Configuration changes are written only for exports.
			if (options.isExport()) {
				this.writeConfigurationChangesToJSON(jsonObject);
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
			this.writeRootEntityToXML(element, options);
			element.setAttribute("clientName", getClientName());
			// Same blanking rule for the key ID as in toJSON.
			if(options.mustStripSecrets() || this.getPropertyDecodeFailures().contains("keyId")) {
				element.setAttribute("keyId", "");
			} else {
				element.setAttribute("keyId", getKeyID());
			}
			element.setAttribute("ipWhitelist", getIPWhitelist());
			element.setAttribute("userNameReference", getUserNameReference());
			element.setAttribute("expirationDate", DateUtilities.formatDateTime(this.GetExpirationDate()));
			if (options.isExport()) {
				this.writeConfigurationChangesToXML(element);
			}
			return CompletableFuture.completedFuture(element);
		}
		catch (Exception e) {
			return SerializationUtilities.createExceptionalFuture(e);
		}
	}
	
	@Override
	public DifferenceCollection getDifferences(IDiffableObject other) {
		DifferenceCollection difference = super.getDifferences(other);
		// Field differences are checked only when the other object is an ApplicationKey. Otherwise
		// only the base differences are returned.
		if (other instanceof ApplicationKey) {
			ApplicationKey otherKey = (ApplicationKey)other;
			difference.checkStringDifference(this.getClientName(), otherKey.getClientName(), "clientName", this); 
			difference.checkStringDifference(this.getKeyID(), otherKey.getKeyID(), "keyId", this);
			difference.checkStringDifference(this.getUserNameReference(), otherKey.getUserNameReference(), "userNameReference", this); 
			difference.checkStringDifference(this.getIPWhitelist(), otherKey.getIPWhitelist(), "ipWhitelist", this); 
			difference.checkDateDifference(this.getExpirationDate(), otherKey.getExpirationDate(), "expirationDate", this); 
		}
		return difference;
	}
	
	private void reinitializeDependencyRelationships() {
		// Existing relationships are removed before new ones are built, so a dependency on a user
		// that is no longer referenced does not remain.
		BrilaBexEntityManager.getInstance().removeDependencyRelationshipsForEntity(new EntityReference(this));
		BrilaBexEntityManager.getInstance().initializeDependencyRelationshipsForEntity(this);
	}

	private static void fromStringToExiprationDate(ApplicationKey applicationKey, String sExpirationDate) throws Exception {
		// An empty string arises from an absent XML attribute and from optString on a missing JSON
		// key.
		if (StringUtilities.isNullOrEmpty(sExpirationDate)) {
			// no stored expiration date: apply the default lifetime
			applicationKey.resetExpirationDateToDefault();
		} else {
			// DateTime.parse expects an ISO-8601 string. A malformed value throws, and fromXML or
			// fromJSON turns that into a failed future.
			applicationKey.setExpirationDate(DateTime.parse(sExpirationDate));
		}
	}

	@Override
	public void scanDependencies(EntityDependencyContext entityDependencyContext) throws Exception {
		super.scanDependencies(entityDependencyContext);
		// Runs the base entity scan first, then the scan specific to application keys.
		EntityDependencyHelper.scanApplicationKey(this, entityDependencyContext);
	}

}
