/*
 * Issues short-lived, single-use keys for the user in the current thread's security context, and
 * redeems them. createNonce builds a description from the client ID and the user name and passes
 * it to createNonceKey. That method checks the name, the context and the user, and refuses the
 * superuser and the system user. It then builds a key that expires in 15 seconds, warns if the
 * user is administrative, and stores the key in a shared cache under a random UUID. consume takes
 * a key out of that cache in one step and throws NotAuthorizedException if the key is missing,
 * cannot be removed or is invalid.
 */
package com.brilabex.system.managers;

import com.brilabex.cache.CacheProvider;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.communications.server.security.NotAuthorizedException;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.security.applicationkeys.NonceKey;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.users.User;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.cache.Cache;
import javax.cache.CacheException;

import org.joda.time.DateTime;
import org.slf4j.Logger;

public final class NonceKeyManager {

    private static final String UNAUTHORIZED_CREDENTIALS = "Unauthorized credentials";
    private static final String MISSING_KEY = "Missing application key!";

    private static Logger LOGGER = LogUtilities.getInstance().getApplicationLogger(NonceKeyManager.class);
    private static Logger SECURITY_LOGGER = LogUtilities.getInstance().getSecurityLogger(NonceKeyManager.class);

    /**
     * Marked volatile so the double-checked locking in getInstance never hands another thread a
     * reference to a partly built instance.
     */
    private static volatile NonceKeyManager singleton;

    /**
     * One cache per process, reached through the singleton, so a key created on one request thread
     * can be consumed on another.
     */
    private final Cache<String, NonceKey> nonceKeyCache = CacheProvider.getInstance().getCache("nonceKeyManager_nonceKeyCache");

    private NonceKeyManager() {}

    public static NonceKeyManager getInstance() {
        if (singleton == null) {
            synchronized (NonceKeyManager.class) {
                if (singleton == null) {
                    singleton = new NonceKeyManager();
                }
            }
        }
        return singleton;
    }

    public NonceKey createNonce(final String appKeyName, final String clientId) throws InvalidRequestException {
        final String userName = ThreadLocalContext.getSecurityContext().getName();
        // Example: clientId "web" and user "u1" give the description "Client app key for web and
        // u1".
        return createNonceKey(appKeyName, "Client app key for " + clientId + " and " + userName, clientId);
    }

    public NonceKey consume(String keyId) throws NotAuthorizedException {
        if (keyId == null) {
            throw new NotAuthorizedException(RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED, UNAUTHORIZED_CREDENTIALS);
        }
        NonceKey key = null;
        try {
            // getAndRemove reads and deletes in one call, so two requests presenting the same ID
            // cannot both receive the key. Removal happens before the validity check, so an
            // expired key is discarded as well.
            key = nonceKeyCache.getAndRemove(keyId);
        } catch (CacheException e) {
            SECURITY_LOGGER.error("Rejecting NonceKey [{}] since it could not be removed from cache", keyId, e);
            throw new NotAuthorizedException(RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED, UNAUTHORIZED_CREDENTIALS);
        }
        // A null result means the ID was never stored or was already consumed; this case reports
        // MISSING_KEY rather than the generic message.
        if (key == null) {
            SECURITY_LOGGER.error("Rejecting NonceKey [{}] since it was not found in cache", keyId);
            throw new NotAuthorizedException(RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED, MISSING_KEY);
        }
        // Failure details go only to the security log; the caller sees just
        // UNAUTHORIZED_CREDENTIALS.
        if (!key.isValidKey()) {
            SECURITY_LOGGER.error("Rejecting NonceKey [{}] since it was invalid: expired={} userValid={} user={}",
                    keyId, key.isExpired(), key.isUserValid(), key.getUserNameReference());
            throw new NotAuthorizedException(RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED, UNAUTHORIZED_CREDENTIALS);
        }
        SECURITY_LOGGER.debug("NonceKey [{}] consumed and removed", keyId);
        return key;
    }

    /**
     * Checks run in a fixed order, each failing with its own status: empty name gives bad request,
     * missing context or user gives invalid session, then the name format is validated, then an
     * unknown or reserved user gives not acceptable.
     */
    private NonceKey createNonceKey(final String name, final String description, final String clientName)
            throws InvalidRequestException {
        if (StringUtilities.isNullOrEmpty(name)) {
            throw new InvalidRequestException("The parameter name cannot be empty", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }

        // Check for the security context
        SecurityContext currentContext = ThreadLocalContext.getSecurityContext();
        if (currentContext == null) {
            throw new InvalidRequestException("No security context found", RESTAPIConstants.StatusCode.STATUS_INVALID_SESSION);
        }

        // Get the user
        String currentUser = currentContext.getName();
        if (currentUser == null) {
            throw new InvalidRequestException("No current user found in this security context", RESTAPIConstants.StatusCode.STATUS_INVALID_SESSION);
        }

        // Validate the key name
        EntityUtilities.validateEntityName(name);

        // The user is looked up by the name from the security context, so the key belongs to the
        // caller and not to anyone named in the arguments.
        User user = UserManager.getInstance().getEntity(currentUser);
        if (user == null) {
            throw new InvalidRequestException("User [" + currentUser + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
        // Both helpers log an error before returning true, so a refused user is recorded even
        // though only the exception reaches the caller.
        if (isSuperUser(user.getName()) || isSystemLevelUser(user.getName())) {
            throw new InvalidRequestException(user + " cannot be assigned to NonceKey", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        // Create the new nonce key
        NonceKey nonceKey = createNewKey(name, description, user.getName(), clientName);

        // If the admin role was assigned to the nonce key, log it here
        updateLogIfUserIsAdministrator(nonceKey);

        // Add the key to the cache
        nonceKeyCache.put(nonceKey.getKeyID(), nonceKey);
        return nonceKey;
    }

    private NonceKey createNewKey(String name, String description, String user, String clientName)
            throws InvalidRequestException {

        NonceKey key = new NonceKey();
        key.setKeyID(generateKeyId());
        key.setName(name);

        if (description != null) {
            key.setDescription(description);
        }

        key.setUserNameReference(user);

        if (clientName != null) {
            key.setClientName(clientName);
        }

        // The key expires 15 seconds from now
        long expirationDateInMilliseconds = System.currentTimeMillis()
                + TimeUnit.SECONDS.toMillis(15L);
        key.setExpirationDate(new DateTime(expirationDateInMilliseconds));
        return key;
    }

    /**
     * Helper method to generate KeyId identifiers.
     *
     * @return a random UUID string
     */
    private String generateKeyId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Builds a fresh user context from the stored user name only to test for an administrative
     * account; if building it throws InvalidRequestException, nothing is logged and key creation
     * still goes ahead.
     */
    private void updateLogIfUserIsAdministrator(final NonceKey nonceKey) {
        try {
            String userNameReference = nonceKey.getUserNameReference();
            SecurityContext securityContext = SecurityContext.createUserContext(userNameReference);
            if (securityContext.isAdministrativeAccount()) {
                SECURITY_LOGGER.warn("NonceKey [{}] was assigned an administrative User [{}].", nonceKey.getName(), userNameReference);
            }
        } catch (InvalidRequestException ex) {
            // Unknown user; nothing to log
        }
    }

    /**
     * Matches by exact, case-sensitive name against the superuser context's entity name;
     * isSystemLevelUser does the same with the system user context.
     */
    private boolean isSuperUser(String userName) {
        SecurityContext securityContext = SecurityContext.createSuperUserContext();
        if (userName.equals(securityContext.getEntityName())) {
            LOGGER.error("SuperUser [{}] cannot be assigned to NonceKey", userName);
            return true;
        }
        return false;
    }

    private boolean isSystemLevelUser(String userName) {
        SecurityContext securityContext = SecurityContext.createSystemUserContext();
        if (userName.equals(securityContext.getEntityName())) {
            LOGGER.error("System user [{}] cannot be assigned to NonceKey", userName);
            return true;
        }
        return false;
    }
}
