/*
 * Converts a name-keyed map of subscriptions to and from XML and JSON, and compares two such maps.
 * Both readers build a fresh collection and key each parsed subscription by its own name rather
 * than by its position or JSON property key. The XML writer emits entries in case-insensitive name
 * order, while the JSON writer uses the map's iteration order and the subscription names as
 * property keys. The difference check matches subscriptions by name in both directions.
 */
package com.brilabex.subscriptions.collections;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.diff.Difference;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.subscriptions.Subscription;
import com.brilabex.types.collections.GenericObjectCollection;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate = true)
public final class SubscriptionCollection extends GenericObjectCollection<Subscription> implements IDiffableObject
{
    public static SubscriptionCollection fromXML(Element element, SerializationOptions options) throws Exception
    {
        SubscriptionCollection collection = new SubscriptionCollection();

        // Each returned element is parsed on its own; if two elements carry the same subscription
        // name, the later one replaces the earlier in the map.
        ArrayList<Element> nlElements = XMLUtilities.getChildElementsByTagName(element, RelationshipTypes.BrilabexRelationshipTypes.Subscription.name());
        for (int i = 0; i < nlElements.size(); ++i)
        {
            Element eSubscription = nlElements.get(i);

            Subscription subscription = Subscription.fromXML(eSubscription, options);
            collection.put(subscription.getName(), subscription);
        }

        return collection;
    }

    // doc and options must be non-null and name non-empty, or the validator rejects the call
    // before anything is built. Every child element is named after the subscription relationship
    // type, the same tag fromXML looks for.
    public final Element toXML(Document doc, String name, SerializationOptions options) throws Exception
    {
        ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
        ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

        Element eCollection = doc.createElement(name);

        // Sorting a copy of the keys gives output independent of map order, e.g. keys "beta",
        // "Alpha" are written as "Alpha" then "beta".
        ArrayList<String> keys = new ArrayList<>(keySet());
        Collections.sort(keys, StringUtilities.getIgnoreCaseComparator());

        for (String key : keys)
        {
            Subscription subscription = get(key);
            Element eSubscription = subscription.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.Subscription.name(), options);

            eCollection.appendChild(eSubscription);
        }

        return eCollection;
    }

    // Each top-level property is expected to hold one subscription object. JSONObject.getNames
    // returns null for an object with no properties, so an empty input yields an empty collection.
    public static SubscriptionCollection fromJSON(JSONObject jsonObject, SerializationOptions options) throws Exception
    {
        SubscriptionCollection collection = new SubscriptionCollection();

        String[] keyNames = JSONObject.getNames(jsonObject);
        if (keyNames != null)
        {
            for (String key : keyNames)
            {
                try
                {
                    Subscription subscription = Subscription.fromJSON(jsonObject.getJSONObject(key), options);

                    // The map key is the subscription's own name, so the JSON property name
                    // matters only for the error message below.
                    collection.put(subscription.getName(), subscription);
                }
                catch (Exception ex)
                {
                    // One bad property aborts the whole load, and the message names the property
                    // key that failed.
                    throw new Exception("Unable to process subscription " + key + " from JSON: " + ex.getMessage());
                }
            }
        }

        return collection;
    }

    public final JSONObject toJSON(SerializationOptions options) throws Exception
    {
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

        JSONObject jsonObject = JSONUtilities.createJSON();

        for (Subscription subscription : values())
        {
            try
            {
                jsonObject.put(subscription.getName(), subscription.toJSON(options));
            }
            catch (Exception ex)
            {
                // The message falls back to an empty name when the subscription or its name is
                // null, and the original exception is kept as the cause.
                throw new Exception("Unable to process subscription " + ((subscription == null) || (subscription.getName() == null) ? "" : subscription.getName()) + " to JSON: " + ex.getMessage(), ex);
            }
        }

        return jsonObject;
    }

    // A non-matching or null argument yields an empty, unnamed result. The first pass compares
    // subscriptions present in both maps and records REMOVE for names only here; the second
    // records ADD for names only in the other map. Example: this {A, B} against other {B, C} gives
    // REMOVE A, a nested check of B, and ADD C.
    @Override
    public DifferenceCollection getDifferences(IDiffableObject other)
    {
        DifferenceCollection difference = new DifferenceCollection();
        if (other instanceof SubscriptionCollection)
        {
            difference.setName(this.getName());
            difference.setDescription(this.getClass().getSimpleName());

            for (Subscription subscription : values())
            {
                Subscription otherSubscription = ((SubscriptionCollection)other).get(subscription.getName());
                if (otherSubscription != null)
                {
                    difference.checkCollectionDifference(subscription, otherSubscription, DifferenceCollection.class.getSimpleName(), subscription);
                }
                else
                {
                    difference.add(new Difference(Difference.DiffType.REMOVE, Subscription.class.getSimpleName(), subscription));
                }
            }

            for (Subscription otherSubscription : ((SubscriptionCollection)other).values())
            {
                Subscription subscription = get(otherSubscription.getName());
                if (subscription == null)
                    difference.add(new Difference(Difference.DiffType.ADD, Subscription.class.getSimpleName(), otherSubscription));
            }
        }
        return difference;
    }
}
