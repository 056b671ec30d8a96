/*
 * Decides by handler name whether a service or subscription is a flow, and runs it. processService
 * first requires orchestration to be enabled. It then builds a request holding the instance id,
 * the current user, the flow and the parameters. The request is published on the flow execution
 * queue with a fresh correlation id and the response queue, and the call waits for the reply. Only
 * the reply's result object becomes the returned table.
 */
package com.brilabex.handlers;

import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.implementation.ServiceImplementation;
import com.brilabex.queue.WorkflowQueueManager;
import com.brilabex.queue.rabbit.ConsumerRabbitQueue;
import com.brilabex.queue.rabbit.PublisherRabbitQueue;
import com.brilabex.serialization.JSONObjectCodec;
import com.brilabex.subscriptions.Subscription;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.system.subsystems.licensing.LicensingSubsystem;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Runs a service or subscription implemented as a flow: the flow held in the "Workflow"
 * configuration table is sent with the parameters to the flow server's execution queue, and the
 * reply's "result" (an info table in JSON form, when present) is returned.
 */
public final class WorkflowServiceHandler extends ServiceHandlerBase
{
    /**
     * Also the name of the configuration table that holds the flow, read in processService.
     */
    public static final String HANDLER_NAME = "Workflow";
    /**
     * One codec encodes the request and decodes the reply.
     */
    private static final JSONObjectCodec JSON_CODEC = new JSONObjectCodec();

    public static boolean isWorkflowService(ServiceImplementation serviceImplementation)
    {
        // An exact, case-sensitive match; a null implementation gives false.
        return serviceImplementation != null && HANDLER_NAME.equals(serviceImplementation.getHandlerName());
    }

    public static boolean isWorkflowSubscription(Subscription subscription)
    {
        return subscription != null && isWorkflowService(subscription.getServiceImplementation());
    }

    @Override
    public InfoTable processService(IServiceProvider provider, ValueCollection params) throws Exception
    {
        // Checked before anything is built or published, so a disabled setup sends nothing.
        if (!PlatformSettings.getInstance().getOrchestrationSettings().isEnabled())
        {
            throw new IllegalStateException("Service " + getServiceImplementation().getName() + " is a flow, but orchestration is not enabled");
        }

        JSONObject request = new JSONObject();
        request.put("tenant_id", LicensingSubsystem.getSubsystemInstance().GetInstanceId());
        request.put("user", UserUtilities.getCurrentUser());
        request.put("flow", getServiceImplementation().getConfigurationData().getValue(HANDLER_NAME, "flow"));
        // Null params are sent as an empty object, so the request always has a params member.
        request.put("params", params != null ? params.toJSON() : new JSONObject());

        PublisherRabbitQueue executionQueue = WorkflowQueueManager.getInstance().getPublisherQueue(WorkflowQueueManager.PublisherQueueType.FLOW_EXECUTION);
        ConsumerRabbitQueue replyQueue = WorkflowQueueManager.getInstance().getConsumerQueue(WorkflowQueueManager.ConsumerQueueType.FLOW_EXECUTION_RESPONSE);
        executionQueue.verifyExists();

        // A new random id is made per call to pair this request with its reply. The call blocks in
        // get() until the reply future completes.
        JSONObject reply = executionQueue.<JSONObject, JSONObject>publishWithReply(request, JSON_CODEC, UUID.randomUUID().toString(), replyQueue, JSON_CODEC).get();
        JSONObject result = reply != null ? reply.optJSONObject("result") : null;
        // A null reply or one without a result object gives null, not an empty table; e.g. a reply
        // of {"status":"ok"} returns null.
        return result != null ? InfoTable.fromJSON(result) : null;
    }
}
