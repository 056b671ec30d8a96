/*
 * Checked ThingGroupException subtype with a message and optional cause; it adds no state.
 */
package com.brilabex.thinggroups;

public class ThingGroupInvalidMemberException extends ThingGroupException
{
	public ThingGroupInvalidMemberException(String message) {
		super(message);
	}

	public ThingGroupInvalidMemberException(String message, Exception e) {
		super(message, e);
	}
}
