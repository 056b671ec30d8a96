package com.brilabex.types.events;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;

/**
 * EventDescriptor.java
 * Descriptor used to specify event subscriptions.
 */
public class EventDescriptor implements IDiffableObject {
	/** The event name. */
	private String _eventName = "";
	
	/** The external source. */
	private String _source = "";
	
	/** The external source property. */
	private String _sourceProperty = "";
	
	/** The type of entity the source is. */
	private BrilabexRelationshipTypes _sourceType = BrilabexRelationshipTypes.Thing;
	
	/** The alert, for an alert event; empty or null for any alert. */
	private String _alertName = "";
	
	/** The trigger that raised the event (a workflow trigger id); empty for any. */
	private String _trigger = "";
	
	/** The full descriptor. */
	private String _eventDescriptor = null;
	
	/** The local descriptor. */
	private String _localEventDescriptor = null;
	
	/**
	 * Gets the source.
	 *
	 * @return the source
	 */
	public String getSource() {
		return _source;
	}

	/**
	 * Gets the event name.
	 *
	 * @return the event name
	 */
	public String getEventName() {
		return _eventName;
	}

	/**
	 * Gets the source property.
	 *
	 * @return the source property
	 */
	public String getSourceProperty() {
		return _sourceProperty;
	}

	/**
	 * Sets the source.
	 *
	 * @param value the new source
	 */
	public void setSource(String value) {
		_source = value;
		// Only the full descriptor includes the source, so the cached local descriptor stays valid
		// and is not reset here.
		_eventDescriptor = null;
	}

	/**
	 * Sets the event name.
	 *
	 * @param value the new event name
	 */
	public void setEventName(String value) {
		_eventName = value;
		_eventDescriptor = null;
		_localEventDescriptor = null;
	}

	public BrilabexRelationshipTypes getSourceType() {
		return _sourceType;
	}

	public void setSourceType(BrilabexRelationshipTypes value) {
		_sourceType = value;
	}

	public String getAlertName() {
		return _alertName;
	}

	/**
	 * Sets the alert name. The full descriptor carries it, so the cached one is reset.
	 */
	public void setAlertName(String value) {
		_alertName = value;
		_eventDescriptor = null;
	}

	public String getTrigger() {
		return _trigger;
	}

	/**
	 * Sets the trigger. The full descriptor carries it, so the cached one is reset.
	 */
	public void setTrigger(String value) {
		_trigger = value;
		_eventDescriptor = null;
	}

	/**
	 * Checks if is property event.
	 *
	 * @return true, if is property event; false otherwise
	 */
	public boolean isPropertyEvent() {
		return StringUtilities.isNonEmpty(_sourceProperty);
	}

	/**
	 * Sets the source property.
	 *
	 * @param value the new source property
	 */
	public void setSourceProperty(String value) {
		_sourceProperty = value;
		_eventDescriptor = null;
		_localEventDescriptor = null;
	}
	
	/**
	 * Gets the event descriptor.
	 *
	 * @return the event descriptor
	 */
	public String getEventDescriptor() {
		// Built on first use and cached until a setter resets it to null. The format is
		// source:property.event, and empty parts are left out. For example, source "T1", property
		// "Temp" and event "Changed" give "T1:Temp.Changed".
		if (null == _eventDescriptor) {
			_eventDescriptor = buildEventDescriptorString(_sourceType, _source, _eventName, _sourceProperty, _alertName, _trigger);
		}
		return _eventDescriptor;
	}
	
	/**
	 * Builds the full descriptor source:property.event, with empty parts left out, followed by
	 * ":alertName" for a given alert and ":trigger" for a given trigger. For example, source "T1",
	 * property "Temp", event "Alert" and alert "High" give "T1:Temp.Alert:High". The source type
	 * does not appear in the text.
	 */
	public static String buildEventDescriptorString(BrilabexRelationshipTypes sourceType, String source, String eventName, String sourceProperty, String alertName, String trigger) {
		StringBuilder sb = new StringBuilder();
		
		if (StringUtilities.isNonEmpty(source))	{
			sb.append(source);
			sb.append(':');
		}
		
		if (StringUtilities.isNonEmpty(sourceProperty)) {
			sb.append(sourceProperty);
			sb.append('.');
		}
		
		sb.append(eventName);
		
		if (StringUtilities.isNonEmpty(alertName) || StringUtilities.isNonEmpty(trigger)) {
			sb.append(':');
			if (StringUtilities.isNonEmpty(alertName)) {
				sb.append(alertName);
			}
		}
		
		if (StringUtilities.isNonEmpty(trigger)) {
			sb.append(':');
			sb.append(trigger);
		}
		return sb.toString();
	}
	
	/**
	 * Gets the local event descriptor.
	 *
	 * @return the local event descriptor
	 */
	public String getLocalEventDescriptor() {
		if (null == _localEventDescriptor) {
			StringBuilder sb = new StringBuilder();
						
			if (StringUtilities.isNonEmpty(_sourceProperty)) {
				sb.append(_sourceProperty);
				sb.append('.');
			}
			
			sb.append(_eventName);
			_localEventDescriptor = sb.toString();
		}
		return _localEventDescriptor;
	}
	
	/**
	 * From local descriptor.
	 *
	 * @param descriptor the descriptor
	 * @return the event descriptor
	 */
	public static EventDescriptor fromLocalDescriptor(String descriptor) {
		EventDescriptor subscriptionDescriptor = new EventDescriptor();
		
		if (StringUtilities.isNonEmpty(descriptor)) {
			// A name with no dot becomes the event name alone. With dots, the first piece is the
			// property and the second is the event, and any later pieces are dropped. Null or
			// empty input yields a descriptor with every field empty.
			String[] parts = descriptor.split("\\.");
			if (1 == parts.length) {
				subscriptionDescriptor.setEventName(parts[0]);
			}
			else {
				subscriptionDescriptor.setSourceProperty(parts[0]);
				subscriptionDescriptor.setEventName(parts[1]);
			}
		}
		return subscriptionDescriptor;		
	}
	
	/**
	 * From external descriptor.
	 *
	 * @param descriptor the descriptor
	 * @return the event descriptor
	 */
	public static EventDescriptor fromExternalDescriptor(String descriptor) {
		EventDescriptor subscriptionDescriptor = new EventDescriptor();
		
		if (StringUtilities.isNonEmpty(descriptor)) {
			// Expects at least one colon. The text before the first colon is the source. The text
			// after it is parsed like a local descriptor, the text after a second colon is the
			// alert name, the text after a third colon is the trigger, and anything past a fourth
			// colon is ignored.
			String[] mainParts = descriptor.split(":");
			subscriptionDescriptor.setSource(mainParts[0]);
			if (mainParts.length > 2) {
				subscriptionDescriptor.setAlertName(mainParts[2]);
			}
			if (mainParts.length > 3) {
				subscriptionDescriptor.setTrigger(mainParts[3]);
			}
			
			String[] parts = mainParts[1].split("\\.");
			if (1 == parts.length) {
				subscriptionDescriptor.setEventName(parts[0]);
			}
			else {
				subscriptionDescriptor.setSourceProperty(parts[0]);
				subscriptionDescriptor.setEventName(parts[1]);
			}
		}
		return subscriptionDescriptor;		
	}
	
	/**
	 * Compares source, source type, source property, event name, alert name and trigger, each reported
	 * under this descriptor's full text. Any other kind of object gives no differences.
	 */
	@Override
	public DifferenceCollection getDifferences(IDiffableObject other) {
		DifferenceCollection difference = new DifferenceCollection();
		if (other instanceof EventDescriptor) {
			EventDescriptor otherDescriptor = (EventDescriptor) other;
			String ownerName = getEventDescriptor();
			String ownerType = getClass().getSimpleName();
			difference.checkStringDifference(getSource(), otherDescriptor.getSource(), "source", ownerName, ownerType, true);
			difference.checkDifference(getSourceType(), otherDescriptor.getSourceType(), "sourceType", ownerName, ownerType);
			difference.checkStringDifference(getSourceProperty(), otherDescriptor.getSourceProperty(), "sourceProperty", ownerName, ownerType, true);
			difference.checkStringDifference(getEventName(), otherDescriptor.getEventName(), "eventName", ownerName, ownerType, true);
			difference.checkStringDifference(getAlertName(), otherDescriptor.getAlertName(), "alertName", ownerName, ownerType, true);
			difference.checkStringDifference(getTrigger(), otherDescriptor.getTrigger(), "trigger", ownerName, ownerType, true);
		}
		return difference;
	}
}
