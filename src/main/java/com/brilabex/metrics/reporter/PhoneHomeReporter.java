/*
 * Compiles a snapshot of platform metrics and pushes it once to a remote server over a
 * connected-thing client. run() sets a super-user security context and a required transaction,
 * then has the inner PlatformReportThing gather values from the metric collector, subsystems,
 * registry gauges and utilization statistics into an ordered map. It then starts the client, binds
 * the thing and, on the first connection, writes every prepared value between a false and a true
 * Report_isComplete flag before shutting the client down. Each report property is defined on the
 * thing before its value is put into the map, so definitions and values share names. A failing
 * compile step raises ReportCompileException, which run() only logs at debug level before sending
 * whatever was already gathered.
 */
package com.brilabex.metrics.reporter;

import ch.qos.logback.classic.Logger;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Reporter;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.communications.client.ClientConfigurator;
import com.brilabex.communications.client.ConnectedThingClient;
import com.brilabex.communications.client.things.VirtualThing;
import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metrics.MetricInfo;
import com.brilabex.metrics.MetricsStateManager;
import com.brilabex.metrics.collection.CompoundQuery;
import com.brilabex.metrics.collection.MetricCollector;
import com.brilabex.metrics.mapper.ApiMetricsMapper;
import com.brilabex.metrics.mapper.EntityUsageMapper;
import com.brilabex.metrics.mapper.ExtensionPackagesMetricMapper;
import com.brilabex.metrics.mapper.FlowUsageMapper;
import com.brilabex.metrics.mapper.MediaEntityMetricMapper;
import com.brilabex.metrics.mapper.UITelemetryMapper;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.persistence.search2.ThingModelAndIndexedPropertySearchMetrics;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.managers.SubsystemManager;
import com.brilabex.system.subsystems.Subsystem;
import com.brilabex.system.subsystems.flow.WorkflowSubsystem;
import com.brilabex.system.subsystems.licensing.LicensingSubsystem;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.system.subsystems.streamprocessing.DataTableProcessingSubsystem;
import com.brilabex.system.subsystems.streamprocessing.StreamProcessingSubsystem;
import com.brilabex.system.subsystems.streamprocessing.ValueStreamProcessingSubsystem;
import com.brilabex.system.subsystems.utilization.UtilizationSubsystem;
import com.brilabex.thinggroups.ThingGroupMetrics;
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
import com.brilabex.webservices.context.ThreadLocalContext;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * This implements a runnable that sends collected metrics to a specified remote "phone home" server.
 */
public class PhoneHomeReporter implements Runnable, Reporter
{
    /**
     * Configuration table and setting names that run() passes to the platform subsystem when
     * reading the metrics opt-in flag.
     */
    private static final String METRICS_REPORTING = "MetricsReporting";
    private static final String PROPERTY_METRICS_OPT_IN = "optIn";

    /**
     * Connection and timeout problems go to the communication log; report compilation problems go
     * to the application log.
     */
    private static final Logger _commLog = LogUtilities.getInstance().getCommunicationLogger(PhoneHomeReporter.class);
    private static final Logger _appLog = LogUtilities.getInstance().getApplicationLogger(PhoneHomeReporter.class);

    /**
     * Data shape name placed in the shared aspects, so every report InfoTable property defined
     * with those aspects is tagged with it.
     */
    private static final String METRIC_REPORT_DATASHAPE_NAME = "BrilabexMetricReport";

    /**
     * Single static three-column shape (name, description, value) used for every InfoTable built
     * here with createRow; the static block fills it once at class load, and the field names must
     * match the keys createRow writes.
     */
    private static DataShapeDefinition metricReportDatashape = new DataShapeDefinition();
    static
    {
        metricReportDatashape.addFieldDefinition(new FieldDefinition("name", "Name", BaseTypes.STRING));
        metricReportDatashape.addFieldDefinition(new FieldDefinition("description", "Description", BaseTypes.STRING));
        metricReportDatashape.addFieldDefinition(new FieldDefinition("value", "Value", BaseTypes.VARIANT));
    }

    /**
     * Returns the shared static instance itself, so any fields a caller adds to it also change the
     * shape of later reports.
     */
    public static DataShapeDefinition getReportDataShape()
    {
        return metricReportDatashape;
    }

    /**
     * Virtual thing whose properties carry one report. prepareReport (or
     * prepareLicenseMetricsReport) must run first: it defines each property and stores its value
     * in the report map. processScanRequest then writes those values to the thing in map order
     * once the client has bound it and loaded subscriptions.
     */
    private class PlatformReportThing extends VirtualThing
    {
        private static final String SERVER = "Server";
        private static final String REPORT_GENERATED_ON = "Report_generatedOn";
        private static final String REPORT_IS_COMPLETE = "Report_isComplete";

        /**
         * One aspect collection shared by every report property that uses the default report data
         * shape; it holds only the dataShape entry set in the constructor.
         */
        private final AspectCollection aspects = new AspectCollection();
        /**
         * LinkedHashMap keeps insertion order, so processScanRequest writes values in the order
         * the compile steps produced them, with Report_generatedOn last. A repeated key replaces
         * the value but keeps its first position.
         */
        private Map<String, IPrimitiveType<?,?>> report = new LinkedHashMap<>(50);

        /**
         * Checked exception that marks a failure to build the metric queries or compile a report
         * section; run() catches it by this nested type.
         */
        @SuppressWarnings("serial")
        private class ReportCompileException extends Exception
        {
            public ReportCompileException(String message, Throwable cause)
            {
                super(message, cause);
            }
        }

        /**
         * The bind ID passed in must match the one the client binds the thing under in run().
         */
        public PlatformReportThing(String bindID)
        {
            super(bindID, "Metrics Reporting Service");

            // InfoTable properties defined with this.aspects are tagged with the
            // BrilabexMetricReport data shape. Subsystem and extension properties use their own
            // data shape aspects instead.
            this.aspects.put("dataShape",  StringPrimitive.convertFromObject(METRIC_REPORT_DATASHAPE_NAME, new SerializationOptions()));
        }

        /**
         * Runs the metric collector once with all queries from buildReportQuery, then reads
         * sections from the returned map by their registered names; sections that need live calls
         * (persistence providers, service statistics, thing groups, search metrics) are built
         * directly. The first compile step that throws stops the rest, and the timestamp is put
         * last, only after every section succeeded.
         */
        public void prepareReport() throws ReportCompileException
        {
            Map<String, InfoTable> metricMap = MetricCollector.getMetrics(buildReportQuery());
            compileReportPrologue();
            compileSubsystemMetricsReport(metricMap);

            // Add the entity usage metrics
            this.defineProperty("EntityUsage", "Entity usage", BaseTypes.INFOTABLE, this.aspects);
            // MetricRegistry.name joins its parts with dots, so this looks up
            // "Platform.Usage.EntityUsage", the same name the entity usage query in
            // buildReportQuery was registered with.
            this.report.put("EntityUsage", new InfoTablePrimitive(metricMap.get(MetricRegistry.name("Platform.Usage", "EntityUsage"))));

            // Add the WorkflowSubsystem usage metrics
            this.defineProperty("FlowUsage", "WorkflowSubsystem metrics", BaseTypes.INFOTABLE, this.aspects);
            this.report.put("FlowUsage", new InfoTablePrimitive(metricMap.get(MetricRegistry.name("Platform.Usage", "FlowUsage"))));

            // Add PropertyWriteCount
            this.defineProperty("PropertyWriteCount", "Property write count", BaseTypes.INFOTABLE, this.aspects);
            this.report.put("PropertyWriteCount", new InfoTablePrimitive(metricMap.get(MetricRegistry.name("Platform.Usage", "PropertyWriteCount"))));

            compileExtensionsReport(metricMap);
            compilePersistenceProvidersReport();

            this.defineProperty("ContentProxyMetrics", "Report detailing metrics for streaming media entities", BaseTypes.INFOTABLE, this.aspects);
            // The media entity query is registered under this plain string rather than a
            // MetricRegistry.name result, so the lookup key must match it exactly.
            this.report.put("ContentProxyMetrics", new InfoTablePrimitive(metricMap.get("Platform.Usage.MediaEntity")));

            this.defineProperty("PTC_Metrics", "Programmatic metrics tracked by PTC Products", BaseTypes.INFOTABLE, this.aspects);
            this.report.put("PTC_Metrics", new InfoTablePrimitive(metricMap.get(MetricRegistry.name("__PTC_Reported"))));

            this.defineProperty("UI_Telemetry", "Telemetry which provides statistics for UI Performance Metrics", BaseTypes.INFOTABLE, this.aspects);
            this.report.put("UI_Telemetry", new InfoTablePrimitive(metricMap.get(MetricRegistry.name("twx.stats", "ui"))));

            compileServiceStatisticsTop50AverageDurationReport();
            compileServiceStatisticsTop50CountReport();

            compileThingGroupsReport();

            compilePropertyVTQIndexingCountMetricReport();
            compileModelAndIndexedPropertySearchProviderSubStatsMetricReport();

            // Timestamp goes in only after all sections compiled, and its map position makes it
            // the last value written before the completion flag.
            this.report.put(REPORT_GENERATED_ON, new DatetimePrimitive(DateTime.now()));
        }

        /**
         * Reduced variant of prepareReport: still runs the full query list and the server
         * prologue, defines an InfoTable property for every subsystem, but stores a value only for
         * the licensing subsystem, with no check of its report-for-phone-home setting.
         */
        public void prepareLicenseMetricsReport() throws ReportCompileException
        {
            Map<String, InfoTable> metricMap = MetricCollector.getMetrics(buildReportQuery());
            compileReportPrologue();

            for (RootEntity entity : SubsystemManager.getInstance().getEntityCollection().values())
            {
                // The cast assumes every entity in the subsystem collection is a Subsystem; any
                // other entity type would throw ClassCastException.
                Subsystem subsystem = (Subsystem)entity;

                AspectCollection subsystemsDatashapeAspects = new AspectCollection();
                subsystemsDatashapeAspects.put("dataShape", StringPrimitive.convertFromObject("BrilabexMetric", new SerializationOptions()));

                defineProperty(subsystem.getName(), subsystem.GetDescription(), BaseTypes.INFOTABLE, subsystemsDatashapeAspects);

                if (subsystem instanceof LicensingSubsystem)
                {
                    report.put(subsystem.getName(), new InfoTablePrimitive(metricMap.get(MetricRegistry.name("Platform.Core.Subsystems", subsystem.getClass().getSimpleName()))));
                }
            }

            this.report.put(REPORT_GENERATED_ON, new DatetimePrimitive(DateTime.now()));
        }

        /**
         * Builds one CompoundQuery per report section, most with a mapper that shapes the
         * collected metrics. Every add is wrapped the same way: a failure is logged and rethrown
         * as ReportCompileException, so one bad query aborts the whole report rather than leaving
         * a section out.
         */
        private List<CompoundQuery> buildReportQuery() throws ReportCompileException
        {
            List<CompoundQuery> metricReportingTaskQuery = new ArrayList<>();

            // Entity usage
            try
            {
                metricReportingTaskQuery.add(new CompoundQuery(MetricRegistry.name("Platform.Usage", "EntityUsage"), new EntityUsageMapper()));
            }
            catch (Exception e)
            {
                _appLog.error(e.getMessage(), e);
                throw new ReportCompileException("Error putting a metrics filter query together for collecting entity usage metrics", e);
            }

            // Flow metrics
            try
            {
                metricReportingTaskQuery.add(new CompoundQuery(MetricRegistry.name("Platform.Usage", "FlowUsage"), new FlowUsageMapper()));
            }
            catch (Exception e)
            {
                _appLog.error(e.getMessage(), e);
                throw new ReportCompileException("Error putting a metrics filter query together for collecting WorkflowSubsystem usage metrics", e);
            }

            try
            {
                // Constructed without a mapper, unlike the sections above.
                metricReportingTaskQuery.add(new CompoundQuery(MetricRegistry.name("Platform.Usage", "PropertyWriteCount")));
            }
            catch (Exception e)
            {
                _appLog.error(e.getMessage(), e);
                throw new ReportCompileException("Error putting a metrics filter query together for collecting property count metrics", e);
            }

            // PTC Reported Metrics
            try
            {
                metricReportingTaskQuery.add(new CompoundQuery(MetricRegistry.name("__PTC_Reported"), new ApiMetricsMapper()));
            }
            catch (Exception e)
            {
                _appLog.error(e.getMessage(), e);
                throw new ReportCompileException("Error putting a metrics filter query together for collecting API metrics", e);
            }

            // Content metrics
            try
            {
                metricReportingTaskQuery.add(new CompoundQuery("Platform.Usage.MediaEntity", new MediaEntityMetricMapper()));
            }
            catch (Exception e)
            {
                _appLog.error(e.getMessage(), e);
                throw new ReportCompileException("Error putting a metrics filter query together for collecting Content Proxy metrics", e);
            }


            // Subsystem metrics
            for (RootEntity entity : SubsystemManager.getInstance().getEntityCollection().values())
            {
                Subsystem subsystem = (Subsystem)entity;

                // These three processing subsystems get no query because
                // compileSubsystemMetricsReport reads their GetPerformanceMetrics directly.
                if (subsystem instanceof DataTableProcessingSubsystem
                    || subsystem instanceof StreamProcessingSubsystem
                        || subsystem instanceof ValueStreamProcessingSubsystem)
                {
                    // do nothing, we're creating custom metrics for these
                }
                else
                {
                    try
                    {
                        metricReportingTaskQuery.add(new CompoundQuery(MetricRegistry.name("Platform.Core.Subsystems", subsystem.getClass().getSimpleName())));
                    }
                    catch (Exception e)
                    {
                        _appLog.error(e.getMessage(), e);
                        throw new ReportCompileException("Error putting a metrics filter query together for collecting Subsystem metrics", e);
                    }
                }
            }

            // Extensions
            try
            {
                // Keyed by the registered name of the extension package metric, which
                // compileExtensionsReport uses to read the result back.
                metricReportingTaskQuery.add(new CompoundQuery(MetricInfo.EXTENSION_PACKAGE.getRegisteredName(), new ExtensionPackagesMetricMapper()));
            }
            catch (Exception e)
            {
                _appLog.error(e.getMessage(), e);
                throw new ReportCompileException("Error putting a metrics filter query together for collecting Extension Package metrics", e);
            }

            // UI Telemetry (twx.stats.ui)
            try
            {
                metricReportingTaskQuery.add(new CompoundQuery(MetricRegistry.name("twx.stats", "ui"), new UITelemetryMapper()));
            }
            catch (Exception e)
            {
                _appLog.error(e.getMessage(), e);
                throw new ReportCompileException("Error putting a metrics filter query together for collecting UI Telemetry metrics", e);
            }

            // Order of the list follows the code above: usage queries, subsystems in collection
            // order, extensions, then UI telemetry.
            return metricReportingTaskQuery;
        }

        /**
         * Defines the timestamp, completion flag and Server properties shared by both report
         * variants. The first two get null aspects since they are plain values, not InfoTables.
         */
        private void compileReportPrologue() throws ReportCompileException
        {
            this.defineProperty(REPORT_GENERATED_ON, "Date of current report", BaseTypes.DATETIME, null);
            this.defineProperty(REPORT_IS_COMPLETE, "Report has been completely transferred", BaseTypes.BOOLEAN, null);

            this.defineProperty(SERVER, "Server information", BaseTypes.INFOTABLE, this.aspects);

            InfoTable data = new InfoTable(metricReportDatashape);
            try
            {
                // getGauges().get returns null for an unregistered name, and the getValue call on
                // it would then throw; the catch below turns that, or any row conversion error,
                // into ReportCompileException, so a missing version gauge aborts the report.
                data.addRow(createRow(MetricInfo.SERVER_PLATFORM_VERSION.getName(), MetricInfo.SERVER_PLATFORM_VERSION.getDescription(), (MetricsStateManager.getInstance().getRegistry().getGauges().get(MetricInfo.SERVER_PLATFORM_VERSION.getRegisteredName())).getValue()));

                // The flow version row is added only while the workflow subsystem is enabled, so
                // Server has one row or two.
                if (WorkflowSubsystem.getSubsystemInstance().isEnabled())
                {
                    MetricInfo flowVersionMetric = MetricInfo.SERVER_FLOW_VERSION;
                    data.addRow(createRow(flowVersionMetric.getName(), flowVersionMetric.getDescription(), (MetricsStateManager.getInstance().getRegistry().getGauges().get(flowVersionMetric.getRegisteredName())).getValue()));
                }
            }
            catch (Exception e)
            {
                throw new ReportCompileException("Could not retrieve server information", e);
            }

            // Stored only after both rows were built; on failure the Server property stays defined
            // but has no value in the map.
            report.put(SERVER, new InfoTablePrimitive(data));
        }

        /**
         * Fills one InfoTable property per built-in subsystem. A subsystem is skipped unless it is
         * a system or editable system object and not an extension object; e.g. a system object
         * that is also an extension object is skipped. The three processing subsystems report
         * their live performance metrics, licensing reports only when it allows phone-home
         * reporting, and all others read their collector result by class name.
         */
        private void compileSubsystemMetricsReport(Map<String, InfoTable> metricMap)
        {
            for (RootEntity entity : SubsystemManager.getInstance().getEntityCollection().values())
            {
                Subsystem subsystem = (Subsystem)entity;

                if (!(subsystem.isSystemObject() || subsystem.isEditableSystemObject()) || subsystem.isExtensionObject())
                    continue;

                // A fresh aspect collection per subsystem tags its property with the generic
                // metric data shape instead of the report shape.
                AspectCollection subsystemsDatashapeAspects = new AspectCollection();
                subsystemsDatashapeAspects.put("dataShape", StringPrimitive.convertFromObject("BrilabexMetric", new SerializationOptions()));

                defineProperty(subsystem.getName(), subsystem.GetDescription(), BaseTypes.INFOTABLE, subsystemsDatashapeAspects);

                if (subsystem instanceof DataTableProcessingSubsystem
                    || subsystem instanceof StreamProcessingSubsystem
                        || subsystem instanceof ValueStreamProcessingSubsystem)
                {
                    // A failure here is logged and the loop moves on, so the property stays
                    // defined without a value, unlike the other sections, which abort the report.
                    try
                    {
                        report.put(subsystem.getName(), new InfoTablePrimitive(subsystem.GetPerformanceMetrics()));
                    }
                    catch (Exception e)
                    {
                        _appLog.error("Error collecting metrics for " + subsystem.getName(), e);
                    }

                }
                else if (subsystem instanceof LicensingSubsystem)
                {
                    // When licensing declines, the property is still defined above but gets no
                    // value in the report map.
                    if (LicensingSubsystem.getSubsystemInstance().shouldReportMetricsForPhoneHome())
                    {
                        report.put(subsystem.getName(), new InfoTablePrimitive(metricMap.get(MetricRegistry.name("Platform.Core.Subsystems", subsystem.getClass().getSimpleName()))));
                    }
                }
                else
                {
                    report.put(subsystem.getName(), new InfoTablePrimitive(metricMap.get(MetricRegistry.name("Platform.Core.Subsystems", subsystem.getClass().getSimpleName()))));
                }
            }
        }

        /**
         * Extension packages use their own data shape aspect, and the property name is the
         * metric's display name while the lookup uses its registered name.
         */
        private void compileExtensionsReport(Map<String, InfoTable> metricMap)
        {
            AspectCollection extensionPackageDatashapeAspects = new AspectCollection();
            extensionPackageDatashapeAspects.put("dataShape", StringPrimitive.convertFromObject("ExtensionPackage", new SerializationOptions()));

            defineProperty(MetricInfo.EXTENSION_PACKAGE.getName(), "A list of extension packages installed on the server", BaseTypes.INFOTABLE, extensionPackageDatashapeAspects);
            report.put(MetricInfo.EXTENSION_PACKAGE.getName(), new InfoTablePrimitive(metricMap.get(MetricInfo.EXTENSION_PACKAGE.getRegisteredName())));
        }

        /**
         * Builds rows straight from registry gauges instead of the collector: every gauge whose
         * name starts with "Platform.Usage.PersistenceProviderPackage" becomes one row, labelled
         * with the name and description of its registered MetricInfo.
         */
        private void compilePersistenceProvidersReport() throws ReportCompileException
        {
            this.defineProperty("PersistenceProviderPackages", "Report detailing installed persistence providers and their configuration", BaseTypes.INFOTABLE, this.aspects);

            InfoTable data = new InfoTable(metricReportDatashape);
            try
            {
                // The registry returns a SortedMap, so rows come out in gauge name order; if no
                // gauge matches, the table is empty but still stored.
                SortedMap<String, Gauge> persistenceProviderPackagesFilter =
                        MetricsStateManager.getInstance().getRegistry().getGauges((String name, Metric metric) -> name.startsWith(MetricRegistry.name("Platform.Usage", "PersistenceProviderPackage")));

                for (Map.Entry<String, Gauge> entry : persistenceProviderPackagesFilter.entrySet())
                {
                    // A gauge with no registered MetricInfo makes this null, and the exception
                    // from using it is caught below and rethrown as ReportCompileException.
                    MetricInfo metricInfo = MetricsStateManager.getRegisteredMetricInfo(entry.getKey());
                    data.addRow(createRow(metricInfo.getName(), metricInfo.getDescription(), entry.getValue().getValue()));
                }
            }
            catch (Exception e)
            {
                throw new ReportCompileException("Could not retrieve persistence provider information", e);
            }

            report.put("PersistenceProviderPackages", new InfoTablePrimitive(data));
        }

        /**
         * Shared body of the two service statistics sections: asks the utilization subsystem for
         * entity service statistics with ".*" for both name filters, at most maxItems rows sorted
         * by the given column. Any failure, including defining the property, aborts the report
         * with the section name in the message.
         */
        private void compileServiceStatisticsReport(String name, String desc, double maxItems, String column) throws ReportCompileException
        {
            try
            {
                defineProperty(name, desc, BaseTypes.INFOTABLE, this.aspects);
                // Looks the subsystem up by its registered name and casts it; the catch below
                // covers a failed cast.
                UtilizationSubsystem utilizationSubsystem = (UtilizationSubsystem)SubsystemManager.getInstance().getEntityDirect(UtilizationSubsystem.getSubsystemName());
                InfoTable it = utilizationSubsystem.GetEntityServiceStatistics(
                        ".*",
                        ".*",
                        maxItems,
                        column,
                        false);
                report.put(name, new InfoTablePrimitive(it));
            }
            catch (Exception e)
            {
                throw new ReportCompileException("Could not retrieve " + name, e);
            }
        }

        /**
         * Top 50 services sorted by the meanTime column.
         */
        private void compileServiceStatisticsTop50AverageDurationReport() throws ReportCompileException
        {
            compileServiceStatisticsReport("ServiceStatisticsForTop50AvgDuration", "Programmatic service statistics average duration tracked by PTC Products", 50, "meanTime");
        }

        /**
         * Top 50 services sorted by the count column.
         */
        private void compileServiceStatisticsTop50CountReport() throws ReportCompileException
        {
            compileServiceStatisticsReport("ServiceStatisticsForTop50Count", "Programmatic service statistics count tracked by PTC Products", 50, "count");
        }

        /**
         * Statistics come from a new ThingGroupMetrics instance on each call, so nothing is cached
         * between reports.
         */
        private void compileThingGroupsReport() throws ReportCompileException
        {
            String name = "ThingGroupMetrics";
            try
            {
                defineProperty(name, "Thing Group Metrics", BaseTypes.INFOTABLE, this.aspects);
                InfoTable it = new ThingGroupMetrics().reportStatistics();
                report.put(name, new InfoTablePrimitive(it));
            }
            catch (Exception e)
            {
                throw new ReportCompileException("Could not retrieve " + name, e);
            }
        }

        private void compilePropertyVTQIndexingCountMetricReport() throws ReportCompileException
        {
            String name = "PropertyVTQIndexingCountMetrics";
            String desc = "Property VTQ Indexing Count Metrics";
            try
            {
                defineProperty(name, desc, BaseTypes.INFOTABLE, this.aspects);
                InfoTable it = new ThingModelAndIndexedPropertySearchMetrics().reportPropertyVTQIndexingCountStatistics();
                report.put(name, new InfoTablePrimitive(it));
            }
            catch (Exception e)
            {
                throw new ReportCompileException("Could not retrieve " + name, e);
            }
        }

        /**
         * Unlike the other sections, a null result is allowed: the property stays defined but has
         * no entry in the report map, so processScanRequest never sets it.
         */
        private void compileModelAndIndexedPropertySearchProviderSubStatsMetricReport() throws ReportCompileException
        {
            String name = "ModelAndIndexedSearchProviderSubStats";
            String desc = "Model And Indexed Search Provider Sub-stats";
            try
            {
                defineProperty(name, desc, BaseTypes.INFOTABLE, this.aspects);
                InfoTable it = new ThingModelAndIndexedPropertySearchMetrics().reportModelAndIndexSearchProviderSubStatistics();
                if (it != null)
                {
                    report.put(name, new InfoTablePrimitive(it));
                }
            }
            catch (Exception e)
            {
                throw new ReportCompileException("Could not retrieve " + name, e);
            }
        }

        /**
         * Builds one row for metricReportDatashape: name and description as strings and the value
         * wrapped as a variant, so gauges of any value type fit the same column. Conversion
         * failures propagate to the caller's catch.
         */
        private ValueCollection createRow(String name, String description, Object value) throws Exception
        {
            ValueCollection row = new ValueCollection();

            row.put("name", StringPrimitive.convertFromObject(name, new SerializationOptions()));
            row.put("description", StringPrimitive.convertFromObject(description, new SerializationOptions()));
            row.put("value", VariantPrimitive.convertFromObject(value, new SerializationOptions()));

            return row;
        }

        /**
         * Called by run() once the client is connected and subscriptions are loaded.
         * Report_isComplete is set false first and true only after every report entry, so a reader
         * that sees true knows all values before it were written; a failure partway leaves it
         * false.
         */
        @Override
        public void processScanRequest() throws Exception
        {
            super.processScanRequest();

            // Report prologue
            this.setProperty(REPORT_IS_COMPLETE, BooleanPrimitive.convertFromObject(false));

            for (Map.Entry<String, IPrimitiveType<?,?>> entry : this.report.entrySet())
            {
                // Only keys put into the map are set; defined properties without a stored value
                // keep their default.
                setProperty(entry.getKey(), entry.getValue());
            }

            this.setProperty(REPORT_IS_COMPLETE, BooleanPrimitive.convertFromObject(true));
            // Pushes the subscribed property values to the server after all of them, including the
            // completion flag, are set.
            this.updateSubscribedProperties(5000);
        }
    }

    /**
     * Connection settings fixed at construction; each run() builds a new client from them.
     */
    private final UUID appKey;
    private final URI remoteURL;
    private final String bindID;
    private final int maxMessageSize;

    /**
     * Passes 0 for the message size, which getConnectedThingClient treats as "leave the client
     * default".
     */
    public PhoneHomeReporter(UUID appKey, URI remoteURL, String bindID)
    {
        this(appKey, remoteURL, bindID, 0);
    }

    public PhoneHomeReporter(UUID appKey, URI remoteURL, String bindID, int maxMessageSize)
    {
        this.appKey = appKey;
        this.remoteURL = remoteURL;
        this.bindID = bindID;
        this.maxMessageSize = maxMessageSize;
    }

    /**
     * One reporting cycle per call, with a new client and report thing each time. Everything in
     * the outer try runs under a super-user context in a required transaction; the finally block
     * always clears the context, ends the transaction and shuts the client down if it is still
     * running.
     */
    @Override
    public void run()
    {
        ConnectedThingClient client = null;
        try
        {
            ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());
            TransactionFactory.beginTransactionRequired();

            client = getConnectedThingClient();
            PlatformReportThing reportThing = new PlatformReportThing(bindID);

            // A failure refreshing old flow information is only logged at debug level and never
            // stops the report.
            try
            {
                if (WorkflowSubsystem.getSubsystemInstance().isEnabled())
                {
                    WorkflowSubsystem.getSubsystemInstance().updateOldFlowInfo();
                }
            }
            catch (Exception e)
            {
                _appLog.debug("Could not update old flows information", e);
            }
            try
            {
                boolean metricsOptIn = PlatformSubsystem.getSubsystemInstance().getBooleanConfigurationSetting(METRICS_REPORTING, PROPERTY_METRICS_OPT_IN);
                boolean sendMetricsReportingExceptionMetrics = PlatformSubsystem.getSubsystemInstance().isMetricsReportingExceptionEnabled();
                // Any exception here, ReportCompileException included, is caught by the catch
                // below and logged at debug level; the send still goes ahead with whatever entries
                // the report map already holds.
                reportThing.prepareReport();


                // Thread.interrupted also clears the interrupt flag. Returning here skips
                // connecting, while the finally block still cleans up.
                if (Thread.interrupted())
                {
                    return;
                }
            }
            catch (Exception e)
            {
                _appLog.debug("Error while generating report", e);
            }

            client.start();

            // If no connection is made within the wait, the report is dropped with a warning and
            // the transaction is still marked successful.
            if (client.waitForConnection(30000))
            {
                client.bindThing(reportThing);
                // Polls once a second. The first time the client is connected the thing writes its
                // values and the client is shut down, which ends the loop after that pass, so the
                // report is sent once per run.
                while (!client.isShutdown())
                {
                    if (client.isConnected())
                    {
                        reportThing.loadPropertySubscriptions();
                        reportThing.processScanRequest();
                        client.shutdown();
                    }

                    // An interrupt shuts the client down and leaves the loop without waiting for a
                    // connection.
                    if (Thread.interrupted())
                    {
                        client.shutdown();
                        break;
                    }

                    // Thread.sleep can throw InterruptedException here, which the generic catch
                    // below handles as a communications error.
                    Thread.sleep(1000);
                }

                _appLog.info("Metric data report successfully sent");
            }
            else
            {
                _commLog.warn("Connection timed out attempting to connect to reporting server");
            }

            ThreadLocalContext.setTransactionSuccess(true);
        }
        catch (PlatformReportThing.ReportCompileException e)
        {
            _appLog.error("Error encountered compiling metrics report", e);
            ThreadLocalContext.setTransactionSuccess(false);
            // Both failure paths mark the transaction unsuccessful and roll it back before the
            // finally block ends it.
            TransactionFactory.failure();
        }
        catch (Exception e)
        {
            _commLog.error("Communications error encountered while reporting metrics to server", e);
            ThreadLocalContext.setTransactionSuccess(false);
            TransactionFactory.failure();
        }
        finally
        {
            ThreadLocalContext.clearSecurityContext();
            TransactionFactory.endTransactionRequired();

            // Guards every exit path, including the early return and the timeout, against leaving
            // a started client running; a shutdown failure is only logged.
            if (client != null && !client.isShutdown())
            {
                try
                {
                    client.shutdown();
                }
                catch (Exception e)
                {
                    _appLog.error("Could not shut down client connection to metrics server", e);
                }
            }
        }
    }

    /**
     * Builds the client configuration from the constructor values: reconnect interval 3600, the
     * application key as a string, and SSL errors not ignored. The message size is set only when
     * positive, so 0 or a negative value keeps the client default.
     */
    private ConnectedThingClient getConnectedThingClient() throws Exception
    {
        ClientConfigurator config = new ClientConfigurator();
        config.setUri(this.remoteURL.toString());
        config.setReconnectInterval(3600);
        config.setAppKey(this.appKey.toString());
        config.ignoreSSLErrors(false);
        if (maxMessageSize > 0)
        {
            config.setMaxMessageSize(maxMessageSize);
        }

        return new ConnectedThingClient(config);
    }

    /**
     * Nothing is held between runs, since each run() creates and shuts down its own client, so
     * close has nothing to release.
     */
    @Override
    public void close()
    {
    }
}
