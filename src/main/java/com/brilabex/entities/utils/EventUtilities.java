/*
 * Builds event-related metadata and objects: a service definition derived from a subscription, a
 * check of whether an entity defines a named event, and a BrilabexEvent rebuilt from one
 * info-table row. The three methods share no state and can be called in any order. The event check
 * reads effective definitions, so inherited events, properties and alerts count as well as ones
 * the entity declares itself.
 */
package com.brilabex.entities.utils;

import com.brilabex.entities.EntityReference;
import com.brilabex.entities.interfaces.IAlertProvider;
import com.brilabex.entities.interfaces.IEventMetadataProvider;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.subscriptions.Subscription;
import com.brilabex.things.Thing;
import com.brilabex.things.events.BrilabexEvent;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.DatetimePrimitive;

import org.apache.commons.lang3.StringUtils;

@BrilabexExtensionApiClass(
    since = { 7, 4 },
    canInstantiate = true
)
public final class EventUtilities {

    private EventUtilities() {}

    // Starts from the generic event service definition and copies the subscription's name and
    // aspects onto it. The source name and type are copied only when the subscription has an
    // owner; otherwise they keep whatever the generic definition set.
    public static ServiceDefinition createServiceDefinition(Subscription subscription) {
        ServiceDefinition serviceDefinition = BrilabexEvent.createGenericServiceDefinition();

        serviceDefinition.setName(subscription.getName());
        if (subscription.getOwner() != null) {
            serviceDefinition.setSourceName(subscription.getOwner().getEntityName());
            serviceDefinition.setSourceType(subscription.getOwner().getType());
        }
        serviceDefinition.setAspects(subscription.getAspects());

        return serviceDefinition;
    }

    // Casts the referenced entity to IEventMetadataProvider, so an entity of any other kind fails
    // with a ClassCastException. Returns whether the event resolves. For a property event with a
    // non-empty propName, the property must also resolve, and when alertName is non-empty an alert
    // of that name must exist on that property.
    public static boolean doesEntityImplementEvent(EntityReference entity, final String eventName, final String propName, final String alertName)
            throws Exception {
        IEventMetadataProvider eventEntity = (IEventMetadataProvider) entity.getReferenceDirect();
        // Get the effective event. This will grab the effective definition for this entity, derived or not
        EventDefinition event = eventEntity.getEffectiveEventDefinition(eventName);

        // For a thing shape, fall back to the default thing shape's definition of a built in event
        if (event == null && (entity.getType() == RelationshipTypes.BrilabexRelationshipTypes.ThingShape)
                && (Thing.isBuiltInEvent(eventName))) {
            event = ThingUtilities.getDefaultThingShape().getEventDefinition(eventName);
        }

        // A property event with an empty or null propName skips this block and is judged on the
        // event alone.
        if ((event != null) && event.isPropertyEvent() && StringUtils.isNotEmpty(propName)) {

            if (!(eventEntity instanceof IAlertProvider)) {
                // A property event with a property name is only answerable by an IAlertProvider,
                // so any other entity kind is rejected rather than answered false.
                throw new RuntimeException(String.format("Entity [ %s ] does not support property events", entity.getName()));
            }

            IAlertProvider propEntity = (IAlertProvider) eventEntity;
            // Get the effective property. This will grab the effective definition for this entity, derived or not
            PropertyDefinition property = propEntity.getEffectivePropertyDefinition(propName);

            if (property != null) {
                if (StringUtils.isNotEmpty(alertName)) {
                    // Alerts are looked up on the effective alert configuration by the pair of
                    // property name and alert name, so an alert with the same name on another
                    // property does not match.
                    return (propEntity.getEffectiveAlertConfiguration().getAlertDefinition(propName, alertName) != null);
                } else {
                    return (property != null);
                }
            }
            // The event exists, but the named property does not resolve on this entity, so the
            // answer is false.
            return false;

        }
        return (event != null);
    }

    @BrilabexExtensionApiMethod(since = { 7, 4 })
    public static BrilabexEvent eventFromInfoTableRow(ValueCollection row) throws Exception {
        BrilabexEvent event = new BrilabexEvent();
        if (row == null) {
            throw new IllegalArgumentException("row cannot be null");
        } else {
            try {
                String source = row.getStringValue("source");
                String eventName = row.getStringValue("eventName");
                if (source == null || eventName == null) {
                    throw new NullPointerException("eventName and source fields are required");
                }
                event.setSource(source);
                event.setEventName(eventName);

                // sourceProperty and alertName are optional, and null values are passed through
                // unchanged.
                event.setSourceProperty(row.getStringValue("sourceProperty"));
                event.setAlertName(row.getStringValue("alertName"));

                event.setEventData((InfoTable) row.getValue("eventData"));
                // eventTime must hold a DatetimePrimitive; any other primitive type fails the cast
                // and is reported through the wrapper exception below.
                event.setEventTime(((DatetimePrimitive) row.getPrimitive("eventTime")).getValue());
                return event;
            } catch (Exception e) {
                throw new Exception("Row does not use the Event datashape", e);
            }
        }
    }

}
