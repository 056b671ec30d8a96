/*
 * Names of built-in handler types; the Reflection value matches
 * ReflectionServiceHandler.HANDLER_NAME.
 */
package com.brilabex.handlers;

public final class SystemHandlers {

	public static final String EXTENSION_HANDLER = "Extension";
	public static final String REFLECTION_HANDLER = "Reflection";
	public static final String SCRIPT_HANDLER = "Script";
}
