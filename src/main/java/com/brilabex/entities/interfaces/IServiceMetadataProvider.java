/*
 * Declares lookup of an effective service definition by name, in parallel with the event-metadata
 * contract in this package.
 */
package com.brilabex.entities.interfaces;

import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;

@BrilabexExtensionApiClass(since = {6,6})
public interface IServiceMetadataProvider {
    
    @BrilabexExtensionApiMethod(since = {6,6})
	public ServiceDefinition getEffectiveServiceDefinition( String name );
   
}
