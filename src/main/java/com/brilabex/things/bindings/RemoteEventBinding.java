/*
 * Adds nothing to GenericBinding; it is a distinct binding type that can be instantiated.
 */
package com.brilabex.things.bindings;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;

@BrilabexExtensionApiClass(
  since = {6, 6},
  canInstantiate = true
)
public final class RemoteEventBinding extends GenericBinding {}
