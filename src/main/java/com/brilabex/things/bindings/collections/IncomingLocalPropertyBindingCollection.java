/*
 * Maps a property name to the set of binding targets attached to it and flattens those sets into
 * InfoTable rows of property name, incoming property name and incoming thing name. Only targets
 * that are IncomingLocalPropertyBinding instances produce rows; other target types in a set are
 * skipped.
 */
package com.brilabex.things.bindings.collections;

import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.logging.LogUtilities;
import com.brilabex.things.bindings.IBindingTarget;
import com.brilabex.things.bindings.IncomingLocalPropertyBinding;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public final class IncomingLocalPropertyBindingCollection extends HashMap<String, Set<IBindingTarget>> {
	
	private static final String INCOMING_LOCAL_PROPERTY_BINDING = "IncomingLocalPropertyBinding";
	private static final String INCOMING_THING_NAME = "incomingThingName";
	private static final String INCOMING_PROPERTY_NAME = "incomingPropertyName";
	private static final String PROPERTY_NAME = "propertyName";
	
	public static Logger _logger = LogUtilities.getInstance().getApplicationLogger(IncomingLocalPropertyBindingCollection.class);
	
	// ********************************************************
	// Formatter Methods
	// ********************************************************
	
	
	public InfoTable toInfoTable() throws Exception {
		InfoTable it = null;
		
		// If the data shape cannot be used, an InfoTable with no data shape is used instead, so
		// rows are still added and returned.
		try {
			it = InfoTableInstanceFactory.createInfoTableFromDataShape(INCOMING_LOCAL_PROPERTY_BINDING);
		}
		catch(Exception ex) {
			it = new InfoTable();
		}
		
		// Rows follow the iteration order of the map and of each set, which neither method sorts.
		for(Map.Entry<String, Set<IBindingTarget>> incomingBindings : entrySet()) {
			for (IBindingTarget binding : incomingBindings.getValue()) {
				if (binding instanceof IncomingLocalPropertyBinding) {
					IncomingLocalPropertyBinding incomingLocalPropertyBinding = (IncomingLocalPropertyBinding) binding;
					ValueCollection row = new ValueCollection();
					row.SetStringValue(PROPERTY_NAME, incomingLocalPropertyBinding.getPropertyName());
					row.SetStringValue(INCOMING_PROPERTY_NAME, incomingLocalPropertyBinding.getIncomingPropertyName());
					row.SetStringValue(INCOMING_THING_NAME, incomingLocalPropertyBinding.getIncomingThingName());
					
					it.addRow(row);
				}
			}
		}
		return it;
	}
	
	/**
	 * Builds the same rows as toInfoTable, but only for the targets stored under one key.
	 */
	public InfoTable toInfoTable(String propertyName) throws Exception {
		InfoTable it = null;
		
		try {
			it = InfoTableInstanceFactory.createInfoTableFromDataShape(INCOMING_LOCAL_PROPERTY_BINDING);
		}
		catch(Exception ex) {
			it = new InfoTable();
		}
		
		// An unknown property name is not an error: it is logged as a warning and an empty table
		// is returned.
		if(containsKey(propertyName)) {
			for (IBindingTarget binding : get(propertyName)) {
				if (binding instanceof IncomingLocalPropertyBinding) {
					IncomingLocalPropertyBinding incomingLocalPropertyBinding = (IncomingLocalPropertyBinding) binding;
					ValueCollection row = new ValueCollection();
					row.SetStringValue(PROPERTY_NAME, incomingLocalPropertyBinding.getPropertyName());
					row.SetStringValue(INCOMING_PROPERTY_NAME, incomingLocalPropertyBinding.getIncomingPropertyName());
					row.SetStringValue(INCOMING_THING_NAME, incomingLocalPropertyBinding.getIncomingThingName());
					
					it.addRow(row);
				}
			}
		}
		else {
			_logger.warn("incorrect propertyName - {} provided", propertyName);
		}
		return it;
	}
}
