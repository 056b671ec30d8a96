/*
 * Immutable, serializable record of a start or stop operation for a named thing. Its string form
 * joins the two with an asterisk, for example START*Pump1.
 */
package com.brilabex.things.events;

import java.io.Serializable;

public class EventChangeLog implements Serializable {

	private static final long serialVersionUID = -6563945499037384586L;
	private static final String SEPARATOR = "*";

	public enum Operation {
		START,
		STOP
	}

	private final Operation operation;
	private final String thingName;

	public EventChangeLog(Operation operation, String thingName) {
		this.operation = operation;
		this.thingName = thingName;
	}

	public Operation getOperation() {
		return this.operation;
	}

	public String getThingName() {
		return this.thingName;
	}

	@Override
	public String toString() {
		// A null operation throws here, while a null thing name prints as null.
		return this.operation.toString() + SEPARATOR + this.thingName;
	}
}
