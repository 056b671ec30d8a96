/*
 * Accepts extension package zip uploads over HTTP and turns each into installed extensions,
 * returning a report table serialised as JSON. A request passes the import-enabled policy, an
 * administrator check and a multipart check; then each uploaded file is written to its own
 * temporary directory, extracted, checked against the platform's import policy, installed and its
 * directory deleted. importSolutionFromRepository runs the same extract, validate and install
 * steps on files already on disk, but validates all files before installing any. Both paths write
 * an audit entry and report installed solutions only when the report is clean, and dispatch events
 * queued on the thread-local context only when nothing failed.
 */
package com.brilabex.webservices;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.SharedConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.ExtensibleRootEntity;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.extensibility.ExtensibilityException;
import com.brilabex.extensibility.ExtensionPackage;
import com.brilabex.extensibility.ExtensionPackageConstants;
import com.brilabex.extensibility.ExtensionPackageManagementPhase;
import com.brilabex.extensibility.ExtensionReport;
import com.brilabex.extensibility.resources.FileResource;
import com.brilabex.extensibility.resources.FileResourceList;
import com.brilabex.extensibility.resources.FileResourceType;
import com.brilabex.extensibility.resources.JarResourceCollection;
import com.brilabex.extensibility.resources.LocalizationResourceCollection;
import com.brilabex.extensibility.resources.UIResourceCollection;
import com.brilabex.extensibility.resources.WebAppResourceCollection;
import com.brilabex.extensibility.utils.ExtensionPackageUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.io.SafeFile;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.system.subsystems.audit.AuditSubsystem;
import com.brilabex.system.subsystems.audit.data.AuditEntry;
import com.brilabex.system.subsystems.solutioncentral.SolutionCentralSubsystem;
import com.brilabex.system.subsystems.solutioncentral.solutions.SolutionRepository;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Receives the TXP file(s) from the client and prepares them to be processed.
 * 
 * @see #beginImport
 *  
 */
public final class ExtensionPackageUploader extends HttpServlet {

	/**
	 * Used only for the short error and warning lines that sit beside the fuller LogUtilities
	 * exception logging.
	 */
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ExtensionPackageUploader.class);
	private static final long serialVersionUID = 1L;
	private static final String SERVLET_NAME = "Extensions";
	/**
	 * 10 * 1024 * 1024 = 10,485,760 bytes: upload parts up to this size are held in memory by
	 * DiskFileItemFactory, and larger parts spill to files in the repository directory set below.
	 */
	private static final int MAX_INMEMORY_SIZE = 10 * 1024 * 1024;
	/**
	 * Shared by both import paths so audit filtering treats servlet uploads and repository imports
	 * alike.
	 */
	private static final String IMPORT_EXTENSION_AUDIT_KEY = "audit.Import.Extension";
	
    public String getServletName() {
        return SERVLET_NAME;
    }

    /**
     * Overrides service rather than doPost, so every HTTP method reaches this handler. The body is
     * either the JSON report, when an import ran, or only the generic status message of the
     * failure.
     */
    public void service(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        // Both encodings are set before getWriter is called, since the servlet API ignores a
        // response character encoding set after the writer has been obtained.
        request.setCharacterEncoding("UTF-8");
        response.setCharacterEncoding("UTF-8");
    	PrintWriter sw = response.getWriter();
    	// Stays true when the report is not clean, because that case throws nothing; only a caught
    	// exception clears it and so suppresses event dispatch.
    	boolean importSuccess = true;

        // These headers stop clients and proxies from caching the import result.
        response.setHeader("Expires", "0");
        response.setHeader("Cache-Control", "no-store, no-cache");
        response.addHeader("Cache-Control", "post-check=0, pre-check=0");
        response.setHeader("Pragma", "no-cache");
        response.setHeader("Content-type", "application/json");
        
        // A disabled import policy throws ExtensibilityException, which the handler below maps to
        // 406, not 401, even for a non-administrator.
        try {
  //Validate if ExtensionPackage zip upload is allowed
        	ExtensionPackageImportPolicyChecker.checkImportEnabled();

        // - Authorization
            SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
            // A missing context and a non-administrator both yield 401; there is no separate 403
            // response.
            if(securityContext == null) {
                throw new InvalidRequestException("Invalid SecurityContext", RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
            }
            if(!securityContext.isAdministrativeAccount()) {
                throw new InvalidRequestException("Extensions can only be uploaded by Administrators.", RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
            }

        // - Content Type Verification
            if(!ServletFileUpload.isMultipartContent(request)) {
                // Rejecting non-multipart bodies here means parseRequest in beginImport only ever
                // sees multipart content.
                throw new InvalidRequestException(
                    "Invalid format: BrilaBex TXP files must be uploaded as multi-part files.",
                    RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
            }

        // - DiskFileItemFactory Context
            // Memory before disk: MAX_INMEMORY_SIZE
            DiskFileItemFactory factory = new DiskFileItemFactory();
            // Spilled upload parts go under the extension package root, which is a different place
            // from the temp working location that beginImport extracts into.
            File uploadRootDirectory = new SafeFile(ExtensionPackageConstants.getExtensionPackageRootLocation());
            factory.setSizeThreshold(MAX_INMEMORY_SIZE);
            factory.setRepository(uploadRootDirectory);
            
        // Create file and alerts from TXP Zip
            InfoTable resultInfoTable = beginImport(new ServletFileUpload(factory), request);

            // A clean report gives 200 plus audit and solution reporting; otherwise 406 is set,
            // but the report is still written below so the client sees which package failed.
            if(ExtensionPackageUtilities.isExtensionReportClean(resultInfoTable)){
                response.setStatus(RESTAPIConstants.StatusCode.STATUS_SUCCESS.httpCode());
                
                //insert audit for import extension
                if(AuditSubsystem.isAuditEntryAllowed("audit.AuditCategory.ImportExport", IMPORT_EXTENSION_AUDIT_KEY))
				{
					// The audit carries an empty value collection, so it records only the category
					// and the import key.
					AuditEntry audit = new AuditEntry("audit.AuditCategory.ImportExport", IMPORT_EXTENSION_AUDIT_KEY, new ValueCollection());
					AuditSubsystem.getSubsystemInstance().insertAudit(audit);
				}
                
                SolutionCentralSubsystem.getSubsystemInstance().reportInstalledSolutions();
            }
            else{
                response.setStatus(RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE.httpCode());
            }
            // The status has already been set, so a serialisation failure inside
            // writeExtensionReport changes only the body, not the status code.
            writeExtensionReport(sw, resultInfoTable);
        } catch(InvalidRequestException ire) {
        	importSuccess = false;
            // Only the status message goes to the client; the exception's own message reaches just
            // the log.
            LogUtilities.logExceptionDetails(ExtensionPackageUploader.class, ire, "Invalid Request Exception: " + ire.getMessage(), true);
            response.setStatus(ire.getStatusCode().httpCode());
            sw.write(ire.getStatusCode().getStatusMessage());
        } catch(ExtensibilityException e) {
        	importSuccess = false;
        	LogUtilities.logExceptionDetails(ExtensionPackageUploader.class, e, "Extension Exception: " + e.getMessage(), true);
            response.setStatus(RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE.httpCode());
            sw.write(RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE.getStatusMessage());
        } catch(Throwable t) {
        	importSuccess = false;
            LogUtilities.logExceptionDetails(this.getClass(), t, "An unexpected server error occurred: " + t.getMessage(), true);
            response.setStatus(RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR.httpCode());
            sw.write(RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR.getStatusMessage());
        } finally {
        	// The nested try ensures cleanupContext runs even if event dispatch throws; a dispatch
        	// failure is only logged and does not change the status already set.
        	try {
        		if(importSuccess) ThreadLocalContext.dispatchQueuedEvents();
        	} catch(Exception e) {
        		LogUtilities.logExceptionDetails(this.getClass(), e, true);
    			_logger.error("Unable to dispatch queued events from import : " + e.getMessage());
        	} finally {
        		ThreadLocalContext.cleanupContext();
        	}
        	if (sw != null) {
        		sw.flush();
        		sw.close();
        	}
        }
    }

    /**
     * Extracts the ExtensionPackages from the uploaded zip and returns InfoTable of Extraction Reports.
     */
    static InfoTable beginImport(ServletFileUpload upload, HttpServletRequest request) throws Exception{
    	// One report table accumulates the rows for every uploaded file, because each install call
    	// receives the previous table and returns the one passed on to the next item.
    	InfoTable extensionReports = createExtensionReportObject();
    	// Declared outside the loop so each item's finally block sees that item's directory; it is
    	// still null when the first item fails before its directory is built, and deletion then
    	// does nothing.
    	File tempExtensionUploadDirectory = null;
		try {
            List<FileItem> items = upload.parseRequest(request);
            // An empty multipart body becomes an ExtensibilityException, which service reports as
            // 406.
            if(items.size() == 0) {
                throw new ExtensibilityException(ExtensionPackageManagementPhase.EXTRACT,"An extension zip file must be specified.");
            }
            // Items are handled one after another; an exception on any item ends the loop, while
            // packages installed from earlier items stay installed.
            for(FileItem item : items) {
            	    try {
	                // Any non-file part, such as a plain text field sent beside the zip, rejects
	                // the whole request rather than being skipped.
	                if(item.isFormField()) {
	                    throw new ExtensibilityException(ExtensionPackageManagementPhase.EXTRACT,
	                        "Uploaded file was invalid. Make sure to supply a .zip type file.");
	                }
					String filePath = item.getName();
					// FilenameUtils.getName drops any directory part of the client-supplied name
					// for either separator, e.g. "C:\pkgs\Foo.zip" becomes "Foo.zip", so the file
					// lands directly in the temp directory.
					String fileName = FilenameUtils.getName(filePath);
					String	packageName	= ExtensionPackageUtilities.getPackageNameFromZip(fileName);
					
					String tempUploadDirectoryName = ExtensionPackageUtilities.generatePackageUploadDirectoryName(packageName);
	            	tempExtensionUploadDirectory = new SafeFile(ExtensionPackageConstants.getExtensionPackageTempWorkingLocation()).getChild(tempUploadDirectoryName);
	            	// The mkdirs result is not checked; if the directory could not be made, the
	            	// write below fails and is reported as a write error.
	            	tempExtensionUploadDirectory.mkdirs();
	            	File temporaryUploadedZipFile = new File(tempExtensionUploadDirectory,fileName);
	                try { 
                        item.write(temporaryUploadedZipFile);
					} catch (Exception e) {
						throw new ExtensibilityException(ExtensionPackageManagementPhase.EXTRACT,
								"A write error occurred while copying package for processing.", e);
					}
	                // Extracting inside the per-upload directory means one recursive delete in the
	                // finally removes both the zip copy and its contents.
	                File extractTo = new File(tempExtensionUploadDirectory,packageName);
	                Map<ExtensionPackage,ImportedEntityCollection> extractedPackages = ExtensionPackageUtilities.extractExtensionPackages(temporaryUploadedZipFile,extractTo);
	                //Validate if uploaded ExtensionPackage to be uploaded are allowed
	        		validateExtensionToBeImported(extractedPackages,packageName,extensionReports);
	                // Boolean.parseBoolean is true only for "true", ignoring case, so a missing or
	                // misspelt validate parameter gives false.
	                extensionReports = ExtensionPackageUtilities.installExtensionPackages(
	            			        extractedPackages, 
	        			        	extensionReports, 
	        			        	Boolean.parseBoolean(request.getParameter("validate")));
            	    }finally {
            	    	// Runs on success and on failure with up to 5 attempts; an exception
            	    	// thrown here replaces any exception already leaving the try block.
            	    	deleteExtensionTempDirectory(tempExtensionUploadDirectory,5);            	    	
            	    }
            }
        }catch(FileUploadException fue) {
            throw new ExtensibilityException(ExtensionPackageManagementPhase.EXTRACT,
                "An unexpected error occurred while uploading extension: " + fue.getMessage(), fue);
        }
         return extensionReports;
    }
    
    /**
     * Extracts the ExtensionPackages and installs them using a list of files
     */   

    	
    public JSONObject importSolutionFromRepository(List<SafeFile> files) throws Exception {
    	// Stays an empty object unless the report serialises and the report checks out clean.
    	JSONObject result = new JSONObject();
    	
		boolean importSuccess = true;
		SerializationOptions options = new SerializationOptions();
		JSONObject json = null;
		//Check if the system allows import or stop the import flow as soon as it is discovered
        //that the configuration setting for import extensions is disabled.
    	ExtensionPackageImportPolicyChecker.checkImportEnabled();
		// The policy check just above sits outside the try, so a disabled policy throws without
		// being logged here and before the finally that dispatches events is entered.
		InfoTable extensionReports = createExtensionReportObject();
		try {
    		//Get all the extensions to be imported
    		Map<ExtensionPackage,ImportedEntityCollection> allPackages = new HashMap<ExtensionPackage,ImportedEntityCollection>();
    		// Holds the most recently processed name so the finally block can rebuild that
    		// extraction path for deletion.
    		String fileName = null;
        	try {
        		// Every file is extracted and validated before any install, so a policy violation
        		// in any file stops the import with nothing installed.
        		for(int i=0;i<files.size();i++) {
    			 fileName = SolutionRepository.getArtifactNameWithoutExtension(files.get(i).getName());
    			 // Unlike beginImport, extraction goes straight under the temp working location,
    			 // named after the artifact without its extension.
    			 File extractTo = new File(ExtensionPackageConstants.getExtensionPackageTempWorkingLocation(), fileName);
    			 Map<ExtensionPackage,ImportedEntityCollection> extractedPackages = ExtensionPackageUtilities.extractExtensionPackages(files.get(i),extractTo);
    	         //Validate if uploaded ExtensionPackage to be uploaded are allowed
    			 validateExtensionToBeImported(extractedPackages,fileName,extensionReports);	
    	         // putAll merges packages from all files into one map; if two files produce equal
    	         // keys, the later file's entity collection replaces the earlier one.
    	         allPackages.putAll(extractedPackages);
        		}
        		// Passes false where beginImport passes the request's validate parameter.
        		extensionReports = ExtensionPackageUtilities.installExtensionPackages(
                        allPackages, 
                        extensionReports, 
                        false);
        	} catch(FileUploadException fue) {
        	    throw new ExtensibilityException(ExtensionPackageManagementPhase.EXTRACT,
        	        "An unexpected error occurred while uploading extension: " + fue.getMessage(), fue);
        	} finally {
        		// The path is rebuilt by joining the working location, "/" and the last file name,
        		// matching the extractTo directory built in the loop.
        		File tempExtensionUploadDirectory = new File(ExtensionPackageConstants.getExtensionPackageTempWorkingLocation() + "/" + fileName);
        		ExtensionPackageUploader.deleteExtensionTempDirectory(tempExtensionUploadDirectory,5);            	    	
        	}
        	try {    		
        		// Serialising before the clean check lets the full report travel as the message of
        		// the exception thrown below.
        		json = extensionReports.toJSON(options);
                result = json;
            } catch (Exception e) {
        		throw new Exception("Error writing to response");
            }
            // An unclean report becomes an InvalidRequestException with status 406; the catch
            // below logs it, clears importSuccess and rethrows, so queued events are not
            // dispatched, unlike the servlet path.
            if(!ExtensionPackageUtilities.isExtensionReportClean(extensionReports)) {
                throw new InvalidRequestException(json.toString(), RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
            }
            
            //insert audit for import extension
            if(AuditSubsystem.isAuditEntryAllowed("audit.AuditCategory.ImportExport", IMPORT_EXTENSION_AUDIT_KEY))
			{
				AuditEntry audit = new AuditEntry("audit.AuditCategory.ImportExport", IMPORT_EXTENSION_AUDIT_KEY, new ValueCollection());
				AuditSubsystem.getSubsystemInstance().insertAudit(audit);
			}       
            SolutionCentralSubsystem.getSubsystemInstance().reportInstalledSolutions();
            
        } catch(InvalidRequestException ire) {
        	importSuccess = false;
            LogUtilities.logExceptionDetails(ExtensionPackageUploader.class, ire, "Invalid Request Exception: " + ire.getMessage(), true);
            throw ire;
        } catch(ExtensibilityException e) {
        	importSuccess = false;
        	LogUtilities.logExceptionDetails(ExtensionPackageUploader.class, e, "Extension Exception" , true);
            throw e;
        } catch(Throwable t) {
        	importSuccess = false;
            LogUtilities.logExceptionDetails(this.getClass(), t, "An unexpected server error occurred: " + t.getMessage(), true);
            throw t;
        } finally {
        	// Unlike service, this method does not call cleanupContext afterwards.
        	try {
        		if(importSuccess) ThreadLocalContext.dispatchQueuedEvents();
        	} catch(Exception e) {
        		LogUtilities.logExceptionDetails(this.getClass(), e, true);
    			_logger.error("Unable to dispatch queued events from import : " + e.getMessage());
        	} 
        }
        return result;
    }
    
	
    /**
     * Builds an empty table with two string fields, validate and install; the install and HA-check
     * steps add rows to it as packages are processed.
     */
    public static InfoTable createExtensionReportObject() throws Exception
	{
		FieldDefinitionCollection fdc = new FieldDefinitionCollection();
		fdc.addFieldDefinition(new FieldDefinition("validate", BaseTypes.STRING));
		fdc.addFieldDefinition(new FieldDefinition("install", BaseTypes.STRING));
		return InfoTableInstanceFactory.createInfoTableFromParameters(fdc);
	}
    /**
     * For each extracted package the HA check runs first, then each entity is checked against the
     * import policy. Entities that are not packages need the entities policy, and extensible ones
     * also need the extensible-entities policy and resource checks; package entities skip both
     * entity policies and get only the resource checks. Any failure is rewrapped with phase
     * EXTRACT, including the VALIDATE-phase HA denial.
     */
    public static void validateExtensionToBeImported(Map<ExtensionPackage,ImportedEntityCollection> extractedPackages, String packageName, InfoTable extensionReports) throws Exception
    {
    	try {
    		// Check If Data Extension Types can be imported or import of all contents of the Extension Package is allowed
    		for (ExtensionPackage extensionPackage : extractedPackages.keySet())
    		{
    			ExtensionPackageImportPolicyChecker.validateExtensionHACompatibility(extensionPackage, extensionReports);
    		      
    			ImportedEntityCollection entitiesInExtPackageCollection = extractedPackages.get(extensionPackage);
    			// A null or empty entity collection skips the entity checks, but the HA check
    			// above has already run for the package.
    			if(entitiesInExtPackageCollection != null && entitiesInExtPackageCollection.size() > 0) {
    				Collection<RootEntityCollection> entitiesPerEntityTypeCollection  = null;
    				entitiesPerEntityTypeCollection = entitiesInExtPackageCollection.values();
    				Iterator<RootEntityCollection> rootEntityCollectionIt = entitiesPerEntityTypeCollection.iterator();
    				while (rootEntityCollectionIt.hasNext())
    				{ 
    					RootEntityCollection rootEntityCollection = rootEntityCollectionIt.next();
    					Enumeration<String> rootEntityNamesEnum = rootEntityCollection.keys();
    					while(rootEntityNamesEnum.hasMoreElements())
    					{
    						String rootEntityName = rootEntityNamesEnum.nextElement();
    						RootEntity entity = rootEntityCollection.get(rootEntityName);
    						if(entity != null)
    						{
    							if(!(entity instanceof ExtensionPackage))
    							{
    								// Checked again for every entity, so the first disallowed
    								// entity throws and stops validation.
    								ExtensionPackageImportPolicyChecker.checkEntitiesAllowed(packageName);
    								if(entity instanceof ExtensibleRootEntity)
    								{
    									ExtensibleRootEntity exEntity = (ExtensibleRootEntity)entity;
    									ExtensionPackageImportPolicyChecker.checkExtensibleEntitiesAllowed(packageName);
    									checkExtensibleRootEntityForAllowedResources(packageName,exEntity);
    								}
    								// Non-package entities stop here, so the package resource
    								// check below runs only for ExtensionPackage entities.
    								continue;
    							}
    							
    							// Passing the package itself lets the manifest localization and
    							// web app resources be checked as well.
    							checkExtensibleRootEntityForAllowedResources(packageName,((ExtensibleRootEntity)entity));
    						}
    					}
    				}
    			}
    		}
    	}catch (Exception e) {
    		// The policy message is embedded, e.g. "Extension package import failed.
    		// ExtensionPackageImportPolicy: ... See error log for more details."
    		String msg = String.format("Extension package import failed. %s See error log for more details.", e.getMessage());
    		throw new ExtensibilityException(ExtensionPackageManagementPhase.EXTRACT, msg, e);
    	}
    }
    
    
    /**
     * Attempts a recursive delete up to count times, stopping as soon as the directory is gone.
     * With count 5, attempts run for i = 0 to 4, and only when i is 4 and the directory still
     * exists does it throw. A null path or one that is not a directory is ignored.
     */
    private static void deleteExtensionTempDirectory(File tempExtensionUploadDirectory,int count) throws Exception
    {
    	if(tempExtensionUploadDirectory != null && tempExtensionUploadDirectory.isDirectory())
    	{
    		for(int i=0;i<count;i++)
			{
    			if(!tempExtensionUploadDirectory.exists())
    			{
    				i=count;
    				break;
    			}
				
				try
				{
					String	dir	= tempExtensionUploadDirectory.getAbsolutePath();
					// FileUtils.deleteDirectory removes the tree recursively and signals failure
					// with IOException.
					FileUtils.deleteDirectory(new SafeFile(dir));
					if(tempExtensionUploadDirectory.exists() && i == count-1) throw new ExtensibilityException(ExtensionPackageManagementPhase.EXTRACT,"Unable to delete temporary extension upload directory after " + count + " attempts");
				}catch(IOException ioe)
				{
					// IOExceptions on earlier attempts are swallowed, and the next attempt follows
					// at once with no delay between tries.
					if(tempExtensionUploadDirectory.exists() && i == count-1) throw new ExtensibilityException(ExtensionPackageManagementPhase.EXTRACT,"Unable to delete temporary extension upload directory after " + count + " attempts : " + ioe.getMessage());
				}
			}
    	}
    }
    
    /**
     * Jar and UI resources are checked for any extensible entity; localization and web app
     * resources come from the manifest and are checked only for packages.
     */
    private static void checkExtensibleRootEntityForAllowedResources(String packageName,ExtensibleRootEntity extRootEntity) throws Exception
	{
		JarResourceCollection jarresources = extRootEntity.getJarResources();
		if(jarresources != null && jarresources.getFileResources().size() > 0)
		{
			FileResourceList fileResList = jarresources.getFileResources();
			checkFileResourcesAllowed(packageName,fileResList);
		}
		
		UIResourceCollection uiresources = extRootEntity.getUIResources();
		if(uiresources != null && uiresources.getFileResources().size() > 0)
		{
			FileResourceList fileResList = uiresources.getFileResources();
			checkFileResourcesAllowed(packageName,fileResList);
		}
		if(extRootEntity instanceof ExtensionPackage)
		{
			ExtensionPackage extpkg = (ExtensionPackage)extRootEntity;
			LocalizationResourceCollection lclresources = extpkg.getManifest().getLocalizationResources();
			if(lclresources != null && lclresources.getFileResources().size() > 0)
			{
				FileResourceList fileResList = lclresources.getFileResources();
				checkFileResourcesAllowed(packageName,fileResList);
			}
			
			WebAppResourceCollection webresources = extpkg.getManifest().getWebAppResources();
			if(webresources != null && webresources.getFileResources().size() > 0)
			{
				FileResourceList fileResList = webresources.getFileResources();
				checkFileResourcesAllowed(packageName,fileResList);
			}
		}
		   
	}
    
   /**
    * Each file is checked by its own type, whatever collection it came from, so a JS file listed
    * among jar resources triggers the JavaScript policy. The types JS, CSS, JSON, JAR and WEBAPP
    * each map to one policy check; null and any other type pass unchecked.
    */
   private static void checkFileResourcesAllowed(String packageName,FileResourceList fileResList) throws Exception
   {
	   if(fileResList != null && fileResList.size() > 0)
		{
			Iterator<FileResource> fileResources = fileResList.iterator();
			while(fileResources.hasNext())
			{
				FileResource fileRes = fileResources.next();
				FileResourceType type = fileRes.getType();
				if(type != null)
				{
	                //check if the extension import has JS and allow JS files is enabled
		            if(type == FileResourceType.JS)
		            {
		            	ExtensionPackageImportPolicyChecker.checkJSResourcesAllowed(packageName);
		            	continue;
		            }
		            if(type == FileResourceType.CSS)
		            {
		            	ExtensionPackageImportPolicyChecker.checkCSSResourcesAllowed(packageName);
		            	continue;
		            }
		            if(type == FileResourceType.JSON)
		            {
		            	ExtensionPackageImportPolicyChecker.checkJSONResourcesAllowed(packageName);
		            	continue;
		            }
		            if(type == FileResourceType.JAR)
		            {
		            	ExtensionPackageImportPolicyChecker.checkJarResourcesAllowed(packageName);
		            	continue;
		            }
		            if(type == FileResourceType.WEBAPP)
		            {
		            	ExtensionPackageImportPolicyChecker.checkWebAppResourcesAllowed(packageName);
		            	continue;
		            }
				}
			}
		}
   }

    /**
     * If serialisation fails, a plain-text message is written in place of JSON while the status
     * already set is kept.
     */
    private static void writeExtensionReport(PrintWriter sw, InfoTable extensionReports){
    	try {
    		SerializationOptions options = new SerializationOptions();
    		JSONObject json = extensionReports.toJSON(options);
			sw.write(json.toString());
		} catch (Exception e) {
			sw.write("Error writing to response.");
		} 
    }
    
    /**
     * Each check reads PlatformSettings at call time, so a policy change applies from the next
     * check on, and a denial throws ExtensibilityException in phase EXTRACT.
     */
    private static final class ExtensionPackageImportPolicyChecker
    {

    	private static void checkImportEnabled() throws Exception
    	{
    		boolean importEnabled  = PlatformSettings.getInstance().getExtensionPackageImportPolicy().getImportEnabled();
    		if(!importEnabled)
    		{
    			String msg = "ExtensionPackageImportPolicy: ExtensionPackage upload attempted while import disabled. Check the ExtensionPackageImportPolicy.";
    			throw new ExtensibilityException(ExtensionPackageManagementPhase.EXTRACT, msg);
    		}
    	}

    	/**
    	 * The resource checks share one pattern: read one policy flag and throw with the package
    	 * name in the message when it is off.
    	 */
    	private static void checkJarResourcesAllowed(String packageName) throws Exception
    	{
    		boolean allowed  = PlatformSettings.getInstance().getExtensionPackageImportPolicy().getAllowJarResources();
    		if(!allowed)
    		{
    			String msg = "ExtensionPackageImportPolicy: ExtensionPackage (" + packageName + ") upload attempted while allow jars is disabled.  Check the ExtensionPackageImportPolicy.";
    			throw new ExtensibilityException(ExtensionPackageManagementPhase.EXTRACT, msg);
    		}
    	}
    	private static void checkJSResourcesAllowed(String packageName) throws Exception
    	{
    		boolean allowed  = PlatformSettings.getInstance().getExtensionPackageImportPolicy().getAllowJavascriptResources();
    		if(!allowed)
    		{
    			String msg = "ExtensionPackageImportPolicy: ExtensionPackage (" + packageName + ") upload attempted while allow Javascript is disabled.  Check the ExtensionPackageImportPolicy.";
    			throw new ExtensibilityException(ExtensionPackageManagementPhase.EXTRACT, msg);
    		}
    	}
    	private static void checkCSSResourcesAllowed(String packageName) throws Exception
    	{
    		boolean allowed  = PlatformSettings.getInstance().getExtensionPackageImportPolicy().getAllowCSSResources();
    		if(!allowed)
    		{
    			String msg = "ExtensionPackageImportPolicy: ExtensionPackage (" + packageName + ") upload attempted while allow CSS is disabled.  Check the ExtensionPackageImportPolicy.";
    			throw new ExtensibilityException(ExtensionPackageManagementPhase.EXTRACT, msg);
    		}
    	}
    	private static void checkJSONResourcesAllowed(String packageName) throws Exception
    	{
    		boolean allowed  = PlatformSettings.getInstance().getExtensionPackageImportPolicy().getAllowJSONResources();
    		if(!allowed)
    		{
    			String msg = "ExtensionPackageImportPolicy: ExtensionPackage (" + packageName + ") upload attempted while allow JSON is disabled.  Check the ExtensionPackageImportPolicy.";
    			throw new ExtensibilityException(ExtensionPackageManagementPhase.EXTRACT, msg);
    		}
    	}

    	private static void checkWebAppResourcesAllowed(String packageName) throws Exception
    	{
    		boolean allowed  = PlatformSettings.getInstance().getExtensionPackageImportPolicy().getAllowWebAppResources();
    		if(!allowed)
    		{
    			String msg = "ExtensionPackageImportPolicy: ExtensionPackage (" + packageName + ") upload attempted while allow WebApp is disabled.  Check the ExtensionPackageImportPolicy.";
    			throw new ExtensibilityException(ExtensionPackageManagementPhase.EXTRACT, msg);
    		}
    	}

    	/**
    	 * Required for every non-package entity found in an extracted package.
    	 */
    	private static void checkEntitiesAllowed(String packageName) throws Exception
    	{
    		boolean allowed  = PlatformSettings.getInstance().getExtensionPackageImportPolicy().getAllowEntitiesResources();
    		if(!allowed)
    		{
    			String msg = "ExtensionPackageImportPolicy: ExtensionPackage (" + packageName + ") upload attempted while allow entities is disabled.  Check the ExtensionPackageImportPolicy.";
    			throw new ExtensibilityException(ExtensionPackageManagementPhase.EXTRACT, msg);
    		}
    	}
    	/**
    	 * Required on top of checkEntitiesAllowed for extensible entities.
    	 */
    	private static void checkExtensibleEntitiesAllowed(String packageName) throws Exception
    	{
    		boolean allowed  = PlatformSettings.getInstance().getExtensionPackageImportPolicy().getAllowExtensibleEntitiesResources();
    		if(!allowed)
    		{
    			String msg = "ExtensionPackageImportPolicy: ExtensionPackage (" + packageName + ") upload attempted while allow extensible entities is disabled.  Check the ExtensionPackageImportPolicy.";
    			throw new ExtensibilityException(ExtensionPackageManagementPhase.EXTRACT, msg);
    		}
    	}
    	
    	/**
    	 * Applies only in clustered mode and only to packages not marked HA compatible. At level
    	 * WARN a warning report row is added under install and a warning is logged, while the
    	 * import continues. At level DENY it throws in phase VALIDATE; any other level lets the
    	 * package through silently.
    	 */
    	private static void validateExtensionHACompatibility(ExtensionPackage extensionPackage,InfoTable extensionReport) throws Exception
    	{
			if(PlatformSettings.getInstance().isClusteredModeEnabled()) {
    			SharedConstants.HACompatibilityImportLevel importLevel  = PlatformSettings.getInstance().getExtensionPackageImportPolicy().getHaCapabilitiesImportLevel();
    			if(!extensionPackage.getHaCompatible()){
    				String msg = String.format("ExtensionPackage %s upload attempted and it is not an HA compatible extension.",
    						extensionPackage.getNameVersion());
    				if(importLevel == SharedConstants.HACompatibilityImportLevel.WARN)
    				{
    					// The report is built with an empty list and a null argument beside the
    					// message and WARNING status, then converted to a table and wrapped as the
    					// install value of the new row.
    					InfoTable infoTable = new ExtensionReport(extensionPackage, new ArrayList<>(), null, msg, ExtensionReport.ExtensionReportStatus.WARNING).toValueCollection().toInfoTable();
    					ValueCollection vc = new ValueCollection();
 					    vc.put("install", new InfoTablePrimitive(infoTable));
 					   					    
 					    extensionReport.addRow(vc);
 					   
    					_logger.warn(msg);
    				} 
    				else if(importLevel == SharedConstants.HACompatibilityImportLevel.DENY){    					
    					throw new ExtensibilityException(ExtensionPackageManagementPhase.VALIDATE, msg);
    				}	
    			}
			}
    	}
    }
}
