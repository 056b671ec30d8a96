/*
 * Keeps one change collection per thread. Adding or reading changes creates it lazily, isLogging
 * reports whether it exists, and clearChanges empties and detaches it so later calls start fresh.
 */
package com.brilabex.logging;

import com.brilabex.logging.collections.ConfigurationChangeCollection;

/**
 * The ConfigurationLoggingContext holds, per thread, the configuration changes
 * that are currently being logged.
 */
public final class ConfigurationLoggingContext {
	private static ThreadLocal<ConfigurationChangeCollection> _configurationChanges = new ThreadLocal<ConfigurationChangeCollection>();

	private ConfigurationLoggingContext() {
		/*
		 * Private constructor to prevent
		 * instantiation
		 */
	}
	
	static boolean isLogging() {
		boolean isLogging = false;
		if (_configurationChanges.get() != null) {
			isLogging = true;
		}
		return isLogging;
	}
	
	static void addChange(ConfigurationChange change) {
		initialize();
		_configurationChanges.get().add(change);
	}
	

	static void clearChanges() {
		if(_configurationChanges.get()!=null){
			_configurationChanges.get().clear();
			// Removing the thread-local after clearing makes isLogging return false again until
			// the next addChange or getConfigurationChanges.
			_configurationChanges.remove();
		}
		
	}
	static ConfigurationChangeCollection getConfigurationChanges() {
		initialize();	
		return _configurationChanges.get();
	}
	
	/**
	 * Creates a collection only when none exists, so repeated calls keep earlier changes.
	 */
	private static void initialize() {
		ConfigurationChangeCollection changeCollection = _configurationChanges.get();
		if (changeCollection == null) {		
			_configurationChanges.set(new ConfigurationChangeCollection());
		}
	}
}
