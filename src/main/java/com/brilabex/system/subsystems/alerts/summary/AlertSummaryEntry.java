/*
 * Wraps the AlertRecord and event name taken from an AlertEvent, and exposes the record's source
 * thing, property and alert name. The three names joined by dots form a composite name, built on
 * first use and then cached; it serves as the entry's identity in equals and as its cache key
 * elsewhere. toValueCollection flattens the record into one row with a duration measured against a
 * caller-supplied time.
 */
package com.brilabex.system.subsystems.alerts.summary;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.system.subsystems.alerts.data.AlertEvent;
import com.brilabex.system.subsystems.alerts.data.AlertRecord;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.io.Serializable;

import org.joda.time.DateTime;

public final class AlertSummaryEntry implements Serializable {

	private static final long serialVersionUID = -6085960519814517288L;

	/**
	 * Null until getCompositeName first runs; after that the stored string is returned without
	 * being rebuilt.
	 */
	private String _compositeName;
	private AlertRecord _alertRecord;
	private String eventName;

	public AlertSummaryEntry(AlertEvent alertEvent) {
		_alertRecord = alertEvent.getAlertRecord();
		eventName = alertEvent.getEventName();
	}

	public AlertRecord getAlertRecord() {
		return _alertRecord;
	}

	public String getEventName() {
		return eventName;
	}

	public String getSourceThing() {
		return _alertRecord.getTriggerSourceName();
	}

	public String getSourceProperty() {
		return _alertRecord.getPropertyName();
	}

	/**
	 * For source "Pump1", property "Temp" and alert "High" this yields "Pump1.Temp.High"; a null
	 * part is appended as the text "null".
	 */
	private static String createCompositeName(String source, String property, String alertName) {
		StringBuilder sb = new StringBuilder();

		sb.append(source);
		sb.append('.');

		sb.append(property);
		sb.append('.');

		sb.append(alertName);

		return sb.toString();
	}

	/**
	 * relativeTo is in epoch milliseconds; the summary manager passes one shared "now" for a whole
	 * query.
	 */
	public ValueCollection toValueCollection(long relativeTo) {
		ValueCollection values = new ValueCollection();
		values.put("timestamp", new DatetimePrimitive(_alertRecord.getActiveTime()));
		values.put("source", new StringPrimitive(_alertRecord.getTriggerSourceName()));

		if (StringUtilities.isNonEmpty(getSourceProperty())) {
			values.put("sourceProperty", new StringPrimitive(getSourceProperty()));
		}

		values.putAll(_alertRecord.toBasicValueCollection());

		// Stays 0.0 when the record has no active time; otherwise it becomes a long, e.g.
		// relativeTo 10000 with active time 4000 gives 6000 ms.
		Number duration = 0.0;
		DateTime lastTimeActive = _alertRecord.getActiveTime();

		if (lastTimeActive != null) {
			duration = relativeTo - lastTimeActive.getMillis();
		}

		values.put("duration", new NumberPrimitive(duration));

		return values;
	}

	public String getCompositeName() {
		if (_compositeName == null) {
			_compositeName = createCompositeName(_alertRecord.getTriggerSourceName(), _alertRecord.getPropertyName(),
					_alertRecord.getAlertName());
		}

		return _compositeName;
	}

	@Override
	public boolean equals(Object o) {
		if (o != null) {
			// Two entries are equal when their composite names match, whatever their event names
			// are.
			return ((AlertSummaryEntry) o).getCompositeName().equals(getCompositeName());
		} else {
			return false;
		}
	}
}
