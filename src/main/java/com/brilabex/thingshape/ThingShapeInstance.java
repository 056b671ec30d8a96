package com.brilabex.thingshape;

import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.dsl.DSLServiceHandler;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.entities.interfaces.IServiceMetadataProvider;
import com.brilabex.entities.utils.EventUtilities;
import com.brilabex.entities.utils.ThingShapeUtilities;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.handlers.ExtensionServiceHandler;
import com.brilabex.handlers.HandlerDefinition;
import com.brilabex.handlers.IServiceHandler;
import com.brilabex.handlers.LocalServiceBindingHandler;
import com.brilabex.handlers.ReflectionServiceHandler;
import com.brilabex.handlers.WebhookServiceHandler;
import com.brilabex.handlers.WorkflowServiceHandler;
import com.brilabex.implementation.ServiceImplementation;
import com.brilabex.implementation.ThingShapeImplementation;
import com.brilabex.implementation.collections.ServiceImplementationCollection;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.ThingShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.notifications.SubscriberReference;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.store.IStoreCache;
import com.brilabex.store.subscription.ISubscriptionStore;
import com.brilabex.store.subscription.ISubscriptionStoreCache;
import com.brilabex.subscriptions.BaseSubscription;
import com.brilabex.subscriptions.Subscription;
import com.brilabex.system.ContextType;
import com.brilabex.thingpackages.ThingPackage;
import com.brilabex.things.events.EventHandlerSet;
import com.brilabex.things.services.ServiceHandlerCollection;

import org.slf4j.Logger;

@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate = true)
public final class ThingShapeInstance extends ThingShapeImplementation
{
  private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ThingShapeInstance.class);

  private Class _reflectionClass = null;
  private ServiceHandlerCollection _serviceHandlerCollection;
  private ServiceHandlerCollection _eventHandlerCollection;
  private EntityReference _container;

  public ThingShapeInstance()
  {
  }

  /**
   * Creates a new thing shape instance based on the specified shape definition
   */
  public ThingShapeInstance(ThingShapeImplementation shapeDefinition)
  {
    // The definition's collections are taken as given. No handlers exist until initializeHandlers
    // is called.
    this.setEventDefinitions(shapeDefinition.getEventDefinitions());
    this.setPropertyDefinitions(shapeDefinition.getPropertyDefinitions());
    this.setServiceDefinitions(shapeDefinition.getServiceDefinitions());
    this.setServiceMappings(shapeDefinition.getServiceMappings());
    this.setServiceImplementations(shapeDefinition.getServiceImplementations());
    this.setSubscriptions(shapeDefinition.getSubscriptions());
  }

  /**
   * Validates all subscriptions in the shape definition
   *
   * @param importedEntities a collection of entities being imported
   * @throws Exception
   */
  public void validateSubscriptions(ImportedEntityCollection importedEntities) throws Exception
  {
    // The default shape is fetched once and shared by both lookups below.
    final ThingShapeInstance internalShape = ThingUtilities.getDefaultThingShape();

    // Property and event lookups fall back to the default thing shape. This lets subscriptions to
    // built-in properties and events validate even though this shape does not define them.
    validateSubscriptions(this.getContainer(), this.getSubscriptions().values(), importedEntities, sourceProperty -> {
      PropertyDefinition propertyDefinition = this.getPropertyDefinition(sourceProperty);
      if (propertyDefinition == null) {
        propertyDefinition = internalShape.getPropertyDefinition(sourceProperty);
      }
      return propertyDefinition;
    }, eventName -> {
      EventDefinition eventDefinition = this.getEventDefinition(eventName);
      if (eventDefinition == null) {
        eventDefinition = internalShape.getEventDefinition(eventName);
      }
      return eventDefinition;
    });
  }

  /**
   * Initializes all of the service and event handlers for this thing shape instance
   *
   * @param serviceMetadataProvider metadata provider
   * @param thingPackage            the thingpackage that contains handlers, if one is in use
   * @param serviceProvider         service provider
   * @param reflectionClass         implementation class
   * @param container               entity where this resides
   */
  public void initializeHandlers(IServiceMetadataProvider serviceMetadataProvider, ThingPackage thingPackage,
      Object serviceProvider, Class reflectionClass, EntityReference container)
  {
    // save the container
    this._container = container;
    // The container and reflection class must be set before the handlers are built. Handler
    // creation reads the reflection class, and error logging reads the container.
    this._reflectionClass = reflectionClass;

    // Service handlers are built before event handlers. Both must exist before
    // initializeSubscriptions, which refuses to run without the event handler collection.
    this.initializeServiceHandlers(thingPackage, serviceMetadataProvider, serviceProvider);
    this.initializeEventHandlers(thingPackage, serviceProvider);

    // add the source of this shape definition as the actual container being described
    ThingShapeUtilities.assignSource(this, container);
  }

  /**
   * Gets a service handler for the given service
   *
   * @param serviceName name of the service
   * @return the handler
   */
  @BrilabexExtensionApiMethod(since = { 6, 6 })
  public IServiceHandler getServiceHandler(String serviceName)
  {
    // Returns null until initializeHandlers has run, and also for a service whose handler could
    // not be created.
    return _serviceHandlerCollection == null ? null : _serviceHandlerCollection.get(serviceName);
  }

  /**
   * Gets the entity reference that holds this thing shape instance
   * @return entity reference
   */
  @BrilabexExtensionApiMethod(since = { 6, 6 })
  public EntityReference getContainer()
  {
    // An empty reference is created on first access, so callers never receive null. cleanup relies
    // on this emptiness to tell whether a container was ever assigned.
    if(_container == null) {
      synchronized (this) {
        if (_container == null) {
          _container = new EntityReference();
        }
      }
    }
    return _container;
  }

  private void initializeServiceHandlers(ThingPackage thingPackage, IServiceMetadataProvider serviceMetadataProvider,
      Object serviceProvider)
  {
    final ServiceImplementationCollection services = getServiceImplementations();
    synchronized (this){
      // The collection is rebuilt on every call, which drops any handlers from an earlier
      // initialization. It is sized to the number of service implementations.
      _serviceHandlerCollection = new ServiceHandlerCollection(services.size());
    }

    services.values().forEach(configuration -> {
      String serviceName = configuration.getName();
      try {
        IServiceHandler handler = createServiceHandler(thingPackage, serviceMetadataProvider, serviceProvider,
            configuration);
        if (handler != null) {
          _serviceHandlerCollection.put(serviceName, handler);
        }
      } catch (Exception e) {
        // A failure affects only this service. The loop continues, and getServiceHandler returns
        // null for the failed name.
        LogUtilities.logInstanceError(this.getContainer().toString(), _logger,
            "Unable to create service handler for " + serviceName + " in " + this.getContainer().toString() + " : {}",
            e.getMessage());
      }
    });
  }

  /**
   * Gets a single event handler for the given event
   *
   * @param handlerName name of the handler to retrieve
   * @return the handler
   */
  @BrilabexExtensionApiMethod(since = { 6, 6 })
  public IServiceHandler getEventHandler(String handlerName)
  {
    return _eventHandlerCollection == null ? null : _eventHandlerCollection.get(handlerName);
  }

  /**
   * Gets a set of event handlers for the given subscription
   *
   * @param subscriptionName name of the subscription for which the handlers are being retrieved
   * @return the handlers
   */
  @BrilabexExtensionApiMethod(since = { 8, 4 }, deprecatedSince = { 9, 0 })
  public EventHandlerSet getEventHandlers(String subscriptionName)
  {
    // Returns null when handlers have not been initialized. An initialized shape with no handler
    // for this name returns an empty set instead.
    if (_eventHandlerCollection == null) {
      return null;
    }
    EventHandlerSet set = new EventHandlerSet();
    if(_eventHandlerCollection.containsKey(subscriptionName)){
      set.add(_eventHandlerCollection.get(subscriptionName));
    }
    return set;
  }

  private void initializeEventHandlers(ThingPackage thingPackage, Object serviceProvider)
  {
    synchronized (this) {
      // The collection is replaced here, so any handlers added earlier through addEventHandler are
      // discarded.
      _eventHandlerCollection = new ServiceHandlerCollection();
    }

    // Only enabled subscriptions receive handlers. This in turn restricts which subscriptions
    // addSubscription will accept.
    this.getSubscriptions().values().stream() //
        .filter(BaseSubscription::isEnabled) //
        .forEach(subscription -> {
          addEventHandler(thingPackage, serviceProvider, subscription);
        });
  }

  /**
   * Adds an event handler for this thing shape instance
   *
   * @param thingPackage    the thingpackage that contains handlers, if one is in use
   * @param serviceProvider service provider
   * @param subscription    subscription to create an event handle for
   */
  public void addEventHandler(ThingPackage thingPackage, Object serviceProvider, Subscription subscription)
  {
    // make sure the handler collection exists
    synchronized (this) {
      // The collection is created lazily so that addEventHandler works even if initializeHandlers
      // has not run.
      if (_eventHandlerCollection == null) {
        _eventHandlerCollection = new ServiceHandlerCollection();
      }
    }

    try {
      IServiceHandler handler = createEventHandler(subscription, thingPackage, serviceProvider);

      if (handler != null) {
        this._eventHandlerCollection.put(subscription.getName(), handler);
      }
    } catch (Exception e) {
      LogUtilities.logInstanceError(this.getContainer().toString(), _logger, "Unable to create event handler for "
              + subscription.getEventDescriptor() + " in " + this.getContainer().toString() + " : {}", e.getMessage());
    }
  }

  /**
   * Removes an event handler for this thing shape instance
   *
   * @param subscription subscription to remove an event handler for
   */
  public void removeEventHandler(Subscription subscription)
  {
    if (_eventHandlerCollection == null) {
      _logger.error("Unable to remove event handler for entity: {} - Event handlers are not initialized",
              this.getContainer().toString());
      return;
    }
    _eventHandlerCollection.remove(subscription.getName());
  }

  /**
   * Commits subscriptions for the shape.  Adds every enabled subscription to the subscription store
   */
  @SuppressWarnings("unchecked")
  public void initializeSubscriptions(ContextType contextType)
  {
    // Subscriptions are committed only after event handlers exist. Otherwise every addSubscription
    // call would fail its handler check.
    if (null != _eventHandlerCollection) {
      this.getSubscriptions().values().stream() //
          .filter(BaseSubscription::isEnabled) //
          .forEach(subscription -> {
            addSubscription(subscription, contextType);
          });
    } else {
      _logger.error("Unable to add subscriptions for entity: {} - Event handlers are not initialized",
              this.getContainer().toString());
    }
  }

  /**
   * Adds a subscription for this thing shape instance
   *
   * @param subscription subscription to add
   */
  public void addSubscription(Subscription subscription, ContextType contextType)
  {
    // A subscription reaches the store only if an event handler is registered under its name.
    // Disabled subscriptions, and subscriptions whose handler could not be created, are logged and
    // skipped here.
    if ((_eventHandlerCollection != null) && (_eventHandlerCollection.containsKey(subscription.getName()))) {

      // The subscription is cloned so that rewriting the source of a local subscription below
      // changes only the copy sent to the store. The subscription held by the shape keeps its own
      // source.
      Subscription tempSubscription = subscription.clone();

      String entityName = getContainer().getName();
      RelationshipTypes.BrilabexRelationshipTypes entityType = getContainer().getType();

      // For a local subscription, the publisher becomes the container entity itself, by name and
      // type. Without this, the store would register it against whatever source the definition
      // holds.
      if (ThingShapeUtilities.isLocalSubscription(tempSubscription)) {
        // this is a local event - if we have an event, set the source to 'this' thing
        tempSubscription.setSource(entityName);
        tempSubscription.setSourceType(entityType);
      }

      EntityReference publisher = new EntityReference(tempSubscription.getSource(), tempSubscription.getSourceType());
      SubscriberReference subscriber = new SubscriberReference(entityName, entityType, tempSubscription.getName(),
              false);

      ISubscriptionStore store = IStoreCache.getInstance(ISubscriptionStoreCache.class).getStore();
      try {
        store.addSubscription(publisher, subscriber, tempSubscription.getEventDescriptor(), false,contextType);
      } catch (Exception e) {
        String errorMsg = "Subscription '{}' not added to store for entity '{}'. {}";
        // Store failures never propagate, so a bulk initializeSubscriptions call continues with
        // the next subscription. Argument errors log at warn level and all other failures at debug
        // level.
        if (e instanceof IllegalArgumentException) {
          _logger.warn(errorMsg, subscription.getName(), getContainer(), e.getMessage());
        } else {
          _logger.debug(errorMsg, subscription.getName(), getContainer(), e.getMessage());
        }
      }
    } else {
      _logger.error(
              "Unable to add subscription for entity: {} for Subscription {} - No event handler found",
              this.getContainer().toString(), subscription.getName());
    }
  }

  /**
   * removes a subscription for this thing shape instance
   *
   * @param subscription subscription to remove
   */
  public void removeSubscription(Subscription subscription, ContextType contextType)
  {
    // copy the source and update it if it refers to this thing shape
    Subscription tempSubscription = subscription.clone();

    String entityName = getContainer().getName();
    RelationshipTypes.BrilabexRelationshipTypes entityType = getContainer().getType();

    // This applies the same local-source rewrite as addSubscription, so removal targets the same
    // publisher that the subscription was added under.
    if (ThingShapeUtilities.isLocalSubscription(tempSubscription)) {
      // this is a local event - if we have an event, set the source to 'this' thing
      tempSubscription.setSource(entityName);
      tempSubscription.setSourceType(entityType);
    }

    EntityReference publisher = new EntityReference(tempSubscription.getSource(), tempSubscription.getSourceType());
    ISubscriptionStore store = IStoreCache.getInstance(ISubscriptionStoreCache.class).getStore();
    // Removal is keyed by publisher and event descriptor and does not depend on the event handler
    // collection.
    store.removeSubscription(publisher, tempSubscription.getEventDescriptor(), contextType);
  }

  private Boolean hasReflectionClass()
  {
    return _reflectionClass != null;
  }

  public Class getReflectionClass()
  {
    return this._reflectionClass;
  }

  @SuppressWarnings("unchecked")
  private IServiceHandler createServiceHandler(ThingPackage thingPackage,
      IServiceMetadataProvider serviceMetadataProvider, Object serviceProvider,
      ServiceImplementation serviceImplementation) throws Exception
  {
    IServiceHandler handler = null;
    try {
      if (serviceImplementation.getHandlerName().equals("Reflection")) {
        // Reflection requires access to the underlying class.
        if (this.hasReflectionClass()) {
          handler = new ReflectionServiceHandler(serviceProvider, this.getReflectionClass());
        } else {
          // We didn't have a reflection class so create a dummy one so that the reflection handler does
          // not break
          handler = new ReflectionServiceHandler(serviceProvider, this.getClass());
        }
      } else if (serviceImplementation.getHandlerName().equals("Script")) {
        handler = DSLServiceHandler.class.newInstance();
      } else if (serviceImplementation.getHandlerName().equals("Workflow")) {
        handler = WorkflowServiceHandler.class.newInstance();
      } else if (serviceImplementation.getHandlerName().equals("Extension")) {
        // With no thing package, the extension handler receives a null class name.
        final String thingPackageClassName = thingPackage == null ? null : thingPackage.getClassName();
        handler = new ExtensionServiceHandler(thingPackageClassName);
      } else if (serviceImplementation.getHandlerName().equals("LocalServiceBinding")) {
        handler = LocalServiceBindingHandler.class.newInstance();
      } else if (thingPackage != null) {
        // We know the handler isn't a reflection one, so we could have a thing package.
        HandlerDefinition handlerDefinition = thingPackage.getHandlerDefinition(serviceImplementation.getHandlerName());
        // The thing package may not define this handler.
        if (handlerDefinition != null) {
          // The handler class is loaded by the name given in the thing package and must have a
          // no-argument constructor.
          handler = (IServiceHandler) Class.forName(handlerDefinition.getClassName()).newInstance();
        } else {
          _logger.error(
              "Unable to create handler in thing: {} for service {} using handler {} - No handler definition found",
              this.getContainer().toString(), serviceImplementation.getName(),
              serviceImplementation.getHandlerName());

        }
      }
    } catch (Exception eCreate) {
      _logger.error(
          "Unable to create handler in thing shape: {} for service {}  using handler {} - Could not instantiate service handler class",
          this.getContainer().toString(), serviceImplementation.getName(), serviceImplementation.getHandlerName());
    }

    // Configuration runs outside the try block, so failures here propagate.
    // initializeServiceHandlers logs them and skips that service.
    if (handler != null) {
      handler.setServiceImplementation(serviceImplementation);
      handler.setServiceDefinition(
          serviceMetadataProvider.getEffectiveServiceDefinition(serviceImplementation.getName()));
      handler.initialize();
    }

    return handler;
  }

  @SuppressWarnings("unchecked")
  private IServiceHandler createEventHandler(Subscription subscription, ThingPackage thingPackage,
      Object serviceProvider) throws Exception
  {

    IServiceHandler handler = null;

    ServiceImplementation serviceImplementation = subscription.getServiceImplementation();
    try {
      // A null handler name makes the switch throw, and the catch below logs it. The handler then
      // stays null, so no event handler is registered.
      switch (serviceImplementation.getHandlerName()) {
        case "Reflection":
          if (hasReflectionClass()) {
            handler = new ReflectionServiceHandler(serviceProvider, getReflectionClass());
          }
          else {
            // We didn't have a reflection class so create a dummy one so that the reflection handler does
            // not break
            handler = new ReflectionServiceHandler(serviceProvider, this.getClass());
          }
          break;
        case "Script":
          handler = DSLServiceHandler.class.newInstance();
          break;
        case "Workflow":
          handler = new WorkflowServiceHandler();
          break;
        case "Webhook":
          handler = new WebhookServiceHandler();
          break;
        case "LocalServiceBinding":
          handler = new LocalServiceBindingHandler();
          break;
        case "Extension":
          handler = new ExtensionServiceHandler(
          thingPackage == null ? null : thingPackage.getClassName());
          break;
        // Any other handler name leaves the handler null. Unlike service handlers, event handlers
        // are never looked up in the thing package.
        default:
      }
    }
    catch (Exception eCreate) {
      _logger.error(
          "Unable to create event handler in : {} for event {} using handler {} - Could not instantiate service handler class",
          this.getContainer().toString(), subscription.getEventDescriptor(),
          serviceImplementation.getHandlerName());
    }

    // Configuration runs outside the try block, so failures here propagate to the caller.
    // addEventHandler logs them.
    if (handler != null) {
      handler.setServiceImplementation(serviceImplementation);
      ServiceDefinition eventServiceDefinition = EventUtilities.createServiceDefinition(subscription);
      // The reflection and extension service handlers need to override this so their service names
      // match up
      if (serviceImplementation.getHandlerName().equals("Reflection") || serviceImplementation.getHandlerName().equals("Extension")) {
        eventServiceDefinition.setName(serviceImplementation.getName());
      }
      handler.setServiceDefinition(eventServiceDefinition);
      handler.initialize();
    }

    return handler;
  }

  /**
   * Gets metadata for the thing shape instance
   *
   * @return thing shape definition
   * @throws Exception
   */
  public ThingShapeDefinition getInstanceMetadata() throws Exception
  {
    ThingShapeDefinition metadata = new ThingShapeDefinition();

    // add properties, services, and events from the shape
    metadata.getPropertyDefinitions().putAll(this.getPropertyDefinitions());
    metadata.getServiceDefinitions().putAll(this.getPublicServiceDefinitions());
    metadata.getEventDefinitions().putAll(this.getEventDefinitions());

    // add items from the default thing shape
    ThingShapeInstance defaultShape = ThingUtilities.getDefaultThingShape();
    // These entries are added after the shape's own. Where names match, the default shape's
    // definitions replace the shape's.
    metadata.getPropertyDefinitions().putAll(defaultShape.getPropertyDefinitions());
    metadata.getServiceDefinitions().putAll(defaultShape.getPublicServiceDefinitions());
    metadata.getEventDefinitions().putAll(defaultShape.getEventDefinitions());

    // add the system-level stuff to GetPropertyValues and GetPropertyValuesVTQ
    DataShapeDefinition propertyDataShape = metadata.getPropertyDefinitions().toDataShape();
    DataShapeDefinition defaultPropertyDataShape = defaultShape.getPropertyDefinitions().toDataShape();
    // The default shape's property fields are added explicitly to the output shape of
    // GetPropertyValues.
    for (FieldDefinition fieldDefinition : defaultPropertyDataShape.getFields().values()) {
      propertyDataShape.addFieldDefinition(fieldDefinition);
    }

    // The definition is cloned so that only the returned metadata gets the new output shape.
    // GetPropertyValues must be present in the merged service definitions, or this line fails.
    ServiceDefinition effectiveServiceDefinition = metadata.getServiceDefinition("GetPropertyValues").clone();
    effectiveServiceDefinition.setOutputDataShape(propertyDataShape);
    metadata.getServiceDefinitions().put(effectiveServiceDefinition.getName(), effectiveServiceDefinition);

    // The VTQ output shape comes from the merged property definitions alone, without the extra
    // default fields added above.
    DataShapeDefinition propertyVTQDataShape = metadata.getPropertyDefinitions().toVTQDataShape();
    effectiveServiceDefinition = metadata.getServiceDefinition("GetPropertyValuesVTQ").clone();
    effectiveServiceDefinition.setOutputDataShape(propertyVTQDataShape);
    metadata.getServiceDefinitions().put(effectiveServiceDefinition.getName(), effectiveServiceDefinition);

    return metadata;
  }

  /**
   * gets any dependencies on this thing shape
   *
   * @return map of entity dependencies, grouped by type
   */
  public EntityReferenceTypeMap getDependencies()
  {
    return ThingShapeUtilities.getThingShapeDependencies(this);
  }

  /**
   * Removes all subscriptions of the container entity from the subscription store
   */
  public void cleanup(ContextType contextType)
  {
    EntityReference entityReference = getContainer();
    //Make sure entity exists
    if (!entityReference.isEmpty()) {
      _logger.debug("Cleanup for {}", entityReference);
      ISubscriptionStore subscriptionStore = IStoreCache.getInstance(ISubscriptionStoreCache.class).getStore();
      subscriptionStore.removeAllSubscriptions(this.getContainer(), contextType);
    } else {
      _logger.debug("Skip cleanup for uninitialized entity {}", entityReference);
    }

  }
}
