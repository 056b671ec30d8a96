/*
 * Extends the platform's event occurrence with a security context, a trace flag, an alert name and
 * a trigger, and turns it into and back from a one-row InfoTable. A static data shape lists
 * securityContext, alertName and trigger, followed by each field of the base event shape.
 * toInfoTable writes the row built by toValueCollection under that shape, and fromInfoTable reads
 * the same column names back. Helper methods classify the event by its name as post-commit or
 * alert events. equals and hashCode give PostCommitPropertyChange events their own rules and leave
 * every other event to the base class.
 */
package com.brilabex.things.events;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.subsystems.alerts.data.AlertConstants;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.events.EventOccurrence;
import com.brilabex.types.events.EventType;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.Objects;

import org.joda.time.DateTime;

@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate = true)
public class BrilabexEvent extends EventOccurrence implements Cloneable {

	// Shared by all instances and filled once by the static block below, so getDataShape and every
	// toInfoTable call use the same definition.
	private static DataShapeDefinition brilabexEventDataShape = new DataShapeDefinition();
	private SecurityContext _securityContext = null;
	// Boxed Boolean, so setTraceActive may store null and isTraceActive returns it unchanged; a
	// new event starts at false.
	private Boolean _traceActive = false;

	static {
		brilabexEventDataShape.getFields().addFieldDefinition(new FieldDefinition("securityContext", BaseTypes.INFOTABLE));
		brilabexEventDataShape.getFields().addFieldDefinition(new FieldDefinition("alertName", BaseTypes.STRING));
		brilabexEventDataShape.getFields().addFieldDefinition(new FieldDefinition("trigger", BaseTypes.STRING));

		// The three extra fields are added first and the base event fields after them, each as a
		// clone of the base shape's definition.
		for (FieldDefinition fieldDefinition : EventOccurrence.getDataShape().getFields().values()) {
			brilabexEventDataShape.addFieldDefinition(fieldDefinition.clone());
		}
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public BrilabexEvent() {
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public void setSecurityContext(SecurityContext context) {
		_securityContext = context;
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public SecurityContext getSecurityContext() {
		return _securityContext;
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public void setTraceActive(Boolean value) {
		_traceActive = value;
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public Boolean isTraceActive() {
		return _traceActive;
	}

	/**
	 * Whether this event is one that is handled after the transaction commits
	 * (PostCommitPropertyChange) instead of being fired when dispatched.
	 */
	public boolean isPostCommitEvent() {
		// The name is compared ignoring case here, while equals and hashCode compare it exactly,
		// so a name such as "postcommitpropertychange" passes this check but not theirs.
		return EventType.PostCommitPropertyChange.toString().equalsIgnoreCase(getEventName());
	}

	/**
	 * Whether this is an alert event: Alert, AlertAck, AlertReset, AlertDelete or one of the Any
	 * alert events.
	 */
	public boolean isAlertEvent() {
		String eventName = getEventName();
		// Exact, case-sensitive name matches against the four alert event names, with the Any
		// variants delegated to isAnyEvent.
		return AlertConstants.ALERT_EVENT.equals(eventName) || AlertConstants.ALERTACK_EVENT.equals(eventName)
				|| AlertConstants.ALERTRESET_EVENT.equals(eventName) || AlertConstants.ALERTDELETE_EVENT.equals(eventName)
				|| isAnyEvent();
	}

	/**
	 * Whether this is one of the Any alert events (AnyAlert, AnyAlertAck, AnyAlertReset), which are
	 * raised for any property and carry no alert name of their own.
	 */
	public boolean isAnyEvent() {
		String eventName = getEventName();
		return AlertConstants.ANY_ALERT_EVENT.equals(eventName) || AlertConstants.ANY_ALERTACK_EVENT.equals(eventName)
				|| AlertConstants.ANY_ALERTRESET_EVENT.equals(eventName);
	}

	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public BrilabexEvent clone() {
		// Builds a fresh event rather than calling super.clone. The time is rebuilt from its
		// millis, event data is cloned when present, and the security context object is set on the
		// copy as the same reference.
		BrilabexEvent newEvent = new BrilabexEvent();
		newEvent.setEventName(getEventName());
		newEvent.setEventTime(new DateTime(getEventTime().getMillis()));
		newEvent.setSource(getSource());
		newEvent.setSourceType(getSourceType());
		newEvent.setSourceProperty(getSourceProperty());
		newEvent.setAlertName(getAlertName());
		newEvent.setTrigger(getTrigger());

		if (getSecurityContext() != null) {
			newEvent.setSecurityContext(getSecurityContext());
		}

		if (getEventData() != null) {
			newEvent.setEventData(getEventData().clone());
		}

		return newEvent;
	}

	// Starts from the base generic service definition and appends alertName and trigger string
	// parameters after its own.
	public static ServiceDefinition createGenericServiceDefinition() {
		ServiceDefinition serviceDefinition = EventOccurrence.createGenericServiceDefinition();

		serviceDefinition.getParameters().addFieldDefinition(new FieldDefinition("alertName", "Alert name", BaseTypes.STRING));
		serviceDefinition.getParameters().addFieldDefinition(new FieldDefinition("trigger", "Trigger", BaseTypes.STRING));

		return serviceDefinition;
	}

	public InfoTable toInfoTable() {
		InfoTable it = new InfoTable();
		it.setDataShape(brilabexEventDataShape);
		it.addRow(this.toValueCollection());
		return it;
	}

	public static BrilabexEvent fromInfoTable(InfoTable eventInfoTable) {

		BrilabexEvent event = new BrilabexEvent();

		// Only the first row is read. The columns are expected under the names written by
		// toValueCollection, and sourceType is neither written there nor read here.
		ValueCollection vc = eventInfoTable.getFirstRow();

		// securityContext is optional: toValueCollection stores null for it when no context is
		// set, and that null is skipped here.
		InfoTablePrimitive securityContextPrimitive = (InfoTablePrimitive) vc.get("securityContext");
		if (securityContextPrimitive != null) {
			event.setSecurityContext(SecurityContext.fromInfoTable(securityContextPrimitive.getValue()));
		}

		event.setEventName(((StringPrimitive) vc.getPrimitive("eventName")).getStringValue());
		event.setEventTime(((DatetimePrimitive) vc.getPrimitive("eventTime")).getValue());
		event.setSource(((StringPrimitive) vc.getPrimitive("source")).getStringValue());
		event.setSourceProperty(((StringPrimitive) vc.getPrimitive("sourceProperty")).getStringValue());
		event.setAlertName(((StringPrimitive) vc.getPrimitive("alertName")).getStringValue());
		// trigger is read only when the row has a value for it, so a row without a trigger column
		// still converts and leaves the trigger unset.
		if (Objects.nonNull(vc.getPrimitive("trigger"))) {
		  event.setTrigger(((StringPrimitive) vc.getPrimitive("trigger")).getStringValue());
		}

		event.setEventData(((InfoTablePrimitive) vc.getPrimitive("eventData")).getValue());
		return event;
	}

	public static DataShapeDefinition getDataShape() {
		return brilabexEventDataShape;
	}

	public ValueCollection toValueCollection() {
		ValueCollection eventValues = new ValueCollection();

		// The securityContext key is put even when there is no context, with a null value, so the
		// row always has the same set of keys.
		if (_securityContext != null) {
			eventValues.put("securityContext", new InfoTablePrimitive(_securityContext.toInfoTable()));
		} else {
			eventValues.put("securityContext", null);
		}
		eventValues.put("eventName", new StringPrimitive(this.getEventName()));
		eventValues.put("eventTime", new DatetimePrimitive(this.getEventTime()));
		eventValues.put("source", new StringPrimitive(this.getSource()));
		eventValues.put("sourceProperty", new StringPrimitive(this.getSourceProperty()));
		eventValues.put("alertName", new StringPrimitive(this.getAlertName()));
		eventValues.put("trigger", new StringPrimitive(this.getTrigger()));
		eventValues.put("eventData", new InfoTablePrimitive(this.getEventData()));

		return eventValues;
	}

	@Override
	public boolean equals(Object obj) {

		if (obj instanceof BrilabexEvent) {
			BrilabexEvent that = (BrilabexEvent) obj;
			String postPropertyChangeEventName = EventType.PostCommitPropertyChange.toString();

			// Both events must be named exactly PostCommitPropertyChange; then equality depends
			// only on their event descriptors. A mismatch in either name falls through to the base
			// equals.
			if ((postPropertyChangeEventName.equals(this.getEventName())) && postPropertyChangeEventName.equals(that.getEventName())) {
				return this.getEventDescriptor().contentEquals(that.getEventDescriptor());
			}
		}

		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		String postPropertyChangeEventName = EventType.PostCommitPropertyChange.toString();

		// For post-commit events the hash is the hash of the name concatenated with the source,
		// e.g. "PostCommitPropertyChange" plus source "Pump1" hashes
		// "PostCommitPropertyChangePump1".
		if (postPropertyChangeEventName.equals(this.getEventName())) {
			return (this.getEventName() + this.getSource()).hashCode();
		} else {
			return super.hashCode();
		}
	}
}
