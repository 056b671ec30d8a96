/*
 * Base Thing for reporting strategies. It declares the ReportingStrategyConfiguration table with a
 * required runAsUser field, and a ReportingAlgorithm service that subclasses or Thing-level
 * overrides must replace. Reportable.EvaluateReporting calls that service under the runAsUser's
 * security context and reads its boolean result column. Both configuration entry points pass the
 * runAsUser value through RunAsUserUtilities after the base Thing handling.
 */
package com.brilabex.things.connected.reportable;

import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.security.users.RunAsUserUtilities;
import com.brilabex.things.Thing;
import com.brilabex.types.InfoTable;

import org.joda.time.DateTime;

@BrilabexExtensionApiClass(since = {8, 4}, canExtendOrImplement = true)
@BrilabexConfigurationTableDefinitions(tables = {
		@BrilabexConfigurationTableDefinition(name = "ReportingStrategyConfiguration", 
			description = "General Settings",
			dataShape=@BrilabexDataShapeDefinition(fields =
					{@BrilabexFieldDefinition(name = "runAsUser", description = "User context in which to run event handlers", baseType = "USERNAME",
							aspects = { "isRequired:true" })}))})
public class ReportingStrategy extends Thing implements IReportingStrategy {

	private static final String SHOULD_BE_OVERRIDDEN_ERROR = "Service should be overridden at a Thing or ThingTemplate level";
	
	@Override
	@BrilabexServiceDefinition(name = "ReportingAlgorithm", isAllowOverride = true, category = "ConnectionStatus", description = "Evaluates a Thing to determine if it is Present")
	@BrilabexServiceResult(name = "result", baseType = "BOOLEAN", 
		description = "Whether the parameters describe a Device that is Reporting normally")
	@BrilabexExtensionApiMethod(since = { 8, 4 }, canOverride = true)
	public Boolean ReportingAlgorithm(
			@BrilabexServiceParameter(name = "eventName", description = "Name of the event", baseType = "STRING") String eventName,
			@BrilabexServiceParameter(name = "eventTime", description = "Time event is triggered", baseType = "DATETIME") DateTime eventTime, 
			@BrilabexServiceParameter(name = "source", description = "Name of Thing that triggered event", baseType = "STRING") String source, 
			@BrilabexServiceParameter(name = "sourceProperty", description = "Soure property", baseType = "STRING") String sourceProperty, 
			@BrilabexServiceParameter(name = "eventData", description = "Parameters necessary for the algorithm to determine if a Thing is reporting", baseType = "INFOTABLE") InfoTable eventData) {
		// Calling the unreplaced service always throws. Reportable.EvaluateReporting catches the
		// failure, so a Thing pointed at such a strategy is recorded as not reporting.
		throw new UnsupportedOperationException(SHOULD_BE_OVERRIDDEN_ERROR);
	}

	@Override
	protected void preProcessConfigurationTable(String tableName, InfoTable configurationTable) throws Exception {
		// The base handling runs first, then RunAsUserUtilities checks the incoming table against
		// this strategy's run-as-user entity type.
		super.preProcessConfigurationTable(tableName, configurationTable);

		RunAsUserUtilities.isNewRunAsUserValid(RunAsUserUtilities.getRunAsUserEntityType(this), this, tableName, configurationTable);
	}

	@Override
	public void mergeConfiguration(Thing thing) throws Exception {
		// After the base merge, the runAsUser check runs again with this strategy and the incoming
		// Thing.
		super.mergeConfiguration(thing);

		RunAsUserUtilities.isNewRunAsUserValid(this, thing);
	}
}
