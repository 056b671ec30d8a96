/*
 * Links transformed properties on things to an outside computation engine over the broker.
 * bindDerivedToSource adds a MessageBrokerBinding on the source property, built with a per-thing,
 * per-source exchange and a function that packs each value into a ThingPropertyValue. It then
 * calls sendMetadata, which publishes the transform definition to the metadata exchange and
 * registers one result consumer per thing in the PROPERTY_TRANSFORM collection. The function from
 * startConsumer writes each delivered result back to the named property.
 * removeBindingDerivedFromSource reverses this, dropping source bindings only when no other
 * transformed property on the thing shares that source. The remaining helpers fan these calls out
 * over the things of a template or shape, resend all metadata, and check that a remote computation
 * thing is connected.
 */
package com.brilabex.system.subsystems.derivedproperties;

import com.brilabex.analytics.ccc.io.serialization.impl.JsonSerializer;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.diff.Difference;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.utils.ThingShapeUtilities;
import com.brilabex.entities.utils.ThingTemplateUtilities;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.ContextType;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.system.subsystems.eventprocessing.ThingPropertyValue;
import com.brilabex.things.Thing;
import com.brilabex.things.bindings.IBindingTarget;
import com.brilabex.things.bindings.MessageBrokerBinding;
import com.brilabex.things.bindings.PropertyBindingManager;
import com.brilabex.things.bindings.collections.IncomingLocalPropertyBindingCollection;
import com.brilabex.things.connected.RemoteThing;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.constants.QualityStatus;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.structs.VTQ;
import com.brilabex.types.properties.Property;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.codehaus.janino.util.Producer;
import org.joda.time.DateTime;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Utility class to manage exchanges and receive communications from
 * the computation engine
 */
public class DerivedPropertyRouter {

    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(DerivedPropertyRouter.class);

    public static final String REMOTE_THING_TEMPLATE = "PropertyTransformMicroserver";
    /**
     * Results queue per thing, e.g. thing Pump1 gives property-transform-Pump1-results, so all
     * transformed properties of one thing share a single queue.
     */
    private static final String RESULT_FORMAT = "property-transform-%s-results";
    //Used by property transforms to read metadata updates
    public static final String METADATA_EXCHANGE = "derived-property-metadata";
    /**
     * Having any one of these aspects is enough to mark a property as transformed (see
     * hasDerivedPropertyAspects). It does not need all of them.
     */
    public final static Set<String> DERIVED_PROPERTY_ASPECTS = Collections.unmodifiableSet(Stream.of("sourceName", "dataCollectionMethod", "dataCollectionValue", "transform", "executionInterval").collect(Collectors.toSet()));
    private final static String PROPERTY_WRITE_ERROR = "Error writing property transform result for thing %s, property %s";
    /**
     * Exchange per thing and source property, e.g. thing Pump1 with source Temp gives
     * thing-Pump1-property-Temp.
     */
    private static final String EXCHANGE_FORMAT = "thing-%s-property-%s";

    //Exchange metadata for derived properties registry
    public static final BrokerConfiguration metadataExchangeConfig = new BrokerConfiguration("", METADATA_EXCHANGE);
    /**
     * Holds no state, so one shared instance serves every caller.
     */
    public static final DerivedPropertyStatusCheck statusCheck = new DerivedPropertyStatusCheck();

    private DerivedPropertyRouter(){}

    /**
     * Only builds the delivery function and does not start a consumer. Each delivery finds the
     * thing and the instance definition of the named property, then writes the value with GOOD
     * quality and the delivered timestamp. A missing thing or property is logged at info level and
     * the result is dropped.
     */
    public static Consumer<ThingPropertyValue> startConsumer() throws IOException {
        Consumer<ThingPropertyValue> deliveryFunction = dt -> {
            try {
                // The super-user context is set for each delivery and always cleared in the
                // finally. This way the delivery thread keeps no elevated context after a result,
                // even one that throws.
                setSecurityContext();
                Thing thing = ThingUtilities.findThingDirect(dt.getThingName());
                if(thing == null){
                    _logger.info("Thing {} cannot be found for property transform result {}", dt.getThingName(), dt.getPropertyName());
                    return;
                }
                PropertyDefinition propertyDef = thing.getInstancePropertyDefinition(dt.getPropertyName());
                if(propertyDef == null){
                    _logger.info("Property transform {} cannot be written because the property does not exist", dt.getPropertyName());
                    return;
                }
                // The cast to Number means a non-numeric payload throws ClassCastException before
                // any write.
                NumberPrimitive value = new NumberPrimitive((Number)dt.getValue());

                try {
                    // Joda's DateTime reads a numeric timestamp as epoch milliseconds, which
                    // matches the millis that bindDerivedToSource puts in outgoing values. A
                    // failed write is rethrown as RuntimeException naming the thing and property.
                    thing.internalSetPropertyVTQ(dt.getPropertyName(), new VTQ(value, new DateTime(dt.getTimestamp()), QualityStatus.GOOD), true, false);
                } catch (Exception ex) {
                    throw new RuntimeException(String.format(PROPERTY_WRITE_ERROR, dt.getThingName(), dt.getPropertyName()), ex);
                }
            } finally{
                ThreadLocalContext.clearSecurityContext();
            }
        };

        return deliveryFunction;

    }

    private static void setSecurityContext(){
        SecurityContext context = SecurityContext.createSuperUserContext();
        ThreadLocalContext.setSecurityContext(context);
    }

    /**
     * tagProducer runs only when BrokerConsumerCollection has no consumer for the thing yet, so a
     * second property on the same thing reuses the first consumer. For a secondary operation
     * nothing is published: only the consumer registration changes, and the result is true.
     * Otherwise the property needs a non-blank sourceName, and its transform aspect selects a
     * MetadataConstants.WindowFunction. Each of that function's required aspects is copied into
     * the message under its mapped key, and the method returns what the broker send returned.
     */
    public static boolean sendMetadata(PropertyDefinition propertyDef, StreamArguments.Action action, String thingName, ContextType contextType) {
        Producer<String> tagProducer = () -> {
            try {
                return RabbitMQBrokerSingleton.getInstance().tryStartConsumer(new JsonSerializer(),
                        new BrokerConfiguration(String.format(RESULT_FORMAT, thingName), ""), ThingPropertyValue.class, startConsumer());
            } catch (IOException e) {
                // Because this RuntimeException escapes the compute callback in
                // BrokerConsumerCollection, no consumer entry is stored for the thing.
                _logger.error("Failed to create consumer for thing:{}.", thingName, e);
                throw new RuntimeException(e);
            }
        };

        if(!contextType.isSecondaryOperation()) {
            AspectCollection aspects = propertyDef.getAspects();
            // This is outside the try, so the exception reaches the caller, and nothing is sent or
            // registered for a property without sourceName.
            if (StringUtilities.isBlank(aspects.getStringAspect("sourceName"))) {
                throw new IllegalArgumentException("Cannot send property transform metadata for non-transformed property");
            }
            JSONObject metadata = new JSONObject();
            metadata.put("thing", thingName);
            metadata.put("derivedProperty", propertyDef.getName());
            metadata.put("action", action.name());
            // The transform aspect is upper-cased with the default locale both for the message and
            // for the enum lookup. A value that names no WindowFunction constant makes valueOf
            // throw IllegalArgumentException.
            metadata.put("windowFunction", aspects.getStringAspect("transform").toUpperCase(Locale.getDefault()));

            // Every required aspect is checked before the send, so one missing aspect throws to
            // the caller and nothing is published or registered.
            MetadataConstants.WindowFunction.valueOf(aspects.getStringAspect("transform").toUpperCase(Locale.getDefault())).aspects.forEach(aspect -> {
                if (aspects.hasAspect(aspect)) {
                    metadata.put(MetadataConstants.KEY_ASPECTS.get(aspect), aspects.getAspect(aspect).getValue());
                } else {
                    throw new IllegalArgumentException(aspects.getStringAspect("transform") + " must define the " + aspect + " aspect.");
                }
            });
            try {
                //Attempt to send metadata re update
                boolean result = RabbitMQBrokerSingleton.sendMessage(metadata.toString(), new JsonSerializer(), metadataExchangeConfig);
                //Register or update the result listener for this property
                BrokerConsumerCollection.getInstance(BrokerConsumerCollection.AvailableCollections.PROPERTY_TRANSFORM).handleConsumerUpdate(action, thingName, propertyDef.getName(), tagProducer);
                return result;
            } catch (Exception e) {
                _logger.error("Failed to send the metadata for property: " + propertyDef.getName());
                return false;
            }
        } else{
            BrokerConsumerCollection.getInstance(BrokerConsumerCollection.AvailableCollections.PROPERTY_TRANSFORM).handleConsumerUpdate(action, thingName, propertyDef.getName(), tagProducer);
            return true;
        }
    }

    /**
     * Create routing exchange and bindings for a derived property.
     *
     * @param derivedPropertyDefinition Property to create the exchange and bindings for.
     * @param thing Thing that has the derived property.
     */
    public static void bindDerivedToSource(PropertyDefinition derivedPropertyDefinition, Thing thing, ContextType contextType) {
        // A property with none of the transform aspects is ignored. Failures inside the try are
        // logged as warnings and swallowed, and sendMetadata's boolean result is ignored, so the
        // caller cannot tell whether binding or publishing worked.
        if(hasDerivedPropertyAspects(derivedPropertyDefinition.getAspects())) {
            // This sits outside the try: a property that has transform aspects but no sourceName
            // throws IllegalArgumentException to the caller.
            String sourceProperty = findSourceProperty(derivedPropertyDefinition);

            try {
                String exchange = String.format(EXCHANGE_FORMAT, thing.getName(), sourceProperty);
                BrokerConfiguration brokerConfiguration = new BrokerConfiguration("", exchange);
                MessageBrokerBinding bindingTarget = new MessageBrokerBinding(brokerConfiguration, sourceProperty);
                // Each outgoing value names the source property, not the transformed one, and
                // carries the raw value and the VTQ time in milliseconds.
                bindingTarget.setTransformFunction(vtq -> {
                    ThingPropertyValue value = ThingPropertyValue.builder().thingName(thing.getName()).
                            propertyName(sourceProperty).value(vtq.getValue().getValue()).
                            timestamp(vtq.getTime().getMillis()).build();
                    return value;
                });

                // The effective incoming bindings are read, the new binder joins the source
                // property's set (a new set if there is none), and the whole collection is written
                // back.
                IncomingLocalPropertyBindingCollection ilpb = PropertyBindingManager.getInstance().getEffectiveIncomingPropertyBindings(thing.getEntityReference());
                Set<IBindingTarget> incomingBinders = Optional.ofNullable(ilpb.get(sourceProperty)).orElse(new HashSet<>());
                incomingBinders.add(bindingTarget);
                ilpb.put(sourceProperty, incomingBinders);
                PropertyBindingManager.getInstance().addIncomingLocalPropertyBinding(thing.getEntityReference(), ilpb);
                // UPDATE is sent even for a first bind. BrokerConsumerCollection treats ADD and
                // UPDATE the same, so a missing consumer is still created.
                sendMetadata(derivedPropertyDefinition, StreamArguments.Action.UPDATE, thing.getName(), contextType);
            } catch(Exception e){
                _logger.warn("Unable to bind to property " + sourceProperty, e);
            }
        }
    }

    /**
     * Resends UPDATE metadata with ContextType.NONE for every transformed property of each enabled
     * and running thing. The boolean results are ignored, and an exception from sendMetadata ends
     * the whole loop.
     */
    protected static void sendAllPropertyTransformMetadata(){
        ThingManager.getInstance().getEntityCollection().forEach((name, entity) -> {
            Thing eachThing = (Thing)entity;
            if(eachThing.isEnabled() && eachThing.isRunning()){
                eachThing.getInstancePropertyDefinitions().values().forEach(propertyDefinition -> {
                    if(hasDerivedPropertyAspects(propertyDefinition.getAspects())){
                        sendMetadata(propertyDefinition, StreamArguments.Action.UPDATE, eachThing.getName(), ContextType.NONE);
                    }
                });
            }
        });
    }

    /**
     * Remove routing exchange and bindings for a derived property.
     *
     * @param derivedPropertyDefinition Property to remove the exchange and bindings for.
     * @param thing Thing that has the derived property.
     */
    public static void removeBindingDerivedFromSource(PropertyDefinition derivedPropertyDefinition, Thing thing, ContextType contextType) {
        if(hasDerivedPropertyAspects(derivedPropertyDefinition.getAspects())) {
            // REMOVE is sent first. Through BrokerConsumerCollection this also drops the property
            // from the thing's consumer set, and cancels the consumer when it was the last one.
            sendMetadata(derivedPropertyDefinition, StreamArguments.Action.REMOVE, thing.getName(), contextType);
            String sourceProperty = findSourceProperty(derivedPropertyDefinition);

            // Check if any other derived properties on the same thing depend on the same source property
            boolean hasDerived = thing.getProperties().values().stream().anyMatch(property -> {
                // The source binding is kept only when another property, compared by name so the
                // removed one is excluded, has transform aspects and the same sourceName.
                if(hasDerivedPropertyAspects(property.getPropertyDefinition().getAspects())) {
                    return sourceProperty.equals(findSourceProperty(property.getPropertyDefinition()))
                            && !property.getPropertyDefinition().getName().equals(derivedPropertyDefinition.getName());
                }else{
                    return false;
                }
            });

            if(!hasDerived) {
                // If none remaining remove the binding from the original property
                try {
                    IncomingLocalPropertyBindingCollection ilpb = PropertyBindingManager.getInstance().getEffectiveIncomingPropertyBindings(thing.getEntityReference());
                    Set<IBindingTarget> incomingBinders = Optional.ofNullable(ilpb.get(sourceProperty)).orElse(new HashSet<>());
                    Set<IBindingTarget> updatedBinders = new HashSet<>();
                    // Every MessageBrokerBinding on the source property is dropped, not only the
                    // one made for this property, while other binders are kept. The filtered set
                    // replaces the old one.
                    incomingBinders.forEach(binder -> {
                        if(!(binder instanceof MessageBrokerBinding)){
                            updatedBinders.add(binder);
                        }
                    });
                    ilpb.put(sourceProperty, updatedBinders);
                    PropertyBindingManager.getInstance().addIncomingLocalPropertyBinding(thing.getEntityReference(), ilpb);
                } catch (Exception e) {
                    // Unlike bindDerivedToSource, a failure here is thrown to the caller rather
                    // than logged.
                    throw new RuntimeException("Unable to remove bindings from " + sourceProperty, e);
                }
            }
        }
    }

    /**
     * Utility function to return all derived property definitions for a given source property.
     *
     * @param source Source to retrieve all derived properties from.
     * @param thing Thing to retrieve all derived properties for.
     * @return Stream of all the derived properties for a given source.
     */
    public static Stream<PropertyDefinition> derivedPropertiesForSource(PropertyDefinition source, Thing thing) {

        // Matching is by source name only. The stream is lazy, so a transformed property without
        // sourceName throws only when the stream is consumed.
        return thing.getProperties().values().stream().filter(property -> {
            if(hasDerivedPropertyAspects(property.getPropertyDefinition().getAspects())) {
                return source.getName().equals(findSourceProperty(property.getPropertyDefinition()));
            }else{
                return false;
            }
        }).map(Property::getPropertyDefinition);
    }

    public static void addInheritedDerivedProperty(String derivedPropertyName, EntityReferenceCollection entityReferences) throws Exception {
        // Entities that are not Things are skipped.
        for(EntityReference entityReference : entityReferences){
            if(entityReference.getReferenceDirect() instanceof Thing){
                Thing thing = (Thing)entityReference.getReferenceDirect();
                // Each thing is initialized with ContextType.NONE before its definition is looked
                // up.
                thing.initializeEntity(ContextType.NONE);
                //Get the property definition from the thing
                PropertyDefinition propertyDefinition = thing.getInstancePropertyDefinition(derivedPropertyName);
                //Create the necessary bindings for the property being added
                bindDerivedToSource(propertyDefinition, thing, ContextType.NONE);
            }
        }
    }

    public static void removeInheritedDerivedProperty(String derivedPropertyName, EntityReferenceCollection entityReferences){
        for(EntityReference entityReference : entityReferences){
            if(entityReference.getReferenceDirect() instanceof Thing){
                Thing thing = (Thing)entityReference.getReferenceDirect();
                //Get the property definition from the thing
                PropertyDefinition propertyDefinition = thing.getInstancePropertyDefinition(derivedPropertyName);
                // A thing without this property is skipped.
                if(propertyDefinition != null) {
                    // Exceptions are not caught here, so one failing thing stops the remaining
                    // ones.
                    removeBindingDerivedFromSource(propertyDefinition, thing, ContextType.NONE);
                }
            }
        }
    }

    /**
     * Walks two levels of nested DifferenceCollections down to the one described as
     * propertyDefinitions. For each REMOVE difference there, it removes that property's bindings
     * from every thing implementing the template (all implementing things) or the shape. Removed
     * properties without transform aspects are ignored by removeBindingDerivedFromSource, which
     * checks aspects first.
     */
    public static void removeThingTemplateThingShapeDerivedProperty(DifferenceCollection differences, RootEntity entity) throws Exception{
        for(Difference difference1: differences){
            if(difference1.getDiffObject() instanceof DifferenceCollection){
                for(Difference difference2: (DifferenceCollection)difference1.getDiffObject()){
                    if(difference2.getDiffObject() instanceof DifferenceCollection && difference2.getDiffObject().getDescription().equals("propertyDefinitions")) {
                        for (Difference propertyDifference : (DifferenceCollection)difference2.getDiffObject()) {
                            if (propertyDifference.getDiffType().equals(Difference.DiffType.REMOVE)) {
                                PropertyDefinition propertyDefinition = (PropertyDefinition)propertyDifference.getDiffObject();
                                EntityReferenceCollection entityReferences;
                                // The implementing things are looked up again for each removed
                                // property. An entity that is neither a template nor a shape
                                // throws only once a REMOVE difference is reached.
                                if(entity instanceof ThingTemplate){
                                    entityReferences = ThingTemplateUtilities.getAllImplementingThings((ThingTemplate)entity);
                                }
                                else if(entity instanceof ThingShape){
                                    entityReferences = ThingShapeUtilities.getImplementingThings((ThingShape)entity);
                                } else{
                                    throw new IllegalArgumentException("Entity is not of type ThingTemplate or ThingShape. Unable" +
                                            " to remove property transform. Received entity type: " + entity.getEntityType().name());
                                }
                                DerivedPropertyRouter.removeInheritedDerivedProperty(propertyDefinition.getName(), entityReferences);
                            }
                        }
                    }
                }
            }
        }
    }

    public static boolean hasDerivedPropertyAspects(AspectCollection aspectCollection){
        // True if at least one key is in DERIVED_PROPERTY_ASPECTS. For example, an aspect set
        // holding only transform counts even without sourceName, and an empty collection gives
        // false.
        return aspectCollection.keySet().stream().anyMatch(DERIVED_PROPERTY_ASPECTS::contains);
    }

    public static String findSourceProperty(PropertyDefinition derivedPropertyDefinition) {
        // Only a null sourceName throws, with an IllegalArgumentException naming the property. An
        // empty string is returned as it is.
        String sourceProperty = Optional.ofNullable(derivedPropertyDefinition.getAspects().getStringAspect("sourceName")).
                orElseThrow(() -> new IllegalArgumentException("sourceName aspect not found on property transform " + derivedPropertyDefinition.getName()));
        return sourceProperty;
    }

    /**
     * Re-enables broker reconnection
     */
    public static void enableBroker() {
        RabbitMQBrokerSingleton.enableReconnection();
    }

    /**
     * The broker is closed first, then the entries are cleared without cancelling each consumer.
     * If close throws, the entries stay in place.
     */
    public static void close() throws Exception{
        RabbitMQBrokerSingleton.close();
        BrokerConsumerCollection.getInstance(BrokerConsumerCollection.AvailableCollections.PROPERTY_TRANSFORM).clear();
    }

    /**
     * Transforms count as enabled when at least one thing implementing the
     * PropertyTransformMicroserver template is connected and its ComputationEngineIsConnected
     * service reports true. The first such thing ends the search.
     */
    public static class DerivedPropertyStatusCheck {

        public void assertDerivedPropertiesEnabled(){
            if(!derivedPropertiesEnabled()){
                _logger.error("Property transforms are not installed or is not connected");
                throw new RuntimeException("Property transforms are not enabled");
            }
        }

        public boolean derivedPropertiesEnabled() {
            try {
                ThingTemplate template = ThingTemplateManager.getInstance().getEntityDirect(REMOTE_THING_TEMPLATE);
                if(template != null) {
                    EntityReferenceCollection things = ThingTemplateUtilities.getAllImplementingThings(template);
                    for (EntityReference thing : things) {
                        // Each implementing thing is cast to RemoteThing. Any exception during the
                        // check, including a failed service call, is wrapped in RuntimeException
                        // instead of being read as disabled.
                        if (derivedPropertyThingEnabled((RemoteThing) thing.getReferenceDirect())) {
                            return true;
                        }
                    }
                }
                return false;
            } catch (Exception e) {
                throw new RuntimeException("Error while checking if property transforms are enabled", e);
            }
        }

        private boolean derivedPropertyThingEnabled(RemoteThing derivedPropertyThing) throws Exception {
            // A disconnected thing is skipped without calling its service.
            if(!derivedPropertyThing.isConnected()){
                return false;
            }

            // The service is called with no parameters. A row without a result column counts as
            // false.
            InfoTable result = derivedPropertyThing.callService("ComputationEngineIsConnected", null, BaseTypes.BOOLEAN);
            return ((BooleanPrimitive)result.getFirstRow().getOrDefault("result", new BooleanPrimitive(false))).getValue();
        }
    }


}
