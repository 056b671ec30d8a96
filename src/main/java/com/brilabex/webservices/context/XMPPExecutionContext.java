/*
 * Declares a final execution context that adds nothing to GenericExecutionContext's inherited
 * behavior.
 */
package com.brilabex.webservices.context;

public final class XMPPExecutionContext extends GenericExecutionContext {
}
