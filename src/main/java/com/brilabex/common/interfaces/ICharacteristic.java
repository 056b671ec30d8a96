package com.brilabex.common.interfaces;

/**
 * Marks a value that an entity owns as one of its characteristics and that is persisted as such
 * (e.g. subscriptions, remote service bindings).
 */
public interface ICharacteristic {
}
