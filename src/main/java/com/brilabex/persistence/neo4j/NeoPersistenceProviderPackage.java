/*
 * Wires the Neo4j backend into the generic provider framework. It maps relationship types to
 * data-provider class names, hands out one shared model factory and one shared information
 * provider, and reports connection status. Constructing it touches the database at once, because
 * the information provider seeds both schema versions on the root node when they are absent, so
 * the graph service and its root node must be available first. Data providers are created by
 * reflection on every request and are not cached. The connection checks read the shared service
 * from GraphDatabaseServiceManager and never use the configuration argument.
 */
package com.brilabex.persistence.neo4j;

import com.brilabex.common.exceptions.DataAccessException;
import com.brilabex.common.exceptions.ErrorCode;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.neo4j.factories.entities.NeoModelProviderFactory;
import com.brilabex.persistence.provider.IDataProvider;
import com.brilabex.persistence.provider.IModelProviderFactory;
import com.brilabex.persistence.provider.IPersistenceInformationProvider;
import com.brilabex.persistence.provider.PersistenceProvider;
import com.brilabex.persistence.provider.PersistenceProviderPackage;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.system.GraphDatabaseServiceManager;
import com.brilabex.system.initialization.GraphDatabaseInitializer;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ConfigurationTableCollection;
import com.brilabex.types.collections.ValueCollection;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.neo4j.graphdb.GraphDatabaseService;
import org.slf4j.Logger;

/**
 * A persistence provider to the Neo4J database 
 */
public class NeoPersistenceProviderPackage extends PersistenceProviderPackage {
	public static final String DEFAULT_NAME = "NeoPersistenceProviderPackage";
	
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(NeoPersistenceProviderPackage.class.getName());

	/**
	 * Keys are the supported relationship types and values are fully qualified class names loaded
	 * in createDataProvider, so each named class needs a public no-argument constructor.
	 */
	private Map<BrilabexRelationshipTypes, String> _supportedDataProviders = new ConcurrentHashMap<BrilabexRelationshipTypes, String>();
	private IModelProviderFactory _modelProviderFactory;
	private NeoPersistenceInformationFactory _persistenceInformationProvider;
	
	public NeoPersistenceProviderPackage() {
		// Add all data providers
		_supportedDataProviders.put(BrilabexRelationshipTypes.BlogEntry, 
				"com.brilabex.persistence.neo4j.factories.data.NeoBlogEntryDataProvider");
		_supportedDataProviders.put(BrilabexRelationshipTypes.WikiHistory, 
				"com.brilabex.persistence.neo4j.factories.data.NeoWikiHistoryDataProvider");
		_supportedDataProviders.put(BrilabexRelationshipTypes.WikiPage, 
				"com.brilabex.persistence.neo4j.factories.data.NeoWikiPageDataProvider");
		_supportedDataProviders.put(BrilabexRelationshipTypes.DataTableEntry, 
				"com.brilabex.persistence.neo4j.factories.data.NeoDataTableEntryDataProvider");
		_supportedDataProviders.put(BrilabexRelationshipTypes.ValueStreamEntry, 
				"com.brilabex.persistence.neo4j.factories.data.NeoValueStreamEntryDataProvider");
		_supportedDataProviders.put(BrilabexRelationshipTypes.StreamEntry, 
				"com.brilabex.persistence.neo4j.factories.data.NeoClassicStreamEntryDataProvider");
		_modelProviderFactory = NeoModelProviderFactory.getInstance();
		_persistenceInformationProvider = new NeoPersistenceInformationFactory();
		
		// A version is seeded only when its property is missing, so an existing version on the
		// root node is never overwritten; both defaults are the string "803".
		if (!_persistenceInformationProvider.doesDataSchemaVersionExists())
			_persistenceInformationProvider.setDataSchemaVersion(Integer.toString(803));
		if (!_persistenceInformationProvider.doesModelSchemaVersionExists())
			_persistenceInformationProvider.setModelSchemaVersion(Integer.toString(803));
	}
	
	@Override
	public IPersistenceInformationProvider getPersistenceInformationProvider(String persistenceProviderName) {
		// The name argument is ignored, and every caller shares the one instance built in the
		// constructor.
		return _persistenceInformationProvider;
	}

	@Override
	public Set<BrilabexRelationshipTypes> getSupportedDataProviders() {
		// Returns a live key-set view of the map, not a copy.
		return _supportedDataProviders.keySet();
	}

	@Override
	public boolean isDataProviderSupported() {
		return true;
	}

	@Override
	public IDataProvider getDataProvider(BrilabexRelationshipTypes type,
			String persistenceProviderName) throws DataAccessException {
		// ConcurrentHashMap rejects a null key, so a null type fails here with
		// NullPointerException before the supported check.
		String dataProviderClassName = _supportedDataProviders.get(type);
		if (StringUtilities.isNullOrEmpty(dataProviderClassName))
			throw new DataAccessException(ErrorCode.ERROR_DATAACCESS_SERVER_FAILURE, type.name() + " is not supported by " + this.getClassName());
		else
			return createDataProvider(dataProviderClassName);
	}

	@Override
	public boolean supportsAllDataExport() {
		return true;
	}
	
	@Override
	public boolean isModelProviderSupported() {
		return true;
	}

	@Override
	public IModelProviderFactory getModelProvider(
			String persistenceProviderName) {
		// Ignores the name and returns the singleton factory fetched at construction.
		return _modelProviderFactory;
	}
	
	private IDataProvider createDataProvider(String className) throws DataAccessException {
		Class<?> dataProviderClass;
		try {
			// Class.newInstance needs an accessible no-argument constructor; any lookup or
			// construction failure is reported as a DataAccessException with the server-failure
			// code.
			dataProviderClass = Class.forName(className);
			IDataProvider dataProvider = (IDataProvider) dataProviderClass.newInstance();
			return dataProvider;
		} catch (ClassNotFoundException | InstantiationException
				| IllegalAccessException cnfe) {
			throw new DataAccessException(ErrorCode.ERROR_DATAACCESS_SERVER_FAILURE);
		}
	}
	
	@Override 
	public InfoTable testConnectivity(String persistenceProviderName, ConfigurationTableCollection configuration) throws Exception {
		GraphDatabaseService neo = GraphDatabaseServiceManager.getInstance().getGraphDatabaseService();
	
		// Create info table for results
		InfoTable resultInfotable = getConnectionStatusInfoTable();
		// Create value collection with data and connection status
		ValueCollection dsvvc = new ValueCollection();
		// A zero timeout asks Neo4j whether the database is available right now, without waiting.
		boolean status = neo.isAvailable(0);
		// The result is a single row that pairs the given provider name with that availability
		// flag.
		dsvvc.SetStringValue("connectionData", persistenceProviderName);
		dsvvc.SetBooleanValue("status", status);
		resultInfotable.addRow(dsvvc);
		return resultInfotable;
	}

	/**
	 * Connect to a Neo4j database.
	 * @param configuration Not used; the shared graph database service is returned.
	 * @return Neo GraphDatabaseService object.
	 */
	@Override
	public Object connectDataSource(ConfigurationTableCollection configuration) throws Exception {		
		// The initializer wraps the same manager singleton, and its status check runs after the
		// service reference is taken; any exception from the check propagates and the service is
		// not returned.
		GraphDatabaseInitializer initializer = new GraphDatabaseInitializer(GraphDatabaseServiceManager.getInstance());
		GraphDatabaseService neo = GraphDatabaseServiceManager.getInstance().getGraphDatabaseService();
		initializer.checkSystemInitializationStatus();
		return neo;
	}

	@Override
	public void disconnectDataSource(Object dataSource) throws Exception{
		// An argument that is not a GraphDatabaseService throws ClassCastException here; null is
		// accepted and does nothing.
		GraphDatabaseService graphDatabaseService = (GraphDatabaseService) dataSource;
		if (graphDatabaseService != null) {
			// Shuts down the service itself, so any other holder of the same reference loses it
			// too.
			graphDatabaseService.shutdown();
			_logger.info("GraphDatabase...OFF");
		}
	}
	
	@Override
	public InfoTable isConnected(PersistenceProvider persistenceProvider, ConfigurationTableCollection configuration) throws Exception {
		GraphDatabaseService neo = GraphDatabaseServiceManager.getInstance().getGraphDatabaseService();
		
		// Create info table for results
		InfoTable resultInfotable = getConnectionStatusInfoTable();
		// Create value collection with data and connection status
		ValueCollection dsvvc = new ValueCollection();
		// This is the same zero-wait availability check as testConnectivity, but the row is
		// labelled with the provider's own name.
		boolean status = neo.isAvailable(0);
		dsvvc.SetStringValue("connectionData", persistenceProvider.getName());
		dsvvc.SetBooleanValue("status", status);
		resultInfotable.addRow(dsvvc);
		
		return resultInfotable;
	}

	@Override
	public boolean invalidateCaches(PersistenceProvider persistenceProvider)
			throws Exception {
		//No caches in Neo
		return false;
	}
}
