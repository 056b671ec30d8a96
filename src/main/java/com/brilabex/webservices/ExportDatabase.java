/*
 * Starts a database-wide export of all entities, optionally with their data, for administrators
 * only. It refuses to start while any import or export is active, writing a message to the log and
 * the response before throwing a service-unavailable error. After exportAll returns, it writes a
 * start message and an audit entry whose key depends on whether data was included.
 */
package com.brilabex.webservices;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.contentmanagement.DataExportProcessor;
import com.brilabex.contentmanagement.ExportAll;
import com.brilabex.contentmanagement.ImportAll;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.subsystems.audit.AuditSubsystem;
import com.brilabex.system.subsystems.audit.data.AuditEntry;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.webservices.context.HttpExecutionContext;
import com.brilabex.webservices.context.ThreadLocalContext;

/**
 * ExportDatabase
 */
public final class ExportDatabase extends BaseExportService
{
	/**
	 * Generated Serial ID
	 */
	private static final long serialVersionUID = 1L;
	
	private static final String WITH_DATA = "WithData";
	private static final String EXPORT_ENTITIES_TWX_STORAGE_AUDIT_KEY = "audit.Export.BrilabexStorage.AllEntities";
	private static final String EXPORT_ENTITIES_AND_DATA_TWX_STORAGE_AUDIT_KEY = "audit.Export.BrilabexStorage.AllEntitiesAndData";

	/**
	 * handleList
	 */
	@Override
	protected void handleList(HttpExecutionContext context) throws Exception
	{
		SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
		if(!securityContext.isAdministrativeAccount())
		{
			throw new InvalidRequestException("Export Can Only Executed By Administrators", RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
		}

		if(ImportAll.isImportActive() || ExportAll.isExportActive())
		{
			// The refusal is logged and also written to the response before the exception is
			// thrown.
			_logger.error("Unable to Export Database: Another Export or Import Is Already Running");
			context.getWriter().println("Unable to Export Database: Another Export or Import Is Already Running");
			throw new InvalidRequestException("Only one import or export can be in progress.", RESTAPIConstants.StatusCode.STATUS_SERVICE_UNAVAILABLE);
		}

		boolean withData = false;
		try
		{
			// A missing or unparsable WithData parameter falls back to false, so only entities are
			// exported.
			withData = context.getRequestContext().getBooleanParameter(WITH_DATA);
		}
		catch(Exception eParse)
		{
			withData = false;
		}

		// Determine Special Serialization Options
		SerializationOptions options = determineSerializationOptions(context);

		DataExportProcessor exportProcessor = new DataExportProcessor(options);
		exportProcessor.exportAll(withData);
		
		context.getWriter().println("Database Export Started...Please check the log for completion status.");
		
		// The key records whether data was included, for example WithData=true selects the
		// AllEntitiesAndData key.
		String auditKey = withData ? EXPORT_ENTITIES_AND_DATA_TWX_STORAGE_AUDIT_KEY : EXPORT_ENTITIES_TWX_STORAGE_AUDIT_KEY;
		if(AuditSubsystem.isAuditEntryAllowed("audit.AuditCategory.ImportExport", auditKey))
		{
			AuditSubsystem.getSubsystemInstance().insertAudit(new AuditEntry("audit.AuditCategory.ImportExport", auditKey, new ValueCollection()));
		}
	}
}
