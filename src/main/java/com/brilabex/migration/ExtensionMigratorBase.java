package com.brilabex.migration;

import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.platform.common.EntityVersion;

/**
 * Base Class to define an ExtensionMigrator which can be used during import/export
 * migrate provides the ability to migrate up 
 * 
 */
@BrilabexExtensionApiClass(since={7, 1})
public abstract class ExtensionMigratorBase {

	/**
	 * Version of the Extension for which migration will be performed
	 */
	private EntityVersion _fromVersion;
	
	/**
	 * Version of the Extension to which migration will be performed 
	 */
	private EntityVersion _toVersion;
	
	/**
	 * Extension Base Migrated Constructor
	 */
	@BrilabexExtensionApiMethod(since={7, 1})
	public ExtensionMigratorBase() {		
	}

	/**
	 * Called during migration if a version difference exists between the 
	 * currently installed extension and the extension being imported.
	 * @param imports - the imported entity collection
	 * @throws Exception
	 */
	@BrilabexExtensionApiMethod(since = {7, 1}, canOverride=true)
	public abstract void migrate(ImportedEntityCollection imports) throws Exception;
	
	/**
	 * Called as a post operation during migration
	 * If migrate is Overridden, this should also be if there are any needed
	 * post operations which must be performed after migration completes.
	 * @param imports - the imported entity collection
	 * @throws Exception
	 */
	@BrilabexExtensionApiMethod(since = {7, 1}, canOverride=true)
	public void postMigrate(ImportedEntityCollection imports) throws Exception {}	
	
	/**
	 * Gets the version the migrator starts migrating from
	 * @return the fromVersion
	 */
	@BrilabexExtensionApiMethod(since = {7, 1})
	public final EntityVersion getFromVersion() {
		// Null until setFromVersion is called. ExtensionMigrationProcessor sets it to the imported
		// package version before calling migrate.
		return _fromVersion;
	}

	/**
	 * Sets the version the migrator starts migrating from
	 * @param from the fromVersion to set
	 */
	public void setFromVersion(EntityVersion from) {
		// Replaced on each call, so it reflects the most recently matched imported package.
		this._fromVersion = from;
	}

	/**
	 * Gets the version the migrator ends migrating to
	 * @return the toVersion
	 */
	@BrilabexExtensionApiMethod(since = {7, 1})
	public final EntityVersion getToVersion() {
		// Null unless setToVersion is called; ExtensionMigrationProcessor never sets it.
		return _toVersion;
	}
	
	/**
	 * Sets the version the migrator ends migrating to
	 * @param to the toVersion to set
	 */
	public void setToVersion(EntityVersion to) {
		this._toVersion = to;
	}
}
