package com.brilabex.types.events;

import com.brilabex.common.utils.StringUtilities;

/**
 * EventDescriptor.java
 * Descriptor used to specify event subscriptions.
 */
public class EventDescriptor {
	/** The event name. */
	private String _eventName = "";
	
	/** The external source. */
	private String _source = "";
	
	/** The external source property. */
	private String _sourceProperty = "";
	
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
			StringBuilder sb = new StringBuilder();
			
			if (StringUtilities.isNonEmpty(_source))	{
				sb.append(_source);
				sb.append(':');
			}
			
			if (StringUtilities.isNonEmpty(_sourceProperty)) {
				sb.append(_sourceProperty);
				sb.append('.');
			}
			
			sb.append(_eventName);
			_eventDescriptor = sb.toString();
		}
		return _eventDescriptor;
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
			// after it is parsed like a local descriptor, and anything past a second colon is
			// ignored.
			String[] mainParts = descriptor.split(":");
			subscriptionDescriptor.setSource(mainParts[0]);
			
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
	
}
