/*
 * A single-thread scheduler runs PropertyWriteReportJob every hour between scheduleJob and
 * shutdownJob, and each run builds a fresh report and calls computeReport. The nested
 * PropertyWriteTracker holds JVM-wide counters that incrementPropertyWriteCount raises on every
 * property write. generate snapshots those counters into the tracked fields and adds them to the
 * decrypted file for the current month; writeReport then persists the merged totals and subtracts
 * exactly the snapshot, so writes counted after the snapshot stay for the next run. generate must
 * therefore run before writeReport on the same instance. toInfoTable reads every stored month file
 * back into one table row each.
 */
package com.brilabex.reporting;

import com.brilabex.common.exceptions.BrilabexRuntimeException;
import com.brilabex.common.utils.ExecutorServiceUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metrics.MetricInfo;
import com.brilabex.metrics.MetricsStateManager;
import com.brilabex.security.encryption.SecureInternal;
import com.brilabex.security.io.SafeFile;
import com.brilabex.security.io.ValidationOption;
import com.brilabex.system.ApplicationContext;
import com.brilabex.system.BrilaBexServer;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.things.Thing;
import com.brilabex.things.connected.RemoteThing;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.LongPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Monthly count of property writes, overall and per thing. Each hourly run adds the in-memory
 * tracker counts onto the file already written for the current month and subtracts the counts it
 * read from the tracker once the write succeeds.
 */
public class PropertyWriteReport extends EncryptedJSONReport {
    private static final String DATASHAPE_THING_PROPERTY_WRITE_COUNTS = "ThingPropertyWriteCounts";
    private static final String DATASHAPE_PROPERTY_WRITE_REPORT = "PropertyWriteReport";
    /**
     * The logger is obtained for EncryptedJSONReport.class, so these messages appear under that
     * class's logger name.
     */
    private static Logger applicationLogger = LogUtilities.getInstance().getApplicationLogger(EncryptedJSONReport.class);
    /**
     * Static, so one scheduler with one thread serves every instance for the life of the class.
     */
    private static final ScheduledExecutorService propertyWriteScheduler = Executors.newScheduledThreadPool(1);
    /**
     * Joda pattern for the full month name in the default locale, so a March report time gives
     * "March".
     */
    private static final String MONTH_FORMAT = "MMMM";
    private static final String MONTH_KEY = "month";
    private static final String YEAR_KEY = "year";
    private static final String PROPERTY_WRITE_COUNT_KEY = "propertyWriteCount";
    private static final String LAST_MODIFIED_KEY = "lastModified";
    private static final String THING_PROPERTY_WRITE_COUNTS = "thingPropertyWriteCounts";
    private static final String THING_PROPERTY_WRITE_COUNT = "thingPropertyWriteCount";
    private static final String THING_NAME = "thingName";

    /**
     * Merged monthly total written by toJSON: the stored file's count plus the tracker snapshot.
     */
    private long propertyWriteCount = 0;
    private ConcurrentHashMap<String, Long> thingPropertyWriteCount = new ConcurrentHashMap<>();
    /**
     * Tracker total read by generate; writeReport subtracts exactly this amount, not whatever the
     * tracker holds by then.
     */
    private long trackedPropertyWriteCount = 0;
    /**
     * Per-thing counts read from the tracker by generate, subtracted from the tracker after a
     * successful write.
     */
    private final Map<String, Long> trackedThingPropertyWriteCount = new ConcurrentHashMap<>();
    private String month;
    private int year;

    public PropertyWriteReport() { super(PropertyWriteReport.class.getSimpleName()); }

    @Override
    public void generate() throws Exception {
        month = getReportDateTime().toString(MONTH_FORMAT);
        year = getReportDateTime().getYear();

        // The file for this month, if present, holds what earlier runs this month already
        // persisted.
        SafeFile propertyWriteFile = new SafeFile(getFilePath(), new ValidationOption[0]);
        if(propertyWriteFile.exists()) {
            JSONObject reportJSON = new JSONObject(SecureInternal.decryptFile(getFilePath()));
            PropertyWriteReport existingPropertyWriteReport = PropertyWriteReport.fromJSON(reportJSON);

            // The total is read once; for example with 500 stored and 120 tracked the file gets
            // 620, and if 5 more writes arrive before writeReport, subtracting 120 leaves those 5
            // in the tracker.
            trackedPropertyWriteCount = PropertyWriteTracker.getTotalPropertyWriteCount();
            this.propertyWriteCount = existingPropertyWriteReport.getPropertyWriteCount() + trackedPropertyWriteCount;
            // Things already in the file are copied first, so a thing with no new writes this hour
            // keeps its stored count.
            this.thingPropertyWriteCount.putAll(existingPropertyWriteReport.thingPropertyWriteCount);

            if(PropertyWriteTracker.getThingPropertyWriteCount().size() != 0) {
                PropertyWriteTracker.getThingPropertyWriteCount().forEach((key, value) -> {
                    // Each thing's count is read once and remembered as its delta, and the stored
                    // count plus the delta replaces the entry; getThingPropertyWriteCount gives 0
                    // for a thing new this month.
                    long delta = value.get();
                    trackedThingPropertyWriteCount.put(key, delta);
                    this.thingPropertyWriteCount.put(key, existingPropertyWriteReport.getThingPropertyWriteCount(key) + delta);
                });
            }
        } else {
            // No file yet for this month, as on the first run of a new month, so the counts start
            // from the tracker alone.
            trackedPropertyWriteCount = PropertyWriteTracker.getTotalPropertyWriteCount();
            this.propertyWriteCount = trackedPropertyWriteCount;
            if(PropertyWriteTracker.getThingPropertyWriteCount().size() != 0) {
                PropertyWriteTracker.getThingPropertyWriteCount().forEach((key, value) -> {
                    long delta = value.get();
                    trackedThingPropertyWriteCount.put(key, delta);
                    this.thingPropertyWriteCount.put(key, delta);
                });
            }
        }
    }

    @Override
    public String writeReport() throws Exception {
        // Counts are subtracted only after the superclass write returns. If writing throws, the
        // tracked counts stay and are merged on the next run.
        String filePath = super.writeReport();

        // Remove the counts read by generate now that they are persisted
        PropertyWriteTracker.subtractPropertyWriteCount(trackedPropertyWriteCount, trackedThingPropertyWriteCount);
        return filePath;
    }

    @Override
    public JSONObject toJSON() throws Exception{
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(MONTH_KEY, month);
        jsonObject.put(YEAR_KEY, year);
        jsonObject.put(PROPERTY_WRITE_COUNT_KEY, propertyWriteCount);
        // Per-thing counts are written as an array of thingName and thingPropertyWriteCount
        // objects, in map iteration order.
        jsonObject.put(THING_PROPERTY_WRITE_COUNTS, getThingPropertyWriteCountJSON());

        return jsonObject;
    }

    /**
     * month, year and propertyWriteCount are required and throw a JSONException if missing; the
     * per-thing array is optional, and without it every per-thing lookup returns 0.
     */
    public static PropertyWriteReport fromJSON(JSONObject jsonObject) {
        PropertyWriteReport propertyWriteReport = new PropertyWriteReport();
        propertyWriteReport.setMonth(jsonObject.getString(MONTH_KEY));
        propertyWriteReport.setYear(jsonObject.getInt(YEAR_KEY));
        propertyWriteReport.setPropertyWriteCount(jsonObject.getLong(PROPERTY_WRITE_COUNT_KEY));
        if(jsonObject.has(THING_PROPERTY_WRITE_COUNTS)) {
            propertyWriteReport.setThingPropertyWriteCount(jsonObject.getJSONArray(THING_PROPERTY_WRITE_COUNTS));
        }

        return propertyWriteReport;
    }

    private JSONArray getThingPropertyWriteCountJSON() {
        JSONArray thingPropertyWriteCounts = new JSONArray();
        for(Map.Entry<String, Long> pwCount : thingPropertyWriteCount.entrySet()) {
            JSONObject thingEntry = new JSONObject();
            thingEntry.put(THING_NAME, pwCount.getKey());
            thingEntry.put(THING_PROPERTY_WRITE_COUNT, pwCount.getValue());
            thingPropertyWriteCounts.put(thingEntry);
        }
        return thingPropertyWriteCounts;
    }

    @Override
    public InfoTable toInfoTable() throws Exception {
        InfoTable reportInfoTable = InfoTableInstanceFactory.createInfoTableFromDataShape(DATASHAPE_PROPERTY_WRITE_REPORT);
        // Reports are looked for in the folder named by getReportName under the reports directory.
        File reportsFolder = new SafeFile(ApplicationContext.getInstance().getReportsDirectory() + "/" + getReportName(), new ValidationOption[0]);

        if(reportsFolder.isDirectory()) {
            String currentPlatformId = PlatformSettings.getInstance().getPlatformId();
            boolean clusterEnabled = PlatformSettings.getInstance().isClusteredModeEnabled();

            // Mirrors getReportNamePrefix: in clustered mode only files starting with this
            // platform's id and "-" are kept, otherwise only files that do not start with it; with
            // id p1 and clustering on, "p1-march..." is kept and "march..." is skipped.
            File[] fileList = reportsFolder.listFiles(pathname -> {
                String fileName = pathname.getName();
                if(clusterEnabled && fileName.startsWith(currentPlatformId + "-")) {
                    return true;
                } else if(!clusterEnabled && !fileName.startsWith(currentPlatformId + "-")) {
                    return true;
                } else {
                    return false;
                }
            });

            for(File file : fileList) {
                // Each file is decrypted and parsed; one unreadable or malformed file throws and
                // ends the whole conversion.
                PropertyWriteReport propertyWriteReport = PropertyWriteReport.fromJSON(new JSONObject(SecureInternal.decryptFile(file.toPath().toString())));
                ValueCollection reportInfoTableEntry = new ValueCollection();
                reportInfoTableEntry.put(MONTH_KEY, new StringPrimitive(propertyWriteReport.getMonth()));
                reportInfoTableEntry.put(YEAR_KEY, new IntegerPrimitive(propertyWriteReport.getYear()));
                reportInfoTableEntry.put(PROPERTY_WRITE_COUNT_KEY, new LongPrimitive(propertyWriteReport.getPropertyWriteCount()));
                // The last-modified time comes from the file system, not from the stored JSON.
                reportInfoTableEntry.put(LAST_MODIFIED_KEY, new DatetimePrimitive(new DateTime(file.lastModified())));
                reportInfoTableEntry.put(THING_PROPERTY_WRITE_COUNTS, new InfoTablePrimitive(propertyWriteReport.getThingPropertyWriteCount()));
                reportInfoTable.addRow(reportInfoTableEntry);
            }
        } else {
            // Reached when the folder is missing or not a directory; the empty table is still
            // returned.
            applicationLogger.error("Unexpected directory");
        }

        return reportInfoTable;
    }

    @Override
    public String getReportNamePrefix() {
        try {
            // The month is lowercased here, unlike the month field, giving names such as "march"
            // followed by the year, or "p1-march" and the year when clustering is on for platform
            // p1.
            String month = getReportDateTime().toString(MONTH_FORMAT).toLowerCase();
            int year = getReportDateTime().getYear();
            String currentPlatformId = PlatformSettings.getInstance().getPlatformId();

            if(PlatformSettings.getInstance().isClusteredModeEnabled()) {
                return currentPlatformId + "-" + month + year;
            }

            return month + year;
        } catch (Exception e){
            // Checked exceptions are wrapped because this override declares none.
            throw new BrilabexRuntimeException(e);
        }
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public long getPropertyWriteCount() {
        return propertyWriteCount;
    }

    public void setPropertyWriteCount(long propertyWriteCount) {
        this.propertyWriteCount = propertyWriteCount;
    }
    
    private InfoTable getThingPropertyWriteCount() throws Exception {
        // Builds the nested per-thing table used by toInfoTable, one row per thing in the merged
        // map.
        InfoTable thingPropertyWriteCountIT = InfoTableInstanceFactory.createInfoTableFromDataShape(DATASHAPE_THING_PROPERTY_WRITE_COUNTS);

        for(Map.Entry<String, Long> pwCount : thingPropertyWriteCount.entrySet()) {
            ValueCollection values = new ValueCollection();
            values.setValue(THING_NAME, new StringPrimitive(pwCount.getKey()));
            values.setValue(THING_PROPERTY_WRITE_COUNT, new LongPrimitive(pwCount.getValue()));
            thingPropertyWriteCountIT.addRow(values);
        }

        return thingPropertyWriteCountIT;
    }

    public long getThingPropertyWriteCount(String thingName) {
        // Returns 0 for a thing that is absent, so generate can add a delta for a thing first
        // written this month.
        return thingPropertyWriteCount.getOrDefault(thingName, 0L);
    }

    private void setThingPropertyWriteCount(JSONArray thingPropertyWriteCounts) {
        // Reads the array form written by getThingPropertyWriteCountJSON; if a thing name appears
        // twice, the later entry wins.
        for(int i = 0; i < thingPropertyWriteCounts.length(); i++) {
            setThingPropertyWriteCount(thingPropertyWriteCounts.getJSONObject(i).getString(THING_NAME),
                    thingPropertyWriteCounts.getJSONObject(i).getLong(THING_PROPERTY_WRITE_COUNT));
        }
    }

    public void setThingPropertyWriteCount(String thingName, long thingPropertyWriteCount) {
        this.thingPropertyWriteCount.put(thingName, thingPropertyWriteCount);
    }

    /**
     * The initial delay of 0 makes the first run start right away, then hourly at a fixed rate.
     */
    public static void scheduleJob() {
        // Run once every hour
        propertyWriteScheduler.scheduleAtFixedRate(new PropertyWriteReportJob(), 0, 1, TimeUnit.HOURS);
    }

    public static void shutdownJob() {
        // The shutdown outcome is logged with the data shape name as its label.
        ExecutorServiceUtilities.attemptShutdown(propertyWriteScheduler)
                .logDefaultMessages(applicationLogger, DATASHAPE_PROPERTY_WRITE_REPORT);
    }

    /**
     * Generates and writes Property Write Count report if Property Write events have occurred
     *
     * @throws Exception
     */
    public void computeReport() throws Exception {
        // generate always runs and reads the file and tracker, but the file is written only when
        // the tracker shows writes.
        generate();
        if(PropertyWriteReport.PropertyWriteTracker.isDirty()) {
            this.writeReport();
        }
    }

    public static class PropertyWriteReportJob implements Runnable {
        @Override
        public void run() {
            // Runs are skipped while the server is not running; every exception is caught, because
            // a scheduled task that throws would get no further runs.
            if(BrilaBexServer.getInstance().isRunning()) {
                PropertyWriteReport propertyWriteReport = new PropertyWriteReport();
                try {
                    propertyWriteReport.computeReport();
                } catch (Exception e) {
                    applicationLogger.error("Error writing property write report", e);
                    LogUtilities.logExceptionDetails(getClass(), e);
                }
            }
        }
    }

    public static class PropertyWriteTracker {
        /**
         * Static, so every report instance and every writer share one set of counters.
         */
        private static AtomicLong propertyWriteCount = new AtomicLong(0);
        /**
         * Maps thing name to its pending count; entries whose count falls to zero on subtraction
         * are removed.
         */
        private static ConcurrentHashMap<String, AtomicLong> thingPropertyCountMap = new ConcurrentHashMap<>();

        /**
         * Increments total property write count and specific thing property write count.
         * These counts are tracked through metrics and reduced by writeReport once persisted
         *
         * @param thingName The thing being written to
         */
        public static void incrementPropertyWriteCount(String thingName) {
            incrementTotalPropertyWriteCount();
            incrementThingPropertyWriteCount(thingName);

            // The metric counters are raised alongside but are not reduced by
            // subtractPropertyWriteCount or reset.
            MetricsStateManager.getInstance().getRegistry()
                    .counter(MetricInfo.TOTAL_PROPERTY_COUNT.getRegisteredName()).inc();
            // The remote counter moves only for a RemoteThing; a null lookup fails instanceof, so
            // only the total counter is raised.
            Thing thing = ThingManager.getInstance().getEntityDirect(thingName);
            if(thing instanceof RemoteThing) {
                MetricsStateManager.getInstance().getRegistry()
                        .counter(MetricInfo.TOTAL_REMOTE_THING_PROPERTY_COUNT.getRegisteredName()).inc();
            }
        }

        /**
         * Resets total property write count and specific thing property write count
         */
        public static void resetPropertyWriteCount() {
            resetTotalPropertyWriteCount();
            resetThingPropertyWriteCount();
        }

        /**
         * Returns whether any property has been written to
         *
         * @return <code>true</code> whether the total property write count or specific thing
         * property write counts are not empty
         */
        public static boolean isDirty() {
            // Dirty when the total is nonzero or any thing entry remains; because subtraction
            // removes zeroed entries, the map empties once all tracked writes are persisted.
            return !(PropertyWriteTracker.propertyWriteCount.get() == 0 && PropertyWriteTracker.thingPropertyCountMap.isEmpty());
        }

        // Total property Write methods

        protected static void incrementTotalPropertyWriteCount() {
            propertyWriteCount.incrementAndGet();
        }

        protected static void resetTotalPropertyWriteCount() {
            propertyWriteCount.set(0);
        }

        private static void subtractPropertyWriteCount(long total, Map<String, Long> thingCounts) {
            // The total is lowered by the snapshot rather than set to zero, keeping writes counted
            // after generate.
            propertyWriteCount.addAndGet(-total);
            // Returning null from computeIfPresent removes the entry: a count of 7 less a delta of
            // 7 is removed, while 9 less 7 stays as 2.
            thingCounts.forEach((key, value) -> thingPropertyCountMap.computeIfPresent(key,
                    (k, v) -> v.addAndGet(-value) == 0 ? null : v));
        }

        protected static long getTotalPropertyWriteCount() { return propertyWriteCount.get(); }

        // Specific Thing Property Write methods

        protected static void incrementThingPropertyWriteCount(String thingName) {
            // The first write of a thing inserts a new counter at 1; later writes increment the
            // existing counter in place and keep the same object in the map.
            thingPropertyCountMap.merge(thingName, new AtomicLong(1), (existing, one) -> {
                existing.incrementAndGet();
                return existing;
            });
        }

        protected static long getThingPropertyWriteCount(String thingName) {
            // The default counter is used only for the lookup and is not added to the map.
            return thingPropertyCountMap.getOrDefault(thingName, new AtomicLong(0)).get();
        }

        protected static void resetThingPropertyWriteCount() {
            // The field is replaced, not cleared, so a map obtained earlier from
            // getThingPropertyWriteCount no longer sees later increments.
            thingPropertyCountMap = new ConcurrentHashMap<>();
        }

        /**
         * Returns the live map, not a copy; generate iterates it while writes continue, and
         * ConcurrentHashMap iteration tolerates that.
         */
        protected static ConcurrentHashMap<String, AtomicLong> getThingPropertyWriteCount() { return thingPropertyCountMap; }
    }
}
