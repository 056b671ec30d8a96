package com.brilabex.persistence;

import com.brilabex.common.exceptions.ErrorCode;
import com.brilabex.common.exceptions.ModelAccessException;
import com.brilabex.communications.platform.security.BrilabexSessionCache;
import com.brilabex.entities.EntityReference;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.provider.IPersistenceConnection;
import com.brilabex.persistence.sync.ISyncLogProvider;
import com.brilabex.persistence.sync.SyncLogEntry;
import com.brilabex.persistence.sync.SyncLogInsertResult;
import com.brilabex.system.ChangeWatcher;
import com.brilabex.system.BrilaBexServer;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.system.subsystems.eventprocessing.QueuedEvents;
import com.brilabex.utils.WSSessionId;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.slf4j.Logger;

/**
 * JDBC-backed transaction. The connection opens lazily after start(), and commit() commits or
 * rolls back according to the success flag.
 */
public class BrilabexDefaultTransaction implements ITransactionState {
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(BrilabexDefaultTransaction.class);
    
    private final UUID uuid;
    private Connection _connection;
    private IPersistenceConnection _dataSource;
     
    private boolean _started = false;
    /**
     * Starts as success, so a transaction that is never marked either way commits.
     */
    private boolean _success = true;
    
    // Sync Log Support
    private ConcurrentHashMap<EntityReference,SyncLogEntry> _syncLog = new ConcurrentHashMap<EntityReference, SyncLogEntry>();
    private ISyncLogProvider _syncLogProvider;
    int _initialModelVersion = -1; // Model version captured when the transaction is started; passed to writeSyncLog
    
    /**
     * Has no sync log provider, so committing pending sync entries in clustered mode will fail.
     */
    public BrilabexDefaultTransaction(final IPersistenceConnection c) {
        this(c, null, UUID.randomUUID());
    }
    
    public BrilabexDefaultTransaction(final IPersistenceConnection c, final ISyncLogProvider syncLogProvider, UUID uuid) {
        _dataSource = c;
        // Sync Log
        _syncLogProvider = syncLogProvider;
        
        this.uuid = uuid;
    }

    private Connection getConnection() throws Exception{
        return (Connection) _dataSource.getConnection();
    }

    @Override
    public void start() throws Exception{
        // Allows getTransactionObject to open a connection.
        _started = true;
        // Capture the model version at the start of the transaction
        // This is used in writeSyncLog to make sure the proper consistency mechanism is applied
        _initialModelVersion = ChangeWatcher.getInstance().getLastOffset();
    }
    
    @Override
    public void success() throws Exception{
        this._success = true;
    }
    
    @Override
    public void failure() throws Exception{
        this._success = false;
    }
    
    @Override
    public void commit() throws Exception {

        try {
            // The connection is only opened lazily in getTransactionObject()
            if(this._connection != null){
                if(_success){
                    _logger.trace("***committing transaction***");
                    // In clustered mode, pending sync log entries are written together with the commit
                    if (PlatformSettings.getInstance().isClusteredModeEnabled() && ! this._syncLog.isEmpty()) {
                        commitWithSyncLog();
                    }
                    else {
                    	// Outside clustered mode, HA with pending entries checks system ownership
                    	// before committing. The base check does nothing.
                    	if (PlatformSettings.getInstance().isHAEnabled() && !this._syncLog.isEmpty()) {
                            _logger.trace("***performing System Ownership authorization***");
                            Object systemOwnershipId = BrilaBexServer.getInstance().getSystemOwnershipId();
                            failIfNotSystemOwner(systemOwnershipId);
                        }

                        this._connection.commit();
                    }
                    // Post-commit events are dispatched only after a successful commit, never
                    // after a rollback or when no connection was opened.
                    handlePostCommitEvents();
                    
                }else{
                    _logger.trace("***rolling back transaction***");
                    _connection.rollback();
                }
            }
        } catch(ConcurrentModificationException concurrentEx) {
            _logger.error("Could not commit the transaction due to a concurrent modification exception. Rolling back...", concurrentEx);
            // Rolls back and rethrows the original exception, so the manager can flag a concurrent
            // modification.
            _connection.rollback();
            throw concurrentEx;
        } catch(Exception e) {
            _logger.error("Could not commit the transaction. Rolling back...", e);
            _connection.rollback();
            throw e;
        } finally {
            // Reset even on failure, so no new connection opens until start() is called again.
            _started = false;
            _syncLog.clear();
        }
    }
    
    /**
     * Writes the pending sync log entries, commits the connection and, when a new
     * model version was produced without a concurrent change, publishes that version
     * to the session and the change watcher.
     * 
     * @throws Exception
     */
    private void commitWithSyncLog() throws Exception {
        // Checked before anything is written, so a misconfigured provider leaves the connection
        // uncommitted.
        if( _syncLogProvider == null) {
            throw new ModelAccessException(ErrorCode.ERROR_ACCESS_INVALID_CONFIGURATION,"This model provider does not support clustered mode.");
        }
        // The sync log is written on the same connection before the commit, so entries and data
        // commit together.
        _logger.debug("Transaction {} with version {} about to write sync_log {} change(s)", this, _initialModelVersion, this._syncLog.size());
        // Write the sync log
        SyncLogInsertResult result = _syncLogProvider.writeSyncLog(_connection,this._initialModelVersion, new ArrayList<SyncLogEntry>(_syncLog.values()));
        
        // Commit current transaction
        _connection.commit();

        // Update the session and the ChangeWatcher if there was no concurrent change and a new model version.
        if (result.wasConcurrent() == false && result.getModelVersion() != -1) {
            // Reached only when there was no concurrent change and the version is not -1.
            setNewModelVersionInWSSession(result.getModelVersion());
            // Update change watcher version
            ChangeWatcher.getInstance().updateOffset(result.getModelVersion());
        }
	}

    /**
     * Does nothing when the thread has no session id.
     */
    private void setNewModelVersionInWSSession(Integer modelVersion) throws Exception {
        WSSessionId sessionIds = ThreadLocalContext.getWSSessionId();
        if( sessionIds != null ) {
            try {
                // Store the new model version on the current session
                new BrilabexSessionCache().setModelVersion(modelVersion, sessionIds.getSessionId(), sessionIds.getEntrypointId());
            } catch(Exception e) {
                throw new Exception("Error setting model version on session: " + sessionIds.getSessionId(), e);
            }
        }
    }

    /**
     * The thread's queue is cleared before dispatch, so these events are not dispatched again by a
     * later commit on this thread.
     */
    private void handlePostCommitEvents() {
        final QueuedEvents queuedPostCommitEvents = ThreadLocalContext.getQueuedPostCommitEvents();
        if (null != queuedPostCommitEvents) {
            // Make a copy
            final QueuedEvents currentQueuedPostCommitEvents =  queuedPostCommitEvents.clone();
            
            // Clear the list of events
            ThreadLocalContext.clearQueuedPostCommitEvents();
            
            // Process them
            currentQueuedPostCommitEvents.dispatchEvents();
        }
    }

	@Override
    public Object getTransactionObject() throws Exception{
        // Returns null if nothing is open and start() has not run. The first call after start
        // opens the connection with auto-commit off, so commit() or rollback decide the outcome.
        if( (_connection == null) && _started){
            _connection = getConnection();
            
            if(_connection == null){
                throw new ModelAccessException(ErrorCode.ERROR_ACCESS_NO_CONNECTION, "No Connection. Contact Administrator");
            }
            _connection.setAutoCommit(false);
        }
        return _connection;
    }
    
    @Override
    public boolean isSuccess() {
        return _success;
    }
    
    @Override
    public boolean isFailure() {
        return !_success;
    }
    
    @Override
    final public void close() throws Exception {
        // Nulling the connection makes repeated close calls harmless and lets a later start open a
        // new one.
        if(null != this._connection){
            this._connection.close();
            this._connection = null;
        }
    }
    
    /**
     * Called in HA mode before committing pending sync entries. Throwing here prevents the commit
     * through the rollback path.
     */
    protected void failIfNotSystemOwner(Object systemOwnershipId) throws Exception {
     // by default, do nothing; subclasses may override to add ownership checks
     }
    
    // Sync Log Support

    /**
     * Merges the incoming entry into the pending sync log of this transaction
     */
    @Override
    public void appendSyncLog(SyncLogEntry mod) {
        // Sync threads never record entries.
        if (ThreadLocalContext.isSyncThread()) {
            _logger.error("Got to appendChangeLog() in sync thread.");
            return;
        }
        
        // The first entry for a reference is stored; later ones add their changes into it and are
        // then dropped. Example: two entries for one entity leave one entry holding both change
        // sets.
        _syncLog.merge(mod.getReference(),mod,(k,v) -> {
            k.addChanges(v.getChanges());
            return k;
        });
    }

    @Override
    public ISyncLogProvider getSyncLogProvider() {
        return this._syncLogProvider;
    }
    
    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("uuid", this.uuid)
                .toString();
    }
}
