/*
 * Models one remote-bound device entity on the client side. It keeps a thing shape of property,
 * service and event definitions, the live Property objects, and queues of property updates and
 * event occurrences waiting to be sent. Writes pass through setPropertyVTQ, which stores each new
 * value and queues it only when the server has subscribed to that property and the subscription's
 * change rule, or a force flag, allows it. updateSubscribedProperties and updateSubscribedEvents
 * later drain those queues and push them through the client, putting them back on failure.
 * Incoming reads, writes and service calls enter through the final handle* methods, which reject
 * work while disabled, and subscriptions must be loaded after binding or nothing gets queued.
 */
package com.brilabex.communications.client.things;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.interfaces.IDataShapeDefinitionProvider;
import com.brilabex.common.processors.ReflectionProcessor;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.MetadataUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.communications.client.ConnectedThingClient;
import com.brilabex.communications.client.ConnectionException;
import com.brilabex.communications.client.things.collections.ServiceProcessorCollection;
import com.brilabex.communications.client.things.events.EventSubscriptionCollection;
import com.brilabex.communications.client.things.properties.PropertySubscription;
import com.brilabex.communications.client.things.properties.PropertySubscriptionCollection;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.IEntityDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.ThingShapeDefinition;
import com.brilabex.metadata.annotations.MetadataAnnotationParser;
import com.brilabex.metadata.collections.DataShapeDefinitionCollection;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.NamedObject;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.events.EventOccurrence;
import com.brilabex.types.events.collections.PendingEvents;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.LongPrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.structs.VTQ;
import com.brilabex.types.properties.Property;
import com.brilabex.types.properties.PropertyValue;
import com.brilabex.types.properties.collections.PendingPropertyUpdatesByProperty;
import com.brilabex.types.properties.collections.PropertyCollection;

import java.util.Iterator;
import java.util.concurrent.TimeoutException;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses plug in behaviour through the empty hook methods (synchronizeState, afterBinding,
 * afterUnbinding, afterEnable, afterDisable, initialize, shutdown, processScanRequest) and through
 * processServiceRequest, processPropertyWrite and processPropertyRead, which the final handle*
 * methods call.
 */
public class VirtualThing extends NamedObject implements IEntityDefinition, IDataShapeDefinitionProvider {

  private static final Logger LOG = LoggerFactory.getLogger(VirtualThing.class);
  
  /**
   * Used by setEnabled to bind, by the load and update methods to call server services, and by
   * getDataShapeDefinition as a fallback, so those paths need it set; the no-argument and
   * name-only constructors leave it null.
   */
  private ConnectedThingClient _client = null;
  /**
   * initializeFromAnnotations and setThingShape swap in a new instance; the define* methods add to
   * whichever instance is current at the time of the call.
   */
  private ThingShapeDefinition _thingShape = new ThingShapeDefinition();
  private DataShapeDefinitionCollection _dataShapeDefinitions = new DataShapeDefinitionCollection();
  /**
   * Empty by default, in which case getBindingName falls back to the thing's name.
   */
  private String _identifier = "";
  /**
   * Null until the first getBindingName call, which computes and caches it.
   */
  private String _bindingName = null;
  /**
   * Changed only through setBound; the two load*Subscriptions methods do nothing while it is
   * false.
   */
  private boolean _isBound = false;
  /**
   * Starts true; handlePropertyWrite, handlePropertyRead and handleServiceRequest throw a
   * service-unavailable error while it is false.
   */
  private boolean _isEnabled = true;
  /**
   * Keyed by property name and filled alongside the shape's property definitions by defineProperty
   * and initializeFromAnnotations, so a definition added straight into the shape has no Property
   * here and cannot be read or written.
   */
  private PropertyCollection _properties = new PropertyCollection();
  /**
   * Filled by setPropertyVTQ and drained by updateSubscribedProperties.
   */
  private PendingPropertyUpdatesByProperty _pendingUpdates = new PendingPropertyUpdatesByProperty();
  /**
   * Filled by queueEvent and drained by updateSubscribedEvents.
   */
  private PendingEvents _pendingEvents = new PendingEvents();
  /**
   * Empty until loadPropertySubscriptions runs, and while empty setPropertyVTQ stores values but
   * queues none of them.
   */
  private PropertySubscriptionCollection _subscribedProperties = new PropertySubscriptionCollection();
  /**
   * Empty until loadEventSubscriptions runs, and while empty queueEvent drops every occurrence.
   */
  private EventSubscriptionCollection _subscribedEvents = new EventSubscriptionCollection();
  /**
   * Filled only by initializeFromAnnotations; a service added through defineService has no entry
   * here and is routed to processServiceRequest instead.
   */
  private ServiceProcessorCollection _serviceProcessors = new ServiceProcessorCollection();
  
  
  public VirtualThing() {
    // Required for serializer
  }
  
  /**
   * Leaves the name unset; only the client is stored.
   */
  public VirtualThing(ConnectedThingClient client) {
    _client = client;
  }
  
  public VirtualThing(String asName, String asDescription) {
    super(asName, asDescription);
  }
  
  public VirtualThing(String asName, String asDescription, String asIdentifier) {
    super(asName, asDescription);
    this.setIdentifier(asIdentifier);
  }
  
  public VirtualThing(String asName, String asDescription, ConnectedThingClient anyClient) {
    super(asName, asDescription);
    _client = anyClient;
  }
  
  public VirtualThing(String asName, String asDescription, String asIdentifier, ConnectedThingClient anyClient) {
    super(asName, asDescription);
    this.setIdentifier(asIdentifier);
    _client = anyClient;
  }
  
  protected void synchronizeState() {
	// Extenders of class should override
  }
  
  protected void afterBinding() {
    // Extenders of class should override
  }
  
  protected void afterUnbinding() {
    // Extenders of class should override
  }
  
  protected void afterEnable() {
    // Extenders of class should override
  }
  
  protected void afterDisable() {
    // Extenders of class should override
  }
  
  public void processScanRequest() throws Exception {
    // Extenders of class should override
  }
  
  public String getIdentifier() {
    return _identifier;
  }
  
  public void setIdentifier(String asIdentifier) {
    _identifier = asIdentifier;
  }
  
  /**
   * The first call fixes the value: identifier "pump7" gives "*pump7", and an empty identifier
   * gives the thing's name. Because the result is cached, a later setIdentifier or name change
   * does not alter it.
   */
  public String getBindingName() {
    if (_bindingName == null) {
      if (StringUtilities.isNonEmpty(this.getIdentifier())) {
        _bindingName = '*' + this.getIdentifier();
      } else {
        _bindingName = this.getName();
      }
    }
    return _bindingName;
  }
  
  public ConnectedThingClient getClient() {
    return _client;
  }
  
  public void setClient(ConnectedThingClient anyClient) {
    _client = anyClient;
  }
  
  public boolean isBound() {
    return _isBound;
  }
  
  /**
   * The flag is stored before the hook runs, so the hook already sees the new state; the hook
   * fires on every call, even when the value is unchanged.
   */
  public void setBound(boolean abIsBound) {
    _isBound = abIsBound;
    if (_isBound) {
      afterBinding();
    } else {
      afterUnbinding();
    }
  }
  
  public boolean isEnabled() {
    return _isEnabled;
  }
  
  /**
   * Enabling asks the client to bind this thing, and any exception thrown by that attempt is
   * dropped. afterEnable therefore runs whether or not binding succeeded; disabling does not
   * unbind.
   */
  public void setEnabled(boolean abIsEnabled) {
    _isEnabled = abIsEnabled;
    if (_isEnabled) {
      try {
        this.getClient().bindThing(this);
      } catch (Exception ignore) {
        // Binding failures are ignored here
      }
    }
    if (_isEnabled) {
      afterEnable();
    } else {
      afterDisable();
    }
  }
  
  public PropertySubscriptionCollection getPropertySubscriptions() {
    return _subscribedProperties;
  }
  
  public EventSubscriptionCollection getEventSubscriptions() {
    return _subscribedEvents;
  }
  
  public PendingPropertyUpdatesByProperty getPendingPropertyUpdates() {
    return _pendingUpdates;
  }
  
  public PendingEvents getPendingEvents() {
    return _pendingEvents;
  }
  
  public PropertyCollection getProperties() {
    return _properties;
  }
  
  public Property getProperty(String asPropertyName) {
    return _properties.get(asPropertyName);
  }
  
  /**
   * Expects a defined property name, since the Property from getProperty is dereferenced directly.
   */
  public IPrimitiveType getCurrentPropertyValue(String asPropertyName) {
    return getProperty(asPropertyName).getValue();
  }
  
  /**
   * Reads the "isFolded" aspect from the property's definition; setPropertyVTQ does not call this
   * method and asks Property.isFolded instead.
   */
  public boolean isFolded(Property aProperty) {
    return aProperty.getPropertyDefinition().getAspects().getBooleanAspect("isFolded", true);
  }
  
  /**
   * Always stores the new VTQ on a known property; queuing depends on the subscription and force
   * flag. An unknown name throws a plain Exception rather than the not-found
   * InvalidRequestException that the other setters throw.
   */
  public void setPropertyVTQ(String asPropertyName, VTQ aVTQ, boolean abForceChange) throws Exception {
    Property property = this.getProperty(asPropertyName);
    if (property != null) {
      // Captured before setVTQ so the change checks below compare against the previous value
      // rather than the one just stored.
      IPrimitiveType lastValue = property.getValue(); 
      property.setVTQ(aVTQ);
      // With no subscription the value is kept locally and nothing is queued, even when
      // abForceChange is true.
      if (_subscribedProperties.hasSubscription(asPropertyName)) {
        PropertySubscription subscription = this.getPropertySubscriptions().getSubscription(asPropertyName);
        boolean hasChanged = false;
        // The subscription's change type decides whether this write counts as a change; ALWAYS and
        // NEVER ignore the values entirely.
        switch (subscription.getDataChangeType()) {
          case ALWAYS:
            hasChanged = true;
            break;
          case NEVER:
            hasChanged = false;
            break;
          case ON:
            // ON queues only when the new value is true, OFF only when it is false, whatever the
            // previous value was.
            hasChanged = BaseTypes.isTrue(aVTQ.getValue());
            break;
          case OFF:  
            hasChanged = !BaseTypes.isTrue(aVTQ.getValue());
            break;
          // VALUE applies a deadband for numeric types: the absolute difference must be strictly
          // greater than the threshold. For a NUMBER with threshold 0.5 and previous 10.0, a new
          // 10.4 gives 0.4 and is not queued, while 10.6 gives 0.6 and is; a threshold of 0 queues
          // any difference.
          case VALUE:
            if (property.getPropertyDefinition().getBaseType() == BaseTypes.NUMBER) {
              Double lastNumericValue = ((NumberPrimitive)lastValue).getValue();
              Double newNumericValue = ((NumberPrimitive)aVTQ.getValue()).getValue();
              //Determine change threshold with NaN
              if (!lastNumericValue.equals(newNumericValue)) {
                // Double.equals treats two NaN values as equal, so NaN followed by NaN is skipped
                // above; a single NaN counts as a change because the subtraction would yield NaN
                // and the comparison would always be false.
                if (lastNumericValue.isNaN() || newNumericValue.isNaN()) {
                  hasChanged = true;
                } else {
                  Double currentThreshold = Math.abs(newNumericValue.doubleValue() - lastNumericValue.doubleValue());
                  Double configuredThreshold = subscription.getDataChangeThreshold();
                  hasChanged = currentThreshold.doubleValue() > configuredThreshold.doubleValue();  
                }
              }
            } else if (property.getPropertyDefinition().getBaseType() == BaseTypes.INTEGER) {
              Integer lastNumericValue = ((IntegerPrimitive)lastValue).getValue();
              Integer newNumericValue = ((IntegerPrimitive)aVTQ.getValue()).getValue();
              if (!lastNumericValue.equals(newNumericValue)) {
                Integer currentThreshold = Math.abs(newNumericValue.intValue() - lastNumericValue.intValue());
                // The threshold is cut to an int, so 2.9 becomes 2 and a difference of 3 counts as
                // a change.
                Integer configuredThreshold = subscription.getDataChangeThreshold().intValue();
                hasChanged = currentThreshold.intValue() > configuredThreshold.intValue();  
              }
            } else if (property.getPropertyDefinition().getBaseType() == BaseTypes.LONG) {
              Long lastNumericValue = ((LongPrimitive)lastValue).getValue();
              Long newNumericValue = ((LongPrimitive)aVTQ.getValue()).getValue();
              if (!lastNumericValue.equals(newNumericValue)) {  
                Long currentThreshold = Math.abs(newNumericValue.longValue() - lastNumericValue.longValue());
                // Same cut for LONG properties: a threshold of 2.9 becomes 2.
                Long configuredThreshold = subscription.getDataChangeThreshold().longValue();  
                hasChanged = currentThreshold.longValue() > configuredThreshold.longValue();  
              }
            } else {
              // Other base types count as changed when there was no previous value or compareTo
              // reports a difference.
              hasChanged = (lastValue == null || aVTQ.getValue().compareTo(lastValue.getValue()) != 0);
            }
            break;
        }
        // A forced write is queued even under NEVER or a value inside the deadband, which is how
        // syncProperties and forceProperty push current values.
        if (hasChanged || abForceChange) {
          // Folded properties go through setPropertyUpdate and others through queuePropertyUpdate;
          // the PropertyValue is built after setVTQ, so it is made from the property holding the
          // new VTQ.
          if (property.isFolded()) {
            this.getPendingPropertyUpdates().setPropertyUpdate(new PropertyValue(property));
          } else {
            this.getPendingPropertyUpdates().queuePropertyUpdate(new PropertyValue(property));
          }
        }
      }
   } else {
      throw new Exception("Invalid Property: [" + asPropertyName + "]");
    }
  }
  
  /**
   * A null value is ignored without error; anything else is converted to the property's declared
   * base type before a non-forced write.
   */
  public void setPropertyValue(String asPropertyName, IPrimitiveType aValue) throws Exception {
    if (aValue != null) {
      Property property = getProperty(asPropertyName);
      if (property == null) {
        throw new InvalidRequestException("Invalid Property: [" + asPropertyName + "]",
            RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
      }
      VTQ vtq = new VTQ(BaseTypes.ConvertToPrimitive(
          aValue,
          property.getPropertyDefinition().getBaseType()));
      this.setPropertyVTQ(asPropertyName, vtq, false);
    }
  }
  
  /**
   * Same as setPropertyValue but accepts any object, which BaseTypes.ConvertToPrimitive converts
   * to the declared base type.
   */
  public void setProperty(String asPropertyName, Object aValue) throws Exception {
    if (aValue != null) {
      Property property = getProperty(asPropertyName);
      if (property == null) {
        throw new InvalidRequestException("Invalid Property: [" + asPropertyName + "]",
            RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
      }
      VTQ vtq = new VTQ(BaseTypes.ConvertToPrimitive(
            aValue,
            property.getPropertyDefinition().getBaseType()));
      this.setPropertyVTQ(asPropertyName, vtq, false);
    }
  }
 
  /**
   * Re-sends every current value as a forced write, so each subscribed property is queued
   * regardless of its change rule. A failure on one property is logged and the loop continues with
   * the rest.
   */
  public void syncProperties() {
    Property property;
    for (Iterator<Property> it = this.getProperties().values().iterator(); it.hasNext(); ) {
      property = it.next();
      try {
        this.forceProperty(property.getPropertyDefinition().getName(), property.getValue());
      } catch (Exception ex) {
        VirtualThing.LOG.error("Unable To Sync Property [" + property.getPropertyDefinition().getName() + "] : " + ex.getMessage());
      }
    }
  }
  
  /**
   * Like setProperty but passes true as the force flag, so the value is queued for a subscribed
   * property even when unchanged; a null value is ignored.
   */
  public void forceProperty(String asPropertyName, Object aValue) throws Exception {
    if (aValue != null) {
      Property property = this.getProperty(asPropertyName);
      if (property == null) {
        throw new InvalidRequestException("Invalid Property: [" + asPropertyName + "]",
            RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
      }
      VTQ vtq = new VTQ(BaseTypes.ConvertToPrimitive(
            aValue,
            property.getPropertyDefinition().getBaseType()));
      this.setPropertyVTQ(asPropertyName, vtq, true);
    }
  }
    
  /**
   * Events nobody subscribed to are dropped, so loadEventSubscriptions must have run after binding
   * for anything to be queued.
   */
  public void queueEvent(String asEventName, DateTime aNow, ValueCollection aData) {
    if (this.getEventSubscriptions().isSubscribed(asEventName)) {
        _pendingEvents.addEvent(new EventOccurrence(asEventName, aNow, aData));
    }
  }
  
  public void queueEvent(String asEventName, String asSourceName, DateTime aNow, ValueCollection aData) {
    if (this.getEventSubscriptions().isSubscribed(asEventName)) {
      _pendingEvents.addEvent(new EventOccurrence(asEventName, aNow, aData));
    }
  }
  
  public void initialize() throws Exception {
    // Extenders of class should override
  }
  
  public void shutdown() throws Exception {
    // Extenders of class should override
  }
  
  /**
   * The annotation-derived shape replaces the whole thing shape. Definitions added earlier through
   * define* calls are therefore lost. Any exception is logged but not rethrown, which can leave
   * services or properties partly registered.
   */
  public void initializeFromAnnotations() {
    // The Javadoc above covers the effects of replacing the shape and of the exception being
    // swallowed.
    try {
      this.setThingShape(MetadataAnnotationParser.createInternalShape(this.getClass(), true));

      ReflectionProcessor processor;
      // Each service in the new shape gets a ReflectionProcessor bound to this class, keyed by
      // service name, which handleServiceRequest uses ahead of processServiceRequest.
      for (ServiceDefinition serviceDefinition : this.getThingShape().getServiceDefinitions().values()) {
        processor = new ReflectionProcessor(this.getClass(), serviceDefinition);
        _serviceProcessors.put(serviceDefinition.getName(), processor);
      }

      Property newProperty;
      // One fresh Property per annotated definition; this is what makes annotated properties
      // reachable through getProperty and the read and write handlers.
      for (PropertyDefinition propertyDefinition : this.getThingShape().getPropertyDefinitions().values()) {
        newProperty = new Property(propertyDefinition);
        _properties.put(propertyDefinition.getName(), newProperty);
      }
    } catch (Exception ex) {
      LOG.error("Unable To Initialize Thing [" + this.getName() + "] From Annotations : " + ex.getMessage(), ex);
    }
  }

  /**
   * Fetches the metadata for this entity
   * 
   * @return Metadata
   */
  public ThingShapeDefinition getMetadata() {
    // Returns the same object as getThingShape.
    return _thingShape;
  }
  
  public ThingShapeDefinition getThingShape() {
    return _thingShape;
  }
  
  public void setThingShape(ThingShapeDefinition shapeNow) {
    _thingShape = shapeNow;
  }
  
  /**
   * Keeps the shape and the Property collection in step so the new property can be read, written
   * and queued at once. A null aspect collection leaves the definition's own aspects in place.
   */
  public void defineProperty(String name, String desc, BaseTypes type, AspectCollection aCollection) {
    PropertyDefinition newProperty = new PropertyDefinition(name, desc, type);
    if (aCollection != null) {
      newProperty.setAspects(aCollection);
    }       
    this.getThingShape().getPropertyDefinitions().put(name, newProperty);
    _properties.put(name, new Property(newProperty));
  }
  
  /**
   * Registers only the definition; no ReflectionProcessor is created, so a request for this
   * service ends in processServiceRequest unless a processor is added through
   * getServiceProcessors.
   */
  public void defineService(String name, String desc, FieldDefinitionCollection parameterTypes, FieldDefinition resultType, AspectCollection aCollection) {
    ServiceDefinition newService = new ServiceDefinition(name, desc);
    newService.setParameters(parameterTypes);
    newService.setResultType(resultType);
    if (aCollection != null) {
      newService.setAspects(aCollection);
    }
    this.getThingShape().getServiceDefinitions().put(name, newService);
  }
  
  /**
   * The event is recorded in the shape only; queueEvent still needs a server subscription before
   * occurrences are queued.
   */
  public void defineEvent(String name, String desc, String dataShapeName, AspectCollection aCollection) {
    EventDefinition newEvent = new EventDefinition(name, desc);
    newEvent.setDataShapeName(dataShapeName);
    if (aCollection != null) {
      newEvent.setAspects(aCollection);
    }
    this.getThingShape().getEventDefinitions().put(name, newEvent);
  }
  
  /**
   * Same pairing as the other defineProperty: definition into the shape, new Property into the
   * collection, both under the definition's name.
   */
  public void defineProperty(PropertyDefinition property) {
    this.getThingShape().getPropertyDefinitions().put(property.getName(), property);
    _properties.put(property.getName(), new Property(property));
  }
  
  public void defineEvent(EventDefinition event) {
    this.getThingShape().getEventDefinitions().put(event.getName(), event);
  }
  
  public void defineService(ServiceDefinition service) {
    this.getThingShape().getServiceDefinitions().put(service.getName(), service);
  }
  
  /**
   * Stores the defined data shape in the collection
   * @param name
   * @param fields
   */
  public void defineDataShapeDefinition(String name, FieldDefinitionCollection fields) {
    // Shapes stored here are found by getDataShapeDefinition before it asks the client.
    DataShapeDefinition dsd = new DataShapeDefinition(fields);
    _dataShapeDefinitions.put(name, dsd);
  }

  /**
   * Invokes synchronizeState() so that extenders can push their current state.
   */
  public void handleSynchronizeState() {
    this.synchronizeState();
  }
  
  /**
   * Does nothing until bound. The collection is replaced before the server call, so a failed call
   * leaves it empty and setPropertyVTQ queues nothing until a later load succeeds.
   */
  public void loadPropertySubscriptions() {
    if (_isBound) {
      _subscribedProperties = new PropertySubscriptionCollection();
      try {
        InfoTable subscriptions = _client.invokeService(RelationshipTypes.BrilabexEntityTypes.Things,
            this.getBindingName(), "GetPropertySubscriptions", new ValueCollection(), 60000);
        for (ValueCollection row : subscriptions.getRows()) {
          String name = row.getStringValue("edgeName");
          // Each row supplies the property name, a numeric push threshold read as a Double, and
          // the push type string that PropertySubscription takes.
          Double threshold = (Double)row.getValue("pushThreshold");
          String type = row.getStringValue("pushType");
          _subscribedProperties.addSubscription(name, new PropertySubscription(threshold, type));
        }
      } catch (Exception ex) {
        LOG.warn("Unable to get property subscriptions.  {}", ex.getMessage()); 
      }
    }
  }
  
  /**
   * Same pattern for events: only when bound, the collection is reset first, and a failure is
   * logged and leaves it empty.
   */
  public void loadEventSubscriptions() {
    if (_isBound) {
      _subscribedEvents = new EventSubscriptionCollection();
      try {
        InfoTable subscriptions = _client.invokeService(RelationshipTypes.BrilabexEntityTypes.Things,
            this.getBindingName(), "GetEventSubscriptions", new ValueCollection(), 60000);
        for (ValueCollection row : subscriptions.getRows()) {
          String name = row.getStringValue("edgeName");
          _subscribedEvents.addSubscription(name);
        }
      } catch (Exception ex) {
        LOG.warn("Unable to get event subscriptions.  {}", ex.getMessage());
      }
    }
  }
    
  /**
   * Sets the property values that are provided in the value collection.
   * @param name
   * @param values
   */
  public final void handlePropertyWrite(String name, ValueCollection values) throws Exception {
    // Checked before the name so a disabled thing refuses every write.
    if (!this.isEnabled()) {
      throw new InvalidRequestException("Thing [" + this.getName() + "] is not enabled",
          RESTAPIConstants.StatusCode.STATUS_SERVICE_UNAVAILABLE);
    }
    
    // "*" writes each key in the collection. An unknown key throws and stops the loop, but
    // properties written earlier in the same call keep their new values.
    if (name.equals("*")) {
      // Iterate through all provided properties and attempt to set
      IPrimitiveType newValue = null;
      for (String toWrite : values.keySet()) {
        Property property = this.getProperty(toWrite);
        if (property == null) {
          throw new InvalidRequestException("Property [" + toWrite + "] Does Not Exist On Thing [" + this.getName() + "]",
              RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }
        newValue = values.get(toWrite);
        // A null entry is skipped. processPropertyWrite runs first, so a subclass that throws
        // there keeps the value from being stored.
        if (newValue != null) {
          this.processPropertyWrite(property.getPropertyDefinition(), newValue);
          setPropertyValue(toWrite, newValue);
        }
      }
    } else {
      // Only set the property in question
      Property property = this.getProperty(name);
      if (property == null) {
        throw new InvalidRequestException("Property [" + name + "] Does Not Exist On Thing [" + this.getName() + "]",
            RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
      }
      IPrimitiveType newValue = values.get(name);
      if (newValue != null) {
        this.processPropertyWrite(property.getPropertyDefinition(), newValue);
        setPropertyValue(name, newValue);
      }
    }
  
  }
  
  /**
   * Returns the property values that are specified by the provided name.
   * @param name
   * @return InfoTable - The result of reading the specified property(ies) value
   * @throws Exception 
   */
  public final InfoTable handlePropertyRead(String name) throws Exception {
    if (!this.isEnabled()) {
      throw new InvalidRequestException("Thing [" + this.getName() + "] is not enabled",
          RESTAPIConstants.StatusCode.STATUS_SERVICE_UNAVAILABLE);
    }
    InfoTable result = new InfoTable();
    ValueCollection values = new ValueCollection();
    // "*" returns every property as a field of one row; processPropertyRead runs for each before
    // its value is added, so a throwing hook aborts the whole read.
    if (name.equals("*")) {
      for (Property property : this.getProperties().values()) {
        this.processPropertyRead(property.getPropertyDefinition());
        result.addField(property.getPropertyDefinition());
        values.put(property.getPropertyDefinition().getName(), property.getValue());
      }
    } else {
      Property property = this.getProperty(name);
      if (property == null) {
        throw new InvalidRequestException("Property [" + name + "] Does Not Exist On Thing [" + this.getName() + "]",
            RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
      }
      this.processPropertyRead(property.getPropertyDefinition());
      result.addField(property.getPropertyDefinition());
      values.put(property.getPropertyDefinition().getName(), property.getValue());
    }

    // The result always holds exactly one row, whether one property or all were read.
    result.addRow(values);
    return result;
  }
  
  /**
   * Handles a service request that is coming from the server. This is
   * the entry point for a given service request that will have its target
   * service looked up in the thing shape, and the call will be delegated
   * to that service for processing.
   * @param name - String name of the service that needs to process this request
   * @param values - ValueCollection containing the parameters to send to the service. 
   * @return InfoTable - The result of calling the service.
   * @throws Exception - This exception will be sent back to the server as part of the 
   * result of the service call. 
   */
  public final InfoTable handleServiceRequest(String name, ValueCollection values) throws Exception {
    if (!this.isEnabled()) {
      throw new InvalidRequestException("Thing [" + this.getName() + "] is not enabled",
          RESTAPIConstants.StatusCode.STATUS_SERVICE_UNAVAILABLE);
    }
    // The service must be in the thing shape even when a processor exists; otherwise the caller
    // gets not-found.
    ServiceDefinition serviceDefinition = this.getThingShape().getServiceDefinition(name);
    if (serviceDefinition == null) {
      throw new InvalidRequestException("Service [" + name + "] Does Not Exist On Thing [" + this.getName() + "]",
          RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
    }
    ReflectionProcessor processor = this.getServiceProcessor(name);
    if (processor != null) {
      // Check for default values on parameters
      if (values == null) {
        values = new ValueCollection();
      }
      // Defaults fill only absent keys: for a parameter "count" defaulting to 5, a call without
      // "count" gets count=5, while an explicit value is kept.
      for (FieldDefinition parameter : serviceDefinition.getParameters().values()) {
        if (!values.containsKey(parameter.getName())) {
          IPrimitiveType defaultValue = parameter.getDefaultValue();
          if (defaultValue != null) {
            values.put(parameter.getName(), defaultValue);
          }
        }
      }
      // Defaults are applied only on this path; processServiceRequest below receives the values
      // exactly as passed, which may be null.
      return processor.processService(this, values);
    } else {
      return processServiceRequest(serviceDefinition, values);
    }
  }
  
  public ServiceProcessorCollection getServiceProcessors() {
    return _serviceProcessors;
  }
  
  public ReflectionProcessor getServiceProcessor(String asName) {
    return _serviceProcessors.get(asName);
  }
  
  /**
   * Reached only when no ReflectionProcessor exists for the service; subclasses override it to
   * serve services added with defineService.
   */
  public InfoTable processServiceRequest(ServiceDefinition serviceDefinition, ValueCollection parameters) throws Exception {
    // If we get to this method, it means that neither the default annotation processor, nor an extended
    // class override the method.  Therefore, we must not have a service handler at all, so let's
    // return an InvalidRequestException to inform the developer of this
    throw new InvalidRequestException("Service Handler For [" + serviceDefinition.getName() +
        "] Does Not Exist On Thing [" + this.getName() + "]",
        RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
  }
  
  /**
   * This method is invoked when a request is made to write a value to the specified property. By
   * default, this method does nothing. However, extenders can do validation/special processing here if 
   * necessary.  
   * @param target
   * @param newValue
   * @throws Exception
   */
  public void processPropertyWrite(PropertyDefinition target, IPrimitiveType newValue) throws Exception {
    // Extenders of Thing can do validation here if desired
  }
  
  /**
   * This method is invoked when a request is made to read a value from the specified property. By
   * default, this method does nothing. However, extenders can do validation/special processing here if 
   * necessary.  
   * @param target
   * @throws Exception
   */
  public void processPropertyRead(PropertyDefinition target) throws Exception {
    // Extenders of Thing can do validation here if desired
  }
  
  /**
   * Drains the queued updates, sends them as one table under "values", and on any failure logs and
   * puts the drained set back via replacePropertyUpdates for the next attempt. The exception is
   * not rethrown despite the throws clause.
   */
  public void updateSubscribedProperties(int timeout) throws TimeoutException, ConnectionException, Exception {
    if (this.getPendingPropertyUpdates().size() > 0) { 
      ValueCollection parameters = new ValueCollection();
      PendingPropertyUpdatesByProperty propertyUpdates = this.getPendingPropertyUpdates().drainPendingPropertyUpdates();
      try {
        parameters.put("values", new InfoTablePrimitive(propertyUpdates.toInfoTable()));
        // The JSON dump is only built when trace logging is on.
        if (LOG.isTraceEnabled()) {
          String valuesDump = parameters.toJSON().toString();
          LOG.trace("PUSHING PROPERTIES = {}", valuesDump);
        }
        
        this.getClient().invokeService(RelationshipTypes.BrilabexEntityTypes.Things,
            this.getBindingName(),
            "UpdateSubscribedPropertyValues",
            parameters,
            timeout);
        
      } catch (Exception ex) {
        VirtualThing.LOG.error("Unable To Update Subscribed Properties For " + this.getName() + " : " + ex.getMessage());
        this.getPendingPropertyUpdates().replacePropertyUpdates(propertyUpdates);
      }
    }
  }
  
  /**
   * Same drain, send and restore cycle as updateSubscribedProperties, applied to queued event
   * occurrences and the ProcessRemoteEvents service.
   */
  public void updateSubscribedEvents(int timeout) throws TimeoutException, ConnectionException, Exception {
    if (this.getPendingEvents().size() > 0) {
      ValueCollection parameters = new ValueCollection();
      PendingEvents pendingEvents = this.getPendingEvents().drainPendingEvents();
      try {
        parameters.put("values", new InfoTablePrimitive(pendingEvents.toInfoTable()));
        this.getClient().invokeService(RelationshipTypes.BrilabexEntityTypes.Things,
            this.getBindingName(),
            "ProcessRemoteEvents",
            parameters,
            timeout);
      } catch (Exception ex) {
        VirtualThing.LOG.error("Unable To Update Subscribed Events For " + this.getName() + " : " + ex.getMessage());
        this.getPendingEvents().replaceEvents(pendingEvents);
      }
    }
  }
  
  /**
   * From JSON construction factory to create a Thing from the JSON Object implementation
   * @param convertFrom
   * @return A new, empty VirtualThing
   */
  public static VirtualThing fromJSON(JSONObject convertFrom) {
    return new VirtualThing();
  }

  /**
   * Convert this object to its JSON representation
   * @return Data coded as a json object
   */
  public JSONObject toJSON() {
    return JSONUtilities.createJSON();
  }
  
  public DataShapeDefinitionCollection getDataShapeDefinitions() {
    return _dataShapeDefinitions;
  }
  
  /**
   * Provides the DataShapeDefinition for a given name
   * @param name
   * @return DataShapeDefinition for the given name
   */
  @Override
  public DataShapeDefinition getDataShapeDefinition(String name) {

    // A shape defined locally wins; otherwise the lookup goes to the client, so a name known to
    // neither yields whatever the client returns.
    DataShapeDefinition dsd = this.getDataShapeDefinitions().get(name);
    if (dsd == null) {
      dsd = this.getClient().getDataShapeDefinition(name);
    }
    return dsd;
  }

  /**
   * Build JSON Schema Metadata for this entity definition
   * @return InfoTable containing only the metadata row
   * @throws Exception
   */
  public InfoTable createJSONMetadata() throws Exception {
    // This thing is passed both as the entity definition and as the data shape provider, so shape
    // names in its metadata resolve through getDataShapeDefinition above.
    return MetadataUtilities.createJSONMetadata(this, this);
  }
  
}
