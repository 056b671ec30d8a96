/*
 * Marker interface with no members, used as the BindingContext map key.
 */
package com.brilabex.dsl.engine.adapters;

public interface ChangeStatePublisher {
}
