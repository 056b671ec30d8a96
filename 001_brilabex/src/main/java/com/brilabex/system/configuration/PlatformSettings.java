package com.brilabex.system.configuration;

import com.brilabex.common.utils.ConfigurationTableUtilities;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.PathUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.persistence.provider.PersistenceProvider;
import com.brilabex.types.collections.ConfigurationTableCollection;
import com.brilabex.types.primitives.PasswordPrimitive;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
*  This class implementation will be responsible to process BrilabexPlatformConfigurationFile results.
*  The object will be responsible to load a BrilabexPlatformConfigurationFile content and ducktype it
*  into individual settings to be consumed in an encapsulated fashion.
**/
@BrilabexConfigurationTableDefinitions(
		tables = {
				@BrilabexConfigurationTableDefinition(
						name = ConfigurationData.Settings,
						description = "Platform settings",
						isMultiRow = false,
						dataShape = @BrilabexDataShapeDefinition(
								fields = {
										@BrilabexFieldDefinition(name = ConfigurationData.Storage, description = "Storage directory", baseType = "STRING", aspects = { "defaultValue:" + DefaultValues.StorageRoot}),
										@BrilabexFieldDefinition(name = ConfigurationData.BackupStorage, description = "Backup Storage directory", baseType = "STRING", aspects = { "defaultValue:" + DefaultValues.BackupStorageRoot}),
										@BrilabexFieldDefinition(name = ConfigurationData.DatabaseLogRetentionPolicy, description = "Database Log Retention Policy in Days", baseType = "INTEGER", aspects = { "defaultValue:7"}),
										@BrilabexFieldDefinition(name = ConfigurationData.EnableSystemLogging, description = "Enable system logging", baseType = "BOOLEAN", aspects = { "defaultValue:false"}),
										@BrilabexFieldDefinition(name = ConfigurationData.EnableBackup, description = "Enable backup", baseType = "BOOLEAN", aspects = { "defaultValue:true"})
								}
						)
				)
		}
)
public final class PlatformSettings implements IPlatformSettings
{
	private static Logger _logger = LoggerFactory.getLogger(PlatformSettings.class);

	/**
	 *   This class is here for API purposes to access table names and field names
	 **/
	final static class ConfigurationData {
		public final static String Settings = "Settings";
		public final static String Storage = "Storage";
		public final static String BackupStorage = "BackupStorage";
		public final static String DatabaseLogRetentionPolicy = "DatabaseLogRetentionPolicy";
		public final static String EnableBackup = "EnableBackup";
		public final static String EnableSystemLogging = "EnableSystemLogging";
	}

	/** 
	*   default values for handling different default settings in one place. 
	**/
	final static class DefaultValues
	{
		/**
		 * Used in the annotation defaultValue aspects, so these must stay compile-time constants.
		 */
		public final static String StorageRoot = "/BrilabexStorage";
		public final static String BackupStorageRoot = "/BrilabexBackupStorage";
		public final static String DataDirectory = "database";
		public final static String LogDirectory = "logs";
		public final static String ReportDirectory = "reports";
		public final static String ExportDirectory = "exports";
		public final static String SourceControlDirectory = "sourcecontrol";
		public final static String ExtensionDirectory = "extensions";
		public final static String RepositoryDirectory = "repository";
		public final static String CertificateDirectory = "certificates";
		public final static String BackupDirectory = "backups";
		public final static String ESAPIDirectory = "esapi";

		/**
		 * These combine only the default roots, so use the instance getters for locations under a
		 * configured root. For example, "/BrilabexStorage" plus the separator plus "logs".
		 */
		public final static String DataLocation = StorageRoot + File.separator + DataDirectory;
		public final static String LogLocation = StorageRoot + File.separator + LogDirectory;
		public final static String ExportLocation = StorageRoot + File.separator + ExportDirectory;
		public final static String SourceControlLocation = StorageRoot + File.separator + ExportDirectory + File.separator + SourceControlDirectory;
		public final static String ExtensionLocation = StorageRoot + File.separator + ExtensionDirectory;
		public final static String RepositoryLocation = StorageRoot + File.separator + RepositoryDirectory;
		public final static String CertificateLocation = StorageRoot + File.separator + CertificateDirectory;
		public final static String BackupLocation = BackupStorageRoot + File.separator + BackupDirectory;
	}

	// Names the environment variable that gives the directory holding both configuration files.
	public static final String ENV_VAR = "BRILABEX_PLATFORM_SETTINGS";
	private static PlatformSettings _INSTANCE = null;

	// configuration file handlers used to load the platform and model provider settings.
	private static IConfigurationSettings _brilabexPlatform = new BrilabexPlatformConfigurationFile();
	private static IConfigurationSettings _brilabexModelConfig = new BrilabexModelConfigurationFile();
	
	// class fields
	private String _storageRoot = DefaultValues.StorageRoot;
	private String _backupStorageRoot = DefaultValues.BackupStorageRoot;
	private Boolean _enableBackup = true;
	private Boolean _enableSystemLogging = false;
	private Integer _databaseLogRetentionPolicy = 7;
	private ConfigurationTableCollection _modelProviderConfigData = new ConfigurationTableCollection();

	// Setters run after the null fallbacks because setStorageRoot and setBackupStorageRoot create
	// directories on disk, and any IOException aborts construction. Null boolean values keep the
	// field defaults, but a null retention value replaces the default 7 with null.
	private PlatformSettings(ConfigurationTableCollection configurationData, ConfigurationTableCollection modelProviderConfigData) throws Exception {
		// initialize class fields
		this.backupIsEnabled((Boolean)configurationData.getValue(ConfigurationData.Settings, ConfigurationData.EnableBackup));
		this.enableSystemLogging((Boolean)configurationData.getValue(ConfigurationData.Settings, ConfigurationData.EnableSystemLogging));
		this.setDatabaseLogRetentionPolicy((Integer)configurationData.getValue(ConfigurationData.Settings, ConfigurationData.DatabaseLogRetentionPolicy));
		String storageRoot = (String)configurationData.getValue(ConfigurationData.Settings, ConfigurationData.Storage);
		String backupStorageRoot = (String)configurationData.getValue(ConfigurationData.Settings, ConfigurationData.BackupStorage);

		// An empty string is not replaced here, but setStorageRoot ignores it and keeps the
		// current root.
		if (storageRoot == null) {
			storageRoot = DefaultValues.StorageRoot;
		}
		
		if (backupStorageRoot == null) {
			backupStorageRoot = DefaultValues.BackupStorageRoot;
		}

		this.setStorageRoot(storageRoot);
		this.setBackupStorageRoot(backupStorageRoot);

		// save the model provider connection properties info for later use.
		this.setModelProviderConfigData(modelProviderConfigData);
	}


	//
	// platform settings public API
	//
	public Boolean backupIsEnabled() {
		return _enableBackup;
	}

	// Null leaves the current value, so the getter never returns null.
	private void backupIsEnabled(Boolean value) {
		if (value != null)
			this._enableBackup = value;
	}

	public Boolean enableSystemLogging() {
		return _enableSystemLogging;
	}

	private void enableSystemLogging(Boolean value) {
		if (value != null)
			this._enableSystemLogging = value;
	}

	@Override
	public String getStorageRoot() {
		return _storageRoot;
	}

	// Directories are created even when the value is ignored. Report and source control locations
	// are not created here. With the default root on Unix, the data location is
	// "/BrilabexStorage/database".
	protected void setStorageRoot(String value) throws IOException {
		if (!StringUtilities.isNullOrEmpty(value))
			_storageRoot = value;

		// force directories to be created.
		this.prepareLocation(this.getDataLocation());
		this.prepareLocation(this.getESAPILocation());
		this.prepareLocation(this.getLogLocation());
		this.prepareLocation(this.getExportLocation());
		this.prepareLocation(this.getExtensionLocation());
		this.prepareLocation(this.getRepositoryLocation());
		this.prepareLocation(this.getCertificateLocation());
	}

	// Returns the held collection itself, and the connection password in it is already encrypted.
	public ConfigurationTableCollection getModelProviderConfigData() {
		return _modelProviderConfigData;
	}

	protected void setModelProviderConfigData(ConfigurationTableCollection configData) {
		this._modelProviderConfigData = configData;
	}

	@Override
	public String getBackupStorageRoot() {
		return _backupStorageRoot;
	}

	// The directory is created even when the value is ignored. With the default root on Unix this
	// creates "/BrilabexBackupStorage/backups".
	protected void setBackupStorageRoot(String value) throws IOException {
		if (!StringUtilities.isNullOrEmpty(value))
			_backupStorageRoot = value;

		// force directories to be created.
		this.prepareLocation(this.getBackupLocation());
	}

	public String getDataLocation()
	{
		return this.getStorageRoot() + File.separator + DefaultValues.DataDirectory;
	}

	public String getLogLocation()
	{
		return this.getStorageRoot() + File.separator + DefaultValues.LogDirectory;
	}

	public String getReportLocation()
	{
		return this.getStorageRoot() + File.separator + DefaultValues.ReportDirectory;
	}

	public String getESAPILocation()
	{
		return this.getStorageRoot() + File.separator + DefaultValues.ESAPIDirectory;
	}

	public String getExportLocation()
	{
		return this.getStorageRoot() + File.separator + DefaultValues.ExportDirectory;
	}
	
	public String getSourceControlLocation()
	{
		return this.getStorageRoot() + File.separator + DefaultValues.ExportDirectory + File.separator + DefaultValues.SourceControlDirectory;
	}

	public String getExtensionLocation()
	{
		return this.getStorageRoot() + File.separator + DefaultValues.ExtensionDirectory;
	}

	public String getRepositoryLocation()
	{
		return this.getStorageRoot() + File.separator + DefaultValues.RepositoryDirectory;
	}

	public String getCertificateLocation()
	{
		return this.getStorageRoot() + File.separator + DefaultValues.CertificateDirectory;
	}

	public String getBackupLocation()
	{
		return this.getBackupStorageRoot() + File.separator + DefaultValues.BackupDirectory;
	}

	public Integer getDatabaseLogRetentionPolicy() {
		return _databaseLogRetentionPolicy;
	}

	private void setDatabaseLogRetentionPolicy(Integer value) throws IOException {
		_databaseLogRetentionPolicy = value;
	}

	// Wraps the failure with the path that could not be created, so the error names the setting.
	private void prepareLocation(String location) throws IOException
	{
		try
		{
			PathUtilities.createPath(location);
		}
		catch(IOException x)
		{
			// we have a problem here.
			String msg = String.format("error trying to initialize Platform storage [setting: %s]", location);
			throw new IOException(msg, x);
		}
	}


	//
	// class methods
	//
	IConfigurationSettings getBrilabexPlatformSettings() {
		return PlatformSettings._brilabexPlatform;
	}

	// Only takes effect if no instance has been built yet. getInstance tolerates a null handler,
	// but getConfigurationLocation dereferences it.
	void setBrilabexPlatformSettings(IConfigurationSettings brilabexPlatformSettings) {
		PlatformSettings._brilabexPlatform = brilabexPlatformSettings;
	}

	// Builds the singleton once, and later calls return the same object, so changes to the files
	// or handlers after the first successful call are not seen. Read and JSON parse errors
	// propagate. Errors turning JSON into tables are swallowed and leave empty collections, so the
	// fields keep their defaults.
	public static PlatformSettings getInstance() throws Exception {
		if (PlatformSettings._INSTANCE == null) {
			ConfigurationTableCollection configurationData = null;
			ConfigurationTableCollection modelProviderConfigData = null;
			
			// configuration load
			// step 1 - check that the configuration file handler is present and its file exists
			if (_brilabexPlatform != null && _brilabexPlatform.exists()) {
				// step 2 - get configuration data by loading the file.
				JSONObject jsonConfig = JSONUtilities.readJSON(_brilabexPlatform.load());

				// step 3 - hydrate into a ConfigurationTableCollection for API compliance reasons.
				try {
					configurationData = ConfigurationTableCollection.fromJSON(jsonConfig);
				} catch (Exception e) {
				}
			}
			
			if (configurationData == null) {
				configurationData = new ConfigurationTableCollection();
			}

			if (_brilabexModelConfig != null && _brilabexModelConfig.exists()) {
				JSONObject jsonConfig = JSONUtilities.readJSON(_brilabexModelConfig.load());
				
				// the password of the first connection info row is replaced by its encrypted value
				try {
					// org.json getJSONObject throws when the key is absent, so a file without the
					// connection table lands in the catch below and is still hydrated unchanged.
					JSONObject connInfoTable = jsonConfig.getJSONObject(PersistenceProvider.CONNECTION_INFO);
					if (null != connInfoTable){ // No connection info table means nothing to do here.
						JSONArray rows = connInfoTable.optJSONArray("rows");
						if (null != rows) {
							// Only the first row is encrypted. An empty rows array or a row
							// without "password" throws JSONException, which is caught, and the
							// password stays as read.
							JSONObject row = rows.getJSONObject(0);
							
							// Because this runs before fromJSON, the stored collection holds only
							// the encrypted value.
							PasswordPrimitive password = new PasswordPrimitive((String)row.get("password"));
							row.put("password",password.getEncryptedValue());
						}
					}
				} catch (JSONException e) {
				}
				
				// step 3 - hydrate into a ConfigurationTableCollection for API compliance reasons.
				try {
					modelProviderConfigData = ConfigurationTableCollection.fromJSON(jsonConfig);
				} catch (Exception e) {
				}
			}
			
			if (modelProviderConfigData == null ) {
				modelProviderConfigData = new ConfigurationTableCollection();
			}
			
			// A failure here is only logged, and construction still proceeds with whatever
			// configurationData holds. If the constructor throws, _INSTANCE stays null and the
			// next call reloads everything.
			try {
				ConfigurationTableUtilities.populateConfigurationTableStructure(configurationData, PlatformSettings.class);
			} catch (Exception e) {
				_logger.error("Error loading platform settings configuration: {}", e.getMessage());
			}
			
			// assign the current instance: feed the new object with the new settings object
			PlatformSettings._INSTANCE = new PlatformSettings(configurationData, modelProviderConfigData);
		}

		return _INSTANCE;
	}

	public static String getConfigurationLocation() {
        return _brilabexPlatform.getConfigurationLocation();
	}
}
