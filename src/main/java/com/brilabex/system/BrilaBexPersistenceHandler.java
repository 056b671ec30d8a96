/*
 * Lazily created singleton that bootstraps the model persistence provider package and the model
 * persistence provider during platform startup, then holds them until they are stored. The package
 * class name is read from a service resource in the web application, and the package is
 * instantiated reflectively and initialized. Optional InfluxDB data packages are created only when
 * the model package supports them. The provider is configured from platform settings, and its
 * connection is tested by opening and closing a JDBC connection. The store methods hand these
 * objects to the entity managers, so each store call needs its matching initialize call to have
 * run first; cleanup clears both fields.
 */
package com.brilabex.system;

import com.brilabex.common.utils.ConfigurationTableUtilities;
import com.brilabex.common.utils.StreamUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.provider.IPersistenceConnection;
import com.brilabex.persistence.provider.IPersistenceProviderPackage;
import com.brilabex.persistence.provider.PersistenceProvider;
import com.brilabex.persistence.provider.PersistenceProviderManager;
import com.brilabex.persistence.provider.PersistenceProviderPackage;
import com.brilabex.persistence.provider.PersistenceProviderPackageManager;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.collections.ConfigurationTableCollection;
import com.brilabex.types.primitives.BooleanPrimitive;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.sql.Connection;

import javax.servlet.ServletContext;

import org.slf4j.Logger;

/**
 * Handles setup of Persistence Provider Package/Provider for BrilaBex
 */
public class BrilaBexPersistenceHandler {
	private static Logger _applicationLogger = LogUtilities.getInstance().getApplicationLogger(BrilaBexPersistenceHandler.class.getName());
	
	public static final String NAME_DEFAULT_PP = "BrilabexPersistenceProvider";
	public static final String NAME_DEFAULT_DATA_PP = "BrilabexDataPersistenceProvider";
	private static final String CONTEXTPARAM_MP_PPP_CLASSNAME_KEY = "brilabex.modelprovider.ppp.classname";

    private static final String DATA_PPP_INFLUX = "com.brilabex.persistence.influxdb.InfluxPersistenceProviderPackage";
    private static final String DATA_PPP_INFLUX2 = "com.brilabex.persistence.influxdb2.Influx2PersistenceProviderPackage";

	/**
	 * Volatile, so the double-checked creation in getInstance publishes a fully constructed
	 * instance to other threads.
	 */
	private static volatile BrilaBexPersistenceHandler _singleton = null;
	
	private PersistenceProviderPackage _persistenceProviderPackage;    
    private PersistenceProvider _persistenceProvider;
    private String _persistenceProviderPackageName;

    private PersistenceProviderPackage _influxDataPersistenceProviderPackage;
    private PersistenceProviderPackage _influx2DataPersistenceProviderPackage;

    private boolean _isInfluxdbDataProviderAvailable = false;

    /**
	 * Empty constructor
	 */
	private BrilaBexPersistenceHandler() {}
	
	/**
	 * Returns an instance of this object
	 * @return
	 */
	public static BrilaBexPersistenceHandler getInstance() { 
		// The first check avoids taking the lock once the instance exists. The second check,
		// inside the lock, stops two threads that both saw null from each creating an instance.
		if (_singleton == null) {
			synchronized(BrilaBexPersistenceHandler.class){
				if (_singleton == null)
					_singleton = new BrilaBexPersistenceHandler();
					}
				}
		
		return _singleton;
	}

    public IPersistenceProviderPackage getModelPersistenceProviderPackage() {
        return _persistenceProviderPackage;
    }

    public String getModelPersistenceProviderPackageName() {
        return _persistenceProviderPackageName;
    }

    public PersistenceProvider getModelPersistenceProvider() {
        return _persistenceProvider;
    }

    /**
     * Always returns the fixed name that initializeAndConnectModelPersistenceProvider gives the
     * provider and that uninitialize uses to look it up.
     */
    public String getModelPersistenceProviderName() {
        return NAME_DEFAULT_PP;
    }

    /**
     * The model step must come first, because the data step reads _persistenceProviderPackage,
     * which only the model step sets.
     */
    void initializePersistenceProviderPackage() throws Exception {
        initializeModelPersistenceProviderPackage();
        initializeDataPersistenceProviderPackage();
    }

    private void initializeModelPersistenceProviderPackage() throws Exception{
        InputStream is = ApplicationContext.getInstance().getServletContext().getResourceAsStream("/META-INF/services/com.brilabex.persistence.provider.PersistenceProviderPackage");
        // The whole content of the resource is used as the fully qualified class name of the
        // package.
        String pppClassName = StreamUtilities.readStreamToString(is);
        if (pppClassName == null) {
            throw new IllegalArgumentException("Application initialization parameter " + CONTEXTPARAM_MP_PPP_CLASSNAME_KEY + " was not found");
        }

        _applicationLogger.debug(CONTEXTPARAM_MP_PPP_CLASSNAME_KEY + " = " + pppClassName);

        // This returns null if the named class is not a PersistenceProviderPackage, and setAspects
        // below would then throw a NullPointerException.
        PersistenceProviderPackage persistenceProviderPackage = createPersistenceProviderPackage(pppClassName);

        AspectCollection aspects = new AspectCollection();
        aspects.put("isSystemObject", new BooleanPrimitive(true));
        persistenceProviderPackage.setAspects(aspects);
        persistenceProviderPackage.preInitializeEntity();
        persistenceProviderPackage.initializeEntity(ContextType.NONE);

        // Both fields are assigned only after initialization succeeds, so an exception leaves the
        // previous values in place.
        _persistenceProviderPackageName = persistenceProviderPackage.getName();
        _persistenceProviderPackage = persistenceProviderPackage;
    }

    void initializeDataPersistenceProviderPackage() throws Exception {
        // This needs initializeModelPersistenceProviderPackage to have run; if the field is still
        // null, this line throws a NullPointerException.
        if (_persistenceProviderPackage.isInfluxdbAsDefaultDataProviderSupported()) {
            try {
                // One aspect collection instance is shared by both InfluxDB packages.
                AspectCollection aspects = new AspectCollection();
                aspects.put("isSystemObject", new BooleanPrimitive(true));

                _influxDataPersistenceProviderPackage = createPersistenceProviderPackage(DATA_PPP_INFLUX);
                _influxDataPersistenceProviderPackage.setAspects(aspects);

                // The second package is created only when beta features are enabled; otherwise its
                // field stays null and storeDataPersistenceProviderPackage skips it.
                if (PlatformSettings.getInstance().isBetaFeaturesEnabled()) {
                    _influx2DataPersistenceProviderPackage = createPersistenceProviderPackage(DATA_PPP_INFLUX2);
                    _influx2DataPersistenceProviderPackage.setAspects(aspects);
                }
                // This flag is set only if both creations succeed. If the first package is created
                // but the second fails, the first field stays set while the flag stays false, so
                // the store step stores neither package.
                _isInfluxdbDataProviderAvailable = true;

            } catch (Exception e) {
                // The InfluxDB packages could not be created; log and continue without them.
                _applicationLogger.error("Could not set the data provider for InfluxDB.", e);
            }
        }
    }

    /**
     * Creates a PersistenceProviderPackage for a given class name
     * @param className
     * @return
     * @throws Exception
     */
    private static PersistenceProviderPackage createPersistenceProviderPackage(String className) throws Exception {
        // Get the class based on the given class name.
        try {
            // The class needs a public no-argument constructor. An instance of any other type
            // produces a null return rather than an exception.
            PersistenceProviderPackage ppp = null;
            Class<?> clazz = Class.forName(className);
            Constructor<?> ctor = clazz.getConstructor();
            Object pppo = ctor.newInstance();

            if (pppo instanceof PersistenceProviderPackage) {
                ppp = (PersistenceProviderPackage) pppo;
            }

            return ppp;
        }
        catch (ClassNotFoundException e){
            throw new Exception("Persistence Provider Package specified class called '" + e.getMessage() + "' was not found.");
        }
        catch (NoSuchMethodException e){
            throw new Exception("A required public constructor called '" + e.getMessage() + "' was not found.");
        }
        catch (Throwable t){
            throw new Exception("Failed to create " + className + ".  Cause was due to '" + t.getMessage() + "'");
        }

    }
	
	/**
     * Stores/initializes entity in application init context
     * @throws Exception
     */
    void storeModelPersistenceProviderPackage() throws Exception {
        // This passes whatever _persistenceProviderPackage currently holds, so it must run after
        // the model package has been initialized and before cleanup.
        PersistenceProviderPackageManager.getInstance().createEntity(_persistenceProviderPackage, "default persistence provider package.", true);
    }

    void storeDataPersistenceProviderPackage() throws Exception {
        if (_isInfluxdbDataProviderAvailable) {
            // Each package is created only when no stored package with the same name exists, so a
            // start against a store that already holds them adds nothing.
            if (_influxDataPersistenceProviderPackage != null &&
                    PersistenceProviderPackageManager.getInstance().getEntityDirect(_influxDataPersistenceProviderPackage.getName()) == null) {
                PersistenceProviderPackageManager.getInstance().createEntity(_influxDataPersistenceProviderPackage, "InfluxDB data persistence provider package.", true);
            }

            if (_influx2DataPersistenceProviderPackage != null && PersistenceProviderPackageManager.getInstance().getEntityDirect(_influx2DataPersistenceProviderPackage.getName()) == null){
                PersistenceProviderPackageManager.getInstance().createEntity(_influx2DataPersistenceProviderPackage, "InfluxDB2 data persistence provider package.", true);
            }
        }
    }
	
	/**
     * Initialize and connect the model persistence provider
     * @throws Exception
     */
    void initializePersistenceProvider() throws Exception { 

        initializeAndConnectModelPersistenceProvider();
    }
    
    private void initializeAndConnectModelPersistenceProvider() throws Exception{
        PersistenceProvider persistenceProvider = null;
        String ppEntityName = NAME_DEFAULT_PP;    
        String pppEntityName = _persistenceProviderPackage.getPersistenceProviderPackageName();
        _applicationLogger.info("Default Persistence Provider Name = " + ppEntityName);
        _applicationLogger.info("Default Persistence Provider Package Name = " + pppEntityName);
        
        //Initialize and connect persistence provider
        //Step 1 - Initialize the ModelPersistenceProvider
        persistenceProvider = new PersistenceProvider();
        persistenceProvider.setName(ppEntityName);
        persistenceProvider.setPersistenceProviderPackageName(pppEntityName);

        // The settings supply the values, and populateConfigurationTableStructure then fills in
        // the tables that the package class defines.
        ConfigurationTableCollection ppConfiguration = PlatformSettings.getInstance().getModelProviderConfigData();
        // the tables the package defines, with their default values, as any other provider gets them
        ConfigurationTableUtilities.populateConfigurationTableStructure(ppConfiguration, _persistenceProviderPackage.getClass());
        
        //Set the enable flag to true
        persistenceProvider.setEnabled(true);
        persistenceProvider.setConfigurationData(ppConfiguration);        
        
        //Step 2 - Test connecting to the datasource
        IPersistenceConnection pc = _persistenceProviderPackage.getPersistenceConnection(persistenceProvider.getName());
        // The test connection is cast to java.sql.Connection, so a package whose connection is not
        // JDBC fails here with a ClassCastException. Any exception in this step propagates before
        // _persistenceProvider is assigned, so the field stays unset.
        pc.connect(ppConfiguration);
        Connection c = (Connection)pc.getConnection();
        
        //we got here without exceptions, so the database connection was created successfully.
        //close the connection
        c.close();

        //If we made it to here without being thrown an exception, then we set the persistence 
        //connection on the provider.
        persistenceProvider.setPersistenceConnection(pc);

        AspectCollection aspects = _persistenceProviderPackage.getModelPersistenceProviderAspectCollection();

        // Whatever the package's aspect collection says, enabled is overwritten to true.
        aspects.put("enabled", new BooleanPrimitive(true));
        persistenceProvider.setAspects(aspects);
        _persistenceProvider = persistenceProvider;
    }

    /**
     * Stores/initializes the persistence provider 
     * @throws Exception
     */
    void storeModelPersistenceProvider() throws Exception { 
        // Install the ModelProvider into the system
        PersistenceProviderManager.getInstance().createEntity(_persistenceProvider, "default persistence provider", true);
    }

	/**
	 * Used to cleanup the bootstrapped Model Persistence Provider
	 */
	 void cleanupBootstrappedModelPersistenceProviderAndPackage() {
    	// Disconnect failures, including Errors, are swallowed. Both fields are cleared
    	// regardless, so the getters return null afterwards. cleanupEntity keeps the connection
    	// when the bootstrapped provider became the running model provider (first start).
    	try {
    		// If the provider was never initialized, this call throws a NullPointerException on
    		// the null field, which the catch below swallows like any other failure.
    		_persistenceProvider.cleanupEntity(ContextType.NONE);
    	}
    	catch(Throwable t) {}
    	finally {
    		_persistenceProvider = null;
    		_persistenceProviderPackage = null;
    	}
    }

    /**
     * Disconnects the data source of the default persistence provider.
     * @throws Exception
     */
    void uninitialize(ServletContext context) throws Exception {
        // The provider is looked up by its fixed name in the manager rather than through the
        // field, which cleanup may already have cleared. If no provider by that name is stored and
        // the lookup yields null, the next line throws.
        PersistenceProviderManager ppm = PersistenceProviderManager.getInstance();
        PersistenceProvider pp = ppm.getEntityDirect(NAME_DEFAULT_PP);
        pp.internalDisconnectDataSource(true);
    }
    
    /**
	 * Sets the ModelPersistenceProviderPackage
	 * @param persistenceProviderPackage
	 */
	public void setModelPersistenceProvider(PersistenceProviderPackage persistenceProviderPackage) {
		// Replaces the package that later initialize and store steps read, including
		// initializeAndConnectModelPersistenceProvider.
		_persistenceProviderPackage = persistenceProviderPackage;   
	}
	
	/**
	 * Sets the PersistenceProvider
	 * @param persistenceProvider
	 */
	public void setPersistenceProvider(PersistenceProvider persistenceProvider) {
		_persistenceProvider = persistenceProvider;
	}
}
