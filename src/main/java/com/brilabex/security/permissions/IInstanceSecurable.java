/*
 * Combines the instance design-time, run-time and visibility securable contracts into one type.
 */
package com.brilabex.security.permissions;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;

@BrilabexExtensionApiClass(since = {6, 6})
public abstract interface IInstanceSecurable extends IInstanceDesignTimeSecurable, IInstanceRunTimeSecurable, IInstanceVisibilitySecurable{
}
