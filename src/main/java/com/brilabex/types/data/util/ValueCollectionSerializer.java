/*
 * Converts a row of values to and from a binary record laid out by an ordered field list, and
 * leaves JSON string conversion to JSONUtilities. The record is a short field count followed by
 * one entry per field position: either the field's base type code with its value, or only the
 * NOTHING code. Entries are matched by position, so the reader needs the field list in the order
 * the writer used. Fields the record lacks, or whose values cannot be read or converted, fall back
 * to their default values when one is defined.
 */
package com.brilabex.types.data.util;

import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.FastByteArrayInputStream;
import com.brilabex.common.utils.FastByteArrayOutputStream;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ValueCollectionSerializer {

    private ValueCollectionSerializer() {
    }

    private static final Logger LOG = LoggerFactory.getLogger(ValueCollectionSerializer.class);

    public static String toJSONString(ValueCollection values, DataShapeDefinition shape) throws Exception {
        return JSONUtilities.writeValueCollectionToString(values, shape);
    }

    public static ValueCollection fromJSONString(String jsonString, DataShapeDefinition shape) throws Exception {
        return JSONUtilities.readValueCollectionFromString(jsonString, shape);
    }

    public static void toBinary(EnhancedDataOutputStream dos, ValueCollection values, ArrayList<FieldDefinition> orderedFields) throws Exception {

        FieldDefinition field;
        IPrimitiveType value;

        // The count is written as a short, and the reader uses it to know how many positions the
        // record holds.
        short nFields = (short) orderedFields.size();

        dos.writeShort(nFields);

        for (int fieldNo = 0; fieldNo < orderedFields.size(); fieldNo++) {
            field = orderedFields.get(fieldNo);
            // Deleted fields still take a NOTHING entry so that later fields keep their positions.
            if (field.isDeleted()) {
                dos.writeByte(BaseTypes.NOTHING.code());
                continue;
            }
            value = values.getPrimitive(field.getName());
            // A value of another base type is first converted to the field's type. If the
            // conversion throws, the field is written as NOTHING.
            if ((value != null) && (value.getBaseType() != field.getBaseType())) {
                try {
                    value = BaseTypes.ConvertToPrimitive(value.getValue(), field.getBaseType());
                } catch (Exception eConvert) {
                    value = null;
                }
            }
            if (value != null) {
                dos.writeByte(field.getBaseType().code());
                value.writeToStream(dos);
            } else {
                dos.writeByte(BaseTypes.NOTHING.code());
            }
        }

        dos.flush();
    }

    public static ValueCollection fromBinary(EnhancedDataInputStream dataStream, ArrayList<FieldDefinition> orderedFields) throws Exception {

        ValueCollection values = new ValueCollection();

        IPrimitiveType value;

        int nFields = dataStream.readShort();
        int fieldNo = 0;

        try {

            for (FieldDefinition fieldDefinition : orderedFields) {

                // Post-increment compares the position before counting it. With nFields 3 and five
                // fields in the list, only the first three entries are read, and the last two are
                // left to the default pass below.
                if (fieldNo++ >= nFields) {
                    break;
                }

                value = BaseTypes.ReadPrimitiveFromStream(dataStream);

                // Entries for deleted fields are still read, which keeps the stream aligned, and
                // then discarded.
                if (!fieldDefinition.isDeleted() && (value != null)) {
                    IPrimitiveType newValue;
                    if (value.getBaseType() == fieldDefinition.getBaseType()) {
                        values.put(fieldDefinition.getName(), value);
                    } else {
                        newValue = null;
                        try {
                            newValue = BaseTypes.ConvertToPrimitive(value.getValue(), fieldDefinition.getBaseType());
                            // A conversion that returns null leaves the field unset here, so the
                            // default pass below may fill it.
                            if (newValue != null) {
                                values.put(fieldDefinition.getName(), newValue);
                            }
                        } catch (Exception eConvert) {
                            // In case of conversion exception, use default value
                            if (fieldDefinition.getDefaultValue() != null) {
                                values.put(fieldDefinition.getName(), fieldDefinition.getDefaultValue());
                            }
                        }
                    }
                }
            }
        } catch (Exception eReadBinary) {
            // A read error ends the loop but not the call: fields read so far are kept, and the
            // rest get defaults below.
            LOG.error("Error reading value collection data: {}", eReadBinary.getMessage());
        }

        // Runs after reading, even after an error, and gives each non-deleted field that still has
        // no value its default, when it has one.
        for (FieldDefinition fieldDefinition : orderedFields) {
            if (!fieldDefinition.isDeleted() && !values.containsKey(fieldDefinition.getName()) && (fieldDefinition.getDefaultValue() != null)) {
                values.put(fieldDefinition.getName(), fieldDefinition.getDefaultValue());
            }
        }

        return values;
    }

    public static ValueCollection fromByteArray(byte[] bytes, ArrayList<FieldDefinition> orderedFields) throws Exception {

        EnhancedDataInputStream dis = new EnhancedDataInputStream(new FastByteArrayInputStream(bytes));
        ValueCollection values = fromBinary(dis, orderedFields);
        dis.close();
        return values;
    }

    public static byte[] toByteArray(ValueCollection values, ArrayList<FieldDefinition> orderedFields) throws Exception {

        FastByteArrayOutputStream bos = new FastByteArrayOutputStream();
        EnhancedDataOutputStream dos = new EnhancedDataOutputStream(bos);

        toBinary(dos, values, orderedFields);

        return bos.toByteArray();
    }
}
