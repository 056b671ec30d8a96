package com.brilabex.types.data.projections;

import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;

/**
 *  A straightforward approach to doing a union operation
 *  
 *  It is not guaranteed that this method will retain order by content.  
 */
public final class Union {

	private Union() {}

	/**
	 * Every t1 field must exist in t2 with a compatible type. Extra t2 fields are not checked and
	 * are not in the result's shape. The result is a clone of t1 with t2's row objects appended,
	 * duplicates included.
	 */
	public static InfoTable union(InfoTable t1, InfoTable t2) throws Exception {
		//First verify types between the two are compatible
		for (FieldDefinition field : t1.getDataShape().getFields().values()) {
			FieldDefinition f2 = t2.getDataShape().getFieldDefinition(field.getName());
			if (f2 == null)
				throw new Exception("Unable to Execute Union: Field [" + field.getName() + "] was not found in both infotables");
			if (!BaseTypes.areCompatible(f2.getBaseType(), field.getBaseType()))
				throw new Exception("Unable to Execute Union: Field [" + field.getName() + "] has incompatible data types between the infotables");
		}		

		InfoTable result = t1.clone();

		//Append all of the rows from the second table into the result
		result.getRows().addAll(t2.getRows());

		return result;
	}
}
