/*
 * Computes usage and execution metrics for Flow workflows, either by counting stored workflows
 * locally or by querying the Flow and exchange services over HTTP. The counting methods and
 * getMetricResponseFromFlow all load every workflow and resolve its category from
 * serviceDefinition.category, falling back to the top-level category when that is empty, then keep
 * only workflows matching the requested category. Workflows owned by a ThingShape or ThingTemplate
 * are weighted by how many things implement that owner. The two execution-metric methods post the
 * matched workflow and thing names to the exchange metrics endpoint and shape the returned
 * MetricValue, with createRow building the rows of the per-connector table.
 */
package com.brilabex.system.subsystems.flow;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.utils.HttpUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.utils.ThingShapeUtilities;
import com.brilabex.entities.utils.ThingTemplateUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metrics.reporter.PhoneHomeReporter;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.subsystems.licensing.LicensingSubsystem;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.net.URI;
import java.util.Iterator;

import org.apache.http.client.utils.URIBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;

public class FlowMetricHelper {

    private static final Logger _logger = LogUtilities.getInstance().getApplicationLogger(FlowMetricHelper.class);

    /**
     * Static method to get count of workflows in extension or custom category
     *
     * @param category
     * @return int
     * @throws Exception
     */
    public static int getWorkflowCountForThingEntities(String category) throws Exception {
        // Each call loads the workflow collection afresh and walks all of it.
        WorkflowCollection allWorkflows = WorkflowCollection.getWorkflows(null, false);
        int totalWorkflows = 0;
        // Holds one entry per thing per matching workflow, so a thing owning two matching
        // workflows is added twice.
        HashMultiset<String> multiset = HashMultiset.create();
        for (Workflow workflow : allWorkflows) {
            // The owner reference decides below how many things a matching workflow counts for.
            EntityReference entityRef = new EntityReference(workflow.getFlowOwner());
            String workflowCategory = "";
            // getJSONObject fails if a workflow has no serviceDefinition object, so every stored
            // workflow is expected to carry one.
            if (workflow.getFlowData().getJSONObject("serviceDefinition")
                    .has("category")) {
                workflowCategory = workflow.getFlowData().getJSONObject("serviceDefinition")
                        .getString("category");
            }
            // An empty serviceDefinition category falls back to the top-level category; if neither
            // is present the category stays empty.
            if ((workflowCategory == null || workflowCategory.equals(""))
                    && workflow.getFlowData().has("category")) {
                workflowCategory = workflow.getFlowData().getString("category");
            }
            // Matches the exact category, or, when Custom is requested, any category outside the
            // three named ones, so an empty category counts as Custom. category must be non-null,
            // since category.equals is reached whenever the exact match fails.
            if (workflowCategory != null
                    && (workflowCategory.equals(category)
                    || (category.equals(FlowMetricConstants.CUSTOM)
                    && !workflowCategory.equals(FlowMetricConstants.FLOW_NAVIGATE_CATEGORY)
                    && !workflowCategory.equals(FlowMetricConstants.FLOW_DPT_CATEGORY)
                    && !workflowCategory.equals(FlowMetricConstants.FLOW_SCO_CATEGORY)))) {
                // A Thing owner counts once; owners of any type other than Thing, ThingShape or
                // ThingTemplate are not counted.
                if (entityRef.getType()
                        .equals(RelationshipTypes.BrilabexRelationshipTypes.Thing)) {
                    multiset.add(entityRef.getName());
                } else if (entityRef.getType().equals(
                        RelationshipTypes.BrilabexRelationshipTypes.ThingShape)) {
                    // A ThingShape owner counts once per implementing thing, so three implementing
                    // things add three entries.
                    EntityReferenceCollection implementingThings =
                            ThingShapeUtilities.getImplementingThings(entityRef);
                    for (EntityReference thing : implementingThings) {
                        multiset.add(thing.getName());
                    }
                } else if (entityRef.getType().equals(
                        RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate)) {
                    // ThingTemplate owners use getAllImplementingThings and likewise add one entry
                    // per thing returned.
                    EntityReferenceCollection implementingThings =
                            ThingTemplateUtilities.getAllImplementingThings(entityRef);
                    for (EntityReference thing : implementingThings) {
                        multiset.add(thing.getName());
                    }
                }
            }
        }
        // Summing the entry counts gives the total number of add calls, e.g. thing A added twice
        // and thing B once gives 3.
        for (Multiset.Entry<String> thing : multiset.entrySet()) {
            totalWorkflows += thing.getCount();
        }
        return totalWorkflows;
    }

    /**
     * Get the version reported by the Flow server
     *
     * @return String
     * @throws Exception
     */
    public static String getFlowVersion() throws Exception {

        // The Flow service base URL; the version path is appended directly to it.
        String flowAPIURL = FlowUtilities
                .buildFlowServiceURL(FlowUtilities.FLOW_SERVICE.FLOW, true);
        JSONObject response = HttpUtilities.LoadJSON(flowAPIURL + FlowMetricConstants.GET_FLOW_VERSION,
                null, null, null, true, true, null, null, null, null, null, null, null, null,
                true);
        // The response carries a responseStatus object whose statusCode is checked against the
        // success code before the body is read.
        JSONObject resStatus = response.getJSONObject("responseStatus");
        int statusCode = resStatus.getInt("statusCode");
        if (statusCode != RESTAPIConstants.StatusCode.STATUS_SUCCESS.httpCode()) {
            String errDesc = resStatus.getString("reasonPhrase");
            // A non-success status surfaces as a WorkflowException carrying the server's
            // reasonPhrase.
            throw new WorkflowException("Request failed while retrieving Flow version metric: "
                    + errDesc);
        }
        return response.getString("version");
    }

    /**
     * Get the workflow execution metric, rounded to three decimals
     *
     * @param metricName - metric column name
     * @param category
     * @return double
     */
    public static double getWorkflowExecutionMetric(String metricName, String category) throws Exception {

        // Failures from the metric request propagate to the caller unchanged.
        JSONObject response = getMetricResponseFromFlow(metricName, category);
        // Rounds to three decimals by scaling: 1.23456 becomes 1234.56, rounds to 1235, and
        // divides back to 1.235.
        return Math.round(response.getDouble("MetricValue") * 1000.0) / 1000.0;
    }

    /**
     * Get the workflow execution metric per connector/workflow
     *
     * @param metricName - metric column name
     * @param category   - Flow service category
     * @return InfoTablePrimitive
     */
    public static InfoTablePrimitive getWorkflowExecutionPerConnectorMetric(String metricName, String category) {
        // The table is built on the reporter's data shape and filled with rows from createRow.
        InfoTable resultInfoTable = new InfoTable(PhoneHomeReporter.getReportDataShape());
        try {
            JSONObject response = getMetricResponseFromFlow(metricName, category);
            // Here MetricValue is read as an array of objects with name and value, one per
            // connector, unlike the single number read by getWorkflowExecutionMetric.
            JSONArray executedCountPerConnector = response.getJSONArray("MetricValue");
            // Each array element becomes one row, with an empty description and the connector's
            // integer value.
            for (int connectorNo = 0; connectorNo < executedCountPerConnector.length(); connectorNo++) {
                JSONObject connector = executedCountPerConnector.getJSONObject(connectorNo);
                resultInfoTable.addRow(createRow(connector.getString("name"), "", connector.getInt("value")));
            }
        } catch (Exception e) {
            // This method never throws. Any failure is logged and a single Connector row with
            // value -1 is appended after whatever rows were already added before the failure.
            _logger.warn("Exception while fetching count of executed " + category + " workflows/triggers per connector: {}",
                    e.getMessage(), e);
            try{
                resultInfoTable.addRow(createRow("Connector", "", -1));
            }catch (Exception err){
                _logger.warn("Exception while reporting failed count of executed  " + category + "  workflows/triggers per connector: {}",
                        err.getMessage(), err);
            }

        }
        return new InfoTablePrimitive(resultInfoTable);
    }

    /**
     * Builds and posts the metric request shared by both execution-metric methods. It needs the
     * exchange and Flow URLs, an instance id and a security context on the current thread, and
     * returns the raw response only when its status is success.
     */
    public static JSONObject getMetricResponseFromFlow(String metricName, String category) throws Exception {
        try {
            String exchangeURL = FlowUtilities.buildFlowServiceURL(FlowUtilities.FLOW_SERVICE.EXCHANGE, true);
            String flowAPIURL = FlowUtilities.buildFlowServiceURL(FlowUtilities.FLOW_SERVICE.FLOW, true);

            // Blank URLs stop the request early with a plain Exception.
            if (StringUtilities.isBlank(exchangeURL) || StringUtilities.isBlank(flowAPIURL)) {
                throw new Exception("Expected FlowUrl and ExchangeUrl to be present in OrchestrationSettings in platform settings");
            }
            // metricName travels as a query parameter on the metrics path, and URIBuilder encodes
            // it.
            URIBuilder builder = new URIBuilder(exchangeURL + FlowMetricConstants.GET_METRICDATA_URL);
            builder.setParameter("metricName", metricName);
            URI metricURL = builder.build();
            String instanceId;
            // The instance id from the licensing subsystem and the Flow URL feed the exchange
            // headers, and the calling user's name is then added to them.
            instanceId = LicensingSubsystem.getSubsystemInstance().GetInstanceId();
            JSONObject headers = FlowUtilities.getExchangeHeaders(flowAPIURL, instanceId);
            headers.put("username", ThreadLocalContext.getSecurityContext().getName());

            WorkflowCollection allWorkflows = WorkflowCollection.getWorkflows(null, false);
            // Prepare JSON Body with list of workflow names and list of entities/things implementing the workflows
            JSONArray workflowNames = new JSONArray();
            JSONArray thingNames = new JSONArray();
            for (Workflow workflow : allWorkflows) {
                String workflowCategory = "";
                EntityReference entityRef = new EntityReference(workflow.getFlowOwner());
                EntityReferenceCollection implementingThings = null;
                // ThingShape and ThingTemplate owners with no implementing things are skipped
                // entirely, so their workflows are absent from both lists.
                if (entityRef.getType().equals(RelationshipTypes.BrilabexRelationshipTypes.ThingShape)) {
                    implementingThings =
                            ThingShapeUtilities.getImplementingThings(entityRef);
                    if (implementingThings.size() == 0) {
                        continue;
                    }
                } else if (entityRef.getType().equals(RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate)) {
                    implementingThings =
                            ThingTemplateUtilities.getAllImplementingThings(entityRef);
                    if (implementingThings.size() == 0) {
                        continue;
                    }
                }
                // Category resolution and matching follow the same rules as
                // getWorkflowCountForThingEntities.
                if (workflow.getFlowData().getJSONObject("serviceDefinition")
                        .has("category")) {
                    workflowCategory = workflow.getFlowData().getJSONObject("serviceDefinition")
                            .getString("category");
                }
                if ((workflowCategory == null || workflowCategory.equals(""))
                        && workflow.getFlowData().has("category")) {
                    workflowCategory = workflow.getFlowData().getString("category");
                }
                if (workflowCategory != null
                        && (workflowCategory.equals(category)
                        || (category.equals(FlowMetricConstants.CUSTOM)
                        && !workflowCategory.equals(FlowMetricConstants.FLOW_NAVIGATE_CATEGORY)
                        && !workflowCategory.equals(FlowMetricConstants.FLOW_DPT_CATEGORY)
                        && !workflowCategory.equals(FlowMetricConstants.FLOW_SCO_CATEGORY)))) {

                    // A workflow name is added for each matching workflow without a duplicate
                    // check; thing names below are de-duplicated.
                    workflowNames.put(workflow.getName());
                    if (implementingThings != null && implementingThings.size() > 0) {
                        // Shape- or template-owned workflows contribute the name of every
                        // implementing thing.
                        implementingThings.forEach(implemetingThing -> {
                            String thingName=implemetingThing.getName();
                            // A name is added only if it is non-empty and not already listed.
                            if(StringUtilities.isNonEmpty(thingName) && !thingNames.toList().contains(thingName)) {
                                thingNames.put(thingName);
                            }
                        });

                    } else {
                        // Thing owners and any other owner types fall through here, and the thing
                        // name is derived from the workflow's uid.
                        String thingName=Workflow.getThingNameFromFlowId(workflow.getFlowData().getString("uid"));
                        if(StringUtilities.isNonEmpty(thingName) && !thingNames.toList().contains(thingName)) {
                            thingNames.put(thingName);
                        }

                    }
                }
            }

            JSONObject body = new JSONObject().put("workflowNames", workflowNames).put("thingNames", thingNames);
            // The body is posted to the metrics URL built above together with the exchange
            // headers.
            JSONObject response = HttpUtilities.PostJSON(metricURL.toString(), body, null, null, headers, true, true, null, null, null, null, null, null,
                    null, null, true);
            JSONObject resStatus = response.getJSONObject("responseStatus");
            int statusCode = resStatus.getInt("statusCode");
            // A non-success status becomes a plain Exception that combines reasonPhrase with the
            // response's message field.
            if (statusCode != RESTAPIConstants.StatusCode.STATUS_SUCCESS.httpCode()) {
                String errDesc = resStatus.getString("reasonPhrase");
                String resMessage = FlowUtilities.getErrorMessage(response, "message");
                throw new Exception(errDesc + " " + resMessage);
            }
            return response;
        } catch (WorkflowException error) {
            // Only a WorkflowException is rewrapped with the metric name; the plain Exceptions
            // thrown above and other failures propagate as they are.
            throw new WorkflowException("Failed to get metric data for " + metricName + " : " + error.getMessage());
        }
    }


    /**
     * Static method to get count of connectors used in authored workflows;
     * every entry of a workflow's meta except the trigger counts as a connector
     *
     * @param category
     * @return int
     * @throws Exception
     */
    public static int getTotalUsedConnectorsCountInAuthoredWorkflows(String category) throws Exception {
        int totalConnectorsCount = 0;

        WorkflowCollection allWorkflows = WorkflowCollection.getWorkflows(null, false);
        for (Workflow workflow : allWorkflows) {
            EntityReference entityRef = new EntityReference(workflow.getFlowOwner());
            String workflowCategory = "";
            if (workflow.getFlowData().getJSONObject("serviceDefinition")
                    .has("category")) {
                workflowCategory = workflow.getFlowData().getJSONObject("serviceDefinition")
                        .getString("category");
            }
            if ((workflowCategory == null || workflowCategory.equals(""))
                    && workflow.getFlowData().has("category")) {
                workflowCategory = workflow.getFlowData().getString("category");
            }
            if (workflowCategory != null
                    && (workflowCategory.equals(category)
                    || (category.equals(FlowMetricConstants.CUSTOM)
                    && !workflowCategory.equals(FlowMetricConstants.FLOW_NAVIGATE_CATEGORY)
                    && !workflowCategory.equals(FlowMetricConstants.FLOW_DPT_CATEGORY)
                    && !workflowCategory.equals(FlowMetricConstants.FLOW_SCO_CATEGORY)))) {
                if (entityRef.getType()
                        .equals(RelationshipTypes.BrilabexRelationshipTypes.Thing)) {
                    // Meta length minus one leaves out the trigger entry, so a meta with a trigger
                    // and three other keys counts 3. The subtraction is unconditional, so meta is
                    // expected to hold a trigger key.
                    totalConnectorsCount += workflow.getFlowData().getJSONObject("meta").length() - 1;
                } else if (entityRef.getType().equals(
                        RelationshipTypes.BrilabexRelationshipTypes.ThingShape)) {
                    EntityReferenceCollection implementingThings =
                            ThingShapeUtilities.getImplementingThings(entityRef);
                    // Shape- and template-owned workflows multiply the per-workflow count by the
                    // number of implementing things, e.g. 3 connectors times 4 things adds 12.
                    // Owners of other types add nothing.
                    totalConnectorsCount += (workflow.getFlowData().getJSONObject("meta").length() - 1) * implementingThings.size();
                } else if (entityRef.getType().equals(
                        RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate)) {
                    EntityReferenceCollection implementingThings =
                            ThingTemplateUtilities.getAllImplementingThings(entityRef);
                    totalConnectorsCount += (workflow.getFlowData().getJSONObject("meta").length() - 1) * implementingThings.size();
                }
            }
        }
        return totalConnectorsCount;
    }


    /**
     * Static method to get count of workflows actions used in authored workflows
     *
     * @param category
     * @return int
     * @throws Exception
     */
    public static int getTotalUsedActionsCountInAuthoredWorkflows(String category) throws Exception {
        int totalActionsCount = 0;
        WorkflowCollection allWorkflows = WorkflowCollection.getWorkflows(null, false);
        for (Workflow workflow : allWorkflows) {
            EntityReference entityRef = new EntityReference(workflow.getFlowOwner());
            String workflowCategory = "";
            if (workflow.getFlowData().getJSONObject("serviceDefinition")
                    .has("category")) {
                workflowCategory = workflow.getFlowData().getJSONObject("serviceDefinition")
                        .getString("category");
            }
            if ((workflowCategory == null || workflowCategory.equals(""))
                    && workflow.getFlowData().has("category")) {
                workflowCategory = workflow.getFlowData().getString("category");
            }
            if (workflowCategory != null
                    && (workflowCategory.equals(category)
                    || (category.equals(FlowMetricConstants.CUSTOM)
                    && !workflowCategory.equals(FlowMetricConstants.FLOW_NAVIGATE_CATEGORY)
                    && !workflowCategory.equals(FlowMetricConstants.FLOW_DPT_CATEGORY)
                    && !workflowCategory.equals(FlowMetricConstants.FLOW_SCO_CATEGORY)))) {
                // Stripping the leading slash from GET_META yields the key meta, the same object
                // the connector count reads.
                JSONObject metaObj = workflow.getFlowData().getJSONObject(FlowMetricConstants.GET_META.substring(1));
                if (entityRef.getType()
                        .equals(RelationshipTypes.BrilabexRelationshipTypes.Thing)) {
                    totalActionsCount += getActionsCountInWorkflow(metaObj);
                } else if (entityRef.getType().equals(
                        RelationshipTypes.BrilabexRelationshipTypes.ThingShape)) {
                    EntityReferenceCollection implementingThings =
                            ThingShapeUtilities.getImplementingThings(entityRef);
                    // As with connectors, the per-workflow action total is multiplied by the
                    // number of implementing things.
                    totalActionsCount += getActionsCountInWorkflow(metaObj) * implementingThings.size();
                } else if (entityRef.getType().equals(
                        RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate)) {
                    EntityReferenceCollection implementingThings =
                            ThingTemplateUtilities.getAllImplementingThings(entityRef);
                    totalActionsCount += getActionsCountInWorkflow(metaObj) * implementingThings.size();
                }
            }
        }
        return totalActionsCount;
    }

    /**
     * Sums the action counts of all meta entries except the trigger
     *
     * @param meta - meta object of a workflow
     * @return number of actions in the workflow
     */
    private static int getActionsCountInWorkflow(JSONObject meta) {
        int actionsCount = 0;
        // Each non-trigger meta value must be an integer, since getInt fails otherwise. For
        // example, {trigger:1, a:2, b:3} gives 5.
        Iterator<String> keys = meta.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!key.equals("trigger")) {
                actionsCount = actionsCount + meta.getInt(key);
            }
        }
        return actionsCount;
    }


    /**
     * Create a row object based on the provided arguments
     *
     * @param name        - Name of the metric data line
     * @param description - Description of the metric data line
     * @param value       - Value of the metric data line
     * @return ValueCollection of the metric data row
     * @throws Exception
     */
    public static ValueCollection createRow(String name, String description, Integer value) throws Exception {
        // The keys name, description and value form one row of the per-connector table; the error
        // path passes -1 as the value.
        ValueCollection metricCollection = new ValueCollection();
        metricCollection.put("name", new StringPrimitive(name));
        metricCollection.put("description", new StringPrimitive(description));
        metricCollection.put("value", new IntegerPrimitive(value));
        return metricCollection;
    }
}
