package com.brilabex.utils;

import com.brilabex.metadata.collections.EventDefinitionCollection;
import com.brilabex.metadata.collections.PropertyDefinitionCollection;
import com.brilabex.metadata.collections.ServiceDefinitionCollection;
import com.brilabex.system.subsystems.alerts.data.AlertConfigurationCollection;
import com.brilabex.system.subsystems.alerts.data.AlertDefinitionCollection;
import com.brilabex.things.bindings.RemoteEventBinding;
import com.brilabex.things.bindings.RemoteServiceBinding;
import com.brilabex.things.bindings.collections.RemoteEventBindingCollection;
import com.brilabex.things.bindings.collections.RemoteServiceBindingCollection;

import java.util.Iterator;
import java.util.Map;

/**
 * Utility class to remove stale alert settings and remote bindings
 */
public final class HandleBindingUtils {

    /**
     * Helper method to go through the alertsettings and remove any stale properties
     */
    public static AlertConfigurationCollection handleAlertConfigurationSettings(AlertConfigurationCollection alertSettings,
            PropertyDefinitionCollection properties){
        // Entries are removed through the iterator so the map can shrink during the walk. The
        // collection passed in is changed in place, and that same instance is returned. An alert
        // setting is kept only if its key exactly matches a property name.
        Iterator<Map.Entry<String, AlertDefinitionCollection>> rebindEntrySetIterator = alertSettings.entrySet().iterator();
        while(rebindEntrySetIterator.hasNext())
        {
            Map.Entry<String, AlertDefinitionCollection> entry = rebindEntrySetIterator.next();
            if(!properties.containsKey(entry.getKey())){
                rebindEntrySetIterator.remove();
            }
        }

        return alertSettings;
    }

    /**
     * Helper method to go through the bindings and remove any stale events
     * @throws Exception If there is an error processing the bindings
     */
    public static RemoteEventBindingCollection handleRemoteEventBindings(RemoteEventBindingCollection bindings,
        EventDefinitionCollection events) throws Exception{
        // Same pruning as for alert settings: the collection is changed in place and returned. A
        // binding survives only if its key is an event name that is still defined.
        Iterator<Map.Entry<String, RemoteEventBinding>> rebindEntrySetIterator = bindings.entrySet().iterator();
        while(rebindEntrySetIterator.hasNext())
            {
                Map.Entry<String, RemoteEventBinding> entry = rebindEntrySetIterator.next();
                if(!events.containsKey(entry.getKey())){
                    rebindEntrySetIterator.remove();
                }
            }
        
        return bindings;    
    }

    /**
     * Helper method to go through the bindings and remove any stale services
     * @throws Exception If there is an error processing the bindings
     */
    public static RemoteServiceBindingCollection handleRemoteServiceBindings(RemoteServiceBindingCollection bindings,
        ServiceDefinitionCollection services) throws Exception{
        // Same pruning as for event bindings. A binding survives only if its key is a service name
        // that is still defined, and the returned collection is the one passed in.
        Iterator<Map.Entry<String, RemoteServiceBinding>> rebindEntrySetIterator = bindings.entrySet().iterator();
        while(rebindEntrySetIterator.hasNext())
            {
                Map.Entry<String, RemoteServiceBinding> entry = rebindEntrySetIterator.next();
                if(!services.containsKey(entry.getKey())){
                    rebindEntrySetIterator.remove();
                }
            }
        
        return bindings; 
    }

    
}
