/*
 * A BaseService subclass whose servlet name is taken from a relationship-type enum constant.
 */
package com.brilabex.webservices;

import com.brilabex.relationships.RelationshipTypes;

public final class ExtensionPackages extends BaseService
{
	@Override
	public String getServletName()
	{
		// name() returns the constant's declared identifier, so renaming that constant changes
		// this string.
		return RelationshipTypes.BrilabexRelationshipTypes.ExtensionPackages.name();
	}
}
