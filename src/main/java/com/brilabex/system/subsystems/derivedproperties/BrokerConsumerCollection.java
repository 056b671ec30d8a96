/*
 * Keeps one shared map per collection kind, created on first request, from thing name to that
 * thing's broker consumer tag and the set of names that need the consumer. handleConsumerUpdate
 * sends ADD and UPDATE to an atomic compute that starts a consumer only for a thing with no entry.
 * It sends REMOVE to computeIfPresent, which drops the name and cancels the consumer once the set
 * is empty. removeThing drops a thing's whole entry and cancels its consumer whatever names
 * remain.
 */
package com.brilabex.system.subsystems.derivedproperties;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.janino.util.Producer;

/**Custom class to manage a broker consumer that auto-registers for updates from multiple
 * shared things
 */
public class BrokerConsumerCollection extends ConcurrentHashMap<String, BrokerConsumerCollection.ConsumerPropertyMap> {
	private static final long serialVersionUID = 1L;

    public enum AvailableCollections {PROPERTY_TRANSFORM, THINGWATCHER}

    /**
     * getInstance reads without locking, but init is synchronized and checks again, so a second
     * racing caller never replaces an instance already stored.
     */
    private static Map<AvailableCollections, BrokerConsumerCollection> collections = new HashMap<>();

    private BrokerConsumerCollection() {
    }

    public static BrokerConsumerCollection getInstance(AvailableCollections collection) {
        if (collections.get(collection) == null) {
            init(collection);
        }
        return collections.get(collection);
    }

    private static synchronized void init(AvailableCollections collection) {
        if (collections.get(collection) == null) {
            collections.put(collection, new BrokerConsumerCollection());
        }
    }

    /**
     * tagProducer is only called for ADD or UPDATE on a thing with no entry yet. REMOVE never
     * calls it, and any other action throws IllegalArgumentException.
     */
    public void handleConsumerUpdate(StreamArguments.Action action, String thingName, String shared, Producer<String> tagProducer){
        switch(action){
            case ADD:
            case UPDATE:
                handleAddOrUpdate(thingName, shared, tagProducer);
                break;
            case REMOVE:
                handleRemove(thingName, shared);
                break;
            default: throw new IllegalArgumentException("Unsupported action type: " + action);
        }
    }

    /**
     * Drops the entry even if names remain, then cancels its consumer. An unknown thing does
     * nothing.
     */
    public void removeThing(String thingName){
        ConsumerPropertyMap thingTags = remove(thingName);
        if(thingTags != null){
            RabbitMQBrokerSingleton.getInstance().cancelConsumer(thingTags.consumerTag);
        }
    }

    /**
     * The removal and the empty check run as one atomic step per thing, and an unknown thing or
     * absent name changes nothing. Example: removing a from {a, b} keeps the consumer, and then
     * removing b cancels it and drops the entry.
     */
    private void handleRemove(String thingName, String shared){
        computeIfPresent(thingName, (key, tag) -> {
                            tag.shared.remove(shared);

                            if(tag.shared.isEmpty()){
                                RabbitMQBrokerSingleton.getInstance().cancelConsumer(tag.consumerTag);
                                // Returning null removes the entry
                                return null;
                            }

                            return tag;
        });
    }

    private void handleAddOrUpdate(String thingName, String shared, Producer<String> tagProducer){
        // One atomic step per thing, so concurrent ADDs for a new thing all keep their names. An
        // existing entry just gains the name, and duplicates collapse in the set. Only a thing
        // with no entry starts a consumer. If tagProducer throws, no entry is stored.
        compute(thingName, (key, tag) -> {
                        if (tag == null) {
                            return new ConsumerPropertyMap(tagProducer.produce(), shared);
                        }
                        tag.shared.add(shared);
                        return tag;
        });
    }

    /**
     * Always created with one name, so its set starts non-empty. The enclosing map changes the set
     * only inside compute and computeIfPresent.
     */
    class ConsumerPropertyMap {
        private final Set<String> shared;
        private final String consumerTag;

        private ConsumerPropertyMap(String consumerTag, String name) {
            this.consumerTag = consumerTag;
            this.shared = new HashSet<>();
            shared.add(name);
        }

        /**
         * Returns the live set, not a copy.
         */
        protected Set<String> getPropertyNameSet() {
            return shared;
        }

        protected String getTag() {
            return consumerTag;
        }
    }
}
