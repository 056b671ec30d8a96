/*
 * Unchecked, so the parent-expansion lambda can throw it; carries a message and optional cause.
 */
package com.brilabex.thinggroups;

public class ThingGroupGetInheritedVisibilityPermissionsException extends RuntimeException
{
	public ThingGroupGetInheritedVisibilityPermissionsException(String message) {
		super(message);
	}
	
	public ThingGroupGetInheritedVisibilityPermissionsException(String message, Exception e) {
		super(message, e);
	}
}
