package com.brilabex.types.events;

/**
 * Names of events the platform raises itself. toString gives the event name.
 */
public enum EventType {
	/** Raised after the property changes of a transaction are committed. */
	PostCommitPropertyChange
}
