/*
 * Exports entities over REST, either as a download attachment or into a file repository.
 * handleRead always exports every entity of one type, while handleList exports either everything,
 * a project or tag selection, or a single named entity. Both handlers derive an export format from
 * the response type and build a file name, then route to exportToAttachment or
 * exportToFileRepository. The repository path can run synchronously or be scheduled as a task, and
 * can refuse the request while another export is active. Every route ends in processExport, which
 * picks the Export call by ExportType, marshals the result and writes an audit entry.
 */
package com.brilabex.webservices;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.common.utils.PathComponentEncoder;
import com.brilabex.common.utils.PathUtilities;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.communications.common.contexts.APIRequestContext;
import com.brilabex.contentmanagement.Export;
import com.brilabex.contentmanagement.ExportAll;
import com.brilabex.contentmanagement.IEntityMarshaller;
import com.brilabex.contentmanagement.IEntityMarshallerFactory;
import com.brilabex.contentmanagement.ImportExportAsyncHelper;
import com.brilabex.contentmanagement.MarshallerFactoryProducer;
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

import java.io.PrintWriter;
import java.util.Optional;
import java.util.concurrent.RejectedExecutionException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class Exporter extends BaseExportService {
	private static final long serialVersionUID = 1L;

	// Message for user when export has started
	static final String ASYNC_EXPORT_START_MESSAGE = 
			"Entities Export submitted for processing. Please check the log for completion status of ";
	
	// Parameter used to determine whether or not an export should be done async
	private static final String ASYNC_FLAG = "async";
	
	// Message for user when export could not be started
	static final String ASYNC_EXPORT_REJECTED_MESSAGE = 
			"Error: Entities Export could not be started. Maximum allowable Entity Exports in progress. Please try again later.";

	/**
	 * Boolean request parameter read in processExport; when it is absent the value is false. It is
	 * passed to the project/tag export and the unfiltered per-type collection export.
	 */
	public static final String PARAM_INCLUDE_DEPENDENTS = "includeDependents";

	/**
	 * Supported formats for Exporting Entities
	 */
    public enum EntityExportContentType  {
		/**
		 * Each constant pairs the response MIME type with the extension appended to the export
		 * file name, e.g. XML gives "Things.xml" for type "Things".
		 */
		XML("text/xml", ".xml"),
		BINARY("application/octet-stream", ".twx");

		private final String contentType;
		private final String extension;

		/**
		 * Both values must be non-empty, so a blank constant fails as soon as the enum is
		 * initialised.
		 */
		EntityExportContentType(final String contentType, final String extension) {
			ArgumentValidator.validateNotNullOrEmpty(contentType, "Argument [contentType] can not be null or empty.");
			ArgumentValidator.validateNotNullOrEmpty(extension, "Argument [extension] can not be null or empty.");
			this.contentType = contentType;
			this.extension = extension;
		}

		public String getContentType() {
			return this.contentType;
		}

		public String getExtension() { return this.extension; }
	}

	/**
	 * Selects which Export call processExport makes and which audit key is logged; the two
	 * single-entity kinds share one audit key, and the source-control kind additionally forces
	 * XML, stripped secrets and formatted output.
	 */
	enum ExportType {

		ALL_ENTITIES_OF_PROJECT_OR_TAG("audit.Export.Entities.Filtered"),
		ALL_ENTITIES("audit.Export.Entities.All"),
		ALL_ENTITIES_OF_TYPE("audit.Export.Entities.Collection"),
		SINGLE_ENTITY("audit.Export.Entities.Entity"),
		SINGLE_ENTITY_SOURCE_CONTROL("audit.Export.Entities.Entity");

		private final String auditKey;

		ExportType(final String auditKey){
			this.auditKey = auditKey;
		}

		public String getAuditKey(){
			return this.auditKey;
		}
	}
	
	/**
	 * Serves a read of an entity type's collection: the export kind is always ALL_ENTITIES_OF_TYPE
	 * and the file is named after the type, e.g. "Things" with a binary response gives
	 * "Things.twx".
	 */
	@Override
	protected final void handleRead(final HttpExecutionContext context) throws Exception {
		final APIRequestContext apiRequestContext = context.getRequestContext();
		// Runs before any request value is read, so the names and parameters used below come from
		// the repaired context.
		repairAPIRequestContext(apiRequestContext);

		final EntityExportContentType entityExportcontentType = this.getContentTypeFromRequest(context);
		final String entityTypeName = apiRequestContext.getEntityTypeName();
		RESTAPIConstants.checkResponseString(entityTypeName);
		String exportFileName = entityTypeName + entityExportcontentType.getExtension();

		final Optional<FileRepositoryInfo> optionalFileRepositoryInfo =
				this.determineIfFileRepositorySpecified(apiRequestContext);

		final HttpServletRequest httpServletRequest = context.getRequest();
		final String contentType = entityExportcontentType.getContentType();
		// A progress-status query takes precedence: it prints the task progress message and runs
		// no export, even when a file repository is also named.
		if (ExportImportServiceHelper.isCheckingTaskProgressStatus(httpServletRequest)) {
			final String progressMessage = ExportImportServiceHelper.getTaskProgressMessage(httpServletRequest);
			context.getWriter().println(progressMessage);
		}
		else if (optionalFileRepositoryInfo.isPresent()) {
			final FileRepositoryInfo repositoryInfo = optionalFileRepositoryInfo.get();
			exportToFileRepository(context, ExportType.ALL_ENTITIES_OF_TYPE, exportFileName, contentType,
					repositoryInfo.name, repositoryInfo.path);
		}
		else{
			exportToAttachment(context, ExportType.ALL_ENTITIES_OF_TYPE, exportFileName, contentType);
		}
	}
	
	/**
	 * Serves list requests: without an entity name it exports all entities, or the project/tag
	 * selection; with a name it exports just that entity.
	 */
	@Override
	protected final void handleList(final HttpExecutionContext context) throws Exception {
		final APIRequestContext apiRequestContext = context.getRequestContext();
		repairAPIRequestContext(apiRequestContext);

		final EntityExportContentType entityExportContentType = this.getContentTypeFromRequest(context);

		final String entityName = apiRequestContext.getEntityName();
		String contentType;
		ExportType exportType;
		String baseFileName;
		String fileExtensionWithDot;
		
		if (StringUtilities.isNullOrEmpty(entityName)) {
			contentType = entityExportContentType.getContentType();

			// Get the search tag information
			final TagCollection tagCollection = context.getSearchTags();
			final String projectName = apiRequestContext.getStringParameter("projectName");
			// Either a non-empty tag collection or a non-empty projectName selects the filtered
			// export, named "Entities"; with neither, everything is exported as "AllEntities".
			if (CollectionUtilities.isNonEmpty(tagCollection) || StringUtilities.isNonEmpty(projectName)) {
				exportType = ExportType.ALL_ENTITIES_OF_PROJECT_OR_TAG;
				baseFileName = "Entities";
			}
			else {
				exportType = ExportType.ALL_ENTITIES;
				baseFileName = "AllEntities";
			}

			fileExtensionWithDot = entityExportContentType.getExtension();
		}
		else {
			final String entityTypeName = apiRequestContext.getEntityTypeName(); 
			RESTAPIConstants.checkResponseString(entityName);
			RESTAPIConstants.checkResponseString(entityTypeName);
			// For example, type "Things" and name "Pump" give the base name "Things_Pump", to
			// which the extension is added below.
			baseFileName = entityTypeName + "_" + entityName;
			
			final boolean forSourceControl = apiRequestContext.getBooleanParameter("forSourceControl", false);

			// forSourceControl overrides the requested response type: output is XML with a .xml
			// extension, so a binary request for "Things_Pump" still yields "Things_Pump.xml".
			if (forSourceControl) {
				exportType = ExportType.SINGLE_ENTITY_SOURCE_CONTROL;
				contentType = EntityExportContentType.XML.getContentType();
				fileExtensionWithDot = EntityExportContentType.XML.getExtension();
			}
			else {
				exportType = ExportType.SINGLE_ENTITY;
				contentType = entityExportContentType.getContentType();
				fileExtensionWithDot = entityExportContentType.getExtension();
			}
		}

		final Optional<FileRepositoryInfo> optionalFileRepositoryInfo =
				this.determineIfFileRepositorySpecified(apiRequestContext);

		final String fileName = baseFileName + fileExtensionWithDot;
		if (optionalFileRepositoryInfo.isPresent()) {
			final FileRepositoryInfo repositoryInfo = optionalFileRepositoryInfo.get();
			exportToFileRepository(context, exportType, fileName, contentType,
					repositoryInfo.name, repositoryInfo.path);
		}
		else{
			exportToAttachment(context, exportType, fileName, contentType);
		}
	}

	/**
	 * Maps the response type to an export format; any type other than BINARY or XML is refused
	 * with an InvalidRequestException carrying STATUS_UNAUTHORIZED, before any file name is built.
	 */
	private EntityExportContentType getContentTypeFromRequest(final HttpExecutionContext context)
			throws InvalidRequestException {
		if (context.getResponseType() == HttpExecutionContext.ResponseType.BINARY) {
			return EntityExportContentType.BINARY;
		}
		else if (context.getResponseType() == HttpExecutionContext.ResponseType.XML) {
			return EntityExportContentType.XML;
		}
		else {
			throw new InvalidRequestException("Entity Export Supports Binary (" +
					EntityExportContentType.BINARY.getContentType() + ") or XML (" +
					EntityExportContentType.XML.getContentType() + ")",
					RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
		}
	}
	
	/**
	 * Exports Entities to the specified file repository
	 * 
	 * @param exportType The type of export to perform 
	 * @param contentType The content type for the prologue
	 * @param repoEntityName The name of the file repository
	 * @param repoRelativePath The relative path for the file
	 * @throws Exception
	 */
	private void exportToFileRepository(final HttpExecutionContext context, final ExportType exportType, final
    String exportFileName, final String contentType, final String repoEntityName, final String repoRelativePath)
            throws Exception {
		// The try wraps the whole body so that a RejectedExecutionException, whether from the
		// active-export check or from anything else inside it, is reported as a message instead of
		// propagating.
		try {
			// if we cannot accept the request throw exception
			this.throwExceptionIfCannotAcceptRequest();

			this.throwExceptionIfInvalidPath(repoEntityName, repoRelativePath);

			// Get the serialization options from the request
			SerializationOptions options = this.determineSerializationOptions(context);
			// Source-control exports strip secrets and passwords from the request's options; the
			// attachment path adds EXPORT_SOURCE_CONTROL_ENTITY on top of these two.
			if (exportType == ExportType.SINGLE_ENTITY_SOURCE_CONTROL) {
				options = options.cloneWith(new SerializationOption[]{SerializationOptions.SecurityOption.STRIP_SECRETS,
						SerializationOptions.UniversalOption.PASSWORD});
			}

			// The encoded name is used both for the response header and for the task's target
			// file, so the two agree.
			final String fileNameEncodedForSafeFile = PathComponentEncoder.encode(exportFileName, "UTF-8");
			final HttpServletResponse servletResponse = context.getResponse();
			this.addExportFileNameToHttpResponseAsHeaderValue(servletResponse, fileNameEncodedForSafeFile);

			final SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
			// The task carries only the repository target and options; its doExport callback runs
			// the shared processExport with this request's context, so even a scheduled export
			// reads parameters, tags and dates from that context.
			final ImportExportAsyncHelper.ExportEntityTask task = new ImportExportAsyncHelper.ExportEntityTask(securityContext, repoEntityName,
					repoRelativePath, fileNameEncodedForSafeFile, contentType, options) {
				@Override
				public final void doExport(final IEntityMarshaller entityMarshaller) throws Exception {
					Exporter.this.processExport(context, entityMarshaller, exportType);
				}
			};

			// determine if the request is for async
			final Boolean asyncExport = context.getRequestContext().getBooleanParameter(ASYNC_FLAG,
					Boolean.TRUE);
			// The flag defaults to TRUE, so only an explicit false runs the export synchronously
			// on this thread, through the marshaller for the task's export path.
			if (asyncExport != null && !asyncExport.booleanValue()) {
				task.doExport(task.getMarshaller(task.getExportPath()));
			} else {
				// The callback is bound to the task id and counted as one outstanding task before
				// scheduling, so progress queries can track this export.
				final TaskAggregatorCallback callback =
						ExportImportServiceHelper.getExportImportProcessingCallback(context.getRequest(),
								"Entity Export");
				callback.setTaskId(task.getTaskId());
				callback.incrementTasks();
				task.setLoggingCallback(callback);
				task.setEntryTask();

				ExportImportSubsystem.getSubsystemInstance().getExportScheduler().schedule(task);
				// The reply is written right after scheduling, before the export itself completes.
				context.getWriter().println(ASYNC_EXPORT_START_MESSAGE + "Task-" + task.getTaskId());
			}
		} catch (final RejectedExecutionException exp) {
			/*
			 * Exports are currently running so report to the user
			 */
			final PrintWriter writer = context.getWriter();
			// Only the message is written; no exception status is set for a rejected export.
			writer.println(ASYNC_EXPORT_REJECTED_MESSAGE);
		}
	}
	
	/**
	 * Exports entities and returns it to the browser as an attachment
	 * 
	 * @param context Execution context of the request
	 * @param exportType The type of export to perform
     * @param exportFileName the name of the file to export
	 * @param contentType The content type for the prologue
	 * @throws Exception
	 */
	private final void exportToAttachment(final HttpExecutionContext context, final ExportType exportType,
                                          final String exportFileName, final String contentType) throws Exception {
		// Content type and file name header are set before the marshaller writes to the output
		// stream, since servlet headers can no longer change once the body is committed.
		final HttpServletResponse servletResponse = context.getResponse();
		servletResponse.setContentType(contentType);

		this.addExportFileNameToHttpResponseAsHeaderValue(servletResponse, exportFileName);

		SerializationOptions options = this.determineSerializationOptions(context);
		if (exportType == ExportType.SINGLE_ENTITY_SOURCE_CONTROL) {
			options = options.cloneWith(new SerializationOption[]{
					SerializationOptions.SecurityOption.STRIP_SECRETS,
					SerializationOptions.UniversalOption.PASSWORD,
					SerializationOptions.ExportOption.EXPORT_SOURCE_CONTROL_ENTITY
			});
		}

		// Get the entity marshaller
		IEntityMarshallerFactory entityMarshallerFactory =
				MarshallerFactoryProducer.getEntityMarshallerFactory(contentType);

		// The factory is chosen by content type and the marshaller writes straight into the
		// response stream.
		IEntityMarshaller entityMarshaller = entityMarshallerFactory.getEntityMarshaller(context.getOutputStream(),
				options);
		this.processExport(context, entityMarshaller, exportType);
	}
	
	/*
	 * Export entities based on the specified export type using the supplied IEntityMarshaller.
	 */
	private void processExport(final HttpExecutionContext context, final IEntityMarshaller entityMarshaller,
			final ExportType exportType) throws Exception {
		
		// The request's start and end dates are handed to Export for every kind of export below.
		final Export exporter = new Export(context.getStartDate(), context.getEndDate());

		// Make sure we have the entity type name
		final APIRequestContext apiRequestContext = context.getRequestContext();

		final String projectName = apiRequestContext.getStringParameter("projectName");
		// Parameter defaults to false when absent.
		Boolean includeDependents = apiRequestContext.getBooleanParameter(PARAM_INCLUDE_DEPENDENTS, false);

		// Check if it is a filtered export
		String tokenPrefix = "";
		if (apiRequestContext.hasParameter("prefix")) {
			tokenPrefix = (String)apiRequestContext.getParameter("prefix").getValue();
		}
		// Any non-empty prefix switches the per-type and single-entity exports to their filtered
		// variants, which read what they need from the context themselves.
		final boolean isFiltered = !StringUtilities.isNullOrEmpty(tokenPrefix);

		final String entityTypeName = apiRequestContext.getEntityTypeName();

		// Get the search tag information
		final TagCollection tagCollection = context.getSearchTags();

		//Get the modelTagsMatchingMode information
		final String exportMatchingModelTags = apiRequestContext.getStringParameter("exportMatchingModelTags");
		// Only the value "false", in any case, selects LOGICAL_OR; an absent parameter or any
		// other value, e.g. "no", gives LOGICAL_AND.
		final ModelTagsMatchingMode modelTagsMatchingMode =
				(null != exportMatchingModelTags && exportMatchingModelTags.equalsIgnoreCase("false")) ?
						ModelTagsMatchingMode.LOGICAL_OR:
						ModelTagsMatchingMode.LOGICAL_AND;


		// The project/tag export and the full export are audited without a type or name.
		if (exportType == ExportType.ALL_ENTITIES_OF_PROJECT_OR_TAG) {
			exporter.exportAllDatabaseObjects(entityMarshaller, tagCollection, projectName, includeDependents, modelTagsMatchingMode)
			.marshallExport();
			this.audit(exportType, null, null);
		} else if (exportType == ExportType.ALL_ENTITIES) {
			exporter.exportAllEntities(entityMarshaller).marshallExport();
			this.audit(exportType, null, null);
		} else {
			IEntityMarshaller marshaller = null;
			// indent serves only as a flag: it becomes non-zero just for source-control exports,
			// which are then marshalled in formatted form.
			int indent = 0;

			if (exportType == ExportType.ALL_ENTITIES_OF_TYPE) {
				// Export the specified entity collection or search collection
				if (isFiltered) {
					marshaller = exporter.exportCollectionFiltered(entityMarshaller, context);
				} else {
					marshaller = exporter.exportCollection(entityMarshaller, entityTypeName, tagCollection, projectName,
							includeDependents, modelTagsMatchingMode);
				}
			} else if (exportType == ExportType.SINGLE_ENTITY || exportType == ExportType.SINGLE_ENTITY_SOURCE_CONTROL) {
				// Export the specified entity
				if (isFiltered) {
					marshaller = exporter.exportEntityFiltered(entityMarshaller, context);
				} else {
					marshaller = exporter.exportEntity(entityMarshaller, entityTypeName, apiRequestContext.getEntityName());
				}

				if (exportType == ExportType.SINGLE_ENTITY_SOURCE_CONTROL) {
					indent = 4;
				}
			}

			if (indent > 0) {
				marshaller.marshallExportFormatted();
			} else {
				marshaller.marshallExport();
			}

			// Audited with the type name and the entity name from the request; for per-type
			// exports only the type ends up in the entry.
			this.audit(exportType, entityTypeName, apiRequestContext.getEntityName());
		}
	}
	
	/**
	 * checks that a repository is specified and that the relative path is valid
	 * 
	 * @param repoEntityName Name of the repository
	 * @param repoRelativePath Path of the exported blob
	 * @throws Exception
	 */
	private void throwExceptionIfInvalidPath(final String repoEntityName, final String repoRelativePath) throws Exception {
		// If this is to a repository make sure that path for all relative objects have
		// a corresponding file repository.
		if (StringUtilities.isNullOrEmpty(repoEntityName)) {
			// A repository name is required; without one the request ends with
			// STATUS_NOT_ACCEPTABLE before any task is built.
			throw new InvalidRequestException("File Repository must be specified", 
					RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE); 
		} else if (!StringUtilities.isNullOrEmpty(repoRelativePath)) {
			// An empty relative path is allowed and skips validation; a non-empty one must pass
			// PathUtilities.
			PathUtilities.validatePath(repoRelativePath);
		}
	}
	
	/**
	 * This method will throw a rejectedExecution exception if an export is already active.
	 * 
	 */
	protected void throwExceptionIfCannotAcceptRequest() {
		// While ExportAll reports an export active, this throws, and exportToFileRepository turns
		// that into the rejected message.
		if (ExportAll.isExportActive()) {
			throw new RejectedExecutionException();
		}
	}

	/**
	 * Audit log the export action
	 * 
	 * @param exportType Type of export being done
	 * @param entityTypeName The type of entity being exported
	 * @param entityName The name of the entity being exported
	 * @throws InvalidRequestException If we encounter an invalid entity type while constructing the audit message
	 */
	final void audit(final ExportType exportType, final String entityTypeName, final String entityName)
			throws InvalidRequestException
	{
		ArgumentValidator.validateNotNull(exportType, "Argument [exportType] can not be null.");

		final String auditCategory = "audit.AuditCategory.ImportExport";
		final String auditKey = exportType.getAuditKey();

		// The entry is built and inserted only when auditing allows this category and key;
		// otherwise nothing is recorded.
		if (AuditSubsystem.isAuditEntryAllowed(auditCategory, auditKey)) {
			final ValueCollection valueCollection = new ValueCollection();
			// Full exports add no values, per-type exports add the type, and single-entity exports
			// add both type and name.
			switch (exportType) {
				case ALL_ENTITIES_OF_PROJECT_OR_TAG:
				case ALL_ENTITIES: {
					break;
				}
				case ALL_ENTITIES_OF_TYPE: {
					valueCollection.put("type", new StringPrimitive(entityTypeName));
					break;
				}
				case SINGLE_ENTITY:
				case SINGLE_ENTITY_SOURCE_CONTROL: {
					valueCollection.put("type", new StringPrimitive(entityTypeName));
					valueCollection.put("name", new StringPrimitive(entityName));
					break;
				}
				default: {
					throw new InvalidRequestException("Export Type Not Found : [" + exportType + "]",
							RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
				}
			}

			final AuditEntry audit = new AuditEntry(auditCategory, auditKey, valueCollection);
			AuditSubsystem.getSubsystemInstance().insertAudit(audit);
		}
	}

	/**
	 * The job name used for export progress tracking.
	 * 
	 */
	public static final String JOB_NAME = "Entity Export";
}
