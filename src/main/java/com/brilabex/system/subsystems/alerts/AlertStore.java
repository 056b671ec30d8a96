/*
 * Process-wide in-memory index of alerts keyed by entity id, then property name (AlertCollection),
 * then alert name (AlertList). Getters return the stored collections and lists themselves, so
 * callers see later changes to them. Writers drop empty lists and collections, and an entity
 * disappears once nothing remains under it. Each method that takes an entity id rejects null with
 * IllegalArgumentException; access is package-private through the lazily created instance.
 */
package com.brilabex.system.subsystems.alerts;

import com.brilabex.logging.LogUtilities;
import com.brilabex.system.subsystems.alerts.data.Alert;
import com.brilabex.system.subsystems.alerts.data.AlertCollection;
import com.brilabex.system.subsystems.alerts.data.AlertList;

import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

public class AlertStore {
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(AlertStore.class);

    /**
     * Only addOrUpdateAlert changes nested contents inside the map's atomic compute; the remove
     * methods change them after a plain get.
     */
    private ConcurrentHashMap<String, AlertCollection> alertStoreMap = new ConcurrentHashMap<>();

    private static AlertStore _instance;
    private AlertStore(){}
    /**
     * Creates the instance on the first call; the second check inside the lock stops two racing
     * first callers from each building one.
     */
    static AlertStore getInstance(){
        if(null== _instance){
            synchronized (AlertStore.class){
                if(null == _instance){
                    _instance = new AlertStore();
                }
            }
        }
        return _instance;
    }

    /**
     * Query all alerts on an entity
     *
     * @param entityId
     *            id entity identification to query
     * @return all alerts on an entity.
     */
    AlertCollection getAlerts(String entityId){
        if(entityId == null){
            throw new IllegalArgumentException("Entity id cannot be null");
        }

        // Returns null for an unknown entity; otherwise the live stored collection.
        return alertStoreMap.get(entityId);
    }
    /**
     * Query all alerts on a property of an entity
     *
     * @param entityId
     *            id entity identification to query
     * @param propertyName
     *            property (i.e. "Temperature")
     * @return all alerts on a property.
     */
    AlertList getAlerts(String entityId, String propertyName){
        if(entityId == null){
            throw new IllegalArgumentException("Entity id cannot be null");
        }
        AlertCollection collection = alertStoreMap.get(entityId);
        if(collection != null){
            // An unknown entity gives null; an unknown property gives whatever
            // getAlertsForProperty returns.
            return collection.getAlertsForProperty(propertyName);
        }
        return  null;
    }

    /**
     * Query a specific alert by name
     *
     * @param entityId
     *            id entity identification to query
     * @param propertyName
     *            property (i.e. "Temperature")
     * @param alertName
     *            id of alert (i.e. "HighWarning")
     * @return an Alert or null if not found
     */
    Alert getAlert(String entityId, String propertyName, String alertName){
        if(entityId == null){
            throw new IllegalArgumentException("Entity id cannot be null");
        }

        AlertCollection collection = alertStoreMap.get(entityId);


        if(collection != null){
            AlertList list = collection.getAlertsForProperty(propertyName);
            if(list != null){
                return list.get(alertName);
            }
        }

        return null;
    }

    void addOrUpdateAlerts(String entityId, AlertCollection collection){
        if(entityId == null){
            throw new IllegalArgumentException("Entity id cannot be null");
        }

        // Empty property lists are pruned first and the caller's collection is changed in place,
        // e.g. {Temp:{High:a}, Hum:{}} is stored as {Temp:{High:a}}.
        collection.values().removeIf(HashMap::isEmpty);
        if( collection.isEmpty()) {
            // The two-argument remove deletes the entry only when the stored value equals the
            // given collection, so a different non-empty collection stored for the entity stays.
            this.alertStoreMap.remove(entityId, collection);
        } else {
            this.alertStoreMap.put(entityId, collection);
            _logger.debug("Add or update alert collection on {}", entityId);
        }
    }

    void addOrUpdateAlert(String entityId, String propName, Alert alert){
        if(entityId == null){
            throw new IllegalArgumentException("Entity id cannot be null");
        }
        // compute runs atomically per entity, so concurrent calls adding to the same entity keep
        // each other's alerts; an alert with the same name under the property is replaced.
        alertStoreMap.compute(entityId, (id, alertCollection) -> {
            // Add entity
            if(alertCollection == null){
                alertCollection = new AlertCollection();
            }
            // Add propertyName
            alertCollection.putIfAbsent(propName, new AlertList());
            // Add alert
            alertCollection.get(propName).put(alert.getAlertName(), alert);
            return alertCollection;
        });
        _logger.debug("Add or update alerts on {} : {} ", entityId, propName);
    }

    void removeAlerts(String entityId){
        if(entityId == null){
            throw new IllegalArgumentException("Entity id cannot be null");
        }

        alertStoreMap.remove(entityId);
        _logger.debug("Remove all alerts on {}", entityId);
    }

    void removeAlerts(String entityId, String propertyName){
        if(entityId == null){
            throw new IllegalArgumentException("Entity id cannot be null");
        }
        AlertCollection collection = alertStoreMap.get(entityId);
        if((collection != null) && collection.containsKey(propertyName)) {
             collection.remove(propertyName);
             // Removing the last property also removes the entity, so no empty collection stays in
             // the map.
             if(collection.isEmpty()){
                 alertStoreMap.remove(entityId);
             }
        }

        _logger.debug("Remove all alerts on {} : {}", entityId, propertyName);
    }

    void removeAlert(String entityId, String propertyName, String alertName) {
        if(entityId == null){
            throw new IllegalArgumentException("Entity id cannot be null");
        }
        AlertCollection collection = alertStoreMap.get(entityId);
        if((collection != null) && collection.containsKey(propertyName)) {
            AlertList list = collection.get(propertyName);
            if((list != null) && list.containsKey(alertName)){
                list.remove(alertName);
                // Pruning cascades: removing the last alert removes its property, and removing the
                // last property removes the entity.
                if(list.isEmpty()){
                    collection.remove(propertyName);
                    if(collection.isEmpty()){
                        alertStoreMap.remove(entityId);
                    }
                }
            }

        }

        // Logged even when nothing matched.
        _logger.debug("Remove alert {} on {} : {}", alertName, entityId, propertyName);
    }
    
    Set<String> getAlertStoreEntities() {
    	// Returns the map's live key view, so it reflects later adds and removes, and removing a
    	// key from it removes that entity.
    	return alertStoreMap.keySet();
    }
}
