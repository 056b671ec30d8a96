/*
 * Server subsystem that owns the single-row alert settings table declared by the annotation and
 * pushes its values into the shared AlertSummaryManager, the two alert streams and the cached
 * analytics gateway name. initializeSubsystem fits the settings service's output to the table and
 * loads the anomaly monitor. setConfigurationData is the one path that applies table values to
 * runtime objects; UpdateAlertProcessorSettings writes new values, reruns it and then persists the
 * tables. checkAnalyticsGatewayConfigured picks a standalone or HA check from the server mode, and
 * each check throws IllegalStateException naming what is missing.
 */
package com.brilabex.system.subsystems.alerts;

import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.utils.ThingTemplateUtilities;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.streams.StreamThing;
import com.brilabex.system.ContextType;
import com.brilabex.system.BrilaBexServer;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.system.subsystems.Subsystem;
import com.brilabex.system.subsystems.SubsystemSingleton;
import com.brilabex.system.subsystems.UnStoppableSubsystem;
import com.brilabex.system.subsystems.alerts.anomalyalert.AnomalyMonitor;
import com.brilabex.system.subsystems.alerts.anomalyalert.IAnomalyMonitor;
import com.brilabex.system.subsystems.alerts.summary.AlertSummaryManager;
import com.brilabex.things.Thing;
import com.brilabex.things.connected.RemoteThing;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ConfigurationTableCollection;
import com.brilabex.types.primitives.BooleanPrimitive;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

/**
 * Declares the settings table with six fields keyed by the name constants below, with declared
 * defaults of filtering on, queue size 50000 and provider BrilabexPersistenceProvider; lookups
 * elsewhere use the same constants, so a field name and its constant must stay equal.
 */
@BrilabexConfigurationTableDefinitions(
        tables = {
                @BrilabexConfigurationTableDefinition(
                        name = AlertProcessingSubsystem.ALERT_PROCESSOR_SETTINGS,
                        description = "Alert Settings",
                        isMultiRow = false,
                        dataShape =
                        @BrilabexDataShapeDefinition(fields = {
                                @BrilabexFieldDefinition(name = AlertProcessingSubsystem.IS_FILTERED, description = "Apply visibility checks on queries", baseType = "BOOLEAN", aspects = {
                                        "defaultValue:true", "friendlyName:Apply Visibility Checks On Alert Queries"
                                }, ordinal = 0),
                                @BrilabexFieldDefinition(name = AlertProcessingSubsystem.MAXIMUM_QUEUE_SIZE, description = "Maximum number of alert summary entries to queue (will be rejected after that)", baseType = "NUMBER", aspects = {
                                        "defaultValue:50000", "friendlyName:Max Queue Size"
                                }, ordinal = 1),
                                @BrilabexFieldDefinition(name = AlertProcessingSubsystem.DATA_PERSISTENCE_PROVIDER, description = "The Persistence Provider that contains the active data provider.", baseType = "PERSISTENCEPROVIDERNAME", ordinal = 2, aspects = {
                                        "defaultValue:BrilabexPersistenceProvider", "friendlyName:Data Persistence Provider"
                                }),
                                @BrilabexFieldDefinition(name = AlertProcessingSubsystem.ANALYTICS_GATEWAY, description = "The instance of AnalyticsGateway to use for the training and results microservices", baseType = "THINGNAME", aspects = {
                                        "thingTemplate:AnalyticsGateway"
                                }, ordinal = 3),
                                @BrilabexFieldDefinition(name = AlertProcessingSubsystem.ANOMALY_MONITOR_MODEL_SERVICE_URI, description = "URI of the results microservice that holds the anomaly models", baseType = "STRING", aspects = {
                                        "friendlyName:Anomaly Monitor Model Service URI"
                                }, ordinal = 4),
                                @BrilabexFieldDefinition(name = AlertProcessingSubsystem.THINGWATCHER_TRAINING_URI, description = "URI of the training microservice", baseType = "STRING", aspects = {
                                        "friendlyName:ThingWatcher Training URI"
                                }, ordinal = 5)
                        })
		)
        }
)
public class AlertProcessingSubsystem extends Subsystem implements UnStoppableSubsystem {
    // Table and field names shared by the annotation, the update service parameters and the
    // lookups in setConfigurationData; changing one changes the stored field key.
    public static final String MAXIMUM_QUEUE_SIZE = "maximumQueueSize";
    public static final String IS_FILTERED = "isFiltered";
    public static final String DATA_PERSISTENCE_PROVIDER = "dataPersistenceProvider";
    public static final String ALERT_PROCESSOR_SETTINGS = "AlertProcessorSettings";

    public static final String ANALYTICS_GATEWAY = "AnalyticsGateway";
    public static final String ANOMALY_MONITOR_MODEL_SERVICE_URI = "AnomalyMonitorModelServiceURI";
    public static final String THINGWATCHER_TRAINING_URI = "ThingWatcherTrainingURI";

    private static Logger logger = LogUtilities.getInstance().getApplicationLogger(AlertProcessingSubsystem.class);


    // Holds the instance returned by getSubsystemInstance; initializeSubsystem and
    // GetAlertProcessorSettings read the table through it rather than through this.
    private static final SubsystemSingleton<AlertProcessingSubsystem> singleton = new SubsystemSingleton<>(AlertProcessingSubsystem.class);
    // Static and set only by initializeAnomalyMonitor, so getAnomalyMonitor returns null until
    // initializeSubsystem has run.
    private static AnomalyMonitor anomalyMonitor;

    // Cached copy of the gateway field, kept in step with the table by
    // setAnalyticsGatewayThingName; the standalone check reads this copy, not the table.
    private String analyticsGatewayThingName;

    public static AlertProcessingSubsystem getSubsystemInstance() {
        return singleton.getInstance();
    }

    /**
     * Place code to be run inside this method will setting up the
     * subsystem if more setup is needed be the subsystem is ready
     * to be used.
     * The system is initialized
     */
    @Override
    public void initializeSubsystem() throws Exception {
        logger.info("Initializing Alert Subsystem...");

        // Gives the GetAlertProcessorSettings service the settings table's data shape as its
        // output shape, so its declared result matches the table it returns.
        this.getInstanceServiceDefinition("GetAlertProcessorSettings")
			.setOutputDataShape(getSubsystemInstance().GetConfigurationTable(AlertProcessingSubsystem.ALERT_PROCESSOR_SETTINGS).getDataShape());
        // Fills the static anomalyMonitor field with the shared AnomalyMonitor instance.
        initializeAnomalyMonitor();
	}

    /**
     * Is called after the class has been initialized and the system is ready.
     * and system startup is complete.
     */
    @Override
    public void startSubsystem(ContextType contextType) throws Exception {
        // No start-up work beyond logging; settings are applied through setConfigurationData
        // instead.
        logger.info("Starting Alert Processor...");
    }

    @Override
    protected void resetSubsystemPerformanceMetrics() {
    	// The metrics live in the shared AlertSummaryManager, so the reset is handed to it.
    	getAlertSummaryManager().resetBrilabexMetrics();
    }

    @Override
    public void setConfigurationData(ConfigurationTableCollection configuration) {
        // The base implementation runs before anything below; the remaining steps sit in a try
        // whose exceptions are ignored, so a failure in one step leaves every later step
        // unapplied.
        super.setConfigurationData(configuration);
        try {
            // Get the configuration table from the configuration
            ConfigurationTable alertProcessorSettings = configuration.get(AlertProcessingSubsystem.ALERT_PROCESSOR_SETTINGS);

            // Use the table to set configurable values
            if( alertProcessorSettings.hasField( AlertProcessingSubsystem.IS_FILTERED )) {
                // Filtering is changed only when the table has this field.
                getAlertSummaryManager().setFiltered((Boolean) alertProcessorSettings.getRowValue(AlertProcessingSubsystem.IS_FILTERED).getValue());
            }

            if( alertProcessorSettings.hasField( AlertProcessingSubsystem.MAXIMUM_QUEUE_SIZE )) {
                // NUMBER values come back as Double and are truncated to int, e.g. 50000.0 becomes
                // 50000; this path has no range check, and the 1 to 2000000 clamp lives in
                // UpdateAlertProcessorSettings.
                getAlertSummaryManager().setMaxQueueSize(((Double) alertProcessorSettings.getRowValue(AlertProcessingSubsystem.MAXIMUM_QUEUE_SIZE).getValue()).intValue());
            }

            // A null row value falls back to BrilabexPersistenceProvider, the same name as the
            // declared default.
            String dataPPName = ( alertProcessorSettings.getRowValue( AlertProcessingSubsystem.DATA_PERSISTENCE_PROVIDER ) == null ? "BrilabexPersistenceProvider" : alertProcessorSettings.getRowValue( AlertProcessingSubsystem.DATA_PERSISTENCE_PROVIDER ).getStringValue() );
            StreamThing alertHistoryStream = (StreamThing)ThingUtilities.findThingDirect( "AlertHistoryStream" );
            // The stream is reconfigured only when its provider differs, so repeating the same
            // settings changes nothing; a restart happens only while the server reports running.
            if( alertHistoryStream != null && !dataPPName.equals( alertHistoryStream.GetPersistenceProvider())) {
                alertHistoryStream.SetPersistenceProvider( dataPPName );
                alertHistoryStream.setEnabled(true);
                if( BrilaBexServer.getInstance().isRunning()) {
                    alertHistoryStream.RestartThing();
                }
            }

            // Same provider switch for the anomaly monitor state stream, so both streams end up on
            // the same provider.
            StreamThing anomalyMonitorStateStream = (StreamThing)ThingUtilities.findThingDirect( "AnomalyMonitorStateStream" );
            if( anomalyMonitorStateStream != null && !dataPPName.equals( anomalyMonitorStateStream.GetPersistenceProvider()))
            {
                anomalyMonitorStateStream.SetPersistenceProvider( dataPPName );
                anomalyMonitorStateStream.setEnabled(true);
                if( BrilaBexServer.getInstance().isRunning()) {
                    anomalyMonitorStateStream.RestartThing();
                }
            }
            if(alertProcessorSettings.hasField(AlertProcessingSubsystem.ANALYTICS_GATEWAY)) {
                // Goes through the setter so that both the table value and the cached field
                // change.
                setAnalyticsGatewayThingName((String) alertProcessorSettings.getRowValue(AlertProcessingSubsystem.ANALYTICS_GATEWAY).getValue());
            }
        } catch (Exception e) {
            // Ignore issues
        }
    }

    // Looks up the shared manager on every call instead of keeping a reference.
    private AlertSummaryManager getAlertSummaryManager() {
        return AlertSummaryManager.getInstance();
    }
    /****************************************************************
     * External Services
     ****************************************************************/

	@BrilabexServiceDefinition(
        name = "GetAlertProcessorSettings",
        description = "Return the configuration table for Alert Processor settings",
        category = "Alerts"
    )
	@BrilabexServiceResult(
        name = "result",
        description = "Result Indicator",
        baseType = "INFOTABLE"
    )
    public InfoTable GetAlertProcessorSettings()throws Exception{
        // Limited to administrators: membership is validated before the table is read.
        UserUtilities.validateAdminMembership();
        return getSubsystemInstance().getConfigurationTable(AlertProcessingSubsystem.ALERT_PROCESSOR_SETTINGS);
    }

	@BrilabexServiceDefinition(
        name = "UpdateAlertProcessorSettings",
        description = "Update the settings for alert processing",
        category = "Alerts"
    )
    public void UpdateAlertProcessorSettings(
    		@BrilabexServiceParameter(
		        name = AlertProcessingSubsystem.IS_FILTERED,
		        description = "Apply visibility filters to alert queries",
		        baseType = "BOOLEAN",
		        aspects = { "defaultValue:true" }
	        )Boolean isFiltered,
    		@BrilabexServiceParameter(
		        name = AlertProcessingSubsystem.MAXIMUM_QUEUE_SIZE,
		        description = "Maximum number of alert summary entries to queue (will be rejected after that)",
		        baseType = "NUMBER",
		        aspects = { "defaultValue:50000" }
	        )Double maximumQueueSize,
    		@BrilabexServiceParameter(
		        name = AlertProcessingSubsystem.DATA_PERSISTENCE_PROVIDER, description = "The Persistence Provider that contains the active data provider.",
		        baseType = "PERSISTENCEPROVIDERNAME"
	        ) String dataPersistenceProvider,
            @BrilabexServiceParameter(
                    name = AlertProcessingSubsystem.ANALYTICS_GATEWAY, description = "Name of the Analytics Server gateway to use for ThingWatcher Analytics.",
                    baseType = "STRING"
            ) String analyticsGateway
    	) throws Exception {
        UserUtilities.validateAdminMembership();
        // A null maximumQueueSize throws here, before any setting is written; fractional values
        // are truncated, e.g. 2.9 becomes 2.
        Integer queue = maximumQueueSize.intValue();

        // Clamps to the range 1 to 2000000 with a warning, e.g. 5000000 is stored as 2000000 and 0
        // or -3 as 1.
        if( queue > 2000000 ) {
            logger.warn("Attempt to set Alert Processor maximum entry queue size to {} which is beyond system limits, forcing value to {}",queue,2000000);
            queue = Integer.valueOf(2000000);
        }
        if( queue < 1 ) {
            logger.warn("Attempt to set Alert Processor maximum entry queue size to {} which is beyond system limits, forcing value to {}",queue,1);
            queue = Integer.valueOf(1);
        }

        // These writes only store values; nothing takes effect until the next step reapplies the
        // whole configuration.
        this.setConfigurationSetting(AlertProcessingSubsystem.ALERT_PROCESSOR_SETTINGS,AlertProcessingSubsystem.MAXIMUM_QUEUE_SIZE,queue);
        this.setConfigurationSetting(AlertProcessingSubsystem.ALERT_PROCESSOR_SETTINGS,AlertProcessingSubsystem.IS_FILTERED,isFiltered);
        this.setConfigurationSetting(AlertProcessingSubsystem.ALERT_PROCESSOR_SETTINGS,AlertProcessingSubsystem.DATA_PERSISTENCE_PROVIDER,dataPersistenceProvider);
        this.setConfigurationSetting(AlertProcessingSubsystem.ALERT_PROCESSOR_SETTINGS,AlertProcessingSubsystem.ANALYTICS_GATEWAY,analyticsGateway);

        // Reruns setConfigurationData on the updated collection so that filtering, queue size,
        // stream providers and gateway take effect at once, then persists the tables.
        this.setConfigurationData(this.getConfigurationData());
        this.persistConfigurationTables();
    }

    private void initializeAnomalyMonitor() {
        anomalyMonitor = AnomalyMonitor.getInstance();
    }

    // Returns null if initializeSubsystem has not run yet.
    public IAnomalyMonitor getAnomalyMonitor() {
        return anomalyMonitor;
    }

    public void setAnalyticsGatewayThingName(String analyticsGatewayThingName) throws Exception
    {
        // The table is written first, so if this throws, the cached field keeps its old value.
        this.getConfigurationData().setValue(AlertProcessingSubsystem.ALERT_PROCESSOR_SETTINGS,AlertProcessingSubsystem.ANALYTICS_GATEWAY,analyticsGatewayThingName);
        this.analyticsGatewayThingName = analyticsGatewayThingName;
    }

    public String getAnalyticsGatewayThingName() {
        return analyticsGatewayThingName;
    }

    public String getAnomalyMonitorModelServiceURI() {
        // Read from the table on each call, unlike the cached gateway name;
        // UpdateAlertProcessorSettings does not write this field.
        return getStringConfigurationSetting(AlertProcessingSubsystem.ALERT_PROCESSOR_SETTINGS, AlertProcessingSubsystem.ANOMALY_MONITOR_MODEL_SERVICE_URI);
    }

    public String getThingWatcherTrainingURI() {
        // Read from the table on each call; UpdateAlertProcessorSettings does not write this field
        // either.
        return getStringConfigurationSetting(AlertProcessingSubsystem.ALERT_PROCESSOR_SETTINGS, AlertProcessingSubsystem.THINGWATCHER_TRAINING_URI);
    }


    /**
     * Checks the Analytics Service is configured
     */
    public void checkAnalyticsGatewayConfigured() throws Exception
    {
        BrilaBexServer server=BrilaBexServer.getInstance();
        // In standalone mode the check uses the configured gateway thing; otherwise it looks for a
        // thing that implements PropertyTransformMicroserver.
        if(server.isStandAloneMode()){
            standaloneAnalyticsServerCheck();
        }else {
            haAnalyticsServerCheck();
        }
    }

    /**
     * Check the anlytics service is configured
     *
     */
    private void haAnalyticsServerCheck() {
        // get the propertytranformer microserver remote thing
        ThingTemplate template = ThingTemplateManager.getInstance().getEntityDirect("PropertyTransformMicroserver");

        // get all the implementing things
        EntityReferenceCollection things = ThingTemplateUtilities.getAllImplementingThings(template);

        // A null or empty set of implementing things ends in the not-found error below.
        if (things != null && things.size() != 0) {
            // Only the first implementing thing is examined, and the cast expects it to be a
            // RemoteThing.
            RemoteThing remoteThing = (RemoteThing) things.get(0).getReferenceDirect();
            // The remote service is called only when the thing is connected; otherwise the
            // not-connected error is thrown.
            if (remoteThing.isConnected()) {
                try {
                    // try to call the remote service
                    InfoTable result = remoteThing.callService("IsAnalyticsServerRunning", null, BaseTypes.BOOLEAN);
                    // A result row with no result column counts as false, which leads to the
                    // not-running error.
                    boolean analyticsServerRunning = ((BooleanPrimitive) result.getFirstRow().getOrDefault("result", new BooleanPrimitive(false))).getValue();

                    if (!analyticsServerRunning) {
                        String errorMessage = "The Platform Analytics Server is not able to connect to Analytics Server, please check the configuration of Platform Analytics Server.";
                        throw new IllegalStateException(errorMessage);
                    }
                } catch (Exception e) {
                    throw new IllegalStateException("Failed to call remote service");
                }
            } else {
                String errorMessage = "The [PropertyTransformMicroserver] remote thing is not connected. To resolve, make sure the  Platform Analytics service is started and is configured wih an unexpired app key.";
                throw new IllegalStateException(errorMessage);
            }
        } else {
            String errorMessage = "The [PropertyTransformMicroserver] remote thing was not found. To resolve, restart the Platform Analytics service.";

            throw new IllegalStateException(errorMessage);
        }
    }

    /**
     * Check is analytics server is running in standalone mode
     *
     */
    private void standaloneAnalyticsServerCheck() {
        // isEmpty covers both null and "", so an unset gateway fails before any lookup.
        if (StringUtils.isEmpty(analyticsGatewayThingName)) {
            String errorMessage = "The Analytics Gateway is not configured inside the AlertProcessingSubsystem. To resolve, open the AlertProcessingSubsystem and set the Analytics Gateway." ;
            throw new IllegalStateException(errorMessage);
        }

        // Looked up by the cached name; a null result gives the not-found error.
        Thing remoteThing = ThingManager.getInstance().getEntity(analyticsGatewayThingName);

        if (remoteThing == null) {
            String errorMessage = "The Analytics Gateway [" + analyticsGatewayThingName + "] remote thing was not found. To resolve, restart the Analytics Adapter service.";

            throw new IllegalStateException(errorMessage);
        }

        // A thing that is not a RemoteThing makes this cast throw ClassCastException rather than
        // IllegalStateException.
        RemoteThing analyticsThing = (RemoteThing) remoteThing;

        // A found but disconnected gateway fails the check; returning normally means the gateway
        // is set, exists and is connected.
        if(!analyticsThing.isConnected()) {
            String errorMessage = "The Analytics Gateway [" + analyticsGatewayThingName + "] is not connected. To resolve, make sure the Analytics Adapter service is started and is configured with an unexpired app key.";

            throw new IllegalStateException(errorMessage);
        }
    }
}
