/*
 * Holds the shared string names that tie the reporting pieces together. These are template and
 * strategy Thing names, service and parameter names, configuration table and entry names, property
 * names, and an administrator-only message. The private constructor keeps the class from being
 * instantiated.
 */
package com.brilabex.things.connected.reportable;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;

@BrilabexExtensionApiClass(since = {8, 4})
public class ReportingConstants {

	public static final String TEMPLATE_REPORTING_STRATEGY = "ReportingStrategy";
	public static final String BINDING_EVENT_NAME = "BindingEvent";
	public static final String DEFAULT_REPORTING_STRATEGY = "ReportingByConnection";
	public static final String AXEDA_REPORTING_STRATEGY = "AxedaPollingStrategy";
	
	public static final String EVALUATE_REPORTING_SERVICE_NAME = "EvaluateReporting";
	public static final String SET_REPORTING_STRATEGY_SERVICE_NAME = "SetReportingStrategy";
	public static final String GET_REPORTING_STRATEGY_SERVICE_NAME = "GetReportingStrategy";
	public static final String SET_STRATEGY_PARAMETER_NAME = "strategyThing";
	
	public static final String REPORTING_ALGORITHM_SERVICE_NAME = "ReportingAlgorithm";
	public static final String EVENT_NAME = "eventName";
	public static final String EVENT_TIME = "eventTime";
	public static final String SOURCE = "source";
	public static final String SOURCE_PROPERTY = "sourceProperty";
	public static final String EVENT_DATA = "eventData";
	
	// These match the literals Reportable uses to store and read a Thing's chosen strategy.
	public static final String REPORTING_CONFIG_TABLENAME = "ReportingConfiguration";
	public static final String CONFIG_ENTRY_STRATEGY = "reportingStrategy";
	
	// These match the configuration table ReportingStrategy declares. Reportable reads its
	// runAsUser entry to pick the security context for ReportingAlgorithm.
	public static final String STRATEGY_CONFIG_TABLENAME = "ReportingStrategyConfiguration";
	public static final String CONFIG_ENTRY_RUN_AS_USER = "runAsUser";
	
	public static final String PROP_ISREPORTING = "isReporting";
	public static final String PROP_LASTREPORTINGEVALTIME = "reportingLastEvaluation";
	public static final String PROP_LASTREPORTINGECHANGETIME = "reportingLastChange";
	// Column name ReportingByConnection reads from the first row of eventData.
	public static final String PROP_ISBOUND = "isBound";

	public static final String PROP_NAME = "name";

	public static final String ADMIN_ONLY_WARNING = "Only an Administrator may modify the runAsUser setting " +
			"in the ReportingStrategyConfiguration configuration table.";

	private ReportingConstants() {}
}
