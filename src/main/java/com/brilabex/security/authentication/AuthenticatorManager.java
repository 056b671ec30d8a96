/*
 * Keeps one lazily created manager that owns the collection of authenticator entities and two
 * priority-sorted views of it. Entities implementing ISecurityClaimsAuthenticator go to the claims
 * list searched by findSecurityClaimsAuthenticator. All others go to the HTTP list returned by
 * getOrderedAuthenticators, except that the one named BrilabexSSOAuthenticator is kept only while
 * the thread's SSO context reports SSO enabled. Both lists are rebuilt from the whole collection
 * after initialization and after each successful create, update, delete and patch insert, and
 * swapped in through volatile fields. Create and update write to storage before the in-memory
 * collection.
 */
package com.brilabex.security.authentication;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.communications.common.SecurityClaims;
import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.provider.IRootEntityModelProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.ContextType;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

public final class AuthenticatorManager extends BaseManager {
	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully constructed manager
	 * to other threads.
	 */
	private static volatile AuthenticatorManager singleton = null;
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(AuthenticatorManager.class);
	private static Logger _seclogger = LogUtilities.getInstance().getSecurityLogger(AuthenticatorManager.class);
	/**
	 * Only ever replaced as a whole by generateOrderedAuthenticatorsList; volatile makes the new
	 * list visible to readers on other threads.
	 */
	private volatile List<Authenticator> _orderedHttpAuthenticators;
	private volatile List<Authenticator> _orderedSecurityClaimsAuthenticators;

	private AuthenticatorManager() {
		_orderedHttpAuthenticators = new ArrayList<>();
		_orderedSecurityClaimsAuthenticators = new ArrayList<>();
		// Both relationship types are set before initializeAvatar is called.
		_collectionType = RelationshipTypes.BrilabexRelationshipTypes.Authenticators;
		_entityType = RelationshipTypes.BrilabexRelationshipTypes.Authenticator;

		initializeAvatar();
	}

	@Override
	public void initializeCollection(boolean migratePrePPBPasswords) {
		super.initializeCollection(migratePrePPBPasswords);

		// Each authenticator is initialized on its own; a failure is logged by name and the loop
		// goes on, so one broken authenticator does not stop the rest.
		for (RootEntity entity : getEntityCollection().values()) {
			Authenticator auth = (Authenticator) entity;
			try {
				auth.initializeEntity(ContextType.NONE);
			} catch (Exception e) {
				_logger.error("Unable To Initialize Authenticator [" + auth.getName() + "] : " + e.getMessage());
			}
		}
		// The lists are built after the loop, so authenticators that failed to initialize are
		// still included.
		generateOrderedAuthenticatorsList();
	}

	/**
	 * Returns the current list, not a copy. A rebuild fills a new list and then replaces it.
	 */
	public List<Authenticator> getOrderedAuthenticators() {
		return _orderedHttpAuthenticators;
	}

	private void generateOrderedAuthenticatorsList() {
		// New lists are filled locally and assigned only at the end, so a reader of the fields
		// never sees a half-built or unsorted list.
		List<Authenticator> orderedHttpAuthenticators = new ArrayList<>();
		List<Authenticator> orderedSecurityClaimsAuthenticators = new ArrayList<>();

		for (RootEntity entity : getEntityCollection().values()) {
			Authenticator authenticator = (Authenticator) entity;
			// A claims authenticator goes only to the claims list, is never offered to HTTP
			// requests, and skips the SSO name check below.
			if (authenticator instanceof ISecurityClaimsAuthenticator) {
				orderedSecurityClaimsAuthenticators.add(authenticator);
			} else {
				boolean shouldAdd = true;

                try {
                    // Matched by name, ignoring case; whether it joins the HTTP list depends on
                    // the SSO context of whichever thread triggers the rebuild.
                    if (authenticator.getName().equalsIgnoreCase("BrilabexSSOAuthenticator")) {
                        shouldAdd = false;

                        if (ThreadLocalContext.getSSOContext().isSSOEnabled()) {
                        	shouldAdd = true;

							_seclogger.debug("Adding BrilabexSSOAuthenticator to ordered authenticators list");
						}
                    }
                } catch (Throwable t) {
                    // If the check throws, shouldAdd keeps its last value: true when getName
                    // itself failed, false when the name had already matched.
                    _seclogger.error("Error occurred determining if should add BrilabexSSOAuthenticator to order list");
                }

                if(shouldAdd) {
					orderedHttpAuthenticators.add((Authenticator) entity);
				}
			}
		}
		// Ascending by priority, e.g. priorities 5, 1, 3 give the order 1, 3, 5; Collections.sort
		// is stable, so equal priorities keep the collection's iteration order.
		Collections.sort(orderedHttpAuthenticators, new AuthenticatorComparator());
		Collections.sort(orderedSecurityClaimsAuthenticators, new AuthenticatorComparator());
		_orderedHttpAuthenticators = orderedHttpAuthenticators;
		_orderedSecurityClaimsAuthenticators = orderedSecurityClaimsAuthenticators;
	}

	@Override
	public CompletableFuture<Authenticator> fromJSON(JSONObject jsonObject, SerializationOptions options) {
		return Authenticator.fromJSON(jsonObject, options);
	}

	@Override
	public CompletableFuture<Authenticator> fromXML(Element element, SerializationOptions options) {
		return Authenticator.fromXML(element, options);
	}

	/**
	 * The unlocked read skips the lock once the manager exists; the second check inside the lock
	 * stops two threads from both constructing it.
	 */
	public static AuthenticatorManager getInstance() {
		if (singleton == null) {
			synchronized (AuthenticatorManager.class) {
				if (singleton == null) {
					singleton = new AuthenticatorManager();
				}
			}
		}
		return singleton;
	}

	@Override
	public Authenticator getSkeletonInstance() throws Exception {
		// Anonymous authenticator that matches no request and whose authenticate and challenge
		// methods do nothing.
		return new Authenticator() {
			@Override
			public boolean matchesAuthRequest(HttpServletRequest httpRequest) throws AuthenticatorException {
				return false;
			}

			@Override
			public void authenticate(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws AuthenticatorException {
			}

			@Override
			public void authenticate(HttpServletRequest httpRequest, HttpServletResponse httpResponse, FilterChain chain) throws AuthenticatorException {

			}

			@Override
			public void issueAuthenticationChallenge(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws AuthenticatorException {
			}
		};
	}

	@Override
	public IRootEntityModelProvider<Authenticator> getModelProvider() throws Exception {
		return PlatformSubsystem.getModelProvider().getAuthenticatorModelProvider();
	}

	@Override
	public Authenticator getEntity(String name) {
		return (Authenticator) super.getEntity(name);
	}

	@Override
	public Authenticator getEntityDirect(String name) {
		return (Authenticator) super.getEntityDirect(name);
	}

	/**
	 * Returns the first claims authenticator in priority order that accepts the claims, or null
	 * when none does; an exception from a matcher stops the search and propagates.
	 */
	public ISecurityClaimsAuthenticator findSecurityClaimsAuthenticator(SecurityClaims securityClaims) throws AuthenticatorException {
		for (Authenticator authenticator : _orderedSecurityClaimsAuthenticators) {
			ISecurityClaimsAuthenticator secClaimsAuth = (ISecurityClaimsAuthenticator) authenticator;

			if (secClaimsAuth.matchesAuthRequest(securityClaims)) {
				return secClaimsAuth;
			}
		}
		return null;
	}

	@Override
	protected void handleDeleteOrPatchRemoveEntity(String authenticatorID, ContextType contextType) throws Exception {
		// Looked up by the key passed in, while create and update store entries under the
		// authenticator name.
		Authenticator authenticator = (Authenticator) getEntityCollection().get(authenticatorID);
		if (authenticator == null)
			throw new Exception("Authenticator " + authenticatorID + " Does Not Exist - Cannot Delete");

		try {
			// Secondary operations leave storage untouched
			if (!contextType.isSecondaryOperation()) {
				getModelProvider().deleteFromStorage(authenticator);
			}
			// If the storage delete throws, the entry stays in the collection and the error is
			// logged and rethrown.
			getEntityCollection().remove(authenticatorID);
		} catch (Exception ex) {
			_logger.warn("Unable to delete Authenticator: [" + authenticatorID + "] " + ex.getMessage());
			throw ex;
		}
		// Reached only after a successful removal, because the catch rethrows.
		generateOrderedAuthenticatorsList();
	}

	@Override
	protected void handleCreateEntity(RootEntity entity) throws Exception {
		Authenticator authenticator = (Authenticator) entity;
		// Only these four built-in types start enabled; any other authenticator is stored
		// disabled, whatever enabled state it arrived with.
		if (        !(authenticator instanceof BrilabexBasicAuthenticator)
				 && !(authenticator instanceof BrilabexAppKeyAuthenticator)
				 && !(authenticator instanceof BrilabexFormAuthenticator)
				 && !(authenticator instanceof BrilabexHttpBasicAuthenticator)) {
			//all custom authenticators to be disabled by default
			authenticator.setEnabled(false);
		} else {
			authenticator.setEnabled(true);
		}
		// Duplicate names are rejected before storage is touched.
		Authenticator existingAuthenticator = (Authenticator) getEntityCollection().get(authenticator.getName());
		if (existingAuthenticator != null)
			throw new Exception("Authenticator " + authenticator.getName() + " Already Exists");

		try {
			// Storage is written first; if it throws, the collection is unchanged and the new
			// exception carries only the message, not the original cause.
			getModelProvider().toStorage(authenticator);

			getEntityCollection().put(authenticator.getName(), authenticator);
			_logger.debug("*** Authenticator added successfully ***..");
		} catch (Exception ex) {
			throw new Exception("Unable to create Authenticator: " + ex.getMessage());
		}
		generateOrderedAuthenticatorsList();
	}

	@Override
	protected void handleUpdateEntity(RootEntity existingEntity, RootEntity entity) throws Exception {
		Authenticator authenticator = (Authenticator) entity;
		Authenticator existingAuthenticator = (Authenticator) getEntityCollection().get(authenticator.getName());
		if (existingAuthenticator == null)
			throw new Exception("Authenticator " + authenticator.getName() + " Does Not Exist");

		try {
			// The new entity takes the stored ID, then replaces the old entry under the same name.
			authenticator.setID(existingAuthenticator.getID());
			getModelProvider().toStorage(authenticator);

			getEntityCollection().put(authenticator.getName(), authenticator);
			_logger.debug("*** Authenticator updated successfully ***..");
		} catch (Exception ex) {
			throw new Exception("Unable to update Authenticator: " + ex.getMessage());
		}
		generateOrderedAuthenticatorsList();
	}

	@Override
	protected void handlePostPatchInsertEntity(RootEntity entity, ContextType contextType) {
		super.handlePostPatchInsertEntity(entity, contextType);
		// Runs the base handling first, then rebuilds both lists so the inserted authenticator is
		// placed by priority.
		generateOrderedAuthenticatorsList();
	}

	public class AuthenticatorComparator implements Comparator<Authenticator> {
		@Override
		public int compare(Authenticator authenticator1, Authenticator authenticator2) {
			// Lower priority values sort first; both values are boxed to use Integer.compareTo.
			Integer priority1 = new Integer(authenticator1.getPriority());
			Integer priority2 = new Integer(authenticator2.getPriority());
			return priority1.compareTo(priority2);
		}
	}
}
