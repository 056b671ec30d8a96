/*
 * Loads the platform settings once into a lazily built singleton and serves them through getters.
 * getInstance calls load, which reads the platform JSON through the static _brilabexPlatform
 * handler into configuration tables and fills in the table structure declared by the class
 * annotation. It then reads the model provider JSON, replacing the first connection row's password
 * with its encrypted value. The constructor copies table values into fields and creates the
 * storage directories on disk. The same platform file is then parsed as Typesafe config, and
 * loadSections keeps its sections, which most getters read again on every call.
 */
package com.brilabex.system.configuration;

import com.brilabex.common.SharedConstants;
import com.brilabex.common.utils.ConfigurationTableUtilities;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.PathUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.persistence.provider.PersistenceProvider;
import com.brilabex.queue.QueueAbstractSettings;
import com.brilabex.system.configuration.PlatformSettings.ConfigurationData;
import com.brilabex.system.configuration.PlatformSettings.DefaultValues;
import com.brilabex.types.collections.ConfigurationTableCollection;
import com.brilabex.types.primitives.PasswordPrimitive;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigValue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
*  This class implementation will be responsible to process BrilabexPlatformConfigurationFile results.
*  The object will be responsible to load a BrilabexPlatformConfigurationFile content and ducktype it
*  into individual settings to be consumed in an encapsulated fashion.
*
*  The "Settings" table is read as a configuration table. The same file is also read as Typesafe
*  config (getTypesafeConfig), and every other setting comes from a section of it, each key named
*  like its getter (an absent key keeps the default shown in the code):
*  BasicSettings (PlatformId, EnableClusteredMode, EnableHA, EnableSSOAuthentication,
*  EnableBetaFeatures, ScriptTimeout, HTTPRequestParameterMaxLength, HTTPRequestHeaderMaxLength,
*  QueryPrefetchBatchSize, SessionUpdateDelay, SecurityModelLockMaxWaitTime,
*  ThingGroupCacheLockMaxWaitTime, UserEditLockMaxWaitTime, PersistenceProviderQueueDrainMaxWait,
*  PersistenceProviderQueueDrainMaxTimesQueueSizeSame, OrderBatches, TrialInstanceGUID),
*  AdministratorUserSettings.InitialPassword, MetricsUserSettings.InitialPassword,
*  MetricsSettings, AuditDisabledCategories (category: [message keys or "ALL"]), ZookeeperSettings,
*  ExtensionPackageImportPolicy, ClusteredModeSettings, HASettings, OrchestrationSettings,
*  LicensingConnectionSettings, JSDebuggerSettings, PropertyTransformSettings,
*  RealTimeStreamProcessorSettings (with KafkaSettings inside), SCIMSettings and
*  SolutionCentralSettings.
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
		/**
		 * These names serve both as the annotation's table and field names and as the keys passed
		 * to getValue in the constructor and readStorageRoot, so renaming one changes both the
		 * declared structure and the lookup.
		 */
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
		 * The two roots are repeated in the annotation's defaultValue aspects and used as
		 * fallbacks when the table has no value, so they are the effective roots whenever nothing
		 * else is configured.
		 */
		public final static String StorageRoot = "/BrilabexStorage";
		public final static String BackupStorageRoot = "/BrilabexBackupStorage";
		/**
		 * Directory names, not paths: the instance getters append them to the configured root with
		 * File.separator.
		 */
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
		/**
		 * Source control sits inside the export directory, giving
		 * "/BrilabexStorage/exports/sourcecontrol" on Unix.
		 */
		public final static String SourceControlLocation = StorageRoot + File.separator + ExportDirectory + File.separator + SourceControlDirectory;
		public final static String ExtensionLocation = StorageRoot + File.separator + ExtensionDirectory;
		public final static String RepositoryLocation = StorageRoot + File.separator + RepositoryDirectory;
		public final static String CertificateLocation = StorageRoot + File.separator + CertificateDirectory;
		/**
		 * Unlike the others, this joins the backup root, not the storage root.
		 */
		public final static String BackupLocation = BackupStorageRoot + File.separator + BackupDirectory;
	}

	// Environment variable name; BrilabexModelConfigurationFile reads it to find the directory of
	// its file and falls back to "/BrilabexPlatform" when it is unset or empty.
	public static final String ENV_VAR = "BRILABEX_PLATFORM_SETTINGS";
	// Assigned only by getInstance, and only after load returns, so it stays null when loading
	// throws and the next call tries again.
	private static PlatformSettings _INSTANCE = null;

	// configuration file handlers used to load the platform and model provider settings.
	private static IConfigurationSettings _brilabexPlatform = new BrilabexPlatformConfigurationFile();
	// Both handlers are static and shared by every caller; load, readStorageRoot and
	// getConfigurationLocation read them at call time rather than at class load.
	private static IConfigurationSettings _brilabexModelConfig = new BrilabexModelConfigurationFile();
	
	// class fields
	private String _storageRoot = DefaultValues.StorageRoot;
	// The field initialisers are the values kept when the table holds null for a setting, because
	// the private setters skip null.
	private String _backupStorageRoot = DefaultValues.BackupStorageRoot;
	private Boolean _enableBackup = true;
	private Boolean _enableSystemLogging = false;
	// Starts at 7 days like the annotation default, but setDatabaseLogRetentionPolicy stores
	// whatever the table returns, null included.
	private Integer _databaseLogRetentionPolicy = 7;
	// Replaced by the constructor with the collection built from the model provider file, or with
	// an empty one.
	private ConfigurationTableCollection _modelProviderConfigData = new ConfigurationTableCollection();
	// Stays empty when the platform file is absent; section then returns empty configs, so every
	// section getter falls back to its coded default.
	private Config _typesafeConfig = ConfigFactory.empty();
	// Set from MetricsSettings.EnableMetricsReporting in loadSections and then kept as a field, so
	// setMetricsReportingEnabled can override it at run time.
	private boolean _metricsReportingEnabled = false;

	// Building the object touches the disk: both root setters create their directories, and a
	// failure there surfaces as an IOException that getInstance wraps in an IllegalStateException.
	private PlatformSettings(ConfigurationTableCollection configurationData, ConfigurationTableCollection modelProviderConfigData) throws Exception {
		// initialize class fields
		this.backupIsEnabled((Boolean)configurationData.getValue(ConfigurationData.Settings, ConfigurationData.EnableBackup));
		// The casts assume the table holds the declared base types; a value of another type throws
		// ClassCastException, which getInstance rethrows unchanged.
		this.enableSystemLogging((Boolean)configurationData.getValue(ConfigurationData.Settings, ConfigurationData.EnableSystemLogging));
		this.setDatabaseLogRetentionPolicy((Integer)configurationData.getValue(ConfigurationData.Settings, ConfigurationData.DatabaseLogRetentionPolicy));
		String storageRoot = (String)configurationData.getValue(ConfigurationData.Settings, ConfigurationData.Storage);
		String backupStorageRoot = (String)configurationData.getValue(ConfigurationData.Settings, ConfigurationData.BackupStorage);

		// Only null is replaced here; an empty string passes through and the setter then ignores
		// it, keeping the current root.
		if (storageRoot == null) {
			storageRoot = DefaultValues.StorageRoot;
		}
		
		if (backupStorageRoot == null) {
			backupStorageRoot = DefaultValues.BackupStorageRoot;
		}

		// The storage root is set and its directories created before the backup root, so a failure
		// creating storage directories stops before any backup directory is made.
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

	// A null from the table leaves the initial true in place.
	private void backupIsEnabled(Boolean value) {
		if (value != null)
			this._enableBackup = value;
	}

	public Boolean enableSystemLogging() {
		return _enableSystemLogging;
	}

	// A null from the table leaves the initial false in place.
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
		// An empty or null value keeps the previous root, which at construction is
		// DefaultValues.StorageRoot.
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

	// Returns the held collection itself, so callers share and can change the same object.
	public ConfigurationTableCollection getModelProviderConfigData() {
		return _modelProviderConfigData;
	}

	// No null check here; the constructor always passes a non-null collection because load
	// replaces null with an empty one.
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
		// Same rule as setStorageRoot: empty or null keeps the previous backup root.
		if (!StringUtilities.isNullOrEmpty(value))
			_backupStorageRoot = value;

		// force directories to be created.
		this.prepareLocation(this.getBackupLocation());
	}

	// Each location getter is computed from the current root on every call; with a root of
	// "/data/bx" on Unix this gives "/data/bx/database".
	public String getDataLocation()
	{
		return this.getStorageRoot() + File.separator + DefaultValues.DataDirectory;
	}

	public String getLogLocation()
	{
		return this.getStorageRoot() + File.separator + DefaultValues.LogDirectory;
	}

	// Not created by setStorageRoot, so the directory may not exist when this path is used.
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
	
	// Nested under the export directory; with root "/data/bx" on Unix it is
	// "/data/bx/exports/sourcecontrol", and it is not created by setStorageRoot.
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

	// Follows the backup root, so changing the storage root does not move backups.
	public String getBackupLocation()
	{
		return this.getBackupStorageRoot() + File.separator + DefaultValues.BackupDirectory;
	}

	public Integer getDatabaseLogRetentionPolicy() {
		return _databaseLogRetentionPolicy;
	}

	// Stores the value as given, so a null from the table replaces the initial 7 with null.
	private void setDatabaseLogRetentionPolicy(Integer value) throws IOException {
		_databaseLogRetentionPolicy = value;
	}

	// Wraps any IOException from path creation in a new one naming the location, keeping the
	// original as its cause.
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
		// Instance access to the static handler; the value is shared by every PlatformSettings and
		// by the static methods.
		return PlatformSettings._brilabexPlatform;
	}

	// Replacing the handler does not change an already built singleton, but readStorageRoot
	// (before initialisation) and getConfigurationLocation use the new one at once.
	void setBrilabexPlatformSettings(IConfigurationSettings brilabexPlatformSettings) {
		PlatformSettings._brilabexPlatform = brilabexPlatformSettings;
	}

	// Builds the singleton once, and later calls return the same object, so changes to the files
	// or handlers after the first successful call are not seen. Read and JSON parse errors, and
	// errors turning the platform settings JSON into tables, propagate. Errors turning the model
	// provider JSON into tables are swallowed and leave an empty collection.
	public static synchronized PlatformSettings getInstance() {
		// The method is synchronized, so concurrent first callers build the settings only once.
		if (PlatformSettings._INSTANCE == null) {
			try {
				// Runtime exceptions pass through unchanged; checked ones are wrapped in
				// IllegalStateException with their message, and in both cases _INSTANCE stays
				// null.
				PlatformSettings._INSTANCE = load();
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new IllegalStateException("Unable to load the platform settings: " + e.getMessage(), e);
			}
		}

		return _INSTANCE;
	}

	/**
	 * True once getInstance has built the settings.
	 */
	public static boolean isInitialized() {
		// Not synchronized; it reads the field without taking the lock that getInstance uses.
		return _INSTANCE != null;
	}

	private static PlatformSettings load() throws Exception {
		{
			// Both collections start null and are replaced with empty ones below when their files
			// are absent or, for the model data, when hydration fails.
			ConfigurationTableCollection configurationData = null;
			ConfigurationTableCollection modelProviderConfigData = null;
			
			// configuration load
			// step 1 - check that the configuration file handler is present and its file exists
			if (_brilabexPlatform != null && _brilabexPlatform.exists()) {
				// step 2 - get configuration data by loading the file.
				JSONObject jsonConfig = JSONUtilities.readJSON(_brilabexPlatform.load());

				// step 3 - hydrate into a ConfigurationTableCollection for API compliance reasons.
				try {
					// Hydration failures are logged and rethrown, so a malformed platform table
					// stops the whole load.
					configurationData = ConfigurationTableCollection.fromJSON(jsonConfig);
				} catch (Exception e) {
					_logger.error("Error reading platform settings configuration tables: {}", e.getMessage());
					throw e;
				}
			}
			
			// With no platform file the collection starts empty and gets its structure and
			// defaults from populateConfigurationTableStructure below.
			if (configurationData == null) {
				configurationData = new ConfigurationTableCollection();
			}

			// Read and JSON parse errors of the model provider file propagate; only the steps
			// below are guarded.
			if (_brilabexModelConfig != null && _brilabexModelConfig.exists()) {
				JSONObject jsonConfig = JSONUtilities.readJSON(_brilabexModelConfig.load());
				
				// the password of the first connection info row is replaced by its encrypted value
				try {
					// org.json's getJSONObject throws JSONException when the key is missing or not
					// an object; that is caught below and the JSON stays as read.
					JSONObject connInfoTable = jsonConfig.getJSONObject(PersistenceProvider.CONNECTION_INFO);
					if (null != connInfoTable){ // No connection info table means nothing to do here.
						// optJSONArray returns null for a missing or non-array "rows", which
						// leaves the JSON untouched.
						JSONArray rows = connInfoTable.optJSONArray("rows");
						if (null != rows) {
							// Only the first row is changed; an empty array makes getJSONObject(0)
							// throw JSONException, caught below, and later rows keep their plain
							// passwords.
							JSONObject row = rows.getJSONObject(0);
							
							// Encryption runs before _INSTANCE exists, which is why
							// readStorageRoot reads the storage root straight from the settings
							// file.
							PasswordPrimitive password = new PasswordPrimitive((String)row.get("password"));
							// The plain value is overwritten in the JSON before hydration, so the
							// resulting collection holds only the encrypted password of that row.
							row.put("password",password.getEncryptedValue());
						}
					}
				} catch (JSONException e) {
				}
				
				// step 3 - hydrate into a ConfigurationTableCollection for API compliance reasons.
				try {
					// A hydration failure is swallowed and leaves modelProviderConfigData null,
					// which the next check turns into an empty collection.
					modelProviderConfigData = ConfigurationTableCollection.fromJSON(jsonConfig);
				} catch (Exception e) {
				}
			}
			
			// From here on the model provider data is never null.
			if (modelProviderConfigData == null ) {
				modelProviderConfigData = new ConfigurationTableCollection();
			}
			
			try {
				// Adds the tables and defaults declared by the class annotation; a failure is only
				// logged, and construction goes on with the collection as it is.
				ConfigurationTableUtilities.populateConfigurationTableStructure(configurationData, PlatformSettings.class);
			} catch (Exception e) {
				_logger.error("Error loading platform settings configuration: {}", e.getMessage());
			}
			
			// assign the current instance: feed the new object with the new settings object
			PlatformSettings settings = new PlatformSettings(configurationData, modelProviderConfigData);

			// the same file as Typesafe config, for the sections read below
			if (_brilabexPlatform != null && _brilabexPlatform.exists()) {
				// The file is read a second time and parsed as HOCON, which accepts JSON, and
				// resolve applies any substitutions; parse or resolve errors propagate.
				settings._typesafeConfig = ConfigFactory.parseString(_brilabexPlatform.load()).resolve();
			}
			// Runs after the constructor so the section fields exist before the object is
			// returned; until then they keep their initial empty or null values.
			settings.loadSections();
			return settings;
		}
	}

	/**
	 * The storage root, read from the settings file while the settings are still loading: the
	 * keystore that encrypts the connection password during the load lives there.
	 */
	public static String readStorageRoot() throws Exception {
		// Once the singleton exists its stored root wins, and the file is not read again.
		if (_INSTANCE != null)
			return _INSTANCE.getStorageRoot();
		// Before initialisation the file is parsed on each call; when there is no file or no
		// Storage value the result is "/BrilabexStorage", and read or parse errors propagate to
		// the caller.
		String storageRoot = null;
		if (_brilabexPlatform != null && _brilabexPlatform.exists())
			storageRoot = (String)ConfigurationTableCollection.fromJSON(JSONUtilities.readJSON(_brilabexPlatform.load())).getValue(ConfigurationData.Settings, ConfigurationData.Storage);
		return StringUtilities.isNullOrEmpty(storageRoot) ? DefaultValues.StorageRoot : storageRoot;
	}

	public static String getConfigurationLocation() {
        // The location comes from whichever handler is currently installed.
        return _brilabexPlatform.getConfigurationLocation();
	}

	//
	// settings read from the sections of the Typesafe config
	//
	private static final String BASIC_SETTINGS = "BasicSettings";

	// Kept as a Config rather than copied into fields, so the BasicSettings getters look up their
	// keys on every call.
	private Config _basicSettings = ConfigFactory.empty();
	private String _platformId;
	// Held as char arrays and handed out only as clones; null when the setting is absent or empty.
	private char[] _initialAdministratorPassword;
	private char[] _initialMetricsUserPassword;
	private Config _metricsSettings = ConfigFactory.empty();
	// Stays the empty map until loadSections replaces it.
	private Map<String, Set<String>> _auditDisabledCategories = Collections.emptyMap();
	private Map<String, String> _zookeeperSettings = Collections.emptyMap();
	// The section objects are null until loadSections assigns every one of them, which load does
	// before returning the settings.
	private ExtensionPackageImportPolicy _extensionPackageImportPolicy;
	private ClusteredModeSettings _clusteredModeSettings;
	private HASettings _haSettings;
	private OrchestrationSettings _orchestrationSettings;
	private LicensingConnectionSettings _licensingConnectionSettings;
	private JSDebuggerSettings _jsDebuggerSettings;
	private PropertyTransformSettings _propertyTransformSettings;
	private RealTimeStreamProcessorSettings _realTimeStreamProcessorSettings;
	private SCIMSettings _scimSettings;
	private SolutionCentralSettings _solutionCentralSettings;

	// Reads from _typesafeConfig, so it must run after that field has been set; sections that are
	// missing become empty configs rather than nulls.
	private void loadSections() {
		Config config = _typesafeConfig;
		_basicSettings = section(config, BASIC_SETTINGS);
		// An absent or empty PlatformId falls back to the host name, so the id is never empty
		// after loading.
		_platformId = string(_basicSettings, "PlatformId", null);
		if (StringUtilities.isNullOrEmpty(_platformId)) {
			_platformId = getLocalHostName();
		}
		// Both users read the same key name from different sections; an empty password becomes
		// null, not an empty array.
		_initialAdministratorPassword = password(section(config, "AdministratorUserSettings"), "InitialPassword");
		_initialMetricsUserPassword = password(section(config, "MetricsUserSettings"), "InitialPassword");
		_metricsSettings = section(config, "MetricsSettings");
		// Copied into a field here, unlike the other metrics values, which are read on each getter
		// call.
		_metricsReportingEnabled = bool(_metricsSettings, "EnableMetricsReporting", false);

		Map<String, Set<String>> auditDisabled = new HashMap<>();
		Config audit = section(config, "AuditDisabledCategories");
		// Each key of the section is a category and its value must be a list of strings; for
		// {"Security": ["ALL"]} the map gets Security mapped to the set {"ALL"}, and a non-list
		// value throws ConfigException during load.
		for (String category : audit.root().keySet()) {
			auditDisabled.put(category, new HashSet<>(audit.getStringList(quote(category))));
		}
		// The map cannot be changed by callers, but the sets inside it are ordinary HashSets.
		_auditDisabledCategories = Collections.unmodifiableMap(auditDisabled);

		Map<String, String> zookeeper = new HashMap<>();
		for (Map.Entry<String, ConfigValue> entry : section(config, "ZookeeperSettings").root().entrySet()) {
			// Values are unwrapped and turned into text, so a port written as 2181 is stored as
			// "2181" and a nested object becomes the text of its map.
			zookeeper.put(entry.getKey(), String.valueOf(entry.getValue().unwrapped()));
		}
		_zookeeperSettings = Collections.unmodifiableMap(zookeeper);

		// Each settings object wraps its own sub-config and looks up values on every call, so a
		// missing section simply yields the coded defaults.
		_extensionPackageImportPolicy = new ExtensionPackageImportPolicy(section(config, "ExtensionPackageImportPolicy"));
		_clusteredModeSettings = new ClusteredModeSettings(section(config, "ClusteredModeSettings"));
		_haSettings = new HASettings(section(config, "HASettings"));
		_orchestrationSettings = new OrchestrationSettings(section(config, "OrchestrationSettings"));
		_licensingConnectionSettings = new LicensingConnectionSettings(section(config, "LicensingConnectionSettings"));
		_jsDebuggerSettings = new JSDebuggerSettings(section(config, "JSDebuggerSettings"));
		_propertyTransformSettings = new PropertyTransformSettings(section(config, "PropertyTransformSettings"));
		_realTimeStreamProcessorSettings = new RealTimeStreamProcessorSettings(section(config, "RealTimeStreamProcessorSettings"));
		_scimSettings = new SCIMSettings(section(config, "SCIMSettings"));
		_solutionCentralSettings = new SolutionCentralSettings(section(config, "SolutionCentralSettings"));
	}

	private static String getLocalHostName() {
		try {
			// getLocalHost throws UnknownHostException, an IOException, which leaves "localhost"
			// as the id.
			return InetAddress.getLocalHost().getHostName();
		} catch (IOException e) {
			return "localhost";
		}
	}

	// Keys are quoted so names holding dots stay one path element.
	private static String quote(String key) {
		// For example "Zoo.Host" becomes "\"Zoo.Host\"", so Typesafe reads it as one key instead
		// of Host inside Zoo; inner quotes are backslash-escaped.
		return "\"" + key.replace("\"", "\\\"") + "\"";
	}

	private static Config section(Config config, String name) {
		// Never returns null, so callers can chain lookups; a key whose value is not an object
		// makes getConfig throw ConfigException.
		return config.hasPath(quote(name)) ? config.getConfig(quote(name)) : ConfigFactory.empty();
	}

	private static String string(Config config, String key, String defaultValue) {
		// The typed helpers look up the quoted key only when it exists; a value of the wrong type
		// throws ConfigException when the getter is called, not during load.
		return config.hasPath(quote(key)) ? config.getString(quote(key)) : defaultValue;
	}

	private static boolean bool(Config config, String key, boolean defaultValue) {
		return config.hasPath(quote(key)) ? config.getBoolean(quote(key)) : defaultValue;
	}

	private static int integer(Config config, String key, int defaultValue) {
		// getInt also throws when the number does not fit in an int.
		return config.hasPath(quote(key)) ? config.getInt(quote(key)) : defaultValue;
	}

	private static long number(Config config, String key, long defaultValue) {
		// Used where a value may exceed the int range, such as millisecond waits and byte sizes.
		return config.hasPath(quote(key)) ? config.getLong(quote(key)) : defaultValue;
	}

	private static char[] password(Config config, String key) {
		String value = string(config, key, null);
		// Empty and absent are treated alike and give null.
		return StringUtilities.isNullOrEmpty(value) ? null : value.toCharArray();
	}

	/**
	 * The whole platform settings file as Typesafe config; empty when the file is absent.
	 */
	public Config getTypesafeConfig() {
		return _typesafeConfig;
	}

	public String getPlatformId() {
		// Fixed at load: the configured id or the host name.
		return _platformId;
	}

	public boolean isClusteredModeEnabled() {
		// Read from BasicSettings on each call, so nothing is cached and a bad value fails here,
		// not at load.
		return bool(_basicSettings, "EnableClusteredMode", false);
	}

	public boolean isHAEnabled() {
		return bool(_basicSettings, "EnableHA", false);
	}

	public boolean isSSOEnabled() {
		return bool(_basicSettings, "EnableSSOAuthentication", false);
	}

	public boolean isBetaFeaturesEnabled() {
		return bool(_basicSettings, "EnableBetaFeatures", false);
	}

	/**
	 * Seconds a script may run before it is stopped.
	 */
	public Integer getScriptTimeout() {
		// Returned boxed; the default is 30 when ScriptTimeout is absent.
		return integer(_basicSettings, "ScriptTimeout", 30);
	}

	public int getHTTPRequestParameterMaxLength() {
		return integer(_basicSettings, "HTTPRequestParameterMaxLength", 2000);
	}

	public int getHTTPRequestHeaderMaxLength() {
		return integer(_basicSettings, "HTTPRequestHeaderMaxLength", 4096);
	}

	public int getQueryPrefetchBatchSize() {
		return integer(_basicSettings, "QueryPrefetchBatchSize", 1000);
	}

	/**
	 * Milliseconds within which a session's access time is not written again; 0 writes every time.
	 */
	public Integer getSessionUpdateDelay() {
		return integer(_basicSettings, "SessionUpdateDelay", 0);
	}

	/**
	 * The lock waits are in milliseconds.
	 */
	public Integer getSecurityModelLockMaxWaitTime() {
		return integer(_basicSettings, "SecurityModelLockMaxWaitTime", 120000);
	}

	public long getThingGroupCacheLockMaxWaitTime() {
		// Read as a long, unlike the other two lock waits, which are Integers.
		return number(_basicSettings, "ThingGroupCacheLockMaxWaitTime", 120000);
	}

	public Integer getUserEditLockMaxWaitTime() {
		return integer(_basicSettings, "UserEditLockMaxWaitTime", 30000);
	}

	public long getPersistenceProviderQueueDrainMaxWait() {
		return number(_basicSettings, "PersistenceProviderQueueDrainMaxWait", 60000);
	}

	public int getPersistenceProviderQueueDrainMaxTimesQueueSizeSame() {
		return integer(_basicSettings, "PersistenceProviderQueueDrainMaxTimesQueueSizeSame", 10);
	}

	public boolean isOrderBatches() {
		return bool(_basicSettings, "OrderBatches", false);
	}

	/**
	 * Null when not configured.
	 */
	public UUID getTrialInstanceGUID() {
		String guid = string(_basicSettings, "TrialInstanceGUID", null);
		// The text is trimmed before parsing; a value that is not a UUID makes UUID.fromString
		// throw IllegalArgumentException when this is called.
		return StringUtilities.isNullOrEmpty(guid) ? null : UUID.fromString(guid.trim());
	}

	/**
	 * Null when no initial password is configured.
	 */
	public char[] getInitialAdministratorPassword() {
		// A clone is returned so a caller can clear its copy without touching the stored one, and
		// each call gets a fresh array.
		return _initialAdministratorPassword == null ? null : _initialAdministratorPassword.clone();
	}

	public char[] getInitialMetricsUserPassword() {
		return _initialMetricsUserPassword == null ? null : _initialMetricsUserPassword.clone();
	}

	public boolean isMetricsReportingEnabled() {
		return _metricsReportingEnabled;
	}

	/**
	 * Changes the value for this run only; the file is not written.
	 */
	public void setMetricsReportingEnabled(boolean enabled) {
		_metricsReportingEnabled = enabled;
	}

	public String getMetricsRequestURL() {
		return string(_metricsSettings, "RequestURL", null);
	}

	public String getMetricsUsername() {
		return string(_metricsSettings, "Username", null);
	}

	public String getMetricsPassword() {
		return string(_metricsSettings, "Password", null);
	}

	public int getMetricsMaxMessageSize() {
		// Default 1048576, that is 1024 × 1024.
		return integer(_metricsSettings, "MaxMessageSize", 1048576);
	}

	/**
	 * Minutes between metric log entries; 0 or less logs none.
	 */
	public Integer getMetricsLoggingFrequency() {
		return integer(_metricsSettings, "LoggingFrequency", 0);
	}

	public String getMetricsLoggingLevel() {
		return string(_metricsSettings, "LoggingLevel", "INFO");
	}

	/**
	 * Milliseconds between writes of the metrics to the shared cache in clustered mode.
	 */
	public long getMetricsCacheFrequency() {
		return number(_metricsSettings, "CacheFrequency", 60000);
	}

	public Map<String, Set<String>> getAuditDisabledCategories() {
		// Built once in loadSections and handed out as is, not copied.
		return _auditDisabledCategories;
	}

	public Map<String, String> getZookeeperSettingsCollection() {
		// Values are the texts made in loadSections, not typed settings.
		return _zookeeperSettings;
	}

	public static String getRepositoryDirectoryName() {
		// Only the directory name; getRepositoryLocation gives the full path under the configured
		// root.
		return DefaultValues.RepositoryDirectory;
	}

	public ExtensionPackageImportPolicy getExtensionPackageImportPolicy() {
		return _extensionPackageImportPolicy;
	}

	public ClusteredModeSettings getClusteredModeSettings() {
		return _clusteredModeSettings;
	}

	public HASettings getHASettings() {
		return _haSettings;
	}

	public OrchestrationSettings getOrchestrationSettings() {
		return _orchestrationSettings;
	}

	public LicensingConnectionSettings getLicensingConnectionSettings() {
		return _licensingConnectionSettings;
	}

	public JSDebuggerSettings getJsDebuggerSettings() {
		return _jsDebuggerSettings;
	}

	public PropertyTransformSettings getPropertyTransformSettings() {
		return _propertyTransformSettings;
	}

	public RealTimeStreamProcessorSettings getRealTimeStreamProcessorSettings() {
		return _realTimeStreamProcessorSettings;
	}

	public SCIMSettings getSCIMSettings() {
		return _scimSettings;
	}

	public SolutionCentralSettings getSolutionCentralSettings() {
		return _solutionCentralSettings;
	}

	/**
	 * What an uploaded extension package may bring. Everything is refused unless the section
	 * allows it.
	 */
	public static final class ExtensionPackageImportPolicy {
		private final Config config;

		ExtensionPackageImportPolicy(Config config) {
			this.config = config;
		}

		/**
		 * Every flag defaults to false, so an absent section refuses all imports.
		 */
		public boolean getImportEnabled() { return bool(config, "ImportEnabled", false); }
		public boolean getAllowJarResources() { return bool(config, "AllowJarResources", false); }
		public boolean getAllowJavascriptResources() { return bool(config, "AllowJavascriptResources", false); }
		public boolean getAllowCSSResources() { return bool(config, "AllowCSSResources", false); }
		public boolean getAllowJSONResources() { return bool(config, "AllowJSONResources", false); }
		public boolean getAllowWebAppResources() { return bool(config, "AllowWebAppResources", false); }
		public boolean getAllowEntitiesResources() { return bool(config, "AllowEntitiesResources", false); }
		public boolean getAllowExtensibleEntitiesResources() { return bool(config, "AllowExtensibleEntitiesResources", false); }

		public SharedConstants.HACompatibilityImportLevel getHaCapabilitiesImportLevel() {
			// The value is upper-cased before lookup, so "warn" maps to WARN; a name that is not
			// an enum constant throws IllegalArgumentException when this is called.
			return SharedConstants.HACompatibilityImportLevel.valueOf(string(config, "HaCompatibilityLevel", "WARN").toUpperCase());
		}
	}

	/**
	 * ZooKeeper coordination of a cluster; times are in milliseconds.
	 */
	public static final class ClusteredModeSettings {
		private final Config config;

		ClusteredModeSettings(Config config) {
			this.config = config;
		}

		/**
		 * Unset coordinator values fall back to "localhost:2181", 3 retries, 1000, 90000 and
		 * 10000.
		 */
		public String getCoordinatorHosts() { return string(config, "CoordinatorHosts", "localhost:2181"); }
		public int getCoordinatorMaxRetries() { return integer(config, "CoordinatorMaxRetries", 3); }
		public int getCoordinatorRetryTimeout() { return integer(config, "CoordinatorRetryTimeout", 1000); }
		public int getCoordinatorSessionTimeout() { return integer(config, "CoordinatorSessionTimeout", 90000); }
		public int getCoordinatorConnectionTimeout() { return integer(config, "CoordinatorConnectionTimeout", 10000); }
		public String getZKNamespace() { return string(config, "ZKNamespace", "/brilabex"); }
		public int getModelSyncWaitPeriod() { return integer(config, "ModelSyncWaitPeriod", 3000); }
		/**
		 * Both interface filters default to true, unlike most flags here.
		 */
		public Boolean getIgnoreInactiveInterfaces() { return bool(config, "IgnoreInactiveInterfaces", true); }
		public Boolean getIgnoreVirtualInterfaces() { return bool(config, "IgnoreVirtualInterfaces", true); }
		public String getHostAddressFilter() { return string(config, "HostAddressFilter", null); }
	}

	/**
	 * ZooKeeper leader election of an active/passive pair; times are in milliseconds.
	 */
	public static final class HASettings {
		private final Config config;

		HASettings(Config config) {
			this.config = config;
		}

		/**
		 * Same keys and defaults as ClusteredModeSettings, but read from the HASettings section,
		 * so each can point at different coordinators.
		 */
		public String getCoordinatorHosts() { return string(config, "CoordinatorHosts", "localhost:2181"); }
		public int getCoordinatorMaxRetries() { return integer(config, "CoordinatorMaxRetries", 3); }
		public int getCoordinatorRetryTimeout() { return integer(config, "CoordinatorRetryTimeout", 1000); }
		public int getCoordinatorSessionTimeout() { return integer(config, "CoordinatorSessionTimeout", 90000); }
		public int getCoordinatorConnectionTimeout() { return integer(config, "CoordinatorConnectionTimeout", 10000); }
		/**
		 * The default node "/brilabex/ha" sits under the default clustered namespace "/brilabex".
		 */
		public String getCoordinatorZNode() { return string(config, "CoordinatorZNode", "/brilabex/ha"); }
		public String getHALoadBalancerBase64EncodedCredentials() { return string(config, "HALoadBalancerBase64EncodedCredentials", null); }
	}

	/**
	 * The flow (workflow) server and the RabbitMQ broker it is reached through.
	 */
	public static final class OrchestrationSettings extends QueueAbstractSettings {
		private final Config config;

		OrchestrationSettings(Config config) {
			this.config = config;
		}

		/**
		 * Orchestration is off unless EnableOrchestration is set to true.
		 */
		public boolean isEnabled() { return bool(config, "EnableOrchestration", false); }
		public boolean isIgnoringSSLErrors() { return bool(config, "IgnoreSSLErrors", false); }
		public boolean isScopesApprovalPopupTurnedOff() { return bool(config, "TurnOffScopesApprovalPopup", false); }
		public String getFlowQueueName() { return string(config, "FlowQueueName", "flow"); }
		public String getFlowUrl() { return string(config, "FlowUrl", null); }
		public String getOauthUrl() { return string(config, "OauthUrl", null); }
		public String getLookupUrl() { return string(config, "LookupUrl", null); }
		public String getTriggerUrl() { return string(config, "TriggerUrl", null); }
		public String getExchangeUrl() { return string(config, "ExchangeUrl", null); }
		public String getQueueHostName() { return string(config, "QueueHost", "localhost"); }
		/**
		 * Host "localhost", port 5672 and virtual host "/" are the defaults when the keys are
		 * absent.
		 */
		public int getQueueHostPort() { return integer(config, "QueuePort", 5672); }
		public String getQueueVHostName() { return string(config, "QueueVHost", "/"); }
		public String getQueueHostUsername() { return string(config, "QueueUsername", null); }
		public String getQueueHostPassword() { return string(config, "QueuePassword", null); }
	}

	/**
	 * The licence server that capability responses are fetched from, and the proxy on the way.
	 * With no Username nothing is fetched.
	 */
	public static final class LicensingConnectionSettings {
		private final Config config;

		LicensingConnectionSettings(Config config) {
			this.config = config;
		}

		public String getProtocol() { return string(config, "Protocol", "https"); }
		public String getHost() { return string(config, "Host", null); }
		public String getUsername() { return string(config, "Username", null); }
		public String getPassword() { return string(config, "Password", null); }
		/** Milliseconds. */
		public Double getTimeout() { return config.hasPath("Timeout") ? config.getDouble("Timeout") : 60000.0; }
		public Boolean isUseProxy() { return bool(config, "UseProxy", false); }
		public String getProxyHost() { return string(config, "ProxyHost", null); }
		/**
		 * Unlike most getters there is no coded default: absent gives null, and the path is not
		 * quoted.
		 */
		public Integer getProxyPort() { return config.hasPath("ProxyPort") ? config.getInt("ProxyPort") : null; }
		/**
		 * The scheme defaults to "http" while the main connection Protocol defaults to "https".
		 */
		public String getProxyScheme() { return string(config, "ProxyScheme", "http"); }
		public Boolean isProxyUseNTLM() { return bool(config, "ProxyUseNTLM", false); }
		public String getProxyUsername() { return string(config, "ProxyUsername", null); }
		public String getProxyPassword() { return string(config, "ProxyPassword", null); }
		public String getProxyWorkstation() { return string(config, "ProxyWorkstation", null); }
		public String getProxyDomain() { return string(config, "ProxyDomain", null); }
	}

	public static final class JSDebuggerSettings {
		private final Config config;

		JSDebuggerSettings(Config config) {
			this.config = config;
		}

		public boolean getEnableJSDebugger() { return bool(config, "EnableJSDebugger", false); }
		/**
		 * Port 9000 unless PortNumber is set.
		 */
		public int getPortNumber() { return integer(config, "PortNumber", 9000); }
	}

	/**
	 * The RabbitMQ broker of derived properties, optionally over TLS with a PKCS12 client store
	 * and a server trust store.
	 */
	public static final class PropertyTransformSettings extends QueueAbstractSettings {
		private final Config config;

		PropertyTransformSettings(Config config) {
			this.config = config;
		}

		public String getQueueHostName() { return string(config, "QueueHost", "localhost"); }
		public int getQueueHostPort() { return integer(config, "QueuePort", 5672); }
		public String getQueueVHostName() { return string(config, "QueueVHost", "/"); }
		public String getQueueHostUsername() { return string(config, "QueueUsername", null); }
		public String getQueueHostPassword() { return string(config, "QueuePassword", null); }
		/**
		 * TLS to the broker is off by default; the store paths and passwords below are null unless
		 * configured.
		 */
		public boolean isBrokerSslEnabled() { return bool(config, "BrokerSslEnabled", false); }
		public String getBrokerSslClientStore() { return string(config, "BrokerSslClientStore", null); }
		public String getBrokerSslClientStorePass() { return string(config, "BrokerSslClientStorePass", null); }
		public String getBrokerSslServerTrustStore() { return string(config, "BrokerSslServerTrustStore", null); }
		public String getBrokerSslServerTrustStorePass() { return string(config, "BrokerSslServerTrustStorePass", null); }
	}

	/**
	 * Kafka producer and consumer options; a null BootstrapServers leaves the stream processor off.
	 */
	public static final class KafkaSettings {
		private final Config config;

		KafkaSettings(Config config) {
			this.config = config;
		}

		/**
		 * No default, so an absent BootstrapServers gives null.
		 */
		public String getBootstrapServers() { return string(config, "BootstrapServers", null); }
		public String getProducerTopic() { return string(config, "ProducerTopic", null); }
		public String getConsumerGroup() { return string(config, "ConsumerGroup", null); }
		public String getAcks() { return string(config, "Acks", "all"); }
		public String getCompressionType() { return string(config, "CompressionType", "none"); }
		/**
		 * Default BatchSize is 16384, that is 16 × 1024.
		 */
		public int getBatchSize() { return integer(config, "BatchSize", 16384); }
		public long getLingerMs() { return number(config, "LingerMs", 0); }
		/**
		 * Default is 33554432, that is 32 × 1024 × 1024.
		 */
		public long getBufferMemory() { return number(config, "BufferMemory", 33554432L); }
	}

	public static final class RealTimeStreamProcessorSettings {
		private final Config config;
		private final KafkaSettings kafkaSettings;

		RealTimeStreamProcessorSettings(Config config) {
			this.config = config;
			// The Kafka sub-section is taken once here; a missing one yields an empty config and
			// all Kafka defaults.
			this.kafkaSettings = new KafkaSettings(section(config, "KafkaSettings"));
		}

		public KafkaSettings getKafkaSettings() { return kafkaSettings; }
		/**
		 * Plant, Tenant and Tag have no defaults and are null when absent.
		 */
		public String getPlant() { return string(config, "Plant", null); }
		public String getTenant() { return string(config, "Tenant", null); }
		public String getTag() { return string(config, "Tag", null); }
	}

	public static final class SCIMSettings {
		private final Config config;

		SCIMSettings(Config config) {
			this.config = config;
		}

		/**
		 * Both flags default to false.
		 */
		public boolean getEnableSCIM() { return bool(config, "EnableSCIM", false); }
		public boolean getAutoStart() { return bool(config, "AutoStart", false); }
	}

	public static final class SolutionCentralSettings {
		private final Config config;

		SolutionCentralSettings(Config config) {
			this.config = config;
		}

		/**
		 * All three values are null when the section or key is absent.
		 */
		public String getURL() { return string(config, "URL", null); }
		public String getKeyStorePath() { return string(config, "KeyStorePath", null); }
		public String getKeyStorePass() { return string(config, "KeyStorePass", null); }
	}
}
