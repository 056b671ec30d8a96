/*
 * Supplies a 6.6.0-to-6.6.0 step to the migration chain; its migration returns without changing
 * anything, so only its version bounds affect which migrators run.
 */
package com.brilabex.migration;

import com.brilabex.contentmanagement.ImportedEntityCollection;

/**
 * Migrator for version 6.6.0
 *
 */
public final class Migrator_660To660 extends MigratorBase
{
    /**
     * Equal from and to versions mark a step within a single release.
     */
    private final Version _fromVersion = new Version(6, 6, 0);
	private final Version _toVersion = new Version(6, 6, 0);

	/**
	 * Constructor
	 */
	Migrator_660To660()
	{
		super();
	}

	@Override
	public Version getFromVersion()
	{
		return this._fromVersion;
	}

	@Override
	public Version getToVersion()
	{
		return this._toVersion;
	}

    @Override
    public void doMigration(ImportedEntityCollection importedEntityCollection) throws Exception
    {
        if (importedEntityCollection == null)
        {
            return;
        }

        //Used for migration actions during upgrade from 6.6.0 to 6.6.0
    }
}
