/*
 * Records how far each data file's import got, per import location directory, as JSON lines
 * appended to a hidden tracker file in that directory, so a later run can see earlier results.
 * Construction loads any existing tracker file into the previous-state maps. During an import,
 * callers queue per-batch states with saveState, flag the last batch with markEOF, then call
 * commit, which folds the queue into in-progress, failed and completed maps and appends the
 * resulting records. summarize then picks the most decisive state for a file and reports it to an
 * ImportSummaryCallback, which gathers summaries from many trackers and logs them together.
 */
package com.brilabex.contentmanagement;

import ch.qos.logback.classic.Level;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.platform.common.async.ISummaryCallback;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Keeps track of import state information at an entity instance (a.k.a import location) level. 
 *
 */

public class EntityBasedImportTracker {
	private Logger _logger = LogUtilities.getInstance().getApplicationLogger(EntityBasedImportTracker.class);
	
	/**
	 * Directory whose tracker file is read and written, and the key under which summarize reports
	 * every file of this tracker to the callback.
	 */
	private String _entityDirAbsolutePath;
	/**
	 * Set by trackerFileExist during construction; each commit appends to it.
	 */
	private File   _trackerFile;
	private static final String TRACKER_FILENAME = ".import.log";
	
	//Import state information of previous import of the same location.
	//Key is the data file name
	private Map<String, ImportTrackerStateBean> _previousImport = new HashMap<>();
	
	//Set of data file names for which the import was successfully imported.
	private Set<String> _successfulFiles = new HashSet<>();
	
	/** State tracking : maintains state of data files as import progress.
	 * 
	 */
	//Maintains the list of rows commit updates. Key is the data file name 
	private Map<String, List<ImportTrackerStateBean>> _preCommit = new ConcurrentHashMap<>(); 
	
	//Data files that have a pending commit. Key is the data file name
	private Map<String, ImportTrackerStateBean> _inProgressFiles = new ConcurrentHashMap<>();
	
	//Data files that have been committed. Key is the data file name
	private Map<String, ImportTrackerStateBean> _completedFiles = new ConcurrentHashMap<>();
	  
	//Data files that were failed import(s). Key key is the data file name
	private Map<String, ImportTrackerStateBean> _failedFiles = new ConcurrentHashMap<>();
	
	//Records file that had issues in the file system. Key key is the data file name. Value is the reason
	private Map<String, String> _unProcessedFiles = new ConcurrentHashMap<>();

	
	/**
	 * A null directory fails at once with AssertionError. Any I/O problem while loading the
	 * tracker file is only logged, which leaves the tracker with no previous state.
	 */
	public EntityBasedImportTracker(String entityDirAbsolutePath) {
		if(entityDirAbsolutePath == null) {
			throw new AssertionError("Entity Directory location cannot be null");
		}
		_entityDirAbsolutePath = entityDirAbsolutePath;

		init();
	}
	
	public String getImportLocation() {
		return _entityDirAbsolutePath;
	}

	/**
	 * When the tracker file has just been created there is nothing to read, so the previous-state
	 * maps stay empty and every file counts as never imported.
	 */
	private void init() {
		try {
			if(trackerFileExist(_entityDirAbsolutePath)) {
				readTrackerFile();
			}
		}
		catch(Exception exp) {
			_logger.error("Unable to read/write tracker file for entity {}", _entityDirAbsolutePath);
			_logger.error("{} {}", exp.getMessage(), exp);
		}
	}
	
	/** Retrieves previous import information. */
	public ImportTrackerStateBean getPreviousImportState(String dataFileAbsolutePath) {
		try {
			return _previousImport.get(extractEntityFileName(dataFileAbsolutePath));
		}
		catch(Exception e) {
			_logger.error("Exception getting previous state information for [{}]", dataFileAbsolutePath);
			_logger.error("{} {}", _entityDirAbsolutePath, e.getMessage(), e);
		}
		return null;
	}
	
	public boolean previousAttemptSuccessful(String dataFileAbsolutePath) {
		try {
			String dataFileName = extractEntityFileName(dataFileAbsolutePath);
			return _successfulFiles.contains(dataFileName);
		}
		catch(Exception e) {
			_logger.error("Exception getting previous state information for [{}]", dataFileAbsolutePath);
			_logger.error("{} {}", _entityDirAbsolutePath, e.getMessage(), e);
		}
		return false;
	}

	
	/** Saves failure state information for a data file.**/
	public void saveState(String dataFileAbsolutePath, Throwable exp, String message) {
		try {
			String dataFileName = extractEntityFileName(dataFileAbsolutePath);
			
			//If we already have recorded the final state, ignore this.
			if(_failedFiles.containsKey(dataFileName) || _completedFiles.containsKey(dataFileName))
				return;
			
			// A file with a committed but unfinished batch becomes failed, keeping its last row
			// count and taking the new message. Otherwise the file never reached a commit, so the
			// reason goes to _unProcessedFiles and summarize reports it with zero rows.
			if(_inProgressFiles.containsKey(dataFileName)) {
				ImportTrackerStateBean bean = _inProgressFiles.get(dataFileName);
				bean.setStatus(ImportTrackerStateBean.ImportStatus.fail);
				bean.setStatusMessage( getMessage(exp, message));
				_failedFiles.put(dataFileName, bean);
				_inProgressFiles.remove(dataFileName);
			}
			else {
				//Not previously processed (From file system)
				_unProcessedFiles.put(dataFileName, getMessage(exp, message));
			}
			
			
		}
		catch(Exception e) {
			_logger.error("Exception saving state for [{}]", dataFileAbsolutePath);
			_logger.error("{} {}", _entityDirAbsolutePath, e.getMessage(), e);
		}
	}	
	
	/** Saves failure state information for a batch of rows in a data file.**/
	/**  Call this before committing.*/
	public void saveState(String dataFileAbsolutePath, long rowsCommitted, Throwable exp, String message) {
		try {
			String dataFileName = extractEntityFileName(dataFileAbsolutePath);
			// Nothing is persisted here; the failure only becomes visible to summarize after
			// commit aggregates it.
			ImportTrackerStateBean info = getItemState(
					dataFileName, 
					rowsCommitted, 
					ImportTrackerStateBean.ImportStatus.fail, 
					getMessage(exp, message)
					);
			
			addToPreCommit(info);
		}
		catch(Exception e) {
			_logger.error("Exception saving state for [{}]", dataFileAbsolutePath);
			_logger.error("{} {}", _entityDirAbsolutePath, e.getMessage(), e);
		}
	}
	
	/** Saves success state information for a batch of rows in a data file.**/
	/**  Call this before committing.*/
	public void saveState(String dataFileAbsolutePath, long rowsCommitted) {
		try {
			String dataFileName = extractEntityFileName(dataFileAbsolutePath);
			// Batches accumulate in the pre-commit list in call order, and commit later applies
			// them in that same order.
			addToPreCommit( 
					getItemState(
							dataFileName, 
							rowsCommitted, 
							ImportTrackerStateBean.ImportStatus.success, 
							""
							)
					);
			
		}
		catch(Exception e) {
			_logger.error("Exception saving state for [{}]", dataFileAbsolutePath);
			_logger.error("{} {}", _entityDirAbsolutePath, e.getMessage(), e);
		}
	}
	
	/** Mark's end of file state in current attempt of import**/
	public void markEOF(String dataFileAbsolutePath) {
		try {
			String dataFileName = extractEntityFileName(dataFileAbsolutePath);
			// Only the most recent queued batch is flagged, so markEOF must come after the last
			// saveState for the file and before commit. With no queued batch it does nothing, and
			// the file will not be treated as complete.
			if(_preCommit.containsKey(dataFileName)) {
				List<ImportTrackerStateBean> infos = _preCommit.get(dataFileName);
				if(infos.size() > 0) {
					infos.get(infos.size() - 1).setEndOfFile(true);
				}
			}
		}
		catch(Exception e) {
			_logger.error("Exception marking EOF state for [{}]", dataFileAbsolutePath);
			_logger.error("{} {}", _entityDirAbsolutePath, e.getMessage(), e);
		}
	}
	
	/** Commits import state tracking to tracker file**/
	public void commit(String dataFileAbsolutePath) {
		try {
			String dataFileName = extractEntityFileName(dataFileAbsolutePath);
			// The pre-commit list is not cleared here, so a later commit for the same file
			// re-applies every earlier batch before the new ones. A file with no queued batch
			// yields a null list, which aggregate skips, and writeItems then appends whatever
			// states are already held.
			aggregate( _preCommit.get(dataFileName) );
			writeItems(dataFileName);
		}
		catch(Exception e) {
			_logger.error("Exception committing state for [{}]", dataFileAbsolutePath);
			_logger.error("{} {}", _entityDirAbsolutePath, e.getMessage(), e);
		}
	}
	
	private ImportTrackerStateBean getItemState(
			String dataFileName, 
			long rowCount, 
			ImportTrackerStateBean.ImportStatus importStatus,
			String message 
			) {

		ImportTrackerStateBean info = new ImportTrackerStateBean();
		info.setImportfileName(dataFileName);
		info.setStatus(importStatus);
		info.setStatusMessage(message);
		info.setRowCount(rowCount);

		// The attempt number is one more than the previously recorded attempt for this file name;
		// with no earlier record, the bean keeps its default.
		if(_previousImport.containsKey(dataFileName)) {
			info.setAttempt(_previousImport.get(dataFileName).getAttempt() + 1);
		}
		
		return info;
	}
	
	private void addToPreCommit(ImportTrackerStateBean info) {
		if(info == null)
			return;
		
		String fileName = info.getImportfileName();
		
		if(!_preCommit.containsKey(fileName)) {
			List<ImportTrackerStateBean> infos = new ArrayList<>();
			_preCommit.put(fileName, infos);
		}
		
		_preCommit.get(fileName).add(info);
	}
	
	private synchronized void writeItems(String dataFileName) throws Exception {
		// Opens the tracker file in append mode, so earlier records are never rewritten. On the
		// next construction readTrackerFile reads lines in order, and later records replace
		// earlier ones with the same id. The synchronized modifier keeps concurrent commits on
		// this tracker from interleaving their lines.
		try(PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(_trackerFile, true)))) {
			// Writes up to three lines, one for each map that holds the file; an absent state
			// writes nothing.
			writeItem(_inProgressFiles.get(dataFileName), writer);
			writeItem(_failedFiles.get(dataFileName), writer);
			writeItem(_completedFiles.get(dataFileName), writer);
		}
	}

	/**
	 * Applies batches in order: a failed batch moves the file to failed, a batch flagged end of
	 * file moves it to completed, and any other batch replaces the in-progress entry. For example,
	 * batches of 100 and 250 rows with the second flagged end of file leave the file completed
	 * with a row count of 250.
	 */
	private void aggregate(Collection<ImportTrackerStateBean> itemInfoLst) {
		
		if(itemInfoLst == null)
			return;

		String filename = null;
		for(ImportTrackerStateBean itemInfo : itemInfoLst) {
			filename = itemInfo.getImportfileName();
									
			if(itemInfo.getStatus() == ImportTrackerStateBean.ImportStatus.fail) {
				_failedFiles.put( filename, itemInfo);
				_inProgressFiles.remove(filename);
			}
			else if(itemInfo.isEndOfFile()) {
				_completedFiles.put( filename, itemInfo);
				_inProgressFiles.remove(filename);
			}
			else {
				_inProgressFiles.put(filename, itemInfo);
			}
		}
	}
	
	/**
	 * Arguments in order: entity name, file name, row count, absolute path, reason.
	 */
	private static String FAILED_FMT = 
			"Import FAILED for entity [%s] File:[%s]. Data imported : [%s rows]. Path to file [%s] Failure Reason : %s ";
	private static String SUCCESS_FMT = 
			"Import SUCCESSFUL for entity [%s] file:[%s]. Total [%s] rows imported";
	private static String SKIPPED_FMT = 
			"Import SKIPPED for entity [%s] file [%s] : File was imported successfully in previous attempts";
	
	/**
	 * Every callback is keyed by this tracker's directory rather than by the file, so the callback
	 * groups summaries per import location.
	 */
	public void summarize(String dataFileAbsolutePath, ImportSummaryCallback callback) {
		try {
			ImportTrackerStateBean bean = null;
			String dataFileName = extractEntityFileName(dataFileAbsolutePath);
			String entityName = extractEntityName(dataFileAbsolutePath);
			
			// Checks states in a fixed order (failed, completed, in progress, unprocessed, then
			// successful in an earlier run) and reports only the first match. A file found in none
			// of them produces no callback.
			if(_failedFiles.containsKey(dataFileName) ) {
				bean = _failedFiles.get(dataFileName);
				String summary = String.format(FAILED_FMT, 
						entityName, 
						dataFileName, 
						bean.getRowCount(),
						dataFileAbsolutePath,
						bean.getStatusMessage()
						);
				
				
				callback.failed(_entityDirAbsolutePath, summary);
			}
			else if(_completedFiles.containsKey(dataFileName)) {
				bean = _completedFiles.get(dataFileName);
				String summary = String.format(SUCCESS_FMT, entityName, dataFileName, bean.getRowCount());
				
				callback.successful(_entityDirAbsolutePath, summary);
			}
			else if(_inProgressFiles.containsKey(dataFileName)) {
				// An in-progress file committed batches but never an end-of-file batch; it is
				// reported through inProgress using the failure format.
				bean = _inProgressFiles.get(dataFileName);
				String message = 
						"Did not reach end of file in previous attempt. Import of this file may be partial. Retry upload to finish import of this file.";
				String summary = String.format(FAILED_FMT, 
						entityName, 
						dataFileName, 
						bean.getRowCount(),
						dataFileAbsolutePath,
						message
						);
				callback.inProgress(_entityDirAbsolutePath, summary);
			}
			else if(_unProcessedFiles.containsKey(dataFileName)) {
				String msg = _unProcessedFiles.get(dataFileName);
				// Unprocessed files never had rows committed, so the row count is fixed at zero.
				String summary = String.format(FAILED_FMT, entityName, dataFileName, 0, dataFileAbsolutePath, msg);
				callback.failed(_entityDirAbsolutePath, summary);
			}
			else if(_successfulFiles.contains(dataFileName)) {
				// Reached only when this run recorded nothing for the file but a previous run
				// finished it successfully, which is how files skipped this time are reported.
				String summary = String.format(SKIPPED_FMT, entityName, dataFileName);
				callback.successful(_entityDirAbsolutePath, summary);
			}

		}
		catch(Exception e) {
			_logger.error("Exception in Import Tracker {} {} ", e.getMessage(), e);			
		}
	}
	
	/**
	 * Returns the text after the last platform separator; for example, /in/customers/orders.csv
	 * gives orders.csv. This name is the key for every map in the tracker.
	 */
	private String extractEntityFileName(String dataFileAbsolutePath) {
		try {
			return StringUtils.substringAfterLast(dataFileAbsolutePath, File.separator);
		}
		catch(Exception exp) {
			return dataFileAbsolutePath;
		}
	}
	
	/**
	 * Takes the parent directory's name; for example, /in/customers/orders.csv gives customers.
	 * With no separator, substring(0, -1) throws and the whole path is returned instead.
	 */
	private String extractEntityName(String dataFileAbsolutePath) {
		try {
			return StringUtils.substringAfterLast(
					dataFileAbsolutePath.substring(0, dataFileAbsolutePath.lastIndexOf(File.separator)),
					File.separator
					);
		}
		catch(Exception exp) {
			return dataFileAbsolutePath;
		}
	}
	
	
	/**
	 * A failed record is logged and skipped, so the other records of the same commit can still be
	 * written. A null state writes nothing and counts as success.
	 */
	private boolean writeItem(ImportTrackerStateBean itemInfo, PrintWriter writer) {
		try {		
			if(itemInfo != null) {
				JSONObject jsonObject = itemInfo.toJson();
				JSONUtilities.printJSON(writer, jsonObject);
			}
			
			return true;
		}
		catch(Exception exp) {
			_logger.warn("Error writing tracking information for import entity {}", _entityDirAbsolutePath);
		}
		return false;
	}
	

	private ImportTrackerStateBean readItem(String itemAsString) throws Exception {
		JSONObject jsonObject = JSONUtilities.readJSON(itemAsString);
		return ImportTrackerStateBean.fromJson(jsonObject);
	}
	
	/**
	 * Sets _trackerFile as a side effect and creates the file when missing, returning false
	 * because a new file has nothing to read. Marking it hidden works only on file systems with
	 * DOS attributes; elsewhere the exception is logged and ignored.
	 */
	private boolean trackerFileExist(String entityTopDir) throws Exception {
		_trackerFile = new File(entityTopDir, TRACKER_FILENAME);
		
		if(_trackerFile.createNewFile()) {
			try {
				Files.setAttribute(_trackerFile.toPath(), "dos:hidden", true);
			}
			catch(Exception exp) {
				_logger.info("Ignorable exception setting attributes on tracker file. {}", exp.getMessage());
			}
			return false;
		}
		return true;
	}
	
	private void readTrackerFile() throws Exception {
		try(
		     BufferedReader br = new BufferedReader( new FileReader(_trackerFile))
		   ) {
		   
		   String currentLine=null;
		   // Each line must hold one JSON record. An unparsable line throws out of the loop and
		   // init logs it, keeping the records read so far.
		   while( (currentLine = br.readLine() ) != null) {
			   	ImportTrackerStateBean infoBean = readItem(currentLine);
			   	_previousImport.put(infoBean.getId(), infoBean);
			   	
			   	// Only a successful end-of-file record marks the file as done. Because the set
			   	// only grows, a later failed record for the same file does not remove it.
			   	if(infoBean.isEndOfFile() && infoBean.getStatus() == ImportTrackerStateBean.ImportStatus.success) {
			   		_successfulFiles.add(infoBean.getImportfileName());
			   	}
			}
		}
	}
	
	
	/**
	 * Builds "Error: ", then the message and the exception's message each followed by ". ", then
	 * the cause's message. For example, message bad row with an exception whose message is parse
	 * and which has no cause gives "Error: bad row. parse. ".
	 */
	private String getMessage(Throwable exp, String message) {
		StringBuffer msg = new StringBuffer("Error: ");
		
		if( message != null) {
			msg.append(message).append(". ");
		}
		
		if( exp != null) {
			msg.append(exp.getMessage()).append(". ");
			if(exp.getCause() != null) {
					msg.append(exp.getCause().getMessage());
			}
		}

		return msg.toString();
	}
	
	/**
	 * Collects summaries from one or more trackers, keyed by the first argument of each callback,
	 * and logs them all at once in writeAggregateSummary.
	 */
	public static class ImportSummaryCallback implements ISummaryCallback {
		private org.slf4j.Logger _logger = LogUtilities.getInstance().getApplicationLogger(ImportSummaryCallback.class);
		private static final String LOGGER_NAME = "com.brilabex.contentmanagement";
		
		private Map<String, List<String>> completedFiles = new HashMap<>();
		private Map<String, List<String>> failedFiles = new HashMap<>();
		
		private static final String IMPORT_SUMMARY_SUCCESS_FMT = "Data Import completed for [%s].";
		private static final String IMPORT_SUMMARY_FAILED_FMT  = "Data Import FAILED for [%s].";
		
		private String importTaskIdentifier = "";
		
		/**  Basic aggregate summary at the end of import**/
		public void writeAggregateSummary( String importAbsolutePath, org.slf4j.Logger logger) {
			// Remembers the package logger's current level so the finally block can restore it,
			// defaulting to WARN when there is no logger or no explicit level.
			Level toReset = Level.WARN;
			if(LogUtilities.getInstance().getApplicationLogger(LOGGER_NAME) != null) {
				toReset = LogUtilities.getInstance().getApplicationLogger(LOGGER_NAME).getLevel();
			}
			if(toReset == null) {
				toReset = Level.WARN;
			}
			
			try {
				// Raised to INFO so info-level summary lines written through that package's
				// loggers appear. The finally block restores the level even on the early return
				// below.
				LogUtilities.setLoggerLevel(LOGGER_NAME, Level.INFO);

				if(completedFiles.size() == 0 && failedFiles.size() == 0)
					return;
				
				if(importAbsolutePath != null) {
					logger.info("-----------");
					logger.info("Start data import summary for [{}]", importAbsolutePath);
				}
				 
				// Failures are logged first at error level, then successes at info level;
				// in-progress files are counted among the failures.
				toLog(failedFiles, logger, true);
				toLog(completedFiles, logger, false);
				
				
				if(importAbsolutePath != null) {
					// The closing line is an error whenever any location reported a failed or
					// unfinished file.
					if(failedFiles.size() > 0) {
						logger.error(String.format(IMPORT_SUMMARY_FAILED_FMT,importAbsolutePath));
					}
					else {
						logger.info(String.format(IMPORT_SUMMARY_SUCCESS_FMT,importAbsolutePath));
					}
					
					logger.info("End data import summary for [{}]", importAbsolutePath);
					logger.info("-----------");
				}
				
			}
			catch(Exception exp) {
				logger.warn("Exception writing import summary for parh [{}]. {}", importAbsolutePath, exp.getMessage());
			}
			finally {
				LogUtilities.setLoggerLevel(LOGGER_NAME, toReset);
			}
		}
		
		/**  Used at a data file level import summary, logged in import log. **/
		public void failed(String entityDataFileName, String summary) {
			add(failedFiles, entityDataFileName, summary);
		}

		public void successful(String entityDataFileName, String summary) {
			add(completedFiles, entityDataFileName, summary);
		}

		public void inProgress(String entityDataFileName, String summary) {
			add(failedFiles, entityDataFileName, summary);
		}

		/**
		 * Counts distinct keys, not summaries. With summarize as the caller each key is an import
		 * directory, so several failed files in one directory count once.
		 */
		public int getFailedFilesCount() {
			return failedFiles.size();
		}

		/**
		 * Synchronized on the callback instance, so reports from different threads into the same
		 * maps are serialized.
		 */
		private synchronized void add(Map<String, List<String>> col, String key, String value) {
			try {
				if (!col.containsKey(key)) {
					List<String> files = new ArrayList<>();
					col.put(key, files);
				}

				col.get(key).add(value);
			} catch (Exception e) {
				_logger.error("Exception while adding summary for import file {} {}", key, value);
				_logger.error("{} {}", e.getMessage(), e);
				return;
			}
		}


		/**
		 * Prefixes each summary with the task identifier and a space (only the space by default).
		 * Returns how many lines were logged, or 0 if iteration throws.
		 */
		private int toLog(Map<String, List<String>> col, org.slf4j.Logger logger, boolean error) {
			int count = 0;

			try {
				for (String entityName : col.keySet()) {
					for (String summary : col.get(entityName)) {
						if (error) {
							logger.error(importTaskIdentifier + " " + summary);
						} else {
							logger.info(importTaskIdentifier + " " + summary);
						}
						count++;
					}
				}
			} catch (Exception e) {
				_logger.error("Exception while logging import summary {} {}", e.getMessage(), e);
				return 0;
			}

			return count;
		}

		public void setTaskIdentifier(String importTaskIdentifier) {
			this.importTaskIdentifier = importTaskIdentifier;
		}
		
	}//end of ImportSummaryCallback

}
