/*
 * Defines the shape of one migration step from a source version to a target version: subclasses
 * report both versions and transform an imported entity collection, while the base tracks whether
 * post-migration is allowed.
 */
package com.brilabex.migration;

import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.logging.LogUtilities;

import org.slf4j.Logger;

public abstract class MigratorBase {
	 
	protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(MigrationProcessor.SUBLOGGER_NAME);

	public abstract Version getFromVersion();
	public abstract Version getToVersion();
	public abstract void doMigration(ImportedEntityCollection importedEntityCollection) throws Exception;

	/**
	 * Clears the post-migration flag before the initialize hook runs, so a reused instance starts
	 * out barred from post-migration.
	 */
	final void internalInit() throws Exception {
		// do not allow any post migration unless instructed
		setShouldPostMigrate(false);
		initialize();
	}
	
	public void initialize() throws Exception {
		
	}
	
	/**
	 * If doMigration throws, the flag is never set to true, so a failed step stays barred from
	 * post-migration.
	 */
	final void doPreMigration(ImportedEntityCollection importedEntityCollection) throws Exception {
		// do the actual migration
		doMigration(importedEntityCollection);
		// allow post migration
		setShouldPostMigrate(true);
	}
	
	private boolean _shouldPostMigrate = false;
	
	boolean getShouldPostMigrate() {
		return _shouldPostMigrate;
	}
	
	private void setShouldPostMigrate(boolean value) {
		_shouldPostMigrate = value;
	}
	
	void doPostMigration() throws Exception {
		// do nothing
	}
		
}
