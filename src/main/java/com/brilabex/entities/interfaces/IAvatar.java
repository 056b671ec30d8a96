/*
 * Declares avatar image access for an entity: an image getter, a setter taking raw bytes, raw
 * content access, and a separate imported-avatar byte slot that can be read, set and cleared.
 */
package com.brilabex.entities.interfaces;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.types.primitives.ImagePrimitive;

@BrilabexExtensionApiClass(since = {6,6})
public interface IAvatar {
    
    @BrilabexExtensionApiMethod(since = {6,6})
    ImagePrimitive GetAvatar() throws Exception;
    
    @BrilabexExtensionApiMethod(since = {6,6})
    void SetAvatar( byte[] contents ) throws Exception;

    @BrilabexExtensionApiMethod(since = {6,6})
    byte[] getAvatarContent() throws Exception;

    byte[] getImportedAvatar();
    void setImportedAvatar(byte[] _arr);
    void clearImportedAvatar();
    
}
