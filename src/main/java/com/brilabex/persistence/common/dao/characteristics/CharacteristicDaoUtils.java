/*
 * Shared SQL helpers for storing the service definitions, service implementations, event
 * definitions, subscriptions and remote service bindings of things, thing templates and thing
 * shapes in relational tables. Each read method turns one ResultSet row into a domain object,
 * reading columns one after another from a given start index in exactly the order TableInfo lists
 * its non-id columns, so changing either list means changing the matching reader too. ColumnName,
 * Table, LinkInfo and TableInfo build column and table fragments with an optional alias. The two
 * add methods split service implementations off subscriptions and join them back by name.
 */
package com.brilabex.persistence.common.dao.characteristics;

import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.implementation.ServiceImplementation;
import com.brilabex.implementation.collections.ServiceImplementationCollection;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.subscriptions.Subscription;
import com.brilabex.subscriptions.collections.SubscriptionCollection;
import com.brilabex.things.bindings.RemoteServiceBinding;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.collections.ConfigurationTableCollection;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class CharacteristicDaoUtils {

  /**
   * Alias strings for the alias parameters below; for example
   * ColumnName.NAME.get(CHARACTERISTIC_ALIAS) gives "c.name" and
   * LinkInfo.ENTITIES_SUBSCRIPTIONS.table(LINK_ALIAS) gives "Entities_Subscriptions l".
   */
  public static final String CHARACTERISTIC_ALIAS = "c";
  public static final String LINK_ALIAS = "l";
  public static final String ENTITY_ALIAS = "e";

  /**
   * Options built from an empty option array, shared by every JSON parse in the readers below.
   */
  private static final SerializationOptions SERIALIZATION_OPTS = new SerializationOptions(new SerializationOption[0]);

  /**
   * Owner types accepted by isSupportedType; any other type, including null, makes it return false
   * because contains never matches.
   */
  private static final List<BrilabexRelationshipTypes> SUPPORTED_TYPES =
      Collections.unmodifiableList(
          Arrays.asList(
              BrilabexRelationshipTypes.Thing,
              BrilabexRelationshipTypes.ThingTemplate,
              BrilabexRelationshipTypes.ThingShape));

  public static boolean isSupportedType(BrilabexRelationshipTypes type) {
    return SUPPORTED_TYPES.contains(type);
  }

  /**
   * Fixed, unmodifiable list of four characteristic names, so add or remove on it throws
   * UnsupportedOperationException.
   */
  static final List<String> RELATIONAL_THING_SHAPE_CHARACTERISTICS =
      Collections.unmodifiableList(
          Arrays.asList(
              "serviceDefinitions",
              "serviceImplementations",
              "subscriptions",
              "eventDefinitions"));

  static final List<String> RELATIONAL_MODEL_PROPERTY_CHARACTERISTICS =
          Collections.unmodifiableList(
                  Arrays.asList(
                          "thingShape",
                          "remoteServiceBindings"));

  /**
   * Exact, case-sensitive match against the two model property names, so "thingShape" returns true
   * and "ThingShape" returns false.
   */
  public static boolean isSupportedModelProperty(String modelPropertyName) {
    return RELATIONAL_MODEL_PROPERTY_CHARACTERISTICS.contains(modelPropertyName);
  }

  /**
   * Copies each subscription's implementation into the collection, stamped with the subscription's
   * last-modified date, keyed by the implementation's own name so an existing entry of that name
   * is replaced. The implementation object is changed in place, and a subscription with a null
   * implementation throws NullPointerException at the date step.
   */
  public static void addServiceImplementationsFromSubscriptions(
      ServiceImplementationCollection serviceImplementations, SubscriptionCollection subscriptions) {
    subscriptions
        .values()
        .stream()
        .forEach(
            subscription -> {
              ServiceImplementation serviceImplementation =
                  subscription.getServiceImplementation();
              serviceImplementation.setLastModifiedDate(subscription.getLastModifiedDate());
              serviceImplementations.put(serviceImplementation.getName(), serviceImplementation);
            });
  }

  /**
   * Inverse of the method above: removes the entry keyed by the subscription's name, not the
   * implementation's name, and attaches it to that subscription. Entries with no matching
   * subscription stay in the collection afterwards.
   */
  public static void addServiceImplementationsToSubscriptions(
      ServiceImplementationCollection serviceImplementations, SubscriptionCollection subscriptions) {
    subscriptions
        .values()
        .stream()
        .forEach(
            subscription -> {
              ServiceImplementation serviceImplementation =
                  serviceImplementations.remove(subscription.getName());
              subscription.setServiceImplementation(serviceImplementation);
            });
  }

  /**
   * Despite its name, rowIndex is the JDBC column index (1-based) of the first of ten columns;
   * with rowIndex 3, name comes from column 3 and aspects from column 12. A SQL NULL boolean reads
   * as false, while a NULL or malformed JSON column fails when the JSONObject is built.
   */
  public static ServiceDefinition readServiceDefinition(ResultSet resultSet, int rowIndex)
      throws Exception {
    // Each read advances columnIndex, so the statement order below is the column order and must
    // match TableInfo.SERVICE_DEFINITIONS.
    int columnIndex = rowIndex;
    String name = resultSet.getString(columnIndex++);
    String description = resultSet.getString(columnIndex++);
    String category = resultSet.getString(columnIndex++);
    boolean isAllowOverride = resultSet.getBoolean(columnIndex++);
    boolean isOpen = resultSet.getBoolean(columnIndex++);
    boolean isLocalOnly = resultSet.getBoolean(columnIndex++);
    boolean isPrivate = resultSet.getBoolean(columnIndex++);
    String resultType = resultSet.getString(columnIndex++);
    String parameterDefinitions = resultSet.getString(columnIndex++);
    String aspects = resultSet.getString(columnIndex++);

    ServiceDefinition definition = new ServiceDefinition(name, description);
    definition.setCategory(category);
    definition.setAllowOverride(isAllowOverride);
    definition.setOpen(isOpen);
    definition.setLocalOnly(isLocalOnly);
    definition.setPrivate(isPrivate);
    // The result type is one field definition in JSON, the parameters a field definition
    // collection, and the aspects are parsed with STRING as their base type.
    definition.setResultType(FieldDefinition.fromJSON(new JSONObject(resultType), SERIALIZATION_OPTS));
    definition.setParameters(
        FieldDefinitionCollection.fromJSON(new JSONObject(parameterDefinitions), SERIALIZATION_OPTS));
    definition.setAspects(AspectCollection.fromJSON(new JSONObject(aspects), BaseTypes.STRING, SERIALIZATION_OPTS));

    return definition;
  }

  /**
   * Reads five columns from the start index, in the SERVICE_IMPLEMENTATIONS column order, and
   * parses the configuration tables from JSON.
   */
  public static ServiceImplementation readServiceImplementation(ResultSet resultSet, int rowIndex)
      throws Exception {
    int columnIndex = rowIndex;
    String name = resultSet.getString(columnIndex++);
    String description = resultSet.getString(columnIndex++);
    String handlerName = resultSet.getString(columnIndex++);
    Timestamp lastModifiedDate = resultSet.getTimestamp(columnIndex++);
    String configurationTables = resultSet.getString(columnIndex++);

    ServiceImplementation implementation = new ServiceImplementation(name, description);
    implementation.setHandlerName(handlerName);
    // Joda treats a null instant as the current time, so a NULL lastModifiedDate column yields the
    // time of reading instead of failing.
    implementation.setLastModifiedDate(
        new org.joda.time.DateTime(lastModifiedDate));
    implementation.setConfigurationData(
        ConfigurationTableCollection.fromJSON(new JSONObject(configurationTables), SERIALIZATION_OPTS));

    return implementation;
  }

  /**
   * Reads five columns in the EVENT_DEFINITIONS order; the data shape is kept as a name string,
   * not resolved to an object.
   */
  public static EventDefinition readEventDefinition(ResultSet resultSet, int rowIndex)
      throws Exception {
    int columnIndex = rowIndex;
    String name = resultSet.getString(columnIndex++);
    String description = resultSet.getString(columnIndex++);
    String category = resultSet.getString(columnIndex++);
    String dataShape = resultSet.getString(columnIndex++);
    String aspects = resultSet.getString(columnIndex++);

    EventDefinition event = new EventDefinition(name, description);
    event.setCategory(category);
    event.setDataShapeName(dataShape);
    event.setAspects(AspectCollection.fromJSON(new JSONObject(aspects), BaseTypes.STRING, SERIALIZATION_OPTS));

    return event;
  }

  /**
   * Reads twelve columns in the SUBSCRIPTIONS order; only the aspects column is parsed as JSON.
   */
  public static Subscription readSubscription(ResultSet resultSet, int rowIndex) throws Exception {
    int columnIndex = rowIndex;
    String name = resultSet.getString(columnIndex++);
    String description = resultSet.getString(columnIndex++);
    boolean enabled = resultSet.getBoolean(columnIndex++);
    String source = resultSet.getString(columnIndex++);
    // Stored as a short code and turned back into a relationship type through fromCode when the
    // subscription is built.
    short sourceType = resultSet.getShort(columnIndex++);
    String sourceProperty = resultSet.getString(columnIndex++);
    String eventName = resultSet.getString(columnIndex++);
    String alertName = resultSet.getString(columnIndex++);
    // The category column is read but not applied to the subscription
    resultSet.getString(columnIndex++);
    // The category read above still has to advance columnIndex, because CATEGORY sits in the
    // SUBSCRIPTIONS column list before this column.
    Timestamp lastModifiedDate = resultSet.getTimestamp(columnIndex++);
    String trigger = resultSet.getString(columnIndex++);
    String aspects = resultSet.getString(columnIndex++);

    Subscription subscription = new Subscription();
    subscription.setName(name);
    subscription.setDescription(description);
    subscription.setEnabled(enabled);
    subscription.setSource(source);
    subscription.setSourceType(BrilabexRelationshipTypes.fromCode(sourceType));
    subscription.setSourceProperty(sourceProperty);
    subscription.setEventName(eventName);
    subscription.setAlertName(alertName);
    subscription.setLastModifiedDate(
        new org.joda.time.DateTime(lastModifiedDate));
    subscription.setTrigger(trigger);
    subscription.setAspects(AspectCollection.fromJSON(new JSONObject(aspects), BaseTypes.STRING, SERIALIZATION_OPTS));

    return subscription;
  }

  /**
   * Reads four plain columns with no JSON, which is why only SQLException is declared; a NULL
   * timeout reads as 0 and a NULL enableQueue as false.
   */
  public static RemoteServiceBinding readRemoteServiceBinding(ResultSet resultSet, int rowIndex)
      throws SQLException {
    int columnIndex = rowIndex;
    String name = resultSet.getString(columnIndex++);
    String sourceName = resultSet.getString(columnIndex++);
    boolean enableQueue = resultSet.getBoolean(columnIndex++);
    int timeout = resultSet.getInt(columnIndex++);

    RemoteServiceBinding binding = new RemoteServiceBinding();
    binding.setName(name);
    binding.setSourceName(sourceName);
    binding.setEnableQueue(enableQueue);
    binding.setTimeout(timeout);

    return binding;
  }

  /**
   * Message templates with three %s slots: characteristic, name, owner.
   * CHARACTERISTIC_DOES_NOT_EXIST.format("Subscriptions", "s1", "t1") gives "Characteristic
   * [Subscriptions] with name [s1] and owner [t1] does not exist"; fewer than three arguments
   * throws MissingFormatArgumentException.
   */
  public static enum ErrorMessage {
    CHARACTERISTIC_NOT_CREATED("Characteristic [%s] with name [%s] and owner [%s] was not created"),
    CHARACTERISTIC_DOES_NOT_EXIST("Characteristic [%s] with name [%s] and owner [%s] does not exist");

    String message;

    ErrorMessage(String message) {
      this.message = message;
    }

    public String format(Object... formatArgs) {
      return String.format(this.message, formatArgs);
    }

    @Override
    public String toString() {
      return this.message;
    }
  }

  /**
   * Physical column names; the *_ID entries hold the snake_case keys used by link tables, while
   * the rest are camelCase.
   */
  public static enum ColumnName {
    ID("id"),
    NAME("name"),
    DESCRIPTION("description"),
    ASPECTS("aspects"),
    CATEGORY("category"),
    IS_ALLOW_OVERRIDE("isAllowOverride"),
    IS_OPEN("isOpen"),
    IS_LOCAL_ONLY("isLocalOnly"),
    IS_PRIVATE("isPrivate"),
    RESULT_TYPE("resultType"),
    PARAMETER_DEFINITIONS("parameterDefinitions"),
    HANDLER_NAME("handlerName"),
    CONFIGURATION_TABLES("configurationTables"),
    DATA_SHAPE("dataShape"),
    ENABLED("enabled"),
    SOURCE("source"),
    SOURCE_TYPE("sourceType"),
    SOURCE_PROPERTY("sourceProperty"),
    EVENT_NAME("eventName"),
    ALERT_NAME("alertName"),
    TRIGGER("trigger"),
    SOURCE_NAME("sourceName"),
    ENABLE_QUEUE("enableQueue"),
    TIMEOUT("timeout"),
    ENTITY_ID("entity_id"),
    DEFINITION_ID("definition_id"),
    IMPLEMENTATION_ID("implementation_id"),
    EVENT_ID("event_id"),
    SUBSCRIPTION_ID("subscription_id"),
    BINDING_ID("binding_id"),
    LAST_MODIFIED_DATE("lastModifiedDate");

    private final String columnName;

    ColumnName(String columnName) {
      this.columnName = columnName;
    }

    public String get() {
      return this.columnName;
    }

    /**
     * A null, empty or whitespace-only alias gives the bare name, otherwise alias and name are
     * joined with a dot: NAME.get("c") gives "c.name".
     */
    public String get(String alias) {
      if (StringUtils.isNotBlank(alias)) {
        return String.join(".", alias, get());
      }
      return get();
    }

    /**
     * Quotes only the column part, so ID.getQuoted("e") gives e."id"; double quotes are the
     * standard SQL identifier quoting and keep mixed-case names such as isAllowOverride as
     * written.
     */
    public String getQuoted(String alias) {
      if (StringUtils.isNotBlank(alias)) {
        return String.join(".", alias, "\"" + get() + "\"");
      }
      return "\"" + get() + "\"";
    }

    @Override
    public String toString() {
      return get();
    }
  }

  /**
   * Each link table pairs the shared entity_id column with one characteristic id column, joining
   * an owner entity to its characteristic rows.
   */
  public static enum LinkInfo {

    ENTITIES_SERVICE_DEFINITIONS("Entities_ServiceDefinitions", ColumnName.DEFINITION_ID),
    ENTITIES_SERVICE_IMPLEMENTATIONS(
        "Entities_ServiceImplementations", ColumnName.IMPLEMENTATION_ID),
    ENTITIES_EVENT_DEFINITIONS("Entities_EventDefinitions", ColumnName.EVENT_ID),
    ENTITIES_SUBSCRIPTIONS("Entities_Subscriptions", ColumnName.SUBSCRIPTION_ID),
    ENTITIES_REMOTE_SERVICE_BINDINGS("Entities_RemoteServiceBindings", ColumnName.BINDING_ID);

    private final Table table;
    private final ColumnName characteristicColumn;

    LinkInfo(String linkTable, ColumnName characteristicColumn) {
      this.table = new Table(linkTable);
      this.characteristicColumn = characteristicColumn;
    }

    /**
     * The empty alias makes Table.get skip the alias, giving just the table name.
     */
    public String table() {
      return table("");
    }

    public String table(String alias) {
      return table.get(alias);
    }

    public String characteristicColumn() {
      return characteristicColumn("");
    }

    public String characteristicColumn(String alias) {
      return this.characteristicColumn.get(alias);
    }

    public String entityColumn() {
      return entityColumn("");
    }

    /**
     * Every link table uses the same entity column, so only the alias varies: entityColumn("l")
     * gives "l.entity_id".
     */
    public String entityColumn(String alias) {
      return ColumnName.ENTITY_ID.get(alias);
    }

    @Override
    public String toString() {
      return table();
    }
  }

  public static enum TableInfo {

    // NOTE: Tables must be named to match BrilabexRelationshipTypes enum
    SERVICE_DEFINITIONS(
        BrilabexRelationshipTypes.ServiceDefinitions,
        LinkInfo.ENTITIES_SERVICE_DEFINITIONS,
        ColumnName.NAME,
        ColumnName.DESCRIPTION,
        ColumnName.CATEGORY,
        ColumnName.IS_ALLOW_OVERRIDE,
        ColumnName.IS_OPEN,
        ColumnName.IS_LOCAL_ONLY,
        ColumnName.IS_PRIVATE,
        ColumnName.RESULT_TYPE,
        ColumnName.PARAMETER_DEFINITIONS,
        ColumnName.ASPECTS),
    /**
     * Column order here is the order readServiceImplementation reads, with lastModifiedDate
     * fourth.
     */
    SERVICE_IMPLEMENTATIONS(
        BrilabexRelationshipTypes.ServiceImplementations,
        LinkInfo.ENTITIES_SERVICE_IMPLEMENTATIONS,
        ColumnName.NAME,
        ColumnName.DESCRIPTION,
        ColumnName.HANDLER_NAME,
        ColumnName.LAST_MODIFIED_DATE,
        ColumnName.CONFIGURATION_TABLES),
    EVENT_DEFINITIONS(
        BrilabexRelationshipTypes.EventDefinitions,
        LinkInfo.ENTITIES_EVENT_DEFINITIONS,
        ColumnName.NAME,
        ColumnName.DESCRIPTION,
        ColumnName.CATEGORY,
        ColumnName.DATA_SHAPE,
        ColumnName.ASPECTS),
    /**
     * CATEGORY stays in this list even though readSubscription discards it, so the query and the
     * reader keep the same column positions.
     */
    SUBSCRIPTIONS(
        BrilabexRelationshipTypes.Subscriptions,
        LinkInfo.ENTITIES_SUBSCRIPTIONS,
        ColumnName.NAME,
        ColumnName.DESCRIPTION,
        ColumnName.ENABLED,
        ColumnName.SOURCE,
        ColumnName.SOURCE_TYPE,
        ColumnName.SOURCE_PROPERTY,
        ColumnName.EVENT_NAME,
        ColumnName.ALERT_NAME,
        ColumnName.CATEGORY,
        ColumnName.LAST_MODIFIED_DATE,
        ColumnName.TRIGGER,
        ColumnName.ASPECTS),
    /**
     * The only table without aspects or JSON columns.
     */
    REMOTE_SERVICE_BINDINGS(
        BrilabexRelationshipTypes.RemoteServiceBindings,
        LinkInfo.ENTITIES_REMOTE_SERVICE_BINDINGS,
        ColumnName.NAME,
        ColumnName.SOURCE_NAME,
        ColumnName.ENABLE_QUEUE,
        ColumnName.TIMEOUT);

    /**
     * Built on the first getTableInfo call from all constants, keyed by characteristic; toMap
     * throws IllegalStateException on a duplicate key, so each constant needs its own relationship
     * type.
     */
    private static Map<BrilabexRelationshipTypes, TableInfo> lookupMap;

    private final BrilabexRelationshipTypes characteristic;
    private final Table table;
    private final LinkInfo linkInfo;
    private final List<ColumnName> nonIdColumns;

    TableInfo(
        BrilabexRelationshipTypes characteristic,
        LinkInfo linkInfo,
        ColumnName... nonIdColumns) {
      this.characteristic = characteristic;
      // Table name is the relationship type's constant name, so SUBSCRIPTIONS maps to table
      // "Subscriptions".
      this.table = new Table(characteristic.name());
      this.linkInfo = linkInfo;
      this.nonIdColumns = Collections.unmodifiableList(Arrays.asList(nonIdColumns));
    }

    public BrilabexRelationshipTypes getCharacteristic() {
      return characteristic;
    }

    public String table() {
      return table("");
    }

    public String table(String alias) {
      return table.get(alias);
    }

    /**
     * Quotes the table name but not the alias: SERVICE_DEFINITIONS.tableQuoted("c") gives
     * "ServiceDefinitions" c.
     */
    public String tableQuoted(String alias) {
      return table.getQuoted(alias);
    }

    public String idColumn() {
      return idColumn("");
    }

    /**
     * Every characteristic table uses the same id column, so only the alias changes the result.
     */
    public String idColumn(String alias) {
      return ColumnName.ID.get(alias);
    }

    public LinkInfo linkInfo() {
      return this.linkInfo;
    }

    public List<ColumnName> getNonIdColumns() {
      return this.nonIdColumns;
    }

    public String getNonIdColumnsString() {
      return getNonIdColumnsString("");
    }

    /**
     * Comma-joined column list in reader order: REMOTE_SERVICE_BINDINGS.getNonIdColumnsString("c")
     * gives "c.name, c.sourceName, c.enableQueue, c.timeout".
     */
    public String getNonIdColumnsString(String alias) {
      return getNonIdColumns()
          .stream()
          .map(columnName -> columnName.get(alias))
          .collect(Collectors.joining(", "));
    }

    public String getNonIdColumnsStringQuoted() {
      // Passes null rather than "", which getQuoted also treats as no alias, so each name is
      // quoted alone.
      return getNonIdColumnsStringQuoted(null);
    }

    public String getNonIdColumnsStringQuoted(String alias) {
      return getNonIdColumns()
          .stream()
          .map(columnName -> columnName.getQuoted(alias))
          .collect(Collectors.joining(", "));
    }

    @Override
    public String toString() {
      return table();
    }

    /**
     * Returns null for a type with no constant here, for example Thing, so callers must handle a
     * missing entry.
     */
    public static TableInfo getTableInfo(BrilabexRelationshipTypes characteristic) {
      if (lookupMap == null) {
        lookupMap =
            Arrays.stream(TableInfo.values())
                .collect(Collectors.toMap(TableInfo::getCharacteristic, Function.identity()));
      }
      return lookupMap.get(characteristic);
    }
  }

  /**
   * Wraps a table name; unlike ColumnName, an alias is appended after a space, which is SQL's
   * table alias form.
   */
  public static class Table {
    private String table;

    public Table(String table) {
      this.table = table;
    }

    public String get() {
      return table;
    }

    public String get(String alias) {
      // A blank alias returns the bare name; otherwise Table("Subscriptions").get("c") gives
      // "Subscriptions c".
      if (StringUtils.isNotBlank(alias)) {
        return String.join(" ", get(), alias);
      }
      return get();
    }

    /**
     * Same rule as get(alias) with the name in double quotes and the alias left unquoted.
     */
    public String getQuoted(String alias) {
      if (StringUtils.isNotBlank(alias)) {
        return String.join(" ", "\"" + get() + "\"", alias);
      }
      return "\"" + get() + "\"";
    }

    @Override
    public String toString() {
      return get();
    }
  }
}
