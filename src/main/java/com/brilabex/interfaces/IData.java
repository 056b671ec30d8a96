/*
 * Declares access to an object's data shape: the definition and its name through the extension API
 * getters, plus a setter that takes a shape name and a string getter.
 */
package com.brilabex.interfaces;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;

@BrilabexExtensionApiClass(since={6,6})
public interface IData {
	@BrilabexExtensionApiMethod(since={6,6})
	
	public DataShapeDefinition getDataShape();
	
	@BrilabexExtensionApiMethod(since={6,6})
	
	public String getDataShapeName(); 
	
	public void SetDataShape(String datashapeName) throws Exception;
	
	public String GetDataShape();
}
