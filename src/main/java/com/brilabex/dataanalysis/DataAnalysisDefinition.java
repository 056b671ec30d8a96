/*
 * Collects data for each mapped field of a configured data shape and hands it to the DataConnect
 * service as a data set. The data comes from things, either by calling a service (with nested
 * services feeding its parameters) or by reading a property. Execute registers a job in
 * DataAnalysisJobTracker under the entity name and queues the work on a shared scheduler. The
 * background run writes one CSV per field into a per-run folder of a file repository, zips them,
 * builds a JSON request of features and primary key, and posts it to a create or append URI. Which
 * URI is used depends on the last known job status, read locally or from DataConnect. Mappings are
 * serialized to JSON/XML, and the Execute input data shape is rebuilt from parameter aliases.
 */
package com.brilabex.dataanalysis;

import static com.brilabex.common.RESTAPIConstants.StatusCode.STATUS_ACCEPTED;
import static com.brilabex.common.RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST;
import static com.brilabex.common.RESTAPIConstants.StatusCode.STATUS_CONFLICT;
import static com.brilabex.common.RESTAPIConstants.StatusCode.STATUS_CREATED;
import static com.brilabex.common.RESTAPIConstants.StatusCode.STATUS_FORBIDDEN;
import static com.brilabex.common.RESTAPIConstants.StatusCode.STATUS_NOT_FOUND;
import static com.brilabex.common.RESTAPIConstants.StatusCode.STATUS_SUCCESS;

import au.com.bytecode.opencsv.CSVWriter;

import com.google.common.escape.Escaper;
import com.google.common.net.UrlEscapers;
import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.HttpUtilities;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.PathUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.contentmanagement.Scheduler;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.dataanalysis.DataAnalysisJob.JobType;
import com.brilabex.datashape.DataShape;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.ServiceProviderEntity;
import com.brilabex.entities.annotations.ModelProperty;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.entities.interfaces.IServiceMetadataProvider;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.entities.utils.ThingShapeUtilities;
import com.brilabex.entities.utils.ThingTemplateUtilities;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.ThingShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.platform.common.async.TaskAggregatorCallback;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.system.ContextType;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.things.Thing;
import com.brilabex.things.repository.FileRepositoryThing;
import com.brilabex.things.repository.FileRepositoryThing.FileMode;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.LongPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Single-row "Settings" table read throughout: dataShape by validation, getPrimaryKeyFieldName,
 * getDADFeatures and getDependencies; fileRepository by validation, getFileRepository and
 * getDependencies; timeSamplingIntervalInMS only by getDADFeatures, which copies it into
 * timestamped features.
 */
@BrilabexConfigurationTableDefinitions(tables={
	@BrilabexConfigurationTableDefinition(
		name = "Settings",
		description = "Data Shape Configuration",
		isMultiRow = false,
		ordinal = 0,
		dataShape = @BrilabexDataShapeDefinition(fields={
					@BrilabexFieldDefinition(name = "dataShape", description = "Data shape", baseType = "DATASHAPENAME", aspects = { "friendlyName:Data Shape" }, ordinal = 0),
					@BrilabexFieldDefinition(name = "fileRepository", description = "File repository", baseType = "THINGNAME", aspects = { "friendlyName:File Repository" }, ordinal = 1),
					@BrilabexFieldDefinition(name = "timeSamplingIntervalInMS", description = "Time Sampling Interval In Milliseconds", baseType = "LONG", aspects = { "friendlyName:Time Sampling Interval In Milliseconds" }, ordinal = 2),
			})
		)
})

public class DataAnalysisDefinition extends ServiceProviderEntity {
	// Compared case-insensitively with a field's transformation in getDADFeatures. A timestamped
	// NUMBER or INTEGER field whose transformation is absent or equal to this value turns the
	// whole data set into a timeseries one.
	private static final String IDENTITY = "identity";
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(DataAnalysisDefinition.class);
	
	// Keyed by data-shape field name, each FieldMapping says where that field's data comes from
	// and how results map to CSV columns. Persisted as JSON under dataAnalysisDefinition. It can
	// be null until getFieldMappingCollection or deserialization sets it, and Execute refuses to
	// run while it is null or empty.
	@ModelProperty ( key="dataAnalysisDefinition", dbtype=BaseTypes.JSON )
	private FieldMappingCollection _fieldMappingCollection;
	
	// internalExecute checks a data source's reference type against this list before resolving its
	// things. getImplementingThings then expands templates and shapes into their things and treats
	// anything else as a single thing.
	protected static final RelationshipTypes.BrilabexRelationshipTypes[] ACCEPTED_TYPES  = new RelationshipTypes.BrilabexRelationshipTypes[] {
																								RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate,
																								RelationshipTypes.BrilabexRelationshipTypes.ThingShape,
																								RelationshipTypes.BrilabexRelationshipTypes.Thing};
	
	// Seeded once per class load with the current time in milliseconds and shared by all
	// instances. The atomic increment gives concurrent Execute calls distinct ids, which also name
	// each run's folder and archive.
	private static final AtomicLong TIMESTAMP_SEED = new AtomicLong(System.currentTimeMillis());
	// Prints ISO-8601 date-times in UTC with milliseconds. Used to normalise every datetime value
	// written to a CSV so rows from different things share one format.
	protected static final DateTimeFormatter _jodaISOFormatter = ISODateTimeFormat.dateTime().withZone(DateTimeZone.UTC);
	
	// Property read for a thing's identifier whenever a mapping has no id key. Also the column
	// name added to service results that lack one.
	public static final String DEFAULT_ID_PROPERTY_NAME = "name";
	// Used by getFileRepository when the Settings table leaves fileRepository empty.
	// validateConfiguration only warns in that case and does not check that this repository
	// exists.
	private static final String DEFAULT_FILEREPOSITORY_NAME = "SystemRepository";
	// Create and append paths are appended to the DataConnect base URL; the status path is
	// followed by the escaped data set name in getStatusURL.
	private static final String DATACONNECT_CREATE_URI = "/transform/create";
	private static final String DATACONNECT_APPEND_URI =  "/transform/append";
	private static final String DATACONNECT_STATUS_URI = "/status/dataset/";
	// Passed unchanged as the timeout argument of both HttpUtilities calls, for posting requests
	// and for loading status.
	private static final double TIME_OUT = 30.0;
	// getMetadata finds the Execute service by this name and replaces the data shape of its Inputs
	// parameter with one built from the mappings.
	private static final String EXECUTE_SERVICE_NAME = "Execute";
	private static final String EXECUTE_SERVICE_INPUT_NAME = "Inputs";
	private static final String START_DATE = "startDate";
	private static final String END_DATE = "endDate";
	// Logged with TASK_PREFIX and the task id once scheduling succeeds. The rejected message goes
	// into the error JSON when the scheduler throws RejectedExecutionException.
	private static final String ASYNC_DATA_ANALYSIS_START_MESSAGE = "Data Analysis submitted for processing. Please check the log for completion status of ";
	private static final String ASYNC_DATA_ANALYSIS_REJECTED_MESSAGE = "Data Analysis could not be started. Maximum allowable Data Analysis in progress. Please try again later.";
	
	private static final String TASK_PREFIX = "Task-";
	
	// Thread count and queue capacity passed to the Scheduler constructor. One scheduler serves
	// every DataAnalysisDefinition instance.
	private static final int THREADS_SIZE = 3;
	private static final int QUEUE_CAPACITY = 0;
	
	// Created lazily by getScheduler and shared by all instances; it stays started for the life of
	// the class.
	private static Scheduler _scheduler;
	
	// Double-checked locking on the class object, so only the first caller constructs and starts
	// the scheduler and later callers skip the lock.
	protected static Scheduler getScheduler() {
		if(_scheduler == null) {
			synchronized (DataAnalysisDefinition.class) {
				if(_scheduler == null) {
					_scheduler = new Scheduler("Data Analysis", THREADS_SIZE, QUEUE_CAPACITY);
					_scheduler.start();
				}
			}
		}
		return _scheduler;
	}
	
	// Sent as dataSetType in the request JSON. getDADFeatures starts from standard and switches to
	// timeseries only under the timestamp rule described there.
	protected enum DataSetType {
		standard, timeseries
	}
	
	// Path appended to the base URL by submitToDataConnect. It starts as the create path, and
	// checkExistingJobStatus switches it to the append path once an earlier job shows the data set
	// exists.
	private String _dataConnectJobUrl = DATACONNECT_CREATE_URI;
	
	public DataAnalysisDefinition() {
		super();
	}

	@Override
	public void initializeEntity(ContextType contextType) throws Exception {
		super.initializeEntity(contextType);
	}

	// A missing data shape name only logs a warning. A named shape must exist, either registered
	// or in the imported batch, and must have a primary key, and every index field must be one of
	// its fields. A missing repository name falls back to the default with a warning; a named one
	// must be found.
	@Override
	public void validateConfiguration(ImportedEntityCollection importedEntityCollections) throws Exception {
		super.validateConfiguration(importedEntityCollections);
		String dataShapeName = (String)this.getConfigurationData().getValue("Settings", "dataShape");
		if(StringUtilities.isNullOrEmpty(dataShapeName)) {
			_logger.warn("Invalid Configuration in [" + getName() + "] : A DataShape Must Be Configured To Enable This Definition");
		} else {
			DataShape dataShape = DataShapeManager.getInstance().getEntityDirect(dataShapeName);
			if(null == dataShape) {
				// Falls back to entities imported in the same batch, so a definition imported
				// together with its data shape validates before that shape is registered with the
				// manager.
				dataShape = (DataShape)importedEntityCollections.get(BrilabexRelationshipTypes.DataShapes).get(dataShapeName);
				if(null == dataShape) {
					throw new InvalidRequestException("Invalid Data Analysis Definition Configuration in [" + getName() + "] : DataShape [" + dataShapeName + "] was not found", STATUS_NOT_FOUND);
				}
			}
			
			// A primary key is required because getDADFeatures turns that field's CSV into the
			// request's primaryKey block, and internalExecute writes an id-only CSV for it.
			if(!dataShape.hasPrimaryKey())
				throw new InvalidRequestException("Invalid Data Analysis Definition Configuration in [" + getName() + "] : DataShape [" + dataShapeName + "] does not have a primary key", STATUS_NOT_FOUND);
			
			ConfigurationTable indexTable = this.getConfigurationData().getConfigurationTable("Indexes");
			if(indexTable != null) {
				//Validate that defined Index Field names exist in selected Datashape
				for(ValueCollection indexes : indexTable.getRows()) {
					String name = indexes.getStringValue("name");
					String fieldNames = indexes.getStringValue("fieldNames");
					// fieldNames is a semicolon-separated list and each part is trimmed. "a; b"
					// checks fields "a" and "b", and the first unknown name throws.
					String[] fieldList = fieldNames.split(";");
					for(String fieldName: fieldList) {
						fieldName = fieldName.trim();
						FieldDefinition fieldDefinition = dataShape.getFieldDefinition(fieldName);
						if(fieldDefinition == null)
							throw new Exception("Invalid Field Name [" + fieldName + "] in index [" + name + "] in Data Analysis Definition  in [" + this.getName() + "]");
					}
				}
			}
		}
		
		// The repository is checked the same way as the data shape: first among registered things,
		// then among imported things, failing with STATUS_NOT_FOUND.
		String fileRepositoryName = (String)this.getConfigurationData().getValue("Settings", "fileRepository");
		
		if(StringUtilities.isNullOrEmpty(fileRepositoryName)) {
			_logger.warn("No File Repository found in Configuration for [" + getName() + "]. Falling back to default - [{}]", DEFAULT_FILEREPOSITORY_NAME);
		} else {
			FileRepositoryThing fileRepository = (FileRepositoryThing) ThingManager.getInstance().getEntityDirect(fileRepositoryName);
			if(null == fileRepository) {
				fileRepository =  (FileRepositoryThing) importedEntityCollections.get(BrilabexRelationshipTypes.Things).get(fileRepositoryName);
				if(null == fileRepository)
					throw new InvalidRequestException("Invalid Data Analysis Definition Configuration in [" + getName() + "] : FileRepository [" + fileRepositoryName + "] was not found", STATUS_NOT_FOUND);
			}
		}
	}
	
	@Override
	public BrilabexRelationshipTypes getEntityType() {
		return BrilabexRelationshipTypes.DataAnalysisDefinition;
	}
	
	// Lazily creates an empty collection under the instance lock, so serialization and metadata
	// building work on a definition that has no mappings yet.
	public FieldMappingCollection getFieldMappingCollection() {
		if(_fieldMappingCollection == null) {
			synchronized(this){
				if(_fieldMappingCollection == null)
					_fieldMappingCollection = new FieldMappingCollection();
			}
		}
		return _fieldMappingCollection;
	}
	
	public void setFieldMappingCollection(FieldMappingCollection fieldMappingCollection) {
		_fieldMappingCollection = fieldMappingCollection;
	}
	
	// Only checks the mappings and queues the work, returning before any data is collected. Row 0
	// of Inputs becomes the user parameter map; a null or empty table gives an empty map, so
	// parameters fall back to defaults or null.
	@BrilabexServiceDefinition(
			name="Execute",
			description="Executes the Data Analysis Entity",
			category="DAD",
			isPrivate=false )
	public void Execute(
			@BrilabexServiceParameter(
					name="Inputs",
					description = "Input parameters to execute data analysis entity",
					baseType = "INFOTABLE"
				)				
			InfoTable userInputParamsInfotable) throws Exception {
		
		_logger.debug("Start Executing [{}] DAD definitions", this.getName());
		
		if(this._fieldMappingCollection == null || this._fieldMappingCollection.size() == 0) {
			_logger.error("No field mappings defined for Data Analysis Definition [{}]", this.getName());
			throw new InvalidRequestException("No field mappings defined for Data Analysis Definition " + this.getName(), STATUS_BAD_REQUEST);
		}
		
		HashMap<String, IPrimitiveType> userParams = null;	
		if ( (userInputParamsInfotable != null) && (userInputParamsInfotable.getRowCount() > 0) ) {
			// Values are keyed by column name. getParamValue looks them up by a parameter's alias,
			// or by its name when the alias is null.
			userParams = userInputParamsInfotable.getRows().get(0);
		} else {
			userParams = new HashMap<String, IPrimitiveType>(1);
		}
		
		scheduleProcessing(userParams);
	}

	// Synchronizing on the tracker class makes the status check and the add one atomic step for
	// all definitions. Without it, two Execute calls could both see no job and both register. When
	// checkExistingJobStatus throws, nothing is added.
	protected void createNewJob(long uniqueIdentifier) throws Exception {
		//make sure two jobs don't try to do same entity at the same time
		synchronized (DataAnalysisJobTracker.class) {
			
			checkExistingJobStatus();
			
			DataAnalysisJob job = new DataAnalysisJob(this.getName(), uniqueIdentifier);
			DataAnalysisJobTracker.addJob(job);
		}
	}
	
	// Looks at the latest job, tracked locally or reported by DataConnect. PROCESSING means a
	// local run is in progress, and QUEUED or RUNNING means DataConnect is still working; these
	// throw. COMPLETED switches to append. FAILED switches only if the failed job was an append,
	// since a failed create left no data set. With no job, the URL is left as it is.
	private void checkExistingJobStatus() throws Exception {
		DataAnalysisJob job = getDataAnalysisJob();
		
		if(job != null) {
			JobStatus jobStatus = job.getStatus();
			if(jobStatus == JobStatus.PROCESSING) {
				_logger.error("Data Analysis job for [{}] is already in processing.", getName());
				throw new RuntimeException("Data Analysis job for [" + getName() + "] is already in processing.");
			} else if(jobStatus == JobStatus.RUNNING || jobStatus == JobStatus.QUEUED) {
				_logger.error("Data Analysis job for [{}] is already in DataConnect with status [{}].", getName(), jobStatus.name());
				throw new RuntimeException("Data Analysis job for [" + getName() + "] is already in DataConnect with status [" + jobStatus.name() + "].");
			} else if(jobStatus == JobStatus.COMPLETED) {
				setDataConnectAppendUrl();
			} else if(jobStatus == JobStatus.FAILED) {
				/** If the work was a create job then we will need to create a new dataset **/
				if(job.getJobType() == JobType.APPEND) {
					setDataConnectAppendUrl();
				}
			}
		}
	}

	private void setDataConnectAppendUrl() {
		_dataConnectJobUrl = DATACONNECT_APPEND_URI;	
	}
	
	// Prefers the job in the local tracker; otherwise it asks DataConnect through
	// getDataAnalysisJob. The table has at most one row, and startTime is an empty string when the
	// job has no time.
	@BrilabexServiceDefinition(
			name="GetDataAnalysisJobStatus",
			description="Return Data Analysis Job Status",
			category="DAD"
			)
	@BrilabexServiceResult(
			name="result",
			description="Data Analysis Job Status", 
			baseType="INFOTABLE", 
			aspects={"dataShape:DataAnalysisJobData"})
	public InfoTable GetDataAnalysisJobStatus() throws Exception {
		
		DataAnalysisJob job = DataAnalysisJobTracker.getJob(getName());
		if(job == null) {
			job = getDataAnalysisJob();
		}
		
		InfoTable result =InfoTableInstanceFactory.createInfoTableFromDataShape("DataAnalysisJobData");
		ValueCollection values = new ValueCollection();
		if(job != null) {
			values.put("name", new StringPrimitive(job.getJobName()));
			values.put("id", new LongPrimitive(job.getJobId()));
			values.put("status", new StringPrimitive(job.getStatus().name()));
			Instant startTime = job.getStartTime();
			values.put("startTime", new StringPrimitive(startTime == null ? "" : startTime.toString()));
			result.addRow(values);
		}
		
		return result;
	}
	
	// The tracker wins when it holds a job for this name. Otherwise it requests status with
	// includeAllJobs true and maxNumberOfJobs 1. A 404 means no data set exists and returns null
	// quietly; any other non-200 code is logged and also gives null.
	public DataAnalysisJob getDataAnalysisJob() throws Exception {
		
		if(DataAnalysisJobTracker.getJob(getName()) != null) {
			return DataAnalysisJobTracker.getJob(getName());
		}
		
		/** get all the dataset status from DataConnect **/
		JSONObject response = getAllJobStatusFromDataConnect(this.getName(), true, 1);
		
		/** always must have a status object **/
		JSONObject statusObj = response.getJSONObject("responseStatus");
		// The response must contain responseStatus with a statusCode, otherwise the JSON getters
		// throw JSONException to the caller.
		int statusCode = statusObj.getInt("statusCode");
		if(statusCode == STATUS_SUCCESS.httpCode()){
			JSONArray statusArr = response.getJSONArray("array");
			if(statusArr.length() > 0){
				/** the size will always be one because we specified maxNumberOfJobs = 1 **/
				return getDataConnectJob(statusArr.getJSONObject(0));
			}
		} else if(statusCode != STATUS_NOT_FOUND.httpCode()) {
			// Builds text such as "500 - Internal Server Error: detail", adding the errorMessage
			// part only when the response has that key.
			String errorMsg = statusCode + " - " + statusObj.getString("reasonPhrase") + (response.has("errorMessage") ? (": " + response.getString("errorMessage")) : "");
			_logger.error("Received error from DataConnect for job status: DataSetName: [{}] - [{}].", getName(), errorMsg);
		}
		
		return null;
	}
	
	// Reads resultId, the status from message, and jobType. QUEUED jobs keep queuedStartTime and
	// RUNNING jobs keep startTime. COMPLETED and FAILED jobs keep startTime plus runTime, or
	// startTime alone when runTime does not parse. Any other status returns null.
	private DataAnalysisJob getDataConnectJob(JSONObject dataConnectMsg) throws JSONException {
		Integer resultId = dataConnectMsg.getInt("resultId");
		JobStatus status = JobStatus.fromName(dataConnectMsg.getString("message"));
		JobType jobType = JobType.fromName(dataConnectMsg.getString("jobType"));
		
		Object queuedStartTime = dataConnectMsg.get("queuedStartTime");
		Object startTime = dataConnectMsg.get("startTime");
		Object runTime = dataConnectMsg.get("runTime");
		
		// Empty strings and unparseable text both give null. A parse failure is only logged as a
		// warning, so a bad time never stops the status lookup.
		Function<String, Instant> dtParser = (s) -> {
			if(StringUtilities.isNonEmpty(s)) {
				try {
					return Instant.parse(s);
				}catch(DateTimeParseException ex) {
					if(_logger.isWarnEnabled()) {
						_logger.warn("Failed to parse {} for DataSetName [{}] due to error: {}.", s, this.getName(), ex.getMessage());
					}
				}
			}
			return null;
		};
		
		// JSON null is mapped to an empty string before parsing, so a missing time becomes a null
		// Instant.
		Instant queuedStartTimeObj = dtParser.apply(queuedStartTime == JSONObject.NULL ? "" : (String) queuedStartTime);
		Instant startTimeObj =  dtParser.apply(startTime == JSONObject.NULL ? "" : (String) startTime);
		DataAnalysisJob job = null;
		if(status == JobStatus.QUEUED){
			job = new DataAnalysisJob(this.getName(), resultId, status, queuedStartTimeObj, jobType);
		}
		else if(status == JobStatus.RUNNING){
			job = new DataAnalysisJob(this.getName(), resultId, status, startTimeObj, jobType);
		}
		else if(status == JobStatus.COMPLETED ||  status == JobStatus.FAILED){
			Duration runTimeObj = null;
			try {
				// runTime is an ISO-8601 duration; "PT5M" added to startTime gives the moment five
				// minutes after the start. An empty or malformed value throws
				// DateTimeParseException, which leaves runTimeObj null.
				runTimeObj = Duration.parse(runTime == JSONObject.NULL ? "" : (String) runTime);
			}catch(DateTimeParseException e) {
				
			}
			
			// If startTime was null or unparsable, startTimeObj is null and the job keeps a null
			// time.
			job = new DataAnalysisJob(this.getName(), resultId , status, (runTimeObj == null || startTimeObj == null) ? startTimeObj : startTimeObj.plus(runTimeObj), jobType);
		}
		
		return job;
	}
	
	
	// The job is registered in the tracker before the task is queued, so a second Execute for this
	// entity is turned away at once. On any failure after this run's job is registered, including the
	// scheduler rejecting the task, the tracker entry is removed so that later runs are not blocked
	// by a job that never ran. The
	// error is rethrown as a JSON message tagged QUEUE_UNAVAILABLE.
	protected void scheduleProcessing(final HashMap<String, IPrimitiveType> userParams) throws Exception {
		// Set only after createNewJob succeeds. If createNewJob throws because another run is in
		// progress, the catch then leaves that run's tracker entry alone.
		boolean jobRegistered = false;
		
	    try {
	    	
	        //Create a new unique Id for the job
	        final long uniqueIdentifier = getNextUniqueId();
	        createNewJob(uniqueIdentifier);
	        jobRegistered = true;
	
	        // The task carries the caller's security context and the job id; the work itself
	        // happens in processDataAnalysis on a scheduler thread.
	        DataAnalysisExecutionTask task = new DataAnalysisExecutionTask(ThreadLocalContext.getSecurityContext(), uniqueIdentifier) {
	            @Override
	            public void doProcessing() throws Exception {
	                // userParams is captured as passed. processDataAnalysis removes the tracker
	                // entry in its finally block, which ends this job on the local side.
	                processDataAnalysis(userParams, uniqueIdentifier);
	            }
	        };
	
	        // The callback expects one task, tied to this task's id, and the task reports its
	        // logging through it.
	        TaskAggregatorCallback callback = new TaskAggregatorCallback("Data Analysis");
	        callback.setTaskId(task.getTaskId());
	        callback.incrementTasks();
	        task.setLoggingCallback(callback);
	        // A RejectedExecutionException from here reaches the catch below and gets the fixed
	        // rejected message instead of the exception text.
	        getScheduler().schedule(task);
	
	        _logger.info(ASYNC_DATA_ANALYSIS_START_MESSAGE + TASK_PREFIX+task.getTaskId());
	    }catch(Exception ex) {
	    	// The caller gets a RuntimeException whose message is this JSON, e.g.
	    	// {"messageKey":"QUEUE_UNAVAILABLE","message":"Data Analysis could not be started due
	    	// to error: ..."}, with the original exception as cause.
	    	JSONObject error = new JSONObject();
	    	error.put("messageKey", "QUEUE_UNAVAILABLE");
	    	
	    	if(ex instanceof RejectedExecutionException) {
	    		error.put("message", ASYNC_DATA_ANALYSIS_REJECTED_MESSAGE);
	    	}else {
	    		error.put("message", "Data Analysis could not be started due to error: " + ex.getMessage());
	    	}
	    	
	    	if(jobRegistered) {
	    		DataAnalysisJobTracker.deleteJob(getName());
	    	}
	    	
	    	_logger.error(error.toString());
	    	throw new RuntimeException(error.toString(), ex);
	    }

	}

	// Runs on the scheduler thread. It resolves the repository and makes the entity folder and a
	// per-run folder named by the id, then writes one CSV per mapped field. It zips the CSVs into
	// the entity folder, builds the request JSON and submits it. The first failure stops the
	// remaining steps and propagates.
	public void processDataAnalysis(HashMap<String, IPrimitiveType> userParams, long uniqueIdentifier) throws Exception, RuntimeException {
		
		try {

			_logger.debug("Begin Execution for [{}]", uniqueIdentifier);
	
			/** get the file repository **/
			FileRepositoryThing fileRepository = getFileRepository();
			
			/** check the folder hierarchy. If not exists then create it **/
			String entityLevelFolderName = createEntityFolderIfNotExist(fileRepository);
			
			//this will be used as job identifier and will be used as unique subfolder
			String tempFolderName = createAndGetExecutionFolder(fileRepository, entityLevelFolderName, uniqueIdentifier);
			
			// For entity "MyDad" and id 42 this is the relative path of folder 42 inside folder
			// MyDad, where all CSVs and payload.json go.
			String tempFolderRelativePath = PathUtilities.concatPaths(entityLevelFolderName, tempFolderName);
					
			/** Field name to CSV path **/
			Map<String, String> files = new HashMap<>(this._fieldMappingCollection.size());
					
			for(Map.Entry<String, FieldMapping> entry : this._fieldMappingCollection.entrySet()) {
				
				String field = null;
				try {
					// Each field gets its own required transaction. On failure it is marked
					// failed, and the finally still ends it. The exception is rethrown, so the
					// remaining fields and the submission are skipped.
					TransactionFactory.beginTransactionRequired();
					field = entry.getKey();
					String filePath = internalExecute(entry, userParams, fileRepository, tempFolderRelativePath);
					if(StringUtils.isNotEmpty(filePath))
						files.put(field, filePath);
					_logger.debug("*******Field [{}] Done*******", field);
				} catch(Exception exp) {
					try {
						TransactionFactory.failure();
					} catch(Exception e1) {
						_logger.error("Unable to rollback transaction : {}", exp.getMessage());
					}
					_logger.error("Execution failed for field [{}] [{}]. Encountered exception - [{}]", field, this.getName(), exp.getMessage(), exp);
					LogUtilities.logExceptionDetails(this.getClass(), exp, true);
					throw exp;
				} finally {
					try {
						TransactionFactory.endTransactionRequired();
					} catch (Exception e) {
						_logger.error("Unable to commit transaction : " + e.getMessage());
					}
				}
			}
			
			// Entity name and run id are joined with no separator, e.g. "MyDad42.zip". The archive
			// goes into the entity folder, not the run folder, matching the path built by
			// getRelativeURIPathToArchiveFile.
			final String archiveFileName = this.getName() + tempFolderName + ".zip";
			JSONObject requestJSON = null;
			
			try {
				//zip the field CSVs into the entity level folder
				fileRepository.CreateZipArchive(archiveFileName, entityLevelFolderName, StringUtils.join(files.values(), ','));
				_logger.debug("Created archive [{}] at [{}]", archiveFileName, entityLevelFolderName);
				
			} catch (Exception exp) {
				_logger.error("Exception creating archive for entity [{}]", exp.getMessage(), exp);
				LogUtilities.logExceptionDetails(this.getClass(), exp, true);
				throw new RuntimeException("Exception creating archive for entity "+this.getName(), exp);
			}
			
			//Build the DataConnect request JSON
			try {
				// The URI names the archive's location relative to the platform repository
				// directory. DataConnect receives that location instead of file content.
				String archiveFileLocationURI = getRelativeURIPathToArchiveFile(fileRepository, archiveFileName);
				requestJSON = getDataConnectRequestJSON(archiveFileLocationURI, files);
				
				_logger.info("requestJSON: {}", requestJSON.toString());
				
				// Stores the exact request body as payload.json in the run folder. Any failure
				// there is logged at debug and does not stop the submission.
				writePayloadToFileRepoForDebugPurposes(fileRepository, tempFolderRelativePath, requestJSON.toString());

			} catch(Exception ex) {
				_logger.error("Failed to create DataConnect Request JSON due to error: [{}]", ex.getMessage(), ex);
				throw new RuntimeException("Failed to create DataConnect Request JSON due to error:" + ex.getMessage(), ex);
			}

			//send the JSON to service
			JSONObject response = submitToDataConnect(requestJSON);
			_logger.info("Response from DataConnect: {}", response.toString());

		}finally {
			// Runs on success and on failure, so a failed run never leaves the entity blocked. The
			// next Execute then finds no local job and relies on DataConnect's reported status.
			DataAnalysisJobTracker.deleteJob(getName());
		}
	}

	private void writePayloadToFileRepoForDebugPurposes(FileRepositoryThing fileRepository, String path,
			String payload) {
		try {
			fileRepository.CreateTextFile(PathUtilities.concatPaths(path, "payload.json"), payload, true);
		}catch(Exception e) {
			_logger.debug("Could not write the payload to file repo for debug purposes [{}]", e.getMessage());
		}
	}

	protected String getRelativeURIPathToArchiveFile(FileRepositoryThing fileRepository, String archiveFileName) {
		String archiveFileAndDadName = PathUtilities.concatPaths(this.getName(), archiveFileName);
		String repoDirAndRepoName = PathUtilities.concatPaths(PlatformSettings.getRepositoryDirectoryName(), fileRepository.getName());
		String relativePathFromRepoDirToZipFile = PathUtilities.concatPaths(repoDirAndRepoName, archiveFileAndDadName);
		String uriHack = "file:///" + relativePathFromRepoDirToZipFile;
		_logger.info("Zip File URI [{}] for relative path [{}]", uriHack, relativePathFromRepoDirToZipFile);
		return uriHack;
	}
	
	// Posts to the base URL plus the current create or append path. 200, 201 and 202 count as
	// success; any other code goes to processError, which always throws. A successful response
	// must carry resultId and message for the log line, or a JSONException follows.
	protected JSONObject submitToDataConnect(JSONObject requestJSON) throws Exception {
		
		String dataConnectUrl = PlatformSubsystem.getSubsystemInstance().getDataConnectUrl();
		
		if (StringUtilities.isNullOrEmpty(dataConnectUrl))
			throw new InvalidRequestException("Base URL for DataConnect can not be empty.", STATUS_NOT_FOUND);

		
		JSONObject response = HttpUtilities.PostJSON(dataConnectUrl + this._dataConnectJobUrl, requestJSON, null, null,
				PlatformSubsystem.getDataConnectHeader(), false, false, TIME_OUT, null,
				null, null, null, null, null, null, true);
		
		/** always must have a status object **/
		JSONObject statusObj = response.getJSONObject("responseStatus");
		int statusCode = statusObj.getInt("statusCode");
		
		if(statusCode != STATUS_SUCCESS.httpCode() && statusCode != STATUS_CREATED.httpCode() && statusCode != STATUS_ACCEPTED.httpCode()){
			processError(response, statusObj);
		}
		
		_logger.info("Data for [{}] was successfully submitted to DataConnect. Job Id: {}, status: {}.", this.getName(),  Integer.valueOf(response.getInt("resultId")), response.getString("message"));
		
		return response;
	}
	
	// Checks the data set name before the base URL, both with STATUS_NOT_FOUND, then loads the
	// status JSON with a GET through LoadJSON and logs the whole response.
	protected JSONObject getJobStatusFromDataConnect(String dataSetName, Boolean includeAllJobs, Integer maxNumberOfJobs) throws Exception {
		String dataConnectUrl = PlatformSubsystem.getSubsystemInstance().getDataConnectUrl();
		
		if (StringUtilities.isNullOrEmpty(dataSetName))
			throw new InvalidRequestException("Data Set Name can not be empty.", STATUS_NOT_FOUND);
		
		if (StringUtilities.isNullOrEmpty(dataConnectUrl))
			throw new InvalidRequestException("Base URL for DataConnect can not be empty.", STATUS_NOT_FOUND);
		
		String reqUrl = getStatusURL(dataConnectUrl, dataSetName, includeAllJobs, maxNumberOfJobs);
		
		JSONObject response = HttpUtilities.LoadJSON(reqUrl, null, null,
				PlatformSubsystem.getDataConnectHeader(), false, false, TIME_OUT, null,
				null, null, null, null, null, null, true);
		_logger.info("Response from DataConnect: {}", response.toString());
		return response;
	}

	// A null includeAllJobs counts as false, and a null maxNumberOfJobs omits the query. With base
	// B, name "my set", true and 1, the result is B +
	// "/status/dataset/my%20set/all?maxNumberOfJobs=1", because the path-segment escaper encodes
	// the space.
	protected String getStatusURL(String dataConnectUrl, String dataSetName, Boolean includeAllJobs, Integer maxNumberOfJobs) {
		
		if(includeAllJobs == null)
			includeAllJobs = false;
		
		/** escape the data set name as a URL path segment **/
		Escaper escaper = UrlEscapers.urlPathSegmentEscaper();
		String escapedName = escaper.escape(dataSetName);	
		
		return dataConnectUrl + DATACONNECT_STATUS_URI + escapedName + (includeAllJobs ? "/all" : "") + (maxNumberOfJobs == null ? "" : ("?maxNumberOfJobs=" + maxNumberOfJobs));
	}
	
	// Public wrapper that passes all three arguments through unchanged.
	public JSONObject getAllJobStatusFromDataConnect(String dataSetName, Boolean includeAllJobs, Integer maxNumberOfJobs) throws Exception {
		return getJobStatusFromDataConnect(dataSetName, includeAllJobs, maxNumberOfJobs);
	}
	
	// Same status call with includeAllJobs forced to false, so the "/all" suffix is left off.
	public JSONObject getPendingOrRunningJobStatusFromDataConnect(String dataSetName, Integer maxNumberOfJobs) throws Exception {
		return getJobStatusFromDataConnect(dataSetName, false, maxNumberOfJobs);
	}
	
	// Never returns normally. 400, 403, 404 and 409 become an InvalidRequestException carrying
	// that status and the server's reason and message. Other codes become a RuntimeException with
	// a generic message, and the full response is logged first.
	private void processError(JSONObject response, JSONObject statusObj) throws JSONException, InvalidRequestException {
		StringBuilder errorMsg = new StringBuilder("Failed to submit to DataConnect: ");
			
			if(_logger.isErrorEnabled()){
				_logger.error(errorMsg.toString() + "{}", response.toString());
			}
			
			int statusCode = statusObj.getInt("statusCode");
			if(statusCode == STATUS_BAD_REQUEST.httpCode() || statusCode == STATUS_FORBIDDEN.httpCode() || 
					statusCode == STATUS_NOT_FOUND.httpCode() || statusCode == STATUS_CONFLICT.httpCode()){
				errorMsg.append(statusCode + " - " + statusObj.getString("reasonPhrase") + (response.has("errorMessage") ? (": " + response.getString("errorMessage")) : ""));
				throw new InvalidRequestException(errorMsg.toString(), StatusCode.fromHttpCode((short)statusCode));
			} else {
				errorMsg.append("DataConnect was unable to process request.");
				throw new RuntimeException(errorMsg.toString());
			}
	}

	// Checks the source type, resolves the entity and its things, and requires at least one thing.
	// It fetches the data by service call or property read and writes it to the field's CSV.
	// Result keys map CSV column roles (id, value, timestamp) to names in the fetched rows.
	protected String internalExecute(Entry<String, FieldMapping> fieldMappingEntry, Map<String, IPrimitiveType> userParams, FileRepositoryThing fileRepository, String tempFolderRelativePath) throws Exception {
		String field = fieldMappingEntry.getKey();
		FieldMapping fm = fieldMappingEntry.getValue();

		_logger.debug("Field [{}] Begin Executing", field);
		
		FieldDataSource ds = fm.getFieldDataSource();
		String dataSourceEntityName = ds.getEntityReference().getName();
		BrilabexRelationshipTypes dataSourceEntityType = ds.getEntityReference().getType();
		if (!ArrayUtils.contains(ACCEPTED_TYPES, dataSourceEntityType)) {
			_logger.error("Invalid service mapping entity type [{}]", dataSourceEntityType.name());
			throw new RuntimeException("Invalid service mapping entity Type " + dataSourceEntityType.name()) ;
		}
		
		// The entity is looked up by name alone. It must be an IServiceProvider, otherwise the
		// final else below reports that the entity could not be found.
		RootEntity dsEntityObject = BrilaBexEntityManager.getInstance().getEntityByName(ds.getEntityReference().getName());
		
		if(dsEntityObject != null && dsEntityObject instanceof IServiceProvider) {
			
			_logger.debug("Field [{}] Found entity [{}][{}] mapped", field, dsEntityObject.getEntityTypeAsString(), dsEntityObject.getName());
			
			EntityReferenceCollection implementingThings = getImplementingThings(dataSourceEntityType, dsEntityObject); 
			if(implementingThings == null || implementingThings.size() == 0) {
				_logger.error("[{}] No Implementing things found for [{}][{}]", field, dataSourceEntityType.name(), dataSourceEntityName);
				throw new RuntimeException("No Implementing things found for [" + field + "][" + dataSourceEntityType.name() + "][" + dataSourceEntityName + "]");
			} else {
				InfoTable results = null;
				Map<String, String> resultKeys = null;
				if(ds instanceof ServiceMapping) {
					ServiceMapping sm = (ServiceMapping) ds;
					String serviceName = sm.getName();
					
					_logger.debug("Field [{}] Found Service mapping [{}]", field, serviceName);
					
					_logger.debug("Field [{}] Getting params for Service [{}]",field, serviceName);
					ValueCollection serviceInputParams = getServiceParameters(field, sm, dsEntityObject, userParams);
					
					boolean addDefaultIDKey = false;
					// Copied so that adding the default id to it leaves the stored mapping
					// unchanged. addDefaultIDKey then makes getServiceDataForThings add a name
					// column filled with each thing's name.
					resultKeys = new HashMap<>(fm.getResultMappingCollection());
					if(!resultKeys.containsKey("id")){
						_logger.info("Field [{}][{}] No key mapping found for [id]. Id will be mapped to name", field, serviceName);
						resultKeys.put("id", DEFAULT_ID_PROPERTY_NAME);
						addDefaultIDKey = true;
					}
					results = getServiceDataForThings(implementingThings, serviceName, serviceInputParams, addDefaultIDKey);
				}else if(ds instanceof PropertyMapping) {
					PropertyMapping pm = (PropertyMapping) ds;
					String propertyName = pm.getName();
					
					_logger.debug("Field [{}] Found Property mapping [{}]", field, propertyName);
					
					// The primary key field gets an id-only CSV listing thing names. Every other
					// property field gets id and value columns, matching pkIndex 0 and valueIndex
					// 1 in getDADFeatures.
					if(field.equals(getPrimaryKeyFieldName())) {
						_logger.debug("Field [{}] found to be ID field", field);
						resultKeys = new HashMap<>(1);
						resultKeys.put("id", DEFAULT_ID_PROPERTY_NAME);
					}else {
						_logger.debug("Field [{}] ID property name [{}]", field, DEFAULT_ID_PROPERTY_NAME);
						resultKeys = new HashMap<>(2);
						resultKeys.put("id", DEFAULT_ID_PROPERTY_NAME);
						resultKeys.put("value", propertyName);
					}
					results = getPropertyDataForThings(implementingThings, resultKeys);
				}else {
					_logger.error("Unrecognized data source for field [{}]", field);
					throw new RuntimeException("Unrecognized data source for field " + field);
				}
			
				return writeToFile(field, results, fileRepository, tempFolderRelativePath, resultKeys);
			}
		}else {
			_logger.error("Could not find the entity mapped to data source [{}]", field);
			throw new RuntimeException("Could not find the entity mapped to data source : " + field);
		}
	}
	
	// With no parameter mappings, returns an empty collection. Otherwise each parameter gets a
	// value from getParamValue. A parameter fed by a service first has its whole nested chain
	// flattened and executed, and the chain's top result then becomes that parameter's value.
	protected ValueCollection getServiceParameters(String field, ServiceMapping sm, RootEntity rootEntity, Map<String, IPrimitiveType> userParams) throws Exception {
		
		ValueCollection params = new ValueCollection();
		/** Nothing to do **/
		if(sm.getParameters() == null) {
			_logger.debug("Field [{}] Service [{}] No parameter expected", field, sm.getName());
			return params;
		}
		
		String serviceName = sm.getName();
		ServiceDefinition serviceDef = getServiceDefinition(rootEntity, serviceName);
		
		Map<ServiceMapping, IPrimitiveType> nestedServiceResult = null;
		
		for(Map.Entry<String, ParameterMapping> entry : sm.getParameters().entrySet()) {
			ParameterMapping parameter = entry.getValue();
			if(parameter.getServiceMapping() != null){
				ServiceMapping nestedService = parameter.getServiceMapping();
				Deque<ServiceMapping> serviceStack = new ArrayDeque<>();
				serviceStack.push(nestedService);
				_logger.debug("Field [{}] Pushed nested service [{}][{}]", field, nestedService.getEntityReference().getName(), nestedService.getName());
				parseNestedServiceMappings(nestedService, serviceStack);
				// nestedServiceResult is replaced for every service-fed parameter; the previous
				// map stays referenced but is only read again for parameters that have a service
				// mapping.
				nestedServiceResult = executeNestedServiceMappings(serviceStack, userParams);
				
				// Inner results of the chain were consumed while executing; only the outermost
				// nested service's result should remain, and without it the parameter cannot be
				// filled.
				if(!nestedServiceResult.containsKey(nestedService) || nestedServiceResult.get(nestedService) == null) {
					_logger.error("Field [{}] Could not execute service [{}]", field, nestedService.getName());
					throw new RuntimeException("Could not execute service [" + nestedService.getName() + "] for field [" + field + "]");
				}
			}
			
			BaseTypes paramType = getTargetBaseType(entry, serviceDef);
			Map.Entry<String, IPrimitiveType> param = getParamValue(entry, userParams, nestedServiceResult, paramType);
			
			_logger.debug("Field [{}] Service [{}] Parameter [{}] Value [{}]", field, serviceName, param.getKey(), param.getValue() == null ? null : param.getValue().getStringValue());
			params.put(param.getKey(), param.getValue());
		}
		return params; 
	}
	
	// Pushes nested services depth-first. Because push adds to the head and pop takes from it, the
	// deepest service runs first. If A's parameter comes from B and B's from C, the stack holds C,
	// B, A and pops C first, so C's result exists before B's parameters are built.
	protected void parseNestedServiceMappings(ServiceMapping sm, Deque<ServiceMapping> serviceStack) {
		if(sm.getParameters() != null) {
			for(Map.Entry<String, ParameterMapping> pm : sm.getParameters().entrySet()) {
				if(pm.getValue().getServiceMapping() != null) {
					ServiceMapping nestedService = pm.getValue().getServiceMapping();
					serviceStack.push(nestedService);
					_logger.debug("**Pushed nested service [{}][{}]", nestedService.getEntityReference().getName(), nestedService.getName());
					parseNestedServiceMappings(nestedService, serviceStack);
				}
			}
		}
	}
	
	// Pops and runs each service in turn. Each one's parameters are resolved from user parameters
	// and the results gathered so far; getParamValue removes a result once used. A non-INFOTABLE
	// result is read by the definition's result name, while an INFOTABLE result is wrapped whole.
	// Any failure is wrapped in a RuntimeException.
	protected Map<ServiceMapping, IPrimitiveType> executeNestedServiceMappings(Deque<ServiceMapping> serviceStack, Map<String, IPrimitiveType> userParams) throws Exception {
		_logger.debug("**Executing nested services stack [{}]", serviceStack.size());
		Map<ServiceMapping, IPrimitiveType> nestedServiceResults = new HashMap<>();
		while(serviceStack.size() > 0) {
			ServiceMapping sm = serviceStack.pop();
			
			_logger.debug("Nested Service [{}][{}] Popped and executing", sm.getEntityReference().getName(), sm.getName());
			
			RootEntity rootentity = BrilaBexEntityManager.getInstance().getEntityByName(sm.getEntityReference().getName());
			
			if(rootentity == null || !(rootentity instanceof IServiceProvider)) {
				_logger.error("Nested Service [{}] Could not find the entity mapped", sm.getName());
				throw new RuntimeException("Could not find the entity mapped to service : " + sm.getName());
			}
			
			String serviceName = sm.getName();
			ServiceDefinition serviceDef = getServiceDefinition(rootentity, serviceName);
			
			ValueCollection params = new ValueCollection();
			if(sm.getParameters() != null) {
				for(Map.Entry<String, ParameterMapping> pm : sm.getParameters().entrySet()) {
					BaseTypes paramBaseType = getTargetBaseType(pm, serviceDef);
					Map.Entry<String, IPrimitiveType> param = getParamValue(pm, userParams, nestedServiceResults, paramBaseType);
					_logger.debug("Nested Service [{}] parameter [{}] = [{}]", serviceName, param.getKey(), param.getValue() == null ? null : param.getValue().getStringValue());
					params.put(param.getKey(), param.getValue());
				}
			}
			
			try {
				IServiceProvider serviceProvider = (IServiceProvider) rootentity;
				InfoTable result = serviceProvider.processServiceRequest(serviceName, params);
				// A null or empty table is treated as a failed execution here and rethrown by the
				// catch below, since an outer parameter needs a value.
				if(result == null || result.getRowCount() == 0) {
					_logger.error("Nested Service execution [{}] return null or empty result", serviceName);
					throw new RuntimeException("Service execution [" + serviceName + "] return null or empty result");
				}else {
					
					String resultName = serviceDef.getResultType().getName();
					BaseTypes resultType = serviceDef.getResultType().getBaseType();
					
					_logger.debug("Nested Service [{}] expected result name [{}]", serviceName, resultName);
					_logger.debug("Nested Service [{}] expected result type [{}]", serviceName, resultType.name());
					
					IPrimitiveType resultPrimitive = null;
					if(resultType != BaseTypes.INFOTABLE) { 
						resultPrimitive = result.getRowValue(resultName);
					} else {
						resultPrimitive = (IPrimitiveType) new InfoTablePrimitive(result);
					}
					
					if(resultPrimitive == null){
						_logger.error("Nested Service execution [{}] result returned null for result param name [{}]", serviceName, resultName);
						throw new RuntimeException("Service execution [" + serviceName + "] result returned null for result param name [" + resultName + "]");
					}
					
					// The returned primitive must have the base type declared by the service
					// definition; a mismatch stops the chain instead of passing a wrongly typed
					// value upward.
					if(resultPrimitive.getBaseType() != resultType){
						_logger.error("Nested Service execution [{}] did not return correct result type. Expected type [{}] but got [{}]", serviceName, resultType.name(), resultPrimitive.getBaseType().name());
						throw new RuntimeException("Service execution [" + serviceName + "] did not return correct result type. Expected type [" + resultType.name() +"] but got [" + resultPrimitive.getBaseType().name() + "]");
					}
					
					nestedServiceResults.put(sm, resultPrimitive);
					_logger.debug("Nested Service [{}] [{}] Executed - Result [{}]", sm.getEntityReference().getName(), serviceName, resultPrimitive.getStringValue());
				}
			} catch (Exception e) {
				_logger.error("Exception executing service [{}] [{}] [{}]", sm.getEntityReference().getName(), serviceName, e.getMessage(), e);
				LogUtilities.logExceptionDetails(this.getClass(), e, true);
				throw new RuntimeException(e);
			}
		}
		
		return nestedServiceResults;
	}
	
	// Checks sources in order: a nested service result, then the user value under the alias (or
	// under the name when the alias is null), then the default converted to the target type, else
	// null. A value of another base type is converted through its string form, e.g. string "5" for
	// an INTEGER parameter becomes integer 5.
	protected Map.Entry<String, IPrimitiveType> getParamValue(Map.Entry<String, ParameterMapping> pm,
															  Map<String, IPrimitiveType> userParams,
															  Map<ServiceMapping, IPrimitiveType> nestedServiceResults,
															  BaseTypes targetFieldType ) throws Exception {
		String paramName = pm.getKey();
		String paramAlias = pm.getValue().getAlias();
		Object paramDefaultValue = pm.getValue().getDefaultValue();
		IPrimitiveType paramValue = null;
		
		if(pm.getValue().getServiceMapping() == null) {
			if(paramAlias != null) {
				if(userParams.containsKey(paramAlias))
					paramValue = userParams.get(paramAlias);
			}else {
				if(userParams.containsKey(paramName))
					paramValue = userParams.get(paramName);
			}
		} else {
			ServiceMapping nestedService = pm.getValue().getServiceMapping();
			if(nestedServiceResults != null && nestedServiceResults.containsKey((nestedService))) {
				IPrimitiveType result = nestedServiceResults.get(nestedService);
				// Removing the consumed result means one nested execution feeds exactly one
				// parameter, and a service used twice must appear twice on the stack.
				nestedServiceResults.remove(nestedService);
				paramValue = result;
			} else {
				_logger.error("Exception getting Value for paramater [{}] from nested service [{}]...", paramName, nestedService.getName());
			}
		}
		
		if(paramValue == null) {
			if(paramDefaultValue != null) {
				
				// Without a known target type the default is passed as a string, and the later
				// type check is skipped because targetFieldType is null.
				if(targetFieldType != null) {
					paramValue = BaseTypes.ConvertToPrimitive(paramDefaultValue, targetFieldType);
				} else {
					paramValue = new StringPrimitive(String.valueOf(paramDefaultValue));
				}
			} else {
				_logger.info("No Value (default or runtime) found for paramater [{}], passing null", paramName);
				paramValue = null;
			}
		}
		
		//check other types
		if((paramValue != null) && (targetFieldType != null) && (paramValue.getBaseType() != targetFieldType)) {
			try {
				_logger.debug("Parameter [{}] expected base type [{}] but is [{}]. Attemping to convert.", paramName, targetFieldType.name(), paramValue.getBaseType().name());
				
				paramValue = BaseTypes.ConvertToPrimitive(paramValue.getStringValue(), targetFieldType);
				_logger.debug("Parameter [{}] Converted to target base type [{}]", paramValue.getBaseType().name());
			} catch (Exception exp) {
				LogUtilities.logExceptionDetails(this.getClass(), exp, true);
				_logger.error("Parameter [{}] value type expected as [{}] but found [{}]. Conversion exception [{}]", paramName, targetFieldType.name(), paramValue.getBaseType().name(), exp.getMessage());
				throw new RuntimeException("param [" + paramName + "] value type expected as [" + targetFieldType.name() + "] but found [" + paramValue.getBaseType().name() + "]. Conversion exception", exp);
			}
		}
		
		return new AbstractMap.SimpleEntry<>(paramName, paramValue);
	}

	// An explicit base type on the mapping wins. Otherwise the service definition's parameter type
	// is used, and the result is null when neither exists. getParamValue then skips conversion.
	private BaseTypes getTargetBaseType(Entry<String, ParameterMapping> pm, ServiceDefinition serviceDef) {
		BaseTypes paramBaseType = null;
		
		if(pm.getValue().getBaseType() != null) {
			paramBaseType = pm.getValue().getBaseType();
		} else {
			FieldDefinition targetFieldDef = serviceDef != null ? serviceDef.getParameters().get(pm.getKey()) : null;
			paramBaseType = targetFieldDef != null ? targetFieldDef.getBaseType() : null;
		}
		return paramBaseType;
	}
	
	// A template is resolved to all its implementing things and a shape to its implementing
	// things. A single thing is wrapped in a one-element collection. Lookup errors are rethrown as
	// RuntimeException, so a null result means no things were returned.
	protected EntityReferenceCollection getImplementingThings(BrilabexRelationshipTypes entityType, RootEntity rootEntity) {
		EntityReferenceCollection things = null;
		//Templates and shapes resolve to their implementing things
		if(entityType == BrilabexRelationshipTypes.ThingTemplate) {
			ThingTemplate template = (ThingTemplate) rootEntity;
			try {
				things = ThingTemplateUtilities.getAllImplementingThings(template);
			} catch (Exception e) {
				_logger.error("Error getting implementing things for template [{}]", template.getName());
				throw new RuntimeException("Error getting implementing things for template [" + template.getName() + "]", e);
			}
		} else if(entityType == BrilabexRelationshipTypes.ThingShape) {
			ThingShape thingshape = (ThingShape) rootEntity;
			try {
				things = ThingShapeUtilities.getImplementingThings(new EntityReference(thingshape));
			} catch (Exception e) {
				_logger.error("Error getting implementing things for thingshape [{}]", thingshape.getName());
				throw new RuntimeException("Error getting implementing things for thingshape [" + thingshape.getName() + "]", e);
			}
		} else {
			//it is a single thing just make an entity reference and add the thing into it
			things = new EntityReferenceCollection();
			things.add(new EntityReference(rootEntity));
		}
		
		if(things != null) {
			_logger.debug("Found [{}] implementing things for [{}][{}]", things.size(), entityType.name(), rootEntity.getName());
		} else {
			_logger.warn("No Implementing things found for [{}][{}]", entityType.name(), rootEntity.getName());
		}
		
		return things;
	}

	// Calls the same service with the same parameters on each visible thing and appends all result
	// rows into one table. Missing or invisible things are logged and skipped, but a service
	// failure on any thing aborts the whole field.
	protected InfoTable getServiceDataForThings(EntityReferenceCollection things, String dataSourceServiceName, ValueCollection inputParams, boolean addDefaultIdKey) throws Exception {
		InfoTable fieldData = new InfoTable();
		
		_logger.debug("Executing Service [{}]", dataSourceServiceName);
		FieldDefinition idField = null;
		
		if(addDefaultIdKey) 
			idField = new FieldDefinition(DEFAULT_ID_PROPERTY_NAME, BaseTypes.STRING);
		
		for(EntityReference entityRef : things) {
			Thing thing = ThingManager.getInstance().getEntity(entityRef.getEntityName());
			if(thing != null && thing.isVisible()) {
				try {
					InfoTable result = thing.processServiceRequest(dataSourceServiceName, inputParams);
					
					//if the default key is required because it is not present in the result then add the id field  
					// and populate it with thing names...
					if(addDefaultIdKey) {
						// The same name field definition is added to each thing's result, and
						// every row gets that thing's name, so rows from different things stay
						// distinguishable in the id column.
						result.addField(idField);
						IPrimitiveType pval = getPropertyValue(thing, DEFAULT_ID_PROPERTY_NAME);
						for(ValueCollection row  : result.getRows())
							row.put(DEFAULT_ID_PROPERTY_NAME, pval);
					}
					
					fieldData.addRowsFrom(result, false);
				} catch (Exception e) {
					_logger.error("Exception runnning service [{}] on thing [{}] - [{}]", dataSourceServiceName, thing.getName(), e.getMessage());
					LogUtilities.logExceptionDetails(this.getClass(), e, true);
					throw e;
				}
				
			} else {
				_logger.error("Thing null for thing name [{}]", entityRef.getEntityName());
			}
		}
		
		_logger.debug("Got [{}] results to write", fieldData.getRowCount());
		
		return fieldData;
	}
	
	// Builds one row per visible thing. Each mapped property value is stored under the property
	// name, which is the key writeToFile later reads through the same mapping values. A read
	// failure is logged and that thing is left out instead of aborting the field.
	protected InfoTable getPropertyDataForThings(EntityReferenceCollection things, Map<String, String> keys) throws Exception {
		InfoTable fieldData = new InfoTable();
		String propertyName = null;
		for(EntityReference entityRef : things) {
			Thing thing = ThingManager.getInstance().getEntity(entityRef.getEntityName());
			
			if(thing != null && thing.isVisible()) {
				try {
					ValueCollection row = new ValueCollection();
					for(Map.Entry<String, String> entry : keys.entrySet()){
						propertyName = entry.getValue();
						_logger.debug("Getting property value [{}]", propertyName);
						IPrimitiveType pval = getPropertyValue(thing, propertyName);
						row.put(propertyName, pval);
					}
					fieldData.addRow(row);
				} catch (Exception e) {
					_logger.error("exception getting property [{}] on thing [{}] - [{}]", propertyName, thing.getName(), e.getMessage());
					LogUtilities.logExceptionDetails(this.getClass(), e, true);
				}
				
			} else {
				_logger.error("Thing null for thing name [{}]", entityRef.getEntityName());
			}
		}
		
		_logger.debug("Got [{}] results to write", fieldData.getRowCount());
		
		return fieldData;
	}

	// Checks PropertyRead permission for the current thread's security context before reading. It
	// is used both for mapped properties and for the name added to service results.
	protected IPrimitiveType getPropertyValue(Thing thing, String propertyName) throws Exception {
		thing.checkRunTimeAuthorization(PermissionTypes.PropertyRead, propertyName, ThreadLocalContext.getSecurityContext(), false);
		return thing.getPropertyValue(propertyName);
	}
	
	
	// The empty CSV is created first, so a field with no rows still yields a file path for the
	// archive. Columns follow id, value, timestamp order, matching indexes 0, 1 and 2 in
	// getDADFeatures; no header row is written. Example: mapping {id: name, value: temp} and a row
	// name=pump1, temp=3.5 gives "pump1","3.5".
	protected String writeToFile(String fieldName,
								 InfoTable result,
								 FileRepositoryThing fileRepository,
								 String tempFolderRelativePath,
								 Map<String, String> resultMapping) throws Exception {
		
		String relativeFilePath = createCSV(fileRepository, tempFolderRelativePath, fieldName);
		
		if(result == null || result.getRowCount() == 0) {
			_logger.warn("No data rows written for field [{}]. Empty CSV.", fieldName);
			return relativeFilePath;
		}
		String idkey = getResultKey(resultMapping, "id");
		String valueKey = getResultKey(resultMapping, "value");
		String timestampKey = getResultKey(resultMapping, "timestamp");
		
		// Service mappings get a default id earlier in internalExecute, so this only throws when a
		// stored mapping sets id to an empty name.
		if(StringUtilities.isNullOrEmpty(idkey)) {
			_logger.error("[{}] - No result mapping found for ID", fieldName);
			throw new RuntimeException("[" + fieldName + "] - No result mapping found for ID");
		}
		
		List<String[]> lines = new ArrayList<>(result.getRowCount());
		
		// A timestamp without a value mapping falls through to the id-only branch, because the
		// value column must sit at index 1 before a timestamp can occupy index 2.
		if(valueKey != null && timestampKey != null) {
			for(HashMap<String, IPrimitiveType> row : result.getRows()) {
				String[] r = new String[3];
				r[0] = getKeyValue(row, idkey);
				r[1] = getKeyValue(row, valueKey);
				r[2] = getKeyValue(row, timestampKey);
				lines.add(r);
			}
		}else if(valueKey != null) {
			for(HashMap<String, IPrimitiveType> row : result.getRows()) {
				String[] r = new String[2];
				r[0] = getKeyValue(row, idkey);
				r[1] = getKeyValue(row, valueKey);
				lines.add(r);
			}
		}else {
			for(HashMap<String, IPrimitiveType> row : result.getRows()) {
				String[] r = new String[1];
				r[0] = getKeyValue(row, idkey);
				lines.add(r);
			}
		}
		
		if(lines.size() > 0) {
			writeCSV(lines, fileRepository, relativeFilePath);
			return relativeFilePath;
		} else {
			_logger.info("No data rows written for field [{}]. Empty CSV", fieldName);
			return relativeFilePath;
		}
		
	}
	
	// A missing column becomes an empty cell instead of failing. Date-time values are rewritten
	// into the shared ISO UTC format.
	private String getKeyValue(HashMap<String, IPrimitiveType> row, String key) {
		IPrimitiveType v = row.get(key);
		if(v == null)
			return "";
		if(v instanceof DatetimePrimitive) {
			return formatDateTimeInISO(v.getStringValue());
		}
		return v.getStringValue();
	}
		
	// Parses the platform's string form and prints it with the UTC ISO formatter. Empty input or a
	// parse error gives an empty string, and the error is logged, so one bad timestamp does not
	// stop the file.
	protected static String formatDateTimeInISO(String dateAsString) {
		if(StringUtils.isNotEmpty(dateAsString)) {
			try {
				return _jodaISOFormatter.print(_jodaISOFormatter.parseDateTime(dateAsString));
			}catch(Exception exp) {
				_logger.error("Error convering date string to ISO Format [{}] - [{}]", dateAsString, exp.getMessage(), exp);
				return "";
			}
		} else {
			return "";
		}
	}
	
	// The file is named after the field inside the run folder. The existence check is repeated
	// under the instance lock, so concurrent callers on this instance create it only once.
	private String createCSV(FileRepositoryThing fileRepository, String tempFolderRelativePath, String fieldName) throws Exception {
		
		String relativeFilePath = PathUtilities.concatPaths(tempFolderRelativePath, fieldName + ".csv");
		
		if(!fileRepository.fileExists(relativeFilePath)) {
			synchronized(this) {
				if(!fileRepository.fileExists(relativeFilePath)) {
					fileRepository.CreateTextFile(relativeFilePath, "", true);
					_logger.debug("Field [{}] Created CSV file [{}]", fieldName, relativeFilePath);
				}
			}
		}

		return relativeFilePath;
	}
	
	// Opens the repository file in append mode to add to the empty file made by createCSV.
	// CSVWriter with defaults separates by commas and wraps each value in double quotes. The
	// repository's own close runs in finally even when writing fails.
	private void writeCSV(List<String[]> rows, FileRepositoryThing fileRepository, String relativeFilePath) throws Exception {
		
		FileOutputStream fos = null;
		try {
			fos = fileRepository.openFileForWrite(relativeFilePath, FileMode.APPEND);
			
			try (OutputStreamWriter writer = new OutputStreamWriter(fos)) {
				 try (CSVWriter csvwriter = new CSVWriter(writer);) {
					 csvwriter.writeAll(rows);
				}
			}
			_logger.debug("CSV [{}] Wrote [{}] lines", relativeFilePath, rows.size());
		} finally {
			if(fos != null) {
				fileRepository.closeOutputStream(fos);
			}
		}
		
	}
	
	// Returns null both for a missing key and for an empty mapped name, so callers treat the two
	// alike when choosing columns.
	private String getResultKey(Map<String, String> resultsMapping, String keyName) {
		if(resultsMapping.containsKey(keyName) && StringUtils.isNotEmpty(resultsMapping.get(keyName))) {
			return resultsMapping.get(keyName);
		}else {
			return null;
		}
	}
	
	// The entity-level folder is named after this entity and reused across runs. The check is
	// repeated under the instance lock before creating it.
	private String createEntityFolderIfNotExist(FileRepositoryThing fileRepository) throws Exception {

		String entityLevelFolderName = this.getName();
	 	if(!fileRepository.fileExists(entityLevelFolderName)) {
	 		synchronized (this) {
	 			if(!fileRepository.fileExists(entityLevelFolderName)){
	 				fileRepository.CreateFolder(entityLevelFolderName);
	 			}
	 		}
	 	}
	 	return entityLevelFolderName;
	}
	
	// The run folder is named by the job id, so concurrent or repeated runs write to separate
	// folders. A false result from the repository is turned into an exception naming its root
	// path.
	private String createAndGetExecutionFolder(FileRepositoryThing fileRepository, String parentFolderName, long uniqueIdentifier) throws Exception {
		
		String tempFolderName = String.valueOf(uniqueIdentifier);
		boolean created = fileRepository.CreateFolderInParent(parentFolderName, tempFolderName);

		if(!created) {
			_logger.error("Could not create destination folder on path [{}]", fileRepository.getRootPath());
			throw new RuntimeException("Could not create destination folder on path " + fileRepository.getRootPath());
		}
		
		_logger.debug("Created Unique folder for job [{}]", tempFolderName);
		return tempFolderName;
	}
	
	/**
	 * Returns a unique id by incrementing a seed that starts at the current time in milliseconds.
	 * @return the next unique id
	 */
	private long getNextUniqueId() {
	    //Reset the seed to the current time once it reaches Long.MAX_VALUE
		if(TIMESTAMP_SEED.longValue() == Long.MAX_VALUE) {
	        // Restarts from the current time only when the seed has reached exactly
	        // Long.MAX_VALUE, so the following increment cannot overflow.
	        TIMESTAMP_SEED.set(System.currentTimeMillis());
	    }
	    return TIMESTAMP_SEED.incrementAndGet();
	}
	
	// Reads the configured data shape on each call and returns the first primary-key field in the
	// shape's iteration order, or null when the shape has none.
	private String getPrimaryKeyFieldName() {
		String dataShapeName = (String)this.getConfigurationData().getValue("Settings", "dataShape");
		DataShape datashape = DataShapeManager.getInstance().getEntityDirect(dataShapeName);
		for(FieldDefinition fieldDef: datashape.getFields().values()) {
			if(fieldDef.isPrimaryKey()) 
				return fieldDef.getName();
		}
		return null;
	}
	
	// An empty or missing setting selects the default repository, and the found thing is cast to
	// FileRepositoryThing.
	private FileRepositoryThing getFileRepository() {
		String fileRepositoryName = (String)this.getConfigurationData().getValue("Settings", "fileRepository");		
		if(StringUtils.isEmpty(fileRepositoryName)) 
			fileRepositoryName = DEFAULT_FILEREPOSITORY_NAME;

		return (FileRepositoryThing)ThingUtilities.findThing(fileRepositoryName);
	}
	
	// Reads the common entity fields first, then the mappings from the dataAnalysisDefinition key.
	// Any exception is returned as an exceptionally completed future instead of being thrown.
	public static CompletableFuture<DataAnalysisDefinition> fromJSON(JSONObject jsonObject, SerializationOptions options) {
		try {
			DataAnalysisDefinition entity = new DataAnalysisDefinition();
			entity.readRootEntityFromJSON(jsonObject, options);
		
			entity._fieldMappingCollection = FieldMappingCollection.fromJSON(jsonObject.getJSONObject("dataAnalysisDefinition"));

			return CompletableFuture.completedFuture(entity);
		}catch(Exception e) {
			return SerializationUtilities.createExceptionalFuture(e);
		}
	}
	
	// Same as fromJSON, reading the mappings from the dataAnalysisDefinition child element.
	public static CompletableFuture<DataAnalysisDefinition> fromXML(Element element, SerializationOptions options) {
		try {
			DataAnalysisDefinition entity = new DataAnalysisDefinition();
			entity.readRootEntityFromXML(element, options);
		
			entity._fieldMappingCollection = FieldMappingCollection.fromXML(XMLUtilities.getChildElementByTagName(element, "dataAnalysisDefinition"));
			
			return CompletableFuture.completedFuture(entity);
		}catch(Exception e) {
			return SerializationUtilities.createExceptionalFuture(e);
		}
	}
	
	// Uses getFieldMappingCollection, so a definition without mappings still writes an empty
	// collection. Configuration changes are included only when exporting.
	@Override
	public final CompletableFuture<JSONObject> toJSON(SerializationOptions options) {
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		try
		{
			JSONObject jsonObject = JSONUtilities.createJSON();
			writeRootEntityToJSON(jsonObject, options);
			
			jsonObject.put("dataAnalysisDefinition", getFieldMappingCollection().toJSON());
			
			if (options.isExport())
				writeConfigurationChangesToJSON(jsonObject);
	
			return CompletableFuture.completedFuture(jsonObject);
		} catch (Exception e) {
		    return SerializationUtilities.createExceptionalFuture(e);
		}
	}

	// XML counterpart of toJSON: the mappings go into a dataAnalysisDefinition child element, and
	// configuration changes are written only on export.
	@Override
	public final CompletableFuture<Element> toXML(Document doc, String name, SerializationOptions options) {
		ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
		ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		try
		{
			Element element = doc.createElement(name);
			writeRootEntityToXML(element, options);
			
			element.appendChild(getFieldMappingCollection().toXML(doc, "dataAnalysisDefinition"));
			
			if (options.isExport())
				writeConfigurationChangesToXML(element);
			
			return CompletableFuture.completedFuture(element);
		} catch (Exception e) {
		    return SerializationUtilities.createExceptionalFuture(e);
		}
	}

	/**
	 * Builds the DataConnect request: the features (one per mapped non primary key field),
	 * the primary key block, the data set type, the zip file location, the data set
	 * description and the data set name.
	 * @throws JSONException
	 * @throws InvalidRequestException 
	 */
	public JSONObject getDataConnectRequestJSON(String archiveFileLocation, Map<String, String> files) throws JSONException, InvalidRequestException {
		
		JSONObject requestJSON = JSONUtilities.createJSON();
		
		//create feature block
		String dataShapeName = (String)this.getConfigurationData().getValue("Settings", "dataShape");
		DataShape dataShape = DataShapeManager.getInstance().getEntityDirect(dataShapeName);
		// getDADFeatures also writes dataSetType and, when the primary key field has a CSV, the
		// primaryKey block into requestJSON as side effects.
		requestJSON.put("features", getDADFeatures(requestJSON, dataShape, files));
		requestJSON.put("zipFileLocation", archiveFileLocation);
		requestJSON.put("dataSetDescription", getDescription());
		requestJSON.put("dataSetName", this.getName());
		
		return requestJSON;
	}
	
	// Walks the data shape's fields in order and keeps those that have both a CSV and a mapping.
	// The primary key field becomes the primaryKey block instead of a feature. dataSetType is
	// written before the empty check, so it is set even when the method throws for having no
	// features.
	private Collection<JSONObject> getDADFeatures(JSONObject parentJSON, DataShape dataShape, Map<String, String> files) throws JSONException, InvalidRequestException {
		
		List<JSONObject> features = new ArrayList<>();
		
		Object timeSampleInterval = this.getConfigurationData().getValue("Settings", "timeSamplingIntervalInMS");
		FieldDefinitionCollection fieldDefs = dataShape.getFields();
		
		DataSetType dataSetType = DataSetType.standard;
		
		for(FieldDefinition fieldDef : fieldDefs.values()) {
			String columnName = fieldDef.getName();
			
			if(files.containsKey(columnName)) {
				
				FieldMapping fm = this._fieldMappingCollection.get(columnName);
				
				if(fm == null) continue;
				
				String fileName = files.get(columnName);
				
				if(fieldDef.isPrimaryKey()) {
					//This is Primary key field get the csv name to be used and return
					createPrimaryBlock(parentJSON, fieldDef, columnName, fileName);
					continue;
				} 
						
				//regular fields 
				JSONObject featureOjb = JSONUtilities.createJSON();
				featureOjb.put("columnName", columnName);
				featureOjb.put("description", fieldDef.getDescription());
				featureOjb.put("displayOnly", "false"); //hard coded for now
				
				//File name that will contain the data from this field
				featureOjb.put("fileName", fileName);
				
				String baseType = fieldDef.getBaseType().toString();
				
				// NUMBER is sent as "DOUBLE"; every other type is put as the base type value
				// itself.
				featureOjb.put("dataType", baseType.equals("NUMBER") ? "DOUBLE" : fieldDef.getBaseType());
				
				//fixed column positions in the generated CSV files
				featureOjb.put("pkIndex", 0);
				featureOjb.put("valueIndex", 1);
				
				featureOjb.put("values", JSONObject.NULL);
				
				featureOjb.put("isObjective", fm.isObjective());
				featureOjb.put("range", JSONObject.NULL);
				
				String transformation = fm.getTransformation();
				//the transformation is applied per field
				featureOjb.put("transformation", transformation == null ? JSONObject.NULL : transformation);
				
				//Define the timestamp index if timestamp is required in mapping
				ResultMappingCollection resultsMapping = fm.getResultMappingCollection();
				// A timestamp mapping adds index 2 and the configured sampling interval. Example:
				// an INTEGER field with timestamp and no transformation makes the set timeseries,
				// while adding a non-identity transformation keeps it standard.
				if(resultsMapping.containsKey("timestamp")) {
					featureOjb.put("timeSeriesTimestampIndex", 2);
					// The Settings field is declared LONG, so the stored value is cast straight to
					// Long.
					featureOjb.put("timeSamplingIntervalInMS", timeSampleInterval == null ? JSONObject.NULL :  (Long)timeSampleInterval);
					
					if(baseType.equals("NUMBER") || baseType.equals("INTEGER")) {
						if(transformation == null || (transformation != null && transformation.equalsIgnoreCase(IDENTITY)) ) {
							dataSetType = DataSetType.timeseries;
						}
					}
				}else {
					featureOjb.put("timeSeriesTimestampIndex", JSONObject.NULL);
					featureOjb.put("timeSamplingIntervalInMS", JSONObject.NULL);
				}

				features.add(featureOjb);
			}
		}
		parentJSON.put("dataSetType",  dataSetType.name());
		if(features.size() == 0) {
			throw new RuntimeException("No matching target fields found for Data Analysis Definition " + this.getName());
		}
		return features;
	}
	
	// Stores column and file name under primaryKey; a later call replaces the earlier block.
	private void createPrimaryBlock(JSONObject parentJSON, FieldDefinition fieldDef, String columnName, String fileName) throws JSONException {
		JSONObject primaryKeyObj = JSONUtilities.createJSON();
		primaryKeyObj.put("columnName", columnName);
		primaryKeyObj.put("fileName", fileName);
		parentJSON.put("primaryKey", primaryKeyObj);
	}
	
	// Gives the Execute service's Inputs parameter a data shape built from the current mappings,
	// so callers see each alias with its type and default. Without an Execute definition the
	// metadata is returned unchanged.
	@Override
	public ThingShapeDefinition getMetadata() throws Exception {
		
		ThingShapeDefinition thingShapeDefinition = super.getMetadata();
		
		ServiceDefinition serviceDefinition = thingShapeDefinition.getServiceDefinition(EXECUTE_SERVICE_NAME);

		if(serviceDefinition != null) {
			DataShapeDefinition executeServiceInputsDatashapeDef = buildDatashapeForExecuteServiceInputs();

			//use the defined inputs as the data shape of the Inputs parameter
			FieldDefinition executeInputParamDef = serviceDefinition.getParameters().get(EXECUTE_SERVICE_INPUT_NAME);
			executeInputParamDef.setLocalDataShape(executeServiceInputsDatashapeDef);
		}
		return thingShapeDefinition;
	}
	
	// Always offers startDate and endDate as DATETIME fields. Then it collects every top-level and
	// nested service mapping and adds one field per distinct non-empty alias. The type comes from
	// getTargetBaseType, or STRING when unknown, and the default value is converted to that type.
	// Parameters without an alias are left out.
	protected DataShapeDefinition buildDatashapeForExecuteServiceInputs() throws Exception {
		FieldDefinitionCollection fields = new FieldDefinitionCollection();
		FieldDefinition startDateParamField = new FieldDefinition(START_DATE, BaseTypes.DATETIME, new AspectCollection());
		FieldDefinition endDateParamField = new FieldDefinition(END_DATE, BaseTypes.DATETIME, new AspectCollection());
		fields.addFieldDefinition(startDateParamField);
		fields.addFieldDefinition(endDateParamField);
		
		/** Run through all the field mappings and service mappings and collect parameters **/
		Deque<ServiceMapping> serviceStack = new ArrayDeque<>();
		for(Map.Entry<String, FieldMapping> entry : getFieldMappingCollection().entrySet()) {
			if(entry.getValue().getFieldDataSource() instanceof ServiceMapping) {
				ServiceMapping top = (ServiceMapping) entry.getValue().getFieldDataSource();
				serviceStack.push(top);
				parseNestedServiceMappings(top, serviceStack);
			}
		}
		
		Set<String> includedAliases = new HashSet<>();
		includedAliases.add(START_DATE);
		includedAliases.add(END_DATE);
		
		while(serviceStack.size() > 0) {
			ServiceMapping sm = serviceStack.pop();
			if(sm.getParameters() == null)
				continue;
			for(Entry<String, ParameterMapping> pme: sm.getParameters().entrySet()) {
				if(StringUtils.isNotEmpty(pme.getValue().getAlias())) {
					
					//Check if this duplicate (from another service) or run time param
					if(includedAliases.contains(pme.getValue().getAlias()))
						continue;
					
					ParameterMapping pm = pme.getValue();
					String paramName = pme.getKey();
					String alias = pm.getAlias();
					Object defValue = pm.getDefaultValue();
					String serviceName = sm.getName();
					
					AspectCollection aspectC = new AspectCollection();
					
					// When the mapped entity is not found, the service definition is null and only
					// the mapping's own base type can set the field type.
					RootEntity rootentity = BrilaBexEntityManager.getInstance().getEntityByName(sm.getEntityReference().getName());
					ServiceDefinition serviceDef = rootentity == null ? null : getServiceDefinition(rootentity, serviceName);
					
					BaseTypes parambaseType = getTargetBaseType(pme, serviceDef);
					if(parambaseType == null) parambaseType = BaseTypes.STRING;
					//baseType and defaultValue should be of same type - conversion needs to happen here for Infotable aspects to succeed
					aspectC.put("defaultValue", BaseTypes.ConvertToPrimitive(defValue, parambaseType));
					
			        FieldDefinition paramField = new FieldDefinition(alias, parambaseType, aspectC);
			        fields.addFieldDefinition(paramField);
			        
			        includedAliases.add(alias);
					
			        _logger.debug("Added Execute Field : [{}] [{}] [{}] [{}] [{}]", serviceName, paramName, alias, String.valueOf(defValue), parambaseType.name());
				}
			}
		}
	        
        DataShapeDefinition executeServiceInputsDatashapeDef = new DataShapeDefinition();
		executeServiceInputsDatashapeDef.setFields(fields);
		return executeServiceInputsDatashapeDef;
	}
	
	// Adds the configured data shape and file repository as dependencies. When the repository
	// setting is empty, the default repository is not added.
	@Override
	public EntityReferenceTypeMap getDependencies() {
		EntityReferenceTypeMap dependencies = super.getDependencies();
		
		String dataShapeName = (String)this.getConfigurationData().getValue("Settings", "dataShape");
		if(!StringUtilities.isNullOrEmpty(dataShapeName)) {
			dependencies.addMember(DataShapeManager.getInstance().getEntityDirect(dataShapeName));
		}
		
		String fileRepositoryName = (String)this.getConfigurationData().getValue("Settings", "fileRepository");
		if(!StringUtilities.isNullOrEmpty(fileRepositoryName)) {
			dependencies.addMember(ThingManager.getInstance().getEntityDirect(fileRepositoryName));
		}
		
		return dependencies;
	}
	
	// Tries the instance service definition first, then the effective definition for metadata
	// providers. A null result is only logged, and callers then fall back to mapping types or skip
	// result checks.
	private ServiceDefinition getServiceDefinition(RootEntity rootEntity, String serviceName) {
		IServiceProvider serviceProvider = (IServiceProvider)rootEntity;
		ServiceDefinition serviceDef = serviceProvider.getInstanceServiceDefinition(serviceName);
		if (serviceDef == null && rootEntity instanceof IServiceMetadataProvider) {
			serviceDef = ((IServiceMetadataProvider)rootEntity).getEffectiveServiceDefinition(serviceName);
		}
		if(serviceDef == null){
			if(_logger.isWarnEnabled()){
				_logger.warn("Could not find mapped service definition - [{}][{}]", this.getName(), serviceName);
			}
		}else{
			if(_logger.isDebugEnabled()){
				_logger.debug("Found service definition for - [{}][{}]", this.getName(), serviceName);
			}
		}
		return serviceDef;
	}

	// Exposes the path currently used for submissions: create until checkExistingJobStatus
	// switches it to append.
	protected String getDataConnectJobUrl() {
		return _dataConnectJobUrl;
	}
}
