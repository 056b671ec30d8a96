package com.brilabex.types.properties.collections;

import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.VariantPrimitive;
import com.brilabex.types.properties.PropertyValue;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Pending updates of one thing, keyed by property name.
 */
public class PendingPropertyUpdatesByProperty extends ConcurrentHashMap<String, PropertyValueList> {
	private static final long serialVersionUID = 1L;

	/**
	 * For a folded property: the update replaces whatever is pending for that property.
	 */
	public synchronized void setPropertyUpdate(PropertyValue value) {
		computeIfAbsent(value.getName(), name -> new PropertyValueList()).replaceWith(value);
	}

	/**
	 * For a property that is not folded: the update is queued behind the ones pending.
	 */
	public synchronized void queuePropertyUpdate(PropertyValue value) {
		computeIfAbsent(value.getName(), name -> new PropertyValueList()).queue(value);
	}

	/**
	 * True when any property has an update pending.
	 */
	public boolean hasPendingUpdates() {
		for (PropertyValueList values : values()) {
			if (!values.isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Moves the pending updates into a new collection, which holds only the properties that had
	 * updates. A drained property keeps its (now empty) entry here, so a failed send can put the
	 * updates back through replaceInQueue; entries that were already empty are removed.
	 */
	public synchronized PendingPropertyUpdatesByProperty drainPendingPropertyUpdates() {
		PendingPropertyUpdatesByProperty drained = new PendingPropertyUpdatesByProperty();
		Iterator<Map.Entry<String, PropertyValueList>> entries = entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry<String, PropertyValueList> entry = entries.next();
			PropertyValueList values = entry.getValue().drain();
			if (values.isEmpty()) {
				entries.remove();
			}
			else {
				drained.put(entry.getKey(), values);
			}
		}
		return drained;
	}

	/**
	 * Puts drained updates back ahead of those queued since the drain.
	 */
	public synchronized void replacePropertyUpdates(PendingPropertyUpdatesByProperty drained) {
		for (Map.Entry<String, PropertyValueList> entry : drained.entrySet()) {
			computeIfAbsent(entry.getKey(), name -> new PropertyValueList()).replaceInQueue(entry.getValue());
		}
	}

	/**
	 * One NamedVTQ row (name, value, time, quality) per pending update, in queue order within a
	 * property. The value is sent as a variant so the receiver can restore its type.
	 */
	public InfoTable toInfoTable() {
		InfoTable it = new InfoTable();
		it.addField(new FieldDefinition("name", BaseTypes.STRING));
		it.addField(new FieldDefinition("value", BaseTypes.VARIANT));
		it.addField(new FieldDefinition("time", BaseTypes.DATETIME));
		it.addField(new FieldDefinition("quality", BaseTypes.STRING));

		for (PropertyValueList values : values()) {
			synchronized (values) {
				for (PropertyValue value : values) {
					ValueCollection row = new ValueCollection();
					row.put("name", new StringPrimitive(value.getName()));
					row.put("value", new VariantPrimitive(value.getValue()));
					row.put("time", new DatetimePrimitive(value.getTime()));
					row.put("quality", new StringPrimitive(value.getQuality().name()));
					it.addRow(row);
				}
			}
		}
		return it;
	}
}
