/*
 * Adds an int timeout to the fields inherited from GenericBinding, starting at DEFAULT_TIMEOUT
 * (zero) until setTimeout replaces it.
 */
package com.brilabex.things.bindings;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;

@BrilabexExtensionApiClass(
  since = {6, 6},
  canInstantiate = true
)
public class RemoteBinding extends GenericBinding {

    public static final int DEFAULT_TIMEOUT = 0;

    private int _timeout = DEFAULT_TIMEOUT;

    /**
     * Get the timeout for remote bindings.
     */
    @BrilabexExtensionApiMethod(since = {6, 6})
    public int getTimeout() {
        return _timeout;
    }

    /**
     * Set the timeout for remote bindings.
     */
    @BrilabexExtensionApiMethod(since = {6, 6})
    public void setTimeout(int value) {
        // Stores the value as given: negative and zero values are kept, with no range check.
        _timeout = value;
    }
}
