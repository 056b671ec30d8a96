/*
 * Base for things that store data through a persistence provider named in the single-row
 * DataThingSettings configuration table. initializeThing resolves that name, falling back to the
 * platform default and saving it. It then loads the provider's custom settings and calls the
 * initializeServiceProvider hook, which builds the engine that getEngine returns.
 * SetPersistenceProvider validates a new name, persists it, reloads the custom settings, rebuilds
 * an engine that already exists and refreshes relationships. The fetch-size helpers put a page
 * size into the thread's QueryContext, taken from the provider connection, a 5000 default and the
 * caller's item limit.
 */
package com.brilabex.datastorage;

import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.entities.scan.EntityDependencyContext;
import com.brilabex.entities.scan.EntityDependencyHelper;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.persistence.common.ServiceProvider;
import com.brilabex.persistence.provider.PersistenceProvider;
import com.brilabex.persistence.provider.PersistenceProviderManager;
import com.brilabex.persistence.provider.PersistenceProviderPackage;
import com.brilabex.persistence.provider.PersistenceProviderPackageManager;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.system.ContextType;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.system.subsystems.relationships.RelationshipSubsystem;
import com.brilabex.things.Thing;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ConfigurationTableCollection;
import com.brilabex.valuestreams.QueryContext;
import com.brilabex.webservices.context.ThreadLocalContext;

import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Declares the DataThingSettings table with one string field that holds the provider name used
 * throughout this class.
 */
@BrilabexConfigurationTableDefinitions(
		tables = {
				@BrilabexConfigurationTableDefinition(name = DataThing.DATA_THING_SETTINGS, description = "Data Thing Configuration", isMultiRow = false, ordinal = 0,
						dataShape = @BrilabexDataShapeDefinition(fields = {
								@BrilabexFieldDefinition(name = DataThing.PERSISTENCE_PROVIDER, description = DataThing.PERSISTENCE_PROVIDER_DESCRIPTION, baseType = "STRING")
						}))
		}
)

@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public abstract class DataThing<SP extends ServiceProvider> extends Thing 
{
	private static final long serialVersionUID = 7974278921392532680L;
	private static Logger _errlogger = LogUtilities.getInstance().getErrorLogger(DataThing.class.getName());

	public static final String DATA_THING_SETTINGS = "DataThingSettings";
	public static final String PERSISTENCE_PROVIDER = "persistenceProvider";
	public static final String PERSISTENCE_PROVIDER_DESCRIPTION = "Persistence Provider Name";
	// Used when the provider connection reports no positive fetch size, or when looking it up
	// fails.
	private static final int DEFAULT_FETCH_SIZE = 5000;

	// setPersistenceProvider re-runs initializeServiceProvider only once this is non-null.
	protected SP _serviceProvider;
	protected String _persistenceProviderName;
	// Cached custom settings; null means not loaded, and populatePersistenceProviderCustomSettings
	// reloads only while it is null.
	protected InfoTable _persistenceProviderCustomConfig = null;
	protected String _persistenceProviderDefaultSettingsTableName;
	
	@Override
	protected void initializeThing(ContextType contextType) throws Exception
	{
		_logger.trace("initializeThing called on DataThing {}",this.getName());
		
		// If base thing initialization fails, an exception will be thrown.
		super.initializeThing(contextType);
		
		// getPersistenceProviderName turns an unset value into an empty string, so the check below
		// catches that case.
		_persistenceProviderName = getPersistenceProviderName();
		
		if ((_persistenceProviderName == null || _persistenceProviderName.isEmpty()))
		{
			// The default is written back and persisted, so later reads of the setting,
			// getDependencies and the custom settings lookup all see a concrete name.
			_persistenceProviderName = getDefaultPersistenceProvider();
			getConfigurationData().setValue(DATA_THING_SETTINGS, PERSISTENCE_PROVIDER, _persistenceProviderName);
			persistConfigurationTables();
		}
		
		// Must follow the name resolution, because it looks the provider up by the stored setting;
		// the service provider hook then runs with the settings in place.
		populatePersistenceProviderCustomSettings();
		initializeServiceProvider();
	}
	
	protected String getDefaultPersistenceProvider() throws Exception
	{
		return PlatformSubsystem.getSubsystemInstance().GetDefaultDataPersistenceProviderName();
	}

	// The base reports Unknown for both the data type and the item entity type; subclasses
	// override these.
	protected BrilabexRelationshipTypes getDataType()
	{
		return BrilabexRelationshipTypes.Unknown;
	}

	public BrilabexRelationshipTypes getItemEntityType()
	{
		return BrilabexRelationshipTypes.Unknown;
	}

	public String getItemEntityName()
	{
		return getItemEntityType().name();
	}

	public SP getEngine()
	{
		return _serviceProvider;
	}

	@Override
	public EntityReferenceTypeMap getDependencies()
	{
		EntityReferenceTypeMap dependencies =  super.getDependencies();

		// Reads the raw setting, so an unset name adds no PersistenceProvider dependency.
		String persistenceProviderName = (String)this.getConfigurationData().getValue(DATA_THING_SETTINGS, PERSISTENCE_PROVIDER);
		
	    if(!StringUtilities.isNullOrEmpty(persistenceProviderName))
	    {
	    	dependencies.addMember(new EntityReference(persistenceProviderName, BrilabexRelationshipTypes.PersistenceProvider));
	    }
	    
	    return dependencies;
	}
	
	@Override
	public void validateConfiguration(ImportedEntityCollection importedEntityCollections) throws Exception
	{
		super.validateConfiguration(importedEntityCollections);
		
		// Loads the custom settings first so the package check below has a configuration to
		// validate.
		this.populatePersistenceProviderCustomSettings();

		String ppName = (String)this.getConfigurationSetting(DATA_THING_SETTINGS, PERSISTENCE_PROVIDER);
	    if (StringUtilities.isNullOrEmpty(ppName))
	    {
	    	_logger.warn("Invalid Configuration in [" + this.getName() + "] : A PersistenceProvider Must Be Configured and Enabled to Enable This Thing");
	    } 
	    else
	    {
	    	// Throws InvalidRequestException when the provider is missing or disabled, which stops
	    	// validation before the package lookup.
	    	PersistenceProvider persistenceProvider = this.validatePersistenceProvider(ppName);
	    	
	    	PersistenceProviderPackage persistenceProviderPackage = PersistenceProviderPackageManager.getInstance().getEntityDirect(persistenceProvider.getPersistenceProviderPackageName());
	    	
	    	persistenceProviderPackage.validateCustomConfig(_persistenceProviderCustomConfig);
	    }
	}
	
	// Runs only while the cache is null: it loads the provider's default settings table, then, if
	// the thing has its own PersistenceProviderCustomSettings table, uses that table when it has
	// rows and otherwise fills it with the defaults.
	private void populatePersistenceProviderCustomSettings() throws Exception {
		if(this._persistenceProviderCustomConfig == null) {
			PersistenceProvider persistenceProvider = PersistenceProviderManager.getInstance().getEntity((String)this.getConfigurationData().getValue(DATA_THING_SETTINGS, PERSISTENCE_PROVIDER));

			try {
				this._persistenceProviderCustomConfig = persistenceProvider.getConfigurationTable(_persistenceProviderDefaultSettingsTableName);
			}
			catch(Exception ex) {
				this.getConfigurationData().remove("PersistenceProviderCustomSettings");
			}

			if(this.getConfigurationData().containsEntity("PersistenceProviderCustomSettings")) {
				InfoTable customConfig = (InfoTable)getConfigurationData().getValue("PersistenceProviderCustomSettings", "customConfigTable");

				// Example: a thing table with 2 rows wins over the provider defaults, and one with
				// 0 rows is overwritten with the defaults.
				if(customConfig.getRowCount().intValue() > 0) {
					this._persistenceProviderCustomConfig = customConfig;
				} else {
					getConfigurationData().setValue("PersistenceProviderCustomSettings", "customConfigTable", this._persistenceProviderCustomConfig);
				}
			}
		}
	}


	// Returns the provider only when it exists and is enabled; both failures carry
	// STATUS_NOT_FOUND.
	public PersistenceProvider validatePersistenceProvider(String ppName) throws InvalidRequestException
	{
		PersistenceProvider persistenceProvider = PersistenceProviderManager.getInstance().getEntity(ppName);

	    if (persistenceProvider == null)
	    {
	        throw new InvalidRequestException(this.getEntityTypeAsString() + " Thing: " + this.getName() + " had an invalid persistence provider [" + ppName + "] assigned", StatusCode.STATUS_NOT_FOUND);
	    } 
	    else if (!persistenceProvider.getEnabled())
	    {
	        throw new InvalidRequestException("Invalid " + this.getEntityTypeAsString() + " Configuration in [" + this.getName() + "] : persistence provider [" + ppName + "] is not enabled",  StatusCode.STATUS_NOT_FOUND);
	    }
	    
	    return persistenceProvider;
	}


	// Never returns null: an unset setting comes back as an empty string.
	public String getPersistenceProviderName()
	{
		String name = (String)this.getConfigurationSetting(DATA_THING_SETTINGS, PERSISTENCE_PROVIDER);
		if(name == null)
		{
			name = "";
		}
		return name;
	}
	
	@BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(name="GetPersistenceProvider", description="Get the currently assigned persistence provider", category="PersistenceProvider")
    @BrilabexServiceResult(name="result", description="Persistence provider name", baseType="PERSISTENCEPROVIDERNAME")
    public String GetPersistenceProvider()
    {
        return getPersistenceProviderName();
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(name="SetPersistenceProvider", description="Sets the persistence provider", category="PersistenceProvider")
    public void SetPersistenceProvider(@BrilabexServiceParameter(name="name", description="Persistence provider name", baseType="PERSISTENCEPROVIDERNAME") String name) throws Exception
	{
    	setPersistenceProvider(name);
	}
	
	// An empty name fails with STATUS_FORBIDDEN and an invalid provider throws before any state
	// changes, so the old provider stays in place; the cache is cleared before the reload so the
	// settings come from the new provider.
	private void setPersistenceProvider(String name) throws Exception
	{
		if (StringUtilities.isNullOrEmpty(name))
		{
			throw new InvalidRequestException("Persistence provider name cannot be empty for the thing: " + this.getName(), StatusCode.STATUS_FORBIDDEN);
		}

		this.validatePersistenceProvider(name);

		_persistenceProviderName = name;
		setConfigurationSetting(DATA_THING_SETTINGS, PERSISTENCE_PROVIDER, name);
		_persistenceProviderCustomConfig = null;
		persistConfigurationTables();
		
		populatePersistenceProviderCustomSettings();
		
		// Only an engine that already exists is rebuilt here; otherwise initializeThing builds it
		// later.
		if (_serviceProvider != null)
		{
			this.initializeServiceProvider();
		}

		// Refreshes the dependency and relationship records so they pick up what getDependencies
		// now reports for the new name.
		BrilaBexEntityManager.getInstance().initializeDependencyRelationshipsForEntity(this);
		RelationshipSubsystem.initializeRelationshipsForEntity(this);
	}

	// Empty hook, called once the provider name and custom settings are settled, both in
	// initializeThing and after a provider change on a thing whose engine exists.
	protected void initializeServiceProvider() throws Exception {
	}

	// Returns null when there is no configuration data; otherwise the accumulatedDataShape field
	// is removed from the clone's Settings table, if that table exists.
	protected final ConfigurationTableCollection cloneConfigurationDataExcludingAccumulatedDataShapes() throws Exception {
		ConfigurationTableCollection configurationDataClone = null;
		ConfigurationTableCollection configurationData = this.getConfigurationData();
		if (null != configurationData) {
			configurationDataClone = configurationData.clone();
			ConfigurationTable configurationTable = configurationDataClone.get("Settings");
			if (null != configurationTable) {
				configurationTable.RemoveField("accumulatedDataShape");
			}
		}
		return configurationDataClone;
	}

	/**
	 *
	 * @param maxItems The maximum number of items that may be returned.
	 */
	protected void setFetchSize(int maxItems) {
		setFetchSize(maxItems, null);
	}

	/**
	 *
	 * @param maxItems The maximum number of items that may be returned.
	 * @param query The query that may contain filters.
	 */
	protected void setFetchSize(int maxItems, JSONObject query) {
		// Example with a provider fetch size of 5000: maxItems 100 and no "filters" key gives 100,
		// while maxItems 100 with filters, 0 or 8000 each keep 5000.
		int fetchSize = getConfiguredPersistenceProviderFetchSize();
		boolean filterPresent = query != null && query.has("filters");
		//Override the fetch size as long as it is less than the max fetch size and filters are not present
		if(!filterPresent && maxItems > 0 && maxItems < fetchSize) {
			fetchSize = maxItems;
		}

		setQueryContextFetchSize(fetchSize);
	}

	private void setQueryContextFetchSize(int fetchSize) {
		// Non-positive sizes fall back to the configured value.
		if(fetchSize <= 0) {
			fetchSize = getConfiguredPersistenceProviderFetchSize();
		}
		QueryContext queryContext = ThreadLocalContext.getQueryContextObj();

		//If the fetch size has been set externally then do not override
		if(queryContext.getFetchSize() == 0) {
			queryContext.setFetchSize(fetchSize);
		}
	}

	// Any lookup failure, such as an unknown provider name, is logged and the 5000 default is
	// kept.
	private int getConfiguredPersistenceProviderFetchSize() {
		int fetchSize = DEFAULT_FETCH_SIZE;
		try {
			PersistenceProviderManager ppm = PersistenceProviderManager.getInstance();
			PersistenceProvider persistenceProvider = ppm.getEntityDirect(_persistenceProviderName);
			fetchSize = persistenceProvider.getPersistenceConnection().getFetchSize();
			if(fetchSize <= 0) { //Value has not been set
				fetchSize = DEFAULT_FETCH_SIZE;
			}
		} catch (Exception e) {
			_errlogger.error("Failed to retrieve configured fetch size, using {}", fetchSize, e);
		}
		return fetchSize;
	}
	
	@Override
	public void scanDependencies(EntityDependencyContext entityDependencyContext) throws Exception
	{
		super.scanDependencies(entityDependencyContext);
		
		// Adds the dependencies specific to data things after the base scan.
		EntityDependencyHelper.scanDataThing(this, entityDependencyContext);
	}
}
