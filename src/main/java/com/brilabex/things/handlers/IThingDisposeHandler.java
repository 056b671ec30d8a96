/*
 * Callback contract that receives a Thing being disposed; implementations may throw any exception
 * to the caller.
 */
package com.brilabex.things.handlers;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.things.Thing;

@BrilabexExtensionApiClass(since = { 7, 4 })
public interface IThingDisposeHandler {
	@BrilabexExtensionApiMethod(since = { 7, 4 })
	public void handleDisposeThing(Thing thing) throws Exception;
}
