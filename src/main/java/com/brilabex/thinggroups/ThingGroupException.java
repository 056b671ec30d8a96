/*
 * Checked base exception for ThingGroup errors, carrying a message, a cause, or both.
 */
package com.brilabex.thinggroups;

public class ThingGroupException extends Exception
{
	public ThingGroupException(String message) {
		super(message);
	}

	public ThingGroupException(Exception e) {
		super(e);
	}

	public ThingGroupException(String message, Exception e) {
		super(message, e);
	}
}
