/*
 * Checked ThingGroupException subtype, declared by the direct-parents cache lookup, with message
 * and optional cause.
 */
package com.brilabex.thinggroups;

public class ThingGroupGetParentException extends ThingGroupException
{
	public ThingGroupGetParentException(String message) {
		super(message);
	}

	public ThingGroupGetParentException(String message, Exception e) {
		super(message, e);
	}
}
