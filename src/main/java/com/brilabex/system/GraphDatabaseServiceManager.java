/*
 * Runs one embedded Neo4j database under the application data directory, together with six Lucene
 * node indexes, a root node and online backups of the store. getInstance creates the singleton on
 * first call, which reads directories from ApplicationContext, opens the database with a fixed
 * configuration, sets the state to ON, then opens the indexes and loads the last backup status
 * inside one transaction. backup takes a non-blocking lock, runs an online backup into the backup
 * directory, checks its consistency and records PASSED or FAILED as a root node property. A FAILED
 * record makes the next backup delete the backup directory first.
 */
package com.brilabex.system;

import com.brilabex.common.utils.PathUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.neo4j.utils.IndexUtilities;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormat;
import org.neo4j.backup.OnlineBackup;
import org.neo4j.consistency.ConsistencyCheckService;
import org.neo4j.consistency.ConsistencyCheckSettings;
import org.neo4j.consistency.checking.full.ConsistencyCheckIncompleteException;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Transaction;
import org.neo4j.graphdb.factory.GraphDatabaseFactory;
import org.neo4j.graphdb.factory.GraphDatabaseSettings;
import org.neo4j.graphdb.index.Index;
import org.neo4j.graphdb.index.IndexHits;
import org.neo4j.helpers.collection.MapUtil;
import org.neo4j.helpers.progress.ProgressMonitorFactory;
import org.neo4j.kernel.EmbeddedGraphDatabase;
import org.neo4j.kernel.configuration.Config;
import org.neo4j.kernel.impl.util.StringLogger;
import org.slf4j.Logger;

public class GraphDatabaseServiceManager
{

    private static final String MODEL_INDEX_NAME = "model";
    private static final String SYSTEM_INDEX_NAME = "system";
    private static final String MODEL_TAGS_INDEX_NAME = "modeltaglinks";
    private static final String DATA_TAGS_INDEX_NAME = "datataglinks";
    private static final String MODEL_TAG_TERMS_INDEX_NAME = "modeltagterms";
    private static final String DATA_TAG_TERMS_INDEX_NAME = "datatagterms";
    private static final String ONLINE_BACKUP_ADDRESS = "localhost";
    private static final String ONLINE_BACKUP_PORT = "6362";

    /**
     * ON is set once the database opens, OFF at the start of initialization, and ERROR when
     * initialization throws.
     */
    public static enum DatabaseManagerStateEnum {ON, OFF, ERROR, RESTORE_INPROGRESS}
    public static enum DatabaseBackupEnum {FULL, INCREMENTAL}
    public static enum LastBackupStatus {PASSED, FAILED, NONE}

    /**
     * Resolves to "localhost:6362" and is passed as the online_backup_server setting only when
     * backup is enabled.
     */
    private static final String ONLINE_BACKUP_SERVER = String.format("%s:%s", ONLINE_BACKUP_ADDRESS, ONLINE_BACKUP_PORT);
    
    private static final String STORAGE_DIRECTORY_PARAMETER = "store_dir";
   
    private static final String NODE_STORE_MAPPED_MEMORY_PARAMETER = "neostore.nodestore.db.mapped_memory";
    private static final String RELATIONSHIP_STORE_MAPPED_MEMORY_PARAMETER = "neostore.relationshipstore.db.mapped_memory";
    private static final String STRING_STORE_MAPPED_MEMORY_PARAMETER = "neostore.propertystore.db.strings.mapped_memory";
    private static final String ARRAY_STORE_MAPPED_MEMORY_PARAMETER = "neostore.propertystore.db.arrays.mapped_memory";
    private static final String PRIMITIVE_STORE_MAPPED_MEMORY_PARAMETER = "neostore.propertystore.db.mapped_memory";
   
    private static final String USE_MAPPED_MEMORY_PARAMETER = "use_memory_mapped_buffers";
    private static final String CACHE_TYPE_PARAMETER = "cache_type";
    private static final String NODE_CACHE_SIZE_PARAMETER = "node_cache_size";
    private static final String RELATIONSHIP_CACHE_SIZE_PARAMETER = "relationship_cache_size";
    private static final String SOFT_CACHE = "soft";  
    private static final String ENABLE_ONLINE_BACKUP_PARAMETER = "online_backup_enabled";
    private static final String ONLINE_BACKUP_SERVER_PARAMETER = "online_backup_server";   
    private static final String KEEP_LOGICAL_LOGS_PARAMETER = "keep_logical_logs";
    
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(GraphDatabaseServiceManager.class);
    private static final String DATA_DB_PATH = "./data";

    /**
     * Created and initialized once by getInstance and never replaced, even when initialization
     * failed.
     */
    private static GraphDatabaseServiceManager singleton = null;
    private GraphDatabaseService neoDataInstance = null;

    private Index<Node> systemIndexService = null;
    private Index<Node> modelIndexService = null;
    private Index<Node> modeltagsIndexService = null;
    private Index<Node> datatagsIndexService = null;
    private Index<Node> modeltagtermsIndexService = null;
    private Index<Node> datatagtermsIndexService = null;
    /**
     * Cached by getRootNode after the first successful lookup; it also stores the lastBackupStatus
     * property.
     */
    private Node rootNode = null;


   /**
    * backup uses tryLock on this, so a request made while another backup runs is dropped with a
    * warning instead of waiting.
    */
   private final Lock backupLock = new ReentrantLock();

    /**
     * Static and shared by all callers; getInstance reads it to decide whether to log the database
     * as unavailable.
     */
    private static DatabaseManagerStateEnum dbManagerState = DatabaseManagerStateEnum.OFF;
    private String _dbRoot = "";
    private String _backupRoot = "";

    private GraphDatabaseServiceManager()
    {
    }

    private void initializeGraphDatabaseServiceManager()
    {
        try
        {
            // Reset before anything else so a failure before the database opens ends in ERROR,
            // never in a stale ON.
            dbManagerState = DatabaseManagerStateEnum.OFF;
        	ApplicationContext appContext = ApplicationContext.getInstance();
        	_dbRoot  = appContext.getDataDirectory();
        	_backupRoot = appContext.getBackupDirectory();

            String dbPath = PathUtilities.concatPaths(_dbRoot, DATA_DB_PATH);
            initializeGraphDatabaseService(dbPath);
            if (_logger.isDebugEnabled() )
            {
                _logger.debug("Datastore Started successfully ***");
            }
        }
        catch(Exception eStart)
        {
            eStart.printStackTrace();
            if (eStart.getCause() != null)
            {
                eStart.getCause().printStackTrace();
            }
            // if we can't init, mark the state as error
            dbManagerState = DatabaseManagerStateEnum.ERROR;
            boolean dumpStack = true;
            String context = "starting Neo graph db";
            LogUtilities.logExceptionDetails(GraphDatabaseServiceManager.class, eStart, context, dumpStack);            
        }
    }

    
    /**
     * Synchronized so only one thread constructs and initializes the singleton; because the field
     * is set before initialization, a failed initialization is not retried on later calls.
     */
    public static synchronized GraphDatabaseServiceManager getInstance()
    {
        if (null == singleton)
        {
        	singleton = new GraphDatabaseServiceManager();
        	singleton.initializeGraphDatabaseServiceManager();
        }

        // inspect the state of the database.  Log an error if it is unavailable
        DatabaseManagerStateEnum currentState = singleton.getDatabaseManagerState();
        // The exception is thrown and caught at once only to log its message; the singleton is
        // returned whatever the state.
        if (DatabaseManagerStateEnum.ON != currentState)
        {
            String msg = "Database is unavailable because the current state is [" + currentState + "]";
            try
            {
                throw new Exception(msg);
            }
            catch (Exception e)
            {
                _logger.error(e.getMessage());
            }
        }
        return singleton;
    }

    
 
  
    /**
     * Same path that initializeGraphDatabaseService opens, so the consistency check's store_dir
     * points at the live store.
     */
    private String getDataLocation() throws IOException
    {
        return PathUtilities.concatPaths(_dbRoot, DATA_DB_PATH);
    }
    
    
    private void initializeGraphDatabaseService(String dbPath)
    {
        HashMap<String, String> memoryProperties = new HashMap<>();

        // Online backup is enabled only here; with it off, the later OnlineBackup connection in
        // backupGraphDatabase has no local server to reach.
        Boolean backupIsEnabled = ApplicationContext.getInstance().isBackupEnabled();
        if(backupIsEnabled)
        {
        	memoryProperties.put(ENABLE_ONLINE_BACKUP_PARAMETER,"true");
        	memoryProperties.put(ONLINE_BACKUP_SERVER_PARAMETER,ONLINE_BACKUP_SERVER);
        }
        else
        {
        	memoryProperties.put(ENABLE_ONLINE_BACKUP_PARAMETER,"false");
        }
        memoryProperties.put(CACHE_TYPE_PARAMETER, SOFT_CACHE);
        Integer logRetentionPolicy = ApplicationContext.getInstance().getNeoLogRetentionPolicy();
        // The retention value becomes a duration string, e.g. a policy of 7 gives "7 days".
        memoryProperties.put(KEEP_LOGICAL_LOGS_PARAMETER,  logRetentionPolicy + " days");
    
    	// Fixed memory-mapped buffer sizes for the store files, 120M in total across the five
    	// stores.
    	memoryProperties.put(ARRAY_STORE_MAPPED_MEMORY_PARAMETER, "50M");
    	memoryProperties.put(PRIMITIVE_STORE_MAPPED_MEMORY_PARAMETER, "20M");
    	memoryProperties.put(STRING_STORE_MAPPED_MEMORY_PARAMETER, "20M");
    	memoryProperties.put(NODE_STORE_MAPPED_MEMORY_PARAMETER, "10M");
    	memoryProperties.put(RELATIONSHIP_STORE_MAPPED_MEMORY_PARAMETER, "20M");

    	neoDataInstance = new GraphDatabaseFactory().
    			newEmbeddedDatabaseBuilder(dbPath).
    			setConfig(memoryProperties).
    			newGraphDatabase();
        // ON is set before the indexes are opened, so an index or status failure below is only
        // logged and leaves the state ON.
        dbManagerState = DatabaseManagerStateEnum.ON;
        
        // Index lookup and loadLastBackupStatus run in one transaction because resolving the root
        // node may create and index a node.
        Transaction tx = neoDataInstance.beginTx();
        try 
        {
            systemIndexService = neoDataInstance.index().forNodes( SYSTEM_INDEX_NAME, MapUtil.stringMap( "provider", "lucene", "type", "fulltext" ) );
            modelIndexService = neoDataInstance.index().forNodes( MODEL_INDEX_NAME, MapUtil.stringMap( "provider", "lucene", "type", "fulltext" ) );
            // The four tag indexes use a custom analyzer class, while the system and model indexes
            // use Lucene fulltext indexing.
            modeltagsIndexService = neoDataInstance.index().forNodes( MODEL_TAGS_INDEX_NAME, MapUtil.stringMap( "provider", "lucene", "analyzer", "com.brilabex.data.indexing.BrilabexStandardAnalyzer" ) );
            datatagsIndexService = neoDataInstance.index().forNodes( DATA_TAGS_INDEX_NAME, MapUtil.stringMap( "provider", "lucene", "analyzer", "com.brilabex.data.indexing.BrilabexStandardAnalyzer" ) );
            modeltagtermsIndexService = neoDataInstance.index().forNodes( MODEL_TAG_TERMS_INDEX_NAME, MapUtil.stringMap( "provider", "lucene", "analyzer", "com.brilabex.data.indexing.BrilabexStandardAnalyzer" ) );
            datatagtermsIndexService = neoDataInstance.index().forNodes( DATA_TAG_TERMS_INDEX_NAME, MapUtil.stringMap( "provider", "lucene", "analyzer", "com.brilabex.data.indexing.BrilabexStandardAnalyzer" ) );

            // Calls getRootNode, so the root node is found or created during initialization.
            loadLastBackupStatus();

            tx.success();
        }
        catch(Exception x)
        {
            LogUtilities.logExceptionDetails(GraphDatabaseServiceManager.class, x, "initializing GraphDatabaseServiceManager", true);
        }
        finally 
        {
            // Commits only if success was reached; an exception above rolls back the whole
            // transaction.
            tx.finish();
        }
    }

    /**
     * After a successful shutdown the reference is cleared, so a second stop does nothing; the
     * manager state is not changed here.
     */
    private void stopGraphDatabaseService()
    {
        if (neoDataInstance != null)
        {
            try
            {
                neoDataInstance.shutdown();
                neoDataInstance = null;                
                _logger.info("Datastore data instance shutdown successfully ***");
            }
            catch(Exception eStop)
            {
                _logger.error("Unable to stop datastore data instance: {}", eStop.getMessage());
            }
        }
    }

    private DatabaseManagerStateEnum getDatabaseManagerState()
    {
        return dbManagerState;
    }

    public GraphDatabaseService getGraphDatabaseService()
    {
        return this.neoDataInstance;
    }

    /**
     * Takes the last hit of a match-all query on the system index as the root; if the index is
     * empty it falls back to node id 0, or a new node, and indexes it under the Server
     * relationship type name so later lookups find it.
     */
    public Node getRootNode()
    {
        if(rootNode == null)
        {
        	Index<Node> systemIndex = getSystemIndexService();
            try
            {
            	// iterate over every entry in the system index; the last one becomes the root node
            	IndexHits<Node> matches = systemIndex.query(new MatchAllDocsQuery());
                for(Node nEntry : matches)
                {
                    rootNode = nEntry;
                }
                // Closing the hits releases the underlying Lucene search resources.
                matches.close();

                if(rootNode == null)
                {
                	try
                	{
                		rootNode = NodeUtilities.getNodeFromLong(0L);
                	}
                	catch(Exception ex)
                	{
                		rootNode = NodeUtilities.createNode();                		
                	}
                    IndexUtilities.addKeyIndex(systemIndex, RelationshipTypes.BrilabexRelationshipTypes.Server.name(), rootNode);
                }

              }
            catch(Exception ex)
            {
            }
        }
        return rootNode;
    }

   
    public Index<Node> getModelIndexService()
    {
        return modelIndexService;
    }
    
    public Index<Node> getSystemIndexService()
    {
        return systemIndexService;
    }
  
   
    public Index<Node> getModelTagTermsIndexService()
    {
    	return modeltagtermsIndexService;
    }
    
    public Index<Node> getDataTagTermsIndexService()
    {
    	return datatagtermsIndexService;
    }
    
    public Index<Node> getModelTagsIndexService()
    {
    	return modeltagsIndexService;
    }
    
    public Index<Node> getDataTagsIndexService()
    {
    	return datatagsIndexService;
    }
    
    /**
     * Synchronized so concurrent stop calls shut the database down at most once.
     */
    public synchronized void stop() throws Exception
    {
    	stopGraphDatabaseService();
    }

    
    /**
     * In-memory copy of the root node's lastBackupStatus property; starts as NONE until
     * loadLastBackupStatus runs.
     */
    private LastBackupStatus _lastBackupStatus = LastBackupStatus.NONE;

    private LastBackupStatus getLastBackupStatus()
    {
    	return _lastBackupStatus;
    }
    
    /**
     * Writes the status in its own transaction; failures are logged and not thrown, so a backup
     * error still propagates from backupGraphDatabase even if recording FAILED fails.
     */
    private void setLastBackupStatus(LastBackupStatus value)
    {
        GraphDatabaseService neo = getGraphDatabaseService();
        Transaction tx = neo.beginTx();
        try
        {
            getRootNode().setProperty("lastBackupStatus", value.name());
            _lastBackupStatus = value;
            tx.success();
        }
        catch(Exception x)
        {
            LogUtilities.logExceptionDetails(GraphDatabaseServiceManager.class, x, "setting lastBackupStatus", true);
        }
        finally 
        {
            tx.finish();
        }
    }
    
    private void loadLastBackupStatus()
    {
    	// A root node without the property yields NONE; an unrecognized stored string makes
    	// valueOf throw, which initializeGraphDatabaseService catches and logs.
    	String propValue = (String)getRootNode().getProperty("lastBackupStatus", LastBackupStatus.NONE.name());
    	LastBackupStatus status = LastBackupStatus.valueOf(propValue);
    	_lastBackupStatus = status;
    }
    
	/**
	 * On failure the backup is tried a second time and that second failure propagates; the lock is
	 * released in finally only after both attempts.
	 */
	public void backup(DatabaseBackupEnum backupMode) throws Exception 
	{
		if (backupLock.tryLock())
		{
			
			String backupLocation = PathUtilities.concatPaths(_backupRoot, DATA_DB_PATH);
			EmbeddedGraphDatabase dataDb = (EmbeddedGraphDatabase) getGraphDatabaseService();
			try {
				backupGraphDatabase(backupLocation, dataDb, backupMode);
			} catch (Exception x) {
				// The first failure already recorded FAILED, so the retry deletes the backup
				// directory and starts from an empty location.
				_logger.warn("System backup failed, retrying 1 time...");

				backupGraphDatabase(backupLocation, dataDb, backupMode);
			} finally {
				backupLock.unlock();
			}
		} 
		else 
		{
			_logger.warn("BACKUP request ignored, a system backup is already in progress");
		}
	}

	private void backupGraphDatabase(String backupLocation, EmbeddedGraphDatabase graphDb, DatabaseBackupEnum backupMode) throws Exception 
	{
		try 
		{
			// Connects to the online backup server that the embedded database opens on localhost
			// when backup is enabled.
			final OnlineBackup backup = OnlineBackup.from(ONLINE_BACKUP_ADDRESS);
			
			DateTime start = new DateTime();
			_logger.info("STARTING system backup to: {}", backupLocation);
			LastBackupStatus lastBackupStatus = getLastBackupStatus();
			// For example, PASSED or NONE keeps the existing backup directory, while FAILED
			// deletes it so the backup is written into a fresh location.
			if (lastBackupStatus.equals(LastBackupStatus.FAILED)) 
			{
				_logger.warn("Last system backup [to: {}, status: {}].  Preparing to delete and perform a FULL backup!",
								backupLocation, lastBackupStatus);

				// Delete the backup location so we can proceed with a full backup
 				removeBackupLocation(backupLocation);
			}
			
			// The library's own verification is turned off because performFullConsistencyCheck
			// checks the backup right after.
			backup.backup(backupLocation, false);
			
			// An inconsistent backup throws IOException here, which the catch below turns into a
			// FAILED status.
			performFullConsistencyCheck(backupLocation);
			
			DateTime stop = new DateTime();
			Period span = new Period(start, stop);
			setLastBackupStatus(LastBackupStatus.PASSED);
			_logger.info("COMPLETED system backup to: [{}] in {}", backupLocation, (PeriodFormat.getDefault()).print(span));
			
		} 
		catch (Exception x) 
		{
			setLastBackupStatus(LastBackupStatus.FAILED);	
			LogUtilities.logExceptionDetails(GraphDatabaseServiceManager.class, x, true);
			String msg = "EXCEPTION trying to perform Backup: " + x.getMessage();
			throw new Exception(msg, x);
		}
		catch(Throwable t)
		{
			setLastBackupStatus(LastBackupStatus.FAILED);	
			LogUtilities.logExceptionDetails(GraphDatabaseServiceManager.class, t, true);
			String msg = "ERROR trying to perform Backup: " + t.toString();
			throw new Exception(msg, t);
		}
			
	}

	
	/**
	 * Runs a full consistency check against the backup directory, with store_dir in the
	 * configuration set to the live data location; an unsuccessful result becomes an IOException,
	 * and the library logger is flushed whether the check passes or throws.
	 */
	private void performFullConsistencyCheck(String backupLocation) throws ConsistencyCheckIncompleteException, IOException 
	{
		final StringLogger logger = StringLogger.SYSTEM;

		try {
			Map<String, String> specifiedProperties = new HashMap<String, String>();
			specifiedProperties.put(STORAGE_DIRECTORY_PARAMETER, getDataLocation());
			Config tuningConfiguration = new Config(specifiedProperties,
				GraphDatabaseSettings.class, ConsistencyCheckSettings.class);

			ConsistencyCheckService consistencyChecker = new ConsistencyCheckService();
			_logger.info("Performing FULL Neo consistency check [backup location: {}]", backupLocation);
									
			ConsistencyCheckService.Result result = consistencyChecker.runFullConsistencyCheck(backupLocation,
				tuningConfiguration, ProgressMonitorFactory.textual(System.err), logger);
			if (!result.isSuccessful())
			{
				throw new IOException("Consistency check reported inconsistencies [backup location: " + backupLocation + "]");
			}
		} finally {
			logger.flush();
		}
	}
   
	/**
	 * Deletes the directory and all its contents; a location that does not exist is left alone
	 * without error.
	 */
	private void removeBackupLocation(String backupLocation) throws IOException
	{
		if(_logger.isDebugEnabled())
		{
			_logger.debug("Removing backup directory [location: {}]...", backupLocation);
		}
		File backupDirectory = new File(backupLocation);
		if(backupDirectory.exists())
		{
			FileUtils.forceDelete(backupDirectory);
		}
	}

}
