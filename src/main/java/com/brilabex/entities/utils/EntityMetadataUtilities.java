/*
 * Converts metadata definitions and their collections into InfoTables whose column layout comes
 * from the matching relationship type. A single definition becomes a one-row table, a collection
 * becomes one row per value in the order values() yields them, and a thing shape definition
 * becomes one row holding nested tables of its property, service and event definitions. Every
 * conversion that builds a table catches any Exception and returns null instead of throwing. The
 * ordered variants reuse the collection conversions, then sort by the ordinal column.
 */
package com.brilabex.entities.utils;

import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.implementation.ServiceImplementation;
import com.brilabex.implementation.collections.ServiceImplementationCollection;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.ThingShapeDefinition;
import com.brilabex.metadata.collections.EventDefinitionCollection;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.metadata.collections.PropertyDefinitionCollection;
import com.brilabex.metadata.collections.ServiceDefinitionCollection;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.subscriptions.Subscription;
import com.brilabex.subscriptions.collections.SubscriptionCollection;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.primitives.InfoTablePrimitive;

public final class EntityMetadataUtilities {

	/**
	 * Creates an empty table shaped for event definitions and adds the definition's own value
	 * collection as its only row; the field, service and property versions below do the same with
	 * their own types.
	 */
	public static InfoTable toInfoTable(EventDefinition eventDefinition) {
		try {
			InfoTable it = InfoTableInstanceFactory.createInfoTableFromType(
					RelationshipTypes.BrilabexRelationshipTypes.EventDefinition);
			it.addRow(eventDefinition.toValueCollection());
			return it;
		} catch (Exception ex) {
			return null;
		}
	}
	
	public static InfoTable toInfoTable(FieldDefinition fieldDefinition) {
		try {
			InfoTable it = InfoTableInstanceFactory.createInfoTableFromType(
					RelationshipTypes.BrilabexRelationshipTypes.FieldDefinition);
			it.addRow(fieldDefinition.toValueCollection());
			return it;
		} catch (Exception ex) {
			return null;
		}
	}

	public static InfoTable toInfoTable(ServiceDefinition serviceDefinition) {
		try {
			InfoTable it = InfoTableInstanceFactory.createInfoTableFromType(
					RelationshipTypes.BrilabexRelationshipTypes.ServiceDefinition);
			it.addRow(serviceDefinition.toValueCollection());
			return it;
		} catch (Exception ex) {
			return null;
		}
	}

	public static InfoTable toInfoTable(PropertyDefinition propertyDefinition) {
		try {
			InfoTable it = InfoTableInstanceFactory.createInfoTableFromType(
					RelationshipTypes.BrilabexRelationshipTypes.PropertyDefinition);
			it.addRow(propertyDefinition.toValueCollection());
			return it;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Unlike the other single-definition versions, the row comes from toValueCollection in this
	 * class rather than from the definition itself, and the layout is the ThingShape relationship
	 * type.
	 */
	public static InfoTable toInfoTable(ThingShapeDefinition thingShapeDefinition) {
		try {
			InfoTable it = InfoTableInstanceFactory.createInfoTableFromType(
					RelationshipTypes.BrilabexRelationshipTypes.ThingShape);
			it.addRow(toValueCollection(thingShapeDefinition));
			return it;
		} catch (Exception ex) {
			return null;
		}
	}
	
	/**
	 * An empty collection gives a table with no rows; an exception from any single row abandons
	 * the whole table and returns null, so no partly filled table is returned.
	 */
	public static InfoTable toInfoTable (ServiceDefinitionCollection collection) {

		try {
			InfoTable it = InfoTableInstanceFactory.createInfoTableFromType(
					RelationshipTypes.BrilabexRelationshipTypes.ServiceDefinition);

            for (ServiceDefinition definition : collection.values()) {
            	it.addRow(definition.toValueCollection());
            }
			return it;
		} catch (Exception ex) {
			return null;
		}		
	}

	public static InfoTable toInfoTable (PropertyDefinitionCollection collection) {

		try {
			InfoTable it = InfoTableInstanceFactory.createInfoTableFromType(
					RelationshipTypes.BrilabexRelationshipTypes.PropertyDefinition);

            for (PropertyDefinition definition : collection.values()) {
            	it.addRow(definition.toValueCollection());
            }
			return it;
		} catch (Exception ex) {
			return null;
		}		
	}

	public static InfoTable toInfoTable (EventDefinitionCollection collection) {

		try {
			InfoTable it = InfoTableInstanceFactory.createInfoTableFromType(
					RelationshipTypes.BrilabexRelationshipTypes.EventDefinition);

            for (EventDefinition definition : collection.values()) {
            	it.addRow(definition.toValueCollection());
            }
			return it;
		} catch (Exception ex) {
			return null;
		}		
	}
	
	public static InfoTable toInfoTable (FieldDefinitionCollection collection) {

		try {
			InfoTable it = InfoTableInstanceFactory.createInfoTableFromType(
					RelationshipTypes.BrilabexRelationshipTypes.FieldDefinition);

            for (FieldDefinition definition : collection.values()) {
            	it.addRow(definition.toValueCollection());
            }
			return it;
		} catch (Exception ex) {
			return null;
		}		
	}
	
	/**
	 * Same one-row-per-entry pattern, laid out by the ServiceImplementation relationship type.
	 */
	public static InfoTable toInfoTable(ServiceImplementationCollection collection) {
		try {
			InfoTable it = InfoTableInstanceFactory.createInfoTableFromType(
					RelationshipTypes.BrilabexRelationshipTypes.ServiceImplementation);

            for (ServiceImplementation serviceImplementation : collection.values()) {
            	it.addRow(serviceImplementation.toValueCollection());
            }
			return it;
		} catch (Exception ex) {
			return null;
		}		
	}


	/**
	 * Same pattern again, with each row taken from a Subscription's own value collection and the
	 * Subscription relationship type as the layout.
	 */
	public static InfoTable toInfoTable(SubscriptionCollection collection) {
		try {
			InfoTable it = InfoTableInstanceFactory.createInfoTableFromType(
					RelationshipTypes.BrilabexRelationshipTypes.Subscription);

            for (Subscription serviceImplementation : collection.values()) {
            	it.addRow(serviceImplementation.toValueCollection());
            }
			return it;
		} catch (Exception ex) {
			return null;
		}		
	}
	
	/**
	 * Builds the unsorted table first, then sorts its rows in place with a GenericSorter on the
	 * ordinal column with the flag set to true; the same table object is returned.
	 */
	public static InfoTable toOrderedInfoTable(PropertyDefinitionCollection collection) {
		InfoTable it = toInfoTable(collection);
		it.sortRows(new GenericSorter("ordinal", true));
		return it;
	}

	public static InfoTable toOrderedInfoTable(FieldDefinitionCollection collection) {
		InfoTable it = toInfoTable(collection);
		it.sortRows(new GenericSorter("ordinal", true));
		return it;
	}
	
	/**
	 * Each of the three entries is keyed by the relationship type's enum name and wraps a whole
	 * nested table built by the matching collection conversion, so the result is one row holding
	 * three sub-tables.
	 */
	public static ValueCollection toValueCollection(ThingShapeDefinition definition) {
		ValueCollection values = new ValueCollection();

		values.put(RelationshipTypes.BrilabexRelationshipTypes.PropertyDefinitions.name(), 
				new InfoTablePrimitive(toInfoTable(definition.getPropertyDefinitions())));
		values.put(RelationshipTypes.BrilabexRelationshipTypes.ServiceDefinitions.name(), 
				new InfoTablePrimitive(toInfoTable(definition.getServiceDefinitions())));
		values.put(RelationshipTypes.BrilabexRelationshipTypes.EventDefinitions.name(), 
				new InfoTablePrimitive(toInfoTable(definition.getEventDefinitions())));		

		return values;
	}

}
