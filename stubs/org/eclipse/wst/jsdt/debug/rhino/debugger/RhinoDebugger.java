package org.eclipse.wst.jsdt.debug.rhino.debugger;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

/**
 * Stand-in for the Eclipse JSDT Rhino debugger, which no registry serves. It takes the debugger's
 * configuration string ("transport=socket,suspend=n,address=PORT") and watches no context; start()
 * refuses, so no debug port is ever opened.
 */
public class RhinoDebugger implements ContextFactory.Listener {
	private final String configString;

	public RhinoDebugger(String configString) {
		this.configString = configString;
	}

	public void start() throws Exception {
		// The JSDT debugger opens its debug port here.
		throw new UnsupportedOperationException("The JavaScript debugger is not available in this build [" + configString + "]");
	}

	@Override
	public void contextCreated(Context cx) {
		// no debugger attached
	}

	@Override
	public void contextReleased(Context cx) {
		// no debugger attached
	}
}
