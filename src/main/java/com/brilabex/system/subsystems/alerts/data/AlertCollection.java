/*
 * Holds alert lists keyed by property name and folds another such collection into this one,
 * property by property.
 */
package com.brilabex.system.subsystems.alerts.data;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;

import java.util.HashMap;

@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
@SuppressWarnings("serial")
public final class AlertCollection extends HashMap<String, AlertList> {

    public AlertCollection() {
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public AlertList getAlertsForProperty(String propertyName) {
        return this.get(propertyName);
    }

    // A null argument leaves this collection unchanged. Properties already present have the
    // incoming list merged into their existing AlertList. New properties receive the result of
    // cloneAlertList rather than the incoming list object itself.
    public void mergeAlertCollection(AlertCollection alertCollection) {
        if (alertCollection == null) {
            return;
        }

        for (String propName : alertCollection.keySet()) {
            AlertList newAlertList = alertCollection.get(propName);
            if (this.containsKey(propName)) {
                AlertList existingList = this.get(propName);
                existingList.mergeAlertList(newAlertList);
            } else {
                this.put(propName, newAlertList.cloneAlertList());
            }
        }
    }
}
