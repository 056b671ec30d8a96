/*
 * Describes a named index over an ordered set of a data table's fields and builds the index key
 * string for a row. Each field value is escaped and joined with the shared separator character.
 * Because of that escaping, regenerateKey can later split a stored key back into positions and
 * replace only the fields that changed. getMatchWeight scores how fully a set of values covers the
 * index.
 */
package com.brilabex.datatables;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.SharedConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public class DataTableIndexDefinition {

  /**
   * Database logger used for trace messages when regenerateKey keeps an old segment.
   */
  private static final Logger _logger = LogUtilities.getInstance()
      .getDatabaseLogger(DataTableIndexDefinition.class);
  private static final String ESCAPE = "\\";
  /**
   * Matches the separator only when no backslash precedes it, so escaped separators inside a value
   * do not split it.
   */
  private static final String REGEX = "(?<!"
      + Pattern.quote(ESCAPE) + ")" + Pattern.quote(SharedConstants.NONPRINTABLE_UNIT_CHAR);

  private String _name;
  private FieldDefinitionCollection _fields = new FieldDefinitionCollection();
  private String _dataTableName;

  public DataTableIndexDefinition(String dataTableName, FieldDefinitionCollection fieldDefinitionCollection, String name) {
    this._dataTableName = dataTableName;
    this._fields = fieldDefinitionCollection;
    this._name = name;
  }

  /**
   * Puts a backslash before each separator in a value; a value made of x, the separator and y
   * becomes x, backslash, separator, y.
   */
  private static String escape(String value) {
    return value.replace(SharedConstants.NONPRINTABLE_UNIT_CHAR,
            ESCAPE + SharedConstants.NONPRINTABLE_UNIT_CHAR);
  }

  /**
   * Counts the index fields present in values: all present gives the field count, none gives 0,
   * and a partial match gives -1. For a three-field index with two values supplied, the result is
   * -1.
   */
  public int getMatchWeight(ValueCollection values) {
    int weight = 0;
    for (FieldDefinition fieldDefinition : getFields().values()) {
      if (values.containsKey(fieldDefinition.getName())) {
        weight++;
      }
    }
    // if only some of the index fields have values, the weight is -1 so it won't
    // be considered
    // as a potential index to use.
    if (weight > 0 && (weight != getFields().size())) {
      weight = -1;
    }
    return weight;
  }

  public String generateKey(ValueCollection values) throws InvalidRequestException {
    StringBuilder sbKey = new StringBuilder();
    // Fields are taken in their defined order, so the same values always produce the same key.
    ArrayList<FieldDefinition> fields = getFields().getOrderedList();
    for (int i = 0; i < fields.size(); i++) {
      FieldDefinition field = fields.get(i);
      IPrimitiveType value = values.get(field.getName());
      // A present but empty value still adds an empty segment; only a missing field throws.
      if (value != null) {
        sbKey.append(escape(value.getStringValue()));
      } else {
        throw new InvalidRequestException("Key field [" + field.getName() + "] had no value",
            RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
      }

      // The separator goes only between fields, so values 1 and 2 give 1, separator, 2, with no
      // trailing separator.
      if (i != (fields.size() - 1)) {
        sbKey.append(SharedConstants.NONPRINTABLE_UNIT_CHAR);
      }
    }
    return sbKey.toString();
  }

  public String getName() {
    return _name;
  }

  public FieldDefinitionCollection getFields() {
    return _fields;
  }

  public void setFields(FieldDefinitionCollection value) {
    this._fields = value;
  }

  public String getDataTableName() {
    return _dataTableName;
  }

  public String regenerateKey(ValueCollection values, String previousValue) throws InvalidRequestException {
    // With no previous key, every field must be present, just as in generateKey.
    if (previousValue == null) {
      return generateKey(values);
    }
    else {
      StringBuilder sbKey = new StringBuilder();
      // keep trailing empty segments so each field keeps its position
      String[] oldValues = previousValue.split(REGEX, -1);
      ArrayList<FieldDefinition> fields = getFields().getOrderedList();

      for (int i = 0; i < fields.size(); i++) {
        FieldDefinition field = fields.get(i);
        IPrimitiveType newValue = values.get(field.getName());
        if (newValue == null) {
          if (oldValues[i] == null)
            throw new InvalidRequestException("Key field [" + field.getName() + "] had no value",
                RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
          // The old segment is copied still escaped, matching what escape wrote. For fields a and
          // b with previous key 1, separator, 2 and only b=5 supplied, the result is 1, separator,
          // 5.
          sbKey.append(oldValues[i]);
          _logger.trace("{} field is not updated, retaining previous value in the index.", field.getName());
        }
        else {
          // A supplied value replaces its segment and is escaped the same way generateKey escapes
          // it.
          sbKey.append(escape(newValue.getStringValue()));
        }

        if (i != (fields.size() - 1)) {
          sbKey.append(SharedConstants.NONPRINTABLE_UNIT_CHAR);
        }
      }
      return sbKey.toString();
    }
  }
}
