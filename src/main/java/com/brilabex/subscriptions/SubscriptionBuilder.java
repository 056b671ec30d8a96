package com.brilabex.subscriptions;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.entities.EntityReference;
import com.brilabex.implementation.ServiceImplementation;
import com.brilabex.notifications.SubscriberReference;
import com.brilabex.persistence.common.BaseIdToken;
import com.brilabex.persistence.common.dao.characteristics.ICharacteristicDao;
import com.brilabex.persistence.provider.IRootEntityModelProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.store.IStoreCache;
import com.brilabex.store.subscription.ISubscriptionStore;
import com.brilabex.store.subscription.ISubscriptionStoreCache;
import com.brilabex.system.ContextType;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.things.Thing;
import com.brilabex.thingshape.ThingShapeInstance;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * <p>Used to create simple pubsub subscriptions. This can be used
 * when creating dynamic subscriptions in code.</p>
 * <br>
 * <h3>Usage</h3>
 * 
 * <pre><code>
 *      SubscriptionBuilder builder = (new SubscriptionBuilder("MyThing", "PropertyUpdated", "DynamicPubSub"))
 *          .source("SourceThing", BrilabexRelationshipTypes.Thing)
 *          .sourceProperty("MyProperty")
 *          .implementation(implementation)
 *          .save();
 *      builder.updateInMemoryEntity();
 * </code></pre>
 *
 */
public class SubscriptionBuilder {
    
    private final Thing owningEntity;
    /**
     * Collects settings until save(). After save, storedSubscription holds the object returned by
     * the DAO, and that object is the one activated in memory. Later builder calls change only
     * tempSubscription.
     */
    private Subscription tempSubscription = new Subscription();
    private Subscription storedSubscription = null;
    
    /**
     * Constructor
     * @param owner Required. The entity that will be the owner of the subscription. Must already exist.
     * @param eventName Required. The name of the event to use in the subscription.
     * @param subscriptionName Required. The name of the Subscription.
     */
    public SubscriptionBuilder(String owner, String eventName, String subscriptionName) {
        if (StringUtils.isEmpty(owner)) {
            throw new IllegalArgumentException("Owner is required");
        }
        if (StringUtils.isEmpty(eventName)) {
            throw new IllegalArgumentException("eventName is required");
        }
        if (StringUtils.isEmpty(subscriptionName)) {
            throw new IllegalArgumentException("subscriptionName is required");
        }
        // Resolved once, when the builder is constructed, and used for both persistence and the
        // in-memory update.
        this.owningEntity = ThingManager.getInstance().getEntityDirect(owner);
        initialize(eventName, subscriptionName);
    }

    /**
     * Constructor
     * @param owner Required. The entity that will be the owner of the subscription.
     * @param eventName Required. The name of the event to use in the subscription.
     * @param subscriptionName Required. The name of the Subscription.
     */
    public SubscriptionBuilder(Thing owner, String eventName, String subscriptionName) {
        if (owner == null) {
            throw new IllegalArgumentException("Owner is required");
        }
        if (StringUtils.isEmpty(eventName)) {
            throw new IllegalArgumentException("eventName is required");
        }
        if (StringUtils.isEmpty(subscriptionName)) {
            throw new IllegalArgumentException("subscriptionName is required");
        }
        this.owningEntity = owner;
        initialize(eventName, subscriptionName);
    }

    
    private void initialize(String eventName, String subscriptionName) {
        tempSubscription.setName(subscriptionName);
        tempSubscription.setEventName(eventName);
        // Builder-made subscriptions are always enabled.
        tempSubscription.setEnabled(true);
        tempSubscription.setOwner(new EntityReference(owningEntity));
    }
    
    /**
     * Sets a source name and type on the subscription. Required.
     * @param sourceEntityName
     * @param sourceType
     * @return this
     */
    public SubscriptionBuilder source(String sourceEntityName, RelationshipTypes.BrilabexRelationshipTypes sourceType) {
        tempSubscription.setSource(sourceEntityName);
        tempSubscription.setSourceType(sourceType);
        return this;
    }
    
    /**
     * Sets a source property on the subscription. Source must be set as well. Optional.
     * @param sourceProperty
     * @return this
     */
    public SubscriptionBuilder sourceProperty(String sourceProperty) {
        tempSubscription.setSourceProperty(sourceProperty);
        return this;
    }
    
    /**
     * Sets a trigger. Optional.
     * @param triggerId
     * @return this
     */
    public SubscriptionBuilder trigger(String triggerId) {
        tempSubscription.setTrigger(triggerId);
        return this;
    }
    
    /**
     * Sets service implementation. Required.
     * @param implementation
     * @return this
     */
    public SubscriptionBuilder implementation(ServiceImplementation implementation) {
        tempSubscription.setServiceImplementation(implementation);
        return this;
    }
    
    /**
     * Does minimal validation and stores the subscription permanently, requiring a call to updateInMemoryEntity to end building
     * @return this
     * @throws Exception A variety of exceptions may be thrown
     */
    public SubscriptionBuilder save() throws Exception {
        if (tempSubscription.getServiceImplementation() == null) {
            throw new IllegalStateException("No service implementation has been set");
        }
        // Minimal checks only. Each call to save() invokes the DAO create again.
        if (StringUtils.isEmpty(tempSubscription.getSource()) || tempSubscription.getSourceType() == null) {
            throw new IllegalStateException("No source name has been set");
        }
        storedSubscription = storeToDAO(tempSubscription);
        return this;
    }
    
    /**
     * Updates the in memory entity, making the subscription on it active. Required to make the subscription fire.
     * @throws Exception
     */
    public void updateInMemoryEntity() throws Exception {
        // The order matters. The subscription goes into the instance shape's map before that shape
        // is copied in initializeInstanceHandlers, so the new shape and its handlers include it.
        // The pub/sub store entry is added between these two steps.
        if (storedSubscription == null) {
            throw new IllegalStateException("Subscription has not been saved");
        }
        
        // In memory entity
        updateInMemoryEntityWithSubscription();
        
        // Update memory store to have a new pubsub
        updateInMemoryStoreWithNewPubSub();
        
        // The old ShapeInstance's InstanceHandlers need to be reinitialized
        initializeInstanceHandlers();
        
    }
    
    private void updateInMemoryStoreWithNewPubSub() throws Exception {

        // The source entity publishes, and the owning thing subscribes under the subscription
        // name.
        EntityReference publisher = new EntityReference(storedSubscription.getSource(), storedSubscription.getSourceType());
        SubscriberReference subscriber = new SubscriberReference(owningEntity.getName(), owningEntity.getEntityType(), storedSubscription.getName(), false);
        IStoreCache.getInstance(ISubscriptionStoreCache.class).getStore().addSubscription(publisher, subscriber, storedSubscription.getEventDescriptor(), true, ContextType.NONE);
    }

    private void updateInMemoryEntityWithSubscription() {
        // The lock on the thing serializes this put with other code that locks the same thing
        // around the subscription map.
        synchronized (owningEntity) { // Want to protect against reads/writes to the subscription map
            owningEntity.getInstanceShape().getSubscriptions().put(storedSubscription.getName(), storedSubscription);
        }
    }

    /**
     * Replaces the thing's instance shape with a copy, then builds handlers on the copy. Anything
     * holding the old shape keeps seeing the old handlers.
     */
    private void initializeInstanceHandlers() {
        // Re-create a fresh instance shape that is then populated with the instance handlers
        owningEntity.setInstanceShape(new ThingShapeInstance(owningEntity.getInstanceShape()));

        // Create the instance handlers on the new instance shape
        owningEntity.getInstanceShape().initializeHandlers(owningEntity, owningEntity.getThingTemplate().getThingPackage(), null, null, new EntityReference(owningEntity));            
    }
    
    /**
     * Persisted as a Subscription characteristic through the model provider for the owner's entity
     * type.
     */
    private Subscription storeToDAO(Subscription tempSubscription) throws Exception {
        BaseIdToken<?> idToken = getThingReference();
        IRootEntityModelProvider<?> provider = PlatformSubsystem.getModelProvider().getRootEntityModelProvider(owningEntity.getEntityType());
        ICharacteristicDao<Subscription> subscriptionCharacteristicDao = provider.createCharacteristic(idToken, RelationshipTypes.BrilabexRelationshipTypes.Subscription);
        return subscriptionCharacteristicDao.create(tempSubscription);
    }

    /**
     * A thing without a reference key cannot receive a characteristic, so this throws with an
     * internal error status.
     */
    BaseIdToken<?> getThingReference() throws InvalidRequestException {
        BaseIdToken<?> idToken = owningEntity.getReferenceKey();
        if (idToken == null) {
            throw new InvalidRequestException("Invalid Thing", RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
        }
        return idToken;
    }

    Subscription getTempSubscription() {
        return tempSubscription;
    }

    Subscription getStoredSubscription() {
        return storedSubscription;
    }
}
