/*
 * Runs import and export work as asynchronous tasks that locate a folder inside a file repository
 * entity and hand a path, or a marshaller built on it, to an abstract hook. Each nested task class
 * sets its TaskType through the shared constructors. Its doTask then resolves the location through
 * getExportParentDirectory and calls doImport or doExport, which subclasses supply. Every
 * constructor chain stamps the task with an id taken from a static counter, and preProcessing and
 * postProcessing log that id with the task's label. ExportEntityTask may rename _dirOrFileName to
 * avoid overwriting a file, and postProcessing then logs the name actually used.
 */
package com.brilabex.contentmanagement;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.platform.common.async.AsyncExecutionHelper;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.io.SafeFile;
import com.brilabex.security.io.ValidationException;
import com.brilabex.security.io.ValidationOption;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.things.repository.FileRepositoryThing;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.lang.StringUtils;

public abstract class ImportExportAsyncHelper extends AsyncExecutionHelper {
	/**
	 * Seeded from the clock when the class loads; setTaskId takes the current value as the task id
	 * and then advances it by one.
	 */
	private static long TASK_ID_SEED = System.currentTimeMillis();
	
	protected String _fileRepoEntityName;
	protected String _repoRelativePath;
	/**
	 * Name of the folder or file under _repoRelativePath; the import tasks treat a blank name as
	 * the folder itself, and ExportEntityTask may replace it with a numbered name.
	 */
	protected String _dirOrFileName;
	/**
	 * Selects the marshaller factory through MarshallerFactoryProducer; only the constructors that
	 * take a content type set it, so it stays null for the data tasks.
	 */
	protected String _contentType;
	/**
	 * Kinds of task, each carrying the label that getTaskName returns for log lines.
	 */
	protected enum TaskType {
		EntityImport("Entity Import"),
		DataImport("Data Import"),
		EntityExport("Entity Export"),
		DataExport("Data Export"),
		Internal("Internal");
		
		private String _prettyName;
		
		private TaskType(String prettyName) {
			_prettyName = prettyName;
		}
		
		public String getPrettyName() {
			return _prettyName;
		}
	}
	/**
	 * Defaults to Internal, but every constructor overwrites it with the type it is given.
	 */
	protected TaskType _taskType = TaskType.Internal;
	protected boolean _log = false;
	/**
	 * Set through setEntryTask; only an entry task logs a start message in preProcessing.
	 */
	protected boolean _entryTask = false;
	
	private final SerializationOptions options;
	
	/**
	 * Base constructor that every other constructor chains to, so each task gets an id; used
	 * alone, it leaves the repository name, path and content type null.
	 */
	public ImportExportAsyncHelper(SecurityContext context, TaskType taskType, SerializationOptions options) {
		this._context = context;
		this._taskType = taskType;
		this.options = options;
		setTaskId();
	}
	
	public ImportExportAsyncHelper(SecurityContext context, TaskType taskType, String fileRepoEntityName, 
			String repoRelativePath, String dirName, SerializationOptions options) {
		this(context, taskType, options);
		this._fileRepoEntityName = fileRepoEntityName;
		this._repoRelativePath = repoRelativePath;
		this._dirOrFileName = dirName;
	}
	
	public ImportExportAsyncHelper(SecurityContext context, TaskType taskType, String fileRepoEntityName, 
			String repoRelativePath, String dirName, String contentType, SerializationOptions options) {
		this(context, taskType, fileRepoEntityName, repoRelativePath, dirName, options);
		this._contentType = contentType;
	}
	
	@Override
	protected String getTaskName() {
		return this._taskType.getPrettyName();
	}
	
	private synchronized void setTaskId() {
		this._myId = TASK_ID_SEED++;
	}
	
	public void setEntryTask() {
		this._entryTask = true;
	}
	
	@Override
	protected void preProcessing() {
		if(_entryTask) {
			_logger.info("Task-{} {} Task Started", _myId, getTaskName());
		}
	}
	
	@Override
	protected void postProcessing() {
		// Logs only when a name was given; for an ExportEntityTask this is the name after any
		// renumbering in getExportPath.
		if(_dirOrFileName != null && _logger.isInfoEnabled()) {
			_logger.info("Task-{} {} File/Directory Name [{}]", _myId, getTaskName(), _dirOrFileName);
		}
	}
	
	/**
	 * Looks up the repository entity by name and resolves _repoRelativePath beneath its root path.
	 * An unknown name is logged and thrown as an unchecked exception, and an entity that is not a
	 * FileRepositoryThing fails the cast.
	 */
	protected SafeFile getExportParentDirectory() throws IOException, ValidationException {
		FileRepositoryThing fileRepo = (FileRepositoryThing) ThingManager.getInstance().getEntity(_fileRepoEntityName);
		if(fileRepo == null) {
			_logger.error("File Repository does not exists for the given entity : [{}]", _fileRepoEntityName);            	
			throw new RuntimeException("File Repository does not exists for the given entity : [" + _fileRepoEntityName + "]");              
		}
		return new SafeFile(fileRepo.getRootPath(), new ValidationOption[0]).getChild(_repoRelativePath);          
	}
	
	protected final SerializationOptions getSerialzationOptions() {
		return this.options;
	}
	
	/**
	 * Imports data from a repository path; doTask passes the resolved folder or file path and the
	 * task's security context to doImport.
	 */
	public static abstract class ImportDataTask extends ImportExportAsyncHelper {

		public ImportDataTask(SecurityContext context, String fileRepoEntityName,
				String repoRelativePath, String exportDirName, SerializationOptions options) {
			
			super(context, TaskType.DataImport, fileRepoEntityName, repoRelativePath, exportDirName, options);
		}
		
		public abstract void doImport(String importPath, SecurityContext context) throws Exception;
		
		@Override
		public void doTask() throws Exception {
			doImport(getExportDirOrFilePath(), _context);
		}

		@Override
		public void run() {
			// Calls internalDoTask, not the InTransaction variant that the other three task
			// classes call.
			internalDoTask();
		}
		
		/**
		 * Returns the child named _dirOrFileName, or the parent folder itself when the name is
		 * null, empty or whitespace; nothing is created or checked for existence.
		 */
		public String getExportDirOrFilePath() throws IOException, ValidationException {
			SafeFile parentDirectory = getExportParentDirectory();
			if(!StringUtils.isBlank(_dirOrFileName)) {
				Path importPath = parentDirectory.getChild(_dirOrFileName).toPath();
				return importPath.toString();
			}
			else {
				return parentDirectory.toPath().toString();
			}
		}

	}
	
	/**
	 * Exports data into a folder; doExport receives the folder's path after the folder has been
	 * created.
	 */
	public static abstract class ExportDataTask extends ImportExportAsyncHelper {
		
		/**
		 * Builds an Internal task with no repository location; only the five-argument constructor
		 * sets DataExport and the path fields.
		 */
		public ExportDataTask(SecurityContext context, SerializationOptions options) {
			super(context, TaskType.Internal, options);
		}
		
		public abstract void doExport(String exportPath) throws Exception;
		
		@Override
		public void run() {
			internalDoTaskInTransaction();
		}
		
		@Override
		public void doTask() throws Exception {
			doExport(getExportPath());
		}
		
		public ExportDataTask(SecurityContext context, String fileRepoEntityName, 
				String repoRelativePath, String exportDirName, SerializationOptions options) {
			
			super(context, TaskType.DataExport, fileRepoEntityName, repoRelativePath, exportDirName, options);
		}

		/**
		 * Creates the named folder and any missing parents, so doExport can write into it at once;
		 * an existing folder is reused as it is.
		 */
		public String getExportPath() throws IOException, ValidationException {
			Path exportPath = getExportParentDirectory().getChild(_dirOrFileName).toPath();
			Files.createDirectories(exportPath);
			return exportPath.toString();
		}

	}
	
	/**
	 * Imports entities: doTask picks a factory by _contentType, builds an unmarshaller over the
	 * resolved path and passes it with the three import flags to doImport.
	 */
	public static abstract class ImportEntityTask extends ImportExportAsyncHelper {
		private boolean _useDefaultDataProvider ;
		private boolean _withSubsystems;
		private boolean overwritePropertyValues;
		
		public ImportEntityTask(SecurityContext context, String fileRepoEntityName, 
				String repoRelativePath, String exportDirName, String contentType, boolean useDefaultDataProvider, 
				boolean withSubsystems, SerializationOptions options, boolean overwritePropertyValues) {
			
			super(context, TaskType.EntityImport, fileRepoEntityName, repoRelativePath, exportDirName, contentType, options);
			this._useDefaultDataProvider = useDefaultDataProvider;
			this._withSubsystems = withSubsystems;
			this.overwritePropertyValues = overwritePropertyValues;
		}
		
		public abstract void doImport(IEntityUnmarshaller unmarshaller, 
				boolean useDefaultDataProvider, boolean withSubsystems, boolean overwritePropertyValues) throws Exception;
		
		@Override
		public void doTask() throws Exception {
			IEntityMarshallerFactory entityMarshallerFactory = MarshallerFactoryProducer.getEntityMarshallerFactory(this._contentType);
			IEntityUnmarshaller entityUnmarshaller = entityMarshallerFactory.getEntityUnmarshaller(getExportDirOrFilePath());
			doImport(entityUnmarshaller, _useDefaultDataProvider, _withSubsystems, overwritePropertyValues);
		}

		@Override
		public void run() {
			internalDoTaskInTransaction();
		}
		
		/**
		 * Resolves the path the same way as ImportDataTask: a blank name yields the parent folder.
		 */
		public String getExportDirOrFilePath() throws IOException, ValidationException {
			SafeFile parentDirectory = getExportParentDirectory();
			if(!StringUtils.isBlank(_dirOrFileName)) {
				Path importPath = parentDirectory.getChild(_dirOrFileName).toPath();
				return importPath.toString();
			}
			else {
				return parentDirectory.toPath().toString();
			}
		}

	}
	
	/**
	 * Exports entities to one new file through a marshaller built from the content type and the
	 * task's serialization options, which the constructor requires to be non-null.
	 */
	public static abstract class ExportEntityTask extends ImportExportAsyncHelper {

		/**
		 * Joins base name, sequence number and extension when the requested file already exists.
		 */
		public static final String NAME_SEQ_PATTERN = "%s%s%s";
		
		public ExportEntityTask(SecurityContext context, String fileRepoEntityName, 
				String repoRelativePath, String exportDirName, String exportContentType, SerializationOptions options) {
			
			super(context, TaskType.EntityExport, fileRepoEntityName, repoRelativePath, exportDirName, exportContentType, options);
			ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		}
		
		public abstract void doExport(IEntityMarshaller marshaller) throws Exception;
		
		@Override
		public void run() {
			internalDoTaskInTransaction();
		}
		
		@Override
		public void doTask() throws Exception {
			doExport(getMarshaller(getExportPath()));
		}
		
		/**
		 * The factory is chosen by _contentType, and the marshaller writes to exportPath with the
		 * options given at construction.
		 */
		public IEntityMarshaller getMarshaller(String exportPath) throws Exception {
			IEntityMarshallerFactory entityMarshallerFactory = MarshallerFactoryProducer.getEntityMarshallerFactory(this._contentType);  
			SerializationOptions options = getSerialzationOptions();	
			return entityMarshallerFactory.getEntityMarshaller(exportPath, options);
		}

		/**
		 * Creates the parent folder, picks a file name that does not yet exist, creates that file
		 * empty and returns its path.
		 */
		public String getExportPath() throws IOException, ValidationException {
			SafeFile exportParentDirectory = getExportParentDirectory();
			Files.createDirectories(exportParentDirectory.toPath());
			Path exportFile = exportParentDirectory.getChild(_dirOrFileName).toPath();
			if(Files.exists(exportFile)) {
				// For example, if "data.json" exists, dotIndex is 4, baseName is "data" and ext is
				// ".json", so the loop tries "data1.json", "data2.json" and so on until a name is
				// free; only the last dot counts, so "a.tar.gz" becomes "a.tar1.gz".
				int i=1;
				// a name without extension is numbered as a whole
				int dotIndex = _dirOrFileName.lastIndexOf('.');
				String baseName = dotIndex >= 0 ? _dirOrFileName.substring(0, dotIndex) : _dirOrFileName;
				String ext = dotIndex >= 0 ? _dirOrFileName.substring(dotIndex, _dirOrFileName.length()) : "";
				do {
					exportFile = exportParentDirectory.getChild(String.format(NAME_SEQ_PATTERN, baseName, i++, ext)).toPath();
				} while (Files.exists(exportFile));
				// Stores the chosen name so postProcessing logs the file actually written.
				_dirOrFileName = exportFile.getFileName().toString();
			}
			// Files.createFile throws FileAlreadyExistsException if the file appeared between the
			// existence check and this call.
			Files.createFile(exportFile);
			return exportFile.toString();
		}

	}
	
}
