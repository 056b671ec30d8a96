package com.brilabex.system.subsystems.alerts.anomalyalert;

import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metrics.MetricInfo;
import com.brilabex.streams.StreamThing;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.subsystems.alerts.data.Alert;
import com.brilabex.system.subsystems.alerts.data.AlertCollection;
import com.brilabex.system.subsystems.alerts.data.AlertDefinition;
import com.brilabex.system.subsystems.alerts.data.AlertList;
import com.brilabex.system.subsystems.alerts.data.AlertTypes;
import com.brilabex.system.subsystems.alerts.history.AlertHistoryManager;
import com.brilabex.things.Thing;
import com.brilabex.things.connected.RemoteThing;
import com.brilabex.types.InfoTable;
import com.brilabex.types.data.filters.LikeFilter;
import com.brilabex.types.data.queries.Query;
import com.brilabex.types.primitives.NumberPrimitive;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.slf4j.Logger;

/**
 * Class containing methods used for exposing Anomaly Alerts metrics
 */
public class AnomalyAlertsMetrics {

    private static Logger logger = LogUtilities.getInstance().getApplicationLogger(AnomalyAlertsMetrics.class);

    protected static final int REMOTE_THING_CONNECTED = 1;      // Value signifying that a Remote Thing is connected
    protected static final int REMOTE_THING_NOT_CONNECTED = 0;  // Value signifying that a Remote Thing is not connected

    /**
     * Returns a {@link NumberPrimitive} signifying the connectivity state of a {@link RemoteThing}
     * 
     * @param remoteThingName
     *            {@link String} Name of a Remote Thing for which to check Connectivity state 
     * 
     * @return {@link NumberPrimitive} 1 if the Thing is connected, 0 otherwise
     */
    public static NumberPrimitive isRemoteThingConnected(String remoteThingName) {
        // An unknown name reports not connected. A Thing that exists but is not a RemoteThing
        // fails the cast below with ClassCastException.
        Thing remoteThing = ThingManager.getInstance().getEntityDirect(remoteThingName);
        if(remoteThing == null) {
            // Thing does not exist
            return new NumberPrimitive((Number) Integer.valueOf(REMOTE_THING_NOT_CONNECTED));
        }

        int isConnected = ((RemoteThing) remoteThing).isConnected() ? REMOTE_THING_CONNECTED : REMOTE_THING_NOT_CONNECTED;

        return new NumberPrimitive((Number) Integer.valueOf(isConnected));
    }

    /**
     * Returns Anomaly Alerts metrics
     *
     * @return {@link Map} The total number of Enabled and Disabled Anomaly Alerts,
     *                     the number of Things with enabled Anomaly Alerts, and,
     *                     the number of Things with disabled Anomaly Alerts
     */
    public static Map<String, Integer> getAnomalyAlertsMetrics() {
        // The alert counters count every anomaly alert, while the Thing counters count each Thing
        // at most once. For example, a Thing with 2 enabled and 1 disabled anomaly alert adds 2,
        // 1, 1 and 1.
        int enabledAlertCount = 0;
        int disabledAlertCount = 0;
        int thingsWithEnabledAnomalyAlert = 0;
        int thingsWithDisabledAnomalyAlert = 0;

        // Iterate through all the Things see if they have Anomaly Alerts
        RootEntityCollection thingEntityCollection = ThingManager.getInstance().getEntityCollection();
        for (RootEntity rootEntity : thingEntityCollection.values()) {
            // Assumes every entity in the Thing collection is a Thing.
            Thing thing = (Thing) rootEntity;
            boolean foundEnabledAnomalyAlert = false;
            boolean foundDisabledAnomalyAlert = false;

            // Retrieve all the AlertLists for the Thing
            AlertCollection alertCollection = thing.getAlerts();
            for (AlertList alerts : alertCollection.values()) {
                // Retrive all the Alerts for the AlertList
                for (Alert alert : alerts.values()) {
                    AlertDefinition alertDef = alert.getAlertDefinition();
                    if (AlertTypes.AlertType.Anomaly.equals(alertDef.getAlertType())) {
                        // Found an Anomaly Alert
                        if (alertDef.isEnabled()) {

                            // Anomaly Alert is Enabled
                            enabledAlertCount++;

                            // Check if this Thing has any Anomaly Alerts Enabled
                            if (!foundEnabledAnomalyAlert)
                                foundEnabledAnomalyAlert = true;
                        } else {
                            // Anomaly Alert is Disabled
                            disabledAlertCount++;

                            // Check if this Thing has any Anomaly Alerts Disabled
                            if (!foundDisabledAnomalyAlert)
                                foundDisabledAnomalyAlert = true;
                        }
                    }
                }
            }

            // Check if the Thing had any Anomaly Alerts
            if (foundEnabledAnomalyAlert)
                thingsWithEnabledAnomalyAlert++;

            // This is independent of the check above, so a Thing with both enabled and disabled
            // anomaly alerts is counted in both totals.
            if (foundDisabledAnomalyAlert)
                thingsWithDisabledAnomalyAlert++;
        }

        // Keys are the registered metric names, so callers look values up by those names.
        Map<String, Integer> metricsMap = new HashMap<>();
        metricsMap.put(MetricInfo.ALERT_TOTAL_ENABLED_ANOMALY_ALERT.getRegisteredName(), enabledAlertCount);
        metricsMap.put(MetricInfo.ALERT_TOTAL_DISABLED_ANOMALY_ALERT.getRegisteredName(), disabledAlertCount);
        metricsMap.put(MetricInfo.ALERT_TOTAL_THINGS_WITH_ENABLED_ANOMALY_ALERT.getRegisteredName(), thingsWithEnabledAnomalyAlert);
        metricsMap.put(MetricInfo.ALERT_TOTAL_THINGS_WITH_DISABLED_ANOMALY_ALERT.getRegisteredName(), thingsWithDisabledAnomalyAlert);

        return metricsMap;
    }

    /**
     * Returns the number of Anomaly Alert entries in the Alert History Stream from the last day
     *
     * @return the number of Anomaly Alerts raised in the last day
     */
    public static int getAnomalyAlertsInLastDay() {        
        StreamThing alertStream = AlertHistoryManager.getInstance().getAlertHistoryStream();

        // Fetch all alerts from the past day
        DateTime endTime = DateTime.now();
        // The window is the 24 hours ending now.
        DateTime startTime = endTime.minusDays(1);  

        Query query = new Query();
        // Only the event name is filtered in the stream query. The alert type is filtered
        // afterwards, in memory.
        LikeFilter eventNameFilter = new LikeFilter("eventName", "Alert", false, true, true);
        query.setFilters(eventNameFilter);

        InfoTable alertedAlerts = null; 
        try {
            // Fetch the alerts from the past day
            alertedAlerts = alertStream.QueryStreamEntriesWithData(null, 
                    null, 
                    null, 
                    null, 
                    startTime, 
                    endTime, 
                    false, 
                    query.toJSON());

        }
        catch(Exception e) {
            // A failed query is logged only at debug level and is reported as zero alerts.
            logger.debug("Unable to get alerted Alerts from the Alert History Stream", e);
        }

        // Filter out Alerts that are not Anomaly Alerts
        InfoTable anomalyAlerts = new InfoTable(); 
        // A null or empty result leaves the empty table in place, so the count is 0.
        if(alertedAlerts != null && !alertedAlerts.isEmpty()) {

            LikeFilter alertTypeFilter = new LikeFilter("alertType", AlertTypes.AlertType.Anomaly.name(), false, true, true);
            anomalyAlerts = alertedAlerts.filterRowsToNewTable(alertTypeFilter);
        }

        return anomalyAlerts.getRowCount();
    }
}
