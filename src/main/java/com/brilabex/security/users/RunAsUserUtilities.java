package com.brilabex.security.users;

import ch.qos.logback.classic.Logger;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.exceptions.BrilabexRuntimeException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.communications.server.security.NotAuthorizedException;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.logging.LogUtilities;
import com.brilabex.security.authentication.AuthenticatorException;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.managers.UserManager;
import com.brilabex.things.Thing;
import com.brilabex.things.connected.reportable.ReportingStrategy;
import com.brilabex.things.scheduler.SchedulerThing;
import com.brilabex.things.timer.TimerThing;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.webservices.context.ThreadLocalContext;

public class RunAsUserUtilities {

	public enum RunAsUserEntities {
		// Naming convention: look at BrilabexEntityTypes for entity, and
		// append entity with request for ThingTemplate.
		// Example: Timer as a ThingTemplate is TimerThingTemplate
		TIMER_THING,
		TIMER_THING_TEMPLATE,
		SCHEDULER_THING,
		SCHEDULER_THING_TEMPLATE,
		REPORTING_STRATEGY_THING,
		REPORTING_STRATEGY_THING_TEMPLATE,
		/**
		 * Used for when a RootEntity
		 * does not have a RunAsUser field, or when something went wrong
		 * in determining the type with a known genericThing.
		 */
		UNKNOWN
	}

	private RunAsUserUtilities() {
		// Hide constructor
	}

	public static final Logger APP_LOG = LogUtilities.getInstance().getApplicationLogger(RunAsUserUtilities.class);

	public static final Logger SECURITY_LOG = LogUtilities.getInstance().getSecurityLogger(RunAsUserUtilities.class);

	public static final String INVALID_RUN_AS_USER_MESSAGE = "The User being set to the 'Run As User' value is invalid. Cannot proceed with changes.";

    /**
     * System objects and editable system objects both count as legacy.
     */
    public static boolean isLegacyEntity(RootEntity entity)
    {
        return entity.isSystemObject() || entity.isEditableSystemObject();
    }

	/**
	 * Builds the security context based on a runAsUser value. This function
	 * handles the necessary checks for whether the user credentials will
	 * succeed or not.
	 * 
	 * @param runAsUser
	 *                          Name of user, e.g. from
	 *                          getStringConfigurationSetting("Settings",
	 *                          "runAsUser") call.
	 * @return Null if no runAsUser was passed in. Initialized
	 *         UserSecurityContext if runAsUser was non-empty value was
	 *         passed in.
	 */
	public static SecurityContext getInitializedRunAsUserSecurityContext(String runAsUser) throws AuthenticatorException {
		// Null or empty means no run-as user and yields null. A non-empty name that is missing or
		// disabled throws rather than returning null.
		if (StringUtilities.isNonEmpty(runAsUser)) {
			return isUserEnabled(runAsUser).getSecurityContext();
		}
		return null;
	}

	/**
	 * Adds Run As User user to incoming entity references if the User Manager can find it by name.
	 *
	 * @param thing
	 *            the thing from which to gather runAsUser information to compare to incomingEntityRefs
	 * @param incomingEntityRefs
	 *            collection of entity dependencies to add to
	 * @return the incoming <tt>incomingEntityRefs</tt> with the given runAsUser added if the user exists in
	 *         the User Manager. The list is unchanged otherwise.
	 */
	public static EntityReferenceTypeMap addRunAsUserDependencies(Thing thing, EntityReferenceTypeMap incomingEntityRefs) {
		// Both arguments are validated before the configuration table is read.
		ArgumentValidator.validateNotNull(incomingEntityRefs, "Argument [dependencies] can not be null.");
		ArgumentValidator.validateNotNull(thing, "Argument [thing] can not be null.");
		// The value is cast to String, so a non-string value throws ClassCastException. A name the
		// User Manager cannot resolve leaves the map unchanged.
		String runAsUser = (String) thing.getConfigurationData().getValue("Settings", "runAsUser");
		User runAsUserReference = UserManager.getInstance().getEntityDirect(runAsUser);
		if (runAsUserReference != null) {
			incomingEntityRefs.addMember(runAsUserReference);
		}
		return incomingEntityRefs;
	}

	/**
	 * Helper method to determine if a user name exists in the User Manager and is enabled.
	 * 
	 * @param userName
	 *            name of the user to look up
	 * @return the enabled user with the given username
	 * @throws AuthenticatorException if no user with the given name can be found, or if the user is disabled.
	 */
	public static User isUserEnabled(String userName) throws AuthenticatorException {
		// A missing user and a disabled user produce the same message, so callers cannot tell them
		// apart.
		User enabledUser = UserManager.getInstance().getEntityDirect(userName);
		if (enabledUser != null && enabledUser.isEnabled()) {
			return enabledUser;
		}

		throw new AuthenticatorException("Authentication failed: Please make sure the credentials are correct.");
	}

	/**
	 * Identifies the name of the configuration table where type has a runAsUser
	 * property.
	 * 
	 * @param entity
	 *            A root entity (does not matter if it is a ThingTemplate or
	 *            Thing) to be determined if it has a runAsUser property.
	 * @return "Settings", "ReportingStrategyConfiguration", or null if entity
	 *         does not have RunAsUser
	 */
	public static String getRunAsUserConfigurationTableNameForEntityType(RootEntity entity) {
		// UNKNOWN falls to default and yields null, which callers treat as having no runAsUser
		// setting.
		RunAsUserEntities entityType = getRunAsUserEntityType(entity);
		switch (entityType) {
			case SCHEDULER_THING:
			case SCHEDULER_THING_TEMPLATE:
			case TIMER_THING:
			case TIMER_THING_TEMPLATE:
				return "Settings";
			case REPORTING_STRATEGY_THING:
			case REPORTING_STRATEGY_THING_TEMPLATE:
				return "ReportingStrategyConfiguration";
			default:
				return null;
		}
	}

	/**
	 * Identifies a consistent value for an entity if the entity is a Scheduler,
	 * Timer, or ReportingStrategy (based either on actual EntityType or base
	 * ThingTemplate).
	 * 
	 * @param entity
	 *            A root entity (does not matter if it is a ThingTemplate or
	 *            Thing).
	 * @return one of the values in the RunAsUserEntities enum, UNKNOWN for a
	 *         non-Scheduler, Timer or ReportingStrategy root entity.
	 */
	public static RunAsUserEntities getRunAsUserEntityType(RootEntity entity) {
		// Concrete thing types are tested before ThingTemplate. Templates are resolved by walking
		// their base templates.
		if (entity instanceof SchedulerThing) {
			return RunAsUserEntities.SCHEDULER_THING;
		} else if (entity instanceof TimerThing) {
			return RunAsUserEntities.TIMER_THING;
		} else if (entity instanceof ReportingStrategy) {
			return RunAsUserEntities.REPORTING_STRATEGY_THING;
		} else if (entity instanceof ThingTemplate) {
			return findRunAsUserEntityOfBaseThingTemplate((ThingTemplate) entity);
		} else {
			return RunAsUserEntities.UNKNOWN;
		}
	}

	/**
	 * Recursively drills down templates until Timer, Scheduler,
	 * ReportingStrategy, GenericThing are found or drilldown gets to a null.
	 * 
	 * @param entityTT
	 *            Any ThingTemplate that has a runAsUser field in the database.
	 * @return a Scheduler/Timer/Base RS ThingTemplate, or UNKNOWN for all else cases.
	 */
	static RunAsUserEntities findRunAsUserEntityOfBaseThingTemplate(ThingTemplate entityTT) {

		// Recursion stops at a null base or at GenericThing. For example, a template based on one
		// whose base is "Timer" yields TIMER_THING_TEMPLATE after two steps. Matching is by exact
		// template name.
		if (entityTT == null) {
			return RunAsUserEntities.UNKNOWN;
		} else {
			String entityTTName = entityTT.getName();
			switch (entityTTName) {
				case "Timer": {
					return RunAsUserEntities.TIMER_THING_TEMPLATE;
				}
				case "Scheduler": {
					return RunAsUserEntities.SCHEDULER_THING_TEMPLATE;
				}
				case "ReportingStrategy": {
					return RunAsUserEntities.REPORTING_STRATEGY_THING_TEMPLATE;
				}
				case "GenericThing": {
					return RunAsUserEntities.UNKNOWN;
				}
				default: {
					return findRunAsUserEntityOfBaseThingTemplate(entityTT.getBaseThingTemplate());
				}
			}
		}
	}

	/**
	 * This method checks if we can modify the runAsUser setting of a given
	 * pre-existing Thing/ThingTemplate. If so, it checks if the incoming user
	 * is applicable or not.
	 * 
	 * @param preExistingEntity
	 *            previous state of entity as currently in the database. Null
	 *            if this is a create operation.
	 * 
	 * @param updatedEntity
	 *            incoming transient updates to be applied.
	 * @return true if entity is not a type that has runAsUser setting, or
	 *         runAsUser field is valid and allowed to be modified (by calling
	 *         user), otherwise throws relevant error.
	 * @throws Exception Can be either a NotAuthorizedException or an InvalidRequestException
	 */
	public static boolean isNewRunAsUserValid(RootEntity preExistingEntity, RootEntity updatedEntity) throws Exception {
		ArgumentValidator.validateNotNull(updatedEntity, "Parameter updatedEntity cannot be null.");

		// Entity types without a runAsUser setting pass before any table is read.
		String configurationTableName = getRunAsUserConfigurationTableNameForEntityType(updatedEntity);
		if (null == configurationTableName) {
			return true; // entity type does not have runAsUser setting
		}

        InfoTable table;
        try
        {
            // If the table cannot be read, the entity is accepted and the cause is only logged at
            // debug level.
            table = updatedEntity.GetConfigurationTable(configurationTableName);
        }
        catch (Exception e)
        {
            if(APP_LOG.isDebugEnabled())
                APP_LOG.debug(e.getMessage(), e);
            //non error case. Just return true.
            return true;
        }

		return isNewRunAsUserValid(getRunAsUserEntityType(updatedEntity), preExistingEntity, configurationTableName, table);
	}

	public static boolean isNewRunAsUserValid(RunAsUserEntities entityType, RootEntity preExistingEntity, String configurationTableName, InfoTable configurationTable) throws InvalidRequestException, NotAuthorizedException {
		// Every later check depends on the caller's context, so a missing context fails with 401.
		SecurityContext currentSecurityContext = ThreadLocalContext.getSecurityContext();

		if (null == currentSecurityContext){
            String securityError = "Found null security context. Please set a Security Context before trying to exercise functionality in BrilaBex.";
            SECURITY_LOG.error(securityError,RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
            throw new NotAuthorizedException(RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED,securityError);
        }

		// SuperUser is allowed to do anything, including updating/creating applicable things/TTs
		// with incoming RunAsUser being a non-existing user in the User Manager
		if (currentSecurityContext.isSuperUserContext() || // SuperUser
				entityType == null ||
				RunAsUserEntities.valueOf(entityType.toString()) == null ||
				entityType.equals(RunAsUserEntities.UNKNOWN) || // has no runAsUser in configurationTable
				StringUtilities.isNullOrEmpty(configurationTableName) ||
				(!"Settings".equals(configurationTableName) &&
						!"ReportingStrategyConfiguration".equals(configurationTableName)))
			{
			// Only the two table names produced by getRunAsUserConfigurationTableNameForEntityType
			// reach the user checks below.
			return true;
		}

		// Only the first row is examined; a table with no rows is rejected with 400.
		ValueCollection valueCollection = configurationTable.getFirstRow();
		if (valueCollection == null) {
			throw new InvalidRequestException("The incoming ConfigurationTable was formatted incorrectly. There are no rows.", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}

		String newRunAsUser = valueCollection.getStringValue("runAsUser");
		// The old value is null on create, so any non-empty new value must pass the existence
		// check.
		String oldRunAsUser = getRunAsUserFromEntity(configurationTableName, preExistingEntity);

		switch (entityType){
			case SCHEDULER_THING:
			case SCHEDULER_THING_TEMPLATE:
			case TIMER_THING:
			case TIMER_THING_TEMPLATE:
				// do nothing different
				break;
			case REPORTING_STRATEGY_THING:
			case REPORTING_STRATEGY_THING_TEMPLATE:
				// A non-administrator may keep the reporting strategy run-as user unchanged but
				// cannot change it. Such an attempt is rejected as 403.
				if (!currentSecurityContext.isSecurityAdministratorAccount() && !StringUtilities.areEquivalent(oldRunAsUser, newRunAsUser)) {
					String securityError = "Only an Administrator may modify the runAsUser setting in the ReportingStrategyConfiguration configuration table.";
					APP_LOG.warn(securityError);
					throw new InvalidRequestException(securityError, RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
				}
				break;
			default:
				// this should never be reached
				throw new BrilabexRuntimeException("Entity type " + entityType.toString() + " for entity with runAsUser was not expected.");
		}

		// Applies to every type that reaches this point, after the reporting strategy
		// administrator check.
		if (!isNewRunAsUserValid(oldRunAsUser, newRunAsUser)) {
			throw new InvalidRequestException(INVALID_RUN_AS_USER_MESSAGE, RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
		}

		return true;
	}

	static boolean isNewRunAsUserValid(String oldRunAsUser, String newRunAsUser) {
		// Accepted when the new value is empty (clearing it), unchanged, or names a user the User
		// Manager can find. For example, old "A" and new "" pass, while old "A" and new "B" pass
		// only if B exists. Enabled state is not checked here.
		return (newRunAsUser != null && newRunAsUser.isEmpty()) || // remove runAsUser value from entity, it is empty string
				StringUtilities.areEquivalent(oldRunAsUser, newRunAsUser) || // runAsUser value is unchanged
				UserManager.getInstance().getEntity(newRunAsUser) != null;
	}

	static String getRunAsUserFromEntity(String tableName, RootEntity entity) {
		// The table name is validated even for a create, before the null entity returns null.
		ArgumentValidator.validateNotNullOrEmpty(tableName, "tableName parameter cannot be null or empty.");
		if (entity == null) {
			return null; // create operation has null old object
		}

		return entity.getStringConfigurationSetting(tableName, "runAsUser");
	}
}
