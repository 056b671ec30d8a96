/*
 * Names the context an operation runs in: NONE for ordinary work, STARTUP or SHUTDOWN, and three
 * kinds of patch; each predicate tests one value or group of values.
 */
package com.brilabex.system;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;

@BrilabexExtensionApiClass(since = {9,0})
public enum ContextType
{
    NONE, STARTUP, SHUTDOWN, PATCH_CREATE, PATCH_DELETE, PATCH_UPDATE;
    
    @BrilabexExtensionApiMethod(since = {9,0})
    public boolean isSecondaryOperation()
    {
        // True for every value except NONE, so the patch kinds count as secondary too, not just
        // startup and shutdown.
        return this != NONE;
    }
    
    @BrilabexExtensionApiMethod(since = {9,0})
    public boolean isPatchOperation()
    {
        return this == PATCH_CREATE || this == PATCH_DELETE || this == PATCH_UPDATE; 
    }
    
    @BrilabexExtensionApiMethod(since = {9,0})
    public boolean isSecondaryStartup()
    {
        return this == STARTUP;
    }

    @BrilabexExtensionApiMethod(since = {9,0})
    public boolean isSecondaryShutdown()
    {
        return this == SHUTDOWN;
    }
    
    @BrilabexExtensionApiMethod(since = {9,0})
    public boolean isPatchCreateOperation()
    {
        return this == PATCH_CREATE;
    }
    
    @BrilabexExtensionApiMethod(since = {9,0})
    public boolean isPatchDeleteOperation()
    {
        return this == PATCH_DELETE;
    }
    
    @BrilabexExtensionApiMethod(since = {9,0})
    public boolean isPatchUpdateOperation()
    {
        return this == PATCH_UPDATE;
    }
}
