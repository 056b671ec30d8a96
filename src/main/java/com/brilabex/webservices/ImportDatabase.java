/*
 * Starts an import of entities, and optionally data and subsystems, from a named export, running
 * the work on a background thread and replying at once. The caller must be an administrator, and
 * no other import or export may be running. When data is included and the export is found on disk
 * as a directory, it must first pass checksum validation. Each started import is recorded in the
 * audit subsystem under the import/export category.
 */
package com.brilabex.webservices;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.ChecksumUtilities;
import com.brilabex.contentmanagement.ExportAll;
import com.brilabex.contentmanagement.ImportAll;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.ApplicationContext;
import com.brilabex.system.subsystems.audit.AuditSubsystem;
import com.brilabex.system.subsystems.audit.data.AuditEntry;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.webservices.context.HttpExecutionContext;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.io.File;

public final class ImportDatabase extends BaseService {
	private static final String SERVLET_NAME = "ImportDatabase";

	private static final String EXPORT_FILE_NAME = "ExportFileName";
	private static final String WITH_DATA = "WithData";
	private static final String WITH_SUBSYSTEMS = "WithSubsystems";
	private static final String OVERWRITE_PROPERTY_VALUES = "overwritePropertyValues";
	private static final String USE_DEFAULT_DATA_PROVIDER = "usedefaultdataprovider";
	private static final String OVERWRITE_COLLECTION_PERMS_ORGS = "overwritecollectionpermsorgs";

	// Audit Keys
	private static final String IMPORT_ENTITIES_FROM_TWX_STORAGE_AUDIT_KEY = "audit.Import.BrilabexStorage.AllEntities";
	private static final String IMPORT_ENTITIES_AND_DATA_FROM_TWX_STORAGE_AUDIT_KEY = "audit.Import.BrilabexStorage.AllEntitiesAndData";


	@Override
	public String getServletName() {
		return SERVLET_NAME;
	}

	/**
	 * Handles import request 
	 * @param context HttpExecutionContext
	 */
	@Override
	protected void handleList(HttpExecutionContext context) throws Exception {
		SecurityContext securityContext = ThreadLocalContext.getSecurityContext();

		// Non-administrators get an unauthorized error before any parameter is read.
		if (!securityContext.isAdministrativeAccount()) {
			throw new InvalidRequestException("Import Can Only Executed By Administrators", RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
		}

		// Only start the import if another isn't already running
		if (!ImportAll.isImportActive() && !ExportAll.isExportActive()) {
			// The file name is resolved to a path only when data is imported; otherwise it goes
			// straight to ImportAll.
			String exportFileName = context.getRequestContext().getStringParameter(EXPORT_FILE_NAME);

			boolean withData = false;
			boolean withSubsystems = false;
			boolean useDefaultDataProvider = false;

			withData = context.getRequestContext().getBooleanParameter(WITH_DATA);
			withSubsystems = context.getRequestContext().getBooleanParameter(WITH_SUBSYSTEMS);
			useDefaultDataProvider = context.getRequestContext().getBooleanParameter(USE_DEFAULT_DATA_PROVIDER);
			boolean overwriteCollectionPermsOrgs = false;
			boolean overwritePropertyValues = true;
			overwriteCollectionPermsOrgs = context.getRequestContext().getBooleanParameter(OVERWRITE_COLLECTION_PERMS_ORGS);
			overwritePropertyValues = context.getRequestContext().getBooleanParameter(OVERWRITE_PROPERTY_VALUES);

			// Starts true, so the import proceeds when data is excluded or when the export path is
			// missing or not a directory; only a failed checksum on an existing directory blocks
			// it.
			boolean isValidExport = true;
			if(withData) {
				String exportFilePath = ApplicationContext.getInstance().getExportFilePath(exportFileName);
				// Only run the checksum validation when the export path is an existing directory
				File exportFilePathFile = new File(exportFilePath);
				if(exportFilePathFile.exists() && exportFilePathFile.isDirectory()) {
					isValidExport = ChecksumUtilities.validateExportChecksum(exportFilePath);
				}
			}
			if(isValidExport) {
				// Kick-off the import as a separate thread
				Thread t = new Thread(new ImportAll(exportFileName,withData, securityContext, withSubsystems, useDefaultDataProvider, overwritePropertyValues, overwriteCollectionPermsOrgs));
				// As a daemon the import thread does not keep the JVM alive at shutdown, and the
				// request returns without waiting for it.
				t.setDaemon(true);
				t.start();

				context.getWriter().println("Database Import Started...Please check the log for completion status.");
				// The audit key records whether data was included: withData true picks the
				// AllEntitiesAndData key, false the AllEntities key.
				audit(withData ? IMPORT_ENTITIES_AND_DATA_FROM_TWX_STORAGE_AUDIT_KEY : IMPORT_ENTITIES_FROM_TWX_STORAGE_AUDIT_KEY);
			}else {
				//checksum operation failed, stop the import
				context.getWriter().println("Database checksum failed! Database Import Aborted...Please check the log for details.");
			}
		} else {
			// The refusal is logged and written to the response before the service-unavailable
			// exception is thrown.
			_logger.error("Unable to Import Database: Another Export or Import Is Already Running");
			context.getWriter().println("Unable to Import Database: Another Export or Import Is Already Running");
			throw new InvalidRequestException("Only one import or export can be in progress.",RESTAPIConstants.StatusCode.STATUS_SERVICE_UNAVAILABLE);
		}
	}

	/**
	 * Inserts an audit entry with an empty value collection, but only when the audit subsystem
	 * allows this key in the ImportExport category.
	 */
	void audit(String auditKey) {
		if (AuditSubsystem.isAuditEntryAllowed("audit.AuditCategory.ImportExport", auditKey)) {
			AuditSubsystem.getSubsystemInstance().insertAudit(
					new AuditEntry("audit.AuditCategory.ImportExport", auditKey, new ValueCollection()));
		}
	}
}
