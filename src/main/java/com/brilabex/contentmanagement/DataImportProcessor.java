package com.brilabex.contentmanagement;

import com.brilabex.common.utils.PathUtilities;
import com.brilabex.datastorage.DataThing;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.persistence.provider.StreamEntryProcessorSuspendHelper;
import com.brilabex.platform.common.async.TaskAggregatorCallback;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.subsystems.contentmanagement.ExportImportSubsystem;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;

public class DataImportProcessor {
  /**
   * Number of entries requested from the helper per transaction in importDataThing; a batch that
   * returns fewer than this ends the loop for that entity.
   */
  private static final int  BATCH_SIZE = 10000;
  
  private static Logger _logger = LogUtilities.getInstance()
      .getApplicationLogger(DataImportProcessor.class);
  
  private SecurityContext _securityContext;
  
  /**
   * With the default of 1, scheduleFiles submits each entity's files as one task; higher values
   * split longer file lists across that many tasks.
   */
  private int _numThreadsPerEntity = 1;
  /**
   * Used only by processImport(String); zero or less, as left by the no-argument constructor,
   * falls back to the subsystem's maximum import thread count.
   */
  private int _numThreads;
  
  /**
   * Every tracked file reports into this through summarize; processImport(String) writes it out at
   * the end, and the callback overload registers it with the caller's callback.
   */
  private final EntityBasedImportTracker.ImportSummaryCallback summaryCallBack = new EntityBasedImportTracker.ImportSummaryCallback();
  
  /**
   * Atomic because importDataThing runs on several scheduler threads at once and updates both
   * counters.
   */
  private AtomicInteger skippedEntitiesCount = new AtomicInteger(0);
  private AtomicInteger successfulEntitiesCount = new AtomicInteger(0);
  /**
   * Prefix for log messages; stays empty unless setImportTaskIdentifier is called.
   */
  private String importTaskIdentifier = "";
  
  public DataImportProcessor() {
  }
  
  public DataImportProcessor(SecurityContext securityContext,  int numThreads, int numThreadsPerEntity ) {
    _securityContext = securityContext;
    _numThreadsPerEntity = numThreadsPerEntity;
    _numThreads = numThreads;
  }
  
  /**
   * The caller owns the scheduler: it is neither started nor shut down here. The entities held by
   * SynchronousImportHandler are imported on this thread when the walk ends, so tasks for later
   * entities may still be running when this returns.
   */
  public void processImport(String dataExportPath, SecurityContext securityContext, TaskAggregatorCallback _callback, Scheduler scheduler) throws Exception {
    _callback.setSummaryCallback(summaryCallBack);

    final SynchronousImportHandler fileHandler = new SynchronousImportHandler
        (
            false,
            _callback,
            securityContext,
            scheduler
        );
    
    new FSSource(dataExportPath, fileHandler).findEntityFiles();
  }
  
  /**
   * An existing directory selects the new layout. A missing path selects the old format when path
   * + "Data.json" exists, so a directory prefix needs its trailing separator ("/exports/" gives
   * "/exports/Data.json"). An existing regular file, or no file at all, logs a warning and imports
   * nothing.
   */
  public void processImport(String dataExportPath) throws Exception {
    long startTime = System.currentTimeMillis();
    
    boolean oldFormat = false;
    File dataExportFile = new File(dataExportPath);
    if (dataExportFile.exists()) {
      if (dataExportFile.isDirectory()) {
        // New management format
      } else {
        _logger.warn("{} Unknown format",importTaskIdentifier);
        return;
      }
    } else {
      String dataFilePath = dataExportPath+"Data.json";
      dataExportFile = new File(dataFilePath);
      if (dataExportFile.exists()) {
        // Old format
        oldFormat = true;
      } else {
        _logger.warn("{} Data file not found",importTaskIdentifier);
        return;
      }
    }
    
    File targetDir = null;
    
    // The scheduler must be started before FSSource or the splitter hand it tasks.
    Scheduler scheduler = new Scheduler("Import all",_numThreads > 0 ? _numThreads : ExportImportSubsystem.getSubsystemInstance().getMaxDataImportThreads());
    scheduler.start();
    try {
      if (!oldFormat) {
        // Files in the new layout are kept after import (delete flag false).
        FSSource fsSource = new FSSource(dataExportPath,new FileHandler(false,scheduler));
        fsSource.findEntityFiles();
      } else {
        // Old format: the single file is split into per-entity files in a work directory, and each
        // split file is deleted once imported (delete flag true).
        targetDir = prepareFileSplitDir(dataExportFile);
        SimpleFileSplitter fileSplitter = new SimpleFileSplitter(new FileHandler(true, scheduler), summaryCallBack);
        fileSplitter.split(dataExportFile,targetDir);
      }
    } finally {
      // Runs even when walking or splitting throws, so queued tasks finish and the summary is
      // written; the exception still propagates and skips the cleanup and timing below.
      scheduler.shutdownAndAwaitCompletion();
      summaryCallBack.writeAggregateSummary(dataExportPath,_logger);
    }
    
    // The split directory is removed only when no file failed, so the files of a failed run stay
    // on disk.
    if (oldFormat && summaryCallBack.getFailedFilesCount() == 0) {
      cleanupFileSplitDir (targetDir);
    }
    _logger.info("Import time ms " + (System.currentTimeMillis() - startTime));
  }
  
  /**
   * This method is intended for single file import of instance data
   * @param stream for the file being processed
   * @param contentType for the file being imported
   */
  public void processDataImport(InputStream stream, String contentType) throws Exception {
   // The whole stream runs inside one required transaction. The loop ends only when
   // getCurrentEntityName returns null, so it relies on importDataThing moving the unmarshaller
   // past each entity, either by importing it or by skipping it.
   try {
     TransactionFactory.beginTransactionRequired();
     IDataMarshallerFactory dataMarshallerFactory = MarshallerFactoryProducer.getDataMarshallerFactory(contentType);
     try (IEntityDataUnmarshaller dataUnmarshaller = dataMarshallerFactory.getEntityUnmarshaller(stream)) {
       String entityName = null;
       while ((entityName = dataUnmarshaller.getCurrentEntityName()) != null) {
         importDataThing(dataUnmarshaller, entityName, dataUnmarshaller.getCurrentEntityType(), false, null, null);
       }
     }
   } catch (Exception e) {
     // Marks the transaction as failed before the finally block ends it; the cause is wrapped and
     // rethrown.
     TransactionFactory.failure();
     _logger.error("{} Import failed {} {}", new Object[] {importTaskIdentifier, e.getMessage(), e});
     throw new Exception("Import failed",e);
   } finally {
     TransactionFactory.endTransactionRequired();
   }
  }
  
  private void cleanupFileSplitDir(File targetDir) {
    try {
      FileUtils.deleteDirectory(targetDir);
    } catch (IOException e) {
      _logger.warn("{} Encountered error deleting target dir",importTaskIdentifier,e);
    }
  }
  
  /**
   * An existing directory with the derived name is reused as it is.
   */
  protected File prepareFileSplitDir (File dataExportFile) {
    String targetDirPath = EntityBasedFileSplitter.getDefaultTargetDirName(dataExportFile);
    File targetDir = new File(targetDirPath);
    if (!targetDir.exists()) {
      targetDir.mkdirs();
    }
    return targetDir;
  }
  
  /**
   * An entity is split across tasks only when per-entity threading is above 1 and there are more
   * files than threads. For example, 3 files with 3 threads go into one task.
   */
  protected void scheduleFiles(String entityName,List<String> files, boolean deleteFileAfterImport,Scheduler scheduler,IDataMarshallerFactory dataMarshallerFactory, EntityBasedImportTracker tracker) {
    int fileSize = files.size();
    if (fileSize > 0) {
      if (_numThreadsPerEntity > 1 && fileSize > _numThreadsPerEntity) {
        int offset = 0;
        // Splits the files into _numThreadsPerEntity contiguous batches, and the remainder adds
        // one extra file to each of the first batches. For example, 10 files and 3 threads give
        // batchSize 3 and padding 1, so the batches are [0,4), [4,7) and [7,10). The outer check
        // fileSize > _numThreadsPerEntity keeps batchSize at 1 or more, so the loop always
        // advances.
        int batchSize = fileSize / _numThreadsPerEntity;
        int padding = fileSize % _numThreadsPerEntity;
        do {
          // The post-decrement adds the whole remaining padding to a batch and then lowers it by
          // one. For 11 files and 3 threads (batchSize 3, padding 2) the batches are [0,5), [5,9)
          // and [9,11); the clamp keeps the last batch inside the list.
          int toIndex = offset + batchSize + (padding > 0 ? padding-- : 0);
          // subList returns views over files, so the list must not change in size after this;
          // newEntity therefore starts a fresh list instead of clearing the old one.
          scheduler.schedule(new FileBatchImportTask(files.subList(offset, toIndex > fileSize ? fileSize : toIndex),_securityContext,deleteFileAfterImport,dataMarshallerFactory, tracker));
          offset = toIndex;
        } while (offset < fileSize);
      } else {
        scheduler.schedule(new FileBatchImportTask(files,_securityContext, deleteFileAfterImport,dataMarshallerFactory, tracker));
      }
    } else {
      _logger.warn("{} No files found for entity {}",importTaskIdentifier,entityName);
    }
  }
  
  /**
   * Opens one unmarshaller per file and imports only the entity it is positioned on first. Errors
   * are logged and saved in the tracker rather than rethrown, so one bad file does not stop the
   * rest of its batch. The tracker is committed and summarized whatever the outcome.
   */
  private void importFile(String importFilePath, IDataMarshallerFactory dataMarshallerFactory, EntityBasedImportTracker tracker) {
    try {
     try (IEntityDataUnmarshaller unmarshaller = dataMarshallerFactory.getEntityUnmarshaller(importFilePath)) {
        String entityName = unmarshaller.getCurrentEntityName();
        String entityType = unmarshaller.getCurrentEntityType();
        if (entityName != null) {
          importDataThing(unmarshaller,entityName,entityType,true, tracker, importFilePath);
        } else {
          _logger.warn("{} Entity not found, ignoring file {}",importTaskIdentifier,importFilePath);
        }
      }
    } catch (Exception e) {
      _logger.error("{} Failed to import file [{}] : {}", new Object[]{importTaskIdentifier, importFilePath, e.getMessage(), e});
      if (tracker != null) {
        tracker.saveState(importFilePath, e, "");
      }
    } finally {
      if (tracker != null) {
        tracker.commit(importFilePath);
        tracker.summarize(importFilePath,summaryCallBack);
      }
    }
  }
  
  /**
   * A name with no matching thing, or a type with no export/import helper, skips the entity and
   * counts it as skipped. An entityType that is not a constant name makes valueOf throw before
   * either check.
   */
  private void importDataThing(IEntityDataUnmarshaller unmarshaller,String entityName,String entityType,boolean continueOnError, EntityBasedImportTracker tracker, String importFilePath) throws Exception {
    DataThing dataThing = (DataThing)ThingManager.getInstance().getEntity(entityName);
    if (dataThing == null) {
      _logger.error("{} Data Import FAILED for [{}] [{}]. Entity does not exist", new Object[]{importTaskIdentifier, entityType, entityName});
      unmarshaller.skipCurrentEntity();
      skippedEntitiesCount.incrementAndGet();
    }
    else 
    {
	    DataExportImportHelper helper = DataExportImportHelper.getExporter(BrilabexRelationshipTypes.valueOf(entityType));
	    
	    if (helper == null) {
	      _logger.error("{} Data Import FAILED for [{}] [{}]. Data import not supported for Type [{}]", new Object[]{importTaskIdentifier, entityType, entityName, entityType});
	      unmarshaller.skipCurrentEntity();
	      skippedEntitiesCount.incrementAndGet();
	    }
	    else 
	    {
		    // Stream processing is suspended for the import; the finally block below schedules the
		    // matching resume even when the import fails.
		    if (entityType.equals(BrilabexRelationshipTypes.Stream.name()))
		    {
		      StreamEntryProcessorSuspendHelper.getInstance().suspendStreamProcessing(dataThing.GetPersistenceProvider());
		    } else if (entityType.equals(BrilabexRelationshipTypes.ValueStream.name())) {
		      StreamEntryProcessorSuspendHelper.getInstance().suspendValueStreamProcessing(dataThing.GetPersistenceProvider());
		    }
		    
		    long incrementalCount = 0;
		    long reprocessOffset = 0;
		    // With a tracker, any batch error aborts the entity, and the import resumes from the
		    // saved row count. For example, a saved count of 25000 is passed as the offset to the
		    // first batch only; after a 10000-entry batch, 35000 is saved.
		    if (tracker != null) {
		      continueOnError = false;
		      ImportTrackerStateBean previousState = tracker.getPreviousImportState(importFilePath);
		      if (previousState != null) {
		        reprocessOffset = previousState.getRowCount();
		        incrementalCount += reprocessOffset;
		      }
		    }
		    
		    try {
		      int count = 0;
		      
		      // Each batch gets its own transaction, and the tracker's progress is saved and
		      // committed after each batch.
		      do {
		        try {
		          TransactionFactory.beginTransactionRequired();
		          count = helper.importEntries(unmarshaller,dataThing,BATCH_SIZE,reprocessOffset);
		          if (tracker != null) {
		            incrementalCount += count;
		            tracker.saveState(importFilePath,incrementalCount);
		          }
		        } catch (Exception e) {
		          TransactionFactory.failure();
		          _logger.error("{} Import issue with "+ entityType +" " + entityName + ": " + e.getMessage(), importTaskIdentifier,e);
		          if (tracker != null) {
		            tracker.saveState(importFilePath, e, "");
		          }
		          // When errors are tolerated, the loop test uses the count from the last batch
		          // that succeeded, or 0 if none did.
		          if (!continueOnError) {
		            skippedEntitiesCount.incrementAndGet();
		            throw e;
		          }
		        } finally {
		          TransactionFactory.endTransactionRequired();
		          if (tracker != null) {
		            tracker.commit(importFilePath);
		          }
		          
		          // Reset reprocess offset; it is already taken into account
		          reprocessOffset = 0;
		        }
		      } while (count >= BATCH_SIZE);
		      
		      if (tracker != null) {
		        // Reached only after every batch for the entity has succeeded.
		        tracker.markEOF(importFilePath);
		      }
		      
		      successfulEntitiesCount.incrementAndGet();

		    } finally {
		      if (entityType.equals(BrilabexRelationshipTypes.Stream.name()))
		      {
		        StreamEntryProcessorSuspendHelper.getInstance().scheduleResumeStreamProcessing(dataThing.GetPersistenceProvider());
		      } else if (entityType.equals(BrilabexRelationshipTypes.ValueStream.name())) {
		        StreamEntryProcessorSuspendHelper.getInstance().scheduleResumeValueStreamProcessing(dataThing.GetPersistenceProvider());
		      }
		    }
	    }
    }
  }
  
  /**
   * Imports its files one after another on a scheduler thread. The return value is the number of
   * files handed to it, not the number that succeeded, because importFile swallows errors. When
   * deletion is on, each file is deleted after its import whether it succeeded or not.
   */
  class FileBatchImportTask implements Callable<Integer>{
    List<String> _files;
    protected SecurityContext _securityContext;
    private boolean _deleteFileAfterImport;
    IDataMarshallerFactory _dataMarshallerFactory;
    private EntityBasedImportTracker _tracker;
    
    FileBatchImportTask(List<String> files, SecurityContext securityContext,boolean deleteFileAfterImport, IDataMarshallerFactory dataMarshallerFactory, EntityBasedImportTracker tracker) {
      _files = files;
      _securityContext = securityContext;
      _deleteFileAfterImport = deleteFileAfterImport;
      _dataMarshallerFactory = dataMarshallerFactory;
      _tracker = tracker;
    }
    @Override
    public Integer call() {
      try {
        // The security context is thread-local, so it is set on the worker thread and cleared in
        // finally, before the pooled thread runs another task.
        ThreadLocalContext.setSecurityContext(_securityContext);
        for (String importFile : _files) {
          importFile(importFile, _dataMarshallerFactory, _tracker);
          if (_deleteFileAfterImport) {
            try {
              File file = new File(importFile);
              file.delete();
            } catch (Exception e) {
              _logger.warn("{} Failed to delete file {}", new Object[]{importTaskIdentifier, importFile, e});
            }
          }
        }
      }
      finally
      {
        ThreadLocalContext.cleanupContext();
      }
      
      return _files.size();
      
    }

  }
  /**
   * Collects file paths for the current entity. newEntity flushes the previous entity's files
   * before starting a new list, and done flushes the last one, so calling fileReady before any
   * newEntity throws. The marshaller factory chosen from the first accepted file's extension is
   * kept for every later file and entity of this handler.
   */
  class FileHandler {
    protected String _name;
    private String _type;
    protected List<String> _files;
    protected boolean _deleteFileAfterImport;
    protected Scheduler _scheduler;
    protected IDataMarshallerFactory _dataMarshallerFactory;
    private int _counter;
    protected EntityBasedImportTracker _tracker;
    
    private FileHandler(boolean deleteFileAfterImport, Scheduler scheduler) {
      _deleteFileAfterImport = deleteFileAfterImport;
      _scheduler = scheduler;
    }
    
    public void newEntity(String name, String type, EntityBasedImportTracker tracker) {
      scheduleCurrentEntity();
      _name = name;
      _type = type;
      _files = new ArrayList<>();
      _tracker = tracker;
    }
    
    protected void scheduleCurrentEntity() {
      if (_files != null && _files.size() > 0) {
        scheduleFiles(_name,_files,_deleteFileAfterImport,_scheduler,_dataMarshallerFactory, _tracker);
      } 
    }
    
    public void fileReady(String filePath) {
      if (_files == null) {
        throw new IllegalStateException("Entity not initialized");
      }
      
      if (_dataMarshallerFactory == null) {
        // Determine format from extension
        try {
          // If no factory matches, this file is dropped and the factory stays null, so the next
          // file tries again.
          _dataMarshallerFactory = MarshallerFactoryProducer.getDataMarshallerFactory(
              PathUtilities.getFileExtension(filePath));
        } catch (Exception e) {
          _logger.error("Failed to determine data marshaller for file : {} ",e.getMessage(),e);
          return;
        }
      }
      _counter++;
      // Logs progress once every 100 accepted files.
      if (_counter % 100 == 0 && _logger.isDebugEnabled()) {
        _logger.debug("Files ready " + _counter);
      }
      _files.add(filePath);
    }
    
    public void done() {
      scheduleCurrentEntity();
      if (_logger.isDebugEnabled()) {
      _logger.debug("Files done, total count " + _counter);
      }
    }
  }
  
  /**
   * A file handler that keeps the files of the first entities and imports them sequentially when done,
   * and submits import batch tasks to the scheduler for entities beyond that limit.
   *
   */
  protected class SynchronousImportHandler extends FileHandler {
    private Map<String, List<String>> _filesByEntity = new HashMap<>();
    private Map<String, EntityBasedImportTracker> _trackerByEntity = new HashMap<>();
    /**
     * Entities are held while the map has at most this many entries. With 10, the first 11
     * entities that have files are imported sequentially, and the 12th and later are scheduled.
     */
    protected int _entityCountToHandleSequentially = 10;
    private TaskAggregatorCallback _callback;
    private SecurityContext _context;
    
    protected SynchronousImportHandler(boolean deleteFileAfterImport, TaskAggregatorCallback taskAggregator, SecurityContext securityContext, Scheduler scheduler) {
      super(deleteFileAfterImport, scheduler);
      _callback = taskAggregator;
      _context = securityContext;
    }
    
    @Override
    protected void scheduleCurrentEntity() {
      if (_files != null && _files.size() > 0) {
        // A null scheduler keeps every entity sequential. Entities are keyed by name, so a later
        // entity with the same name replaces the earlier one's files and tracker.
        if (_filesByEntity.size() > _entityCountToHandleSequentially && _scheduler != null) {
          scheduleInParallel(_name, _files);
        } else {
          _filesByEntity.put(_name, _files);
          _trackerByEntity.put(_name, _tracker);
        }
      } 
    }
    
    /**
     * super.done flushes the last entity through the overridden scheduleCurrentEntity before the
     * held entities are imported on the calling thread. They come out in HashMap key order, not in
     * discovery order.
     */
    public void done() {
      super.done();
      importSequentially(_filesByEntity, _trackerByEntity);
    }
    
    private void importSequentially(Map<String, List<String>> filesByEntity, Map<String, EntityBasedImportTracker> trackerByEntity) {
     for (String entity : filesByEntity.keySet()) {
       for (String file : filesByEntity.get(entity)) {
         // Files imported here are never deleted, whatever the delete flag says.
         importFile(file, _dataMarshallerFactory, trackerByEntity.get(entity));
       }
     } 
    }
    
    /**
     * The task count is raised before scheduling so the callback sees the task before it can
     * finish. If the scheduler rejects it, the entity falls back to the sequential maps and the
     * count is lowered again. The fields used in the fallback are the same values passed in at the
     * only call.
     */
    private void scheduleInParallel(String entity, List<String> files) {
      try {
        Callable<Integer> task = new FileBatchImportTaskWithCallback(files, _context, _deleteFileAfterImport, _dataMarshallerFactory, _callback, _tracker);
        _callback.incrementTasks();
        _scheduler.schedule(task);
      } catch (RejectedExecutionException exp) {
        _filesByEntity.put(_name, _files);
        _trackerByEntity.put(_name, _tracker);
        _callback.decrementTasks();
      }
      
    }
  }
  
  
  /**
   * Adds outcome reporting to the callback: taskDone when super.call returns the full file count,
   * taskInError otherwise or when anything is thrown, and summarize in every case.
   */
  protected class FileBatchImportTaskWithCallback extends FileBatchImportTask {
    private TaskAggregatorCallback _callback;
    FileBatchImportTaskWithCallback (List<String> files, SecurityContext securityContext, boolean deleteFileAfterImport, IDataMarshallerFactory dataMarshallerFactory, TaskAggregatorCallback callback, EntityBasedImportTracker tracker) {
      super(files,securityContext,deleteFileAfterImport,dataMarshallerFactory, tracker);
      _callback = callback;
    }
    
    @Override
    public Integer call() {
      int retVal = 0;
      try 
      {
        ThreadLocalContext.setSecurityContext(_securityContext);
        retVal = super.call();
        if (retVal == _files.size()) {
          _callback.taskDone();
        } else {
          _callback.taskInError();
        }
      } catch(Throwable thr) {
        // Reported as a failure before being rethrown; the finally block still summarizes and
        // clears the thread context.
        _callback.taskInError();
        throw thr;
      } finally {
        _callback.summarize();
        ThreadLocalContext.cleanupContext();
      }
      return retVal;
    }
  }
  
  class FSSource {
    private String _exportPath;
    private FileHandler _fileHandler;
  
    private FSSource(String _exportPath, FileHandler _fileHandler) {
      this._exportPath = _exportPath;
      this._fileHandler = _fileHandler;
    }
    
    /**
     * Accepts only regular files whose name ends in ".twx", compared case-sensitively.
     */
    private FileFilter twxFileFilter = new FileFilter() {
      @Override
      public boolean accept(File file) {
        boolean accepted = false;

        if (file.isDirectory()) {
          accepted = false;
        } else if (file.isFile()) {
          if ((file.getName().endsWith(".twx"))) {
            accepted = true;
          }
        }
        return accepted;
      }
    };
    
    
    private void findEntityFiles() {
      File dataExportFile = new File(_exportPath);
      for (String typeDir:dataExportFile.list()) {
        String typeDirPath = _exportPath + "/" +typeDir;
        File typeDirFile = new File(typeDirPath);
        if (typeDirFile.isDirectory()) 
        {
          BrilabexRelationshipTypes type = getType(typeDir);
          if (type == null) {
            _logger.warn("Unrecognized data type, ignoring directory " + typeDir);
          }
          else {
            for (String entityDir:typeDirFile.list()) {
              String entityDirPath = typeDirPath+"/"+entityDir;
              File entityDirFile = new File(entityDirPath);
              if (entityDirFile.isDirectory()) {                      
                // One tracker per entity directory. Files whose previous attempt succeeded are
                // only added to the summary and are not imported again, so a failed run can be
                // repeated.
                EntityBasedImportTracker tracker = new EntityBasedImportTracker(entityDirPath);
                _fileHandler.newEntity(entityDir,type.name(), tracker);
                for (File dataFile:entityDirFile.listFiles(twxFileFilter)) {  
                  if (tracker.previousAttemptSuccessful(dataFile.getAbsolutePath())) {
                    tracker.summarize(dataFile.getAbsolutePath(), summaryCallBack);
                  } else {
                    try {
                      _fileHandler.fileReady(dataFile.getAbsolutePath());
                    } catch (Throwable thr) {
                      tracker.saveState(dataFile.getAbsolutePath(), thr, "");
                      throw thr;
                    }
                  }
                }
              } else {
                _logger.warn("Ignoring file " + entityDirFile.getName() + ", expected entity directory");
              }
            }
          }
        }
      }
  
      _fileHandler.done();
    }
    
    /**
     * Returns null for an unknown directory name instead of throwing, so the caller can log it and
     * skip the directory.
     */
    protected BrilabexRelationshipTypes getType(String typeDir) {
      try
      {
        return BrilabexRelationshipTypes.valueOf(typeDir);
      }
      catch(IllegalArgumentException e)
      {
        return null;
      }
    }
  }

  /**
   * Counts build up over every import run by this instance and are never reset.
   */
  public int getSkippedEntitiesCount() {
    return skippedEntitiesCount.intValue();
  }

  public int getSuccessfulEntitiesCount() {
    return successfulEntitiesCount.intValue();
  }
  
  public void setImportTaskIdentifier(String importTaskIdentifier) {
    this.importTaskIdentifier = importTaskIdentifier;
  }
}
