/*
 * Serves a list request by exporting theme entities to an XML document and writing it to the
 * response, for administrative accounts only. Options are built by the inherited
 * determineSerializationOptions. After the write, an ImportExport audit entry is inserted if the
 * theme export key is enabled. Any non-administrator receives an InvalidRequestException with
 * unauthorized status.
 */
package com.brilabex.webservices;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.contentmanagement.ExportThemeContent;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.subsystems.audit.AuditSubsystem;
import com.brilabex.system.subsystems.audit.data.AuditEntry;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.webservices.context.HttpExecutionContext;
import com.brilabex.webservices.context.ThreadLocalContext;

import org.w3c.dom.Document;

public final class ExportTheme extends BaseExportService {

    private static final long serialVersionUID = 1L;
    private static final String THEME_ENTITIES_EXPORT_AUDIT_KEY = "audit.Export.ThemeEntities";

    @Override
    protected void handleList(HttpExecutionContext context) throws Exception {
        SecurityContext securityContext = ThreadLocalContext.getSecurityContext();

        // Only the administrative-account check gates this export, and no other mode or flag is
        // consulted.
        if (securityContext.isAdministrativeAccount()) {
            ExportThemeContent exporter = new ExportThemeContent();
            Document doc = null;

            // Initialize serialization options based on service parameters
            SerializationOptions options = determineSerializationOptions(context);

            //Export all theme entities
            doc = exporter.exportThemeObjects(options);

            // Set before the document is written, since response headers cannot change once the
            // body is committed.
            context.getResponse().setContentType("text/xml");
            XMLUtilities.outputXMLDoc(doc, context.getWriter());
            // Runs only after a successful write, so an exception from exporting or writing leaves
            // no audit record. The same key is used for the check and for the entry.
            if (AuditSubsystem.isAuditEntryAllowed("audit.AuditCategory.ImportExport",
                    THEME_ENTITIES_EXPORT_AUDIT_KEY)) {
                AuditEntry audit = new AuditEntry("audit.AuditCategory.ImportExport",
                        THEME_ENTITIES_EXPORT_AUDIT_KEY, new ValueCollection());
                AuditSubsystem.getSubsystemInstance().insertAudit(audit);
            }
        } else {
            throw new InvalidRequestException("Export Can Only Executed By Administrators",
                    RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
        }
    }
}
