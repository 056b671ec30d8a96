/*
 * An ArrayList of IServiceHandler entries under its own name, adding no methods.
 */
package com.brilabex.things.events;

import com.brilabex.handlers.IServiceHandler;

import java.util.ArrayList;

@SuppressWarnings("serial")
public final class EventHandlerList extends ArrayList<IServiceHandler>
{
	// Intentionally Blank
}
