package com.brilabex.types.events;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import org.joda.time.DateTime;

/**
 * EventOccurrence.java
 * Encapsulates the data associated with an event occurrence.
 */
public class EventOccurrence extends EventDescriptor {
	
	/** The data shape. */
	static DataShapeDefinition dataShape = new DataShapeDefinition();
	
	/** The _event time. */
	private DateTime _eventTime = new DateTime();
	
	/** The _data. */
	private InfoTable _data = null;
	
	// Static data shape definition for Event occurrences
	static {
		// These field names must match the keys getPayload puts, because getPayloadAsInfoTable
		// adds that payload as a row under this shape. One static instance serves every
		// occurrence.
		dataShape.getFields().addFieldDefinition(new FieldDefinition("eventName", BaseTypes.STRING));
		dataShape.getFields().addFieldDefinition(new FieldDefinition("eventTime", BaseTypes.DATETIME));
		dataShape.getFields().addFieldDefinition(new FieldDefinition("source", BaseTypes.STRING));
		dataShape.getFields().addFieldDefinition(new FieldDefinition("sourceProperty", BaseTypes.STRING));
		dataShape.getFields().addFieldDefinition(new FieldDefinition("eventData", BaseTypes.INFOTABLE));
	}
	
	/**
	 * Instantiates a new event occurrence.
	 */
	public EventOccurrence() {
		
	}
	
	/**
	 * Instantiates a new event occurrence.
	 *
	 * @param eventName the event name
	 * @param source the source
	 * @param sourceProperty the source property
	 * @param eventTime the event time
	 * @param data the data
	 */
	public EventOccurrence(String eventName, String source, String sourceProperty, DateTime eventTime, ValueCollection data) {
		this.setEventName(eventName);
		
		// Null source or property is skipped, so the empty-string defaults from EventDescriptor
		// remain.
		if (null != source) {
			this.setSource(source);
		}
		
		if (null != sourceProperty) {
			this.setSourceProperty(sourceProperty);
		}
		
		_eventTime = eventTime;
		// data must not be null. It is converted to an InfoTable once, at construction.
		_data = data.toInfoTable();
	}

	/**
	 * Instantiates a new event occurrence.
	 *
	 * @param eventName the event name
	 * @param eventTime the event time
	 * @param data the data
	 */
	public EventOccurrence(String eventName, DateTime eventTime, ValueCollection data) {
		this.setEventName(eventName);
		_eventTime = eventTime;
		_data = data.toInfoTable();
	}

	/**
	 * Sets the event time.
	 *
	 * @param value the new event time
	 */
	public void setEventTime(DateTime value) {
		_eventTime = value;
	}
	
	/**
	 * Gets the event time.
	 *
	 * @return the event time
	 */
	public DateTime getEventTime() {
		return _eventTime;
	}
	
	/**
	 * Sets the event data.
	 *
	 * @param value the new event data
	 */
	public void setEventData(InfoTable value) {
		_data = value;
	}
	
	/**
	 * Gets the event data.
	 *
	 * @return the event data
	 */
	public InfoTable getEventData() {
		return _data;
	}
	
	/**
	 * Creates the generic service definition.
	 *
	 * @return the service definition
	 */
	public static ServiceDefinition createGenericServiceDefinition() {
		ServiceDefinition serviceDefinition = new ServiceDefinition();
		
		// Same names as the data shape fields, so that a handler script sees eventData too.
		serviceDefinition.getParameters().addFieldDefinition(new FieldDefinition("eventName", "Event name", BaseTypes.STRING));
		serviceDefinition.getParameters().addFieldDefinition(new FieldDefinition("eventTime", "Event timestamp", BaseTypes.DATETIME));
		serviceDefinition.getParameters().addFieldDefinition(new FieldDefinition("source", "Source thing name", BaseTypes.STRING));
		serviceDefinition.getParameters().addFieldDefinition(new FieldDefinition("sourceProperty", "Source Property (for data change events)", BaseTypes.STRING));
		serviceDefinition.getParameters().addFieldDefinition(new FieldDefinition("eventData", "Event data", BaseTypes.INFOTABLE));
		
		return serviceDefinition;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	public EventOccurrence clone() {
		EventOccurrence newEvent = new EventOccurrence();
		newEvent.setEventName(this.getEventName());
		newEvent.setEventTime(new DateTime(this.getEventTime()));
		newEvent.setSource(this.getSource());
		newEvent.setSourceProperty(this.getSourceProperty());
		
		// Event data may be null. In that case the copy keeps null rather than a cloned table.
		if (null != this.getEventData()) {
			newEvent.setEventData(this.getEventData().clone());
		}

		return newEvent;
	}

	/**
	 * Gets the data shape.
	 *
	 * @return the data shape
	 */
	public static DataShapeDefinition getDataShape() {
		// Returns the shared static instance, so any change made through it is seen by every
		// occurrence.
		return dataShape;
	}
	
	/**
	 * Gets the payload as info table.
	 *
	 * @return the payload as info table
	 */
	public InfoTable getPayloadAsInfoTable() {
		// A one-row table holding this occurrence's payload under the shared data shape.
		InfoTable it = new InfoTable();
		it.setDataShape(getDataShape());
		it.addRow(getPayload());
		return it;
	}
	
	/**
	 * Gets the payload.
	 *
	 * @return the payload
	 */
	public ValueCollection getPayload() {
		ValueCollection eventValues = new ValueCollection();

		eventValues.put("eventName", new StringPrimitive(getEventName()));
		eventValues.put("eventTime", new DatetimePrimitive(_eventTime));
		eventValues.put("source", new StringPrimitive(getSource()));
		eventValues.put("sourceProperty", new StringPrimitive(getSourceProperty()));
		eventValues.put("eventData", new InfoTablePrimitive(_data));
		
		return eventValues;
	}
}
