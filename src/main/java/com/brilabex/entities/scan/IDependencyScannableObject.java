package com.brilabex.entities.scan;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;

/**
 * This interface defines the behavior for classes that can be scanned for entity
 * dependencies.
 *
 */
@BrilabexExtensionApiClass(since = {
        8, 5
})
public interface IDependencyScannableObject {

    /**
     * This method should be overridden to specify how the object's internal data
     * should be scanned to determine any entity dependencies.
     *
     * @param context   The context under which the scan will occur. This acts as
     *                  a recipient for the scan outputs. Thus all added outputs
     *                  should be defined in the context.
     * @throws Exception
     */
    void scanDependencies(EntityDependencyContext context) throws Exception;
}
