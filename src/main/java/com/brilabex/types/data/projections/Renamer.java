package com.brilabex.types.data.projections;

import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;

/**
 *  This will change the field name for all of the values in the infotable
 */
public final class Renamer {

	private Renamer(){}

	/**
	 * Changes the table in place and returns the same instance. A row with no value under from
	 * gets no entry under to.
	 */
	public static InfoTable rename(InfoTable t, String from, String to) throws Exception{
		FieldDefinition f = t.getDataShape().getFields().get(from).clone();			// get the field definition
		f.setName(to);																// change the name to the new name
		t.getDataShape().getFields().remove(from);									// remove the old field definition
		t.getDataShape().addFieldDefinition(f);										// add the new field definition
		for (ValueCollection row: t.getRows())
		{
			IPrimitiveType value = row.remove(from);					// return and remove old entry
			if(value != null)
				row.put(to, value);													// change the key to the new key
		}

		return t;
	}
}
