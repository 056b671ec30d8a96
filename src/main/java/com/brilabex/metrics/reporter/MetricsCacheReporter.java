/*
 * The reporter runs on the schedule of ScheduledReporter, and each run replaces this server's map
 * of metric name to double in a shared JCache entry keyed by platform id.
 * collectCachedMetricsValue reads every server's map back and folds the maps into one value per
 * metric. stop removes this server's entry, so later reads no longer count it. Only metrics that
 * pass the filter from createFilterForCacheableMetrics reach report, and report uses only their
 * counters and gauges.
 */
package com.brilabex.metrics.reporter;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.ScheduledReporter;
import com.codahale.metrics.Timer;
import com.brilabex.cache.CacheProvider;
import com.brilabex.common.utils.BrilabexMetric;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metrics.MetricInfo;
import com.brilabex.metrics.MetricsStateManager;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.types.InfoTable;
import com.brilabex.types.primitives.IPrimitiveType;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.TimeUnit;

import javax.cache.Cache;

import org.slf4j.Logger;

/**
 * In clustered mode, each server puts the current values of its cacheable subsystem metrics into
 * the shared cache at a fixed rate, under its platform id, so that any server can answer for the
 * whole cluster (Subsystem.GetClusterPerformanceMetrics). Cacheable are the registered subsystem
 * counters and numeric gauges that are either cluster-level or aggregatable: cluster-level values
 * are the same on every server and are taken once, aggregatable ones are summed over the servers.
 */
public class MetricsCacheReporter extends ScheduledReporter {
    private static final Logger LOG = LogUtilities.getInstance().getApplicationLogger(MetricsCacheReporter.class);

    /**
     * All servers must use the same cache name, because writers and readers find each other's
     * entries only through it.
     */
    private static final String CACHE_NAME = "MetricsCacheReporter_metricValues";
    /**
     * The filter needs this prefix followed by a dot, so a name such as
     * "Platform.Core.SubsystemsX" does not pass.
     */
    private static final String SUBSYSTEM_PREFIX = "Platform.Core.Subsystems";

    public MetricsCacheReporter(MetricFilter filter, TimeUnit rateUnit, TimeUnit durationUnit) {
        // The registry is the shared one held by MetricsStateManager, and ScheduledReporter uses
        // the name string when it creates its scheduler.
        super(MetricsStateManager.getInstance().getRegistry(), "metrics-cache-reporter", filter, rateUnit, durationUnit);
    }

    public static MetricFilter createFilterForCacheableMetrics() {
        return (name, metric) -> {
            if (!name.startsWith(SUBSYSTEM_PREFIX + ".")) {
                return false;
            }
            // A name without registered MetricInfo gives null here and is excluded, even if it
            // carries the subsystem prefix.
            MetricInfo info = MetricsStateManager.getRegisteredMetricInfo(name);
            return info != null && (info.getMetricLevel() == MetricInfo.MetricLevel.CLUSTER || info.isAggregatable());
        };
    }

    @Override
    @SuppressWarnings("rawtypes")
    public void report(SortedMap<String, Gauge> gauges, SortedMap<String, Counter> counters,
            SortedMap<String, Histogram> histograms, SortedMap<String, Meter> meters, SortedMap<String, Timer> timers) {
        // A new map is built on every run, so a metric that has left the registry is gone from the
        // cache after the next put.
        HashMap<String, Double> values = new HashMap<>();
        // Counts are widened to double, which loses exact values above 2^53.
        counters.forEach((name, counter) -> values.put(name, (double) counter.getCount()));
        gauges.forEach((name, gauge) -> {
            // Gauges whose value is neither numeric nor boolean give null and are left out of the
            // map.
            Double value = toDouble(gauge.getValue());
            if (value != null) {
                values.put(name, value);
            }
        });
        try {
            // The put replaces the whole map of this platform id, not single metrics.
            getCache().put(PlatformSettings.getInstance().getPlatformId(), values);
        } catch (Exception e) {
            // The error is logged and not thrown, so the next scheduled run tries again with fresh
            // values.
            LOG.warn("Unable to cache metric values: {}", e.getMessage(), e);
        }
    }

    /**
     * Also removes this server's values from the cache.
     */
    @Override
    public void stop() {
        // The schedule is stopped before the removal, so no scheduled run starts afterwards and
        // puts the values back.
        super.stop();
        try {
            getCache().remove(PlatformSettings.getInstance().getPlatformId());
        } catch (Exception e) {
            LOG.warn("Unable to remove cached metric values: {}", e.getMessage(), e);
        }
    }

    /**
     * The cluster values of the named subsystem's cached metrics, as BrilabexMetric rows.
     */
    public static InfoTable collectCachedMetricsValue(String subsystemName) throws Exception {
        // MetricRegistry.name joins with ".", and the trailing dot keeps a subsystem from matching
        // another subsystem whose name starts with its name.
        String prefix = MetricRegistry.name(SUBSYSTEM_PREFIX, subsystemName) + ".";
        // Insertion order is kept, so rows come out in the order the metrics are first met while
        // iterating the cache.
        Map<String, Double> clusterValues = new LinkedHashMap<>();
        // Every server's entry is read, this server's own included.
        for (Cache.Entry<String, HashMap<String, Double>> serverValues : getCache()) {
            for (Map.Entry<String, Double> metric : serverValues.getValue().entrySet()) {
                if (!metric.getKey().startsWith(prefix)) {
                    continue;
                }
                MetricInfo info = MetricInfo.elementOf(metric.getKey());
                // Cluster-level values are overwritten, so the last server read wins, for example
                // 7 and 7 give 7.
                if (info.getMetricLevel() == MetricInfo.MetricLevel.CLUSTER) {
                    clusterValues.put(metric.getKey(), metric.getValue());
                } else {
                    // Other values are summed, for example an aggregatable counter of 3 on one
                    // server and 5 on another gives 8.
                    clusterValues.merge(metric.getKey(), metric.getValue(), Double::sum);
                }
            }
        }

        // If no server has cached a matching metric, the table is returned with no rows.
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("BrilabexMetric");
        for (Map.Entry<String, Double> metric : clusterValues.entrySet()) {
            MetricInfo info = MetricInfo.elementOf(metric.getKey());
            // Each row takes the MetricInfo name, not the registered dotted name.
            result.addRow(BrilabexMetric.create(info.getName(), info.getDescription(), metric.getValue().doubleValue()));
        }
        return result;
    }

    private static Cache<String, HashMap<String, Double>> getCache() {
        // The cache is looked up on every call and not held in a field.
        return CacheProvider.getInstance().getCache(CACHE_NAME);
    }

    @SuppressWarnings("rawtypes")
    private static Double toDouble(Object value) {
        // Wrapped primitives are unwrapped first, so a wrapped number or boolean converts like a
        // plain one.
        if (value instanceof IPrimitiveType) {
            value = ((IPrimitiveType) value).getValue();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Boolean) {
            // Booleans become 1.0 or 0.0, so summing them counts the servers where the gauge is
            // true, for example 2.0 when two of three servers report true.
            return ((Boolean) value) ? 1.0 : 0.0;
        }
        return null;
    }
}
