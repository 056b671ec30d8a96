/*
 * Declares how a persistable entity runs services and exposes their definitions and mappings. Each
 * request is given as a service name with a ValueCollection of parameters and returns an
 * InfoTable. A plain path, an API path and direct variants exist, and the direct ones accept
 * either a name or a ServiceDefinition. Definitions can be listed in full, public-only, or fetched
 * by name, and mappings alike.
 */
package com.brilabex.entities.interfaces;

import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.ServiceMapping;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.collections.ServiceDefinitionCollection;
import com.brilabex.metadata.collections.ServiceMappingCollection;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

@BrilabexExtensionApiClass(since = {6,6})
public interface IServiceProvider extends IPersistable {

    // Extensions may override this, but the annotation requires any override to call super.
    @BrilabexExtensionApiMethod(since = {6,6},
        canOverride = true,
        requiresSuper = true)
    InfoTable processServiceRequest( String name, ValueCollection params ) throws Exception;

    // Carries the same override rule as processServiceRequest, requiring the override to call
    // super.
    @BrilabexExtensionApiMethod(since = {7,2,0},
                                 canOverride = true,
                                 requiresSuper = true)
    InfoTable processAPIServiceRequest( String name, ValueCollection params ) throws Exception;
    
    @BrilabexExtensionApiMethod(since = {6,6})
    ServiceDefinition getInstanceServiceDefinition( String name );
    
    @BrilabexExtensionApiMethod(since = {6,6})
    ServiceDefinitionCollection getInstanceServiceDefinitions();
    
    @BrilabexExtensionApiMethod(since = {6,6})
    ServiceDefinitionCollection getInstancePublicServiceDefinitions();
    
    ServiceMapping getInstanceServiceMapping(String _sName);

    ServiceMappingCollection getInstanceServiceMappings();

    InfoTable processServiceRequestDirect(String name, ValueCollection params) throws Exception;
    
    // Overload that accepts an already resolved ServiceDefinition instead of a name.
    InfoTable processServiceRequestDirect(ServiceDefinition _sDef, ValueCollection params) throws Exception;
}
