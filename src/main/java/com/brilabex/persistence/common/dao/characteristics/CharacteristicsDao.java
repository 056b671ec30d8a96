/*
 * Splits relational characteristics out of an entity's model property JSON, writes them through
 * per-type collection DAOs, and merges them back when reading. collectRelationalCharacteristics
 * strips the sections named in CharacteristicDaoUtils from incoming values and parks them in a
 * pending map. storeCharacteristics later turns that map into typed collections and writes them.
 * inflateCharacteristics reads the collections back into the thingShape or remoteServiceBindings
 * JSON, and deleteCharacteristics clears them. Collection DAOs must be registered with
 * addCollectionDao before any store, inflate or delete that needs them, and collect must run on
 * the same instance before store, since the pending map is instance state.
 */
package com.brilabex.persistence.common.dao.characteristics;

import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.implementation.ServiceImplementation;
import com.brilabex.implementation.ThingShapeImplementation;
import com.brilabex.implementation.collections.ServiceImplementationCollection;
import com.brilabex.metadata.collections.EventDefinitionCollection;
import com.brilabex.metadata.collections.ServiceDefinitionCollection;
import com.brilabex.subscriptions.Subscription;
import com.brilabex.subscriptions.collections.SubscriptionCollection;
import com.brilabex.things.bindings.collections.RemoteServiceBindingCollection;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.JSONPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.joda.time.DateTime;
import org.json.JSONObject;

public class CharacteristicsDao {
  /**
   * One shared, empty option set, passed to every serialization call here that accepts options.
   */
  private static final SerializationOptions SERIALIZATION_OPTS =
      new SerializationOptions(new SerializationOption[0]);

  /**
   * Keyed by the exact Class given to addCollectionDao. Lookups below use the interface classes,
   * so a DAO registered under its implementation class would not be found.
   */
  private Map<Class<? extends ICharacteristicCollectionDao>, ICharacteristicCollectionDao> daoMap =
      new HashMap();
  /**
   * Pending characteristic JSON keyed by section or property name.
   * collectRelationalCharacteristics fills it and storeCharacteristics drains it; collecting the
   * same name again overwrites the earlier entry.
   */
  private Map<String, JSONObject> characteristicsToStore = new HashMap();

  /**
   * Registering a second DAO under the same class replaces the first.
   */
  public <T extends ICharacteristicCollectionDao> void addCollectionDao(Class<T> type,
      T collectionDao) {
    this.daoMap.put(type, collectionDao);
  }

  /**
   * The unchecked cast holds because addCollectionDao ties each key to a DAO of that type. Throws
   * a plain Exception naming the class when none was registered.
   */
  private <T extends ICharacteristicCollectionDao> T getCollectionDao(Class<T> type)
      throws Exception {
    T collectionDao = (T) this.daoMap.get(type);

    if (Objects.isNull(collectionDao)) {
      throw new Exception(String.format("No %s was provided.", new Object[] {type}));
    }

    return collectionDao;
  }

  /**
   * Returns the value the entity itself should keep, and unsupported property names pass through
   * unchanged. Example: a thingShape holding one non-empty relational section and one other
   * section comes back with only the other section. The relational section waits in
   * characteristicsToStore until storeCharacteristics runs.
   */
  public IPrimitiveType collectRelationalCharacteristics(String propertyName,
      IPrimitiveType propertyValue) throws Exception {
    IPrimitiveType filteredValue = propertyValue;
    if (CharacteristicDaoUtils.isSupportedModelProperty(propertyName)) {
      if (propertyName.equals("thingShape")) {
        JSONObject filteredThingShape = new JSONObject(propertyValue.getStringValue());
        CharacteristicDaoUtils.RELATIONAL_THING_SHAPE_CHARACTERISTICS.stream()
            .forEach(characteristicName -> {
              // Each named section is cast to JSONObject. An empty section is still removed from
              // the shape but is not parked.
              JSONObject characteristicValue =
                  (JSONObject) filteredThingShape.remove(characteristicName);
              if (Objects.nonNull(characteristicValue) && characteristicValue.length() > 0) {
                this.characteristicsToStore.put(characteristicName, characteristicValue);
              }
            });
        // The stripped shape is converted back to the caller's original base type.
        filteredValue =
            BaseTypes.ConvertToPrimitive(filteredThingShape,
                propertyValue.getBaseType());
      } else {

        // Here the whole property value is the characteristic, so the entity keeps only an empty
        // JSON object in its place.
        JSONObject characteristic = new JSONObject(propertyValue.getStringValue());
        if (Objects.nonNull(characteristic) && characteristic.length() > 0) {
          this.characteristicsToStore.put(propertyName, characteristic);
        }
        filteredValue =
            BaseTypes.ConvertToPrimitive(new JSONObject(), propertyValue
                .getBaseType());
      }
    }
    return filteredValue;
  }

  /**
   * A name that was never collected yields null here, which the next method replaces with an empty
   * JSON object.
   */
  private Map<String, ?> getCharacteristicCollectionToStore(String characteristicName,
      DateTime entityLastModified) throws Exception {
    JSONObject json = this.characteristicsToStore.get(characteristicName);
    return getCharacteristicCollectionFromJson(characteristicName, json, entityLastModified);
  }

  /**
   * Parses the JSON into the typed collection for the given name; a name not listed in the switch
   * returns null. Service implementations and subscriptions are also stamped with
   * entityLastModified on every entry.
   */
  private Map<String, ?> getCharacteristicCollectionFromJson(String characteristicName,
      JSONObject json, DateTime entityLastModified) throws Exception {
    Map<String, ?> characteristicCollection = null;
    if (Objects.isNull(json)) {
      json = new JSONObject();
    }

    switch (characteristicName) {
      case "serviceDefinitions":
        characteristicCollection = ServiceDefinitionCollection.fromJSON(json, SERIALIZATION_OPTS);
        break;
      case "serviceImplementations":
        characteristicCollection =
            ServiceImplementationCollection.fromJSON(json, SERIALIZATION_OPTS);
        ServiceImplementationCollection implCol =
            (ServiceImplementationCollection) characteristicCollection;
        for (ServiceImplementation impl : implCol.values()) {
          impl.setLastModifiedDate(entityLastModified);
        }
        break;
      case "eventDefinitions":
        characteristicCollection = EventDefinitionCollection.fromJSON(json, SERIALIZATION_OPTS);
        break;
      case "subscriptions":
        characteristicCollection = SubscriptionCollection.fromJSON(json, SERIALIZATION_OPTS);
        SubscriptionCollection subCol = (SubscriptionCollection) characteristicCollection;
        for (Subscription sub : subCol.values()) {
          sub.setLastModifiedDate(entityLastModified);
        }
        break;
      case "remoteServiceBindings":
        characteristicCollection = RemoteServiceBindingCollection.fromJSON(json);
        break;
    }
    return characteristicCollection;
  }

  /**
   * Writes the pending characteristics for the requested properties, or for all relational ones
   * when none are named, then drops what it wrote from the pending map. Returns at once when
   * nothing is pending, so no DAO lookup happens in that case. A section that was never collected
   * is parsed from an empty JSON object.
   */
  public void storeCharacteristics(DateTime entityLastModified, String... propertyNames)
      throws Exception {
    if (this.characteristicsToStore.isEmpty()) {
      return;
    }

    // Names outside the relational set are dropped, so a call naming only unsupported properties
    // stores nothing.
    List<String> propertiesToStore = getPropertiesToProcess(propertyNames);

    // The four sections are loaded together because the Reflection filter below removes matching
    // entries from more than one collection.
    if (propertiesToStore.contains("thingShape")) {
      ServiceDefinitionCollection serviceDefinitions =
          (ServiceDefinitionCollection) getCharacteristicCollectionToStore("serviceDefinitions",
              entityLastModified);
      ServiceImplementationCollection serviceImplementations =
          (ServiceImplementationCollection) getCharacteristicCollectionToStore(
              "serviceImplementations", entityLastModified);
      EventDefinitionCollection eventDefinitions =
          (EventDefinitionCollection) getCharacteristicCollectionToStore("eventDefinitions",
              entityLastModified);
      SubscriptionCollection subscriptions =
          (SubscriptionCollection) getCharacteristicCollectionToStore("subscriptions",
              entityLastModified);

      // Services and subscriptions handled by "Reflection" are not stored
      Iterator<Map.Entry<String, ServiceImplementation>> implEntries = serviceImplementations
          .entrySet()
          .iterator();
      while (implEntries.hasNext()) {
        // Removal goes through the iterator so the map can change during the loop. The service
        // definition with the same key as a removed implementation is removed too, which keeps the
        // two collections matched by name.
        Map.Entry<String, ServiceImplementation> implEntry = (Map.Entry) implEntries.next();
        if (implEntry.getValue().getHandlerName().equals("Reflection")) {
          implEntries.remove();
          serviceDefinitions.remove(implEntry.getKey());
        }
      }

      // Subscriptions are filtered by the handler of their own service implementation.
      subscriptions.entrySet().removeIf(entry -> (entry.getValue())
          .getServiceImplementation().getHandlerName().equals("Reflection"));

      // Runs after both filters, so only the remaining subscriptions feed into
      // serviceImplementations before it is written.
      CharacteristicDaoUtils.addServiceImplementationsFromSubscriptions(serviceImplementations,
          subscriptions);

      // Each call needs its DAO registered, even for an empty collection. A missing DAO throws
      // before the later collections are written.
      storeCharacteristic(IServiceDefinitionCollectionDao.class, serviceDefinitions);
      storeCharacteristic(IServiceImplementationCollectionDao.class, serviceImplementations);
      storeCharacteristic(IEventDefinitionCollectionDao.class, eventDefinitions);
      storeCharacteristic(ISubscriptionCollectionDao.class, subscriptions);

      // Clears the pending sections so a repeated store does not write them again.
      CharacteristicDaoUtils.RELATIONAL_THING_SHAPE_CHARACTERISTICS
          .forEach(sectionName -> this.characteristicsToStore.remove(sectionName));
    }

    if (propertiesToStore.contains("remoteServiceBindings")) {
      RemoteServiceBindingCollection remoteServiceBindings =
          (RemoteServiceBindingCollection) getCharacteristicCollectionToStore(
              "remoteServiceBindings", entityLastModified);

      storeCharacteristic(IRemoteServiceBindingCollectionDao.class, remoteServiceBindings);

      // Only this key is removed. Pending thingShape sections stay unless thingShape was also
      // requested.
      this.characteristicsToStore.remove("remoteServiceBindings");
    }
  }

  /**
   * Looks up the DAO first, so a missing registration fails even for empty input, and a null or
   * empty collection writes nothing. The raw Map argument resolves to the addAll(C) overload, not
   * Collection.addAll. CollectionDaoRuntimeException is unwrapped so callers receive its cause.
   */
  private void storeCharacteristic(Class<? extends ICharacteristicCollectionDao> daoType,
      Map collection)
      throws Exception {
    ICharacteristicCollectionDao collectionDao = getCollectionDao(daoType);
    if (Objects.nonNull(collection) && !collection.isEmpty()) {
      try {
        collectionDao.addAll(collection);
      } catch (CollectionDaoRuntimeException e) {
        throw e.getCause();
      }
    }
  }

  /**
   * Inflates one model property in place. The value is wrapped in a one-entry ValueCollection,
   * inflated, and the result is written back into the same JSONPrimitive.
   */
  public void inflateModelPropertyCharacteristics(String propertyName, JSONPrimitive value)
      throws Exception {
    ValueCollection properties = new ValueCollection();
    properties.put(propertyName, value);
    inflateCharacteristics(properties, new String[] {propertyName});
    value.setValue((JSONObject) properties.getValue(propertyName));
  }

  /**
   * Reads stored characteristics and writes them into entityProperties. It replaces the relational
   * sections of thingShape, or the whole remoteServiceBindings value. All four thingShape DAOs are
   * looked up before any collection is read.
   */
  public void inflateCharacteristics(ValueCollection entityProperties, String... propertyNames)
      throws Exception {
    List<String> propertiesToInflate = getPropertiesToProcess(propertyNames);
    try {
      if (propertiesToInflate.contains("thingShape")) {
        IServiceDefinitionCollectionDao<?> serviceDefinitionCollectionDao =
            getCollectionDao(IServiceDefinitionCollectionDao.class);
        IServiceImplementationCollectionDao<?> serviceImplCollectionDao =
            getCollectionDao(IServiceImplementationCollectionDao.class);
        IEventDefinitionCollectionDao<?> eventDefinitionCollectionDao =
            getCollectionDao(IEventDefinitionCollectionDao.class);
        ISubscriptionCollectionDao<?> subscriptionCollectionDao =
            getCollectionDao(ISubscriptionCollectionDao.class);

        ServiceDefinitionCollection serviceDefinitions =
            serviceDefinitionCollectionDao.getCollection();
        ServiceImplementationCollection serviceImplementations =
            serviceImplCollectionDao.getCollection();
        EventDefinitionCollection eventDefinitions =
            eventDefinitionCollectionDao
            .getCollection();
        SubscriptionCollection subscriptions =
            subscriptionCollectionDao.getCollection();

        CharacteristicDaoUtils.addServiceImplementationsToSubscriptions(serviceImplementations,
            subscriptions);

        // The existing thingShape keeps its other sections. Parsing waits at most 30 of
        // SerializationUtilities.DEFAULT_UNIT, and the four relational sections are then
        // overwritten with what was read.
        ThingShapeImplementation thingShape =
            ThingShapeImplementation.fromJSON(
            (JSONObject) entityProperties.toJSON("thingShape", SERIALIZATION_OPTS),
            SERIALIZATION_OPTS).get(30L, SerializationUtilities.DEFAULT_UNIT);

        thingShape.setServiceDefinitions(serviceDefinitions);
        thingShape.setServiceImplementations(serviceImplementations);
        thingShape.setEventDefinitions(eventDefinitions);
        thingShape.setSubscriptions(subscriptions);

        entityProperties.setValue("thingShape", new JSONPrimitive(
            thingShape.toJSON(SERIALIZATION_OPTS).get()));
      }
      if (propertiesToInflate.contains("remoteServiceBindings")) {
        IRemoteServiceBindingCollectionDao<?> serviceBindingCollectionDao =
            getCollectionDao(IRemoteServiceBindingCollectionDao.class);

        RemoteServiceBindingCollection remoteServiceBindings =
            serviceBindingCollectionDao.getCollection();

        entityProperties.setValue("remoteServiceBindings", new JSONPrimitive(remoteServiceBindings
            .toJSON()));
      }
    } catch (CollectionDaoRuntimeException e) {
      // Unwrapped so callers see the DAO's underlying exception.
      throw e.getCause();
    }
  }

  /**
   * Null or empty input selects every relational model property. Otherwise only names in
   * RELATIONAL_MODEL_PROPERTY_CHARACTERISTICS are kept, in the given order and including
   * duplicates. Example: ("thingShape", "name") gives [thingShape], while ("name") gives an empty
   * list, not the full set.
   */
  private List<String> getPropertiesToProcess(String... propertyNames) {
    List<String> propertiesToProcess = new ArrayList<String>();
    if (propertyNames != null && propertyNames.length >= 1) {
      Arrays.stream(propertyNames)
          .filter(propertyName ->
              CharacteristicDaoUtils.RELATIONAL_MODEL_PROPERTY_CHARACTERISTICS.contains (propertyName))
          .forEach(propertyName -> propertiesToProcess.add(propertyName));
    } else {
      propertiesToProcess.addAll(CharacteristicDaoUtils.RELATIONAL_MODEL_PROPERTY_CHARACTERISTICS);
    }

    return propertiesToProcess;
  }

  /**
   * Clears the stored collections for the requested properties through their DAOs. Pending entries
   * in characteristicsToStore are left untouched, so a later store can still write them.
   */
  public void deleteCharacteristics(String... propertyNames) throws Exception {
    List<String> propertiesToDelete = getPropertiesToProcess(propertyNames);
    try {
      if (propertiesToDelete.contains("thingShape")) {
        getCollectionDao(IServiceDefinitionCollectionDao.class).clear();
        getCollectionDao(IServiceImplementationCollectionDao.class).clear();
        getCollectionDao(IEventDefinitionCollectionDao.class).clear();
        getCollectionDao(ISubscriptionCollectionDao.class).clear();
      }
      if (propertiesToDelete.contains("remoteServiceBindings")) {
        getCollectionDao(IRemoteServiceBindingCollectionDao.class).clear();
      }
    } catch (CollectionDaoRuntimeException e) {
      throw e.getCause();
    }
  }
}
