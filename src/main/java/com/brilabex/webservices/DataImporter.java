/*
 * Imports data through one servlet in three ways, chosen per request by service: a progress query
 * for a running task, a synchronous import of uploaded files, or an asynchronous import from a
 * file repository. The upload path streams each multipart file through DataImportProcessor on the
 * request thread and writes a status message per file. The repository path builds an
 * ImportDataTask, registers it with a processing callback and hands it to the import scheduler,
 * answering at once with the task id. Both paths audit through audit, and service always flushes
 * and closes the one response writer it hands to them.
 */
package com.brilabex.webservices;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.PathUtilities;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.contentmanagement.DataImportProcessor;
import com.brilabex.contentmanagement.ImportAll;
import com.brilabex.contentmanagement.ImportExportAsyncHelper;
import com.brilabex.logging.LogUtilities;
import com.brilabex.platform.common.async.TaskAggregatorCallback;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.subsystems.audit.AuditSubsystem;
import com.brilabex.system.subsystems.audit.data.AuditEntry;
import com.brilabex.system.subsystems.contentmanagement.ExportImportSubsystem;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.concurrent.RejectedExecutionException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.slf4j.Logger;

/**
 * DataImporter
 */
public final class DataImporter extends HttpServlet
{
	/**
	 * Generated Serial ID
	 */
	private static final long serialVersionUID = 1L;
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(DataImporter.class);
	
	private static final String SERVLET_NAME = "DataImporter";
	private static final String DATA_IMPORT_ASYNC_AUDIT_KEY = "audit.Import.Data.Async";
	private static final String DATA_IMPORT_AUDIT_KEY = "audit.Import.Data";
	/**
	 * The task identifier is appended directly, so task id 42 yields "...completion status of
	 * Task-42".
	 */
	protected static final String ASYNC_IMPORT_START_MESSAGE = "Data Import submitted for processing. Please check the log for completion status of ";
	protected static final String ASYNC_IMPORT_REJECTED_MESSAGE = "Error: Data Import could not be started. Maximum allowable Data Imports in progress. Please try again later.";
	protected static final String PARAM_EXPORT_FILE_NAME = "exportFileName";

	/**
	 * Passed to getExportImportProcessingCallback as the job name for repository imports.
	 */
	public static final String JOB_NAME = "Data Import";

	/**
	 * getServletName
	 * @return String
	 */
	public String getServletName()
	{
		return SERVLET_NAME;
	}

	/**
	 * service
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @throws ServletException Servlet Exception
	 * @throws IOException IOException
	 */
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// Set UNICODE
		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");
		// Taken before the try so the finally block can flush and close it, and passed to both
		// import paths so all output goes through one writer.
		PrintWriter writer = response.getWriter();
		String repositoryName = request.getParameter("repositoryName");
		String path = request.getParameter("path");
		String exportFileName = request.getParameter(PARAM_EXPORT_FILE_NAME);
		// A missing or empty repositoryName selects the upload path; path and exportFileName may
		// still be null on the repository path and are passed on unchecked.
		Boolean repositorySpecified = !StringUtilities.isNullOrEmpty(repositoryName);

		try
		{
			response.setHeader("Expires", "0");
			response.setHeader("Cache-Control", "no-store, no-cache");
			response.addHeader("Cache-Control", "post-check=0, pre-check=0");
			response.setHeader("Pragma", "no-cache");

			// Verify the task status
			if (ExportImportServiceHelper.isCheckingTaskProgressStatus(request))
			{
				String progressMessage = ExportImportServiceHelper.getTaskProgressMessage(request);
				response.getWriter().println(progressMessage);
			}
			// Upload To Attachment Or Import From File Repository
			else if(!repositorySpecified)
			{
				importFromAttachment(request, response, writer);
			}
			else
			{
				importFromFileRepository(request, response, writer, repositoryName, path, exportFileName);
			}
		}
		finally
		{
			if(writer !=  null)
			{
				writer.flush();
				writer.close();
			}
		}
	}

	/**
	 * importFromAttachment
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @param sw PrintWriter
	 * @throws ServletException Servlet Exception
	 * @throws IOException IOException
	 */
	protected void importFromAttachment(HttpServletRequest request, HttpServletResponse response, PrintWriter sw) throws ServletException, IOException
	{
		try
		{
			// Make Sure Client Posted
			boolean isMultipart = ServletFileUpload.isMultipartContent(request);
			if(!isMultipart)
			{
				// A request that is not multipart gets 400 through the InvalidRequestException
				// handler below.
				throw new InvalidRequestException("No Content Was Posted", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
			}

			// Parse Multipart Upload
			ServletFileUpload upload = new ServletFileUpload();
			// The streaming iterator reads parts in request order without buffering, so each
			// file's stream has to be consumed by doImport before the next part is fetched.
			FileItemIterator iter = upload.getItemIterator(request);

			String importStatusMessage = "";
			
			// Iterate Over Possible Posts
			while(iter.hasNext())
			{
				FileItemStream item = iter.next();
				if(item.isFormField())
				{
					continue;
				}

				// The extension is compared with its leading dot and exactly as returned, so
				// "data.json" matches ".json" while any other spelling falls to the unsupported
				// branch.
				final String fileExt = PathUtilities.getFileExtension(item.getName());

				if(fileExt.equals(".xml"))
				{
					throw new InvalidRequestException("XML Data Import Not Supported", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
				}
				else if(fileExt.equals(".twx") || fileExt.equals(".json"))
				{
					// Execute Content Import
					importStatusMessage = doImport(item, fileExt);
					// Messages from several files are written back to back with no separator, and
					// a file processed before a later failure keeps its message in the body.
					sw.write(importStatusMessage);
				}
				else
				{
					throw new InvalidRequestException("Data Import Not Supported for File Type: " + fileExt, RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
				}
			}

		}
		catch(InvalidRequestException ire)
		{
			// Invalid Request
			try
			{
				_logger.error("Invalid request: {}", ire.toString());
				// The client gets only the status message for the code; the exception text goes to
				// the log.
				response.setStatus(ire.getStatusCode().httpCode());
				sw.write(ire.getStatusCode().getStatusMessage());
			}
			catch(Exception ioe)
			{
				_logger.error("Error sending response: {}", ioe.toString());
			}
		}
		catch(Throwable e)
		{
			// Internal Error
			try
			{
				LogUtilities.logExceptionDetails(this.getClass(), e, true);
				_logger.error("Internal error: {}", e.toString());
				// Any other failure, including one thrown by doImport, answers 406 rather than
				// 500.
				response.setStatus(RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE.httpCode());
				sw.write(RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE.getStatusMessage());
			}
			catch(Exception ioe)
			{
				_logger.error("Error sending response: {}", ioe.toString());
			}
		}
		finally
		{
			// Cleanup Context
			ThreadLocalContext.cleanupContext();
		}
	}

	/**
	 * importFromFileRepository
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @param writer PrintWriter
	 * @param repoEntityName String
	 * @param repoRelativePath String
	 * @param exportFileName Name of Export file inside the file repository
	 * @throws ServletException Servlet Exception
	 * @throws IOException
	 */
	protected void importFromFileRepository(final HttpServletRequest request, HttpServletResponse response, PrintWriter writer, final String repoEntityName, final String repoRelativePath, final String exportFileName) throws ServletException, IOException
	{
		try
		{
			// Check If Can Accept New Import
			this.throwExceptionIfCannotAcceptRequest();

			// The callback is created before the task so the anonymous task body can capture it
			// and report through it while the import runs.
			final TaskAggregatorCallback callback = ExportImportServiceHelper.getExportImportProcessingCallback(request, JOB_NAME);

			// Default Serialization Options
			final SerializationOptions options = new SerializationOptions(new SerializationOption[0]);
			// The security context is read here on the request thread and given to the task, which
			// runs later on the scheduler.
			final ImportExportAsyncHelper.ImportDataTask importTask = new ImportExportAsyncHelper.ImportDataTask(ThreadLocalContext.getSecurityContext(), repoEntityName, repoRelativePath, exportFileName, options) {
				@Override
				public void doImport(String importPath, SecurityContext securityContext) throws Exception
				{
					DataImportProcessor processor = new DataImportProcessor();
					// Uses the same "Task-" + id form as the start message written to the client.
					processor.setImportTaskIdentifier("Task-" + this.getTaskId());
					processor.processImport(importPath, securityContext, callback, ExportImportSubsystem.getSubsystemInstance().getInternalImportScheduler());
				}
			};

			// The callback is given the task id and one more counted task before the task is
			// scheduled.
			callback.setTaskId(importTask.getTaskId());
			callback.incrementTasks();
			importTask.setLoggingCallback(callback);

			importTask.setEntryTask();
			// A RejectedExecutionException from the scheduler, or from
			// throwExceptionIfCannotAcceptRequest, is answered with 503 below.
			ExportImportSubsystem.getSubsystemInstance().getImportScheduler().schedule(importTask);

			writer.println(ASYNC_IMPORT_START_MESSAGE + "Task-" + importTask.getTaskId());

			// The async audit entry marks submission, so it is written even if the scheduled
			// import later fails.
			this.audit(true);
		}
		catch(RejectedExecutionException exp)
		{
			try
			{
				response.setStatus(RESTAPIConstants.StatusCode.STATUS_SERVICE_UNAVAILABLE.httpCode());
				writer.println(ASYNC_IMPORT_REJECTED_MESSAGE);
			}
			catch(Exception e)
			{
				_logger.error("Error sending response: {}", e.toString());
			}
		}
	}

	/**
	 * doImport
	 * @param item FileItemStream
	 * @param fileExt String
	 * @throws Exception exception
	 */
	protected String doImport(FileItemStream item, String fileExt) throws Exception
	{
		String importStatusMessage = "";

		InputStream stream = item.openStream();
		DataImportProcessor importProcessor = new DataImportProcessor();
		importProcessor.processDataImport(stream, fileExt);

		// Outcomes by count: 0 succeeded and 0 skipped gives an empty message; 0 succeeded and 3
		// skipped gives "Import Failed"; 5 succeeded and 1 skipped gives the partial message; 5
		// and 0 gives "Import Successful". Only the last two write an audit entry.
		if (importProcessor.getSuccessfulEntitiesCount() == 0)
		{
			if (importProcessor.getSkippedEntitiesCount() > 0)
			{
				importStatusMessage = "Import Failed. Please check the log for error details.";
			}
		}
		else
		{
			if (importProcessor.getSkippedEntitiesCount() > 0)
			{
				importStatusMessage = "Import Failed Partially. Please check the log for error details.";
			}
			else
			{
				importStatusMessage = "Import Successful";
			}

			this.audit(false);
		}

		return importStatusMessage;
	}

	protected void throwExceptionIfCannotAcceptRequest()
	{
		// Imports are refused while an ImportAll run is active, using the same exception the
		// scheduler raises so one handler yields 503.
		if (ImportAll.isImportActive())
		{
			throw new RejectedExecutionException();
		}
	}
	
	void audit(boolean async)
	{
		// Synchronous and asynchronous imports are audited under separate keys in the same
		// ImportExport category.
		String auditKey = async ? DATA_IMPORT_ASYNC_AUDIT_KEY : DATA_IMPORT_AUDIT_KEY;
		// The entry is inserted only when the audit subsystem allows this category and key, and it
		// carries an empty value collection.
		if(AuditSubsystem.isAuditEntryAllowed("audit.AuditCategory.ImportExport", auditKey))
		{
			AuditSubsystem.getSubsystemInstance().insertAudit(new AuditEntry("audit.AuditCategory.ImportExport", auditKey, new ValueCollection()));
		}
	}
}
