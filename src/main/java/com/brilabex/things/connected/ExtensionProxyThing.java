package com.brilabex.things.connected;

import com.brilabex.things.Thing;

/**
 * This is simply a base for Extension Things
 */
public class ExtensionProxyThing extends Thing
{
}
