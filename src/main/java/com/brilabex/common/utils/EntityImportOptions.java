package com.brilabex.common.utils;

/**
 * Entity settings of an import (see contentmanagement.ImportOptions), given at construction.
 */
public final class EntityImportOptions
{
	private final String _entityName;
	private final boolean _importEntities;

	/**
	 * @param entityName The entity the import is limited to ("" for all).
	 * @param importEntities Whether entities are imported.
	 */
	public EntityImportOptions(String entityName, boolean importEntities)
	{
		_entityName = entityName;
		_importEntities = importEntities;
	}

	public String getEntityName()
	{
		return _entityName;
	}

	public boolean isImportEntities()
	{
		return _importEntities;
	}
}
