/*
 * Exposes a configured root folder for source-control storage. The single-row settings table
 * declares a rootPath string field with a default. initializeThing copies that value into a field,
 * and getRootPath returns it to IRepository callers.
 */
package com.brilabex.things.repository;

import com.brilabex.common.interfaces.IRepository;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.system.ContextType;
import com.brilabex.things.Thing;

@BrilabexConfigurationTableDefinitions( tables = {
		@BrilabexConfigurationTableDefinition(name = "settings", description = "Settings", isMultiRow = false, dataShape = 
			@BrilabexDataShapeDefinition(fields = {
				@BrilabexFieldDefinition(name="rootPath", description="Root path to source code folder e.g. D:/my/source/folder", baseType="STRING", aspects = {"defaultValue:/BrilabexSourceControl"}, ordinal = 1) 
			})
		)
	})

public class SourceControlRepositoryThing extends Thing implements IRepository {
	public static final String CONFIGURATION_TABLE = "settings";
	public static final String BRILABEX_ROOT_PATH = "rootPath";
	
	// Stays null until initializeThing has run, so getRootPath returns null before then.
	private String _rootPath;

	@Override
	public void initializeThing(ContextType contextType) throws Exception {
		// Both the table and field names must match the annotation above ("settings" and
		// "rootPath"), or no configured value is found.
		_rootPath = (String) this.getConfigurationData().getValue(CONFIGURATION_TABLE, BRILABEX_ROOT_PATH);
	}

	@Override
	public String getRootPath() {
		return _rootPath;
	}
}
