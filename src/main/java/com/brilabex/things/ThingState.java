/*
 * Enumerates six Thing states: on, off, disabled, starting, stopping, error.
 */
package com.brilabex.things;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;

@BrilabexExtensionApiClass(since = {6, 6})
public enum ThingState
{
	ON,
	OFF,
	DISABLED,
	STARTING, 
	STOPPING, 
	ERROR;
}
