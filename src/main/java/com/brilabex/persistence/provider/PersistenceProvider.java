/*
 * Binds a named persistence provider package to a live connection and to up to three queued data
 * processors, for value stream, stream and data table entries. fromXML and fromJSON build an
 * instance from a package name plus enabled and isDefault flags, and toXML and toJSON write them
 * back. initializeEntity sets up configuration tables and then calls internalConnectDataSource,
 * which asks the package for a connection, connects it and hands off to initializeDataProcessing
 * to create and start each supported processor. Connect and disconnect both record the requested
 * state under a doConnect cache key, which applyLifeCycleEvent later reads to connect or
 * disconnect again. The service methods look up the package by name, check that it supports the
 * entry type, and then delegate to the matching processor.
 */
package com.brilabex.persistence.provider;

import com.codahale.metrics.MetricRegistry;
import com.brilabex.cache.CacheProvider;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.DataAccessException;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.ConfigurationTableUtilities;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.datastorage.IEntry;
import com.brilabex.datatables.DataTableEntry;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.ServiceProviderEntity;
import com.brilabex.entities.annotations.ModelProperty;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.metadata.collections.ConfigurationTableDefinitionCollection;
import com.brilabex.metrics.MetricsStateManager;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.streams.StreamEntry;
import com.brilabex.system.ContextType;
import com.brilabex.system.BrilaBexPersistenceHandler;
import com.brilabex.system.BrilaBexServer;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.things.events.EntityEventProcessor;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ConfigurationTableCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.collections.ValueCollectionList;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.valuestreams.ValueStreamEntry;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.cache.Cache;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Persistence Provider Objects
 */
public class PersistenceProvider extends ServiceProviderEntity {

	/**
	 * Static loggers, so every instance writes through the same three loggers; the public getters
	 * expose them to code that works with a provider instance.
	 */
	private static org.slf4j.Logger _applicationLogger = LogUtilities.getInstance().getApplicationLogger(PersistenceProvider.class.getName());
	private static org.slf4j.Logger _securityLogger = LogUtilities.getInstance().getSecurityLogger(PersistenceProvider.class);
	private static org.slf4j.Logger _errorLogger = LogUtilities.getInstance().getErrorLogger(PersistenceProvider.class);

	/**
	 * Used as the InvalidRequestException text (with STATUS_NOT_IMPLEMENTED) whenever the package
	 * reports no support for an entry type in the settings and metrics services below.
	 */
	public static final String RESPONSEMSG_STREAMDATAPROCESSING_NOTSUPPORTED = "Stream Data Processing is not supported";
	public static final String RESPONSEMSG_VALUESTREAMDATAPROCESSING_NOTSUPPORTED = "ValueStream Data Processing is not supported";
	public static final String RESPONSEMSG_DATATABLEDATAPROCESSING_NOTSUPPORTED = "DataTable Data Processing is not supported";	
	
	/**
	 * Name of the XML attribute and the JSON key that hold the package name, and the property name
	 * reported by getDifferences when two providers name different packages.
	 */
	public static String PROP_PERSISTENCEPROVIDERPACKAGE_NAME = "persistenceProviderPackage";
	public static String CONNECTION_INFO = "ConnectionInformation";
	
	/**
	 * Data shape names passed to InfoTableInstanceFactory by GetPersistenceInformation and
	 * GetPersistenceSchemaMetadata; each result table starts with the columns of that shape.
	 */
	private static final String TYPE_DATASHAPE_PERSISTENCEINFORMATION = "PersistenceInformation";
	private static final String TYPE_DATASHAPE_PERSISTENCESCHEMAMETADATA = "PersistenceSchemaMetadata";

	/**
	 * Property suffix for the cache entry that records whether the last explicit connect or
	 * disconnect asked for a connection; applyLifeCycleEvent reads it back.
	 */
	private static final String DO_CONNECT = "doConnect";

	/**
	 * Null until internalConnectDataSource or the boot process sets it. initializeEntity treats
	 * null as "not connected yet", and cleanupEntity sets it back to null after disconnecting so a
	 * later initialization reconnects.
	 */
	private IPersistenceConnection _persistenceConnection;

	/**
	 * Each processor stays null until initializeDataProcessing finds that the package supports its
	 * entry type. Disconnecting stops running processors but leaves these references set, which is
	 * why initializeEntity checks all three for null before it sets up processing.
	 */
	private IStreamEntryDataProcessor<ValueStreamEntry, StreamEntryMessage<ValueStreamEntry>> _valueStreamDataProcessor;
	private IStreamEntryDataProcessor<StreamEntry, StreamEntryMessage<StreamEntry>> _streamDataProcessor;
	/**
	 * Unlike the two stream processors, data table entries travel in messages that also carry a
	 * CompletableFuture.
	 */
	private IStreamEntryDataProcessor<DataTableEntry, StreamEntryMessageWithCompletableFuture<DataTableEntry>> _dataTableDataProcessor;

	/**
	 * The isDefault value that was read on load; it is kept only when the provider is enabled. The
	 * actual default is decided by PlatformSubsystem and read through
	 * getIsDefaultDataPersistenceProvider, and getDifferences chooses between the two.
	 */
	private boolean _isDefaultDataPersistenceProviderRequested = false;

	/**
	 * Every package lookup in this class goes through PersistenceProviderPackageManager with this
	 * name; an empty value adds no package dependency in getDependencies.
	 */
	@ModelProperty(key = "persistenceProviderPackage", dbtype = BaseTypes.STRING)
	private String _persistenceProviderPackageName = "";
	
	/**
	 * Gates internalConnectDataSource. When false, connecting neither opens a connection nor
	 * starts processors; it only records false in the doConnect cache entry.
	 */
	@ModelProperty(key = "enabled", dbtype = BaseTypes.BOOLEAN)
	private boolean _isEnabled;

	/**
	 * Holds Boolean property values under keys from getPropertyValueCacheId, which include the
	 * runtime class name and the entity name, so different providers that share this cache keep
	 * separate entries.
	 */
	private Cache<String, Boolean> persistenceProviderPropertyValueCache = CacheProvider.getInstance()
			.getCache(PersistenceProvider.class.getName() + "_property_values");

	/**
	 * Adds a PersistenceProviderPackage reference to the inherited dependencies when a package
	 * name is set. A null or empty name returns the inherited map unchanged.
	 */
	@Override
	public EntityReferenceTypeMap getDependencies() {
		EntityReferenceTypeMap dependencies = super.getDependencies();
		if (!StringUtilities.isNullOrEmpty(_persistenceProviderPackageName)) {
			dependencies.addMember(new EntityReference(_persistenceProviderPackageName,
					RelationshipTypes.BrilabexRelationshipTypes.PersistenceProviderPackage));
		}
		return dependencies;
	}

	@Override
	public BrilabexRelationshipTypes getEntityType() {
		return RelationshipTypes.BrilabexRelationshipTypes.PersistenceProvider;
	}

	public Logger getApplicationLogger() {
		return _applicationLogger;
	}

	public Logger getSecurityLogger() {
		return _securityLogger;
	}

	public Logger getErrorLogger() {
		return _errorLogger;
	}

	public String getPersistenceProviderPackageName() {
		return _persistenceProviderPackageName;
	}

	public void setPersistenceProviderPackageName(String aPersistenceProviderPackageName) {
		_persistenceProviderPackageName = aPersistenceProviderPackageName;
	}
	
	public void setEnabled(boolean aEnabledFlag) {
		_isEnabled = aEnabledFlag;
	}
	
	public boolean getEnabled() {
		return _isEnabled;
	}
	
	/**
	 * A put for an existing key replaces the earlier value, so only the latest connect or
	 * disconnect request is kept for each provider and property.
	 */
	private void setPropertyValueInCache(String propName, Boolean value) {
		persistenceProviderPropertyValueCache.put(getPropertyValueCacheId(propName), value);
	}
	
	private String getPropertyValueCacheId(String propName) {
		// Example: runtime class com.brilabex.persistence.provider.PersistenceProvider, name
		// MyProvider and property doConnect give
		// "com.brilabex.persistence.provider.PersistenceProvider_MyProvider_property_values_doConnect".
		// getClass() returns the runtime class, so a subclass instance with the same name uses a
		// different key.
		return this.getClass().getName() + "_" + getName() + "_property_values_" + propName;
	}
	
	/**
	 * Returns null when nothing has been stored for this key, for example before any connect or
	 * disconnect has run for this provider; applyLifeCycleEvent treats that as an error and does
	 * nothing.
	 */
	private Boolean getPropertyValueInCache(String propName) {
		return persistenceProviderPropertyValueCache.get(getPropertyValueCacheId(propName));
	}

	/**
	 * Reads the inherited root entity data first and then this class's attributes. Any exception,
	 * including a missing package name, is returned as an exceptionally completed future rather
	 * than thrown.
	 */
	public static CompletableFuture<PersistenceProvider> fromXML(Element eElement, SerializationOptions options) {
		try {
			PersistenceProvider entity = new PersistenceProvider();
			entity.readRootEntityFromXML(eElement, options);

			String persistenceProviderPackageName = eElement.getAttribute(PROP_PERSISTENCEPROVIDERPACKAGE_NAME);
			// DOM getAttribute returns an empty string for an absent attribute, so this rejects a
			// missing attribute and an empty one alike. fromJSON falls back to a default name
			// instead.
			if (persistenceProviderPackageName.equalsIgnoreCase("")) {
				throw new Exception(PROP_PERSISTENCEPROVIDERPACKAGE_NAME + " was not found");
			}
			entity.setPersistenceProviderPackageName(persistenceProviderPackageName);
			
			try {
				entity.setEnabled(StringUtilities.parseBoolean(eElement.getAttribute("enabled")));
			} catch (Exception eParse) {
				// An unparseable enabled attribute falls back to enabled
				entity.setEnabled(true);
			}
			// isDefault is honoured only for enabled providers. A disabled provider keeps the
			// requested flag at its initial false even when the element says isDefault="true".
			if(entity.getEnabled()) {
				// Boolean.parseBoolean gives true only for "true" in any letter case; an absent
				// attribute yields "" and therefore false.
				entity.setIsDefaultDataPersistenceProviderRequested(Boolean.parseBoolean(eElement.getAttribute("isDefault")));
			}

			// The entity is complete once the attributes are read, so the future is returned
			// already completed; callers still receive failures through the exceptional future
			// built in the catch block.
			return CompletableFuture.completedFuture(entity);

		} catch (Exception e) {
			return SerializationUtilities.createExceptionalFuture(e);
		}
	}

	/**
	 * @see com.brilabex.entities.ServiceProviderEntity#toXML(org.w3c.dom.Document,
	 *      java.lang.String, com.brilabex.common.utils.SerializationOptions)
	 */
	@Override
	public final CompletableFuture<Element> toXML(Document doc, String elementName, SerializationOptions options) {
		// These checks are outside the try block, so anything they throw reaches the caller
		// directly instead of arriving as an exceptional future.
		ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
		ArgumentValidator.validateNotNullOrEmpty(elementName, "Argument [name] can not be null or empty.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		try {
			Element eElement = doc.createElement(elementName);

			// Inherited root attributes are written before this class adds its own three, so
			// fromXML can read them back in the same order.
			writeRootEntityToXML(eElement, options);
			
			eElement.setAttribute(PROP_PERSISTENCEPROVIDERPACKAGE_NAME, getPersistenceProviderPackageName());
			eElement.setAttribute("enabled", Boolean.toString(getEnabled()));
			// Writes the platform's current default state for this name, not the requested flag
			// that was loaded; a provider loaded with isDefault true that the platform has not
			// made default is written as false.
			eElement.setAttribute("isDefault", Boolean.toString(getIsDefaultDataPersistenceProvider()));

			if (options.isExport()) {
				/* Export all configuration changes if this came from an export */
				writeConfigurationChangesToXML(eElement);
			}

			return CompletableFuture.completedFuture(eElement);

		} catch (Exception e) {
			return SerializationUtilities.createExceptionalFuture(e);
		}
	}

	/**
	 * Mirrors fromXML, but a missing or empty package name is replaced with the simple class name
	 * of PersistenceProviderPackage instead of failing. Example: {"enabled":true} gives the
	 * package name "PersistenceProviderPackage", enabled true and an isDefault request of false.
	 */
	public static CompletableFuture<PersistenceProvider> fromJSON(JSONObject json, SerializationOptions options) {
		try {
			PersistenceProvider entity = new PersistenceProvider();
			entity.readRootEntityFromJSON(json, options);

			// org.json optString returns an empty string for a missing key, so the empty check
			// below covers a missing key as well.
			String persistenceProviderPackageName = json.optString(PROP_PERSISTENCEPROVIDERPACKAGE_NAME);
			if ((persistenceProviderPackageName == null) || persistenceProviderPackageName.isEmpty()) {
				persistenceProviderPackageName = PersistenceProviderPackage.class.getSimpleName();
			}
			entity.setPersistenceProviderPackageName(persistenceProviderPackageName);
			// A missing or non-boolean enabled value defaults to false here.
			boolean enabled = json.optBoolean("enabled", false);
			entity.setEnabled(enabled);
			// Only this JSON path also copies enabled into the entity's boolean aspect of the same
			// name.
			entity.getAspects().setBooleanAspect("enabled", enabled);

			if(entity.getEnabled()) {
				entity.setIsDefaultDataPersistenceProviderRequested(json.optBoolean("isDefault", false));
			}

			return CompletableFuture.completedFuture(entity);

		} catch (Exception e) {
			return SerializationUtilities.createExceptionalFuture(e);
		}
	}

	@Override
	public final CompletableFuture<JSONObject> toJSON(SerializationOptions options) {
		// As in toXML, this check sits outside the try block, so anything it throws reaches the
		// caller directly.
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		try {
			JSONObject json = JSONUtilities.createJSON();

			writeRootEntityToJSON(json, options);
			json.put(PROP_PERSISTENCEPROVIDERPACKAGE_NAME, getPersistenceProviderPackageName());
			json.put("enabled", getEnabled());
			// Like toXML, writes the platform's current default state rather than the requested
			// flag.
			json.put("isDefault", getIsDefaultDataPersistenceProvider());

			if (options.isExport()) {
				/* Export all configuration changes if this came from an export */
				writeConfigurationChangesToJSON(json);
			}

			return CompletableFuture.completedFuture(json);

		} catch (Exception e) {
			return SerializationUtilities.createExceptionalFuture(e);
		}
	}
	
	/**
	 * Package-private; getDifferences uses it for any side that is not the platform's current
	 * default.
	 */
	boolean getIsDefaultDataPersistenceProviderRequested() {
		return _isDefaultDataPersistenceProviderRequested;
	}

	public void setIsDefaultDataPersistenceProviderRequested(boolean isDefault) {
		_isDefaultDataPersistenceProviderRequested = isDefault;
	}

	/**
	 * Asks PlatformSubsystem by entity name, so the result depends only on the name and not on
	 * which instance is asked.
	 */
	boolean getIsDefaultDataPersistenceProvider() {
		return PlatformSubsystem.isDefaultDataPersistenceProvider(getName());
	}

	/**
	 * @return the persistenceConnection
	 */
	public IPersistenceConnection getPersistenceConnection() {
		return _persistenceConnection;
	}

	/**
	 * Stores the reference without connecting. internalConnectDataSource calls this before
	 * connect(), so even a failing connect leaves the field pointing at the new connection.
	 */
	public void setPersistenceConnection(IPersistenceConnection persistenceConnection) throws Exception {
		_persistenceConnection = persistenceConnection;
	}

	/*
	 * ------------------------ ENGINE CALLBACKS --------------------------
	 */
	/**
	 * Clean up items (Event Handler)
	 */
	@Override
	public void cleanupEntity(ContextType contextType) throws Exception {
		// Disconnect unless this is the active model provider of a running server in a primary operation
		if (_persistenceConnection != null && (!BrilaBexServer.getInstance().isRunning()
				|| PlatformSubsystem.getModelPersistenceProvider() != this || contextType.isSecondaryOperation())) {
			// Passing true records doConnect as false in the cache. The reference is then cleared
			// so that the next initializeEntity takes the connect path again.
			internalDisconnectDataSource(true);
			_persistenceConnection = null;
		}
	}

	/**
	 * Bootstrap Persistence Provider initialization (Event Handler)
	 * @throws Exception 
	 */
	@Override
	public void initializeEntity(ContextType contextType) throws Exception {
		// The inherited initialization runs first, before this method reads or replaces any
		// configuration tables.
		super.initializeEntity(contextType);

		// A null connection means nothing has connected this instance yet, so configuration is
		// prepared and then a connection is made. A non-null connection comes from the boot
		// process.
		if (_persistenceConnection == null) {
			// The bootstrap model provider already holds the configuration the platform started
			// with. When this instance has the same name, it takes over that configuration instead
			// of reshaping tables from the package definitions.
			PersistenceProvider bootstrapperPersistenceProvider = BrilaBexPersistenceHandler.getInstance()
					.getModelPersistenceProvider();
			//if this is the bootstrapper persistence provider and this is not the editable system object 
			if (bootstrapperPersistenceProvider != null && bootstrapperPersistenceProvider.getName().equals(getName())
					&& !this.isEditableSystemObject()) {
				//make the configuration data the same as the in-memory one
				this.setConfigurationData(bootstrapperPersistenceProvider.getConfigurationData());
				// Secondary operations only copy the configuration into memory; the tables are
				// written to storage only in a primary operation.
				if (!contextType.isSecondaryOperation()) {
					persistConfigurationTables();
				}
			} else {
				// Any other provider reshapes its configuration tables to the definitions that the
				// package's class declares, so the tables match what the package's connection and
				// processors read.
				PersistenceProviderPackage persistenceProviderPackage = PersistenceProviderPackageManager.getInstance().getEntityDirect(_persistenceProviderPackageName);
				ConfigurationTableDefinitionCollection definitions = ConfigurationTableUtilities.loadConfigurationTableDefinitions(persistenceProviderPackage.getClass(), this);
				updateConfigurationTableStructure(contextType, definitions, null);
			}
			// Runs on both branches. For a disabled provider it opens nothing and only records
			// doConnect as false.
			internalConnectDataSource(true);
		} else if (_valueStreamDataProcessor == null && _streamDataProcessor == null && _dataTableDataProcessor == null && getEnabled()) {
			// The boot hands the model provider its connection before storing it, so its data
			// processors are set up here, once, as internalConnectDataSource would have.
			initializeDataProcessing(PersistenceProviderPackageManager.getInstance().getEntityDirect(_persistenceProviderPackageName), getConfigurationData());
		}

		// VS
		if (_valueStreamDataProcessor != null) {
			String valueStreamConfigTableName = _valueStreamDataProcessor.getConfigurationTableName();
			InfoTable vsconfigInfoTable = getConfigurationTable(valueStreamConfigTableName);
			DataShapeDefinition vsdataShapeDef = vsconfigInfoTable.getDataShape();
			this.getInstanceServiceDefinition("GetValueStreamDataProcessingSettings").setOutputDataShape(vsdataShapeDef);
		}

		// Classic Stream
		if (_streamDataProcessor != null) {
			String streamConfigTableName = _streamDataProcessor.getConfigurationTableName();
			InfoTable sconfigInfoTable = getConfigurationTable(streamConfigTableName);
			DataShapeDefinition sdataShapeDef = sconfigInfoTable.getDataShape();
			this.getInstanceServiceDefinition("GetStreamDataProcessingSettings").setOutputDataShape(sdataShapeDef);
		}

		// DataTable
		if (_dataTableDataProcessor != null) {
			String dataTableConfigTableName = _dataTableDataProcessor.getConfigurationTableName();
			InfoTable dconfigInfoTable = getConfigurationTable(dataTableConfigTableName);
			DataShapeDefinition ddataShapeDef = dconfigInfoTable.getDataShape();
			this.getInstanceServiceDefinition("GetDataTableDataProcessingSettings").setOutputDataShape(ddataShapeDef);
		}
	}

	/**
	 * Check whether this is the default data persistence provider
	 *
	 * @return true if this is the default data persistence provider
	 */
	@BrilabexServiceDefinition(name = "GetIsDefaultDataPersistenceProvider", description = "Check whether the persistence provider is the default for data providers", isPrivate = false)
	@BrilabexServiceResult(name = "result", description = "true if is the default data persistence provider", baseType = "BOOLEAN")
	public boolean GetIsDefaultDataPersistenceProvider() {
		// Exposes the package-private check as a platform service; the answer comes from
		// PlatformSubsystem by name.
		return getIsDefaultDataPersistenceProvider();
	}
	
	/**
	 * Test Data Source Connectivity
	 *
	 * @return InfoTable with the connection status, or null if it could not be created
	 * @throws DataAccessException
	 */
	@BrilabexServiceDefinition(name = "TestConnectivity", description = "Performs a test to verify the connectivity to the data source based on the configuration defined in the Connection Information configuration table", isPrivate = false)
	@BrilabexServiceResult(name = "result", description = "An infotable informing whether the servers configured are reacheable", baseType = "INFOTABLE", aspects = "dataShape:ConnectionStatus")
	public InfoTable TestConnectivity() throws DataAccessException {
		// Stays null if the ConnectionStatus table cannot be created, which is the null return
		// described above.
		InfoTable status = null;
		try {
			status = InfoTableInstanceFactory.createInfoTableFromDataShape("ConnectionStatus");
			PersistenceProviderPackage persistenceProviderPackage = PersistenceProviderPackageManager.getInstance()
					.getEntityDirect(this._persistenceProviderPackageName);
			ConfigurationTableCollection configTableCol = getConfigurationData();
			// Gets a connection from the package by this provider's name instead of reading the
			// stored field, so the test does not depend on this provider having connected first.
			IPersistenceConnection pc = persistenceProviderPackage.getPersistenceConnection(getName());
			// The connection fills the status table from the configuration tables and the enabled
			// flag.
			pc.testConnectivity(configTableCol, this._isEnabled, status);
			_applicationLogger.info("Data Source " + this.getName() + ", type " + this._persistenceProviderPackageName
					+ " connectivity test succesful");
		} catch (Exception e) {
			_applicationLogger.warn("Data Source " + this.getName() + ", type " + this._persistenceProviderPackageName
					+ " connectivity test failed! with " + e.getMessage());
		}

		return status;
	}
	
	/**
	 * Is Data Source Connected
	 *
	 * @return InfoTable with the connection status, or null if it could not be created
	 * @throws DataAccessException
	 */
	@BrilabexServiceDefinition(name = "IsConnected", description = "Check whether the connections to the data source are live", isPrivate = false)
	@BrilabexServiceResult(name = "result", description = "An infotable containing the status of the connections", baseType = "INFOTABLE", aspects = "dataShape:ConnectionStatus")
	public InfoTable IsConnected() throws DataAccessException {
		// Stays null if the ConnectionStatus table cannot be created.
		InfoTable status = null;
		try {
			status = InfoTableInstanceFactory.createInfoTableFromDataShape("ConnectionStatus");
			ConfigurationTableCollection configuration = getConfigurationData();
			// Unlike TestConnectivity, this uses the stored connection. Before any connection is
			// made the field is null; the resulting exception is caught below, and the table is
			// returned as created.
			_persistenceConnection.isConnected(configuration, getEnabled(), status);
			_applicationLogger.info("Connection " + this.getName() + ", type " + this._persistenceProviderPackageName
					+ " test succesful");
		} catch (Exception e) {
			_applicationLogger.warn("Connection " + this.getName() + ", type " + this._persistenceProviderPackageName
					+ " test failed! with " + e.getMessage());
		}

		return status;
	}
	
	/**
	 * Connect To Data Source
	 *
	 * @return boolean data persistence state status response.
	 * @throws Exception
	 */
	@BrilabexServiceDefinition(name = "ConnectDataSource", description = "Connect to the data source based on the configuration defined in the Connection Information configuration table", isPrivate = false)
	@BrilabexServiceResult(name = "result", description = "true if connected", baseType = "BOOLEAN")
	public boolean ConnectDataSource() throws Exception {
		// Passing true records the outcome in the doConnect cache entry; for example, a disabled
		// provider returns false and records false.
		boolean result = internalConnectDataSource(true);

		// Queues an entity event for this provider's name after the connection state has changed.
		EntityEventProcessor.getInstance().addEntityEventToCache(Collections.singletonList(this.getName()));

		return result;
	}

	/**
	 * Connects only when enabled: it gets a connection from the package by name, stores it,
	 * connects with the configuration tables and then starts data processing. Callers pass true
	 * except applyLifeCycleEvent, which replays the cached value and must not overwrite it. If any
	 * step throws, the exception propagates before the cache is written, so the cached value stays
	 * as it was.
	 */
	private boolean internalConnectDataSource(boolean overrideDoConnectCacheValue) throws Exception {
		boolean result = false;
		
		if(getEnabled()) {
			PersistenceProviderPackage persistenceProviderPackage = PersistenceProviderPackageManager.getInstance()
					.getEntityDirect(_persistenceProviderPackageName);
			
			ConfigurationTableCollection configTableCol = getConfigurationData();
			IPersistenceConnection persistenceConnection = persistenceProviderPackage.getPersistenceConnection(getName());
			setPersistenceConnection(persistenceConnection);
			persistenceConnection.connect(configTableCol);
			_applicationLogger.info("Connection " + this.getName() + ", type " + this._persistenceProviderPackageName
					+ " started");
			
			// Processors are created and started only after connect() has returned without error,
			// so they never run against a connection that failed to open.
			initializeDataProcessing(persistenceProviderPackage, configTableCol);
			result = true;
		}

		if (overrideDoConnectCacheValue) {
			setPropertyValueInCache(DO_CONNECT, result);
		}

		return result;
    }

  /**
   * Handles value stream, stream and data table entries in that fixed order. For each type the
   * package supports, the processor is fetched by provider name, initialized with the
   * configuration tables and then started. A supported type whose processor comes back null throws
   * InvalidRequestException, which also skips the types after it; for example, a missing value
   * stream processor means the stream and data table processors are never created.
   */
  public void initializeDataProcessing(PersistenceProviderPackage persistenceProviderPackage, ConfigurationTableCollection configTableCol)
      throws Exception {
    if (persistenceProviderPackage.isDataProcessingSupported(BrilabexRelationshipTypes.ValueStreamEntry)) {
      // The package returns its processor under a general type; the cast fixes the entry and
      // message types that the getter and services of this class expect.
      _valueStreamDataProcessor = (IStreamEntryDataProcessor<ValueStreamEntry, StreamEntryMessage<ValueStreamEntry>>) persistenceProviderPackage
          .getDataProcessor(BrilabexRelationshipTypes.ValueStreamEntry, getName());
      if (_valueStreamDataProcessor != null) {
        _valueStreamDataProcessor.initialize(configTableCol);
        this.startDataProcessing(persistenceProviderPackage, BrilabexRelationshipTypes.ValueStreamEntry, _valueStreamDataProcessor);
      } else {
        throw new InvalidRequestException("ValueStream Data Processing is supported but could not retrieve a valid ValueStreamDataProcessor",
            RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
      }
    }

    if (persistenceProviderPackage.isDataProcessingSupported(BrilabexRelationshipTypes.StreamEntry)) {
      _streamDataProcessor = (IStreamEntryDataProcessor<StreamEntry, StreamEntryMessage<StreamEntry>>) persistenceProviderPackage
          .getDataProcessor(BrilabexRelationshipTypes.StreamEntry, getName());
      if (_streamDataProcessor != null) {
        _streamDataProcessor.initialize(configTableCol);
        this.startDataProcessing(persistenceProviderPackage, BrilabexRelationshipTypes.StreamEntry, _streamDataProcessor);
      } else {
        throw new InvalidRequestException("Stream Data Processing is supported but could not retrieve a valid StreamDataProcessor",
            RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
      }
    }
    if (persistenceProviderPackage.isDataProcessingSupported(BrilabexRelationshipTypes.DataTableEntry)) {
      _dataTableDataProcessor = (IStreamEntryDataProcessor<DataTableEntry, StreamEntryMessageWithCompletableFuture<DataTableEntry>>) persistenceProviderPackage
          .getDataProcessor(BrilabexRelationshipTypes.DataTableEntry, getName());
      if (_dataTableDataProcessor != null) {
        _dataTableDataProcessor.initialize(configTableCol);
        this.startDataProcessing(persistenceProviderPackage, BrilabexRelationshipTypes.DataTableEntry, _dataTableDataProcessor);
      } else {
        throw new InvalidRequestException("DataTable Data Processing is supported but could not retrieve a valid DataTableDataProcessor",
            RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
      }
    }
  }

	/**
	 * Disconnect from the Data Source
	 *
	 * @return boolean Persistence Provider state status response.
	 * @throws Exception
	 */
	@BrilabexServiceDefinition(name = "DisconnectDataSource", description = "Disconnect from the data source", isPrivate = false)
	@BrilabexServiceResult(name = "result", description = "true if disconnected", baseType = "BOOLEAN")
	public boolean DisconnectDataSource() throws Exception {
		boolean result = internalDisconnectDataSource(true);
		EntityEventProcessor.getInstance().addEntityEventToCache(Collections.singletonList(this.getName()));
		return result;
	}

	/**
	 * Disconnects first and then stops the processors. The stopped message is logged even when
	 * there was no connection. A processor is stopped only when the package still supports its
	 * type and the processor was created. The method returns true unless something throws.
	 */
	public boolean internalDisconnectDataSource(boolean overrideDoConnectCacheValue) throws Exception {

		if (_persistenceConnection != null) {
			this._persistenceConnection.disconnect();
		}
		_applicationLogger.info("Connection " + this.getName() + ", type " + this._persistenceProviderPackageName
				+ " stopped");
		// stop data processing
		PersistenceProviderPackage persistenceProviderPackage = PersistenceProviderPackageManager.getInstance()
				.getEntityDirect(_persistenceProviderPackageName);

    // Without the package the connection is still closed, but processors are not stopped, as the
    // warning says.
    if (persistenceProviderPackage != null) {

      if (persistenceProviderPackage.isDataProcessingSupported(BrilabexRelationshipTypes.ValueStreamEntry)
          && _valueStreamDataProcessor != null) {
        this.stopDataProcessing(persistenceProviderPackage,
            BrilabexRelationshipTypes.ValueStreamEntry, _valueStreamDataProcessor);
      }

      if (persistenceProviderPackage.isDataProcessingSupported(BrilabexRelationshipTypes.StreamEntry)
          && _streamDataProcessor != null) {
        this.stopDataProcessing(persistenceProviderPackage,
            BrilabexRelationshipTypes.StreamEntry, _streamDataProcessor);
      }

      if (persistenceProviderPackage.isDataProcessingSupported(BrilabexRelationshipTypes.DataTableEntry)
          && _dataTableDataProcessor != null) {
        this.stopDataProcessing(persistenceProviderPackage,
            BrilabexRelationshipTypes.DataTableEntry, _dataTableDataProcessor);
      }

    } else {
      _applicationLogger.warn("Could not find persistenceProviderPackage {} and thus could not stop data processing", _persistenceProviderPackageName);
    }

		if (overrideDoConnectCacheValue) {
			// Records false regardless of what the disconnect found, so a later
			// applyLifeCycleEvent disconnects again.
			setPropertyValueInCache(DO_CONNECT, false);
		}

		return true;
	}

	public IStreamEntryDataProcessor<ValueStreamEntry, StreamEntryMessage<ValueStreamEntry>> getValueStreamDataProcessor() {
		return _valueStreamDataProcessor;
	}

	public IStreamEntryDataProcessor<StreamEntry, StreamEntryMessage<StreamEntry>> getStreamDataProcessor() {
		return _streamDataProcessor;
	}
	
	public IStreamEntryDataProcessor<DataTableEntry, StreamEntryMessageWithCompletableFuture<DataTableEntry>> getDataTableDataProcessor() {
		return _dataTableDataProcessor;
	}

	/**
	 * Invalidate all Caches
	 *
	 * @return boolean Persistence Provider state status response.
	 * @throws Exception
	 */
	@BrilabexServiceDefinition(name = "InvalidateCaches", description = "Invalidate all cache entries", isPrivate = false)
	@BrilabexServiceResult(name = "result", description = "true if successful", baseType = "BOOLEAN")
	public boolean InvalidateCaches() throws Exception {

		// Cache invalidation is entirely up to the package; it receives this provider, and its
		// result is returned unchanged.
		PersistenceProviderPackage persistenceProviderPackage = PersistenceProviderPackageManager.getInstance()
				.getEntityDirect(_persistenceProviderPackageName);

		boolean result = persistenceProviderPackage.invalidateCaches(this);

		// Logged whatever the package returned, including false.
		_applicationLogger.info("Caches in used in persistence provider " + this.getName() + " are invalidated");
		return result;
	}

	/**
	 * Checks admin membership first. It packs the six values under fixed names, lets the processor
	 * apply them, and stores the collection that updateSettings returns as the single row of that
	 * processor's configuration table before persisting all tables. The Update services list
	 * sizeThreshold before maximumBlockSize but call this with maximumBlockSize first, so argument
	 * positions must match this signature and not theirs.
	 */
	private void updateDataProcessorSettings(IStreamEntryDataProcessor<? extends IEntry, ? extends IStreamEntryMessage<? extends IEntry>> streamEntryDataProcessor, Double maximumWaitTime, 
			Double maximumBlockSize, Double sizeThreshold, Double scanRate, Double maximumQueueSize, Double numProcessingThreads) throws Exception {
		UserUtilities.validateAdminMembership();

		ValueCollection vc = new ValueCollection();
		vc.put("maximumWaitTime", new NumberPrimitive(maximumWaitTime));
		vc.put("maximumBlockSize", new NumberPrimitive(maximumBlockSize));
		vc.put("sizeThreshold", new NumberPrimitive(sizeThreshold));
		vc.put("scanRate", new NumberPrimitive(scanRate));
		vc.put("maximumQueueSize", new NumberPrimitive(maximumQueueSize));
		// The parameter is stored under the name numberOfProcessingThreads, which matches the
		// service parameter name and not the Java name.
		vc.put("numberOfProcessingThreads", new NumberPrimitive(numProcessingThreads));

		// The returned collection, not the input, is what gets persisted, so any values the
		// processor adjusts are saved as the processor reports them.
		vc = streamEntryDataProcessor.updateSettings(vc);
			
		//create a returned value collection
		ValueCollectionList vcl = new ValueCollectionList();
		vcl.add(vc);

		ConfigurationTableCollection cfgCol = this.getConfigurationData();
		String tableName = streamEntryDataProcessor.getConfigurationTableName();
		ConfigurationTable cTable = cfgCol.getConfigurationTable(tableName);
		// Replaces all existing rows with the one row, so the table holds exactly one settings row
		// afterwards.
		cTable.setRows(vcl);
		cfgCol.put(tableName, cTable);
		// Writes every configuration table of this provider, not only the one just changed.
		this.persistConfigurationTables();
	}

	/**
	 * Returns quietly when the type is unsupported or the processor is null. Otherwise it starts
	 * the processor only if auto start is on and it is not already running, then registers its
	 * metrics under this provider's name. Start failures are logged and not rethrown, so
	 * internalConnectDataSource still reports a successful connect.
	 */
	private void startDataProcessing(PersistenceProviderPackage persistenceProviderPackage,
			BrilabexRelationshipTypes type,
			IStreamEntryDataProcessor<? extends IEntry, ? extends IStreamEntryMessage<? extends IEntry>> streamEntryDataProcessor)
			throws Exception {

		String name = getName();

		// is data processing supported for this type?
    if (!persistenceProviderPackage.isDataProcessingSupported(type)) {
      _applicationLogger.info("PersistenceProvider - {} - Data Processing ({}) is not supported", name, type.name());
      return;
    }

    //do we have a stream queue?
    if (streamEntryDataProcessor == null) {
      _applicationLogger.info("PersistenceProvider - {} - Data Processing ({}) was null", name, type.name());
      return;
    }

    //do we want to start on boot?
    if (streamEntryDataProcessor.getAutoStart()) {
      //don't restart on top of an active thread
      try {
        //is the handler running?
        if (!streamEntryDataProcessor.isRunning()) {
          _applicationLogger.info("PersistenceProvider - {} - Data Processing ({}) is starting", name, type.name());
          streamEntryDataProcessor.start();
          // Metrics are registered only after start() returns without error; unregisterMetrics
          // later removes the metrics named after this provider.
          streamEntryDataProcessor.registerMetrics(name);
          _applicationLogger.info("PersistenceProvider - {} - Data Processing ({}) is started", name, type.name());
        } else {
          _applicationLogger.info("PersistenceProvider - {} - Data Processing ({}) is already running", name, type.name());
        }
      } catch (Exception e) {
        _applicationLogger.error("PersistenceProvider - {} - Data Processing ({}) failed to start: {}", name, type.name(), e.getMessage());
        LogUtilities.logExceptionDetails(this.getClass(), e);
      }
    } else {
      _applicationLogger.info("PersistenceProvider - {} - Data Processing ({}) autostart is off", name, type.name());
    }
  }

  /**
   * Stops a processor only if the package supports its type and the processor is running.
   * Exceptions from stop() are logged and not rethrown, so internalDisconnectDataSource goes on to
   * the remaining types.
   */
  private void stopDataProcessing(PersistenceProviderPackage persistenceProviderPackage, BrilabexRelationshipTypes type,
      IStreamEntryDataProcessor<? extends IEntry, ? extends IStreamEntryMessage<? extends IEntry>> streamEntryDataProcessor)
      throws Exception {
    String name = getName();

    // is data processing supported for this type?
    if (!persistenceProviderPackage.isDataProcessingSupported(type)) {
      _applicationLogger.info("PersistenceProvider - {} - ValueStream Data Processing is not supported", name);
      return;
    }

    //are we running?
    if (streamEntryDataProcessor.isRunning()) {
      try {
        //stop the task thread
        _applicationLogger.info("PersistenceProvider - {} - ValueStream Data Processing is stopping", name);
        streamEntryDataProcessor.stop();
        _applicationLogger.info("PersistenceProvider - {} - ValueStream Data Processing is stopped", name);
      } catch (Exception e) {
        LogUtilities.logExceptionDetails(this.getClass(), e);
      }
    } else {
      //already stopped
      _applicationLogger.info("PersistenceProvider - {} - ValueStream Data Processing is not running", name);
    }
  }


	@BrilabexServiceDefinition(name = "DoesDataTableDataProcessingStartAutomatically", description = "Is the persistence provider's DataTable processor set to auto start at the time of platform initialization", isPrivate = false)
	@BrilabexServiceResult(name = "result", description = "true if DataTable processing starts automatically at the time of platform initialization", baseType = "BOOLEAN")
	public boolean DoesDataTableDataProcessingStartAutomatically() throws Exception {
		// No admin check here. An unsupported type answers false, while a supported type with no
		// processor throws, for example when the provider was never connected or is disabled.
		PersistenceProviderPackage persistenceProviderPackage = PersistenceProviderPackageManager.getInstance()
				.getEntityDirect(_persistenceProviderPackageName);
		
		boolean supported = persistenceProviderPackage.isDataProcessingSupported(BrilabexRelationshipTypes.DataTableEntry);
		if (!supported) {
			return false;
		}
		
		if (_dataTableDataProcessor != null) {
			return _dataTableDataProcessor.getAutoStart();
		} else {
			throw new InvalidRequestException(
					"DataTable Data Processing is supported but the DataTableDataProcessor was invalid", RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		}
	}

	@BrilabexServiceDefinition(name = "IsDataTableDataProcessingRunning", description = "Is the persistence provider's DataTable processor running (i.e. currently processing)", isPrivate = false)
	@BrilabexServiceResult(name = "result", description = "true if DataTable processing is running", baseType = "BOOLEAN")
	public boolean IsDataTableDataProcessingRunning() throws Exception {
		// Same lookup and support check as the auto start query; the answer reflects the
		// processor's current state, so it can change between calls as processing starts or stops.
		PersistenceProviderPackage persistenceProviderPackage = PersistenceProviderPackageManager.getInstance()
				.getEntityDirect(_persistenceProviderPackageName);

		boolean supported = persistenceProviderPackage.isDataProcessingSupported(BrilabexRelationshipTypes.DataTableEntry);
		if (!supported) {
			return false;
		}
		
		if (_dataTableDataProcessor != null) {
			return _dataTableDataProcessor.isRunning();
		} else {
			throw new InvalidRequestException(
					"DataTable Data Processing is supported but the DataTableDataProcessor was invalid", RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		}
	}

	/**
	 * Is DataTable Data Processing supported?
	 * 
	 * @return True if DataTable Data Processing is supported
	 */
	@BrilabexServiceDefinition(name = "IsDataTableDataProcessingSupported", description = "Does the persistence provider's package support DataTable processing", isPrivate = false)
	@BrilabexServiceResult(name = "result", description = "true if DataTable processing is supported", baseType = "BOOLEAN")
	public boolean IsDataTableDataProcessingSupported() throws Exception {
		return isDataTableDataProcessingSupported();
	}
	
	/**
	 * Looks the package up by name on every call and asks it directly, so the answer does not
	 * depend on whether a processor was ever created.
	 */
	public boolean isDataTableDataProcessingSupported() {
		PersistenceProviderPackage persistenceProviderPackage = 
				PersistenceProviderPackageManager.getInstance().getEntityDirect(this._persistenceProviderPackageName);
		return persistenceProviderPackage.isDataProcessingSupported(BrilabexRelationshipTypes.DataTableEntry);
	}

	/**
	 * Return the configuration table (infotable) for the DataTable processor
	 * 
	 * @return Configuration infotable
	 * @throws Exception
	 */
	@BrilabexServiceDefinition(name = "GetDataTableDataProcessingSettings", description = "Return the configuration table for DataTable Processor settings", category = "DataTableQueueing")
	@BrilabexServiceResult(name = "result", description = "Result Indicator", baseType = "INFOTABLE")
	public InfoTable GetDataTableDataProcessingSettings() throws Exception {
		// Admin membership is checked before the package lookup, so a non-admin caller is refused
		// even when the type is unsupported.
		UserUtilities.validateAdminMembership();
		
		PersistenceProviderPackage persistenceProviderPackage = PersistenceProviderPackageManager.getInstance()
				.getEntityDirect(_persistenceProviderPackageName);
		boolean supported = persistenceProviderPackage.isDataProcessingSupported(BrilabexRelationshipTypes.DataTableEntry);
		if (!supported) {
			throw new InvalidRequestException(
					RESPONSEMSG_DATATABLEDATAPROCESSING_NOTSUPPORTED, RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		}
		if (_dataTableDataProcessor == null) {
			throw new InvalidRequestException(
					"DataTable Data Processing is supported but the DataTableDataProcessor was invalid", RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		}
		// Returns the same table whose data shape initializeEntity set as this service's output
		// shape.
		return getConfigurationTable(_dataTableDataProcessor.getConfigurationTableName());
	}

	@BrilabexServiceDefinition(name = "UpdateDataTableDataProcessingSettings", description = "Update the settings for DataTable Data persistence", category = "DataTableQueueing")
	public void UpdateDataTableDataProcessingSettings(
			@BrilabexServiceParameter(name = "maximumWaitTime", description = "Maximum wait time before flushing DataTable buffer in milliseconds", baseType = "NUMBER", aspects = {"defaultValue:10000"}) Double maximumWaitTime,
			@BrilabexServiceParameter(name = "sizeThreshold", description = "Maximum number of items to accumulate before flushing DataTable buffer", baseType = "NUMBER", aspects = {"defaultValue:1"}) Double sizeThreshold,
			@BrilabexServiceParameter(name = "maximumBlockSize", description = "Maximum number of DataTable writes to process in one block", baseType = "NUMBER", aspects = {"defaultValue:2500"}) Double maximumBlockSize,
			@BrilabexServiceParameter(name = "scanRate", description = "Rate at which to check the buffer status in milliseconds", baseType = "NUMBER", aspects = {"defaultValue:5"}) Double scanRate,
			@BrilabexServiceParameter(name = "maximumQueueSize", description = "Maximum number of DataTable entries to queue (will be rejected after that)", baseType = "NUMBER", aspects = {"defaultValue:500000"}) Double maximumQueueSize,
			@BrilabexServiceParameter(name = "numberOfProcessingThreads", description = "Number of processing threads", baseType = "NUMBER", aspects = {"defaultValue:5"}) Double numProcessingThreads)
					throws Exception {
		// The support and processor checks run before any admin check; updateDataProcessorSettings
		// checks admin membership only after both pass.
		PersistenceProviderPackage persistenceProviderPackage = PersistenceProviderPackageManager.getInstance()
				.getEntityDirect(_persistenceProviderPackageName);
		boolean supported = persistenceProviderPackage.isDataProcessingSupported(BrilabexRelationshipTypes.DataTableEntry);
		if (!supported) {
			throw new InvalidRequestException(
					RESPONSEMSG_DATATABLEDATAPROCESSING_NOTSUPPORTED, RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		}
		if (_dataTableDataProcessor == null) {
			throw new InvalidRequestException(
					"DataTable Data Processing is supported but the DataTableDataProcessor was invalid", RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		}
		updateDataProcessorSettings(_dataTableDataProcessor, maximumWaitTime, maximumBlockSize, sizeThreshold, scanRate, maximumQueueSize, numProcessingThreads);
	}

	/**
	 * Retrieve current DataTable Data Processing information
	 * 
	 * @return DataTable information infotable
	 * @throws Exception
	 */
	@BrilabexServiceDefinition(name = "GetDataTableDataProcessingPerformanceMetrics", description = "Get performance information for DataTable data processing", category = "Metrics")
	@BrilabexServiceResult(name = "result", description = "Performance metrics", baseType = "INFOTABLE", aspects = { "dataShape:BrilabexMetric" })
	public InfoTable GetDataTableDataProcessingPerformanceMetrics() throws Exception {
		// No admin check. Metrics are read under this provider's name, the same name used when
		// startDataProcessing registered them.
		PersistenceProviderPackage persistenceProviderPackage = PersistenceProviderPackageManager.getInstance().getEntityDirect(_persistenceProviderPackageName);
		boolean supported = persistenceProviderPackage.isDataProcessingSupported(BrilabexRelationshipTypes.DataTableEntry);
		if (!supported) {
			throw new InvalidRequestException(RESPONSEMSG_DATATABLEDATAPROCESSING_NOTSUPPORTED, RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		}
		if (_dataTableDataProcessor == null) {
			throw new InvalidRequestException("DataTable Data Processing is supported but the DataTableDataProcessor was invalid",
					RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		}
		return _dataTableDataProcessor.getPerformanceMetrics(getName());
	}

	@BrilabexServiceDefinition(name = "ResetDataTableDataProcessingPerformanceMetrics", description = "Reset performance information for DataTable data processing", category = "Metrics")
	@BrilabexServiceResult(name = "result", baseType = "NOTHING")
	public void ResetDataTableDataProcessingPerformanceMetrics()
			throws Exception {
		PersistenceProviderPackage persistenceProviderPackage = PersistenceProviderPackageManager.getInstance().getEntityDirect(_persistenceProviderPackageName);
		boolean supported = persistenceProviderPackage.isDataProcessingSupported(BrilabexRelationshipTypes.DataTableEntry);
		if (!supported) {
			throw new InvalidRequestException(RESPONSEMSG_DATATABLEDATAPROCESSING_NOTSUPPORTED, RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		}
		if (_dataTableDataProcessor == null) {
			throw new InvalidRequestException("DataTable Data Processing is supported but the DataTableDataProcessor was invalid",
					RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		}
		// Clears the processor's counters; the processor itself keeps running.
		_dataTableDataProcessor.resetPerformanceMetrics();
	}


	@BrilabexServiceDefinition(name = "DoesValueStreamDataProcessingStartAutomatically", description = "Is the persistence provider's ValueStream processor set to auto start at the time of platform initialization", isPrivate = false)
	@BrilabexServiceResult(name = "result", description = "true if ValueStream processing starts automatically at the time of platform initialization", baseType = "BOOLEAN")
	public boolean DoesValueStreamDataProcessingStartAutomatically() throws Exception {
		// Same pattern as the DataTable variant above, applied to the value stream processor.
		PersistenceProviderPackage persistenceProviderPackage = PersistenceProviderPackageManager.getInstance()
				.getEntityDirect(_persistenceProviderPackageName);
		
		boolean supported = persistenceProviderPackage.isDataProcessingSupported(BrilabexRelationshipTypes.ValueStreamEntry);
		if (!supported) {
			return false;
		}
		
		if (_valueStreamDataProcessor != null) {
			return _valueStreamDataProcessor.getAutoStart();
		} else {
			throw new InvalidRequestException(
					"ValueStream Data Processing is supported but the ValueStreamDataProcessor was invalid", RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		}
	}

	@BrilabexServiceDefinition(name = "IsValueStreamDataProcessingRunning", description = "Is the persistence provider's ValueStream processor running (i.e. currently processing)", isPrivate = false)
	@BrilabexServiceResult(name = "result", description = "true if ValueStream processing is running", baseType = "BOOLEAN")
	public boolean IsValueStreamDataProcessingRunning() throws Exception {
		PersistenceProviderPackage persistenceProviderPackage = PersistenceProviderPackageManager.getInstance()
				.getEntityDirect(_persistenceProviderPackageName);

		boolean supported = persistenceProviderPackage.isDataProcessingSupported(BrilabexRelationshipTypes.ValueStreamEntry);
		if (!supported) {
			return false;
		}
		
		if (_valueStreamDataProcessor != null) {
			return _valueStreamDataProcessor.isRunning();
		} else {
			throw new InvalidRequestException(
					"ValueStream Data Processing is supported but the ValueStreamDataProcessor was invalid", RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		}
	}

	
	/**
	 * Is ValueStream Data Processing supported?
	 * 
	 * @return True if ValueStream Data Processing is supported
	 */
	@BrilabexServiceDefinition(name = "IsValueStreamDataProcessingSupported", description = "Does the persistence provider's package support ValueStream processing", isPrivate = false)
	@BrilabexServiceResult(name = "result", description = "true if ValueStream processing is supported", baseType = "BOOLEAN")
	public boolean IsValueStreamDataProcessingSupported() {
		return isValueStreamDataProcessingSupported();
	}
	
	public boolean isValueStreamDataProcessingSupported() {
		PersistenceProviderPackage persistenceProviderPackage = 
				PersistenceProviderPackageManager.getInstance().getEntityDirect(this._persistenceProviderPackageName);
		return persistenceProviderPackage.isDataProcessingSupported(BrilabexRelationshipTypes.ValueStreamEntry);
	}

	/**
	 * Return the configuration table (infotable) for the specified value stream processor
	 * 
	 * @return Configuration infotable
	 * @throws Exception
	 */
	@BrilabexServiceDefinition(name = "GetValueStreamDataProcessingSettings", description = "Return the configuration table for Value Stream Processor settings", category = "StreamQueueing")
	@BrilabexServiceResult(name = "result", description = "Result Indicator", baseType = "INFOTABLE")
	public InfoTable GetValueStreamDataProcessingSettings() throws Exception {
		// Admin membership is checked first, as in the DataTable settings service.
		UserUtilities.validateAdminMembership();
		
		PersistenceProviderPackage persistenceProviderPackage = PersistenceProviderPackageManager.getInstance()
				.getEntityDirect(_persistenceProviderPackageName);
		boolean supported = persistenceProviderPackage.isDataProcessingSupported(BrilabexRelationshipTypes.ValueStreamEntry);
		if (!supported) {
			throw new InvalidRequestException(
					RESPONSEMSG_VALUESTREAMDATAPROCESSING_NOTSUPPORTED, RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		}
		if (_valueStreamDataProcessor == null) {
			throw new InvalidRequestException(
					"ValueStream Data Processing is supported but the ValueStreamDataProcessor was invalid", RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		}
		return getConfigurationTable(_valueStreamDataProcessor.getConfigurationTableName());
	}

	@BrilabexServiceDefinition(name = "UpdateValueStreamDataProcessingSettings", description = "Update the settings for Stream Data persistence", category = "StreamQueueing")
	public void UpdateValueStreamDataProcessingSettings(
			@BrilabexServiceParameter(name = "maximumWaitTime", description = "Maximum wait time before flushing value stream buffer in milliseconds", baseType = "NUMBER", aspects = {"defaultValue:10000"}) Double maximumWaitTime,
			@BrilabexServiceParameter(name = "sizeThreshold", description = "Maximum number of items to accumulate before flushing value stream buffer", baseType = "NUMBER", aspects = {"defaultValue:500"}) Double sizeThreshold,
			@BrilabexServiceParameter(name = "maximumBlockSize", description = "Maximum number of value stream writes to process in one block", baseType = "NUMBER", aspects = {"defaultValue:2500"}) Double maximumBlockSize,
			@BrilabexServiceParameter(name = "scanRate", description = "Rate at which to check the buffer status in milliseconds", baseType = "NUMBER", aspects = {"defaultValue:5"}) Double scanRate,
			@BrilabexServiceParameter(name = "maximumQueueSize", description = "Maximum number of value stream entries to queue (will be rejected after that)", baseType = "NUMBER", aspects = {"defaultValue:250000"}) Double maximumQueueSize,
			@BrilabexServiceParameter(name = "numberOfProcessingThreads", description = "Number of processing threads", baseType = "NUMBER", aspects = {"defaultValue:1"}) Double numProcessingThreads)
					throws Exception {
		// The UpdateValueStream defaults differ from the DataTable ones in sizeThreshold,
		// maximumQueueSize and thread count, but the same helper stores them.
		PersistenceProviderPackage persistenceProviderPackage = PersistenceProviderPackageManager.getInstance()
				.getEntityDirect(_persistenceProviderPackageName);
		boolean supported = persistenceProviderPackage.isDataProcessingSupported(BrilabexRelationshipTypes.ValueStreamEntry);
		if (!supported) {
			throw new InvalidRequestException(
					RESPONSEMSG_VALUESTREAMDATAPROCESSING_NOTSUPPORTED, RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		}
		if (_valueStreamDataProcessor == null) {
			throw new InvalidRequestException(
					"ValueStream Data Processing is supported but the ValueStreamDataProcessor was invalid", RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		}
		updateDataProcessorSettings(_valueStreamDataProcessor, maximumWaitTime, maximumBlockSize, sizeThreshold, scanRate, maximumQueueSize, numProcessingThreads);
	}

	/**
	 * Retrieve current Value Stream Data Processing information
	 * 
	 * @return Value Stream information infotable
	 * @throws Exception
	 */
	@BrilabexServiceDefinition(name = "GetValueStreamDataProcessingPerformanceMetrics", description = "Get performance information for ValueStream data processing", category = "Metrics")
	@BrilabexServiceResult(name = "result", description = "Performance metrics", baseType = "INFOTABLE", aspects = { "dataShape:BrilabexMetric" })
	public InfoTable GetValueStreamDataProcessingPerformanceMetrics() throws Exception {
		// Same checks as the DataTable metrics service, reading the value stream processor's
		// metrics under this provider's name.
		PersistenceProviderPackage persistenceProviderPackage = PersistenceProviderPackageManager.getInstance().getEntityDirect(_persistenceProviderPackageName);
		boolean supported = persistenceProviderPackage.isDataProcessingSupported(BrilabexRelationshipTypes.ValueStreamEntry);
		if (!supported) {
			throw new InvalidRequestException(RESPONSEMSG_VALUESTREAMDATAPROCESSING_NOTSUPPORTED, RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		}
		if (_valueStreamDataProcessor == null) {
			throw new InvalidRequestException("ValueStream Data Processing is supported but the ValueStreamDataProcessor was invalid",
					RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		}
		return _valueStreamDataProcessor.getPerformanceMetrics(getName());
	}

	@BrilabexServiceDefinition(name = "ResetValueStreamDataProcessingPerformanceMetrics", description = "Reset performance information for ValueStream data processing", category = "Metrics")
	@BrilabexServiceResult(name = "result", baseType = "NOTHING")
	public void ResetValueStreamDataProcessingPerformanceMetrics()
			throws Exception {
		PersistenceProviderPackage persistenceProviderPackage = PersistenceProviderPackageManager.getInstance().getEntityDirect(_persistenceProviderPackageName);
		boolean supported = persistenceProviderPackage.isDataProcessingSupported(BrilabexRelationshipTypes.ValueStreamEntry);
		if (!supported) {
			throw new InvalidRequestException(RESPONSEMSG_VALUESTREAMDATAPROCESSING_NOTSUPPORTED, RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		}
		if (_valueStreamDataProcessor == null) {
			throw new InvalidRequestException("ValueStream Data Processing is supported but the ValueStreamDataProcessor was invalid",
					RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		}
		_valueStreamDataProcessor.resetPerformanceMetrics();
	}

	/**
	 * Is Stream Data Processing supported?
	 * 
	 * @return True if Stream Data Processing is supported
	 */
	@BrilabexServiceDefinition(name = "IsStreamDataProcessingSupported", description = "Does the persistence provider's package support Stream processing", isPrivate = false)
	@BrilabexServiceResult(name = "result", description = "true if Stream processing is supported", baseType = "BOOLEAN")
	public boolean IsStreamDataProcessingSupported() {
		 return isStreamDataProcessingSupported();
	}
	
	/**
	 * As for the other entry types, the package is asked by name on each call.
	 */
	public boolean isStreamDataProcessingSupported() {
		PersistenceProviderPackage persistenceProviderPackage = 
				PersistenceProviderPackageManager.getInstance().getEntityDirect(this._persistenceProviderPackageName);
		return persistenceProviderPackage.isDataProcessingSupported(BrilabexRelationshipTypes.StreamEntry);
	}

	@BrilabexServiceDefinition(name = "DoesStreamDataProcessingStartAutomatically", description = "Is the persistence provider's Stream processor set to auto start at the time of platform initialization", isPrivate = false)
	@BrilabexServiceResult(name = "result", description = "true if Stream processing starts automatically at the time of platform initialization", baseType = "BOOLEAN")
	public boolean DoesStreamDataProcessingStartAutomatically() throws Exception {
		// Same pattern as the DataTable and ValueStream variants, applied to the classic stream
		// processor.
		PersistenceProviderPackage persistenceProviderPackage = PersistenceProviderPackageManager.getInstance()
				.getEntityDirect(_persistenceProviderPackageName);
		
		boolean supported = persistenceProviderPackage.isDataProcessingSupported(BrilabexRelationshipTypes.StreamEntry);
		if (!supported) {
			return false;
		}
		
		if (_streamDataProcessor != null) {
			return _streamDataProcessor.getAutoStart();
		} else {
			throw new InvalidRequestException(
					"Stream Data Processing is supported but the StreamDataProcessor was invalid", RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		}
	}

	@BrilabexServiceDefinition(name = "IsStreamDataProcessingRunning", description = "Is the persistence provider's Stream processor running (i.e. currently processing)", isPrivate = false)
	@BrilabexServiceResult(name = "result", description = "true if Stream processing is running", baseType = "BOOLEAN")
	public boolean IsStreamDataProcessingRunning() throws Exception {
		PersistenceProviderPackage persistenceProviderPackage = PersistenceProviderPackageManager.getInstance()
				.getEntityDirect(_persistenceProviderPackageName);

		boolean supported = persistenceProviderPackage.isDataProcessingSupported(BrilabexRelationshipTypes.StreamEntry);
		if (!supported) {
			return false;
		}
		
		if (_streamDataProcessor != null) {
			return _streamDataProcessor.isRunning();
		} else {
			throw new InvalidRequestException(
					"Stream Data Processing is supported but the StreamDataProcessor was invalid", RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		}
	}

	/**
	 * Return the configuration table (infotable) for the stream processor
	 * 
	 * @return Configuration infotable
	 * @throws Exception
	 */
	@BrilabexServiceDefinition(name = "GetStreamDataProcessingSettings", description = "Return the configuration table for Stream Processor settings", category = "StreamQueueing")
	@BrilabexServiceResult(name = "result", description = "Result Indicator", baseType = "INFOTABLE")
	public InfoTable GetStreamDataProcessingSettings() throws Exception {
		// Admin check, support check, then processor check, in that order, as for the other two
		// entry types.
		UserUtilities.validateAdminMembership();
		
		PersistenceProviderPackage persistenceProviderPackage = PersistenceProviderPackageManager.getInstance()
				.getEntityDirect(_persistenceProviderPackageName);
		boolean supported = persistenceProviderPackage.isDataProcessingSupported(BrilabexRelationshipTypes.StreamEntry);
		if (!supported) {
			throw new InvalidRequestException(
					RESPONSEMSG_STREAMDATAPROCESSING_NOTSUPPORTED, RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		}
		if (_streamDataProcessor == null) {
			throw new InvalidRequestException(
					"Stream Data Processing is supported but the StreamDataProcessor was invalid", RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		}
		return getConfigurationTable(_streamDataProcessor.getConfigurationTableName());
	}

	@BrilabexServiceDefinition(name = "UpdateStreamDataProcessingSettings", description = "Update the settings for Stream Data persistence", category = "StreamQueueing")
	public void UpdateStreamDataProcessingSettings(
			@BrilabexServiceParameter(name = "maximumWaitTime", description = "Maximum wait time before flushing stream buffer in milliseconds", baseType = "NUMBER", aspects = {"defaultValue:10000"}) Double maximumWaitTime,
			@BrilabexServiceParameter(name = "sizeThreshold", description = "Maximum number of items to accumulate before flushing stream buffer", baseType = "NUMBER", aspects = {"defaultValue:500"}) Double sizeThreshold,
			@BrilabexServiceParameter(name = "maximumBlockSize", description = "Maximum number of stream writes to process in one block", baseType = "NUMBER", aspects = {"defaultValue:2500"}) Double maximumBlockSize,
			@BrilabexServiceParameter(name = "scanRate", description = "Rate at which to check the buffer status in milliseconds", baseType = "NUMBER", aspects = {"defaultValue:5"}) Double scanRate,
			@BrilabexServiceParameter(name = "maximumQueueSize", description = "Maximum number of stream entries to queue (will be rejected after that)", baseType = "NUMBER", aspects = {"defaultValue:250000"}) Double maximumQueueSize,
			@BrilabexServiceParameter(name = "numberOfProcessingThreads", description = "Number of processing threads", baseType = "NUMBER", aspects = {"defaultValue:1"}) Double numProcessingThreads)
					throws Exception {
		// Both checks must pass before updateDataProcessorSettings runs its admin check.
		PersistenceProviderPackage persistenceProviderPackage = PersistenceProviderPackageManager.getInstance()
				.getEntityDirect(_persistenceProviderPackageName);
		boolean supported = persistenceProviderPackage.isDataProcessingSupported(BrilabexRelationshipTypes.StreamEntry);
		if (!supported) {
			throw new InvalidRequestException(
					RESPONSEMSG_STREAMDATAPROCESSING_NOTSUPPORTED, RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		}
		if (_streamDataProcessor == null) {
			throw new InvalidRequestException(
					"Stream Data Processing is supported but the StreamDataProcessor was invalid", RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		}
		updateDataProcessorSettings(_streamDataProcessor, maximumWaitTime, maximumBlockSize, sizeThreshold, scanRate, maximumQueueSize, numProcessingThreads);
	}

	/**
	 * Retrieve current Stream Data Processing information
	 * 
	 * @return Stream information infotable
	 * @throws Exception
	 */
	@BrilabexServiceDefinition(name = "GetStreamDataProcessingPerformanceMetrics", description = "Get performance information for Stream data processing", category = "Metrics")
	@BrilabexServiceResult(name = "result", description = "Performance metrics", baseType = "INFOTABLE", aspects = { "dataShape:BrilabexMetric" })
	public InfoTable GetStreamDataProcessingPerformanceMetrics() throws Exception {
		// Same checks as the other metrics services, reading the stream processor's metrics under
		// this provider's name.
		PersistenceProviderPackage persistenceProviderPackage = PersistenceProviderPackageManager.getInstance().getEntityDirect(_persistenceProviderPackageName);
		boolean supported = persistenceProviderPackage.isDataProcessingSupported(BrilabexRelationshipTypes.StreamEntry);
		if (!supported) {
			throw new InvalidRequestException(RESPONSEMSG_STREAMDATAPROCESSING_NOTSUPPORTED, RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		}
		if (_streamDataProcessor == null) {
			throw new InvalidRequestException("Stream Data Processing is supported but the StreamDataProcessor was invalid",
					RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		}
		return _streamDataProcessor.getPerformanceMetrics(getName());
	}
	
	@BrilabexServiceDefinition(name = "ResetStreamDataProcessingPerformanceMetrics", description = "Reset performance information for Stream data processing", category = "Metrics")
	@BrilabexServiceResult(name = "result", baseType = "NOTHING")
	public void ResetStreamDataProcessingPerformanceMetrics() throws Exception {
		PersistenceProviderPackage persistenceProviderPackage = PersistenceProviderPackageManager.getInstance().getEntityDirect(_persistenceProviderPackageName);
		boolean supported = persistenceProviderPackage.isDataProcessingSupported(BrilabexRelationshipTypes.StreamEntry);
		if (!supported) {
			throw new InvalidRequestException(RESPONSEMSG_STREAMDATAPROCESSING_NOTSUPPORTED, RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		}
		if (_streamDataProcessor == null) {
			throw new InvalidRequestException("Stream Data Processing is supported but the StreamDataProcessor was invalid",
					RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		}
		_streamDataProcessor.resetPerformanceMetrics();
	}

	@BrilabexServiceDefinition(name = "GetPersistenceInformation", description = "Reports the persistence store information", isPrivate = false)
	@BrilabexServiceResult(name = "result", description = "An infotable containing persistence store information", baseType = "INFOTABLE", aspects = "dataShape:PersistenceInformation")
	public InfoTable GetPersistenceInformation() throws Exception {
		// Builds one row per provider kind that the package supports, in the order data, model,
		// property, so the table holds zero to three rows. Example: a package that supports only
		// model persistence yields a single row named modelSchemaVersion with its version string.
		PersistenceProviderPackage persistenceProviderPackage = PersistenceProviderPackageManager.getInstance()
				.getEntityDirect(_persistenceProviderPackageName);

		// Fetched from the package by this provider's name; no stored state of this class is used.
		IPersistenceInformationProvider pip = persistenceProviderPackage.getPersistenceInformationProvider(getName());
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape(TYPE_DATASHAPE_PERSISTENCEINFORMATION);
		
		if(pip.isDataProviderSupported()) {
			ValueCollection dsvvc = new ValueCollection();
			dsvvc.SetStringValue("name", "dataSchemaVersion");
			dsvvc.SetStringValue("description", "Data Schema version");
			dsvvc.SetStringValue("value", pip.getDataSchemaVersion());
			it.addRow(dsvvc);
		}
		
		if(pip.isModelProviderSupported()) {
			ValueCollection msvvc = new ValueCollection();
			msvvc.SetStringValue("name", "modelSchemaVersion");
			msvvc.SetStringValue("description", "Model Schema version");
			msvvc.SetStringValue("value", pip.getModelSchemaVersion());
			it.addRow(msvvc);
		}
		
		if(pip.isPropertyProviderSupported()) {
			ValueCollection msvvc = new ValueCollection();
			msvvc.SetStringValue("name", "propertySchemaVersion");
			msvvc.SetStringValue("description", "Property Schema version");
			msvvc.SetStringValue("value", pip.getPropertySchemaVersion());
			it.addRow(msvvc);
		}
		
		return it;
	}

	@BrilabexServiceDefinition(name = "GetPersistenceSchemaMetadata", description = "Reports the persistence store schema metadata", isPrivate = false)
	@BrilabexServiceResult(name = "result", description = "An infotable containing persistence store schema metadata", baseType = "INFOTABLE", aspects = "dataShape:PersistenceSchemaMetadata")
	public InfoTable GetPersistenceSchemaMetadata() throws Exception {
		// Builds a single row instead of one row per kind. Version columns for unsupported kinds
		// are removed from the table, so the column set varies by package; for example, without
		// model support the modelSchemaVersion column is dropped and the row holds the package
		// name plus the remaining versions.
		PersistenceProviderPackage persistenceProviderPackage = PersistenceProviderPackageManager.getInstance()
				.getEntityDirect(_persistenceProviderPackageName);

		IPersistenceInformationProvider pip = persistenceProviderPackage.getPersistenceInformationProvider(getName());
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape(TYPE_DATASHAPE_PERSISTENCESCHEMAMETADATA);
		
		ValueCollection dsvvc = new ValueCollection();
		dsvvc.SetStringValue("persistenceProviderPackage", _persistenceProviderPackageName);
		if(pip.isDataProviderSupported()) {
			dsvvc.SetStringValue("dataSchemaVersion", pip.getDataSchemaVersion());
		} else {
			it.RemoveField("dataSchemaVersion");
		}
		
		if(pip.isModelProviderSupported()) {
			dsvvc.SetStringValue("modelSchemaVersion", pip.getModelSchemaVersion());
		} else {
			it.RemoveField("modelSchemaVersion");
		}
		
		if(pip.isPropertyProviderSupported()) {
			dsvvc.SetStringValue("propertySchemaVersion", pip.getPropertySchemaVersion());
		} else {
			it.RemoveField("propertySchemaVersion");
		}
		// The row is added after the unused columns have been removed.
		it.addRow(dsvvc);

		return it;
	}
	

	@Override
	public void validateConfiguration(ImportedEntityCollection importedEntities) throws Exception {
		// Inherited validation runs first. Then an import is rejected when no package with the
		// configured name is registered.
		super.validateConfiguration(importedEntities);

		// Additional logic for Persistence Provider - PPP exists?
		PersistenceProviderPackage persistenceProviderPackage = PersistenceProviderPackageManager.getInstance()
				.getEntityDirect(_persistenceProviderPackageName);
		if (persistenceProviderPackage == null) {
			throw new Exception("Validation Failure: PersistenceProvider " + getName()
					+ " Had An Invalid PersistenceProviderPackage [" + _persistenceProviderPackageName + "]");
		}
	}

	/**
	 * GetMetadataAsJSON
	 * 
	 * Adds configuration tables to metadata for entity.
	 * 
	 * @return a JSONObject containing the entity's metadata
	 */
	@Override
	public JSONObject GetMetadataAsJSON() throws Exception {
		// Only these three default tables are kept; every other configuration table is left out of
		// the metadata. Example: with ConnectionInformation and ValueStreamDefaults present, only
		// ValueStreamDefaults is serialized.
		Set<String> metaConfigurationTableNames = new HashSet<String>();
		metaConfigurationTableNames.add("ClassicStreamDefaults");
		metaConfigurationTableNames.add("ValueStreamDefaults");
		metaConfigurationTableNames.add("DataTableDefaults");

		// Keep only the data processing default tables in the metadata
		ConfigurationTableCollection configurationTableCollection = getConfigurationData();
		ConfigurationTableCollection metaConfigurationTableCollection = configurationTableCollection.clone();
		// Keys are collected from the original collection into a separate set first and then
		// removed from the clone.
		Set<String> keysToRemove = configurationTableCollection.keySet().stream()
				.filter(k -> !metaConfigurationTableNames.contains(k))
				.collect(Collectors.toCollection(HashSet::new));
		for (String key : keysToRemove) {
			metaConfigurationTableCollection.remove(key);
		}
		
		JSONObject metaData = super.GetMetadataAsJSON();
		// An empty option array gives default serialization of the kept tables.
		SerializationOptions options = new SerializationOptions(new SerializationOption[0]);
		metaData.put("configurationTables", metaConfigurationTableCollection.toJSON(options));

		return metaData;
	}
	
	@Override
	public DifferenceCollection getDifferences(IDiffableObject other) {
		// Adds package name and enabled differences to the inherited ones. isDefault is compared
		// using the platform's actual state for whichever side is the current default and the
		// requested flag for any other side. Example: this is the default and the other was loaded
		// with isDefault false, so true against false is a difference. When both sides are the
		// same instance as the current default, no branch matches and isDefault is not compared.
		DifferenceCollection difference = super.getDifferences(other);

		if (other instanceof PersistenceProvider) {
			PersistenceProvider otherProvider = (PersistenceProvider) other;
			difference.checkStringDifference(this.getPersistenceProviderPackageName(),
					otherProvider.getPersistenceProviderPackageName(), PROP_PERSISTENCEPROVIDERPACKAGE_NAME, this);
			difference.checkDifference(this.getEnabled(), otherProvider.getEnabled(), "enabled", this);
			
			try {
				PersistenceProvider currentDefaultDataPersistenceProvider = PlatformSubsystem.getDefaultDataPersistenceProvider();
			
				if(currentDefaultDataPersistenceProvider == this && currentDefaultDataPersistenceProvider != otherProvider) {
					difference.checkDifference(this.getIsDefaultDataPersistenceProvider(),
							otherProvider.getIsDefaultDataPersistenceProviderRequested(), "isDefault", this);
					
				} else if (currentDefaultDataPersistenceProvider != this && currentDefaultDataPersistenceProvider == otherProvider) {
					difference.checkDifference(this.getIsDefaultDataPersistenceProviderRequested(),
							otherProvider.getIsDefaultDataPersistenceProvider(), "isDefault", this);
					
				} else if (currentDefaultDataPersistenceProvider != this &&
						currentDefaultDataPersistenceProvider != otherProvider) {
					difference.checkDifference(this.getIsDefaultDataPersistenceProviderRequested(),
							otherProvider.getIsDefaultDataPersistenceProviderRequested(), "isDefault", this);
				}
			} catch (Exception e) {
				_applicationLogger.error("Unable to retrieve configured DefaultDataPersistenceProvider from the PlatformSubsystem.", e);
			}
		}

		return difference;
	}

	public void shutdownDataSource() throws Exception {
		// Shuts the connection down only when the server is no longer running; while it runs this
		// does nothing.
		if (_persistenceConnection != null && (!BrilaBexServer.getInstance().isRunning())) {
			this._persistenceConnection.shutdown();
		}
	}

	@Override
	public void applyLifeCycleEvent() {
		try {
			// Replays the last recorded connect or disconnect. Passing false keeps the cached
			// value as it is. Null means no connect or disconnect has been recorded for this
			// provider yet, so nothing is done. Exceptions are logged, not rethrown.
			Boolean doConnect = getPropertyValueInCache(DO_CONNECT);
			if (doConnect == null) {
				_applicationLogger.error("Unable to apply lifecycle event for Persistence Provider {} as connectivity status not found in cache", getName());
				return;
			}

			if (doConnect) {
				this.internalConnectDataSource(false);
			} else {
				this.internalDisconnectDataSource(false);
			}
		} catch (Exception ex) {
			_applicationLogger.error("Unable to apply lifecycle event for Persistence Provider [{}] : {}", getName(),
					ex.getMessage(), ex);
		}
	}
	
	@Override
	public void unregisterMetrics() {
		super.unregisterMetrics();
		// MetricRegistry.name joins its parts with dots; for a provider named MyProvider the
		// prefix is "Platform.Core.PersistenceProvider.MyProvider".
		MetricsStateManager.unregisterMetrics(
				MetricRegistry.name("Platform.Core.PersistenceProvider", this.getName()));
	}
}
