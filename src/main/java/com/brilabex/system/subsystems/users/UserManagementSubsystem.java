/*
 * Defines the platform subsystem that owns user, session, password, login-lockout and ThingGroup
 * permission settings, kept in nine configuration tables declared on the class and exposed as
 * platform services. initializeSubsystem reads the hash, application key, lockout, minimum-length
 * and self-bypass values once into cached fields. It then builds the password validator from those
 * values and the blacklists, registers user and session metrics, audits the ThingGroup delegation
 * flag and reinitializes ThingGroup caches. Setter services write a value and persist the tables;
 * several then push the change on, to the session timeout filter, the SessionInfo entity, the
 * audit log or the ThingGroup caches. Values read live from the tables, such as the timeout and
 * form-auth flag, show changes at once, while cached fields change only when initializeSubsystem,
 * migrate or SetUserServiceSelfBypass reassigns them.
 */
package com.brilabex.system.subsystems.users;

import ch.qos.logback.classic.Logger;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.StreamUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.ThingShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.metadata.collections.PropertyDefinitionCollection;
import com.brilabex.metrics.MetricInfo;
import com.brilabex.metrics.MetricsStateManager;
import com.brilabex.resources.sessioninfo.SessionInfo;
import com.brilabex.security.authentication.AuthenticationFilter;
import com.brilabex.security.users.User;
import com.brilabex.system.ApplicationContext;
import com.brilabex.system.BrilaBexServer;
import com.brilabex.system.managers.ResourceManager;
import com.brilabex.system.managers.ThingShapeManager;
import com.brilabex.system.managers.UserManager;
import com.brilabex.system.subsystems.Subsystem;
import com.brilabex.system.subsystems.SubsystemSingleton;
import com.brilabex.system.subsystems.audit.AuditSubsystem;
import com.brilabex.system.subsystems.audit.data.AuditEntry;
import com.brilabex.thinggroups.ThingGroupManager;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ConfigurationTableCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.LongPrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.utils.passwordvalidation.PasswordValidationResult;
import com.brilabex.utils.passwordvalidation.PasswordValidationResultDetail;
import com.brilabex.utils.passwordvalidation.PasswordValidationUtility;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;

/**
 * Declares nine configuration tables with ordinals 0 to 8. Only UserSessionShapes and
 * CustomPasswordBlackList are multi-row; the others hold a single row, which the code reads
 * through getFirstRow. The defaultValue aspects give the initial values, and the password and
 * permission defaults are built from the constants below, so changing a constant moves its default
 * here too. Field names must match the string constants, because the code reads every value by
 * those same keys.
 */
@BrilabexConfigurationTableDefinitions(
		tables = {
				@BrilabexConfigurationTableDefinition(
						name = UserManagementSubsystem.SESSION_TIMEOUT_SETTINGS,
						description = "Session Management Settings",
						isMultiRow = false,
						dataShape = @BrilabexDataShapeDefinition(
								fields = {
										@BrilabexFieldDefinition(
												name = "timeout",
												description = "Number of minutes to keep a session alive with no activity",
												baseType = "NUMBER",
												aspects = {"defaultValue:30", "friendlyName:Idle Session Timeout (min)"},
												ordinal = 0
										),
										@BrilabexFieldDefinition(
												name = UserManagementSubsystem.USER_SERVICE_SELF_BYPASS,
												description = "Allow users to call services on their own User entity regardless of permissions",
												baseType = "BOOLEAN",
												aspects = {"defaultValue:true", "friendlyName:Allow users to call services on their own User entity regardless of permissions"},
												ordinal = 1
										),
										@BrilabexFieldDefinition(
												name = UserManagementSubsystem.RESTRICT_CONCURRENT_USER_SESSIONS,
												description = "Restrict the number of concurrent logged in user sessions",
												baseType = "BOOLEAN",
												aspects = {"defaultValue:false", "friendlyName:Restrict the number of concurrent logged in user sessions"},
												ordinal = 2
										)
								}
						),
						ordinal = 0
				),
				@BrilabexConfigurationTableDefinition(
						name = UserManagementSubsystem.USER_SESSION_SHAPES,
						description = "User session shape settings",
						isMultiRow = true,
						dataShape = @BrilabexDataShapeDefinition(
								fields = {
										@BrilabexFieldDefinition(
												name = "name",
												description = "Thing shape name",
												baseType = "THINGSHAPENAME",
												aspects = "friendlyName:ThingShape Name",
												ordinal = 0
										),
								}
						),
						ordinal = 1
				),
				@BrilabexConfigurationTableDefinition(
						name = UserManagementSubsystem.HASH_SETTINGS,
						description = "Password Hash Settings",
						isMultiRow = false,
						dataShape = @BrilabexDataShapeDefinition(
								fields = {
										@BrilabexFieldDefinition(
												name = UserManagementSubsystem.HASH_ALGORITHM,
												description = "The hashing algorithm to use when generating hashes",
												baseType = "STRING",
												aspects = {"defaultValue:PBKDF2WithHmacSHA512", "selectOptions:PBKDF2WithHmacSHA1:PBKDF2WithHmacSHA1|PBKDF2WithHmacSHA512:PBKDF2WithHmacSHA512", "friendlyName:Hashing algorithm"},
												ordinal = 0
										),

										@BrilabexFieldDefinition(
												name = UserManagementSubsystem.HASH_SALT_SIZE_IN_BYTES,
												description = "The salt size to use when generating hashes",
												baseType = "INTEGER",
												aspects = {"defaultValue:64", "selectOptions:24:24|48:48|64:64", "friendlyName:Salt size in bytes"},
												ordinal = 1
										),
										@BrilabexFieldDefinition(
												name = UserManagementSubsystem.HASH_HASH_SIZE_IN_BYTES,
												description = "The size of the hash in bytes",
												baseType = "INTEGER",
												aspects = {"defaultValue:64", "selectOptions:24:24|48:48|64:64", "friendlyName:Hash size in bytes"},
												ordinal = 2
										),
										@BrilabexFieldDefinition(
												name = UserManagementSubsystem.HASH_ITERATION_COUNT,
												description = "The number of iterations to do when hashing, this is for slowness factor",
												baseType = "INTEGER",
												aspects = {"defaultValue:100000", "friendlyName:Hashing iterations"},
												ordinal = 3
										)
								}
						),
						ordinal = 2
				),
				@BrilabexConfigurationTableDefinition(
						name = UserManagementSubsystem.APPKEY_SETTINGS,
						description = "ApplicationKey Settings",
						isMultiRow = false,
						dataShape = @BrilabexDataShapeDefinition(
								fields = {
										@BrilabexFieldDefinition(
												name = UserManagementSubsystem.APPKEY_LIFETIME,
												description = "Number of seconds until an application key expires from its creation time",
												baseType = "LONG",
												aspects = {"defaultValue:86400", "friendlyName:Application Key Lifetime (sec)"},
												ordinal = 0
										)
								}
						),
						ordinal = 3
				),
				@BrilabexConfigurationTableDefinition(
						name = UserManagementSubsystem.AUTHENTICATION_SETTINGS,
						description = "Authentication Settings",
						isMultiRow = false,
						dataShape = @BrilabexDataShapeDefinition(
								fields = {
										@BrilabexFieldDefinition(
												name = UserManagementSubsystem.DEFAULT_TO_HTTP_FORM_AUTH,
												description = "Sets HTTP Form Authentication as the default fallback authentication mechanism",
												baseType = "BOOLEAN",
												aspects = {"defaultValue:false", "friendlyName:Sets HTTP Form Authentication as the default fallback mechanism"},
												ordinal = 0
										)
								}
						),
						ordinal = 4
				),
				@BrilabexConfigurationTableDefinition(
						name = UserManagementSubsystem.LOGIN_SETTINGS,
						description = "Login Lockout Settings",
						isMultiRow = false,
						dataShape = @BrilabexDataShapeDefinition(
								fields = {
										@BrilabexFieldDefinition(
												name = UserManagementSubsystem.LOGIN_ATTEMPTS_MAX,
												description = "Number of times the user can attempt to log in before their account is locked",
												baseType = "INTEGER",
												aspects = {"defaultValue:5", "friendlyName:Maximum Login Attempts"},
												ordinal = 0
										),

										@BrilabexFieldDefinition(
												name = UserManagementSubsystem.LOGIN_ATTEMPTS_RESET_MINUTES,
												description = "Number of minutes the user has to make their maximum login attempts",
												baseType = "INTEGER",
												aspects = {"defaultValue:5", "friendlyName:Minutes to Attempt Login"},
												ordinal = 1
										),
										@BrilabexFieldDefinition(
												name = UserManagementSubsystem.LOGIN_LOCKED_MINUTES,
												description = "Number of minutes user is locked out (0 = no limit)",
												baseType = "INTEGER",
												aspects = {"defaultValue:15", "friendlyName:Minutes Locked Out"},
												ordinal = 2
										)

								}
						),
						ordinal = 5
				),
				@BrilabexConfigurationTableDefinition(
						name = UserManagementSubsystem.PASSWORD_SETTINGS,
						description = "Configurable password settings",
						isMultiRow = false,
						dataShape = @BrilabexDataShapeDefinition(
								fields = {
										@BrilabexFieldDefinition(
												name = UserManagementSubsystem.PASSWORD_CONFIGURABLE_MIN_LENGTH_LABEL,
												description = "The configurable minimum password length, with the absolute minimum being " + UserManagementSubsystem.PASSWORD_ABSOLUTE_MIN_LENGTH + " characters",
												baseType = "INTEGER",
												aspects = {"defaultValue:" + UserManagementSubsystem.PASSWORD_SYSTEM_DEFAULT_MIN_LENGTH, "minimumValue:" + UserManagementSubsystem.PASSWORD_ABSOLUTE_MIN_LENGTH, "maximumValue:" + UserManagementSubsystem.PASSWORD_ABSOLUTE_MAX_LENGTH, "friendlyName:Minimum Password Length"},
												ordinal = 0
										),
										@BrilabexFieldDefinition(
												name = UserManagementSubsystem.PASSWORD_BLACKLIST_PARTIAL_MATCH,
												description = "Enabling will check if any password includes a value match from the blacklist",
												baseType = "BOOLEAN",
												aspects = {"defaultValue:false", "friendlyName:Password Blacklist Partial Match"},
												ordinal = 1
										),
										@BrilabexFieldDefinition(
												name = UserManagementSubsystem.PASSWORD_BLACKLIST_CASE_SENSITIVE,
												description = "Enabling will only flag password as invalid if string matches exact case of blacklist value",
												baseType = "BOOLEAN",
												aspects = {"defaultValue:false", "friendlyName:Password Blacklist Case Sensitive"},
												ordinal = 2
										)
								}
						),
						ordinal = 6
				),
				@BrilabexConfigurationTableDefinition(
						name = UserManagementSubsystem.CUSTOM_PASSWORD_BLACKLIST,
						description = "Additional blacklist values to use when validating a potential user password",
						isMultiRow = true,
						dataShape = @BrilabexDataShapeDefinition(
								fields = {
										@BrilabexFieldDefinition(
												name = "value",
												description = "Blacklist value",
												baseType = "STRING",
												aspects = "friendlyName:Value",
												ordinal = 0
										)
								}
						),
						ordinal = 7
				),
				@BrilabexConfigurationTableDefinition(
						name = UserManagementSubsystem.PERMISSIONS_MANAGEMENT,
						description = "Permissions Management",
						isMultiRow = false,
						dataShape = @BrilabexDataShapeDefinition(
								fields = {
										@BrilabexFieldDefinition(
												name = UserManagementSubsystem.THINGGROUP_VISIBILITYPERMISSION_DELEGATION_ENABLED,
												description = "ThingGroup Visibility Permission Delegation Enabled",
												baseType = "BOOLEAN",
												aspects = {"defaultValue:" + UserManagementSubsystem.DEFAULT_THINGGROUP_VISIBILITY_PERM_DELEGATION_ENABLED, "friendlyName:ThingGroup Visibility Permission Delegation Enabled"},
												ordinal = 0
										),
										@BrilabexFieldDefinition(
												name = UserManagementSubsystem.THINGGROUP_DIRECTPARENTS_CACHE_MAX_SIZE,
												description = "ThingGroup Direct Parents Cache Max Size of entries",
												baseType = "LONG",
												aspects = {"defaultValue:" + UserManagementSubsystem.DEFAULT_THINGGROUP_DIRECTPARENTS_CACHE_MAXSIZE, "friendlyName:ThingGroup Direct Parents Cache Max Size of entries"},
												ordinal = 1
										),
										@BrilabexFieldDefinition(
												name = UserManagementSubsystem.THINGGROUP_DIRECTPARENTS_CACHE_CONCURRENCY_LEVEL,
												description = "ThingGroup Direct Parents Cache Concurrency Level",
												baseType = "INTEGER",
												aspects = {"defaultValue:" + UserManagementSubsystem.DEFAULT_THINGGROUP_DIRECTPARENTS_CACHE_CONCURRENCY_LEVEL, "friendlyName:ThingGroup Direct Parents Cache Concurrency Level"},
												ordinal = 2
										),
										@BrilabexFieldDefinition(
												name = UserManagementSubsystem.THINGGROUP_INHERITEDVISPERM_CACHE_MAX_SIZE,
												description = "ThingGroup Inherited Visibility Permissions Cache Max Size of entries",
												baseType = "LONG",
												aspects = {"defaultValue:" + UserManagementSubsystem.DEFAULT_THINGGROUP_INHERITEDVISPERM_CACHE_MAXSIZE, "friendlyName:ThingGroup Inherited Visibility Permissions Cache Max Size of entries"},
												ordinal = 3
										),
										@BrilabexFieldDefinition(
												name = UserManagementSubsystem.THINGGROUP_INHERITEDVISPERM_CACHE_CONCURRENCY_LEVEL,
												description = "ThingGroup Inherited Visibility Permissions Cache Concurrency Level",
												baseType = "INTEGER",
												aspects = {"defaultValue:" + UserManagementSubsystem.DEFAULT_THINGGROUP_INHERITEDVISPERM_CACHE_CONCURRENCY_LEVEL, "friendlyName:ThingGroup Inherited Visibility Permissions Cache Concurrency Level"},
												ordinal = 4
										)
								}
						),
						ordinal = 8
				)
		}
)
@BrilabexExtensionApiClass(since={7,2,0}, canInstantiate=true)
public class UserManagementSubsystem extends Subsystem {
	
	// This single-row table also carries the userServiceSelfBypass and
	// restrictConcurrentUserSessions flags, so both are read and written under this table name.
	public static final String SESSION_TIMEOUT_SETTINGS = "SessionTimeout";

	// Single-row lockout table. validateLogoutSettings checks its three integer fields and
	// initializeSubsystem caches them.
	public static final String LOGIN_SETTINGS = "LoginLockoutSettings";

	public static final String LOGIN_ATTEMPTS_MAX = "loginAttemptsMax";

	public static final String LOGIN_ATTEMPTS_RESET_MINUTES = "loginAttemptsResetMinutes";

	public static final String LOGIN_LOCKED_MINUTES = "loginLockedMinutes";
	
	// Default for the configurable minimum length, and the figure getPasswordPolicy reports when
	// no configured minimum is cached.
	public static final int PASSWORD_SYSTEM_DEFAULT_MIN_LENGTH = 14;
	
	// Placed on the configurable minimum as its minimumValue aspect and quoted in that field's
	// description.
	public static final int PASSWORD_ABSOLUTE_MIN_LENGTH = 10;
	
	// Serves as the maximumValue aspect of the minimum-length field and as the upper limit handed
	// to setLengthLimits on the password validator.
	public static final int PASSWORD_ABSOLUTE_MAX_LENGTH = 128;
	
	// Classpath resource read by loadSystemBlackList. Because the text is split on line breaks,
	// each line is one blacklist entry.
	public static final String SYSTEM_BLACKLIST_FILE = "/com/brilabex/system/initialization/resources/password-blacklist.txt";

	// Equals the smallest hash size offered in the HashSettings selectOptions (24, 48, 64).
	// DEFAULT_PASSWORD_HASH_SIZE matches that field's defaultValue of 64.
	public static final int MIN_PASSWORD_HASH_SIZE = 24;
	
	public static final int DEFAULT_PASSWORD_HASH_SIZE = 64;
	
	// Same pairing for the salt: 24 is the smallest selectable salt size, and
	// DEFAULT_PASSWORD_SALT_SIZE equals the field default of 64.
	public static final int MIN_PASSWORD_SALT_SIZE = 24;
	
	public static final int DEFAULT_PASSWORD_SALT_SIZE = 64;
	
	// PasswordSettings flags read while building the validator. Both flags are passed, with the
	// same values, to the system blacklist and to the custom blacklist.
	protected static final String PASSWORD_BLACKLIST_PARTIAL_MATCH = "blackListPartialMatch";
	
	protected static final String PASSWORD_BLACKLIST_CASE_SENSITIVE = "blackListCaseSensitive";
	
	// Multi-row table whose value column adds blacklist words on top of the system file.
	protected static final String CUSTOM_PASSWORD_BLACKLIST = "CustomPasswordBlackList";

	static final String PASSWORD_CONFIGURABLE_MIN_LENGTH_LABEL = "passwordConfigurableMinLength";

	static final String DEFAULT_TO_HTTP_FORM_AUTH = "defaultToHttpFormAuth";

	// Multi-row table of ThingShape names whose properties are merged into the session shape.
	// addSessionShape and removeSessionShape edit it and then refresh the SessionInfo entity.
	static final String USER_SESSION_SHAPES = "UserSessionShapes";
	
	// Read only by initializeSubsystem into the four hash fields, so the hash getters do not see
	// later edits until the subsystem initializes again.
	static final String HASH_SETTINGS = "HashSettings";
	
	static final String HASH_ALGORITHM = "hashAlgorithm";
	
	static final String HASH_SALT_SIZE_IN_BYTES = "hashSaltSizeInBytes";
	
	static final String HASH_HASH_SIZE_IN_BYTES = "hashHashSizeInBytes";
	
	static final String HASH_ITERATION_COUNT = "hashIterationCount";
	
	static final String USER_SERVICE_SELF_BYPASS = "userServiceSelfBypass";

	static final String RESTRICT_CONCURRENT_USER_SESSIONS = "restrictConcurrentUserSessions";

	// lifeTime is stored in seconds as a LONG. 86400 seconds is 24 hours, which is both the field
	// default and the value migrate writes.
	static final String APPKEY_SETTINGS = "ApplicationKeySettings";
	
	static final String APPKEY_LIFETIME = "lifeTime";

	static final String AUTHENTICATION_SETTINGS = "AuthenticationSettings";

	static final String PASSWORD_SETTINGS = "PasswordSettings";

	// Defaults for the PermissionsManagement fields. The annotation turns each one into a
	// defaultValue aspect by string concatenation, and the setter parameters reuse them the same
	// way.
	public static final boolean DEFAULT_THINGGROUP_VISIBILITY_PERM_DELEGATION_ENABLED = false;
	public static final long DEFAULT_THINGGROUP_DIRECTPARENTS_CACHE_MAXSIZE = 100000; 
	public static final int DEFAULT_THINGGROUP_DIRECTPARENTS_CACHE_CONCURRENCY_LEVEL = 5; 
	public static final long DEFAULT_THINGGROUP_INHERITEDVISPERM_CACHE_MAXSIZE = 10000; 
	public static final int DEFAULT_THINGGROUP_INHERITEDVISPERM_CACHE_CONCURRENCY_LEVEL = 5;

	// Table and field keys for permission delegation and the two ThingGroup caches. Every getter
	// and setter for these values addresses the table through these names.
	protected static final String PERMISSIONS_MANAGEMENT = "PermissionsManagement"; 
	protected static final String THINGGROUP_VISIBILITYPERMISSION_DELEGATION_ENABLED = "permissionsThingGroupVisibilityDelegationEnabled"; 
	protected static final String THINGGROUP_DIRECTPARENTS_CACHE_MAX_SIZE = "permissionsThingGroupDirectParentsCacheMaxSize"; 
	protected static final String THINGGROUP_DIRECTPARENTS_CACHE_CONCURRENCY_LEVEL = "permissionsThingGroupDirectParentsCacheConcurrencyLevel"; 
	protected static final String THINGGROUP_INHERITEDVISPERM_CACHE_MAX_SIZE = "permissionsThingGroupInheritedVisibilityPermissionsCacheMaxSize";
	protected static final String THINGGROUP_INHERITEDVISPERM_CACHE_CONCURRENCY_LEVEL = "permissionsThingGroupInheritedVisibilityPermissionsCacheConcurrencyLevel";
	// Audit message keys; insertAuditForThingGroupVisibilityDelegationEnabled picks one according
	// to the flag it is given.
	private static final String THING_GROUP_VISIBILITY_PERMISSION_DELEGATION_ENABLED_AUDIT = "com.brilabex.thinggroups.ThingGroup.VisibilityPermissionDelegationEnabled";
	private static final String THING_GROUP_VISIBILITY_PERMISSION_DELEGATION_DISABLED_AUDIT = "com.brilabex.thinggroups.ThingGroup.VisibilityPermissionDelegationDisabled";

	// Source of the instance returned by getSubsystemInstance, which the static getPasswordPolicy
	// uses to reach the cached minimum length.
	private static final SubsystemSingleton<UserManagementSubsystem> singleton = new SubsystemSingleton<>(UserManagementSubsystem.class);
	// Application logger for lifecycle and lookup messages. The security logger below receives the
	// concurrent-session and blacklist-loading messages.
	private static Logger _appLogger = LogUtilities.getInstance().getApplicationLogger(UserManagementSubsystem.class);
	private static Logger _secLogger = LogUtilities.getInstance().getSecurityLogger(UserManagementSubsystem.class);

	// Cached configurable minimum length. initializeSubsystem sets it before
	// buildPasswordValidationUtility reads it, and it is null until then.
	public Integer _passwordConfigurableMinLength;

	// Cached hash settings, copied from HashSettings by initializeSubsystem and returned unchanged
	// by their getters.
	private String _hashAlgorithm;

	private Integer _hashSaltSizeInBytes;

	private Integer _hashHashSizeInBytes;

	private Integer _hashIterationCount;
	
	// Cached self-bypass flag, assigned by initializeSubsystem and by SetUserServiceSelfBypass
	// after that method persists.
	private Boolean _userServiceSelfBypass;

	// Cached application key lifetime in seconds; only initializeSubsystem and migrate assign it.
	private Long _appKeyLifeTime;

	// Cached lockout limits from LoginLockoutSettings. validateLogoutSettings requires attempts
	// and reset minutes to be at least 1 and locked minutes to be at least 0.
	private Integer _loginAttemptsMax;

	private Integer _loginAttemptsResetMinutes;

	private Integer _loginLockedMinutes;
	
	// Created on the first build and reused afterward. checkForPasswordValidationErrors calls it
	// directly, so buildPasswordValidationUtility must have run first.
	private PasswordValidationUtility _passwordValidationUtility;

	// Message used by the PermissionsManagement services when getConfigurationData returns null.
	private static final String FAILED_TGVPD_MSG = "Failed to locate and set configuration data";

	public static UserManagementSubsystem getSubsystemInstance() {
		return singleton.getInstance();
	}

	// Registers three gauges and one counter. Each gauge computes its value inside its lambda, so
	// the value is evaluated each time the lambda is invoked, not once at registration.
	private void registerMetrics() {
		// Account count
		MetricsStateManager.registerGauge(MetricInfo.USER_MANAGEMENT_USER_COUNT, () -> {
			// Reports one less than the UserManager total, floored at zero: a total of 5 reports
			// 4, and a total of 0 reports 0 rather than -1.
			return Math.max(UserManager.getInstance().getTotalCount() - 1, 0);
		});

		// Active session count
		MetricsStateManager.registerGauge(MetricInfo.USER_MANAGEMENT_ACTIVE_SESSIONS, () -> {
			return ApplicationContext.getInstance().getActiveUserAndSessionCount().getActiveSessions();
		});

		// Active user count
		MetricsStateManager.registerGauge(MetricInfo.USER_MANAGEMENT_ACTIVE_USERS, () -> {
			return ApplicationContext.getInstance().getActiveUserAndSessionCount().getActiveUsers();
		});

		// User sessions
		MetricsStateManager.addOrGetCounter(MetricInfo.USER_MANAGEMENT_USER_SESSIONS);
	}

	// Builds a readable summary from the cached minimum length. With a cached 12 the result is:
	// Minimum Password Length: 12, Maximum Password Length: 128, Does not contain blacklisted
	// words.
	public static String getPasswordPolicy() {
		UserManagementSubsystem userManagementSubsystem = getSubsystemInstance();
		StringBuilder stringBuilder = new StringBuilder();
		Integer minLength = userManagementSubsystem.getPasswordConfigurableMinLength();
		
		// When the cache is null, for example before initializeSubsystem has run, the summary
		// falls back to the system default of 14 and labels it as the system default.
		if (minLength != null) {
			stringBuilder.append("Minimum Password Length: " + minLength );
		}
		else {
			stringBuilder.append("Minimum Password Length (System Default): " + PASSWORD_SYSTEM_DEFAULT_MIN_LENGTH);			
		}
		stringBuilder.append(", Maximum Password Length: " + PASSWORD_ABSOLUTE_MAX_LENGTH);

		stringBuilder.append(", Does not contain blacklisted words.");
		return stringBuilder.toString();
	}
	
	// Reads the blacklist resource and splits it into words. StringUtils.split treats each of CR
	// and LF as a separator and drops empty tokens, so text with a blank line between abc and xyz
	// yields just abc and xyz.
	public static String[] loadSystemBlackList() {
		try {
			String blacklist = StreamUtilities.readStreamToString(UserManagementSubsystem.class.getResourceAsStream(SYSTEM_BLACKLIST_FILE));
			return StringUtils.split(blacklist, "\r\n");
		}
		catch (Exception ex) {
			throw new InternalError("Could not load system password blacklist");
		}
		
	}

	// Order matters here. The minimum length must be cached before buildPasswordValidationUtility
	// runs, because that method reads it through getPasswordConfigurableMinLength. Each cast
	// expects the boxed type matching the field's baseType; any other stored type throws
	// ClassCastException and aborts initialization.
	@Override
	public void initializeSubsystem() throws Exception {
		_appLogger.info("Initializing User Management Subsystem...");
		((SessionInfo)ResourceManager.getInstance().getEntityDirect("CurrentSessionInfo")).initializeResultTypes();
		
		// Each single-row table read here is expected to have a first row. The casts mirror the
		// declared baseTypes, with STRING read as String, INTEGER as Integer and LONG as Long.
		ValueCollection hashValueCollection = super.getConfigurationData().getConfigurationTable(HASH_SETTINGS).getFirstRow();
		_hashAlgorithm = (String) hashValueCollection.getValue(HASH_ALGORITHM);
		_hashSaltSizeInBytes = (Integer) hashValueCollection.getValue(HASH_SALT_SIZE_IN_BYTES);
		_hashHashSizeInBytes = (Integer) hashValueCollection.getValue(HASH_HASH_SIZE_IN_BYTES);
		_hashIterationCount = (Integer) hashValueCollection.getValue(HASH_ITERATION_COUNT);

		ValueCollection appKeyValueCollection = super.getConfigurationData().getConfigurationTable(APPKEY_SETTINGS).getFirstRow();
		_appKeyLifeTime = (Long) appKeyValueCollection.getValue(APPKEY_LIFETIME);

		ValueCollection loginValueCollection = super.getConfigurationData().getConfigurationTable(LOGIN_SETTINGS).getFirstRow();
		_loginAttemptsMax = (Integer) loginValueCollection.getValue(LOGIN_ATTEMPTS_MAX);
		_loginAttemptsResetMinutes = (Integer) loginValueCollection.getValue(LOGIN_ATTEMPTS_RESET_MINUTES);
		_loginLockedMinutes = (Integer) loginValueCollection.getValue(LOGIN_LOCKED_MINUTES);

		ValueCollection passwordSettingsValueCollection = super.getConfigurationData().getConfigurationTable(PASSWORD_SETTINGS).getFirstRow();
		_passwordConfigurableMinLength = (Integer) passwordSettingsValueCollection.getValue(PASSWORD_CONFIGURABLE_MIN_LENGTH_LABEL);
		// The self-bypass flag lives in the SessionTimeout table and is read through
		// getConfigurationSetting instead of a row.
		_userServiceSelfBypass = (Boolean)getConfigurationSetting(UserManagementSubsystem.SESSION_TIMEOUT_SETTINGS, UserManagementSubsystem.USER_SERVICE_SELF_BYPASS);		
		// Must come after the minimum length is cached above, since the validator's lower length
		// limit is taken from that field.
		buildPasswordValidationUtility();
		registerMetrics();
		ValueCollection permMgmtSettingsValueCollection = super.getConfigurationData().getConfigurationTable(PERMISSIONS_MANAGEMENT).getFirstRow();
		// The value is unboxed into a primitive, so a null stored flag would throw
		// NullPointerException here. The current flag is audited on every initialization, and only
		// then are the ThingGroup caches rebuilt.
		boolean tgvdEnabled = (Boolean) permMgmtSettingsValueCollection.getValue(THINGGROUP_VISIBILITYPERMISSION_DELEGATION_ENABLED);
		insertAuditForThingGroupVisibilityDelegationEnabled(tgvdEnabled);
		ThingGroupManager.getInstance().reinitializeCaches();
	}

	// Reports the UserManager collection size minus three; for example, 10 entities give 7.
	public NumberPrimitive getNamedUserCount() {
		return new NumberPrimitive(UserManager.getInstance().getEntityCollection().size() - 3);
	}

	// Runs the base validation first, then the lockout checks, then the concurrent-session step.
	// An exception from any step stops the steps after it.
	@Override
	public void validateConfiguration(ImportedEntityCollection importedEntityCollections) throws Exception {
		super.validateConfiguration(importedEntityCollections);
		validateLogoutSettings();
		validateRestrictConcurrentUserSessions();
	}

	protected void validateLogoutSettings() throws Exception  {
		ConfigurationTable loginConfigurationTable = super.getConfigurationData().getConfigurationTable(LOGIN_SETTINGS);
		if(loginConfigurationTable != null) {
			ValueCollection lockoutSettings = loginConfigurationTable.getFirstRow();
			if(lockoutSettings != null) {
				for (String lockoutSettingName : lockoutSettings.keySet()) {
					// Every field in the row is cast to IntegerPrimitive, which matches the
					// INTEGER baseType of all three lockout fields.
					IntegerPrimitive lockoutSetting = (IntegerPrimitive) lockoutSettings.getPrimitive(lockoutSettingName);
					int lockoutSettingValue = lockoutSetting.getValue();
	
					// Names are compared case-insensitively. Attempts and reset minutes must be at
					// least 1. Locked minutes may be 0, which the field description defines as no
					// limit, but not negative. For example, loginAttemptsMax of 0 fails with
					// Invalid Configuration in [Maximum Login Attempts] : Must be greater than
					// zero, and the bracketed text comes from the field's friendlyName aspect.
					if (lockoutSettingName.equalsIgnoreCase(LOGIN_ATTEMPTS_MAX) ||
							lockoutSettingName.equalsIgnoreCase(LOGIN_ATTEMPTS_RESET_MINUTES)) {
						if(lockoutSettingValue < 1) {
							String friendlyName = loginConfigurationTable.getField(lockoutSettingName).getAspects().getStringAspect("friendlyName");
							throw new Exception("Invalid Configuration in [" + friendlyName + "] : Must be greater than zero");
						}
					}
	
					else if (lockoutSettingName.equalsIgnoreCase(LOGIN_LOCKED_MINUTES) && lockoutSettingValue < 0) {
						String friendlyName = loginConfigurationTable.getField(lockoutSettingName).getAspects().getStringAspect("friendlyName");
						throw new Exception("Invalid Configuration in [" + friendlyName + "] : Cannot be a negative number");
					}
				}
			}
		}
	}

	protected void validateRestrictConcurrentUserSessions() throws Exception  {

		// A null flag counts as off. When the flag is on, the method acts only on the HTTP session
		// bound to the current thread. It reads the user name from that session's __userName
		// attribute and passes it, with the session id, to terminateUserSessions.
		Boolean restrictConcurrentUserSessions = (Boolean) getConfigurationSetting(SESSION_TIMEOUT_SETTINGS, RESTRICT_CONCURRENT_USER_SESSIONS);
		_secLogger.info("Concurrent user session restrictions being enabled = " + restrictConcurrentUserSessions);

		if(restrictConcurrentUserSessions != null && restrictConcurrentUserSessions) {
			// terminate any other sessions for the user having the same user name
			HttpSession session = ThreadLocalContext.getSession();
			if(session != null) {
				String userName = (String)session.getAttribute("__userName");
				ApplicationContext.getInstance().terminateUserSessions(userName, session.getId());
				_secLogger.info("Concurrent user session restrictions being enabled = " + restrictConcurrentUserSessions);
			}
		}
	}
	
	private boolean isSSOEnabled() throws Exception {
		return ThreadLocalContext.getSSOContext().isSSOEnabled();
	}
	
	private void addSessionShape(String name) throws Exception {
		
		// A name that is already listed returns quietly, so adding the same name twice leaves one
		// row.
		if (isSessionShape(name)) {
			return;
		}
		
		ThingShapeManager manager = ThingShapeManager.getInstance();
		ThingShape thingShape = manager.getEntity(name);
		
		// An unknown shape name is rejected before the table is touched.
		if (thingShape == null) {
			throw new Exception("Cannot Add Session Shape: Invalid Thing Shape Name: " + name);
		}
		
		// The SessionInfo refresh runs after the row has been added and persisted, so it works
		// from the updated table.
		addNameToSessionShapes(name);
		initializeResultTypes();
	}

	private void initializeResultTypes() {
		((SessionInfo)ResourceManager.getInstance().getEntityDirect("CurrentSessionInfo")).initializeResultTypes();
	}

	// Appends a one-column row and persists all configuration tables. No duplicate check happens
	// here, which is why addSessionShape tests isSessionShape first.
	private void addNameToSessionShapes(String name) throws Exception {
		ValueCollection values = new ValueCollection();
		values.put("name", new StringPrimitive(name));

		ConfigurationTable shapes = getConfigurationTable(USER_SESSION_SHAPES);
		shapes.addRow(values);
		persistConfigurationTables();
	}

	private void removeSessionShape(String name) throws Exception {
		// A name that is not listed returns without touching the table or the SessionInfo entity.
		if (!isSessionShape(name)) {
			return;
		}
		
		removeNameFromSessionShapes(name);
		initializeResultTypes();
	}

	// Deletes rows that match a name-only ValueCollection, then persists all tables.
	private void removeNameFromSessionShapes(String name) throws Exception {
		ValueCollection values = new ValueCollection();
		values.put("name", new StringPrimitive(name));

		ConfigurationTable shapes = getConfigurationTable(USER_SESSION_SHAPES);
		shapes.delete(values);
		persistConfigurationTables();
	}

	// Builds a fresh set on every call, so each membership test reads the table again.
	public boolean isSessionShape(String name) {
		return getSessionShapeNames().contains(name);
	}

	// Collects every row's name into a HashSet, which collapses duplicates. Any exception is
	// swallowed and the names gathered so far are returned, possibly an empty set, so callers see
	// no shapes instead of an error.
	private HashSet<String> getSessionShapeNames() {
		HashSet<String> shapeNames = new HashSet<>();

		try {
			ConfigurationTable shapes = getConfigurationTable(USER_SESSION_SHAPES);
			for (ValueCollection row : shapes.getRows()) {
				String name = row.getStringValue("name");
				shapeNames.add(name);
			}
		}
		catch (Exception e) {
		}

		return shapeNames;
	}

	// Builds an EntityList info table holding each shape's name and description. Row order follows
	// HashSet iteration, so it is unspecified.
	private InfoTable getSessionShapes() throws Exception {
		InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");

		ThingShapeManager manager = ThingShapeManager.getInstance();
		for (String name: getSessionShapeNames()) {
			ThingShape thingShape = manager.getEntityDirect(name);
			// skip shapes that no longer exist
			if (thingShape == null) {
				continue;
			}

			ValueCollection values = new ValueCollection();
			values.put("name", new StringPrimitive(thingShape.getName()));
			values.put("description", new StringPrimitive(thingShape.getDescription()));

			result.addRow(values);
		}

		return result;
	}

	// Merges the effective property definitions of every listed shape into one
	// ThingShapeDefinition.
	public ThingShapeDefinition getSessionShape() {
		ThingShapeDefinition sessionShape = new ThingShapeDefinition();
		
		ThingShapeManager manager = ThingShapeManager.getInstance();

		for (String name: getSessionShapeNames()) {

			ThingShape thingShape = manager.getEntityDirect(name);
			if(thingShape != null) {
				addThingShapeToSessionShape(sessionShape, thingShape);
			} else {
				_appLogger.error("An Invalid ThingShape Was Assigned As A Session Shape: [" + name + "]");
			}
		}

		return sessionShape;
	}

	private void addThingShapeToSessionShape(ThingShapeDefinition sessionShape, ThingShape thingShape) {
		// The cloned collection is merged, not the shape's own collection object.
		sessionShape.getPropertyDefinitions().putAll((PropertyDefinitionCollection) thingShape.getEffectiveShape().getPropertyDefinitions().clone());
	}

	public String getHashAlgorithm() {
		return _hashAlgorithm;
	}

	public Integer getHashSaltSizeInBytes() {
		return _hashSaltSizeInBytes;
	}
	
	public Integer getHashHashSizeInBytes() {
		return _hashHashSizeInBytes;
	}
	
	public Integer getHashIterationCount() {
		return _hashIterationCount;
	}

	public Long getAppKeyLifeTime() {
		return _appKeyLifeTime;
	}

	public Integer getLoginAttemptsMax() {
		return _loginAttemptsMax;
	}

	public Integer getLoginAttemptsResetMinutes() {
		return _loginAttemptsResetMinutes;
	}

	public Integer getLoginLockedMinutes() {
		return _loginLockedMinutes;
	}
	
	// Unboxes the cached flag, so a call before initializeSubsystem, or after a null was stored,
	// throws NullPointerException.
	public boolean isUserServiceSelfBypass() {
		return _userServiceSelfBypass;
	}
	
	public Integer getPasswordConfigurableMinLength() {
		return _passwordConfigurableMinLength;
	}

	// Always enables the base subsystem, whatever the argument; a request to disable is only
	// logged as an error.
	@Override
	public void setEnabled(boolean value) {
		super.setEnabled(true);
		if (!value) {
			_appLogger.error("User Management Subsystem can not be disabled.");
		}
	}

	// Always refuses with METHOD_NOT_ALLOWED, so the lifecycle cannot be driven through this
	// service; Stop below does the same.
	@Override
	@BrilabexServiceDefinition(name = "Start", description = "Starts the sub-system", category = "Lifecycle")
	@BrilabexExtensionApiMethod(since={7,2,0})
	public void Start() throws Exception {
		throw new InvalidRequestException("Start is not supported on this Subsystem!", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
	}

	@Override
	@BrilabexServiceDefinition(name = "Stop", description = "Stops the sub-system",  category = "Lifecycle")
	@BrilabexExtensionApiMethod(since={7,2,0})
	public void Stop() throws Exception {
		throw new InvalidRequestException("Stop is not supported on this Subsystem!", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
	}

	// Same rule as setEnabled: autoStart is always forced to true, and a false request is only
	// logged.
	@Override
	public void setAutoStart(boolean value) {
		super.setAutoStart(true);
		if (!value) {
			_appLogger.error("Setting autoStart to false for UserManagementSubsystem is not allowed.");
		}
	}

	@BrilabexServiceDefinition(
			name = "GetPlatformSessionTimeout",
			description = "Returns the login session timeout in minutes",
			category = "Settings"
	)
	@BrilabexServiceResult(
			name = "timeout",
			description = "Session timeout in minutes",
			baseType = "NUMBER"
	)
	@BrilabexExtensionApiMethod(since={7,2,0})
	public Double GetPlatformSessionTimeout() throws Exception {
		// Admin membership is checked before reading. The stored NUMBER value is returned as
		// Double.
		UserUtilities.validateAdminMembership();

		return (Double) super.getConfigurationData().getValue(SESSION_TIMEOUT_SETTINGS, "timeout");
	}

	@BrilabexServiceDefinition(
			name = "SetPlatformSessionTimeout",
			description = "Set the minutes for a session timeout with no activity",
			category = "Settings"
	)
	public void SetPlatformSessionTimeout(
			@BrilabexServiceParameter(
			name = "sessionTimeout",
			description = "Session Timeout in minutes",
			baseType = "NUMBER"
	) Double dbTimeout) throws Exception {
		// The admin check runs before the null check, so a caller who is not an admin fails first.
		UserUtilities.validateAdminMembership();
		if (dbTimeout != null) {
			// Stores the minutes, persists, then pushes seconds to AuthenticationFilter. intValue
			// truncates, so 30.5 minutes becomes 30 * 60 = 1800 seconds.
			super.getConfigurationData().setValue(SESSION_TIMEOUT_SETTINGS, "timeout", dbTimeout);
			persistConfigurationTables();

			// Push change out manually to session timeout filter...
			AuthenticationFilter.setSessionTimeout((dbTimeout.intValue() * 60));
		} else {
			// A null value is refused before anything is written, so neither the table nor the
			// filter changes.
			throw new InvalidRequestException("Value cannot be null", RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
		}

	}
	
	@BrilabexServiceDefinition(
			name = "GetSessionShapes",
			description = "Return a list of thing shapes assigned to user sessions",
			category = "Sessions"
	)
	@BrilabexServiceResult(
			name = "result",
			description = "List of assigned shapes",
			baseType = "INFOTABLE",
			aspects= {"dataShape:EntityList"}
	)
	@BrilabexExtensionApiMethod(since={7,2,0})
	public InfoTable GetSessionShapes() throws Exception {
		return getSessionShapes();
	}

	@BrilabexServiceDefinition(
			name = "DeleteSessionShape",
			description = "Deletes the specified thing shape from the list of those assigned as session shapes",
			category = "Sessions"
	)
	@BrilabexExtensionApiMethod(since={7,2,0})
	public void DeleteSessionShape(
			@BrilabexServiceParameter(
					name = "name",
					description = "Thing shape name",
					baseType = "THINGSHAPENAME"
			) String name) throws Exception {
		removeSessionShape(name);
	}

	@BrilabexServiceDefinition(
			name = "AddSessionShape",
			description = "Adds the specified thing shape to the list of those assigned as session shapes",
			category = "Sessions"
	)
	@BrilabexExtensionApiMethod(since={7,2,0})
	public void AddSessionShape(
			@BrilabexServiceParameter(
					name = "name",
					description = "Thing shape name",
					baseType = "THINGSHAPENAME"
			) String name) throws Exception {
		addSessionShape(name);
	}

	@BrilabexServiceDefinition(
			name = "GetUserCount",
			description = "Return a count of users",
			category = "Entities"
	)
	@BrilabexServiceResult(
			name = "result",
			description = "Count of users",
			baseType = "INTEGER"
	)
	@BrilabexExtensionApiMethod(since={7,2,0})
	public Integer GetUserCount() throws Exception {
		// Returns the user collection size minus one, wrapped in an IntegerPrimitive and unwrapped
		// at once; 10 entities give 9.
		return new IntegerPrimitive(UserManager.getInstance().getEntityCollection().size() - 1).getValue();
	}
	
	@BrilabexServiceDefinition(
			name = "GetApplicationKeyExpirationInfo",
			description = "Get application key information associated with the user specified. Must specify true to at least one parameter to return any application keys, true to both parameters if you want to return all application keys", 
			category = "ApplicationKeys"
	)
	@BrilabexServiceResult(
			name = "result",
			description = "Result",
			baseType = "INFOTABLE",
			aspects= {"ApplicationKeyExpirationInfoCollection"}
	)
	@BrilabexExtensionApiMethod(since={7,2,0})
	@SuppressWarnings("unchecked")
	public InfoTable GetApplicationKeyExpirationInfo(
			@BrilabexServiceParameter(
					name = "userName",
					description = "User name",
					baseType = "USERNAME"
			) String userName,
			@BrilabexServiceParameter(
					name = "expiredKeys",
					description = "Expired keys",
					baseType = "BOOLEAN"
			) Boolean expiredKeys,
			@BrilabexServiceParameter(
					name = "unexpiredKeys",
					description = "Unexpired keys",
					baseType = "BOOLEAN"
			) Boolean unexpiredKeys) throws Exception {

		// A named user yields at most one row. A null name walks every entity in the UserManager
		// collection and reuses the userName parameter as the loop variable. Users that
		// getEntityDirect does not resolve produce no row and no error. The two key flags are
		// passed to each User unchanged.
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("ApplicationKeyExpirationInfoCollection");

		UserManager userMgr = UserManager.getInstance();
		if(userName != null) {
			addUserDataToExpirationInfo(userMgr, it, userName, expiredKeys, unexpiredKeys);
		}
		else {
			RootEntityCollection entities = userMgr.getEntityCollection();
			for(RootEntity entity : entities.values()) {
				userName = entity.getName();
				addUserDataToExpirationInfo(userMgr, it, userName, expiredKeys, unexpiredKeys);
			}
		}
		return it;		
	}
	
	// Each row nests the user's own expiration info table in an INFOTABLE cell beside the user
	// name.
	private void addUserDataToExpirationInfo(UserManager userMgr, InfoTable it, String userName, Boolean expiredKeys, Boolean unexpiredKeys) throws Exception {
		User user = userMgr.getEntityDirect(userName);
		if(user != null) {
			InfoTable expirationInfo = user.GetApplicationKeyExpirationInfo(expiredKeys, unexpiredKeys);
			ValueCollection values = new ValueCollection();
			values.put("userName", new StringPrimitive(userName));
			values.put("expirationInfo", new InfoTablePrimitive(expirationInfo));
			it.addRow(values);
		}		
	}
	
	@BrilabexServiceDefinition(
			name = "DoesApplicationKeyWithKeyIdExist",
			description = "Returns true if the specified key id associated with the user specified exists", 
			category = "ApplicationKeys"
	)
	@BrilabexServiceResult(
			name = "result",
			description = "Result",
			baseType = "BOOLEAN"
	)
	@BrilabexExtensionApiMethod(since={7,2,0})
	public Boolean DoesApplicationKeyWithKeyIdExist(
			@BrilabexServiceParameter(
				name = "userName",
				description = "User name",
				baseType = "USERNAME"
			) String userName,
			@BrilabexServiceParameter(
				name = "keyId",
				description = "The Key Id",
				baseType = "STRING"
			) String keyId) throws Exception {

		// With a null user name, the search stops at the first user that owns the key id, so the
		// result shows only that some user has it, not which user. With a name given, an unknown
		// user yields false.
		boolean found = false;
		UserManager userMgr = UserManager.getInstance();
		if(userName == null) {
			RootEntityCollection entities = userMgr.getEntityCollection();
			for(RootEntity entity : entities.values()) {
				userName = entity.getName();
				if(doesApplicationKeyWithKeyIdExist(userMgr, userName, keyId)) {
					found = true;
					break;
				}			
			}
		}
		else {
			found = doesApplicationKeyWithKeyIdExist(userMgr, userName, keyId);
		}
		
		return found;		
	}

	// Returns false for a user name that getEntityDirect does not resolve, without delegating.
	private boolean doesApplicationKeyWithKeyIdExist(UserManager userMgr, String userName, String keyId) throws Exception {
		User user = userMgr.getEntityDirect(userName);
		if(user != null) {
			return user.DoesApplicationKeyWithKeyIdExist(keyId);	
		}
		return false;
	}

	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(
			name = "DeleteApplicationKeys",
			description = "Delete application keys associated with the user specified. Must specify true to at least one parameter to delete any application keys, true to both parameters if you want to delete all application keys.", 
			category = "ApplicationKeys"
	)
	public void DeleteApplicationKeys(
			@BrilabexServiceParameter(
					name = "userName",
					description = "User name",
					baseType = "USERNAME"
			) String userName,
			@BrilabexServiceParameter(
					name = "deleteExpiredKeys",
					description = "Delete expired keys",
					baseType = "BOOLEAN"
			) Boolean deleteExpiredKeys,
			@BrilabexServiceParameter(
					name = "deleteUnexpiredKeys",
					description = "Delete unexpired keys",
					baseType = "BOOLEAN"
			) Boolean deleteUnexpiredKeys) throws Exception {
		
		// With a user name given, an unresolved user is ignored silently and no exception is
		// thrown.
		User user;
		UserManager userMgr = UserManager.getInstance();
		if(userName != null) {
			user = userMgr.getEntityDirect(userName);
			if(user != null) {
				user.DeleteApplicationKeys(deleteExpiredKeys, deleteUnexpiredKeys);
			}
		}
		else {
			// For all users, each user is handled separately. Any Throwable is caught, logged and
			// collected, and deletion continues for the rest. An unresolved user gives a null
			// User, and the resulting NullPointerException is collected like any other failure.
			RootEntityCollection entities = userMgr.getEntityCollection();
			List<String> userNames = new ArrayList<>();
			for(RootEntity entity : entities.values()) {
				try {
					userName = entity.getName();
					user = userMgr.getEntityDirect(userName);
					user.DeleteApplicationKeys(deleteExpiredKeys, deleteUnexpiredKeys);
				}
				catch (Throwable t) {
					if(_appLogger.isErrorEnabled()) {
						String msg = "Error occurred while attempting to delete application keys for user = " + userName + ".  msg=" + t.getMessage();
						_appLogger.error(msg);
					}
					userNames.add(userName + "=[ " + t.getMessage() + " ]");
				}
			}
			// After the loop, one Exception lists every failure. With two failing users, userA and
			// userB, the message ends userA=[ msgA ] userB=[ msgB ]. Keys already deleted for the
			// other users stay deleted.
			if(!userNames.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				sb.append("Could not delete the following user's application keys, see logs for details:  ");
				for(String name : userNames) {
					sb.append(name);
					sb.append(" ");
				}
				throw new Exception(sb.toString());
			}
		}
		return;
	}
	
	@BrilabexServiceDefinition(
			name = "SetUserServiceSelfBypass",
			description = "Sets how permissions are evaluated when services are executed on User entities",
			category = "Settings",
			aspects = {"isAdmin:true"}
	)
	public void SetUserServiceSelfBypass(
			@BrilabexServiceParameter(
					name = "allow",
					description = "When true, users always can execute services on their own User entity",
					baseType = "BOOLEAN",
					aspects = {"defaultValue: false"}
			) Boolean allow) throws Exception {
		// The cached field is updated only after persisting succeeds. If persisting throws, the
		// in-memory flag keeps its old value while the table already holds the new one.
		setConfigurationSetting(SESSION_TIMEOUT_SETTINGS, USER_SERVICE_SELF_BYPASS, allow);
		persistConfigurationTables();
		_userServiceSelfBypass = allow;
	}
	
	@BrilabexServiceDefinition(
			name = "IsUserServiceSelfBypass",
			description = "Returns whether users bypass permissions when accessing services on their own User entity",
			category = "Settings",
			aspects = {"isAdmin:true"}
	)
	@BrilabexServiceResult(
			name = "result",
			description = "Setting state",
			baseType = "BOOLEAN"
	)
	@BrilabexExtensionApiMethod(since={7,2,0})
	public Boolean IsUserServiceSelfBypass() throws Exception {
		return isUserServiceSelfBypass();
	}

	
	@BrilabexServiceDefinition(
			name = "SetDefaultToHttpFormAuth",
			description = "Sets if unauthenticated users should get redirect to Form Login instead of Basic Auth challenge",
			category = "Settings",
			aspects = {"isAdmin:true"}
	)
	@BrilabexExtensionApiMethod(since={7,4,8})
	public void SetDefaultToHttpFormAuth(
			@BrilabexServiceParameter(
					name = "formAuth",
					description = "When true, unauthenticated users will get redirected to Form Login",
					baseType = "BOOLEAN",
					aspects = {"defaultValue: false"}
			) Boolean formAuth) throws Exception {
		// There is no cached copy of this flag; IsDefaultToHttpFormAuth reads the table on each
		// call.
		setConfigurationSetting(AUTHENTICATION_SETTINGS, DEFAULT_TO_HTTP_FORM_AUTH, formAuth);
		persistConfigurationTables();
	}
	
	@BrilabexServiceDefinition(
			name = "IsDefaultToHttpFormAuth",
			description = "Returns setting for defaulting unauthenticated users to Form Login",
			category = "Settings",
			aspects = {"isAdmin:true"}
	)
	@BrilabexServiceResult(
			name = "result",
			description = "Setting state",
			baseType = "BOOLEAN"
	)
	@BrilabexExtensionApiMethod(since={7,4,8})
	public Boolean IsDefaultToHttpFormAuth(){
		Boolean isDefaultToHttpFormAuth = (Boolean)getConfigurationSetting(AUTHENTICATION_SETTINGS, DEFAULT_TO_HTTP_FORM_AUTH);
		// A missing value is reported as false.
		return isDefaultToHttpFormAuth != null && isDefaultToHttpFormAuth;
	}
	
	@BrilabexServiceDefinition(
			name = "SetRestrictConcurrentUserSessions",
			description = "Sets if should restrict the number of concurrent user sessions",
			category = "Settings",
			aspects = {"isAdmin:true"}
	)
	@BrilabexExtensionApiMethod(since={7,4,8})
	public void SetRestrictConcurrentUserSessions(
			@BrilabexServiceParameter(
					name = "restrict",
					description = "When true, users number of concurrent sessions will be restricted",
					baseType = "BOOLEAN",
					aspects = {"defaultValue: false"}
			) Boolean restrict) throws Exception {
		// Only records and persists the flag. Sessions are terminated by
		// validateRestrictConcurrentUserSessions during configuration validation, not here.
		setConfigurationSetting(SESSION_TIMEOUT_SETTINGS, RESTRICT_CONCURRENT_USER_SESSIONS, restrict);
		persistConfigurationTables();
	}
	
	@BrilabexServiceDefinition(
			name = "GetRestrictConcurrentUserSessions",
			description = "Returns whether concurrent user sessions are restricted",
			category = "Settings",
			aspects = {"isAdmin:true"}
	)
	@BrilabexServiceResult(
			name = "result",
			description = "Setting state",
			baseType = "BOOLEAN"
	)
	@BrilabexExtensionApiMethod(since={7,4,8})
	public Boolean GetRestrictConcurrentUserSessions() throws Exception {
		// Reads the first row directly, so a null stored value is returned as null rather than
		// false.
		ValueCollection vc = super.getConfigurationData().getConfigurationTable(SESSION_TIMEOUT_SETTINGS).getFirstRow();
		return (Boolean) vc.getValue(RESTRICT_CONCURRENT_USER_SESSIONS);
	}
	
	// On a system whose recorded platform version is below 8.1.0, resets the application key
	// lifetime to 86400 seconds (24 hours) in the table, persists it and updates the cached field
	// to match. A system at 8.1.0 or later keeps its stored lifetime.
	public void migrate(ValueCollection systemInformation, boolean persist) throws Exception {
		if(BrilaBexServer.isPlatformVersionGreaterOrEqualTo(systemInformation, 8, 1, 0) == false) { 
			getConfigurationData().getConfigurationTable(APPKEY_SETTINGS).getFirstRow().SetLongValue(APPKEY_LIFETIME, new LongPrimitive(86400));
			persistConfigurationTables();
			_appKeyLifeTime = 86400L;
		}
	}
	
	public boolean checkForPasswordValidationErrors(char[] passwordToCheck) {
		// Null or blank input is rejected before the validator is consulted.
		if (null == passwordToCheck || StringUtilities.isBlank(String.valueOf(passwordToCheck))) {
			throw new IllegalArgumentException("Password was blank or null.");
		}
		
		PasswordValidationResult result = _passwordValidationUtility.validatePassword(passwordToCheck);
		// For an invalid password, the first detail carrying an error code picks the message, and
		// BLACKLIST_VALUE quotes the matched entry. A valid password returns true, so callers
		// learn of problems through IllegalArgumentException, not through a false result.
		if (!result.isValid()) {
			PasswordValidationResultDetail detail = result.getDetails().stream().filter(row -> row.getErrorCode() != null).findFirst().get();
			switch(detail.getErrorCode()){
				case TOO_SHORT:
					throw new IllegalArgumentException("Password was less than the minimum required characters.");
				case TOO_LONG:
					throw new IllegalArgumentException("Password was more than the max allowed characters.");
				case BLACKLIST_VALUE:
					throw new IllegalArgumentException("Password contains a commonly used value ["+detail.getMatchingValue()+"].");
			}
		}
		return true;
	}
	
	@Override
	public void migrateHomeMashup(boolean persist) throws Exception {
		// Delegates to the two-argument overload with this subsystem's mashup name.
		migrateHomeMashup(persist, "MonitoringUserManagementSubsystem");
	}

	
	// Synchronized, so concurrent rebuilds cannot interleave clear, add and build on the shared
	// validator. The first call creates the validator, and later calls clear and refill the same
	// instance. Length limits come from the cached minimum and PASSWORD_ABSOLUTE_MAX_LENGTH. The
	// system and custom blacklists are then added with the same case and partial-match flags.
	private synchronized void buildPasswordValidationUtility() {
		if (_passwordValidationUtility == null) {
			_passwordValidationUtility = PasswordValidationUtility.createInstance();
		}
		else {
			_passwordValidationUtility.clear();
		}
		
		_passwordValidationUtility.setLengthLimits( getPasswordConfigurableMinLength(), PASSWORD_ABSOLUTE_MAX_LENGTH);
		
		// A failure loading either blacklist is logged and skipped, so the validator is still
		// built with whatever limits and words were added.
		try {
			_passwordValidationUtility.addBlackListWords(UserManagementSubsystem.loadSystemBlackList(), 
					(Boolean)getConfigurationSetting(PASSWORD_SETTINGS, PASSWORD_BLACKLIST_CASE_SENSITIVE), 
					(Boolean)getConfigurationSetting(PASSWORD_SETTINGS, PASSWORD_BLACKLIST_PARTIAL_MATCH));
		}
		catch (Exception ex) {
			_secLogger.error("Could not load system password blacklist");
		}
		
		try {
			_passwordValidationUtility.addBlackListWords(getConfigurationTable(CUSTOM_PASSWORD_BLACKLIST), "value",
					(Boolean)getConfigurationSetting(PASSWORD_SETTINGS, PASSWORD_BLACKLIST_CASE_SENSITIVE), 
					(Boolean)getConfigurationSetting(PASSWORD_SETTINGS, PASSWORD_BLACKLIST_PARTIAL_MATCH));
		}
		catch (Exception ex) {
			_secLogger.error("Could not load custom password blacklist");
		}
		
		// build runs last, after all limits and words are in place.
		_passwordValidationUtility.build();		
	}

	@BrilabexServiceDefinition(
			name = "SetThingGroupVisibilityPermissionDelegationEnabled",
			description = "Sets if Thing Group visibility permission delegation is enabled",
			category = "Settings",
			aspects = {"isAdmin:true"}
	)
	public void SetThingGroupVisibilityPermissionDelegationEnabled(
			@BrilabexServiceParameter(
					name = "enabled",
					description = "When true, users can see Things and Thing Groups that are children of Thing Groups they have visibilty permissions to",
					baseType = "BOOLEAN",
					aspects = {"defaultValue: false"}
			) Boolean enabled) throws Exception {
		// Admin membership is checked before the configuration is touched. A null configuration is
		// refused with 422.
		UserUtilities.validateAdminMembership();

		ConfigurationTableCollection configurationData = super.getConfigurationData();
		if (configurationData == null) {
			throw new InvalidRequestException(FAILED_TGVPD_MSG, RESTAPIConstants.StatusCode.STATUS_UNPROCESSABLE_ENTITY);
		}
		try {
			// The audit entry is written only after the value has been persisted. A failure in any
			// of these three steps is replaced by a generic 422 InvalidRequestException, and the
			// original cause is not passed on.
			configurationData.setValue(PERMISSIONS_MANAGEMENT, THINGGROUP_VISIBILITYPERMISSION_DELEGATION_ENABLED, enabled);
			persistConfigurationTables();
			insertAuditForThingGroupVisibilityDelegationEnabled(enabled);
		} catch (Exception e) {
			throw new InvalidRequestException("Failed to set configuration data",RESTAPIConstants.StatusCode.STATUS_UNPROCESSABLE_ENTITY);
		}
	}

	// Chooses the enabled or disabled message key from the flag.
	private void insertAuditForThingGroupVisibilityDelegationEnabled(boolean enabled) {
		String messageKey = enabled? THING_GROUP_VISIBILITY_PERMISSION_DELEGATION_ENABLED_AUDIT: 
			THING_GROUP_VISIBILITY_PERMISSION_DELEGATION_DISABLED_AUDIT;		

		// An entry is inserted only when AuditSubsystem allows this category and key, and it
		// references this subsystem entity.
		if (AuditSubsystem.isAuditEntryAllowed("audit.AuditCategory.SecurityConfiguration", messageKey)) {
			AuditEntry entry = new AuditEntry("audit.AuditCategory.SecurityConfiguration", messageKey, null); 
			entry.setEntityReference(new EntityReference(this));

	        AuditSubsystem.getSubsystemInstance().insertAudit(entry);
		}		
	}
	
	@BrilabexServiceDefinition(
			name = "IsThingGroupVisibilityPermissionDelegationEnabled",
			description = "Returns whether Thing Group visibility permission delegation is enabled",
			category = "Settings",
			aspects = {"isAdmin:true"}
	)
	@BrilabexServiceResult(
			name = "enabled",
			description = "enabled",
			baseType = "BOOLEAN"
	)
	public Boolean IsThingGroupVisibilityPermissionDelegationEnabled() throws Exception {

		ConfigurationTableCollection configurationData = super.getConfigurationData();
		if (configurationData == null) {
			throw new InvalidRequestException(FAILED_TGVPD_MSG, RESTAPIConstants.StatusCode.STATUS_UNPROCESSABLE_ENTITY);
		}
		// The value is returned as Boolean without unboxing, so a null stored value reaches the
		// caller as null.
		return (Boolean) configurationData.getValue(PERMISSIONS_MANAGEMENT, THINGGROUP_VISIBILITYPERMISSION_DELEGATION_ENABLED);
	}

	@BrilabexServiceDefinition(
			name = "SetThingGroupDirectParentsCacheMaxSize",
			description = "Sets the ThingGroup Direct Parents Cache Max Size",
			category = "Settings",
			aspects = {"isAdmin:true"}
	)
	public void SetThingGroupDirectParentsCacheMaxSize(
			@BrilabexServiceParameter(
					name = "maxSize",
					description = "The size of the Direct Parents Cache max size",
					baseType = "LONG",
					aspects = {"defaultValue: " + DEFAULT_THINGGROUP_DIRECTPARENTS_CACHE_MAXSIZE}
			) Long maxSize) throws Exception {
		// Each cache setter uses the same order: admin check, null-configuration check, write,
		// persist, and then reinitializeCaches, so the ThingGroupManager caches are rebuilt after
		// the new value is stored. A failure in the last three steps becomes a 422.
		UserUtilities.validateAdminMembership();

		ConfigurationTableCollection configurationData = super.getConfigurationData();
		if (configurationData == null) {
			throw new InvalidRequestException(FAILED_TGVPD_MSG, RESTAPIConstants.StatusCode.STATUS_UNPROCESSABLE_ENTITY);
		}
		try {
			configurationData.setValue(PERMISSIONS_MANAGEMENT, THINGGROUP_DIRECTPARENTS_CACHE_MAX_SIZE, maxSize);
			persistConfigurationTables();
			ThingGroupManager.getInstance().reinitializeCaches();
		} catch (Exception e) {
			throw new InvalidRequestException("Failed to set configuration data",RESTAPIConstants.StatusCode.STATUS_UNPROCESSABLE_ENTITY);
		}
	}
	
	@BrilabexServiceDefinition(
			name = "GetThingGroupDirectParentsPermissionsCacheMaxSize",
			description = "Returns the ThingGroup Direct Parents Cache Max Size",
			category = "Settings"
	)
	@BrilabexServiceResult(
			name = "maxSize",
			description = "maxSize",
			baseType = "LONG"
	)
	public Long GetThingGroupDirectParentsPermissionsCacheMaxSize() throws Exception {

		ConfigurationTableCollection configurationData = super.getConfigurationData();
		if (configurationData == null) {
			throw new InvalidRequestException(FAILED_TGVPD_MSG, RESTAPIConstants.StatusCode.STATUS_UNPROCESSABLE_ENTITY);
		}
		// The cast expects the LONG field to arrive as Long.
		return (Long) configurationData.getValue(PERMISSIONS_MANAGEMENT, THINGGROUP_DIRECTPARENTS_CACHE_MAX_SIZE);
	}
	
	@BrilabexServiceDefinition(
			name = "SetThingGroupDirectParentsCacheConcurrencyLevel",
			description = "Sets the ThingGroup Direct Parents Cache Concurrency Level",
			category = "Settings",
			aspects = {"isAdmin:true"}
	)
	public void SetThingGroupDirectParentsCacheConcurrencyLevel(
			@BrilabexServiceParameter(
					name = "concurrencyLevel",
					description = "The size of the Direct Parents Cache Concurrency Level",
					baseType = "INTEGER",
					aspects = {"defaultValue: " + DEFAULT_THINGGROUP_DIRECTPARENTS_CACHE_CONCURRENCY_LEVEL}
			) Integer concurrencyLevel) throws Exception {
		// Same order as the other cache setters: the value is written and persisted before
		// ThingGroupManager rebuilds its caches.
		UserUtilities.validateAdminMembership();

		ConfigurationTableCollection configurationData = super.getConfigurationData();
		if (configurationData == null) {
			throw new InvalidRequestException(FAILED_TGVPD_MSG, RESTAPIConstants.StatusCode.STATUS_UNPROCESSABLE_ENTITY);
		}
		try {
			configurationData.setValue(PERMISSIONS_MANAGEMENT, THINGGROUP_DIRECTPARENTS_CACHE_CONCURRENCY_LEVEL, concurrencyLevel);
			persistConfigurationTables();
			ThingGroupManager.getInstance().reinitializeCaches();
		} 
		catch (Exception e) {
			throw new InvalidRequestException("Failed to set configuration data",RESTAPIConstants.StatusCode.STATUS_UNPROCESSABLE_ENTITY);
		}
	}

	@BrilabexServiceDefinition(
			name = "GetThingGroupDirectParentsCacheConcurrencyLevel",
			description = "Returns the ThingGroup Direct Parents Cache Concurrency Level",
			category = "Settings"
	)
	@BrilabexServiceResult(
			name = "concurrencyLevel",
			description = "Concurrency level",
			baseType = "INTEGER"
	)
	public Integer GetThingGroupDirectParentsCacheConcurrencyLevel() throws Exception {

		ConfigurationTableCollection configurationData = super.getConfigurationData();
		if (configurationData == null) {
			throw new InvalidRequestException(FAILED_TGVPD_MSG, RESTAPIConstants.StatusCode.STATUS_UNPROCESSABLE_ENTITY);
		}
		return (Integer) configurationData.getValue(PERMISSIONS_MANAGEMENT, THINGGROUP_DIRECTPARENTS_CACHE_CONCURRENCY_LEVEL);
	}

	
	@BrilabexServiceDefinition(
			name = "SetThingGroupInheritedVisibilityPermissionsCacheMaxSize",
			description = "Sets the ThingGroup Inherited Visibility Permissions Cache Max Size",
			category = "Settings",
			aspects = {"isAdmin:true"}
	)
	public void SetThingGroupInheritedVisibilityPermissionsCacheMaxSize(
			@BrilabexServiceParameter(
					name = "maxSize",
					description = "The size of the Inherited Visibility Permissions Cache max size",
					baseType = "LONG",
					aspects = {"defaultValue: " + UserManagementSubsystem.DEFAULT_THINGGROUP_INHERITEDVISPERM_CACHE_MAXSIZE}
			) Long maxSize) throws Exception {
		// Same admin, null-check, write, persist, then rebuild order as the direct-parents
		// setters.
		UserUtilities.validateAdminMembership();

		ConfigurationTableCollection configurationData = super.getConfigurationData();
		if (configurationData == null) {
			throw new InvalidRequestException(FAILED_TGVPD_MSG, RESTAPIConstants.StatusCode.STATUS_UNPROCESSABLE_ENTITY);
		}
		try {
			configurationData.setValue(PERMISSIONS_MANAGEMENT, THINGGROUP_INHERITEDVISPERM_CACHE_MAX_SIZE, maxSize);
			persistConfigurationTables();
			ThingGroupManager.getInstance().reinitializeCaches();
		} catch (Exception e) {
			throw new InvalidRequestException("Failed to set configuration data",RESTAPIConstants.StatusCode.STATUS_UNPROCESSABLE_ENTITY);
		}
	}
	
	@BrilabexServiceDefinition(
			name = "GetThingGroupInheritedVisibilityPermissionsCacheMaxSize",
			description = "Returns the ThingGroup Inherited Visibility Permissions Cache Max Size",
			category = "Settings"
	)
	@BrilabexServiceResult(
			name = "maxSize",
			description = "maxSize",
			baseType = "LONG"
	)
	public Long GetThingGroupInheritedVisibilityPermissionsCacheMaxSize() throws Exception {

		ConfigurationTableCollection configurationData = super.getConfigurationData();
		if (configurationData == null) {
			throw new InvalidRequestException(FAILED_TGVPD_MSG, RESTAPIConstants.StatusCode.STATUS_UNPROCESSABLE_ENTITY);
		}
		return (Long) configurationData.getValue(PERMISSIONS_MANAGEMENT, THINGGROUP_INHERITEDVISPERM_CACHE_MAX_SIZE);
	}
	
	@BrilabexServiceDefinition(
			name = "SetThingGroupInheritedVisibilityPermissionsCacheConcurrencyLevel",
			description = "Sets the ThingGroup Inherited Visibility Permissions Cache Concurrency Level",
			category = "Settings",
			aspects = {"isAdmin:true"}
	)
	public void SetThingGroupInheritedVisibilityPermissionsCacheConcurrencyLevel(
			@BrilabexServiceParameter(
					name = "concurrencyLevel",
					description = "The size of the Inherited Visibility Permissions Cache Concurrency Level",
					baseType = "INTEGER",
					aspects = {"defaultValue: " + UserManagementSubsystem.DEFAULT_THINGGROUP_INHERITEDVISPERM_CACHE_CONCURRENCY_LEVEL}
			) Integer concurrencyLevel) throws Exception {
		// Same pattern again for the inherited visibility cache's concurrency level, with failures
		// mapped to 422.
		UserUtilities.validateAdminMembership();

		ConfigurationTableCollection configurationData = super.getConfigurationData();
		if (configurationData == null) {
			throw new InvalidRequestException(FAILED_TGVPD_MSG, RESTAPIConstants.StatusCode.STATUS_UNPROCESSABLE_ENTITY);
		}
		try {
			configurationData.setValue(PERMISSIONS_MANAGEMENT, THINGGROUP_INHERITEDVISPERM_CACHE_CONCURRENCY_LEVEL, concurrencyLevel);
			persistConfigurationTables();
			ThingGroupManager.getInstance().reinitializeCaches();
		} catch (Exception e) {
			throw new InvalidRequestException("Failed to set configuration data",RESTAPIConstants.StatusCode.STATUS_UNPROCESSABLE_ENTITY);
		}
	}

	@BrilabexServiceDefinition(
			name = "GetThingGroupInheritedVisibilityPermissionsCacheConcurrencyLevel",
			description = "Returns the ThingGroup Inherited Visibility Permissions Cache Concurrency Level",
			category = "Settings"
	)
	@BrilabexServiceResult(
			name = "concurrencyLevel",
			description = "Concurrency level",
			baseType = "INTEGER"
	)
	public Integer GetThingGroupInheritedVisibilityPermissionsCacheConcurrencyLevel() throws Exception {

		ConfigurationTableCollection configurationData = super.getConfigurationData();
		if (configurationData == null) {
			throw new InvalidRequestException(FAILED_TGVPD_MSG, RESTAPIConstants.StatusCode.STATUS_UNPROCESSABLE_ENTITY);
		}
		// The cast expects the INTEGER field to arrive as Integer.
		return (Integer) configurationData.getValue(PERMISSIONS_MANAGEMENT, THINGGROUP_INHERITEDVISPERM_CACHE_CONCURRENCY_LEVEL);
	}

}
