/*
 * Serves data export requests from administrators, either streaming the export back as a binary
 * attachment or scheduling it as an asynchronous task that writes into a file repository.
 * handleRead exports all entities of the request's entity type unless the request only asks for
 * task progress, while handleList exports everything when no entity name is given and otherwise
 * the single named entity. Both handlers end in processExport, which reads dates, tags and the
 * tag-matching mode from the request, calls the matching DataExportProcessor method and then
 * audits the export under the ExportType's key. File repository exports are refused while an
 * export-all is active.
 */
package com.brilabex.webservices;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.DateUtilities;
import com.brilabex.common.utils.PathUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.communications.common.contexts.APIRequestContext;
import com.brilabex.contentmanagement.DataExportProcessor;
import com.brilabex.contentmanagement.DataExportProcessorSingleFile;
import com.brilabex.contentmanagement.ExportAll;
import com.brilabex.contentmanagement.ImportExportAsyncHelper;
import com.brilabex.contentmanagement.Scheduler;
import com.brilabex.platform.common.async.TaskAggregatorCallback;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.subsystems.audit.AuditSubsystem;
import com.brilabex.system.subsystems.audit.data.AuditEntry;
import com.brilabex.system.subsystems.contentmanagement.ExportImportSubsystem;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.webservices.context.HttpExecutionContext;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.io.BufferedOutputStream;
import java.util.Optional;
import java.util.concurrent.RejectedExecutionException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.joda.time.DateTime;

/**
 * DataExporter
 */
public final class DataExporter extends BaseExportService
{
	/**
	 * Generated Serial ID
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * The caller appends "Task-" and the scheduled task's id, so the response names the task whose
	 * completion appears in the log.
	 */
	protected static final String ASYNC_EXPORT_START_MESSAGE = "Data Export submitted for processing. Please check the log for completion status of ";
	protected static final String ASYNC_EXPORT_REJECTED_MESSAGE = "Error: Data Export could not be started. Maximum allowable Data Exports in progress. Please try again later.";
	private static final String JOB_NAME = "Data Export";
	
	/**
	 * Chooses which DataExportProcessor method processExport calls, and supplies the audit key
	 * recorded once that call returns.
	 */
	enum ExportType {
		ALL_ENTITIES("audit.Export.Data.All"),
		ALL_ENTITIES_OF_TYPE("audit.Export.Data.Collection"),
		SINGLE_ENTITY("audit.Export.Data.Entity");
		
		private final String auditKey;
		
		ExportType(String auditKey)
		{
			this.auditKey = auditKey;
		}
		
		public String getAuditKey()
		{
			return this.auditKey;
		}
	}
	
	/**
	 * The timestamp uses the yyyyMMddHHmmss pattern, so it has second precision and names sort in
	 * chronological order.
	 */
	private static final String generateFileRepositoryChildDirectoryName()
	{
		return DateUtilities.formatDate(new DateTime(), "yyyyMMddHHmmss");
	}
	
	/**
	 * handleRead
	 */
	@Override
	protected final void handleRead(HttpExecutionContext context) throws Exception
	{
		SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
		// The administrator check comes before any request parsing, so non-administrators get an
		// unauthorized status and nothing is exported.
		if(!securityContext.isAdministrativeAccount())
		{
			throw new InvalidRequestException("Import/Export Can Only Executed By Administrators", RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
		}

		// Binary Response Check.
		if(context.getResponseType() != HttpExecutionContext.ResponseType.BINARY)
		{
			// Only binary responses are accepted, because both export paths write to the response
			// as an octet stream or a plain message.
			throw new InvalidRequestException("Data Export Only Supports Binary (octet-stream)", RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
		}

		APIRequestContext apiRequestContext = context.getRequestContext();
		// The context is repaired before determineIfFileRepositorySpecified and processExport read
		// entity and repository values from it.
		repairAPIRequestContext(apiRequestContext);

		// Default export to all entities of type.
		ExportType exportType = ExportType.ALL_ENTITIES_OF_TYPE;
		// The repository choice is computed even when the request turns out to be a progress
		// check, where it is ignored.
		Optional<FileRepositoryInfo> optionalFileRepositoryInfo = determineIfFileRepositorySpecified(apiRequestContext);

		// Report task progress, or export to file repository or attachment
		HttpServletRequest httpServletRequest = context.getRequest();
		// A progress check takes precedence over both export routes: only the progress message is
		// written and no export starts.
		if (ExportImportServiceHelper.isCheckingTaskProgressStatus(httpServletRequest))
		{
			String progressMessage = ExportImportServiceHelper.getTaskProgressMessage(httpServletRequest);
			context.getWriter().println(progressMessage);
		}
		else if (optionalFileRepositoryInfo.isPresent())
		{
			FileRepositoryInfo repositoryInfo = optionalFileRepositoryInfo.get();
			// Export to File
			exportToFileRepository(context, exportType, repositoryInfo.name, repositoryInfo.path);
		}
		else
		{
			// Stream Export To Attachment
			exportToAttachment(context, exportType);
		}
	}

	/**
	 * handleList
	 */
	@Override
	protected final void handleList(HttpExecutionContext context) throws Exception
	{
		APIRequestContext apiRequestContext = context.getRequestContext();
		// Unlike handleRead, the context is repaired here before the administrator check.
		repairAPIRequestContext(apiRequestContext);
		
		SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
		if(!securityContext.isAdministrativeAccount())
		{
			throw new InvalidRequestException("Import/Export Can Only Executed By Administrators", RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
		}

		if(context.getResponseType() != HttpExecutionContext.ResponseType.BINARY)
		{
			throw new InvalidRequestException("Data Export Only Supports Binary (octet-stream)", RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
		}

		// Determine export type.
		String entityName = apiRequestContext.getEntityName();

		ExportType exportType;
		// A null or empty entity name exports all entities of all types; any name, for example
		// "Pump1", selects SINGLE_ENTITY for that one entity.
		if(StringUtilities.isNullOrEmpty(entityName))
		{
			exportType = ExportType.ALL_ENTITIES;
		}
		else
		{
			exportType = ExportType.SINGLE_ENTITY;
		}

		Optional<FileRepositoryInfo> optionalFileRepositoryInfo = determineIfFileRepositorySpecified(apiRequestContext);
		// There is no progress-check branch here, so every accepted list request starts an export.
		if (optionalFileRepositoryInfo.isPresent())
		{
			FileRepositoryInfo repositoryInfo = optionalFileRepositoryInfo.get();
			// Export Data Export to File
			exportToFileRepository(context, exportType, repositoryInfo.name, repositoryInfo.path);
		}
		else
		{
			// Export Data Export as Stream
			exportToAttachment(context, exportType);
		}
	}

	/**
	 * exportToAttachment
	 * @param context HttpExecutionContext
	 * @param exportType ExportType
	 * @throws Exception
	 */
	private final void exportToAttachment(HttpExecutionContext context, ExportType exportType) throws Exception
	{
		// Set Response Settings
		HttpServletResponse servletResponse = context.getResponse();
		// The content type is set before any export bytes reach the output stream.
		servletResponse.setContentType("application/octet-stream");

		// Determine Export File Name
		String exportFileName = "dataexport.twx";
		// The attachment name is fixed at "dataexport.twx" for every export type.
		addExportFileNameToHttpResponseAsHeaderValue(servletResponse, exportFileName);

		// Determine Serialization Options
		SerializationOptions options = determineSerializationOptions(context);

		// Create Output Stream
		BufferedOutputStream outputStream = context.getOutputStream();
		// The single-file processor writes straight into the response stream, so this export runs
		// synchronously within the request.
		DataExportProcessor exporter = new DataExportProcessorSingleFile(outputStream, options);

		// Perform Export
		processExport(context, exporter, exportType, null, null, null);
	}

	/**
	 * exportToFileRepository
	 * @param context HttpExecutionContext
	 * @param exportType ExportType
	 * @param repoEntityName Repository Name
	 * @param repoRelativePath Repository Path
	 * @throws Exception
	 */
	private void exportToFileRepository(final HttpExecutionContext context, final ExportType exportType, final String repoEntityName, final String repoRelativePath) throws Exception
	{
		// Only RejectedExecutionException is caught, whether it comes from the active-export check
		// or from scheduling. It becomes a normal rejection message, while other exceptions
		// propagate to the caller.
		try
		{
			// This check runs first, so no callback or task is created while an export-all is
			// active.
			this.throwExceptionIfCannotAcceptRequest();

			this.throwExceptionIfInvalidPath(repoEntityName, repoRelativePath);

			// One callback, tracked under JOB_NAME, is shared by the task and, through
			// processExport, by exportAllDataObjects.
			TaskAggregatorCallback callback = ExportImportServiceHelper.getExportImportProcessingCallback(context.getRequest(), JOB_NAME);
			// Determine Special Serialization Options
			final SerializationOptions options = determineSerializationOptions(context);

			// Generate Child Directory Name
			final String exportDirName = generateFileRepositoryChildDirectoryName();
			// The security context is read from the thread-local on the request thread and handed
			// to the task, because doExport runs later on a scheduler thread. The anonymous class
			// captures context, options, exportType and callback for that later call.
			final ImportExportAsyncHelper.ExportDataTask task = new ImportExportAsyncHelper.ExportDataTask(ThreadLocalContext.getSecurityContext(), repoEntityName, repoRelativePath, exportDirName, options) {

				@Override
				public void doExport(String exportPath) throws Exception
				{
					// The work runs on the internal export scheduler, which differs from the
					// scheduler the entry task is placed on. Only exportAllDataObjects receives
					// this scheduler and the callback.
					DataExporter.this.processExport(context, new DataExportProcessor(options), exportType, exportPath, ExportImportSubsystem.getSubsystemInstance().getInternalExportScheduler(), callback);
				}
			};

			// The callback is tied to the task id and its task count is incremented before
			// scheduling, so the task is already counted if it starts at once.
			callback.setTaskId(task.getTaskId());
			callback.incrementTasks();
			task.setLoggingCallback(callback);

			task.setEntryTask();
			// schedule may throw RejectedExecutionException, which the catch below turns into the
			// rejection message.
			ExportImportSubsystem.getSubsystemInstance().getExportScheduler().schedule(task);

			// This message only confirms scheduling, and the export may still be running or may
			// fail later.
			context.getWriter().println(ASYNC_EXPORT_START_MESSAGE + "Task-" + task.getTaskId());
		}
		catch(RejectedExecutionException exp)
		{
			context.getWriter().println(ASYNC_EXPORT_REJECTED_MESSAGE);
		}
	}

	/**
	 * processExport
	 * @param context HttpExecutionContext
	 * @param exporter DataExportProcessor
	 * @param exportType ExportType
	 * @param exportPath String
	 * @throws Exception
	 */
	private void processExport(HttpExecutionContext context, DataExportProcessor exporter, ExportType exportType, String exportPath, Scheduler scheduler, TaskAggregatorCallback callback) throws Exception
	{
		APIRequestContext apiRequestContext = context.getRequestContext();

		// Determine Start Date
		DateTime startDate = context.getStartDate();
		DateTime endDate = context.getEndDate();
		// A missing end date defaults to the current time, while a missing start date stays null
		// and is passed on unchanged.
		if(endDate == null)
		{
			endDate = new DateTime();
		}

		// Determine Entity Type
		String entityTypeName = apiRequestContext.getEntityTypeName();

		String entityName = apiRequestContext.getEntityName();
		
		TagCollection tagCollecction = context.getSearchTags();
		
		String exportMatchingModelTags = apiRequestContext.getStringParameter("exportMatchingModelTags");
		// Only the literal "false", in any case, selects LOGICAL_OR. A missing value, "true" or
		// anything else such as "no" gives LOGICAL_AND.
		ModelTagsMatchingMode modelTagsMatchingMode = (null != exportMatchingModelTags && exportMatchingModelTags.equalsIgnoreCase("false")) ? ModelTagsMatchingMode.LOGICAL_OR : ModelTagsMatchingMode.LOGICAL_AND;
		
		// Each branch audits only after its exporter call returns, so an export that throws leaves
		// no audit entry.
		if(exportType == ExportType.ALL_ENTITIES)
		{
			exporter.exportAllDataObjects(exportPath, tagCollecction, startDate, endDate, scheduler, modelTagsMatchingMode, callback);
			
			audit(exportType, null, null);
		}
		else if(exportType == ExportType.ALL_ENTITIES_OF_TYPE)
		{
			// Search tags and the matching mode apply to type and all-entity exports, but not to
			// the single-entity export below.
			exporter.exportCollection(exportPath, entityTypeName, tagCollecction, startDate, endDate, modelTagsMatchingMode);
			
			audit(exportType, entityTypeName, null);
		}
		else if(exportType == ExportType.SINGLE_ENTITY)
		{
			exporter.exportEntity(exportPath, entityTypeName, entityName, startDate, endDate);
			
			audit(exportType, entityTypeName, entityName);
		}
	}

	/**
	 * throwExceptionIfInvalidPath
	 * @param repoEntityName Repository Name
	 * @param repoRelativePath Repository Path
	 * @throws Exception
	 */
	private void throwExceptionIfInvalidPath(String repoEntityName, String repoRelativePath) throws Exception
	{
		// Validate Path Information
		if(StringUtilities.isNullOrEmpty(repoEntityName))
		{
			// File Repository Must Be Specified
			throw new InvalidRequestException("File Repository must be specified", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}
		
		// The relative path is optional and is validated only when it is non-empty.
		if (!StringUtilities.isNullOrEmpty(repoRelativePath))
		{
			PathUtilities.validatePath(repoRelativePath);
		}
	}

	/**
	 * throwExceptionIfCannotAcceptRequest
	 */
	protected void throwExceptionIfCannotAcceptRequest()
	{
		// Only the export-all state is checked here, and the resulting exception is caught in
		// exportToFileRepository.
		if (ExportAll.isExportActive())
		{
			throw new RejectedExecutionException();
		}
	}
	
	final void audit(ExportType exportType, String entityTypeName, String entityName) throws InvalidRequestException
	{
		// Fails fast because getAuditKey and the switch below both dereference exportType.
		ArgumentValidator.validateNotNull(exportType, "Argument [exportType] can not be null.");

		String auditCategory = "audit.AuditCategory.ImportExport";
		String auditKey = exportType.getAuditKey();
		// Nothing is recorded when the category and key are not allowed by the audit subsystem.
		if(AuditSubsystem.isAuditEntryAllowed(auditCategory, auditKey))
		{
			ValueCollection valueCollection = new ValueCollection();
			
			// The values recorded grow with specificity: none for all entities, the type for a
			// collection, and both type and name for a single entity.
			switch(exportType)
			{
				case ALL_ENTITIES:
					break;
				case ALL_ENTITIES_OF_TYPE:
					valueCollection.put("type", new StringPrimitive(entityTypeName));
					break;
				case SINGLE_ENTITY:
					valueCollection.put("type", new StringPrimitive(entityTypeName));
					valueCollection.put("name", new StringPrimitive(entityName));
					break;
				default:
					// Reached only if ExportType gains a constant that this switch does not
					// handle.
					throw new InvalidRequestException("Export Type Not Found : [" + exportType + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
			}

			AuditEntry audit = new AuditEntry(auditCategory, auditKey, valueCollection);
			AuditSubsystem.getSubsystemInstance().insertAudit(audit);
		}
	}
}
