/*
 * Declares a single extension API method that returns the data shape definition for an
 * implementer's service.
 */
package com.brilabex.interfaces;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;

@BrilabexExtensionApiClass(since={6,6})
public interface IDynamicServiceShape {
	
	@BrilabexExtensionApiMethod(since={6,6})
	public DataShapeDefinition getDataShape();
}
