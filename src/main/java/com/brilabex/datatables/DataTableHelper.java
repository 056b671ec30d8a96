/*
 * Encrypts and decrypts the values of data table rows with a key supplied by the caller, leaving a
 * fixed set of metadata names in plain form. encryptValues turns every other value into an
 * encrypted string, which drops its type. decryptValues and decryptInfoTable restore each value's
 * type from an external data shape; the key is the exception and stays a string.
 */
package com.brilabex.datatables;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.security.encryption.SecureString;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

public class DataTableHelper {

  /**
   * Names left unencrypted; every other name, including "key" and all row fields, is encrypted.
   */
  private static final HashSet<String> NO_ENCRYPT_FIELDS;

  static {
    NO_ENCRYPT_FIELDS = new HashSet<String>(Arrays.asList("tags", "timestamp",
        "source", "sourceType", "id", "location", "type", "containerID"));
  }

  private static boolean isEncryptedField(String fieldName) {
    return !DataTableHelper.NO_ENCRYPT_FIELDS.contains(fieldName);
  }

  public static ValueCollection encryptValues(ValueCollection values, String encryptKey)
      throws Exception {
    // A null key is refused before any value is touched.
    if (encryptKey == null) {
      throw new UnsupportedOperationException();
    } else {
      ValueCollection encryptedValues = new ValueCollection();
      for (Map.Entry<String, IPrimitiveType> valueEntry : values.entrySet()) {
        String fieldName = valueEntry.getKey();
        IPrimitiveType value = valueEntry.getValue();

        if (isEncryptedField(fieldName)) {
          // The value's string form is encrypted, so an encrypted field of any base type is stored
          // as a StringPrimitive.
          String encryptedValue = SecureString.encrypt(encryptKey, value.getStringValue());
          encryptedValues.put(fieldName, new StringPrimitive(encryptedValue));
        } else {
          encryptedValues.put(fieldName, value);
        }
      }

      return encryptedValues;
    }
  }

  public static ValueCollection decryptValues(ValueCollection encryptedValues, String encryptKey,
      DataShapeDefinition externalDataShape) throws Exception {
    // Builds a new collection; this method only reads the input and never writes to it.
    ValueCollection decryptedValues = new ValueCollection();
    for (Map.Entry<String, IPrimitiveType> valueEntry : encryptedValues.entrySet()) {
      String fieldName = valueEntry.getKey();
      if (isEncryptedField(fieldName)) {
        IPrimitiveType encryptedValue = valueEntry.getValue();
        String decryptedValue =
            SecureString.decrypt(encryptKey, encryptedValue.getStringValue());
        IPrimitiveType decryptedPrimitiveType = null;
        // The key has no field in the external shape, so it is rebuilt as a string instead of
        // being looked up.
        if ("key".equals(fieldName)) {
          decryptedPrimitiveType = new StringPrimitive(decryptedValue);
        } else {
          FieldDefinition fieldDef = externalDataShape.getFieldDefinition(fieldName);
          // Converts the decrypted text back to the base type declared for this name in the
          // external shape.
          decryptedPrimitiveType =
              BaseTypes.ConvertToPrimitive(decryptedValue, fieldDef.getBaseType());
        }
        decryptedValues.put(fieldName, decryptedPrimitiveType);
      } else {
        decryptedValues.put(fieldName, valueEntry.getValue());
      }
    }

    return decryptedValues;
  }

  public static InfoTable decryptInfoTable(InfoTable values, String encryptKey,
      DataShapeDefinition externalDataShapeDefinition) throws Exception {
    if (encryptKey == null) {
      throw new UnsupportedOperationException();
    } else {
      // The result starts from the input table's shape and then takes the external shape's fields,
      // which replace any fields of the same name.
      InfoTable decryptedValues = new InfoTable(values.getDataShape());
      decryptedValues.getDataShape().getFields().putAll(externalDataShapeDefinition.getFields());
      // Rows are decrypted one at a time and added in their original order.
      for (ValueCollection valueCollection : values.getRows()) {
        ValueCollection decryptedValue =
            decryptValues(valueCollection, encryptKey, externalDataShapeDefinition);
        decryptedValues.addRow(decryptedValue);
      }

      return decryptedValues;
    }
  }
}
