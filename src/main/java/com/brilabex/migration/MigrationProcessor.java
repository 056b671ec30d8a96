/*
 * Runs the platform's ordered chain of version migrators over an imported entity collection, then
 * lets the model persistence provider package migrate those entities when it differs from the one
 * named by the export. The singleton fills a fixed migrator list once. migrate runs each migrator
 * whose from-version is at or after the export file's version and stops after one reaches the
 * current version. A later postMigrate call runs the post step of each migrator that reports it
 * needs one. Both calls raise this logger to INFO while they run and set it back to WARN
 * afterwards.
 */
package com.brilabex.migration;

import ch.qos.logback.classic.Level;

import com.brilabex.contentmanagement.IEntityUnmarshaller;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.provider.PersistenceProvider;
import com.brilabex.persistence.provider.PersistenceProviderPackage;
import com.brilabex.persistence.provider.PersistenceProviderPackageManager;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public final class MigrationProcessor
{
	static String SUBLOGGER_NAME = "com.brilabex.migration";

	/**
	 * Upper bound of the chain: once a migrator that has run reaches or passes this version, no
	 * later migrators run.
	 */
	private Version _currentVersion = new Version("9", "3", "0", "b20");
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(SUBLOGGER_NAME);
	private static MigrationProcessor _singleton = null;
	/**
	 * Static, but rebuilt whenever a new instance is constructed, which happens only through
	 * getInstance.
	 */
	private static List<MigratorBase> _migrators = null;

	private MigrationProcessor()
	{
		// Migrators run in list order, and migrate stops after the first applicable one whose
		// to-version reaches the current version, so entries are listed in ascending version
		// order.
		_migrators = new ArrayList<MigratorBase>();
		_migrators.add(new Migrator_401());
		_migrators.add(new Migrator_410());
		_migrators.add(new Migrator_420());
		_migrators.add(new Migrator_520To521());
		_migrators.add(new Migrator_521To521());
		_migrators.add(new Migrator_650To650());
		_migrators.add(new Migrator_660To660());
		_migrators.add(new Migrator_840To840());
		_migrators.add(new Migrator_910To910());
		_migrators.add(new Migrator_930To930());
	}

	public static MigrationProcessor getInstance()
	{
		if(null == _singleton)
		{
			_singleton = new MigrationProcessor();
		}
		return _singleton;
	}

	public void migrate(ImportedEntityCollection importedEntityCollection, IEntityUnmarshaller unmarshaller) throws Exception
	{
		try
		{
			enableLogging();

			// An export without version information skips the whole chain, but the persistence
			// provider step below still runs.
			Version exportFileVersion = new Version(unmarshaller);

			if (!exportFileVersion.isEmpty())
			{
				for(MigratorBase migrator : _migrators)
				{
					// Each migrator is initialised before its version check, including those that
					// are then skipped.
					migrator.internalInit();

					// Example: for an export at 6.6.0, the 4.x, 5.2.x and 6.5.0 migrators have
					// older from-versions and are skipped, and those from 6.6.0 onward run in
					// turn.
					if(migrator.getFromVersion().compareTo(exportFileVersion) >= 0)
					{
						MigrationProcessor._logger.info("Start migrating from version [{}] to version [{}] ...", migrator.getFromVersion().toString(), migrator.getToVersion().toString());

						migrator.doPreMigration(importedEntityCollection);

						MigrationProcessor._logger.info("Finished migrating from version [{}] to version [{}].", migrator.getFromVersion().toString(), migrator.getToVersion().toString());

						// Ends the loop once a migrator reaches or passes the current version, so
						// no later entries run.
						if (migrator.getToVersion().compareTo(this._currentVersion) >= 0)
						{
							break;
						}
					}
				}
			}
			else
			{
				MigrationProcessor._logger.info("Export file missing version information.  No migration will be performed.");
			}

			// Platform sub-systems should be provided with the opportunity to take care of the migration of their entities
			PersistenceProvider pp = PlatformSubsystem.getModelPersistenceProvider();
			if (null != pp)
			{
				String pppName = pp.getPersistenceProviderPackageName();
				if (null != pppName)
				{
					// Provider migration happens only when the running model provider package
					// differs from the one named by the export; the same package needs no
					// conversion.
					if (!pppName.equals(unmarshaller.getModelPersistenceProviderPackageName()))
					{
						PersistenceProviderPackage ppp = PersistenceProviderPackageManager.getInstance().getEntityDirect(pppName);
						if (null != ppp)
						{
							ppp.migrateImportedEntities(importedEntityCollection, unmarshaller);
						}
					}
				}
			}
		}
		catch (Exception x)
		{
			MigrationProcessor._logger.error("Migration failed, reason: {}", x.getMessage());
			StackTraceElement[] stack = x.getStackTrace();
			MigrationProcessor._logger.error("BEGIN STACK TRACE");
				for (int i = 0; i < stack.length; i++)
					MigrationProcessor._logger.error(stack[i].toString());
			MigrationProcessor._logger.error("END STACK TRACE");
			// After logging, the exception is rethrown, and the finally block still sets the
			// logger back to WARN.
			throw x;

		}
		finally
		{
			disableLogging();
		}
	}

	public void postMigrate() throws Exception
	{
		try
		{
			enableLogging();

			for (MigratorBase migrator : _migrators)
			{
				// Migrators that do not report a need for post-migration are skipped.
				if (migrator.getShouldPostMigrate())
				{
					MigrationProcessor._logger.info("Start post migrating from version [{}] to version [{}] ...", migrator.getFromVersion().toString(), migrator.getToVersion().toString());

					migrator.doPostMigration();

					MigrationProcessor._logger.info("Finished post migrating from version [{}] to version [{}].", migrator.getFromVersion().toString(), migrator.getToVersion().toString());
				}
			}
		}
		catch (Exception x)
		{
			MigrationProcessor._logger.error("Post Migration failed, reason: {}", x.getMessage());
			StackTraceElement[] stack = x.getStackTrace();
			MigrationProcessor._logger.error("BEGIN STACK TRACE");
				for (int i = 0; i < stack.length; i++)
					MigrationProcessor._logger.error(stack[i].toString());
			MigrationProcessor._logger.error("END STACK TRACE");
			throw x;

		}
		finally
		{
			disableLogging();
		}
	}

	private void enableLogging()
	{
		LogUtilities.setLoggerLevel(MigrationProcessor.SUBLOGGER_NAME, Level.INFO);
	}

	private void disableLogging()
	{
		// Because WARN is set again after each call, INFO messages from this logger appear only
		// during migrate and postMigrate.
		LogUtilities.setLoggerLevel(MigrationProcessor.SUBLOGGER_NAME, Level.WARN);
	}
}
