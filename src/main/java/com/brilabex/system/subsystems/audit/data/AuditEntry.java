/*
 * Holds one audit record that is either built fresh, stamped with the current time and tied to the
 * caller's user, or rebuilt from stored columns through from. For fresh entries, the user comes
 * from the thread's security context when one exists. Otherwise, for four login and
 * application-key message keys, it comes from the "user" message argument. Application-key
 * authentication entries first get "user" and "entityName" arguments looked up from the key. Every
 * read of the message arguments, including through toString and toValueCollection, strips the
 * sensitive keys first. The reference setters derive numeric user and entity ids, falling back to
 * 0.
 */
package com.brilabex.system.subsystems.audit.data;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.datastorage.IEntry;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.applicationkeys.ApplicationKey;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.users.User;
import com.brilabex.system.managers.ApplicationKeyManager;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.sql.Timestamp;

import org.joda.time.DateTime;
import org.slf4j.Logger;

public class AuditEntry implements IEntry {

    /**
     * The application logger records failed id extraction in the reference setters; the error
     * logger records failures while resolving the user of a fresh entry.
     */
    private static final Logger APPLICATION_LOGGER = LogUtilities.getInstance().getApplicationLogger(AuditEntry.class);
    private static final Logger ERROR_LOGGER = LogUtilities.getInstance().getErrorLogger(AuditEntry.class);

    /**
     * These message keys decide where a fresh entry's user comes from; the two application-key
     * ones also trigger argument enrichment.
     */
    private static final String CREDENTIAL_LOGIN_SUCCEEDED_AUDIT_MESSAGE = "com.brilabex.things.security.SecurityMonitorThing.LoginSucceeded.Audit";
    private static final String CREDENTIAL_LOGIN_FAILED_AUDIT_MESSAGE = "com.brilabex.things.security.SecurityMonitorThing.LoginFailed.Audit";
    private static final String APPLICATION_KEY_SUCCEEDED_AUDIT_MESSAGE = "com.brilabex.things.security.SecurityMonitorThing.ApplicationKeySucceeded.Audit";
    private static final String APPLICATION_KEY_FAILED_AUDIT_MESSAGE = "com.brilabex.things.security.SecurityMonitorThing.ApplicationKeyFailed.Audit";

    /**
     * Removed from the stored argument collection by sanitizeMessageArgs, which mutates that
     * collection rather than a copy.
     */
    private static final String[] DATA_SENSITIVE_KEYS = {
            "applicationKey",
            "password"
    };

    private DateTime timestamp;

    private String id;

    private String category;
    private String messageKey;
    private String application;

    /**
     * Both ids are 0 when the matching reference has type Unknown or when its key token cannot be
     * read as a Long.
     */
    private long userId;
    private long entityId;

    private ValueCollection messageArgs;

    private EntityReference userReference;
    private EntityReference entityReference;

    /**
     * Entries built this way record "BrilaBexCore" as their application.
     */
    public AuditEntry(final String auditCategory, final String messageKey, final ValueCollection messageArgs) {
        // Delegates to the same path as the four-argument constructor, with a fixed application
        // name.
        this.initialize(auditCategory, messageKey, messageArgs, "BrilaBexCore");
    }

    public AuditEntry(final String auditCategory, final String messageKey, final ValueCollection messageArgs,
                      final String application) {
        this.initialize(auditCategory, messageKey, messageArgs, application);
    }

    /**
     * Rebuilds a stored entry without consulting the security context and without enriching or
     * sanitizing the arguments up front. The username, source and sourceType arguments are checked
     * for null by the reference setters called at the end.
     */
    private AuditEntry(final String id,
                       final Timestamp timestamp,
                       final String auditCategory,
                       final String messageKey,
                       final ValueCollection messageArgs,
                       final String username,
                       final String source,
                       final Short sourceType,
                       final String application) {

        ArgumentValidator.validateNotBlank(id, "Argument [id] cannot be null, empty or blank.");
        ArgumentValidator.validateNotNull(timestamp, "Argument [timestamp] cannot be null.");
        ArgumentValidator.validateNotBlank(auditCategory, "Argument [auditCategory] cannot be null, empty or blank.");
        ArgumentValidator.validateNotBlank(messageKey, "Argument [messageKey] cannot be null, empty or blank.");
        ArgumentValidator.validateNotNull(messageArgs, "Argument [messageArgs] cannot be null.");
        ArgumentValidator.validateNotBlank(application, "Argument [application] cannot be null, empty or blank.");

        this.id = id;
        this.timestamp = new DateTime(timestamp);
        this.category = auditCategory;
        this.messageKey = messageKey;
        this.messageArgs = messageArgs;
        this.application = application;

        this.setUserReference(username);
        this.setEntityReference(source, sourceType);
    }

    /**
     * initializeMessageArguments must run before initializeReferences, because for application-key
     * messages the "user" argument it adds is what initializeReferences then reads. The
     * application argument is not validated on this path.
     */
    private void initialize(final String auditCategory, final String messageKey, final ValueCollection messageArgs,
                            final String application) {
        ArgumentValidator.validateNotBlank(auditCategory, "Argument [auditCategory] cannot be null, empty or blank.");
        ArgumentValidator.validateNotBlank(messageKey, "Argument [messageKey] cannot be null, empty or blank.");

        initializeMessageArguments(auditCategory, messageKey, messageArgs);
        initializeReferences(messageKey, messageArgs);

        this.timestamp = new DateTime();
        this.category = auditCategory;
        this.messageKey = messageKey;
        this.application = application;
    }

    private void initializeMessageArguments(final String auditCategory,
                                            final String messageKey,
                                            final ValueCollection messageArgs) {

        if (messageArgs != null) {
            if ("audit.AuditCategory.Authentication".equals(auditCategory)
                    && (APPLICATION_KEY_SUCCEEDED_AUDIT_MESSAGE.equals(messageKey)
                    || APPLICATION_KEY_FAILED_AUDIT_MESSAGE.equals(messageKey))) {
                processDataBeforeAudit(messageArgs);
            }
            // The caller's collection is stored as is, not cloned, so enrichment here and later
            // sanitization on read both change the caller's object.
            this.messageArgs = messageArgs;
        } else {
            // A null argument collection becomes an empty one, so getMessageArgs never returns
            // null for fresh entries.
            this.messageArgs = new ValueCollection();
        }
    } // initializeMessageArguments(String, String, ValueCollection)

    /**
     * Reads the message key and arguments from the parameters, not the fields, so a null argument
     * collection reaches getStringValue here and throws into the catch below.
     */
    private void initializeReferences(String messageKey, ValueCollection messageArgs) {
        try {
            // check Security Context
            SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
            if (securityContext != null) {
                // A security context on the current thread takes priority over anything in the
                // message arguments.
                this.setUserReference(new EntityReference(securityContext.getReference()));
            } else {
                // no Security Context assigned, pulled user information from message arguments
                switch (messageKey) {
                    case CREDENTIAL_LOGIN_SUCCEEDED_AUDIT_MESSAGE:
                    case CREDENTIAL_LOGIN_FAILED_AUDIT_MESSAGE:
                    case APPLICATION_KEY_SUCCEEDED_AUDIT_MESSAGE:
                    case APPLICATION_KEY_FAILED_AUDIT_MESSAGE: {
                        // For an application-key message whose lookup failed, this name is the
                        // placeholder "No associated User" written by processDataBeforeAudit.
                        this.setUserReference(new EntityReference(messageArgs.getStringValue("user"), RelationshipTypes.BrilabexRelationshipTypes.User)
                        );
                        break;
                    }
                    default: {
                        this.setUserReference(new EntityReference());
                        break;
                    }
                }
            }
        } catch (Exception e) {
            this.setUserReference(new EntityReference());
            ERROR_LOGGER.error(e.getMessage());
        } finally {
            // Runs on every path, so a fresh entry always starts with a default-constructed entity
            // reference until setEntityReference is called.
            this.setEntityReference(new EntityReference());
        }
    } // initializeReferences(...)

    /**
     * Factory for entries read back from storage; it passes every value unchanged to the private
     * constructor, which validates them.
     */
    public static AuditEntry from(final String id,
                                  final Timestamp timestamp,
                                  final String auditCategory,
                                  final String messageKey,
                                  final ValueCollection messageArgs,
                                  final String username,
                                  final String source,
                                  final Short sourceType,
                                  final String application) {

        return new AuditEntry(
                id,
                timestamp,
                auditCategory,
                messageKey,
                messageArgs,
                username,
                source,
                sourceType,
                application
        );
    }

    /**
     * Unlike the category and key setters, the id setter does not validate its argument.
     */
    @Override
    public void setID(String id) {
        this.id = id;
    }

    @Override
    public String getID() {
        return this.id;
    }

    @Override
    public void setTimestamp(final DateTime timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public DateTime getTimestamp() {
        return this.timestamp;
    }

    public void setCategory(final String auditCategory) {
        ArgumentValidator.validateNotBlank(auditCategory, "Argument [auditCategory] cannot be null, empty or blank.");
        this.category = auditCategory;
    }

    public String getCategory() {
        return this.category;
    }

    public void setMessageKey(final String messageKey) {
        ArgumentValidator.validateNotBlank(messageKey, "Argument [messageKey] cannot be null, empty or blank.");
        this.messageKey = messageKey;
    }

    public String getMessageKey() {
        return this.messageKey;
    }

    /**
     * Cloning keeps the caller's collection untouched when sanitization removes keys; null becomes
     * an empty collection.
     */
    public void setMessageArgs(final ValueCollection messageArgs) {
        this.messageArgs = (messageArgs == null) ? new ValueCollection() : messageArgs.clone();
        if (this.messageArgs != null) {
            this.sanitizeMessageArgs();
        }
    } // setMessageArgs(ValueCollection)

    /**
     * Sanitizes on each read, so keys stored by the constructors or by from are removed the first
     * time anything reads the arguments.
     */
    public ValueCollection getMessageArgs() {
        this.sanitizeMessageArgs();
        return this.messageArgs;
    }

    /**
     * Wraps the name in a reference of type User, which then goes through the id extraction below.
     */
    public void setUserReference(final String name) {
        ArgumentValidator.validateNotNull(name, "Argument [name] cannot be null.");
        this.setUserReference(new EntityReference(name, RelationshipTypes.BrilabexRelationshipTypes.User));
    }

    /**
     * Resets userId to 0 before the lookup so an id from a previous reference never survives. A
     * token that is not a Long, or a failed lookup, is logged and leaves 0.
     */
    public void setUserReference(final EntityReference userReference) {
        ArgumentValidator.validateNotNull(userReference, "Argument [userReference] cannot be null.");
        this.userReference = userReference;

        this.userId = 0L;
        if (RelationshipTypes.BrilabexRelationshipTypes.Unknown != this.userReference.getType()) {
            try {
                this.userId = (Long) userReference.getReferenceDirect().getReferenceKey().token();
            } catch (Exception e) {
                APPLICATION_LOGGER.error("Failed to set User Id from reference for Audit Entry", e);
            }
        }
    }

    /**
     * Returns an empty string, never null, when no user reference is set or it is empty.
     */
    public String getUsername() {
        return this.userReference != null && !this.userReference.isEmpty() ? this.userReference.getName() : "";
    }

    public long getUserId() {
        return this.userId;
    }

    /**
     * Same rule as the user setter, with an extra case: when the referenced entity cannot be
     * found, a warning is logged and entityId stays 0.
     */
    public void setEntityReference(final EntityReference entityReference) {
        ArgumentValidator.validateNotNull(entityReference, "Argument [entityReference] cannot be null.");
        this.entityReference = entityReference;
        this.entityId = 0L;
        if (RelationshipTypes.BrilabexRelationshipTypes.Unknown != this.entityReference.getType()) {
            try {
                final RootEntity entity = entityReference.getReferenceDirect();
                if (entity != null) {
                    this.entityId = (Long) entity.getReferenceKey().token();
                } else {
                    APPLICATION_LOGGER.warn("Failed to set Entity Id from reference for Audit entry.  Entity not found {}", entityReference.toString());
                }
            } catch (Exception e) {
                APPLICATION_LOGGER.error("Failed to set Entity Id from reference for Audit entry", e);
            }
        }
    } // setEntityReference(EntityReference)

    /**
     * Both arguments are required; the Short type is converted by the EntityReference constructor.
     */
    public void setEntityReference(final String name, final Short type) {
        ArgumentValidator.validateNotNull(name, "Argument [name] cannot be null.");
        ArgumentValidator.validateNotNull(type, "Argument [type] cannot be null.");
        setEntityReference(new EntityReference(name, type));
    }

    public EntityReference getEntityReference() {
        return this.entityReference;
    }

    /**
     * Both constructor paths set a non-null entity reference and the setter rejects null, so this
     * does not see a null reference after construction.
     */
    public RelationshipTypes.BrilabexRelationshipTypes getEntityType() {
        return this.entityReference.getType();
    }

    /**
     * Falls back to an empty string in the same way as getUsername.
     */
    @Override
    public String getSource() {
        return this.entityReference != null && !this.entityReference.isEmpty() ? this.entityReference.getName() : "";
    }

    public long getSourceId() {
        return this.entityId;
    }

    /**
     * Accepts any value, including null, unlike the private constructor, which requires a
     * non-blank application.
     */
    public void setApplication(final String application) {
        this.application = application;
    }

    public String getApplication() {
        return this.application;
    } // getApplication()

    /**
     * Goes through getMessageArgs, so the printed arguments never show the sensitive keys, and
     * printing also removes them from the stored collection.
     */
    @Override
    public String toString() {
        final String DELIMITER = ", ";
        final String EQUALS = "=";

        final String PROP_MESSAGE_KEY = "messageKey";

        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("[").append(this.getClass().getSimpleName()).append(" ");
        stringBuilder.append("auditCategory").append(EQUALS).append(this.category).append(DELIMITER);
        stringBuilder.append(PROP_MESSAGE_KEY).append(EQUALS).append(this.messageKey).append(DELIMITER);
        stringBuilder.append("source").append(EQUALS).append(this.getSource()).append(DELIMITER);
        stringBuilder.append("user").append(EQUALS).append(this.getUsername()).append(DELIMITER);
        stringBuilder.append("messageArgs").append(EQUALS);
        try {
            stringBuilder.append(this.getMessageArgs().toJSON(new SerializationOptions()));
        } catch (Exception e) {
            // A serialization failure is written as a small JSON object carrying the exception
            // message, so toString itself does not throw on this step.
            stringBuilder.append("{\"error\": \"").append(e.getMessage()).append("\"}");
        }
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    private void sanitizeMessageArgs() {
        if (this.messageArgs != null) {
            for (String name : DATA_SENSITIVE_KEYS) {
                this.messageArgs.remove(name);
            }
        }
    } // sanitizeMessageArgs()

    /**
     * Looks up the application key named by the "applicationKey" argument and records its name and
     * associated user as plain arguments. Every lookup failure is swallowed. If the key is not
     * found, both placeholders are used. If the key is found but its user lookup throws,
     * entityName is the key's name and user is "No associated User". The "applicationKey" argument
     * itself is left here and removed only on a later read.
     */
    private void processDataBeforeAudit(ValueCollection args) {
        User associatedUser = null;
        ApplicationKey appKey = null;

        try {
            appKey = ApplicationKeyManager.getInstance().getApplicationKeyByKeyID(args.getStringValue("applicationKey"));
            associatedUser = appKey.getAssociatedUser();
        } catch (Exception e) {}

        String entityName = appKey != null ? appKey.getName() : "No AppKey";
        String user = associatedUser != null ? associatedUser.getName() : "No associated User";

        args.put("user", new StringPrimitive(user));
        args.put("entityName", new StringPrimitive(entityName));
    } // processDataBeforeAudit(ValueCollection)

    /**
     * Flattens the entry into named values for storage or output; the id is included only on
     * request. sourceType is the enum constant's name, and messageArgs is sanitized through
     * getMessageArgs before it becomes an info table.
     */
    public ValueCollection toValueCollection(boolean shouldReturnId) {
        ValueCollection entryValues = new ValueCollection();

        if (shouldReturnId) {
            entryValues.put("id", new StringPrimitive(this.getID()));
        }
        entryValues.put("timestamp", new DatetimePrimitive(this.getTimestamp()));
        entryValues.put("source", new StringPrimitive(this.getSource()));
        entryValues.put("sourceType", new StringPrimitive(this.getEntityReference().getType().name()));
        entryValues.put("auditCategory", new StringPrimitive(this.getCategory()));
        entryValues.put("user", new StringPrimitive(this.getUsername()));
        entryValues.put("message", new StringPrimitive(this.getMessageKey()));
        entryValues.put("messageArgs", new InfoTablePrimitive(this.getMessageArgs().toInfoTable()));
        entryValues.put("application", new StringPrimitive(this.getApplication()));

        return entryValues;
    } // toValueCollection(boolean)
}
