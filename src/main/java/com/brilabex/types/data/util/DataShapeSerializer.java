/*
 * Writes a data shape's field definitions to a binary stream and reads them back, either as a
 * field list or as a new DataShapeDefinition. Every write path ends in toBinaryAsFields and every
 * read path in fromBinaryAsFields, so those two must stay in step. Each field is written as a
 * marker byte 1, its name and description in UTF-8, its base type code byte, a short aspect count,
 * and each aspect's name and value. A 0 byte ends the list. Shape-based writers take the fields in
 * ordinal order.
 */
package com.brilabex.types.data.util;

import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.FastByteArrayInputStream;
import com.brilabex.common.utils.FastByteArrayOutputStream;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.primitives.IPrimitiveType;

import java.util.ArrayList;

public final class DataShapeSerializer {

    private DataShapeSerializer() {
    }

    public static byte[] toBytes(DataShapeDefinition shape) throws Exception {
        FastByteArrayOutputStream bos = new FastByteArrayOutputStream();
        EnhancedDataOutputStream dos = new EnhancedDataOutputStream(bos);

        toBinary(dos, shape);

        return bos.toByteArray();
    }

    /**
     * Only the shape's fields are written, in ordinal order; nothing else about the shape is
     * stored.
     */
    public static void toBinary(EnhancedDataOutputStream dos, DataShapeDefinition shape) throws Exception {
        toBinaryAsFields(dos, shape.getFields().getOrderedFieldsByOrdinal());
    }

    /**
     * Produces the same bytes as toBytes.
     */
    public static byte[] toBytesAsField(DataShapeDefinition shape) throws Exception {

        FastByteArrayOutputStream bos = new FastByteArrayOutputStream();
        EnhancedDataOutputStream dos = new EnhancedDataOutputStream(bos);

        toBinaryAsFields(dos, shape.getFields().getOrderedFieldsByOrdinal());

        return bos.toByteArray();
    }

    public static byte[] toBytesAsFields(ArrayList<FieldDefinition> orderedFields) throws Exception {

        FastByteArrayOutputStream bos = new FastByteArrayOutputStream();
        EnhancedDataOutputStream dos = new EnhancedDataOutputStream(bos);

        toBinaryAsFields(dos, orderedFields);

        return bos.toByteArray();
    }

    public static void toBinaryAsFields(EnhancedDataOutputStream dos, ArrayList<FieldDefinition> orderedFields) throws Exception {

        FieldDefinition field;
        int aspectCount;
        AspectCollection aspects;
        // The marker before each field lets the reader stop at the trailing 0 without a count up
        // front. An empty list writes only that 0 byte.
        final byte HAS_FIELD = 1;

        for (int fieldNo = 0; fieldNo < orderedFields.size(); fieldNo++) {

            field = orderedFields.get(fieldNo);

            dos.writeByte(HAS_FIELD);

            dos.writeUTF8(field.getName());
            dos.writeUTF8(field.getDescription());
            dos.writeByte(field.getBaseType().code());

            aspects = field.getAspects();
            aspectCount = aspects.size();
            dos.writeShort(aspectCount);

            // Aspects follow in the collection's key order, and WritePrimitiveToStream writes each
            // value with its own type.
            for (String aspectName : aspects.keySet()) {
                dos.writeUTF8(aspectName);
                BaseTypes.WritePrimitiveToStream(dos, aspects.get(aspectName));
            }
        }

        final byte HAS_NO_FIELD = 0;
        dos.writeByte(HAS_NO_FIELD);

        dos.flush();

    }

    /**
     * Fields are added in list order through addFieldDefinition.
     */
    public static DataShapeDefinition fromFields(ArrayList<FieldDefinition> fields) throws Exception {
        DataShapeDefinition dataShape = new DataShapeDefinition();
        for (FieldDefinition fieldDefinition : fields) {
            dataShape.addFieldDefinition(fieldDefinition);
        }
        return dataShape;
    }

    public static DataShapeDefinition fromBytes(byte[] bytes) throws Exception {
        FastByteArrayInputStream bis = new FastByteArrayInputStream(bytes);
        EnhancedDataInputStream dis = new EnhancedDataInputStream(bis);
        return fromBinary(dis);
    }

    public static ArrayList<FieldDefinition> fromBytesAsFields(byte[] bytes) throws Exception {
        FastByteArrayInputStream bis = new FastByteArrayInputStream(bytes);
        EnhancedDataInputStream dis = new EnhancedDataInputStream(bis);
        return fromBinaryAsFields(dis);
    }

    public static DataShapeDefinition fromBinary(EnhancedDataInputStream dataStream) throws Exception {
        return fromFields(fromBinaryAsFields(dataStream));
    }

    public static ArrayList<FieldDefinition> fromBinaryAsFields(EnhancedDataInputStream dis) throws Exception {
        byte fieldMarker;
        ArrayList<FieldDefinition> fields = new ArrayList<>();

        FieldDefinition fieldDefinition;
        String fieldName;
        String fieldDescription;
        BaseTypes fieldType;
        IPrimitiveType aspectValue;
        String aspectName;
        short aspectCount;
        AspectCollection aspects;

        // Any non-zero marker counts as another field, not only 1.
        for (fieldMarker = dis.readByte(); fieldMarker != 0; fieldMarker = dis.readByte()) {

            fieldName = dis.readUTF8();
            fieldDescription = dis.readUTF8();
            fieldType = BaseTypes.fromCode(dis.readByte());

            fieldDefinition = new FieldDefinition(fieldName, fieldDescription, fieldType);

            aspectCount = dis.readShort();
            // With zero aspects, setAspects is not called, so the field keeps whatever aspects its
            // constructor gave it.
            if (aspectCount > 0) {
                aspects = new AspectCollection();
                for (int i = 0; i < aspectCount; i++) {
                    aspectName = dis.readUTF8();
                    aspectValue = BaseTypes.ReadPrimitiveFromStream(dis);
                    // Aspects whose value reads back as null are dropped, so the read shape may
                    // hold fewer aspects than were written.
                    if (aspectValue != null) {
                        aspects.put(aspectName, aspectValue);
                    }
                }
                fieldDefinition.setAspects(aspects);
            }

            fields.add(fieldDefinition);
        }
        return fields;
    }
}
