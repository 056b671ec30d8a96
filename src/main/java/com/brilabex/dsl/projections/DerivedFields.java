package com.brilabex.dsl.projections;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.dsl.engine.DSLCompiledExpressionProcessor;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

public final class DerivedFields 
{
    private DerivedFields() {}
    
    /**
     * Generates a new {@link InfoTable} with columns and values derived from the expressions.
     * 
     * @param t {@linkplain InfoTable}
     * @return {@linkplain InfoTable} modified with the new columns/values derived from expressions.
     */
    public static InfoTable deriveFields(InfoTable t, String columns, String types, String expressions) throws Exception {
    	// Only the table is null-checked; columns, types and expressions go straight to splitting.
    	if (null == t ) {
    		throw new IllegalArgumentException("InfoTable can not be null");
    	}
        // Clone the table, do not create a new one from the DataShape
    	// or elements like DataAnnotations are lost.
        InfoTable result = t.cloneStructure();

        // The three lists are matched by position: the nth column gets the nth type and the nth
        // expression.
        String[] derivedColumns = StringUtilities.splitStringAndTrim(columns);
        String[] columnExpressions = StringUtilities.splitStringAndTrim(expressions);
        String[] columnTypes = StringUtilities.splitStringAndTrim(types);

        if (derivedColumns.length == columnExpressions.length && derivedColumns.length == columnTypes.length) {
        	// Create an array with the CompiledExpressionProcessors
            DSLCompiledExpressionProcessor[] processors = new DSLCompiledExpressionProcessor[derivedColumns.length];
            // Create the set of parameters for the evaluation. The set containing the
            // DataShape fields.
            FieldDefinitionCollection parameters = new FieldDefinitionCollection();
            
            // Parameters are built from the source table's fields only, copying just name and base
            // type. An expression can therefore refer to source columns but not to other derived
            // columns.
            for(FieldDefinition field:t.getDataShape().getFields().values())
            {
                parameters.addFieldDefinition(new FieldDefinition(field.getName(),field.getBaseType()));
            }
            // And create storage for the new columns and the CompiledExpressionProcessor 
            // to evaluate the expressions.
            int columnNo = 0;
            for(columnNo = 0; columnNo < derivedColumns.length; columnNo++) {
                String column = derivedColumns[columnNo];
                String type = columnTypes[columnNo];
                FieldDefinition newField = new FieldDefinition();
                newField.setName(column);
                newField.setDescription(column);
                newField.setBaseType(BaseTypes.valueOf(type));
                // The new field is added to the result InfoTable and 
                // a CompiledExpressionProcessor is created and saved
                result.addField(newField);
                String expression = columnExpressions[columnNo];
                DSLCompiledExpressionProcessor processor = 
                new DSLCompiledExpressionProcessor("result = "+ expression, parameters, newField);
                processors[columnNo] = processor;
            }
            // Evaluate and add the new values to the Infotable
            for (ValueCollection row : t.getRows()) {
                for(columnNo = 0; columnNo < derivedColumns.length; columnNo++) {
                    String column = derivedColumns[columnNo];
                    InfoTable rowResult = processors[columnNo].executeService(row);
                    // The value is written into the source row itself, so rows of the input table
                    // also gain the derived columns. The same row object is then added to the
                    // result.
                    row.put(column, rowResult.getRow(0).getPrimitive(column));
                }
                result.addRow(row);
            }
        } else {
        	// Mismatched list lengths fail before any column is added or any expression is
        	// compiled.
        	throw new Exception("Different sizes for columns, types and expressions.");
        }

        return result;
    }
}
