package com.brilabex.things.bindings;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.types.primitives.structs.VTQ;

/**
 * <p><b>PUBLIC API in 8.4</b></p>
 * <p>A target that bound property values are written to.</p>
 * 
 */
@BrilabexExtensionApiClass(since = {8, 4}, canInstantiate = false, canExtendOrImplement = true)
public interface IBindingTarget
{
    // May throw; the caller decides how a failed write is handled.
    @BrilabexExtensionApiMethod(since = {8, 4}, canOverride = true)
    public void write(VTQ value) throws Exception;
    
    // Name of the bound property this target belongs to.
    @BrilabexExtensionApiMethod(since = {8, 4}, canOverride = true)
    public String getPropertyName();
}
