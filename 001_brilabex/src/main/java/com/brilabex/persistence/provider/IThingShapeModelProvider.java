package com.brilabex.persistence.provider;

import com.brilabex.security.permissions.RunTimePermissionCollection;
import com.brilabex.thingshape.ThingShape;

/**
 * Provides access to providers which handle CRUD for Thing shapes
 * 
 *
 */
public interface IThingShapeModelProvider extends IRootEntityModelProvider<ThingShape> {

	/**
	 * Sets the instance run time permissions for a thing shape
	 * 
	 * @param name
	 *            The name of the ThingShape
	 * @param permissionList
	 *            The list of permissions to set
	 * @throws Exception
	 */
	public void setInstanceRunTimePermissions(String name, RunTimePermissionCollection permissionList)
			throws Exception;
}
