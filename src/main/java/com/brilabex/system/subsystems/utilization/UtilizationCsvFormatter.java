/*
 * Turns an InfoTable into CSV text, pushing first a header line and then one line per row to a
 * caller-supplied LineNotifier. format walks the data shape's fields once in ordinal order,
 * building the header, a String.format pattern with one specifier per field, and a list of field
 * names, all at matching positions. Each row is then converted field by field into an Object array
 * aligned with that pattern. The formatted text, with the platform line separator appended, goes
 * to the notifier, so only one line is held at a time.
 */
package com.brilabex.system.subsystems.utilization;

import com.brilabex.common.exceptions.BrilabexRuntimeException;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.LongPrimitive;
import com.brilabex.types.primitives.NumberPrimitive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class UtilizationCsvFormatter {

    /**
     * Receives each finished line with its separator included; an exception thrown here stops
     * format and propagates to its caller.
     */
    public interface LineNotifier {
        public void notify(String line) throws Exception;
    }

    public void format(InfoTable infoTable, LineNotifier lineNotifier) throws Exception {
        FieldDefinitionCollection fieldDefinitionCollection = infoTable.getDataShape().getFields();
        StringBuilder headerBuilder = new StringBuilder();
        StringBuilder lineFormatBuilder = new StringBuilder();
        List<String> fieldNames = new ArrayList<>();

        // Ordinal order fixes the column order, and building header, pattern and fieldNames in
        // this single pass keeps their positions aligned.
        Iterator<FieldDefinition> fieldDefinitionIterator = fieldDefinitionCollection.getOrderedFieldsByOrdinal().iterator();
        while (fieldDefinitionIterator.hasNext()) {
            FieldDefinition fieldDefinition = fieldDefinitionIterator.next();
            headerBuilder.append(fieldDefinition.getName());
            // STRING maps to %s, INTEGER and LONG to %d, NUMBER to %f; any other base type fails
            // the whole call before the header is sent.
            if (BaseTypes.STRING.equals(fieldDefinition.getBaseType())) {
                lineFormatBuilder.append("%s");
            } else if (BaseTypes.INTEGER.equals(fieldDefinition.getBaseType())) {
                lineFormatBuilder.append("%d");
            } else if (BaseTypes.NUMBER.equals(fieldDefinition.getBaseType())) {
                lineFormatBuilder.append("%f");
            } else if (BaseTypes.LONG.equals(fieldDefinition.getBaseType())) {
                lineFormatBuilder.append("%d");
            } else {
                throw new BrilabexRuntimeException("Unable to convert brilabex type to format type: " + fieldDefinition.getBaseType());
            }
            // Separators go only between fields, so fields a (STRING) and b (LONG) give header a,b
            // and pattern %s,%d with no trailing comma.
            if (fieldDefinitionIterator.hasNext()) {
                headerBuilder.append(",");
                lineFormatBuilder.append(",");
            }
            fieldNames.add(fieldDefinition.getName());
        }

        lineNotifier.notify(headerBuilder.toString() + System.getProperty("line.separator"));


        for (ValueCollection valueCollection : infoTable.getRows()) {
            Object[] values = new Object[fieldNames.size()];
            for (int fieldIndex = 0; fieldIndex < fieldNames.size(); fieldIndex++) {
                String fieldName = fieldNames.get(fieldIndex);

                // Only the four types accepted above can reach here, so the default branch handles
                // STRING, whose values are quoted.
                switch (fieldDefinitionCollection.get(fieldName).getBaseType()) {
                    case INTEGER:
                        values[fieldIndex] = convertIntegerValue(valueCollection, fieldNames.get(fieldIndex));
                        break;
                    case NUMBER:
                        values[fieldIndex] = convertNumberValue(valueCollection, fieldNames.get(fieldIndex));
                        break;
                    case LONG:
                        values[fieldIndex] = convertLongValue(valueCollection, fieldNames.get(fieldIndex));
                        break;
                    default:
                        values[fieldIndex] = sanitizeString(valueCollection.get(fieldNames.get(fieldIndex)).getStringValue());
                        break;
                }
            }
            // Locale.ROOT keeps '.' as the decimal mark whatever the JVM locale, so a NUMBER 1.5
            // prints as 1.500000 (six decimals from %f) and commas only separate columns.
            lineNotifier.notify(String.format(Locale.ROOT, lineFormatBuilder.toString(), values) + System.getProperty("line.separator"));
        }
    }

    /**
     * Each converter coerces the stored value to the column's declared type and returns the boxed
     * Java value that %d or %f expects.
     */
    Integer convertIntegerValue(ValueCollection valueCollection, String name) throws Exception {
        return ((IntegerPrimitive) BaseTypes.ConvertToPrimitive(valueCollection.getValue(name), BaseTypes.INTEGER)).getValue();
    }

    Double convertNumberValue(ValueCollection valueCollection, String name) throws Exception {
        return ((NumberPrimitive) BaseTypes.ConvertToPrimitive(valueCollection.getValue(name), BaseTypes.NUMBER)).getValue();
    }

    Long convertLongValue(ValueCollection valueCollection, String name) throws Exception {
        return ((LongPrimitive) BaseTypes.ConvertToPrimitive(valueCollection.getValue(name), BaseTypes.LONG)).getValue();
    }

    /**
     * Doubles every embedded quote and wraps the result in quotes, so a"b becomes "a""b" and
     * commas inside the value do not split the column.
     */
    String sanitizeString(String value) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("\"");
        stringBuilder.append(value.replace("\"", "\"\""));
        stringBuilder.append("\"");
        return stringBuilder.toString();
    }
}
