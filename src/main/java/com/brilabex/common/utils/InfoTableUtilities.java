/*
 * Wraps a single primitive value as an InfoTable that has one field named fieldName, of the
 * value's base type, and one row holding the value.
 */
package com.brilabex.common.utils;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;

/*
 * Miscellaneous InfoTable utilities
 */
public final class InfoTableUtilities 
{
    private InfoTableUtilities() { }
    
    public static InfoTable createInfoTableFromPrimitive(String fieldName, IPrimitiveType value) throws Exception {
        // A value that is already an INFOTABLE is returned as the table it holds, and fieldName
        // goes unused.
        if(value.getBaseType() == BaseTypes.INFOTABLE){
            return (InfoTable)value.getValue();
        }else{
            DataShapeDefinition dataShape = new DataShapeDefinition();
            dataShape.addFieldDefinition(new FieldDefinition(fieldName, value.getBaseType()));
            InfoTable table = new InfoTable();
            table.setDataShape(dataShape);
            ValueCollection values = new ValueCollection();
            values.put(fieldName, value);
            table.addRow(values);
            return table;
        }
    }
}
