package com.brilabex.store;

/* Marker interface: a Store Cache implementing it rejects any attempt to replace its Store. */
public interface Immutable {}
