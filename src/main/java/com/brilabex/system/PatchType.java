/*
 * Names the kinds of patch operation, with NONE meaning no patch; isPatchOperation is true for
 * each of the other three constants.
 */
package com.brilabex.system;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;

/**
 * Kind of patch operation, if any.
 *
 */
@BrilabexExtensionApiClass(since = {9,0})
public enum PatchType {
    NONE, PATCH_CREATE, PATCH_DELETE, PATCH_UPDATE;
    
	public boolean isPatchOperation() { return this!=NONE; }
	public boolean isPatchCreateOperation() { return this==PATCH_CREATE; }
	public boolean isPatchDeleteOperation() { return this==PATCH_DELETE; }
	public boolean isPatchUpdateOperation() { return this==PATCH_UPDATE; }
}
