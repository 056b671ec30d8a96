/*
 * Callback contract for initializing a Thing, with one overload taking only the thing and one also
 * taking a ContextType; either may throw any exception.
 */
package com.brilabex.things.handlers;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.system.ContextType;
import com.brilabex.things.Thing;

@BrilabexExtensionApiClass(since = { 7, 4 })
public interface IThingInitializeHandler {
	@BrilabexExtensionApiMethod(since = { 7, 4 })
	public void handleInitializeThing(Thing thing) throws Exception;

	@BrilabexExtensionApiMethod(since = {9, 0})
	public void handleInitializeThing(Thing thing, ContextType contextType) throws Exception;
}
