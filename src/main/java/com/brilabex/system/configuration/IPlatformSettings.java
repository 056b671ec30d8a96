package com.brilabex.system.configuration;

/**
*  This interface enforces the platform settings file contracts.
**/
public interface IPlatformSettings
{
	/**
	 *   Use this method to request the storage root directory.
	 **/
	public String getStorageRoot();

	/**
	 *   Use this method to request the backup storage root directory.
	 **/
	public String getBackupStorageRoot();
}
