/*
 * Posts a service call's parameters as JSON to a webhook URL read from the service's configuration
 * table. processService and processServiceWithMetrics both just post and return null. The metrics
 * variant is overridden, so webhook calls start and end no utilization statistic. The SSL-error
 * setting for the post comes from the platform's orchestration settings.
 */
package com.brilabex.handlers;

import com.brilabex.common.utils.HttpUtilities;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

public final class WebhookServiceHandler extends ServiceHandlerBase 
{
    public static final String HANDLER_NAME = "Webhook";
    public static final String WEBHOOK_CONFIG_TABLE_NAME = "Webhook Config Data";
    public static final String WEBHOOK_URL_KEY = "webhookUrl";

    @Override
    public InfoTable processService(IServiceProvider provider, ValueCollection params) throws Exception 
    {
        postToWebhook(params);
        return null;
    }

    @Override
    public InfoTable processServiceWithMetrics(IServiceProvider provider, ValueCollection params) throws Exception 
    {
        // This replaces the base wrapper, so no statistic is begun or ended around the post.
        postToWebhook(params);
        return null;
    }

    private void postToWebhook(ValueCollection params) throws Exception 
    {
        // The URL is read again on every call, so a change to the configuration table applies to
        // the next post.
        String url = this.getServiceImplementation().getConfigurationData().getConfigurationTable(WEBHOOK_CONFIG_TABLE_NAME).getRowValue(WEBHOOK_URL_KEY).getStringValue();
        HttpUtilities.PostJSON(url, 
                               params.toJSON(), 
                               null, 
                               null, 
                               null, 
                               PlatformSettings.getInstance().getOrchestrationSettings().isIgnoringSSLErrors(), 
                               false, 
                               null);
    }
}
