/*
 * Declares preview image access along the same lines as the avatar contract: an image getter, raw
 * content bytes, and an imported-preview byte slot with get, set and clear.
 */
package com.brilabex.entities.interfaces;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.types.primitives.ImagePrimitive;

@BrilabexExtensionApiClass(since = {8,4})
public interface IPreview {

    @BrilabexExtensionApiMethod(since = {8,4})
    ImagePrimitive GetPreview() throws Exception;
    
    byte[] getPreviewContent() throws Exception;

    byte[] getImportedPreview();
    void setImportedPreview(byte[] arr);
    void clearImportedPreview();
    
}
