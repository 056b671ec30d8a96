/*
 * Turns caller flags into serialization options and runs an ImportProcessorWorker over the
 * imported collections, returning the worker's result.
 */
package com.brilabex.contentmanagement;

import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;

import java.util.HashSet;
import java.util.Set;

public class ImportProcessor 
{
	public ImportProcessor()
    {
    }
	
	public boolean processImport(ImportedEntityCollection importedEntityCollections, boolean withActivation,
			boolean importingAll, String reason, boolean useDefaultDataProvider, boolean withSubsystems, boolean isProgrammatic) throws Exception
	{
		// Copies the collection's options into a new set, so the flags added below leave the
		// collection's own options unchanged; the collection must already carry options.
		Set<SerializationOption> options = new HashSet<>(importedEntityCollections.getSerializationOptions().getOptions());
		if (useDefaultDataProvider) {
			options.add(SerializationOptions.ImportOption.USE_DEFAULT_DATA_PROVIDER);
		}
		if (withActivation) {
			options.add(SerializationOptions.ImportOption.ACTIVATE_NEW_ENTITIES);
		}
		if (withSubsystems) {
			options.add(SerializationOptions.ImportOption.INCLUDE_SUBSYSTEMS);
		}
		if (importingAll) {
			options.add(SerializationOptions.ImportOption.IMPORT_ENTITY_COLLECTION_PERMISSIONS);
		}
		if(isProgrammatic)
			options.add(SerializationOptions.ModeOption.PROGRAMMATIC);
		// A null reason is passed on as an empty string.
		String checkedReason = "";
		if (reason != null) {
			checkedReason = reason;
		}
		final SerializationOptions importOptions = new SerializationOptions(checkedReason, options);
		return processImport(importedEntityCollections, importOptions);
	}
	
	/**
	 * Builds a new worker on each call, so no worker state carries over from one import to the
	 * next.
	 */
	public boolean processImport(ImportedEntityCollection importedEntityCollections, SerializationOptions importOptions) throws Exception
	{
		ImportProcessorWorker importer = new ImportProcessorWorker(importedEntityCollections, importOptions);
		return importer.run();
	}
}
