/*
 * Turns multi-property value stream entries into rows and builds the matching empty result table.
 * When the stream has exactly one InfoTable property with a local data shape, nested rows are
 * flattened into top-level rows and the columns come from that shape; otherwise each entry is one
 * row and each property one column.
 */
package com.brilabex.persistence.common;

import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.collections.PropertyDefinitionCollection;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.valuestreams.MultiPropertyValueStreamEntry;

import java.util.ArrayList;

public class FlattenInfoTableUtility {
    
    /**
     * Without flattening the entry's own ValueCollection is the single row; with it, each nested
     * InfoTable row becomes a row carrying the entry's timestamp, e.g. one InfoTable value of
     * three rows at time t yields three rows each stamped t.
     */
    public static ArrayList<ValueCollection> getValueCollections(MultiPropertyValueStreamEntry entry, boolean isFlattenedInfoTable){
        ArrayList<ValueCollection> valueCollections = new ArrayList<>();
        ValueCollection valueCollection = entry.getValueCollection();
        if (!isFlattenedInfoTable) {
            valueCollections.add(valueCollection);
        } else {
            for (Object o : valueCollection.values().toArray()) {
                if (o instanceof InfoTablePrimitive) {
                    InfoTable infoTableValue = ((InfoTablePrimitive) o).getValue();
                    valueCollections.addAll(infoTableValue.getRows());
                    // The pass covers every row gathered so far, not only those just added, so all
                    // rows end with this entry's timestamp.
                    for(ValueCollection vc : valueCollections) {
                        vc.put("timestamp", valueCollection.get("timestamp"));
                    }
                }
            }
        }
        
        return valueCollections;
    }
    
    public static InfoTable buildEmptyMultipropertyResultInfoTable(PropertyDefinitionCollection propertyDefinitionCollection) {
        InfoTable entries = new InfoTable();

        // timestamp always takes ordinal 0; properties follow from 1 in the collection's iteration
        // order.
        FieldDefinition timeStampDefinition = new FieldDefinition("timestamp", BaseTypes.DATETIME);
        timeStampDefinition.setOrdinal(0);
        entries.addField(timeStampDefinition);
        
        int ordinal = 1;
        for (PropertyDefinition propertyDefinition : propertyDefinitionCollection.values()) {
            if (propertyDefinition.getBaseType() == BaseTypes.INFOTABLE) {
                if (propertyDefinition.getLocalDataShape() != null) {
                    // An InfoTable property with a local shape contributes one column per shape
                    // field instead of one for itself, e.g. a NUMBER property then a property
                    // whose shape has fields a and b give timestamp 0, the number 1, a 2, b 3.
                    for (FieldDefinition fieldDefinition : propertyDefinition.getLocalDataShape().getFields().getOrderedList()) {
                        fieldDefinition.setOrdinal(ordinal);
                        entries.addField(fieldDefinition);
                        ordinal++;
                    }
                } else {
                    FieldDefinition fieldDefinition = new FieldDefinition(propertyDefinition.getName(), propertyDefinition.getBaseType());
                    fieldDefinition.setOrdinal(ordinal);
                    entries.addField(fieldDefinition);
                    ordinal++;
                }
            } else {
                FieldDefinition fieldDefinition = new FieldDefinition(propertyDefinition.getName(), propertyDefinition.getBaseType());
                fieldDefinition.setOrdinal(ordinal);
                entries.addField(fieldDefinition);
                ordinal++;
            }
        }
        
        return entries;
    }
    
    public static boolean getIsFlattenedInfoTable(PropertyDefinitionCollection propertyDefinitionCollection) {
        // Two or more properties, or a single one that is not an InfoTable with a local shape,
        // return false.
        if (propertyDefinitionCollection.values().size() == 1) {
            PropertyDefinition propertyDefinition = propertyDefinitionCollection.getOrderedList().get(0);
            
            if (propertyDefinition.getBaseType() == BaseTypes.INFOTABLE) {
                if (propertyDefinition.getLocalDataShape() != null) {
                    return true;
                }
            }
        }
        
        return false;
    }
}
