package com.brilabex.migration;

import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.extensibility.ExtensionPackage;
import com.brilabex.logging.LogUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.managers.ExtensionPackageManager;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Migration Processor for Extensions related Entities 
 */
public final class ExtensionMigrationProcessor {

	/**
	 * Logger for the migration process
	 */
	private Logger _logger = LogUtilities.getInstance()
			.getApplicationLogger(ExtensionMigrationProcessor.class);
	
	/**
	 * Available Extension Migration Processors
	 */
	private Map<String, ExtensionMigratorBase> _extensionMigrators = null;
	
	/**
	 * Singleton instance of the ExtensionMigrationProcessor
	 */
	private static ExtensionMigrationProcessor _instance = null;

	/**
	 * Constructs the processor
	 */
	private ExtensionMigrationProcessor() {
		// Keyed by extension package name. Entries persist across calls to migrate and are
		// replaced only when the same name registers again.
		_extensionMigrators = new HashMap<String, ExtensionMigratorBase>();
	}

	/**
	 * Retrieves the instance.  If one is not created yet, a new one is created
	 * @return the singleton instance
	 */
	public static ExtensionMigrationProcessor getInstance() {
		if(_instance == null)
			_instance = new ExtensionMigrationProcessor();
		
		return _instance;
	}
	
    /**
     * Runs the migrators of the installed extensions on the imported entities,
     * using the package version of the imported extension as the starting version
     * @param imports - the imported entity collection
     * @throws Exception
     */
	public void migrate(ImportedEntityCollection imports) throws Exception {
		// retrieve all local extension
		RootEntityCollection extensionPackages = ExtensionPackageManager.getInstance().getEntityCollection();
		
		// check to see if there are any associated migrators
		for (Map.Entry<String, RootEntity> entity : extensionPackages.entrySet()) {
			// Assumes every entity in the package collection is an ExtensionPackage.
			ExtensionPackage installedExtensionPackage = (ExtensionPackage)entity.getValue();
			ExtensionMigratorBase migrator = installedExtensionPackage.getMigrator();
			if(migrator != null) {
				_logger.debug("Adding migrator: " + migrator.getClass().getSimpleName());
				// Only installed packages that supply a migrator are registered.
				_extensionMigrators.put(installedExtensionPackage.getName(), migrator);
			}
		}
		
		// With no registered migrators, the imported packages are never read.
		if(_extensionMigrators.size() > 0) {
			// there are migrators, need to retrieve the extension packages from the import and run the migrators
			RootEntityCollection importedExtensionPackages = imports.get(RelationshipTypes.BrilabexRelationshipTypes.ExtensionPackages);
			
			// find the one we want to migrate
			for (Map.Entry<String, RootEntity> entity : importedExtensionPackages.entrySet()) {
				ExtensionPackage importedExtensionPackage = (ExtensionPackage)entity.getValue();
				// if the imported package has a migrator, then run the migrate
				if(_extensionMigrators.containsKey(entity.getKey())) {
					ExtensionMigratorBase migrator = _extensionMigrators.get(entity.getKey());
					// Sets the starting version to the imported package version so the migrator
					// can compare it with the installed one.
					migrator.setFromVersion(importedExtensionPackage.getPackageVersion());
					
					_logger.debug("Calling migrate() for: " + migrator.getClass().getSimpleName());
					migrator.migrate(imports);
				}
			}
		}
	}

    /**
     * Calls postMigrate on a set of migrators 
     * @param imports - the imported entity collection
     * @throws Exception
     */
	public void postMigrate(ImportedEntityCollection imports) throws Exception {
		
		// Runs every registered migrator, including any whose package was not in this import.
		// HashMap order makes the sequence unspecified.
		for(Map.Entry<String, ExtensionMigratorBase> entry : _extensionMigrators.entrySet()) {
			ExtensionMigratorBase migrator = entry.getValue();
			
			_logger.debug("Calling postMigrate() for: " + migrator.getClass().getSimpleName());
			migrator.postMigrate(imports);
		}
	}
}
