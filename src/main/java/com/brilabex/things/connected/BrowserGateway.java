/*
 * Declares a gateway built on SDKGateway that implements the Gateway shape and reports itself as
 * visible.
 */
package com.brilabex.things.connected;

import com.brilabex.metadata.annotations.BrilabexBaseTemplateDefinition;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinitions;

@BrilabexImplementedShapeDefinitions(shapes = {
		@BrilabexImplementedShapeDefinition(name = "Gateway") })
@BrilabexBaseTemplateDefinition(name = "SDKGateway")
public final class BrowserGateway extends SDKGateway
{
    // Always returns true, whatever the inherited visibility would be.
    @Override
    public boolean isVisible() {
        return true;
    }
}
