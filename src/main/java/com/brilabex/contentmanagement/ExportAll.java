/*
 * Runs a full export as a Runnable under a super-user security context inside a single
 * transaction. It writes every entity into Entities.twx under exportPath, writes a checksum for
 * that file and, if requested, exports data up to the end time. The transaction is marked
 * successful only after all of these steps finish. Any exception marks it failed and is logged,
 * and the finally block always ends the transaction and clears the active flag.
 */
package com.brilabex.contentmanagement;

import com.brilabex.common.utils.ChecksumUtilities;
import com.brilabex.common.utils.DateUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.webservices.context.ThreadLocalContext;

import org.joda.time.DateTime;
import org.slf4j.Logger;

public final class ExportAll implements Runnable {

    /**
     * Static, so it is shared by every instance: set when run starts and cleared in finally, which
     * lets callers poll isExportActive.
     */
    private static boolean exportActive = false;

    private static Logger logger = LogUtilities.getInstance().getApplicationLogger(ExportAll.class);

    private String exportPath;
    private boolean withData = false;
    private DateTime end;
    private final SerializationOptions options;

    public ExportAll(boolean withData, String exportPath, DateTime end, SerializationOptions options) {
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
        this.withData = withData;
        this.exportPath = exportPath;
        this.end = end;
        this.options = options;
    }

    private Boolean isWithData() {
        return this.withData;
    }

    public static boolean isExportActive() {
        return exportActive;
    }

    @Override
    public void run() {
        exportActive = true;
        // The super-user context lets the unfiltered Export read every entity.
        ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());

        // create exporter
        Export entityExporter = new Export(null, null);
        DataExportProcessor dataExporter = new DataExportProcessor(options);

        try {
            // setup transaction
            TransactionFactory.beginTransactionRequired();
            logger.warn("Export Database Started at "
                    + DateUtilities.formatDate(new DateTime(), "yyyy-MM-dd HH:mm:ss"));
            // With exportPath "/data/exports", the entity file becomes
            // "/data/exports/Entities.twx".
            String filepath = this.exportPath + "/" + "Entities.twx";
            IEntityMarshallerFactory entityMarshallerFactory = MarshallerFactoryProducer
                    .getEntityMarshallerFactory("twx");
            IEntityMarshaller entityMarshaller = entityMarshallerFactory.getEntityMarshaller(filepath, options);
            // marshallExport writes the file, and only afterwards is the checksum computed from
            // it, so the two calls must stay in this order.
            entityExporter.exportAllEntities(entityMarshaller).marshallExport();
            ChecksumUtilities.writeChecksumFile(filepath);
            if (this.isWithData()) {
                dataExporter.exportAllData(this.exportPath, this.end);
            }
            // Reached only if the entity file, the checksum and the optional data export all
            // completed.
            ThreadLocalContext.setTransactionSuccess(true);

            logger.warn("Export Database Completed at "
                    + DateUtilities.formatDate(new DateTime(), "yyyy-MM-dd HH:mm:ss"));
        } catch (Exception e) {
            try {
                // A failure while marking the transaction failed is ignored, so the original error
                // is still the one that gets logged.
                TransactionFactory.failure();
            } catch (Exception e2) {
            }
            logger.error("Unable to Export Database: " + e.getMessage());
        } finally {
            // end transaction
            try {
                TransactionFactory.endTransactionRequired();
            } catch (Exception e3) {
                logger.error("Unable to commit transaction : " + e3.getMessage());
            }
            // Cleared even when ending the transaction fails, so the flag never stays set after
            // run returns.
            exportActive = false;
        }
    }

}
