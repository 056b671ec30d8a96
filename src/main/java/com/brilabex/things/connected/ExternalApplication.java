/*
 * Lets the platform manage a remotely running external application. It reports and installs the
 * extension package named like the thing, registers the service classes the application handles,
 * and runs entity services on its behalf under a cached user's security context. Install pulls the
 * package file from the remote side through the file transfer subsystem into the
 * downloaded-solutions repository, imports it from there, and then checks the import report. The
 * registration made by RegisterServiceClasses is keyed by the thing name and removed again in
 * dispose.
 */
package com.brilabex.things.connected;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.extensibility.ExtensionPackage;
import com.brilabex.extensibility.ExtensionReport;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexBaseTemplateDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinitions;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.managers.ExtensionPackageManager;
import com.brilabex.system.subsystems.extensions.ExtensionSubsystem;
import com.brilabex.system.subsystems.filetransfer.FileTransferSubsystem;
import com.brilabex.system.subsystems.solutioncentral.SolutionCentralSubsystem;
import com.brilabex.system.subsystems.solutioncentral.solutions.SolutionIdentity;
import com.brilabex.system.subsystems.solutioncentral.solutions.SolutionRepository;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.webservices.ExtensionPackageUploader;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.Arrays;

import org.json.JSONObject;
import org.slf4j.Logger;

@BrilabexBaseTemplateDefinition(name = "RemoteThingWithFileTransfer")
@BrilabexImplementedShapeDefinitions(shapes = {
		@BrilabexImplementedShapeDefinition(name = "ExternalApplicationServices") })

public class ExternalApplication extends RemoteThingWithFileTransfer {
	// Group used in the solution identity when the caller passes a blank groupId.
	private static final String DEFAULT_GROUP = "legacy";
	// Name of the file copied from the remote side's root directory during install.
	private static final String REMOTE_FILENAME = "ExtensionData";
	private static Logger logger = LogUtilities.getInstance().getApplicationLogger(ExternalApplication.class);

	// Looks up the installed package whose name equals this thing's name, and returns a new empty
	// table instead of null when there is none.
	@BrilabexServiceDefinition(name = "GetExtensionPackage", description = "Returns the details on the installed ExtensionPackage with the same name as the Thing", category = "Extensions")
	@BrilabexServiceResult(name = "result", description = "Result", baseType = "INFOTABLE", aspects = { "dataShape:ExtensionPackage"})
	@BrilabexExtensionApiMethod(since = {9, 0, 0})
	public InfoTable GetExtensionPackage() {
		ExtensionPackage pkg = ExtensionPackageManager.getInstance().getEntity(this.getName());
		return (pkg == null ? new InfoTable() : pkg.toInfoTable());
	}

	// Remote service to perform the install operation for an ExternalApplication
	@BrilabexServiceDefinition(name = "InstallExtension", description = "Installs the extension for the ExternalApplication", isPrivate = true)
	@BrilabexServiceResult(name = "result", description = "Result", baseType = "JSON")
	public JSONObject InstallExtension(@BrilabexServiceParameter(name = "groupId", description = "groupId for the extension", baseType = "STRING") String groupId, @BrilabexServiceParameter(name = "version", description = "Version of the extension", baseType = "STRING", aspects = {"isRequired:true"}) String version) throws Exception {

		// If we aren't enabled, exit
		if(!isEnabled()) {
			// A disabled thing rejects install with a forbidden status before any argument is
			// checked.
			logger.error("Install failed: the ExternalApplication is set to disabled state.");
			throw new InvalidRequestException("Install failed: the ExternalApplication is set to disabled state.", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
		}
		
		// A blank version fails with IllegalArgumentException, not with the status-carrying
		// InvalidRequestException used elsewhere here.
		if (StringUtilities.isBlank(version)) {
			throw new IllegalArgumentException("Version field is required.");
		}	
		
		// If we are already installed with the same version, fail immediately
		ExtensionPackage existingPackage = ExtensionPackageManager.getInstance().getEntity(this.getName());
		// Only the exact same version string is refused. For example, with 1.0.0 installed, a
		// request for 1.0.0 fails, while a request for 1.1.0 goes on to the copy and import.
		if(existingPackage != null && version.equals(existingPackage.getPackageVersion().getVersion())) {
			throw new InvalidRequestException("Install failed: Extension with same version already installed.", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}

		// This repository is both the copy destination and the import source, and both steps use
		// the same solution identity so the import finds the copied file.
		SolutionRepository repo = SolutionCentralSubsystem.getSubsystemInstance().getDownloadedSolRepo();
		
		// Example: a blank groupId, thing Foo and version 2.0 give the identity (legacy, Foo,
		// 2.0).
		SolutionIdentity solutionIdentity = new SolutionIdentity(StringUtilities.isBlank(groupId) ? DEFAULT_GROUP : groupId, getName(), version);

		// Now we are going to initiate a copy of the extension from the Extension Thing
		String fileName = this.getName() + ".zip";
		// Copies the remote file ExtensionData from the thing's root into the repository's
		// solution directory as <thingName>.zip, and the returned job row is checked immediately
		// below.
		InfoTable job = FileTransferSubsystem.getSubsystemInstance().Copy(this.getName(), "/", REMOTE_FILENAME, repo.getRepository().getName(), repo.getSolutionDirRelativePath(solutionIdentity), fileName, null, false, false, null);

        // Only an explicit false stops the install here, with the job's message in the error; any
        // other isComplete value lets the import run.
        if (Boolean.FALSE.equals(job.getRowValue("isComplete").getValue())) {
        	throw new InvalidRequestException("Extension copy failed: " + job.getRowValue("message").getStringValue(), RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
        
        // If didn't fail, install the file
        JSONObject installResult = new JSONObject();
        ExtensionPackageUploader extPkgUploader = new ExtensionPackageUploader();
        // Imports just the zip written by the copy, located through the same solution identity and
        // file name.
        installResult = extPkgUploader.importSolutionFromRepository(Arrays.asList(repo.getSolutionDir(solutionIdentity).getChild(fileName)));
        // Throws if the report has no install section or that section reports FAILURE, so a
        // returned result means the import did not report failure.
        validateExtensionInstallSuccess(installResult);
        
        // Return the JSONObject
        return installResult;
    }
	
	// Builds an enabled instance whose template name is the simple class name,
	// ExternalApplication. The caller supplies the name that install and registration are keyed
	// on.
	public static ExternalApplication createExternalApplicationThing(String name) {
		ExternalApplication thing = new ExternalApplication();
		thing.setName(name);
		thing.setEnabled(true);
		thing.setThingTemplateName(ExternalApplication.class.getSimpleName());
		return thing;
	}

	// Converts the import result to a table, takes the JSON string from the first row that has an
	// install field, and parses it as a second table. If no such row exists, or that table's
	// status is FAILURE, a not-acceptable error is raised, carrying the report message in the
	// FAILURE case.
	protected void validateExtensionInstallSuccess(JSONObject extensionReport) throws Exception {
		InfoTable extensionReportInfoTable = InfoTable.fromJSON(extensionReport, new SerializationOptions());
		InfoTable installReport = null;
		for (ValueCollection row : extensionReportInfoTable.getRows()) {
			if(row.has("install")) {
				installReport  = InfoTable.fromJSON(new JSONObject(row.getStringValue("install")), new SerializationOptions());
				break;
			}
		}
		
		if(installReport == null) {
			throw new InvalidRequestException("Extension install failed: Validation failed, no install results", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		} else  if(ExtensionReport.ExtensionReportStatus.FAILURE.equals(installReport.getRowValue("extensionReportStatus").getValue())){
			throw new InvalidRequestException("Extension install failed: " + installReport.getRowValue("reportMessage").getStringValue(), RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		} 	
	}

	@BrilabexServiceDefinition(name = "RegisterServiceClasses", description = "Register the service classes this external application handles", category = "Application")
	@BrilabexServiceResult(name = "result", baseType = "NOTHING")
	public void RegisterServiceClasses(@BrilabexServiceParameter(name = "serviceClasses", baseType = "INFOTABLE", aspects = {"dataShape:StringArrayElement"}) InfoTable serviceClasses) throws Exception {
		// Hands the list to the extension subsystem under this thing's name; dispose removes the
		// same entry.
		ExtensionSubsystem.getSubsystemInstance().RegisterExternalApplication(this.getName(), serviceClasses);
	}
	
	@Override
	public void dispose() throws Exception {
		// Parent cleanup runs first, and unregistering is skipped when no subsystem instance is
		// returned.
		super.dispose();
		ExtensionSubsystem extensionSubsystem = ExtensionSubsystem.getSubsystemInstance();
		if (extensionSubsystem != null) {
			extensionSubsystem.UnregisterExternalApplication(this.getName());
		}
	}
	
	// Runs a named service on another entity as the user described in userContext. Each required
	// argument is checked first, then a cached security context is selected, installed on the
	// thread for the lookup and the call, and cleared afterwards.
	@BrilabexServiceDefinition(name = "ProcessServiceRequestWithUserContext", description = "Invokes the specified service on the entityReference using the userContext currently active in the ExtensionSubsystem", isPrivate = true)
	@BrilabexServiceResult(name = "result", baseType = "INFOTABLE")
	public InfoTable ProcessServiceRequestWithUserContext(
			@BrilabexServiceParameter(name = "entityName", baseType = "STRING") String entityName, 
			@BrilabexServiceParameter(name = "entityType", baseType = "STRING") String entityType, 
			@BrilabexServiceParameter(name = "userContext", baseType = "JSON") JSONObject userContext, 
			@BrilabexServiceParameter(name = "serviceName", baseType = "STRING") String serviceName, 
			@BrilabexServiceParameter(name = "parameters", baseType = "INFOTABLE") InfoTable parameters) throws Exception
	{
		if (StringUtilities.isBlank(entityName)) {
			throw new InvalidRequestException("Missing entityName", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}
		
		if (StringUtilities.isBlank(entityType)) {
			throw new InvalidRequestException("Missing entityType", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}
		
		if (userContext == null) {
			throw new InvalidRequestException("Missing userContext", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}	
		
		if (StringUtilities.isBlank(serviceName)) {
			throw new InvalidRequestException("Missing serviceName", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}
		
		// optString gives an empty string for a missing userName or requestToken, so an incomplete
		// userContext simply finds no cached context and is refused as forbidden.
		SecurityContext userSecurityContext = ExtensionSubsystem.getSubsystemInstance().getSecurityContextFromCache(userContext.optString("userName"), userContext.optString("requestToken"));
		if (userSecurityContext == null) {
			throw new InvalidRequestException("Invalid security context", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
		}
	
		try {
			// The finally block clears this context, so the thread does not keep the user's
			// identity even when the lookup or the call throws.
			ThreadLocalContext.setSecurityContext(userSecurityContext);
			// entityType must match a relationship type constant name exactly; an unknown name
			// makes valueOf throw IllegalArgumentException, which still happens inside the try.
			RootEntity entity = EntityUtilities.findEntity(entityName, RelationshipTypes.BrilabexRelationshipTypes.valueOf(entityType));
			// Entities that cannot process service requests are refused with the same error as
			// missing ones.
			if (entity == null || !(entity instanceof IServiceProvider)) {
				throw new InvalidRequestException("Entity not found or invalid", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
			}
			// Only the first parameter row is passed. For example, a three-row table supplies row
			// one and ignores rows two and three, while a null or empty table gives an empty
			// collection.
			ValueCollection serviceParams = (parameters == null || parameters.getRowCount() == 0) ? new ValueCollection()  : parameters.getFirstRow();
			return ((IServiceProvider) entity).processAPIServiceRequest(serviceName, serviceParams);
		}
		finally {
			ThreadLocalContext.clearSecurityContext();
		}
	}
}
