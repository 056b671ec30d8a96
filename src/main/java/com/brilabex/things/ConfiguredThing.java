/*
 * A final Thing subclass that adds no members beyond its serialization version.
 */
package com.brilabex.things;

public final class ConfiguredThing extends Thing
{
	
	private static final long serialVersionUID = 1L;
	
}
