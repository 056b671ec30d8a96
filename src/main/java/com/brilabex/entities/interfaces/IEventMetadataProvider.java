/*
 * Declares lookup of an effective event definition by name, for types that expose event metadata.
 */
package com.brilabex.entities.interfaces;

import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;

@BrilabexExtensionApiClass(since = {6,6})
public interface IEventMetadataProvider {

    @BrilabexExtensionApiMethod(since = {6,6})
	public EventDefinition getEffectiveEventDefinition(String name);

}
