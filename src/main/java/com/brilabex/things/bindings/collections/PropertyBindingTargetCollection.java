/*
 * A final HashMap from String keys to IBindingTarget values, marked as an extension API class that
 * callers may instantiate.
 */
package com.brilabex.things.bindings.collections;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.things.bindings.IBindingTarget;

import java.util.HashMap;

@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate = true)
public final class PropertyBindingTargetCollection extends HashMap<String, IBindingTarget>
{
    public PropertyBindingTargetCollection()
    {
        super();
    }
}
