/*
 * Collects platform metrics into the properties of one virtual thing and pushes them to a remote
 * reporting server through a connected-thing client. run sets a superuser security context and a
 * transaction, then builds the client configuration. The nested thing compiles every report
 * section into an ordered map before any connection is started, so a failure while compiling ends
 * the run without connecting. Once the client is connected and the thing is bound, the thing's
 * scan sets each map entry as a property, bracketed by a completion flag, and the client is then
 * shut down. Sections built on the shared three-column data shape depend on the constructor having
 * added its name, description and value fields.
 */
package com.brilabex.system.subsystems.platform;

import com.brilabex.communications.client.ClientConfigurator;
import com.brilabex.communications.client.ConnectedThingClient;
import com.brilabex.communications.client.things.VirtualThing;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metrics.reporter.ParecReporter;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.persistence.provider.PersistenceProviderPackage;
import com.brilabex.persistence.provider.PersistenceProviderPackageManager;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.system.managers.SubsystemManager;
import com.brilabex.system.subsystems.Subsystem;
import com.brilabex.system.subsystems.utilization.UtilizationSubsystem;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.VariantPrimitive;
import com.brilabex.ux.media.MediaEntity;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;

public class MetricsReportingTask implements Runnable {

    /**
     * Receives connection timeouts and transfer errors, while the application logger below
     * receives report compilation errors and the success message.
     */
    private static final org.slf4j.Logger _commLog =
            LogUtilities.getInstance().getCommunicationLogger(MetricsReportingTask.class);
    private static final org.slf4j.Logger _appLog =
            LogUtilities.getInstance().getApplicationLogger(MetricsReportingTask.class);

    private static final String METRIC_REPORT_DATASHAPE_NAME = "BrilabexMetricReport";

    /**
     * Starts with no fields and is shared by every instance; the constructor adds the name,
     * description and value columns, and every section built with new
     * InfoTable(METRIC_REPORT_DATASHAPE) uses them.
     */
    private static DataShapeDefinition METRIC_REPORT_DATASHAPE = new DataShapeDefinition();

    /**
     * Returns the shared static instance itself, so callers see any fields added later by
     * constructors.
     */
    public static DataShapeDefinition getReportDataShape() {
        return METRIC_REPORT_DATASHAPE;
    }

    private final UUID _appKey;
    private final URI _remoteURL;
    private final String _bindID;
    /**
     * Applied to the client only when greater than zero; 0 leaves the client's own message size
     * setting untouched.
     */
    private final int _maxMessageSize;

    /**
     * Inner class that holds the compiled report and publishes it as thing properties; it shares
     * the report data shape with the enclosing task.
     */
    private class PlatformReportThing extends VirtualThing {

        /**
         * One aspect set reused by every section that declares the report data shape, so those
         * properties are all tagged the same way.
         */
        private final AspectCollection _aspects;

        /**
         * A LinkedHashMap keeps insertion order, so processScanRequest sets properties in the
         * order the sections were compiled, with Report_generatedOn last.
         */
        private Map<String, IPrimitiveType<?, ?>> report;

        /**
         * Checked type that lets run tell compilation failures apart from communication failures
         * and log them to the application logger instead.
         */
        private class ReportCompileException extends Exception {

            public ReportCompileException(String message, Throwable cause) {
                super(message, cause);
            }

        }

        public PlatformReportThing(String _bindID) {
            super(_bindID, "Metrics Reporting Service");
            this._aspects = new AspectCollection();
            report = new LinkedHashMap<>(50);
            // Sections that pass _aspects are tagged with the BrilabexMetricReport data shape,
            // matching the name, description and value rows they hold.
            _aspects.put("dataShape", StringPrimitive.convertFromObject(METRIC_REPORT_DATASHAPE_NAME));
        }

        /**
         * Each step defines its property and then stores its value in the map; the first step that
         * throws aborts the rest, so nothing is sent for a partial report. Report_generatedOn is
         * defined in the prologue, but its value is stored here, after every section has
         * succeeded.
         */
        public void prepareReport() throws ReportCompileException {
            compileReportPrologue();
            compileSubsystemMetricsReport();
            compileEntityUsageReport();
            compilePropertyWriteCountReport();
            compileExtensionsReport();
            compilePersistenceProvidersReport();
            compileContentProxyReport();
            compileMetricsReport();
            compileServiceStatisticsTop50AverageDurationReport();
            compileServiceStatisticsTop50CountReport();
            report.put("Report_generatedOn", new DatetimePrimitive(DateTime.now()));
        }

        /**
         * Report_generatedOn and Report_isComplete are declared here without values;
         * Report_isComplete never enters the map and is only set directly by processScanRequest.
         */
        private void compileReportPrologue() throws ReportCompileException {
            defineProperty("Report_generatedOn", "Date of current report", BaseTypes.DATETIME, null);
            defineProperty("Report_isComplete", "Report has been completely transferred", BaseTypes.BOOLEAN, null);

            defineProperty("Server", "Server information", BaseTypes.INFOTABLE, _aspects);
            InfoTable data = new InfoTable(METRIC_REPORT_DATASHAPE);
            try {
                ValueCollection row = createRow("platformVersion", "BrilaBex version",
                        PlatformSubsystem.getSubsystemInstance().GetBrilabexVersion());
                data.addRow(row);
            } catch (Exception e) {
                throw new ReportCompileException("Could not retrieve server information", e);
            }
            report.put("Server", new InfoTablePrimitive(data));
        }

        /**
         * Builds an EntityList-shaped table with one name and description row per persistence
         * provider package. The cast assumes every entity in that collection is a
         * PersistenceProviderPackage; its caller wraps any exception.
         */
        private InfoTable getPersistenceProviderPackages() {
            RootEntityCollection packages = PersistenceProviderPackageManager.getInstance().getEntityCollection();
            InfoTable result = new InfoTable(DataShapeManager.getInstance().getDataShapeDefinition("EntityList"));
            for (RootEntity entity : packages.values()) {
                PersistenceProviderPackage provider = (PersistenceProviderPackage) entity;
                ValueCollection row = new ValueCollection();
                row.put("name", StringPrimitive.convertFromObject(provider.getName()));
                row.put("description", StringPrimitive.convertFromObject(provider.getDescription()));
                result.addRow(row);
            }
            return result;
        }

        /**
         * Keeps subsystems that are system or editable system objects and are not extension
         * objects. For example, one flagged both as a system object and as an extension object is
         * skipped. Each kept subsystem becomes a property named after it and tagged with the
         * BrilabexMetric shape. A failure in any one subsystem aborts the whole report.
         */
        private void compileSubsystemMetricsReport() throws ReportCompileException {
            // Get all of the subsystems on the server
            for (RootEntity entity : SubsystemManager.getInstance().getEntityCollection().values()) {
                Subsystem subsystem = (Subsystem) entity;
                if ((subsystem.isSystemObject() || subsystem.isEditableSystemObject()) && !subsystem.isExtensionObject()) {
                    InfoTable metrics;
                    try {
                        metrics = subsystem.GetPerformanceMetrics();
                    } catch (Exception e) {
                        throw new ReportCompileException("Could not retrieve metrics from " + subsystem.getName(), e);
                    }
                    AspectCollection aspects = new AspectCollection();
                    aspects.put("dataShape", StringPrimitive.convertFromObject("BrilabexMetric"));
                    defineProperty(subsystem.getName(), subsystem.GetDescription(), BaseTypes.INFOTABLE, aspects);
                    report.put(subsystem.getName(), new InfoTablePrimitive(metrics));
                }
            }
        }

        /**
         * Flattens the first row of the entity usage report into name, description and value rows:
         * three thing counts, then the user total, then one row per entity type. For example, a
         * nested entities table with rows named Thing and Mashup adds rows named Thing and Mashup,
         * both carrying the description of that table's total field.
         */
        private void compileEntityUsageReport() throws ReportCompileException {
            InfoTable entityUsageReport = null;
            ValueCollection entityUsage = null;
            try {
                entityUsageReport = PlatformSubsystem.getSubsystemInstance().GetEntityUsageReport();
                // If there is no first row, no exception occurs here; the null first causes an
                // exception in the second try block, which is also wrapped.
                entityUsage = entityUsageReport.getFirstRow();
            } catch (Exception e) {
                throw new ReportCompileException("Could not retrieve entity usage information", e);
            }
            InfoTable result = new InfoTable(METRIC_REPORT_DATASHAPE);
            defineProperty("EntityUsage", "Entity usage", BaseTypes.INFOTABLE, _aspects);
            try {
                IPrimitiveType<?, ?> toAdd = (IPrimitiveType<?, ?>) entityUsage.get("totalThings");
                ValueCollection row =
                        createRow("totalThings", entityUsageReport.getField("totalThings").getDescription(), toAdd);
                result.addRow(row);

                toAdd = (IPrimitiveType<?, ?>) entityUsage.get("enabledThings");
                row = createRow("enabledThings", entityUsageReport.getField("enabledThings").getDescription(), toAdd);
                result.addRow(row);

                toAdd = (IPrimitiveType<?, ?>) entityUsage.get("disabledThings");
                row = createRow("disabledThings", entityUsageReport.getField("disabledThings").getDescription(), toAdd);
                result.addRow(row);

                // The userEntities column holds a nested infotable, and only the total from its
                // first row is reported.
                InfoTable entityTypeReport = (InfoTable) ((IPrimitiveType<?, ?>) entityUsage.get("userEntities")).getValue();
                toAdd = (IPrimitiveType<?, ?>) entityTypeReport.getFirstRow().get("total");
                row = createRow("User", entityTypeReport.getField("total").getDescription(), toAdd);
                result.addRow(row);

                // Every row of the nested entities table supplies one report row. All of them
                // reuse the same total description, read once before the loop.
                entityTypeReport = (InfoTable) ((IPrimitiveType<?, ?>) entityUsage.get("entities")).getValue();
                String totalDescription = entityTypeReport.getField("total").getDescription();
                for (ValueCollection entityRow : entityTypeReport.getRows()) {
                    String entityType = entityRow.getStringValue("name");
                    toAdd = (IPrimitiveType<?, ?>) entityRow.get("total");
                    row = createRow(entityType, totalDescription, toAdd);
                    result.addRow(row);
                }
            } catch (Exception e) {
                throw new ReportCompileException("Could not compile entity usage report", e);
            }

            report.put("EntityUsage", new InfoTablePrimitive(result));
        }

        /**
         * Produces one report row per row of the property write report, named by the month string,
         * a space and the year string, with the propertyWriteCount value.
         */
        private void compilePropertyWriteCountReport() throws ReportCompileException {
            InfoTable propertyWriteReport = null;
            try {
                propertyWriteReport = PlatformSubsystem.getSubsystemInstance().GetPropertyWriteReport();
            } catch (Exception e) {
                throw new ReportCompileException("Could not retrieve property write information", e);
            }
            InfoTable result = new InfoTable(METRIC_REPORT_DATASHAPE);
            defineProperty("PropertyWriteCount", "Property write count", BaseTypes.INFOTABLE, _aspects);
            try {
                for (ValueCollection reportRow : propertyWriteReport.getRows()) {
                    IPrimitiveType<?, ?> month = (IPrimitiveType<?, ?>) reportRow.get("month");
                    IPrimitiveType<?, ?> year = (IPrimitiveType<?, ?>) reportRow.get("year");
                    IPrimitiveType<?, ?> propertyWriteCount = (IPrimitiveType<?, ?>) reportRow.get("propertyWriteCount");

                    ValueCollection row =
                            createRow(month.getStringValue() + " " + year.getStringValue(),
                                    propertyWriteReport.getField("propertyWriteCount").getDescription(),
                                    propertyWriteCount);
                    result.addRow(row);
                }
            } catch (Exception e) {
                throw new ReportCompileException("Could not compile entity usage report", e);
            }

            report.put("PropertyWriteCount", new InfoTablePrimitive(result));
        }

        /**
         * Passes the extension package list through unchanged, tagged with the ExtensionPackage
         * shape rather than the three-column report shape.
         */
        private void compileExtensionsReport() throws ReportCompileException {
            InfoTable extensions = null;
            try {
                extensions = PlatformSubsystem.getSubsystemInstance().GetExtensionPackageList();
            } catch (Exception e) {
                throw new ReportCompileException("Could not retrieve extension package information", e);
            }

            AspectCollection aspects = new AspectCollection();
            aspects.put("dataShape", StringPrimitive.convertFromObject("ExtensionPackage"));
            defineProperty("ExtensionPackages", "A list of extension packages installed on the server", BaseTypes.INFOTABLE, aspects);
            report.put("ExtensionPackages", new InfoTablePrimitive(extensions));
        }

        /**
         * Produces four rows; the last one carries a whole infotable of provider packages in the
         * variant value column, so it nests a table inside this section.
         */
        private void compilePersistenceProvidersReport() throws ReportCompileException {
            defineProperty("PersistenceProviderPackages",
                    "Report detailing installed persistence providers and their configuration",
                    BaseTypes.INFOTABLE, _aspects);

            InfoTable data = new InfoTable(METRIC_REPORT_DATASHAPE);
            try {
                ValueCollection row =
                        createRow("modelProviderPackage", "Model persistence provider package name",
                                PlatformSubsystem.getSubsystemInstance().GetModelPersistenceProviderPackageName());
                data.addRow(row);
                row = createRow("defaultDataProviderPackage", "Default data persistence provider package name",
                        PlatformSubsystem.getSubsystemInstance().GetDefaultDataPersistenceProviderPackageName());
                data.addRow(row);
                row = createRow("defaultPropertyProviderPackage", "Default property persistence provider package name",
                        PlatformSubsystem.getSubsystemInstance().GetDefaultPropertyPersistenceProviderPackageName());
                data.addRow(row);
                row = createRow("persistenceProviderPackages", "List of all persistence provider packages available",
                        getPersistenceProviderPackages());
                data.addRow(row);
            } catch (Exception e) {
                throw new ReportCompileException("Could not retrieve persistence provider information", e);
            }

            report.put("PersistenceProviderPackages", new InfoTablePrimitive(data));
        }

        /**
         * An empty aspect collection is passed, so this property gets no data shape tag; the media
         * metrics table is stored as returned.
         */
        private void compileContentProxyReport() throws ReportCompileException {
            final String CONTENT_PROXY_METRICS = "ContentProxyMetrics";

            AspectCollection aspects = new AspectCollection();
            defineProperty(CONTENT_PROXY_METRICS,
                    "Report detailing metrics for streaming media entities",
                    BaseTypes.INFOTABLE, aspects);

            InfoTable infotable;
            try {
                infotable = MediaEntity.ReportMetrics();
            } catch (Exception e) {
                throw new ReportCompileException("Could not retrieve content proxy metrics", e);
            }

            report.put(CONTENT_PROXY_METRICS, new InfoTablePrimitive(infotable));
        }

        /**
         * Declares no checked exception, so a failure here propagates as an unchecked exception to
         * run's general catch, not as a compile error.
         */
        private void compileMetricsReport() {
            final String PTC_METRICS = "PTC_Metrics";

            defineProperty(PTC_METRICS,
                    "Programmatic metrics tracked by PTC Products",
                    BaseTypes.INFOTABLE, _aspects);

            // The filter keeps only metrics whose key starts with the fixed reported prefix and
            // ignores the metric value.
            ParecReporter coreReport = new ParecReporter((key, metric) -> key.startsWith("__PTC_Reported"));

            report.put(PTC_METRICS, new InfoTablePrimitive(coreReport.report()));
        }

        /**
         * Shared by both top-50 sections. It looks up the utilization subsystem by name and
         * requests statistics across all entities and services, using the ".*" patterns with the
         * given item limit and column. defineProperty sits inside the try, so any failure here,
         * including a missing subsystem, becomes a compile error.
         */
        private void compileServiceStatisticsReport(String name, String desc, double maxItems, String column) throws ReportCompileException {
            try {
                defineProperty(name,
                        desc,
                        BaseTypes.INFOTABLE, _aspects);

                UtilizationSubsystem utilizationSubsystem =
                        (UtilizationSubsystem) SubsystemManager
                                .getInstance()
                                .getEntityDirect(UtilizationSubsystem.getSubsystemName());

                InfoTable it = utilizationSubsystem.GetEntityServiceStatistics(".*",
                        ".*",
                        maxItems,
                        column,
                        false);

                report.put(name, new InfoTablePrimitive(it));

            } catch (Exception e) {
                throw new ReportCompileException("Could not retrieve " + name, e);
            }

        }

        /**
         * Requests at most 50 items using the meanTime column.
         */
        private void compileServiceStatisticsTop50AverageDurationReport() throws ReportCompileException {
            final String SERVICE_STATISTICS_FOR_TOP50_AVG_DURATION = "ServiceStatisticsForTop50AvgDuration";

            compileServiceStatisticsReport(
                    SERVICE_STATISTICS_FOR_TOP50_AVG_DURATION,
                    "Programmatic service statistics average duration tracked by PTC Products",
                    50d,
                    "meanTime");
        }

        /**
         * Same as the average-duration section, but with the count column.
         */
        private void compileServiceStatisticsTop50CountReport() throws ReportCompileException {
            final String SERVICE_STATISTICS_FOR_TOP50_COUNT = "ServiceStatisticsForTop50Count";

            compileServiceStatisticsReport(
                    SERVICE_STATISTICS_FOR_TOP50_COUNT,
                    "Programmatic service statistics count tracked by PTC Products",
                    50d,
                    "count");
        }

        /**
         * Builds one row of the three-column report shape; converting the value to a variant lets
         * strings, numbers and nested infotables share one column. It declares Exception, so every
         * caller builds rows inside a try.
         */
        private ValueCollection createRow(String name, String description, Object value) throws Exception {
            ValueCollection row = new ValueCollection();
            row.put("name", StringPrimitive.convertFromObject(name));
            row.put("description", StringPrimitive.convertFromObject(description));
            row.put("value", VariantPrimitive.convertFromObject(value));
            return row;
        }

        /**
         * Runs the base scan first, sets the completion flag to false, sets every map entry in
         * insertion order, and then sets the flag to true. Finally it calls
         * updateSubscribedProperties with 5000. run loads property subscriptions before calling
         * this, because this step concerns subscribed properties.
         */
        @Override
        public void processScanRequest() throws Exception {
            super.processScanRequest();
            // The report is pushed by setting each of its properties; Report_isComplete marks
            // when the whole report has been transferred.
            setProperty("Report_isComplete", BooleanPrimitive.convertFromObject(false));
            for (Map.Entry<String, IPrimitiveType<?, ?>> entry : report.entrySet()) {
                setProperty(entry.getKey(), entry.getValue());
            }
            setProperty("Report_isComplete", BooleanPrimitive.convertFromObject(true));
            updateSubscribedProperties(5000);
        }

    }

    /**
     * Passes 0 as the message size, which leaves the client default in place.
     */
    public MetricsReportingTask(UUID appKey, URI remoteURL, String bindID) {
        this(appKey, remoteURL, bindID, 0);
    }

    /**
     * Adds the name, description and value fields to the shared static shape before any report
     * table is built from it.
     */
    public MetricsReportingTask(UUID appKey, URI remoteURL, String bindID, int maxMessageSize) {
        METRIC_REPORT_DATASHAPE.addFieldDefinition(new FieldDefinition("name", "Name", BaseTypes.STRING));
        METRIC_REPORT_DATASHAPE.addFieldDefinition(new FieldDefinition("description", "Description", BaseTypes.STRING));
        METRIC_REPORT_DATASHAPE.addFieldDefinition(new FieldDefinition("value", "Value", BaseTypes.VARIANT));
        _appKey = appKey;
        _remoteURL = remoteURL;
        _bindID = bindID;
        _maxMessageSize = maxMessageSize;
    }

    @Override
    public void run() {
        ConnectedThingClient client = null;
        try {
            // The superuser context and required transaction cover the whole report compilation;
            // both are cleared or ended in the finally block.
            ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());
            TransactionFactory.beginTransactionRequired();
            ClientConfigurator config = new ClientConfigurator();
            config.setUri(_remoteURL.toString());
            config.setReconnectInterval(3600);
            config.setAppKey(_appKey.toString());
            config.ignoreSSLErrors(false);
            // A non-positive size skips setMaxMessageSize entirely.
            if (_maxMessageSize > 0) config.setMaxMessageSize(_maxMessageSize);
            client = new ConnectedThingClient(config);

            // The report is compiled before client.start, so a compile error or an interrupt at
            // this point leaves without any connection having been attempted.
            PlatformReportThing reportThing = new PlatformReportThing(_bindID);
            reportThing.prepareReport();
            // Thread.interrupted clears the interrupt flag when it returns; the finally block
            // still runs and shuts down the created but unstarted client if it does not report
            // being shut down.
            if (Thread.interrupted()) return;
            client.start();
            // If no connection is made within the wait, only a warning is logged; execution still
            // reaches setTransactionSuccess(true).
            if (client.waitForConnection(30000)) {
                client.bindThing(reportThing);
                // Polls once every 1000 ms. The first time the client is connected, the report is
                // sent and the client is shut down, which ends the loop on the next check. An
                // interrupt instead shuts the client down and breaks out.
                while (!client.isShutdown()) {
                    if (client.isConnected()) {
                        reportThing.loadPropertySubscriptions();
                        reportThing.processScanRequest();
                        client.shutdown();
                    }
                    if (Thread.interrupted()) {
                        client.shutdown();
                        break;
                    }
                    Thread.sleep(1000);
                }
                _appLog.info("Metric data report successfully sent");
            } else {
                _commLog.warn("Connection timed out attempting to connect to reporting server");
            }
            ThreadLocalContext.setTransactionSuccess(true);
        } catch (PlatformReportThing.ReportCompileException e) {
            _appLog.error("Error encountered compiling metrics report", e);
            ThreadLocalContext.setTransactionSuccess(false);
            TransactionFactory.failure();
        } catch (Exception e) {
            _commLog.error("Communications error encountered while reporting metrics to server", e);
            ThreadLocalContext.setTransactionSuccess(false);
            TransactionFactory.failure();
        } finally {
            // Always clears the security context and ends the transaction, even after an early
            // return. It then shuts the client down if it is not already shut down, logging rather
            // than rethrowing any shutdown error so nothing escapes run.
            ThreadLocalContext.clearSecurityContext();
            TransactionFactory.endTransactionRequired();
            if (client != null && !client.isShutdown()) {
                try {
                    client.shutdown();
                } catch (Exception e) {
                    _appLog.error("Could not shut down client connection to metrics server", e);
                }
            }
        }
    }

}
