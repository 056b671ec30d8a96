/*
 * Represents one row of a data table: its field values plus a string key, along with the source,
 * timestamp, tags and location it inherits from DataEntry. assignValues fills in that metadata and
 * records which parts the caller actually supplied. generateKey and createKeyFromValues build the
 * key from the primary key fields of a data shape. The row converts to and from ValueCollection,
 * XML and JSON, and the key is carried each time as a separate "key" entry, attribute or property.
 * A transient upsert result type, ADD until it is set, lets the code that stores the row report
 * what the write did.
 */
package com.brilabex.datatables;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.datastorage.DataEntry;
import com.brilabex.entities.EntityReference;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.persistence.provider.StreamEntryMessageWithCompletableFuture;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.Location;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@BrilabexExtensionApiClass(since = { 7, 0, 1 }, canInstantiate = true)
public final class DataTableEntry extends DataEntry {

  // Key built from primary key values or set directly; it stays null until createKeyFromValues,
  // setKey, fromValueCollection or fromJSON assigns it.
  private String _key;
  // These four flags become true only when assignValues receives the matching value; being
  // transient, they are skipped by Java serialization and come back false.
  private transient boolean isLocationExplicitlyAssigned = false;
  private transient boolean isSourceExplicitlyAssigned = false;
  private transient boolean isTimestampExplicitlyAssigned = false;
  private transient boolean isTagsExplicitlyAssigned = false;
  // Outcome of the last upsert of this row; it defaults to ADD and changes only through
  // setUpsertResultType.
  private transient StreamEntryMessageWithCompletableFuture.OperationType upsertResultType =
      StreamEntryMessageWithCompletableFuture.OperationType.ADD;

  public void setUpsertResultType(StreamEntryMessageWithCompletableFuture.OperationType resultType) {
    this.upsertResultType = resultType;
  }

  public StreamEntryMessageWithCompletableFuture.OperationType getUpsertResultType() {
    return this.upsertResultType;
  }

  public boolean isLocationAssigned() {
    return isLocationExplicitlyAssigned;
  }

  public boolean isSourceAssigned() {
    return isSourceExplicitlyAssigned;
  }

  public boolean isTimestampAssigned() {
    return isTimestampExplicitlyAssigned;
  }

  public boolean isTagsAssigned() {
    return isTagsExplicitlyAssigned;
  }

  // Any argument may be null; null tags or location leave the current values alone, while the
  // source always goes through one of the two branches below.
  @Override
  public void assignValues(String source, String sourceType, Location location, DateTime timestamp,
      TagCollection tags) throws Exception {
    // Default Timestamp to Now() if not already set
    if (timestamp == null) {
      // A defaulted timestamp does not count as assigned, so isTimestampAssigned stays false.
      this.setTimestamp(DateTime.now());
    } else {
      this.setTimestamp(timestamp);
      isTimestampExplicitlyAssigned = true;
    }

    if (tags != null) {
      this.setTags(tags);
      isTagsExplicitlyAssigned = true;
    }
    RelationshipTypes.BrilabexRelationshipTypes actualSourceType = null;
    if (sourceType != null) {
      // valueOf throws for a name that is not a BrilabexRelationshipTypes constant; the exception
      // is swallowed and actualSourceType stays null.
      try {
        actualSourceType = RelationshipTypes.BrilabexRelationshipTypes.valueOf(sourceType);
      } catch (Exception e) {
        // Do nothing, we'll just assign it from the source name
      }
    }

    // An explicit entity reference is built only when a non-empty source name and a known type are
    // both present; otherwise assignSource receives the name alone and the source flag is not set.
    if (StringUtilities.isNonEmpty(source) && actualSourceType != null) {
      this.setSourceEntity(new EntityReference(source, actualSourceType));
      isSourceExplicitlyAssigned = true;
    } else {
      assignSource(source);
    }

    if (location != null) {
      this.setLocation(location);
      isLocationExplicitlyAssigned = true;
    }
  }

  // Concatenates the string values of the shape's primary key fields in field order with no
  // separator, so key fields holding "A" and "7" give "A7". A missing or empty key value throws
  // InvalidRequestException with status not acceptable, and a shape without primary key fields
  // yields an empty string.
  public static String generateKey(ValueCollection values, DataShapeDefinition td)
      throws Exception {
    StringBuilder sbKey = new StringBuilder();
    ArrayList<FieldDefinition> fields = td.getFields().getOrderedList();
    for (int i = 0; i < fields.size(); i++) {
      FieldDefinition field = fields.get(i);
      if (field.isPrimaryKey()) {
        IPrimitiveType value = values.get(field.getName());
        if (value != null && !StringUtilities.isNullOrEmpty(value.getStringValue())) {
          sbKey.append(value.getStringValue());
        } else {
          throw new InvalidRequestException("Key field [" + field.getName() + "] had no value",
              RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
      }
    }
    return sbKey.toString();
  }

  public void createKeyFromValues(DataShapeDefinition td) throws Exception {
    // Reads the values this entry currently holds, so the values must be set before the key is
    // created.
    this._key = DataTableEntry.generateKey(getValues(), td);
  }

  @Override
  public String getKey() {
    return this._key;
  }

  public void setKey(String value) {
    this._key = value;
  }

  // Copies only names defined in the shape, replacing existing values of the same name; other
  // names in values are ignored, and shape fields absent from values keep their current value.
  public void mergeValues(ValueCollection values, DataShapeDefinition td) {
    for (FieldDefinition field : td.getFields().values()) {
      if (values.containsKey(field.getName())) {
        this.getValues().put(field.getName(), values.getPrimitive(field.getName()));
      }
    }
  }

  @Override
  @BrilabexExtensionApiMethod(since = { 7, 0, 1 })
  public ValueCollection toValueCollection() {
    // Later puts win on name clashes: the key overrides any "key" from the base collection, and
    // the row's own field values override both.
    ValueCollection entryValues = super.toValueCollection();

    entryValues.put("key", new StringPrimitive(getKey()));
    entryValues.putAll(getValues());

    return entryValues;
  }

  public void fromValueCollection(com.brilabex.types.collections.ValueCollection vc)
      throws Exception {
    // The casts throw ClassCastException if the collection holds other types under these names; a
    // null timestamp becomes the current time, as in assignValues.
    assignValues((String) vc.getValue("source"), (String) vc.getValue("sourceType"),
        (Location) vc.getValue("location"), (DateTime) vc.getValue("timestamp"),
        (TagCollection) vc.getValue("tags"));

    // The whole collection, metadata names included, is passed to setValues; id, key and
    // containerID are then read from it by name.
    setValues(vc);
    setID(vc.getStringValue("id"));
    setKey(vc.getStringValue("key"));
    setContainerID(vc.getStringValue("containerID"));
  }

  @Override
  @BrilabexExtensionApiMethod(since = { 7, 0, 1 })
  public RelationshipTypes.BrilabexRelationshipTypes getEntryType() {
    return RelationshipTypes.BrilabexRelationshipTypes.DataTableEntry;
  }

  public final Element toXML(Document doc, String name, DataShapeDefinition td,
      SerializationOptions options) throws Exception {
    ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
    ArgumentValidator.validateNotNullOrEmpty(name,
        "Argument [name] can not be null or empty.");
    ArgumentValidator.validateNotNull(td, "Argument [td] can not be null.");
    ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

    Element element = doc.createElement(name);
    // The inherited writer fills the element first, and only then is the key added as an
    // attribute.
    writeDataEntryToXML(element, this, td, options);

    element.setAttribute("key", getKey());

    return element;
  }

  public static DataTableEntry fromJSON(JSONObject jsonObject, DataShapeDefinition td,
      SerializationOptions options) throws Exception {
    DataTableEntry entry = new DataTableEntry();
    readDataEntryFromJSON(jsonObject, entry, td, options);
    // org.json's getString throws when the object has no "key" property, so JSON without a key is
    // rejected.
    entry.setKey(jsonObject.getString("key"));
    return entry;
  }

  @Deprecated
  @BrilabexExtensionApiMethod(since = { 7, 0, 1 }, deprecatedSince = { 8, 4 })
  public JSONObject toJSON(DataShapeDefinition td) throws Exception {
    // Delegates to the options overload with an empty option set.
    SerializationOptions options = new SerializationOptions(new SerializationOption[] {});
    return toJSON(td, options);
  }

  public final JSONObject toJSON(DataShapeDefinition td, SerializationOptions options)
      throws Exception {
    ArgumentValidator.validateNotNull(td, "Argument [td] can not be null.");
    ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

    JSONObject jsonObject = JSONUtilities.createJSON();
    writeDataEntryToJSON(jsonObject, this, td, options);
    // Written after the shared writer, so it replaces any "key" property that writer may have set.
    jsonObject.put("key", getKey());
    return jsonObject;
  }

  // Builds a one-row table from the entity argument, not from this; any failure while creating the
  // table or adding the row returns an empty InfoTable instead of throwing.
  public InfoTable toInfoTable(DataTableEntry entity, DataShapeDefinition type, String name) {
    try {
      InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape(type);
      it.addRow(entity.toValueCollection());
      return it;
    } catch (Exception ex) {
      return new InfoTable();
    }
  }
}
