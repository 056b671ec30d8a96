package com.brilabex.sdk.impl.client;

/**
 * Marks the factory of the wire-level requests an always-on endpoint uses for its protocol
 * version.
 */
public interface RawRequestFactory {
}
