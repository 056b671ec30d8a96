package com.brilabex.common.interfaces;

/**
 * Marker interface for interfaces that are not to be exposed for scripting.
 */
public interface INotScriptFriendly
{
}
