package com.brilabex.data.util;

import com.brilabex.datashape.DataShape;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.VTQ;

@BrilabexExtensionApiClass(since={6,6},canInstantiate=true)

public final class InfoTableInstanceFactory {
	private InfoTableInstanceFactory() {}
	
	/**
	 * Create a new Brilabex InfoTable, using the specified DataShape to define the Info Table fields
	 * 
	 * @param name 					the name of the InfoTable 			(Ignored parameter, kept for backwards compatibility)
	 * @param dataShape 			the data shape to use to set up the InfoTable 
	 * @return 						a new InfoTable, with no rows. 

	 * @throws Exception 			if no data shape is provided
	 */	 
	@Deprecated
	
	public static InfoTable createInfoTableFromDataShape(String name, DataShapeDefinition dataShape) throws Exception {
		return createInfoTableFromDataShape(dataShape);
	}
	
	/**
	 * Create a new Brilabex InfoTable, using the specified DataShape to define the Info Table fields
	 * 
	 * @param dataShape 			the data shape to use to set up the InfoTable 
	 * @return 						a new InfoTable, with no rows. 

	 * @throws Exception 			if no DataShape is provided
	 */
	@BrilabexExtensionApiMethod(since={6,6})
	public static InfoTable createInfoTableFromDataShape(DataShapeDefinition dataShape) throws Exception {
		InfoTable dt = null;
		
		if(dataShape == null)
			throw new Exception("No Data Shape Provided");
	
		dt = new InfoTable();
		// The table gets dataShape.clone(), not the argument itself.
		// convertInfoTableUsingDataShape, by contrast, sets ds directly.
		dt.setDataShape(dataShape.clone());
		
		return dt;
	}
	
	/**
	 * Create a new Brilabex InfoTable, using the specified type to define the Info Table fields
	 * 
	 * @param name 					the name of the InfoTable (Ignored parameter, kept for backwards compatibility)
	 * @param type 					the name of the Type to use to set up the InfoTable 
	 * @return 						a new InfoTable, with no rows. 

	 * @throws Exception 			if the type is not found
	 */		
	public static InfoTable createInfoTableFromDataShape(String name, String type) throws Exception {
		return createInfoTableFromDataShape(type);
	}
	
	/**
	 * Create a new Brilabex InfoTable, using the specified type to define the Info Table fields
	 * 
	 * @param type 					the name of the Type to use to set up the InfoTable 
	 * @return 						a new InfoTable, with no rows. 

	 * @throws Exception 			if the type is not found
	 */		
	@BrilabexExtensionApiMethod(since={6,6})
	public static InfoTable createInfoTableFromDataShape( String type) throws Exception {
		
		// The entity is looked up by name. A missing entity throws, and an entity that is not a
		// DataShape fails the cast with a ClassCastException.
		DataShape ds = DataShapeManager.getInstance().getEntityDirect(type);
		if(ds == null)
			throw new Exception("Type not found: [" + type + "]");
		else
			return createInfoTableFromDataShape(ds.getDataShape());
	}	

	@BrilabexExtensionApiMethod(since={6,6})
	public static InfoTable convertInfoTableUsingDataShape(InfoTable sourceTable, DataShapeDefinition ds) throws Exception {

		boolean baseTypesMatch = true;
		
		// A null ds returns sourceTable itself, not a new table. A ds with no fields returns a new
		// empty table, and all source rows are dropped.
		if(ds == null)
			return sourceTable;
		
		if(ds.getFields().isEmpty())
			return new InfoTable();
		
		// If the info table we are working with has an empty datashape, use the passed DS to create it
		if(sourceTable.getDataShape().getFields().isEmpty())
			sourceTable.setDataShape(ds);

		// the data shape definitions must match on names and field counts
		if( sourceTable.getDataShape().getFields().size() != ds.getFields().size() )
			throw new Exception("Data Shape Does Not Match - Number of Fields Are Different");

		// verify that the fields in the source table exist in the provided data shape, stopping at the first incompatible base type
		for(FieldDefinition f1 : sourceTable.getDataShape().getFields().values()) {			
			// Only source names are looked up in ds. Together with the equal field counts, this
			// means every source name must appear in ds.
			FieldDefinition f2 = ds.getFieldDefinition(f1.getName());
			
			if(f2 == null)
				throw new Exception("Field names do not match : Field [" + f1.getName() + "] Not Found in Data Shape");
			
			// The loop stops at the first incompatible base type. Fields after that point are
			// never name-checked, so a name missing from ds only throws when it comes before the
			// break.
			if(!BaseTypes.areCompatible(f2.getBaseType(), f1.getBaseType())) {
				baseTypesMatch = false;
				break;
			}
		}
		
		InfoTable convertedTable = new InfoTable();
		convertedTable.setDataShape(ds);
		
		// fast path: base types are compatible, so the rows can be reused as they are
		if(baseTypesMatch){
			// The fast path is taken only when no incompatible pair was found in the loop above.
			convertedTable.setRows(sourceTable.getRows());
			return convertedTable;
		}

		// otherwise perform conversions
		for(ValueCollection row : sourceTable.getRows()){
		    ValueCollection newRow = new ValueCollection();
		    for(FieldDefinition fieldDefinition : ds.getFields().values()){
		    	try {
		    		// Each value is converted to the target field's base type. A failed conversion
		    		// leaves that field out, so converted rows can hold fewer fields than ds
		    		// declares.
		    		newRow.put(fieldDefinition.getName(), BaseTypes.ConvertToPrimitive((row.getPrimitive(fieldDefinition.getName())), fieldDefinition.getBaseType()));
		    	} catch (Exception ex) {
		    		// Conversion errors are ignored; the field is left out of newRow.
		    	}
		    }
		    convertedTable.addRow(newRow);
		}	
		
		return convertedTable;
	}
	
	public static InfoTable convertToFacetTable(InfoTable table) throws Exception {

		// The result has one row per field of the source data shape, in the order values()
		// iterates.
		InfoTable it = createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.FieldDefinition);
		
		for(FieldDefinition field : table.getDataShape().getFields().values()) {
			it.addRow( field.toValueCollection() );
		}
		
		return it;
	}

	
	public static InfoTable convertToFacetTable( DataShapeDefinition dataShape) throws Exception {
		
		InfoTable it = createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.FieldDefinition);
		
		for(FieldDefinition field : dataShape.getFields().values()) {
			it.addRow( field.toValueCollection() );
		}
		
		return it;
	}

	/**
	 * Creates a new Brilabex InfoTable with single field created from provided FieldDefinition
	 * 
	 * @param field 			the (FieldDefinition) field to use to set up the InfoTable 
	 * @return 							a new InfoTable, empty, has no rows 

	 * @throws Exception 		if no field is provided
	 */
	@BrilabexExtensionApiMethod(since={6,6})
	public static InfoTable createInfoTableFromFieldDefinition( FieldDefinition field ) throws Exception {
		
		InfoTable dt = null;
		
		if(field == null )
			throw new Exception("No Field Provided");
		
		dt = new InfoTable();
		// The table holds exactly one field and no rows.
		dt.addField( field );
		
		return dt;
	}

	/**
	 * Creates a new Brilabex InfoTable with fields created from provided Field Definition Collection
	 * 
	 * @param fields 					the set of fields to use to set up the InfoTable 
	 * @return 							a new InfoTable, empty, has no rows 

	 * @throws Exception 		if no fields is provided
	 */
	@BrilabexExtensionApiMethod(since={6,6})
	public static InfoTable createInfoTableFromParameters( FieldDefinitionCollection fields ) throws Exception {
		
		InfoTable dt = null;
		
		if(fields == null )
			throw new Exception("No Type Provided");
		
		dt = new InfoTable();
		// The table's data shape is whatever fields.toDataShape() builds, and the table has no
		// rows.
		dt.setDataShape( fields.toDataShape() );
		
		return dt;
	}

	
	/**
	 * Build an InfoTable from the specified VTQ
	 * 
	 * @param name		the name of the InfoTable	(Ignored parameter, kept for backwards compatibility)
	 * @param vtq		the VTQ to use for the InfoTable values
	 * @return			an InfoTable with value, timestamp and quality fields, and 1 row
	 * 
	 * @throws Exception	Thrown if an exception occurs while creating this InfoTable
	 */

	@Deprecated
	public static InfoTable createInfoTableFromVTQ(String name, VTQ vtq) throws Exception {
		return createInfoTableFromVTQ(vtq);
	}
	
	/**
	 * Build an InfoTable from the specified VTQ
	 * @param vtq		the VTQ to use for the InfoTable values
	 * @return			an InfoTable with value, timestamp and quality fields, and 1 row
	 * 
	 * @throws Exception	Thrown if an exception occurs while creating this InfoTable
	 */	
	@BrilabexExtensionApiMethod(since={6,6})
	public static InfoTable createInfoTableFromVTQ(VTQ vtq) throws Exception {
		InfoTable table = null;
		
		// Create the data shape
		DataShapeDefinition dataShape = new DataShapeDefinition();
		// The value field takes the base type of the VTQ value, so a VTQ with a null value fails
		// here.
		dataShape.addFieldDefinition(new FieldDefinition(
				"value", 
				vtq.getValue().getBaseType()));
		dataShape.addFieldDefinition(new FieldDefinition(
				"time",
				BaseTypes.DATETIME));
		dataShape.addFieldDefinition(new FieldDefinition(
				"quality", 
				BaseTypes.STRING));
		
		// Create the InfoTable
		table = new InfoTable();
		table.setDataShape(dataShape);
		
		// Create the Values
		ValueCollection values = new ValueCollection();
		values.put("value", vtq.getValue());
		values.put("time", new DatetimePrimitive(vtq.getTime()));
		// Quality is stored as the enum constant's name, in a STRING field.
		values.put("quality", new StringPrimitive(vtq.getQuality().name()));
		
		// Add the row
		table.addRow(values);
		
		return table;
	}

	@Deprecated
	public static InfoTable createInfoTableFromType(String name, RelationshipTypes.BrilabexRelationshipTypes type) throws Exception {
		// This deprecated overload routes to the cloning variant, while the current
		// createInfoTableFromType(type) does not clone.
		return createInfoTableFromTypeWithClone(type);
	}

	public static InfoTable createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes type) throws Exception {
		DataShape ds = DataShapeManager.getInstance().getEntityDirect(type.name());
		if(ds == null){
			throw new Exception("Type not found: [" + type + "]");
		}

		InfoTable t = new InfoTable();
		// This sets ds.getDataShape() without clone(), unlike createInfoTableFromTypeWithClone.
		t.setDataShape(ds.getDataShape());
		return t;
	}

	public static InfoTable createInfoTableFromTypeWithClone(RelationshipTypes.BrilabexRelationshipTypes type) throws Exception {
		DataShape ds = DataShapeManager.getInstance().getEntityDirect(type.name());
		if(ds == null){
			throw new Exception("Type not found: [" + type + "]");
		}

		InfoTable t = new InfoTable();
		t.setDataShape(ds.getDataShape().clone());
		return t;
	}

}
