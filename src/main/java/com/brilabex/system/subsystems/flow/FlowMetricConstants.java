/*
 * Shared string constants for the Flow metric helpers: three named workflow categories plus a
 * Custom catch-all, the metric names reported for Flow, and relative paths appended to Flow
 * service URLs.
 */
package com.brilabex.system.subsystems.flow;

public class FlowMetricConstants {
    /**
     * Each workflow's resolved category is compared against these. A request for CUSTOM matches
     * every workflow whose category is none of these three, including one with an empty category.
     */
    public static final String FLOW_NAVIGATE_CATEGORY = "PTC.Navigate";
    public static final String FLOW_SCO_CATEGORY = "PTC.SCO";
    public static final String FLOW_DPT_CATEGORY = "PTC.DPT";
    public static final String CUSTOM = "Custom";


    public static final String EXECUTION_COUNT_METRIC_NAME = "Flow.ExecutedWorkflowsCount";
    public static final String USED_WORKFLOWS_COUNT_METRIC_NAME = "Flow.UsedWorkflowsCount";
    public static final String FAILED_WORKFLOWS_COUNT_METRIC_NAME = "Flow.FailedWorkflowsCount";

    public static final String TOTAL_EXECUTED_CONNECTORS_METRIC_NAME = "Flow.UsedConnectorsPerExecutedWorkflowCount";
    public static final String TOTAL_EXECUTED_ACTIONS_METRIC_NAME = "Flow.ExecutedActionsPerWorkflowCount";
    public static final String EXECUTED_TRIGGERS_PER_CONNECTOR_METRIC_NAME = "Flow.Connector-ExecutedTriggerCount";
    public static final String EXECUTED_WORKFLOWS_PER_CONNECTOR_METRIC_NAME = "Flow.Connector-ExecutedWorkflowsCount";
    public static final String EXECUTED_ACTIONS_PER_CONNECTOR_METRIC_NAME = "Flow.Connector-ExecutedActionsCount";
    public static final String TOTAL_EXECUTION_TIME_METRIC_NAME = "Flow.TotalExecutionTimeOfWorkflows";
    public static final String MINIMUM_EXECUTION_TIME_METRIC_NAME = "Flow.MinimumExecutionTimeOfWorkflows";
    public static final String MAXIMUM_EXECUTION_TIME_METRIC_NAME = "Flow.MaximumExecutionTimeOfWorkflows";


    /**
     * These paths are appended to a built service URL. GET_META is also used with its leading
     * slash stripped, as the key of a workflow's meta object.
     */
    public static final String GET_METRICDATA_URL = "/metrics";
    public static final String GET_FLOW_VERSION = "/enterprise/v1/version";
    public static final String GET_META = "/getMeta";
}
