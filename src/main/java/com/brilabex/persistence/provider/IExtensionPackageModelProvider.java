/*
 * Extends the root-entity model provider for extension packages. It adds operations that move an
 * extension's zip archive into and out of storage, refresh a package from that stored copy, and
 * delete its metadata.
 */
package com.brilabex.persistence.provider;

import com.brilabex.common.exceptions.ModelAccessException;
import com.brilabex.extensibility.ExtensibilityException;
import com.brilabex.extensibility.ExtensionPackage;
import com.brilabex.security.io.ValidationException;
import com.brilabex.system.configuration.PlatformSettings;

import java.io.File;
import java.io.IOException;

public interface IExtensionPackageModelProvider extends IRootEntityModelProvider<ExtensionPackage> {
	
	void deleteMetadata(ExtensionPackage entity) throws Exception;
	
	/**
	 * Copies the given temporary extension zip file into storage under the given name.
	 */

	void sendExtensionZipToStorage(String name, File temp) throws IOException, ModelAccessException, ValidationException; 

	/**
	 * Takes the same name the zip was stored under by sendExtensionZipToStorage.
	 */
	void deleteExtensionZipFromStorage(String name) throws Exception;

	/**
	 * PlatformSettings come from the caller, and failures surface as one of four checked exception
	 * types rather than a bare Exception.
	 */
	void refreshExtensionFromStorage(ExtensionPackage entity, PlatformSettings platformSettings) throws ExtensibilityException, IOException, ModelAccessException, ValidationException;
}
