/*
 * Callback contract for a Thing update, given both the old and the new Thing; implementations may
 * throw any exception.
 */
package com.brilabex.things.handlers;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.things.Thing;

@BrilabexExtensionApiClass(since = { 7, 4 })
public interface IThingUpdateHandler {
	@BrilabexExtensionApiMethod(since = { 7, 4 })
	public void handleUpdateThing(Thing oldThing, Thing newThing) throws Exception;
}
