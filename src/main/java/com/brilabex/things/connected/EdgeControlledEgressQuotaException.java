/*
 * Declares a checked exception that carries only a message, for errors about the edge-controlled
 * egress quota.
 */
package com.brilabex.things.connected;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;

@BrilabexExtensionApiClass(since = {7, 4}, canInstantiate = true)
public class EdgeControlledEgressQuotaException extends Exception {

	// Passes the message straight to Exception.
	public EdgeControlledEgressQuotaException(String message) {
		super(message);
	}
}
