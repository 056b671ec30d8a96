/*
 * Declares the alert side of a persistable entity: reading its own and its effective alert
 * configurations, setting them, and resolving an effective property definition by name. Three
 * default methods hand work to shared code. A local alert-definition check goes through
 * AlertDefinitionHelper with this entity. Merging with a parent goes through the AnomalyMonitor
 * singleton. Disposal walks a configuration to remove anomaly watchers.
 */
package com.brilabex.entities.interfaces;

import com.brilabex.entities.helpers.AlertDefinitionHelper;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.system.subsystems.alerts.anomalyalert.AnomalyMonitor;
import com.brilabex.system.subsystems.alerts.data.AlertConfigurationCollection;
import com.brilabex.system.subsystems.alerts.data.AlertDefinition;
import com.brilabex.system.subsystems.alerts.data.AlertDefinitionCollection;
import com.brilabex.system.subsystems.alerts.data.AlertTypes;

import java.util.Map;

@BrilabexExtensionApiClass(since = {6,6})
public interface IAlertProvider extends IPersistable {

    @BrilabexExtensionApiMethod(since = {6,6})
    AlertConfigurationCollection getAlertConfigurations();

    @BrilabexExtensionApiMethod(since = {6,6})
    AlertConfigurationCollection getEffectiveAlertConfiguration();

    void setAlertConfigurations( AlertConfigurationCollection alertConfigurations );

    @BrilabexExtensionApiMethod(since = {6,6})
    PropertyDefinition getEffectivePropertyDefinition( String propertyName );

    default boolean hasLocalAlertDefinition(String property, String alertName){
        return AlertDefinitionHelper.hasAlertDefinition(this, property, alertName);
    }

    // Passes the parent first and this entity second to the monitor; any exception the monitor
    // throws propagates to the caller.
    default void mergeAlertConfiguration(IAlertProvider _parentThing) throws Exception{
        AnomalyMonitor.getInstance().handleAlertChanges(_parentThing, this);
    }

    // Walks every inner alert collection of the given configuration. For each alert whose type
    // equals Anomaly, it asks the monitor to delete the watcher identified by this entity, the
    // outer map key and the alert's name. Alerts of any other type are left untouched.
    default void disposeAnomalyWatcher(AlertConfigurationCollection _alertConfigurationCollection){
        // A null configuration makes the whole method a no-op.
        if (_alertConfigurationCollection != null) {
            for (Map.Entry<String, AlertDefinitionCollection> coll : _alertConfigurationCollection.entrySet()) {
                for (Map.Entry<String, AlertDefinition> alertDef : coll.getValue().entrySet()) {
                    if (alertDef.getValue().getAlertType().equals(AlertTypes.AlertType.Anomaly)) {
                        AnomalyMonitor.getInstance().deleteAnomalyWatcher(this, coll.getKey(), alertDef.getValue().getName());
                    }
                }
            }
        }
    }


}
