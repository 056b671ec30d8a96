package com.brilabex.common.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * An immutable set of {@link SerializationOption} flags, with the reason of the change they
 * belong to, handed to the readers and writers of entities and data (XML, JSON, binary).
 */
public final class SerializationOptions
{
	/** What the serialization is for. */
	public enum ModeOption implements SerializationOption
	{
		IMPORT, EXPORT, PERSISTENCE, PROGRAMMATIC, DEFINITION_ONLY, MINIMIZE, EXCLUDE_AVATAR, EXPORT_CSV_FOR_EXCEL
	}

	/** How an import treats entities, data and permissions. */
	public enum ImportOption implements SerializationOption
	{
		ACTIVATE_NEW_ENTITIES, EXTENSION, FORCE_UPDATE, IGNORE_DEFAULT_VALUES, IMPORT_DATA, IMPORT_ENTITY_COLLECTION_PERMISSIONS,
		INCLUDE_SUBSYSTEMS, IS_INIT, MIGRATE_PASSWORDS, OVERWRITE_ENTITY_COLLECTION_PERMISSIONS, OVERWRITE_PROPERTY_VALUES,
		SKIP_PERMISSION_WRITES, USE_DEFAULT_DATA_PROVIDER
	}

	/** Export flags. */
	public enum ExportOption implements SerializationOption
	{
		EXPORT_SOURCE_CONTROL_ENTITY
	}

	/** Handling of secrets and password data. */
	public enum SecurityOption implements SerializationOption
	{
		STRIP_SECRETS, FILTER_PASSWORD_HASH_INFO, BYPASS_DECRYPT_TEST
	}

	/** Binary (stream) serialization flags. */
	public enum BinarySerializationOption implements SerializationOption
	{
		INCLUDE_ORDINAL
	}

	/**
	 * Options written into the "universal" header of an export file, so that the import reads the
	 * file the same way.
	 */
	public enum UniversalOption implements SerializationOption
	{
		/**
		 * This flag name is written to export headers, and imports match it by name ignoring case.
		 * Renaming it stops files written earlier from turning the option on.
		 */
		PASSWORD("password");

		private final String _serializedFlagName;

		UniversalOption(String serializedFlagName)
		{
			_serializedFlagName = serializedFlagName;
		}

		/** @return the name of the flag in the universal header. */
		public String getSerializedFlagName()
		{
			return _serializedFlagName;
		}
	}

	private final String _reason;
	/**
	 * The set holds constants of several enum types, so it is a HashSet rather than an EnumSet.
	 */
	private final Set<SerializationOption> _options;

	public SerializationOptions()
	{
		// Every constructor that takes no reason uses "" as the reason.
		this("", Collections.emptySet());
	}

	public SerializationOptions(SerializationOption... options)
	{
		this("", options);
	}

	public SerializationOptions(String reason, SerializationOption... options)
	{
		this(reason, Arrays.asList(options));
	}

	public SerializationOptions(String reason, Collection<? extends SerializationOption> options)
	{
		_reason = reason;
		// The caller's collection is copied, so later changes to it do not reach this object, and
		// duplicates collapse. The unmodifiable wrapper lets getOptions return the set itself.
		_options = Collections.unmodifiableSet(new HashSet<>(options));
	}

	/** @return the reason of the change these options are used for. */
	public String getReason()
	{
		return _reason;
	}

	/** @return the (unmodifiable) set of flags. */
	public Set<SerializationOption> getOptions()
	{
		return _options;
	}

	/** @return a copy (same reason) with the given flags added. */
	public SerializationOptions cloneWith(SerializationOption... options)
	{
		return cloneWith(Arrays.asList(options));
	}

	/** @return a copy (same reason) with the given flags added. */
	public SerializationOptions cloneWith(Collection<? extends SerializationOption> options)
	{
		Set<SerializationOption> merged = new HashSet<>(_options);
		merged.addAll(options);
		// The constructor copies the merged set again, and this instance stays unchanged.
		return new SerializationOptions(_reason, merged);
	}

	/** @return a copy (same reason) with the given flags removed. */
	public SerializationOptions cloneWithout(SerializationOption... options)
	{
		Set<SerializationOption> remaining = new HashSet<>(_options);
		// Removing a flag that is not present has no effect.
		remaining.removeAll(Arrays.asList(options));
		return new SerializationOptions(_reason, remaining);
	}

	private boolean has(SerializationOption option)
	{
		// Enum constants compare by identity, so a flag from one group never matches a flag from
		// another group.
		return _options.contains(option);
	}

	public boolean isImport()
	{
		return has(ModeOption.IMPORT);
	}

	public boolean isExport()
	{
		return has(ModeOption.EXPORT);
	}

	public boolean isPersistent()
	{
		return has(ModeOption.PERSISTENCE);
	}

	public boolean isProgrammatic()
	{
		return has(ModeOption.PROGRAMMATIC);
	}

	public boolean isDefinitionOnly()
	{
		return has(ModeOption.DEFINITION_ONLY);
	}

	public boolean isMinimized()
	{
		return has(ModeOption.MINIMIZE);
	}

	public boolean isExcludeAvatar()
	{
		return has(ModeOption.EXCLUDE_AVATAR);
	}

	public boolean isExportCsvForExcel()
	{
		return has(ModeOption.EXPORT_CSV_FOR_EXCEL);
	}

	public boolean isExportSourceControlEntity()
	{
		return has(ExportOption.EXPORT_SOURCE_CONTROL_ENTITY);
	}

	public boolean isExtensionImport()
	{
		return has(ImportOption.EXTENSION);
	}

	public boolean forceUpdate()
	{
		return has(ImportOption.FORCE_UPDATE);
	}

	public boolean isImportingEntityCollectionPermissions()
	{
		return has(ImportOption.IMPORT_ENTITY_COLLECTION_PERMISSIONS);
	}

	public boolean mustOverwriteEntityCollectionPermissions()
	{
		return has(ImportOption.OVERWRITE_ENTITY_COLLECTION_PERMISSIONS);
	}

	public boolean isImportingSubsystems()
	{
		return has(ImportOption.INCLUDE_SUBSYSTEMS);
	}

	public boolean isInit()
	{
		return has(ImportOption.IS_INIT);
	}

	public boolean isSkipPermissionWrites()
	{
		return has(ImportOption.SKIP_PERMISSION_WRITES);
	}

	public boolean mustUseDefaultDataProvider()
	{
		return has(ImportOption.USE_DEFAULT_DATA_PROVIDER);
	}

	public boolean requiresActivatingEntities()
	{
		return has(ImportOption.ACTIVATE_NEW_ENTITIES);
	}

	public boolean isOverwritePropertyValues()
	{
		return has(ImportOption.OVERWRITE_PROPERTY_VALUES);
	}

	public boolean needsPasswordMigration()
	{
		return has(ImportOption.MIGRATE_PASSWORDS);
	}

	public boolean isFilterPasswordHashInfo()
	{
		return has(SecurityOption.FILTER_PASSWORD_HASH_INFO);
	}

	public boolean mustStripSecrets()
	{
		return has(SecurityOption.STRIP_SECRETS);
	}

	public boolean isUniversalPassword()
	{
		return has(UniversalOption.PASSWORD);
	}
}
