/*
 * Records property subscriptions per thing as thing name to a PropertySubscriptionCollection,
 * which the code uses as a map from property name to one PropertySubscription. Adding creates a
 * thing's collection on first use. Removing a property leaves the thing's key in place, even when
 * its collection ends up empty.
 */
package com.brilabex.system.subsystems.federation.subscriptions;

import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.communications.client.things.properties.PropertySubscription;
import com.brilabex.communications.client.things.properties.PropertySubscriptionCollection;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("serial")
public final
class PropertySubscriptionMap
    extends HashMap<String, PropertySubscriptionCollection>
{
    public PropertySubscriptionCollection getSubscriptionsForThing(String thingName)
    {
        return this.get(thingName);
    }

    public boolean isSubscribedToThing(String thingName)
    {
        // The collection is read through the Map interface, which its type satisfies, because only
        // emptiness is tested here.
        Map<String,PropertySubscription> propertySubscriptions = this.get(thingName);
        return CollectionUtilities.isNonEmpty(propertySubscriptions);
    }

    public boolean isSubscribedToProperty(String thingName, String propertyName)
    {
        PropertySubscriptionCollection propertySubscriptions = this.get(thingName);

        if ( CollectionUtilities.isNonEmpty(propertySubscriptions) ) {
            // This matches on the property name as a key, not on the subscription object stored
            // under it.
            return propertySubscriptions.containsKey(propertyName);
        }

        return false;
    }

    public void removeSubscriptionsForThing(String thingName)
    {
        try {
            this.remove(thingName);
        } catch (Exception ex) {}
    }

    public void addSubscription(String thingName, String property, PropertySubscription subscription)
    {
        PropertySubscriptionCollection propertySubscriptions = this.get(thingName);

        if (propertySubscriptions == null) {
            propertySubscriptions = new PropertySubscriptionCollection();
            this.put(thingName, propertySubscriptions);
        }

        // put replaces any subscription already stored for this property, so each thing holds at
        // most one subscription per property name.
        propertySubscriptions.put(property, subscription);
    }

    public void removeSubscription(String thingName, String property)
    {
        PropertySubscriptionCollection propertySubscriptions = this.getSubscriptionsForThing(thingName);

        if (propertySubscriptions != null) {
            // An unknown thing is ignored, and removing a property that is not present changes
            // nothing.
            propertySubscriptions.remove(property);
        }
    }
}
