/*
 * Serves a list request by exporting default entities to an XML document and streaming it as the
 * response body. It does this only for an administrative account while
 * ApplicationContext.IS_INTERNAL_DEVELOPMENT_MODE is set. Serialization options come from the
 * inherited determineSerializationOptions. A successful write is followed by an ImportExport audit
 * entry when that audit key is enabled, and any other caller gets an InvalidRequestException with
 * unauthorized status.
 */
package com.brilabex.webservices;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.contentmanagement.ExportSystemContent;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.ApplicationContext;
import com.brilabex.system.subsystems.audit.AuditSubsystem;
import com.brilabex.system.subsystems.audit.data.AuditEntry;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.webservices.context.HttpExecutionContext;
import com.brilabex.webservices.context.ThreadLocalContext;

import org.w3c.dom.Document;

public final class ExportDefaultEntities extends BaseExportService {

    private static final long serialVersionUID = 1L;
    /**
     * Used both to ask whether auditing is enabled and as the entry's key, so the check and the
     * recorded entry always refer to the same key.
     */
    private static final String DEFAULT_ENTITIES_EXPORT_AUDIT_KEY = "audit.Export.DefaultEntities";

    @Override
    protected void handleList(HttpExecutionContext context) throws Exception {
        SecurityContext securityContext = ThreadLocalContext.getSecurityContext();

        // Both conditions must hold, so an administrator outside internal development mode is
        // rejected the same way as a non-administrator.
        if (securityContext.isAdministrativeAccount() && ApplicationContext.IS_INTERNAL_DEVELOPMENT_MODE) {
            ExportSystemContent exporter = new ExportSystemContent();
            Document doc = null;

            // Initialize serialization options based on service parameters
            SerializationOptions options = determineSerializationOptions(context);

            // Export all default entities using the given options
            doc = exporter.exportSystemObjects(options);

            context.getResponse().setContentType("text/xml");
            XMLUtilities.outputXMLDoc(doc, context.getWriter());
            // Reached only after the document was written, so if exporting or writing throws, no
            // audit entry is recorded.
            if (AuditSubsystem.isAuditEntryAllowed("audit.AuditCategory.ImportExport",
                    DEFAULT_ENTITIES_EXPORT_AUDIT_KEY)) {
                AuditEntry audit = new AuditEntry("audit.AuditCategory.ImportExport",
                        DEFAULT_ENTITIES_EXPORT_AUDIT_KEY, new ValueCollection());
                AuditSubsystem.getSubsystemInstance().insertAudit(audit);
            }

        } else {
            throw new InvalidRequestException("Export Can Only Executed By Administrators",
                    RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
        }
    }
}
