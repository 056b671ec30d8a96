/*
 * Imports platform entities from uploaded XML or TWX files, from a file repository, or from a
 * local file or folder tree. service admits only administrative accounts, then either reports task
 * progress, imports uploaded parts synchronously inside one transaction, or schedules a background
 * task for a repository file. Both request paths end in processImport, which parses the document,
 * migrates it, empties several entity types, builds the import options and hands everything to
 * ImportProcessor. processFolder and getEntitiesToImport instead walk a file tree, merge every
 * file's entities and serialization options into one collection, and can check XML files against a
 * schema validator that all instances share. A thread-local import-active flag is set while each
 * import runs.
 */
package com.brilabex.webservices;

import ch.qos.logback.classic.Level;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.PathUtilities;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationOptions.ImportOption;
import com.brilabex.common.utils.SerializationOptions.ModeOption;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.contentmanagement.IEntityMarshallerFactory;
import com.brilabex.contentmanagement.IEntityUnmarshaller;
import com.brilabex.contentmanagement.Import;
import com.brilabex.contentmanagement.ImportAll;
import com.brilabex.contentmanagement.ImportExportAsyncHelper.ImportEntityTask;
import com.brilabex.contentmanagement.ImportProcessor;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.contentmanagement.MarshallerFactoryProducer;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.extensibility.utils.ExtensionPackageUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.migration.ExtensionMigrationProcessor;
import com.brilabex.migration.MigrationProcessor;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.platform.common.async.TaskAggregatorCallback;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.system.subsystems.audit.AuditSubsystem;
import com.brilabex.system.subsystems.audit.data.AuditEntry;
import com.brilabex.system.subsystems.contentmanagement.ExportImportSubsystem;
import com.brilabex.system.subsystems.licensing.LicensingSubsystem;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.slf4j.Logger;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Servlet whose validate flag belongs to each instance, while the schema validator is shared by
 * the whole class; processFolder and getEntitiesToImport can also be called directly with a File,
 * without any request.
 */
@SuppressWarnings("serial")
public final class Importer extends HttpServlet {

  private static Logger _logger = LogUtilities.getInstance()
      .getApplicationLogger(Importer.class);

  private static final String SERVLET_NAME = "Importer";

  private static final String WITH_SUBSYSTEMS = "WithSubsystems";
  
  /**
   * Request parameter name; when the parameter is absent, property values are overwritten.
   */
  private static final String OVERWRITE_PROPERTY_VALUES = "overwritePropertyValues";
  
  private static final String  USE_DEFAULT_DATA_PROVIDER = "usedefaultdataprovider";
  
  /**
   * Audit keys: the first is recorded after a synchronous upload import, the second after a
   * repository import is scheduled.
   */
  private static final String ENTITY_IMPORT_AUDIT_KEY = "audit.Import.Entity";
  
  private static final String ENTITY_IMPORT_ASYNC_AUDIT_KEY = "audit.Import.Entity.Async";
  
  /**
   * Reply prefix for a scheduled repository import; the code appends "Task-" and the task id.
   */
  protected static final String ASYNC_IMPORT_START_MESSAGE = "Entities Import submitted for processing." +
  															" Please check the log for completion status of ";
  /**
   * Body sent with a service-unavailable status when a repository import cannot be scheduled.
   */
  protected static final String ASYNC_IMPORT_REJECTED_MESSAGE = "Error: Entities Import could not be started." +
																  " Maximum allowable Entity Imports in progress."
																  + " Please try again later.";
  
  protected static final String PARAM_EXPORT_FILE_NAME = "exportFileName";

  /**
   * When true, processFile checks .xml files against the schema before parsing them; .twx files
   * are never checked.
   */
  private boolean validate = false;

  /**
   * Localization keys written after a synchronous import; getImportCompletedStatusLocalizationKey
   * picks one of the two.
   */
  private static final String SUCCESS_MSG_LOC_KEY = "success";
  
  private static final String PARTIAL_SUCCESS_MSG_LOC_KEY ="partial-success";
  
  /**
   * One validator shared by every instance and thread, so validateXmlStream locks on it. It stays
   * null if the schema fails to load.
   */
  private static Validator _validator;

  private static SchemaFactory _schemaFactory;

  private static Schema _schema;

  /**
   * Job name given to the progress callback of asynchronous repository imports.
   */
  public static String JOB_NAME = "Entity Import";

  static {
    // Builds the schema validator once, when the class loads, from a schema resource on the
    // classpath. A SAXException is only logged, which leaves _validator null; validateXmlStream
    // then throws for every file it is asked to check.
    _schemaFactory = SchemaFactory.newInstance(javax.xml.XMLConstants.W3C_XML_SCHEMA_NS_URI);

    try {
      _schema = _schemaFactory.newSchema(
          new StreamSource(ExtensionPackageUtilities.class.getResourceAsStream("/com/brilabex/documents/schema.xsd")));
      _validator = _schema.newValidator();
    }
    catch (SAXException e) {
      _logger.error(e.getMessage());
    }
  }

  public Importer() {
    new Importer(false);
  }

  /**
   * Besides storing the flag, this sets this class's logger to INFO, so the info messages about
   * import progress are emitted.
   */
  public Importer(boolean withValidation) {
    this.validate = withValidation;
    LogUtilities.setLoggerLevel(this.getClass().getName(), Level.INFO);
  }

  /*
   * @see javax.servlet.GenericServlet#getServletName()
   */
  public String getServletName() {
    return SERVLET_NAME;
  }

  public boolean isValidate() {
    return validate;
  }

  /*
   * @see javax.servlet.Servlet#service(ServletRequest, ServletResponse)
   */

  public void service(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
	// Both encodings must be set before request parameters are read and before getWriter is
	// called; otherwise the container's default charset is used.
	request.setCharacterEncoding("UTF-8");
	response.setCharacterEncoding("UTF-8");
	PrintWriter sw = response.getWriter();

	String repositoryName = request.getParameter("repositoryName");
	String path = request.getParameter("path");
	String exportFileName = request.getParameter(PARAM_EXPORT_FILE_NAME);
	// A non-empty repositoryName selects the asynchronous repository path; otherwise the request
	// must carry a multipart upload.
	Boolean repositorySpecified = !StringUtilities.isNullOrEmpty(repositoryName);
				
	// Overwriting defaults to true. A supplied value is parsed by Boolean, so only "true" in any
	// letter case gives true; "yes" or "1" gives false.
	boolean overwritePropertyValues = true;	
	String overwriteBooleanValueFromRequest = request.getParameter(OVERWRITE_PROPERTY_VALUES);
	if(null != overwriteBooleanValueFromRequest) {
		overwritePropertyValues = new Boolean(overwriteBooleanValueFromRequest);
	}
	try {
      // These headers keep clients and proxies from caching the import reply.
      response.setHeader("Expires", "0");
      response.setHeader("Cache-Control",
          "no-store, no-cache");
      response.addHeader("Cache-Control",
          "post-check=0, pre-check=0");
      response.setHeader("Pragma", "no-cache");
      // Non-administrators are refused before any import work starts; the exception message goes
      // back to the client through the catch below.
      if (!ThreadLocalContext.getSecurityContext().isAdministrativeAccount())
      {
        throw new Exception("Only Administrators are allowed to import.");
      }
      // A progress query only writes the stored progress message and imports nothing.
      if(ExportImportServiceHelper.isCheckingTaskProgressStatus(request)){
	    String progressMessage = ExportImportServiceHelper.getTaskProgressMessage(request);
	    response.getWriter().println(progressMessage);
	  }
      else if (!repositorySpecified) {
        importFromAttachment(request, response, sw, overwritePropertyValues);
      }
      else {
        importFromFileRepository(request, response, sw, repositoryName, path, exportFileName, overwritePropertyValues);
      }		
	}
	catch (Exception e) {
	  // importFromAttachment catches all of its own failures, so exceptions reaching this point
	  // come from the access check, the progress lookup or unchecked failures in the repository
	  // path. They are logged and sent as an HTTP error carrying the exception message.
	  String execeptionMsg = e.getMessage();
	  _logger.error(execeptionMsg);
	  response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, execeptionMsg);
	  return;
	}
	finally {
	  // The writer is flushed and closed on every outcome, including after sendError.
	  if (sw != null) {
	    sw.flush();
	    sw.close();
	  }
	}
  }

  /**
   * Imports the upload synchronously inside one required transaction. Each non-form part is
   * imported while it is streamed; a failure marks the transaction as failed and writes a status.
   * The finally block ends the transaction, and only if that succeeds does it dispatch queued
   * events and run post-migration.
   */
  protected void importFromAttachment(HttpServletRequest request, HttpServletResponse response, PrintWriter sw, boolean overwritePropertyValues) {
    boolean commitSuccess = false;
	try {
	  TransactionFactory.beginTransactionRequired();

	  // Check that we have a file upload request
	  boolean isMultipart = ServletFileUpload.isMultipartContent(request);
	  // Non-multipart requests get a bad-request status from handleException, because the
	  // streaming parser below needs multipart content.
	  if (!isMultipart) {
	    throw new InvalidRequestException("No Content Was Posted", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
	  }

	  // Create a new file upload handler
	  ServletFileUpload upload = new ServletFileUpload();

	  // Parse the request
	  FileItemIterator iter = upload.getItemIterator(request);
	  // With the streaming API each part's stream must be read before the iterator moves on, which
	  // is why the import runs inside the loop. Several file parts each run a full import within
	  // the same transaction, and an exception stops the remaining parts.
	  while (iter.hasNext()) {
	    FileItemStream item = iter.next();

	    // get file extension to use it to determine the file processing
	    String fileExt = PathUtilities.getFileExtension(item.getName());

	    // Make sure its not a form field
	    if (!item.isFormField()) {
	      try (InputStream stream = item.openStream();){
			// The extension decides what happens: .json is refused, .twx and .xml are imported,
			// and any other extension is refused with a bad-request status.
			if (fileExt.equals(".json")) {
              throw new InvalidRequestException("JSON Entity Import Not Supported", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
	        }
	        else if (fileExt.equals(".twx") || fileExt.equals(".xml")) {
			  // get the entity marshaller factory, create the unmarshaller and run the import
		      IEntityMarshallerFactory entityMarshallerFactory = MarshallerFactoryProducer
		          .getEntityMarshallerFactory(item.getContentType());
		      // The marshaller factory is chosen from the part's content type; the extension only
		      // decides whether to import.
		      IEntityUnmarshaller entityUnmarshaller = entityMarshallerFactory.getEntityUnmarshaller(stream);
		      
		      // Marks this thread as importing while processImport runs.
		      ThreadLocalContext.setImportActive(true);
		      boolean isEntitiesIgnored = processImport(entityUnmarshaller, new Boolean(request.getParameter(USE_DEFAULT_DATA_PROVIDER)),
		      						new Boolean(request.getParameter(WITH_SUBSYSTEMS)), overwritePropertyValues);
		      // Writes the partial-success key when processImport reports ignored entities, and
		      // the success key otherwise.
		      sw.write(getImportCompletedStatusLocalizationKey(isEntitiesIgnored));
		      ThreadLocalContext.setImportActive(false);
		      
		      // An audit entry is written only after an import finishes without throwing.
		      audit(ENTITY_IMPORT_AUDIT_KEY);
	        }
	        else {
	          throw new InvalidRequestException("Entity Import Not Supported for File Type: " + fileExt,
	                  RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
	        }
	      }
	    }
	  }
	}
	catch (Throwable e) {
	  // Unwraps ExecutionException so the reply reflects the real cause; for example, an
	  // InvalidRequestException thrown inside a task keeps its own status code.
	  Throwable handledException = e;
	  if (handledException instanceof ExecutionException) {
        handledException = handledException.getCause();
      }
      _logger.error("failed to import from attachment", e);
	  handleException(response, sw, handledException);
	}
	finally {
	  // Ending the transaction commits it unless handleException marked it as failed;
	  // commitSuccess records whether this call returned normally.
	  try {
	    TransactionFactory.endTransactionRequired();
	    commitSuccess = true;
	  }
	  catch (Exception eCommit) {
	    LogUtilities.logExceptionDetails(this.getClass(), eCommit, true);
	    _logger.error("Unable to commit transaction : " + eCommit.getMessage());
	  }
	  // Queued events are dispatched only after the transaction has ended successfully, then the
	  // context is cleared before post-migration runs. If ending the transaction failed, the
	  // context is cleared without dispatching events.
	  if (commitSuccess) {
        try {
          ThreadLocalContext.dispatchQueuedEvents();
        } catch (Exception e) {
          LogUtilities.logExceptionDetails(this.getClass(), e, true);
          _logger.error("Unable to dispatch queued events from import : " + e.getMessage());
        }
        ThreadLocalContext.cleanupContext();
        try {
          MigrationProcessor.getInstance().postMigrate();
        } catch (Exception x) {
          LogUtilities.logExceptionDetails(this.getClass(), x, true);
          _logger.error("Post migration failed : " + x.getMessage());
        }
      } else {
        ThreadLocalContext.cleanupContext();
      }
	}
  }

	/**
	 * Marks the current transaction as failed and ignores any error from doing so, then logs the
	 * throwable. The reply uses the status of an InvalidRequestException, or STATUS_NOT_ACCEPTABLE
	 * for any other throwable, and writes that status's message as the body.
	 */
	private void handleException(HttpServletResponse response, PrintWriter sw, Throwable t) {
		try {
	      TransactionFactory.failure();
	    }
	    catch (Exception e2) {}
   	 	try {
  		  LogUtilities.logExceptionDetails(this.getClass(), t, true);
  		  StatusCode status = RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE;
  		  if (t instanceof InvalidRequestException) {
            status = ((InvalidRequestException) t).getStatusCode();
          }
  		  
  		  _logger.error("Invalid request: {}", t.toString(), t);
          response.setStatus(status.httpCode());
          sw.write(status.getStatusMessage());
   	 	}
        catch (Exception ioe) {
            _logger.error("Error sending response: {}", ioe.toString());
        }
   }

    /**
     * For example, true gives "partial-success" and false gives "success".
     */
    private String getImportCompletedStatusLocalizationKey(boolean isEntitiesIgnored) {
        if (isEntitiesIgnored){
 			return PARTIAL_SUCCESS_MSG_LOC_KEY;       	
        }
 		return SUCCESS_MSG_LOC_KEY;       	
    }

    /**
     * Schedules the repository import as a background task and returns at once. The reply only
     * confirms the submission with the task id, or reports that scheduling was rejected; the
     * request thread does no import work.
     */
    protected void importFromFileRepository(HttpServletRequest request, HttpServletResponse response, PrintWriter writer,
			String repoEntityName, String repoRelativePath, String exportFileName, boolean overwritePropertyValues) {		
    	try{		
			// Refuses the request while ImportAll reports an import in progress; this throws the
			// same exception the scheduler throws when it is full, so the catch below handles both
			// cases alike.
			throwExceptionIfCannotAcceptRequest();
			// The extension comes from exportFileName and is passed to the task, which uses it
			// when reading the file.
			String fileExt = PathUtilities.getFileExtension(exportFileName);
			SerializationOptions options = new SerializationOptions(new SerializationOption[0]);
			// The anonymous task captures the caller's security context and defines doImport,
			// which runs later on a scheduler thread rather than on the request thread.
			ImportEntityTask importTask = new ImportEntityTask(
						 		    ThreadLocalContext.getSecurityContext(), repoEntityName, repoRelativePath, 
								    exportFileName, fileExt, new Boolean(request.getParameter(USE_DEFAULT_DATA_PROVIDER)), 
								    new Boolean(request.getParameter(WITH_SUBSYSTEMS)), options, overwritePropertyValues) 
			{
				 @Override
				public void doImport(IEntityUnmarshaller entityUnmarshaller, boolean useDefaultDataProvider, 
						 boolean withSubsystems, boolean overwritePropertyValues) throws Exception {
					 // importSuccess decides whether queued events are dispatched or discarded;
					 // the exception is rethrown so the task itself records the failure.
					 boolean importSuccess = true;
					 try {
				      ThreadLocalContext.setImportActive(true);
					  Importer.this.processImport(entityUnmarshaller, useDefaultDataProvider, withSubsystems, overwritePropertyValues);
					 }
					 catch (Exception e) {
					   importSuccess = false;
					   throw e;
					 }
					 finally {
					   // Clearing the flag and handling queued events happen on every outcome;
					   // post-migration also runs after a failed import.
					   try {
                         ThreadLocalContext.setImportActive(false);
                         if (importSuccess) {
                           ThreadLocalContext.dispatchQueuedEvents();
                         }
                         else {
                           ThreadLocalContext.clearQueuedEvents();
                         }
                       }
                       catch (Exception e) {
                         LogUtilities.logExceptionDetails(this.getClass(), e, true);
                         _logger.error("Failed to dispatch queued events : " + e.getMessage());
                       }
                       try {
                         MigrationProcessor.getInstance().postMigrate();
                       } catch (Exception x) {
                         LogUtilities.logExceptionDetails(this.getClass(), x, true);
                         _logger.error("Post migration failed : " + x.getMessage());
                       }
					 }
				 }
			};
			
			// The callback tracks progress under JOB_NAME. It is linked to the task id and counts
			// one more task before scheduling, so progress queries can find the task as soon as it
			// exists.
			TaskAggregatorCallback callback = ExportImportServiceHelper.getExportImportProcessingCallback(request,
					JOB_NAME);
			callback.setTaskId(importTask.getTaskId());
			callback.incrementTasks();
			importTask.setLoggingCallback(callback);
			importTask.setEntryTask();
			
			// The scheduler may throw RejectedExecutionException when it has no room; the catch
			// below handles it.
			ExportImportSubsystem.getSubsystemInstance().getImportScheduler().schedule(importTask);
			writer.println(ASYNC_IMPORT_START_MESSAGE + "Task-" + importTask.getTaskId());
			audit(ENTITY_IMPORT_ASYNC_AUDIT_KEY);	
    	}
    	catch(RejectedExecutionException exp){
    		// A rejected import gets a service-unavailable status and the rejection message, and
    		// no audit entry is written.
    		try{
				response.setStatus(RESTAPIConstants.StatusCode.STATUS_SERVICE_UNAVAILABLE.httpCode());
		        writer.println(ASYNC_IMPORT_REJECTED_MESSAGE);
			}
    		catch (Exception e) {
                _logger.error("Error sending response: {}", e.toString());
			}
		}
    }
    
	/**
	 * Returns whether ImportProcessor reported ignored entities; any exception is logged and
	 * rethrown unchanged to the caller.
	 */
	public boolean processImport(IEntityUnmarshaller entityUnmarshaller, boolean useDefaultDataProvider, 
			 boolean withSubsystems, boolean overwritePropertyValues) throws Exception {
    	boolean isEntitiesIgnored = false;
    	try{
      ImportedEntityCollection importedEntityCollections = Import.parseImportDocument(entityUnmarshaller);

      // Attempting to upgrade extensions
      ExtensionMigrationProcessor.getInstance().migrate(importedEntityCollections);

      // Do not import script libraries, widgets, thing packages and extension packages
      importedEntityCollections.put(BrilabexRelationshipTypes.ScriptFunctionLibraries,
          new RootEntityCollection(BrilabexRelationshipTypes.ScriptFunctionLibraries));
      // Replacing these four types with empty collections means none of their entities are
      // imported, whatever the document contains.
      importedEntityCollections.put(BrilabexRelationshipTypes.Widgets,
          new RootEntityCollection(BrilabexRelationshipTypes.Widgets));
      importedEntityCollections.put(BrilabexRelationshipTypes.ThingPackages,
          new RootEntityCollection(BrilabexRelationshipTypes.ThingPackages));
      importedEntityCollections.put(BrilabexRelationshipTypes.ExtensionPackages,
          new RootEntityCollection(BrilabexRelationshipTypes.ExtensionPackages));

      // The licensing subsystem is removed from the subsystem collection by the simple name of its
      // class, so it is never imported.
      importedEntityCollections.get(BrilabexRelationshipTypes.Subsystems)
          .remove(LicensingSubsystem.class.getSimpleName());

      // perform any migration required
      MigrationProcessor.getInstance().migrate(importedEntityCollections, entityUnmarshaller);

      _logger.info("Starting entity import");
      //import the file
      SerializationOptions serializedOptions = importedEntityCollections
          .getSerializationOptions();
      // The set starts with ACTIVATE_NEW_ENTITIES and the document's own options, then adds IMPORT
      // mode and the optional flags; the set drops duplicates. For example, useDefaultDataProvider
      // true, withSubsystems false and overwrite true add USE_DEFAULT_DATA_PROVIDER and
      // OVERWRITE_PROPERTY_VALUES but not INCLUDE_SUBSYSTEMS.
      Set<SerializationOption> options = new HashSet<SerializationOption>();
      options.add(ImportOption.ACTIVATE_NEW_ENTITIES);
      options.addAll(serializedOptions.getOptions());
      options.add(ModeOption.IMPORT);
      if(useDefaultDataProvider){
    	  options.add(ImportOption.USE_DEFAULT_DATA_PROVIDER);
      }
      
      if(withSubsystems){
    	  options.add(ImportOption.INCLUDE_SUBSYSTEMS);
      }

      if(overwritePropertyValues) {
    	  options.add(ImportOption.OVERWRITE_PROPERTY_VALUES);
      }
      // The final options are derived from the document's options through cloneWith, whereas
      // processFolder builds a new SerializationOptions from the set alone.
      SerializationOptions importOptions = serializedOptions
          .cloneWith(options);

      ImportProcessor importProcessor = new ImportProcessor();
      isEntitiesIgnored = importProcessor.processImport(importedEntityCollections,
          importOptions);
      // Extension post-migration runs only after ImportProcessor has returned without throwing.
      ExtensionMigrationProcessor.getInstance().postMigrate(importedEntityCollections);
    	}
      catch (Exception e) {
        _logger.error("Entity import failed", e);
        throw e;
      }
    	return isEntitiesIgnored;
	}
	
  
  
  /**
   * Refuses a new repository import while ImportAll reports that an import is running.
   */
  protected void throwExceptionIfCannotAcceptRequest() {
	  if(ImportAll.isImportActive()){
		  throw new RejectedExecutionException();
	  }
  }  

  /**
   * Process a file or a folder of files
   *  
   * @param file
   * @throws Exception
   */
  public void processFolder(File file, boolean useDefaultDataProvider, boolean withSubsystems, 
		  					EntityReferenceCollection filterEntities, boolean overwritePropertyValues) throws Exception {
	
    // The no-flag overload sets stopOnException to false, so a file that fails to parse is logged
    // and skipped, and the rest are still gathered.
    ImportedEntityCollection importedEntityCollections = getEntitiesToImport(file);
    
    // Attempting to upgrade extensions
    ExtensionMigrationProcessor.getInstance().migrate(importedEntityCollections);
    
    // Do not import script libraries, widgets, thing packages and extension packages
    importedEntityCollections.put(BrilabexRelationshipTypes.ScriptFunctionLibraries,
    new RootEntityCollection(RelationshipTypes.BrilabexRelationshipTypes.ScriptFunctionLibraries));
    importedEntityCollections.put(BrilabexRelationshipTypes.Widgets,
    new RootEntityCollection(RelationshipTypes.BrilabexRelationshipTypes.Widgets));
    importedEntityCollections.put(BrilabexRelationshipTypes.ThingPackages,
    new RootEntityCollection(RelationshipTypes.BrilabexRelationshipTypes.ThingPackages));
    importedEntityCollections.put(BrilabexRelationshipTypes.ExtensionPackages,
    new RootEntityCollection(RelationshipTypes.BrilabexRelationshipTypes.ExtensionPackages));

    if (importedEntityCollections.size() > 0) {
      
      // A null or empty filter keeps every entity. Otherwise only entities whose reference is in
      // filterEntities remain; removing through the iterator lets entries be dropped while the
      // collection is being walked.
      if ((filterEntities != null) && (filterEntities.size() > 0)) {
        // Do filtering
        for (RootEntityCollection typeCollection : importedEntityCollections.values()) {
          Iterator<Map.Entry<String, RootEntity>> it = typeCollection.entrySet().iterator();
          while (it.hasNext()) {
            Map.Entry<String, RootEntity> entryOfRquestedEntity = it.next();
            RootEntity entity = entryOfRquestedEntity.getValue();
            // If we don't find this entity in the filtered updates, remove it from this collection
            if (!filterEntities.containsMember(new EntityReference(entity))) {
              it.remove();
            }
          }
        }
      }

      if (importedEntityCollections.size() > 0) {
    	// The import-active flag is set only when there is something to import.
    	ThreadLocalContext.setImportActive(true);
        SerializationOptions serializedOptions = importedEntityCollections.getSerializationOptions();
        Set<SerializationOption> options = new HashSet<SerializationOption>();
        options.add(ImportOption.ACTIVATE_NEW_ENTITIES);
        options.addAll(serializedOptions.getOptions());
        options.add(ModeOption.IMPORT);
        if(useDefaultDataProvider){
        	options.add(ImportOption.USE_DEFAULT_DATA_PROVIDER);
        }
        if(withSubsystems){
        	options.add(ImportOption.INCLUDE_SUBSYSTEMS);
        }
        if(overwritePropertyValues) {
        	options.add(ImportOption.OVERWRITE_PROPERTY_VALUES);
        }
        // The options are built only from the set, not cloned from the gathered serialization
        // options as in processImport.
        SerializationOptions importOptions = new SerializationOptions(options.toArray(new SerializationOption[0]));
       
        ImportProcessor importProcessor = new ImportProcessor();
        importProcessor.processImport(importedEntityCollections, importOptions);
        
        _logger.info("Entity import successful of " + file.getAbsolutePath());
      } else {
        _logger.warn("No entities to import after filtering in " + file.getAbsolutePath());
      }

      // Last step in the import process
      MigrationProcessor.getInstance().postMigrate();
      // Both post-migration steps run whenever the collection was non-empty, even when filtering
      // left nothing to import.
      ExtensionMigrationProcessor.getInstance().postMigrate(importedEntityCollections);
      
    } else {
      // Shouldn't happen, but just in case
      _logger.warn("No entities to import found in " + file.getAbsolutePath());
    }
    
    // Clears the import-active flag after the import, or after nothing was imported.
    ThreadLocalContext.setImportActive(false);
    
  }
  
  public ImportedEntityCollection getEntitiesToImport(File file) throws Exception {
	// Starts from a new empty collection and keeps going past files that fail.
	return getEntitiesToImport(file, new ImportedEntityCollection(), false);
  }
  
  /**
   * Process a file or a folder of files
   * 
   * @param file
   * @param importedEntityCollections
   * @return
   * @throws Exception
   */
  public ImportedEntityCollection getEntitiesToImport(File file, ImportedEntityCollection importedEntityCollections)
  	throws Exception {
	  return getEntitiesToImport(file, importedEntityCollections, false);
  }
  
  /**
   * Process a file or a folder of files
   * 
   * @param file
   * @param importedEntityCollections
   * @param stopOnException
   * @return
   * @throws Exception
   */
  public ImportedEntityCollection getEntitiesToImport(File file, ImportedEntityCollection importedEntityCollections, boolean stopOnException) 
		  throws Exception {
    // Adds into the given collection and returns that same instance, so callers can gather several
    // roots into one collection.
    _logger.info("Starting entity import of " + file.getAbsolutePath());
    processFiles(file, importedEntityCollections, stopOnException);
    return importedEntityCollections;
  }

  private void processFiles(File file, ImportedEntityCollection importedEntityCollections, 
		boolean stopOnException) throws Exception {
	  
    // Walks directories depth first, visiting each entry in the order listFiles returns it.
    if (file.isDirectory()) {
      for (File thisFile : file.listFiles()) {
        processFiles(thisFile, importedEntityCollections, stopOnException);
      }
    } else {
      processFile(file,importedEntityCollections, stopOnException);
    }
  }
  
  private void processFile(File thisFile, ImportedEntityCollection importedEntityCollections, 
		  boolean stopOnException) throws Exception {
		  
     // Get the file extension so we know if it's something we can import
      int pos = thisFile.getName().lastIndexOf(".");
      // pos must be above 0, so names with no dot, or whose only dot is the first character, are
      // skipped. For example, "data.xml" gives pos 4 and the extension ".xml", while ".hidden"
      // gives pos 0 and is skipped.
      if (pos > 0) {
        String ext = thisFile.getName().substring(pos);

        if (ext.equals(".xml") || ext.equals(".twx")) {    
          // Validation opens its own stream, which is closed before the unmarshaller reads the
          // file again by its canonical path; a validation failure throws before the try below, so
          // stopOnException does not apply to it.
          if (isValidate() && ext.equals(".xml")) {
				try (FileInputStream fileInputStream = new FileInputStream(thisFile)) {
			        this.validateXmlStream(thisFile, fileInputStream);
				}
	      }

          // get the entity marshaller factory, create the unmarshaller and parse the document
          try {
        	        	  
            // Here the marshaller factory is chosen by file extension, whereas the attachment path
            // chooses it by content type.
            IEntityMarshallerFactory entityMarshallerFactory = MarshallerFactoryProducer
                .getEntityMarshallerFactory(ext);
            IEntityUnmarshaller entityUnmarshaller = entityMarshallerFactory
                .getEntityUnmarshaller(thisFile.getCanonicalPath());
            ImportedEntityCollection thisEntityCollection = Import.parseImportDocument(entityUnmarshaller);
            // The document's options are attached to this file's collection so they can be merged
            // into the running total below.
            thisEntityCollection.setSerializationOptions(entityUnmarshaller.getSerializationOptions());
            
            // perform any migration required
            MigrationProcessor.getInstance().migrate(thisEntityCollection, entityUnmarshaller);
            
            // Add the entities from this setting to import.
            for (Map.Entry<BrilabexRelationshipTypes, RootEntityCollection> entry : thisEntityCollection.entrySet()) {
              // See if we have that type
              RootEntityCollection entities = importedEntityCollections.get(entry.getKey());
              // Types already seen are merged with putAll, so an entity from a later file under
              // the same key replaces the earlier one.
              if (entities != null) {
                // Add to existing
                entities.putAll(entry.getValue());
              } else {
                importedEntityCollections.put(entry.getKey(),entry.getValue());  
              }
            }
            
            // The first file's options become the total; each later file's options are joined in
            // through cloneWith.
            SerializationOptions options = importedEntityCollections.getSerializationOptions();
            if (options == null) {
              options = thisEntityCollection.getSerializationOptions();
            } else {
              options = options.cloneWith(thisEntityCollection.getSerializationOptions().getOptions());
            }
            
            importedEntityCollections.setSerializationOptions(options);
            
            _logger.info("Successfully added for import " + thisFile.getAbsolutePath());
          } catch (Exception e) {
            // With stopOnException true, the first failing file aborts the whole walk; otherwise
            // the failure is logged and that file's entities are left out.
            if (stopOnException) {
              throw e;
            } else {
              _logger.error("Error adding for import " + thisFile.getAbsolutePath(),e.getMessage());
            }
          }          
        } else {
          _logger.warn("Skipping import file " + thisFile.getAbsolutePath());
        }
      } else {
        _logger.warn("Skipping import file " + thisFile.getAbsolutePath());
      }
  
  }
  

  /**
   * Throws when the schema failed to load. A SAXException is rethrown as an Exception whose
   * message names the file and, for parse errors, the line and column.
   */
  protected void validateXmlStream(File file, InputStream inputStream) throws Exception {
    if (_validator == null) {
      String errorMsg = "Error: The metadata validator was null.";
      throw new Exception(errorMsg);
    }

    // Locking on the shared validator serializes validation, since a
    // javax.xml.validation.Validator is not safe for concurrent use.
    synchronized (_validator) {
      try {
        _validator.validate(new StreamSource(inputStream));
      }
      catch (SAXException e) {
        // A null file gives an empty path in the message instead of failing.
        String filePath = (file == null ? "" : file.getAbsolutePath());
        String message = "";
        if (e instanceof SAXParseException) {
          SAXParseException ex = (SAXParseException) e;
          message = "Error parsing " + filePath + ": (" + ex.getLineNumber() + ", "
              + ex.getColumnNumber() + "): " + e.getMessage();
        }
        else {
          message = "Error parsing " + filePath + ": " + e.getMessage();
        }

        _logger.error(message);

        throw new Exception(message,e);
      }
      catch (IOException e) {
        // I/O errors are rethrown unchanged, without the file path in the message.
        throw ( e );
      }
    }
  }
  
  /**
   * Writes an entry under the ImportExport category only when the audit subsystem allows that key,
   * with an empty value collection.
   */
  void audit(String auditKey) {
	  if(AuditSubsystem.isAuditEntryAllowed("audit.AuditCategory.ImportExport", auditKey)) {
		  AuditSubsystem.getSubsystemInstance()
		  					.insertAudit(new AuditEntry("audit.AuditCategory.ImportExport", auditKey, new ValueCollection()));
	  }
  }

}
