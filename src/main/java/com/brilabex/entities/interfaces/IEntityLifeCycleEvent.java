/*
 * Supplies a lifecycle hook whose default body does nothing, so implementers override it only to
 * react.
 */
package com.brilabex.entities.interfaces;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;

@BrilabexExtensionApiClass(since = {8,5})
public interface IEntityLifeCycleEvent {
    default void applyLifeCycleEvent(){
        // do nothing here
    }
}
