/*
 * Manages the registry of persistence provider entities as a lazily created singleton built on
 * BaseManager. The create, update and delete handlers keep three things in step: the model
 * provider's storage, the in-memory entity collection, and the platform's default data persistence
 * provider. A connectivity test can run before anything is stored. drain polls the work queues of
 * every registered provider once a second until they are empty or stop shrinking. JSON, XML and
 * skeleton construction are handed to PersistenceProvider.
 */
package com.brilabex.persistence.provider;

import com.brilabex.common.exceptions.DataAccessException;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.BrilaBexServer;
import com.brilabex.system.ContextType;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

import java.util.Iterator;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

/**
 * Manages the set of PersistenceProvider entities
 */
public class PersistenceProviderManager extends BaseManager implements IPersistenceProviderManager {

    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(PersistenceProviderManager.class
                                                                                       .getName());

    /**
     * Singleton instance
     */
    private static volatile PersistenceProviderManager singleton = null;

    /**
     * Sets or resets the platform's default data persistence provider for an enabled provider.
     *
     * @param pp the persistence provider
     * @return true if the platform default was changed
     * @throws Exception
     */
    private static final boolean updatePlatformSubsystemDefaultDataPersistenceProvider(PersistenceProvider pp) throws Exception {
        boolean updated = false;
        // Disabled providers never touch the platform default, so the method returns false for
        // them.
        if (pp.getEnabled()) {
            // An enabled provider flagged as default is registered by name. Otherwise, if
            // GetIsDefaultDataPersistenceProvider reports true, the platform default is reset
            // instead.
            if (pp.getIsDefaultDataPersistenceProvider()) {
                PlatformSubsystem.setDefaultDataPersistenceProvider(pp.getName());
                updated = true;
            } else if (pp.GetIsDefaultDataPersistenceProvider()) {
                PlatformSubsystem.resetDefaultDataPersistenceProvider();
                updated = true;
            }
        }
        
        return updated;
    }

    /**
     * Tests the connectivity of an enabled provider; disabled providers pass.
     *
     * @param pp the persistence provider
     * @return false if the test returned no result or any row reported a failed status
     * @throws DataAccessException
     */
    private static final boolean testPersistenceProviderConnectivityIfEnabled(PersistenceProvider pp) throws DataAccessException {
        // Starts true, so a disabled provider, or a result table with no rows, passes.
        boolean success = true;
        
        if (pp.getEnabled()) {
            InfoTable result = pp.TestConnectivity();
            if (null != result) {
                // Reads each row's status in order and stops at the first false. For statuses
                // true, false, true the result is false after the second row.
                Iterator<ValueCollection> it = result.getRows().iterator();
                while (it.hasNext()) {
                    success = (Boolean) it.next().getValue("status");
                    if (!success) break;
                }
            } else {
                // A null result from TestConnectivity counts as a failure.
                success = false;
            }
        }
            
        return success;
    }

    /**
     * Creates an instance of the PersistenceProviderManager
     */
    private PersistenceProviderManager() {

        // Both types are assigned first, so they are already set when initializeAvatar is called.
        this._collectionType = RelationshipTypes.BrilabexRelationshipTypes.PersistenceProviders;
        this._entityType = RelationshipTypes.BrilabexRelationshipTypes.PersistenceProvider;
        initializeAvatar();
    }

    @Override
    public void initializeCollection(boolean migratePrePPBPasswords) {
        // Passes the flag straight through to BaseManager with no extra handling.
        super.initializeCollection(migratePrePPBPasswords);
    }

    @Override
    public CompletableFuture<PersistenceProvider> fromJSON(JSONObject jsonObject, SerializationOptions options) {
        return PersistenceProvider.fromJSON(jsonObject, options);
    }

    @Override
    public CompletableFuture<PersistenceProvider> fromXML(Element element, SerializationOptions options) {
        return PersistenceProvider.fromXML(element, options);
    }

    @Override
    public RootEntity getSkeletonInstance() throws Exception {
        // Returns a new, unconfigured PersistenceProvider on every call.
        return new PersistenceProvider();
    }

    public static PersistenceProviderManager getInstance() {
        // The volatile field and the second null check under the class lock mean only one instance
        // is built, even when several threads call at once. Once the instance exists, calls skip
        // the lock.
        if (singleton == null) { // single checked locking
            synchronized (PersistenceProviderManager.class) {
                if (singleton == null) { // double checked lock
                    singleton = new PersistenceProviderManager();
                }
            }
        }
        return singleton;
    }

    @Override
    public IRootEntityModelProvider<PersistenceProvider> getModelProvider() throws Exception {
        // Resolved from the platform subsystem on every call rather than cached here.
        return PlatformSubsystem.getModelProvider().getPersistenceProviderModelProvider();
    }

    @Override
    public PersistenceProvider getEntity(String name) {
        // The cast relies on the collection holding only PersistenceProvider instances, which the
        // create and update handlers put there.
        return (PersistenceProvider) super.getEntity(name);
    }

    @Override
    public PersistenceProvider getEntityDirect(String name) {
        return (PersistenceProvider) super.getEntityDirect(name);
    }

    /**
     * Disconnect and delete a PersistenceProvider Entity
     *
     * @param ppid Name of the PersistenceProvider
     */
    @Override
    protected void handleDeleteOrPatchRemoveEntity(String ppid, ContextType contextType) throws Exception {
        // A missing provider is reported directly. Every later error is logged as a warning
        // and rethrown to the caller.
        PersistenceProvider pp = (PersistenceProvider) getEntityCollection().get(ppid);
        if (pp == null) {
            throw new Exception("PersistenceProvider " + ppid + " Does Not Exist - Cannot Delete");
        }

        try {
            // An enabled provider's data source is disconnected before its stored record is
            // deleted.
            if (pp.getEnabled()) {
                pp.DisconnectDataSource();
            }
            // Storage is deleted before the in-memory entry is removed, so if deleteFromStorage
            // throws, the provider stays registered.
            getModelProvider().deleteFromStorage(pp);
            getEntityCollection().remove(ppid);
            
            // The default is reset only after the provider has left the collection.
            if(pp.GetIsDefaultDataPersistenceProvider()) {
                PlatformSubsystem.resetDefaultDataPersistenceProvider();
            }
            
        } catch (Exception ex) {
            _logger.warn("Unable to delete PersistenceProvider: [" + ppid + "] " + ex.getMessage());
            throw ex;
        }
    }

    @Override
    protected void handleCreateEntity(RootEntity entity) throws Exception {
        PersistenceProvider pp = (PersistenceProvider) entity;
        // Names are the collection keys, so a second provider with the same name is rejected
        // before any storage work.
        PersistenceProvider existingPP = (PersistenceProvider) getEntityCollection().get(pp.getName());
        if (existingPP != null) {
            throw new Exception("Persistence Provider " + pp.getName() + " Already Exists");
        }

        String pppName = pp.getPersistenceProviderPackageName();
        PersistenceProviderPackage ppp = PersistenceProviderPackageManager.getInstance().getEntity(pppName);
        
        // Creation needs an existing package. While the server is not running, the package's
        // canCreatePersistenceProvider check is bypassed, which lets providers load during
        // startup.
        if ((ppp != null) && (ppp.canCreatePersistenceProvider() || !BrilaBexServer.getInstance().isRunning())) {
            try {

                boolean testPassed = true;
                if (BrilaBexServer.getInstance().isRunning()) {// Do not run test if starting up
                    testPassed = testPersistenceProviderConnectivityIfEnabled(pp);
                }
            
                if (!testPassed) {
                    _logger.error("*** Unable to connect to the PersistenceProvider: " + pp.getName() + " ***.");
                    throw new Exception("Unable to connect to the PersistenceProvider: " + pp.getName());
                }

                // The provider is stored first and then registered in the collection, so a storage
                // failure leaves the collection unchanged.
                getModelProvider().toStorage(pp);
                getEntityCollection().put(pp.getName(), pp);
                
                // The boolean result is ignored. Default handling runs only once the provider is
                // stored and registered.
                updatePlatformSubsystemDefaultDataPersistenceProvider(pp); 
                _logger.debug("*** PersistenceProvider added successfully ***..");

            } catch (Exception ex) {
                // Every failure is rewrapped with only its message, including the connectivity
                // failure above, giving for example "Unable to create PersistenceProvider: Unable
                // to connect to the PersistenceProvider: X".
                throw new Exception("Unable to create PersistenceProvider: " + ex.getMessage());
            }
            
        } else {
            // Reached both when the package is missing and when it refuses user-created providers.
            throw new Exception("Cannot create user instances of " + pppName);
        }


    }

    @Override
    protected void handleUpdateEntity(RootEntity existingEntity, RootEntity entity) throws Exception {
        PersistenceProvider pp = (PersistenceProvider) entity;

        // The lookup uses the incoming entity's name. If no provider has that name, the update is
        // refused.
        PersistenceProvider existingPP = (PersistenceProvider) getEntityCollection().get(pp.getName());
        if (existingPP == null) {
            throw new Exception("PersistenceProvider " + pp.getName() + " Does Not Exist");
        }

        try {
            
            // Unlike creation, this test runs even when the server is not running.
            boolean testPassed = testPersistenceProviderConnectivityIfEnabled(pp);

            if (!testPassed) {
                _logger.error("*** Unable to connect to the PersistenceProvider: " + pp.getName() + " ***.");
                throw new Exception("Unable to connect to the PersistenceProvider: " + pp.getName());
            }

            // Carrying over the existing ID makes toStorage write to the same stored record.
            pp.setID(existingPP.getID());

            getModelProvider().toStorage(pp);
            // The new instance replaces the old one under the same name before the old one is
            // cleaned up, so a lookup by name never finds an empty slot.
            getEntityCollection().put(pp.getName(), pp);

            existingPP.cleanupEntity(ContextType.NONE);

            updatePlatformSubsystemDefaultDataPersistenceProvider(pp); 
            _logger.debug("*** PersistenceProvider updated successfully ***..");

        } catch (Exception ex) {
            // Unlike creation, the original exception is kept as the cause.
            throw new Exception("Unable to update PersistenceProvider: " + ex.getMessage(), ex);
        }

    }

    /**
     * Waits until the stream, value stream and data table queues of every persistence provider
     * are empty. Gives up (returns false) after maxWaitMillis, or when the total queue size has
     * stayed the same for maxTimesQueueSizeSame checks in a row, one check a second.
     */
    public boolean drain(long maxWaitMillis, int maxTimesQueueSizeSame) {
        // The deadline is computed once, up front. It is checked only after a poll, so the wait
        // can overrun by about one sleep.
        long deadline = System.currentTimeMillis() + maxWaitMillis;
        // -1 never equals a real total, so the first non-zero poll always starts the counter at 0.
        long lastQueueSize = -1;
        int timesQueueSizeSame = 0;
        while (true) {
            long queueSize = 0;
            // Sums all three queue kinds across every provider. A null processor adds 0.
            for (RootEntity entity : getEntityCollection().values()) {
                PersistenceProvider pp = (PersistenceProvider) entity;
                queueSize += queueSize(pp.getStreamDataProcessor());
                queueSize += queueSize(pp.getValueStreamDataProcessor());
                queueSize += queueSize(pp.getDataTableDataProcessor());
            }
            if (queueSize == 0) {
                return true;
            }
            // Counts consecutive polls whose total has not changed. With maxTimesQueueSizeSame 3
            // and totals 10, 10, 10, 10, the counter goes 0, 1, 2, 3, and the fourth poll gives up
            // after about three seconds.
            timesQueueSizeSame = (queueSize == lastQueueSize) ? timesQueueSizeSame + 1 : 0;
            lastQueueSize = queueSize;
            if (timesQueueSizeSame >= maxTimesQueueSizeSame || System.currentTimeMillis() >= deadline) {
                _logger.warn("Persistence provider queues not drained, {} entries left", queueSize);
                return false;
            }
            _logger.info("Waiting for persistence provider queues to drain, {} entries left", queueSize);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers can still see the interruption, then
                // reports the queues as not drained.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    private static int queueSize(IStreamEntryDataProcessor<?, ?> processor) {
        return processor == null ? 0 : processor.getQueueSize();
    }

    public String getPersistenceProviderPackageName(String persistenceProviderName)
    {
    	// Finds the provider by name through getEntityDirect and returns its package name.
    	return getEntityDirect(persistenceProviderName).getPersistenceProviderPackageName();
    }
}
