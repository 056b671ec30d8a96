/*
 * A hash set of service handlers, so adding an equal handler twice keeps one copy.
 */
package com.brilabex.things.events;

import com.brilabex.handlers.IServiceHandler;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;

import java.util.HashSet;

@BrilabexExtensionApiClass(since = { 8, 4, 0 }, canInstantiate = true)
public final class EventHandlerSet extends HashSet<IServiceHandler> {
}
