/*
 * Maps an entity name to its differences for one entity type and turns the whole map into
 * InfoTables. toInfoTable nests each entry's full differences as a table. toSimpleInfoTable keeps
 * only the first difference's type as a description. Both depend on setEntityType being called
 * first, because each row reads the type.
 */
package com.brilabex.entities.collections;

import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.diff.Difference;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

public class EntityDifferenceCollection extends HashMap<String, DifferenceCollection> {
	/**
	 * Shared by every row built from this map; it stays null until setEntityType is called.
	 */
	private BrilabexRelationshipTypes _entityType;
	
	public EntityDifferenceCollection() {
		
	}
	
	public BrilabexRelationshipTypes getEntityType() {
		return _entityType;
	}
	
	public void setEntityType(BrilabexRelationshipTypes entityType) {
		_entityType = entityType;
	}
	
	public InfoTable toInfoTable() {
		InfoTable it = null;
		try {
			// If the data shape cannot be loaded, an InfoTable with no field definitions is used
			// instead.
			it = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityDifference");
		} catch(Exception eCreate) {
			it = new InfoTable();
		}
		
		Iterator<Entry<String, DifferenceCollection>> entityIter = this.entrySet().iterator();
		while(entityIter.hasNext()) {
			Entry<String, DifferenceCollection> entry = entityIter.next();
			ValueCollection values = new ValueCollection();
			
			try {
				values.SetStringValue("name",entry.getKey());
				// With no entity type set, toString throws here, the catch below skips the row,
				// and the table comes back with no rows.
				values.SetStringValue("entityType", this.getEntityType().toString());
				// Each entry's DifferenceCollection becomes its own InfoTable, nested in the
				// difference field.
				values.SetInfoTableValue("difference", entry.getValue().toInfoTable());
				it.addRow(values);
			}catch(Exception ex) {
				
			}
			
		}				
		
		return it;
	}
	
	public InfoTable toSimpleInfoTable() {
		InfoTable it = null;
		try {
			it = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityReferenceWithDescription");
		} catch(Exception eCreate) {
			it = new InfoTable();
		}
		
		Iterator<Entry<String, DifferenceCollection>> entityIter = this.entrySet().iterator();
		while(entityIter.hasNext()) {
			Entry<String, DifferenceCollection> entry = entityIter.next();
			ValueCollection values = new ValueCollection();
			
			try {
				values.SetStringValue("name",entry.getKey());
				values.SetStringValue("type", this.getEntityType().toString());
				DifferenceCollection diff = entry.getValue();
				// An empty difference list still gives a row, just with no description field.
				if(diff.size() > 0) {
					// Only the first difference is used. With entries [CHANGE, ADD], the
					// description is CHANGE.
					values.SetStringValue("description",diff.get(0).getDiffType().toString());
				}
				
				it.addRow(values);
			}catch(Exception ex) {
				
			}
			
		}
		
		return it;
	}

}
