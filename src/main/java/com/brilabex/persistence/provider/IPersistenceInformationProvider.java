/*
 * Reports a persistence provider's schema versions and which of the data, model and property
 * providers it supports.
 */
package com.brilabex.persistence.provider;

public interface IPersistenceInformationProvider extends ISingleInformationProvider {
	
	String getDataSchemaVersion() throws Exception;

	String getModelSchemaVersion() throws Exception;
	
	/**
	 * Providers that support properties must override this, because the default throws
	 * RuntimeException for them; all others get an empty string.
	 */
	default String getPropertySchemaVersion() throws Exception {
		if(isPropertyProviderSupported()) throw new RuntimeException("Persistence Provider supporting property provider must implement this method");
		else return "";
	}

	boolean isDataProviderSupported() throws Exception;

	boolean isModelProviderSupported() throws Exception;

	boolean isPropertyProviderSupported() throws Exception;
}
