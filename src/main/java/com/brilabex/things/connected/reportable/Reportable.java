/*
 * Tracks whether a Thing is reporting by handing the decision to a separate strategy Thing and
 * storing the verdict in three properties. EvaluateReporting reads the strategy name from the
 * ReportingConfiguration table. It calls that strategy's ReportingAlgorithm service under the
 * strategy's runAsUser security context and passes the boolean result to handleReportingUpdate.
 * Any failure while resolving or running the strategy becomes a false verdict.
 * SetReportingStrategy and GetReportingStrategy write and read the same configuration entry, and
 * shouldEvaluateReporting lets callers skip disabled Things.
 */
package com.brilabex.things.connected.reportable;

import ch.qos.logback.classic.Logger;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinition;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinitions;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.users.User;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.things.Thing;
import com.brilabex.things.connected.RemoteThing;
import com.brilabex.things.properties.ThingProperty;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.structs.VTQ;
import com.brilabex.webservices.context.ThreadLocalContext;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * isReporting is not persisted and starts false, while both timestamps persist and start at the
 * epoch. All three are read-only and are written here through internalSetPropertyVTQ.
 */
@BrilabexPropertyDefinitions(properties = {
	@BrilabexPropertyDefinition(name = "isReporting", description = "Health of this device's connection", 
		category = "ConnectionStatus", baseType = "BOOLEAN", 
		aspects = {"isPersistent:false", "isReadOnly:true", "defaultValue:false"}),
	@BrilabexPropertyDefinition(name = "reportingLastEvaluation", description = "Last time evaluated for Reporting", 
		category = "ConnectionStatus", baseType = "DATETIME", 
		aspects = {"isPersistent:true", "isReadOnly:true", "defaultValue:1970-01-01T00:00:00Z"}),
	@BrilabexPropertyDefinition(name = "reportingLastChange", description = "Last time isReporting value changed", 
		category = "ConnectionStatus", baseType = "DATETIME", 
		aspects = {"isPersistent:true", "isReadOnly:true", "defaultValue:1970-01-01T00:00:00Z"})
})
@BrilabexExtensionApiClass(since = {8, 4})
public class Reportable {

	private static final Logger logger = LogUtilities.getInstance().getApplicationLogger(Reportable.class);
	
	// Writes a verdict onto the Thing. reportingLastEvaluation is set on every call, while
	// isReporting and reportingLastChange are written only when the verdict differs from the
	// stored value. Example: stored false and verdict true writes all three; stored true and
	// verdict true writes only the evaluation time and logs at debug.
	public static void handleReportingUpdate(Thing me, boolean isReporting) throws Exception {
        BooleanPrimitive reportingPrimitive = new BooleanPrimitive(isReporting);

        ThingProperty isReportingProp = me.internalGetProperty("isReporting");
        BooleanPrimitive currentValue = (BooleanPrimitive) isReportingProp.getValue();
        // A missing value counts as false, so a first verdict of false records no change and
        // leaves reportingLastChange at its default.
        if (currentValue == null) {
            currentValue = new BooleanPrimitive(false);
        }

        // Update last reporting evaluation prop
        VTQ lastReportDate = new VTQ((IPrimitiveType) new DatetimePrimitive());
        // lastReportDate is passed again for reportingLastChange below, so on a change both
        // timestamps are set from one VTQ.
        me.internalSetPropertyVTQ("reportingLastEvaluation", lastReportDate, true);
        
	    // Update isReporting and reportingLastChange props if reporting status has changed
	    if (!currentValue.equals(reportingPrimitive)) {
	        me.internalSetPropertyVTQ("isReporting", new VTQ((IPrimitiveType) reportingPrimitive), true);
	        me.internalSetPropertyVTQ("reportingLastChange", lastReportDate, true);
	    } else {
	        if (logger.isDebugEnabled()) {
	        	logger.debug("Reporting status for {} unchanged since last evaluation", me.getName());
            }
        }
	}
	
	// Returns false for a disabled Thing after trying to mark it not reporting. Failures in that
	// marking are logged or dropped, so they never stop the skip. Enabled Things return true with
	// no writes.
	public static boolean shouldEvaluateReporting(RemoteThing thing) {
		if (!thing.isEnabled()) {            
			logger.debug("Skipping reporting evaluation for {} because it is disabled", thing.getName());
            try {
            	handleReportingUpdate(thing, false);
			}
			catch (Exception updateException) {
				logger.error("Caught exception while trying to mark {} not reporting: {}", 
				thing.getName(), updateException.getMessage());
			}
			catch (Throwable e) {
				// Any other failure still results in skipping the evaluation
			}
            return false;
		}
		return true;
	}
	
	@BrilabexServiceDefinition(name = "EvaluateReporting", description = "Evaluates this Thing's Reporting status based on its strategy")
	@BrilabexExtensionApiMethod(since = { 8, 4 })
	public boolean EvaluateReporting(
			@BrilabexServiceParameter(name = "eventName", description = "Name of the event", baseType = "STRING") String eventName,
			@BrilabexServiceParameter(name = "eventTime", description = "Time event is triggered", baseType = "DATETIME") DateTime eventTime, 
			@BrilabexServiceParameter(name = "source", description = "Name of Thing that triggered event", baseType = "STRING") String source, 
			@BrilabexServiceParameter(name = "sourceProperty", description = "Soure property", baseType = "STRING")  String sourceProperty, 
			@BrilabexServiceParameter(name = "eventData", description = "Data used to evaluate presence", baseType = "INFOTABLE") InfoTable eventData) 
					throws Exception {
		
		// Starts false, so any path that does not reach a boolean strategy result records not
		// reporting. This includes a missing strategy Thing or an unusable runAsUser.
		boolean isReporting = false;
		// Called outside the try, so a missing Thing context throws to the caller before any
		// property is written.
		Thing me = getAndValidateThingContext();
		try {
			// The literal table and entry names match
			// ReportingConstants.REPORTING_CONFIG_TABLENAME and CONFIG_ENTRY_STRATEGY, the same
			// entry SetReportingStrategy writes.
			String myStrategyThingName = me.getStringConfigurationSetting("ReportingConfiguration", "reportingStrategy");
			// This exception is caught by the handler at the end of the try. A blank entry
			// therefore ends as a logged error and a false verdict rather than a failed call.
			if (StringUtils.isBlank(myStrategyThingName)) {
				throw new InvalidRequestException("Configuration Entry reportingStrategy must be a non-empty string with characters other than whitespace", 
						  RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
			}
			Thing strategy = ThingManager.getInstance().getEntityDirect( myStrategyThingName);
			
			if (strategy == null) {
				logger.error("Unable to find Strategy thing named {}", myStrategyThingName);
			}
			else {
				if (logger.isTraceEnabled()) {
					String eventParamsDebugString = (eventData != null) ? eventData.toJSON().toString() : null;
					logger.trace("Evaluate using strategy {} and eventData {}", myStrategyThingName, eventParamsDebugString);
				}
				// Null when runAsUser is blank or names a missing or disabled user. That case
				// skips the service call and keeps the false verdict.
				SecurityContext userContext = getRunAsUserContext(strategy);
				if (userContext != null){
					try {
						// The strategy runs under its runAsUser's context, and the finally block
						// clears it even if the service throws.
						ThreadLocalContext.setSecurityContext(userContext);
						
						ValueCollection reportingAlgParamValues = new ValueCollection();
						
						reportingAlgParamValues.SetStringValue("eventName", eventName);
						reportingAlgParamValues.SetDateTimeValue("eventTime", eventTime);
						reportingAlgParamValues.SetStringValue("source", source);
						reportingAlgParamValues.SetStringValue("sourceProperty", sourceProperty);
						reportingAlgParamValues.SetInfoTableValue("eventData", eventData);
						
						// The value is read from column "result" of the first row, which is the
						// name declared by @BrilabexServiceResult on the strategy.
						ValueCollection algorithmResult = strategy.processServiceRequestDirect("ReportingAlgorithm", reportingAlgParamValues).getFirstRow();
						// Anything other than a BooleanPrimitive in the result column, such as no
						// first row or a string value, logs an error and keeps isReporting false.
						if (algorithmResult != null && 
								algorithmResult.getPrimitive("result") != null &&
								algorithmResult.getPrimitive("result") instanceof BooleanPrimitive) 
						{	
							BooleanPrimitive reportingPrimitive = (BooleanPrimitive) algorithmResult.getPrimitive("result");
							isReporting = reportingPrimitive.getValue();
						} else {
							logger.error("Strategy {} ReportingAlgorithm returned unexpected result", myStrategyThingName);
						}
					}
					finally {
						ThreadLocalContext.clearSecurityContext();
					}
				}
			}
		} catch (Exception e) {
			// Only the exception class and message are logged. The verdict is forced to false and
			// is still recorded below.
			logger.error("Caught {} while evaluating reporting. Message: {}", e.getClass().getSimpleName(), e.getMessage());
			isReporting = false;	
		}

		// Runs after the try, so the properties are updated for both successful and failed
		// evaluations.
		handleReportingUpdate(me, isReporting);
		
		return isReporting;
	}
	
	// Resolves the strategy's runAsUser from its ReportingStrategyConfiguration table. A blank
	// name, or an unknown or disabled user, returns null after one error log naming the strategy
	// and the configured user.
	private SecurityContext getRunAsUserContext(Thing strategy) {
		String runAsUser = strategy.getStringConfigurationSetting(ReportingConstants.STRATEGY_CONFIG_TABLENAME,
																		   ReportingConstants.CONFIG_ENTRY_RUN_AS_USER);
		String errorMessage;
		if (StringUtilities.isNonEmpty(runAsUser)) {
			User userThing = UserUtilities.findUserDirect(runAsUser);
			if (userThing != null && userThing.isEnabled()) {
				return userThing.getSecurityContext();
			}
			errorMessage = "Unable to evaluate [{}] for reporting : an invalid user name was assigned ({})";
		} else {
			errorMessage = "Unable to evaluate [{}] for reporting : runAsUser is required";
		}

		logger.error(errorMessage, strategy.getName(), runAsUser);
		
		return null;
	}

	// Validates in this order: a Thing context, a non-null name, an early return when the name
	// equals the stored one, an existing Thing, and the ReportingStrategy template. Only then is
	// the entry written and the configuration tables persisted.
	@BrilabexServiceDefinition(name = "SetReportingStrategy", description = "Set this Thing's reporting strategy")
	@BrilabexExtensionApiMethod(since = { 8, 4 })
	public void SetReportingStrategy(
			@BrilabexServiceParameter(name = "strategyThing", description = "Name of the Strategy Thing", aspects = {"thingTemplate:ReportingStrategy", "isRequired:true"}, baseType = "THINGNAME") String strategyThing)
			throws Exception {
		
		Thing me = getAndValidateThingContext();
		
		if (strategyThing == null) {
			throw new InvalidRequestException("strategyThing is a required argument", RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
		}

		// The early return skips the lookup and template check, so re-setting the current name
		// succeeds even if that Thing no longer exists.
		String currentStrategy = (String) me.getConfigurationSetting("ReportingConfiguration", "reportingStrategy");
		if (strategyThing.equals(currentStrategy)) {
			logger.debug("Thing {} already uses Strategy {}. Exiting early", me.getName(), strategyThing);
			return;
		}

		Thing newStrategy = ThingManager.getInstance().getEntity( strategyThing);
		if (newStrategy == null) {
			throw new InvalidRequestException("Unable to find Strategy thing named " + strategyThing, 
				RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
		}
		
		// Compares names only; the check passes when any entry from
		// getAllImplementedThingTemplates is named ReportingStrategy.
		if (!newStrategy.getAllImplementedThingTemplates().stream()
				.map(EntityReference::getEntityName)
				.anyMatch(templateName -> ReportingConstants.TEMPLATE_REPORTING_STRATEGY.equals(templateName))) {
			throw new InvalidRequestException("strategy must extend from ThingTemplate " +
					ReportingConstants.TEMPLATE_REPORTING_STRATEGY, RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
		}
		
		me.setConfigurationSetting("ReportingConfiguration", "reportingStrategy", strategyThing);
		me.persistConfigurationTables();
	}
	
	@BrilabexServiceDefinition(name = "GetReportingStrategy", description = "Retrieves this Thing's reporting strategy")
	@BrilabexServiceResult(name = "result", description = "Name of the Strategy Thing", baseType = "STRING")
	@BrilabexExtensionApiMethod(since = { 8, 4 })
	public String GetReportingStrategy() throws InvalidRequestException {
		Thing me = getAndValidateThingContext();
		return (String) me.getConfigurationSetting("ReportingConfiguration", "reportingStrategy");
	}
	
	// Each service here takes the Thing from the thread's me-context rather than from this object,
	// and fails with InvalidRequestException when none is set.
	private Thing getAndValidateThingContext() throws InvalidRequestException{
		Thing thingContext = (Thing) ThreadLocalContext.getMeContext();
		if (thingContext == null) {
			throw new InvalidRequestException("Unexpectedly invoked without a Thing Context",
			RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
		}
		return thingContext;
	}
}
