/*
 * Generic contract for objects carrying a persistence identifier of type T that can be read and
 * assigned.
 */
package com.brilabex.persistence.common;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;

@BrilabexExtensionApiClass(since = { 6, 6 })
public interface IPersistableObject<T>
{
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    T getID();

    public void setID(T id);
}
